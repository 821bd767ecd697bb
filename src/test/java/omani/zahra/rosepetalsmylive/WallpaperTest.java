/*
 * Checks the launcher and the wallpaper engine under Robolectric with native graphics, so the
 * bitmaps hold real pixels. Each test gets a fresh engine from engine(), and tests that draw run
 * MainActivity first so its static background bitmap is set. Results are read from outside the
 * engine: pixel colours of drawn frames, tasks pending on the main looper, the petal list via
 * StartExample.petals, and sounds recorded by the shadow of engine.sp.
 */
package omani.zahra.rosepetalsmylive;

import static omani.zahra.rosepetalsmylive.StartExample.petals;
import static omani.zahra.rosepetalsmylive.StartExample.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {

    /**
     * This opaque ARGB colour is expected wherever the background shows, including pixel (0, 0) of
     * the decoded resource.
     */
    private static final int BACKGROUND = 0xFF1B3A2A;

    /**
     * setupService runs the service's onCreate before onCreateEngine, so each test gets its own
     * engine and petal list.
     */
    private static petelsWallpaperService.MyWallpaperEngine engine() {
        return (petelsWallpaperService.MyWallpaperEngine)
                Robolectric.setupService(petelsWallpaperService.class).onCreateEngine();
    }

    @Test
    public void openingTheAppLoadsTheBackgroundAndOpensThePickerOnThisWallpaper() {
        // Clearing it first makes the assertion below prove that this onCreate decoded the bitmap,
        // not an earlier test.
        MainActivity.finalbackgroundImage = null;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(BACKGROUND, MainActivity.finalbackgroundImage.getPixel(0, 0));
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.getAction());
        assertEquals(new ComponentName(activity, petelsWallpaperService.class),
                picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
    }

    @Test
    public void aFrameFillsTheBackgroundAndDrawsEachPetalWhereItFalls() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        petelsWallpaperService.MyWallpaperEngine engine = engine();
        int[][] touches = {{60, 100}, {240, 100}};
        for (int[] t : touches) {
            touch(engine, t[0], t[1]);
        }
        // This copies the list but not the Petal objects, so petal.x and petal.y read after a
        // frame show where each petal moved.
        List<Petal> petals = new ArrayList<>(petals(engine));
        Bitmap frame = Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888);

        engine.drawFrame(new Canvas(frame));
        assertEquals(BACKGROUND, frame.getPixel(0, 0));
        assertEquals(BACKGROUND, frame.getPixel(299, 599));
        int[][] fallen = new int[2][];
        for (int i = 0; i < 2; i++) {
            assertNotEquals(BACKGROUND, frame.getPixel(touches[i][0], touches[i][1]));
            Petal petal = petals.get(i);
            fallen[i] = new int[] {petal.x, petal.y, frame.getPixel(touches[i][0], touches[i][1])};
            // After one frame each petal sits 40 to 99 px below its tap yet still covers the tap
            // point; for example, a tap at y 100 puts the centre between 140 and 199.
            assertTrue(petal.y - touches[i][1] >= 40 && petal.y - touches[i][1] <= 99);
        }

        // The background is repainted first, so the tap points return to BACKGROUND. Each petal's
        // centre from frame one now shows the colour seen at its tap, which holds only if the
        // drift repeats exactly: y 100 → 160 → 220 moves the pixel from 100 to 160.
        engine.drawFrame(new Canvas(frame));
        for (int i = 0; i < 2; i++) {
            assertEquals(BACKGROUND, frame.getPixel(touches[i][0], touches[i][1]));
            assertEquals(fallen[i][2], frame.getPixel(fallen[i][0], fallen[i][1]));
        }
    }

    @Test
    public void hidingOrLosingTheSurfaceStopsTheFramesAndShowingRestartsThem() {
        petelsWallpaperService.MyWallpaperEngine engine = engine();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());

        engine.onVisibilityChanged(true);
        looper.idleFor(Duration.ofMillis(250));
        // After 250 ms of idling a visible engine still has a task queued, so frames keep
        // rescheduling themselves; getNextScheduledTaskTime returns ZERO once nothing is queued.
        assertNotEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
        engine.onVisibilityChanged(false);
        assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());

        engine.onVisibilityChanged(true);
        looper.idleFor(Duration.ofMillis(250));
        // Losing the surface while still visible must cancel the queued frame as well.
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
    }

    @Test
    public void touchesAddPetalsAndPastTheLimitOneIsRemovedWithAPop() throws Exception {
        petelsWallpaperService.MyWallpaperEngine engine = engine();
        List<Petal> petals = petals(engine);
        // Taps at (i, 2i) always append the new petal last; the list stops at 31, and the pop
        // sound is first recorded on the 32nd tap.
        for (int i = 1; i <= 32; i++) {
            touch(engine, i, 2 * i);
            Petal last = petals.get(petals.size() - 1);
            assertEquals(i, last.x);
            assertEquals(2 * i, last.y);
            assertEquals(Math.min(i, 31), petals.size());
            assertEquals(i > 31, shadowOf(engine.sp).wasResourcePlayed(R.raw.bubble_pop));
        }
    }

    @Test
    public void twoPetalsPopOnceWhenTheyStartTouchingAndNotWhenFarApart() {
        Robolectric.buildActivity(MainActivity.class).setup();
        petelsWallpaperService.MyWallpaperEngine near = engine();
        // A 3000 px high frame makes new petals 110 px wide: two started at one point still touch
        // after each drifts up to 29 px sideways and 99 px down.
        Canvas tall = new Canvas(Bitmap.createBitmap(10, 3000, Bitmap.Config.ARGB_8888));
        // This frame is drawn before any petal exists, so the petals created next are sized from
        // the 3000 px height.
        near.drawFrame(tall);
        touch(near, 5, 5);
        touch(near, 5, 5);
        near.drawFrame(tall);
        // Both petals overlap, yet only one playback is recorded, so the pair is counted once
        // rather than once per petal.
        assertEquals(1, shadowOf(near.sp).getResourcePlaybacks(R.raw.bubble_pop).size());

        petelsWallpaperService.MyWallpaperEngine far = engine();
        // These petals are 1000 px apart and no frame precedes the taps; after one frame they do
        // not touch, so no pop is recorded.
        touch(far, 0, 0);
        touch(far, 1000, 0);
        far.drawFrame(tall);
        assertFalse(shadowOf(far.sp).wasResourcePlayed(R.raw.bubble_pop));
    }
}
