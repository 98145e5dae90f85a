package com.renlador.imisarc.client;

/**
 * The retention entry operation.
 */
public enum RetentionEntryOperation {
  /** Append entry. */
  ADD,
  /** Update entry. */
  UPDATE,
  /** Delete entry. */
  REMOVE
} // RetentionEntryOperation
