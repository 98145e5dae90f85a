// Stands in for the archive server: answers the client's G1 XML requests (the envelope, the
// archive and template catalogue, the entity operations, collections, the directory, stream
// property values and retention) from the store in G1Entities.
package archive.standin;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import archive.standin.G1Entities.Ace;
import archive.standin.G1Entities.Archive;
import archive.standin.G1Entities.Handle;
import archive.standin.G1Entities.PropertyDef;
import archive.standin.G1Entities.Template;
import archive.standin.G1Entities.Value;

/**
 * The G1 side of the stand-in. A request document is {@code <req v="1">} (or {@code <anonreq>})
 * with one operation element; the answer is {@code <rsp v="1">} with an element of the same name,
 * or {@code <err v id st msg>} when the request can't be served. Requests are handled one at a
 * time.
 */
public class G1Service
{
	/** Statuses of err (the client maps them to names in IAServerErrors). */
	static final int ST_ERROR = -1;
	static final int ST_INVOBJID = -2;
	static final int ST_INVOBJHND = -3;
	static final int ST_REQUEST = -11;

	/** A request that can't be served; becomes an err element. */
	static class G1Error extends Exception
	{
		private static final long serialVersionUID = 1L;
		final int mStatus;

		G1Error(int status, String message)
		{
			super(message);
			mStatus = status;
		}
	}

	/** An open collection: the entities found, and the property whose first value categorises them. */
	private static class OpenCollection
	{
		List<G1Entities.Node> mNodes;
		String mCategory;
	}

	/** Flags of a directory entity: enabled, the editable profile fields, has an icon. */
	static final long DIRECTORY_ENABLED = 0x01L;
	static final long DIRECTORY_EDITABLE = 0x7CL;
	static final long DIRECTORY_HAS_ICON = 0x80L;

	/** A condition of a filter or query string: name, operator, value (see {@link #conditions}). */
	private static final Pattern CONDITION = Pattern.compile("\\s*([\\w:.-]+)\\s*(<=|>=|!=|=|<|>|~)\\s*(?:'([^']*)'|(\\S+))\\s*");

	private final ServerState mState;
	private final G1Entities mEntities;
	private final Map<Long, OpenCollection> mCollections = new HashMap<>();
	private long mNextCollection = 1;
	/** The stream value id format (vie) of the request being served; null means numeric ids. */
	private String mValueFormat;
	/** The logged-in user of the request being served; null before the log-in. */
	private String mUser;

	public G1Service(ServerState state)
	{
		mState = state;
		mEntities = new G1Entities(state.getData());
	}

	public synchronized String handle(Connection conn, String xml)
	{
		String name = null;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(false);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
			Element op = firstChild(root, null);
			if(null == op)
				throw new G1Error(ST_REQUEST, "The request carries no operation.");
			name = op.getTagName();
			boolean anonymous = "anonreq".equals(root.getTagName());
			if(!anonymous && !"req".equals(root.getTagName()))
				throw new G1Error(ST_REQUEST, "Unknown request element " + root.getTagName() + ".");
			if(anonymous != "ai".equals(name))
				throw new G1Error(ST_REQUEST, "Operation " + name + " is not served in " + root.getTagName() + ".");
			Out out = new Out();
			out.start("rsp").attr("v", "1");
			out.start(name).attr("v", attrOr(op, "v", "1")).attr("id", attrOr(op, "id", "0"));
			mUser = (null == conn) ? null : conn.getUser();
			mValueFormat = attr(op, "vie");
			switch(name)
			{
				case "ai": archiveInfo(op, out); break;
				case "ti": templateInfo(op, out); break;
				case "cr": entityCreate(op, out); break;
				case "op": entityOpen(op, out); break;
				case "rd": entityRead(op, out); break;
				case "wr": entityWrite(op, out); break;
				case "co": entityCommit(op, out); break;
				case "cl": mEntities.closeHandle(parseULong(attr(op, "h"))); break;
				case "mv": entityMove(op, out); break;
				case "rm": entityRemove(op, out); break;
				case "in": entityInfo(op, out); break;
				case "st": entitySetStatus(op, out); break;
				case "sc": entitySetSecurityClass(op, out); break;
				case "cout": entityCheckOut(op, out, mUser); break;
				case "cin": entityCheckIn(op, out); break;
				case "cc": collectionCreate(op, out); break;
				case "cm": collectionManage(op, out); break;
				case "dr": directoryRead(op, out); break;
				case "dw": directoryWrite(op, out, mUser); break;
				case "bc":
				case "bc2": binaryObjectCreate(op, out, conn); break;
				case "bo":
				case "bo2": binaryObjectOpen(op, out, conn); break;
				case "bm": binaryObjectManage(op, out); break;
				case "bt": moveValues(getHandle(op).mWork, children(op, "pr"), findRequired(firstChild(op, "id"))); break;
				case "ot": objectTransfer(op, out); break;
				case "ero": entityRetentionOpen(op, out); break;
				case "erc": entityRetentionClose(op, out); break;
				default: throw new G1Error(ST_REQUEST, "Operation " + name + " is not served.");
			}
			out.end();
			out.end();
			return out.toString();
		}
		catch(G1Error e)
		{
			return error(e.mStatus, e.getMessage());
		}
		catch(Exception e)
		{
			return error(ST_ERROR, (null == name ? "" : name + ": ") + e);
		}
	}

	private static String error(int status, String message)
	{
		Out out = new Out();
		out.start("rsp").attr("v", "1");
		out.start("err").attr("v", "1").attr("id", "0").attr("st", Integer.toString(status)).attr("msg", message);
		out.end();
		out.end();
		return out.toString();
	}

	// Catalogue -----------------------------------------------------------------------------------

	private void archiveInfo(Element op, Out out)
	{
		// The client reads the descriptors from te elements.
		for(Archive archive : mEntities.getArchives())
			out.start("te").attr("ai", Integer.toString(archive.mId)).attr("na", archive.mName)
				.attr("de", archive.mDescription).end();
	}

	private void templateInfo(Element op, Out out)
	{
		String id = attr(op, "te");
		// The client reads the descriptors from td elements.
		for(Template template : mEntities.getTemplates().values())
		{
			if(null != id && !id.equals(template.mId))
				continue;
			out.start("td").attr("te", template.mId).attr("de", template.mDescription).attr("na", template.mLabel)
				.attr("fl", Long.toUnsignedString(template.mFlags)).attr("et", String.valueOf(template.mType))
				.attr("cc", Long.toString(mEntities.countEntities(template)));
			for(PropertyDef property : template.mProperties)
				writeProperty(out, property, property.mDefaults);
			out.end();
		}
	}

	/** A pr element; a stream value comes with its content type, description, size and parent. */
	private void writeProperty(Out out, PropertyDef property, List<String> values)
	{
		out.start("pr").attr("pn", property.mName).attr("pt", Integer.toString(property.mType))
			.attr("de", property.mDescription).attr("na", property.mLabel)
			.attr("fl", Long.toUnsignedString(property.mFlags));
		if(null != values)
			for(String value : values)
			{
				Value stream = G1Entities.isStream(property) ? mEntities.findValue(value) : null;
				out.start("pv");
				if(null != stream)
				{
					out.attr("mi", stream.mObject.getMime()).attr("de", stream.mDescription)
						.attr("si", Integer.toString(stream.mObject.getContent().length))
						.attr("cr", formatDate(stream.mCreated)).attr("rf", stream.mIndexed ? "1" : null);
					if(null != stream.mParent)
						out.attr("vis", valueText(mEntities.findValue(stream.mParent)));
					value = valueText(stream);
				}
				out.text(value).end();
			}
		out.end();
	}

	// Entities ------------------------------------------------------------------------------------

	private void entityCreate(Element op, Out out) throws G1Error
	{
		Template template = mEntities.getTemplates().get(attrOr(op, "te", ""));
		if(null == template)
			throw new G1Error(ST_REQUEST, "Unknown template '" + attrOr(op, "te", "") + "'.");
		String type = attr(op, "et");
		if(null != type && !type.equalsIgnoreCase(String.valueOf(template.mType)))
			throw new G1Error(ST_REQUEST, "Template " + template.mId + " is not of type " + type + ".");
		Element parentId = firstChild(op, "id");
		G1Entities.Node parent = findOptional(parentId);
		if(!G1Entities.canContain(parent, template.mType))
			throw new G1Error(ST_REQUEST, "An entity of type " + template.mType + " can't be created there.");
		G1Entities.Node node = G1Entities.create(template, parent);
		Handle handle = mEntities.openHandle(null, node, false);
		out.attr("h", Long.toUnsignedString(handle.mId)).attr("er", Long.toUnsignedString(effectiveRights(node)));
		if(null != parentId)
			out.start("id").attr("it", attrOr(parentId, "it", "N")).text(parentId.getTextContent()).end();
	}

	private void entityOpen(Element op, Out out) throws G1Error
	{
		G1Entities.Node node = findRequired(firstChild(op, "id"));
		boolean readOnly = !"RW".equalsIgnoreCase(attrOr(op, "mo", "RO"));
		G1Entities.Node target = version(node, attr(op, "se"));
		if(target != node && !readOnly)
			throw new G1Error(ST_REQUEST, "An older version can only be opened read-only.");
		G1Entities.Node work = readOnly ? target : target.copyContent();
		String templateId = attr(op, "te");
		if(null != templateId && !templateId.equals(target.mTemplate.mId))
		{
			Template template = mEntities.getTemplates().get(templateId);
			if(null == template || template.mType != target.mType)
				throw new G1Error(ST_REQUEST, "Template '" + templateId + "' doesn't fit the entity.");
			if(readOnly)
				throw new G1Error(ST_REQUEST, "A template can only be associated read-write.");
			work.mTemplate = template;
			for(PropertyDef property : template.mProperties)
				work.mValues.putIfAbsent(property.mName, new ArrayList<>(property.mDefaults));
		}
		target.mAccessed = G1Entities.now();
		Handle handle = mEntities.openHandle(target, work, readOnly);
		String format = attr(op, "ie");
		out.attr("h", Long.toUnsignedString(handle.mId)).attr("et", String.valueOf(target.mType))
			.attr("te", work.mTemplate.mId);
		writeDates(out, target);
		out.attr("er", Long.toUnsignedString(effectiveRights(target))).attr("fl", Long.toUnsignedString(target.flags()))
			.attr("cc", Integer.toString(target.mChildren.size())).attr("se", Integer.toString(target.mSequence));
		out.start("id").attr("it", "I").text(G1Entities.encodeId(target.mId, format)).end();
		if(null != target.mParent)
			out.start("id").attr("it", "I").text(G1Entities.encodeId(target.mParent.mId, format)).end();
		for(String child : work.mTemplate.mChildren)
			out.start("te").text(child).end();
	}

	private void entityRead(Element op, Out out) throws G1Error
	{
		Handle handle = getHandle(op);
		G1Entities.Node node = handle.mWork;
		String format = attr(op, "ie");
		int systemScope = Integer.parseInt(attrOr(op, "ep", "0"));
		if(0 != (systemScope & 1))
		{
			if(null != node.mCode)
				out.start("ep").attr("ke", "CC").text(node.mCode).end();
			out.start("ep").attr("ke", "AC").text(Boolean.toString(node.mAutoChildCode)).end();
		}
		if(0 != (systemScope & 8))
			writeDraft(out, handle.mTarget, format);
		String propertyScope = attrOr(op, "ps", "N").toUpperCase();
		List<String> names = new ArrayList<>();
		for(Element property : children(op, "pr"))
			names.add(property.getAttribute("pn"));
		if(!"N".equals(propertyScope))
			for(PropertyDef property : node.mTemplate.mProperties)
				if("A".equals(propertyScope)
					|| ("P".equals(propertyScope) && 0 != (property.mFlags & G1Entities.PROPERTY_FLAG_PUBLIC))
					|| ("S".equals(propertyScope) && names.contains(property.mName)))
					writeProperty(out, property, node.mValues.get(property.mName));
		int aclScope = Integer.parseInt(attrOr(op, "as", "0"));
		String subject = attr(op, "im");
		for(Ace ace : node.mAcl)
		{
			boolean wanted = (null == ace.mProperty) ? 0 != (aclScope & 1) : 0 != (aclScope & 2);
			if(!wanted || (null != subject && !subject.equals(ace.mSubject)))
				continue;
			out.start("ae").attr("ei", "false").attr("dt", ace.mSubjectType).attr("dn", ace.mSubject);
			if(null != ace.mValidFrom)
				out.attr("tf", ace.mValidFrom);
			if(null != ace.mValidTo)
				out.attr("tt", ace.mValidTo);
			if(null != ace.mProperty)
				out.attr("pn", ace.mProperty);
			if(null != ace.mFlags)
				out.attr("fl", Long.toUnsignedString(ace.mFlags));
			out.text(Long.toUnsignedString(ace.mValue)).end();
		}
	}

	/** The draft id and creator of an entity that is or has a draft. */
	private static void writeDraft(Out out, G1Entities.Node node, String format)
	{
		G1Entities.Node draft = (null == node) ? null : (null != node.mDraft) ? node.mDraft : (null != node.mDraftOf) ? node : null;
		if(null == draft)
			return;
		out.start("ep").attr("ke", "PWC_ID").text(G1Entities.encodeId(draft.mId, format)).end();
		if(null != draft.mDraftCreator)
			out.start("ep").attr("ke", "PWC_CR").text(draft.mDraftCreator).end();
	}

	private void entityWrite(Element op, Out out) throws G1Error
	{
		Handle handle = getHandle(op);
		if(handle.mReadOnly)
			throw new G1Error(ST_REQUEST, "The entity is open read-only.");
		G1Entities.Node node = handle.mWork;
		for(Element property : children(op, "ep"))
		{
			String kind = property.getAttribute("ke").toUpperCase();
			boolean nil = "true".equalsIgnoreCase(property.getAttribute("nil"));
			if("CC".equals(kind))
			{
				if(null != handle.mTarget)
					throw new G1Error(ST_REQUEST, "The classification code can only be set before the first commit.");
				node.mCode = nil ? null : mEntities.makeCode(node, node.mParent, property.getTextContent());
			}
			else if("AC".equals(kind))
				node.mAutoChildCode = nil || !"false".equalsIgnoreCase(property.getTextContent().trim())
					&& !"0".equals(property.getTextContent().trim());
			else
				throw new G1Error(ST_REQUEST, "System property " + kind + " can't be written.");
		}
		for(Element property : children(op, "pr"))
		{
			String name = property.getAttribute("pn");
			PropertyDef definition = node.mTemplate.getProperty(name);
			if(null == definition)
				throw new G1Error(ST_REQUEST, "Template " + node.mTemplate.mId + " has no property '" + name + "'.");
			List<String> values = new ArrayList<>();
			for(Element value : children(property, "pv"))
				values.add(G1Entities.isStream(definition) ? writeStreamValue(value) : value.getTextContent());
			if(1 < values.size() && 0 == (definition.mFlags & 0x02L))
				throw new G1Error(ST_REQUEST, "Property '" + name + "' takes one value.");
			for(String value : values)
				if(-1 != definition.maxLength() && definition.maxLength() < G1Entities.utf8Length(value))
					throw new G1Error(ST_REQUEST, "A value of '" + name + "' is longer than " + definition.maxLength() + " bytes.");
			node.mValues.put(name, values);
		}
		for(Element entry : children(op, "ae"))
		{
			Ace ace = new Ace();
			ace.mSubject = entry.getAttribute("dn");
			ace.mValidFrom = attr(entry, "tf");
			ace.mValidTo = attr(entry, "tt");
			ace.mProperty = attr(entry, "pn");
			ace.mFlags = (null == attr(entry, "fl")) ? null : parseULong(attr(entry, "fl"));
			ace.mValue = parseULong(entry.getTextContent().trim());
			ace.mSubjectType = (G1Entities.ACL_CONTEXT_ATTRIBUTE == ace.context()) ? "A" : subjectType(ace.mSubject);
			G1Entities.applyAce(node, ace);
		}
	}

	private void entityCommit(Element op, Out out) throws G1Error
	{
		Handle handle = getHandle(op);
		G1Entities.Node target = handle.mTarget;
		String report;
		if(null == target)
		{
			// A new entity gets its id, its code and its place in the tree.
			target = handle.mWork;
			G1Entities.Node parent = target.mParent;
			if(null != parent && !mEntities.allNodes().contains(parent))
				throw new G1Error(ST_INVOBJID, "The parent entity no longer exists.");
			if(null == target.mCode)
				target.mCode = mEntities.makeCode(target, parent, null);
			for(G1Entities.Node sibling : (null == parent) ? mEntities.getRoots() : parent.mChildren)
				if(target.mCode.equals(sibling.mCode))
					throw new G1Error(ST_REQUEST, "Classification code " + target.mCode + " exists.");
			target.mId = mEntities.newId();
			target.mCreated = G1Entities.now();
			target.mModified = target.mCreated;
			mEntities.attach(target, parent);
			report = "Created " + typeName(target.mType) + " " + target.mCode + ".";
		}
		else if(!handle.mReadOnly)
		{
			target.assignContent(handle.mWork);
			target.mTemplate = handle.mWork.mTemplate;
			target.mModified = G1Entities.now();
			report = "Saved " + typeName(target.mType) + " " + target.mCode + ".";
		}
		else
			report = "Nothing to save for " + typeName(target.mType) + " " + target.mCode + ".";
		for(Map.Entry<Value, StoredObject> written : handle.mValueWork.entrySet())
			written.getKey().mObject.setContent(written.getValue().getContent());
		mEntities.closeHandle(handle.mId);
		Handle committed = mEntities.openHandle(target, target, true);
		String format = attr(op, "ie");
		out.attr("h", Long.toUnsignedString(committed.mId));
		writeDates(out, target);
		out.attr("er", Long.toUnsignedString(effectiveRights(target))).attr("fl", Long.toUnsignedString(target.flags()))
			.attr("cc", Integer.toString(target.mChildren.size())).attr("se", Integer.toString(target.mSequence));
		out.start("id").attr("it", "I").text(G1Entities.encodeId(target.mId, format)).end();
		writeReport(out, report);
		for(String child : target.mTemplate.mChildren)
			out.start("te").text(child).end();
	}

	private void entityMove(Element op, Out out) throws G1Error
	{
		List<Element> ids = children(op, "id");
		if(2 != ids.size())
			throw new G1Error(ST_REQUEST, "A move needs the entity and the new parent.");
		G1Entities.Node node = findRequired(ids.get(0));
		G1Entities.Node parent = findOptional(ids.get(1));
		if(null != node.mDraftOf)
			throw new G1Error(ST_REQUEST, "A draft can't be moved.");
		if(!G1Entities.canContain(parent, node.mType) || (null != parent && G1Entities.isWithin(parent, node)))
			throw new G1Error(ST_REQUEST, "The entity can't be moved there.");
		String oldCode = node.mCode;
		mEntities.move(node, parent);
		if(null != node.mDraft)
			node.mDraft.mParent = parent;
		writeReport(out, "Moved " + typeName(node.mType) + " " + oldCode + " to " + node.mCode + ".");
	}

	private void entityRemove(Element op, Out out) throws G1Error
	{
		G1Entities.Node node = findRequired(firstChild(op, "id"));
		String sequence = attr(op, "se");
		if(null != sequence && node.mSequence != Integer.parseInt(sequence))
		{
			for(G1Entities.Node version : node.mVersions)
				if(version.mSequence == Integer.parseInt(sequence))
				{
					node.mVersions.remove(version);
					return;
				}
			throw new G1Error(ST_INVOBJID, "The entity has no version " + sequence + ".");
		}
		if(null != node.mDraftOf)
			node.mDraftOf.mDraft = null;
		else
			mEntities.detach(node);
	}

	private void entityInfo(Element op, Out out) throws G1Error
	{
		int scope = Integer.parseInt(attrOr(op, "is", "63"));
		String format = attr(op, "ie");
		if(null != firstChild(op, "ec"))
		{
			collectionRead(firstChild(op, "ec"), format, out);
			return;
		}
		long index = 0;
		for(Element id : children(op, "id"))
		{
			G1Entities.Node node = mEntities.find(attrOr(id, "it", "N"), id.getTextContent());
			if(null != node)
			{
				// With the parent info, the entity comes as the accessible sub-entity of its parent.
				boolean nested = 0 != (scope & 0x04) && null != node.mParent;
				if(nested)
					writeInfo(out, node.mParent, scope & ~0x20, format, null, false);
				writeInfo(out, node, scope, format, index, true);
				if(0 != (scope & 0x20))
					for(G1Entities.Node version : node.mVersions)
						writeInfo(out, version, scope, format, index, true);
				if(nested)
					out.end();
			}
			index++;
		}
	}

	/** An en element; closed unless the caller nests another en into it. */
	private void writeInfo(Out out, G1Entities.Node node, int scope, String format, Long index, boolean close)
	{
		out.start("en").attr("et", String.valueOf(node.mType)).attr("te", node.mTemplate.mId);
		writeDates(out, node);
		out.attr("er", Long.toUnsignedString(effectiveRights(node))).attr("cc", Integer.toString(node.mChildren.size()))
			.attr("fl", Long.toUnsignedString(node.flags()));
		if(null != index)
			out.attr("ix", Long.toString(index));
		out.attr("se", Integer.toString(node.mSequence));
		out.start("id").attr("it", "I").text(G1Entities.encodeId(node.mId, format)).end();
		out.start("ep").attr("ke", "CC").text(node.mCode).end();
		out.start("ep").attr("ke", "AC").text(Boolean.toString(node.mAutoChildCode)).end();
		if(0 != (scope & 0x10))
			writeDraft(out, node, format);
		if(0 != (scope & 0x01))
			for(PropertyDef property : node.mTemplate.mProperties)
				if(0 != (property.mFlags & G1Entities.PROPERTY_FLAG_PUBLIC))
					writeProperty(out, property, node.mValues.get(property.mName));
		if(0 != (scope & 0x02))
			for(String child : node.mTemplate.mChildren)
				out.start("te").text(child).end();
		if(close)
			out.end();
	}

	private void entitySetStatus(Element op, Out out) throws G1Error
	{
		G1Entities.Node node = findRequired(firstChild(op, "id"));
		int status = (int) parseULong(attrOr(op, "va", "0"));
		String report = "Status of " + typeName(node.mType) + " " + node.mCode + " changed from "
			+ Integer.toUnsignedString(node.mStatus) + " to " + Integer.toUnsignedString(status) + ".";
		node.mStatus = status;
		writeReport(out, report);
	}

	private void entitySetSecurityClass(Element op, Out out) throws G1Error
	{
		G1Entities.Node node = findRequired(firstChild(op, "id"));
		int securityClass = (int) parseULong(attrOr(op, "sc", "0"));
		String report = "Security class of " + typeName(node.mType) + " " + node.mCode + " changed from "
			+ Integer.toUnsignedString(node.mSecurityClass) + " to " + Integer.toUnsignedString(securityClass) + ".";
		node.mSecurityClass = securityClass;
		writeReport(out, report);
	}

	private void entityCheckOut(Element op, Out out, String user) throws G1Error
	{
		G1Entities.Node node = findRequired(firstChild(op, "id"));
		if(null != node.mDraftOf)
			throw new G1Error(ST_REQUEST, "A draft can't be checked out.");
		if(null != node.mDraft)
			throw new G1Error(ST_REQUEST, "The entity is checked out already.");
		G1Entities.Node draft = version(node, attr(op, "se")).copyContent();
		draft.mId = mEntities.newId();
		draft.mParent = node.mParent;
		draft.mDraftOf = node;
		draft.mDraftCreator = user;
		draft.mSequence = node.mSequence + 1;
		draft.mCreated = G1Entities.now();
		draft.mModified = draft.mCreated;
		draft.mAccessed = draft.mCreated;
		node.mDraft = draft;
		out.start("id").attr("it", "I").text(G1Entities.encodeId(draft.mId, attr(op, "ie"))).end();
	}

	private void entityCheckIn(Element op, Out out) throws G1Error
	{
		G1Entities.Node node = findRequired(firstChild(op, "id"));
		G1Entities.Node draft = (null != node.mDraftOf) ? node : node.mDraft;
		if(null == draft)
			throw new G1Error(ST_REQUEST, "The entity is not checked out.");
		G1Entities.Node original = draft.mDraftOf;
		long flags = parseULong(attrOr(op, "fl", "0"));
		if(0 == (flags & 0x01))
		{
			// Without REPLACE the current content becomes an older version.
			if(0 == (flags & 0x02))
			{
				G1Entities.Node version = original.copyContent();
				original.mVersions.add(version);
				original.mSequence++;
			}
			original.assignContent(draft);
			original.mModified = G1Entities.now();
		}
		original.mDraft = null;
		out.start("id").attr("it", "I").text(G1Entities.encodeId(original.mId, attr(op, "ie"))).end();
	}

	// Collections ---------------------------------------------------------------------------------

	/**
	 * Sub-entities of the scope entity (the archive root without one), all entities below it with
	 * RECURSIVE, of the types of the filter mask, meeting the conditions of the filter and query
	 * strings, in the order of the sort keys.
	 */
	private void collectionCreate(Element op, Out out) throws G1Error
	{
		G1Entities.Node scope = findOptional(firstChild(op, "id"));
		int types = Integer.parseInt(attrOr(op, "ft", "0"));
		long flags = parseULong(attrOr(op, "fl", "0"));
		List<G1Entities.Node> candidates = new ArrayList<>();
		if(0 != (flags & 0x02))
		{
			for(G1Entities.Node node : mEntities.allNodes())
				if(node != scope && (null == scope || G1Entities.isWithin(node, scope)))
					candidates.add(node);
		}
		else
			candidates.addAll((null == scope) ? mEntities.getRoots() : scope.mChildren);
		List<String[]> conditions = conditions(firstChild(op, "ft"));
		conditions.addAll(conditions(firstChild(op, "qs")));
		List<G1Entities.Node> found = new ArrayList<>();
		for(G1Entities.Node node : candidates)
		{
			boolean wanted = 0 == types || 0 != (types & (1 << "CFD".indexOf(node.mType)));
			for(String[] condition : conditions)
				wanted = wanted && matches(node, condition);
			if(wanted)
				found.add(node);
		}
		Comparator<G1Entities.Node> order = (a, b) -> 0;
		for(Element key : children(op, "so"))
		{
			String name = key.getAttribute("pn");
			Comparator<G1Entities.Node> byKey = (a, b) -> compareValues(firstValue(a, name), firstValue(b, name));
			order = order.thenComparing("D".equalsIgnoreCase(key.getAttribute("di")) ? byKey.reversed() : byKey);
		}
		found.sort(order);
		long count = found.size();
		if(null != attr(op, "si") && parseULong(attr(op, "si")) < count)
		{
			found = new ArrayList<>(found.subList(0, (int) parseULong(attr(op, "si"))));
			count = -found.size();
		}
		OpenCollection collection = new OpenCollection();
		collection.mNodes = found;
		Element category = firstChild(op, "pr");
		collection.mCategory = (null == category) ? null : category.getAttribute("pn");
		long handle = mNextCollection++;
		mCollections.put(handle, collection);
		out.attr("h", Long.toString(handle)).attr("co", Long.toString(count));
		if(0 != (flags & 0x01))
		{
			Set<String> templates = new LinkedHashSet<>();
			for(G1Entities.Node node : found)
				templates.add(node.mTemplate.mId);
			for(String template : templates)
				out.start("te").text(template).end();
		}
		if(null != collection.mCategory)
		{
			Map<String, Long> categories = new TreeMap<>();
			for(G1Entities.Node node : found)
				categories.merge(firstValue(node, collection.mCategory), 1L, Long::sum);
			for(Map.Entry<String, Long> entry : categories.entrySet())
				out.start("cat").attr("co", Long.toString(entry.getValue())).text(entry.getKey()).end();
		}
	}

	/**
	 * The conditions of a filter or query string: {@code name op value} joined by {@code and},
	 * with op one of = != < > <= >= and ~ (contains, ignoring case); a value with blanks is quoted
	 * in single quotes. Values compare as numbers when both are numbers, else as text.
	 */
	private static List<String[]> conditions(Element text) throws G1Error
	{
		List<String[]> result = new ArrayList<>();
		if(null == text || text.getTextContent().isBlank())
			return result;
		for(String part : text.getTextContent().trim().split("(?i)\\s+and\\s+"))
		{
			Matcher matcher = CONDITION.matcher(part);
			if(!matcher.matches())
				throw new G1Error(ST_REQUEST, "Condition '" + part + "' is not understood.");
			result.add(new String[] { matcher.group(1), matcher.group(2),
				(null != matcher.group(3)) ? matcher.group(3) : matcher.group(4) });
		}
		return result;
	}

	/** Whether a value of the property meets the condition. */
	private static boolean matches(G1Entities.Node node, String[] condition)
	{
		for(String value : node.mValues.getOrDefault(condition[0], List.of()))
		{
			int order = compareValues(value, condition[2]);
			switch(condition[1])
			{
				case "~": if(value.toLowerCase().contains(condition[2].toLowerCase())) return true; break;
				case "=": if(0 == order) return true; break;
				case "!=": if(0 != order) return true; break;
				case "<": if(0 > order) return true; break;
				case ">": if(0 < order) return true; break;
				case "<=": if(0 >= order) return true; break;
				default: if(0 <= order) return true; break;
			}
		}
		return false;
	}

	private static int compareValues(String a, String b)
	{
		try
		{
			return new BigDecimal(a).compareTo(new BigDecimal(b));
		}
		catch(NumberFormatException e)
		{
			return a.compareTo(b);
		}
	}

	private static String firstValue(G1Entities.Node node, String name)
	{
		List<String> values = node.mValues.get(name);
		return (null == values || values.isEmpty()) ? "" : values.get(0);
	}

	private OpenCollection getCollection(Element op) throws G1Error
	{
		OpenCollection collection = mCollections.get(parseULong(attrOr(op, "h", "0")));
		if(null == collection)
			throw new G1Error(ST_INVOBJHND, "Unknown collection handle " + attr(op, "h") + ".");
		return collection;
	}

	/** A page of a collection (of one category), each entity with its index. */
	private void collectionRead(Element read, String format, Out out) throws G1Error
	{
		OpenCollection collection = getCollection(read);
		List<G1Entities.Node> nodes = new ArrayList<>();
		for(G1Entities.Node node : collection.mNodes)
			if(null == attr(read, "cat") || attr(read, "cat").equals(firstValue(node, collection.mCategory)))
				nodes.add(node);
		long start = parseULong(attrOr(read, "st", "0"));
		long end = Math.min(nodes.size(), start + parseULong(attrOr(read, "co", "0")));
		for(long index = start; index < end; index++)
			writeInfo(out, nodes.get((int) index), 0x13, format, index, true);
	}

	private void collectionManage(Element op, Out out) throws G1Error
	{
		OpenCollection collection = getCollection(op);
		switch(attrOr(op, "op", "C").toUpperCase())
		{
			case "C":
				mCollections.remove(parseULong(attr(op, "h")));
				break;
			case "I":
				Element id = firstChild(op, "id");
				int index = collection.mNodes.indexOf((null == id) ? null : mEntities.find("I", id.getTextContent()));
				if(0 <= index)
					out.attr("ix", Integer.toString(index));
				break;
			case "A":
				out.attr("co", Integer.toString(collection.mNodes.size()));
				break;
			default:
				throw new G1Error(ST_REQUEST, "Unknown collection operation " + attr(op, "op") + ".");
		}
	}

	// Directory -----------------------------------------------------------------------------------

	/**
	 * The members of the group dg, or the users and groups named by de elements, or everyone. The
	 * stand-in keeps no change times, so a cutoff (dt) selects nothing out.
	 */
	private void directoryRead(Element op, Out out) throws G1Error
	{
		String group = attr(op, "dg");
		List<Element> subjects = children(op, "de");
		if(null != group)
		{
			Element element = directoryEntry("group", group);
			if(null == element)
				throw new G1Error(ST_INVOBJID, "Group '" + group + "' not found.");
			for(Element member : children(element, "member"))
				writeDirectoryEntity(out, directoryEntry(null, member.getAttribute("name")));
		}
		else if(!subjects.isEmpty())
		{
			for(Element subject : subjects)
				writeDirectoryEntity(out, directoryEntry(null, subject.getAttribute("dn")));
		}
		else
			for(String tag : new String[] { "user", "group" })
			{
				NodeList entries = mState.getData().getElementsByTagName(tag);
				for(int i = 0; i < entries.getLength(); i++)
					writeDirectoryEntity(out, (Element) entries.item(i));
			}
	}

	/** The logged-in user's profile changes (de) and password change (cp); answers the profile. */
	private void directoryWrite(Element op, Out out, String user) throws G1Error
	{
		Element account = (null == user) ? null : directoryEntry("user", user);
		if(null == account)
			throw new G1Error(ST_REQUEST, "Only a logged-in user of the data file has a profile.");
		Element data = firstChild(op, "de");
		Element change = firstChild(op, "cp");
		if(null != data && !account.getAttribute("name").equalsIgnoreCase(data.getAttribute("dn")))
			throw new G1Error(ST_REQUEST, "A user can only change the own profile.");
		if(null != change && !change.getAttribute("ol").equals(account.getAttribute("password")))
			throw new G1Error(ST_REQUEST, "The old password is wrong.");
		if(null != data)
		{
			String[][] names = { { "df", "firstName" }, { "dl", "lastName" }, { "em", "email" }, { "dd", "description" } };
			for(String[] name : names)
				if(data.hasAttribute(name[0]))
					account.setAttribute(name[1], data.getAttribute(name[0]));
			Element icon = firstChild(data, "ic");
			if(null != icon && icon.getTextContent().isEmpty())
				account.removeAttribute("icon");
			else if(null != icon)
				account.setAttribute("icon", icon.getTextContent());
		}
		// The log-in reads the password from the data file's user element (ServerState.getPassword).
		if(null != change)
			account.setAttribute("password", change.getAttribute("ne"));
		writeDirectoryEntity(out, account);
	}

	/** The user or group element of the data file with the name (either kind for tag null). */
	private Element directoryEntry(String tag, String name)
	{
		for(String kind : (null == tag) ? new String[] { "user", "group" } : new String[] { tag })
		{
			NodeList entries = mState.getData().getElementsByTagName(kind);
			for(int i = 0; i < entries.getLength(); i++)
				if(((Element) entries.item(i)).getAttribute("name").equalsIgnoreCase(name))
					return (Element) entries.item(i);
		}
		return null;
	}

	/** A de element of a user or group; nothing for null. A user's icon is base64 text. */
	private static void writeDirectoryEntity(Out out, Element entry)
	{
		if(null == entry)
			return;
		boolean user = "user".equals(entry.getTagName());
		boolean icon = entry.hasAttribute("icon");
		out.start("de").attr("dt", user ? "U" : "G").attr("dn", entry.getAttribute("name"))
			.attr("df", entry.getAttribute("firstName")).attr("dl", entry.getAttribute("lastName"))
			.attr("em", entry.getAttribute("email")).attr("dd", entry.getAttribute("description"))
			.attr("sc", attrOr(entry, "securityClass", "0"))
			.attr("fl", Long.toString((Boolean.parseBoolean(entry.getAttribute("locked")) ? 0 : DIRECTORY_ENABLED)
				| (user ? DIRECTORY_EDITABLE : 0) | (icon ? DIRECTORY_HAS_ICON : 0)));
		if(icon)
			out.start("ic").text(entry.getAttribute("icon")).end();
		out.end();
	}

	/**
	 * The rights of the request's user on the entity: the data file's rootRights, then from the top
	 * of the tree down the propagated entries of each ancestor and all the entity's own entries
	 * for the user or a group of the user, allow bits added and deny bits then taken away at each
	 * level. Entries scoped to a property don't count.
	 */
	private long effectiveRights(G1Entities.Node node)
	{
		List<G1Entities.Node> levels = new ArrayList<>();
		for(G1Entities.Node level = node; null != level; level = level.mParent)
			levels.add(0, level);
		long rights = Long.decode(mState.getSetting("rootRights", "0"));
		for(G1Entities.Node level : levels)
		{
			long allow = 0, deny = 0;
			for(Ace ace : level.mAcl)
			{
				boolean reaches = level == node || null == ace.mFlags || 0 == (ace.mFlags & G1Entities.ACL_NON_INHERITABLE);
				if(null == ace.mProperty && reaches && isSubject(ace))
				{
					if(0 != (ace.mValue & G1Entities.ACL_ALLOW))
						allow |= ace.mValue & G1Entities.ACL_RIGHTS_MASK;
					else
						deny |= ace.mValue & G1Entities.ACL_RIGHTS_MASK;
				}
			}
			rights = (rights | allow) & ~deny;
		}
		return rights;
	}

	/** Whether the entry is for the request's user or a group that has the user as a member. */
	private boolean isSubject(Ace ace)
	{
		if(null == mUser || G1Entities.ACL_CONTEXT_ATTRIBUTE == ace.context())
			return false;
		if(ace.mSubject.equalsIgnoreCase(mUser))
			return true;
		Element group = directoryEntry("group", ace.mSubject);
		if(null != group)
			for(Element member : children(group, "member"))
				if(member.getAttribute("name").equalsIgnoreCase(mUser))
					return true;
		return false;
	}

	// Stream values -------------------------------------------------------------------------------

	/**
	 * A new stream value; its content is written through the object records with the handle of
	 * the answer, and kept when the handle is closed.
	 */
	private void binaryObjectCreate(Element op, Out out, Connection conn)
	{
		Value value = mEntities.newValue(new StoredObject(mState.newObjectId(), "", attrOr(op, "mi", "application/octet-stream")));
		out.attr("h", Integer.toString(conn.openValueHandle(value.mObject)))
			.attr((null == mValueFormat) ? "vi" : "vis", valueText(value));
	}

	/**
	 * An object-record handle on the content of a value, of an entity (h or id) or stand-alone.
	 * Under an entity handle it is the handle's working content, which the entity's commit
	 * publishes and its close without commit drops.
	 */
	private void binaryObjectOpen(Element op, Out out, Connection conn) throws G1Error
	{
		Value value = requiredValue(attrOr(op, "vis", attr(op, "vi")));
		boolean write = "RW".equalsIgnoreCase(attrOr(op, "mo", "RO"));
		StoredObject content = value.mObject;
		if(0 != parseULong(attrOr(op, "h", "0")))
		{
			Handle entity = getHandle(op);
			if(write && entity.mReadOnly)
				throw new G1Error(ST_REQUEST, "The entity is open read-only.");
			if(write)
				entity.mValueWork.computeIfAbsent(value, written -> copy(written.mObject));
			content = entity.mValueWork.getOrDefault(value, content);
		}
		if(null != firstChild(op, "id"))
			findRequired(firstChild(op, "id"));
		int handle = write ? conn.openValueHandle(content) : conn.openHandle(content, false);
		out.attr("h", Integer.toString(handle)).attr("si", Integer.toString(content.getContent().length));
	}

	/** A stored object with the id, MIME type and content of another. */
	private static StoredObject copy(StoredObject object)
	{
		StoredObject result = new StoredObject(object.getId(), object.getProfile(), object.getMime());
		result.setContent(object.getContent());
		return result;
	}

	/**
	 * File value actions on the values of the first pr of the entity h: 1 move and 2 clone into
	 * the second pr of the entity th, 3 detach (no longer a clone), 4 queue for indexing (marks it
	 * indexed), 5 queue for conversion (nothing to do). Before 9.9 vab carries 1 detach, 2 index
	 * or 4 convert.
	 */
	private void binaryObjectManage(Element op, Out out) throws G1Error
	{
		Handle source = getHandle(op);
		List<Element> properties = children(op, "pr");
		int action = (null != attr(op, "va")) ? (int) parseULong(attr(op, "va"))
			: 3 + Integer.numberOfTrailingZeros((int) parseULong(attrOr(op, "vab", "0")));
		if(1 == action)
		{
			moveValues(source.mWork, properties, getHandle(op, "th").mWork);
			return;
		}
		for(Element text : children(properties.get(0), "pv"))
		{
			Value value = requiredValue(text.getTextContent());
			switch(action)
			{
				case 2:
					Value copy = mEntities.newValue(new StoredObject(mState.newObjectId(), "", value.mObject.getMime()));
					copy.mObject.setContent(value.mObject.getContent());
					copy.mDescription = value.mDescription;
					copy.mParent = value.key();
					streamValues(getHandle(op, "th").mWork, properties.get(1).getAttribute("pn")).add(copy.key());
					break;
				case 3:
					value.mParent = null;
					break;
				case 4:
					value.mIndexed = true;
					break;
				case 5:
					break;
				default:
					throw new G1Error(ST_REQUEST, "Unknown file value action " + action + ".");
			}
		}
	}

	/** Moves the values of the first pr of the source into the second pr's property of the target. */
	private void moveValues(G1Entities.Node source, List<Element> properties, G1Entities.Node target) throws G1Error
	{
		List<String> from = streamValues(source, properties.get(0).getAttribute("pn"));
		List<String> to = streamValues(target, properties.get(1).getAttribute("pn"));
		for(Element text : children(properties.get(0), "pv"))
		{
			String key = requiredValue(text.getTextContent()).key();
			if(!from.remove(key))
				throw new G1Error(ST_REQUEST, "Value '" + text.getTextContent() + "' is not a value of the source.");
			to.add(key);
		}
	}

	/** Stored objects (all id elements but the last) become values of the last one's property. */
	private void objectTransfer(Element op, Out out) throws G1Error
	{
		List<Element> ids = children(op, "id");
		if(2 > ids.size() || null == firstChild(op, "pr"))
			throw new G1Error(ST_REQUEST, "A transfer needs the objects, the target entity and its property.");
		List<String> values = streamValues(findRequired(ids.remove(ids.size() - 1)), firstChild(op, "pr").getAttribute("pn"));
		List<StoredObject> objects = new ArrayList<>();
		for(Element id : ids)
		{
			byte[] bytes = G1Entities.decodeId(id.getTextContent().trim());
			StoredObject object = "E".equalsIgnoreCase(attrOr(id, "it", "I")) ? mState.findExternalId(id.getTextContent())
				: (null == bytes) ? null : mState.findObject(bytes, bytes.length);
			if(null == object)
				throw new G1Error(ST_INVOBJID, "Object '" + id.getTextContent() + "' not found.");
			objects.add(object);
		}
		for(int i = 0; i < objects.size(); i++)
		{
			mState.removeObject(objects.get(i));
			Value value = mEntities.newValue(objects.get(i));
			value.mDescription = attr(ids.get(i), "de");
			values.add(value.key());
		}
	}

	/** The value list of a stream property of the entity; an error for another property. */
	private static List<String> streamValues(G1Entities.Node node, String name) throws G1Error
	{
		PropertyDef property = node.mTemplate.getProperty(name);
		if(null == property || !G1Entities.isStream(property))
			throw new G1Error(ST_REQUEST, "Template " + node.mTemplate.mId + " has no stream property '" + name + "'.");
		return node.mValues.computeIfAbsent(name, key -> new ArrayList<>());
	}

	/** A value of a write: the key of the value it names; a file value may bring a description. */
	private String writeStreamValue(Element text) throws G1Error
	{
		Value value = requiredValue(text.getTextContent());
		if(text.hasAttribute("de"))
			value.mDescription = text.getAttribute("de");
		return value.key();
	}

	private Value requiredValue(String text) throws G1Error
	{
		Value value = mEntities.findValue(text);
		if(null == value)
			throw new G1Error(ST_INVOBJID, "Value '" + text + "' not found.");
		return value;
	}

	/** A value id in the request's format (vie), or its number when the request has none. */
	private String valueText(Value value)
	{
		return (null == mValueFormat) ? Long.toString(value.mNumber) : G1Entities.encodeId(value.mObject.getId(), mValueFormat);
	}

	// Retention -----------------------------------------------------------------------------------

	/**
	 * The retention entries of an entity (by id, or by the handle of a new entity or of an open
	 * retention); read-write also answers a retention handle for the close.
	 */
	private void entityRetentionOpen(Element op, Out out) throws G1Error
	{
		Element id = firstChild(op, "id");
		G1Entities.Node node = (null != id) ? findRequired(id) : getHandle(op).mWork;
		if("RW".equalsIgnoreCase(attrOr(op, "mo", "RO")))
			out.attr("h", Long.toUnsignedString(mEntities.openHandle(node, node, false).mId));
		writeRetention(out, node);
	}

	/** Commit (C) applies the entries' operations (A add, U update, R remove); abort (A) drops them. */
	private void entityRetentionClose(Element op, Out out) throws G1Error
	{
		Handle handle = getHandle(op);
		G1Entities.Node node = handle.mWork;
		if("C".equalsIgnoreCase(attrOr(op, "op", "A")))
			for(Element entry : children(op, "erd"))
			{
				String id = firstChild(entry, "id").getTextContent();
				int scope = (int) parseULong(attrOr(entry, "sc", "0"));
				String operation = attrOr(entry, "op", "U").toUpperCase();
				G1Entities.Retention existing = null;
				// A policy and a hold (scope bit 31) of the same id are different entries.
				for(G1Entities.Retention retention : node.mRetention)
					if(retention.mId.equals(id) && (0 > retention.mScope) == (0 > scope))
						existing = retention;
				if(null == existing && !"A".equals(operation))
					throw new G1Error(ST_REQUEST, "Retention entry '" + id + "' not found.");
				if(null == existing)
				{
					existing = new G1Entities.Retention();
					existing.mId = id;
					node.mRetention.add(existing);
				}
				if("R".equals(operation))
					node.mRetention.remove(existing);
				existing.mScope = scope;
			}
		mEntities.closeHandle(handle.mId);
		writeRetention(out, node);
	}

	/** The erd elements of the entity's own entries (effective, not inherited). */
	private static void writeRetention(Out out, G1Entities.Node node)
	{
		for(G1Entities.Retention retention : node.mRetention)
			out.start("erd").attr("sc", Integer.toUnsignedString(retention.mScope)).attr("fl", "2")
				.start("id").attr("it", "I").text(retention.mId).end().end();
	}

	// Helpers -------------------------------------------------------------------------------------

	private Handle getHandle(Element op) throws G1Error
	{
		return getHandle(op, "h");
	}

	/** The entity handle of an attribute (h, or th for a target). */
	private Handle getHandle(Element op, String name) throws G1Error
	{
		Handle handle = mEntities.getHandle(parseULong(attrOr(op, name, "0")));
		if(null == handle)
			throw new G1Error(ST_INVOBJHND, "Unknown entity handle " + attr(op, name) + ".");
		return handle;
	}

	/** The entity an id element names; an error if there is none. */
	/** The entity itself, or its older version with the sequence given (null for the current one). */
	private static G1Entities.Node version(G1Entities.Node node, String sequence) throws G1Error
	{
		if(null == sequence || node.mSequence == Integer.parseInt(sequence))
			return node;
		for(G1Entities.Node version : node.mVersions)
			if(version.mSequence == Integer.parseInt(sequence))
				return version;
		throw new G1Error(ST_INVOBJID, "The entity has no version " + sequence + ".");
	}

	private G1Entities.Node findRequired(Element id) throws G1Error
	{
		if(null == id)
			throw new G1Error(ST_REQUEST, "The request names no entity.");
		G1Entities.Node node = mEntities.find(attrOr(id, "it", "N"), id.getTextContent());
		if(null == node)
			throw new G1Error(ST_INVOBJID, "Entity '" + id.getTextContent() + "' not found.");
		return node;
	}

	/** The entity an id element names, or null for kind N or no id (the archive root). */
	private G1Entities.Node findOptional(Element id) throws G1Error
	{
		if(null == id || "N".equalsIgnoreCase(attrOr(id, "it", "N")) || 0 == id.getTextContent().length())
			return null;
		return findRequired(id);
	}

	/** U for a user, G for a group of the data file. */
	private String subjectType(String subject)
	{
		return (null == directoryEntry("group", subject)) ? "U" : "G";
	}

	private static void writeDates(Out out, G1Entities.Node node)
	{
		out.attr("cr", formatDate(node.mCreated)).attr("up", formatDate(node.mModified)).attr("ac", formatDate(node.mAccessed));
	}

	/** A report: UTF-8 text in base64 (format 1). */
	private static void writeReport(Out out, String text)
	{
		out.start("rp").attr("v", "1").text(Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8))).end();
	}

	private static String typeName(char type)
	{
		return ('C' == type) ? "class" : ('F' == type) ? "folder" : "document";
	}

	static String formatDate(Calendar value)
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(value.getTime());
	}

	static long parseULong(String text) throws G1Error
	{
		try
		{
			return Long.parseUnsignedLong(text.trim());
		}
		catch(RuntimeException e)
		{
			throw new G1Error(ST_REQUEST, "'" + text + "' is not a number.");
		}
	}

	/** An attribute, or null if absent. */
	static String attr(Element element, String name)
	{
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	static String attrOr(Element element, String name, String fallback)
	{
		return element.hasAttribute(name) ? element.getAttribute(name) : fallback;
	}

	/** The first child element, of the given name or of any name. */
	static Element firstChild(Element parent, String name)
	{
		for(Node child = parent.getFirstChild(); null != child; child = child.getNextSibling())
			if(child instanceof Element && (null == name || name.equals(((Element) child).getTagName())))
				return (Element) child;
		return null;
	}

	static List<Element> children(Element parent, String name)
	{
		List<Element> result = new ArrayList<>();
		for(Node child = parent.getFirstChild(); null != child; child = child.getNextSibling())
			if(child instanceof Element && name.equals(((Element) child).getTagName()))
				result.add((Element) child);
		return result;
	}

	/** Writes the response document; attributes go to the element started last. */
	static class Out
	{
		private final StringWriter mText = new StringWriter();
		private final XMLStreamWriter mWriter;

		Out()
		{
			try
			{
				mWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(mText);
				mWriter.writeStartDocument("utf-8", "1.0");
			}
			catch(XMLStreamException e)
			{
				throw new IllegalStateException(e);
			}
		}

		Out start(String name)
		{
			try
			{
				mWriter.writeStartElement(name);
			}
			catch(XMLStreamException e)
			{
				throw new IllegalStateException(e);
			}
			return this;
		}

		Out attr(String name, String value)
		{
			try
			{
				if(null != value)
					mWriter.writeAttribute(name, value);
			}
			catch(XMLStreamException e)
			{
				throw new IllegalStateException(e);
			}
			return this;
		}

		Out text(String value)
		{
			try
			{
				if(null != value)
					mWriter.writeCharacters(value);
			}
			catch(XMLStreamException e)
			{
				throw new IllegalStateException(e);
			}
			return this;
		}

		Out end()
		{
			try
			{
				mWriter.writeEndElement();
			}
			catch(XMLStreamException e)
			{
				throw new IllegalStateException(e);
			}
			return this;
		}

		@Override
		public String toString()
		{
			try
			{
				mWriter.writeEndDocument();
				mWriter.flush();
			}
			catch(XMLStreamException e)
			{
				throw new IllegalStateException(e);
			}
			return mText.toString();
		}
	}
}
