package com.renlador.imisarc.client;

import com.renlador.IAutoCloseable;
import com.renlador.annotation.NotNull;
import com.renlador.imisarc.client.plugins.IACPluginCreator;
import com.renlador.io.BufferedInputStream;
import com.renlador.util.XmlConvert;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.logging.Level;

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
					
					mClosed = true;
					super.close();
				}
			} finally {
				mOwner.getLog().exiting(getClass().getName(), "close");
			}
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

	public enum State {
		DISCONNECTED,
		CONNECTED,
		AUTHENTICATED
	}
}
