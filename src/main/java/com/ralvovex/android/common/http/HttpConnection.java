/*
 * Wraps one HttpURLConnection in a chained-call style: setTarget parses and stores the URL, and
 * any later call opens the connection from it the first time it is needed. Timeouts, content type
 * and the request method must be set before post or a response read, since HttpURLConnection
 * rejects request changes once it has connected. getResponseCode or getResponseBody sends the
 * request and reads the reply, and close disconnects. setTarget has to come first because opening
 * reads the stored URL.
 */
package com.ralvovex.android.common.http;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpConnection {
    /**
     * Null until the first call that needs it; isConnected only reports whether this object
     * exists, not whether a network connection is open.
     */
    private HttpURLConnection connection = null;
    private URL target = null;

    public HttpConnection() {

    }

    public HttpConnection setTarget(String t) throws MalformedURLException {
        // Calling this again after the connection was opened does not change it, because
        // openConnection runs only while connection is null.
        target = new URL(t);

        return this;
    }

    private void openConnection() throws IOException {
        // An http or https URL yields an HttpURLConnection; other protocols make this cast throw
        // ClassCastException.
        connection = (HttpURLConnection) target.openConnection();
    }

    public HttpConnection setConnectionTimeOut(int t) throws IOException {
        if (isConnected() == false) {
            openConnection();
        }

        // Milliseconds; 0 means wait without limit.
        connection.setConnectTimeout(t);

        return this;
    }

    public HttpConnection setRequestTimeOut(int t) throws IOException {
        if (isConnected() == false) {
            openConnection();
        }

        connection.setReadTimeout(t);

        return this;
    }

    private boolean isConnected() {
        return (connection == null) ? false : true;
    }

    public HttpConnection setContentType(String t) throws IOException {
        if (isConnected() == false) {
            openConnection();
        }

        connection.setRequestProperty("Content-Type", t);

        return this;
    }
    
    public HttpConnection post(String content) throws IOException {
        if (isConnected() == false) {
            openConnection();
        }
        
        // setDoOutput must precede getOutputStream, which connects and sends the headers, so every
        // setter has to be called before post.
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        
        DataOutputStream output = new DataOutputStream(connection.getOutputStream());
        // getBytes with no charset uses the platform default, whatever charset the Content-Type
        // header names.
        output.write(content.getBytes());        
        if (null != output) {
            output.flush();
            output.close();
        }
        
        return this;
    }
    
    public HttpConnection get() throws IOException {
        if (isConnected() == false) {
            openConnection();
        }
        
        // Setting the method does not connect; the request goes out when the response code or body
        // is first read.
        connection.setRequestMethod("GET");
        
        return this;
    }
    
    public int getResponseCode() throws IOException {
        if (isConnected() == false) {
            openConnection();
        }
        
        // Connects if needed and returns -1 when the reply is not valid HTTP.
        return connection.getResponseCode();
    }
    
    public String getResponseBody() throws IOException {
    	return getResponseBody("UTF-8");
    }
    
    public String getResponseBody(String encoding) throws IOException {
        if (isConnected() == false) {
            openConnection();
        }
        
        // Characters are read 8192 at a time, so a 20000-character body arrives as 8192, 8192 and
        // 3616.
        char [] buffer = new char[8192];
        int	bytesRead = 0;
        Reader isr = null;
        String strRet = "";
        StringBuilder sb = new StringBuilder();
        
        // The cast assumes getContent returns a stream for this response type; an error status's
        // body comes from the error stream, since getContent throws for it.
        InputStream content = connection.getResponseCode() >= 400 ? connection.getErrorStream() : (InputStream)connection.getContent();
        
    	// getErrorStream is null when an error reply has no body, and the method then returns an
    	// empty string.
    	if (null != content) {
	        isr = new InputStreamReader(content, encoding);
	        
	    	while ((bytesRead = isr.read(buffer)) != -1) {
	    		sb.append(buffer, 0, bytesRead);
	    	}
    	}
        
        strRet = sb.toString();
        
        return strRet;
    }
    
    public String getResponseHeader(String name) {
    	return connection.getHeaderField(name);
    }
    
    public void close() {
        if (true == isConnected()) {
            // disconnect may close the socket instead of keeping it for reuse by later
            // connections.
            connection.disconnect();
        }
    }
}
