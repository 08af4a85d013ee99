/*
 * Signs an AWS SDK request in the S3 version-2 header style. The HTTP verb and resource path are
 * fixed at construction, and the ISigner supplies both the key and the signature.
 */
package com.ralvovex.android.aws;

import com.amazonaws.SignableRequest;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.Signer;
import com.amazonaws.services.s3.internal.RestUtils;
import com.amazonaws.services.s3.internal.ServiceUtils;

import java.util.Date;

/**
 * S3 (signature version 2) signer that has the string to sign signed by an ISigner.
 */
public class SQS3Signer implements Signer {
	private final String _httpVerb;
	private final String _resourcePath;
	private final ISigner _signer;

	public SQS3Signer(String httpVerb, String resourcePath, ISigner signer) {
		_httpVerb = httpVerb;
		_resourcePath = resourcePath;
		_signer = signer;
	}

	@Override
	public void sign(SignableRequest<?> request, AWSCredentials credentials) {
		// The Date header is added before the canonical string is built, so the timestamp becomes
		// part of what gets signed.
		request.addHeader("Date", ServiceUtils.formatRfc822Date(new Date()));
		String stringToSign = RestUtils.makeS3CanonicalString(_httpVerb, _resourcePath, request, null);
		// The header value is "AWS ", then the signer's public signing key, a colon, and its
		// signature of the canonical string.
		request.addHeader("Authorization", "AWS " + _signer.getPublicSigningKey() + ":" + _signer.sign(stringToSign));
	}
}
