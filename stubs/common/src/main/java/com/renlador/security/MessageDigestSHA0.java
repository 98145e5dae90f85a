// Stands in for the maker's utility library (com.renlador): only what the client calls.
package com.renlador.security;

import java.security.MessageDigest;

/**
 * SHA-0 (FIPS 180, 20-byte digest): SHA-1 without the one-bit rotation in the message
 * schedule. Neither the JDK nor Bouncy Castle provides it, so it is computed here.
 */
public class MessageDigestSHA0 extends MessageDigest {

	private static final int BLOCK_SIZE = 64;
	private static final int DIGEST_LENGTH = 20;

	private final int[] mState = new int[5];
	private final byte[] mBlock = new byte[BLOCK_SIZE];
	private final int[] mSchedule = new int[80];
	/** The number of bytes hashed so far. */
	private long mCount;

	public MessageDigestSHA0() {
		super("SHA-0");
		engineReset();
	}

	@Override
	protected void engineUpdate(byte input) {
		mBlock[(int) (mCount++ % BLOCK_SIZE)] = input;
		if (0 == mCount % BLOCK_SIZE) {
			processBlock(mBlock, 0);
		}
	}

	@Override
	protected void engineUpdate(byte[] input, int offset, int len) {
		// Top up a partly filled block, then hash whole blocks straight from the input.
		while (0 < len && 0 != mCount % BLOCK_SIZE) {
			engineUpdate(input[offset++]);
			len--;
		}
		while (BLOCK_SIZE <= len) {
			processBlock(input, offset);
			mCount += BLOCK_SIZE;
			offset += BLOCK_SIZE;
			len -= BLOCK_SIZE;
		}
		while (0 < len) {
			engineUpdate(input[offset++]);
			len--;
		}
	}

	@Override
	protected byte[] engineDigest() {
		long bitLength = mCount * 8;
		// Padding: 0x80, zeros up to 56 mod 64, then the bit length big-endian.
		engineUpdate((byte) 0x80);
		while (BLOCK_SIZE - 8 != mCount % BLOCK_SIZE) {
			engineUpdate((byte) 0);
		}
		for (int i = 7; 0 <= i; i--) {
			engineUpdate((byte) (bitLength >>> (8 * i)));
		}
		byte[] result = new byte[DIGEST_LENGTH];
		for (int i = 0; i < DIGEST_LENGTH; i++) {
			result[i] = (byte) (mState[i / 4] >>> (24 - 8 * (i % 4)));
		}
		engineReset();
		return result;
	}

	@Override
	protected void engineReset() {
		mState[0] = 0x67452301;
		mState[1] = 0xEFCDAB89;
		mState[2] = 0x98BADCFE;
		mState[3] = 0x10325476;
		mState[4] = 0xC3D2E1F0;
		mCount = 0;
	}

	@Override
	protected int engineGetDigestLength() {
		return DIGEST_LENGTH;
	}

	private void processBlock(byte[] block, int off) {
		int[] w = mSchedule;
		for (int t = 0; t < 16; t++) {
			int i = off + 4 * t;
			w[t] = ((block[i] & 0xFF) << 24) | ((block[i + 1] & 0xFF) << 16) | ((block[i + 2] & 0xFF) << 8) | (block[i + 3] & 0xFF);
		}
		for (int t = 16; t < 80; t++) {
			// SHA-1 rotates this left by one bit; SHA-0 does not.
			w[t] = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
		}
		int a = mState[0];
		int b = mState[1];
		int c = mState[2];
		int d = mState[3];
		int e = mState[4];
		for (int t = 0; t < 80; t++) {
			int f;
			int k;
			if (20 > t) {
				f = (b & c) | (~b & d);
				k = 0x5A827999;
			} else if (40 > t) {
				f = b ^ c ^ d;
				k = 0x6ED9EBA1;
			} else if (60 > t) {
				f = (b & c) | (b & d) | (c & d);
				k = 0x8F1BBCDC;
			} else {
				f = b ^ c ^ d;
				k = 0xCA62C1D6;
			}
			int temp = Integer.rotateLeft(a, 5) + f + e + k + w[t];
			e = d;
			d = c;
			c = Integer.rotateLeft(b, 30);
			b = a;
			a = temp;
		}
		mState[0] += a;
		mState[1] += b;
		mState[2] += c;
		mState[3] += d;
		mState[4] += e;
	}
}
