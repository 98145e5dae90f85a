/*
 * Wraps one access-control entry record read from XML traffic and exposes it through getters only.
 * The constructor reads the top six bits of the entry value and, together with the record's
 * inherited flag, turns them into one of four allow/deny scopes. Each public getter locks the same
 * guard object and then reads the wrapped record. The copy constructor wraps a new record built
 * from the source's record and then takes over the source's current scope.
 */
package com.renlador.imisarc.client;

import com.renlador.annotation.NotNull;
import com.renlador.annotation.Nullable;
import com.renlador.util.BitVector64;

import java.util.Calendar;

public class ReadOnlyACLEntry {

    // The top six bits of an entry value hold its scope, the rest its rights.
    static final long SCOPE_ENTITY_ALLOW = Long.MIN_VALUE;
    static final long SCOPE_ENTITY_DENY = 0;
    static final long SCOPE_PROPERTY_ALLOW = 0xC000000000000000L;
    static final long SCOPE_PROPERTY_DENY = 0x4000000000000000L;
    static final long SCOPE_MASK = 0xfc00000000000000L;

    static final long RIGHTS_MASK = 0x03FFFFFFFFFFFFFFL;

    // Flag bit that stops the entry from being passed on to children.
    protected static long mNonInheritable = 0x0010L;

    /**
     * Lock for every accessor; getGuard hands it to subclasses so their own updates can hold the
     * same lock.
     */
    private final Object mGuard = new Object();
    private ACLEntryScope mScope = ACLEntryScope.UNKNOWN;
    private G1XmlTraffic.ReadACLEntry mData = null;

    ReadOnlyACLEntry(@NotNull ReadOnlyACLEntry copy){
        this(new G1XmlTraffic.ReadACLEntry(copy.mData));
        // Overwrites the scope worked out from the record, so a scope changed through setScope on
        // the source carries over to the copy.
        this.mScope=copy.mScope;
    }

    ReadOnlyACLEntry(@NotNull G1XmlTraffic.ReadACLEntry data) {
        super();

        mData = data;

        // For example, 0xC000000000000005 masks to 0xC000000000000000, a property allow, and its
        // rights are 5.
        long scope = mData.getValue() & SCOPE_MASK;
        if (SCOPE_ENTITY_ALLOW == scope || SCOPE_PROPERTY_ALLOW == scope) {
            mScope = (mData.isInherited()) ? ACLEntryScope.INHERITED_ALLOW : ACLEntryScope.EXPLICIT_ALLOW;
        } else if (SCOPE_ENTITY_DENY == scope || SCOPE_PROPERTY_DENY == scope) {
            mScope = (mData.isInherited()) ? ACLEntryScope.INHERITED_DENY : ACLEntryScope.EXPLICIT_DENY;
        } else
            throw new IllegalArgumentException("Invalid ACL entry scope.");
    }

    protected Object getGuard() {
        return mGuard;
    }

    @NotNull
    G1XmlTraffic.ReadACLEntry getData() {
        return mData;
    }

    public boolean isInherited() {
        synchronized (this.mGuard) {
            // With no record, the answer is read from the scope instead.
            if (null != this.mData) {
                return this.mData.isInherited();
            } else {
                return (ACLEntryScope.INHERITED_ALLOW == this.mScope ||
                        ACLEntryScope.INHERITED_DENY == this.mScope);
            }
        }
    }

    public ACLEntryScope getScope() {
        synchronized (this.mGuard) {
            return this.mScope;
        }
    }

    void setScope(ACLEntryScope value) {
        synchronized (this.mGuard) {
            mScope = value;
        }
    }

    public ACLEntrySubjectType getSubjectType() {
        synchronized (this.mGuard) {
            return this.mData.getSubjectType();
        }
    }

    @NotNull
    public String getSubject() {
        synchronized (this.mGuard) {
            return this.mData.getSubject();
        }
    }

    @Nullable
    public Calendar validFrom() {
        synchronized (this.mGuard) {
           return this.mData.validFrom();
        }
    }

    @Nullable
    public Calendar validTo() {
        synchronized (this.mGuard) {
           return this.mData.validTo();
        }
    }

    public long getRights() {
        synchronized (this.mGuard) {
            // Drops the six scope bits, so only the low 58 bits are returned as rights.
            return this.mData.getValue() & RIGHTS_MASK;
        }
    }

    public Long getEffectiveRights() {
        synchronized (this.mGuard) {
            return this.mData.getEffectiveRights();
        }
    }

    public String getPropertyName() {
        synchronized (this.mGuard) {
            return this.mData.getPropertyName();
        }
    }

    public boolean isPropagated() {
        synchronized (this.mGuard) {
            // An entry with no record or no flags is treated as propagated.
            if (null == this.mData || null == this.mData.getFlags())
                return true;

            BitVector64 flags = new BitVector64(this.mData.getFlags());
            // The entry is propagated unless the non-inheritable flag is set.
            return !flags.getBit(mNonInheritable);
        }
    }

}
