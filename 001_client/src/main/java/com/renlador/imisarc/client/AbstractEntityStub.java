package com.renlador.imisarc.client;

import com.renlador.annotation.NotNull;
import com.renlador.annotation.Nullable;
import com.renlador.imisarc.client.G1XmlTraffic.EntityId;
import com.renlador.imisarc.client.G1XmlTraffic.EntityInfo;
import com.renlador.imisarc.client.G1XmlTraffic.ReadACLEntry;
import com.renlador.imisarc.client.G1XmlTraffic.ReadProperty;
import com.renlador.imisarc.client.G1XmlTraffic.ReadRetentionData;
import com.renlador.imisarc.client.G1XmlTraffic.ReadSystemProperty;
import com.renlador.imisarc.client.G1XmlTraffic.SystemPropertyKind;
import com.renlador.imisarc.client.G1XmlTraffic.WriteRetentionData;
import com.renlador.util.BitVector64;
import com.renlador.util.IReadOnlyList;
import com.renlador.util.IReadOnlyMap;
import com.renlador.util.ReadOnlyArrayList;
import com.renlador.util.ReadOnlyTreeMap;
import com.renlador.util.XmlConvert;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import javax.security.auth.login.LoginException;

/**
 * Client-side view of one archive entity built from an EntityInfo. Every mutable field is read and
 * written under mGuard, and values derived from mData (flags, rights, classification code, draft
 * data) are cached on first use.
 */
class AbstractEntityStub
{
    // Used to construct the bits flags correctly. The next bit mask
    // starts after the last bit set from the previous mask.
    private static long mMaskReviewed = BitVector64.createMask();
    /**
     * Each mask is built from the one before it, so the order of these lines fixes which bit of
     * the entity flags each accessor reads. Inserting or reordering a line moves every later mask
     * to a different bit.
     */
    private static long mMaskHasAIP = BitVector64.createMask(mMaskReviewed);
    private static long mMaskIsDraft = BitVector64.createMask(mMaskHasAIP);
    private static long mMaskHasDraft = BitVector64.createMask(mMaskIsDraft);
    private static long mMaskHasVersions = BitVector64.createMask(mMaskHasDraft);

    private final Object mGuard = new Object();

    private IASession mSession;

    private String mClassHierarchyDelimiter;
    private String mFolderHierarchyDelimiter;
    private String mDocumentHierarchyDelimiter;

    private EntityIdKind mParentIdKind;
    private String mParentId;
    private EntityStub mParent;

    private G1XmlTraffic.EntityInfo mData;
    private ReadOnlyACLEntry mEffectiveRights = null;
    private String mClassificationCode = null;
    private Boolean mChildClassificationCodeGenerated = null;

    private Map<String, ReadOnlyProperty> mProperties;

    private Map<String, List<RetentionEntry>> mRetentionEntries;
    private RetentionAccess mRetentionMode;
    private boolean mRetentionClosed = true;
    private Long mRetentionHandle = null;

    private String mDraftId = null;
    private String mDraftCreator = null;

    private List<AbstractEntityStub> mVersions = null;

    private BitVector64 mFlags = null;

    /**
     *
     * Initializes a new instance of the {@link AbstractEntityStub} class and uses the specified {@link
     * IASession}, and the specified {@link EntityStub} as the parent.
     *
     * <p>
     *
     * This constructor is intended to be used only by the {@link EntityStub} class.
     *
     * @param session
     *            {@link IASession} instance, cannot be {@code null}.
     * @param parent
     *            Parent {@link EntityStub} instance.
     * @param data
     *            {@link G1XmlTraffic.EntityInfo} instance of {@link AbstractStub} data, cannot
     *            be {@code null}.
     * @param classHierarchyDelimiter
     *            {@link String} with the text that delimits the components of a hierarchical
     *            native classification code, cannot be {@code null}.
     * @param folderHierarchyDelimiter
     *            {@link String} with the text that delimits the components of a hierarchical native
     *            classification code of a {@link FolderStub}, cannot be {@code null}.
     * @param documentHierarchyDelimiter
     *            {@link String} with the text that delimits the components of a hierarchical native
     *            classification code of a {@link DocumentStub}, cannot be {@code null}.
     * @param indexIdKind
     *            {@link EntityIdKind} defines the type of the entity identifiers in the search
     *            index; it is passed on to the sub-entities.
     * @param queriedEntitiesIndex
     *            {@link Map} used internally to index the entities retrieved by a query, can be
     *            {@code null}.
     */
    AbstractEntityStub(
            @NotNull IASession session,
            @Nullable EntityStub parent,
            @NotNull EntityInfo data,
            @NotNull String classHierarchyDelimiter,
            @NotNull String folderHierarchyDelimiter,
            @NotNull String documentHierarchyDelimiter,
            EntityIdKind indexIdKind,
            @Nullable Map<Long, AbstractEntityStub> queriedEntitiesIndex
    ) {
        // The delimiters are kept unchanged and are used later to build the public classification
        // code. When no parent is passed, the data must carry a classification code system
        // property, because the root check below dereferences it directly.
        mSession = session;

        mClassHierarchyDelimiter = classHierarchyDelimiter;
        mFolderHierarchyDelimiter = folderHierarchyDelimiter;
        mDocumentHierarchyDelimiter = documentHierarchyDelimiter;

        mParent = parent;
        // This is the default for a stub created under a known parent. The root check below may
        // change it to NONE.
        mParentIdKind = EntityIdKind.INTERNAL;
        mParentId = (null == parent) ? null : parent.getStubId();

        mData = data;

        mProperties = new TreeMap<>();

        mRetentionEntries = new TreeMap<>();
        mRetentionMode = RetentionAccess.OPEN_READ_ONLY;

        // Without a parent, the parent component of the stub classification code tells whether the
        // entity has a parent at all. If it has none, the empty parent identifier marks the stub as a
        // root; otherwise the parent identifier stays null and the parent is resolved on request.
        if (null == mParentId) {
            // Extract the parent component of the stub's classification code.
            String classificationCode = getStubClassificationCode();
            // The last "^" splits off the stub's own component. For example, a code of "P^C=1^D=2"
            // gives a parent component of "P^C=1". A code with no "^" gives an empty parent
            // component and is treated as a root.
            int delimiterPos = classificationCode.lastIndexOf("^");
            String parentClassificationCode =
                    -1 == delimiterPos
                    ? ""
                    : classificationCode.substring(0, delimiterPos)
                    ;
            // A parent component without a "C=" part means that there is no parent entity.
            if (!parentClassificationCode.contains("C=")) {
                // An empty parent id marks a root. getParent returns null for it without calling
                // the session.
                mParentId = "";
                mParentIdKind = EntityIdKind.NONE;
            }
        }

        // Properties are keyed by name in a sorted map. If the data holds a name twice, the later
        // property replaces the earlier one.
        if (0 < mData.propertyCount()) {
            for(ReadProperty readProperty : mData.getProperties()) {
                mProperties.put(readProperty.getName(), new ReadOnlyProperty(this, readProperty));
            }
        }

        // Stubs that share a query index are versions of one entity. The first stub seen with an
        // index becomes the current version, and every later stub with the same index is appended
        // to its version list. Arrival order therefore decides which stub is current.
        if ((null != queriedEntitiesIndex) && (null != mData.getQueryIndex())) {
            AbstractEntityStub currentVersion = queriedEntitiesIndex.get(mData.getQueryIndex());
            if (null != currentVersion) {
                if (null == currentVersion.mVersions)
                    currentVersion.mVersions = new ArrayList<>();
                currentVersion.mVersions.add(this);
            } else {
                queriedEntitiesIndex.put(mData.getQueryIndex(), this);
            }
        }

        // The sub-entity stubs are built only for their side effects, mainly registering in
        // queriedEntitiesIndex; this instance keeps no reference to them. One EntityStub wrapper
        // around this instance is shared as the parent of every child, so each child takes this
        // stub's id as its parent id.
        if (0 < mData.accessibleSubEntityCount()) {
            EntityStub parentEntity = new EntityStub(this);
            for (EntityInfo entityInfo : mData.getAccessibleSubEntities()) {
                new AbstractEntityStub(
                        mSession,
                        parentEntity,
                        entityInfo,
                        classHierarchyDelimiter,
                        folderHierarchyDelimiter,
                        documentHierarchyDelimiter,
                        indexIdKind,
                        queriedEntitiesIndex
                );
            }
        }
    }

    /**
     *
     * Initializes a new instance of the {@link AbstractEntityStub} class and uses the specified {@link
     * IASession}, and the specified parent identifier.
     *
     * <p>
     *
     * This constructor is intended to be used only by the {@link EntityStub} class.
     *
     * @param session
     *            {@link IASession} instance, cannot be {@code null}.
     * @param parentIdKind
     *            {@link EntityIdKind} that defines how to interpret the {@code parentId} parameter,
     *            cannot be {@code null}. Can have one of the following values: {@link
     *            EntityIdKind#CLASSIFICATION_CODE}, {@link EntityIdKind#EXTERNAL}, {@link EntityIdKind#INTERNAL}, {@link
     *            EntityIdKind#NONE}.
     * @param parentId
     *            {@link String} with the identifier of the parent entity. Can be {@code null} if the parent identifier is not known.
     *            In such case, the parent is looked up through the entity itself when it is requested.
     * @param data
     *            {@link G1XmlTraffic.EntityInfo} instance of {@link AbstractStub} data, cannot
     *            be {@code null}.
     * @param classHierarchyDelimiter
     *            {@link String} with the text that delimits the components of a hierarchical
     *            native classification code, cannot be {@code null}.
     * @param folderHierarchyDelimiter
     *            {@link String} with the text that delimits the components of a hierarchical native
     *            classification code of a {@link FolderStub}, cannot be {@code null}.
     * @param documentHierarchyDelimiter
     *            {@link String} with the text that delimits the components of a hierarchical native
     *            classification code of a {@link DocumentStub}, cannot be {@code null}.
     */
    AbstractEntityStub(
            @NotNull IASession session,
            EntityIdKind parentIdKind,
            @Nullable String parentId,
            @NotNull EntityInfo data,
            @NotNull String classHierarchyDelimiter,
            @NotNull String folderHierarchyDelimiter,
            @NotNull String documentHierarchyDelimiter
    ) {
        // This constructor loads no properties and no sub-entities and skips the root check. A
        // null parentId leaves parent resolution to getParent, which then asks the session about
        // this entity itself.
        mSession = session;

        mClassHierarchyDelimiter = classHierarchyDelimiter;
        mFolderHierarchyDelimiter = folderHierarchyDelimiter;
        mDocumentHierarchyDelimiter = documentHierarchyDelimiter;

        mParent = null;
        mParentIdKind = parentIdKind;
        mParentId = parentId;

        mData = data;

        mProperties = new TreeMap<>();

        mRetentionEntries = new TreeMap<>();
        mRetentionMode = RetentionAccess.OPEN_READ_ONLY;
    }

    /**
     *
     * Initializes a new instance of the {@link AbstractEntityStub} class and takes the specified
     * {@link AbstractEntityStub} instance.
     *
     * <p>
     *
     * This constructor is intended to be used only by the {@link EntityStub} class.
     *
     * @param copy
     *            {@link AbstractEntityStub} instance that is deep-copied.
     */
    AbstractEntityStub(@NotNull AbstractEntityStub copy)
    {
        // Session, delimiters and the parent reference are shared with the source. Data, rights,
        // properties, retention entries and versions are copied.
        mSession = copy.mSession;

        mClassHierarchyDelimiter = copy.mClassHierarchyDelimiter;
        mFolderHierarchyDelimiter = copy.mFolderHierarchyDelimiter;
        mDocumentHierarchyDelimiter = copy.mDocumentHierarchyDelimiter;

        mParent = copy.mParent;
        mParentIdKind = copy.mParentIdKind;
        mParentId = copy.mParentId;

        // This is a deep-clone operation; the copy constructor is used.
        mData = new EntityInfo(copy.mData);

        mEffectiveRights = (null == copy.mEffectiveRights) ? null : new ReadOnlyACLEntry(copy.mEffectiveRights);

        // This is a string value.
        mClassificationCode = copy.mClassificationCode;
        mChildClassificationCodeGenerated = copy.mChildClassificationCodeGenerated;

        mProperties = new TreeMap<>();
        // This is a deep-clone operation; the copy constructor is used.
        if (0 < copy.mProperties.size())
            for (Entry<String, ReadOnlyProperty> entry : copy.mProperties.entrySet())
                mProperties.put(entry.getKey(), new ReadOnlyProperty(entry.getValue()));

        mRetentionEntries = new TreeMap<>();
        // This is a deep-clone operation: RetentionEntry has a copy constructor.
        if (0 < copy.mRetentionEntries.size())
            for (Entry<String, List<RetentionEntry>> entry : copy.mRetentionEntries.entrySet()) {
                List<RetentionEntry> retentionEntries = new ArrayList<>();
                for (RetentionEntry retentionEntry : entry.getValue())
                    retentionEntries.add(new RetentionEntry(retentionEntry));
                mRetentionEntries.put(entry.getKey(), retentionEntries);
            }
        mRetentionMode = copy.mRetentionMode;
        mRetentionClosed = copy.mRetentionClosed;
        // The retention handle stays owned by the source, so the copy never closes it with ABORT.
        mRetentionHandle = null;

        mDraftId = copy.mDraftId;
        mDraftCreator = copy.mDraftCreator;

        mFlags = null; // Rebuilt lazily from the copied data.

        // A null or empty version list both end up as null here, so getAbstractVersions on the
        // copy returns null rather than an empty list.
        if ((null != copy.mVersions) && (0 < copy.mVersions.size())) {
            mVersions = new ArrayList<>();
            for (AbstractEntityStub version : copy.mVersions)
                mVersions.add(new AbstractEntityStub(version));
        }
    }

    /**
     * Aborts a retention that is still open when the stub is collected. Errors are swallowed
     * because nothing can act on them during finalization.
     */
    @Override
    protected void finalize()
            throws Throwable
    {
        synchronized (mGuard) {
            if (null != mRetentionHandle) {
                try { mSession.entityRetentionClose(this, RetentionOperation.ABORT); }
                catch (Throwable t) {}
                // The stub is reset to the read-only, closed state even when the abort call
                // failed.
                mRetentionMode = RetentionAccess.OPEN_READ_ONLY;
                mRetentionHandle = null;
            }

            if (null != mRetentionEntries) mRetentionEntries.clear();
            mRetentionClosed = true;

            super.finalize();
        }
    }

    /**
     * Exposes the monitor so that related classes can lock the same state this class locks.
     */
    protected Object getGuard()
    {
        return mGuard;
    }

    /**
     *
     * Gets the {@link IASession} to which the {@link ClientEntityStub} instance currently belongs.
     *
     * @return {@link IASession} instance currently associated with the {@link ClientEntityStub} instance.
     */
    @NotNull
    IASession getSession()
    {
        return mSession;
    }

    /**
     *
     * Gets the hierarchy delimiter used for hierarchical native classification codes of the entities
     * represented by the {@link ClientEntityStub} instance.
     *
     * @return {@link String} instance with the hierarchy delimiter used for the hierarchical native classification
     *         code of the entities represented by the {@link ClientEntityStub} instance.
     */
    @NotNull
    public String getClassHierarchyDelimiter()
    {
        synchronized (mGuard) {
            return mClassHierarchyDelimiter;
        }
    }

    /**
     *
     * Gets the hierarchy delimiter used for hierarchical native classification codes of the folders
     * represented by the {@link ClientEntityStub} instance.
     *
     * @return {@link String} instance with the hierarchy delimiter used for the hierarchical native classification
     *         code of the folders represented by the {@link ClientEntityStub} instance.
     */
    @NotNull
    public String getFolderHierarchyDelimiter()
    {
        synchronized (mGuard) {
            return mFolderHierarchyDelimiter;
        }
    }

    /**
     *
     * Gets the hierarchy delimiter used for hierarchical native classification codes of the
     * documents represented by the {@link ClientEntityStub} instance.
     *
     * @return {@link String} instance with the hierarchy delimiter used for the hierarchical native classification
     *         code of the documents represented by the {@link ClientEntityStub} instance.
     */
    @NotNull
    public String getDocumentHierarchyDelimiter()
    {
        synchronized (mGuard) {
            return mDocumentHierarchyDelimiter;
        }
    }

    /**
     *
     * Gets the {@link EntityInfo} of a {@link EntityStub} instance
     *
     * @return {@link EntityInfo} of a {@link EntityStub} instance
     *
     */
    @NotNull
    EntityInfo getData()
    {
        synchronized (mGuard) {
            return mData;
        }
    }

    /**
     *
     * Assigns a new {@link EntityInfo} to the instance and resets the cached values derived from it.
     *
     * @param data
     *          {@link EntityInfo} instance of the {@link ClientEntityStub}.
     */
    void setData(@NotNull EntityInfo data)
    {
        // Replacing the data clears the caches that are read from it, so the next getter call
        // re-reads them from the new EntityInfo.
        synchronized (mGuard) {
            mData = data;
            mEffectiveRights = null;
            mClassificationCode = null;
            mChildClassificationCodeGenerated = null;
        }
    }

    /**
     * An entity counts as new as long as its identifier has no value.
     */
    boolean isNew()
    {
        synchronized (mGuard) {
            return null == mData.getEntityId().getValue();
        }
    }

    /**
     * This method takes no lock of its own, so callers must already hold mGuard. The bit vector is
     * built once from the data flags and then reused.
     */
    @NotNull
    private BitVector64 getFlags()
    {
        if (null == mFlags)
            mFlags = new BitVector64(mData.getFlags());
        return mFlags;
    }

    /**
     *
     * Returns the type of the archive element represented by the {@link ClientEntityStub} instance.
     *
     * @return The type of the archive element represented by the {@link ClientEntityStub} instance.
     */
    public EntityType getType()
    {
        synchronized (mGuard) {
            return mData.getType();
        }
    }

    /**
     *
     * Returns the internal identifier of the instance.
     *
     * @return {@link String} with internal identifier of the instance.
     */
    String getStubId()
    {
        synchronized (mGuard) {
            return mData.getEntityId().getValue();
        }
    }

    /**
     *
     * Returns the type of the identifier of the instance.
     *
     * @return {@link EntityIdType} of the identifier of the instance.
     */
    public EntityIdType getIdType()
    {
        synchronized (mGuard) {
            return mData.getEntityIdType();
        }
    }

    /**
     *
     * Returns the encoding of the identifier of the instance.
     *
     * @return {@link EntityIdEncoding} of the identifier of the instance.
     */
    public EntityIdEncoding getIdEncoding()
    {
        synchronized (mGuard) {
            return mData.getEntityIdEncoding();
        }
    }

    public Integer getVersionSequence()
    {
        synchronized (mGuard) {
            return mData.getSequence();
        }
    }

    @Nullable
    public String getParentId()
    {
        synchronized (mGuard) {
            return mParentId;
        }
    }
    void setParentId(@Nullable String value)
    {
        synchronized (mGuard) {
            mParentId = value;
        }
    }

    public EntityIdKind getParentIdKind()
    {
        synchronized (mGuard) {
            return mParentIdKind;
        }
    }
    void setParentIdKind(EntityIdKind value)
    {
        synchronized (mGuard) {
            mParentIdKind = value;
        }
    }

    /**
     *
     * Gets the identifier of the draft associated with the entity represented by the {@link
     * ClientEntityStub} instance.
     *
     * @return {@link String} instance with the identifier of the draft associated with the entity represented
     *         by the {@link ClientEntityStub} instance; {@code null} if it is not draft nor there exists a draft of
     *         this entity.
     */
    public String getDraftId()
    {
        synchronized (mGuard) {
            // A missing DRAFT_ID property leaves the cache at null, so the system properties are
            // searched again on every call.
            if (null == mDraftId)
                for (ReadSystemProperty sysProp : mData.getSystemProperties())
                    if (SystemPropertyKind.DRAFT_ID == sysProp.getKind()) {
                        mDraftId = sysProp.getValue();
                        break;
                    }
            return mDraftId;
        }
    }
    void setDraftId(String value)
    {
        synchronized (mGuard) {
            mDraftId = value;
        }
    }

    /**
     *
     * Gets the user that created the draft associated with the entity represented by
     * the {@link ClientEntityStub} instance.
     *
     * @return {@link String} instance with the user that created
     *         the draft associated with the entity represented by the {@link ClientEntityStub}
     *         instance; {@code null} if it is not draft nor there exists a draft of this entity.
     */
    public String getDraftCreator()
    {
        synchronized (mGuard) {
            // The DRAFT_CREATOR lookup is cached the same way as the draft id: a missing property
            // means a new search on each call.
            if (null == mDraftCreator)
                for (ReadSystemProperty sysProp : mData.getSystemProperties())
                    if (SystemPropertyKind.DRAFT_CREATOR == sysProp.getKind()) {
                        mDraftCreator = sysProp.getValue();
                        break;
                    }
            return mDraftCreator;
        }
    }
    void setDraftCreator(String value)
    {
        synchronized (mGuard) {
            mDraftCreator = value;
        }
    }

    /**
     * Returns null when no versions were collected, never an empty list.
     */
    @Nullable
    public IReadOnlyList<AbstractEntityStub> getAbstractVersions()
    {
        synchronized (mGuard) {
            IReadOnlyList<AbstractEntityStub> result = null;
            if (null != mVersions)
                result = new ReadOnlyArrayList<>(mVersions);
            return result;
        }
    }

    @Nullable
    public EntityStub getParent()
            throws
                LoginException,
                IAClientException,
                IOException
    {
        // All session calls below run while mGuard is held, so other threads using this stub wait
        // for those calls to finish. Once a parent is found it is cached in mParent, and later
        // calls return it without contacting the session.
        synchronized (mGuard) {
            if (null == mParent) {
                // The parent id is unknown, so the session is asked for this entity's own info,
                // and that answer tells whether a parent exists.
                if (null == mParentId) {
                    String id = mData.getEntityId().getValue();
                    if (null == id)
                        return null; // <<<---------------------->>> bail-out...

                    IReadOnlyList<EntityStub> stubs = mSession.entityGetInfo(EntityIdKind.INTERNAL, Collections.singletonList(id));
                    EntityStub stub = null;
                    for (EntityStub entityStub : stubs) {
                        // The result is searched for an exact id match instead of simply taking
                        // the first element.
                        if (entityStub.getId().equals(id)) {
                            stub = entityStub;
                            break; // <<<------------------------>>> Exit FOR LOOP...
                        }
                    }

                    // Only if the stub returned by a call to entityGetInfo (i.e., the one just retrieved for the
                    // identifier of this entity) contains a non-null, non-empty parent identifier, the code is going to try to
                    // retrieve the parent entity, otherwise there is no parent to return and the code will return null.
                    if ((null == stub) || (null == stub.getParentId()) || (0 == stub.getParentId().length()))
                        return null; // <<<--------------------------->>> bail-out...

                    // The fetched stub resolves its own parent. The id and kind cached here
                    // afterwards let later calls skip this first lookup.
                    mParent = stub.getParent();
                    if (null == mParent) {
                        // This is root!
                        mParentId = "";
                        mParentIdKind = EntityIdKind.NONE;
                    } else {
                        mParentId = mParent.getId();
                        mParentIdKind = EntityIdKind.INTERNAL;
                    }
                } else {
                    // An empty parent id marks a root.
                    if (0 == mParentId.length())
                        return null; // <<<---------------------->>> bail-out...

                    // The reply is matched according to the kind of id in use. With kind NONE and
                    // a non-empty id no case matches, and the method returns null.
                    IReadOnlyList<EntityStub> stubs = mSession.entityGetInfo(mParentIdKind, Collections.singletonList(mParentId));

                    for (EntityStub entityStub : stubs) {
                        switch (mParentIdKind) {
                            case INTERNAL:
                                if (entityStub.getId().equals(mParentId))
                                    mParent = entityStub;
                                break;

                            case CLASSIFICATION_CODE:
                                if (entityStub.getClassificationCode().equals(mParentId))
                                    mParent = entityStub;
                                break;

                            case EXTERNAL:
                                // An external id matches if it equals any value of the
                                // multi-valued sys:ExternalIds property.
                                ReadOnlyProperty property = entityStub.getProperties().get("sys:ExternalIds");
                                if ((null != property) && (0 < property.valueCount()))
                                    for (String externalId : property.getValues(String.class))
                                        if (externalId.equals(mParentId)) {
                                            mParent = entityStub;
                                            break;
                                        }
                                break;
                        }

                        if (null != mParent)
                            break; // <<<--------------------->>> Exit FOR LOOP...
                    }
                }
            }
            return mParent;
        }
    }

    /**
     *
     * Returns the identifier of the native archive template of the archive element that is represented by the {@link
     * ClientEntityStub} instance.
     *
     * @return {@link String} with the identifier of the native archive template used by the archive element represented by the {@link
     *         ClientEntityStub} instance.
     */
    @NotNull
    public String getTemplateId()
    {
        synchronized (mGuard) {
            return mData.getTemplateId();
        }
    }

    /**
     *
     * Gets the native classification code of the archive element.
     *
     * @return {@link String} instance with the native classification code of the archive element; {@code null}
     *         if the data of the archive element contains no classification code.
     */
    String getStubClassificationCode()
    {
        synchronized (mGuard) {
            // A missing CLASSIFICATION_CODE property leaves the cache at null, so the method
            // returns null and searches again on the next call.
            if (null == mClassificationCode) {
                for (ReadSystemProperty sysProp : mData.getSystemProperties())
                    if (SystemPropertyKind.CLASSIFICATION_CODE == sysProp.getKind()) {
                        mClassificationCode = sysProp.getValue();
                        break; // <<<--------------------->>> Exit FOR LOOP...
                    }
            }
            return mClassificationCode;
        }
    }
    void setStubClassificationCode(@NotNull String value)
    {
        synchronized (mGuard) {
            mClassificationCode = value;
        }
    }

    /**
     *
     * Gets the human-readable classification code of the archive element represented by the {@link ClientEntityStub} instance.
     *
     * @return {@link String} instance with the human-readable classification code of the archive element represented by the {@link ClientEntityStub}
     *         instance.
     */
    String getStubPublicClassificationCode()
    {
        synchronized (mGuard) {
            // The public code is computed on each call from the native code and the three
            // delimiters, and is not cached.
            return mSession.getPublicClassificationCode(
                    getStubClassificationCode(),
                    mClassHierarchyDelimiter,
                    mFolderHierarchyDelimiter,
                    mDocumentHierarchyDelimiter
            );
        }
    }

    boolean isStubChildClassificationCodeGenerated()
    {
        synchronized (mGuard) {
            // When the property is absent the method answers true, and it searches again on later
            // calls. A value that cannot be parsed is rethrown as an unchecked exception.
            if (null == mChildClassificationCodeGenerated)
                for (ReadSystemProperty sysProp : mData.getSystemProperties())
                    if (SystemPropertyKind.AUTO_CHILD_CLASSIFICATION_CODE == sysProp.getKind()) {
                        try { mChildClassificationCodeGenerated = XmlConvert.toBoolean(sysProp.getValue()); }
                        catch (ParseException e) { throw new RuntimeException(e); }
                        break; // <<<--------------------->>> Exit FOR LOOP...
                    }
            return mChildClassificationCodeGenerated == null ? true : mChildClassificationCodeGenerated;
        }
    }
    void setStubChildClassificationCodeGenerated(boolean value)
    {
        synchronized (mGuard) {
            mChildClassificationCodeGenerated = value;
        }
    }

    /**
     *
     * Returns the date and time when the archive element represented by the {@link ClientEntityStub} instance was created.
     *
     * @return {@link Calendar} instance with the date and time when the archive element represented
     *         by the {@link ClientEntityStub} instance was created.
     */
    @NotNull
    public Calendar created()
    {
        synchronized (mGuard) {
            return mData.created();
        }
    }

    /**
     *
     * Returns the date and time when the archive element represented by the {@link ClientEntityStub} instance was last modified.
     *
     * @return {@link Calendar} instance with the date and time when the archive element represented
     *         by the {@link ClientEntityStub} instance was last modified.
     */
    @NotNull
    public Calendar modified()
    {
        synchronized (mGuard) {
            return mData.modified();
        }
    }

    /**
     *
     * Returns the date and time when the archive element represented by the {@link ClientEntityStub} instance was last accessed.
     *
     * @return {@link Calendar} instance with the date and time when the archive element represented
     *         by the {@link ClientEntityStub} instance was last accessed.
     */
    @NotNull
    public Calendar accessed()
    {
        synchronized (mGuard) {
            return mData.accessed();
        }
    }

    /**
     *
     * Gets the {@link ReadOnlyACLEntry} instance of the {@link ClientEntityStub} instance
     *
     * @return {@link ReadOnlyACLEntry} instance of the {@link ClientEntityStub} instance.
     *
     */
    @NotNull
    public ReadOnlyACLEntry getEffectiveRights()
    {
        synchronized (mGuard) {
            // The rights are tied to the session's effective user name at the time of the first
            // call, and they stay cached until setData runs.
            if (null == mEffectiveRights)
                mEffectiveRights = new ReadOnlyACLEntry(
                        new ReadACLEntry(
                                null,
                                mSession.getContext().getEffectiveUserName(),
                                mData.getEffectiveRights()
                        )
                );
            return mEffectiveRights;
        }
    }

    /**
     *
     * Returns {@code true} if the archive element represented by the {@link ClientEntityStub}
     * instance is reviewed. Returns {@code false} if the archive element is not reviewed.
     *
     * @return {@code true} if the archive element represented by the {@link ClientEntityStub} instance
     *          is reviewed, otherwise, return {@code false}.
     */
    public boolean isReviewed()
    {
        synchronized (mGuard) {
            return getFlags().getBit(mMaskReviewed);
        }
    }

    /**
     *
     * Returns {@code true} if the archive element represented by the {@link ClientEntityStub} instance is represented by
     * an AIP. Returns {@code false} if the archive element is not represented by an AIP.
     *
     * @return {@code true} if the archive element represented by the {@link ClientEntityStub}
     *          instance is represented by an AIP, otherwise, returns {@code false}.
     */
    public boolean hasAIP()
    {
        synchronized (mGuard) {
            return getFlags().getBit(mMaskHasAIP);
        }
    }

    /**
     *
     * Returns {@code true} if the archive element represented by the {@link ClientEntityStub} instance is a draft.
     * Returns {@code false} if the archive element is not a draft.
     *
     * @return {@code true} if the archive element represented by the {@link ClientEntityStub} instance is a draft, otherwise, {@code false}.
     */
    public boolean isDraft()
    {
        synchronized (mGuard) {
            return getFlags().getBit(mMaskIsDraft);
        }
    }

    /**
     *
     * Returns {@code true} if there exists a draft of the archive element that is represented by the {@link
     * ClientEntityStub} instance. Returns {@code false} if there is no draft copy of the archive element.
     *
     * @return {@code true} if there exists a draft copy of the archive element that is represented by the {@link
     *         ClientEntityStub} instance, otherwise, returns {@code false}.
     */
    public boolean hasDraft()
    {
        synchronized (mGuard) {
            return getFlags().getBit(mMaskHasDraft);
        }
    }

    /**
     *
     * Returns {@code true} if there exists an entity version for the archive element that is
     * represented by the {@link ClientEntityStub} instance. Returns {@code false} if there are no
     * versions for the archive element.
     *
     * @return {@code true} if there exists an entity version for the archive element represented by the {@link
     *         ClientEntityStub} instance, otherwise, returns {@code false}.
     */
    public boolean hasVersions()
    {
        synchronized (mGuard) {
            return getFlags().getBit(mMaskHasVersions);
        }
    }

    /**
     *
     * Returns the total number of sub-elements of the archive element.
     *
     * @return 64-bit signed integer with the number of sub-elements of the archive element.
     */
    public long subEntityCount()
    {
        synchronized (mGuard) {
            return mData.subEntityCount();
        }
    }

    /**
     *
     * Gets the properties of the {@link ClientEntityStub} instance
     *
     * @return {@link Map} instance of the properties of the {@link ClientEntityStub} instance.
     *
     */
    @NotNull
    Map<String, ReadOnlyProperty> getStubProperties()
    {
        // This returns the live map, not a copy, so changes made through it act directly on this
        // stub and happen outside mGuard.
        synchronized (mGuard) {
            return mProperties;
        }
    }
    /**
     * The map is cleared before the copy is made. Passing in the map returned by getStubProperties
     * would therefore leave the stub with no properties.
     */
    void setStubProperties(@NotNull Map<String, ReadOnlyProperty> value)
    {
        synchronized (mGuard) {
            mProperties.clear();
            if (0 < value.size())
                for (Entry<String, ? extends ReadOnlyProperty> entry : value.entrySet())
                    mProperties.put(entry.getKey(), new ReadOnlyProperty(entry.getValue()));
        }
    }

    /**
     *
     * Returns a sequence of the native archive template identifiers of the sub-elements.
     *
     * @return A sequence of the native archive template identifiers of the sub-elements. The sequence can be arbitrary long and might
     *         contain duplicates values.
     */
    @NotNull
    List<String> getStubSubEntityTemplateIds()
    {
        synchronized (mGuard) {
            // A copy is returned, so callers can change the list without touching the data.
            return new ArrayList<>(mData.getSubEntityTemplateIds());
        }
    }

    /**
     *
     * Returns a sequence of the internal identifiers of the elements that are referenced in the archive element represented by the
     * {@link ClientEntityStub} instance.
     *
     * @return A sequence of the internal identifiers of the elements that are referenced in the archive
     *         element represented by the {@link ClientEntityStub} instance. The sequence can be
     *         arbitrary long and might contain duplicates values.
     */
    @NotNull
    List<String> getStubReferenceIds()
    {
        synchronized (mGuard) {
            return new ArrayList<>(mData.getReferenceIds());
        }
    }

    /**
     *
     * Add {@link String} identifier as reference of an entity.
     *
     * @param referenceId
     *          {@link String} identifier to be added as reference.
     */
    void addReferenceId(String referenceId)
    {
        synchronized (mGuard) {
            mData.addReferenceId(referenceId);
        }
    }

    public RetentionAccess getRetentionMode()
    {
        synchronized (mGuard) {
            return mRetentionMode;
        }
    }

    boolean isRetentionClosed()
    {
        synchronized (mGuard) {
            return mRetentionClosed;
        }
    }

    boolean isRetentionReadOnly()
    {
        synchronized (mGuard) {
            return RetentionAccess.OPEN_READ_ONLY == mRetentionMode;
        }
    }

    Long getRetentionHandle()
    {
        synchronized (mGuard) {
            return mRetentionHandle;
        }
    }
    void setRetentionHandle(Long value)
    {
        synchronized (mGuard) {
            mRetentionHandle = value;
        }
    }

    void openStubRetention(RetentionAccess mode)
            throws
                LoginException,
                IAClientException,
                IOException
    {
        // A read-only request against an open retention that already has a handle does nothing.
        synchronized (mGuard) {
            // Opens the retention when it is closed, or when read-write access is requested without a handle.
            if (mRetentionClosed || ((null == mRetentionHandle) && (RetentionAccess.OPEN_READ_WRITE == mode))) {
                mSession.entityRetentionOpen(this, mode);
                // The mode is recorded only after the open call returns, so a failed open leaves
                // the previous mode in place.
                mRetentionMode = mode;
            }
        }
    }

    /**
     * The retention entries can only be read while the retention is open.
     */
    @NotNull
    public IReadOnlyMap<String, List<RetentionEntry>> getRetentionEntries()
            throws IAClientException
    {
        synchronized (mGuard) {
            if (mRetentionClosed)
                throw new IAClientException("ERR_ENTITYSTUB_RETENTIONCLOSED");
            return new ReadOnlyTreeMap<>(mRetentionEntries);
        }
    }
    /**
     * This method has two modes. With no open handle, the given entries replace the local ones as
     * deep copies and the retention is marked open. With an open handle, the local explicit
     * entries are reconciled with the given ones. Ids that exist only in the given map are
     * ignored, and inherited local entries are never touched.
     */
    void setRetentionEntries(@NotNull Map<String, List<RetentionEntry>> retentionEntries)
    {
        synchronized (mGuard) {
            if (mRetentionClosed || (null == mRetentionHandle)) {
                mRetentionEntries.clear();
                if (0 < retentionEntries.size())
                    for (Entry<String, List<RetentionEntry>> entry : retentionEntries.entrySet()) {
                        List<RetentionEntry> entries = new ArrayList<>();
                        for (RetentionEntry retentionEntry : entry.getValue())
                            entries.add(new RetentionEntry(retentionEntry));
                        mRetentionEntries.put(entry.getKey(), entries);
                    }
                mRetentionClosed = false;
            } else {
                if (0 < mRetentionEntries.size()) {
                    List<String> ids = new ArrayList<>(mRetentionEntries.keySet());
                    for (String id : ids) {
                        List<RetentionEntry> currentEntries = mRetentionEntries.get(id);

                        // The list is walked backward so that removing entry i does not shift
                        // entries not yet visited.
                        for (int i = currentEntries.size() - 1; 0 <= i; i--) {
                            RetentionEntry currentEntry = currentEntries.get(i);
                            if (!currentEntry.isInherited()) {
                                RetentionEntry explicitEntry = null;
                                // Only the first explicit entry received for this id is compared.
                                // A local NEW entry is always reset. A MODIFIED entry is reset if
                                // it is a HOLD, or if the received filter covers the local filter
                                // and the scopes match. Entries in any other state are left as
                                // they are.
                                List<RetentionEntry> entries = retentionEntries.get(id);
                                if (null != entries) {
                                    for (RetentionEntry entry : entries) {
                                        if (!entry.isInherited()) {
                                            explicitEntry = entry;
                                            boolean makeUnalteredEntry = false;
                                            switch (currentEntry.getState()) {
                                                case NEW:
                                                    makeUnalteredEntry = true;
                                                    break;

                                                case MODIFIED:
                                                    try {
                                                        makeUnalteredEntry =
                                                                (RetentionEntryType.HOLD == currentEntry.getType())
                                                                        ? true
                                                                        : explicitEntry.getFilter().containsAll(currentEntry.getFilter()) && (explicitEntry.getScope() == currentEntry.getScope())
                                                        ;
                                                    } catch (IAClientException e) {
                                                        throw new RuntimeException(e);
                                                    }
                                                    break;
                                            }
                                            if (makeUnalteredEntry) {
                                                // The reset entry is rebuilt from the scope and
                                                // entity id of the received entry, taking its
                                                // writable data when that exists.
                                                if (null != entry.getWritableData())
                                                    currentEntry.assign(new RetentionEntry(this, new ReadRetentionData(entry.getWritableData().getScope(), 0L, entry.getWritableData().getEntityId())));
                                                else
                                                    currentEntry.assign(new RetentionEntry(this, new ReadRetentionData(entry.getData().getScope(), 0L, entry.getData().getEntityId())));
                                            }
                                            break; // <<<--------------------->>> Exit EXPLICIT ENTRIES FOR-EACH LOOP...
                                        }
                                    }
                                } else {
                                    // Only the first explicit entry is checked: it is kept if it is new or an unfiltered POLICY.
                                    for (RetentionEntry entry : currentEntries) {
                                        if (!entry.isInherited()) {
                                            try {
                                                if ((RetentionEntry.State.NEW == entry.getState()) || ((RetentionEntryType.POLICY == entry.getType()) && (0 == entry.getFilter().size())))
                                                    explicitEntry = entry;
                                                break; // <<<--------------------->>> Exit EXPLICIT ENTRIES FOR-EACH LOOP...
                                            } catch (IAClientException e) {
                                                throw new RuntimeException(e);
                                            }
                                        }
                                    }
                                }

                                if (null == explicitEntry) {
                                    // Delete the current entry and continue processing...
                                    currentEntries.remove(i);
                                    // Lists that become empty are dropped, so every list in the
                                    // map holds at least one entry.
                                    if (0 == currentEntries.size())
                                        mRetentionEntries.remove(id);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The retention must be open and read-write. A POLICY may exist only once per id among
     * explicit entries. A DELETED entry of the right kind is reused with the new scope and filter
     * rather than having a duplicate added.
     */
    @NotNull
    RetentionEntry addStubRetentionEntry(@NotNull String id, RetentionEntryType type, RetentionEntryScope scope, @NotNull Set<RetentionEntryFilter> filter)
            throws IAClientException
    {
        synchronized (mGuard) {
            RetentionEntry result = null;

            if (mRetentionClosed)
                throw new IAClientException("ERR_ENTITYSTUB_RETENTIONCLOSED");
            if (RetentionAccess.OPEN_READ_ONLY == mRetentionMode)
                throw new IAClientException("ERR_ENTITYSTUB_RETENTIONREADONLY");

            List<RetentionEntry> entries = mRetentionEntries.get(id);
            if (null != entries) {
                if (RetentionEntryType.POLICY == type) {
                    for (int i = entries.size() - 1; 0 <= i; --i) {
                        RetentionEntry existingEntry = entries.get(i);
                        if (!existingEntry.isInherited()) {
                            if (RetentionEntry.State.DELETED != existingEntry.getState())
                                throw new IAClientException("ERR_ENTITYSTUB_RETENTIONENTRYEXISTS");

                            if (null != existingEntry.getWritableData())
                                existingEntry.assign(new RetentionEntry(this, new ReadRetentionData(existingEntry.getWritableData().getScope(), 0L, existingEntry.getWritableData().getEntityId())));
                            else
                                existingEntry.assign(new RetentionEntry(this, new ReadRetentionData(existingEntry.getData().getScope(), 0L, existingEntry.getData().getEntityId())));

                            if (scope != existingEntry.getScope())
                                existingEntry.setScope(scope);
                            // The filters are compared by reference, so setFilter is skipped only
                            // when the caller passes the very same Set instance.
                            if (filter != existingEntry.getFilter())
                                existingEntry.setFilter(filter);

                            result = existingEntry;
                        }
                    }
                } else if (RetentionEntryType.HOLD == type) {
                    // Only the first entry of the list is checked. This relies on the rule that
                    // stored lists are never empty.
                    RetentionEntry existingEntry = entries.get(0);
                    if (RetentionEntry.State.DELETED != existingEntry.getState())
                        throw new IAClientException("ERR_ENTITYSTUB_RETENTIONENTRYEXISTS");

                    if (null != existingEntry.getWritableData())
                        existingEntry.assign(new RetentionEntry(this, new ReadRetentionData(existingEntry.getWritableData().getScope(), 0L, existingEntry.getWritableData().getEntityId())));
                    else
                        existingEntry.assign(new RetentionEntry(this, new ReadRetentionData(existingEntry.getData().getScope(), 0L, existingEntry.getData().getEntityId())));

                    result = existingEntry;
                } else {
                    throw new IllegalArgumentException("Invalid retention entry type.");
                }
            } else {
                entries = new ArrayList<>(1);
                mRetentionEntries.put(id, entries);
            }

            // When entries already exist for the id and nothing was revived, the new entry is
            // appended to that same list.
            if (null == result) {
                // Scope flag bits of the retention data.
                int scopeFlags = 0;
                if (RetentionEntryType.POLICY == type) {
                    if (RetentionEntryScope.ALLOW == scope)
                        scopeFlags |= 0x40000000;
                    if (filter.contains(RetentionEntryFilter.CLASSES))
                        scopeFlags |= 4;
                    if (filter.contains(RetentionEntryFilter.FOLDERS))
                        scopeFlags |= 2;
                    if (filter.contains(RetentionEntryFilter.DOCUMENTS))
                        scopeFlags |= 1;
                } else {
                    // Any type other than POLICY reaches this branch. As an int, 0x80000000 is the
                    // sign bit, with the value -2147483648.
                    scopeFlags |= 0x80000000;
                }

                result = new RetentionEntry(this, new WriteRetentionData(RetentionEntryOperation.ADD, scopeFlags, new EntityId(EntityIdKind.INTERNAL, id)));
                entries.add(result);
            }

            return result;
        }
    }
    /**
     * The id must already have a list, because the result of the lookup is used without a null
     * check. Entries are removed by equals, and a list that becomes empty is dropped.
     */
    void removeRetentionEntry(@NotNull String id, @NotNull RetentionEntry entry)
    {
        synchronized (mGuard) {
            List<RetentionEntry> entries = mRetentionEntries.get(id);
            entries.remove(entry);
            if (0 == entries.size())
                mRetentionEntries.remove(id);
        }
    }

    /**
     * The method does nothing if the retention is already closed. Without a handle, the retention
     * is only marked closed locally and the session is not called.
     */
    void closeStubRetention(RetentionOperation operation)
            throws
                IAClientException,
                IOException
    {
        synchronized (mGuard) {
            if (!mRetentionClosed) {
                try {
                    if (null != mRetentionHandle)
                        mSession.entityRetentionClose(this, operation);
                    mRetentionClosed = true;
                } catch (IAClientException e) {
                    // An ABORT counts as closed even when the call fails. For other operations,
                    // the retention is reopened read-only to keep the local state usable, and the
                    // original exception is still rethrown.
                    if (RetentionOperation.ABORT == operation)
                        mRetentionClosed = true;
                    else {
                        try { mSession.entityRetentionOpen(this, RetentionAccess.OPEN_READ_ONLY); }
                        catch (IOException io) { throw io; }
                        catch(Throwable ignore) {}
                    }
                    throw e;
                } finally {
                    // Mode, handle and entries are reset only when the retention ended up closed.
                    // After a successful reopen, the local entries stay as they were.
                    if (mRetentionClosed) {
                        mRetentionMode = RetentionAccess.OPEN_READ_ONLY;
                        mRetentionHandle = null;
                        mRetentionEntries.clear();
                    }
                }
            }
        }
    }
}
