/*
 * Mutable set of cipher parameters plus key bytes. A new context starts with key type NONE, AES,
 * CBC, the first key-size and block-size codes, and empty key data. The setters replace each
 * setting independently, and toString describes every setting but the key.
 */
package com.renlador.imisarc.client;

import com.renlador.annotation.NotNull;
import com.renlador.annotation.Nullable;

final class CryptoContext {
    public CryptoContext() {
        mKeyType = CryptoKeyType.CRYPTO_KT_NONE;
        mKeySize = CryptoKeySize.CRYPTO_KS_128;
        mAlgorithmId = CryptoAlgorithmId.CRYPTO_AID_AES;
        mModeId = CryptoModeId.CRYPTO_MODE_CBC;
        mBlockSize = CryptoBlockSize.CRYPTO_BS_128;
        // Key data starts empty, never null, which keeps the @NotNull getter's promise.
        mKeyData = new byte[0];
    }

    public CryptoKeyType getKeyType() {
        return mKeyType;
    }

    /**
     * The setters take any value, including null, which toString would then print as null.
     */
    public void setKeyType(CryptoKeyType value) {
        mKeyType = value;
    }

    public CryptoAlgorithmId getAlgorithmId() {
        return mAlgorithmId;
    }

    public void setAlgorithmId(CryptoAlgorithmId value) {
        mAlgorithmId = value;
    }

    public CryptoKeySize getKeySize() {
        return mKeySize;
    }

    public void setKeySize(CryptoKeySize value) {
        mKeySize = value;
    }

    public CryptoModeId getModeId() {
        return mModeId;
    }

    public void setModeId(CryptoModeId value) {
        mModeId = value;
    }

    public CryptoBlockSize getBlockSize() {
        return mBlockSize;
    }

    public void setBlockSize(CryptoBlockSize value) {
        mBlockSize = value;
    }

    @NotNull
    public byte[] getKeyData() {
        return mKeyData;
    }

    public void setKeyData(@Nullable byte[] value) {
        // Clones the input so the caller's later writes do not change the key; null becomes an
        // empty array.
        mKeyData = (null == value) ? new byte[0] : value.clone();
    }

    @Override
    public String toString() {
        // A fresh context prints CRYPTO_KT_NONE, CRYPTO_KS_128, CRYPTO_AID_AES, CRYPTO_MODE_CBC,
        // CRYPTO_BS_128, and the key bytes are always left out.
        StringBuilder buffer = new StringBuilder();

        buffer.append(getKeyType());
        buffer.append(", ");
        buffer.append(getKeySize());
        buffer.append(", ");
        buffer.append(getAlgorithmId());
        buffer.append(", ");
        buffer.append(getModeId());
        buffer.append(", ");
        buffer.append(getBlockSize());

        return buffer.toString();
    }

    /*------------------------------------------------
     * private members
     ------------------------------------------------*/
    private CryptoKeyType mKeyType;
    private CryptoKeySize mKeySize;
    private CryptoAlgorithmId mAlgorithmId;
    private CryptoModeId mModeId;
    private CryptoBlockSize mBlockSize;
    private byte[] mKeyData;
}
