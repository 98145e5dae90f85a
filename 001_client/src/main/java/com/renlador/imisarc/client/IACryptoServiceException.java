package com.renlador.imisarc.client;

import com.renlador.GlobalizedException;

import java.util.ResourceBundle;

class IACryptoServiceException extends GlobalizedException {
	/**
	 * The serial version UID used during deserialization to verify that the 
	 * sender and receiver of a serialized object have loaded classes for 
	 * that object that are compatible with respect to serialization. 
	 */
	private static final long serialVersionUID = 6646099957514288946L;
	
	/**
	 * The resource bundle to be used for error messages.
	 */
	private static ResourceBundle mResources = IACResourceBundle.getInstance();
	
	/**
	 * Instantiates an IACryptoServiceException using the appropriate
	 * resource value identified by <code>resourceName</code>.
	 * 
	 * @param	resourceName
	 * 			The resource name.
	 */
	public IACryptoServiceException(String resourceName) {
		super(mResources, resourceName);
	}
	
	/**
	 * Instantiates an IACryptoServiceException using the appropriate
	 * resource value identified by <code>resourceName</code>.
	 * 
	 * @param	resourceName
	 * 			The resource name.
	 * @param	arg0
	 * 			This particular resource's argument.
	 */
	public IACryptoServiceException(String resourceName, Object arg0) {
		super(mResources, resourceName, arg0);
	}
	
	/**
	 * Instantiates an IACryptoServiceException using the appropriate
	 * resource value identified by <code>resourceName</code>.
	 * 
	 * @param	resourceName
	 * 			The resource name.
	 * @param	args
	 * 			<i>(VARIABLE LENGTH ARGUMENTS)</i><br>
	 * 			This particular resource's arguments.
	 */
	public IACryptoServiceException(String resourceName, Object... args) {
		super(mResources, resourceName, args);
	}
	
	/**
	 * Instantiates an IACryptoServiceException using the appropriate
	 * resource value identified by <code>resourceName</code>.
	 * 
	 * @param	resourceName
	 * 			The resource name.
	 * @param	cause
	 * 			The cause of this particular exception.
	 */
	public IACryptoServiceException(String resourceName, Throwable cause) {
		super(mResources, resourceName, cause);
	}
	
	/**
	 * Instantiates an IACryptoServiceException using the appropriate
	 * resource value identified by <code>resourceName</code>.
	 * 
	 * @param	resourceName
	 * 			The resource name.
	 * @param	cause
	 * 			The cause of this particular exception.
	 * @param	arg0
	 * 			This particular resource's argument.
	 */
	public IACryptoServiceException(String resourceName, Throwable cause, Object arg0) {
		super(mResources, resourceName, cause, arg0);
	}
	
	/**
	 * Instantiates an IACryptoServiceException using the appropriate
	 * resource value identified by <code>resourceName</code>.
	 * 
	 * @param	resourceName
	 * 			The resource name.
	 * @param	cause
	 * 			The cause of this particular exception.
	 * @param	args
	 * 			<i>(VARIABLE LENGTH ARGUMENTS)</i><br>
	 * 			This particular resource's arguments.
	 */
	public IACryptoServiceException(String resourceName, Throwable cause, Object... args) {
		super(mResources, resourceName, cause, args);
	}
}
