/*
 * Formats java.util.logging records as one line holding a slash-dated timestamp, a level word and
 * the raw message, followed by the full stack trace when the record carries a throwable. format
 * chooses the level word by comparing the record's level with the standard levels, and passes any
 * throwable to the private helper, which prints the trace into a string buffer.
 */
package com.ralvovex.android.spritezero.utility.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

public class CFormatter extends SimpleFormatter {
	
    @Override
    public String format(LogRecord record) {
        Date date = new Date(record.getMillis());
        // A new SimpleDateFormat is built on each call because that class is not thread-safe and
        // must not be shared between threads that log at the same time.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd - HH.mm.ss");
        String timeStamp = formatter.format(date);
        
        // Levels other than the seven tested below, such as ALL, OFF or a custom level, leave this
        // null, and the line then shows the word null.
        String logLevel = null;
        
        if (record.getLevel() == Level.SEVERE) {
        	logLevel = "ERROR";
        }
        else if (record.getLevel() == Level.WARNING) {
        	logLevel = "ERROR";
        }
        else if (record.getLevel() == Level.INFO) {
        	logLevel = "INFO";
        }
        else if (record.getLevel() == Level.CONFIG) {
        	logLevel = "CONFIG";
        }
        else if (record.getLevel() == Level.FINE) {
        	logLevel = "DEBUG";
        }
        else if (record.getLevel() == Level.FINER) {
        	logLevel = "DEBUG";
        }
        else if (record.getLevel() == Level.FINEST) {
        	logLevel = "DEBUG";
        }

        // Don't display stack trace where there is none.
        if (record.getThrown() != null) {
        	return timeStamp + " " + logLevel + " " + record.getMessage() + "\n" + getThrowableStackTraceAsString(record.getThrown());
        }
        else {
        	return timeStamp + " " + logLevel + " " + record.getMessage() + "\n";
        }
    }

    private String getThrowableStackTraceAsString(Throwable t) {
    	StringWriter sw = new StringWriter();
    	PrintWriter pw = new PrintWriter(sw);
    	t.printStackTrace(pw);
    	return sw.toString();
    }
	
}
