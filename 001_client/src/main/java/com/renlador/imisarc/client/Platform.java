/*
 * Ties each IMIS platform to an int code; valueOf(int) scans values() in declaration order and
 * returns the first constant whose code matches.
 */
package com.renlador.imisarc.client;

/**
 * Identifies an IMIS platform.
 */
enum Platform {

	IAPLT_UNKNOWN(0), // unknown platform
	IAPLT_JAVA_14(0x00800000),
	IAPLT_JAVA_15(0x00800004);

	private final int mValue;

	Platform(int value) {
		this.mValue = value;
	}

	int value() {
		return this.mValue;
	}

	static Platform valueOf(int value) {

		for (Platform item : Platform.values()) {
			if (value == item.value()) {
				return item;
			}
		}
		// Reached only when no constant carries the code, so an unlisted code is rejected rather
		// than mapped to IAPLT_UNKNOWN.
		throw new IllegalArgumentException("Enum type has no constant with the specified value");
	}
}
