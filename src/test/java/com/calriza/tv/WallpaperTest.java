/*
 * Runs WallpaperServer and WallpaperUpload against a repository refreshed from the copied
 * sources.json. Server requests go over a real socket from the client thread, while the test
 * thread polls with Support.await, which idles the main looper between checks instead of blocking
 * on the future. Uploads are judged by the status file, the hosting file and the PNGs stored under
 * Support.UPLOADS.
 */
package com.calriza.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
  private final ExecutorService client = Executors.newSingleThreadExecutor();

  /** The raw answer to one request line, while the main looper runs. */
  private byte[] request(String line) throws Exception {
    Future<byte[]> answer = client.submit(() -> {
      try (Socket socket = new Socket("127.0.0.1", WallpaperServer.PORT)) {
        // One request line, a Host header and the blank line that ends the headers; readAllBytes
        // returns only when the server closes the connection.
        OutputStream out = socket.getOutputStream(); out.write((line + "\r\nHost: tv\r\n\r\n").getBytes(StandardCharsets.US_ASCII)); out.flush();
        try (InputStream in = socket.getInputStream()) { return in.readAllBytes(); }
      }
    });
    Support.await(answer::isDone);
    return answer.get();
  }

  /**
   * The first 12 bytes hold the protocol and the code, as in "HTTP/1.1 200".
   */
  private static String status(byte[] response) { return new String(response, 0, 12, StandardCharsets.US_ASCII); }

  /**
   * Scales a point of a 390x844 layout to the image: in the 750x1334 se image, (26, 310) is pixel
   * (50, 489).
   */
  private static int pixel(Bitmap image, float x, float y) { return image.getPixel((int) (x * image.getWidth() / 390), (int) (y * image.getHeight() / 844)); }

  @Test public void serverAnswersAPngOfTodaysEvents() throws Exception {
    Support.stubs(); Support.device("sources.json", "wallpaper-key.txt");
    String key = Support.read("stubs/device/wallpaper-key.txt").trim();
    IcsRepository repository = Support.refreshed();
    WallpaperServer server = new WallpaperServer(RuntimeEnvironment.getApplication(), repository, new DashboardView(RuntimeEnvironment.getApplication(), repository));
    server.start();
    try {
      byte[] response = request("GET /wallpaper.png?key=" + key + "&profile=se HTTP/1.1");
      assertEquals("HTTP/1.1 200", status(response));
      // ISO-8859-1 maps each byte to one char, so offsets found in the text are byte offsets into
      // response.
      String text = new String(response, StandardCharsets.ISO_8859_1); int body = text.indexOf("\r\n\r\n") + 4;
      // Content-Type must be the first header after the status line.
      assertTrue(text.startsWith("Content-Type: image/png", text.indexOf("\r\n") + 2));
      Bitmap image = BitmapFactory.decodeByteArray(response, body, response.length - body);
      assertEquals(750, image.getWidth()); assertEquals(1334, image.getHeight());
      // Today's first card is the all-day School Spirit Day, with the SCHOOL stripe at its left.
      assertEquals(CalendarData.Category.SCHOOL.color, pixel(image, 26, 310));
      // Replacing every copy of the key's first character with another letter gives a wrong key of
      // the same length, which gets the same 404 as an unknown path.
      assertEquals("HTTP/1.1 404", status(request("GET /wallpaper.png?key=" + key.replace(key.charAt(0), key.charAt(0) == 'a' ? 'b' : 'a') + " HTTP/1.1")));
      assertEquals("HTTP/1.1 404", status(request("GET /other.png?key=" + key + " HTTP/1.1")));
      assertEquals("HTTP/1.1 400", status(request("GET /wallpaper.png?key=" + key + "&profile=ipad HTTP/1.1")));
      assertEquals("HTTP/1.1 405", status(request("POST /wallpaper.png?key=" + key + " HTTP/1.1")));
    } finally { server.stop(); repository.close(); }
  }

  /**
   * Writes the given pending hosting file, runs one upload until its status file exists, closes
   * upload and repository, and returns the status text.
   */
  private static String upload(String pending) throws Exception {
    Support.stubs(); Support.device("sources.json"); Support.write("wallpaper-hosting-pending.json", pending);
    IcsRepository repository = Support.refreshed();
    WallpaperUpload upload = new WallpaperUpload(RuntimeEnvironment.getApplication(), repository, new DashboardView(RuntimeEnvironment.getApplication(), repository));
    upload.start();
    // Moves the main looper's clock forward 2 s, so that work the upload scheduled on it within
    // that time runs.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    File status = new File(Support.files(), "wallpaper-upload-status.txt");
    Support.await(status::exists);
    upload.close(); repository.close();
    return FamilyLink.read(status);
  }

  @Test public void uploadSealsTheSetupAndPutsSixProfiles() throws Exception {
    String pending = Support.read("stubs/device/wallpaper-hosting-pending.json"), key = new org.json.JSONObject(pending).getString("key");
    // Clears earlier uploads so that every PNG checked below was stored by this run.
    if (Files.exists(Support.UPLOADS)) for (File old : Support.UPLOADS.toFile().listFiles()) old.delete();
    assertEquals("Uploaded", upload(pending));
    // After success the pending file is gone and the hosting file keeps the endpoint but not the
    // key.
    assertFalse(new File(Support.files(), "wallpaper-hosting-pending.json").exists());
    String hosting = FamilyLink.read(new File(Support.files(), "wallpaper-hosting.json"));
    assertFalse(hosting.contains(key)); assertEquals("https://wallpapers.family.workers.dev", new org.json.JSONObject(hosting).getString("endpoint"));
    String[][] profiles = {{"14-pro", "1179"}, {"standard", "1170"}, {"pro-max", "1290"}, {"16-pro", "1206"}, {"16-pro-max", "1320"}, {"se", "750"}};
    for (String[] profile : profiles) {
      byte[] png = Files.readAllBytes(Support.UPLOADS.resolve(profile[0] + ".png"));
      Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
      assertEquals(Integer.parseInt(profile[1]), image.getWidth());
    }
  }

  @Test public void aRefusedUploadKeyIsRecorded() throws Exception {
    // A 64-character key other than the one the stub host was started with; the status file
    // records the refusal as HTTP 401.
    assertEquals("HTTP 401", upload("{\"endpoint\": \"https://wallpapers.family.workers.dev\", \"key\": \"" + "ab".repeat(32) + "\"}"));
  }
}
