package com.renlador.imisarc.client;

import com.renlador.IAutoCloseable;
import com.renlador.annotation.NotNull;
import com.renlador.annotation.Nullable;
import com.renlador.imisarc.client.plugins.IACPluginCreator;
import com.renlador.io.BufferedInputStream;
import com.renlador.io.LittleEndianDataInputStream;
import com.renlador.io.LittleEndianDataOutputStream;
import com.renlador.security.auth.srp.SRPAuthException;
import com.renlador.security.auth.srp.SRPAuthenticator;
import com.renlador.security.auth.srp.SRPClientContext;
import com.renlador.text.DateFormat;
import com.renlador.util.Convert;
import com.renlador.util.IReadOnlyList;
import com.renlador.util.IReadOnlyMap;
import com.renlador.util.Pair;
import com.renlador.util.ReadOnlyArrayList;
import com.renlador.util.ReadOnlyTreeMap;
import com.renlador.util.XmlConvert;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.Key;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;

/**
 * Messaging channel to the server over a pair of little-endian socket streams. Each request method
 * holds mGuard for one whole request/response exchange and opens the connection first if the
 * channel is not authenticated. After a protocol or server error the unread input is drained and
 * the exception is rethrown. After an I/O failure the channel is also marked DISCONNECTED.
 */
@SuppressWarnings("SpellCheckingInspection")
class IAServerChannel implements IAutoCloseable {
	private static class IACPluginData {
		private String								mName;
		private String								mDescription;
		private long								mVersion;
		private int									mSequence;
		private int									mId;
		private int									mHandle;
		private int									mSize;
		private static String						mTmpDir;
		private String								mLocallyInstalledFilename;

		private class PluginFilter implements FilenameFilter {
			private String													mStartWithPattern;
			private String													mEndsWithPattern;
			private short													mLatestBuild;
			private String													mLatestBuildFilename;

			public PluginFilter(@NotNull String pluginName) {
				// Matches "<name>.<spec version>-<API generation>." case-insensitively, so only
				// cached files whose major field equals the current API generation are found.
				mStartWithPattern = pluginName + "." +
									IACPluginCreator.class.getPackage().getSpecificationVersion() + 
									"-"	+
									IACPluginCreator.getPluginApiGeneration() + ".";
				mStartWithPattern = mStartWithPattern.toLowerCase();
				mEndsWithPattern = ".jar";
			}
			@Override
			public boolean accept(File dir, String name) {
				// Any file with the right prefix and suffix counts as a match, even when its build
				// part does not parse.
				if (name.toLowerCase().startsWith(mStartWithPattern) && name.toLowerCase().endsWith(mEndsWithPattern)) {
					String buildStr = name.substring(mStartWithPattern.length(),
													 name.toLowerCase().indexOf(mEndsWithPattern));
					
					try {
						Short build;
						
						// A build that is not a number or does not fit in a short throws and is
						// skipped. It can never become the latest.
						build = new Short(buildStr);
						// mLatestBuild starts at 0, so only builds of 1 or more are recorded.
						if (build.shortValue() > mLatestBuild) {
							mLatestBuild = build;
							mLatestBuildFilename = name;
						}
					} catch (Throwable t) {
					}
					
					return(true);
				}

				return(false);
			}
			
			String getLatestFilename() { return(mLatestBuildFilename); }
		}
		
		static {
			// Caching is on unless the property says otherwise. A value that fails to convert
			// leaves it on.
			boolean cachePlugins = true;

			try {
				String iacCachePlugins = System.getProperty("imis.imisarc.client.cachePlugins");
				if (null != iacCachePlugins) {
					cachePlugins = XmlConvert.toBoolean(iacCachePlugins); 
				}
			} catch (Throwable t) {
			}
			
			mTmpDir = null;
			
			if (cachePlugins) {
				try {
					// Windows uses the temp directory as is. Other systems use a ".iarcli" folder
					// under the home directory, which is created when missing.
					if (System.getProperty("os.name").toLowerCase().contains("windows")) {
						mTmpDir = System.getProperty("java.io.tmpdir");
					} else {
						mTmpDir = System.getProperty("user.home");
						if (!mTmpDir.endsWith(File.separator)) {
							mTmpDir = mTmpDir.concat(File.separator);
						}
						mTmpDir = mTmpDir.concat(".iarcli");
						File tmpDir = new File(mTmpDir);
						if (!tmpDir.exists() && !tmpDir.mkdirs()) {
							throw new Exception("Could not create directory.");
						}
					}
					
					SecurityManager security = System.getSecurityManager();

					if (null != security) {
						security.checkRead(mTmpDir);
						security.checkWrite(mTmpDir);
					}
				} catch (Throwable t) {
					mTmpDir = null;
				}
			}
		}
		
		public IACPluginData() {
			mName = "";
			// -1 until a transmission handle is assigned.
			mHandle = -1;
			mSize = 0;
			mDescription = "";
			mLocallyInstalledFilename = "";
		}
		
		public int getSequence() { return(mSequence); }
		public void setSequence(int value) { mSequence = value; }
		public int getId() { return(mId); }
		public void setId(int value) { mId = value; }
		public String getName() { return(mName); }
		public void setName(String value) { mName = value; }
		public String getDescription() { return(mDescription); }
		public void setDescription(String value) { mDescription = value; }
		public void setVersion(long value) { mVersion = value; }
		public String getVersion() { 
			return(MessageFormat.format("{0}.{1}.{2}.{3}",
									   Short.valueOf(getVersionMajor()),
									   Short.valueOf(getVersionMinor()),
									   Short.valueOf(getVersionRelease()),
									   Short.valueOf(getVersionBuild())));
		}

		public short getVersionMajor() {
			return(((short) (mVersion >> 16 & 0xFFFF)));
		}
		public short getVersionMinor() {
			return(((short) (mVersion & 0xFFFF)));
		}
		public short getVersionRelease() {
			return(((short) (mVersion >> 48 & 0xFFFF)));
		}
		public short getVersionBuild() {
			return((short) (mVersion >> 32 & 0xFFFF));
		}
		/**
		 * Repacks the same fields in a different order, major highest and build lowest. The
		 * example above becomes 0x0001000200030004.
		 */
		public long getVersionBits() {
			return((long) getVersionMajor() << 48 | (long) getVersionMinor() << 32 |
				   (long) getVersionRelease() << 16 | (long) getVersionBuild()); 
		}
		public String getLocation() { return(mTmpDir); }
		public int getHandle() { return(mHandle); }
		public void setHandle(int value) { mHandle = value; }
		public int getSize() { return(mSize); }
		public void setSize(int value) { mSize = value; }
		
		/**
		 * Returns null when caching is off or the name has no dot.
		 */
		public String getFilename() {
			String fileName = null;
			
			if (null != mTmpDir) {
				int dotIdx = mName.lastIndexOf('.');
				if (-1 == dotIdx) {
					return(null);
				}
				
				fileName = mTmpDir;
				if (!fileName.endsWith(File.separator)) {
					fileName = fileName + File.separatorChar; 
				}
				// Name up to and including its last dot, then spec version, "-", major, ".",
				// build, then the extension. With "foo.jar", spec "2.1", major 1 and build 4 this
				// gives "foo.2.1-1.4.jar", the shape PluginFilter scans for.
				fileName = fileName +
						   mName.substring(0, dotIdx + 1) + 
							IACPluginCreator.class.getPackage().getSpecificationVersion() + 
							"-" +
							Integer.toString(getVersionMajor()) + "." +
							Integer.toString(getVersionBuild()) + "." +
							mName.substring(dotIdx + 1, mName.length());
			}
			
			return(fileName);
		}
		
		public void setLocallyInstalledFilename() {
			if (null != mTmpDir) {
				int dotIdx = mName.lastIndexOf('.');
				if (-1 != dotIdx) {
					PluginFilter pluginFilter = new PluginFilter(mName.substring(0, dotIdx));
					File tmpDir = new File(mTmpDir);
					// The filter keeps the highest build as a side effect of listing, so the file
					// name is read from it after list returns.
					String[] plugins = tmpDir.list(pluginFilter);
					// If nothing matches, the name keeps its previous value, which is "" on a new
					// instance.
					if (null != plugins && 0 < plugins.length) {
						mLocallyInstalledFilename = tmpDir.getAbsolutePath();
						if (!mLocallyInstalledFilename.endsWith(File.separator)) {
							mLocallyInstalledFilename = mLocallyInstalledFilename + File.separatorChar; 
						}
						mLocallyInstalledFilename = mLocallyInstalledFilename + pluginFilter.getLatestFilename();
					}
				}
			}
		}
		
		public String getLocallyInstalledFilename() { return(mLocallyInstalledFilename); }
	}
	
	private class IACPluginDataInputStream extends BufferedInputStream {
		private IAClientLogger											mLog; 
		private IAServerChannel											mOwner;
		private IACPluginData											mPluginData;
		private long													mPluginPosition;
		private boolean													mClosed;
		
		IACPluginDataInputStream(IAServerChannel owner, IACPluginData pluginData, int bufSize) {
			super(pluginData.getSize(), bufSize);
			
			mOwner = owner;
			mLog = mOwner.getLog();
			mPluginData = pluginData;
			// Copies the plugin size into the buffered stream's size field.
			size = pluginData.getSize(); 
			mPluginPosition = 0;
			mClosed = false;
		}
		
		@Override
		protected void finalize() throws Throwable {
			if (!mClosed) {
				try {
					close();
				} catch (Throwable t) {
				}
			}
			
			super.finalize();
		}
		
		/**
		 * Drops the channel reference. fillBuffer checks it, and close then skips the server call.
		 */
		void detach() {
			synchronized (this) {
				if (null != mOwner) {
					mOwner = null;
				}
			}
		}
		
		int getHandle() { return(mPluginData.getHandle()); }

		@Override
		protected void fillBuffer() throws IOException {
			mLog.entering(getClass().getName(), "fillBuffer");
			
			try {
				// A detached or disconnected owner ends reading. Detaching first makes every later
				// fill fail the same way.
				if (null == mOwner || !mOwner.isConnected()) {
					detach();
					
					throw new IAClientException("ERR_SRVCHAN_CONNECTION");
				}
			
				// Tracks the server-side position so a seek is sent only when the buffered
				// position has moved away from it. pos is narrowed to int.
				if (needsSeek && mPluginPosition != pos) {
					mPluginPosition = pluginTransmissionSeek(mPluginData.getHandle(), (int) pos, SeekOrigin.FORIG_BEGIN);
					needsSeek = false;
				}
				
				bufCount = pluginTransmissionRead(mPluginData.getHandle(), buf, 0, buf.length);

				// Keeps mPluginPosition in step with the server after each read.
				mPluginPosition += bufCount;
				bufPos = 0;
			} catch (IOException e) {
				mLog.logEntry(
					Level.FINEST,
					getClass().getName(),
					"fillBuffer",
					"Connection to server ({0}, {1}) is broken (Reason: {2}).",
					new Object[] {
						mOwner.getNode().getSocketAddress().getAddress().getHostAddress(),
						Integer.toString(mOwner.getNode().getSocketAddress().getPort()),
						e.getMessage()
					});
				mLog.logError(Level.SEVERE, getClass().getName(), "fillBuffer", e);

				throw e;
			} catch (Throwable t) {
				IOException ioe = new IOException("Failed to fill the read buffer."); 
				
				ioe.initCause(t);
				mLog.logError(Level.SEVERE, getClass().getName(), "fillBuffer", ioe);

				throw ioe;
			} finally {
				mLog.exiting(getClass().getName(), "fillBuffer");
			}
		}
		
		public synchronized int read() throws IOException {
			int result = -1;
			
			mLog.entering(getClass().getName(), "read");
			try {
				if (mClosed) {
					throw(new IOException("Stream is closed."));
				}
				
				result = super.read();
			} finally {
				mLog.exiting(getClass().getName(), "read", Integer.valueOf(result));
			}

			return(result);
		}
		
		public synchronized int read(@NotNull byte[] b) throws IOException {
			int result = -1;
			
			mLog.entering(getClass().getName(), "read", b);
			try {
				if (mClosed) {
					throw(new IOException("Stream is closed."));
				}
				if (null == b) {
					throw(new NullPointerException("b is a null reference."));					
				}
				
				result = super.read(b);
			} finally {
				mLog.exiting(getClass().getName(), "read", Integer.valueOf(result));
			}
			 
			return(result);
		}
		
		public synchronized int read(@NotNull byte[] b, int off, int len) throws IOException {
			int result = -1;
			
			mLog.entering(getClass().getName(), "read", new Object[] {b, Integer.valueOf(off), Integer.valueOf(len)});
			try {
				if (mClosed) {
					throw(new IOException("Stream is closed."));
				}
				if (null == b) {
					throw(new NullPointerException("b is a null reference."));					
				}
				if (0 > off) {
					throw new IndexOutOfBoundsException("off is negative.");					
				}
				if (0 > len) {
					throw new IndexOutOfBoundsException("len is negative.");					
				}
				// Rejects a range running past the end of b before the buffered read runs.
				if (off + len > b.length) {
					throw new IndexOutOfBoundsException("off+len is greater than the length of b.");					
				}
				
				result = super.read(b, off, len);
			} finally {
				mLog.exiting(getClass().getName(), "read", Integer.valueOf(result));
			}
			 
			return(result);
		}
		
		public synchronized void close() throws IOException {
			mLog.entering(getClass().getName(), "close");
			try {
				if (!mClosed) {
					if (null != mOwner) {
						// Errors closing the transmission are ignored so the stream still ends up
						// closed. Repeated close calls do nothing.
						try {
							mOwner.pluginTransmissionClose(mPluginData);
						} catch (Throwable t) {
						}
						detach();
					}
					
					mClosed = true;
					super.close();
				}
			} finally {
				mLog.exiting(getClass().getName(), "close");
			}
		}
	}
	
	private class IAObjectDataInputStream extends BufferedInputStream {
		private final IAObject											mOwner;
		private long													mObjectPosition;
		private boolean													mClosed;

		public IAObjectDataInputStream(IAObject owner, int bufSize) {
			super(0, bufSize);
			
			if (null == owner) {
				throw(new NullPointerException("owner is a null reference."));
			}
			
			mOwner = owner;
			size = owner.getSize();
			mObjectPosition = 0;
			mClosed = false;
		}
		
		@Override
		protected void finalize() throws Throwable {
			if (!mClosed) {
				try {
					close();
				} catch (Throwable t) {
				}
			}
			
			super.finalize();
		}

		int getHandle() { return(mOwner.getHandle()); }

		@Override
		protected void fillBuffer() throws IOException {
			mOwner.getLog().entering(getClass().getName(), "fillBuffer");

			try {
				if (mOwner.isClosed()) {
					throw new IAClientException("ERR_OBJECT_CLOSED");
				}
				if (null == mOwner.getServerChannel()) {
					throw new IAClientException("ERR_SRVCHAN_CONNECTION");
				}
				// A lost connection also disconnects the owning object before the error is raised.
				if (!mOwner.getServerChannel().isConnected()) {
					mOwner.disconnect();
					
					throw new IAClientException("ERR_SRVCHAN_CONNECTION");
				}
			
				// Same seek rule as the plugin stream: seek only when the positions differ.
				if (needsSeek && mObjectPosition != pos) {
					mObjectPosition = mOwner.getServerChannel().objectSeek(mOwner.getHandle(), (int) pos, SeekOrigin.FORIG_BEGIN);
					needsSeek = false;
				}
				
				bufCount = mOwner.getServerChannel().objectRead(mOwner.getHandle(), buf, 0, buf.length);

				mObjectPosition += bufCount;
				bufPos = 0;
			} catch (IOException e) {
				mOwner.getLog().logEntry(
					Level.FINEST,
					getClass().getName(),
					"fillBuffer",
					"Connection to server ({0}, {1}) is broken (Reason: {2}).",
					new Object[] {
						mOwner.getServerChannel().getNode().getSocketAddress().getAddress().getHostAddress(),
						Integer.toString(mOwner.getServerChannel().getNode().getSocketAddress().getPort()),
						e.getMessage()
					});
				mOwner.getLog().logError(Level.FINER, getClass().getName(), "fillBuffer", e);

				throw e;
			} catch (Throwable t) {
				IOException ioe = new IOException("Failed to fill the read buffer."); 
				
				ioe.initCause(t);
				mOwner.getLog().logError(Level.FINER, getClass().getName(), "fillBuffer", ioe);

				throw ioe;
			} finally {
				mOwner.getLog().exiting(getClass().getName(), "fillBuffer");
			}
		}
		
		public synchronized int read() throws IOException {
			int result = -1;
			
			mOwner.getLog().entering(getClass().getName(), "read");
			try {
				if (mClosed) {
					throw(new IOException("Stream is closed."));
				}
				
				result = super.read();
			} finally {
				mOwner.getLog().exiting(getClass().getName(), "read", Integer.valueOf(result));
			}

			return(result);
		}
		
		public synchronized int read(@NotNull byte[] b) throws IOException {
			int result = -1;
			
			mOwner.getLog().entering(getClass().getName(), "read", b);
			try {
				if (mClosed) {
					throw(new IOException("Stream is closed."));
				}
				if (null == b) {
					throw(new NullPointerException("b is a null reference."));					
				}
				
				result = super.read(b);
			} finally {
				mOwner.getLog().exiting(getClass().getName(), "read", Integer.valueOf(result));
			}
			 
			return(result);
		}
		
		public synchronized int read(@NotNull byte[] b, int off, int len) throws IOException {
			int result = -1;
			
			mOwner.getLog().entering(getClass().getName(), "read", new Object[] {b, Integer.valueOf(off), Integer.valueOf(len)});
			try {
				if (mClosed) {
					throw(new IOException("Stream is closed."));
				}
				if (null == b) {
					throw(new NullPointerException("b is a null reference."));					
				}
				if (0 > off) {
					throw new IndexOutOfBoundsException("off is negative.");					
				}
				if (0 > len) {
					throw new IndexOutOfBoundsException("len is negative.");					
				}
				if (off + len > b.length) {
					throw new IndexOutOfBoundsException("off+len is greater than the length of b.");					
				}
				
				result = super.read(b, off, len);
			} finally {
				mOwner.getLog().exiting(getClass().getName(), "read", Integer.valueOf(result));
			}
			 
			return(result);
		}
		
		public synchronized void close() throws IOException {
			mOwner.getLog().entering(getClass().getName(), "close");
			try {
				if (!mClosed) {
					// Hands the final read position to the object under the object's own lock.
					synchronized (mOwner) {
						mOwner.invalidate(mObjectPosition);
					}
					// A closed stream leaves the handle's cache, so the next request gets a new one.
					synchronized (mGuard) { mObjDataInStreams.remove(mOwner.getHandle(), this); }
					
					mClosed = true;
					super.close();
				}
			} finally {
				mOwner.getLog().exiting(getClass().getName(), "close");
			}
		}
	}

	/** The connection state of the server channel.*/
	public enum State {
		DISCONNECTED,	// Connection to the ImisArc server needs to be opened.
		CONNECTED,		// Connected but not authenticated. The user has not logged in yet.
		AUTHENTICATED	// User has been authenticated and can send requests to the server.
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
					synchronized(mGuard) { mObjDataOutStreams.remove(mOwner.getHandle(), this); }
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

	/**
	 * Sizes in bytes of the matching Java primitive types.
	 */
	static final int SIZEOF_BYTE = 1;
	static final int SIZEOF_CHAR = 2;
	static final int SIZEOF_SHORT = 2;
	static final int SIZEOF_INT = 4;
	static final int SIZEOF_LONG = 8;

	/** The largest header size of an object I/O request.*/
	private static final int MAX_OBJ_IO_HDR_SIZE = Math.max(Math.max(16, 24), Math.max(19, 20));

	static final int BUFFER_SIZE = 32768;

	/**The supported software versions.*/private static final Map<String, Short> mSoftwareVersions = new TreeMap<String, Short>();

	/** The current software version information.*/
	private static Short mSoftwareVersion = null;

	/**
	 * Every request/reply exchange runs while holding this lock. Two threads interleaving writes
	 * or reads on the shared socket would pair replies with the wrong requests.
	 *
	 * This lock serializes request and response pairs on the shared socket streams, and all access
	 * to mPluginDatas.
	 *
	 * Shared by all request/response exchanges. A request and the response read after it must stay
	 * under one hold of this lock, so another thread's request cannot land between them and take
	 * the wrong reply.
	 */
	private final Object mGuard = new Object();	// Object used for synchronization.
	private IAClientLogger mLog;			// Logger.
	private IASession mParent;			// Local-side session that holds this channel for the IAClient.
	private ClusterNode mNode;			// Node that this channel connects with.
	private Socket mSocket;				// Socket that is used for communication with the server.
	/**
	 * Compared by ordinal against VER_9_0 to choose the time-stamp binary form.
	 */
	private ServerVersion mServerVersion;		// Indicates the version of the server this channel talks to.
	private State mState;				// Current status of the server channel.
	private String mImpersonalizationUserName;	// Holds the impersonalization user name.
	private String mUserName;			// Holds the user name with which the current user is authenticated.
	private AuthenticationType mAuthenticationType;	// Type of authentication used.
	private byte[] mAuthenticationData;		// Authentication data used. Can contain a password or pre-shared key.
	private KerberosContext mKerberosContext;	// Kerberos information for the current authentication context.
	private CryptoKeyType mCryptoKeyType;		// Type of key that is used for the encrypted session.
	private byte[] mCryptoKey;			// Value of key that is used for the encrypted session.
	private Map<String, Object> mProperties;
	private ConnectingEvent mConnectingEvent;
	/**
	 * The map is keyed by plugin id. In this code it is read only while holding mGuard.
	 */
	private HashMap<Integer, IACPluginData> mPluginDatas;
	private HashMap<Integer, IAObjectDataInputStream> mObjDataInStreams;
	private HashMap<Integer, IAObjectDataOutputStream> mObjDataOutStreams;
	/**
	 * Registries keyed by stream handle. An add never replaces an existing entry, and a remove
	 * drops whatever is stored under the handle.
	 */
	private final HashMap<Integer, AuditQueryDataInputStream> mAuditQueryDataInStreams;
	private final HashMap<Integer, Property.DataInputStream> mPropertyDataInStreams;
	private final HashMap<Integer, Property.DataOutputStream> mPropertyDataOutStreams;
	private LittleEndianDataInputStream mSocketInStream;	// Input stream used to read from the server.
	private LittleEndianDataOutputStream mSocketOutStream;	// Output stream used to write to the server.
	/**
	 * Weak references, so this list does not keep closed or abandoned objects alive. Entries whose
	 * referent was collected are not removed here.
	 */
	private ArrayList<WeakReference<IAObject>> mObjects;
	private ArrayList<WeakReference<Entity>> mEntities;
	private ArrayList<WeakReference<EntityCollection>> mEntityCollections;
	/**
	 * When false, requests go out in the form without an audit log, even if a message is set.
	 */
	private boolean mAuditLogSupported;		// Indicates if the server supports audit logging.
	/**
	 * When true, a request with an empty or null audit message is refused before anything is sent.
	 */
	private boolean mAuditLogRequired;		// Indicates if the server requires audit logging.
	/**
	 * Passed to each audit result stream created by auditLogQuery.
	 */
	private int mMaxIOPayloadSize;			// Maximum I/O payload size (in bytes).
	private boolean mTrafficEncrypted;		// Indicates if the traffic is encrypted.
	private boolean mVerifyPlugin;			// Indicates if the client should verify compression library plugins.
	private G1XmlTraffic.AnonymousRequestSerializer mG1AnonRequestSerializer;
	private G1XmlTraffic.RequestSerializer mG1RequestSerializer;
	private G1XmlTraffic.ResponseSerializer mG1ResponseSerializer;	// The object used for serialization-deserialization of G1 XML Response.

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

    /**
     * Version defaults are written first so that any service info sent by the server replaces
     * them. A null rsp leaves only the audit and traffic flags and these defaults. A version with
     * no case here keeps whatever ServiceVersion and ServiceName the map already held.
     */
    void setProperties(@Nullable G1XmlTraffic.AuthenticateRsp rsp) {
        mProperties.put("AuditLogRequired", this.mAuditLogRequired);
        mProperties.put("AuditLogSupported", this.mAuditLogSupported);
        mProperties.put("TrafficEncrypted", this.mTrafficEncrypted);

        switch (mServerVersion) {
            case VER_6_OR_LOWER:
                mProperties.put("ServiceVersion", 460L);
                mProperties.put("ServiceName", "IMiS/ARChive Storage Server 6.x");
                break;
            case VER_7:
                mProperties.put("ServiceVersion", 530L);
                mProperties.put("ServiceName", "IMiS/ARChive Storage Server 7.x");
                break;
            case VER_8:
                mProperties.put("ServiceVersion", 580L);
                mProperties.put("ServiceName", "IMiS/ARChive Storage Server 8.x");
                break;
            case VER_9_0:
                mProperties.put("ServiceVersion", 590L);
                mProperties.put("ServiceName", "IMiS/ARChive Storage Server 9.x");
                break;
            case VER_9_7:
                mProperties.put("ServiceVersion", 670L);
                mProperties.put("ServiceName", "IMiS/ARChive Storage Server 9.7.x");
                break;
            case VER_9_8:
                mProperties.put("ServiceVersion", 685L);
                mProperties.put("ServiceName", "IMiS/ARChive Storage Server 9.8.x");
                break;
        }

        if (null != rsp) {
            G1XmlTraffic.ServiceInfo serviceInfo = rsp.getServiceInfo();

            if (null != serviceInfo) {
                mProperties.put("ServiceVersion", serviceInfo.getVersion());
                mProperties.put("ServiceName", serviceInfo.getName());
            }

            G1XmlTraffic.SessionInfo sessionInfo = rsp.getSessionInfo();

            if (null != sessionInfo) {
                // Only these five capabilities are copied, and anything else the server reports is
                // dropped. The version gates compare enum ordinals, so they rely on ServerVersion
                // constants being declared from oldest to newest.
                Set<IASessionCapabilities> propCaps = EnumSet.noneOf(IASessionCapabilities.class);

                if (sessionInfo.getCapabilities().contains(IASessionCapabilities.AUDIT_QUERY))
                    propCaps.add(IASessionCapabilities.AUDIT_QUERY);

                if (sessionInfo.getCapabilities().contains(IASessionCapabilities.IMPORT_EXPORT))
                    propCaps.add(IASessionCapabilities.IMPORT_EXPORT);

                // Content management counts only from VER_9_8 upward, even if an older server
                // advertises it.
                if (sessionInfo.getCapabilities().contains(IASessionCapabilities.CONTENT_MANAGEMENT)
                        && ServerVersion.VER_9_8.ordinal() <= mServerVersion.ordinal())
                    propCaps.add(IASessionCapabilities.CONTENT_MANAGEMENT);

                if (sessionInfo.getCapabilities().contains(IASessionCapabilities.REPORTS))
                    propCaps.add(IASessionCapabilities.REPORTS);

                // Draft management counts only from VER_9_9 upward.
                if (sessionInfo.getCapabilities().contains(IASessionCapabilities.DRAFT_MANAGEMENT)
                        && ServerVersion.VER_9_9.ordinal() <= mServerVersion.ordinal())
                    propCaps.add(IASessionCapabilities.DRAFT_MANAGEMENT);

                mProperties.put("Capabilities", propCaps);
                mProperties.put("ClassHierarchyDelimiter", sessionInfo.getClassDelimiter());
                mProperties.put("DocumentHierarchyDelimiter", sessionInfo.getDocumentDelimiter());
                mProperties.put("FolderHierarchyDelimiter", sessionInfo.getFolderDelimiter());
                mProperties.put("RootEffectiveRights", new ReadOnlyACLEntry(new G1XmlTraffic.ReadACLEntry(null, mUserName, sessionInfo.getRootEffectiveRights())));

                // The map is not cleared, so a null subject keeps any earlier account value.
                if (null != sessionInfo.getSubject())
                    mProperties.put("AuthenticatedUserAccount", sessionInfo.getSubject());
            }
        }
    }

    /**
     * Client-side only; the server-side methods throw. The key store lives in memory and is
     * rebuilt on each chooseClientAlias call.
     */
    private class SSLKeyManager implements X509KeyManager {
        private final char[] KEY_STORE_PASSWORD = "password".toCharArray();
        private final String KEY_ENTRY_ALIAS = "localcertificate";
        private final char[] KEY_ENTRY_PASSWORD = "password".toCharArray();

        private KeyStore mKeyStore;

        public String[] getClientAliases(String s, Principal[] principals) {
            throw new UnsupportedOperationException();
        }

        public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
            String rtnVal = null;

            mLog.entering(getClass().getName(), "chooseClientAlias", new Object[]{Arrays.toString(keyTypes), Arrays.toString(issuers), socket});

            try {
                X509Certificate certificate = mConnectingEvent.getLocalCertificate();
                PrivateKey privateKey = mConnectingEvent.getLocalCertificateKey();

                // The connecting callback is asked only when the parent has no connecting event
                // yet and the current event lacks a certificate or key. The new event is chained
                // to the previous one.
                if (null == mParent.getConnectingEvent()) {
                    if (null == certificate || null == privateKey) {
                        mConnectingEvent = new ConnectingEvent(mParent, mConnectingEvent, keyTypes, issuers);

                        mParent.onConnecting(mConnectingEvent);

                        certificate = mConnectingEvent.getLocalCertificate();
                        privateKey = mConnectingEvent.getLocalCertificateKey();
                    }
                }

                if (null != certificate && null != privateKey) {
                    try {
                        // Loading with a null stream creates an empty store, which then holds the
                        // single entry under the fixed alias read back by getCertificateChain and
                        // getPrivateKey.
                        mKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());

                        mKeyStore.load(null, KEY_STORE_PASSWORD);

                        mKeyStore.setKeyEntry(KEY_ENTRY_ALIAS, privateKey, KEY_ENTRY_PASSWORD, new X509Certificate[]{certificate});

                        rtnVal = KEY_ENTRY_ALIAS;
                    } catch (Throwable e) {
                        mLog.logEntry(Level.FINEST, getClass().getName(), "chooseClientAlias", "INF_SRVCHAN_SSLLOCALCERTSTORAGEFAILED", e.getMessage());
                        mLog.logError(Level.WARNING, getClass().getName(), "chooseClientAlias", e);
                    } finally {
                        // On failure the half-built store is dropped and null is returned, so no
                        // client certificate is offered.
                        if (null == rtnVal)
                            mKeyStore = null;
                    }
                }
            } finally {
                mLog.exiting(getClass().getName(), "chooseClientAlias", rtnVal);
            }

            return rtnVal;
        }

        public String[] getServerAliases(String s, Principal[] principals) {
            throw new UnsupportedOperationException();
        }

        public String chooseServerAlias(String s, Principal[] principals, Socket socket) {
            throw new UnsupportedOperationException();
        }

        /**
         * Valid only after chooseClientAlias has returned this alias. Otherwise mKeyStore or the
         * chain it returns is null. Non-X.509 entries are left out of the result.
         */
        public X509Certificate[] getCertificateChain(String s) {
            X509Certificate[] rtnVal = null;

            mLog.entering(getClass().getName(), "getCertificateChain", s);

            try {
                List<X509Certificate> certificates = new ArrayList<>();

                for (Certificate certificate : mKeyStore.getCertificateChain(s))
                    if (certificate instanceof X509Certificate)
                        certificates.add((X509Certificate) certificate);

                rtnVal = certificates.toArray(new X509Certificate[certificates.size()]);
            } catch (KeyStoreException e) {
                // The interface declares no checked exceptions, so the key store error is rethrown
                // unchecked.
                throw new RuntimeException(e);
            } finally {
                mLog.exiting(getClass().getName(), "getCertificateChain", (null == rtnVal) ? "null" : MessageFormat.format("X509Certificate[{0}]", Integer.toString(rtnVal.length)));
            }

            return rtnVal;
        }

        public PrivateKey getPrivateKey(String s) {
            PrivateKey rtnVal = null;

            mLog.entering(getClass().getName(), "getPrivateKey", s);

            try {
                Key key = mKeyStore.getKey(s, KEY_ENTRY_PASSWORD);

                if (key instanceof PrivateKey)
                    rtnVal = (PrivateKey) key;
            } catch (Throwable e) {
                throw new RuntimeException(e);
            } finally {
                mLog.exiting(getClass().getName(), "getPrivateKey", (null == rtnVal) ? "null" : rtnVal.getClass());
            }

            return rtnVal;
        }
    }

    private class SSLTrustManager implements X509TrustManager {
        /**
         * replace binds tighter than +, so only the literal suffix is converted to the platform
         * separator and java.home is used as given.
         */
        public final String JRE_CACERTS_PATH = System.getProperty("java.home") + "/lib/security/cacerts".replace('/', File.separatorChar);
        public final String JRE_CACERTS_PASSWORD = "changeit";

        /**
         * An empty array means no issuer hints are advertised to the peer.
         */
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new UnsupportedOperationException();
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            mLog.entering(getClass().getName(), "checkServerTrusted", new Object[]{(null == chain) ? "null" : MessageFormat.format("X509Certificate[{0}]", Integer.toString(chain.length)), authType});

            try {
                // The X509TrustManager contract asks for IllegalArgumentException on a missing
                // chain or auth type.
                if (null == chain || 0 == chain.length)
                    throw new IllegalArgumentException("chain is null or empty array.");

                if (null == authType || 0 == authType.length())
                    throw new IllegalArgumentException("authType is null or empty string.");

                // The path is validated and the callback raised only when the parent has no
                // connecting event. Otherwise the existing event's verdict is used unchanged.
                if (null == mParent.getConnectingEvent()) {
                    boolean trusted = false;
                    Set<TrustAnchor> trustAnchors = mConnectingEvent.getTrustAnchors();

                    // Without supplied trust anchors, fall back to the JRE's cacerts key store
                    if (0 == trustAnchors.size()) {
                        // A null password from the callback falls back to the JRE default key
                        // store password.
                        char[] password = mConnectingEvent.getPasswordCallback().getPassword();

                        if (null == password)
                            password = JRE_CACERTS_PASSWORD.toCharArray();

                        KeyStore cacertsKeyStore = null;

                        try {
                            cacertsKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());

                            try (FileInputStream in = new FileInputStream(JRE_CACERTS_PATH)) {
                                cacertsKeyStore.load(in, password);
                            }

                            try {
                                for (Enumeration<String> aliases = cacertsKeyStore.aliases(); aliases.hasMoreElements(); ) {
                                    String alias = aliases.nextElement();

                                    if (cacertsKeyStore.isCertificateEntry(alias)) {
                                        Certificate certificate = cacertsKeyStore.getCertificate(alias);

                                        if (certificate instanceof X509Certificate)
                                            trustAnchors.add(new TrustAnchor((X509Certificate) certificate, null));
                                    }
                                }
                            } catch (KeyStoreException e) {
                                throw new RuntimeException(e);
                            }
                        } catch (Throwable e) {
                            mLog.logEntry(Level.FINEST, getClass().getName(), "checkServerTrusted", "INF_SRVCHAN_SSLOPENCACERTSKEYSTOREFAILED", e.getMessage());
                            mLog.logError(Level.WARNING, getClass().getName(), "checkServerTrusted", e);
                        }
                    }

                    try {
                        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

                        CertPath certPath = certificateFactory.generateCertPath(Arrays.asList(chain));

                        PKIXParameters params = new PKIXParameters(trustAnchors);

                        params.setRevocationEnabled(false);

                        CertPathValidator validator = CertPathValidator.getInstance(CertPathValidator.getDefaultType());

                        PKIXCertPathValidatorResult validatorResult = (PKIXCertPathValidatorResult) validator.validate(certPath, params);

                        trusted = true;
                    } catch (CertPathValidatorException e) {
                        // Path rejected; left untrusted for the connecting event to decide
                    } catch (Throwable e) {
                        mLog.logEntry(Level.FINEST, getClass().getName(), "checkServerTrusted", "INF_SRVCHAN_SSLREMOTECERTVALIDATIONFAILED", e.getMessage());
                        mLog.logError(Level.WARNING, getClass().getName(), "checkServerTrusted", e);
                    }

                    // The new event carries the chain, auth type and computed verdict, so the
                    // callback can see the result and override it.
                    mConnectingEvent = new ConnectingEvent(mParent, mConnectingEvent, chain, authType);
                    mConnectingEvent.setRemoteCertificateAccepted(trusted);

                    mParent.onConnecting(mConnectingEvent);
                }

                // The event's accepted flag alone decides the outcome. This holds whether it was
                // just set above or came from an earlier event.
                if (!mConnectingEvent.isRemoteCertificateAccepted())
                    throw new CertificateException("chain is not trusted by this TrustManager.");
            } finally {
                mLog.exiting(getClass().getName(), "checkServerTrusted");
            }
        }
    }

	//
	// METHODS
	//

	/**
	 * @throws IAClientException
	 *             general error (SSL context, socket initialization or connection failure)
	 * @throws IOException
	 *             network error
	 */
	public void open() throws IAClientException, IOException {
		mLog.entering(this.getClass().getName(), "open");

		try {
			synchronized (mGuard) {
				if (this.isConnected()) {
					mLog.logEntry(Level.FINEST,
							this.getClass().getName(),
							"open",
							"Server channel ({0}, {1}) already opened. Closing server channel...",
							new Object[] {mNode.getSocketAddress().getAddress().getHostAddress(),
									Integer.toString(mNode.getSocketAddress().getPort())});

					this.close();
				}

				int defaultSocketTimeout = 0;
				try {
					String str = System.getProperty("imis.imisarc.client.socketTimeout");
					if (null != str) {
						defaultSocketTimeout = Integer.parseInt(str.trim());
						if (0 > defaultSocketTimeout)
							defaultSocketTimeout = 0;
					}
				} catch (Throwable t) {
				}

				mLog.logEntry(Level.FINEST,
						this.getClass().getName(),
						"open",
						"Initializing server channel ({0}, {1})...",
						new Object[] {mNode.getSocketAddress().getAddress().getHostAddress(),
								Integer.toString(mNode.getSocketAddress().getPort())});

				try {
					Inet4Address ipV4 = mParent.getOptions().getOutboundAddress();
					Inet6Address ipV6 = mParent.getOptions().getOutboundAddressV6();

					if (IASessionProtocol.SECURED == mNode.getProtocol()) {
						TrustManager[] trm = new TrustManager[] {new SSLTrustManager()};
						KeyManager[] km = new KeyManager[] {new SSLKeyManager()};
						SSLContext sc;
						try {
							sc = SSLContext.getInstance("SSL");
						} catch (NoSuchAlgorithmException e) {
							throw new RuntimeException(e);
						}
						try {
							sc.init(km, trm, null);
						} catch (KeyManagementException e) {
							throw new IAClientException("ERR_SRVCHAN_SSLCONTEXT", e);
						}
						SSLSocketFactory ssf = sc.getSocketFactory();

						if ((mNode.getSocketAddress().getAddress() instanceof Inet4Address) && (null != ipV4)) {
							mSocket = ssf.createSocket(mNode.getSocketAddress().getHostName(),
									mNode.getSocketAddress().getPort(),
									ipV4,
									0);
						} else if ((mNode.getSocketAddress().getAddress() instanceof Inet6Address) && (null != ipV6)) {
							mSocket = ssf.createSocket(mNode.getSocketAddress().getHostName(),
									mNode.getSocketAddress().getPort(),
									ipV6,
									0);
						} else {
							mSocket = ssf.createSocket(mNode.getSocketAddress().getHostName(),
									mNode.getSocketAddress().getPort());
						}

					} else {
						mSocket = new Socket();

						if ((mNode.getSocketAddress().getAddress() instanceof Inet4Address) && (null != ipV4)) {
							mSocket.bind(new InetSocketAddress(ipV4, 0));
						} else if ((mNode.getSocketAddress().getAddress() instanceof Inet6Address) && (null != ipV6)) {
							mSocket.bind(new InetSocketAddress(ipV6, 0));
						}
					}

					// unset keep-alive
					Boolean oldKeepAlive = mSocket.getKeepAlive();
					mSocket.setKeepAlive(false);
					mLog.logEntry(Level.FINEST,
							this.getClass().getName(),
							"open",
							"Socket.KeepAlive set to {0} (previous value {1}).",
							new Object[] {Boolean.valueOf(mSocket.getKeepAlive()),
									oldKeepAlive});

					// set socket receive buffer size
					Integer receiveBufferSize = Integer.valueOf(mSocket.getReceiveBufferSize());
					int minReceive = 32768 + Math.max(24, 19);
					if (receiveBufferSize.intValue() < minReceive)
						mSocket.setReceiveBufferSize(minReceive);
					mLog.logEntry(Level.FINEST,
							this.getClass().getName(),
							"open",
							"Socket.ReceiveBufferSize set to {0} (previous value {1}).",
							new Object[] {Integer.toString(mSocket.getReceiveBufferSize()),
									Integer.toString(receiveBufferSize.intValue())});

					// set socket send buffer size
					Integer sendBufferSize = Integer.valueOf(mSocket.getSendBufferSize());
					int minSend = 32768 + Math.max(20, 19);
					if (sendBufferSize.intValue() < minSend)
						mSocket.setSendBufferSize(minSend);
					mLog.logEntry(Level.FINEST,
							this.getClass().getName(),
							"open",
							"Socket.SendBufferSize set to {0} (previous value {1}).",
							new Object[] {Integer.toString(mSocket.getSendBufferSize()),
									Integer.toString(sendBufferSize.intValue())});

					// set socket no delay property
					Boolean oldTcpNoDelay = mSocket.getTcpNoDelay();
					mSocket.setTcpNoDelay(true);
					mLog.logEntry(Level.FINEST,
							this.getClass().getName(),
							"open",
							"Socket.TcpNoDelay set to {0} (previous value {1}).",
							new Object[] {Boolean.valueOf(mSocket.getTcpNoDelay()),
									oldTcpNoDelay});

					// set socket read timeout
					if (mSocket.getSoTimeout() != defaultSocketTimeout) {
						Integer oldSocketTimeout = Integer.valueOf(mSocket.getSoTimeout());
						mSocket.setSoTimeout(defaultSocketTimeout);
						mLog.logEntry(Level.FINEST,
								this.getClass().getName(),
								"open",
								"Socket.SoTimeout set to {0} (previous value {1}).",
								new Object[] {Integer.toString(mSocket.getSoTimeout()),
										Integer.toString(oldSocketTimeout.intValue())});
					}

					// set socket reuse address property
					Boolean oldReuseAddress = mSocket.getReuseAddress();
					mSocket.setReuseAddress(true);
					mLog.logEntry(Level.FINEST,
							this.getClass().getName(),
							"open",
							"Socket.ReuseAddress set to {0} (previous value {1}).",
							new Object[] {Boolean.valueOf(mSocket.getReuseAddress()),
									oldReuseAddress});

					// connecting event
					if (null == mParent.getConnectingEvent()) {
						mConnectingEvent =
								new ConnectingEvent(mParent, this, mSocket, new PasswordCallback(
										getResourceString("INF_PASSWORD_CACERTS"),
										false));
						mConnectingEvent.setLocalCertificate(mParent.getOptions().getLocalCertificate());
						mConnectingEvent.setLocalCertificateKey(mParent.getOptions().getLocalCertificateKey());
						mParent.onConnecting(mConnectingEvent);
					}

					// log supported SSL protocols
					if (IASessionProtocol.SECURED == mNode.getProtocol()) {
						mLog.logEntry(Level.FINEST,
								this.getClass().getName(),
								"open",
								"SSLSocket.SupportedProtocols set to {0}",
								Arrays.toString(((SSLSocket) mSocket).getSupportedProtocols()));

						// set SSL protocols
						String[] oldSslProtocols = ((SSLSocket) mSocket).getEnabledProtocols();
						((SSLSocket) mSocket).setEnabledProtocols(mConnectingEvent.getSslProtocols());
						mLog.logEntry(Level.FINEST,
								this.getClass().getName(),
								"open",
								"SSLSocket.EnabledProtocols set to {0} (previous value {1}).",
								new Object[] {Arrays.toString(((SSLSocket) mSocket).getEnabledProtocols()),
										Arrays.toString(oldSslProtocols)});
					}

				} catch (SocketException e) {
					if (null != mSocket) {
						try {
							mSocket.close();
						} catch (Throwable t) {
						}
						mSocket = null;
					}
					throw new IAClientException("ERR_SRVCHAN_SOCKINIT", e);
				}
				mLog.logEntry(Level.FINEST,
						this.getClass().getName(),
						"open",
						"Server channel ({0}, {1}) successfully initialized.",
						new Object[] {mNode.getSocketAddress().getAddress().getHostAddress(),
								Integer.toString(mNode.getSocketAddress().getPort())});

				mLog.logEntry(Level.FINEST,
						this.getClass().getName(),
						"open",
						"Connecting server channel ({0}, {1})...",
						new Object[] {mNode.getSocketAddress().getAddress().getHostAddress(),
								Integer.toString(mNode.getSocketAddress().getPort())});

				try {
					if (IASessionProtocol.SECURED == mNode.getProtocol()) {
						((SSLSocket) mSocket).setUseClientMode(true);
						((SSLSocket) mSocket).startHandshake();
					} else {
						mSocket.connect(mNode.getSocketAddress(), defaultSocketTimeout);
					}
					mLog.logEntry(Level.FINEST,
							this.getClass().getName(),
							"open",
							"Binding OUTPUT stream (Socket.getOutputStream())...");
					mSocketOutStream =
							new LittleEndianDataOutputStream(new BufferedOutputStream(mSocket.getOutputStream(),
									mSocket.getSendBufferSize()));
					mLog.logEntry(Level.FINEST,
							this.getClass().getName(),
							"open",
							"Binding INPUT stream (Socket.getInputStream())...");
					mSocketInStream = new LittleEndianDataInputStream(mSocket.getInputStream());
					mLog.logEntry(Level.FINEST,
							this.getClass().getName(),
							"open",
							"Server channel ({0}, {1}) successfully connected.",
							new Object[] {mNode.getSocketAddress().getAddress().getHostAddress(),
									Integer.toString(mNode.getSocketAddress().getPort())});

					mParent.setConnectingEvent(mConnectingEvent);
					mState = State.CONNECTED;

				} catch (IOException e) {
					throw new IAClientException("ERR_SRVCHAN_SOCKCONN", e);
				}
			} // synchronized
		} finally {
			mLog.exiting(this.getClass().getName(), "open");
		}
	}

	@Override
	public void close() {
		mLog.entering(this.getClass().getName(), "close");

		boolean closeServerChannel = false;
		try {
			synchronized (mGuard) {
				closeServerChannel = (State.AUTHENTICATED == mState);
				mState = State.DISCONNECTED;
			}

			synchronized (mPropertyDataInStreams) {
				if (0 < mPropertyDataInStreams.size()) {
					mLog.logEntry(Level.FINEST,
							this.getClass().getName(),
							"close",
							"Detaching from property input streams opened on server channel ({0}, {1})...",
							new Object[] {mNode.getSocketAddress().getAddress().getHostAddress(),
									Integer.toString(mNode.getSocketAddress().getPort())});

					for (Property.DataInputStream dataInputStream : new ArrayList<>(mPropertyDataInStreams.values())) {
						dataInputStream.detach();
					}
					mPropertyDataInStreams.clear();

					mLog.logEntry(Level.FINEST,
							this.getClass().getName(),
							"close",
							"Server channel ({0}, {1}) successfully detached from property input streams.",
							new Object[] {mNode.getSocketAddress().getAddress().getHostAddress(),
									Integer.toString(mNode.getSocketAddress().getPort())});
				}
			}

			synchronized (mPropertyDataOutStreams) {
				if (0 < mPropertyDataOutStreams.size()) {
					mLog.logEntry(Level.FINEST,
							this.getClass().getName(),
							"close",
							"Detaching from property output streams opened on server channel ({0}, {1})...",
							new Object[] {mNode.getSocketAddress().getAddress().getHostAddress(),
									Integer.toString(mNode.getSocketAddress().getPort())});

					for (Property.DataOutputStream dataOutputStream : new ArrayList<>(mPropertyDataOutStreams.values())) {
						dataOutputStream.detach();
					}
					mPropertyDataOutStreams.clear();

					mLog.logEntry(Level.FINEST,
							this.getClass().getName(),
							"close",
							"Server channel ({0}, {1}) successfully detached from property output streams.",
							new Object[] {mNode.getSocketAddress().getAddress().getHostAddress(),
									Integer.toString(mNode.getSocketAddress().getPort())});
				}
			}

			synchronized (mAuditQueryDataInStreams) {
				if (0 < mAuditQueryDataInStreams.size()) {
					mLog.logEntry(Level.FINEST,
							this.getClass().getName(),
							"close",
							"Detaching from audit query input streams opened on server channel ({0}, {1})...",
							new Object[] {mNode.getSocketAddress().getAddress().getHostAddress(),
									Integer.toString(mNode.getSocketAddress().getPort())});

					for (AuditQueryDataInputStream auditQueryDataInputStream : new ArrayList<>(mAuditQueryDataInStreams.values())) {
						auditQueryDataInputStream.detach();
					}
					mAuditQueryDataInStreams.clear();

					mLog.logEntry(Level.FINEST,
							this.getClass().getName(),
							"close",
							"Server channel ({0}, {1}) successfully detached from audit query input streams.",
							new Object[] {mNode.getSocketAddress().getAddress().getHostAddress(),
									Integer.toString(mNode.getSocketAddress().getPort())});
				}
			}

			synchronized (mGuard) {
				if (!this.isClosed()) {

					if (0 < mObjects.size()) {
						mLog.logEntry(Level.FINEST,
								this.getClass().getName(),
								"close",
								"Closing objects opened on server ({0}, {1})...",
								new Object[] {mNode.getSocketAddress().getAddress().getHostAddress(),
										Integer.toString(mNode.getSocketAddress().getPort())});

						for (int i = mObjects.size() - 1; i >= 0; --i) {
							IAObject iaObject = mObjects.get(i).get();
							if (null != iaObject) {
								try {
									iaObject.close();
								} catch (Throwable t) {
								}
								iaObject = null;
							}
						}
						mObjects.clear();
						mLog.logEntry(Level.FINEST,
								this.getClass().getName(),
								"close",
								"Objects opened on server ({0}, {1}) successfully closed.",
								new Object[] {mNode.getSocketAddress().getAddress().getHostAddress(),
										Integer.toString(mNode.getSocketAddress().getPort())});
					}

					if (0 < mEntities.size()) {
						mLog.logEntry(Level.FINEST,
								this.getClass().getName(),
								"close",
								"Closing entities opened on server ({0}, {1})...",
								new Object[] {mNode.getSocketAddress().getAddress().getHostAddress(),
										Integer.toString(mNode.getSocketAddress().getPort())});

						for (int i = mEntities.size() - 1; i >= 0; --i) {
							Entity entity = mEntities.get(i).get();
							if (null != entity) {
								try {
									entity.close();
								} catch (Throwable t) {
								}
								entity = null;
							}
						}
						mEntities.clear();

						mLog.logEntry(Level.FINEST,
								this.getClass().getName(),
								"close",
								"Entities opened on server ({0}, {1}) successfully closed.",
								new Object[] {mNode.getSocketAddress().getAddress().getHostAddress(),
										Integer.toString(mNode.getSocketAddress().getPort())});
					}

					if (0 < mEntityCollections.size()) {
						mLog.logEntry(Level.FINEST,
								this.getClass().getName(),
								"close",
								"Closing entity collections opened on server ({0}, {1})...",
								new Object[] {mNode.getSocketAddress().getAddress().getHostAddress(),
										Integer.toString(mNode.getSocketAddress().getPort())});

						for (int i = mEntityCollections.size() - 1; i >= 0; --i) {
							EntityCollection entityCollection = mEntityCollections.get(i).get();
							if (null != entityCollection) {
								try {
									entityCollection.close();
								} catch (Throwable t) {
								}
								entityCollection = null;
							}
						}
						mEntityCollections.clear();

						mLog.logEntry(Level.FINEST,
								this.getClass().getName(),
								"close",
								"Entity collections opened on server ({0}, {1}) successfully closed.",
								new Object[] {mNode.getSocketAddress().getAddress().getHostAddress(),
										Integer.toString(mNode.getSocketAddress().getPort())});
					}

					if (closeServerChannel) {
						try {
							mLog.logEntry(Level.FINEST,
									this.getClass().getName(),
									"close",
									"Closing connection on server ({0}, {1})...",
									new Object[] {mNode.getSocketAddress().getAddress().getHostAddress(),
											Integer.toString(mNode.getSocketAddress().getPort())});

							this.connectionClose();

							mLog.logEntry(Level.FINEST,
									this.getClass().getName(),
									"close",
									"Connection on server ({0}, {1}) successfully closed.",
									new Object[] {mNode.getSocketAddress().getAddress().getHostAddress(),
											Integer.toString(mNode.getSocketAddress().getPort())});

						} catch (IOException e) {
							mLog.logEntry(Level.FINEST,
									this.getClass().getName(),
									"close",
									"Connection to server ({0}, {1}) is broken (Reason: {2}).",
									new Object[] {mNode.getSocketAddress().getAddress().getHostAddress(),
											Integer.toString(mNode.getSocketAddress().getPort()),
											e.getMessage()});
							mLog.logError(Level.FINEST, this.getClass().getName(), "close", e);

						} catch (Exception e) {
							mLog.logEntry(Level.FINEST,
									this.getClass().getName(),
									"close",
									"Error while closing connection to server ({0}, {1}) (Reason: {2}).",
									new Object[] {mNode.getSocketAddress().getAddress().getHostAddress(),
											Integer.toString(mNode.getSocketAddress().getPort()),
											e.getMessage()});
							mLog.logError(Level.FINEST, this.getClass().getName(), "close", e);
						}
					}

					mPluginDatas.clear();
					mObjDataInStreams.clear();
					mObjDataOutStreams.clear();

					mLog.logEntry(Level.FINEST,
							this.getClass().getName(),
							"close",
							"Disconnecting server channel ({0}, {1}).",
							new Object[] {mNode.getSocketAddress().getAddress().getHostAddress(),
									Integer.toString(mNode.getSocketAddress().getPort())});
					if (null != mSocketOutStream) {
						try {
							mSocketOutStream.flush();
						} catch (Throwable t) {
						}
						try {
							mSocketOutStream.close();
						} catch (Throwable t) {
						}
						mSocketOutStream = null;
						mLog.logEntry(Level.FINEST,
								this.getClass().getName(),
								"close",
								"Output stream closed.");
					}
					if (null != mSocketInStream) {
						try {
							mSocketInStream.close();
						} catch (Throwable t) {
						}
						mSocketInStream = null;
						mLog.logEntry(Level.FINEST,
								this.getClass().getName(),
								"close",
								"Input stream closed.");
					}
					if ((!mSocket.isClosed()) && mSocket.isConnected()) {
						if (!mSocket.isOutputShutdown()) {
							try {
								mSocket.shutdownOutput();
							} catch (Throwable t) {
							}
							mLog.logEntry(Level.FINEST,
									this.getClass().getName(),
									"close",
									"Socket output disabled.",
									mSocket);
						}
						if (!mSocket.isInputShutdown()) {
							try {
								mSocket.shutdownInput();
							} catch (Throwable t) {
							}
							mLog.logEntry(Level.FINEST,
									this.getClass().getName(),
									"close",
									"Socket input disabled.",
									mSocket);
						}
					}
					try {
						mSocket.close();
					} catch (Throwable t) {
					}
					mSocket = null;
					mLog.logEntry(Level.FINEST,
							this.getClass().getName(),
							"close",
							"Server channel ({0}, {1}) successfully disconnected.",
							new Object[] {mNode.getSocketAddress().getAddress().getHostAddress(),
									Integer.toString(mNode.getSocketAddress().getPort())});
				}

				mCryptoKeyType = CryptoKeyType.CRYPTO_KT_NONE;
				mCryptoKey = null;
			} // synchronized
		} finally {
			mLog.exiting(this.getClass().getName(), "close");
		}
	}

	/**
	 * Connect to the server and authenticate.
	 *
	 * @throws LoginException If the user credentials are invalid.
	 * @throws IAClientException If the server returns an invalid response.
	 * @throws IOException If an I/O error occurs.
	 */
	void connectionOpen() throws LoginException, IAClientException, IOException
	{
		mLog.entering(this.getClass().getName(), "connectionOpen");
		try {
			synchronized (mGuard) {
				if (isAuthenticated()) {
					return;
				}

				Records.SConnOpenReq connOpenReq = new Records.SConnOpenReq();
				Records.SConnOpenRsp connOpenRsp = new Records.SConnOpenRsp();

				ConnOpenSubId reqSubId = ConnOpenSubId.COPN_CLIENT9REQ;

				while (ConnOpenSubId.COPN_INVALID != reqSubId) {
					if (!isConnected()) {
						try {
							open();
						} catch (IAClientException e) {
							throw new IAClientException("ERR_SRVCHAN_CONNOPEN", e);
						}
					}

					try {
						mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Initializing authorization object and its payload...");
						IAServerProtection authProvider = new IAServerProtection();
						byte[] cliAuth = new byte[163];
						try {
							authProvider.generateAuth(cliAuth);
						} catch (IAServerProtectionException e) {
							throw new IAClientException("ERR_SRVCHAN_SRVPROT_CLIAUTHDATA", e);
						}
						mLog.logEntry(Level.INFO, this.getClass().getName(), "connectionOpen", "INF_SRVCHAN_AUTHBEGIN", Integer.toString(authProvider.getMessageLength()));

						connOpenReq.setSize(24 + authProvider.getAuthLength() - 1);
						connOpenReq.setReqId(RequestId.CS_CONN_OPEN);
						connOpenReq.setReqSubId(reqSubId);
						reqSubId = (ConnOpenSubId.COPN_CLIENT9REQ == reqSubId) ? ConnOpenSubId.COPN_CLIENTREQ : ConnOpenSubId.COPN_INVALID;
						connOpenReq.setVersion(IACPluginCreator.getPluginApiGeneration() << 16);
						connOpenReq.setPlatform(Platform.IAPLT_JAVA_15);
						connOpenReq.setLength(authProvider.getMessageLength());
						connOpenReq.setData(cliAuth);

						mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Sending SConnOpen request (CS_CONN_OPEN:COPN_CLIENTREQ)... (" +
								"rLen={0}, " +
								"reqId={1}, " +
								"reqSubId={2}, " +
								"ver=0x{3}, " +
								"platform=0x{4}, " +
								"len={5} " +
								"data=(...)" +
								")",
								new Object[]{
										Integer.toString(connOpenReq.getSize()),
										connOpenReq.getReqId(),
										connOpenReq.getReqSubId(),
										Convert.intToHex(connOpenReq.getVersion()),
										connOpenReq.getPlatform(),
										Integer.toString(connOpenReq.getLength())
								});
						connOpenReq.write(mSocketOutStream);
					} catch (IAClientException e) {
						mState = State.DISCONNECTED;
						if (ConnOpenSubId.COPN_CLIENTREQ == reqSubId) {
							continue;
						}
						throw e;
					} catch (IOException e) {
						mState = State.DISCONNECTED;
						if (ConnOpenSubId.COPN_CLIENTREQ == reqSubId) {
							continue;
						}
						throw e;
					} catch (RuntimeException e) {
						mState = State.DISCONNECTED;
						if (ConnOpenSubId.COPN_CLIENTREQ == reqSubId) {
							continue;
						}
						throw e;
					}

					try {
						try {
							if (!connOpenRsp.read(mSocketInStream)) {
								throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");
							}
						} finally {
							mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "SConnOpen response message (CS_CONN_OPEN:COPN_SERVERCHK): " +
											"rLen={0}, " +
											"rspId={1}, " +
											"rspSubId={2}, " +
											"ver=0x{3}, " +
											"platform=0x{4}, " +
											"len={5}, " +
											"data=(...)",
									new Object[]{
											Integer.toString(connOpenRsp.getSize()),
											connOpenRsp.getRspId(),
											connOpenRsp.getRspSubId(),
											Convert.intToHex(connOpenRsp.getVersion()),
											connOpenRsp.getPlatform(),
											Integer.toString(connOpenRsp.getLength())
									});
						}

						if (RequestId.CS_CONN_OPEN != connOpenRsp.getRspId()) {
							throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQID", RequestId.CS_CONN_OPEN);
						}
						if (ConnOpenSubId.COPN_SERVERCHK != connOpenRsp.getRspSubId()) {
							throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQSUBID", ConnOpenSubId.COPN_SERVERCHK);
						}
						if (connOpenRsp.getData().length != connOpenRsp.getSize() - 23) {
							throw new IAClientException("ERR_SRVCHAN_INVAUTHDATALEN");
						}

						// Check the connOpenRsp.getData();
						mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Validating server confirmation data...");
						IAServerProtection authProvider = new IAServerProtection();
						byte[] srvAuthFromSrv = connOpenRsp.getData();
						try {
							authProvider.digestMessage(srvAuthFromSrv, connOpenRsp.getLength());
						} catch (IAServerProtectionException e) {
							throw new IAClientException("ERR_SRVCHAN_SRVPROT_SRVAUTHDATA", e);
						}
						byte[] srvAuthFromCli = new byte[authProvider.getAuthLength()];
						authProvider.getAuthData(srvAuthFromCli);

						for (int i = 0; i < srvAuthFromCli.length; i++) {
							if (srvAuthFromSrv[i] != srvAuthFromCli[i]) {
								throw new IAClientException("ERR_SRVCHAN_NOTAUTHENTIC");
							}
						}
						mLog.logEntry(Level.FINE, this.getClass().getName(), "connectionOpen", "INF_SRVCHAN_AUTHEND");
					} catch (IAClientException e) {
						mState = State.DISCONNECTED;
						if (ConnOpenSubId.COPN_CLIENTREQ == reqSubId) {
							continue;
						}
						throw e;
					} catch (IOException e) {
						mState = State.DISCONNECTED;
						if (ConnOpenSubId.COPN_CLIENTREQ == reqSubId) {
							continue;
						}
						throw e;
					} catch (RuntimeException e) {
						mState = State.DISCONNECTED;
						if (ConnOpenSubId.COPN_CLIENTREQ == reqSubId) {
							continue;
						}
						throw e;
					}

					break;
				}

				String impersonalizationUserName = mImpersonalizationUserName;
				String userName = mUserName;
				AuthenticationType authType = mAuthenticationType;
				byte[] authData = mAuthenticationData;
				KerberosContext kerberosContext = mKerberosContext;
				G1XmlTraffic.AuthenticateRsp authenticateRsp = null;

				// Decide authentication mechanism based on server version.
				if (Platform.IAPLT_UNKNOWN == connOpenRsp.getPlatform()) {    // Version 7.x and above Server responded.
					IACryptoService authCryptoProvider = null;

					try {
						// Get which version the server is.
						switch (connOpenRsp.getVersion()) {
							case 1:
								mServerVersion = ServerVersion.VER_7;
								mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Version 7.x Server responded.");
								break;
							case 2:
								mServerVersion = ServerVersion.VER_8;
								mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Version 8.x Server responded.");
								break;
							case 3:
								mServerVersion = ServerVersion.VER_9_0;
								mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Version 9.x Server responded.");
								break;
							case 4:
								mServerVersion = ServerVersion.VER_9_7;
								mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Version 9.7 Server responded.");
								break;
							case 5:
								mServerVersion = ServerVersion.VER_9_8;
								mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Version 9.8 Server responded.");
								break;
							case 6:
								mServerVersion = ServerVersion.VER_9_9;
								mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Version 9.9 Server responded.");
								break;
							case 7:
								mServerVersion = ServerVersion.VER_9_10;
								mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Version 9.10 Server responded.");
								break;
							default:
								mServerVersion = ServerVersion.VER_MAX;
								mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Version above 9.10 Server responded. Using v9.10 capabilities.");
								break;
						}

						mVerifyPlugin = true;
						mAuditLogSupported = true;

						// Get the methods in which the server supports authentication.
						List<AuthenticationType> authenticationTypes;
						if (null == mParent.getContext()) {
							String impersonalizationusername = impersonalizationUserName;
							String username = userName;
							if (null == username) {
								// Prepare events arguments.
								Map<AuthenticationOption, Object> options = new TreeMap<>();

								// Notify that pre-authentication is about to take place.
								AuthenticatingEvent e = new AuthenticatingEvent(mParent, AuthenticationType.PRE_AUTHENTICATE, options);
								mParent.onAuthenticating(e);

								// Take and override the impersonalization user name, and the user name.
								impersonalizationusername = (options.containsKey(AuthenticationOption.IMPERSONALIZATION_USER_NAME) && (options.get(AuthenticationOption.IMPERSONALIZATION_USER_NAME) instanceof String)) ? (String) options.get(AuthenticationOption.IMPERSONALIZATION_USER_NAME) : null;
								username = (options.containsKey(AuthenticationOption.USER_NAME) && (options.get(AuthenticationOption.USER_NAME) instanceof String)) ? (String) options.get(AuthenticationOption.USER_NAME) : null;
							}

							if (ServerVersion.VER_9_7.ordinal() > mServerVersion.ordinal()) {
								authenticationTypes = new ArrayList<>();
								if (AuthenticationType.NONE == authType) {
									if (ServerVersion.VER_9_0.ordinal() <= mServerVersion.ordinal()) {
										authenticationTypes.add(AuthenticationType.LOCAL_CREDENTIALS);
									}
									if (ServerVersion.VER_7.ordinal() <= mServerVersion.ordinal()) {
										authenticationTypes.add(AuthenticationType.PRE_SHARED_KEY);
									}
									authenticationTypes.add(AuthenticationType.NONE);
								} else {
									authenticationTypes.add(authType);
								}
							} else {
								authenticationTypes = authenticateGetMethod(username);
							}

							impersonalizationUserName = impersonalizationusername;
							userName = username;
						}
						else {
							authenticationTypes = new ArrayList<>();
							authenticationTypes.add(authType);
						}

						for (int i = 0; i < authenticationTypes.size(); i++) {
							try {
								AuthenticationType authenticationType = authenticationTypes.get(i);

								switch (authenticationType) {
									case NONE:
										mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Using unencrypted session authentication payload.");
										mCryptoKeyType = CryptoKeyType.CRYPTO_KT_NONE;
										mCryptoKey = null;
										authenticateRsp = new G1XmlTraffic.AuthenticateRsp();
										authType = AuthenticationType.NONE;
										authData = new byte[0];
										break;
									case PRE_SHARED_KEY: {
										mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Using PreSharedKey session authentication and encrypted session authentication payload.");
										byte[] preSharedKey = (null == mParent.getContext()) ? mParent.getOptions().getAuthenticationData() : mAuthenticationData;
										if (null == mParent.getContext() && (null == preSharedKey || 0 == preSharedKey.length)) {
											// Prepare events arguments.
											Map<AuthenticationOption, Object> options = new TreeMap<>();
											if (null != preSharedKey && 0 < preSharedKey.length) {
												options.put(AuthenticationOption.PRE_SHARED_KEY, preSharedKey);
											}

											// Notify that authentication is about to take place.
											AuthenticatingEvent e = new AuthenticatingEvent(mParent, AuthenticationType.PRE_SHARED_KEY, options);
											mParent.onAuthenticating(e);

											// Take and override the pre-shared key.
											preSharedKey = (options.containsKey(AuthenticationOption.PRE_SHARED_KEY) && (options.get(AuthenticationOption.PRE_SHARED_KEY) instanceof byte[])) ? (byte[]) options.get(AuthenticationOption.PRE_SHARED_KEY) : null;
										}

										if (null == preSharedKey || 0 == preSharedKey.length) {
											throw new LoginException(getResourceString("ERR_AUTH_NOPRESHAREDKEY"));
										}

										mCryptoKeyType = CryptoKeyType.CRYPTO_KT_PSK;
										mCryptoKey = preSharedKey;
										authenticateRsp = new G1XmlTraffic.AuthenticateRsp();
										authType = AuthenticationType.PRE_SHARED_KEY;
										authData = preSharedKey;
										break;
									}
									case LOCAL_CREDENTIALS: {
										if (ServerVersion.VER_9_0.ordinal() > mServerVersion.ordinal()) {
											throw new IAClientException("ERR_AUTH_INVVER", AuthenticationType.LOCAL_CREDENTIALS, "9.x");
										}

										mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Using SPR-6a session authentication and encrypted session authentication payload.");
										String impersonalizationusername = impersonalizationUserName;
										String username = userName;
										byte[] password = (null == mParent.getContext()) ? mParent.getOptions().getPassword() : mAuthenticationData;
										if (null == mParent.getContext() && (null == username || null == password || 0 == password.length)) {
											// Prepare events arguments.
											Map<AuthenticationOption, Object> options = new TreeMap<>();
											if (null != impersonalizationusername) {
												options.put(AuthenticationOption.IMPERSONALIZATION_USER_NAME, impersonalizationusername);
											}
											if (null != username) {
												options.put(AuthenticationOption.USER_NAME, username);
											}
											if (null != password && 0 < password.length) {
												options.put(AuthenticationOption.PASSWORD, password);
											}

											// Notify that authentication is about to take place.
											AuthenticatingEvent e = new AuthenticatingEvent(mParent, AuthenticationType.LOCAL_CREDENTIALS, options);
											mParent.onAuthenticating(e);

											// Take and override the impersonalization user name, the user name, and the password.
											impersonalizationusername = (options.containsKey(AuthenticationOption.IMPERSONALIZATION_USER_NAME) && (options.get(AuthenticationOption.IMPERSONALIZATION_USER_NAME) instanceof String)) ? (String) options.get(AuthenticationOption.IMPERSONALIZATION_USER_NAME) : null;
											username = (options.containsKey(AuthenticationOption.USER_NAME) && (options.get(AuthenticationOption.USER_NAME) instanceof String)) ? (String) options.get(AuthenticationOption.USER_NAME) : null;
											password = (options.containsKey(AuthenticationOption.PASSWORD) && (options.get(AuthenticationOption.PASSWORD) instanceof byte[])) ? (byte[]) options.get(AuthenticationOption.PASSWORD) : null;
										}

										authenticateRsp = authenticateSRP6A(username, password);
										impersonalizationUserName = impersonalizationusername;
										userName = username;
										authType = AuthenticationType.LOCAL_CREDENTIALS;
										authData = password;
										break;
									}
									case LDAP_CREDENTIALS: {
										if (ServerVersion.VER_9_7.ordinal() > mServerVersion.ordinal()) {
											throw new IAClientException("ERR_AUTH_INVVER", AuthenticationType.LDAP_CREDENTIALS, "9.7");
										}

										mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Using LDAP session authentication and encrypted session authentication payload.");
										String impersonalizationusername = impersonalizationUserName;
										String username = userName;
										byte[] password = (null == mParent.getContext()) ? mParent.getOptions().getPassword() : mAuthenticationData;
										if (null == mParent.getContext() && (null == username || null == password || 0 == password.length)) {
											// Prepare events arguments.
											Map<AuthenticationOption, Object> options = new TreeMap<>();
											if (null != impersonalizationusername) {
												options.put(AuthenticationOption.IMPERSONALIZATION_USER_NAME, impersonalizationusername);
											}
											if (null != username) {
												options.put(AuthenticationOption.USER_NAME, username);
											}
											if (null != password && 0 < password.length) {
												options.put(AuthenticationOption.PASSWORD, password);
											}

											// Notify that authentication is about to take place.
											AuthenticatingEvent e = new AuthenticatingEvent(mParent, AuthenticationType.LDAP_CREDENTIALS, options);
											mParent.onAuthenticating(e);

											// Take and override the impersonalization user name, the user name, and the password.
											impersonalizationusername = (options.containsKey(AuthenticationOption.IMPERSONALIZATION_USER_NAME) && (options.get(AuthenticationOption.IMPERSONALIZATION_USER_NAME) instanceof String)) ? (String) options.get(AuthenticationOption.IMPERSONALIZATION_USER_NAME) : null;
											username = (options.containsKey(AuthenticationOption.USER_NAME) && (options.get(AuthenticationOption.USER_NAME) instanceof String)) ? (String) options.get(AuthenticationOption.USER_NAME) : null;
											password = (options.containsKey(AuthenticationOption.PASSWORD) && (options.get(AuthenticationOption.PASSWORD) instanceof byte[])) ? (byte[]) options.get(AuthenticationOption.PASSWORD) : null;
										}

										authenticateRsp = authenticateLDAP(username, password);
										impersonalizationUserName = impersonalizationusername;
										userName = username;
										authType = AuthenticationType.LDAP_CREDENTIALS;
										authData = password;
										break;
									}
									case KERBEROS5_SERVICE_TICKET: {
										if (ServerVersion.VER_9_7.ordinal() > mServerVersion.ordinal()) {
											throw new IAClientException("ERR_AUTH_INVVER", AuthenticationType.KERBEROS5_SERVICE_TICKET, "9.7");
										}

										mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Using KRB5TGS session authentication and encrypted session authentication payload.");

										String impersonalizationusername = impersonalizationUserName;
										String username = userName;
										byte[] password = (null == mParent.getContext()) ? mParent.getOptions().getPassword() : mAuthenticationData;
										String kdc = kerberosContext.getKDC();
										String spn = kerberosContext.getSPN();
										String realm = kerberosContext.getRealm();
										byte[] ticket = kerberosContext.getTicket();
										if (null == mParent.getContext() && (null == username || null == ticket || 0 == ticket.length)) {
											// Prepare events arguments.
											Map<AuthenticationOption, Object> options = new HashMap<>();
											if (null != impersonalizationusername) {
												options.put(AuthenticationOption.IMPERSONALIZATION_USER_NAME, impersonalizationusername);
											}
											if (null != username) {
												options.put(AuthenticationOption.USER_NAME, username);
											}
											if (null != password && 0 < password.length) {
												options.put(AuthenticationOption.PASSWORD, password);
											}
											if (null != kdc) {
												options.put(AuthenticationOption.KERBEROS_KDC, kdc);
											}
											if (null != spn) {
												options.put(AuthenticationOption.KERBEROS_SPN, spn);
											}
											if (null != realm) {
												options.put(AuthenticationOption.KERBEROS_REALM, realm);
											}
											if (null != ticket && 0 < ticket.length) {
												options.put(AuthenticationOption.KERBEROS_TICKET, ticket);
											}

											// Notify that authentication is about to take place.
											AuthenticatingEvent e = new AuthenticatingEvent(mParent, AuthenticationType.KERBEROS5_SERVICE_TICKET, options);
											mParent.onAuthenticating(e);

											// Take and override the impersonalization user name, the user name, the password, and the kerberos
											// information.
											impersonalizationusername = (options.containsKey(AuthenticationOption.IMPERSONALIZATION_USER_NAME) && (options.get(AuthenticationOption.IMPERSONALIZATION_USER_NAME) instanceof String)) ? (String) options.get(AuthenticationOption.IMPERSONALIZATION_USER_NAME) : null;
											username = (options.containsKey(AuthenticationOption.USER_NAME) && (options.get(AuthenticationOption.USER_NAME) instanceof String)) ? (String) options.get(AuthenticationOption.USER_NAME) : null;
											password = (options.containsKey(AuthenticationOption.PASSWORD) && (options.get(AuthenticationOption.PASSWORD) instanceof byte[])) ? (byte[]) options.get(AuthenticationOption.PASSWORD) : null;
											kdc = (options.containsKey(AuthenticationOption.KERBEROS_KDC) && (options.get(AuthenticationOption.KERBEROS_KDC) instanceof String)) ? (String) options.get(AuthenticationOption.KERBEROS_KDC) : null;
											spn = (options.containsKey(AuthenticationOption.KERBEROS_SPN) && (options.get(AuthenticationOption.KERBEROS_SPN) instanceof String)) ? (String) options.get(AuthenticationOption.KERBEROS_SPN) : null;
											realm = (options.containsKey(AuthenticationOption.KERBEROS_REALM) && (options.get(AuthenticationOption.KERBEROS_REALM) instanceof String)) ? (String) options.get(AuthenticationOption.KERBEROS_REALM) : null;
											ticket = (options.containsKey(AuthenticationOption.KERBEROS_TICKET) && (options.get(AuthenticationOption.KERBEROS_TICKET) instanceof byte[])) ? (byte[]) options.get(AuthenticationOption.KERBEROS_TICKET) : null;
										}

										if (null != password && 0 < password.length && null != ticket && 0 < ticket.length) {
											throw new LoginException(getResourceString("ERR_AUTH_PASSWORDANDTICKET"));
										}
										else if ((null == password || 0 == password.length) && (null == ticket || 0 == ticket.length)) {
											try {
												ticket = KerberosService.getTicket(spn, kdc, realm);
											} catch (Throwable e) {
												LoginException ex = new LoginException(getResourceString("ERR_AUTH_GETTICKET"));
												ex.initCause(e);
												throw ex;
											}
										}
										else if (null != password && 0 < password.length && (null == ticket || 0 == ticket.length)) {
											try {
												// Try to get a ticket from the password.
												ticket = KerberosService.getTicket(spn, kdc, realm, username, new String(password, "UTF-8"));
											} catch (Exception e) {
												LoginException ex = new LoginException(getResourceString("ERR_AUTH_GETTICKET"));
												ex.initCause(e);
												throw ex;
											}
										}

										authenticateRsp = authenticateKRB5TGS(username, ticket);
										impersonalizationUserName = impersonalizationusername;
										userName = username;
										authType = AuthenticationType.KERBEROS5_SERVICE_TICKET;
										authData = password;
										kerberosContext = new KerberosContext(kdc, spn, realm, null);
										break;
									}
									default:
										throw new IllegalArgumentException("Invalid authentication type.");
								}

								if (null != authenticateRsp) {
									break;
								}
							} catch (CancellationException e) {
								mState = State.DISCONNECTED;
								throw e;
							} catch (LoginException e) {
								if (i == authenticationTypes.size() - 1) {
									mState = State.DISCONNECTED;
									throw e;
								}
								mLog.logError(Level.SEVERE, this.getClass().getName(), "connectionOpen", e);
							} catch (IAClientException e) {
								if (i == authenticationTypes.size() - 1) {
									mState = State.DISCONNECTED;
									throw e;
								}
								mLog.logError(Level.SEVERE, this.getClass().getName(), "connectionOpen", e);
							} catch (IOException e) {
								mState = State.DISCONNECTED;
								throw e;
							} catch (RuntimeException e) {
								if (i == authenticationTypes.size() - 1) {
									mState = State.DISCONNECTED;
									throw e;
								}
								mLog.logError(Level.SEVERE, this.getClass().getName(), "connectionOpen", e);
							}
						}

						byte[] userNameBin = null;
						byte[] computerNameBin = null;
						byte[] applicationNameBin = null;
						byte[] localAddressBin = null;

						byte[] data = null;
						int dataLen = 0;
						int dataOff = 0;

						if (AuthenticationType.NONE != authType && AuthenticationType.PRE_SHARED_KEY != authType && null != impersonalizationUserName && 0 < impersonalizationUserName.length()) {
							userNameBin = impersonalizationUserName.getBytes("UTF-16LE");
							dataLen += userNameBin.length + 2;
						}
						else if (null != userName && 0 < userName.length()) {
							userNameBin = userName.getBytes("UTF-16LE");
							dataLen += userNameBin.length + 2;
						}
						if (null != mParent.getOptions().getComputerName() && 0 < mParent.getOptions().getComputerName().length()) {
							computerNameBin = mParent.getOptions().getComputerName().getBytes("UTF-16LE");
							dataLen += computerNameBin.length + 2;
						}
						if (null != mParent.getOptions().getApplicationName() && 0 < mParent.getOptions().getApplicationName().length()) {
							applicationNameBin = mParent.getOptions().getApplicationName().getBytes("UTF-16LE");
							dataLen += applicationNameBin.length + 2;
						}
						if (null != mParent.getOptions().getLocalAddress()) {
							localAddressBin = mParent.getOptions().getLocalAddress().isAnyLocalAddress() ? mSocket.getLocalAddress().getHostAddress().getBytes("UTF-8") : mParent.getOptions().getLocalAddress().getHostAddress().getBytes("UTF-8");
							dataLen += localAddressBin.length + 2;
						}

						if (CryptoKeyType.CRYPTO_KT_NONE != mCryptoKeyType) {
							byte[] IVMaterial = new byte[connOpenReq.getLength() + connOpenRsp.getLength()];
							System.arraycopy(connOpenReq.getData(), 0, IVMaterial, 0, connOpenReq.getLength());
							System.arraycopy(connOpenRsp.getData(), 0, IVMaterial, connOpenReq.getLength(), connOpenRsp.getLength());

							authCryptoProvider = new IACryptoService();
							try {
								authCryptoProvider.initializeCryptoContext(mParent.getOptions().getCryptoContext(), mCryptoKey, IVMaterial);
							} catch (IACryptoServiceException e) {
								throw new IAClientException("ERR_SRVCHAN_CRYPTOSERVICE_INIT", e);
							}

							data = new byte[1 + IVMaterial.length + dataLen];

							data[dataOff++] = (byte) IVMaterial.length;
							System.arraycopy(IVMaterial, 0, data, dataOff, IVMaterial.length);
							dataOff += IVMaterial.length;
						}
						else {
							data = new byte[(0 == dataLen) ? 2 : dataLen];
						}

						if (null != userNameBin) {
							System.arraycopy(userNameBin, 0, data, dataOff, userNameBin.length);
							dataOff += userNameBin.length + 2;
						}
						if (null != computerNameBin) {
							System.arraycopy(computerNameBin, 0, data, dataOff, computerNameBin.length);
							dataOff += computerNameBin.length + 2;
						}
						if (null != applicationNameBin) {
							System.arraycopy(applicationNameBin, 0, data, dataOff, applicationNameBin.length);
							dataOff += applicationNameBin.length + 2;
						}
						if (null != localAddressBin) {
							System.arraycopy(localAddressBin, 0, data, dataOff, localAddressBin.length);
							dataOff += localAddressBin.length + 2;
						}

						Records.SConnOpenExReq connOpenExReq = new Records.SConnOpenExReq();

						connOpenExReq.setSize(47 + data.length - 2);
						connOpenExReq.setReqId(RequestId.CS_CONN_OPEN);
						connOpenExReq.setReqSubId(ConnOpenSubId.COPN_CLIENTREQ2);

						connOpenExReq.setCryptKeyType(mCryptoKeyType);
						connOpenExReq.setCryptAlgId(mParent.getOptions().getCryptoContext().getAlgorithmId());
						connOpenExReq.setCryptKeySize(mParent.getOptions().getCryptoContext().getKeySize());
						connOpenExReq.setCryptModeId(mParent.getOptions().getCryptoContext().getModeId());
						connOpenExReq.setCryptBlockSize(mParent.getOptions().getCryptoContext().getBlockSize());

						connOpenExReq.setVersion((IACPluginCreator.getPluginApiGeneration() << 16) | IACPluginCreator.getPublicKeySequence());
						connOpenExReq.setPlatform(Platform.IAPLT_JAVA_15);
						connOpenExReq.setUserName(null != userNameBin);
						connOpenExReq.setComputerName(null != computerNameBin);
						connOpenExReq.setClientVersion(null != applicationNameBin);
						connOpenExReq.setClientAddress(null != localAddressBin);
						connOpenExReq.setSoftwareVersion(mSoftwareVersion);

						if (ServerVersion.VER_9_8.ordinal() <= mServerVersion.ordinal() && 32768 < mParent.getOptions().getMaxIOPayloadSize() + MAX_OBJ_IO_HDR_SIZE) {
							connOpenExReq.setMaxExNetBlocks(((mParent.getOptions().getMaxIOPayloadSize() + MAX_OBJ_IO_HDR_SIZE) / 32768) - 1);
						}

						connOpenExReq.setTrafficEncrypted(IASessionProtocol.SECURED == mNode.getProtocol());

						connOpenExReq.setData(data);

						mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Sending SConnOpenExReq request... (" +
								"rLen={0}, " +
								"reqId={1}, " +
								"reqSubId={2}, " +
								"cryptKeyType={3}, " +
								"cryptAlgId={4}, " +
								"cryptKeySize={5}, " +
								"cryptModeId={6}, " +
								"cryptBlockSize={7}, " +
								"ver=0x{8}, " +
								"platform={9}, " +
								"hasUserName={10}, " +
								"hasComputerName={11}, " +
								"hasClientVersion={12}, " +
								"hasClientAddress={13}, " +
								"maxExNetBlocks={14}, " +
								"softwareVer={15}, " +
								"trafficEncrypted={16}" +
								")",
								new Object[]{
										Integer.toString(connOpenExReq.getSize()),
										connOpenExReq.getReqId(),
										connOpenExReq.getReqSubId(),
										connOpenExReq.getCryptKeyType(),
										connOpenExReq.getCryptAlgId(),
										connOpenExReq.getCryptKeySize(),
										connOpenExReq.getCryptModeId(),
										connOpenExReq.getCryptBlockSize(),
										Convert.intToHex(connOpenExReq.getVersion()),
										connOpenExReq.getPlatform(),
										connOpenExReq.hasUserName(),
										connOpenExReq.hasComputerName(),
										connOpenExReq.hasClientVersion(),
										connOpenExReq.hasClientAddress(),
										connOpenExReq.getMaxExNetBlocks(),
										Short.toString(connOpenExReq.getSoftwareVersion()),
										connOpenExReq.isTrafficEncrypted()
								});

						if (null != authCryptoProvider) {
							byte[] cryptedData = connOpenExReq.getAuthData(authCryptoProvider.getBlockSize());
							byte[] encryptedData;

							try {
								encryptedData = authCryptoProvider.authTransform(cryptedData);
							} catch (IACryptoServiceException e) {
								throw new IAClientException("ERR_SRVCHAN_CRYPTOSERVICE_ENCRYT", e);
							}
							connOpenExReq.setAuthData(encryptedData);
						}

						connOpenExReq.write(mSocketOutStream);
					} catch (LoginException e) {
						mState = State.DISCONNECTED;
						throw e;
					} catch (IAClientException e) {
						mState = State.DISCONNECTED;
						throw e;
					} catch (IOException e) {
						mState = State.DISCONNECTED;
						throw e;
					} catch (RuntimeException e) {
						mState = State.DISCONNECTED;
						throw e;
					}

					Records.SConnOpenExRsp connOpenExRsp = new Records.SConnOpenExRsp();
					try {
						mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Reading server acknowledge message (CS_CONN_OPEN:COPN_SERVERACK)...");
						try {
							if (!connOpenExRsp.read(mSocketInStream, authCryptoProvider)) {
								throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");
							}
						} catch (IACryptoServiceException e) {
							throw new IAClientException("ERR_SRVCHAN_CRYPTOSERVICE_DECRYT", e);
						} finally {
							mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Server confirmation unencrypted message (CS_CONN_OPEN:COPN_SERVERACK): " +
											"rLen={0}, " +
											"rspId={1}, " +
											"rspSubId={2}, " +
											"status={3})",
									new Object[]{
											Integer.toString(connOpenExRsp.getSize()),
											connOpenExRsp.getRspId(),
											connOpenExRsp.getRspSubId(),
											IAServerErrors.getName(connOpenExRsp.getStatus())
									});
						}

						if (RequestId.CS_CONN_OPEN != connOpenExRsp.getRspId()) {
							throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQID", RequestId.CS_CONN_OPEN);
						}
						if (ConnOpenSubId.COPN_SERVERACK != connOpenExRsp.getRspSubId()) {
							switch (connOpenExRsp.getRspSubId()) {
								case COPN_CLIENTDENY:
									throw new LoginException(getResourceString("ERR_AUTH_INVDATA"));
								case COPN_CLIENTLOCK:
									throw new LoginException(getResourceString("ERR_AUTH_ACCOUNTLOCKED"));
								default:
									throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQSUBID", ConnOpenSubId.COPN_SERVERACK);
							}
						}
						if (0 != connOpenExRsp.getStatus()) {
							throw new IAClientException("ERR_SRVCHAN_SRVERR_CONNOPENEX", IAServerErrors.getMessage(connOpenExRsp.getStatus()));
						}

						mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Server confirmation decrypted message (CS_CONN_OPEN:COPN_SERVERACK): "
										+ "version={0}, "
										+ "auditRequired={1}, "
										+ "maxExNetBlocks={2}, "
										+ "trafficEncrypted={3}, "
										+ "hasAuthData={4})",
								new Object[]{
										Integer.toString(connOpenExRsp.getVersion()),
										connOpenExRsp.isAuditRequired(),
										connOpenExRsp.getMaxExNetBlocks(),
										connOpenExRsp.isTrafficEncrypted(),
										connOpenExRsp.hasAuthData()
								});

						if (0 != connOpenExRsp.getVersion()) {
							throw new IAClientException("ERR_SRVCHAN_NOTAUTHENTIC");
						}

						mAuditLogRequired = connOpenExRsp.isAuditRequired();
						mTrafficEncrypted = connOpenExRsp.isTrafficEncrypted();
						if (ServerVersion.VER_9_8.ordinal() <= mServerVersion.ordinal()) {
							mMaxIOPayloadSize = ((connOpenExRsp.getMaxExNetBlocks() + 1) * 32768) - MAX_OBJ_IO_HDR_SIZE;
						}
						mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Negotiated max I/O payload size set to {0} bytes", Integer.toString(mMaxIOPayloadSize));

						if (connOpenExRsp.hasAuthData()) {
							byte[] authInfo = connOpenExRsp.getAuthData();
							G1XmlTraffic.Response response;

							try {
								try (ByteArrayInputStream authInfoInStream = new ByteArrayInputStream(authInfo)) {
									response = (G1XmlTraffic.Response) mG1ResponseSerializer.fromXML(authInfoInStream);
								}
							} catch (IOException e) {
								throw new IAClientException("ERR_SRVCHAN_G1READRSP_DESERIALIZE", e);
							}

							if (null == response.getType()) {
								throw new IAClientException("ERR_SRVCHAN_G1READRSP_NOSRVRSP");
							}
							else if (response.getType().equals(G1XmlTraffic.Error.class)) {
								G1XmlTraffic.Error err = response.getOperation(G1XmlTraffic.Error.class);
								throw new IAClientException("ERR_SRVCHAN_G1READRSP_PROCREQ", IAServerErrors.getName(err.getStatus()), err.getMessage());
							}
							else if (!response.getType().equals(G1XmlTraffic.AuthenticateRsp.class)) {
								throw new IAClientException("ERR_SRVCHAN_G1READRSP_UNEXPECTED", response.getType());
							}

							authenticateRsp = response.getOperation(G1XmlTraffic.AuthenticateRsp.class);
						}
					} catch (IAClientException e) {
						mState = State.DISCONNECTED;
						throw e;
					} catch (IOException e) {
						mState = State.DISCONNECTED;
						throw e;
					} catch (RuntimeException e) {
						mState = State.DISCONNECTED;
						throw e;
					}
				}
				else {
					mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Version 6.x or lower Server responded. Using normal authentication...");
					mServerVersion = ServerVersion.VER_6_OR_LOWER;

					connOpenReq = new Records.SConnOpenReq();

					try {
						connOpenReq.setSize(9);
						connOpenReq.setReqId(RequestId.CS_CONN_OPEN);
						connOpenReq.setReqSubId(ConnOpenSubId.COPN_CLIENTACK);

						mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Sending SConnOpen acknowledge request (CS_CONN_OPEN:COPN_CLIENTACK)... (" +
										"rLen={0}, " +
										"reqId={1}, " +
										"reqSubId={2})",
								new Object[]{
										Integer.toString(connOpenReq.getSize()),
										connOpenReq.getReqId(),
										connOpenReq.getReqSubId()
								});

						connOpenReq.write(mSocketOutStream);
						mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "SConnOpen acknowledge request (CS_CONN_OPEN:COPN_CLIENTACK) sent.");
					} catch (IOException e) {
						mState = State.DISCONNECTED;
						throw e;
					} catch (RuntimeException e) {
						mState = State.DISCONNECTED;
						throw e;
					}

					connOpenRsp = new Records.SConnOpenRsp();

					mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Reading server confirmation response SConnOpen (CS_CONN_OPEN:COPN_SERVERACK)...");
					try {
						try {
							if (!connOpenRsp.read(mSocketInStream)) {
								throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");
							}
						} finally {
							mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Server confirmation message SConnOpenRsp: " +
											"rLen={0}, " +
											"rspId={1}, " +
											"rspSubId={2}",
									new Object[]{
											Integer.toString(connOpenRsp.getSize()),
											connOpenRsp.getRspId(),
											connOpenRsp.getRspSubId()
									});
						}

						if (RequestId.CS_CONN_OPEN != connOpenRsp.getRspId()) {
							throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQID", RequestId.CS_CONN_OPEN);
						}
						else if (ConnOpenSubId.COPN_SERVERACK != connOpenRsp.getRspSubId()) {
							throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQSUBID", ConnOpenSubId.COPN_SERVERACK);
						}
					} catch (IAClientException e) {
						mState = State.DISCONNECTED;
						throw e;
					} catch (IOException e) {
						mState = State.DISCONNECTED;
						throw e;
					} catch (RuntimeException e) {
						mState = State.DISCONNECTED;
						throw e;
					}
				}

				mImpersonalizationUserName = impersonalizationUserName;
				mUserName = userName;
				mAuthenticationType = authType;
				mAuthenticationData = (null == authData) ? new byte[0] : authData;
				mKerberosContext = kerberosContext;

				// Set the context for the session.
				mParent.setContext(new IASessionContext(this));
				mParent.setAuthenticationData(mAuthenticationData.clone());

				// Set session properties.
				setProperties(authenticateRsp);

				mState = State.AUTHENTICATED;

				// Pass context to the hosting application.
				AuthenticatedEvent e = new AuthenticatedEvent(mParent, mParent.getContext());
				mParent.onAuthenticated(e);

				mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionOpen", "Connection acknowledged! Enumerating compression library plugins...");
				pluginEnumLibraries();
			}
		} finally {
			mLog.exiting(this.getClass().getName(), "connectionOpen");
		}
	}

    /**
     * Closes this server connection, while terminating the communication
     * socket.
     *
     * @throws  IAClientException    A client library error related to the
     *                               appropriate socket I/O.
     *
     * @throws  IOException          I/O error on the underlying argument or
     *                               comms socket.
     *
     * @see     #connectionOpen()
     */
    void connectionClose() throws IAClientException, IOException {

        // Sends the close request, half-closes output, reads the server acknowledgement if it has
        // already arrived, then half-closes input.
        mLog.entering(this.getClass().getName(), "connectionClose");

        try {

            synchronized (mGuard) {

                try {

                    final Records.SConnCloseReq lRequest = new Records.SConnCloseReq();

                    lRequest.setSize(12);
                    lRequest.setReqId(RequestId.CS_CONN_CLOSE);
                    lRequest.setStatus(CloseStatus.CCLS_CLIENTREQ);

                    mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionClose",
                                            "Sending SConnClose request (CS_CONN_CLOSE:CCLS_CLIENTREQ)... "
                                          + "(rLen={0}, reqId={1}, status={2})",
                                            new Object[] { Integer.toString(lRequest.getSize()), lRequest.getReqId(), lRequest.getStatus() });

                    lRequest.write(mSocketOutStream);

                    mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionClose",
                                            "SConnClose request (CS_CONN_CLOSE:CCLS_CLIENTREQ) sent.");

                } catch(IOException iox){
                    // The write failed, so the connection is treated as gone before the error is
                    // passed on.
                    mState = State.DISCONNECTED;
                    throw iox;
                }
                finally {                    
                    try {
                        // SSLSocket does not support half-close and throws
                        // UnsupportedOperationException from shutdownOutput and shutdownInput, so
                        // plain sockets are the only ones half-closed here.
                        if(!(mSocket instanceof SSLSocket)) {
                            if(!mSocket.isOutputShutdown()) {
                                // Closing the output side marks the end of the client's data after
                                // the close request, while the input side stays open for the
                                // acknowledgement.
                                mSocket.shutdownOutput();
                            }
                        }
                    } catch (Throwable t) {
                        // An exception thrown from this finally block replaces any IOException
                        // still pending from the write.
                        throw new IAClientException("ERR_SRVCHAN_SOCKTERM", t); //$NON-NLS-1$
                    }
                }

                Records.SConnCloseRsp lResponse = new Records.SConnCloseRsp();

                try {
                    // available() does not block, so the acknowledgement is checked only if some
                    // of it is already buffered. If the server has not answered yet, the method
                    // goes on without waiting.
                    if (0 < mSocketInStream.available()) {

                        mLog.logEntry(Level.FINER, this.getClass().getName(), "connectionClose",
                                                "Waiting for server acknowledge response (CS_CONN_CLOSE:CCLS_SERVERACK)...");

                        if (!lResponse.read(mSocketInStream)) {
                            throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN"); //$NON-NLS-1$
                        }

                        if (RequestId.CS_CONN_CLOSE != lResponse.getRspId()) {
                            throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQID", "CS_CONN_CLOSE"); //$NON-NLS-1$
                        }

                        if (CloseStatus.CCLS_SERVERACK != lResponse.getStatus()) {
                            throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQSUBID", "CCLS_SERVERACK"); //$NON-NLS-1$
                        }

                        mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionClose",
                                                "SConnClose response message (CS_CONN_CLOSE:CCLS_SERVERACK) received "
                                              + "(rLen={0}, rspId={1}, status={2}))",
                                                new Object[] {
                                                    Integer.toString(lResponse.getSize()), lResponse.getRspId(), lResponse.getStatus()
                                                }
                                     );

                        mLog.logEntry(Level.FINER, this.getClass().getName(), "connectionClose",
                                                "Server acknowledged socket closure.");

                    } 
                    else {
                        mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionClose",
                                                "No more data detected on the socket.");
                    }

                } catch (IAClientException iaex) {
                    try {
                        // Leftover bytes of a rejected reply are dropped so they are not parsed as
                        // the next record. Failures while draining are ignored so that the
                        // original error is the one rethrown.
                        mSocketInStream.skipBytes(mSocketInStream.available());
                    } catch (Throwable t) {
                        /* nothing */
                    }
                    mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionClose",
                            "SConnClose response message (CS_CONN_CLOSE:CCLS_SERVERACK): rLen={0}, rspId={1}, status={2}",
                            new Object[] { Integer.toString(lResponse.getSize()), lResponse.getRspId(), lResponse.getStatus() });
                    throw iaex;
                } catch (IOException iox){
                    try {
                        mSocketInStream.skipBytes(mSocketInStream.available());
                    } catch (Throwable t) {
                        /* nothing */
                    }
                    mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionClose",
                            "SConnClose response message (CS_CONN_CLOSE:CCLS_SERVERACK): rLen={0}, rspId={1}, status={2}",
                            new Object[] { Integer.toString(lResponse.getSize()), lResponse.getRspId(), lResponse.getStatus() });
                    // Only a stream failure marks the connection as disconnected. A wrong reply id
                    // or status does not.
                    mState = State.DISCONNECTED;
                    throw iox;
                }
                finally {
                    try {
                        if(!(mSocket instanceof SSLSocket)) {
                            // Input is shut down even when reading the acknowledgement failed. As
                            // with the output side, a failure here replaces any exception that is
                            // still pending.
                            if (!mSocket.isInputShutdown()) {
                                mSocket.shutdownInput();
                            }
                        }
                    } catch (IOException ioex) {
                        throw new IAClientException("ERR_SRVCHAN_SOCKTERM", ioex); //$NON-NLS-1$
                    }
                }
            }

        } finally {
            mLog.exiting(this.getClass().getName(), "connectionClose");
        }
    }
    
    /**
     * Gets server defined client connection resource metrics.
     *
     * @return	Returns a the recourse data.
     *
     * @exception LoginException
     * 			The argument or method cannot be authenticated for the particular operation,
     * 			a security error related to an authentication failure.)
     * 
     * @throws  IAClientException	A client library error related to the
     *                              appropriate socket I/O.
     * 
     * @throws  IOException			I/O error on the underlying argument or
     *								comms socket.
     */
    IASessionData connectionInfo() throws LoginException, IAClientException, IOException {

        IASessionData result = null;

        mLog.entering(this.getClass().getName(), "connectionInfo");

        try {
        	
        	// Opens and authenticates the connection on demand. This runs before mGuard is taken.
        	// LoginException and IOException pass through unchanged, and only IAClientException is
        	// wrapped.
        	if (!this.isAuthenticated()) {
        		 try{
        			 this.connectionOpen();
        	 	} catch (IAClientException t){
        	 		throw new IAClientException("ERR_SRVCHAN_CONNAUTH", t); //$NON-NLS-1$
        	 	}
        	} 

            synchronized (mGuard) {
            
	            try {
	
	                final Records.SConnInfoReq lRequest = new Records.SConnInfoReq();
	
	                // Fixed-layout request. The payload length of 8 matches the size of the reply
	                // this method expects.
	                lRequest.setSize(16);
	                lRequest.setReqId(RequestId.CS_CONN_INFO);
	                lRequest.setReqSubId(ConnInfoSubId.CINF_GLOBAL);
	                lRequest.setLength(8);
	
	                mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionInfo",
	                                        "Sending SConnInfoReq request... "
	                                      + "(rLen={0}, reqId={1}, reqSubId={2}, length={3})",
	                                        new Object[] { Integer.toString(lRequest.getSize()), lRequest.getReqId(), lRequest.getReqSubId(), Integer.toString(lRequest.getLength()) });
	
	                lRequest.write(mSocketOutStream);
	
	                mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionInfo", "SConnInfoReq request message sent.");
	
	            } catch(IOException iox) {
	                // The request could not be written, so the connection is treated as lost.
	                mState = State.DISCONNECTED;
	                throw iox;
	            }
	
	            Records.SConnInfoRsp lResponse = new Records.SConnInfoRsp();
	
	            mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionInfo", "Reading server response SConnInfoRsp...");
	
	            try {
	
	                if (!lResponse.read(mSocketInStream)) {
	                    // A reply record that cannot be read marks the connection as disconnected.
	                    // The id, sub id and length checks below only reject the reply.
	                    mState = State.DISCONNECTED;
	                    throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN"); //$NON-NLS-1$
	                }
	
	                if (RequestId.CS_CONN_INFO != lResponse.getRspId()) {
	                    throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQID", RequestId.CS_CONN_INFO); //$NON-NLS-1$
	                }
	
	                if (ConnInfoSubId.CINF_GLOBAL != lResponse.getRspSubId()) {
	                    throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQSUBID", ConnInfoSubId.CINF_GLOBAL); //$NON-NLS-1$
	                }
	
	                // The payload must be exactly two 4-byte integers. A shorter one would make
	                // the getInt calls below fail.
	                if (8 != lResponse.getLength()) {
	                    throw new IAClientException("ERR_SRVCHAN_INVOBJINFOREC", Integer.valueOf(lResponse.getLength())); //$NON-NLS-1$
	                }
	
	                ByteBuffer   lResponseData = ByteBuffer.wrap(lResponse.getData());
	
	                // Both counts are little-endian. Payload bytes 05 00 00 00 02 00 00 00 give 5
	                // read-only and 2 read-write objects.
	                lResponseData.order(ByteOrder.LITTLE_ENDIAN);
	
	                result = new IASessionData();
	
	                // The read-only count comes first and the read-write count second. Swapping
	                // these two calls would swap the two values.
	                result.setObjectCountRO(lResponseData.getInt());
	                result.setObjectCountRW(lResponseData.getInt());
	
	                mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionInfo",
	                                        "SConnInfoRsp response message received "
	                                      + "(rLen={0}, rspId={1}, rspSubId={2}, length={3}, data=(...))",
	                                        new Object[] {
	                                            Integer.toString(lResponse.getSize()),
	                                            lResponse.getRspId(),
	                                            lResponse.getRspSubId(),
	                                            Integer.toString(lResponse.getLength())
	                                        }
	                             );
	
	            } catch (IAClientException iaex) {
	                // Drops the rest of the rejected reply so the next exchange starts on a record
	                // boundary.
	                try {
	                    mSocketInStream.skipBytes(mSocketInStream.available());
	                } catch (Throwable t) {
	                    /* nothing */
	                }
	                mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionInfo",
	                                        "SConnInfoRsp response message: "
	                                      + "rLen={0}, rspId={1}, rspSubId={2}, length={3}, data=(...)",
	                                        new Object[] {
	                                            Integer.toString(lResponse.getSize()),
	                                            lResponse.getRspId(),
	                                            lResponse.getRspSubId(),
	                                            Integer.toString(lResponse.getLength())
	                                        }
	                             );
	                throw iaex;
	            } catch (IOException iox){
	                try {
	                    mSocketInStream.skipBytes(mSocketInStream.available());
	                } catch (Throwable t) {
	                    /* nothing */
	                }
	                mLog.logEntry(Level.FINEST, this.getClass().getName(), "connectionInfo",
	                                        "SConnInfoRsp response message: "
	                                      + "rLen={0}, rspId={1}, rspSubId={2}, length={3}, data=(...)",
	                                        new Object[] {
	                                            Integer.toString(lResponse.getSize()),
	                                            lResponse.getRspId(),
	                                            lResponse.getRspSubId(),
	                                            Integer.toString(lResponse.getLength())
	                                        }
	                             );
	                mState = State.DISCONNECTED;
	                throw iox;
	            }
            }

        } finally {
            mLog.exiting(this.getClass().getName(), "info", result);
        }
        
        // The method returns null only if an exception has already left it, so a normal return
        // always carries data.
        return(result);
    }

    /**
     * Gets the authentication method which is supported by the server.
     * 
     * @param		pUserName		The user name of the user which is trying to log in.
     * @return		Returns an ArrayList with the supported authentication method(s).
     * 
     * @exception	LoginException	The argument or method cannot be authenticated for the particular operation,
     * 								a security error related to an authentication failure.
     * 
     * @throws  	IAClientException First request/response exchange failed, see
     * 								the linked exception for details.
     * 	
     * @throws		IOException If an IO exception occurs if the connection breaks.
 	 */
    @NotNull
    private List<AuthenticationType> authenticateGetMethod(String pUserName) throws LoginException, IAClientException, IOException {

    	// Supported methods found in the server reply, in the order given by the client's
    	// authentication disposition. The result is never empty when the method returns.
    	List<AuthenticationType> result = new ArrayList<AuthenticationType>();

        mLog.entering(this.getClass().getName(), "authenticateGetMethod", pUserName);

        try {

	        try {
	        	
	        	    /* Build request data */
	
	                /* Check imis user name */
	
	                if (null == pUserName || 0 == pUserName.length()) {
	                    // A null or empty user name is rejected before anything is sent.
	                    throw new LoginException(getResourceString("ERR_AUTH_NOUSERNAME"));
	                }
	                
	                byte[] userNameBin;
					try {                	
						userNameBin = pUserName.getBytes("UTF-8");
					} catch (UnsupportedEncodingException e) {
						// Every Java platform must support UTF-8, so this branch is not expected
						// to run.
						throw new RuntimeException(e);
					}
	                // The array has one more byte than the encoded name, and new arrays are
	                // zero-filled, so the name is followed by a single zero byte. For "bob" the
	                // data is 3 name bytes plus 0, giving length 4.
	                byte[] data = new byte[userNameBin.length + 1];
	                int dataOff = 0;
	                System.arraycopy(userNameBin, 0, data, dataOff, userNameBin.length);
	                dataOff += userNameBin.length + 1;
	
	                /* Build request record */
	
	                final Records.SConnAuthGetMethReq lRequest = new Records.SConnAuthGetMethReq();
	
	                // The record size depends on the name. With "bob" it is 22 + 4 - 1 = 25.
	                lRequest.setSize(22 + data.length - 1);
	                lRequest.setReqId(RequestId.CS_CONN_OPEN);
	                lRequest.setReqSubId(ConnOpenSubId.COPN_CLIAUTH);
	                lRequest.setType(AuthType.GETMETH);
	                lRequest.setArchiveId(0);
	                lRequest.setData(data);
	
	                mLog.logEntry(Level.FINEST, this.getClass().getName(), "authenticateGetMethod",
	                        "Sending SConnAuthGetMethReq request message... "
	                        + "(rLen={0}, reqId={1}, reqSubId={2}, type={3}, archiveId={4}, data=(...))",
	                        new Object[] { lRequest.getSize(),
	                        lRequest.getReqId(),
	                        lRequest.getReqSubId(),
	                        lRequest.getType(),
	                        lRequest.getArchiveId()
	                });
	
	                lRequest.write(mSocketOutStream);
	        	
	        } catch (IOException iox) {
	        	mState = State.DISCONNECTED;
	            throw iox;
	        }
	        
	        /* Read Response */	
	        Records.SConnAuthGetMethRsp   lResponse = new Records.SConnAuthGetMethRsp();
	        int                rLen = 0;
	        
	        try {
	        	try {
	        		if (!lResponse.read(mSocketInStream)) {
	        			mState = State.DISCONNECTED;
	        			throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");//$NON-NLS-1$
	        		}
	        	} finally {
	        		// The reply is logged even when the read failed, so a malformed reply still
	        		// leaves a trace of whatever fields were parsed.
	        		mLog.logEntry(Level.FINEST, this.getClass().getName(), "authenticateGetMethod",
	                        "SConnAuthGetMethRsp response message: "
	                        + "(rLen={0}, rspId={1}, rspSubId={2}, status={3}, type={4}, basic={5}, advanced={6}, psk={7}, srp6a={8}, ldap={9}, krb5tgs={10})",
	                        new Object[] {
	                            Integer.valueOf(lResponse.getSize()),
	                            lResponse.getRspId(),
	                            lResponse.getRspSubId(),
	                            IAServerErrors.getName(lResponse.getStatus()),
	                            lResponse.getType(),
	                            Boolean.valueOf(lResponse.hasBasic()),
	                            Boolean.valueOf(lResponse.hasAdvanced()),
	                            Boolean.valueOf(lResponse.hasPSK()),
	                            Boolean.valueOf(lResponse.hasSRP6A()),
	                            Boolean.valueOf(lResponse.hasLDAP()),
	                            Boolean.valueOf(lResponse.hasKRB5TGS())
	                        }
	                        
	             );
	        	}
	        	
	            /* Check response record */
	
	            if (RequestId.CS_CONN_OPEN != lResponse.getRspId()) {
	                throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQID", RequestId.CS_CONN_OPEN); //$NON-NLS-1$
	            }
	
	            if (ConnOpenSubId.COPN_CLIAUTH != lResponse.getRspSubId()) {
	                throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQSUBID", ConnOpenSubId.COPN_CLIAUTH); //$NON-NLS-1$
	            }
	
	            // A non-zero status is a server-side error. Its text is taken from IAServerErrors
	            // and passed on in the exception.
	            if (0 != lResponse.getStatus()) {
	                throw new IAClientException("ERR_SRVCHAN_SRVERR_GETMETHOD", IAServerErrors.getMessage(lResponse.getStatus())); //$NON-NLS-1$
	            }
	        
		        /* Check supported authentication types */
		        if (lResponse.hasBasic() || lResponse.hasAdvanced()) {
		        	result.add(AuthenticationType.NONE);	    
		        }
		        
		        if (lResponse.hasPSK()) {
		        	result.add(AuthenticationType.PRE_SHARED_KEY);
		        }
		        
		        if (lResponse.hasSRP6A()) {
		        	result.add(AuthenticationType.LOCAL_CREDENTIALS);
		        }
		        
		        if (lResponse.hasLDAP()) {
		        	result.add(AuthenticationType.LDAP_CREDENTIALS);
		        }							
		        
		        if (lResponse.hasKRB5TGS()) {
		        	result.add(AuthenticationType.KERBEROS5_SERVICE_TICKET);
		        }
				
		        if (0 == result.size()) {
		        	// If the server offers no method this client knows, login cannot go on.
		        	throw new LoginException(getResourceString("ERR_AUTH_NOMETHOD")); //$NON-NLS-1$
		        }
		        
		        // sort protocols according to client disposition
	            final AuthenticationType [] authenticationDisposition = mParent.getOptions().getAuthenticationDisposition();
	            // Walks the disposition from last to first and moves each offered type to the
	            // front, so the most preferred type ends up first. Types not named in the
	            // disposition keep their order after the preferred ones. For example, [NONE, PSK,
	            // LOCAL] with disposition [LOCAL, PSK] becomes [PSK, NONE, LOCAL] and then [LOCAL,
	            // PSK, NONE].
	            for(int s = authenticationDisposition.length - 1; 0 <= s; --s) {
	            	AuthenticationType authenticationType = authenticationDisposition[s];
	            	if(result.contains(authenticationType)) {
	            		// search for index
	            		int index = result.indexOf(authenticationType);
	            		// A type that is already first needs no move.
	            		if(0 < index) {
	            			result.remove(index);
	            			result.add(0, authenticationType);
	            		}
	            	}
	            }
	        } catch (IOException iox) {
	        	mState = State.DISCONNECTED;
	            throw iox;
	        }

        }  finally {
            mLog.exiting(this.getClass().getName(), "authenticateGetMethod", result);
        }
        return result;
    }

    @NotNull
    private G1XmlTraffic.AuthenticateRsp authenticateSRP6A(String username, byte[] password) throws LoginException, IAClientException, IOException {
        G1XmlTraffic.AuthenticateRsp result = null;
        mLog.entering(getClass().getName(), "authenticateSRP6A", username);

        try {
            if(null == username || 0 == username.length())
                throw new LoginException(getResourceString("ERR_AUTH_NOUSERNAME"));
            else if(null == password || 0 == password.length)
                throw new LoginException(getResourceString("ERR_AUTH_NOPASSWORD"));

            // SRP-6a exchange stage, retried once with the group the server asks for
            boolean again = true;
            AuthenticationSrpGroup srpGroup = mParent.getOptions().getAuthenticationSrpGroup();
            AuthSrpGroup srpGroupInternal = AuthSrpGroup.BIT_2048;
            SRPClientContext srpClientContext;
            byte[] data;
            do {
                mLog.logEntry(Level.FINEST, getClass().getName(), "connectionOpen", "Requesting an authentication using SRP-6a group {0}...", srpGroup);

                Records.PrimeNumber primeNum;
                switch (srpGroup) {
                    case GROUP512:
                        primeNum = Records.SRP6A_GROUP_512;
                        srpGroupInternal = AuthSrpGroup.BIT_512;
                        break;
                    case GROUP768:
                        primeNum = Records.SRP6A_GROUP_768;
                        srpGroupInternal = AuthSrpGroup.BIT_768;
                        break;
                    case GROUP1024:
                        primeNum = Records.SRP6A_GROUP_1024;
                        srpGroupInternal = AuthSrpGroup.BIT_1024;
                        break;
                    case GROUP1536:
                        primeNum = Records.SRP6A_GROUP_1536;
                        srpGroupInternal = AuthSrpGroup.BIT_1536;
                        break;
                    case GROUP2048:
                        primeNum = Records.SRP6A_GROUP_2048;
                        srpGroupInternal = AuthSrpGroup.BIT_2048;
                        break;
                    case GROUP3072:
                        primeNum = Records.SRP6A_GROUP_3072;
                        srpGroupInternal = AuthSrpGroup.BIT_3072;
                        break;
                    case GROUP4096:
                        primeNum = Records.SRP6A_GROUP_4096;
                        srpGroupInternal = AuthSrpGroup.BIT_4096;
                        break;
                    case GROUP6144:
                        primeNum = Records.SRP6A_GROUP_6144;
                        srpGroupInternal = AuthSrpGroup.BIT_6144;
                        break;
                    case GROUP8192:
                        primeNum = Records.SRP6A_GROUP_8192;
                        srpGroupInternal = AuthSrpGroup.BIT_8192;
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid authentication SPR-6a group.");
                }
                MessageDigest sha512;
                try { sha512 = MessageDigest.getInstance("SHA-512"); } catch(NoSuchAlgorithmException e) { throw new RuntimeException(e); }
                SRPAuthenticator srpAuth = new SRPAuthenticator(sha512, primeNum.getPrime(), primeNum.getGenerator());

                // Send SRP-6a authentication request and get the response (the request starts the SRP-6a exchange stage of the authentication process)
                Records.SConnAuthSrpReq connAuthSrpExchReq;
                Records.SConnAuthSrpRsp connAuthSrpExchRsp;
                try {
                    byte[] userNameBin = username.getBytes("UTF-8");
                    srpClientContext = srpAuth.createClientContext(userNameBin, password);
                    byte[] srpClientPublicKey = srpClientContext.getPublicKey();

                    // Request data: user name, a zero separator byte and the client public key
                    int dataLen = userNameBin.length + 1 + srpClientPublicKey.length;
                    data = new byte[dataLen];
                    int dataOff = 0;

                    // Assemble request data by copying the different components to the data array
                    System.arraycopy(userNameBin, 0, data, dataOff, userNameBin.length);
                    dataOff += userNameBin.length + 1;
                    System.arraycopy(srpClientPublicKey, 0, data, dataOff, srpClientPublicKey.length);
                    dataOff += srpClientPublicKey.length;

                    connAuthSrpExchReq = new Records.SConnAuthSrpReq();

                    // Initialize all the fields of the request
                    connAuthSrpExchReq.setSize(22 + data.length - 1);
                    connAuthSrpExchReq.setReqId(RequestId.CS_CONN_OPEN);
                    connAuthSrpExchReq.setReqSubId(ConnOpenSubId.COPN_CLIAUTH);
                    connAuthSrpExchReq.setType(AuthType.SRP6A);
                    connAuthSrpExchReq.setStage(1);
                    connAuthSrpExchReq.setGroup(srpGroupInternal);
                    connAuthSrpExchReq.setData(data);

                    // Send request to the server. This request contains the SRP-6a client data as part of the data array that has to be extracted by the server side
                    mLog.logEntry(Level.FINEST, getClass().getName(), "authenticateSRP6A", "Sending SConnAuthSrpReq request... (rLen={0}, reqId={1}, reqSubId={2}, type={3}, stage={4}, group={5})", new Object[]{Integer.toString(connAuthSrpExchReq.getSize()), connAuthSrpExchReq.getReqId(), connAuthSrpExchReq.getReqSubId(), connAuthSrpExchReq.getType(), connAuthSrpExchReq.getStage(), connAuthSrpExchReq.getGroup()});
                    connAuthSrpExchReq.write(mSocketOutStream);
                } catch(IOException e) {
                    mState = State.DISCONNECTED;
                    throw e;
                }

                // Collect the response to the exchange stage request
                connAuthSrpExchRsp = new Records.SConnAuthSrpRsp();
                byte[] srpSalt = null, srpServerPublicKey = null;
                try {
                    try {
                        if(!connAuthSrpExchRsp.read(mSocketInStream))
                            throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");
                    } finally {
                        mLog.logEntry(Level.FINEST, getClass().getName(), "authenticateSRP6A", "SConnAuthSrpRsp response message in SRP-6a Exchange stage: rLen={0}, rspId={1}, rspSubId={2}, status={3}, type={4}, stage={5}, group={6}", new Object[]{Integer.toString(connAuthSrpExchRsp.getSize()), connAuthSrpExchRsp.getRspId(), connAuthSrpExchRsp.getRspSubId(), IAServerErrors.getName(connAuthSrpExchRsp.getStatus()), connAuthSrpExchRsp.getType(), connAuthSrpExchRsp.getStage(), connAuthSrpExchRsp.getGroup()});
                    }

                    // Make sure we got the expected response from the server (and if not, tell what we're expecting)
                    if(RequestId.CS_CONN_OPEN != connAuthSrpExchRsp.getRspId())
                        throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQID", RequestId.CS_CONN_OPEN);
                    else if(ConnOpenSubId.COPN_CLIAUTH != connAuthSrpExchRsp.getRspSubId())
                        switch(connAuthSrpExchRsp.getRspSubId()) {
                            case COPN_CLIENTDENY:
                                throw new LoginException(getResourceString("ERR_AUTH_INVUSERNAMEORPASSWORD"));
                            case COPN_CLIENTLOCK:
                                throw new LoginException(getResourceString("ERR_AUTH_ACCOUNTLOCKED"));
                            default:
                                throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQSUBID", ConnOpenSubId.COPN_CLIAUTH);
                        }

                    // No read errors and not rejected by the server, parse response status
                    switch(connAuthSrpExchRsp.getStatus()) {
                        case -16:
                            // The server asks for a different SRP-6a group
                            if(again) {
                                again = false;
                                switch(connAuthSrpExchRsp.getGroup()) {
                                    case BIT_512:
                                        srpGroup = AuthenticationSrpGroup.GROUP512;
                                        break;
                                    case BIT_768:
                                        srpGroup = AuthenticationSrpGroup.GROUP768;
                                        break;
                                    case BIT_1024:
                                        srpGroup = AuthenticationSrpGroup.GROUP1024;
                                        break;
                                    case BIT_1536:
                                        srpGroup = AuthenticationSrpGroup.GROUP1536;
                                        break;
                                    case BIT_2048:
                                        srpGroup = AuthenticationSrpGroup.GROUP2048;
                                        break;
                                    case BIT_3072:
                                        srpGroup = AuthenticationSrpGroup.GROUP3072;
                                        break;
                                    case BIT_4096:
                                        srpGroup = AuthenticationSrpGroup.GROUP4096;
                                        break;
                                    case BIT_6144:
                                        srpGroup = AuthenticationSrpGroup.GROUP6144;
                                        break;
                                    case BIT_8192:
                                        srpGroup = AuthenticationSrpGroup.GROUP8192;
                                        break;
                                    default:
                                        throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_SRP6AGROUP", connAuthSrpExchRsp.getGroup());
                                }
                            } else
                                throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_SRP6AGROUP", connAuthSrpExchRsp.getGroup());
                            break;
                        case 0:
                            // Get server data from server response (salt length + salt + server public key length + server public key)
                            if(1 == connAuthSrpExchRsp.getStage()) {
                                // Read the 16-bit little-endian lengths and obtain server salt and public key from the server data
                                byte[] rspData = connAuthSrpExchRsp.getData();
                                srpSalt = new byte[readDataLength(rspData, 0)];
                                System.arraycopy(rspData, 2, srpSalt, 0, srpSalt.length);
                                srpServerPublicKey = new byte[readDataLength(rspData, 2 + srpSalt.length)];
                                System.arraycopy(rspData, 2 + srpSalt.length + 2, srpServerPublicKey, 0, srpServerPublicKey.length);

                                // Compute evidence for authentication proof to send to server (sent as the data of the validation stage request)
                                try {
                                    srpClientContext.setSalt(srpSalt);
                                    srpClientContext.setServerPublicKey(srpServerPublicKey);
                                    data = srpClientContext.generateEvidence();
                                } catch(SRPAuthException e) {
                                    throw new IAClientException("ERR_SRVCHAN_SRP6A_GENERATE", e);
                                }
                            } else
                                throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_SRP6ASTAGE", connAuthSrpExchRsp.getStage(), 1);
                            break;
                        default:
                            // Any other error is a server error
                            throw new IAClientException("ERR_SRVCHAN_SRVERR_AUTH", IAServerErrors.getName(connAuthSrpExchRsp.getStatus()));
                    }
                } catch(IOException e) {
                    mState = State.DISCONNECTED;
                    throw e;
                }

                // Exit loop once the server data was received, otherwise retry with the group requested by the server
                if(null != srpSalt && null != srpServerPublicKey)
                    break;
                else
                    mLog.logEntry(Level.FINEST, getClass().getName(), "authenticateSRP6A", "Server requested an authentication retry using different SRP-6a group than initially set...");
            } while(true);

            // Build SConnAuthSrpReq secondary validation request and send it to the server
            Records.SConnAuthSrpReq connAuthSrpValReq;
            try {
                connAuthSrpValReq = new Records.SConnAuthSrpReq();

                // Initialize all the fields of the request
                connAuthSrpValReq.setSize(22 + data.length - 1);
                connAuthSrpValReq.setReqId(RequestId.CS_CONN_OPEN);
                connAuthSrpValReq.setReqSubId(ConnOpenSubId.COPN_CLIAUTH);
                connAuthSrpValReq.setType(AuthType.SRP6A);
                connAuthSrpValReq.setStage(2);
                connAuthSrpValReq.setGroup(srpGroupInternal);
                connAuthSrpValReq.setData(data);

                // Send request to the server. This request contains the SRP-6a client authentication evidence as part of the data array that has to be extracted by the server side
                mLog.logEntry(Level.FINEST, getClass().getName(), "authenticateSRP6A", "Sending SRP-6a Session Authentication Evidence Validation request... (rLen={0}, reqId={1}, reqSubId={2}, type={3}, stage={4}, group={5})", new Object[]{Integer.toString(connAuthSrpValReq.getSize()), connAuthSrpValReq.getReqId(), connAuthSrpValReq.getReqSubId(), connAuthSrpValReq.getType(), connAuthSrpValReq.getStage(), connAuthSrpValReq.getGroup()});
                connAuthSrpValReq.write(mSocketOutStream);
            } catch(IOException e) {
                mState = State.DISCONNECTED;
                throw e;
            }

            // Collect the response to the validation request
            Records.SConnAuthSrpRsp connAuthSrpValRsp = new Records.SConnAuthSrpRsp();
            try {
                try {
                    if(!connAuthSrpValRsp.read(mSocketInStream))
                        throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");
                } finally {
                    mLog.logEntry(Level.FINEST, getClass().getName(), "authenticateSRP6A", "SConnAuthSrpRsp response message in SRP-6a Validation stage: rLen={0}, rspId={1}, rspSubId={2}, status={3}, type={4}, stage={5}, group={6}", new Object[]{Integer.toString(connAuthSrpValRsp.getSize()), connAuthSrpValRsp.getRspId(), connAuthSrpValRsp.getRspSubId(), IAServerErrors.getName(connAuthSrpValRsp.getStatus()), connAuthSrpValRsp.getType(), connAuthSrpValRsp.getStage(), connAuthSrpValRsp.getGroup()});
                }

                // Make sure we got the expected response from the server (and if not, tell what we're expecting)
                if(RequestId.CS_CONN_OPEN != connAuthSrpValRsp.getRspId())
                    throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQID", RequestId.CS_CONN_OPEN);
                else if(ConnOpenSubId.COPN_CLIAUTH != connAuthSrpValRsp.getRspSubId())
                    switch(connAuthSrpValRsp.getRspSubId()) {
                        case COPN_CLIENTDENY:
                            throw new LoginException(getResourceString("ERR_AUTH_INVUSERNAMEORPASSWORD"));
                        case COPN_CLIENTLOCK:
                            throw new LoginException(getResourceString("ERR_AUTH_ACCOUNTLOCKED"));
                        default:
                            throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQSUBID", ConnOpenSubId.COPN_CLIAUTH);
                    }

                if(2 != connAuthSrpValRsp.getStage())
                    throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_SRP6ASTAGE", connAuthSrpValRsp.getStage(), 2);

                // Get the server evidence and the authentication information from the server response
                if(0 == connAuthSrpValRsp.getStatus()) {
                    // Read the 16-bit little-endian lengths and obtain server evidence and authentication information
                    byte[] valData = connAuthSrpValRsp.getData();
                    byte[] srpServerEvidence = new byte[readDataLength(valData, 0)];
                    System.arraycopy(valData, 2, srpServerEvidence, 0, srpServerEvidence.length);
                    byte[] authInfo = new byte[readDataLength(valData, 2 + srpServerEvidence.length)];
                    System.arraycopy(valData, 4 + srpServerEvidence.length, authInfo, 0, authInfo.length);

                    // First deserialize authentication response XML
                    G1XmlTraffic.Response response;
                    try {
                        ByteArrayInputStream authInfoInStream = new ByteArrayInputStream(authInfo);
                        try {
                            response = (G1XmlTraffic.Response)mG1ResponseSerializer.fromXML(authInfoInStream);
                        } finally {
                            authInfoInStream.close();
                        }
                    } catch(IOException e) {
                        throw new IAClientException("ERR_SRVCHAN_G1READRSP_DESERIALIZE", e);
                    }

                    // Validate the response type
                    if(null == response.getType())
                        throw new IAClientException("ERR_SRVCHAN_G1READRSP_NOSRVRSP");
                    else if(response.getType().equals(G1XmlTraffic.Error.class)) {
                        // Server error, throw exception with server error description
                        G1XmlTraffic.Error err = response.getOperation(G1XmlTraffic.Error.class);
                        throw new IAClientException("ERR_SRVCHAN_G1READRSP_PROCREQ", IAServerErrors.getName(err.getStatus()), err.getMessage());
                    } else if(!response.getType().equals(G1XmlTraffic.AuthenticateRsp.class))
                        throw new IAClientException("ERR_SRVCHAN_G1READRSP_UNEXPECTED", response.getType());

                    // Validate server evidence for proof of authentication
                    try {
                        if(!srpClientContext.validate(srpServerEvidence))
                            throw new IAClientException("ERR_SRVCHAN_INVEVIDENCE");
                    } catch(SRPAuthException e) {
                        throw new IAClientException("ERR_SRVCHAN_SRP6A_VALIDATE", e);
                    }

                    // Obtain the session key
                    byte[] cryptKey;
                    try {
                        cryptKey = srpClientContext.getSessionKey();
                    } catch(SRPAuthException e) {
                        throw new IAClientException("ERR_SRVCHAN_SRP6A_SESSIONKEY", e);
                    }

                    // Authenticated, store crypto information
                    mCryptoKeyType = CryptoKeyType.CRYPTO_KT_SRP6A;
                    mCryptoKey = cryptKey;

                    result = response.getOperation(G1XmlTraffic.AuthenticateRsp.class);
                } else
                    throw new IAClientException("ERR_SRVCHAN_SRVERR_AUTH", IAServerErrors.getName(connAuthSrpValRsp.getStatus()));
            } catch(IOException e) {
                mState = State.DISCONNECTED;
                throw e;
            }
        } finally {
            mLog.exiting(getClass().getName(), "authenticateSRP6A", result);
        }
        
        return result;
    }

    private static int readDataLength(byte[] data, int offset) throws IAClientException {
        if(null == data || offset < 0 || offset > data.length - 2)
            throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");
        int length = ByteBuffer.wrap(data, offset, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
        if(length > data.length - offset - 2)
            throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");
        return length;
    }

    /**
     * @brief   Authenticate client via LDAP.
     * @param   username    LDAP username.
     * @param   password    LDAP password.
     * @return  AuthenticateRsp
     * XML file response.
     * @throws  LoginException
     * Indicates authentication error.
     * @throws  IAClientException
     * Indicates library error.
     * @throws IOException
     * Indicates error while accessing socket streams.
     */
    @NotNull
    private G1XmlTraffic.AuthenticateRsp authenticateLDAP(String username, byte[] password)
            throws LoginException, IAClientException, IOException
    {
        // This stays null on every exception path, so the exit log records null for a failed
        // attempt.
        G1XmlTraffic.AuthenticateRsp result = null;
        mLog.entering(getClass().getName(), "authenticateLDAP", username);

        try
        {
            // This is declared outside the send block because the crypto key is built from the
            // same bytes after the response is validated.
            byte[] userNameBin = null;

            try
            {
                // Empty or null credentials are rejected before anything is written to the socket.
                if (null == username || 0 == username.length())
                {
                    throw new LoginException(getResourceString("ERR_AUTH_NOUSERNAME"));
                }

                if (null == password || 0 == password.length)
                {
                    throw new LoginException(getResourceString("ERR_AUTH_NOPASSWORD"));
                }

                // This uses the platform default charset. The same bytes go both into the request
                // and into the crypto key, so both must come from this one conversion.
                userNameBin = username.getBytes();
                // The payload is the username bytes, a zero byte, the password bytes and a closing
                // zero byte. The separators come from the zero-filled new array, not from explicit
                // writes. For example, a 3-byte username and a 6-byte password give 3 + 1 + 6 + 1
                // = 11 bytes.
                int dataLen = userNameBin.length + 1 + password.length + 1;
                byte[] data = new byte[dataLen];
                int dataOff = 0;
                System.arraycopy(userNameBin, 0, data, dataOff, userNameBin.length);
                dataOff += userNameBin.length + 1;
                System.arraycopy(password, 0, data, dataOff, password.length);
                dataOff += password.length + 1;

                Records.SConnAuthLDAPReq connAuthLDAPReq = new Records.SConnAuthLDAPReq();
                // The declared size is 22 plus the payload length minus one. An 11-byte payload
                // gives 32.
                connAuthLDAPReq.setSize(22 + data.length - 1);
                connAuthLDAPReq.setReqId(RequestId.CS_CONN_OPEN);
                connAuthLDAPReq.setReqSubId(ConnOpenSubId.COPN_CLIAUTH);
                connAuthLDAPReq.setType(AuthType.LDAP);
                connAuthLDAPReq.setArchiveId(0);
                connAuthLDAPReq.setData(data);

                mLog.logEntry(Level.FINEST, getClass().getName(), "authenticateLDAP",
                        "Sending SConnAuthLDAPReq request message... (rLen={0}, reqId={1}, reqSubId={2}, " +
                                "type={3}, archiveId={4}, data=(...))",
                        new Object[]{Integer.valueOf(connAuthLDAPReq.getSize()), connAuthLDAPReq.getReqId(),
                        connAuthLDAPReq.getReqSubId(), connAuthLDAPReq.getType(),
                        Integer.valueOf(connAuthLDAPReq.getArchiveId())});
                connAuthLDAPReq.write(mSocketOutStream);
                mLog.logEntry(Level.FINEST, getClass().getName(), "authenticateLDAP",
                        "SConnAuthLDAPReq request message sent.");
            }
            catch (IOException e)
            {
                // After a failed write, the stream position is unknown, so the channel is marked
                // DISCONNECTED before the exception is rethrown.
                mState = State.DISCONNECTED;
                throw e;
            }

            Records.SConnAuthLDAPRsp connAuthLDAPRsp = new Records.SConnAuthLDAPRsp();

            try
            {
                mLog.logEntry(Level.FINEST, getClass().getName(), "authenticateLDAP",
                        "Reading server response message...");
                try
                {
                    // read returns false when the response length does not fit the record. This is
                    // reported as a library error, and the channel stays in its current state.
                    if (!connAuthLDAPRsp.read(mSocketInStream))
                    {
                        throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");
                    }
                }
                finally
                {
                    // This runs even when read fails, so the log shows whatever fields had been
                    // parsed before the failure.
                    mLog.logEntry(Level.FINEST, getClass().getName(), "authenticateLDAP",
                            "SConnAuthLDAPRsp response message: (rLen={0}, rspId={1}, rspSubId={2}, " +
                                    "status={3}, type={4}, data=(...)",
                            new Object[]{Integer.valueOf(connAuthLDAPRsp.getSize()), connAuthLDAPRsp.getRspId(),
                            connAuthLDAPRsp.getRspSubId(), IAServerErrors.getName(connAuthLDAPRsp.getStatus()),
                            connAuthLDAPRsp.getType()});
                }

                if (RequestId.CS_CONN_OPEN != connAuthLDAPRsp.getRspId())
                {
                    throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQID", RequestId.CS_CONN_OPEN);
                }

                // Any sub-id other than COPN_CLIAUTH is a rejection. Deny and lock map to
                // LoginException for the caller, and anything else is a protocol error.
                if (ConnOpenSubId.COPN_CLIAUTH != connAuthLDAPRsp.getRspSubId())
                {
                    switch (connAuthLDAPRsp.getRspSubId())
                    {
                        case COPN_CLIENTDENY:
                            throw new LoginException(getResourceString("ERR_AUTH_INVUSERNAMEORPASSWORD"));

                        case COPN_CLIENTLOCK:
                            throw new LoginException(getResourceString("ERR_AUTH_ACCOUNTLOCKED"));

                        default:
                            throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQSUBID", ConnOpenSubId.COPN_CLIAUTH);
                    }
                }

                // The status is checked only after the sub-id, so a denied login is reported as a
                // LoginException rather than as a server error.
                if (0 != connAuthLDAPRsp.getStatus())
                {
                    throw new IAClientException("ERR_SRVCHAN_SRVERR_AUTH",
                            IAServerErrors.getName(connAuthLDAPRsp.getStatus()));
                }

                byte[] authInfo = connAuthLDAPRsp.getData();
                G1XmlTraffic.Response response;

                // Deserialization reads an in-memory buffer, so an IOException here is wrapped as
                // a library error. It never reaches the outer catch and never marks the channel
                // disconnected.
                try
                {
                    ByteArrayInputStream authInfoInStream = new ByteArrayInputStream(authInfo);

                    try
                    {
                        response = (G1XmlTraffic.Response) mG1ResponseSerializer.fromXML(authInfoInStream);
                    }
                    finally
                    {
                        authInfoInStream.close();
                    }
                }
                catch (IOException e)
                {
                    throw new IAClientException("ERR_SRVCHAN_G1READRSP_DESERIALIZE", e);
                }

                // A response with no operation type counts as no server response at all.
                if (null == response.getType())
                {
                    throw new IAClientException("ERR_SRVCHAN_G1READRSP_NOSRVRSP");
                }

                // A server-side Error operation is turned into an exception that carries its
                // status name and message.
                if (response.getType().equals(G1XmlTraffic.Error.class))
                {
                    G1XmlTraffic.Error err = response.getOperation(G1XmlTraffic.Error.class);

                    throw new IAClientException("ERR_SRVCHAN_G1READRSP_PROCREQ",
                            IAServerErrors.getName(err.getStatus()), err.getMessage());
                }

                // Only an AuthenticateRsp operation is accepted. Any other operation type is
                // rejected before the crypto key is touched.
                if (!response.getType().equals(G1XmlTraffic.AuthenticateRsp.class))
                {
                    throw new IAClientException("ERR_SRVCHAN_G1READRSP_UNEXPECTED",
                            response.getType());
                }

                // Compose key for crypto data
                byte[] cryptKey = new byte[userNameBin.length + password.length];
                // The key is the username bytes directly followed by the password bytes, with no
                // separator. A 3-byte username and a 6-byte password give a 9-byte key.
                System.arraycopy(userNameBin, 0, cryptKey, 0, userNameBin.length);
                System.arraycopy(password, 0, cryptKey, userNameBin.length, password.length);

                // The key type and key are replaced only after the response has passed every
                // check. A failed attempt leaves any earlier key in place.
                mCryptoKeyType = CryptoKeyType.CRYPTO_KT_LDAP;
                mCryptoKey = cryptKey;

                // Finally, get authentication response
                result = response.getOperation(G1XmlTraffic.AuthenticateRsp.class);
            }
            catch (IOException e)
            {
                // Only socket IOExceptions reach this point. Protocol and login errors leave
                // mState unchanged.
                mState = State.DISCONNECTED;
                throw e;
            }
        }
        finally
        {
            mLog.exiting(getClass().getName(), "authenticateLDAP", result);
        }

        return result;
    }


    /**
     * @brief   Authenticate client via Kerberos 5 TGS.
     * @param   username            Windows username.
     * @param   windowsTGSToken     Windows TGS ticket.
     * @return  AuthenticateRsp     XML file response.
     * @throws  LoginException
     * Indicates authentication error.
     * @throws  IAClientException
     * Indicates library error.
     * @throws  IOException
     * Indicates error while accessing socket streams.
     */
    @NotNull
    private G1XmlTraffic.AuthenticateRsp authenticateKRB5TGS(String username, byte[] windowsTGSToken)
            throws LoginException, IAClientException, IOException
    {
        // Like authenticateLDAP, except the credential is a length-prefixed ticket instead of a
        // zero-terminated password.
        G1XmlTraffic.AuthenticateRsp result = null;
        mLog.entering(getClass().getName(), "authenticateKRB5TGS", username);

        try
        {
            byte[] userNameBin = null;

            try
            {
                if (null == username || 0 == username.length())
                {
                    throw new LoginException(getResourceString("ERR_AUTH_NOUSERNAME"));
                }

                // A null or empty ticket fails here, before any bytes are sent.
                if (null == windowsTGSToken || 0 == windowsTGSToken.length)
                {
                    throw new LoginException(getResourceString("ERR_AUTH_NOTICKET"));
                }

                userNameBin = username.getBytes();
                // The payload is the username bytes, one zero byte, a two-byte ticket length and
                // the ticket, with no closing zero byte. For example, a 5-byte username and a
                // 300-byte ticket give 5 + 1 + 2 + 300 = 308 bytes, and a declared size of 22 +
                // 308 - 1 = 329.
                int dataLen = userNameBin.length + 1 + 2 + windowsTGSToken.length;
                byte[] data = new byte[dataLen];
                byte[] ticketLength = new byte[2];
                ByteBuffer byteBuffer = ByteBuffer.wrap(ticketLength);
                // The ticket length goes on the wire low byte first, so 300 is sent as 0x2C then
                // 0x01.
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                byteBuffer.putShort((short) windowsTGSToken.length);
                int dataOff = 0;
                System.arraycopy(userNameBin, 0, data, dataOff, userNameBin.length);
                dataOff += userNameBin.length + 1;
                System.arraycopy(ticketLength, 0, data, dataOff, ticketLength.length);
                dataOff += ticketLength.length;
                System.arraycopy(windowsTGSToken, 0, data, dataOff, windowsTGSToken.length);
                dataOff += windowsTGSToken.length;

                Records.SConnAuthKRB5TGSReq connAuthKRB5TGSReq = new Records.SConnAuthKRB5TGSReq();
                connAuthKRB5TGSReq.setSize(22 + data.length - 1);
                connAuthKRB5TGSReq.setReqId(RequestId.CS_CONN_OPEN);
                connAuthKRB5TGSReq.setReqSubId(ConnOpenSubId.COPN_CLIAUTH);
                connAuthKRB5TGSReq.setType(AuthType.KRB5TGS);
                connAuthKRB5TGSReq.setArchiveId(0);
                connAuthKRB5TGSReq.setData(data);

                mLog.logEntry(Level.FINEST, getClass().getName(), "authenticateKRB5TGS",
                        "Sending SConnAuthKRB5TGSReq request message... (rLen={0}, reqId={1}, reqSubId={2}, " +
                                "type={3}, archiveId={4}, data=(...))",
                        new Object[]{Integer.valueOf(connAuthKRB5TGSReq.getSize()), connAuthKRB5TGSReq.getReqId(),
                        connAuthKRB5TGSReq.getReqSubId(), connAuthKRB5TGSReq.getType(),
                        Integer.valueOf(connAuthKRB5TGSReq.getArchiveId())});
                connAuthKRB5TGSReq.write(mSocketOutStream);
                mLog.logEntry(Level.FINEST, getClass().getName(), "authenticateKRB5TGS",
                        "SConnAuthKRB5TGSReq request message sent.");
            }
            catch (IOException e)
            {
                mState = State.DISCONNECTED;
                throw e;
            }

            Records.SConnAuthKRB5TGSRsp connAuthKRB5TGSRsp = new Records.SConnAuthKRB5TGSRsp();

            try
            {
                mLog.logEntry(Level.FINEST, getClass().getName(), "authenticateKRB5TGS",
                        "Reading server response message...");
                try
                {
                    if (!connAuthKRB5TGSRsp.read(mSocketInStream))
                    {
                        throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");
                    }
                }
                finally
                {
                    mLog.logEntry(Level.FINEST, getClass().getName(), "authenticateKRB5TGS",
                            "SConnAuthKRB5TGSRsp response message: " +
                                    "(rLen={0}, rspId={1}, rspSubId={2}, " +
                                    "status={3}, type={4}, data=(...)",
                            new Object[]{Integer.valueOf(connAuthKRB5TGSRsp.getSize()), connAuthKRB5TGSRsp.getRspId(),
                            connAuthKRB5TGSRsp.getRspSubId(),
                            IAServerErrors.getName(connAuthKRB5TGSRsp.getStatus()),
                            connAuthKRB5TGSRsp.getType()});
                }

                if (RequestId.CS_CONN_OPEN != connAuthKRB5TGSRsp.getRspId())
                {
                    throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQID", RequestId.CS_CONN_OPEN);
                }

                // COPN_CLIENTDENY here means a bad username or ticket, not a bad password.
                if (ConnOpenSubId.COPN_CLIAUTH != connAuthKRB5TGSRsp.getRspSubId())
                {
                    switch (connAuthKRB5TGSRsp.getRspSubId())
                    {
                        case COPN_CLIENTDENY:
                            throw new LoginException(getResourceString("ERR_AUTH_INVUSERNAMEORTICKET"));

                        case COPN_CLIENTLOCK:
                            throw new LoginException(getResourceString("ERR_AUTH_ACCOUNTLOCKED"));

                        default:
                            throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQSUBID",
                                    ConnOpenSubId.COPN_CLIAUTH);
                    }
                }

                if (0 != connAuthKRB5TGSRsp.getStatus())
                {
                    throw new IAClientException("ERR_SRVCHAN_SRVERR_AUTH",
                            IAServerErrors.getName(connAuthKRB5TGSRsp.getStatus()));
                }

                byte[] authInfo = connAuthKRB5TGSRsp.getData();
                G1XmlTraffic.Response response;

                // Wrapping the IOException keeps a malformed XML body from being treated as a
                // socket failure.
                try
                {
                    ByteArrayInputStream authInfoInStream = new ByteArrayInputStream(authInfo);

                    try
                    {
                        response = (G1XmlTraffic.Response) mG1ResponseSerializer.fromXML(authInfoInStream);
                    }
                    finally
                    {
                        authInfoInStream.close();
                    }
                }
                catch (IOException e)
                {
                    throw new IAClientException("ERR_SRVCHAN_G1READRSP_DESERIALIZE", e);
                }

                if (null == response.getType())
                {
                    throw new IAClientException("ERR_SRVCHAN_G1READRSP_NOSRVRSP");
                }

                if (response.getType().equals(G1XmlTraffic.Error.class))
                {
                    G1XmlTraffic.Error err = response.getOperation(G1XmlTraffic.Error.class);

                    throw new IAClientException("ERR_SRVCHAN_G1READRSP_PROCREQ",
                            IAServerErrors.getName(err.getStatus()), err.getMessage());
                }

                if (!response.getType().equals(G1XmlTraffic.AuthenticateRsp.class))
                {
                    throw new IAClientException("ERR_SRVCHAN_G1READRSP_UNEXPECTED",
                            response.getType());
                }

                // Compose key for crypto data
                byte[] cryptKey = new byte[userNameBin.length + windowsTGSToken.length];
                // The key is the username bytes directly followed by the raw ticket bytes, with no
                // separator or length field.
                System.arraycopy(userNameBin, 0, cryptKey, 0, userNameBin.length);
                System.arraycopy(windowsTGSToken, 0, cryptKey, userNameBin.length, windowsTGSToken.length);

                // As with LDAP, the key is replaced only after a fully validated response.
                mCryptoKeyType = CryptoKeyType.CRYPTO_KT_KRB5TGS;
                mCryptoKey = cryptKey;

                // Finally, get authentication response
                result = response.getOperation(G1XmlTraffic.AuthenticateRsp.class);
            }
            catch (IOException e)
            {
                mState = State.DISCONNECTED;
                throw e;
            }
        }
        finally
        {
            mLog.exiting(getClass().getName(), "authenticateKRB5TGS", result);
        }

        return result;
    }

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

	/**
	 * Closes an object.
	 * @param handle Object handle.
	 * @throws IOException Socket exception.
	 * @throws IAClientException ARC client exception.
	 */
	void objectClose(int handle)throws IAClientException,IOException
	{
		// Closes the object with the given handle on the server. Fails with IAClientException on a
		// short response, a wrong response id or a non-zero status. Only the short response also
		// disconnects.
		int rLen = 0;
		
		//Log method entry and parameters
		mLog.entering(getClass().getName(),
					"objectClose",
					Integer.toString(handle));
		
		// Every request/response pair runs while holding mGuard. This keeps one thread's request
		// and its reply from interleaving with another thread's exchange on the shared streams.
		try
		{
			//Enter guarded section
			synchronized(mGuard)
			{
				//Send records request
				try
				{
					//Create an SObjCloseReq request struct and send it to server
					Records.SObjCloseReq objCloseReq = new Records.SObjCloseReq();
					// Declared record length of the close request. It must agree with what write()
					// puts on the wire.
					objCloseReq.setSize(12);
					objCloseReq.setReqId(RequestId.CS_OBJ_CLOSE);
					objCloseReq.setHandle(handle);
					
					//Send the request struct
					mLog.logEntry(Level.FINEST,
								getClass().getName(),
								"objectClose",
								"Sending SObjCloseReq request... (rLen={0}, reqId={1}, objHnd=0x{2})",
								new Object[]{Integer.toString(objCloseReq.getSize()),
											objCloseReq.getReqId(),
											Convert.intToHex(objCloseReq.getHandle())});
					objCloseReq.write(mSocketOutStream);
					mLog.logEntry(Level.FINEST,
								getClass().getName(),
								"objectClose",
								"SObjCloseReq request message sent.");
				}
				catch(IOException ex)
				{
					// A failed write may leave part of a request on the wire. The channel is
					// marked disconnected before rethrowing.
					mState = State.DISCONNECTED;
					throw ex;
				}
				
				//Create an SObjCloseRsp response struct and receive server response
				Records.SObjCloseRsp objCloseRsp = new Records.SObjCloseRsp();
				mLog.logEntry(Level.FINEST,
							getClass().getName(),
							"objectClose",
							"Reading server response SObjCloseRsp...");
				try
				{
					//Read server response struct
					if(!objCloseRsp.read(mSocketInStream))
					{
						// read() returning false means the response did not have the expected
						// length. The stream is no longer known to sit at a record boundary, so
						// the channel is marked disconnected. The catch below then logs and
						// rethrows.
						mState = State.DISCONNECTED;
						throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");
					}
					//Validate response messages...
					if(RequestId.CS_OBJ_CLOSE != objCloseRsp.getRspId())
					{
						// A wrong response id or a non-zero status leaves mState unchanged. Only
						// the exception reports the failure.
						throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQID",
													RequestId.CS_OBJ_CLOSE);
					}
					// Status 0 means success. Any other value is turned into its name for the
					// exception.
					if(0/*Success*/ != objCloseRsp.getStatus())
					{
						throw new IAClientException("ERR_SRVCHAN_SRVERR_OBJCLOSE",
													IAServerErrors.getName(objCloseRsp.getStatus()));
					}
					
					mLog.logEntry(Level.FINEST,
								getClass().getName(),
								"objectClose",
								"SObjCloseRsp response message received (rLen={0}, rspId={1}, status={2})",
								new Object[]{Integer.toString(objCloseRsp.getSize()),
											objCloseRsp.getRspId(),
											IAServerErrors.getName(objCloseRsp.getStatus())});
				}
				catch(IAClientException ex)
				{
					//Log the server response and throw exception
					mLog.logEntry(Level.FINEST,
								getClass().getName(),
								"objectClose",
								"SObjCloseRsp response message: rLen={0}, rspId={1}, status={2}",
								new Object[]{Integer.toString(objCloseRsp.getSize()),
											objCloseRsp.getRspId(),
											IAServerErrors.getName(objCloseRsp.getStatus())});
					// Rethrown unchanged after logging whatever response fields were read.
					throw ex;
				}
				catch(IOException ex)
				{
					mLog.logEntry(Level.FINEST,
								getClass().getName(),
								"objectClose",
								"SObjCloseRsp response message: rLen={0}, rspId={1}, status={2}",
								new Object[]{Integer.toString(objCloseRsp.getSize()),
											objCloseRsp.getRspId(),
											IAServerErrors.getName(objCloseRsp.getStatus())});
					// An I/O error during the read leaves the stream position unknown, so the
					// channel is marked disconnected.
					mState = State.DISCONNECTED;
					throw ex;
				}
				//Read server response message succeeded
			}
		}
		finally
		{
			//Log method exit
			mLog.exiting(getClass().getName(), "objectClose");
		}
	}
	
	/**
	 * Seeks a position in the object.
	 * @param handle Object handle.
	 * @param off Offset.
	 * @param origin Origin type.
	 * @return the new offset position.
	 * @throws IOException Socket exception.
	 * @throws IAClientException ARC client exception.
	 */
	int objectSeek(int handle,
				int off,
				SeekOrigin origin)throws IAClientException,IOException
	{	
		// Stays -1 if an exception is thrown, so the exit log then shows -1. The caller never
		// receives it, because the exception propagates.
		int result=-1;
		
		//Log method entry and parameters
		mLog.entering(getClass().getName(),
					"objectSeek",
					new Object[]{"0x"+Convert.intToHex(handle),
								off,
								origin});
		
		// The finally block logs method exit on every path, including exceptions.
		try
		{
			//Enter guarded section
			synchronized(mGuard)
			{
				//Send records request
				try
				{
					//Create an SObjSeekReq request struct and send it to server
					Records.SObjSeekReq objSeekReq = new Records.SObjSeekReq();
					// Declared record length of a 32-bit seek request. objectTruncate sends the
					// same record with the same value.
					objSeekReq.setSize(20);
					objSeekReq.setReqId(RequestId.CS_OBJ_SEEK);
					objSeekReq.setHandle(handle);
					objSeekReq.setOffset(off);
					objSeekReq.setOrigin(origin);
					
					//Send the request struct
					mLog.logEntry(Level.FINEST,
								getClass().getName(),
								"objectSeek",
								"Sending SObjSeekReq request... (rLen={0}, reqId={1}, objHnd=0x{2}, offset={3}, origin={4})",
								new Object[]{Integer.toString(objSeekReq.getSize()),
											objSeekReq.getReqId(),
											Convert.intToHex(objSeekReq.getHandle()),
											Integer.toString(objSeekReq.getOffset()),
											objSeekReq.getOrigin()});
					objSeekReq.write(mSocketOutStream);
					mLog.logEntry(Level.FINEST,
								getClass().getName(),
								"objectSeek",
								"SObjSeekReq request message sent.");
				}
				catch(IOException ex)
				{
					mState = State.DISCONNECTED;
					throw ex;
				}
				
				//Create an SObjSeekRsp response struct and receive server response
				Records.SObjSeekRsp objSeekRsp = new Records.SObjSeekRsp();
				mLog.logEntry(Level.FINEST,
							getClass().getName(),
							"objectSeek",
							"Reading server response SObjSeekRsp...");
				// If this exchange fails, both handlers below first discard whatever inbound bytes
				// are already available. This keeps a leftover part of a bad reply from being read
				// as the start of the next response. Bytes that have not yet arrived are not
				// discarded, and a failure of the discard itself is ignored so the original
				// exception still propagates.
				try
				{
					//Read server response struct
					if(!objSeekRsp.read(mSocketInStream))
					{
						mState = State.DISCONNECTED;
						throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");
					}
					//Validate response messages...
					if(RequestId.CS_OBJ_SEEK != objSeekRsp.getRspId())
					{
						throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQID",
									RequestId.CS_OBJ_SEEK);
					}
					if(0/*Success*/ != objSeekRsp.getStatus())
					{
						// Unlike the other operations, this one puts IAServerErrors.getMessage()
						// text into the exception rather than getName().
						throw new IAClientException("ERR_SRVCHAN_SRVERR_OBJSEEK",
													IAServerErrors.getMessage(objSeekRsp.getStatus()));
					}
					// The server echoes the handle. A different handle means the reply does not
					// belong to this object, so it is rejected.
					if(handle != objSeekRsp.getHandle())
					{
						throw new IAClientException("ERR_SRVCHAN_INVOBJHND",
													"0x"+Convert.intToHex(handle),
													"0x"+Convert.intToHex(objSeekRsp.getHandle()));
					}
					
					mLog.logEntry(Level.FINEST,
								getClass().getName(),
								"objectSeek",
								"SObjSeekRsp response message received (rLen={0}, rspId={1}, status={2}, objHnd=0x{3}, offset={4})",
								new Object[]{Integer.toString(objSeekRsp.getSize()),
											objSeekRsp.getRspId(),
											IAServerErrors.getName(objSeekRsp.getStatus()),
											Convert.intToHex(objSeekRsp.getHandle()),
											Integer.toString(objSeekRsp.getOffset())});
					
					//Return server responded offset seek position
					result = objSeekRsp.getOffset();
				}
				catch(IAClientException ex)
				{
					//Clear remaining inbound stream bytes
					try	{mSocketInStream.skipBytes(mSocketInStream.available());}
					catch(Throwable th)	{/*NOP*/}
					//Log the server response and throw exception
					mLog.logEntry(Level.FINEST,
								getClass().getName(),
								"objectSeek",
								"SObjSeekRsp response message: rLen={0}, rspId={1}, status={2}, objHnd=0x{3}, offset={4}",
								new Object[]{Integer.toString(objSeekRsp.getSize()),
											objSeekRsp.getRspId(),
											IAServerErrors.getName(objSeekRsp.getStatus()),
											Convert.intToHex(objSeekRsp.getHandle()),
											Integer.toString(objSeekRsp.getOffset())});
					throw ex;
				}
				catch(IOException ex)
				{
					//Clear remaining inbound stream bytes
					try	{mSocketInStream.skipBytes(mSocketInStream.available());}
					catch(Throwable th)	{/*NOP*/}
					mLog.logEntry(Level.FINEST,
								getClass().getName(),
								"objectSeek",
								"SObjSeekRsp response message: rLen={0}, rspId={1}, status={2}, objHnd=0x{3}, offset={4}",
								new Object[]{Integer.toString(objSeekRsp.getSize()),
											objSeekRsp.getRspId(),
											IAServerErrors.getName(objSeekRsp.getStatus()),
											Convert.intToHex(objSeekRsp.getHandle()),
											Integer.toString(objSeekRsp.getOffset())});
					// The buffered bytes have already been discarded by the time the channel is
					// marked disconnected.
					mState = State.DISCONNECTED;
					throw ex;
				}
			}
		}
		finally
		{
			//Log the returning offset position and method exit
			mLog.exiting(getClass().getName(),
						"objectSeek",
						result);
		}
		
		//Return server responded offset position
		return result;
	}

	/**
	 * Seeks a position in the object.
	 * @param handle Object handle.
	 * @param offset Offset.
	 * @param origin Origin type.
	 * @return the new offset position.
	 * @throws IOException Socket exception.
	 * @throws IAClientException ARC client exception.
	 */
	long objectSeek(int handle,
				long offset,
				SeekOrigin origin)throws IAClientException,IOException
	{	
		// 64-bit variant of objectSeek that returns the server's new offset as a long. Unlike the
		// 32-bit variant, it does not discard leftover inbound bytes when a response fails.
		long result=-1;
		int rLen = 0;
		
		//Log method entry and parameters
		mLog.entering(getClass().getName(),
					"objectSeek",
					new Object[]{"0x"+Convert.intToHex(handle),
								offset,
								origin});
		
		try
		{
			//Enter guarded section
			synchronized(mGuard)
			{
				//Send records request
				try
				{
					//Create an SObjLongSeekReq request struct and send it to server
					Records.SObjLongSeekReq objLongSeekReq = new Records.SObjLongSeekReq();
					// Declared record length, one more than the 20 of the 32-bit seek request. It
					// must agree with what write() puts on the wire.
					objLongSeekReq.setSize(21);
					objLongSeekReq.setReqId(RequestId.CS_OBJ_SEEK);
					// The 64-bit seek sends the same request id as the 32-bit seek. Only this flag
					// and the larger record size tell the two apart, so the flag must stay set
					// whenever a long offset is sent.
					objLongSeekReq.setBits64(true);
					objLongSeekReq.setHandle(handle);
					objLongSeekReq.setOffset(offset);
					objLongSeekReq.setOrigin(origin);
					
					//Send the request struct
					mLog.logEntry(Level.FINEST,
								getClass().getName(),
								"objectSeek",
								"Sending SObjLongSeekReq request... (rLen={0}, reqId={1}, isBits64={2} objHnd=0x{3}, offset={4}, origin={5})",
								new Object[]{Integer.toString(objLongSeekReq.getSize()),
											objLongSeekReq.getReqId(),
											objLongSeekReq.isBits64(),
											Convert.intToHex(objLongSeekReq.getHandle()),
											Long.toString(objLongSeekReq.getOffset()),
											objLongSeekReq.getOrigin()});
					objLongSeekReq.write(mSocketOutStream);
					mLog.logEntry(Level.FINEST,
								getClass().getName(),
								"objectSeek",
								"SObjLongSeekReq request message sent.");
				}
				catch(IOException ex)
				{
					mState = State.DISCONNECTED;
					throw ex;
				}
				
				//Create an SObjLongSeekRsp response struct and receive server response
				Records.SObjLongSeekRsp objLongSeekRsp = new Records.SObjLongSeekRsp();
				mLog.logEntry(Level.FINEST,
							getClass().getName(),
							"objectSeek",
							"Reading server response SObjLongSeekRsp...");
				try
				{
					//Read server response struct
					if(!objLongSeekRsp.read(mSocketInStream))
					{
						mState = State.DISCONNECTED;
						throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");
					}
					//Validate response messages...
					if(RequestId.CS_OBJ_SEEK != objLongSeekRsp.getRspId())
					{
						throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQID",
									RequestId.CS_OBJ_SEEK);
					}
					if(0/*Success*/ != objLongSeekRsp.getStatus())
					{
						throw new IAClientException("ERR_SRVCHAN_SRVERR_OBJSEEK",
													IAServerErrors.getName(objLongSeekRsp.getStatus()));
					}
					// As in the 32-bit seek, a reply for a different handle is rejected.
					if(handle != objLongSeekRsp.getHandle())
					{
						throw new IAClientException("ERR_SRVCHAN_INVOBJHND",
													"0x"+Convert.intToHex(handle),
													"0x"+Convert.intToHex(objLongSeekRsp.getHandle()));
					}
					
					mLog.logEntry(Level.FINEST,
								getClass().getName(),
								"objectSeek",
								"SObjLongSeekRsp response message received (rLen={0}, rspId={1}, isBits64={2}, status={3}, objHnd=0x{4}, offset={5})",
								new Object[]{Integer.toString(objLongSeekRsp.getSize()),
											objLongSeekRsp.getRspId(),
											objLongSeekRsp.isBits64(),
											IAServerErrors.getName(objLongSeekRsp.getStatus()),
											Convert.intToHex(objLongSeekRsp.getHandle()),
											Long.toString(objLongSeekRsp.getOffset())});
					
					//Return server responded offset seek position
					result = objLongSeekRsp.getOffset();
				}
				catch(IAClientException ex)
				{
					//Log the server response and throw exception
					mLog.logEntry(Level.FINEST,
								getClass().getName(),
								"objectSeek",
								"SObjLongSeekRsp response message: rLen={0}, rspId={1}, isBits64={2}, status={3}, objHnd=0x{4}, offset={5}",
								new Object[]{Integer.toString(objLongSeekRsp.getSize()),
											objLongSeekRsp.getRspId(),
											objLongSeekRsp.isBits64(),
											IAServerErrors.getName(objLongSeekRsp.getStatus()),
											Convert.intToHex(objLongSeekRsp.getHandle()),
											Long.toString(objLongSeekRsp.getOffset())});
					throw ex;
				}
				catch(IOException ex)
				{
					mLog.logEntry(Level.FINEST,
								getClass().getName(),
								"objectSeek",
								"SObjLongSeekRsp response message: rLen={0}, rspId={1}, isBits64={2}, status={3}, objHnd=0x{4}, offset={5}",
								new Object[]{Integer.toString(objLongSeekRsp.getSize()),
											objLongSeekRsp.getRspId(),
											objLongSeekRsp.isBits64(),
											IAServerErrors.getName(objLongSeekRsp.getStatus()),
											Convert.intToHex(objLongSeekRsp.getHandle()),
											Long.toString(objLongSeekRsp.getOffset())});
					mState = State.DISCONNECTED;
					throw ex;
				}
			}
		}
		finally
		{
			//Log the returning offset position and method exit
			mLog.exiting(getClass().getName(),
						"objectSeek",
						result);
		}
		
		//Return server responded offset position
		return result;
	}
	
	/**
	 * Truncates an object to a specified length.
	 * @param handle Object handle.
	 * @param length new length of object.
	 * @throws IOException Socket exception.
	 * @throws IAClientException ARC client exception.
	 */
	void objectTruncate(int handle,
						int length)throws IAClientException,IOException
	{	
		// Sets the object's length through a seek request. Nothing is returned on success.
		int rLen = 0;
		
		//Log method entry and parameters
		mLog.entering(getClass().getName(),
					"objectTruncate",
					new Object[]{"0x"+Convert.intToHex(handle),
								length});
		
		try
		{
			//Enter guarded section
			synchronized(mGuard)
			{
				//Send records request
				try
				{
					//Create an SObjSeekReq request struct and send it to server
					Records.SObjSeekReq objSeekReq = new Records.SObjSeekReq();
					objSeekReq.setSize(20);
					// Same request id and record as objectSeek(int, int, SeekOrigin). The reply is
					// therefore checked as a seek reply, but a bad status gets the truncate error
					// key.
					objSeekReq.setReqId(RequestId.CS_OBJ_SEEK);
					objSeekReq.setHandle(handle);
					objSeekReq.setOffset(length);
					// Truncation is sent as a seek with this origin, and the offset field carries
					// the new length. The offset in the reply is logged but not returned. Lengths
					// are limited to the int range.
					objSeekReq.setOrigin(SeekOrigin.FORIG_SETLENGTH);
					
					//Send the request struct
					mLog.logEntry(Level.FINEST,
								getClass().getName(),
								"objectTruncate",
								"Sending SObjSeekReq request... (rLen={0}, reqId={1}, objHnd=0x{2}, offset={3}, origin={4})",
								new Object[]{Integer.toString(objSeekReq.getSize()),
												objSeekReq.getReqId(),
												Convert.intToHex(objSeekReq.getHandle()),
												Integer.toString(objSeekReq.getOffset()),
												objSeekReq.getOrigin()});
					objSeekReq.write(mSocketOutStream);
					mLog.logEntry(Level.FINEST,
								getClass().getName(),
								"objectTruncate",
								"SObjSeekReq request message sent.");
				}
				catch(IOException ex)
				{
					mState = State.DISCONNECTED;
					throw ex;
				}
				
				//Create an SObjSeekRsp response struct and receive server response
				Records.SObjSeekRsp objSeekRsp = new Records.SObjSeekRsp();
				mLog.logEntry(Level.FINEST,
							getClass().getName(),
							"objectTruncate",
							"Reading server response SObjSeekRsp...");
				try
				{
					//Read server response struct
					if(!objSeekRsp.read(mSocketInStream))
					{
						mState = State.DISCONNECTED;
						throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");
					}
					//Validate response messages...
					if(RequestId.CS_OBJ_SEEK != objSeekRsp.getRspId())
					{
						throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQID",
									RequestId.CS_OBJ_SEEK);
					}
					if(0/*Success*/ != objSeekRsp.getStatus())
					{
						throw new IAClientException("ERR_SRVCHAN_SRVERR_OBJTRUNCATE",
													IAServerErrors.getName(objSeekRsp.getStatus()));
					}
					if(handle != objSeekRsp.getHandle())
					{
						throw new IAClientException("ERR_SRVCHAN_INVOBJHND",
													"0x"+Convert.intToHex(handle),
													"0x"+Convert.intToHex(objSeekRsp.getHandle()));
					}
					
					mLog.logEntry(Level.FINEST,
								getClass().getName(),
								"objectTruncate",
								"SObjSeekRsp response message received (rLen={0}, rspId={1}, status={2}, objHnd=0x{3}, offset={4})",
								new Object[]{Integer.toString(objSeekRsp.getSize()),
											objSeekRsp.getRspId(),
											IAServerErrors.getName(objSeekRsp.getStatus()),
											Convert.intToHex(objSeekRsp.getHandle()),
											Integer.toString(objSeekRsp.getOffset())});
				}
				catch(IAClientException ex)
				{
					//Log the server response and throw exception
					mLog.logEntry(Level.FINEST,
								getClass().getName(),
								"objectTruncate",
								"SObjSeekRsp response message: rLen={0}, rspId={1}, status={2}, objHnd=0x{3}, offset={4}",
								new Object[]{Integer.toString(objSeekRsp.getSize()),
											objSeekRsp.getRspId(),
											IAServerErrors.getName(objSeekRsp.getStatus()),
											Convert.intToHex(objSeekRsp.getHandle()),
											Integer.toString(objSeekRsp.getOffset())});
					throw ex;
				}
				catch(IOException ex)
				{
					mLog.logEntry(Level.FINEST,
								getClass().getName(),
								"objectTruncate",
								"SObjSeekRsp response message: rLen={0}, rspId={1}, status={2}, objHnd=0x{3}, offset={4}",
								new Object[]{Integer.toString(objSeekRsp.getSize()),
											objSeekRsp.getRspId(),
											IAServerErrors.getName(objSeekRsp.getStatus()),
											Convert.intToHex(objSeekRsp.getHandle()),
											Integer.toString(objSeekRsp.getOffset())});
					mState = State.DISCONNECTED;
					throw ex;
				}
			}
		}
		finally
		{
			//Log method exit
			mLog.exiting(getClass().getName(),
						"objectTruncate");
		}
	}

	//////////////////////////////////////////
	// SObjLongSeekReq/Rsp (truncate) method //
	//////////////////////////////////////////
		
	/**
	 * <p>Truncates the server object that is represented
	 * by the <code>objHandle</code>, by specifying <code>length</code>
	 * as the new length.</p> 
	 * @param objHandle Object handle, represented by an {@link java.lang.Integer} <code>objHandle</code>. 
	 * @param length New object length.
	 * @throws com.renlador.imisarc.client.IAClientException
	 * @throws java.io.IOException
	 */
	void objectTruncate(int objHandle, long length) throws IAClientException, IOException {
		mLog.entering(this.getClass().getName(), "objectTruncate", new Object[] {"0x"+ Convert.intToHex(objHandle), length});
		try {
			// Communicate with server
			synchronized(mGuard) {
				// Prepare & send server request
				{
					Records.SObjLongSeekReq request = new Records.SObjLongSeekReq();  					
  					// Fixed record size for the 64-bit seek request.
  					request.setSize(21);
  					request.setReqId(RequestId.CS_OBJ_SEEK); 
  					// The offset is a long, so the 64-bit form of the seek record is requested.
  					request.setBits64(true);
					request.setHandle(objHandle);
  					request.setOffset(length);
  					// The set-length origin makes this seek request a truncate, with the offset
  					// carrying the new length.
  					request.setOrigin(SeekOrigin.FORIG_SETLENGTH);
  					mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectTruncate", 
  							"Sending SObjLongSeekReq request... (rLen={0}, reqId={1}, objHnd=0x{2}, offset={3}, origin={4})",
  							new Object[] {Integer.toString(request.getSize()), request.getReqId(), Convert.intToHex(request.getHandle()), Long.toString(request.getOffset()), request.getOrigin()});
  					// Write into the socket's output stream
     				try {
    					request.write(mSocketOutStream);
     					mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectTruncate", "SObjLongSeekReq request message sent.");
     				} catch (IOException ex) {
     					// A failed send leaves the stream in an unknown position, so the channel
     					// is marked disconnected before the exception goes on.
     					mState = IAServerChannel.State.DISCONNECTED;
     					throw ex;
     				}
				}
				// Read server response
				{
	  				Records.SObjLongSeekRsp response = new Records.SObjLongSeekRsp();
     				mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectTruncate", "Reading server response SObjLongSeekRsp...");
     				// Read from the socket's input stream
     				try {
	     				// Read response record
	     				if ( !response.read(mSocketInStream) ) {
	     					// Connection closed or the available bytes in the stream are zero
	     					mState = IAServerChannel.State.DISCONNECTED;
	     					// A reply that cannot be read means the connection is gone. The state
	     					// is set here because the client-exception handler below does not
	     					// change it.
	     					throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");
	     				}	     				
	     				// Check response identifier
	     				if ( RequestId.CS_OBJ_SEEK != response.getRspId() ) {
	     					// Mismatched id, error status or handle raise a client exception and
	     					// leave the channel state as it is.
	     					throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQID", RequestId.CS_OBJ_SEEK);
	     				}	     				
	     				// Check response status
	     				if ( 0 != response.getStatus() ) {
	     					throw new IAClientException("ERR_SRVCHAN_SRVERR_OBJTRUNCATE", IAServerErrors.getName(response.getStatus()));
	     				}	     				
	     				// Check object handle
	     				if ( objHandle != response.getHandle() ) {
	     					throw new IAClientException("ERR_SRVCHAN_INVOBJHND", 
	     							"0x"+ Convert.intToHex(objHandle), "0x"+ Convert.intToHex(response.getHandle()));
	     				}	     					
	     				// Done
	     				mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectTruncate", 
	     						"SObjLongSeekRsp response message received (rLen={0}, rspId={1}, status={2}, objHnd=0x{3}, offset={4})",
	     						new Object[] { Integer.toString(response.getSize()), response.getRspId(), IAServerErrors.getName(response.getStatus()), 
	     									   Convert.intToHex(response.getHandle()), Long.toString(response.getOffset()) });
     				} catch (IAClientException ex1) {
     					// The reply may be only partly filled, so the logged fields can hold
     					// defaults.
     					mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectTruncate", 
     							"SObjLongSeekRsp response message: rLen={0}, rspId={1}, status={2}, objHnd=0x{3}, offset={4}",
     							new Object[] { Integer.toString(response.getSize()), response.getRspId(), IAServerErrors.getName(response.getStatus()), 
     										   Convert.intToHex(response.getHandle()), Long.toString(response.getOffset()) });
     					throw ex1;
     				} catch (IOException ex2) {
     					mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectTruncate", 
     							"SObjLongSeekRsp response message: rLen={0}, rspId={1}, status={2}, objHnd=0x{3}, offset={4}",
     							new Object[] { Integer.toString(response.getSize()), response.getRspId(), IAServerErrors.getName(response.getStatus()), 
     										   Convert.intToHex(response.getHandle()), Long.toString(response.getOffset()) });
     					// Only stream failures mark the channel disconnected. Protocol-level
     					// errors keep it open.
     					mState = IAServerChannel.State.DISCONNECTED;
     					throw ex2;
     				}
				}
			}
		} finally {
			mLog.exiting(this.getClass().getName(), "objectTruncate");
		}
	}	  			
		
	///////////////////////////
	// SObjReadReq/Rsp_Repeat //
	///////////////////////////
		
	/**
	 * <p>Reads up to <code>length</code> bytes from the specified 
	 * object into the buffer, starting at the specified offset.</p> 
	 * @param objHandle Object handle, represented by an {@link java.lang.Integer} <code>objHandle</code>. 
	 * @param buffer The buffer into which the data that is to be read is written.
	 * @param offset The start offset in <code>buffer</code> at which the data is to be written.
	 * @param length The number of bytes to be read.
	 * @return Bytes successfully read.
	 * @throws com.renlador.imisarc.client.IAClientException
	 * @throws java.io.IOException
	 */
	int objectRead(int objHandle, @NotNull byte[] buffer, int offset, int length) throws IAClientException, IOException {
		// This holds the total copied so far. On an early stop it is what the caller receives, and
		// it is logged on exit even when an exception is thrown.
		int bytesRead = 0;
		mLog.entering(this.getClass().getName(), "objectRead", new Object[] {"0x"+ Convert.intToHex(objHandle), buffer, offset, length});
		try {
			// Communicate with server
			synchronized(mGuard) {
				// The read is split into requests of at most mMaxIOPayloadSize bytes, also capped
				// by the room left in the buffer. With a 4096 limit and length 10000 this sends
				// 4096, 4096 and 1808.
				while ( 0 < length ) {
					// Prepare & send server request
					int toRead = Math.min(mMaxIOPayloadSize, Math.min(buffer.length - offset, length));
 					{
	    					Records.SObjReadReq request = new Records.SObjReadReq();
	    					// Fixed record size for a read request, which carries no data.
	    					request.setSize(16);
	    					request.setReqId(RequestId.CS_OBJ_READ);
	    					request.setHandle(objHandle);
	    					request.setLength(toRead); 
	    					mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectRead", 
	    							"Sending SObjReadReq request... (rLen={0}, reqId={1}, objHnd=0x{2}, length={3})",
	    							new Object[] {Integer.toString(request.getSize()), request.getReqId(), Convert.intToHex(request.getHandle()), Integer.toString(request.getLength())});
	     					// Write into the socket's output stream
	     				try {
	     					request.write(mSocketOutStream);
	     					mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectRead", "SObjReadReq request message sent.");
	     				} catch (IOException ex) {
	     					mState = IAServerChannel.State.DISCONNECTED;
	     					throw ex;
	     				}
					}
					// Read server response
					{
	    					Records.SObjReadRsp response = new Records.SObjReadRsp();
	    					mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectRead", 
		     						"Reading server response SObjReadRsp...");
	     					// Read from the socket's input stream
	     					try {
		     					// Read response record
		     				if ( !response.read(mSocketInStream) ) {
		     						// Connection closed or the available bytes in the stream are zero
		     						mState = IAServerChannel.State.DISCONNECTED;
		     					// The stream ended mid-exchange. The channel is marked
		     					// disconnected before the client exception, which the handler
		     					// below does not do.
		     					throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");
		     				}
		     				// Check response identifier
		     				if ( RequestId.CS_OBJ_READ != response.getRspId() ) {
		     					throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQID", RequestId.CS_OBJ_READ);
		     				}	     				
		     				// Check response status
		     				if ( 0 != response.getStatus() ) {
		     					throw new IAClientException("ERR_SRVCHAN_SRVERR_OBJREAD", IAServerErrors.getMessage(response.getStatus()));
		     				}	     				
		     				// Check length
		     				if ( toRead < response.getLength() ) {
		     					throw new IAClientException("ERR_SRVCHAN_INVRDLEN", toRead, response.getLength());
		     				}
		     				// Done
		     				mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectRead", 
		     						"SObjReadRsp response message received (rLen={0}, rspId={1}, status={2}, objHnd=0x{3}, length={4}, data=(...))",
		     						new Object[] { Integer.toString(response.getSize()), response.getRspId(), IAServerErrors.getName(response.getStatus()), 
		     									   Convert.intToHex(response.getHandle()), Integer.toString(response.getLength()) });
		     				// Copy bytes from response to the specified buffer 
		     				if ( 0 < response.getLength() ) {
		     					// The data is copied at the current buffer offset, then offset,
		     					// remaining length and total advance by the amount received.
		     					System.arraycopy(response.getData(), 0, buffer, offset, response.getLength());
		     					// Update loop variables
		     					offset += response.getLength();
		     					length -= response.getLength();
		     					bytesRead += response.getLength();
		     					// Check if we are done
		     					if ( toRead == response.getLength() )
		     						continue;
		     				}
	     					} catch (IAClientException ex1) {
	     						// This drops whatever is left of the bad reply so it is not parsed
	     						// as the next response. Only bytes already available are dropped;
	     						// data still in transit is not.
	     						try {
	     							mSocketInStream.skipBytes(mSocketInStream.available());
	     						} catch (Throwable ex) {/* ignore */}
	     						mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectRead", 
	     								"SObjReadRsp response message: rLen={0}, rspId={1}, status={2}, objHnd=0x{3}, length={4}, data=(...)",
	     								new Object[] { Integer.toString(response.getSize()), response.getRspId(), IAServerErrors.getName(response.getStatus()), 
	     											   Convert.intToHex(response.getHandle()), Integer.toString(response.getLength()) });
	     						throw ex1;
	     					} catch (IOException ex2) {
	     						try {
	     							mSocketInStream.skipBytes(mSocketInStream.available());
	     						} catch (Throwable ex) {/* ignore */}
	     						mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectRead", 
	     								"SObjReadRsp response message: rLen={0}, rspId={1}, status={2}, objHnd=0x{3}, length={4}, data=(...)",
	     								new Object[] { Integer.toString(response.getSize()), response.getRspId(), IAServerErrors.getName(response.getStatus()), 
	     											   Convert.intToHex(response.getHandle()), Integer.toString(response.getLength()) });
	     						// Stream failures disconnect the channel. Client exceptions above
	     						// leave the state alone.
	     						mState = IAServerChannel.State.DISCONNECTED;
	     						throw ex2;
	     					}
					}
					// This is reached only when a reply was shorter than requested or empty.
					break; // Short or empty response ends the read
				}
			}
		} finally {
			mLog.exiting(this.getClass().getName(), "objectRead", bytesRead);
		}
		return bytesRead;
	}	
	
	////////////////////////////////
	// SObjWriteReq/Rsp_Repeat method //
	////////////////////////////////
		
	/**
	 * <p>Writes <code>length</code> bytes to the server object that is represented
	 * by the <code>objHandle</code>, starting at the specified offset.</p> 
	 * @param objHandle Object handle, represented by an {@link java.lang.Integer} <code>objHandle</code>. 
	 * @param buffer The buffer that contains the data to be written to the file. 
	 * @param offset The start offset in <code>buffer</code> of the data to be written.
	 * @param length The number of bytes to be written to the file.
	 * @return Bytes successfully written.
	 * @throws com.renlador.imisarc.client.IAClientException
	 * @throws java.io.IOException
	 */
	int objectWrite(int objHandle, @NotNull byte[] buffer, int offset, int length) throws IAClientException, IOException {
		int bytesWritten = 0;
		mLog.entering(this.getClass().getName(), "objectWrite", new Object[] {"0x"+ Convert.intToHex(objHandle), buffer, offset, length});
		try {
			// Communicate with server
			synchronized(mGuard) {
				// Allocate the request buffer - Do only once (for all loop iterations)
				byte[] reqData = new byte[mMaxIOPayloadSize];
				while ( 0 < length ) {
					// Prepare & send server request
					int toWrite = Math.min(reqData.length, Math.min(buffer.length - offset, length));
					// The next chunk is staged from the caller's buffer at the current offset.
					System.arraycopy(buffer, offset, reqData, 0, toWrite);
   					{
	    					Records.SObjWriteReq request = new Records.SObjWriteReq();
	    					// The declared record size is 20 plus the data length minus one, so a
	    					// 100-byte chunk is sent with size 119; keep this in step with the
	    					// write record layout.
	    					request.setSize(20 + toWrite - 1); 
	    					request.setReqId(RequestId.CS_OBJ_WRITE);
	    					request.setHandle(objHandle);
	    					request.setLength(toWrite); 
	    					request.setData(reqData);
	    					mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectWrite", 
	    							"Sending SObjWriteReq request... (rLen={0}, reqId={1}, objHnd=0x{2}, length={3}, data=(...))",
	    							new Object[] {Integer.toString(request.getSize()), request.getReqId(), Convert.intToHex(request.getHandle()), Integer.toString(request.getLength())});
	     					// Write into the socket's output stream
	     				try {
	     					request.write(mSocketOutStream);
	     					mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectWrite", "SObjWriteReq request message sent.");
	     				} catch (IOException ex) {
	     					mState = IAServerChannel.State.DISCONNECTED;
	     					throw ex;
	     				}
					}
					// Read server response
					{
	    					Records.SObjWriteRsp response = new Records.SObjWriteRsp();
		     				mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectWrite", 
		     						"Reading server response SObjWriteRsp...");
		     					// Read from the socket's input stream
		     				try {
		     					// Read response record
		     					if ( !response.read(mSocketInStream) ) {
		     						// Connection closed or the available bytes in the stream are zero
		     						mState = IAServerChannel.State.DISCONNECTED;
		     						throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");
		     					}
		     					// Check response identifier
		     					if ( RequestId.CS_OBJ_WRITE != response.getRspId() ) {
		     						throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_REQID", RequestId.CS_OBJ_WRITE);
		     					}	     				
		     					// Check response status
		     					if ( 0 != response.getStatus() ) {
		     						throw new IAClientException("ERR_SRVCHAN_SRVERR_OBJWRITE", IAServerErrors.getMessage(response.getStatus()));
		     					}	     				
		     					// Check length
		     					if ( toWrite != response.getLength() ) {
		     						throw new IAClientException("ERR_SRVCHAN_INVWRLEN", toWrite, response.getLength());
		     					}
		     					// Done
		     					mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectWrite", 
		     							"SObjWriteRsp response message received (rLen={0}, rspId={1}, status={2}, objHnd=0x{3}, length={4})",
		     							new Object[] { Integer.toString(response.getSize()), response.getRspId(), IAServerErrors.getName(response.getStatus()), 
		     										   Convert.intToHex(response.getHandle()), Integer.toString(response.getLength()) });
		     					// Update loop variables
		     					if ( 0 < response.getLength() ) {
		     						offset += response.getLength();
		     						length -= response.getLength();
		     						bytesWritten += response.getLength();
		     						// The loop goes on while bytes remain. When length reaches
		     						// zero the loop condition ends it.
		     						continue;
		     					}
	     					} catch (IAClientException ex1) {
	     						try {
	     							mSocketInStream.skipBytes(mSocketInStream.available());
	     						} catch (Throwable ex) {/* ignore */}
	     						mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectWrite", 
	     								"SObjWriteRsp response message: rLen={0}, rspId={1}, status={2}, objHnd=0x{3}, length={4}",
	     								new Object[] { Integer.toString(response.getSize()), response.getRspId(), IAServerErrors.getName(response.getStatus()), 
	     											   Convert.intToHex(response.getHandle()), Integer.toString(response.getLength()) });
	     						throw ex1;
	     					} catch (IOException ex2) {
	     						try {
	     							mSocketInStream.skipBytes(mSocketInStream.available());
	     						} catch (Throwable ex) {/* ignore */}
	     						mLog.logEntry(Level.FINEST, this.getClass().getName(), "objectWrite", 
	     								"SObjWriteRsp response message: rLen={0}, rspId={1}, status={2}, objHnd=0x{3}, length={4}",
	     								new Object[] { Integer.toString(response.getSize()), response.getRspId(), IAServerErrors.getName(response.getStatus()), 
	     											   Convert.intToHex(response.getHandle()), Integer.toString(response.getLength()) });
	     						// A stream failure while reading the acknowledgement disconnects
	     						// the channel. The bytes already counted are lost to the caller
	     						// because the exception replaces the return value.
	     						mState = IAServerChannel.State.DISCONNECTED;
	     						throw ex2;
	     					}
					}
					// This is reached only after a zero-length acknowledgement.
					break; // Nothing written ends the write
				}	
			}
		} finally {
			mLog.exiting(this.getClass().getName(), "objectWrite", bytesWritten);
		}
		return bytesWritten;
	}	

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
     * Returns the cached stream for the object's handle and creates it when none is open. A later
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
     * therefore persist across calls for that handle until the stream is closed.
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

    /**
     * Sends one audit query and returns a stream over its result. It never returns null: every
     * failure throws. An unknown enum value in parameters or options raises
     * IllegalArgumentException, and server or object id errors raise IAClientException. I/O errors
     * mark the channel DISCONNECTED.
     */
    @NotNull
    InputStream auditLogQuery(@NotNull AuditQuery parameters, @Nullable IAObjectOptions options)
            throws LoginException, IAClientException, IOException
    {
        InputStream result = null;
        
        mLog.entering(this.getClass().getName(), "auditLogQuery", new Object[] { parameters, options });
        
        try
        {
            // The lock covers the request, its response and the seeks that follow, so no other
            // call on this channel can interleave its bytes with them.
            synchronized(mGuard)
            {
                // An unauthenticated channel is opened first. A failure there is rewrapped as
                // ERR_SRVCHAN_CONNAUTH.
                if(!isAuthenticated())
                {
                    try
                    {
                        connectionOpen();
                    }
                    catch(IAClientException e)
                    {
                        throw new IAClientException("ERR_SRVCHAN_CONNAUTH", e);
                    }
                }

                // Checked after any reconnect; when false nothing is sent.
                if(false == mAuditLogSupported)
                {
                    throw new IAClientException("ERR_SRVCHAN_NOAUDITLOG");
                }

                // Without options, id type and encoding come from the session defaults. The file
                // value id format below always comes from the session, whatever options hold.
                IAObjectIdType idType = (null == options ? mParent.getOptions().getObjectIdType() : options.getIdType());
                IAObjectIdEncoding idEncoding = (null == options ? mParent.getOptions().getObjectIdEncoding()
                                                             :  options.getIdEncoding());

                // Short output ids are requested only for ID192; every other id type asks for the
                // long form.
                boolean outFmtShortId = (IAObjectIdType.ID192 == idType);
                AQEncoding outFmtEncoding;
                switch(idEncoding)
                {
                    case BASE16:
                        outFmtEncoding = AQEncoding.BASE16;
                        break;
                    case BASE64:
                        outFmtEncoding = AQEncoding.BASE64;
                        break;
                    case BASE85:
                        outFmtEncoding = AQEncoding.BASE85;
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid object identifier encoding type.");
                }

                boolean outFmtValueShortId = (FileValueIdType.ID192 == mParent.getOptions().getFileValueIdType());
                AQEncoding outFmtValueEncoding;
                switch(mParent.getOptions().getFileValueIdEncoding())
                {
                    case BASE16:
                        outFmtValueEncoding = AQEncoding.BASE16;
                        break;
                    case BASE64:
                        outFmtValueEncoding = AQEncoding.BASE64;
                        break;
                    case BASE85:
                        outFmtValueEncoding = AQEncoding.BASE85;
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid file value identifier encoding type.");
                }

                // Each sort order gives every condition a distinct rank. For example,
                // TIMESTAMP_SESSION_OBJECT ranks the time stamp FIRST, the session SECOND and the
                // object id THIRD.
                AQSortOrder sessionCondOrder, objectIdCondOrder, timeStampCondOrder;
                switch(parameters.getSortOrder())
                {
                    case SESSION_TIMESTAMP_OBJECT:
                    {
                        sessionCondOrder = AQSortOrder.FIRST;
                        objectIdCondOrder = AQSortOrder.THIRD;
                        timeStampCondOrder = AQSortOrder.SECOND;
                        break;
                    }
                    case SESSION_OBJECT_TIMESTAMP:
                    {
                        sessionCondOrder = AQSortOrder.FIRST;
                        objectIdCondOrder = AQSortOrder.SECOND;
                        timeStampCondOrder = AQSortOrder.THIRD;
                        break;
                    }
                    case TIMESTAMP_SESSION_OBJECT:
                    {
                        sessionCondOrder = AQSortOrder.SECOND;
                        objectIdCondOrder = AQSortOrder.THIRD;
                        timeStampCondOrder = AQSortOrder.FIRST;
                        break;
                    }
                    case TIMESTAMP_OBJECT_SESSION:
                    {
                        sessionCondOrder = AQSortOrder.THIRD;
                        objectIdCondOrder = AQSortOrder.SECOND;
                        timeStampCondOrder = AQSortOrder.FIRST;
                        break;
                    }
                    case OBJECT_SESSION_TIMESTAMP:
                    {
                        sessionCondOrder = AQSortOrder.SECOND;
                        objectIdCondOrder = AQSortOrder.FIRST;
                        timeStampCondOrder = AQSortOrder.THIRD;
                        break;
                    }
                    case OBJECT_TIMESTAMP_SESSION:
                    {
                        sessionCondOrder = AQSortOrder.THIRD;
                        objectIdCondOrder = AQSortOrder.FIRST;
                        timeStampCondOrder = AQSortOrder.SECOND;
                        break;
                    }
                    default:
                        throw new IllegalArgumentException("Invalid result sort order.");
                }

                // Exclusion flags are the complement of the filter. A kind not in the filter is
                // excluded, so an empty filter excludes classes, folders and documents alike.
                boolean excludeClasses = (!parameters.getFilter().contains(AuditQuery.ResultFilter.CLASSES));
                boolean excludeFolders = (!parameters.getFilter().contains(AuditQuery.ResultFilter.FOLDERS));
                boolean excludeDocuments = (!parameters.getFilter().contains(AuditQuery.ResultFilter.DOCUMENTS));

                int dataLen = 0;
                // Condition offsets are positions within the whole request, not within data. The
                // fixed part takes 27 bytes, so the first block starts at 27. Example: 10 session
                // bytes and 5 event bytes give offsets 27, 37 and 42 for the session, object id
                // and time-stamp blocks.
                int dataOff = 27;

                byte[] sessionCondData = null;
                int sessionCondDataLen = 0;
                int sessionCondOffset = 0;
                int sessionCondCount = 0;
                AQSessCond sessionCondType = AQSessCond.SESS_NONE;
                
                switch(parameters.getSessionScope())
                {
                    case ADDRESSES:
                    {
                        sessionCondType = AQSessCond.SESS_ADDR;
                        switch(parameters.getSessionQueryType())
                        {
                            case LIST:
                            {
                                // An empty list leaves sessionCondData null, so the condition goes
                                // out with count 0 and offset 0 and adds no data.
                                if(0 < parameters.getAddresses().size())
                                {
                                    sessionCondCount = parameters.getAddresses().size();
                                    byte[][] addressBins = new byte[sessionCondCount][];
                                    for(int i = 0; i < sessionCondCount; ++i)
                                    {
                                        addressBins[i] = parameters.getAddresses().get(i).getBytes("UTF-8");
                                        sessionCondDataLen += (addressBins[i].length + 1);
                                    }
                                    sessionCondData = new byte[sessionCondDataLen];
                                    for(byte[] addressBin : addressBins)
                                    {
                                        System.arraycopy(addressBin, 0, sessionCondData, sessionCondOffset, addressBin.length);
                                        sessionCondOffset += (addressBin.length + 1);
                                    }
                                }
                                break;
                            }
                            case RANGE:
                            {
                                if(null != parameters.getAddressFrom() || null != parameters.getAddressTo())
                                {
                                    sessionCondCount = 2;
                                    String addressFrom = (null == parameters.getAddressFrom() ? "0.0.0.0/32" : parameters.getAddressFrom());
                                    byte[] addressFromBin = addressFrom.getBytes("UTF-8");
                                    sessionCondDataLen += (addressFromBin.length + 1);
                                    String addressTo = (null == parameters.getAddressTo() ? "255.255.255.255/32" : parameters.getAddressTo());
                                    byte[] addressToBin = addressTo.getBytes("UTF-8");
                                    sessionCondDataLen += (addressToBin.length + 1);
                                    sessionCondData = new byte[sessionCondDataLen];
                                    System.arraycopy(addressFromBin, 0, sessionCondData, sessionCondOffset, addressFromBin.length);
                                    sessionCondOffset += (addressFromBin.length + 1);
                                    System.arraycopy(addressToBin, 0, sessionCondData, sessionCondOffset, addressToBin.length);
                                    sessionCondOffset += (addressToBin.length + 1);
                                }
                                break;
                            }
                            default:
                                throw new IllegalArgumentException("Invalid query parameters type.");
                        }
                        break;
                    }
                    case USER_NAMES:
                    {
                        sessionCondType = AQSessCond.SESS_USER;
                        switch(parameters.getSessionQueryType())
                        {
                            case LIST:
                            {
                                if(0 < parameters.getUserNames().size())
                                {
                                    sessionCondCount = parameters.getUserNames().size();
                                    byte[][] userNameBins = new byte[sessionCondCount][];
                                    for(int i = 0; i < sessionCondCount; ++i)
                                    {
                                        userNameBins[i] = parameters.getUserNames().get(i).getBytes("UTF-16LE");
                                        // User names are UTF-16LE with a two-byte zero terminator
                                        // left by the zero-filled array, so "bob" takes 8 bytes.
                                        sessionCondDataLen += (userNameBins[i].length + 2);
                                    }
                                    sessionCondData = new byte[sessionCondDataLen];
                                    for(byte[] userNameBin : userNameBins)
                                    {
                                        System.arraycopy(userNameBin, 0, sessionCondData, sessionCondOffset, userNameBin.length);
                                        sessionCondOffset += (userNameBin.length + 2);
                                    }
                                }
                                break;
                            }
                            case RANGE:
                            {
                                // Missing bounds default to the empty string and
                                // AuditQuery.MAX_NAME, so either bound alone gives an open-ended
                                // range. The count is still 2.
                                if(null != parameters.getUserNameFrom() || null != parameters.getUserNameTo())
                                {
                                    sessionCondCount = 2;
                                    String userNameFrom = (null == parameters.getUserNameFrom() ? "" : parameters.getUserNameFrom());
                                    byte[] userNameFromBin = userNameFrom.getBytes("UTF-16LE");
                                    sessionCondDataLen += (userNameFromBin.length + 2);
                                    String userNameTo = (null == parameters.getUserNameTo() ? AuditQuery.MAX_NAME : parameters.getUserNameTo());
                                    byte[] userNameToBin = userNameTo.getBytes("UTF-16LE");
                                    sessionCondDataLen += (userNameToBin.length + 2);
                                    sessionCondData = new byte[sessionCondDataLen];
                                    System.arraycopy(userNameFromBin, 0, sessionCondData, sessionCondOffset, userNameFromBin.length);
                                    sessionCondOffset += (userNameFromBin.length + 2);
                                    System.arraycopy(userNameToBin, 0, sessionCondData, sessionCondOffset, userNameToBin.length);
                                    sessionCondOffset += (userNameToBin.length + 2);
                                }
                                break;
                            }
                            default:
                                throw new IllegalArgumentException("Invalid query parameters type.");
                        }
                        break;
                    }
                    case COMPUTER_NAMES:
                    {
                        sessionCondType = AQSessCond.SESS_COMP;
                        switch(parameters.getSessionQueryType())
                        {
                            case LIST:
                            {
                                if(0 < parameters.getComputerNames().size())
                                {
                                    sessionCondCount = parameters.getComputerNames().size();
                                    byte[][] computerNameBins = new byte[sessionCondCount][];
                                    for(int i = 0; i < sessionCondCount; ++i)
                                    {
                                        computerNameBins[i] = parameters.getComputerNames().get(i).getBytes("UTF-16LE");
                                        sessionCondDataLen += (computerNameBins[i].length + 2);
                                    }
                                    sessionCondData = new byte[sessionCondDataLen];
                                    for(byte[] computerNameBin : computerNameBins)
                                    {
                                        System.arraycopy(computerNameBin, 0, sessionCondData, sessionCondOffset, computerNameBin.length);
                                        sessionCondOffset += (computerNameBin.length + 2);
                                    }
                                }
                                break;
                            }
                            case RANGE:
                            {
                                // Same bounds and defaults as for user names, also UTF-16LE with
                                // two-byte terminators.
                                if(null != parameters.getComputerNameFrom() || null != parameters.getComputerNameTo())
                                {
                                    sessionCondCount = 2;
                                    String computerNameFrom = (null == parameters.getComputerNameFrom() ? "" : parameters.getComputerNameFrom());
                                    byte[] computerNameFromBin = computerNameFrom.getBytes("UTF-16LE");
                                    sessionCondDataLen += (computerNameFromBin.length + 2);
                                    String computerNameTo = (null == parameters.getComputerNameTo() ? AuditQuery.MAX_NAME : parameters.getComputerNameTo());
                                    byte[] computerNameToBin = computerNameTo.getBytes("UTF-16LE");
                                    sessionCondDataLen += (computerNameToBin.length + 2);
                                    sessionCondData = new byte[sessionCondDataLen];
                                    System.arraycopy(computerNameFromBin, 0, sessionCondData, sessionCondOffset, computerNameFromBin.length);
                                    sessionCondOffset += (computerNameFromBin.length + 2);
                                    System.arraycopy(computerNameToBin, 0, sessionCondData, sessionCondOffset, computerNameToBin.length);
                                    sessionCondOffset += (computerNameToBin.length + 2);
                                }
                                break;
                            }
                            default:
                                throw new IllegalArgumentException("Invalid query parameters type.");
                        }
                        break;
                    }
                    default:
                        throw new IllegalArgumentException("Invalid session parameters scope.");
                }

                Records.SAuditLogSessionCond sessionCond = new Records.SAuditLogSessionCond();
                sessionCond.setType(sessionCondType);
                sessionCond.setRange(AuditQuery.QueryParamsType.RANGE == parameters.getSessionQueryType());
                sessionCond.setCount(sessionCondCount);
                sessionCond.setOrder(sessionCondOrder);
                sessionCond.setOffset((null == sessionCondData ? 0 : dataOff));
                dataLen += (null == sessionCondData ? 0 : sessionCondData.length);
                dataOff += (null == sessionCondData ? 0 : sessionCondData.length);

                byte[] objectIdCondData = null;
                int objectIdCondDataLen = 0;
                int objectIdCondOffset = 0;
                int objectIdCondCount = 0;
                int auditQueryObjIdSize = 2;
                
                ByteBuffer byteBuffer;
                
                switch(parameters.getObjectScope())
                {
                    case OBJECT_IDS:
                    {
                        if(0 < parameters.getObjectIds().size())
                        {
                            objectIdCondCount = parameters.getObjectIds().size();
                            List<byte[]> auditQueryObjIdBins = new ArrayList<>(objectIdCondCount);

                            for(String objectId : parameters.getObjectIds())
                            {
                                byte[] idBin;
                                IAObjectIdType objectIdType;
                                try
                                {
                                    idBin = IAObjectIdEncoder.toBinary(objectId);
                                    objectIdType = IAObjectIdEncoder.getType(objectId);
                                }
                                catch(Throwable e)
                                {
                                    // Any failure to decode an id, runtime errors included,
                                    // becomes ERR_OBJECT_INVOBJECTID carrying that id. Nothing has
                                    // been sent at this point, so the channel state is unchanged.
                                    throw new IAClientException("ERR_OBJECT_INVOBJECTID", e, objectId);
                                }

                                Records.SAuditQueryObjId auditQueryObjId = new Records.SAuditQueryObjId();
                                // The short flag follows the type of each id on its own,
                                // independent of the output id type chosen above. The recursive
                                // flag from parameters applies to every id.
                                auditQueryObjId.setObjectId(true);
                                auditQueryObjId.setShortId(IAObjectIdType.ID192 == objectIdType);
                                auditQueryObjId.setRecursive(parameters.isRecursive());
                                auditQueryObjId.setData(idBin);

                                byte[] auditQueryObjIdBin = auditQueryObjId.toByteArray();
                                auditQueryObjIdBins.add(auditQueryObjIdBin);
                                objectIdCondDataLen += auditQueryObjIdBin.length;
                            }

                            objectIdCondData = new byte[objectIdCondDataLen];
                            for(byte[] auditQueryObjIdBin : auditQueryObjIdBins)
                            {
                                System.arraycopy(auditQueryObjIdBin, 0, objectIdCondData, objectIdCondOffset, auditQueryObjIdBin.length);
                                objectIdCondOffset += auditQueryObjIdBin.length;
                            }
                        }
                        break;
                    }
                    case EVENT_IDS:
                    {
                        switch(parameters.getEventIdQueryType())
                        {
                            case LIST:
                            {
                                if(0 < parameters.getEventIds().size())
                                {
                                    objectIdCondCount = parameters.getEventIds().size();
                                    // Each event id record is counted as 5 bytes
                                    // (auditQueryObjIdSize 2 plus 4 data bytes, minus 1), so three
                                    // ids take 15 bytes. toByteArray must yield exactly that
                                    // length per record. A longer record makes arraycopy throw,
                                    // and a shorter one leaves zero gaps between records.
                                    objectIdCondDataLen = (auditQueryObjIdSize + 4 - 1) * objectIdCondCount;
                                    objectIdCondData = new byte[objectIdCondDataLen];

                                    for(int eventId : parameters.getEventIds())
                                    {
                                        // Event ids are written as 4 little-endian bytes, matching
                                        // the little-endian socket streams.
                                        byteBuffer = ByteBuffer.allocate(4);
                                        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                                        byteBuffer.putInt(eventId);

                                        Records.SAuditQueryObjId auditQueryObjId = new Records.SAuditQueryObjId();
                                        auditQueryObjId.setObjectId(false);
                                        auditQueryObjId.setData(byteBuffer.array());

                                        byte[] auditQueryObjIdBin = auditQueryObjId.toByteArray();
                                        System.arraycopy(auditQueryObjIdBin, 0, objectIdCondData, objectIdCondOffset, auditQueryObjIdBin.length);
                                        objectIdCondOffset += auditQueryObjIdBin.length;
                                    }
                                }
                                break;
                            }
                            case RANGE:
                            {
                                if(null != parameters.getEventIdFrom() || null != parameters.getEventIdTo())
                                {
                                    objectIdCondCount = 2;
                                    // Missing event bounds widen to the full int range, so a lone
                                    // upper bound 100 sends Integer.MIN_VALUE..100.
                                    int eventIdFrom = (null == parameters.getEventIdFrom() ? Integer.MIN_VALUE : parameters.getEventIdFrom());
                                    int eventIdTo = (null == parameters.getEventIdTo() ? Integer.MAX_VALUE : parameters.getEventIdTo());
                                    objectIdCondDataLen = (auditQueryObjIdSize + 4 - 1) * objectIdCondCount;
                                    objectIdCondData = new byte[objectIdCondDataLen];

                                    byteBuffer = ByteBuffer.allocate(4);
                                    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                                    byteBuffer.putInt(eventIdFrom);

                                    Records.SAuditQueryObjId auditQueryObjIdFrom = new Records.SAuditQueryObjId();
                                    auditQueryObjIdFrom.setObjectId(false);
                                    auditQueryObjIdFrom.setData(byteBuffer.array());

                                    byte[] auditQueryObjIdFromBin = auditQueryObjIdFrom.toByteArray();
                                    System.arraycopy(auditQueryObjIdFromBin, 0, objectIdCondData, objectIdCondOffset, auditQueryObjIdFromBin.length);
                                    objectIdCondOffset += auditQueryObjIdFromBin.length;

                                    byteBuffer = ByteBuffer.allocate(4);
                                    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                                    byteBuffer.putInt(eventIdTo);

                                    Records.SAuditQueryObjId auditQueryObjIdTo = new Records.SAuditQueryObjId();
                                    auditQueryObjIdTo.setObjectId(false);
                                    auditQueryObjIdTo.setData(byteBuffer.array());

                                    byte[] auditQueryObjIdToBin = auditQueryObjIdTo.toByteArray();
                                    System.arraycopy(auditQueryObjIdToBin, 0, objectIdCondData, objectIdCondOffset, auditQueryObjIdToBin.length);
                                    objectIdCondOffset += auditQueryObjIdToBin.length;
                                }
                                break;
                            }
                            default:
                                throw new IllegalArgumentException("Invalid query parameters type.");
                        }
                        break;
                    }
                    default:
                        throw new IllegalArgumentException("Invalid object parameters scope.");
                }

                Records.SAuditEventCond objectIdCond = new Records.SAuditEventCond();
                objectIdCond.setIsRange(AuditQuery.QueryParamsType.RANGE == parameters.getEventIdQueryType());
                objectIdCond.setCount(objectIdCondCount);
                objectIdCond.setOrder(objectIdCondOrder);
                objectIdCond.setOffset((null == objectIdCondData ? 0 : dataOff));
                dataLen += (null == objectIdCondData ? 0 : objectIdCondData.length);
                dataOff += (null == objectIdCondData ? 0 : objectIdCondData.length);

                byte[] timeStampCondData = null;
                int timeStampCondDataLength = 0;
                int timeStampCondOffset = 0;
                int timeStampCondCount = 0;

                // The time-stamp block is built only when at least one date is given. It is then
                // always two 8-byte little-endian bounds (16 bytes), and a missing bound is
                // replaced by the minimum or maximum time stamp.
                if(null != parameters.getDateFrom() || null != parameters.getDateTo())
                {
                    timeStampCondCount = 2;

                    Records.SIMiSTimeStamp imisTimeStampFrom = (null == parameters.getDateFrom() ? Records.SIMiSTimeStamp.getMinValue() :
                                                                                           new Records.SIMiSTimeStamp(parameters.getDateFrom()));
                    byteBuffer = ByteBuffer.allocate(8);
                    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    // Servers at VER_9_0 or later get the V2 binary form and older ones V1. This
                    // is decided by enum declaration order, so reordering ServerVersion constants
                    // changes the choice.
                    byteBuffer.putLong((ServerVersion.VER_9_0.ordinal() <= mServerVersion.ordinal() ?
                                                                            imisTimeStampFrom.toBinaryV2() : imisTimeStampFrom.toBinaryV1()));
                    byte[] imisTimeStampFromBin = byteBuffer.array();
                    timeStampCondDataLength += imisTimeStampFromBin.length;
                    Records.SIMiSTimeStamp imisTimeStampTo = (null == parameters.getDateTo() ? Records.SIMiSTimeStamp.getMaxValue() : new Records.SIMiSTimeStamp(parameters.getDateTo()));
                    byteBuffer = ByteBuffer.allocate(8);
                    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    byteBuffer.putLong((ServerVersion.VER_9_0.ordinal() <= mServerVersion.ordinal() ?
                                                                            imisTimeStampTo.toBinaryV2() : imisTimeStampTo.toBinaryV1()));
                    byte[] imisTimeStampToBin = byteBuffer.array();
                    timeStampCondDataLength += imisTimeStampToBin.length;

                    timeStampCondData = new byte[timeStampCondDataLength];
                    System.arraycopy(imisTimeStampFromBin, 0, timeStampCondData, timeStampCondOffset, imisTimeStampFromBin.length);
                    timeStampCondOffset += imisTimeStampFromBin.length;
                    System.arraycopy(imisTimeStampToBin, 0, timeStampCondData, timeStampCondOffset, imisTimeStampToBin.length);
                    timeStampCondOffset += imisTimeStampToBin.length;
                }

                Records.SAuditEventCond timeStampCond = new Records.SAuditEventCond();
                // The time-stamp condition is always flagged as a range. With no dates its count
                // and offset are both 0.
                timeStampCond.setIsRange(true);
                timeStampCond.setCount(timeStampCondCount);
                timeStampCond.setOrder(timeStampCondOrder);
                timeStampCond.setOffset((null == timeStampCondData ? 0 : dataOff));
                dataLen += (null == timeStampCondData ? 0 : timeStampCondData.length);

                // From here dataOff indexes the local data array, so it restarts at 0. Blocks must
                // be copied in the same session, object id, time-stamp order used for the offsets
                // above, or those offsets point at the wrong bytes.
                dataOff = 0;

                // null Data should be empty, but just in case...
                byte[] data = (0 == dataLen ? new byte[1] : new byte[dataLen]);
                if(null != sessionCondData)
                {
                    System.arraycopy(sessionCondData, 0, data, dataOff, sessionCondData.length);
                    dataOff += sessionCondData.length;
                }
                if(null != objectIdCondData)
                {
                    System.arraycopy(objectIdCondData, 0, data, dataOff, objectIdCondData.length);
                    dataOff += objectIdCondData.length;
                }
                if(null != timeStampCondData)
                {
                    System.arraycopy(timeStampCondData, 0, data, dataOff, timeStampCondData.length);
                }

                try
                {
                    Records.SAuditQueryReq auditQueryReq = new Records.SAuditQueryReq();

                    // Size is the 27 fixed bytes plus the data bytes. The 28 already counts one
                    // data byte, hence the minus one. With no conditions a single placeholder data
                    // byte is still sent and the size stays 28. Example: dataLen 26 gives 53.
                    auditQueryReq.setSize(28 + (0 == dataLen ? 0 : 
                                                (dataLen - 1)));
                    auditQueryReq.setReqId(RequestId.CS_AUDIT_QUERY);
                    auditQueryReq.setVersion(AQVersion.VERSION_1);

                    auditQueryReq.setExcludeClasses(excludeClasses);
                    auditQueryReq.setExcludeFolders(excludeFolders);
                    auditQueryReq.setExcludeDocuments(excludeDocuments);
                    auditQueryReq.setOutFmtShortId(outFmtShortId);
                    auditQueryReq.setOutFmtEncoding(outFmtEncoding);
                    auditQueryReq.setOutFmtValueShortId(outFmtValueShortId);
                    auditQueryReq.setOutFmtValueEncoding(outFmtValueEncoding);

                    auditQueryReq.setSessionCondition(sessionCond);
                    auditQueryReq.setObjectIdCondition(objectIdCond);
                    auditQueryReq.setTimeStampCondition(timeStampCond);

                    auditQueryReq.setData(data);

                    mLog.logEntry(Level.FINEST, this.getClass().getName(), "auditLogQuery",
                        "Sending SAuditQueryReq request... (rLen={0}, reqId=0x{1}, ver={2}, excludeClasses={3}, excludeFolders={4}, excludeDocuments={5}, outFmtShortId={6}, outFmtEncoding={7}, outFmtValueShortId={8}, outFmtValueEncoding={9}, ..., Data=(...))",
                        new Object[] { 
                            Integer.toString(auditQueryReq.getSize()),
                            auditQueryReq.getReqId(),
                            auditQueryReq.getVersion(),
                            auditQueryReq.excludeClasses(), auditQueryReq.excludeFolders(), auditQueryReq.excludeDocuments(),
                            auditQueryReq.isOutFmtShortId(), auditQueryReq.getOutFmtEncoding(),
                            auditQueryReq.isOutFmtValueShortId(), auditQueryReq.getOutFmtValueEncoding()
                        });

                    mLog.logEntry(Level.FINEST, this.getClass().getName(), "auditLogQuery",
                        "SAuditQueryReq.SessionCondition... (order={0}, offset={1}, isRange={2}, type={3}, count={4})",
                        new Object[] { 
                            auditQueryReq.getSessionCondition().getOrder(),
                            Integer.toString(auditQueryReq.getSessionCondition().getOffset()),
                            auditQueryReq.getSessionCondition().isRange(),
                            auditQueryReq.getSessionCondition().getType(),
                            Integer.toString(auditQueryReq.getSessionCondition().getCount())
                        });

                    mLog.logEntry(Level.FINEST, this.getClass().getName(), "auditLogQuery",
                        "SAuditQueryReq.TimeStampCondition... (order={0}, offset={1}, isRange={2}, count={3})",
                        new Object[] { 
                            auditQueryReq.getTimeStampCondition().getOrder(),
                            Integer.toString(auditQueryReq.getTimeStampCondition().getOffset()),
                            Boolean.valueOf(auditQueryReq.getTimeStampCondition().getIsRange()),
                            Integer.toString(auditQueryReq.getTimeStampCondition().getCount())
                        });

                    mLog.logEntry(Level.FINEST, this.getClass().getName(), "auditLogQuery",
                        "SAuditQueryReq.ObjectIdCondition... (order={0}, offset={1}, isRange={2}, count={3})",
                        new Object[] { 
                            auditQueryReq.getObjectIdCondition().getOrder(),
                            Integer.toString(auditQueryReq.getObjectIdCondition().getOffset()),
                            Boolean.valueOf(auditQueryReq.getObjectIdCondition().getIsRange()),
                            Integer.toString(auditQueryReq.getObjectIdCondition().getCount())
                        });

                    auditQueryReq.write(mSocketOutStream);
                    mLog.logEntry(Level.FINEST, this.getClass().getName(), "auditLogQuery",
                        "SAuditQueryReq request message sent.");
                }
                catch(IOException e)
                {
                    // A failed write leaves the server's view of the stream unknown, so the
                    // channel is marked DISCONNECTED before rethrowing.
                    mState = State.DISCONNECTED;

                    throw e;
                }

                Records.SAuditQueryRsp auditQueryRsp = new Records.SAuditQueryRsp();

                int rLen = 0;
                mLog.logEntry(Level.FINEST, this.getClass().getName(), "auditLogQuery",
                    "Reading server response SAuditQueryRsp...");
                try
                {
                    // A false return means the response length was not acceptable. The stream can
                    // no longer be trusted to be in step, so the channel is marked DISCONNECTED.
                    if(!auditQueryRsp.read(mSocketInStream))
                    {
                        mState = State.DISCONNECTED;

                        throw new IAClientException("ERR_SRVCHAN_INVSRVRSP_RLEN");
                    }
                    else if(RequestId.CS_AUDIT_QUERY.value() == auditQueryRsp.getStatus() &&
                            -1 == auditQueryRsp.getHandle())
                    {
                        // A status equal to the request id with handle -1 is reported as server
                        // error -1, and any other non-zero status by its name. In both cases the
                        // response was read in full, so the state is left as it was.
                        throw new IAClientException("ERR_SRVCHAN_SRVERR_AUDITQUERY", IAServerErrors.getName(-1));
                    }
                    else if(0 != auditQueryRsp.getStatus())
                    {
                        throw new IAClientException("ERR_SRVCHAN_SRVERR_AUDITQUERY", IAServerErrors.getName(auditQueryRsp.getStatus()));
                    }
                    else
                    {
                        // Seeking 0 from the end yields the result size. The following seek must
                        // return 0 to rewind, or the stream would start mid-result.
                        int size = objectSeek(auditQueryRsp.getHandle(), 0, SeekOrigin.FORIG_END);
                        if(0 != objectSeek(auditQueryRsp.getHandle(), 0, SeekOrigin.FORIG_BEGIN))
                        {
                            throw new IAClientException("ERR_SRVCHAN_INSTREAM_SEEK");
                        }
                        else
                        {
                            // The stream reads the server-side result through this channel using
                            // the handle, the size found above and mMaxIOPayloadSize.
                            result = new AuditQueryDataInputStream(this, auditQueryRsp.getHandle(), size, mMaxIOPayloadSize);
                        }
                    }

                    mLog.logEntry(Level.FINEST, this.getClass().getName(), "auditLogQuery",
                        "SAuditQueryRsp response message received (rLen={0}, status=0x{1}, handle=0x{2})",
                        new Object[] { Integer.toString(auditQueryRsp.getSize()), IAServerErrors.getName(auditQueryRsp.getStatus()),
                                       Convert.intToHex(auditQueryRsp.getHandle()) });
                }
                catch (IAClientException e)
                {
                    mLog.logEntry(Level.FINEST, this.getClass().getName(), "auditLogQuery",
                        "SAuditQueryRsp response message so far: rLen={0}, status=0x{1}, handle=0x{2}",
                        new Object[] { Integer.toString(auditQueryRsp.getSize()), IAServerErrors.getName(auditQueryRsp.getStatus()),
                                       Convert.intToHex(auditQueryRsp.getHandle()) });

                    throw e;
                }
                catch(IOException e)
                {
                    mLog.logEntry(Level.FINEST, this.getClass().getName(), "auditLogQuery",
                        "SAuditLogEventRsp response message so far: rLen={0}, status=0x{1}, handle=0x{2}",
                        new Object[] { Integer.toString(auditQueryRsp.getSize()), IAServerErrors.getName(auditQueryRsp.getStatus()),
                                       Convert.intToHex(auditQueryRsp.getHandle()) });

                    // An I/O error while reading leaves the response partly consumed, so the
                    // channel is marked DISCONNECTED.
                    mState = State.DISCONNECTED;

                    throw e;
                }
            }
        }
        finally
        {
            // When an exception is thrown, result is still null, and the exit log records null.
            mLog.exiting(this.getClass().getName(), "auditLogQuery", result);
        }
        return result;
    }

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

	/**
	 * Requires server 9.9 or later. The sequence, if given, must fit an unsigned 16-bit value.
	 */
	G1XmlTraffic.EntityId entityCheckOut(EntityIdKind idKind, @NotNull String id, @Nullable Integer sequence) throws LoginException, IAClientException, IOException {
		G1XmlTraffic.EntityId result = null;
		mLog.entering(getClass().getName(), "entityCheckOut", new Object[]{idKind, id});

		try {
			// An unauthenticated channel is opened first, and an open failure is rethrown as
			// ERR_SRVCHAN_CONNAUTH.
			if (!isAuthenticated()) {
				try {
					connectionOpen();
				} catch (IAClientException e) {
					throw new IAClientException("ERR_SRVCHAN_CONNAUTH", e);
				}
			}
			// Holding mGuard across the write and the read keeps each response paired with its own
			// request on the shared channel.
			synchronized (this.mGuard) {

				// Check that the server version supports check-out
				if (ServerVersion.VER_9_9.ordinal() > mServerVersion.ordinal()) {
					throw new IAClientException("ERR_OPERATION_INVVER", "9.9");
				}

				// for internal id we must determine format!!
				EntityIdType idType = mParent.getOptions().getEntityIdType();
				EntityIdEncoding idEncoding = mParent.getOptions().getEntityIdEncoding();
				// An internal id carries its own format, which replaces the session's default type
				// and encoding for this request.
				if (EntityIdKind.INTERNAL == idKind) {
					Pair<EntityIdType, EntityIdEncoding> format = Entity.getIdFormat(id);
					idType = format.getFirst();
					idEncoding = format.getSecond();
				}

				// Validate sequence value
				if (null != sequence) {
					// Accepts 0 to 65535, the unsigned 16-bit range (32767 * 2 + 1 = 65535). So
					// 65535 passes, while 65536 or -1 raise ERR_SRVCHAN_INV_SEQUENCE before
					// anything is sent.
					if (0 > sequence || (int) Short.MAX_VALUE * 2 + 1 < sequence) { // UnSigned Int16
						throw new IAClientException("ERR_SRVCHAN_INV_SEQUENCE", sequence);
					}
				}

				try {
					// Write the request
					writeG1Request(new G1XmlTraffic.EntityCheckOutReq(idKind, id, idType, idEncoding, sequence, getG1AuditTrailMessage(mParent.getAuditLog())));
				} finally {
					// The reset sits in finally so an audit message is used for one request only,
					// even when the write throws. It is skipped when the server has no audit log
					// support.
					if (mAuditLogSupported) {
						this.mParent.getAuditLog().reset();
					}
				}

				G1XmlTraffic.EntityCheckOutRsp response = readG1Response(G1XmlTraffic.EntityCheckOutRsp.class);

				result = response.getEntityId();
			}
		} finally {
			mLog.exiting(getClass().getName(), "entityCheckOut", result);
		}
		return result;
	}

	/**
	 * Requires server 9.9 or later, and uses the session's default id type and encoding.
	 */
	G1XmlTraffic.EntityId entityCheckIn(EntityIdKind idKind, @NotNull String id, @NotNull Set<EntityCheckInFlags> flags, short position, String comment) throws LoginException, IAClientException, IOException {
		G1XmlTraffic.EntityId result = null;
		mLog.entering(getClass().getName(), "entityCheckIn", new Object[]{idKind, id, flags, position, comment});

		try {
			if (!isAuthenticated()) {
				try {
					connectionOpen();
				} catch (IAClientException e) {
					throw new IAClientException("ERR_SRVCHAN_CONNAUTH", e);
				}
			}
			synchronized (this.mGuard) {

				// Check that the server version supports check-in
				if (ServerVersion.VER_9_9.ordinal() > mServerVersion.ordinal()) {
					throw new IAClientException("ERR_OPERATION_INVVER", "9.9");
				}

				try {
					// Write the request
					writeG1Request(new G1XmlTraffic.EntityCheckInReq(idKind, id, flags, position, comment, mParent.getOptions().getEntityIdType(), mParent.getOptions().getEntityIdEncoding(), getG1AuditTrailMessage(mParent.getAuditLog())));
				} finally {
					if (mAuditLogSupported) {
						this.mParent.getAuditLog().reset();
					}
				}

				G1XmlTraffic.EntityCheckInRsp response = readG1Response(G1XmlTraffic.EntityCheckInRsp.class);

				result = response.getEntityId();
			}
		} finally {
			mLog.exiting(getClass().getName(), "entityCheckIn", result);
		}
		return result;
	}

	/**
	 * Only the parts named in the read scope are refreshed on the entity. System properties,
	 * properties and ACL entries are each replaced only when requested.
	 */
	void entityRead(@NotNull Entity entity, Entity.ReadScope what) throws IAClientException, IOException {
		mLog.entering(getClass().getName(), "entityRead", new Object[]{entity, what});

		try {
			G1XmlTraffic.EntityReadRsp response;
			synchronized (this.mGuard) {

				// There are three request shapes: before 9.8 no id formats are sent, 9.8 adds file
				// value formats, and 9.9 and later also send entity id formats.
				if (ServerVersion.VER_9_8.ordinal() > mServerVersion.ordinal()) { // PREV
					// to
					// v9.8
					writeG1Request(new G1XmlTraffic.EntityReadReq(entity.getHandle(), // Entity
							// handle
							null, // Entity ID
							what.getSystemPropertyScope(), // "Pass-thru"
							// Ids
							what.getPropertyScope(), // "Pass-thru" property Names
							what.getPropertyNames(), // Read property values
							// for the property
							// name(s) specified
							// above
							what.getACLScope())); // "Pass-thru" ACEs
				} else if (ServerVersion.VER_9_9.ordinal() > mServerVersion.ordinal()) { // PREV
					// to
					// v9.9
					writeG1Request(new G1XmlTraffic.EntityReadReq(entity.getHandle(), // Entity
							// handle
							null, // Entity ID
							what.getSystemPropertyScope(), // "Pass-thru"
							// Ids
							what.getPropertyScope(), // "Pass-thru" property Names
							what.getPropertyNames(), // Read property values
							// for the property
							// name(s) specified
							// above
							what.getACLScope(), // "Pass-thru" ACEs
							mParent.getOptions().getFileValueIdType(), mParent.getOptions().getFileValueIdEncoding()));
				} else { // v9.9+
					writeG1Request(new G1XmlTraffic.EntityReadReq(entity.getHandle(), // Entity
							// handle
							null, // Entity ID
							what.getSystemPropertyScope(), // "Pass-thru"
							// Ids
							what.getPropertyScope(), // "Pass-thru" property Names
							what.getPropertyNames(), // Read property values
							// for the property
							// name(s) specified
							// above
							what.getACLScope(), // "Pass-thru" ACEs
							this.mParent.getOptions().getEntityIdType(), this.mParent.getOptions().getEntityIdEncoding(), this.mParent.getOptions().getFileValueIdType(), this.mParent.getOptions().getFileValueIdEncoding()));
				}
				// Only the request/response exchange is held under the lock; applying the response
				// to the entity happens outside it.
				response = readG1Response(G1XmlTraffic.EntityReadRsp.class);
			}
			if (0 < what.getSystemPropertyScope().size()) {
				// Apply the returned system properties (classification code, auto child
				// classification code, archival information package, evidence records,
				// references, draft id and draft creator) to the entity

				List<G1XmlTraffic.ReadSystemProperty> systemProperties = response.getSystemProperties();
				if (null != systemProperties && 0 < systemProperties.size()) {
					for (G1XmlTraffic.ReadSystemProperty readSystemProperty : systemProperties) {
						switch (readSystemProperty.getKind()) {
							case CLASSIFICATION_CODE: {
								if (null != readSystemProperty.getValue()) {
									entity.setStubClassificationCode(readSystemProperty.getValue());
								}
								break;
							}
							case AUTO_CHILD_CLASSIFICATION_CODE: {
								boolean autoGenerated = true;
								try {
									// A value that cannot be parsed becomes an unchecked
									// RuntimeException.
									autoGenerated = XmlConvert.toBoolean(readSystemProperty.getValue());
								} catch (ParseException e) {
									throw new RuntimeException(e);
								}
								entity.setStubChildClassificationCodeGenerated(autoGenerated);
								break;
							}
							case ARCHIVAL_INFORMATIONAL_PACKAGE: {
								// A null value is decoded as an empty string rather than passed to
								// the decoder.
								entity.setArchivalInformationalPackage(Convert.base64ToBytes(null == readSystemProperty.getValue() ? "" : readSystemProperty.getValue()));
								break;
							}
							case EVIDENCE_RECORD: {
								entity.addEvidenceRecord(Convert.base64ToBytes(null == readSystemProperty.getValue() ? "" : readSystemProperty.getValue()));
								break;
							}
							case REFERENCE: {
								entity.addReferenceId(readSystemProperty.getValue());
								break;
							}
							case DRAFT_ID: {
								entity.setDraftId(readSystemProperty.getValue());
								break;
							}
							case DRAFT_CREATOR: {
								entity.setDraftCreator(readSystemProperty.getValue());
								break;
							}
							// An unknown kind aborts the read, but system properties handled
							// before it have already been applied to the entity.
							default: {
								throw new IllegalArgumentException("Invalid system property kind.");
							}
						}
					}
				}
			}
			// The "Capabilities" entry must be present; a missing entry leads to a
			// NullPointerException at the contains calls below.
			@SuppressWarnings("unchecked") Set<IASessionCapabilities> capabilities = (Set<IASessionCapabilities>) this.mProperties.get("Capabilities");
			// The entity's property map is replaced as a whole, not merged. This happens only when
			// properties were requested or import/export is available.
			if (Entity.PropertyScope.NONE != what.getPropertyScope() || capabilities.contains(IASessionCapabilities.IMPORT_EXPORT)) {
				Map<String, Property> newProperties = new TreeMap<String, Property>();
				if (Entity.PropertyScope.NONE != what.getPropertyScope()) {
					List<G1XmlTraffic.ReadProperty> properties = response.getProperties();
					if (null != properties && 0 < properties.size()) {
						for (G1XmlTraffic.ReadProperty readProperty : properties) {
							newProperties.put(readProperty.getName(), new Property(entity, readProperty));
						}
					}
				}
				// Import/export properties are put after the server's properties, so a name
				// present in both ends up with the import/export value.
				if (capabilities.contains(IASessionCapabilities.IMPORT_EXPORT)) {
					// Add the import/export properties
					for (G1XmlTraffic.ReadProperty readProperty : Entity.getImportProperties()) {
						newProperties.put(readProperty.getName(), new Property(entity, readProperty));
					}
				}
				// Set entity properties
				entity.setProperties(newProperties);
			}
			if (0 < what.getACLScope().size()) {
				List<G1XmlTraffic.ReadACLEntry> aclEntries = response.getACLEntries();
				// Entries are grouped per (subject type, subject) pair, keeping server order
				// within each group.
				Map<Pair<ACLEntrySubjectType, String>, List<ACLEntry>> newACLEntries = new TreeMap<Pair<ACLEntrySubjectType, String>, List<ACLEntry>>();
				if (null != aclEntries && 0 < aclEntries.size()) {
					for (G1XmlTraffic.ReadACLEntry readACLEntry : aclEntries) {
						Pair<ACLEntrySubjectType, String> key = new Pair<ACLEntrySubjectType, String>(readACLEntry.getSubjectType(), readACLEntry.getSubject());
						if (newACLEntries.containsKey(key)) {
							List<ACLEntry> subjectEntries = newACLEntries.get(key);
							subjectEntries.add(new ACLEntry(entity, readACLEntry));
						} else {
							List<ACLEntry> subjectEntries = new ArrayList<ACLEntry>(1);
							subjectEntries.add(new ACLEntry(entity, readACLEntry));
							newACLEntries.put(key, subjectEntries);
						}
					}
				}
				// Set entity ACL entries
				entity.setACLEntries(newACLEntries);
			}
		} finally {
			mLog.exiting(getClass().getName(), "entityRead");
		}
	}

	/**
	 * Sends only modified system properties, properties and non-inherited ACL entries, so
	 * unchanged data is not written.
	 */
	void entityWrite(@NotNull Entity entity) throws IAClientException, IOException {
		mLog.entering(getClass().getName(), "entityWrite", entity);

		try {
			// Determine version
			int version = (ServerVersion.VER_9_8.ordinal() > mServerVersion.ordinal()) ? 1 : 2;

			// Build the request
			G1XmlTraffic.EntityWriteReq request = new G1XmlTraffic.EntityWriteReq(version, entity.getHandle());

			// Add dirty system properties only
			List<G1XmlTraffic.WriteSystemProperty> dirtySystemProperties = new ArrayList<G1XmlTraffic.WriteSystemProperty>();
			if (entity.isClassificationCodeModified()) {
				dirtySystemProperties.add(new G1XmlTraffic.WriteSystemProperty(G1XmlTraffic.SystemPropertyKind.CLASSIFICATION_CODE, entity.getClassificationCode()));

			}
			if (entity.isChildClassificationCodeGeneratedModified()) {
				dirtySystemProperties.add(new G1XmlTraffic.WriteSystemProperty(G1XmlTraffic.SystemPropertyKind.AUTO_CHILD_CLASSIFICATION_CODE, XmlConvert.toString(entity.isChildClassificationCodeGenerated())));
			}
			if (0 < dirtySystemProperties.size()) {
				request.setSystemProperties(dirtySystemProperties);
			}

			// Add dirty properties only
			List<G1XmlTraffic.WriteProperty> dirtyProperties = new ArrayList<G1XmlTraffic.WriteProperty>();
			for (Map.Entry<String, Property> entry : entity.getProperties().entrySet()) {
				if (entry.getValue().isModified()) {
					dirtyProperties.add(entry.getValue().getWritableData());
				}
			}
			if (0 < dirtyProperties.size()) {
				request.setProperties(dirtyProperties);
			}

			// Add non-inherited dirty aces
			List<G1XmlTraffic.WriteACLEntry> dirtyACLEntries = new ArrayList<G1XmlTraffic.WriteACLEntry>();
			for (Map.Entry<Pair<ACLEntrySubjectType, String>, List<ACLEntry>> entry : entity.getACLEntries().entrySet()) {
				for (ACLEntry aclEntry : entry.getValue()) {
					// Inherited entries are never written back; only entries of other scopes with
					// state NEW, MODIFIED or DELETED are sent.
					if (ACLEntryScope.INHERITED_DENY == aclEntry.getScope() || ACLEntryScope.INHERITED_ALLOW == aclEntry.getScope()) {
						// Skip inherited ace
					} else {
						switch (aclEntry.getState()) {
							case NEW: {
								// This case falls through on purpose. A new entry with rights
								// continues into the MODIFIED/DELETED branch and is written. A new
								// entry with no rights stops here and is never sent.
								if (0x00000000L == aclEntry.getRights()) {
									// Do not write new aces without rights.
									break;
								}
							}
							case MODIFIED:
							case DELETED: {
								dirtyACLEntries.add(aclEntry.getWritableData());
								break;
							}
							default:
								break;
						}
					}
				}
			}
			if (0 < dirtyACLEntries.size()) {
				request.setACLEntries(dirtyACLEntries);
			}

			// Make the request
			synchronized (this.mGuard) {
				// Write the request
				writeG1Request(request);
				// Read the response
				G1XmlTraffic.EntityWriteRsp response = readG1Response(G1XmlTraffic.EntityWriteRsp.class);
			}

			// Reset dirty status upon success
			entity.setModified(false);
		} finally {
			mLog.exiting(getClass().getName(), "entityWrite");
		}
	}

	@Nullable byte[] entityCommit(@NotNull Entity entity) throws IAClientException, IOException {
		byte[] result = null;
		mLog.entering(getClass().getName(), "entityCommit", entity);

		try {
			G1XmlTraffic.EntityCommitRsp response;
			synchronized (this.mGuard) {
				try {
					// Write the request
					writeG1Request(new G1XmlTraffic.EntityCommitReq(entity.getHandle(), entity.getIdType(), entity.getIdEncoding(), getG1AuditTrailMessage(this.mParent.getAuditLog())));
				} finally {
					if (mAuditLogSupported) {
						this.mParent.getAuditLog().reset();
					}
				}

				response = readG1Response(G1XmlTraffic.EntityCommitRsp.class);
			}
			// Committed entity becomes opened read-only
			entity.setMode(EntityAccess.OPEN_READ_ONLY);
			// The server issues a new handle for the committed entity; later calls must use it
			// instead of the old one.
			entity.setHandle(response.getHandle());
			// Update entity data with committed status/information, so
			// that it is available right after commit()
			entity.setData(new G1XmlTraffic.EntityInfo(entity.getType(), response.getEntityId().getValue(), entity.getIdType(), entity.getIdEncoding(), entity.getTemplateId(), response.created(), response.modified(), response.accessed(), response.getEffectiveRights(), response.getFlags(), response.subEntityCount(), response.getSubEntityTemplateIds(), response.getSequence()));
			String log = (null == response.getReport()) ? null : response.getReport().getBodyAsText();
			// A missing or empty report yields null rather than an empty array; otherwise the
			// report text is returned as UTF-8 bytes.
			result = ((null != log) && (0 != log.length())) ? log.getBytes("UTF-8") : null;
		} finally {
			mLog.exiting(getClass().getName(), "entityCommit", result);
		}
		return result;
	}

	void entityClose(@NotNull Entity entity) throws IAClientException, IOException {
		mLog.entering(getClass().getName(), "entityClose", entity);

		try {
			// Remove from entities list
			synchronized (this.mGuard) {
				// The list is searched from the end by reference identity, and only the first
				// match is removed. Cleared weak references are left in place.
				for (int i = this.mEntities.size() - 1; 0 <= i; --i) {
					WeakReference<Entity> obj = this.mEntities.get(i);
					Entity e = obj.get();
					if (null != e && e == entity) {
						this.mEntities.remove(i);
						break;
					}
				}
			}

			// The entity is already gone from the local list, so a disconnected channel only skips
			// the server-side close.
			if (!isConnected()) {
				// Not connected - nothing to release on the server.
				return;
			}

			long handle = entity.getHandle();
			synchronized (this.mGuard) {
				// Write the request
				writeG1Request(new G1XmlTraffic.EntityCloseReq(handle));
				// Read the response
				readG1Response(G1XmlTraffic.EntityCloseRsp.class);
			}
		} finally {
			mLog.exiting(getClass().getName(), "entityClose");
		}
	}

	// Entity Stub and Property queries

	@NotNull IReadOnlyList<EntityStub> entityGetInfo(EntityIdKind idKind, @NotNull Collection<String> ids, String subject, @NotNull Set<EntityQueryScope> scope) throws LoginException, IAClientException, IOException {
		IReadOnlyList<EntityStub> result = null;
		mLog.entering(getClass().getName(), "entityGetInfo", new Object[]{idKind, ids});

		try {
			if (!isAuthenticated()) {
				try {
					connectionOpen();
				} catch (IAClientException e) {
					throw new IAClientException("ERR_SRVCHAN_CONNAUTH", e);
				}
			}

			// A LinkedHashSet drops duplicate ids while keeping their order, so each id is
			// requested once.
			Set<String> entityIds = new LinkedHashSet<String>(ids);
			// for internal id we must determine format!!
			EntityIdType idType = this.mParent.getOptions().getEntityIdType();
			EntityIdEncoding idEncoding = this.mParent.getOptions().getEntityIdEncoding();
			if (EntityIdKind.INTERNAL == idKind) {
				// With INTERNAL ids the format is taken from the first id and applied to all of
				// them. The collection must not be empty, or next() throws NoSuchElementException.
				Pair<EntityIdType, EntityIdEncoding> format = Entity.getIdFormat(ids.iterator().next()); // INFO : Entity ids with homogeneous format expected
				idType = format.getFirst();
				idEncoding = format.getSecond();
			}
			G1XmlTraffic.EntityInfoRsp response;
			synchronized (this.mGuard) {
				// File value id type/encoding are sent from v9.8 on
				if (ServerVersion.VER_9_8.ordinal() > mServerVersion.ordinal()) {
					// Write the request
					writeG1Request(new G1XmlTraffic.EntityInfoReq(idKind, entityIds, idType, idEncoding, subject, scope));
				} else {
					// Write the request
					writeG1Request(new G1XmlTraffic.EntityInfoReq(idKind, entityIds, idType, idEncoding, this.mParent.getOptions().getFileValueIdType(), this.mParent.getOptions().getFileValueIdEncoding(), subject, scope));
				}
				// Read the response
				response = readG1Response(G1XmlTraffic.EntityInfoRsp.class);
			}
			Map<Long, AbstractEntityStub> queriedEntities = new TreeMap<Long, AbstractEntityStub>();
			for (G1XmlTraffic.EntityInfo entityInfo : response.getEntities()) {
				// The constructed stub itself is not kept; only what ends up in queriedEntities is
				// used below.
				new AbstractEntityStub(this.mParent, null, entityInfo, (String) this.mProperties.get("ClassHierarchyDelimiter"), (String) this.mProperties.get("FolderHierarchyDelimiter"), (String) this.mProperties.get("DocumentHierarchyDelimiter"), idKind, queriedEntities);
			}
			List<EntityStub> entityStubs = new ArrayList<EntityStub>();
			// Results follow the ascending Long keys of queriedEntities, not the order of ids.
			// Stubs whose key matches none of the requested ids are left out.
			for (Map.Entry<Long, AbstractEntityStub> entry : queriedEntities.entrySet()) {
				AbstractEntityStub entity = entry.getValue();
				switch (idKind) {
					case INTERNAL:
					case CLASSIFICATION_CODE: {
						String key = (EntityIdKind.INTERNAL == idKind) ? entity.getStubId() : entity.getStubClassificationCode();
						for (String id : ids) {
							if (key.equals(id)) {
								entityStubs.add(new EntityStub(entity));
								break;
							}
						}
						break;
					}
					case EXTERNAL: {
						ReadOnlyProperty property = entity.getStubProperties().get("sys:ExternalIds");
						if (null != property) {
							IReadOnlyList<String> externalIds = property.getValues(String.class);
							boolean finish = false;
							// The finish flag breaks out of both loops, so an entity is added at
							// most once even when several of its external ids match.
							for (String key : externalIds) {
								for (String id : ids) {
									if (key.equals(id)) {
										entityStubs.add(new EntityStub(entity));
										// Done with current entity
										finish = true;
										break;
									}
								}
								if (finish) {
									break;
								}
							}
						}
						break;
					}
					default:
						break;
				}
			}
			result = new ReadOnlyArrayList<EntityStub>(entityStubs);
		} finally {
			mLog.exiting(getClass().getName(), "entityGetInfo", result);
		}
		return result;
	}

	@Nullable byte[] entitySetStatus(EntityIdKind idKind, @NotNull String id, int status) throws LoginException, IAClientException, IOException {
		byte[] result = null;

		mLog.entering(getClass().getName(), "entitySetStatus", new Object[]{idKind, id, status});
		try {
			if (!isAuthenticated()) {
				try {
					connectionOpen();
				} catch (IAClientException e) {
					throw new IAClientException("ERR_SRVCHAN_CONNAUTH", e);
				}
			}

			G1XmlTraffic.EntitySetStatusRsp response;
			synchronized (this.mGuard) {
				try {
					// Write the request
					writeG1Request(new G1XmlTraffic.EntitySetStatusReq(idKind, id, status, getG1AuditTrailMessage(this.mParent.getAuditLog())));
				} finally {
					if (mAuditLogSupported) {
						this.mParent.getAuditLog().reset();
					}
				}

				response = readG1Response(G1XmlTraffic.EntitySetStatusRsp.class);
			}

			String log = (null == response.getReport()) ? null : response.getReport().getBodyAsText();
			result = ((null != log) && (0 != log.length())) ? log.getBytes("UTF-8") : null;
		} finally {
			mLog.exiting(getClass().getName(), "entitySetStatus", result);
		}
		return result;
	}

    /**
     * Changes an entity's security class and returns the server's report as UTF-8 bytes. Returns
     * null when the response has no report or the report text is empty.
     */
    @Nullable
    byte[] entitySetSecurityClass(EntityIdKind idKind,
                                  @NotNull String id,
                                  int securityClass) throws LoginException, IAClientException, IOException {
        byte[] result = null;

        mLog.entering(IAServerChannel.this.getClass().getName(), "entitySetSecurityClass",
                new Object[]{idKind, id, securityClass});
        try {

            // Opens the connection on demand. A failure is rethrown wrapped as
            // ERR_SRVCHAN_CONNAUTH, with the original exception as the cause.
            if (!isAuthenticated()) {
                try {
                    connectionOpen();
                } catch (IAClientException iacex) {
                    throw new IAClientException("ERR_SRVCHAN_CONNAUTH", iacex);
                }
            }

            G1XmlTraffic.EntitySetSecurityClassRsp response;
            synchronized (mGuard) {

                // The audit trail message is taken from the session's audit log when the request
                // is built.
                try {
                    writeG1Request(new G1XmlTraffic.EntitySetSecurityClassReq(idKind, id, securityClass,
                            getG1AuditTrailMessage(mParent.getAuditLog())));
                } finally {
                    // Runs in finally, so the audit log is cleared even if the write throws. When
                    // audit logging is not supported, the log is left as it is.
                    if (mAuditLogSupported)
                        mParent.getAuditLog().reset();
                }

                response = readG1Response(G1XmlTraffic.EntitySetSecurityClassRsp.class);
            }

            String log = null == response.getReport()
                    ? null
                    : response.getReport().getBodyAsText();

            result = (null == log || 0 == log.length())
                    ? null
                    : log.getBytes("UTF-8");
        } finally {
            mLog.exiting(IAServerChannel.this.getClass().getName(), "entitySetSecurityClass", result);
        }
        return result;
    }

    // region Collection

    @NotNull
    EntityCollection entityCollectionCreate(@Nullable EntityIdKind entityIdKind,
                                            @Nullable String entityId,
                                            @NotNull Set<EntityCollection.Filter> filter, String filterString,
                                            @Nullable Collection<EntityCollection.SortKey> sortKeys,
                                            @NotNull Set<EntityCollection.Options> options,
                                            String queryString,
                                            @Nullable Collection<String> categorizationPropertyNames, Long maxElements)
            throws LoginException, IAClientException, IOException {

        EntityCollection result = null;

        mLog.entering(IAServerChannel.this.getClass().getName(), "entityCollectionCreate",
                new Object[]{filter, filterString, sortKeys, options, entityId, queryString,
                        categorizationPropertyNames, maxElements});

        try {

            // Defaults to INTERNAL. The kind only matters when entityId is non-null, because
            // otherwise no EntityId is sent.
            if (null == entityIdKind)
                entityIdKind = EntityIdKind.INTERNAL;

            Long maxCount = null;

            G1XmlTraffic.CollectionCreateRsp response;
            synchronized (mGuard) {
                // server version >= 9.9
                if (null != categorizationPropertyNames && 0 < categorizationPropertyNames.size()) {
                    if (ServerVersion.VER_9_9.ordinal() > mServerVersion.ordinal())
                        throw new IAClientException("ERR_OPERATION_INVVER", "9.9");

                    if (!options.contains(EntityCollection.Options.CATEGORIZED)) {
                        options.add(EntityCollection.Options.CATEGORIZED);
                    }
                }

                // server version >= 9.10
                if (ServerVersion.VER_9_10.ordinal() <= mServerVersion.ordinal()) {
                    // Deferred filtering is switched on from the session options only when no
                    // element limit is given.
                    if (null == maxElements && mParent.getOptions().isDeferredCollectionFiltering()) {
                        options.add(EntityCollection.Options.DEFERRED_FILTERING);
                    }

                    maxCount = maxElements;

                    // A limit and deferred filtering never go out together. This also drops
                    // DEFERRED_FILTERING when the caller set it explicitly.
                    if (null != maxCount) {
                        options.remove(EntityCollection.Options.DEFERRED_FILTERING);
                    }
                }

                mLog.debug(this, "entityCollectionCreate", "Collection options:{0}", new Object[]{options});

                // The version checks above run before the connection is opened here. They rely on
                // whatever mServerVersion currently holds.
                if (!isAuthenticated()) {
                    try {
                        connectionOpen();
                    } catch (IAClientException iacex) {
                        throw new IAClientException("ERR_SRVCHAN_CONNAUTH", iacex);
                    }
                }

                writeG1Request(new G1XmlTraffic.CollectionCreateReq(null == entityId
                        ? null
                        : new G1XmlTraffic.EntityId(entityIdKind, entityId),
                        filter, sortKeys, options, filterString, queryString,
                        categorizationPropertyNames, maxCount));

                response = readG1Response(G1XmlTraffic.CollectionCreateRsp.class);
            }

            result = new EntityCollection(this, response.getHandle(), response.elementCount(),
                    response.getTemplateIds(),
                    response.getCategories(),
                    response.isTruncated());

            // A weak reference keeps the channel from holding an abandoned collection alive.
            // entityCollectionClose removes the entry again.
            synchronized (mGuard) {
                mEntityCollections.add(new WeakReference<EntityCollection>(result));
            }

        } finally {
            mLog.exiting(IAServerChannel.this.getClass().getName(), "entityCollectionCreate", result);
        }
        return result;
    }

    /**
     * Reads count stubs starting at startIndex, optionally within one category, which needs 9.9.
     */
    @NotNull
    List<EntityStub> entityCollectionRead(@NotNull EntityCollection collection,
                                          long startIndex,
                                          int count,
                                          String category)
            throws IAClientException, IOException {

        List<EntityStub> result = null;

        mLog.entering(IAServerChannel.this.getClass().getName(), "entityCollectionRead",
                new Object[]{collection, startIndex, count, category});

        try {

            G1XmlTraffic.EntityInfoRsp response;
            synchronized (mGuard) {

                if (null != category && ServerVersion.VER_9_9.ordinal() > mServerVersion.ordinal()) {
                    throw new IAClientException("ERR_OPERATION_INVVER", "9.9");
                }

                // Servers before 9.8 get the request without the file value id type and encoding.
                if (ServerVersion.VER_9_8.ordinal() > mServerVersion.ordinal()) {

                    writeG1Request(new G1XmlTraffic.EntityInfoReq(collection.getHandle(),
                            startIndex, count,
                            mParent.getOptions().getEntityIdType(),
                            mParent.getOptions().getEntityIdEncoding(),
                            category
                    ));

                } else {

                    writeG1Request(new G1XmlTraffic.EntityInfoReq(collection.getHandle(),
                            startIndex, count,
                            mParent.getOptions().getEntityIdType(),
                            mParent.getOptions().getEntityIdEncoding(),
                            mParent.getOptions().getFileValueIdType(),
                            mParent.getOptions().getFileValueIdEncoding(), category));
                }

                response = readG1Response(G1XmlTraffic.EntityInfoRsp.class);
            }

            // each stub registers itself in queriedEntities
            Map<Long, AbstractEntityStub> queriedEntities = new java.util.TreeMap<Long, AbstractEntityStub>();
            for (G1XmlTraffic.EntityInfo entityInfo : response.getEntities()) {
                new AbstractEntityStub(mParent, null, entityInfo,
                        (String) mProperties.get("ClassHierarchyDelimiter"),
                        (String) mProperties.get("FolderHierarchyDelimiter"),
                        (String) mProperties.get("DocumentHierarchyDelimiter"),
                        EntityIdKind.INTERNAL,
                        queriedEntities
                );
            }

            result = new java.util.ArrayList<EntityStub>(queriedEntities.size());
            for (Map.Entry<Long, AbstractEntityStub> entry : queriedEntities.entrySet()) {
                result.add(new EntityStub(entry.getValue()));
            }

        } finally {
            // Only the size is logged, not the stubs themselves.
            mLog.exiting(IAServerChannel.this.getClass().getName(), "entityCollectionRead", null == result
                    ? "null"
                    : "Size:" + result.size());
        }

        return result;
    }

    /**
     * Returns the server's index of the entity id within the collection. The -1 start value is
     * only seen in the exit log, when the call throws.
     */
    long entityCollectionIndexOf(@NotNull EntityCollection collection, @NotNull String id) throws IAClientException, IOException {

        long result = -1;

        mLog.entering(IAServerChannel.this.getClass().getName(), "entityCollectionIndexOf", new Object[]{collection, id});
        try {

            G1XmlTraffic.CollectionManageRsp response;
            synchronized (mGuard) {
                writeG1Request(new G1XmlTraffic.CollectionManageReq(collection.getHandle(), EntityCollection.Operation.INDEX_OF, id));
                response = readG1Response(G1XmlTraffic.CollectionManageRsp.class);
            }
            result = response.getElementIndex();

        } finally {
            mLog.exiting(IAServerChannel.this.getClass().getName(), "entityCollectionIndexOf", Long.toString(result));
        }

        return result;
    }

    long entityCollectionAccessibleCount(@NotNull EntityCollection collection)
            throws IAClientException, IOException {

        long result = -1;

        mLog.entering(IAServerChannel.this.getClass().getName(), "entityCollectionAccessibleCount", collection);
        try {

            // Needs at least 9.10. The version is checked before any traffic is sent, so an older
            // server never receives the request.
            if (ServerVersion.VER_9_10.ordinal() > mServerVersion.ordinal()) {
                throw new IAClientException("ERR_OPERATION_INVVER", "9.10");
            }

            G1XmlTraffic.CollectionManageRsp response;
            synchronized (mGuard) {
                writeG1Request(new G1XmlTraffic.CollectionManageReq(collection.getHandle(), EntityCollection.Operation.ACCESSIBLE_COUNT));
                response = readG1Response(G1XmlTraffic.CollectionManageRsp.class);
            }
            result = response.getAccessibleCount();

        } finally {
            mLog.exiting(IAServerChannel.this.getClass().getName(), "entityCollectionAccessibleCount", Long.toString(result));
        }

        return result;
    }

    /**
     * Unregisters the collection locally and, if still connected, asks the server to close its
     * handle. When disconnected, only the local entry is removed.
     */
    void entityCollectionClose(@NotNull EntityCollection collection) throws IAClientException, IOException {

        mLog.entering(IAServerChannel.this.getClass().getName(), "entityCollectionClose", collection);
        try {
            synchronized (mGuard) {
                // Removes at most the first match found scanning from the end. Cleared references
                // are skipped but not pruned here.
                for (int i = mEntityCollections.size() - 1; 0 <= i; i--) {
                    WeakReference<EntityCollection> obj = mEntityCollections.get(i);
                    EntityCollection c = obj.get();

                    if (null != c && c == collection) {
                        mEntityCollections.remove(i);
                        break;
                    }
                }
            }

            // The handle is read outside the lock; only the request/response pair itself is
            // guarded.
            if (isConnected()) {
                long handle = collection.getHandle();

                synchronized (mGuard) {
                    writeG1Request(new G1XmlTraffic.CollectionManageReq(handle, EntityCollection.Operation.CLOSE));
                    readG1Response(G1XmlTraffic.CollectionManageRsp.class);
                }
            }
        } finally {
            mLog.exiting(IAServerChannel.this.getClass().getName(), "entityCollectionClose");
        }
    }

    // endregion

    // region Entity

    // region Access Control

    @NotNull
    Map<Pair<ACLEntrySubjectType, String>, List<ACLEntry>> entityGetACLEntries(@NotNull Entity entity,
                                                                               @Nullable String subject,
                                                                               @NotNull Set<Entity.ACLScope> aclScope,
                                                                               @Nullable List<String> propertyNames)
            throws IAClientException, IOException {

        Map<Pair<ACLEntrySubjectType, String>, List<ACLEntry>> result = new java.util.TreeMap<Pair<ACLEntrySubjectType, String>, List<ACLEntry>>();

        mLog.entering(IAServerChannel.this.getClass().getName(), "entityGetACLEntries",
                new Object[]{entity, subject, aclScope, propertyNames});

        try {

            // An empty scope is rejected before any request is sent.
            if (0 == aclScope.size())
                throw new IllegalArgumentException("Invalid entity ACL scope.");

            G1XmlTraffic.EntityReadRsp response;
            synchronized (mGuard) {

                // There are three request shapes. Before 9.8 no id options are sent, 9.8 adds only
                // the file value id options, and from 9.9 on the entity id options are sent as
                // well. No system or regular properties are requested; only ACL data is.
                if (ServerVersion.VER_9_8.ordinal() > mServerVersion.ordinal()) {

                    writeG1Request(new G1XmlTraffic.EntityReadReq(entity.getHandle(),
                            subject,
                            EnumSet.noneOf(Entity.SystemPropertyScope.class),
                            Entity.PropertyScope.NONE,
                            propertyNames,
                            aclScope));

                } else if (ServerVersion.VER_9_9.ordinal() > mServerVersion.ordinal()) {

                    writeG1Request(new G1XmlTraffic.EntityReadReq(entity.getHandle(),
                            subject,
                            EnumSet.noneOf(Entity.SystemPropertyScope.class),
                            Entity.PropertyScope.NONE,
                            propertyNames,
                            aclScope,
                            mParent.getOptions().getFileValueIdType(),
                            mParent.getOptions().getFileValueIdEncoding()));
                } else {

                    writeG1Request(new G1XmlTraffic.EntityReadReq(entity.getHandle(),
                            subject,
                            EnumSet.noneOf(Entity.SystemPropertyScope.class),
                            Entity.PropertyScope.NONE,
                            propertyNames,
                            aclScope,
                            mParent.getOptions().getEntityIdType(),
                            mParent.getOptions().getEntityIdEncoding(),
                            mParent.getOptions().getFileValueIdType(),
                            mParent.getOptions().getFileValueIdEncoding()));
                }

                response = readG1Response(G1XmlTraffic.EntityReadRsp.class);
            }

            List<G1XmlTraffic.ReadACLEntry> aclEntries = response.getACLEntries();
            // A null or empty entry list yields an empty map, never null.
            if (null != aclEntries && 0 < aclEntries.size()) {
                for (G1XmlTraffic.ReadACLEntry readACLEntry : aclEntries) {
                    Pair<ACLEntrySubjectType, String> key = new Pair<ACLEntrySubjectType, String>(readACLEntry.getSubjectType(),
                            readACLEntry.getSubject());
                    if (result.containsKey(key)) {
                        result.get(key).add(new ACLEntry(entity, readACLEntry));
                    } else {
                        List<ACLEntry> subjectEntries = new java.util.ArrayList<ACLEntry>(1);
                        subjectEntries.add(new ACLEntry(entity, readACLEntry));
                        result.put(key, subjectEntries);
                    }
                }
            }

        } finally {
            mLog.exiting(IAServerChannel.this.getClass().getName(), "entityGetACLEntries", result);
        }

        return result;
    }

    // endregion

    // endregion

    // region Template

    @NotNull
    IReadOnlyMap<String, Template> templateGetInfo(@Nullable String templateId)
            throws LoginException, IAClientException, IOException {

        IReadOnlyMap<String, Template> result = null;

        mLog.entering(IAServerChannel.this.getClass().getName(), "templateGetInfo", templateId);

        try {
            if (!isAuthenticated()) {
                try {
                    connectionOpen();
                } catch (IAClientException iacex) {
                    throw new IAClientException("ERR_SRVCHAN_CONNAUTH", iacex);
                }
            }

            G1XmlTraffic.TemplateInfoRsp response;
            synchronized (mGuard) {
                writeG1Request(new G1XmlTraffic.TemplateInfoReq(templateId));
                response = readG1Response(G1XmlTraffic.TemplateInfoRsp.class);
            }

            Map<String, Template> templates = new java.util.TreeMap<String, Template>();

            for (G1XmlTraffic.TemplateDescriptor templateDescriptor : response.getTemplates()) {
                templates.put(templateDescriptor.getId(), new Template(templateDescriptor));
            }

            result = new ReadOnlyTreeMap<String, Template>(templates);

        } finally {
            mLog.exiting(IAServerChannel.this.getClass().getName(), "templateGetInfo", null == result
                    ? "null"
                    : String.format("Size:%s", result.size()));
        }
        return result;

    }

    // endregion

    // region Binary Objects

    @NotNull
    Property.DataOutputStream binaryObjectOutputStream(@NotNull Property.ComplexValue owner, String contentType)
            throws LoginException, IAClientException, IOException {

        Property.DataOutputStream result = null;

        mLog.entering(IAServerChannel.this.getClass().getName(), "binaryObjectOutputStream",
                new Object[]{owner, contentType});
        try {

            if (!isAuthenticated()) {
                try {
                    connectionOpen();
                } catch (IAClientException iacex) {
                    throw new IAClientException("ERR_SRVCHAN_CONNAUTH", iacex);
                }
            }

            int handle;
            if (ServerVersion.VER_9_8.ordinal() > mServerVersion.ordinal()) {

                G1XmlTraffic.BinaryObjectCreateRsp response;
                synchronized (mGuard) {
                    writeG1Request(new G1XmlTraffic.BinaryObjectCreateReq(contentType,
                                getG1AuditTrailMessage(mParent.getAuditLog())));

                    response = readG1Response(G1XmlTraffic.BinaryObjectCreateRsp.class);
                }
                // Before 9.8 the value id comes back as a number and is stored as its XML string
                // form. From 9.8 on it is already a string.
                owner.setValueId(XmlConvert.toString(response.getValueId()));
                // A missing compression id is stored as -1.
                owner.setCompressionId(null == response.getCompressionId() ? -1 : response.getCompressionId());
                handle = (int) response.getHandle();

            } else {

                G1XmlTraffic.BinaryObjectCreate2Rsp response;
                synchronized (mGuard) {
                    writeG1Request(new G1XmlTraffic.BinaryObjectCreate2Req(contentType,
                            mParent.getOptions().getFileValueIdType(),
                            mParent.getOptions().getFileValueIdEncoding(),
                            getG1AuditTrailMessage(mParent.getAuditLog())));

                    response = readG1Response(G1XmlTraffic.BinaryObjectCreate2Rsp.class);
                }
                owner.setValueId(response.getValueId());
                owner.setCompressionId(null == response.getCompressionId() ? -1 : response.getCompressionId());
                handle = (int) response.getHandle();
            }

            result = new Property.DataOutputStream(this, owner.getValueId(), owner.getCompressionId(),
                    0L, handle, null, mMaxIOPayloadSize, owner.getOutputStreamEvents());

        } finally {
            mLog.exiting(IAServerChannel.this.getClass().getName(), "binaryObjectOutputStream", result);
        }
        return result;
    }

    /**
     * Opens a binary object read-only. With no stub, it is addressed by value id alone. An Entity
     * is addressed by its open handle. Any other stub is addressed by its stub id as an INTERNAL
     * id.
     */
    @NotNull
    Property.DataInputStream binaryObjectInputStream(@NotNull Property.ComplexValue owner,
                                                     @Nullable AbstractEntityStub abstractEntityStub,
                                                     @NotNull String propertyName)
            throws LoginException, IAClientException, IOException {

        Property.DataInputStream result = null;

        mLog.entering(IAServerChannel.this.getClass().getName(), "binaryObjectInputStream",
                new Object[]{owner, abstractEntityStub, propertyName});
        try {
            if (!isAuthenticated()) {
                try {
                    connectionOpen();
                } catch (IAClientException iacex) {
                    throw new IAClientException("ERR_SRVCHAN_CONNAUTH", iacex);
                }
            }

            long size;
            int handle;

            if (ServerVersion.VER_9_8.ordinal() > mServerVersion.ordinal()) {

                G1XmlTraffic.BinaryObjectOpenRsp response;
                synchronized (mGuard) {
                    if (null == abstractEntityStub) {
                        // Before 9.8 the stored string value id is converted back to an unsigned
                        // long for the request.
                        writeG1Request(new G1XmlTraffic.BinaryObjectOpenReq(
                                EntityAccess.OPEN_READ_ONLY,
                                propertyName,
                                XmlConvert.toULong(owner.getValueId()),
                                getG1AuditTrailMessage(mParent.getAuditLog())
                        ));
                    } else if (abstractEntityStub instanceof Entity) {
                        writeG1Request(new G1XmlTraffic.BinaryObjectOpenReq(
                                EntityAccess.OPEN_READ_ONLY,
                                ((Entity) abstractEntityStub).getHandle(),
                                propertyName,
                                XmlConvert.toULong(owner.getValueId()),
                                getG1AuditTrailMessage(mParent.getAuditLog())
                        ));
                    } else {
                        writeG1Request(new G1XmlTraffic.BinaryObjectOpenReq(
                                EntityAccess.OPEN_READ_ONLY,
                                EntityIdKind.INTERNAL,
                                abstractEntityStub.getStubId(),
                                propertyName,
                                XmlConvert.toULong(owner.getValueId()),
                                getG1AuditTrailMessage(mParent.getAuditLog())
                        ));
                    }

                    response = readG1Response(G1XmlTraffic.BinaryObjectOpenRsp.class);
                }

                size = response.getSize();
                handle = (int) response.getHandle();

            } else {

                G1XmlTraffic.BinaryObjectOpen2Rsp response;
                synchronized (mGuard) {
                    if (null == abstractEntityStub) {
                        writeG1Request(new G1XmlTraffic.BinaryObjectOpen2Req(
                                EntityAccess.OPEN_READ_ONLY,
                                propertyName,
                                owner.getValueId(),
                                getG1AuditTrailMessage(mParent.getAuditLog())
                        ));
                    } else if (abstractEntityStub instanceof Entity) {
                        writeG1Request(new G1XmlTraffic.BinaryObjectOpen2Req(
                                EntityAccess.OPEN_READ_ONLY,
                                ((Entity) abstractEntityStub).getHandle(),
                                propertyName,
                                owner.getValueId(),
                                getG1AuditTrailMessage(mParent.getAuditLog())
                        ));
                    } else {
                        writeG1Request(new G1XmlTraffic.BinaryObjectOpen2Req(
                                EntityAccess.OPEN_READ_ONLY,
                                EntityIdKind.INTERNAL,
                                abstractEntityStub.getStubId(),
                                propertyName,
                                owner.getValueId(),
                                getG1AuditTrailMessage(mParent.getAuditLog())
                        ));
                    }

                    response = readG1Response(G1XmlTraffic.BinaryObjectOpen2Rsp.class);
                }

                size = response.getSize();
                handle = (int) response.getHandle();
            }

            // The size the client knows takes precedence over the server's, with -1 meaning
            // unknown. The uncommitted size comes first, then the owner's size, then the size from
            // the response. For example, uncommitted -1 and size 1024 gives 1024 whatever the
            // server reported.
            result = new Property.DataInputStream(this, owner.getValueId(), owner.getCompressionId(),
                    -1L != owner.getUncommittedSize() ? owner.getUncommittedSize() :
                            -1L != owner.getSize() ? owner.getSize() : size,
                    handle, mMaxIOPayloadSize, null);

        } finally {
            mLog.exiting(IAServerChannel.this.getClass().getName(), "binaryObjectInputStream", result);
        }
        return result;
    }

    // endregion

    //region -- Methods --

    @NotNull
    Property.DataOutputStream binaryObjectOutputStream(
            @NotNull Property.ComplexValue owner,
            @Nullable Entity entity,
            @NotNull String subDesc,
            boolean compressData)
            throws LoginException, IAClientException, IOException {

        Property.DataOutputStream result = null;

        mLog.entering(this.getClass().getName(), "binaryObjectOutputStream",
                new Object[]{owner, entity, subDesc, Boolean.valueOf(compressData)});
        try {
            long valueSize;
            int handle;

            // Reconnects first if the session is not authenticated. A connect failure is rethrown
            // as ERR_SRVCHAN_CONNAUTH with the original as its cause.
            if (!this.isAuthenticated()) {
                try {
                    this.connectionOpen();
                } catch (IAClientException e) {
                    throw new IAClientException("ERR_SRVCHAN_CONNAUTH", e);
                }
            }

            // Servers older than 9.8 get the older open request, with the owner's value id
            // converted through XmlConvert.toULong. From 9.8 on, the value id goes out
            // unconverted.
            if (ServerVersion.VER_9_8.ordinal() > mServerVersion.ordinal()) {
                G1XmlTraffic.BinaryObjectOpenRsp binaryObjectOpenRsp;
                synchronized (mGuard) {
                    if (null == entity) {
                        this.writeG1Request(new G1XmlTraffic.BinaryObjectOpenReq(
                                EntityAccess.OPEN_READ_WRITE,
                                subDesc,
                                XmlConvert.toULong(owner.getValueId()),
                                this.getG1AuditTrailMessage(mParent.getAuditLog())));
                    } else {
                        this.writeG1Request(new G1XmlTraffic.BinaryObjectOpenReq(
                                EntityAccess.OPEN_READ_WRITE,
                                entity.getHandle(),
                                subDesc,
                                XmlConvert.toULong(owner.getValueId()),
                                this.getG1AuditTrailMessage(mParent.getAuditLog())));
                    }

                    binaryObjectOpenRsp = this.readG1Response(G1XmlTraffic.BinaryObjectOpenRsp.class);

                }

                valueSize = binaryObjectOpenRsp.getSize();
                handle = (int)binaryObjectOpenRsp.getHandle();

            } else {

                G1XmlTraffic.BinaryObjectOpen2Rsp binaryObjectOpen2Rsp;
                synchronized (mGuard) {
                    if (null == entity) {
                        this.writeG1Request(new G1XmlTraffic.BinaryObjectOpen2Req(
                                EntityAccess.OPEN_READ_WRITE,
                                subDesc,
                                owner.getValueId(),
                                this.getG1AuditTrailMessage(mParent.getAuditLog())));
                    } else {
                        this.writeG1Request(new G1XmlTraffic.BinaryObjectOpen2Req(
                                EntityAccess.OPEN_READ_WRITE,
                                entity.getHandle(),
                                subDesc,
                                owner.getValueId(),
                                this.getG1AuditTrailMessage(mParent.getAuditLog())));
                    }

                    binaryObjectOpen2Rsp = this.readG1Response(G1XmlTraffic.BinaryObjectOpen2Rsp.class);
                }

                valueSize = binaryObjectOpen2Rsp.getSize();
                handle = (int)binaryObjectOpen2Rsp.getHandle();

            }

            // The stream's starting size is the first known value: the uncommitted size, then the
            // committed size, then the size the server reported. -1 means unknown. Example:
            // uncommitted -1 and size 4096 gives 4096; with both at -1, the server's valueSize is
            // used.
            result = new Property.DataOutputStream(
                    this,
                    owner.getValueId(),
                    owner.getCompressionId(),
                    -1 != owner.getUncommittedSize() ? owner.getUncommittedSize() : -1 != owner.getSize() ? owner.getSize() : valueSize,
                    handle,
                    compressData,
                    mMaxIOPayloadSize,
                    owner.getOutputStreamEvents());

        } finally {
            mLog.exiting(this.getClass().getName(), "binaryObjectOutputStream", result);
        }

        return result;

    }

    void binaryObjectManage(
            G1XmlTraffic.FileValueAction action,
            long targetInstance,
            @NotNull String targetSubDesc,
            Long sourceInstance,
            String sourceSubDesc,
            @NotNull Collection<String> objectIds)
            throws IAClientException, IOException {

        mLog.entering(this.getClass().getName(), "binaryObjectManage",
                new Object[]{action, Long.valueOf(targetInstance), targetSubDesc, sourceInstance, sourceSubDesc, objectIds});
        try {
            synchronized (mGuard) {

                // Version checks run inside the lock, before anything is written. Every action
                // needs at least 9.8.
                if (ServerVersion.VER_9_8.ordinal() > mServerVersion.ordinal()) {
                    throw new IAClientException("ERR_OPERATION_INVVER", "9.8");
                }

                // DETACH, INDEX and CONVERT work from 9.8. Every other action needs 9.9.
                if (G1XmlTraffic.FileValueAction.DETACH != action &&
                    G1XmlTraffic.FileValueAction.INDEX != action &&
                    G1XmlTraffic.FileValueAction.CONVERT != action)
                {
                    if (ServerVersion.VER_9_9.ordinal() > mServerVersion.ordinal()) {
                        throw new IAClientException("ERR_OPERATION_INVVER", "9.9");
                    }
                }

                try {
                    // Below 9.9 only DETACH, INDEX or CONVERT can reach this point. The older
                    // request has no source fields, so sourceInstance and sourceSubDesc are
                    // dropped.
                    if (ServerVersion.VER_9_9.ordinal() > mServerVersion.ordinal()) {
                        this.writeG1Request(new G1XmlTraffic.BinaryObjectManageReq(
                                action,
                                targetInstance,
                                targetSubDesc,
                                objectIds,
                                this.getG1AuditTrailMessage(mParent.getAuditLog())));
                    } else {
                        this.writeG1Request(new G1XmlTraffic.BinaryObjectManageReq(
                                action,
                                targetInstance,
                                targetSubDesc,
                                sourceInstance,
                                sourceSubDesc,
                                objectIds,
                                this.getG1AuditTrailMessage(mParent.getAuditLog())));
                    }
                } finally {
                    if (mAuditLogSupported) {
                        mParent.getAuditLog().reset();
                    }
                }

                this.readG1Response(G1XmlTraffic.BinaryObjectManageRsp.class);

            }
        } finally {
            mLog.exiting(this.getClass().getName(), "binaryObjectManage");
        }

    }

    void binaryObjectMove(
            long sourceHandle,
            @NotNull String sourceSubDesc,
            EntityIdKind targetIdKind,
            @NotNull String targetId,
            @NotNull String targetSubDesc,
            @NotNull Collection<String> objectIds)
            throws IAClientException, IOException {

        mLog.entering(this.getClass().getName(), "binaryObjectMove",
                new Object[]{Long.toString(sourceHandle), targetIdKind, targetId, targetSubDesc, objectIds});
        try {
            synchronized (mGuard) {

                // Moving binary objects needs at least 9.8.
                if (ServerVersion.VER_9_8.ordinal() > mServerVersion.ordinal()) {
                    throw new IAClientException("ERR_OPERATION_INVVER", "9.8");
                }

                try {
                    this.writeG1Request(new G1XmlTraffic.BinaryObjectTransferReq(
                            sourceHandle,
                            sourceSubDesc,
                            targetIdKind,
                            targetId,
                            targetSubDesc,
                            objectIds,
                            this.getG1AuditTrailMessage(mParent.getAuditLog())));
                } finally {
                    if (mAuditLogSupported) {
                        mParent.getAuditLog().reset();
                    }
                }

                this.readG1Response(G1XmlTraffic.BinaryObjectTransferRsp.class);

            }
        } finally {
            mLog.exiting(this.getClass().getName(), "binaryObjectMove");
        }

    }

    @NotNull
    IReadOnlyMap<String, DirectoryEntity> directoryGetGroupMembers(
        @NotNull String subject,
        @Nullable Calendar modifiedSince)
            throws LoginException, IAClientException, IOException {

        IReadOnlyMap<String, DirectoryEntity> result = null;

        mLog.entering(this.getClass().getName(), "directoryGetGroupMembers",
                new Object[]{subject, null == modifiedSince ? "null" : DateFormat.format(modifiedSince.getTime())});
        try {
            if (!this.isAuthenticated()) {
                try {
                    this.connectionOpen();
                } catch (IAClientException e) {
                    throw new IAClientException("ERR_SRVCHAN_CONNAUTH", e);
                }
            }

            G1XmlTraffic.DirectoryReadRsp directoryReadRsp;
            synchronized (mGuard) {

                this.writeG1Request(new G1XmlTraffic.DirectoryReadReq(subject, modifiedSince));
                directoryReadRsp = this.readG1Response(G1XmlTraffic.DirectoryReadRsp.class);

            }

            Map<String, DirectoryEntity> directoryEntities = new TreeMap<>();
            // An empty response yields an empty map, never null. Entries are sorted by subject,
            // and a repeated subject keeps the last entity read.
            if (0 < directoryReadRsp.entityCount()) {
                for (G1XmlTraffic.ReadDirectoryEntity readDirectoryEntity : directoryReadRsp.getEntities()) {
                    directoryEntities.put(readDirectoryEntity.getSubject(), new DirectoryEntity(readDirectoryEntity));
                }
            }

            result = new ReadOnlyTreeMap<>(directoryEntities);

        } finally {
            mLog.exiting(this.getClass().getName(), "directoryGetGroupMembers", null == result ? "null" : String.format("Size:%s", result.size()));
        }

        return result;

    }

    @NotNull
    IReadOnlyMap<String, DirectoryEntity> directoryGetMembers(
        @Nullable Collection<String> select,
        @Nullable Calendar modifiedSince)
            throws LoginException, IAClientException, IOException {

        IReadOnlyMap<String, DirectoryEntity> result = null;

        mLog.entering(this.getClass().getName(), "directoryGetMembers",
                new Object[]{select, null == modifiedSince ? "null" : DateFormat.format(modifiedSince.getTime())});
        try {
            if (!this.isAuthenticated()) {
                try {
                    this.connectionOpen();
                } catch (IAClientException e) {
                    throw new IAClientException("ERR_SRVCHAN_CONNAUTH", e);
                }
            }

            // A null or empty selection is sent as null. A non-empty one is copied, so later
            // changes by the caller do not reach the request.
            List<String> selectCopy = null;
            if (null != select && 0 < select.size()) {
                selectCopy = new ArrayList<>(select);
            }

            G1XmlTraffic.DirectoryReadRsp directoryReadRsp;
            synchronized (mGuard) {

                this.writeG1Request(new G1XmlTraffic.DirectoryReadReq(selectCopy, modifiedSince));
                directoryReadRsp = this.readG1Response(G1XmlTraffic.DirectoryReadRsp.class);

            }

            Map<String, DirectoryEntity> directoryEntities = new TreeMap<>();
            // An empty response yields an empty map. Entries are sorted by subject, and a repeated
            // subject keeps the last entity read.
            if (0 < directoryReadRsp.entityCount()) {
                for (G1XmlTraffic.ReadDirectoryEntity readDirectoryEntity : directoryReadRsp.getEntities()) {
                    directoryEntities.put(readDirectoryEntity.getSubject(), new DirectoryEntity(readDirectoryEntity));
                }
            }

            result = new ReadOnlyTreeMap<>(directoryEntities);

        } finally {
            mLog.exiting(this.getClass().getName(), "directoryGetMembers", null == result ? "null" : String.format("Size:%s", result.size()));
        }

        return result;

    }

    void directoryUserProfileCommit(UserProfile userProfile) throws IAClientException, IOException {

        mLog.entering(this.getClass().getName(), "directoryUserProfileCommit", userProfile);
        try {

            G1XmlTraffic.DirectoryWriteRsp response;

            synchronized (mGuard) {

                // From 9.9 the writable profile data is sent as well. Older servers get null for
                // it and receive only the password change data.
                if (ServerVersion.VER_9_9.ordinal() <= mServerVersion.ordinal()) {
                    this.writeG1Request(new G1XmlTraffic.DirectoryWriteReq(
                            userProfile.getWritableData(),
                            userProfile.getChangePasswordData()));
                } else {
                    this.writeG1Request(new G1XmlTraffic.DirectoryWriteReq(
                            null,
                            userProfile.getChangePasswordData()));
                }

                response = this.readG1Response(G1XmlTraffic.DirectoryWriteRsp.class);

            }

            // The profile's data is replaced with the entity the server returns.
            userProfile.setData(response.getEntity());

        } finally {
            mLog.exiting(this.getClass().getName(), "directoryUserProfileCommit");
        }

    }

    @NotNull
    IReadOnlyMap<Integer, ArchiveDescriptor> getArchives() throws IAClientException, IOException {

        IReadOnlyMap<Integer, ArchiveDescriptor> result = null;

        mLog.entering(this.getClass().getName(), "getArchives");
        try {

            G1XmlTraffic.ArchiveInfoRsp archiveInfoRsp;
            synchronized (mGuard) {

                this.writeG1Request(new G1XmlTraffic.ArchiveInfoReq());
                archiveInfoRsp = this.readG1Response(G1XmlTraffic.ArchiveInfoRsp.class);

            }

            // Archives are keyed by id. A repeated id keeps the last descriptor read.
            Map<Integer, ArchiveDescriptor> archives = new TreeMap<>();
            for (G1XmlTraffic.ArchiveDescriptor archiveDescriptor : archiveInfoRsp.getDescriptors()) {
                archives.put(archiveDescriptor.getId(), new ArchiveDescriptor(archiveDescriptor));
            }

            result = new ReadOnlyTreeMap<>(archives);

        } finally {
            mLog.exiting(this.getClass().getName(), "getArchives", null == result ? "null" : String.format("Size:%s", result.size()));
        }

        return result;

    }

    void entityRetentionOpen(
            @NotNull AbstractEntityStub entityStub,
            RetentionAccess access)
            throws LoginException, IAClientException, IOException {

        mLog.entering(this.getClass().getName(), "entityRetentionOpen", new Object[]{entityStub, access});
        try {

            if (!this.isAuthenticated()) {
                try {
                    this.connectionOpen();
                } catch (IAClientException e) {
                    throw new IAClientException("ERR_SRVCHAN_CONNAUTH", e);
                }
            }

            G1XmlTraffic.RetentionAccess retentionAccess;
            // A null access throws NullPointerException at this switch. Any mode other than the
            // two below throws IllegalArgumentException.
            switch (access) {
                // If a retention handle is already held, a read-only request becomes READ on that
                // handle. Otherwise a fresh read-only open is issued.
                case OPEN_READ_ONLY: retentionAccess = null == entityStub.getRetentionHandle() ? G1XmlTraffic.RetentionAccess.OPEN_READ_ONLY : G1XmlTraffic.RetentionAccess.READ; break;
                case OPEN_READ_WRITE: retentionAccess = G1XmlTraffic.RetentionAccess.OPEN_READ_WRITE; break;
                default:
                    throw new IllegalArgumentException("Invalid retention access mode.");
            }

            // New entities are addressed by their instance handle, so a new stub must be an Entity
            // or the cast fails. Existing entities are addressed by stub id.
            long entityInstanceHandle = entityStub.isNew() ? ((Entity)entityStub).getHandle() : 0;
            String entityId = entityStub.isNew() ? null : entityStub.getStubId();

            G1XmlTraffic.EntityRetentionOpenRsp response;
            synchronized (mGuard) {

                try {
                    // READ reuses the held retention handle. A new entity uses its instance
                    // handle. An existing entity opened afresh goes by its id with the INTERNAL
                    // kind.
                    if (entityStub.isNew() || G1XmlTraffic.RetentionAccess.READ == retentionAccess) {
                        this.writeG1Request(new G1XmlTraffic.EntityRetentionOpenReq(
                                retentionAccess,
                                G1XmlTraffic.RetentionAccess.READ == retentionAccess ? entityStub.getRetentionHandle() : entityInstanceHandle,
                                mParent.getOptions().getEntityIdType(),
                                mParent.getOptions().getEntityIdEncoding(),
                                this.getG1AuditTrailMessage(mParent.getAuditLog())));
                    } else {
                        this.writeG1Request(new G1XmlTraffic.EntityRetentionOpenReq(
                                retentionAccess,
                                EntityIdKind.INTERNAL,
                                entityId,
                                mParent.getOptions().getEntityIdType(),
                                mParent.getOptions().getEntityIdEncoding(),
                                this.getG1AuditTrailMessage(mParent.getAuditLog())));
                    }

                } finally {
                    if (mAuditLogSupported) {
                        mParent.getAuditLog().reset();
                    }
                }

                response = this.readG1Response(G1XmlTraffic.EntityRetentionOpenRsp.class);

            }

            // Entries are grouped by entity id value, with ids in sorted order. Within each group,
            // the order of the response is kept.
            Map<String, List<RetentionEntry>> retentionEntries = new TreeMap<>();
            for (G1XmlTraffic.ReadRetentionData retentionData : response.getRetentionData()) {
                if (retentionEntries.containsKey(retentionData.getEntityId().getValue())) {
                    retentionEntries.get(retentionData.getEntityId().getValue()).add(new RetentionEntry(entityStub, retentionData));
                } else {
                    List<RetentionEntry> retentionDataList = new ArrayList<>(1);
                    retentionDataList.add(new RetentionEntry(entityStub, retentionData));
                    retentionEntries.put(retentionData.getEntityId().getValue(), retentionDataList);
                }
            }

            entityStub.setRetentionEntries(retentionEntries);

            // Only a read-write open stores the returned handle. After a read-only open no handle
            // is kept, so the next read-only request opens afresh again.
            if (G1XmlTraffic.RetentionAccess.OPEN_READ_WRITE == retentionAccess) {
                entityStub.setRetentionHandle(response.getHandle());
            }

        } finally {
            mLog.exiting(this.getClass().getName(), "entityRetentionOpen");
        }

    }

    void entityRetentionClose(@NotNull AbstractEntityStub entityStub, RetentionOperation operation)
            throws IAClientException, IOException {

        mLog.entering(this.getClass().getName(), "entityRetentionClose", new Object[]{entityStub, operation});
        try {

            // A retention handle must be held. A null handle throws NullPointerException when
            // unboxed to long.
            long handle = entityStub.getRetentionHandle();

            List<G1XmlTraffic.WriteRetentionData> writeData = null;

            // ABORT sends null write data. Other operations send only entries that carry writable
            // data, which can give an empty list.
            if (RetentionOperation.ABORT != operation) {

                writeData = new ArrayList<>();
                for (Map.Entry<String, List<RetentionEntry>> entryEntries : entityStub.getRetentionEntries().entrySet()) {
                    for (RetentionEntry retentionEntry : entryEntries.getValue()) {
                        if (null != retentionEntry.getWritableData()) {
                            writeData.add(retentionEntry.getWritableData());
                        }
                    }
                }

            }

            synchronized (mGuard) {

                try {
                    this.writeG1Request(new G1XmlTraffic.EntityRetentionCloseReq(
                            operation,
                            handle,
                            mParent.getOptions().getEntityIdType(),
                            mParent.getOptions().getEntityIdEncoding(),
                            writeData,
                            this.getG1AuditTrailMessage(mParent.getAuditLog())));
                } finally {
                    if (mAuditLogSupported) {
                        mParent.getAuditLog().reset();
                    }
                }

                // The reply is unused but still read while the lock is held, so it is taken off
                // the channel before another request goes out.
                @SuppressWarnings("unused")
                G1XmlTraffic.EntityRetentionCloseRsp response = this.readG1Response(G1XmlTraffic.EntityRetentionCloseRsp.class);

            }

        } finally {
            mLog.exiting(this.getClass().getName(), "entityRetentionClose");
        }

    }

    void objectTransfer(
            EntityIdKind sourceIdKind,
            List<String> sourceIds,
            EntityIdKind targetIdKind,
            String targetId,
            String targetSubDesc,
            @Nullable List<String> descriptions)
            throws LoginException, IAClientException, IOException {

        mLog.entering(this, "objectTransfer",
                new Object[]{sourceIdKind, sourceIds, targetIdKind, targetId, targetSubDesc, descriptions});
        try {
            synchronized (mGuard) {

                // Object transfer needs at least 9.10.
                if (ServerVersion.VER_9_10.ordinal() > mServerVersion.ordinal()) {
                    throw new IAClientException("ERR_OPERATION_INVVER", "9.10");
                }

                try {
                    this.writeG1Request(new G1XmlTraffic.ObjectTransferReq(
                            sourceIdKind,
                            sourceIds,
                            targetIdKind,
                            targetId,
                            targetSubDesc,
                            descriptions,
                            this.getG1AuditTrailMessage(mParent.getAuditLog())));
                } finally {
                    if (mAuditLogSupported) {
                        mParent.getAuditLog().reset();
                    }
                }

                this.readG1Response(G1XmlTraffic.ObjectTransferRsp.class);
            }

        } finally {
            mLog.exiting(this, "objectTransfer");
        }

    }


    /**
     * Keeps the first stream registered for a handle. A second stream with the same handle is
     * ignored.
     */
    void addAuditQueryDataInputStream(@NotNull AuditQueryDataInputStream in) {

        mLog.entering(this.getClass().getName(), "addAuditQueryDataInputStream", in);
        try {
            synchronized (mAuditQueryDataInStreams) {
                if (!mAuditQueryDataInStreams.containsKey(in.getHandle())) {
                    mAuditQueryDataInStreams.put(in.getHandle(), in);
                }
            }
        } finally {
            mLog.exiting(this.getClass().getName(), "addAuditQueryDataInputStream");
        }

    }

    /**
     * Removes whatever is stored under this stream's handle, even if a different stream was
     * registered first.
     */
    void removeAuditQueryDataInputStream(@NotNull AuditQueryDataInputStream in) {

        mLog.entering(this.getClass().getName(), "removeAuditQueryDataInputStream", in);
        try {
            synchronized (mAuditQueryDataInStreams) {
                mAuditQueryDataInStreams.remove(in.getHandle());
            }
        } finally {
            mLog.exiting(this.getClass().getName(), "removeAuditQueryDataInputStream");
        }

    }

    void addPropertyDataInputStream(@NotNull Property.DataInputStream in) {

        mLog.entering(this.getClass().getName(), "addPropertyDataInputStream", in);
        try {
            synchronized (mPropertyDataInStreams) {
                // Keeps the first stream registered for a handle. A second stream with the same
                // handle is ignored.
                if (!mPropertyDataInStreams.containsKey(in.getHandle())) {
                    mPropertyDataInStreams.put(in.getHandle(), in);
                }
            }
        } finally {
            mLog.exiting(this.getClass().getName(), "addPropertyDataInputStream");
        }

    }

    void removePropertyDataInputStream(@NotNull Property.DataInputStream in) {

        mLog.entering(this.getClass().getName(), "removePropertyDataInputStream", in);
        try {
            // Removes whatever is stored under this stream's handle, even if a different stream
            // was registered first.
            synchronized (mPropertyDataInStreams) {
                mPropertyDataInStreams.remove(in.getHandle());
            }
        } finally {
            mLog.exiting(this.getClass().getName(), "removePropertyDataInputStream");
        }

    }

    void addPropertyDataOutputStream(@NotNull Property.DataOutputStream out) {

        mLog.entering(this.getClass().getName(), "addPropertyDataOutputStream", out);
        try {
            synchronized (mPropertyDataOutStreams) {
                // Keeps the first stream registered for a handle. A second stream with the same
                // handle is ignored.
                if (!mPropertyDataOutStreams.containsKey(out.getHandle())) {
                    mPropertyDataOutStreams.put(out.getHandle(), out);
                }
            }
        } finally {
            mLog.exiting(this.getClass().getName(), "addPropertyDataOutputStream");
        }

    }

    void removePropertyDataOutputStream(@NotNull Property.DataOutputStream out) {

        mLog.entering(this.getClass().getName(), "removePropertyDataOutputStream", out);
        try {
            // Removes whatever is stored under this stream's handle, even if a different stream
            // was registered first.
            synchronized (mPropertyDataOutStreams) {
                mPropertyDataOutStreams.remove(out.getHandle());
            }
        } finally {
            mLog.exiting(this.getClass().getName(), "removePropertyDataOutputStream");
        }

    }

    //endregion

}
