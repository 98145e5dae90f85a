// Stands in for the maker's utility library (com.renlador): only what the client calls.
package com.renlador.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A read-only map holding a copy of the map it was built from, sorted by the keys' natural
 * order.
 *
 * @param <K> Key type.
 * @param <V> Value type.
 */
public class ReadOnlyTreeMap<K, V> implements IReadOnlyMap<K, V> {

	private final SortedMap<K, V> mMap;

	public ReadOnlyTreeMap(Map<? extends K, ? extends V> map) {
		mMap = Collections.unmodifiableSortedMap(new TreeMap<K, V>(map));
	}

	@Override
	public int size() {
		return mMap.size();
	}

	@Override
	public V get(Object key) {
		return mMap.get(key);
	}

	@Override
	public Collection<V> values() {
		return mMap.values();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return mMap.entrySet();
	}
}
