// Stands in for the archive server: listens for the client on iarc:// and iarcs:// ports.
package archive.standin;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * The stand-in server: a plain listener (iarc://) and optionally a TLS listener (iarcs://) on
 * 127.0.0.1, one {@link Connection} thread per client socket, and the {@link ServerState} they
 * share.
 * <p>
 * Usage: <code>java -jar stubs-server.jar [port] [-tls port keystore password] [-data file]
 * [-plugin jar] [-keytab file -principal name]</code>. The port defaults to 16807; the key store
 * may be PKCS12 or JKS. With a keytab, Kerberos service tickets for the principal (e.g.
 * iarc/127.0.0.1@STANDIN.TEST) are accepted.
 */
public class StandInServer implements Closeable
{
	public static final int DEFAULT_PORT = 16807;

	private final ServerState mState;
	private final List<ServerSocket> mListeners = new ArrayList<>();
	private final List<Connection> mConnections = new ArrayList<>();
	private int mPort = -1;
	private int mTlsPort = -1;

	public StandInServer(ServerState state)
	{
		mState = state;
	}

	public ServerState getState()
	{
		return mState;
	}

	/**
	 * Starts the plain listener; port 0 picks a free port.
	 */
	public synchronized void listen(int port) throws IOException
	{
		mPort = start(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
	}

	/**
	 * Starts the TLS listener with the key store's key; port 0 picks a free port. Client
	 * certificates are asked for but not required.
	 */
	public synchronized void listenTls(int port, KeyStore keyStore, char[] password) throws IOException, GeneralSecurityException
	{
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		SSLServerSocket socket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
		socket.setWantClientAuth(true);
		mTlsPort = start(socket);
	}

	public synchronized int getPort()
	{
		return mPort;
	}

	public synchronized int getTlsPort()
	{
		return mTlsPort;
	}

	/**
	 * Drops every client connection, as a server restart or a network failure would.
	 */
	public void dropConnections()
	{
		List<Connection> connections;
		synchronized (mConnections) {
			connections = new ArrayList<>(mConnections);
		}
		for (Connection c : connections) {
			c.drop();
		}
	}

	@Override
	public synchronized void close()
	{
		for (ServerSocket s : mListeners) {
			try {
				s.close();
			}
			catch (IOException e) {
				// already closed
			}
		}
		mListeners.clear();
		dropConnections();
	}

	void closed(Connection c)
	{
		synchronized (mConnections) {
			mConnections.remove(c);
		}
	}

	private int start(ServerSocket listener)
	{
		mListeners.add(listener);
		Thread t = new Thread(() -> {
			try {
				while (true) {
					Socket socket = listener.accept();
					socket.setTcpNoDelay(true);
					Connection c = new Connection(this, socket);
					synchronized (mConnections) {
						mConnections.add(c);
					}
					Thread worker = new Thread(c, "stand-in connection " + socket.getPort());
					worker.setDaemon(true);
					worker.start();
				}
			}
			catch (IOException e) {
				// the listener was closed
			}
		}, "stand-in listener " + listener.getLocalPort());
		t.setDaemon(true);
		t.start();
		return listener.getLocalPort();
	}

	public static void main(String[] args) throws Exception
	{
		int port = DEFAULT_PORT;
		String data = null;
		String plugin = null;
		String[] tls = null;
		String keytab = null;
		String principal = null;
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
				case "-tls":
					tls = new String[] {args[++i], args[++i], args[++i]};
					break;
				case "-data":
					data = args[++i];
					break;
				case "-plugin":
					plugin = args[++i];
					break;
				case "-keytab":
					keytab = args[++i];
					break;
				case "-principal":
					principal = args[++i];
					break;
				default:
					port = Integer.parseInt(args[i]);
					break;
			}
		}
		StandInServer server = new StandInServer(new ServerState(data, plugin));
		if (null != keytab) {
			server.getState().setKerberos(keytab, principal);
		}
		server.listen(port);
		System.out.println("Stand-in archive server on iarc://127.0.0.1:" + server.getPort());
		if (null != tls) {
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			try (InputStream in = new FileInputStream(tls[1])) {
				keyStore.load(in, tls[2].toCharArray());
			}
			server.listenTls(Integer.parseInt(tls[0]), keyStore, tls[2].toCharArray());
			System.out.println("Stand-in archive server on iarcs://127.0.0.1:" + server.getTlsPort());
		}
		Thread.currentThread().join();
	}
}
