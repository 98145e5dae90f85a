/*
 * Wraps one object stored through a server channel and guards all of its state with a single lock.
 * Package code fills in the handle, identifier, mode, size, MIME type and plugin id through the
 * setters. Callers then take either an input stream or an output stream, never both at once; the
 * stream is built by the channel's parent and cached until invalidate, disconnect or close drops
 * it. commit flushes any output, asks the server to update the object and clears the new flag.
 * close releases the handle and returns the object to the closed state. Errors raised by the
 * server-facing methods are logged before they are rethrown.
 */
package com.renlador.imisarc.client;

import com.renlador.annotation.NotNull;
import com.renlador.imisarc.client.plugins.IACPluginInputStream;
import com.renlador.imisarc.client.plugins.IACPluginOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;

/**
 * Every mutable field is read and written under mGuard. Java monitors are reentrant, so methods
 * that already hold the lock can still call isClosed or disconnect.
 */
public class IAObject {

    // ////////////////////////////////////////////////////////////////////////
    // ENUMS
    // ////////////////////////////////////////////////////////////////////////

    enum Disposition {
        /**
         * CREATE marks the object as new, so getId fails until a commit succeeds; OPEN leaves it
         * not new.
         */
        CREATE, OPEN;
    }

    // ////////////////////////////////////////////////////////////////////////
    // FIELDS
    // ////////////////////////////////////////////////////////////////////////

    /* GLOBAL FIELDS */

    private final Object mGuard = new Object();
    /**
     * Resolved once in the constructor and kept here, so logging still works after disconnect or
     * close have set mServerChannel to null.
     */
    private IAClientLogger mLog;
    
    /* OBJECT FIELDS */

    private IAServerChannel mServerChannel;
    /**
     * Set to null by disconnect and close. Each method that talks to the server checks for null
     * first and reports ERR_SRVCHAN_CONNECTION.
     */
    private int mHandle;
    /**
     * getInternalId returns this at any time, while getId returns it only once the object is no
     * longer new.
     */
    private String mId;
    /**
     * Stays null until setMode runs. Only WRITE blocks input streams and only READ blocks output
     * streams, so null or READ_WRITE allow both.
     */
    private IAObjectAccess mMode;
    /**
     * commit overwrites this with the output stream position, but only when an output stream
     * exists.
     */
    private int mSize;
    private String mMime;
    private int mPluginID;
    
    /* OBJECT DATA STREAM FIELDS */

    private IACPluginInputStream mInStream;
    /**
     * At most one of mInStream and mOutStream is non-null; both stream getters enforce this with
     * ERR_OBJECT_SINGLESTREAM.
     */
    private IACPluginOutputStream mOutStream;
    /**
     * invalidate sets this when the server-side position is not zero, and the next stream getter
     * then seeks to the start before it builds a stream.
     */
    private boolean mResetPosition;
    
    /* OBJECT STATUS FIELDS */

    private boolean mNew;

    // ////////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS/FINALIZERS/STATIC CONSTRUCTORS
    // ////////////////////////////////////////////////////////////////////////

    IAObject(@NotNull IAServerChannel parent, Disposition disposition) {
        // A null parent fails here, before the logger lookup below would dereference it.
        if (null == parent)
            throw new NullPointerException("parent is a null reference.");
        mServerChannel = parent;
        mLog = mServerChannel.getParent().getLog();
        // -117440514 marks an invalid handle, i.e. a closed object.
        mHandle = -117440514;
        // getMime returns this rather than null until setMime runs.
        mMime = "";
        // Only CREATE sets the new flag; OPEN or a null disposition leaves it false.
        mNew = Disposition.CREATE == disposition;
    }

    // ////////////////////////////////////////////////////////////////////////
    // PROPERTY METHODS
    // ////////////////////////////////////////////////////////////////////////

    @NotNull
    IAClientLogger getLog() {
        return mLog;
    }

    @NotNull
    IAServerChannel getServerChannel() {
        synchronized (mGuard) {
            return mServerChannel;
        }
    }

    int getPluginId() {
        synchronized (mGuard) {
            return mPluginID;
        }
    }

    void setPluginId(int value) {
        synchronized (mGuard) {
            mPluginID = value;
        }
    }

    int getHandle() {
        synchronized (mGuard) {
            return mHandle;
        }
    }

    void setHandle(int value) {
        synchronized (mGuard) {
            mHandle = value;
        }
    }

    /**
     * Unlike getId, this returns the identifier even for a new object that has not been committed.
     */
    String getInternalId() {
        synchronized (mGuard) {
            return mId;
        }
    }

    /**
     * Refuses to hand out the identifier of an object that was created but never committed.
     */
    public String getId() throws IAClientException {
        synchronized (mGuard) {
            try {
                if (mNew)
                    throw new IAClientException("ERR_OBJECT_NOTSAVED");
                return mId;
            } catch (IAClientException ex) {
                mLog.logError(Level.SEVERE, getClass().getName(), "getId", ex);
                throw ex;
            }
        }
    }

    void setId(String value) {
        synchronized (mGuard) {
            mId = value;
        }
    }

    public int getSize() {
        synchronized (mGuard) {
            return mSize;
        }
    }

    void setSize(int value) {
        synchronized (mGuard) {
            mSize = value;
        }
    }

    public IAObjectAccess getMode() {
        synchronized (mGuard) {
            return mMode;
        }
    }

    void setMode(IAObjectAccess value) {
        synchronized (mGuard) {
            mMode = value;
        }
    }

    public String getMime() {
        synchronized (mGuard) {
            return mMime;
        }
    }

    void setMime(String value) {
        synchronized (mGuard) {
            mMime = value;
        }
    }

    boolean isNew() {
        synchronized (mGuard) {
            return mNew;
        }
    }

    /**
     * True while the handle holds the constructor's marker value: before setHandle assigns a real
     * handle, and again after close.
     */
    boolean isClosed() {
        synchronized (mGuard) {
            return -117440514 == mHandle;
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // GLOBAL METHODS
    // ////////////////////////////////////////////////////////////////////////

    public boolean isModified() throws IAClientException {
        // The checks run in this order, so a closed object reports ERR_OBJECT_CLOSED even when its
        // channel is also gone.
        synchronized (mGuard) {
            try {
                if (isClosed())
                    throw new IAClientException("ERR_OBJECT_CLOSED");
                if (null == mServerChannel)
                    throw new IAClientException("ERR_SRVCHAN_CONNECTION");
                return mServerChannel.objectModified(mHandle);
            } catch (IAClientException ex) {
                mLog.logError(Level.SEVERE, getClass().getName(), "isModified", ex);
                throw ex;
            }
        }
    }

    @NotNull
    public InputStream getInputStream() throws IAClientException, IOException {
        mLog.entering(getClass().getName(), "getInputStream");
        InputStream result = null;
        try {
            synchronized (mGuard) {
                if (isClosed())
                    throw new IAClientException("ERR_OBJECT_CLOSED");
                if (IAObjectAccess.WRITE == mMode)
                    throw new IAClientException("ERR_OBJECT_WRITEONLY");
                if (null == mServerChannel)
                    throw new IAClientException("ERR_SRVCHAN_CONNECTION");
                // A channel that has lost its connection is dropped through disconnect, so later
                // calls stop at the null-channel check instead of reaching the server.
                if (!mServerChannel.isConnected()) {
                    disconnect();
                    throw new IAClientException("ERR_SRVCHAN_CONNECTION");
                }
                // Only one stream kind may exist per object, so asking for input while an output
                // stream is cached fails.
                if (null != mOutStream)
                    throw new IAClientException("ERR_OBJECT_SINGLESTREAM");
                // A cached stream is reused, so repeated calls return the same instance and send
                // no further seek.
                if (null == mInStream) {
                    // For example, after invalidate(512) the flag is true, so the handle is
                    // rewound to offset 0 before a fresh stream is made; after invalidate(0) no
                    // seek is sent.
                    if (mResetPosition) {
                        try {
                            mServerChannel.objectSeek(mHandle, 0, SeekOrigin.FORIG_BEGIN);
                            // The flag is cleared only after the seek succeeds, so a failed seek
                            // is tried again on the next call.
                            mResetPosition = false;
                        } catch (IAClientException ex) {
                            throw new IAClientException("ERR_OBJECT_RESETPOS", ex);
                        }
                    }
                    mInStream = mServerChannel.getParent().getObjectDataInputStream(this);
                }
                return result = mInStream;
            }
        } catch (IOException ex) {
            // Read through the getter because the channel may be null after disconnect or close;
            // in that case the broken-connection entry with the address is skipped.
            IAServerChannel channel = getServerChannel();
            if (null != channel)
                mLog.logEntry(Level.FINEST, getClass().getName(), "getInputStream", "Connection to server ({0}, {1}) is broken (Reason: {2}).", new Object[] {
                        channel.getNode().getSocketAddress().getAddress().getHostAddress(),
                        Integer.toString(channel.getNode().getSocketAddress().getPort()), ex.getMessage() });
            mLog.logError(Level.SEVERE, getClass().getName(), "getInputStream", ex);
            throw ex;
        } catch (IAClientException ex) {
            mLog.logError(Level.SEVERE, getClass().getName(), "getInputStream", ex);
            throw ex;
        } catch (RuntimeException ex) {
            mLog.logError(Level.SEVERE, getClass().getName(), "getInputStream", ex);
            throw ex;
        } finally {
            mLog.exiting(getClass().getName(), "getInputStream");
        }
    }

    @NotNull
    public OutputStream getOutputStream() throws IAClientException, IOException {
        mLog.entering(getClass().getName(), "getOutputStream");
        OutputStream result = null;
        try {
            synchronized (mGuard) {
                if (isClosed())
                    throw new IAClientException("ERR_OBJECT_CLOSED");
                // Mirrors getInputStream with the modes swapped: here only READ mode is refused.
                if (IAObjectAccess.READ == mMode)
                    throw new IAClientException("ERR_OBJECT_READONLY");
                if (null == mServerChannel)
                    throw new IAClientException("ERR_SRVCHAN_CONNECTION");
                if (!mServerChannel.isConnected()) {
                    disconnect();
                    throw new IAClientException("ERR_SRVCHAN_CONNECTION");
                }
                // An existing input stream blocks creating an output stream, and the reverse check
                // in getInputStream keeps the pair exclusive.
                if (null != mInStream)
                    throw new IAClientException("ERR_OBJECT_SINGLESTREAM");
                if (null == mOutStream) {
                    // Same rewind as in getInputStream: a non-zero position from invalidate makes
                    // the new output stream start at offset 0.
                    if (mResetPosition) {
                        try {
                            mServerChannel.objectSeek(mHandle, 0, SeekOrigin.FORIG_BEGIN);
                            mResetPosition = false;
                        } catch (IAClientException ex) {
                            throw new IAClientException("ERR_OBJECT_RESETPOS", ex);
                        }
                    }
                    mOutStream = mServerChannel.getParent().getObjectDataOutputStream(this);
                }
                return result = mOutStream;
            }
        } catch (IOException ex) {
            IAServerChannel channel = getServerChannel();
            if (null != channel)
                mLog.logEntry(Level.FINEST, getClass().getName(), "getOutputStream", "Connection to server ({0}, {1}) is broken (Reason: {2}).", new Object[] {
                        channel.getNode().getSocketAddress().getAddress().getHostAddress(),
                        Integer.toString(channel.getNode().getSocketAddress().getPort()), ex.getMessage() });
            mLog.logError(Level.SEVERE, getClass().getName(), "getOutputStream", ex);
            throw ex;
        } catch (IAClientException ex) {
            mLog.logError(Level.SEVERE, getClass().getName(), "getOutputStream", ex);
            throw ex;
        } catch (RuntimeException ex) {
            mLog.logError(Level.SEVERE, getClass().getName(), "getOutputStream", ex);
            throw ex;
        } finally {
            // Records the returned stream, which stays null when an exception left the method
            // early.
            mLog.exiting(getClass().getName(), "getOutputStream", result);
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // INTERNAL GLOBAL METHODS
    // ////////////////////////////////////////////////////////////////////////

    void invalidate(long pos) {
        mLog.entering(getClass().getName(), "invalidate", pos);
        try {
            synchronized (mGuard) {
                mLog.logEntry(Level.FINEST, getClass().getName(), "invalidate", "Object data streams for object ''{0}'' invalidated.", mId);
                // Any non-zero position means the server cursor is no longer at the start, so the
                // next stream getter must rewind first.
                mResetPosition = 0 != pos;
                // Dropping both cached streams forces the next getter to build a new one.
                mOutStream = null;
                mInStream = null;
            }
        } finally {
            mLog.exiting(getClass().getName(), "invalidate");
        }
    }

    /**
     * Leaves mHandle unchanged, so isClosed stays false, but every later server call fails the
     * null-channel check.
     */
    void disconnect() {
        mLog.entering(getClass().getName(), "disconnect");
        try {
            synchronized (mGuard) {
                // The log entry reads the channel's node address, so it must run before
                // mServerChannel is set to null below.
                mLog.logEntry(Level.FINEST, getClass().getName(), "disconnect", "Object ''{0}'' disconnected from server ({1}, {2}).", new Object[] {
                        mId, mServerChannel.getNode().getSocketAddress().getAddress().getHostAddress(),
                        Integer.toString(mServerChannel.getNode().getSocketAddress().getPort()) });
                mServerChannel = null;
                mInStream = null;
                mOutStream = null;
            }
        } finally {
            mLog.exiting(getClass().getName(), "disconnect");
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // GLOBAL OVERLOADABLE PLUGIN METHODS
    // ////////////////////////////////////////////////////////////////////////

    void info() throws IAClientException {
        // Always ends in ERR_GLOB_UNSUPPORTED. The method is package-private and not final, so a
        // subclass in this package can override it.
        mLog.entering(getClass().getName(), "info");
        try {
            synchronized (mGuard) {
                throw new IAClientException("ERR_GLOB_UNSUPPORTED");
            }
        } catch (IAClientException ex) {
            mLog.logError(Level.SEVERE, getClass().getName(), "info", ex);
            throw ex;
        } catch (RuntimeException ex) {
            mLog.logError(Level.SEVERE, getClass().getName(), "info", ex);
            throw ex;
        } finally {
            mLog.exiting(getClass().getName(), "info");
        }
    }

    public void commit() throws IAClientException, IOException {
        mLog.entering(getClass().getName(), "commit");
        try {
            synchronized (mGuard) {
                mLog.logEntry(Level.INFO, getClass().getName(), "commit", "INF_OBJECT_COMMITBEGIN", mId);
                if (isClosed())
                    throw new IAClientException("ERR_OBJECT_CLOSED");
                if (null == mServerChannel)
                    throw new IAClientException("ERR_SRVCHAN_CONNECTION");
                if (!mServerChannel.isConnected()) {
                    disconnect();
                    throw new IAClientException("ERR_SRVCHAN_CONNECTION");
                }
                // The output stream is flushed first, so its buffered bytes are written out before
                // objectUpdate is requested.
                if (null != mOutStream)
                    mOutStream.flush();
                mServerChannel.objectUpdate(mHandle);
                if (null != mOutStream)
                    mSize = (int) mOutStream.getPosition();
                // From here on getId returns the identifier instead of failing.
                mNew = false;
                mLog.logEntry(Level.INFO, getClass().getName(), "commit", "INF_OBJECT_COMMITEND", mId);
            }
        } catch (IOException ex) {
            IAServerChannel channel = getServerChannel();
            if (null != channel)
                mLog.logEntry(Level.FINEST, getClass().getName(), "commit", "Connection to server ({0}, {1}) is broken (Reason: {2}).", new Object[] {
                        channel.getNode().getSocketAddress().getAddress().getHostAddress(),
                        Integer.toString(channel.getNode().getSocketAddress().getPort()), ex.getMessage() });
            mLog.logError(Level.SEVERE, getClass().getName(), "commit", ex);
            throw ex;
        } catch (IAClientException ex) {
            mLog.logError(Level.SEVERE, getClass().getName(), "commit", ex);
            throw ex;
        } catch (RuntimeException ex) {
            mLog.logError(Level.SEVERE, getClass().getName(), "commit", ex);
            throw ex;
        } finally {
            mLog.exiting(getClass().getName(), "commit");
        }
    }

    public void close() throws IAClientException, IOException {
        mLog.entering(getClass().getName(), "close");
        try {
            synchronized (mGuard) {
                // A second close finds the marker handle and does nothing, so close may be called
                // repeatedly.
                if (!isClosed()) {
                    try {
                        mLog.logEntry(Level.INFO, getClass().getName(), "close", "INF_OBJECT_CLOSEBEGIN", mId);
                        if (null == mServerChannel)
                            throw new IAClientException("ERR_SRVCHAN_CONNECTION");
                        mServerChannel.objectClose(this);
                        mLog.logEntry(Level.INFO, getClass().getName(), "close", "INF_OBJECT_CLOSEEND", mId);
                    } catch (IOException ex) {
                        // mServerChannel is still set here, because the finally block that clears
                        // it runs only after this handler.
                        mLog.logEntry(Level.FINEST, getClass().getName(), "close", "Connection to server ({0}, {1}) is broken (Reason: {2}).", new Object[] {
                                mServerChannel.getNode().getSocketAddress().getAddress().getHostAddress(),
                                Integer.toString(mServerChannel.getNode().getSocketAddress().getPort()), ex.getMessage() });
                        mLog.logError(Level.SEVERE, getClass().getName(), "close", ex);
                        throw ex;
                    } catch (IAClientException ex) {
                        mLog.logError(Level.SEVERE, getClass().getName(), "close", ex);
                        throw ex;
                    } catch (RuntimeException ex) {
                        mLog.logError(Level.SEVERE, getClass().getName(), "close", ex);
                        throw ex;
                    } finally {
                        // Clearing the channel, streams and handle in finally means the object
                        // counts as closed after any close attempt, even one where objectClose
                        // failed.
                        mServerChannel = null;
                        mInStream = null;
                        mOutStream = null;
                        mHandle = -117440514;
                    }
                }
            }
        } finally {
            mLog.exiting(getClass().getName(), "close");
        }
    }

}
