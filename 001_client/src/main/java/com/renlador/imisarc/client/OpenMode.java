package com.renlador.imisarc.client;

/**
 * Defines how the object data transfer operation is locked.
 */
enum OpenMode {
	/** Lock the object for reading. */
	OBJ_MODE_READ((byte) 0x01),

	/** Lock the object for editing. */
	OBJ_MODE_EDIT((byte) 0x02);

	private final byte mValue;

	OpenMode(byte value) {
		this.mValue = value;
	}

	byte value() {
		return this.mValue;
	}

	/**
	 * Overloads the enum's valueOf(String) with a wire-byte lookup. Only 0x01 and 0x02 map; any
	 * other byte, 0 included, throws.
	 */
	static OpenMode valueOf(byte value) {

		for (OpenMode item : OpenMode.values()) {
			if (value == item.value()) {
				return item;
			}
		}
		throw new IllegalArgumentException("Enum type has no constant with the specified value");
	}

}
