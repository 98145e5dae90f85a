package com.renlador.imisarc.client;

import com.renlador.imisarc.client.xstream.converters.ConversionException;
import com.renlador.imisarc.client.xstream.converters.MarshallingContext;
import com.renlador.imisarc.client.xstream.converters.SingleValueConverter;
import com.renlador.imisarc.client.xstream.converters.UnmarshallingContext;
import com.renlador.imisarc.client.xstream.io.HierarchicalStreamReader;
import com.renlador.imisarc.client.xstream.io.HierarchicalStreamWriter;
import com.renlador.util.BitVector64;
import com.renlador.util.XmlConvert;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

interface G1XmlTraffic
{
	/**
	 * Each converter turns a null object into null text, and null or empty text into a null
	 * object. Parse failures come out as ConversionException.
	 */
	public static class IntConverter implements SingleValueConverter
	{
		public static String toString(int i)
		{
			return XmlConvert.toString(i,true);
		}
	
		public static int toIntValue(String s)
		{
			try
			{
				return XmlConvert.toInt(s);	
			}
			catch (NumberFormatException e)
			{
				throw new ConversionException("unsigned int value cannot be parsed.",e);
			}
		}
	
		public boolean canConvert(Class type)
		{
		     return type.equals(Integer.TYPE) || type.equals(Integer.class);		
		}
	
		public String toString(Object value)
		{
			String ui = null;

			if (null != value)
				ui = toString(((Integer)value).intValue());

			return ui;
		}
	
		public Object fromString(String str)
		{
			Integer i = null;

			if ((null != str) && (0 < str.length()))
				i = toIntValue(str);	

			return i;
		}
	}

	
	public static class UintConverter implements SingleValueConverter
	{
		public static String toString(int i)
		{
			return XmlConvert.toString(i,true);
		}
	
		public static int toIntValue(String s)
		{
			try
			{
				return XmlConvert.toUInt(s);	
			}
			catch (NumberFormatException e)
			{
				throw new ConversionException("unsigned int value cannot be parsed.",e);
			}
		}
	
		public boolean canConvert(Class type)
		{
		     return type.equals(Integer.TYPE) || type.equals(Integer.class);		
		}
	
		public String toString(Object value)
		{
			String ui = null;

			if (null != value)
				ui = toString(((Integer)value).intValue());

			return ui;
		}
	
		public Object fromString(String str)
		{
			Integer i = null;

			if ((null != str) && (0 < str.length()))
				i = toIntValue(str);	

			return i;
		}
	}

	
	public static class LongConverter implements SingleValueConverter
	{
		public static String toString(long i)
		{
			return XmlConvert.toString(i,false);
		}
	
		public static long toLongValue(String s)
		{
			try
			{
				return XmlConvert.toLong(s);	
			}
			catch (NumberFormatException e)
			{
				throw new ConversionException("long value cannot be parsed.",e);
			}
		}
	
		public boolean canConvert(Class type)
		{
		     return type.equals(Long.TYPE) || type.equals(Long.class);		
		}
	
		public String toString(Object value)
		{
			String l = null;

			if (null != value)
				l = toString(((Long)value).longValue());

			return l;
		}
	
		public Object fromString(String str)
		{
			Long l = null;

			if ((null != str) && (0 < str.length()))
				l = toLongValue(str);	

			return l;
		}
	}
	
	
	/**
	 * The value is held in a signed long. It is parsed with toULong, so text above Long.MAX_VALUE
	 * depends on how XmlConvert maps it.
	 */
	public class UlongConverter implements SingleValueConverter
	{
		public static String toString(long ul)
		{
			return XmlConvert.toString(ul,true);
		}
	
		public static long toLongValue(String s)
		{
			try
			{
				return XmlConvert.toULong(s);	
			}
			catch (NumberFormatException e)
			{
				throw new ConversionException("ulong value cannot be parsed.",e);
			}
		}
	
		public boolean canConvert(Class type)
		{
		     return type.equals(Long.TYPE) || type.equals(Long.class);		
		}
	
		public String toString(Object value)
		{
			String ul = null;

			if (null != value)
				ul = toString(((Long)value).longValue());

			return ul;
		}
	
		public Object fromString(String str)
		{
			Long l = null;

			if ((null != str) && (0 < str.length()))
				l = toLongValue(str);	

			return l;
		}
	}

	
	public class CalendarConverter implements SingleValueConverter
	{
		public static String toString(Calendar c)
		{
			if (null != c)
				return XmlConvert.toString(c);	

			return null;
		}
	
		/**
		 * Any failure from parsing, not just number format errors, is wrapped in
		 * ConversionException. Null or empty input returns null without parsing.
		 */
		public static Calendar toCalendar(String s)
		{
			Calendar c = null;

			try
			{
				if ((null != s) && (0 < s.length()))
					c = XmlConvert.toCalendar(s);
			}
			catch (Throwable t)
			{
				throw new ConversionException("Date and time value cannot be parsed.",t);
			}

			return c;
		}
	
		public boolean canConvert(Class type)
		{
			return type.equals(Calendar.class);		
		}
	
		public String toString(Object c)
		{
			return toString((Calendar)c);
		}
	
		public Object fromString(String s)
		{
			return toCalendar(s);
		}
	}
	
	/**
	 * Each implementing class supports one direction only. The other method throws
	 * UnsupportedOperationException.
	 */
	public static interface IConvertible
	{
		public abstract void marshal(HierarchicalStreamWriter writer,MarshallingContext context);
	
		public abstract void unmarshal(HierarchicalStreamReader reader,UnmarshallingContext context);
	}
	
	
	public static class WriteACLEntry implements IConvertible
	{
		static final int CT_DIRECTORY_ENTITY = 0;
		static final int CT_ATTRIBUTE = 1;
	
		/**
		 * The section is created with maximum value 15 ((1 << 4) - 1), which holds the CT_ codes 0
		 * and 1.
		 */
		static final BitVector64.Section mSectionContextType = BitVector64.createSection((1 << 4) - 1);
	
		private ACLEntrySubjectType mSubjectType;
		public String mSubject;
		public Calendar mValidFrom;
		public Calendar mValidTo;
		public String mPropertyName;
		public Long mFlags;
		public long mValue;
	
		public WriteACLEntry()
		{
			mSubjectType = ACLEntrySubjectType.UNKNOWN;
			mSubject = "";
			mValidFrom = null;
			mValidTo = null;
			mPropertyName = null;
			mFlags = null;
			mValue = 0;
		}
	
		public WriteACLEntry(String propertyName,DirectoryEntityType subjectType,String subject,ACLEntryScope scope,long rights,Calendar validFrom,Calendar validTo)
		{
			this.mSubject = subject;
	
			mValidFrom = validFrom;
			mValidTo = validTo;
	
			mPropertyName = propertyName;
			mFlags = null;
	
			// A null scope makes this switch throw NullPointerException rather than the
			// IllegalArgumentException below.
			switch(scope)
			{
				case EXPLICIT_ALLOW:
					// The low 58 bits of rights are kept; bit 63 marks an allow entry and bit 62
					// marks a property-scoped entry. An allow on property "x" with rights 0x5
					// gives 0xC000000000000005, and a deny with no property gives
					// 0x0000000000000005. Bits 58 to 61 of the result are always zero.
					rights = (((null == propertyName) ? 0x8000000000000000L : 0xC000000000000000L) | (0x3ffffffffffffffL & rights));
					break;
	
				case EXPLICIT_DENY:
					rights = (((null == propertyName) ? 0x0000000000000000L : 0x4000000000000000L) | (0x3ffffffffffffffL & rights));
					break;
	
				default:
					throw new IllegalArgumentException("Invalid ACL entry scope.");
			}
	
			mValue = rights;
	
			// This must run after mFlags is reset to null. The DirectoryEntityType overload only
			// records the subject type and leaves mFlags null, so no "fl" attribute is written.
			setSubjectType(subjectType);
		}
	
		public WriteACLEntry(String propertyName,ACLEntrySubjectType subjectType,String subject,ACLEntryScope scope,long rights,Calendar validFrom,Calendar validTo)
		{
			this.mSubject = subject;
	
			mValidFrom = validFrom;
			mValidTo = validTo;
	
			mPropertyName = propertyName;
			mFlags = null;
	
			switch(scope)
			{
				case EXPLICIT_ALLOW:
					rights = (((null == propertyName) ? 0x8000000000000000L : 0xC000000000000000L) | (0x3ffffffffffffffL & rights));
					break;
	
				case EXPLICIT_DENY:
					rights = (((null == propertyName) ? 0x0000000000000000L : 0x4000000000000000L) | (0x3ffffffffffffffL & rights));
					break;
	
				default:
					throw new IllegalArgumentException("Invalid ACL entry scope.");
			}
	
			mValue = rights;
	
			// This runs last, so the flag word is built from zero with only the context type
			// section set.
			setSubjectType(subjectType);
		}
	
		/**
		 * The Calendar objects are shared with the source entry, not cloned, so changing one
		 * entry's dates in place affects both.
		 */
		public WriteACLEntry(WriteACLEntry copy)
		{
			this.mSubjectType = copy.mSubjectType;
			this.mSubject = copy.mSubject;
	
			this.mValidFrom = copy.mValidFrom;
			this.mValidTo = copy.mValidTo;
	
			this.mPropertyName = copy.mPropertyName;
			this.mFlags = copy.mFlags;
	
			this.mValue = copy.mValue;
		}
	
		/**
		 * "dn" is always written. The default constructor sets mSubject to "" for this reason. The
		 * other attributes appear only when their field is non-null.
		 */
		public void marshal(HierarchicalStreamWriter writer,MarshallingContext context)
		{
			writer.addAttribute("dn",mSubject);
			
			if (null != mValidFrom)
				writer.addAttribute("tf",CalendarConverter.toString(mValidFrom));
	
			if (null != mValidTo)
				writer.addAttribute("tt",CalendarConverter.toString(mValidTo));
	
			if (null != mPropertyName)
				writer.addAttribute("pn",mPropertyName);
	
			if (null != mFlags)
				writer.addAttribute("fl",UlongConverter.toString(mFlags.longValue()));
	
			writer.setValue(UlongConverter.toString(mValue));
		}
	
		public void unmarshal(HierarchicalStreamReader reader,UnmarshallingContext context)
		{  
			throw new UnsupportedOperationException("Deserialization is not supported.");
		}
	
		public ACLEntrySubjectType getSubjectType()
		{
			return mSubjectType;	
		}
	
		/**
		 * Only USER and GROUP map to DIRECTORY_ENTITY; any other type becomes UNKNOWN. A null
		 * value throws NullPointerException.
		 */
		public void setSubjectType(DirectoryEntityType value)
		{
			switch(value)
			{
				case USER:
				case GROUP:
					mSubjectType = ACLEntrySubjectType.DIRECTORY_ENTITY;
					break;
	
				default:
					mSubjectType = ACLEntrySubjectType.UNKNOWN;
					break;
			}
		}
	
		public void setSubjectType(ACLEntrySubjectType value)
		{
			// The other bits of mFlags are kept, and only the context type section is rewritten. A
			// null mFlags counts as 0.
			BitVector64 bits = new BitVector64((null == mFlags) ? 0 : mFlags);
	
			switch(value)
			{
				case DIRECTORY_ENTITY:
					bits.setValue(mSectionContextType,CT_DIRECTORY_ENTITY);
					mSubjectType = ACLEntrySubjectType.DIRECTORY_ENTITY;	
					break;	
	
				case ATTRIBUTE:
					bits.setValue(mSectionContextType,CT_ATTRIBUTE);
					mSubjectType = ACLEntrySubjectType.ATTRIBUTE;
					break;

				// UNKNOWN is stored as the type, but the flag section gets the directory entity
				// code, the same as DIRECTORY_ENTITY.
				default:
					bits.setValue(mSectionContextType,CT_DIRECTORY_ENTITY);
					mSubjectType = ACLEntrySubjectType.UNKNOWN;
					break;
			}
	
	 		mFlags = bits.getData();
		}
	
		public String getSubject()
		{
			return mSubject;	
		}
	
		public void setSubject(String value)
		{
			mSubject = value;
		}
	
		public Calendar validFrom()
		{
			 return mValidFrom;
		}
	
		public void setValidFrom(Calendar value)
		{
			mValidFrom = value;
		}
	
		public Calendar validTo()
		{
			return mValidTo;
		}
	
		public void setValidTo(Calendar value)
		{
			mValidTo = value; 
		}
	
		public String getPropertyName()
		{
			return mPropertyName;	
		}
	
		public void setPropertyName(String value)
		{
			mPropertyName = value;
		}
	
		public long getValue()
		{
			return mValue;	
		}
	
		public void setValue(long value)
		{
			mValue = value;
		}
	
		public Long getFlags()
		{
			return mFlags;	
		}
	
		public void setFlags(Long value)
		{
			mFlags = value;
		}
	}
	
	enum FileValueAction
	{
		NONE,
		MOVE,
		CLONE,
		DETACH,
		INDEX,
		CONVERT
	}
	
	public class PropertyValueStub implements IConvertible
	{
		public String mValue;
	
		public PropertyValueStub()
		{
			mValue = null;
		}
	
		public PropertyValueStub(String value)
		{
			 mValue = value;
		}
	
		public PropertyValueStub(PropertyValueStub copy)
		{
			mValue = copy.mValue;
		}
	
		public void marshal(HierarchicalStreamWriter writer,MarshallingContext context)
		{
			writer.setValue(mValue);
		}
	
		public void unmarshal(HierarchicalStreamReader reader,UnmarshallingContext context)
		{
			throw new UnsupportedOperationException("Deserialization is not supported.");	
		}
	
		public String getValue()
		{
			return mValue;
		}
	}
	
	
	public class ReadPropertyValue implements IConvertible
	{
		/**
		 * These are bit masks tested against mRuntimeFlags.
		 */
		static final int RUNTIME_FLAGS_INDEXED        = 0x00000001;
		static final int RUNTIME_FLAGS_SIGNED         = 0x00000002;

		public boolean mDescriptionDirty = false; //!< Indicates whether the field 'mDescription' contains a update candidate.
	
		public String mContentType;
		public String mDescription;
		public Long mSize;
		public long mUncommittedSize;
		public Calendar mCreated;
		public Calendar mModified;
		public Calendar mAccessed;
		public Integer mCompressionId;
		public int mRuntimeFlags;
		public String mParentValueId;
		public String mValue;
	
		public ReadPropertyValue()
		{
			mContentType = null;
			mDescriptionDirty = false;
			mDescription = null;
			mSize = null;
			mUncommittedSize = -1;
			mCreated = null;
			mModified = null;
			mAccessed = null;
			// This starts at -1, but unmarshal sets it to null when "cx" is missing.
			// getCompressionId reports -1 in both cases.
			mCompressionId = -1;
			mRuntimeFlags = 0;
			mParentValueId = null;
			mValue = null;
		}
	
		public ReadPropertyValue(String mime,String description,boolean descriptionDirty,Long size,long uclSize,Calendar created,Calendar modified,Calendar accessed,Integer cx,String vis,String value)
		{
			mContentType = mime;
			mDescriptionDirty = descriptionDirty;
			mDescription = description;
			mSize = size;
			mUncommittedSize = uclSize;
			mCreated = created;
			mModified = modified;
			mAccessed = accessed;
			mCompressionId = cx;
			mRuntimeFlags = 0;
			mParentValueId = vis;
			mValue = value;
		}
	
		public ReadPropertyValue(ReadPropertyValue copy)
		{
			mContentType = copy.mContentType;
			mDescriptionDirty = copy.mDescriptionDirty;
			mDescription = copy.mDescription;
			mSize = copy.mSize;
			mUncommittedSize = copy.mUncommittedSize;
			mCreated = copy.mCreated;
			mModified = copy.mModified;
			mAccessed = copy.mAccessed;
			mCompressionId = copy.mCompressionId;
			mRuntimeFlags = copy.mRuntimeFlags;
			mParentValueId = copy.mParentValueId;
			mValue = copy.mValue;
		}
	
		/**
		 * This copies every field, then overrides only the uncommitted size.
		 */
		public ReadPropertyValue(ReadPropertyValue copy,long uclSize)
		{
			this(copy);
			mUncommittedSize = uclSize;
		}
	
		public ReadPropertyValue(String value)
		{
			this();
	
			mValue = value;
		}
	
		public void marshal(HierarchicalStreamWriter writer,MarshallingContext context)
		{
			throw new UnsupportedOperationException("Serialization is not supported.");
		}
	
		/**
		 * Absent "si" and "cx" attributes give null, which the getters report as -1. An absent
		 * "rf" gives 0. mUncommittedSize is not read here and keeps its earlier value.
		 */
		public void unmarshal(HierarchicalStreamReader reader,UnmarshallingContext context)
		{
			mContentType = reader.getAttribute("mi");
			mDescription = reader.getAttribute("de");

			String s;

			s = reader.getAttribute("si");
			mSize = (null == s) ? null : LongConverter.toLongValue(s);

			s = reader.getAttribute("cx");
			mCompressionId = (null == s) ? null : UintConverter.toIntValue(s);  

			mCreated = CalendarConverter.toCalendar(reader.getAttribute("cr"));
			mModified = CalendarConverter.toCalendar(reader.getAttribute("up"));
			mAccessed = CalendarConverter.toCalendar(reader.getAttribute("ac"));

			s = reader.getAttribute("rf");
			mRuntimeFlags = (null == s) ? 0 : IntConverter.toIntValue(s);

			mParentValueId = reader.getAttribute("vis");

			// An empty element body is stored as null, and getValue turns it back into "".
			s = reader.getValue();
			mValue = (0 == s.length()) ? null : s;
		}
	
		public String getContentType()
		{
			 return mContentType;	
		}
	
		public boolean isDescriptionDirty()
		{
			return mDescriptionDirty;	
		}
	
		public String getDescription()
		{
			return mDescription;	
		}
	
		public long getSize()
		{
			return (null == mSize) ? -1 : mSize;	
		}
	
		public long getUncommittedSize()
		{
			return mUncommittedSize;	
		}
	
		public int getCompressionId()
		{
			return (null == mCompressionId) ? -1 : mCompressionId;	
		}
	
		public Calendar created()
		{
			return mCreated;	
		}
	
		public Calendar modified()
		{
			return mModified;	
		}
	
		public Calendar accessed()
		{
			return mAccessed;	
		}
	
		public int getRuntimeFlags()
		{
			return mRuntimeFlags;	
		}
	
		public String getParentValueId()
		{
			return mParentValueId;	
		}
	
		public String getValue()
		{
			return (null == mValue) ? "" : mValue;	
		}
	}
	
	public class WritePropertyValue implements IConvertible
	{
		public Long mSize;
		public String mDescription;
		public String mValue;
	
		public WritePropertyValue()
		{
			mSize = null;
			mDescription = null;
			mValue = null;
		}
	
		public WritePropertyValue(Long size,String description,String value)
		{
			mSize = size;
			mDescription = description;
			mValue = value;
		}
	
		/**
		 * "si" and "de" are written only when set, and the value becomes the element text.
		 */
		public void marshal(HierarchicalStreamWriter writer,MarshallingContext context)
		{
			if (null != mSize)
				writer.addAttribute("si",LongConverter.toString(mSize.longValue()));

			if (null != mDescription)
				writer.addAttribute("de",mDescription);

			writer.setValue(mValue);
		}
	
		public void unmarshal(HierarchicalStreamReader reader,UnmarshallingContext context)
		{
			throw new UnsupportedOperationException("Deserialization is not supported.");
		}
	
		public Long getSize()
		{
			return mSize;
		}
	
		public void setSize(Long value)
		{
			mSize = value;
		}
	
		public String getDescription()
		{
			return mDescription;
		}
	
		public void setDescription(String value)
		{
			mDescription = value;
		}
	
		public String getValue()
		{
			return mValue;
		}
	
		public void setValue(String value)
		{
			mValue = value;
		}
	}
	
	public class PropertyStub implements IConvertible
	{
		public String mName;
		public PropertyValueStub[] mValues;
	
		public PropertyStub()
		{
			mName = "";
			mValues = null;
		}
	
		/**
		 * A null list and an empty list are both stored as null, and marshal then writes no "pv"
		 * children.
		 */
		public PropertyStub(String name,List<PropertyValueStub> values)
		{
			mName = name;
			mValues = null;
	
			if ((null != values) && (0 < values.size()))
				mValues = values.toArray(new PropertyValueStub[values.size()]);
		}
	
		/**
		 * Each value stub is copied, so the two properties share no stub objects. An empty source
		 * array stays null here.
		 */
		public PropertyStub(PropertyStub copy)
		{
			mName = copy.mName;
			mValues = null;
	
			if ((null != copy.mValues) && (0 < copy.mValues.length))
			{
				mValues = new PropertyValueStub[copy.mValues.length];
	
				for (int i = 0; i < copy.mValues.length; i++)
					mValues[i] = new PropertyValueStub(copy.mValues[i]);
			}
		}
	
		public void marshal(HierarchicalStreamWriter writer,MarshallingContext context)
		{
			writer.addAttribute("pn",mName);
	
			if (null != mValues)
			{
				for (PropertyValueStub value : mValues)
				{
					// Each value gets its own "pv" element. startNode must come before
					// convertAnother, and endNode after it, so the value text lands inside that
					// element.
					writer.startNode("pv");
	
					context.convertAnother(value);
	
					writer.endNode();
				}
			}
		}
	
		public void unmarshal(HierarchicalStreamReader reader,UnmarshallingContext context)
		{
			throw new UnsupportedOperationException("Deserialization is not supported.");
		}
	
		public String getName()
		{
			 return mName;
		}
	
		/**
		 * This never returns null. It returns a new list holding copies, so changing the list or
		 * its items leaves this property unchanged.
		 */
		public List<PropertyValueStub> getValues()
		{
			List<PropertyValueStub> result;
	
			if ((null != mValues) && (0 != mValues.length))
			{
				result = new ArrayList<PropertyValueStub>(mValues.length);
	
				for (PropertyValueStub value : mValues)
					result.add(new PropertyValueStub(value));
			}
			else
			{
				result = new ArrayList<PropertyValueStub>();
			}
	
			return result;
		}
	}
	
}
