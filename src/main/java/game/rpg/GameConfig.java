/*
 * Shared static constants and the story tables that StoryScreen reads. currentTable points at the
 * rows of the active chapter, and chapterTable holds choice data. nullTable, filled in the static
 * initializer, is what StoryScreen installs as chapterTable when it is constructed. directionSigns
 * is indexed by a row's character id and decides which side of the screen that character's
 * portrait sits on.
 */
package game.rpg;

public class GameConfig {
    public static final int KIND_6 = 6;
    public static final int KIND_1 = 1;
    public static final int KIND_4 = 4;
    public static final int KIND_0 = 0;
    /**
     * StoryScreen.draw indexes this by character id: -1 puts the portrait and name box on the
     * left, 1 on the right, so ids 0 to 4 are usable.
     */
    public static final byte[] directionSigns = {-1, 1, -1, 1, -1};
    public static final int KIND_5 = 5;
    public static final int KIND_2 = 2;
    public static final int KIND_3 = 3;
    public static final int KIND_7 = 7;
    /**
     * Set by StoryScreen.loadChapter, with five ints per row: command, scene, character, text id,
     * target row.
     */
    static int[][] currentTable;
    /**
     * One five-int row used as the table for chapter 0, so currentTable[0] stays readable there.
     */
    static int[][] emptyTable = {{0, 0, 0, 0, 0}};
    public static final int MODE_3 = 3;
    public static final int MODE_4 = 4;
    public static final int MODE_2 = 2;
    public static final int MODE_11 = 11;
    public static final int MODE_9 = 9;
    public static final int MODE_13 = 13;
    public static final int MODE_12 = 12;
    public static final int MODE_10 = 10;
    public static final int MODE_1 = 1;
    public static final int MODE_19 = 19;
    public static final int MODE_21 = 21;
    public static final int MODE_20 = 20;
    public static final int MODE_7 = 7;
    public static final int MODE_8 = 8;
    public static final int MODE_6 = 6;
    public static final int MODE_16 = 16;
    public static final int MODE_14 = 14;
    public static final int MODE_18 = 18;
    public static final int MODE_17 = 17;
    public static final int MODE_15 = 15;
    public static final int MODE_5 = 5;
    public static final int MODE_0 = 0;
    /**
     * Choice data read by StoryScreen.loadChoices, stride ints per line.
     */
    static int[][] chapterTable;
    static int[][] nullTable;
    /**
     * loadChoices divides an entry's length by this to count choice lines and reads each line's
     * label id at line * stride.
     */
    static byte stride = 5;
    public static final int SLOT_3 = 3;
    public static final int SLOT_7 = 7;
    public static final int SLOT_2 = 2;
    public static final int SLOT_9 = 9;
    public static final int SLOT_4 = 4;
    public static final int SLOT_6 = 6;
    public static final int SLOT_5 = 5;
    public static final int SLOT_1 = 1;
    public static final int SLOT_8 = 8;
    public static final int SLOT_0 = 0;
    public static final int FLAG_2 = 2;
    public static final int FLAG_1 = 1;
    public static final int LEVEL_2 = 2;
    public static final int LEVEL_7 = 7;
    public static final int LEVEL_6 = 6;
    public static final int LEVEL_1 = 1;
    public static final int LEVEL_5 = 5;
    public static final int LEVEL_3 = 3;
    public static final int LEVEL_4 = 4;

    static {
        // A single zero-length row, so loadChoices on entry 0 counts 15 / 5 style lines as 0 / 5 =
        // 0 labels.
        nullTable = new int[][]{new int[0]};
    }
}
