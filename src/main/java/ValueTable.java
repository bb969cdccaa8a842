/**
 * Nine constant ints, which implementing classes inherit.
 */
interface ValueTable {
    public static final int[] values = new int[]{20, 6, 36, 17, 3, 33, 24, 10, 40};
}
