package omani.zahra.rosepetalsmylive;

/**
 * A pair of petal indexes, key1 below key2, that is known to be touching.
 */
class MyCollision {
    int key1;
    int key2;
}
