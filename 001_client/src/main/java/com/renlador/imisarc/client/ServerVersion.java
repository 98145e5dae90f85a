package com.renlador.imisarc.client;

/**
 * Determines the archive server version.
 */
enum ServerVersion {
  UNKNOWN,

  VER_6_OR_LOWER,

  VER_7,
  VER_8,
  VER_9_0,
  VER_9_7,
  VER_9_8,
  VER_9_9,
  VER_9_10;

  /**
   * VER_MAX must name the newest constant whenever one is added.
   */
  public static final ServerVersion VER_MAX= VER_9_10;
} // ServerVersion
