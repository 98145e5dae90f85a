package com.renlador.imisarc.client;

import com.renlador.IAutoCloseable;
import com.renlador.annotation.NotNull;
import com.renlador.io.LittleEndianDataInputStream;
import com.renlador.io.LittleEndianDataOutputStream;
import com.renlador.util.Convert;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.logging.Level;

/**
 * Every exchange with the server holds mGuard, and every I/O failure or invalid response length
 * shown here sets the state to DISCONNECTED.
 */
class IAServerChannel implements IAutoCloseable
{
    public enum State
    {
        DISCONNECTED, CONNECTED, AUTHENTICATED
    }

    /**
     * This lock serializes request and response pairs on the shared socket streams, and all access
     * to mPluginDatas.
     */
    private final Object mGuard = new Object();
    private IAClientLogger mLog;
    private State mState;
    /**
     * The map is keyed by plugin id. In this code it is read only while holding mGuard.
     */
    private HashMap<Integer, IACPluginData> mPluginDatas;
    private LittleEndianDataInputStream mSocketInStream;
    private LittleEndianDataOutputStream mSocketOutStream;

    /**
     * Closes the data transmission for a plugin file from the server.
     *
     * @param pluginData The {@link IACPluginData} object holding the information of the client
     *                   plugin.
     * @throws IAClientException If the operation is aborted because some error was encountered in
     *                           IArc client.
     * @throws IOException       If the operation is aborted because of some I/O error.
     */
    private void pluginTransmissionClose(@NotNull IACPluginData pluginData) throws IAClientException, IOException
    {
        // Entry is logged before the lock is taken, and the matching exit log in finally runs on
        // every path, including exceptions.
        mLog.entering(this.getClass().getName(), "pluginTransmissionClose", pluginData);

        try
        {
            // The request write and the response read stay under one lock, so no other thread can
            // interleave its own request between them.
            synchronized (mGuard)
            {
                try
                {
                    Records.STranCloseReq tranCloseReq = new Records.STranCloseReq();

                    // The record length is a fixed number per request type: 12 for close, 20 for
                    // seek and 19 for read. It is set by hand, so it must be kept in step with the
                    // fields the request carries.
                    tranCloseReq.setSize(12);
                    tranCloseReq.setReqId(RequestId.CS_TRAN_CLOSE);
                    tranCloseReq.setTransId(pluginData.getHandle());

                    mLog.logEntry(Level.FINEST, this.getClass().getName(), "pluginTransmissionClose", "Sending STranClose request... (rLen={0}, reqId={1}, transId=0x{2})", new Object[]{Integer.toString(tranCloseReq.getSize()), tranCloseReq.getReqId(), Convert.intToHex(tranCloseReq.getTransId())});

                    tranCloseReq.write(mSocketOutStream);

                    mLog.logEntry(Level.FINEST, this.getClass().getName(), "pluginTransmissionClose", "STranClose request message sent.");
                }
                catch (IOException ex)
                {
                    // Set the server channel to disconnected state.
                    mState = State.DISCONNECTED;
                    // A write that fails partway may have sent part of a request, so the channel
                    // is marked DISCONNECTED before the exception propagates.
                    throw ex;
                }

                Records.STranCloseRsp tranCloseRsp = new Records.STranCloseRsp();

                mLog.logEntry(Level.FINEST, this.getClass().getName(), "pluginTransmissionClose", "Reading server response STranClose...");

                try
                {
                    if (!tranCloseRsp.read(mSocketInStream))
                    {
                        // Set the server channel to disconnected state.
                        mState = State.DISCONNECTED;
                        // A failed length check drops the channel to DISCONNECTED because the
                        // record boundaries on the stream are no longer known. The id checks below
                        // throw without changing the state.
                        throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");
                    }
                    // A mismatch here leaves mState unchanged. The catch below drains the buffered
                    // input before rethrowing.
                    if (RequestId.CS_TRAN_CLOSE != tranCloseRsp.getRspId())
                    {
                        throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQID", RequestId.CS_TRAN_CLOSE);
                    }
                    if (pluginData.getHandle() != tranCloseRsp.getTransId())
                    {
                        // The close path reports a mismatched transaction id with its own error
                        // code, which differs from the one used by seek and read.
                        throw new IAClientException("ERR_SRVCHAN_TRANSEND", ("0x" + Convert.intToHex(pluginData.getHandle())), ("0x" + Convert.intToHex(tranCloseRsp.getTransId())));
                    }

                    // The handle is reset to -1 and the size to 0 only after the server echoes the
                    // same transaction id. On any error pluginData keeps its old handle.
                    pluginData.setHandle(-1);
                    pluginData.setSize(0);

                    mLog.logEntry(Level.FINEST, this.getClass().getName(), "pluginTransmissionClose", "STranClose response message received (rLen={0}, rspId={1}, transId=0x{2})", new Object[]{Integer.toString(tranCloseRsp.getSize()), tranCloseRsp.getRspId(), Convert.intToHex(tranCloseRsp.getTransId())});
                }
                catch (IAClientException ex)
                {
                    // Skip the data left buffered on the socket input.
                    try
                    {
                        // available() counts only bytes already received, so this discards what is
                        // buffered now. Bytes still in transit are not dropped, and the next
                        // response read may start mid-record.
                        mSocketInStream.skipBytes(mSocketInStream.available());
                    }
                    catch (Throwable ignored)
                    {
                    }

                    // This logs whatever fields were parsed before the failure. When the read
                    // failed early, these are still the record's initial values.
                    mLog.logEntry(Level.FINEST, this.getClass().getName(), "pluginTransmissionClose", "STranClose response message: rLen={0}, rspId={1}, transId=0x{2}", new Object[]{Integer.toString(tranCloseRsp.getSize()), tranCloseRsp.getRspId(), Convert.intToHex(tranCloseRsp.getTransId())});

                    throw ex;
                }
                catch (IOException ex)
                {
                    // Skip the data left buffered on the socket input.
                    try
                    {
                        mSocketInStream.skipBytes(mSocketInStream.available());
                    }
                    catch (Throwable e)
                    {
                    }

                    // Unlike a protocol mismatch, an I/O failure while reading also drops the
                    // channel to DISCONNECTED after draining.
                    mLog.logEntry(Level.FINEST, this.getClass().getName(), "pluginTransmissionClose", "STranClose response message: rLen={0}, rspId={1}, transId=0x{2}", new Object[]{Integer.toString(tranCloseRsp.getSize()), tranCloseRsp.getRspId(), Convert.intToHex(tranCloseRsp.getTransId())});

                    // Set the server channel to disconnected state.
                    mState = State.DISCONNECTED;
                    throw ex;
                }
            }
        }
        finally
        {
            mLog.exiting(this.getClass().getName(), "pluginTransmissionClose");
        }
    }

    /**
     * Changes the plugin file offset of the next byte to be read from the server.
     *
     * @param handle The handle of the plugin transmission connection (socket) accepted from the
     *               server.
     * @param off    A byte offset parameter relative to the origin parameter.
     * @param origin A value of type {@link SeekOrigin} indicating the beginning, current position,
     *               or end of the stream.
     * @return The new plugin file offset.
     * @throws IAClientException If the operation is aborted because some error was encountered in
     *                           IArc client.
     * @throws IOException       If the operation is aborted because of some I/O error.
     */
    private int pluginTransmissionSeek(int handle, int off, SeekOrigin origin) throws IAClientException, IOException
    {
        // -1 only reaches the exiting log when an exception escapes. A normal return always
        // carries the offset reported by the server.
        int result = -1;

        mLog.entering(this.getClass().getName(), "pluginTransmissionSeek", new Object[]{"0x" + Convert.intToHex(handle), Integer.valueOf(off), origin});

        try
        {
            synchronized (mGuard)
            {
                try
                {
                    Records.STranSeekReq tranSeekReq = new Records.STranSeekReq();

                    // Fixed record length for a seek request.
                    tranSeekReq.setSize(20);
                    tranSeekReq.setReqId(RequestId.CS_TRAN_SEEK);
                    tranSeekReq.setTransId(handle);
                    tranSeekReq.setOffset(off);
                    tranSeekReq.setOrigin(origin);

                    mLog.logEntry(Level.FINEST, this.getClass().getName(), "pluginTransmissionSeek", "Sending STranSeek request... (rLen={0}, reqId={1}, transId=0x{2}, offset={3}, origin={4})", new Object[]{Integer.toString(tranSeekReq.getSize()), tranSeekReq.getReqId(), Convert.intToHex(tranSeekReq.getTransId()), Integer.toString(tranSeekReq.getOffset()), tranSeekReq.getOrigin()});

                    tranSeekReq.write(mSocketOutStream);

                    mLog.logEntry(Level.FINEST, this.getClass().getName(), "pluginTransmissionSeek", "STranSeek request message sent.");
                }
                catch (IOException ex)
                {
                    // Set the server channel to disconnected state.
                    mState = State.DISCONNECTED;
                    throw ex;
                }

                Records.STranSeekRsp tranSeekRsp = new Records.STranSeekRsp();

                mLog.logEntry(Level.FINEST, this.getClass().getName(), "pluginTransmissionSeek", "Reading server response STranSeek...");

                try
                {
                    if (!tranSeekRsp.read(mSocketInStream))
                    {
                        // Set the server channel to disconnected state.
                        mState = State.DISCONNECTED;
                        throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");
                    }
                    if (RequestId.CS_TRAN_SEEK != tranSeekRsp.getRspId())
                    {
                        throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQID", RequestId.CS_TRAN_SEEK);
                    }
                    // The response must echo the handle of this transmission. A reply for another
                    // transaction is rejected and the buffered input is drained.
                    if (handle != tranSeekRsp.getTransId())
                    {
                        throw new IAClientException("ERR_SRVCHAN_TRANSINVID", "0x" + Convert.intToHex(handle), "0x" + Convert.intToHex(tranSeekRsp.getTransId()));
                    }

                    mLog.logEntry(Level.FINEST, this.getClass().getName(), "pluginTransmissionSeek", "STranSeek response message received (rLen={0}, rspId={1}, transId=0x{2}, offset={3}, origin={4})", new Object[]{Integer.toString(tranSeekRsp.getSize()), tranSeekRsp.getRspId(), Convert.intToHex(tranSeekRsp.getTransId()), Integer.toString(tranSeekRsp.getOffset()), tranSeekRsp.getOrigin()});

                    // The returned offset is the one the server reports, not one computed on the
                    // client.
                    result = tranSeekRsp.getOffset();
                }
                catch (IAClientException ex)
                {
                    // Skip the data left buffered on the socket input.
                    try
                    {
                        mSocketInStream.skipBytes(mSocketInStream.available());
                    }
                    catch (Throwable ignored)
                    {
                    }

                    mLog.logEntry(Level.FINEST, this.getClass().getName(), "pluginTransmissionSeek", "STranSeek response message: rLen={0}, rspId={1}, transId=0x{2}, offset={3}, origin={4}", new Object[]{Integer.toString(tranSeekRsp.getSize()), tranSeekRsp.getRspId(), Convert.intToHex(tranSeekRsp.getTransId()), Integer.toString(tranSeekRsp.getOffset()), tranSeekRsp.getOrigin()});

                    throw ex;
                }
                catch (IOException ex)
                {
                    // Skip the data left buffered on the socket input.
                    try
                    {
                        mSocketInStream.skipBytes(mSocketInStream.available());
                    }
                    catch (Throwable ignored)
                    {
                    }

                    mLog.logEntry(Level.FINEST, this.getClass().getName(), "pluginTransmissionSeek", "STranSeek response message: rLen={0}, rspId={1}, transId=0x{2}, offset={3}, origin={4}", new Object[]{Integer.toString(tranSeekRsp.getSize()), tranSeekRsp.getRspId(), Convert.intToHex(tranSeekRsp.getTransId()), Integer.toString(tranSeekRsp.getOffset()), tranSeekRsp.getOrigin()});

                    // Set the server channel to disconnected state.
                    mState = State.DISCONNECTED;
                    throw ex;
                }
            }
        }
        finally
        {
            mLog.exiting(this.getClass().getName(), "pluginTransmissionSeek", result);
        }

        return result;
    }

    /**
     * Reads up to {@code len} bytes of data from a plugin transmission connection (socket) accepted
     * from the server into an array of bytes. An attempt is made to read as many as {@code len}
     * bytes, but a smaller number may be read. The number of bytes actually read is returned as an
     * integer.
     *
     * @param handle The handle of the plugin transmission connection (socket) accepted from the
     *               server.
     * @param buf    The buffer into which the data is read.
     * @param off    The start offset in the destination {@code buf} at which the data is written
     * @param len    The maximum number of bytes to read.
     * @return The total number of bytes read into the buffer, or {@code 0} if there is no more data
     * because the end of the plugin stream has been reached.
     * @throws IAClientException If a client error occurs.
     * @throws IOException       If a network IO error occurs.
     */
    private int pluginTransmissionRead(int handle, @NotNull byte buf[], int off, int len) throws IAClientException, IOException
    {
        // If len is zero or negative, the loop never runs, no request is sent and 0 is returned.
        int result = 0;

        mLog.entering(this.getClass().getName(), "pluginTransmissionRead", new Object[]{"0x" + Convert.intToHex(handle), buf, Integer.valueOf(off), Integer.valueOf(len)});

        try
        {
            synchronized (mGuard)
            {
                int rdLength = 0;

                // One request and response pair is sent per round. The loop ends when len is used
                // up, on an empty response, or on a short response.
                while (0 < len)
                {
                    // Each request asks for no more than the space left in buf after off, so the
                    // copy below stays in bounds. For example, with buf.length 100, off 90 and len
                    // 50, this round requests 10 bytes.
                    rdLength = Math.min((buf.length - off), len);

                    try
                    {
                        Records.STranReadReq tranReadReq = new Records.STranReadReq();

                        // Fixed record length for a read request. The requested length follows in
                        // the record.
                        tranReadReq.setSize(19);
                        tranReadReq.setReqId(RequestId.CS_TRAN_READ);
                        tranReadReq.setTransId(handle);
                        tranReadReq.setLength(rdLength);

                        mLog.logEntry(Level.FINEST, this.getClass().getName(), "pluginTransmissionRead", "Sending STranRead request... (rLen={0}, reqId={1}, transId=0x{2}, length={3})", new Object[]{Integer.toString(tranReadReq.getSize()), tranReadReq.getReqId(), Convert.intToHex(tranReadReq.getTransId()), Integer.toString(tranReadReq.getLength())});

                        tranReadReq.write(mSocketOutStream);

                        mLog.logEntry(Level.FINEST, this.getClass().getName(), "pluginTransmissionRead", "STranRead request message sent.");
                    }
                    catch (IOException ex)
                    {
                        // Set the server channel to disconnected state.
                        mState = State.DISCONNECTED;
                        throw ex;
                    }

                    Records.STranReadRsp tranReadRsp = new Records.STranReadRsp();

                    mLog.logEntry(Level.FINEST, this.getClass().getName(), "pluginTransmissionRead", "Reading server response STranRead...");

                    try
                    {
                        // If the response length is invalid, the stream framing is lost, so the
                        // channel is marked DISCONNECTED.
                        if (!tranReadRsp.read(mSocketInStream))
                        {
                            // Set the server channel to disconnected state.
                            mState = State.DISCONNECTED;
                            throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");
                        }
                        if (RequestId.CS_TRAN_READ != tranReadRsp.getRspId())
                        {
                            throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQID", RequestId.CS_TRAN_READ);
                        }
                        if (handle != tranReadRsp.getTransId())
                        {
                            throw new IAClientException("ERR_SRVCHAN_TRANSINVID", "0x" + Convert.intToHex(handle), "0x" + Convert.intToHex(tranReadRsp.getTransId()));
                        }
                        // A response longer than requested is rejected before the arraycopy, which
                        // could otherwise write past the requested region of buf.
                        if (rdLength < tranReadRsp.getLength())
                        {
                            throw new IAClientException("ERR_SRVCHAN_INVRDLEN", rdLength, tranReadRsp.getLength());
                        }

                        mLog.logEntry(Level.FINEST, this.getClass().getName(), "pluginTransmissionRead", "STranRead response message received (rLen={0}, rspId={1}, transId=0x{2}, length={3}, data=(...))", new Object[]{Integer.toString(tranReadRsp.getSize()), tranReadRsp.getRspId(), Convert.intToHex(tranReadRsp.getTransId()), Integer.toString(tranReadRsp.getLength())});

                        // A zero-length response marks the end of the plugin stream and stops the
                        // loop. Bytes already copied in earlier rounds stay counted in result.
                        if (0 < tranReadRsp.getLength())
                        {
                            System.arraycopy(tranReadRsp.getData(), 0, buf, off, tranReadRsp.getLength());

                            // len, off and result move together, so the next chunk is appended
                            // right after this one. result always equals the bytes written into
                            // buf by this call.
                            len -= tranReadRsp.getLength();
                            off += tranReadRsp.getLength();
                            result += tranReadRsp.getLength();
                        }
                        else break;
                    }
                    catch (IAClientException ex)
                    {
                        // Skip the data left buffered on the socket input.
                        try
                        {
                            mSocketInStream.skipBytes(mSocketInStream.available());
                        }
                        catch (Throwable ignored)
                        {
                        }

                        mLog.logEntry(Level.FINEST, this.getClass().getName(), "pluginTransmissionRead", "STranRead response message: rLen={0}, rspId={1}, transId=0x{2}, length={3}, data=(...)", new Object[]{Integer.toString(tranReadRsp.getSize()), tranReadRsp.getRspId(), Convert.intToHex(tranReadRsp.getTransId()), Integer.toString(tranReadRsp.getLength())});

                        throw ex;
                    }
                    catch (IOException ex)
                    {
                        // Skip the data left buffered on the socket input.
                        try
                        {
                            mSocketInStream.skipBytes(mSocketInStream.available());
                        }
                        catch (Throwable ignored)
                        {
                        }

                        mLog.logEntry(Level.FINEST, this.getClass().getName(), "pluginTransmissionRead", "STranRead response message: rLen={0}, rspId={1}, transId=0x{2}, length={3}, data=(...)", new Object[]{Integer.toString(tranReadRsp.getSize()), tranReadRsp.getRspId(), Convert.intToHex(tranReadRsp.getTransId()), Integer.toString(tranReadRsp.getLength())});

                        // Set the server channel to disconnected state.
                        mState = State.DISCONNECTED;
                        throw ex;
                    }

                    // A short read means the server has no more data for now.
                    if (rdLength > tranReadRsp.getLength())
                    {
                        break;
                    }
                }
            }
        }
        finally
        {
            mLog.exiting(this.getClass().getName(), "pluginTransmissionRead", result);
        }

        return result;
    }

    /**
     * Gets the filename of the plugin specified by the {@code id} parameter.
     *
     * @param id The plugin identifier.
     * @return Plugin filename.
     * @throws IAClientException If the specified plugin identifier is not found among the plugin
     *                           collection.
     */
    String pluginGetFilename(int id) throws IAClientException
    {
        // The lookup holds mGuard, so it never runs in the middle of another thread's request and
        // response exchange.
        synchronized (mGuard)
        {
            // The int id is boxed to an Integer key. An unknown id yields null and
            // ERR_SRVCHAN_NOPLUGIN.
            IACPluginData pluginData = mPluginDatas.get(id);

            if (null == pluginData)
            {
                throw new IAClientException("ERR_SRVCHAN_NOPLUGIN", id);
            }

            return pluginData.getFilename();
        }
    }

    /**
     * Gets the locally installed filename of the plugin specified by the {@code id} parameter.
     *
     * @param id The plugin identifier.
     * @return Plugin locally installed filename.
     * @throws IAClientException If the specified plugin identifier is not found among the plugin
     *                           collection.
     */
    String pluginGetLocallyInstalledFilename(int id) throws IAClientException
    {
        synchronized (mGuard)
        {
            IACPluginData pluginData = mPluginDatas.get(id);

            if (null == pluginData)
            {
                throw new IAClientException("ERR_SRVCHAN_NOPLUGIN", id);
            }

            // The locally installed filename is filled in lazily on the first request, while it is
            // still the empty string, and kept in pluginData for later calls.
            if (pluginData.getLocallyInstalledFilename().equals(""))
            {
                pluginData.setLocallyInstalledFilename();
            }

            return pluginData.getLocallyInstalledFilename();
        }
    }

    /**
     * Gets the version bits of the plugin specified by the {@code id} parameter.
     *
     * @param id The plugin identifier.
     * @return Plugin version bits.
     * @throws IAClientException If the specified plugin identifier is not found among the plugin
     *                           collection.
     */
    long pluginGetVersionBits(int id) throws IAClientException
    {
        synchronized (mGuard)
        {
            IACPluginData pluginData = mPluginDatas.get(id);

            if (null == pluginData)
            {
                throw new IAClientException("ERR_SRVCHAN_NOPLUGIN", id);
            }

            return pluginData.getVersionBits();
        }
    }

    /**
     * Gets the version of the plugin specified by the {@code id} parameter.
     *
     * @param id The plugin identifier.
     * @return Plugin version string.
     * @throws IAClientException If the specified plugin identifier is not found among the plugin
     *                           collection.
     */
    String pluginGetVersion(int id) throws IAClientException
    {
        synchronized (mGuard)
        {
            IACPluginData pluginData = mPluginDatas.get(id);

            if (null == pluginData)
            {
                throw new IAClientException("ERR_SRVCHAN_NOPLUGIN", id);
            }

            return pluginData.getVersion();
        }
    }

    /**
     * Gets the location of the plugin specified by the {@code id} parameter.
     *
     * @param id The plugin identifier.
     * @return Plugin location string.
     * @throws IAClientException If the specified plugin identifier is not found among the plugin
     *                           collection.
     */
    String pluginGetLocation(int id) throws IAClientException
    {
        synchronized (mGuard)
        {
            IACPluginData pluginData = mPluginDatas.get(id);

            if (null == pluginData)
            {
                throw new IAClientException("ERR_SRVCHAN_NOPLUGIN", id);
            }

            return pluginData.getLocation();
        }
    }

    /**
     * Gets an input stream that can be used to read data from the server connection (socket)
     * during plugin transmission, i.e. the loading stage of the specified plugin.
     *
     * @param id The plugin identifier.
     * @return An input stream that can be used to read data from the server connection (socket).
     * @throws IAClientException If the specified plugin identifier is not found among the plugin
     *                           collection.
     * @throws IOException       If the operation is aborted because of some I/O error.
     */
    @NotNull
    InputStream getPluginInputStream(int id) throws IAClientException, IOException
    {
        synchronized (mGuard)
        {
            IACPluginData pluginData = mPluginDatas.get(id);

            if (null == pluginData)
            {
                throw new IAClientException("ERR_SRVCHAN_NOPLUGIN", id);
            }

            // The lookup and the opening of the transmission happen under the same lock, so the
            // plugin entry cannot change between the two.
            return pluginTransmissionOpen(pluginData);
        }
    }

}
