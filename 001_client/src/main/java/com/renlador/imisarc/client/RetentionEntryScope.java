package com.renlador.imisarc.client;

/**
 * The retention scope.
 */
public enum RetentionEntryScope {
  /** Allow. */
  ALLOW,
  /** Deny. */
  DENY
} // RetentionEntryScope
