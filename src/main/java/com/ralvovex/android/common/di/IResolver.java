/*
 * Maps a type to the name of its implementation class, or to null when the type has no mapping.
 */
package com.ralvovex.android.common.di;

public interface IResolver {
	<T> String resolve(Class<T> tc);
}
