// Stands in for the maker's utility library (com.renlador): only what the client calls.
package com.renlador.security;

import org.bouncycastle.crypto.digests.MD4Digest;

/**
 * MD4 (RFC 1320, 16-byte digest), computed by Bouncy Castle's {@link MD4Digest}.
 */
public class MessageDigestMD4 extends HandedOnDigest {

	public MessageDigestMD4() {
		super("MD4", new MD4Digest());
	}
}
