// Stands in for the maker's utility library (com.renlador): only what the client calls.
package com.renlador.security;

import org.bouncycastle.crypto.digests.TigerDigest;

/**
 * Tiger (24-byte digest), computed by Bouncy Castle's {@link TigerDigest}.
 */
public class MessageDigestTiger extends HandedOnDigest {

	public MessageDigestTiger() {
		super("Tiger", new TigerDigest());
	}
}
