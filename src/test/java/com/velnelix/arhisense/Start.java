package com.velnelix.arhisense;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Starts the app under Robolectric, which stands in for Android TV and the TV: the accessibility
 * service is switched on, TimerActivity is launched from the TV's apps with the optional "seg"
 * extra, OK is pressed on the focused option and the clock is moved on to the turn-off.
 * Robolectric has no screen to shoot, so -Dshot=FILE.png stands for what the TV shows.
 * Run: mvn -q test -Dtest=Start [-Dseg=SECONDS] [-Dshot=FILE.png]; the screen goes to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class Start {
    @Test public void run() throws Exception {
        ArKeyService service = Robolectric.buildService(ArKeyService.class).create().get();
        service.onServiceConnected();
        // With no screen to shoot, the capture fails and the chooser falls back to the plain panel
        // unless -Dshot hands one in.
        shadowOf(service).setTakeScreenshotErrorCode(AccessibilityService.ERROR_TAKE_SCREENSHOT_INTERNAL_ERROR);
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);  // a TV has a remote, not a touchscreen
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        // A seg launch, in seconds, sets the timer and closes with no chooser; seg 0 cancels.
        if (System.getProperty("seg") != null) launch.putExtra("seg", Integer.parseInt(System.getProperty("seg")));
        TimerActivity a = Robolectric.buildActivity(TimerActivity.class, launch).setup().get();
        String shot = System.getProperty("shot");
        // A seg launch has already finished, so there is no panel to hand a shot to.
        if (shot != null && !a.isFinishing())
            TimerActivityTest.hand(a, BitmapFactory.decodeStream(new FileInputStream(shot)).copy(Bitmap.Config.ARGB_8888, false));
        // The activity's 700 ms fallback delay; after it the panel is up with or without a shot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        if (!a.isFinishing()) {
            View screen = a.getWindow().getDecorView();
            Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(png));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) { png.compress(Bitmap.CompressFormat.PNG, 100, out); }
            ViewGroup box = TimerActivityTest.panel(a);
            for (int i = 0; i < box.getChildCount(); i++)
                System.out.println((box.getChildAt(i).isFocused() ? "> " : "  ") + ((TextView) box.getChildAt(i)).getText());
            System.out.println("OK pressed");
            // Down then up, as the remote's OK key sends it.
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        }
        System.out.println("closed: " + a.isFinishing());
        System.out.println(ArKeyService.timerEnd(a) > 0 ? "timer: on" : "timer: off");
        // Uptime from here measures how far the looper moves the clock to reach the turn-off.
        long now = SystemClock.uptimeMillis();
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        if (shadowOf(service).getGlobalActionsPerformed().contains(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN))
            System.out.println("TV put in standby after " + (SystemClock.uptimeMillis() - now + 500) / 1000 + " s");
    }
}
