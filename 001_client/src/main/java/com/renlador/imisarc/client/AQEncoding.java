package com.renlador.imisarc.client;

/**
 * Values of the signature encoding property.
 */
enum AQEncoding {

    /**
     * Indicates that the encoding is Base16 (hex).
     */
    BASE16((byte) 0x01),

    /**
     * Indicates that the encoding is Base64.
     */
    BASE64((byte) 0x02),

    /**
     * Indicates that the encoding is Base85.
     */
    BASE85((byte) 0x03);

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
    private AQEncoding(byte v) {
        // Stored values start at 1, so they differ from the ordinals. BASE16 has ordinal 0 but
        // value 1.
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
    static AQEncoding valueOf(byte value) {
        // Linear search over three constants. An unknown byte, such as 0, throws instead of
        // returning null.
        for (AQEncoding e : AQEncoding.values()) {
            if (value == e.value())
                return e;
        }

        throw new IllegalArgumentException("Enum type has no constant with the specified value");
    }
}
