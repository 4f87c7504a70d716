/*
 * Renders calendar-and-weather wallpaper images for six fixed screen sizes and uploads each one as
 * a PNG to a configured HTTPS endpoint. The scheduling state (active, busy, generation,
 * lastSuccess) is driven from main-looper callbacks. The upload runs on one worker thread, which
 * calls back to the main thread through ui() to read the repository and render. On its first run
 * after setup, the configuration is read from a pending setup file and stored again with the key
 * encrypted by an Android Keystore AES-GCM key; later runs read that stored copy. Each finished
 * run posts its next attempt five minutes later while active.
 */
package com.calriza.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class WallpaperUpload {
	private final Context context;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final IcsRepository repository;
	private final DashboardView icons;
	/**
	 * This one instance is posted and removed everywhere, so removeCallbacks(tick) can cancel any
	 * pending run.
	 */
	private final Runnable tick = () -> upload();
	/**
	 * busy is set in upload(), which only runs from tick on the main looper, and is cleared in a
	 * main-thread post. That keeps at most one worker run in flight.
	 */
	private boolean active, busy;
	/**
	 * Bumped by start and stop. A worker run captures it and stops refreshing or rendering once it
	 * no longer matches, so a stop/start pair makes an in-flight run stale.
	 */
	private int generation;
	private long lastSuccess;

	WallpaperUpload(Context context, IcsRepository repository, DashboardView icons) {
		this.context = context;
		this.repository = repository;
		this.icons = icons;
	}

	/**
	 * Removing first leaves a single pending tick, due 1.5 s from now.
	 */
	void start() {
		active = true;
		generation++;
		main.removeCallbacks(tick);
		main.postDelayed(tick, 1_500L);
	}

	void stop() {
		active = false;
		generation++;
		main.removeCallbacks(tick);
	}

	void close() {
		stop();
		worker.shutdownNow();
	}

	/**
	 * Debounces data changes into an upload 1.5 s later, but not within 30 s of the last full
	 * success. For example, with a success at t=0, a change at t=20 s is ignored, while one at
	 * t=31 s schedules t=32.5 s. Changes are also ignored while busy, because that run's finally
	 * block posts its own tick.
	 */
	void changed() {
		if (active && !busy && System.currentTimeMillis() - lastSuccess > 30_000L) {
			main.removeCallbacks(tick);
			main.postDelayed(tick, 1_500L);
		}
	}

	/**
	 * Posts the task to the main looper and blocks the caller for up to 5 s. On timeout or failure
	 * it cancels the task, so a task that has not started yet never runs, then rethrows. Called
	 * from the main thread, it would always wait out the timeout, because the posted task cannot
	 * run before the caller returns.
	 */
	private <T> T ui(Callable<T> task) throws Exception {
		final FutureTask<T> result = new FutureTask<>(task);
		main.post(result);
		try {
			return result.get(5, TimeUnit.SECONDS);
		} catch (Exception error) {
			result.cancel(false);
			throw error;
		}
	}

	private void upload() {
		if (!active || busy) return;
		busy = true;
		final int run = generation;
		worker.execute(() -> {
			boolean success = false;
			try {
				final JSONObject config = readConfig();
				// With no stored configuration the run ends quietly: no status is written, but the
				// finally block still reschedules.
				if (config == null) return;
				final String endpoint = config.getString("endpoint");
				if (!allowed(new URL(endpoint))) throw new IOException("Invalid hosting endpoint");
				final String secret = decrypt(config.getString("credential"));
				if (!secret.matches("[a-f0-9]{64}")) throw new IOException("Invalid upload key");
				// Requests a refresh, then polls every 200 ms for up to 25 s until the refresh
				// finishes or the run goes stale. After the deadline it renders with whatever data
				// is present.
				ui(() -> { if (active && run == generation) repository.refreshForWallpaper(); return null; });
				final long deadline = System.currentTimeMillis() + 25_000L;
				while (System.currentTimeMillis() < deadline
						&& ui(() -> active && run == generation && repository.isRefreshing())) Thread.sleep(200);
				for (int i = 0; i < PROFILES.length; i++) {
					final int index = i;
					// Rendering runs on the main thread. It returns null when the run is stale or
					// no data sync time exists yet (0). Only events whose date key equals today's
					// are drawn.
					final Frame frame = ui(() -> {
						if (!active || run != generation) return null;
						final long synced = repository.wallpaperDataTime();
						if (synced == 0) return null;
						final java.util.Calendar now = java.util.Calendar.getInstance();
						final String today = CalendarData.key(now);
						final List<CalendarData.CalendarEvent> events = new ArrayList<>();
						for (CalendarData.CalendarEvent event : repository.events(new CalendarData.DateRange(now, 0)))
							if (event.date.equals(today)) events.add(event);
						return new Frame(WallpaperRenderer.render(SIZES[index][0], SIZES[index][1],
								now, events, repository.weather(now), synced,
								repository.wallpaperDataComplete(), icons), System.currentTimeMillis(), synced);
					});
					// Ends the whole run without success or a status write; profiles uploaded
					// earlier stay uploaded.
					if (frame == null) return;
					final byte[] png;
					try {
						final ByteArrayOutputStream output = new ByteArrayOutputStream();
						frame.image.compress(Bitmap.CompressFormat.PNG, 100, output);
						png = output.toByteArray();
					} finally { frame.image.recycle(); }
					// A failed upload throws and skips the remaining profiles.
					send(endpoint, PROFILES[index], secret, png, frame.generated, frame.synced);
				}
				success = true;
				writeStatus("Uploaded");
			} catch (Exception error) {
				// Only an UploadError writes its message, such as "HTTP 403"; any other exception
				// writes just its class name, for example "JSONException".
				writeStatus(error instanceof UploadError ? error.getMessage() : error.getClass().getSimpleName());
			} finally {
				final boolean done = success;
				// Runs on the main looper so that busy and lastSuccess are only changed there. The
				// next attempt is 5 minutes out whether or not this run succeeded.
				main.post(() -> {
					busy = false;
					if (done) lastSuccess = System.currentTimeMillis();
					if (active) {
						main.removeCallbacks(tick);
						main.postDelayed(tick, 300_000L);
					}
				});
			}
		});
	}

	private static final class Frame {
		final Bitmap image;
		final long generated;
		final long synced;

		Frame(Bitmap image, long generated, long synced) {
			this.image = image;
			this.generated = generated;
			this.synced = synced;
		}
	}

	/**
	 * Replaces the whole status file each time; write failures are ignored.
	 */
	private void writeStatus(String status) {
		try (FileOutputStream output = new FileOutputStream(
				new java.io.File(context.getFilesDir(), "wallpaper-upload-status.txt"))) {
			output.write(status.getBytes(StandardCharsets.UTF_8));
		} catch (IOException ignored) {}
	}

	static boolean allowed(URL url) {
		final String host = url.getHost().toLowerCase(Locale.US);
		return url.getProtocol().equals("https") && (url.getPort() == -1 || url.getPort() == 443)
				&& host.matches("[a-z0-9-]+\\.[a-z0-9-]+\\.workers\\.dev")
				&& url.getUserInfo() == null && url.getQuery() == null && url.getRef() == null
				&& (url.getPath().isEmpty() || url.getPath().equals("/"));
	}

	/**
	 * Formats UTC milliseconds; 0 gives 1970-01-01T00:00:00.000Z. A new SimpleDateFormat is built
	 * per call because the class is not thread-safe.
	 */
	private static String iso(long timestamp) {
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(timestamp));
	}

	private static void send(String endpoint, String profile, String secret, byte[] data, long generated,
			long synced) throws IOException {
		// The limit is 5 MiB, which is 5,242,880 bytes.
		if (data.length > 5 * 1024 * 1024) throw new IOException("Image too large");
		final HttpURLConnection connection = (HttpURLConnection) new URL(
				endpoint.replaceAll("/$", "") + "/upload/" + profile).openConnection();
		// Redirects are not followed, so any 3xx response surfaces as an UploadError.
		connection.setInstanceFollowRedirects(false);
		connection.setConnectTimeout(15_000);
		connection.setReadTimeout(20_000);
		connection.setRequestMethod("PUT");
		connection.setDoOutput(true);
		connection.setFixedLengthStreamingMode(data.length);
		connection.setRequestProperty("Authorization", "Bearer " + secret);
		connection.setRequestProperty("Content-Type", "image/png");
		connection.setRequestProperty("X-CalriZa-Generated-At", iso(generated));
		connection.setRequestProperty("X-CalriZa-Calendar-Synced-At", iso(synced));
		try {
			try (OutputStream output = connection.getOutputStream()) { output.write(data); }
			final int code = connection.getResponseCode();
			// Only 201 Created counts as success; even a 200 throws.
			if (code != HttpURLConnection.HTTP_CREATED) throw new UploadError(code);
		} finally {
			connection.disconnect();
		}
	}

	private static final class UploadError extends IOException {
		UploadError(int code) { super("HTTP " + code); }
	}

	/**
	 * Consumes the pending setup file first. It validates the endpoint and the 64-hex key,
	 * encrypts the key, and deletes the pending file before writing the stored copy through
	 * AtomicFile, so a failed write keeps the previous stored file. The finally block removes the
	 * pending file even when it is invalid, so bad setup is discarded rather than retried. Returns
	 * null when no stored configuration exists.
	 */
	private JSONObject readConfig() throws Exception {
		final java.io.File pending = new java.io.File(context.getFilesDir(), "wallpaper-hosting-pending.json");
		final AtomicFile config = new AtomicFile(new java.io.File(context.getFilesDir(), "wallpaper-hosting.json"));
		if (pending.exists()) {
			try {
				final JSONObject values = new JSONObject(read(new java.io.FileInputStream(pending)));
				final String endpoint = values.getString("endpoint");
				final String key = values.getString("key");
				if (!allowed(new URL(endpoint)) || !key.matches("[a-f0-9]{64}")) throw new IOException("Invalid setup");
				final JSONObject stored = new JSONObject().put("endpoint", endpoint).put("credential", encrypt(key));
				if (!pending.delete()) throw new IOException("Could not erase setup");
				FileOutputStream output = null;
				try {
					output = config.startWrite();
					output.write(stored.toString().getBytes(StandardCharsets.UTF_8));
					config.finishWrite(output);
				} catch (IOException error) {
					if (output != null) config.failWrite(output);
					throw error;
				}
			} finally { if (pending.exists()) pending.delete(); }
		}
		if (!config.getBaseFile().exists()) return null;
		return new JSONObject(read(config.openRead()));
	}

	/**
	 * Closes the stream and rejects input over 8192 bytes, so an oversized file cannot be read
	 * whole into memory.
	 */
	private static String read(InputStream stream) throws IOException {
		try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[1024];
			for (int count; (count = input.read(buffer)) != -1;) {
				if (output.size() + count > 8192) throw new IOException("Config too large");
				output.write(buffer, 0, count);
			}
			return new String(output.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Creates the AES key under a fixed alias on first use; later calls load the same key.
	 */
	private static SecretKey secret() throws Exception {
		final KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
		keys.load(null);
		final String alias = "calriza-wallpaper-upload";
		if (!keys.containsAlias(alias)) {
			final KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
			generator.init(new KeyGenParameterSpec.Builder(alias,
					KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
			generator.generateKey();
		}
		return (SecretKey) keys.getKey(alias, null);
	}

	/**
	 * Output is the Base64 IV, a colon, then the Base64 ciphertext, which carries the GCM tag.
	 */
	static String encrypt(String value) throws Exception {
		final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, secret());
		return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
				+ Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
	}

	/**
	 * Expects the encrypt() format with a 128-bit tag; a value with no colon throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static String decrypt(String value) throws Exception {
		final String[] parts = value.split(":", 2);
		final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, secret(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
		return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
	}

	/**
	 * Indexed in parallel with SIZES, which holds width and height in pixels; for example, "se" at
	 * index 5 renders 750 by 1334.
	 */
	private static final String[] PROFILES = { "14-pro", "standard", "pro-max", "16-pro", "16-pro-max", "se" };
	private static final int[][] SIZES = { { 1179, 2556 }, { 1170, 2532 }, { 1290, 2796 },
		{ 1206, 2622 }, { 1320, 2868 }, { 750, 1334 } };
}
