// Stands in for the maker's utility library (com.renlador): only what the client calls.
package com.renlador.util;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A map that can be read but not changed. The collections it returns cannot be changed either.
 *
 * @param <K> Key type.
 * @param <V> Value type.
 */
public interface IReadOnlyMap<K, V> {

	int size();

	V get(Object key);

	Collection<V> values();

	Set<Map.Entry<K, V>> entrySet();
}
