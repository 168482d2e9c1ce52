/*
 * Runs the mercenary shop: each update draws the frame and then handles one key press, returning 1
 * to stay and 3 on the exit paths. Phase 0 is a two-item menu (hire or exit), and phase 1 is a
 * scrolling three-row list built from the player's available slots. Picking a row in phase 1 only
 * posts a pending message through the game. The gold deduction and hired flag are written on the
 * next confirm, while that message is showing. Player gold, the hired and available arrays, and
 * the softkey labels are all shared with GameCanvas.
 */
package game.rpg;

import javax.microedition.lcdui.Image;

// 雇佣兵招募界面
public class MercenaryHireScreen implements Screen {
    /**
     * 0 for the hire/exit menu, 1 for the mercenary list.
     */
    int phase;
    /**
     * Index of the first list row shown; the list window is three rows tall.
     */
    int scrollOffset;
    Image arrowImage;
    Image shopImage;
    Image mercenaryImage;
    /**
     * Maps each list row to one of the six player slots, which index the stats, names and hired
     * arrays.
     */
    int[] mercenaryIndices;
    boolean[] hiredFlags;
    GameCanvas game;
    /**
     * Menu item in phase 0, list row in phase 1.
     */
    int selection;
    String welcomeText = "欢迎，您可以雇佣";
    int index;

    public MercenaryHireScreen(GameCanvas game, int x, int y) {
        this.game = game;
        // A failed load is swallowed, so that image and any loaded after it stay null.
        try {
            shopImage = Image.createImage("/res/shop.png");
            mercenaryImage = Image.createImage("/res/lansquenet.png");
            arrowImage = Image.createImage("/res/arrow.png");
        }
        catch(Exception e) {
        }
        initHireList();
    }
    /**
     * Drops the two large images and requests a collection; arrowImage is kept.
     */
    public void release() {
        mercenaryImage = null;
        shopImage = null;
        System.gc();
    }
    /**
     * At most one key is acted on per call because the branches form an else-if chain. While a
     * message is showing, no menu or list key is read.
     */
    private byte handleInput() {
        if(game.hasMessage) {
            if(game.consumeKeyFlag(GameCanvas.SOFT_LEFT_FLAG, true)
                    || game.consumeKeyFlag(GameCanvas.KEY_FIRE, true)
                    || game.consumeKeyFlag(GameCanvas.KEY_DIGIT_5, true)) {
                // The fee and hired checks are repeated here because this same confirm path also
                // dismisses the "already hired" and "not enough gold" messages, which must not
                // charge anything.
                if((game.player.gold >= GameConstants.mercenaryStats[mercenaryIndices[selection]][4])
                        && !game.player.hired[mercenaryIndices[selection]]) {
                    game.player.gold -= GameConstants.mercenaryStats[mercenaryIndices[selection]][4];
                    game.player.hired[mercenaryIndices[selection]] = true;
                }
                game.hasMessage = false;
                // Restores the list's softkey labels once the message closes.
                game.setMessages("雇佣", "返回");
            }
            else if(game.consumeKeyFlag(GameCanvas.SOFT_RIGHT_FLAG, true)) {
                game.hasMessage = false;
                game.setMessages("雇佣", "返回");
            }
            return 1;
        }
        // Right soft in the list returns to the menu and resets selection and scroll; in the menu
        // it leaves, like the exit item.
        if (game.consumeKeyFlag(GameCanvas.SOFT_RIGHT_FLAG, true)) {
            if (phase == 0) {
                game.selectedIndex = 3;
                // The index restored on leaving depends on the chapter; any other than 4 or 6 keeps
                // 3.
                if (game.player.chapter == 2) {
                    game.selectedIndex = 3;
                } else if (game.player.chapter == 4) {
                    game.selectedIndex = 5;
                } else if (game.player.chapter == 6) {
                    game.selectedIndex = 7;
                }
                game.fadeAction = 5;
                game.setMessages("", "");
                return 3;
            } else {
                phase = 0;
                selection = 0;
                scrollOffset = 0;
                game.setMessages("确认", "退出");
            }
        } else if (game.consumeKeyFlag(GameCanvas.KEY_UP, true) || game.consumeKeyFlag(GameCanvas.KEY_DIGIT_2, true)) {
            if (phase == 0) {
                // Phase 0 has two items, so up and down both toggle selection between 0 and 1.
                selection = 1 - selection;
            } else if (scrollOffset > 0 || ((scrollOffset == 0) && (selection > 0))) {
                // The guard stops at the first row, so the modulo never wraps. For example,
                // selection 3 at scrollOffset 3 moves to 2, and scrollOffset drops to 2 to keep it
                // visible.
                selection = (selection - 1 + mercenaryIndices.length) % mercenaryIndices.length;
                if (selection - scrollOffset < 0) {
                    --scrollOffset;
                }
            }
        } else if (game.consumeKeyFlag(GameCanvas.KEY_DOWN, true) || game.consumeKeyFlag(GameCanvas.KEY_DIGIT_8, true)) {
            if (phase == 0) {
                selection = 1 - selection;
            } else if (selection < mercenaryIndices.length - 1) {
                selection = (selection + 1) % mercenaryIndices.length;
                // Keeps the selection inside the three visible rows. With five entries, moving
                // from 2 to 3 at offset 0 gives 3 - 0 > 2, so the offset becomes 1 and rows 1 to 3
                // show.
                if (selection - scrollOffset > 2) {
                    ++scrollOffset;
                }
            }
        } else if (game.consumeKeyFlag(GameCanvas.KEY_LEFT, true) || game.consumeKeyFlag(GameCanvas.KEY_DIGIT_4, true) ||
                game.consumeKeyFlag(GameCanvas.KEY_RIGHT, true) || game.consumeKeyFlag(GameCanvas.KEY_DIGIT_6, true)) {
            // 这些按键在此界面不做处理
            ;
        } else if (game.consumeKeyFlag(GameCanvas.SOFT_LEFT_FLAG, true)
                || game.consumeKeyFlag(GameCanvas.KEY_FIRE, true) || game.consumeKeyFlag(GameCanvas.KEY_DIGIT_5, true)) {
            if (phase == 0) {
                // Selection 1 is the exit item; selection 0 enters the list.
                if (selection != 0) {
                    if (game.player.chapter == 2) {
                        game.selectedIndex = 3;
                    } else if (game.player.chapter == 4) {
                        game.selectedIndex = 5;
                    } else if (game.player.chapter == 6) {
                        game.selectedIndex = 7;
                    }
                    game.fadeAction = 5;
                    game.setMessages("", "");
                    return 3;
                }
                phase = 1;
                selection = 0;
                game.setMessages("雇佣", "返回");
            } else {
                // Each of the three outcomes is shown as a message: already hired, too little gold
                // (the fee is column 4 of the stats row), or a cost confirmation with confirm and
                // cancel labels.
                if (game.player.hired[mercenaryIndices[selection]]) {
                    game.pendingMessage = "他已经受您雇佣了，不用再付佣金了。";
                    game.hasMessage = true;
                    game.setMessages("确认", "");
                } else if (game.player.gold < GameConstants.mercenaryStats[mercenaryIndices[selection]][4]) {
                    game.pendingMessage = "您的钱不够,他不接受雇佣。";
                    game.hasMessage = true;
                    game.setMessages("确认", "");
                } else {
                    game.pendingMessage = "您确认花"
                            + GameConstants.mercenaryStats[mercenaryIndices[selection]][4]
                            + "金雇佣" + GameConstants.mercenaryNames[mercenaryIndices[selection]]
                            + "吗？";
                    game.hasMessage = true;
                    game.setMessages("确认", "取消");
                }
            }
        }
        return 1;
    }
    private void render() {
        game.bufferGraphics.drawImage(shopImage, 0, 0, 20);
        // Anchor 36 is BOTTOM|LEFT, which pins the dialog image to the bottom edge. Elsewhere, 20
        // is TOP|LEFT and 17 is TOP|HCENTER.
        game.bufferGraphics.drawImage(game.dialogImage, 0, GameConstants.screenHeight, 36);
        if(phase != 0) {
            int width = 168;
            // Six text rows (title, column headers, three list rows and the gold line) plus top
            // and bottom padding.
            int height = 6 * GameConstants.fontHeight + GameConstants.framePadding[0] + GameConstants.framePadding[1];
            // The shift binds after the subtraction, so this is (screenWidth - width) / 2,
            // centring the frame; with 240 and 168 it gives 36.
            int left = GameConstants.screenWidth - width >> 1;
            // Centres the frame vertically on y 73.
            int top = 73 - height / 2;
            game.drawTexturedFrame(game.bufferGraphics, left, top, width, height, (byte)0);
            ScreenTransition.drawOutlinedText(game.bufferGraphics, 16777215, 0, "选择雇佣",
                    GameConstants.screenWidth / 2,
                    top + GameConstants.framePadding[0],
                    17);
            int[] columnX = new int[]{28, 100, 130};
            game.bufferGraphics.drawString("士兵名",
                    left + columnX[0],
                    top + GameConstants.framePadding[0] + GameConstants.fontHeight, 20);
            game.bufferGraphics.drawString("佣金",
                    left + columnX[1],
                    top + GameConstants.framePadding[0] + GameConstants.fontHeight, 20);
            game.bufferGraphics.drawString("状态",
                    left + columnX[2],
                    top + GameConstants.framePadding[0] + GameConstants.fontHeight, 20);
            // Draws at most three rows starting at scrollOffset; row i lands on text row 2 + i -
            // scrollOffset, below the title and header.
            for (int i = scrollOffset; i < Math.min(mercenaryIndices.length, scrollOffset + 3); ++i) {
                game.bufferGraphics.drawString(GameConstants.mercenaryNames[mercenaryIndices[i]],
                        left + columnX[0],
                        top + GameConstants.framePadding[0] + GameConstants.fontHeight * (2 + i - scrollOffset), 20);
                game.bufferGraphics.drawString(GameConstants.mercenaryStats[mercenaryIndices[i]][4] + "",
                        left + columnX[1],
                        top + GameConstants.framePadding[0] + GameConstants.fontHeight * (2 + i - scrollOffset), 20);
                game.bufferGraphics.drawString(game.player.hired[mercenaryIndices[i]] ? "已雇" : "可雇",
                        left + columnX[2],
                        top + GameConstants.framePadding[0] + GameConstants.fontHeight * (2 + i - scrollOffset), 20);
            }
            game.bufferGraphics.drawString("持有钱:"+game.player.gold+"金",
                    left + GameConstants.framePadding[2] + 1,
                    top + GameConstants.framePadding[0] + GameConstants.fontHeight * 5, 20);
            // The up arrow uses the top 5 pixels of arrow.png and appears when rows are hidden
            // above. The down arrow uses the next 5 pixels and appears when rows remain below.
            if (scrollOffset > 0) {
                ScreenTransition.drawClipped(game.bufferGraphics, arrowImage, 0, 0,
                        left + width - GameConstants.framePadding[3] - 9,
                        top + GameConstants.framePadding[0] + 5, 10, 5);
            }
            if (mercenaryIndices.length > scrollOffset + 3) {
                ScreenTransition.drawClipped(game.bufferGraphics, arrowImage, 0, 5,
                        left + width - GameConstants.framePadding[3] - 9,
                        top + height - GameConstants.framePadding[1] - 5, 10, 5);
            }
            // The hand sits left of the name column and shifts 2 pixels every 3 ticks, since
            // tickCount / 3 % 2 alternates between 0 and 1.
            game.bufferGraphics.drawImage(game.handImage,
                    left + columnX[0] - game.handImage.getWidth() - (int)(game.tickCount / 3L) % 2 * 2,
                    top + GameConstants.framePadding[0]
                            + (2 + selection - scrollOffset) * GameConstants.fontHeight
                            + GameConstants.fontHeight / 2
                            - game.handImage.getHeight() / 2, 20);
        // Stats of the selected entry go in the bottom dialog: column 0 is shown as life, 3 as
        // movement, 1 as attack and 2 as defence.
        game.bufferGraphics.drawString("生命:"+GameConstants.mercenaryStats[mercenaryIndices[selection]][0], 32, GameConstants.screenHeight - 56 + GameConstants.framePadding[0] + 2, 20);
        game.bufferGraphics.drawString("移动力:"+GameConstants.mercenaryStats[mercenaryIndices[selection]][3], GameConstants.screenWidth / 2, GameConstants.screenHeight - 56 + GameConstants.framePadding[0] + 2, 20);
        game.bufferGraphics.drawString("攻击:"+(GameConstants.mercenaryStats[mercenaryIndices[selection]][1]), 32, GameConstants.screenHeight - 56 + GameConstants.framePadding[0] + 2 + GameConstants.fontHeight, 20);
        game.bufferGraphics.drawString("防御:"+(GameConstants.mercenaryStats[mercenaryIndices[selection]][2]), GameConstants.screenWidth / 2, GameConstants.screenHeight - 56 + GameConstants.framePadding[0] + 2 + GameConstants.fontHeight, 20);
        } else {
            // The menu frame is as wide as the "雇佣士兵" label plus left and right padding.
            int width = GameConstants.menuFont.stringWidth("雇佣士兵") + GameConstants.framePadding[2] + GameConstants.framePadding[3];
            int height = 2 * GameConstants.fontHeight + GameConstants.framePadding[0] + GameConstants.framePadding[1];
            // Leaves room at the left for the hand, which is drawn at x 2 minus the bob.
            int left = 2 + game.handImage.getWidth();
            int top = 8;
            game.drawTexturedFrame(game.bufferGraphics, left, top, width, height, (byte)0);
            game.bufferGraphics.setColor(16777215);
            game.bufferGraphics.drawString("雇佣士兵", left + width / 2, top + GameConstants.framePadding[0], 17);
            game.bufferGraphics.drawString("退出", left + width / 2, top + GameConstants.framePadding[0] + GameConstants.fontHeight, 17);
            game.bufferGraphics.drawImage(game.handImage,
                    2 - (int)(game.tickCount / 3L) % 2 * 2,
                    top + GameConstants.framePadding[0]
                            + selection * GameConstants.fontHeight
                            + GameConstants.fontHeight / 2
                            - game.handImage.getHeight() / 2, 20);
            // The top-anchored text at screenHeight - (56 + fontHeight) / 2 has its middle at
            // screenHeight - 28, the centre of the bottom 56-pixel band.
            game.bufferGraphics.drawString(welcomeText, 16, GameConstants.screenHeight - (56 + GameConstants.fontHeight) / 2, 20);
        }
    }
    public void setActive(boolean flag){
    }
    /**
     * Counts the available slots to size the arrays, then fills them in slot order; for example,
     * available slots 0, 2 and 5 give [0, 2, 5].
     */
    private void initHireList() {
        // A chapter above 4 unlocks slot 5 before the list is built.
        if(game.player.chapter > 4) {
            game.player.available[5] = true;
        }
        int i = 0;
        selection = 0;
        for(int x=0;x<6;x++) {
            if(game.player.available[x]) i++;
        }
        mercenaryIndices = new int[i];
        hiredFlags = new boolean[i];
        int k = 0;
        for(int j=0;j<6;j++) {
            if(!game.player.available[j]) continue;
            mercenaryIndices[k] = j;
            // Copies each row's hired state at build time; the other methods read player.hired
            // directly.
            hiredFlags[k] = game.player.hired[j];
            k++;
        } 
    }
    public byte update() {
        // Starts track 0 only when music is on and the track is not already playing, so it is not
        // restarted every frame.
        if(game.player.musicOn && !game.midi.isPlaying((byte)0)) {
            game.midi.playTrack((byte)0);
        }
        // Drawing comes before input, so a key press shows up on the next update.
        render();
        return handleInput();
    }
}
