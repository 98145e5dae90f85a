package com.renlador.imisarc.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renlador.imisarc.client.plugins.IACPluginCreator;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Objects and the audit log on the stand-in server, through a session of alice.
 */
class ObjectTest
{
	private static StandIn sStandIn;
	private static IASession sSession;

	@BeforeAll
	static void start() throws Exception
	{
		sStandIn = StandIn.start();
		// Object content goes through the payload plug-in, which the client verifies against its
		// built-in keys and refuses (the stand-in's is unsigned). The tests start behind that
		// check: the jar that the stand-in serves is loaded here unverified, so the client's own
		// load finds it already loaded.
		IACPluginCreator.loadArchive(sStandIn.pluginId(), sStandIn.pluginJar(), false);
		sSession = sStandIn.open();
	}

	@AfterAll
	static void stop()
	{
		sSession.close();
		sStandIn.close();
	}

	/**
	 * Creates an object with the content and commits it; returns its id.
	 */
	private static String store(byte[] content) throws Exception
	{
		IAObject object = sSession.objectCreate("DOCS", "application/octet-stream");
		try (OutputStream out = object.getOutputStream()) {
			out.write(content);
		}
		object.commit();
		object.close();
		return object.getId();
	}

	private static byte[] load(String id) throws Exception
	{
		IAObject object = sSession.objectOpen(id, IAObjectAccess.READ);
		try (InputStream in = object.getInputStream()) {
			return in.readAllBytes();
		}
		finally {
			object.close();
		}
	}

	@Test
	void writeCommitAndReadBackInSeveralChunks() throws Exception
	{
		byte[] content = new byte[300000];
		new Random(7).nextBytes(content);
		String id = store(content);
		IAObject object = sSession.objectOpen(id, IAObjectAccess.READ);
		assertEquals(content.length, object.getSize());
		assertEquals("application/octet-stream", object.getMime());
		try (InputStream in = object.getInputStream()) {
			in.readNBytes(10);
		}
		// A new stream after the first was closed reads from the start.
		assertArrayEquals(content, object.getInputStream().readAllBytes());
		object.close();
		assertArrayEquals(content, load(id));
	}

	@Test
	void seekAndTruncate() throws Exception
	{
		String id = store("0123456789".getBytes(StandardCharsets.US_ASCII));
		IAObject object = sSession.objectOpen(id, IAObjectAccess.READ);
		// IAObject streams seek only where they need to; the channel's seek is used directly.
		assertEquals(7, object.getServerChannel().objectSeek(object.getHandle(), -3, SeekOrigin.FORIG_END));
		byte[] tail = new byte[3];
		assertEquals(3, object.getServerChannel().objectRead(object.getHandle(), tail, 0, 3));
		assertArrayEquals("789".getBytes(StandardCharsets.US_ASCII), tail);
		assertThrows(IAClientException.class, () -> object.getServerChannel().objectTruncate(object.getHandle(), 4L));
		object.close();

		// A caller truncates through the content streams of property values; they use this call.
		IAObject edit = sSession.objectOpen(id, IAObjectAccess.READ_WRITE);
		edit.getServerChannel().objectTruncate(edit.getHandle(), 4L);
		edit.commit();
		edit.close();
		assertArrayEquals("0123".getBytes(StandardCharsets.US_ASCII), load(id));
	}

	@Test
	void moveRemoveAndUnknownId() throws Exception
	{
		String id = store(new byte[] {1, 2, 3});
		sSession.objectMove(id, "ARCHIVE");
		sSession.objectRemove(id);
		IAClientException e = assertThrows(IAClientException.class, () -> sSession.objectOpen(id, IAObjectAccess.READ));
		assertTrue(messages(e).contains(IAServerErrors.getMessage(-2)), messages(e));
	}

	@Test
	void externalId() throws Exception
	{
		String id = store(new byte[] {4});
		sSession.objectSetExternalId(id, "INV-2024-0815");
		assertEquals(id, sSession.objectResolveExternalId("INV-2024-0815"));
		assertThrows(IAClientException.class, () -> sSession.objectResolveExternalId(""));
	}

	@Test
	void auditEventsAreQueried() throws Exception
	{
		AuditLog log = sSession.getAuditLog();
		log.setMessage("Created for case {0}");
		log.setArguments(List.of("C-17"));
		String id = store(new byte[] {5});
		log.setMessage("Checked");
		log.write(4711);

		AuditQuery query = new AuditQuery();
		query.setSessionScope(AuditQuery.SessionParamsScope.USER_NAMES);
		query.getUserNames().add("alice");
		query.getObjectIds().add(id);
		String report = report(query);
		assertTrue(report.contains("\t" + id + "\tCreated for case {0}\tC-17\n"), report);

		query.setObjectScope(AuditQuery.ObjectParamsScope.EVENT_IDS);
		query.getEventIds().add(4711);
		report = report(query);
		assertEquals(1, report.split("\n").length, report);
		assertTrue(report.contains("\talice\t") && report.endsWith("\t4711\t\tChecked\n"), report);
	}

	private static String report(AuditQuery query) throws Exception
	{
		try (InputStream in = sSession.auditLogQuery(query)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String messages(Throwable e)
	{
		StringBuilder result = new StringBuilder();
		for (Throwable t = e; null != t; t = t.getCause()) {
			result.append(t.getMessage()).append('\n');
		}
		return result.toString();
	}
}
