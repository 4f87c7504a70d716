/*
 * Draws a phone-sized wallpaper for one day into a new bitmap: a gradient background, wave lines,
 * a seasonal accent, a date header, up to ten event cards and a sync footer. All drawing uses a
 * fixed 390 by 844 coordinate space that is scaled to the requested pixel size, so every number
 * below is in those units. One Paint object is shared by every step, and the label helper resets
 * its shader, style, colour, size and typeface before each text draw. Event icons come from the
 * passed view's wallpaperIcon method.
 */
package com.calriza.tv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class WallpaperRenderer {
    static Bitmap render(int width, int height, Calendar selectedDay,
                         List<CalendarData.CalendarEvent> events, CalendarData.WeatherDay weather,
                         long dataTime, boolean dataComplete, DashboardView iconRenderer) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Maps the 390 x 844 design space onto the bitmap; for a 1170 x 2532 request both axes
        // scale by 3.
        canvas.scale(width / 390f, height / 844f);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new LinearGradient(0, 0, 390, 844,
                new int[]{0xFF091C2C, 0xFF030A13, 0xFF102733}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, 390, 844, paint);
        // The shader must be cleared, or every later fill would keep painting the gradient.
        paint.setShader(null);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(.6f);
        paint.setColor(0xFF254252);
        for (int row = 0; row < 6; row++) {
            Path wave = new Path();
            wave.moveTo(0, 795 + row * 9);
            for (int x = 0; x < 390; x += 65) {
                wave.quadTo(x + 32, 781 + row * 9, x + 65, 795 + row * 9);
            }
            canvas.drawPath(wave, paint);
        }
        paint.setStyle(Paint.Style.FILL);

        // SeasonalArt draws in its own coordinates. The translate and the 0.28 scale shrink it,
        // and the clip keeps it inside the 40 x 55 box at the right of the header. save/restore
        // undoes all three for later drawing.
        canvas.save();
        canvas.clipRect(330, 212, 370, 267);
        canvas.translate(-77, 210);
        canvas.scale(.28f, .28f);
        new SeasonalArt().drawAccent(canvas, selectedDay.get(Calendar.MONTH));
        canvas.restore();

        label(canvas, paint, "UPSHORE", 24, 230, 10, 0xFF95C4D8, true);
        label(canvas, paint, new SimpleDateFormat("EEEE, MMMM d", Locale.US).format(selectedDay.getTime()), 24, 259, 22, 0xFFF0F5FA, true);
        // Counts every event passed in, not only the ten drawn: 1 gives "1 event today", while 0
        // or 12 give the plural.
        String subtitle = events.size() + " event" + (events.size() == 1 ? "" : "s") + " today";
        if (weather != null) subtitle += "  ·  Toledo " + weather.high + "° / " + weather.low + "°";
        label(canvas, paint, subtitle, 24, 280, 11, 0xFFB1C5D4, false);

        int margin = 24;
        float top = 296;
        float available = 370;
        float gap = 8;
        int compactCount = 0;
        int maxEvents = 10;
        // Cards share the 370 units below the header. Compact cards get at most 38, and the other
        // cards split what is left, capped at 112. With 3 events, 1 of them compact, compactHeight
        // is min(38, 354 / 3) = 38 and normalHeight is min(112, (354 - 38) / 2) = 112. With 10
        // compact events, compactHeight is 298 / 10 = 29.8.
        int displayed = Math.min(events.size(), maxEvents);
        for (int i = 0; i < displayed; i++) if (events.get(i).compact) compactCount++;
        float compactHeight = Math.min(38f, (available - (displayed - 1) * gap)
                / Math.max(1, displayed));
        // When every card is compact, which includes the empty list, the fixed 85 avoids dividing
        // by zero.
        float normalHeight = displayed == compactCount ? 85
                : Math.min(112, (available - (displayed - 1) * gap - compactCount * compactHeight) / (displayed - compactCount));

        float y = top;
        // With no events a single placeholder card is drawn, and its wording depends on whether
        // the data load finished.
        if (events.isEmpty()) {
            paint.setColor(0xFF102330);
            canvas.drawRoundRect(new RectF(margin, y, 390 - margin, y + 85), 12, 12, paint);
            label(canvas, paint, dataComplete ? "A little room to breathe." : "Calendar data unavailable",
                    42, y + 36, 18, 0xFFECF4F8, true);
            label(canvas, paint, dataComplete ? "No events scheduled today." : "Refresh when the TV is connected.",
                    42, y + 61, 13, 0xFFB1C5D4, false);
        }
        for (int i = 0; i < Math.min(events.size(), maxEvents); i++) {
            CalendarData.CalendarEvent event = events.get(i);
            int color = event.category.color;
            float eventHeight = event.compact ? compactHeight : normalHeight;
            StaticLayout titleLayout = null;
            // Only full cards of at least 61 units get a wrapped title; shorter ones fall to the
            // one-line layout in the last branch.
            if (!event.compact && eventHeight >= 61) {
                TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                titlePaint.setColor(0xFFF3F6FA);
                titlePaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                titlePaint.setTextSize(eventHeight >= 88 ? 17 : 15);
                // The title gets as many lines as fit below the 42 units of header and padding,
                // clamped to between 1 and 4.
                int maxLines = Math.max(1, Math.min(4,
                        (int) ((eventHeight - 42) / titlePaint.getFontMetricsInt(null))));
                titleLayout = StaticLayout.Builder.obtain(
                        CalendarData.styledTitle(event.title), 0, event.title.length(),
                        titlePaint, 282)
                        .setIncludePad(false)
                        .setMaxLines(maxLines)
                        .setEllipsize(TextUtils.TruncateAt.END)
                        .build();
                // Shrinks the card to fit the laid-out title, so a short title gives a shorter
                // card and the next card moves up.
                eventHeight = Math.min(eventHeight, titleLayout.getHeight() + 42);
            }
            paint.setColor(0xFF10202E);
            canvas.drawRoundRect(new RectF(margin, y, 390 - margin, y + eventHeight), 10, 10, paint);
            // Keeps the category colour's RGB and replaces its alpha with 0x22, giving a faint
            // tint over the dark base drawn just before.
            paint.setColor((color & 0x00FFFFFF) | 0x22000000);
            canvas.drawRoundRect(new RectF(margin, y, 390 - margin, y + eventHeight), 10, 10, paint);
            canvas.save();
            // Limits the 4-unit colour stripe on the left edge to the card's bounds.
            canvas.clipRect(margin, y, 390 - margin, y + eventHeight);
            paint.setColor(color);
            canvas.drawRoundRect(new RectF(margin, y, margin + 4, y + eventHeight), 2, 2, paint);
            canvas.restore();
            // Compact cards show an icon, one ellipsized title line and a short time, all centred
            // vertically; the 5 added to the centre lowers the text baseline.
            if (event.compact) {
                iconRenderer.wallpaperIcon(canvas, event, margin + 21, y + eventHeight / 2, 11);
                paint.setTextSize(14);
                paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                CharSequence title = TextUtils.ellipsize(event.title,
                        new TextPaint(paint), 222, TextUtils.TruncateAt.END);
                label(canvas, paint, title.toString(), margin + 41, y + eventHeight / 2 + 5,
                        14, 0xFFF3F6FA, false);
                label(canvas, paint, event.shortTime(), margin + 294, y + eventHeight / 2 + 5,
                        12, color, true);
            } else if (titleLayout != null) {
                iconRenderer.wallpaperIcon(canvas, event, margin + 21, y + 20, 11);
                label(canvas, paint, event.time() + "  ·  " + event.category.label,
                        margin + 40, y + 21, 12, color, true);
                canvas.save();
                canvas.clipRect(margin + 40, y + 30, 390 - margin - 16, y + eventHeight - 7);
                canvas.translate(margin + 40, y + 30);
                titleLayout.draw(canvas);
                canvas.restore();
            } else {
                label(canvas, paint, event.time() + " · " + event.category.label,
                        margin + 13, y + 13, 10, color, true);
                paint.setTextSize(13);
                paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                CharSequence title = TextUtils.ellipsize(event.title,
                        new TextPaint(paint), 310, TextUtils.TruncateAt.END);
                label(canvas, paint, title.toString(), margin + 13, y + 29,
                        13, 0xFFF3F6FA, false);
            }
            y += eventHeight + gap;
        }
        // The footer starts 18 below the last card but is kept between 570 and 678, so an empty or
        // short list still puts it at 570.
        float footer = Math.min(678, Math.max(570, y + 18));
        if (events.size() > maxEvents) {
            label(canvas, paint, "Showing " + maxEvents + " of " + events.size()
                    + " events · Open Calendar for all", margin, footer, 10, 0xFFA9C7D6, false);
            footer += 14;
        }
        // A dataTime of 0 means no sync has happened.
        String sync = dataTime == 0 ? "No calendar sync yet"
                : new SimpleDateFormat("MMM d, h:mm a", Locale.US).format(new Date(dataTime));
        label(canvas, paint, (dataComplete ? "Synced " : "Saved calendars · ") + sync,
                margin, footer, 10, 0xFFA9C7D6, false);
        // Stamps the time the image was drawn, which can differ from the sync time above.
        label(canvas, paint, "Image " + new SimpleDateFormat("h:mm a", Locale.US)
                        .format(new Date()) + (weather == null ? "" : " · Weather: Open-Meteo"),
                margin, footer + 14, 9, 0xFF8EA9BA, false);
        return bitmap;
    }

    /**
     * Resets the shared paint's shader and style first, because earlier steps leave a gradient or
     * a stroke style on it.
     */
    private static void label(Canvas canvas, Paint paint, String text, float x, float y,
                              float size, int color, boolean bold) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextSize(size);
        paint.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        canvas.drawText(text, x, y, paint);
    }
}
