package com.renlador.imisarc.client;

import com.renlador.imisarc.client.xstream.converters.ConversionException;
import com.renlador.imisarc.client.xstream.converters.MarshallingContext;
import com.renlador.imisarc.client.xstream.converters.SingleValueConverter;
import com.renlador.imisarc.client.xstream.converters.UnmarshallingContext;
import com.renlador.imisarc.client.xstream.io.HierarchicalStreamReader;
import com.renlador.imisarc.client.xstream.io.HierarchicalStreamWriter;
import com.renlador.util.XmlConvert;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

interface G1XmlTraffic {
	/**
	 * A converter to marshal or unmarshal Integer types to/from XML.
	 */
	static class IntConverter implements SingleValueConverter {
		/**
		 * Converts the specified integer to an XML-compliant string.
		 *
		 * @param i
		 *         An integer.
		 * @return An XML-compliant string represenentation of the integer.
		 */
		public static String toString(final int i) {
			return XmlConvert.toString(i, true);
		}

		/**
		 * Converts the specified integer string to an integer value.
		 *
		 * @param str
		 *         A string representing a signed integer.
		 * @return The integer value represented by the string.
		 * @exception ConversionException
		 *         the string cannot be converted to an integer.
		 */
		public static int toIntValue(final String str) {
			try {
				return XmlConvert.toInt(str);
			} catch (final NumberFormatException e) {
				throw new ConversionException("unsigned int value cannot be parsed.", e);
			}
		}

		@Override
		public boolean canConvert(final Class type) {
			// Both the primitive and the boxed type are claimed, so int fields and Integer fields
			// go through the same conversion.
			return type.equals(int.class) || type.equals(Integer.class);
		}

		/**
		 * Converts an Integer object to an XML-compliant string.
		 *
		 * @param obj
		 *         An Integer object.
		 * @return An XML-compliant string representation of the object, or <code>null</code> if obj is
		 *         <code>null</code>.
		 */
		@Override
		public String toString(final Object obj) {
			String ui = null;
			if (null != obj) {
				// A non-Integer argument fails here with ClassCastException. Only null is passed
				// through, as null.
				ui = toString(((Integer) obj).intValue());
			}
			return ui;
		}

		/**
		 * Converts an XML-compliant string to an integer.
		 *
		 * @param str
		 *         A string representing a signed integer.
		 * @return An Integer object, or <code>null</code> if str is <code>null</code> or an empty string.
		 */
		@Override
		public Object fromString(final String str) {
			Integer i = null;
			// An empty string is treated like null and never reaches toIntValue, so it yields null
			// rather than a ConversionException.
			if (null != str && 0 < str.length()) {
				i = Integer.valueOf(toIntValue(str));
			}
			return i;
		}
	}


	/**
	 * A converter to marshal or unmarshal Integer types from/to XML. This converter will generate a string
	 * representation of the unsigned integer value.
	 */
	static class UintConverter implements SingleValueConverter {
		/**
		 * Converts the specified integer to an XML-compliant string of the unsigned integer value.
		 *
		 * @param i
		 *         An integer.
		 * @return An XML-compliant string represenentation of the unsigned integer.
		 */
		public static String toString(final int i) {
			return XmlConvert.toString(i, true);
		}

		/**
		 * Converts the specified integer string to an integer value.
		 *
		 * @param str
		 *         A string representing an unsigned integer.
		 * @return The signed integer value represented by the string.
		 * @exception ConversionException
		 *         the string cannot be converted to an unsigned integer.
		 */
		public static int toIntValue(final String str) {
			try {
				return XmlConvert.toUInt(str);
			} catch (final NumberFormatException e) {
				throw new ConversionException("unsigned int value cannot be parsed.", e);
			}
		}

		@Override
		public boolean canConvert(final Class type) {
			return type.equals(int.class) || type.equals(Integer.class);
		}

		/**
		 * Converts an Integer object to an XML-compliant string of an unsigned integer value.
		 *
		 * @param obj
		 *         An Integer object.
		 * @return An XML-compliant string representation of the object, or <code>null</code> if obj is
		 *         <code>null</code>.
		 */
		@Override
		public String toString(final Object obj) {
			String ui = null;
			if (null != obj) {
				ui = toString(((Integer) obj).intValue());
			}
			return ui;
		}

		/**
		 * Converts an XML-compliant string to an integer.
		 *
		 * @param str
		 *         A string representing an unsigned integer.
		 * @return An Integer object, or <code>null</code> if str is <code>null</code> or an empty string.
		 */
		@Override
		public Object fromString(final String str) {
			Integer i = null;
			if (null != str && 0 < str.length()) {
				i = Integer.valueOf(toIntValue(str));
			}
			return i;
		}
	}


	/**
	 * A converter to marshal or unmarshal Long types from/to XML. This converter will generate a string
	 * representation of the long value.
	 */
	static class LongConverter implements SingleValueConverter {
		/**
		 * Converts the specified signed long integer to an XML-compliant string.
		 *
		 * @param i
		 *         A signed long integer.
		 * @return An XML-compliant string represenentation of the long integer.
		 */
		public static String toString(final long i) {
			// This passes false where UlongConverter passes true. That flag is the only difference
			// between the two toString paths.
			return XmlConvert.toString(i, false);
		}

		/**
		 * Converts the specified signed long integer string to an long integer value.
		 *
		 * @param str
		 *         A string representing an signed long integer.
		 * @return The signed long integer value represented by the string.
		 * @exception ConversionException
		 *         the string cannot be converted to an long integer.
		 */
		public static long toLongValue(final String str) {
			try {
				return XmlConvert.toLong(str);
			} catch (final NumberFormatException e) {
				throw new ConversionException("long value cannot be parsed.", e);
			}
		}

		@Override
		public boolean canConvert(final Class type) {
			return type.equals(long.class) || type.equals(Long.class);
		}

		/**
		 * Converts an Long object to an XML-compliant string of an signed long integer value.
		 *
		 * @param obj
		 *         An Long object.
		 * @return An XML-compliant string representation of the object, or <code>null</code> if obj is
		 *         <code>null</code>.
		 */
		@Override
		public String toString(final Object obj) {
			String l = null;
			if (null != obj) {
				l = toString(((Long) obj).longValue());
			}
			return l;
		}

		/**
		 * Converts an XML-compliant string to a long integer.
		 *
		 * @param str
		 *         A string representing a long integer.
		 * @return An Long object, or <code>null</code> if str is <code>null</code> or an empty string.
		 */
		@Override
		public Object fromString(final String str) {
			Long l = null;
			if (null != str && 0 < str.length()) {
				l = Long.valueOf(toLongValue(str));
			}
			return l;
		}
	}


	/**
	 * A converter to marshal or unmarshal Long types from/to XML. This converter will generate a string
	 * representation of the unsigned long integer value.
	 */
	static class UlongConverter implements SingleValueConverter {
		/**
		 * Converts the specified unsigned long integer to an XML-compliant string.
		 *
		 * @param i
		 *         An unsigned long integer.
		 * @return An XML-compliant string represenentation of the unsigned long integer.
		 */
		public static String toString(final long i) {
			return XmlConvert.toString(i, true);
		}

		/**
		 * Converts the specified unsigned long integer string to an unsigned long integer value.
		 *
		 * @param str
		 *         A string representing an unsigned long integer.
		 * @return The signed long integer value represented by the string.
		 * @exception ConversionException
		 *         the string cannot be converted to an unsigned long integer.
		 */
		public static long toLongValue(final String str) {
			try {
				return XmlConvert.toULong(str);
			} catch (final NumberFormatException e) {
				throw new ConversionException("ulong value cannot be parsed.", e);
			}
		}

		@Override
		public boolean canConvert(final Class type) {
			return type.equals(long.class) || type.equals(Long.class);
		}

		/**
		 * Converts an Long object to an XML-compliant string of an unsigned long integer value.
		 *
		 * @param obj
		 *         An Long object.
		 * @return An XML-compliant string representation of the object, or <code>null</code> if obj is
		 *         <code>null</code>.
		 */
		@Override
		public String toString(final Object obj) {
			String ul = null;
			if (null != obj) {
				ul = toString(((Long) obj).longValue());
			}
			return ul;
		}

		/**
		 * Converts an XML-compliant string to a long integer.
		 *
		 * @param str
		 *         A string representing a long integer.
		 * @return An Long object, or <code>null</code> if str is <code>null</code> or an empty string.
		 */
		@Override
		public Object fromString(final String str) {
			Long l = null;
			if (null != str && 0 < str.length()) {
				l = Long.valueOf(toLongValue(str));
			}
			return l;
		}
	}


	/**
	 * A category value and the number of entities that fall into it.
	 */
	static class EntityCategory implements IConvertible {
		public long mCount;
		public String mValue;

		/**
		 * Constructs an empty category.
		 */
		public EntityCategory() {
			mCount = 0L;
			mValue = "";
		}

		/**
		 * Constructs a category with the specified value and count.
		 *
		 * @param category
		 *        The category value.
		 * @param count
		 *        The number of entities in the category.
		 */
		public EntityCategory(final String category, final long count) {
			mCount = 0L;
			mValue = "";

			// The fields are given defaults first and then set through the setters, so both
			// constructors leave the same fields in a defined state.
			setCount(count);
			setValue(category);
		}

		/**
		 * Constructs a copy of the specified category.
		 *
		 * @param copy
		 *        An entity category.
		 */
		public EntityCategory(final EntityCategory copy) {
			// The value string is shared with the original, which is harmless because strings are
			// immutable.
			mCount = copy.mCount;
			mValue = copy.mValue;
		}

		@Override
		public void marshal(final HierarchicalStreamWriter writer, final MarshallingContext context) {
			throw new UnsupportedOperationException("Serialization is not supported.");
		}

		@Override
		public void unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context) {
			// The count comes from the "co" attribute and the category value from the element
			// text. Only this reading direction is supported.
			mCount = LongConverter.toLongValue(reader.getAttribute("co"));
			mValue = reader.getValue();
		}

		/**
		 * Gets or sets the number of entities in the category.
		 */
		public long getCount() {
			return mCount;
		}
		public void setCount(final long value) {
			mCount = value;
		}

		/**
		 * Gets or sets the category value.
		 */
		public String getValue() {
			return mValue;
		}
		public void setValue(final String value) {
			mValue = value;
		}
	}


	/**
	 * An interface which must be implemented by classes that are to be marshaled and unmarshaled from/to XML
	 * streams.
	 */
	static interface IConvertible {
		/**
		 * Serializes the object to XML using the specified marshaling context.
		 *
		 * @param writer
		 *         An XML writer for marshaling the object.
		 * @param context
		 *         The XML marshaling context.
		 */
		public abstract void marshal(final HierarchicalStreamWriter writer, final MarshallingContext context);

		/**
		 * Deserializes the object from XML using the specified unmarshaling context.
		 *
		 * @param reader
		 *         An XML reader for unmarshaling the object.
		 * @param context
		 *         The XML unmarshaling context.
		 */
		public abstract void unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context);
	}


	/**
	 * Represents a request to retrieve template information.
	 */
	static class TemplateInfoReq implements IConvertible {
		public int mVersion;
		public int mId;
		public String mTemplateId;

		/**
		 * Constructs a new request.
		 *
		 * @param templateId
		 *        An optional filter identifying the templates to retrieve.
		 */
		public TemplateInfoReq(final String templateId) {
			// New requests start at version 1 and message id 0. There are no setters for these;
			// only the public fields can change them.
			mVersion = 1;
			mId = 0;
			mTemplateId = templateId;
		}

		/**
		 * Constructs a copy of the specified request.
		 *
		 * @param copy
		 *        A template info request.
		 */
		public TemplateInfoReq(final TemplateInfoReq copy) {
			mVersion = copy.mVersion;
			mId = copy.mId;
			mTemplateId = copy.mTemplateId;
		}

		@Override
		public void marshal(final HierarchicalStreamWriter writer, final MarshallingContext context) {
			writer.addAttribute("v", UintConverter.toString(mVersion));
			writer.addAttribute("id", UintConverter.toString(mId));
			// The "te" attribute is omitted only for null. An empty string is still written as
			// te="".
			if (null != mTemplateId) {
				writer.addAttribute("te", mTemplateId);
			}
		}

		@Override
		public void unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context) {
			throw new UnsupportedOperationException("Deserialization is not supported.");
		}

		/**
		 * Gets the protocol version number.
		 */
		public int getVersion() {
			return mVersion;
		}

		/**
		 * Gets the message id of the request.
		 */
		public int getId() {
			return mId;
		}

		/**
		 * Gets the optional filter identifying the templates to retrieve.
		 */
		public String getTemplateId() {
			return mTemplateId;
		}

		/**
		 * Sets the optional filter identifying the templates to retrieve.
		 * @param value
		 *        An optional filter identifying the templates to retrieve.
		 */
		public void setTemplateId(final String value) {
			mTemplateId = value;
		}
	}


	/**
	 * Represents the response to a template information request.
	 */
	static class TemplateInfoRsp implements IConvertible {
		public int mVersion;
		public int mId;
		public TemplateDescriptor[] mTemplates;

		/**
		 * Constructs a new object.
		 */
		public TemplateInfoRsp() {
		}

		@Override
		public void marshal(final HierarchicalStreamWriter writer, final MarshallingContext context) {
			throw new UnsupportedOperationException("Serialization is not supported.");
		}

		@Override
		public void unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context) {
			mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
			mId = UintConverter.toIntValue(reader.getAttribute("id"));

			final ArrayList<TemplateDescriptor> templates = new ArrayList<TemplateDescriptor>();

			// Every moveDown is paired with a moveUp, including for unrecognized children. This
			// skips them while keeping the reader on this element, and dropping the moveUp would
			// make the next hasMoreChildren test the wrong node.
			while (reader.hasMoreChildren()) {
				reader.moveDown();
				final String nodeName = reader.getNodeName();
				if (nodeName.equals("td")) {
					templates.add((TemplateDescriptor) context.convertAnother(this, TemplateDescriptor.class));
				}
				reader.moveUp();
			}

			// After unmarshal, mTemplates is never null. It is an empty array when no "td"
			// children were present.
			mTemplates = templates.toArray(new TemplateDescriptor[templates.size()]);
		}

		/**
		 * Gets the protocol version number.
		 */
		public int getVersion() {
			return mVersion;
		}

		/**
		 * Gets the message id of the response.
		 */
		public int getId() {
			return mId;
		}

		/**
		 * Gets the set of template descriptors found in the response message.
		 */
		public List<TemplateDescriptor> getTemplates() {
			// The list is new, but its elements are the same descriptor objects held in
			// mTemplates. Changing one changes the response.
			if (null == mTemplates || 0 == mTemplates.length) {
				return new ArrayList<TemplateDescriptor>();
			} else {
				final List<TemplateDescriptor> result = new ArrayList<TemplateDescriptor>(mTemplates.length);
				for (final TemplateDescriptor templateDescriptor : mTemplates) { result.add(templateDescriptor); }
				return result;
			}
		}
	}


	/**
	 * Represents a request to create and initially populate an entity collection.
	 */
	static class CollectionCreateReq implements IConvertible {
		/**
		 * Each constant is a distinct bit, so values combine with OR and are tested independently
		 * by getFilter and getOptions.
		 */
		final static int FILTER_NONE = 0;
		final static int FILTER_CLASSES = 1;
		final static int FILTER_FOLDERS = 2;
		final static int FILTER_DOCUMENTS = 4;

		/**
		 * These are distinct bits as well. FLAGS_NONE is only the starting value that setOptions
		 * ORs the chosen bits into.
		 */
		final static int FLAGS_NONE = 0;
		final static int FLAGS_RESOLVE_TEMPLATES = 1;
		final static int FLAGS_RECURSIVE = 2;
		final static int FLAGS_INCLUDE_INHERITED = 4;
		final static int FLAGS_CATEGORY_AWARE = 8;
		final static int FLAGS_DEFERRED_FILTERING = 16;

		public int mVersion;
		public int mId;
		public int mFilter;
		public Integer mFlags;
		public Long mMaxElements;
		public EntityId mEntityId;
		public String mQueryString;
		public String mFilterString;
		public CollectionSortKey[] mSortKeys;
		public PropertyStub[] mProperties;

		/**
		 * Constructs a new entity collection create message.
		 *
		 * @param scopeEntityId
		 *         The entity representing a collection scope.
		 * @param filter
		 *         An optional set of entity data kinds to restrict the collection to.
		 * @param sortKeys
		 *         An optional set of keys to use as criteria when sorting an entity collection.
		 * @param options
		 *         An optional set of flags for the request.
		 * @param filterString
		 *         An optional filter string.
		 * @param queryString
		 *         An optional query string.
		 * @param properties
		 *         The names of the properties to include in update data for entity collection elements.
		 * @param maxElements
		 *         The maximum number of elements to retrieve for the new entity collection, or
		 *         <code>null</code> for no limit.
		 */
		CollectionCreateReq(final EntityId scopeEntityId, final Set<EntityCollection.Filter> filter, final Collection<EntityCollection.SortKey> sortKeys, final Set<EntityCollection.Options> options, final String filterString, final String queryString, final Collection<String> properties, final Long maxElements) {
			mVersion = 1;
			mId = 0;
			mFilter = FILTER_NONE;
			mFlags = null;
			mEntityId = null;
			mSortKeys = null;
			// Query and filter strings are stored as given. Null omits their child elements, while
			// an empty string still produces an empty element.
			mFilterString = filterString;
			mQueryString = queryString;
			mProperties = null;
			mMaxElements = maxElements;

			// The setters run after the fields are reset, so empty filter, option, sort-key and
			// property inputs are normalized the same way here as in later calls.
			setScopeEntityId(scopeEntityId);
			setFilter(filter);
			setSortKeys(sortKeys);
			setOptions(options);
			setProperties(properties);
		}

		/**
		 * Constructs a copy of a create request.
		 *
		 * @param copy
		 *        A create request.
		 */
		public CollectionCreateReq(final CollectionCreateReq copy) {
			mVersion = copy.mVersion;
			mId = copy.mId;
			mFilter = copy.mFilter;
			mFlags = copy.mFlags;
			// The scope entity id is duplicated rather than shared. Sort keys and properties are
			// rebuilt below through the getters and setters, so the copy shares no arrays with the
			// original.
			mEntityId = new EntityId(copy.mEntityId);
			mSortKeys = null;
			mFilterString = copy.mFilterString;
			mQueryString = copy.mQueryString;
			mProperties = null;
			mMaxElements = copy.mMaxElements;

			setSortKeys(copy.getSortKeys());
			setProperties(copy.getProperties());
		}

		@Override
		public void marshal(final HierarchicalStreamWriter writer, final MarshallingContext context) {
			// Attributes are written before any child node is started, because after startNode the
			// writer addresses the child element.
			writer.addAttribute("v", UintConverter.toString(mVersion));
			writer.addAttribute("id", UintConverter.toString(mId));
			// The filter mask is always written, with 0 meaning no restriction. This differs from
			// "fl" and "si", which are omitted when unset.
			writer.addAttribute("ft", IntConverter.toString(mFilter));
			if (null != mFlags) { writer.addAttribute("fl", UintConverter.toString(mFlags.intValue())); }
			// The "si" attribute appears only when a limit is set, so null means no limit is sent.
			if (null != mMaxElements) { writer.addAttribute("si", UlongConverter.toString(mMaxElements.longValue())); }

			if (null != mEntityId) {
				// This child element is also named "id", separate from the message id attribute
				// written above. Reading code must tell them apart by position, since one is an
				// attribute and the other a child.
				writer.startNode("id");
				context.convertAnother(mEntityId);
				writer.endNode();
			}

			if (null != mQueryString) {
				writer.startNode("qs");
				context.convertAnother(mQueryString);
				writer.endNode();
			}

			if (null != mFilterString) {
				// The filter string goes into a child element named "ft", the same name as the
				// filter mask attribute. A null string omits the element, while an empty string
				// still writes an empty one.
				writer.startNode("ft");
				context.convertAnother(mFilterString);
				writer.endNode();
			}

			// One "so" element is written per key, in the order the collection handed them to
			// setSortKeys.
			if (null != mSortKeys) {
				for (final CollectionSortKey s : mSortKeys) {
					writer.startNode("so");
					context.convertAnother(s);
					writer.endNode();
				}
			}

			if (null != mProperties) {
				for (final PropertyStub p : mProperties) {
					writer.startNode("pr");
					context.convertAnother(p);
					writer.endNode();
				}
			}
		}

		@Override
		public void unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context) {
			throw new UnsupportedOperationException("Deserialization is not supported.");
		}

		/**
		 * Gets the protocol version number.
		 */
		public int getVersion() {
			return mVersion;
		}

		/**
		 * Gets the message id of the request.
		 */
		public int getId() {
			return mId;
		}

		/**
		 * Gets or sets the optional set of entity data kinds to restrict the collection to.
		 */
		public Set<EntityCollection.Filter> getFilter() {
			final Set<EntityCollection.Filter> result = EnumSet.noneOf(EntityCollection.Filter.class);
			if (FILTER_CLASSES == (mFilter & FILTER_CLASSES)) { result.add(EntityCollection.Filter.CLASSES); }
			if (FILTER_FOLDERS == (mFilter & FILTER_FOLDERS)) { result.add(EntityCollection.Filter.FOLDERS); }
			if (FILTER_DOCUMENTS == (mFilter & FILTER_DOCUMENTS)) { result.add(EntityCollection.Filter.DOCUMENTS); }

			return result;
		}
		public void setFilter(final Set<EntityCollection.Filter> value) {
			// The mask is cleared first, so each call replaces the previous filter rather than
			// adding to it. For example, {CLASSES, DOCUMENTS} gives 1 | 4 = 5, while null or empty
			// leaves 0.
			mFilter = FILTER_NONE;

			if (null != value && 0 < value.size()) {
				if (value.contains(EntityCollection.Filter.CLASSES)) { mFilter |= FILTER_CLASSES; }
				if (value.contains(EntityCollection.Filter.FOLDERS)) { mFilter |= FILTER_FOLDERS; }
				if (value.contains(EntityCollection.Filter.DOCUMENTS)) { mFilter |= FILTER_DOCUMENTS; }
			}
		}

		/**
		 * Gets or sets the entity representing a collection scope.
		 */
		public EntityId getScopeEntityId() {
			return mEntityId;
		}
		public void setScopeEntityId(final EntityId value) {
			mEntityId = value;
		}

		/**
		 * Gets or sets an optional set of keys to use as criteria when sorting an entity collection.
		 */
		public Collection<EntityCollection.SortKey> getSortKeys() {
			if (null != mSortKeys && 0 != mSortKeys.length) {
				final List<EntityCollection.SortKey> result = new ArrayList<EntityCollection.SortKey>(mSortKeys.length);
				// New SortKey objects are built on every call, so callers cannot reach the stored
				// keys through the result.
				for (final CollectionSortKey sortKey : mSortKeys) { result.add(new EntityCollection.SortKey(sortKey.getPropertyName(), sortKey.getDirection())); }
				return result;
			} else {
				return null;
			}
		}
		public void setSortKeys(final Collection<EntityCollection.SortKey> value) {
			// A null or empty collection stores null, and getSortKeys then returns null rather
			// than an empty list. The copy constructor relies on that pairing to carry the no-keys
			// state across.
			if (null != value && 0 != value.size()) {
				mSortKeys = new CollectionSortKey[value.size()];

				final Iterator<EntityCollection.SortKey> iterator = value.iterator();
				// The loop is bounded by size() rather than hasNext(), so the collection must not
				// change while it is being copied.
				for (int i = 0; i < value.size(); i++) {
					final EntityCollection.SortKey sortKey = iterator.next();
					mSortKeys[i] = new CollectionSortKey(sortKey.getPropertyName(), sortKey.getDirection());
				}
			} else {
				mSortKeys = null;
			}
		}

		/**
		 * Gets or sets an optional set of flags for the request. An empty or <code>null</code> set sends
		 * no flags.
		 */
		public Set<EntityCollection.Options> getOptions() {
			final Set<EntityCollection.Options> result = EnumSet.noneOf(EntityCollection.Options.class);
			if (null != mFlags) {
				if (FLAGS_RESOLVE_TEMPLATES == (mFlags.intValue() & FLAGS_RESOLVE_TEMPLATES)) { result.add(EntityCollection.Options.RESOLVE_TEMPLATES); }
				if (FLAGS_RECURSIVE == (mFlags.intValue() & FLAGS_RECURSIVE)) { result.add(EntityCollection.Options.RECURSIVE); }
				if (FLAGS_INCLUDE_INHERITED == (mFlags.intValue() & FLAGS_INCLUDE_INHERITED)) { result.add(EntityCollection.Options.INCLUDE_INHERITED); }
				if (FLAGS_CATEGORY_AWARE == (mFlags.intValue() & FLAGS_CATEGORY_AWARE)) { result.add(EntityCollection.Options.CATEGORIZED); }
				if (FLAGS_DEFERRED_FILTERING == (mFlags.intValue() & FLAGS_DEFERRED_FILTERING)) { result.add(EntityCollection.Options.DEFERRED_FILTERING); }
			}
			return result;
		}
		public void setOptions(final Set<EntityCollection.Options> value) {
			// A null or empty set leaves mFlags null, so marshal writes no "fl" attribute at all,
			// not even "0". For example, {RECURSIVE, CATEGORIZED} gives 2 | 8 = 10, written as
			// fl="10".
			if (null != value && 0 != value.size()) {
				mFlags = FLAGS_NONE;
				if (value.contains(EntityCollection.Options.RESOLVE_TEMPLATES)) { mFlags = Integer.valueOf(mFlags.intValue() | FLAGS_RESOLVE_TEMPLATES); }
				if (value.contains(EntityCollection.Options.RECURSIVE)) { mFlags = Integer.valueOf(mFlags.intValue() | FLAGS_RECURSIVE); }
				if (value.contains(EntityCollection.Options.INCLUDE_INHERITED)) { mFlags = Integer.valueOf(mFlags.intValue() | FLAGS_INCLUDE_INHERITED); }
				if (value.contains(EntityCollection.Options.CATEGORIZED)) { mFlags = Integer.valueOf(mFlags.intValue() | FLAGS_CATEGORY_AWARE); }
				if (value.contains(EntityCollection.Options.DEFERRED_FILTERING)) { mFlags = Integer.valueOf(mFlags.intValue() | FLAGS_DEFERRED_FILTERING); }
			} else {
				mFlags = null;
			}
		}

		/**
		 * Gets or sets the optional filter string.
		 */
		public String getFilterString() {
			return mFilterString;
		}
		public void setFilterString(final String value) {
			mFilterString = value;
		}

		/**
		 * Gets or sets the optional query string.
		 */
		public String getQueryString() {
			return mQueryString;
		}
		public void setQueryString(final String value) {
			mQueryString = value;
		}

		/**
		 * Gets or sets the names of the properties to include in update data for entity collection elements.
		 */
		public Collection<String> getProperties() {
			// Unlike getSortKeys, this returns an empty list, never null, when no properties are
			// set.
			if (null == mProperties || 0 == mProperties.length) {
				return new ArrayList<String>(0);
			} else {
				final List<String> result = new ArrayList<String>(mProperties.length);
				for (final PropertyStub stub : mProperties) { result.add(stub.getName()); }
				return result;
			}
		}
		public void setProperties(final Collection<String> value) {
			if (null != value && 0 != value.size())  {
				mProperties = new PropertyStub[value.size()];

				final Iterator<String> i = value.iterator();
				for (int k = 0; k < value.size(); k++) {
					final String propertyName = i.next();
					// Only the property name is carried. The second PropertyStub argument is
					// always null here, and getProperties reads back only the name.
					mProperties[k] = new PropertyStub(propertyName, null);
				}
			} else {
				mProperties = null;
			}
		}

		/**
		 * Gets the maximum number of elements to retrieve for the new entity collection.
		 */
		public Long getMaxElements() {
			return mMaxElements;
		}
		/**
		 * Sets the maximum number of elements to retrieve for the new entity collection. A value of
		 * <code>null</code> sends no limit.
		 */
		public void setMaxElements(final Long maxCount) {
			mMaxElements = maxCount;
		}
	}


	/**
	 * Represents a response to a request to create and initially populate an entity collection.
	 */
	static class CollectionCreateRsp implements IConvertible {
		public int mVersion;
		public int mId;
		public long mHandle;
		public long mCount;
		public String[] mTemplateIds;
		public EntityCategory[] mCategories;

		/**
		 * Constructs a new entity collection create response.
		 */
		public CollectionCreateRsp() {
		}

		@Override
		public void marshal(final HierarchicalStreamWriter writer, final MarshallingContext context) {
			throw new UnsupportedOperationException("Serialization is not supported.");
		}

		@Override
		public void unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context) {
			mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
			mId = UintConverter.toIntValue(reader.getAttribute("id"));
			// The handle is read with UlongConverter, the same converter CollectionManageReq uses
			// to write "h" back, so both directions use one string format.
			mHandle = UlongConverter.toLongValue(reader.getAttribute("h"));
			// The count is read with the signed LongConverter, unlike the handle, because its sign
			// carries the truncation flag that elementCount and isTruncated split apart.
			mCount = LongConverter.toLongValue(reader.getAttribute("co"));

			final ArrayList<String> templateIds = new ArrayList<String>();
			final ArrayList<EntityCategory> categories = new ArrayList<EntityCategory>();

			// The same pairing as in TemplateInfoRsp applies here. Children other than "te" and
			// "cat" are stepped over and ignored, and both arrays end up non-null, possibly empty.
			while (reader.hasMoreChildren()) {
				reader.moveDown();
				final String nodeName = reader.getNodeName();
				if (nodeName.equals("te")) {
					templateIds.add((String) context.convertAnother(this, String.class));
				} else if (nodeName.equals("cat")) {
					categories.add((EntityCategory) context.convertAnother(this, EntityCategory.class));
				}
				reader.moveUp();
			}

			mTemplateIds = templateIds.toArray(new String[templateIds.size()]);
			mCategories = categories.toArray(new EntityCategory[categories.size()]);
		}

		/**
		 * Gets the protocol version number.
		 */
		public int getVersion() {
			return mVersion;
		}

		/**
		 * Gets the message id of the response.
		 */
		public int getId() {
			return mId;
		}

		/**
		 * Gets the numeric handle identifying the new entity collection.
		 */
		public long getHandle() {
			return mHandle;
		}

		/**
		 * Gets the number of elements in the new entity collection.
		 */		
		public long elementCount() {
			// A negative count marks a truncated collection, so the sign is dropped here and
			// reported by isTruncated instead. For example, co="-500" gives 500 here and true from
			// isTruncated, while co="500" gives 500 and false.
			return (0 > mCount) ? -mCount : mCount;
		}

		/**
		 * Gets whether the new collection has been truncated, which is signalled by a negative count.
		 */
		public boolean isTruncated() {
			return 0 > mCount;
		}

		/**
		 * Gets the template ids of the new entity collection.
		 */
		public List<String> getTemplateIds() {
			// A non-empty result is an Arrays.asList view over mTemplateIds. It has a fixed size,
			// so add and remove throw UnsupportedOperationException, and set writes through into
			// the response's own array. Only the empty case returns a separate, growable list.
			return (null == mTemplateIds || 0 == mTemplateIds.length) ? new ArrayList<String>() : Arrays.asList(mTemplateIds);
		}

		/**
		 * Gets copies of the category values and their counts found in the response.
		 */
		public List<EntityCategory> getCategories() {
			if (null == mCategories || 0 == mCategories.length) {
				return new ArrayList<EntityCategory>(0);
			} else {
				final List<EntityCategory> result = new ArrayList<EntityCategory>(mCategories.length);
				// Each category is copied through the copy constructor, so changes to the returned
				// objects leave the response unchanged. getTemplates, by contrast, hands out the
				// stored descriptors themselves.
				for (final EntityCategory category : mCategories) { result.add(new EntityCategory(category)); }
				return result;
			}
		}
	}


	/**
	 * Represents a request to close or query an opened entity collection.
	 */
	static class CollectionManageReq implements IConvertible {
		public int mVersion;
		public int mId;
		public long mHandle;
		public String mOperation;
		public EntityId mEntityId;

		/**
		 * Constructs a new entity collection manage request without an entity id.
		 *
		 * @param handle
		 *        An opened entity collection handle.
		 * @param operation
		 *        The kind of control action to perform on the entity collection.
		 */
		CollectionManageReq(final long handle, final EntityCollection.Operation operation) {
			mVersion = 1;
			mId = 0;
			mHandle = handle;
			// The empty placeholder is replaced by setOperation below. If that call throws, the
			// object is never handed out.
			mOperation = "";
			mEntityId = null;

			setOperation(operation);
		}

		/**
		 * Constructs a new entity collection manage request for a specific entity.
		 *
		 * @param handle
		 *        An opened entity collection handle.
		 * @param operation
		 *        The kind of control action to perform on the entity collection.
		 * @param id
		 *        The internal id of an entity to use as context when performing a manage operation.
		 */
		CollectionManageReq(final long handle, final EntityCollection.Operation operation, final String id) {
			mVersion = 1;
			mId = 0;
			mHandle = handle;
			mOperation = "";
			mEntityId = new EntityId(EntityIdKind.INTERNAL, id);

			setOperation(operation);
		}

		/**
		 * Constructs a copy of an entity collection manage request.
		 *
		 * @param copy
		 *        An entity collection manage request.
		 */
		public CollectionManageReq(final CollectionManageReq copy) {
			mVersion = copy.mVersion;
			mId = copy.mId;
			mHandle = copy.mHandle;
			mOperation = copy.mOperation;
			// A null entity id stays null, so the copy also sends no "id" child.
			mEntityId = (null == copy.mEntityId) ? null : new EntityId(copy.mEntityId);
		}

		@Override
		public void marshal(final HierarchicalStreamWriter writer, final MarshallingContext context) {
			writer.addAttribute("v", UintConverter.toString(mVersion));
			writer.addAttribute("id", UintConverter.toString(mId));
			// The handle is written with the same unsigned converter that CollectionCreateRsp used
			// to read it.
			writer.addAttribute("h", UlongConverter.toString(mHandle));
			writer.addAttribute("op", mOperation);
			if (null != mEntityId) {
				writer.startNode("id");
				context.convertAnother(mEntityId);
				writer.endNode();
			}
		}

		@Override
		public void unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context) {
			throw new UnsupportedOperationException("Deserialization is not supported.");
		}

		/**
		 * Gets the protocol version number.
		 */
		public int getVersion() {
			return mVersion;
		}

		/**
		 * Gets the message id of the request.
		 */
		public int getId() {
			return mId;
		}

		/**
		 * Gets or sets the numeric handle identifying the entity collection.
		 */
		public long getHandle() {
			return mHandle;
		}
		public void setHandle(final long value) {
			mHandle = value;
		}

		/**
		 * Gets or sets the kind of control action to perform on the entity collection.
		 */
		EntityCollection.Operation getOperation() {
			// Only the first character is examined, so "I" maps to INDEX_OF. The constructors
			// always end by calling setOperation, which either stores one of "C", "I" or "A" or
			// throws, so the empty placeholder never outlives construction.
			if ('C' == mOperation.charAt(0)) {
				return EntityCollection.Operation.CLOSE;
			} else if ('I' == mOperation.charAt(0)) {
				return EntityCollection.Operation.INDEX_OF;
			} else if ('A' == mOperation.charAt(0)) {
				return EntityCollection.Operation.ACCESSIBLE_COUNT;
			} else {
				throw new IllegalArgumentException("Invalid entity collection operation.");
			}
		}
		void setOperation(final EntityCollection.Operation value) {
			// Switching on a null operation throws NullPointerException before any case runs. Any
			// constant other than the three listed reaches the default branch and throws, leaving
			// mOperation unchanged.
			switch (value) {
				case CLOSE:
					mOperation = "C";
					break;
				case INDEX_OF:
					mOperation = "I";
					break;
				case ACCESSIBLE_COUNT:
					mOperation = "A";
					break;
				default:
					throw new IllegalArgumentException("Invalid entity collection operation.");
			}
		}

		/**
		 * Gets or sets the internal id of an entity to use as context when performing a manage operation.
		 */
		public String getEntityId() {
			return (null == mEntityId) ? null : mEntityId.getValue();
		}
		public void setEntityId(final String value) {
			// A null value clears the id, which stops marshal from writing the "id" child. Any
			// other value is wrapped as an INTERNAL id.
			mEntityId = (null == value) ? null : new EntityId(EntityIdKind.INTERNAL, value);
		}
	}
}
