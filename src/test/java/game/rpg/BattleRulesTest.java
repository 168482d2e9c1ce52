/*
 * Checks battle rules by calling BattleScreen and Unit methods directly on the first battle, with
 * the game loop paused so only the test changes state. Each test sets fields such as the grid, hp,
 * phase or keyState. It then calls one method, such as spreadMoveRange, findPath or update, and
 * compares the result with hand-worked numbers.
 */
package game.rpg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/** Movement, damage, the end of a battle and the level-up, on the first battle's own units and map. */
public class BattleRulesTest extends GameHarness {

    /** Walks into the first battle, then idles the loop so the test drives the battle itself. */
    BattleScreen idleBattle() throws InterruptedException {
        BattleScreen battle = battleAfter(1, 4);
        // The sleep gives the game thread time to reach its idle before the test starts writing to
        // the battle's fields.
        midlet.paused = true;
        Thread.sleep(200);
        return battle;
    }

    @Test
    public void moveRangePaysTerrainCostsStopsAtTheEdgeAndPathsFollowIt() throws Exception {
        BattleScreen battle = idleBattle();
        // Row 0 starts with tiles 6 (cost 3) and 2 (cost 2), row 1 with tile 1 (cost 1).
        byte[][] grid = battle.moveGrid;
        // The grid is indexed [row][column] and holds the move points left on arrival. The origin
        // keeps all 3 although its own tile costs 3, so only entering a tile is paid for.
        battle.spreadMoveRange(grid, 0, 0, 3, -1);
        assertArrayEquals(new byte[]{3, 1, 0}, new byte[]{grid[0][0], grid[0][1], grid[0][2]});
        assertArrayEquals(new byte[]{2, 0}, new byte[]{grid[1][0], grid[1][1]});
        assertEquals(1, grid[2][0]);
        assertEquals(0, grid[3][0]);

        // Path cells are {row, column} pairs from the start to the target inclusive, so two steps
        // give three cells.
        Vector path = battle.findPath(0, 0, 2, 0);
        assertEquals(3, path.size());
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(new short[]{(short) i, 0}, (short[]) path.elementAt(i));
        }

        // On a map wider than it is tall a path still ends in the last column.
        battle.mapTiles = new int[][]{{1, 1, 1}, {1, 1, 1}};
        battle.mapRows = 2;
        battle.mapCols = 3;
        battle.moveGrid = new byte[2][3];
        battle.spreadMoveRange(battle.moveGrid, 0, 0, 4, -1);
        // Three cost-1 steps give four cells counting the start. Column 2 is no valid row index
        // here, so swapped row and column bounds would fail this case.
        path = battle.findPath(0, 0, 1, 2);
        assertEquals(4, path.size());
        assertArrayEquals(new short[]{1, 2}, (short[]) path.lastElement());
    }

    @Test
    public void damageIsAtLeastOneAndACriticalDoublesTheAttack() throws Exception {
        BattleScreen battle = idleBattle();
        Unit enemy = battle.enemies[0];
        Unit peter = battle.allies[0];
        battle.activeUnit = enemy;
        enemy.attack = 5;
        // On a normal hit, attack 5 against Peter's defense falls to the floor of 1. On a
        // critical, the attack doubles to 10 before his defense is taken off.
        int[] expected = {1, 2 * 5 - peter.defense};
        for (int critical = 0; critical < 2; critical++) {
            battle.criticalPending = critical == 1;
            peter.hp = peter.maxHp;
            peter.setState(Unit.STATE_DAMAGED);
            // The hp change lands while the damaged state plays out, and 25 updates run it to its
            // end.
            for (int tick = 0; tick < 25; tick++) {
                peter.update();
            }
            assertEquals(peter.maxHp - expected[critical], peter.hp);
        }
        peter.changeHp(-100);
        assertEquals(0, peter.hp);
    }

    @Test
    public void aBattleWithNobodyLeftIsWon() throws Exception {
        BattleScreen battle = idleBattle();
        for (Unit unit : battle.allies) {
            unit.hp = 0;
        }
        for (Unit unit : battle.enemies) {
            unit.hp = 0;
        }
        battle.target = battle.enemies[0];
        // Puts the battle mid-way through a hit on enemies[0] so that update checks for the end of
        // the battle. With both sides empty, the outcome is victory rather than defeat.
        battle.damageTimer = 11;
        battle.update();
        assertEquals(BattleScreen.PHASE_VICTORY, battle.phase);
    }

    @Test
    public void aVictoryRaisesAtMostOneLevelAndOnlyFromTheThreshold() throws Exception {
        BattleScreen battle = idleBattle();
        // Each case is {level, exp, level after, exp after}, and the win gives 14 exp. 12 + 14 =
        // 26 stays under level 2's threshold. 50 + 14 = 64 pays level 1's 9 and stops at level 2
        // with 55, although 55 is still above 9.
        int[][] cases = {{2, 12, 2, 26}, {1, 50, 2, 55}};
        for (int[] each : cases) {
            game.player.level = each[0];
            game.player.exp = each[1];
            battle.setPhase(BattleScreen.PHASE_VICTORY);
            battle.logRevealed = battle.battleLog.size() * 6;
            game.keyState = GameCanvas.KEY_FIRE;
            // 3 is the story state that the battle hands over to after a win.
            assertEquals(3, battle.update());
            assertEquals(each[2], game.player.level);
            assertEquals(each[3], game.player.exp);
        }
    }
}
