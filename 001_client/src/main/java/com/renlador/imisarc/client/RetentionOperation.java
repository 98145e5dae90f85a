package com.renlador.imisarc.client;

/**
 * A retention operation.
 */
public enum RetentionOperation {
  /** Rollback changes. */
  ABORT,
  /** Commit changes. */
  COMMIT
} // RetentionOperation
