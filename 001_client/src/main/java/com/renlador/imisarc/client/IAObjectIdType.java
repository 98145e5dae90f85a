package com.renlador.imisarc.client;

/**
 * IAObjectIdEncoder.toString requires 24 bytes for ID192, 32 for ID256.
 */
public enum IAObjectIdType {
    /**
     * This specifies that a 192 bit (24-byte, 48-hex digit) object identifier will be used.
     */
    ID192,

    /**
     * This specifies that a 256 bit (32-byte, 64-hex digit) object identifier will be used.
     */
    ID256;
}
