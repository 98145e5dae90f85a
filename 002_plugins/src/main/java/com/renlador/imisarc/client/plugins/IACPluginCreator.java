/*
 * Loads plugin archives held as jar bytes, can check that every class entry is signed by a known
 * key, and finds the plugin factory among the loaded classes. loadArchive caches one PluginArchive
 * per id in a static table. PluginArchive loads each class through its own class loader, which
 * asks the parent first and then reads the class bytes from the same jar. After each class is
 * initialised, the factory is looked up by class name in the shared pluginFactories table. Static
 * initialisation fails unless the package has an Implementation-Version.
 */
package com.renlador.imisarc.client.plugins;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.SecureClassLoader;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

public abstract class IACPluginCreator {

	/**
	 * Maps a key-set version string to the encoded public keys accepted for that set.
	 */
	private static final TreeMap<String, Object[]> PUBLIC_KEYS;
	private static final String PUBLIC_KEYS_VERSION_1 = "1";

	private static final byte[] ISTHAWTE_2013_PUBLICKEY =
	{
		/* X.509-encoded public key */
	};

	private static final byte[] ISTHAWTE_2017_PUBLICKEY =
	{
		/* X.509-encoded public key */
	};

	private static Hashtable<Integer, PluginArchive> mPluginArchives;
	private static short mProtocolGeneration;

	/**
	 * Factories keyed by class name; PluginArchive looks each class up here right after
	 * initialising it, so an entry must exist by then for the archive to be accepted.
	 */
	public static Hashtable<String, IACPluginFactory> pluginFactories;

	static {
		PUBLIC_KEYS = new TreeMap<String, Object[]>();
		PUBLIC_KEYS.put(PUBLIC_KEYS_VERSION_1, new Object[] {
			ISTHAWTE_2013_PUBLICKEY, ISTHAWTE_2017_PUBLICKEY
		});

		mPluginArchives = new Hashtable<Integer, PluginArchive>();
		pluginFactories = new Hashtable<String, IACPluginFactory>();

		String value =
			IACPluginCreator.class.getPackage().getImplementationVersion();
		if (null == value) {
			throw new IllegalStateException(
				"Missing Implementation-Version attribute.");
		}
		try {
			// Keeps the digits before the first dot, so "3.1.0" yields 3; a value with no dot or a
			// non-numeric prefix fails, and the class cannot initialise.
			mProtocolGeneration = Short.parseShort(
				value.substring(0, value.indexOf('.')));
		}
		catch (Throwable e) {
			throw new IllegalStateException(
				"Invalid Implementation-Version value.");
		}
	}

	public static void removePlugin(int id, String factoryName) {
		mPluginArchives.remove(id);
		pluginFactories.remove(factoryName);
	}

	public static IACPluginFactory loadArchive(int id, byte[] plugin,
		boolean verify) throws IACPluginException {

		// A cached archive is returned as is, so a later call with the same id ignores the new
		// bytes and verify flag.
		PluginArchive pluginArchive = mPluginArchives.get(id);
		if (null == pluginArchive) {
			pluginArchive = new PluginArchive(plugin, verify);
			mPluginArchives.put(id, pluginArchive);
		}
		return pluginArchive.getPluginFactory();
	}

	public static String filename2Classname(String fileName) {

		String className = null;
		int index;

		// The last ".class" is used, so "com/a/B.class" becomes "com.a.B"; a name without it gives
		// null.
		if (-1 != (index = fileName.lastIndexOf(".class"))) {
			className = fileName.substring(0, index);
			className = className.replace('/', '.');
		}

		return className;
	}

	public static String classname2Filename(String className) {
		return className.replace('.', '/') + ".class";
	}

	public static boolean isClassFile(String fileName) {
		return fileName.endsWith(".class");
	}

	public static short getPluginApiGeneration() {
		return mProtocolGeneration;
	}

	public static short getPublicKeySequence() {
		// TreeMap keys sort as strings, so this is the largest key in string order; with only "1"
		// it returns 1.
		return Short.parseShort(PUBLIC_KEYS.lastKey());
	}

	static class IACPluginClassLoader extends SecureClassLoader {

		private static final int WRITE_BUFSIZE = 8192;
		private static final int READ_BLOCKSIZE = 1024;

		private byte[] mPlugin;

		protected IACPluginClassLoader(byte[] plugin, ClassLoader classLoader) {
			super(classLoader);
			mPlugin = plugin;
		}

		/**
		 * Delegates to the parent first and scans the jar bytes for the entry whose path matches
		 * the class name only when that fails.
		 */
		@Override
		protected Class findClass(String className) throws ClassNotFoundException {

			Class c = null;

			try {
				try {
					if (null != getParent()) {
						c = Class.forName(className, true, getParent());
					}
					if (null == c) {
						throw new Exception("Parent doesn't know anything about " +
							className + " class.");
					}
				}
				catch (Throwable e) {
					JarInputStream js =
						new JarInputStream(new ByteArrayInputStream(mPlugin));
					for (JarEntry jarEntry = js.getNextJarEntry(); null != jarEntry;
						jarEntry = js.getNextJarEntry()) {

						if (!jarEntry.isDirectory() &&
							isClassFile(jarEntry.getName()) &&
							className.equals(filename2Classname(jarEntry.getName()))) {

							byte[] buf;
							int off;
							int len;
							int size = (int)jarEntry.getSize();

							// A streamed jar entry can report size -1, so its bytes are then read
							// in blocks until the entry ends; otherwise the array is filled to the
							// known size.
							if (-1 == size) {
								ByteArrayOutputStream out =
									new ByteArrayOutputStream(WRITE_BUFSIZE);
								buf = new byte[READ_BLOCKSIZE];
								while (0 < (len = js.read(buf, 0, buf.length))) {
									out.write(buf, 0, len);
								}
								buf = out.toByteArray();
							}
							else {
								buf = new byte[size];
								for (off = 0; 0 < (len = js.read(
									buf, off, buf.length - off)); off += len);
							}
							c = defineClass(className, buf, 0, buf.length);
							break;
						}
					}
				}
			}
			catch (Throwable e) {
				throw new ClassNotFoundException("Class " + className +
					" not found.", e);
			}
			return c;
		}

		/**
		 * Returns a class this loader has already defined, else tries the parent, and falls back
		 * to this loader when the parent cannot find the name.
		 */
		public synchronized Class loadClass(JarEntry jarEntry)
			throws ClassNotFoundException {

			String name = filename2Classname(jarEntry.getName());
			Class c = findLoadedClass(name);
			if (c == null) {
				try {
					if (null != getParent()) {
						c = Class.forName(name, true, getParent());
					}
					else {
						c = Class.forName(name, true, this);
					}
				}
				catch (ClassNotFoundException e) {
					c = Class.forName(name, true, this);
				}
			}
			return c;
		}
	}

	static class PluginArchive {

		private IACPluginFactory mPluginFactory;

		public PluginArchive(byte[] plugin, boolean verify) throws IACPluginException {

			try {
				IACPluginClassLoader classLoader =
					new IACPluginClassLoader(plugin, this.getClass().getClassLoader());
				JarInputStream js = new JarInputStream(new ByteArrayInputStream(plugin));
				Manifest manifest = js.getManifest();
				if (null == manifest) {
					throw new IACPluginException("Plugin archive manifest not found.");
				}
				Attributes attr = manifest.getMainAttributes();
				String version = attr.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
				if (null == version) {
					throw new IACPluginException("Plugin archive manifest " +
						"Implementation-Version attribute not found.");
				}
				if (verify) {
					Object[] publicKeys = PUBLIC_KEYS.get(getPublicKeyVersion(version));
					if (null == publicKeys) {
						throw new IACPluginException("Plugin archive version " +
							"''{0}'' is unknown.", version);
					}
					byte[] buf = new byte[1024];
					for (JarEntry je = js.getNextJarEntry(); null != je;
						je = js.getNextJarEntry()) {

						if (!je.isDirectory() && isClassFile(je.getName())) {
							while (-1 != js.read(buf, 0, buf.length));
							if (!isSignedBy(je.getCertificates(), publicKeys)) {
								throw new IACPluginException("Plugin archive has been " +
									"signed by unknown key and cannot be used.");
							}
						}
					}
					// The verification pass used up the stream, so a fresh one is opened for
					// loading.
					js = new JarInputStream(new ByteArrayInputStream(plugin));
				}

				for (JarEntry je = js.getNextJarEntry(); null != je;
					je = js.getNextJarEntry()) {

					if (!je.isDirectory()) {
						if (isClassFile(je.getName())) {
							String className = filename2Classname(je.getName());
							// Initialising the class runs its static code before the factory table
							// is checked; the first class found there becomes the factory and is
							// given the archive version.
							Class.forName(className, true, classLoader);
							
							if ((null == mPluginFactory) && (0 < pluginFactories.size())) {

								IACPluginFactory factory =
									pluginFactories.get(className);
								if (null != factory) {
									factory.setVersion(version);
									mPluginFactory = factory;
								}
							}
						}
					}
				}
				if (null == mPluginFactory) {
					throw new IACPluginException("Plugin archive is invalid " +
						"(none of the archive classes extends IACPluginFactory class).");
				}

				if (verify) {

					// Creating an instance runs the IACPlugin constructor, which rejects a factory
					// version that lacks four numeric parts.
					IACPlugin pluginObject = mPluginFactory.getInstance();
					if (null == pluginObject) {
						throw new IACPluginException(
							"Plugin object cannot be instantiated.");
					}
				}
			}
			catch (Throwable e) {
				// Every failure, including the specific IACPluginExceptions above, is wrapped
				// here, so the detail is in the cause.
				throw new IACPluginException("Error loading the plugin archive.", e);
			}
			return;
		}

		public IACPluginFactory getPluginFactory() {
			return mPluginFactory;
		}

		private static String getPublicKeyVersion(String version)
			throws IACPluginException {

			String[] versionNumbers = version.replace('_', '.').split("\\.");
			if (4 != versionNumbers.length) {
				throw new IACPluginException("version format is invalid ''{0}''.",
					version);
			}
			try {
				return Short.toString(Short.parseShort(versionNumbers[1]));
			}
			catch (NumberFormatException e) {
				throw new IACPluginException("version format is invalid ''{0}''.",
					e, version);
			}
		}

		private static boolean isSignedBy(Certificate[] certificates,
			Object[] publicKeys) {

			// Null certificates mean the entry is unsigned and fails; otherwise a match between
			// any certificate's encoded key and any listed key is enough.
			if (null == certificates) {
				return false;
			}
			for (Certificate cert : certificates) {
				for (Object publicKey : publicKeys) {
					if (Arrays.equals((byte[])publicKey, cert.getPublicKey().getEncoded())) {
						return true;
					}
				}
			}
			return false;
		}
	}
}
