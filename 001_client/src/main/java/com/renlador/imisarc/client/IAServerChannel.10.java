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
import java.util.HashMap;
import java.util.logging.Level;
import javax.security.auth.login.LoginException;

/**
 * Client end of one connection to the ImisArc server. Each operation writes one request record and
 * then reads exactly one reply from the same socket streams.
 */
@SuppressWarnings("SpellCheckingInspection")
class IAServerChannel implements IAutoCloseable {

	/**
	 * Every request/reply exchange runs while holding this lock. Two threads interleaving writes
	 * or reads on the shared socket would pair replies with the wrong requests.
	 */
	private final Object mGuard = new Object();

	private IAClientLogger mLog;

	private IASession mParent;
	public enum State {
		DISCONNECTED,	// Connection to the ImisArc server needs to be opened.
		CONNECTED,		// Connected but not authenticated. The user has not logged in yet.
		AUTHENTICATED	// User has been authenticated and can send requests to the server.
	}
	private State mState;

	private HashMap<Integer, IAObjectDataInputStream> mObjDataInStreams;
	private HashMap<Integer, IAObjectDataOutputStream> mObjDataOutStreams;

	private LittleEndianDataInputStream mSocketInStream;
	private LittleEndianDataOutputStream mSocketOutStream;

	/**
	 * Weak references, so this list does not keep closed or abandoned objects alive. Entries whose
	 * referent was collected are not removed here.
	 */
	private ArrayList<WeakReference<IAObject>> mObjects;

	/**
	 * When false, requests go out in the form without an audit log, even if a message is set.
	 */
	private boolean mAuditLogSupported;

	/**
	 * When true, a request with an empty or null audit message is refused before anything is sent.
	 */
	private boolean mAuditLogRequired;

	/**
	 * Removes an object on the server. It connects first if the channel is not authenticated, and
	 * throws if the server replies with a nonzero status.
	 */
	void objectRemove(@NotNull String id, @Nullable IAObjectOptions options)
			throws LoginException, IAClientException, IOException {
		mLog.entering(getClass().getName(), "objectRemove", new Object[] { id, options });

		try {
			synchronized(mGuard) {

				if(!isAuthenticated()) {
					try {
						connectionOpen();
					} catch(IAClientException ex) {
						throw new IAClientException("ERR_SRVCHAN_CONNAUTH", ex);
					}
				}

				String internalId = id;

				// Get a valid internal id.
				IAObjectIdKind idKind = (null == options) ? mParent.getOptions().getObjectIdKind() : options.getIdKind();
				// INTERNAL uses the id as given. EXTERNAL must resolve or the call fails. Any
				// other kind tries to resolve and falls back to the given id.
				if(IAObjectIdKind.INTERNAL != idKind) {
					try {
						internalId = objectExternalIdGet(id, options);
					} catch(Throwable ex) {
						if(IAObjectIdKind.EXTERNAL == idKind) {
							throw new IAClientException("ERR_OBJECT_INVEXTERNALID", id);
						} else {
							// Ignore this as we already have a valid internal id.
						}
					}
				}

				// Prepare the object's id (in binary format).
				byte[] idBin = new byte[33];
				int idLen;
				IAObjectIdType idType;

				// The id is copied into a fixed 33-byte buffer. A longer encoding fails the copy
				// and is reported as an invalid object id, not as an array error. Unused trailing
				// bytes stay zero.
				try {
					byte[] idTmp = IAObjectIdEncoder.toBinary(internalId);
					idLen = idTmp.length;
					System.arraycopy(idTmp, 0, idBin, 0, idLen);
					idType = IAObjectIdEncoder.getType(internalId);
				} catch(Throwable ex) {
					throw new IAClientException("ERR_OBJECT_INVOBJECTID", ex, internalId);
				}

				// Send request message to the ImisArc server.
				AuditLog auditLog = mParent.getAuditLog();
				String auditMsg;
				int auditLen;
				byte[] auditData;
				try {

					auditMsg = auditLog.getMessage();
					auditLen = auditLog.getLength();
					auditData = auditLog.getData();

					// This check runs before any write. Its exception still passes through the
					// finally below, so a supported audit log is reset anyway.
					if(mAuditLogRequired && ((null == auditMsg) || (0 == auditMsg.length()))) {
						throw new IAClientException("ERR_SRVCHAN_AUDITLOGREQUIRED");
					}

					// The audit form is used only when the server supports it and a nonempty
					// message exists. Otherwise the plain form is sent.
					if(mAuditLogSupported && (null != auditMsg) && (0 != auditMsg.length())) {
						// Remove with audit log.
						Records.SObjRemoveALReq objRemoveALReq = new Records.SObjRemoveALReq();
						// Size is 6 bytes more than the plain 44-byte form, plus 2 bytes per audit
						// length unit, minus 2. For example, auditLen 10 gives 50 + 20 - 2 = 68.
						objRemoveALReq.setSize(50 + (2 * auditLen) - 2);
						objRemoveALReq.setReqId(RequestId.CS_OBJ_REMOVE);
						// The short-id flag is set only for ID192 ids.
						objRemoveALReq.setShortId((IAObjectIdType.ID192 == idType) ? true : false);
						objRemoveALReq.setId(idBin);
						objRemoveALReq.setAuditLength(auditLen);
						objRemoveALReq.setAuditData(auditData);

						mLog.logEntry(Level.FINEST, getClass().getName(), "objectRemove",
								"Sending SObjRemoveALReq request... (rLen={0}, reqId={1}, shortId={2}, id=''{3}'', idLen={4}, auditMsg=''{5}'', auditLen={6}, auditData=(...))",
								new Object[] {
										Integer.toString(objRemoveALReq.getSize()),
										objRemoveALReq.getReqId(),
										objRemoveALReq.isShortId(),
										Convert.bytesToBase16(idBin),
										Integer.toString(idLen),
										auditLog.getMessageWithArguments(),
										Integer.toString(objRemoveALReq.getAuditLength())
								});

						objRemoveALReq.write(mSocketOutStream);

						mLog.logEntry(Level.FINEST, getClass().getName(), "objectRemove",
								"SObjRemoveALReq request sent.");
					} else {
						// Remove without audit log.
						Records.SObjRemoveReq objRemoveReq = new Records.SObjRemoveReq();
						objRemoveReq.setSize(44);
						objRemoveReq.setReqId(RequestId.CS_OBJ_REMOVE);
						objRemoveReq.setShortId((IAObjectIdType.ID192 == idType) ? true : false);
						objRemoveReq.setId(idBin);

						mLog.logEntry(Level.FINEST, getClass().getName(), "objectRemove",
								"Sending SObjRemoveReq request... (rLen={0}, reqId={1}, shortId={2}, id=''{3}'', idLen={4})",
								new Object[] {
										Integer.toString(objRemoveReq.getSize()),
										objRemoveReq.getReqId(),
										objRemoveReq.isShortId(),
										Convert.bytesToBase16(idBin),
										Integer.toString(idLen)
								});

						objRemoveReq.write(mSocketOutStream);

						mLog.logEntry(Level.FINEST, getClass().getName(), "objectRemove",
								"SObjRemoveReq request sent.");
					}

				} catch(IOException ex) {
					// A failed write leaves the stream position unknown. The channel is marked
					// disconnected so it is not reused as if still in step with the server.
					mState = State.DISCONNECTED;
					throw ex;
				} finally {
					// The audit message is consumed by this request whether it succeeded or
					// failed. When unsupported, it is kept as is.
					if(mAuditLogSupported) {
						auditLog.reset();
					}
				}

				// Receive reply message from the ImisArc server.
				Records.SObjRemoveRsp objRemoveRsp = new Records.SObjRemoveRsp();
				mLog.logEntry(Level.FINEST, getClass().getName(), "objectRemove",
						"Reading server response SObjRemoveRsp...");
				try {
					// A false return means the reply length was invalid. Framing is lost, so the
					// connection is dropped. A wrong reply id or an error status keeps the
					// connection.
					if(!objRemoveRsp.read(mSocketInStream)) {
						mState = State.DISCONNECTED;
						throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");
					}

					// Replies carry the request id they answer. A mismatch means the stream is out
					// of step with this request.
					if(RequestId.CS_OBJ_REMOVE != objRemoveRsp.getRspId()) {
						throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQID", RequestId.CS_OBJ_REMOVE);
					}

					if(0 != objRemoveRsp.getStatus()) {
						throw new IAClientException("ERR_SRVCHAN_SRVERR_OBJDEL",
								IAServerErrors.getMessage(objRemoveRsp.getStatus()));
					}

					mLog.logEntry(Level.FINEST, getClass().getName(), "objectRemove",
							"SObjRemoveRsp response message received (rLen={0}, rspId={1}, status={2})",
							new Object[] {
									Integer.toString(objRemoveRsp.getSize()),
									objRemoveRsp.getRspId(),
									IAServerErrors.getName(objRemoveRsp.getStatus())
							});
				} catch(IAClientException ex) {
					// Discards only bytes already buffered, so leftover reply data is not read as
					// the reply to the next request. Failures here are ignored so the original
					// exception is rethrown.
					try {
						// Try to swallow remaining data.
						mSocketInStream.skipBytes(mSocketInStream.available());
					} catch(Throwable ignored) {}

					mLog.logEntry(Level.FINEST, getClass().getName(), "objectRemove",
							"SObjRemoveRsp response message: rLen={0}, rspId={1}, status={2}",
							new Object[] {
									Integer.toString(objRemoveRsp.getSize()),
									objRemoveRsp.getRspId(),
									IAServerErrors.getName(objRemoveRsp.getStatus())
							});
					throw ex;
				} catch(IOException ex) {
					try {
						// Try to swallow remaining data.
						mSocketInStream.skipBytes(mSocketInStream.available());
					} catch(Throwable ignored) {}

					mLog.logEntry(Level.FINEST, getClass().getName(), "objectRemove",
							"SObjRemoveRsp response message: rLen={0}, rspId={1}, status={2}",
							new Object[] {
									Integer.toString(objRemoveRsp.getSize()),
									objRemoveRsp.getRspId(),
									IAServerErrors.getName(objRemoveRsp.getStatus())
							});

					mState = State.DISCONNECTED;
					throw ex;
				}
			}
		} finally {
			mLog.exiting(getClass().getName(), "objectRemove");
		}
	}

	/**
	 * Moves an object to another profile on the server. The connection, id and audit handling are
	 * the same as in objectRemove.
	 */
	void objectMove(@NotNull String id, @NotNull String profile, @Nullable IAObjectOptions options)
			throws LoginException, IAClientException, IOException {
		mLog.entering(getClass().getName(), "objectMove", new Object[] { id, profile, options });

		try {
			synchronized(mGuard) {

				if(!isAuthenticated()) {
					try {
						connectionOpen();
					} catch(IAClientException ex) {
						throw new IAClientException("ERR_SRVCHAN_CONNAUTH", ex);
					}
				}

				String internalId = id;

				// Get a valid internal id.
				IAObjectIdKind idKind = (null == options) ? mParent.getOptions().getObjectIdKind() : options.getIdKind();
				if(IAObjectIdKind.INTERNAL != idKind) {
					try {
						internalId = objectExternalIdGet(id, options);
					} catch(Throwable ex) {
						if(IAObjectIdKind.EXTERNAL == idKind) {
							throw new IAClientException("ERR_OBJECT_INVEXTERNALID", id);
						} else {
							// Ignore this as we already have a valid internal id.
						}
					}
				}

				// Prepare the object's id (in binary format).
				byte[] idBin = new byte[33];
				int idLen;
				IAObjectIdType idType;

				try {
					byte[] idTmp = IAObjectIdEncoder.toBinary(internalId);
					idLen = idTmp.length;
					System.arraycopy(idTmp, 0, idBin, 0, idLen);
					idType = IAObjectIdEncoder.getType(internalId);
				} catch(Throwable ex) {
					throw new IAClientException("ERR_OBJECT_INVOBJECTID", ex, internalId);
				}

				// Prepare the destination profile (at most 15 bytes plus a terminating zero).
				int profileLen = Math.min(profile.length(), 15);
				// The profile field is 16 bytes. At most 15 are filled, so the last byte always
				// stays zero as a terminator. An empty profile sends 16 zero bytes.
				byte[] profileBin = new byte[16];
				// The limit counts characters, but the bytes copied are UTF-8. UTF-8 never has
				// fewer bytes than characters, so the copy stays inside the source array.
				System.arraycopy(profile.getBytes("UTF-8"), 0, profileBin, 0, profileLen);

				// Send request message to the ImisArc server.
				AuditLog auditLog = mParent.getAuditLog();
				String auditMsg;
				int auditLen;
				byte[] auditData;
				try {

					auditMsg = auditLog.getMessage();
					auditLen = auditLog.getLength();
					auditData = auditLog.getData();

					if(mAuditLogRequired && ((null == auditMsg) || (0 == auditMsg.length()))) {
						throw new IAClientException("ERR_SRVCHAN_AUDITLOGREQUIRED");
					}

					if(mAuditLogSupported && (null != auditMsg) && (0 != auditMsg.length())) {
						// Move with audit log.
						Records.SObjMoveALReq objMoveALReq = new Records.SObjMoveALReq();
						// This is 16 bytes more than the remove form, for the profile buffer, and
						// again 6 more than the plain move. For example, auditLen 10 gives 66 + 20
						// - 2 = 84.
						objMoveALReq.setSize(66 + (2 * auditLen) - 2);
						objMoveALReq.setReqId(RequestId.CS_OBJ_MOVE);
						objMoveALReq.setShortId((IAObjectIdType.ID192 == idType) ? true : false);
						objMoveALReq.setId(idBin);
						objMoveALReq.setProfile(profileBin);
						objMoveALReq.setAuditLength(auditLen);
						objMoveALReq.setAuditData(auditData);

						mLog.logEntry(Level.FINEST, getClass().getName(), "objectMove",
								"Sending SObjMoveALReq request... (rLen={0}, reqId={1}, shortId={2}, objId=''{3}'', objIdLen={4}, profile=''{5}'', profileLen={6}, auditMsg=''{7}'', auditLen={8}, auditData=(...))",
								new Object[] {
										Integer.toString(objMoveALReq.getSize()),
										objMoveALReq.getReqId(),
										objMoveALReq.isShortId(),
										Convert.bytesToBase16(idBin),
										Integer.toString(idLen),
										new String(objMoveALReq.getProfile(), 0, profileLen),
										Integer.toString(profileLen),
										auditLog.getMessageWithArguments(),
										Integer.toString(objMoveALReq.getAuditLength())
								});

						objMoveALReq.write(mSocketOutStream);

						mLog.logEntry(Level.FINEST, getClass().getName(), "objectMove",
								"SObjMoveALReq request sent.");
					} else {
						// Move without audit log.
						Records.SObjMoveReq objMoveReq = new Records.SObjMoveReq();
						// This is the plain remove size of 44 plus the 16-byte profile field.
						objMoveReq.setSize(60);
						objMoveReq.setReqId(RequestId.CS_OBJ_MOVE);
						objMoveReq.setShortId((IAObjectIdType.ID192 == idType) ? true : false);
						objMoveReq.setId(idBin);
						objMoveReq.setProfile(profileBin);


						mLog.logEntry(Level.FINEST, getClass().getName(), "objectMove",
								"Sending SObjMoveReq request... (rLen={0}, reqId={1}, shortId={2}, objId=''{3}'', objIdLen={4}, profile=''{5}'', profileLen={6})",
								new Object[] {
										Integer.toString(objMoveReq.getSize()),
										objMoveReq.getReqId(),
										objMoveReq.isShortId(),
										Convert.bytesToBase16(idBin),
										Integer.toString(idLen),
										new String(objMoveReq.getProfile(), 0, profileLen),
										Integer.toString(profileLen)
								});

						objMoveReq.write(mSocketOutStream);

						mLog.logEntry(Level.FINEST, getClass().getName(), "objectMove",
								"SObjMoveReq request sent.");
					}

				} catch(IOException ex) {
					mState = State.DISCONNECTED;
					throw ex;
				} finally {
					if(mAuditLogSupported) {
						auditLog.reset();
					}
				}

				// Receive reply message from the ImisArc server.
				Records.SObjMoveRsp objMoveRsp = new Records.SObjMoveRsp();
				mLog.logEntry(Level.FINEST, getClass().getName(), "objectMove",
						"Reading server response SObjMoveRsp...");
				try {
					if(!objMoveRsp.read(mSocketInStream)) {
						mState = State.DISCONNECTED;
						throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");
					}

					if(RequestId.CS_OBJ_MOVE != objMoveRsp.getRspId()) {
						throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQID", RequestId.CS_OBJ_MOVE);
					}

					if(0 != objMoveRsp.getStatus()) {
						throw new IAClientException("ERR_SRVCHAN_SRVERR_OBJMOVE",
								IAServerErrors.getMessage(objMoveRsp.getStatus()));
					}

					mLog.logEntry(Level.FINEST, getClass().getName(), "objectMove",
							"SObjMoveRsp response message received (rLen={0}, rspId={1}, status={2})",
							new Object[] {
									Integer.toString(objMoveRsp.getSize()),
									objMoveRsp.getRspId(),
									IAServerErrors.getName(objMoveRsp.getStatus())
							});
				} catch(IAClientException ex) {
					try {
						// Try to swallow remaining data.
						mSocketInStream.skipBytes(mSocketInStream.available());
					} catch(Throwable ignored) {}

					mLog.logEntry(Level.FINEST, getClass().getName(), "objectMove",
							"SObjMoveRsp response message: rLen={0}, rspId={1}, status={2}",
							new Object[] {
									Integer.toString(objMoveRsp.getSize()),
									objMoveRsp.getRspId(),
									IAServerErrors.getName(objMoveRsp.getStatus())
							});
					throw ex;
				} catch(IOException ex) {
					try {
						// Try to swallow remaining data.
						mSocketInStream.skipBytes(mSocketInStream.available());
					} catch(Throwable ignored) {}

					mLog.logEntry(Level.FINEST, getClass().getName(), "objectMove",
							"SObjMoveRsp response message: rLen={0}, rspId={1}, status={2}",
							new Object[] {
									Integer.toString(objMoveRsp.getSize()),
									objMoveRsp.getRspId(),
									IAServerErrors.getName(objMoveRsp.getStatus())
							});

					mState = State.DISCONNECTED;
					throw ex;
				}
			}
		} finally {
			mLog.exiting(getClass().getName(), "objectMove");
		}
	}

	/**
	 * Closes an object. It drops the object from the tracking list and closes and forgets its
	 * local streams. Then it tells the server. Unlike remove and move, it does not connect or
	 * authenticate first.
	 */
	@SuppressWarnings("WeakerAccess")
	void objectClose(@NotNull IAObject iaObj) throws IAClientException, IOException {
		mLog.entering(getClass().getName(), "objectClose", iaObj);

		try {
			synchronized(mGuard) {
				IAObject obj;
				// Scans from the end and removes only the first matching entry found. Identity
				// comparison is used, not equals.
				for(int i = mObjects.size() - 1; 0 <= i; i--) {
					WeakReference<IAObject> objRet = mObjects.get(i);
					obj = objRet.get();
					if(null != obj
							&& obj == iaObj) {
						mObjects.remove(i);
						break;
					}
				}

				// The local streams are closed and unregistered before the server is contacted. A
				// failed close request still leaves them gone on the client.
				int handle = iaObj.getHandle();

				// Close input stream for the underlying IAObject instance.
				try {
					IAObjectDataInputStream in = mObjDataInStreams.get(handle);
					if(null != in) {
						try {
							in.close();
						} catch(Throwable ignored) {}
					}
				} finally {
					// Runs in finally, so the map entry is removed even if looking up or closing
					// the stream throws.
					mObjDataInStreams.remove(handle);
				}

				// Close output stream for the underlying IAObject instance.
				try {
					IAObjectDataOutputStream out = mObjDataOutStreams.get(handle);
					if(null != out) {
						try {
							out.close();
						} catch(Throwable ignored) {}
					}
				} finally {
					mObjDataOutStreams.remove(handle);
				}

				// Send the close request...
				try {
					Records.SObjCloseReq objCloseReq = new Records.SObjCloseReq();
					// Fixed size for a close request carrying only the handle.
					objCloseReq.setSize(12);
					objCloseReq.setReqId(RequestId.CS_OBJ_CLOSE);
					objCloseReq.setHandle(iaObj.getHandle());

					mLog.logEntry(Level.FINEST, getClass().getName(), "objectClose",
							"Sending SObjCloseReq request... (rLen={0}, reqId={1}, objHnd=0x{2})",
							new Object[] {
									Integer.toString(objCloseReq.getSize()),
									objCloseReq.getReqId(),
									Convert.intToHex(objCloseReq.getHandle())
							});

					objCloseReq.write(mSocketOutStream);

					mLog.logEntry(Level.FINEST, getClass().getName(), "objectClose",
							"SObjCloseReq request message sent.");
				} catch(IOException ex) {
					mState = State.DISCONNECTED;
					throw ex;
				}

				// ...and wait for a success or error reply from the server.
				Records.SObjCloseRsp objCloseRsp = new Records.SObjCloseRsp();
				mLog.logEntry(Level.FINEST, getClass().getName(), "objectClose",
						"Reading server response SObjCloseRsp...");
				try {
					// Same reply handling as in objectRemove. Only a bad length or an I/O failure
					// marks the channel disconnected.
					if(!objCloseRsp.read(mSocketInStream)) {
						mState = State.DISCONNECTED;
						throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");
					}

					if(RequestId.CS_OBJ_CLOSE != objCloseRsp.getRspId()) {
						throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQID", RequestId.CS_OBJ_CLOSE);
					}

					if(0 != objCloseRsp.getStatus()) {
						throw new IAClientException("ERR_SRVCHAN_SRVERR_OBJCLOSE",
								IAServerErrors.getMessage(objCloseRsp.getStatus()));
					}

					mLog.logEntry(Level.FINEST, getClass().getName(), "objectClose",
							"SObjCloseRsp response message received (rLen={0}, rspId={1}, status={2})",
							new Object[] {
									Integer.toString(objCloseRsp.getSize()),
									objCloseRsp.getRspId(),
									IAServerErrors.getName(objCloseRsp.getStatus())
							});
				} catch(IAClientException ex) {
					try {
						// Try to swallow remaining data.
						mSocketInStream.skipBytes(mSocketInStream.available());
					} catch(Throwable ignored) {}

					mLog.logEntry(Level.FINEST, getClass().getName(), "objectClose",
							"SObjCloseRsp response message: rLen={0}, rspId={1}, status={2}",
							new Object[] {
									Integer.toString(objCloseRsp.getSize()),
									objCloseRsp.getRspId(),
									IAServerErrors.getName(objCloseRsp.getStatus())
							});
					throw ex;
				} catch(IOException ex) {
					try {
						// Try to swallow remaining data.
						mSocketInStream.skipBytes(mSocketInStream.available());
					} catch(Throwable ignored) {}

					mLog.logEntry(Level.FINEST, getClass().getName(), "objectClose",
							"SObjCloseRsp response message: rLen={0}, rspId={1}, status={2}",
							new Object[] {
									Integer.toString(objCloseRsp.getSize()),
									objCloseRsp.getRspId(),
									IAServerErrors.getName(objCloseRsp.getStatus())
							});

					mState = State.DISCONNECTED;
					throw ex;
				}
			}
		} finally {
			mLog.exiting(getClass().getName(), "objectClose");
		}
	}
}
