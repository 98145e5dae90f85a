// Stands in for the maker's utility library (com.renlador): only what the client calls.
package com.renlador.security;

import java.security.MessageDigest;

import org.bouncycastle.crypto.digests.TigerDigest;

/**
 * Tiger (24-byte digest), computed by Bouncy Castle's {@link TigerDigest}.
 */
public class MessageDigestTiger extends MessageDigest {

	private final TigerDigest mEngine = new TigerDigest();

	public MessageDigestTiger() {
		super("Tiger");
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
		byte[] result = new byte[mEngine.getDigestSize()];
		// doFinal also resets the engine.
		mEngine.doFinal(result, 0);
		return result;
	}

	@Override
	protected void engineReset() {
		mEngine.reset();
	}

	@Override
	protected int engineGetDigestLength() {
		return 24;
	}
}
