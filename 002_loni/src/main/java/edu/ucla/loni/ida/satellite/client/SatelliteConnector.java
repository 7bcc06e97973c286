/*
 * Sends form-encoded POST requests to the Satellite service and returns the response stream once a
 * leading status code shows success. Each call builds the query string from paired name and value
 * arrays, puts the user's email plus either a password or a key (and any series IDs) in the body,
 * sets up the connection, then reads an int status. The credentials from the constructor are
 * shared by every request. Callers must read the returned stream in the order the server writes it
 * and must close it.
 */
package edu.ucla.loni.ida.satellite.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * This connects with the Satellite service.
 */
public class SatelliteConnector implements X509TrustManager {
	
	private String _idaSatelliteUrl;
	private String _userEmail;
	private String _userPassword;
	/**
	 * Sent only when _userPassword is null; the password constructor leaves it at 0.
	 */
	private long _userKey;
	
	public SatelliteConnector(String idaSatelliteUrl, String userEmail, 
			String userPassword) {
		
		_idaSatelliteUrl = idaSatelliteUrl;
		_userEmail = userEmail;
		_userPassword = userPassword;
		// 0 indicates no user key
		_userKey = 0;
		
	}

	public SatelliteConnector(String idaSatelliteUrl, String userEmail, 
			long userKey) {
		
		_idaSatelliteUrl = idaSatelliteUrl;
		_userEmail = userEmail;
		_userPassword = null;
		_userKey = userKey;
		
	}

	/**
	 * Same request with no series IDs in the body.
	 */
	public DataInputStream getResponse(String[] paramNames, String[] 
			paramValues) throws BadPasswordException, IOException {
		
		return getResponse(paramNames, paramValues, new int[0]);
		
	}

	public DataInputStream getResponse(String[] paramNames, String[] 
			paramValues, int[] seriesIds) throws BadPasswordException, 
			IOException {
		
		// Checked case-insensitively before any connection opens, so an "http" URL fails with no
		// network traffic.
		if (!_idaSatelliteUrl.toLowerCase().startsWith("https")) {
			String msg = "Must be https:  " + _idaSatelliteUrl;
			throw new IOException(msg);
		}
		StringBuffer urlBuffer = new StringBuffer(_idaSatelliteUrl);
		String delim = "?";
		// paramValues must be at least as long as paramNames. The first pair gets "?" and later
		// ones "&", so type=getLisaIds and seriesId=7 yield "url?type=getLisaIds&seriesId=7".
		for (int i = 0; i < paramNames.length; i++) {
			urlBuffer.append(delim + paramNames[i]);
			urlBuffer.append("=" + _encode(paramValues[i]));
			delim = "&";
		}

		// A non-null password takes precedence over the key. Series IDs repeat one parameter name,
		// so {3, 5} appends "&seriesId=3&seriesId=5".
		StringBuffer buffer = new StringBuffer();
		buffer.append(RequestParams.USER_EMAIL + "=" + _encode(_userEmail));
		if (_userPassword != null) {
			buffer.append("&" + RequestParams.USER_PWD + "=" 
				+ _encode(_userPassword));
		} else {
			buffer.append("&" + RequestParams.USER_KEY + "=" + _userKey);
		}
		for (int i = 0; i < seriesIds.length; i++) {
			buffer.append("&" + RequestParams.SERIES_ID + "=" + seriesIds[i]);
		}
		
		URL url = new URL(urlBuffer.toString());
		URLConnection conn = url.openConnection();
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setUseCaches(false);
		conn.setDefaultUseCaches(false);
		conn.setRequestProperty("Content-Type", 
				"application/x-www-form-urlencoded");
		conn.setRequestProperty("Content-Length", buffer.length() + "");
		
		// Must come before connect(), since a socket factory only affects connections not yet
		// opened.
		_setHttps(conn);
		
		conn.connect();
		DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
		dos.write(buffer.toString().getBytes());
		dos.flush();
		dos.close();

		DataInputStream dis = new DataInputStream(conn.getInputStream());
		// 0 is success, 1 a bad password, 2 a bad user key.
		int returnCode = dis.readInt();
		// Any nonzero code closes the stream before throwing, so only a successful call hands an
		// open stream to the caller.
		if (returnCode != 0) {
			dis.close();
		}
		if (returnCode == 1) {
			throw new BadPasswordException("Invalid user/password");
		} else if (returnCode == 2) {
			throw new BadPasswordException("Invalid user/key");
		} else if (returnCode != 0) {
			throw new IOException("Server error");
		}
		return dis;

	}

	///////////////////////////////////////////////////////////////////////////
	// For X509TrustManager
	///////////////////////////////////////////////////////////////////////////
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
		// Nothing to do
	}
	
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
		// Nothing to do
	}
	
	public X509Certificate[] getAcceptedIssuers() {
		return null;
	}
	//---------- End X509TrustManager ----------

	private String _encode(String value) {
		// A null value becomes empty; if UTF-8 encoding throws, the raw value is sent unchanged.
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}

	private void _setHttps(URLConnection con) throws IOException {
		// If the connection offers "setSSLSocketFactory(SSLSocketFactory)", 
		// supply it an SSL socket factory that uses the platform's default 
		// trust managers.
		Method setMethod = null;
		// Matches by name alone; if several methods share the name, the last one found wins.
		Method[] methods = con.getClass().getMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals("setSSLSocketFactory")) {
				setMethod = methods[i];
			}
		}
		if (setMethod != null) {
			try {
				// Null trust managers make SSLContext.init fall back to the platform defaults.
				TrustManager[] managers = null;
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, managers, null);
				SSLSocketFactory factory = context.getSocketFactory();
				Object[] args = new Object[] {
						factory
					};
				setMethod.invoke(con, args);
			} catch (Exception e) {
				String msg = "Unable to get connection to servlet.";
				IOException ioException = new IOException(msg);
				ioException.initCause(e);
				throw ioException;
			}
		}
	}

}
