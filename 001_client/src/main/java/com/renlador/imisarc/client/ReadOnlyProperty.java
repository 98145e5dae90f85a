package com.renlador.imisarc.client;

import com.renlador.annotation.NotNull;
import com.renlador.annotation.Nullable;
import com.renlador.util.BitVector32;
import com.renlador.util.BitVector64;
import com.renlador.util.IReadOnlyList;
import com.renlador.util.ReadOnlyArrayList;
import com.renlador.util.XmlConvert;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Represents a read-only property in an entity in the IMIS Content Server.
 */
public class ReadOnlyProperty {
    /**
     * Each mask is created from the one before it, so declaration order fixes which bit of the
     * server flags each accessor reads; inserting or reordering a line here shifts every later
     * flag in the chain.
     */
    static final long mMaskPublic = BitVector64.createMask();
    static final long mMaskMultiValue = BitVector64.createMask(mMaskPublic);
    static final long mMaskRequired = BitVector64.createMask(mMaskMultiValue);
    static final long mMaskReadOnly = BitVector64.createMask(mMaskRequired);
    static final long mMaskInherited = BitVector64.createMask(mMaskReadOnly);
    static final long mMaskAppendOnly = BitVector64.createMask(mMaskInherited);
    static final long mMaskIncludedInAIP = BitVector64.createMask(mMaskAppendOnly);
    static final long mMaskNonEmpty = BitVector64.createMask(mMaskIncludedInAIP);
    static final long mMaskReadOnlyEx = BitVector64.createMask(mMaskNonEmpty);
    static final long mMaskVersionable = BitVector64.createMask(mMaskReadOnlyEx);
    /**
     * This chain starts again from 0x80000000L rather than continuing from mMaskVersionable, so
     * Searchable, Unique and PickList keep their positions whatever happens to the first group.
     */
    static final long mMaskSearchable = BitVector64.createMask(0x80000000L);
    static final long mMaskUnique = BitVector64.createMask(mMaskSearchable);
    static final long mMaskPickList = BitVector64.createMask(mMaskUnique);
    /**
     * Lives in the separate 32-bit runtime flags, not in the 64-bit metadata flags above.
     */
    static final int mMaskValuesInherited = BitVector32.createMask();

    /**
     * Guards mStub, mData and the two lazily decoded flag caches; every public accessor locks it.
     */
    private final Object mGuard = new Object();
    private AbstractEntityStub mStub;
    private G1XmlTraffic.ReadProperty mData;
    private BitVector64 mFlags;
    private BitVector32 mRuntimeFlags;

    /**
     * Constructs a new instance of the {@code ReadOnlyProperty} class given an existing one.
     *
     * @param copy - existing instance of the {@code ReadOnlyProperty} class.
     */
    ReadOnlyProperty(@NotNull ReadOnlyProperty copy) {
        // The copy shares the source's stub and data objects, while its flag caches start empty
        // and are decoded again from that shared data on first use.
        this(copy.mStub, copy.mData);
        mFlags = null;
        mRuntimeFlags = null;
    }

    /**
     * Constructs a new instance of the {@code ReadOnlyProperty} class given an associated entity stub
     * (including its related data) and the original response data that represents the property itself.
     *
     * @param stub - the associated entity stub, if any, that has the property defined.
     * @param data - the original response data object that represents the property.
     */
    ReadOnlyProperty(@Nullable AbstractEntityStub stub, @NotNull G1XmlTraffic.ReadProperty data) {
        mStub = stub;
        mData = data;
        mFlags = null;
    }

    /**
     * Gets the synchronization guard object of this property instance.
     *
     * @return the synchronization guard object.
     */
    protected Object getGuard() {
        return mGuard;
    }

    /**
     * Gets the associated entity stub (including its related objects including data) that
     * contains the property.
     *
     * @return the associated entity stub, if any, that contains the property.
     */
    AbstractEntityStub getStub() {
        synchronized (mGuard) {
            return mStub;
        }
    }

    /**
     * Gets the response data object that represents the property itself.
     *
     * @return the original response data object that represents the property itself.
     */
    @NotNull
    G1XmlTraffic.ReadProperty getData() {
        synchronized (mGuard) {
            return mData;
        }
    }

    /**
     * Decodes the 64-bit flags once and caches them, so later changes to the flag value inside
     * mData are not seen. Has no lock of its own; callers hold mGuard.
     */
    @NotNull
    private BitVector64 getFlags() {
        if(null == mFlags) {
            mFlags = new BitVector64(mData.getFlags());
        }
        return mFlags;
    }

    /**
     * Missing runtime flags count as 0, so areValuesInherited then returns false. Cached like
     * getFlags and likewise called only under mGuard.
     */
    @NotNull
    private BitVector32 getRuntimeFlags() {
        if(null == mRuntimeFlags) {
            mRuntimeFlags = new BitVector32(null == mData.getRuntimeFlags() ? 0 : mData.getRuntimeFlags().intValue());
        }
        return mRuntimeFlags;
    }

    /**
     * Gets the property type.
     *
     * @return the property type.
     */
    public PropertyType getType() {
        synchronized (mGuard) {
            return mData.getType();
        }
    }

    /**
     * Gets the internal (or technical) name of the property. This is the name that was declared as
     * global template property when this property was created.
     *
     * @return the property name.
     */
    public String getName() {
        synchronized (mGuard) {
            return mData.getName();
        }
    }

    /**
     * Gets the property description, i.e. the general purpose of the property.
     *
     * @return the property description.
     */
    public String getDescription() {
        synchronized (mGuard) {
            return mData.getDescription();
        }
    }

    /**
     * Gets the user-defined label of this property as seen by the end-user.
     *
     * @return the user-defined label of this property as seen by the end-user.
     */
    public String getLabel() {
        synchronized (mGuard) {
            return mData.getLabel();
        }
    }

    /**
     * Does this property have a public metadata flag?
     *
     * @return {@code boolean.true} if this property has a public flag; otherwise, {@code boolean.false}.
     */
    public boolean isPublic() {
        synchronized (mGuard) {
            return getFlags().getBit(mMaskPublic);
        }
    }

    /**
     * Does this property have a multi value flag?
     *
     * @return {@code boolean.true} if this property is a multi value property; otherwise, {@code boolean.false}.
     */
    public boolean isMultiValue() {
        synchronized (mGuard) {
            return getFlags().getBit(mMaskMultiValue);
        }
    }

    /**
     * Does this property have a required flag?
     *
     * @return {@code boolean.true} if this property is required; otherwise, {@code boolean.false}.
     */
    public boolean isRequired() {
        synchronized (mGuard) {
            return getFlags().getBit(mMaskRequired);
        }
    }

    /**
     * Does this property have a read-only flag?
     *
     * @return {@code boolean.true} if this property has a read-only flag; otherwise, {@code boolean.false}.
     */
    public boolean isReadOnly() {
        synchronized (mGuard) {
            return getFlags().getBit(mMaskReadOnly);
        }
    }

    /**
     * Does this property have a versionable flag?
     *
     * @return {@code boolean.true} if this property is versionable; otherwise, {@code boolean.false}.
     */
    public boolean isVersionable() {
        synchronized (mGuard) {
            return getFlags().getBit(mMaskVersionable);
        }
    }

    /**
     * Does this property have an inherited flag?
     *
     * @return {@code boolean.true} if this property inherits its flags from a global template property; otherwise, {@code boolean.false}.
     */
    public boolean isInherited() {
        synchronized (mGuard) {
            return getFlags().getBit(mMaskInherited);
        }
    }

    /**
     * Does this property have an append-only flag?
     *
     * @return {@code boolean.true} if this property has an append-only flag; otherwise, {@code boolean.false}.
     */
    public boolean isAppendOnly() {
        synchronized (mGuard) {
            return getFlags().getBit(mMaskAppendOnly);
        }
    }

    /**
     * Does this property have an included in AIP flag?
     *
     * @return {@code boolean.true} if this property has an included in AIP flag; otherwise, {@code boolean.false}.
     */
    public boolean isIncludedInAIP() {
        synchronized (mGuard) {
            return getFlags().getBit(mMaskIncludedInAIP);
        }
    }

    /**
     * Does this property have a non-empty flag?
     *
     * @return {@code boolean.true} if this property has a non-empty flag; otherwise, {@code boolean.false}.
     */
    public boolean isNonEmpty() {
        synchronized (mGuard) {
            return getFlags().getBit(mMaskNonEmpty);
        }
    }

    /**
     * Does this property have a searchable flag?
     *
     * @return {@code boolean.true} if this property has a searchable flag; otherwise, {@code boolean.false}.
     */
    public boolean isSearchable() {
        synchronized (mGuard) {
            return getFlags().getBit(mMaskSearchable);
        }
    }

    /**
     * Does this property have a unique flag?
     *
     * @return {@code boolean.true} if this property is a unique property; otherwise, {@code boolean.false}.
     */
    public boolean isUnique() {
        synchronized (mGuard) {
            return getFlags().getBit(mMaskUnique);
        }
    }

    /**
     * Does this property have a pick-list flag?
     *
     * @return {@code boolean.true} if this property is a pick-list property; otherwise, {@code boolean.false}.
     */
    public boolean isPickList() {
        synchronized (mGuard) {
            return getFlags().getBit(mMaskPickList);
        }
    }

    /**
     * Does this property have values which are defined at a parent (or folder) that contains the entity
     * that defines the property?
     *
     * @return {@code boolean.true} if this property values are defined at a parent; otherwise, {@code boolean.false}.
     */
    public boolean areValuesInherited() {
        synchronized (mGuard) {
            return getRuntimeFlags().getBit(mMaskValuesInherited);
        }
    }

    /**
     * Gets the property read-only type.
     *
     * @return the property read-only type.
     */
    public PropertyReadOnlyKind getReadOnlyKind() {
        synchronized (mGuard) {
            return mData.getReadOnlyKind();
        }
    }

    /**
     * Gets the effective access rights that the current session has on the property.
     *
     * @return the effective access rights that the current session has on the property.
     */
    @Nullable
    public ReadOnlyACLEntry getEffectiveRights() {
        synchronized (mGuard) {
            if(null == mStub) {
                return null;
            }
            // Returns null with no stub or when the server sent no rights. Otherwise it builds an
            // entry for this property's name and the session's effective user.
            return null == mData.getEffectiveRights() ? null : new ReadOnlyACLEntry(new G1XmlTraffic.ReadACLEntry(mData.getName(),
                    mStub.getSession().getContext().getEffectiveUserName(),
                    mData.getEffectiveRights().longValue()));
        }
    }

    /**
     * Gets the number of values assigned to this property.
     *
     * @return the number of values assigned to this property.
     */
    public int valueCount() {
        synchronized (mGuard) {
            return mData.valueCount();
        }
    }

    <T> void typeCheck(@NotNull Class<T> type, PropertyType propertyType) {
        // Without a stub (a template property), only String is accepted for every property type,
        // because getValues then returns the raw value strings.
        if (null == mStub) {
            if (!String.class.equals(type)) {
                throw new IllegalArgumentException("Invalid template property type.");
            }
            return;
        }

        // This mapping must match the conversions in getValues, since its unchecked casts rely on
        // the check passing.
        switch (propertyType) {
        case UNKNOWN:
            // UNKNOWN is rejected as an invalid argument, while a type missing from this switch
            // throws UnsupportedOperationException instead.
            throw new IllegalArgumentException("Invalid property type.");
        case DIRECTORY_ENTITY:
            if (!String.class.equals(type)) {
                throw new IllegalArgumentException("Invalid property value type.");
            }
            break;
        case BOOL:
            if (!Boolean.class.equals(type)) {
                throw new IllegalArgumentException("Invalid property value type.");
            }
            break;
        case INT8:
            if (!Byte.class.equals(type)) {
                throw new IllegalArgumentException("Invalid property value type.");
            }
            break;
        // Unsigned types map to the next wider signed type so their full range fits. For example,
        // UINT8 255 is above Byte's maximum of 127 but fits in a Short.
        case UINT8:
        case INT16:
            if (!Short.class.equals(type)) {
                throw new IllegalArgumentException("Invalid property value type.");
            }
            break;
        case INT32:
        case UINT16:
            if (!Integer.class.equals(type)) {
                throw new IllegalArgumentException("Invalid property value type.");
            }
            break;
        case INT64:
        case UINT32:
            if (!Long.class.equals(type)) {
                throw new IllegalArgumentException("Invalid property value type.");
            }
            break;
        case INT128:
        case UINT64:
        case UINT128:
            // These checks use isAssignableFrom, so a subclass of BigInteger, Calendar or
            // BigDecimal also passes; the other checks require the exact class.
            if (!BigInteger.class.isAssignableFrom(type)) {
                throw new IllegalArgumentException("Invalid property value type.");
            }
            break;
        case DOUBLE:
            if (!Double.class.equals(type)) {
                throw new IllegalArgumentException("Invalid property value type.");
            }
            break;
        case DATE:
        case TIME:
        case DATE_TIME:
            if (!Calendar.class.isAssignableFrom(type)) {
                throw new IllegalArgumentException("Invalid property value type.");
            }
            break;
        case STRINGMAX:
            if (!Property.StringMaxValue.class.equals(type)) {
                throw new IllegalArgumentException("Invalid property value type.");
            }
            break;
        case STRING10:
        case STRING20:
        case STRING30:
        case STRING40:
        case STRING50:
        case STRING100:
        case STRING200:
        case ENTITY_REFERENCE:
            if (!String.class.equals(type)) {
                throw new IllegalArgumentException("Invalid property value type.");
            }
            break;
        case DECIMAL1:
        case DECIMAL2:
        case DECIMAL3:
        case DECIMAL4:
        case DECIMAL5:
        case DECIMAL6:
        case DECIMAL7:
        case DECIMAL8:
        case DECIMAL9:
        case DECIMAL10:
            if (!BigDecimal.class.isAssignableFrom(type)) {
                throw new IllegalArgumentException("Invalid property value type.");
            }
            break;
        case BINARY:
            if (!Property.BinaryValue.class.equals(type)) {
                throw new IllegalArgumentException("Invalid property value type.");
            }
            break;
        case FILE:
            if (!Property.FileValue.class.equals(type)) {
                throw new IllegalArgumentException("Invalid property value type.");
            }
            break;
        default:
            throw new UnsupportedOperationException("Unsupported property type.");
        }
    }

    /**
     * Holds two locks, this object's monitor and then mGuard, in that order.
     */
    @NotNull
    synchronized <T> IReadOnlyList<T> getValues(@NotNull Class<T> type, PropertyType propertyType, @NotNull List<G1XmlTraffic.ReadPropertyValue> values) {
        List<T> result = new ArrayList<>();
        synchronized (mGuard) {
            // Runs before any value is converted, so a wrong type fails even when the list is
            // empty.
            typeCheck(type, propertyType);
            Map<String, Property.FileValue> fileValues = null;
            for (G1XmlTraffic.ReadPropertyValue readPropertyValue : values) {
                // A template property returns each stored string unconverted. typeCheck has
                // already required String.
                if (null == mStub) {
                    result.add((T) readPropertyValue.getValue());
                    continue;
                }
                try {
                    switch (propertyType) {
                    case BOOL:
                        result.add((T) Boolean.valueOf(XmlConvert.toBoolean(readPropertyValue.getValue())));
                        break;
                    case INT8:
                        result.add((T) Byte.valueOf(XmlConvert.toByte(readPropertyValue.getValue())));
                        break;
                    case UINT8:
                    case INT16:
                        result.add((T) Short.valueOf(XmlConvert.toShort(readPropertyValue.getValue())));
                        break;
                    case UINT16:
                    case INT32:
                        result.add((T) Integer.valueOf(XmlConvert.toInt(readPropertyValue.getValue())));
                        break;
                    case UINT32:
                    case INT64:
                        result.add((T) Long.valueOf(XmlConvert.toLong(readPropertyValue.getValue())));
                        break;
                    case UINT64:
                    case INT128:
                    case UINT128:
                        result.add((T) XmlConvert.toBigInteger(readPropertyValue.getValue()));
                        break;
                    case DOUBLE:
                        result.add((T) Double.valueOf(XmlConvert.toDouble(readPropertyValue.getValue())));
                        break;
                    case DATE:
                    case TIME:
                    case DATE_TIME:
                        result.add((T) XmlConvert.toCalendar(readPropertyValue.getValue()));
                        break;
                    case STRINGMAX:
                        result.add((T) new Property.StringMaxValue(this, readPropertyValue));
                        break;
                    case STRING10:
                    case STRING20:
                    case STRING30:
                    case STRING40:
                    case STRING50:
                    case STRING100:
                    case STRING200:
                    case DIRECTORY_ENTITY:
                    case ENTITY_REFERENCE:
                        result.add((T) readPropertyValue.getValue());
                        break;
                    case DECIMAL1:
                    case DECIMAL2:
                    case DECIMAL3:
                    case DECIMAL4:
                    case DECIMAL5:
                    case DECIMAL6:
                    case DECIMAL7:
                    case DECIMAL8:
                    case DECIMAL9:
                    case DECIMAL10:
                        result.add((T) XmlConvert.toBigDecimal(readPropertyValue.getValue()));
                        break;
                    case BINARY:
                        result.add((T) new Property.BinaryValue(this, readPropertyValue));
                        break;
                    case FILE:
                        Property.FileValue fileValue = new Property.FileValue(this, readPropertyValue);
                        result.add((T) fileValue);
                        // The map is created only when a FILE value appears. It is keyed by the
                        // raw value string, so a value repeated later replaces the earlier entry
                        // as a parent target. TreeMap rejects null keys.
                        if (null == fileValues) {
                            fileValues = new TreeMap<>();
                        }
                        fileValues.put(readPropertyValue.getValue(), fileValue);
                        break;
                    default:
                        throw new UnsupportedOperationException("Unsupported property type.");
                    }
                } catch (ParseException exception) {
                    // One unparsable value fails the whole call, so no partial list is returned.
                    throw new IllegalArgumentException("Invalid property value.", exception);
                }
            }
            // Link each file value to its parent file value by parent id.
            if (null != fileValues && 0 < fileValues.size()) {
                for (T value : result) {
                    if (value instanceof Property.FileValue) {
                        Property.FileValue fileValue = (Property.FileValue) value;
                        // Linking runs only after every value is built, so a child listed before
                        // its parent still finds it. For example, with values "A" and "B" where
                        // B's parent id is "A", B's parent becomes A's FileValue in either order.
                        // A parent id that matches no value sets the parent to null.
                        if (null != fileValue.getParentId()) {
                            fileValue.setParent(fileValues.get(fileValue.getParentId()));
                        }
                    }
                }
            }
            // The caller gets a read-only view, so the list cannot be changed through it.
            return new ReadOnlyArrayList<>(result);
        }
    }

    /**
     * Gets the first value assigned to this property.
     *
     * @param type - the {@code Class} type that represents the expected type of the first value to get.
     * @param <T>  - the class type that represents the expected type of the first value to get.
     * @return the first value assigned to this property.
     */
    @Nullable
    public <T> T getValue(@NotNull Class<T> type) {
        // Returns null when the property has no values, and the type check still runs in that
        // case.
        IReadOnlyList<T> values = this.getValues(type);
        if (0 < values.size()) {
            return values.get(0);
        }
        return null;
    }

    /**
     * Gets all the values assigned to this property.
     *
     * @param type - the {@code Class} type that represents the expected type of the values to get.
     * @param <T>  - the class type that represents the expected type of the values to get.
     * @return all the values assigned to this property.
     */
    @NotNull
    public <T> IReadOnlyList<T> getValues(@NotNull Class<T> type) {
        // Always converts using the property's own declared type and the value list held in mData.
        return getValues(type, mData.getType(), mData.getValues());
    }
}
