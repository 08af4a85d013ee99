/*
 * Provides the app's ILogger as a lazily built singleton that writes through a java.util.logging
 * Logger to rotating files in the app's log directory. The constructor reads the debug flag and
 * the file size and count limits from ConfigManager, then attaches a FileHandler that uses
 * CFormatter. It stores the logger and handler in static fields that every log method reads, so
 * getInstance must run before any logging call. Each log method prefixes its message with the
 * class and method taken from the call stack.
 */
package com.ralvovex.android.spritezero.utility.logging;

import android.content.Context;

import com.ralvovex.android.common.config.IConfigManager;
import com.ralvovex.android.common.logging.ILogger;
import com.ralvovex.android.spritezero.utility.config.ConfigManager;

import java.io.File;
import java.io.InputStream;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CLogger implements ILogger {
	
	private static CLogger instance = null;
	
	private static Logger logger = null;
	private static FileHandler handler = null;
	
	private CLogger(Context context) {
		
		boolean streamOpen = false;
		InputStream inputStream = null;
		
		IConfigManager config = ConfigManager.getInstance(context);
		
		String fileDir = "/data/data/com.ralvovex.android.spritezero/log";
		
		try {
			File dir = new File(fileDir);
			if (!dir.exists()) {
				try {
					dir.mkdir();
				} catch (Exception e) {
					System.err.println("Can't create directory " + fileDir);
					return;
				}
			}
			
			logger = Logger.getLogger("com.ralvovex.android.spritezero");
			
			// With log_debug true the level is FINE and logDebug output is written; otherwise the
			// level is INFO, which drops every logDebug record while logInfo and logError still
			// pass.
			if (config.getBool("log_debug") == true) {
				logger.setLevel(Level.FINE);
			}
			else {
				logger.setLevel(Level.INFO);
			}
			
			int maxFileSize = config.getInt("log_max_file_size_bytes");
			int maxNumFiles = config.getInt("log_max_num_files");
			
			// The %g in the pattern becomes the generation number, so with a log_max_num_files of
			// 3 the handler rotates across tracking.0.log to tracking.2.log whenever a file
			// reaches log_max_file_size_bytes; the final true appends to files that already exist.
			handler = new FileHandler(fileDir + "/tracking.%g.log" , maxFileSize, maxNumFiles, true);
			
			CFormatter formatter = new CFormatter();
			handler.setFormatter(formatter);
			
			logger.addHandler(handler);
		}
		catch (Exception e) {
			System.err.println("Exception closing stream - " + e);
		}
		finally {
			if (streamOpen) {
				try {
					inputStream.close();
				} catch (Exception e) {
					System.err.println("Exception closing stream - " + e);
				}
			}
		}
	}
	
	/**
	 * The method is synchronized so that two threads cannot both build an instance, which would
	 * add a second handler to the same named logger and duplicate every line; only the context
	 * from the first call is used.
	 */
	public static synchronized CLogger getInstance(Context context) {
		if (instance == null) {
			instance = new CLogger(context);
		}
		return instance;
	}

	@Override
	public void logDebug(String message) {
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		
		// Index 3 counts frames from the innermost call, so which method is named depends on the
		// runtime and logging frames above the caller, and wrapping these calls in another helper
		// shifts it further out; the result reads like com.x.Foo.bar()  [text].
		String fnName = stackTrace[3].getClassName() + "." + stackTrace[3].getMethodName() + "()";
		logger.log(Level.FINE, fnName + "  [" + message + "]");
	}
	
	@Override
	public void logDebug(String message, Throwable t) {
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		
		String fnName = stackTrace[3].getClassName() + "." + stackTrace[3].getMethodName() + "()";
		logger.log(Level.FINE, fnName + "  [" + message + "]", t);
	}

	@Override
	public void logError(String message) {
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		
		String fnName = stackTrace[3].getClassName() + "." + stackTrace[3].getMethodName() + "()";
		logger.log(Level.SEVERE, fnName + "  [" + message + "]");
	}
	
	@Override
	public void logError(String message, Throwable t) {
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		
		String fnName = stackTrace[3].getClassName() + "." + stackTrace[3].getMethodName() + "()";
		logger.log(Level.SEVERE, fnName + "  [" + message + "]", t);
	}

	@Override
	public void logInfo(String message) {
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		
		String fnName = stackTrace[3].getClassName() + "." + stackTrace[3].getMethodName() + "()";
		logger.log(Level.INFO, fnName + "  [" + message + "]");
	}
	
	@Override
	public void logInfo(String message, Throwable t) {
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		
		String fnName = stackTrace[3].getClassName() + "." + stackTrace[3].getMethodName() + "()";
		logger.log(Level.INFO, fnName + "  [" + message + "]", t);
	}
	
}
