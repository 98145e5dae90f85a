/*
 * Public key-size choices: three constants in the same order as CryptoKeySize.
 */
package com.renlador.imisarc.client;

public enum CryptographicKeySize
{
    KS128,
    KS192,
    KS256;
}
