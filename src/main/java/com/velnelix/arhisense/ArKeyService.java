package com.velnelix.arhisense;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.accessibility.AccessibilityEvent;

import java.util.function.Consumer;

/** Accessibility service that puts the TV in standby when the sleep timer ends and lends the chooser a screenshot. */
public class ArKeyService extends AccessibilityService {
    /**
     * Set on connect and cleared on destroy; setTimer and screenshot reach the running service
     * only through it.
     */
    private static ArKeyService live;                       // null while the user has the service switched off
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Clears the stored end before locking, so a later chooser or reconnect finds no timer.
     */
    private final Runnable off = () -> { setTimer(this, 0); performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN); };

    /**
     * Re-arms a timer that was stored while the service was off.
     */
    @Override protected void onServiceConnected() { live = this; schedule(timerEnd(this)); }

    @Override public void onDestroy() { main.removeCallbacks(off); live = null; super.onDestroy(); }

    @Override public void onAccessibilityEvent(AccessibilityEvent e) {}

    @Override public void onInterrupt() {}

    static long timerEnd(Context c) { return TimerActivity.prefs(c).getLong("end", 0); }

    static void setTimer(Context c, long ms) {
        // A zero or negative ms stores 0, which schedule treats as no timer; 600000 at time T
        // stores T + 600000.
        long end = ms > 0 ? System.currentTimeMillis() + ms : 0;
        TimerActivity.prefs(c).edit().putLong("end", end).apply();
        if (live != null) live.schedule(end);
    }

    // A past end, e.g. one stored before the TV was unplugged, is no timer and turns nothing off.
    private void schedule(long end) {
        // Dropping the pending turn-off first means only the latest end fires, and a cancel leaves
        // none.
        main.removeCallbacks(off);
        long left = end - System.currentTimeMillis();
        if (left > 0) main.postDelayed(off, left);
    }

    static void screenshot(Consumer<Bitmap> to) {
        if (live == null) return;                           // the activity's 700 ms fallback draws the plain panel
        live.takeScreenshot(Display.DEFAULT_DISPLAY, live.getMainExecutor(), new TakeScreenshotCallback() {
            @Override public void onSuccess(ScreenshotResult r) {
                // A HARDWARE bitmap can't be read by getPixel nor drawn on a software canvas, so blur gets a copy.
                Bitmap shot = Bitmap.wrapHardwareBuffer(r.getHardwareBuffer(), r.getColorSpace());
                Bitmap copy = shot == null ? null : shot.copy(Bitmap.Config.ARGB_8888, false);
                // The copy is made before the buffer is closed, since the wrapped bitmap reads
                // from that buffer.
                r.getHardwareBuffer().close();
                if (copy != null) to.accept(copy);
            }
            // Nothing is handed on failure, so the activity's fallback shows the plain panel.
            @Override public void onFailure(int error) {}
        });
    }
}
