// Stands in for the maker's utility library (com.renlador): only what the client calls.
package com.renlador.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD2 (RFC 1319, 16-byte digest), computed by the JDK's "MD2" implementation.
 */
public class MessageDigestMD2 extends MessageDigest {

	private final MessageDigest mEngine;

	public MessageDigestMD2() {
		super("MD2");
		try {
			mEngine = MessageDigest.getInstance("MD2");
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform provides MD2.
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
		return 16;
	}
}
