package com.CalviZa.sansinternet;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * An HTTP server on 127.0.0.1 that stands in for the hosts the app names: it is set as the JVM's
 * HTTP proxy, so every http:// request of the app comes here with its full URL.
 */
class LocalServer implements AutoCloseable {
	private final HttpServer server;
	private final Map<String, String[]> answers = new HashMap<>();
	private volatile int delayMs;

	LocalServer() throws IOException {
		// Port 0 takes any free port, which is read back below for the proxy setting.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try {
				// Runs on the server thread for each request, so a delay holds back the response
				// and not the test thread; delayMs is volatile because delay sets it from the test
				// thread.
				Thread.sleep(delayMs);
			}
			catch (InterruptedException e) {
				return;
			}
			String[] answer = answers.get(exchange.getRequestURI().toString());
			byte[] body = answer != null ? answer[2].getBytes("UTF-8") : new byte[0];
			if (answer != null)
				exchange.getResponseHeaders().set("Content-Type", answer[1]);
			// An unknown URL gets 404; a length of -1 tells HttpServer there is no body, whereas 0
			// would mean chunked.
			exchange.sendResponseHeaders(answer != null ? Integer.parseInt(answer[0]) : 404, body.length > 0 ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	/** Answers the URL with the status, content type and body. */
	LocalServer answer(String url, int status, String contentType, String body) {
		answers.put(url, new String[] {String.valueOf(status), contentType, body});
		return this;
	}

	/** Delays every answer, to leave time for a cancel. */
	LocalServer delay(int ms) {
		delayMs = ms;
		return this;
	}

	/** The URL of a feed's n-th episode: episodeN.mp3 beside the feed. */
	static String episode(String feedUrl, int n) {
		return feedUrl.substring(0, feedUrl.lastIndexOf('/') + 1) + "episode" + n + ".mp3";
	}

	/** A podcast feed of two episodes. */
	LocalServer feed(String url) {
		return answer(url, 200, "application/rss+xml", "<?xml version=\"1.0\"?><rss><channel><title>Feed</title>"
				+ "<item><title>Episode 1</title><description>First</description><enclosure url=\"" + episode(url, 1) + "\" type=\"audio/mpeg\"/></item>"
				+ "<item><title>Episode 2</title><description>Second</description><enclosure url=\"" + episode(url, 2) + "\" type=\"audio/mpeg\"/></item>"
				+ "</channel></rss>");
	}

	@Override
	public void close() {
		// The proxy properties are cleared before the server stops, so later requests stop being
		// routed to this port.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}
}
