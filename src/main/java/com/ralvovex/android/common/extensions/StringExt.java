/*
 * Static string helpers: a null-or-blank test, and int-to-"#RRGGBB" color text with alpha dropped,
 * so 0xFF336699 gives "#336699".
 */
package com.ralvovex.android.common.extensions;

public class StringExt {

	public static boolean IsNullOrWhiteSpace(String value) {
		return value == null || value.trim().length() == 0;
	}

	public static String ToRgbString(int color) {
		return String.format("#%06X", color & 0xFFFFFF);
	}
}
