// Stands in for the maker's utility library (com.renlador): only what the client calls.
package com.renlador.security.auth.srp;

/**
 * An SRP step failed: a value from the server is invalid, or a step is out of order.
 */
public class SRPAuthException extends Exception {

	private static final long serialVersionUID = 4182603361245950727L;

	public SRPAuthException(String message) {
		super(message);
	}

	public SRPAuthException(String message, Throwable cause) {
		super(message, cause);
	}
}
