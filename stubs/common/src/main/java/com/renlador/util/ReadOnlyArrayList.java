// Stands in for the maker's utility library (com.renlador): only what the client calls.
package com.renlador.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A read-only list holding a copy of the elements it was built from.
 *
 * @param <E> Element type.
 */
public class ReadOnlyArrayList<E> implements IReadOnlyList<E> {

	private final List<E> mElements;

	/**
	 * Builds an empty list.
	 */
	public ReadOnlyArrayList() {
		mElements = Collections.emptyList();
	}

	/**
	 * Builds a list holding the elements of <code>c</code> in its iteration order.
	 */
	public ReadOnlyArrayList(Collection<? extends E> c) {
		mElements = Collections.unmodifiableList(new ArrayList<E>(c));
	}

	@Override
	public int size() {
		return mElements.size();
	}

	@Override
	public E get(int index) {
		return mElements.get(index);
	}

	@Override
	public Iterator<E> iterator() {
		return mElements.iterator();
	}
}
