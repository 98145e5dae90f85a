// Stands in for the maker's utility library (com.renlador): only what the client calls.
package com.renlador.security;

/**
 * MD2 (RFC 1319, 16-byte digest), computed by the JDK's "MD2" implementation.
 */
public class MessageDigestMD2 extends HandedOnDigest {

	public MessageDigestMD2() {
		super("MD2");
	}
}
