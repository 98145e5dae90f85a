package com.renlador.imisarc.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renlador.util.IReadOnlyList;
import com.renlador.util.IReadOnlyMap;
import com.renlador.util.Pair;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Classes, folders and documents of the stand-in server through IASession and Entity: templates,
 * properties, ACL, move, remove, status, security class, drafts and entity info.
 */
class EntityTest
{
	private static StandIn sStandIn;
	private static IASession sSession;

	@BeforeAll
	static void start() throws Exception
	{
		sStandIn = StandIn.start();
		sSession = sStandIn.open();
	}

	@AfterAll
	static void stop()
	{
		sSession.close();
		sStandIn.close();
	}

	/** Creates and commits an entity; the result is open read-only. */
	private static Entity commitNew(EntityType type, String template, Entity parent, String title) throws Exception
	{
		Entity entity = sSession.entityCreate(type, template, parent);
		entity.getProperties().get("sys:Title").setValue(String.class, title);
		entity.commit();
		return entity;
	}

	private static String text(InputStream report) throws Exception
	{
		// Reads the whole report into memory, so it suits only the short reports these tests
		// check.
		return new String(report.readAllBytes(), StandardCharsets.UTF_8);
	}

	private static Calendar utc(int year, int month, int day, int hour, int minute)
	{
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// clear resets every field, including milliseconds, so two calls with the same arguments
		// give equal getTimeInMillis; the month is zero-based, as with Calendar.APRIL.
		calendar.clear();
		calendar.set(year, month, day, hour, minute, 0);
		return calendar;
	}

	@Test
	void archivesAndTemplates() throws Exception
	{
		IReadOnlyMap<Integer, ArchiveDescriptor> archives = sSession.getArchives();
		assertEquals(2, archives.size());
		assertEquals("Main", archives.get(1).getName());

		// A null filter returns all templates, which must include at least the three used here.
		assertTrue(sSession.getTemplates(null).size() >= 3);
		IReadOnlyMap<String, Template> templates = sSession.getTemplates("CaseFolder");
		assertEquals(1, templates.size());
		Template folder = templates.get("CaseFolder");
		assertEquals(EntityType.FOLDER, folder.getEntityType());
		assertTrue(folder.isVersionable());
		assertEquals(PropertyType.INT32, folder.getProperties().get("case:Number").getType());
		// The default value of case:Closed is read back as the string "false".
		assertEquals("false", folder.getProperties().get("case:Closed").getValue(String.class));
	}

	@Test
	void createSetCommitAndReadBack() throws Exception
	{
		Entity plan = commitNew(EntityType.CLASS, "PlanClass", null, "Plan");
		Entity folder = sSession.entityCreate(EntityType.FOLDER, "CaseFolder", plan);
		IReadOnlyMap<String, Property> properties = folder.getProperties();
		properties.get("sys:Title").setValue(String.class, "Case one");
		properties.get("case:Number").setValue(Integer.class, 42);
		properties.get("case:Opened").setValue(Calendar.class, utc(2019, Calendar.APRIL, 1, 12, 30));
		folder.setClassificationCode("F=A");
		folder.commit();
		assertTrue(text(folder.getReport(ReportType.ENTITY_COMMIT)).contains("F=A"));
		assertThrows(IAClientException.class, () -> folder.setClassificationCode("F=B"));

		Entity letter = sSession.entityCreate(EntityType.DOCUMENT, "LetterDocument", folder);
		letter.getProperties().get("sys:Title").setValue(String.class, "Letter one");
		letter.getProperties().get("doc:Pages").setValue(Long.class, 3L);
		letter.getProperties().get("doc:Received").setValue(Calendar.class, utc(2019, Calendar.APRIL, 2, 0, 0));
		letter.commit();
		String folderId = folder.getId();
		String letterId = letter.getId();
		folder.close();
		letter.close();

		Entity again = sSession.entityOpen(folderId, EntityAccess.OPEN_READ_ONLY);
		assertEquals(EntityType.FOLDER, again.getType());
		// A folder's full code is the parent's code, then "^" and its own part, so a plan code X
		// gives X^F=A. The public code instead adds "/" and the part after "F=", which gives P/A.
		assertEquals(plan.getClassificationCode() + "^F=A", again.getClassificationCode());
		assertEquals(plan.getPublicClassificationCode() + "/A", again.getPublicClassificationCode());
		assertEquals("Case one", again.getProperties().get("sys:Title").getValue(String.class));
		assertEquals(42, again.getProperties().get("case:Number").getValue(Integer.class));
		// Only instants are compared, since the returned Calendar may differ from the UTC one in
		// time zone or other settings.
		assertEquals(utc(2019, Calendar.APRIL, 1, 12, 30).getTimeInMillis(),
				again.getProperties().get("case:Opened").getValue(Calendar.class).getTimeInMillis());
		again.close();
		again = sSession.entityOpen(letterId, EntityAccess.OPEN_READ_ONLY);
		assertEquals(3L, again.getProperties().get("doc:Pages").getValue(Long.class));
		assertEquals(utc(2019, Calendar.APRIL, 2, 0, 0).getTimeInMillis(),
				again.getProperties().get("doc:Received").getValue(Calendar.class).getTimeInMillis());
		again.close();
		plan.close();
	}

	@Test
	void changeAndCommitAgain() throws Exception
	{
		Entity plan = commitNew(EntityType.CLASS, "PlanClass", null, "Plan");
		Entity folder = commitNew(EntityType.FOLDER, "CaseFolder", plan, "Before");
		String id = folder.getId();
		folder.close();

		Entity edit = sSession.entityOpen(id, EntityAccess.OPEN_READ_WRITE);
		edit.getProperties().get("sys:Title").setValue(String.class, "After");
		// Multi-valued properties take a list, and the order red, blue is kept through the commit.
		edit.getProperties().get("case:Keywords").setValues(String.class, List.of("red", "blue"));
		edit.commit();
		// Committing an existing entity keeps its id.
		assertEquals(id, edit.getId());
		assertEquals("After", edit.getProperties().get("sys:Title").getValue(String.class));
		assertEquals(List.of("red", "blue"), List.of(edit.getProperties().get("case:Keywords").getValues(String.class).get(0),
				edit.getProperties().get("case:Keywords").getValues(String.class).get(1)));
		edit.close();
		plan.close();
	}

	@Test
	void addReadAndDeleteAnACLEntry() throws Exception
	{
		Entity plan = commitNew(EntityType.CLASS, "PlanClass", null, "Plan");
		String id = plan.getId();
		plan.close();
		// ACL entries are keyed by subject type and name, so this pair finds the archivists'
		// entries.
		Pair<ACLEntrySubjectType, String> archivists = new Pair<>(ACLEntrySubjectType.DIRECTORY_ENTITY, "archivists");

		Entity edit = sSession.entityOpen(id, EntityAccess.OPEN_READ_WRITE);
		edit.addACLEntry(ACLEntrySubjectType.DIRECTORY_ENTITY, "archivists", ACLEntryScope.EXPLICIT_ALLOW, 5L);
		// A second entry with the same subject and scope is refused, even with different rights.
		assertThrows(IAClientException.class,
				() -> edit.addACLEntry(ACLEntrySubjectType.DIRECTORY_ENTITY, "archivists", ACLEntryScope.EXPLICIT_ALLOW, 1L));
		edit.commit();
		List<ACLEntry> entries = edit.getACLEntries().get(archivists);
		assertEquals(1, entries.size());
		assertEquals(5L, entries.get(0).getRights());
		assertEquals(ACLEntryScope.EXPLICIT_ALLOW, entries.get(0).getScope());
		assertEquals(1, edit.getACLEntries("archivists").size());
		edit.close();

		Entity unpropagated = sSession.entityOpen(id, EntityAccess.OPEN_READ_WRITE);
		unpropagated.getACLEntries().get(archivists).get(0).setPropagated(false);
		// A deny entry for bob takes away what his group allows, in bob's session only.
		unpropagated.addACLEntry(ACLEntrySubjectType.DIRECTORY_ENTITY, "bob", ACLEntryScope.EXPLICIT_DENY, 4L);
		unpropagated.commit();
		// The shared session keeps its full rights. For bob, the deny of 4 clears that one bit:
		// the low hex digit F (1111) becomes B (1011).
		assertEquals(0x03FFFFFFFFFFFFFFL, unpropagated.getEffectiveRights().getRights());
		unpropagated.close();
		IASession bob = new IASession();
		bob.open(sStandIn.url(), StandIn.options("bob", "bob-secret", AuthenticationType.LOCAL_CREDENTIALS));
		bob.authenticate();
		Entity asBob = bob.entityOpen(id, EntityAccess.OPEN_READ_ONLY);
		assertEquals(0x03FFFFFFFFFFFFFBL, asBob.getEffectiveRights().getRights());
		asBob.close();
		bob.close();

		Entity again = sSession.entityOpen(id, EntityAccess.OPEN_READ_WRITE);
		assertFalse(again.getACLEntries().get(archivists).get(0).isPropagated());
		again.getACLEntries().get(archivists).get(0).delete();
		again.commit();
		// Once the only entry is deleted and committed, the subject has no key at all, so get
		// returns null rather than an empty list.
		assertNull(again.getACLEntries().get(archivists));
		again.close();
	}

	@Test
	void moveKeepsTheReport() throws Exception
	{
		Entity from = commitNew(EntityType.CLASS, "PlanClass", null, "From");
		Entity to = commitNew(EntityType.CLASS, "PlanClass", null, "To");
		Entity folder = commitNew(EntityType.FOLDER, "CaseFolder", from, "Moving");
		String id = folder.getId();
		folder.close();

		sSession.entityMove(EntityIdKind.INTERNAL, id, EntityIdKind.INTERNAL, to.getId());
		// A move is a session call, so its report comes from the session and names the target's
		// code.
		assertTrue(text(sSession.getReport(ReportType.ENTITY_MOVE)).contains(to.getClassificationCode()));
		EntityStub stub = sSession.entityGetInfo(EntityIdKind.INTERNAL, List.of(id)).get(0);
		assertTrue(stub.getClassificationCode().startsWith(to.getClassificationCode() + "^"));
		// The stub shows both the new code prefix and the new parent.
		assertEquals(to.getId(), stub.getParent().getId());
		from.close();
		to.close();
	}

	@Test
	void removedEntityIsGone() throws Exception
	{
		Entity plan = commitNew(EntityType.CLASS, "PlanClass", null, "Removed");
		String id = plan.getId();
		plan.close();

		sSession.entityRemove(id);
		assertThrows(IAClientException.class, () -> sSession.entityOpen(id, EntityAccess.OPEN_READ_ONLY));
		// An id that no longer exists gives an empty info list, while opening it throws.
		assertEquals(0, sSession.entityGetInfo(EntityIdKind.INTERNAL, List.of(id)).size());
	}

	@Test
	void statusAndSecurityClassKeepTheirReports() throws Exception
	{
		Entity plan = commitNew(EntityType.CLASS, "PlanClass", null, "Status");
		String id = plan.getId();
		plan.close();

		sSession.entitySetStatus(EntityIdKind.INTERNAL, id, 3);
		// Each session-level change leaves a report of its own that gives the old and new values.
		assertTrue(text(sSession.getReport(ReportType.ENTITY_STATUS)).contains("from 0 to 3"));
		sSession.entitySetSecurityClass(EntityIdKind.INTERNAL, id, 2);
		assertTrue(text(sSession.getReport(ReportType.ENTITY_SECURITY_CLASS)).contains("from 0 to 2"));
		assertThrows(UnsupportedOperationException.class, () -> sSession.getReport(ReportType.ENTITY_COMMIT));
	}

	@Test
	void checkOutAndCheckInADraft() throws Exception
	{
		Entity plan = commitNew(EntityType.CLASS, "PlanClass", null, "Plan");
		Entity folder = commitNew(EntityType.FOLDER, "CaseFolder", plan, "Version one");
		String id = folder.getId();
		folder.close();

		// Check-out returns the draft's own id, which is opened and edited like any entity.
		String draftId = sSession.entityCheckOut(EntityIdKind.INTERNAL, id, null);
		Entity draft = sSession.entityOpen(draftId, EntityAccess.OPEN_READ_WRITE);
		assertTrue(draft.isDraft());
		draft.getProperties().get("sys:Title").setValue(String.class, "Version two");
		draft.commit();
		draft.close();
		Entity original = sSession.entityOpen(id, EntityAccess.OPEN_READ_ONLY);
		assertTrue(original.hasDraft());
		assertEquals(draftId, original.getDraftId());
		// The creator is the user of the shared session.
		assertEquals("alice", original.getDraftCreator());
		original.close();

		// Check-in returns the original id, and the draft's changes become version 2.
		assertEquals(id, sSession.entityCheckIn(EntityIdKind.INTERNAL, draftId, EnumSet.noneOf(EntityCheckInFlags.class), (short) 0, "done"));
		Entity current = sSession.entityOpen(id, EntityAccess.OPEN_READ_ONLY);
		assertEquals("Version two", current.getProperties().get("sys:Title").getValue(String.class));
		assertEquals(2, current.getVersionSequence());
		assertTrue(current.hasVersions());
		assertFalse(current.hasDraft());
		current.close();
		// A former version is opened by its sequence number, here 1.
		Entity first = sSession.entityOpen(EntityIdKind.INTERNAL, id, 1, EntityAccess.OPEN_READ_ONLY, null);
		assertEquals("Version one", first.getProperties().get("sys:Title").getValue(String.class));
		first.close();
		plan.close();
	}

	@Test
	void entityInfoForSeveralIds() throws Exception
	{
		Entity plan = commitNew(EntityType.CLASS, "PlanClass", null, "Plan");
		Entity folder = commitNew(EntityType.FOLDER, "CaseFolder", plan, "Folder");
		Entity letter = commitNew(EntityType.DOCUMENT, "LetterDocument", folder, "Letter");

		// Stubs come back in the order of the requested ids.
		IReadOnlyList<EntityStub> stubs = sSession.entityGetInfo(EntityIdKind.INTERNAL, List.of(folder.getId(), letter.getId()));
		assertEquals(2, stubs.size());
		assertEquals(EntityType.FOLDER, stubs.get(0).getType());
		assertEquals("Folder", stubs.get(0).getProperties().get("sys:Title").getValue(String.class));
		assertEquals(EntityType.DOCUMENT, stubs.get(1).getType());
		assertEquals(folder.getId(), stubs.get(1).getParent().getId());
		assertEquals(List.of("CaseFolder", "LetterDocument"), List.of(stubs.get(0).getSubEntityTemplateIds().get(0),
				stubs.get(0).getSubEntityTemplateIds().get(1)));

		// The same lookup also works by full classification code and gives back the internal id.
		stubs = sSession.entityGetInfo(EntityIdKind.CLASSIFICATION_CODE, List.of(letter.getClassificationCode()));
		assertEquals(letter.getId(), stubs.get(0).getId());
		plan.close();
		folder.close();
		letter.close();
	}

	@Test
	void entityInfoInTheSessionsIdFormat() throws Exception
	{
		IASessionOptions options = StandIn.options("alice", "alice-secret", AuthenticationType.LOCAL_CREDENTIALS);
		options.setEntityIdType(EntityIdType.ID192);
		options.setEntityIdEncoding(EntityIdEncoding.BASE64);
		IASession session = new IASession();
		session.open(sStandIn.url(), options);
		session.authenticate();
		Entity plan = session.entityCreate(EntityType.CLASS, "PlanClass", null);
		plan.getProperties().get("sys:Title").setValue(String.class, "Short ids");
		plan.commit();
		EntityStub stub = session.entityGetInfo(EntityIdKind.INTERNAL, List.of(plan.getId())).get(0);
		// 192 bits are 24 bytes, and 24 bytes in Base64 are 32 characters with no padding.
		assertEquals(32, stub.getId().length());
		assertEquals(EntityIdType.ID192, stub.getIdType());
		assertEquals(EntityIdEncoding.BASE64, stub.getIdEncoding());
		plan.close();
		session.close();
	}

	@Test
	void mistakesTheClientChecks() throws Exception
	{
		// An empty template name is refused by the client before any request.
		assertThrows(IAClientException.class, () -> sSession.entityCreate(EntityType.FOLDER, "", (Entity) null));

		Entity plan = commitNew(EntityType.CLASS, "PlanClass", null, "Plan");
		Entity folder = sSession.entityCreate(EntityType.FOLDER, "CaseFolder", plan);
		// "ELEVEN CHAR" has 11 characters and is refused; "TEN CHARS!" has 10 and is accepted, so
		// case:Code takes at most ten.
		assertThrows(IAClientException.class, () -> folder.getProperties().get("case:Code").setValue(String.class, "ELEVEN CHAR"));
		folder.getProperties().get("case:Code").setValue(String.class, "TEN CHARS!");
		// The folder is closed without a commit, so nothing of it is stored.
		folder.close();
		plan.close();
	}
}
