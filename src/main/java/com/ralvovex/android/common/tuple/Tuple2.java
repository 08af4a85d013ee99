/*
 * Pair of two values, both fixed at construction in final public fields.
 */
package com.ralvovex.android.common.tuple;

public class Tuple2<T1, T2> {

	public final T1 Item1;
	public final T2 Item2;

	public Tuple2(T1 item1, T2 item2) {
		this.Item1 = item1;
		this.Item2 = item2;		
	}
}
