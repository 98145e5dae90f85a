package com.renlador.imisarc.client;

import com.renlador.IAutoCloseable;
import com.renlador.annotation.NotNull;
import com.renlador.annotation.Nullable;
import com.renlador.io.LittleEndianDataInputStream;
import com.renlador.io.LittleEndianDataOutputStream;
import com.renlador.util.Convert;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.logging.Level;
import javax.security.auth.login.LoginException;

/**
 * One server connection for a session. Each request and its reply run under mGuard, and objects it
 * creates or opens are tracked through weak references.
 */
class IAServerChannel implements IAutoCloseable {
	
	public enum State {
		DISCONNECTED,
		CONNECTED,
		AUTHENTICATED
	}

	private final Object mGuard = new Object();
	private IAClientLogger mLog;
	
	private IASession mParent;
	private State mState;
	private LittleEndianDataInputStream mSocketInStream;
	private LittleEndianDataOutputStream mSocketOutStream;
	private ArrayList<WeakReference<IAObject>> mObjects;
	private boolean mAuditLogSupported;
	private boolean mAuditLogRequired;
	
	/**
	 * Creates an object on the server, connecting first if needed. On an I/O failure the channel
	 * is marked disconnected.
	 */
	@NotNull IAObject objectCreate(@NotNull String profile, @NotNull String mime, @Nullable IAObjectOptions options) throws LoginException, IAClientException, IOException {
		IAObject result = null;
		mLog.entering(this.getClass().getName(), "objectCreate", new Object[] {profile, mime, options});
		try {
			// Holding mGuard across send and read keeps each reply paired with its own request.
			synchronized (mGuard) {

				if (!isAuthenticated()) {
					try {
						connectionOpen();
					}
					catch (IAClientException e) {
						throw new IAClientException("ERR_SRVCHAN_CONNAUTH", e);
					}
				}
				// The caps of 15 and 63 leave the last byte of the 16- and 64-byte buffers zero,
				// so each field stays zero-terminated.
				int profileInArrayLen = Math.min(profile.length(), 15);
				int mimeInArrayLen = Math.min(mime.length(), 63);
				
				/** Convert to byte array with zero pad */
				byte[] profileArray = new byte[16];
				System.arraycopy(profile.getBytes("UTF-8"), 0, profileArray, 0, profileInArrayLen);
				byte[] mimeArray = new byte[64];
				System.arraycopy(mime.getBytes("UTF-8"), 0, mimeArray, 0, mimeInArrayLen);
				
				// A null options object means the session defaults are used for both the id type
				// and the encoding.
				IAObjectIdType idType = (null == options ? mParent.getOptions().getObjectIdType() : options.getIdType());
				IAObjectIdEncoding idEncoding = (null == options ? mParent.getOptions().getObjectIdEncoding() : options.getIdEncoding());
				
				/** Send to server, either using audit log or not */
				
				AuditLog auditLog = mParent.getAuditLog();
				try {
					String auditMsg = auditLog.getMessage();
					int auditLen = auditLog.getLength();
					byte[] auditData = auditLog.getData();
					
					// This check runs before anything is written, so a missing required message
					// fails without touching the stream. The finally block still resets the audit
					// log when it is supported.
					if (mAuditLogRequired && (null == auditMsg || 0 == auditMsg.length())) {
						throw new IAClientException("ERR_SRVCHAN_AUDITLOGREQUIRED");
					}
					if (mAuditLogSupported && null != auditMsg && 0 != auditMsg.length()) {
						Records.SObjCreateALReq objCreateALReq = new Records.SObjCreateALReq();
						// The size grows by two per audit unit. For example, auditLen 10 gives 94
						// + 20 - 2 = 112, against 88 for the plain request.
						objCreateALReq.setSize(94 + auditLen * 2 - 2);
						objCreateALReq.setReqId(RequestId.CS_OBJ_CREATE);
						// Only ID192 selects the short form; every other id type sends the long
						// form.
						objCreateALReq.setShortId((IAObjectIdType.ID192 == idType ? true : false));
						objCreateALReq.setProfile(profileArray);
						objCreateALReq.setMime(mimeArray);
						
						objCreateALReq.setAuditLength(auditLen);
						objCreateALReq.setAuditData(auditData);
						
						mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectCreate", "Sending SObjCreateALReq request... (rLen={0}, reqId={1}, shortId={2}, profile=''{3}'', profileLen={4}, mime=''{5}'', mimeLen={6}, auditMsg=''{7}'', auditLen={8}, auditData=(...))", new Object[] {Integer.toString(objCreateALReq.getSize()), objCreateALReq.getReqId(), Boolean.valueOf(objCreateALReq.isShortId()), new String(objCreateALReq.getProfile(), 0, profileInArrayLen), Integer.toString(profileInArrayLen), new String(objCreateALReq.getMime(), 0, mimeInArrayLen), Integer.toString(mimeInArrayLen), auditLog.getMessageWithArguments(), Integer.toString(objCreateALReq.getAuditLength())});
						objCreateALReq.write(mSocketOutStream);
						mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectCreate", "SObjCreateALReq request sent.");
					}
					else {
						Records.SObjCreateReq objCreateReq = new Records.SObjCreateReq();
						objCreateReq.setSize(88);
						objCreateReq.setReqId(RequestId.CS_OBJ_CREATE);
						objCreateReq.setShortId((IAObjectIdType.ID192 == idType ? true : false));
						objCreateReq.setProfile(profileArray);
						objCreateReq.setMime(mimeArray);
						
						mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectCreate", "Sending SObjCreateReq request... (rLen={0}, reqId={1}, shortId={2}, profile=''{3}'', profileLen={4}, mime=''{5}'', mimeLen={6})", new Object[] {Integer.toString(objCreateReq.getSize()), objCreateReq.getReqId(), Boolean.valueOf(objCreateReq.isShortId()), new String(objCreateReq.getProfile(), 0, profileInArrayLen), Integer.toString(profileInArrayLen), new String(objCreateReq.getMime(), 0, mimeInArrayLen), Integer.toString(mimeInArrayLen)});
						objCreateReq.write(mSocketOutStream);
						mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectCreate", "SObjCreateReq request sent.");
					}
				}
				catch (IOException e) {
					// A failed write leaves the stream in an unknown state, so the channel is
					// marked disconnected.
					mState = State.DISCONNECTED;
					throw e;
				}
				finally {
					// The reset runs even when the send failed, so an audit message is used for
					// one attempt only. Without audit support the message is kept.
					if (mAuditLogSupported) {
						auditLog.reset();
					}
				}
				
				/** Read server response */
				
				Records.SObjCreateRsp objCreateRsp = new Records.SObjCreateRsp();
				mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectCreate", "Reading server response SObjCreateRsp...");
				try {
					// A length mismatch means the stream position can't be trusted, so only this
					// case marks the channel disconnected. Wrong ids and server errors leave the
					// connection open.
					if (!objCreateRsp.read(mSocketInStream)) {
						mState = State.DISCONNECTED;
						throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");
					}
					if (RequestId.CS_OBJ_CREATE != objCreateRsp.getRspId()) {
						throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQID", RequestId.CS_OBJ_CREATE);
					}
					if (0 != objCreateRsp.getStatus()) {
						throw new IAClientException("ERR_SRVCHAN_SRVERR_OBJCREATE", IAServerErrors.getMessage(objCreateRsp.getStatus()));
					}
					mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectCreate", "SObjCreateRsp response message received (rLen={0}, rspId={1}, shortId={2}, status={3}, objHnd=0x{4}, libId={5}, objId=''{6}''", new Object[] {Integer.toString(objCreateRsp.getSize()), objCreateRsp.getRspId(), Boolean.valueOf(objCreateRsp.isShortId()), IAServerErrors.getName(objCreateRsp.getStatus()), Convert.intToHex(objCreateRsp.getHandle()), Integer.toString(objCreateRsp.getLibId()), ((null == objCreateRsp.getId() ? null : Convert.bytesToBase16(objCreateRsp.getId())))});

					/** Target object */
					
					byte[] idBin = new byte[(IAObjectIdType.ID256 == idType ? 32 : 24)];
					System.arraycopy(objCreateRsp.getId(), 0, idBin, 0, idBin.length);
					String id = null;
					try {
						id = IAObjectIdEncoder.toString(idBin, idType, idEncoding);
					}
					catch (IAObjectIdEncoderException e) {
						throw new IAClientException("ERR_SRVCHAN_OBJIDENC", e);
					}
					
					// A new object always starts with size 0 and read-write mode, whatever the
					// options say.
					result = new IAObject(this, IAObject.Disposition.CREATE);
					result.setHandle(objCreateRsp.getHandle());
					result.setMime(new String(mimeArray, 0, mimeInArrayLen));
					result.setId(id);
					result.setPluginId(objCreateRsp.getLibId());
					result.setSize(0);
					result.setMode(IAObjectAccess.READ_WRITE);

					/** Register new object */
					
					mObjects.add(new WeakReference<IAObject>(result));
				}
				catch (IAClientException e) {
					// Any bytes already available from a bad reply are discarded before
					// rethrowing. Errors while draining are ignored.
					try {mSocketInStream.skipBytes(mSocketInStream.available());} catch (Throwable t) {}
					// After a failed read, fields not yet filled in are logged with their initial
					// values.
					mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectCreate", "SObjCreateRsp response message: rLen={0}, rspId={1}, shortId={2}, status={3}, objHnd=0x{4}, libId={5}, objId=''{6}''", new Object[] {Integer.toString(objCreateRsp.getSize()), objCreateRsp.getRspId(), Boolean.valueOf(objCreateRsp.isShortId()), IAServerErrors.getName(objCreateRsp.getStatus()), Convert.intToHex(objCreateRsp.getHandle()), Integer.toString(objCreateRsp.getLibId()), ((null == objCreateRsp.getId() ? null : Convert.bytesToBase16(objCreateRsp.getId())))});
					throw e;
				}
				catch (IOException e) {
					try {mSocketInStream.skipBytes(mSocketInStream.available());} catch (Throwable t) {}
					mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectCreate", "SObjCreateRsp response message: rLen={0}, rspId={1}, shortId={2}, status={3}, objHnd=0x{4}, libId={5}, objId=''{6}''", new Object[] {Integer.toString(objCreateRsp.getSize()), objCreateRsp.getRspId(), Boolean.valueOf(objCreateRsp.isShortId()), IAServerErrors.getName(objCreateRsp.getStatus()), Convert.intToHex(objCreateRsp.getHandle()), Integer.toString(objCreateRsp.getLibId()), ((null == objCreateRsp.getId() ? null : Convert.bytesToBase16(objCreateRsp.getId())))});
					mState = State.DISCONNECTED;
					throw e;
				}
				
			}
		}
		finally {
			// The exit is logged with a null result when the call threw.
			mLog.exiting(this.getClass().getName(), "objectCreate", result);
		}
		
		return result;
	}
	
	/**
	 * Opens an existing object by id, then seeks to learn its size. A null mode throws
	 * NullPointerException at the switch.
	 */
	@NotNull IAObject objectOpen(@NotNull String id, IAObjectAccess mode, @Nullable IAObjectOptions options) throws LoginException, IAClientException, IOException {
		IAObject result = null;
		mLog.entering(this.getClass().getName(), "objectOpen", new Object[] {id, mode, options});
		try {
			synchronized (mGuard) {
				
				if (!isAuthenticated()) {
					try {
						connectionOpen();
					}
					catch (IAClientException e) {
						throw new IAClientException("ERR_SRVCHAN_CONNAUTH", e);
					}
				}

				/** Build open request data */
				
				OpenMode iaMode;
				// WRITE and READ_WRITE both map to edit mode, and any other value falls back to
				// read.
				switch (mode) { 
				case READ:
					iaMode = OpenMode.OBJ_MODE_READ;
					break;
				case WRITE:
					iaMode = OpenMode.OBJ_MODE_EDIT;
					break;
				case READ_WRITE:
					iaMode = OpenMode.OBJ_MODE_EDIT;
					break;
				default: 
					iaMode = OpenMode.OBJ_MODE_READ;
					break;
			    }
				
				/** Convert object identifier to internal form */

				String internalId = id;
				// Options override the session's id kind. When the kind is not INTERNAL, the id is
				// converted first.
				IAObjectIdKind idKind = (null == options ? mParent.getOptions().getObjectIdKind() : options.getIdKind());
				if (IAObjectIdKind.INTERNAL != idKind) {
					try {
						internalId = objectExternalIdGet(id, options);
					}
					catch (Throwable t) {
						// A conversion failure is only an error for EXTERNAL. Any other kind falls
						// back to the id as given.
						if (IAObjectIdKind.EXTERNAL == idKind) {
							throw new IAClientException("ERR_OBJECT_INVEXTERNALID", id);
						}
					}
				}
				
				int idLen = 0;
				// The buffer holds at most 33 bytes. A longer binary id makes arraycopy throw, and
				// that is reported as an invalid object id.
				byte[] idBin = new byte[33];
				IAObjectIdType idType;
				try {
					byte[] idTmp = IAObjectIdEncoder.toBinary(internalId);
					idLen = idTmp.length;
					System.arraycopy(idTmp, 0, idBin, 0, idLen);
					idType = IAObjectIdEncoder.getType(internalId);
				}
				catch (Throwable t) {
					throw new IAClientException("ERR_OBJECT_INVOBJECTID", t, internalId);
				}
				
				AuditLog auditLog = mParent.getAuditLog();
				try {
					
					String auditMsg = auditLog.getMessage();
					int auditLen = auditLog.getLength();
					byte[] auditData = auditLog.getData();
					
					if (mAuditLogRequired && (null == auditMsg || 0 == auditMsg.length())) {
						throw new IAClientException("ERR_SRVCHAN_AUDITLOGREQUIRED");
					}
					if (mAuditLogSupported && null != auditMsg && 0 != auditMsg.length()) {
						Records.SObjOpenALReq objOpenALReq = new Records.SObjOpenALReq();
						// 22 + 7 * 4 is 50, so auditLen 10 gives 50 + 20 - 2 = 68, against 44 for
						// the plain request.
						objOpenALReq.setSize(22 + 7 * 4 + auditLen * 2 - 2);
						objOpenALReq.setReqId(RequestId.CS_OBJ_OPEN);
						objOpenALReq.setShortId((IAObjectIdType.ID192 == idType ? true : false));
						objOpenALReq.setId(idBin);
						objOpenALReq.setMode(iaMode);
						
						objOpenALReq.setAuditLength(auditLen);
						objOpenALReq.setAuditData(auditData);
						
						mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectOpen", "Sending SObjOpenALReq request... (rLen={0}, reqId={1}, shortId={2}, id=''{3}'', idLen={4}, mode={5}, auditMsg=''{6}'', auditLen={7}, auditData=(...))", new Object[] {Integer.toString(objOpenALReq.getSize()), objOpenALReq.getReqId(), Boolean.valueOf(objOpenALReq.isShortId()), Convert.bytesToBase16(idBin), Integer.valueOf(idLen), objOpenALReq.getMode(), auditLog.getMessageWithArguments(), Integer.toString(objOpenALReq.getAuditLength())});
						objOpenALReq.write(mSocketOutStream);
						mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectOpen", "SObjOpenALReq request sent.");
					}
					else {
						Records.SObjOpenReq objOpenReq = new Records.SObjOpenReq();
						objOpenReq.setSize(44);
						objOpenReq.setReqId(RequestId.CS_OBJ_OPEN);
						objOpenReq.setShortId((IAObjectIdType.ID192 == idType ? true : false));
						objOpenReq.setId(idBin);
						objOpenReq.setMode(iaMode);
						
						mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectOpen", "Sending SObjOpenReq request... (rLen={0}, reqId={1}, shortId={2}, id=''{3}'', idLen={4}, mode={5})", new Object[] {Integer.toString(objOpenReq.getSize()), objOpenReq.getReqId(), Boolean.valueOf(objOpenReq.isShortId()), Convert.bytesToBase16(idBin), Integer.valueOf(idLen), objOpenReq.getMode()});
						objOpenReq.write(mSocketOutStream);
						mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectOpen", "SObjOpenReq request sent.");
					}
				}
				catch (IOException e) {
					mState = State.DISCONNECTED;
					throw e;
				}
				finally {
					if (mAuditLogSupported) {
						auditLog.reset();
					}
				}
				
				/** Read server response */

				Records.SObjOpenRsp objOpenRsp = new Records.SObjOpenRsp();
				int idx = 0;
				String mimeStr = "";
				mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectOpen", "Reading server response SObjOpenRsp...");
				try {
					if (!objOpenRsp.read(mSocketInStream)) {
						mState = State.DISCONNECTED;
						throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");
					}
					if (RequestId.CS_OBJ_OPEN != objOpenRsp.getRspId()) {
						throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQID", RequestId.CS_OBJ_OPEN);
					}
					if (0 != objOpenRsp.getStatus()) {
						throw new IAClientException("ERR_SRVCHAN_SRVERR_OBJOPEN", IAServerErrors.getMessage(objOpenRsp.getStatus()));
					}
					
					byte[] mime = objOpenRsp.getMime();
					// The mime field ends at the first zero byte, or at the end of the array when
					// there is none.
					for (idx = 0; idx < mime.length && 0 != mime[idx]; idx++) ;
					mimeStr = new String(mime, 0, idx);
					mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectOpen", "SObjOpenRsp response message received (rLen={0}, rspId={1}, shortId={2}, status={3}, objHnd=0x{4}, libId={5}, mime=''{6}'')", new Object[] {Integer.toString(objOpenRsp.getSize()), objOpenRsp.getRspId(), Boolean.valueOf(objOpenRsp.isShortId()), IAServerErrors.getName(objOpenRsp.getStatus()), Convert.intToHex(objOpenRsp.getHandle()), Integer.toString(objOpenRsp.getLibId()), mimeStr});
					
					// The size comes from seeking to the end. The rewind must then land on 0, or
					// the open is treated as failed. Both seeks are extra round trips made while
					// mGuard is held.
					int objectSize = objectSeek(objOpenRsp.getHandle(), 0, SeekOrigin.FORIG_END);
					if (0 != objectSeek(objOpenRsp.getHandle(), 0, SeekOrigin.FORIG_BEGIN)) {
						throw new IAClientException("ERR_SRVCHAN_INSTREAM_SEEK");
					}

					/** Target object */
					
					result = new IAObject(this, IAObject.Disposition.OPEN);
					result.setHandle(objOpenRsp.getHandle());
					result.setMime(mimeStr);
					result.setId(internalId);
					result.setPluginId(objOpenRsp.getLibId());
					result.setSize(objectSize);
					result.setMode(mode);
					
					/** Register new object */
					
					mObjects.add(new WeakReference<IAObject>(result));
				}
				catch (IAClientException e) {
					try {mSocketInStream.skipBytes(mSocketInStream.available());} catch (Throwable t) {}
					mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectOpen", "SObjOpenRsp response message: rLen={0}, rspId={1}, shortId={2}, status={3}, objHnd=0x{4}, libId={5}, mime=''{6}''", new Object[] {Integer.toString(objOpenRsp.getSize()), objOpenRsp.getRspId(), Boolean.valueOf(objOpenRsp.isShortId()), IAServerErrors.getName(objOpenRsp.getStatus()), Convert.intToHex(objOpenRsp.getHandle()), Integer.toString(objOpenRsp.getLibId()), mimeStr});
					throw e;
				}
				catch (IOException e) {
					try {mSocketInStream.skipBytes(mSocketInStream.available());} catch (Throwable t) {}
					mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectOpen", "SObjOpenRsp response message: rLen={0}, rspId={1}, shortId={2}, status={3}, objHnd=0x{4}, libId={5}, mime=''{6}''", new Object[] {Integer.toString(objOpenRsp.getSize()), objOpenRsp.getRspId(), Boolean.valueOf(objOpenRsp.isShortId()), IAServerErrors.getName(objOpenRsp.getStatus()), Convert.intToHex(objOpenRsp.getHandle()), Integer.toString(objOpenRsp.getLibId()), mimeStr});
					mState = State.DISCONNECTED;
					throw e;
				}
				
			}
		}
		finally {
			mLog.exiting(this.getClass().getName(), "objectOpen", result);
		}
		
		return result;
	}

}
