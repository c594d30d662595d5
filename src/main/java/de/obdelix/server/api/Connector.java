/*
 * Fetches server text for a path, with an optional request body.
 */
package de.obdelix.server.api;

public interface Connector {
	
	public String getString(String path) throws Exception;

	public void setBody(String string);

}
