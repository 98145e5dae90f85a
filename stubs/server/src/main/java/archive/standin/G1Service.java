// Stands in for the archive server: answers the client's G1 XML requests (the envelope, the
// archive and template catalogue, and the entity operations) from the store in G1Entities.
package archive.standin;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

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

	private final ServerState mState;
	private final G1Entities mEntities;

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
			String user = (null == conn) ? null : conn.getUser();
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
				case "cout": entityCheckOut(op, out, user); break;
				case "cin": entityCheckIn(op, out); break;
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

	private static void writeProperty(Out out, PropertyDef property, List<String> values)
	{
		out.start("pr").attr("pn", property.mName).attr("pt", Integer.toString(property.mType))
			.attr("de", property.mDescription).attr("na", property.mLabel)
			.attr("fl", Long.toUnsignedString(property.mFlags));
		if(null != values)
			for(String value : values)
				out.start("pv").text(value).end();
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
		out.attr("h", Long.toUnsignedString(handle.mId)).attr("er", Long.toUnsignedString(G1Entities.ALL_RIGHTS));
		if(null != parentId)
			out.start("id").attr("it", attrOr(parentId, "it", "N")).text(parentId.getTextContent()).end();
	}

	private void entityOpen(Element op, Out out) throws G1Error
	{
		G1Entities.Node node = findRequired(firstChild(op, "id"));
		boolean readOnly = !"RW".equalsIgnoreCase(attrOr(op, "mo", "RO"));
		String sequence = attr(op, "se");
		G1Entities.Node target = node;
		if(null != sequence && node.mSequence != Integer.parseInt(sequence))
		{
			target = null;
			for(G1Entities.Node version : node.mVersions)
				if(version.mSequence == Integer.parseInt(sequence))
					target = version;
			if(null == target)
				throw new G1Error(ST_INVOBJID, "The entity has no version " + sequence + ".");
			if(!readOnly)
				throw new G1Error(ST_REQUEST, "An older version can only be opened read-only.");
		}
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
		out.attr("er", Long.toUnsignedString(G1Entities.ALL_RIGHTS)).attr("fl", Long.toUnsignedString(target.flags()))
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
				values.add(value.getTextContent());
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
		mEntities.closeHandle(handle.mId);
		Handle committed = mEntities.openHandle(target, target, true);
		String format = attr(op, "ie");
		out.attr("h", Long.toUnsignedString(committed.mId));
		writeDates(out, target);
		out.attr("er", Long.toUnsignedString(G1Entities.ALL_RIGHTS)).attr("fl", Long.toUnsignedString(target.flags()))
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
		if(null != firstChild(op, "ec"))
			throw new G1Error(ST_REQUEST, "Collections are not served.");
		int scope = Integer.parseInt(attrOr(op, "is", "63"));
		String format = attr(op, "ie");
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
		out.attr("er", Long.toUnsignedString(G1Entities.ALL_RIGHTS)).attr("cc", Integer.toString(node.mChildren.size()))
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
		G1Entities.Node source = node;
		String sequence = attr(op, "se");
		if(null != sequence && node.mSequence != Integer.parseInt(sequence))
		{
			source = null;
			for(G1Entities.Node version : node.mVersions)
				if(version.mSequence == Integer.parseInt(sequence))
					source = version;
			if(null == source)
				throw new G1Error(ST_INVOBJID, "The entity has no version " + sequence + ".");
		}
		G1Entities.Node draft = source.copyContent();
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

	// Helpers -------------------------------------------------------------------------------------

	private Handle getHandle(Element op) throws G1Error
	{
		Handle handle = mEntities.getHandle(parseULong(attrOr(op, "h", "0")));
		if(null == handle)
			throw new G1Error(ST_INVOBJHND, "Unknown entity handle " + attr(op, "h") + ".");
		return handle;
	}

	/** The entity an id element names; an error if there is none. */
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
		Element data = mState.getData();
		if(null != data)
		{
			NodeList groups = data.getElementsByTagName("group");
			for(int i = 0; i < groups.getLength(); i++)
			{
				Element group = (Element) groups.item(i);
				if(subject.equals(group.getAttribute("name")) || subject.equals(group.getAttribute("dn")))
					return "G";
			}
		}
		return "U";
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
