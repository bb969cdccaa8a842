/**
 * The nine text anchors that field 9 of a text record picks: top, middle and bottom at the left,
 * then at the centre, then at the right.
 */
interface ValueTable {
    public static final int[] anchors = new int[]{20, 6, 36, 17, 3, 33, 24, 10, 40};
}
