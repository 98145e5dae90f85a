/*
 * Integer codes for key types; CRYPTO_KT_NONE has code 0x00 and is the key type a new
 * CryptoContext starts with.
 */
package com.renlador.imisarc.client;

enum CryptoKeyType
{
    CRYPTO_KT_NONE(0x00),
    CRYPTO_KT_PSK(0x01),
    CRYPTO_KT_SRP6A(0x02),
    CRYPTO_KT_LDAP(0x03),
    CRYPTO_KT_KRB5TGS(0x04);

    CryptoKeyType(int value)
    {
        mValue = value;
    }

    int value()
    {
        return mValue;
    }

    /**
     * valueOf(4) gives CRYPTO_KT_KRB5TGS, while 5 or any negative value throws
     * IllegalArgumentException.
     */
    static CryptoKeyType valueOf(int value)
    {
        for (CryptoKeyType e : values())
            if (value == e.value())
                return e;

        throw new IllegalArgumentException("Enum type has no constant with the specified value");
    }

    private final int mValue;
}
