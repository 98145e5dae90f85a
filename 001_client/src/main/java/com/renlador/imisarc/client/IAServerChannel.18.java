package com.renlador.imisarc.client;

import com.renlador.IAutoCloseable;
import com.renlador.annotation.NotNull;
import com.renlador.annotation.Nullable;
import com.renlador.util.Convert;
import com.renlador.util.IReadOnlyList;
import com.renlador.util.Pair;
import com.renlador.util.ReadOnlyArrayList;
import com.renlador.util.XmlConvert;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import javax.security.auth.login.LoginException;

/**
 * Sends G1 requests for entity operations over one channel and applies the responses to Entity
 * objects. Request/response exchanges are serialized on mGuard.
 */
class IAServerChannel implements IAutoCloseable {

	private final Object mGuard = new Object();

	private IAClientLogger mLog;

	private IASession mParent;
	private ServerVersion mServerVersion;

	private Map<String, Object> mProperties;

	private ArrayList<WeakReference<Entity>> mEntities;


	private boolean mAuditLogSupported;

	/**
	 * Requires server 9.9 or later. The sequence, if given, must fit an unsigned 16-bit value.
	 */
	G1XmlTraffic.EntityId entityCheckOut(EntityIdKind idKind, @NotNull String id, @Nullable Integer sequence) throws LoginException, IAClientException, IOException {
		G1XmlTraffic.EntityId result = null;
		mLog.entering(getClass().getName(), "entityCheckOut", new Object[]{idKind, id});

		try {
			// An unauthenticated channel is opened first, and an open failure is rethrown as
			// ERR_SRVCHAN_CONNAUTH.
			if (!isAuthenticated()) {
				try {
					connectionOpen();
				} catch (IAClientException e) {
					throw new IAClientException("ERR_SRVCHAN_CONNAUTH", e);
				}
			}
			// Holding mGuard across the write and the read keeps each response paired with its own
			// request on the shared channel.
			synchronized (this.mGuard) {

				// Check that the server version supports check-out
				if (ServerVersion.VER_9_9.ordinal() > mServerVersion.ordinal()) {
					throw new IAClientException("ERR_OPERATION_INVVER", "9.9");
				}

				// for internal id we must determine format!!
				EntityIdType idType = mParent.getOptions().getEntityIdType();
				EntityIdEncoding idEncoding = mParent.getOptions().getEntityIdEncoding();
				// An internal id carries its own format, which replaces the session's default type
				// and encoding for this request.
				if (EntityIdKind.INTERNAL == idKind) {
					Pair<EntityIdType, EntityIdEncoding> format = Entity.getIdFormat(id);
					idType = format.getFirst();
					idEncoding = format.getSecond();
				}

				// Validate sequence value
				if (null != sequence) {
					// Accepts 0 to 65535, the unsigned 16-bit range (32767 * 2 + 1 = 65535). So
					// 65535 passes, while 65536 or -1 raise ERR_SRVCHAN_INV_SEQUENCE before
					// anything is sent.
					if (0 > sequence || (int) Short.MAX_VALUE * 2 + 1 < sequence) { // UnSigned Int16
						throw new IAClientException("ERR_SRVCHAN_INV_SEQUENCE", sequence);
					}
				}

				try {
					// Write the request
					writeG1Request(new G1XmlTraffic.EntityCheckOutReq(idKind, id, idType, idEncoding, sequence, getG1AuditTrailMessage(mParent.getAuditLog())));
				} finally {
					// The reset sits in finally so an audit message is used for one request only,
					// even when the write throws. It is skipped when the server has no audit log
					// support.
					if (mAuditLogSupported) {
						this.mParent.getAuditLog().reset();
					}
				}

				G1XmlTraffic.EntityCheckOutRsp response = (G1XmlTraffic.EntityCheckOutRsp) readG1Response(G1XmlTraffic.EntityCheckOutRsp.class);

				result = response.getEntityId();
			}
		} finally {
			mLog.exiting(getClass().getName(), "entityCheckOut", result);
		}
		return result;
	}

	/**
	 * Requires server 9.9 or later, and uses the session's default id type and encoding.
	 */
	G1XmlTraffic.EntityId entityCheckIn(EntityIdKind idKind, @NotNull String id, @NotNull Set<EntityCheckInFlags> flags, short position, String comment) throws LoginException, IAClientException, IOException {
		G1XmlTraffic.EntityId result = null;
		mLog.entering(getClass().getName(), "entityCheckIn", new Object[]{idKind, id, flags, position, comment});

		try {
			if (!isAuthenticated()) {
				try {
					connectionOpen();
				} catch (IAClientException e) {
					throw new IAClientException("ERR_SRVCHAN_CONNAUTH", e);
				}
			}
			synchronized (this.mGuard) {

				// Check that the server version supports check-in
				if (ServerVersion.VER_9_9.ordinal() > mServerVersion.ordinal()) {
					throw new IAClientException("ERR_OPERATION_INVVER", "9.9");
				}

				try {
					// Write the request
					writeG1Request(new G1XmlTraffic.EntityCheckInReq(idKind, id, flags, position, comment, mParent.getOptions().getEntityIdType(), mParent.getOptions().getEntityIdEncoding(), getG1AuditTrailMessage(mParent.getAuditLog())));
				} finally {
					if (mAuditLogSupported) {
						this.mParent.getAuditLog().reset();
					}
				}

				G1XmlTraffic.EntityCheckInRsp response = (G1XmlTraffic.EntityCheckInRsp) readG1Response(G1XmlTraffic.EntityCheckInRsp.class);

				result = response.getEntityId();
			}
		} finally {
			mLog.exiting(getClass().getName(), "entityCheckIn", result);
		}
		return result;
	}

	/**
	 * Only the parts named in the read scope are refreshed on the entity. System properties,
	 * properties and ACL entries are each replaced only when requested.
	 */
	void entityRead(@NotNull Entity entity, Entity.ReadScope what) throws IAClientException, IOException {
		mLog.entering(getClass().getName(), "entityRead", new Object[]{entity, what});

		try {
			G1XmlTraffic.EntityReadRsp response;
			synchronized (this.mGuard) {

				// There are three request shapes: before 9.8 no id formats are sent, 9.8 adds file
				// value formats, and 9.9 and later also send entity id formats.
				if (ServerVersion.VER_9_8.ordinal() > mServerVersion.ordinal()) { // PREV
					// to
					// v9.8
					writeG1Request(new G1XmlTraffic.EntityReadReq(entity.getHandle(), // Entity
							// handle
							null, // Entity ID
							what.getSystemPropertyScope(), // "Pass-thru"
							// Ids
							what.getPropertyScope(), // "Pass-thru" property Names
							what.getPropertyNames(), // Read property values
							// for the property
							// name(s) specified
							// above
							what.getACLScope())); // "Pass-thru" ACEs
				} else if (ServerVersion.VER_9_9.ordinal() > mServerVersion.ordinal()) { // PREV
					// to
					// v9.9
					writeG1Request(new G1XmlTraffic.EntityReadReq(entity.getHandle(), // Entity
							// handle
							null, // Entity ID
							what.getSystemPropertyScope(), // "Pass-thru"
							// Ids
							what.getPropertyScope(), // "Pass-thru" property Names
							what.getPropertyNames(), // Read property values
							// for the property
							// name(s) specified
							// above
							what.getACLScope(), // "Pass-thru" ACEs
							mParent.getOptions().getFileValueIdType(), mParent.getOptions().getFileValueIdEncoding()));
				} else { // v9.9+
					writeG1Request(new G1XmlTraffic.EntityReadReq(entity.getHandle(), // Entity
							// handle
							null, // Entity ID
							what.getSystemPropertyScope(), // "Pass-thru"
							// Ids
							what.getPropertyScope(), // "Pass-thru" property Names
							what.getPropertyNames(), // Read property values
							// for the property
							// name(s) specified
							// above
							what.getACLScope(), // "Pass-thru" ACEs
							this.mParent.getOptions().getEntityIdType(), this.mParent.getOptions().getEntityIdEncoding(), this.mParent.getOptions().getFileValueIdType(), this.mParent.getOptions().getFileValueIdEncoding()));
				}
				// Only the request/response exchange is held under the lock; applying the response
				// to the entity happens outside it.
				response = (G1XmlTraffic.EntityReadRsp) readG1Response(G1XmlTraffic.EntityReadRsp.class);
			}
			if (0 < what.getSystemPropertyScope().size()) {
				// Apply the returned system properties (classification code, auto child
				// classification code, archival information package, evidence records,
				// references, draft id and draft creator) to the entity

				List<G1XmlTraffic.ReadSystemProperty> systemProperties = response.getSystemProperties();
				if (null != systemProperties && 0 < systemProperties.size()) {
					for (G1XmlTraffic.ReadSystemProperty readSystemProperty : systemProperties) {
						switch (readSystemProperty.getKind()) {
							case CLASSIFICATION_CODE: {
								if (null != readSystemProperty.getValue()) {
									entity.setStubClassificationCode(readSystemProperty.getValue());
								}
								break;
							}
							case AUTO_CHILD_CLASSIFICATION_CODE: {
								boolean autoGenerated = true;
								try {
									// A value that cannot be parsed becomes an unchecked
									// RuntimeException.
									autoGenerated = XmlConvert.toBoolean(readSystemProperty.getValue());
								} catch (ParseException e) {
									throw new RuntimeException(e);
								}
								entity.setStubChildClassificationCodeGenerated(autoGenerated);
								break;
							}
							case ARCHIVAL_INFORMATIONAL_PACKAGE: {
								// A null value is decoded as an empty string rather than passed to
								// the decoder.
								entity.setArchivalInformationalPackage(Convert.base64ToBytes(null == readSystemProperty.getValue() ? "" : readSystemProperty.getValue()));
								break;
							}
							case EVIDENCE_RECORD: {
								entity.addEvidenceRecord(Convert.base64ToBytes(null == readSystemProperty.getValue() ? "" : readSystemProperty.getValue()));
								break;
							}
							case REFERENCE: {
								entity.addReferenceId(readSystemProperty.getValue());
								break;
							}
							case DRAFT_ID: {
								entity.setDraftId(readSystemProperty.getValue());
								break;
							}
							case DRAFT_CREATOR: {
								entity.setDraftCreator(readSystemProperty.getValue());
								break;
							}
							// An unknown kind aborts the read, but system properties handled
							// before it have already been applied to the entity.
							default: {
								throw new IllegalArgumentException("Invalid system property kind.");
							}
						}
					}
				}
			}
			// The "Capabilities" entry must be present; a missing entry leads to a
			// NullPointerException at the contains calls below.
			@SuppressWarnings("unchecked") Set<IASessionCapabilities> capabilities = (Set<IASessionCapabilities>) this.mProperties.get("Capabilities");
			// The entity's property map is replaced as a whole, not merged. This happens only when
			// properties were requested or import/export is available.
			if (Entity.PropertyScope.NONE != what.getPropertyScope() || capabilities.contains(IASessionCapabilities.IMPORT_EXPORT)) {
				Map<String, Property> newProperties = new TreeMap<String, Property>();
				if (Entity.PropertyScope.NONE != what.getPropertyScope()) {
					List<G1XmlTraffic.ReadProperty> properties = response.getProperties();
					if (null != properties && 0 < properties.size()) {
						for (G1XmlTraffic.ReadProperty readProperty : properties) {
							newProperties.put(readProperty.getName(), new Property(entity, readProperty));
						}
					}
				}
				// Import/export properties are put after the server's properties, so a name
				// present in both ends up with the import/export value.
				if (capabilities.contains(IASessionCapabilities.IMPORT_EXPORT)) {
					// Add the import/export properties
					for (G1XmlTraffic.ReadProperty readProperty : Entity.getImportProperties()) {
						newProperties.put(readProperty.getName(), new Property(entity, readProperty));
					}
				}
				// Set entity properties
				entity.setProperties(newProperties);
			}
			if (0 < what.getACLScope().size()) {
				List<G1XmlTraffic.ReadACLEntry> aclEntries = response.getACLEntries();
				// Entries are grouped per (subject type, subject) pair, keeping server order
				// within each group.
				Map<Pair<ACLEntrySubjectType, String>, List<ACLEntry>> newACLEntries = new TreeMap<Pair<ACLEntrySubjectType, String>, List<ACLEntry>>();
				if (null != aclEntries && 0 < aclEntries.size()) {
					for (G1XmlTraffic.ReadACLEntry readACLEntry : aclEntries) {
						Pair<ACLEntrySubjectType, String> key = new Pair<ACLEntrySubjectType, String>(readACLEntry.getSubjectType(), readACLEntry.getSubject());
						if (newACLEntries.containsKey(key)) {
							List<ACLEntry> subjectEntries = newACLEntries.get(key);
							subjectEntries.add(new ACLEntry(entity, readACLEntry));
						} else {
							List<ACLEntry> subjectEntries = new ArrayList<ACLEntry>(1);
							subjectEntries.add(new ACLEntry(entity, readACLEntry));
							newACLEntries.put(key, subjectEntries);
						}
					}
				}
				// Set entity ACL entries
				entity.setACLEntries(newACLEntries);
			}
		} finally {
			mLog.exiting(getClass().getName(), "entityRead");
		}
	}

	/**
	 * Sends only modified system properties, properties and non-inherited ACL entries, so
	 * unchanged data is not written.
	 */
	void entityWrite(@NotNull Entity entity) throws IAClientException, IOException {
		mLog.entering(getClass().getName(), "entityWrite", entity);

		try {
			// Determine version
			int version = (ServerVersion.VER_9_8.ordinal() > mServerVersion.ordinal()) ? 1 : 2;

			// Build the request
			G1XmlTraffic.EntityWriteReq request = new G1XmlTraffic.EntityWriteReq(version, entity.getHandle());

			// Add dirty system properties only
			List<G1XmlTraffic.WriteSystemProperty> dirtySystemProperties = new ArrayList<G1XmlTraffic.WriteSystemProperty>();
			if (entity.isClassificationCodeModified()) {
				dirtySystemProperties.add(new G1XmlTraffic.WriteSystemProperty(G1XmlTraffic.SystemPropertyKind.CLASSIFICATION_CODE, entity.getClassificationCode()));

			}
			if (entity.isChildClassificationCodeGeneratedModified()) {
				dirtySystemProperties.add(new G1XmlTraffic.WriteSystemProperty(G1XmlTraffic.SystemPropertyKind.AUTO_CHILD_CLASSIFICATION_CODE, XmlConvert.toString(entity.isChildClassificationCodeGenerated())));
			}
			if (0 < dirtySystemProperties.size()) {
				request.setSystemProperties(dirtySystemProperties);
			}

			// Add dirty properties only
			List<G1XmlTraffic.WriteProperty> dirtyProperties = new ArrayList<G1XmlTraffic.WriteProperty>();
			for (Map.Entry<String, Property> entry : entity.getProperties().entrySet()) {
				if (entry.getValue().isModified()) {
					dirtyProperties.add(entry.getValue().getWritableData());
				}
			}
			if (0 < dirtyProperties.size()) {
				request.setProperties(dirtyProperties);
			}

			// Add non-inherited dirty aces
			List<G1XmlTraffic.WriteACLEntry> dirtyACLEntries = new ArrayList<G1XmlTraffic.WriteACLEntry>();
			for (Map.Entry<Pair<ACLEntrySubjectType, String>, List<ACLEntry>> entry : entity.getACLEntries().entrySet()) {
				for (ACLEntry aclEntry : entry.getValue()) {
					// Inherited entries are never written back; only entries of other scopes with
					// state NEW, MODIFIED or DELETED are sent.
					if (ACLEntryScope.INHERITED_DENY == aclEntry.getScope() || ACLEntryScope.INHERITED_ALLOW == aclEntry.getScope()) {
						// Skip inherited ace
					} else {
						switch (aclEntry.getState()) {
							case NEW: {
								// This case falls through on purpose. A new entry with rights
								// continues into the MODIFIED/DELETED branch and is written. A new
								// entry with no rights stops here and is never sent.
								if (0x00000000L == aclEntry.getRights()) {
									// Do not write new aces without rights.
									break;
								}
							}
							case MODIFIED:
							case DELETED: {
								dirtyACLEntries.add(aclEntry.getWritableData());
								break;
							}
							default:
								break;
						}
					}
				}
			}
			if (0 < dirtyACLEntries.size()) {
				request.setACLEntries(dirtyACLEntries);
			}

			// Make the request
			synchronized (this.mGuard) {
				// Write the request
				writeG1Request(request);
				// Read the response
				G1XmlTraffic.EntityWriteRsp response = (G1XmlTraffic.EntityWriteRsp) readG1Response((Class<G1XmlTraffic.EntityWriteRsp>) (G1XmlTraffic.EntityWriteRsp.class));
			}

			// Reset dirty status upon success
			entity.setModified(false);
		} finally {
			mLog.exiting(getClass().getName(), "entityWrite");
		}
	}

	@Nullable byte[] entityCommit(@NotNull Entity entity) throws IAClientException, IOException {
		byte[] result = null;
		mLog.entering(getClass().getName(), "entityCommit", entity);

		try {
			G1XmlTraffic.EntityCommitRsp response;
			synchronized (this.mGuard) {
				try {
					// Write the request
					writeG1Request(new G1XmlTraffic.EntityCommitReq(entity.getHandle(), entity.getIdType(), entity.getIdEncoding(), getG1AuditTrailMessage(this.mParent.getAuditLog())));
				} finally {
					if (mAuditLogSupported) {
						this.mParent.getAuditLog().reset();
					}
				}

				response = (G1XmlTraffic.EntityCommitRsp) readG1Response(G1XmlTraffic.EntityCommitRsp.class);
			}
			// Committed entity becomes opened read-only
			entity.setMode(EntityAccess.OPEN_READ_ONLY);
			// The server issues a new handle for the committed entity; later calls must use it
			// instead of the old one.
			entity.setHandle(response.getHandle());
			// Update entity data with committed status/information, so
			// that it is available right after commit()
			entity.setData(new G1XmlTraffic.EntityInfo(entity.getType(), response.getEntityId().getValue(), entity.getIdType(), entity.getIdEncoding(), entity.getTemplateId(), response.created(), response.modified(), response.accessed(), response.getEffectiveRights(), response.getFlags(), response.subEntityCount(), response.getSubEntityTemplateIds(), response.getSequence()));
			String log = (null == response.getReport()) ? null : response.getReport().getBodyAsText();
			// A missing or empty report yields null rather than an empty array; otherwise the
			// report text is returned as UTF-8 bytes.
			result = ((null != log) && (0 != log.length())) ? log.getBytes("UTF-8") : null;
		} finally {
			mLog.exiting(getClass().getName(), "entityCommit", result);
		}
		return result;
	}

	void entityClose(@NotNull Entity entity) throws IAClientException, IOException {
		mLog.entering(getClass().getName(), "entityClose", entity);

		try {
			// Remove from entities list
			synchronized (this.mGuard) {
				// The list is searched from the end by reference identity, and only the first
				// match is removed. Cleared weak references are left in place.
				for (int i = this.mEntities.size() - 1; 0 <= i; --i) {
					WeakReference<Entity> obj = this.mEntities.get(i);
					Entity e = obj.get();
					if (null != e && e == entity) {
						this.mEntities.remove(i);
						break;
					}
				}
			}

			// The entity is already gone from the local list, so a disconnected channel only skips
			// the server-side close.
			if (!isConnected()) {
				// Not connected - nothing to release on the server.
				return;
			}

			long handle = entity.getHandle();
			synchronized (this.mGuard) {
				// Write the request
				writeG1Request(new G1XmlTraffic.EntityCloseReq(handle));
				// Read the response
				readG1Response(G1XmlTraffic.EntityCloseRsp.class);
			}
		} finally {
			mLog.exiting(getClass().getName(), "entityClose");
		}
	}

	// Entity Stub and Property queries

	@NotNull IReadOnlyList<EntityStub> entityGetInfo(EntityIdKind idKind, @NotNull Collection<String> ids, String subject, @NotNull Set<EntityQueryScope> scope) throws LoginException, IAClientException, IOException {
		IReadOnlyList<EntityStub> result = null;
		mLog.entering(getClass().getName(), "entityGetInfo", new Object[]{idKind, ids});

		try {
			if (!isAuthenticated()) {
				try {
					connectionOpen();
				} catch (IAClientException e) {
					throw new IAClientException("ERR_SRVCHAN_CONNAUTH", e);
				}
			}

			// A LinkedHashSet drops duplicate ids while keeping their order, so each id is
			// requested once.
			Set<String> entityIds = new LinkedHashSet<String>(ids);
			// for internal id we must determine format!!
			EntityIdType idType = this.mParent.getOptions().getEntityIdType();
			EntityIdEncoding idEncoding = this.mParent.getOptions().getEntityIdEncoding();
			if (EntityIdKind.INTERNAL == idKind) {
				// With INTERNAL ids the format is taken from the first id and applied to all of
				// them. The collection must not be empty, or next() throws NoSuchElementException.
				Pair<EntityIdType, EntityIdEncoding> format = Entity.getIdFormat(ids.iterator().next()); // INFO : Entity ids with homogeneous format expected
				idType = format.getFirst();
				idEncoding = format.getSecond();
			}
			G1XmlTraffic.EntityInfoRsp response;
			synchronized (this.mGuard) {
				// File value id type/encoding are sent from v9.8 on
				if (ServerVersion.VER_9_8.ordinal() > mServerVersion.ordinal()) {
					// Write the request
					writeG1Request(new G1XmlTraffic.EntityInfoReq(idKind, entityIds, idType, idEncoding, subject, scope));
				} else {
					// Write the request
					writeG1Request(new G1XmlTraffic.EntityInfoReq(idKind, entityIds, idType, idEncoding, this.mParent.getOptions().getFileValueIdType(), this.mParent.getOptions().getFileValueIdEncoding(), subject, scope));
				}
				// Read the response
				response = (G1XmlTraffic.EntityInfoRsp) readG1Response(G1XmlTraffic.EntityInfoRsp.class);
			}
			Map<Long, AbstractEntityStub> queriedEntities = new TreeMap<Long, AbstractEntityStub>();
			for (G1XmlTraffic.EntityInfo entityInfo : response.getEntities()) {
				// The constructed stub itself is not kept; only what ends up in queriedEntities is
				// used below.
				new AbstractEntityStub(this.mParent, null, entityInfo, (String) this.mProperties.get("ClassHierarchyDelimiter"), (String) this.mProperties.get("FolderHierarchyDelimiter"), (String) this.mProperties.get("DocumentHierarchyDelimiter"), idKind, queriedEntities);
			}
			List<EntityStub> entityStubs = new ArrayList<EntityStub>();
			// Results follow the ascending Long keys of queriedEntities, not the order of ids.
			// Stubs whose key matches none of the requested ids are left out.
			for (Map.Entry<Long, AbstractEntityStub> entry : queriedEntities.entrySet()) {
				AbstractEntityStub entity = entry.getValue();
				switch (idKind) {
					case INTERNAL:
					case CLASSIFICATION_CODE: {
						String key = (EntityIdKind.INTERNAL == idKind) ? entity.getStubId() : entity.getStubClassificationCode();
						for (String id : ids) {
							if (key.equals(id)) {
								entityStubs.add(new EntityStub(entity));
								break;
							}
						}
						break;
					}
					case EXTERNAL: {
						ReadOnlyProperty property = entity.getStubProperties().get("sys:ExternalIds");
						if (null != property) {
							IReadOnlyList<String> externalIds = property.getValues(String.class);
							boolean finish = false;
							// The finish flag breaks out of both loops, so an entity is added at
							// most once even when several of its external ids match.
							for (String key : externalIds) {
								for (String id : ids) {
									if (key.equals(id)) {
										entityStubs.add(new EntityStub(entity));
										// Done with current entity
										finish = true;
										break;
									}
								}
								if (finish) {
									break;
								}
							}
						}
						break;
					}
					default:
						break;
				}
			}
			result = new ReadOnlyArrayList<EntityStub>(entityStubs);
		} finally {
			mLog.exiting(getClass().getName(), "entityGetInfo", result);
		}
		return result;
	}

	@Nullable byte[] entitySetStatus(EntityIdKind idKind, @NotNull String id, int status) throws LoginException, IAClientException, IOException {
		byte[] result = null;

		mLog.entering(getClass().getName(), "entitySetStatus", new Object[]{idKind, id, status});
		try {
			if (!isAuthenticated()) {
				try {
					connectionOpen();
				} catch (IAClientException e) {
					throw new IAClientException("ERR_SRVCHAN_CONNAUTH", e);
				}
			}

			G1XmlTraffic.EntitySetStatusRsp response;
			synchronized (this.mGuard) {
				try {
					// Write the request
					writeG1Request(new G1XmlTraffic.EntitySetStatusReq(idKind, id, status, getG1AuditTrailMessage(this.mParent.getAuditLog())));
				} finally {
					if (mAuditLogSupported) {
						this.mParent.getAuditLog().reset();
					}
				}

				response = (G1XmlTraffic.EntitySetStatusRsp) readG1Response(G1XmlTraffic.EntitySetStatusRsp.class);
			}

			String log = (null == response.getReport()) ? null : response.getReport().getBodyAsText();
			result = ((null != log) && (0 != log.length())) ? log.getBytes("UTF-8") : null;
		} finally {
			mLog.exiting(getClass().getName(), "entitySetStatus", result);
		}
		return result;
	}

}
