package omani.zahra.rosepetalsmylive;

/**
 * One petal on the wallpaper: its centre, the index of its image, its radius and its drift.
 */
class Petal {
    int x;
    int y;
    int imageIndex;
    int radius;
    int offsetX;
    int offsetY;
}
