package com.renlador.imisarc.client;

import com.renlador.IAutoCloseable;
import com.renlador.annotation.NotNull;
import com.renlador.annotation.Nullable;
import com.renlador.text.DateFormat;
import com.renlador.util.IReadOnlyMap;
import com.renlador.util.ReadOnlyTreeMap;
import com.renlador.util.XmlConvert;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.security.auth.login.LoginException;

/**
 * Channel to the server. Every request and its response are written and read while holding mGuard.
 * The three stream registries are keyed by stream handle, and each registry is locked on its own
 * map rather than on mGuard.
 */
class IAServerChannel implements IAutoCloseable {

    private IAClientLogger          mLog;
    private IASession               mParent;
    private ServerVersion           mServerVersion;

    /**
     * Shared by all request/response exchanges. A request and the response read after it must stay
     * under one hold of this lock, so another thread's request cannot land between them and take
     * the wrong reply.
     */
    private final Object                                        mGuard = new Object();

    /**
     * Registries keyed by stream handle. An add never replaces an existing entry, and a remove
     * drops whatever is stored under the handle.
     */
    private final HashMap<Integer, AuditQueryDataInputStream>   mAuditQueryDataInStreams;
    private final HashMap<Integer, Property.DataInputStream>    mPropertyDataInStreams;
    private final HashMap<Integer, Property.DataOutputStream>   mPropertyDataOutStreams;

    private boolean mAuditLogSupported;
    private int     mMaxIOPayloadSize;

    //region -- Methods --

    @NotNull
    Property.DataOutputStream binaryObjectOutputStream(
            @NotNull Property.ComplexValue owner,
            @Nullable Entity entity,
            @NotNull String subDesc,
            boolean compressData)
            throws LoginException, IAClientException, IOException {

        Property.DataOutputStream result = null;

        mLog.entering(this.getClass().getName(), "binaryObjectOutputStream",
                new Object[]{owner, entity, subDesc, Boolean.valueOf(compressData)});
        try {
            long valueSize;
            int handle;

            // Reconnects first if the session is not authenticated. A connect failure is rethrown
            // as ERR_SRVCHAN_CONNAUTH with the original as its cause.
            if (!this.isAuthenticated()) {
                try {
                    this.connectionOpen();
                } catch (IAClientException e) {
                    throw new IAClientException("ERR_SRVCHAN_CONNAUTH", e);
                }
            }

            // Servers older than 9.8 get the older open request, with the owner's value id
            // converted through XmlConvert.toULong. From 9.8 on, the value id goes out
            // unconverted.
            if (ServerVersion.VER_9_8.ordinal() > mServerVersion.ordinal()) {
                G1XmlTraffic.BinaryObjectOpenRsp binaryObjectOpenRsp;
                synchronized (mGuard) {
                    if (null == entity) {
                        this.writeG1Request(new G1XmlTraffic.BinaryObjectOpenReq(
                                EntityAccess.OPEN_READ_WRITE,
                                subDesc,
                                XmlConvert.toULong(owner.getValueId()),
                                this.getG1AuditTrailMessage(mParent.getAuditLog())));
                    } else {
                        this.writeG1Request(new G1XmlTraffic.BinaryObjectOpenReq(
                                EntityAccess.OPEN_READ_WRITE,
                                entity.getHandle(),
                                subDesc,
                                XmlConvert.toULong(owner.getValueId()),
                                this.getG1AuditTrailMessage(mParent.getAuditLog())));
                    }

                    binaryObjectOpenRsp = this.readG1Response(G1XmlTraffic.BinaryObjectOpenRsp.class);

                }

                valueSize = binaryObjectOpenRsp.getSize();
                handle = (int)binaryObjectOpenRsp.getHandle();

            } else {

                G1XmlTraffic.BinaryObjectOpen2Rsp binaryObjectOpen2Rsp;
                synchronized (mGuard) {
                    if (null == entity) {
                        this.writeG1Request(new G1XmlTraffic.BinaryObjectOpen2Req(
                                EntityAccess.OPEN_READ_WRITE,
                                subDesc,
                                owner.getValueId(),
                                this.getG1AuditTrailMessage(mParent.getAuditLog())));
                    } else {
                        this.writeG1Request(new G1XmlTraffic.BinaryObjectOpen2Req(
                                EntityAccess.OPEN_READ_WRITE,
                                entity.getHandle(),
                                subDesc,
                                owner.getValueId(),
                                this.getG1AuditTrailMessage(mParent.getAuditLog())));
                    }

                    binaryObjectOpen2Rsp = this.readG1Response(G1XmlTraffic.BinaryObjectOpen2Rsp.class);
                }

                valueSize = binaryObjectOpen2Rsp.getSize();
                handle = (int)binaryObjectOpen2Rsp.getHandle();

            }

            // The stream's starting size is the first known value: the uncommitted size, then the
            // committed size, then the size the server reported. -1 means unknown. Example:
            // uncommitted -1 and size 4096 gives 4096; with both at -1, the server's valueSize is
            // used.
            result = new Property.DataOutputStream(
                    this,
                    owner.getValueId(),
                    owner.getCompressionId(),
                    -1 != owner.getUncommittedSize() ? owner.getUncommittedSize() : -1 != owner.getSize() ? owner.getSize() : valueSize,
                    handle,
                    compressData,
                    mMaxIOPayloadSize,
                    owner.getOutputStreamEvents());

        } finally {
            mLog.exiting(this.getClass().getName(), "binaryObjectOutputStream", result);
        }

        return result;

    }

    void binaryObjectManage(
            G1XmlTraffic.FileValueAction action,
            long targetInstance,
            @NotNull String targetSubDesc,
            Long sourceInstance,
            String sourceSubDesc,
            @NotNull Collection<String> objectIds)
            throws IAClientException, IOException {

        mLog.entering(this.getClass().getName(), "binaryObjectManage",
                new Object[]{action, Long.valueOf(targetInstance), targetSubDesc, sourceInstance, sourceSubDesc, objectIds});
        try {
            synchronized (mGuard) {

                // Version checks run inside the lock, before anything is written. Every action
                // needs at least 9.8.
                if (ServerVersion.VER_9_8.ordinal() > mServerVersion.ordinal()) {
                    throw new IAClientException("ERR_OPERATION_INVVER", "9.8");
                }

                // DETACH, INDEX and CONVERT work from 9.8. Every other action needs 9.9.
                if (G1XmlTraffic.FileValueAction.DETACH != action &&
                    G1XmlTraffic.FileValueAction.INDEX != action &&
                    G1XmlTraffic.FileValueAction.CONVERT != action)
                {
                    if (ServerVersion.VER_9_9.ordinal() > mServerVersion.ordinal()) {
                        throw new IAClientException("ERR_OPERATION_INVVER", "9.9");
                    }
                }

                try {
                    // Below 9.9 only DETACH, INDEX or CONVERT can reach this point. The older
                    // request has no source fields, so sourceInstance and sourceSubDesc are
                    // dropped.
                    if (ServerVersion.VER_9_9.ordinal() > mServerVersion.ordinal()) {
                        this.writeG1Request(new G1XmlTraffic.BinaryObjectManageReq(
                                action,
                                targetInstance,
                                targetSubDesc,
                                objectIds,
                                this.getG1AuditTrailMessage(mParent.getAuditLog())));
                    } else {
                        this.writeG1Request(new G1XmlTraffic.BinaryObjectManageReq(
                                action,
                                targetInstance,
                                targetSubDesc,
                                sourceInstance,
                                sourceSubDesc,
                                objectIds,
                                this.getG1AuditTrailMessage(mParent.getAuditLog())));
                    }
                } finally {
                    if (mAuditLogSupported) {
                        mParent.getAuditLog().reset();
                    }
                }

                this.readG1Response(G1XmlTraffic.BinaryObjectManageRsp.class);

            }
        } finally {
            mLog.exiting(this.getClass().getName(), "binaryObjectManage");
        }

    }

    void binaryObjectMove(
            long sourceHandle,
            @NotNull String sourceSubDesc,
            EntityIdKind targetIdKind,
            @NotNull String targetId,
            @NotNull String targetSubDesc,
            @NotNull Collection<String> objectIds)
            throws IAClientException, IOException {

        mLog.entering(this.getClass().getName(), "binaryObjectMove",
                new Object[]{Long.toString(sourceHandle), targetIdKind, targetId, targetSubDesc, objectIds});
        try {
            synchronized (mGuard) {

                // Moving binary objects needs at least 9.8.
                if (ServerVersion.VER_9_8.ordinal() > mServerVersion.ordinal()) {
                    throw new IAClientException("ERR_OPERATION_INVVER", "9.8");
                }

                try {
                    this.writeG1Request(new G1XmlTraffic.BinaryObjectTransferReq(
                            sourceHandle,
                            sourceSubDesc,
                            targetIdKind,
                            targetId,
                            targetSubDesc,
                            objectIds,
                            this.getG1AuditTrailMessage(mParent.getAuditLog())));
                } finally {
                    if (mAuditLogSupported) {
                        mParent.getAuditLog().reset();
                    }
                }

                this.readG1Response(G1XmlTraffic.BinaryObjectTransferRsp.class);

            }
        } finally {
            mLog.exiting(this.getClass().getName(), "binaryObjectMove");
        }

    }

    @NotNull
    IReadOnlyMap<String, DirectoryEntity> directoryGetGroupMembers(
        @NotNull String subject,
        @Nullable Calendar modifiedSince)
            throws LoginException, IAClientException, IOException {

        IReadOnlyMap<String, DirectoryEntity> result = null;

        mLog.entering(this.getClass().getName(), "directoryGetGroupMembers",
                new Object[]{subject, null == modifiedSince ? "null" : DateFormat.format(modifiedSince.getTime())});
        try {
            if (!this.isAuthenticated()) {
                try {
                    this.connectionOpen();
                } catch (IAClientException e) {
                    throw new IAClientException("ERR_SRVCHAN_CONNAUTH", e);
                }
            }

            G1XmlTraffic.DirectoryReadRsp directoryReadRsp;
            synchronized (mGuard) {

                this.writeG1Request(new G1XmlTraffic.DirectoryReadReq(subject, modifiedSince));
                directoryReadRsp = this.readG1Response(G1XmlTraffic.DirectoryReadRsp.class);

            }

            Map<String, DirectoryEntity> directoryEntities = new TreeMap<>();
            // An empty response yields an empty map, never null. Entries are sorted by subject,
            // and a repeated subject keeps the last entity read.
            if (0 < directoryReadRsp.entityCount()) {
                for (G1XmlTraffic.ReadDirectoryEntity readDirectoryEntity : directoryReadRsp.getEntities()) {
                    directoryEntities.put(readDirectoryEntity.getSubject(), new DirectoryEntity(readDirectoryEntity));
                }
            }

            result = new ReadOnlyTreeMap<>(directoryEntities);

        } finally {
            mLog.exiting(this.getClass().getName(), "directoryGetGroupMembers", null == result ? "null" : String.format("Size:%s", result.size()));
        }

        return result;

    }

    @NotNull
    IReadOnlyMap<String, DirectoryEntity> directoryGetMembers(
        @Nullable Collection<String> select,
        @Nullable Calendar modifiedSince)
            throws LoginException, IAClientException, IOException {

        IReadOnlyMap<String, DirectoryEntity> result = null;

        mLog.entering(this.getClass().getName(), "directoryGetMembers",
                new Object[]{select, null == modifiedSince ? "null" : DateFormat.format(modifiedSince.getTime())});
        try {
            if (!this.isAuthenticated()) {
                try {
                    this.connectionOpen();
                } catch (IAClientException e) {
                    throw new IAClientException("ERR_SRVCHAN_CONNAUTH", e);
                }
            }

            // A null or empty selection is sent as null. A non-empty one is copied, so later
            // changes by the caller do not reach the request.
            List<String> selectCopy = null;
            if (null != select && 0 < select.size()) {
                selectCopy = new ArrayList<>(select);
            }

            G1XmlTraffic.DirectoryReadRsp directoryReadRsp;
            synchronized (mGuard) {

                this.writeG1Request(new G1XmlTraffic.DirectoryReadReq(selectCopy, modifiedSince));
                directoryReadRsp = this.readG1Response(G1XmlTraffic.DirectoryReadRsp.class);

            }

            Map<String, DirectoryEntity> directoryEntities = new TreeMap<>();
            // An empty response yields an empty map. Entries are sorted by subject, and a repeated
            // subject keeps the last entity read.
            if (0 < directoryReadRsp.entityCount()) {
                for (G1XmlTraffic.ReadDirectoryEntity readDirectoryEntity : directoryReadRsp.getEntities()) {
                    directoryEntities.put(readDirectoryEntity.getSubject(), new DirectoryEntity(readDirectoryEntity));
                }
            }

            result = new ReadOnlyTreeMap<>(directoryEntities);

        } finally {
            mLog.exiting(this.getClass().getName(), "directoryGetMembers", null == result ? "null" : String.format("Size:%s", result.size()));
        }

        return result;

    }

    void directoryUserProfileCommit(UserProfile userProfile) throws IAClientException, IOException {

        mLog.entering(this.getClass().getName(), "directoryUserProfileCommit", userProfile);
        try {

            G1XmlTraffic.DirectoryWriteRsp response;

            synchronized (mGuard) {

                // From 9.9 the writable profile data is sent as well. Older servers get null for
                // it and receive only the password change data.
                if (ServerVersion.VER_9_9.ordinal() <= mServerVersion.ordinal()) {
                    this.writeG1Request(new G1XmlTraffic.DirectoryWriteReq(
                            userProfile.getWritableData(),
                            userProfile.getChangePasswordData()));
                } else {
                    this.writeG1Request(new G1XmlTraffic.DirectoryWriteReq(
                            null,
                            userProfile.getChangePasswordData()));
                }

                response = this.readG1Response(G1XmlTraffic.DirectoryWriteRsp.class);

            }

            // The profile's data is replaced with the entity the server returns.
            userProfile.setData(response.getEntity());

        } finally {
            mLog.exiting(this.getClass().getName(), "directoryUserProfileCommit");
        }

    }

    @NotNull
    IReadOnlyMap<Integer, ArchiveDescriptor> getArchives() throws IAClientException, IOException {

        IReadOnlyMap<Integer, ArchiveDescriptor> result = null;

        mLog.entering(this.getClass().getName(), "getArchives");
        try {

            G1XmlTraffic.ArchiveInfoRsp archiveInfoRsp;
            synchronized (mGuard) {

                this.writeG1Request(new G1XmlTraffic.ArchiveInfoReq());
                archiveInfoRsp = this.readG1Response(G1XmlTraffic.ArchiveInfoRsp.class);

            }

            // Archives are keyed by id. A repeated id keeps the last descriptor read.
            Map<Integer, ArchiveDescriptor> archives = new TreeMap<>();
            for (G1XmlTraffic.ArchiveDescriptor archiveDescriptor : archiveInfoRsp.getDescriptors()) {
                archives.put(archiveDescriptor.getId(), new ArchiveDescriptor(archiveDescriptor));
            }

            result = new ReadOnlyTreeMap<>(archives);

        } finally {
            mLog.exiting(this.getClass().getName(), "getArchives", null == result ? "null" : String.format("Size:%s", result.size()));
        }

        return result;

    }

    void entityRetentionOpen(
            @NotNull AbstractEntityStub entityStub,
            RetentionAccess access)
            throws LoginException, IAClientException, IOException {

        mLog.entering(this.getClass().getName(), "entityRetentionOpen", new Object[]{entityStub, access});
        try {

            if (!this.isAuthenticated()) {
                try {
                    this.connectionOpen();
                } catch (IAClientException e) {
                    throw new IAClientException("ERR_SRVCHAN_CONNAUTH", e);
                }
            }

            G1XmlTraffic.RetentionAccess retentionAccess;
            // A null access throws NullPointerException at this switch. Any mode other than the
            // two below throws IllegalArgumentException.
            switch (access) {
                // If a retention handle is already held, a read-only request becomes READ on that
                // handle. Otherwise a fresh read-only open is issued.
                case OPEN_READ_ONLY: retentionAccess = null == entityStub.getRetentionHandle() ? G1XmlTraffic.RetentionAccess.OPEN_READ_ONLY : G1XmlTraffic.RetentionAccess.READ; break;
                case OPEN_READ_WRITE: retentionAccess = G1XmlTraffic.RetentionAccess.OPEN_READ_WRITE; break;
                default:
                    throw new IllegalArgumentException("Invalid retention access mode.");
            }

            // New entities are addressed by their instance handle, so a new stub must be an Entity
            // or the cast fails. Existing entities are addressed by stub id.
            long entityInstanceHandle = entityStub.isNew() ? ((Entity)entityStub).getHandle() : 0;
            String entityId = entityStub.isNew() ? null : entityStub.getStubId();

            G1XmlTraffic.EntityRetentionOpenRsp response;
            synchronized (mGuard) {

                try {
                    // READ reuses the held retention handle. A new entity uses its instance
                    // handle. An existing entity opened afresh goes by its id with the INTERNAL
                    // kind.
                    if (entityStub.isNew() || G1XmlTraffic.RetentionAccess.READ == retentionAccess) {
                        this.writeG1Request(new G1XmlTraffic.EntityRetentionOpenReq(
                                retentionAccess,
                                G1XmlTraffic.RetentionAccess.READ == retentionAccess ? entityStub.getRetentionHandle() : entityInstanceHandle,
                                mParent.getOptions().getEntityIdType(),
                                mParent.getOptions().getEntityIdEncoding(),
                                this.getG1AuditTrailMessage(mParent.getAuditLog())));
                    } else {
                        this.writeG1Request(new G1XmlTraffic.EntityRetentionOpenReq(
                                retentionAccess,
                                EntityIdKind.INTERNAL,
                                entityId,
                                mParent.getOptions().getEntityIdType(),
                                mParent.getOptions().getEntityIdEncoding(),
                                this.getG1AuditTrailMessage(mParent.getAuditLog())));
                    }

                } finally {
                    if (mAuditLogSupported) {
                        mParent.getAuditLog().reset();
                    }
                }

                response = this.readG1Response(G1XmlTraffic.EntityRetentionOpenRsp.class);

            }

            // Entries are grouped by entity id value, with ids in sorted order. Within each group,
            // the order of the response is kept.
            Map<String, List<RetentionEntry>> retentionEntries = new TreeMap<>();
            for (G1XmlTraffic.ReadRetentionData retentionData : response.getRetentionData()) {
                if (retentionEntries.containsKey(retentionData.getEntityId().getValue())) {
                    retentionEntries.get(retentionData.getEntityId().getValue()).add(new RetentionEntry(entityStub, retentionData));
                } else {
                    List<RetentionEntry> retentionDataList = new ArrayList<>(1);
                    retentionDataList.add(new RetentionEntry(entityStub, retentionData));
                    retentionEntries.put(retentionData.getEntityId().getValue(), retentionDataList);
                }
            }

            entityStub.setRetentionEntries(retentionEntries);

            // Only a read-write open stores the returned handle. After a read-only open no handle
            // is kept, so the next read-only request opens afresh again.
            if (G1XmlTraffic.RetentionAccess.OPEN_READ_WRITE == retentionAccess) {
                entityStub.setRetentionHandle(response.getHandle());
            }

        } finally {
            mLog.exiting(this.getClass().getName(), "entityRetentionOpen");
        }

    }

    void entityRetentionClose(@NotNull AbstractEntityStub entityStub, RetentionOperation operation)
            throws IAClientException, IOException {

        mLog.entering(this.getClass().getName(), "entityRetentionClose", new Object[]{entityStub, operation});
        try {

            // A retention handle must be held. A null handle throws NullPointerException when
            // unboxed to long.
            long handle = entityStub.getRetentionHandle();

            List<G1XmlTraffic.WriteRetentionData> writeData = null;

            // ABORT sends null write data. Other operations send only entries that carry writable
            // data, which can give an empty list.
            if (RetentionOperation.ABORT != operation) {

                writeData = new ArrayList<>();
                for (Map.Entry<String, List<RetentionEntry>> entryEntries : entityStub.getRetentionEntries().entrySet()) {
                    for (RetentionEntry retentionEntry : entryEntries.getValue()) {
                        if (null != retentionEntry.getWritableData()) {
                            writeData.add(retentionEntry.getWritableData());
                        }
                    }
                }

            }

            synchronized (mGuard) {

                try {
                    this.writeG1Request(new G1XmlTraffic.EntityRetentionCloseReq(
                            operation,
                            handle,
                            mParent.getOptions().getEntityIdType(),
                            mParent.getOptions().getEntityIdEncoding(),
                            writeData,
                            this.getG1AuditTrailMessage(mParent.getAuditLog())));
                } finally {
                    if (mAuditLogSupported) {
                        mParent.getAuditLog().reset();
                    }
                }

                // The reply is unused but still read while the lock is held, so it is taken off
                // the channel before another request goes out.
                @SuppressWarnings("unused")
                G1XmlTraffic.EntityRetentionCloseRsp response = this.readG1Response(G1XmlTraffic.EntityRetentionCloseRsp.class);

            }

        } finally {
            mLog.exiting(this.getClass().getName(), "entityRetentionClose");
        }

    }

    void objectTransfer(
            EntityIdKind sourceIdKind,
            List<String> sourceIds,
            EntityIdKind targetIdKind,
            String targetId,
            String targetSubDesc,
            @Nullable List<String> descriptions)
            throws LoginException, IAClientException, IOException {

        mLog.entering(this, "objectTransfer",
                new Object[]{sourceIdKind, sourceIds, targetIdKind, targetId, targetSubDesc, descriptions});
        try {
            synchronized (mGuard) {

                // Object transfer needs at least 9.10.
                if (ServerVersion.VER_9_10.ordinal() > mServerVersion.ordinal()) {
                    throw new IAClientException("ERR_OPERATION_INVVER", "9.10");
                }

                try {
                    this.writeG1Request(new G1XmlTraffic.ObjectTransferReq(
                            sourceIdKind,
                            sourceIds,
                            targetIdKind,
                            targetId,
                            targetSubDesc,
                            descriptions,
                            this.getG1AuditTrailMessage(mParent.getAuditLog())));
                } finally {
                    if (mAuditLogSupported) {
                        mParent.getAuditLog().reset();
                    }
                }

                this.readG1Response(G1XmlTraffic.ObjectTransferRsp.class);
            }

        } finally {
            mLog.exiting(this, "objectTransfer");
        }

    }


    /**
     * Keeps the first stream registered for a handle. A second stream with the same handle is
     * ignored.
     */
    void addAuditQueryDataInputStream(@NotNull AuditQueryDataInputStream in) {

        mLog.entering(this.getClass().getName(), "addAuditQueryDataInputStream", in);
        try {
            synchronized (mAuditQueryDataInStreams) {
                if (!mAuditQueryDataInStreams.containsKey(in.getHandle())) {
                    mAuditQueryDataInStreams.put(in.getHandle(), in);
                }
            }
        } finally {
            mLog.exiting(this.getClass().getName(), "addAuditQueryDataInputStream");
        }

    }

    /**
     * Removes whatever is stored under this stream's handle, even if a different stream was
     * registered first.
     */
    void removeAuditQueryDataInputStream(@NotNull AuditQueryDataInputStream in) {

        mLog.entering(this.getClass().getName(), "removeAuditQueryDataInputStream", in);
        try {
            synchronized (mAuditQueryDataInStreams) {
                mAuditQueryDataInStreams.remove(in.getHandle());
            }
        } finally {
            mLog.exiting(this.getClass().getName(), "removeAuditQueryDataInputStream");
        }

    }

    void addPropertyDataInputStream(@NotNull Property.DataInputStream in) {

        mLog.entering(this.getClass().getName(), "addPropertyDataInputStream", in);
        try {
            synchronized (mPropertyDataInStreams) {
                // Keeps the first stream registered for a handle. A second stream with the same
                // handle is ignored.
                if (!mPropertyDataInStreams.containsKey(in.getHandle())) {
                    mPropertyDataInStreams.put(in.getHandle(), in);
                }
            }
        } finally {
            mLog.exiting(this.getClass().getName(), "addPropertyDataInputStream");
        }

    }

    void removePropertyDataInputStream(@NotNull Property.DataInputStream in) {

        mLog.entering(this.getClass().getName(), "removePropertyDataInputStream", in);
        try {
            // Removes whatever is stored under this stream's handle, even if a different stream
            // was registered first.
            synchronized (mPropertyDataInStreams) {
                mPropertyDataInStreams.remove(in.getHandle());
            }
        } finally {
            mLog.exiting(this.getClass().getName(), "removePropertyDataInputStream");
        }

    }

    void addPropertyDataOutputStream(@NotNull Property.DataOutputStream out) {

        mLog.entering(this.getClass().getName(), "addPropertyDataOutputStream", out);
        try {
            synchronized (mPropertyDataOutStreams) {
                // Keeps the first stream registered for a handle. A second stream with the same
                // handle is ignored.
                if (!mPropertyDataOutStreams.containsKey(out.getHandle())) {
                    mPropertyDataOutStreams.put(out.getHandle(), out);
                }
            }
        } finally {
            mLog.exiting(this.getClass().getName(), "addPropertyDataOutputStream");
        }

    }

    void removePropertyDataOutputStream(@NotNull Property.DataOutputStream out) {

        mLog.entering(this.getClass().getName(), "removePropertyDataOutputStream", out);
        try {
            // Removes whatever is stored under this stream's handle, even if a different stream
            // was registered first.
            synchronized (mPropertyDataOutStreams) {
                mPropertyDataOutStreams.remove(out.getHandle());
            }
        } finally {
            mLog.exiting(this.getClass().getName(), "removePropertyDataOutputStream");
        }

    }

    //endregion

}
