/*
 * Runs the whole app once inside Robolectric and saves what the wallpaper would show. It starts
 * MainActivity, reads the live-wallpaper component from the picker intent the activity launched,
 * and creates that service by class name. It then takes the service's engine, taps it four times,
 * renders three frames into a 1080×1920 bitmap and writes the last frame to
 * target/start-frame.png. Running the activity first also fills MainActivity's static background
 * bitmap before any frame is drawn, and petals() reads the engine's private petal list by
 * reflection.
 */
package omani.zahra.rosepetalsmylive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example, run by the README's start command. Robolectric stands in for Android: this
 * plays the launcher, the wallpaper system and the screen, and writes the last frame to a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        // setup() runs onCreate, which decodes the background and calls startActivity; Robolectric
        // records that intent rather than opening a picker.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The recorded intent's extra is the ComponentName that onCreate built for
        // petelsWallpaperService.
        ComponentName wallpaper = shadowOf(activity).getNextStartedActivity()
                .getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
        WallpaperService service = (WallpaperService) Robolectric.setupService(
                Class.forName(wallpaper.getClassName()).asSubclass(Service.class));
        petelsWallpaperService.MyWallpaperEngine engine =
                (petelsWallpaperService.MyWallpaperEngine) service.onCreateEngine();
        engine.onVisibilityChanged(true);
        touch(engine, 200, 300);
        touch(engine, 540, 500);
        touch(engine, 850, 800);
        touch(engine, 300, 1100);

        // Each drawFrame paints over the same bitmap, so only the third frame ends up in the PNG.
        Bitmap frame = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 3; i++) {
            engine.drawFrame(new Canvas(frame));
        }
        // The relative path resolves against the working directory, and FileOutputStream throws if
        // target/ does not exist.
        File png = new File("target/start-frame.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(petals(engine).size() + " petals on the wallpaper; last frame: "
                + png.getAbsolutePath());
    }

    static void touch(petelsWallpaperService.MyWallpaperEngine engine, int x, int y) {
        // One ACTION_DOWN with zero times and meta state is enough to add a petal at (x, y), as
        // WallpaperTest checks.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /** The engine keeps its petals in a private list. */
    @SuppressWarnings("unchecked")
    static List<Petal> petals(petelsWallpaperService.MyWallpaperEngine engine) throws Exception {
        // getDeclaredField sees only fields declared on the engine's own class. The value returned
        // is the engine's own list object, so later touches show up in it.
        Field bubbles = engine.getClass().getDeclaredField("bubbles");
        bubbles.setAccessible(true);
        return (List<Petal>) bubbles.get(engine);
    }
}
