package com.renlador.imisarc.client;
import com.renlador.imisarc.client.xstream.converters.ConversionException;
import com.renlador.imisarc.client.xstream.converters.MarshallingContext;
import com.renlador.imisarc.client.xstream.converters.SingleValueConverter;
import com.renlador.imisarc.client.xstream.converters.UnmarshallingContext;
import com.renlador.imisarc.client.xstream.io.HierarchicalStreamReader;
import com.renlador.imisarc.client.xstream.io.HierarchicalStreamWriter;
import com.renlador.util.XmlConvert;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.List;

/**
 * Nested types of an interface are implicitly static. Request types only marshal and response
 * types only unmarshal; the other direction throws UnsupportedOperationException.
 */
interface G1XmlTraffic
{
	// Enumeration of the retention access modes.
	static enum RetentionAccess
	{
		OPEN_READ_ONLY,
		OPEN_READ_WRITE,
		READ
	}

	/**
	 * Runtime retention lets the flag be read by reflection on the request class.
	 */
	@Documented
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public @interface RequestType
	{
		boolean anonymous() default false;
	}

	static class UintConverter implements SingleValueConverter
	{
		public static String toString(final int value)
		{
			return XmlConvert.toString(value, true);
		}

		public static int toIntValue(final String value)
		{
			int retVal;

			try
			{
				retVal = XmlConvert.toUInt(value);
			}
			catch (NumberFormatException nfe)
			{
				// Rethrown as ConversionException with the original exception kept as the cause.
				throw new ConversionException("unsigned int value cannot be parsed.", nfe);
			}

			return retVal;
		}

		public boolean canConvert(final Class type)
		{
			// toString(Object) casts to Integer, so only int or Integer values may be passed.
			return type.equals(int.class) ||
					type.equals(Integer.class);
		}

		public String toString(final Object obj)
		{
			String sValue = null;

			if (null != obj)
			{
				sValue = toString(((Integer)obj).intValue());
			}

			return sValue;
		}

		public Object fromString(String str)
		{
			Integer iValue = null;

			// A null or empty string yields null instead of an exception; any other unparsable
			// text surfaces as ConversionException.
			if (null != str &&
					0 < str.length())
			{
				iValue = toIntValue(str);
			}

			return iValue;
		}
	}

	static class LongConverter implements SingleValueConverter
	{
		public static String toString(final long value)
		{
			return XmlConvert.toString(value, false);
		}

		public static long toLongValue(final String value)
		{
			long lValue;

			try
			{
				lValue = XmlConvert.toLong(value);
			}
			catch (NumberFormatException dfe)
			{
				throw new ConversionException("long value cannot be parsed.", dfe);
			}

			return lValue;
		}

		public boolean canConvert(final Class type)
		{
			return type.equals(long.class) ||
					type.equals(Long.class);
		}

		public String toString(final Object obj)
		{
			String sValue = null;

			if (null != obj)
			{
				sValue = toString(((Long)obj).longValue());
			}

			return sValue;
		}

		public Object fromString(String str)
		{
			Long lValue = null;

			if (null != str &&
					0 < str.length())
			{
				lValue = toLongValue(str);
			}

			return lValue;
		}
	}

	static class UlongConverter implements SingleValueConverter
	{
		public static String toString(final long value)
		{
			// Differs from LongConverter.toString only in the true flag; parsing likewise uses
			// toULong instead of toLong.
			return XmlConvert.toString(value, true);
		}

		public static long toLongValue(final String value)
		{
			long lValue;

			try
			{
				lValue = XmlConvert.toULong(value);
			}
			catch (NumberFormatException dfe)
			{
				throw new ConversionException("ulong value cannot be parsed.", dfe);
			}

			return lValue;
		}

		public boolean canConvert(final Class type)
		{
			// Claims the same types as LongConverter; nothing in canConvert tells signed from
			// unsigned use.
			return type.equals(long.class) ||
					type.equals(Long.class);
		}

		public String toString(final Object obj)
		{
			String sValue = null;

			if (null != obj)
			{
				sValue = toString(((Long)obj).longValue());
			}

			return sValue;
		}

		public Object fromString(String str)
		{
			Long lValue = null;

			if (null != str &&
					0 < str.length())
			{
				lValue = toLongValue(str);
			}

			return lValue;
		}
	}

	static class ServiceInfo implements IConvertible
	{
		public long mVersion;
		public String mName;

		public ServiceInfo()
		{
			mVersion = 0L;
			mName = null;
		}

		// Copy-constructor.
		public ServiceInfo(final ServiceInfo serviceInfo)
		{
			mVersion = serviceInfo.mVersion;
			mName = serviceInfo.mName;
		}

		public void marshal(final HierarchicalStreamWriter writer, final MarshallingContext context)
		{
			// Only read from responses; writing it back throws.
			throw new UnsupportedOperationException("Serialization is not supported.");
		}

		public void unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context)
		{
			// The version comes from the "vi" attribute and is parsed as an unsigned long; the
			// name comes from "msg".
			mVersion = UlongConverter.toLongValue(reader.getAttribute("vi"));
			mName = reader.getAttribute("msg");
		}

		public long getVersion()
		{
			return mVersion;
		}

		public String getName()
		{
			return mName;
		}
	}

	// XML (de)serialization contract of the message types.
	static interface IConvertible
	{
		void marshal(final HierarchicalStreamWriter writer, final MarshallingContext context);
		void unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context);
	}

	static class CollectionManageRsp implements IConvertible
	{
		public int mVersion;
		public int mId;
		public Long mElementIndex;		// First element index of the collection mapped to the
		// collection handle.
		public Long mAccessibleCount;	// Number of accessible elements, starting at the element
		// index.

		public void marshal(final HierarchicalStreamWriter writer, final MarshallingContext context)
		{
			throw new UnsupportedOperationException("Serialization is not supported.");
		}

		public void unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context)
		{
			mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
			mId = UintConverter.toIntValue(reader.getAttribute("id"));

			String ix = reader.getAttribute("ix");
			// "ix" and "co" are optional and stay null when absent; both are parsed as signed
			// longs.
			mElementIndex = (null == ix) ? null : Long.valueOf(LongConverter.toLongValue(ix));

			String co = reader.getAttribute("co");
			mAccessibleCount = (null == co) ? null : Long.valueOf(LongConverter.toLongValue(co));
		}

		public int getVersion()
		{
			return mVersion;
		}

		public int getId()
		{
			return mId;
		}

		public long getElementIndex()
		{
			// An absent index reads as -1.
			return (null == mElementIndex) ? -1 : mElementIndex.longValue();
		}

		public long getAccessibleCount()
		{
			// An absent count reads as 0.
			return (null == mAccessibleCount) ? 0 : mAccessibleCount.longValue();
		}
	}

	// ArchiveInfo
	@RequestType(anonymous = true)
	static class ArchiveInfoReq implements IConvertible
	{
		public int mVersion;
		public int mId;

		public ArchiveInfoReq()
		{
			// Requests start at version 1 and id 0; marshal writes both as unsigned ints.
			mVersion = 1;
			mId = 0;
		}

		public void marshal(final HierarchicalStreamWriter writer, final MarshallingContext context)
		{
			writer.addAttribute("v", UintConverter.toString(mVersion));
			writer.addAttribute("id", UintConverter.toString(mId));
		}

		public void unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context)
		{
			throw new UnsupportedOperationException("Deserialization is not supported.");
		}

		public int getVersion()
		{
			return mVersion;
		}

		public int getId()
		{
			return mId;
		}
	}

	static class ArchiveInfoRsp implements IConvertible
	{
		public int mVersion;
		public int mId;
		public ArchiveDescriptor[] mArchiveDescriptors;

		public void marshal(final HierarchicalStreamWriter writer, final MarshallingContext context)
		{
			throw new UnsupportedOperationException("Serialization is not supported.");
		}

		public void unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context)
		{
			mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
			mId = UintConverter.toIntValue(reader.getAttribute("id"));
			ArrayList<ArchiveDescriptor> archiveDescriptors = new ArrayList<>();

			while (reader.hasMoreChildren())
			{
				reader.moveDown();
				String nodeName = reader.getNodeName();

				// Children with any other name are skipped.
				if (nodeName.equals("te"))
				{
					archiveDescriptors.add((ArchiveDescriptor)context.convertAnother(
							this, ArchiveDescriptor.class));
				}

				// Must run for every child, including ignored ones, so the reader returns to the
				// parent level before hasMoreChildren is checked again.
				reader.moveUp();
			}

			// After unmarshal the array is never null; with no "te" children it is empty.
			mArchiveDescriptors = archiveDescriptors.toArray(
					new ArchiveDescriptor[archiveDescriptors.size()]);
		}

		public int getVersion()
		{
			return mVersion;
		}

		public int getId()
		{
			return mId;
		}

		/**
		 * Returns a new list of copies, so callers cannot change the stored descriptors; the list
		 * is empty, never null, when there are none.
		 */
		public List<ArchiveDescriptor> getDescriptors()
		{
			List<ArchiveDescriptor> result;

			if (null != mArchiveDescriptors &&
					0 != mArchiveDescriptors.length)
			{
				result = new ArrayList<>(mArchiveDescriptors.length);
				for (ArchiveDescriptor descr : mArchiveDescriptors)
				{
					result.add(new ArchiveDescriptor(descr));
				}
			}
			else
			{
				result = new ArrayList<>();
			}

			return result;
		}
	}

	// Authenticate
	@RequestType(anonymous = true)
	static class AuthenticateReq implements IConvertible
	{
		public int mVersion;
		public int mId;

		public AuthenticateReq()
		{
			mVersion = 1;
			mId = 0;
		}

		public void marshal(final HierarchicalStreamWriter writer, final MarshallingContext context)
		{
			writer.addAttribute("v", UintConverter.toString(mVersion));
			writer.addAttribute("id", UintConverter.toString(mId));
		}

		public void unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context)
		{
			throw new UnsupportedOperationException("Deserialization is not supported.");
		}

		public int getVersion()
		{
			return mVersion;
		}

		public int getId()
		{
			return mId;
		}
	}

	static class AuthenticateRsp implements IConvertible
	{
		public int mVersion;
		public int mId;
		public SessionInfo mSessionInfo;
		public ServiceInfo mServiceInfo;

		public void marshal(final HierarchicalStreamWriter writer, final MarshallingContext context)
		{
			throw new UnsupportedOperationException("Serialization is not supported.");
		}

		public void unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context)
		{
			mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
			mId = UintConverter.toIntValue(reader.getAttribute("id"));

			// Both children are optional: a missing one leaves its field null, and a repeated one
			// overwrites the earlier value.
			while (reader.hasMoreChildren())
			{
				reader.moveDown();
				String nodeName = reader.getNodeName();

				if (nodeName.equals("si"))
				{
					mSessionInfo = (SessionInfo)context.convertAnother(this, SessionInfo.class);
				}
				else if (nodeName.equals("svc"))
				{
					mServiceInfo = (ServiceInfo)context.convertAnother(this, ServiceInfo.class);
				}

				reader.moveUp();
			}
		}

		public int getVersion()
		{
			return mVersion;
		}

		public int getId()
		{
			return mId;
		}

		public SessionInfo getSessionInfo()
		{
			return mSessionInfo;
		}

		public ServiceInfo getServiceInfo()
		{
			return mServiceInfo;
		}
	}

	// Open read and read entity-specific retention.
	static class EntityRetentionOpenReq implements IConvertible
	{
		// Request meta information.
		public int mVersion;			// version of the request.
		public int mId;				// identifier of the request.

		// Request attributes.
		public String mMode;			// open read/write access to the entity-specific retention
		// (RO - open read-only access, RW - open read-write
		// access, R - read access).
		public String mRetentionIdFormat;// format of the entity ID used for the retention data of
		// the collection.
		public Long mHandle;			// handle of the collection whose retention data is
		// accessed.
		public AuditTrailMessage mAuditTrailMsg;// audit trail (optional).
		public EntityId mEntityId;	// the identifier of the entity, whose retention data can be
		// read or written.

		// Constructs an EntityRetentionOpenReq instance based on an entity identifier.
		public EntityRetentionOpenReq(final RetentionAccess mode,
				final EntityIdKind entityId,
				final String idValue,
				final EntityIdType retentionIdType,
				final EntityIdEncoding retentionIdEncoding,
				final AuditTrailMessage auditTrailMessage)
		{
			// Defaults are assigned before the setters because the id setters read the current
			// format. This constructor leaves mHandle null, so marshal writes an "id" child and no
			// "h" attribute.
			mVersion = 1;
			mId = 0;
			mMode = "RO";
			// The format is a type letter followed by an encoding suffix, and each setter below
			// rewrites only its own part, so this default must be in place before
			// setRetentionIdType and setRetentionIdEncoding run. For example, ID192 then BASE64
			// turns "L16" into "S16" and then "S64".
			mRetentionIdFormat = "L16";
			mHandle = null;
			mAuditTrailMsg = null;
			mEntityId = new EntityId(entityId, idValue);

			setMode(mode);
			setRetentionIdType(retentionIdType);
			setRetentionIdEncoding(retentionIdEncoding);
			setAuditTrailMessage(auditTrailMessage);
		}

		// Constructs an EntityRetentionOpenReq instance based on a collection handle.
		public EntityRetentionOpenReq(final RetentionAccess mode,
				final long handle,
				final EntityIdType retentionIdType,
				final EntityIdEncoding retentionIdEncoding,
				final AuditTrailMessage auditTrailMessage)
		{
			// This constructor leaves mEntityId null, so marshal writes the "h" attribute and no
			// "id" child.
			mVersion = 1;
			mId = 0;
			mMode = "RO";
			// Same two-part default as in the entity-id constructor; each setter that follows
			// keeps the part it does not replace.
			mRetentionIdFormat = "L16";
			mHandle = handle;
			mAuditTrailMsg = null;
			mEntityId = null;

			setMode(mode);
			setRetentionIdType(retentionIdType);
			setRetentionIdEncoding(retentionIdEncoding);
			setAuditTrailMessage(auditTrailMessage);
		}

		public void marshal(final HierarchicalStreamWriter writer, final MarshallingContext context)
		{
			writer.addAttribute("v", UintConverter.toString(mVersion));
			writer.addAttribute("id", UintConverter.toString(mId));
			writer.addAttribute("mo", mMode);

			if (null != mRetentionIdFormat)
			{
				writer.addAttribute("ie", mRetentionIdFormat);
			}

			if (null != mHandle)
			{
				// Written with the unsigned long formatting, matching how EntityRetentionOpenRsp
				// parses "h".
				writer.addAttribute("h", UlongConverter.toString(mHandle.longValue()));
			}

			// The "am" child is written before the "id" child; that child named "id" is separate
			// from the "id" attribute written above.
			if (null != mAuditTrailMsg)
			{
				writer.startNode("am");
				context.convertAnother(mAuditTrailMsg);
				writer.endNode();
			}

			if (null != mEntityId)
			{
				writer.startNode("id");
				context.convertAnother(mEntityId);
				writer.endNode();
			}
		}

		public void unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context)
		{
			throw new UnsupportedOperationException("Deserialization is not supported.");
		}

		public int getVersion()
		{
			return mVersion;
		}

		public int getId()
		{
			return mId;
		}

		public RetentionAccess getMode()
		{
			final RetentionAccess retentionAccess;

			// Matched case-insensitively, while setMode always stores upper case.
			if (mMode.equalsIgnoreCase("RO"))
			{
				retentionAccess = RetentionAccess.OPEN_READ_ONLY;
			}
			else if (mMode.equalsIgnoreCase("RW"))
			{
				retentionAccess = RetentionAccess.OPEN_READ_WRITE;
			}
			else if (mMode.equalsIgnoreCase("R"))
			{
				retentionAccess = RetentionAccess.READ;
			}
			else
			{
				throw new IllegalArgumentException("Invalid retention access mode.");
			}

			return retentionAccess;
		}

		public void setMode(final RetentionAccess value)
		{
			// A null value makes the enum switch throw NullPointerException before the default
			// branch is reached, so callers must pass a mode; the same holds for the other enum
			// setters.
			switch (value)
			{
				case OPEN_READ_ONLY:
					mMode = "RO";
					break;

				case OPEN_READ_WRITE:
					mMode = "RW";
					break;

				case READ:
					mMode = "R";
					break;

				default:
					throw new IllegalArgumentException("Invalid retention access mode.");
			}
		}

		public EntityIdType getRetentionIdType()
		{
			final EntityIdType retentionIdType;

			// The type letter is matched case-sensitively, unlike the access mode, so a lower-case
			// letter is rejected.
			switch (mRetentionIdFormat.charAt(0))
			{
				case 'L':
					retentionIdType = EntityIdType.ID256;
					break;

				case 'S':
					retentionIdType = EntityIdType.ID192;
					break;

				default:
					throw new IllegalArgumentException("Invalid entity identifier type.");
			}

			return retentionIdType;
		}

		public void setRetentionIdType(final EntityIdType value)
		{
			switch (value)
			{
				case ID192:
					// The right operand is a String, so this concatenates rather than adding char
					// codes; only the leading type letter changes and the encoding suffix is kept.
					mRetentionIdFormat = (char)'S' + mRetentionIdFormat.substring(1);
					break;

				case ID256:
					mRetentionIdFormat = (char)'L' + mRetentionIdFormat.substring(1);
					break;

				default:
					throw new IllegalArgumentException("Invalid entity identifier type.");
			}
		}

		public EntityIdEncoding getRetentionIdEncoding()
		{
			final EntityIdEncoding retentionIdEncoding;
			String idEncoding = mRetentionIdFormat.substring(1);

			if (idEncoding.equals("16"))
			{
				retentionIdEncoding = EntityIdEncoding.BASE16;
			}
			else if (idEncoding.equals("64"))
			{
				retentionIdEncoding = EntityIdEncoding.BASE64;
			}
			else if (idEncoding.equals("85"))
			{
				retentionIdEncoding = EntityIdEncoding.BASE85;
			}
			else
			{
				throw new IllegalArgumentException("Invalid entity identifier encoding.");
			}

			return retentionIdEncoding;
		}

		public void setRetentionIdEncoding(final EntityIdEncoding value)
		{
			switch (value)
			{
				case BASE16:
					// Keeps the type letter and replaces everything after it, so after this call
					// the format is exactly three characters, such as "S85".
					mRetentionIdFormat = mRetentionIdFormat.charAt(0) + "16";
					break;

				case BASE64:
					mRetentionIdFormat = mRetentionIdFormat.charAt(0) + "64";
					break;

				case BASE85:
					mRetentionIdFormat = mRetentionIdFormat.charAt(0) + "85";
					break;

				default:
					throw new IllegalArgumentException("Invalid entity identifier encoding.");
			}
		}

		public AuditTrailMessage getAuditTrailMessage()
		{
			return mAuditTrailMsg;
		}

		public void setAuditTrailMessage(final AuditTrailMessage value)
		{
			// Stores a copy, so later changes to the caller's message do not reach this request;
			// the getter returns that stored copy itself.
			mAuditTrailMsg = (null == value) ? null : new AuditTrailMessage(value);
		}

		public EntityId getEntityId()
		{
			return mEntityId;
		}

		public void setEntityId(final EntityId value)
		{
			// Stored as given, without a copy, unlike the audit trail message.
			mEntityId = value;
		}

		public Long getHandle()
		{
			return mHandle;
		}

		public void setHandle(final Long value)
		{
			mHandle = value;
		}
	}

	static class EntityRetentionOpenRsp implements IConvertible
	{
		// Response meta information.
		public int mVersion;           // version of the response.
		public int mId;              // identifier of the response.

		// Response data.
		public Long mHandle;           // handle of the collection whose retention data is accessed.
		public ReadRetentionData[] mRetentionData; // entity-specific retention data.

		public void marshal(final HierarchicalStreamWriter writer, final MarshallingContext context)
		{
			throw new UnsupportedOperationException("Serialization is not supported.");
		}

		public void unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context)
		{
			mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
			mId = UintConverter.toIntValue(reader.getAttribute("id"));

			String h = reader.getAttribute("h");
			// The handle attribute is optional and, unlike "ix" in CollectionManageRsp, parsed as
			// unsigned.
			mHandle = (null == h) ? null : Long.valueOf(UlongConverter.toLongValue(h));

			ArrayList<ReadRetentionData> retentionData = new ArrayList<>();
			while (reader.hasMoreChildren())
			{
				reader.moveDown();
				String nodeName = reader.getNodeName();

				if (nodeName.equals("erd"))
				{
					retentionData.add((ReadRetentionData)context.convertAnother(
							this, ReadRetentionData.class));
				}

				reader.moveUp();
			}

			mRetentionData = retentionData.toArray(
					new ReadRetentionData[retentionData.size()]);
		}

		public int getVersion()
		{
			return mVersion;
		}

		public int getId()
		{
			return mId;
		}

		public Long getHandle()
		{
			return mHandle;
		}

		/**
		 * Returns copies in a new list, which is empty but not null when no "erd" data was read.
		 */
		public List<ReadRetentionData> getRetentionData()
		{
			List<ReadRetentionData> result;

			if (null != mRetentionData &&
					0 != mRetentionData.length)
			{
				result = new ArrayList<>(mRetentionData.length);
				for (ReadRetentionData data : mRetentionData)
				{
					result.add(new ReadRetentionData(data));
				}
			}
			else
			{
				result = new ArrayList<>();
			}

			return result;
		}
	}

	// Close write and write entity-specific retention.
	static class EntityRetentionCloseReq implements IConvertible
	{
		// Request meta information.
		public int mVersion;			// version of the request.
		public int mId;				// identifier of the request.

		// Request attributes.
		public String mOperation;		// commit or abort the write access to the entity-specific
		// retention (commit or abort).
		public long mHandle;			// handle of the collection whose retention data shall be
		// written.
		public String mRetentionIdFormat;// format of the entity ID used for the retention data of
		// the collection.
		public AuditTrailMessage mAuditTrailMsg;// audit trail (optional).

		// Entity retention data.
		public WriteRetentionData[] mRetentionData; // entity-specific retention data.

		public EntityRetentionCloseReq(final RetentionOperation operation,
				final long handle,
				final EntityIdType retentionIdType,
				final EntityIdEncoding retentionIdEncoding,
				final List<WriteRetentionData> data,
				final AuditTrailMessage auditTrailMessage)
		{
			mVersion = 1;
			mId = 0;
			mOperation = null;
			mHandle = handle;
			// Must be non-null and at least one character long before the setters below, which
			// read charAt(0) and substring(1) of it.
			mRetentionIdFormat = "L16";
			mAuditTrailMsg = null;
			mRetentionData = null;

			// Called first so mOperation is not left null; marshal writes it unconditionally as
			// the "op" attribute.
			setOperation(operation);
			setRetentionIdType(retentionIdType);
			setRetentionIdEncoding(retentionIdEncoding);
			setRetentionData(data);
			setAuditTrailMessage(auditTrailMessage);
		}

		public void marshal(final HierarchicalStreamWriter writer, final MarshallingContext context)
		{
			writer.addAttribute("v", UintConverter.toString(mVersion));
			writer.addAttribute("id", UintConverter.toString(mId));
			writer.addAttribute("op", mOperation);
			writer.addAttribute("h", UlongConverter.toString(mHandle));

			if (null != mRetentionIdFormat)
			{
				writer.addAttribute("ie", mRetentionIdFormat);
			}

			if (null != mAuditTrailMsg)
			{
				writer.startNode("am");
				context.convertAnother(mAuditTrailMsg);
				writer.endNode();
			}

			if (null != mRetentionData)
			{
				for (final WriteRetentionData retentionData : mRetentionData)
				{
					writer.startNode("erd");
					context.convertAnother(retentionData);
					writer.endNode();
				}
			}
		}

		public void unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context)
		{
			throw new UnsupportedOperationException("Deserialization is not supported.");
		}

		public int getVersion()
		{
			return mVersion;
		}

		public int getId()
		{
			return mId;
		}

		public RetentionOperation getOperation()
		{
			final RetentionOperation operation;

			// "A" and "C" are matched case-insensitively; setOperation always stores upper case.
			if (mOperation.equalsIgnoreCase("A"))
			{
				operation = RetentionOperation.ABORT;
			}
			else if (mOperation.equalsIgnoreCase("C"))
			{
				operation = RetentionOperation.COMMIT;
			}
			else
			{
				throw new IllegalArgumentException("Invalid retention operation.");
			}

			return operation;
		}

		public void setOperation(final RetentionOperation value)
		{
			switch (value)
			{
				case ABORT:
					mOperation = "A";
					break;

				case COMMIT:
					mOperation = "C";
					break;

				default:
					throw new IllegalArgumentException("Invalid retention operation.");
			}
		}

		public long getHandle()
		{
			return mHandle;
		}

		public void setHandle(final long value)
		{
			mHandle = value;
		}

		public EntityIdType getRetentionIdType()
		{
			final EntityIdType retentionIdType;

			switch (mRetentionIdFormat.charAt(0))
			{
				case 'L':
					retentionIdType = EntityIdType.ID256;
					break;

				case 'S':
					retentionIdType = EntityIdType.ID192;
					break;

				default:
					throw new IllegalArgumentException("Invalid entity identifier type.");
			}

			return retentionIdType;
		}

		public void setRetentionIdType(final EntityIdType value)
		{
			switch (value)
			{
				case ID192:
					mRetentionIdFormat = (char)'S' + mRetentionIdFormat.substring(1);
					break;

				case ID256:
					mRetentionIdFormat = (char)'L' + mRetentionIdFormat.substring(1);
					break;

				default:
					throw new IllegalArgumentException("Invalid entity identifier type.");
			}
		}

		public EntityIdEncoding getRetentionIdEncoding()
		{
			final EntityIdEncoding retentionIdEncoding;
			final String idEncoding = mRetentionIdFormat.substring(1);

			if (idEncoding.equals("16"))
			{
				retentionIdEncoding = EntityIdEncoding.BASE16;
			}
			else if (idEncoding.equals("64"))
			{
				retentionIdEncoding = EntityIdEncoding.BASE64;
			}
			else if (idEncoding.equals("85"))
			{
				retentionIdEncoding = EntityIdEncoding.BASE85;
			}
			else
			{
				throw new IllegalArgumentException("Invalid entity identifier encoding.");
			}

			return retentionIdEncoding;
		}

		public void setRetentionIdEncoding(final EntityIdEncoding value)
		{
			switch (value)
			{
				case BASE16:
					mRetentionIdFormat = mRetentionIdFormat.charAt(0) + "16";
					break;

				case BASE64:
					mRetentionIdFormat = mRetentionIdFormat.charAt(0) + "64";
					break;

				case BASE85:
					mRetentionIdFormat = mRetentionIdFormat.charAt(0) + "85";
					break;

				default:
					throw new IllegalArgumentException("Invalid entity identifier encoding.");
			}
		}

		public AuditTrailMessage getAuditTrailMessage()
		{
			return mAuditTrailMsg;
		}

		public void setAuditTrailMessage(final AuditTrailMessage value)
		{
			mAuditTrailMsg = (null == value) ? null : new AuditTrailMessage(value);
		}

		/**
		 * Unlike the response getters, this returns null rather than an empty list when there is
		 * no data.
		 */
		public List<WriteRetentionData> getRetentionData()
		{
			List<WriteRetentionData> result;

			if (null != mRetentionData &&
					0 != mRetentionData.length)
			{
				result = new ArrayList<>(mRetentionData.length);
				for (final WriteRetentionData data : mRetentionData)
				{
					result.add(new WriteRetentionData(data));
				}
			}
			else
			{
				result = null;
			}

			return result;
		}

		public void setRetentionData(final List<WriteRetentionData> value)
		{
			// An empty list is stored as null, so marshal writes no "erd" children; each element
			// is copied through the copy constructor.
			if (null != value &&
					0 != value.size())
			{
				mRetentionData = new WriteRetentionData[value.size()];
				for (int i = 0; i < value.size(); ++i)
				{
					mRetentionData[i] = new WriteRetentionData(value.get(i));
				}
			}
			else
			{
				mRetentionData = null;
			}
		}
	}
}
