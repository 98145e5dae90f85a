// Stands in for the maker's utility library (com.renlador): only what the client calls.
package com.renlador.security.auth.srp;

import java.math.BigInteger;
import java.security.DigestException;
import java.security.MessageDigest;

import org.bouncycastle.crypto.Digest;

/**
 * The client side of SRP-6a over a group (N, g) and a hash function H, computed by Bouncy
 * Castle's SRP6Client. The forms are Bouncy Castle's, so a server built on its SRP6Server with
 * the same N, g and H matches:
 * <pre>
 *   x  = H(s | H(I | ":" | P))          s salt, I identity, P password (bytes as given)
 *   k  = H(PAD(N) | PAD(g))
 *   A  = g^a mod N                      a random; made before the salt is known
 *   u  = H(PAD(A) | PAD(B))
 *   S  = (B - k * g^x) ^ (a + u * x) mod N
 *   M1 = H(PAD(A) | PAD(B) | PAD(S))    client evidence
 *   M2 = H(PAD(A) | PAD(M1) | PAD(S))   server evidence
 *   K  = H(PAD(S))                      session key
 * </pre>
 * <code>|</code> is concatenation and PAD(v) is v as an unsigned big-endian number left-padded
 * with zeros to the byte length of N. The byte arrays exchanged (A, B, M1, M2, K) are unsigned
 * big-endian magnitudes without leading zero bytes (BigIntegers.asUnsignedByteArray), so M1 and
 * K are shorter than H's output when their hash starts with zero bytes; received arrays are read
 * as unsigned numbers. The salt is used as the bytes given.
 */
public class SRPAuthenticator {

	/**
	 * A Bouncy Castle {@link Digest} over a {@link MessageDigest}.
	 */
	static final class DigestAdapter implements Digest {
		private final MessageDigest mDigest;

		DigestAdapter(MessageDigest digest) {
			mDigest = digest;
		}

		@Override
		public String getAlgorithmName() {
			return mDigest.getAlgorithm();
		}

		@Override
		public int getDigestSize() {
			return mDigest.getDigestLength();
		}

		@Override
		public void update(byte in) {
			mDigest.update(in);
		}

		@Override
		public void update(byte[] in, int inOff, int len) {
			mDigest.update(in, inOff, len);
		}

		@Override
		public int doFinal(byte[] out, int outOff) {
			try {
				return mDigest.digest(out, outOff, out.length - outOff);
			} catch (DigestException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void reset() {
			mDigest.reset();
		}
	}

	private final Digest mDigest;
	private final BigInteger mN;
	private final BigInteger mG;

	/**
	 * @param digest The hash function H (its digest length must be known).
	 * @param N      The group's safe prime.
	 * @param g      The group's generator.
	 */
	public SRPAuthenticator(MessageDigest digest, BigInteger N, BigInteger g) {
		mDigest = new DigestAdapter(digest);
		mN = N;
		mG = g;
	}

	/**
	 * Starts an authentication: makes the private value a and the public key A.
	 *
	 * @param identity The user name bytes (I).
	 * @param password The password bytes (P).
	 */
	public SRPClientContext createClientContext(byte[] identity, byte[] password) {
		return new SRPClientContext(mDigest, mN, mG, identity, password);
	}
}
