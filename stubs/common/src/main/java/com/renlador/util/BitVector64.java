// Stands in for the maker's utility library (com.renlador): only what the client calls.
package com.renlador.util;

/**
 * 64 bits of flags and small integers packed into one <code>long</code>. Single bits are
 * addressed by masks from {@link #createMask()}, small integers by sections from
 * {@link #createSection(int)}.
 */
public class BitVector64 {

	/**
	 * A run of bits that holds an integer from 0 to a maximum value.
	 */
	public static final class Section {
		private final long mMask;

		private Section(long mask) {
			mMask = mask;
		}
	}

	private long mData;

	public BitVector64(long data) {
		mData = data;
	}

	/**
	 * @return The mask of the lowest bit.
	 */
	public static long createMask() {
		return 1L;
	}

	/**
	 * @return The mask of the bit above <code>previous</code> (the lowest bit for 0).
	 */
	public static long createMask(long previous) {
		return (0L == previous) ? 1L : previous << 1;
	}

	/**
	 * @return A section at the lowest bits, wide enough for values up to <code>maxValue</code>.
	 */
	public static Section createSection(int maxValue) {
		if (1 > maxValue) {
			throw new IllegalArgumentException("maxValue must be positive.");
		}
		long mask = (1L << (32 - Integer.numberOfLeadingZeros(maxValue))) - 1L;
		return new Section(mask);
	}

	/**
	 * @return Whether all bits of <code>mask</code> are set.
	 */
	public boolean getBit(long mask) {
		return (mData & mask) == mask;
	}

	public void setBit(long mask, boolean value) {
		mData = value ? (mData | mask) : (mData & ~mask);
	}

	public void setValue(Section section, int value) {
		if (0 > value || section.mMask < value) {
			throw new IllegalArgumentException("value does not fit into the section.");
		}
		mData = (mData & ~section.mMask) | value;
	}

	public long getData() {
		return mData;
	}
}
