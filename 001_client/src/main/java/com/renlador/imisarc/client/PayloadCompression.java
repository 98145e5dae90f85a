package com.renlador.imisarc.client;

/**
 * Defines the format for compression of the object data transfer operation.
 */
enum PayloadCompression {
	/** no compression */
	REQ_G1_NO_COMPRESSION((byte) 0x00),

	/** gzip compression */
	REQ_G1_GZIP((byte) 0x08);

	private final byte mValue;

	PayloadCompression(byte value) {
		this.mValue = value;
	}

	byte value() {
		return this.mValue;
	}

	/**
	 * Only 0x00 and 0x08 are accepted; every other byte throws IllegalArgumentException rather
	 * than falling back to no compression.
	 */
	static PayloadCompression valueOf(byte value) {

		for (PayloadCompression item : PayloadCompression.values()) {
			if (value == item.value()) {
				return item;
			}
		}
		throw new IllegalArgumentException("Enum type has no constant with the specified value");
	}

}
