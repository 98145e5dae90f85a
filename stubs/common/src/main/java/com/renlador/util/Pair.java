// Stands in for the maker's utility library (com.renlador): only what the client calls.
package com.renlador.util;

import java.util.Objects;

/**
 * A mutable pair of values. Pairs are equal when both values are equal, and they sort by the
 * first value, then by the second, with null before any other value. Sorting needs values that
 * are {@link Comparable} with each other (the client uses pairs as TreeMap keys).
 *
 * @param <A> Type of the first value.
 * @param <B> Type of the second value.
 */
public class Pair<A, B> implements Comparable<Pair<A, B>> {

	private A mFirst;
	private B mSecond;

	public Pair() {
	}

	public Pair(A first, B second) {
		mFirst = first;
		mSecond = second;
	}

	public A getFirst() {
		return mFirst;
	}

	public void setFirst(A value) {
		mFirst = value;
	}

	public B getSecond() {
		return mSecond;
	}

	public void setSecond(B value) {
		mSecond = value;
	}

	@Override
	public int compareTo(Pair<A, B> other) {
		int result = compare(mFirst, other.mFirst);
		return (0 != result) ? result : compare(mSecond, other.mSecond);
	}

	@SuppressWarnings("unchecked")
	private static int compare(Object x, Object y) {
		if (x == y) {
			return 0;
		}
		if (null == x) {
			return -1;
		}
		if (null == y) {
			return 1;
		}
		return ((Comparable<Object>) x).compareTo(y);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Pair)) {
			return false;
		}
		Pair<?, ?> other = (Pair<?, ?>) obj;
		return Objects.equals(mFirst, other.mFirst) && Objects.equals(mSecond, other.mSecond);
	}

	@Override
	public int hashCode() {
		return Objects.hash(mFirst, mSecond);
	}
}
