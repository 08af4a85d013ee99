/*
 * Guice module that binds one interface to an implementation chosen at runtime. The resolver maps
 * the interface to a class name, and configure loads that class. It falls back to the default
 * implementation when no name is returned or the class cannot be found.
 */
package com.ralvovex.android.common.di;

import android.util.Log;

public abstract class AbstractModule <T>  extends com.google.inject.AbstractModule {

	private IResolver _resolver = null;
	
	public AbstractModule(IResolver resolver) {
		_resolver = resolver;
	}
	
	protected void configure() {
		String mappingClass;
		
		try {
			Log.i("AbstractModule.configure()", "Binding " + getInterface().getName());
			mappingClass = _resolver.resolve(getInterface());
			if (mappingClass == null) {
				bind(getInterface()).to(getDefaultImplementation());
				return;
			}
			// The name is trimmed so that surrounding whitespace from the mapping source, as in "
			// com.example.Impl ", does not break Class.forName.
			mappingClass = mappingClass.trim();
			Log.i("AbstractModule.configure()", "to " + mappingClass);
			Class<? extends T> target = (Class<? extends T>)Class.forName(mappingClass);
			bind(getInterface()).to(target);
		} catch (ClassNotFoundException e) {
			
			//If we can't find the above class then bind to the default implementation
			bind(getInterface()).to(getDefaultImplementation());
		}
	}
	protected abstract Class<T> getInterface();
	protected abstract Class<? extends T> getDefaultImplementation();
}
