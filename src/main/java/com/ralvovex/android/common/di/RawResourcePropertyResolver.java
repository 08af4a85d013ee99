/*
 * Fills the resolver's mappings from a properties file stored as a raw resource.
 */
package com.ralvovex.android.common.di;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;

public class RawResourcePropertyResolver extends PropertyResolver {

	private static final long serialVersionUID = 4624140594291256991L;

	/**
	 * Resource and load errors propagate to the caller, and the finally block closes the stream
	 * even when loading fails.
	 */
	public RawResourcePropertyResolver(Context context, int resourceId) throws Resources.NotFoundException, IOException {
		Resources res = context.getResources(); 
	    InputStream is = res.openRawResource(resourceId);
	    try {
	        load(is);
	    } finally {
	        is.close();
	    }
	}
	
}
