// Stands in for the maker's utility library (com.renlador): only what the client calls.
package com.renlador.security;

/**
 * SHA-256 (FIPS 180-4, 32-byte digest), computed by the JDK's "SHA-256" implementation.
 */
public class MessageDigestSHA256 extends HandedOnDigest {

	public MessageDigestSHA256() {
		super("SHA-256");
	}
}
