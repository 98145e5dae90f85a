package com.renlador.imisarc.client;

/**
 * Values 0 to 9 equal the ordinals. UNKNOWN is 0, and each other constant's value follows bit-size
 * order.
 */
enum AuthSrpGroup {

	/**
     * A non-existing/unknown group.
     */
    UNKNOWN(0),

    /**
     * 512 bits.
     */
    BIT_512(1),

    /**
     * 768 bits.
     */
    BIT_768(2),

    /**
     * 1024 bits.
     */
    BIT_1024(3),

    /**
     * 1536 bits.
     */
    BIT_1536(4),

    /**
     * 2048 bits.
     */
    BIT_2048(5),

    /**
     * 3072 bits.
     */
    BIT_3072(6),

    /**
     * 4096 bits.
     */
    BIT_4096(7),

    /**
     * 6144 bits.
     */
    BIT_6144(8),

    /**
     * 8192 bits.
     */
    BIT_8192(9);

	/**
	 * The enum internal value.
	 */
	private final int mValue;

	/**
	 * Private constructor for enum type with internal value.
	 * 
	 * @param v
	 *            The enum value.
	 */
	private AuthSrpGroup(int v) {
		mValue = v;
	}

	/**
	 * Gets the internal enum value.
	 * 
	 * @return the value
	 */
	int value() {
		return mValue;
	}

	/**
	 * Finds an enum based on its internal value.
	 * 
	 * @param value
	 *            The value to find.
	 * @return The according enum object.
	 */
	static AuthSrpGroup valueOf(int value) {
		// Values outside 0 to 9 throw IllegalArgumentException rather than returning null or
		// UNKNOWN.
		for (AuthSrpGroup e : values()) {
			if (value == e.value()) {
				return e;
			}
		}

		throw new IllegalArgumentException("Enum type has no constant with the specified value"); //$NON-NLS-1$
	}
}
