/*
 * Byte sub-codes for the steps of opening a connection, including a zero-valued COPN_INVALID.
 */
package com.renlador.imisarc.client;

enum ConnOpenSubId
{
    COPN_INVALID((byte)0x00),
    COPN_CLIENTREQ((byte)0x01),
    COPN_SERVERCHK((byte)0x02),
    COPN_CLIENTREQ2((byte)0x03),
    COPN_CLIENTDENY((byte)0x04),
    COPN_CLIENTACK2((byte)0x05),
    COPN_CLIAUTH((byte)0x06),
    COPN_CLIENT9REQ((byte)0x07),
    COPN_CLIENTACK((byte)0x08),
    COPN_CLIENTLOCK((byte)0x09),
    /**
     * Codes jump here from 0x09 to 0x10 and then to 0x20, so bytes 0x0A to 0x0F match no constant
     * and valueOf throws on them.
     */
    COPN_SERVERACK((byte)0x10),
    COPN_CALEXCEED((byte)0x20);

    ConnOpenSubId(byte value)
    {
        mValue = value;
    }

    byte value()
    {
        return mValue;
    }

    /**
     * valueOf((byte)0x00) returns COPN_INVALID rather than throwing, since zero is a listed code.
     */
    static ConnOpenSubId valueOf(byte value)
    {
        for (ConnOpenSubId e : values())
            if (value == e.value())
                return e;

        throw new IllegalArgumentException("Enum type has no constant with the specified value");
    }

    private final byte mValue;
}
