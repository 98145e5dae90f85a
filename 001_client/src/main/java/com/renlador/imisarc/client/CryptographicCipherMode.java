/*
 * Public cipher-mode choices: four constants in the same order as CryptoModeId.
 */
package com.renlador.imisarc.client;

public enum CryptographicCipherMode
{
    CBC,
    ECB,
    OFB,
    CFB;
}
