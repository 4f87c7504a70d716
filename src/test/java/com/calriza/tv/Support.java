package com.calriza.tv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;

import com.calriza.tv.stubs.DeviceKeyStore;
import com.calriza.tv.stubs.Stubs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** What the tests share: the stand-ins, the device files, and waiting on the main looper. */
final class Support {
  static final Path UPLOADS = Paths.get("target/test-uploads");

  static Stubs stubs() throws Exception {
    TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    DeviceKeyStore.install(); FamilyLink.apply(new JSONObject());
    return Stubs.start(UPLOADS, new JSONObject(read("stubs/device/wallpaper-hosting-pending.json")).getString("key"));
  }

  /** The time of "yyyy-MM-dd HH:mm" in that zone. */
  static long at(String zone, String value) throws Exception {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US); format.setTimeZone(TimeZone.getTimeZone(zone)); return format.parse(value).getTime();
  }

  static String read(String path) throws Exception { return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8); }

  static File files() { return RuntimeEnvironment.getApplication().getFilesDir(); }

  /** Copies stubs' device files into the app's files dir, as adb would. */
  static void device(String... names) throws Exception {
    for (String name : names) Files.copy(Paths.get("stubs/device", name), new File(files(), name).toPath());
  }

  static void write(String name, String text) throws Exception { Files.write(new File(files(), name).toPath(), text.getBytes(StandardCharsets.UTF_8)); }

  /** Runs the main looper until the condition holds, 20 s at most. */
  static void await(BooleanSupplier condition) throws Exception {
    long deadline = System.currentTimeMillis() + 20_000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) fail("Timed out");
      shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20);
    }
  }

  /** The strings that the view draws at 1920x1080, in order. */
  static List<String> texts(View view) {
    List<String> out = new ArrayList<>();
    view.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
    view.layout(0, 0, 1920, 1080);
    view.draw(new Canvas(Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888)) {
      @Override public void drawText(String text, float x, float y, Paint paint) { out.add(text); super.drawText(text, x, y, paint); }
    });
    return out;
  }

  /** A started repository after its first refresh. */
  static IcsRepository refreshed() throws Exception {
    IcsRepository repository = new IcsRepository(RuntimeEnvironment.getApplication());
    repository.start(null); await(() -> !repository.isRefreshing());
    return repository;
  }
}
