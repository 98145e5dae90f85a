/*
 * Exercises the client's object model with no server answering: a session opens against a
 * listening socket made here, and its first channel and a stub entity built on that session back
 * every property, ACL and retention object below. Helpers wrap ReadProperty records, built from a
 * type, flag bits and string values, in ReadOnlyProperty or Property on an Entity of a chosen
 * access mode. Refusals are compared by full message text formatted from the client's resource
 * bundle, so changing a bundle string or its arguments changes what passes. The static session,
 * channel and stub are shared by all tests and closed once after them.
 */
package com.renlador.imisarc.client;

import static com.renlador.imisarc.client.G1XmlTraffic.ReadProperty.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renlador.util.IReadOnlyList;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Value rules of properties, ACL entries, retention entries and audit queries, on objects built
 * in the package without a server. An entity that is not initialized (initialize() reads it from
 * the server) has no modification flags, so only the rules decided before an object marks its
 * entity modified are reached here.
 */
class ObjectModelRulesTest
{
	/**
	 * Nothing in this test accepts on this socket; it only gives the session an address to open
	 * against.
	 */
	private static ServerSocket sPeer;
	private static IASession sSession;
	private static IAServerChannel sChannel;
	/**
	 * Shared stub for read-only properties and retention entries whose state is never changed; the
	 * retention test builds its own stub where it opens retention.
	 */
	private static AbstractEntityStub sStub;

	@BeforeAll
	static void offlineObjects() throws Exception
	{
		// Entities need an open channel and a session context: open against a socket made here.
		sPeer = new ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"));
		sSession = new IASession();
		sSession.open("127.0.0.1", sPeer.getLocalPort());
		// Takes the first cluster node, so this relies on open having produced at least one node
		// for a single address.
		sChannel = sSession.getClusterNodes().get(0).getServerChannel();
		// No authentication runs here, so the context is set by hand before any Entity is built on
		// the channel.
		sSession.setContext(new IASessionContext(sChannel));
		sStub = new AbstractEntityStub(sSession, EntityIdKind.NONE, "", new G1XmlTraffic.EntityInfo(), ".", "/", "-");
	}

	@AfterAll
	static void close() throws Exception
	{
		sSession.close();
		sPeer.close();
	}

	private static String text(String key, Object... args)
	{
		// The bundle text is a MessageFormat pattern: ERR_PROPERTY_VALUESTRING with the argument
		// 10 gets the limit put into the message.
		return MessageFormat.format(IACResourceBundle.getInstance().getString(key), args);
	}

	private static void assertRefused(String key, Executable call, Object... args)
	{
		// assertThrows also accepts a subclass of IAClientException, but the whole formatted
		// message must match, so the right type with another key's text still fails.
		assertEquals(text(key, args), assertThrows(IAClientException.class, call).getMessage());
	}

	private static <T> List<T> list(IReadOnlyList<T> values)
	{
		// Copies through forEach so that assertEquals can compare the result with a List.of value.
		List<T> result = new ArrayList<>();
		values.forEach(result::add);
		return result;
	}

	private static G1XmlTraffic.ReadProperty data(PropertyType type, long flags, String... values)
	{
		// Name "p", the given flags, every other field null; values go into mValues afterwards,
		// one ReadPropertyValue per string in order, and no strings leave an empty array.
		G1XmlTraffic.ReadProperty p = new G1XmlTraffic.ReadProperty(type, "p", null, null, flags, null, null, null);
		p.mValues = Arrays.stream(values).map(G1XmlTraffic.ReadPropertyValue::new).toArray(G1XmlTraffic.ReadPropertyValue[]::new);
		return p;
	}

	private static ReadOnlyProperty property(PropertyType type, String... values)
	{
		// Flags are zero, so the property is neither read-only nor multi-value by its bits.
		return new ReadOnlyProperty(sStub, data(type, 0L, values));
	}

	private static Entity entity(EntityAccess mode)
	{
		Calendar now = Calendar.getInstance();
		// One Calendar stands for all three time stamps; only the access mode differs between the
		// entities the tests build.
		return new Entity(sChannel, EntityType.DOCUMENT, mode, 1L, null, EntityIdKind.NONE, "", "t",
				now, now, now, 0L, 0L, 0L, null, null, ".", "/", "-");
	}

	@Test
	void valuesReadAsTheClassOfTheirType()
	{
		// Unsigned types read as the next wider class, so their whole range fits.
		assertEquals(Short.valueOf((short) 255), property(PropertyType.UINT8, "255").getValue(Short.class));
		// 4294967295 is above Integer.MAX_VALUE, which is why UINT32 reads as Long.
		assertEquals(Long.valueOf(4294967295L), property(PropertyType.UINT32, "4294967295").getValue(Long.class));
		assertEquals(new BigInteger("18446744073709551615"), property(PropertyType.UINT64, "18446744073709551615").getValue(BigInteger.class));
		assertEquals(new BigDecimal("12.34"), property(PropertyType.DECIMAL2, "12.34").getValue(BigDecimal.class));
		assertEquals(PropertyType.FILE, property(PropertyType.FILE).getType());
		// Multi-values come back in order; getValue is the first, or null with none.
		ReadOnlyProperty flags = property(PropertyType.BOOL, "true", "0", "1");
		assertEquals(List.of(true, false, true), list(flags.getValues(Boolean.class)));
		assertEquals(Boolean.TRUE, flags.getValue(Boolean.class));
		assertNull(property(PropertyType.STRING10).getValue(String.class));

		// The class is checked even with no value; one bad value fails the whole list.
		assertThrows(IllegalArgumentException.class, () -> property(PropertyType.STRING10).getValue(Integer.class));
		// Byte is refused even for "1": the class is chosen by the type, not by whether this value
		// would fit.
		assertThrows(IllegalArgumentException.class, () -> property(PropertyType.UINT8, "1").getValue(Byte.class));
		IllegalArgumentException bad = assertThrows(IllegalArgumentException.class,
				() -> property(PropertyType.BOOL, "true", "maybe").getValues(Boolean.class));
		// The cause is the ParseException for "maybe"; the valid "true" before it does not save
		// the list.
		assertInstanceOf(ParseException.class, bad.getCause());

		// A template property (no stub) gives the raw strings and takes no other class.
		ReadOnlyProperty template = new ReadOnlyProperty(null, data(PropertyType.INT32, 0L, "42"));
		assertEquals("42", template.getValue(String.class));
		assertThrows(IllegalArgumentException.class, () -> template.getValue(Integer.class));
	}

	@Test
	void flagBitsMatchTheWireFlags()
	{
		// Map.of takes at most ten pairs, so the eleventh bit is added with put; the TreeMap keeps
		// the loop in key order.
		Map<Long, Predicate<ReadOnlyProperty>> bits = new TreeMap<>(Map.of(
				FLAGS_PUBLIC, ReadOnlyProperty::isPublic,
				FLAGS_MULTI_VALUE, ReadOnlyProperty::isMultiValue,
				FLAGS_REQUIRED, ReadOnlyProperty::isRequired,
				FLAGS_READ_ONLY, ReadOnlyProperty::isReadOnly,
				FLAGS_INHERITED, ReadOnlyProperty::isInherited,
				FLAGS_APPEND_ONLY, ReadOnlyProperty::isAppendOnly,
				FLAGS_INCLUDED_IN_AIP, ReadOnlyProperty::isIncludedInAIP,
				FLAGS_NON_EMPTY, ReadOnlyProperty::isNonEmpty,
				FLAGS_SEARCHABLE, ReadOnlyProperty::isSearchable,
				FLAGS_UNIQUE, ReadOnlyProperty::isUnique));
		bits.put(FLAGS_PICK_LIST, ReadOnlyProperty::isPickList);
		for (long set : bits.keySet()) {
			ReadOnlyProperty p = new ReadOnlyProperty(sStub, data(PropertyType.STRING10, set));
			for (Map.Entry<Long, Predicate<ReadOnlyProperty>> bit : bits.entrySet()) {
				// Each flag set alone must make exactly its own predicate true, so two flags
				// sharing a bit, or a predicate reading another bit, fails here; the message names
				// both bits in hex.
				assertEquals(set == bit.getKey(), bit.getValue().test(p), Long.toHexString(set) + " read by " + Long.toHexString(bit.getKey()));
			}
		}
		// Two bits give four kinds, matched by index: neither is NEVER, READ_ONLY alone
		// AFTER_CREATE, READ_ONLY_EX alone AFTER_CHECK_IN, both ALWAYS.
		long[] kinds = {0L, FLAGS_READ_ONLY, FLAGS_READ_ONLY_EX, FLAGS_READ_ONLY | FLAGS_READ_ONLY_EX};
		for (int i = 0; i < kinds.length; i++) {
			assertEquals(List.of(PropertyReadOnlyKind.NEVER, PropertyReadOnlyKind.AFTER_CREATE, PropertyReadOnlyKind.AFTER_CHECK_IN,
					PropertyReadOnlyKind.ALWAYS).get(i), new ReadOnlyProperty(sStub, data(PropertyType.STRING10, kinds[i])).getReadOnlyKind());
		}
		G1XmlTraffic.ReadProperty inherited = data(PropertyType.STRING10, 0L);
		// The inherited-values mark lives in mRuntimeFlags, apart from the flags passed to data.
		inherited.mRuntimeFlags = RUNTIME_FLAGS_VALUES_INHERITED;
		assertTrue(new ReadOnlyProperty(sStub, inherited).areValuesInherited());
		assertFalse(property(PropertyType.STRING10).areValuesInherited());
	}

	@Test
	void writesAreRefusedBeforeAnyChange() throws Exception
	{
		Entity open = entity(EntityAccess.OPEN_READ_WRITE);
		Property text = new Property(open, data(PropertyType.STRING10, 0L, "old"));
		// Limits count UTF-8 bytes, per value: six 'é' are 12 bytes.
		assertRefused("ERR_PROPERTY_VALUESTRING", () -> text.setValues(String.class, List.of("ok", "éééééé")), 10);
		assertThrows(IllegalArgumentException.class, () -> text.setValue(Integer.class, 1));
		assertRefused("ERR_PROPERTY_VALUEREFERENCE",
				() -> new Property(open, data(PropertyType.ENTITY_REFERENCE, 0L)).setValue(String.class, "not-an-id"));
		// Clearing is refused with ERR_PROPERTY_NOTINHERITED for a property whose data carries no
		// inherited mark.
		assertRefused("ERR_PROPERTY_NOTINHERITED", () -> text.clear(false));

		long ro = FLAGS_READ_ONLY;
		// The entity's access mode refuses edit even though this property has no read-only flag.
		assertRefused("ERR_ENTITY_READONLY", () -> new Property(entity(EntityAccess.OPEN_READ_ONLY), data(PropertyType.STRING10, 0L)).edit());
		assertRefused("ERR_PROPERTY_READONLY", () -> new Property(open, data(PropertyType.STRING10, ro)).edit());
		// A new entity may still set its read-only properties.
		Property created = new Property(entity(EntityAccess.CREATE), data(PropertyType.STRING10, ro, "a", "b"));
		created.edit();
		// Both values given in data survive edit on a created entity.
		assertEquals(2, created.valueCount());
		assertEquals(List.of("a", "b"), list(created.getValues(String.class)));
	}

	@Test
	void aclValuesCarryScopeAndRights() throws Exception
	{
		// The writer's value bits are what the reader decodes.
		G1XmlTraffic.WriteACLEntry allow = new G1XmlTraffic.WriteACLEntry("p", ACLEntrySubjectType.DIRECTORY_ENTITY, "alice",
				ACLEntryScope.EXPLICIT_ALLOW, -1L, null, null);
		// Rights of -1 are cut to the low 58 bits, bits 58 to 61 stay clear and EXPLICIT_ALLOW
		// sets bits 62 and 63, giving 0xC3FFFFFFFFFFFFFF.
		assertEquals(0xC3FFFFFFFFFFFFFFL, allow.getValue());
		G1XmlTraffic.WriteACLEntry deny = new G1XmlTraffic.WriteACLEntry(null, ACLEntrySubjectType.DIRECTORY_ENTITY, "bob",
				ACLEntryScope.EXPLICIT_DENY, 5L, null, null);
		// EXPLICIT_DENY leaves the top bits clear, so the value is the rights alone.
		assertEquals(5L, deny.getValue());
		ReadOnlyACLEntry read = new ReadOnlyACLEntry(new G1XmlTraffic.ReadACLEntry("p", "alice", allow.getValue()));
		assertEquals(ACLEntryScope.EXPLICIT_ALLOW, read.getScope());
		assertEquals(ReadOnlyACLEntry.RIGHTS_MASK, read.getRights());
		assertEquals(ACLEntryScope.EXPLICIT_DENY, new ReadOnlyACLEntry(new G1XmlTraffic.ReadACLEntry(null, "bob", deny.getValue())).getScope());
		// The writer takes only explicit scopes; an inherited one is refused.
		assertThrows(IllegalArgumentException.class, () -> new G1XmlTraffic.WriteACLEntry("p", ACLEntrySubjectType.DIRECTORY_ENTITY,
				"alice", ACLEntryScope.INHERITED_ALLOW, 1L, null, null));
		// Bits 58..61 belong to no scope.
		assertThrows(IllegalArgumentException.class, () -> new ReadOnlyACLEntry(new G1XmlTraffic.ReadACLEntry(null, "x", 0x0400000000000001L)));

		G1XmlTraffic.ReadACLEntry inheritedData = new G1XmlTraffic.ReadACLEntry(null, "carol", 0x4000000000000007L);
		inheritedData.mInherited = true;
		inheritedData.mFlags = ReadOnlyACLEntry.mNonInheritable;
		// Bit 62 alone, with mInherited set, reads as INHERITED_DENY, so the scope depends on both
		// the value bits and the inherited field.
		assertEquals(ACLEntryScope.INHERITED_DENY, new ReadOnlyACLEntry(inheritedData).getScope());
		// mNonInheritable in mFlags makes the read-only entry report no propagation.
		assertFalse(new ReadOnlyACLEntry(inheritedData).isPropagated());
		ACLEntry inherited = new ACLEntry(entity(EntityAccess.OPEN_READ_WRITE), inheritedData);
		// Each of the three changes is refused for an inherited entry, including delete.
		assertRefused("ERR_ACLENTRY_INHERITED", () -> inherited.setRights(1L));
		assertRefused("ERR_ACLENTRY_INHERITED", () -> inherited.setValidTo(Calendar.getInstance()));
		assertRefused("ERR_ACLENTRY_INHERITED", inherited::delete);
		// A server before 9.10 (this channel has no version yet) always propagates.
		assertTrue(inherited.isPropagated());
	}

	@Test
	void retentionScopeAndFilterComeFromTheScopeBits() throws Exception
	{
		G1XmlTraffic.EntityId id = new G1XmlTraffic.EntityId(EntityIdKind.INTERNAL, "x");
		RetentionEntry policy = new RetentionEntry(sStub, new G1XmlTraffic.ReadRetentionData(0x40000005,
				G1XmlTraffic.ReadRetentionData.FLAGS_EFFECTIVE, id));
		assertEquals(RetentionEntryType.POLICY, policy.getType());
		assertEquals(RetentionEntryScope.ALLOW, policy.getScope());
		assertEquals(EnumSet.of(RetentionEntryFilter.CLASSES, RetentionEntryFilter.DOCUMENTS), policy.getFilter());
		assertTrue(policy.isEffective());
		assertFalse(policy.isInherited());
		RetentionEntry denied = new RetentionEntry(sStub, new G1XmlTraffic.ReadRetentionData(0x00000002,
				G1XmlTraffic.ReadRetentionData.FLAGS_INHERITED, id));
		assertEquals(RetentionEntryScope.DENY, denied.getScope());
		assertEquals(EnumSet.of(RetentionEntryFilter.FOLDERS), denied.getFilter());
		assertTrue(denied.isInherited());
		assertFalse(denied.isEffective());

		// Bit 31 makes a HOLD, which has no scope or filter, so reading them is refused as well as
		// writing.
		RetentionEntry hold = new RetentionEntry(sStub, new G1XmlTraffic.ReadRetentionData(0x80000000, 0L, id));
		assertEquals(RetentionEntryType.HOLD, hold.getType());
		assertRefused("ERR_RETENTIONENTRY_HOLD", hold::getScope);
		assertRefused("ERR_RETENTIONENTRY_HOLD", hold::getFilter);
		assertRefused("ERR_RETENTIONENTRY_HOLD", () -> hold.setScope(RetentionEntryScope.ALLOW));

		// Changes need the retention open for writing (a server round trip): closed, then read-only.
		AbstractEntityStub stub = new AbstractEntityStub(sSession, EntityIdKind.NONE, "", new G1XmlTraffic.EntityInfo(), ".", "/", "-");
		RetentionEntry entry = new RetentionEntry(stub, new G1XmlTraffic.ReadRetentionData(0x40000000, 0L, id));
		assertRefused("ERR_ENTITYSTUB_RETENTIONCLOSED", () -> entry.setScope(RetentionEntryScope.DENY));
		assertRefused("ERR_ENTITYSTUB_RETENTIONCLOSED", stub::getRetentionEntries);
		// Setting the entries, even an empty map, moves the stub from closed to read-only, so the
		// next refusals carry the other key.
		stub.setRetentionEntries(Map.of());
		assertRefused("ERR_ENTITYSTUB_RETENTIONREADONLY", () -> entry.setFilter(Set.of()));
		assertRefused("ERR_ENTITYSTUB_RETENTIONREADONLY",
				() -> stub.addStubRetentionEntry("x", RetentionEntryType.POLICY, RetentionEntryScope.ALLOW, Set.of()));
	}

	@Test
	void auditQueryCountsOnlyTheCriteriaOfItsScopes()
	{
		AuditQuery q = new AuditQuery();
		assertFalse(q.isValid());
		q.getUserNames().add("bob");
		// A new query's session scope is ADDRESSES, so criteria of another scope are ignored when
		// judging validity.
		assertFalse(q.isValid(), "user names do not count while the scope is ADDRESSES");
		q.setSessionScope(AuditQuery.SessionParamsScope.USER_NAMES);
		assertTrue(q.isValid());

		AuditQuery range = new AuditQuery();
		range.setSessionQueryType(AuditQuery.QueryParamsType.RANGE);
		range.getAddresses().add("10.0.0.1/32");
		range.setAddressFrom("");
		// For RANGE the address list is ignored and an empty bound does not count.
		assertFalse(range.isValid(), "a list does not count for RANGE, nor an empty bound");
		range.setAddressTo("10.0.0.9/32");
		// One non-empty bound is enough for a RANGE to make the query valid.
		assertTrue(range.isValid());

		AuditQuery events = new AuditQuery();
		events.setObjectScope(AuditQuery.ObjectParamsScope.EVENT_IDS);
		events.getObjectIds().add("x");
		assertFalse(events.isValid(), "object ids do not count while the scope is EVENT_IDS");
		events.setEventIdQueryType(AuditQuery.QueryParamsType.RANGE);
		// With the event-id scope, a RANGE with only its upper bound set makes the query valid.
		events.setEventIdTo(5);
		assertTrue(events.isValid());

		AuditQuery dated = new AuditQuery();
		// Cloned so that adding a day does not change the shared constant.
		Calendar late = (Calendar) AuditQuery.MAX_DATETIME.clone();
		late.add(Calendar.DAY_OF_MONTH, 1);
		dated.setDateTo(late);
		assertTrue(dated.isValid());
		// The setter clamps a later date to MAX_DATETIME and stores a copy, not the shared object.
		assertEquals(AuditQuery.MAX_DATETIME, dated.getDateTo(), "clamped to the latest time stamp");
		assertNotSame(AuditQuery.MAX_DATETIME, dated.getDateTo(), "a copy of the shared bound");
	}
}
