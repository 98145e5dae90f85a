/*
 * Integer codes for cipher algorithms; AES, code 0x01, is the only constant, so valueOf accepts 1
 * and throws IllegalArgumentException on every other value.
 */
package com.renlador.imisarc.client;

enum CryptoAlgorithmId
{
    CRYPTO_AID_AES(0x01);

    CryptoAlgorithmId(int value)
    {
        mValue = value;
    }

    int value()
    {
        return mValue;
    }

    static CryptoAlgorithmId valueOf(int value)
    {
        for (CryptoAlgorithmId e : values())
            if (value == e.value())
                return e;

        throw new IllegalArgumentException("Enum type has no constant with the specified value");
    }

    private final int mValue;
}
