/*
 * Null-tolerant equality: two nulls are equal, null equals nothing else.
 */
package com.mivorio.dev230101.app298726;

final class ObjectUtils {
	private ObjectUtils() {
	}

	static boolean areEqual(Object a, Object b) {
		return (a == null) ? (b == null) : a.equals(b);
	}
}
