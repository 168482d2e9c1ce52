/*
 * Holds the game's shared constants: grid and geometry sizes, RGB color tables, stat tables and
 * name lists, all as static fields with no methods. Most fields are final, but final on an array
 * fixes only the reference, so any code can still change the elements. The menu font and its
 * height are set once when the class loads. The screen size fields are not final and start at
 * zero.
 */
package game.rpg;

import javax.microedition.lcdui.Font;

/** Shared game constants, tables and the menu font.
 */
public class GameConstants {

    static final short minLevel = 50;

    // ---- Grid cell size ----
    public static final int cellSize = 26;

    // ---- Texture / color tables ----
    public static final byte[] percentChances   = new byte[]{50, 30, 70};
    public static final int bgTile        = 8;
    public static final int whiteColor    = 0xffffff;

    public static final int[][] shadeColors = {
        {0xe8ecf8, 0xc0c9e8, 0xd8def0},
        {0xf0e7f9, 0xd5bdea, 0xe3d6f1}
    };

    public static final int[][] fillColors = {
        {0x000000, 0xffffff},
        {0xf6320c, 0xf6900c},
        {0x4cbb79, 0x32ea32}
    };
    public static final int[] highlightColors = {0xfffefb, 0xffb503};
    public static final byte voidTile = 3;
    public static final byte spriteRange = 22;
    public static final byte[][] emptyBuffers = {new byte[0], new byte[0], new byte[0], new byte[0], new byte[0]};
    public static final String[] characterNames = {"", "\u5f7c\u5f97", "\u82cf\u73ca\u5a1c", "\u5362\u897f\u4e9a", "\u7eb3\u5c3c\u4e9a\u738b"};
    public static final byte spawnCount = 14;

    /**
     * The four mode values are distinct bytes running 0 to 3.
     */
    static final byte modeNone = 0;
    static final byte modeOne  = 1;
    static final byte modeTwo  = 2;
    static final byte modeHold = 3;

    public static final char newlineChar = '\r';

    public static final byte tileWater = 2;

    public static final int fallbackTile   = 8;
    public static final byte tileEmpty    = 0;
    public static final byte tileSolid    = 1;
    public static final int gridRows = 24;
    public static final int gridCols = 24;

    public static final byte menuHeight = 56;
    public static final int panelWidth = 80;
    /** Direction offsets: left, right, up, down. */
    static final int[] dirX = {-1, 1, 0, 0};
    /**
     * Use with dirX at the same index to get one step: index 2 gives (0, -1), which is up, and
     * index 1 gives (1, 0), which is right.
     */
    static final int[] dirY = {0, 0, -1, 1};
    public static final String[] mercenaryNames = {"\u6d1b\u5bbe\u6c49", "\u6797\u514b", "\u7d22\u8fde\u7279", "\u62c9\u54c8\u5c14\u7279", "\u7c73\u52d2", "\u4e9a\u7f55"};

    /** Padding inside a frame: top, bottom, left, right. */
    public static final byte[] framePadding = {9, 9, 9, 9};

    /**
     * The table has six rows of six ints, the same count as the mercenaryNames entries, so one
     * index can address both.
     */
    public static final int[][] mercenaryStats = {
        {24, 9, 5, 4, 500, 3},
        {26, 10, 5, 5, 700, 4},
        {28, 12, 8, 4, 700, 3},
        {34, 16, 11, 6, 800, 4},
        {40, 20, 12, 6, 900, 3},
        {40, 18, 13, 4, 500, 4}
    };

    /**
     * There are three rows of four values, and maxPlayers below is also 3.
     */
    public static final int[][] unitBaseStats = {
        {32, 12, 6, 5},
        {30, 11, 4, 4},
        {28, 5, 2, 4}
    };


    // ---- Geometry ----
    public static final int iconSize = 7;
    public static final int barWidth = 11;
    public static final int barOffset = 47;
    public static final int rowSpacing = 12;

    public static final int maxPlayers = 3;

    /** Margins of the story text in the dialog box: top, bottom, left, right. */
    public static final byte textMargins[] = {9, 12, 15, 15};

    // ---- Font ----
    static Font menuFont = Font.getFont(0, 0, Font.SIZE_SMALL);
    /**
     * The height is read once from menuFont at class load, so it goes stale if menuFont is later
     * reassigned.
     */
    static int fontHeight = menuFont.getHeight();

    /**
     * Both screen dimensions stay 0 until some code assigns them.
     */
    static int screenWidth = 0;

    static int screenHeight = 0;

}
