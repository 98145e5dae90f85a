package com.renlador.imisarc.client;

/**
 * Specifies the type of a generated report.
 */
public enum ReportType {
    /**
     * Specifies a generated report which contains auditing information for changes applied on an object or document.
     */
    ENTITY_COMMIT,
    /**
     * Specifies a generated report which contains auditing information for move history changes applied on an object or document.
     */
    ENTITY_MOVE,
    /**
     * Specifies a generated report which contains auditing information for status history changes applied on an object or document.
     */
    ENTITY_STATUS,
    /**
     * Specifies a generated report which contains auditing information for security class history changes applied on an object or document.
     */
    ENTITY_SECURITY_CLASS
}
