package com.renlador.imisarc.client;

/**
 * Unique IDs for request messages.
 */
enum RequestId {
    /**
     * Unused request ID.
     */
    G1_UNUSED(0x0000),
    /**
     * Request IDs for connection operations.
     */
    CS_CONN_OPER(0xF000),
    /**
     * ConnectRequest.
     */
    CS_CONN_OPEN(0x1000),
    /**
     * DisconnectRequest.
     */
    CS_CONN_CLOSE(0x2000),
    /**
     * ConnInfoRequest.
     */
    CS_CONN_INFO(0x4000),
    /**
     * AuditLogRequest.
     */
    CS_AUDIT_LOG(0x6000),
    /**
     * AuditQueryRequest.
     */
    CS_AUDIT_QUERY(0x7000),
    /**
     * Request IDs for Transfer channel operations.
     */
    CS_TRANSFER(0xF0000),
    /**
     * ReadDataRequest (transfer mode).
     */
    CS_TRAN_READ(0x10000),
    /**
     * WriteDataRequest (transfer mode).
     */
    CS_TRAN_WRITE(0x20000),
    /**
     * CloseTransferRequest.
     */
    CS_TRAN_CLOSE(0x40000),
    /**
     * SeekRequest (transfer mode)
     */
    CS_TRAN_SEEK(0x80000),
    /**
     * Request IDs for object operations.
     */
    CS_OBJ_OPER(0x0FFF),
    /**
     * CreateObjectRequest.
     */
    CS_OBJ_CREATE(0x0001),
    /**
     * OpenObjectRequest.
     */
    CS_OBJ_OPEN(0x0002),
    /**
     * CloseObjectRequest.
     */
    CS_OBJ_CLOSE(0x0004),
    /**
     * ReadDataRequest (non-transfer mode).
     */
    CS_OBJ_READ(0x0008),
    /**
     * WriteDataRequest (non-transfer mode).
     */
    CS_OBJ_WRITE(0x0010),
    /**
     * UpdatePropsRequest.
     */
    CS_OBJ_UPDATE(0x0020),
    /**
     * ObjectInfoRequest.
     */
    CS_OBJ_INFO(0x0040),
    /**
     * SeekRequest.
     */
    CS_OBJ_SEEK(0x0080),
    /**
     * RemoveObjectRequest.
     */
    CS_OBJ_REMOVE(0x0100),
    /**
     * MoveObjectRequest.
     */
    CS_OBJ_MOVE(0x0200),
    /**
     * ObjectExtIdAndSizeRequest.
     */
    CS_OBJ_EXT_ID(0x0400),
    ;

    /**
     * Each group occupies its own bit range: connection IDs in 0xF000, transfer IDs in 0xF0000,
     * and object IDs as single bits within 0x0FFF. For example, CS_OBJ_MOVE 0x0200 & 0x0FFF is
     * 0x0200 while 0x0200 & 0xF000 is 0. Connection values such as 0x6000 combine bits, so they
     * are codes, not flags.
     */
    private final int mValue;

    /**
     * Constructs a new instance of the {@code RequestId} enum with a specific integer value.
     *
     * @param value - the {@code int} value associated with this enum.
     */
    RequestId(int value) {
        this.mValue = value;
    }

    /**
     * Gets the integer value associated with this enum instance.
     *
     * @return the integer value associated with this enum instance.
     */
    int value() {
        return mValue;
    }

    /**
     * Gets the enum that corresponds to a specific int value.
     *
     * @param value - value associated with the enum.
     * @return the enum referenced by its value. {@code enum.RequestId} if the matching one is found; otherwise, it throws an {@code IllegalArgumentException}.
     */
    static RequestId valueOf(int value) {
        // Linear scan over all constants. The values are distinct, so at most one constant
        // matches, and an unmatched value throws instead of returning null.
        for (RequestId requestId : RequestId.values()) {
            if (value == requestId.value())
                return requestId;
        }
        throw new IllegalArgumentException("Enum type has no constant with the specified value");
    }
}
