/*
 * Tests how stream-backed property values, file value operations, retention entries and object
 * transfer go through one open session. The server, the session and a committed plan class are set
 * up once in start() and shared by every test; each test creates its own folder or scan document
 * under that plan. The write and read helpers close each stream they are handed, so content is
 * complete before it is attached to a property or compared. Documents are usually committed and
 * closed, then reopened by id with the access the next step needs.
 */
package com.renlador.imisarc.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renlador.imisarc.client.plugins.IACPluginCreator;
import com.renlador.util.IReadOnlyList;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Stream property values (binary, file, long string), file value operations, retention entries
 * and object transfer on the stand-in server.
 */
class ValueRetentionTest
{
	/**
	 * Started once for the whole class; its plug-in archive is loaded before the session is
	 * opened.
	 */
	private static StandIn sStandIn;
	private static IASession sSession;
	/**
	 * Committed class that every test uses as the parent of the documents and folders it creates.
	 */
	private static Entity sPlan;

	@BeforeAll
	static void start() throws Exception
	{
		sStandIn = StandIn.start();
		// Object content goes through the stand-in's unsigned plug-in (see ObjectTest).
		IACPluginCreator.loadArchive(sStandIn.pluginId(), sStandIn.pluginJar(), false);
		sSession = sStandIn.open();
		// A null parent makes this a top-level class; it is committed here so that tests can
		// create entities under it.
		sPlan = sSession.entityCreate(EntityType.CLASS, "PlanClass", null);
		sPlan.commit();
	}

	@AfterAll
	static void stop()
	{
		sSession.close();
		sStandIn.close();
	}

	private static byte[] bytes(String text)
	{
		return text.getBytes(StandardCharsets.UTF_8);
	}

	private static void write(OutputStream out, String text) throws Exception
	{
		// The try-with-resources statement closes the stream even when write throws, so the caller
		// hands ownership of the stream to this method.
		try (out) {
			out.write(bytes(text));
		}
	}

	private static byte[] read(InputStream in) throws Exception
	{
		// Reads to the end of the stream, then closes it before returning.
		try (in) {
			return in.readAllBytes();
		}
	}

	/** A committed scan document with one page; closed, its id returned. */
	private static String scanWithPage(String content) throws Exception
	{
		// The scan is committed and closed, and only its id is returned, so each caller reopens it
		// with the access it needs.
		Entity scan = sSession.entityCreate(EntityType.DOCUMENT, "ScanDocument", sPlan);
		Property.FileValue page = sSession.createFileValue("text/plain", "page one");
		write(page.openDataOutputStream(false), content);
		scan.getProperties().get("scan:Pages").setValue(Property.FileValue.class, page);
		scan.commit();
		String id = scan.getId();
		scan.close();
		return id;
	}

	@Test
	void writeAndReadBackStreamValues() throws Exception
	{
		Entity scan = sSession.entityCreate(EntityType.DOCUMENT, "ScanDocument", sPlan);
		Property.BinaryValue thumbnail = sSession.createBinaryValue("image/png");
		write(thumbnail.openDataOutputStream(false), "PNG bytes");
		Property.FileValue page = sSession.createFileValue("text/plain", "page one");
		write(page.openDataOutputStream(false), "first page");
		Property.StringMaxValue text = sSession.createStringMaxValue();
		// The first stream is opened with false and starts the content afresh; the second is
		// opened with true and appends. Together they read back as "recognised text" in the
		// assertion below.
		write(text.openDataOutputStream(false), "recognised");
		write(text.openDataOutputStream(true), " text");
		// Each value is filled before it is attached, and the class token passed to setValue
		// selects the value type.
		scan.getProperties().get("scan:Thumbnail").setValue(Property.BinaryValue.class, thumbnail);
		scan.getProperties().get("scan:Pages").setValue(Property.FileValue.class, page);
		scan.getProperties().get("scan:Text").setValue(Property.StringMaxValue.class, text);
		scan.commit();
		String id = scan.getId();
		scan.close();
		// Content written under an entity that is then closed without commit is dropped.
		Entity dropped = sSession.entityOpen(id, EntityAccess.OPEN_READ_WRITE);
		write(dropped.getProperties().get("scan:Text").getValue(Property.StringMaxValue.class).openDataOutputStream(false), "dropped");
		dropped.close();

		// The check on scan:Text below shows that the "dropped" write left no trace after the
		// close without commit.
		Entity again = sSession.entityOpen(id, EntityAccess.OPEN_READ_ONLY);
		Property.BinaryValue readThumbnail = again.getProperties().get("scan:Thumbnail").getValue(Property.BinaryValue.class);
		assertEquals("image/png", readThumbnail.getContentType());
		assertArrayEquals(bytes("PNG bytes"), read(readThumbnail.openDataInputStream()));
		Property.FileValue readPage = again.getProperties().get("scan:Pages").getValue(Property.FileValue.class);
		assertEquals("page one", readPage.getDescription());
		assertArrayEquals(bytes("first page"), read(readPage.openDataInputStream()));
		assertArrayEquals(bytes("recognised text"),
				read(again.getProperties().get("scan:Text").getValue(Property.StringMaxValue.class).openDataInputStream()));
		again.close();
	}

	@Test
	void cloneAndDetachAFileValue() throws Exception
	{
		String id = scanWithPage("the page");
		Entity scan = sSession.entityOpen(id, EntityAccess.OPEN_READ_WRITE);
		// Cloning into the same property adds a second file value whose parent is the first one,
		// as the size and getParent checks below show.
		scan.getProperties().get("scan:Pages").getValue(Property.FileValue.class).clone(scan, "scan:Pages");
		scan.commit();
		scan.close();

		scan = sSession.entityOpen(id, EntityAccess.OPEN_READ_WRITE);
		IReadOnlyList<Property.FileValue> pages = scan.getProperties().get("scan:Pages").getValues(Property.FileValue.class);
		assertEquals(2, pages.size());
		assertEquals(pages.get(0), pages.get(1).getParent());
		assertArrayEquals(bytes("the page"), read(pages.get(1).openDataInputStream()));
		pages.get(1).detach();
		scan.commit();
		// After detach and commit the second page is still there at index 1; only its parent link
		// is gone.
		assertNull(scan.getProperties().get("scan:Pages").getValues(Property.FileValue.class).get(1).getParent());
		scan.close();
	}

	@Test
	void retentionEntryCommittedAndChangeAborted() throws Exception
	{
		Entity policy = sSession.entityCreate(EntityType.CLASS, "PlanClass", null);
		policy.commit();
		String policyId = policy.getId();
		policy.close();
		Entity folder = sSession.entityCreate(EntityType.FOLDER, "CaseFolder", sPlan);
		folder.commit();

		folder.openRetention(RetentionAccess.OPEN_READ_WRITE);
		folder.addRetentionEntry(policyId, RetentionEntryType.POLICY, RetentionEntryScope.ALLOW,
				EnumSet.of(RetentionEntryFilter.DOCUMENTS));
		folder.closeRetention(RetentionOperation.COMMIT);

		folder.openRetention(RetentionAccess.OPEN_READ_WRITE);
		// Entries are grouped by policy id, and each id maps to a list of entries.
		RetentionEntry entry = folder.getRetentionEntries().get(policyId).get(0);
		assertEquals(RetentionEntryScope.ALLOW, entry.getScope());
		assertEquals(EnumSet.of(RetentionEntryFilter.DOCUMENTS), entry.getFilter());
		entry.delete();
		// ABORT discards the delete, so the entry count below is still 1.
		folder.closeRetention(RetentionOperation.ABORT);

		folder.openRetention(RetentionAccess.OPEN_READ_ONLY);
		assertEquals(1, folder.getRetentionEntries().get(policyId).size());
		folder.closeRetention(RetentionOperation.ABORT);
		// Once the retention is closed, reading entries throws, so they can be read only between
		// openRetention and closeRetention.
		assertThrows(IAClientException.class, folder::getRetentionEntries);
		folder.close();
	}

	@Test
	void objectTransferredIntoAProperty() throws Exception
	{
		IAObject object = sSession.objectCreate("DOCS", "text/plain");
		object.getOutputStream().write(bytes("scanned elsewhere"));
		object.commit();
		object.close();
		String id = scanWithPage("first");

		// The object id is read after the object was closed. The transferred value is appended
		// after the existing page at index 1, and its description comes from the matching list
		// element.
		sSession.objectTransfer(EntityIdKind.INTERNAL, List.of(object.getId()), EntityIdKind.INTERNAL, id, "scan:Pages",
				List.of("transferred"));
		Entity scan = sSession.entityOpen(id, EntityAccess.OPEN_READ_ONLY);
		Property.FileValue transferred = scan.getProperties().get("scan:Pages").getValues(Property.FileValue.class).get(1);
		assertEquals("transferred", transferred.getDescription());
		assertArrayEquals(bytes("scanned elsewhere"), read(transferred.openDataInputStream()));
		scan.close();
		// The object can no longer be opened after the transfer, so the transfer moves the content
		// rather than copying it.
		assertThrows(IAClientException.class, () -> sSession.objectOpen(object.getId(), IAObjectAccess.READ));
	}
}
