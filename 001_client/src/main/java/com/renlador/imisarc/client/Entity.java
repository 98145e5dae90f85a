/*
 * Client-side handle for one server entity, opened through an IAServerChannel with an access mode
 * and a server handle. The constructor only records owner, log, handle and mode; initialize must
 * then run before any cached accessor, because it creates the property, ACL and evidence
 * containers and fills them with a read from the owner. Reads of evidence are lazy, ACL entries
 * and classification edits are kept locally and tracked by bits in mModified, and flush or commit
 * send them to the server through the owner. Public members check a closed handle (zero) first,
 * hold the guard from getGuard, and close clears owner and handle so every later call reports a
 * closed entity.
 */
package com.renlador.imisarc.client;

import com.renlador.IAutoCloseable;
import com.renlador.annotation.NotNull;
import com.renlador.annotation.Nullable;
import com.renlador.text.DateFormat;
import com.renlador.util.BitVector32;
import com.renlador.util.IReadOnlyList;
import com.renlador.util.IReadOnlyMap;
import com.renlador.util.Pair;
import com.renlador.util.ReadOnlyArrayList;
import com.renlador.util.ReadOnlyTreeMap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.security.auth.login.LoginException;

public class Entity extends AbstractEntityStub implements IAutoCloseable
{
    public static final String CLASSCODE_NS_SYSTEM      = "sys";
    public static final String CLASSCODE_DELIMITER      = ":";
    public static final String CLASSCODE_LEVEL_DELIMITER = "^";
    public static final String CLASSCODE_CLASS_KEY      = "C=";
    public static final String CLASSCODE_FOLDER_KEY     = "F=";
    public static final String CLASSCODE_DOCUMENT_KEY   = "D=";

    /**
     * Chooses which user properties a read returns; initialize asks for ALL, while the evidence
     * reads ask for NONE. ReadScope carries a separate name list next to this value.
     */
    enum PropertyScope
    {
        NONE, PUBLIC, ALL, SPECIFIED,
    }

    /**
     * Groups of system data a read can request; evidence is left out of initialize and fetched on
     * demand.
     */
    enum SystemPropertyScope
    {
        BASICS, EVIDENCE, REFERENCES, DRAFT,
    }

    /**
     * ACL parts a read or ACL query can request; both initialize and getACLEntries(String) ask for
     * all three.
     */
    enum ACLScope
    {
        ENTITY, PROPERTY, EFFECTIVE_RIGHTS,
    }

    /**
     * Describes what entityRead should fetch; an instance is built per request and handed to the
     * owner channel.
     */
    class ReadScope
    {
        public ReadScope()
        {
        }

        /**
         * EnumSet.copyOf on a Set that is not an EnumSet throws IllegalArgumentException when the
         * set is empty, so an empty scope must be passed as an EnumSet such as EnumSet.noneOf.
         */
        public ReadScope(@NotNull Set<SystemPropertyScope> systemPropertyScope,
                         PropertyScope propertyScope,
                         @Nullable List<String> propertyNames,
                         @NotNull Set<ACLScope> aclScope)
        {
            // Sets are copied so later changes to the caller's set do not alter this scope.
            mSystemPropertyScope = EnumSet.copyOf(systemPropertyScope);
            mPropertyScope = propertyScope;
            // Goes through the setter so a null list becomes an empty name list.
            setPropertyNames(propertyNames);
            mACLScope = EnumSet.copyOf(aclScope);
        }

        @NotNull
        public Set<SystemPropertyScope> getSystemPropertyScope()
        {
            return mSystemPropertyScope;
        }

        public void setSystemPropertyScope(@NotNull Set<SystemPropertyScope> value)
        {
            mSystemPropertyScope = EnumSet.copyOf(value);
        }

        public PropertyScope getPropertyScope()
        {
            return mPropertyScope;
        }

        public void setPropertyScope(PropertyScope value)
        {
            mPropertyScope = value;
        }

        @NotNull
        public Set<ACLScope> getACLScope()
        {
            return mACLScope;
        }

        public void setACLScope(@NotNull Set<ACLScope> value)
        {
            mACLScope = EnumSet.copyOf(value);
        }

        @NotNull
        public List<String> getPropertyNames()
        {
            // A fresh list is returned each time, so callers cannot change the stored names.
            return 0 == mPropertyNames.size()
                    ? new ArrayList<>()
                    : new ArrayList<>(mPropertyNames);
        }

        public void setPropertyNames(@Nullable List<String> value)
        {
            // Old names are dropped first; a null or empty argument therefore leaves the list
            // empty.
            mPropertyNames.clear();
            if(null != value
                && 0 < value.size())
                mPropertyNames.addAll(value);
        }

        private Set<SystemPropertyScope> mSystemPropertyScope = EnumSet.noneOf(SystemPropertyScope.class);
        private PropertyScope            mPropertyScope       = PropertyScope.NONE;
        private List<String>             mPropertyNames       = new ArrayList<>();
        private Set<ACLScope>            mACLScope            = EnumSet.noneOf(ACLScope.class);
    }

    /**
     * Each mask is created from the one before it; together they select the entity,
     * classification-code and child-flag bits of mModified.
     */
    private static int mMaskEntity = BitVector32.createMask();
    private static int mMaskClassificationCode = BitVector32.createMask(mMaskEntity);
    private static int mMaskChildClassificationCodeGenerated = BitVector32.createMask(mMaskClassificationCode);

    /**
     * Filled once in the static block below and shared by every entity; getImportProperties hands
     * out this same list object.
     */
    private static List<G1XmlTraffic.ReadProperty> mImportProperties = new ArrayList<>();

    /**
     * Becomes null on close, together with mHandle becoming zero.
     */
    private IAServerChannel                mOwner;
    private IAClientLogger                 mLog;
    /**
     * Zero marks the entity as closed; isClosed tests only this value.
     */
    private long                           mHandle;
    private EntityAccess                   mMode;
    /**
     * Lazily loaded package; null until an evidence read or setArchivalInformationalPackage stores
     * one.
     */
    private InputStream                    mAIP;
    private List<InputStream>              mEvidenceRecords;
    private Map<String, Property>          mProperties;
    private Map<Pair<ACLEntrySubjectType, String>, List<ACLEntry>> mACLEntries;
    private BitVector32                    mModified;
    /**
     * Raw log from the last entityCommit; null before any commit or when the commit call failed.
     */
    private byte[]                         mCommitLog;

    Entity(@NotNull IAServerChannel owner,
           EntityType type,
           EntityAccess mode,
           long handle,
           @Nullable String id,
           EntityIdKind parentIdKind,
           @Nullable String parentId,
           String templateId,
           @NotNull Calendar created,
           @NotNull Calendar modified,
           @NotNull Calendar accessed,
           long effectiveRights,
           long flags,
           long subEntityCount,
           @Nullable List<String> subEntityTemplateIds,
           @Nullable Integer sequence,
           @NotNull String classHierarchyDelimiter,
           @NotNull String folderHierarchyDelimiter,
           @NotNull String documentHierarchyDelimiter)

    {
        // The id type and encoding come from the owner's context, not from the id string itself.
        super(owner.getParent(),
              parentIdKind,
              parentId,
              new G1XmlTraffic.EntityInfo(
                                type,
                                id,
                                owner.getParent().getContext().getEntityIdType(),
                                owner.getParent().getContext().getEntityIdEncoding(),
                                templateId,
                                created,
                                modified,
                                accessed,
                                effectiveRights,
                                flags,
                                subEntityCount,
                                subEntityTemplateIds,
                                sequence),
              classHierarchyDelimiter,
              folderHierarchyDelimiter,
              documentHierarchyDelimiter);
        mOwner = owner;
        mLog = mOwner.getParent().getLog();
        mHandle = handle;
        mMode = mode;
    }

    /**
     * Resets every cache and then re-reads basics, references, draft data, all properties and all
     * ACL scopes; evidence is not read here, so mAIP and mEvidenceRecords stay empty until first
     * requested. Also clears all modification bits, so a refresh drops unsaved local state.
     */
    void initialize() throws IAClientException, IOException
    {
        mAIP = null;
        mEvidenceRecords = new ArrayList<>();
        mProperties = new TreeMap<>();
        mACLEntries = new TreeMap<>();

        // A zero vector clears the entity, classification-code and child-flag bits at once.
        mModified = new BitVector32(0);
        mCommitLog = null;

        mOwner.entityRead(this, new ReadScope(EnumSet.of(SystemPropertyScope.BASICS,
                                                         SystemPropertyScope.REFERENCES,
                                                         SystemPropertyScope.DRAFT),
                                              PropertyScope.ALL,
                                              null,
                                              EnumSet.allOf(ACLScope.class)));
    }

    /**
     * Closes a still-open entity when the object is collected; any failure is swallowed so
     * finalization can continue.
     */
    @Override
    protected void finalize() throws Throwable
    {
        if(!isClosed())
            try
            {
                close();
            }
            catch(Throwable e)
            {
                // Errors while closing during finalization are ignored.
            }
        super.finalize();
    }

    /**
     * Maps the length of an encoded id to its type and encoding, for example a 43-character id
     * yields ID256 with BASE64 and a 48-character id yields ID192 with BASE16. Any other length
     * throws IllegalArgumentException, and a null id fails on length() with NullPointerException.
     */
    @NotNull
    static Pair<EntityIdType, EntityIdEncoding> getIdFormat(String id)
    {
        Pair<EntityIdType, EntityIdEncoding> result = new Pair<>();
        // The identifier format is derived from the length of the encoded identifier.
        switch(id.length())
        {
            case 30:
                result.setFirst(EntityIdType.ID192);
                result.setSecond(EntityIdEncoding.BASE85);
                break;
            case 32:
                result.setFirst(EntityIdType.ID192);
                result.setSecond(EntityIdEncoding.BASE64);
                break;
            case 40:
                result.setFirst(EntityIdType.ID256);
                result.setSecond(EntityIdEncoding.BASE85);
                break;
            case 43:
                result.setFirst(EntityIdType.ID256);
                result.setSecond(EntityIdEncoding.BASE64);
                break;
            case 64:
                result.setFirst(EntityIdType.ID256);
                result.setSecond(EntityIdEncoding.BASE16);
                break;
            case 48:
                result.setFirst(EntityIdType.ID192);
                result.setSecond(EntityIdEncoding.BASE16);
                break;
            default:
                throw new IllegalArgumentException("Unknown internal identifier format.");
        }

        return result;
    }

    @NotNull
    static List<G1XmlTraffic.ReadProperty> getImportProperties()
    {
        return mImportProperties;
    }

    /**
     * Builds the fourteen import property descriptors in a fixed order; the last four pass a
     * different nonzero long in the fifth argument than the 0L used by the first ten.
     */
    static
    {
        mImportProperties.add(new G1XmlTraffic.ReadProperty(PropertyType.STRINGMAX, "sys:imp:AuditLog", null, null, 0L, null, null, null));
        mImportProperties.add(new G1XmlTraffic.ReadProperty(PropertyType.STRING200, "sys:imp:SystemId", null, null, 0L, null, null, null));
        mImportProperties.add(new G1XmlTraffic.ReadProperty(PropertyType.STRING200, "sys:imp:ClassificationCode", null, null, 0L, null, null, null));
        mImportProperties.add(new G1XmlTraffic.ReadProperty(PropertyType.DATE_TIME, "sys:imp:Imported", null, null, 0L, null, null, null));
        mImportProperties.add(new G1XmlTraffic.ReadProperty(PropertyType.DATE_TIME, "sys:imp:Created", null, null, 0L, null, null, null));
        mImportProperties.add(new G1XmlTraffic.ReadProperty(PropertyType.DATE_TIME, "sys:imp:Opened", null, null, 0L, null, null, null));
        mImportProperties.add(new G1XmlTraffic.ReadProperty(PropertyType.DATE_TIME, "sys:imp:Closed", null, null, 0L, null, null, null));
        mImportProperties.add(new G1XmlTraffic.ReadProperty(PropertyType.BOOL, "sys:imp:Permanent", null, null, 0L, null, null, null));
        mImportProperties.add(new G1XmlTraffic.ReadProperty(PropertyType.DATE_TIME, "sys:imp:PhysicalStatusChange", null, null, 0L, null, null, null));
        mImportProperties.add(new G1XmlTraffic.ReadProperty(PropertyType.STRINGMAX, "sys:imp:Evidence", null, null, 0L, null, null, null));
        mImportProperties.add(new G1XmlTraffic.ReadProperty(PropertyType.STRING200, "sys:imp:MoveReason", null, null, 4294967330L, null, null, null));
        mImportProperties.add(new G1XmlTraffic.ReadProperty(PropertyType.DIRECTORY_ENTITY, "sys:imp:MoveAgent", null, null, 4294967330L, null, null, null));
        mImportProperties.add(new G1XmlTraffic.ReadProperty(PropertyType.DATE_TIME, "sys:imp:MoveDateTime", null, null, 4294967330L, null, null, null));
        mImportProperties.add(new G1XmlTraffic.ReadProperty(PropertyType.STRING200, "sys:imp:MoveClassificationCode", null, null, 4294967330L, null, null, null));
    }

    /**
     * Returns null after close, since close clears mOwner.
     */
    @NotNull
    IAServerChannel getOwner()
    {
        synchronized(getGuard())
        {
            return mOwner;
        }
    }

    long getHandle()
    {
        synchronized(getGuard())
        {
            return mHandle;
        }
    }

    void setHandle(long value)
    {
        synchronized(getGuard())
        {
            mHandle = value;
        }
    }

    boolean isClosed()
    {
        synchronized(getGuard())
        {
            return 0 == mHandle;
        }
    }

    /**
     * Mode-based check; other members of this class call super.isNew() instead, which is the
     * inherited stub check and not this override.
     */
    @Override
    boolean isNew()
    {
        synchronized(getGuard())
        {
            return EntityAccess.CREATE == mMode;
        }
    }

    boolean isReadOnly()
    {
        synchronized(getGuard())
        {
            return EntityAccess.OPEN_READ_ONLY == mMode;
        }
    }

    boolean isReadWrite()
    {
        synchronized(getGuard())
        {
            return EntityAccess.OPEN_READ_WRITE == mMode;
        }
    }

    boolean isModified()
    {
        synchronized(getGuard())
        {
            return mModified.getBit(mMaskEntity);
        }
    }

    /**
     * Clearing the entity flag also clears both sub-flags, which keeps the rule that a set
     * sub-flag implies a set entity flag.
     */
    void setModified(boolean modified)
    {
        synchronized(getGuard())
        {
            mModified.setBit(mMaskEntity, modified);
            if(!modified)
            {
                mModified.setBit(mMaskClassificationCode, false);
                mModified.setBit(mMaskChildClassificationCodeGenerated, false);
            }
        }
    }

    boolean isClassificationCodeModified()
    {
        synchronized(getGuard())
        {
            return mModified.getBit(mMaskClassificationCode);
        }
    }

    /**
     * Setting true also marks the whole entity modified so flush and commit will write it; setting
     * false leaves the entity flag alone.
     */
    void setClassificationCodeModified(boolean value)
    {
        synchronized(getGuard())
        {
            mModified.setBit(mMaskClassificationCode, value);
            if(value) // Modification requires the entity to be marked as modified.
                mModified.setBit(mMaskEntity, true);
        }
    }

    boolean isChildClassificationCodeGeneratedModified()
    {
        synchronized(getGuard())
        {
            return mModified.getBit(mMaskChildClassificationCodeGenerated);
        }
    }

    /**
     * Follows the same rule as setClassificationCodeModified: true also sets the entity flag.
     */
    void setChildClassificationCodeGeneratedModified(boolean value)
    {
        synchronized(getGuard())
        {
            mModified.setBit(mMaskChildClassificationCodeGenerated, value);
            if(value) // Modification requires the entity to be marked as modified.
                mModified.setBit(mMaskEntity, true);
        }
    }

    /**
     * Not guarded and not checked for closing; the stub is built from the current state of this
     * entity.
     */
    @NotNull
    public EntityStub getStub()
    {
        return new EntityStub(this);
    }

    /**
     * An unsaved entity has no server id yet, so asking for one throws instead of returning an
     * empty value.
     */
    public String getId() throws IAClientException
    {
        synchronized(getGuard())
        {
            if(isClosed())
                throw new IAClientException("ERR_ENTITY_CLOSED");
            else if(super.isNew())
                throw new IAClientException("ERR_ENTITY_NOTSAVED");
            return getStubId();
        }
    }

    public EntityAccess getMode()
    {
        synchronized(getGuard())
        {
            return mMode;
        }
    }

    void setMode(EntityAccess value)
    {
        synchronized(getGuard())
        {
            mMode = value;
        }
    }

    public String getClassificationCode() throws IAClientException
    {
        synchronized(getGuard())
        {
            if(isClosed())
                throw new IAClientException("ERR_ENTITY_CLOSED");
            return getStubClassificationCode();
        }
    }

    /**
     * Only an unsaved entity may receive a code, and the empty string is rejected. Setting the
     * value already held changes nothing and leaves the modified bits untouched; any other value
     * is stored in the stub and marks both the code and the entity as modified.
     */
    public void setClassificationCode(@NotNull String value) throws IAClientException
    {
        synchronized(getGuard())
        {
            if(isClosed())
                throw new IAClientException("ERR_ENTITY_CLOSED");
            else if(!super.isNew())
                throw new IAClientException("ERR_ENTITY_CLASSCODESET");
            else if(0 == value.length())
                throw new IAClientException("ERR_ENTITY_NOCLASSCODE");
            else if(!value.equals(getStubClassificationCode()))
            {
                setStubClassificationCode(value);
                setClassificationCodeModified(true);
            }
        }
    }

    /**
     * While a local code change is pending, the locally set code is returned; otherwise the public
     * code held by the stub is used. For example, after setClassificationCode on a new entity this
     * returns the new value until setModified(false) clears the flag.
     */
    public String getPublicClassificationCode() throws IAClientException
    {
        synchronized(getGuard())
        {
            if(isClosed())
                throw new IAClientException("ERR_ENTITY_CLOSED");
            return isClassificationCodeModified()
                    ? getClassificationCode()
                    : getStubPublicClassificationCode();
        }
    }

    public boolean isChildClassificationCodeGenerated() throws IAClientException
    {
        synchronized(getGuard())
        {
            if(isClosed())
                throw new IAClientException("ERR_ENTITY_CLOSED");
            return isStubChildClassificationCodeGenerated();
        }
    }

    /**
     * Only an actual change of the flag is stored and marked modified, so repeated calls with the
     * same value keep the entity unmodified.
     */
    public void setChildClassificationCodeGenerated(boolean value) throws IAClientException
    {
        synchronized(getGuard())
        {
            if(isClosed())
                throw new IAClientException("ERR_ENTITY_CLOSED");
            else if(isStubChildClassificationCodeGenerated() != value)
            {
                setStubChildClassificationCodeGenerated(value);
                setChildClassificationCodeGeneratedModified(true);
            }
        }
    }

    /**
     * Returns null when the entity has no package, without contacting the server. Otherwise the
     * first call triggers an evidence-only read; mAIP is assigned in this class only by initialize
     * and setArchivalInformationalPackage, so the returned value is what that read stored through
     * the setter, or null. The same stream object is handed out on later calls, so its read
     * position is shared.
     */
    @Nullable
    public InputStream getArchivalInformationalPackage() throws IAClientException, IOException
    {
        synchronized(getGuard())
        {
            if(isClosed())
                throw new IAClientException("ERR_ENTITY_CLOSED");
            else if(!mOwner.isConnected())
                throw new IAClientException("ERR_SRVCHAN_CONNECTION");
            else if(!hasAIP())
                return null;
            else if(null == mAIP)
                mOwner.entityRead(this, new ReadScope(EnumSet.of(SystemPropertyScope.EVIDENCE),
                                                      PropertyScope.NONE,
                                                      null,
                                                      EnumSet.noneOf(ACLScope.class)));
            return mAIP;
        }
    }

    /**
     * Wraps the bytes without copying them into a new array.
     */
    void setArchivalInformationalPackage(@NotNull byte[] aip)
    {
        synchronized(getGuard())
        {
            mAIP = new ByteArrayInputStream(aip);
        }
    }

    /**
     * Returns an empty list when there is no package. An empty cache triggers an evidence read, so
     * if that read adds no records every call will read again. The result is a new read-only list
     * over the cached streams.
     */
    @NotNull
    public IReadOnlyList<InputStream> getEvidenceRecords() throws IAClientException, IOException
    {
        synchronized(getGuard())
        {
            if(isClosed())
                throw new IAClientException("ERR_ENTITY_CLOSED");
            else if(!mOwner.isConnected())
                throw new IAClientException("ERR_SRVCHAN_CONNECTION");
            else if(!hasAIP())
                return new ReadOnlyArrayList<>();
            else if(null == mEvidenceRecords || 0 == mEvidenceRecords.size())
                mOwner.entityRead(this, new ReadScope(EnumSet.of(SystemPropertyScope.EVIDENCE),
                                                      PropertyScope.NONE,
                                                      null,
                                                      EnumSet.noneOf(ACLScope.class)));
            return new ReadOnlyArrayList<>(mEvidenceRecords);
        }
    }

    /**
     * Appends, so repeated evidence reads without an initialize in between would accumulate
     * records.
     */
    void addEvidenceRecord(@NotNull byte[] ers)
    {
        synchronized(getGuard())
        {
            mEvidenceRecords.add(new ByteArrayInputStream(ers));
        }
    }

    /**
     * Returns a read-only view built from the local map, not a fresh server read.
     */
    @NotNull
    public IReadOnlyMap<String, Property> getProperties() throws IAClientException
    {
        synchronized(getGuard())
        {
            if(isClosed())
                throw new IAClientException("ERR_ENTITY_CLOSED");
            return new ReadOnlyTreeMap<>(mProperties);
        }
    }

    /**
     * Every incoming property is copied into the local map, and public ones are copied a second
     * time into a separate map passed to the stub, so the stub and this entity never share
     * Property objects. The previous contents are dropped even when the argument is empty.
     */
    void setProperties(@NotNull Map<String, Property> properties)
    {
        synchronized(getGuard())
        {
            mProperties.clear();
            Map<String, ReadOnlyProperty> publicProperties = new TreeMap<>();
            if(0 < properties.size())
                for(Map.Entry<String, Property> entry : properties.entrySet())
                {
                    mProperties.put(entry.getKey(), new Property(entry.getValue()));
                    if(entry.getValue().isPublic())
                        publicProperties.put(entry.getKey(), new Property(entry.getValue()));
                }
            super.setStubProperties(publicProperties);
        }
    }

    @NotNull
    public IReadOnlyList<String> getSubEntityTemplateIds()
    {
        // Not guarded and not checked for closing, unlike most other accessors.
        return new ReadOnlyArrayList<>(getStubSubEntityTemplateIds());
    }

    @NotNull
    public IReadOnlyList<String> getReferenceIds()
    {
        return new ReadOnlyArrayList<>(getStubReferenceIds());
    }

    @NotNull
    public IReadOnlyMap<Pair<ACLEntrySubjectType, String>, List<ACLEntry>> getACLEntries() throws IAClientException
    {
        synchronized(getGuard())
        {
            if(isClosed())
                throw new IAClientException("ERR_ENTITY_CLOSED");
            // Returns the locally cached entries, including any added with addACLEntry and not yet
            // written.
            return new ReadOnlyTreeMap<>(mACLEntries);
        }
    }

    /**
     * Replaces the cache with deep copies: each list and each ACLEntry is copied, so later edits
     * by the caller do not reach this entity.
     */
    void setACLEntries(@NotNull Map<Pair<ACLEntrySubjectType, String>, List<ACLEntry>> aclEntries)
    {
        synchronized(getGuard())
        {
            mACLEntries.clear();
            if(0 < aclEntries.size())
                for(Map.Entry<Pair<ACLEntrySubjectType, String>, List<ACLEntry>> entry : aclEntries.entrySet())
                {
                    List<ACLEntry> entries = new ArrayList<>(entry.getValue().size());
                    for(ACLEntry aclEntry : entry.getValue())
                        entries.add(new ACLEntry(aclEntry));
                    mACLEntries.put(entry.getKey(), entries);
                }
        }
    }

    /**
     * Queries the server every call for the given subject across all ACL scopes, and does not
     * update the local cache used by getACLEntries().
     */
    @NotNull
    public IReadOnlyMap<Pair<ACLEntrySubjectType, String>, List<ACLEntry>> getACLEntries(@Nullable String subject) throws IAClientException, IOException
    {
        IReadOnlyMap<Pair<ACLEntrySubjectType, String>, List<ACLEntry>> result = null;
        // Entering and exiting are logged with the result, which stays null when an exception
        // leaves the method; errors are logged and rethrown unchanged.
        mLog.entering(this, "getACLEntries", subject);
        try
        {
            synchronized(getGuard())
            {
                if(isClosed())
                    throw new IAClientException("ERR_ENTITY_CLOSED");
                else if(!mOwner.isConnected())
                    throw new IAClientException("ERR_SRVCHAN_CONNECTION");
                Map<Pair<ACLEntrySubjectType, String>, List<ACLEntry>> aclEntries
                        = mOwner.entityGetACLEntries(this, subject, EnumSet.allOf(ACLScope.class), null);
                result = new ReadOnlyTreeMap<>(aclEntries);
            }
        }
        catch(IAClientException e)
        {
            mLog.error(this, "getACLEntries", e);
            throw e;
        }
        catch(IOException e)
        {
            mLog.error(this, "getACLEntries", e);
            throw e;
        }
        catch(RuntimeException e)
        {
            mLog.error(this, "getACLEntries", e);
            throw e;
        }
        finally
        {
            mLog.exiting(this, "getACLEntries", result);
        }

        return result;
    }

    /**
     * Entity-level entry without validity limits; delegates with a null property name.
     */
    @NotNull
    public ACLEntry addACLEntry(ACLEntrySubjectType subjectType,
                                @NotNull String subject,
                                ACLEntryScope scope,
                                long rights) throws IAClientException
    {
        ACLEntry result = null;
        mLog.entering(this, "addACLEntry", new Object[]{ subjectType, subject, scope, rights });
        try
        {
            result = addACLEntry(null, subjectType, subject, scope, rights, null, null);
        }
        finally
        {
            mLog.exiting(this, "addACLEntry", result);
        }
        return result;
    }

    @NotNull
    public ACLEntry addACLEntry(@NotNull String propertyName,
                                ACLEntrySubjectType subjectType,
                                @NotNull String subject,
                                ACLEntryScope scope,
                                long rights) throws IAClientException
    {
        ACLEntry result = null;
        mLog.entering(this, "addACLEntry", new Object[]{ propertyName, subjectType, subject, scope, rights });
        try
        {
            // A null name would make the call an entity-level entry through the shared method, so
            // it is rejected explicitly.
            if(null == propertyName)
                throw new NullPointerException("propertyName is a null reference.");
            result = addACLEntry(propertyName, subjectType, subject, scope, rights, null, null);
        }
        finally
        {
            mLog.exiting(this, "addACLEntry", result);
        }
        return result;
    }

    /**
     * Add an ACL rule to the entity or property. Adding an ACL is not possible if the entity was opened read-only.
     *
     * @param propertyName A non null reference to the property name, if the entry is a property scoped entry;
     *                     otherwise NULL.
     * @param subjectType  Member of {@link com.renlador.imisarc.client.ACLEntrySubjectType}.
     * @param subject      A non null reference to the subject e.g. a group, user, etc.
     * @param scope        Member of {@link com.renlador.imisarc.client.ACLEntryScope}.
     * @param rights       Rights mask of the entry.
     * @param validFrom    Start of the validity, or NULL.
     * @param validTo      End of the validity, or NULL.
     * @return The created entry, which is also added to the entity's ACL entries.
     * @throws IAClientException If Entity is Closed or ReadOnly. If an entry with the same subject, scope and
     *                           property exists and is not deleted.
     */
    @NotNull
    ACLEntry addACLEntry(@Nullable String propertyName,
                         ACLEntrySubjectType subjectType,
                         @NotNull String subject,
                         ACLEntryScope scope,
                         long rights,
                         Calendar validFrom,
                         Calendar validTo) throws IAClientException
    {
        // Validity dates are formatted only for the log entry; the Calendar objects themselves are
        // passed on unchanged.
        ACLEntry result = null;
        mLog.entering(this, "addACLEntry", new Object[]{ propertyName, subjectType, subject, scope, rights,
                                                         null == validFrom ? null : DateFormat.format(validFrom.getTime()),
                                                         null == validTo   ? null : DateFormat.format(validTo.getTime())
                                                       });
        try
        {
            synchronized(getGuard())
            {
                if(isClosed())
                    throw new IAClientException("ERR_ENTITY_CLOSED");
                else if(isReadOnly())
                    throw new IAClientException("ERR_ENTITY_READONLY");
                // Entries are grouped by subject type and subject; scope and property name are
                // then checked within that group.
                Pair<ACLEntrySubjectType, String> key = new Pair<>(subjectType, subject);
                List<ACLEntry> entries;
                if(mACLEntries.containsKey(key)) // The same scope and property of a subject is not allowed twice.
                {
                    entries = mACLEntries.get(key);
                    // Scans from the end so that removing at index i does not shift entries not
                    // yet visited. A matching entry marked DELETED is removed and the scan stops
                    // there, so the new entry takes its place; a matching live entry throws. For
                    // example, adding (USER, "a", scope S, no property) when the list already
                    // holds a live entry with scope S and no property throws
                    // ERR_ENTITY_ACLENTRYEXISTS.
                    for(int i = entries.size() - 1; 0 <= i; --i) // Safe remove at altered index.
                    {
                        ACLEntry aclEntry = entries.get(i);
                        if(aclEntry.getScope() == scope
                            && (null == propertyName
                                ? null == aclEntry.getPropertyName()
                                : propertyName.equals(aclEntry.getPropertyName())))
                            if(ACLEntry.State.DELETED == aclEntry.getState())
                            {
                                entries.remove(i);
                                break;
                            }
                            else if(null == propertyName)
                                throw new IAClientException("ERR_ENTITY_ACLENTRYEXISTS", subject, scope);
                            else
                                throw new IAClientException("ERR_ENTITY_PROPACLENTRYEXISTS", propertyName, subject, scope);
                    }
                }
                else
                {
                    // A new subject gets its own list, stored before the entry is created so the
                    // later add lands in the map.
                    entries = new ArrayList<>(1);
                    mACLEntries.put(key, entries);
                }

                // The entry receives this entity as its owner and is appended to the subject's
                // list, so it appears in getACLEntries() before any write.
                result = new ACLEntry(this,
                        propertyName,
                        subjectType,
                        subject,
                        scope,
                        rights,
                        validFrom,
                        validTo);
                entries.add(result);
            }
        }
        catch(IAClientException e)
        {
            mLog.error(this, "addACLEntry", e);
            throw e;
        }
        catch(RuntimeException e)
        {
            mLog.error(this, "addACLEntry", e);
            throw e;
        }
        finally
        {
            mLog.exiting(this, "addACLEntry", result);
        }

        return result;
    }


    /**
     * Opens the retention of the entity in the given mode.
     * @param mode ReadOnly or ReadWrite.
     * @throws LoginException
     * @throws IAClientException If the entity is closed.
     * @throws IOException
     */
    public void openRetention(RetentionAccess mode) throws LoginException, IAClientException, IOException
    {
        // The closed check here is done without holding the guard, unlike the ACL and commit
        // paths; the retention work itself is done by the stub.
        mLog.entering(this, "openRetention");
        try
        {
            if(isClosed())
                throw new IAClientException("ERR_ENTITY_CLOSED");
            super.openStubRetention(mode);
        }
        catch(LoginException e)
        {
            mLog.error(this, "openRetention", e);
            throw e;
        }
        catch(IAClientException e)
        {
            mLog.error(this, "openRetention", e);
            throw e;
        }
        catch(RuntimeException e)
        {
            mLog.error(this, "openRetention", e);
            throw e;
        }
        finally
        {
            mLog.exiting(this, "openRetention");
        }
    }

    /**
     * Adds an entry to the opened retention.
     * @throws IAClientException If the entity is closed or the entry cannot be added.
     */
    @NotNull
    public RetentionEntry addRetentionEntry(@NotNull String id, RetentionEntryType type, RetentionEntryScope scope, @NotNull Set<RetentionEntryFilter> filter) throws IAClientException
    {
        // Delegates to the stub after the closed check and returns its entry.
        RetentionEntry result = null;
        mLog.entering(this, "addRetentionEntry", new Object[] { id, type, scope, filter });
        try
        {
            if(isClosed())
                throw new IAClientException("ERR_ENTITY_CLOSED");
            result = super.addStubRetentionEntry(id, type, scope, filter);
        }
        catch(IAClientException e)
        {
            mLog.error(this, "addRetentionEntry", e);
            throw e;
        }
        catch(RuntimeException e)
        {
            mLog.error(this, "addRetentionEntry", e);
            throw e;
        }
        finally
        {
            mLog.exiting(this, "addRetentionEntry", result);
        }
        return result;
    }

    /**
     * Closes the retention with the given operation.
     * @throws IAClientException If the entity is closed.
     * @throws IOException
     */
    public void closeRetention(RetentionOperation operation) throws IAClientException, IOException
    {
        mLog.entering(this, "closeRetention", operation);
        try
        {
            if(isClosed())
                throw new IAClientException("ERR_ENTITY_CLOSED");
            // The stub performs the chosen operation; this method only adds the closed check and
            // logging.
            super.closeStubRetention(operation);
        }
        catch(IAClientException e)
        {
            mLog.error(this, "closeRetention", e);
            throw e;
        }
        catch(IOException e)
        {
            mLog.error(this, "closeRetention", e);
            throw e;
        }
        catch(RuntimeException e)
        {
            mLog.error(this, "closeRetention", e);
            throw e;
        }
        finally
        {
            mLog.exiting(this, "closeRetention");
        }
    }

    @Nullable
    public InputStream getReport(ReportType type) throws IAClientException
    {
        InputStream result = null;
        mLog.entering(this, "getReport", type);
        try
        {
            synchronized(getGuard())
            {
                if(isClosed())
                    throw new IAClientException("ERR_ENTITY_CLOSED");
                else if(super.isNew())
                    throw new IAClientException("ERR_ENTITY_GETREPORT");

                // Only the commit report is known; it is served from the log stored by the last
                // commit and is null if none is held. Each call wraps the stored bytes in a new
                // stream, so reads by one caller do not affect another.
                switch(type)
                {
                    case ENTITY_COMMIT:
                        if(null != mCommitLog)
                            result = new ByteArrayInputStream(mCommitLog, 0, mCommitLog.length);
                        break;
                    default:
                        throw new UnsupportedOperationException("Report " + type + " not supported.");
                }
            }
        }
        catch(IAClientException e)
        {
            mLog.error(this, "getReport", e);
            throw e;
        }
        catch(RuntimeException e)
        {
            mLog.error(this, "getReport", e);
            throw e;
        }
        finally
        {
            mLog.exiting(this, "getReport", result);
        }

        return result;
    }

    /**
     * Writes pending changes to the server without committing them.
     * @throws IAClientException If Entity is closed or not connected.
     * @throws IOException If the entity cannot be written.
     */
    public void flush() throws IAClientException, IOException
    {
        mLog.entering(this, "flush");
        try
        {
            synchronized(getGuard())
            {
                if(isClosed())
                    throw new IAClientException("ERR_ENTITY_CLOSED");
                else if(!mOwner.isConnected())
                        throw new IAClientException("ERR_SRVCHAN_CONNECTION");
                // Nothing is sent when no modification bit is set, so flushing an unchanged entity
                // costs no server call.
                if(isModified())
                {
                    mLog.info(this, "flush", "INF_ENTITY_FLUSHBEGIN", new Object[]{ getStubId() });
                    mOwner.entityWrite(this);
                    mLog.info(this, "flush", "INF_ENTITY_FLUSHEND", new Object[]{ getStubId() });
                }
            }
        }
        catch(IAClientException e)
        {
            mLog.error(this, "flush", e);
            throw e;
        }
        catch(IOException e)
        {
            mLog.error(this, "flush", e);
            throw e;
        }
        catch(RuntimeException e)
        {
            mLog.error(this, "flush", e);
            throw e;
        }
        finally
        {
            mLog.exiting(this, "flush");
        }
    }

    /**
     * Commit changes and refresh the internal data afterwards.
     * @throws IAClientException If Entity is closed or not connected.
     * @throws IOException If the entity cannot be written.
     */
    public void commit() throws IAClientException, IOException
    {
        mLog.entering(this, "commit");
        try
        {
            // Refreshes by default, which re-reads all non-evidence data after the commit.
            commit(true);
        }
        finally
        {
            mLog.exiting(this, "commit");
        }
    }

    /**
     * Commit changes. Make the entity persistent. Initializes automatically if requested.
     * @param refresh Decides whether internal data is automatically refreshed or not.
     * @throws IAClientException If Entity is closed or not connected.
     * @throws IOException If the entity cannot be written.
     */
    public void commit(boolean refresh) throws IAClientException, IOException
    {
        mLog.entering(this, "commit", refresh);
        try
        {
            synchronized(getGuard())
            {
                if(isClosed())
                    throw new IAClientException("ERR_ENTITY_CLOSED");
                else if(!mOwner.isConnected())
                        throw new IAClientException("ERR_SRVCHAN_CONNECTION");

                boolean isNew = super.isNew();
                if(isNew)
                    mLog.info(this, "commit", "INF_ENTITY_COMMITNEWBEGIN");
                else
                    mLog.info(this, "commit", "INF_ENTITY_COMMITBEGIN", new Object[]{ getStubId() });

                // Pending changes are written first so the commit includes them.
                if(isModified())
                    mOwner.entityWrite(this);

                byte[] commitLog = null;
                try
                {
                    // When refresh is set, initialize re-reads the entity and resets mCommitLog to
                    // null; the finally block runs afterwards and stores the log again, so the
                    // report survives the refresh. If entityCommit throws, commitLog is still null
                    // and the old log is replaced by null.
                    commitLog = mOwner.entityCommit(this);
                    if(refresh)
                        initialize();
                }
                finally
                {
                    mCommitLog = commitLog;
                }

                // isNew was taken before the commit, so a newly created entity logs the 'new' end
                // message and can now report its id.
                if(isNew)
                    mLog.info(this, "commit", "INF_ENTITY_COMMITNEWEND", new Object[]{ getStubId() });
                else
                    mLog.info(this, "commit", "INF_ENTITY_COMMITEND", new Object[]{ getStubId() });
            }
        }
        catch(IAClientException e)
        {
            mLog.error(this, "commit", e);
            throw e;
        }
        catch(IOException e)
        {
            mLog.error(this, "commit", e);
            throw e;
        }
        catch(RuntimeException e)
        {
            mLog.error(this, "commit", e);
            throw e;
        }
        finally
        {
            mLog.exiting(this, "commit");
        }
    }

    /**
     * Close the entity. Does not commit changes. Does nothing if the entity is already closed.
     * @throws IAClientException If closing fails on the server.
     * @throws IOException If the close request cannot be sent.
     */
    public void close() throws IAClientException, IOException
    {
        mLog.entering(this, "close");
        try
        {
            synchronized(getGuard())
            {
                // Closing twice is a no-op because the handle is already zero.
                if(!isClosed())
                {
                    boolean isNew = super.isNew();
                    if(isNew)
                        mLog.info(this, "close", "INF_ENTITY_CLOSENEWBEGIN");
                    else
                        mLog.info(this, "close", "INF_ENTITY_CLOSEBEGIN", new Object[]{getStubId()});

                    try
                    {
                        // Owner and handle are cleared in the finally block even if the server
                        // close fails, so the entity counts as closed either way and a second
                        // close will not retry.
                        mOwner.entityClose(this);
                    }
                    finally
                    {
                        mOwner = null;
                        mHandle = 0;
                    }

                    if(isNew)
                        mLog.info(this, "close", "INF_ENTITY_CLOSENEWEND");
                    else
                        mLog.info(this, "close", "INF_ENTITY_CLOSEEND", new Object[]{getStubId()});
                }
            }
        }
        catch(IAClientException e)
        {
            mLog.error(this, "close", e);
            throw e;
        }
        catch(IOException e)
        {
            mLog.error(this, "close", e);
            throw e;
        }
        catch(RuntimeException e)
        {
            mLog.error(this, "close", e);
            throw e;
        }
        finally
        {
            mLog.exiting(this, "close");
        }
    }
}
