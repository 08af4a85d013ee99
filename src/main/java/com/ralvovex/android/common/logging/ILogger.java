package com.ralvovex.android.common.logging;

/**
 * Logging contract with three levels, each with and without an attached Throwable.
 */
public interface ILogger {
	void logDebug(String message);
	void logDebug(String message, Throwable throwable);
	void logInfo(String message);
	void logInfo(String message, Throwable throwable);
	void logError(String message);
	void logError(String message, Throwable throwable);
}
