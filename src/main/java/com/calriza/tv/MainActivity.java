/*
 * onCreate builds the link, the repository and the dashboard, then the wallpaper server and upload
 * that take them. onStart starts all five components, onStop stops them, and onDestroy closes the
 * link, the upload and the repository. Repository updates go to the dashboard and the upload. Link
 * updates refresh an open connection dialog and, when the settings object changes, rebuild or
 * redraw the dashboard and refresh the data. Remote keys move between days, return home, or open
 * the connection dialog.
 */
package com.calriza.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;

import org.json.JSONObject;

/** The TV's launcher activity: the dashboard full screen, with the link, the data and the wallpapers behind it. */
public final class MainActivity extends Activity {
  private FamilyLink link;
  private IcsRepository repository;
  private DashboardView dashboard;
  private WallpaperServer server;
  private WallpaperUpload upload;
  private AlertDialog connection;
  /** The settings last seen by the link's listener, so that it acts only on new ones. */
  private JSONObject applied;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    // applied is set before anything starts, so the first linkChanged call compares against the
    // settings in place at creation.
    link = new FamilyLink(this); repository = new IcsRepository(this); applied = FamilyLink.settings;
    showDashboard();
    server = new WallpaperServer(this, repository, dashboard); upload = new WallpaperUpload(this, repository, dashboard);
  }

  /** The sample week while showSamples is on, else the calendars. */
  private void showDashboard() {
    dashboard = FamilyLink.settings.optBoolean("showSamples") ? new DashboardView(this) : new DashboardView(this, repository);
    setContentView(dashboard); dashboard.requestFocus();
  }

  @Override protected void onStart() {
    super.onStart();
    dashboard.start(); link.start(this::linkChanged); repository.start(this::dataChanged); server.start(); upload.start();
  }

  @Override protected void onStop() {
    dashboard.stop(); link.stop(); repository.stop(); server.stop(); upload.stop();
    super.onStop();
  }

  @Override protected void onDestroy() {
    link.close(); upload.close(); repository.close();
    super.onDestroy();
  }

  private void dataChanged() { dashboard.dataChanged(); upload.changed(); }

  private void linkChanged() {
    if (connection != null && connection.isShowing()) connection.setMessage(connectionText());
    // This is a reference comparison: only a different settings object counts as new.
    if (FamilyLink.settings == applied) return;
    // A showSamples change needs the other DashboardView constructor, so the old view is stopped,
    // replaced and the new one started.
    boolean samples = FamilyLink.settings.optBoolean("showSamples") != applied.optBoolean("showSamples");
    applied = FamilyLink.settings;
    if (samples) { dashboard.stop(); showDashboard(); dashboard.start(); } else dashboard.dataChanged();
    repository.refresh(); upload.changed();
  }

  /**
   * The pairing code is added only while the link is unpaired.
   */
  private String connectionText() { return link.message + (link.paired ? "" : "\n\n" + link.code); }

  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_DPAD_LEFT: dashboard.shift(-1); return true;
      case KeyEvent.KEYCODE_DPAD_RIGHT: dashboard.shift(1); return true;
      case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_ENTER: dashboard.home(); return true;
      case KeyEvent.KEYCODE_MENU:
        // The dialog is kept so that linkChanged can update its message while it is showing.
        connection = new AlertDialog.Builder(this).setTitle("Family website").setMessage(connectionText()).setPositiveButton(android.R.string.ok, null).show();
        return true;
      default: return super.onKeyDown(keyCode, event);
    }
  }
}
