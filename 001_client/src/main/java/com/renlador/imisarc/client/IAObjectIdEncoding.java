package com.renlador.imisarc.client;

/**
 * IAObjectIdEncoder infers each encoding from its distinct string lengths.
 */
public enum IAObjectIdEncoding {
    /**
     * The Base16 (hex) encoding.
     */
    BASE16,

    /**
     * The Base64 (url) encoding.
     */
    BASE64,

    /**
     * The Base85 (ASCII) encoding.
     */
    BASE85;
}
