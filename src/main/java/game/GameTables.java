/*
 * Holds constant lookup tables shared by the classes that implement this interface; as interface
 * fields they are public, static and final, but the contents of each array can still be changed.
 * Several come in parallel sets: greenPalette, redPalette, mixedPalette, darkPalette and the four
 * frameIndex tables hold four entries each, altPalette and altPalette2 hold six, spawnCounts,
 * rowOffsets and colOffsets hold five, and experienceTable, requiredScores and ammoCounts hold 31.
 */
package game;

public interface GameTables {

    int[] scoreSteps = new int[] { 32, 16, 8, 3, 2, 1, 1, 1, 1 };

    int[] greenPalette = new int[] { -16711936, -16711936, -16711936, -16711936 };

    int[] redPalette = new int[] { -65536, -65536, -65536, -16711736 };

    int[] mixedPalette = new int[] { -65470, -16896, -13115393, -16711786 };

    int[] darkPalette = new int[] { -2621440, -91902, -16606772, -16724896 };

    short[] frameIndexA = new short[] { 19, 19, 19, 19 };

    short[] frameIndexB = new short[] { 14, 14, 14, 13 };

    short[] frameIndexC = new short[] { 79, 82, 81, 80 };

    short[] frameIndexD = new short[] { 86, 89, 88, 87 };

    int[] spawnCounts = new int[] { 25, 16, 8, 4, 2 };

    int[] rowOffsets = new int[] { 12, 6, 4, 2, 0 };

    int[] colOffsets = new int[] { 16, 8, 4, 2, 0 };

    String[] winMessages = new String[] { "RED WON", "BLUE WON" };

    short[] tileIds = new short[] { 35, 31, 34, 29, 32, 30 };

    int[] altPalette = new int[] { -60416, -14311, -13448961, -65281, -13434986, -13448961 };

    int[] altPalette2 = new int[] { -3670016, -39936, -16751416, -4980536, -16732306, -16751416 };

    /**
     * Six distinct values followed by fifteen copies of the last, 21 entries in all, so any index
     * from 6 up returns the same value.
     */
    int[] fadeColors = new int[] { -1536, -7936, -16896, -27136, -39936, -52736, -65536, -65536, -65536, -65536, -65536, -65536, -65536, -65536, -65536, -65536, -65536, -65536, -65536, -65536, -65536 };

    int[] levelStarts = new int[] { 1, 3, 13, 24 };

    short[] soundIds = new short[] { -1, 209, 210, -1, -1 };

    int[] experienceTable = new int[] { 5, 10, 10, 10, 10, 10, 10, 15, 15, 15, 15, 20, 20, 20, 25, 25, 25, 30, 30, 30, 35, 35, 35, 40, 40, 45, 45, 70, 90, 125, 225 };

    int[] requiredScores = new int[] { 5, 10, 10, 15, 15, 15, 20, 25, 25, 30, 35, 35, 40, 45, 45, 45, 50, 50, 50, 55, 60, 60, 60, 65, 70, 70, 75, 90, 125, 175, 275 };

    int[] ammoCounts = new int[] { 5, 5, 5, 5, 5, 10, 10, 10, 10, 10, 15, 15, 15, 15, 15, 15, 15, 20, 20, 20, 20, 20, 20, 20, 25, 25, 25, 25, 25, 25, 25 };

    int[] prices = new int[] { 1000, 1300, 1300, 1300, 1300, 1300, 1300, 1300, 1300, 1400 };

    int[] timeLimits = new int[] { 30, 60, 120, 240 };

    int[] thresholds = new int[] { 0, 120, 320, 600 };
}
