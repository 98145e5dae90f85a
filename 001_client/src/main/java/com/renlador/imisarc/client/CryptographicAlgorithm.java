/*
 * Public algorithm choice; AES is its only constant, and it carries no numeric code.
 */
package com.renlador.imisarc.client;

public enum CryptographicAlgorithm
{
    AES;
}
