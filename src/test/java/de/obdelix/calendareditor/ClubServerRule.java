package de.obdelix.calendareditor;

import com.sun.net.httpserver.HttpServer;

import de.obdelix.server.api.HttpConnector;

import org.junit.rules.ExternalResource;

import stubserver.ClubServer;

/** Starts the club server stand-in on a free port for each test and points the club connector at it. */
public class ClubServerRule extends ExternalResource {
	public HttpServer server;

	@Override
	protected void before() throws Exception {
		server = ClubServer.start(0);
		System.setProperty(HttpConnector.URL_PROPERTY, ClubServer.baseUrl(server));
	}

	@Override
	protected void after() {
		System.clearProperty(HttpConnector.URL_PROPERTY);
		server.stop(0);
	}
}
