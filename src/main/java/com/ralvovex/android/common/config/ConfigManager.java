/*
 * Loads a key/value properties file from the app's assets once, during construction, and answers
 * typed lookups from it. The plain asset named by getFileName is tried first. If it cannot be
 * opened, the asset named by getEncryptedFileName is opened and decrypted on the fly through
 * FileEncoder, and Properties.load then parses the result.
 */
package com.ralvovex.android.common.config;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.ralvovex.android.common.codec.cipher.FileEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public abstract class ConfigManager implements IConfigManager {
	
	private Properties properties = null;
	
	protected ConfigManager(Context context) {
		InputStream is = null;
		try {
			Resources resources = context.getResources();
			AssetManager assetManager = resources.getAssets();
			// A missing plain asset throws IOException, which is swallowed so that is stays null
			// and the encrypted fallback runs.
			try {
				is = assetManager.open(getFileName());
			} catch (IOException e) { }
			if (is == null) {
				InputStream encrptedInputStream = assetManager.open(getEncryptedFileName());
				FileEncoder encoder = new FileEncoder();
				is = encoder.getDecryptedInputStream(encrptedInputStream);
			}
			properties = new Properties();
		    properties.load(is);
		} catch (Exception e) {
			System.err.println("Exception loading properties - " + e);
		} finally {
			try {
				is.close();
			} catch (Exception e) {
				System.err.println("Exception closing stream - " + e);
			}			
		}
	}
	
	/**
	 * Called from the constructor before subclass fields are initialised, so implementations
	 * should return constants.
	 */
	protected abstract String getFileName();
	
	protected abstract String getEncryptedFileName();
	
	public boolean getBool(String key) {
		String o = (String)properties.get(key);
		// Only "true", in any letter case, yields true; a missing key or any other text gives
		// false.
		return new Boolean(o);
	}
	
	public int getInt(String key) {
		String o = (String)properties.get(key);
		// Throws NumberFormatException if the key is missing or its value is not an integer.
		return new Integer(o);
	}
	
	public int getInt(String key, int defaultValue) {
		String o = (String)properties.get(key);
		try 
		{
			// parseInt(null) also throws NumberFormatException, so a missing key returns
			// defaultValue as well.
			return Integer.parseInt(o);
		}
		catch(NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public String getString(String key) {
		return (String)properties.get(key);
	}
	
}
