package game.rpg;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the MIDlet in MicroEmulator without a window, with the stand-in handset, and presses its
 * buttons as a player would. Waits poll the game's own state with a bound.
 */
abstract class GameHarness {
    nurturanceMID midlet;
    GameCanvas game;

    @Before
    public void startMidlet() {
        // The wipes keep their step in statics, which a stopped game may have left running.
        ScreenTransition.step = 0;
        GameCanvas.transitionStep = 0;
        Headless.main(new String[]{"--appclassloader", "system", "--device",
                "org/microemu/device/default/handset.xml", "game.rpg.nurturanceMID"});
        midlet = (nurturanceMID) MIDletBridge.getCurrentMIDlet();
        game = midlet.canvas;
    }

    @After
    public void stopMidlet() throws InterruptedException {
        Thread thread = game.gameThread;
        game.running = false;
        midlet.paused = false;
        if (thread != null) {
            thread.join(5000);
        }
    }

    void waitUntil(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " in state " + game.currentState + "/" + title().state + " fade "
                        + game.fadeState + " countdown " + title().countdown + " tick " + game.tickCount);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void ticks(int count) {
        long until = game.tickCount + count;
        waitUntil(count + " ticks", () -> game.tickCount >= until);
    }

    /** Presses a handset button by its name in the device descriptor and holds it two ticks. */
    void press(String name) {
        J2SEButton button = null;
        for (Object each : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) each).getName().equals(name)) {
                button = (J2SEButton) each;
            }
        }
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        input.buttonPressed(button, '\0');
        ticks(2);
        // The handset hands the release to the canvas 50 ms later.
        input.buttonReleased(button, '\0');
        ticks(3);
    }

    void press(String name, int times) {
        for (int i = 0; i < times; i++) {
            press(name);
        }
    }

    MenuScreen title() {
        return game.titleScreen;
    }

    /** Waits for the main menu to finish its entrance, so that it reads keys. */
    void waitMainMenu() {
        waitUntil("main menu entrance", () -> game.currentState == 2 && title().state == MenuScreen.MAIN_MENU
                && title().countdown > 0);
        waitUntil("main menu", () -> title().countdown == 0 && game.fadeState == 0);
    }

    /** Skips the three logos and the press-a-key screen with FIRE. */
    void toMainMenu() {
        for (byte logo : new byte[]{MenuScreen.LOGO_MONTERNET, MenuScreen.LOGO_SPLASH, MenuScreen.LOGO_MET,
                MenuScreen.PRESS_KEY}) {
            waitUntil("title state " + logo, () -> title().state == logo);
            press("SELECT");
        }
        waitMainMenu();
    }

    void chooseMenuItem(int item) {
        press("DOWN", (item - title().selected + 6) % 6);
        press("SELECT");
    }

    StoryScreen story() {
        return game.storyScreen;
    }

    boolean storyReady() {
        StoryScreen story = story();
        return game.currentState == 3 && game.fadeState == 0 && game.transitionState == 1 && game.introOffset == 0
                && story != null && !story.transitionRunning && story.pendingRow == 0 && story.slideOffset == 0
                && story.menuSlide == 0;
    }

    boolean storyLeaving() {
        return game.currentState != 3 || game.introOffset > 0 || game.fadeState == 1 || game.transitionState != 1;
    }

    void waitStory() {
        waitUntil("story", this::storyReady);
    }

    void openStoryMenu() {
        press("SOFT1");
        waitUntil("story menu", () -> story().menuOpen && story().menuSlide == 0);
    }

    /** Quits the story from its menu to the title, answering the save prompt with a soft key. */
    void quitStory(String answer) {
        openStoryMenu();
        press("UP");
        press("SELECT");
        press(answer);
        waitMainMenu();
    }

    /** Presses FIRE until the chapter hands over to another screen. */
    void finishChapter() {
        waitStory();
        for (int i = 0; i < 60; i++) {
            waitUntil("story input", () -> storyReady() || storyLeaving());
            if (storyLeaving()) {
                return;
            }
            press("SELECT");
        }
        fail("the chapter did not end");
    }

    /** Writes a save at the given chapter, row and gold with the game's own record, then continues it. */
    void continueFrom(int chapter, int row, int gold) {
        toMainMenu();
        game.player.gold = gold;
        game.player.chapter = chapter;
        game.player.savedRow = row;
        game.player.hasSave = true;
        game.player.save();
        chooseMenuItem(1);
        waitStory();
    }

    BattleScreen battle() {
        return game.battleScreen;
    }

    boolean battleReady() {
        BattleScreen battle = battle();
        return game.currentState == 8 && game.fadeState == 0 && game.introOffset == 0 && battle != null
                && !game.hasMessage && battle.messageTimer == 0 && battle.tutorialIndex == battle.tutorialPath.length
                && battle.cursor.targetX == -1 && battle.phase == BattleScreen.PHASE_SELECT && !battle.enemyTurn
                && battle.damageTimer == 0;
    }

    /** Continues a save at the last row of the chapter before the battle and walks into it. */
    BattleScreen battleAfter(int chapter, int lastRow) {
        continueFrom(chapter, lastRow, 0);
        finishChapter();
        waitUntil("battle", this::battleReady);
        return battle();
    }

    void moveCursorTo(int column, int row) {
        Cursor cursor = battle().cursor;
        for (int i = 0; i < 40 && (cursor.tileX != column || cursor.tileY != row); i++) {
            press(cursor.tileX < column ? "RIGHT" : cursor.tileX > column ? "LEFT" : cursor.tileY < row ? "DOWN" : "UP");
            waitUntil("cursor", () -> cursor.targetX == -1);
        }
    }

    /** Stands a unit on a tile, as after a move. */
    static void place(Unit unit, int column, int row) {
        unit.tileX = column;
        unit.tileY = row;
        unit.pixelX = column * 24;
        unit.pixelY = row * 24;
    }

    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("MET_NURT_RMS", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    /** The n-th saved int (0 mode, 1 level, ..., 7 exp, 8 gold, 9 scene, 10 chapter, 11 savedRow). */
    static int recordInt(int n) throws Exception {
        byte[] record = record();
        int at = 3 + 4 * n;
        return (record[at] & 0xff) | (record[at + 1] & 0xff) << 8 | (record[at + 2] & 0xff) << 16 | record[at + 3] << 24;
    }
}
