/*
 * Runs the game loop on its own thread, turns key events into a bitmask, and drives whichever
 * screen object matches currentState. Each frame, run() either advances the slide-away intro or
 * the state machine. A screen returns its wanted next state from update, step or tick, and 1 means
 * no change. A request starts a covering wipe, switchState runs once the screen is covered, and
 * the wipe then uncovers over the new screen's drawing. All drawing goes to an off-screen buffer
 * that paint copies out, and shared helpers here draw frames, buttons, digits, dialogs and the
 * status panel for the screens.
 */
package game.rpg;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
  /**
   * Each key owns one bit of keyState, so several held keys can be tested together; this is the
   * highest bit, 1 << 19.
   */
  public static final int KEY_CLEAR_FLAG = 524288;
  
  public static final int KEY_DOWN = 16384;
  
  public static final int KEY_LEFT = 2048;
  
  public static final int KEY_FIRE = 4096;
  
  public static final int KEY_RIGHT = 8192;
  
  public static final int KEY_DIGIT_0 = 1;
  
  public static final int KEY_DIGIT_1 = 2;
  
  public static final int KEY_DIGIT_2 = 4;
  
  public static final int KEY_DIGIT_3 = 8;
  
  public static final int KEY_DIGIT_4 = 16;
  
  public static final int KEY_DIGIT_5 = 32;
  
  public static final int KEY_DIGIT_6 = 64;
  
  public static final int KEY_DIGIT_7 = 128;
  
  public static final int KEY_DIGIT_8 = 256;
  
  public static final int KEY_DIGIT_9 = 512;
  
  public static final int KEY_UP = 1024;
  
  public static final int KEY_HASH = 65536;
  
  public static final int KEY_STAR = 32768;
  
  /**
   * Of these values, switchState and run act on 2, 3, 4, 5, 8 and 9 in currentState; 1 in
   * nextState or transitionState means nothing is pending.
   */
  static final byte STATE_EXIT = 5;
  
  static final byte STATE_IDLE = 1;
  
  static final byte STATE_NONE = 0;
  
  static final byte STATE_SCENE = 4;
  
  static final byte STATE_STORY = 3;
  
  static final byte STATE_TITLE = 2;
  
  /**
   * keyCodeToFlag maps -8 to KEY_CLEAR_FLAG and maps the soft-key codes with either sign.
   */
  public static final int CLEAR_KEY_CODE = -8;
  
  public static final int SOFT_LEFT_CODE = 22;
  
  public static final int SOFT_RIGHT_CODE = 21;
  
  public static final int SOFT_LEFT_FLAG = 131072;
  
  public static final int SOFT_RIGHT_FLAG = 262144;
  
  public static final byte STATE_BATTLE = 8;
  
  public static final byte STATE_SUB_MENU = 3;
  
  public static final byte STATE_QUIT = 5;
  
  public static final byte STATE_DEFAULT = 0;
  
  public static final byte STATE_INTRO = 2;
  
  public static final byte STATE_FADE = 1;
  
  public static final byte STATE_SHOP = 9;
  
  public static final byte STATE_RESULT = 4;
  
  MidiPlayer midi;
  
  /**
   * Every frame is built here; paint only copies it, or slices it during the intro.
   */
  Image buffer;
  
  /**
   * 0 means no wipe, 1 means the wipe is covering the screen and 2 means it is uncovering it.
   */
  byte fadeState;
  
  /**
   * State to switch to once the covering wipe completes; 1 when none is pending.
   */
  byte transitionState;
  
  int scrollOffset;
  
  int spareValue;
  
  /**
   * Greater than 0 while the intro runs; startStage sets it to screenWidth and run counts it down
   * to 0.
   */
  int introOffset;
  
  /**
   * Static frame counter of the current wipe; drawTransition advances it and resets it between
   * phases.
   */
  static int transitionStep = 0;
  
  /**
   * Random strip heights of 1 to 20 whose sum reaches at least screenHeight; paint uses one strip
   * per entry.
   */
  int[] barHeights;
  
  boolean hasMessage;
  
  String pendingMessage;
  
  byte currentState;
  
  StoryScreen storyScreen;
  
  long tickCount;
  
  Screen currentScene;
  
  byte fadeAction;
  
  BattleScreen battleScreen;
  
  SaveData player;
  
  Graphics bufferGraphics;
  
  Image backgroundImage;
  
  Image frameImage;
  
  Image handImage;
  
  Image numberImage;
  
  Image dialogImage;
  
  boolean started;
  
  boolean running;
  
  /**
   * Written by key callbacks on the event thread and read by the game thread, which is why every
   * method touching it is synchronized.
   */
  public int keyState;
  
  public boolean paused;
  
  public String leftMessage;
  
  public String rightMessage;
  
  int stageNumber;
  
  MenuScreen titleScreen;
  
  /**
   * Next state returned by the active screen each frame; run starts a wipe when it is not 1.
   */
  byte nextState;
  
  public int selectedIndex;
  
  public int menuCursor;
  
  public int menuCount;
  
  nurturanceMID midlet;
  
  /**
   * lastKey and lastKeyTime let keyPressed drop a repeat of the same key within one tick.
   */
  public int lastKey;
  
  public long lastKeyTime;
  
  byte previousState;
  
  Random random;
  
  public int stageX;
  
  public int stageY;
  
  public int tickOffset;
  
  byte[] levelData;
  
  Thread gameThread;
  
  boolean dirty;
  
  boolean battleOver;
  
  int textStep;
  
  public GameCanvas(nurturanceMID midlet) {
    this.tickOffset = 0;
    this.leftMessage = "";
    this.rightMessage = "";
    this.running = true;
    this.hasMessage = false;
    this.pendingMessage = "";
    this.introOffset = 0;
    this.started = false;
    this.random = new Random(System.currentTimeMillis());
    // Full-screen mode hands the whole display to the 176 by 204 buffer the constructor sets up.
    setFullScreenMode(true);
    this.midlet = midlet;
    // The screen is 176 by 204.
    // Every screen draws into this off-screen buffer first.
    GameConstants.screenWidth = 176;
    GameConstants.screenHeight = 204;
    this.buffer = Image.createImage(GameConstants.screenWidth, GameConstants.screenHeight);
    this.bufferGraphics = this.buffer.getGraphics();
    try {
      this.frameImage = Image.createImage("/res/frame1.png");
      this.handImage = Image.createImage("/res/hand.png");
      this.backgroundImage = Image.createImage("/res/imgbg.png");
      this.numberImage = Image.createImage("/res/nums.png");
      this.dialogImage = Image.createImage("/res/dialogFrame.png");
    } catch (Exception exception) {
      exception.printStackTrace();
    } 
    // player is created before midi because MidiPlayer.playTrack reads musicOn through this
    // canvas.
    this.player = new SaveData(this);
    this.midi = new MidiPlayer(this);
    // currentState is still 0 here, so the release switch does nothing; the title screen is built
    // and currentState becomes 2.
    switchState((byte)2);
    this.bufferGraphics.setFont(GameConstants.menuFont);
  }
  
  /**
   * A soft key counts only while the label on its side is not the empty literal; checkKey is
   * passed on to clear the bit once used.
   */
  public boolean consumeSoftKey(int key, boolean checkKey) {
    if (key == SOFT_RIGHT_FLAG && this.rightMessage != "" || key == SOFT_LEFT_FLAG && this.leftMessage != "")
      if (consumeKeyFlag(key, checkKey))
        return true;  
    return false;
  }
  
  /**
   * Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, so the labels sit in the bottom corners, 1
   * pixel in from the edges.
   */
  public void drawMessages() {
    if (this.leftMessage != "")
      ScreenTransition.drawOutlinedText(this.bufferGraphics, 0, 16777164, this.leftMessage, 1, GameConstants.screenHeight - 1, 36);
    if (this.rightMessage != "")
      ScreenTransition.drawOutlinedText(this.bufferGraphics, 0, 16777164, this.rightMessage, GameConstants.screenWidth - 1, GameConstants.screenHeight - 1, 40);
  }
  
  public void setMessages(String left, String right) {
    this.leftMessage = right;
    this.rightMessage = left;
  }
  
  /**
   * Stops music, starts track 1 and sets introOffset so run begins the intro slide on the next
   * tick.
   */
  public void startStage(int stage) {
    this.midi.stopAll();
    this.midi.playTrack((byte)1);
    this.introOffset = GameConstants.screenWidth;
    this.stageNumber = stage;
    int[] indexStore = new int[GameConstants.screenHeight / 2];
    int total = 0;
    int count = 0;
    // Heights are added until they cover the screen; for example 20, 15 and so on stop at the
    // first total of 204 or more, and count is the number of strips.
    while (total < GameConstants.screenHeight) {
      // Gives a height from 1 to 20.
      indexStore[count] = Math.abs(this.random.nextInt()) % 20 + 1;
      total += indexStore[count];
      count++;
    } 
    this.barHeights = new int[count];
    for (int i = 0; i < count; i++)
      this.barHeights[i] = indexStore[i]; 
  }
  
  /**
   * First releases the screen of the state being left, then builds or reuses the screen of the new
   * one.
   */
  private void switchState(byte newState) {
    switch (this.currentState) {
      case 2:
        // The title screen is told to leave but is not nulled, so returning to state 2 reuses it.
        this.titleScreen.enter(true, -1);
        break;
      case 3:
        this.storyScreen.dispose();
        this.storyScreen = null;
        break;
      case 4:
        this.currentScene.release();
        this.currentScene = null;
        break;
      case 8:
        this.battleScreen.dispose();
        this.battleScreen = null;
        break;
      case 9:
        this.currentScene.release();
        this.currentScene = null;
        break;
    } 
    switch (newState) {
      case 2:
        if (this.titleScreen == null) {
          this.titleScreen = new MenuScreen(this);
        } else {
          // Returning to the title reuses the existing screen and puts it back on the main menu.
          this.titleScreen.setState(MenuScreen.MAIN_MENU);
        } 
        break;
      case 3:
        if (this.storyScreen == null)
          this.storyScreen = new StoryScreen(this); 
        break;
      // State 4 builds nothing here; run updates currentScene only when it is non-null.
      case 4:
        break;
      case 5:
        // Ends the loop in run, which then calls midlet.exitApp.
        this.running = false;
        break;
      case 8:
        if (this.battleScreen == null)
          this.battleScreen = new BattleScreen(this); 
        break;
      case 9:
        // States 9 and 4 share currentScene; this one is built from the current stageY and stageX.
        if (this.currentScene == null)
          this.currentScene = new MercenaryHireScreen(this, this.stageY, this.stageX); 
        break;
    } 
    // nextState is reset to 1 so run does not start another wipe on the frame after the switch.
    this.previousState = this.currentState;
    this.currentState = newState;
    this.nextState = 1;
  }
  
  /**
   * Succeeds only when every bit of flag is held. With checkKey those bits are cleared, so one
   * press is handled once.
   */
  public synchronized boolean consumeKeyFlag(int flag, boolean checkKey) {
    if ((this.keyState & flag) == flag) {
      if (checkKey)
        this.keyState &= ~flag; 
      return true;
    } 
    return false;
  }
  
  /**
   * Tiles backgroundImage over the area, clipping each tile at the right and bottom edges.
   */
  public void tileBackground(Graphics graphics, int x, int y, int width, int height) {
    int tileWidth = this.backgroundImage.getWidth();
    int tileHeight = this.backgroundImage.getHeight();
    // The loops use <=, so the last column is clipped to what is left; with width 170 and 32-pixel
    // tiles the tile at offset 160 is drawn 10 wide.
    for (int offsetX = 0; offsetX <= width; offsetX += tileWidth) {
      for (int offsetY = 0; offsetY <= height; offsetY += tileHeight)
        ScreenTransition.drawClipped(graphics, this.backgroundImage, 0, 0, x + offsetX, y + offsetY, (tileWidth > width - offsetX) ? (width - offsetX) : tileWidth, (tileHeight > height - offsetY) ? (height - offsetY) : tileHeight); 
    } 
  }
  
  // Maps a key code to its bit in keyState; unlisted codes fall back to game actions
  private int keyCodeToFlag(int keyCode) {
    boolean done = true;
    int result = 0;
    switch (keyCode) {
      case -22:
      case 22:
        result = SOFT_LEFT_FLAG;
        break;
      case -21:
      case 21:
        result = SOFT_RIGHT_FLAG;
        break;
      case -8:
        result = KEY_CLEAR_FLAG;
        break;
      case 35:
        result = KEY_HASH;
        break;
      case 42:
        result = KEY_STAR;
        break;
      case 48:
        result = KEY_DIGIT_0;
        break;
      case 49:
        result = KEY_DIGIT_1;
        break;
      case 50:
        result = KEY_DIGIT_2;
        break;
      case 51:
        result = KEY_DIGIT_3;
        break;
      case 52:
        result = KEY_DIGIT_4;
        break;
      case 53:
        result = KEY_DIGIT_5;
        break;
      case 54:
        result = KEY_DIGIT_6;
        break;
      case 55:
        result = KEY_DIGIT_7;
        break;
      case 56:
        result = KEY_DIGIT_8;
        break;
      case 57:
        result = KEY_DIGIT_9;
        break;
      default:
        done = false;
        break;
    } 
    // Game actions 1, 2, 5, 6 and 8 are Canvas UP, LEFT, RIGHT, DOWN and FIRE; other keys map to 0
    // and add no bit.
    if (!done)
      switch (getGameAction(keyCode)) {
        case 1:
          result = KEY_UP;
          break;
        case 5:
          result = KEY_RIGHT;
          break;
        case 6:
          result = KEY_DOWN;
          break;
        case 2:
          result = KEY_LEFT;
          break;
        case 8:
          result = KEY_FIRE;
          break;
        case 0:
        case 3:
        case 4:
        case 7:
        default:
          result = 0;
          break;
      }  
    return result;
  }
  
  /**
   * While the canvas is hidden, run skips ticks because midlet.paused is set; clearing input keeps
   * keys from staying held, and the active screen is told to pause.
   */
  public void hideNotify() {
    this.midlet.paused = true;
    resetInput();
    this.midi.stopAll();
    if (this.currentState == 3) {
      this.storyScreen.setMenuOpen(true);
    } else if (this.currentState == 4 && this.currentScene != null) {
      this.currentScene.setActive(true);
    } else if (this.currentState == 8 && this.battleScreen != null) {
      this.battleScreen.setPaused(true);
    } 
  }
  
  /**
   * A press of the same key within the same tick is dropped: a press at tick 40 records 40, a
   * second press at tick 40 is ignored and one at tick 41 is accepted.
   */
  public synchronized void keyPressed(int keyCode) {
    int keyFlag = keyCodeToFlag(keyCode);
    if (this.tickCount - this.lastKeyTime < 1L && keyFlag == this.lastKey)
      return; 
    this.keyState |= keyFlag;
    this.lastKey = keyFlag;
    this.lastKeyTime = this.tickCount;
  }
  
  /**
   * Clears the key's bit even if consumeKeyFlag already cleared it.
   */
  public synchronized void keyReleased(int keyCode) {
    this.keyState &= ~keyCodeToFlag(keyCode);
  }
  
  public String getLabel(int stage) {
    return null;
  }
  
  public void paint(Graphics graphics) {
    // During the intro the screen is black, and from introOffset 10 down only the centred text is
    // drawn.
    if (this.introOffset > 0) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
      if (this.introOffset - 10 <= 0) {
        graphics.setColor(16777215);
        graphics.drawString("正在加载......", GameConstants.screenWidth / 2, GameConstants.screenHeight / 2, 17);
      } else {
        // Horizontal strips slide in alternately from the left and the right
        int sourceY = 0;
        for (int bar = 0; bar < this.barHeights.length; bar++) {
          // At introOffset 176 even strips sit at x -4 and odd strips at x 4; as introOffset falls
          // to 11 they reach -169 and 169, pulling the buffer apart sideways.
          ScreenTransition.drawClipped(graphics, this.buffer, 0, sourceY, (bar % 2 == 0) ? (this.introOffset - 4 - GameConstants.screenWidth) : (GameConstants.screenWidth - this.introOffset + 4), sourceY, GameConstants.screenWidth, this.barHeights[bar]);
          sourceY += this.barHeights[bar];
        } 
      } 
    } else {
      graphics.drawImage(this.buffer, 0, 0, 20);
    } 
  }
  
  // Wipe drawn over the buffer: fadeState 1 covers the screen, fadeState 2 uncovers it
  public void drawTransition(byte transitionType) {
    int screenWidth = GameConstants.screenWidth;
    this.bufferGraphics.setColor(0);
    if (this.fadeState == 1) {
      switch (transitionType) {
        // Columns are 22 wide (176 / 8), and column c starts growing 2 pixels a step once
        // transitionStep passes c, capped at 22. The phase ends once (step - 8) * 16 > 176, that
        // is at step 20, and uncovering then starts from step 11.
        case 0: {
          int segments = 8;
          for (int column = 0; column < segments; column++) {
            int offset = (transitionStep - column) * 2;
            if (offset < 0)
              offset = 0; 
            if (offset > screenWidth / segments) {
              offset = screenWidth / segments;
              if (offset * segments < screenWidth)
                offset += 2; 
            } 
            this.bufferGraphics.fillRect(column * screenWidth / segments, 0, offset, GameConstants.screenHeight);
          } 
          if ((transitionStep - segments) * 2 * segments > screenWidth) {
            transitionStep = screenWidth / (2 * segments);
            this.fadeState = 2;
            // The centred text is skipped when the pending state is 5, the exit.
            if (this.transitionState != 5) {
              this.bufferGraphics.setColor(16777215);
              this.bufferGraphics.drawString("正在加载......", GameConstants.screenWidth / 2, GameConstants.screenHeight / 2, 17);
            } 
          } 
          break;
        }
        case 1: {
          int screenHeight = GameConstants.screenHeight;
          // Cells are 16 pixels (176 / 11); in column c a square grows by 2 pixels a step in every
          // cell from top to bottom, clipped at row 204. The phase ends when (step - 11) * 22 >
          // 204, first true at step 21.
          int segments = 11;
          this.bufferGraphics.setColor(0);
          for (int column = 0; column < segments; column++) {
            int offset = (transitionStep - column) * 2;
            if (offset < 0)
              offset = 0; 
            if (offset > screenWidth / segments) {
              offset = screenWidth / segments;
              if (offset * segments < screenWidth)
                offset += 2; 
            } 
            for (int rowY = 0; rowY <= screenHeight; rowY += screenWidth / segments) {
              int size = (rowY + offset > screenHeight) ? (screenHeight - rowY) : offset;
              this.bufferGraphics.fillRect(column * screenWidth / segments, rowY, offset, size);
            } 
          } 
          if ((transitionStep - segments) * 2 * segments > screenHeight) {
            transitionStep = 0;
            this.fadeState = 2;
            if (this.transitionState != 5) {
              this.bufferGraphics.setColor(16777215);
              this.bufferGraphics.drawString("正在加载......", GameConstants.screenWidth / 2, GameConstants.screenHeight / 2, 17);
            } 
          } 
          break;
        }
      } 
      transitionStep++;
    } else if (this.fadeState == 2) {
      switch (transitionType) {
        case 0: {
          int segments = 8;
          for (int column = 0; column < segments; column++) {
            // Uncovering counts transitionStep down from 11, shrinking each column's black strip
            // toward its right edge; it finishes once step + 8 < 0, at step -9.
            int offset = (transitionStep + column) * 2;
            if (offset < 0)
              offset = 0; 
            if (offset > screenWidth / segments) {
              offset = screenWidth / segments;
              if (offset * segments < screenWidth)
                offset += 2; 
            } 
            this.bufferGraphics.fillRect((column + 1) * screenWidth / segments - offset, 0, offset, GameConstants.screenHeight);
          } 
          if (transitionStep + segments < 0) {
            transitionStep = 0;
            this.fadeState = 0;
          } 
          transitionStep--;
          break;
        }
        case 1: {
          int screenHeight = GameConstants.screenHeight;
          int segments = 11;
          this.bufferGraphics.setColor(0);
          // Paints each 16-pixel cell except a growing top-left square of offset by size, so the
          // new screen shows through squares that grow until the cells are clear.
          for (int column = 0; column < segments; column++) {
            int offset = (transitionStep - column) * 2;
            if (offset < 0)
              offset = 0; 
            if (offset > screenWidth / segments) {
              offset = screenWidth / segments;
              if (offset * segments < screenWidth)
                offset += 2; 
            } 
            for (int rowY = 0; rowY <= screenHeight; rowY += screenWidth / segments) {
              int size = (rowY + offset > screenHeight) ? (screenHeight - rowY) : offset;
              this.bufferGraphics.fillRect(column * screenWidth / segments + offset, rowY, screenWidth / segments - offset, screenWidth / segments);
              this.bufferGraphics.fillRect(column * screenWidth / segments, rowY + size, screenWidth / segments, screenWidth / segments - size);
            } 
          } 
          // Same end test as the covering phase: at step 21 the wipe clears fadeState to 0.
          if ((transitionStep - segments) * 2 * segments > screenHeight) {
            transitionStep = 0;
            this.fadeState = 0;
          } 
          transitionStep++;
          break;
        }
      } 
    } 
  }
  
  /**
   * Nested outlines and fills form the border; the four 8 by 9 corner pieces come from the
   * quadrants of frameImage.
   */
  public void drawFrame(Graphics graphics, int x, int y, int width, int height) {
    graphics.setColor(0);
    graphics.drawRect(x, y + 1, width - 1, height - 3);
    graphics.setColor(16774400);
    graphics.drawRect(x + 1, y + 2, width - 5, height - 7);
    graphics.setColor(16297984);
    graphics.drawRect(x + 2, y + 3, width - 5, height - 7);
    graphics.setColor(16271360);
    graphics.drawRect(x + 3, y + 4, width - 5, height - 7);
    graphics.setColor(16291888);
    graphics.fillRect(x + 4, y + 5, width - 8, height - 10);
    graphics.setColor(48);
    graphics.fillRect(x + 7, y + 8, width - 14, height - 16);
    graphics.setColor(3190792);
    graphics.fillRect(x + 8, y + 9, width - 15, height - 17);
    ScreenTransition.drawClipped(graphics, this.frameImage, 0, 0, x, y, 8, 9);
    ScreenTransition.drawClipped(graphics, this.frameImage, 8, 0, x + width - 8, y, 8, 9);
    ScreenTransition.drawClipped(graphics, this.frameImage, 0, 9, x, y + height - 9, 8, 9);
    ScreenTransition.drawClipped(graphics, this.frameImage, 8, 9, x + width - 8, y + height - 9, 8, 9);
  }
  
  /**
   * The interior is filled first so the frame drawn afterwards overlaps its edges.
   */
  public void fillFrame(Graphics graphics, int x, int y, int width, int height, int fillColor) {
    graphics.setColor(fillColor);
    graphics.fillRect(x + 1, y + 1, width - 3, height - 3);
    drawFrame(graphics, x, y, width, height);
  }
  
  /**
   * Tiles the interior with backgroundImage instead of a flat colour; frameType is not read.
   */
  public void drawTexturedFrame(Graphics graphics, int x, int y, int width, int height, byte frameType) {
    tileBackground(graphics, x + 1, y + 1, width - 3, height - 3);
    drawFrame(graphics, x, y, width, height);
  }
  
  /**
   * Like drawFrame, but with thicker bars and 16 by 14 corner pieces from frameImage.
   */
  public void drawButtonFrame(Graphics graphics, int x, int y, int width, int height) {
    graphics.setColor(2566202);
    graphics.drawLine(x + 1, y + 1, x + width - 3, y + 1);
    graphics.setColor(5390848);
    graphics.fillRect(x + 1, y + 2, width - 2, 2);
    graphics.fillRect(x + 2, y + height - 3, width - 4, 3);
    graphics.fillRect(x, y + 2, 3, height - 4);
    graphics.fillRect(x + width - 3, y + 2, 3, height - 4);
    graphics.setColor(13542400);
    graphics.drawLine(x + 1, y + 2, x + width - 1, y + 2);
    graphics.drawLine(x + 1, y + height - 2, x + width - 2, y + height - 2);
    graphics.drawLine(x + 1, y + 1, x + 1, y + height - 2);
    graphics.drawLine(x + width - 2, y + 1, x + width - 2, y + height - 3);
    ScreenTransition.drawClipped(graphics, this.frameImage, 0, 0, x, y, 16, 14);
    ScreenTransition.drawClipped(graphics, this.frameImage, 16, 0, x + width - 16, y, 16, 14);
    ScreenTransition.drawClipped(graphics, this.frameImage, 0, 14, x, y + height - 14, 16, 14);
    ScreenTransition.drawClipped(graphics, this.frameImage, 16, 14, x + width - 16, y + height - 14, 16, 14);
  }
  
  public void drawColoredButton(Graphics graphics, int x, int y, int width, int height, int fillColor) {
    graphics.setColor(fillColor);
    graphics.fillRect(x + 1, y + 1, width - 3, height - 3);
    drawButtonFrame(graphics, x, y, width, height);
  }
  
  public void drawTexturedButton(Graphics graphics, int x, int y, int width, int height, byte frameType) {
    tileBackground(graphics, x + 1, y + 1, width - 3, height - 3);
    drawButtonFrame(graphics, x, y, width, height);
  }
  
  public void drawDialog(String text, int maxWidth) {
    // framePadding[2] and [3] come off the width and [0] and [1] are added to the height, so they act
    // as left, right, top and bottom padding.
    int contentWidth = maxWidth - GameConstants.framePadding[2] - GameConstants.framePadding[3];
    // Height is wrapped line count times fontHeight plus top and bottom padding, so three lines
    // give 3 * fontHeight plus framePadding[0] and framePadding[1].
    int totalHeight = GameConstants.fontHeight * ScreenTransition.wrapText(text, GameConstants.menuFont, contentWidth, ",!. ").size() + GameConstants.framePadding[0] + GameConstants.framePadding[1];
    // Subtraction binds tighter than >>, so with run's maxWidth of 132 the box starts at x (176 -
    // 132) / 2 = 22, centred both ways.
    fillFrame(this.bufferGraphics, GameConstants.screenWidth - maxWidth >> 1, GameConstants.screenHeight - totalHeight >> 1, maxWidth, totalHeight, GameConstants.highlightColors[0]);
    ScreenTransition.drawWrappedText(this.bufferGraphics, text, GameConstants.screenWidth / 2, (GameConstants.screenHeight - totalHeight) / 2 + GameConstants.framePadding[0], contentWidth, 17, 16777215);
  }
  
  public void drawPlaceholder(int reserved1, int reserved2, int reserved3) {}
  
  // Draws value right-aligned in a field of the given number of 8-pixel digits
  public void drawNumber(int startX, int posY, int value, int digits) {
    int digitPos = digits - 1;
    int remaining = value;
    drawDigit(startX + digitPos * 8, posY, remaining % 10);
    while (remaining / 10 > 0) {
      remaining /= 10;
      digitPos--;
      drawDigit(startX + digitPos * 8, posY, remaining % 10);
    } 
  }
  
  /**
   * numberImage is a strip of 8 by 8 cells, and digit selects the cell at x = 8 * digit.
   */
  public void drawDigit(int posX, int posY, int digit) {
    ScreenTransition.drawClipped(this.bufferGraphics, this.numberImage, 8 * digit, 0, posX, posY, 8, 8);
  }
  
  public void drawStatusPanel() {
    drawTexturedFrame(this.bufferGraphics, 0, 0, GameConstants.screenWidth, 90, (byte)0);
    this.bufferGraphics.setColor(5390848);
    this.bufferGraphics.fillRect(53, 2, 3, 61);
    this.bufferGraphics.fillRect(3, 61, 170, 3);
    this.bufferGraphics.setColor(13542400);
    this.bufferGraphics.drawLine(54, 2, 54, 61);
    this.bufferGraphics.drawLine(2, 62, 173, 62);
    this.bufferGraphics.setColor(0);
    this.bufferGraphics.drawLine(3, 45, 52, 45);
    this.bufferGraphics.setColor(16777215);
    this.bufferGraphics.fillRect(3, 46, 50, 15);
    this.bufferGraphics.setColor(0);
    this.bufferGraphics.drawString(this.player.playerName, 28, 54 - GameConstants.fontHeight / 2, 17);
    ScreenTransition.drawOutlinedText(this.bufferGraphics, 16777215, 0, "等级", 59, 6, 20);
    ScreenTransition.drawOutlinedText(this.bufferGraphics, 15747072, 0, "" + this.player.level, 91, 7, 20);
    ScreenTransition.drawOutlinedText(this.bufferGraphics, 14336322, 0, "体力", 59, 25, 20);
    ScreenTransition.drawOutlinedText(this.bufferGraphics, 14336322, 0, "攻", 59, 43, 20);
    ScreenTransition.drawOutlinedText(this.bufferGraphics, 14336322, 0, "防", 111, 43, 20);
    ScreenTransition.drawOutlinedText(this.bufferGraphics, 14336322, 0, "经验值", 10, 69, 20);
    ScreenTransition.drawOutlinedText(this.bufferGraphics, 14336322, 0, "金钱", 95, 69, 20);
    int hpX = 91;
    int hpY = 26;
    // hp fills x 91 to 114, glyph cell 10 goes at 115 and maxHp at 123 to 146.
    drawNumber(hpX, hpY, this.player.hp, 3);
    drawDigit(hpX + 24, hpY, 10);
    drawNumber(hpX + 32, hpY, this.player.maxHp, 3);
    drawNumber(79, 46, this.player.attack, 3);
    drawNumber(130, 46, this.player.defense, 3);
    drawNumber(50, 72, this.player.exp, 5);
    drawNumber(132, 72, this.player.gold, 5);
  }
  
  /**
   * Synchronized because the key callbacks change the same fields on another thread.
   */
  public synchronized void resetInput() {
    this.keyState = 0;
    this.lastKey = 0;
    this.lastKeyTime = 0L;
  }
  
  public void run() {
    long startTime = System.currentTimeMillis();
    while (this.running) {
      try {
        // Paused frames skip the tick, drawing and the sleep.
        if (this.midlet.paused)
          continue; 
        this.tickCount++;
        if (this.introOffset > 0) {
          // The intro speeds up as it goes: at introOffset 176 it moves 2, at 140 it moves 8, and
          // from 128 down it moves the cap of 10.
          int offsetStep = (GameConstants.screenWidth - this.introOffset) / 6 + 2;
          if (offsetStep > 10)
            offsetStep = 10; 
          this.introOffset -= offsetStep;
          if (this.introOffset <= 0) {
            this.introOffset = 0;
            // When the intro ends, the state held in nextState is entered directly, without a
            // wipe.
            switchState(this.nextState);
            this.nextState = 1;
            continue;
          } 
        } else {
          // Once the screen is covered the pending state is entered, and the new screen draws this
          // frame under the uncovering wipe; a fresh request from a screen starts a covering wipe.
          if (this.fadeState == 2 && this.transitionState != 1) {
            switchState(this.transitionState);
            this.transitionState = 1;
          } else if (this.fadeState == 0 && this.nextState != 1) {
            this.transitionState = this.nextState;
            this.fadeState = 1;
          } 
          try {
            if (this.currentState == 2) {
              // The title screen is not updated while a switch to state 2 is pending.
              if (this.titleScreen != null && this.transitionState != 2)
                this.nextState = this.titleScreen.update(); 
            } else if (this.currentState == 3) {
              if (this.storyScreen != null)
                this.nextState = this.storyScreen.step(); 
            } else if (this.currentState == 4 || this.currentState == 9) {
              if (this.currentScene != null)
                this.nextState = this.currentScene.update(); 
            } else if (this.currentState == 8 && 
              this.battleScreen != null) {
              this.nextState = this.battleScreen.tick();
            } 
          } catch (Exception exception) {
            exception.printStackTrace();
          } 
          if (this.hasMessage && this.fadeState == 0)
            drawDialog(this.pendingMessage, GameConstants.screenWidth * 3 / 4); 
          drawMessages();
          // The wipe is drawn last so it covers the screen, its labels and any dialog.
          if (this.fadeState > 0)
            drawTransition((byte)1);
        } 
        repaint();
        // serviceRepaints waits for the pending paint, so the buffer is copied before the next
        // frame draws into it.
        serviceRepaints();
        long endTime = System.currentTimeMillis();
        // Keep roughly 50 ms per frame
        try {
          // Keeps frames near 50 ms: a frame that took 30 ms sleeps 20 ms, and a slower one only
          // yields.
          if (endTime - startTime < 50L) {
            Thread.sleep(50L - (endTime - startTime));
          } else {
            Thread.yield();
          } 
        } catch (Exception exception) {
          exception.printStackTrace();
        } 
        startTime = System.currentTimeMillis();
      } catch (Exception exception) {
        exception.printStackTrace();
      } 
    } 
    this.midlet.exitApp();
  }
  
  /**
   * Lets run resume ticking after hideNotify paused it.
   */
  public void showNotify() {
    this.midlet.paused = false;
  }
  
  public void startThread() {
    this.gameThread = new Thread(this);
    this.gameThread.start();
  }
  
  public void stopThread() {
    this.gameThread = null;
  }
  
  /**
   * Vibrates only when sfxOn is set; any error from the display is ignored.
   */
  public void vibrate(int duration) {
    if (this.player.sfxOn)
      try {
        Display.getDisplay(this.midlet).vibrate(duration);
      } catch (Exception exception) {} 
  }
}
