/*
 * Checks the layers every screen rests on by calling them directly with the game loop paused. It
 * covers the SaveData round trip through the record store, the key flags GameCanvas keeps per
 * tick, and ScreenTransition.wrapText.
 */
package game.rpg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The save record, the key flags and text wrapping that every screen rests on. */
public class RulesTest extends GameHarness {

    @Test
    public void everySavedFieldComesBackAndAShortRecordDropsTheStore() throws Exception {
        // Pausing keeps the loop from touching the player or the key flags between the test's own
        // calls.
        midlet.paused = true;
        SaveData save = game.player;
        save.musicOn = false;
        save.sfxOn = true;
        save.hasSave = true;
        // The values are listed in record order, as recordInt numbers them. Gold 300 (256 + 44)
        // needs two bytes, so it also checks the little-endian join.
        int[] values = {2, 3, 4, 5, 6, 7, 8, 9, 300, 10, 11, 12};
        save.mode = 2; save.level = 3; save.selectedIndex = 4; save.hp = 5; save.maxHp = 6; save.defense = 7;
        save.attack = 8; save.exp = 9; save.gold = 300; save.scene = 10; save.chapter = 11; save.savedRow = 12;
        boolean[] available = {true, false, true, false, true, true};
        boolean[] hired = {false, true, false, true, false, true};
        System.arraycopy(available, 0, save.available, 0, 6);
        System.arraycopy(hired, 0, save.hired, 0, 6);
        save.save();
        for (int i = 0; i < values.length; i++) {
            assertEquals(values[i], recordInt(i));
        }
        // reset clears the fields and the sound flags are flipped, so only load can bring the
        // saved values back.
        save.reset();
        save.musicOn = true;
        save.sfxOn = false;
        save.load();
        assertFalse(save.musicOn);
        assertTrue(save.sfxOn);
        assertTrue(save.hasSave);
        assertArrayEquals(values, new int[]{save.mode, save.level, save.selectedIndex, save.hp, save.maxHp,
                save.defense, save.attack, save.exp, save.gold, save.scene, save.chapter, save.savedRow});
        assertArrayEquals(available, save.available);
        assertArrayEquals(hired, save.hired);

        RecordStore.deleteRecordStore("MET_NURT_RMS");
        RecordStore store = RecordStore.openRecordStore("MET_NURT_RMS", true);
        // Ten bytes cannot hold the 3 leading bytes plus 12 ints, which need 51 bytes. Building a
        // SaveData reads the short record and deletes the store, so opening it without create
        // throws.
        store.addRecord(new byte[10], 0, 10);
        store.closeRecordStore();
        new SaveData(game);
        try {
            RecordStore.openRecordStore("MET_NURT_RMS", false);
            fail("the short record's store is still there");
        } catch (Exception expected) {
        }
    }

    @Test
    public void keysSetTheirFlagsOnceATickAndAreConsumedOnce() {
        midlet.paused = true;
        game.resetInput();
        // -21 sets the right soft key's flag. consumeKeyFlag with false only tests the flag, and
        // with true tests and clears it, so a second clearing call finds nothing.
        game.keyPressed(-21);
        assertEquals(GameCanvas.SOFT_RIGHT_FLAG, game.keyState);
        assertTrue(game.consumeKeyFlag(GameCanvas.SOFT_RIGHT_FLAG, false));
        assertTrue(game.consumeKeyFlag(GameCanvas.SOFT_RIGHT_FLAG, true));
        assertFalse(game.consumeKeyFlag(GameCanvas.SOFT_RIGHT_FLAG, true));
        // A second press inside the same tick sets no flag, even though the first one was already
        // consumed.
        game.keyPressed(-21);
        assertEquals("a repeat in the same tick", 0, game.keyState);

        game.keyPressed(-22);
        // -22, -5 and 53 add the left soft key, FIRE and the digit 5, and all three are kept at
        // once.
        game.keyPressed(-5);
        game.keyPressed(53);
        assertEquals(GameCanvas.SOFT_LEFT_FLAG | GameCanvas.KEY_FIRE | GameCanvas.KEY_DIGIT_5, game.keyState);
        // Having FIRE down is not enough for a mask that also names UP.
        assertFalse(game.consumeKeyFlag(GameCanvas.KEY_FIRE | GameCanvas.KEY_UP, true));
        game.keyReleased(-5);
        assertEquals(GameCanvas.SOFT_LEFT_FLAG | GameCanvas.KEY_DIGIT_5, game.keyState);
        // -7 leaves the flags as they were.
        game.keyPressed(-7);
        assertEquals(GameCanvas.SOFT_LEFT_FLAG | GameCanvas.KEY_DIGIT_5, game.keyState);
    }

    @Test
    public void wrapTextBreaksAfterBreakCharactersAndAtNewlines() {
        midlet.paused = true;
        javax.microedition.lcdui.Font font = GameConstants.menuFont;
        // The width fits "aaa bbb c" but not "aaa bbb ccc", so the break falls after the last
        // space, and that space stays on the first line.
        int width = font.stringWidth("aaa bbb c");
        Vector lines = ScreenTransition.wrapText("aaa bbb ccc", font, width, " ");
        assertEquals("aaa bbb ", lines.elementAt(0));
        assertEquals("ccc", lines.elementAt(1));
        assertEquals(2, lines.size());

        // Without a break character the text is cut by width alone, and the pieces still join back
        // into the whole text.
        lines = ScreenTransition.wrapText("aaabbbcccddd", font, width, " ");
        for (int i = 0; i < lines.size(); i++) {
            assertTrue(font.stringWidth((String) lines.elementAt(i)) <= width);
        }
        assertEquals("aaabbbcccddd", String.join("", lines));

        // The newline gives an empty line between its halves, and empty text gives no lines at
        // all.
        lines = ScreenTransition.wrapText("ab\ncd", font, width, " ");
        assertEquals(3, lines.size());
        assertEquals("ab", lines.elementAt(0));
        assertEquals("", lines.elementAt(1));
        assertEquals("cd", lines.elementAt(2));
        assertEquals(0, ScreenTransition.wrapText("", font, width, " ").size());
    }
}
