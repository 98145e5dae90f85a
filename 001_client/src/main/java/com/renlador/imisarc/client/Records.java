package com.renlador.imisarc.client;

import com.renlador.io.LittleEndianDataInputStream;
import com.renlador.io.LittleEndianDataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.function.IntFunction;

/**
 * Request and response records of the binary server protocol.
 * <p>
 * All values are little-endian and packed. Every record starts with its total length (rLen, u32) followed by the
 * id word W (u32), except SAuditQueryRsp, which has no id word. W holds the request id in bits 0-19, the G1 format
 * in bits 20-21, the packet group in bits 22-23, the G1 compression in bits 24-27, the short id flag in bit 28 and
 * the 64-bit offset flag in bit 29. A record is a header of fixed size followed by a tail of rLen minus the header
 * size bytes.
 * <p>
 * Requests write exactly getSize() bytes: the header, then the first bytes of the tail, zero-extended when the tail
 * is shorter. Responses read rLen and then rLen - 4 bytes. read() returns false when rLen is not acceptable for the
 * record, or does not agree with the record's length field; the bytes of the record are consumed in that case too,
 * unless rLen is below 4. Responses that carry a status also accept the 12-byte error form {rLen, W, status}.
 */
final class Records
{

	// ****************************************** Constants ******************************************

	private static final int ID_MASK = 0xFFFFF;	// Request id bits of the id word.
	private static final int FORMAT_SHIFT = 20;	// G1 format bits of the id word.
	private static final int GROUP_SHIFT = 22;	// Packet group bits of the id word.
	private static final int COMPRESSION_SHIFT = 24;	// G1 compression bits of the id word.
	private static final int SHORT_ID_SHIFT = 28;	// Short id (ID192) flag of the id word.
	private static final int BITS64_SHIFT = 29;	// 64-bit offset flag of the id word.
	private static final int ERROR_FORM_SIZE = 12;	// Size of the error form {rLen, W, status}.
	private static final int ID_SIZE = 33;		// Size of a binary object id field.

	// SRP-6a groups: safe primes N = 2q + 1 (q prime) with a generator of the large subgroup.
	// 512 and 768 bits were generated for this client, the others are the groups of RFC 5054 appendix A.

	static final PrimeNumber SRP6A_GROUP_512 = new PrimeNumber(new BigInteger(
			"B24D970570855966BDC4F5857FCBBB34715AC403AB1FA27ED77B83652C43B88E" +
			"89B9282402DC57DCC621F994F2BE74CE5F1DB7E78BEB87793113BC4F553763FF", 16), BigInteger.valueOf(2));
	static final PrimeNumber SRP6A_GROUP_768 = new PrimeNumber(new BigInteger(
			"B113F95B3364B8802EBB8845D8B870D966EC90D2FD74EE829E35110FD939629C" +
			"3A633EAA42AB79F9C305A0BAAE712AB340A1A08AEE6870727A3F9AF6ADA4BBE7" +
			"38D575F068B6F01D7F659A85CD868E4677BA2F0C7B240F5FC151E7C7348EED1F", 16), BigInteger.valueOf(2));
	static final PrimeNumber SRP6A_GROUP_1024 = new PrimeNumber(new BigInteger(
			"EEAF0AB9ADB38DD69C33F80AFA8FC5E86072618775FF3C0B9EA2314C9C256576" +
			"D674DF7496EA81D3383B4813D692C6E0E0D5D8E250B98BE48E495C1D6089DAD1" +
			"5DC7D7B46154D6B6CE8EF4AD69B15D4982559B297BCF1885C529F566660E57EC" +
			"68EDBC3C05726CC02FD4CBF4976EAA9AFD5138FE8376435B9FC61D2FC0EB06E3", 16), BigInteger.valueOf(2));
	static final PrimeNumber SRP6A_GROUP_1536 = new PrimeNumber(new BigInteger(
			"9DEF3CAFB939277AB1F12A8617A47BBBDBA51DF499AC4C80BEEEA9614B19CC4D" +
			"5F4F5F556E27CBDE51C6A94BE4607A291558903BA0D0F84380B655BB9A22E8DC" +
			"DF028A7CEC67F0D08134B1C8B97989149B609E0BE3BAB63D47548381DBC5B1FC" +
			"764E3F4B53DD9DA1158BFD3E2B9C8CF56EDF019539349627DB2FD53D24B7C486" +
			"65772E437D6C7F8CE442734AF7CCB7AE837C264AE3A9BEB87F8A2FE9B8B5292E" +
			"5A021FFF5E91479E8CE7A28C2442C6F315180F93499A234DCF76E3FED135F9BB", 16), BigInteger.valueOf(2));
	static final PrimeNumber SRP6A_GROUP_2048 = new PrimeNumber(new BigInteger(
			"AC6BDB41324A9A9BF166DE5E1389582FAF72B6651987EE07FC3192943DB56050" +
			"A37329CBB4A099ED8193E0757767A13DD52312AB4B03310DCD7F48A9DA04FD50" +
			"E8083969EDB767B0CF6095179A163AB3661A05FBD5FAAAE82918A9962F0B93B8" +
			"55F97993EC975EEAA80D740ADBF4FF747359D041D5C33EA71D281E446B14773B" +
			"CA97B43A23FB801676BD207A436C6481F1D2B9078717461A5B9D32E688F87748" +
			"544523B524B0D57D5EA77A2775D2ECFA032CFBDBF52FB3786160279004E57AE6" +
			"AF874E7303CE53299CCC041C7BC308D82A5698F3A8D0C38271AE35F8E9DBFBB6" +
			"94B5C803D89F7AE435DE236D525F54759B65E372FCD68EF20FA7111F9E4AFF73", 16), BigInteger.valueOf(2));
	static final PrimeNumber SRP6A_GROUP_3072 = new PrimeNumber(new BigInteger(
			"FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74" +
			"020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F1437" +
			"4FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED" +
			"EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF05" +
			"98DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB" +
			"9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B" +
			"E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF695581718" +
			"3995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33" +
			"A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7" +
			"ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864" +
			"D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E2" +
			"08E24FA074E5AB3143DB5BFCE0FD108E4B82D120A93AD2CAFFFFFFFFFFFFFFFF", 16), BigInteger.valueOf(5));
	static final PrimeNumber SRP6A_GROUP_4096 = new PrimeNumber(new BigInteger(
			"FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74" +
			"020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F1437" +
			"4FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED" +
			"EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF05" +
			"98DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB" +
			"9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B" +
			"E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF695581718" +
			"3995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33" +
			"A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7" +
			"ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864" +
			"D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E2" +
			"08E24FA074E5AB3143DB5BFCE0FD108E4B82D120A92108011A723C12A787E6D7" +
			"88719A10BDBA5B2699C327186AF4E23C1A946834B6150BDA2583E9CA2AD44CE8" +
			"DBBBC2DB04DE8EF92E8EFC141FBECAA6287C59474E6BC05D99B2964FA090C3A2" +
			"233BA186515BE7ED1F612970CEE2D7AFB81BDD762170481CD0069127D5B05AA9" +
			"93B4EA988D8FDDC186FFB7DC90A6C08F4DF435C934063199FFFFFFFFFFFFFFFF", 16), BigInteger.valueOf(5));
	static final PrimeNumber SRP6A_GROUP_6144 = new PrimeNumber(new BigInteger(
			"FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74" +
			"020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F1437" +
			"4FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED" +
			"EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF05" +
			"98DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB" +
			"9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B" +
			"E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF695581718" +
			"3995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33" +
			"A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7" +
			"ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864" +
			"D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E2" +
			"08E24FA074E5AB3143DB5BFCE0FD108E4B82D120A92108011A723C12A787E6D7" +
			"88719A10BDBA5B2699C327186AF4E23C1A946834B6150BDA2583E9CA2AD44CE8" +
			"DBBBC2DB04DE8EF92E8EFC141FBECAA6287C59474E6BC05D99B2964FA090C3A2" +
			"233BA186515BE7ED1F612970CEE2D7AFB81BDD762170481CD0069127D5B05AA9" +
			"93B4EA988D8FDDC186FFB7DC90A6C08F4DF435C93402849236C3FAB4D27C7026" +
			"C1D4DCB2602646DEC9751E763DBA37BDF8FF9406AD9E530EE5DB382F413001AE" +
			"B06A53ED9027D831179727B0865A8918DA3EDBEBCF9B14ED44CE6CBACED4BB1B" +
			"DB7F1447E6CC254B332051512BD7AF426FB8F401378CD2BF5983CA01C64B92EC" +
			"F032EA15D1721D03F482D7CE6E74FEF6D55E702F46980C82B5A84031900B1C9E" +
			"59E7C97FBEC7E8F323A97A7E36CC88BE0F1D45B7FF585AC54BD407B22B4154AA" +
			"CC8F6D7EBF48E1D814CC5ED20F8037E0A79715EEF29BE32806A1D58BB7C5DA76" +
			"F550AA3D8A1FBFF0EB19CCB1A313D55CDA56C9EC2EF29632387FE8D76E3C0468" +
			"043E8F663F4860EE12BF2D5B0B7474D6E694F91E6DCC4024FFFFFFFFFFFFFFFF", 16), BigInteger.valueOf(5));
	static final PrimeNumber SRP6A_GROUP_8192 = new PrimeNumber(new BigInteger(
			"FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74" +
			"020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F1437" +
			"4FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED" +
			"EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF05" +
			"98DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB" +
			"9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B" +
			"E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF695581718" +
			"3995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33" +
			"A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7" +
			"ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864" +
			"D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E2" +
			"08E24FA074E5AB3143DB5BFCE0FD108E4B82D120A92108011A723C12A787E6D7" +
			"88719A10BDBA5B2699C327186AF4E23C1A946834B6150BDA2583E9CA2AD44CE8" +
			"DBBBC2DB04DE8EF92E8EFC141FBECAA6287C59474E6BC05D99B2964FA090C3A2" +
			"233BA186515BE7ED1F612970CEE2D7AFB81BDD762170481CD0069127D5B05AA9" +
			"93B4EA988D8FDDC186FFB7DC90A6C08F4DF435C93402849236C3FAB4D27C7026" +
			"C1D4DCB2602646DEC9751E763DBA37BDF8FF9406AD9E530EE5DB382F413001AE" +
			"B06A53ED9027D831179727B0865A8918DA3EDBEBCF9B14ED44CE6CBACED4BB1B" +
			"DB7F1447E6CC254B332051512BD7AF426FB8F401378CD2BF5983CA01C64B92EC" +
			"F032EA15D1721D03F482D7CE6E74FEF6D55E702F46980C82B5A84031900B1C9E" +
			"59E7C97FBEC7E8F323A97A7E36CC88BE0F1D45B7FF585AC54BD407B22B4154AA" +
			"CC8F6D7EBF48E1D814CC5ED20F8037E0A79715EEF29BE32806A1D58BB7C5DA76" +
			"F550AA3D8A1FBFF0EB19CCB1A313D55CDA56C9EC2EF29632387FE8D76E3C0468" +
			"043E8F663F4860EE12BF2D5B0B7474D6E694F91E6DBE115974A3926F12FEE5E4" +
			"38777CB6A932DF8CD8BEC4D073B931BA3BC832B68D9DD300741FA7BF8AFC47ED" +
			"2576F6936BA424663AAB639C5AE4F5683423B4742BF1C978238F16CBE39D652D" +
			"E3FDB8BEFC848AD922222E04A4037C0713EB57A81A23F0C73473FC646CEA306B" +
			"4BCBC8862F8385DDFA9D4B7FA2C087E879683303ED5BDD3A062B3CF5B3A278A6" +
			"6D2A13F83F44F82DDF310EE074AB6A364597E899A0255DC164F31CC50846851D" +
			"F9AB48195DED7EA1B1D510BD7EE74D73FAF36BC31ECFA268359046F4EB879F92" +
			"4009438B481C6CD7889A002ED5EE382BC9190DA6FC026E479558E4475677E9AA" +
			"9E3050E2765694DFC81F56E880B96E7160C980DD98EDD3DFFFFFFFFFFFFFFFFF", 16), BigInteger.valueOf(19));

	private Records()
	{
	}

	// ****************************************** Helpers ******************************************

	/**
	 * Maps a wire value to its enum constant, or null if the enum has none for it.
	 */
	private static <E> E lookup(IntFunction<E> valueOf, int value)
	{
		try {
			return valueOf.apply(value);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Maps a connection open sub id, COPN_INVALID if the value is unknown.
	 */
	private static ConnOpenSubId connOpenSubId(int value)
	{
		ConnOpenSubId result = lookup(v -> ConnOpenSubId.valueOf((byte) v), value);
		return (null == result) ? ConnOpenSubId.COPN_INVALID : result;
	}

	private static ConnInfoSubId connInfoSubId(int value)
	{
		return lookup(v -> ConnInfoSubId.valueOf((byte) v), value);
	}

	private static SeekOrigin seekOrigin(int value)
	{
		return lookup(v -> SeekOrigin.valueOf((byte) v), value);
	}

	// ****************************************** Embedded Types ******************************************

	/**
	 * Common part of all records: the header bytes (rLen included), the tail and little-endian field accessors.
	 */
	abstract static class Record
	{
		final byte[] mHeader;		// Fixed part of the record, starting with rLen.
		final ByteBuffer mFields;	// Little-endian view of mHeader.
		byte[] mTail;			// Variable part that follows the header.

		Record(int headerSize)
		{
			mHeader = new byte[headerSize];
			mFields = ByteBuffer.wrap(mHeader).order(ByteOrder.LITTLE_ENDIAN);
		}

		int getSize() { return getInt(0); }

		final int getInt(int off) { return mFields.getInt(off); }
		final void putInt(int off, int value) { mFields.putInt(off, value); }
		final long getLong(int off) { return mFields.getLong(off); }
		final void putLong(int off, long value) { mFields.putLong(off, value); }
		final short getShort(int off) { return mFields.getShort(off); }
		final void putShort(int off, int value) { mFields.putShort(off, (short) value); }
		final int getByte(int off) { return mHeader[off] & 0xFF; }
		final void putByte(int off, int value) { mHeader[off] = (byte) value; }
		final boolean getBool(int off) { return 0 != mHeader[off]; }
		final void putBool(int off, boolean value) { mHeader[off] = (byte) (value ? 1 : 0); }
		final boolean getBit(int off, int bit) { return 0 != (mHeader[off] & (1 << bit)); }
		final void putBit(int off, int bit, boolean value) { mHeader[off] = (byte) (value ? mHeader[off] | (1 << bit) : mHeader[off] & ~(1 << bit)); }

		/**
		 * Copy of a fixed-size byte field.
		 */
		final byte[] getBytes(int off, int len)
		{
			return Arrays.copyOfRange(mHeader, off, off + len);
		}

		/**
		 * Sets a fixed-size byte field: zero-padded when value is shorter, cut when it is longer.
		 */
		final void putBytes(int off, int len, byte[] value)
		{
			Arrays.fill(mHeader, off, off + len, (byte) 0);
			System.arraycopy(value, 0, mHeader, off, Math.min(len, value.length));
		}

		/**
		 * Bits of the id word W.
		 */
		final int getBits(int shift, int mask)
		{
			return (getInt(4) >>> shift) & mask;
		}

		final void putBits(int shift, int mask, int value)
		{
			putInt(4, (getInt(4) & ~(mask << shift)) | ((value & mask) << shift));
		}

		final RequestId getRequestId() { return lookup(RequestId::valueOf, getBits(0, ID_MASK)); }
		final void putRequestId(RequestId value) { putBits(0, ID_MASK, value.value()); }
		final boolean getFlag(int shift) { return 0 != getBits(shift, 1); }
		final void putFlag(int shift, boolean value) { putBits(shift, 1, value ? 1 : 0); }
	}

	/**
	 * A request: the caller sets the size and the fields, then writes it.
	 */
	abstract static class Request extends Record
	{
		Request(int headerSize)
		{
			super(headerSize);
		}

		void setSize(int value) { putInt(0, value); }
		void setReqId(RequestId value) { putRequestId(value); }
		RequestId getReqId() { return getRequestId(); }

		/**
		 * Writes exactly getSize() bytes: the header (cut if the size is smaller), then the first bytes of the tail,
		 * zero-extended if the tail is shorter.
		 */
		void write(LittleEndianDataOutputStream out) throws IOException
		{
			int size = getSize();
			byte[] record = new byte[size];
			System.arraycopy(mHeader, 0, record, 0, Math.min(size, mHeader.length));
			if (size > mHeader.length && null != mTail) {
				System.arraycopy(mTail, 0, record, mHeader.length, Math.min(size - mHeader.length, mTail.length));
			}
			out.write(record, 0, record.length);
			out.flush();
		}
	}

	/**
	 * A response: read from the stream, then queried by the caller.
	 */
	abstract static class Response extends Record
	{
		private final int mStatusOffset;	// Offset of the i32 status, or 0 if the response carries none.

		Response(int headerSize, int statusOffset)
		{
			super(headerSize);
			mStatusOffset = statusOffset;
		}

		RequestId getRspId() { return getRequestId(); }

		/**
		 * Whether a record of the given size is acceptable. By default the size must equal the header size.
		 */
		boolean accepts(int size)
		{
			return mHeader.length == size;
		}

		/**
		 * Whether the decoded fields agree with rLen.
		 */
		boolean isConsistent()
		{
			return true;
		}

		/**
		 * Reads one record.
		 *
		 * @return false if rLen is not acceptable or does not agree with the record's length field.
		 * @throws IOException If an I/O error occurs, end of stream included.
		 */
		boolean read(LittleEndianDataInputStream in) throws IOException
		{
			byte[] record = readRecord(in);
			return null != record && decode(record);
		}

		private boolean isErrorForm(int size)
		{
			return ERROR_FORM_SIZE == size && 0 != mStatusOffset && !accepts(size);
		}

		/**
		 * Reads rLen and the rest of the record.
		 *
		 * @return the whole record, or null if rLen is not acceptable (the record is consumed all the same, and its
		 * header is kept for logging).
		 */
		final byte[] readRecord(LittleEndianDataInputStream in) throws IOException
		{
			Arrays.fill(mHeader, (byte) 0);
			mTail = null;
			int size = in.readInt();
			putInt(0, size);
			if (4 > size) {
				return null;
			}
			if (!accepts(size) && !isErrorForm(size)) {
				int headerLen = Math.min(size, mHeader.length);
				in.readFully(mHeader, 4, headerLen - 4);
				byte[] buffer = new byte[Math.min(size - headerLen, 8192)];
				for (int left = size - headerLen; 0 < left; left -= buffer.length) {
					in.readFully(buffer, 0, Math.min(left, buffer.length));
				}
				return null;
			}
			byte[] record = new byte[size];
			System.arraycopy(mHeader, 0, record, 0, 4);
			in.readFully(record, 4, size - 4);
			return record;
		}

		/**
		 * Splits a record into header and tail; the error form only sets the status.
		 */
		final boolean decode(byte[] record)
		{
			int headerLen = Math.min(record.length, mHeader.length);
			Arrays.fill(mHeader, (byte) 0);
			System.arraycopy(record, 0, mHeader, 0, headerLen);
			mTail = Arrays.copyOfRange(record, headerLen, record.length);
			if (isErrorForm(record.length)) {
				int status = getInt(8);
				putInt(8, 0);
				putInt(mStatusOffset, status);
				return true;
			}
			return isConsistent();
		}
	}

	/**
	 * A response with the i32 status at offset 8.
	 */
	abstract static class StatusResponse extends Response
	{
		StatusResponse(int headerSize)
		{
			super(headerSize, 8);
		}

		int getStatus() { return getInt(8); }
	}

	/**
	 * A 12-byte response that carries only the status.
	 */
	abstract static class PlainStatusResponse extends StatusResponse
	{
		PlainStatusResponse()
		{
			super(12);
		}
	}

	// ---------------------------------------- Connection open ----------------------------------------

	/**
	 * SConnOpenReq: @8 subId u8, @9 version u32, @13 platform u32, @17 length u32, @21 rsv2, @23 data.
	 */
	static class SConnOpenReq extends Request
	{
		SConnOpenReq()
		{
			super(23);
		}

		void setReqSubId(ConnOpenSubId value) { putByte(8, value.value()); }
		ConnOpenSubId getReqSubId() { return connOpenSubId(getByte(8)); }
		void setVersion(int value) { putInt(9, value); }
		int getVersion() { return getInt(9); }
		void setPlatform(Platform value) { putInt(13, value.value()); }
		Platform getPlatform() { return lookup(Platform::valueOf, getInt(13)); }
		void setLength(int value) { putInt(17, value); }
		int getLength() { return getInt(17); }
		void setData(byte[] value) { mTail = value; }
		byte[] getData() { return mTail; }
	}

	/**
	 * SConnOpenRsp: layout of SConnOpenReq; rLen 9 (legacy acknowledge) or at least 23.
	 */
	static class SConnOpenRsp extends Response
	{
		SConnOpenRsp()
		{
			super(23, 0);
		}

		@Override
		boolean accepts(int size)
		{
			return 9 == size || mHeader.length <= size;
		}

		ConnOpenSubId getRspSubId() { return connOpenSubId(getByte(8)); }
		int getVersion() { return getInt(9); }
		Platform getPlatform() { return lookup(Platform::valueOf, getInt(13)); }
		int getLength() { return getInt(17); }
		byte[] getData() { return mTail; }
	}

	/**
	 * SConnOpenExReq: @8 subId u8, @9 key type, @13 algorithm, @17 key size, @21 mode, @25 block size (u32 each),
	 * @29 version u32, @33 platform u32, @37..40 user name, computer name, client version, client address flags
	 * (u8 each), @41 software version u16, @43 maxExNetBlocks u8, @44 trafficEncrypted u8, @45 data.
	 */
	static class SConnOpenExReq extends Request
	{
		SConnOpenExReq()
		{
			super(45);
		}

		void setReqSubId(ConnOpenSubId value) { putByte(8, value.value()); }
		ConnOpenSubId getReqSubId() { return connOpenSubId(getByte(8)); }
		void setCryptKeyType(CryptoKeyType value) { putInt(9, value.value()); }
		CryptoKeyType getCryptKeyType() { return lookup(CryptoKeyType::valueOf, getInt(9)); }
		void setCryptAlgId(CryptoAlgorithmId value) { putInt(13, value.value()); }
		CryptoAlgorithmId getCryptAlgId() { return lookup(CryptoAlgorithmId::valueOf, getInt(13)); }
		void setCryptKeySize(CryptoKeySize value) { putInt(17, value.value()); }
		CryptoKeySize getCryptKeySize() { return lookup(CryptoKeySize::valueOf, getInt(17)); }
		void setCryptModeId(CryptoModeId value) { putInt(21, value.value()); }
		CryptoModeId getCryptModeId() { return lookup(CryptoModeId::valueOf, getInt(21)); }
		void setCryptBlockSize(CryptoBlockSize value) { putInt(25, value.value()); }
		CryptoBlockSize getCryptBlockSize() { return lookup(CryptoBlockSize::valueOf, getInt(25)); }
		void setVersion(int value) { putInt(29, value); }
		int getVersion() { return getInt(29); }
		void setPlatform(Platform value) { putInt(33, value.value()); }
		Platform getPlatform() { return lookup(Platform::valueOf, getInt(33)); }
		void setUserName(boolean value) { putBool(37, value); }
		boolean hasUserName() { return getBool(37); }
		void setComputerName(boolean value) { putBool(38, value); }
		boolean hasComputerName() { return getBool(38); }
		void setClientVersion(boolean value) { putBool(39, value); }
		boolean hasClientVersion() { return getBool(39); }
		void setClientAddress(boolean value) { putBool(40, value); }
		boolean hasClientAddress() { return getBool(40); }
		void setSoftwareVersion(short value) { putShort(41, value); }
		short getSoftwareVersion() { return getShort(41); }
		void setMaxExNetBlocks(int value) { putByte(43, value); }
		int getMaxExNetBlocks() { return getByte(43); }
		void setTrafficEncrypted(boolean value) { putBool(44, value); }
		boolean isTrafficEncrypted() { return getBool(44); }
		void setData(byte[] value) { mTail = value; }

		/**
		 * The data as sent (getSize() - 45 bytes), zero-padded to a multiple of the cipher block size.
		 */
		byte[] getAuthData(int blockSize)
		{
			int len = getSize() - mHeader.length;
			if (0 < blockSize && 0 != len % blockSize) {
				len += blockSize - (len % blockSize);
			}
			byte[] result = new byte[len];
			if (null != mTail) {
				System.arraycopy(mTail, 0, result, 0, Math.min(getSize() - mHeader.length, mTail.length));
			}
			return result;
		}

		/**
		 * Replaces the data with its encrypted form and adjusts the size.
		 */
		void setAuthData(byte[] value)
		{
			mTail = value;
			setSize(mHeader.length + value.length);
		}
	}

	/**
	 * SConnOpenExRsp: @8 subId u8, @9 status i32, @13 version u32, @17 auditRequired u8, @18 maxExNetBlocks u8,
	 * @19 trafficEncrypted u8, @20 hasAuthData u8, @21 authData (G1 XML).
	 */
	static class SConnOpenExRsp extends Response
	{
		SConnOpenExRsp()
		{
			super(21, 9);
		}

		@Override
		boolean accepts(int size)
		{
			return mHeader.length <= size;
		}

		/**
		 * Reads the response; with a crypto provider, the bytes from offset 13 on are decrypted first.
		 *
		 * @param crypto The authentication crypto provider, or null if the response is not encrypted.
		 * @return false if rLen is not acceptable.
		 * @throws IOException If an I/O error occurs, end of stream included.
		 * @throws IACryptoServiceException If decryption fails.
		 */
		boolean read(LittleEndianDataInputStream in, IACryptoService crypto) throws IOException, IACryptoServiceException
		{
			byte[] record = readRecord(in);
			if (null == record) {
				return false;
			}
			if (null != crypto && 13 < record.length) {
				byte[] plain = crypto.trafficDecrypt(record, 13, record.length - 13);
				System.arraycopy(plain, 0, record, 13, record.length - 13);
			}
			return decode(record);
		}

		ConnOpenSubId getRspSubId() { return connOpenSubId(getByte(8)); }
		int getStatus() { return getInt(9); }
		int getVersion() { return getInt(13); }
		boolean isAuditRequired() { return getBool(17); }
		int getMaxExNetBlocks() { return getByte(18); }
		boolean isTrafficEncrypted() { return getBool(19); }
		boolean hasAuthData() { return getBool(20); }
		byte[] getAuthData() { return mTail; }
	}

	// ---------------------------------------- Authentication ----------------------------------------

	/**
	 * Authentication request: @8 subId u8, @9 type u32, @13 p1 u32, @17 p2 u32, @21 data.
	 */
	abstract static class ConnAuthRequest extends Request
	{
		ConnAuthRequest()
		{
			super(21);
		}

		void setReqSubId(ConnOpenSubId value) { putByte(8, value.value()); }
		ConnOpenSubId getReqSubId() { return connOpenSubId(getByte(8)); }
		void setType(AuthType value) { putInt(9, value.value()); }
		AuthType getType() { return lookup(AuthType::valueOf, getInt(9)); }
		void setData(byte[] value) { mTail = value; }
	}

	/**
	 * Authentication response: @8 subId u8, @9 status i32, @13 type u32, @17 p1 u32, @21 p2 u32, @25 data.
	 */
	abstract static class ConnAuthResponse extends Response
	{
		ConnAuthResponse()
		{
			super(25, 9);
		}

		@Override
		boolean accepts(int size)
		{
			return mHeader.length <= size;
		}

		ConnOpenSubId getRspSubId() { return connOpenSubId(getByte(8)); }
		int getStatus() { return getInt(9); }
		AuthType getType() { return lookup(AuthType::valueOf, getInt(13)); }
		byte[] getData() { return mTail; }
	}

	/**
	 * SConnAuthGetMethReq: p1 = archive id; data = UTF-8 user name, NUL.
	 */
	static class SConnAuthGetMethReq extends ConnAuthRequest
	{
		void setArchiveId(int value) { putInt(13, value); }
		int getArchiveId() { return getInt(13); }
	}

	/**
	 * SConnAuthGetMethRsp: p1 = bit mask of the supported methods.
	 */
	static class SConnAuthGetMethRsp extends ConnAuthResponse
	{
		boolean hasBasic() { return getBit(17, 0); }
		boolean hasAdvanced() { return getBit(17, 1); }
		boolean hasPSK() { return getBit(17, 2); }
		boolean hasSRP6A() { return getBit(17, 3); }
		boolean hasLDAP() { return getBit(17, 4); }
		boolean hasKRB5TGS() { return getBit(17, 5); }
	}

	/**
	 * SConnAuthSrpReq: p1 = stage (1 or 2), p2 = group.
	 */
	static class SConnAuthSrpReq extends ConnAuthRequest
	{
		void setStage(int value) { putInt(13, value); }
		int getStage() { return getInt(13); }
		void setGroup(AuthSrpGroup value) { putInt(17, value.value()); }
		AuthSrpGroup getGroup() { return lookup(AuthSrpGroup::valueOf, getInt(17)); }
	}

	/**
	 * SConnAuthSrpRsp: p1 = stage, p2 = group (the one the server asks for with status -16).
	 */
	static class SConnAuthSrpRsp extends ConnAuthResponse
	{
		int getStage() { return getInt(17); }

		AuthSrpGroup getGroup()
		{
			AuthSrpGroup result = lookup(AuthSrpGroup::valueOf, getInt(21));
			return (null == result) ? AuthSrpGroup.UNKNOWN : result;
		}
	}

	/**
	 * SConnAuthLDAPReq: p1 = archive id; data = user name NUL password NUL.
	 */
	static class SConnAuthLDAPReq extends ConnAuthRequest
	{
		void setArchiveId(int value) { putInt(13, value); }
		int getArchiveId() { return getInt(13); }
	}

	/**
	 * SConnAuthLDAPRsp: data = G1 XML.
	 */
	static class SConnAuthLDAPRsp extends ConnAuthResponse
	{
	}

	/**
	 * SConnAuthKRB5TGSReq: p1 = archive id; data = user name NUL, u16 ticket length, ticket.
	 */
	static class SConnAuthKRB5TGSReq extends ConnAuthRequest
	{
		void setArchiveId(int value) { putInt(13, value); }
		int getArchiveId() { return getInt(13); }
	}

	/**
	 * SConnAuthKRB5TGSRsp: data = G1 XML.
	 */
	static class SConnAuthKRB5TGSRsp extends ConnAuthResponse
	{
	}

	/**
	 * Prime modulus and generator of an SRP-6a group.
	 */
	static final class PrimeNumber
	{
		private final BigInteger mPrime;	// The safe prime N.
		private final BigInteger mGenerator;	// The generator g.

		PrimeNumber(BigInteger prime, BigInteger generator)
		{
			mPrime = prime;
			mGenerator = generator;
		}

		BigInteger getPrime() { return mPrime; }
		BigInteger getGenerator() { return mGenerator; }
	}

	// ---------------------------------------- Connection info and close ----------------------------------------

	/**
	 * SConnInfoReq: @8 subId u8, @9 length u32, @13 rsv3.
	 */
	static class SConnInfoReq extends Request
	{
		SConnInfoReq()
		{
			super(16);
		}

		void setReqSubId(ConnInfoSubId value) { putByte(8, value.value()); }
		ConnInfoSubId getReqSubId() { return connInfoSubId(getByte(8)); }
		void setLength(int value) { putInt(9, value); }
		int getLength() { return getInt(9); }
	}

	/**
	 * SConnInfoRsp: layout of SConnInfoReq, then @16 data[length].
	 */
	static class SConnInfoRsp extends Response
	{
		SConnInfoRsp()
		{
			super(16, 0);
		}

		@Override
		boolean accepts(int size)
		{
			return mHeader.length <= size;
		}

		@Override
		boolean isConsistent()
		{
			return getLength() == getSize() - mHeader.length;
		}

		ConnInfoSubId getRspSubId() { return connInfoSubId(getByte(8)); }
		int getLength() { return getInt(9); }
		byte[] getData() { return mTail; }
	}

	/**
	 * SConnInfoCmprLNameReq: @8 subId u8, @9 seqPtr u32, @13 rsv3.
	 */
	static class SConnInfoCmprLNameReq extends Request
	{
		SConnInfoCmprLNameReq()
		{
			super(16);
		}

		void setReqSubId(ConnInfoSubId value) { putByte(8, value.value()); }
		ConnInfoSubId getReqSubId() { return connInfoSubId(getByte(8)); }
		void setSeqPtr(int value) { putInt(9, value); }
		int getSeqPtr() { return getInt(9); }
	}

	/**
	 * SConnInfoCmprLNameRsp: @8 subId u8, @9 seqPtr u32, @13 libId u32, @17 libVer u64, @25 libName[64],
	 * @89 libDesc[256].
	 */
	static class SConnInfoCmprLNameRsp extends Response
	{
		SConnInfoCmprLNameRsp()
		{
			super(345, 0);
		}

		ConnInfoSubId getRspSubId() { return connInfoSubId(getByte(8)); }
		int getSeqPtr() { return getInt(9); }
		int getLibId() { return getInt(13); }
		SFileVersion getLibVer() { return new SFileVersion(getLong(17)); }
		byte[] getLibName() { return getBytes(25, 64); }
		byte[] getLibDesc() { return getBytes(89, 256); }
	}

	/**
	 * File version of a compression library: FileVersionMS (major &lt;&lt; 16 | minor) in the low and
	 * FileVersionLS (release &lt;&lt; 16 | build) in the high 32 bits.
	 */
	static final class SFileVersion
	{
		private final long mFileVersion;	// FileVersionMS | FileVersionLS << 32.

		SFileVersion(long fileVersion)
		{
			mFileVersion = fileVersion;
		}

		long getFileVersion() { return mFileVersion; }

		@Override
		public String toString()
		{
			return ((mFileVersion >>> 16) & 0xFFFF) + "." + (mFileVersion & 0xFFFF) + "." +
					((mFileVersion >>> 48) & 0xFFFF) + "." + ((mFileVersion >>> 32) & 0xFFFF);
		}
	}

	/**
	 * SConnInfoGetLibReq: @8 subId u8, @9 libId u32, @13 seqPtr u32, @17 rsv3.
	 */
	static class SConnInfoGetLibReq extends Request
	{
		SConnInfoGetLibReq()
		{
			super(20);
		}

		void setReqSubId(ConnInfoSubId value) { putByte(8, value.value()); }
		ConnInfoSubId getReqSubId() { return connInfoSubId(getByte(8)); }
		void setLibId(int value) { putInt(9, value); }
		int getLibId() { return getInt(9); }
		void setSeqPtr(int value) { putInt(13, value); }
		int getSeqPtr() { return getInt(13); }
	}

	/**
	 * SConnInfoGetLibRsp: @8 subId u8, @9 libId u32, @13 transId i32 (-1: refused), @17 libSize u32.
	 */
	static class SConnInfoGetLibRsp extends Response
	{
		SConnInfoGetLibRsp()
		{
			super(21, 0);
		}

		ConnInfoSubId getRspSubId() { return connInfoSubId(getByte(8)); }
		int getLibId() { return getInt(9); }
		int getTransId() { return getInt(13); }
		int getLibSize() { return getInt(17); }
	}

	/**
	 * SConnCloseReq: @8 status u8, @9 rsv3.
	 */
	static class SConnCloseReq extends Request
	{
		SConnCloseReq()
		{
			super(12);
		}

		void setStatus(CloseStatus value) { putByte(8, value.value()); }
		CloseStatus getStatus() { return lookup(v -> CloseStatus.valueOf((byte) v), getByte(8)); }
	}

	/**
	 * SConnCloseRsp: layout of SConnCloseReq.
	 */
	static class SConnCloseRsp extends Response
	{
		SConnCloseRsp()
		{
			super(12, 0);
		}

		CloseStatus getStatus() { return lookup(v -> CloseStatus.valueOf((byte) v), getByte(8)); }
	}

	// ---------------------------------------- Transfer ----------------------------------------

	/**
	 * STranCloseReq: @8 transId.
	 */
	static class STranCloseReq extends Request
	{
		STranCloseReq()
		{
			super(12);
		}

		void setTransId(int value) { putInt(8, value); }
		int getTransId() { return getInt(8); }
	}

	/**
	 * STranCloseRsp: layout of STranCloseReq.
	 */
	static class STranCloseRsp extends Response
	{
		STranCloseRsp()
		{
			super(12, 0);
		}

		int getTransId() { return getInt(8); }
	}

	/**
	 * STranSeekReq: @8 transId, @12 offset i32, @16 origin u8, @17 rsv3.
	 */
	static class STranSeekReq extends Request
	{
		STranSeekReq()
		{
			super(20);
		}

		void setTransId(int value) { putInt(8, value); }
		int getTransId() { return getInt(8); }
		void setOffset(int value) { putInt(12, value); }
		int getOffset() { return getInt(12); }
		void setOrigin(SeekOrigin value) { putByte(16, value.value()); }
		SeekOrigin getOrigin() { return seekOrigin(getByte(16)); }
	}

	/**
	 * STranSeekRsp: layout of STranSeekReq.
	 */
	static class STranSeekRsp extends Response
	{
		STranSeekRsp()
		{
			super(20, 0);
		}

		int getTransId() { return getInt(8); }
		int getOffset() { return getInt(12); }
		SeekOrigin getOrigin() { return seekOrigin(getByte(16)); }
	}

	/**
	 * STranReadReq: @8 transId, @12 length u32, @16 rsv3.
	 */
	static class STranReadReq extends Request
	{
		STranReadReq()
		{
			super(19);
		}

		void setTransId(int value) { putInt(8, value); }
		int getTransId() { return getInt(8); }
		void setLength(int value) { putInt(12, value); }
		int getLength() { return getInt(12); }
	}

	/**
	 * STranReadRsp: layout of STranReadReq, then @19 data[length].
	 */
	static class STranReadRsp extends Response
	{
		STranReadRsp()
		{
			super(19, 0);
		}

		@Override
		boolean accepts(int size)
		{
			return mHeader.length <= size;
		}

		@Override
		boolean isConsistent()
		{
			return getLength() == getSize() - mHeader.length;
		}

		int getTransId() { return getInt(8); }
		int getLength() { return getInt(12); }
		byte[] getData() { return mTail; }
	}

	// ---------------------------------------- Objects ----------------------------------------

	/**
	 * SObjCreateReq: @8 profile[16], @24 mime[64]; the short id flag in W.
	 */
	static class SObjCreateReq extends Request
	{
		SObjCreateReq()
		{
			this(88);
		}

		SObjCreateReq(int headerSize)
		{
			super(headerSize);
		}

		void setShortId(boolean value) { putFlag(SHORT_ID_SHIFT, value); }
		boolean isShortId() { return getFlag(SHORT_ID_SHIFT); }
		void setProfile(byte[] value) { putBytes(8, 16, value); }
		byte[] getProfile() { return getBytes(8, 16); }
		void setMime(byte[] value) { putBytes(24, 64, value); }
		byte[] getMime() { return getBytes(24, 64); }
	}

	/**
	 * SObjCreateALReq: SObjCreateReq, @88 auditLength u32, @92 audit data (2 * auditLength bytes).
	 */
	static class SObjCreateALReq extends SObjCreateReq
	{
		SObjCreateALReq()
		{
			super(92);
		}

		void setAuditLength(int value) { putInt(88, value); }
		int getAuditLength() { return getInt(88); }
		void setAuditData(byte[] value) { mTail = value; }
	}

	/**
	 * SObjCreateRsp: @8 status, @12 handle, @16 libId u32, @20 id[33]; the short id flag in W.
	 */
	static class SObjCreateRsp extends StatusResponse
	{
		SObjCreateRsp()
		{
			super(53);
		}

		boolean isShortId() { return getFlag(SHORT_ID_SHIFT); }
		int getHandle() { return getInt(12); }
		int getLibId() { return getInt(16); }
		byte[] getId() { return getBytes(20, ID_SIZE); }
	}

	/**
	 * SObjOpenReq: @8 id[33], @41 mode u8, @42 rsv2; the short id flag in W.
	 */
	static class SObjOpenReq extends Request
	{
		SObjOpenReq()
		{
			this(44);
		}

		SObjOpenReq(int headerSize)
		{
			super(headerSize);
		}

		void setShortId(boolean value) { putFlag(SHORT_ID_SHIFT, value); }
		boolean isShortId() { return getFlag(SHORT_ID_SHIFT); }
		void setId(byte[] value) { putBytes(8, ID_SIZE, value); }
		byte[] getId() { return getBytes(8, ID_SIZE); }
		void setMode(OpenMode value) { putByte(41, value.value()); }
		OpenMode getMode() { return lookup(v -> OpenMode.valueOf((byte) v), getByte(41)); }
	}

	/**
	 * SObjOpenALReq: SObjOpenReq, @44 auditLength u32, @48 audit data.
	 */
	static class SObjOpenALReq extends SObjOpenReq
	{
		SObjOpenALReq()
		{
			super(48);
		}

		void setAuditLength(int value) { putInt(44, value); }
		int getAuditLength() { return getInt(44); }
		void setAuditData(byte[] value) { mTail = value; }
	}

	/**
	 * SObjOpenRsp: @8 status, @12 handle, @16 libId u32, @20 mime[64]; the short id flag in W.
	 */
	static class SObjOpenRsp extends StatusResponse
	{
		SObjOpenRsp()
		{
			super(84);
		}

		boolean isShortId() { return getFlag(SHORT_ID_SHIFT); }
		int getHandle() { return getInt(12); }
		int getLibId() { return getInt(16); }
		byte[] getMime() { return getBytes(20, 64); }
	}

	/**
	 * SObjRemoveReq: @8 id[33], @41 rsv3; the short id flag in W.
	 */
	static class SObjRemoveReq extends Request
	{
		SObjRemoveReq()
		{
			this(44);
		}

		SObjRemoveReq(int headerSize)
		{
			super(headerSize);
		}

		void setShortId(boolean value) { putFlag(SHORT_ID_SHIFT, value); }
		boolean isShortId() { return getFlag(SHORT_ID_SHIFT); }
		void setId(byte[] value) { putBytes(8, ID_SIZE, value); }
		byte[] getId() { return getBytes(8, ID_SIZE); }
	}

	/**
	 * SObjRemoveALReq: SObjRemoveReq, @44 auditLength u32, @48 audit data.
	 */
	static class SObjRemoveALReq extends SObjRemoveReq
	{
		SObjRemoveALReq()
		{
			super(48);
		}

		void setAuditLength(int value) { putInt(44, value); }
		int getAuditLength() { return getInt(44); }
		void setAuditData(byte[] value) { mTail = value; }
	}

	/**
	 * SObjRemoveRsp: @8 status.
	 */
	static class SObjRemoveRsp extends PlainStatusResponse
	{
	}

	/**
	 * SObjMoveReq: @8 id[33], @41 profile[16], @57 rsv3; the short id flag in W.
	 */
	static class SObjMoveReq extends Request
	{
		SObjMoveReq()
		{
			this(60);
		}

		SObjMoveReq(int headerSize)
		{
			super(headerSize);
		}

		void setShortId(boolean value) { putFlag(SHORT_ID_SHIFT, value); }
		boolean isShortId() { return getFlag(SHORT_ID_SHIFT); }
		void setId(byte[] value) { putBytes(8, ID_SIZE, value); }
		byte[] getId() { return getBytes(8, ID_SIZE); }
		void setProfile(byte[] value) { putBytes(41, 16, value); }
		byte[] getProfile() { return getBytes(41, 16); }
	}

	/**
	 * SObjMoveALReq: SObjMoveReq, @60 auditLength u32, @64 audit data.
	 */
	static class SObjMoveALReq extends SObjMoveReq
	{
		SObjMoveALReq()
		{
			super(64);
		}

		void setAuditLength(int value) { putInt(60, value); }
		int getAuditLength() { return getInt(60); }
		void setAuditData(byte[] value) { mTail = value; }
	}

	/**
	 * SObjMoveRsp: @8 status.
	 */
	static class SObjMoveRsp extends PlainStatusResponse
	{
	}

	/**
	 * SObjUpdateReq: @8 handle.
	 */
	static class SObjUpdateReq extends Request
	{
		SObjUpdateReq()
		{
			this(12);
		}

		SObjUpdateReq(int headerSize)
		{
			super(headerSize);
		}

		void setHandle(int value) { putInt(8, value); }
		int getHandle() { return getInt(8); }
	}

	/**
	 * SObjUpdateALReq: SObjUpdateReq, @12 auditLength u32, @16 audit data.
	 */
	static class SObjUpdateALReq extends SObjUpdateReq
	{
		SObjUpdateALReq()
		{
			super(16);
		}

		void setAuditLength(int value) { putInt(12, value); }
		int getAuditLength() { return getInt(12); }
		void setAuditData(byte[] value) { mTail = value; }
	}

	/**
	 * SObjUpdateRsp: @8 status.
	 */
	static class SObjUpdateRsp extends PlainStatusResponse
	{
	}

	/**
	 * SObjCloseReq: @8 handle.
	 */
	static class SObjCloseReq extends Request
	{
		SObjCloseReq()
		{
			super(12);
		}

		void setHandle(int value) { putInt(8, value); }
		int getHandle() { return getInt(8); }
	}

	/**
	 * SObjCloseRsp: @8 status.
	 */
	static class SObjCloseRsp extends PlainStatusResponse
	{
	}

	/**
	 * SObjSeekReq: @8 handle, @12 offset i32, @16 origin u8, @17 rsv3.
	 */
	static class SObjSeekReq extends Request
	{
		SObjSeekReq()
		{
			super(20);
		}

		void setHandle(int value) { putInt(8, value); }
		int getHandle() { return getInt(8); }
		void setOffset(int value) { putInt(12, value); }
		int getOffset() { return getInt(12); }
		void setOrigin(SeekOrigin value) { putByte(16, value.value()); }
		SeekOrigin getOrigin() { return seekOrigin(getByte(16)); }
	}

	/**
	 * SObjSeekRsp: @8 status, @12 handle, @16 offset i32.
	 */
	static class SObjSeekRsp extends StatusResponse
	{
		SObjSeekRsp()
		{
			super(20);
		}

		int getHandle() { return getInt(12); }
		int getOffset() { return getInt(16); }
	}

	/**
	 * SObjLongSeekReq: @8 handle, @12 offset i64, @20 origin u8; the 64-bit flag in W.
	 */
	static class SObjLongSeekReq extends Request
	{
		SObjLongSeekReq()
		{
			super(21);
		}

		void setBits64(boolean value) { putFlag(BITS64_SHIFT, value); }
		boolean isBits64() { return getFlag(BITS64_SHIFT); }
		void setHandle(int value) { putInt(8, value); }
		int getHandle() { return getInt(8); }
		void setOffset(long value) { putLong(12, value); }
		long getOffset() { return getLong(12); }
		void setOrigin(SeekOrigin value) { putByte(20, value.value()); }
		SeekOrigin getOrigin() { return seekOrigin(getByte(20)); }
	}

	/**
	 * SObjLongSeekRsp: @8 status, @12 handle, @16 offset i64; the 64-bit flag in W.
	 */
	static class SObjLongSeekRsp extends StatusResponse
	{
		SObjLongSeekRsp()
		{
			super(24);
		}

		boolean isBits64() { return getFlag(BITS64_SHIFT); }
		int getHandle() { return getInt(12); }
		long getOffset() { return getLong(16); }
	}

	/**
	 * SObjReadReq: @8 handle, @12 length u32.
	 */
	static class SObjReadReq extends Request
	{
		SObjReadReq()
		{
			super(16);
		}

		void setHandle(int value) { putInt(8, value); }
		int getHandle() { return getInt(8); }
		void setLength(int value) { putInt(12, value); }
		int getLength() { return getInt(12); }
	}

	/**
	 * SObjReadRsp: @8 status, @12 handle, @16 length u32, @20 data[length].
	 */
	static class SObjReadRsp extends StatusResponse
	{
		SObjReadRsp()
		{
			super(20);
		}

		@Override
		boolean accepts(int size)
		{
			return mHeader.length <= size;
		}

		@Override
		boolean isConsistent()
		{
			return getLength() == getSize() - mHeader.length;
		}

		int getHandle() { return getInt(12); }
		int getLength() { return getInt(16); }
		byte[] getData() { return mTail; }
	}

	/**
	 * SObjWriteReq: @8 handle, @12 length u32, @16 rsv3, @19 data[length].
	 */
	static class SObjWriteReq extends Request
	{
		SObjWriteReq()
		{
			super(19);
		}

		void setHandle(int value) { putInt(8, value); }
		int getHandle() { return getInt(8); }
		void setLength(int value) { putInt(12, value); }
		int getLength() { return getInt(12); }
		void setData(byte[] value) { mTail = value; }
	}

	/**
	 * SObjWriteRsp: @8 status, @12 handle, @16 length u32.
	 */
	static class SObjWriteRsp extends StatusResponse
	{
		SObjWriteRsp()
		{
			super(20);
		}

		int getHandle() { return getInt(12); }
		int getLength() { return getInt(16); }
	}

	/**
	 * SObjExtIdGetReq: @8 externalId[64]; the short id flag in W.
	 */
	static class SObjExtIdGetReq extends Request
	{
		SObjExtIdGetReq()
		{
			super(72);
		}

		void setShortId(boolean value) { putFlag(SHORT_ID_SHIFT, value); }
		boolean isShortId() { return getFlag(SHORT_ID_SHIFT); }
		void setExternalId(byte[] value) { putBytes(8, 64, value); }
		byte[] getExternalId() { return getBytes(8, 64); }
	}

	/**
	 * SObjExtIdGetRsp: @8 status, @12 id[33]; the short id flag in W.
	 */
	static class SObjExtIdGetRsp extends StatusResponse
	{
		SObjExtIdGetRsp()
		{
			super(45);
		}

		boolean isShortId() { return getFlag(SHORT_ID_SHIFT); }
		byte[] getId() { return getBytes(12, ID_SIZE); }
	}

	/**
	 * SObjExtIdSetReq: @8 externalIdCheck u8, @9 externalShortId u8, @10 id[33], @43 externalIdBin[33],
	 * @76 externalId[64], @140 rsv4; the short id flag in W.
	 */
	static class SObjExtIdSetReq extends Request
	{
		SObjExtIdSetReq()
		{
			super(144);
		}

		void setShortId(boolean value) { putFlag(SHORT_ID_SHIFT, value); }
		boolean isShortId() { return getFlag(SHORT_ID_SHIFT); }
		void setExternalIdCheck(boolean value) { putBool(8, value); }
		boolean doExternalIdCheck() { return getBool(8); }
		void setExternalShortId(boolean value) { putBool(9, value); }
		boolean isExternalShortId() { return getBool(9); }
		void setId(byte[] value) { putBytes(10, ID_SIZE, value); }
		byte[] getId() { return getBytes(10, ID_SIZE); }
		void setExternalIdBin(byte[] value) { putBytes(43, ID_SIZE, value); }
		byte[] getExternalIdBin() { return getBytes(43, ID_SIZE); }
		void setExternalId(byte[] value) { putBytes(76, 64, value); }
		byte[] getExternalId() { return getBytes(76, 64); }
	}

	/**
	 * SObjExtIdSetRsp: @8 status.
	 */
	static class SObjExtIdSetRsp extends PlainStatusResponse
	{
	}

	// ---------------------------------------- Audit ----------------------------------------

	/**
	 * SAuditLogEventReq: @8 eventId i32, @12 auditLength u32, @16 audit data (2 * auditLength bytes).
	 */
	static class SAuditLogEventReq extends Request
	{
		SAuditLogEventReq()
		{
			super(16);
		}

		void setEventId(int value) { putInt(8, value); }
		int getEventId() { return getInt(8); }
		void setAuditLength(int value) { putInt(12, value); }
		int getAuditLength() { return getInt(12); }
		void setAuditData(byte[] value) { mTail = value; }
	}

	/**
	 * SAuditLogEventRsp: @8 status.
	 */
	static class SAuditLogEventRsp extends PlainStatusResponse
	{
	}

	/**
	 * Session condition of an audit query.
	 */
	static class SAuditLogSessionCond
	{
		private AQSessCond mType;	// What the session items are (user, computer or address).
		private boolean mRange;		// Whether the items are a from/to pair.
		private int mCount;		// Number of items.
		private AQSortOrder mOrder;	// Rank of this condition in the result order.
		private int mOffset;		// Record offset of the items, 0 if there are none.

		void setType(AQSessCond value) { mType = value; }
		AQSessCond getType() { return mType; }
		void setRange(boolean value) { mRange = value; }
		boolean isRange() { return mRange; }
		void setCount(int value) { mCount = value; }
		int getCount() { return mCount; }
		void setOrder(AQSortOrder value) { mOrder = value; }
		AQSortOrder getOrder() { return mOrder; }
		void setOffset(int value) { mOffset = value; }
		int getOffset() { return mOffset; }
	}

	/**
	 * Object id (or event id) and time stamp condition of an audit query.
	 */
	static class SAuditEventCond
	{
		private boolean mIsRange;	// Whether the items are a from/to pair.
		private int mCount;		// Number of items.
		private AQSortOrder mOrder;	// Rank of this condition in the result order.
		private int mOffset;		// Record offset of the items, 0 if there are none.

		void setIsRange(boolean value) { mIsRange = value; }
		boolean getIsRange() { return mIsRange; }
		void setCount(int value) { mCount = value; }
		int getCount() { return mCount; }
		void setOrder(AQSortOrder value) { mOrder = value; }
		AQSortOrder getOrder() { return mOrder; }
		void setOffset(int value) { mOffset = value; }
		int getOffset() { return mOffset; }
	}

	/**
	 * One object id or event id item of an audit query: u8 flags (bit 0 object id, bit 1 short id, bit 2
	 * recursive), then the data.
	 */
	static class SAuditQueryObjId
	{
		private boolean mObjectId;	// Whether the data is an object id (else an event id).
		private boolean mShortId;	// Whether the object id is a short (ID192) one.
		private boolean mRecursive;	// Whether sub-objects are included.
		private byte[] mData;		// Binary object id, or the i32 event id.

		void setObjectId(boolean value) { mObjectId = value; }
		void setShortId(boolean value) { mShortId = value; }
		void setRecursive(boolean value) { mRecursive = value; }
		void setData(byte[] value) { mData = value; }

		byte[] toByteArray()
		{
			byte[] result = new byte[1 + ((null == mData) ? 0 : mData.length)];
			result[0] = (byte) ((mObjectId ? 0x01 : 0) | (mShortId ? 0x02 : 0) | (mRecursive ? 0x04 : 0));
			if (null != mData) {
				System.arraycopy(mData, 0, result, 1, mData.length);
			}
			return result;
		}
	}

	/**
	 * SAuditQueryReq: @8 version u8, @9 flags u8 (bit 0 exclude classes, 1 exclude folders, 2 exclude documents,
	 * 3 short output ids, 4 short output value ids), @10 output id encoding u8, @11 output value id encoding u8,
	 * @12 session, @17 object id and @22 time stamp conditions, @27 data.
	 * <p>
	 * A condition is 5 bytes: u8 (order in bits 0-1, range in bit 2, session type in bits 3-4), u16 offset, u16
	 * count.
	 */
	static class SAuditQueryReq extends Request
	{
		private SAuditLogSessionCond mSessionCondition;	// Session condition.
		private SAuditEventCond mObjectIdCondition;	// Object id or event id condition.
		private SAuditEventCond mTimeStampCondition;	// Time stamp condition.

		SAuditQueryReq()
		{
			super(27);
		}

		void setVersion(AQVersion value) { putByte(8, value.value()); }
		AQVersion getVersion() { return lookup(v -> AQVersion.valueOf((byte) v), getByte(8)); }
		void setExcludeClasses(boolean value) { putBit(9, 0, value); }
		boolean excludeClasses() { return getBit(9, 0); }
		void setExcludeFolders(boolean value) { putBit(9, 1, value); }
		boolean excludeFolders() { return getBit(9, 1); }
		void setExcludeDocuments(boolean value) { putBit(9, 2, value); }
		boolean excludeDocuments() { return getBit(9, 2); }
		void setOutFmtShortId(boolean value) { putBit(9, 3, value); }
		boolean isOutFmtShortId() { return getBit(9, 3); }
		void setOutFmtValueShortId(boolean value) { putBit(9, 4, value); }
		boolean isOutFmtValueShortId() { return getBit(9, 4); }
		void setOutFmtEncoding(AQEncoding value) { putByte(10, value.value()); }
		AQEncoding getOutFmtEncoding() { return lookup(v -> AQEncoding.valueOf((byte) v), getByte(10)); }
		void setOutFmtValueEncoding(AQEncoding value) { putByte(11, value.value()); }
		AQEncoding getOutFmtValueEncoding() { return lookup(v -> AQEncoding.valueOf((byte) v), getByte(11)); }
		void setSessionCondition(SAuditLogSessionCond value) { mSessionCondition = value; }
		SAuditLogSessionCond getSessionCondition() { return mSessionCondition; }
		void setObjectIdCondition(SAuditEventCond value) { mObjectIdCondition = value; }
		SAuditEventCond getObjectIdCondition() { return mObjectIdCondition; }
		void setTimeStampCondition(SAuditEventCond value) { mTimeStampCondition = value; }
		SAuditEventCond getTimeStampCondition() { return mTimeStampCondition; }
		void setData(byte[] value) { mTail = value; }

		private void putCondition(int off, AQSortOrder order, boolean range, int type, int offset, int count)
		{
			putByte(off, ((null == order) ? 0 : (order.value() & 0x03)) | (range ? 0x04 : 0) | ((type & 0x03) << 3));
			putShort(off + 1, offset);
			putShort(off + 3, count);
		}

		@Override
		void write(LittleEndianDataOutputStream out) throws IOException
		{
			if (null != mSessionCondition) {
				putCondition(12, mSessionCondition.getOrder(), mSessionCondition.isRange(),
						(null == mSessionCondition.getType()) ? 0 : mSessionCondition.getType().value(),
						mSessionCondition.getOffset(), mSessionCondition.getCount());
			}
			if (null != mObjectIdCondition) {
				putCondition(17, mObjectIdCondition.getOrder(), mObjectIdCondition.getIsRange(), 0,
						mObjectIdCondition.getOffset(), mObjectIdCondition.getCount());
			}
			if (null != mTimeStampCondition) {
				putCondition(22, mTimeStampCondition.getOrder(), mTimeStampCondition.getIsRange(), 0,
						mTimeStampCondition.getOffset(), mTimeStampCondition.getCount());
			}
			super.write(out);
		}
	}

	/**
	 * SAuditQueryRsp: @4 status i32, @8 handle i32; no id word.
	 */
	static class SAuditQueryRsp extends Response
	{
		SAuditQueryRsp()
		{
			super(12, 0);
		}

		int getStatus() { return getInt(4); }
		int getHandle() { return getInt(8); }
	}

	/**
	 * Audit time stamp, between 1970-01-01T00:00:00.000Z and 9999-12-31T23:59:59.999Z.
	 */
	static final class SIMiSTimeStamp
	{
		private static final long MIN_MILLIS = 0L;			// 1970-01-01T00:00:00.000Z
		private static final long MAX_MILLIS = 253402300799999L;	// 9999-12-31T23:59:59.999Z
		private static final long EPOCH_1601_MILLIS = 11644473600000L;	// From 1601-01-01 to 1970-01-01.

		private final long mMillis;	// Milliseconds since 1970-01-01T00:00:00Z.

		SIMiSTimeStamp(Calendar value)
		{
			this(value.getTimeInMillis());
		}

		private SIMiSTimeStamp(long millis)
		{
			mMillis = millis;
		}

		static SIMiSTimeStamp getMinValue() { return new SIMiSTimeStamp(MIN_MILLIS); }
		static SIMiSTimeStamp getMaxValue() { return new SIMiSTimeStamp(MAX_MILLIS); }

		/**
		 * @return a new UTC calendar set to this time stamp.
		 */
		Calendar getDateTime()
		{
			Calendar result = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			result.setTimeInMillis(mMillis);
			return result;
		}

		/**
		 * @return seconds since 1970-01-01T00:00:00Z (servers before 9.0).
		 */
		long toBinaryV1() { return Math.floorDiv(mMillis, 1000L); }

		/**
		 * @return 100-nanosecond intervals since 1601-01-01T00:00:00Z (servers 9.0 and later).
		 */
		long toBinaryV2() { return (mMillis + EPOCH_1601_MILLIS) * 10000L; }
	}

	// ---------------------------------------- G1 ----------------------------------------

	/**
	 * G1Request: format, group and compression in W, @8 uncompressedPayloadLength u32, @12 payload.
	 */
	static class G1Request extends Request
	{
		G1Request()
		{
			super(12);
		}

		void setFormat(PayloadFormat value) { putBits(FORMAT_SHIFT, 0x3, value.ordinal()); }
		PayloadFormat getFormat() { return lookup(v -> PayloadFormat.valueOf((byte) v), getBits(FORMAT_SHIFT, 0x3)); }
		void setGroup(PacketGroup value) { putBits(GROUP_SHIFT, 0x3, value.ordinal()); }
		PacketGroup getGroup() { return lookup(v -> PacketGroup.valueOf((byte) v), getBits(GROUP_SHIFT, 0x3)); }
		void setCompression(PayloadCompression value) { putBits(COMPRESSION_SHIFT, 0xF, value.value()); }
		PayloadCompression getCompression() { return lookup(v -> PayloadCompression.valueOf((byte) v), getBits(COMPRESSION_SHIFT, 0xF)); }
		void setUncompressedPayloadLength(int value) { putInt(8, value); }
		int getUncompressedPayloadLength() { return getInt(8); }
		void setPayload(byte[] value) { mTail = value; }
		byte[] getPayload() { return mTail; }
	}

	/**
	 * G1Response: layout of G1Request.
	 */
	static class G1Response extends Response
	{
		G1Response()
		{
			super(12, 0);
		}

		@Override
		boolean accepts(int size)
		{
			return mHeader.length <= size;
		}

		PayloadFormat getFormat() { return lookup(v -> PayloadFormat.valueOf((byte) v), getBits(FORMAT_SHIFT, 0x3)); }
		PacketGroup getGroup() { return lookup(v -> PacketGroup.valueOf((byte) v), getBits(GROUP_SHIFT, 0x3)); }
		PayloadCompression getCompression() { return lookup(v -> PayloadCompression.valueOf((byte) v), getBits(COMPRESSION_SHIFT, 0xF)); }
		int getUncompressedPayloadLength() { return getInt(8); }
		byte[] getPayload() { return mTail; }
	}
}
