/*
 * Access modes for an object; IAObject refuses input under WRITE and output under READ.
 */
package com.renlador.imisarc.client;

public enum IAObjectAccess {
    READ,
    WRITE,
    READ_WRITE;
}
