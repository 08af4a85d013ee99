package com.ralvovex.android.common.REST;

public class XMLResponse 
{
    int statusCode = 0;
    String responseBody = null;
    boolean authStatus = false;
    boolean mustUpgrade = false;
    
    /**
	 * @return the status code
	 */
    public int getStatusCode() {
		return statusCode;
	}

	/**
	 * @return the response body
	 */
	public String getResponseBody() {
		return responseBody;
	}

	/**
	 * @param responseCode the status code to set
	 */
	public void setStatusCode(int responseCode) {
		this.statusCode = responseCode;
	}

	/**
	 * @param responseBody the response body to set
	 */
	public void setResponseBody(String responseBody) {
		this.responseBody = responseBody;
	}

	public boolean isAuthStatus() {
		return authStatus;
	}

	public void setAuthStatus(boolean authStatus) {
		this.authStatus = authStatus;
	}

	public boolean isMustUpgrade() {
		return mustUpgrade;
	}

	public void setMustUpgrade(boolean mustUpgrade) {
		this.mustUpgrade = mustUpgrade;
	}
	
	public boolean isAppOffline()
	{
		return (this.getStatusCode() == 503);
	}
}
