package com.renlador.imisarc.client;
import com.renlador.imisarc.client.xstream.converters.ConversionException;
import com.renlador.imisarc.client.xstream.converters.MarshallingContext;
import com.renlador.imisarc.client.xstream.converters.SingleValueConverter;
import com.renlador.imisarc.client.xstream.converters.UnmarshallingContext;
import com.renlador.imisarc.client.xstream.io.HierarchicalStreamReader;
import com.renlador.imisarc.client.xstream.io.HierarchicalStreamWriter;
import com.renlador.util.XmlConvert;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

/**
 * Interacts with the entity manager via XML traffic.
 */
interface G1XmlTraffic {
	/**
	 * Supports conversion to and from string for unsigned int values.
	 */
	static class UintConverter implements SingleValueConverter
	{
		/**
		 * The static helpers convert primitive values directly; the instance methods route boxed
		 * values through them.
		 */
		public static String toString(int n)
		{
			return XmlConvert.toString(n, true);
		}

		public static int toIntValue(String value)
		{
			try
			{
				return XmlConvert.toUInt(value);
			}
			catch(NumberFormatException ex)
			{
				// Callers see one conversion exception type, with the parse failure kept as the
				// cause.
				throw new ConversionException("unsigned int value cannot be parsed.", ex);
			}
		}

		public boolean canConvert(Class type)
		{
			// Both the primitive and the boxed type are accepted.
			return type.equals(int.class) || type.equals(Integer.class);
		}

		public String toString(Object n)
		{
			String result = null;

			// A null value serializes to null rather than to text.
			if (null != n)
				result = toString(((Integer)n).intValue());

			return result;
		}

		public Object fromString(String value)
		{
			Integer result = null;

			// Null or empty text maps to null rather than an error, so an absent optional value
			// stays absent. Only non-empty text is parsed and may throw.
			if (null != value && 0 < value.length())
				result = toIntValue(value);

			return result;
		}
	}

	/**
	 * Supports conversion to and from string for unsigned long values.
	 */
	static class UlongConverter implements SingleValueConverter
	{
		public static String toString(long n)
		{
			return XmlConvert.toString(n, true);
		}

		public static long toLongValue(String value)
		{
			try
			{
				return XmlConvert.toULong(value);
			}
			catch(NumberFormatException ex)
			{
				throw new ConversionException("ulong value cannot be parsed.", ex);
			}
		}

		public boolean canConvert(Class type)
		{
			return type.equals(long.class) || type.equals(Long.class);
		}

		public String toString(Object n)
		{
			String result = null;

			if (null != n)
				result = toString(((Long)n).longValue());

			return result;
		}

		public Object fromString(String value)
		{
			Long result = null;

			// Same rule as the int converter: null or empty text gives null, and only non-empty
			// text is parsed.
			if (null != value && 0 < value.length())
				result = toLongValue(value);

			return result;
		}
	}

	/**
	 * Supports conversion to and from string for calendar dates.
	 */
	static class CalendarConverter implements SingleValueConverter
	{
		public static String toString(Calendar date)
		{
			// A null date maps to null rather than to text.
			if (null != date)
				return XmlConvert.toString(date);
			else
				return null;
		}

		public static Calendar toCalendar(String value)
		{
			try
			{
				Calendar result = null;

				// Null or empty text yields null, not an exception.
				if (null != value && 0 < value.length())
					result = XmlConvert.toCalendar(value);

				return result;
			}
			catch(Throwable ex)
			{
				// Any failure, not only a number format error, is reported as ConversionException
				// with the cause attached.
				throw new ConversionException("Date and time value cannot be parsed.", ex);
			}
		}

		public boolean canConvert(Class type)
		{
			return type.equals(Calendar.class);
		}

		public String toString(Object date)
		{
			return toString((Calendar)date);
		}

		public Object fromString(String value)
		{
			return toCalendar(value);
		}
	}

	/**
	 * Defines a file value management action.
	 * 
	 * <ul>
	 * <li> NONE - No action specified.
	 * <li> MOVE - Move files to target property.
	 * <li> CLONE - Copy files to target property.
	 * <li> DETACH - Detach files.
	 * <li> INDEX - Queue for fulltext index.
	 * <li> CONVERT - Queue for format conversion.
	 * </ul>
	 */
	static enum FileValueAction
	{
		/**
		 * No action specified.
		 * 
		 */
		NONE,

		/**
		 * Move files to the target property.
		 * 
		 */
		MOVE,

		/**
		 * Copy files to the target property.
		 * 
		 */
		CLONE,

		/**
		 * Detach files.
		 * 
		 */
		DETACH,

		/**
		 * Queue the file for server side full text indexing.
		 * 
		 */
		INDEX,

		/**
		 * Queue the file for server side format conversion.
		 * 
		 */
		CONVERT
	}

	/**
	 * Represents an arbitrary class for converting to and from XML.
	 */
	static interface IConvertible
	{
		/**
		 * Converts this object into XML.
		 * 
		 * @param writer The XML stream writer.
		 * @param context The marshalling context.
		 */
		void marshal(HierarchicalStreamWriter writer, MarshallingContext context);

		/**
		 * Populates this object from XML.
		 * 
		 * @param reader The XML stream reader.
		 * @param context The unmarshalling context.
		 */
		void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context);
	}

	/**
	 * Represents a property value, through which files are managed.
	 */
	static class PropertyValueStub implements IConvertible {
		/**
		 * The property value.
		 */
		public String mValue;

		/**
		 * Constructs the PropertyValue class.
		 * 
		 */
		public PropertyValueStub()
		{
			mValue = null;
		}

		/**
		 * Constructs the PropertyValue class.
		 * 
		 * @param value Property value.
		 * 
		 */
		public PropertyValueStub(String value)
		{
			mValue = value;
		}

		/**
		 * Constructs the PropertyValue class from the given source object.
		 * 
		 * @param source The source object.
		 * 
		 */
		public PropertyValueStub(PropertyValueStub source)
		{
			// Copies the field only; a null source throws NullPointerException.
			mValue = source.mValue;
		}

		/**
		 * Converts this object into XML.
		 * 
		 * @param writer The XML stream writer.
		 * @param context The marshalling context.
		 */
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
		{
			// The value is written as the element's text content, not as an attribute.
			writer.setValue(mValue);
		}

		/**
		 * Populates this object from XML.
		 * 
		 * @param reader The XML stream reader.
		 * @param context The unmarshalling context.
		 */
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
		{
			// Only serialization is supported for this type.
			throw new UnsupportedOperationException("Deserialization is not supported.");
		}

		/**
		 * Gets the value.
		 * 
		 * @return The value.
		 */
		public String getValue()
		{
			return mValue;
		}
	}

	/**
	 * Manages file values.
	 */
	static class BinaryObjectManageReq implements IConvertible
	{
		// Define binary object management actions.
		static final int ACTION_TRANSFER = 1;
		static final int ACTION_CLONE = 2;
		static final int ACTION_DETACH = 3;
		static final int ACTION_QUEUE_FOR_FTI = 4;
		static final int ACTION_QUEUE_FOR_CONVERSION = 5;

		public int mVersion;
		public int mId;
		public long mSourceHandle;
		public Integer mAction;
		public Integer mActions;
		public Long mTargetHandle;
		public AuditTrailMessage mAuditTrailMsg;
		public PropertyStub[] mProperties;

		/**
		 * Constructs the BinaryObjectManageReq class.
		 * 
		 * @param action Action type.
		 * @param sourceHandle The source handle.
		 * @param sourcePropertyName The name of the source property.
		 * @param fileNames The object identifiers.
		 * @param auditTrailMsg Audit trail message.
		 * 
		 */
		public BinaryObjectManageReq(FileValueAction action, long sourceHandle, String sourcePropertyName, Collection<String> fileNames, AuditTrailMessage auditTrailMsg)
		{
			// This constructor fills only mActions and leaves mAction null, so marshal writes
			// "vab" and omits "va". The other constructor does the reverse. mTargetHandle stays
			// null here, so "th" is omitted.
			mVersion = 1;
			mId = 0;

			// Assign the handles.
			mSourceHandle = sourceHandle;
			mTargetHandle = null;
			
			mProperties = new PropertyStub[1];
			List<PropertyValueStub> values = new ArrayList<PropertyValueStub>();
            // A null or empty collection yields an empty list, not null, so the source property is
            // always built with a value list.
            if (null != fileNames && 0 < fileNames.size())
            {
            	for (String fileName : fileNames)
                    values.add(new PropertyValueStub(fileName));
            }

			mProperties[0] = new PropertyStub(sourcePropertyName, values);
			mAuditTrailMsg = null;

			// Assign the action(s).
			setActions(action);

			// Assign the parameters.
			setAuditTrailMessage(auditTrailMsg);
		}

		/**
		 * Constructs the BinaryObjectManageReq class.
		 * @param action Action type.
		 * @param sourceHandle The source handle.
		 * @param sourcePropertyName The name of the source property.
		 * @param targetHandle The target handle.
		 * @param targetPropertyName The name of the target property.
		 * @param fileNames The object identifiers.
		 * @param auditTrailMsg Audit trail message.
		 */
		public BinaryObjectManageReq(FileValueAction action, long sourceHandle, String sourcePropertyName,
            Long targetHandle, String targetPropertyName, Collection<String> fileNames, AuditTrailMessage auditTrailMsg)
		{
			// This constructor fills only mAction, so marshal writes "va" and omits "vab". A null
			// targetHandle omits "th".
			mVersion = 1;
			mId = 0;

			// Assign the handles.
			mSourceHandle = sourceHandle;
			mTargetHandle = targetHandle;

			// Index 0 always holds the source property. Index 1 holds the target only when a
			// target property name is given, and getTargetProperty relies on this length.
			mProperties = new PropertyStub[(null == targetPropertyName ? 1 : 2)];
			List<PropertyValueStub> values = new ArrayList<PropertyValueStub>();
            if (null != fileNames && 0 < fileNames.size())
            {
            	for (String fileName : fileNames)
                    values.add(new PropertyValueStub(fileName));
            }

			mProperties[0] = new PropertyStub(sourcePropertyName, values);
			// The target property carries no values; only its name is sent.
			if (null != targetPropertyName)
				mProperties[1] = new PropertyStub(targetPropertyName, null);

            mAuditTrailMsg = null;

			// Assign the action(s).
			setAction(action);

			// Assign the parameters.
			setAuditTrailMessage(auditTrailMsg);
		}

		/**
		 * Converts this object into XML.
		 * 
		 * @param writer The XML stream writer.
		 * @param context The marshalling context.
		 */
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
		{
			// Store attributes.
			writer.addAttribute("v", UintConverter.toString(mVersion));
			writer.addAttribute("id", UintConverter.toString(mId));
			writer.addAttribute("h", UlongConverter.toString(mSourceHandle));

			// Optional attributes are written only when set. Attributes go onto the current node,
			// so they must all be added before the first startNode call below.
			if (null != mAction)
				writer.addAttribute("va", UintConverter.toString(mAction.intValue()));

			if (null != mActions)
				writer.addAttribute("vab", UintConverter.toString(mActions.intValue()));

			if (null != mTargetHandle)
				writer.addAttribute("th", UlongConverter.toString(mTargetHandle.longValue()));

			// Store elements.
			if (null != mAuditTrailMsg)
			{
				writer.startNode("am");
				context.convertAnother(mAuditTrailMsg);
				writer.endNode();
			}
			
			// One "pr" element per property, source first, then target when present.
			for (int i = 0; i < mProperties.length; i++) {
				writer.startNode("pr");
				context.convertAnother(mProperties[i]);
				writer.endNode();
			}
		}

		/**
		 * Populates this object from XML.
		 * 
		 * @param reader The XML stream reader.
		 * @param context The unmarshalling context.
		 */
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
		{
			throw new UnsupportedOperationException("Deserialization is not supported.");
		}

		/**
		 * Gets the version of the <c>binary object management service</c> codec.
		 * 
		 * @return The version.
		 */
		public int getVersion()
		{
			return mVersion;
		}

		/**
		 * Gets the identifier being used to match request and response messages (optional).
		 * 
		 * @return The identifier.
		 */
		public int getId()
		{
			return mId;
		}

		/**
		 * Gets the audit trail message (optional).
		 * 
		 * @return The audit trail message.
		 */
		public AuditTrailMessage getAuditTrailMessage()
		{
			return mAuditTrailMsg;
		}

		/**
		 * Sets the audit trail message (optional).
		 * 
		 * @param value The audit trail message.
		 */
		public void setAuditTrailMessage(AuditTrailMessage value)
		{
			// Stores a new AuditTrailMessage built from the argument, not the argument itself.
			// Null clears it, and marshal then omits the "am" element.
			mAuditTrailMsg = (null == value ? null : new AuditTrailMessage(value));
		}

		/**
		 * Gets the handle of the source entity.
		 * 
		 * @return The handle.
		 */
		public long getSourceHandle()
		{
			return mSourceHandle;
		}

		/**
		 * Sets the handle of the source entity.
		 * 
		 * @param value The handle.
		 */
		public void setSourceHandle(long value)
		{
			mSourceHandle = value;
		}

		/**
		 * Gets the action to use for the operation.
		 * 
		 * @return The action.
		 */
		public FileValueAction getAction()
		{
			// A null mAction reads as 0, which matches no code and yields NONE. Any value outside
			// 1 to 5 does the same.
			int action = (null == mAction ? 0 : mAction.intValue());

			// The action codes are plain values, not bit flags.
			if (BinaryObjectManageReq.ACTION_TRANSFER == action)
				return FileValueAction.MOVE;
			else if (BinaryObjectManageReq.ACTION_CLONE == action)
				return FileValueAction.CLONE;
			else if (BinaryObjectManageReq.ACTION_DETACH == action)
				return FileValueAction.DETACH;
			else if (BinaryObjectManageReq.ACTION_QUEUE_FOR_FTI == action)
				return FileValueAction.INDEX;
			else if (BinaryObjectManageReq.ACTION_QUEUE_FOR_CONVERSION == action)
				return FileValueAction.CONVERT;
			else
				return FileValueAction.NONE;
		}

		/**
		 * Sets the action to use for the operation.
		 * 
		 * @param value The action.
		 */
		public void setAction(FileValueAction value)
		{
			final int action;

			// Every action except NONE maps to a code. NONE throws IllegalArgumentException and
			// null throws NullPointerException from the switch. The second constructor calls this,
			// so it rejects NONE.
			switch (value)
			{
			case MOVE:
				action = BinaryObjectManageReq.ACTION_TRANSFER;
				break;

			case CLONE:
				action = BinaryObjectManageReq.ACTION_CLONE;
				break;

			case DETACH:
				action = BinaryObjectManageReq.ACTION_DETACH;
				break;

			case INDEX:
				action = BinaryObjectManageReq.ACTION_QUEUE_FOR_FTI;
				break;

			case CONVERT:
				action = BinaryObjectManageReq.ACTION_QUEUE_FOR_CONVERSION;
				break;

			default:
				throw new IllegalArgumentException("Invalid file value action.");
			}

			// The field is assigned only after a valid code is chosen, so a rejected value leaves
			// the previous action unchanged.
			mAction = action;
		}

		// Defines file value follow up actions.
		static final int ACTIONS_DETACH = 1;
		static final int ACTIONS_QUEUE_FOR_FTI = 2;
		static final int ACTIONS_QUEUE_FOR_CONVERSION = 4;

		/**
		 * Gets the actions to use.
		 * 
		 * @return The actions.
		 */
		public FileValueAction getActions()
		{
			int actions = (null == mActions ? 0 : mActions.intValue());

			// The bits are tested in a fixed order and the first set bit wins, so a combined mask
			// reports only one action. For example 6 (INDEX plus CONVERT) returns INDEX, while 0
			// or an unlisted bit such as 8 returns NONE.
			if (ACTIONS_DETACH == (ACTIONS_DETACH & actions))
				return FileValueAction.DETACH;
			else if (ACTIONS_QUEUE_FOR_FTI == (ACTIONS_QUEUE_FOR_FTI & actions))
				return FileValueAction.INDEX;
			else if (ACTIONS_QUEUE_FOR_CONVERSION == (ACTIONS_QUEUE_FOR_CONVERSION & actions))
				return FileValueAction.CONVERT;
			else
				return FileValueAction.NONE;
		}

		/**
		 * Sets the actions to use.
		 * 
		 * @param value The actions.
		 */
		public void setActions(FileValueAction value)
		{
			final int actions;

			// Only DETACH, INDEX and CONVERT map to a bit. NONE, MOVE and CLONE throw
			// IllegalArgumentException, and a null value throws NullPointerException from the
			// switch. The first constructor calls this, so it accepts only those three actions.
			switch (value)
			{
			case DETACH:
				actions = BinaryObjectManageReq.ACTIONS_DETACH;
				break;

			case INDEX:
				actions = BinaryObjectManageReq.ACTIONS_QUEUE_FOR_FTI;
				break;

			case CONVERT:
				actions = BinaryObjectManageReq.ACTIONS_QUEUE_FOR_CONVERSION;
				break;

			default:
				throw new IllegalArgumentException("Invalid file value action.");
			}

			// The field is assigned only after a valid bit is chosen, so a rejected value leaves
			// the previous actions unchanged.
			mActions = actions;
		}

		/**
		 * Gets the handle of the target entity.
		 * 
		 * @return The handle.
		 */
		public Long getTargetHandle()
		{
			return mTargetHandle;
		}

		/**
		 * Sets the handle of the target entity.
		 * 
		 * @param value The handle.
		 */
		public void setTargetHandle(Long value)
		{
			mTargetHandle = value;
		}

		/**
		 * Gets the source property.
		 * 
		 * @return The property.
		 */
		public PropertyStub getSourceProperty()
		{
			// Both constructors put the source property at index 0.
			return mProperties[0];
		}

		/**
		 * Gets the target property, if any.
		 * 
		 * @return The property.
		 */
		public PropertyStub getTargetProperty()
		{
			// Fewer than two entries means no target property was given, so null is returned
			// instead of indexing past the end.
			return (2 > mProperties.length ? null : mProperties[1]);
		}
	}

	/**
	 * Manages file values.
	 */
	static class BinaryObjectManageRsp implements IConvertible
	{
		public int mVersion;
		public int mId;

		/**
		 * Converts this object into XML.
		 * 
		 * @param writer The XML stream writer.
		 * @param context The marshalling context.
		 */
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
		{
			throw new UnsupportedOperationException("Serialization is not supported.");
		}

		/**
		 * Populates this object from XML.
		 * 
		 * @param reader The XML stream reader.
		 * @param context The unmarshalling context.
		 */
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
		{
			// Response types are receive-only: marshal throws, and unmarshal reads only the "v"
			// and "id" attributes. Text that fails unsigned parsing surfaces as
			// ConversionException.
			mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
			mId = UintConverter.toIntValue(reader.getAttribute("id"));
		}

		/**
		 * Gets the version of the <c>binary object management service</c> codec.
		 * 
		 * @return The version.
		 */
		public int getVersion()
		{
			return mVersion;
		}

		/**
		 * Gets the identifier being used to match request and response messages (optional).
		 * 
		 * @return The identifier.
		 */
		public int getId()
		{
			return mId;
		}
	}

	/**
	 * Transfers file values between entities.
	 */
	static class BinaryObjectTransferReq implements IConvertible
	{
		public int mVersion;
		public int mId;
		public long mSourceHandle;
		public AuditTrailMessage mAuditTrailMsg;
		public EntityId mTargetId;
		public PropertyStub[] mProperties;

		/**
		 * Constructs the BinaryObjectTransferReq class.
		 * 
		 * @param sourceHandle The source handle.
		 * @param sourcePropertyName The name of the source property.
		 * @param fileNames The object identifiers.
		 * @param targetIdKind The target entity identifier kind.
		 * @param targetId The target entity identifier.
		 * @param targetPropertyName The name of the target property.
		 * @param auditTrailMsg Audit trail message.
		 * 
		 */
		public BinaryObjectTransferReq(long sourceHandle, String sourcePropertyName, EntityIdKind targetIdKind, String targetId, String targetPropertyName,
            Collection<String> fileNames, AuditTrailMessage auditTrailMsg)
		{
			mVersion = 1;
			mId = 0;

			mSourceHandle = sourceHandle;
            mTargetId = new EntityId(targetIdKind, targetId);

			// Source and target properties are always both present, so getSourcePropertyName and
			// getTargetPropertyName can index 0 and 1 directly. The target property carries no
			// values.
			mProperties = new PropertyStub[2];
            List<PropertyValueStub> values = new ArrayList<PropertyValueStub>();
            if (null != fileNames && 0 < fileNames.size())
                for (String fileName : fileNames)
                    values.add(new PropertyValueStub(fileName));

			mProperties[0] = new PropertyStub(sourcePropertyName, values);
			mProperties[1] = new PropertyStub(targetPropertyName, null);

            mAuditTrailMsg = (null == auditTrailMsg ? null : new AuditTrailMessage(auditTrailMsg));
			mAuditTrailMsg = null;

		    // Assign the additional parameters.
			setAuditTrailMessage(auditTrailMsg);
		}

		/**
		 * Converts this object into XML.
		 * 
		 * @param writer The XML stream writer.
		 * @param context The marshalling context.
		 */
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
		{
			// Store attributes.
			writer.addAttribute("v", UintConverter.toString(mVersion));
			writer.addAttribute("id", UintConverter.toString(mId));
			writer.addAttribute("h", UlongConverter.toString(mSourceHandle));

			// Store elements.
			if (null != mAuditTrailMsg)
			{
				writer.startNode("am");
				context.convertAnother(mAuditTrailMsg);
				writer.endNode();
			}

			if (null != mTargetId)
			{
				// This child element named "id" holds the target entity identifier. It is separate
				// from the "id" attribute above, which carries the message identifier.
				writer.startNode("id");
				context.convertAnother(mTargetId);
				writer.endNode();
			}
			
			for (int i = 0; i < mProperties.length; i++)
			{
				writer.startNode("pr");
				context.convertAnother(mProperties[i]);
				writer.endNode();
			}
		}

		/**
		 * Populates this object from XML.
		 * 
		 * @param reader The XML stream reader.
		 * @param context The unmarshalling context.
		 */
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
		{
			throw new UnsupportedOperationException("Deserialization is not supported.");
		}

		/**
		 * Gets the version of the <c>binary object management service</c> codec.
		 * 
		 * @return The version.
		 */
		public int getVersion()
		{
			return mVersion;
		}

		/**
		 * Gets the identifier being used to match request and response messages (optional).
		 * 
		 * @return The identifier.
		 */
		public int getId()
		{
			return mId;
		}

		/**
		 * Gets the handle of the source entity.
		 * 
		 * @return The handle.
		 */
		public long getSourceHandle()
		{
			return mSourceHandle;
		}

		/**
		 * Sets the handle of the source entity.
		 * 
		 * @param value The handle.
		 */
		public void setSourceHandle(long value)
		{
			mSourceHandle = value;
		}

		/**
		 * Gets the audit trail message (optional).
		 * 
		 * @return The audit trail message.
		 */
		public AuditTrailMessage getAuditTrailMessage()
		{
			return mAuditTrailMsg;
		}

		/**
		 * Sets the audit trail message (optional).
		 * 
		 * @param value The audit trail message.
		 */
		public void setAuditTrailMessage(AuditTrailMessage value)
		{
			// Null clears the message, and marshal then omits the "am" element.
			mAuditTrailMsg = (null == value ? null : new AuditTrailMessage(value));
		}

		/**
		 * Gets the entity identifier of the target entity.
		 * 
		 * @return The identifier.
		 */
		public EntityId getEntityId()
		{
			return mTargetId;
		}

		/**
		 * Sets the identifier of the target entity.
		 * 
		 * @param value The identifier.
		 */
		public void setEntityId(EntityId value)
		{
			// A null value clears the target, and marshal then omits the "id" element.
			mTargetId = (null == value ? null : new EntityId(value));
		}

		/**
		 * Gets the name of the source property.
		 * 
		 * @return The name.
		 */
		public String getSourcePropertyName()
		{
			return mProperties[0].getName();
		}

		/**
		 * Gets the name of the target property.
		 * 
		 * @return The name.
		 */
		public String getTargetPropertyName()
		{
			return mProperties[1].getName();
		}
	}

	/**
	 * Transfers file values between entities.
	 */
	static class BinaryObjectTransferRsp implements IConvertible
	{
		public int mVersion;
		public int mId;

		/**
		 * Converts this object into XML.
		 * 
		 * @param writer The XML stream writer.
		 * @param context The marshalling context.
		 */
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
		{
			throw new UnsupportedOperationException("Serialization is not supported.");
		}

		/**
		 * Populates this object from XML.
		 * 
		 * @param reader The XML stream reader.
		 * @param context The unmarshalling context.
		 */
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
		{
			mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
			mId = UintConverter.toIntValue(reader.getAttribute("id"));
		}

		/**
		 * Gets the version of the <c>binary object management service</c> codec.
		 * 
		 * @return The version.
		 */
		public int getVersion()
		{
			return mVersion;
		}

		/**
		 * Gets the identifier being used to match request and response messages (optional).
		 * 
		 * @return The identifier.
		 */
		public int getId()
		{
			return mId;
		}
	}

	/**
     * Retrieves entity information held on the directory server.
     */
    static class QueryDirectoryEntity implements IConvertible
    {
        /**
         * The entity subject.
         */
        public String mSubject;

        /**
         * Constructs the QueryDirectoryEntity class.
         * 
         */
        public QueryDirectoryEntity()
        {
            // Defaults to an empty subject rather than null.
            mSubject = "";
        }

        /**
         * Constructs the QueryDirectoryEntity class.
         * 
         * @param subject The entity subject.
         * 
         */
        public QueryDirectoryEntity(String subject)
        {
            mSubject = subject;
        }

        /**
         * Converts this object into XML.
         * 
         * @param writer The XML stream writer.
         * @param context The marshalling context.
         */
        public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
        {
            // Store attributes.
            writer.addAttribute("dn", mSubject);
        }

        /**
         * Populates this object from XML.
         * 
         * @param reader The XML stream reader.
         * @param context The unmarshalling context.
         */
        public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
        {
            throw new UnsupportedOperationException("Deserialization is not supported.");
        }

        /**
         * Gets the entity subject.
         * 
         * @return The subject.
         */
        public String getSubject()
        {
            return mSubject;
        }

        /**
         * Sets the entity subject.
         * 
         * @param value The subject.
         */
        public void setSubject(String value)
        {
            mSubject = value;
        }
    }

	/**
     * Retrieves entity information held on the directory server.
     */
    static class DirectoryReadReq implements IConvertible
    {
        public int mVersion;
        public int mId;
        public String mGroupName;
        public Calendar mCutoffTimeStamp;
        public QueryDirectoryEntity[] mDirEntities;

        public DirectoryReadReq()
        {
            mVersion = 1;
            mId = 0;

            mGroupName = null;
            mCutoffTimeStamp = null;
            mDirEntities = null;
        }

        public DirectoryReadReq(String groupName, List<String> subjects, Calendar cutoffTimeStamp)
        {
            mVersion = 1;
            mId = 0;

            mGroupName = groupName;
            mCutoffTimeStamp = cutoffTimeStamp;
            mDirEntities = null;
            setSubjects(subjects);
        }

        public DirectoryReadReq(List<String> subjects, Calendar cutoffTimeStamp)
        {
            // Delegates with a null group name, so "dg" is not written.
            this(null, subjects, cutoffTimeStamp);
        }

        public DirectoryReadReq(String groupName, Calendar cutoffTimeStamp)
        {
            // Null subjects leave mDirEntities null, so no "de" elements are written.
            this(groupName, null, cutoffTimeStamp);
        }
        public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
        {
            // Store attributes.
            writer.addAttribute("v", UintConverter.toString(mVersion));
            writer.addAttribute("id", UintConverter.toString(mId));
            // "dg" and "dt" are omitted when null, and "de" elements appear only when subjects
            // were set.
            if (null != mGroupName)
                writer.addAttribute("dg", mGroupName);

            if (null != mCutoffTimeStamp)
                writer.addAttribute("dt", CalendarConverter.toString(mCutoffTimeStamp));

            // Store elements.
            if (null != mDirEntities)
            {
                final int count = mDirEntities.length;
                for (int i = 0; i < count; i++)
                {
                    writer.startNode("de");
                    context.convertAnother(mDirEntities[i]);
                    writer.endNode();
                }
            }
        }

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

        public String getGroupName()
        {
            return mGroupName;
        }

        public void setGroupName(String value)
        {
            mGroupName = value;
        }

        public Calendar cutoffTimeStamp()
        {
            return mCutoffTimeStamp;
        }

        public void setCutoffTimeStamp(Calendar value)
        {
            mCutoffTimeStamp = value;
        }

        public List<String> getSubjects()
        {
            // Returns null, not an empty list, when there are no subjects, matching how
            // setSubjects stores an empty list.
            if (null == mDirEntities || 0 == mDirEntities.length)
                return null;
            else
            {
                List<String> subjects = new ArrayList<String>(mDirEntities.length);
                for (QueryDirectoryEntity de : mDirEntities)
                    subjects.add(de.getSubject());
                return subjects;
            }
        }

        public void setSubjects(List<String> subjects)
        {
            // Null or an empty list is stored as null, so marshal then writes no "de" elements.
            if (null == subjects || 0 == subjects.size())
                mDirEntities = null;
            else
            {
                mDirEntities = new QueryDirectoryEntity[subjects.size()];
                for (int i = 0; i < subjects.size(); i++)
                    mDirEntities[i] = new QueryDirectoryEntity(subjects.get(i));
            }
        }
    }

	/**
     * Retrieves entity information held on the directory server.
     */
    static class DirectoryReadRsp implements IConvertible
    {
        public int mVersion;
        public int mId;
        public ReadDirectoryEntity[] mDirEntities;


        public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
        {
            throw new UnsupportedOperationException("Serialization is not supported.");
        }

        public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
        {
            mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
            mId = UintConverter.toIntValue(reader.getAttribute("id"));

            ArrayList<ReadDirectoryEntity> dirEntities = new ArrayList<ReadDirectoryEntity>();
            // Every child is entered and left even when its name is not "de", so unknown elements
            // are skipped without losing the reader's position.
            while (reader.hasMoreChildren())
            {
                reader.moveDown();

                String name = reader.getNodeName();
                if (name.equals("de"))
                    dirEntities.add((ReadDirectoryEntity)context.convertAnother(this, ReadDirectoryEntity.class));

                reader.moveUp();
            }

            // With no "de" children this is an empty array, never null.
            mDirEntities = dirEntities.toArray(new ReadDirectoryEntity[dirEntities.size()]);
        }

        public int getVersion()
        {
            return mVersion;
        }

        public int getId()
        {
            return mId;
        }

        public int entityCount()
        {
            // Returns 0 when nothing has been read.
            return (null == mDirEntities ? 0 : mDirEntities.length);
        }

        public List<ReadDirectoryEntity> getEntities()
        {
            // Always returns a fresh list, empty rather than null, so callers can change it
            // without touching this response.
            if (null == mDirEntities || 0 == mDirEntities.length)
                return new ArrayList<ReadDirectoryEntity>();
            else
            {
                List<ReadDirectoryEntity> result = new ArrayList<ReadDirectoryEntity>(mDirEntities.length);
                for (ReadDirectoryEntity de : mDirEntities)
                    result.add(de);

                return result;
            }
        }
    }

	/**
     * Write entity information held on the directory server.
     */
    static class DirectoryWriteReq implements IConvertible
    {
        public int mVersion;
        public int mId;
        public WriteDirectoryEntity mDirEntity;
        public ChangePassword mChangePassword;

        public DirectoryWriteReq(WriteDirectoryEntity data, ChangePassword cp)
        {
            mVersion = 1;
            mId = 0;

            mDirEntity = data;
            mChangePassword = cp;
        }

        public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
        {
            // Store attributes.
            writer.addAttribute("v", UintConverter.toString(mVersion));
            writer.addAttribute("id", UintConverter.toString(mId));

            // Store elements.
            if (null != mDirEntity)
            {
                // Either element may be absent; a null entity or password change writes nothing
                // for it.
                writer.startNode("de");
                context.convertAnother(mDirEntity);
                writer.endNode();
            }

            if (null != mChangePassword)
            {
                writer.startNode("cp");
                context.convertAnother(mChangePassword);
                writer.endNode();
            }
        }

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

        public WriteDirectoryEntity getEntity()
        {
            return mDirEntity;
        }

        public ChangePassword getChangePassword()
        {
            return mChangePassword;
        }
    }

	/**
     * Write entity information held on the directory server.
     */
    static class DirectoryWriteRsp implements IConvertible
    {
        public int mVersion;
        public int mId;
        public ReadDirectoryEntity mDirEntity;

        public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
        {
            throw new UnsupportedOperationException("Serialization is not supported.");
        }

        public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
        {
            mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
            mId = UintConverter.toIntValue(reader.getAttribute("id"));

            while (reader.hasMoreChildren())
            {
                reader.moveDown();

                String name = reader.getNodeName();
                // If several "de" elements arrive, the last one wins. With none, mDirEntity stays
                // null.
                if (name.equals("de"))
                    mDirEntity = (ReadDirectoryEntity)context.convertAnother(this, ReadDirectoryEntity.class);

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

        public ReadDirectoryEntity getEntity()
        {
            return mDirEntity;
        }
    }
}
