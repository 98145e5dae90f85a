/*
 * Byte sub-codes for connection-info messages, with value() and valueOf(byte) converting between a
 * constant and its code.
 */
package com.renlador.imisarc.client;

enum ConnInfoSubId
{
    CINF_GLOBAL((byte)0x01),
    CINF_COMPRESSLIBNAME((byte)0x02),
    CINF_GETLIB((byte)0x03);

    ConnInfoSubId(byte value)
    {
        mValue = value;
    }

    byte value()
    {
        return mValue;
    }

    /**
     * valueOf((byte)0x03) gives CINF_GETLIB, while 0x00 or any byte above 0x03 throws
     * IllegalArgumentException.
     */
    static ConnInfoSubId valueOf(byte value)
    {
        for (ConnInfoSubId e : values())
            if (value == e.value())
                return e;

        throw new IllegalArgumentException("Enum type has no constant with the specified value");
    }

    private final byte mValue;
}
