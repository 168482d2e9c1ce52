/*
 * Runs the title screen from the logos into the main menu and through its six items by button
 * presses. The items are new game, continue, about, help, settings and exit, at indices 0 to 5.
 * Checks the cursor, the pages' scrolling, the item selected on return, and the save record.
 */
package game.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1 to 8: the logos, the main menu and its pages. */
public class TitleTest extends GameHarness {

    @Test
    public void logosAndPressKeyLeadToTheMainMenu() {
        waitUntil("first logo", () -> title().state == MenuScreen.LOGO_MONTERNET);
        // The digit 5 passes the first logo, just as SELECT passes the others.
        press("5");
        waitUntil("second logo", () -> title().state == MenuScreen.LOGO_SPLASH);
        press("SELECT");
        waitUntil("third logo", () -> title().state == MenuScreen.LOGO_MET);
        press("SELECT");
        waitUntil("press-a-key screen", () -> title().state == MenuScreen.PRESS_KEY);
        press("SELECT");
        waitMainMenu();
        assertEquals(GameCanvas.STATE_TITLE, game.currentState);
        assertEquals(0, title().selected);
    }

    @Test
    public void menuCursorWrapsAndStartsOnContinueWithASave() {
        toMainMenu();
        // The cursor wraps, so UP from 0 gives 5 and DOWN from 5 gives 0, while the digit 8 moves
        // down like DOWN.
        press("UP");
        assertEquals(5, title().selected);
        press("DOWN");
        assertEquals(0, title().selected);
        press("8");
        assertEquals(1, title().selected);

        // A new game writes the save; quitting the story returns to the menu on 继续游戏.
        press("UP");
        press("SELECT");
        waitStory();
        // After the quit the menu opens on item 1, since a save now exists.
        quitStory("SOFT2");
        assertEquals(1, title().selected);
    }

    @Test
    public void newGameAsksBeforeDroppingASave() throws Exception {
        toMainMenu();
        chooseMenuItem(0);
        waitStory();
        assertEquals(1, game.player.chapter);
        assertTrue(game.player.hasSave);

        game.player.gold = 900;
        game.player.save();
        quitStory("SOFT1");

        // With a save on record, new game asks first. SOFT1 declines, which leaves the gold of 900
        // in int 8.
        chooseMenuItem(0);
        assertTrue(game.hasMessage);
        press("SOFT1");
        assertFalse(game.hasMessage);
        assertEquals(MenuScreen.MAIN_MENU, title().state);
        assertEquals(900, recordInt(8));

        press("SELECT");
        assertTrue(game.hasMessage);
        // SOFT2 accepts, so the game restarts at chapter 1, row 1, and the record's gold is 0
        // again.
        press("SOFT2");
        waitStory();
        assertEquals(1, game.player.chapter);
        assertEquals(1, game.player.savedRow);
        assertEquals(0, recordInt(8));
    }

    @Test
    public void continueResumesTheSavedChapterAndRow() throws Exception {
        toMainMenu();
        chooseMenuItem(0);
        waitStory();
        press("SELECT", 2);
        waitStory();
        int savedRow = game.player.savedRow;
        openStoryMenu();
        // The third story entry saves. The second SELECT dismisses the message, and int 11 then
        // holds the saved row.
        press("DOWN", 2);
        press("SELECT");
        press("SELECT");
        assertEquals(savedRow, recordInt(11));
        press("SOFT1");
        waitStory();
        press("SELECT", 2);
        waitStory();
        assertTrue(game.player.savedRow > savedRow);

        // Quit without saving, then continue: the record, not the last row shown, is resumed.
        quitStory("SOFT1");
        chooseMenuItem(1);
        waitStory();
        assertEquals(1, game.player.chapter);
        assertEquals(savedRow, game.player.savedRow);
        // The story shows the table entry for the saved row, not for the last row shown.
        assertEquals(GameConfig.currentTable[savedRow], story().row);
    }

    @Test
    public void aboutScrollsAndReturnsToItsItem() {
        toMainMenu();
        chooseMenuItem(2);
        waitUntil("about", () -> title().state == MenuScreen.ABOUT && game.fadeState == 0);
        press("DOWN");
        // DOWN scrolls by one line only if the text is longer than the page, and UP stops at 0.
        assertEquals(title().lines.size() > title().visibleLines ? 1 : 0, title().scroll);
        press("UP", 2);
        assertEquals(0, title().scroll);
        press("SELECT");
        waitMainMenu();
        assertEquals(2, title().selected);
    }

    @Test
    public void helpScrollsToItsEndAndReturnsToItsItem() {
        toMainMenu();
        chooseMenuItem(3);
        waitUntil("help", () -> title().state == MenuScreen.HELP && game.fadeState == 0);
        int last = title().lines.size() - title().visibleLines;
        // The digit 8 scrolls like DOWN. Pressing it once more than needed shows the scroll
        // stopping at the last full page.
        press("8", last + 1);
        assertEquals(last, title().scroll);
        press("SOFT2");
        waitMainMenu();
        assertEquals(3, title().selected);
    }

    @Test
    public void settingsToggleSoundAndSaveIt() throws Exception {
        toMainMenu();
        chooseMenuItem(4);
        waitUntil("settings", () -> title().state == MenuScreen.SETTINGS && game.fadeState == 0);
        // UP lands on the music row, which RIGHT turns off. SELECT then returns to the menu and
        // writes byte 0 as 0.
        press("UP");
        assertTrue(game.player.musicOn);
        press("RIGHT");
        assertFalse(game.player.musicOn);
        press("SELECT");
        waitMainMenu();
        assertEquals(4, title().selected);
        assertEquals(0, record()[0]);
    }

    @Test
    public void exitEndsTheMidlet() throws InterruptedException {
        toMainMenu();
        Thread thread = game.gameThread;
        chooseMenuItem(5);
        // The game thread must end within 10 seconds, after which the emulator no longer has this
        // MIDlet as current.
        thread.join(10000);
        assertFalse(thread.isAlive());
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
