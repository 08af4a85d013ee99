/*
 * App-specific singleton of the common ConfigManager, naming its plain and encrypted configuration
 * files.
 */
package com.ralvovex.android.spritezero.utility.config;

import android.content.Context;

public class  ConfigManager extends com.ralvovex.android.common.config.ConfigManager
{
	
	private static ConfigManager instance = null;
	
	/**
	 * The method is synchronized so that concurrent first calls build only one instance; the first
	 * caller's context is kept.
	 */
	public static synchronized ConfigManager getInstance(Context context)
	{
		if (instance == null)
			instance = new ConfigManager(context);
		return instance;
	}
	
	private ConfigManager(Context context)
	{
		super(context);
	}
	
	
	@Override
	protected String getFileName() {
		return "Sprite.config";
	}

	@Override
	protected String getEncryptedFileName() {
		return "Sprite.config.enc";
	}

	
}
