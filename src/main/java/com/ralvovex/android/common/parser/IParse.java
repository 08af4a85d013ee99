/*
 * Contract for turning an XML string into a single result of type TResult.
 */
package com.ralvovex.android.common.parser;

public interface IParse<TResult> {
	TResult parse(String xml);
}
