package com.renlador.imisarc.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.Test;

/**
 * The first exchange of connectionOpen (CS_CONN_OPEN) against a fake server on 127.0.0.1 that
 * answers each connection's first record as the test says: a response whose rLen does not fit
 * SConnOpenRsp, or a server check whose digest is (or is not) tampered with.
 */
class HandshakeTest
{
	private static String text(String key)
	{
		return IACResourceBundle.getInstance().getString(key);
	}

	/** Answers the first record of at most two connections with the same bytes. */
	private static final class FakeServer implements AutoCloseable
	{
		final ServerSocket mSocket = new ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"));
		final List<Integer> mSubIds = Collections.synchronizedList(new ArrayList<>());
		final List<Socket> mPeers = Collections.synchronizedList(new ArrayList<>());
		final Thread mThread;

		FakeServer(byte[] reply) throws IOException
		{
			mSocket.setSoTimeout(10000);
			mThread = new Thread(() -> {
				try {
					for (int i = 0; i < 2; i++) {
						Socket peer = mSocket.accept();
						mPeers.add(peer);
						DataInputStream in = new DataInputStream(peer.getInputStream());
						byte[] len = new byte[4];
						in.readFully(len);
						byte[] record = new byte[ByteBuffer.wrap(len).order(ByteOrder.LITTLE_ENDIAN).getInt() - 4];
						in.readFully(record);
						mSubIds.add((int) record[4]);
						peer.getOutputStream().write(reply);
						peer.getOutputStream().flush();
					}
				} catch (IOException e) {
					// Closed by the test, or the client stopped after one connection.
				}
			});
			mThread.start();
		}

		@Override
		public void close() throws Exception
		{
			mSocket.close();
			for (Socket peer : mPeers) {
				peer.close();
			}
			mThread.join(10000);
		}
	}

	/** SConnOpenRsp: rLen, W = CS_CONN_OPEN, subId, version, platform, length, rsv2, data. */
	private static byte[] serverCheck(int rLen, int length, byte[] data)
	{
		ByteBuffer b = ByteBuffer.allocate(Math.max(rLen, 23)).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(rLen).putInt(RequestId.CS_CONN_OPEN.value()).put(ConnOpenSubId.COPN_SERVERCHK.value());
		b.putInt(1).putInt(Platform.IAPLT_UNKNOWN.value()).putInt(length).putShort((short) 0);
		b.put(data, 0, Math.min(data.length, Math.max(0, rLen - 23)));
		return Arrays.copyOf(b.array(), rLen);
	}

	private static byte[] serverAuth(boolean tampered) throws Exception
	{
		IAServerProtection p = new IAServerProtection();
		byte[] auth = new byte[IAServerProtection.MAX_AUTHSIZE];
		p.generateAuth(auth);
		auth = Arrays.copyOf(auth, p.getAuthLength());
		if (tampered) {
			auth[auth.length - 1] ^= 1;
		}
		return serverCheck(23 + auth.length, p.getMessageLength(), auth);
	}

	private static Throwable authenticate(FakeServer server, IASessionOptions options) throws Exception
	{
		IASession session = new IASession();
		session.open("127.0.0.1", server.mSocket.getLocalPort(), options);
		try {
			return assertThrows(Exception.class, session::authenticate);
		} finally {
			session.close();
		}
	}

	@Test
	void aResponseWithAWrongRLenIsRefusedAfterTheRetry() throws Exception
	{
		// 16 is neither the legacy 9 nor at least the 23-byte header.
		try (FakeServer server = new FakeServer(serverCheck(16, 0, new byte[0]))) {
			Throwable e = authenticate(server, null);
			assertEquals(IAClientException.class, e.getClass());
			assertEquals(text("ERR_SRVCHAN_CONNAUTH"), e.getMessage());
			assertEquals(text("ERR_SRVCHAN_INVSRVRSP_RLEN"), e.getCause().getMessage());
			// COPN_CLIENT9REQ first, then COPN_CLIENTREQ on a new connection.
			assertEquals(List.of(7, 1), server.mSubIds);
		}
	}

	@Test
	void aTamperedServerDigestIsRefused() throws Exception
	{
		try (FakeServer server = new FakeServer(serverAuth(true))) {
			Throwable e = authenticate(server, null);
			assertEquals(text("ERR_SRVCHAN_CONNAUTH"), e.getMessage());
			assertEquals(text("ERR_SRVCHAN_NOTAUTHENTIC"), e.getCause().getMessage());
			assertEquals(List.of(7, 1), server.mSubIds);
		}
		// The same block untampered passes the check: the client goes on to the login, which
		// here stops for want of a pre-shared key.
		IASessionOptions psk = new IASessionOptions();
		psk.setAuthenticationType(AuthenticationType.PRE_SHARED_KEY);
		try (FakeServer server = new FakeServer(serverAuth(false))) {
			Throwable e = authenticate(server, psk);
			assertEquals(LoginException.class, e.getClass());
			assertEquals(text("ERR_AUTH_NOPRESHAREDKEY"), e.getMessage());
			assertEquals(List.of(7), server.mSubIds);
		}
	}
}
