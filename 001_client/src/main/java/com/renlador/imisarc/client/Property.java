/*
 * Gives one property of an entity a writable view, and streams the large StringMax, Binary and
 * File values to and from server-side objects. A Property reads from the inherited read-only data
 * until edit() makes a WriteProperty copy. From then on every getter and setter works on that copy
 * and marks the owning entity modified. ComplexValue and its three subclasses open a
 * DataInputStream or DataOutputStream through the entity's server channel, or through the session
 * for stand-alone values. These streams report writes and closes back to the value through event
 * callbacks. When an output stream closes, its final size flows back into the property through
 * setUncommittedSize and modifyValue. The file-value operations (clone, detach, move, convert,
 * index) check the entity and channel state under the property guard, send one request to the
 * server, and then rewrite the local value list where needed.
 */
package com.renlador.imisarc.client;

import com.renlador.annotation.NotNull;
import com.renlador.annotation.Nullable;
import com.renlador.io.BufferedInputStream;
import com.renlador.io.BufferedOutputStream;
import com.renlador.util.BitVector32;
import com.renlador.util.BitVector64;
import com.renlador.util.IReadOnlyList;
import com.renlador.util.XmlConvert;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.logging.Level;

import javax.security.auth.login.LoginException;

/**
 * Wraps the inherited read-only data of one entity property and adds lazy editing through
 * mWritableData. Nested classes supply the stream plumbing for values stored as separate server
 * objects.
 */
public class Property extends ReadOnlyProperty
{
    /**
     * Callbacks a DataInputStream fires before each operation; an exception thrown from
     * onFillBuffer or onRead aborts that operation, while exceptions from onClose are swallowed by
     * close.
     */
    interface IDataInputStreamEvents
    {
        void onFillBuffer(DataInputStream context) throws IOException;

        void onRead(DataInputStream context) throws IOException;

        void onRead(DataInputStream context, byte[] buffer, int offset, int count) throws IOException;

        void onClose(DataInputStream context) throws IOException;
    }

    /**
     * Callbacks a DataOutputStream fires before writing, seeking, truncating, flushing or closing;
     * except for onClose, which close swallows, a thrown exception stops the operation before it
     * reaches the server or the buffer.
     */
    interface IDataOutputStreamEvents
    {
        void onFlushBuffer(DataOutputStream context) throws IOException;

        void onWrite(DataOutputStream context, int value) throws IOException;

        void onWrite(DataOutputStream context, byte[] buffer, int offset, int count) throws IOException;

        void onSeek(DataOutputStream context, long offset, SeekOrigin origin) throws IOException;

        void onTruncate(DataOutputStream context, long length) throws IOException;

        void onFlush(DataOutputStream context) throws IOException;

        void onClose(DataOutputStream context) throws IOException;
    }

    /**
     * Buffered reader over a server object addressed by an integer handle on the owner channel; it
     * registers itself with the channel when built and unregisters through detach.
     */
    static class DataInputStream extends BufferedInputStream
    {
        /**
         * Becomes null after detach, and fillBuffer treats a null owner like a lost connection.
         */
        private IAServerChannel mOwner;
        private String mValueId;
        private int mCompressionId;
        private int mHandle;
        private IAClientLogger mLog;
        /**
         * Server-side cursor as last reported by objectSeek or advanced by objectRead, compared
         * with the base position to skip needless seek requests.
         */
        private long mAbsolutePosition;
        private boolean mClosed;
        /**
         * Optional hooks; null means no callbacks are fired.
         */
        private IDataInputStreamEvents mEvents = null;

        public DataInputStream(
                @NotNull IAServerChannel owner,
                @NotNull String valueId,
                int compressionId,
                long size,
                int handle,
                int bufSize,
                @Nullable IDataInputStreamEvents events) {
            super(0, bufSize);

            // The owner is checked before anything else, so a null owner fails before the stream
            // is registered anywhere.
            if (null == (mOwner = owner))
                throw new NullPointerException("owner is a null reference.");

            // Input initialization
            mValueId = valueId;
            mCompressionId = compressionId;
            // The object's total size is written into the inherited size field, which getSize
            // reads back.
            super.size = size;
            mHandle = handle;

            mEvents = events;

            mLog = mOwner.getLog();

            mAbsolutePosition = 0;
            mClosed = false;

            // Registration comes last, after every field is set, and detach is the only place that
            // undoes it.
            mOwner.addPropertyDataInputStream(this);
        }

        /**
         * Closes a stream that was never closed so the server handle is released and the channel
         * registration removed; any error is dropped because a finalizer has no caller to report
         * to.
         */
        @Override
        protected void finalize() throws Throwable
        {
            if(false == mClosed)
            {
                try
                {
                    close();
                }
                catch(Throwable exc)
                {
                    // Ignore any exception.
                }
            }

            super.finalize();
        }

        @NotNull
        String getValueId()
        {
            return mValueId;
        }

        int getCompressionId()
        {
            return mCompressionId;
        }

        int getHandle()
        {
            return mHandle;
        }

        long getSize()
        {
            return super.size;
        }

        /**
         * The owner is swapped to null under the monitor, so only one caller obtains it and
         * removePropertyDataInputStream runs at most once; the channel is then called after the
         * monitor is released.
         */
        void detach()
        {
            IAServerChannel owner = null;
            synchronized (this)
            {
                if(null != mOwner)
                {
                    owner = mOwner;
                    mOwner = null;
                }
            }

            if(null != owner)
                owner.removePropertyDataInputStream(this);
        }

        /**
         * Refills buf from the server. It checks the connection, fires onFillBuffer, realigns the
         * server cursor with the base position if the base flagged a seek, reads up to buf.length
         * bytes into buf from index 0, and resets bufPos.
         */
        protected void fillBuffer() throws IOException
        {
            mLog.entering(this.getClass().getName(), "fillBuffer");

            try
            {
                // A closed stream cannot be accessed.
                if ((null == mOwner) || (false == mOwner.isConnected()))
                {
                    // A lost or detached connection unregisters the stream before failing, so the
                    // channel no longer holds a dead stream.
                    detach();
                    throw new IAClientException("ERR_SRVCHAN_CONNECTION");
                }

                if (null != mEvents)
                    mEvents.onFillBuffer(this);

                // Synchronize absolute offset with the absolute offset on the server side (if necessary)
                if((super.needsSeek) && (mAbsolutePosition != super.pos))
                {
                    // Example: the base moved pos to 100 and set needsSeek while the server cursor
                    // sits at 4096, so objectSeek(handle, 100, FORIG_BEGIN) returns 100; when the
                    // cursor already equals pos, no request is sent and the flag is left as it
                    // was.
                    mAbsolutePosition = mOwner.objectSeek(mHandle, super.pos, SeekOrigin.FORIG_BEGIN);
                    super.needsSeek = false;
                }

                // Read data from server
                bufCount = mOwner.objectRead(mHandle, buf, 0, buf.length);
                // The byte count the server returned becomes bufCount and advances the tracked
                // cursor; for example 8192 bytes read at cursor 0 moves it to 8192.
                mAbsolutePosition += bufCount;
                bufPos = 0;
            }
            catch(IOException exc)
            {
                // IOExceptions are logged with the node address and port and then rethrown
                // unchanged.
                mLog.logEntry(
                        Level.FINEST,
                        this.getClass().getName(),
                        "fillBuffer",
                        "Connection to server ({0}, {1}) is broken (Reason: {2}).",
                        new Object[]
                                {
                                        mOwner.getNode().getSocketAddress().getAddress().getHostAddress(),
                                        Integer.toString(mOwner.getNode().getSocketAddress().getPort()),
                                        exc.getMessage()
                                }
                );

                mLog.logError(
                        Level.FINER,
                        this.getClass().getName(),
                        "fillBuffer",
                        exc);

                throw exc;
            }
            catch(Throwable exc)
            {
                // Any other throwable is wrapped in an IOException that keeps it as the cause, so
                // this method only lets IOExceptions out.
                IOException exc2 = new IOException("Failed to fill the read buffer.");
                exc2.initCause(exc);

                mLog.logError(
                        Level.FINER,
                        this.getClass().getName(),
                        "fillBuffer",
                        exc2);

                throw exc2;
            }
            finally
            {
                mLog.exiting(this.getClass().getName(), "fillBuffer");
            }
        }

        /**
         * Single-byte read: rejects a closed stream, fires onRead, then leaves buffering to the
         * base class; the logged result stays -1 when an exception escapes.
         */
        @Override
        public synchronized int read() throws IOException
        {
            int result = -1;
            mLog.entering(this.getClass().getName(), "read");

            try
            {
                if (mClosed)
                    throw new IOException("Stream is closed.");

                if (null != mEvents)
                    mEvents.onRead(this);

                result = super.read();
            }
            finally
            {
                mLog.exiting(this.getClass().getName(), "read", result);
            }
            return result;
        }

        /**
         * Whole-array read; the closed check runs before the null check, so a closed stream
         * reports that first, and the event sees the range 0 to b.length.
         */
        @Override
        public synchronized int read(@NotNull byte[] b) throws IOException
        {
            int result = -1;
            mLog.entering(this.getClass().getName(), "read", b);

            try
            {
                if (mClosed)
                    throw new IOException("Stream is closed.");

                if (null == b)
                    throw new NullPointerException("b is a null reference.");

                if (null != mEvents)
                    mEvents.onRead(this, b, 0, b.length);

                result = super.read(b);
            }
            finally
            {
                mLog.exiting(this.getClass().getName(), "read", result);
            }
            return result;
        }

        /**
         * Validates the range before firing the event; example: off 4, len 8 on a 10-byte array
         * gives 12 > 10 and throws IndexOutOfBoundsException.
         */
        @Override
        public synchronized int read(@NotNull byte[] b, int off, int len) throws IOException
        {
            int result = -1;
            mLog.entering(this.getClass().getName(), "read", new Object[]{b, off, len});

            try
            {
                if (mClosed)
                    throw new IOException("Stream is closed.");

                if (null == b)
                    throw new NullPointerException("b is a null reference.");

                if (0 > off)
                    throw new IndexOutOfBoundsException("off is negative.");

                if (0 > len)
                    throw new IndexOutOfBoundsException("len is negative.");

                if (off + len > b.length)
                    throw new IndexOutOfBoundsException("off+len is greater than the length of b.");

                if (null != mEvents)
                    mEvents.onRead(this, b, off, len);

                result = super.read(b, off, len);
            }
            finally
            {
                mLog.exiting(this.getClass().getName(), "read", result);
            }
            return result;
        }

        /**
         * Idempotent close: the first call fires onClose, closes the server handle and detaches,
         * with errors from the event and the server close swallowed; later calls do nothing.
         */
        @Override
        public synchronized void close() throws IOException
        {
            mLog.entering(this.getClass().getName(), "close");

            try
            {
                if(false == mClosed)
                {
                    if (null != mEvents)
                    {
                        // Ignore any exception.
                        try
                        {
                            mEvents.onClose(this);
                        }
                        catch (Throwable exc)
                        {
                        }
                    }

                    // A detached stream has no owner, so its server handle is not closed here.
                    if (null != mOwner)
                    {
                        // Ignore any exception.
                        try
                        {
                            mOwner.objectClose(mHandle);
                        }
                        catch (Throwable exc)
                        {
                        }

                        detach();
                    }

                    // The flag is set before super.close, so even if the base close throws, a
                    // second close is a no-op.
                    mClosed = true;
                    super.close();
                }
            }
            finally
            {
                mLog.exiting(this.getClass().getName(), "close");
            }
        }
    }

    /**
     * Buffered writer over a server object handle. It keeps its own size count and server cursor,
     * and it can seek or truncate through the owner channel.
     */
    static class DataOutputStream extends BufferedOutputStream
    {
        private IAServerChannel mOwner;
        private String mValueId;
        private int mCompressionId;
        private int mHandle;
        /**
         * Object length as the client sees it: set from the constructor and by truncate, and
         * increased by the byte count of every write call.
         */
        private long mSize;
        private IAClientLogger mLog;
        /**
         * Server-side cursor, compared in flushBuffer against where the buffered bytes belong.
         */
        private long mAbsolutePosition;
        private boolean mClosed;
        private IDataOutputStreamEvents mEvents = null;


        public DataOutputStream(
                @NotNull IAServerChannel owner,
                @NotNull String valueId,
                int compressionId,
                long size,
                int handle,
                Boolean append,
                int bufSize,
                @Nullable IDataOutputStreamEvents events)
                throws IAClientException, IOException
        {
            super(bufSize);

            if (null == (mOwner = owner))
                throw new NullPointerException("owner is a null reference.");

            // Output initialization
            mValueId = valueId;
            mCompressionId = compressionId;
            mHandle = handle;
            mSize = size;
            mEvents = events;

            mLog = mOwner.getLog();

            mAbsolutePosition = 0;
            mClosed = false;

            // A null append leaves the cursor at 0 and the content untouched; true seeks to the
            // end and starts there; false truncates to zero. Example: a 500-byte object with
            // append true gets objectSeek(handle, 0, FORIG_END) = 500 as its start position.
            if (null != append)
            {
                // seek and truncate use mOwner and mLog, which is why both are assigned above this
                // point.
                if (append)
                    mAbsolutePosition = seek(0, SeekOrigin.FORIG_END);
                else
                    truncate(0);
            }
            // The base position starts at the server cursor so flushBuffer's pos - bufCount
            // arithmetic points at the right server offset.
            super.pos = mAbsolutePosition;

            // Registered only after any append seek or truncate succeeded, so a failing
            // constructor leaves nothing registered.
            mOwner.addPropertyDataOutputStream(this);
        }

        /**
         * Closes, and thereby flushes, an unclosed stream when it is collected, and ignores every
         * error.
         */
        @Override
        protected void finalize() throws Throwable
        {
            if(false == mClosed)
            {
                try
                {
                    close();
                }
                catch(Throwable exc)
                {
                    // Ignore any exception.
                }
            }

            super.finalize();
        }

        @NotNull
        public String getValueId()
        {
            return mValueId;
        }

        public int getCompressionId()
        {
            return mCompressionId;
        }

        public int getHandle()
        {
            return mHandle;
        }

        long getSize()
        {
            return mSize;
        }

        /**
         * Exposes the inherited dirty flag and refuses once the stream is closed.
         */
        public boolean isDirty() throws IOException
        {
            if (mClosed)
                throw new IOException("Stream is closed.");

            return super.isDirty;
        }

        public void setDirty(boolean value) throws IOException
        {
            if (mClosed)
                throw new IOException("Stream is closed.");

            super.isDirty = value;
        }

        /**
         * Same single-winner detach as the input stream: only the caller that swaps mOwner to null
         * unregisters from the channel.
         */
        void detach()
        {
            IAServerChannel owner = null;
            synchronized (this)
            {
                if(null != mOwner)
                {
                    owner = mOwner;
                    mOwner = null;
                }
            }

            if(null != owner)
                owner.removePropertyDataOutputStream(this);
        }

        /**
         * Asks the server to move the cursor and returns the new absolute offset. The request is
         * skipped when the target equals the tracked cursor. Within this file, only the
         * constructor stores the returned value.
         */
        public long seek(long off, SeekOrigin origin) throws IOException
        {
            long result = -1;
            mLog.entering(this.getClass().getName(), "seek", new Object[]{off, origin});

            try
            {
                // Cannot seek before the beginning of the stream.
                if (((SeekOrigin.FORIG_BEGIN == origin) && (0>off)) ||
                        ((SeekOrigin.FORIG_END == origin) && (mSize < -off)) ||
                        ((SeekOrigin.FORIG_CURRENT == origin) && (mAbsolutePosition < -off)))
                    throw new IllegalArgumentException("Cannot seek before the beginning of the stream.");

                // A closed stream cannot be accessed.
                if ((null == mOwner) || (false == mOwner.isConnected()))
                {
                    detach();
                    throw new IAClientException("ERR_SRVCHAN_CONNECTION");
                }

                if (null != mEvents)
                    mEvents.onSeek(this, off, origin);

                // Already at the requested position?
                if (((SeekOrigin.FORIG_BEGIN == origin) && (mAbsolutePosition == off)) ||
                        ((SeekOrigin.FORIG_CURRENT == origin) && (0 == off)))
                    result = mAbsolutePosition;

                    // No, then seek.
                else
                {
                    // The server applies the origin itself and reports the resulting absolute
                    // offset.
                    result = mOwner.objectSeek(mHandle, off, origin);
                }
            }
            catch(IOException exc)
            {
                mLog.logEntry(
                        Level.FINER,
                        this.getClass().getName(),
                        "seek",
                        "Connection to server ({0}, {1}) is broken (Reason: {2}).",
                        new Object[]
                                {
                                        mOwner.getNode().getSocketAddress().getAddress().getHostAddress(),
                                        Integer.toString(mOwner.getNode().getSocketAddress().getPort()),
                                        exc.getMessage()
                                }
                );

                mLog.logError(
                        Level.FINER,
                        this.getClass().getName(),
                        "seek",
                        exc);

                throw exc;
            }
            catch(Throwable exc)
            {
                // Any non-IO throwable, such as the argument check above, is wrapped with its
                // cause kept.
                IOException exc2 = new IOException("Failed to seek the source at the specified length.");
                exc2.initCause(exc);

                mLog.logError(
                        Level.FINER,
                        this.getClass().getName(),
                        "seek",
                        exc2);

                throw exc2;
            }
            finally
            {
                mLog.exiting(this.getClass().getName(), "seek", result);
            }
            return result;
        }

        /**
         * Cuts the server object to len bytes and records len as the new size; a negative length
         * fails before any server call.
         */
        public void truncate(long len) throws IOException
        {
            mLog.entering(this.getClass().getName(), "truncate", len);

            try
            {
                // The length cannot be negative.
                if(0 > len)
                    throw new IllegalArgumentException("len is negative.");

                // A closed stream cannot be accessed.
                if ((null == mOwner) || (false == mOwner.isConnected()))
                {
                    detach();
                    throw new IAClientException("ERR_SRVCHAN_CONNECTION");
                }

                if (null != mEvents)
                    mEvents.onTruncate(this, len);

                // mSize changes only after the server call returns, so a failed truncate leaves
                // the local size as it was.
                mOwner.objectTruncate(mHandle, len);
                mSize = len;
            }
            catch(IOException exc)
            {
                mLog.logEntry(
                        Level.FINER,
                        this.getClass().getName(),
                        "truncate",
                        "Connection to server ({0}, {1}) is broken (Reason: {2}).",
                        new Object[]
                                {
                                        mOwner.getNode().getSocketAddress().getAddress().getHostAddress(),
                                        Integer.toString(mOwner.getNode().getSocketAddress().getPort()),
                                        exc.getMessage()
                                }
                );

                mLog.logError(
                        Level.FINER,
                        this.getClass().getName(),
                        "truncate",
                        exc);

                throw exc;
            }
            catch(Throwable exc)
            {
                IOException exc2 = new IOException("Failed to truncate the source at the specified length.");
                exc2.initCause(exc);

                mLog.logError(
                        Level.FINER,
                        this.getClass().getName(),
                        "truncate",
                        exc2);

                throw exc2;
            }
            finally
            {
                mLog.exiting(this.getClass().getName(), "truncate");
            }
        }

        /**
         * Sends the buffered bytes to the server. Unlike fillBuffer, it fires onFlushBuffer before
         * the connection check, and it sends nothing when the buffer is empty.
         */
        protected void flushBuffer() throws IOException
        {
            mLog.entering(this.getClass().getName(), "flushBuffer");

            try
            {
                if (null != mEvents)
                    mEvents.onFlushBuffer(this);

                // A closed stream cannot be accessed.
                if ((null == mOwner) || (false == mOwner.isConnected()))
                {
                    detach();
                    throw new IAClientException("ERR_SRVCHAN_CONNECTION");
                }

                if (0 < super.bufCount)
                {
                    // Synchronize absolute offset with the absolute offset on the server side (if necessary)
                    if (mAbsolutePosition != super.pos - super.bufCount)
                    {
                        mAbsolutePosition = mOwner.objectSeek(mHandle, super.pos - super.bufCount, SeekOrigin.FORIG_BEGIN);
                    }

                    // Write data to server
                    mAbsolutePosition += mOwner.objectWrite(mHandle, super.buf, 0, super.bufCount);
                    // The buffer is marked empty only after objectWrite returns, so on failure the
                    // bytes remain buffered.
                    super.bufCount = 0;
                }
            }
            catch(IOException exc)
            {
                mLog.logEntry(
                        Level.FINEST,
                        this.getClass().getName(),
                        "flushBuffer",
                        "Connection to server ({0}, {1}) is broken (Reason: {2}).",
                        new Object[]
                                {
                                        mOwner.getNode().getSocketAddress().getAddress().getHostAddress(),
                                        Integer.toString(mOwner.getNode().getSocketAddress().getPort()),
                                        exc.getMessage()
                                }
                );

                mLog.logError(
                        Level.FINER,
                        this.getClass().getName(),
                        "flushBuffer",
                        exc);

                throw exc;
            }
            catch(Throwable exc)
            {
                IOException exc2 = new IOException("Failed to flush the write buffer.");
                exc2.initCause(exc);

                mLog.logError(
                        Level.FINER,
                        this.getClass().getName(),
                        "flushBuffer",
                        exc2);

                throw exc2;
            }
            finally
            {
                mLog.exiting(this.getClass().getName(), "flushBuffer");
            }
        }

        /**
         * Fires onWrite before buffering, then adds one byte to mSize once the base write
         * returned.
         */
        @Override
        public synchronized void write(int b) throws IOException
        {
            mLog.entering(this.getClass().getName(), "write", b);

            try
            {
                if (mClosed)
                    throw new IOException("Stream is closed.");

                if (null != mEvents)
                    mEvents.onWrite(this, b);

                super.write(b);
                mSize += 1;
            }
            finally
            {
                mLog.exiting(this.getClass().getName(), "write");
            }
        }

        /**
         * The whole array is counted into mSize after the base write succeeds.
         */
        @Override
        public synchronized void write(@NotNull byte[] b) throws IOException
        {
            mLog.entering(this.getClass().getName(), "write", b);

            try
            {
                if (mClosed)
                    throw new IOException("Stream is closed.");

                if (null == b)
                    throw new NullPointerException("b is a null reference.");

                if (null != mEvents)
                    mEvents.onWrite(this, b, 0, b.length);

                super.write(b);
                mSize += b.length;
            }
            finally
            {
                mLog.exiting(this.getClass().getName(), "write");
            }
        }

        /**
         * Same range checks as the input side; mSize grows by len only after a successful base
         * write.
         */
        @Override
        public synchronized void write(@NotNull byte[] b, int off, int len) throws IOException
        {
            mLog.entering(this.getClass().getName(), "write", new Object[]{b, off, len});

            try
            {
                if (mClosed)
                    throw new IOException("Stream is closed.");

                if (null == b)
                    throw new NullPointerException("b is a null reference.");

                if (0 > off)
                    throw new IndexOutOfBoundsException("off is negative.");

                if (0 > len)
                    throw new IndexOutOfBoundsException("len is negative.");

                if (off + len > b.length)
                    throw new IndexOutOfBoundsException("off+len is greater than the length of b.");

                if (null != mEvents)
                    mEvents.onWrite(this, b, off, len);

                super.write(b, off, len);
                mSize += len;
            }
            finally
            {
                mLog.exiting(this.getClass().getName(), "write");
            }
        }

        /**
         * Fires onFlush before the base flush, which presumably reaches flushBuffer; closed
         * streams refuse.
         */
        @Override
        public synchronized void flush() throws IOException
        {
            mLog.entering(this.getClass().getName(), "flush");

            try
            {
                if (mClosed)
                    throw new IOException("Stream is closed.");

                if (null != mEvents)
                    mEvents.onFlush(this);

                super.flush();
            }
            finally
            {
                mLog.exiting(this.getClass().getName(), "flush");
            }
        }

        /**
         * Closes at most once: flush, onClose, server close and detach each ignore their own
         * failures, so a failed flush does not stop the handle from being closed.
         */
        @Override
        public synchronized void close() throws IOException
        {
            mLog.entering(this.getClass().getName(), "close");

            try
            {
                if(false == mClosed)
                {
                    // Ignore any exception.
                    try
                    {
                        // flush refuses a closed stream, so it has to run while mClosed is still
                        // false and the handle is still open.
                        flush();
                    }
                    catch(Throwable exc)
                    {
                    }

                    if(null != mEvents)
                    {
                        // Ignore any exception.
                        try
                        {
                            mEvents.onClose(this);
                        }
                        catch(Throwable exc)
                        {
                        }
                    }

                    if(null != mOwner)
                    {
                        // Ignore any exception.
                        try
                        {
                            mOwner.objectClose(mHandle);
                        }
                        catch(Throwable exc)
                        {
                        }

                        detach();
                    }

                    mClosed = true;
                    super.close();
                }
            }
            finally
            {
                mLog.exiting(this.getClass().getName(), "close");
            }
        }
    }

    /**
     * Client-side handle to a value stored as its own server object. It belongs to a Property, to
     * a ReadOnlyProperty, or to neither when it is a new stand-alone value, and that choice
     * decides where streams come from and whether size changes reach a property.
     */
    public static class ComplexValue
    {
        // A StringMax, File, or Binary value belongs either to a property of an entity, to a read-only property,
        // or is a stand-alone value on the client side.
        private Property mProperty = null;
        /**
         * Set only when the owner passed in is not a Property, so at most one of mProperty and
         * mReadOnlyProperty is non-null.
         */
        private ReadOnlyProperty mReadOnlyProperty = null;
        private IASession mSession = null;
        /**
         * Server description of the value; null for stand-alone values, which makes the FileValue
         * timestamp and flag getters return null or false.
         */
        private G1XmlTraffic.ReadPropertyValue mData = null;
        private IAClientLogger mLog;

        /**
         * Name used when asking the channel or session for a stream; never set for stand-alone
         * values.
         */
        private String mPropertyName = null;

        /**
         * Server object id; null for a stand-alone value until setValueId assigns it, and
         * setValues refuses values without one.
         */
        private String mValueId = null;
        /**
         * -1 means the data is not compressed; any other id makes the open methods wrap the raw
         * stream in the session's encoder or decoder.
         */
        private int mCompressionId = -1;
        /**
         * -1 means unknown; the first stream opened fills it from the stream's size.
         */
        private long mSize = -1;

        /**
         * Length last reported by a closed output stream, or the uncommitted size received from
         * the server.
         */
        private long mStreamLength = -1;

        /**
         * Both event objects stay null for read-only owners, whose streams then fire no callbacks.
         */
        private IDataInputStreamEvents mInputStreamEvents = null;
        private IDataOutputStreamEvents mOutputStreamEvents = null;

        /**
         * Set by any write event; starts true for stand-alone values so they count as modified
         * before anything is written.
         */
        private boolean mOutputStreamDirty = false;
        /**
         * False from a successful openDataOutputStream until the output stream's onClose runs.
         */
        private boolean mOutputStreamClosed = true;

        /**
         * Input hooks that currently do nothing; they give DataInputStream a callback target tied
         * to this value.
         */
        class DataInputStreamEventsImpl implements IDataInputStreamEvents
        {
            private ComplexValue mParent;

            DataInputStreamEventsImpl(@NotNull ComplexValue parent)
            {
                mParent = parent;
            }

            @NotNull
            ComplexValue getParent()
            {
                return mParent;
            }

            public void onFillBuffer(@NotNull DataInputStream context) throws IOException
            {
            }

            public void onRead(@NotNull DataInputStream context) throws IOException
            {
            }

            public void onRead(@NotNull DataInputStream context, @NotNull byte[] buffer, int offset, int count)
                    throws IOException
            {
            }

            public void onClose(@NotNull DataInputStream context) throws IOException
            {
            }
        }

        /**
         * Output hooks that mark the parent value dirty on every write and push the stream's final
         * size into the parent when it closes.
         */
        class DataOutputStreamEventsImpl implements IDataOutputStreamEvents
        {
            private ComplexValue mParent;
            private IAClientLogger mLog;

            DataOutputStreamEventsImpl(@NotNull ComplexValue parent)
            {
                mParent = parent;
                // Takes the logger from the parent's session, so both ComplexValue constructors
                // assign mSession before creating this object.
                mLog = parent.getSession().getLog();
            }

            @NotNull
            ComplexValue getParent()
            {
                return mParent;
            }

            public void onFlushBuffer(@NotNull DataOutputStream context) throws IOException
            {
            }

            /**
             * Fires before the bytes are buffered, so the value counts as modified even if the
             * write then fails.
             */
            public void onWrite(@NotNull DataOutputStream context, int value) throws IOException
            {
                mParent.setOutputStreamDirty(true);
            }

            public void onWrite(@NotNull DataOutputStream context, @NotNull byte[] buffer, int offset, int count)
                    throws IOException
            {
                mParent.setOutputStreamDirty(true);
            }

            public void onSeek(@NotNull DataOutputStream context, long offset, SeekOrigin origin) throws IOException
            {
            }

            public void onTruncate(@NotNull DataOutputStream context, long length) throws IOException
            {
            }

            public void onFlush(@NotNull DataOutputStream context) throws IOException
            {
            }

            /**
             * Hands the stream's final size to setUncommittedSize. An IAClientException from the
             * property update is logged and rethrown as an IOException, and the finally block
             * marks the output closed either way.
             */
            public void onClose(@NotNull DataOutputStream context) throws IOException
            {
                try
                {
                    mParent.setUncommittedSize(context.getSize());
                }
                catch(IAClientException exc)
                {
                    IOException exc2 = new IOException("Failed to close the source.");
                    exc2.initCause(exc);
                    mLog.logError(Level.FINER, getClass().getName(), "onClose", exc2);
                    throw exc2;
                }
                finally
                {
                    mParent.setOutputStreamClosed(true);
                }
            }
        }

        /**
         * Binds the value to its owner. A Property owner gets both event objects and the session
         * reached through entity, channel and parent; a read-only owner gets its stub's session
         * and no events.
         */
        protected ComplexValue(
                @NotNull ReadOnlyProperty owner,
                @NotNull G1XmlTraffic.ReadPropertyValue data,
                long size,
                long uncommittedSize,
                int compressionId,
                @NotNull String valueId)
        {

            if(owner instanceof Property)
            {
                mProperty = (Property)owner;
                // Chain: property to owning Entity, entity to its IAServerChannel, channel to its
                // parent IASession.
                mSession = mProperty.getOwner().getOwner().getParent();
                mInputStreamEvents = new DataInputStreamEventsImpl(this);
                mOutputStreamEvents = new DataOutputStreamEventsImpl(this);
                mPropertyName = mProperty.getName();
            }
            else
            {
                mReadOnlyProperty = owner;
                mSession = mReadOnlyProperty.getStub().getSession();
                mPropertyName = mReadOnlyProperty.getName();
            }

            mData = data;
            mLog = mSession.getLog();
            mSize = size;
            mStreamLength = uncommittedSize;
            mCompressionId = compressionId;
            mValueId = valueId;
        }

        /**
         * Stand-alone value: starts dirty and with both event objects, but without property name,
         * data or value id.
         */
        protected ComplexValue(@NotNull IASession session)
        {
            if(null == session)
                throw new NullPointerException("session is a null reference.");

            mSession = session;
            mLog = session.getLog();

            mOutputStreamDirty = true;
            mInputStreamEvents = new DataInputStreamEventsImpl(this);
            mOutputStreamEvents = new DataOutputStreamEventsImpl(this);
        }

        @NotNull
        IASession getSession()
        {
            return mSession;
        }

        @Nullable
        G1XmlTraffic.ReadPropertyValue getData()
        {
            return mData;
        }

        @Nullable
        Property getProperty()
        {
            return mProperty;
        }

        @Nullable
        ReadOnlyProperty getReadOnlyProperty()
        {
            return mReadOnlyProperty;
        }

        @Nullable
        IDataInputStreamEvents getInputStreamEvents()
        {
            return mInputStreamEvents;
        }

        @Nullable
        IDataOutputStreamEvents getOutputStreamEvents()
        {
            return mOutputStreamEvents;
        }

        String getValueId()
        {
            return mValueId;
        }

        void setValueId(@NotNull String value)
        {
            mValueId = value;
        }

        /**
         * Reflects only writes made through output streams; FileValue adds its description flag on
         * top.
         */
        boolean isModified()
        {
            return mOutputStreamDirty;
        }

        long getUncommittedSize()
        {
            return mStreamLength;
        }

        /**
         * Records the closed stream's length. If the value was written and belongs to a Property,
         * it also replaces the matching entry in the property and updates mSize. Example: 300
         * bytes written to a property value sets both lengths to 300, while a read-only or
         * unwritten value keeps its old mSize.
         */
        void setUncommittedSize(long value) throws IAClientException
        {
            synchronized(this)
            {
                mStreamLength = value;

                if((mOutputStreamDirty) && (null != mProperty))
                {
                    // modifyValue finds the entry whose value string equals this value id, and it
                    // calls edit, which can throw for read-only entities.
                    mProperty.modifyValue(new G1XmlTraffic.ReadPropertyValue(mData, mStreamLength));

                    // Update the size of the value
                    mSize = value;
                }
            }
        }

        void setOutputStreamDirty(boolean value)
        {
            mOutputStreamDirty = value;
        }

        void setOutputStreamClosed(boolean value)
        {
            mOutputStreamClosed = value;
        }

        public long getSize()
        {
            return mSize;
        }

        int getCompressionId()
        {
            return mCompressionId;
        }

        void setCompressionId(int value)
        {
            mCompressionId = value;
        }

        /**
         * Opens the value's content for reading under this value's monitor. It gets the stream
         * from the entity's channel or from the session by stub, fills an unknown size from it,
         * and adds a decoder when the value is compressed.
         */
        @NotNull
        protected InputStream openDataInputStream()
            throws LoginException, IAClientException, IOException
        {
            InputStream result = null;
            mLog.entering(this.getClass().getName(), "openDataInputStream");

            try
            {
                synchronized (this)
                {
                    DataInputStream inputStream;
                    IAServerChannel serverChannel = null;

                    if (null != mProperty)
                    {
                        // Entity and connection state are checked before the channel is asked for
                        // a stream, so a closed entity or a dropped session fails without a server
                        // call.
                        if (mProperty.getOwner().isClosed())
                            throw new IAClientException("ERR_ENTITY_CLOSED");

                        serverChannel = mProperty.getOwner().getOwner();

                        if (false == serverChannel.isConnected())
                            throw new IAClientException("ERR_SESSION_DOWN");

                        inputStream = serverChannel.binaryObjectInputStream(this, mProperty.getOwner(), mPropertyName);

                        if (-1L == mSize)
                            mSize = inputStream.getSize();
                    }
                    else if (null != mReadOnlyProperty)
                    {
                        inputStream = mSession.getBinaryObjectInputStream(this, mReadOnlyProperty.getStub(), mPropertyName);

                        if (-1L == mSize)
                            mSize = inputStream.getSize();
                    }
                    else
                    {
                        // The instance is not associated neither with a property, nor with a read-only property.
                        // This only happens when it has been just created (new).
                        throw new IAClientException("ERR_PROPERTY_INPUTSTREAMCREATE");
                    }

                    // Property-bound values decode with the channel's session; the others use the
                    // session stored at construction.
                    IASession session = (null == serverChannel) ? mSession : serverChannel.getParent();

                    // Example: compression id 3 returns session.getEncodedDataInputStream(3, raw);
                    // -1 returns the raw stream itself.
                    result = (-1 == mCompressionId) ?
                            // Uncompressed data
                            inputStream :
                            session.getEncodedDataInputStream(mCompressionId, inputStream);
                }
            }
            finally
            {
                mLog.exiting(this.getClass().getName(), "openDataInputStream", result);
            }
            return result;
        }

        /**
         * Opens the value's content for writing under this value's monitor. Property values first
         * switch the property into editing and get a channel stream; read-only values are refused;
         * stand-alone values get a session stream. The stream is wrapped in an encoder when the
         * value is compressed.
         */
        @NotNull
        protected OutputStream openDataOutputStream(String contentType, boolean append)
            throws LoginException, IAClientException, IOException
        {
            OutputStream result = null;
            mLog.entering(this.getClass().getName(), "openDataOutputStream", new Object[]{contentType, append});

            try
            {
                synchronized (this)
                {
                    DataOutputStream outputStream;
                    IAServerChannel serverChannel = null;

                    if (null != mProperty)
                    {
                        if (mProperty.getOwner().isClosed())
                            throw new IAClientException("ERR_ENTITY_CLOSED");

                        serverChannel = mProperty.getOwner().getOwner();

                        if (false == serverChannel.isConnected())
                            throw new IAClientException("ERR_SESSION_DOWN");

                        // edit throws for read-only entities and properties, so no server stream
                        // is opened in that case; it also makes sure the writable copy exists for
                        // the later modifyValue on close.
                        mProperty.edit();   // Make a copy of this property
                        outputStream = serverChannel.binaryObjectOutputStream(this, mProperty.getOwner(), mPropertyName, append);

                        if (-1L == mSize)
                            mSize = outputStream.getSize();

                    }
                    else if (null != mReadOnlyProperty)
                    {
                        throw new IAClientException("ERR_PROPERTY_OUTPUTSTREAMREADONLY");
                    }
                    else
                    {
                        // A stand-alone value without an id asks the session for a new object with
                        // the given content type. Once it has an id, it is reopened by that id
                        // with the append mode.
                        if (null == mValueId)
                            outputStream = mSession.getBinaryObjectOutputStream(this, contentType);
                        else
                        {
                            outputStream = mSession.getBinaryObjectOutputStream(this, null, mPropertyName, append);

                            if (-1L == mSize)
                                mSize = outputStream.getSize();
                        }
                    }

                    IASession session = (null == serverChannel) ? mSession : serverChannel.getParent();

                    result = (-1 == mCompressionId) ?
                            // Uncompressed data
                            outputStream :
                            session.getEncodedDataOutputStream(mCompressionId, outputStream);

                    // Set only after the stream exists, so a failed open leaves the flag
                    // unchanged.
                    mOutputStreamClosed = false;
                }
            }
            finally
            {
                mLog.exiting(this.getClass().getName(), "openDataOutputStream", result);
            }
            return result;
        }
    }

    /**
     * StringMax value: the size, uncommitted size and compression id all start at -1, and the
     * value string of the data is taken as its id.
     */
    public final static class StringMaxValue
        extends ComplexValue
    {
        private IAClientLogger mLog;

        StringMaxValue(@NotNull ReadOnlyProperty owner, @NotNull G1XmlTraffic.ReadPropertyValue data)
        {
            super(owner, data, -1, -1, -1, data.getValue());
            mLog = owner.getStub().getSession().getLog();
        }

        /**
         * Stand-alone StringMax value created in a session.
         */
        StringMaxValue(@NotNull IASession session)
        {
            super(session);
            mLog = session.getLog();
        }

        /**
         * Public entry that logs any LoginException, IAClientException, IOException or
         * RuntimeException at SEVERE and rethrows it unchanged.
         */
        @NotNull
        public InputStream openDataInputStream()
            throws LoginException, IAClientException, IOException
        {
            InputStream result = null;
            mLog.entering(this.getClass().getName(), "openDataInputStream");

            try
            {
                result = super.openDataInputStream();
            }
            catch(LoginException exc)
            {
                mLog.logError(Level.SEVERE, this.getClass().getName(), "openDataInputStream", exc);
                throw exc;
            }
            catch(IAClientException exc)
            {
                mLog.logError(Level.SEVERE, this.getClass().getName(), "openDataInputStream", exc);
                throw exc;
            }
            catch(IOException exc)
            {
                mLog.logError(Level.SEVERE, this.getClass().getName(), "openDataInputStream", exc);
                throw exc;
            }
            catch(RuntimeException exc)
            {
                mLog.logError(Level.SEVERE, this.getClass().getName(), "openDataInputStream", exc);
                throw exc;
            }
            finally
            {
                mLog.exiting(this.getClass().getName(), "openDataInputStream", result);
            }
            return result;
        }

        /**
         * Uses a fixed text/plain content type, which only matters when a stand-alone value
         * without an id asks the session for a new object.
         */
        @NotNull
        public OutputStream openDataOutputStream(boolean append)
            throws LoginException, IAClientException, IOException
        {
            OutputStream result = null;
            mLog.entering(this.getClass().getName(), "openDataOutputStream", append);

            try
            {
                result = super.openDataOutputStream("text/plain", append);
            }
            catch(LoginException exc)
            {
                mLog.logError(Level.SEVERE, this.getClass().getName(), "openDataOutputStream", exc);
                throw exc;
            }
            catch(IAClientException exc)
            {
                mLog.logError(Level.SEVERE, this.getClass().getName(), "openDataOutputStream", exc);
                throw exc;
            }
            catch(IOException exc)
            {
                mLog.logError(Level.SEVERE, this.getClass().getName(), "openDataOutputStream", exc);
                throw exc;
            }
            catch(RuntimeException exc)
            {
                mLog.logError(Level.SEVERE, this.getClass().getName(), "openDataOutputStream", exc);
                throw exc;
            }
            finally
            {
                mLog.exiting(this.getClass().getName(), "openDataOutputStream", result);
            }
            return result;
        }
    }

    /**
     * Binary value that carries size, uncommitted size, compression id and content type taken from
     * the server data.
     */
    public final static class BinaryValue
            extends ComplexValue
    {
        private IAClientLogger mLog;
        private String mContentType;

        BinaryValue(@NotNull ReadOnlyProperty owner, @NotNull G1XmlTraffic.ReadPropertyValue data)
        {
            super(owner, data, data.getSize(), data.getUncommittedSize(), data.getCompressionId(), data.getValue());
            mLog = owner.getStub().getSession().getLog();
            mContentType = data.getContentType();
        }

        /**
         * Stand-alone binary value whose content type is used when the session creates its object.
         */
        BinaryValue(@NotNull IASession session, @NotNull String contentType)
        {
            super(session);
            mLog = session.getLog();
            mContentType = contentType;
        }

        @NotNull
        public String getContentType()
        {
            return mContentType;
        }

        @NotNull
        public InputStream openDataInputStream()
            throws LoginException, IAClientException, IOException
        {
            InputStream result = null;
            mLog.entering(this.getClass().getName(), "openDataInputStream");

            try
            {
                result = super.openDataInputStream();
            }
            catch(LoginException exc)
            {
                mLog.logError(Level.SEVERE, this.getClass().getName(), "openDataInputStream", exc);
                throw exc;
            }
            catch(IAClientException exc)
            {
                mLog.logError(Level.SEVERE, this.getClass().getName(), "openDataInputStream", exc);
                throw exc;
            }
            catch(IOException exc)
            {
                mLog.logError(Level.SEVERE, this.getClass().getName(), "openDataInputStream", exc);
                throw exc;
            }
            catch(RuntimeException exc)
            {
                mLog.logError(Level.SEVERE, this.getClass().getName(), "openDataInputStream", exc);
                throw exc;
            }
            finally
            {
                mLog.exiting(this.getClass().getName(), "openDataInputStream", result);
            }
            return result;
        }

        /**
         * Opens with the stored content type; errors are logged at SEVERE and rethrown.
         */
        @NotNull
        public OutputStream openDataOutputStream(boolean append)
            throws LoginException, IAClientException, IOException
        {
            OutputStream result = null;
            mLog.entering(this.getClass().getName(), "openDataOutputStream", append);

            try
            {
                result = super.openDataOutputStream(mContentType, append);
            }
            catch(LoginException exc)
            {
                mLog.logError(Level.SEVERE, this.getClass().getName(), "openDataOutputStream", exc);
                throw exc;
            }
            catch(IAClientException exc)
            {
                mLog.logError(Level.SEVERE, this.getClass().getName(), "openDataOutputStream", exc);
                throw exc;
            }
            catch(IOException exc)
            {
                mLog.logError(Level.SEVERE, this.getClass().getName(), "openDataOutputStream", exc);
                throw exc;
            }
            catch(RuntimeException exc)
            {
                mLog.logError(Level.SEVERE, this.getClass().getName(), "openDataOutputStream", exc);
                throw exc;
            }
            finally
            {
                mLog.exiting(this.getClass().getName(), "openDataOutputStream", result);
            }
            return result;
        }
    }

    /**
     * File value that adds a description with its own dirty flag, timestamps and runtime flags
     * from the data, and a local parent link that forms trees among the file values of one
     * property. Server-side clone, detach, move, convert and index requests are sent for this
     * single value.
     */
    public final static class FileValue
        extends ComplexValue
    {
        /**
         * Bit masks into the data's runtime flags; mMaskSigned is built from mMaskIndexed, and
         * both are read through getRuntimeFlags.
         */
        private static int mMaskIndexed = BitVector32.createMask();
        private static int mMaskSigned = BitVector32.createMask(mMaskIndexed);

        private IAClientLogger mLog;
        /**
         * Local parent link set through setParent; setValues sends the parent's id to the server,
         * while getParentId reports what the server data says.
         */
        private FileValue mParent = null;

        private String mContentType;
        private String mDescription;
        private boolean mDescriptionDirty = false;

        FileValue(@NotNull ReadOnlyProperty owner, @NotNull G1XmlTraffic.ReadPropertyValue data)
        {
            super(owner, data, data.getSize(), data.getUncommittedSize(), data.getCompressionId(), data.getValue());
            mLog = owner.getStub().getSession().getLog();
            mContentType = data.getContentType();
            mDescription = data.getDescription();

            // Carries a pending description change over when a value is rebuilt from property
            // data, because setValues stores isDescriptionDirty into each entry.
            mDescriptionDirty = data.isDescriptionDirty();
        }

        FileValue(@NotNull IASession session, @NotNull String contentType, String description)
        {
            super(session);
            mLog = session.getLog();
            mContentType = contentType;
            mDescription = description;
            // A new file value counts as modified, so move refuses it until it is stored.
            mDescriptionDirty = true;
        }

        /**
         * True after a description change or after writes through an output stream.
         */
        boolean isModified()
        {
            return (mDescriptionDirty || super.isModified());
        }

        public String getId()
        {
            return super.getValueId();
        }

        @NotNull
        public String getContentType()
        {
            return mContentType;
        }

        public String getDescription()
        {
            return mDescription;
        }

        /**
         * Rejects null and marks the description dirty even when the text is unchanged.
         */
        public void setDescription(@NotNull String value)
        {
            if(null == value)
                throw new NullPointerException("value is a null reference.");

            mDescription = value;
            mDescriptionDirty = true;
        }

        boolean isDescriptionDirty()
        {
            return mDescriptionDirty;
        }

        /**
         * Timestamps come from the server data; null for stand-alone values.
         */
        @Nullable
        public Calendar created()
        {
            return (null == getData()) ? null : getData().created();
        }

        @Nullable
        public Calendar modified()
        {
            return (null == getData()) ? null : getData().modified();
        }

        @Nullable
        public Calendar accessed()
        {
            return (null == getData()) ? null : getData().accessed();
        }

        /**
         * Uses zero flags when there is no data, so isIndexed and isSigned are false for
         * stand-alone values.
         */
        @NotNull
        private BitVector32 getRuntimeFlags()
        {
            return new BitVector32((null == getData()) ? 0 : getData().getRuntimeFlags());
        }

        public boolean isIndexed()
        {
            return getRuntimeFlags().getBit(mMaskIndexed);
        }

        public boolean isSigned()
        {
            return getRuntimeFlags().getBit(mMaskSigned);
        }

        @Nullable
        String getParentId()
        {
            return (null == getData()) ? null : getData().getParentValueId();
        }

        @Nullable
        public FileValue getParent()
        {
            return mParent;
        }

        void setParent(@Nullable FileValue parent)
        {
            mParent = parent;
        }

        @NotNull
        public InputStream openDataInputStream()
            throws LoginException, IAClientException, IOException
        {
            InputStream result = null;
            mLog.entering(this.getClass().getName(), "openDataInputStream");

            try
            {
                result = super.openDataInputStream();
            }
            catch(LoginException exc)
            {
                mLog.logError(Level.SEVERE, this.getClass().getName(), "openDataInputStream", exc);
                throw exc;
            }
            catch(IAClientException exc)
            {
                mLog.logError(Level.SEVERE, this.getClass().getName(), "openDataInputStream", exc);
                throw exc;
            }
            catch(IOException exc)
            {
                mLog.logError(Level.SEVERE, this.getClass().getName(), "openDataInputStream", exc);
                throw exc;
            }
            catch(RuntimeException exc)
            {
                mLog.logError(Level.SEVERE, this.getClass().getName(), "openDataInputStream", exc);
                throw exc;
            }
            finally
            {
                mLog.exiting(this.getClass().getName(), "openDataInputStream", result);
            }
            return result;
        }

        @NotNull
        public OutputStream openDataOutputStream(boolean append)
            throws LoginException, IAClientException, IOException
        {
            OutputStream result = null;
            mLog.entering(this.getClass().getName(), "openDataOutputStream", append);

            try
            {
                result = super.openDataOutputStream(mContentType, append);
            }
            catch(LoginException exc)
            {
                mLog.logError(Level.SEVERE, this.getClass().getName(), "openDataOutputStream", exc);
                throw exc;
            }
            catch(IAClientException exc)
            {
                mLog.logError(Level.SEVERE, this.getClass().getName(), "openDataOutputStream", exc);
                throw exc;
            }
            catch(IOException exc)
            {
                mLog.logError(Level.SEVERE, this.getClass().getName(), "openDataOutputStream", exc);
                throw exc;
            }
            catch(RuntimeException exc)
            {
                mLog.logError(Level.SEVERE, this.getClass().getName(), "openDataOutputStream", exc);
                throw exc;
            }
            finally
            {
                mLog.exiting(this.getClass().getName(), "openDataOutputStream", result);
            }
            return result;
        }

        /**
         * Asks the server to copy this value into a property of another entity; requires a
         * property-bound value on an open, stored entity and a live channel, and changes nothing
         * locally.
         */
        public void clone(@NotNull Entity target, @NotNull String targetPropertyName)
            throws IAClientException, IOException
        {
            mLog.entering(this.getClass().getName(), "clone", new Object[]{target, targetPropertyName});

            try
            {
                if(null == target)
                    throw new NullPointerException("target is a null reference.");

                if(null == targetPropertyName)
                    throw new NullPointerException("targetPropertyName is a null reference.");

                // A value with no owner at all is a new stand-alone value; one with only a
                // read-only owner is refused as read-only.
                if(null == getProperty())
                {
                    if(null == getReadOnlyProperty())
                        throw new IAClientException("ERR_FILEVALUE_NEW");
                    else
                        throw new IAClientException("ERR_FILEVALUE_READONLY");
                }

                // Holds the property's guard so the checks and the server request do not
                // interleave with other edits of the property.
                synchronized (getProperty().getGuard())
                {
                    if (getProperty().getOwner().isClosed())
                        throw new IAClientException("ERR_ENTITY_CLOSED");

                    if (getProperty().getOwner().isNew())
                        throw new IAClientException("ERR_ENTITY_NEW");

                    IAServerChannel serverChannel = getProperty().getOwner().getOwner();

                    if (false == serverChannel.isConnected())
                        throw new IAClientException("ERR_SESSION_DOWN");

                    serverChannel.binaryObjectManage(
                            G1XmlTraffic.FileValueAction.CLONE,
                            getProperty().getOwner().getHandle(),
                            getProperty().getName(),
                            target.getHandle(),
                            targetPropertyName,
                            Collections.singletonList(getValueId()));
                }
            }
            finally
            {
                mLog.exiting(this.getClass().getName(), "clone");
            }
        }

        /**
         * Breaks this value away from its parent. Every value of the property is collected, the
         * entry with this id must have a parent and loses it, DETACH is sent, and then the list is
         * stored back and this object's own parent is cleared.
         */
        public void detach()
            throws IAClientException, IOException
        {
            mLog.entering(this.getClass().getName(), "detach");

            try
            {
                if(null == getProperty())
                {
                    if(null == getReadOnlyProperty())
                        throw new IAClientException("ERR_FILEVALUE_NEW");
                    else
                        throw new IAClientException("ERR_FILEVALUE_READONLY");
                }

                synchronized (getProperty().getGuard())
                {
                    if (getProperty().getOwner().isClosed())
                        throw new IAClientException("ERR_ENTITY_CLOSED");

                    if (getProperty().getOwner().isNew())
                        throw new IAClientException("ERR_ENTITY_NEW");

                    if (getProperty().getOwner().isReadOnly())
                        throw new IAClientException("ERR_ENTITY_READONLY");

                    IAServerChannel serverChannel = getProperty().getOwner().getOwner();

                    if (false == serverChannel.isConnected())
                        throw new IAClientException("ERR_SESSION_DOWN");

                    List<FileValue> fileValues = null;
                    for(FileValue fileValue : getProperty().<FileValue>getValues(FileValue.class))
                    {
                        if(null == fileValues)
                            fileValues = new ArrayList<FileValue>();

                        fileValues.add(fileValue);

                        if(fileValue.getId().equals(getValueId()))
                        {
                            // A root value fails here, before any server request or local change.
                            if(null == fileValue.getParent())
                                throw new IAClientException("ERR_FILEVALUE_ROOT");

                            fileValue.setParent(null);
                        }
                    }

                    serverChannel.binaryObjectManage(
                            G1XmlTraffic.FileValueAction.DETACH,
                            getProperty().getOwner().getHandle(),
                            getProperty().getName(),
                            null,
                            null,
                            Collections.singletonList(getValueId()));

                    // Null only when the property holds no file values; otherwise setValues
                    // rewrites the entries, and the cleared parent becomes a null parent id.
                    if(null != fileValues)
                    {
                        getProperty().setValues(FileValue.class, fileValues);
                        setParent(null);
                    }
                }
            }
            finally
            {
                mLog.exiting(this.getClass().getName(), "detach");
            }
        }

        /**
         * Moves this root value to a property of another entity. Values that are modified or not
         * roots are refused, and after the server MOVE the property keeps every other value.
         */
        public void move(@NotNull Entity target, @NotNull String targetPropertyName)
            throws IAClientException, IOException
        {
            mLog.entering(this.getClass().getName(), "move", new Object[]{target, targetPropertyName});

            try
            {
                if(null == target)
                    throw new NullPointerException("target is a null reference.");

                if(null == targetPropertyName)
                    throw new NullPointerException("targetPropertyName is a null reference.");
                
                if(null == getProperty())
                {
                    if(null == getReadOnlyProperty())
                        throw new IAClientException("ERR_FILEVALUE_NEW");
                    else
                        throw new IAClientException("ERR_FILEVALUE_READONLY");
                }

                synchronized (getProperty().getGuard())
                {
                    // Checked first, so unsaved content or description blocks the move before any
                    // state check.
                    if (isModified())
                        throw new IAClientException("ERR_FILEVALUE_MODIFIED");

                    if (getProperty().getOwner().isClosed())
                        throw new IAClientException("ERR_ENTITY_CLOSED");

                    if (getProperty().getOwner().isNew())
                        throw new IAClientException("ERR_ENTITY_NEW");

                    if (getProperty().getOwner().isReadOnly())
                        throw new IAClientException("ERR_ENTITY_READONLY");

                    IAServerChannel serverChannel = getProperty().getOwner().getOwner();

                    if (false == serverChannel.isConnected())
                        throw new IAClientException("ERR_SESSION_DOWN");

                    List<FileValue> fileValues = new ArrayList<FileValue>();
                    for(FileValue fileValue : getProperty().<FileValue>getValues(FileValue.class))
                    {
                        // Each value with another id is kept; the entry for this id is dropped,
                        // and it must have no parent.
                        if(false == fileValue.getId().equals(getValueId()))
                            fileValues.add(fileValue);
                        else if(null != fileValue.getParent())
                            throw new IAClientException("ERR_FILEVALUE_NOTROOT");
                    }

                    serverChannel.binaryObjectManage(
                            G1XmlTraffic.FileValueAction.MOVE,
                            getProperty().getOwner().getHandle(),
                            getProperty().getName(),
                            target.getHandle(),
                            targetPropertyName,
                            Collections.singletonList(getValueId()));

                    getProperty().setValues(FileValue.class, fileValues);
                }
            }
            finally
            {
                mLog.exiting(this.getClass().getName(), "move");
            }
        }

        /**
         * Same as the other move, but the target is named by id kind and id and the request goes
         * through binaryObjectMove.
         */
        public void move(
                EntityIdKind targetIdKind,
                @NotNull String targetId, @NotNull String targetPropertyName)
            throws IAClientException, IOException
        {
            mLog.entering(this.getClass().getName(), "move", new Object[]{targetIdKind, targetId, targetPropertyName});

            try
            {
                if(null == targetId)
                    throw new NullPointerException("targetId is a null reference.");

                if(null == targetPropertyName)
                    throw new NullPointerException("targetPropertyName is a null reference.");

                if(null == getProperty())
                {
                    if(null == getReadOnlyProperty())
                        throw new IAClientException("ERR_FILEVALUE_NEW");
                    else
                        throw new IAClientException("ERR_FILEVALUE_READONLY");
                }

                synchronized (getProperty().getGuard())
                {
                    if (isModified())
                        throw new IAClientException("ERR_FILEVALUE_MODIFIED");

                    if (getProperty().getOwner().isClosed())
                        throw new IAClientException("ERR_ENTITY_CLOSED");

                    if (getProperty().getOwner().isNew())
                        throw new IAClientException("ERR_ENTITY_NEW");

                    if(getProperty().getOwner().isReadOnly())
                        throw new IAClientException("ERR_ENTITY_READONLY");

                    IAServerChannel serverChannel = getProperty().getOwner().getOwner();

                    if (false == serverChannel.isConnected())
                        throw new IAClientException("ERR_SESSION_DOWN");

                    List<FileValue> fileValues = new ArrayList<FileValue>();
                    for(FileValue fileValue : getProperty().<FileValue>getValues(FileValue.class))
                    {
                        if(false == fileValue.getId().equals(getValueId()))
                            fileValues.add(fileValue);
                        else if(null != fileValue.getParent())
                            throw new IAClientException("ERR_FILEVALUE_NOTROOT");
                    }

                    serverChannel.binaryObjectMove(
                            getProperty().getOwner().getHandle(),
                            getProperty().getName(),
                            targetIdKind, targetId, targetPropertyName,
                            Collections.singletonList(getValueId()));

                    getProperty().setValues(FileValue.class, fileValues);
                }
            }
            finally
            {
                mLog.exiting(this.getClass().getName(), "move");
            }
        }

        /**
         * Requests server conversion of this value; nothing changes locally.
         */
        public void queueForConvert()
            throws IAClientException, IOException
        {
            mLog.entering(this.getClass().getName(), "queueForConvert");

            try
            {
                if(null == getProperty())
                {
                    if(null == getReadOnlyProperty())
                        throw new IAClientException("ERR_FILEVALUE_NEW");
                    else
                        throw new IAClientException("ERR_FILEVALUE_READONLY");
                }

                synchronized (getProperty().getGuard())
                {
                    // The owner entity must not be in editing mode.
                    if (getProperty().getOwner().isClosed())
                        throw new IAClientException("ERR_ENTITY_CLOSED");

                    if (getProperty().getOwner().isNew())
                        throw new IAClientException("ERR_ENTITY_NEW");

                    if (getProperty().getOwner().isReadWrite())
                        throw new IAClientException("ERR_ENTITY_READWRITE");

                    IAServerChannel serverChannel = getProperty().getOwner().getOwner();

                    if (false == serverChannel.isConnected())
                        throw new IAClientException("ERR_SESSION_DOWN");

                    serverChannel.binaryObjectManage(
                            G1XmlTraffic.FileValueAction.CONVERT,
                            getProperty().getOwner().getHandle(),
                            getProperty().getName(),
                            null,
                            null,
                            Collections.singletonList(getValueId()));
                }
            }
            finally
            {
                mLog.exiting(this.getClass().getName(), "queueForConvert");
            }
        }

        /**
         * Requests server indexing of this value under the same state rules as queueForConvert.
         */
        public void queueForIndex()
            throws IAClientException, IOException
        {
            mLog.entering(this.getClass().getName(), "queueForIndex");

            try
            {
                if(null == getProperty())
                {
                    if(null == getReadOnlyProperty())
                        throw new IAClientException("ERR_FILEVALUE_NEW");
                    else
                        throw new IAClientException("ERR_FILEVALUE_READONLY");
                }

                synchronized (getProperty().getGuard())
                {
                    if (getProperty().getOwner().isClosed())
                        throw new IAClientException("ERR_ENTITY_CLOSED");

                    if (getProperty().getOwner().isNew())
                        throw new IAClientException("ERR_ENTITY_NEW");

                    if (getProperty().getOwner().isReadWrite())
                        throw new IAClientException("ERR_ENTITY_READWRITE");

                    IAServerChannel serverChannel = getProperty().getOwner().getOwner();

                    if (false == serverChannel.isConnected())
                        throw new IAClientException("ERR_SESSION_DOWN");

                    serverChannel.binaryObjectManage(
                            G1XmlTraffic.FileValueAction.INDEX,
                            getProperty().getOwner().getHandle(),
                            getProperty().getName(),
                            null,
                            null,
                            Collections.singletonList(getValueId()));
                }
            }
            finally
            {
                mLog.exiting(this.getClass().getName(), "queueForIndex");
            }
        }
    }

    /**
     * Entity this property belongs to; its channel carries every server request made here.
     */
    private Entity mOwner = null;
    /**
     * Set through setModified, which also marks the entity when it turns true.
     */
    private boolean mModified = false;
    /**
     * Null until edit; once present, every getter and mutator works on it instead of the inherited
     * read data.
     */
    private G1XmlTraffic.WriteProperty mWritableData = null;

    /**
     * Attribute namespace prefixes, combined with ATTR_DELIMITER into keys such as the sys:
     * namespace below.
     */
    public static final String ATTR_NS_SYSTEM = "sys";
    public static final String ATTR_NS_DELETE = "del";
    public static final String ATTR_NS_MOVE = "move";
    public static final String ATTR_NS_SECURITYCLASSCHANGE = "scc";
    public static final String ATTR_NS_PHYSICAL = "prm";
    public static final String ATTR_NS_IMPORT = "imp";
    public static final String ATTR_NS_TRANSFER = "trf";
    public static final String ATTR_NS_EMAIL = "eml";
    public static final String ATTR_NS_RETENTION = "ret";
    public static final String ATTR_NS_POLICY = "pol";
    public static final String ATTR_NS_HOLD = "hold";
    public static final String ATTR_NS_REVIEW = "rev";
    public static final String ATTR_NS_VERSIONING = "ver";

    public static final String ATTR_DELIMITER = ":";

    static final String ATTR_NAMESPACE_SYSTEM = ATTR_NS_SYSTEM+ATTR_DELIMITER;
    /**
     * Evaluates to "sys:ExternalIds".
     */
    static final String ATTR_SYS_EXTERNAL_IDS_KEY = ATTR_NAMESPACE_SYSTEM+"ExternalIds";

    /**
     * Evaluates to "sys:imp:", the prefix for the import keys that follow.
     */
    static final String ATTR_NAMESPACE_IMPORT = ATTR_NAMESPACE_SYSTEM+ATTR_NS_IMPORT+ATTR_DELIMITER;

    static final String ATTR_IMP_CLASSIFICATIONCODE_KEY = ATTR_NAMESPACE_IMPORT+"ClassificationCode";

    static final String ATTR_IMP_AUDITLOG_KEY = ATTR_NAMESPACE_IMPORT+"AuditLog";
    static final String ATTR_IMP_SYSTEMID_KEY = ATTR_NAMESPACE_IMPORT+"SystemId";
    static final String ATTR_IMP_IMPORTED_KEY = ATTR_NAMESPACE_IMPORT+"Imported";
    static final String ATTR_IMP_CREATED_KEY = ATTR_NAMESPACE_IMPORT+"Created";
    static final String ATTR_IMP_OPENED_KEY = ATTR_NAMESPACE_IMPORT+"Opened";
    static final String ATTR_IMP_CLOSED_KEY = ATTR_NAMESPACE_IMPORT+"Closed";
    static final String ATTR_IMP_PERMANENT_KEY = ATTR_NAMESPACE_IMPORT+"Permanent";
    static final String ATTR_IMP_PHYSICALSTATUSCHANGE_KEY = ATTR_NAMESPACE_IMPORT+"PhysicalStatusChange";
    static final String ATTR_IMP_EVIDENCE_KEY = ATTR_NAMESPACE_IMPORT+"Evidence";
    static final String ATTR_IMP_MOVEREASON_KEY = ATTR_NAMESPACE_IMPORT+"MoveReason";
    static final String ATTR_IMP_MOVEAGENT_KEY = ATTR_NAMESPACE_IMPORT+"MoveAgent";
    static final String ATTR_IMP_MOVEDATETIME_KEY = ATTR_NAMESPACE_IMPORT+"MoveDateTime";
    static final String ATTR_IMP_MOVECLASSIFICATIONCODE_KEY = ATTR_NAMESPACE_IMPORT+"MoveClassificationCode";

    /**
     * Patterns handed to XmlConvert.toString for DATE, TIME and DATE_TIME values in setValues.
     */
    public static final String XML_PATTERN_DATE = "yyyy-MM-ddZ";
    public static final String XML_PATTERN_TIME = "HH:mm:ssZ";
    public static final String XML_PATTERN_DATE_TIME = "yyyy-MM-ddTHH:mm:ssZ";

    private IAClientLogger mLog;

    /**
     * Copy constructor: the read data is copied into a new ReadProperty, and any writable data
     * gets its own WriteProperty built from the source's, so edits to the copy do not go through
     * the source's objects.
     */
    Property(@NotNull Property copy)
    {
        super(copy.mOwner, new G1XmlTraffic.ReadProperty(copy.getData()));

        mOwner = copy.mOwner;
        mLog = copy.mLog;

        // Flags
        mModified = copy.mModified;

        // Copy the writable data of the parent property.
        if(null != copy.mWritableData)
            mWritableData = new G1XmlTraffic.WriteProperty(copy.mWritableData);
    }

    /**
     * Wraps a copy of the given read data; the logger comes from entity, channel and then session.
     */
    Property(@NotNull Entity owner, @NotNull G1XmlTraffic.ReadProperty data)
    {
        super(owner, new G1XmlTraffic.ReadProperty(data));

        mOwner = owner;
        mLog = owner.getOwner().getParent().getLog();
    }

    @Nullable
    G1XmlTraffic.WriteProperty getWritableData()
    {
        synchronized(super.getGuard())
        {
            return mWritableData;
        }
    }

    /**
     * Only callable with mWritableData present; every caller checks it for null first.
     */
    @NotNull
    private BitVector64 getFlags()
    {
        return new BitVector64(mWritableData.getFlags());
    }

    @NotNull
    private BitVector32 getRuntimeFlags()
    {
        return new BitVector32(mWritableData.getRuntimeFlags());
    }

    boolean isModified()
    {
        synchronized(super.getGuard())
        {
            return mModified;
        }
    }

    /**
     * Setting true also marks the entity modified; setting false leaves the entity's flag alone.
     */
    void setModified(boolean value)
    {
        synchronized(super.getGuard())
        {
            mModified = value;

            if(mModified)
                mOwner.setModified(true);
        }
    }

    @NotNull
    public Entity getOwner()
    {
        synchronized(super.getGuard())
        {
            return mOwner;
        }
    }

    /**
     * Like the getters below, it prefers the edited copy when one exists, so a type change in
     * editing is seen at once.
     */
    public PropertyType getType()
    {
        synchronized(super.getGuard())
        {
            return (null == mWritableData) ?
                    super.getType() :
                    mWritableData.getType();
        }
    }

    public String getName()
    {
        synchronized(super.getGuard())
        {
            return (null == mWritableData) ?
                    super.getName() :
                    mWritableData.getName();
        }
    }

    /**
     * Flag getters read their bit from the writable data's 64-bit flags with the masks inherited
     * from ReadOnlyProperty.
     */
    public boolean isPublic()
    {
        synchronized(super.getGuard())
        {
            return (null == mWritableData) ?
                    super.isPublic() :
                    getFlags().getBit(super.mMaskPublic);
        }
    }

    public boolean isMultiValue()
    {
        synchronized(super.getGuard())
        {
            return (null == mWritableData) ?
                    super.isMultiValue() :
                    getFlags().getBit(super.mMaskMultiValue);
        }
    }
    public boolean isRequired()
    {
        synchronized(super.getGuard())
        {
            return (null == mWritableData) ?
                    super.isRequired() :
                    getFlags().getBit(super.mMaskRequired);
        }
    }

    public boolean isReadOnly()
    {
        synchronized(super.getGuard())
        {
            return (null == mWritableData) ?
                    super.isReadOnly() :
                    getFlags().getBit(super.mMaskReadOnly);
        }
    }

    public boolean isVersionable()
    {
        synchronized(super.getGuard())
        {
            return (null == mWritableData) ?
                    super.isVersionable() :
                    getFlags().getBit(super.mMaskVersionable);
        }
    }

    public boolean isInherited()
    {
        synchronized(super.getGuard())
        {
            return (null == mWritableData) ?
                    super.isInherited() :
                    getFlags().getBit(super.mMaskInherited);
        }
    }

    public boolean isAppendOnly()
    {
        synchronized(super.getGuard())
        {
            return (null == mWritableData) ?
                    super.isAppendOnly() :
                    getFlags().getBit(super.mMaskAppendOnly);
        }
    }

    public boolean isIncludedInAIP()
    {
        synchronized(super.getGuard())
        {
            return (null == mWritableData) ?
                    super.isIncludedInAIP() :
                    getFlags().getBit(super.mMaskIncludedInAIP);
        }
    }

    public boolean isNonEmpty()
    {
        synchronized(super.getGuard())
        {
            return (null == mWritableData) ?
                    super.isNonEmpty() :
                    getFlags().getBit(super.mMaskNonEmpty);
        }
    }

    public boolean isSearchable()
    {
        synchronized(super.getGuard())
        {
            return (null == mWritableData) ?
                    super.isSearchable() :
                    getFlags().getBit(super.mMaskSearchable);
        }
    }

    public boolean isUnique()
    {
        synchronized(super.getGuard())
        {
            return (null == mWritableData) ?
                    super.isUnique() :
                    getFlags().getBit(super.mMaskUnique);
        }
    }

    public boolean isPickList()
    {
        synchronized(super.getGuard())
        {
            return (null == mWritableData) ?
                    super.isPickList() :
                    getFlags().getBit(super.mMaskPickList);
        }
    }

    /**
     * Reads the runtime flags, not the definition flags, while editing.
     */
    public boolean areValuesInherited()
    {
        synchronized(super.getGuard())
        {
            return (null == mWritableData) ?
                    super.areValuesInherited() :
                    getRuntimeFlags().getBit(super.mMaskValuesInherited);
        }
    }

    /**
     * Updates the inherited-values bit in the writable copy's runtime flags; without a writable
     * copy the call has no effect.
     */
    public void setValuesInherited(boolean value)
    {
        synchronized(super.getGuard())
        {
            if(null != mWritableData)
            {
                BitVector32 runtimeFlags = getRuntimeFlags();
                runtimeFlags.setBit(super.mMaskValuesInherited, value);
                mWritableData.setRuntimeFlags(runtimeFlags.getData());
            }
        }
    }

    public PropertyReadOnlyKind getReadOnlyKind()
    {
        synchronized(super.getGuard())
        {
            return (null == mWritableData) ?
                    super.getReadOnlyKind() :
                    mWritableData.getReadOnlyKind();
        }
    }

    public int valueCount()
    {
        synchronized(super.getGuard())
        {
            return (null == mWritableData) ?
                    super.valueCount() :
                    mWritableData.valueCount();
        }
    }

    /**
     * Without a writable copy every read value counts as committed, so this returns the same count
     * as valueCount.
     */
    public int committedValueCount()
    {
        synchronized(super.getGuard())
        {
            return (null == mWritableData) ?
                    super.valueCount() :
                    mWritableData.committedValueCount();
        }
    }

    /**
     * Replaces the entry whose value string equals the given value's under the guard, after
     * switching into editing. Only the first match is replaced, and the property is marked
     * modified even when nothing matched.
     */
    void modifyValue(@NotNull G1XmlTraffic.ReadPropertyValue value)
        throws IAClientException
    {
        if(null == value)
            throw new NullPointerException("value is null a reference.");

        synchronized(super.getGuard())
        {
            edit();

            // Look for the value that is being modified.
            List<G1XmlTraffic.ReadPropertyValue> values = mWritableData.getValues();
            for(int i = 0; i < values.size(); i++)
            {
                if(values.get(i).getValue().equals(value.getValue()))
                {
                    values.set(i, value);
                    mWritableData.setValues(values);
                    break;
                }
            }

            setModified(true);
        }
    }

    /**
     * Edit Property.
     *
     * Start editing this Property value(s). Make a copy of the Property.
     *
     * @exception com.renlador.imisarc.client.IAClientException Failed to edit Property.
     */
    public void edit() throws IAClientException
    {
        synchronized(super.getGuard())
        {
            // Ignore repeated 'edit' commands.
            if(null == mWritableData)
            {
                // A read-only entity refuses editing outright.
                if(mOwner.isReadOnly())
                    throw new IAClientException("ERR_ENTITY_READONLY");

                // A read-only property can still be edited while its entity is new, for example to
                // set its first value.
                if((false == mOwner.isNew()) && (this.isReadOnly()))
                    throw new IAClientException("ERR_PROPERTY_READONLY");

                // Repeated calls keep this first copy, so pending edits survive.
                mWritableData = new G1XmlTraffic.WriteProperty(super.getData());
            }
        }
    }

    /**
     * Converts the raw entries into T through the base class, using the edited entries when a
     * writable copy exists.
     */
    @NotNull
    public <T> IReadOnlyList<T> getValues(@NotNull Class<T> type)
    {
        return super.getValues(type,
                getType(),
                (null == mWritableData) ? super.getData().getValues() : mWritableData.getValues());
    }

    /**
     * Replaces all values with the single value; for append-only properties it is appended after
     * the committed ones.
     */
    public <T> void setValue(@NotNull Class<T> type, @NotNull T value)
        throws IAClientException {
        setValues(type, Collections.singletonList(value));
    }

    /**
     * Serializes each value by the property type into a ReadPropertyValue and replaces the
     * writable list, keeping committed entries for append-only properties. Options are then reset
     * and the property marked modified.
     */
    public <T> void setValues(@NotNull Class<T> type, @NotNull List<T> values)
        throws IAClientException
    {
        if(null == values)
            throw new NullPointerException("values is a null reference.");

        synchronized(super.getGuard()) {
            // Ensure that the type of the supplied elements are of the same type with the property.
            typeCheck(type, getType());   // This generates the appropriate exception
            // Runs after the type check, so a type mismatch does not create a writable copy.
            edit();

            List<G1XmlTraffic.ReadPropertyValue> propertyValues = null;

            // The committed values of an AppendOnly property are kept.
            if (isAppendOnly())
            {
                // Example: 3 committed values and 2 new ones give a list sized 5, with the 3
                // committed entries copied first and the 2 new ones appended.
                propertyValues = new ArrayList<G1XmlTraffic.ReadPropertyValue>(values.size() + committedValueCount());
                List<G1XmlTraffic.ReadPropertyValue> existingValues = mWritableData.getValues();
                for (int i = 0; i < committedValueCount(); i++)
                    propertyValues.add(existingValues.get(i));
            } else
                propertyValues = new ArrayList<G1XmlTraffic.ReadPropertyValue>(values.size());

            PropertyType propertyType = getType();

            // Used to count the bytes of UTF-8 encoded strings.
            byte[] binStringValue = null;

            // Each element is cast to the Java type of the property type, so an element of another
            // class fails with a ClassCastException part way through, before the writable list is
            // replaced.
            for (T value : values) {
                String stringValue;
                long size;
                int compressionId;

                switch (propertyType) {
                    // Stored as the given string without any conversion.
                    case DIRECTORY_ENTITY:
                        propertyValues.add(
                                new G1XmlTraffic.ReadPropertyValue((String) value));
                        break;
                    case BOOL:
                        propertyValues.add(
                                new G1XmlTraffic.ReadPropertyValue(XmlConvert.toString(((Boolean) value).booleanValue())));
                        break;
                    case INT8:
                        propertyValues.add(
                                new G1XmlTraffic.ReadPropertyValue(XmlConvert.toString(((Byte) value).byteValue())));
                        break;
                    // Each unsigned type is carried in the next wider Java type: UINT8 as Short,
                    // UINT16 as Integer and UINT32 as Long.
                    case UINT8:
                    case INT16:
                        propertyValues.add(
                                new G1XmlTraffic.ReadPropertyValue(XmlConvert.toString(((Short) value).shortValue())));
                        break;
                    case UINT16:
                    case INT32:
                        propertyValues.add(
                                new G1XmlTraffic.ReadPropertyValue(XmlConvert.toString(((Integer) value).intValue())));
                        break;
                    case UINT32:
                    case INT64:
                        propertyValues.add(
                                new G1XmlTraffic.ReadPropertyValue(XmlConvert.toString(((Long) value).longValue())));
                        break;
                    // Types wider than 64 bits, and unsigned 64-bit values, are carried as
                    // BigInteger.
                    case UINT64:
                    case INT128:
                    case UINT128:
                        propertyValues.add(
                                new G1XmlTraffic.ReadPropertyValue(XmlConvert.toString((BigInteger) value)));
                        break;
                    case DOUBLE:
                        propertyValues.add(
                                new G1XmlTraffic.ReadPropertyValue(XmlConvert.toString(((Double) value).doubleValue())));
                        break;
                    case DATE:
                        propertyValues.add(
                                new G1XmlTraffic.ReadPropertyValue(
                                        XmlConvert.toString((Calendar) value, XML_PATTERN_DATE)));
                        break;
                    case TIME:
                        propertyValues.add(
                                new G1XmlTraffic.ReadPropertyValue(
                                        XmlConvert.toString((Calendar) value, XML_PATTERN_TIME)));
                        break;
                    case DATE_TIME:
                        propertyValues.add(
                                new G1XmlTraffic.ReadPropertyValue(
                                        XmlConvert.toString((java.util.Calendar) value, XML_PATTERN_DATE_TIME)));
                        break;
                    // The limit counts UTF-8 bytes, not characters: five copies of é take 10 bytes
                    // and pass, six take 12 and fail with the limit 10 as argument.
                    case STRING10:
                        stringValue = (String) value;

                        try {
                            binStringValue = stringValue.getBytes("UTF-8");
                        } catch (UnsupportedEncodingException exc) {
                            // UTF-8 encoding is supported by any JVM implementation.
                            throw new RuntimeException(exc);
                        }

                        if (10 < binStringValue.length)
                            throw new IAClientException("ERR_PROPERTY_VALUESTRING", 10);

                        propertyValues.add(
                                new G1XmlTraffic.ReadPropertyValue(stringValue));
                        break;
                    // Same byte-length check as STRING10, with 20 as the limit; the following
                    // cases use 30, 40, 50, 100 and 200.
                    case STRING20:
                        stringValue = (String) value;

                        try {
                            binStringValue = stringValue.getBytes("UTF-8");
                        } catch (UnsupportedEncodingException exc) {
                            // UTF-8 encoding is supported by any JVM implementation.
                            throw new RuntimeException(exc);
                        }

                        if (20 < binStringValue.length)
                            throw new IAClientException("ERR_PROPERTY_VALUESTRING", 20);

                        propertyValues.add(
                                new G1XmlTraffic.ReadPropertyValue(stringValue));
                        break;
                    case STRING30:
                        stringValue = (String) value;

                        try {
                            binStringValue = stringValue.getBytes("UTF-8");
                        } catch (UnsupportedEncodingException exc) {
                            // UTF-8 encoding is supported by any JVM implementation.
                            throw new RuntimeException(exc);
                        }

                        if (30 < binStringValue.length)
                            throw new IAClientException("ERR_PROPERTY_VALUESTRING", 30);

                        propertyValues.add(
                                new G1XmlTraffic.ReadPropertyValue(stringValue));
                        break;
                    case STRING40:
                        stringValue = (String) value;

                        try {
                            binStringValue = stringValue.getBytes("UTF-8");
                        } catch (UnsupportedEncodingException exc) {
                            // UTF-8 encoding is supported by any JVM implementation.
                            throw new RuntimeException(exc);
                        }

                        if (40 < binStringValue.length)
                            throw new IAClientException("ERR_PROPERTY_VALUESTRING", 40);

                        propertyValues.add(
                                new G1XmlTraffic.ReadPropertyValue(stringValue));
                        break;
                    case STRING50:
                        stringValue = (String) value;

                        try {
                            binStringValue = stringValue.getBytes("UTF-8");
                        } catch (UnsupportedEncodingException exc) {
                            // UTF-8 encoding is supported by any JVM implementation.
                            throw new RuntimeException(exc);
                        }

                        if (50 < binStringValue.length)
                            throw new IAClientException("ERR_PROPERTY_VALUESTRING", 50);

                        propertyValues.add(
                                new G1XmlTraffic.ReadPropertyValue(stringValue));
                        break;
                    case STRING100:
                        stringValue = (String) value;

                        try {
                            binStringValue = stringValue.getBytes("UTF-8");
                        } catch (UnsupportedEncodingException exc) {
                            // UTF-8 encoding is supported by any JVM implementation.
                            throw new RuntimeException(exc);
                        }

                        if (100 < binStringValue.length)
                            throw new IAClientException("ERR_PROPERTY_VALUESTRING", 100);

                        propertyValues.add(
                                new G1XmlTraffic.ReadPropertyValue(stringValue));
                        break;
                    case STRING200:
                        stringValue = (String) value;

                        try {
                            binStringValue = stringValue.getBytes("UTF-8");
                        } catch (UnsupportedEncodingException exc) {
                            // UTF-8 encoding is supported by any JVM implementation.
                            throw new RuntimeException(exc);
                        }

                        if (200 < binStringValue.length)
                            throw new IAClientException("ERR_PROPERTY_VALUESTRING", 200);

                        propertyValues.add(
                                new G1XmlTraffic.ReadPropertyValue(stringValue));
                        break;
                    // The reference is checked by decoding its type through IAObjectIdEncoder; any
                    // failure becomes ERR_PROPERTY_VALUEREFERENCE and the decoded type is not
                    // used.
                    case ENTITY_REFERENCE:
                        stringValue = (String) value;

                        // Ensure correct format of entity reference.
                        try {
                            IAObjectIdEncoder.getType(stringValue);
                        } catch (Throwable exc) {
                            throw new IAClientException("ERR_PROPERTY_VALUEREFERENCE");
                        }

                        propertyValues.add(
                                new G1XmlTraffic.ReadPropertyValue(stringValue));
                        break;
                    // All decimal scales are serialized the same way; the scale is not checked
                    // here.
                    case DECIMAL1:
                    case DECIMAL2:
                    case DECIMAL3:
                    case DECIMAL4:
                    case DECIMAL5:
                    case DECIMAL6:
                    case DECIMAL7:
                    case DECIMAL8:
                    case DECIMAL9:
                    case DECIMAL10:
                        propertyValues.add(
                                new G1XmlTraffic.ReadPropertyValue(XmlConvert.toString((BigDecimal) value)));
                        break;
                    // A StringMax value must already have a server object id and come from the
                    // same server channel as the entity; otherwise it is refused before the list
                    // changes.
                    case STRINGMAX:
                        StringMaxValue stringMaxValue = (StringMaxValue) value;

                        if (null == stringMaxValue.getValueId())
                            throw new IAClientException("ERR_PROPERTY_VALUESTREAM", PropertyType.STRINGMAX);

                        // The value must belong to the server channel of the owner entity.
                        if (stringMaxValue.getSession().getActiveClusterNode().getServerChannel() != mOwner.getOwner())
                            throw new IAClientException("ERR_PROPERTY_VALUEINSTANCE", PropertyType.STRINGMAX);

                        size = stringMaxValue.getSize();

                        // Same argument order as the FILE case below: an empty content type and no
                        // description, timestamps or parent, with -1 for an unknown size turned
                        // into null.
                        propertyValues.add(new G1XmlTraffic.ReadPropertyValue(
                                "",
                                null,
                                false,
                                (-1 == size) ? null : size,
                                stringMaxValue.getUncommittedSize(),
                                null,
                                null,
                                null,
                                -1,
                                null,
                                stringMaxValue.getValueId()));

                        break;

                    // Same checks as STRINGMAX; a -1 size or -1 compression id is sent as null.
                    case BINARY:
                        BinaryValue binaryValue = (BinaryValue) value;

                        if (null == binaryValue.getValueId())
                            throw new IAClientException("ERR_PROPERTY_VALUESTREAM", PropertyType.BINARY);

                        // The value must belong to the server channel of the owner entity.
                        if (binaryValue.getSession().getActiveClusterNode().getServerChannel() != mOwner.getOwner())
                            throw new IAClientException("ERR_PROPERTY_VALUEINSTANCE", PropertyType.BINARY);

                        size = binaryValue.getSize();

                        compressionId = binaryValue.getCompressionId();

                        propertyValues.add(
                                new G1XmlTraffic.ReadPropertyValue(
                                        binaryValue.getContentType(),
                                        null,
                                        false,
                                        (-1 == size) ? null : size,
                                        binaryValue.getUncommittedSize(),
                                        null,
                                        null,
                                        null,
                                        (-1 == compressionId) ? null : compressionId,
                                        null,
                                        binaryValue.getValueId()));

                        break;

                    // A file value also carries its description, the description dirty flag,
                    // timestamps and the id of its local parent link.
                    case FILE:
                        FileValue fileValue = (FileValue) value;

                        if (null == fileValue.getValueId())
                            throw new IAClientException("ERR_PROPERTY_VALUESTREAM", PropertyType.FILE);

                        // The value must belong to the server channel of the owner entity.
                        if (fileValue.getSession().getActiveClusterNode().getServerChannel() != mOwner.getOwner())
                            throw new IAClientException("ERR_PROPERTY_VALUEINSTANCE", PropertyType.FILE);

                        size = fileValue.getSize();

                        compressionId = fileValue.getCompressionId();

                        propertyValues.add(
                                new G1XmlTraffic.ReadPropertyValue(
                                        fileValue.getContentType(),
                                        fileValue.getDescription(),
                                        fileValue.isDescriptionDirty(),
                                        (-1 == size) ? null : size,
                                        fileValue.getUncommittedSize(),
                                        fileValue.created(),
                                        fileValue.modified(),
                                        fileValue.accessed(),
                                        (-1 == compressionId) ? null : compressionId,
                                        (null == fileValue.getParent()) ? null : fileValue.getParent().getId(),
                                        fileValue.getValueId()));

                        break;
                }
            }

            // Replacing the values also clears the options, which drops any BREAK_INHERITANCE set
            // earlier by clearValues.
            mWritableData.setValues(propertyValues);
            mWritableData.setOptions(EnumSet.<G1XmlTraffic.WritePropertyOptions>noneOf(G1XmlTraffic.WritePropertyOptions.class));

            setModified(true);
        }
    }

    /**
     * Asks the server to copy the listed file values into another entity's property. The entity
     * must not be in editing mode, and each listed id must match exactly one value of this
     * property.
     */
    public void cloneValues(
            Entity target, String targetPropertyName, @NotNull Collection<String> fileValueIds)
        throws IAClientException, IOException
    {
        mLog.entering(this.getClass().getName(), "cloneValues", new Object[]{target, targetPropertyName, fileValueIds});

        try
        {
            if(null == target)
                throw new NullPointerException("target is a null reference.");

            if(null == targetPropertyName)
                throw new NullPointerException("targetPropertyName is a null reference.");

            if(null == fileValueIds)
                throw new NullPointerException("fileValueIds is a null reference.");

            synchronized(super.getGuard())
            {
                if(PropertyType.FILE != getType())
                    throw new IAClientException("ERR_PROPERTY_NOTFILEVALUE");

                if(mOwner.isClosed())
                    throw new IAClientException("ERR_ENTITY_CLOSED");

                if(mOwner.isNew())
                    throw new IAClientException("ERR_ENTITY_NEW");

                if (mOwner.isReadWrite())
                    throw new IAClientException("ERR_ENTITY_READWRITE");

                IAServerChannel serverChannel = mOwner.getOwner();

                if (false == serverChannel.isConnected())
                    throw new IAClientException("ERR_SESSION_DOWN");

                // Example: a property holding two entries with id x and the request [x] fails on
                // the second removal with ERR_FILEVALUE_DUPLICATEID; the request [x, x] against
                // one x leaves an x behind and fails with ERR_FILEVALUE_INVID.
                List<String> ids = new ArrayList<String>(fileValueIds);

                for (FileValue fileValue : getValues(FileValue.class))
                {
                    if(false == fileValueIds.contains(fileValue.getId()))
                        continue;

                    if(false == ids.remove(fileValue.getId()))
                        throw new IAClientException("ERR_FILEVALUE_DUPLICATEID");
                }

                // Ids that match no value remain in the list, and the first one is reported.
                if (0 < ids.size())
                    throw new IAClientException("ERR_FILEVALUE_INVID", ids.get(0));

                serverChannel.binaryObjectManage(
                        G1XmlTraffic.FileValueAction.CLONE,
                        mOwner.getHandle(),
                        getName(),
                        target.getHandle(),
                        targetPropertyName,
                        fileValueIds);
            }
        }
        finally
        {
            mLog.exiting(this.getClass().getName(), "cloneValues");
        }
    }

    /**
     * Breaks each listed value away from its parent. Every value is collected, each listed one
     * must be found once and must have a parent, DETACH is sent, and the list with the cleared
     * parents is stored back.
     */
    public void detachValues(@NotNull Collection<String> fileValueIds)
        throws IAClientException, IOException
    {
        mLog.entering(this.getClass().getName(), "detachValues", fileValueIds);

        try
        {
            if(null == fileValueIds)
                throw new NullPointerException("fileValueIds is a null reference.");

            synchronized(super.getGuard())
            {
                if(PropertyType.FILE != getType())
                    throw new IAClientException("ERR_PROPERTY_NOTFILEVALUE");

                // Switching into editing first makes the writable copy that setValues at the end
                // relies on; for a read-only entity edit already throws ERR_ENTITY_READONLY.
                edit();

                // Ensure that owner entity is in editable state.
                if(mOwner.isClosed())
                    throw new IAClientException("ERR_ENTITY_CLOSED");

                if(mOwner.isNew())
                    throw new IAClientException("ERR_ENTITY_NEW");

                if(mOwner.isReadOnly())
                    throw new IAClientException("ERR_ENTITY_READONLY");

                IAServerChannel serverChannel = mOwner.getOwner();

                if (false == serverChannel.isConnected())
                    throw new IAClientException("ERR_SESSION_DOWN");

                List<String> ids = new ArrayList<String>(fileValueIds);

                List<FileValue> fileValues = null;
                for(FileValue fileValue : getValues(FileValue.class))
                {
                    if(null == fileValues)
                        fileValues = new ArrayList<FileValue>();

                    fileValues.add(fileValue);

                    if(false == fileValueIds.contains(fileValue.getId()))
                        continue;

                    if(false == ids.remove(fileValue.getId()))
                        throw new IAClientException("ERR_FILEVALUE_DUPLICATEID");

                    // A listed root value fails the whole call before the server request, although
                    // parents cleared earlier in this loop stay cleared on those objects.
                    if(null == fileValue.getParent())
                        throw new IAClientException("ERR_FILEVALUE_ROOT");

                    fileValue.setParent(null);
                }

                if (0 < ids.size())
                    throw new IAClientException("ERR_FILEVALUE_INVID", ids.get(0));

                serverChannel.binaryObjectManage(
                        G1XmlTraffic.FileValueAction.DETACH,
                        mOwner.getHandle(),
                        getName(),
                        null,
                        null,
                        fileValueIds);

                // Store the values with their updated parents.
                if (null != fileValues)
                    setValues(FileValue.class, fileValues);
            }
        }
        finally
        {
            mLog.exiting(this.getClass().getName(), "detachValues");
        }
    }

    /**
     * Moves the listed root values, and with them their descendants, to another entity's property,
     * then keeps only the values whose tree stays behind.
     */
    public void moveValues(
            @NotNull Entity target, @NotNull String targetPropertyName, @NotNull Collection<String> fileValueIds)
        throws IAClientException, IOException
    {
        mLog.entering(this.getClass().getName(), "moveValues", new Object[]{target, targetPropertyName, fileValueIds});

        try
        {
            if(null == target)
                throw new NullPointerException("target is a null reference.");

            if(null == targetPropertyName)
                throw new NullPointerException("targetPropertyName is a null reference.");

            if(null == fileValueIds)
                throw new NullPointerException("fileValueIds is a null reference.");

            synchronized(super.getGuard())
            {
                if(PropertyType.FILE != getType())
                    throw new IAClientException("ERR_PROPERTY_NOTFILEVALUE");

                edit();

                // Ensure that owner entity is in editable state.
                if(mOwner.isClosed())
                    throw new IAClientException("ERR_ENTITY_CLOSED");

                if(mOwner.isNew())
                    throw new IAClientException("ERR_ENTITY_NEW");

                if(mOwner.isReadOnly())
                    throw new IAClientException("ERR_ENTITY_READONLY");

                IAServerChannel serverChannel = mOwner.getOwner();

                if (false == serverChannel.isConnected())
                    throw new IAClientException("ERR_SESSION_DOWN");

                // Look for the values, within the local copy of the property, that are not provided
                // to be moved (i.e. the ones that will not be moved).
                List<String> ids = new ArrayList<String>(fileValueIds);

                List<FileValue> fileValues = new ArrayList<FileValue>();
                FileValue root;
                for(FileValue fileValue : getValues(FileValue.class))
                {
                    // Example: root A with child B. The request [A] removes both A and B from the
                    // kept list. The request [B] keeps B because its root stays, leaves B
                    // unmatched and fails with ERR_FILEVALUE_INVID. The request [A, B] fails with
                    // ERR_FILEVALUE_NOTROOT.
                    root = fileValue.getParent();

                    if(null != root)
                    {
                        // Walks up the parent links to the top of the tree.
                        while(null != root.getParent())
                            root = root.getParent();

                        if (false == fileValueIds.contains(root.getId()))
                            // The root of this value is not included in the values that are moved.
                            fileValues.add(fileValue);
                        else if(fileValueIds.contains(fileValue.getId()))
                            // The root of this value is moved and this value is moved as well!
                            throw new IAClientException("ERR_FILEVALUE_NOTROOT");
                    }
                    else if(false == fileValueIds.contains(fileValue.getId()))
                        // This value is not included in the values that are moved.
                        fileValues.add(fileValue);
                    else if(false == ids.remove(fileValue.getId()))
                        throw new IAClientException("ERR_FILEVALUE_DUPLICATEID");
                    else if (fileValue.isModified())
                        throw new IAClientException("ERR_FILEVALUE_MODIFIED");

                    // The values that are moved are removed from the source property.
                }

                if (0 < ids.size())
                    throw new IAClientException("ERR_FILEVALUE_INVID", ids.get(0));

                serverChannel.binaryObjectManage(
                        G1XmlTraffic.FileValueAction.MOVE,
                        mOwner.getHandle(),
                        getName(),
                        target.getHandle(),
                        targetPropertyName,
                        fileValueIds);

                // Keep only the values that are not moved.
                setValues(FileValue.class, fileValues);
            }
        }
        finally
        {
            mLog.exiting(this.getClass().getName(), "moveValues");
        }
    }

    /**
     * Same selection rules as the other moveValues; the target is named by id kind and id and the
     * request goes through binaryObjectMove.
     */
    public void moveValues(
            EntityIdKind targetIdKind, @NotNull String targetId,
            @NotNull String targetPropertyName, @NotNull Collection<String> fileValueIds)
        throws IAClientException, IOException
    {
        mLog.entering(this.getClass().getName(), "moveValues", new Object[]{targetIdKind, targetId, targetPropertyName, fileValueIds});

        try
        {
            if(null == targetId)
                throw new NullPointerException("targetId is a null reference.");

            if(null == targetPropertyName)
                throw new NullPointerException("targetPropertyName is a null reference.");

            if(null == fileValueIds)
                throw new NullPointerException("fileValueIds is a null reference.");

            synchronized(super.getGuard())
            {
                if(PropertyType.FILE != getType())
                    throw new IAClientException("ERR_PROPERTY_NOTFILEVALUE");

                edit();

                // Ensure that owner entity is in editable state.
                if(mOwner.isClosed())
                    throw new IAClientException("ERR_ENTITY_CLOSED");

                if(mOwner.isNew())
                    throw new IAClientException("ERR_ENTITY_NEW");

                if(mOwner.isReadOnly())
                    throw new IAClientException("ERR_ENTITY_READONLY");

                IAServerChannel serverChannel = mOwner.getOwner();

                if (false == serverChannel.isConnected())
                    throw new IAClientException("ERR_SESSION_DOWN");

                // Look for the values, within the local copy of the property, that are not provided
                // to be moved (i.e. the ones that will not be moved).
                List<String> ids = new ArrayList<String>(fileValueIds);

                List<FileValue> fileValues = new ArrayList<FileValue>();
                FileValue root;
                for(FileValue fileValue : getValues(FileValue.class))
                {
                    root = fileValue.getParent();

                    if(null != root)
                    {
                        while(null != root.getParent())
                            root = root.getParent();

                        if (false == fileValueIds.contains(root.getId()))
                            // The root of this value is not included in the values that are moved.
                            fileValues.add(fileValue);
                        else if(fileValueIds.contains(fileValue.getId()))
                            // The root of this value is moved and this value is moved as well!
                            throw new IAClientException("ERR_FILEVALUE_NOTROOT");
                    }
                    else if(false == fileValueIds.contains(fileValue.getId()))
                        // This value is not included in the values that are moved.
                        fileValues.add(fileValue);
                    else if(false == ids.remove(fileValue.getId()))
                        throw new IAClientException("ERR_FILEVALUE_DUPLICATEID");
                    else if (fileValue.isModified())
                        throw new IAClientException("ERR_FILEVALUE_MODIFIED");

                    // The values that are moved are removed from the source property.
                }

                if (0 < ids.size())
                    throw new IAClientException("ERR_FILEVALUE_INVID", ids.get(0));

                serverChannel.binaryObjectMove(
                        mOwner.getHandle(),
                        getName(),
                        targetIdKind,
                        targetId,
                        targetPropertyName,
                        fileValueIds);

                // Keep only the values that are not moved.
                setValues(FileValue.class, fileValues);
            }
        }
        finally
        {
            mLog.exiting(this.getClass().getName(), "moveValues");
        }
    }

    /**
     * Requests server conversion of the listed values after the same exact-match id checks as
     * cloneValues; nothing changes locally.
     */
    public void queueValuesForConvert(@NotNull Collection<String> fileValueIds)
        throws IAClientException, IOException
    {
        mLog.entering(this.getClass().getName(), "queueValuesForConvert", fileValueIds);

        try
        {
            if(null == fileValueIds)
                throw new NullPointerException("fileValueIds is a null reference.");

            synchronized(super.getGuard())
            {
                if (PropertyType.FILE != getType())
                    throw new IAClientException("ERR_PROPERTY_NOTFILEVALUE");

                if (mOwner.isClosed())
                    throw new IAClientException("ERR_ENTITY_CLOSED");

                if (mOwner.isNew())
                    throw new IAClientException("ERR_ENTITY_NEW");

                if (mOwner.isReadWrite())
                    throw new IAClientException("ERR_ENTITY_READWRITE");

                IAServerChannel serverChannel = mOwner.getOwner();

                if (false == serverChannel.isConnected())
                    throw new IAClientException("ERR_SESSION_DOWN");

                List<String> ids = new ArrayList<String>(fileValueIds);
                for (FileValue fileValue : getValues(FileValue.class))
                {
                    if(false == fileValueIds.contains(fileValue.getId()))
                        continue;

                    if(false == ids.remove(fileValue.getId()))
                        throw new IAClientException("ERR_FILEVALUE_DUPLICATEID");
                }

                if (0 < ids.size())
                    throw new IAClientException("ERR_FILEVALUE_INVID", ids.get(0));

                serverChannel.binaryObjectManage(
                        G1XmlTraffic.FileValueAction.CONVERT,
                        mOwner.getHandle(),
                        getName(),
                        null,
                        null,
                        fileValueIds);
            }
        }
        finally
        {
            mLog.exiting(this.getClass().getName(), "queueValuesForConvert");
        }
    }

    /**
     * Requests server indexing of the listed values under the same state and id rules as
     * queueValuesForConvert.
     */
    public void queueValuesForIndex(@NotNull Collection<String> fileValueIds)
        throws IAClientException, IOException
    {
        mLog.entering(this.getClass().getName(), "queueValuesForIndex", fileValueIds);

        try
        {
            if(null == fileValueIds)
                throw new NullPointerException("fileValueIds is a null reference.");

            synchronized(super.getGuard())
            {
                if(PropertyType.FILE != getType())
                    throw new IAClientException("ERR_PROPERTY_NOTFILEVALUE");

                if(mOwner.isClosed())
                    throw new IAClientException("ERR_ENTITY_CLOSED");

                if(mOwner.isNew())
                    throw new IAClientException("ERR_ENTITY_NEW");

                if (mOwner.isReadWrite())
                    throw new IAClientException("ERR_ENTITY_READWRITE");

                IAServerChannel serverChannel = mOwner.getOwner();

                if (false == serverChannel.isConnected())
                    throw new IAClientException("ERR_SESSION_DOWN");

                List<String> ids = new ArrayList<String>(fileValueIds);
                for(FileValue fileValue : getValues(FileValue.class))
                {
                    if(false == fileValueIds.contains(fileValue.getId()))
                        continue;

                    if(false == ids.remove(fileValue.getId()))
                        throw new IAClientException("ERR_FILEVALUE_DUPLICATEID");
                }

                if (0 < ids.size())
                    throw new IAClientException("ERR_FILEVALUE_INVID", ids.get(0));

                serverChannel.binaryObjectManage(
                        G1XmlTraffic.FileValueAction.INDEX,
                        mOwner.getHandle(),
                        getName(),
                        null,
                        null,
                        fileValueIds);
            }
        }
        finally
        {
            mLog.exiting(this.getClass().getName(), "queueValuesForIndex");
        }
    }

    /**
     * Takes no lock itself; both callers hold the guard. Append-only properties keep their
     * committed entries, while all others lose every value and get their inherited flag set from
     * the argument. The options say whether inheritance is broken.
     */
    void clearValues(boolean resetToInheritedValues)
        throws IAClientException
    {
        edit();

        // The committed values of an AppendOnly property are kept.
        if (isAppendOnly())
        {
            List<G1XmlTraffic.ReadPropertyValue> existingValues = new ArrayList<G1XmlTraffic.ReadPropertyValue>(committedValueCount());
            for (int i = 0; i < committedValueCount(); i++)
                existingValues.add(mWritableData.getValues().get(i));

            mWritableData.setValues(existingValues);

            setModified(true);
        } else
        {
            mWritableData.setValues(null);

            // Example: on a new entity, resetting to inherited values gives setModified(false); on
            // a stored entity, or when inheritance is broken, the property is marked modified.
            setModified((false == mOwner.isNew()) || false == resetToInheritedValues);
            setValuesInherited(resetToInheritedValues);
        }

        // Resetting sends no options; clearing without reset asks the server to break inheritance.
        // A later setValues clears these options again.
        mWritableData.setOptions(
                (resetToInheritedValues) ?
                        EnumSet.<G1XmlTraffic.WritePropertyOptions>noneOf(G1XmlTraffic.WritePropertyOptions.class) :
                        EnumSet.<G1XmlTraffic.WritePropertyOptions>of(G1XmlTraffic.WritePropertyOptions.BREAK_INHERITANCE));
    }

    /**
     * Clears and resets to inherited values without checking whether the property is inherited.
     */
    public void clear()
        throws IAClientException
    {
        synchronized(super.getGuard())
        {
            clearValues(true);
        }
    }

    /**
     * Lets the caller choose between resetting and breaking inheritance, which makes sense only
     * for inherited properties, so others are refused.
     */
    public void clear(boolean resetToInheritedValues)
        throws IAClientException
    {
        synchronized(super.getGuard())
        {
            if (false == isInherited())
                throw new IAClientException("ERR_PROPERTY_NOTINHERITED");

            clearValues(resetToInheritedValues);
        }
    }
}
