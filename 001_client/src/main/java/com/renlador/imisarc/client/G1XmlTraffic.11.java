package com.renlador.imisarc.client;
import com.renlador.imisarc.client.xstream.converters.ConversionException;
import com.renlador.imisarc.client.xstream.converters.MarshallingContext;
import com.renlador.imisarc.client.xstream.converters.SingleValueConverter;
import com.renlador.imisarc.client.xstream.converters.UnmarshallingContext;
import com.renlador.imisarc.client.xstream.io.HierarchicalStreamReader;
import com.renlador.imisarc.client.xstream.io.HierarchicalStreamWriter;
import com.renlador.util.XmlConvert;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Request and response message types of the XML traffic. Requests only marshal and responses only
 * unmarshal. Calling the other direction throws UnsupportedOperationException.
 */
interface G1XmlTraffic
{
	public interface IConvertible
	{
		void marshal(HierarchicalStreamWriter writer, MarshallingContext context);
		void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context);
	}

	/**
	 * Converts between int and the unsigned-int text form used in message attributes.
	 */
	static class UintConverter implements SingleValueConverter
	{

		public static String toString(int value)
		{
			return XmlConvert.toString(value, true);
		}

		/**
		 * A parse failure surfaces as ConversionException, with the NumberFormatException kept as
		 * the cause.
		 */
		public static int toIntValue(String data)
		{
			try {
				return XmlConvert.toUInt(data);
			}
			catch (NumberFormatException ex) {
				throw new ConversionException("unsigned int value cannot be parsed.", ex);
			}
		}

		public boolean canConvert(Class type)
		{
			// Both primitive and boxed int are accepted, so fields of either type use this
			// converter.
			return type.equals(int.class) || type.equals(Integer.class);
		}

		public String toString(Object obj)
		{
			String result = null;

			if (null != obj)
			{
				result = UintConverter.toString(((Integer)obj).intValue());
			}
			return result;
		}

		public Object fromString(String str)
		{
			Integer result = null;

			// A null or empty string yields null instead of a parse error, so an empty attribute
			// reads as absent.
			if (null != str && 0 < str.length())
			{
				result = UintConverter.toIntValue(str);
			}
			return result;
		}
	}

	/**
	 * Request for entity information, either by an explicit id list or by reading a range of a
	 * collection.
	 */
	class EntityInfoReq implements IConvertible
	{
		/**
		 * Bit flags that are OR-ed into mQueryScope. GENERAL_INFO is 0 and has no bit of its own.
		 * For example, PROPERTIES with DRAFT gives 0x01 | 0x10 = 0x11.
		 */
		static final int QUERY_SCOPE_GENERAL_INFO = 0x00;
		static final int QUERY_SCOPE_PROPERTIES = 0x01;
		static final int QUERY_SCOPE_TEMPLATES = 0x02;
		static final int QUERY_SCOPE_PARENT_INFO = 0x04;
		static final int QUERY_SCOPE_REFERENCE = 0x08;
		static final int QUERY_SCOPE_DRAFT = 0x10;
		static final int QUERY_SCOPE_VERSIONS = 0x20;

		public int mVersion = 1;

		public int mId = 0;

		public String mImpersonateUser;

		/**
		 * Null means no "is" attribute is written, and getQueryScope then reports every scope.
		 */
		public Integer mQueryScope;

		// First character is the id type ('S' or 'L'), the rest is the encoding ("16", "64" or "85").
		public String mEntityIdFormat = "L16";

		/**
		 * Stays null in version 1 requests, so no "vie" attribute is written. The file value id
		 * getters and setters need it to be non-null.
		 */
		public String mFileValueIdFormat = null;

		public CollectionRead mCollectionRead = null;

		public EntityId[] mEntityIds = null;

		public EntityInfoReq()
		{
		}

		public EntityInfoReq(EntityIdKind idKind, Set<String> ids, EntityIdType idType, EntityIdEncoding idEncoding, String impersonateUser, Set<EntityQueryScope> scope)
		{
			mImpersonateUser = impersonateUser;
			mQueryScope = null;

			setIdType(idType);
			setIdEncoding(idEncoding);

			setEntityIds(idKind, ids);
			setQueryScope(scope);
		}

		/**
		 * This constructor leaves mQueryScope null, so "is" is omitted. It also leaves mEntityIds
		 * null, so no "id" nodes are written.
		 */
		public EntityInfoReq(long handle, long startIndex, int count, EntityIdType idType, EntityIdEncoding idEncoding, String category)
		{
			mCollectionRead = new CollectionRead(handle, startIndex, count, category);

			setIdType(idType);
			setIdEncoding(idEncoding);
		}

		public EntityInfoReq(EntityIdKind idKind, Set<String> ids, EntityIdType idType, EntityIdEncoding idEncoding,
					  FileValueIdType fileValueIdType, FileValueIdEncoding fileValueIdEncoding, String impersonateUser, Set<EntityQueryScope> scope)
		{
			mVersion = 2;
			mImpersonateUser = impersonateUser;
			mQueryScope = null;
			// Must be assigned before the file value setters below. Each setter keeps one part of
			// the existing string and would throw on null.
			mFileValueIdFormat = "L16";

			setIdType(idType);
			setIdEncoding(idEncoding);

			setEntityIds(idKind, ids);
			setQueryScope(scope);
			setFileValueIdType(fileValueIdType);
			setFileValueIdEncoding(fileValueIdEncoding);
		}

		public EntityInfoReq(long handle, long startIndex, int count, EntityIdType idType, EntityIdEncoding idEncoding,
					  FileValueIdType fileValueIdType, FileValueIdEncoding fileValueIdEncoding, String category)
		{
			mVersion = 2;
			mCollectionRead = new CollectionRead(handle, startIndex, count, category);
			mFileValueIdFormat = "L16";

			setIdType(idType);
			setIdEncoding(idEncoding);
			setFileValueIdType(fileValueIdType);
			setFileValueIdEncoding(fileValueIdEncoding);
		}

		@Override
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
		{
			// addAttribute applies to the node currently open, so every attribute has to be
			// written before the first child node is started.
			writer.addAttribute("v", G1XmlTraffic.UintConverter.toString(getVersion()));
			writer.addAttribute("id", G1XmlTraffic.UintConverter.toString(getId()));

			if (null != getImpersonateUser())
			{
				writer.addAttribute("im", getImpersonateUser());
			}
			if (null != mQueryScope)
			{
				writer.addAttribute("is", UintConverter.toString(mQueryScope.intValue()));
			}
			if (null != mEntityIdFormat)
			{
				writer.addAttribute("ie", mEntityIdFormat);
			}
			if (null != mFileValueIdFormat) {
				writer.addAttribute("vie", mFileValueIdFormat);
			}

			// One "id" node is written per entity id, in array order.
			if (null != mEntityIds)
			{
				for (EntityId id : mEntityIds)
				{
					writer.startNode("id");
					context.convertAnother(id);
					writer.endNode();
				}
			}
			if (null != mCollectionRead)
			{
				writer.startNode("ec");
				context.convertAnother(mCollectionRead);
				writer.endNode();
			}
		}

		@Override
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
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

		public String getImpersonateUser()
		{
			return mImpersonateUser;
		}

		public void setImpersonateUser(String value)
		{
			mImpersonateUser = value;
		}

		/**
		 * Decodes mQueryScope back into enum values. Bits outside the known flags are ignored.
		 */
		public Set<EntityQueryScope> getQueryScope()
		{
			Set<EntityQueryScope> result;

			if (null == mQueryScope)
			{
				result = EnumSet.allOf(EntityQueryScope.class);
			}
			else
			{
				result = EnumSet.noneOf(EntityQueryScope.class);
				if (QUERY_SCOPE_PROPERTIES == (mQueryScope.intValue() & QUERY_SCOPE_PROPERTIES))
				{
					result.add(EntityQueryScope.PROPERTIES);
				}
				if (QUERY_SCOPE_TEMPLATES == (mQueryScope.intValue() & QUERY_SCOPE_TEMPLATES))
				{
					result.add(EntityQueryScope.TEMPLATES);
				}
				if (QUERY_SCOPE_PARENT_INFO == (mQueryScope.intValue() & QUERY_SCOPE_PARENT_INFO))
				{
					result.add(EntityQueryScope.PARENT_INFO);
				}
				if (QUERY_SCOPE_REFERENCE == (mQueryScope.intValue() & QUERY_SCOPE_REFERENCE))
				{
					result.add(EntityQueryScope.REFERENCES);
				}
				if (QUERY_SCOPE_DRAFT == (mQueryScope.intValue() & QUERY_SCOPE_DRAFT))
				{
					result.add(EntityQueryScope.DRAFT);
				}
				if (QUERY_SCOPE_VERSIONS == (mQueryScope.intValue() & QUERY_SCOPE_VERSIONS))
				{
					result.add(EntityQueryScope.VERSIONS);
				}
			}
			return result;
		}

		public void setQueryScope(Set<EntityQueryScope> value)
		{
			// Starting from GENERAL_INFO means a null or empty set still yields 0, not null. In
			// that case "is" is written as 0, and getQueryScope returns an empty set rather than
			// all scopes.
			mQueryScope = QUERY_SCOPE_GENERAL_INFO;
			if (null != value && 0 < value.size())
			{
				if (value.contains(EntityQueryScope.PROPERTIES))
				{
					mQueryScope |= QUERY_SCOPE_PROPERTIES;
				}
				if (value.contains(EntityQueryScope.TEMPLATES))
				{
					mQueryScope |= QUERY_SCOPE_TEMPLATES;
				}
				if (value.contains(EntityQueryScope.PARENT_INFO))
				{
					mQueryScope |= QUERY_SCOPE_PARENT_INFO;
				}
				if (value.contains(EntityQueryScope.REFERENCES))
				{
					mQueryScope |= QUERY_SCOPE_REFERENCE;
				}
				if (value.contains(EntityQueryScope.DRAFT))
				{
					mQueryScope |= QUERY_SCOPE_DRAFT;
				}
				if (value.contains(EntityQueryScope.VERSIONS))
				{
					mQueryScope |= QUERY_SCOPE_VERSIONS;
				}
			}
		}

		public EntityIdType getIdType()
		{
			// Only the first character holds the id type. Anything other than 'S' or 'L' throws.
			switch (mEntityIdFormat.charAt(0))
			{
				case 'S':
					return EntityIdType.ID192;

				case 'L':
					return EntityIdType.ID256;

				default:
					throw new IllegalArgumentException("Invalid entity identifier type.");
			}
		}

		public void setIdType(EntityIdType value)
		{
			// Replaces only the first character and keeps the encoding digits, so ID192 turns
			// "L16" into "S16". A null value throws NullPointerException from the switch.
			switch (value)
			{
				case ID192:
					mEntityIdFormat = 'S' + mEntityIdFormat.substring(1);
					break;

				case ID256:
					mEntityIdFormat = 'L' + mEntityIdFormat.substring(1);
					break;

				default:
					throw new IllegalArgumentException("Invalid entity identifier type.");
			}
		}

		public EntityIdEncoding getIdEncoding()
		{
			// The encoding is everything after the first character, e.g. "64" for "S64".
			String encoding = mEntityIdFormat.substring(1);

			if (encoding.equals("16"))
			{
				return EntityIdEncoding.BASE16;
			}
			else
			{
				if (encoding.equals("64"))
				{
					return EntityIdEncoding.BASE64;
				}
				else
				{
					if (encoding.equals("85"))
					{
						return EntityIdEncoding.BASE85;
					}
				}
			}
			throw new IllegalArgumentException("Invalid entity identifier encoding.");
		}

		public void setIdEncoding(EntityIdEncoding value)
		{
			// Keeps the id type character and replaces the rest, so BASE85 turns "S16" into "S85".
			switch (value)
			{
				case BASE16:
					mEntityIdFormat = mEntityIdFormat.charAt(0) + "16";
					break;

				case BASE64:
					mEntityIdFormat = mEntityIdFormat.charAt(0) + "64";
					break;

				case BASE85:
					mEntityIdFormat = mEntityIdFormat.charAt(0) + "85";
					break;

				default:
					throw new IllegalArgumentException("Invalid entity identifier encoding.");
			}
		}

		/**
		 * Valid only when mFileValueIdFormat is non-null, which the version 2 constructors ensure.
		 */
		public FileValueIdType getFileValueIdType()
		{
			switch (mFileValueIdFormat.charAt(0))
			{
				case 'S':
					return FileValueIdType.ID192;

				case 'L':
					return FileValueIdType.ID256;

				default:
					throw new IllegalArgumentException("Invalid file value identifier type.");
			}
		}

		public void setFileValueIdType(FileValueIdType value)
		{
			switch (value)
			{
				case ID192:
					mFileValueIdFormat = 'S' + mFileValueIdFormat.substring(1);
					break;

				case ID256:
					mFileValueIdFormat = 'L' + mFileValueIdFormat.substring(1);
					break;

				default:
					throw new IllegalArgumentException("Invalid file value identifier type.");
			}
		}

		public FileValueIdEncoding getFileValueIdEncoding()
		{
			String encoding = mFileValueIdFormat.substring(1);

			if (encoding.equals("16"))
			{
				return FileValueIdEncoding.BASE16;
			}
			else
			{
				if (encoding.equals("64"))
				{
					return FileValueIdEncoding.BASE64;
				}
				else
				{
					if (encoding.equals("85"))
					{
						return FileValueIdEncoding.BASE85;
					}
				}
			}
			throw new IllegalArgumentException("Invalid file value identifier encoding.");
		}

		public void setFileValueIdEncoding(FileValueIdEncoding value)
		{
			switch (value)
			{
				case BASE16:
					mFileValueIdFormat = mFileValueIdFormat.charAt(0) + "16";
					break;

				case BASE64:
					mFileValueIdFormat = mFileValueIdFormat.charAt(0) + "64";
					break;

				case BASE85:
					mFileValueIdFormat = mFileValueIdFormat.charAt(0) + "85";
					break;

				default:
					throw new IllegalArgumentException("Invalid file value identifier encoding.");
			}
		}


		/**
		 * Null ids throw NullPointerException and an empty set throws IllegalArgumentException.
		 * Otherwise the array is replaced and filled in the set's iteration order.
		 */
		public void setEntityIds(EntityIdKind idKind, Set<String> ids)
		{
			if (null == ids)
			{
				throw new NullPointerException("value is a null reference.");
			}
			else
			{
				if (0 == ids.size())
				{
					throw new IllegalArgumentException("value is an empty list.");
				}
				else
				{
					mEntityIds = new EntityId[ids.size()];
					Iterator<String> it = ids.iterator();
					// Bounding by both the iterator and the array length keeps the loop inside the
					// array.
					for (int i = 0; it.hasNext() && i < ids.size(); i++)
					{
						mEntityIds[i] = new EntityId(idKind, it.next());
					}
				}
			}
		}

		/**
		 * Returns 0 when the request holds no collection read.
		 */
		public long getCollectionHandle(){
			if(null == mCollectionRead){
				return 0;
			}
			else{
				return this.mCollectionRead.getHandle();
			}
		}

		public void setCollectionHandle(long value){
			// Switching to a collection read drops any explicit ids, so the request never carries
			// both. The new read starts at handle 0, index 0 and count 0 before the one field is
			// set.
			if(null == mCollectionRead){
				mEntityIds = null;
				mCollectionRead = new CollectionRead(0L, 0L, 0, null);
			}

			mCollectionRead.setHandle(value);
		}


		public long getStartIndex(){
			if(null == mCollectionRead){
				return 0;
			}
			else{
				return this.mCollectionRead.getStartIndex();
			}
		}

		public void setStartIndex(long value){
			if(null == mCollectionRead){
				mEntityIds = null;
				mCollectionRead = new CollectionRead(0L, 0L, 0, null);
			}

			mCollectionRead.setStartIndex(value);
		}

		public int count(){
			if(null == mCollectionRead){
				return 0;
			}
			else{
				return this.mCollectionRead.count();
			}
		}
		public void setCount(int value){
			if(null == mCollectionRead){
				mEntityIds = null;
				mCollectionRead = new CollectionRead(0L, 0L, 0, null);
			}

			mCollectionRead.setCount(value);
		}

	}

	/**
	 * Response to EntityInfoReq, read from an element carrying "v" and "id" attributes and "en"
	 * children.
	 */
	class EntityInfoRsp implements IConvertible
	{
		public int mVersion;

		public int mId;

		public EntityInfo[] mEntities;

		@Override
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
		{
			throw new UnsupportedOperationException("Serialization is not supported.");
		}

		@Override
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
		{
			String nodeName;
			ArrayList<EntityInfo> entities = new ArrayList<EntityInfo>();

			mVersion = G1XmlTraffic.UintConverter.toIntValue(reader.getAttribute("v"));
			mId = G1XmlTraffic.UintConverter.toIntValue(reader.getAttribute("id"));

			while (reader.hasMoreChildren())
			{
				reader.moveDown();
				nodeName = reader.getNodeName();
				// Children other than "en" are skipped. Each moveDown is paired with a moveUp to
				// return the reader to the parent.
				if (nodeName.equals("en"))
				{
					entities.add((EntityInfo)context.convertAnother(this, EntityInfo.class));
				}
				reader.moveUp();
			}
			// With no "en" children, mEntities becomes an empty array rather than null.
			this.mEntities = entities.toArray(new EntityInfo[entities.size()]);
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
		 * Returns a new list on each call, so changing it does not change mEntities. A null or
		 * empty array gives an empty list.
		 */
		public List<EntityInfo> getEntities()
		{
			List<EntityInfo> result;

			if (null == mEntities || 0 == mEntities.length)
			{
				result = new ArrayList<EntityInfo>();
			}
			else
			{
				result = new ArrayList<EntityInfo>(mEntities.length);
				for (EntityInfo info : mEntities)
				{
					result.add(info);
				}
			}
			return result;

		}
	}

	class EntitySetSecurityClassReq implements IConvertible
	{
		public int mVersion = 1;

		public int mId = 0;

		public int mSecurityClass;

		public AuditTrailMessage mAuditTrailMsg = null;

		public EntityId mEntityId;

		public EntitySetSecurityClassReq(EntityIdKind idKind, String id, int securityClass, AuditTrailMessage auditTrailMessage)
		{
			mSecurityClass = securityClass;
			mEntityId = new EntityId(idKind, id);

			setAuditTrailMessage(auditTrailMessage);
		}

		@Override
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
		{
			writer.addAttribute("v", G1XmlTraffic.UintConverter.toString(getVersion()));
			writer.addAttribute("id", G1XmlTraffic.UintConverter.toString(getId()));
			// The security class is sent as an unsigned value in the "sc" attribute.
			writer.addAttribute("sc", G1XmlTraffic.UintConverter.toString(getSecurityClass()));

			// The optional audit message node is written before the entity id node.
			if (null != mAuditTrailMsg)
			{
				writer.startNode("am");
				context.convertAnother(mAuditTrailMsg);
				writer.endNode();
			}

			writer.startNode("id");
			context.convertAnother(mEntityId);
			writer.endNode();
		}

		@Override
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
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

		public int getSecurityClass()
		{
			return mSecurityClass;
		}

		public void setSecurityClass(int value)
		{
			mSecurityClass = value;
		}

		public AuditTrailMessage getAuditTrailMessage()
		{
			return mAuditTrailMsg;
		}

		public void setAuditTrailMessage(AuditTrailMessage value)
		{
			// Stores a new AuditTrailMessage built from value rather than value itself. Null
			// clears it.
			mAuditTrailMsg = (null == value) ? null : new AuditTrailMessage(value);
		}

		public EntityId getEntityId()
		{
			return mEntityId;
		}
	}

	class EntitySetSecurityClassRsp implements IConvertible
	{
		public int mVersion;

		public int mId;

		public Report mReport;

		@Override
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
		{
			throw new UnsupportedOperationException("Serialization is not supported.");
		}

		@Override
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
		{
			String nodeName;

			mVersion = G1XmlTraffic.UintConverter.toIntValue(reader.getAttribute("v"));
			mId = G1XmlTraffic.UintConverter.toIntValue(reader.getAttribute("id"));

			while (reader.hasMoreChildren())
			{
				reader.moveDown();
				nodeName = reader.getNodeName();
				// If several "rp" children appear, the last one wins. With none, mReport stays
				// null.
				if (nodeName.equals("rp"))
				{
					mReport = (Report)context.convertAnother(this, Report.class);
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

		public Report getReport()
		{
			return mReport;
		}
	}

	class EntitySetStatusReq implements IConvertible
	{
		public int mVersion = 1;

		public int mId = 0;

		public int mStatus;

		public AuditTrailMessage mAuditTrailMsg = null;

		public EntityId mEntityId;

		public EntitySetStatusReq(EntityIdKind idKind, String id, int status, AuditTrailMessage auditTrailMessage)
		{
			mStatus = status;
			mEntityId = new EntityId(idKind, id);

			setAuditTrailMessage(auditTrailMessage);
		}

		@Override
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
		{
			writer.addAttribute("v", G1XmlTraffic.UintConverter.toString(getVersion()));
			writer.addAttribute("id", G1XmlTraffic.UintConverter.toString(getId()));
			// The status is sent as an unsigned value in the "va" attribute.
			writer.addAttribute("va", G1XmlTraffic.UintConverter.toString(getStatus()));

			if (null != mAuditTrailMsg)
			{
				writer.startNode("am");
				context.convertAnother(mAuditTrailMsg);
				writer.endNode();
			}

			writer.startNode("id");
			context.convertAnother(mEntityId);
			writer.endNode();
		}

		@Override
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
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

		public int getStatus()
		{
			return mStatus;
		}

		public void setStatus(int value)
		{
			mStatus = value;
		}

		public AuditTrailMessage getAuditTrailMessage()
		{
			return mAuditTrailMsg;
		}

		public void setAuditTrailMessage(AuditTrailMessage value)
		{
			mAuditTrailMsg = (null == value) ? null : new AuditTrailMessage(value);
		}

		public EntityId getEntityId()
		{
			return mEntityId;
		}
	}

	class EntitySetStatusRsp implements IConvertible
	{
		public int mVersion;

		public int mId;

		public Report mReport;

		@Override
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
		{
			throw new UnsupportedOperationException("Serialization is not supported.");
		}

		@Override
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
		{
			String nodeName;

			mVersion = G1XmlTraffic.UintConverter.toIntValue(reader.getAttribute("v"));
			mId = G1XmlTraffic.UintConverter.toIntValue(reader.getAttribute("id"));

			while (reader.hasMoreChildren())
			{
				reader.moveDown();
				nodeName = reader.getNodeName();
				if (nodeName.equals("rp"))
				{
					mReport = (Report)context.convertAnother(this, Report.class);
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

		public Report getReport()
		{
			return mReport;
		}
	}

	class BinaryObjectCreateReq implements IConvertible
	{
		public int mVersion = 1;

		public int mId = 0;

		public String mContentType;

		public AuditTrailMessage mAuditTrailMsg = null;


		public BinaryObjectCreateReq(String contentType,  AuditTrailMessage auditTrailMessage)
		{
			mContentType = contentType;

			setAuditTrailMessage(auditTrailMessage);
		}

		@Override
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
		{
			writer.addAttribute("v", G1XmlTraffic.UintConverter.toString(getVersion()));
			writer.addAttribute("id", G1XmlTraffic.UintConverter.toString(getId()));

			// The "mi" attribute is omitted when no content type is set.
			if (null != mContentType)
			{
				writer.addAttribute("mi", getContentType());
			}

			if (null != mAuditTrailMsg)
			{
				writer.startNode("am");
				context.convertAnother(mAuditTrailMsg);
				writer.endNode();
			}
		}

		@Override
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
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

		public String getContentType()
		{
			return mContentType;
		}

		public void setContentType(String value)
		{
			mContentType = value;
		}

		public AuditTrailMessage getAuditTrailMessage()
		{
			return mAuditTrailMsg;
		}

		public void setAuditTrailMessage(AuditTrailMessage value)
		{
			mAuditTrailMsg = (null == value) ? null : new AuditTrailMessage(value);
		}
	}

}
