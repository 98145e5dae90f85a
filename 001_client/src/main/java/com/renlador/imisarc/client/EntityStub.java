package com.renlador.imisarc.client;

import com.renlador.annotation.NotNull;
import com.renlador.annotation.Nullable;
import com.renlador.util.IReadOnlyList;
import com.renlador.util.IReadOnlyMap;
import com.renlador.util.ReadOnlyArrayList;
import com.renlador.util.ReadOnlyTreeMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.security.auth.login.LoginException;

/**
 *  Represents a read only variant of an entity in a IMISArc client/server environment.
 * 
 */
public class EntityStub extends AbstractEntityStub {

	//
	// MEMBERS
	
	private IAClientLogger mLog = null;

	
	//
	// CONSTUCTOR
	
	/* package */ EntityStub(@NotNull AbstractEntityStub abstractEntityStub) {
		
		// call base constructor
		super(abstractEntityStub);

		// store logger
		mLog = getSession().getLog();
	}


	//
	// PROPERTIES
	
	/**
	 * Returns the session that owns this entity stub.
	 * 
	 * @return the owning session.
	 */
	public @NotNull IASession getOwner() {
		// return session
		return super.getSession();
	}


	/**
	 * Gets the id of this entity stub.
	 *  
	 * @return the id of this entity.
	 * */
	public String getId() {
		return super.getStubId();
	}

	/**
	 * Gets the classification code of this entity.
	 * 
	 * @return the classification code of this entity.
	 */
	public String getClassificationCode() {
		return super.getStubClassificationCode();
	}

	/**
	 * Gets the public classification code of this entity.
	 * 
	 * @return the public classification code of this entity.
	 */
	public String getPublicClassificationCode() {
		return super.getStubPublicClassificationCode();
	}
	
	/**
	 * Gets a value that indicates if children auto added to this entity stub,
	 * will have a generated classification code.
	 * 
	 * @return <c>true</c> if child classification codes are generated; otherwise <c>false</c>.
	 */
	public boolean isChildClassificationCodeGenerated() {
		return super.isStubChildClassificationCodeGenerated();
	}
	
	/**
	 * Gets all properties of this entity stub.
	 * 
	 * @return the properties of this entity.
	 */
	public @NotNull IReadOnlyMap<String, ReadOnlyProperty> getProperties() {
		// create stub properties
		return new ReadOnlyTreeMap<String, ReadOnlyProperty>((super.getStubProperties()));
	}
	
	/**
	 * Gets the id list of all templates of this entity stub.
	 * 
	 * @return the templates ids of this entity.
	 */
	public @NotNull IReadOnlyList<String> getSubEntityTemplateIds() {
		// create template id list
		return new ReadOnlyArrayList<String>((super.getStubSubEntityTemplateIds()));
	}

	/**
	 * Gets the id list of all referenced entities by this entity stub.
	 * 
	 * @return the id list of all referenced entities.
	 */
	public @NotNull IReadOnlyList<String> getReferenceIds() {
		// create reference id list
		return new ReadOnlyArrayList<String>((super.getStubReferenceIds()));
	}


	//
	// RETENTION METHODS
	
	public void openRetention(RetentionAccess access) 
			throws LoginException, IAClientException, IOException {
		// trace
		mLog.entering(this, "openRetention");
		// IOException is not caught here, so it passes through without an error entry; the exit is
		// still logged.
		try {
			super.openStubRetention(access);
		}
		catch(LoginException exception) {
			mLog.error(this, "openRetention", exception);
			throw exception;
		}
		catch(IAClientException exception) {
			mLog.error(this, "openRetention", exception);
			throw exception;
		}
		catch(RuntimeException exception) {
			mLog.error(this, "openRetention", exception);
			throw exception;
		}		
		finally {
			mLog.exiting(this, "openRetention");
		}
	}
	
	public @NotNull RetentionEntry addRetentionEntry(
			@NotNull String id, 
			RetentionEntryType type, 
			RetentionEntryScope scope, 
			@NotNull Set<RetentionEntryFilter> filter)
			throws IAClientException {
		
		// Stays null if the call throws, and the exit trace then logs null.
		RetentionEntry result = null;
		
		mLog.entering(this, "addRetentionEntry", new Object[]{id, type, scope, filter});
		try {
			result = super.addStubRetentionEntry(id, type, scope, filter);
		}
		catch(IAClientException exception) {
			mLog.error(this, "addRetentionEntry", exception);
			throw exception;
		}
		catch(RuntimeException exception) {
			mLog.error(this, "addRetentionEntry", exception);
			throw exception;
		}		
		finally {
			mLog.exiting(this, "addRetentionEntry", result);
		}
		
		return result;
	}

	public void closeRetention(RetentionOperation operation) 
			throws IAClientException, IOException {

		// trace
		mLog.entering(this, "closeRetention", operation);
		// Unlike openRetention, this method logs IOException as well.
		try {
			super.closeStubRetention(operation);
		}
		catch(IAClientException exception) {
			mLog.error(this, "closeRetention", exception);
			throw exception;
		}
		catch(IOException exception) {
			mLog.error(this, "closeRetention", exception);
			throw exception;
		}
		catch(RuntimeException exception) {
			mLog.error(this, "closeRetention", exception);
			throw exception;
		}		
		finally {
			mLog.exiting(this, "closeRetention");
		}
	}

	/**
	 * Gets a readonly list of version stubs if they are retrieved by a filter.
	 * 
	 * @return a readonly list of version stubs if they are retrieved by a filter.
	 */
	public @Nullable IReadOnlyList<EntityStub> getVersions() {

		// set default
		IReadOnlyList<EntityStub> result = null;
		
		// get versions from base
		IReadOnlyList<AbstractEntityStub> abstractVersions = super.getAbstractVersions();
		// Null is passed through instead of becoming an empty list, so callers can tell versions
		// that were not retrieved from no versions. Each call builds new EntityStub wrappers, so
		// two calls never return the same objects.
		if(null != abstractVersions) {
			
			// create version list
			List<EntityStub> versions = new ArrayList<EntityStub>();
		
			// wrap all versions as entity stubs
			for(AbstractEntityStub abstractEntityStub : abstractVersions)
				versions.add(new EntityStub(abstractEntityStub));
			
			// create readonly version list
			result = new ReadOnlyArrayList<EntityStub>(versions);
		}
		
		// return versions
		return result;
	}
}
