// Stands in for the maker's utility library (com.renlador): only what the client calls.
package com.renlador.util;

/**
 * 32 bits of flags and small integers packed into one <code>int</code>. Single bits are
 * addressed by masks from {@link #createMask()}, small integers by sections from
 * {@link #createSection(short)}.
 */
public class BitVector32 {

	/**
	 * A run of bits that holds an integer from 0 to a maximum value.
	 */
	public static final class Section {
		private final int mMask;
		private final int mOffset;

		private Section(int mask, int offset) {
			mMask = mask;
			mOffset = offset;
		}
	}

	private int mData;

	public BitVector32(int data) {
		mData = data;
	}

	/**
	 * @return The mask of the lowest bit.
	 */
	public static int createMask() {
		return 1;
	}

	/**
	 * @return The mask of the bit above <code>previous</code> (the lowest bit for 0).
	 */
	public static int createMask(int previous) {
		return (0 == previous) ? 1 : previous << 1;
	}

	/**
	 * @return A section at the lowest bits, wide enough for values up to <code>maxValue</code>.
	 */
	public static Section createSection(short maxValue) {
		return createSection(maxValue, null);
	}

	/**
	 * @return A section right above <code>previous</code>, wide enough for values up to
	 *         <code>maxValue</code>.
	 */
	public static Section createSection(short maxValue, Section previous) {
		if (1 > maxValue) {
			throw new IllegalArgumentException("maxValue must be positive.");
		}
		int offset = (null == previous) ? 0 : previous.mOffset + Integer.bitCount(previous.mMask);
		int mask = (1 << (32 - Integer.numberOfLeadingZeros(maxValue))) - 1;
		if (32 < offset + Integer.bitCount(mask)) {
			throw new IllegalArgumentException("The section does not fit into 32 bits.");
		}
		return new Section(mask, offset);
	}

	/**
	 * @return Whether all bits of <code>mask</code> are set.
	 */
	public boolean getBit(int mask) {
		return (mData & mask) == mask;
	}

	public void setBit(int mask, boolean value) {
		mData = value ? (mData | mask) : (mData & ~mask);
	}

	public int getValue(Section section) {
		return (mData >>> section.mOffset) & section.mMask;
	}

	public void setValue(Section section, int value) {
		if (0 > value || section.mMask < value) {
			throw new IllegalArgumentException("value does not fit into the section.");
		}
		mData = (mData & ~(section.mMask << section.mOffset)) | (value << section.mOffset);
	}

	public int getData() {
		return mData;
	}
}
