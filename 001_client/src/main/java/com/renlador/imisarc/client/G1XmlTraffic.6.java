package com.renlador.imisarc.client;
import com.renlador.imisarc.client.xstream.converters.ConversionException;
import com.renlador.imisarc.client.xstream.converters.MarshallingContext;
import com.renlador.imisarc.client.xstream.converters.SingleValueConverter;
import com.renlador.imisarc.client.xstream.converters.UnmarshallingContext;
import com.renlador.imisarc.client.xstream.io.HierarchicalStreamReader;
import com.renlador.imisarc.client.xstream.io.HierarchicalStreamWriter;
import com.renlador.util.Pair;
import com.renlador.util.XmlConvert;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

interface G1XmlTraffic {


    /**
     * Maps short and Short to and from XML text through XmlConvert's unsigned short handling.
     */
    public static class UshortConverter implements SingleValueConverter {

		@Override
		public boolean canConvert(Class type) {
			return type.equals(short.class) || type.equals(Short.class);
		}

		@Override
		public Object fromString(String str) {
			Short i = null;
			// Null or empty input yields null instead of an exception; any other text that does
			// not parse throws ConversionException.
			if (null != str && 0 < str.length()) {
				i = Short.valueOf(toShortValue(str));
			}
			return i;
		}

		@Override
		public String toString(Object obj) {
			String ui = null;
			if (null != obj) {
				ui = toString(((Short) obj).shortValue());
			}
			return ui;
		}
		
		public static String toString(final short i) {
			return XmlConvert.toString(i, true);
		}
		
		/**
		 * NumberFormatException is wrapped in ConversionException so parse failures reach the
		 * caller as conversion errors.
		 */
		public static short toShortValue(final String str) {
			try {
				return XmlConvert.toUShort(str);
			} catch (NumberFormatException e) {
				throw new ConversionException("unsigned short value cannot be parsed.", e);
			}
		}
    }
    
    /**
     * Maps int and Integer to and from XML text through XmlConvert's unsigned int handling.
     */
    public static class UintConverter implements SingleValueConverter {

		@Override
		public boolean canConvert(Class type) {
			return type.equals(int.class) || type.equals(Integer.class);
		}

		@Override
		public Object fromString(String str) {
			Integer i = null;
			// Null or empty input yields null; other text that does not parse throws
			// ConversionException.
			if (null != str && 0 < str.length()) {
				i = Integer.valueOf(toIntValue(str));
			}
			return i;
		}

		@Override
		public String toString(Object obj) {
			String ui = null;
			if (null != obj) {
				ui = toString(((Integer) obj).intValue());
			}
			return ui;
		}
		
		public static String toString(final int i) {
			return XmlConvert.toString(i, true);
		}
		
		public static int toIntValue(final String str) {
			try {
				return XmlConvert.toUInt(str);
			} catch (NumberFormatException e) {
				throw new ConversionException("unsigned int value cannot be parsed.", e);
			}
		}
    }
    
    /**
     * Maps long and Long to and from XML text through XmlConvert's unsigned long handling.
     */
    public static class UlongConverter implements SingleValueConverter {

		@Override
		public boolean canConvert(Class type) {
			return type.equals(long.class) || type.equals(Long.class);
		}

		@Override
		public Object fromString(String str) {
			Long l = null;
			// Null or empty input yields null; other text that does not parse throws
			// ConversionException.
			if (null != str && 0 < str.length()) {
				l = Long.valueOf(toLongValue(str));
			}
			return l;
		}

		@Override
		public String toString(Object obj) {
			String ul = null;
			if (null != obj) {
				ul = toString(((Long) obj).longValue());
			}
			return ul;
		}
		
		public static String toString(final long l) {
			return XmlConvert.toString(l, true);
		}
		
		public static long toLongValue(final String str) {
			try {
				return XmlConvert.toULong(str);
			} catch (NumberFormatException e) {
				throw new ConversionException("ulong value cannot be parsed.", e);
			}
		}
    }
    
    static interface IConvertible {
		void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context);
		
		void marshal(HierarchicalStreamWriter writer, MarshallingContext context);
    }
    
    /**
     * Read-only view of a property parsed from XML; marshal always throws.
     */
    static class ReadProperty implements IConvertible {
		static final long FLAGS_PUBLIC = 0x00000001L;
		
		static final long FLAGS_MULTI_VALUE = 0x00000002L;
		
		static final long FLAGS_REQUIRED = 0x00000004L;
		
		static final long FLAGS_READ_ONLY = 0x00000008L;
		
		static final long FLAGS_INHERITED = 0x00000010L;
		
		static final long FLAGS_APPEND_ONLY = 0x00000020L;
		
		static final long FLAGS_INCLUDED_IN_AIP = 0x00000040L;
		
		static final long FLAGS_NON_EMPTY = 0x00000080L;
		
		static final long FLAGS_READ_ONLY_EX = 0x00000100L;
		
		/**
		 * These flags sit above bit 31, for example 0x100000000 is bit 32, which is why mFlags is
		 * a long and is parsed as an unsigned long.
		 */
		static final long FLAGS_SEARCHABLE = 0x100000000L;
		
		static final long FLAGS_UNIQUE = 0x200000000L;
		
		static final long FLAGS_PICK_LIST = 0x400000000L;
    	
    	static final int RUNTIME_FLAGS_VALUES_INHERITED = 0x00000001;
    	
		static final int READ_ONLY_DISABLED = 0;
		
		static final int READ_ONLY_AFTER_CREATE = 1;
		
		static final int READ_ONLY_AFTER_CHECK_IN = 2;
		
		static final int READ_ONLY_ALWAYS = 3;

    	public int mType;
    	
    	public String mName;
    	
    	public String mDescription;
    	
    	public String mLabel;
    	
    	public long mFlags;
    	
    	public Long mEffectiveRights;
    	
    	public Integer mRuntimeFlags;
    	
    	private PropertyReadOnlyKind mReadOnlyKind;
    	
    	public Short mCommittedValueCount;
    	
		public ReadPropertyValue[] mValues;
    	
    	/**
    	 * mFlags keeps its default of 0, and no read-only kind is cached, so it is derived on
    	 * first use.
    	 */
    	public ReadProperty() {
    		mType = PropertyType.UNKNOWN.ordinal();
    		mName = "";
    		mDescription = "";
    		mLabel = "";
    		mEffectiveRights = null;
    		mRuntimeFlags = null;
    		mReadOnlyKind = null;
    		mCommittedValueCount = null;
    		mValues = new ReadPropertyValue[0];
    	}
    	
    	public ReadProperty(ReadProperty copy) {
    		mType = copy.mType;
    		mName = copy.mName;
    		mDescription = copy.mDescription;
    		mLabel = copy.mLabel;
    		mFlags = copy.mFlags;
    		mEffectiveRights = copy.mEffectiveRights;
    		mRuntimeFlags = copy.mRuntimeFlags;
    		mReadOnlyKind = copy.mReadOnlyKind;
    		mCommittedValueCount = copy.mCommittedValueCount;
    		// A null source array yields an empty array. Each value is copied, so the copy does
    		// not share value objects with the source.
    		mValues = new ReadPropertyValue[(null == copy.mValues)?(0):(copy.mValues.length)];
    		if ((null != copy.mValues) && (0 < copy.mValues.length)) {
    			for (int i = 0; i < copy.mValues.length; i++) {
					mValues[i] = new ReadPropertyValue(copy.mValues[i]);
				}
    		}
    	}
    	
    	public ReadProperty(PropertyType type, String name, String description, String label,
    			long flags, Long effectiveRights, Integer runtimeFlags, Short committedValueCount) {
    		mType = type.ordinal();
    		mName = name;
    		mDescription = description;
    		mLabel = label;
    		mFlags = flags;
    		mEffectiveRights = effectiveRights;
    		mRuntimeFlags = runtimeFlags;
    		mReadOnlyKind = null;
    		mCommittedValueCount = committedValueCount;
    		mValues = new ReadPropertyValue[0];
    	}

		@Override
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context) {
			throw new UnsupportedOperationException("Serialization is not supported.");
		}

		@Override
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
	    	mName = reader.getAttribute("pn");
			mType = UintConverter.toIntValue(reader.getAttribute("pt"));
			mDescription = reader.getAttribute("de");
			mLabel = reader.getAttribute("na");
			mFlags = UlongConverter.toLongValue(reader.getAttribute("fl"));
			// "er", "rf" and "cv" are optional; a missing attribute leaves the field null rather
			// than zero.
			String effectiveRights = reader.getAttribute("er");
			mEffectiveRights = (null == effectiveRights) ? (null) : (Long.valueOf(UlongConverter.toLongValue(effectiveRights))); 
			String runtimeFlags = reader.getAttribute("rf");
			mRuntimeFlags = (null == runtimeFlags) ? (null) : (Integer.valueOf(UintConverter.toIntValue(runtimeFlags)));
			String committedValueCount = reader.getAttribute("cv");
			mCommittedValueCount = (null == committedValueCount) ? (null) : (Short.valueOf(UshortConverter.toShortValue(committedValueCount)));
			List<ReadPropertyValue> values = new ArrayList<ReadPropertyValue>();
			// Every moveDown is paired with moveUp, including for children other than "pv", which
			// are skipped, so the reader stays on this element.
			while (reader.hasMoreChildren()) {
				reader.moveDown();
				String nodeName = reader.getNodeName();
				if (nodeName.equals("pv")) {
					values.add((ReadPropertyValue) context.convertAnother(this, ReadPropertyValue.class));
				}
				reader.moveUp();
			}
			mValues = values.toArray(new ReadPropertyValue[values.size()]);
		}
		
		public PropertyType getType() {
			return PropertyType.valueOf(mType);
		}
		
		public String getName() {
			return mName;
		}
		
		public String getDescription() {
			return mDescription;
		}
		
		public String getLabel() {
			return mLabel;
		}
		
		public long getFlags() {
			return mFlags;
		}
		
		public Long getEffectiveRights() {
			return mEffectiveRights;
		}
		
		public Integer getRuntimeFlags() {
			return mRuntimeFlags;
		}
		
		public PropertyReadOnlyKind getReadOnlyKind() {
			// The kind is derived from mFlags on the first call and cached, so later calls do not
			// read mFlags again.
			if (null == mReadOnlyKind) {
        		boolean isReadOnly = (0 != (this.mFlags & FLAGS_READ_ONLY)); 
        		boolean isReadOnlyEx = (0 != (this.mFlags & FLAGS_READ_ONLY_EX));
        		// READ_ONLY is the low bit and READ_ONLY_EX the high bit: both set gives 3
        		// (ALWAYS), READ_ONLY alone gives 1 (AFTER_CREATE), READ_ONLY_EX alone gives 2
        		// (AFTER_CHECK_IN), neither gives 0 (NEVER).
        		switch (((isReadOnlyEx ? 1 : 0) << 1) | (isReadOnly ? 1 : 0)) {
				case READ_ONLY_ALWAYS:
					mReadOnlyKind = PropertyReadOnlyKind.ALWAYS;
					break;
				case READ_ONLY_AFTER_CREATE:
					mReadOnlyKind = PropertyReadOnlyKind.AFTER_CREATE;
					break;
				case READ_ONLY_AFTER_CHECK_IN:
					mReadOnlyKind = PropertyReadOnlyKind.AFTER_CHECK_IN;
					break;
				case READ_ONLY_DISABLED:
				default:
					mReadOnlyKind = PropertyReadOnlyKind.NEVER;
					break;
				}
			}
			return mReadOnlyKind;
		}

		public Short getCommittedValueCount() {
			return mCommittedValueCount;
		}

		/**
		 * Returns 0 when mValues is null.
		 */
		public short valueCount() {
			return (null == mValues) ? (0) : ((short) mValues.length);
		}
    			
		/**
		 * Returns fresh copies of each value; changing the list or its elements does not affect
		 * this property.
		 */
		public List<ReadPropertyValue> getValues() {
			if ((null == mValues) || (0 == mValues.length)) {
				return new ArrayList<ReadPropertyValue>();
			}
			List<ReadPropertyValue> result = new ArrayList<ReadPropertyValue>(mValues.length);
			for (ReadPropertyValue readPropertyValue : mValues) {
				result.add(new ReadPropertyValue(readPropertyValue));
			}
			return result;
		}
    }
    
    static enum WritePropertyOptions {
		BREAK_INHERITANCE;
    }

	/**
	 * Outgoing form of a property; only marshal is supported and unmarshal always throws.
	 */
	static class WriteProperty implements IConvertible {
    	static final int RUNTIME_FLAGS_VALUES_INHERITED = 0x00000001;
    	
		static final int WRITABLE_FLAGS_NONE = 0x00000000;
		
		static final int WRITABLE_FLAGS_BREAK_INHERITANCE = 0x00000001;

    	public int mType;
    	
    	public String mName;
    	
    	public long mFlags;
    	
    	public int mRuntimeFlags;
    	
    	public Integer mWritableFlags;
    	
    	private PropertyReadOnlyKind mReadOnlyKind;
    	
    	public Pair<Boolean, Short> mCommittedValueCount;
    	
		public List<ReadPropertyValue> mValues;
		
		public WritePropertyValue[] mWriteValues;
    	
    	public WriteProperty() {
    		mType = PropertyType.UNKNOWN.value();
    		mName = "";
    		mFlags = 0;
    		mRuntimeFlags = 0;
    		mWritableFlags = null;
    		mReadOnlyKind = PropertyReadOnlyKind.NEVER;
    		// With a committed flag of false, every value later passed to setValues is written on
    		// marshal.
    		mCommittedValueCount = new Pair<Boolean, Short>(Boolean.FALSE, Short.valueOf((short) 0));
    		mValues = new ArrayList<ReadPropertyValue>();
    		mWriteValues = new WritePropertyValue[0];
    	}
    	
    	public WriteProperty(WriteProperty copy) {
    		mType = copy.mType;
    		mName = copy.mName;
    		mFlags = copy.mFlags;
    		mRuntimeFlags = copy.mRuntimeFlags;
    		mWritableFlags = copy.mWritableFlags;
    		mReadOnlyKind = copy.mReadOnlyKind;
    		mCommittedValueCount = copy.mCommittedValueCount;
    		mValues = new ArrayList<ReadPropertyValue>();
    		mWriteValues = new WritePropertyValue[0];
    		// setValues relies on mCommittedValueCount being assigned above. It rebuilds
    		// mWriteValues from the copied values instead of copying the array.
    		this.setValues(copy.mValues);
    	}
    	
    	public WriteProperty(ReadProperty readProperty) {
    		mType = readProperty.mType;
    		mName = readProperty.mName;
    		mFlags = readProperty.mFlags;
    		Integer runtimeFlags = readProperty.getRuntimeFlags();
    		mRuntimeFlags = ((null == runtimeFlags) ? (0) : (runtimeFlags.intValue()));
    		mWritableFlags = null;
    		mReadOnlyKind = readProperty.getReadOnlyKind();
    		Short committedValueCount = readProperty.getCommittedValueCount();
    		// The first element records whether a committed count was supplied. When it is absent,
    		// the count falls back to the number of values read, but setValues then writes all
    		// values because the first element is false.
    		mCommittedValueCount = new Pair<Boolean, Short>(Boolean.valueOf(null != committedValueCount),
    				Short.valueOf(((null != committedValueCount) ? (committedValueCount.shortValue()) : ((short) readProperty.valueCount()))));
    		mValues = new ArrayList<ReadPropertyValue>();
    		mWriteValues = new WritePropertyValue[0];
    		// mCommittedValueCount must be set before this call, because setValues reads it to
    		// choose which values to write.
    		this.setValues(Arrays.asList((null == readProperty.mValues) ? (new ReadPropertyValue[0]) : (readProperty.mValues)));
    	}

		@Override
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context) {
			writer.addAttribute("pt", UintConverter.toString(mType));
			writer.addAttribute("pn", mName);
			// The "fl" attribute is omitted when no options are set; setOptions turns an empty or
			// null set into null.
			if (null != mWritableFlags) {
				writer.addAttribute("fl", UintConverter.toString(mWritableFlags.intValue()));
			}
			for (WritePropertyValue writePropertyValue : mWriteValues) {
				writer.startNode("pv");
				context.convertAnother(writePropertyValue);
				writer.endNode();
			}
		}

		@Override
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
			throw new UnsupportedOperationException("Deserialization is not supported.");
		}
		
		public PropertyType getType() {
			return PropertyType.valueOf(mType);
		}
		
		public void setType(PropertyType value) {
			mType = value.value();
		}
		
		public String getName() {
			return mName;
		}
		
		public void setName(String value) {
			mName = value;
		}
		
		public long getFlags() {
			return mFlags;
		}
		
		public int getRuntimeFlags() {
			return mRuntimeFlags;
		}
		
		public void setRuntimeFlags(int value) {
			mRuntimeFlags = value;
		}
		
		public Set<WritePropertyOptions> getOptions() {
			Set<WritePropertyOptions> result = EnumSet.noneOf(WritePropertyOptions.class);
			// Only the BREAK_INHERITANCE bit is tested; a null mWritableFlags yields an empty set.
			if ((null != mWritableFlags) && 
					(WRITABLE_FLAGS_BREAK_INHERITANCE == (WRITABLE_FLAGS_BREAK_INHERITANCE & ((int) mWritableFlags)))) {
				result.add(WritePropertyOptions.BREAK_INHERITANCE);
			}
			return result;
		}
		
		public void setOptions(Set<WritePropertyOptions> value) {
			// A null or empty set clears the flags entirely, so marshal leaves out "fl" instead of
			// writing 0.
			if ((null == value) || (0 >= value.size())) {
				mWritableFlags = null;
				return;
			}
			mWritableFlags = WRITABLE_FLAGS_NONE;
			if (value.contains(WritePropertyOptions.BREAK_INHERITANCE)) {
				mWritableFlags |= WRITABLE_FLAGS_BREAK_INHERITANCE;
			}
		}
		
		public PropertyReadOnlyKind getReadOnlyKind() {
			return mReadOnlyKind;
		}
		
		public synchronized int committedValueCount() {
			return ((Short) mCommittedValueCount.getSecond()).shortValue();
		}
		
		public int valueCount() {
			synchronized (this) {
				return mValues.size();
			}
		}
    			
		/**
		 * Returns copies taken under the lock, so callers cannot change mValues through the
		 * result.
		 */
		List<ReadPropertyValue> getValues() {
			List<ReadPropertyValue> result;
			synchronized (this) {
				result = new ArrayList<ReadPropertyValue>(mValues.size());
				for (ReadPropertyValue readPropertyValue : mValues) {
					result.add(new ReadPropertyValue(readPropertyValue));
				}
			}
			return result;
		}
		
		void setValues(List<ReadPropertyValue> value) {
			// mValues and mWriteValues are rebuilt together under the lock on this, so the
			// synchronized readers never see one updated without the other.
			synchronized (this) {
				mValues.clear();
				ArrayList<WritePropertyValue> writeValues = new ArrayList<WritePropertyValue>();
				if ((null != value) && 0 < value.size()) {
					for (int i = 0; i < value.size(); i += 1) {
						ReadPropertyValue readPropertyValue = value.get(i);
						mValues.add(new ReadPropertyValue(readPropertyValue));
						// Only values past the committed ones go into mWriteValues. If no
						// committed count is known, every value is written; with a committed count
						// of 2 and three values, only index 2 is written.
						if (!(((Boolean) mCommittedValueCount.getFirst()).booleanValue()) ||
								(((Short) mCommittedValueCount.getSecond()).shortValue() <= i)) {
							// && binds tighter than ||, so the size is null unless the type is
							// BINARY or FILE and the uncommitted size is not -1. The description
							// is sent only for FILE values whose description is dirty.
							writeValues.add(new WritePropertyValue(((PropertyType.BINARY != this.getType()) && (PropertyType.FILE != this.getType()) || (-1 == readPropertyValue.getUncommittedSize())) ? (null) : (Long.valueOf(readPropertyValue.getUncommittedSize())),
									((PropertyType.FILE != this.getType()) || !readPropertyValue.isDescriptionDirty()) ? (null) : (readPropertyValue.getDescription()), readPropertyValue.getValue()));
						}
					}
				}
				mWriteValues = writeValues.toArray(new WritePropertyValue[writeValues.size()]);
			}
		}
    }
    
    static enum SystemPropertyKind {
    	CLASSIFICATION_CODE,
    	
    	AUTO_CHILD_CLASSIFICATION_CODE,
    	
    	ARCHIVAL_INFORMATIONAL_PACKAGE,
    	
    	EVIDENCE_RECORD,
    	
    	REFERENCE,
    	
    	DRAFT_ID,
    	
    	DRAFT_CREATOR;
    }
    
    /**
     * System property parsed from XML; marshal always throws.
     */
    static class ReadSystemProperty implements IConvertible {
    	public String mKind;
    	
    	public String mValue;
    	
    	public ReadSystemProperty() {
    		mKind = null;
    		mValue = null;
    	}
    	
    	public ReadSystemProperty(SystemPropertyKind kind, String value) {
    		mKind = null;
    		mValue = null;
    		this.setKind(kind);
    		this.setValue(value);
    	}
    	
    	public ReadSystemProperty(ReadSystemProperty copy) {
    		mKind = copy.mKind;
    		mValue = copy.mValue;
    	}

		@Override
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context) {
			throw new UnsupportedOperationException("Serialization is not supported.");
		}

		@Override
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
			mKind = reader.getAttribute("ke");
			String value = reader.getValue();
			// Empty element text is stored as null, not as an empty string.
			mValue = (0 == value.length()) ? null : (value);
		}
		
		/**
		 * Matching is case-insensitive. A code not listed here throws IllegalArgumentException.
		 */
		public SystemPropertyKind getKind() {
			if (mKind.equalsIgnoreCase("CC")) {
				return SystemPropertyKind.CLASSIFICATION_CODE;
			} else if (mKind.equalsIgnoreCase("AC")) {
				return SystemPropertyKind.AUTO_CHILD_CLASSIFICATION_CODE;
			} else if (mKind.equalsIgnoreCase("AI")) {
				return SystemPropertyKind.ARCHIVAL_INFORMATIONAL_PACKAGE;
			} else if (mKind.equalsIgnoreCase("ER")) {
				return SystemPropertyKind.EVIDENCE_RECORD;
			} else if (mKind.equalsIgnoreCase("RE")) {
				return SystemPropertyKind.REFERENCE;
			} else if (mKind.equalsIgnoreCase("PWC_ID")) {
				return SystemPropertyKind.DRAFT_ID;
			} else if (mKind.equalsIgnoreCase("PWC_CR")) {
				return SystemPropertyKind.DRAFT_CREATOR;
			}
			throw new IllegalArgumentException("Invalid system property kind.");
		}
		
		public void setKind(SystemPropertyKind value) {
			switch (value) {
			case CLASSIFICATION_CODE:
				mKind = "CC";
				break;
			case AUTO_CHILD_CLASSIFICATION_CODE:
				mKind = "AC";
				break;
			case ARCHIVAL_INFORMATIONAL_PACKAGE:
				mKind = "AI";
				break;
			case EVIDENCE_RECORD:
				mKind = "ER";
				break;
			case REFERENCE:
				mKind = "RE";
				break;
			case DRAFT_ID:
				mKind = "PWC_ID";
				break;
			case DRAFT_CREATOR:
				mKind = "PWC_CR";
				break;
			default:
				throw new IllegalArgumentException("Invalid system property kind.");
			}
		}
		
		public String getValue() {
			return mValue;
		}
		
		public void setValue(String value) {
			mValue = value;
		}
    }
    
    /**
     * System property for output; unmarshal always throws.
     */
    static class WriteSystemProperty implements IConvertible {
    	public String mKind;
    	
    	public Boolean mNillable;
    	
    	public String mValue;
    	
    	public WriteSystemProperty() {
    		mKind = null;
    		mNillable = null;
    		mValue = null;
    	}
    	
    	public WriteSystemProperty(SystemPropertyKind kind, String value) {
    		mKind = null;
    		mNillable = null;
    		mValue = null;
    		this.setKind(kind);
    		this.setValue(value);
    	}
    	
    	public WriteSystemProperty(WriteSystemProperty copy) {
    		mKind = copy.mKind;
    		mNillable = copy.mNillable;
    		mValue = copy.mValue;
    	}

		@Override
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context) {
			writer.addAttribute("ke", mKind);
			// "nil" is written only when mNillable is non-null, which setNillable limits to true.
			if (null != mNillable) {
				writer.addAttribute("nil", Boolean.toString(mNillable.booleanValue()));
			}
			writer.setValue(mValue);
		}

		@Override
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
			throw new UnsupportedOperationException("Deserialization is not supported.");
		}
		
		/**
		 * Only the classification code kinds CC and AC are accepted for writing; other kinds throw
		 * IllegalArgumentException.
		 */
		public SystemPropertyKind getKind() {
			if (mKind.equalsIgnoreCase("CC")) {
				return SystemPropertyKind.CLASSIFICATION_CODE;
			} else if (mKind.equalsIgnoreCase("AC")) {
				return SystemPropertyKind.AUTO_CHILD_CLASSIFICATION_CODE;
			}
			throw new IllegalArgumentException("Invalid system property kind.");
		}
		
		/**
		 * Setting any other kind throws, so a WriteSystemProperty only ever carries "CC" or "AC".
		 */
		public void setKind(SystemPropertyKind value) {
			switch (value) {
			case CLASSIFICATION_CODE:
				mKind = "CC";
				break;
			case AUTO_CHILD_CLASSIFICATION_CODE:
				mKind = "AC";
				break;
			default:
				throw new IllegalArgumentException("Invalid system property kind.");
			}
		}
		
		public boolean isNillable() {
			return (null == mNillable) ? (false) : (mNillable.booleanValue());
		}
		
		public void setNillable(boolean value) {
			// False is stored as null so that marshal leaves out the "nil" attribute; only "true"
			// is ever written.
			mNillable = (!value) ? (null) : (Boolean.TRUE);
		}
		
		public String getValue() {
			return mValue;
		}
		
		public void setValue(String value) {
			mValue = value;
		}
    }

}
