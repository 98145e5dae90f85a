package com.renlador.imisarc.client;

/**
 * Defines the format for flattening and compressing the object payload of the
 * data transfer operation.
 */
enum PayloadFormat {
	/**
	 * Represents raw data transfer of items as byte chunks.
	 */
	REQ_G1_RAW,

	/**
	 * Represents data transfer of items in XML format.
	 */
	REQ_G1_XML;

	/**
	 * Matches on ordinal: 0 is REQ_G1_RAW, 1 is REQ_G1_XML. Inserting or reordering constants
	 * shifts these codes.
	 */
	static PayloadFormat valueOf(byte value) {

		for (PayloadFormat item : PayloadFormat.values()) {
			if (value == item.ordinal()) {
				return item;
			}
		}
		throw new IllegalArgumentException("Enum type has no constant with the specified value");
	}
}
