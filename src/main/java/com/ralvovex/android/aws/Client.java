/*
 * S3 client that replaces the SDK's request signing with an SQS3Signer built per request. Each
 * signer receives the HTTP method, a resource path derived from bucket and key, and the ISigner
 * given to the constructor.
 */
package com.ralvovex.android.aws;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Request;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.Signer;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.util.SdkHttpUtils;

public class Client
extends AmazonS3Client {
	private ISigner signer;

	public Client(final AWSCredentials awsCredentials, ISigner signer) {
        super(awsCredentials, new ClientConfiguration());
        this.signer = signer;
    }

	@Override
	protected Signer createSigner(
			final Request<?> request,
			final String bucketName,
			final String key,
			final boolean isAdditionalHeadRequestToFindRegion) {
		// The path is "/bucket/" plus the key URL-encoded with slashes kept, e.g. bucket "b" and
		// key "a b/c" give "/b/a%20b/c"; a null bucket or key is simply left out.
		final StringBuilder conversion = new StringBuilder("/");

        if (bucketName != null) {
        	conversion.append(bucketName).append("/");
        }
        if (key != null) {
        	conversion.append(SdkHttpUtils.urlEncode(key, true));
        }

        final String resourcePath = conversion.toString();

        return new SQS3Signer(
                request.getHttpMethod().toString(),
                resourcePath,
                signer);
    }
}
