/*
 * Tests TimerActivity and ArKeyService together under Robolectric, checking each outcome through
 * the timer end they share in preferences, read with ArKeyService.timerEnd on the application
 * context. A "seg" extra sets a timer and closes at once, while a plain launch shows the chooser
 * panel only after the main looper clock passes 700 ms. The timer tests connect the service by
 * hand and move the looper clock to see when the lock action is performed. The glass tests hand a
 * bitmap straight to the activity and read pixels from the drawn panel.
 */
package com.velnelix.arhisense;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class TimerActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private ServiceController<ArKeyService> service;

    /**
     * Destroying runs onDestroy, which drops the pending turn-off and clears the static live
     * reference, so one test's service can't act in the next.
     */
    @After public void disconnect() { if (service != null) service.destroy(); }

    /**
     * onServiceConnected is called by hand; it sets live and schedules whatever end is already
     * stored.
     */
    private ArKeyService connect() {
        service = Robolectric.buildService(ArKeyService.class).create();
        service.get().onServiceConnected();
        return service.get();
    }

    private static TimerActivity start(Intent i) { return Robolectric.buildActivity(TimerActivity.class, i).setup().get(); }

    /**
     * idleFor moves the main looper's fake clock on by d and runs every task due in that time,
     * which is how the service's postDelayed turn-off fires.
     */
    private static void wait(Duration d) { shadowOf(Looper.getMainLooper()).idleFor(d); }

    /**
     * Returns null while the content view has no child, as when the activity finished or the
     * chooser isn't built yet.
     */
    static LinearLayout panel(TimerActivity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        return content.getChildCount() == 0 ? null : (LinearLayout) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private static List<String> texts(LinearLayout box) {
        List<String> all = new ArrayList<>();
        for (int i = 0; i < box.getChildCount(); i++) all.add(((TextView) box.getChildAt(i)).getText().toString());
        return all;
    }

    /**
     * setTimer adds ms to a clock read between before and now, so with before 1000 and ms
     * 1,800,000 the end must be at least 1,801,000.
     */
    private static void assertEndsIn(long ms, long before, long end) {
        assertTrue("end " + end, end >= before + ms && end <= System.currentTimeMillis() + ms);
    }

    @Test public void segSetsTimerAndClosesWithNoUi() {
        long before = System.currentTimeMillis();
        TimerActivity a = start(new Intent().putExtra("seg", 1800));
        assertTrue(a.isFinishing());
        assertNull(panel(a));
        assertEndsIn(1_800_000, before, ArKeyService.timerEnd(app));

        assertTrue(start(new Intent().putExtra("seg", 0)).isFinishing());
        // seg 0 stores an end of 0, which counts as no timer.
        assertTrue(ArKeyService.timerEnd(app) <= System.currentTimeMillis());
    }

    @Test public void chooserShowsOptionsFocusesThirtyMinutesAndSetsPick() {
        TimerActivity a = start(new Intent());
        assertNull(panel(a));
        wait(Duration.ofMillis(700));
        LinearLayout box = panel(a);
        assertEquals(List.of("Desligar a TV em", "Agora: sem timer", "Desligado", "15 minutos", "30 minutos",
                "45 minutos", "1 hora", "1 h 30", "2 horas"), texts(box));
        // Index 4 is "30 minutos"; index 7, clicked below, is "1 h 30", which is 5,400,000 ms.
        assertTrue(box.getChildAt(4).isFocused());

        long before = System.currentTimeMillis();
        box.getChildAt(7).performClick();
        assertTrue(a.isFinishing());
        assertEndsIn(5_400_000, before, ArKeyService.timerEnd(app));
    }

    @Test public void runningTimerShowsEndTimeFocusesOffAndOffCancels() {
        // No service is connected, so only the end is stored and nothing is scheduled.
        ArKeyService.setTimer(app, 3_600_000);
        String at = new SimpleDateFormat("HH:mm", new Locale("pt", "BR")).format(new Date(ArKeyService.timerEnd(app)));
        TimerActivity a = start(new Intent());
        wait(Duration.ofMillis(700));
        LinearLayout box = panel(a);
        assertEquals("Agora: desliga às " + at, texts(box).get(1));
        assertTrue(box.getChildAt(2).isFocused());

        box.getChildAt(2).performClick();
        assertTrue(ArKeyService.timerEnd(app) <= System.currentTimeMillis());
    }

    @Test public void serviceTurnsTvOffWhenTimerEnds() {
        ArKeyService s = connect();
        start(new Intent().putExtra("seg", 600));
        // The turn-off is posted 600,000 ms ahead, so it is still pending at 599 s and runs one
        // second later, clearing the end to exactly 0 before locking.
        wait(Duration.ofSeconds(599));
        assertEquals(List.of(), shadowOf(s).getGlobalActionsPerformed());
        wait(Duration.ofSeconds(1));
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN), shadowOf(s).getGlobalActionsPerformed());
        assertEquals(0, ArKeyService.timerEnd(app));
    }

    @Test public void replacedOrCancelledTimerTurnsOffOnlyAtTheLatestEnd() {
        ArKeyService s = connect();
        ArKeyService.setTimer(app, 600_000);
        // The second schedule removes the first callback, so nothing happens at 10 minutes and one
        // lock happens at 20.
        ArKeyService.setTimer(app, 1_200_000);
        wait(Duration.ofMinutes(10));
        assertEquals(List.of(), shadowOf(s).getGlobalActionsPerformed());
        wait(Duration.ofMinutes(10));
        assertEquals(1, shadowOf(s).getGlobalActionsPerformed().size());

        ArKeyService.setTimer(app, 600_000);
        // Setting 0 removes the pending callback and posts nothing, since the time left is not
        // positive.
        ArKeyService.setTimer(app, 0);
        wait(Duration.ofMinutes(20));
        assertEquals(1, shadowOf(s).getGlobalActionsPerformed().size());
    }

    @Test public void timerStoredBeforeServiceConnectsIsScheduledOnConnect() {
        // Stored while live is null; connect then posts the remaining time.
        ArKeyService.setTimer(app, 600_000);
        ArKeyService s = connect();
        wait(Duration.ofMinutes(10));
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN), shadowOf(s).getGlobalActionsPerformed());
    }

    @Test public void failedScreenshotFallsBackToPlainPanelAfter700ms() throws Exception {
        // A failed screenshot hands no bitmap, so only the 700 ms fallback builds the panel; idle
        // runs due tasks without moving the clock, so the panel is still absent.
        shadowOf(connect()).setTakeScreenshotErrorCode(AccessibilityService.ERROR_TAKE_SCREENSHOT_INTERNAL_ERROR);
        TimerActivity a = start(new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(panel(a));
        wait(Duration.ofMillis(700));
        assertFalse(light(panel(a)));
    }

    // The plain panel's fill would give red 0x2c in both.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void glassShowsScreenshotWithStrongerTintWhenBright() throws Exception {
        LinearLayout bright = glassOver(Color.WHITE), dark = glassOver(Color.BLACK);
        assertTrue(light(bright));
        assertFalse(light(dark));
        // Red above 0x60 over white and below 0x20 over black shows the screenshot is drawn
        // through the panel.
        assertTrue(Color.red(middle(bright)) > 0x60);
        assertTrue(Color.red(middle(dark)) < 0x20);
    }

    private static LinearLayout glassOver(int color) throws Exception {
        TimerActivity a = start(new Intent());
        Bitmap shot = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        shot.eraseColor(color);
        hand(a, shot);
        shadowOf(Looper.getMainLooper()).idle();
        return panel(a);
    }

    // Hands a screenshot to the activity's screenshot callback, as ArKeyService does on a TV.
    static void hand(TimerActivity a, Bitmap shot) throws Exception {
        // getDeclaredMethod finds build whatever its access, and setAccessible lets the call reach
        // it.
        Method build = TimerActivity.class.getDeclaredMethod("build", Bitmap.class);
        build.setAccessible(true);
        build.invoke(a, shot);
    }

    // Below the top half's highlight.
    private static int middle(LinearLayout box) {
        Bitmap seen = Bitmap.createBitmap(box.getWidth(), box.getHeight(), Bitmap.Config.ARGB_8888);
        box.draw(new Canvas(seen));
        return seen.getPixel(seen.getWidth() / 2, seen.getHeight() * 3 / 4);
    }

    private static boolean light(LinearLayout box) throws Exception {
        // getDeclaredMethod searches only the box's own runtime class, so that class must declare
        // light itself.
        Method light = box.getClass().getDeclaredMethod("light");
        light.setAccessible(true);
        return (boolean) light.invoke(box);
    }
}
