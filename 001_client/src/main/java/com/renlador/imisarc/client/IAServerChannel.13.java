package com.renlador.imisarc.client;

import com.renlador.IAutoCloseable;
import com.renlador.annotation.NotNull;
import com.renlador.io.LittleEndianDataInputStream;
import com.renlador.io.LittleEndianDataOutputStream;
import com.renlador.util.Convert;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.logging.Level;

/**
 * Client side of one server connection. Each request/response pair runs under mGuard, so another
 * thread's messages cannot interleave on the shared socket streams. Write failures, read failures
 * and wrong response lengths set the state to DISCONNECTED. Wrong ids or a non-zero status only
 * throw, and the connection stays usable.
 */
class IAServerChannel implements IAutoCloseable
{
    public enum State
    {
        DISCONNECTED,
        CONNECTED,
        AUTHENTICATED
    }
    
    /**
     * Lock for the socket streams, the per-handle stream maps and mState. Hold it across a whole
     * request and its response.
     */
    private final Object mGuard = new Object();
    private IAClientLogger mLog;
    private IASession mParent;
    private State mState;
    private HashMap< Integer, IACPluginData > mPluginDatas;
    private HashMap< Integer, IAObjectDataInputStream > mObjDataInStreams;
    private HashMap< Integer, IAObjectDataOutputStream > mObjDataOutStreams;
    private LittleEndianDataInputStream mSocketInStream;
    private LittleEndianDataOutputStream mSocketOutStream;
    private boolean mAuditLogSupported;
    private boolean mAuditLogRequired;
    private int mMaxIOPayloadSize;

    
    /**
     * Commits the object behind the handle on the server. Sends the audit-log variant when the
     * server supports it and a message is set. Fails before sending anything if an audit message
     * is required but empty.
     */
    void objectUpdate(int handle) throws IAClientException, IOException
    {
        mLog.entering(getClass().getName(), "objectUpdate", "0x" + Convert.intToHex(handle));
        try {
            synchronized (mGuard) {
                if (mObjDataOutStreams.containsKey(handle)) {
                    IAObjectDataOutputStream objDataOutStream = mObjDataOutStreams.get(handle);
                    // If the output stream's position differs from the object's position, the
                    // object is sought to the stream position before the update is sent. The cast
                    // to int cuts off positions above Integer.MAX_VALUE.
                    if (objDataOutStream.getObjectPosition() != objDataOutStream.getPosition()) {
                        objectSeek(handle, (int)objDataOutStream.getPosition(), SeekOrigin.FORIG_BEGIN);
                    }
                }
                AuditLog auditLog = mParent.getAuditLog();
                try {
                    String auditMsg = auditLog.getMessage();
                    int auditLen = auditLog.getLength();
                    byte[] auditData = auditLog.getData();
                    // This throw happens before any bytes are written. The finally block below
                    // still resets the audit log when audit logging is supported.
                    if (mAuditLogRequired && (null == auditMsg || 0 == auditMsg.length())) {
                        throw new IAClientException("ERR_SRVCHAN_AUDITLOGREQUIRED");
                    }
                    if (mAuditLogSupported && null != auditMsg && 0 != auditMsg.length()) {
                        Records.SObjUpdateALReq objUpdateALReq = new Records.SObjUpdateALReq();
                        // The record grows by two bytes per unit of auditLen. For example,
                        // auditLen 5 gives 18 + 10 - 2 = 26, and auditLen 1 gives 18.
                        objUpdateALReq.setSize(18 + 2 * auditLen - 2);
                        objUpdateALReq.setReqId(RequestId.CS_OBJ_UPDATE);
                        objUpdateALReq.setHandle(handle);
                        objUpdateALReq.setAuditLength(auditLen);
                        objUpdateALReq.setAuditData(auditData);
                        mLog.logEntry(Level.FINEST, getClass().getName(), "objectUpdate", 
                            "Sending SObjUpdateALReq request... (rLen={0}, reqId={1}, objHnd=0x{2}, auditMsg=''{3}'', auditLen={4}, auditData=(...))", 
                            new Object[]{Integer.toString(objUpdateALReq.getSize()), 
                            objUpdateALReq.getReqId(), 
                            Convert.intToHex(objUpdateALReq.getHandle()),
                            auditLog.getMessageWithArguments(),
                            Integer.toString(objUpdateALReq.getAuditLength())});
                        objUpdateALReq.write(mSocketOutStream);
                        mLog.logEntry(Level.FINEST, getClass().getName(), "objectUpdate", 
                            "SObjUpdateALReq request message sent.");
                    } else {
                        Records.SObjUpdateReq objUpdateReq = new Records.SObjUpdateReq();
                        // Fixed size of the plain update request, which carries no audit data.
                        objUpdateReq.setSize(12);
                        objUpdateReq.setReqId(RequestId.CS_OBJ_UPDATE);
                        objUpdateReq.setHandle(handle);
                        mLog.logEntry(Level.FINEST, getClass().getName(), "objectUpdate", 
                            "Sending SObjUpdateReq request... (rLen={0}, reqId={1}, objHnd=0x{2})", 
                            new Object[]{Integer.toString(objUpdateReq.getSize()), 
                            objUpdateReq.getReqId(), 
                            Convert.intToHex(objUpdateReq.getHandle())});
                        objUpdateReq.write(mSocketOutStream); 
                        mLog.logEntry(Level.FINEST, getClass().getName(), "objectUpdate", 
                            "SObjUpdateReq request message sent.");
                    }
                } catch (IOException e) {
                    // A failed write may leave a partial request on the socket, so the connection
                    // is treated as lost.
                    mState = State.DISCONNECTED;
                    throw e;
                } finally {
                    // The audit log is reset after every attempt that gets this far: sent, failed
                    // or rejected. A message is therefore used for at most one update.
                    if (mAuditLogSupported) {
                        auditLog.reset();
                    }
                }

                Records.SObjUpdateRsp objUpdateRsp = new Records.SObjUpdateRsp();
                mLog.logEntry(Level.FINEST, getClass().getName(), "objectUpdate", "Reading server response SObjUpdateRsp...");
                try {
                    // A false return means the response length did not match the record. Message
                    // framing can no longer be trusted, so the channel is marked disconnected.
                    if (!objUpdateRsp.read(mSocketInStream)) {
                        mState = State.DISCONNECTED;
                        throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");
                    }
                    // A wrong response id or a non-zero status does not disconnect. The catch
                    // below only drops any buffered bytes.
                    if (RequestId.CS_OBJ_UPDATE != objUpdateRsp.getRspId()) {
                        throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQID", RequestId.CS_OBJ_UPDATE);
                    }
                    if (0 != objUpdateRsp.getStatus()) {
                        throw new IAClientException("ERR_SRVCHAN_SRVERR_OBJUPDATE", 
                            IAServerErrors.getMessage(objUpdateRsp.getStatus()));
                    }
                    mLog.logEntry(Level.FINEST, getClass().getName(), "objectUpdate", 
                        "SObjUpdateRsp response message received (rLen={0}, rspId={1}, status={2})", 
                        new Object[]{Integer.toString(objUpdateRsp.getSize()), 
                        objUpdateRsp.getRspId(), 
                        IAServerErrors.getName(objUpdateRsp.getStatus())});
                    // The dirty flag is cleared only after the server reports status 0. On any
                    // failure the object stays modified.
                    if (mObjDataOutStreams.containsKey(handle)) {
                        IAObjectDataOutputStream objDataOutStream = mObjDataOutStreams.get(handle);
                        objDataOutStream.setDirty(false);
                    }                   
                } catch (IAClientException e) {
                    try {
                        // Drops whatever is already buffered so the next request does not read
                        // leftovers of this response. Errors here are ignored so the original
                        // exception is the one rethrown.
                        mSocketInStream.skipBytes(mSocketInStream.available());
                    } catch (Throwable x) {}
                    mLog.logEntry(Level.FINEST, getClass().getName(), "objectUpdate", 
                        "SObjUpdateRsp response message: rLen={0}, rspId={1}, status={2}", 
                        new Object[]{Integer.toString(objUpdateRsp.getSize()), 
                        objUpdateRsp.getRspId(), 
                        IAServerErrors.getName(objUpdateRsp.getStatus())});
                    throw e;
                } catch (IOException e) {
                    try {
                        mSocketInStream.skipBytes(mSocketInStream.available());
                    } catch (Throwable x) {}
                    mLog.logEntry(Level.FINEST, getClass().getName(), "objectUpdate", 
                        "SObjUpdateRsp response message: rLen={0}, rspId={1}, status={2}", 
                        new Object[]{Integer.toString(objUpdateRsp.getSize()), 
                        objUpdateRsp.getRspId(), 
                        IAServerErrors.getName(objUpdateRsp.getStatus())});
                    mState = State.DISCONNECTED;
                    throw e;
                }
            }
        } finally {
            mLog.exiting(getClass().getName(), "objectUpdate");
        }
    }
    
    /**
     * Returns false for a handle that never got an output stream, even if the object exists.
     */
    boolean objectModified(int handle)
    {
        synchronized (mGuard) {
            if (mObjDataOutStreams.containsKey(handle)) {
                IAObjectDataOutputStream objDataOutStream = mObjDataOutStreams.get(handle);
                return objDataOutStream.isDirty();
            }
            return false;
        }
    }
    
    /**
     * Returns the cached stream for the object's handle and creates it on first use. A later
     * IAObject with the same handle gets the stream built for the first one.
     */
    @NotNull 
    InputStream getObjectDataInputStream(@NotNull IAObject iaObj) 
    {
        IAObjectDataInputStream stream;
        synchronized (mGuard) {
            int handle = iaObj.getHandle();
            IAObjectDataInputStream result = mObjDataInStreams.get(handle);
            if (null == result) {
                result = new IAObjectDataInputStream(iaObj, mMaxIOPayloadSize);
                mObjDataInStreams.put(handle, result);                
            }
            stream = result;
        }
        return stream;
    }
    
    /**
     * Same caching rule as the input stream, keyed by handle. The dirty state and position
     * therefore persist across calls for that handle.
     */
    @NotNull 
    OutputStream getObjectDataOutputStream(@NotNull IAObject iaObj) 
    {
        IAObjectDataOutputStream stream;
        synchronized (mGuard) {
            int handle = iaObj.getHandle();
            IAObjectDataOutputStream result = mObjDataOutStreams.get(handle);
            if (null == result) {
                result = new IAObjectDataOutputStream(iaObj, mMaxIOPayloadSize);
                mObjDataOutStreams.put(handle, result);                
            }
            stream = result;
        }
        return stream;
    }
    
    /**
     * Rebuilds mPluginDatas by asking the server for compression libraries one by one. Each
     * response's sequence pointer is sent back in the next request, starting from 0. This method
     * does not take mGuard itself.
     */
    private void pluginEnumLibraries() throws IAClientException, IOException
    {
        mLog.entering(getClass().getName(), "pluginEnumLibraries");
        try {
            mLog.logEntry(Level.FINE, getClass().getName(), "pluginEnumLibraries", "INF_SRVCHAN_CXENUMBEGIN");
            int sequence = 0;
            // Cleared up front, so a failure partway through leaves only the libraries found so
            // far.
            mPluginDatas.clear();        
		    while (true) {
                try {
                    Records.SConnInfoCmprLNameReq connInfoCmprLNameReq = new Records.SConnInfoCmprLNameReq();
                    // Fixed size of the library-name request.
                    connInfoCmprLNameReq.setSize(16);
                    connInfoCmprLNameReq.setReqId(RequestId.CS_CONN_INFO);
                    connInfoCmprLNameReq.setReqSubId(ConnInfoSubId.CINF_COMPRESSLIBNAME);
                    connInfoCmprLNameReq.setSeqPtr(sequence);
                    mLog.logEntry(Level.FINEST, getClass().getName(), "pluginEnumLibraries", 
                        "Sending SConnInfoCmprLNameReq request... (rLen={0}, reqId={1}, reqSubId={2}, seqPtr=0x{3})", 
                        new Object[]{Integer.toString(connInfoCmprLNameReq.getSize()), 
                        connInfoCmprLNameReq.getReqId(), 
                        connInfoCmprLNameReq.getReqSubId(), 
                        Convert.intToHex(connInfoCmprLNameReq.getSeqPtr())});
                    connInfoCmprLNameReq.write(mSocketOutStream);
                    mLog.logEntry(Level.FINEST, getClass().getName(), "pluginEnumLibraries", 
                        "SConnInfoCmprLNameReq request sent.");
                } catch (IOException e) {
                    mState = State.DISCONNECTED;
                    throw e;
                }
            
                int idx = 0;
                String libNameStr = "";
                String libDescStr = "";
                Records.SConnInfoCmprLNameRsp connInfoCmprLNameRsp = new Records.SConnInfoCmprLNameRsp();
                mLog.logEntry(Level.FINEST, getClass().getName(), "pluginEnumLibraries", 
                    "Reading server response SConnInfoCmprLNameRsp...");
                try {
                    if (!connInfoCmprLNameRsp.read(mSocketInStream)) {
                        mState = State.DISCONNECTED;
                        throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");
                    }
                    if (RequestId.CS_CONN_INFO != connInfoCmprLNameRsp.getRspId()) {
                        throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQID", RequestId.CS_CONN_INFO);
                    }
                    if (ConnInfoSubId.CINF_COMPRESSLIBNAME != connInfoCmprLNameRsp.getRspSubId()) {
                        throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQSUBID", ConnInfoSubId.CINF_COMPRESSLIBNAME);
                    }
                    // Saved before the names are decoded. The next loop pass sends this value, and
                    // 0 ends the loop.
                    sequence = connInfoCmprLNameRsp.getSeqPtr();
                    // name and description are zero-terminated within their fixed-size buffers
                    byte[] libName = connInfoCmprLNameRsp.getLibName();
                    // Stops at the first zero byte, or at the full buffer length when there is
                    // none. A buffer of 8 bytes with a zero at index 3 yields a 3-byte name.
                    for (idx = 0; idx < libName.length && libName[idx] != 0; idx++) {};
                    // Decoded with the platform default charset.
                    libNameStr = new String(libName, 0, idx);
                    byte[] libDesc = connInfoCmprLNameRsp.getLibDesc();
                    for (idx = 0; idx < libDesc.length && libDesc[idx] != 0; idx++) {};
                    libDescStr = new String(libDesc, 0, idx);
                    mLog.logEntry(Level.FINEST, getClass().getName(), "pluginEnumLibraries", 
                        "SConnInfoCmprLNameRsp response message received (rLen={0}, rspId={1}, rspSubId={2}, seqPtr=0x{3}, libId={4}, libVer={5}, libName=''{6}'', libDesc=''{7}'')", 
                        new Object[]{Integer.toString(connInfoCmprLNameRsp.getSize()), 
                        connInfoCmprLNameRsp.getRspId(), 
                        connInfoCmprLNameRsp.getRspSubId(), 
                        Convert.intToHex(connInfoCmprLNameRsp.getSeqPtr()),
                        Integer.valueOf(connInfoCmprLNameRsp.getLibId()),
                        connInfoCmprLNameRsp.getLibVer(),
                        libNameStr,
                        libDescStr});
                } catch (IAClientException e) {
                    try {
                        mSocketInStream.skipBytes(mSocketInStream.available());
                    } catch (Throwable x) {}
                    mLog.logEntry(Level.FINEST, getClass().getName(), "pluginEnumLibraries", 
                        "SConnInfoCmprLNameRsp response message: rLen={0}, rspId={1}, rspSubId={2}, seqPtr=0x{3}, libId={4}, libVer={5}, libName=''{6}'', libDesc=''{7}''", 
                        new Object[]{Integer.toString(connInfoCmprLNameRsp.getSize()), 
                        connInfoCmprLNameRsp.getRspId(), 
                        connInfoCmprLNameRsp.getRspSubId(), 
                        Convert.intToHex(connInfoCmprLNameRsp.getSeqPtr()),
                        Integer.valueOf(connInfoCmprLNameRsp.getLibId()),
                        connInfoCmprLNameRsp.getLibVer(),
                        libNameStr,
                        libDescStr});
                    throw e;
                } catch (IOException e) {
                    try {
                        mSocketInStream.skipBytes(mSocketInStream.available());
                    } catch (Throwable x) {}
                    mLog.logEntry(Level.FINEST, getClass().getName(), "pluginEnumLibraries", 
                        "SConnInfoCmprLNameRsp response message: rLen={0}, rspId={1}, rspSubId={2}, seqPtr=0x{3}, libId={4}, libVer={5}, libName=''{6}'', libDesc=''{7}''", 
                        new Object[]{Integer.toString(connInfoCmprLNameRsp.getSize()), 
                        connInfoCmprLNameRsp.getRspId(), 
                        connInfoCmprLNameRsp.getRspSubId(), 
                        Convert.intToHex(connInfoCmprLNameRsp.getSeqPtr()),
                        Integer.valueOf(connInfoCmprLNameRsp.getLibId()),
                        connInfoCmprLNameRsp.getLibVer(),
                        libNameStr,
                        libDescStr});
                    mState = State.DISCONNECTED;
                    throw e;
                }

                // The response carrying sequence 0 is read and logged but not stored as a library.
                if (0 == sequence) {
                    break;                    
                } 

                IACPluginData pluginData = new IACPluginData();
                pluginData.setSequence(sequence);
                pluginData.setId(connInfoCmprLNameRsp.getLibId());
                pluginData.setVersion(connInfoCmprLNameRsp.getLibVer().getFileVersion());
                pluginData.setName(libNameStr);
                pluginData.setDescription(libDescStr);
                // Keyed by library id, so a repeated id replaces the earlier entry. The count
                // logged at the end is the number of distinct ids.
                mPluginDatas.put(pluginData.getId(), pluginData);
                mLog.logEntry(Level.FINE, getClass().getName(), "pluginEnumLibraries", "INF_SRVCHAN_CXENUMFOUND",
                    new Object[]{pluginData.getName(),
                    pluginData.getDescription(),
                    pluginData.getVersion()});
		    }
            mLog.logEntry(Level.FINE, getClass().getName(), "pluginEnumLibraries", "INF_SRVCHAN_CXENUMNOMORE");
            mLog.logEntry(Level.FINE, getClass().getName(), "pluginEnumLibraries", "INF_SRVCHAN_CXENUMEND", Integer.valueOf(mPluginDatas.size()));
        } finally {
            mLog.exiting(getClass().getName(), "pluginEnumLibraries");
        }    
    }
    
    /**
     * Asks the server to start sending the library described by pluginData. Returns a stream over
     * that transfer. On success, pluginData's handle and size are overwritten with the server's
     * values.
     */
    @NotNull
    private InputStream pluginTransmissionOpen(@NotNull IACPluginData pluginData) throws IAClientException, IOException
    {
        InputStream result = null;
        mLog.entering(getClass().getName(), "pluginTransmissionOpen", pluginData);
        try {
            synchronized (mGuard) {
                try {
                    Records.SConnInfoGetLibReq connInfoGetLibReq = new Records.SConnInfoGetLibReq();
                    // Fixed size of the get-library request, which also carries the library id and
                    // sequence pointer.
                    connInfoGetLibReq.setSize(20);
                    connInfoGetLibReq.setReqId(RequestId.CS_CONN_INFO);
                    connInfoGetLibReq.setReqSubId(ConnInfoSubId.CINF_GETLIB);
                    connInfoGetLibReq.setLibId(pluginData.getId());
                    connInfoGetLibReq.setSeqPtr(pluginData.getSequence());
                    mLog.logEntry(Level.FINEST, getClass().getName(), "pluginTransmissionOpen", 
                        "Sending SConnInfoGetLibReq request... (rLen={0}, reqId={1}, reqSubId={2}, libId={3}, seqPtr=0x{4})", 
                        new Object[]{Integer.toString(connInfoGetLibReq.getSize()), 
                        connInfoGetLibReq.getReqId(), 
                        connInfoGetLibReq.getReqSubId(), 
                        Integer.toString(connInfoGetLibReq.getLibId()), 
                        Convert.intToHex(connInfoGetLibReq.getSeqPtr())});
                    connInfoGetLibReq.write(mSocketOutStream);
                    mLog.logEntry(Level.FINEST, getClass().getName(), "pluginTransmissionOpen", 
                        "SConnInfoGetLibReq request sent.");
                 } catch (IOException e) {
                    mState = State.DISCONNECTED;
                    throw e;
                }
            
                Records.SConnInfoGetLibRsp connInfoGetLibRsp = new Records.SConnInfoGetLibRsp();
                mLog.logEntry(Level.FINEST, getClass().getName(), "pluginTransmissionOpen", 
                    "Reading server response SConnInfoGetLibRsp...");
                try {
                    if (!connInfoGetLibRsp.read(mSocketInStream)) {
                        mState = State.DISCONNECTED;
                        throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");
                    }
                    if (RequestId.CS_CONN_INFO != connInfoGetLibRsp.getRspId()) {
                        throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQID", RequestId.CS_CONN_INFO);
                    }
                    if (ConnInfoSubId.CINF_GETLIB != connInfoGetLibRsp.getRspSubId()) {
                        throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQSUBID", ConnInfoSubId.CINF_GETLIB);
                    }
                    // A transfer id of -1 means the server did not open a transfer. pluginData is
                    // left unchanged in that case.
                    if (-1 == connInfoGetLibRsp.getTransId()) {
                        throw new IAClientException("ERR_SRVCHAN_TRANSGETLIB");
                    }
                    // Handle and size must be set before the stream is constructed, since the
                    // stream is given pluginData.
                    pluginData.setHandle(connInfoGetLibRsp.getTransId());
                    pluginData.setSize(connInfoGetLibRsp.getLibSize());
                    result = new IACPluginDataInputStream(this, pluginData, mMaxIOPayloadSize);
                    mLog.logEntry(Level.FINEST, getClass().getName(), "pluginTransmissionOpen", 
                        "SConnInfoGetLibRsp response message received (rLen={0}, rspId={1}, rspSubId={2}, libId={3}, transId=0x{4}, libSize={5})", 
                        new Object[]{Integer.toString(connInfoGetLibRsp.getSize()), 
                        connInfoGetLibRsp.getRspId(), 
                        connInfoGetLibRsp.getRspSubId(), 
                        Integer.toString(connInfoGetLibRsp.getLibId()), 
                        Convert.intToHex(connInfoGetLibRsp.getTransId()),
                        Integer.toString(connInfoGetLibRsp.getLibSize())});
                } catch (IAClientException e) {
                    try {
                        mSocketInStream.skipBytes(mSocketInStream.available());
                    } catch (Throwable x) {}
                    mLog.logEntry(Level.FINEST, getClass().getName(), "pluginTransmissionOpen", 
                        "SConnInfoGetLibRsp response message: rLen={0}, rspId={1}, rspSubId={2}, libId={3}, transId=0x{4}, libSize={5}", 
                        new Object[]{Integer.toString(connInfoGetLibRsp.getSize()), 
                        connInfoGetLibRsp.getRspId(), 
                        connInfoGetLibRsp.getRspSubId(), 
                        Integer.toString(connInfoGetLibRsp.getLibId()), 
                        Convert.intToHex(connInfoGetLibRsp.getTransId()),
                        Integer.toString(connInfoGetLibRsp.getLibSize())});
                    throw e;
                } catch (IOException e) {
                    try {
                        mSocketInStream.skipBytes(mSocketInStream.available());
                    } catch (Throwable x) {}
                    mLog.logEntry(Level.FINEST, getClass().getName(), "pluginTransmissionOpen", 
                        "SConnInfoGetLibRsp response message: rLen={0}, rspId={1}, rspSubId={2}, libId={3}, transId=0x{4}, libSize={5}", 
                        new Object[]{Integer.toString(connInfoGetLibRsp.getSize()), 
                        connInfoGetLibRsp.getRspId(), 
                        connInfoGetLibRsp.getRspSubId(), 
                        Integer.toString(connInfoGetLibRsp.getLibId()), 
                        Convert.intToHex(connInfoGetLibRsp.getTransId()),
                        Integer.toString(connInfoGetLibRsp.getLibSize())});
                    mState = State.DISCONNECTED;
                    throw e;
                }
            }
        } finally {
            // On an exception, result is still null here, so the exit is logged with null.
            mLog.exiting(getClass().getName(), "pluginTransmissionOpen", result);
        }
        return result;
    }

}
