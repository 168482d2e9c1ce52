/*
 * Drives the story screen from a new game or a continued save. Checks typed pages, the saved row,
 * scene wipes, the story menu, pausing, the ending, and where each chapter's last row leads. Most
 * tests press buttons, while the last one pauses the loop and calls StoryScreen.update itself.
 */
package game.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 9, 10, 15 and 16 in the story, and where each chapter's end leads. */
public class StoryTest extends GameHarness {

    @Test
    public void storyTypesPagesWithPortraitsAndWipesThenStartsTheBattle() {
        toMainMenu();
        chooseMenuItem(0);
        waitStory();
        StoryScreen story = story();
        assertNotNull(story.charPortrait);
        assertNotNull(story.background);
        assertEquals(1, game.player.scene);
        assertFalse(story.textDone);
        assertTrue(story.lines.size() > 0);
        // The first SELECT finishes typing the page instead of advancing it. The next SELECT moves
        // on and raises savedRow from 1 to 2.
        press("SELECT");
        assertTrue(story.textDone);
        assertTrue(story.lineStart + story.lineIndex < 2);
        assertEquals(1, game.player.savedRow);
        press("SELECT");
        waitStory();
        assertEquals(2, game.player.savedRow);
        assertEquals(2, story.row[2]);
        // Two more presses end scene 1 and start the wipe to scene 2, whose text has %char% filled
        // in.
        press("SELECT", 2);
        waitUntil("the wipe to scene 2", () -> story.transitionRunning);
        waitStory();
        assertEquals(2, game.player.scene);
        assertTrue(story.currentText.indexOf("%char%") < 0);

        finishChapter();
        // Chapter 1 leads into stage 0.
        waitUntil("battle", () -> game.currentState == GameCanvas.STATE_BATTLE && game.introOffset == 0);
        assertEquals(0, game.stageNumber);
    }

    @Test
    public void storyMenuContinuesSetsSoundSavesAndQuits() throws Exception {
        toMainMenu();
        chooseMenuItem(0);
        waitStory();
        openStoryMenu();
        press("SELECT");
        waitStory();
        assertFalse(story().menuOpen);

        openStoryMenu();
        press("DOWN");
        // The second entry opens the sound menu, where LEFT turns the music off and SOFT1 closes
        // the menu again.
        press("SELECT");
        assertTrue(story().soundMenuOpen);
        press("LEFT");
        assertFalse(game.player.musicOn);
        press("SOFT1");
        assertFalse(story().soundMenuOpen);

        press("DOWN");
        press("SELECT");
        // Saving writes byte 0 as 0 with the music off, and chapter 1 as int 10.
        assertEquals("存档完毕", game.pendingMessage);
        assertEquals(0, record()[0]);
        assertEquals(1, recordInt(10));
        press("SELECT");
        assertFalse(game.hasMessage);

        press("DOWN");
        press("SELECT");
        assertEquals("退出前是否存档?", game.pendingMessage);
        assertEquals("否", game.leftMessage);
        assertEquals("是", game.rightMessage);
        // SOFT2 takes the right-hand answer to the quit prompt.
        press("SOFT2");
        waitMainMenu();
    }

    @Test
    public void theEndingResetsAndSavesProgress() throws Exception {
        // Finishing chapter 9 resets progress to chapter 1 with no gold and saves it. The title
        // then opens on item 0.
        continueFrom(9, 4, 3000);
        finishChapter();
        waitMainMenu();
        assertEquals(0, title().selected);
        assertEquals(1, game.player.chapter);
        assertEquals(0, game.player.gold);
        assertEquals(1, recordInt(10));
        assertEquals(0, record()[2]);
    }

    @Test
    public void pausingOpensTheStoryMenuUntilResumed() throws Exception {
        toMainMenu();
        chooseMenuItem(0);
        waitStory();
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertTrue(midlet.paused);
        assertTrue(story().menuOpen);
        long tick = game.tickCount;
        Thread.sleep(200);
        // No tick passes while paused. After startApp the menu stays open until its first entry is
        // chosen.
        assertEquals(tick, game.tickCount);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        ticks(2);
        assertTrue(story().menuOpen);
        press("SELECT");
        waitStory();
        assertFalse(story().menuOpen);
    }

    @Test
    public void chapterEndsLeadToBattlesTheShopAndTheEnding() throws Exception {
        toMainMenu();
        chooseMenuItem(0);
        waitStory();
        // The loop idles while paused, so the test drives the story screen's own update.
        midlet.paused = true;
        Thread.sleep(200);
        StoryScreen story = story();
        // Both arrays are indexed by chapter. 8 is the battle state, 2 the title, and 9 the value
        // for chapters 2, 4 and 6, which lead to the shop. Chapters 1, 3, 5, 7 and 8 start stages
        // 0 to 4.
        int[] next = {0, 8, 9, 8, 9, 8, 9, 8, 8, 2};
        int[] stage = {0, 0, 0, 1, 0, 2, 0, 3, 4, 0};
        for (int chapter = 1; chapter <= 9; chapter++) {
            story.loadChapter(chapter);
            // Jumps to the chapter's last table row with its last line already typed, so one FIRE
            // ends the chapter.
            story.pendingRow = GameConfig.currentTable.length - 1;
            story.selectedRow = GameConfig.currentTable[story.pendingRow];
            story.refresh();
            story.slideOffset = 0;
            story.textDone = true;
            story.lineIndex = (byte) (story.lines.size() - 1);
            // Cleared on each pass so that a stage left by an earlier chapter cannot match.
            game.stageNumber = 0;
            game.keyState = GameCanvas.KEY_FIRE;
            assertEquals("chapter " + chapter, next[chapter], story.update());
            assertEquals("chapter " + chapter, stage[chapter], game.stageNumber);
        }
        // After chapter 9 the save holds chapter 1 again.
        assertEquals(1, recordInt(10));
    }
}
