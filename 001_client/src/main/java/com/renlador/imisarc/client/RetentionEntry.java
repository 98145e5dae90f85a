package com.renlador.imisarc.client;

import com.renlador.annotation.NotNull;
import com.renlador.annotation.Nullable;
import com.renlador.imisarc.client.G1XmlTraffic.ReadRetentionData;
import com.renlador.imisarc.client.G1XmlTraffic.WriteRetentionData;
import com.renlador.util.BitVector64;

import java.util.EnumSet;
import java.util.Set;

/**
 * Represents a retention entry of a stub instance.
 * <p>
 * A retention entry defines a retention policy or information lock on stub instance.
 */
public class RetentionEntry {
  // Static ----------------------------------------------------------------------------------------------------------

  static final long SCOPE_RETENTIONDATA_MASK= 0xC0000007L;

  /**
   * Scope bits: DOCUMENTS, FOLDERS and CLASSES are the low three bits, ALLOW is bit 30 and HOLD is
   * bit 31. Together they make SCOPE_RETENTIONDATA_MASK: 0x7 | 0x40000000 | 0x80000000 =
   * 0xC0000007.
   */
  static final int SCOPE_RETENTIONDATA_DOCUMENTS= 0x00000001;
  static final int SCOPE_RETENTIONDATA_FOLDERS= 0x00000002;
  static final int SCOPE_RETENTIONDATA_CLASSES= 0x00000004;
  static final int SCOPE_RETENTIONDATA_ALLOW= 0x40000000;
  /**
   * As an int this literal is negative, so test it with "0 != (bit & scope)", never with a
   * greater-than-zero comparison.
   */
  static final int SCOPE_RETENTIONDATA_HOLD= 0x80000000;

  // Constants -------------------------------------------------------------------------------------------------------

  //# The flags mask of the inherited state.
  private static long mMaskInherited= BitVector64.createMask();
  //# The flags mask of the effective state.
  private static long mMaskEffective= BitVector64.createMask(mMaskInherited);

  // Types -----------------------------------------------------------------------------------------------------------

  enum State {UNALTERED, NEW, MODIFIED, DELETED}

  // Members ---------------------------------------------------------------------------------------------------------

  //# The object guard synchronizing the access.
  private final Object mGuard= new Object();

  //# The retention entry owner.
  private AbstractEntityStub mOwner= null;

  //# The retention entry.
  private ReadRetentionData mData= null;

  //# The retention entry write data.
  private WriteRetentionData mWritableData= null;

  //# The retention entry state.
  private State mState= State.UNALTERED;

  // Construction ----------------------------------------------------------------------------------------------------

  /**
   * The constructor.
   * @param owner The owner of the retention entry; must not be <code>null</code>.
   * @param data The retention entry data; must not be <code>null</code>.
   */
  RetentionEntry(@NotNull AbstractEntityStub owner, @NotNull ReadRetentionData data) {
    // Entry read from the server: state UNALTERED and no write data until edit() runs.
    mOwner= owner;
    mData= data;
  }

  /**
   * The constructor.
   * @param owner The owner of the retention entry; must not be <code>null</code>.
   * @param data The retention entry data; must not be <code>null</code>.
   */
  RetentionEntry(@NotNull AbstractEntityStub owner, @NotNull WriteRetentionData data) {
    mOwner= owner;
    // The read data keeps only the scope and entity id, with flags 0, so a new entry is neither
    // inherited nor effective, and edit() does not reject it as inherited.
    mData= new ReadRetentionData(data.getScope(), 0L, data.getEntityId());
    // A new WriteRetentionData is built here instead of keeping the caller's reference.
    mWritableData= new WriteRetentionData(data);
    mState= State.NEW;
  } // ctor

  /**
   * The copy constructor.
   * @param copy The source object; must not be <code>null</code>.
   */
  RetentionEntry(@NotNull RetentionEntry copy) {
    mOwner= copy.mOwner;
    // New data objects are built here instead of sharing the source's; a null write data stays
    // null.
    mData= new ReadRetentionData(copy.mData);
    mWritableData= (null == copy.mWritableData) ? null : new WriteRetentionData(copy.mWritableData);
    mState= copy.mState;
  } // ctor

  // Methods ---------------------------------------------------------------------------------------------------------

  /**
   * Assigns the data from the passed source object.
   * @param source The data source object; must not be <code>null</code>.
   */
  void assign(@NotNull RetentionEntry source) {
    mOwner= source.mOwner;
    // Replaces owner, data and state together, like the copy constructor.
    mData= new ReadRetentionData(source.mData);
    mWritableData= (null == source.mWritableData) ? null : new WriteRetentionData(source.mWritableData);
    mState= source.mState;
  } // assign()

  /**
   * Gets the retention entry data.
   * @return The archive retention data.
   */
  @NotNull
  ReadRetentionData getData() {
    synchronized (mGuard) {
      // Edits go to mWritableData, so for an edited or new entry this data shows only the scope
      // from creation or the last server read.
      return mData;
    }
  } // getData()

  /**
   * Gets the retention entry write data.
   * @return The retention write data.
   */
  @Nullable
  WriteRetentionData getWritableData() {
    synchronized (mGuard) {
      return mWritableData;
    }
  } // getWritableData()

  /**
   * Gets the retention entry state.
   * @return The state.
   */
  State getState() {
    synchronized (mGuard) {
      return mState;
    }
  } // getState()

  /**
   * Gets the flags.
   * @return The flags.
   */
  private BitVector64 getFlags() {
    // Builds a new vector from the read flags on each call; callers hold mGuard.
    return new BitVector64(mData.getFlags());
  } // getFlags()

  /**
   * Gets the retention entry type (policy or hold).
   * @return The type.
   */
  public RetentionEntryType getType() {
    synchronized (mGuard) {
      // The type comes from the read scope only, and setScope() never touches the hold bit, so the
      // type is fixed for the entry's life.
      return (0 != (SCOPE_RETENTIONDATA_HOLD & mData.getScope())) ? RetentionEntryType.HOLD : RetentionEntryType.POLICY;
    }
  } // getType()

  /**
   * Specifies whether the retention entry is inherited.
   * @return <code>true</code> if the state is inherited.
   */
  public boolean isInherited() {
    synchronized (mGuard) {
      return getFlags().getBit(mMaskInherited);
    }
  } // isInherited()

  /**
   * Specifies whether the retention information is effective.
   * @return <code>true</code> if the state is effective.
   */
  public boolean isEffective() {
    synchronized (mGuard) {
      return getFlags().getBit(mMaskEffective);
    }
  } // isEffective()

  /**
   * Gets the id of the entity.
   * @return The id.
   */
  public String getId() {
    synchronized (mGuard) {
      // Once write data exists, its entity id wins over the read data.
      return (null == mWritableData) ? mData.getEntityId().getValue() : mWritableData.getEntityId().getValue();
    }
  } // getId()

  /**
   * Gets the effect of the retention entry (allow or deny).
   * @return The effect.
   * @throws IAClientException
   */
  public RetentionEntryScope getScope() throws IAClientException {
    // getType() takes the lock on its own, before the block below. Holds reject scope and filter
    // access.
    if (RetentionEntryType.HOLD == getType()) {
      throw new IAClientException("ERR_RETENTIONENTRY_HOLD");
    }
    synchronized (mGuard) {
      int scope= (null == mWritableData) ? mData.getScope() : mWritableData.getScope();
      // An entry with the allow bit clear, including scope 0, reads as DENY.
      return (0 != (SCOPE_RETENTIONDATA_ALLOW & scope)) ? RetentionEntryScope.ALLOW : RetentionEntryScope.DENY;
    }
  } // getScope()

  /**
   * Sets the effect of the retention entry (allow or deny).
   * @param value The effect.
   * @throws IAClientException
   */
  public void setScope(RetentionEntryScope value) throws IAClientException {
    if (RetentionEntryType.HOLD == getType()) {
      throw new IAClientException("ERR_RETENTIONENTRY_HOLD");
    }
    synchronized (mGuard) {
      // edit() throws before any bit changes if the owner is closed or read-only, or the entry is
      // inherited or deleted. It also ensures mWritableData exists.
      edit();
      // Only the allow bit changes. Example: 0x00000005 set to ALLOW becomes 0x40000005, and the
      // filter and hold bits are kept.
      int scope= mWritableData.getScope();
      if (RetentionEntryScope.ALLOW == value) {
        scope|= SCOPE_RETENTIONDATA_ALLOW;
      }
      else {
        scope&= ~SCOPE_RETENTIONDATA_ALLOW;
      }
      mWritableData.setScope(scope);
      // A NEW entry stays NEW; only an entry that already existed becomes MODIFIED. delete()
      // relies on this to tell the two apart.
      if (State.NEW == mState) {
        return;
      }
      mState= State.MODIFIED;
    }
  } // setScope()

  /**
   * Gets the document kinds the retention entry shall be applied for.
   * @return The filter; it is a set of {@link RetentionEntryFilter} enum values.
   * @throws IAClientException
   */
  @NotNull
  public Set<RetentionEntryFilter> getFilter() throws IAClientException {
    if (RetentionEntryType.HOLD == getType()) {
      throw new IAClientException("ERR_RETENTIONENTRY_HOLD");
    }
    synchronized (mGuard) {
      // Returns an empty set when none of the three filter bits is set.
      Set<RetentionEntryFilter> filter= EnumSet.noneOf(RetentionEntryFilter.class);
      int scope= (null == mWritableData) ? mData.getScope() : mWritableData.getScope();
      if (0 != (SCOPE_RETENTIONDATA_CLASSES & scope)) {
        filter.add(RetentionEntryFilter.CLASSES);
      }
      if (0 != (SCOPE_RETENTIONDATA_FOLDERS & scope)) {
        filter.add(RetentionEntryFilter.FOLDERS);
      }
      if (0 != (SCOPE_RETENTIONDATA_DOCUMENTS & scope)) {
        filter.add(RetentionEntryFilter.DOCUMENTS);
      }
      return filter;
    }
  } // getFilter()

  /**
   * Sets the document kinds the retention entry shall be applied for.
   * @param value The filter; it is a set of {@link RetentionEntryFilter} enum values; must not be <code>null</code>.
   * @throws IAClientException
   */
  public void setFilter(@NotNull Set<RetentionEntryFilter> value) throws IAClientException {
    if (RetentionEntryType.HOLD == getType()) {
      throw new IAClientException("ERR_RETENTIONENTRY_HOLD");
    }
    synchronized (mGuard) {
      edit();
      int scope= mWritableData.getScope();
      // Each bit is set or cleared on its own, so an empty set clears all three. Example:
      // {FOLDERS} applied to 0x40000005 gives 0x40000002.
      if (value.contains(RetentionEntryFilter.CLASSES)) {
        scope|= SCOPE_RETENTIONDATA_CLASSES;
      }
      else {
        scope&= ~SCOPE_RETENTIONDATA_CLASSES;
      }
      if (value.contains(RetentionEntryFilter.FOLDERS)) {
        scope|= SCOPE_RETENTIONDATA_FOLDERS;
      }
      else {
        scope&= ~SCOPE_RETENTIONDATA_FOLDERS;
      }
      if (value.contains(RetentionEntryFilter.DOCUMENTS)) {
        scope|= SCOPE_RETENTIONDATA_DOCUMENTS;
      }
      else {
        scope&= ~SCOPE_RETENTIONDATA_DOCUMENTS;
      }
      mWritableData.setScope(scope);
      if (State.NEW == mState) {
        return;
      }
      mState= State.MODIFIED;
    }
  } // setFilter()

  /**
   * Opens the retention entry for editing. This is preparation for delete, update or access retention entry flags.
   * The retention entry must be not inherited, must not be read-only and must not be deleted.
   * @throws IAClientException
   */
  void edit() throws IAClientException {
    synchronized (mGuard) {
      // The order of these checks decides which error code is reported when several apply.
      if (mOwner.isRetentionClosed()) {
        throw new IAClientException("ERR_ENTITYSTUB_RETENTIONCLOSED");
      }
      if (mOwner.isRetentionReadOnly()) {
        throw new IAClientException("ERR_ENTITYSTUB_RETENTIONREADONLY");
      }
      if (isInherited()) {
        throw new IAClientException("ERR_RETENTIONENTRY_INHERITED");
      }
      if (State.DELETED == mState) {
        throw new IAClientException("ERR_RETENTIONENTRY_DELETED");
      }
      if (null == mWritableData) {
        // Write data is created lazily with operation UPDATE from the read scope and entity id.
        // From then on the getters report the edited values.
        mWritableData= new WriteRetentionData(RetentionEntryOperation.UPDATE, mData.getScope(), mData.getEntityId());
      }
    }
  } // edit()

  /**
   * Deletes the retention entry.
   * The retention entry must be not inherited, must not be read-only and must not be deleted.
   * @throws IAClientException
   */
  public void delete() throws IAClientException {
    synchronized (mGuard) {
      // Deleting twice does nothing.
      if (State.DELETED == getState()) {
        return;
      }
      if (State.NEW == getState()) {
        // A NEW entry is removed from the owner by its id instead of being marked, and its state
        // stays NEW.
        mOwner.removeRetentionEntry(getId(), this);
      }
      else {
        // edit() throws for closed, read-only or inherited entries. After the REMOVE is recorded,
        // any further edit throws ERR_RETENTIONENTRY_DELETED.
        edit();
        mWritableData.setOperation(RetentionEntryOperation.REMOVE);
        mState= State.DELETED;
      }
    }
  } // delete()
} // RetentionEntry
