// Stands in for the maker's utility library (com.renlador): only what the client calls.
package com.renlador.security;

/**
 * SHA-1 (FIPS 180-4, 20-byte digest), computed by the JDK's "SHA-1" implementation.
 */
public class MessageDigestSHA1 extends HandedOnDigest {

	public MessageDigestSHA1() {
		super("SHA-1");
	}
}
