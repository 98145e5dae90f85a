package com.renlador.imisarc.client;

/**
 * The retention entry type.
 */
public enum RetentionEntryType {
  /** Retention policy. */
  POLICY,
  /** Information lock. */
  HOLD
} // RetentionEntryType
