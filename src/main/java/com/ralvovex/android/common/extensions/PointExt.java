/*
 * Tests whether two points lie within given distances on each axis.
 */
package com.ralvovex.android.common.extensions;

import android.graphics.Point;

public class PointExt {

	public static boolean Within(Point start, Point end, int x, int y) {
		// The comparison is strict: (0,0) and (3,4) with x=3 fail, because 3 is not below 3.
		return (Math.abs(start.x - end.x) < x) && (Math.abs(start.y - end.y) < y);
	}
}
