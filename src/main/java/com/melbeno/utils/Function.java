/*
 * Generic single-method callback that maps a value of type V to a result of type T.
 */
package com.melbeno.utils;

public interface Function<V, T> {
	public T execute(V value);
}
