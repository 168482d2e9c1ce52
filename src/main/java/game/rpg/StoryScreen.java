/*
 * Runs a visual-novel story screen one frame at a time. step() first applies any pending table row
 * through refresh(), then either advances a scene transition or calls draw() and update().
 * loadChapter reads a chapter's strings and five-int rows from resources into
 * GameConfig.currentTable; each row names a command, scene, character, text id and target row.
 * Text is wrapped and typed out one character per frame, two lines at a time. Command 1 jumps to
 * the target row or ends the chapter, 2 opens a choice box, and 5 forces scene 1, while a slide-in
 * pause menu offers continue, sound, save and exit. update's return value tells the caller to stay
 * (1), leave (2), start a stage (8) or return 9.
 */
package game.rpg;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StoryScreen {
    /**
     * Row last applied. refresh compares its scene and character columns with selectedRow, so only
     * what changed is reloaded, and then replaces it with the newly applied row.
     */
    int[] row;
    static final byte MENU_ICON_SIZE = 18;
    static final byte MENU_ITEM_HEIGHT = 22;
    static final byte MENU_PADDING = 1;
    /**
     * Row fetched by step from pendingRow just before refresh runs.
     */
    int[] selectedRow;
    static final int CHOICE_NEXT = 2;
    /**
     * Used in draw both as the divisor that centres the menu labels and as the menu box's top y.
     */
    static final int CHOICE_BACK = 2;
    byte transitionStyle;
    /**
     * Portrait slide-in counter. refresh sets it to 1, and update adds 2 per frame: 1, 3, ..., 13,
     * 15, then back to 0, giving eight frames. While it is non-zero, text and story input are held
     * back.
     */
    int slideOffset;
    /**
     * Characters of the line at lineIndex shown so far; draw advances it by one per frame.
     */
    byte charCount;
    int[][] chapters;
    int menuHeight;
    Vector titles;
    /**
     * Index into GameConfig.chapterTable taken from the row's fifth column.
     */
    int choiceIndex;
    byte pendingStateA = 0;
    byte pendingStateB = 0;
    boolean hasChoices;
    Image background;
    Image buttonImage;
    Image pageBuffer;
    Image charPortrait;
    Image charDetail;
    Image thumbnail;
    Image infoImage;
    Image overlayImage;
    boolean soundMenuOpen;
    boolean textDone;
    int menuTimer;
    int[] extraData;
    boolean inSpecialView;
    String[] menuLabels;
    int menuSlide;
    /**
     * Index of the row to apply on the next step. 0 means nothing is pending, so row 0 is only
     * reached as the initial row.
     */
    int pendingRow;
    int textBoxHeight;
    /**
     * Size of the choice box, computed by loadChoices from the widest label.
     */
    int textBoxWidth;
    GameCanvas game;
    boolean menuOpen;
    int menuBoxHeight;
    int menuBoxWidth;
    int menuX;
    /**
     * Set to the chapter by resumeState and put back to -1 by renderBuffer.
     */
    int bgIndex;
    /**
     * 0 or 1: which line of the visible pair is being typed.
     */
    byte lineIndex;
    boolean transitionRunning;
    /**
     * Shared by the pause menu and the choice box; reset to 0 when either opens.
     */
    byte menuCursor;
    byte cursorLine;
    Vector lines;
    /**
     * Index in lines of the first of the two visible lines; advances by 2 per page.
     */
    byte lineStart;
    String currentText = "";
    String[] choiceLabels;
    /**
     * When true, dismissing a message clears the soft-key labels instead of restoring the menu's
     * labels.
     */
    boolean confirmOnExit;

    public StoryScreen(GameCanvas game) {
        hasChoices = false;
        soundMenuOpen = false;
        menuOpen = false;
        menuLabels = new String[]{"继续", "设置", "存档", "退出"};
        inSpecialView = false;
        confirmOnExit = false;
        menuTimer = 0;
        this.bgIndex = -1;
        slideOffset = 0;
        this.game = game;
        menuHeight = 56;
        // Menu width fits a two-character reference label plus left and right padding; height is
        // one font line per label plus top and bottom padding.
        menuBoxWidth = GameConstants.menuFont.stringWidth("状态") + GameConstants.framePadding[2] + GameConstants.framePadding[3];
        menuBoxHeight = menuLabels.length * GameConstants.fontHeight + GameConstants.framePadding[0] + GameConstants.framePadding[1];
        // The menu starts just off the right edge so it can slide in.
        menuX = GameConstants.screenWidth;
        try {
            buttonImage = Image.createImage("/res/button.png");
            pageBuffer = Image.createImage(GameConstants.screenWidth, 160);
        } catch (Exception e) {
        }
        // Choice data starts as the empty placeholder table.
        GameConfig.chapterTable = GameConfig.nullTable;
        int restored = 0;
        // The caller's fadeAction picks how the screen starts. 3 only clears it. 5 loads chapter
        // selectedIndex and starts at row 1. 4 sets chapter 0 with scene selectedIndex. Any other
        // value keeps the player's chapter.
        if (this.game.fadeAction == 3) {
            this.game.fadeAction = 0;
        } else if (this.game.fadeAction == 5) {
            loadChapter(this.game.selectedIndex);
            restored = 1;
            this.game.fadeAction = 0;
        } else if (this.game.fadeAction == 4) {
            this.game.player.chapter = 0;
            this.game.player.scene = this.game.selectedIndex;
            this.game.fadeAction = 0;
        }
        // A restored chapter begins at row 1. Otherwise the player's chapter is reloaded: chapter
        // 0 lets switchScene choose the starting row, and later chapters resume at the saved row.
        if (restored != 0) {
            this.row = GameConfig.currentTable[0];
            this.pendingRow = 1;
        } else {
            loadChapter(this.game.player.chapter);
            this.row = GameConfig.currentTable[0];
            if (this.game.player.chapter == 0) {
                switchScene(this.game.player.scene, true);
            } else {
                this.pendingRow = this.game.player.savedRow;
            }
        }
    }

    /**
     * Scene 0 means no background. If the image fails to load, the exception is swallowed and the
     * previous background stays.
     */
    private void loadScene(int scene) {
        if (scene == 0) {
            this.background = null;
            return;
        }
        try {
            this.background = Image.createImage(new StringBuffer().append("/res/scene").append(scene).append(".png").toString());
        } catch (Exception e) {
        }
    }

    /**
     * Character 0 clears both images. Both images come from /res/char<id>.png and
     * /res/charact<id>.png; a load failure keeps the earlier images.
     */
    private void loadCharImages(int charId) {
        if (charId == 0) {
            this.charPortrait = null;
            this.charDetail = null;
            return;
        }
        try {
            this.charPortrait = Image.createImage(new StringBuffer().append("/res/char").append(charId).append(".png").toString());
            this.charDetail = Image.createImage(new StringBuffer().append("/res/charact").append(charId).append(".png").toString());
        } catch (Exception e) {
        }
    }

    /**
     * The row's fifth column selects a chapterTable entry whose ints form lines of stride values,
     * the first of each being a label id. For example, a 15-int entry gives 3 labels, read from
     * positions 0, 5 and 10.
     */
    private void loadChoices() {
        this.choiceIndex = this.row[4];
        int lineCount = GameConfig.chapterTable[this.choiceIndex].length / GameConfig.stride;
        this.choiceLabels = new String[lineCount];
        for (int line = 0; line < lineCount; line++) {
            this.choiceLabels[line] = this.game.getLabel(GameConfig.chapterTable[this.choiceIndex][line * GameConfig.stride]);
        }
        this.hasChoices = true;
        this.menuCursor = 0;
        this.textBoxWidth = 0;
        for (int line = 0; line < lineCount; line++) {
            if (this.textBoxWidth < GameConstants.menuFont.stringWidth(this.choiceLabels[line])) {
                this.textBoxWidth = GameConstants.menuFont.stringWidth(this.choiceLabels[line]);
            }
        }
        // The box is the widest label plus left and right padding wide, and lines × fontHeight
        // plus top and bottom padding high.
        this.textBoxWidth += GameConstants.framePadding[2] + GameConstants.framePadding[3];
        this.textBoxHeight = lineCount * GameConstants.fontHeight + GameConstants.framePadding[0] + GameConstants.framePadding[1];
    }

    /**
     * Records the chapter in bgIndex. For chapter 1 it switches to the chapter 0 table and forces
     * scene 1, which also sets the starting row.
     */
    private void resumeState() {
        this.bgIndex = this.game.player.chapter;
        if (this.game.player.chapter == 1) {
            loadChapter(0);
            this.game.player.scene = 1;
            switchScene(this.game.player.scene, true);
        }
    }

    // Row layout: [0] command, [1] scene, [2] character, [3] text id, [4] target row
    public void refresh() {
        // A scene reload, with its transition, happens only when the scene column differs from the
        // previous row's.
        if (this.row[1] != this.selectedRow[1]) {
            switchScene(this.selectedRow[1], false);
        }
        if (this.row[2] != this.selectedRow[2]) {
            loadCharImages(this.selectedRow[2]);
            // Only a new non-empty character starts the slide-in; character 0 just clears the
            // portrait.
            if (this.selectedRow[2] != 0) {
                this.slideOffset = 1;
            }
        }
        // Chapters above 0 take text from the strings loaded from the .config resource, with
        // %char% replaced by the player's name; chapter 0 uses the game's labels.
        if (this.game.player.chapter > 0) {
            this.currentText = (String) this.titles.elementAt(this.selectedRow[3]);
            this.currentText = ScreenTransition.replaceAll(this.currentText, "%char%", this.game.player.playerName);
        } else {
            this.currentText = this.game.getLabel(this.selectedRow[3]);
        }
        this.currentText = ScreenTransition.replaceAll(this.currentText, ",", "，");
        if (this.game.fadeAction == 2) {
            this.game.fadeAction = 0;
            this.game.textStep = 0;
        }
        // The wrap width leaves out the left and right text margins plus 14 px, the width of the
        // continue button drawn at the box's right edge.
        this.lines = ScreenTransition.wrapText(this.currentText, GameConstants.menuFont, (GameConstants.screenWidth - GameConstants.textMargins[2]) - GameConstants.textMargins[3] - 14, " ,:");
        this.charCount = 0;
        this.lineIndex = 0;
        this.lineStart = 0;
        this.textDone = false;
        // Commits the pending row. savedRow makes a save resume here, and clearing pendingRow
        // stops step from applying it again.
        this.game.player.savedRow = this.pendingRow;
        this.row = GameConfig.currentTable[this.game.player.savedRow];
        this.pendingRow = 0;
    }

    /**
     * true shows the menu at its resting x with no slide. false on an open menu starts a slide-out
     * of 10 px per frame, unless a slide is already running. false on a closed menu opens it with
     * a 10 px-per-frame slide-in; draw moves menuX and finishes either slide.
     */
    public void setMenuOpen(boolean open) {
        if (open) {
            this.menuOpen = true;
            this.game.setMessages("确认", "返回");
            this.menuX = GameConstants.screenWidth - 2 - this.menuBoxWidth;
            this.menuSlide = 0;
            this.menuCursor = 0;
        } else if (this.menuOpen) {
            if (this.menuSlide == 0) {
                this.menuSlide = -10;
            }
        } else {
            this.menuOpen = true;
            this.game.setMessages("确认", "返回");
            this.menuCursor = 0;
            this.menuSlide = 10;
        }
    }

    /**
     * Picks one of six transition styles from a time-seeded Random, then paints the current
     * background and the dialog image into the back buffer.
     */
    private void drawTransition() {
        this.transitionStyle = (byte) (Math.abs(new Random(System.currentTimeMillis()).nextInt()) % 6);
        drawBackground();
        this.game.bufferGraphics.drawImage(this.game.dialogImage, 0, GameConstants.screenHeight - this.menuHeight, 20);
    }

    public void switchScene(int scene, boolean force) {
        // Starting the transition before loadScene means the buffer still shows the old background
        // while pageBuffer gets the new one.
        if (this.game.fadeState == 0 && !this.transitionRunning) {
            this.transitionRunning = true;
            drawTransition();
        }
        // Only a forced switch in chapter 0 sets the starting row: 5 for scene 1, 14 for scene 2.
        if (this.game.player.chapter == 0 && force) {
            switch (scene) {
                case 1:
                    this.pendingRow = 5;
                    break;
                case 2:
                    this.pendingRow = 14;
                    break;
            }
        }
        loadScene(scene);
        // pageBuffer holds the frame that ScreenTransition.drawTransition reveals over the
        // following steps.
        if (this.transitionRunning) {
            renderBuffer();
        }
        this.game.player.scene = scene;
    }

    public void dispose() {
        this.overlayImage = null;
        this.infoImage = null;
        this.pageBuffer = null;
        this.buttonImage = null;
        this.thumbnail = null;
        this.charDetail = null;
        this.charPortrait = null;
        this.background = null;
        System.gc();
    }

    /**
     * Handles one frame of input. It returns 1 to stay, 2 to leave the screen, 8 after starting a
     * stage, and 9 when a chapter from 2, 4 or 6 ends.
     */
    public byte update() {
        // While a message is shown, input only answers it. On the exit item, confirm saves and
        // leaves and the right soft key leaves without saving. Elsewhere, confirm dismisses the
        // message and restores the menu's soft labels if the menu is open.
        if (this.game.hasMessage) {
            if (this.menuOpen && this.menuCursor == this.menuLabels.length - 1) {
                if (this.game.consumeKeyFlag(GameCanvas.SOFT_LEFT_FLAG, true) || this.game.consumeKeyFlag(GameCanvas.KEY_FIRE, true) || this.game.consumeKeyFlag(GameCanvas.KEY_DIGIT_5, true)) {
                    this.game.player.save();
                    this.game.hasMessage = false;
                    this.game.setMessages("", "");
                    return 2;
                } else if (this.game.consumeKeyFlag(GameCanvas.SOFT_RIGHT_FLAG, true)) {
                    this.game.hasMessage = false;
                    this.game.setMessages("", "");
                    return 2;
                }
            } else if (this.game.consumeKeyFlag(GameCanvas.SOFT_LEFT_FLAG, true) || this.game.consumeKeyFlag(GameCanvas.KEY_FIRE, true) || this.game.consumeKeyFlag(GameCanvas.KEY_DIGIT_5, true)) {
                if (this.menuOpen && !this.confirmOnExit) {
                    this.game.setMessages("确认", "返回");
                } else {
                    this.game.setMessages("", "");
                }
                this.game.hasMessage = false;
            }
            return 1;
        }
        // The right soft key on a closed menu opens it with the slide-in.
        if (!this.menuOpen && this.game.consumeKeyFlag(GameCanvas.SOFT_RIGHT_FLAG, true)) {
            setMenuOpen(false);
        }
        if (this.slideOffset > 0) {
            this.slideOffset += 2;
            if (this.slideOffset >= 15) {
                this.slideOffset = 0;
            }
        }
        if (this.menuOpen) {
            // In the sound panel, left or right toggles music, starting or stopping track 0.
            // Processing then continues to the confirm check in the same frame.
            if (this.soundMenuOpen) {
                if (this.game.consumeKeyFlag(GameCanvas.SOFT_RIGHT_FLAG, true)) {
                    this.soundMenuOpen = false;
                } else if (this.game.consumeKeyFlag(GameCanvas.KEY_LEFT, true) || this.game.consumeKeyFlag(GameCanvas.KEY_DIGIT_4, true) || this.game.consumeKeyFlag(GameCanvas.KEY_RIGHT, true) || this.game.consumeKeyFlag(GameCanvas.KEY_DIGIT_6, true)) {
                    this.game.player.musicOn = !this.game.player.musicOn;
                    if (this.game.player.musicOn) {
                        this.game.midi.playTrack((byte) 0);
                    } else {
                        this.game.midi.stopAll();
                    }
                }
            }
            if (this.game.consumeKeyFlag(GameCanvas.SOFT_LEFT_FLAG, true) || this.game.consumeKeyFlag(GameCanvas.KEY_FIRE, true) || this.game.consumeKeyFlag(GameCanvas.KEY_DIGIT_5, true)) {
                if (this.game.hasMessage) {
                    this.game.hasMessage = false;
                    if (this.confirmOnExit) {
                        this.game.setMessages("", "");
                    } else {
                        this.game.setMessages("确认", "返回");
                    }
                } else if (this.soundMenuOpen) {
                    this.soundMenuOpen = false;
                } else {
                    // Cursor 2 saves and shows a notice. Cursor 3 shows a yes/no prompt that the
                    // message branch at the top answers on a later frame.
                    switch (this.menuCursor) {
                        case 0:
                            setMenuOpen(false);
                            break;
                        case 1:
                            this.soundMenuOpen = true;
                            break;
                        case 2:
                            this.game.player.save();
                            this.game.pendingMessage = "存档完毕";
                            this.game.hasMessage = true;
                            this.game.setMessages("确认", "");
                            break;
                        case 3:
                            this.game.hasMessage = true;
                            this.game.pendingMessage = "退出前是否存档?";
                            this.game.setMessages("是", "否");
                            break;
                    }
                }
            } else if (this.game.consumeKeyFlag(GameCanvas.KEY_DOWN, true) || this.game.consumeKeyFlag(GameCanvas.KEY_DIGIT_8, true)) {
                // Wraps forward: with four labels, 3 goes to 0. Leaving item 1 closes the sound
                // panel.
                this.menuCursor = (byte) (++this.menuCursor % this.menuLabels.length);
                if (this.menuCursor != 1) {
                    this.soundMenuOpen = false;
                }
            } else if (this.game.consumeKeyFlag(GameCanvas.KEY_UP, true) || this.game.consumeKeyFlag(GameCanvas.KEY_DIGIT_2, true)) {
                // Length is added before subtracting, so 0 goes to (4 + 0 - 1) % 4 = 3 instead of
                // a negative index.
                this.menuCursor = (byte) ((this.menuLabels.length + this.menuCursor - 1) % this.menuLabels.length);
                if (this.menuCursor != 1) {
                    this.soundMenuOpen = false;
                }
            } else if (this.game.consumeKeyFlag(GameCanvas.SOFT_RIGHT_FLAG, true)) {
                setMenuOpen(false);
            }
        } else if (this.slideOffset != 0) {
        } else {
            // Down as well as confirm advances the story.
            if (this.game.consumeKeyFlag(GameCanvas.SOFT_LEFT_FLAG, true) || this.game.consumeKeyFlag(GameCanvas.KEY_FIRE, true) || this.game.consumeKeyFlag(GameCanvas.KEY_DIGIT_5, true) || this.game.consumeKeyFlag(GameCanvas.KEY_DOWN, true) || this.game.consumeKeyFlag(GameCanvas.KEY_DIGIT_8, true)) {
                if (this.textDone) {
                    // Show the next pair of lines, or act on the row's command once the text is used up
                    this.textDone = false;
                    // More lines lie beyond the visible pair. For example, with 5 lines, lineStart
                    // 0 and lineIndex 1 gives 2 < 5, so the page moves to lineStart 2; at
                    // lineStart 4 the check is 5 < 5, so the command is run.
                    if (this.lineStart + this.lineIndex + 1 < this.lines.size()) {
                        this.lineStart = (byte) (this.lineStart + 2);
                        this.lineIndex = 0;
                        this.charCount = 0;
                    } else if (this.row[0] == 1) {
                        // A target of 0 ends the chapter. Chapters 1, 3, 5, 7 and 8 start stages 0
                        // to 4 and return 8, while 2, 4 and 6 return 9. Chapter 9 resets and saves
                        // the player and returns 2. Any other chapter stays with 1.
                        this.pendingRow = this.row[4];
                        if (this.pendingRow == 0) {
                            if (this.game.player.chapter == 1) {
                                this.game.startStage(0);
                                return 8;
                            } else if (this.game.player.chapter == 2) {
                                return 9;
                            } else {
                                if (this.game.player.chapter == 3) {
                                    this.game.startStage(1);
                                    return 8;
                                } else if (this.game.player.chapter == 4) {
                                    return 9;
                                } else {
                                    if (this.game.player.chapter == 5) {
                                        this.game.startStage(2);
                                        return 8;
                                    } else if (this.game.player.chapter == 6) {
                                        return 9;
                                    } else {
                                        if (this.game.player.chapter == 7) {
                                            this.game.startStage(3);
                                            return 8;
                                        } else if (this.game.player.chapter == 8) {
                                            this.game.startStage(4);
                                            return 8;
                                        } else if (this.game.player.chapter == 9) {
                                            this.game.started = true;
                                            this.game.player.reset();
                                            this.game.player.save();
                                            return 2;
                                        }
                                    }
                                }
                            }
                        }
                    } else if (this.row[0] == 5) {
                        switchScene(1, true);
                    } else if (this.row[0] == 2) {
                        // Command 2 opens the choice box and keeps the text finished.
                        loadChoices();
                        this.textDone = true;
                    }
                } else {
                    // Skips the typing: shows the whole pair, clamped to the lines left. For
                    // example, 3 lines at lineStart 2 leaves only index 0.
                    this.lineIndex = 1;
                    this.lineIndex = this.lineIndex > this.lines.size() - this.lineStart - 1 ? (byte) (this.lines.size() - this.lineStart - 1) : this.lineIndex;
                    this.charCount = 0;
                    this.textDone = true;
                    // When the skip reaches the last line of a command-2 row, the choices open at
                    // once.
                    if (this.lineIndex == this.lines.size() - 1 - this.lineStart && this.row[0] == 2) {
                        loadChoices();
                    }
                }
            }
        }
        return 1;
    }

    /**
     * Chapter 0 uses the one-row empty table. Otherwise /res/txt<n>.config supplies a short count
     * and that many UTF strings, and /res/<n>.chap supplies a short row count and five ints per
     * row. On IOException, currentTable keeps its previous table.
     */
    public void loadChapter(int chapter) {
        this.game.player.chapter = chapter;
        if (chapter == 0) {
            GameConfig.currentTable = GameConfig.emptyTable;
        } else {
            try {
                DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/res/txt").append(chapter).append(".config").toString()));
                short readShort = stream.readShort();
                // The string Vector is reused across chapters and cleared before refilling.
                if (this.titles == null) {
                    this.titles = new Vector();
                } else {
                    this.titles.removeAllElements();
                }
                for (int index = 0; index < readShort; index++) {
                    this.titles.addElement(stream.readUTF());
                }
                stream.close();
                DataInputStream stream1 = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/res/").append(chapter).append(".chap").toString()));
                short readShort1 = stream1.readShort();
                this.chapters = new int[readShort1][5];
                for (int index = 0; index < readShort1; index++) {
                    for (int column = 0; column < 5; column++) {
                        this.chapters[index][column] = stream1.readInt();
                    }
                }
                stream1.close();
                GameConfig.currentTable = this.chapters;
            } catch (IOException e) {
            }
        }
    }

    public void loadInfoImage() {
        try {
            infoImage = Image.createImage("/res/showinfo.png");
        } catch (Exception e) {
        }
    }

    /**
     * Anchor 20 is Graphics.TOP | LEFT; the black fill shows when there is no background.
     */
    private void drawBackground() {
        this.game.bufferGraphics.setColor(0);
        this.game.bufferGraphics.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        if (this.background != null) {
            this.game.bufferGraphics.drawImage(this.background, 0, 0, 20);
        }
    }

    /**
     * Paints the new background into the offscreen pageBuffer (screen width × 160) that the
     * transition reveals.
     */
    private void renderBuffer() {
        Graphics graphics = this.pageBuffer.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.pageBuffer.getWidth(), this.pageBuffer.getHeight());
        if (this.background != null) {
            graphics.drawImage(this.background, 0, 0, 20);
        }
        if (this.bgIndex != -1) {
            this.bgIndex = -1;
        }
    }

    private void draw() {
        drawBackground();
        if (!this.inSpecialView && this.charPortrait != null) {
            int counter = 0;
            int portraitX;
            if (this.slideOffset == 0) {
                // A settled portrait sits 4 px from the left or right edge. While sliding, it
                // moves 4 px per step from 56 px off-screen: on the left, offset 1 gives x = -52
                // and offset 13 gives x = -4.
                portraitX = GameConfig.directionSigns[this.selectedRow[2]] == -1 ? 4 : (GameConstants.screenWidth - 4) - this.charPortrait.getWidth();
            } else {
                portraitX = GameConfig.directionSigns[this.selectedRow[2]] == -1 ? (-56) + (4 * this.slideOffset) : ((GameConstants.screenWidth + 56) - (4 * this.slideOffset)) - this.charPortrait.getWidth();
            }
            // The portrait sits above the dialog area, leaving 4 px plus the height of the name
            // box.
            this.game.bufferGraphics.drawImage(this.charPortrait, portraitX, ((((GameConstants.screenHeight - this.menuHeight) - this.charPortrait.getHeight()) - 4) - GameConstants.fontHeight) - GameConstants.framePadding[0] - GameConstants.framePadding[1], 20);
            if (this.slideOffset == 0) {
                // The name box is sized to a four-character reference name and placed on the
                // portrait's side. portraitX == 4 only when the portrait is settled on the left.
                int nameWidth = GameConstants.menuFont.stringWidth("纳尼亚王") + GameConstants.framePadding[2] + GameConstants.framePadding[3];
                int nameHeight = GameConstants.fontHeight + GameConstants.framePadding[0] + GameConstants.framePadding[1];
                int nameX;
                if (portraitX == 4) {
                    nameX = 0;
                } else {
                    nameX = GameConstants.screenWidth - nameWidth;
                }
                int nameY = ((GameConstants.screenHeight - this.menuHeight) - 2) - GameConstants.fontHeight - GameConstants.framePadding[0] - GameConstants.framePadding[1];
                this.game.drawFrame(this.game.bufferGraphics, nameX, nameY, nameWidth, nameHeight);
                this.game.bufferGraphics.setColor(16777215);
                this.game.bufferGraphics.drawString(GameConstants.characterNames[this.selectedRow[2]], nameX + (nameWidth / 2), nameY + GameConstants.framePadding[0], 17);
            }
        }
        this.game.bufferGraphics.drawImage(this.game.dialogImage, 0, GameConstants.screenHeight - this.menuHeight, 20);
        if (this.inSpecialView) {
            this.game.drawStatusPanel();
            return;
        } else if (this.slideOffset != 0) {
            return;
        } else {
            this.game.bufferGraphics.setColor(16777215);
            String text = "";
            // Draws lineIndex + 1 lines of the pair. The line being typed is cut to charCount + 1
            // characters; if that passes the line's end, the exception is swallowed and the whole
            // line shows.
            for (int i = 0; i < this.lineIndex + 1; i++) {
                String line = (String) this.lines.elementAt(this.lineStart + i);
                if (!this.textDone && i == this.lineIndex) {
                    try {
                        line = line.substring(0, this.charCount + 1);
                    } catch (Exception e) {
                    }
                }
                this.game.bufferGraphics.drawString(line, GameConstants.textMargins[2], ((GameConstants.screenHeight - this.menuHeight) + GameConstants.textMargins[0]) + (i * GameConstants.fontHeight), 20);
            }
            if (!this.textDone && this.slideOffset == 0) {
                // Any value % 1 is 0, so a character is added every frame.
                if (this.game.tickCount % 1 == 0) {
                    this.charCount = (byte) (this.charCount + 1);
                }
                if (this.charCount == ((String) this.lines.elementAt(this.lineStart + this.lineIndex)).length()) {
                    // A finished line ends the page if it is the pair's second line or the last
                    // line overall, which opens choices on a command-2 row. Otherwise typing moves
                    // to the second line.
                    if (this.lineIndex == 1 || this.lineIndex == (this.lines.size() - 1) - this.lineStart) {
                        this.textDone = true;
                        if (this.lineIndex == (this.lines.size() - 1) - this.lineStart && this.row[0] == 2) {
                            loadChoices();
                        }
                    } else {
                        this.lineIndex = (byte) (this.lineIndex + 1);
                        this.charCount = 0;
                    }
                }
            }
            if (this.hasChoices && !this.menuOpen) {
                // The choice box is shifted 25 px away from the portrait's side and centred
                // vertically above the dialog area.
                int offsetX = GameConfig.directionSigns[this.selectedRow[2]] == -1 ? 25 : -25;
                int boxX = ((GameConstants.screenWidth - this.textBoxWidth) / 2) + offsetX;
                int boxY = ((GameConstants.screenHeight - this.menuHeight) - this.textBoxHeight) / 2;
                this.game.fillFrame(this.game.bufferGraphics, boxX, boxY, this.textBoxWidth, this.textBoxHeight, GameConstants.highlightColors[0]);
                this.game.bufferGraphics.setColor(16777215);
                for (int lineNo = 0; lineNo < this.choiceLabels.length; lineNo++) {
                    this.game.bufferGraphics.drawString(this.choiceLabels[lineNo], (GameConstants.screenWidth / 2) + offsetX, boxY + GameConstants.framePadding[0] + (GameConstants.fontHeight * lineNo), 17);
                }
                // The hand cursor steps 2 px left and back every 3 ticks, since (tickCount / 3) %
                // 2 alternates 0 and 1.
                this.game.bufferGraphics.drawImage(this.game.handImage, (boxX - this.game.handImage.getWidth()) - (((int) (this.game.tickCount / 3)) % 2) * 2, boxY + GameConstants.framePadding[0] + (GameConstants.fontHeight * this.menuCursor), 20);
            } else if (this.textDone && !this.menuOpen) {
                // The continue button is a 14×22 frame from the button sheet; its source x
                // alternates between 0 and 14 every 6 ticks.
                ScreenTransition.drawClipped(this.game.bufferGraphics, this.buttonImage, 14 * (int) (this.game.tickCount / 2 / 3 % 2), 0, (GameConstants.screenWidth - GameConstants.textMargins[3]) - 14, (GameConstants.screenHeight - GameConstants.textMargins[1]) - MENU_ITEM_HEIGHT, 14, MENU_ITEM_HEIGHT);
            }
            if (this.menuOpen) {
                if (this.menuSlide == 0) {
                    this.menuX = GameConstants.screenWidth - 2 - this.menuBoxWidth;
                } else {
                    // A positive slide moves the menu left until it passes its resting x, where it
                    // is clamped one pixel inside. A negative slide moves it right until it is
                    // past the screen edge, where the menu closes.
                    this.menuX -= this.menuSlide;
                    if (this.menuX < (GameConstants.screenWidth - 2) - this.menuBoxWidth) {
                        this.menuX = ((GameConstants.screenWidth - 2) - this.menuBoxWidth) - 1;
                        this.menuSlide = 0;
                    } else if (this.menuX > GameConstants.screenWidth) {
                        this.menuSlide = 0;
                        this.menuCursor = 0;
                        this.menuOpen = false;
                        this.game.setMessages("", "");
                    }
                }
                this.game.fillFrame(this.game.bufferGraphics, this.menuX, 2, this.menuBoxWidth, this.menuBoxHeight, GameConstants.highlightColors[0]);
                this.game.bufferGraphics.setColor(16777215);
                for (int i = 0; i < this.menuLabels.length; i++) {
                    ScreenTransition.drawOutlinedText(this.game.bufferGraphics, 16777215, 0, this.menuLabels[i], this.menuX + (this.menuBoxWidth / CHOICE_BACK), CHOICE_BACK + GameConstants.framePadding[0] + (GameConstants.fontHeight * i), 17);
                }
                if (this.menuSlide == 0 && this.menuOpen) {
                    this.game.bufferGraphics.drawImage(this.game.handImage, (this.menuX - this.game.handImage.getWidth()) - (((int) (this.game.tickCount / 3)) % 2) * 2, CHOICE_BACK + GameConstants.framePadding[0] + (GameConstants.fontHeight * this.menuCursor), 20);
                }
                if (this.soundMenuOpen) {
                    int soundWidth = GameConstants.menuFont.stringWidth("声音设置: < 关 > ") + GameConstants.framePadding[2] + GameConstants.framePadding[3];
                    int soundHeight = GameConstants.fontHeight + GameConstants.framePadding[0] + GameConstants.framePadding[1];
                    this.game.fillFrame(this.game.bufferGraphics, (GameConstants.screenWidth - soundWidth) >> 1, (GameConstants.screenHeight - soundHeight) >> 1, soundWidth, soundHeight, GameConstants.highlightColors[0]);
                    this.game.bufferGraphics.setColor(16777215);
                    this.game.bufferGraphics.drawString(new StringBuffer().append("声音设置: < ").append(this.game.player.musicOn ? "开" : "关").append(" > ").toString(), GameConstants.screenWidth >> 1, (GameConstants.screenHeight - GameConstants.fontHeight) >> 1, 17);
                }
            }
        }
    }

    /**
     * Runs one frame: it keeps track 0 playing while music is on, then applies any pending row, so
     * a scene change can start its transition this frame.
     */
    public byte step() {
        if (this.game.player.musicOn && !this.game.midi.isPlaying((byte) 0)) {
            this.game.midi.playTrack((byte) 0);
        }
        if (!(this.pendingRow == 0)) {
            this.selectedRow = GameConfig.currentTable[this.pendingRow];
            refresh();
        }
        if (this.transitionRunning) {
            // Scene transition still running
            this.transitionRunning = ScreenTransition.drawTransition(this.game.bufferGraphics, this.pageBuffer, 0, 0, GameConstants.screenWidth, GameConstants.screenHeight - this.menuHeight, this.transitionStyle);
            return 1;
        } else if (this.game.fadeState == 0) {
            draw();
            return update();
        } else {
            drawTransition();
            return 1;
        }
    }
}
