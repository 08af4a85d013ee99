/*
 * Uploads and downloads S3 files through one lazily created Client, reporting each outcome as a
 * boolean and each error through the logger. getClient builds the client on first use from
 * credentials whose access key comes from the signer and whose secret is empty, and points it at a
 * configured endpoint when one is set. Downloads stream into a ".part" file that is synced and
 * then renamed over the target.
 */
package com.ralvovex.android.aws;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.S3Object;
import com.ralvovex.android.common.logging.ILogger;
import com.ralvovex.android.spritezero.utility.config.ConfigManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Utility {
	private ILogger logger = null;
	private ISigner signer = null;
	AmazonS3 s3Client = null;
	AWSCredentials credentials = null;

	public Utility(ILogger log, ISigner sign) {
		logger = log;
		signer = sign;
	}

	/**
	 * Returns true only when putObject completes without throwing; any exception is logged and
	 * yields false, as does a missing client.
	 */
	public boolean putFile(
		final String bucket,
		final String key,
		final File file) {
		boolean result = false;
		final AmazonS3 client = getClient();
		if (client != null) {
			try {
				client.putObject(bucket, key, file);
				result = true;
			} catch(Exception ex) {
				logger.logError("Unable put file:  " + ex.getMessage());
			}
		}

		return result;
	}

	public boolean getFile(
			final String bucket,
			final String key,
			final String destFile) {
		boolean result = false;
		final AmazonS3 client = getClient();
		if (client != null) {
			S3Object obj = null;
			BufferedInputStream in = null;
			File file = null;
			File tmpFile = null;
			File dbDirectory = null;
			FileOutputStream fos = null;
			try {
				obj = client.getObject(bucket, key);
				in = new BufferedInputStream(obj.getObjectContent());
				file = new File(destFile);
				dbDirectory = new File(file.getParentFile().getAbsolutePath());
				// Parent directories are created only when the target is absent; a destFile with
				// no parent directory makes getParentFile null and ends in the catch with false.
				if (!file.exists()) dbDirectory.mkdirs();
				file.createNewFile();
				// Data goes to a temporary file that replaces the target only once complete.
				tmpFile = new File(destFile + ".part");
				fos = new FileOutputStream(tmpFile);

				int countBytesRead;
				byte[] buffer = new byte[1024];
				while ((countBytesRead = in.read(buffer)) != -1) {
					fos.write(buffer, 0, countBytesRead);
				}
				// Synced before closing so the data is on disk before the rename makes it visible
				// under the target name.
				fos.getFD().sync();
				fos.close();
				// Nulled so the finally block does not sync and close the stream a second time.
				fos = null;
				if (!tmpFile.renameTo(file)) throw new IOException("Unable to replace " + destFile);
				result = true;
			} catch (Exception ex) {
				logger.logError("Exception", ex);
				// On any failure the partial file is deleted and the target keeps what it held
				// before, which may be the empty file made by createNewFile.
				if (tmpFile != null) tmpFile.delete();
			} finally {
				try {
					if (fos != null) {
						fos.getFD().sync();
						fos.close();
					}
					if (in != null) in.close();
                } catch (Exception ex) {
                    logger.logError("Exception closing streams", ex);
                }
            }
		}

		return result;
	}

	private AmazonS3 getClient() {
		if (s3Client == null) {
			// The empty secret is enough because Client signs through the ISigner rather than with
			// these credentials.
			credentials = new BasicAWSCredentials(
				signer.getPublicSigningKey(),
				"");
			if (credentials != null) {
				s3Client = new Client(credentials, signer);
				// Sprite.config's s3_endpoint (read by the app before any S3 call) replaces Amazon's, path-style.
				String endpoint = ConfigManager.getInstance(null).getString("s3_endpoint");
				if (endpoint != null) {
					s3Client.setEndpoint(endpoint);
					s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
				}
			}
		}

		return s3Client;
	}
}
