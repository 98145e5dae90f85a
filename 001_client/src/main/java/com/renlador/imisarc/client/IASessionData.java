package com.renlador.imisarc.client;

/**
 * Session specific data.
 * 
 *
 */
final class IASessionData
{
	//
	// CONSTANTS
	//
	public static final int SIZEOF = 4 + 4;

	//
	// MEMBERS
	//
	// The current number of IAObject instances that exist
	// on the server that are in read/only mode
	private int mObjectCountRO;
	// The current number of IAObject instances that exist
	// on the server that are in read/write mode
	private int mObjectCountRW;


	//
	// ACCESSORS
	//

	/**
	 * Get the current number of IAObject instances
	 * in read/only mode.
	 */
	public int getObjectCountRO() {
		return mObjectCountRO;
	}
	/**
	 * Set the current number of IAObject instances
	 * in read/only mode.
	 */
	public void setObjectCountRO(int value) {
		mObjectCountRO = value;
	}
	/**
	 * Get the current number of IAObject instances
	 * in read/write mode.
	 */
	public int getObjectCountRW() {
		return mObjectCountRW;
	}
	/**
	 * Set the current number of IAObject instances
	 * in read/write mode.
	 */
	public void setObjectCountRW(int value) {
		mObjectCountRW = value;
	}
}
