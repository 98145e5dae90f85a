// Stands in for the maker's utility library (com.renlador): only what the client calls.
package com.renlador.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 (FIPS 180-4, 32-byte digest), computed by the JDK's "SHA-256" implementation.
 */
public class MessageDigestSHA256 extends MessageDigest {

	private final MessageDigest mEngine;

	public MessageDigestSHA256() {
		super("SHA-256");
		try {
			mEngine = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform provides SHA-256.
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected void engineUpdate(byte input) {
		mEngine.update(input);
	}

	@Override
	protected void engineUpdate(byte[] input, int offset, int len) {
		mEngine.update(input, offset, len);
	}

	@Override
	protected byte[] engineDigest() {
		return mEngine.digest();
	}

	@Override
	protected void engineReset() {
		mEngine.reset();
	}

	@Override
	protected int engineGetDigestLength() {
		return 32;
	}
}
