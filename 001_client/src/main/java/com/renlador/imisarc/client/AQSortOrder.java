package com.renlador.imisarc.client;

/**
 * Values of the order specifiers.
 */
enum AQSortOrder {

    /**
     * The first order by expression.
     */
    FIRST((byte) 0x01),

    /**
     * The second order by expression.
     */
    SECOND((byte) 0x02),

    /**
     * The third order by expression.
     */
    THIRD((byte) 0x03);

    /**
     * The enum internal value.
     */
    private final byte mValue;

    /**
     * Private constructor for enum type with internal value.
     * 
     * @param v
     *            The enum value.
     */
    private AQSortOrder(byte v) {
        // Values start at 1, one above the ordinal. FIRST has ordinal 0 and value 1.
        mValue = v;
    }

    /**
     * Gets the internal enum value.
     * 
     * @return the value
     */
    byte value() {
        return mValue;
    }

    /**
     * Finds an enum based on its internal value.
     * 
     * @param value
     *            The value to find.
     * @return The according enum object.
     */
    static AQSortOrder valueOf(byte value) {
        // A byte of 0, or anything above 3, has no constant and throws IllegalArgumentException.
        for (AQSortOrder e : AQSortOrder.values()) {
            if (value == e.value())
                return e;
        }

        throw new IllegalArgumentException("Enum type has no constant with the specified value");
    }
}
