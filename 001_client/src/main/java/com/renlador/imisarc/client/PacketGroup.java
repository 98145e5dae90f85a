package com.renlador.imisarc.client;

/**
 * Defines the ID of a packet group (range of IDs that a specific client
 * application may use to send requests to the server).
 */
enum PacketGroup {

	REQ_GROUP_0, REQ_GROUP_1;

	/**
	 * Matches on ordinal, so byte 0 is REQ_GROUP_0. Reordering the constants changes what each
	 * byte means.
	 */
	static PacketGroup valueOf(byte value) {

		for (PacketGroup item : PacketGroup.values()) {
			if (value == item.ordinal()) {
				return item;
			}
		}
		throw new IllegalArgumentException("Enum type has no constant with the specified value");
	}
}
