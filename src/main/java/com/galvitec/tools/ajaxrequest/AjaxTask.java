/*
 * Runs an HTTP request on a background thread and passes the response text, paired with a
 * caller-supplied string, to TOTAjaxRequest.callAjaxResponse. execute starts the thread. request
 * splits the URL at "?", connects to the part before it and writes any query text as the request
 * body. It reads the reply through convertStreamToString. Failures and empty replies become
 * JSON-shaped strings with status 0 and an errmsg code.
 */
package com.galvitec.tools.ajaxrequest;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class AjaxTask {

	private final static int DEFAULT_READ_TIMEOUT = 0; // Means there is no timeout
	private final static int DEFAULT_CONNECTION_TIMEOUT = 2000; // 2 seconds
	/**
	 * Selects POST when equal to 1 and GET otherwise; an uninitialised static int starts at 0.
	 */
	private static int METHOD_POST;

	public void execute(final String url, final String func){
	       Thread t = new Thread(new Runnable() {
			@Override public void run() {
	        	   ArrayList<StringBuilder> newArr = new ArrayList<StringBuilder>();
	        	   // The callback array holds the response at index 0 and func at index 1, e.g.
	        	   // ["{...}", "onLoad"].
	        	   newArr.add(AjaxTask.request(url));
	        	   
	        	   newArr.add(new StringBuilder(func));
	        	   
	        	   StringBuilder[] result = newArr.toArray(new StringBuilder[0]);
	        	   
				TOTAjaxRequest.callAjaxResponse(result);
			}
		});
		t.start();
	}
	
	
	/**
	 * readLine drops line terminators, so lines are joined with nothing between them: "a\nb"
	 * becomes "ab".
	 */
	public static StringBuilder convertStreamToString(InputStream is)
	        throws Exception {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(
	            is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    while ((line = reader.readLine()) != null) {
	        sb.append(line);
	    }
	       is.close();
	    return sb;
	}   
	

    static StringBuilder request(String url) {

    	StringBuilder response = new StringBuilder("");
        
        
        URL requestURL = null;
        try {
        	
        	String params = "";
        	String [] url_parts = url.split("\\?");
        	requestURL = new URL(url_parts[0]);
        	if(url_parts.length>1){
            	for (int i = 1; i < url_parts.length; i++) {
            		params = params +(params!=""?"?":"")+url_parts[i];
            	}
        	}

    		Log.d("", "HERE=>"+url);
        	
    		HttpURLConnection urlConnection = null;
            try {
            	urlConnection = (HttpURLConnection) requestURL.openConnection();
        		
            	if(METHOD_POST == 1){
            		urlConnection.setRequestMethod("POST");
            	}
            	else{
            		urlConnection.setRequestMethod("GET");
            	}
            	urlConnection.setDoOutput(true);
            	urlConnection.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
            	urlConnection.setReadTimeout(DEFAULT_READ_TIMEOUT);

            	// A body is written, UTF-8 encoded, only when the URL carried query text.
            	if(params != null && !params.equals("")){
                Log.d("", "PARAMS:"+params);

                	OutputStream os = urlConnection.getOutputStream();
                	BufferedWriter writer = new BufferedWriter(
                	        new OutputStreamWriter(os, "UTF-8"));
                	writer.write(params);
                	writer.flush();
                	writer.close();
                	os.close();
            	}            	
            	
            	urlConnection.connect();
            	response = convertStreamToString(urlConnection.getInputStream());
            	urlConnection.disconnect();
            	
            } catch (IOException e) {
            	// I/O failures are reported as code 0x1, and any other exception as 0x2.
            	response = new StringBuilder("{\"status\":0,\"errmsg\":\"Check your connection (0x1)\"}");
        	} catch (Exception e) {
            	response = new StringBuilder("{\"status\":0,\"errmsg\":\"Check your connection (0x2)\"}");
			} finally {
            	urlConnection.disconnect();
            }
        } catch (MalformedURLException e) {
        	// A base URL that cannot be parsed is reported as code 0x3.
        	response = new StringBuilder("{\"status\":0,\"errmsg\":\"Error on url (0x3)\"}");
		}

		Log.d("", "content =>"+response);
        // A reply with no body is reported as code 0x4.
        if(response.length()==0){
        	response = new StringBuilder("{\"status\":0,\"errmsg\":\"No data received (0x4)\"}");
        }
        return response;
    }
	

}
