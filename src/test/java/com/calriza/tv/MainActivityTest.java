/*
 * Builds MainActivity under Robolectric and checks its DashboardView through the strings one
 * 1920x1080 draw produces, as Support.texts collects them. Each test sets up the device first, by
 * copying files or by FamilyLink.apply, because setUp leaves the settings empty. It then presses
 * remote keys through dispatchKeyEvent and ends the controller through pause, stop and destroy.
 */
package com.calriza.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Before public void setUp() throws Exception { Support.stubs(); }

  /**
   * The cast holds only while the DashboardView is the first child of the content frame.
   */
  private static DashboardView dashboard(MainActivity activity) {
    return (DashboardView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  private static void press(MainActivity activity, int code) {
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code)); activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
  }

  /**
   * Recomputes the expected header from today's date, so the test holds on any run day; offset
   * counts ranges away from the current one, 1 being the next.
   */
  private static String label(int offset, String view) { return new CalendarData.DateRange(Calendar.getInstance(), offset, view).label(); }

  @Test public void startsDrawsAndAnswersTheRemote() throws Exception {
    Support.device("sources.json");
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    // Each poll redraws the view and idles the main looper; the last drawn string reads "Calendars
    // up to date" once the first refresh from the copied sources.json has finished.
    Support.await(() -> Support.texts(dashboard(activity)).get(Support.texts(dashboard(activity)).size() - 1).startsWith("Calendars up to date"));
    List<String> texts = Support.texts(dashboard(activity));
    assertTrue(texts.containsAll(List.of("Our Week", label(0, "twoWeeks"), "TODAY", "Menu: connect family website")));
    // Either the placeholder or a high/low pair is accepted, because the forecast may not have
    // arrived when the view is drawn.
    assertTrue(texts.contains("--° / --°") || texts.stream().anyMatch(t -> t.matches("-?\\d+° / -?\\d+°")));
    press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
    assertTrue(Support.texts(dashboard(activity)).contains(label(1, "twoWeeks")));
    // Two presses left from offset 1 land on offset -1.
    press(activity, KeyEvent.KEYCODE_DPAD_LEFT); press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
    assertTrue(Support.texts(dashboard(activity)).contains(label(-1, "twoWeeks")));
    // Center brings the range back to the current one, offset 0.
    press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
    assertTrue(Support.texts(dashboard(activity)).contains(label(0, "twoWeeks")));
    press(activity, KeyEvent.KEYCODE_MENU);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    TextView message = dialog.findViewById(android.R.id.message);
    // The code appears only once the register call is answered; the stub family service formats it
    // as six digits.
    Support.await(() -> message.getText().toString().matches("Enter this code on your family setup page\n\n\\d{6}"));
    dialog.dismiss();
    press(activity, KeyEvent.KEYCODE_BACK);
    // With the dialog dismissed, Back reaches the activity and finishes it.
    assertTrue(activity.isFinishing());
    controller.pause().stop().destroy();
  }

  @Test public void showsTheSampleWeekInEachView() throws Exception {
    for (String view : new String[] {"week", "twoWeeks", "month"}) {
      FamilyLink.apply(new JSONObject().put("showSamples", true).put("view", view));
      ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
      List<String> texts = Support.texts(dashboard(controller.get()));
      // Sample mode draws its banner and the sample forecast, 71° / 48°, in every view.
      assertTrue(texts.contains(label(0, view))); assertTrue(texts.contains("SAMPLE EVENTS & WEATHER"));
      assertTrue(texts.contains("71° / 48°"));
      controller.pause().stop().destroy();
    }
  }

  @Test public void drawsTheSettings() throws Exception {
    FamilyLink.apply(new JSONObject().put("family", "The Parkers").put("view", "month").put("daySizing", "adaptive")
        .put("background", new JSONObject().put("style", "forest").put("dim", 30)).put("include", new JSONObject().put("weather", false))
        .put("weatherLocation", new JSONObject().put("name", "Ann Arbor").put("latitude", 42.28).put("longitude", -83.74))
        .put("members", new JSONArray().put(new JSONObject().put("id", "SAILOR").put("name", "Riley").put("color", "#123456").put("icon", "🏀"))));
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    List<String> texts = Support.texts(dashboard(controller.get()));
    assertTrue(texts.containsAll(List.of("The Parkers", label(0, "month"), "Riley", "🏀")));
    // With include.weather false, neither the placeholder nor the location name is drawn.
    assertFalse(texts.contains("--° / --°")); assertFalse(texts.stream().anyMatch(t -> t.contains("Ann Arbor")));
    // The member colour #123456 becomes the SAILOR category's ARGB colour with full alpha,
    // 0xff123456.
    assertEquals(0xff123456, CalendarData.Category.SAILOR.color);
    // Round-trips the current settings through a string so that only include.weather changes;
    // dataChanged is then needed before the view draws the weather line with its location after "
    // · ".
    FamilyLink.apply(new JSONObject(FamilyLink.settings.toString()).put("include", new JSONObject().put("weather", true)));
    dashboard(controller.get()).dataChanged();
    assertTrue(Support.texts(dashboard(controller.get())).stream().anyMatch(t -> t.contains(" · Ann Arbor")));
    controller.pause().stop().destroy();
  }
}
