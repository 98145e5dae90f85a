/*
 * Integer codes 0x01 to 0x03 for key sizes, with CRYPTO_KS_128 as the CryptoContext default.
 */
package com.renlador.imisarc.client;

enum CryptoKeySize
{
    CRYPTO_KS_128(0x01),
    CRYPTO_KS_192(0x02),
    CRYPTO_KS_256(0x03);

    CryptoKeySize(int value)
    {
        mValue = value;
    }

    int value()
    {
        return mValue;
    }

    /**
     * valueOf(3) gives CRYPTO_KS_256, while 0 or 4 throws IllegalArgumentException.
     */
    static CryptoKeySize valueOf(int value)
    {
        for (CryptoKeySize e : values())
            if (value == e.value())
                return e;

        throw new IllegalArgumentException("Enum type has no constant with the specified value");
    }

    private final int mValue;
}
