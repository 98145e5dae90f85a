// Stands in for the maker's utility library (com.renlador): only what the client calls.
package com.renlador.util;

/**
 * A list that can be read and iterated but not changed.
 *
 * @param <E> Element type.
 */
public interface IReadOnlyList<E> extends Iterable<E> {

	int size();

	E get(int index);
}
