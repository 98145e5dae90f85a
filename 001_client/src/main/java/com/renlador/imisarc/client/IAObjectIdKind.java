package com.renlador.imisarc.client;

/**
 * IAObjectOptions starts with INTERNAL; setIdKind accepts any value.
 */
public enum IAObjectIdKind {
    /**
     * Unknown.
     */
    UNKNOWN,

    /**
     * Internal (derived from binary).
     */
    INTERNAL,

    /**
     * External (externally provided).
     */
    EXTERNAL;
}
