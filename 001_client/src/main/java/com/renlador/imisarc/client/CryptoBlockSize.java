/*
 * Integer codes 0x01 to 0x03 for cipher block sizes, with value() and valueOf(int) converting
 * between a constant and its code.
 */
package com.renlador.imisarc.client;

enum CryptoBlockSize
{
    CRYPTO_BS_128(0x01),
    CRYPTO_BS_192(0x02),
    CRYPTO_BS_256(0x03);

    CryptoBlockSize(int value)
    {
        mValue = value;
    }

    int value()
    {
        return mValue;
    }

    /**
     * valueOf(2) gives CRYPTO_BS_192, while 0 or 4 throws IllegalArgumentException.
     */
    static CryptoBlockSize valueOf(int value)
    {
        for (CryptoBlockSize e : values())
            if (value == e.value())
                return e;

        throw new IllegalArgumentException("Enum type has no constant with the specified value");
    }

    private final int mValue;
}
