/*
 * Callbacks for going offline, failed authorization, and a required upgrade.
 */
package com.ralvovex.android.common.REST;

public interface ILogoutManager {
	void applicationIsOffline(String message);
	void authorizationFailed();
	void upgradeRequired();
}
