/*
 * Immutable holder of three values of independent types, set once in the constructor and read
 * through public final fields.
 */
package com.ralvovex.android.common.tuple;

public class Tuple3<T1, T2, T3> {

	public final T1 Item1;
	public final T2 Item2;
	public final T3 Item3;

	public Tuple3(T1 item1, T2 item2, T3 item3) {
		this.Item1 = item1;
		this.Item2 = item2;
		this.Item3 = item3;
	}
}
