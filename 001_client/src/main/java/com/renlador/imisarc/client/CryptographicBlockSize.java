/*
 * Public block-size choice with the single constant BS128 and no numeric code.
 */
package com.renlador.imisarc.client;

public enum CryptographicBlockSize
{
    BS128;
}
