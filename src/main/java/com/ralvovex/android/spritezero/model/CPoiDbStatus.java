/*
 * Holds three strings about a point-of-interest database: a status, an Amazon bucket name and a
 * file name, each null until set.
 */
package com.ralvovex.android.spritezero.model;

public class CPoiDbStatus {

	private String _status;
	private String _amazonBucket;
	private String _fileName;

	public String getStatus() {
		return _status;
	}

	public void setStatus(String status) {
		_status = status;
	}

	public String getAmazonBucket() {
		return _amazonBucket;
	}

	public void setAmazonBucket(String amazonBucket) {
		_amazonBucket = amazonBucket;
	}

	public String getFileName() {
		return _fileName;
	}

	public void setFileName(String fileName) {
		_fileName = fileName;
	}
}
