package omani.zahra.rosepetalsmylive;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

/**
 * Launcher: loads the background and opens the live wallpaper picker on this wallpaper.
 */
public class MainActivity extends Activity {

    // The engine needs at least six petal drawables.
    static int[] selectedparticle = {R.drawable.petal1, R.drawable.petal2, R.drawable.petal3,
            R.drawable.petal4, R.drawable.petal5, R.drawable.petal6};
    static Bitmap finalbackgroundImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finalbackgroundImage = BitmapFactory.decodeResource(getResources(), R.drawable.background);
        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                new ComponentName(this, petelsWallpaperService.class));
        startActivity(intent);
    }
}
