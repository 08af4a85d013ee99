/*
 * Resolves types through properties keyed by fully qualified class name, e.g.
 * com.example.IFoo=com.example.Foo.
 */
package com.ralvovex.android.common.di;

import java.util.Properties;

public class PropertyResolver extends Properties implements IResolver {
	
	private static final long serialVersionUID = 8368848354324944753L;

	public <T> String resolve(Class<T> tc) {
		// Returns null when the name has no entry here or in the defaults.
		return getProperty(tc.getName());
	}

}
