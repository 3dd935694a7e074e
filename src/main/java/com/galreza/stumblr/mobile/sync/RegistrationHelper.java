/*
 * Checks sign-in or sign-up input locally, posts it as a URL-encoded form to the app server, and
 * on HTTP 200 parses the JSON reply into a DeviceRecord, sets the username on it and passes it to
 * Session.save. register and create follow the same path, and create adds an email field. Each
 * returns a boolean and leaves the outcome in status and message, which callers read through the
 * getters after the call. Network and parse errors are thrown to the caller instead.
 */
package com.galreza.stumblr.mobile.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lorverio.android.util.Strings;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.mobile.db.DeviceRecord;
import com.galreza.stumblr.net.Session;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.xml.sax.SAXException;

public class RegistrationHelper {
	/**
	 * Used with String.matches, which must match the whole name, so a name must be 4 to 20
	 * characters long; abc fails on length and ab cd fails on the space.
	 */
	public static final String PATTERNS_USERNAME = "[a-zA-Z0-9-_]{4,20}";
	public static final String PATTERNS_EMAILADDRESS = "^([a-zA-Z0-9\\-\\.\\_]+)@(([a-zA-Z0-9\\-\\_]+)\\.)+([a-zA-Z0-9\\-\\_]+)$";
	protected StringBuilder builder;
	protected Context context;
	/**
	 * Holds OK, ERROR, or the HTTP status code as text such as 404; a success sets only status, so
	 * message keeps whatever an earlier call left.
	 */
	protected String status;
	protected String message;
	protected SharedPreferences prefs;
	
	public RegistrationHelper(Context context) {
		this.context = context;
		this.prefs = Session.getSettings(context);
	}
	public boolean register(String username, String password) throws ClientProtocolException, IOException, IllegalStateException, SAXException {
		boolean result = false;
		
		// The username is checked before the password, so a bad username reports nullusername even
		// when the password is also missing.
		if ((!Strings.isNull(username)) && username.matches(PATTERNS_USERNAME)) {
			
			if (Strings.isNull(password)) {
				this.status = "ERROR";
				this.message = this.context.getString(R.string.nullpassword);
			}
			else {
				List<NameValuePair> params = new ArrayList<NameValuePair>(3);
				// The server receives the device's Android id as name, alongside the credentials.
				params.add(new BasicNameValuePair("name", Session.getAndroidId()));
				params.add(new BasicNameValuePair("u", username));
				params.add(new BasicNameValuePair("p", password));
				
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
				
				HttpClient httpclient = new DefaultHttpClient();
				
				// The finally shuts down the client's connection manager even when execute or
				// parsing throws, so each call releases its own connections.
				try {
				HttpPost httppost = new HttpPost("http://appserver.example/r/APP_ID_PLACEHOLDER//register");
				httppost.setHeader("User-Agent", Session.getUserAgent());
				httppost.setEntity(entity);
				
				HttpResponse response = httpclient.execute(httppost);
				StatusLine status = response.getStatusLine();
				if (status.getStatusCode() == 200) {
					 ObjectMapper mapper = new ObjectMapper();
					 // Unknown fields in the reply are ignored rather than failing the parse, so
					 // extra fields from the server do not turn a 200 into an exception.
					 mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
					 
					 // populate the DAO
					 DeviceRecord device = mapper.readValue(response.getEntity().getContent(), DeviceRecord.class);
					 // The stored username comes from the request, not from the reply.
					 device.setUsername(username);
					 Session.save(this.context, mapper, device);
					 this.status = "OK";
					 result = true;
				}
				else {
					// Any code other than 200, including other 2xx codes, counts as a failure and
					// returns false, with the reason phrase as the message.
					this.status = String.valueOf(status.getStatusCode());
					this.message = status.getReasonPhrase();
					Log.d("register failed", status.toString());
				}
				} finally {
					httpclient.getConnectionManager().shutdown();
				}
				
			}
			
		}
		else {
			this.status = "ERROR";
			this.message = this.context.getString(R.string.nullusername);
		}
		return result;
	}
	public String getStatus() {
		return this.status;
	}
	public String getMessage() {
		return this.message;
	}
	/**
	 * Reads the first Stumblr.message header and falls back to a fixed text when the response has
	 * none.
	 */
	public String getMessage(HttpResponse response) 
	{
	    String resultString = null;
	    Header messages = response.getFirstHeader("Stumblr.message");
	    if (messages == null)
	    {
	        resultString = "Unable to process request.";
	    }
	    else 
	    {
	        resultString = messages.getValue();
	    }

	    return resultString;
	}

	public boolean create(String username, String password, String emailAddress) throws ClientProtocolException, IOException, IllegalStateException, SAXException {
		boolean result = false;
		
		if ((!Strings.isNull(username)) && username.matches(PATTERNS_USERNAME)) {
			
			if (Strings.isNull(password)) {
				this.status = "ERROR";
				this.message = this.context.getString(R.string.nullpassword);
			}
			else if ((!Strings.isNull(emailAddress)) && emailAddress.matches(PATTERNS_EMAILADDRESS)) {
				List<NameValuePair> params = new ArrayList<NameValuePair>(4);
				params.add(new BasicNameValuePair("name", Session.getAndroidId()));
				params.add(new BasicNameValuePair("u", username));
				params.add(new BasicNameValuePair("p", password));
				params.add(new BasicNameValuePair("e", emailAddress));
				
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
				
				HttpClient httpclient = new DefaultHttpClient();
				
				try {
				// Same request flow as register, but posted to the create path with the extra e
				// field.
				HttpPost httppost = new HttpPost("http://appserver.example/r/APP_ID_PLACEHOLDER//create");
				httppost.setHeader("User-Agent", Session.getUserAgent());
				httppost.setEntity(entity);
				
				HttpResponse response = httpclient.execute(httppost);
				StatusLine status = response.getStatusLine();
				if (status.getStatusCode() == 200) {
					 ObjectMapper mapper = new ObjectMapper();
					 mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
					 
					 // populate the DAO
					 DeviceRecord device = mapper.readValue(response.getEntity().getContent(), DeviceRecord.class);
					 device.setUsername(username);
					 Session.save(context, mapper, device);
					 this.status = "OK";
					 result = true;
				}
				else {
					this.status = String.valueOf(status.getStatusCode());
					this.message = status.getReasonPhrase();
					Log.d("register failed", status.toString());
				}
				} finally {
					httpclient.getConnectionManager().shutdown();
				}
				
			}
			else {
				this.status = "ERROR";
				this.message = this.context.getString(R.string.nullemail);
			}
			
		}
		else {
			this.status = "ERROR";
			this.message = this.context.getString(R.string.nullusername);
		}
		return result;
	}

}
