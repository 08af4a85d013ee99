/*
 * Signs a string for requests and supplies the public key naming the signer.
 */
package com.ralvovex.android.aws;

public interface ISigner {
	public String sign(String stringToSign);
	public String getPublicSigningKey();
}
