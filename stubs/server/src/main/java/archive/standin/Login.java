// Stands in for the archive server: the connection open and the log-in of one connection.
package archive.standin;

import com.renlador.security.MessageDigestMD2;
import com.renlador.security.MessageDigestMD4;
import com.renlador.security.MessageDigestSHA0;
import com.renlador.security.MessageDigestSHA1;
import com.renlador.security.MessageDigestSHA256;
import com.renlador.security.MessageDigestTiger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.agreement.srp.SRP6Server;
import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups;
import org.bouncycastle.crypto.agreement.srp.SRP6Util;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.params.SRP6GroupParameters;
import org.bouncycastle.util.BigIntegers;

/**
 * The CS_CONN_OPEN records of one connection: the
 * server-protection exchange, the authentication methods (SRP-6a, LDAP-style credentials checked
 * against the data file's users, the pre-shared key, a Kerberos service ticket when the stand-in
 * has a keytab) and SConnOpenEx with its crypto.
 */
final class Login
{
	// Sub ids (ConnOpenSubId).
	private static final int CLIENTREQ = 1;
	private static final int SERVERCHK = 2;
	private static final int CLIENTREQ2 = 3;
	private static final int CLIENTDENY = 4;
	private static final int CLIAUTH = 6;
	private static final int CLIENTLOCK = 9;
	private static final int CLIENT9REQ = 7;
	private static final int SERVERACK = 0x10;

	// Authentication types (AuthType) and the method bits of SConnAuthGetMethRsp.
	private static final int AUTH_SRP6A = 1;
	private static final int AUTH_GETMETH = 2;
	private static final int AUTH_LDAP = 3;
	private static final int AUTH_KRB5TGS = 4;
	private static final int METHOD_PSK = 1 << 2;
	private static final int METHOD_SRP6A = 1 << 3;
	private static final int METHOD_LDAP = 1 << 4;
	private static final int METHOD_KRB5TGS = 1 << 5;

	// Key types (CryptoKeyType).
	private static final int KEY_PSK = 1;
	private static final int KEY_SRP6A = 2;
	private static final int KEY_LDAP = 3;
	private static final int KEY_KRB5TGS = 4;

	/**
	 * The size of a refused SConnOpenExRsp: the client decrypts the bytes from 13 on before it
	 * looks at the sub id, so they are one whole cipher block.
	 */
	private static final int OPENEX_REFUSAL = 13 + 16;

	/** The answer to COPN_CLIENT9REQ: a 9.10 server. */
	private static final int SERVER_VERSION = 7;
	/** The SRP-6a group asked for when the client's group is not one the stand-in knows. */
	private static final int SRP_RETRY_GROUP = 5;

	private final Connection mConn;
	private final ServerState mState;
	private final SecureRandom mRandom = new SecureRandom();
	private byte[] mClientMessage;
	private byte[] mServerMessage;
	private SRP6Server mSrp;
	private BigInteger mSrpA;
	private String mPendingUser;
	private int mKeyType;
	private byte[] mKey;

	Login(Connection conn)
	{
		mConn = conn;
		mState = conn.getState();
	}

	/**
	 * Answers one CS_CONN_OPEN record; null means the connection is to be closed.
	 */
	Rec handle(Rec r) throws IOException
	{
		switch (r.u8(8)) {
			case CLIENT9REQ:
			case CLIENTREQ:
				return open(r);
			case CLIAUTH:
				switch (r.i32(9)) {
					case AUTH_GETMETH:
						return authRsp(0, AUTH_GETMETH, METHOD_SRP6A | METHOD_LDAP | (hasPsk() ? METHOD_PSK : 0) | ((null != mState.getKerberos()) ? METHOD_KRB5TGS : 0), 0, null);
					case AUTH_SRP6A:
						return (1 == r.i32(13)) ? srpStage1(r) : srpStage2(r);
					case AUTH_LDAP:
						return ldap(r);
					case AUTH_KRB5TGS:
						return krb5tgs(r);
					default:
						return deny(25);
				}
			case CLIENTREQ2:
				return openEx(r);
			default:
				return null;
		}
	}

	/**
	 * SConnOpenReq: checks the client's message and digest, answers with a message and digest of
	 * the server's own.
	 */
	private Rec open(Rec r) throws IOException
	{
		int length = r.i32(17);
		byte[] data = r.tail(23);
		if (15 > length || length > data.length) {
			return null;
		}
		byte[] message = Arrays.copyOf(data, length);
		byte[] digest = digest(message);
		if (null == digest || data.length < length + digest.length || !Arrays.equals(digest, Arrays.copyOfRange(data, length, length + digest.length))) {
			return null;
		}
		mClientMessage = message;
		mServerMessage = new byte[15 + mRandom.nextInt(127)];
		for (int i = 0; i < mServerMessage.length; i++) {
			mServerMessage[i] = (byte) ('A' + mRandom.nextInt(26));
		}
		byte[] serverDigest = digest(mServerMessage);
		return Rec.make(23 + mServerMessage.length + serverDigest.length, Rec.CONN_OPEN)
			.u8(8, SERVERCHK).i32(9, SERVER_VERSION).i32(13, 0).i32(17, mServerMessage.length)
			.bytes(23, mServerMessage).bytes(23 + mServerMessage.length, serverDigest);
	}

	/**
	 * The digest that the server-protection rule picks for a message: by the sum of
	 * message[i]·(i % 4) mod 4, 0 MD2, 1 MD4, 2 MD5, 3 SHA-0; null for a negative sum.
	 */
	static byte[] digest(byte[] message)
	{
		int sum = 0;
		for (int i = 0; i < message.length; i++) {
			sum += message[i] * (i % 4);
			sum %= 4;
		}
		MessageDigest md;
		switch (sum) {
			case 0:
				md = new MessageDigestMD2();
				break;
			case 1:
				md = new MessageDigestMD4();
				break;
			case 2:
				try {
					md = MessageDigest.getInstance("MD5");
				}
				catch (GeneralSecurityException e) {
					throw new IllegalStateException(e);
				}
				break;
			case 3:
				md = new MessageDigestSHA0();
				break;
			default:
				return null;
		}
		return md.digest(message);
	}

	/**
	 * SRP-6a stage 1: user‖NUL‖A in; salt and B out, from the user's password in the data file.
	 */
	private Rec srpStage1(Rec r)
	{
		int group = r.i32(17);
		SRP6GroupParameters params = srpGroup(group);
		if (null == params) {
			return authRsp(-16, AUTH_SRP6A, 1, SRP_RETRY_GROUP, null);
		}
		byte[] data = r.tail(21);
		int nul = indexOf(data, 0);
		if (0 >= nul) {
			return deny(25);
		}
		byte[] identity = Arrays.copyOf(data, nul);
		String user = new String(identity, StandardCharsets.UTF_8);
		String password = mState.getPassword(user);
		if (null == password) {
			return deny(25);
		}
		if (mState.isLocked(user)) {
			return lock(25);
		}
		byte[] salt = mState.randomBytes(16);
		BigInteger x = SRP6Util.calculateX(new SHA512Digest(), params.getN(), salt, identity, password.getBytes(StandardCharsets.UTF_8));
		BigInteger v = params.getG().modPow(x, params.getN());
		mSrp = new SRP6Server();
		mSrp.init(params, v, new SHA512Digest(), mRandom);
		byte[] b = BigIntegers.asUnsignedByteArray(mSrp.generateServerCredentials());
		mSrpA = new BigInteger(1, Arrays.copyOfRange(data, nul + 1, data.length));
		mPendingUser = mState.getAccount(user);
		return authRsp(0, AUTH_SRP6A, 1, group, concat(lengthPrefixed(salt), lengthPrefixed(b)));
	}

	/**
	 * SRP-6a stage 2: M1 in; M2 and the authData XML out, or a denial for a wrong password.
	 */
	private Rec srpStage2(Rec r)
	{
		if (null == mSrp) {
			return deny(25);
		}
		SRP6Server srp = mSrp;
		mSrp = null;
		byte[] m2;
		try {
			srp.calculateSecret(mSrpA);
			if (!srp.verifyClientEvidenceMessage(new BigInteger(1, r.tail(21)))) {
				return deny(25);
			}
			m2 = BigIntegers.asUnsignedByteArray(srp.calculateServerEvidenceMessage());
			mKeyType = KEY_SRP6A;
			mKey = BigIntegers.asUnsignedByteArray(srp.calculateSessionKey());
		}
		catch (CryptoException e) {
			return deny(25);
		}
		byte[] xml = authXml(mPendingUser).getBytes(StandardCharsets.UTF_8);
		return authRsp(0, AUTH_SRP6A, 2, r.i32(17), concat(lengthPrefixed(m2), lengthPrefixed(xml)));
	}

	/**
	 * LDAP-style credentials: user NUL password NUL, checked against the data file's users.
	 */
	private Rec ldap(Rec r)
	{
		byte[] data = r.tail(21);
		int nul = indexOf(data, 0);
		if (0 >= nul) {
			return deny(25);
		}
		byte[] userBin = Arrays.copyOf(data, nul);
		int end = indexOf(data, nul + 1);
		byte[] passBin = Arrays.copyOfRange(data, nul + 1, (0 > end) ? data.length : end);
		String user = new String(userBin, Charset.defaultCharset());
		String password = mState.getPassword(user);
		if (null == password || !Arrays.equals(passBin, password.getBytes(StandardCharsets.UTF_8))) {
			return deny(25);
		}
		if (mState.isLocked(user)) {
			return lock(25);
		}
		mKeyType = KEY_LDAP;
		mKey = concat(userBin, passBin);
		mPendingUser = mState.getAccount(user);
		return authRsp(0, AUTH_LDAP, 0, 0, authXml(mPendingUser).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A Kerberos service ticket: user NUL, u16 ticket length, the first token of the client's GSS
	 * context. The ticket's user (its principal name without the realm) logs in; the key of
	 * SConnOpenEx is the user bytes as sent followed by the token.
	 */
	private Rec krb5tgs(Rec r)
	{
		Kerberos kerberos = mState.getKerberos();
		byte[] data = r.tail(21);
		int nul = indexOf(data, 0);
		if (null == kerberos || 0 >= nul || data.length < nul + 3) {
			return deny(25);
		}
		int length = (data[nul + 1] & 0xFF) | (data[nul + 2] & 0xFF) << 8;
		if (data.length < nul + 3 + length) {
			return deny(25);
		}
		byte[] token = Arrays.copyOfRange(data, nul + 3, nul + 3 + length);
		String user = kerberos.accept(token);
		if (null == user) {
			return deny(25);
		}
		if (mState.isLocked(user)) {
			return lock(25);
		}
		mKeyType = KEY_KRB5TGS;
		mKey = concat(Arrays.copyOf(data, nul), token);
		mPendingUser = mState.getAccount(user);
		return authRsp(0, AUTH_KRB5TGS, 0, 0, authXml(mPendingUser).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * SConnOpenExReq: decrypts the tail with the key of the log-in, checks the IV material and
	 * answers SERVERACK with the audit flag, the I/O block count and the authData XML.
	 */
	private Rec openEx(Rec r)
	{
		int keyType = r.i32(9);
		String user = mPendingUser;
		byte[] key;
		switch (keyType) {
			case KEY_PSK:
				key = hasPsk() ? mState.getElement("psk", null).getTextContent().trim().getBytes(StandardCharsets.UTF_8) : null;
				user = null;
				break;
			case KEY_SRP6A:
			case KEY_LDAP:
			case KEY_KRB5TGS:
				key = (keyType == mKeyType) ? mKey : null;
				break;
			default:
				key = null;
				break;
		}
		if (null == key || null == mServerMessage) {
			return deny(OPENEX_REFUSAL);
		}

		Cipher cipher;
		byte[] tail;
		try {
			cipher = cipher(Cipher.DECRYPT_MODE, r.i32(17), r.i32(21), key);
			tail = cipher.doFinal(r.tail(45));
		}
		catch (GeneralSecurityException | RuntimeException e) {
			return deny(OPENEX_REFUSAL);
		}
		byte[] ivMaterial = concat(mClientMessage, mServerMessage);
		// The client sends the IV material's length in one byte, so only its low 8 bits.
		if (tail.length < 1 + ivMaterial.length || (byte) ivMaterial.length != tail[0] || !Arrays.equals(ivMaterial, Arrays.copyOfRange(tail, 1, 1 + ivMaterial.length))) {
			return deny(OPENEX_REFUSAL);
		}

		// The strings that follow: user, computer and application names in UTF-16LE, the address in UTF-8.
		int off = 1 + ivMaterial.length;
		String[] strings = new String[4];
		for (int i = 0; i < 4; i++) {
			if (0 == r.u8(37 + i)) {
				continue;
			}
			int end = off;
			if (3 == i) {
				while (end < tail.length && 0 != tail[end]) {
					end++;
				}
				strings[i] = new String(tail, off, end - off, StandardCharsets.UTF_8);
			}
			else {
				while (end + 1 < tail.length && (0 != tail[end] || 0 != tail[end + 1])) {
					end += 2;
				}
				strings[i] = new String(tail, off, end - off, StandardCharsets.UTF_16LE);
			}
			off = end + 2;
		}
		// Who holds the pre-shared key logs in as the data file's user that it names.
		if (KEY_PSK == keyType) {
			user = (null == strings[0] || null == mState.getPassword(strings[0])) ? null : mState.getAccount(strings[0]);
		}
		if (null == user) {
			return deny(OPENEX_REFUSAL);
		}
		if (mState.isLocked(user)) {
			return lock(OPENEX_REFUSAL);
		}

		int blocks = r.u8(43);
		mConn.loggedIn(user, strings[1], strings[3], blocks);
		// The client decrypts the bytes from 13 on in place, so they are made a whole number of
		// cipher blocks by trailing blanks after the XML.
		byte[] xml = authXml(user).getBytes(StandardCharsets.UTF_8);
		byte[] sealed = new byte[(8 + xml.length + 15) / 16 * 16];
		Arrays.fill(sealed, 8 + xml.length, sealed.length, (byte) ' ');
		sealed[4] = (byte) (Boolean.parseBoolean(mState.getSetting("auditRequired", "false")) ? 1 : 0);
		sealed[5] = (byte) blocks;
		sealed[6] = (byte) r.u8(44);
		sealed[7] = 1;
		System.arraycopy(xml, 0, sealed, 8, xml.length);
		try {
			sealed = cipher(Cipher.ENCRYPT_MODE, r.i32(17), r.i32(21), key).doFinal(sealed);
		}
		catch (GeneralSecurityException | RuntimeException e) {
			return deny(OPENEX_REFUSAL);
		}
		return Rec.make(13 + sealed.length, Rec.CONN_OPEN).u8(8, SERVERACK).i32(9, 0).bytes(13, sealed);
	}

	/**
	 * The AES transform of IACryptoService for the given key size and mode ids: the key
	 * is SHA-1 (cut to 128 bits), Tiger or SHA-256 of the key material, the IV SHA-1 of the
	 * IV material (client message ‖ server message) cut to the AES block, no padding.
	 */
	private Cipher cipher(int opmode, int keySize, int mode, byte[] keyMaterial) throws GeneralSecurityException
	{
		MessageDigest md = (1 == keySize) ? new MessageDigestSHA1() : (2 == keySize) ? new MessageDigestTiger() : new MessageDigestSHA256();
		byte[] hash = md.digest(keyMaterial);
		byte[] aesKey = Arrays.copyOf(hash, (20 == hash.length) ? 16 : hash.length);
		String[] modes = {null, "CBC", "ECB", "OFB", "CFB"};
		Cipher cipher = Cipher.getInstance("AES/" + modes[mode] + "/NoPadding");
		if (2 == mode) {
			cipher.init(opmode, new SecretKeySpec(aesKey, "AES"));
		}
		else {
			byte[] iv = Arrays.copyOf(new MessageDigestSHA1().digest(concat(mClientMessage, mServerMessage)), 16);
			cipher.init(opmode, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
		}
		return cipher;
	}

	private boolean hasPsk()
	{
		return null != mState.getElement("psk", null);
	}

	/**
	 * The authData XML: a G1 response holding the session info (capabilities, root rights,
	 * hierarchy delimiters, account) and the service info (version, name).
	 */
	String authXml(String user)
	{
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><rsp v=\"1\"><au v=\"1\" id=\"0\">"
			+ "<si ca=\"" + Long.toUnsignedString(Long.decode(mState.getSetting("capabilities", "0")))
			+ "\" er=\"" + Long.toUnsignedString(Long.decode(mState.getSetting("rootRights", "0")))
			+ "\" cd=\"" + xml(mState.getSetting("classDelimiter", "/"))
			+ "\" fd=\"" + xml(mState.getSetting("folderDelimiter", "/"))
			+ "\" dd=\"" + xml(mState.getSetting("documentDelimiter", "/"))
			+ "\" dn=\"" + xml(user) + "\"/>"
			+ "<svc vi=\"" + Long.decode(mState.getSetting("serviceVersion", "0"))
			+ "\" msg=\"" + xml(mState.getSetting("serviceName", "")) + "\"/></au></rsp>";
	}

	static String xml(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * The common CLIAUTH response: status, type, p1, p2 and data.
	 */
	private static Rec authRsp(int status, int type, int p1, int p2, byte[] data)
	{
		Rec rsp = Rec.make(25 + ((null == data) ? 0 : data.length), Rec.CONN_OPEN).u8(8, CLIAUTH).i32(9, status).i32(13, type).i32(17, p1).i32(21, p2);
		return (null == data) ? rsp : rsp.bytes(25, data);
	}

	private static Rec deny(int size)
	{
		return Rec.make(size, Rec.CONN_OPEN).u8(8, CLIENTDENY).i32(9, -1);
	}

	private static Rec lock(int size)
	{
		return Rec.make(size, Rec.CONN_OPEN).u8(8, CLIENTLOCK).i32(9, -1);
	}

	/** The 512- and 768-bit groups (safe primes, generator 2) that the client knows besides RFC 5054's. */
	private static final SRP6GroupParameters GROUP_512 = new SRP6GroupParameters(new BigInteger(
		"B24D970570855966BDC4F5857FCBBB34715AC403AB1FA27ED77B83652C43B88E"
		+ "89B9282402DC57DCC621F994F2BE74CE5F1DB7E78BEB87793113BC4F553763FF", 16), BigInteger.TWO);
	private static final SRP6GroupParameters GROUP_768 = new SRP6GroupParameters(new BigInteger(
		"B113F95B3364B8802EBB8845D8B870D966EC90D2FD74EE829E35110FD939629C"
		+ "3A633EAA42AB79F9C305A0BAAE712AB340A1A08AEE6870727A3F9AF6ADA4BBE7"
		+ "38D575F068B6F01D7F659A85CD868E4677BA2F0C7B240F5FC151E7C7348EED1F", 16), BigInteger.TWO);

	/**
	 * The group of an AuthSrpGroup value (the larger ones are RFC 5054's); null for an unknown one.
	 */
	private static SRP6GroupParameters srpGroup(int group)
	{
		switch (group) {
			case 1:
				return GROUP_512;
			case 2:
				return GROUP_768;
			case 3:
				return SRP6StandardGroups.rfc5054_1024;
			case 4:
				return SRP6StandardGroups.rfc5054_1536;
			case 5:
				return SRP6StandardGroups.rfc5054_2048;
			case 6:
				return SRP6StandardGroups.rfc5054_3072;
			case 7:
				return SRP6StandardGroups.rfc5054_4096;
			case 8:
				return SRP6StandardGroups.rfc5054_6144;
			case 9:
				return SRP6StandardGroups.rfc5054_8192;
			default:
				return null;
		}
	}

	private static int indexOf(byte[] data, int from)
	{
		for (int i = from; i < data.length; i++) {
			if (0 == data[i]) {
				return i;
			}
		}
		return -1;
	}

	private static byte[] lengthPrefixed(byte[] b)
	{
		byte[] result = new byte[2 + b.length];
		result[0] = (byte) b.length;
		result[1] = (byte) (b.length >> 8);
		System.arraycopy(b, 0, result, 2, b.length);
		return result;
	}

	private static byte[] concat(byte[] a, byte[] b)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(a);
		out.writeBytes(b);
		return out.toByteArray();
	}
}
