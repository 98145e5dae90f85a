package com.renlador.imisarc.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renlador.util.IReadOnlyMap;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Sub-entities, searches and the directory of the stand-in server through IASession,
 * EntityCollection and UserProfile.
 */
class CollectionDirectoryTest
{
	/**
	 * Shared by every test in the class, so tests must leave the server usable; each one closes
	 * what it opens.
	 */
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

	/** A committed class with one folder per title, the titles also in case:Number order. */
	private static Entity planWithFolders(String... titles) throws Exception
	{
		Entity plan = sSession.entityCreate(EntityType.CLASS, "PlanClass", null);
		plan.getProperties().get("sys:Title").setValue(String.class, "Plan");
		plan.commit();
		for (int i = 0; i < titles.length; i++) {
			Entity folder = sSession.entityCreate(EntityType.FOLDER, "CaseFolder", plan);
			folder.getProperties().get("sys:Title").setValue(String.class, titles[i]);
			// Numbers run from 1 in argument order, so for ("b", "d") folder b gets 1 and d gets
			// 2.
			folder.getProperties().get("case:Number").setValue(Integer.class, i + 1);
			folder.commit();
			// Only the folder is closed here; the plan is returned still open and the caller must
			// close it.
			folder.close();
		}
		return plan;
	}

	private static List<String> titles(List<EntityStub> stubs) throws Exception
	{
		List<String> result = new ArrayList<>();
		for (EntityStub stub : stubs) {
			// Titles keep the order of the stubs, so a list comparison also checks the sort order.
			result.add(stub.getProperties().get("sys:Title").getValue(String.class));
		}
		return result;
	}

	@Test
	void subEntitiesOfAFolderComeInPages() throws Exception
	{
		Entity plan = planWithFolders("b", "d", "a", "e", "c");
		// Folders only, sorted by title descending: b, d, a, e, c comes back as e, d, c, b, a.
		EntityCollection collection = sSession.getSubEntities(EntityIdKind.INTERNAL, plan.getId(),
				EnumSet.of(EntityCollection.Filter.FOLDERS), null,
				List.of(new EntityCollection.SortKey("sys:Title", EntityCollection.SortDirection.DESCENDING)), null);
		assertEquals(5, collection.count());
		assertEquals(List.of("CaseFolder"), collection.getTemplates());
		assertEquals(List.of("e", "d"), titles(collection.getPage(null, 0, 2)));
		// Asking for 10 from position 2 returns just the 3 that are left, not an error.
		List<EntityStub> rest = collection.getPage(null, 2, 10);
		assertEquals(List.of("c", "b", "a"), titles(rest));
		// The last stub, "a", sits at zero-based position 4 of the five.
		assertEquals(4, collection.indexOf(rest.get(2)));
		assertEquals(5, collection.getAccessibleCount());
		collection.close();
		plan.close();
	}

	@Test
	void searchFindsOnlyWhatMeetsTheQuery() throws Exception
	{
		Entity plan = planWithFolders("one", "two", "three", "four");
		EntityCollection found = sSession.search(EntityIdKind.INTERNAL, plan.getId(),
				EnumSet.noneOf(EntityCollection.Filter.class), null, null,
				EnumSet.of(EntityCollection.Options.RECURSIVE), "case:Number >= 2 and sys:Title ~ 'T'", null, null);
		assertEquals(List.of("two", "three"), titles(found.getPage(null, 0, 10)));
		found.close();
		plan.close();
	}

	@Test
	void groupMembersAndMembers() throws Exception
	{
		IReadOnlyMap<String, DirectoryEntity> archivists = sSession.directoryGetGroupMembers("archivists", null);
		assertEquals(2, archivists.size());
		assertEquals("Archer", archivists.get("alice").getLastName());
		assertEquals(DirectoryEntityType.USER, archivists.get("bob").getType());
		// Names of users and groups can be mixed in one request, and each result reports its own
		// type and enabled flag.
		IReadOnlyMap<String, DirectoryEntity> members = sSession.directoryGetMembers(List.of("carol", "auditors", "dave"), null);
		assertEquals(DirectoryEntityType.USER, members.get("carol").getType());
		assertTrue(members.get("carol").isEnabled());
		assertFalse(members.get("dave").isEnabled());
		assertEquals("Curator", members.get("carol").getLastName());
		assertEquals(DirectoryEntityType.GROUP, members.get("auditors").getType());
	}

	@Test
	void profileAndPasswordChange() throws Exception
	{
		IASession bob = new IASession();
		bob.open(sStandIn.url(), StandIn.options("bob", "bob-secret", AuthenticationType.LOCAL_CREDENTIALS));
		UserProfile profile = bob.directoryGetUserProfile();
		profile.setDescription("Senior clerk");
		profile.commit();
		assertEquals("Senior clerk", bob.directoryGetUserProfile().getDescription());
		// Takes the old password and then the new one, and the change only applies on the
		// following commit.
		profile.changePassword("bob-secret", "bob-renewed");
		profile.commit();
		bob.close();

		IASession renewed = new IASession();
		renewed.open(sStandIn.url(), StandIn.options("bob", "bob-renewed", AuthenticationType.LOCAL_CREDENTIALS));
		renewed.authenticate();
		renewed.close();
		IASession old = new IASession();
		old.open(sStandIn.url(), StandIn.options("bob", "bob-secret", AuthenticationType.LOCAL_CREDENTIALS));
		assertThrows(LoginException.class, old::authenticate);
		old.close();
	}

	@Test
	void mistakesTheClientChecks() throws Exception
	{
		// An empty name list is rejected by the client.
		assertThrows(IAClientException.class, () -> sSession.directoryGetMembers(List.of(), null));
		Entity plan = planWithFolders("only");
		EntityCollection collection = sSession.getSubEntities(EntityIdKind.INTERNAL, plan.getId(),
				EnumSet.noneOf(EntityCollection.Filter.class), null, null, null);
		// With one sub-entity, start index 1 is past the end and throws rather than returning an
		// empty page.
		assertThrows(IllegalArgumentException.class, () -> collection.getPage(null, 1, 1));
		collection.close();
		plan.close();
	}
}
