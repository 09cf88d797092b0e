/*
 * doInBackground stores the URL and an error code in fields and returns null on failure.
 * onPostExecute then calls onError with them and replaces the null with the empty info, so
 * onMetadataLoaded is called in every case.
 */
package com.CalviZa.sansinternet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's Shoutcast status page, /7.html on the stream's host and port. Its
 * listener gets the status, or on failure the error with the stream's URL and then
 * ShoutcastInfo.empty(), on the main thread.
 */
public class MetadataFetchTask extends MetadataTask<String, ShoutcastInfo> {
	/**
	 * The station can't be reached.
	 */
	static final int ERROR_UNREACHABLE = -1;
	/**
	 * The station answers with an HTTP error.
	 */
	static final int ERROR_HTTP = -2;
	/**
	 * The page is not a status page.
	 */
	static final int ERROR_NOT_A_STATUS_PAGE = -3;

	interface MetadataListener {
		void onMetadataLoaded(ShoutcastInfo info);

		void onError(String url, int error);
	}

	private final MetadataListener listener;
	private String url;
	private int error;

	MetadataFetchTask(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... urls) {
		url = urls[0];
		HttpURLConnection connection = null;
		try {
			final URL stream = new URL(url);
			connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// Shoutcast answers its status page only to browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				error = ERROR_HTTP;
				return null;
			}
			// The whole page is read into memory and decoded as UTF-8 before parsing.
			final ByteArrayOutputStream page = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				final byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1; )
					page.write(buffer, 0, n);
			}
			return ShoutcastInfo.parse(page.toString("UTF-8"));
		}
		catch (NumberFormatException e) {
			error = ERROR_NOT_A_STATUS_PAGE;
		}
		catch (IOException e) {
			// Connect and read timeouts land here too, since they are IOExceptions.
			error = ERROR_UNREACHABLE;
		}
		finally {
			if (connection != null)
				connection.disconnect();
		}
		return null;
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		if (info == null) {
			listener.onError(url, error);
			info = ShoutcastInfo.empty();
		}
		listener.onMetadataLoaded(info);
	}
}
