/*
 * Supplies the values Client appends to request URLs; the identifier is hashed.
 */
package com.ralvovex.android.common.REST;

public interface ISecurityProvider
{
	String getUniqueClientIdentifier();
	String getPublicKey();
	String getVersionName();
}
