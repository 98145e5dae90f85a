package com.renlador.imisarc.client;

import com.renlador.IAutoCloseable;
import com.renlador.annotation.NotNull;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The result of a query by a user.
 */
public class EntityCollection implements IAutoCloseable {

	/** 
	 * Direction of the collection sorting.
	 *
	 * @see SortKey#getDirection()
	 */
	public static enum SortDirection {
		ASCENDING,
		DESCENDING
	}

	/**
	 * This class defines a key for sorting the collection of entities.
	 */
	public static class SortKey {
	
		// MEMBERS
	
		private String mPropertyName;
		private SortDirection mDirection;
	
		// CONSTRUCTORS
		
		/**
		 * Creates a new instance of this class.
		 * 
		 * @param propertyName the name of a sortable property.
		 * @param direction the direction of property sorting.
		 */
		public SortKey(@NotNull String propertyName,
					   SortDirection direction) {
			mPropertyName = propertyName;
			// Neither argument is checked here; getDirection returns whatever was passed, null
			// included.
			mDirection = direction;
		}
	
		// PROPERTIES
	
		/**
		 * Gets the name of a sortable property.
		 * 
		 * @return A sortable property.
		 */
		public @NotNull String getPropertyName() {
			return mPropertyName;
		}
	
		/**
		 * Gets the direction of the property sorting.
		 * 
		 * @return The sorting direction.
		 */
		public SortDirection getDirection() {
			return mDirection;
		}
	}		

	/**
	 * This enumeration contains names of commands.
	 */
	enum Operation {
		CLOSE,
		INDEX_OF,
		ACCESSIBLE_COUNT
	}

	/**
	 * This enumeration contains query options.
	 */
	public static enum Options {
		RESOLVE_TEMPLATES,	// Allow template resolving
		RECURSIVE,			// Allow recursive query
		INCLUDE_INHERITED,	// Allow property inheritance
		CATEGORIZED,		// Run categorized query
		DEFERRED_FILTERING	// Use deferred client side filtering
	}

	/**
	 * This enumeration contains query entity types.
	 */
	public static enum Filter {
		CLASSES,
		FOLDERS,
		DOCUMENTS
	}


	//
	// MEMBERS

	private final Object mGuard = new Object();

	/**
	 * Taken from the owner once, so logging keeps working after close clears mOwner.
	 */
	private final IAClientLogger mLog;

	private IAServerChannel mOwner = null;
	/**
	 * Zero means closed: isClosed tests for it and close resets to it, so a collection built with
	 * handle 0 starts out closed.
	 */
	private long mHandle = 0;
	/**
	 * Fixed at construction; getPage checks startIndex against it, while getAccessibleCount asks
	 * the server instead.
	 */
	private long mCount = 0;
	/**
	 * Held as passed in; getTemplates hands out a fresh copy on each call.
	 */
	private List<String> mTemplates = null;
	private Map<String, Long> mCategories = null;
	private boolean mTruncated = false;


	//
	// CONSTRUCTOR

	/**
	 * Creates a new instance of this class.
	 *
	 * @param owner Tha server channel used to create this collection.
	 */
	EntityCollection(@NotNull IAServerChannel owner, 
					 long handle, 
					 long count, 
					 @NotNull List<String> templates, 
					 @NotNull List<G1XmlTraffic.EntityCategory> categories,
					 boolean truncated) {

		// store logger
		mLog = owner.getLog();

		// store server channel
		mOwner = owner;

		// store query handle
		mHandle = handle;

		// store collection count
		mCount = count;

		// store truncated flag
		mTruncated = truncated;

		// store templates
		mTemplates = templates;

		// categories
		mCategories = new TreeMap<String, Long>();
		if(0 < categories.size()) {
			// The TreeMap keeps categories sorted by value; a repeated value keeps the count of
			// its last occurrence, and an empty list leaves the map empty.
			for(G1XmlTraffic.EntityCategory category : categories)
				mCategories.put(category.getValue(), category.getCount());
		}
	}
	
	//
	// BASE

	@Override protected void finalize() throws Throwable {

		// close collection if still open
		if(isClosed() == false) {
			// Failures are dropped so super.finalize still runs; close has already logged any
			// IAClientException, IOException or RuntimeException.
			try {
				close();
			} catch(Throwable t) {
				// ignore
			}
		}

		// call base implementation
		super.finalize();
	}

	//
	// PROPERTIES

	/**
	 * Gets a value indicating if this collection is closed.
	 *
	 * @return 
	 *     <c>true</c> if this collection is closed by the user or by 
	 *     its owner and it cannot be used on entity queries; otherwise 
	 *     <c>false</c>.
	 */
	boolean isClosed() {

		// check collection handle
		synchronized(mGuard) {
			// Read under mGuard so it sees the zero written by close on another thread; the lock
			// is reentrant, so callers already holding mGuard can call this.
			return (0 == mHandle);
		}
	}

	/**
	 * Gets the collection handle.
	 *
	 * @return The collection handle.
	 */
	long getHandle() {
		synchronized(mGuard) {
			return mHandle;
		}
	}

	/**
	 * Gets the entity count.
	 *
	 * @return The entity count.
	 */
	public long count() {
		// return entity count
		return mCount;
	}

	/**
	 * Returns a value indicating if this entity collection is truncated.
	 *
	 * @return <c>true</c> if this collection is tuncated; otherwise <c>false</c>.
	 */
	public boolean isTruncated() {
		// return truncated flag.
		return mTruncated;
	}
	 
	/**
	 * Gets a list of templates used on this collection.
	 *
	 * @return A list of template ids.
	 */
	public @NotNull List<String> getTemplates() {
		// return template list
		return new ArrayList<String>(mTemplates);
	}

	/**
	 * Gets a map of categories.
	 *
	 * @return A map of categories.
	 */
	public @NotNull Map<String, Long> getCategories() {
		// return categories
		return new TreeMap<String, Long>(mCategories);
	}

	//
	// GET PAGE

	/**
	 * Returns a list of entity stubs from this entity collection.
	 * 
	 * @param category which filters the entities of this collection by their category value.
	 * @param startIndex is the zero-based index of the first evaluated entity.
	 * @param recordCount must be the number of the requested entity stubs.
	 *            It cannot be negative.
	 *            
	 * @return a list of the requested entity stubs.
	 *         
	 * @throws IndexOutOfBoundsException if <code>startIndex</code> or 
	 *         <code>recordCount</code> is negative.
	 * @throws IllegalArgumentException if <code>startIndex</code> is equal or greater 
	 *         than the collection count.
	 * @throws IAClientException if the collection is closed or an error connecting or 
	 *         communicating with the server was encountered.
	 * @throws IOException if an I/O error occurs when the request cannot be sent or received.
	 * @throws RuntimeException if an internal framework error was encountered.
	 * 
	 * @see #indexOf(String)
	 */
	public @NotNull List<EntityStub> getPage(
			String category, 
			long startIndex, 
			int recordCount) 
			throws IAClientException, 
				   IOException {
		// prepare result
		List<EntityStub> result = null;

		// trace
		mLog.entering(this, "getPage", new Object[]{category, startIndex, recordCount});
		
		// execute
		try {

			// check start index
			if(0 > startIndex)
				throw new IndexOutOfBoundsException("startIndex is negative");
			
			// check record count
			if(0 > recordCount)
				throw new IndexOutOfBoundsException("length is negative.");

			// lock collection
			synchronized(mGuard) {

				// check record range
				if(startIndex >= mCount)
					throw new IllegalArgumentException(
							"startIndex is equal or greater than collection count.");
				
				// check if collection is closed
				if(isClosed())
					throw new IAClientException("ERR_ENTITYCOL_CLOSED");

				// check connection
				if(mOwner.isConnected() == false)
					throw new IAClientException("ERR_SRVCHAN_CONNECTION");

				// read entity stubs
				result = mOwner.entityCollectionRead(
						this, startIndex, recordCount,
						category);
			}
		}
		catch(IAClientException exception) {
			// Logged here and rethrown unchanged, so callers see the original exception type.
			mLog.error(this, "getPage", exception);
			throw exception;
		}
		catch(IOException exception) {
			mLog.error(this, "getPage", exception);
			throw exception;
		}
		catch(RuntimeException exception) {
			// The argument checks arrive here as IndexOutOfBoundsException or
			// IllegalArgumentException. With a count of 0 every startIndex is rejected, so an
			// empty collection cannot be paged.
			mLog.error(this, "getPage", exception);
			throw exception;
		}
		finally {
			// Runs on success and on failure; after a failure the logged result is null.
			mLog.exiting(this, "getPage", result);
		}

		// return stubs
		return result;
	}


	//
	// INDEX OF
	
	/**
	 * Returns an index of an entity in this collection from its id.
	 * 
	 * @param id represents id of an entity contained by this collection.
	 * 
	 * @return the index of the corresponded entity in this collections.
	 *         
	 * @see #getPage(String, long, int)
	 *      
	 * @throws IAClientException if the collection is closed or an error connecting or 
	 *         communicating with the server was encountered.
	 * @throws IOException if an I/O error occurs when the request cannot be sent or received.
	 * @throws NullPointerException if the given id is null.
	 * @throws RuntimeException if an internal framework error was encountered.
	 */
	public long indexOf(@NotNull String id) 
			throws IAClientException, 
				   IOException {

		// prepare result
		long result = -1L;

		// trace
		mLog.entering(this, "indexOf", id);

		// execute
		try {

			// check id
			if(null == id)
				throw new NullPointerException("id is a null reference.");

			// check if ok to process
			synchronized(mGuard) {

				// check if collection is closed
				if(isClosed())
					throw new IAClientException("ERR_ENTITYCOL_CLOSED");

				// check connection
				if(mOwner.isConnected() == false)
					throw new IAClientException("ERR_SRVCHAN_CONNECTION");

				// get collection index of
				result = mOwner.entityCollectionIndexOf(this, id);
			}
		}
		catch(IAClientException exception) {
			mLog.error(this, "indexOf", exception);
			throw exception;
		}
		catch(IOException exception) {
			mLog.error(this, "indexOf", exception);
			throw exception;
		}
		catch(RuntimeException exception) {
			mLog.error(this, "indexOf", exception);
			throw exception;
		}
		finally {
			// -1 is logged when the lookup threw before result was set.
			mLog.exiting(this, "indexOf", result);
		}

		// return collection index
		return result;
	}


	/**
	 * Returns a count of entities accessible by current user in this collection.
	 * 
	 * @return a count of entities accessible by current user in this collection.
	 *           
	 * @throws IAClientException if the collection is closed or an error connecting or 
	 *         communicating with the server was encountered.
	 * @throws IOException if an I/O error occurs when the request cannot be sent or received.
	 * @throws RuntimeException if an internal framework error was encountered.
	 */
	public long getAccessibleCount() 
			throws IAClientException, 
				   IOException {
		// prepare result
		long result = -1L;
		
		// trace
		mLog.entering(this, "getAccessibleCount");

		// execute
		try {

			// check if ok to process
			synchronized(mGuard) {

				// check if collection is closed
				if(isClosed())
					throw new IAClientException("ERR_ENTITYCOL_CLOSED");

				// check connection
				if(mOwner.isConnected() == false)
					throw new IAClientException("ERR_SRVCHAN_CONNECTION");

				// get accessible count
				result = mOwner.entityCollectionAccessibleCount(this);
			}
		}
		catch(IAClientException exception) {
			mLog.error(this, "getAccessibleCount", exception);
			throw exception;
		}
		catch(IOException exception) {
			mLog.error(this, "getAccessibleCount", exception);
			throw exception;
		}
		catch(RuntimeException exception) {
			mLog.error(this, "getAccessibleCount", exception);
			throw exception;
		}
		finally {
			// As in indexOf, a logged -1 means the server call did not complete.
			mLog.exiting(this, "getAccessibleCount", result);
		}

		// return accessible count
		return result;
	}
	
	/**
	 * Returns an index of an entity in this collection from its id.
	 * 
	 * @param entityStub represents an entity contained by this collection.
	 * 
	 * @return the index of the corresponded entity in this collections.
	 *         
	 * @throws IAClientException if the collection is closed or an error connecting or 
	 *         communicating with the server was encountered.
	 * @throws IOException if an I/O error occurs when the request cannot be sent or received.
	 * @throws NullPointerException if the given entity is null.
	 * @throws RuntimeException if an internal framework error was encountered.
	 * 
	 * @see #getPage(String, long, int)
	 */
	public long indexOf(@NotNull EntityStub entityStub) 
			throws IAClientException, 
				   IOException {
		// prepare result
		long result = -1L;
		
		// trace
		mLog.entering(this, "indexOf", entityStub);

		// execute
		try {

			// check entity
			if(null == entityStub)
				throw new NullPointerException("entityStub is a null reference.");

			// get index from id
			result = indexOf(entityStub.getId());
		}
		finally {
			// There is no catch here because indexOf(String) logs its own failures; only a null
			// stub leaves without an error entry.
			mLog.exiting(this, "indexOf", result);
		}

		// return collection index
		return result;
	}


	//
	// CLOSE

	/**
	 * Closes this collection on the server.
	 *
	 * @throws IAClientException if an error connecting or communicating with the server was encountered.
	 * @throws IOException if an I/O error occurs when the request cannot be sent or received.
	 * @throws RuntimeException if an internal framework error was encountered.
	 */
	public void close() 
			throws IAClientException, 
				   IOException {
		
		// trace
		mLog.entering(this, "close");

		// execute
		try {

			// check if collection is already closed
			synchronized(mGuard) {

				// close if not closed yet
				if(isClosed() == false) {
					// The server call runs under mGuard, so it waits for any read in progress, and
					// a second close finds the handle already zero.
					try {
						// close entity collection
						mOwner.entityCollectionClose(this);
					}
					finally {
						// Cleared even when the server call throws, so the collection counts as
						// closed and neither a later close nor finalize calls the server again.
						mOwner = null;
						mHandle = 0;
					}
				}
			}
		}
		catch(IAClientException exception) {
			mLog.error(this, "close", exception);
			throw exception;
		}
		catch(IOException exception) {
			mLog.error(this, "close", exception);
			throw exception;
		}
		catch(RuntimeException exception) {
			mLog.error(this, "close", exception);
			throw exception;
		}
		finally {
			mLog.exiting(this, "close");
		}
	}
}
