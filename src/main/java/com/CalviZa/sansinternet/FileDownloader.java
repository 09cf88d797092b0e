/*
 * onStartCommand runs first on the main thread, and each request then waits its turn for
 * onHandleIntent on the IntentService's single worker thread. A CANCEL is recorded in a concurrent
 * map at once, and the worker checks that map before, during and after a transfer. The body goes
 * to a sibling .part file that is renamed onto the target only when complete. Every outcome goes
 * out through send(), with result() copying the extras receivers use to find the entry.
 */
package com.CalviZa.sansinternet;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a URL over HTTP(S) to a path, one download at a time, refusing the MIME types it is
 * told to. It reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR as local broadcasts,
 * each with the request's AUDIO_CACHE_FILENAME and FROM_URI. A CANCEL acts at once in
 * onStartCommand on the downloads of its URL requested before it, running or queued.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.CalviZa.sansinternet.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.CalviZa.sansinternet.FileDownloader.broadcast.";
	private static final String EXTRA = "com.CalviZa.sansinternet.extra.";

	// The time of the latest cancel of each URL
	private final Map<String, Long> cancels = new ConcurrentHashMap<>();
	private LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A CANCEL with no TIMESTAMP is stamped with the time now.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
			cancels.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
		// The queued CANCEL is ignored by onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(String fromUri, long requested) {
		final Long cancelled = cancels.get(fromUri);
		// Example: a cancel stamped 1000 stops requests stamped 900 or 1000 but not 1100, so a new
		// request for the URL after a cancel still runs; a request with no TIMESTAMP reads as 0
		// and is stopped by any cancel of its URL.
		return cancelled != null && cancelled >= requested;
	}

	@Override
	protected void onHandleIntent(Intent request) {
		if (request == null || ACTION_CANCEL.equals(request.getAction()))
			return;
		final String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
		final String toPath = request.getStringExtra(EXTRA + "TO_PATH");
		final long requested = request.getLongExtra(EXTRA + "TIMESTAMP", 0L);
		final List<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
		final File target = new File(toPath);
		final File part = new File(toPath + ".part");
		if (isCancelled(fromUri, requested)) {
			send(result("CANCELLED", request));
			return;
		}
		// Checked before connecting, so an existing file is left alone unless OVERWRITE is true.
		if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
			send(result("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", toPath + " exists"));
			return;
		}
		send(result("DOWNLOADING", request).putExtra(EXTRA + "TO_PATH", toPath));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			final String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			// Any status other than 200 becomes an IOException, so it ends in the ERROR branch
			// with this message.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + fromUri);
			final String type = connection.getContentType();
			// Only the media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg", so
			// the list entries must be lower case to match.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
				throw new IOException("Refused " + type + " from " + fromUri);
			final long total = connection.getContentLengthLong();
			part.getParentFile().mkdirs();
			long done = 0, lastProgress = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				final byte[] buffer = new byte[16384];
				for (int n; (n = in.read(buffer)) != -1; ) {
					// A cancel stops the copy here; the check after the streams close deletes the
					// partial file and reports CANCELLED.
					if (isCancelled(fromUri, requested))
						break;
					out.write(buffer, 0, n);
					done += n;
					// lastProgress starts at 0, so the first chunk always reports; after that
					// PROGRESS goes out at most every 500 ms, with TOTAL_BYTES -1 when the server
					// sent no length.
					if (System.currentTimeMillis() - lastProgress >= 500) {
						lastProgress = System.currentTimeMillis();
						send(result("PROGRESS", request).putExtra(EXTRA + "PROGRESS_BYTES", done)
								.putExtra(EXTRA + "TOTAL_BYTES", total).putExtra(EXTRA + "TO_PATH", toPath));
					}
				}
			}
			if (isCancelled(fromUri, requested)) {
				part.delete();
				send(result("CANCELLED", request));
				return;
			}
			// The target is never written directly, so it appears only once the whole body is in
			// the .part file.
			if (!part.renameTo(target))
				throw new IOException("Can't write " + toPath);
			send(result("DOWNLOADED", request).putExtra(EXTRA + "TO_PATH", toPath)
					.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false))
					.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT")));
		}
		catch (IOException e) {
			// Runs for every failure, including a refused type or HTTP error, so no .part file is
			// left behind.
			part.delete();
			send(result("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
		}
		finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * The action is the broadcast prefix plus the event name, for example the prefix plus
	 * "DOWNLOADED".
	 */
	private static Intent result(String name, Intent request) {
		final Intent result = new Intent(BROADCAST + name);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
		result.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
		return result;
	}

	private void send(Intent broadcast) {
		broadcastManager.sendBroadcast(broadcast);
	}
}
