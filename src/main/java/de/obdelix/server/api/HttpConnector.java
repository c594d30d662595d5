/*
 * Sends requests to a server over HTTP and returns the response text. The base address comes from
 * a system property, falling back to a built-in default, and the relative path is appended after a
 * slash. A body set through setBody is kept and sent with every later request. The Session
 * supplies the cookie and records failures.
 */
package de.obdelix.server.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import java.net.HttpURLConnection;

public class HttpConnector implements Connector {
	
	private static final String URL = "https://secure.service.example/data";

	/** System property that points the connector at another server; the constant above is the default. */
	public static final String URL_PROPERTY = "sportii.clubserver.url";

	/**
	 * Shared session; its sessionId is sent as a cookie, and its connectionOk flag is cleared when
	 * a request fails.
	 */
	Session mySession;

	String body;

	public HttpConnector(Session mySession) {

		this.mySession = mySession;
	}

	public void setBody(String string) {
		body = string;
	}
	
	/**
	 * Joins the lines with newlines and no trailing one; returns null when the request failed and
	 * an empty string for an empty response.
	 */
	@Override
	public String getString(String client) throws Exception {

		ArrayList<String> result = executeHttpGet(client);
		String toReturn = null;
		if (result != null) {
			StringWriter stringWriter = new StringWriter();

			for (Iterator<String> iterator = result.iterator(); iterator.hasNext();) {
				String string = iterator.next();
				stringWriter.append(string);
				if (iterator.hasNext()) {
					stringWriter.append("\n");
				}
			}
			toReturn = stringWriter.toString();
		}
		return toReturn;
	}

	/**
	 * Always sends a POST, even without a body, and does not follow redirects. Any Throwable,
	 * including an error status that makes getInputStream throw, marks the session as not
	 * connected and yields null rather than an empty list.
	 */
	public ArrayList<String> executeHttpGet(String relativeURL) throws Exception {

		ArrayList<String> result = new ArrayList<String>();
		BufferedReader in = null;

		try {

			String url = System.getProperty(URL_PROPERTY, URL);
			System.out.println(">>>> "+url+"/" + relativeURL);

			HttpURLConnection connection = (HttpURLConnection) new URL(url + "/" + relativeURL).openConnection();
			connection.setDoOutput(true);
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("charset", "utf-8");
			connection.setUseCaches(false);
			if (mySession.sessionId != null) {
				connection.setRequestProperty("Cookie", "SessionID=" + mySession.sessionId + ";");
			}
			// The body is written as UTF-8 with a JSON content type; without a body the request
			// carries none.
			if (body != null) {
				connection.setRequestProperty("Content-Type", "application/json");
				byte[] infoBytes = body.toString().getBytes("UTF-8");
				connection.getOutputStream().write(infoBytes);
			}

			in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));

			String inputLine;

			while ((inputLine = in.readLine()) != null) {
				result.add(inputLine);
			}
		}
		catch (Throwable e) {
			mySession.connectionOk = false;
			result = null;
		}
		finally {
			// Errors while closing are ignored so they cannot replace the result.
			if (in != null) {
				try {
					in.close();
				}
				catch (IOException e) {
				}
			}
		}
		return result;

	}

}
