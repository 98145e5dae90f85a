package com.renlador.imisarc.client;

import archive.standin.ServerState;
import archive.standin.StandInServer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

/**
 * The stand-in archive server, started in this JVM for a test class: iarc:// and iarcs:// on free
 * ports of 127.0.0.1, the state from the data file that ships with it, and a key store for TLS
 * made at run time with the JDK's keytool.
 */
final class StandIn implements AutoCloseable
{
	static {
		// Downloaded plug-ins stay in memory instead of a cache under the user's home.
		System.setProperty("imis.imisarc.client.cachePlugins", "false");
	}

	private final StandInServer mServer;

	private StandIn(StandInServer server)
	{
		mServer = server;
	}

	static StandIn start() throws Exception
	{
		return start(new ServerState(null, null));
	}

	/**
	 * The stand-in that also accepts Kerberos service tickets for the principal whose keys the
	 * keytab holds.
	 */
	static StandIn startWithKeytab(String keytab, String principal) throws Exception
	{
		ServerState state = new ServerState(null, null);
		state.setKerberos(keytab, principal);
		return start(state);
	}

	private static StandIn start(ServerState state) throws Exception
	{
		StandInServer server = new StandInServer(state);
		try {
			server.listen(0);
			char[] password = "stand-in".toCharArray();
			server.listenTls(0, keyStore(password), password);
		}
		catch (Exception e) {
			server.close();
			throw e;
		}
		return new StandIn(server);
	}

	private static KeyStore keyStore(char[] password) throws Exception
	{
		Path dir = Files.createTempDirectory("stand-in");
		Path file = dir.resolve("stand-in.p12");
		try {
			Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "1",
					"-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
					"-keystore", file.toString(), "-storepass", new String(password)).redirectErrorStream(true).start();
			String output = new String(keytool.getInputStream().readAllBytes());
			if (0 != keytool.waitFor()) {
				throw new IllegalStateException("keytool failed: " + output);
			}
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(file)) {
				keyStore.load(in, password);
			}
			return keyStore;
		}
		finally {
			Files.deleteIfExists(file);
			Files.delete(dir);
		}
	}

	int port()
	{
		return mServer.getPort();
	}

	int tlsPort()
	{
		return mServer.getTlsPort();
	}

	String url()
	{
		return "iarc://127.0.0.1:" + port();
	}

	String tlsUrl()
	{
		return "iarcs://127.0.0.1:" + tlsPort();
	}

	/**
	 * The library id and the bytes of the payload plug-in that the stand-in serves.
	 */
	int pluginId()
	{
		return mServer.getState().getPluginId();
	}

	byte[] pluginJar()
	{
		return mServer.getState().getPlugin();
	}

	/**
	 * Drops every client connection on the server side.
	 */
	void dropConnections()
	{
		mServer.dropConnections();
	}

	/**
	 * Options for a log-in of user with password, trying method first.
	 */
	static IASessionOptions options(String user, String password, AuthenticationType method)
	{
		IASessionOptions options = new IASessionOptions();
		options.setUserName(user);
		options.setPassword(password.getBytes(StandardCharsets.UTF_8));
		options.setAuthenticationDisposition(new AuthenticationType[] {method});
		return options;
	}

	/**
	 * A session on iarc:// for alice, who logs in with SRP-6a (local credentials).
	 */
	IASession open() throws Exception
	{
		IASession session = new IASession();
		session.open(url(), options("alice", "alice-secret", AuthenticationType.LOCAL_CREDENTIALS));
		session.authenticate();
		return session;
	}

	@Override
	public void close()
	{
		mServer.close();
	}
}
