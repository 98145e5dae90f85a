package com.renlador.imisarc.client;

/**
 * Defines the IMIS data type of a property.
 */
public enum PropertyType {

	/**
	 * Codes are explicit, so constants may be reordered, but the numbers themselves must stay
	 * fixed. Codes 26 to 30 are unassigned.
	 */
	UNKNOWN(0), // unknown property type
	DIRECTORY_ENTITY(1),
	BOOL(2),
	INT8(3), // 1 byte
	UINT8(4), // 1 byte
	INT16(5), // 2 bytes
	UINT16(6), // 2 bytes
	INT32(7), // 4 bytes
	UINT32(8), // 4 bytes
	INT64(9), // 8 bytes
	UINT64(10), // 8 bytes
	INT128(11), // 16 bytes
	UINT128(12), // 16 bytes
	DOUBLE(13), // 8 bytes
	DATE(14), // date
	TIME(15), // time
	DATE_TIME(16), // date (+time)
	STRINGMAX(17), // String of ANY length
	STRING10(18), // String of 10
	STRING20(19), // String of 20
	STRING30(20), // String of 30
	STRING40(21), // String of 40
	STRING50(22), // String of 50
	STRING100(23), // String of 100
	STRING200(24), // String of 200
	ENTITY_REFERENCE(25),
	DECIMAL1(31), // decimal, 1 digit precision
	DECIMAL2(32), // decimal, 2 digit precision
	DECIMAL3(33), // decimal, 3 digit precision
	DECIMAL4(34), // decimal, 4 digit precision
	DECIMAL5(35), // decimal, 5 digit precision
	DECIMAL6(36), // decimal, 6 digit precision
	DECIMAL7(37), // decimal, 7 digit precision
	DECIMAL8(38), // decimal, 8 digit precision
	DECIMAL9(39), // decimal, 9 digit precision
	DECIMAL10(40), // decimal, 10 digit precision
	BINARY(41),
	FILE(42);

	private final int mValue;

	PropertyType(int value) {
		this.mValue = value;
	}

	int value() {
		return this.mValue;
	}

	/**
	 * A code with no constant, such as 26 to 30, throws IllegalArgumentException; it does not map
	 * to UNKNOWN. Only 0 maps to UNKNOWN.
	 */
	static PropertyType valueOf(int value) {

		for (PropertyType item : PropertyType.values()) {
			if (value == item.value()) {
				return item;
			}
		}
		throw new IllegalArgumentException("Enum type has no constant with the specified value");
	}
}
