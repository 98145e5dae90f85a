package com.renlador.imisarc.client;

import com.renlador.GlobalizedException;

import java.util.ResourceBundle;

/**
 * Exceptions that occur during execution of the
 * server protection mechanism.
 *
 */
class IAServerProtectionException extends GlobalizedException
{
	//
	// PRIVATE DATA
	//
	private static final long serialVersionUID = -679867245714305304L;
	private static ResourceBundle mResources = IACResourceBundle.getInstance();

	/**
	 * Constructs a server protection exception.
	 */
	public IAServerProtectionException(String resourceName) {
		super(mResources, resourceName);
	}

	/**
	 * Constructs a server protection exception with one argument.
	 */
	public IAServerProtectionException(
		String resourceName,
		Object arg0)
	{
		super(mResources, resourceName, arg0);
	}

	/**
	 * Constructs a server protection exception with arguments.
	 */
	public IAServerProtectionException(String resourceName, Object... args) {
		super(mResources, resourceName, args);
	}

	/**
	 * Constructs a server protection exception with a nested exception.
	 */
	public IAServerProtectionException(String resourceName, Throwable cause) {
		super(mResources, resourceName, cause);
	}

	/**
	 * Constructs a server protection exception with a nested exception
	 * and one argument.
	 */
	public IAServerProtectionException(
		String resourceName,
		Throwable cause,
		Object arg0)
	{
		super(mResources, resourceName, cause, arg0);
	}

	/**
	 * Constructs a server protection exception with a nested exception
	 * and arguments.
	 */
	public IAServerProtectionException(
		String resourceName,
		Throwable cause,
		Object... args)
	{
		super(mResources, resourceName, cause, args);
	}
}
