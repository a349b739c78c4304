/*
 * Shows a list of timer durations and passes the chosen one, in milliseconds, to
 * ArKeyService.setTimer, or sets a duration given in seconds in the launching intent without
 * showing anything. Otherwise onCreate asks ArKeyService for a screenshot and also schedules a
 * plain fallback, and whichever reaches build first creates the UI. build downsamples and
 * box-blurs the screenshot, and GlassPanel redraws it behind the panel's rounded clip with a tint
 * and border. The tint is darker when the sampled screenshot centre is bright.
 */
package com.velnelix.arhisense;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** Minimal timer chooser drawn as a glass panel over a blurred screenshot. */
public class TimerActivity extends Activity {
    private static final int INK = 0xff1c1c1e;
    private static final int[] MINUTES = {0, 15, 30, 45, 60, 90, 120};
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean built;
    private final int text = Color.WHITE;
    private final int focusedText = INK;
    private final int focusedFill = 0xfff2f2f0;
    private final int dim = 0xffc7c7cc;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // A non-negative "seg" extra is in seconds: 300 becomes 300000 ms. The activity then
        // finishes before any UI or screenshot request.
        int seg = getIntent().getIntExtra("seg", -1);
        if (seg >= 0) { set(seg * 1000L); finish(); return; }
        ArKeyService.screenshot(this::build);
        main.postDelayed(() -> build(null), 700);           // fall back to a plain panel if no screenshot arrives
    }

    private void build(Bitmap shot) {
        // Both the screenshot callback and the 700 ms fallback call build, so the built flag makes
        // only the first one build the UI; a screenshot that arrives later is ignored.
        if (built || isFinishing()) return;
        built = true;
        Bitmap blur = shot == null ? null : blur(shot);
        // The full screenshot width is passed so GlassPanel can work out how much larger the
        // screen is than the downsampled blur.
        GlassPanel box = new GlassPanel(this, blur, shot == null ? 1 : shot.getWidth());

        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(26), dp(22), dp(26), dp(18));
        box.addView(text("Desligar a TV em", 22, true));
        long end = ArKeyService.timerEnd(this);
        // timerEnd is an absolute epoch time in milliseconds. A value at or before now counts as
        // no running timer, and the same test below chooses which option gets focus.
        TextView status = text(end > System.currentTimeMillis()
                ? "Agora: desliga às " + new SimpleDateFormat("HH:mm", new Locale("pt", "BR")).format(new Date(end))
                : "Agora: sem timer", 15, false);
        status.setTextColor(dim);
        status.setPadding(0, dp(2), 0, dp(10));
        box.addView(status);

        View first = null;
        for (int m : MINUTES) {
            TextView option = text(label(m), 18, false);
            option.setFocusable(true); option.setClickable(true);
            option.setPadding(dp(20), dp(8), dp(20), dp(8));
            option.setBackground(row());
            // Each option converts minutes to milliseconds, so 90 becomes 5,400,000. Choosing 0
            // passes 0 ms.
            option.setOnClickListener(v -> { set(m * 60_000L); finish(); });
            option.setOnFocusChangeListener((v, hasFocus) ->
                    ((TextView)v).setTextColor(hasFocus ? focusedText : text));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(300), WRAP_CONTENT);
            lp.topMargin = dp(3);
            box.addView(option, lp);
            if (first == null) first = option;
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0x33000000);
        root.addView(box, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
        // Children: title, status, then options; focus "Desligado" when a timer runs, otherwise 30 minutes.
        View current = box.getChildAt(end > System.currentTimeMillis() ? 2 : 4);
        (current != null ? current : first).requestFocus();
        // The panel starts invisible at 96% size and eases to full opacity and size over 220 ms.
        box.setAlpha(0); box.setScaleX(.96f); box.setScaleY(.96f);
        box.animate().alpha(1).scaleX(1).scaleY(1).setDuration(220)
                .setInterpolator(new DecelerateInterpolator(2f)).start();
    }

    /**
     * A LinearLayout that paints its own background, so setWillNotDraw(false) is needed for onDraw
     * to run.
     */
    private final class GlassPanel extends LinearLayout {
        private final Bitmap src;
        private final float scale;
        private final boolean light;
        private final Paint image = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Paint tint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path round = new Path();
        private final RectF bounds = new RectF();
        private final int[] location = new int[2];
        private final float radius = dp(30);
        GlassPanel(Context c, Bitmap blurred, int fullW) {
            super(c); src = blurred;
            // Maps blurred pixels back to screen pixels: a 1920-wide shot blurred to 240 gives a
            // scale of 8. Without a screenshot the scale stays 1 and is not used.
            scale = blurred == null ? 1 : fullW / (float)blurred.getWidth();
            light = blurred != null && measureLight();
            setWillNotDraw(false);
            line.setStyle(Paint.Style.STROKE);
            line.setStrokeWidth(dp(1.5f));
        }

        boolean light() { return light; }

        /**
         * Samples every second pixel in the middle half of the height and the middle third of the
         * width. A bitmap too small for that region gives n == 0 and counts as not light.
         */
        private boolean measureLight() {
            int w = src.getWidth(), h = src.getHeight(), n = 0;
            long sum = 0;
            for (int y = h / 4; y < h * 3 / 4; y += 2)
                for (int x = w / 3; x < w * 2 / 3; x += 2) {
                    int p = src.getPixel(x, y);
                    // The 299/587/114 luma weights add up to 1000. A white pixel therefore adds
                    // 255000, and dividing by n and then by 1000 gives a mean brightness from 0 to
                    // 255.
                    sum += ((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114;
                    n++;
                }
            return n > 0 && sum / n / 1000 > 150;
        }

        @Override protected void onDraw(Canvas dst) {
            bounds.set(0, 0, getWidth(), getHeight());
            round.reset();
            round.addRoundRect(bounds, radius, radius, Path.Direction.CW);
            dst.save();
            // Everything up to the matching restore is clipped to the rounded rectangle, so the
            // image, tint and gloss never paint outside the corners.
            dst.clipPath(round);
            if (src != null) {
                getLocationOnScreen(location);
                dst.save();
                // Shifting by the panel's on-screen position and then scaling up lines the
                // screenshot's origin up with the screen origin, so the panel shows the blurred
                // content that is behind it.
                dst.translate(-location[0], -location[1]);
                dst.scale(scale, scale);
                dst.drawBitmap(src, 0, 0, image);
                dst.restore();
                tint.setShader(null);
                // Bright backgrounds get a denser dark tint so the white text stays readable.
                // Without a screenshot an almost opaque grey is used instead.
                tint.setColor(light ? 0x8c141416 : 0x66141416);
            } else {
                tint.setShader(null);
                tint.setColor(0xf22c2c2e);
            }
            dst.drawRect(bounds, tint);
            // A white gloss fades to transparent over the top half. CLAMP keeps the lower half
            // fully transparent.
            tint.setShader(new LinearGradient(0, 0, 0, getHeight() * .5f, 0x40ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
            dst.drawRect(bounds, tint);
            dst.restore();

            // A stroke is centred on its path, so insetting by half the stroke width keeps the
            // whole border inside the clip area. Shrinking the radius by the same amount keeps the
            // border's corners concentric with the clip.
            float inset = line.getStrokeWidth() / 2f;
            bounds.inset(inset, inset);
            line.setShader(new LinearGradient(0, 0, getWidth() * .4f, getHeight(), 0xe6ffffff, 0x33ffffff, Shader.TileMode.CLAMP));
            dst.drawRoundRect(bounds, radius - inset, radius - inset, line);
        }
    }

    private void set(long ms) { ArKeyService.setTimer(this, ms); }

    /**
     * 0 gives "Desligado", 45 gives "45 minutos", 60 gives "1 hora", 120 gives "2 horas", and 90
     * falls through to "1 h 30".
     */
    private static String label(int m) {
        if (m == 0) return "Desligado";
        if (m < 60) return m + " minutos";
        int rest = m % 60;
        return rest == 0 ? (m / 60) + (m == 60 ? " hora" : " horas") : (m / 60) + " h " + rest;
    }

    private TextView text(String s, int sp, boolean bold) {
        // Text is always created white. Callers recolour it afterwards, as the status line and the
        // focus listener do.
        TextView t = new TextView(this); t.setText(s); t.setTextColor(Color.WHITE); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        if (bold) t.setTypeface(t.getTypeface(), Typeface.BOLD); return t;
    }

    private StateListDrawable row() {
        GradientDrawable on = new GradientDrawable(); on.setColor(focusedFill); on.setCornerRadius(dp(40));
        GradientDrawable off = new GradientDrawable(); off.setColor(Color.TRANSPARENT); off.setCornerRadius(dp(40));
        StateListDrawable d = new StateListDrawable();
        // StateListDrawable uses the first state set that matches. The empty set matches every
        // state, so it has to be added after the focused state.
        d.addState(new int[]{android.R.attr.state_focused}, on);
        d.addState(new int[]{}, off);
        return d;
    }

    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("timer", MODE_PRIVATE); }

    /**
     * Downscales by 8, keeping at least 1 pixel per side, and blurs only at that size. A 1920×1080
     * shot becomes 240×135 and is drawn back at full size by GlassPanel. Alpha is forced opaque.
     */
    private static Bitmap blur(Bitmap in) {
        int s = 8, w = Math.max(1, in.getWidth() / s), h = Math.max(1, in.getHeight() / s);
        Bitmap small = Bitmap.createScaledBitmap(in, w, h, true);
        int[] pixels = new int[w * h], temp = new int[pixels.length];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        // Three horizontal-then-vertical box passes approximate a Gaussian blur. Each pass reads
        // one array and writes the other, so the result ends up back in pixels.
        for (int i = 0; i < 3; i++) { boxBlur(pixels, temp, w, h, 4, true); boxBlur(temp, pixels, w, h, 4, false); }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h); return out;
    }

    /**
     * Runs a sliding-window mean of width 2r+1 along each row or column. dst must be a different
     * array from src because src is still read after dst is written.
     */
    private static void boxBlur(int[] src, int[] dst, int w, int h, int r, boolean horizontal) {
        int major = horizontal ? w : h;
        int minor = horizontal ? h : w;
        for (int line = 0; line < minor; line++) {
            int red = 0, green = 0, blue = 0, count = 0;
            // The first window covers -r..r with indices clamped to the edge, so with r=4 the
            // first pixel is counted five times. count stays 2r+1 from then on.
            for (int p = -r; p <= r; p++) {
                int c = src[index(Math.max(0, Math.min(major - 1, p)), line, w, horizontal)];
                red += (c >> 16) & 255; green += (c >> 8) & 255; blue += c & 255; count++;
            }
            for (int p = 0; p < major; p++) {
                dst[index(p, line, w, horizontal)] = 0xff000000 | ((red/count)<<16) | ((green/count)<<8) | (blue/count);
                // Moving from window [p-r, p+r] to [p-r+1, p+r+1] drops pixel p-r and adds p+r+1,
                // both clamped to the line. This keeps each step constant-time whatever r is.
                int leaving = src[index(Math.max(0, p-r), line, w, horizontal)];
                int entering = src[index(Math.min(major-1, p+r+1), line, w, horizontal)];
                red += ((entering >> 16) & 255) - ((leaving >> 16) & 255);
                green += ((entering >> 8) & 255) - ((leaving >> 8) & 255);
                blue += (entering & 255) - (leaving & 255);
            }
        }
    }

    /**
     * w is always the image width. Horizontal passes index along a row, and vertical passes treat
     * line as the column and p as the row.
     */
    private static int index(int p, int line, int w, boolean horizontal) {
        return horizontal ? line * w + p : p * w + line;
    }
}
