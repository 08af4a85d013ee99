/*
 * Runs one-time migration steps when the app's manifest version is newer than the configuration
 * version stored in preferences. Each step reports the version it belongs to. Update runs, in list
 * order, every step whose version is above the stored one, then stores the manifest version. With
 * no stored version, as on a first run, every step runs.
 */
package com.ralvovex.android.spritezero.utility.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ralvovex.android.common.filesys.CFileAccessor;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.List;

public class VersionManager
{
	interface IVersion
	{
		boolean Update(Context context);
		float getVersion();
	}

	class version_1_6 implements IVersion
	{
		@Override
		public boolean Update(Context context) {
			PreferenceConfig.getInstance(context).clearLiveFleetPageSize();
			return true;
		}

		@Override
		public float getVersion() {
			return 1.6F;
		}
	};

	class version_1_8 implements IVersion
	{
		@Override
		public boolean Update(Context context) {
			// Deletion errors are ignored, so the step still returns true and a missing file does
			// not block later steps.
			try{
				(new CFileAccessor()).deleteFile(context, "fm_veh_groups", CLogger.getInstance(context));
			}catch (Exception e){
				// nothing.  no errors need to be shown in this case
			}
			return true;
		}

		@Override
		public float getVersion() {
			return 1.8F;
		}
	};

	class version_2_0 implements IVersion {
		@Override
		public boolean Update(Context context) {
			try{
				//Remove old file
				(new CFileAccessor()).deleteFile(context, "streetview.js", CLogger.getInstance(context));
			}catch (Exception e){
				// nothing.  no errors need to be shown in this case
			}
			return true;
		}

		@Override
		public float getVersion() {
			return 2.0F;
		}
	};

	/**
	 * Steps run in list order, so new steps must be added in ascending version order.
	 */
	private List<IVersion> _updates = new ArrayList<IVersion>();

	
	public VersionManager()
	{
		// The steps are inner, non-static classes, so they can only be created through an instance
		// of this class, as here.
		_updates.add(new version_1_6());
		_updates.add(new version_1_8());
		_updates.add(new version_2_0());
	}

	private Float getCurrentVersion(Context context)
	{
		// Use Shared Preferences for this...
		return PreferenceConfig.getInstance(context).getConfigVersion();
	}

	private void setConfigVersion(Context context, Float version)
	{
		// Use Shared Preferences for this...
		PreferenceConfig.getInstance(context).setConfigVersion(version);
	}

	private Float getUpdateVersion(Context context)
	{
		Float result = null;
		try{
			PackageManager pkgManger = context.getPackageManager();
			PackageInfo packageInfo = pkgManger.getPackageInfo(context.getPackageName(), 0);

			// The manifest version name is parsed as the config version
			result = Float.valueOf(packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e){
			// version stays null
		}
		return result;
	}
	
	public boolean Update(Context context)
	{
		boolean result = false;

		Float currentVer = getCurrentVersion(context);

		Float updateVer = getUpdateVersion(context);
		if (updateVer != null && !updateVer.isNaN())
		{
			for (IVersion version : _updates)
			{
				// Only update newer versions...
				if (currentVer == null || currentVer.isNaN() || currentVer < version.getVersion())
				{
					Log.i("VersionManager", version.toString());
					if (!version.Update(context))
					{
						Log.e("VersionManager", String.format("Failed to process update: %s", version.toString()));
						// Returning before the version is saved leaves the old stored value, so
						// every pending step runs again on the next call.
						return false;
					}
				}
			}

			// The manifest version is saved once all steps have passed, so later calls with the
			// same manifest skip every step up to that version.
			setConfigVersion(context, updateVer);
			result = true;
		}
		else
			Log.e("VersionManager", "Unable to retrieve version number from manifest!");

		return result;
	}
}
