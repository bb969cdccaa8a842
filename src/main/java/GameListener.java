/**
 * Holds fixed tables as public static final arrays. Most are literals; graphX, noteTable and
 * patterns come from the build methods, each run once by the static initializer, and no table is
 * computed from another.
 */
final class GameListener {
    /**
     * Every entry of weights and of pairs is 1.
     */
    public static final int[] weights = new int[]{1, 1, 1};
    public static final int[] pairs = new int[]{1, 1};
    /**
     * The text id of each mini-game's name, by phase: 264 onwards.
     */
    public static final int[] itemNameIds = new int[]{264, 265, 266, 267, 268, 269, 270, 271, 272, 273, 274, 275, 276, 277, 278, 279, 280, 281, 282, 283, 284, 285, 286, 287, 288, 289, 290, 291, 292, 293, 294, 295, 296, 297, 298, 299};
    /**
     * The number of parameters of each row type, by type. No row type takes any.
     */
    public static final int[] paramCounts = new int[8];
    /**
     * 64 rows of four values: the first is 0 in the first 40 rows and 1 in the last 24, and the
     * third is 0 or 1. Where the third is 0 the fourth is 0 or 3; where it is 1 the fourth runs
     * from 3 to 50. Within each group no second value appears twice.
     */
    public static final int[][] spawnTable = new int[][]{{0, 0, 1, 50}, {0, 1, 1, 20}, {0, 2, 0, 0}, {0, 9, 0, 3}, {0, 11, 1, 15}, {0, 4, 0, 3}, {0, 15, 1, 8}, {0, 30, 1, 14}, {0, 26, 1, 10}, {0, 12, 0, 3}, {0, 27, 1, 4}, {0, 33, 0, 3}, {0, 3, 0, 3}, {0, 5, 0, 3}, {0, 6, 0, 0}, {0, 7, 1, 5}, {0, 45, 1, 5}, {0, 8, 0, 3}, {0, 44, 1, 4}, {0, 14, 1, 11}, {0, 24, 1, 3}, {0, 28, 1, 25}, {0, 29, 0, 3}, {0, 31, 0, 3}, {0, 34, 1, 9}, {0, 39, 0, 3}, {0, 40, 1, 11}, {0, 13, 1, 3}, {0, 10, 1, 6}, {0, 16, 1, 3}, {0, 17, 1, 3}, {0, 18, 1, 3}, {0, 19, 1, 3}, {0, 21, 1, 3}, {0, 20, 1, 3}, {0, 22, 1, 3}, {0, 25, 1, 5}, {0, 23, 1, 3}, {0, 42, 1, 7}, {0, 37, 1, 7}, {1, 6, 0, 0}, {1, 9, 0, 3}, {1, 22, 0, 3}, {1, 14, 0, 3}, {1, 0, 1, 37}, {1, 24, 0, 3}, {1, 12, 0, 3}, {1, 15, 0, 3}, {1, 23, 0, 3}, {1, 2, 0, 3}, {1, 1, 0, 3}, {1, 7, 0, 3}, {1, 18, 0, 3}, {1, 8, 1, 21}, {1, 21, 0, 3}, {1, 5, 0, 3}, {1, 10, 0, 3}, {1, 11, 0, 3}, {1, 17, 0, 3}, {1, 25, 0, 3}, {1, 19, 1, 18}, {1, 20, 0, 3}, {1, 3, 0, 3}, {1, 13, 0, 3}};
    /**
     * One array from buildGraphX, shared by everything that reads this field.
     */
    public static final int[] graphX = GameListener.buildGraphX();
    /**
     * Sixteen entries, each 0 or 18.
     */
    public static final int[] stats = new int[]{0, 0, 18, 0, 0, 18, 18, 18, 18, 0, 18, 18, 0, 0, 0, 18};
    /**
     * The array buildNoteTable returns: 0 and 60, twice over.
     */
    public static final int[] noteTable = GameListener.buildNoteTable();
    /**
     * Four entries: 0 twice, then 57 twice.
     */
    public static final int[] offsets = new int[]{0, 0, 57, 57};
    public static final int[] speeds = new int[]{22, 37, 50, 97, 87, 70};
    /**
     * delays falls by 10 per entry from 80 and steps rises by 2 per entry from 2; both have three
     * entries.
     */
    public static final int[] delays = new int[]{80, 70, 60};
    public static final int[] steps = new int[]{2, 4, 6};
    /**
     * Built once, when the class is initialized.
     */
    public static final int[][][] patterns = GameListener.buildPatterns();
    /**
     * Maps 43 indexes onto 0..24: the entries other than 25 run 0, 1, 2 up to 24 in order, each
     * once, and 25, one past the highest, fills every other index. Example: indexMap[1] is 0,
     * indexMap[2] is 1, indexMap[3] is 25.
     */
    public static final int[] indexMap = new int[]{25, 0, 1, 25, 25, 2, 25, 25, 3, 4, 5, 6, 25, 7, 25, 8, 9, 10, 25, 25, 25, 25, 11, 12, 25, 13, 14, 25, 15, 16, 17, 18, 25, 19, 20, 21, 22, 23, 25, 24, 25, 25, 25};

    /**
     * Returns the x of the eight points of the statistics graph, 11 apart from 23 to 100. Each call
     * builds a new array, so only the graphX field shares one instance.
     */
    public static int[] buildGraphX() {
        return new int[]{23, 34, 45, 56, 67, 78, 89, 100};
    }

    /**
     * Returns a new four-entry array on each call.
     */
    public static int[] buildNoteTable() {
        return new int[]{0, 60, 0, 60};
    }

    /**
     * Builds thirty patterns as fresh arrays on each call. In each pattern every row but the last
     * holds six, eight or twelve values, all from 0 to 240, and the last row holds a single value,
     * 2 or 3.
     */
    public static int[][][] buildPatterns() {
        return new int[][][]{{new int[]{0, 0, 240, 0, 120, 120}, new int[]{120, 120, 240, 0, 240, 240, 120, 240}, new int[]{0, 0, 120, 120, 120, 240, 0, 240}, new int[]{3}}, {new int[]{0, 0, 120, 0, 0, 240}, new int[]{120, 0, 240, 0, 240, 240}, new int[]{120, 0, 240, 240, 120, 240}, new int[]{120, 0, 120, 240, 0, 240}, new int[]{3}}, {new int[]{0, 0, 120, 0, 0, 120}, new int[]{120, 0, 240, 0, 240, 120, 120, 240, 0, 240, 0, 120}, new int[]{240, 120, 240, 240, 120, 240}, new int[]{2}}, {new int[]{0, 0, 120, 0, 0, 240}, new int[]{120, 0, 240, 0, 240, 240}, new int[]{0, 240, 120, 0, 240, 240}, new int[]{2}}, {new int[]{0, 0, 240, 0, 0, 240}, new int[]{120, 120, 240, 0, 240, 240}, new int[]{0, 240, 120, 120, 240, 240}, new int[]{3}}, {new int[]{0, 0, 240, 0, 120, 120}, new int[]{120, 120, 240, 0, 240, 240}, new int[]{120, 120, 240, 240, 0, 240}, new int[]{0, 0, 120, 120, 0, 240}, new int[]{2}}, {new int[]{0, 0, 60, 0, 0, 120}, new int[]{0, 120, 60, 0, 240, 240, 0, 240}, new int[]{60, 0, 240, 0, 240, 240}, new int[]{2}}, {new int[]{0, 0, 240, 0, 120, 120}, new int[]{240, 0, 240, 120, 120, 120}, new int[]{0, 0, 120, 120, 0, 120}, new int[]{0, 120, 240, 120, 240, 240, 0, 240}, new int[]{2}}, {new int[]{0, 0, 100, 0, 0, 240}, new int[]{100, 0, 240, 0, 0, 240}, new int[]{240, 0, 240, 140, 0, 240}, new int[]{0, 240, 240, 140, 240, 240}, new int[]{3}}, {new int[]{0, 0, 240, 0, 0, 100}, new int[]{0, 100, 240, 0, 0, 240}, new int[]{240, 0, 140, 240, 0, 240}, new int[]{240, 0, 240, 240, 140, 240}, new int[]{3}}, {new int[]{0, 0, 240, 0, 120, 120, 0, 120}, new int[]{120, 120, 240, 0, 240, 240, 120, 240}, new int[]{0, 120, 120, 120, 120, 240, 0, 240}, new int[]{3}}, {new int[]{0, 0, 240, 0, 0, 240}, new int[]{0, 240, 240, 0, 240, 120}, new int[]{0, 240, 240, 120, 240, 240}, new int[]{2}}, {new int[]{0, 0, 120, 0, 120, 120}, new int[]{120, 0, 240, 0, 120, 120}, new int[]{240, 0, 240, 240, 120, 120}, new int[]{120, 120, 240, 240, 120, 240}, new int[]{120, 120, 120, 240, 0, 240}, new int[]{0, 0, 120, 120, 0, 240}, new int[]{2}}, {new int[]{0, 0, 120, 0, 0, 240}, new int[]{120, 0, 120, 240, 0, 240}, new int[]{120, 0, 240, 240, 120, 240}, new int[]{120, 0, 240, 0, 240, 240}, new int[]{2}}, {new int[]{0, 0, 240, 0, 120, 120}, new int[]{0, 0, 120, 120, 0, 120}, new int[]{120, 120, 240, 0, 240, 120}, new int[]{0, 120, 240, 120, 120, 240}, new int[]{0, 120, 120, 240, 0, 240}, new int[]{120, 240, 240, 120, 240, 240}, new int[]{2}}, {new int[]{0, 0, 120, 0, 0, 120}, new int[]{0, 120, 120, 0, 120, 240}, new int[]{0, 120, 120, 240, 0, 240}, new int[]{120, 0, 240, 0, 240, 120, 120, 120}, new int[]{120, 120, 240, 120, 240, 240, 120, 240}, new int[]{3}}, {new int[]{0, 0, 120, 0, 0, 120}, new int[]{0, 120, 120, 0, 120, 120}, new int[]{120, 0, 240, 0, 240, 240, 120, 120}, new int[]{0, 120, 120, 120, 240, 240, 0, 240}, new int[]{3}}, {new int[]{0, 0, 60, 0, 60, 240, 0, 240}, new int[]{60, 0, 120, 120, 180, 0}, new int[]{180, 0, 120, 120, 180, 240}, new int[]{60, 0, 120, 120, 60, 240}, new int[]{180, 0, 240, 0, 240, 240, 180, 240}, new int[]{2}}, {new int[]{0, 0, 120, 120, 0, 240}, new int[]{0, 0, 240, 0, 120, 120}, new int[]{240, 0, 240, 120, 120, 120}, new int[]{120, 120, 240, 120, 240, 240}, new int[]{120, 120, 240, 240, 0, 240}, new int[]{3}}, {new int[]{0, 0, 120, 120, 0, 240}, new int[]{0, 0, 240, 0, 120, 120}, new int[]{240, 0, 240, 240, 120, 120}, new int[]{120, 120, 240, 240, 160, 240}, new int[]{120, 120, 160, 240, 80, 240}, new int[]{120, 120, 80, 240, 0, 240}, new int[]{3}}, {new int[]{0, 0, 60, 120, 0, 240}, new int[]{0, 0, 120, 0, 60, 120}, new int[]{120, 0, 240, 0, 180, 120}, new int[]{180, 120, 240, 0, 240, 240}, new int[]{0, 240, 120, 0, 240, 240}, new int[]{3}}, {new int[]{0, 0, 120, 0, 0, 120}, new int[]{0, 120, 120, 0, 120, 240, 0, 240}, new int[]{120, 0, 240, 0, 120, 120}, new int[]{120, 120, 240, 0, 240, 240}, new int[]{120, 120, 240, 240, 120, 240}, new int[]{2}}, {new int[]{0, 0, 120, 0, 0, 120}, new int[]{0, 120, 120, 0, 120, 240}, new int[]{0, 120, 120, 240, 0, 240}, new int[]{120, 0, 240, 0, 120, 120}, new int[]{120, 120, 240, 0, 240, 240}, new int[]{120, 120, 240, 240, 120, 240}, new int[]{2}}, {new int[]{0, 0, 120, 0, 120, 60, 0, 60}, new int[]{120, 0, 240, 0, 240, 60, 120, 60}, new int[]{0, 60, 240, 60, 0, 180}, new int[]{0, 180, 240, 60, 240, 180}, new int[]{0, 180, 120, 180, 120, 240, 0, 240}, new int[]{120, 180, 240, 180, 240, 240, 120, 240}, new int[]{3}}, {new int[]{0, 0, 120, 0, 120, 120, 0, 120}, new int[]{120, 0, 240, 0, 120, 120}, new int[]{120, 120, 240, 0, 240, 240}, new int[]{0, 240, 120, 120, 240, 240}, new int[]{0, 120, 120, 120, 0, 240}, new int[]{3}}, {new int[]{0, 0, 120, 0, 120, 60, 0, 60}, new int[]{120, 0, 240, 0, 240, 60, 120, 60}, new int[]{0, 60, 240, 60, 0, 180}, new int[]{0, 180, 240, 60, 240, 180}, new int[]{0, 180, 120, 180, 120, 240, 0, 240}, new int[]{120, 180, 240, 180, 240, 240, 120, 240}, new int[]{3}}, {new int[]{0, 0, 120, 0, 60, 60}, new int[]{0, 0, 60, 60, 0, 120}, new int[]{0, 120, 120, 0, 240, 0, 0, 240}, new int[]{0, 240, 240, 0, 240, 120, 120, 240}, new int[]{120, 240, 180, 180, 240, 240}, new int[]{180, 180, 240, 120, 240, 240}, new int[]{3}}, {new int[]{0, 0, 80, 0, 80, 80}, new int[]{0, 0, 0, 80, 80, 80}, new int[]{0, 80, 80, 80, 80, 160, 0, 160}, new int[]{0, 160, 80, 160, 80, 240, 0, 240}, new int[]{80, 0, 80, 80, 240, 240, 240, 0}, new int[]{80, 80, 240, 240, 80, 240}, new int[]{3}}, {new int[]{0, 0, 120, 0, 120, 120}, new int[]{120, 0, 240, 0, 120, 120}, new int[]{120, 120, 240, 0, 240, 120}, new int[]{120, 120, 240, 120, 240, 240}, new int[]{120, 120, 240, 240, 0, 240}, new int[]{0, 0, 120, 120, 0, 240}, new int[]{2}}, {new int[]{0, 0, 60, 0, 60, 240, 0, 240}, new int[]{60, 0, 240, 0, 240, 60, 60, 60}, new int[]{60, 60, 240, 60, 150, 150}, new int[]{150, 150, 240, 60, 240, 240}, new int[]{150, 150, 240, 240, 60, 240}, new int[]{150, 150, 60, 240, 60, 60}, new int[]{3}}};
    }
}
