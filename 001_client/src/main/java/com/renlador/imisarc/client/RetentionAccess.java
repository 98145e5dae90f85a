package com.renlador.imisarc.client;

/**
 * Specifies an open retention access mode for an object document content.
 */
public enum RetentionAccess {
    /**
     * Specifies an access mode to a pre-archived retention document content typically opened as read-only.
     */
    OPEN_READ_ONLY,
    /**
     * Specifies an access mode to a newly created archived retention document content.
     */
    OPEN_READ_WRITE
}
