package com.renlador.imisarc.client;

import com.renlador.annotation.NotNull;
import com.renlador.annotation.Nullable;
import com.renlador.util.Pair;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * Represents the query for the audit log of an archive.
 */
public class AuditQuery {

	/**
	 * The /32 suffix limits each bound to a single host address.
	 */
	static final String MIN_ADDRESS = "0.0.0.0/32"; //$NON-NLS-1$
	static final String MAX_ADDRESS = "255.255.255.255/32"; //$NON-NLS-1$
	static final String MIN_NAME = "";
	/**
	 * A one-character string holding the highest UTF-16 code unit.
	 */
	static final String MAX_NAME = String.valueOf('\uFFFF');
	/**
	 * These are the shared IASession instances. normalizeCalendar returns copies of them when
	 * clamping.
	 */
	static final Calendar MAX_DATETIME = IASession.MAX_DATETIME;
	static final Calendar MIN_DATETIME = IASession.MIN_DATETIME;

	/**
	 * Provides the type of list for Session parameters.
	 */
	public static enum QueryParamsType {

		/**
		 * List of IDs.
		 */
		LIST,

		/**
		 * Range.
		 */
		RANGE
	}

	/**
	 * Provides the scope of ArchiveQueryResult.SessionId parameters.
	 */
	public static enum SessionParamsScope {

		/**
		 * IP Addresses.
		 */
		ADDRESSES,

		/**
		 * Archive User Account names.
		 */
		USER_NAMES,

		/**
		 * Computer names.
		 */
		COMPUTER_NAMES
	}

	/**
	 * Provides the type scope of ArchiveQueryResult.Object parameters.
	 */
	public static enum ObjectParamsScope {

		/**
		 * DirectoryEntity IDs.
		 */
		OBJECT_IDS,

		/**
		 * Event IDs.
		 */
		EVENT_IDS
	}

	/**
	 * Provides the type of order of the result.
	 */
	public static enum ResultSortOrder {

		/**
		 * By Session Id / Timestamp / Object Id.
		 */
		SESSION_TIMESTAMP_OBJECT,

		/**
		 * By Session Id / Object Id / Timestamp.
		 */
		SESSION_OBJECT_TIMESTAMP,

		/**
		 * By Timestamp / Session Id / Object Id.
		 */
		TIMESTAMP_SESSION_OBJECT,

		/**
		 * By Timestamp / Object Id / Session Id.
		 */
		TIMESTAMP_OBJECT_SESSION,

		/**
		 * By Object Id / Session Id / Timestamp.
		 */
		OBJECT_SESSION_TIMESTAMP,

		/**
		 * By Object Id / Timestamp / Session Id.
		 */
		OBJECT_TIMESTAMP_SESSION
	}

	/**
	 * Provides the type of filter to be applied to the result.
	 */
	public static enum ResultFilter {

		/**
		 * Classes.
		 */
		CLASSES,

		/**
		 * Folders.
		 */
		FOLDERS,

		/**
		 * Documents
		 */
		DOCUMENTS
	}

	/**
	 * The parameter type of sessions.
	 */
	private QueryParamsType mSessionQueryType = QueryParamsType.LIST;

	/**
	 * The parameter scope of sessions.
	 */
	private SessionParamsScope mSessionScope = SessionParamsScope.ADDRESSES;

	/**
	 * The list of addresses.
	 */
	private List<String> mAddresses = new ArrayList<String>();

	/**
	 * The range of addresses.
	 */
	private Pair<String, String> mAddressRange = new Pair<String, String>();

	/**
	 * The list of user names.
	 */
	private List<String> mUserNames = new ArrayList<String>();

	/**
	 * The range of user names.
	 */
	private Pair<String, String> mUserNameRange = new Pair<String, String>();

	/**
	 * The list of computer names.
	 */
	private List<String> mComputerNames = new ArrayList<String>();

	/**
	 * The range of computer names.
	 */
	private Pair<String, String> mComputerNameRange = new Pair<String, String>();

	/**
	 * The object scope.
	 */
	private ObjectParamsScope mObjectScope = ObjectParamsScope.OBJECT_IDS;

	/**
	 * The list of IDs of directory entities.
	 */
	private List<String> mObjectIds = new ArrayList<String>();

	/**
	 * The type of event IDs list/range.
	 */
	private QueryParamsType mEventIdQueryType = QueryParamsType.LIST;

	/**
	 * The list of event IDs.
	 */
	private List<Integer> mEventIds = new ArrayList<Integer>();

	/**
	 * The range of event IDs.
	 */
	private Pair<Integer, Integer> mEventIdRange = new Pair<Integer, Integer>();

	/**
	 * The range of dates.
	 */
	private Pair<Calendar, Calendar> mDateRange = new Pair<Calendar, Calendar>();

	/**
	 * The sort order.
	 */
	private ResultSortOrder mSortOrder = ResultSortOrder.SESSION_TIMESTAMP_OBJECT;

	/**
	 * The filter.
	 */
	private Set<ResultFilter> mFilter = EnumSet.allOf(ResultFilter.class);

	/**
	 * Indicates that the query shall be processed recursively in case of folder
	 * IDs.
	 */
	private boolean mRecursive = false;
	
	/**
	 * Gets the ID type of sessions list/range.
	 * 
	 * @return The ID type.
	 */
	public QueryParamsType getSessionQueryType() {
		return mSessionQueryType;
	}

	/**
	 * Sets the ID type of sessions list/range.
	 * 
	 * @param value
	 *            The ID type.
	 */
	public void setSessionQueryType(QueryParamsType value) {
		mSessionQueryType = value;
	}

	/**
	 * Gets the session scope.
	 * 
	 * @return The session scope.
	 */
	public SessionParamsScope getSessionScope() {
		return mSessionScope;
	}

	/**
	 * Sets the session scope.
	 * 
	 * @param value
	 *            The session scope.
	 */
	public void setSessionScope(SessionParamsScope value) {
		mSessionScope = value;
	}

	/**
	 * Gets the list of addresses.
	 * 
	 * @return The addresses.
	 */
	public @NotNull List<String> getAddresses() {
		// Returns the live list and has no setter, so entries are added to this list directly. The
		// other list getters work the same way.
		return mAddresses;
	}

	/**
	 * Gets the range of addresses.
	 * 
	 * @return The lowest address.
	 */
	public String getAddressFrom() {
		return mAddressRange.getFirst();
	}

	/**
	 * Sets the range of addresses.
	 * 
	 * @param value
	 *            The lowest address. Use 'null' for minimum address.
	 */
	public void setAddressFrom(String value) {
		mAddressRange.setFirst(value);
	}

	/**
	 * Gets the range of addresses.
	 * 
	 * @return The highest address.
	 */
	public String getAddressTo() {
		return mAddressRange.getSecond();
	}

	/**
	 * Sets the range of addresses.
	 * 
	 * @param value
	 *            The highest address. Use 'null' for maximum address.
	 */
	public void setAddressTo(String value) {
		mAddressRange.setSecond(value);
	}

	/**
	 * Gets the list of user names.
	 * 
	 * @return The user names.
	 */
	public @NotNull List<String> getUserNames() {
		return mUserNames;
	}

	/**
	 * Gets the range of user names.
	 * 
	 * @return The lowest user name.
	 */
	public String getUserNameFrom() {
		return mUserNameRange.getFirst();
	}

	/**
	 * Sets the range of user names.
	 * 
	 * @param value
	 *            The lowest user name. Use 'null' for minimum user name.
	 */
	public void setUserNameFrom(String value) {
		mUserNameRange.setFirst(value);
	}

	/**
	 * Gets the range of user names.
	 * 
	 * @return The highest user name.
	 */
	public String getUserNameTo() {
		return mUserNameRange.getSecond();
	}

	/**
	 * Sets the range of user names.
	 * 
	 * @param value
	 *            The highest user name. Use 'null' for maximum user names.
	 */
	public void setUserNameTo(String value) {
		mUserNameRange.setSecond(value);
	}

	/**
	 * Gets the list of computer names.
	 * 
	 * @return The computer names.
	 */
	public @NotNull List<String> getComputerNames() {
		return mComputerNames;
	}

	/**
	 * Gets the range of computer names.
	 * 
	 * @return The lowest computer name.
	 */
	public String getComputerNameFrom() {
		return mComputerNameRange.getFirst();
	}

	/**
	 * Sets the range of computer names.
	 * 
	 * @param value
	 *            The lowest computer name. Use 'null' for minimum computer
	 *            name.
	 */
	public void setComputerNameFrom(String value) {
		mComputerNameRange.setFirst(value);
	}

	/**
	 * Gets the range of computer names.
	 * 
	 * @return The highest computer name.
	 */
	public String getComputerNameTo() {
		return mComputerNameRange.getSecond();
	}

	/**
	 * Sets the range of computer names.
	 * 
	 * @param value
	 *            The highest computer name. Use 'null' for maximum computer
	 *            names.
	 */
	public void setComputerNameTo(String value) {
		mComputerNameRange.setSecond(value);
	}

	/**
	 * Gets the object scope.
	 * 
	 * @return The object scope.
	 */
	public ObjectParamsScope getObjectScope() {
		return mObjectScope;
	}

	/**
	 * Sets the object scope.
	 * 
	 * @param value
	 *            The object scope.
	 */
	public void setObjectScope(ObjectParamsScope value) {
		mObjectScope = value;
	}

	/**
	 * Gets the list of object IDs.
	 * 
	 * @return The object IDs.
	 */
	public @NotNull List<String> getObjectIds() {
		return mObjectIds;
	}

	/**
	 * Gets the type of event IDs list/range.
	 * 
	 * @return The type.
	 */
	public QueryParamsType getEventIdQueryType() {
		return mEventIdQueryType;
	}

	/**
	 * Sets the type of event IDs list/range.
	 * 
	 * @param value
	 *            The type.
	 */
	public void setEventIdQueryType(QueryParamsType value) {
		mEventIdQueryType = value;
	}

	/**
	 * Gets the list of event IDs.
	 * 
	 * @return The event IDs.
	 */
	public @NotNull List<Integer> getEventIds() {
		return mEventIds;
	}

	/**
	 * Gets the range of event IDs.
	 * 
	 * @return The lowest event ID.
	 */
	public Integer getEventIdFrom() {
		return mEventIdRange.getFirst();
	}

	/**
	 * Sets the range of event IDs.
	 * 
	 * @param value
	 *            The lowest event ID. Use 'null' for minimum event ID.
	 */
	public void setEventIdFrom(Integer value) {
		mEventIdRange.setFirst(value);
	}

	/**
	 * Gets the range of event IDs.
	 * 
	 * @return The highest event ID.
	 */
	public Integer getEventIdTo() {
		return mEventIdRange.getSecond();
	}

	/**
	 * Sets the range of event IDs.
	 * 
	 * @param value
	 *            The highest event ID. Use 'null' for maximum event ID.
	 */
	public void setEventIdTo(Integer value) {
		mEventIdRange.setSecond(value);
	}

	/**
	 * Normalizes a calendar instance.
	 * 
	 * Sets the time zone of the given value to 'GMT' and clamps it to the
	 * range between the minimum and maximum date.
	 * 
	 * @param value
	 *            Value to normalize.
	 * @return The normalized value.
	 */
	private @NotNull Calendar normalizeCalendar(@NotNull Calendar value) {
		// This changes the caller's Calendar. The instant stays the same and its fields are
		// recomputed in GMT. When the value is clamped, a copy of the shared bound is returned.
		value.setTimeZone(TimeZone.getTimeZone("GMT"));
		if (value.after(MAX_DATETIME)) {
			return (Calendar) MAX_DATETIME.clone();
		}
		if (value.before(MIN_DATETIME)) {
			return (Calendar) MIN_DATETIME.clone();
		}
		return value;
	}

	/**
	 * Gets the range of dates.
	 * 
	 * @return The lowest date.
	 */
	public @Nullable Calendar getDateFrom() {
		return mDateRange.getFirst();
	}

	/**
	 * Sets the range of dates.
	 * 
	 * @param value
	 *            The lowest date or 'null'.
	 */
	public void setDateFrom(@Nullable Calendar value) {
		// Null is stored unchanged without clamping. Other values are normalized first.
		mDateRange.setFirst((null == value) ? null : this.normalizeCalendar(value));
	}

	/**
	 * Gets the range of dates.
	 * 
	 * @return The highest date.
	 */
	public @Nullable Calendar getDateTo() {
		return mDateRange.getSecond();
	}

	/**
	 * sets the range of dates.
	 * 
	 * @param value
	 *            The highest date or 'null'.
	 */
	public void setDateTo(@Nullable Calendar value) {
		// The same rule as setDateFrom applies. The order of from and to is not checked.
		mDateRange.setSecond((null == value) ? null : this.normalizeCalendar(value));
	}

	/**
	 * Gets the sort order.
	 * 
	 * @return The sort order.
	 */
	public ResultSortOrder getSortOrder() {
		return mSortOrder;
	}

	/**
	 * Sets the sort order.
	 * 
	 * @param value
	 *            The sort order.
	 */
	public void setSortOrder(ResultSortOrder value) {
		mSortOrder = value;
	}

	/**
	 * Gets the filter.
	 * 
	 * @return The filter.
	 */
	public @NotNull Set<ResultFilter> getFilter() {
		// Returns the live set. Changes to it change the query's filter.
		return mFilter;
	}

	/**
	 * Sets the filter.
	 * 
	 * @param value
	 *            The filter.
	 */
	public void setFilter(@NotNull Set<ResultFilter> value) {
		// The filter is stored as a copy. EnumSet.copyOf throws IllegalArgumentException for an
		// empty collection that is not an EnumSet, but an empty EnumSet is accepted.
		mFilter = EnumSet.copyOf(value);
	}

	/**
	 * Determines whether the query is recursive in case of folder IDs.
	 * 
	 * @return <code>true</code> if the query is recursive, in other case
	 *         <code>false</code>.
	 */
	public boolean isRecursive() {
		return mRecursive;
	}

	/**
	 * Sets whether the query is recursive in case of folder IDs.
	 * 
	 * @param value
	 *            <code>true</code> to set the query recursive, <code>false</code>
	 *            to set it non-recursive.
	 */
	public void setRecursive(boolean value) {
		mRecursive = value;
	}

	/**
	 * Determines whether the current object is valid or not.
	 * 
	 * @return <code>true</code> if the object is valid, in other case
	 *         <code>false</code>.
	 */
	public boolean isValid() {
		// Check session parameters.
		if (SessionParamsScope.ADDRESSES == this.getSessionScope()) {
			// The query is valid as soon as one criterion is set. Only the list or range matching
			// the current scope and type counts. Filled user names do not count while the scope is
			// ADDRESSES.
			if ((QueryParamsType.LIST == this.getSessionQueryType()) && (0 < this.getAddresses().size())) {
				return true;
			}
			if ((QueryParamsType.RANGE == this.getSessionQueryType()) && ((null != this.getAddressFrom())
					&& (0 < this.getAddressFrom().length()) || (null != this.getAddressTo()) && (0 < this.getAddressTo().length()))) {
				return true;
			}
		}
		if (SessionParamsScope.USER_NAMES == this.getSessionScope()) {
			if ((QueryParamsType.LIST == this.getSessionQueryType()) && (0 < this.getUserNames().size())) {
				return true;
			}
			// The same rule as for addresses applies: an empty string counts like null.
			if ((QueryParamsType.RANGE == this.getSessionQueryType()) && ((null != this.getUserNameFrom())
					&& (0 < this.getUserNameFrom().length()) || (null != this.getUserNameTo()) && (0 < this.getUserNameTo().length()))) {
				return true;
			}
		}
		if (SessionParamsScope.COMPUTER_NAMES == this.getSessionScope()) {
			if ((QueryParamsType.LIST == this.getSessionQueryType()) && (0 < this.getComputerNames().size())) {
				return true;
			}
			if ((QueryParamsType.RANGE == this.getSessionQueryType()) && ((null != this.getComputerNameFrom())
					&& (0 < this.getComputerNameFrom().length()) || (null != this.getComputerNameTo()) && (0 < this.getComputerNameTo().length()))) {
				return true;
			}
		}

		// Check object parameters.
		if ((ObjectParamsScope.OBJECT_IDS == this.getObjectScope()) && (0 < this.getObjectIds().size())) {
			return true;
		}
		if (ObjectParamsScope.EVENT_IDS == this.getObjectScope()) {
			if ((QueryParamsType.LIST == this.getEventIdQueryType()) && (0 < this.getEventIds().size())) {
				return true;
			}
			// Unlike names, one non-null end is enough, with no further check on its value.
			if ((QueryParamsType.RANGE == this.getEventIdQueryType()) && ((null != this.getEventIdFrom()) || (null != this.getEventIdTo()))) {
				return true;
			}
		}

		// Check date restriction
		if ((null != this.getDateFrom()) || (null != this.getDateTo())) {
			return true;
		}

		// No criterion is set for the active scopes, and no date bound is set.
		return false;
	}
}
