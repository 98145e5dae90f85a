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
import java.util.List;
import java.util.Set;

//
// XML traffic data objects and their converters.
//
interface G1XmlTraffic
{
	//
	// Common interface of the traffic data objects. Converters delegate
	// serialization/deserialization to the underlying traffic data objects.
	//
	static interface IConvertible
	{
		void marshal(
				final HierarchicalStreamWriter writer,
				final MarshallingContext context);


		void unmarshal(
				final HierarchicalStreamReader reader,
				final UnmarshallingContext context);
	}


	//
	// Unsigned XML integer values are carried in Java's signed types:
	//
	// unsigned int   -> Java int
	// unsigned long  -> Java long
	//
	static class UintConverter implements SingleValueConverter
	{
		public static String toString(int value)
		{
			return XmlConvert.toString(value, /* isUnsigned = */ true);
		}


		public static int toIntValue(final String value)
		{
			// Parse failures are rethrown as ConversionException so the converter framework sees
			// its own exception type.
			try {
				return XmlConvert.toUInt(value);
			}
			catch (NumberFormatException e) {
				throw new ConversionException("unsigned int value cannot be parsed.", e);
			}
		}


		@SuppressWarnings("rawtypes")
		@Override
		public boolean canConvert(Class type)
		{
			return type.equals(int.class) || type.equals(Integer.class);
		}


		@Override
		public String toString(Object obj)
		{
			String ui = null;
			// Null in gives null out. Otherwise the object must be an Integer, or the cast throws.
			if (null != obj) {
				ui = toString(((Integer)obj).intValue());
			}

			return ui;
		}


		@Override
		public Object fromString(String str)
		{
			Integer i = null;
			// Null or empty text gives a null Integer rather than a parse error.
			if (null != str && 0 < str.length()) {
				i = toIntValue(str);
			}

			return i;
		}
	}



	static class UlongConverter implements SingleValueConverter
	{
		public static String toString(long value)
		{
			return XmlConvert.toString(value, /* isUnsigned = */ true);
		}


		public static long toLongValue(final String value)
		{
			try {
				return XmlConvert.toULong(value);
			}
			catch (NumberFormatException e) {
				throw new ConversionException("ulong value cannot be parsed.", e);
			}
		}


		@SuppressWarnings("rawtypes")
		@Override
		public boolean canConvert(Class type)
		{
			return type.equals(long.class) || type.equals(Long.class);
		}


		@Override
		public String toString(Object obj)
		{
			String ul = null;
			if (null != obj) {
				ul = toString(((Long)obj).longValue());
			}

			return ul;
		}


		@Override
		public Object fromString(String str)
		{
			Long l = null;
			// Null or empty text gives a null Long rather than a parse error.
			if (null != str && 0 < str.length()) {
				l = toLongValue(str);
			}

			return l;
		}
	}


	/**
	 * Read-only descriptor filled from a response element. Its own attributes are read first, then
	 * its "pr" children. Marshalling throws.
	 */
	static class TemplateDescriptor implements IConvertible
	{
		public TemplateDescriptor()
		{
			super();
			mId          = "";
			mDescription = "";
			mLabel       = "";
			mFlags       = 0L;
			mEntityType  = "";
			mEntityCount = 0L;

			mProperties = new ReadProperty[0];
		}


		/**
		 * Deep copy: each ReadProperty is rebuilt, so the two descriptors share no property
		 * objects. A null source array becomes an empty one.
		 */
		public TemplateDescriptor(
				final TemplateDescriptor copy)
		{
			super();
			
			mId          = copy.mId;
			mDescription = copy.mDescription;
			mLabel       = copy.mLabel;
			mFlags       = copy.mFlags;
			mEntityType  = copy.mEntityType;
			mEntityCount = copy.mEntityCount;

			mProperties = new ReadProperty[null == copy.mProperties
					? 0
					: copy.mProperties.length];
			
			if ((null != copy.mProperties) && (0 < copy.mProperties.length)) {
				for (int i = 0; i < copy.mProperties.length; ++i) {
					mProperties[i] = new ReadProperty(
							copy.mProperties[i]);
				}
			}
		}


		@Override
		public void marshal(
				final HierarchicalStreamWriter writer,
				final MarshallingContext       context)
		{
			throw new UnsupportedOperationException("Serialization is not supported.");
		}


		@Override
		public void unmarshal(
				final HierarchicalStreamReader reader,
				final UnmarshallingContext     context)
		{
			mId          = reader.getAttribute("te");
			mDescription = reader.getAttribute("de");
			mLabel       = reader.getAttribute("na");
			// Attributes must be read before moveDown below, because the reader then sits on a
			// child node.
			mFlags       = UlongConverter.toLongValue(reader.getAttribute("fl"));
			mEntityType  = reader.getAttribute("et");
			mEntityCount = UlongConverter.toLongValue(reader.getAttribute("cc"));

			final List<ReadProperty> properties = new ArrayList<ReadProperty>();

			// Each moveDown is paired with a moveUp, even for skipped nodes, so the reader returns
			// to this element. Children not named "pr" are ignored. Properties keep their document
			// order.
			while (reader.hasMoreChildren()) {
				reader.moveDown();

				final String nodeName = reader.getNodeName();
				if (nodeName.equals("pr")) {
					properties.add(
							(ReadProperty) context.convertAnother(this, ReadProperty.class));
				}

				reader.moveUp();
			}
			
			// If there are no "pr" children, this leaves an empty array rather than null.
			mProperties = properties.toArray(new ReadProperty[properties.size()]);
		}


		public String getId()
		{
			return mId;
		}


		public String getDescription()
		{
			return mDescription;
		}


		public String getLabel()
		{
			return mLabel;
		}


		public long getFlags()
		{
			return mFlags;
		}


		/**
		 * Codes are matched ignoring case, so "c" and "C" both give CLASS. Any other code throws.
		 */
		public EntityType getEntityType()
		{
			if (mEntityType.equalsIgnoreCase("C")) {
				return EntityType.CLASS;
			}
			else if (mEntityType.equalsIgnoreCase("F")) {
				return EntityType.FOLDER;
			}
			else if (mEntityType.equalsIgnoreCase("D")) {
				return EntityType.DOCUMENT;
			}
			else if (mEntityType.equalsIgnoreCase("G")) {
				return EntityType.ANY;
			}
			else {
				throw new IllegalArgumentException("Invalid entity type.");
			}
		}


		public long entityCount()
		{
			return mEntityCount;
		}


		/**
		 * Returns a new list on each call, so adding or removing items does not change
		 * mProperties. The ReadProperty objects themselves are shared, not copied.
		 */
		public List<ReadProperty> getProperties()
		{
			if ((null == mProperties) || (0 == mProperties.length)) {
				// Empty collection of properties.
				return new ArrayList<ReadProperty>();
			}

			final List<ReadProperty> result = new ArrayList<ReadProperty>(mProperties.length);

			for (final ReadProperty readProperty : mProperties) {
				result.add(readProperty);
			}

			return result;
		}


		public String              mId;
		public String              mDescription;
		public String              mLabel;
		public long                mFlags;
		public String              mEntityType;
		public long                mEntityCount;
		public ReadProperty[]      mProperties;
	};



	static class CollectionSortKey implements IConvertible
	{
		/**
		 * Leaves both fields null. getDirection throws until a direction is set.
		 */
		public CollectionSortKey()
		{
			super();

			mPropertyName = null;
			mDirection    = null;
		}


		/**
		 * The "A" default is replaced by setDirection. A null direction makes that switch throw
		 * NullPointerException.
		 */
		public CollectionSortKey(
				final String              propertyName,
				final EntityCollection.SortDirection direction)
		{
			super();

			mPropertyName = propertyName;
			mDirection    = "A";
			setDirection(direction);
		}


		public CollectionSortKey(
				final CollectionSortKey copy)
		{
			super();

			mPropertyName = copy.mPropertyName;
			mDirection    = copy.mDirection;
		}


		/**
		 * Write-only: sends "pn" and "di". Unmarshalling throws.
		 */
		@Override
		public void marshal(
				final HierarchicalStreamWriter writer,
				final MarshallingContext       context)
		{
			writer.addAttribute("pn", mPropertyName);
			writer.addAttribute("di", mDirection);
		}


		@Override
		public void unmarshal(
				final HierarchicalStreamReader reader,
				final UnmarshallingContext     context)
		{
			throw new UnsupportedOperationException("Deserialization is not supported.");
		}


		public String getPropertyName()
		{
			return mPropertyName;
		}


		/**
		 * Rejects null and empty names. The constructors do not apply this check.
		 */
		public void setPropertyName(
				final String value)
		{
			if (null == value) {
				throw new NullPointerException("value is a null reference.");
			}

			if (0 == value.length()) {
				throw new IllegalArgumentException("value is an empty string.");
			}

			mPropertyName = value;
		}


		public EntityCollection.SortDirection getDirection()
		{
			// Accepts "A" or "D" in either case. Anything else throws.
			if (mDirection.equalsIgnoreCase("A")) {
				return EntityCollection.SortDirection.ASCENDING;
			}

			if (mDirection.equalsIgnoreCase("D")) {
				return EntityCollection.SortDirection.DESCENDING;
			}

			throw new IllegalArgumentException("Invalid sort direction.");
		}


		public void setDirection(
				final EntityCollection.SortDirection value)
		{
			switch(value) {
			case ASCENDING:
				mDirection = "A";
				break;

			case DESCENDING:
				mDirection = "D";
				break;

			default:
				throw new IllegalArgumentException("Invalid sort direction.");
			}
		}


		public String mPropertyName;
		public String mDirection;
	};



	static class CollectionRead implements IConvertible
	{
		public CollectionRead()
		{
			super();
			mHandle     = 0L;
			mStartIndex = 0L;
			mCount      = 0;
			mCategory   = null;
		}


		/**
		 * Write-only request for a range of collection entries. Marshalling and unmarshalling are
		 * the reverse of TemplateDescriptor.
		 */
		public CollectionRead(
				final long   handle,
				final long   startIndex,
				final int    count,
				final String category)
		{
			super();

			mHandle     = handle;
			mStartIndex = startIndex;
			mCount      = count;
			mCategory   = category;
		}


		public CollectionRead(
				final CollectionRead copy)
		{
			super();

			mHandle     = copy.mHandle;
			mStartIndex = copy.mStartIndex;
			mCount      = copy.mCount;
			mCategory   = copy.mCategory;
		}


		@Override
		public void marshal(
				final HierarchicalStreamWriter writer,
				final MarshallingContext context)
		{
			writer.addAttribute("h", UlongConverter.toString(mHandle));
			writer.addAttribute("st", UlongConverter.toString(mStartIndex));
			writer.addAttribute("co", UlongConverter.toString(mCount));
			// The "cat" attribute is left out entirely when no category is set. The other three
			// attributes are always written.
			if (null != mCategory){
				writer.addAttribute("cat", mCategory);
			}
		}


		@Override
		public void unmarshal(
				final HierarchicalStreamReader reader,
				final UnmarshallingContext     context)
		{
			throw new UnsupportedOperationException("Deserialization is not supported.");
		}


		public long getHandle()
		{
			return mHandle;
		}


		public void setHandle(
				final long value)
		{
			mHandle = value;
		}


		public long getStartIndex()
		{
			return mStartIndex;
		}


		public void setStartIndex(
				final long value)
		{
			mStartIndex = value;
		}


		public int count()
		{
			return mCount;
		}


		public void setCount(
				final int value)
		{
			mCount = value;
		}


		public String getCategory()
		{
			return mCategory;
		}


		public void setCategory(
				final String value)
		{
			mCategory = value;
		}


		public long   mHandle;
		public long   mStartIndex;
		public int    mCount;
		public String mCategory;
	};


	static class ArchiveDescriptor implements IConvertible
	{
		public ArchiveDescriptor()
		{
			super();
			mId   = 0;
			mName = null;
			mDescription = null;
		}


		public ArchiveDescriptor(
				final int    id,
				final String name,
				final String description)
		{
			super();
			mId          = id;
			mName        = name;
			mDescription = description;
		}


		public ArchiveDescriptor(
				final ArchiveDescriptor copy)
		{
			mId          = copy.mId;
			mName        = copy.mName;
			mDescription = copy.mDescription;
		}


		@Override
		public void marshal(
				final HierarchicalStreamWriter writer,
				final MarshallingContext       context)
		{
			throw new UnsupportedOperationException("Serialization is not supported.");
		}


		/**
		 * The id is read as an unsigned int, so values above the signed maximum arrive negative.
		 */
		@Override
		public void unmarshal(
				final HierarchicalStreamReader reader,
				final UnmarshallingContext context)
		{
			mId          = UintConverter.toIntValue(reader.getAttribute("ai"));
			mName        = reader.getAttribute("na");
			mDescription = reader.getAttribute("de");
		}


		public int getId()
		{
			return mId;
		}


		public String getName()
		{
			return mName;
		}


		/**
		 * Rejects null and empty text. The constructors and unmarshal do not apply this check.
		 */
		public void setName(
				final String value)
		{
			if (null == value) {
				throw new NullPointerException("value is a null reference.");
			}

			if (0 == value.length()) {
				throw new IllegalArgumentException("value is an empty string.");
			}

			mName = value;
		}


		public String getDescription()
		{
			return mDescription;
		}


		public void setDescription(
				final String value)
		{
			if (null == value) {
				throw new NullPointerException("value is a null reference.");
			}

			if (0 == value.length()) {
				throw new IllegalArgumentException("value is an empty string.");
			}

			mDescription = value;
		}

		public int    mId;
		public String mName;
		public String mDescription;
	};


	static class SessionInfo implements IConvertible
	{
		// Values defined for the Session capabilities ('ca' attribute).
		static final long CAPABILITY_AUDIT_QUERY         = 0x00_0000_0001L;
		static final long CAPABILITY_IMPORT              = 0x00_0000_0002L;
		static final long CAPABILITY_CONTENT_MANAGEMENT  = 0x00_0000_0004L;
		static final long CAPABILITY_REPORTS             = 0x00_0000_0008L;
		static final long CAPABILITY_DRAFT_MANAGEMENT    = 0x04_0000_0000L;

		@Override
		public void marshal(
				final HierarchicalStreamWriter writer,
				final MarshallingContext       context)
		{
			throw new UnsupportedOperationException("Serialization is not supported.");
		}


		@Override
		public void unmarshal(
				final HierarchicalStreamReader reader,
				final UnmarshallingContext context)
		{
			mCapabilities      = UlongConverter.toLongValue(reader.getAttribute("ca"));
			mRootEffectiveRights = UlongConverter.toLongValue(reader.getAttribute("er"));
			mClassDelimiter    = reader.getAttribute("cd");
			mFolderDelimiter   = reader.getAttribute("fd");
			mDocumentDelimiter = reader.getAttribute("dd");
			mSubject           = reader.getAttribute("dn");
		}


		/**
		 * Bits without a constant here are dropped from the returned set. The raw value stays in
		 * mCapabilities. Each call builds a new set.
		 */
		public Set<IASessionCapabilities> getCapabilities()
		{
			final Set<IASessionCapabilities> capabilities = EnumSet.noneOf(IASessionCapabilities.class);
			if (CAPABILITY_AUDIT_QUERY == (mCapabilities & CAPABILITY_AUDIT_QUERY)) {
				capabilities.add(IASessionCapabilities.AUDIT_QUERY);
			}

			// The import bit maps to IMPORT_EXPORT.
			if (CAPABILITY_IMPORT == (mCapabilities & CAPABILITY_IMPORT)) {
				capabilities.add(IASessionCapabilities.IMPORT_EXPORT);
			}

			if (CAPABILITY_CONTENT_MANAGEMENT == (mCapabilities & CAPABILITY_CONTENT_MANAGEMENT)) {
				capabilities.add(IASessionCapabilities.CONTENT_MANAGEMENT);
			}

			if (CAPABILITY_REPORTS == (mCapabilities & CAPABILITY_REPORTS)) {
				capabilities.add(IASessionCapabilities.REPORTS);
			}

			if (CAPABILITY_DRAFT_MANAGEMENT == (mCapabilities & CAPABILITY_DRAFT_MANAGEMENT)) {
				capabilities.add(IASessionCapabilities.DRAFT_MANAGEMENT);
			}

			return capabilities;
		}


		public long getRootEffectiveRights()
		{
			return mRootEffectiveRights;
		}


		public String getClassDelimiter()
		{
			return mClassDelimiter;
		}


		public String getFolderDelimiter()
		{
			return mFolderDelimiter;
		}


		public String getDocumentDelimiter()
		{
			return mDocumentDelimiter;
		}


		public String getSubject()
		{
			return mSubject;
		}


		public long   mCapabilities;
		public long   mRootEffectiveRights;
		public String mClassDelimiter;
		public String mFolderDelimiter;
		public String mDocumentDelimiter;
		public String mSubject;
	};


	static class ServiceInfo implements IConvertible
	{
		public ServiceInfo()
		{
			super();
			mVersion = 0L;
			mName    = null;
		}


		public ServiceInfo(
				final ServiceInfo copy)
		{
			mVersion = copy.mVersion;
			mName    = copy.mName;
		}


		@Override
		public void marshal(
				final HierarchicalStreamWriter writer,
				final MarshallingContext       context)
		{
			throw new UnsupportedOperationException("Serialization is not supported.");
		}


		@Override
		public void unmarshal(
				final HierarchicalStreamReader reader,
				final UnmarshallingContext context)
		{
			// The name comes from the "msg" attribute.
			mVersion = UlongConverter.toLongValue(reader.getAttribute("vi"));
			mName    = reader.getAttribute("msg");
		}


		public long getVersion()
		{
			return mVersion;
		}


		public String getName()
		{
			return mName;
		}


		public long   mVersion;
		public String mName;
	};


	// Access modes for retention entries.
	static enum RetentionAccess
	{
		OPEN_READ_ONLY,

		OPEN_READ_WRITE,

		READ
	};


	static class ReadRetentionData implements IConvertible
	{
		// Values defined for the effective policy flag ('fl' attribute).
		static final long FLAGS_INHERITED = 0x00_0000_0001L;
		static final long FLAGS_EFFECTIVE = 0x00_0000_0002L;
		
		/**
		 * Starts with a fresh EntityId, so getEntityId is non-null even if the response has no
		 * "id" child.
		 */
		public ReadRetentionData()
		{
			mScope    = 0;
			mFlags    = 0L;
			mEntityId = new EntityId();
		}


		public ReadRetentionData(
				final int      scope,
				final long     flags,
				final EntityId entityId)
		{
			mScope    = scope;
			mFlags    = flags;
			mEntityId = new EntityId(entityId);
		}


		public ReadRetentionData(
				final ReadRetentionData copy)
		{
			mScope    = copy.mScope;
			mFlags    = copy.mFlags;
			mEntityId = new EntityId(copy.mEntityId);
		}


		@Override
		public void marshal(
				final HierarchicalStreamWriter writer,
				final MarshallingContext       context)
		{
			throw new UnsupportedOperationException("Serialization is not supported.");
		}


		@Override
		public void unmarshal(
				final HierarchicalStreamReader reader,
				final UnmarshallingContext     context)
		{
			mScope    = UintConverter.toIntValue(reader.getAttribute("sc"));
			mFlags    = UlongConverter.toLongValue(reader.getAttribute("fl"));

			// If several "id" children appear, the last one wins. If none appear, the current
			// EntityId is kept.
			while (reader.hasMoreChildren()) {
				reader.moveDown();

				final String nodeName = reader.getNodeName();
				if (nodeName.equals("id")) {
					mEntityId = (EntityId) context.convertAnother(this, EntityId.class);
				}

				reader.moveUp();
			}
		}


		public int getScope()
		{
			return mScope;
		}


		public long getFlags()
		{
			return mFlags;
		}


		public EntityId getEntityId()
		{
			return mEntityId;
		}


		public int      mScope;
		public long     mFlags;
		public EntityId mEntityId;
	};


	// Operations for retention entries.
	static class WriteRetentionData implements IConvertible
	{
		/**
		 * Leaves mOperation null. getOperation and marshal need an operation set first.
		 */
		public WriteRetentionData()
		{
			super();
			mOperation = null;
			mScope     = 0;
			mEntityId  = new EntityId();
		}


		/**
		 * The "U" default is replaced by setOperation. A null operation makes that switch throw
		 * NullPointerException.
		 */
		public WriteRetentionData(
				final RetentionEntryOperation operation,
				final int                     scope,
				final EntityId                entityId)
		{
			super();

			mOperation = "U";
			mScope     = scope;
			mEntityId  = new EntityId(entityId);

			setOperation(operation);
		}


		public WriteRetentionData(
				final WriteRetentionData copy)
		{
			super();
			mOperation = copy.mOperation;
			mScope     = copy.mScope;
			mEntityId  = new EntityId(copy.mEntityId);
		}


		/**
		 * Writes "op" and "sc" as attributes before starting the "id" child, since attributes must
		 * precede child nodes.
		 */
		@Override
		public void marshal(
				final HierarchicalStreamWriter writer,
				final MarshallingContext context)
		{

			writer.addAttribute("op", mOperation);
			writer.addAttribute("sc", UintConverter.toString(mScope));

			writer.startNode("id");
			context.convertAnother(mEntityId);
			writer.endNode();
		}


		@Override
		public void unmarshal(
				final HierarchicalStreamReader reader,
				final UnmarshallingContext context)
		{
			throw new UnsupportedOperationException("Deserialization is not supported.");
		}


		RetentionEntryOperation getOperation()
		{
			// Only the first character is checked, so the code must be non-empty. Codes are
			// case-sensitive, unlike the other lookups in this file.
			switch (mOperation.charAt(0)) {
			case 'A':
				return RetentionEntryOperation.ADD;

			case 'R':
				return RetentionEntryOperation.REMOVE;

			case 'U':
				return RetentionEntryOperation.UPDATE;

			default:
				throw new IllegalArgumentException("Invalid retention entry operation.");
			}
		}


		void setOperation(
				final RetentionEntryOperation value)
		{
			switch (value) {
			case ADD:
				mOperation = "A";
				break;

			case UPDATE:
				mOperation = "U";
				break;

			case REMOVE:
				mOperation = "R";
				break;

			default:
				throw new IllegalArgumentException("Invalid retention entry operation.");
			}
		}


		public int getScope()
		{
			return mScope;
		}


		public void setScope(
				final int value)
		{
			mScope = value;
		}


		/**
		 * Returns a copy, so changes to the result do not reach this object. Null passes through
		 * unchanged.
		 */
		public EntityId getEntityId()
		{
			return (null == mEntityId) ? null : new EntityId(mEntityId);
		}


		/**
		 * Stores a copy, so later changes by the caller do not affect what is marshalled. Null is
		 * stored as null.
		 */
		public void setEntityId(
				final EntityId value)
		{
			mEntityId = (null == value) ? null : new EntityId(value);
		}


		public String      mOperation;
		public int         mScope;
		public EntityId mEntityId;
	};
}
