// Stands in for the maker's utility library (com.renlador): only what the client calls.
package com.renlador.security.auth.srp;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.agreement.srp.SRP6Client;
import org.bouncycastle.crypto.agreement.srp.SRP6Util;
import org.bouncycastle.util.BigIntegers;

/**
 * One SRP-6a authentication on the client side, in the order: {@link #getPublicKey()},
 * {@link #setSalt(byte[])}, {@link #setServerPublicKey(byte[])}, {@link #generateEvidence()},
 * {@link #validate(byte[])}, {@link #getSessionKey()}. The forms are listed at
 * {@link SRPAuthenticator}.
 */
public class SRPClientContext {

	/**
	 * Bouncy Castle's client, with A made before the salt is known (its own
	 * generateClientCredentials needs the salt first).
	 */
	private static final class Client extends SRP6Client {

		Client(Digest digest, BigInteger N, BigInteger g) {
			init(N, g, digest, new SecureRandom());
			a = selectPrivateValue();
			A = g.modPow(a, N);
		}

		void setX(byte[] salt, byte[] identity, byte[] password) {
			x = SRP6Util.calculateX(digest, N, salt, identity, password);
		}

		BigInteger validatePublicValue(BigInteger value) throws CryptoException {
			return SRP6Util.validatePublicValue(N, value);
		}

		boolean hasX() {
			return null != x;
		}

		BigInteger getA() {
			return A;
		}
	}

	private final Client mClient;
	private final byte[] mIdentity;
	private final byte[] mPassword;
	private BigInteger mServerPublicKey;

	SRPClientContext(Digest digest, BigInteger N, BigInteger g, byte[] identity, byte[] password) {
		mClient = new Client(digest, N, g);
		mIdentity = identity.clone();
		mPassword = password.clone();
	}

	/**
	 * @return A, to be sent to the server.
	 */
	public byte[] getPublicKey() {
		return BigIntegers.asUnsignedByteArray(mClient.getA());
	}

	/**
	 * Takes the user's salt from the server and derives x from it.
	 */
	public void setSalt(byte[] salt) {
		mClient.setX(salt, mIdentity, mPassword);
	}

	/**
	 * Takes the server's public key B.
	 *
	 * @throws SRPAuthException If B mod N is 0.
	 */
	public void setServerPublicKey(byte[] key) throws SRPAuthException {
		BigInteger B = new BigInteger(1, key);
		try {
			mServerPublicKey = mClient.validatePublicValue(B);
		} catch (CryptoException e) {
			throw new SRPAuthException("Invalid server public key.", e);
		}
	}

	/**
	 * Computes the shared secret S and the client evidence M1.
	 *
	 * @return M1, to be sent to the server.
	 * @throws SRPAuthException If the salt or the server public key has not been set.
	 */
	public byte[] generateEvidence() throws SRPAuthException {
		if (!mClient.hasX() || null == mServerPublicKey) {
			throw new SRPAuthException("The salt and the server public key must be set first.");
		}
		try {
			mClient.calculateSecret(mServerPublicKey);
			return BigIntegers.asUnsignedByteArray(mClient.calculateClientEvidenceMessage());
		} catch (CryptoException e) {
			throw new SRPAuthException("Cannot compute the client evidence.", e);
		}
	}

	/**
	 * Checks the server evidence M2.
	 *
	 * @return Whether M2 proves that the server knows the password verifier.
	 * @throws SRPAuthException If the client evidence has not been generated.
	 */
	public boolean validate(byte[] serverEvidence) throws SRPAuthException {
		try {
			return mClient.verifyServerEvidenceMessage(new BigInteger(1, serverEvidence));
		} catch (CryptoException e) {
			throw new SRPAuthException("Cannot check the server evidence.", e);
		}
	}

	/**
	 * @return The session key K.
	 * @throws SRPAuthException If the server evidence has not been validated.
	 */
	public byte[] getSessionKey() throws SRPAuthException {
		try {
			return BigIntegers.asUnsignedByteArray(mClient.calculateSessionKey());
		} catch (CryptoException e) {
			throw new SRPAuthException("Cannot compute the session key.", e);
		}
	}
}
