/*
 * Runs one turn-based tactical battle on a tile map. The constructor loads images and builds the
 * allied units, the enemy units and the terrain grid for game.stageNumber. After that, tick() is
 * called every frame: it draws the scene and, unless a fade or a timed message is pending,
 * advances state through update(). A single phase byte decides which input is read and what is
 * drawn, together with the flags actionMenuOpen, confirmDialog, paused and enemyTurn. Player turns
 * walk through the select, move-range, moving, target and attack phases from key flags, and enemy
 * turns reuse the same phases through handleCursorPhase. moveGrid is scratch space shared by
 * movement, pathing and attack-range marking, and every tile is 24 pixels square.
 */
package game.rpg;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen {

    /**
     * Current battle phase, one of the PHASE_ constants; it is written only by setPhase, which
     * also resets menuIndex and runs entry work for some phases.
     */
    int phase;

    /* battle phases */
    static final byte PHASE_DAMAGE = 7;
    static final byte PHASE_DEFEAT = 8;
    static final byte PHASE_VICTORY = 9;
    /**
     * PHASE_SELECT, PHASE_MOVE_RANGE and PHASE_TARGET share one cursor-driven input block in
     * update, while setPhase runs entry work only for VICTORY, CRITICAL and DAMAGE.
     */
    static final byte PHASE_SELECT = 10;
    static final byte PHASE_MOVE_RANGE = 11;
    static final byte PHASE_MOVING = 12;
    static final byte PHASE_TARGET = 13;
    static final byte PHASE_ATTACKING = 14;
    static final byte PHASE_CRITICAL = 15;

    /* menu entry actions (second byte of a menu entry) */
    static final byte ACTION_MOVE = 0;
    static final byte ACTION_ATTACK = 1;
    static final byte ACTION_WAIT = 2;
    static final byte ACTION_CANCEL = 3;
    static final byte ACTION_END_TURN = 4;
    static final byte ACTION_MAIN_MENU = 5;
    static final byte ACTION_SETTINGS = 6;
    static final byte ACTION_SAVE = 7;
    /**
     * ACTION_UNDO is only ever added as the last entry of the post-move menu, and update tests the
     * last entry for it to decide whether a right soft key press must also put the unit back on
     * unitOrigin.
     */
    static final byte ACTION_UNDO = 8;

    /* menu label indices (first byte of a menu entry) */
    static final byte LABEL_ATTACK = 0;
    /**
     * The first byte of each menu entry indexes menuLabels; entries are built with literal bytes
     * such as {4, ACTION_WAIT}, whose label index matches LABEL_WAIT.
     */
    static final byte LABEL_HEAL = 1;
    static final byte LABEL_WAIT = 4;
    static final byte LABEL_END_TURN = 6;

    /**
     * Same 37 by 25 frame size as the frames cut from effectSheet when drawBattle shows the flash
     * effect.
     */
    static final byte SPRITE_WIDTH = 37;
    static final byte SPRITE_HEIGHT = 25;

    /**
     * Cursor the player steers and the enemy turn drives; setTarget takes row then column, and
     * targetX and targetY both at -1 are tested as "no glide pending" before input or AI steps go
     * on.
     */
    Cursor cursor;
    /**
     * Top-left pixel of the visible map window; centerCamera keeps it on the map and every world
     * pixel position has it subtracted when drawn.
     */
    int cameraX;
    int cameraY;
    /**
     * Unit currently acting; it stays null until an ally is selected or the enemy turn picks one,
     * which startNextTurn and drawBattle test for.
     */
    Unit activeUnit;
    Unit[] allies;
    Unit[] enemies;
    /**
     * Indexed [row][col] and taken by reference from LevelData.terrainTable for the current stage.
     */
    int[][] mapTiles;   /* map tile indices */ 
    int mapCols;        /* map width in tiles */
    int mapRows;        /* map height in tiles */
    int selectedIndex;
    /**
     * Unit being attacked; set when a target is confirmed and read by setPhase(PHASE_DAMAGE), by
     * the damage-timer step in update and by the damage label in drawBattle.
     */
    Unit target;
    byte pendingAction;
    /**
     * While true, update reads only menu keys and returns before the cursor, units or phase logic
     * advance, so the board is frozen.
     */
    boolean actionMenuOpen;
    /**
     * Highlighted menu row; every setPhase resets it to 0, and up and down wrap through a modulo
     * of menuItems.size().
     */
    int menuIndex;
    /**
     * Pixel width of the menu frame, measured from a sample string plus side padding whenever a
     * menu is built.
     */
    int menuWidth;
    /**
     * Each element is a two-byte array {label index into menuLabels, ACTION_ code}, in display
     * order.
     */
    Vector menuItems;
    GameCanvas game;
    /**
     * Lines shown on the victory panel; each call to setPhase(PHASE_VICTORY) appends two more
     * lines.
     */
    Vector battleLog;
    /**
     * Reveal counter for the victory panel: one log line becomes visible per 6 counts, and the
     * count is capped at battleLog.size() * 6.
     */
    int logRevealed;
    /**
     * Experience added to the player in one step when the victory panel is confirmed; setPhase
     * sets it to rewardGold / 50, so 900 gold gives 18.
     */
    int expPerTick;
    /**
     * Its sign picks the label colour in drawBattle: 0 uses fillColors[0], a positive value [2]
     * and a negative value [1].
     */
    int damageDelta;        /* for display "+N" or "-N" */
    /**
     * Frames left before tick clears game.hasMessage; while it is above 0, tick skips update, so
     * key presses are not read.
     */
    byte messageTimer;
    String text;
    /**
     * 1-based count of path entries handed to activeUnit; the element read is
     * path.elementAt(pathStep - 1).
     */
    int pathStep;
    int rewardGold;
    /**
     * Once non-zero, update adds one to it each frame and ends the display at 12; the label rises
     * one pixel per count.
     */
    byte damageTimer;       /* non-zero when showing damage number */
    /**
     * 1, 2 or 3, taken from activeUnit.type 0, 1 or 2 when PHASE_CRITICAL begins; it selects which
     * cutscene images load and which animation timeline update and drawAttackEffect follow.
     */
    byte attackType;
    /**
     * Screen position of the critical-hit cutscene sprite; loadBattleSprites resets it to (0, 30)
     * and update slides effectX frame by frame.
     */
    int effectX;
    int effectY;
    /**
     * Cutscene frame counter, advanced once per update in PHASE_CRITICAL; the longest timeline
     * ends at frame 34, well inside byte range.
     */
    byte animFrame;

    /* sprite images */
    Image[] characterSprites;   /* base character sprite sheets */
    Image[] battleSprites;      /* critical-hit cutscene images */
    Image directionArrow;
    Image overlayImage;
    Image backBuffer;
    Image statusIcon;           /* stat panel icon */
    Image mapBackground;        /* terrain tile sheet */
    Image[] spareImages = new Image[4];
    Image attackMask;
    Image moveMask;
    Image effectSheet;          /* effect animation sheet */
    /**
     * drawBattle advances it once per draw and shows sheet frame (flashFrame - 1) / 4, so counts 1
     * to 12 show three 37-pixel frames for four draws each before it wraps to 0.
     */
    byte flashFrame;            /* effect animation counter (0=off) */
    int flashX;
    int flashY;

    /**
     * Scratch grid [row][col] shared by movement and attack choice: spreadMoveRange stores the
     * movement left on each reachable tile, attack selection stores 1 on tiles in range, and any
     * value above 0 marks a tile that may be picked.
     */
    byte[][] moveGrid;
    int[] spareInts;
    /**
     * Each element is a short[] {row, col}, ordered from the origin tile itself to the
     * destination.
     */
    Vector path;                /* steps returned by findPath */
    /**
     * Stored as {tileX, tileY}; undo uses it to put both the unit and the cursor back.
     */
    int[] unitOrigin = new int[2];  /* saved origin before move animation */
    /**
     * Stored as {tileX, tileY}; the moving phase ends and the post-move menu opens once activeUnit
     * stands on it.
     */
    int[] savedTarget = new int[2]; /* destination tile of the move */
    Unit[] reserveUnits;
    /**
     * When true, update hands phase control to handleCursorPhase instead of reading the player's
     * keys.
     */
    boolean enemyTurn = false;
    int viewHeight = GameConstants.screenHeight - 56;  /* visible map area above info panel */
    /**
     * Sound-setting box shown over the action menu; while it is set, left and right keys toggle
     * music and a confirm key only closes it.
     */
    boolean confirmDialog = false;
    /**
     * Set when an attack takes the critical path; setPhase(PHASE_DAMAGE) reads and clears it,
     * doubling the amount for type 2 units.
     */
    boolean criticalPending = false;
    boolean paused = false;
    /**
     * Queue of {row, col} cursor targets, handed out one at a time whenever the cursor is idle;
     * setupUnits replaces the default set in the constructor for stages 0 to 4.
     */
    int[][] tutorialPath;
    int tutorialIndex;
    int selectedIndex_b = -1;

    /* menu labels, indexed by the first byte of each menu entry */
    String[] menuLabels = new String[]{
        "攻击", "治疗", "移动", "取消", "待机", "撤消",
        "结束当前回合", "系统设置", "剧情保存", "返回主菜单"
    };

    /**
     * Order matters: game must be stored before setupUnits and loadMap read game.stageNumber and
     * game.player, the tutorialPath set here is then replaced by setupUnits for stages 0 to 4, and
     * the final setPhase(PHASE_SELECT) also zeroes menuIndex.
     */
    public BattleScreen(GameCanvas canvas) {
        battleLog = new Vector();
        tutorialPath = new int[][]{{9, 4}};
        menuItems = new Vector();
        actionMenuOpen = false;
        messageTimer = 0;
        text = "";
        game = canvas;
        loadImages();
        setupUnits();
        loadMap();
        cursor = new Cursor(this, 6, 6);
        setPhase(PHASE_SELECT);
    }

    /* ===== Map & Viewport ===== */

    public void centerCamera(int unitPixelX, int unitPixelY) {
        // Centres the unit's 24-pixel tile horizontally, then clamps the window to the map; with a
        // screenWidth of 176 and 20 columns, a unitPixelX of 456 gives 456 - 76 = 380, clamped to
        // 480 - 176 = 304. A map narrower than the screen ends with a negative cameraX, because
        // the right-edge clamp runs after the left one.
        cameraX = unitPixelX - (GameConstants.screenWidth - 24) / 2;
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraX + GameConstants.screenWidth > mapCols * 24) {
            cameraX = mapCols * 24 - GameConstants.screenWidth;
        }
        // Same centring vertically, but against viewHeight instead of the full screen height, so
        // the info panel area below is left out.
        cameraY = unitPixelY - (viewHeight - 24) / 2;
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraY + viewHeight > mapRows * 24) {
            cameraY = mapRows * 24 - viewHeight;
        }
    }

    /* ===== Turn & Phase Management ===== */

    /* Check if next human or AI unit exists; rotate active unit or switch phase. */
    public void startNextTurn() {
        // Ends the current unit's action and parks the cursor on it, so the next selection or
        // enemy cursor glide starts from that tile.
        if (activeUnit != null) {
            activeUnit.canAct = false;
            cursor.pixelX = activeUnit.pixelX;
            cursor.pixelY = activeUnit.pixelY;
            cursor.tileX = activeUnit.tileX;
            cursor.tileY = activeUnit.tileY;
        }
        // On the enemy turn, the first living enemy that can still act becomes activeUnit, and
        // handleCursorPhase then moves it on from PHASE_SELECT.
        if (enemyTurn) {
            boolean allEnemiesDone = true;
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].hp > 0 && enemies[i].canAct) {
                    activeUnit = enemies[i];
                    allEnemiesDone = false;
                    break;
                }
            }
            /* all AI done -> switch back to human */
            if (allEnemiesDone) {
                // Every unit can act again, and the cursor and camera jump to the first living
                // ally, before control returns to the player.
                readyAllUnits();
                enemyTurn = false;
                for (int i = 0; i < allies.length; i++) {
                    if (allies[i].hp > 0) {
                        cursor.tileX = allies[i].tileX;
                        cursor.tileY = allies[i].tileY;
                        cursor.pixelX = allies[i].pixelX;
                        cursor.pixelY = allies[i].pixelY;
                        centerCamera(cursor.pixelX, cursor.pixelY);
                        break;
                    }
                }
                // A messageTimer of 20 makes tick show the banner and skip update for 20 frames,
                // after which tick clears hasMessage without a key press.
                game.hasMessage = true;
                messageTimer = 20;
                game.pendingMessage = "转入己方行动回合";
            }
            setPhase(PHASE_SELECT);
            return;
        }
        // On the player turn nothing else changes: the player picks the next ally, and enemyTurn
        // is set only by the end-turn menu entry.
        setPhase(PHASE_SELECT);
    }

    /**
     * Sets the phase and resets the menu highlight; entering VICTORY, CRITICAL or DAMAGE also does
     * work here, so entering one of them again repeats it, and victory appends its log lines a
     * second time.
     */
    public void setPhase(byte newPhase) {
        menuIndex = 0;
        phase = newPhase;
        if (phase == PHASE_VICTORY) {
            // Stages 0 to 4 pay fixed gold; any other stage number leaves rewardGold at its
            // previous value.
            switch (game.stageNumber) {
                case 0: rewardGold = 700; break;
                case 1: rewardGold = 900; break;
                case 2: rewardGold = 1200; break;
                case 3: rewardGold = 1500; break;
                case 4: rewardGold = 1800; break;
            }
            // The experience of a won stage goes with its gold, one point for every 50.
            expPerTick = rewardGold / 50;
            // Two lines go to the victory log, and drawBattle reveals them one at a time.
            battleLog.addElement("战斗胜利!!!");
            battleLog.addElement(new StringBuffer().append("获得").append(rewardGold).append("金钱").toString());
        } else if (phase == PHASE_CRITICAL) {
            // Unit types 0, 1 and 2 map to attackType 1, 2 and 3; any other type keeps the
            // previous attackType, and loadBattleSprites loads images for that value.
            if (activeUnit.type == 0) {
                attackType = 1;
            } else if (activeUnit.type == 1) {
                attackType = 2;
            } else if (activeUnit.type == 2) {
                attackType = 3;
            }
            loadBattleSprites();
        } else if (phase == PHASE_DAMAGE) {
            // Type 2 units target allies, and here they pass their positive attack to
            // target.changeHp, doubled and with the flag cleared when criticalPending is set; for
            // every other type, the target only enters STATE_DAMAGED here.
            if (activeUnit.type == 2) {
                if (criticalPending) {
                    criticalPending = false;
                    target.changeHp(activeUnit.attack * 2);
                } else {
                    target.changeHp(activeUnit.attack);
                }
            } else {
                target.setState(Unit.STATE_DAMAGED);
            }
        }
    }

    /* ===== Lookup helpers ===== */

    private Unit findUnitAt(int tileX, int tileY) {
        // Returns the living unit on a tile, searching allies before enemies, or null; dead units
        // are skipped, so their tiles read as empty.
        for (int i = 0; i < allies.length; i++) {
            if (allies[i].hp > 0 && allies[i].tileX == tileX && allies[i].tileY == tileY) {
                return allies[i];
            }
        }
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].hp > 0 && enemies[i].tileX == tileX && enemies[i].tileY == tileY) {
                return enemies[i];
            }
        }
        return null;
    }

    /**
     * The active unit's own tile counts as free, so it can end a move where it started; otherwise
     * any living unit blocks the tile.
     */
    private boolean isTileOccupied(int tileX, int tileY) {
        if (activeUnit.tileX == tileX && activeUnit.tileY == tileY) {
            return false;
        }
        for (int i = 0; i < allies.length; i++) {
            if (allies[i].hp > 0 && allies[i].tileX == tileX && allies[i].tileY == tileY) {
                return true;
            }
        }
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].hp > 0 && enemies[i].tileX == tileX && enemies[i].tileY == tileY) {
                return true;
            }
        }
        return false;
    }

    /**
     * Zeroes every cell; this must run before spreadMoveRange, which only raises values, and
     * before attack range is marked, so no earlier markings remain.
     */
    private void clearMoveGrid() {
        for (int x = 0; x < mapCols; x++) {
            for (int y = 0; y < mapRows; y++) {
                moveGrid[y][x] = 0;
            }
        }
    }

    public void dispose() {
        releaseImages();
    }

    /* ===== Update ===== */

    public byte update() {
        // While paused, only the confirm keys are read, and they unpause; the board does not
        // advance.
        if (paused) {
            if (game.consumeKeyFlag(GameCanvas.SOFT_LEFT_FLAG, true)
                    || game.consumeKeyFlag(GameCanvas.KEY_FIRE, true)
                    || game.consumeKeyFlag(GameCanvas.KEY_DIGIT_5, true)) {
                setPaused(false);
            }
            return 1;
        }
        // A shown message takes all input. When the highlighted row is the last menu entry, which
        // is where the main-menu entry sits in the end-turn menu, confirm saves the player and
        // returns 2, and the right soft key returns 2 without saving.
        if (game.hasMessage) {
            if (menuIndex == menuItems.size() - 1) {
                if (game.consumeKeyFlag(GameCanvas.SOFT_LEFT_FLAG, true)
                        || game.consumeKeyFlag(GameCanvas.KEY_FIRE, true)
                        || game.consumeKeyFlag(GameCanvas.KEY_DIGIT_5, true)) {
                    game.player.save();
                    game.hasMessage = false;
                    game.setMessages("", "");
                    return 2;
                }
                if (game.consumeKeyFlag(GameCanvas.SOFT_RIGHT_FLAG, true)) {
                    game.hasMessage = false;
                    game.setMessages("", "");
                    return 2;
                }
            } else {
                // Any other message simply closes on confirm and leaves the board where it was.
                if (game.consumeKeyFlag(GameCanvas.SOFT_LEFT_FLAG, true)
                        || game.consumeKeyFlag(GameCanvas.KEY_FIRE, true)
                        || game.consumeKeyFlag(GameCanvas.KEY_DIGIT_5, true)) {
                    game.hasMessage = false;
                    game.setMessages("", "");
                }
            }
            return 1;
        }
        // With the action menu open, every path through this block returns 1, so the cursor, units
        // and phase logic below do not run this frame.
        if (actionMenuOpen) {
            // In the sound box, the right soft key closes it and left or right toggles music,
            // starting track 0 or stopping playback; a confirm key falls through to the test below
            // and closes it there.
            if (confirmDialog) {
                if (game.consumeKeyFlag(GameCanvas.SOFT_RIGHT_FLAG, true)) {
                    confirmDialog = false;
                    game.setMessages("", "");
                } else if (game.consumeKeyFlag(GameCanvas.KEY_LEFT, true)
                        || game.consumeKeyFlag(GameCanvas.KEY_DIGIT_4, true)
                        || game.consumeKeyFlag(GameCanvas.KEY_RIGHT, true)
                        || game.consumeKeyFlag(GameCanvas.KEY_DIGIT_6, true)) {
                    game.player.musicOn = !game.player.musicOn;
                    if (game.player.musicOn) {
                        game.midi.playTrack((byte) 0);
                    } else {
                        game.midi.stopAll();
                    }
                }
            }
            if (game.consumeKeyFlag(GameCanvas.SOFT_LEFT_FLAG, true)
                    || game.consumeKeyFlag(GameCanvas.KEY_FIRE, true)
                    || game.consumeKeyFlag(GameCanvas.KEY_DIGIT_5, true)) {
                if (game.hasMessage) {
                    game.hasMessage = false;
                } else if (confirmDialog) {
                    confirmDialog = false;
                    game.setMessages("", "");
                } else {
                    // The second byte of the highlighted entry selects the action.
                    switch (((byte[]) menuItems.elementAt(menuIndex))[1]) {
                        case ACTION_MOVE:
                            // Fills moveGrid from the unit's tile with moveRange as the budget; a
                            // skipDir of -1 lets the first step go in all four directions.
                            clearMoveGrid();
                            spreadMoveRange(moveGrid, activeUnit.tileY, activeUnit.tileX, activeUnit.moveRange, -1);
                            setPhase(PHASE_MOVE_RANGE);
                            actionMenuOpen = false;
                            break;

                        case ACTION_ATTACK:
                            // Type 2 units look for a living ally within attackRange by Manhattan
                            // distance (one across plus one down is distance 2), and the first one
                            // found gets the cursor.
                            if (activeUnit.type == 2) {
                                boolean foundTarget = false;
                                for (int i = 0; i < allies.length; i++) {
                                    if (allies[i].hp > 0 && Math.abs(activeUnit.tileX - allies[i].tileX)
                                            + Math.abs(activeUnit.tileY - allies[i].tileY) <= activeUnit.attackRange) {
                                        foundTarget = true;
                                        cursor.setTarget(allies[i].tileY, allies[i].tileX);
                                        break;
                                    }
                                }
                                if (foundTarget) {
                                    clearMoveGrid();
                                    // Marks every tile within attackRange, the unit's own tile at
                                    // distance 0 included, so a type 2 unit may pick itself in the
                                    // target phase.
                                    for (int x = 0; x < mapCols; x++) {
                                        for (int y = 0; y < mapRows; y++) {
                                            if (Math.abs(activeUnit.tileX - x) + Math.abs(activeUnit.tileY - y) <= activeUnit.attackRange) {
                                                moveGrid[y][x] = 1;
                                            }
                                        }
                                    }
                                    setPhase(PHASE_TARGET);
                                } else {
                                    activeUnit.canAct = false;
                                    setPhase(PHASE_SELECT);
                                }
                            } else {
                                boolean foundTarget = false;
                                for (int i = 0; i < enemies.length; i++) {
                                    if (enemies[i].hp > 0 && Math.abs(activeUnit.tileX - enemies[i].tileX)
                                            + Math.abs(activeUnit.tileY - enemies[i].tileY) <= activeUnit.attackRange) {
                                        foundTarget = true;
                                        cursor.setTarget(enemies[i].tileY, enemies[i].tileX);
                                        break;
                                    }
                                }
                                if (foundTarget) {
                                    clearMoveGrid();
                                    for (int x = 0; x < mapCols; x++) {
                                        for (int y = 0; y < mapRows; y++) {
                                            // Distance 0 is left out here, so the attacker's own
                                            // tile is never marked for other unit types.
                                            if (Math.abs(activeUnit.tileX - x) + Math.abs(activeUnit.tileY - y) <= activeUnit.attackRange
                                                    && (Math.abs(activeUnit.tileX - x) + Math.abs(activeUnit.tileY - y)) != 0) {
                                                moveGrid[y][x] = 1;
                                            }
                                        }
                                    }
                                    setPhase(PHASE_TARGET);
                                } else {
                                    activeUnit.canAct = false;
                                    setPhase(PHASE_SELECT);
                                }
                            }
                            actionMenuOpen = false;
                            break;

                        // Marks the unit done; on the player turn, startNextTurn returns to
                        // PHASE_SELECT with the cursor on this unit.
                        case ACTION_WAIT:
                            activeUnit.canAct = false;
                            startNextTurn();
                            actionMenuOpen = false;
                            break;

                        case ACTION_CANCEL:
                            actionMenuOpen = false;
                            break;

                        case ACTION_END_TURN:
                            // enemyTurn is set before startNextTurn, so that call picks the first
                            // enemy that can act; readyAllUnits afterwards sets canAct again on
                            // every unit, allies included.
                            enemyTurn = true;
                            game.hasMessage = true;
                            messageTimer = 20;
                            game.pendingMessage = "转入敌人行动回合";
                            startNextTurn();
                            readyAllUnits();
                            setPhase(PHASE_SELECT);
                            actionMenuOpen = false;
                            break;

                        // Raises a yes/no message; the hasMessage block at the top of update
                        // handles the answer on later frames.
                        case ACTION_MAIN_MENU:
                            game.hasMessage = true;
                            game.pendingMessage = "退出前是否存档(只保存剧情进度不保存战斗进度)";
                            game.setMessages("是", "否");
                            break;

                        // Raises only the sound box; the menu stays open beneath it, and
                        // drawBattle draws the box in place of the hand pointer.
                        case ACTION_SETTINGS:
                            confirmDialog = true;
                            game.setMessages("确定", "");
                            break;

                        // Saves at once, then shows a confirmation message that the next confirm
                        // key closes.
                        case ACTION_SAVE:
                            game.player.save();
                            game.pendingMessage = "存档完毕";
                            game.hasMessage = true;
                            game.setMessages("确定", "");
                            break;

                        // Undo acts only in PHASE_MOVING, the phase in effect while the post-move
                        // menu is open; it returns the phase to select and puts the unit, cursor
                        // and camera back on unitOrigin, and since canAct is untouched the unit
                        // can be chosen again.
                        case ACTION_UNDO:
                            if (phase == PHASE_MOVING) {
                                setPhase(PHASE_SELECT);
                                activeUnit.tileX = cursor.tileX = unitOrigin[0];
                                activeUnit.tileY = cursor.tileY = unitOrigin[1];
                                activeUnit.pixelX = cursor.pixelX = unitOrigin[0] * 24;
                                activeUnit.pixelY = cursor.pixelY = unitOrigin[1] * 24;
                                centerCamera(activeUnit.pixelX, activeUnit.pixelY);
                            }
                            actionMenuOpen = false;
                            break;
                    }
                }
                return 1;
            } else if (game.consumeKeyFlag(GameCanvas.KEY_DOWN, true)
                    || game.consumeKeyFlag(GameCanvas.KEY_DIGIT_8, true)) {
                // Down wraps to the top: with 4 entries, index 3 becomes 0.
                menuIndex = (byte) (++menuIndex % menuItems.size());
                return 1;
            } else if (game.consumeKeyFlag(GameCanvas.KEY_UP, true)
                    || game.consumeKeyFlag(GameCanvas.KEY_DIGIT_2, true)) {
                // Adding size before subtracting keeps the remainder non-negative: with 4 entries,
                // 0 becomes (4 + 0 - 1) % 4 = 3.
                menuIndex = (byte) ((menuItems.size() + menuIndex - 1) % menuItems.size());
                return 1;
            } else if (game.consumeKeyFlag(GameCanvas.SOFT_RIGHT_FLAG, true)) {
                // The right soft key closes the menu; in the post-move menu, where the last entry
                // is undo, the move is undone first, the same as choosing undo.
                if (((byte[]) menuItems.elementAt(menuItems.size() - 1))[1] == ACTION_UNDO) {
                    setPhase(PHASE_SELECT);
                    cursor.tileX = activeUnit.tileX = unitOrigin[0];
                    cursor.tileY = activeUnit.tileY = unitOrigin[1];
                    cursor.pixelX = activeUnit.pixelX = unitOrigin[0] * 24;
                    cursor.pixelY = activeUnit.pixelY = unitOrigin[1] * 24;
                    centerCamera(activeUnit.pixelX, activeUnit.pixelY);
                } else {
                    setPhase(PHASE_SELECT);
                }
                actionMenuOpen = false;
                return 1;
            }
            return 1;
        }

        /* damage number display finished */
        if (damageTimer > 0) {
            // Each update adds one, and at 12 the number display ends and the outcome of the hit
            // is settled.
            damageTimer++;
            if (damageTimer == 12) {
                damageTimer = 0;
                // A target at 0 hp or below is marked dead, then victory is checked before defeat;
                // each one plays its track and returns at once.
                if (target.hp <= 0) {
                    target.setState(Unit.STATE_DEAD);
                    boolean allEnemiesDead = true;
                    for (int i = 0; i < enemies.length; i++) {
                        if (enemies[i].hp > 0) {
                            allEnemiesDead = false;
                            break;
                        }
                    }
                    if (allEnemiesDead) {
                        setPhase(PHASE_VICTORY);
                        game.midi.playTrack((byte) 4);
                        return 1;
                    }
                    boolean allAlliesDead = true;
                    for (int i = 0; i < allies.length; i++) {
                        if (allies[i].hp > 0) {
                            allAlliesDead = false;
                            break;
                        }
                    }
                    if (allAlliesDead) {
                        setPhase(PHASE_DEFEAT);
                        game.midi.playTrack((byte) 5);
                        return 1;
                    }
                    // With both sides still standing, play passes on through startNextTurn, both
                    // after a kill and after a survived hit.
                    startNextTurn();
                } else {
                    target.setState(Unit.STATE_IDLE);
                    startNextTurn();
                }
            }
        }

        // Feeds the queued tutorial targets to the cursor one at a time, each only after the
        // previous glide has finished.
        if (tutorialIndex < tutorialPath.length && cursor.targetX == -1 && cursor.targetY == -1) {
            cursor.setTarget(tutorialPath[tutorialIndex][0], tutorialPath[tutorialIndex][1]);
            tutorialIndex++;
        }
        // The cursor and every living unit advance one animation step before any phase logic reads
        // their positions.
        cursor.advance();
        for (int i = 0; i < allies.length; i++) {
            if (allies[i].hp > 0) {
                allies[i].update();
            }
        }
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].hp > 0) {
                enemies[i].update();
            }
        }
        // On the enemy turn, no player keys are read except a confirm on the defeat screen, which
        // sets game.battleOver and returns 2.
        if (enemyTurn) {
            handleCursorPhase();
            if (phase == PHASE_DEFEAT) {
                if (game.consumeKeyFlag(GameCanvas.SOFT_LEFT_FLAG, true)
                        || game.consumeKeyFlag(GameCanvas.KEY_FIRE, true)
                        || game.consumeKeyFlag(GameCanvas.KEY_DIGIT_5, true)) {
                    game.battleOver = true;
                    return 2;
                }
            }
        } else {
            // The right soft key backs out of the move or target overlay to the action menu, with
            // the cursor and camera back on the unit.
            if (game.consumeKeyFlag(GameCanvas.SOFT_RIGHT_FLAG, true)) {
                if (phase == PHASE_MOVE_RANGE) {
                    setPhase(PHASE_SELECT);
                    cursor.tileX = activeUnit.tileX;
                    cursor.tileY = activeUnit.tileY;
                    cursor.pixelX = activeUnit.pixelX;
                    cursor.pixelY = activeUnit.pixelY;
                    centerCamera(activeUnit.pixelX, activeUnit.pixelY);
                    actionMenuOpen = true;
                } else if (phase == PHASE_TARGET) {
                    // From targeting after a move, the phase goes back to PHASE_MOVING, so undo in
                    // the reopened post-move menu still applies.
                    if (((byte[]) menuItems.elementAt(menuItems.size() - 1))[1] == ACTION_UNDO) {
                        setPhase(PHASE_MOVING);
                    } else {
                        setPhase(PHASE_SELECT);
                    }
                    cursor.tileX = activeUnit.tileX;
                    cursor.tileY = activeUnit.tileY;
                    cursor.pixelX = activeUnit.pixelX;
                    cursor.pixelY = activeUnit.pixelY;
                    centerCamera(activeUnit.pixelX, activeUnit.pixelY);
                    actionMenuOpen = true;
                }
            } else {
                switch (phase) {
                    // The first confirm on the victory panel reveals all log lines at once; a
                    // confirm after the reveal grants the rewards and leaves the battle.
                    case PHASE_VICTORY:
                        if (game.consumeKeyFlag(GameCanvas.SOFT_LEFT_FLAG, true)
                                || game.consumeKeyFlag(GameCanvas.KEY_FIRE, true)
                                || game.consumeKeyFlag(GameCanvas.KEY_DIGIT_5, true)) {
                            if (logRevealed >= battleLog.size() * 6) {
                                // At most one level is gained per battle: extra experience carries
                                // over but is not tested again, and the new level's stats are read
                                // from the ScreenTransition tables.
                                game.player.exp += expPerTick;
                                if (game.player.exp >= ScreenTransition.expToNext(game.player.level)) {
                                    game.player.exp -= ScreenTransition.expToNext(game.player.level);
                                    game.player.level++;
                                    game.player.maxHp = ScreenTransition.hpFor(game.player.level);
                                    game.player.defense = ScreenTransition.defenseFor(game.player.level);
                                    game.player.attack = ScreenTransition.attackFor(game.player.level);
                                }
                                // Each stage sets the next game.selectedIndex and fadeAction 5,
                                // then returns 3 to the caller; any other stage number falls
                                // through and returns 1.
                                game.player.gold += rewardGold;
                                if (game.stageNumber == 0) {
                                    game.selectedIndex = 2;
                                    game.fadeAction = 5;
                                    return 3;
                                } else if (game.stageNumber == 1) {
                                    game.selectedIndex = 4;
                                    game.fadeAction = 5;
                                    return 3;
                                } else if (game.stageNumber == 2) {
                                    game.selectedIndex = 6;
                                    game.fadeAction = 5;
                                    return 3;
                                } else if (game.stageNumber == 3) {
                                    game.selectedIndex = 8;
                                    game.fadeAction = 5;
                                    return 3;
                                } else if (game.stageNumber == 4) {
                                    game.selectedIndex = 9;
                                    game.fadeAction = 5;
                                    return 3;
                                }
                            } else {
                                logRevealed = battleLog.size() * 6;
                            }
                        }
                        break;

                    case PHASE_SELECT:
                    case PHASE_MOVE_RANGE:
                    case PHASE_TARGET:
                        // Direction keys pass 2 for up, 3 for down, 0 for left and 1 for right to
                        // cursor.setDirection.
                        if (game.consumeKeyFlag(GameCanvas.KEY_UP, false)
                                || game.consumeKeyFlag(GameCanvas.KEY_DIGIT_2, false)) {
                            cursor.setDirection((byte) 2);
                        } else if (game.consumeKeyFlag(GameCanvas.KEY_DOWN, false)
                                || game.consumeKeyFlag(GameCanvas.KEY_DIGIT_8, false)) {
                            cursor.setDirection((byte) 3);
                        } else if (game.consumeKeyFlag(GameCanvas.KEY_LEFT, false)
                                || game.consumeKeyFlag(GameCanvas.KEY_DIGIT_4, false)) {
                            cursor.setDirection((byte) 0);
                        } else if (game.consumeKeyFlag(GameCanvas.KEY_RIGHT, false)
                                || game.consumeKeyFlag(GameCanvas.KEY_DIGIT_6, false)) {
                            cursor.setDirection((byte) 1);
                        } else if ((game.consumeKeyFlag(GameCanvas.SOFT_LEFT_FLAG, true)
                                || game.consumeKeyFlag(GameCanvas.KEY_FIRE, true)
                                || game.consumeKeyFlag(GameCanvas.KEY_DIGIT_5, true))
                                && cursor.targetX == -1 && cursor.targetY == -1) {
                            // This confirm is honoured only while the cursor is at rest; a press
                            // during a glide is still consumed by the key test and does nothing.
                            if (phase == PHASE_SELECT) {
                                // foundActive starts true and is cleared when a living ally that
                                // can still act sits under the cursor; otherwise the general menu
                                // with end turn opens instead.
                                boolean foundActive = true;
                                for (int i = 0; i < allies.length; i++) {
                                    if (cursor.tileX == allies[i].tileX && cursor.tileY == allies[i].tileY && allies[i].canAct && allies[i].hp > 0) {
                                        activeUnit = allies[i];
                                        menuItems.removeAllElements();
                                        // Because the unit itself is in allies at distance 0, a
                                        // living type 2 unit always gets the label 1 entry; other
                                        // types get label 0 only when a living enemy is in range.
                                        if (activeUnit.type == 2) {
                                            boolean adjacent = false;
                                            for (int j = 0; j < allies.length; j++) {
                                                if (allies[j].hp > 0 && Math.abs(activeUnit.tileX - allies[j].tileX)
                                                        + Math.abs(activeUnit.tileY - allies[j].tileY) <= activeUnit.attackRange) {
                                                    adjacent = true;
                                                    menuItems.addElement(new byte[]{1, ACTION_ATTACK});
                                                    break;
                                                }
                                            }
                                        } else {
                                            boolean adjacent = false;
                                            for (int j = 0; j < enemies.length; j++) {
                                                if (enemies[j].hp > 0 && Math.abs(activeUnit.tileX - enemies[j].tileX)
                                                        + Math.abs(activeUnit.tileY - enemies[j].tileY) <= activeUnit.attackRange) {
                                                    adjacent = true;
                                                    menuItems.addElement(new byte[]{0, ACTION_ATTACK});
                                                    break;
                                                }
                                            }
                                        }
                                        // Move, wait and cancel always follow, so this menu holds
                                        // three or four entries.
                                        menuItems.addElement(new byte[]{2, ACTION_MOVE});
                                        menuItems.addElement(new byte[]{4, ACTION_WAIT});
                                        menuItems.addElement(new byte[]{3, ACTION_CANCEL});
                                        // The width is measured on a two-character sample plus the
                                        // padding framePadding[2] and [3]. Labels in this menu must
                                        // fit that sample.
                                        menuWidth = GameConstants.menuFont.stringWidth("两字") + GameConstants.framePadding[2] + GameConstants.framePadding[3];
                                        actionMenuOpen = true;
                                        menuIndex = 0;
                                        foundActive = false;
                                        break;
                                    }
                                }
                                // Five entries with end turn first, and the menu is measured on a
                                // six-character sample.
                                if (foundActive) {
                                    menuItems.removeAllElements();
                                    menuItems.addElement(new byte[]{6, ACTION_END_TURN});
                                    menuItems.addElement(new byte[]{3, ACTION_CANCEL});
                                    menuItems.addElement(new byte[]{7, ACTION_SETTINGS});
                                    menuItems.addElement(new byte[]{8, ACTION_SAVE});
                                    menuItems.addElement(new byte[]{9, ACTION_MAIN_MENU});
                                    menuWidth = GameConstants.menuFont.stringWidth("这有六个字宽") + GameConstants.framePadding[2] + GameConstants.framePadding[3];
                                    actionMenuOpen = true;
                                    menuIndex = 0;
                                }
                            } else if (phase == PHASE_MOVE_RANGE) {
                                // A destination needs a positive moveGrid value and no other unit
                                // on it; the origin is kept as {tileX, tileY} for undo, and
                                // findPath takes rows before columns.
                                if (moveGrid[cursor.tileY][cursor.tileX] > 0
                                        && !isTileOccupied(cursor.tileX, cursor.tileY)) {
                                    unitOrigin[0] = activeUnit.tileX;
                                    unitOrigin[1] = activeUnit.tileY;
                                    savedTarget[0] = cursor.tileX;
                                    savedTarget[1] = cursor.tileY;
                                    // The path is built before the phase changes, because the
                                    // PHASE_MOVING branch reads it on the next update.
                                    path = findPath(unitOrigin[1], unitOrigin[0], savedTarget[1], savedTarget[0]);
                                    pathStep = 0;
                                    setPhase(PHASE_MOVING);
                                }
                            } else if (phase == PHASE_TARGET) {
                                // nextInt can be negative, and a negative remainder also counts as
                                // below 2: -7 % 4 is -3, giving the normal action, while 6 % 4 is
                                // 2, which goes to the cutscene.
                                if (activeUnit.type == 2) {
                                    for (int i = 0; i < allies.length; i++) {
                                        if (allies[i].hp > 0 && cursor.tileX == allies[i].tileX && cursor.tileY == allies[i].tileY
                                                && moveGrid[allies[i].tileY][allies[i].tileX] > 0) {
                                            target = allies[i];
                                            int hitRoll = game.random.nextInt();
                                            if (hitRoll % 4 < 2) {
                                                activeUnit.setState(Unit.STATE_ATTACK);
                                                setPhase(PHASE_ATTACKING);
                                            } else {
                                                criticalPending = true;
                                                setPhase(PHASE_CRITICAL);
                                            }
                                            break;
                                        }
                                    }
                                } else {
                                    for (int i = 0; i < enemies.length; i++) {
                                        if (enemies[i].hp > 0 && cursor.tileX == enemies[i].tileX && cursor.tileY == enemies[i].tileY
                                                && moveGrid[enemies[i].tileY][enemies[i].tileX] > 0) {
                                            target = enemies[i];
                                            // Other units branch the other way round: a remainder
                                            // of 2 or 3 takes the cutscene and the rest, negatives
                                            // included, a normal attack; the type <= 2 test keeps
                                            // types with no attackType mapping off the cutscene.
                                            if (activeUnit.type <= 2 && game.random.nextInt() % 4 >= 2) {
                                                criticalPending = true;
                                                setPhase(PHASE_CRITICAL);
                                            } else {
                                                activeUnit.setState(Unit.STATE_ATTACK);
                                                setPhase(PHASE_ATTACKING);
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        } else if (game.consumeKeyFlag(GameCanvas.SOFT_RIGHT_FLAG, false)
                                && (phase == PHASE_MOVE_RANGE || phase == PHASE_TARGET)) {
                            cursor.tileX = activeUnit.tileX;
                            cursor.tileY = activeUnit.tileY;
                            cursor.pixelX = activeUnit.pixelX;
                            cursor.pixelY = activeUnit.pixelY;
                            actionMenuOpen = true;
                            menuIndex = 0;
                        }
                        break;

                    case PHASE_MOVING:
                        // Once the unit stands on savedTarget, the post-move menu opens: attack
                        // only if something is in reach, then wait, then undo, placed last so the
                        // right soft key tests can find it.
                        if (activeUnit.tileX == savedTarget[0] && activeUnit.tileY == savedTarget[1]) {
                            if (activeUnit.type == 2) {
                                boolean foundEnemy = false;
                                for (int i = 0; i < allies.length; i++) {
                                    if (allies[i].hp > 0 && Math.abs(activeUnit.tileX - allies[i].tileX) + Math.abs(activeUnit.tileY - allies[i].tileY) <= activeUnit.attackRange) {
                                        foundEnemy = true;
                                        break;
                                    }
                                }
                                if (foundEnemy) {
                                    menuItems.removeAllElements();
                                    menuItems.addElement(new byte[]{1, ACTION_ATTACK});
                                    menuItems.addElement(new byte[]{4, ACTION_WAIT});
                                    menuItems.addElement(new byte[]{5, ACTION_UNDO});
                                    menuWidth = GameConstants.menuFont.stringWidth("两字") + GameConstants.framePadding[2] + GameConstants.framePadding[3];
                                    actionMenuOpen = true;
                                    menuIndex = 0;
                                } else if (!foundEnemy) {
                                    menuItems.removeAllElements();
                                    menuItems.addElement(new byte[]{4, ACTION_WAIT});
                                    menuItems.addElement(new byte[]{5, ACTION_UNDO});
                                    menuWidth = GameConstants.menuFont.stringWidth("两字") + GameConstants.framePadding[2] + GameConstants.framePadding[3];
                                    actionMenuOpen = true;
                                    menuIndex = 0;
                                }
                            } else {
                                boolean foundEnemy = false;
                                for (int i = 0; i < enemies.length; i++) {
                                    if (enemies[i].hp > 0 && Math.abs(activeUnit.tileX - enemies[i].tileX) + Math.abs(activeUnit.tileY - enemies[i].tileY) <= activeUnit.attackRange) {
                                        foundEnemy = true;
                                        break;
                                    }
                                }
                                if (foundEnemy) {
                                    menuItems.removeAllElements();
                                    menuItems.addElement(new byte[]{0, ACTION_ATTACK});
                                    menuItems.addElement(new byte[]{4, ACTION_WAIT});
                                    menuItems.addElement(new byte[]{5, ACTION_UNDO});
                                    menuWidth = GameConstants.menuFont.stringWidth("两字") + GameConstants.framePadding[2] + GameConstants.framePadding[3];
                                    actionMenuOpen = true;
                                    menuIndex = 0;
                                } else if (!foundEnemy) {
                                    menuItems.removeAllElements();
                                    menuItems.addElement(new byte[]{4, ACTION_WAIT});
                                    menuItems.addElement(new byte[]{5, ACTION_UNDO});
                                    menuWidth = GameConstants.menuFont.stringWidth("两字") + GameConstants.framePadding[2] + GameConstants.framePadding[3];
                                    actionMenuOpen = true;
                                    menuIndex = 0;
                                }
                            }
                        } else {
                            /* walk along path */
                            if (activeUnit.targetX == -1 && activeUnit.targetY == -1) {
                                // When the unit has no waypoint pending, the next path entry is
                                // handed to it; with a 3-entry path, pathStep 1 gives the origin,
                                // 2 the middle tile and 3 the destination, and the clamp keeps it
                                // on the last entry.
                                pathStep++;
                                if (pathStep > path.size()) {
                                    pathStep = path.size();
                                }
                                short[] next = (short[]) path.elementAt(pathStep - 1);
                                activeUnit.setDestination(next[0], next[1]);
                            }
                        }
                        break;

                    case PHASE_CRITICAL:
                        // Sword: frames 16 to 25 slide right 20 pixels each, from frame 26 the
                        // sprite moves left (frame - 10) * 3 pixels, 48 at frame 26, and the
                        // cutscene ends at frame 31. Arrows: frames 8 to 17 slide right, then the
                        // sprite moves left (frame - 10) * 2 pixels, ending at 29. Magic slides
                        // right from frame 21 and ends at 34. Images are freed only after the
                        // phase has left PHASE_CRITICAL, because tick draws the cutscene only in
                        // that phase.
                        animFrame++;
                        if (attackType == 1) { /* sword slash */
                            if (animFrame > 25) {
                                effectX -= (animFrame - 10) * 3;
                                if (animFrame > 30) {
                                    setPhase(PHASE_ATTACKING);
                                    activeUnit.setState(Unit.STATE_ATTACK);
                                    releaseBattleSprites();
                                }
                            } else if (animFrame > 15) {
                                effectX += 20;
                            }
                        } else if (attackType == 2) { /* arrows */
                            if (animFrame > 17) {
                                effectX -= (animFrame - 10) * 2;
                                if (animFrame > 28) {
                                    setPhase(PHASE_ATTACKING);
                                    activeUnit.setState(Unit.STATE_ATTACK);
                                    releaseBattleSprites();
                                }
                            } else if (animFrame > 7) {
                                effectX += 20;
                            }
                        } else if (attackType == 3) { /* magic */
                            if (animFrame > 20) {
                                effectX += 20;
                                if (animFrame > 33) {
                                    setPhase(PHASE_ATTACKING);
                                    activeUnit.setState(Unit.STATE_ATTACK);
                                    releaseBattleSprites();
                                }
                            }
                        }
                        break;
                }
            }
        }
        return 1;
    }

    /* ===== Drawing ===== */

    private void drawMap() {
        // Columns and rows left of or above the camera are skipped; the first one starting beyond
        // the window ends its loop.
        for (int col = 0; col < mapCols; col++) {
            if ((col + 1) * 24 - cameraX < 0) continue;
            if (col * 24 > cameraX + GameConstants.screenWidth) break;
            for (int row = 0; row < mapRows; row++) {
                if ((row + 1) * 24 - cameraY < 0) continue;
                if (row * 24 > cameraY + viewHeight) break;
                // Sheet position is tile index - 1 laid out nine per row: index 11 gives column 1
                // and row 1, the source pixels (24, 24).
                ScreenTransition.drawClipped(game.bufferGraphics, mapBackground,
                        (mapTiles[row][col] - 1) % 9 * 24, (mapTiles[row][col] - 1) / 9 * 24,
                        col * 24 - cameraX, row * 24 - cameraY, 24, 24);
                // Move range is drawn with moveMask and attack range with attackMask. Both are
                // drawn over every tile marked in moveGrid.
                if (phase == PHASE_MOVE_RANGE) {
                    if (moveGrid[row][col] > 0) {
                        game.bufferGraphics.drawImage(moveMask,
                                col * 24 - cameraX, row * 24 - cameraY,
                                Graphics.TOP | Graphics.LEFT);
                    }
                } else if (phase == PHASE_TARGET) {
                    if (moveGrid[row][col] > 0) {
                        game.bufferGraphics.drawImage(attackMask,
                                col * 24 - cameraX, row * 24 - cameraY,
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
    }

    /**
     * Enemy-turn driver, called each update while enemyTurn is set; every step waits for the
     * cursor or unit to finish its glide, then takes the step the player's confirm would take in
     * the same phase.
     */
    private void handleCursorPhase() {
        switch (phase) {
            case PHASE_SELECT: /* AI: move the cursor to the unit, then pick a destination */
                // The cursor first travels to the enemy; once it rests there, the move range is
                // filled and a destination is chosen.
                if (cursor.targetX == -1 && cursor.targetY == -1) {
                    if (cursor.tileX == activeUnit.tileX && cursor.tileY == activeUnit.tileY) {
                        clearMoveGrid();
                        spreadMoveRange(moveGrid, activeUnit.tileY, activeUnit.tileX, activeUnit.moveRange, -1);
                        setPhase(PHASE_MOVE_RANGE);
                        // Scans reachable free tiles row by row and keeps the one closest to any
                        // living ally by Manhattan distance, the strict test keeping the earliest
                        // tile on ties; once a tile within attackRange turns up, bestHit becomes 0
                        // and every loop stops.
                        int bestHit = 100;
                        int bestX = 0;
                        int bestY = 0;
                        for (int y = 0; y < moveGrid.length && bestHit != 0; y++) {
                            for (int x = 0; x < moveGrid[0].length && bestHit != 0; x++) {
                                for (int i = 0; i < allies.length; i++) {
                                    if (moveGrid[y][x] > 0 && allies[i].hp > 0 && !isTileOccupied(x, y)
                                            && Math.abs(allies[i].tileY - y) + Math.abs(allies[i].tileX - x) < bestHit) {
                                        bestHit = Math.abs(allies[i].tileY - y) + Math.abs(allies[i].tileX - x);
                                        bestX = x;
                                        bestY = y;
                                        if (bestHit <= activeUnit.attackRange) {
                                            bestHit = 0;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        // setTarget takes row then column; PHASE_MOVE_RANGE is already set, so the
                        // next case fires when the glide ends.
                        cursor.setTarget(bestY, bestX);
                    } else {
                        cursor.setTarget(activeUnit.tileY, activeUnit.tileX);
                    }
                }
                break;

            case PHASE_MOVE_RANGE:
                // The tile was filtered for range and occupancy when it was chosen, so the move
                // starts as soon as the cursor rests on it.
                if (cursor.targetX == -1 && cursor.targetY == -1) {
                    unitOrigin[0] = activeUnit.tileX;
                    unitOrigin[1] = activeUnit.tileY;
                    savedTarget[0] = cursor.tileX;
                    savedTarget[1] = cursor.tileY;
                    path = findPath(unitOrigin[1], unitOrigin[0], savedTarget[1], savedTarget[0]);
                    pathStep = 0;
                    setPhase(PHASE_MOVING);
                }
                break;

            case PHASE_MOVING:
                // On arrival, the enemy aims the cursor at the first living ally in range and
                // marks its attack range, own tile excluded; with nobody in reach it ends its
                // action and the next enemy is taken.
                if (activeUnit.tileX == savedTarget[0] && activeUnit.tileY == savedTarget[1]) {
                    boolean foundTarget = false;
                    for (int i = 0; i < allies.length; i++) {
                        if (allies[i].hp > 0 && Math.abs(activeUnit.tileX - allies[i].tileX) + Math.abs(activeUnit.tileY - allies[i].tileY) <= activeUnit.attackRange) {
                            foundTarget = true;
                            cursor.setTarget(allies[i].tileY, allies[i].tileX);
                            break;
                        }
                    }
                    if (foundTarget) {
                        clearMoveGrid();
                        for (int x = 0; x < mapCols; x++) {
                            for (int y = 0; y < mapRows; y++) {
                                if (Math.abs(activeUnit.tileX - x) + Math.abs(activeUnit.tileY - y) <= activeUnit.attackRange
                                        && (Math.abs(activeUnit.tileX - x) + Math.abs(activeUnit.tileY - y)) != 0) {
                                    moveGrid[y][x] = 1;
                                }
                            }
                        }
                        setPhase(PHASE_TARGET);
                    } else {
                        activeUnit.canAct = false;
                        startNextTurn();
                        setPhase(PHASE_SELECT);
                    }
                } else if (activeUnit.targetX == -1 && activeUnit.targetY == -1) {
                    pathStep++;
                    if (pathStep > path.size()) {
                        pathStep = path.size();
                    }
                    short[] next = (short[]) path.elementAt(pathStep - 1);
                    activeUnit.setDestination(next[0], next[1]);
                }
                break;

            case PHASE_TARGET:
                // When the cursor settles on a living ally inside the marked range, the attack
                // starts directly; enemies do not take the critical cutscene path here.
                if (cursor.targetX == -1 && cursor.targetY == -1) {
                    for (int i = 0; i < allies.length; i++) {
                        if (allies[i].hp > 0 && cursor.tileX == allies[i].tileX && cursor.tileY == allies[i].tileY
                                && moveGrid[allies[i].tileY][allies[i].tileX] > 0) {
                            target = allies[i];
                            activeUnit.setState(Unit.STATE_ATTACK);
                            setPhase(PHASE_ATTACKING);
                            break;
                        }
                    }
                }
                break;
        }
    }

    private void loadBattleSprites() {
        // Each set keeps the background strip in slot 0; a failed load stops the rest of its try
        // block, leaving that slot and the later ones null. An attackType outside 1 to 3 loads
        // nothing and keeps the previous array.
        if (attackType == 1) { /* sword slash */
            battleSprites = new Image[6];
            try {
                battleSprites[0] = Image.createImage("/res/battleBG.png");
                battleSprites[1] = Image.createImage("/res/battle1_1.png");
                battleSprites[2] = Image.createImage("/res/effect1_1.png");
                battleSprites[3] = Image.createImage("/res/effect1_2.png");
                battleSprites[4] = Image.createImage("/res/effect1_3.png");
                battleSprites[5] = Image.createImage("/res/blade.png");
            } catch (Exception e) { }
            effectX = 0;
            effectY = 30;
            animFrame = 0;
        } else if (attackType == 2) { /* arrows */
            battleSprites = new Image[3];
            try {
                battleSprites[0] = Image.createImage("/res/battleBG.png");
                battleSprites[1] = Image.createImage("/res/battle2_1.png");
                battleSprites[2] = Image.createImage("/res/battle2_arrow.png");
            } catch (Exception e) { }
            effectX = 0;
            effectY = 30;
            animFrame = 0;
        } else if (attackType == 3) { /* magic */
            battleSprites = new Image[4];
            try {
                battleSprites[0] = Image.createImage("/res/battleBG.png");
                battleSprites[1] = Image.createImage("/res/battle3_1.png");
                battleSprites[2] = Image.createImage("/res/battle3_2.png");
                battleSprites[3] = Image.createImage("/res/magic.png");
            } catch (Exception e) { }
            effectX = 0;
            effectY = 30;
            animFrame = 0;
        }
    }

    public void setupUnits() {
        // Counts the hired and available mercenaries among six slots to size the ally array,
        // places the fixed story units first, then the mercenaries, and finally builds the enemies
        // from LevelData.enemyTable.
        int joinedCount = 0;
        for (int i = 0; i < 6; i++) {
            if (game.player.hired[i] && game.player.available[i]) {
                joinedCount++;
            }
        }
        // Stage 0 fields two story units and places no mercenaries.
        if (game.stageNumber == 0) {
            tutorialPath = new int[][]{{3, 2}};
            allies = new Unit[2 + joinedCount];
            allies[0] = new Unit(this, 0, GameConstants.characterNames[1], GameConstants.unitBaseStats[0][0],
                    GameConstants.unitBaseStats[0][1], GameConstants.unitBaseStats[0][2],
                    GameConstants.unitBaseStats[0][3], 2, 3);
            allies[1] = new Unit(this, 1, GameConstants.characterNames[2], GameConstants.unitBaseStats[1][0],
                    GameConstants.unitBaseStats[1][1], GameConstants.unitBaseStats[1][2],
                    GameConstants.unitBaseStats[1][3], 2, 2);
        } else if (game.stageNumber == 1) {
            tutorialPath = new int[][]{{4, 3}};
            allies = new Unit[3 + joinedCount];
            allies[0] = new Unit(this, 0, GameConstants.characterNames[1], GameConstants.unitBaseStats[0][0],
                    GameConstants.unitBaseStats[0][1], GameConstants.unitBaseStats[0][2],
                    GameConstants.unitBaseStats[0][3], 3, 4);
            allies[1] = new Unit(this, 1, GameConstants.characterNames[2], GameConstants.unitBaseStats[1][0],
                    GameConstants.unitBaseStats[1][1], GameConstants.unitBaseStats[1][2],
                    GameConstants.unitBaseStats[1][3], 3, 3);
            allies[2] = new Unit(this, 2, GameConstants.characterNames[3], GameConstants.unitBaseStats[2][0],
                    GameConstants.unitBaseStats[2][1], GameConstants.unitBaseStats[2][2],
                    GameConstants.unitBaseStats[2][3], 2, 4);
            // Mercenaries fill slots from 3 in slot order, and their two position values come from
            // the slot index: slot 3 gives 1 + 1 = 2 and 1 + 1 = 2.
            int idx = 3;
            for (int i = 0; i < 6; i++) {
                if (game.player.hired[i] && game.player.available[i]) {
                    allies[idx] = new Unit(this, GameConstants.mercenaryStats[i][5], GameConstants.mercenaryNames[i],
                            GameConstants.mercenaryStats[i][0], GameConstants.mercenaryStats[i][1],
                            GameConstants.mercenaryStats[i][2], GameConstants.mercenaryStats[i][3],
                            1 + i % 2, 1 + i / 2);
                    idx++;
                }
            }
        } else if (game.stageNumber == 2) {
            tutorialPath = new int[][]{{4, 3}};
            allies = new Unit[3 + joinedCount];
            allies[0] = new Unit(this, 0, GameConstants.characterNames[1], GameConstants.unitBaseStats[0][0],
                    GameConstants.unitBaseStats[0][1], GameConstants.unitBaseStats[0][2],
                    GameConstants.unitBaseStats[0][3], 3, 4);
            allies[1] = new Unit(this, 1, GameConstants.characterNames[2], GameConstants.unitBaseStats[1][0],
                    GameConstants.unitBaseStats[1][1], GameConstants.unitBaseStats[1][2],
                    GameConstants.unitBaseStats[1][3], 3, 3);
            allies[2] = new Unit(this, 2, GameConstants.characterNames[3], GameConstants.unitBaseStats[2][0],
                    GameConstants.unitBaseStats[2][1], GameConstants.unitBaseStats[2][2],
                    GameConstants.unitBaseStats[2][3], 2, 4);
            // Stages 2 to 4 spread mercenaries three per row: slot 4 gives 2 + 1 = 3 and 4 / 3 =
            // 1.
            int idx = 3;
            for (int i = 0; i < 6; i++) {
                if (game.player.hired[i] && game.player.available[i]) {
                    allies[idx] = new Unit(this, GameConstants.mercenaryStats[i][5], GameConstants.mercenaryNames[i],
                            GameConstants.mercenaryStats[i][0], GameConstants.mercenaryStats[i][1],
                            GameConstants.mercenaryStats[i][2], GameConstants.mercenaryStats[i][3],
                            2 + i % 3, i / 3);
                    idx++;
                }
            }
        } else if (game.stageNumber == 3 || game.stageNumber == 4) {
            tutorialPath = new int[][]{{4, 3}};
            allies = new Unit[3 + joinedCount];
            allies[0] = new Unit(this, 0, GameConstants.characterNames[1], GameConstants.unitBaseStats[0][0],
                    GameConstants.unitBaseStats[0][1], GameConstants.unitBaseStats[0][2],
                    GameConstants.unitBaseStats[0][3], 3, 4);
            allies[1] = new Unit(this, 1, GameConstants.characterNames[2], GameConstants.unitBaseStats[1][0],
                    GameConstants.unitBaseStats[1][1], GameConstants.unitBaseStats[1][2],
                    GameConstants.unitBaseStats[1][3], 4, 3);
            allies[2] = new Unit(this, 2, GameConstants.characterNames[3], GameConstants.unitBaseStats[2][0],
                    GameConstants.unitBaseStats[2][1], GameConstants.unitBaseStats[2][2],
                    GameConstants.unitBaseStats[2][3], 2, 4);
            int idx = 3;
            for (int i = 0; i < 6; i++) {
                if (game.player.hired[i] && game.player.available[i]) {
                    allies[idx] = new Unit(this, GameConstants.mercenaryStats[i][5], GameConstants.mercenaryNames[i],
                            GameConstants.mercenaryStats[i][0], GameConstants.mercenaryStats[i][1],
                            GameConstants.mercenaryStats[i][2], GameConstants.mercenaryStats[i][3],
                            2 + i % 3, i / 3);
                    idx++;
                }
            }
        }
        // Each enemyTable row holds type, four stats and two position values; type 7 gets one name
        // suffix and every other type the other.
        enemies = new Unit[LevelData.enemyTable[game.stageNumber].length];
        for (int i = 0; i < enemies.length; i++) {
            enemies[i] = new Unit(this, LevelData.enemyTable[game.stageNumber][i][0],
                    new StringBuffer().append("敌人").append(LevelData.enemyTable[game.stageNumber][i][0] == 7 ? "弓箭" : "骑士").toString(),
                    LevelData.enemyTable[game.stageNumber][i][1], LevelData.enemyTable[game.stageNumber][i][2],
                    LevelData.enemyTable[game.stageNumber][i][3], LevelData.enemyTable[game.stageNumber][i][4],
                    LevelData.enemyTable[game.stageNumber][i][5], LevelData.enemyTable[game.stageNumber][i][6]);
        }
    }

    public void loadMap() {
        // The stage array is shared, not copied; the column count comes from row 0, so every row
        // is taken to be that long, and moveGrid is sized to match.
        mapTiles = LevelData.terrainTable[game.stageNumber];
        mapRows = mapTiles.length;
        mapCols = mapTiles[0].length;
        moveGrid = new byte[mapRows][mapCols];
    }

    public void loadImages() {
        // Character sheets are named by 1-based index, with slots 4 and 6 left null; the loads
        // share one try, so a failure skips every load after it.
        try {
            directionArrow = Image.createImage("/res/direct.png");
            mapBackground = Image.createImage("/res/mapbg1.png");
            attackMask = Image.createImage("/res/mask1.png");
            moveMask = Image.createImage("/res/mask2.png");
            statusIcon = Image.createImage("/res/shuxin.png");
            characterSprites = new Image[8];
            for (int i = 0; i < characterSprites.length; i++) {
                if (i != 4 && i != 6) {
                    characterSprites[i] = Image.createImage(new StringBuffer().append("/res/charbat").append(i + 1).append(".png").toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int terrainCost(int row, int col) {
        int cost = 0;
        // Anything off the map costs 100, which makes the remaining budget negative for any budget
        // under 100 and so stops spreadMoveRange at the edge; tile values not listed cost 1, and 8
        // is the highest listed cost.
        if (row < 0 || col < 0 || row >= mapRows || col >= mapCols) {
            cost = 100;
        } else {
            switch (mapTiles[row][col]) {
                case 0:
                case 1:
                case 3:
                case 4:
                case 5:
                case 7:
                case 11:
                case 16:
                case 17:
                case 18:
                case 21:
                case 22:
                case 26:
                case 27:
                case 28:
                case 29:
                    cost = 1;
                    break;

                case 2:
                case 25:
                case 31:
                case 32:
                    cost = 2;
                    break;

                case 6:
                case 30:
                    cost = 3;
                    break;

                case 8:
                case 9:
                case 10:
                case 12:
                case 13:
                case 14:
                case 15:
                case 19:
                case 20:
                case 23:
                case 24:
                case 33:
                case 34:
                    cost = 8;
                    break;

                default:
                    cost = 1;
                    break;
            }
        }
        return cost;
    }

    public void drawBattle() {
        // Draw order is map, inactive units, active unit, cursor, flash effect, phase panels,
        // damage number, bottom bar, menu and info panel, all on game.bufferGraphics.
        drawMap();
        for (int i = 0; i < allies.length; i++) {
            // activeUnit is skipped in both lists and drawn after them, so it is never covered by
            // another unit.
            if (!allies[i].equals(activeUnit)) {
                allies[i].draw();
            }
        }
        for (int i = 0; i < enemies.length; i++) {
            if (!enemies[i].equals(activeUnit)) {
                enemies[i].draw();
            }
        }
        if (activeUnit != null) {
            activeUnit.draw();
        }
        // The cursor is hidden while a unit walks, attacks or takes damage.
        if (phase != PHASE_ATTACKING && phase != PHASE_MOVING && phase != PHASE_DAMAGE) {
            cursor.draw();
        }
        // The flash counter advances here, once per draw, rather than in update.
        if (flashFrame > 0) {
            ScreenTransition.drawClipped(game.bufferGraphics, effectSheet, (flashFrame - 1) / 4 * 37, 0, flashX, flashY, 37, 25);
            flashFrame++;
            if (flashFrame == 13) {
                flashFrame = 0;
            }
        }

        switch (phase) {
            case PHASE_DEFEAT:
                game.bufferGraphics.setColor(0);
                game.bufferGraphics.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
                game.bufferGraphics.setColor(16777215);
                game.bufferGraphics.drawString("游 戏 失 败", GameConstants.screenWidth / 2, GameConstants.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                break;

            case PHASE_VICTORY:
                int height = 0;
                int width = GameConstants.screenWidth - 20;
                height = GameConstants.framePadding[0] + GameConstants.framePadding[1] + battleLog.size() * (GameConstants.fontHeight + 4);
                // >> binds more loosely than -, so this is (screenHeight - height) / 4, placing
                // the frame a quarter of the way down the free space.
                int y = GameConstants.screenHeight - height >> 2;
                game.fillFrame(game.bufferGraphics, GameConstants.screenWidth - width >> 1, y, width, height, GameConstants.highlightColors[0]);
                // The reveal advances on every draw, and logRevealed / 6 lines are shown, so both
                // victory lines are fully visible after 12 draws.
                logRevealed++;
                if (logRevealed > battleLog.size() * 6) {
                    logRevealed = battleLog.size() * 6;
                }
                game.bufferGraphics.setColor(16777215);
                for (int i = 0; i < logRevealed / 6; i++) {
                    game.bufferGraphics.drawString((String) battleLog.elementAt(i),
                            GameConstants.screenWidth >> 1, y + GameConstants.framePadding[0] + 2 + i * (GameConstants.fontHeight + 4),
                            Graphics.TOP | Graphics.HCENTER);
                }
                break;
        }

        // The label starts 5 pixels below the target's top edge and rises one pixel per
        // damageTimer count; a zero delta shows as a plain 0.
        if (damageTimer > 0) {
            String label = "";
            byte colorIdx = 0;
            if (damageDelta == 0) {
                label = new StringBuffer().append("0").toString();
                colorIdx = 0;
            } else if (damageDelta > 0) {
                colorIdx = 2;
                label = new StringBuffer().append("+").append(damageDelta).toString();
            } else {
                colorIdx = 1;
                label = new StringBuffer().append("-").append(Math.abs(damageDelta)).toString();
            }
            ScreenTransition.drawOutlinedText(game.bufferGraphics, 16777215, GameConstants.fillColors[colorIdx][0],
                    label, target.pixelX + 4 - cameraX, target.pixelY + 5 - damageTimer - cameraY,
                    Graphics.TOP | Graphics.LEFT);
        }
        // The bottom bar is drawn after the map and units, so anything that reaches into its area
        // is covered.
        game.bufferGraphics.drawImage(game.dialogImage, 0, GameConstants.screenHeight, Graphics.BOTTOM | Graphics.LEFT);

        if (actionMenuOpen) {
            // The menu goes right of the cursor tile, or left of it if it would pass the screen
            // edge, but never so far left that the hand leaves the screen; if it would run below
            // viewHeight, its bottom is aligned one pixel above the tile's bottom edge instead.
            int frameH = menuItems.size() * GameConstants.fontHeight + GameConstants.framePadding[0] + GameConstants.framePadding[1];
            int frameX = cursor.pixelX + 24 - cameraX;
            if (frameX + menuWidth > GameConstants.screenWidth) {
                frameX = cursor.pixelX - 24 - menuWidth - cameraX;
                if (frameX - game.handImage.getWidth() < 0) {
                    frameX = game.handImage.getWidth();
                }
            }
            int frameY = cursor.pixelY - cameraY;
            if (frameY + frameH > viewHeight) {
                frameY = cursor.pixelY + 24 - frameH - 1 - cameraY;
                if (frameY < 0) {
                    frameY = 0;
                }
            }
            game.drawFrame(game.bufferGraphics, frameX, frameY, menuWidth, frameH);
            game.bufferGraphics.setColor(16777215);
            for (int i = 0; i < menuItems.size(); i++) {
                game.bufferGraphics.drawString(menuLabels[((byte[]) menuItems.elementAt(i))[0]], frameX + menuWidth / 2, frameY + GameConstants.framePadding[0] + i * GameConstants.fontHeight, Graphics.TOP | Graphics.HCENTER);
            }
            if (confirmDialog) {
                int w = GameConstants.menuFont.stringWidth("声音设置: < 关 > ") + GameConstants.framePadding[2] + GameConstants.framePadding[3];
                int h = GameConstants.fontHeight + GameConstants.framePadding[0] + GameConstants.framePadding[1];
                game.fillFrame(game.bufferGraphics, (GameConstants.screenWidth - w) >> 1, (GameConstants.screenHeight - h) >> 1, w, h, GameConstants.highlightColors[0]);
                game.bufferGraphics.setColor(16777215);
                game.bufferGraphics.drawString(new StringBuffer().append("声音设置: < ").append(game.player.musicOn ? "开" : "关").append(" > ").toString(), GameConstants.screenWidth >> 1, GameConstants.screenHeight - GameConstants.fontHeight >> 1, Graphics.TOP | Graphics.HCENTER);
            } else {
                // The hand bobs by 2 pixels, switching every 3 ticks, and is centred vertically on
                // the highlighted row.
                game.bufferGraphics.drawImage(game.handImage, frameX - game.handImage.getWidth() - (int) (game.tickCount / 3L) % 2 * 2, frameY + GameConstants.framePadding[0] + menuIndex * GameConstants.fontHeight - (GameConstants.fontHeight - game.handImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            }
        }
        drawInfoPanel();
    }

    private void drawAttackEffect() {
        // Eight copies of the background strip, 22 pixels apart, cover the band the cutscene plays
        // in.
        for (int x = 0; x < 8; x++) {
            game.bufferGraphics.drawImage(battleSprites[0], x * 22, effectY - 6, Graphics.TOP | Graphics.LEFT);
        }
        if (attackType == 1) { /* sword slash */
            if (animFrame > 25) {
                game.bufferGraphics.drawImage(battleSprites[5], effectX, effectY + animFrame - 25, Graphics.TOP | Graphics.LEFT); /* blade dropping */
            } else {
                game.bufferGraphics.drawImage(battleSprites[1], effectX, effectY, Graphics.TOP | Graphics.LEFT); /* character sprite */
                if (effectX + 47 < GameConstants.screenWidth) {
                    // The slash cycles through slots 2 to 4 with animFrame % 3 and is drawn only
                    // while it would start inside the screen.
                    game.bufferGraphics.drawImage(battleSprites[2 + animFrame % 3], effectX + 47, effectY, Graphics.TOP | Graphics.LEFT); /* slash effect */
                }
            }
        } else if (attackType == 2) { /* arrows */
            // Three arrows: one at a fixed height and two offset up and down by 3 pixels per frame
            // from frame 20; before frame 20 the offset is negative, so the outer two start
            // crossed.
            if (animFrame > 17) {
                game.bufferGraphics.drawImage(battleSprites[2], effectX, effectY + 42, Graphics.TOP | Graphics.LEFT); /* arrow */
                game.bufferGraphics.drawImage(battleSprites[2], effectX, effectY + 42 - (animFrame - 20) * 3, Graphics.TOP | Graphics.LEFT);
                game.bufferGraphics.drawImage(battleSprites[2], effectX, effectY + 42 + (animFrame - 20) * 3, Graphics.TOP | Graphics.LEFT);
            } else {
                game.bufferGraphics.drawImage(battleSprites[1], effectX, effectY, Graphics.TOP | Graphics.LEFT);
            }
        } else if (attackType == 3) { /* magic */
            if (animFrame < 27) {
                game.bufferGraphics.drawImage(battleSprites[1], effectX, effectY, Graphics.TOP | Graphics.LEFT);
            }
            // The second image shows in two bursts, frames 11 to 15 and 19 to 26; the 52-pixel
            // magic frames show from frame 11, change every 2 frames and, from frame 22, slide
            // left 27 pixels per frame.
            if (animFrame > 10 && animFrame < 16 || animFrame > 18 && animFrame < 27) {
                game.bufferGraphics.drawImage(battleSprites[2], effectX + 70, effectY + 22, Graphics.TOP | Graphics.LEFT);
            }
            if (animFrame > 10 && animFrame < 22) {
                ScreenTransition.drawClipped(game.bufferGraphics, battleSprites[3], 52 * (animFrame / 2 % 3), 0, effectX + 117, effectY + 27, 52, 52);
            } else if (animFrame >= 22) {
                ScreenTransition.drawClipped(game.bufferGraphics, battleSprites[3], 52 * (animFrame / 2 % 3), 0, effectX + 117 - (animFrame - 21) * 27, effectY + 27, 52, 52);
            }
        }

        game.bufferGraphics.drawImage(game.dialogImage, 0, GameConstants.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        game.bufferGraphics.setColor(16777215);
        // The caption is centred in the 56-pixel bottom bar.
        game.bufferGraphics.drawString("会 心 一 击", GameConstants.screenWidth >> 1, GameConstants.screenHeight - (56 + GameConstants.fontHeight) / 2,
                Graphics.TOP | Graphics.HCENTER);
    }

    private void drawInfoPanel() {
        // In select and move-range phases the panel describes what is under the cursor: a unit's
        // name and stats, or else the terrain tile and its movement cost.
        if (phase == PHASE_SELECT || phase == PHASE_MOVE_RANGE) {
            Unit unitAtCursor = findUnitAt(cursor.tileX, cursor.tileY);
            if (unitAtCursor != null) {
                game.bufferGraphics.setColor(16777215);
                game.bufferGraphics.drawString(unitAtCursor.unitName, GameConstants.framePadding[2], GameConstants.screenHeight - GameConstants.framePadding[1] - 4, Graphics.BOTTOM | Graphics.LEFT);
                game.bufferGraphics.drawImage(statusIcon, GameConstants.framePadding[2] + GameConstants.menuFont.stringWidth("四个字符") + 4, GameConstants.screenHeight - game.dialogImage.getHeight() + GameConstants.framePadding[0] - 1, Graphics.TOP | Graphics.LEFT);
                int x = GameConstants.framePadding[2] + GameConstants.menuFont.stringWidth("四个字符") + 43;
                int y = GameConstants.screenHeight - game.dialogImage.getHeight() + GameConstants.framePadding[0] + 2;
                game.drawNumber(x, y, unitAtCursor.hp, 2);
                game.drawDigit(x + 16, y, 10);
                game.drawNumber(x + 24, y, unitAtCursor.maxHp, 2);
                y += 12;
                game.drawNumber(x, y, unitAtCursor.attack, 2);
                y += 12;
                game.drawNumber(x, y, unitAtCursor.defense, 2);
            } else {
                // An empty tile shows its terrain image and terrainCost, indexed row then column
                // as elsewhere.
                ScreenTransition.drawClipped(game.bufferGraphics, mapBackground,
                        (mapTiles[cursor.tileY][cursor.tileX] - 1) % 9 * 24,
                        (mapTiles[cursor.tileY][cursor.tileX] - 1) / 9 * 24,
                        12, GameConstants.screenHeight - 40, 24, 24);
                game.bufferGraphics.setColor(16777215);
                game.bufferGraphics.drawString(new StringBuffer().append("消耗行动力 ").append(terrainCost(cursor.tileY, cursor.tileX)).toString(), 40, GameConstants.screenHeight - 28 - GameConstants.fontHeight / 2, Graphics.TOP | Graphics.LEFT);
            }
        } else if (phase == PHASE_TARGET || phase == PHASE_CRITICAL || phase == PHASE_ATTACKING || phase == PHASE_DAMAGE) {
            game.bufferGraphics.drawImage(statusIcon, GameConstants.screenWidth / 2, GameConstants.screenHeight - game.dialogImage.getHeight() + GameConstants.framePadding[0] - 1, Graphics.TOP | Graphics.HCENTER);
            int x = GameConstants.screenWidth / 2 - 22;
            int y = GameConstants.screenHeight - game.dialogImage.getHeight() + GameConstants.framePadding[0] + 2;
            game.drawNumber(x - 40, y, activeUnit.hp, 2);
            game.drawDigit(x - 24, y, 10);
            game.drawNumber(x - 16, y, activeUnit.maxHp, 2);
            y += 12;
            game.drawNumber(x - 16, y, activeUnit.attack, 2);
            y += 12;
            game.drawNumber(x - 16, y, activeUnit.defense, 2);
            boolean showTarget = true;
            Unit targetUnit = target;
            if (phase == PHASE_TARGET) {
                targetUnit = findUnitAt(cursor.tileX, cursor.tileY);
                // While targeting, the right-hand stats are hidden when no unit is under the
                // cursor, when it is the enemy turn and the unit's type is 5 or above, and when it
                // is the player turn and the type is below 5.
                if (targetUnit == null || enemyTurn && targetUnit.type >= 5 || !enemyTurn && targetUnit.type < 5) {
                    showTarget = false;
                }
            }
            if (showTarget) {
                x = GameConstants.screenWidth / 2 + 22;
                y = GameConstants.screenHeight - game.dialogImage.getHeight() + GameConstants.framePadding[0] + 2;
                game.drawNumber(x, y, targetUnit.hp, 2);
                game.drawDigit(x + 16, y, 10);
                game.drawNumber(x + 24, y, targetUnit.maxHp, 2);
                y += 12;
                game.drawNumber(x, y, targetUnit.attack, 2);
                y += 12;
                game.drawNumber(x, y, targetUnit.defense, 2);
            }
        } else {
            // Every other phase, moving and victory among them, shows the active unit's name and
            // stats.
            game.bufferGraphics.setColor(16777215);
            game.bufferGraphics.drawString(activeUnit.unitName, GameConstants.framePadding[2], GameConstants.screenHeight - GameConstants.framePadding[1] - 4, Graphics.BOTTOM | Graphics.LEFT);
            game.bufferGraphics.drawImage(statusIcon, GameConstants.framePadding[2] + GameConstants.menuFont.stringWidth("四个字符") + 4, GameConstants.screenHeight - game.dialogImage.getHeight() + GameConstants.framePadding[0] - 1, Graphics.TOP | Graphics.LEFT);
            int x = GameConstants.framePadding[2] + GameConstants.menuFont.stringWidth("四个字符") + 43;
            int y = GameConstants.screenHeight - game.dialogImage.getHeight() + GameConstants.framePadding[0] + 2;
            game.drawNumber(x, y, activeUnit.hp, 2);
            game.drawDigit(x + 16, y, 10);
            game.drawNumber(x + 24, y, activeUnit.maxHp, 2);
            y += 12;
            game.drawNumber(x, y, activeUnit.attack, 2);
            y += 12;
            game.drawNumber(x, y, activeUnit.defense, 2);
        }
    }

    /**
     * Only stores the flag; update reads it to block input and tick reads it to draw the pause
     * screen.
     */
    public void setPaused(boolean paused) {
        if (paused) {
            this.paused = true;
        } else {
            this.paused = false;
        }
    }

    public byte tick() {
        // Track 1 is restarted whenever it stops during normal play, but not on the defeat or
        // victory screens or while paused.
        if (game.player.musicOn && phase != PHASE_DEFEAT && !paused && phase != PHASE_VICTORY
                && !game.midi.isPlaying((byte) 1)) {
            game.midi.playTrack((byte) 1);
        }

        // Drawing happens before update, so a phase change made in update first shows on the next
        // frame.
        if (paused) {
            game.bufferGraphics.setColor(0);
            game.bufferGraphics.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
            game.bufferGraphics.setColor(16777215);
            game.bufferGraphics.drawString("暂停中,按确认键继续", GameConstants.screenWidth >> 1, GameConstants.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
        } else if (phase == PHASE_DEFEAT) {
            game.bufferGraphics.setColor(0);
            game.bufferGraphics.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
            game.bufferGraphics.setColor(16777215);
            game.bufferGraphics.drawString("游 戏 失 败", GameConstants.screenWidth / 2, GameConstants.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
        } else if (phase == PHASE_CRITICAL) {
            drawAttackEffect();
        } else {
            drawBattle();
        }

        // Returns 1 while a fade runs or a timed message counts down, and otherwise the value from
        // update.
        if (game.fadeState > 0) {
            return 1;
        } else if (messageTimer > 0) {
            messageTimer--;
            if (messageTimer == 0) {
                game.hasMessage = false;
            }
            return 1;
        } else {
            return update();
        }
    }

    public void spreadMoveRange(byte[][] grid, int startRow, int startCol, int startCost, int skipDir) {
        // Flood fill of the movement left: a tile is written only when the new budget beats its
        // stored value, so a cheaper route spreads again while worse ones stop. skipDir blocks the
        // step back (2 skips left, 3 right, 0 up, 1 down). A budget of 3 on cost-1 ground stores
        // 3, 2 and 1 along a line; the next tile would get 0, which does not beat 0, so it stays
        // unmarked.
        if (startCost > grid[startRow][startCol]) {
            grid[startRow][startCol] = (byte) startCost;
            if (skipDir != 2) {
                int cost = startCost - terrainCost(startRow, startCol - 1);
                if (cost >= 0) {
                    spreadMoveRange(grid, startRow, startCol - 1, cost, 3);
                }
            }
            if (skipDir != 3) {
                int cost = startCost - terrainCost(startRow, startCol + 1);
                if (cost >= 0) {
                    spreadMoveRange(grid, startRow, startCol + 1, cost, 2);
                }
            }
            if (skipDir != 0) {
                int cost = startCost - terrainCost(startRow - 1, startCol);
                if (cost >= 0) {
                    spreadMoveRange(grid, startRow - 1, startCol, cost, 1);
                }
            }
            if (skipDir != 1) {
                int cost = startCost - terrainCost(startRow + 1, startCol);
                if (cost >= 0) {
                    spreadMoveRange(grid, startRow + 1, startCol, cost, 0);
                }
            }
        }
    }

    public Vector findPath(int originRow, int originCol, int destRow, int destCol) {
        Vector result = null;
        short[] step = new short[]{(short) destRow, (short) destCol};
        if (originRow == destRow && originCol == destCol) {
            Vector single = new Vector();
            single.addElement(step);
            return single;
        }
        byte left = 0;
        byte right = 0;
        byte up = 0;
        byte down = 0;
        // Neighbours off the map count as 0. Every marked tile other than the origin has a
        // neighbour holding more movement, so taking the highest neighbour climbs back to the
        // origin; each return appends its own {row, col}, giving origin first.
        if (destCol > 0) {
            left = moveGrid[destRow][destCol - 1];
        }
        if (destCol < mapCols - 1) {
            right = moveGrid[destRow][destCol + 1];
        }
        if (destRow > 0) {
            up = moveGrid[destRow - 1][destCol];
        }
        if (destRow < mapRows - 1) {
            down = moveGrid[destRow + 1][destCol];
        }
        // Ties prefer left, then right, up and down: with left and up both at 2, the step goes
        // left.
        int best = Math.max(Math.max(left, right), Math.max(up, down));
        if (best == left) {
            result = findPath(originRow, originCol, destRow, destCol - 1);
        } else if (best == right) {
            result = findPath(originRow, originCol, destRow, destCol + 1);
        } else if (best == up) {
            result = findPath(originRow, originCol, destRow - 1, destCol);
        } else if (best == down) {
            result = findPath(originRow, originCol, destRow + 1, destCol);
        }
        result.addElement(step);
        return result;
    }

    private void readyAllUnits() {
        // Sets canAct on every unit, dead ones included; the turn code skips dead units by
        // checking hp.
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].canAct = true;
        }
        for (int i = 0; i < allies.length; i++) {
            allies[i].canAct = true;
        }
    }

    private void releaseBattleSprites() {
        // Does nothing when the images are already released; otherwise it drops every reference
        // and asks for a collection.
        if (battleSprites != null) {
            for (int i = 0; i < battleSprites.length; i++) {
                battleSprites[i] = null;
            }
            battleSprites = null;
            System.gc();
        }
    }

    private void releaseImages() {
        // Clears every image reference held here except battleSprites, then asks the VM to
        // collect.
        effectSheet = null;
        backBuffer = null;
        overlayImage = null;
        statusIcon = null;
        moveMask = null;
        attackMask = null;
        mapBackground = null;
        directionArrow = null;
        if (characterSprites != null) {
            for (int i = 0; i < characterSprites.length; i++) {
                characterSprites[i] = null;
            }
        }
        if (spareImages != null) {
            for (int i = 0; i < spareImages.length; i++) {
                spareImages[i] = null;
            }
        }
        System.gc();
    }
}
