// Stands in for the maker's utility library (com.renlador): only what the client calls.
package com.renlador.util;

import java.util.Base64;

/**
 * Conversions between bytes and text. Decoders throw {@link NumberFormatException} on text that
 * is not in their encoding; empty text decodes to an empty array.
 * <ul>
 * <li>Base16: two upper-case hex digits per byte (either case is read).</li>
 * <li>Base64 URL: the URL and file name safe alphabet of RFC 4648 without padding.</li>
 * <li>Base85: the ASCII alphabet <code>'!'..'u'</code>; each 4 bytes, read as a big-endian
 * number, give 5 digits, most significant first; a final group of n bytes (1 to 3) gives n + 1
 * digits. No <code>'z'</code> shortcut and no delimiters.</li>
 * <li>Base64: the standard alphabet of RFC 4648 with padding; white space is ignored when
 * reading.</li>
 * </ul>
 */
public final class Convert {

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	private Convert() {
	}

	/**
	 * @return The value as 8 upper-case hex digits (two's complement for negative values).
	 */
	public static String intToHex(int value) {
		char[] result = new char[8];
		for (int i = 7; 0 <= i; i--) {
			result[i] = HEX_DIGITS[value & 0xF];
			value >>>= 4;
		}
		return new String(result);
	}

	public static String bytesToBase16(byte[] b) {
		return bytesToBase16(b, 0, b.length);
	}

	public static String bytesToBase16(byte[] b, int off, int len) {
		checkRange(b, off, len);
		char[] result = new char[2 * len];
		for (int i = 0; i < len; i++) {
			int v = b[off + i] & 0xFF;
			result[2 * i] = HEX_DIGITS[v >>> 4];
			result[2 * i + 1] = HEX_DIGITS[v & 0xF];
		}
		return new String(result);
	}

	public static byte[] base16ToBytes(String s) {
		if (0 != s.length() % 2) {
			throw new NumberFormatException("Base16 text has an odd length.");
		}
		byte[] result = new byte[s.length() / 2];
		for (int i = 0; i < result.length; i++) {
			int hi = Character.digit(s.charAt(2 * i), 16);
			int lo = Character.digit(s.charAt(2 * i + 1), 16);
			if (0 > hi || 0 > lo) {
				throw new NumberFormatException("Invalid Base16 text: \"" + s + "\".");
			}
			result[i] = (byte) ((hi << 4) | lo);
		}
		return result;
	}

	public static String bytesToBase64Url(byte[] b, int off, int len) {
		checkRange(b, off, len);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(java.util.Arrays.copyOfRange(b, off, off + len));
	}

	public static byte[] base64UrlToBytes(String s) {
		try {
			return Base64.getUrlDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			NumberFormatException nfe = new NumberFormatException("Invalid Base64 URL text: \"" + s + "\".");
			nfe.initCause(e);
			throw nfe;
		}
	}

	public static String bytesToBase64(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}

	public static byte[] base64ToBytes(String s) {
		try {
			return Base64.getDecoder().decode(s.replaceAll("[ \t\r\n]", ""));
		} catch (IllegalArgumentException e) {
			NumberFormatException nfe = new NumberFormatException("Invalid Base64 text.");
			nfe.initCause(e);
			throw nfe;
		}
	}

	public static String bytesToBase85(byte[] b, int off, int len) {
		checkRange(b, off, len);
		StringBuilder result = new StringBuilder((len * 5 + 3) / 4);
		char[] digits = new char[5];
		for (int i = 0; i < len; i += 4) {
			int n = Math.min(4, len - i);
			long value = 0;
			for (int j = 0; j < 4; j++) {
				value = (value << 8) | ((j < n) ? (b[off + i + j] & 0xFF) : 0);
			}
			for (int j = 4; 0 <= j; j--) {
				digits[j] = (char) ('!' + (int) (value % 85));
				value /= 85;
			}
			result.append(digits, 0, n + 1);
		}
		return result.toString();
	}

	public static byte[] base85ToBytes(String s) {
		int len = s.length();
		if (1 == len % 5) {
			throw new NumberFormatException("Base85 text has an invalid length.");
		}
		byte[] result = new byte[len / 5 * 4 + ((0 == len % 5) ? 0 : len % 5 - 1)];
		int out = 0;
		for (int i = 0; i < len; i += 5) {
			int n = Math.min(5, len - i);
			long value = 0;
			for (int j = 0; j < 5; j++) {
				int digit = (j < n) ? s.charAt(i + j) - '!' : 84;
				if (0 > digit || 84 < digit) {
					throw new NumberFormatException("Invalid Base85 text: \"" + s + "\".");
				}
				value = value * 85 + digit;
			}
			if (0xFFFFFFFFL < value) {
				throw new NumberFormatException("Invalid Base85 text: \"" + s + "\".");
			}
			for (int j = 0; j < n - 1; j++) {
				result[out++] = (byte) (value >>> (24 - 8 * j));
			}
		}
		return result;
	}

	private static void checkRange(byte[] b, int off, int len) {
		if (0 > off || 0 > len || off + len > b.length) {
			throw new IndexOutOfBoundsException("off/len lie outside b.");
		}
	}
}
