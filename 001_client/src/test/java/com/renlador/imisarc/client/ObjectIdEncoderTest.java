package com.renlador.imisarc.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * IAObjectIdEncoder: the string length alone picks type and encoding, so each of the six
 * forms must come back to the same bytes, and any other length or a foreign character is refused.
 */
class ObjectIdEncoderTest
{
	private static byte[] id(int len)
	{
		byte[] b = new byte[len];
		for (int i = 0; i < len; i++) {
			b[i] = (byte) (i * 37 - 100);
		}
		return b;
	}

	@Test
	void everyTypeAndEncodingComesBackToTheSameBytes() throws Exception
	{
		Map<IAObjectIdType, byte[]> ids = Map.of(IAObjectIdType.ID192, id(24), IAObjectIdType.ID256, id(32));
		Map<IAObjectIdEncoding, int[]> lengths = Map.of(
				IAObjectIdEncoding.BASE16, new int[] {48, 64},
				IAObjectIdEncoding.BASE64, new int[] {32, 43},
				IAObjectIdEncoding.BASE85, new int[] {30, 40});
		for (IAObjectIdType type : IAObjectIdType.values()) {
			for (IAObjectIdEncoding encoding : IAObjectIdEncoding.values()) {
				String s = IAObjectIdEncoder.toString(ids.get(type), type, encoding);
				String what = type + "/" + encoding;
				assertEquals(lengths.get(encoding)[type.ordinal()], s.length(), what);
				assertEquals(type, IAObjectIdEncoder.getType(s), what);
				assertEquals(encoding, IAObjectIdEncoder.getEncoding(s), what);
				assertArrayEquals(ids.get(type), IAObjectIdEncoder.toBinary(s), what);
			}
		}
		// The URL alphabet: no '+', '/' or padding in the 32-byte form.
		String b64 = IAObjectIdEncoder.toString(new byte[32], 0, 32, IAObjectIdType.ID256, IAObjectIdEncoding.BASE64);
		assertEquals("A".repeat(43), b64);
		// An offset picks the bytes from the middle of a larger array.
		byte[] wide = id(30);
		assertArrayEquals(Arrays.copyOfRange(wide, 3, 27), IAObjectIdEncoder.toBinary(
				IAObjectIdEncoder.toString(wide, 3, 24, IAObjectIdType.ID192, IAObjectIdEncoding.BASE85)));
	}

	@Test
	void aWrongLengthOrCharacterIsRefused() throws Exception
	{
		// Byte count that does not fit the type.
		assertThrows(IAObjectIdEncoderException.class,
				() -> IAObjectIdEncoder.toString(id(24), IAObjectIdType.ID256, IAObjectIdEncoding.BASE16));
		assertThrows(IAObjectIdEncoderException.class,
				() -> IAObjectIdEncoder.toString(id(32), IAObjectIdType.ID192, IAObjectIdEncoding.BASE16));
		// String lengths outside the six known ones.
		assertThrows(IAObjectIdEncoderException.class, () -> IAObjectIdEncoder.toBinary("0".repeat(47)));
		assertThrows(IAObjectIdEncoderException.class, () -> IAObjectIdEncoder.getType("0".repeat(47)));
		assertThrows(IAObjectIdEncoderException.class, () -> IAObjectIdEncoder.getEncoding("0".repeat(41)));
		// Right length, foreign character, for each decoder.
		assertThrows(IAObjectIdEncoderException.class, () -> IAObjectIdEncoder.toBinary("g" + "0".repeat(47)));
		assertThrows(IAObjectIdEncoderException.class, () -> IAObjectIdEncoder.toBinary("+" + "A".repeat(42)));
		assertThrows(IAObjectIdEncoderException.class, () -> IAObjectIdEncoder.toBinary("v" + "!".repeat(29)));
		// The empty id maps to the empty array both ways.
		assertEquals(0, IAObjectIdEncoder.toBinary("").length);
		assertEquals("", IAObjectIdEncoder.toString(new byte[0], IAObjectIdType.ID256, IAObjectIdEncoding.BASE16));
	}
}
