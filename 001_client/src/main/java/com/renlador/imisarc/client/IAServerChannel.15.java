package com.renlador.imisarc.client;

import com.renlador.IAutoCloseable;
import com.renlador.annotation.NotNull;
import com.renlador.annotation.Nullable;
import com.renlador.io.LittleEndianDataInputStream;
import com.renlador.io.LittleEndianDataOutputStream;
import com.renlador.util.Convert;
import java.io.IOException;
import java.util.logging.Level;
import javax.security.auth.login.LoginException;

/**
 * Messaging channel to the server over a pair of little-endian socket streams. Each request method
 * holds mGuard for one whole request/response exchange and opens the connection first if the
 * channel is not authenticated. After a protocol or server error the unread input is drained and
 * the exception is rethrown. After an I/O failure the channel is also marked DISCONNECTED.
 */
class IAServerChannel implements IAutoCloseable {

  /**
   * This enumeration contains all possible states of the server messaging
   * channel.
   */
  public enum State {
    /** The messaging channel is not connected to the server. */
    DISCONNECTED,
    /** The messaging channel is connected. */
    CONNECTED,
    /** The messaging channel is connected and authenticated. */
    AUTHENTICATED,
  }

  /** Lock object used for multithreaded synchronization. */
  private final Object mGuard = new Object();
  /** The logger used by the class to record log messages. */
  private IAClientLogger mLog;
  /** Parent session. */
  private IASession mParent;
  /** Current messaging channel state. */
  private State mState;
  /** The server connection socket input data stream. */
  private LittleEndianDataInputStream mSocketInStream;
  /** The server connection socket output data stream. */
  private LittleEndianDataOutputStream mSocketOutStream;
  /** Indicates whether the server supports the audit log functionality. */
  private boolean mAuditLogSupported;

  /**
   * Internal helper implementation for getting the object identifier based on
   * its given external identifier. The obtained object identifier will be
   * encoded with the specified object ID type and encoding.
   *
   * @param aExtId
   *          The external object identifier string. Must be not <tt>null</tt>.
   * @param aOptions
   *          The object options object, or <tt>null</tt> for default options.
   * @return The object identifier (encoded).
   * @throws IOException
   *           Communication failures.
   * @throws LoginException
   *           JAAS login failures.
   * @throws IAClientException
   *           Internal error or server connection has been terminated.
   */
  @NotNull
  String objectExternalIdGet(@NotNull final String aExtId, @Nullable final IAObjectOptions aOptions) throws LoginException, IAClientException, IOException {
    // Looks up the object ID for an external ID and returns it encoded by the requested type and
    // encoding. Stays null if an exception is thrown, and that null is what the exit log entry
    // records.
    String result = null;

    this.mLog.entering(this.getClass().getName(), "objectExternalIdGet", new Object[] {aExtId, aOptions});
    try {
      //
      // Acquire guard to make sure we have exclusive access to the server
      // socket when performing read/write operations.
      //
      synchronized (this.mGuard) {
        //
        // Make sure we are connected and authenticated.
        //
        if (!this.isAuthenticated()) {
          try {
            // Only an IAClientException from opening the connection is wrapped as
            // ERR_SRVCHAN_CONNAUTH. IOException and LoginException propagate as thrown.
            this.connectionOpen();
          }
          catch (final IAClientException e) {
            throw new IAClientException("ERR_SRVCHAN_CONNAUTH", e);
          }
        }
        //
        // Make sure the length of the provided external object identifier
        // is not more than maximum allowed size of 64 bytes.
        //
        final byte[] extIdBin = aExtId.getBytes("UTF-8");
        // The external ID is cut to its first 64 UTF-8 bytes and zero-padded up to 64, so longer
        // strings are sent truncated without an error.
        final int extIdBinLen = Math.min(extIdBin.length, 64);
        final byte[] extIdArray = new byte[64];
        System.arraycopy(extIdBin, 0, extIdArray, 0, extIdBinLen);
        //
        // Send the SObjExtIdGetReq request to the server via socket output
        // stream.
        //
        final IAObjectIdType idType = null == aOptions ? this.mParent.getOptions().getObjectIdType() : aOptions.getIdType();
        // When aOptions is null, both the ID type and the encoding come from the parent session
        // options. Otherwise both come from aOptions.
        final IAObjectIdEncoding idEncoding = null == aOptions ? this.mParent.getOptions().getObjectIdEncoding() : aOptions.getIdEncoding();
        try {
          final Records.SObjExtIdGetReq objExtIdGetReq = new Records.SObjExtIdGetReq();

          // The size does not depend on aExtId, because extIdArray is always 64 bytes long.
          objExtIdGetReq.setSize(72); // = 2x4b + 64
          objExtIdGetReq.setReqId(RequestId.CS_OBJ_EXT_ID);
          // Only ID192 is requested as a short ID, and every other type is sent as a full ID.
          objExtIdGetReq.setShortId(IAObjectIdType.ID192 == idType);
          objExtIdGetReq.setExternalId(extIdArray);

          this.mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectExternalIdGet",
              "Sending SObjExtIdGetReq request... (rLen={0}, reqId={1}, shortId={2}, extId=''{3}'')",
              new Object[] {
                  Integer.toString(objExtIdGetReq.getSize()),
                  objExtIdGetReq.getReqId(),
                  objExtIdGetReq.isShortId(),
                  Convert.bytesToBase16(objExtIdGetReq.getExternalId()),
              });
          objExtIdGetReq.write(this.mSocketOutStream);
          this.mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectExternalIdGet", "SObjExtIdGetReq request message sent.");
        }
        catch (final IOException e) {
          // A failed write leaves the output stream at an unknown position, so the channel is
          // marked DISCONNECTED before the exception is rethrown unchanged.
          this.mState = State.DISCONNECTED;
          throw e; // forwarding the exception
        }
        //
        // Read back the SObjExtIdGetRsp response from the server from the
        // socket input stream.
        //
        final Records.SObjExtIdGetRsp objExtIdGetRsp = new Records.SObjExtIdGetRsp();

        this.mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectExternalIdGet", "Reading server response SObjExtIdGetRsp...");
        try {
          // A short or malformed read is the only validation failure that marks the channel
          // DISCONNECTED. An unexpected response id or a non-zero status keeps the connection
          // state after the input is drained.
          if (!objExtIdGetRsp.read(this.mSocketInStream)) {
            this.mState = State.DISCONNECTED;
            throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");
          }
          // An unexpected response id is rejected even though the read succeeded, since the reply
          // does not belong to this request.
          if (RequestId.CS_OBJ_EXT_ID != objExtIdGetRsp.getRspId()) {
            throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQID", RequestId.CS_OBJ_EXT_ID);
          }
          // A non-zero status is an error reported by the server. Its message is looked up from
          // the status code, and the connection is kept.
          if (0 != objExtIdGetRsp.getStatus()) {
            throw new IAClientException("ERR_SRVCHAN_SRVERR_OBJEXTIDGET", IAServerErrors.getMessage(objExtIdGetRsp.getStatus()));
          }
          //
          // Encode the returned object identifier according to requested
          // object ID type.
          //
          final byte[] idBin = new byte[IAObjectIdType.ID256 == idType ? 32 : 24];
          // ID256 takes 32 bytes of the returned ID, and any other type takes 24. The returned ID
          // must hold at least that many bytes, otherwise System.arraycopy throws.
          System.arraycopy(objExtIdGetRsp.getId(), 0, idBin, 0, idBin.length);
          try {
            // Encoding failures are wrapped, so callers only see IAClientException, IOException or
            // LoginException.
            result = IAObjectIdEncoder.toString(idBin, idType, idEncoding);
          }
          catch (final IAObjectIdEncoderException e) {
            throw new IAClientException("ERR_SRVCHAN_OBJIDENC", e);
          }
          this.mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectExternalIdGet",
              "SObjExtIdGetRsp response message received (rLen={0}, rspId={1}, shortId={2}, status={3}, id=''{4}'')",
              new Object[] {
                  Integer.toString(objExtIdGetRsp.getSize()),
                  objExtIdGetRsp.getRspId(),
                  objExtIdGetRsp.isShortId(),
                  IAServerErrors.getName(objExtIdGetRsp.getStatus()),
                  null == objExtIdGetRsp.getId() ? null : Convert.bytesToBase16(objExtIdGetRsp.getId()),
              });
        }
        catch (final IAClientException ex) {
          //
          // Clean the response data.
          //
          try {
            // Only bytes already available are skipped, without blocking, so that leftover
            // response data is not read as the start of the next response on this socket.
            this.mSocketInStream.skipBytes(this.mSocketInStream.available());
          }
          catch (final Throwable aThrown) {
            ;
          }
          //
          // Record the response into the log before forwarding the
          // exception.
          //
          this.mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectExternalIdGet",
              "SObjExtIdGetRsp response message: rLen={0}, rspId={1}, shortId={2}, status={3}, id=''{4}''",
              new Object[] {
                  Integer.toString(objExtIdGetRsp.getSize()),
                  objExtIdGetRsp.getRspId(),
                  objExtIdGetRsp.isShortId(),
                  IAServerErrors.getName(objExtIdGetRsp.getStatus()),
                  null == objExtIdGetRsp.getId() ? null : Convert.bytesToBase16(objExtIdGetRsp.getId()),
              });
          throw ex; // forwarding the exception
        }
        catch (final IOException ex) {
          //
          // Clean the response data.
          //
          try {
            // Same draining as for protocol errors. It is attempted even after an I/O failure, and
            // any error it raises is ignored.
            this.mSocketInStream.skipBytes(this.mSocketInStream.available());
          }
          catch (final Throwable aThrown) {
            ;
          }
          //
          // Record the response into the log before forwarding the
          // exception.
          //
          this.mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectExternalIdGet",
              "SObjExtIdGetRsp response message: rLen={0}, rspId={1}, shortId={2}, status={3}, id=''{4}''",
              new Object[] {
                  Integer.toString(objExtIdGetRsp.getSize()),
                  objExtIdGetRsp.getRspId(),
                  objExtIdGetRsp.isShortId(),
                  IAServerErrors.getName(objExtIdGetRsp.getStatus()),
                  null == objExtIdGetRsp.getId() ? null : Convert.bytesToBase16(objExtIdGetRsp.getId()),
              });
          // Set after draining and logging, so the log still records what was read before the
          // connection is treated as lost.
          this.mState = State.DISCONNECTED;
          throw ex; // forwarding the exception
        }
      }
    }
    finally {
      // The exit entry is logged on both the normal and the exceptional path.
      this.mLog.exiting(this.getClass().getName(), "objectExternalIdGet", result);
    }
    return result;
  }

  /**
   * Internal helper implementation for setting the external identifier for the
   * specified object.
   *
   * @param aId
   *          The internal object identifier. Must be not <tt>null</tt>.
   * @param aExtId
   *          The external object identifier. Must be not <tt>null</tt>.
   * @throws LoginException
   *           JAAS login failures.
   * @throws IOException
   *           Communication failures.
   * @throws IAClientException
   *           Internal error or server connection has been terminated.
   */
  void objectExternalIdSet(@NotNull final String aId, @NotNull final String aExtId) throws LoginException, IAClientException, IOException {
    // Assigns aExtId as the external ID of the object aId. aId must decode as an object ID. aExtId
    // is always sent as up to 64 bytes of UTF-8 text, and also in binary form if it decodes as an
    // object ID.
    this.mLog.entering(this.getClass().getName(), "objectExternalIdSet", new Object[] {aId, aExtId});
    try {
      //
      // Acquire guard to make sure we have exclusive access to the server
      // socket when performing read/write operations.
      //
      synchronized (this.mGuard) {
        //
        // Make sure we are connected and authenticated.
        //
        if (!this.isAuthenticated()) {
          try {
            this.connectionOpen();
          }
          catch (final IAClientException e) {
            throw new IAClientException("ERR_SRVCHAN_CONNAUTH", e);
          }
        }
        //
        // Extract the object identifier and its type exclusively based on
        // the given human-readable object ID.
        //
        final byte[] idBin = new byte[33]; // 32 + 1 byte
        final int idLen;
        final IAObjectIdType idType;
        try {
          final byte[] idTmp = IAObjectIdEncoder.toBinary(aId);

          idLen = idTmp.length;
          System.arraycopy(idTmp, 0, idBin, 0, idLen);
          idType = IAObjectIdEncoder.getType(aId);
        }
        catch (final Throwable e) {
          // Any failure while decoding aId, including an oversized result, is reported as an
          // invalid object ID that carries the given string.
          throw new IAClientException("ERR_OBJECT_INVOBJECTID", e, aId);
        }
        //
        // Try extract the external object identifier and its type
        // exclusively based on the given human-readable object ID.
        //
        int extIdBinLen = 0;
        IAObjectIdType extIdType = IAObjectIdType.ID256;
        boolean doExtIdCheck = false;
        final byte[] extIdBin = new byte[33]; // 32 + 1 byte

        try {
          final byte[] extIdTmp = IAObjectIdEncoder.toBinary(aExtId);

          extIdBinLen = extIdTmp.length;
          System.arraycopy(extIdTmp, 0, extIdBin, 0, extIdBinLen);
          extIdType = IAObjectIdEncoder.getType(aExtId);
          doExtIdCheck = true;
        }
        catch (final Throwable e) {
          // An external ID that does not decode as an object ID is accepted. doExtIdCheck stays
          // false, extIdBin stays zero-filled, and the ID256 default in extIdType is never sent,
          // because the short flag also requires doExtIdCheck.
          ;
        }
        //
        // Make sure the length of the provided external object identifier
        // is not more than maximum allowed size of 64 bytes.
        //
        final byte[] externalIdBin = aExtId.getBytes("UTF-8");
        final byte[] extId = new byte[64];
        final int extIdLen = Math.min(externalIdBin.length, 64);
        System.arraycopy(externalIdBin, 0, extId, 0, extIdLen);
        //
        // Send the SObjExtIdSetReq request to the server via socket output
        // stream.
        //
        try {
          final Records.SObjExtIdSetReq objExtIdSetReq = new Records.SObjExtIdSetReq();

          // The size is constant because every field is copied into a fixed-size buffer (33, 33
          // and 64 bytes), whatever the actual ID lengths.
          objExtIdSetReq.setSize(144);
          objExtIdSetReq.setReqId(RequestId.CS_OBJ_EXT_ID);
          objExtIdSetReq.setShortId(IAObjectIdType.ID192 == idType);
          objExtIdSetReq.setExternalIdCheck(doExtIdCheck);
          // The external short flag is set only when the external ID decoded as an object ID of
          // type ID192.
          objExtIdSetReq.setExternalShortId((doExtIdCheck && (IAObjectIdType.ID192 == extIdType)));
          objExtIdSetReq.setId(idBin);
          objExtIdSetReq.setExternalIdBin(extIdBin);
          objExtIdSetReq.setExternalId(extId);

          this.mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectExternalIdSet",
              "Sending SObjExtIdSetReq request... (rLen={0}, reqId={1}, shortId={2}, doExtIdCheck={3}, extShortId={4}, id=''{5}'', idLen={6}, extIdBin=''{7}'', extIdBinLen={8}, extId=''{9}'', extIdLen={10})",
              new Object[] {
                  Integer.toString(objExtIdSetReq.getSize()),
                  objExtIdSetReq.getReqId(),
                  objExtIdSetReq.isShortId(),
                  objExtIdSetReq.doExternalIdCheck(),
                  objExtIdSetReq.isExternalShortId(),
                  Convert.bytesToBase16(objExtIdSetReq.getId()),
                  Integer.toString(idLen),
                  Convert.bytesToBase16(objExtIdSetReq.getExternalIdBin()),
                  Integer.toString(extIdBinLen),
                  Convert.bytesToBase16(objExtIdSetReq.getExternalId()),
                  Integer.toString(extIdLen),
              });
          objExtIdSetReq.write(this.mSocketOutStream);
          this.mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectExternalIdSet", "SObjExtIdSetReq request message sent.");
        }
        catch (final IOException e) {
          this.mState = State.DISCONNECTED;
          throw e; // forwarding the exception
        }
        //
        // Read back the SObjExtIdSetRsp response from the server from the
        // socket input stream.
        //
        final Records.SObjExtIdSetRsp objExtIdSetRsp = new Records.SObjExtIdSetRsp();

        this.mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectExternalIdSet", "Reading server response SObjExtIdSetRsp...");
        try {
          if (!objExtIdSetRsp.read(this.mSocketInStream)) {
            this.mState = State.DISCONNECTED;
            throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");
          }
          if (RequestId.CS_OBJ_EXT_ID != objExtIdSetRsp.getRspId()) {
            throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQID", RequestId.CS_OBJ_EXT_ID);
          }
          if (0 != objExtIdSetRsp.getStatus()) {
            throw new IAClientException("ERR_SRVCHAN_SRVERR_OBJEXTIDSET", IAServerErrors.getMessage(objExtIdSetRsp.getStatus()));
          }
          this.mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectExternalIdSet",
              "SObjExtIdSetRsp response message received (rLen={0}, rspId={1}, status={2})",
              new Object[] {
                  Integer.toString(objExtIdSetRsp.getSize()),
                  objExtIdSetRsp.getRspId(),
                  IAServerErrors.getName(objExtIdSetRsp.getStatus()),
              });
        }
        catch (final IAClientException ex) {
          //
          // Clean the response data.
          //
          try {
            this.mSocketInStream.skipBytes(this.mSocketInStream.available());
          }
          catch (final Throwable aThrown) {
            ;
          }
          //
          // Record the response into the log before forwarding the
          // exception.
          //
          this.mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectExternalIdSet", "SObjExtIdSetRsp response message: rLen={0}, rspId={1}, status={2}",
              new Object[] {
                  Integer.toString(objExtIdSetRsp.getSize()),
                  objExtIdSetRsp.getRspId(),
                  IAServerErrors.getName(objExtIdSetRsp.getStatus()),
              });
          throw ex; // forwarding the exception
        }
        catch (final IOException ex) {
          //
          // Clean the response data.
          //
          try {
            this.mSocketInStream.skipBytes(this.mSocketInStream.available());
          }
          catch (final Throwable aThrown) {
            ;
          }
          //
          // Record the response into the log before forwarding the
          // exception.
          //
          this.mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectExternalIdSet", "SObjExtIdSetRsp response message: rLen={0}, rspId={1}, status={2}",
              new Object[] {
                  Integer.toString(objExtIdSetRsp.getSize()),
                  objExtIdSetRsp.getRspId(),
                  IAServerErrors.getName(objExtIdSetRsp.getStatus()),
              });
          this.mState = State.DISCONNECTED;
          throw ex; // forwarding the exception
        }
      }
    }
    finally {
      this.mLog.exiting(this.getClass().getName(), "objectExternalIdSet");
    }
  }

  /**
   * Internal helper implementation for logging an event.
   *
   * @param aEventId
   *          The action event identifier.
   * @throws IOException
   *           Communication failures.
   * @throws LoginException
   *           JAAS login failures.
   * @throws IAClientException
   *           Internal error or server connection has been terminated.
   */
  void auditLogEvent(final int aEventId) throws LoginException, IAClientException, IOException {
    // Sends the parent session's pending audit log as the event aEventId. Throws
    // ERR_SRVCHAN_NOAUDITLOG when the server does not support audit logging, which is checked only
    // after the connection is opened.
    this.mLog.entering(this.getClass().getName(), "auditLogEvent", Integer.valueOf(aEventId));
    try {
      //
      // Acquire guard to make sure we have exclusive access to the server
      // socket when performing read/write operations.
      //
      synchronized (this.mGuard) {
        //
        // Make sure we are connected and authenticated.
        //
        if (!this.isAuthenticated()) {
          try {
            this.connectionOpen();
          }
          catch (final IAClientException e) {
            throw new IAClientException("ERR_SRVCHAN_CONNAUTH", e);
          }
        }
        //
        // If auditing is supported by the server does make a auditing log event
        // request (SAuditLogEventReq).
        //
        if (this.mAuditLogSupported) {
          final AuditLog auditLog = this.mParent.getAuditLog();

          //
          // Send the SAuditLogEventReq request to the server via socket
          // output stream.
          //
          try {
            // The length and data are taken inside the guard, so they belong to the same exchange
            // as the request written below.
            final int auditLen = auditLog.getLength();
            final byte[] auditData = auditLog.getData();
            final Records.SAuditLogEventReq auditLogEventReq = new Records.SAuditLogEventReq();

            // The request length grows by two bytes per unit of auditLen. For example, auditLen 10
            // gives 18 + 20 - 2 = 36, and auditLen 0 gives 16.
            auditLogEventReq.setSize(18 + (2 * auditLen) - 2);
            auditLogEventReq.setReqId(RequestId.CS_AUDIT_LOG);
            auditLogEventReq.setEventId(aEventId);
            auditLogEventReq.setAuditLength(auditLen);
            auditLogEventReq.setAuditData(auditData);

            this.mLog.logEntry(Level.FINEST, this.getClass().getName(), "auditLogEvent",
                "Sending SAuditLogEventReq request... (rLen={0}, reqId={1}, eventId=0x{2}, auditMsg=''{3}'', auditLen={4}, auditData=(...))",
                new Object[] {
                    Integer.toString(auditLogEventReq.getSize()),
                    auditLogEventReq.getReqId(),
                    Convert.intToHex(auditLogEventReq.getEventId()),
                    auditLog.getMessageWithArguments(),
                    Integer.toString(auditLogEventReq.getAuditLength())
                });
            auditLogEventReq.write(this.mSocketOutStream);
            this.mLog.logEntry(Level.FINEST, this.getClass().getName(), "auditLogEvent", "SAuditLogEventReq request message sent.");
          }
          catch (final IOException e) {
            this.mState = State.DISCONNECTED;
            throw e; // forwarding the exception
          }
          finally {
            // The reset runs whether or not the write succeeds, and before the response is read,
            // so the pending audit data is cleared even when sending fails or the server rejects
            // the event. It is not reached when the connection cannot be opened or audit logging
            // is unsupported, so the audit log keeps its data in those cases. Logging above reads
            // the message before this reset.
            auditLog.reset();
          }
          //
          // Read back the SAuditLogEventRsp response from the server from
          // the socket input stream.
          //
          final Records.SAuditLogEventRsp auditLogEventRsp = new Records.SAuditLogEventRsp();

          this.mLog.logEntry(Level.FINEST, this.getClass().getName(), "auditLogEvent", "Reading server response SAuditLogEventRsp...");
          try {
            if (!auditLogEventRsp.read(this.mSocketInStream)) {
              this.mState = State.DISCONNECTED;
              throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");
            }
            if (RequestId.CS_AUDIT_LOG != auditLogEventRsp.getRspId()) {
              throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQID", RequestId.CS_AUDIT_LOG);
            }
            if (0 != auditLogEventRsp.getStatus()) {
              throw new IAClientException("ERR_SRVCHAN_SRVERR_AUDITLOGENTRY", IAServerErrors.getMessage(auditLogEventRsp.getStatus()));
            }
            this.mLog.logEntry(Level.FINEST, this.getClass().getName(), "auditLogEvent",
                "SAuditLogEventRsp response message received (rLen={0}, rspId={1}, status={2})",
                new Object[] {
                    Integer.toString(auditLogEventRsp.getSize()),
                    auditLogEventRsp.getRspId(),
                    IAServerErrors.getName(auditLogEventRsp.getStatus()),
                });
          }
          catch (final IAClientException ex) {
            //
            // Clean the response data.
            //
            try {
              this.mSocketInStream.skipBytes(this.mSocketInStream.available());
            }
            catch (final Throwable aThrown) {
              ;
            }
            //
            // Record the response into the log before forwarding the
            // exception.
            //
            this.mLog.logEntry(Level.FINEST, this.getClass().getName(), "auditLogEvent",
                "SAuditLogEventRsp response message: rLen={0}, rspId={1}, status={2}",
                new Object[] {
                    Integer.toString(auditLogEventRsp.getSize()),
                    auditLogEventRsp.getRspId(),
                    IAServerErrors.getName(auditLogEventRsp.getStatus()),
                });
            throw ex; // forwarding the exception
          }
          catch (final IOException ex) {
            //
            // Clean the response data.
            //
            try {
              this.mSocketInStream.skipBytes(this.mSocketInStream.available());
            }
            catch (final Throwable aThrown) {
              ;
            }
            //
            // Record the response into the log before forwarding the
            // exception.
            //
            this.mLog.logEntry(Level.FINEST, this.getClass().getName(), "auditLogEvent",
                "SAuditLogEventRsp response message: rLen={0}, rspId={1}, status={2}",
                new Object[] {
                    Integer.toString(auditLogEventRsp.getSize()),
                    auditLogEventRsp.getRspId(),
                    IAServerErrors.getName(auditLogEventRsp.getStatus()),
                });
            this.mState = State.DISCONNECTED;
            throw ex; // forwarding the exception
          }
        }
        else {
          throw new IAClientException("ERR_SRVCHAN_NOAUDITLOG");
        }
      }
    }
    finally {
      this.mLog.exiting(this.getClass().getName(), "auditLogEvent");
    }
  }

}
