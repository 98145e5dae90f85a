// Stands in for the maker's utility library (com.renlador): only what the client calls.
package com.renlador.util;

/**
 * Array helpers.
 */
public final class Arrays {

	private Arrays() {
	}

	/**
	 * Compares two byte arrays element by element as signed values; a shorter array that is a
	 * prefix of the other sorts first, and null sorts before any array.
	 *
	 * @return A negative number, zero or a positive number as <code>a</code> is less than, equal
	 *         to or greater than <code>b</code>.
	 */
	public static int compare(byte[] a, byte[] b) {
		return java.util.Arrays.compare(a, b);
	}
}
