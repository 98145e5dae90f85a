package com.renlador.imisarc.client;

import com.renlador.IAutoCloseable;
import com.renlador.annotation.NotNull;
import com.renlador.io.BufferedInputStream;
import com.renlador.io.LittleEndianDataInputStream;
import com.renlador.io.LittleEndianDataOutputStream;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Level;
import javax.security.auth.login.LoginException;

class IAServerChannel implements IAutoCloseable {

	/** The connection state of the server channel.*/
	public enum State {
		DISCONNECTED,
		CONNECTED,
		AUTHENTICATED
	}

	private class IAObjectDataOutputStream extends com.renlador.io.BufferedOutputStream {

		/** The {@link IAObject} instance the output stream is attached to.*/
		private final IAObject mOwner;

		/**The current position within the {@link IAObject} data.*/private long mObjectPosition;
		/**
		 * Once set, every operation except close() throws IOException. close() does nothing on a
		 * second call.
		 */
		private boolean mClosed;

		//~Construstors-----------------------------------------------------------------------------
		
		public IAObjectDataOutputStream(@NotNull final IAObject owner, int bufSize) {
			super(bufSize);
			if(null == owner) throw new NullPointerException("owner is a null reference.");
			mOwner = owner;
			mObjectPosition = 0L;
			mClosed = false;
		}

		//~Interface Methods & Overriders-----------------------------------------------------------

		/*
		 * @see java.lang.Object#finalize()
		 */
		@Override
		protected void finalize() throws Throwable {
			// A stream dropped without close() still flushes and invalidates its owner. Errors are
			// ignored because a finalizer must not throw.
			if(!mClosed) {
				try { close(); } catch (Throwable ign) {}
			}
			super.finalize();
		}
		
		public synchronized long getPosition() {
			// This is the logical write position including unflushed bytes. getObjectPosition()
			// gives the server-side position instead.
			return super.pos;
		}
		
		public synchronized long getObjectPosition() throws IOException {
			if(mClosed) throw new IOException("Stream is closed.");
			return mObjectPosition;
		}

		public boolean isDirty() {
			return super.isDirty;
		}
		
		public void setDirty(boolean value) {
			super.isDirty = value;
		}

		/* (non-Javadoc)
		 * @see com.renlador.io.BufferedOutputStream#flushBuffer()
		 */
		@Override
		protected void flushBuffer() throws IOException {
			mOwner.getLog().entering(getClass().getName(), "flushBuffer");
			try {
				if(mOwner.isClosed()) {
					throw new IAClientException("ERR_OBJECT_CLOSED");
				}
				if(null == mOwner.getServerChannel()) {
					throw new IAClientException("ERR_SRVCHAN_CONNECTION");
				}
				else if(!mOwner.getServerChannel().isConnected()) {
					mOwner.disconnect();
					throw new IAClientException("ERR_SRVCHAN_CONNECTION");
				}
				if(0 < super.bufCount) {
					// Bytes in the buffer start at object offset pos - bufCount, so the server is
					// moved there first when its position differs, as after a seek. For example,
					// with pos 1000 and bufCount 200 the buffer starts at 800, and a server
					// position of 500 causes a seek to 800 before the write.
					if(mObjectPosition!=super.pos-super.bufCount) {
						mObjectPosition = mOwner.getServerChannel().objectSeek(mOwner.getHandle(), (int)(super.pos-super.bufCount), SeekOrigin.FORIG_BEGIN);
					}
					// The server position advances by the byte count the server reports as
					// written, and the buffer is then emptied for the next batch.
					mObjectPosition += mOwner.getServerChannel().objectWrite(mOwner.getHandle(), super.buf, 0, super.bufCount);
					super.bufCount = 0;
				}
			}
			catch(IOException ioe) {
				mOwner.getLog().logEntry(Level.FINEST, getClass().getName(), "flushBuffer", "Connection to server ({0}, {1}) is broken (Reason: {2}).", new Object[] {mOwner.getServerChannel().getNode().getSocketAddress().getAddress().getHostAddress(),Integer.toString(mOwner.getServerChannel().getNode().getSocketAddress().getPort()), ioe.getMessage()});		
				mOwner.getLog().logError(Level.FINER, getClass().getName(), "flushBuffer", ioe);
				throw ioe;
			}
			catch(Throwable t) {
				final IOException ioe = new IOException("Failed to flush the write buffer.");
				ioe.initCause(t);
				mOwner.getLog().logError(Level.FINER, getClass().getName(), "flushBuffer", ioe);
				throw ioe;
			}
			finally { mOwner.getLog().exiting(getClass().getName(), "flushBuffer"); }
		}

		/* (non-Javadoc)
		 * @see com.renlador.io.BufferedOutputStream#write(int)
		 */
		@Override
		public synchronized void write(final int b) throws IOException {
			mOwner.getLog().entering(getClass().getName(), "write", b);
			try { if(mClosed) throw new IOException("Stream is closed."); super.write(b); }
			finally { mOwner.getLog().exiting(getClass().getName(), "write"); }
		}

		/* (non-Javadoc)
		 * @see com.renlador.io.BufferedOutputStream#write(byte[])
		 */
		@Override
		public synchronized void write(@NotNull final byte[] b) throws IOException {
			mOwner.getLog().entering(getClass().getName(), "write", b);
			try {
				if(mClosed) throw new IOException("Stream is closed.");
				if(null == b) throw new NullPointerException("b is a null reference.");
				// The call goes through the checked three-argument overload; the monitor is
				// reentrant, so the lock stays held.
				write(b, 0, b.length);
			}
			finally { mOwner.getLog().exiting(getClass().getName(), "write"); }
		}

		/* (non-Javadoc)
		 * @see com.renlador.io.BufferedOutputStream#write(byte[], int, int)
		 */
		@Override
		public synchronized void write(@NotNull final byte[] b, final int off, final int len) throws IOException {
			mOwner.getLog().entering(getClass().getName(), "write", new Object[] {b, off, len});
			try {
				if(mClosed) throw new IOException("Stream is closed.");
				if(null == b) throw new NullPointerException("b is a null reference.");
				if(0 > off) throw new IndexOutOfBoundsException("off is negative.");
				if(0 > len) throw new IndexOutOfBoundsException("len is negative.");
				if(off+len  > b.length) throw new IndexOutOfBoundsException("off+len is greater than the length of b.");
				super.write(b, off, len);
			}
			finally { mOwner.getLog().exiting(getClass().getName(), "write"); }
		}

		/* (non-Javadoc)
		 * @see com.renlador.io.BufferedOutputStream#flush()
		 */
		@Override
		public synchronized void flush() throws IOException {
			mOwner.getLog().entering(getClass().getName(), "flush");
			try {
				if(mClosed) throw new IOException("Stream is closed.");
				super.flush();
			}
			finally { mOwner.getLog().exiting(getClass().getName(), "flush"); }
		}

		/* (non-Javadoc)
		 * @see com.renlador.io.BufferedOutputStream#close()
		 */
		@Override
		public synchronized void close() throws IOException {
			mOwner.getLog().entering(getClass().getName(), "close");
			try {
				if(!mClosed) {
					// Flush errors are ignored so that the owner is still invalidated and the
					// stream still marked closed.
					try { flush(); }
					catch(Throwable ign) {}
					synchronized(mOwner) {
						// The owner learns the final server position after the last flush, under
						// the owner's lock.
						mOwner.invalidate(mObjectPosition);
					}
					mClosed = true;
					super.close();
				}
			}
			finally { mOwner.getLog().exiting(getClass().getName(), "close"); }
		}

	}

	private class AuditQueryDataInputStream extends BufferedInputStream {

		/** The server channel the input stream is attached to.*/
		private IAServerChannel mOwner;

		/** The {@link IAClientLogger} instance of the server channel the audit query is running in.*/
		private IAClientLogger mLog;

		/**The audit query handle as returned by the server.*/private int mHandle;
		
		/**The current position within the audit query data.*/private long mAuditQueryPosition;

		private boolean mClosed;

		//~Construstors-----------------------------------------------------------------------------
		
		AuditQueryDataInputStream(final IAServerChannel owner, final int handle, final int size, final int bufSize) {
			super(size, bufSize);
			mOwner = owner;
			mLog = mOwner.getLog();
			mHandle = handle;
			super.size = size;
			mAuditQueryPosition = 0L;
			mClosed = false;
			// The stream registers itself with the channel while being built; detach() is what
			// unregisters it.
			mOwner.addAuditQueryDataInputStream(this);
		}

		//~Interface Methods & Overriders-----------------------------------------------------------

		/*
		 * @see java.lang.Object#finalize()
		 */
		@Override
		protected void finalize() throws Throwable {
			if(!mClosed) {
				try { close(); } catch (Throwable ign) {}
			}
			super.finalize();
		}
		
		void detach() {
			// The owner is taken and cleared in one step, so the channel removes this stream at
			// most once. Later calls find a null owner and do nothing.
			IAServerChannel owner = null; synchronized(this) { if(null!=mOwner) { owner = mOwner; mOwner = null; } }
			if(null!=owner) owner.removeAuditQueryDataInputStream(this);
		}

		/**
		 * Returns the audit query handle.
		 * <p>
		 * <b>NOTE:</b> This method does not perform any synchronization. It has to be carried out by the caller.
		 * </p>
		 * @return
		 * The audit query handle.
		 */
		int getHandle() {
			return mHandle;
		}
		
		/* (non-Javadoc)
		 * @see com.renlador.io.BufferedInputStream#fillBuffer()
		 */
		@Override
		protected void fillBuffer() throws IOException {
			mLog.entering(this.getClass().getName(), "fillBuffer");
			try {
				// A null owner means the stream is already detached. A disconnected owner detaches
				// the stream before the error is raised.
				if((null == mOwner) || !mOwner.isConnected()) {
					detach();
					throw new IAClientException("ERR_SRVCHAN_CONNECTION");
				}
				// The server is repositioned only when the superclass asks for a seek and the
				// server offset differs from pos. Sequential reads skip the round trip.
				if(super.needsSeek && (mAuditQueryPosition != pos)) {
					mAuditQueryPosition = IAServerChannel.this.objectSeek(mHandle, (int)pos, SeekOrigin.FORIG_BEGIN);
					super.needsSeek = false;
				}
				// The buffer holds however many bytes the server returns, and reading restarts at
				// its first byte.
				bufCount = IAServerChannel.this.objectRead(mHandle, buf, 0, buf.length);
				mAuditQueryPosition += bufCount;
				bufPos = 0;
			}
			catch(IOException ioe) {
				mLog.logEntry(Level.FINEST, this.getClass().getName(), "fillBuffer", "Connection to server ({0}, {1}) is broken (Reason: {2}).", new Object[] {mOwner.getNode().getSocketAddress().getAddress().getHostAddress(), Integer.toString(mOwner.getNode().getSocketAddress().getPort()), ioe.getMessage()});		
				mLog.logError(Level.SEVERE, this.getClass().getName(), "fillBuffer", ioe);
				throw ioe;
			}
			catch(Throwable t) {
				final IOException ioe = new IOException("Failed to fill the read buffer.");
				ioe.initCause(t);
				mLog.logError(Level.SEVERE, this.getClass().getName(), "fillBuffer", ioe);
				throw ioe;
			}
			finally { mLog.exiting(this.getClass().getName(), "fillBuffer"); }
		}

		/* (non-Javadoc)
		 * @see com.renlador.io.BufferedInputStream#read()
		 */
		@Override
		public synchronized int read() throws IOException {
			int result = -1;
			mLog.entering(this.getClass().getName(), "read");
			try { if(mClosed) throw new IOException("Stream is closed."); result = super.read(); }
			finally { mLog.exiting(this.getClass().getName(), "read", result); }
			return result;
		}

		/* (non-Javadoc)
		 * @see com.renlador.io.BufferedInputStream#read(byte[])
		 */
		@Override
		public synchronized int read(@NotNull final byte[] b) throws IOException {
			int result = -1;
			mLog.entering(this.getClass().getName(), "read", b);
			try { if(mClosed) throw new IOException("Stream is closed."); if(null == b) throw new NullPointerException("b is a null reference."); result = super.read(b); }
			finally { mLog.exiting(this.getClass().getName(), "read", result); }
			return result;
		}

		/* (non-Javadoc)
		 * @see com.renlador.io.BufferedInputStream#read(byte[], int, int)
		 */
		@Override
		public synchronized int read(@NotNull final byte[] b, final int off, final int len) throws IOException {
			int result = -1;
			mLog.entering(this.getClass().getName(), "read", new Object[] {b, off, len});
			try {
				if(mClosed) throw new IOException("Stream is closed.");
				if(null == b) throw new NullPointerException("b is a null reference.");
				if(0 > off) throw new IndexOutOfBoundsException("off is negative.");
				if(0 > len) throw new IndexOutOfBoundsException("len is negative.");
				if(off+len  > b.length) throw new IndexOutOfBoundsException("off+len is greater than the length of b.");
				result = super.read(b, off, len);
			}
			finally { mLog.exiting(this.getClass().getName(), "read", result); }
			return result;
		}

		/* (non-Javadoc)
		 * @see com.renlador.io.BufferedInputStream#close()
		 */
		@Override
		public synchronized void close() throws IOException {
			mLog.entering(this.getClass().getName(), "close");
			try {
				if(!mClosed) {
					// The server handle is released only while the stream is still attached.
					// Errors are ignored so the local close always completes.
					if(null!=mOwner) {
						try { mOwner.objectClose(mHandle); }
						catch(Throwable ign) {}
						detach();
					}
					mClosed = true;
					super.close();
				}
			}
			finally { mLog.exiting(this.getClass().getName(), "close"); }
		}

	}

	/** The largest header size of an object I/O request.*/
	private static final int MAX_OBJ_IO_HDR_SIZE = Math.max(Math.max(16, 24), Math.max(19, 20));

	static final int BUFFER_SIZE = 32768;

	/**The supported software versions.*/private static final Map<String, Short> mSoftwareVersions = new TreeMap<String, Short>();

	/** The current software version information.*/
	private static Short mSoftwareVersion = null;

	private final Object mGuard = new Object();
	private IAClientLogger mLog;
	private IASession mParent;
	private ClusterNode mNode;
	private Socket mSocket;
	private ServerVersion mServerVersion;
	private State mState;
	private String mImpersonalizationUserName;
	private String mUserName;
	private AuthenticationType mAuthenticationType;
	private byte[] mAuthenticationData;
	private KerberosContext mKerberosContext;
	private CryptoKeyType mCryptoKeyType;
	private byte[] mCryptoKey;
	private Map<String, Object> mProperties;
	private ConnectingEvent mConnectingEvent;
	private HashMap<Integer, IACPluginData> mPluginDatas;
	private HashMap<Integer, IAObjectDataInputStream> mObjDataInStreams;
	private HashMap<Integer, IAObjectDataOutputStream> mObjDataOutStreams;
	private final HashMap<Integer, AuditQueryDataInputStream> mAuditQueryDataInStreams;
	private final HashMap<Integer, Property.DataInputStream> mPropertyDataInStreams;
	private final HashMap<Integer, Property.DataOutputStream> mPropertyDataOutStreams;
	private LittleEndianDataInputStream mSocketInStream;
	private LittleEndianDataOutputStream mSocketOutStream;
	private ArrayList<WeakReference<IAObject>> mObjects;
	private ArrayList<WeakReference<Entity>> mEntities;
	private ArrayList<WeakReference<EntityCollection>> mEntityCollections;
	private boolean mAuditLogSupported;
	private boolean mAuditLogRequired;
	private int mMaxIOPayloadSize;
	private boolean mTrafficEncrypted;
	private boolean mVerifyPlugin;
	private G1XmlTraffic.AnonymousRequestSerializer mG1AnonRequestSerializer;
	private G1XmlTraffic.RequestSerializer mG1RequestSerializer;
	private G1XmlTraffic.ResponseSerializer mG1ResponseSerializer;

	static {
		// Each supported release string maps to its software version code. A build whose version
		// is not listed here cannot load this class.
		mSoftwareVersions.put("9.8.1710",  (short) 1);
		mSoftwareVersions.put("9.8.1803",  (short) 2);
		mSoftwareVersions.put("9.9.1805",  (short) 3);
		mSoftwareVersions.put("9.9.1810",  (short) 4);
		mSoftwareVersions.put("9.10.1904", (short) 5);
		
		String version = null;
		
		try {
			// The package version is used when present, otherwise the MANIFEST.MF resource is read
			// directly.
			version = IAServerChannel.class.getPackage().getImplementationVersion();
			if(null == version) {
				 URL manifestFile = IAServerChannel.class.getClassLoader().getResource("MANIFEST.MF");
				 if(null != manifestFile) {
					final InputStream in = manifestFile.openStream();
					try {
						final Manifest manifest = new Manifest(in);
						version = manifest.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION);
					} finally {
						in.close();
					}
				 }
			}
			if(null != version) {
				// The software version is the part of the implementation version before the first '_'.
				version = version.substring(0, version.indexOf('_'));
				// An implementation version such as "9.9.1805_12" yields "9.9.1805" and code 3.
				// Without an '_' the substring call throws, the catch below swallows it, and the
				// null check then fails initialization.
				mSoftwareVersion = mSoftwareVersions.get(version);
			}
		} catch(Throwable ign) {}
		if(null == mSoftwareVersion) {
			// Failing here leaves the class unusable: every later use of it in this JVM raises
			// NoClassDefFoundError.
			throw new ExceptionInInitializerError("Software version not defined for implementation version " + version + ".");
		}
	}

	//~Construstors-----------------------------------------------------------------------------

	IAServerChannel(@NotNull final IASession parent, @NotNull final ClusterNode node) {
		if(null == parent) throw new NullPointerException("parent is a null reference.");
		mParent = parent;
		mLog = mParent.getLog();
		mNode = node;
		mAuditLogSupported = false;
		mAuditLogRequired = false;
		// Each object I/O request must fit the 32768-byte buffer together with the largest request
		// header of 24 bytes, which leaves 32744 bytes of payload.
		mMaxIOPayloadSize = BUFFER_SIZE - MAX_OBJ_IO_HDR_SIZE;
		mTrafficEncrypted = false;
		mServerVersion = ServerVersion.UNKNOWN;
		mProperties = new HashMap<String, Object>();
		mPluginDatas = new HashMap<Integer, IACPluginData>();
		mObjDataInStreams = new HashMap<Integer, IAObjectDataInputStream>();
		mObjDataOutStreams = new HashMap<Integer, IAObjectDataOutputStream>();
		mAuditQueryDataInStreams = new HashMap<Integer, AuditQueryDataInputStream>();
		mPropertyDataInStreams = new HashMap<Integer, Property.DataInputStream>();
		mPropertyDataOutStreams = new HashMap<Integer, Property.DataOutputStream>();
		// A new channel starts DISCONNECTED with no socket, so it also reports closed.
		mState = State.DISCONNECTED;
		mObjects = new ArrayList<WeakReference<IAObject>>();
		mEntities = new ArrayList<WeakReference<Entity>>();
		mEntityCollections = new ArrayList<WeakReference<EntityCollection>>();
		mG1AnonRequestSerializer = new G1XmlTraffic.AnonymousRequestSerializer();
		mG1RequestSerializer = new G1XmlTraffic.RequestSerializer();
		mG1ResponseSerializer = new G1XmlTraffic.ResponseSerializer();
		mConnectingEvent = mParent.getConnectingEvent();
		// The session context, when present, takes precedence over the session options.
		mImpersonalizationUserName = null == mParent.getContext() ? mParent.getOptions().getImpersonalizationUserName() : mParent.getContext().getImpersonalizationUserName();
		mUserName = null == mParent.getContext() ? mParent.getOptions().getUserName() : mParent.getContext().getUserName();
		mAuthenticationType = null == mParent.getContext() ? mParent.getOptions().getAuthenticationType() : mParent.getContext().getAuthenticationType();
		mAuthenticationData = null == mParent.getContext() ? new byte[0] : mParent.getAuthenticationData();
		mKerberosContext = null == mParent.getContext() ? new KerberosContext(mParent.getOptions().getKerberosContext()) : new KerberosContext(mParent.getContext().getKerberosKDC(), mParent.getContext().getKerberosSPN(), mParent.getContext().getKerberosRealm(), null);
	}

	//~Interface Methods & Overriders-----------------------------------------------------------

	/*
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void finalize() throws Throwable {
		if(!isClosed()) {
			try { close(); } catch (Throwable ign) {}
		}
		super.finalize();
	}

	@NotNull
	private static String getResourceString(@NotNull final String resourceName) {
		return IACResourceBundle.getInstance().getString(resourceName);
	}

	@NotNull
	IAClientLogger getLog() {
		return mLog;
	}

	@NotNull
	IASession getParent() {
		return mParent;
	}

	@NotNull
	ClusterNode getNode() {
		ClusterNode node;
		synchronized(mGuard) { node = mNode; }
		return node;
	}

	@NotNull
	ServerVersion getServerVersion() {
		return mServerVersion;
	}

	String getImpersonalizationUserName() {
		return mImpersonalizationUserName;
	}

	String getUserName() {
		return mUserName;
	}

	AuthenticationType getAuthenticationType() {
		return mAuthenticationType;
	}

	@NotNull
	byte[] getAuthenticationData() {
		return mAuthenticationData;
	}

	@NotNull
	KerberosContext getKerberosContext() {
		return mKerberosContext;
	}

	int getObjectCount() {
		int size;
		synchronized(mGuard) { size = mObjects.size(); }
		return size;
	}

	boolean isClosed() {
		// Closed depends only on the socket reference, not on the state. A channel marked
		// DISCONNECTED is therefore not closed until its socket is cleared.
		return null == mSocket;
	}

	boolean isConnected() {
		boolean connected;
		// Both CONNECTED and AUTHENTICATED count as connected.
		synchronized(mGuard) { connected = State.DISCONNECTED != mState; }
		return connected;
	}

	boolean isAuthenticated() {
		boolean authenticated;
		synchronized(mGuard) { authenticated = State.AUTHENTICATED == mState; }
		return authenticated;
	}

	void disconnect() {
		// Only the state changes here; the socket is left in place, so isClosed() stays false.
		synchronized(mGuard) { mState = State.DISCONNECTED; }
	}

	boolean verifyPlugin() {
		boolean verify;
		synchronized(mGuard) { verify = mVerifyPlugin; }
		return verify;
	}

	/**
	 * Returns the server properties, opening and authenticating the connection first if needed.
	 * @return
	 * The server properties.
	 */
	@NotNull
	Map<String, Object> getProperties() throws LoginException, IAClientException, IOException {
		Map<String, Object> properties;
		synchronized(mGuard) {
			// The monitor on mGuard is reentrant, so this nested check is allowed. Opening the
			// connection while holding the guard makes concurrent callers wait instead of opening
			// in parallel.
			if(!isAuthenticated()) {
				try { connectionOpen(); }
				catch(IAClientException e) { throw new IAClientException("ERR_SRVCHAN_CONNAUTH", e); }
			}
			properties = mProperties;
		}
		return properties;
	}

}
