package com.renlador.imisarc.client;

import com.renlador.IAutoCloseable;
import com.renlador.annotation.NotNull;
import com.renlador.annotation.Nullable;
import com.renlador.util.IReadOnlyMap;
import com.renlador.util.Pair;
import com.renlador.util.ReadOnlyTreeMap;
import com.renlador.util.XmlConvert;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import javax.security.auth.login.LoginException;

/**
 * Client side of one server connection. Every request is written and its response read inside the
 * same mGuard block, so concurrent callers cannot interleave messages and each response stays
 * paired with the request that caused it.
 */
class IAServerChannel implements IAutoCloseable {

    private final Object mGuard = new Object();

    private IAClientLogger mLog;

    private IASession mParent;
    private ServerVersion mServerVersion;

    private java.util.Map<String, Object> mProperties;

    private java.util.ArrayList<WeakReference<EntityCollection>> mEntityCollections;

    private boolean mAuditLogSupported;
    private int mMaxIOPayloadSize;

    /**
     * Changes an entity's security class and returns the server's report as UTF-8 bytes. Returns
     * null when the response has no report or the report text is empty.
     */
    @Nullable
    byte[] entitySetSecurityClass(EntityIdKind idKind,
                                  @NotNull String id,
                                  int securityClass) throws LoginException, IAClientException, IOException {
        byte[] result = null;

        mLog.entering(IAServerChannel.this.getClass().getName(), "entitySetSecurityClass",
                new Object[]{idKind, id, securityClass});
        try {

            // Opens the connection on demand. A failure is rethrown wrapped as
            // ERR_SRVCHAN_CONNAUTH, with the original exception as the cause.
            if (!isAuthenticated()) {
                try {
                    connectionOpen();
                } catch (IAClientException iacex) {
                    throw new IAClientException("ERR_SRVCHAN_CONNAUTH", iacex);
                }
            }

            G1XmlTraffic.EntitySetSecurityClassRsp response;
            synchronized (mGuard) {

                // The audit trail message is taken from the session's audit log when the request
                // is built.
                try {
                    writeG1Request(new G1XmlTraffic.EntitySetSecurityClassReq(idKind, id, securityClass,
                            getG1AuditTrailMessage(mParent.getAuditLog())));
                } finally {
                    // Runs in finally, so the audit log is cleared even if the write throws. When
                    // audit logging is not supported, the log is left as it is.
                    if (mAuditLogSupported)
                        mParent.getAuditLog().reset();
                }

                response = readG1Response(G1XmlTraffic.EntitySetSecurityClassRsp.class);
            }

            String log = null == response.getReport()
                    ? null
                    : response.getReport().getBodyAsText();

            result = (null == log || 0 == log.length())
                    ? null
                    : log.getBytes("UTF-8");
        } finally {
            mLog.exiting(IAServerChannel.this.getClass().getName(), "entitySetSecurityClass", result);
        }
        return result;
    }

    // region Collection

    @NotNull
    EntityCollection entityCollectionCreate(@Nullable EntityIdKind entityIdKind,
                                            @Nullable String entityId,
                                            @NotNull Set<EntityCollection.Filter> filter, String filterString,
                                            @Nullable Collection<EntityCollection.SortKey> sortKeys,
                                            @NotNull Set<EntityCollection.Options> options,
                                            String queryString,
                                            @Nullable Collection<String> categorizationPropertyNames, Long maxElements)
            throws LoginException, IAClientException, IOException {

        EntityCollection result = null;

        mLog.entering(IAServerChannel.this.getClass().getName(), "entityCollectionCreate",
                new Object[]{filter, filterString, sortKeys, options, entityId, queryString,
                        categorizationPropertyNames, maxElements});

        try {

            // Defaults to INTERNAL. The kind only matters when entityId is non-null, because
            // otherwise no EntityId is sent.
            if (null == entityIdKind)
                entityIdKind = EntityIdKind.INTERNAL;

            Long maxCount = null;

            G1XmlTraffic.CollectionCreateRsp response;
            synchronized (mGuard) {
                // server version >= 9.9
                if (null != categorizationPropertyNames && 0 < categorizationPropertyNames.size()) {
                    if (ServerVersion.VER_9_9.ordinal() > mServerVersion.ordinal())
                        throw new IAClientException("ERR_OPERATION_INVVER", "9.9");

                    if (!options.contains(EntityCollection.Options.CATEGORIZED)) {
                        options.add(EntityCollection.Options.CATEGORIZED);
                    }
                }

                // server version >= 9.10
                if (ServerVersion.VER_9_10.ordinal() <= mServerVersion.ordinal()) {
                    // Deferred filtering is switched on from the session options only when no
                    // element limit is given.
                    if (null == maxElements && mParent.getOptions().isDeferredCollectionFiltering()) {
                        options.add(EntityCollection.Options.DEFERRED_FILTERING);
                    }

                    maxCount = maxElements;

                    // A limit and deferred filtering never go out together. This also drops
                    // DEFERRED_FILTERING when the caller set it explicitly.
                    if (null != maxCount) {
                        options.remove(EntityCollection.Options.DEFERRED_FILTERING);
                    }
                }

                mLog.debug(this, "entityCollectionCreate", "Collection options:{0}", new Object[]{options});

                // The version checks above run before the connection is opened here. They rely on
                // whatever mServerVersion currently holds.
                if (!isAuthenticated()) {
                    try {
                        connectionOpen();
                    } catch (IAClientException iacex) {
                        throw new IAClientException("ERR_SRVCHAN_CONNAUTH", iacex);
                    }
                }

                writeG1Request(new G1XmlTraffic.CollectionCreateReq(null == entityId
                        ? null
                        : new G1XmlTraffic.EntityId(entityIdKind, entityId),
                        filter, sortKeys, options, filterString, queryString,
                        categorizationPropertyNames, maxCount));

                response = readG1Response(G1XmlTraffic.CollectionCreateRsp.class);
            }

            result = new EntityCollection(this, response.getHandle(), response.elementCount(),
                    response.getTemplateIds(),
                    response.getCategories(),
                    response.isTruncated());

            // A weak reference keeps the channel from holding an abandoned collection alive.
            // entityCollectionClose removes the entry again.
            synchronized (mGuard) {
                mEntityCollections.add(new WeakReference<EntityCollection>(result));
            }

        } finally {
            mLog.exiting(IAServerChannel.this.getClass().getName(), "entityCollectionCreate", result);
        }
        return result;
    }

    /**
     * Reads count stubs starting at startIndex, optionally within one category, which needs 9.9.
     */
    @NotNull
    List<EntityStub> entityCollectionRead(@NotNull EntityCollection collection,
                                          long startIndex,
                                          int count,
                                          String category)
            throws IAClientException, IOException {

        List<EntityStub> result = null;

        mLog.entering(IAServerChannel.this.getClass().getName(), "entityCollectionRead",
                new Object[]{collection, startIndex, count, category});

        try {

            G1XmlTraffic.EntityInfoRsp response;
            synchronized (mGuard) {

                if (null != category && ServerVersion.VER_9_9.ordinal() > mServerVersion.ordinal()) {
                    throw new IAClientException("ERR_OPERATION_INVVER", "9.9");
                }

                // Servers before 9.8 get the request without the file value id type and encoding.
                if (ServerVersion.VER_9_8.ordinal() > mServerVersion.ordinal()) {

                    writeG1Request(new G1XmlTraffic.EntityInfoReq(collection.getHandle(),
                            startIndex, count,
                            mParent.getOptions().getEntityIdType(),
                            mParent.getOptions().getEntityIdEncoding(),
                            category
                    ));

                } else {

                    writeG1Request(new G1XmlTraffic.EntityInfoReq(collection.getHandle(),
                            startIndex, count,
                            mParent.getOptions().getEntityIdType(),
                            mParent.getOptions().getEntityIdEncoding(),
                            mParent.getOptions().getFileValueIdType(),
                            mParent.getOptions().getFileValueIdEncoding(), category));
                }

                response = readG1Response(G1XmlTraffic.EntityInfoRsp.class);
            }

            // each stub registers itself in queriedEntities
            Map<Long, AbstractEntityStub> queriedEntities = new java.util.TreeMap<Long, AbstractEntityStub>();
            for (G1XmlTraffic.EntityInfo entityInfo : response.getEntities()) {
                new AbstractEntityStub(mParent, null, entityInfo,
                        (String) mProperties.get("ClassHierarchyDelimiter"),
                        (String) mProperties.get("FolderHierarchyDelimiter"),
                        (String) mProperties.get("DocumentHierarchyDelimiter"),
                        EntityIdKind.INTERNAL,
                        queriedEntities
                );
            }

            result = new java.util.ArrayList<EntityStub>(queriedEntities.size());
            for (Map.Entry<Long, AbstractEntityStub> entry : queriedEntities.entrySet()) {
                result.add(new EntityStub(entry.getValue()));
            }

        } finally {
            // Only the size is logged, not the stubs themselves.
            mLog.exiting(IAServerChannel.this.getClass().getName(), "entityCollectionRead", null == result
                    ? "null"
                    : "Size:" + result.size());
        }

        return result;
    }

    /**
     * Returns the server's index of the entity id within the collection. The -1 start value is
     * only seen in the exit log, when the call throws.
     */
    long entityCollectionIndexOf(@NotNull EntityCollection collection, @NotNull String id) throws IAClientException, IOException {

        long result = -1;

        mLog.entering(IAServerChannel.this.getClass().getName(), "entityCollectionIndexOf", new Object[]{collection, id});
        try {

            G1XmlTraffic.CollectionManageRsp response;
            synchronized (mGuard) {
                writeG1Request(new G1XmlTraffic.CollectionManageReq(collection.getHandle(), EntityCollection.Operation.INDEX_OF, id));
                response = readG1Response(G1XmlTraffic.CollectionManageRsp.class);
            }
            result = response.getElementIndex();

        } finally {
            mLog.exiting(IAServerChannel.this.getClass().getName(), "entityCollectionIndexOf", Long.toString(result));
        }

        return result;
    }

    long entityCollectionAccessibleCount(@NotNull EntityCollection collection)
            throws IAClientException, IOException {

        long result = -1;

        mLog.entering(IAServerChannel.this.getClass().getName(), "entityCollectionAccessibleCount", collection);
        try {

            // Needs at least 9.10. The version is checked before any traffic is sent, so an older
            // server never receives the request.
            if (ServerVersion.VER_9_10.ordinal() > mServerVersion.ordinal()) {
                throw new IAClientException("ERR_OPERATION_INVVER", "9.10");
            }

            G1XmlTraffic.CollectionManageRsp response;
            synchronized (mGuard) {
                writeG1Request(new G1XmlTraffic.CollectionManageReq(collection.getHandle(), EntityCollection.Operation.ACCESSIBLE_COUNT));
                response = readG1Response(G1XmlTraffic.CollectionManageRsp.class);
            }
            result = response.getAccessibleCount();

        } finally {
            mLog.exiting(IAServerChannel.this.getClass().getName(), "entityCollectionAccessibleCount", Long.toString(result));
        }

        return result;
    }

    /**
     * Unregisters the collection locally and, if still connected, asks the server to close its
     * handle. When disconnected, only the local entry is removed.
     */
    void entityCollectionClose(@NotNull EntityCollection collection) throws IAClientException, IOException {

        mLog.entering(IAServerChannel.this.getClass().getName(), "entityCollectionClose", collection);
        try {
            synchronized (mGuard) {
                // Removes at most the first match found scanning from the end. Cleared references
                // are skipped but not pruned here.
                for (int i = mEntityCollections.size() - 1; 0 <= i; i--) {
                    WeakReference<EntityCollection> obj = mEntityCollections.get(i);
                    EntityCollection c = obj.get();

                    if (null != c && c == collection) {
                        mEntityCollections.remove(i);
                        break;
                    }
                }
            }

            // The handle is read outside the lock; only the request/response pair itself is
            // guarded.
            if (isConnected()) {
                long handle = collection.getHandle();

                synchronized (mGuard) {
                    writeG1Request(new G1XmlTraffic.CollectionManageReq(handle, EntityCollection.Operation.CLOSE));
                    readG1Response(G1XmlTraffic.CollectionManageRsp.class);
                }
            }
        } finally {
            mLog.exiting(IAServerChannel.this.getClass().getName(), "entityCollectionClose");
        }
    }

    // endregion

    // region Entity

    // region Access Control

    @NotNull
    Map<Pair<ACLEntrySubjectType, String>, List<ACLEntry>> entityGetACLEntries(@NotNull Entity entity,
                                                                               @Nullable String subject,
                                                                               @NotNull Set<Entity.ACLScope> aclScope,
                                                                               @Nullable List<String> propertyNames)
            throws IAClientException, IOException {

        Map<Pair<ACLEntrySubjectType, String>, List<ACLEntry>> result = new java.util.TreeMap<Pair<ACLEntrySubjectType, String>, List<ACLEntry>>();

        mLog.entering(IAServerChannel.this.getClass().getName(), "entityGetACLEntries",
                new Object[]{entity, subject, aclScope, propertyNames});

        try {

            // An empty scope is rejected before any request is sent.
            if (0 == aclScope.size())
                throw new IllegalArgumentException("Invalid entity ACL scope.");

            G1XmlTraffic.EntityReadRsp response;
            synchronized (mGuard) {

                // There are three request shapes. Before 9.8 no id options are sent, 9.8 adds only
                // the file value id options, and from 9.9 on the entity id options are sent as
                // well. No system or regular properties are requested; only ACL data is.
                if (ServerVersion.VER_9_8.ordinal() > mServerVersion.ordinal()) {

                    writeG1Request(new G1XmlTraffic.EntityReadReq(entity.getHandle(),
                            subject,
                            EnumSet.noneOf(Entity.SystemPropertyScope.class),
                            Entity.PropertyScope.NONE,
                            propertyNames,
                            aclScope));

                } else if (ServerVersion.VER_9_9.ordinal() > mServerVersion.ordinal()) {

                    writeG1Request(new G1XmlTraffic.EntityReadReq(entity.getHandle(),
                            subject,
                            EnumSet.noneOf(Entity.SystemPropertyScope.class),
                            Entity.PropertyScope.NONE,
                            propertyNames,
                            aclScope,
                            mParent.getOptions().getFileValueIdType(),
                            mParent.getOptions().getFileValueIdEncoding()));
                } else {

                    writeG1Request(new G1XmlTraffic.EntityReadReq(entity.getHandle(),
                            subject,
                            EnumSet.noneOf(Entity.SystemPropertyScope.class),
                            Entity.PropertyScope.NONE,
                            propertyNames,
                            aclScope,
                            mParent.getOptions().getEntityIdType(),
                            mParent.getOptions().getEntityIdEncoding(),
                            mParent.getOptions().getFileValueIdType(),
                            mParent.getOptions().getFileValueIdEncoding()));
                }

                response = readG1Response(G1XmlTraffic.EntityReadRsp.class);
            }

            List<G1XmlTraffic.ReadACLEntry> aclEntries = response.getACLEntries();
            // A null or empty entry list yields an empty map, never null.
            if (null != aclEntries && 0 < aclEntries.size()) {
                for (G1XmlTraffic.ReadACLEntry readACLEntry : aclEntries) {
                    Pair<ACLEntrySubjectType, String> key = new Pair<ACLEntrySubjectType, String>(readACLEntry.getSubjectType(),
                            readACLEntry.getSubject());
                    if (result.containsKey(key)) {
                        result.get(key).add(new ACLEntry(entity, readACLEntry));
                    } else {
                        List<ACLEntry> subjectEntries = new java.util.ArrayList<ACLEntry>(1);
                        subjectEntries.add(new ACLEntry(entity, readACLEntry));
                        result.put(key, subjectEntries);
                    }
                }
            }

        } finally {
            mLog.exiting(IAServerChannel.this.getClass().getName(), "entityGetACLEntries", result);
        }

        return result;
    }

    // endregion

    // endregion

    // region Template

    @NotNull
    IReadOnlyMap<String, Template> templateGetInfo(@Nullable String templateId)
            throws LoginException, IAClientException, IOException {

        IReadOnlyMap<String, Template> result = null;

        mLog.entering(IAServerChannel.this.getClass().getName(), "templateGetInfo", templateId);

        try {
            if (!isAuthenticated()) {
                try {
                    connectionOpen();
                } catch (IAClientException iacex) {
                    throw new IAClientException("ERR_SRVCHAN_CONNAUTH", iacex);
                }
            }

            G1XmlTraffic.TemplateInfoRsp response;
            synchronized (mGuard) {
                writeG1Request(new G1XmlTraffic.TemplateInfoReq(templateId));
                response = readG1Response(G1XmlTraffic.TemplateInfoRsp.class);
            }

            Map<String, Template> templates = new java.util.TreeMap<String, Template>();

            for (G1XmlTraffic.TemplateDescriptor templateDescriptor : response.getTemplates()) {
                templates.put(templateDescriptor.getId(), new Template(templateDescriptor));
            }

            result = new ReadOnlyTreeMap<String, Template>(templates);

        } finally {
            mLog.exiting(IAServerChannel.this.getClass().getName(), "templateGetInfo", null == result
                    ? "null"
                    : String.format("Size:%s", result.size()));
        }
        return result;

    }

    // endregion

    // region Binary Objects

    @NotNull
    Property.DataOutputStream binaryObjectOutputStream(@NotNull Property.ComplexValue owner, String contentType)
            throws LoginException, IAClientException, IOException {

        Property.DataOutputStream result = null;

        mLog.entering(IAServerChannel.this.getClass().getName(), "binaryObjectOutputStream",
                new Object[]{owner, contentType});
        try {

            if (!isAuthenticated()) {
                try {
                    connectionOpen();
                } catch (IAClientException iacex) {
                    throw new IAClientException("ERR_SRVCHAN_CONNAUTH", iacex);
                }
            }

            int handle;
            if (ServerVersion.VER_9_8.ordinal() > mServerVersion.ordinal()) {

                G1XmlTraffic.BinaryObjectCreateRsp response;
                synchronized (mGuard) {
                    writeG1Request(new G1XmlTraffic.BinaryObjectCreateReq(contentType,
                                getG1AuditTrailMessage(mParent.getAuditLog())));

                    response = readG1Response(G1XmlTraffic.BinaryObjectCreateRsp.class);
                }
                // Before 9.8 the value id comes back as a number and is stored as its XML string
                // form. From 9.8 on it is already a string.
                owner.setValueId(XmlConvert.toString(response.getValueId()));
                // A missing compression id is stored as -1.
                owner.setCompressionId(null == response.getCompressionId() ? -1 : response.getCompressionId());
                handle = (int) response.getHandle();

            } else {

                G1XmlTraffic.BinaryObjectCreate2Rsp response;
                synchronized (mGuard) {
                    writeG1Request(new G1XmlTraffic.BinaryObjectCreate2Req(contentType,
                            mParent.getOptions().getFileValueIdType(),
                            mParent.getOptions().getFileValueIdEncoding(),
                            getG1AuditTrailMessage(mParent.getAuditLog())));

                    response = readG1Response(G1XmlTraffic.BinaryObjectCreate2Rsp.class);
                }
                owner.setValueId(response.getValueId());
                owner.setCompressionId(null == response.getCompressionId() ? -1 : response.getCompressionId());
                handle = (int) response.getHandle();
            }

            result = new Property.DataOutputStream(this, owner.getValueId(), owner.getCompressionId(),
                    0L, handle, null, mMaxIOPayloadSize, owner.getOutputStreamEvents());

        } finally {
            mLog.exiting(IAServerChannel.this.getClass().getName(), "binaryObjectOutputStream", result);
        }
        return result;
    }

    /**
     * Opens a binary object read-only. With no stub, it is addressed by value id alone. An Entity
     * is addressed by its open handle. Any other stub is addressed by its stub id as an INTERNAL
     * id.
     */
    @NotNull
    Property.DataInputStream binaryObjectInputStream(@NotNull Property.ComplexValue owner,
                                                     @Nullable AbstractEntityStub abstractEntityStub,
                                                     @NotNull String propertyName)
            throws LoginException, IAClientException, IOException {

        Property.DataInputStream result = null;

        mLog.entering(IAServerChannel.this.getClass().getName(), "binaryObjectInputStream",
                new Object[]{owner, abstractEntityStub, propertyName});
        try {
            if (!isAuthenticated()) {
                try {
                    connectionOpen();
                } catch (IAClientException iacex) {
                    throw new IAClientException("ERR_SRVCHAN_CONNAUTH", iacex);
                }
            }

            long size;
            int handle;

            if (ServerVersion.VER_9_8.ordinal() > mServerVersion.ordinal()) {

                G1XmlTraffic.BinaryObjectOpenRsp response;
                synchronized (mGuard) {
                    if (null == abstractEntityStub) {
                        // Before 9.8 the stored string value id is converted back to an unsigned
                        // long for the request.
                        writeG1Request(new G1XmlTraffic.BinaryObjectOpenReq(
                                EntityAccess.OPEN_READ_ONLY,
                                propertyName,
                                XmlConvert.toULong(owner.getValueId()),
                                getG1AuditTrailMessage(mParent.getAuditLog())
                        ));
                    } else if (abstractEntityStub instanceof Entity) {
                        writeG1Request(new G1XmlTraffic.BinaryObjectOpenReq(
                                EntityAccess.OPEN_READ_ONLY,
                                ((Entity) abstractEntityStub).getHandle(),
                                propertyName,
                                XmlConvert.toULong(owner.getValueId()),
                                getG1AuditTrailMessage(mParent.getAuditLog())
                        ));
                    } else {
                        writeG1Request(new G1XmlTraffic.BinaryObjectOpenReq(
                                EntityAccess.OPEN_READ_ONLY,
                                EntityIdKind.INTERNAL,
                                abstractEntityStub.getStubId(),
                                propertyName,
                                XmlConvert.toULong(owner.getValueId()),
                                getG1AuditTrailMessage(mParent.getAuditLog())
                        ));
                    }

                    response = readG1Response(G1XmlTraffic.BinaryObjectOpenRsp.class);
                }

                size = response.getSize();
                handle = (int) response.getHandle();

            } else {

                G1XmlTraffic.BinaryObjectOpen2Rsp response;
                synchronized (mGuard) {
                    if (null == abstractEntityStub) {
                        writeG1Request(new G1XmlTraffic.BinaryObjectOpen2Req(
                                EntityAccess.OPEN_READ_ONLY,
                                propertyName,
                                owner.getValueId(),
                                getG1AuditTrailMessage(mParent.getAuditLog())
                        ));
                    } else if (abstractEntityStub instanceof Entity) {
                        writeG1Request(new G1XmlTraffic.BinaryObjectOpen2Req(
                                EntityAccess.OPEN_READ_ONLY,
                                ((Entity) abstractEntityStub).getHandle(),
                                propertyName,
                                owner.getValueId(),
                                getG1AuditTrailMessage(mParent.getAuditLog())
                        ));
                    } else {
                        writeG1Request(new G1XmlTraffic.BinaryObjectOpen2Req(
                                EntityAccess.OPEN_READ_ONLY,
                                EntityIdKind.INTERNAL,
                                abstractEntityStub.getStubId(),
                                propertyName,
                                owner.getValueId(),
                                getG1AuditTrailMessage(mParent.getAuditLog())
                        ));
                    }

                    response = readG1Response(G1XmlTraffic.BinaryObjectOpen2Rsp.class);
                }

                size = response.getSize();
                handle = (int) response.getHandle();
            }

            // The size the client knows takes precedence over the server's, with -1 meaning
            // unknown. The uncommitted size comes first, then the owner's size, then the size from
            // the response. For example, uncommitted -1 and size 1024 gives 1024 whatever the
            // server reported.
            result = new Property.DataInputStream(this, owner.getValueId(), owner.getCompressionId(),
                    -1L != owner.getUncommittedSize() ? owner.getUncommittedSize() :
                            -1L != owner.getSize() ? owner.getSize() : size,
                    handle, mMaxIOPayloadSize, null);

        } finally {
            mLog.exiting(IAServerChannel.this.getClass().getName(), "binaryObjectInputStream", result);
        }
        return result;
    }

    // endregion
}
