/*
 * Integer codes 0x01 to 0x04 for cipher modes; CBC, code 0x01, is the mode a new CryptoContext
 * starts with.
 */
package com.renlador.imisarc.client;

enum CryptoModeId
{
    CRYPTO_MODE_CBC(0x01),
    CRYPTO_MODE_ECB(0x02),
    CRYPTO_MODE_OFB(0x03),
    CRYPTO_MODE_CFB(0x04);

    CryptoModeId(int value)
    {
        mValue = value;
    }

    int value()
    {
        return mValue;
    }

    /**
     * valueOf(3) gives CRYPTO_MODE_OFB, while 0 or 5 throws IllegalArgumentException.
     */
    static CryptoModeId valueOf(int value)
    {
        for (CryptoModeId e : values())
            if (value == e.value())
                return e;

        throw new IllegalArgumentException("Enum type has no constant with the specified value");
    }

    private final int mValue;
}
