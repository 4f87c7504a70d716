/*
 * Paints motifs chosen by a month index onto a canvas using fixed pixel coordinates inside a strip
 * about 1060 to 1630 wide and 140 tall. draw adds a soft tinted backdrop first, and drawAccent
 * draws the shapes alone. Both go through one private method that picks a motif and calls small
 * shape helpers. All helpers share one Paint and change its color, style, stroke width and shader
 * freely, so the private method resets shader and style at the end.
 */
package com.calriza.tv;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

/** Procedural seasonal decorations drawn into the header band. */
final class SeasonalArt {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  void draw(Canvas c, int month) {
    draw(c, month, true);
  }

  void drawAccent(Canvas c, int month) {
    draw(c, month, false);
  }

  private void draw(Canvas c, int month, boolean includeBackdrop) {
    // One backdrop tone per month index 0 to 11. It is read by the backdrop and by the month 9
    // crescent, so those paths need month in that range.
    int[] tones = {0xFF183749, 0xFF462239, 0xFF253C35, 0xFF253B38, 0xFF253C35, 0xFF183B42, 0xFF173846, 0xFF323C36, 0xFF3E3020, 0xFF35233E, 0xFF3B2D23, 0xFF193C35};
    if (includeBackdrop) {
      // The gradient fades from transparent at x 850, through the month tone, to transparent at x
      // 1750, so the 800–1760 rectangle has no hard edges. The shader is cleared right after so
      // later shapes use plain colors.
      paint.setShader(new LinearGradient(850, 0, 1750, 140, new int[] { Color.TRANSPARENT, tones[month], Color.TRANSPARENT }, null, Shader.TileMode.CLAMP));
      c.drawRect(800, 0, 1760, 140, paint);
      paint.setShader(null);
    }
    // Seasonal shapes stay inside this strip of the header.
    c.save();
    // The backdrop is drawn before this clip, so it spans wider than the shapes. The restore at
    // the end removes the clip from the caller's canvas.
    c.clipRect(1060, 0, 1630, 140);
    if (month == 9) {
      pumpkin(c, 1135, 106, 24); pumpkin(c, 1510, 109, 30);
      for (int i = 0; i < 3; i++) {
        float x = 1210 + i * 109, y = 30 + (i % 2) * 15;
        paint.setColor(0xFF877D9E); Path b = new Path();
        b.moveTo(x - 23, y + 2); b.quadTo(x - 14, y - 14, x - 5, y - 3); b.lineTo(x - 2, y - 7); b.lineTo(x, y - 3); b.lineTo(x + 3, y - 7); b.lineTo(x + 5, y - 3); b.quadTo(x + 15, y - 14, x + 23, y + 2);
        b.quadTo(x + 12, y - 2, x + 7, y + 6); b.quadTo(x, y + 1, x - 7, y + 6); b.quadTo(x - 14, y - 2, x - 23, y + 2); c.drawPath(b, paint);
      }
      // A pale disc is overdrawn by a backdrop-tone disc shifted 8 right and 7 up, leaving only a
      // crescent of the first one visible.
      paint.setColor(0xFFE8D2A6); c.drawCircle(1570, 28, 17, paint); paint.setColor(tones[month]); c.drawCircle(1578, 21, 17, paint);
    } else if (month == 10) {
      for (int i = 0; i < 8; i++) leaf(c, 1100 + i * 65, 24 + (i % 3) * 39, i * 37, i % 2 == 0 ? 0xFFCB8547 : 0xFFD5AB62);
      turkey(c, 1440, 103);
    } else if (month == 11) {
      tree(c, 1130, 127, 50); tree(c, 1550, 132, 65);
      // Control point (1340, 60) puts the wire's midpoint at 0.25*8 + 0.5*60 + 0.25*8 = 34. Style
      // goes back to fill right after, so the bulbs draw solid.
      paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1); paint.setColor(0xFF829991); Path wire = new Path(); wire.moveTo(1070, 8); wire.quadTo(1340, 60, 1620, 8); c.drawPath(wire, paint); paint.setStyle(Paint.Style.FILL);
      // sin(i*pi/10) goes 0, then 1 at i=5, then 0 again at i=10, so bulb heights run 10, 33, 10
      // and follow the wire's sag.
      for (int i = 0; i < 11; i++) { float x = 1085 + i * 50, y = 10 + (float) Math.sin(i * Math.PI / 10) * 23; paint.setColor(i % 2 == 0 ? 0xFFE9B965 : 0xFFD76665); c.drawCircle(x, y, 3, paint); }
      snow(c, 1350, 87, 11); snow(c, 1460, 53, 7);
    } else if (month == 1) {
      // Precedence makes the radius (i % 2) * 5 + 10, which alternates 10 and 15.
      for (int i = 0; i < 7; i++) heart(c, 1100 + i * 76, 25 + (i % 3) * 35, i % 2 * 5 + 10, i % 2 == 0 ? 0xFFCF7E9C : 0xFFE7AFBA);
    } else if (month == 0 || month == 2) {
      for (int i = 0; i < 10; i++) snow(c, 1090 + i * 55, 15 + (i % 3) * 36, 5 + (i % 3) * 3);
      tree(c, 1530, 134, 55); if (month == 2) { paint.setColor(0xFFD1C59A); c.drawCircle(1150, 108, 16, paint); }
    } else if (month == 3 || month == 4) {
      for (int i = 0; i < 7; i++) flower(c, 1090 + i * 78, 50 + (i % 2) * 54, i % 2 == 0 ? 0xFFD49BBD : 0xFFD9C998);
      for (int i = 0; i < 4; i++) leaf(c, 1130 + i * 130, 120, i * 31, 0xFF80AC8A);
    } else if (month >= 5 && month <= 7) {
      paint.setColor(0xFFEACB86); c.drawCircle(1510, 32, 18, paint);
      // Each row adds 60-wide arcs while x is below 1630, giving ten arcs that end at 1660; the
      // clip trims the overshoot. Rows sit 9 apart, and each control point is 12 above the
      // baseline.
      for (int i = 0; i < 4; i++) { paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.4f); paint.setColor(0xFF608C9D); Path wave = new Path(); wave.moveTo(1060, 104 + i * 9); for (int x = 1060; x < 1630; x += 60) wave.quadTo(x + 30, 92 + i * 9, x + 60, 104 + i * 9); c.drawPath(wave, paint); }
      paint.setStyle(Paint.Style.FILL); paint.setColor(0xFFC9D9D7); Path mainSail = new Path(); mainSail.moveTo(1275, 30); mainSail.lineTo(1275, 92); mainSail.lineTo(1228, 92); mainSail.close(); c.drawPath(mainSail, paint);
      paint.setColor(0xFF98B5BA); c.drawRect(1278, 27, 1280, 102, paint); Path hull = new Path(); hull.moveTo(1224, 101); hull.lineTo(1305, 101); hull.lineTo(1290, 115); hull.lineTo(1240, 115); hull.close(); c.drawPath(hull, paint);
    } else { for (int i = 0; i < 9; i++) leaf(c, 1090 + i * 60, 25 + (i % 3) * 38, i * 31, i % 2 == 0 ? 0xFFC19458 : 0xFFBDB06A); }
    // The helpers leave the shared paint in whatever state their last shape needed, so it is reset
    // here.
    c.restore(); paint.setShader(null); paint.setStyle(Paint.Style.FILL);
  }

  /**
   * The body oval, from y-0.8r to y+0.65r, and its shading scale with r, but the eye and mouth
   * offsets are fixed pixels, so both pumpkins get the same face. The arc from 0 to 180 degrees
   * with useCenter fills the lower half of its oval.
   */
  private void pumpkin(Canvas c, float x, float y, float r) {
    paint.setColor(0xFF876B49); c.drawRoundRect(new RectF(x - 3, y - r - 9, x + 3, y - r + 3), 2, 2, paint);
    paint.setShader(new RadialGradient(x - 7, y - 9, r * 2, new int[] { 0xFFDBA04B, 0xFFA75C29 }, null, Shader.TileMode.CLAMP)); c.drawOval(new RectF(x - r, y - r * .8f, x + r, y + r * .65f), paint); paint.setShader(null);
    paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1); paint.setColor(0xFF87542D); c.drawOval(new RectF(x - r * .45f, y - r * .78f, x + r * .45f, y + r * .63f), paint); paint.setStyle(Paint.Style.FILL);
    paint.setColor(0xFF35262B); Path face = new Path(); face.moveTo(x - 13, y - 4); face.lineTo(x - 7, y - 11); face.lineTo(x - 3, y - 3); face.close(); face.moveTo(x + 3, y - 3); face.lineTo(x + 7, y - 11); face.lineTo(x + 13, y - 4); face.close(); c.drawPath(face, paint); c.drawArc(new RectF(x - 12, y - 2, x + 12, y + 12), 0, 180, true, paint);
  }

  /**
   * Rotation is about the leaf's own center, and save/restore keeps the angle from carrying into
   * later shapes.
   */
  private void leaf(Canvas c, float x, float y, float angle, int color) { c.save(); c.rotate(angle, x, y); paint.setColor(color); Path p = new Path(); p.moveTo(x, y - 13); p.cubicTo(x + 19, y - 6, x + 12, y + 9, x, y + 13); p.cubicTo(x - 12, y + 9, x - 19, y - 6, x, y - 13); c.drawPath(p, paint); paint.setColor(0xFF736143); paint.setStrokeWidth(1); c.drawLine(x, y - 9, x, y + 16, paint); c.restore(); }
  /**
   * The three triangles step down by 0.23h, with half-widths 12, 20 and 28 and height 0.48h. For h
   * = 50 their tops sit 50, 38.5 and 27 above the base, and the last one ends 3 above it, over the
   * trunk.
   */
  private void tree(Canvas c, float x, float base, float h) { paint.setColor(0xFF6E6753); c.drawRect(x - 3, base - 8, x + 3, base, paint); paint.setColor(0xFF739987); for (int i = 0; i < 3; i++) { float y = base - h + i * h * .23f, w = 12 + i * 8; Path p = new Path(); p.moveTo(x, y); p.lineTo(x + w, y + h * .48f); p.lineTo(x - w, y + h * .48f); p.close(); c.drawPath(p, paint); } paint.setColor(0xFFE1E8DC); c.drawCircle(x, base - h, 2, paint); }
  /**
   * Three lines through the center at 0, 60 and 120 degrees give six arms of length r.
   */
  private void snow(Canvas c, float x, float y, float r) { paint.setColor(0xFFA8C9D6); paint.setStrokeWidth(1); for (int i = 0; i < 3; i++) { double a = i * Math.PI / 3; c.drawLine(x - (float) Math.cos(a) * r, y - (float) Math.sin(a) * r, x + (float) Math.cos(a) * r, y + (float) Math.sin(a) * r, paint); } }
  private void heart(Canvas c, float x, float y, float r, int color) { paint.setColor(color); Path h = new Path(); h.moveTo(x, y + r); h.cubicTo(x - r * 2, y - r * .2f, x - r, y - r * 1.4f, x, y - r * .5f); h.cubicTo(x + r, y - r * 1.4f, x + r * 2, y - r * .2f, x, y + r); c.drawPath(h, paint); }
  private void flower(Canvas c, float x, float y, int color) { paint.setColor(0xFF80A48B); paint.setStrokeWidth(1.5f); c.drawLine(x, y, x - 3, y + 27, paint); paint.setColor(color); for (int i = 0; i < 5; i++) { double a = i * Math.PI * 2 / 5; c.drawCircle(x + (float) Math.cos(a) * 7, y + (float) Math.sin(a) * 7, 5, paint); } paint.setColor(0xFFD8BC72); c.drawCircle(x, y, 3.5f, paint); }
  /**
   * Five feathers are rotated about the body center from -65 to 63 degrees in 32-degree steps,
   * then the body, head, beak and eye are drawn over them.
   */
  private void turkey(Canvas c, float x, float y) { for (int i = 0; i < 5; i++) { c.save(); c.rotate(-65 + i * 32, x, y); paint.setColor(i % 2 == 0 ? 0xFFBC884D : 0xFF99694B); c.drawOval(new RectF(x - 7, y - 35, x + 7, y + 3), paint); c.restore(); } paint.setColor(0xFF705947); c.drawOval(new RectF(x - 12, y - 13, x + 12, y + 13), paint); c.drawCircle(x + 10, y - 17, 7, paint); paint.setColor(0xFFD9AE62); Path beak = new Path(); beak.moveTo(x + 16, y - 19); beak.lineTo(x + 24, y - 16); beak.lineTo(x + 16, y - 13); beak.close(); c.drawPath(beak, paint); paint.setColor(0xFFE2CEB1); c.drawCircle(x + 11, y - 19, 1.5f, paint); }
}
