/*
 * Read-only typed lookups by key over a configuration source.
 */
package com.ralvovex.android.common.config;

public interface IConfigManager {
	public boolean getBool(String key);
	public int getInt(String key);
	public int getInt(String key, int defaultValue);
	public String getString(String key);
}
