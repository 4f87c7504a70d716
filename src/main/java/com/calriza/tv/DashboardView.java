/*
 * Draws a 1920×1080 family calendar dashboard as a custom Android view, scaled and centered to
 * whatever size the view has. The public calls (start, stop, shift, home, dataChanged) change
 * state and trigger reload(), which rebuilds the date range and event list from the repository and
 * clears the text layout cache. onDraw then paints the background, header, a seven-column grid of
 * day cells and a legend from that state. A handler tick aligned to the minute refreshes the date
 * and redraws, and while any day's events overflow their cell, onDraw keeps requesting animation
 * frames so those cells auto-scroll. Every helper reconfigures the one shared Paint before it
 * draws.
 */
package com.calriza.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.SystemClock;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Call start() when the view becomes visible and stop() when it goes away; between those calls the
 * tick keeps rescheduling itself on the handler.
 */
public final class DashboardView extends View {
  private static final int BG = 0xff030a12, CYAN = 0xff24d9ff, WHITE = 0xffeff6fc, MUTED = 0xffaacce9;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Supplies events, forecasts and the current temperature; legend() shows its status text when it
   * is an IcsRepository.
   */
  private final CalendarData.Repository repository;
  /**
   * Decoded once in the constructor from drawables and reused by wallpaperIcon and compactCard.
   */
  private final Bitmap michiganLogo, fsuLogo;
  private final SeasonalArt seasonalArt = new SeasonalArt();
  private final Handler handler = new Handler();
  /**
   * Key of the current day from CalendarData.key; refreshDate compares against it to detect a date
   * change, and day cells use it to mark today and fade past days.
   */
  private String today;
  private CalendarData.DateRange range;
  private List<CalendarData.CalendarEvent> events;
  private Bitmap customBackground;
  /**
   * Source string of the last decoded photo; background() decodes again only when the setting's
   * photo string differs, so the bitmap is reused across frames.
   */
  private String customBackgroundData = "";
  /**
   * offset is the navigation shift passed to DateRange; overflowVisible is recomputed on every
   * draw; scrollStarted is the time base for scrollOffset and is reset on start and reload, so
   * scrolling restarts at the top.
   */
  private int offset = 0; private boolean active = false; private boolean overflowVisible = false; private long scrollStarted = SystemClock.uptimeMillis();
  /**
   * Redraws only while the view is active and some day overflows; stop() removes any pending post
   * of it.
   */
  private final Runnable scrollFrame = () -> {
    if (!active || !overflowVisible) return;
    invalidate();
  };
  /**
   * StaticLayouts keyed by "title:width:lines"; reload clears the map, so it only holds layouts
   * for the current range.
   */
  private final Map<String, StaticLayout> textCache = new HashMap<>();
  /**
   * The delay runs to the next whole minute of the wall clock. At 45 000 ms past the minute it
   * waits 15 000 ms, so the clock text changes right on the minute.
   */
  private final Runnable tick = new Runnable() { public void run() {
    refreshDate(); invalidate(); handler.postDelayed(this, 60_000 - (System.currentTimeMillis() % 60_000));
  }};

  /**
   * Without a repository, the view shows sample data.
   */
  public DashboardView(Context context) { this(context, new SampleRepository()); }
  public DashboardView(Context context, CalendarData.Repository repository) {
    // refreshDate here sets today and runs the first reload, so range and events are non-null
    // before the first onDraw.
    super(context); this.repository = repository; michiganLogo = BitmapFactory.decodeResource(getResources(), R.drawable.university_michigan); fsuLogo = BitmapFactory.decodeResource(getResources(), R.drawable.university_fsu); setFocusable(true); refreshDate();
  }
  /**
   * Removing the pending tick before running it stops a second call to start from creating two
   * self-rescheduling chains.
   */
  public void start() { active = true; scrollStarted = SystemClock.uptimeMillis(); handler.removeCallbacks(tick); tick.run(); }
  public void stop() { active = false; handler.removeCallbacks(tick); handler.removeCallbacks(scrollFrame); }
  /**
   * Each change of offset rebuilds range and events before the redraw; home sets offset back to
   * zero.
   */
  public void shift(int delta) { offset += delta; reload(); invalidate(); }
  public void home() { offset = 0; reload(); invalidate(); }
  /**
   * Reloads from the repository and settings without moving offset.
   */
  public void dataChanged() { reload(); invalidate(); }

  /**
   * Compact events get a logo bitmap chosen by the "UM" title prefix, and any other compact title
   * gets the second logo. Other events get their category icon, drawn in the category color at
   * radius r.
   */
  void wallpaperIcon(Canvas c, CalendarData.CalendarEvent event, float x, float y, float r) {
    // Clears any shader and alpha left on the shared paint by an earlier draw.
    paint.setShader(null); paint.setStyle(Paint.Style.FILL); paint.setAlpha(255);
    if (event.compact) { Bitmap logo = event.title.startsWith("UM") ? michiganLogo : fsuLogo; c.drawBitmap(logo, null, new RectF(x - r, y - r, x + r, y + r), paint); }
    else icon(c, categoryIcon(event), x, y, event.category.color, r);
  }

  /**
   * Reloads only when the day key changes, so the minute tick does not refetch events.
   */
  private void refreshDate() { String key = CalendarData.key(Calendar.getInstance()); if (!key.equals(today)) { today = key; reload(); } }
  /**
   * The view mode comes from the "view" setting, default "twoWeeks"; restarting scrollStarted
   * sends every overflowing cell back to its top hold.
   */
  private void reload() { range = new CalendarData.DateRange(Calendar.getInstance(), offset, FamilyLink.settings.optString("view", "twoWeeks")); events = repository.events(range); textCache.clear(); scrollStarted = SystemClock.uptimeMillis(); }

  @Override protected void onDraw(Canvas c) {
    // The design space is 1920×1080, and scale fits it inside the view while keeping the aspect
    // ratio. For example, a 1920×1200 view gives scale min(1, 1.111) = 1, and the next line shifts
    // down by (1200 − 1080) / 2 = 60 px, letterboxing.
    super.onDraw(c); c.drawColor(BG); float scale = Math.min(getWidth() / 1920f, getHeight() / 1080f);
    c.save(); c.translate((getWidth() - 1920 * scale) / 2f, (getHeight() - 1080 * scale) / 2f); c.scale(scale, scale);
    background(c);
    // The seven columns of 266.2857 span from x 28 to 1892. range.days must be a whole number of
    // weeks. Rows split the 852 px grid height equally unless adaptive sizing changes it.
    header(c); float x = 28, y = 146, w = 266.2857f; int rows = range.days.size() / 7; float base = 852f / rows; float[] heights = new float[rows]; Arrays.fill(heights, base);
    // Reset every frame. day() sets it when a cell's content exceeds its viewport, and the end of
    // onDraw reads it.
    overflowVisible = false;
    // Adaptive sizing: rows share the free height in proportion to their busiest day, each keeping at least 114.
    if (FamilyLink.settings.optString("daySizing").equals("adaptive")) {
      // Per-cell need adds 41 per compact event and 34 + title height + 7 for the others, the same
      // sums day() uses; a row needs as much as its fullest cell.
      float[] required = new float[rows]; float total = 0; for (int row = 0; row < rows; row++) { required[row] = 0; for (int col = 0; col < 7; col++) { float cellRequired = 0; String key = CalendarData.key(range.days.get(row * 7 + col)); for (CalendarData.CalendarEvent event : events) if (event.date.equals(key)) cellRequired += event.compact ? 41 : 34 + layout(event.title, (int)(w - 72), 20).getHeight() + 7; required[row] = Math.max(required[row], cellRequired); } total += required[row]; }
      // Skipped when no row has events, so the heights stay equal and there is no division by
      // zero. Example with two rows needing 300 and 100: the free height 852 − 228 = 624 gives 114
      // + 468 = 582 and 114 + 156 = 270, still summing to 852.
      if (total > 0) for (int row = 0; row < rows; row++) heights[row] = 114f + (852 - rows * 114f) * required[row] / total;
    }
    // cellY moves down by the previous row's height at the start of each row. Past days, found by
    // comparing key strings with today, draw into a layer with alpha 175 so the whole cell fades.
    float cellY = y; for (int i = 0; i < range.days.size(); i++) { if (i > 0 && i % 7 == 0) cellY += heights[(i / 7) - 1]; Calendar day = range.days.get(i); float cellX = x + (i % 7) * w, cellHeight = heights[i / 7]; boolean past = CalendarData.key(day).compareTo(today) < 0; if (past) c.saveLayerAlpha(cellX, cellY, cellX + w, cellY + cellHeight, 175); day(c, day, cellX, cellY, w, cellHeight); if (past) c.restore(); }
    // postInvalidateOnAnimation drives the auto-scroll: while the view is active and a cell
    // overflows, each frame requests the next.
    legend(c); c.restore(); if (active && overflowVisible) postInvalidateOnAnimation();
  }

  private void background(Canvas c) {
    // With no "background" settings object nothing is drawn here, leaving the plain BG fill from
    // onDraw.
    JSONObject background = FamilyLink.settings.optJSONObject("background"); if (background == null) return;
    // The accent color is the gradient start; unknown styles, "photo" included, use the default
    // accent.
    String style = background.optString("style", "ocean"); int accent = style.equals("forest") ? 0xff193d32 : style.equals("sunset") ? 0xff764037 : style.equals("midnight") ? 0xff171c32 : 0xff14324a;
    paint.setShader(new LinearGradient(0, 0, 1920, 1080, accent, BG, Shader.TileMode.CLAMP)); c.drawRect(0, 0, 1920, 1080, paint); paint.setShader(null);
    String photo = background.optString("photo", ""); if (style.equals("photo") && !photo.isEmpty()) {
      // Takes the text after the first comma as Base64, or the whole string if there is no comma.
      // A bounds-only pass reads the size, then inSampleSize by integer division keeps the decoded
      // image at least screen size: 4000×3000 gives max(2, 2) = 2. A decode failure leaves
      // customBackground null, so no photo is drawn, and the same string is not retried.
      if (!photo.equals(customBackgroundData)) { customBackgroundData = photo; customBackground = null; try { byte[] bytes = Base64.decode(photo.substring(photo.indexOf(',') + 1), Base64.DEFAULT); BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options); options.inSampleSize = Math.max(1, Math.max(options.outWidth / 1920, options.outHeight / 1080)); options.inJustDecodeBounds = false; customBackground = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options); } catch (Exception ignored) {} }
      // Cover fit: the larger scale fills both axes and the overflow is centered off-screen. A
      // 2000×1500 bitmap gives scale max(0.96, 0.72) = 0.96, drawn 1920×1440 from y = −180.
      if (customBackground != null) { float scale = Math.max(1920f / customBackground.getWidth(), 1080f / customBackground.getHeight()); float width = customBackground.getWidth() * scale, height = customBackground.getHeight() * scale; c.drawBitmap(customBackground, null, new RectF((1920 - width) / 2, (1080 - height) / 2, (1920 + width) / 2, (1080 + height) / 2), paint); }
    }
    // dim is a percentage turned into alpha. The default 60 gives 60 × 255 / 100 = 153 over the
    // whole canvas, photo included.
    paint.setColor(Color.argb(background.optInt("dim", 60) * 255 / 100, 0, 4, 10)); c.drawRect(0, 0, 1920, 1080, paint);
  }

  /**
   * Reads range for the seasonal month and the range label, so it needs reload to have run.
   */
  private void header(Canvas c) {
    paint.setShader(new LinearGradient(900, 0, 1700, 140, new int[]{BG, 0xff132337, 0xff251b25, BG}, new float[]{0,.45f,.72f,1}, Shader.TileMode.CLAMP)); c.drawRect(700,0,1920,144,paint); paint.setShader(null);
    paint.setShader(new RadialGradient(1540, 42, 145, new int[]{0x555c3d37, 0x00312026}, null, Shader.TileMode.CLAMP)); c.drawRect(1320,0,1780,140,paint); paint.setShader(null);
    paint.setColor(0xffffc38b); c.drawCircle(1560,45,12,paint);
    // Nine stroked wave lines whose sine phase shifts by row. The paint goes back to FILL after
    // each line so later fills are not drawn as outlines.
    for (int row = 0; row < 9; row++) { Path wave = new Path(); float yy = 77 + row * 7; wave.moveTo(850, yy); for (int xx = 850; xx < 1910; xx += 50) wave.quadTo(xx + 25, yy + (float)Math.sin(xx * .033 + row) * 5, xx + 50, yy); paint.setColor(Color.argb(40 + row * 4, 57, 99, 127)); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.3f); c.drawPath(wave, paint); paint.setStyle(Paint.Style.FILL); }
    // The seasonal art follows the month of day index 7, the first day of the second week, or of
    // the last day of a one-week range.
    seasonalArt.draw(c, range.days.get(Math.min(7, range.days.size() - 1)).get(Calendar.MONTH));
    String family = FamilyLink.family(); float size = 102f; paint.setTypeface(Typeface.create("serif", Typeface.NORMAL));
    // Shrinks the family name one point at a time from 102 until it fits in 880 px or reaches 30;
    // at 30 it may still be wider.
    do { paint.setTextSize(size); if (paint.measureText(family) <= 880 || size <= 30) break; size--; } while (true);
    // The divider and range label are placed from the final measured width, so they follow the
    // name.
    float divider = 60 + paint.measureText(family);
    text(c, family, 36, 104, size, 0xffb3dcf4, Typeface.create("serif", Typeface.NORMAL));
    paint.setColor(0xff7994a7); c.drawRect(divider,47,divider + 1,108,paint);
    float rangeSize = 36f; paint.setTypeface(Typeface.DEFAULT); paint.setTextSize(rangeSize);
    // The range label shrinks down to 18 to fit between the divider and x 1420, leaving room for
    // the clock.
    while (paint.measureText(range.label()) > 1420 - divider - 30 && rangeSize > 18) { rangeSize--; paint.setTextSize(rangeSize); }
    text(c, range.label(), divider + 30, 101, rangeSize, MUTED, Typeface.DEFAULT);
    Calendar now = Calendar.getInstance(); String time = new SimpleDateFormat("h:mm a", Locale.US).format(now.getTime()); right(c, time, 1884, 82, 58, WHITE);
    // The temperature is requested only when weather display is on; null drops the temperature
    // suffix.
    Integer temp = FamilyLink.include("weather") ? repository.currentTemperature() : null;
    right(c, new SimpleDateFormat("EEE, MMM d", Locale.US).format(now.getTime()) + (FamilyLink.include("weather") ? " · " + FamilyLink.location() : "") + (temp == null ? "" : " · " + temp + "°F"), 1884, 118, 25, MUTED);
  }

  /**
   * Paints one cell: background, border, date, forecast, birthday banner, then a clipped,
   * auto-scrolling list of that date's events.
   */
  private void day(Canvas c, Calendar date, float x, float y, float w, float h) {
    // The first event on this date whose title contains "'s Birthday" supplies the category whose
    // color drives the decorations, border and banner.
    boolean isToday = CalendarData.key(date).equals(today); CalendarData.Category birthday = null; for (CalendarData.CalendarEvent event : events) if (event.date.equals(CalendarData.key(date)) && event.title.contains("'s Birthday")) { birthday = event.category; break; }
    RectF bounds = new RectF(x, y, x + w - 2, y + h - 2);
    paint.setShader(new LinearGradient(x,y,x+w,y+h,isToday?0xff08243e:0xff071522,BG,Shader.TileMode.CLAMP)); c.drawRoundRect(bounds,8,8,paint); paint.setShader(null);
    if (birthday != null) birthdayDecorations(c,x,y,w,h,birthday.color);
    // Border priority: today's cyan beats a birthday color, which beats the default.
    paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(isToday?2.6f:birthday!=null?2f:1f); paint.setColor(isToday?CYAN:birthday!=null?birthday.color:0xff193a50); c.drawRoundRect(bounds,8,8,paint);
    if (isToday) { paint.setColor(0x2824d9ff); paint.setStrokeWidth(8); c.drawRoundRect(new RectF(x+3,y+3,x+w-5,y+h-5),8,8,paint); }
    paint.setStyle(Paint.Style.FILL);
    text(c, new SimpleDateFormat("EEE", Locale.US).format(date.getTime()).toUpperCase(Locale.US), x+20, y+31, 24, isToday?CYAN:MUTED, Typeface.DEFAULT_BOLD);
    text(c, String.valueOf(date.get(Calendar.DAY_OF_MONTH)), x+20, y+79, 46, isToday?CYAN:WHITE, Typeface.DEFAULT_BOLD);
    if (isToday) text(c, "TODAY", x+83, y+75, 14, CYAN, Typeface.DEFAULT_BOLD);
    // A null forecast shows placeholder dashes when weather is enabled and nothing otherwise.
    CalendarData.WeatherDay forecast = repository.weather(date);
    if (forecast != null) { weather(c, x+w-65, y+33, forecast.condition); right(c, forecast.high+"° / "+forecast.low+"°", x+w-17, y+81, 24, MUTED); }
    else if (FamilyLink.include("weather")) right(c, "--° / --°", x+w-17, y+81, 24, MUTED);
    if (birthday != null) { birthdayCake(c,x+22,y+95,birthday.color); text(c,"BIRTHDAY CELEBRATION",x+38,y+100,13,birthday.color,Typeface.DEFAULT_BOLD); }
    List<CalendarData.CalendarEvent> visibleEvents = new ArrayList<>();
    for (CalendarData.CalendarEvent event : events) if (event.date.equals(CalendarData.key(date))) visibleEvents.add(event);
    // Events fill the space from 105 px below the cell top to 9 px above its bottom.
    float top = y+105, bottom = y+h-9, viewport = bottom-top, content = 0;
    // Counts a 7 px gap after every event; the next line removes the last one.
    for (CalendarData.CalendarEvent event : visibleEvents) content += (event.compact ? 41 : 34 + layout(event.title, (int)(w - 72), 20).getHeight() + 7);
    // scrollOffset uses time since scrollStarted, so all overflowing cells move in step. Content
    // of 400 in a 200 viewport gives maxScroll 200.
    if (!visibleEvents.isEmpty()) content -= 7; float maxScroll = Math.max(0, content - viewport), scroll = scrollOffset(SystemClock.uptimeMillis()-scrollStarted,maxScroll); if (maxScroll > 0) overflowVisible = true;
    // The clip keeps scrolled cards inside the cell; the matching restore follows the loop.
    c.save(); c.clipRect(x+7,top,x+w-7,bottom); float yy = top - scroll;
    // Cards wholly outside the viewport are skipped but still advance yy, so positions match the
    // content sum. A non-compact card's height, 28 + title + 6, equals the 34 + title counted
    // above.
    for (CalendarData.CalendarEvent event : visibleEvents) { if (event.compact) { if (yy + 34 >= top && yy <= bottom) compactCard(c,event,x+10,yy,w-22); yy += 41; continue; } StaticLayout title = layout(event.title,(int)(w-72),20); float hh = 28 + title.getHeight() + 6; if (yy + hh < top || yy > bottom) { yy += hh + 7; continue; } card(c,event,title,x+10,yy,w-22,hh); yy += hh + 7; }
    c.restore();
    // The scrollbar thumb is sized by viewport/content, with a minimum of 22 px. A viewport of 200
    // and content of 400 give a 100 px thumb, moving from top to top + 100 as scroll goes from 0
    // to maxScroll.
    if (maxScroll > 0) { paint.setColor(0xff234253); c.drawRoundRect(new RectF(x+w-7,top,x+w-4,bottom),2,2,paint); float thumb = Math.max(22,viewport*viewport/content), thumbTop = top + (viewport-thumb)*scroll/maxScroll; paint.setColor(MUTED); c.drawRoundRect(new RectF(x+w-7,thumbTop,x+w-4,thumbTop+thumb),2,2,paint); }
  }

  /**
   * Draws a glow, 22 confetti strips and two balloons, clipped to the cell. Confetti positions
   * come from modular arithmetic, so they are the same every frame. With w ≈ 266.3 the x span is
   * 240, and i = 5 sits 12 + 355 % 240 = 127 px from the left.
   */
  private void birthdayDecorations(Canvas c,float x,float y,float w,float h,int color) { c.save(); c.clipRect(x+5,y+5,x+w-7,y+h-7); paint.setShader(new RadialGradient(x + w * .5f,y + 40,w,new int[]{(color & 0xffffff) | 0x26000000,0},null,Shader.TileMode.CLAMP)); c.drawRect(x,y,x+w,y+h,paint); paint.setShader(null); int[] confetti={color,0xffffd644,0xfff1b8ea,0xffa6e9e2}; for(int i=0;i<22;i++){float px=x+12+(i*71)%(int)(w-26),py=y+10+(i*47)%(int)(h-24); paint.setColor((confetti[i%4]&0xffffff)|0x45000000); c.save(); c.rotate(i*29,px,py); c.drawRoundRect(new RectF(px,py,px+2,py+6),1,1,paint); c.restore();} for(int b=0;b<2;b++){float bx=x+122+b*20,by=y+23+b*10; paint.setColor(b==0?color:0xffffd644); c.drawOval(new RectF(bx-7,by-10,bx+7,by+9),paint); polygon(c,b==0?color:0xffffd644,bx,by+8,bx-2,by+12,bx+2,by+12); paint.setColor(0x99ffffff); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(.8f); Path wire=new Path(); wire.moveTo(bx,by+12); wire.cubicTo(bx-5,by+18,bx+5,by+25,bx-2,by+33); c.drawPath(wire,paint); paint.setStyle(Paint.Style.FILL); paint.setColor(0x77ffffff); c.drawOval(new RectF(bx-4,by-7,bx-1,by-1),paint);} c.restore(); paint.setStyle(Paint.Style.FILL); }
  /**
   * Small cake glyph centered at (x, y) beside the banner text.
   */
  private void birthdayCake(Canvas c,float x,float y,int color) { paint.setColor(color); c.drawRoundRect(new RectF(x-9,y-2,x+9,y+5),2,2,paint); paint.setColor(0xfffff0dc); c.drawRoundRect(new RectF(x-9,y-4,x+9,y),2,2,paint); paint.setColor(0xffd9e8f1); c.drawRect(x-1,y-9,x+1,y-4,paint); paint.setColor(0xffffbd4c); c.drawOval(new RectF(x-2,y-14,x+2,y-9),paint); paint.setColor(0xffb9cbd7); c.drawRoundRect(new RectF(x-11,y+5,x+11,y+7),1,1,paint); }
  // Scroll cycle: hold at top 4s, ease down at 12px/s, hold at bottom 4s, ease back up.
  static float scrollOffset(long elapsedMs,float overflow) { if(overflow<=0)return 0; double travelMs=overflow/12.0*1000.0,period=travelMs*2+8000,t=elapsedMs%period; if(t<4000)return 0; t-=4000; if(t<travelMs)return (float)(overflow*(.5-.5*Math.cos(Math.PI*t/travelMs))); t-=travelMs; if(t<4000)return overflow; t-=4000; return (float)(overflow*(.5+.5*Math.cos(Math.PI*t/travelMs))); }
  /**
   * Always built with 22 px condensed white text, so cached heights stay valid. Width and maximum
   * lines are part of the key, titles ellipsize at the end, and styledTitle supplies the text.
   */
  private StaticLayout layout(String title, int width, int lines) { String key=title+":"+width+":"+lines; StaticLayout cached=textCache.get(key); if(cached!=null)return cached; textPaint.setTextSize(22); textPaint.setColor(WHITE); textPaint.setTypeface(Typeface.create("sans-serif-condensed",Typeface.NORMAL)); StaticLayout layout=StaticLayout.Builder.obtain(CalendarData.styledTitle(title),0,title.length(),textPaint,width).setIncludePad(false).setMaxLines(lines).setEllipsize(TextUtils.TruncateAt.END).setBreakStrategy(android.text.Layout.BREAK_STRATEGY_HIGH_QUALITY).setHyphenationFrequency(android.text.Layout.HYPHENATION_FREQUENCY_NONE).build(); textCache.put(key,layout); return layout; }

  /**
   * Fills a tinted card, then draws a left color stripe clipped to the rounded corners, the icon,
   * the time in the category color and the prebuilt title layout.
   */
  private void card(Canvas c, CalendarData.CalendarEvent event, StaticLayout title, float x, float y, float w, float h) {
    // The tint divides each channel by 10 and adds a small offset, so (200, 100, 50) becomes (25,
    // 17, 15).
    int color = event.category.color; paint.setColor(Color.rgb(Color.red(color)/10+5, Color.green(color)/10+7, Color.blue(color)/10+10)); RectF bounds = new RectF(x,y,x+w,y+h); c.drawRoundRect(bounds,9,9,paint); c.save(); c.clipPath(roundPath(bounds,9)); paint.setColor(color); c.drawRect(x,y,x+6,y+h,paint); c.restore(); icon(c,categoryIcon(event),x+29,y+24f,color,14);
    text(c, event.time(), x+52, y+26, 22, color, Typeface.create("sans-serif-condensed",Typeface.NORMAL)); c.save(); c.translate(x+52,y+29); title.draw(c); c.restore();
  }

  private Path roundPath(RectF bounds,float radius) { Path path=new Path(); path.addRoundRect(bounds,radius,radius,Path.Direction.CW); return path; }
  /**
   * A 34 px single-line row. Titles with a "UM " or "FSU " prefix lose it and get a logo scaled
   * into 26 px. The title is ellipsized to the width left beside the right-aligned short time, and
   * the method ends by restoring textPaint size and color.
   */
  private void compactCard(Canvas c, CalendarData.CalendarEvent event, float x, float y, float w) { paint.setColor(0xff171b22); c.drawRoundRect(new RectF(x,y,x+w,y+34),6,6,paint); paint.setColor(event.category.color); c.drawRoundRect(new RectF(x,y,x+4,y+34),2,2,paint); textPaint.setTextSize(20); textPaint.setTypeface(Typeface.create("sans-serif-condensed",Typeface.NORMAL)); textPaint.setColor(WHITE); float timeWidth=textPaint.measureText(event.shortTime()); Bitmap logo=event.title.startsWith("UM ")?michiganLogo:event.title.startsWith("FSU ")?fsuLogo:null; float titleX=logo==null?x+12:x+43; String title=logo==null?event.title:event.title.replaceFirst("^(UM|FSU)\\s+",""); if(logo!=null){float scale=Math.min(26f/logo.getWidth(),26f/logo.getHeight()),logoW=logo.getWidth()*scale,logoH=logo.getHeight()*scale; paint.setColor(WHITE); paint.setFilterBitmap(true); c.drawBitmap(logo,null,new RectF(x+25-logoW/2,y+17-logoH/2,x+25+logoW/2,y+17+logoH/2),paint);} text(c,TextUtils.ellipsize(title,textPaint,w-titleX+x-18-timeWidth,TextUtils.TruncateAt.END).toString(),titleX,y+24,20,WHITE,textPaint.getTypeface()); text(c,event.shortTime(),x+w-timeWidth-9,y+24,20,event.category.color,textPaint.getTypeface()); textPaint.setTextSize(22); textPaint.setColor(WHITE); }

  /**
   * Sunny and Partly cloudy share the sun drawing; every other condition starts from a cloud, and
   * a condition with no matching marks stays a bare cloud.
   */
  private void weather(Canvas c,float x,float y,String condition) { if(condition.equals("Sunny")||condition.equals("Partly cloudy")){ paint.setColor(0xffffda43); c.drawCircle(x,y,9,paint); paint.setStrokeWidth(2); for(int i=0;i<8;i++){double a=i*Math.PI/4; c.drawLine(x+(float)Math.cos(a)*13,y+(float)Math.sin(a)*13,x+(float)Math.cos(a)*19,y+(float)Math.sin(a)*19,paint);} if(condition.equals("Partly cloudy")){paint.setColor(0xffdae8f2); c.drawCircle(x-8,y+10,9,paint); c.drawCircle(x+3,y+9,11,paint); c.drawRoundRect(new RectF(x-17,y+10,x+13,y+19),5,5,paint);} return;} paint.setColor(0xffb8cbd8); c.drawCircle(x-9,y,9,paint); c.drawCircle(x+2,y-3,12,paint); c.drawRoundRect(new RectF(x-18,y,x+16,y+10),5,5,paint); paint.setStrokeWidth(2); paint.setColor(condition.equals("Snow")?WHITE:0xff70b9f3); if(condition.equals("Rain")) for(int i=0;i<3;i++)c.drawLine(x-10+i*10,y+15,x-13+i*10,y+22,paint); if(condition.equals("Snow")) for(int i=0;i<3;i++)c.drawCircle(x-10+i*10,y+18,2,paint); if(condition.equals("Fog")){c.drawLine(x-18,y+15,x+17,y+15,paint); c.drawLine(x-13,y+20,x+12,y+20,paint);} if(condition.equals("Storm"))polygon(c,0xffffdc45,x+2,y+8,x-4,y+20,x+2,y+20,x-2,y+29,x+10,y+15,x+4,y+15); }

  /**
   * Dispatches on the name. An "emoji:" prefix draws the rest as text; sports names go to
   * sportBall, with "sports-badge" drawn as a basketball; mascot names go to mascot; all others
   * become stroked line glyphs in the given color.
   */
  private void icon(Canvas c, String icon, float x, float y, int color, float radius) {
    if(icon.startsWith("emoji:")){ text(c,icon.substring(6),x-radius,y+radius*.7f,radius*1.8f,color,Typeface.DEFAULT); return; } if(icon.equals("soccer")||icon.equals("basketball")||icon.equals("volleyball")||icon.equals("sports-badge")){sportBall(c,icon.equals("sports-badge")?"basketball":icon,x,y,radius);return;}
    if(icon.equals("bluey")||icon.equals("pikachu")||icon.equals("trex")||icon.equals("shark")||icon.equals("exploding-head")||icon.equals("track")){mascot(c,icon,x,y,radius);return;}
    paint.setColor(color); paint.setStrokeWidth(2); paint.setStyle(Paint.Style.STROKE);
    if(icon.equals("medical")){paint.setStyle(Paint.Style.FILL); c.drawRect(x-3,y-radius,x+3,y+radius,paint); c.drawRect(x-radius,y-3,x+radius,y+3,paint);}
    else if(icon.equals("work")){c.drawRoundRect(new RectF(x-radius,y-7,x+radius,y+10),3,3,paint); c.drawRect(x-5,y-12,x+5,y-7,paint); c.drawLine(x-radius,y+1,x+radius,y+1,paint);}
    else if(icon.equals("school")){c.drawRect(x-11,y-10,x+11,y+12,paint); for(int row=-1;row<=1;row++)for(int col=0;col<2;col++)c.drawRect(x+row*6-1,y-6+col*7,x+row*6+1,y-3+col*7,paint);}
    else if(icon.equals("family")){c.drawCircle(x-6,y-6,4,paint); c.drawCircle(x+6,y-6,4,paint); c.drawRoundRect(new RectF(x-11,y+1,x-1,y+12),3,3,paint); c.drawRoundRect(new RectF(x+1,y+1,x+11,y+12),3,3,paint);}
    else if(icon.equals("trophy")){c.drawArc(new RectF(x-11,y-13,x+11,y+5),0,180,false,paint); c.drawLine(x,y+5,x,y+11,paint); c.drawLine(x-7,y+12,x+7,y+12,paint);}
    else { c.drawCircle(x,y,radius,paint); if(icon.equals("volleyball")){for(int i=0;i<3;i++){c.save(); c.rotate(i*120,x,y); c.drawArc(new RectF(x-radius,y-radius,x+radius,y+radius*.2f),0,180,false,paint); c.restore();}} else if(icon.equals("soccer")){Path p=new Path(); for(int i=0;i<6;i++){double a=i*Math.PI*2/5; float px=x+(float)Math.cos(a)*radius*.45f,py=y+(float)Math.sin(a)*radius*.45f; if(i==0)p.moveTo(px,py); else p.lineTo(px,py); if(i<5)c.drawLine(px,py,x+(float)Math.cos(a)*radius,y+(float)Math.sin(a)*radius,paint);} c.drawPath(p,paint);} else {c.drawLine(x-radius,y,x+radius,y,paint); c.drawLine(x,y-radius,x,y+radius,paint); c.drawArc(new RectF(x-radius*.6f,y-radius,x+radius*.6f,y+radius),75,210,false,paint);}}
    // Leaves the shared paint in FILL for the next caller.
    paint.setStyle(Paint.Style.FILL);
  }

  /**
   * Works in a 16-unit radius frame via translate and scale, so every shape scales with radius.
   * There are two saves: the clip one is restored before the outline and sheen, so those are not
   * clipped.
   */
  private void sportBall(Canvas c,String type,float cx,float cy,float radius) {
    c.save(); c.translate(cx,cy); c.scale(radius/16f,radius/16f); boolean basketball=type.equals("basketball"), soccer=type.equals("soccer");
    int highlight=basketball?0xffffc575:0xffffffff, base=basketball?0xffee8423:0xffe6e9e5, shadow=basketball?0xff96501e:0xff909d9f;
    paint.setStyle(Paint.Style.FILL); paint.setShader(new RadialGradient(-6,-7,28,new int[]{highlight,base,shadow},new float[]{0f,.48f,1f},Shader.TileMode.CLAMP)); c.drawCircle(0,0,16,paint); paint.setShader(null);
    Path clip=new Path(); clip.addCircle(0,0,15.5f,Path.Direction.CW); c.save(); c.clipPath(clip);
    if(basketball){ paint.setColor(0xff4c321e); paint.setStrokeWidth(1.45f); paint.setStyle(Paint.Style.STROKE); c.drawLine(-16,0,16,0,paint); c.drawLine(0,-16,0,16,paint); Path line=new Path(); line.moveTo(-11,-15); line.cubicTo(5,-7,5,7,-11,15); c.drawPath(line,paint); line.reset(); line.moveTo(11,-15); line.cubicTo(-5,-7,-5,7,11,15); c.drawPath(line,paint); paint.setStyle(Paint.Style.FILL); paint.setColor(0x30763a11); for(int y=-12;y<=12;y+=3)for(int x=-12;x<=12;x+=3)if(x*x+y*y<205)c.drawCircle(x+(y%2)*.5f,y,.32f,paint);}
    else if(soccer){float[] pentagon=new float[10]; for(int i=0;i<5;i++){double a=-Math.PI/2+i*2*Math.PI/5; pentagon[i*2]=(float)Math.cos(a)*6; pentagon[i*2+1]=(float)Math.sin(a)*6;} polygon(c,0xff17232b,pentagon); for(int i=0;i<5;i++){c.save(); c.rotate(i*72); polygon(c,0xff25323a,-4,-15,-2,-11,3,-10,7,-14,4,-19,-2,-19); paint.setColor(0xff46545b); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(.85f); Path seam=new Path(); seam.moveTo(0,-6); seam.lineTo(-2,-11); seam.moveTo(5.7f,-1.8f); seam.lineTo(9,-6); seam.lineTo(14,-5); c.drawPath(seam,paint); c.restore();}}
    else { for(int i=0;i<3;i++){c.save(); c.rotate(i*120); Path petal=new Path(); petal.moveTo(0,0); petal.cubicTo(9,-1,13,-7,11,-15); petal.lineTo(16,-10); petal.cubicTo(15,0,9,7,1,9); petal.close(); paint.setStyle(Paint.Style.FILL); paint.setColor(i==1?0xfff4c467:0xffd5ddd9); c.drawPath(petal,paint); paint.setColor(0xff64757a); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(.9f); Path seam=new Path(); seam.moveTo(0,0); seam.cubicTo(9,-1,13,-7,11,-15); c.drawPath(seam,paint); seam.reset(); seam.moveTo(1,5); seam.cubicTo(11,3,17,-3,16,-10); c.drawPath(seam,paint); c.restore();}}
    c.restore(); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(.8f); paint.setColor(0xff5f686b); c.drawCircle(0,0,15.6f,paint); paint.setStyle(Paint.Style.FILL); paint.setShader(new RadialGradient(-6,-8,11,new int[]{0x55ffffff,0x00ffffff},null,Shader.TileMode.CLAMP)); c.drawCircle(0,0,15,paint); paint.setShader(null); c.restore();
  }

  /**
   * Walks the category array, taking the x position and default icon at the same index unless the
   * category has an icon override. The footer shows the repository's status or a sample label.
   */
  private void legend(Canvas c) { float[] x={62,238,426,620,852,1045,1232,1515}; String[] icons={"sports-badge","pikachu","trex","bluey","family","shark","exploding-head","work"}; CalendarData.Category[] categories={CalendarData.Category.SAILOR,CalendarData.Category.CREWS,CalendarData.Category.OCEAN,CalendarData.Category.SOUTHERN,CalendarData.Category.FAMILY,CalendarData.Category.JENNY,CalendarData.Category.WORK}; for(int i=0;i<categories.length;i++){String icon=categories[i].iconOverride==null?icons[i]:categories[i].iconOverride; icon(c,icon,x[i]+15,1032,categories[i].color,i==0?14:15); text(c,categories[i].label,x[i]+43,1040,25,WHITE,Typeface.create("sans-serif-condensed",Typeface.NORMAL));} text(c,"Menu: connect family website",1570,1070,14,0xff6d899e,Typeface.DEFAULT); text(c,repository instanceof IcsRepository?((IcsRepository)repository).status():"SAMPLE EVENTS & WEATHER",32,1070,14,0xff6d899e,Typeface.DEFAULT); }

  /**
   * A category override wins, and several categories map to fixed mascots. The sports category
   * picks a ball from title keywords, then falls back to the event's icon, with "family" swapped
   * for "sports-badge".
   */
  private String categoryIcon(CalendarData.CalendarEvent event) { if(event.category.iconOverride!=null)return event.category.iconOverride; if(event.category==CalendarData.Category.SOUTHERN)return"bluey"; if(event.category==CalendarData.Category.CREWS)return"pikachu"; if(event.category==CalendarData.Category.OCEAN)return"trex"; if(event.category==CalendarData.Category.JENNY)return"shark"; if(event.category==CalendarData.Category.WORK)return"exploding-head"; if(event.category==CalendarData.Category.SAILOR){String text=event.title.toLowerCase(Locale.US); if(text.contains("volleyball")||text.contains("vball"))return"volleyball"; if(text.contains("basketball"))return"basketball"; if(text.contains("track")||text.contains("cross country"))return"track"; if(text.contains("soccer"))return"soccer";} if(event.category==CalendarData.Category.SAILOR)return event.icon.equals("family")?"sports-badge":event.icon;return event.icon; }
  /**
   * Points are x, y pairs, at least one pair; the path is closed and filled, and the paint is left
   * in FILL.
   */
  private void polygon(Canvas c,int color,float... points){Path path=new Path(); path.moveTo(points[0],points[1]); for(int i=2;i<points.length;i+=2)path.lineTo(points[i],points[i+1]); path.close(); paint.setColor(color); paint.setStyle(Paint.Style.FILL); c.drawPath(path,paint);}
  /**
   * Uses the same 16-unit frame as sportBall; from icon(), the only name that reaches the final
   * shape is "track".
   */
  private void mascot(Canvas c,String icon,float x,float y,float radius){c.save(); c.translate(x,y); c.scale(radius/16f,radius/16f); paint.setStyle(Paint.Style.FILL); if(icon.equals("bluey")){polygon(c,0xff76b9ef,-13,-5,-14,-19,-4,-10); polygon(c,0xff76b9ef,4,-10,14,-19,13,-5); polygon(c,0xff30649f,-11,-9,-12,-16,-6,-10); polygon(c,0xff30649f,7,-10,12,-16,11,-8); paint.setColor(0xff76b9ef); c.drawRoundRect(new RectF(-14,-10,14,15),7,7,paint); paint.setColor(0xff30649f); c.drawOval(new RectF(-13,-8,-1,6),paint); paint.setColor(0xffffdfa5); c.drawOval(new RectF(-11,1,11,14),paint); paint.setColor(WHITE); c.drawOval(new RectF(-10,-7,-2,3),paint); c.drawOval(new RectF(2,-7,10,3),paint); paint.setColor(0xff152638); c.drawCircle(-5,-2,2,paint); c.drawCircle(5,-2,2,paint); c.drawOval(new RectF(-4,3,4,7),paint); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1); c.drawArc(new RectF(-5,5,5,11),0,180,false,paint);}else if(icon.equals("pikachu")){polygon(c,0xffffdc45,-11,-3,-15,-20,-5,-10); polygon(c,0xffffdc45,5,-10,15,-20,11,-3); polygon(c,0xff23252a,-15,-20,-12,-10,-9,-14); polygon(c,0xff23252a,15,-20,12,-10,9,-14); paint.setColor(0xffffdc45); c.drawOval(new RectF(-14,-9,14,15),paint); paint.setColor(0xff23252a); c.drawCircle(-6,-1,2.4f,paint); c.drawCircle(6,-1,2.4f,paint); c.drawCircle(0,4,1.4f,paint); paint.setColor(WHITE); c.drawCircle(-6.6f,-1.8f,.8f,paint); c.drawCircle(5.4f,-1.8f,.8f,paint); paint.setColor(0xfffa5757); c.drawCircle(-10,6,3,paint); c.drawCircle(10,6,3,paint); paint.setColor(0xff23252a); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1); c.drawArc(new RectF(-4,4,4,10),0,180,false,paint);}else if(icon.equals("trex")){polygon(c,0xff35d994,-17,4,-6,7,0,0,2,-10,14,-12,17,-8,17,-2,7,-2,9,2,4,2,2,8,5,15,-1,15,-4,8,-8,10,-14,8); paint.setColor(0xff091f18); c.drawCircle(11,-8,1.6f,paint); polygon(c,WHITE,10,-2,12,-2,11,-.5f); polygon(c,WHITE,14,-2,16,-2,15,-.5f); paint.setColor(0xff35d994); paint.setStrokeWidth(2); c.drawLine(3,2,8,5,paint);}else if(icon.equals("exploding-head")){paint.setColor(0xffffd44a); c.drawRoundRect(new RectF(-13,-4,13,16),8,8,paint); polygon(c,0xffff842b,-14,-7,-8,-10,-11,-17,-4,-14,0,-20,4,-14,11,-17,8,-10,14,-7,7,-4,-7,-4); paint.setColor(0xffffc9d4); c.drawCircle(-5,-10,3.8f,paint); c.drawCircle(0,-12,4.2f,paint); c.drawCircle(5,-10,3.8f,paint); paint.setColor(WHITE); c.drawCircle(-5,2,3.3f,paint); c.drawCircle(5,2,3.3f,paint); paint.setColor(0xff3d2b24); c.drawCircle(-5,2,1.7f,paint); c.drawCircle(5,2,1.7f,paint); c.drawOval(new RectF(-3,7,3,13),paint); polygon(c,0xffffd44a,-18,-13,-16,-16,-14,-12); polygon(c,0xffffd44a,15,-14,18,-17,19,-12);}else if(icon.equals("shark")){polygon(c,0xff9fb5c4,-11,-3,-19,-11,-17,0,-19,10,-10,4,-5,6,4,5,15,1,19,-2,12,-6,4,-7,0,-16,-4,-6); polygon(c,0xffedf6fc,-10,2,-4,5,4,4,15,0,18,-2,9,0,0,1); polygon(c,0xff7895aa,-3,4,0,11,5,4); paint.setColor(0xff142431); c.drawCircle(12,-3.5f,1.2f,paint); paint.setStrokeWidth(.9f); c.drawLine(13,-.5f,17,-1.5f,paint); for(int i=0;i<3;i++)c.drawLine(4+i*2,-4,3+i*2,-.5f,paint); polygon(c,WHITE,14,-1,15,-1.3f,14.7f,-.2f);}else{polygon(c,0xffff922e,-14,-10,-5,-10,-3,-3,5,3,14,6,15,12,-15,12,-15,6,-12,3); paint.setColor(WHITE); c.drawRoundRect(new RectF(-15,10,15,14),2,2,paint); paint.setStrokeWidth(1.6f); c.drawLine(-3,1,3,-1,paint); c.drawLine(1,4,7,2,paint);}
    paint.setStyle(Paint.Style.FILL); c.restore(); }
  /**
   * right measures at the given size with the default typeface, then draws so the text ends at the
   * right edge.
   */
  private void text(Canvas c,String value,float x,float y,float size,int color,Typeface typeface){paint.setColor(color); paint.setTextSize(size); paint.setTypeface(typeface); c.drawText(value,x,y,paint);} private void right(Canvas c,String value,float right,float y,float size,int color){paint.setTextSize(size); paint.setTypeface(Typeface.DEFAULT); text(c,value,right-paint.measureText(value),y,size,color,Typeface.DEFAULT);}
}
