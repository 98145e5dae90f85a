package com.renlador.imisarc.client;

import com.renlador.annotation.Nullable;
import com.renlador.imisarc.client.xstream.converters.ConversionException;
import com.renlador.imisarc.client.xstream.converters.MarshallingContext;
import com.renlador.imisarc.client.xstream.converters.SingleValueConverter;
import com.renlador.imisarc.client.xstream.converters.UnmarshallingContext;
import com.renlador.imisarc.client.xstream.io.HierarchicalStreamReader;
import com.renlador.imisarc.client.xstream.io.HierarchicalStreamWriter;
import com.renlador.util.BitVector32;
import com.renlador.util.XmlConvert;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

interface G1XmlTraffic
{

	/**
	 * A converter for unsigned integers.
	 */
	static class UintConverter implements SingleValueConverter
	{
		/**
		 * Converts the specified value to an equivalent string representation.
		 * 
		 * @param value
		 *            A number to convert.
		 * @return
		 * 			The string equivalent of {@code value}.
		 */
		public static String toString(final int value)
		{
			return XmlConvert.toString(value, true);
		}

		/**
		 * Converts a numeric text representation to an equivalent value.
		 * 
		 * @param str 
		 *            The text representation of a number.
		 * @return
		 * 			The integer value of the {@code str}.
		 * @throws ConversionException
		 *             The value could not be converted.
		 */
		public static int toIntValue(final String str)
		{
			try
			{
				return XmlConvert.toUInt(str);
			}
			catch (NumberFormatException ex)
			{
				// Parse failures are reported as ConversionException, the converter framework's
				// exception type, with the original cause attached.
				throw new ConversionException("unsigned int value cannot be parsed.", ex);
			}
		}

		/* (non-Javadoc)
		 * @see com.renlador.imisarc.client.xstream.converters.SingleValueConverter#canConvert(java.lang.Class)
		 */
	    @SuppressWarnings("rawtypes")
		public boolean canConvert(final Class type)
		{
			return type.equals(int.class) || type.equals(Integer.class);
		}

	    /* (non-Javadoc)
	     * @see com.renlador.imisarc.client.xstream.converters.SingleValueConverter#toString(java.lang.Object)
	     */
		public String toString(final Object obj)
		{
			String ui = null;

			if  (null != obj)
			{
				// A null object gives a null string. Any argument that is not an Integer fails
				// this cast with ClassCastException; canConvert limits use to int and Integer.
				ui = toString(((Integer)obj).intValue());
			}

			return ui;
		}

		/* (non-Javadoc)
		 * @see com.renlador.imisarc.client.xstream.converters.SingleValueConverter#fromString(java.lang.String)
		 */
		public Object fromString(final String str)
	    {
			Integer i = null;

			// Null and empty text both map to null instead of reaching the parser, so an absent
			// attribute stays absent.
			if (null != str && 0 < str.length())
			{
				i = toIntValue(str);
			}

			return i;
	    }
	}
	
	/**
	 * Response to a retention close. It is only read: marshal always throws.
	 */
	static class EntityRetentionCloseRsp implements IConvertible
	{
		public int mVersion;
		public int mId;		
		public ReadRetentionData[] mRetentionData;

		/* (non-Javadoc)
		 * @see com.renlador.imisarc.client.G1XmlTraffic.IConvertible#marshal(com.renlador.imisarc.client.xstream.io.HierarchicalStreamWriter, com.renlador.imisarc.client.xstream.converters.MarshallingContext)
		 */
		@Override
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
		{
			throw new UnsupportedOperationException("Serialization is not supported.");
		}

		/* (non-Javadoc)
		 * @see com.renlador.imisarc.client.G1XmlTraffic.IConvertible#unmarshal(com.renlador.imisarc.client.xstream.io.HierarchicalStreamReader, com.renlador.imisarc.client.xstream.converters.UnmarshallingContext)
		 */
		@Override
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
		{
			// attributes
			mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
			mId = UintConverter.toIntValue(reader.getAttribute("id"));

			// child nodes
			ArrayList<ReadRetentionData> retentionData = new ArrayList<ReadRetentionData>();

			// Attributes belong to the response element itself, so they are read above, before the
			// first moveDown. Every moveDown is paired with the moveUp below, including for
			// children other than "erd", which are skipped. Dropping the moveUp would leave the
			// reader one level too deep.
			while (reader.hasMoreChildren())
			{
				// commence to the child node
				reader.moveDown();

				String nodeName = reader.getNodeName();

				if (nodeName.equals("erd"))
				{
					retentionData.add((ReadRetentionData)context.convertAnother(this, ReadRetentionData.class));
				}

				reader.moveUp();
			}

			// A response without "erd" children yields an empty array, never null. Entries keep
			// document order.
			mRetentionData = retentionData.toArray(new ReadRetentionData[retentionData.size()]);
		}

		/**
		 * Gets the version of XML object description implemented by
		 * the invoked G1 service.
		 * 
		 * @return Version.
		 */
		public int getVersion() 
		{
			return mVersion;
		}

		/**
		 * Gets a value that may be used by the messaging protocol to
		 * correlate request and response messages.
		 * 
		 * @return Identifier.
		 */
		public int getId()
		{
			return mId;
		}

		/**
		 * Gets copies of the retention data entries.
		 *
		 * @return A new list, empty when no data was read.
		 */
		public List<ReadRetentionData> getRetentionData()
		{
			List<ReadRetentionData> result;
			
			// Also covers a null array, as on an instance that was never unmarshalled, so callers
			// always get a list.
			if (null != mRetentionData && 0 != mRetentionData.length)
			{
				result = new ArrayList<ReadRetentionData>(mRetentionData.length);
				for (ReadRetentionData rd : mRetentionData)
				{
					// Each entry is copied through its copy constructor, so callers cannot alter
					// the stored data through the returned list.
					result.add(new ReadRetentionData(rd));
				}
			}
			else
			{
				result = new ArrayList<ReadRetentionData>();
			}
			
			return result;
		}
	}

	/**
	 * Open retention end point.
	 */
	static class EntityCheckOutReq implements IConvertible
	{
		/**
		 * Requests start at version 1 and id 0. Both are always written as the required "v" and
		 * "id" attributes.
		 */
		public int mVersion = 1;
		public int mId = 0;
		public String mEntityIdFormat;
		public Integer mSequence;
		public AuditTrailMessage mAuditTrailMsg = null;
		public EntityId mEntityId;

		/**
		 * Creates a default endpoint retention request instance.
		 */
		public EntityCheckOutReq()
		{
			mEntityId = new EntityId();
			mSequence = null;
			// default identifier representation
			mEntityIdFormat = "L16";
		}

		/**
		 * Creates a customized endpoint retention request instance.
		 * 
		 * @param idKind Kind of endpoint identifier.
		 * @param interchangeId Interchange identifier.
		 * @param idType Type of endpoint identifier.
		 * @param idEncoding Encoding of endpoint identifier.
		 * @param sequence Sequence number (attribute 'se').
		 * @param comment Additional comment (audit trail).
		 */			
		public EntityCheckOutReq(
			   final EntityIdKind idKind,
	           final String interchangeId,
	           final EntityIdType idType,
	           final EntityIdEncoding idEncoding,
	           final Integer sequence,
	           final AuditTrailMessage comment)
		{
			mEntityId = new EntityId(idKind, interchangeId);
			mSequence = sequence;
			// default identifier representation
			mEntityIdFormat = "L16";
			// Both setters rewrite part of the "L16" default assigned just above, so that
			// assignment must come first. A null idType or idEncoding throws NullPointerException
			// from the switch, and an unlisted value throws IllegalArgumentException.
			this.setIdType(idType);
			this.setIdEncoding(idEncoding);
			this.setAuditTrailMessage(comment);
		}

		/* (non-Javadoc)
		 * @see com.renlador.imisarc.client.G1XmlTraffic.IConvertible#marshal(com.renlador.imisarc.client.xstream.io.HierarchicalStreamWriter, com.renlador.imisarc.client.xstream.converters.MarshallingContext)
		 */
		@Override
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
		{
			// required
			writer.addAttribute("v", UintConverter.toString(mVersion));
			writer.addAttribute("id", UintConverter.toString(mId));
			// optional
			if (null != mEntityIdFormat)
			{
				writer.addAttribute("ie", mEntityIdFormat);
			}

			if (null != mSequence)
			{
				// "se" is written only when a sequence is set. The default constructor leaves it
				// null, so the attribute is then omitted.
				writer.addAttribute("se", XmlConvert.toString(mSequence, true));
			}

			// child node for end point audit trail message
			if (null != mAuditTrailMsg)
			{
				// All attributes are added above, before the first child node is started, because
				// they attach to the element currently open. The optional "am" child is written
				// before the required "id" child.
				writer.startNode("am");
				context.convertAnother(mAuditTrailMsg);
				writer.endNode();
			}

			// child node for end point identifier
			writer.startNode("id");
			context.convertAnother(mEntityId);
			writer.endNode();
		}

		/* (non-Javadoc)
		 * @see com.renlador.imisarc.client.G1XmlTraffic.IConvertible#unmarshal(com.renlador.imisarc.client.xstream.io.HierarchicalStreamReader, com.renlador.imisarc.client.xstream.converters.UnmarshallingContext)
		 */
		@Override
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
		{
			throw new UnsupportedOperationException("Deserialization is not supported.");
		}

		/**
		 * Gets the version of XML object description implemented by
		 * the invoked G1 service.
		 *
		 * @return Version.
		 */
		public int getVersion()
		{
			return mVersion;
		}

		/**
		 * Gets a value that may be used by the messaging protocol to
		 * correlate request and response.
		 *
		 * @return Identifier.
		 */
		public int getId()
		{
			return mId;
		}

		/**
		 * Sets the type of entity identifier.
		 *
		 * @param value The identifier type.
		 */
		public void setIdType(EntityIdType value)
		{
			switch (value)
			{
				case ID192:
					// Only the leading character carries the type; the encoding digits after it
					// are kept. mEntityIdFormat must be non-null and non-empty here.
					mEntityIdFormat = 'S' + mEntityIdFormat.substring(1);
					break;

				case ID256:
					mEntityIdFormat = 'L' + mEntityIdFormat.substring(1);
					break;

				default:
					throw new IllegalArgumentException("Invalid entity identifier type.");
			}
		}

		/**
		 * Sets the encoding type of entity identifier.
		 *
		 * @param value The identifier encoding.
		 */
		public void setIdEncoding(EntityIdEncoding value)
		{
			switch (value)
			{
				case BASE16:
					// The leading type character is kept and everything after it is replaced, so
					// "S16" with BASE85 becomes "S85".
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
		 * Gets a sequence number.
		 *
		 * @return The sequence number, or null if none is set.
		 */
		public Integer getSequence()
		{
			return mSequence;
		}

		/**
		 * Gets an optional comment that becomes part of the retention audit trail.
		 *
		 * @return The message.
		 */
		public AuditTrailMessage getAuditTrailMessage()
		{
			return mAuditTrailMsg;
		}

		/**
		 * Sets an optional comment that becomes part of the retention audit trail.
		 *
		 * @param value The message.
		 */
		public void setAuditTrailMessage(AuditTrailMessage value)
		{
			// Stores a copy, so later changes to the caller's message do not alter the request.
			// Null removes the "am" child from the output.
			mAuditTrailMsg = (null == value) ? null : new AuditTrailMessage(value);
		}

		/**
		 * Gets the entity identifier.
		 *
		 * @return The identifier of the target end point.
		 */
		public EntityId getEntityId()
		{
			// Returns the stored instance, not a copy, so changes made through it reach the next
			// marshal.
			return mEntityId;
		}
	}

	/**
	 * Open retention end point.
	 */
	static class EntityCheckOutRsp implements IConvertible
	{
		public int mVersion;
		public int mId;
		public EntityId mEntityId;

		/* (non-Javadoc)
		 * @see com.renlador.imisarc.client.G1XmlTraffic.IConvertible#marshal(com.renlador.imisarc.client.xstream.io.HierarchicalStreamWriter, com.renlador.imisarc.client.xstream.converters.MarshallingContext)
		 */
		@Override
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
		{
			throw new UnsupportedOperationException("Serialization is not supported.");
		}

		/* (non-Javadoc)
		 * @see com.renlador.imisarc.client.G1XmlTraffic.IConvertible#unmarshal(com.renlador.imisarc.client.xstream.io.HierarchicalStreamReader, com.renlador.imisarc.client.xstream.converters.UnmarshallingContext)
		 */
		@Override
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
		{
			// attributes
			mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
			mId = UintConverter.toIntValue(reader.getAttribute("id"));

			// child nodes
			while (reader.hasMoreChildren())
			{
				// commence to the child node
				reader.moveDown();

				String nodeName = reader.getNodeName();

				if (nodeName.equals("id"))
				{
					// If several "id" children appear, the last one wins. With none, mEntityId
					// stays null.
					mEntityId = (EntityId)context.convertAnother(this, EntityId.class);
				}

				reader.moveUp();
			}
		}

		/**
		 * Gets the version of XML object description implemented by
		 * the invoked G1 service.
		 *
		 * @return Version.
		 */
		public int getVersion()
		{
			return mVersion;
		}

		/**
		 * Gets a value that may be used by the messaging protocol to
		 * correlate request and response messages.
		 *
		 * @return Identifier.
		 */
		public int getId()
		{
			return mId;
		}

		/**
		 * Gets the identifier of open end point.
		 *
		 * @return Entity identifier.
		 */
		public EntityId getEntityId()
		{
			return mEntityId;
		}
	}


	/**
	 * Close retention end point.
	 */
	static class EntityCheckInReq implements IConvertible
	{
		/**
		 * The three sections are chained: each is created after the one passed as its second
		 * argument, so all three share one 32-bit word. Reordering them or changing a size
		 * argument changes the number written to the "fl" attribute.
		 */
		static final BitVector32.Section mSectionDiscard = BitVector32.createSection((short)1);
		static final BitVector32.Section mSectionReplace = BitVector32.createSection((short)1, mSectionDiscard);
		static final BitVector32.Section mSectionPosition = BitVector32.createSection((short)15, mSectionReplace);

		public BitVector32 mBits;
		public int mVersion = 1;
		public int mId = 0;
		public int mFlags = 0;
		public String mComment;
		public String mEntityIdFormat;
		public AuditTrailMessage mAuditTrailMsg;
		public EntityId mEntityId;

		/**
		 * Creates default close retention endpoint request instance.
		 */
		public EntityCheckInReq()
		{
			mComment = null;
			mEntityIdFormat = "L16";
			mAuditTrailMsg = null;
			mEntityId = new EntityId();
			mBits = new BitVector32(0);
		}

		/**
		 * Creates a customized retention endpoint request instance.
		 * 
		 * @param idKind Kind of endpoint identifier.
		 * @param interchangeId Interchange identifier.
		 * @param flags Flags.
		 * @param state State.
		 * @param comment Comment.
		 * @param idType Type of endpoint identifier.
		 * @param idEncoding Encoding of endpoint identifier.
		 * @param amlComment Audit trail comment.
		 */
		public EntityCheckInReq(
              EntityIdKind idKind,
              String interchangeId,
              Set<EntityCheckInFlags> flags,
              short state,
              String comment,
              EntityIdType idType,
              EntityIdEncoding idEncoding,
              AuditTrailMessage amlComment)
		{
			mComment = comment;
			// default identifier representation
			mEntityIdFormat = "L16";
			mAuditTrailMsg = null;
			mEntityId = new EntityId(idKind, interchangeId);
			mBits = new BitVector32(0);
			// mBits and the "L16" default must both be in place before these setters run. setFlags
			// and setPosition write into mBits. setIdType replaces only the first character of the
			// format, and setIdEncoding replaces only the rest. For example, ID192 with BASE64
			// turns "L16" into "S16" and then into "S64". A null type or encoding makes the switch
			// throw NullPointerException.
			setFlags(flags);
			setPosition((short)state);
			setIdType(idType);
			setIdEncoding(idEncoding);
			setAuditTrailMessage(amlComment);
		}

		/* (non-Javadoc)
		 * @see com.renlador.imisarc.client.G1XmlTraffic.IConvertible#marshal(com.renlador.imisarc.client.xstream.io.HierarchicalStreamWriter, com.renlador.imisarc.client.xstream.converters.MarshallingContext)
		 */
		@Override
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
		{
			// required
			writer.addAttribute("v", UintConverter.toString(mVersion));
			writer.addAttribute("id", UintConverter.toString(mId));
			// The combined discard, replace and position word goes out as one value. Call setFlags
			// or setPosition rather than assigning mFlags, or the next setter call will overwrite
			// it from mBits.
			writer.addAttribute("fl", UintConverter.toString(mFlags));
			// optional
			if (null != mComment)
			{
				writer.addAttribute("de", mComment);
			}

			if (null != mEntityIdFormat)
			{
				writer.addAttribute("ie", mEntityIdFormat);
			}

			// child nodes
			if (null != mAuditTrailMsg)
			{
				// commence to the child node "am"
				writer.startNode("am");
				context.convertAnother(mAuditTrailMsg);
				writer.endNode();
			}

			writer.startNode("id");
			context.convertAnother(mEntityId);
			writer.endNode();
		}

		/* (non-Javadoc)
		 * @see com.renlador.imisarc.client.G1XmlTraffic.IConvertible#unmarshal(com.renlador.imisarc.client.xstream.io.HierarchicalStreamReader, com.renlador.imisarc.client.xstream.converters.UnmarshallingContext)
		 */
		@Override
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
		{
			throw new UnsupportedOperationException("Deserialization is not supported.");
		}

		/**
		 * Gets the version of XML object description implemented by
		 * the invoked G1 service.
		 *
		 * @return The attribute value.
		 */
		public int getVersion()
		{
			return mVersion;
		}

		/**
		 * Gets a value that may be used by the messaging protocol to
		 * correlate request and response messages.
		 *
		 * @return Identifier.
		 */
		public int getId()
		{
			return mId;
		}

		/**
		 * Gets checkin specific flags value.
		 *
		 * @return The set flags.
		 */
		public Set<EntityCheckInFlags> getFlags()
		{
			// Built fresh from the bits on every call, so changing the returned set does not
			// change the request.
			Set<EntityCheckInFlags> flags = EnumSet.noneOf(EntityCheckInFlags.class);

			if (0 != mBits.getValue(mSectionDiscard))
			{
				flags.add(EntityCheckInFlags.DISCARD);
			}

			if (0 != mBits.getValue(mSectionReplace))
			{
				flags.add(EntityCheckInFlags.REPLACE);
			}

			return flags;
		}

		/**
		 * Sets checkin specific flags value.
		 *
		 * @param value The flags to set; null leaves the bits unchanged.
		 */
		public void setFlags(Set<EntityCheckInFlags> value)
		{
			if (null != value)
			{
				// set flags value
				mBits.setValue(mSectionDiscard, value.contains(EntityCheckInFlags.DISCARD) ? 1 : 0);
				mBits.setValue(mSectionReplace, value.contains(EntityCheckInFlags.REPLACE) ? 1 : 0);
			}

			// marshal writes mFlags, not mBits, so every change to mBits must be copied back here.
			// A null set leaves the bits as they were but still refreshes mFlags.
			mFlags = mBits.getData();
		}

		/**
		 * Gets the "state" value describing the next processing step for the identified item.
		 *
		 * @return The state value. Custom values to indicate a state of processing may be
		 * defined by applications.
		 */
		public short getPosition()
		{
			return (short)mBits.getValue(mSectionPosition);
		}

		/**
		 * Sets the "state" value describing the next processing step for the identified item.
		 *
		 * @param value The state value. Custom values to indicate a state of processing may be
		 * defined by applications.
		 */
		public void setPosition(short value)
		{
			mBits.setValue(mSectionPosition, value);
			// Keeps mFlags in step with mBits, as setFlags does. Without it the new position would
			// not reach the "fl" attribute.
			mFlags = mBits.getData();
		}

		/**
		 * Gets an optional comment that becomes part of the retention audit trail.
		 *
		 * @return The comment.
		 */
		public String getComment()
		{
			return mComment;
		}

		/**
		 * Sets an optional comment that becomes part of the retention audit trail.
		 *
		 * @param value The comment.
		 */
		public void setComment(String value)
		{
			mComment = value;
		}

		/**
		 * Gets an optional comment that becomes part of the retention audit trail.
		 *
		 * @return The message.
		 */
		public AuditTrailMessage getAuditTrailMessage()
		{
			return mAuditTrailMsg;
		}

		/**
		 * Sets an optional comment that becomes part of the retention audit trail.
		 *
		 * @param value The message.
		 */
		public void setAuditTrailMessage(AuditTrailMessage value)
		{
			// Stores a copy, and null removes the "am" child, as in EntityCheckOutReq.
			mAuditTrailMsg = (null == value) ? null : new AuditTrailMessage(value);
		}

		/**
		 * Gets the entity identifier of open end point.
		 *
		 * @return Entity identifier.
		 */
		public EntityId getEntityId()
		{
			return mEntityId;
		}

		/**
		 * Gets the type of entity identifier.
		 *
		 * @return The identifier type.
		 */
		public EntityIdType getIdType()
		{
			// Reads back the character written by setIdType. Any other leading character can only
			// come from assigning the public field directly, and it is rejected.
			switch (mEntityIdFormat.charAt(0))
			{
				case 'L':
					return EntityIdType.ID256;
				case 'S':
					return EntityIdType.ID192;
				default:
					throw new IllegalArgumentException("Invalid entity identifier type.");
			}
		}

		/**
		 * Sets the type of entity identifier.
		 *
		 * @param value The value.
		 */
		public void setIdType(EntityIdType value)
		{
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

		/**
		 * Gets the encoding type of entity identifier.
		 *
		 * @return The identifier encoding.
		 */
		public EntityIdEncoding getIdEncoding()
		{
			// Everything after the type character must be exactly "16", "64" or "85". For "L16"
			// the text compared is "16".
			String specificType = mEntityIdFormat.substring(1);

			if (0 == specificType.compareTo("16"))
			{
				return EntityIdEncoding.BASE16;
			}
			else if (0 == specificType.compareTo("64"))
			{
				return EntityIdEncoding.BASE64;
			}
			else if (0 == specificType.compareTo("85"))
			{
				return EntityIdEncoding.BASE85;
			}

			throw new IllegalArgumentException("Invalid entity identifier encoding.");
		}

		/**
		 * Sets the encoding type of entity identifier.
		 *
		 * @param value The type.
		 */
		public void setIdEncoding(EntityIdEncoding value)
		{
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
	}

	/**
	 * Close retention end point.
	 */
	static class EntityCheckInRsp implements IConvertible
	{
		public int mVersion;
		public int mId;

		public EntityId mEntityId;

		/* (non-Javadoc)
		 * @see com.renlador.imisarc.client.G1XmlTraffic.IConvertible#marshal(com.renlador.imisarc.client.xstream.io.HierarchicalStreamWriter, com.renlador.imisarc.client.xstream.converters.MarshallingContext)
		 */
		@Override
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
		{
			throw new UnsupportedOperationException("Serialization is not supported.");
		}

		/* (non-Javadoc)
		 * @see com.renlador.imisarc.client.G1XmlTraffic.IConvertible#unmarshal(com.renlador.imisarc.client.xstream.io.HierarchicalStreamReader, com.renlador.imisarc.client.xstream.converters.UnmarshallingContext)
		 */
		@Override
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
		{
			// attributes
			mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
			mId = UintConverter.toIntValue(reader.getAttribute("id"));

			// child nodes
			while (reader.hasMoreChildren())
			{
				// commence to the child node
				reader.moveDown();

				String nodeName = reader.getNodeName();

				if (nodeName.equals("id"))
				{
					// As in EntityCheckOutRsp, the last "id" child wins, and mEntityId stays null
					// when there is none.
					mEntityId = (EntityId)context.convertAnother(this, EntityId.class);
				}

				reader.moveUp();
			}
		}

		/**
		 * Gets the version of XML object description implemented by
		 * the invoked G1 service.
		 *
		 * @return The attribute value.
		 */
		public int getVersion()
		{
			return mVersion;
		}

		/**
		 * Gets a value that may be used by the messaging protocol to
		 * correlate request and response messages.
		 *
		 * @return Identifier.
		 */
		public int getId()
		{
			return mId;
		}

		/**
		 * Gets the entity identifier of open end point.
		 *
		 * @return Entity identifier.
		 */
		public EntityId getEntityId()
		{
			return mEntityId;
		}
	}


	/****************************************************************************
	 * Object Transfer (OT) messages
	 ***************************************************************************/

	static class ObjectTransferReq implements IConvertible
	{
		public int mVersion = 1;
		public int mId = 0;

		public AuditTrailMessage mAuditTrailMsg = null;
		public List<EntityId> mEntityIds = new ArrayList<EntityId>();
		public PropertyStub mProperty;

		/**
		 * Creates a customized input property transfer request instance.
		 * 
		 * @param idKind Kind of source identifiers.
		 * @param sourceIds Source identifiers.
		 * @param destIdKind Kind of destination identifier.
		 * @param destId Destination identifier.
		 * @param propertyKey Property key.
		 * @param codedDescriptions Coded descriptions, used only if there is one per source identifier.
		 * @param amTrailComment Audit trail entry comment.
		 */			
		public ObjectTransferReq(
				EntityIdKind idKind,
				List<String> sourceIds,
				EntityIdKind destIdKind,
				String destId,
			    String propertyKey,
			    @Nullable List<String> codedDescriptions,
				 AuditTrailMessage amTrailComment)
		{
			if (null != sourceIds)
			{
				// Coded descriptions are paired with source identifiers by index only when both
				// lists have the same size. Otherwise they are ignored, and plain identifiers are
				// built.
				if (null != codedDescriptions && sourceIds.size() == codedDescriptions.size())
				{
					for (int i = 0; i < sourceIds.size(); i++)
					{
						mEntityIds.add(new EntityId(idKind, sourceIds.get(i), codedDescriptions.get(i)));
					}
				}
				else
				{
					for (String id : sourceIds)
					{
						mEntityIds.add(new EntityId(idKind, id));
					}
				}
			}

			// add destination identifier after the source identifiers
			mEntityIds.add(new EntityId(destIdKind, destId));

			// add target property
			mProperty = new PropertyStub(propertyKey, null);

			// apply audit trail message
			mAuditTrailMsg = (null == amTrailComment) ? null : new AuditTrailMessage(amTrailComment);
		}

		/* (non-Javadoc)
		 * @see com.renlador.imisarc.client.G1XmlTraffic.IConvertible#marshal(com.renlador.imisarc.client.xstream.io.HierarchicalStreamWriter, com.renlador.imisarc.client.xstream.converters.MarshallingContext)
		 */
		@Override
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
		{
			// required
			writer.addAttribute("v", UintConverter.toString(mVersion));
			writer.addAttribute("id", UintConverter.toString(mId));
			// child nodes
			if (null != mAuditTrailMsg)
			{
				// commence to the child node "am"
				writer.startNode("am");
				context.convertAnother(mAuditTrailMsg);
				writer.endNode();
			}

			// add entity identifiers
			for (EntityId entityId : mEntityIds)
			{
				writer.startNode("id");
				context.convertAnother(entityId);
				writer.endNode();
			}

			if (null != mProperty)
			{
				writer.startNode("pr");
				context.convertAnother(mProperty);
				writer.endNode();
			}
		}
	
		/* (non-Javadoc)
		 * @see com.renlador.imisarc.client.G1XmlTraffic.IConvertible#unmarshal(com.renlador.imisarc.client.xstream.io.HierarchicalStreamReader, com.renlador.imisarc.client.xstream.converters.UnmarshallingContext)
		 */
		@Override
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
		{
			throw new UnsupportedOperationException("Deserialization is not supported.");
		}
	}
	
	static class ObjectTransferRsp implements IConvertible
	{
		public int mVersion;
		public int mId;

		/* (non-Javadoc)
		 * @see com.renlador.imisarc.client.G1XmlTraffic.IConvertible#marshal(com.renlador.imisarc.client.xstream.io.HierarchicalStreamWriter, com.renlador.imisarc.client.xstream.converters.MarshallingContext)
		 */
		@Override
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
		{
			throw new UnsupportedOperationException("Serialization is not supported.");
		}

		/* (non-Javadoc)
		 * @see com.renlador.imisarc.client.G1XmlTraffic.IConvertible#unmarshal(com.renlador.imisarc.client.xstream.io.HierarchicalStreamReader, com.renlador.imisarc.client.xstream.converters.UnmarshallingContext)
		 */
		@Override
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
		{
			// attributes
			mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
			// Only the attributes are read; child nodes of the response are not examined.
			mId = UintConverter.toIntValue(reader.getAttribute("id"));
		}

		/**
		 * Gets the version of XML object description implemented by
		 * the invoked G1 service.
		 *
		 * @return Version.
		 */
		public int getVersion()
		{
			return mVersion;
		}

		/**
		 * Gets a value that may be used by the messaging protocol to
		 * correlate request and response messages.
		 *
		 * @return Identifier.
		 */
		public int getId()
		{
			return mId;
		}
	}
	
	
	/**
	 * Base interface that all objects being marshalled have to implement.
	 */
	static interface IConvertible
	{
		/**
		 * Serializes the instance into the XML representation.
		 *
		 * @param writer   XML node writer, positioned at appropriate parent node.
		 * @param context  Marshalling context.
		 */
		void marshal(HierarchicalStreamWriter writer, MarshallingContext context);

		/**
		 * Deserializes the instance from an XML document.
		 *
		 * @param reader   XML node reader, positioned at appropriate node.
		 * @param context  Unmarshalling context.
		 */
		void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context);
	}

	/**
	 * Runtime retention lets reflection read this annotation from request classes. anonymous is
	 * false unless set.
	 */
	static @Retention(RetentionPolicy.RUNTIME) @Target(value = ElementType.TYPE) @Documented @interface RequestType
	{
		boolean anonymous() default false;
	}
}
