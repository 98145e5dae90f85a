// Stands in for the maker's utility library (com.renlador): only what the client calls.
package com.renlador;

/**
 * An object holding resources that must be released by calling {@link #close()}.
 */
public interface IAutoCloseable {

	/**
	 * Releases the resources held by this object.
	 *
	 * @throws Exception If the resources could not be released.
	 */
	void close() throws Exception;
}
