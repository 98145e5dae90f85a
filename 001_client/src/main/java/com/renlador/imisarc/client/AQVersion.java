package com.renlador.imisarc.client;

/**
 * Values of the version indicator property.
 */
enum AQVersion {

    /**
     * First private version of the crypted archive query interface.
     */
    VERSION_0((byte) 0x0),

    /**
     * Second private version of the crypted archive query interface.
     */
    VERSION_1((byte) 0x1);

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
    private AQVersion(byte v) {
        // Values equal the ordinals, 0 and 1. Lookups use the stored value, not the ordinal.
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
    static AQVersion valueOf(byte value) {
        // Any byte other than 0 or 1 throws IllegalArgumentException instead of returning null.
        for (AQVersion e : AQVersion.values()) {
            if (value == e.value())
                return e;
        }

        throw new IllegalArgumentException("Enum type has no constant with the specified value");
    }
}
