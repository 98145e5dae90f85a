package com.renlador.imisarc.client;

/**
 * Values of the session conditions.
 */
enum AQSessCond {

    /**
     * No restriction based on the session information
     */
    SESS_NONE(0x00),

    /**
     * The archive query must be associated with the currently logged in user.
     */
    SESS_USER(0x01),

    /**
     * The archive query must originated from the computer logged in to the
     * archive.
     */
    SESS_COMP(0x02),

    /**
     * The archive query must originated from the IP address logged in to the
     * archive.
     */
    SESS_ADDR(0x03);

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
    private AQSessCond(int v) {
        // Here the values equal the ordinals, 0 to 3. Still, valueOf matches the stored value, so
        // reordering constants keeps lookups correct.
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
    static AQSessCond valueOf(int value) {
        // This overloads the generated valueOf(String). Values outside 0 to 3 throw
        // IllegalArgumentException rather than returning null.
        for (AQSessCond e : AQSessCond.values()) {
            if (value == e.value())
                return e;
        }

        throw new IllegalArgumentException("Enum type has no constant with the specified value");
    }
}
