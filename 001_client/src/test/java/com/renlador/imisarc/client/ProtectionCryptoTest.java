/*
 * Checks two pieces of the client's crypto against independent references built from JDK digests
 * and ciphers, Bouncy Castle digests and MessageDigestSHA0. For IAServerProtection, the test works
 * out which digest a message should select, and confirms that the auth block is the message bytes
 * followed by that digest. For IACryptoService, AES output is decrypted with a JDK cipher under
 * the expected hashed key and IV, and two services set up from the same context must read each
 * other's traffic. A service that was never initialized must refuse all three operations with the
 * same message.
 */
package com.renlador.imisarc.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renlador.security.MessageDigestSHA0;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD4Digest;
import org.bouncycastle.crypto.digests.TigerDigest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * IAServerProtection (the message picks the digest; the block is message then digest) and
 * IACryptoService (key and IV derivation, the peer's way back, use before initialization).
 */
class ProtectionCryptoTest
{
	/**
	 * Every service here is initialized with these bytes, and the expected AES key is a hash of
	 * them, so changing them changes every expected key.
	 */
	private static final byte[] KEY = "pre-shared key".getBytes(StandardCharsets.UTF_8);
	/**
	 * The expected CBC IV is the SHA-1 of these bytes, cut to 16 bytes.
	 */
	private static final byte[] IV = "client msg|server msg".getBytes(StandardCharsets.UTF_8);
	// Two blocks: the channel pads the data to the block size itself (SConnOpenExReq.getAuthData).
	private static final byte[] DATA = "thirty-two bytes of session data".getBytes(StandardCharsets.UTF_8);

	/**
	 * Expected messages are looked up in the client's resource bundle, so the assertions follow
	 * the bundle text instead of hard-coded strings.
	 */
	private static String text(String key)
	{
		return IACResourceBundle.getInstance().getString(key);
	}

	/**
	 * Builds the expected auth block: Arrays.copyOf grows a to the full length with zero bytes,
	 * and arraycopy then puts b into that tail.
	 */
	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/**
	 * Runs a Bouncy Castle digest over the whole input; the output size comes from the digest
	 * itself, for example 24 bytes for Tiger.
	 */
	private static byte[] bc(Digest d, byte[] in)
	{
		d.update(in, 0, in.length);
		byte[] out = new byte[d.getDigestSize()];
		d.doFinal(out, 0);
		return out;
	}

	/**
	 * Feeds the whole message to a new IAServerProtection and reads back the block it builds;
	 * getAuthData must report that it filled the full getAuthLength bytes.
	 */
	private static byte[] authBlock(byte[] message) throws Exception
	{
		IAServerProtection p = new IAServerProtection();
		p.digestMessage(message, message.length);
		byte[] out = new byte[p.getAuthLength()];
		assertEquals(out.length, p.getAuthData(out));
		return out;
	}

	@Test
	void theMessageSelectsTheDigest() throws Exception
	{
		// sum(m[i] * (i % 4)) % 4 is 0, 1, 2 and 3 for these: MD2, MD4, MD5, SHA-0.
		byte[] md2 = "ACAA".getBytes(StandardCharsets.US_ASCII);
		// Worked case: the bytes are 0x41, 0x40, 0x41, 0x41 with weights 0, 1, 2, 3, so the sum is
		// 64 + 130 + 195 = 389, and 389 % 4 = 1 selects MD4.
		byte[] md4 = "A@AA".getBytes(StandardCharsets.US_ASCII);
		byte[] md5 = "AAAA".getBytes(StandardCharsets.US_ASCII);
		byte[] sha0 = "ABAA".getBytes(StandardCharsets.US_ASCII);
		// Each expected block is the message followed by a reference digest computed outside
		// IAServerProtection.
		assertArrayEquals(concat(md2, MessageDigest.getInstance("MD2").digest(md2)), authBlock(md2));
		assertArrayEquals(concat(md4, bc(new MD4Digest(), md4)), authBlock(md4));
		assertArrayEquals(concat(md5, MessageDigest.getInstance("MD5").digest(md5)), authBlock(md5));
		assertArrayEquals(concat(sha0, new MessageDigestSHA0().digest(sha0)), authBlock(sha0));

		// A byte above 0x7f makes the sum negative: no engine.
		IAServerProtectionException e = assertThrows(IAServerProtectionException.class,
				() -> new IAServerProtection().digestMessage(new byte[] {0x41, (byte) 0xff}, 2));
		// Here the sum is 1 · (byte) 0xff = -1, and Java's % keeps the sign, so the remainder is
		// -1, which selects none of the four digests.
		assertEquals(text("ERR_SRVPROT_NOMDENGINE"), e.getMessage());

		// A generated block is a message of 15..141 bytes followed by the digest of that message.
		IAServerProtection p = new IAServerProtection();
		// A buffer of MAX_AUTHSIZE bytes fits any generated block, whatever length the random
		// message turns out to have.
		byte[] block = new byte[IAServerProtection.MAX_AUTHSIZE];
		p.generateAuth(block);
		int len = p.getMessageLength();
		assertTrue(15 <= len && len <= 141, "message length " + len);
		// Only the message part is kept; rebuilding its block with authBlock must give the
		// generated block's leading getAuthLength bytes, which shows that the generated digest is
		// the one the message selects.
		byte[] message = Arrays.copyOf(block, len);
		assertArrayEquals(Arrays.copyOf(block, p.getAuthLength()), authBlock(message));
	}

	/**
	 * Sets only mode, key size and block size; every other context field keeps its default.
	 */
	private static CryptoContext context(CryptoModeId mode, CryptoKeySize keySize, CryptoBlockSize blockSize)
	{
		CryptoContext c = new CryptoContext();
		c.setModeId(mode);
		c.setKeySize(keySize);
		c.setBlockSize(blockSize);
		return c;
	}

	@Test
	void authDataIsAesUnderTheHashedKeyAndIv() throws Exception
	{
		// The IV is SHA-1 of the IV bytes cut to 16 bytes, one AES block.
		byte[] iv = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(IV), 16);
		// SHA-1 is cut to the block size; Tiger and SHA-256 give the whole digest as the key.
		Object[][] cases = {
			{CryptoKeySize.CRYPTO_KS_128, Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(KEY), 16)},
			{CryptoKeySize.CRYPTO_KS_192, bc(new TigerDigest(), KEY)},
			{CryptoKeySize.CRYPTO_KS_256, MessageDigest.getInstance("SHA-256").digest(KEY)},
		};
		// A new service for each key size, so nothing from an earlier case carries over.
		for (Object[] c : cases) {
			IACryptoService service = new IACryptoService();
			service.initializeCryptoContext(context(CryptoModeId.CRYPTO_MODE_CBC, (CryptoKeySize) c[0], CryptoBlockSize.CRYPTO_BS_128), KEY, IV);
			// DATA is exactly two 16-byte blocks, so decrypting with NoPadding must return it
			// unchanged.
			byte[] sealed = service.authTransform(DATA);
			Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
			aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec((byte[]) c[1], "AES"), new IvParameterSpec(iv));
			// The key size is the failure message, so a failure names the case.
			assertArrayEquals(DATA, aes.doFinal(sealed), c[0].toString());
		}
	}

	@Test
	void trafficEncryptedByOneServiceIsDecryptedByItsPeer() throws Exception
	{
		// OFB with a 256-bit key and 128-bit blocks, a different mode from the CBC used for auth
		// data.
		CryptoContext ofb = context(CryptoModeId.CRYPTO_MODE_OFB, CryptoKeySize.CRYPTO_KS_256, CryptoBlockSize.CRYPTO_BS_128);
		IACryptoService client = new IACryptoService();
		IACryptoService peer = new IACryptoService();
		// Both sides get the same context, key and IV, so each derives the same key and IV.
		client.initializeCryptoContext(ofb, KEY, IV);
		peer.initializeCryptoContext(ofb, KEY, IV);
		byte[] sealed = client.trafficEncrypt(DATA, 0, DATA.length);
		// Checks that encryption really changed the bytes, so a pass-through would not meet the
		// round trip.
		assertFalse(Arrays.equals(DATA, sealed));
		assertArrayEquals(DATA, peer.trafficDecrypt(sealed, 0, sealed.length));
	}

	@Test
	void useBeforeInitializationIsRefused() throws Exception
	{
		// No initializeCryptoContext call, so the service has no key or IV.
		IACryptoService fresh = new IACryptoService();
		for (Executable use : new Executable[] {
				() -> fresh.authTransform(DATA),
				() -> fresh.trafficEncrypt(DATA, 0, DATA.length),
				() -> fresh.trafficDecrypt(DATA, 0, DATA.length)}) {
			// All three entry points must throw IACryptoServiceException with the same bundle
			// message.
			assertEquals(text("ERR_CRYPTOSERVICE_INIT"), assertThrows(IACryptoServiceException.class, use).getMessage());
		}
	}
}
