/*
 * Runs a live wallpaper where each touch drops a petal image at the touch point, and the petals
 * then fall and drift sideways over a scaled background. While visible, the engine redraws about
 * every 100 ms through a handler loop in draw(), which locks the surface and hands the canvas to
 * drawFrame. createBubble and drawFrame share the petal list and the collision records under the
 * engine's own lock, so a touch never changes the list while a frame walks it. Collision records
 * hold pairs of list indexes and drive a pop sound that plays once per new contact and once per
 * petal evicted when the list is full.
 */
package omani.zahra.rosepetalsmylive;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.Random;

public class petelsWallpaperService extends WallpaperService {

    static final String TAG = "NYAN";
    static final Handler mNyanHandler = new Handler();

    /**
     * These layer positions and frameIndex belong to the service instance, so every engine it
     * creates reads and writes the same values.
     */
    int firstLayerX;
    int firstLayerY;
    int secondLayerX;
    int secondLayerY;
    int thirdLayerX;
    int thirdLayerY;
    int fourthLayerX;
    int fourthLayerY;
    int frameIndex = 0;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Engine onCreateEngine() {
        return new MyWallpaperEngine();
    }

    /**
     * One engine per wallpaper instance. Its constructor builds the scaled petal bitmaps and the
     * sound pool, and its fields hold the petal list and collision records.
     */
    class MyWallpaperEngine extends Engine {

        public Bitmap part1;
        public Bitmap part2;
        public Bitmap part3;
        public Bitmap part4;

        /**
         * imageCount sizes both bitmap arrays and bounds the random image index, so it must match
         * the six particle entries loaded in the constructor.
         */
        private final int imageCount = 6;

        private final Handler handler = new Handler();

        public Bitmap bubbleImage;
        private Bitmap[] bubbleImageArray = new Bitmap[imageCount];
        private Bitmap[] movie = new Bitmap[imageCount];
        /**
         * The list settles at 31, one above this value: createBubble evicts only when the size is
         * already above 30, then adds the new petal.
         */
        private int bubblesLimit = 30;
        private ArrayList<Petal> bubbles = new ArrayList<>();

        Petal oneBubble;
        int removedIndex;
        int speed = 7;
        /**
         * Each record holds the list indexes (key1 < key2) of two petals last seen overlapping.
         * Because the keys are positions, any removal from bubbles has to renumber them.
         */
        private ArrayList<MyCollision> collision = new ArrayList<>();

        SoundPool sp;
        int soundIdPop;

        private final Runnable drawRunner = new Runnable() {
            @Override
            public void run() {
                draw();
            }
        };
        /**
         * Gates rescheduling in draw(). It starts true, so the first draw keeps the loop running.
         */
        private boolean visible = true;
        private int movieIndex;
        /**
         * Makes the layer positions compute only on the first frame, from that canvas's size.
         */
        private boolean once = false;
        int height;

        MyWallpaperEngine() {
            // Petal size follows the display height as 50 + height/50. For example, 2000 px gives
            // a 90 px square with radius 45.
            height = Resources.getSystem().getDisplayMetrics().heightPixels;

            // At most five pops play at once. soundIdPop is the handle that playPop passes back to
            // the pool.
            sp = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            soundIdPop = sp.load(getBaseContext(), R.raw.bubble_pop, 1);

            Bitmap ap = BitmapFactory.decodeResource(getResources(),
                    MainActivity.selectedparticle[0]);
            bubbleImageArray[0] = Bitmap.createScaledBitmap(ap, 50+height/50, 50+height/50, false);
            ap = BitmapFactory.decodeResource(getResources(),
                    MainActivity.selectedparticle[1]);
            bubbleImageArray[1] = Bitmap.createScaledBitmap(ap, 50+height/50, 50+height/50, false);
            ap = BitmapFactory.decodeResource(getResources(),
                    MainActivity.selectedparticle[2]);
            bubbleImageArray[2] = Bitmap.createScaledBitmap(ap, 50+height/50, 50+height/50, false);
            ap = BitmapFactory.decodeResource(getResources(),
                    MainActivity.selectedparticle[3]);
            bubbleImageArray[3] = Bitmap.createScaledBitmap(ap, 50+height/50, 50+height/50, false);
            ap = BitmapFactory.decodeResource(getResources(),
                    MainActivity.selectedparticle[4]);
            bubbleImageArray[4] = Bitmap.createScaledBitmap(ap, 50+height/50, 50+height/50, false);
            ap = BitmapFactory.decodeResource(getResources(),
                    MainActivity.selectedparticle[5]);
            bubbleImageArray[5] = Bitmap.createScaledBitmap(ap, 50+height/50, 50+height/50, false);

            bubbleImage = BitmapFactory.decodeResource(getResources(),
                    R.mipmap.star4);
            movieIndex = 0;
            collision.clear();
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Frees the pool, so soundIdPop is no longer playable after this.
            sp.release();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            if (visible) {
                // Posting restarts the loop. Removing the callback when hidden stops it, since
                // draw() reposts only while visible is true.
                handler.post(drawRunner);
            } else {
                handler.removeCallbacks(drawRunner);
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder surfaceHolder) {
            super.onSurfaceDestroyed(surfaceHolder);
            // Clearing visible here keeps draw() from reposting after the surface is gone.
            this.visible = false;
            handler.removeCallbacks(drawRunner);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                                     float xOffsetStep, float yOffsetStep,
                                     int xPixelOffset, int yPixelOffset) {
            // Home-screen scrolling triggers an extra frame. draw() still leaves only one pending
            // runnable.
            draw();
        }

        void draw() {
            SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = null;
            try {
                // lockCanvas can return null. The frame is then skipped, but the loop still
                // reschedules below.
                canvas = holder.lockCanvas();
                if (canvas != null)
                    drawFrame(canvas);
            } finally {
                // Running this in finally unlocks and posts the canvas even if drawFrame throws,
                // so the surface is not left locked.
                if (canvas != null)
                    holder.unlockCanvasAndPost(canvas);

            }
            // Removing first keeps a single pending runnable, whichever path called draw(). The
            // 100 ms delay gives about ten frames a second.
            handler.removeCallbacks(drawRunner);
            if (visible) {
                handler.postDelayed(drawRunner, 100L);
            }
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            // Every touch event, including each move and lift, adds a petal at its position.
            createBubble((int) event.getX(), (int) event.getY());
            super.onTouchEvent(event);
        }

        public void  createBubble(int x, int y){
            // Locks the engine, the same monitor that drawFrame holds, so the list and collision
            // records change only between frames.
            synchronized (this) {
                oneBubble = new Petal();
                oneBubble.x = x;
                oneBubble.y = y;
                // Math.random() is below 1, so the index is 0..5 and matches imageCount.
                oneBubble.imageIndex = (int)(Math.random()*imageCount);
                Log.v(TAG, "image: " + oneBubble.imageIndex);
                // The radius is half the scaled width. It is used to center the image on the touch
                // point and in collision tests.
                oneBubble.radius = bubbleImageArray[oneBubble.imageIndex].getWidth() / 2;
                // The sideways step per frame is -29..29 px. offsetY gets -6..6 from speed.
                oneBubble.offsetX = (int) (Math.random() * 30);
                if (Math.random() > 0.5) {
                    oneBubble.offsetX *= -1;
                }
                oneBubble.offsetY =  (int) (Math.random() * speed);
                if (Math.random() > 0.5) {
                    oneBubble.offsetY *= -1;
                }

                // check if the count must be removed
                if (bubbles.size() > bubblesLimit) {
                    try {
                        // Truncation yields an index below 29; for example, a draw of 0.5 gives 15
                        // - 1 = 14. The two newest petals, at indexes 29 and 30, are never picked.
                        removedIndex = (int)(Math.random()*bubblesLimit-1);
                        bubbles.remove(removedIndex);
                        // Records of the removed petal go; later petals move down one index.
                        for (int k = collision.size() - 1; k >= 0; k--) {
                            MyCollision c = collision.get(k);
                            if (c.key1 == removedIndex || c.key2 == removedIndex) {
                                collision.remove(k);
                            } else {
                                if (c.key1 > removedIndex) c.key1--;
                                if (c.key2 > removedIndex) c.key2--;
                            }
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        Log.v(TAG, "size: " + bubbles.size() + "index: " + removedIndex);
                    }
                    // The pop sounds once per eviction, and the new petal is still added
                    // afterwards.
                    playPop();
                }

                bubbles.add(oneBubble);
                // Drawing at once shows the new petal without waiting for the next tick. drawFrame
                // re-enters the lock this thread already holds.
                draw();
            }
        }

        synchronized void drawFrame(final Canvas canvas) {
            canvas.save();

            int canvasHeight = canvas.getHeight();
            int canvasWidth = canvas.getWidth();

            if (!once) {
                firstLayerX = canvasWidth / 10;
                // The cast binds to Math.random() and truncates it to 0, so the divisor is 2 and
                // firstLayerY is -canvasHeight/2.
                firstLayerY = -canvasHeight / ((int) Math.random() * 20 + 2);
                secondLayerX = canvasWidth / 5;
                secondLayerY = canvasHeight / 100;
                thirdLayerX = canvasWidth / 2;
                thirdLayerY = -canvasHeight / 5;
                fourthLayerX = canvasWidth * 2 / 3;
                fourthLayerY = -canvasHeight / 30;
                once = true;
            }

            // The background is rescaled to the canvas each frame with filtering, so it fills the
            // surface whatever its source size.
            Bitmap image = Bitmap.createScaledBitmap(
                    MainActivity.finalbackgroundImage, canvas.getWidth(),
                    canvas.getHeight(), true);
            canvas.drawBitmap(image, 0, 0, null);

            // Rebuilding the six petal bitmaps from canvasHeight each frame ties their size to the
            // surface rather than the display height. The radius stored in each petal keeps its
            // value from creation time.
            bubbleImageArray[0] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),
                    MainActivity.selectedparticle[0]), 50+canvasHeight/50, 50+canvasHeight/50, false);
            bubbleImageArray[1] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),
                    MainActivity.selectedparticle[1]), 50+canvasHeight/50, 50+canvasHeight/50, false);
            bubbleImageArray[2] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),
                    MainActivity.selectedparticle[2]), 50+canvasHeight/50, 50+canvasHeight/50, false);
            bubbleImageArray[3] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),
                    MainActivity.selectedparticle[3]), 50+canvasHeight/50, 50+canvasHeight/50, false);
            bubbleImageArray[4] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),
                    MainActivity.selectedparticle[4]), 50+canvasHeight/50, 50+canvasHeight/50, false);
            bubbleImageArray[5] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),
                    MainActivity.selectedparticle[5]), 50+canvasHeight/50, 50+canvasHeight/50, false);

            Random randomGenerator = new Random();

            // frameIndex cycles through 0..20: on reaching 21 it is reset at once.
            frameIndex++;
            if(frameIndex > 20){
                frameIndex = 0;
            }

            //bubbles
            if (bubbles.size() > 0) {
                for (Petal petal : bubbles) {
                    // Drawing at (x - radius, y - radius) puts the image center on the petal
                    // position.
                    canvas.drawBitmap(bubbleImageArray[petal.imageIndex],
                            petal.x - petal.radius,
                            petal.y - petal.radius, null);
                    petal.x += petal.offsetX;
                    // The fall per frame is 40 to 99 px. At about 70 px a frame and ten frames a
                    // second, a petal crosses a 2000 px screen in roughly three seconds.
                    petal.y += randomGenerator.nextInt(60)+40;

                    // pairwise collision check, run once per drawn bubble
                    for (int i = 0; i < bubbles.size(); i++) {
                        for (int j = i+1; j < bubbles.size(); j++) {
                            // d is the distance between centers. Petals count as touching when the
                            // radius sum reaches it; radii of 45 and 45 touch at d ≤ 90.
                            double d = Math.sqrt(Math.pow(bubbles.get(i).x - bubbles.get(j).x, 2) + Math.pow(bubbles.get(i).y - bubbles.get(j).y, 2));
                            if (bubbles.get(i).radius + bubbles.get(j).radius >= d) {
                                boolean newContact = true;
                                // The scan looks only for the (i, j) pair with i < j, which is the
                                // order records are always added in.
                                for (int k = 0; k < collision.size(); k++) {
                                    if (collision.get(k).key1 == i && collision.get(k).key2 == j) {
                                        newContact = false;
                                    }
                                }
                                // This makes playPop fire once when two petals start touching, not
                                // on every frame while they touch.
                                if (newContact) {
                                    playPop();
                                    MyCollision collisionAtParticle1;
                                    collisionAtParticle1 = new MyCollision();
                                    collisionAtParticle1.key1 = i;
                                    collisionAtParticle1.key2 = j;
                                    collision.add(collisionAtParticle1);
                                }
                            } else {
                                // Finds the record of a pair now apart. Removing it lets the next
                                // contact of the same pair pop again.
                                int index = -1;
                                for (int k = 0; k < collision.size(); k++) {
                                    if (collision.get(k).key1 == i && collision.get(k).key2 == j) {
                                        index = k;
                                    }
                                }
                                if (index != -1) {
                                    try {
                                        collision.remove(index);
                                        // Shrinks the backing array to the current count after
                                        // each removal.
                                        collision.trimToSize();
                                    } catch (RuntimeException e) {
                                    }

                                }
                            }

                        }
                    }
                }

            }

            canvas.restore();
        }

        void playPop(){
            // Both channels play at volume 1, with priority 0, loop 0 for a single play and rate 1
            // for normal speed.
            sp.play(soundIdPop, 1, 1, 0, 0, 1);
        }
    }
}
