package com.renlador.imisarc.client;

import com.renlador.annotation.NotNull;
import com.renlador.annotation.Nullable;
import com.renlador.util.BitVector64;

import java.util.Calendar;

/**
 * Provides properties to manage an entry of the access control list.
 */
public class ACLEntry extends ReadOnlyACLEntry {

	/**
	 * Determines what state the object is in.
	 */
	enum State {

		/**
		 * The object is unaltered since last initialization or write.
		 */
		UNALTERED,

		/**
		 * The object is new.
		 */
		NEW,

		/**
		 * The object is modified since last initialization or write.
		 */
		MODIFIED,

		/**
		 * The object is deleted.
		 */
		DELETED
	}

	/**
	 * Constructors assign mState directly, so loading an entry from data never marks the owner as
	 * modified. Only setState does that.
	 */
	private State mState = State.UNALTERED;
	private Entity mOwner = null;
	/**
	 * Null until the first edit. While it is null, the getters read the base data; afterwards,
	 * they read these pending local values.
	 */
	private G1XmlTraffic.WriteACLEntry mWritableData = null;

	/**
	 * Initializes a new instance of the class with attributes from another
	 * instance.
	 *
	 * @param copy
	 *            The object to copy the attributes from.
	 */
	ACLEntry(@NotNull ACLEntry copy) {
		super(new G1XmlTraffic.ReadACLEntry(copy.getData()));
		mState = copy.mState;
		mOwner = copy.mOwner;

		if (null != copy.mWritableData) {
			mWritableData = new G1XmlTraffic.WriteACLEntry(copy.mWritableData);
		}
	}

	/**
	 * Initializes a new instance of the class.
	 *
	 * @param data
	 *            The data to initialize the object from.
	 */
	ACLEntry(@NotNull Entity owner, @NotNull G1XmlTraffic.ReadACLEntry data) {
		super(new G1XmlTraffic.ReadACLEntry(data));
		mState = State.UNALTERED;
		mOwner = owner;
	}

	/**
	 * Initializes a new instance of the class for new ACLEntry objects.
	 *
	 * @param subject
	 *            Subject
	 * @param scope
	 *            The scope of this ACE.
	 */
	ACLEntry(@NotNull Entity owner, @Nullable String propertyName, ACLEntrySubjectType subjectType, @NotNull String subject,
			ACLEntryScope scope, long rights, @Nullable Calendar validFrom, @Nullable Calendar validTo) {
		// The entry starts from empty read data, so scope is set on the base first and the
		// writable data takes the scope from the base and the rights as given.
		super(new G1XmlTraffic.ReadACLEntry());
		mState = State.UNALTERED;
		mOwner = owner;
		super.setScope(scope);

		// Relies on the declaration order of ServerVersion. Servers older than VER_9_9 get
		// DirectoryEntityType.UNKNOWN instead of the subject type.
		if (ServerVersion.VER_9_9.ordinal() > mOwner.getOwner().getServerVersion().ordinal()) {
			mWritableData = new G1XmlTraffic.WriteACLEntry(propertyName, DirectoryEntityType.UNKNOWN, subject,
					super.getScope(), rights, validFrom, validTo);
		} else {
			mWritableData = new G1XmlTraffic.WriteACLEntry(propertyName, subjectType, subject, super.getScope(),
					rights, validFrom, validTo);
		}

		// Unlike the other constructors, this one goes through setState, so creating an entry
		// marks the owner as modified.
		setState(State.NEW);
	}

	/**
	 * Gets the state.
	 *
	 * @return The state.
	 */
	State getState() {
		synchronized (super.getGuard()) {
			return mState;
		}
	}

	/**
	 * Private setter for state.
	 *
	 * @param value
	 *            The state.
	 */
	private void setState(State value) {
		// The owner is flagged for any state other than UNALTERED. Going back to UNALTERED never
		// clears the owner's flag.
		mState = value;

		if (State.UNALTERED != mState) {
			mOwner.setModified(true);
		}
	}

	/**
	 * Gets the data in writable format.
	 * 
	 * @return The data.
	 */
	@Nullable
	G1XmlTraffic.WriteACLEntry getWritableData() {
		synchronized (super.getGuard()) {
			return mWritableData;
		}
	}

	/**
	 * Gets the entity the ACE belongs to.
	 *
	 * @return The entity.
	 */
	@NotNull
	public Entity getOwner() {
		synchronized (super.getGuard()) {
			return mOwner;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ACLEntrySubjectType getSubjectType() {
		synchronized (super.getGuard()) {
			return (null == mWritableData ? super.getSubjectType() : mWritableData.getSubjectType());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public @NotNull String getSubject() {
		synchronized (super.getGuard()) {
			return (null == mWritableData ? super.getSubject() : mWritableData.getSubject());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public @Nullable
	String getPropertyName() {
		synchronized (super.getGuard()) {
			return (null == mWritableData ? super.getPropertyName() : mWritableData.getPropertyName());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public @Nullable
	Calendar validFrom() {
		synchronized (super.getGuard()) {
			return (null == mWritableData ? super.validFrom() : mWritableData.validFrom());
		}
	}

	/**
	 * Sets the validity of this ACE.
	 *
	 * @param value
	 *            The start date. Use 'null' for unbounded.
	 * @throws IAClientException
	 *             If object is readonly or in an invalid state.
	 */
	public void setValidFrom(@Nullable Calendar value) throws IAClientException {
		synchronized (super.getGuard()) {
			edit();

			mWritableData.setValidFrom(value);

			// A NEW entry stays NEW after edits, so it is still written as a new entry rather than
			// as a modification.
			if (State.NEW == mState)
				return;

			setState(State.MODIFIED);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public @Nullable
	Calendar validTo() {
		synchronized (super.getGuard()) {
			return (null == mWritableData) ? super.validTo() : mWritableData.validTo();
		}
	}

	/**
	 * Sets the validity of this ACE.
	 *
	 * @param value
	 *            The end date. Use 'null' for unbounded.
	 * @throws IAClientException
	 *             If object is readonly or in an invalid state.
	 */
	public void setValidTo(@Nullable Calendar value) throws IAClientException {
		synchronized (super.getGuard()) {
			edit();

			mWritableData.setValidTo(value);

			if (State.NEW == mState)
				return;

			setState(State.MODIFIED);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getRights() {
		synchronized (super.getGuard()) {
			// Rights occupy the low 58 bits and flags the top 6 bits. For example, stored
			// 0xfc00000000000005 reads as rights 5.
			return (null == mWritableData) ? super.getRights() : (mWritableData.getValue() & 0x3ffffffffffffffL);
		}
	}

	/**
	 * Sets the rights of this ACE.
	 *
	 * @param value
	 *            The new rights.
	 * @throws IAClientException
	 *             If object is readonly or in an invalid state.
	 */
	public void setRights(long value) throws IAClientException {
		// Bits of value above bit 57 are dropped. For example, setRights(-1) stores
		// 0x3ffffffffffffff in the rights bits and leaves the flags unchanged.
		synchronized (super.getGuard()) {
			edit();

			// Keep the flag bits, replace the rights bits.
			mWritableData.setValue(
					(mWritableData.getValue() & 0xfc00000000000000L) | (value & 0x3ffffffffffffffL));

			if (State.NEW == mState)
				return;

			setState(State.MODIFIED);
		}
	}

	/**
	 * Check if the object is editable.
	 *
	 * @throws IAClientException
	 *             If object is readonly.
	 */
	private void edit() throws IAClientException {
		synchronized (super.getGuard()) {
			// Once writable data exists, the inherited and deleted checks are not repeated.
			if (null != mWritableData)
				return;

			// The writable data is created lazily from the current base values. Inherited entries
			// cannot get it.
			if (isInherited())
				throw new IAClientException("ERR_ACLENTRY_INHERITED"); //$NON-NLS-1$

			if (State.DELETED == mState)
				throw new IAClientException("ERR_ACLENTRY_DELETED"); //$NON-NLS-1$

			if (ServerVersion.VER_9_9.ordinal() > mOwner.getOwner().getServerVersion().ordinal()) {
				mWritableData = new G1XmlTraffic.WriteACLEntry(super.getPropertyName(), DirectoryEntityType.UNKNOWN,
						super.getSubject(), super.getScope(), super.getRights(), super.validFrom(),
						super.validTo());
			} else {
				mWritableData = new G1XmlTraffic.WriteACLEntry(super.getPropertyName(), super.getSubjectType(),
						super.getSubject(), super.getScope(), super.getRights(), super.validFrom(),
						super.validTo());
			}
		}
	}

	/**
	 * Deletes the ACE.
	 *
	 * @throws IAClientException
	 *             If object is readonly.
	 */
	public void delete() throws IAClientException {
		synchronized (super.getGuard()) {
			edit();

			// Deleting clears all rights bits but keeps the flag bits. The state becomes DELETED
			// even for a NEW entry.
			mWritableData.setValue((mWritableData.getValue() & 0xfc00000000000000L));

			setState(State.DELETED);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isPropagated() {
		synchronized (super.getGuard()) {
			// Servers older than VER_9_10 always report propagation, and setPropagated does
			// nothing for them.
			if (ServerVersion.VER_9_10.ordinal() > mOwner.getOwner().getServerVersion().ordinal())
				return true;

			// Without local flags, the value comes from the base data.
			if ((null == mWritableData) || (null == mWritableData.getFlags()))
				return super.isPropagated();

			BitVector64 flags = new BitVector64(mWritableData.getFlags());
			// Propagated means the mNonInheritable bit is clear.
			return !flags.getBit(mNonInheritable);
		}
	}

	/**
	 * Enables propagation to subdirectory objects.
	 *
	 * @param propagated
	 *            If 'true', the rights are inherited by subdirectories, if
	 *            'false', they are not inherited.
	 * @throws IAClientException
	 *             If object is readonly.
	 */
	public void setPropagated(boolean propagated) throws IAClientException {
		synchronized (super.getGuard()) {
			if (ServerVersion.VER_9_10.ordinal() > mOwner.getOwner().getServerVersion().ordinal())
				return;

			edit();

			BitVector64 flags = new BitVector64(
					null == mWritableData.getFlags() ? 0L : mWritableData.getFlags().longValue());
			flags.setBit(mNonInheritable, !propagated);

			mWritableData.setFlags(flags.getData());

			if (State.NEW == mState)
				return;

			setState(State.MODIFIED);
		}
	}
}
