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
import java.util.Calendar;
import java.util.List;

interface G1XmlTraffic {

	static enum SystemPropertyKind {

		CLASSIFICATION_CODE,
		AUTO_CHILD_CLASSIFICATION_CODE,
		ARCHIVAL_INFORMATIONAL_PACKAGE,
		EVIDENCE_RECORD,
		REFERENCE,
		DRAFT_ID,
		DRAFT_CREATOR;
	}

	class CalendarConverter implements SingleValueConverter {

		public static String toString(Calendar value) {
			if (null != value) {
				return XmlConvert.toString(value);
			}
			else {
				return null;
			}
		}

		/**
		 * Null and empty strings both give null. Any failure while parsing, not only a format
		 * error, is rethrown as ConversionException.
		 */
		public static Calendar toCalendar(String value) {
			try {
				Calendar result =null;
				if (null!=value && 0<value.length()) {
					result = XmlConvert.toCalendar(value);
				}
				return result;
			}
			catch (Throwable e) {
				throw new ConversionException("Date and time value cannot be parsed.",e);
			}
		}

		public boolean canConvert(Class type) {
			return type.equals(Calendar.class);
		}

		public String toString(Object obj) {
			return ((null!=obj) ? toString((Calendar)obj) : null);
		}

		public Object fromString(String str) {
			return ((null!=str)?toCalendar(str):null);
		}
	}

	class UintConverter implements SingleValueConverter {

		public static String toString(int value) {
			return XmlConvert.toString(value,true);
		}

		public static int toIntValue(String value) {
			try { 
				return XmlConvert.toUInt(value);
			}
			catch (NumberFormatException e) {
				throw new ConversionException("unsigned int value cannot be parsed.",e);
			}
		}

		public boolean canConvert(Class type) {
			return type.equals(int.class) || type.equals(Integer.class);
		}

		public String toString(Object obj) {
			return ((null!=obj) ? toString(((Integer)obj).intValue()) : null);
		}

		/**
		 * An empty string is treated like a missing value and gives null instead of a parse error.
		 */
		public Object fromString(String str) {
			return ((null!=str && 0<str.length())?toIntValue(str):null);
		}
	}

	class LongConverter implements SingleValueConverter {

		public static String toString(long value) {
			return XmlConvert.toString(value,false);
		}

		public static long toLongValue(String value) {
			try { 
				return XmlConvert.toLong(value);
			}
			catch (NumberFormatException e) {
				throw new ConversionException("long value cannot be parsed.",e);
			}
		}

		public boolean canConvert(Class type) {
			return type.equals(long.class) || type.equals(Long.class);
		}

		public String toString(Object obj) {
			return ((null!=obj) ? toString(((Long)obj).longValue()) : null);
		}

		public Object fromString(String str) {
			return ((null!=str && 0<str.length())?toLongValue(str):null);
		}
	}

	class UlongConverter implements SingleValueConverter {

		public static String toString(long value) {
			return XmlConvert.toString(value,true);
		}

		public static long toLongValue(String value) {
			try { 
				return XmlConvert.toULong(value);
			}
			catch (NumberFormatException e) {
				throw new ConversionException("ulong value cannot be parsed.",e);
			}
		}

		/**
		 * Accepts the same types as LongConverter. The two differ only in whether the text is read
		 * and written as unsigned.
		 */
		public boolean canConvert(Class type) {
			return type.equals(long.class) || type.equals(Long.class);
		}

		public String toString(Object obj) {
			return ((null!=obj) ? toString(((Long)obj).longValue()) : null);
		}

		public Object fromString(String str) {
			return ((null!=str && 0<str.length())?toLongValue(str):null);
		}
	}

	/**
	 * Each implementing class supports only one direction. The other method throws
	 * UnsupportedOperationException.
	 */
	static interface IConvertible {

		void marshal(HierarchicalStreamWriter writer,MarshallingContext context);
		void unmarshal(HierarchicalStreamReader reader,UnmarshallingContext context);
	}

	static class EntityInfo implements IConvertible {
	
		 public EntityInfo() {
		 mEntityType="";
		 mEntityId=new EntityId();
		 mIdType=EntityIdType.ID256;
		 mIdEncoding=EntityIdEncoding.BASE16;
		 mTemplateId="";
		 mCreated=null;
		 mModified=null;
		 mAccessed=null;
		 mEffectiveRights=0;
		 mFlags=0;
		 mQueryIndex=null;
		 mSequence=null;
		 mSubEntityCount=0;
		 mSystemProperties=new ReadSystemProperty[0];
		 mProperties=new ReadProperty[0];
		 mSubEntityTemplateIds=new String[0];
		 mAccessibleSubEntities=new EntityInfo[0];
		 }

		 public EntityInfo(EntityType entityType,String entityInternalId,EntityIdType entityIdType,EntityIdEncoding entityIdEncoding,
				 String templateId,Calendar created,Calendar modified,Calendar accessed,long effectiveRights,long flags,long subEntityCount,
				 List<String> subEntityTemplateIds,Integer seq) {
		 // When an internal id is given, its type and encoding are derived from the id itself, and
		 // the entityIdType and entityIdEncoding arguments are ignored. They apply only when the
		 // id is null.
		 mEntityId=new EntityId(EntityIdKind.INTERNAL,entityInternalId);
		 if (null!=entityInternalId) { 
			 Pair<EntityIdType,EntityIdEncoding> p=Entity.getIdFormat(entityInternalId);
			 mIdType=p.getFirst();
			 mIdEncoding=p.getSecond();
		 }
		 else {
			 mIdType=entityIdType;
			 mIdEncoding=entityIdEncoding;
		 }
		 mTemplateId=templateId;
		 mCreated=created;
		 mModified=modified;
		 mAccessed=accessed;
		 mEffectiveRights=effectiveRights;
		 mFlags=flags;
		 mQueryIndex=null;
		 mSequence=seq;
		 mSubEntityCount=subEntityCount;
		 mSystemProperties=new ReadSystemProperty[0];
		 mProperties=new ReadProperty[0];
		 // A null or empty list becomes an empty array, so the field is never null.
		 mSubEntityTemplateIds=((null==subEntityTemplateIds||0==subEntityTemplateIds.size())?new String[0]:subEntityTemplateIds.toArray(new String[subEntityTemplateIds.size()]));
		 mAccessibleSubEntities=new EntityInfo[0];
		 // Done last so an unsupported entity type throws after the other fields are already set.
		 setType(entityType);
		 }

		 /**
		  * Deep-copies the entity id, the property arrays and, recursively, the sub-entities. The
		  * Calendar fields are shared with the source, so mutating a date on one object changes it
		  * on the other.
		  */
		 public EntityInfo(EntityInfo source) {
		 mEntityType=source.mEntityType;
		 mEntityId=new EntityId(source.mEntityId);
		 mIdType=source.mIdType;
		 mIdEncoding=source.mIdEncoding;
		 mTemplateId=source.mTemplateId;
		 mCreated=source.mCreated;
		 mModified=source.mModified;
		 mAccessed=source.mAccessed;
		 mEffectiveRights=source.mEffectiveRights;
		 mFlags=source.mFlags;
		 mQueryIndex=source.mQueryIndex;
		 mSequence=source.mSequence;
		 mSubEntityCount=source.mSubEntityCount;
		 mSystemProperties=new ReadSystemProperty[(null==source.mSystemProperties)?0:source.mSystemProperties.length];
		 if (null!=source.mSystemProperties && 0<source.mSystemProperties.length) {
			 for (int i=0;i<source.mSystemProperties.length;i++) {
				 mSystemProperties[i]=new ReadSystemProperty(source.mSystemProperties[i]);
			 }
		 }		 
		 mProperties=new ReadProperty[(null==source.mProperties)?0:source.mProperties.length];
		 if (null!=source.mProperties && 0<source.mProperties.length) {
			 for (int i=0;i<source.mProperties.length;i++) {
				 mProperties[i]=new ReadProperty(source.mProperties[i]);
			 }
		 }		 
		 mSubEntityTemplateIds=((null==source.mSubEntityTemplateIds || 0==source.mSubEntityTemplateIds.length)?new String[0]:(String[])(source.mSubEntityTemplateIds.clone()));
		 mAccessibleSubEntities=new EntityInfo[(null==source.mAccessibleSubEntities)?0:source.mAccessibleSubEntities.length];
		 if (null!=source.mAccessibleSubEntities && 0<source.mAccessibleSubEntities.length) {
			 for (int i=0;i<source.mAccessibleSubEntities.length;i++) {
				 mAccessibleSubEntities[i]=new EntityInfo(source.mAccessibleSubEntities[i]);
			 }
		 }		 
		 }

		 public void marshal(HierarchicalStreamWriter writer,MarshallingContext context) {
			 throw new UnsupportedOperationException("Serialization is not supported.");
		 }
 
		 /**
		  * Reads attributes first, then child elements. The "te" attribute is this entity's own
		  * template id, while "te" child elements collect sub-entity template ids. Child names not
		  * matched below are skipped. "ix" and "se" are optional and stay null when absent.
		  */
		 public void unmarshal(HierarchicalStreamReader reader,UnmarshallingContext context) { 
		 mEntityType=reader.getAttribute("et");
		 mTemplateId=reader.getAttribute("te");
		 mCreated=CalendarConverter.toCalendar(reader.getAttribute("cr")); 
		 mModified=CalendarConverter.toCalendar(reader.getAttribute("up")); 
		 mAccessed=CalendarConverter.toCalendar(reader.getAttribute("ac")); 
		 mEffectiveRights=UlongConverter.toLongValue(reader.getAttribute("er")); 
		 mSubEntityCount=UlongConverter.toLongValue(reader.getAttribute("cc")); 
		 mFlags=UlongConverter.toLongValue(reader.getAttribute("fl")); 
		 String queryIndexString=reader.getAttribute("ix");
		 mQueryIndex=(null==queryIndexString)?(Long)null:Long.valueOf(LongConverter.toLongValue(queryIndexString)); 
		 String sequenceString=reader.getAttribute("se"); 
		 mSequence=(null!=sequenceString)?Integer.valueOf(UintConverter.toIntValue(sequenceString)):(Integer)null; 
		 List<ReadSystemProperty> systemProperties=new ArrayList<ReadSystemProperty>();
		 List<ReadProperty> properties=new ArrayList<ReadProperty>(); 
		 List<String> subEntityTemplateIds=new ArrayList<String>(); 
		 List<EntityInfo> allSubEntities=new ArrayList<EntityInfo>(); 
		 List<EntityInfo> accessibleSubEntities=new ArrayList<EntityInfo>(); 
		 while ( reader.hasMoreChildren() ) { 
			 reader.moveDown(); 
			 String childNodeName=reader.getNodeName(); 
			 if(childNodeName.equals("id")) { 
				 mEntityId=(EntityId)(context.convertAnother(this, EntityId.class));
			 }
			   
			 else if (childNodeName.equals("ep")) { 
				 systemProperties.add((ReadSystemProperty)(context.convertAnother(this, ReadSystemProperty.class)));
			 }
			   
			 else if (childNodeName.equals("pr")) { 
				 properties.add((ReadProperty)(context.convertAnother(this, ReadProperty.class)));
			 }
			   
			 else if (childNodeName.equals("te")) { 
				 subEntityTemplateIds.add(reader.getValue());
			 }
			   
			 else if (childNodeName.equals("en")) { 
				 // Nested "en" elements are parsed recursively through the context into full
				 // EntityInfo objects.
				 accessibleSubEntities.add((EntityInfo) context.convertAnother(this, EntityInfo.class)); 
			 }
			   
			 // Every child that was moved down into must be moved up again, including skipped
			 // ones, or the reader loses its place in the hierarchy.
			 reader.moveUp(); 
		 } 
 		 mSystemProperties=systemProperties.toArray(new ReadSystemProperty[systemProperties.size()]); 
 		 mProperties=properties.toArray(new ReadProperty[properties.size()]); 
 		 mSubEntityTemplateIds=subEntityTemplateIds.toArray(new String[subEntityTemplateIds.size()]); 
 		 mAccessibleSubEntities=accessibleSubEntities.toArray(new EntityInfo[accessibleSubEntities.size()]); 
		 }

		 /**
		  * Letter codes are case-insensitive, so "c" and "C" both give CLASS. Any other code
		  * throws. setType must write the same letters.
		  */
		 public EntityType getType() {
			  if (mEntityType.equalsIgnoreCase("C")) { return EntityType.CLASS; }
			  else if (mEntityType.equalsIgnoreCase("F")) { return EntityType.FOLDER; }
			  else if (mEntityType.equalsIgnoreCase("D")) { return EntityType.DOCUMENT; }
			  else { throw new IllegalArgumentException("Invalid entity type."); }
		 }

		 private void setType(EntityType value) {
			  switch (value) {
			  case CLASS: { mEntityType="C"; break; }
			  case FOLDER: { mEntityType="F"; break; }
			  case DOCUMENT: { mEntityType="D"; break; }
			  default: { throw new IllegalArgumentException("Invalid entity type."); }
			  }
		 }

		 public String getTemplateId() {
			  return mTemplateId;
		 }

		 public Calendar created() {
			  return mCreated;
		 }

		 public Calendar modified() {
			  return mModified;
		 }

		 public Calendar accessed() {
			  return mAccessed;
		 }

		 public long getEffectiveRights() {
			  return mEffectiveRights;
		 }

		 public long getFlags() {
			  return mFlags;
		 }

		 public Long getQueryIndex() {
			  return mQueryIndex;
		 }

		 public Integer getSequence() {
			  return mSequence;
		 }

		 public long subEntityCount() {
			  return mSubEntityCount;
		 }

		 /**
		  * Derives the type and encoding from the id on first use and caches both. With a null id,
		  * ID256 is returned without caching, so a later id is still examined.
		  */
		 public EntityIdType getEntityIdType() {
			  if (null==mIdType) {
				  String id=mEntityId.getValue();
				  		  if (null==id) { return EntityIdType.ID256; }
				  Pair<EntityIdType,EntityIdEncoding> p=Entity.getIdFormat(id);
				  		  mIdType=p.getFirst(); 
				  		  mIdEncoding=p.getSecond();
			  }
			  return mIdType; 
		 }

		 /**
		  * Mirrors getEntityIdType. A null id gives BASE16 without caching.
		  */
		 public EntityIdEncoding getEntityIdEncoding() {
			 if (null==mIdEncoding) {
				  String id=mEntityId.getValue();
				  		  if (null==id) { return EntityIdEncoding.BASE16; }
				  Pair<EntityIdType,EntityIdEncoding> p=Entity.getIdFormat(id);
				  		  mIdType=p.getFirst(); 
				  		  mIdEncoding=p.getSecond();
			  }
			  return mIdEncoding; 
		 }

		 public EntityId getEntityId() {
			  return mEntityId;
		 }

		 /**
		  * Stores a copy of the value and always re-derives type and encoding from it, replacing
		  * any earlier values.
		  */
		 public void setEntityId(EntityId value) {
			  mEntityId=new EntityId(value);
			  Pair<EntityIdType,EntityIdEncoding> p=Entity.getIdFormat(mEntityId.getValue());
			  mIdType=p.getFirst(); mIdEncoding=p.getSecond();
		 }

		 public int systemPropertyCount() {
			  return null==mSystemProperties?0:mSystemProperties.length;
		 }

		 /**
		  * Returns a new list, so adding or removing entries leaves this entity unchanged. The
		  * elements themselves are shared.
		  */
		 public List<ReadSystemProperty> getSystemProperties() {
			  if (null==mSystemProperties || 0==mSystemProperties.length) { return new ArrayList<ReadSystemProperty>(); }
			  else {
				  List<ReadSystemProperty> result=new ArrayList<ReadSystemProperty>(mSystemProperties.length);
				  for (ReadSystemProperty e:mSystemProperties) { result.add(e); }
				  return result;
			  }
		 }

		 public int propertyCount() {
			  return null==mProperties?0:mProperties.length;
		 }

		 public List<ReadProperty> getProperties() {
			  if (null==mProperties || 0==mProperties.length) { return new ArrayList<ReadProperty>(); }
			  else {
				  List<ReadProperty> result=new ArrayList<ReadProperty>(mProperties.length);
				  for (ReadProperty e:mProperties) { result.add(e); }
				  return result;
			  }
		 }

		 /**
		  * Arrays.asList returns a fixed-size view backed by the field. Setting an element changes
		  * this entity, and add or remove throws.
		  */
		 public List<String> getSubEntityTemplateIds() {
			  return null==mSubEntityTemplateIds || 0==mSubEntityTemplateIds.length?new ArrayList<String>():Arrays.asList(mSubEntityTemplateIds);
		 }

		 /**
		  * A null reference id is ignored. Each call copies the array into one longer by one, and
		  * duplicates are kept. It relies on mSystemProperties being non-null, which every
		  * constructor ensures.
		  */
		 public void addReferenceId(String referenceId) {
			  if (null==referenceId) { return; }
			  ReadSystemProperty[] tmp=new ReadSystemProperty[mSystemProperties.length+1];
			  System.arraycopy(mSystemProperties,0,tmp,0,mSystemProperties.length);
			  tmp[tmp.length-1]=new ReadSystemProperty(SystemPropertyKind.REFERENCE,referenceId);
			  mSystemProperties=tmp;
		 }

		 /**
		  * Returns only REFERENCE-kind values, in the order they were stored.
		  */
		 public List<String> getReferenceIds() {
			  List<String> result=new ArrayList<String>();
			  if (null!=mSystemProperties && 0<mSystemProperties.length) {
			  for (ReadSystemProperty p:mSystemProperties) {
				  if (SystemPropertyKind.REFERENCE==p.getKind()) { result.add(p.getValue()); }
			  }
			  }
			  return result;
		 }

		 public int accessibleSubEntityCount() {
			  return null==mAccessibleSubEntities?0:mAccessibleSubEntities.length;
		 }

		 public List<EntityInfo> getAccessibleSubEntities() {
			  if (null==mAccessibleSubEntities || 0==mAccessibleSubEntities.length) { return new ArrayList<EntityInfo>(); }
			  else {
				  List<EntityInfo> result=new ArrayList<EntityInfo>(mAccessibleSubEntities.length);
				  for (EntityInfo e:mAccessibleSubEntities) { result.add(e); }
				  return result;
			  }
		 }
		/**
		 * The flag values are separate bits tested in mFlags. For example, 6 means both HAS_AIP
		 * and IS_DRAFT are set.
		 */
		static final long FLAGS_REVIEWED=1;
		static final long FLAGS_HAS_AIP=2;
		static final long FLAGS_IS_DRAFT=4;
	  public String mEntityType;
	  public EntityId mEntityId;
	  public EntityIdType mIdType; 
	  public EntityIdEncoding mIdEncoding; 

	  public String mTemplateId;
	  public Calendar mCreated;
	  public Calendar mModified;
	  public Calendar mAccessed;
	  public Long mQueryIndex;

	  public Integer mSequence;
	  public long mEffectiveRights;
	  public long mFlags;
	  public long mSubEntityCount;
	  public ReadSystemProperty[] mSystemProperties;
	  public ReadProperty[] mProperties;
	  public String[] mSubEntityTemplateIds;
	  public EntityInfo[] mAccessibleSubEntities;
	}

	static class ChangePassword implements IConvertible {

		public ChangePassword() {
		mOldPassword="";
		mNewPassword="";
		}

		/**
		 * Both passwords must be non-null and non-empty. A null argument throws
		 * NullPointerException, and an empty one throws IllegalArgumentException.
		 */
		public ChangePassword(String oldPassword,String newPassword) {
			if (null==oldPassword) { throw new NullPointerException("oldPassword is a null reference."); }
			if (null==newPassword) { throw new NullPointerException("newPassword is a null reference."); }
			if (0==oldPassword.length()) { throw new IllegalArgumentException("oldPassword is an empty string."); }
			if (0==newPassword.length()) { throw new IllegalArgumentException("newPassword is an empty string."); }
			mOldPassword=oldPassword;
			mNewPassword=newPassword;
		}

		/**
		 * Writes the old and new passwords as the "ol" and "ne" attributes. This type is
		 * write-only.
		 */
		public void marshal(HierarchicalStreamWriter writer,MarshallingContext context) {
			writer.addAttribute("ol",mOldPassword);
			writer.addAttribute("ne",mNewPassword);
		}

		public void unmarshal(HierarchicalStreamReader reader,UnmarshallingContext context) {
			throw new UnsupportedOperationException("Deserialization is not supported.");
		}

	public String getOldPassword() { return mOldPassword; }
	public String getNewPassword() { return mNewPassword; }

	public String mOldPassword;
	public String mNewPassword;
	}

	 static class ReadACLEntry implements IConvertible {

		 public ReadACLEntry() {
		 mInherited=false;
		 mSubjectType="";
		 mSubject="";
		 mValidFrom=null;
		 mValidTo=null;
		 mPropertyName=null;
		 mEffectiveRights=null;
		 mFlags=null;
		 mValue=0;
		 }

		 /**
		  * The subject type is left empty, so getSubjectType reports UNKNOWN for entries built
		  * this way.
		  */
		 public ReadACLEntry(String propertyName,String dn,long value) {
		 mInherited=false;
		 mSubjectType="";
		 mSubject=dn;
		 mValidFrom=null;
		 mValidTo=null;
		 mPropertyName=propertyName;
		 mEffectiveRights=null;
		 mFlags=null;
		 mValue=value;
		 }

		 /**
		  * Copies every field. The Calendar values are shared with the source.
		  */
		 public ReadACLEntry(ReadACLEntry source) {
		 mInherited=source.mInherited;
		 mSubjectType=source.mSubjectType;
		 mSubject=source.mSubject;
		 mValidFrom=source.mValidFrom;
		 mValidTo=source.mValidTo;
		 mPropertyName=source.mPropertyName;
		 mEffectiveRights=source.mEffectiveRights;
		 mFlags=source.mFlags;
		 mValue=source.mValue;
		 }

		 public void marshal(HierarchicalStreamWriter writer,MarshallingContext context) {
			 throw new UnsupportedOperationException("Serialization is not supported.");
		 }
 
		 public void unmarshal(HierarchicalStreamReader reader,UnmarshallingContext context) { 
		 // Boolean.valueOf gives false for a missing attribute or any text other than "true" in
		 // any letter case.
		 mInherited= (Boolean.valueOf(reader.getAttribute("ei"))); 
		 mSubjectType=reader.getAttribute("dt");
		 mSubject=reader.getAttribute("dn");
 		 String validFromString=reader.getAttribute("tf");
 		 mValidFrom=((null==validFromString)?(Calendar)null:CalendarConverter.toCalendar(validFromString));
 		 String validToString=reader.getAttribute("tt");
 		 mValidTo=((null==validToString)?(Calendar)null:CalendarConverter.toCalendar(validToString));
		 mPropertyName=reader.getAttribute("pn");
 		 String effectiveRightsSting=reader.getAttribute("er"); 
 		 // Effective rights and flags are optional here and stay null when absent, unlike the
 		 // primitive fields of EntityInfo.
 		 mEffectiveRights=(null==effectiveRightsSting)?(Long)null:Long.valueOf(UlongConverter.toLongValue(effectiveRightsSting));
 		 String flagsSting=reader.getAttribute("fl"); 
 		 mFlags=(null==flagsSting)?(Long)null:Long.valueOf(UlongConverter.toLongValue(flagsSting));
 		 // The entry's value is the element text, parsed as an unsigned long.
 		 mValue=UlongConverter.toLongValue(reader.getValue());
		 }

		 public boolean isInherited() {
			  return mInherited;
		 }

		 /**
		  * Unlike EntityInfo.getType, an unrecognised code yields UNKNOWN instead of throwing.
		  * Both "U" and "G" map to DIRECTORY_ENTITY.
		  */
		 public ACLEntrySubjectType getSubjectType() {
			  if (mSubjectType.equalsIgnoreCase("U")) { return ACLEntrySubjectType.DIRECTORY_ENTITY; }
			  else if (mSubjectType.equalsIgnoreCase("G")) { return ACLEntrySubjectType.DIRECTORY_ENTITY; }
			  else if (mSubjectType.equalsIgnoreCase("A")) { return ACLEntrySubjectType.ATTRIBUTE; }
			  else { return ACLEntrySubjectType.UNKNOWN; }
		 }

		 public String getSubject() {
			  return mSubject;
		 }

		 public Calendar validFrom() {
			  return mValidFrom;
		 }

		 public Calendar validTo() {
			  return mValidTo;
		 }

		 public String getPropertyName() {
			  return mPropertyName;
		 }

		 public Long getEffectiveRights() {
			  return mEffectiveRights;
		 }

		 public Long getFlags() {
			  return mFlags;
		 }

		 public long getValue() {
			  return mValue;
		 }

	  public boolean mInherited;
	  public String mSubjectType;
	  public String mSubject;
	  public Calendar mValidFrom;
	  public Calendar mValidTo;
	  public String mPropertyName; 
	  public Long mEffectiveRights; 
	  public Long mFlags; 
	  public long mValue;
	}
}
