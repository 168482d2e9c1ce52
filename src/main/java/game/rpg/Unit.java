/*
 * Represents one combatant on the battle map: its stats, its position in 24-pixel tiles and a
 * small animation state machine. update is called once per frame to advance the animation, apply
 * pending damage and slide toward a destination. Ending an attack or taking a hit calls back into
 * the battle screen through setPhase, damageTimer and damageDelta. draw picks a frame from the
 * unit's sprite strip using moveTable and spriteInfo.
 */
package game.rpg;

public class Unit
{
  BattleScreen battle;
  int tileX;
  int tileY;

  int pixelX = 0;
  int pixelY = 0;

  int targetX = -1;
  int targetY = -1;

  String unitName = "";
  int type;
  int hp = 100;
  int maxHp = 100;
  int attack;
  int defense;
  int attackRange = 1;
  int moveRange = 6;
  boolean canAct = true;
  boolean animated = true;

  static final byte STATE_IDLE = 0, STATE_ATTACK = 1, STATE_DAMAGED = 2, STATE_HURT = 3, STATE_DEAD = 4;
  byte state;

  /**
   * Updates left before the current sequence entry advances; every entry lasts four updates.
   */
  byte frameTicks;
  byte frameIndex;
  int damageTicks = 0;
  int frame = 0;

  /**
   * Indexed [type][state][step]. Entry 5 is the pose used when not animated, and a -1 in an attack
   * sequence marks the attack's end.
   */
  static final byte[][][] moveTable = new byte[][][]
  {
    {{0, 1, 2}, {0, 3, 4, 5, -1}, {6}, {0, 1, 2}, {-1}, {7}},
    {{0, 1, 2}, {0, 3, 4, 5, 6, -1}, {7}, {0, 1, 2}, {-1}, {8}},
    {{0, 1, 2}, {0, 3, 4, 5, -1}, {6}, {0, 1, 2}, {-1}, {7}},
    {{5, 4, 3}, {5, 2, 1, -1}, {0}, {5, 4, 3}, {-1}, {6}},
    {{5, 4, 3}, {5, 2, 1, -1}, {0}, {5, 4, 3}, {-1}, {6}},
    {{0, 1, 2}, {0, 3, 4, -1}, {5}, {0, 1, 2}, {-1}, {6}},
    {{0, 1, 2}, {0, 3, 4, -1}, {5}, {0, 1, 2}, {-1}, {6}},
    {{0, 1, 2}, {0, 3, 4, 5, 6, -1}, {7}, {0, 1, 2}, {-1}, {8}},
  };

  /**
   * Per type: frame width, frame height, then x and y offsets subtracted from the tile's pixel
   * position. Type 0 draws 45 by 35 frames 3 pixels left and 1 up.
   */
  static final int[][] spriteInfo = new int[][]
  {
    {45, 35, 3, 1},
    {31, 33, 2, 6},
    {38, 29, 3, 5},
    {33, 31, 0, 6},
    {33, 31, 0, 6},
    {33, 31, 10,  6},
    {33, 31, 10,  6},
    {31, 33, 5,  6},
  };

  public Unit(BattleScreen battle_, int type, String name, int hp, int attack, int defense, int moveRange, int tileX, int tileY)
  {
    battle = battle_;
    this.type = type;
    // Types 4 and 6 are folded into 3 and 5, whose table rows they match. Types 1, 2 and 7, after
    // folding, get attack range 2.
    if (this.type == 4)
      this.type = 3;
    if (this.type == 6)
      this.type = 5;
    this.unitName = name;
    this.hp = hp;
    this.maxHp = hp;
    this.attack = attack;
    this.defense = defense;
    this.moveRange = moveRange;
    this.tileX = tileX;
    this.tileY = tileY;

    pixelX = this.tileX*24;
    pixelY = this.tileY*24;

    if (this.type == 1 || this.type == 2 || this.type == 7)
      this.attackRange = 2;

    frameTicks = 4;
  }

  public void changeHp(int amount)
  {
    // Clamps to 0..maxHp but reports the requested amount: hp 5 hit for -12 ends at 0 with
    // damageDelta -12.
    hp += amount;

    if (hp <= 0)
    {
      hp = 0;
    }
    else if (hp > maxHp)
    {
      hp = maxHp;
    }

    battle.damageTimer = 1;
    battle.damageDelta = amount;
  }

  /**
   * Row comes first, and unlike planMove there is no bounds check.
   */
  public void setDestination(int y, int x)
  {
    targetX = x;
    targetY = y;
  }

  public void planMove(byte dir)
  {
    // Ignored while a move is pending. An axis that would leave the map keeps the current tile.
    if (targetX == -1)
    {
      targetX = tileX + GameConstants.dirX[dir];
      if (targetX < 0 || targetX == battle.mapCols)
      {
          targetX = tileX;
      }

      targetY = tileY + GameConstants.dirY[dir];
      if (targetY < 0 || targetY == battle.mapRows)
      {
          targetY = tileY;
      }
    }
  }

  public void setState(byte state)
  {
    this.state = state;
    // Restarts the sequence at its first entry. Entering STATE_DAMAGED also restarts the 20-update
    // countdown to the hit.
    frameTicks = 4;
    frameIndex = 0;
    if (this.state == STATE_DAMAGED)
      damageTicks = 0;
  }

  public void update()
  {
    if (frameTicks > 0)
    {
      // An entry is read on the first of its four updates, and a finished sequence loops back to
      // entry 0. An attack like {0, 3, 4, 5, -1} reaches -1 on update 17.
      if (frameTicks == 4)
        frame = moveTable[type][state][frameIndex];
      --frameTicks;
      if (frameTicks == 0 && frameIndex < moveTable[type][state].length-1)
      {
        frameIndex++;
        frameTicks = 4;
      }
      else if (frameTicks == 0)
      {
        frameIndex = 0;
        frameTicks = 4;
      }
    }

    // Reaching the -1 entry ends the attack: the unit goes idle and the battle moves to PHASE_DAMAGE.
    if (state == STATE_ATTACK && frame == -1)
    {
      // attack done
      setState(STATE_IDLE);
      frame = moveTable[type][STATE_IDLE][0];
      battle.setPhase(BattleScreen.PHASE_DAMAGE);
    }
    else if (state == STATE_DAMAGED)
    {
      ++damageTicks;

      // Damage lands once, at tick 20, and is at least 1. With attack 10 against defense 15, a
      // normal hit deals 1 and a critical hit deals 20-15 = 5.
      if (damageTicks == 20)
      {
        if (battle.criticalPending)
        {
          battle.criticalPending = false;
          // The pending critical flag is cleared so it doubles only this one hit.
          changeHp(-Math.max(1, battle.activeUnit.attack*2-defense));
        }
        else
        {
          changeHp(-Math.max(1, battle.activeUnit.attack-defense));
        }
      }
    }

    // Both axes move 12 pixels per update with no per-axis stop. The unit snaps onto the target
    // tile once both distances are covered, so a one-tile step takes two updates.
    if (targetX != -1)
    {
      pixelX += (targetX > tileX ? 1 : (targetX == tileX ? 0 : -1))*12;
      pixelY += (targetY > tileY ? 1 : (targetY == tileY ? 0 : -1))*12;

      if (Math.abs(pixelX - tileX*24) >= Math.abs((targetX-tileX)*24) && Math.abs(pixelY - tileY*24) >= Math.abs((targetY-tileY)*24))
      {
        tileX = targetX;
        tileY = targetY;
        pixelX = tileX*24;
        pixelY = tileY*24;
        targetX = -1;
        targetY = -1;
      }

      battle.centerCamera(pixelX, pixelY);
    }
  }

  public void draw()
  {
    // Units that are not animated always show their still pose from entry 5 of the table.
    if (!animated)
    {
      ScreenTransition.drawClipped(battle.game.bufferGraphics, battle.characterSprites[type], moveTable[type][5][0]*spriteInfo[type][0], 0, pixelX-spriteInfo[type][2]-battle.cameraX, pixelY-spriteInfo[type][3]-battle.cameraY, spriteInfo[type][0], spriteInfo[type][1]);
      return;
    }

    // STATE_DEAD has no case, so an animated dead unit is not drawn.
    switch(state)
    {
      case STATE_IDLE:
      case STATE_ATTACK:
      case STATE_HURT:
        ScreenTransition.drawClipped(battle.game.bufferGraphics, battle.characterSprites[type], frame*spriteInfo[type][0], 0, pixelX-spriteInfo[type][2]-battle.cameraX, pixelY-spriteInfo[type][3]-battle.cameraY, spriteInfo[type][0], spriteInfo[type][1]);
      break;
      case STATE_DAMAGED:
        // nextInt() % 2 is -1, 0 or 1, so a damaged unit jitters by up to a pixel each frame.
        ScreenTransition.drawClipped(battle.game.bufferGraphics, battle.characterSprites[type], frame*spriteInfo[type][0], 0, pixelX-spriteInfo[type][2]-battle.cameraX+battle.game.random.nextInt()%2, pixelY-spriteInfo[type][3]-battle.cameraY+battle.game.random.nextInt()%2, spriteInfo[type][0], spriteInfo[type][1]);
      break;
    }
  }
}
