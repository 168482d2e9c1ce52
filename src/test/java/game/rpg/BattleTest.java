/*
 * Plays the first battles through the handset's buttons as a player would. The cursor is walked to
 * a unit, SELECT opens its action menu, and each action is waited out until battleReady holds
 * again before units, phases, messages or the save record are checked. fixRolls pins game.random
 * so hits and criticals repeat, and attackWith chains the cursor, menu and target steps.
 */
package game.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 11 to 13 and 16 in the first battles. */
public class BattleTest extends GameHarness {

    /** Makes every roll of the game's dice return the same number. */
    void fixRolls(int roll) {
        // Only the no-argument nextInt is replaced, so the fixed value reaches just the rolls made
        // through it. In these tests roll 0 gives a normal hit and roll 3 a critical.
        game.random = new Random() {
            public int nextInt() {
                return roll;
            }
        };
    }

    byte menuAction(int index) {
        // Each menu entry is a byte array whose element 1 is its action code.
        return ((byte[]) battle().menuItems.elementAt(index))[1];
    }

    void waitTurnDone() {
        waitUntil("the action to end", this::battleReady);
    }

    void attackWith(Unit unit) {
        BattleScreen battle = battle();
        moveCursorTo(unit.tileX, unit.tileY);
        press("SELECT");
        assertEquals(BattleScreen.ACTION_ATTACK, menuAction(0));
        press("SELECT");
        assertEquals(BattleScreen.PHASE_TARGET, battle.phase);
        // targetX reads -1 once the cursor has finished gliding, here onto the target it picked
        // without any key.
        waitUntil("cursor on the target", () -> battle.cursor.targetX == -1);
        press("SELECT");
    }

    @Test
    public void moveShowsItsRangeWalksAndUndoes() {
        BattleScreen battle = battleAfter(1, 4);
        Unit peter = battle.allies[0];
        // From Peter's column 2, an enemy at column 5 is out of reach, so his first menu has three
        // entries with move first. After the walk to column 4 the enemy is adjacent, and attack
        // leads the menu.
        place(battle.enemies[0], 5, 3);
        assertEquals(peter.tileX, battle.cursor.tileX);
        press("SELECT");
        assertTrue(battle.actionMenuOpen);
        assertEquals(3, battle.menuItems.size());
        assertEquals(BattleScreen.ACTION_MOVE, menuAction(0));
        press("SELECT");
        assertEquals(BattleScreen.PHASE_MOVE_RANGE, battle.phase);
        // Peter's own tile, row 3 column 2, holds his whole range.
        assertEquals(peter.moveRange, battle.moveGrid[3][2]);
        press("SOFT1");
        assertTrue(battle.actionMenuOpen);
        assertEquals(BattleScreen.PHASE_SELECT, battle.phase);

        press("SELECT");
        moveCursorTo(4, 3);
        press("SELECT");
        assertEquals(BattleScreen.PHASE_MOVING, battle.phase);
        waitUntil("the walk", () -> battle.actionMenuOpen);
        assertEquals(4, peter.tileX);
        assertEquals(BattleScreen.ACTION_UNDO, menuAction(battle.menuItems.size() - 1));
        // Backing out of the attack's targeting keeps the move undoable.
        assertEquals(BattleScreen.ACTION_ATTACK, menuAction(0));
        press("SELECT");
        waitUntil("cursor on the target", () -> battle.cursor.targetX == -1);
        press("SOFT1");
        assertTrue(battle.actionMenuOpen);
        // UP from the first entry wraps to the last, the undo, which puts Peter back on his start
        // tile still able to act.
        press("UP");
        press("SELECT");
        assertEquals(2, peter.tileX);
        assertEquals(3, peter.tileY);
        assertTrue(peter.canAct);

        press("SELECT");
        // The third entry closes the menu without spending Peter's action, while the second one,
        // chosen below, ends it.
        press("DOWN", 2);
        press("SELECT");
        assertFalse(battle.actionMenuOpen);
        assertTrue(peter.canAct);
        press("SELECT");
        press("DOWN");
        press("SELECT");
        waitTurnDone();
        assertFalse(peter.canAct);
        // Selecting a unit that has already acted opens the system menu, led by end turn.
        press("SELECT");
        assertEquals(BattleScreen.ACTION_END_TURN, menuAction(0));
    }

    @Test
    public void attacksDealDamageAndACriticalShowsItsCutIn() {
        BattleScreen battle = battleAfter(1, 4);
        Unit enemy = battle.enemies[0];
        place(enemy, 3, 3);
        fixRolls(0);
        attackWith(battle.allies[0]);
        waitTurnDone();
        // Attack 12 against defense 5 takes 7 of the enemy's 26 hp, leaving 19, and damageDelta
        // keeps the signed change.
        assertEquals(26 - (12 - 5), enemy.hp);
        assertEquals(-7, battle.damageDelta);
        assertFalse(battle.allies[0].canAct);

        fixRolls(3);
        attackWith(battle.allies[1]);
        assertEquals(BattleScreen.PHASE_CRITICAL, battle.phase);
        assertNotNull(battle.battleSprites[0]);
        waitTurnDone();
        // The critical doubles attack 11 to 22 before defense 5 is taken off, so 19 - 17 leaves 2.
        assertEquals(19 - (11 * 2 - 5), enemy.hp);
    }

    @Test
    public void healingIsClampedToMaxHp() {
        BattleScreen battle = battleAfter(3, 4);
        Unit peter = battle.allies[0];
        // Peter is 2 below full, so a heal of 5 raises him by only 2 while damageDelta still
        // records 5.
        peter.hp = peter.maxHp - 2;
        fixRolls(0);
        moveCursorTo(2, 4);
        press("SELECT");
        assertEquals(1, ((byte[]) battle.menuItems.elementAt(0))[0]);
        press("SELECT");
        waitUntil("cursor on the ally", () -> battle.cursor.targetX == -1);
        press("SELECT");
        waitTurnDone();
        assertEquals(peter.maxHp, peter.hp);
        assertEquals(5, battle.damageDelta);
    }

    @Test
    public void endingTheTurnLetsTheEnemiesMoveThenHandsBack() {
        BattleScreen battle = battleAfter(1, 4);
        int[] before = {battle.enemies[0].tileX, battle.enemies[0].tileY};
        moveCursorTo(3, 3);
        press("SELECT");
        // An empty tile opens the five-entry system menu. The tests use its entries in order: end
        // turn, one that only closes the menu, sound, save and quit.
        assertEquals(5, battle.menuItems.size());
        press("SELECT");
        assertTrue(battle.enemyTurn);
        waitUntil("the enemy turn", () -> !battle.enemyTurn);
        assertEquals("转入己方行动回合", game.pendingMessage);
        // The enemy ends its turn nearer Peter's start tile at column 2, row 3, measured by
        // Manhattan distance.
        assertTrue(Math.abs(battle.enemies[0].tileX - 2) + Math.abs(battle.enemies[0].tileY - 3)
                < Math.abs(before[0] - 2) + Math.abs(before[1] - 3));
        for (Unit unit : battle.allies) {
            assertTrue(unit.canAct);
        }
    }

    @Test
    public void systemMenuCancelsSetsSoundSavesAndQuits() throws Exception {
        BattleScreen battle = battleAfter(1, 4);
        moveCursorTo(3, 3);
        press("SELECT");
        press("DOWN");
        press("SELECT");
        assertFalse(battle.actionMenuOpen);

        press("SELECT");
        press("DOWN", 2);
        press("SELECT");
        // The sound entry opens a dialog in which RIGHT switches the music off.
        assertTrue(battle.confirmDialog);
        press("RIGHT");
        assertFalse(game.player.musicOn);
        press("SELECT");
        assertFalse(battle.confirmDialog);

        press("DOWN");
        press("SELECT");
        assertEquals("存档完毕", game.pendingMessage);
        // Byte 0 of the saved record reads 0 now that the music is off.
        assertEquals(0, record()[0]);
        press("SELECT");
        press("SOFT1");
        assertFalse(battle.actionMenuOpen);

        press("SELECT");
        // UP from the first entry wraps to quit, which asks before leaving. The title then opens
        // on item 1 because a save exists.
        press("UP");
        press("SELECT");
        assertTrue(game.hasMessage);
        press("SOFT1");
        waitMainMenu();
        assertEquals(1, title().selected);
    }

    @Test
    public void victoryPaysGoldAndExperienceThenLeadsToTheNextChapter() {
        BattleScreen battle = battleAfter(1, 4);
        // With enemies[1] already down, killing enemies[0] from 1 hp ends the battle.
        battle.enemies[1].hp = 0;
        place(battle.enemies[0], 3, 3);
        battle.enemies[0].hp = 1;
        fixRolls(0);
        attackWith(battle.allies[0]);
        waitUntil("victory", () -> battle.phase == BattleScreen.PHASE_VICTORY);
        assertEquals("获得700金钱", battle.battleLog.elementAt(1));
        // The log's two entries count six each, so a value of 12 means the whole log is shown and
        // SELECT is accepted.
        waitUntil("the log", () -> battle.logRevealed == 12);
        press("SELECT");
        waitStory();
        assertEquals(700, game.player.gold);
        assertEquals(2, game.player.level);
        // Going from level 1 to 2 pays 9 of the 14 exp earned, leaving 5. maxHp follows the new
        // level, and the save moves on to chapter 2, row 1.
        assertEquals(14 - 9, game.player.exp);
        assertEquals(ScreenTransition.hpFor(2), game.player.maxHp);
        assertEquals(2, game.player.chapter);
        assertEquals(1, game.player.savedRow);
    }

    @Test
    public void defeatShowsGameOverThenTheTitle() {
        BattleScreen battle = battleAfter(1, 4);
        battle.allies[1].hp = 0;
        battle.allies[0].hp = 1;
        battle.enemies[1].hp = 0;
        place(battle.enemies[0], 3, 3);
        // The dead ally's tile opens the system menu, not an action menu.
        moveCursorTo(2, 2);
        press("SELECT");
        assertEquals(BattleScreen.ACTION_END_TURN, menuAction(0));
        // Ending the turn lets the adjacent enemy strike Peter's last hp.
        press("SELECT");
        waitUntil("defeat", () -> battle.phase == BattleScreen.PHASE_DEFEAT);
        assertEquals(0, battle.allies[0].hp);
        press("SELECT");
        waitMainMenu();
        assertTrue(game.battleOver);
    }

    @Test
    public void pausingHoldsTheBattleUntilConfirm() throws Exception {
        BattleScreen battle = battleAfter(1, 4);
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertTrue(battle.paused);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        // While paused, RIGHT is held back and the cursor stays on Peter's column 2. Only SELECT
        // lifts the pause, after which RIGHT moves the cursor to column 3.
        press("RIGHT");
        assertEquals(2, battle.cursor.tileX);
        assertTrue(battle.paused);
        press("SELECT");
        assertFalse(battle.paused);
        press("RIGHT");
        waitUntil("cursor", () -> battle.cursor.targetX == -1);
        assertEquals(3, battle.cursor.tileX);
    }
}
