package com.calriza.tv.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.calriza.tv.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: Robolectric as the TV, hosting MainActivity on a 1920x1080 screen with the stand-ins
 * of this folder, until "quit". Remote keys come on standard input (left, right, center, menu,
 * back, quit); the screen goes to target/screens/screen.png after each key and each minute.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
public final class Start {
  @Test public void run() throws Exception {
    DeviceKeyStore.install();
    String uploadKey = new org.json.JSONObject(new String(Files.readAllBytes(Paths.get("stubs/device/wallpaper-hosting-pending.json")))).getString("key");
    Stubs.start(Paths.get("target/stubs/uploads"), uploadKey);
    // As adb would, the device files go into the app's files dir.
    File files = RuntimeEnvironment.getApplication().getFilesDir();
    for (File device : new File("stubs/device").listFiles()) Files.copy(device.toPath(), new File(files, device.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    BlockingQueue<String> keys = new LinkedBlockingQueue<>();
    Thread reader = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) { for (String line; (line = in.readLine()) != null;) keys.add(line.trim()); } catch (Exception ignored) {}
      keys.add("quit");
    });
    reader.setDaemon(true); reader.start();
    System.out.println("Running: family website on http://localhost:" + Stubs.WEBSITE_PORT + ", wallpapers on port 8765. Keys: left, right, center, menu, back, quit.");
    long shot = 0;
    while (true) {
      // The main looper's clock follows the real one, so posted and delayed work runs on time.
      long before = System.nanoTime();
      String key = keys.poll(50, TimeUnit.MILLISECONDS);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(System.nanoTime() - before));
      if ("quit".equals(key)) break;
      if (key != null && !key.isEmpty()) {
        if (!press(controller, key)) { System.out.println("Unknown key: " + key); continue; }
        if (controller.get().isFinishing()) break;
        shadowOf(Looper.getMainLooper()).idle();
      }
      if (key != null || System.currentTimeMillis() - shot >= 60_000) { screenshot(controller); shot = System.currentTimeMillis(); }
    }
    controller.pause().stop().destroy();
  }

  private static boolean press(ActivityController<MainActivity> controller, String key) {
    Dialog dialog = ShadowDialog.getLatestDialog();
    // Back over a showing dialog calls dismiss() directly. On Android the key reaches the dialog,
    // whose onBackPressed calls cancel() only when the dialog is cancelable. So here cancel
    // listeners never run, and a non-cancelable dialog still closes.
    if (key.equals("back") && dialog != null && dialog.isShowing()) { dialog.dismiss(); return true; }
    int code = key.equals("left") ? KeyEvent.KEYCODE_DPAD_LEFT : key.equals("right") ? KeyEvent.KEYCODE_DPAD_RIGHT
        : key.equals("center") ? KeyEvent.KEYCODE_DPAD_CENTER : key.equals("menu") ? KeyEvent.KEYCODE_MENU
        : key.equals("back") ? KeyEvent.KEYCODE_BACK : -1;
    if (code < 0) return false;
    controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    return true;
  }

  /** The activity's window, and a showing dialog's window centred over it. */
  private static void screenshot(ActivityController<MainActivity> controller) throws Exception {
    View root = controller.get().getWindow().getDecorView();
    Bitmap screen = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(screen);
    root.draw(canvas);
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      View window = dialog.getWindow().getDecorView();
      canvas.save(); canvas.translate((1920 - window.getWidth()) / 2f, (1080 - window.getHeight()) / 2f); window.draw(canvas); canvas.restore();
    }
    Path out = Paths.get("target/screens/screen.png"); Files.createDirectories(out.getParent());
    try (FileOutputStream file = new FileOutputStream(out.toFile())) { screen.compress(Bitmap.CompressFormat.PNG, 100, file); }
    System.out.println("Screen: " + out.toAbsolutePath());
  }
}
