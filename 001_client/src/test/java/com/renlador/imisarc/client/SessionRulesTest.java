/*
 * Tests IASession behaviour that needs no archive server: building public classification codes,
 * parsing host strings into cluster nodes, and opening against loopback sockets. The sockets are
 * accepted here without a reply, or closed at once. Host parsing is checked both on the node
 * fields it fills and on the bundle messages it throws for bad input. The socket tests bind a
 * ServerSocket first, open the session against its port, and then accept the queued connection.
 * They check that the session is open or closed before and after close, and after a failed TLS
 * start.
 */
package com.renlador.imisarc.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.MessageFormat;

import org.junit.jupiter.api.Test;

/**
 * IASession rules that need no server: the public classification code, host parsing, and open
 * against a plain socket made here on the loopback address.
 */
class SessionRulesTest
{
	/**
	 * Formats a bundle message with arguments, for example the port message with "65536", so
	 * expected and thrown texts match exactly.
	 */
	private static String text(String key, Object... args)
	{
		return MessageFormat.format(IACResourceBundle.getInstance().getString(key), args);
	}

	@Test
	void classificationCodeUsesTheDelimiterOfEachTokensType() throws Exception
	{
		// Never opened, so only methods that need no server can succeed.
		IASession session = new IASession();
		// Tokens are split on '^' and each is type=value; after the first value, each value is
		// prefixed with the delimiter of its own type: 01, .02, /A, /B, -7, -8.
		assertEquals("01.02/A/B-7-8", session.getPublicClassificationCode("C=01^C=02^F=A^F=B^D=7^D=8", ".", "/", "-"));
		// A trailing '^' is accepted here, while the empty token inside "C=01^^D=7" below is
		// rejected.
		assertEquals("A::9", session.getPublicClassificationCode("F=A^D=9^", ".", "/", "::"));
		assertNull(session.getPublicClassificationCode(null, ".", "/", "-"));
		// The bad inputs are: empty input, an empty token, an empty value, a missing '=', and an
		// unknown type letter.
		for (String bad : new String[] {"", "C=01^^D=7", "C=", "C:01", "X=01"}) {
			assertThrows(IllegalArgumentException.class, () -> session.getPublicClassificationCode(bad, ".", "/", "-"), bad);
		}
		// The one-argument form needs the server's delimiters, so a closed session refuses it.
		assertEquals(text("ERR_SESSION_CLOSED"),
				assertThrows(IAClientException.class, () -> session.getPublicClassificationCode("C=01")).getMessage());
	}

	/**
	 * Besides the parsed fields, the node's resolved socket address must be a loopback address.
	 */
	private static void assertNode(ClusterNode node, IASessionProtocol protocol, String host, int port)
	{
		assertEquals(protocol, node.getProtocol());
		assertEquals(host, node.getHost());
		assertEquals(port, node.getSocketAddress().getPort());
		assertTrue(node.getSocketAddress().getAddress().isLoopbackAddress());
	}

	@Test
	void hostsCarrySchemePortAndIpv6Literals() throws Exception
	{
		IASession s = new IASession();
		// Without a scheme the node is unsecured on the default unsecured port; the scheme is
		// matched regardless of case.
		assertNode(s.parseHost("127.0.0.1"), IASessionProtocol.UNSECURED, "127.0.0.1", IASession.DEF_PORT_UNSECURED);
		assertNode(s.parseHost("IARCS://127.0.0.1"), IASessionProtocol.SECURED, "127.0.0.1", IASession.DEF_PORT_SECURED);
		// 65535 is the highest port accepted; 65536 is refused below.
		assertNode(s.parseHost("iarc://127.0.0.1:65535"), IASessionProtocol.UNSECURED, "127.0.0.1", 65535);
		// Port 0 is accepted, and the host is stored without its brackets.
		assertNode(s.parseHost("iarcs://[::1]:0"), IASessionProtocol.SECURED, "::1", 0);
		assertNode(s.parseHost("[::1]"), IASessionProtocol.UNSECURED, "::1", IASession.DEF_PORT_UNSECURED);
		// Unbracketed, more than one colon: the whole text is the address.
		assertNode(s.parseHost("::1"), IASessionProtocol.UNSECURED, "::1", IASession.DEF_PORT_UNSECURED);

		// The message quotes the unknown scheme with its "://".
		assertEquals(text("ERR_SESSION_INVPROTOCOL", "http://"),
				assertThrows(IAClientException.class, () -> s.parseHost("http://127.0.0.1")).getMessage());
		assertEquals(text("ERR_SESSION_INVPORT", "65536"),
				assertThrows(IAClientException.class, () -> s.parseHost("iarc://127.0.0.1:65536")).getMessage());
		assertEquals(text("ERR_SESSION_INVPORT", "x"),
				assertThrows(IAClientException.class, () -> s.parseHost("127.0.0.1:x")).getMessage());
		// Text before the opening bracket or after the closing bracket, other than ":port", makes
		// the host invalid.
		assertEquals(text("ERR_SESSION_INVHOST", "x[::1]:1"),
				assertThrows(IAClientException.class, () -> s.parseHost("x[::1]:1")).getMessage());
		assertEquals(text("ERR_SESSION_INVHOST", "[::1]x"),
				assertThrows(IAClientException.class, () -> s.parseHost("[::1]x")).getMessage());
		// The two-argument form reports a bad port as IllegalArgumentException, not
		// IAClientException, and leaves the session closed.
		assertThrows(IllegalArgumentException.class, () -> s.open("127.0.0.1", 65536));
		assertTrue(s.isClosed());
	}

	@Test
	void openConnectsToTheGivenLoopbackAddress() throws Exception
	{
		// Port 0 takes a free port with a backlog of 4; the 5000 ms timeout stops accept from
		// hanging if the client never connects.
		try (ServerSocket v4 = new ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"))) {
			v4.setSoTimeout(5000);
			IASession session = new IASession();
			session.open("iarc://127.0.0.1:" + v4.getLocalPort());
			// open returned before this accept, so the plain iarc open needs no reply from the
			// peer; the connection waits in the backlog.
			try (Socket peer = v4.accept()) {
				assertFalse(session.isClosed());
				ClusterNode node = session.getClusterNodes().get(0);
				assertEquals(IASessionProtocol.UNSECURED, node.getProtocol());
				assertTrue(node.getServerChannel().isConnected());
				assertEquals(v4.getLocalPort(), node.getSocketAddress().getPort());
				// A second open of an open session is refused.
				assertEquals(text("ERR_SESSION_OPENED"),
						assertThrows(IAClientException.class, () -> session.open("127.0.0.1", v4.getLocalPort())).getMessage());
			} finally {
				// Closing in finally leaves no open session behind if an assertion fails.
				session.close();
			}
			assertTrue(session.isClosed());
		}

		ServerSocket v6;
		try {
			// Binding fails on hosts without an IPv6 loopback; v6 then stays null and assumeTrue
			// skips the rest instead of failing.
			v6 = new ServerSocket(0, 4, InetAddress.getByName("::1"));
		} catch (IOException e) {
			v6 = null;
		}
		assumeTrue(null != v6, "no IPv6 loopback");
		try (ServerSocket server = v6) {
			server.setSoTimeout(5000);
			IASession session = new IASession();
			// The two-argument form appends ':port' to the bracketed literal.
			session.open("[::1]", server.getLocalPort());
			try (Socket peer = server.accept()) {
				assertFalse(session.isClosed());
				// The node must resolve to the IPv6 loopback, not fall back to the IPv4 one.
				assertEquals(InetAddress.getByName("::1"), session.getClusterNodes().get(0).getSocketAddress().getAddress());
			} finally {
				session.close();
			}
		}
	}

	@Test
	void iarcsStartsTlsSoAPlainPeerFailsTheOpen() throws Exception
	{
		try (ServerSocket plain = new ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"))) {
			plain.setSoTimeout(5000);
			// The peer accepts one connection and closes it without sending anything, so the
			// client's TLS handshake cannot finish.
			Thread peer = new Thread(() -> {
				try (Socket s = plain.accept()) {
					// Close at once: no ServerHello.
				} catch (IOException e) {
					// The test fails on the client side.
				}
			});
			peer.start();
			IASession session = new IASession();
			IAClientException e = assertThrows(IAClientException.class,
					() -> session.open("iarcs://127.0.0.1:" + plain.getLocalPort()));
			// The failed handshake surfaces as the socket-connect message, with the IOException as
			// the cause, and the session stays closed.
			assertEquals(text("ERR_SRVCHAN_SOCKCONN"), e.getMessage());
			assertInstanceOf(IOException.class, e.getCause());
			assertTrue(session.isClosed());
			// The join is bounded, so a peer stuck in accept cannot hold up the test.
			peer.join(5000);
		}
	}
}
