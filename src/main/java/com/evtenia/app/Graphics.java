/*
 * Custom Android views that draw simple line icons. `Drawn` gives its subclasses a shared paint, a
 * dp-to-pixel helper and a round 2dp stroke setup in the view's colour. `Nav` draws one of several
 * named glyphs on a 24-unit grid centred in the view. `Speaker` draws a fixed speaker glyph in a
 * 24dp box. `Level` fills three rising bars. `Shared` instead reads path commands from a JSON
 * asset, loaded once into a static field, builds a `Path`, and scales it from the asset's viewport
 * to its own size.
 */
package com.evtenia.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class Graphics {
  abstract static class Drawn extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final int color;
    /**
     * Turns off hardware acceleration for this view so every draw runs on a software layer.
     */
    Drawn(Context context, int color) { super(context); this.color = color; setLayerType(LAYER_TYPE_SOFTWARE, null); }
    /**
     * Converts density-independent units to pixels, for example 2 at density 3 gives 6 pixels.
     */
    float dp(float value) { return value * getResources().getDisplayMetrics().density; }
    /**
     * Resets the shared paint to a stroke on every draw; this matters because the Settings glyph
     * leaves it in fill mode.
     */
    void stroke(Canvas canvas) { paint.setColor(color); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2)); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); }
  }

  static final class Nav extends Drawn {
    final String kind; final float size;
    Nav(Context context, String kind, int color) { this(context, kind, color, 24); }
    Nav(Context context, String kind, int color, float size) { super(context, color); this.kind = kind; this.size = size; }
    @Override protected void onDraw(Canvas canvas) {
      super.onDraw(canvas); stroke(canvas); float cx = getWidth() / 2f, cy = getHeight() / 2f; canvas.save();
      // Centres a box of `size` dp, then scales the 24-unit drawing to fit. For size 18 the scale
      // is 0.75, which also thins the 2dp stroke to 1.5dp.
      canvas.translate(cx - dp(size / 2), cy - dp(size / 2)); canvas.scale(size / 24f, size / 24f);
      // A kind not listed here draws nothing.
      switch (kind) {
        case "Sets":
          Path top = new Path(); top.moveTo(dp(2),dp(8)); top.lineTo(dp(12),dp(3)); top.lineTo(dp(22),dp(8)); top.lineTo(dp(12),dp(13)); top.close(); canvas.drawPath(top,paint);
          for (int y : new int[]{13,18}) { Path fold = new Path(); fold.moveTo(dp(2),dp(y)); fold.lineTo(dp(12),dp(y+5)); fold.lineTo(dp(22),dp(y)); canvas.drawPath(fold,paint); }
          break;
        case "Words": canvas.drawLine(dp(2),dp(5),dp(21),dp(5),paint); canvas.drawLine(dp(2),dp(12),dp(17),dp(12),paint); canvas.drawLine(dp(2),dp(19),dp(12),dp(19),paint); break;
        case "Flashcards": canvas.drawRoundRect(new RectF(dp(3),dp(3),dp(18),dp(17)),dp(2),dp(2),paint); canvas.drawRoundRect(new RectF(dp(7),dp(8),dp(22),dp(22)),dp(2),dp(2),paint); break;
        case "MCQ": canvas.drawCircle(dp(12),dp(12),dp(9),paint); Path check = new Path(); check.moveTo(dp(7),dp(12)); check.lineTo(dp(11),dp(16)); check.lineTo(dp(17),dp(8)); canvas.drawPath(check,paint); break;
        case "Quiz": for (int y : new int[]{6,17}) { canvas.drawLine(dp(11),dp(y),dp(22),dp(y),paint); Path mark = new Path(); mark.moveTo(dp(2),dp(y)); mark.lineTo(dp(4),dp(y+2)); mark.lineTo(dp(7),dp(y-2)); canvas.drawPath(mark,paint);} break;
        case "Search": canvas.drawCircle(dp(10),dp(10),dp(6),paint); canvas.drawLine(dp(15),dp(15),dp(21),dp(21),paint); break;
        case "Eye": canvas.drawOval(new RectF(dp(1),dp(6),dp(23),dp(18)),paint); canvas.drawCircle(dp(12),dp(12),dp(3),paint); break;
        case "Shuffle": Path down=new Path(); down.moveTo(dp(2),dp(5)); down.cubicTo(dp(10),dp(5),dp(12),dp(19),dp(21),dp(19)); canvas.drawPath(down,paint); Path up=new Path(); up.moveTo(dp(2),dp(19)); up.cubicTo(dp(10),dp(19),dp(12),dp(5),dp(21),dp(5)); canvas.drawPath(up,paint); for(int y:new int[]{5,19}) { canvas.drawLine(dp(18),dp(y-3),dp(22),dp(y),paint); canvas.drawLine(dp(18),dp(y+3),dp(22),dp(y),paint);} break;
        // The knob dots switch the paint to fill; the next call to `stroke` puts it back.
        case "Settings": canvas.drawLine(dp(2),dp(5),dp(22),dp(5),paint); canvas.drawLine(dp(2),dp(12),dp(22),dp(12),paint); canvas.drawLine(dp(2),dp(19),dp(22),dp(19),paint); paint.setStyle(Paint.Style.FILL); canvas.drawCircle(dp(8),dp(5),dp(2.5f),paint); canvas.drawCircle(dp(16),dp(12),dp(2.5f),paint); canvas.drawCircle(dp(10),dp(19),dp(2.5f),paint); break;
      }
      canvas.restore();
    }
  }

  static final class Shared extends View {
    /**
     * `spec` is static, so the asset is parsed once and then shared by every instance. Each view
     * keeps its own path.
     */
    static JSONObject spec; String name; int color; final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG); Path path=new Path();
    Shared(Context context, String name, int color) {
      super(context);
      // A missing or unreadable asset fails view creation with an IllegalStateException, not a
      // blank icon.
      if (spec == null) try (InputStream in = context.getAssets().open("interface-icons.json")) { spec = new JSONObject(LibraryStore.read(in)); } catch (Exception error) { throw new IllegalStateException("Shared icon contract is missing", error); }
      configure(name, color);
    }
    /**
     * Can retarget an existing view to another icon: it clears the path, rebuilds it and requests
     * a redraw.
     */
    void configure(String name, int color) {
      this.name = name; this.color = color; path.reset();
      try {
        // Each command holds an "op" letter and a "v" number array. Unknown ops are skipped, but
        // an unknown icon name or a short array throws.
        JSONArray segment = spec.getJSONObject("icons").getJSONArray(name); for (int i = 0; i < segment.length(); i++) {
          JSONObject command = segment.getJSONObject(i); JSONArray v = command.getJSONArray("v"); String op = command.getString("op");
          switch (op) {
            case "M": path.moveTo((float)v.getDouble(0), (float)v.getDouble(1)); break;
            case "L": path.lineTo((float)v.getDouble(0), (float)v.getDouble(1)); break;
            case "C": path.cubicTo((float)v.getDouble(0), (float)v.getDouble(1), (float)v.getDouble(2), (float)v.getDouble(3), (float)v.getDouble(4), (float)v.getDouble(5)); break;
            // For "E", v holds x, y, width and height, so the oval spans (x, y) to (x+width,
            // y+height).
            case "E": path.addOval((float)v.getDouble(0), (float)v.getDouble(1), (float)v.getDouble(0)+(float)v.getDouble(2), (float)v.getDouble(1)+(float)v.getDouble(3), Path.Direction.CW); break;
            case "Z": path.close(); break;
          }
        }
      } catch (Exception error) { throw new IllegalStateException("Invalid shared icon: " + name, error); }
      invalidate();
    }
    @Override protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      // `size` is in dp, and `viewport` is the path's own coordinate range. With size 24, viewport
      // 24 and density 2, the icon is 48 pixels and the scale is 2. The stroke width is in
      // viewport units and scales with the canvas.
      float size = (float) spec.optDouble("size") * getResources().getDisplayMetrics().density;
      float viewport = (float) spec.optDouble("viewport"); paint.setStyle(Paint.Style.STROKE); paint.setColor(color); paint.setStrokeWidth((float) spec.optDouble("strokeWidth")); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
      canvas.save(); canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f); canvas.scale(size / viewport, size / viewport); canvas.drawPath(path, paint); canvas.restore();
    }
  }

  static final class Speaker extends Drawn {
    Speaker(Context context, int color) { super(context, color); setContentDescription("Play pronunciation"); }
    @Override protected void onDraw(Canvas canvas) {
      // Centres a fixed 24dp box; this glyph has no size option.
      super.onDraw(canvas); stroke(canvas); float cx=getWidth()/2f, cy=getHeight()/2f; canvas.save(); canvas.translate(cx-dp(12), cy-dp(12));
      Path speaker=new Path(); speaker.moveTo(dp(1),dp(9)); speaker.lineTo(dp(5),dp(9)); speaker.lineTo(dp(11),dp(4)); speaker.lineTo(dp(11),dp(20)); speaker.lineTo(dp(5),dp(15)); speaker.lineTo(dp(1),dp(15)); speaker.close(); canvas.drawPath(speaker,paint);
      // Both arcs run from -58 and -55 degrees through 0, so the sound waves open to the right of
      // the cone.
      canvas.drawArc(new RectF(dp(9),dp(5),dp(19),dp(19)),-58,116,false,paint); canvas.drawArc(new RectF(dp(8),dp(1),dp(24),dp(23)),-55,110,false,paint); canvas.restore();
    }
  }

  static final class Level extends Drawn {
    final int level, inactive;
    /**
     * `level` is the index of the last lit bar.
     */
    Level(Context context, int learnedBars, int activeColor, int inactiveColor) { super(context,activeColor); level=learnedBars; inactive=inactiveColor; }
    @Override protected void onDraw(Canvas canvas) {
      super.onDraw(canvas); float cx=getWidth()/2f, base=getHeight()/2f+dp(8);
      // The bars are 4dp wide and 6, 10 and 14dp tall, sitting on one baseline 3dp apart and
      // spanning -9dp to +9dp around the centre. A bar is lit when its index is at most `level`,
      // so 0 lights one bar, 2 lights all three, and a negative value lights none.
      for (int i=0;i<3;i++) { float x=cx+dp((i-1)*7-2), h=dp(6+i*4); paint.setStyle(Paint.Style.FILL); paint.setColor(i<=level?color:inactive); canvas.drawRoundRect(new RectF(x,base-h,x+dp(4),base),dp(1.5f),dp(1.5f),paint); }
    }
  }
}
