/*
 * Byte codes for the two close steps, the client request and the server acknowledgement.
 */
package com.renlador.imisarc.client;

enum CloseStatus
{
    CCLS_CLIENTREQ((byte)0x01),
    CCLS_SERVERACK((byte)0x02);

    CloseStatus(byte value)
    {
        mValue = value;
    }

    byte value()
    {
        return mValue;
    }

    /**
     * Compares raw bytes, so valueOf((byte)0x02) yields CCLS_SERVERACK and any byte other than
     * 0x01 or 0x02 throws.
     */
    static CloseStatus valueOf(byte value)
    {
        for (CloseStatus e : values())
            if (value == e.value())
                return e;

        throw new IllegalArgumentException("Enum type has no constant with the specified value");
    }

    private final byte mValue;
}
