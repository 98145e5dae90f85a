// Stands in for the archive server: everything it knows, held in memory.
package archive.standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The stand-in's state. What it knows at start comes from the data file (standin-data.xml, or a
 * file given on the command line); the object store and the audit log grow while it runs.
 */
public class ServerState
{
	/** The data file that ships with the stand-in. */
	static final String DATA_RESOURCE = "/archive/standin/standin-data.xml";
	/** Where the payload plug-in jar is looked for when neither data file nor option names it. */
	static final String[] PLUGIN_PATHS = {"stubs/plugin/target/stubs-plugin.jar", "../stubs/plugin/target/stubs-plugin.jar"};

	/**
	 * One recorded audit event.
	 */
	public static class AuditEvent
	{
		final long mTime;
		final String mUser;
		final String mComputer;
		final String mAddress;
		final int mEventId;
		final byte[] mObjectId;
		final String[] mMessage;

		AuditEvent(long time, String user, String computer, String address, int eventId, byte[] objectId, String[] message)
		{
			mTime = time;
			mUser = user;
			mComputer = computer;
			mAddress = address;
			mEventId = eventId;
			mObjectId = objectId;
			mMessage = message;
		}
	}

	private final Element mData;
	private final SecureRandom mRandom = new SecureRandom();
	private final List<StoredObject> mObjects = new ArrayList<>();
	private final List<AuditEvent> mAuditEvents = new ArrayList<>();
	private final int mPluginId;
	private final byte[] mPlugin;
	private final long mPluginVersion;
	private G1Service mG1;
	private Kerberos mKerberos;

	/**
	 * @param dataFile the data file, or null for the one that ships with the stand-in
	 * @param pluginJar the payload plug-in jar, or null for the data file's or the default paths
	 */
	public ServerState(String dataFile, String pluginJar) throws IOException
	{
		try (InputStream in = (null == dataFile) ? ServerState.class.getResourceAsStream(DATA_RESOURCE) : Files.newInputStream(new File(dataFile).toPath())) {
			if (null == in) {
				throw new IOException("Data file " + DATA_RESOURCE + " not found.");
			}
			mData = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		}
		catch (ParserConfigurationException | SAXException e) {
			throw new IOException("Data file cannot be read.", e);
		}

		Element plugin = getElement("plugin", null);
		mPluginId = (null == plugin) ? 0 : Integer.parseInt(plugin.getAttribute("id"));
		List<String> paths = new ArrayList<>();
		if (null != pluginJar) {
			paths.add(pluginJar);
		}
		else {
			if (null != plugin && !plugin.getAttribute("jar").isEmpty()) {
				paths.add(plugin.getAttribute("jar"));
			}
			paths.addAll(List.of(PLUGIN_PATHS));
		}
		byte[] jar = null;
		for (String path : paths) {
			File file = new File(path);
			if (file.isFile()) {
				jar = Files.readAllBytes(file.toPath());
				break;
			}
		}
		mPlugin = (null == plugin) ? null : jar;
		mPluginVersion = (null == mPlugin) ? 0 : readVersion(mPlugin);
		if (null != plugin && null == mPlugin) {
			System.err.println("Stand-in: payload plug-in jar not found at " + paths + "; none is served.");
		}
	}

	/**
	 * The data file's root element.
	 */
	public Element getData()
	{
		return mData;
	}

	/**
	 * Accepts Kerberos service tickets for the principal whose keys the keytab holds: from now on
	 * KRB5 TGS is one of the log-in methods.
	 */
	public void setKerberos(String keytab, String principal) throws IOException
	{
		mKerberos = new Kerberos(keytab, principal);
	}

	/**
	 * The acceptor of Kerberos service tickets, or null if the stand-in was given no keytab.
	 */
	Kerberos getKerberos()
	{
		return mKerberos;
	}

	public synchronized G1Service getG1()
	{
		if (null == mG1) {
			mG1 = new G1Service(this);
		}
		return mG1;
	}

	/**
	 * The first child element with the given name whose "name" attribute is name (any if null).
	 */
	Element getElement(String tag, String name)
	{
		NodeList list = mData.getElementsByTagName(tag);
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			if (null == name || name.equalsIgnoreCase(e.getAttribute("name"))) {
				return e;
			}
		}
		return null;
	}

	/**
	 * The password of a user of the data file, or null for an unknown user.
	 */
	String getPassword(String user)
	{
		Element e = getElement("user", user);
		return (null == e) ? null : e.getAttribute("password");
	}

	/**
	 * True if the data file marks the user's account locked.
	 */
	boolean isLocked(String user)
	{
		Element e = getElement("user", user);
		return null != e && Boolean.parseBoolean(e.getAttribute("locked"));
	}

	/**
	 * The data file's account name for a user name given in another case.
	 */
	String getAccount(String user)
	{
		Element e = getElement("user", user);
		return (null == e) ? user : e.getAttribute("name");
	}

	/**
	 * A root attribute of the data file, or def if it is missing.
	 */
	String getSetting(String name, String def)
	{
		return mData.hasAttribute(name) ? mData.getAttribute(name) : def;
	}

	/**
	 * The library id under which the plug-in is served (0 if the data file names none).
	 */
	public int getPluginId()
	{
		return mPluginId;
	}

	/**
	 * The plug-in jar, or null if none is served.
	 */
	public byte[] getPlugin()
	{
		return mPlugin;
	}

	/**
	 * The plug-in's version as FileVersionMS | FileVersionLS << 32.
	 */
	long getPluginVersion()
	{
		return mPluginVersion;
	}

	public byte[] newObjectId()
	{
		byte[] id = new byte[32];
		mRandom.nextBytes(id);
		return id;
	}

	byte[] randomBytes(int n)
	{
		byte[] b = new byte[n];
		mRandom.nextBytes(b);
		return b;
	}

	public synchronized void addObject(StoredObject o)
	{
		if (!mObjects.contains(o)) {
			mObjects.add(o);
		}
	}

	/**
	 * The object whose id (len 24 or 32) is given, or null.
	 */
	public synchronized StoredObject findObject(byte[] id, int len)
	{
		for (StoredObject o : mObjects) {
			if (o.matches(id, len)) {
				return o;
			}
		}
		return null;
	}

	public synchronized boolean removeObject(StoredObject o)
	{
		return mObjects.remove(o);
	}

	synchronized StoredObject findExternalId(String externalId)
	{
		for (StoredObject o : mObjects) {
			if (externalId.equals(o.getExternalId())) {
				return o;
			}
		}
		return null;
	}

	/**
	 * Records an audit event of the connection's user; objectId may be null.
	 */
	public synchronized void audit(Connection conn, int eventId, byte[] objectId, String[] message)
	{
		mAuditEvents.add(new AuditEvent(System.currentTimeMillis(), conn.getUser(), conn.getComputerName(), conn.getClientAddress(), eventId, objectId, message));
	}

	synchronized List<AuditEvent> getAuditEvents()
	{
		return new ArrayList<>(mAuditEvents);
	}

	/**
	 * Reads Implementation-Version a.b.c.d of the jar's manifest into the file-version form.
	 */
	private static long readVersion(byte[] jar) throws IOException
	{
		try (JarInputStream in = new JarInputStream(new ByteArrayInputStream(jar))) {
			Manifest manifest = in.getManifest();
			String version = (null == manifest) ? null : manifest.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION);
			if (null == version) {
				return 0;
			}
			String[] parts = version.replace('_', '.').split("\\.");
			long[] v = new long[4];
			for (int i = 0; i < 4 && i < parts.length; i++) {
				v[i] = Long.parseLong(parts[i]) & 0xFFFF;
			}
			return (v[0] << 16 | v[1]) | (v[2] << 16 | v[3]) << 32;
		}
	}
}
