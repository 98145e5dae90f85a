// Stands in for the maker's utility library (com.renlador): only what the client calls.
package com.renlador.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.crypto.Digest;

/**
 * A message digest whose work is handed on to the JDK's implementation of the same name or to a
 * Bouncy Castle digest.
 */
abstract class HandedOnDigest extends MessageDigest {

	private final MessageDigest mJdkEngine;
	private final Digest mEngine;

	/**
	 * Hands on to the JDK's implementation of the algorithm, which every Java platform provides.
	 */
	HandedOnDigest(String algorithm) {
		super(algorithm);
		try {
			mJdkEngine = MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		mEngine = null;
	}

	/**
	 * Hands on to a Bouncy Castle digest.
	 */
	HandedOnDigest(String algorithm, Digest engine) {
		super(algorithm);
		mJdkEngine = null;
		mEngine = engine;
	}

	@Override
	protected void engineUpdate(byte input) {
		if (null != mJdkEngine) {
			mJdkEngine.update(input);
		} else {
			mEngine.update(input);
		}
	}

	@Override
	protected void engineUpdate(byte[] input, int offset, int len) {
		if (null != mJdkEngine) {
			mJdkEngine.update(input, offset, len);
		} else {
			mEngine.update(input, offset, len);
		}
	}

	@Override
	protected byte[] engineDigest() {
		if (null != mJdkEngine) {
			return mJdkEngine.digest();
		}
		byte[] result = new byte[mEngine.getDigestSize()];
		// doFinal also resets the engine.
		mEngine.doFinal(result, 0);
		return result;
	}

	@Override
	protected void engineReset() {
		if (null != mJdkEngine) {
			mJdkEngine.reset();
		} else {
			mEngine.reset();
		}
	}

	@Override
	protected int engineGetDigestLength() {
		return (null != mJdkEngine) ? mJdkEngine.getDigestLength() : mEngine.getDigestSize();
	}
}
