package com.renlador.imisarc.client;

import com.renlador.IAutoCloseable;
import com.renlador.annotation.NotNull;
import com.renlador.annotation.Nullable;
import com.renlador.io.LittleEndianDataInputStream;
import com.renlador.io.LittleEndianDataOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import javax.security.auth.login.LoginException;

/**
 * The server communication channel class of the IMIS@ è-Archive software development
 * kit (SDK). Server communication channels represent physical or logical
 * connections between server and client, to which a login or session is
 * established. After the logon the channel is authenticated for that user
 * against the IMIS@ è-Archive server. This has to be done by the user of the
 * channel.
 * 
 */
class IAServerChannel implements IAutoCloseable {

  /**
   * The internal channel states.
   */
  public enum State {
    DISCONNECTED,
    CONNECTED,
    AUTHENTICATED
  }
  
  /**
   * The protected synchronization object (defender to ensure multiple threads not 
   * to be able to perform operations on the channel simultaneously).
   */
  private final Object mGuard = new Object();
  
  /**
   * The class logger object.
   */
  private IAClientLogger mLog;
  
  /**
   * The parent session instance.
   */
  private IASession mParent;
  
  /**
   * The detected server version.
   */
  private ServerVersion mServerVersion;
  
  /**
   * The channel state.
   */
  private State mState;
  
  /**
   * The channel properties.
   */
  private Map<String, Object> mProperties;
  
  /**
   * The socket-backed data input stream instance.
   */
  private LittleEndianDataInputStream mSocketInStream;
  
  /**
   * The socket-backed data output stream instance.
   */
  private LittleEndianDataOutputStream mSocketOutStream;
  
  /**
   * The dependent {@code Entity} instances.
   */
  private ArrayList<WeakReference<Entity>> mEntities;
  
  /**
   * Indicates whether the current server supports audit messages.
   */
  private boolean mAuditLogSupported;
  
  /**
   * Indicates whether the current server requires audit messages.
   */
  private boolean mAuditLogRequired;
  
  /**
   * The anonymous XML serializer (G1).
   */
  private G1XmlTraffic.AnonymousRequestSerializer mG1AnonRequestSerializer;
  
  /**
   * The G1 XML serializer.
   */
  private G1XmlTraffic.RequestSerializer mG1RequestSerializer;
  
  /**
   * The G1 XML deserializer.
   */
  private G1XmlTraffic.ResponseSerializer mG1ResponseSerializer;
  
  /**
   * Sends a G1 XML-based request to the server through the server communication
   * channel.
   * 
   * @param <T> The specific G1 XML request operation type.
   * @param req The G1 XML request.
   * 
   * @throws IAClientException A specific SDK error occurred while sending the
   *                           request. The error occurred during several process
   *                           steps like compression, formatting/serialization,
   *                           writing to the server socket/network stream, etc.
   * @throws IOException       An unexpected I/O error occurred while sending the
   *                           request to the server.
   */
  @SuppressWarnings("resource")
  private <T> void writeG1Request(@NotNull T req) throws IAClientException, IOException {
    
    // The matching exiting call sits in finally, so entry and exit are both logged even when the
    // method throws.
    mLog.entering(getClass().getName(), "writeG1Request");
    try {
 
      /* ---< CHECK PARAMETERS >------------------------------------------- */
      boolean anonymous = false;
      // A request class without the RequestType annotation goes through the authenticated
      // serializer. Only an annotation with anonymous set uses the anonymous wrapper.
      G1XmlTraffic.RequestType requestType = req.getClass().getAnnotation(G1XmlTraffic.RequestType.class);
      if (null != requestType)
        anonymous = requestType.anonymous();    
      
      /* ---< SERIALIZE TRAFFIC >------------------------------------------ */
      byte[] payload;
      try {
        
        ByteArrayOutputStream payloadOutStream = new ByteArrayOutputStream();
        try {
          // Serialize the packet/operation to an XML string and convert
          // it to a byte array
          if (anonymous) {
            G1XmlTraffic.AnonymousRequest anonymousRequest = new G1XmlTraffic.AnonymousRequest(1);
            anonymousRequest.setOperation(req);
            mG1AnonRequestSerializer.toXML(anonymousRequest, payloadOutStream);
          } else {
            G1XmlTraffic.Request request = new G1XmlTraffic.Request(1);
            request.setOperation(req);
            mG1RequestSerializer.toXML(request, payloadOutStream);
          }
          // The bytes are taken inside the try, before the stream is closed, so payload holds the
          // whole serialized XML.
          payload = payloadOutStream.toByteArray();
        }
        finally {
          payloadOutStream.close();
        }
      }
      catch(IOException e) {
        throw new IAClientException("ERR_SRVCHAN_G1WRITEREQ_SERIALIZE", e);
      }
        
      /* ---< COMPRESS PAYLOAD IF NECESSARY >------------------------ */
      int uncompressedLen = payload.length;
      if (mParent.getOptions().isTrafficCompressed()) {
        
        try {

          ByteArrayOutputStream compressedPayloadOutStream = new ByteArrayOutputStream();
          GZIPOutputStream gzipOutputStream =  new GZIPOutputStream(compressedPayloadOutStream);
          try {
            ByteArrayInputStream payloadInStream = new ByteArrayInputStream(payload);
            try {
              int len;
              byte[] buffer = new byte[8192];
              // The loop ends when read returns -1 at the end of the payload. An empty payload
              // writes nothing and still yields a complete gzip stream after finish().
              while (0 < (len = payloadInStream.read(buffer)))
                  gzipOutputStream.write(buffer, 0, len);
            }
            finally {
              payloadInStream.close();
            }
            // finish() writes the gzip trailer. Taking the byte array before it would yield an
            // incomplete stream that cannot be decompressed.
            gzipOutputStream.finish();
            
            payload = compressedPayloadOutStream.toByteArray();
          }
          finally {
            // Closing after finish() and toByteArray() does not change the bytes already taken.
            gzipOutputStream.close();
          }
        }
        catch(IOException e) {
          throw new IAClientException("ERR_SRVCHAN_G1WRITEREQ_COMPRESSION", e);
        }
      }
      
      /* ---< WRITE REQUEST MESSAGE >-------------------------------- */
      try {
        
        Records.G1Request g1Request = new Records.G1Request();
        // The record size counts a 12-byte header plus the payload as it is sent, so with
        // compression it is the gzip length. A 500-byte gzip payload gives a size of 512. The
        // reader treats a size of exactly 12 as a record without payload.
        g1Request.setSize(12 + payload.length);
        g1Request.setReqId(RequestId.G1_UNUSED);
        g1Request.setFormat(PayloadFormat.REQ_G1_XML);
        g1Request.setGroup(PacketGroup.REQ_GROUP_1);
        // This flag must agree with whether the payload above was gzip'd, because the receiving
        // side picks decompression from it.
        g1Request.setCompression(mParent.getOptions().isTrafficCompressed() ?
            PayloadCompression.REQ_G1_GZIP : PayloadCompression.REQ_G1_NO_COMPRESSION);
        g1Request.setUncompressedPayloadLength(uncompressedLen);
        g1Request.setPayload(payload);
        
        mLog.logEntry(Level.FINEST, getClass().getName(), "writeG1Request",
            // rLen=(...), reqId=(...), format=(...), compression=(...), group=(...), rawLen=(...), compressedLen=(...), payload=(...)
            "Sending G1Request request... (rLen={0}, reqId={1}, format={2}, compression={3}, group={4}, rawLen={5}, compressedLen={6}, payload=(...))",
            new Object[] {
              Integer.toString(g1Request.getSize()),
              g1Request.getReqId(),
              g1Request.getFormat(),
              g1Request.getCompression(),
              g1Request.getGroup(),
              Integer.toString(g1Request.getUncompressedPayloadLength()),
              Integer.toString(g1Request.getPayload().length)
            });
        
        g1Request.write(mSocketOutStream);
        
        mLog.logEntry(Level.FINEST, getClass().getName(), "writeG1Request",
            "{0} request message sent.", req.getClass().getSimpleName());
      }
      catch(IOException e) {
        // Any I/O exception could and should be taken as invalidation of 
        // the connection and session
        mState = State.DISCONNECTED;
        
        // Rethrown unchanged, so the outer catch passes it on as an IOException instead of
        // converting it.
        throw e;
      }
    }
    catch(IOException e) {
      // Pass the I/O exception on
      throw e;
    }
    catch(Throwable e) {
      // All other errors are transformed into client SDK specific ones
      throw new IAClientException("ERR_SRVCHAN_G1WRITEREQ", e);
    }
    finally {
      mLog.exiting(getClass().getName(), "writeG1Request");
    }
  }
  
  /**
   * Gets the response of a G1 request from the server through the server
   * communication channel. The request type within the response must be the same
   * as the type given.
   * 
   * @param <T>  The specific G1 XML operation type.
   * @param type The G1 XML operation type.
   * 
   * @return Returns the generic typed G1 XML response operation.
   * 
   * @throws IAClientException A specific SDK error occurred while reading or
   *                           interpreting the response. The error occurred
   *                           during several process steps like
   *                           formatting/deserialization, decompression,
   *                           reading from the server socket/network stream,
   *                           etc.
   * @throws IOException       An unexpected I/O error occurred while reading the
   *                           response from the server.
   */
  @SuppressWarnings({ "resource", "unchecked" })
  private @NotNull <T> T readG1Response(@NotNull Class<T> type) throws IAClientException, IOException {

    T result = null;
    mLog.entering(getClass().getName(), "readG1Response");
    try {
      /* ---< READ RESPONSE MESSAGE >-------------------------------- */
      Records.G1Response g1Response = new Records.G1Response();
      mLog.logEntry(Level.FINEST, getClass().getName(), "readG1Response",
          "Reading server response for {0} message...", type.getSimpleName());
      
      byte[] payload;
      try {
        // A false return is reported as an invalid record length. The stream position is then
        // unknown, so the channel is marked disconnected before throwing.
        if (!g1Response.read(mSocketInStream)) {
          mState = State.DISCONNECTED;
          throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");
        }
        // Header fields are checked before the payload is used. Any mismatch becomes an
        // IAClientException, which skips the pending bytes but keeps the channel state.
        if (PacketGroup.REQ_GROUP_1 != g1Response.getGroup())
          throw new IAClientException("ERR_SRVCHAN_G1READRSP_INVGROUP", g1Response.getGroup());
        if (RequestId.G1_UNUSED != g1Response.getRspId())
          throw new IAClientException("ERR_SRVCHAN_G1READRSP_INVREQID", g1Response.getRspId());
        if (PayloadFormat.REQ_G1_XML != g1Response.getFormat())
          throw new IAClientException("ERR_SRVCHAN_G1READRSP_INVFORMAT", g1Response.getFormat());
        if (12 == g1Response.getSize()) // 12 == size of the record without payload
          throw new IAClientException("ERR_SRVCHAN_G1READRSP_EMPTYLEN");
        // A response that claims zero raw bytes is rejected, even when a payload is present.
        if (0 == g1Response.getUncompressedPayloadLength())
          throw new IAClientException("ERR_SRVCHAN_G1READRSP_EMPTYUPL");
        
        payload = g1Response.getPayload();
        
        mLog.logEntry(Level.FINEST, getClass().getName(), "readG1Response",
            // rLen=(...), rspId=(...), format=(...), compression=(...), group=(...), rawLen=(...), compressedLen=(...), payload=(...)
            "G1Response response message received (rLen={0}, rspId={1}, format={2}, compression={3}, group={4}, rawLen={5}, compressedLen={6}, payload=(...))",
            new Object[] {
              Integer.toString(g1Response.getSize()),
              g1Response.getRspId(),
              g1Response.getFormat(),
              g1Response.getCompression(),
              g1Response.getGroup(),
              Integer.toString(g1Response.getUncompressedPayloadLength()),
              Integer.toString(null == g1Response.getPayload() ? 0 : g1Response.getPayload().length)
            });
      }
      catch(IAClientException e) {
        // Skip all available bytes if an exception occurs. This saves the connection
        // for further use
        try {
          // Only bytes that are available without blocking are discarded. The channel state is
          // left unchanged here, so a protocol-level mismatch does not mark the channel
          // disconnected.
          mSocketInStream.skipBytes(mSocketInStream.available());
        }
        catch(Throwable e2) {}
        mLog.logEntry(Level.FINEST, getClass().getName(), "readG1Response",
            // rLen=(...), rspId=(...), format=(...), compression=(...), group=(...), rawLen=(...), compressedLen=(...), payload=(...)
            "G1Response response message: rLen={0}, rspId={1}, format={2}, compression={3}, group={4}, rawLen={5}, compressedLen={6}, payload=(...))",
            new Object[] {
              Integer.toString(g1Response.getSize()),
              g1Response.getRspId(),
              g1Response.getFormat(),
              g1Response.getCompression(),
              g1Response.getGroup(),
              Integer.toString(g1Response.getUncompressedPayloadLength()),
              Integer.toString(null == g1Response.getPayload() ? 0 : g1Response.getPayload().length)
            });
        throw e;
      }
      catch(IOException e) {
        // Skip all available bytes and take the connection as invalidated
        try {
          mSocketInStream.skipBytes(mSocketInStream.available());
        }
        catch(Throwable e2) {}
        mLog.logEntry(Level.FINEST, getClass().getName(), "readG1Response",
            // rLen=(...), rspId=(...), format=(...), compression=(...), group=(...), rawLen=(...), compressedLen=(...), payload=(...)
            "G1Response response message: rLen={0}, rspId={1}, format={2}, compression={3}, group={4}, rawLen={5}, compressedLen={6}, payload=(...))",
            new Object[] {
              Integer.toString(g1Response.getSize()),
              g1Response.getRspId(),
              g1Response.getFormat(),
              g1Response.getCompression(),
              g1Response.getGroup(),
              Integer.toString(g1Response.getUncompressedPayloadLength()),
              Integer.toString(null == g1Response.getPayload() ? 0 : g1Response.getPayload().length)
            });
        // Unlike the protocol errors above, an I/O failure always marks the channel disconnected.
        mState = State.DISCONNECTED;
        throw e;
      }
       
      /* ---< DECOMPRESS PAYLOAD IF NECESSARY >----------------- */
      switch(g1Response.getCompression()) {
        case REQ_G1_NO_COMPRESSION:
          // No compression necessary, just use the given payload as it is
          break;
        case REQ_G1_GZIP:
          try {
            
            ByteArrayOutputStream payloadOutStream = new ByteArrayOutputStream();
            try {
              // The constructor reads the gzip header, so a payload that is not gzip data fails
              // here. It is reported as a decompression error.
              GZIPInputStream gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(payload));
              try {
                int len;
                byte[] buffer = new byte[8192];
                // The decompressed bytes replace payload only after the whole gzip stream has been
                // read.
                while (0 < (len = gzipInputStream.read(buffer)))
                    payloadOutStream.write(buffer, 0, len);
                
                payload = payloadOutStream.toByteArray();
              }
              finally {
                gzipInputStream.close();
              }
            }
            finally {
              payloadOutStream.close();
            }
          }
          catch(IOException e) {
            throw new IAClientException("ERR_SRVCHAN_G1READRSP_DECOMPRESSION", e);
          }
          break;
        default:
          // An unknown compression id is rejected without changing the channel state.
          throw new IAClientException("ERR_SRVCHAN_G1READRSP_INVCOMPID", g1Response.getCompression());
      }
      
      /* ---< DESERIALIZE TRAFFIC >---------------------------------- */
      G1XmlTraffic.Response response;
      try {
        
        ByteArrayInputStream payloadInStream = new ByteArrayInputStream(payload);
        try {
          // A deserialized object that is not a Response fails the cast. The outer catch then
          // wraps it as ERR_SRVCHAN_G1READRSP.
          response = (G1XmlTraffic.Response)mG1ResponseSerializer.fromXML(payloadInStream);
        }
        finally {
          payloadInStream.close();
        }
      }
      catch(IOException e) {
        throw new IAClientException("ERR_SRVCHAN_G1READRSP_DESERIALIZE", e);
      }
      
      /* ---< CHECK RESPONSE OPERATION TYPE >----------------------- */
      if (null == response.getType())
        throw new IAClientException("ERR_SRVCHAN_G1READRSP_NOSRVRSP");
      else if (response.getType().equals(G1XmlTraffic.Error.class)) {
        
        // A server-side Error operation becomes an exception that carries the status name and the
        // server's message, so callers never receive it as a result.
        G1XmlTraffic.Error err = response.getOperation(G1XmlTraffic.Error.class);

        throw new IAClientException("ERR_SRVCHAN_G1READRSP_PROCREQ",
            IAServerErrors.getName(err.getStatus()), err.getMessage());
      }
      else if (!response.getType().equals(type))
        throw new IAClientException("ERR_SRVCHAN_G1READRSP_UNEXPECTED", response.getType().getName());
      
      /* ---< GET OPERATION >---------------------------------------- */
      result = response.getOperation(type);
      
      mLog.logEntry(Level.FINEST, getClass().getName(), "readG1Response",
          "{0} response message received.", type.getSimpleName());
    }
    catch(IOException e) {
      // Pass the I/O exception on
      throw e;
    }
    catch(Throwable e) {
      // All other errors are transformed into client SDK specific ones
      throw new IAClientException("ERR_SRVCHAN_G1READRSP", e);
    }
    finally {
      // result is still null when an exception leaves the method, so the exit log then shows null.
      mLog.exiting(getClass().getName(), "readG1Response", result);
    }
    
    return result;
  }
  
  /**
   * Gets a corresponding G1Definition audit trail object for the audit log given.
   * 
   * @param auditLog The audit log.
   * 
   * @return Returns the G1Definition audit trail object, if there was an audit
   *         log associated with the operation, represented by the audit log.
   *         Otherwise it returns {@code null}.
   * 
   * @throws IAClientException The audit log given was invalid.
   */
  private @Nullable G1XmlTraffic.AuditTrailMessage getG1AuditTrailMessage(@NotNull AuditLog auditLog) throws IAClientException {
    
    G1XmlTraffic.AuditTrailMessage auditTrailMsg = null;
    
    String auditMsg = auditLog.getMessage();
    // The required check runs first and does not depend on mAuditLogSupported, so an empty or null
    // message fails whenever the server requires one. A non-empty message is only attached when
    // the server supports audit messages. Otherwise null is returned and the request carries no
    // audit trail.
    if (mAuditLogRequired && ((null == auditMsg) || (0 == auditMsg.length())))
      throw new IAClientException("ERR_SRVCHAN_AUDITLOGREQUIRED");
    else if (mAuditLogSupported)
      if (null != auditMsg && 0 < auditMsg.length())
        auditTrailMsg = new G1XmlTraffic.AuditTrailMessage(auditMsg, auditLog.getArguments());

    return auditTrailMsg;
  }
  
  /**
   * Creates a new arc entity in the IMIS@ è-Archive server.
   * 
   * @param type         The arc entity type to be created.
   * @param templateId   The template key value of the object. This must not be
   *                     {@code null}, but may be empty.
   * @param parentIdKind The entity ID kind for the parent entity.
   * @param parentId     The optional unique identifier of the parent entity. A
   *                     {@code null} value must be handled as an empty string.
   * 
   * @return Returns the created arc entity.
   * 
   * @throws LoginException A login or authentication error occurred on the
   *                        server for the given credentials.
   * @throws IAClientException A specific error occurred while creating the new
   *                        new arc entity on the server. The error occurred
   *                        during several process steps like connecting,
   *                        logging in, reading or writing.
   * @throws IOException    An unexpected I/O error occurred while sending the
   *                        request to or reading the response from the server.
   */
  @NotNull Entity entityCreate(EntityType type, @NotNull String templateId, EntityIdKind parentIdKind,
      @Nullable String parentId) throws LoginException, IAClientException, IOException {
    
    Entity result = null;
    mLog.entering(getClass().getName(), "entityCreate", new Object[] { type, templateId, parentIdKind, parentId });
    try {
      /* ---< CONNECT AND AUTHENTICATE TO SERVER >------------------ */
      if (!isAuthenticated()) {
        
        // The connection is opened outside mGuard. Connection errors are rewrapped, so callers see
        // ERR_SRVCHAN_CONNAUTH with the cause attached.
        try { connectionOpen(); }
        catch(IAClientException e) {
          throw new IAClientException("ERR_SRVCHAN_CONNAUTH", e);
        }
      }

      /* ---< SERVER REQUEST >------------------------------------- */
      G1XmlTraffic.EntityCreateRsp response;
      // Request and response are exchanged under one lock, so no other thread's message can come
      // between them on the shared socket streams.
      synchronized(mGuard) {

        /* ---< CHECK ENTITY TYPE INFORMATION >--------------------- */
        EntityType typeReq = type;
        // This relies on ServerVersion constants being declared in ascending order. From 9.9 on
        // the type is left out of the request, but the caller's type is still used to build the
        // Entity below.
        if (ServerVersion.VER_9_9.ordinal() <= mServerVersion.ordinal()) {
          // Give the server the chance to identify the entity type on its own
          // by removing the type. Keep in mind that the type might be needed by
          // the client internally to do further processing.
          typeReq = null;
        }
      
        /* ---< SEND REQUEST >------------------------------------- */
        try {
          writeG1Request(new G1XmlTraffic.EntityCreateReq(typeReq, templateId,
              parentIdKind, parentId, mParent.getOptions().getEntityIdType(),
              mParent.getOptions().getEntityIdEncoding(),
              getG1AuditTrailMessage(mParent.getAuditLog())));
        }
        finally {
          // Runs even if building the audit message or sending fails, so a message is never
          // carried over to the next request. When the server does not support audit messages, the
          // log is left untouched.
          if (mAuditLogSupported)
            mParent.getAuditLog().reset();
        }
      
        /* ---< RECEIVE RESPONSE >--------------------------------- */
        response = readG1Response(G1XmlTraffic.EntityCreateRsp.class);
      }
      
      /* ---< PROCESS RESPONSE >------------------------------------ */
      Calendar now = Calendar.getInstance();
      // A new entity has no entity ID yet, and all three timestamps take the local creation time.
      // Flags and sub-entity count start at 0, and the effective rights come from the server
      // response.
      result = new Entity(this, type, EntityAccess.CREATE,
          response.getHandle(), null, parentIdKind, parentId, templateId,
          now, now, now, response.getEffectiveRights(), 0L, 0L, null, null,
          (String)mProperties.get("ClassHierarchyDelimiter"),
          (String)mProperties.get("FolderHierarchyDelimiter"),
          (String)mProperties.get("DocumentHierarchyDelimiter"));
      // The entity is initialized before it is registered, so mEntities only holds entities whose
      // initialize() returned.
      result.initialize();
      synchronized(mGuard) {
        // Weak references let unused entities be collected without being removed from the list.
        // The list is changed under mGuard because other threads share the channel.
        mEntities.add(new WeakReference<Entity>(result));
      }
    }
    finally {
      mLog.exiting(getClass().getName(), "entityCreate", result);
    }
    
    return result;
  }

  /**
   * Opens an existing arc entity in the IMIS@ è-Archive server.
   * 
   * @param idKind     The kind of identifier.
   * @param id         The unique identifier of the entity. A {@code null} value
   *                   must be handled as an empty string.
   * @param sequence   An optional version sequence number for the entity. In this
   *                   case the access mode must be set to
   *                   {@link EntityAccess#READ}.
   * @param mode       The access mode to be requested and granted.
   * @param templateId An optional template ID, which shall be associated with
   *                   the arc entity.
   * 
   * @return Returns the opened arc entity.
   * 
   * @throws LoginException A login or authentication error occurred on the
   *                        server for the given credentials.
   * @throws IAClientException A specific error occurred while opening the server
   *                        object. The error occurred during several process
   *                        steps like connecting, logging in, reading or
   *                        writing.
   * @throws IOException    An unexpected I/O error occurred while sending the
   *                        request to or reading the response from the server.
   */
  @NotNull Entity entityOpen(EntityIdKind idKind, @NotNull String id,
      @Nullable Integer sequence, EntityAccess mode,
      String templateId) throws LoginException, IAClientException, IOException {
  
    Entity result = null;
    mLog.entering(getClass().getName(), "entityOpen", new Object[] { idKind, id, sequence, mode, templateId });
    try {
      /* ---< CONNECT AND AUTHENTICATE TO SERVER >------------------ */
      if (!isAuthenticated()) {
        
        try { connectionOpen(); }
        catch(IAClientException e) {
          throw new IAClientException("ERR_SRVCHAN_CONNAUTH", e);
        }
      }

      /* ---< SERVER REQUEST >------------------------------------- */
      G1XmlTraffic.EntityOpenRsp response;
      synchronized(mGuard) {
        
        /* ---< CHECK AGAINST IMIS@ù-ARCHIVE V9.9 FEATURES >---------- */
        // This can only be done after connecting/authenticating to the
        // server, because the version information is needed
        if (null != sequence) {

          // A sequence needs at least 9.9 and must lie between 0 and 0xFFFF (65535). A value of
          // 65536 or -1 is rejected before anything is sent.
          if (ServerVersion.VER_9_9.ordinal() > mServerVersion.ordinal())
            throw new IAClientException("ERR_OPERATION_INVVER", "9.9");
          if ((0 > sequence) || (0xFFFF < sequence))
            throw new IAClientException("ERR_SRVCHAN_INV_SEQUENCE", sequence);
        }
        
        /* ---< CHECK AGAINST IMIS@ù-ARCHIVE V9.10 FEATURES >--------- */
        // This can only be done after connecting/authenticating to the
        // server, because the version information is needed
        if (null != templateId) {

          // A template ID, even an empty one, needs at least 9.10. Only null skips this check.
          if (ServerVersion.VER_9_10.ordinal() > mServerVersion.ordinal())
            throw new IAClientException("ERR_OPERATION_INVVER", "9.10");
        }

        /* ---< SEND REQUEST >------------------------------------- */
        try {
          writeG1Request(new G1XmlTraffic.EntityOpenReq(mode, idKind, id,
              mParent.getOptions().getEntityIdType(),
              mParent.getOptions().getEntityIdEncoding(), sequence, templateId,
              getG1AuditTrailMessage(mParent.getAuditLog())));
        }
        finally {
          if (mAuditLogSupported)
            mParent.getAuditLog().reset();
        }
      
        /* ---< RECEIVE RESPONSE >--------------------------------- */
        response = readG1Response(G1XmlTraffic.EntityOpenRsp.class);
      }
      
      /* ---< PROCESS RESPONSE >------------------------------------ */
      result = new Entity(this, response.getType(), mode, response.getHandle(),
          response.getEntityId().getValue(), EntityIdKind.INTERNAL,
          null == response.getParentEntityId() ? null : response.getParentEntityId().getValue(),
          response.getTemplateId(), response.created(), response.modified(),
          response.accessed(), response.getEffectiveRights(), response.getFlags(),
          response.getSubEntityCount(), response.getSubEntityTemplateIds(),
          response.getSequence(),
          (String)mProperties.get("ClassHierarchyDelimiter"),
          (String)mProperties.get("FolderHierarchyDelimiter"),
          (String)mProperties.get("DocumentHierarchyDelimiter"));
      // The entity ID from the response is recorded as INTERNAL, whatever idKind was used to open
      // it. The entity is initialized before it is registered.
      result.initialize();
      synchronized(mGuard) {
        mEntities.add(new WeakReference<Entity>(result));
      }
    }
    finally {
      mLog.exiting(getClass().getName(), "entityOpen", result);
    }
    
    return result;
  }

  /**
   * Remove an existing arc entity in the IMIS@ è-Archive server.
   * 
   * @param idKind      The kind of identifier.
   * @param id          The unique identifier of the entity. A {@code null} value
   *                    must be treated as an empty string.
   * @param description An optional description for the removal.
   * @param sequence    An optional version sequence number for the entity.
   * 
   * @throws LoginException A login or authentication error occurred on the
   *                        server for the given credentials.
   * @throws IAClientException A specific error occurred while removing the
   *                        server object. The error occurred during several
   *                        process steps like connecting, logging in, reading
   *                        or writing.
   * @throws IOException    An unexpected I/O error occurred while sending the
   *                        request to or reading the response from the server.
   */
  void entityRemove(EntityIdKind idKind, @NotNull String id,
      String description, @Nullable Integer sequence) throws LoginException, IAClientException, IOException {
    
    mLog.entering(getClass().getName(), "entityRemove", new Object[] { idKind, id, description, sequence });
    try {
      /* ---< CONNECT AND AUTHENTICATE TO SERVER >------------------ */
      if (!isAuthenticated()) {
        
        try { connectionOpen(); }
        catch(IAClientException e) {
          throw new IAClientException("ERR_SRVCHAN_CONNAUTH", e);
        }
      }

      /* ---< SERVER REQUEST >------------------------------------- */
      synchronized(mGuard) {

        /* ---< CHECK AGAINST IMIS@ù-ARCHIVE V9.9 FEATURES >---------- */
        // This can only be done after connecting/authenticating to the
        // server, because the version information is needed
        if (null != sequence) {

          // The same rule as in entityOpen applies: a sequence needs at least 9.9 and must lie
          // between 0 and 65535.
          if (ServerVersion.VER_9_9.ordinal() > mServerVersion.ordinal())
            throw new IAClientException("ERR_OPERATION_INVVER", "9.9");
          if ((0 > sequence) || (0xFFFF < sequence))
            throw new IAClientException("ERR_SRVCHAN_INV_SEQUENCE", sequence);
        }
        
        /* ---< SEND REQUEST >------------------------------------- */
        try {
          // description and sequence are passed as given. A null sequence skips the version check
          // above.
          writeG1Request(new G1XmlTraffic.EntityRemoveReq(idKind, id, description,
              sequence, getG1AuditTrailMessage(mParent.getAuditLog())));
        }
        finally {
          if (mAuditLogSupported)
            mParent.getAuditLog().reset();
        }
      
        /* ---< RECEIVE RESPONSE >--------------------------------- */
        readG1Response(G1XmlTraffic.EntityRemoveRsp.class);
      }
    }
    finally {
      mLog.exiting(getClass().getName(), "entityRemove");
    }
  }

  /**
   * Move an existing arc entity in the IMIS@ è-Archive server.
   * 
   * @param idKind       The entity ID kind.
   * @param id           The unique identifier of the entity. A {@code null}
   *                     value must be treated as an empty string.
   * @param parentIdKind The entity ID kind for the parent entity.
   * @param parentId     The optional unique identifier of the parent entity. A
   *                     {@code null} value must be handled as an empty string.
   * 
   * @return Returns an optional text report containing details of the move
   *         operation.
   * 
   * @throws LoginException A login or authentication error occurred on the
   *                        server for the given credentials.
   * @throws IAClientException A specific error occurred while moving the server
   *                        object. The error occurred during several process
   *                        steps like connecting, logging in, reading or
   *                        writing.
   * @throws IOException    An unexpected I/O error occurred while sending the
   *                        request to or reading the response from the server.
   */
  @Nullable byte[] entityMove(EntityIdKind idKind, @NotNull String id,
      EntityIdKind parentIdKind, String parentId) throws LoginException, IAClientException, IOException {

    byte[] result = null;
    mLog.entering(getClass().getName(), "entityMove", new Object[] { idKind, id, parentIdKind, parentId });
    try {
      
      /* ---< CONNECT AND AUTHENTICATE TO SERVER >------------------ */
      if (!isAuthenticated()) {
        
        try { connectionOpen(); }
        catch(IAClientException e) {
          throw new IAClientException("ERR_SRVCHAN_CONNAUTH", e);
        }
      }

      /* ---< SERVER REQUEST >------------------------------------- */
      G1XmlTraffic.EntityMoveRsp response;
      synchronized(mGuard) {
        
        /* ---< SEND REQUEST >------------------------------------- */
        try {
          // Moving has no version checks, and parentId is passed on as given, including null.
          writeG1Request(new G1XmlTraffic.EntityMoveReq(idKind, id, parentIdKind,
              parentId, getG1AuditTrailMessage(mParent.getAuditLog())));
        }
        finally {
          if (mAuditLogSupported)
            mParent.getAuditLog().reset();
        }
      
        /* ---< RECEIVE RESPONSE >--------------------------------- */
        response = readG1Response(G1XmlTraffic.EntityMoveRsp.class);
      }
      
      /* ---< PROCESS RESPONSE >------------------------------------ */
      final String resultString = null == response.getReport() ?
          null : response.getReport().getBodyAsText();
      // A missing or empty report gives null rather than an empty array. Otherwise the text is
      // returned as UTF-8, so a report of "ok" yields 2 bytes.
      result = null == resultString || 0 == resultString.length() ?
          null : resultString.getBytes("UTF-8");
    }
    finally {
      mLog.exiting(getClass().getName(), "entityMove", result);
    }
   
    return result;
  }
}
