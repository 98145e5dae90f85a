package com.renlador.imisarc.client;

/**
 * A set of filters a retention entry shall apply to.
 */
public enum RetentionEntryFilter {
  /** Document classes. */
  CLASSES,

  /** Folders. */
  FOLDERS,

  /** Documents. */
  DOCUMENTS
} // RetentionEntryFilter
