/*
 * Reaches the mercenary shop by continuing a save at row 2 of a chapter and finishing that
 * chapter, then hires with the handset's buttons. Checks gold, hire flags, messages, scrolling,
 * the way out to the next chapter, and that a hire fights in the next battle.
 */
package game.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 14: the mercenary shop after chapters 2, 4 and 6. */
public class ShopTest extends GameHarness {

    MercenaryHireScreen openShop(int chapter, int gold) {
        // Finishing the chapter from row 2 leads into the shop with the given gold.
        continueFrom(chapter, 2, gold);
        finishChapter();
        waitUntil("shop", () -> game.currentState == GameCanvas.STATE_SHOP && game.fadeState == 0
                && game.transitionState == 1);
        return (MercenaryHireScreen) game.currentScene;
    }

    @Test
    public void hiringChecksGoldAndHiredStateAndTheHireFights() throws Exception {
        MercenaryHireScreen shop = openShop(2, 1200);
        assertEquals(5, shop.mercenaryIndices.length);
        press("SELECT");
        assertEquals(1, shop.phase);

        // The first hire asks for confirmation and costs 500 once confirmed: 1200 - 500 = 700.
        press("SELECT");
        assertTrue(game.hasMessage);
        press("SELECT");
        assertEquals(700, game.player.gold);
        assertTrue(game.player.hired[0]);

        press("SELECT");
        assertEquals("他已经受您雇佣了，不用再付佣金了。", game.pendingMessage);
        press("SELECT");
        assertEquals(700, game.player.gold);

        // The fourth entry scrolls the list by one and costs more than the 700 left.
        press("DOWN", 3);
        assertEquals(1, shop.scrollOffset);
        press("SELECT");
        assertEquals("您的钱不够,他不接受雇佣。", game.pendingMessage);
        press("SELECT");
        assertFalse(game.player.hired[3]);

        // SOFT1 returns to the first phase and resets the scroll, and the entry below it leaves
        // for chapter 3.
        press("SOFT1");
        assertEquals(0, shop.phase);
        assertEquals(0, shop.scrollOffset);
        press("DOWN");
        press("SELECT");
        waitStory();
        assertEquals(3, game.player.chapter);
        assertEquals(1, game.player.savedRow);

        finishChapter();
        waitUntil("battle", this::battleReady);
        assertEquals(1, game.stageNumber);
        assertEquals(4, battle().allies.length);
        // The hire joins stage 1's battle as a fourth ally.
        assertEquals(GameConstants.mercenaryNames[0], battle().allies[3].unitName);
    }

    @Test
    public void theSixthMercenaryJoinsTheListAfterChapterFour() {
        MercenaryHireScreen shop = openShop(6, 0);
        // Chapter 6's shop lists six mercenaries, and SOFT1 there leaves straight for chapter 7.
        assertEquals(6, shop.mercenaryIndices.length);
        press("SOFT1");
        waitStory();
        assertEquals(7, game.player.chapter);
    }
}
