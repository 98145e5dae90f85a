// Stands in for the archive server: the entity store behind the G1 XML requests (archives,
// templates, the tree of classes, folders and documents under the archive root, and the content
// of stream property values).
package archive.standin;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The archive content kept in memory: the archives and templates read from the data file, the
 * entity tree, and the open entity handles. All access goes through the owning G1Service, which
 * serialises requests, so nothing here is synchronised.
 */
class G1Entities
{
	/** Entity flag bits of "fl" (reviewed, has AIP, is draft, has draft, has versions). */
	static final long FLAG_REVIEWED = 0x01L;
	static final long FLAG_HAS_AIP = 0x02L;
	static final long FLAG_IS_DRAFT = 0x04L;
	static final long FLAG_HAS_DRAFT = 0x08L;
	static final long FLAG_HAS_VERSIONS = 0x10L;

	/** Property flag bits of "fl" (see the template comment in the data file). */
	static final String[] PROPERTY_FLAG_NAMES = { "public", "multi", "required", "readonly", "inherited",
		"appendonly", "aip", "nonempty", "readonlyex", "versionable" };
	static final String[] PROPERTY_FLAG_HIGH_NAMES = { "searchable", "unique", "picklist" };
	static final long PROPERTY_FLAG_PUBLIC = 0x01L;

	/** Template flag bits of "fl". */
	static final String[] TEMPLATE_FLAG_NAMES = { "email", "versionable" };

	/** ACL entry value: bit 63 allows, bit 62 scopes to a property, the low 58 bits are rights. */
	static final long ACL_SCOPE_MASK = 0xFC00000000000000L;
	static final long ACL_RIGHTS_MASK = 0x03FFFFFFFFFFFFFFL;
	static final long ACL_ALLOW = 0x8000000000000000L;
	/**
	 * ACL entry flags: the low four bits hold the context type (0 directory entity, 1 attribute);
	 * the next bit keeps the entry from propagating to the entities below.
	 */
	static final long ACL_CONTEXT_MASK = 0x0FL;
	static final long ACL_CONTEXT_ATTRIBUTE = 0x01L;
	static final long ACL_NON_INHERITABLE = 0x10L;

	/** Property type names in the order of their wire values (gaps are null). */
	static final String[] PROPERTY_TYPES = { "UNKNOWN", "DIRECTORY_ENTITY", "BOOL", "INT8", "UINT8", "INT16",
		"UINT16", "INT32", "UINT32", "INT64", "UINT64", "INT128", "UINT128", "DOUBLE", "DATE", "TIME",
		"DATE_TIME", "STRINGMAX", "STRING10", "STRING20", "STRING30", "STRING40", "STRING50", "STRING100",
		"STRING200", "ENTITY_REFERENCE", null, null, null, null, null, "DECIMAL1", "DECIMAL2", "DECIMAL3",
		"DECIMAL4", "DECIMAL5", "DECIMAL6", "DECIMAL7", "DECIMAL8", "DECIMAL9", "DECIMAL10", "BINARY", "FILE" };

	/** An archive of the data file. */
	static class Archive
	{
		int mId;
		String mName;
		String mDescription;
	}

	/** A property as a template defines it. */
	static class PropertyDef
	{
		String mName;
		int mType;
		String mLabel;
		String mDescription;
		long mFlags;
		List<String> mDefaults = new ArrayList<>();

		/** The byte limit of a STRINGn type, or -1. */
		int maxLength()
		{
			switch(PROPERTY_TYPES[mType])
			{
				case "STRING10": return 10;
				case "STRING20": return 20;
				case "STRING30": return 30;
				case "STRING40": return 40;
				case "STRING50": return 50;
				case "STRING100": return 100;
				case "STRING200": return 200;
				default: return -1;
			}
		}
	}

	/** A template of the data file: the entity type, the properties and the allowed sub-templates. */
	static class Template
	{
		String mId;
		char mType;
		String mLabel;
		String mDescription;
		long mFlags;
		List<PropertyDef> mProperties = new ArrayList<>();
		List<String> mChildren = new ArrayList<>();

		PropertyDef getProperty(String name)
		{
			for(PropertyDef property : mProperties)
				if(property.mName.equals(name))
					return property;
			return null;
		}
	}

	/** Whether values of the property are stream values (ids of a {@link Value}). */
	static boolean isStream(PropertyDef property)
	{
		return Arrays.asList("STRINGMAX", "BINARY", "FILE").contains(PROPERTY_TYPES[property.mType]);
	}

	/**
	 * A value of a STRINGMAX, BINARY or FILE property: the content in a stored object (not one of
	 * the object store's), whose id is the value id. Property values hold the value's key.
	 */
	static class Value
	{
		StoredObject mObject;
		/** The numeric id that the requests before 9.8 use. */
		long mNumber;
		String mDescription;
		/** The key of the value this one was cloned from; null for a root value. */
		String mParent;
		boolean mIndexed;
		Calendar mCreated = now();

		String key()
		{
			return encodeId(mObject.getId(), null);
		}
	}

	/** A retention entry: the policy or hold entity id (as the client sent it) and the scope bits. */
	static class Retention
	{
		String mId;
		int mScope;
	}

	/** An ACL entry as stored (the write form of the client: subject, value, flags, validity). */
	static class Ace
	{
		String mSubjectType;
		String mSubject;
		String mProperty;
		long mValue;
		Long mFlags;
		String mValidFrom;
		String mValidTo;

		Ace copy()
		{
			Ace result = new Ace();
			result.mSubjectType = mSubjectType;
			result.mSubject = mSubject;
			result.mProperty = mProperty;
			result.mValue = mValue;
			result.mFlags = mFlags;
			result.mValidFrom = mValidFrom;
			result.mValidTo = mValidTo;
			return result;
		}

		/** Entries are the same if subject, context, property and allow/deny agree. */
		boolean sameKey(Ace other)
		{
			return mSubject.equals(other.mSubject)
				&& context() == other.context()
				&& (null == mProperty ? null == other.mProperty : mProperty.equals(other.mProperty))
				&& (mValue & ACL_ALLOW) == (other.mValue & ACL_ALLOW);
		}

		long context()
		{
			return (null == mFlags) ? 0 : (mFlags & ACL_CONTEXT_MASK);
		}
	}

	/**
	 * A class, folder or document. The same class holds the committed entity of the tree, an
	 * entity being created (no id, not in the tree yet), the working copy of an entity opened for
	 * writing, an older version, and a checked-out draft.
	 */
	static class Node
	{
		byte[] mId;
		char mType;
		Template mTemplate;
		Node mParent;
		List<Node> mChildren = new ArrayList<>();
		/** Canonical classification code, for example C=01^F=A; null until known. */
		String mCode;
		boolean mAutoChildCode = true;
		Map<String, List<String>> mValues = new LinkedHashMap<>();
		List<Ace> mAcl = new ArrayList<>();
		Calendar mCreated;
		Calendar mModified;
		Calendar mAccessed;
		long mFlags;
		int mStatus;
		int mSecurityClass;
		int mSequence = 1;
		/** Older versions, each a snapshot with its own sequence. */
		List<Node> mVersions = new ArrayList<>();
		/** The checked-out draft of this entity, and for a draft the entity it was taken from. */
		Node mDraft;
		Node mDraftOf;
		String mDraftCreator;
		/** Explicit retention entries; they belong to the entity, not to a working copy. */
		List<Retention> mRetention = new ArrayList<>();

		/** A copy of the content (values, ACL, code, status), without tree links. */
		Node copyContent()
		{
			Node result = new Node();
			result.mId = mId;
			result.mType = mType;
			result.mTemplate = mTemplate;
			result.mParent = mParent;
			result.mCode = mCode;
			result.mAutoChildCode = mAutoChildCode;
			for(Map.Entry<String, List<String>> entry : mValues.entrySet())
				result.mValues.put(entry.getKey(), new ArrayList<>(entry.getValue()));
			for(Ace ace : mAcl)
				result.mAcl.add(ace.copy());
			result.mCreated = mCreated;
			result.mModified = mModified;
			result.mAccessed = mAccessed;
			result.mFlags = mFlags;
			result.mStatus = mStatus;
			result.mSecurityClass = mSecurityClass;
			result.mSequence = mSequence;
			return result;
		}

		/** Takes over the editable content of a working copy. */
		void assignContent(Node source)
		{
			mCode = source.mCode;
			mAutoChildCode = source.mAutoChildCode;
			Node copy = source.copyContent();
			mValues = copy.mValues;
			mAcl = copy.mAcl;
		}

		long flags()
		{
			long result = mFlags;
			if(null != mDraftOf)
				result |= FLAG_IS_DRAFT;
			if(null != mDraft)
				result |= FLAG_HAS_DRAFT;
			if(!mVersions.isEmpty())
				result |= FLAG_HAS_VERSIONS;
			return result;
		}

		/** The code of this level alone, for example F=A of C=01^F=A. */
		String ownCode()
		{
			if(null == mCode)
				return null;
			int pos = mCode.lastIndexOf('^');
			return (-1 == pos) ? mCode : mCode.substring(pos + 1);
		}
	}

	/** An open entity: a new one, a working copy (read-write), or the entity itself (read-only). */
	static class Handle
	{
		long mId;
		/** The entity of the tree, the draft or the version; null while the entity is new. */
		Node mTarget;
		/** What reads and writes see: the target itself (read-only) or a working copy. */
		Node mWork;
		boolean mReadOnly;
		/** Stream values written under this handle, each with its working content. */
		Map<Value, StoredObject> mValueWork = new LinkedHashMap<>();
	}

	private final SecureRandom mRandom = new SecureRandom();
	private final List<Archive> mArchives = new ArrayList<>();
	private final Map<String, Template> mTemplates = new LinkedHashMap<>();
	/** Classes without a parent; every other entity hangs below one of them. */
	private final List<Node> mRoots = new ArrayList<>();
	private final Map<Long, Handle> mHandles = new LinkedHashMap<>();
	private long mNextHandle = 1;
	private final Map<String, Value> mStreamValues = new LinkedHashMap<>();
	private int mNextCode = 1;

	/** Reads the archive and template elements of the data file. */
	G1Entities(Element data)
	{
		if(null == data)
			return;
		NodeList archives = data.getElementsByTagName("archive");
		for(int i = 0; i < archives.getLength(); i++)
		{
			Element element = (Element) archives.item(i);
			Archive archive = new Archive();
			archive.mId = Integer.parseInt(element.getAttribute("id"));
			archive.mName = element.getAttribute("name");
			archive.mDescription = element.getAttribute("description");
			mArchives.add(archive);
		}
		NodeList templates = data.getElementsByTagName("template");
		for(int i = 0; i < templates.getLength(); i++)
		{
			Element element = (Element) templates.item(i);
			Template template = new Template();
			template.mId = element.getAttribute("id");
			template.mType = element.getAttribute("type").charAt(0);
			template.mLabel = element.getAttribute("label");
			template.mDescription = element.getAttribute("description");
			template.mFlags = parseFlags(element.getAttribute("flags"), TEMPLATE_FLAG_NAMES, null);
			for(String child : element.getAttribute("children").trim().split("\\s+"))
				if(0 < child.length())
					template.mChildren.add(child);
			NodeList properties = element.getElementsByTagName("property");
			for(int j = 0; j < properties.getLength(); j++)
			{
				Element propertyElement = (Element) properties.item(j);
				PropertyDef property = new PropertyDef();
				property.mName = propertyElement.getAttribute("name");
				property.mType = Arrays.asList(PROPERTY_TYPES).indexOf(propertyElement.getAttribute("type"));
				if(0 > property.mType)
					throw new IllegalArgumentException("Unknown property type " + propertyElement.getAttribute("type"));
				property.mLabel = propertyElement.getAttribute("label");
				property.mDescription = propertyElement.getAttribute("description");
				property.mFlags = parseFlags(propertyElement.getAttribute("flags"), PROPERTY_FLAG_NAMES, PROPERTY_FLAG_HIGH_NAMES);
				NodeList defaults = propertyElement.getElementsByTagName("value");
				for(int k = 0; k < defaults.getLength(); k++)
					property.mDefaults.add(defaults.item(k).getTextContent());
				template.mProperties.add(property);
			}
			mTemplates.put(template.mId, template);
		}
	}

	/** Names from the low list set bits 0.., names from the high list bits 32.. */
	private static long parseFlags(String text, String[] low, String[] high)
	{
		long result = 0;
		for(String name : text.trim().split("\\s+"))
		{
			if(0 == name.length())
				continue;
			int index = Arrays.asList(low).indexOf(name);
			if(0 <= index)
				result |= 1L << index;
			else if(null != high && 0 <= (index = Arrays.asList(high).indexOf(name)))
				result |= 1L << (32 + index);
			else
				throw new IllegalArgumentException("Unknown flag " + name);
		}
		return result;
	}

	List<Archive> getArchives()
	{
		return mArchives;
	}

	Map<String, Template> getTemplates()
	{
		return mTemplates;
	}

	List<Node> getRoots()
	{
		return mRoots;
	}

	/** Every entity of the tree, depth first, parents before children. */
	List<Node> allNodes()
	{
		List<Node> result = new ArrayList<>();
		for(Node root : mRoots)
			collect(root, result);
		return result;
	}

	private static void collect(Node node, List<Node> result)
	{
		result.add(node);
		for(Node child : node.mChildren)
			collect(child, result);
	}

	/** The number of entities (drafts included) made from a template. */
	long countEntities(Template template)
	{
		long result = 0;
		for(Node node : allNodes())
		{
			if(node.mTemplate == template)
				result++;
			if(null != node.mDraft && node.mDraft.mTemplate == template)
				result++;
		}
		return result;
	}

	static Calendar now()
	{
		Calendar result = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		result.set(Calendar.MILLISECOND, 0);
		return result;
	}

	byte[] newId()
	{
		byte[] result = new byte[32];
		mRandom.nextBytes(result);
		return result;
	}

	String newCode(char type)
	{
		return type + "=" + String.format("%04d", mNextCode++);
	}

	// Handles -------------------------------------------------------------------------------------

	Handle openHandle(Node target, Node work, boolean readOnly)
	{
		Handle handle = new Handle();
		handle.mId = mNextHandle++;
		handle.mTarget = target;
		handle.mWork = work;
		handle.mReadOnly = readOnly;
		mHandles.put(handle.mId, handle);
		return handle;
	}

	Handle getHandle(long id)
	{
		return mHandles.get(id);
	}

	void closeHandle(long id)
	{
		mHandles.remove(id);
	}

	// Stream values --------------------------------------------------------------------------------

	/** Registers a new stream value with the content of the object. */
	Value newValue(StoredObject object)
	{
		Value value = new Value();
		value.mObject = object;
		value.mNumber = mStreamValues.size() + 1;
		mStreamValues.put(value.key(), value);
		return value;
	}

	/** The stream value of an id in any of the id formats, or of a number; null if there is none. */
	Value findValue(String text)
	{
		if(null == text)
			return null;
		byte[] id = decodeId(text.trim());
		for(Value value : mStreamValues.values())
			if((null != id) ? Arrays.equals(id, Arrays.copyOf(value.mObject.getId(), id.length))
				: text.trim().equals(Long.toString(value.mNumber)))
				return value;
		return null;
	}

	// Identifiers ---------------------------------------------------------------------------------

	/** Encodes an id in the format of an "ie" attribute: L (32 bytes) or S (24), then 16, 64 or 85. */
	static String encodeId(byte[] id, String format)
	{
		if(null == format || 2 > format.length())
			format = "L16";
		byte[] bytes = ('S' == format.charAt(0)) ? Arrays.copyOf(id, 24) : id;
		switch(format.substring(1))
		{
			case "64":
				return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
			case "85":
				return base85(bytes);
			default:
				StringBuilder result = new StringBuilder();
				for(byte b : bytes)
					result.append(String.format("%02X", b & 0xFF));
				return result.toString();
		}
	}

	/** Decodes an internal id of any of the six formats; null if it isn't one. */
	static byte[] decodeId(String text)
	{
		try
		{
			switch(text.length())
			{
				case 48:
				case 64:
					byte[] result = new byte[text.length() / 2];
					for(int i = 0; i < result.length; i++)
						result[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
					return result;
				case 32:
				case 43:
					return Base64.getUrlDecoder().decode(text);
				case 30:
				case 40:
					return unbase85(text);
				default:
					return null;
			}
		}
		catch(IllegalArgumentException e)
		{
			return null;
		}
	}

	private static String base85(byte[] bytes)
	{
		StringBuilder result = new StringBuilder();
		for(int i = 0; i < bytes.length; i += 4)
		{
			long word = 0;
			for(int j = 0; j < 4; j++)
				word = (word << 8) | (bytes[i + j] & 0xFF);
			char[] chars = new char[5];
			for(int j = 4; 0 <= j; j--)
			{
				chars[j] = (char) ('!' + (word % 85));
				word /= 85;
			}
			result.append(chars);
		}
		return result.toString();
	}

	private static byte[] unbase85(String text)
	{
		byte[] result = new byte[text.length() / 5 * 4];
		for(int i = 0; i < text.length(); i += 5)
		{
			long word = 0;
			for(int j = 0; j < 5; j++)
			{
				int digit = text.charAt(i + j) - '!';
				if(0 > digit || 84 < digit)
					throw new IllegalArgumentException("Invalid base85 text.");
				word = word * 85 + digit;
			}
			for(int j = 3; 0 <= j; j--)
			{
				result[i / 5 * 4 + j] = (byte) word;
				word >>= 8;
			}
		}
		return result;
	}

	/**
	 * Finds an entity of the tree, or a draft, by an identifier of kind I (internal), E (external:
	 * a value of sys:ExternalIds) or C (canonical classification code).
	 */
	Node find(String kind, String value)
	{
		if(null == value || 0 == value.length())
			return null;
		List<Node> candidates = allNodes();
		for(Node node : new ArrayList<>(candidates))
			if(null != node.mDraft)
				candidates.add(node.mDraft);
		switch(kind.toUpperCase())
		{
			case "I":
				byte[] id = decodeId(value);
				if(null == id)
					return null;
				for(Node node : candidates)
					if(Arrays.equals(id, Arrays.copyOf(node.mId, id.length)))
						return node;
				return null;
			case "E":
				for(Node node : candidates)
				{
					List<String> externalIds = node.mValues.get("sys:ExternalIds");
					if(null != externalIds && externalIds.contains(value))
						return node;
				}
				return null;
			case "C":
				for(Node node : candidates)
					if(null == node.mDraftOf && value.equals(node.mCode))
						return node;
				return null;
			default:
				return null;
		}
	}

	// Tree operations -----------------------------------------------------------------------------

	/** Whether an entity of the given type may be placed under the parent (null: archive root). */
	static boolean canContain(Node parent, char type)
	{
		if(null == parent)
			return 'C' == type;
		switch(type)
		{
			case 'C': return 'C' == parent.mType;
			case 'F': return 'C' == parent.mType || 'F' == parent.mType;
			case 'D': return 'C' == parent.mType || 'F' == parent.mType;
			default: return false;
		}
	}

	/** A new entity with the template's default values. */
	static Node create(Template template, Node parent)
	{
		Node node = new Node();
		node.mType = template.mType;
		node.mTemplate = template;
		node.mParent = parent;
		for(PropertyDef property : template.mProperties)
			node.mValues.put(property.mName, new ArrayList<>(property.mDefaults));
		node.mCreated = now();
		node.mModified = node.mCreated;
		node.mAccessed = node.mCreated;
		return node;
	}

	/**
	 * The canonical code of an entity under a parent: the parent's code, then this level. A code
	 * set by the caller may be given in full, as one level (F=A) or as a bare value (A).
	 */
	String makeCode(Node node, Node parent, String requested)
	{
		String own;
		if(null == requested)
			own = newCode(node.mType);
		else
		{
			String prefix = (null == parent) ? null : parent.mCode + "^";
			if(null != prefix && requested.startsWith(prefix))
				own = requested.substring(prefix.length());
			else if(-1 != requested.indexOf('^'))
				own = requested.substring(requested.lastIndexOf('^') + 1);
			else if(1 < requested.length() && '=' == requested.charAt(1))
				own = requested;
			else
				own = node.mType + "=" + requested;
		}
		return (null == parent) ? own : parent.mCode + "^" + own;
	}

	/** Adds a committed new entity to the tree. */
	void attach(Node node, Node parent)
	{
		node.mParent = parent;
		if(null == parent)
			mRoots.add(node);
		else
			parent.mChildren.add(node);
	}

	void detach(Node node)
	{
		if(null == node.mParent)
			mRoots.remove(node);
		else
			node.mParent.mChildren.remove(node);
	}

	/** Moves an entity and rewrites the codes of its subtree. */
	void move(Node node, Node parent)
	{
		detach(node);
		attach(node, parent);
		recode(node, node.ownCode());
	}

	private void recode(Node node, String own)
	{
		node.mCode = (null == node.mParent) ? own : node.mParent.mCode + "^" + own;
		for(Node child : node.mChildren)
			recode(child, child.ownCode());
	}

	/** Whether the candidate is the node itself or lies below it. */
	static boolean isWithin(Node candidate, Node node)
	{
		for(Node n = candidate; null != n; n = n.mParent)
			if(n == node)
				return true;
		return false;
	}

	/** Applies ACL entries of a write: rights 0 deletes the entry, anything else adds or replaces it. */
	static void applyAce(Node node, Ace ace)
	{
		for(int i = node.mAcl.size() - 1; 0 <= i; i--)
			if(node.mAcl.get(i).sameKey(ace))
				node.mAcl.remove(i);
		if(0 != (ace.mValue & ACL_RIGHTS_MASK))
			node.mAcl.add(ace);
	}

	/** The UTF-8 length of a value, for the STRINGn limits. */
	static int utf8Length(String value)
	{
		return value.getBytes(StandardCharsets.UTF_8).length;
	}
}
