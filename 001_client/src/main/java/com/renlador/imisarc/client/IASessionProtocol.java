package com.renlador.imisarc.client;

/**
 * Enum ordinals follow declaration order, so reordering these constants changes their ordinals.
 */
public enum IASessionProtocol
{
	UNKNOWN,      ///< Unknown protocol.
	UNSECURED,    ///< Unsecured protocol.
	SECURED       ///< Secured protocol.

}
