/*
 * Runs the main menu as a state machine keyed by menuState. It draws a three-row list of sprite
 * labels and sends each chosen action to the canvas flow, the score screens, the settings list,
 * the difficulty list or the mini-game list. onShow loads the sprites and builds the mini-game
 * messages, so it must run before paint, onInput or onHide. Keys arrive through onInput and soft
 * keys through onMessage, and both change menuState, the selection and the locked flag. Opening or
 * leaving the settings or difficulty list sets locked, and update moves scrollOffset 20 pixels per
 * frame until the slide ends and clears it, while paint draws the old and new lists side by side
 * at that offset.
 */
package unnamed;

import com.al.pig.PigMIDlet;

import javax.microedition.lcdui.Graphics;

public final class GameMenuScreen extends Screen {
    /**
     * Loaded from imageNames by matching index. Only entry 1 is positioned in onShow; entry 0 is
     * placed at the origin on every drawBackground call.
     */
    private AnimatedImage[] backgrounds = new AnimatedImage[2];
    private final String[] imageNames = {"005.jpg", "000.png"};
    /**
     * Entry 1 is the y of backgrounds[1] and the top of the area in which onShow centres the list
     * to get listTop.
     */
    private final int[] imageOffsets = {0, 5 - (GameCanvas.bottomBarY / 2), 0};
    private AnimatedImage arrowSprite;
    private AnimatedImage itemSprite;
    private AnimatedImage labelSprite;
    private AnimatedImage slideSprite;
    // 10 main menu, 9 new-game prompt, 8 difficulty list, 7 mini-game list, 2 settings, others score screens
    private byte menuState = 10;
    /**
     * Picks which sub-list slides back with the main menu in state 10: 0 draws difficultyLabels
     * and 1 draws settingLabels.
     */
    private byte mode = -1;
    /**
     * Label sprite frames, row for row parallel to menuActions. Variant 1 puts one extra row
     * (label 10, action 1) ahead of the same six entries as variant 0, and the constructor picks
     * variant 0 when inGame is true.
     */
    private final int[][] menuLabels = {new int[]{0, 28, 14, 8, 6, 12}, new int[]{10, 0, 28, 14, 8, 6, 12}};
    private int[][] menuActions = {new int[]{0, 3, 2, 4, 5, 6}, new int[]{1, 0, 3, 2, 4, 5, 6}};
    private int menuLength = this.menuActions[0].length;
    /**
     * Index into the whole menu, while visibleIndex is the highlighted row 0 to 2 of the three
     * shown and visibleRange holds the first and last shown indexes.
     */
    private int selectedIndex;
    private int visibleIndex;
    /**
     * Highlighted row of the open sub-list: 0 to 2 for difficulty, 0 or 1 for settings.
     */
    private int subSelection;
    private int menuVariant = 0;
    private int[] visibleRange = new int[2];
    private int listTop;
    private boolean inGame;
    /**
     * Horizontal slide position: 0 while the main menu fills the screen, minus the screen width
     * once a sub-list is fully in view.
     */
    private int scrollOffset = 0;
    private int soundLabel = 2;
    private int vibrationLabel = 26;
    /**
     * Frames 2 or 4 for sound and 24 or 26 for vibration, reset from the GameCanvas flags in
     * onShow and on each toggle.
     */
    private int[] settingLabels = {this.soundLabel, this.vibrationLabel};
    private boolean scrolling = false;
    /**
     * While true, onInput and onMessage return at once; update clears it when a slide reaches its
     * end.
     */
    private boolean locked = false;
    private int[] difficultyLabels = {16, 18, 20};
    private Message[] miniGames = new Message[GameCanvas.stageIds.length];
    private String[] miniGameLabels = new String[this.miniGames.length];
    /**
     * Index into miniGames chosen by the first fire press in state 7, or -1 until then.
     */
    private int pickedGame = -1;

    public GameMenuScreen(String title, boolean inGame) {
        super(title);
        this.inGame = inGame;
        this.menuVariant = inGame ? 0 : 1;
        // menuLength must track the current variant; onMessage resets it when the prompt switches
        // the variant.
        this.menuLength = this.menuActions[this.menuVariant].length;
    }

    public final void onShow() {
        for (int i = 0; i < this.backgrounds.length; i++) {
            this.backgrounds[i] = AnimatedImage.loadImage(this.imageNames[i]);
        }
        this.backgrounds[1].setPosition((getScreenWidth() - this.backgrounds[1].width) / 2, this.imageOffsets[1]);
        this.arrowSprite = AnimatedImage.loadSheet("007.png", 1, 2);
        this.arrowSprite.setPosition((getScreenWidth() - this.arrowSprite.width) / 2, 0);
        this.itemSprite = AnimatedImage.loadSheet("008.png", 1, 2);
        this.labelSprite = AnimatedImage.loadSheet("009.png", 2, 15);
        this.slideSprite = AnimatedImage.loadSheet("047.jpg", 1, 1);
        // Each message payload joins the stage id's decimal text with an encoded true, and the
        // label indexes gameNames by id minus 1, so stage ids count from 1.
        for (int i = 0; i < this.miniGames.length; i++) {
            byte[][] msgData = new byte[2][0];
            msgData[0] = String.valueOf(GameCanvas.stageIds[i]).getBytes();
            msgData[1] = Message.encodeBoolean(true);
            this.miniGames[i] = new Message(2, "MiniGame", Message.join(msgData), null);
            this.miniGameLabels[i] = new StringBuffer().append(GameCanvas.generalText).append(" ").append(GameCanvas.stageIds[i]).append(": ").append(GameCanvas.gameNames[GameCanvas.stageIds[i] - 1]).toString();
        }
        this.visibleRange[0] = 0;
        this.visibleRange[1] = 2;
        // Centres a block of two arrows, three item rows and 20 pixels of gaps in the space below
        // backgrounds[1], then lifts it 5 pixels. Example: offset 0, background height 60, screen
        // height 208, arrow 10, item 30 gives space 148, block 130, so 60 + 9 - 5 = 64.
        this.listTop = this.imageOffsets[1] + this.backgrounds[1].height + (((getScreenHeight() - this.imageOffsets[1]) - this.backgrounds[1].height) - ((this.arrowSprite.height * 2) + (this.itemSprite.height * 3) + 20)) / 2 - 5;
        this.settingLabels[0] = GameCanvas.soundOn ? 2 : 4;
        this.settingLabels[1] = GameCanvas.vibrationOn ? 24 : 26;
    }

    public final void onInput(int keyCode, long time) {
        if (this.locked) {
            return;
        }
        if (this.menuState == 10) {
            switch (keyCode) {
                // Fire acts on the menuActions entry under the highlight, not on its label frame.
                case -5:
                    switch (this.menuActions[this.menuVariant][this.selectedIndex]) {
                        case 0:
                            this.menuState = 10;
                            this.subSelection = 0;
                            // Outside a game, a new game first shows a yes/no prompt (state 9)
                            // answered in onMessage; otherwise it goes straight to the difficulty
                            // list and locks input for the slide.
                            if (!this.inGame) {
                                this.menuState = 9;
                                this.labelSprite.setFrame(0);
                                GameCanvas.getGameMenu().showPopup(this.labelSprite, GameCanvas.replaceLineBreaks(GameCanvas.ngText));
                                ((GameCanvas) this.canvas).setSoftKeys(GameCanvas.yesKeyImage, GameCanvas.noKeyImage);
                                return;
                            } else {
                                this.menuState = 8;
                                ((GameCanvas) this.canvas).setSoftKeys(null, GameCanvas.backKeyImage);
                                this.scrolling = true;
                                this.mode = 0;
                                this.locked = true;
                                return;
                            }
                        case 1:
                            if (((GameCanvas) this.canvas).hasOverlay()) {
                                ((GameCanvas) this.canvas).closeOverlay();
                                ((GameCanvas) this.canvas).removeScreen(this.name);
                                return;
                            } else {
                                ((GameCanvas) this.canvas).advanceFlow(this);
                                return;
                            }
                        case 2:
                            this.menuState = 2;
                            this.scrolling = true;
                            this.mode = 1;
                            this.subSelection = 0;
                            this.locked = true;
                            ((GameCanvas) this.canvas).setSoftKeys(null, GameCanvas.backKeyImage);
                            return;
                        // Action 3 clears ScoreHolder.lastResult, then falls through. Actions 3, 4
                        // and 5 become the state and open ScoreAbout with payload menuState minus
                        // 3, so they send "0", "1" and "2".
                        case 3:
                            ScoreHolder.lastResult = -1;
                        case 4:
                        case 5:
                            this.menuState = (byte) this.menuActions[this.menuVariant][this.selectedIndex];
                            if (((GameCanvas) this.canvas).hasOverlay()) {
                                ((GameCanvas) this.canvas).flowIndex--;
                            }
                            ((GameCanvas) this.canvas).runFlowItem(new Message(2, "ScoreAbout", String.valueOf(this.menuState - 3).getBytes(), null), this);
                            return;
                        case 6:
                            ((PigMIDlet) this.canvas.midlet).exitApp();
                            return;
                        case 7:
                            this.menuState = 7;
                            AnimatedImage sheet = AnimatedImage.loadSheet(GameCanvas.titlesImage, 1, 5);
                            sheet.setFrame(GameCanvas.miniGamesTitleFrame);
                            GameCanvas.getGameMenu().setPopupItems(sheet, this.miniGameLabels);
                            ((GameCanvas) this.canvas).setSoftKeys(GameCanvas.menuKeyImage, null);
                            return;
                        default:
                            return;
                    }
                // Down moves the window only when the highlight is already on the bottom row.
                // Example: six items, selected 3 on row 2 gives selected 4 and range 2 to 4. On
                // the last item, further presses leave the range at 3 to 5.
                case -2:
                    this.selectedIndex = Math.min(this.menuLength - 1, this.selectedIndex + 1);
                    this.visibleIndex = Math.min(2, this.visibleIndex + 1);
                    if (this.visibleIndex == 2) {
                        this.visibleRange[0] = this.selectedIndex - 2;
                        this.visibleRange[1] = this.selectedIndex;
                        return;
                    }
                    return;
                // Up mirrors down: the window follows only when the highlight sits on the top row,
                // so range 1 to 3 with selected 1 becomes 0 to 2.
                case -1:
                    this.selectedIndex = Math.max(0, this.selectedIndex - 1);
                    this.visibleIndex = Math.max(0, this.visibleIndex - 1);
                    if (this.visibleIndex == 0) {
                        this.visibleRange[0] = this.selectedIndex;
                        this.visibleRange[1] = this.selectedIndex + 2;
                    }
                    return;
                default:
                    return;
            }
        } else if (this.menuState == 8) {
            switch (keyCode) {
                // The chosen difficulty is stored with flag true and flushed before the current
                // game is finished and the flow advances.
                case -5:
                    ((GameCanvas) this.canvas).setDifficulty(this.subSelection, true);
                    ((GameCanvas) this.canvas).flushSettings();
                    ((GameCanvas) this.canvas).finishGame(this);
                    GameCanvas.stageJumping = false;
                    ((GameCanvas) this.canvas).advanceFlow(this);
                    return;
                case -2:
                    this.subSelection = Math.min(2, this.subSelection + 1);
                    return;
                case -1:
                    this.subSelection = Math.max(0, this.subSelection - 1);
                    return;
                default:
                    return;
            }
        } else if (this.menuState == 2) {
            switch (keyCode) {
                case -5:
                    // The flag flips at once, but setSound and setVibration only receive it when
                    // the list is left with id -7 in onMessage.
                    if (this.subSelection == 0) {
                        GameCanvas.soundOn = !GameCanvas.soundOn;
                        this.settingLabels[0] = GameCanvas.soundOn ? 2 : 4;
                        return;
                    }
                    GameCanvas.vibrationOn = !GameCanvas.vibrationOn;
                    this.settingLabels[1] = GameCanvas.vibrationOn ? 24 : 26;
                    return;
                case -2:
                    // With only two rows, down and up simply pick row 1 or row 0.
                    this.subSelection = 1;
                    return;
                case -1:
                    this.subSelection = 0;
                    return;
                default:
                    return;
            }
        } else if (this.menuState == 7) {
            if (keyCode == -1) {
                GameCanvas.getGameMenu().scroll(-1);
            } else if (keyCode == -2) {
                GameCanvas.getGameMenu().scroll(1);
            } else if (keyCode == -5) {
                // first press picks the mini game, second press picks the difficulty
                if (this.pickedGame == -1) {
                    this.pickedGame = GameCanvas.getGameMenu().selectedIndex;
                    GameCanvas.getGameMenu().setItems(GameCanvas.dialogTexts);
                    return;
                }
                // The second press passes the highlighted index as the difficulty with flag false,
                // unlike state 8, which passes true.
                if (((GameCanvas) this.canvas).hasOverlay()) {
                    ((GameCanvas) this.canvas).flowIndex--;
                }
                ((GameCanvas) this.canvas).setDifficulty(GameCanvas.getGameMenu().selectedIndex, false);
                ((GameCanvas) this.canvas).runFlowItem(this.miniGames[this.pickedGame], this);
                GameCanvas.getGameMenu().dispose();
            }
        }
    }

    @Override
    public final void onMessage(int id, String text) {
        if (!this.locked) {
            // Id -6 leaves the mini-game list and resets pickedGame. In the prompt it accepts: it
            // switches to variant 0 with inGame set, resets the flow index, finishes the current
            // game and starts the slide to the difficulty list.
            if (id == -6) {
                if (this.menuState == 7) {
                    GameCanvas.getGameMenu().clear();
                    this.pickedGame = -1;
                    this.menuState = 10;
                    ((GameCanvas) this.canvas).setSoftKeys(null, null);
                } else if (this.menuState == 9) {
                    this.menuState = 8;
                    ((GameCanvas) this.canvas).setSoftKeys(null, GameCanvas.backKeyImage);
                    this.menuVariant = 0;
                    this.menuLength = this.menuActions[this.menuVariant].length;
                    this.inGame = true;
                    this.scrolling = true;
                    this.mode = 0;
                    ((GameCanvas) this.canvas).setFlowIndex(0);
                    ((GameCanvas) this.canvas).finishGame(this);
                }
            } else if (id == -7) {
                // Id -7 backs out of settings or difficulty, storing settings first. Selection
                // returns to the top only when leaving difficulty while inGame, and locked stays
                // set until update finishes the slide back. In the prompt it just dismisses.
                if (this.menuState == 2 || this.menuState == 8) {
                    if (this.menuState == 2) {
                        ((GameCanvas) this.canvas).setSound(GameCanvas.soundOn ? 1 : 0);
                        ((GameCanvas) this.canvas).setVibration(GameCanvas.vibrationOn ? 1 : 0);
                        ((GameCanvas) this.canvas).flushSettings();
                    }
                    if (this.inGame && this.menuState == 8) {
                        this.visibleIndex = 0;
                        this.selectedIndex = 0;
                    }
                    this.menuState = 10;
                    ((GameCanvas) this.canvas).setSoftKeys(null, null);
                    this.locked = true;
                } else if (this.menuState == 9) {
                    this.menuState = 10;
                    ((GameCanvas) this.canvas).setSoftKeys(null, null);
                }
            }
        }
    }

    @Override
    public final void update() {
        if (this.menuState == 10) {
            // Slide back example: a screen 176 wide goes from -176 up by 20 for nine frames to 4,
            // which is clamped to 0 before scrolling and locked are cleared.
            if (this.scrollOffset < 0) {
                this.scrollOffset += 20;
                if (this.scrollOffset >= 0) {
                    this.scrollOffset = 0;
                    this.scrolling = false;
                    this.locked = false;
                    return;
                }
                return;
            }
            return;
        }
        // Slide out example: a screen 176 wide goes from 0 down by 20 for nine frames to -180,
        // which is clamped to -176 before locked is cleared.
        if ((this.menuState == 8 || this.menuState == 2) && this.scrollOffset > (-getScreenWidth())) {
            this.scrollOffset -= 20;
            if (this.scrollOffset <= (-getScreenWidth())) {
                this.scrollOffset = -getScreenWidth();
                this.locked = false;
            }
        }
    }

    public final void onHide() {
        // Drops every sprite, message and label, and the shared game menu's sprites, then asks for
        // collection.
        AnimatedImage.disposeAll(this.backgrounds);
        this.backgrounds = null;
        this.arrowSprite.dispose();
        this.arrowSprite = null;
        this.itemSprite.dispose();
        this.itemSprite = null;
        this.labelSprite.dispose();
        this.labelSprite = null;
        this.slideSprite.dispose();
        this.slideSprite = null;
        if (this.miniGames != null) {
            for (int i = 0; i < this.miniGames.length; i++) {
                this.miniGames[i] = null;
            }
            this.miniGames = null;
        }
        if (this.miniGameLabels != null) {
            for (int i = 0; i < this.miniGameLabels.length; i++) {
                this.miniGameLabels[i] = null;
            }
            this.miniGameLabels = null;
        }
        GameCanvas.getGameMenu().releaseSprites();
        System.gc();
    }

    private void drawBackground(Graphics g) {
        this.backgrounds[0].setPosition(0, 0);
        this.backgrounds[0].paint(g);
        this.backgrounds[1].paint(g);
        // Arrows show only outside the sub-lists: up when rows sit above the window, down when
        // visibleRange[1] stops short of the last item.
        if (this.menuState != 2 && this.menuState != 8) {
            if (this.visibleRange[0] > 0) {
                this.arrowSprite.setFrame(0);
                this.arrowSprite.setPosition(this.arrowSprite.posX, this.listTop);
                this.arrowSprite.paint(g);
            }
            if (this.visibleRange[1] < this.menuLength - 1) {
                this.arrowSprite.setFrame(1);
                // The down arrow sits below the up arrow's slot and three rows of item height plus
                // 5.
                this.arrowSprite.setPosition(this.arrowSprite.posX, this.listTop + this.arrowSprite.height + ((this.itemSprite.height + 5) * 3));
                this.arrowSprite.paint(g);
            }
        }
    }

    // draws up to three rows shifted by xOffset; the row at index is highlighted and nudged up-left
    private void drawItemRow(Graphics g, int xOffset, int index, int start, int[] labels) {
        // Draws at most three rows, reading labels from start, so start + 2 must stay inside
        // labels when it has three or more entries. The highlighted row uses the next label frame
        // (nudge / 3 is 1). Row i sits at listTop plus arrow height plus 5 plus (item height + 5)
        // times i, with the label centred in the item.
        for (int i = 0; i < Math.min(3, labels.length); i++) {
            int nudge = 0;
            if (i == index) {
                nudge = 3;
                this.itemSprite.setFrame(1);
            } else {
                this.itemSprite.setFrame(0);
            }
            this.labelSprite.setFrame(labels[start + i] + (nudge / 3));
            this.itemSprite.setPosition((xOffset + ((getScreenWidth() - this.itemSprite.width) / 2)) - nudge, (this.listTop + this.arrowSprite.height + 5 + ((this.itemSprite.height + 5) * i)) - nudge);
            this.itemSprite.paint(g);
            this.labelSprite.setPosition((xOffset + ((getScreenWidth() - this.labelSprite.width) / 2)) - nudge, this.itemSprite.posY + ((this.itemSprite.height - this.labelSprite.height) / 2));
            this.labelSprite.paint(g);
        }
    }

    public final void paint(Graphics g) {
        if (this.menuState == 7) {
            // The slide image is drawn twice side by side, the second mirrored, raised by
            // bottomBarY, and the game menu's selection list goes on top.
            for (int i = 0; i < 2; i++) {
                this.slideSprite.setMirrored(i == 1);
                this.slideSprite.setPosition(this.slideSprite.width * i, -GameCanvas.bottomBarY);
                this.slideSprite.paint(g);
            }
            GameCanvas.getGameMenu().paintSelection(g, GameCanvas.fontColors[1]);
        } else {
            drawBackground(g);
            if (this.menuState == 10) {
                // While sliding back, the sub-list picked by mode is drawn one screen width right
                // of the main list, so both move together.
                if (this.scrolling && this.scrollOffset < 0) {
                    drawItemRow(g, this.scrollOffset + getScreenWidth(), this.subSelection, 0, this.mode == 1 ? this.settingLabels : this.difficultyLabels);
                }
                drawItemRow(g, this.scrollOffset, this.visibleIndex, this.visibleRange[0], this.menuLabels[this.menuVariant]);
            } else if (this.menuState == 9) {
                GameCanvas.getGameMenu().paint(g, GameCanvas.fontColors[1]);
            } else if (this.menuState == 8) {
                drawScrollList(g, this.difficultyLabels);
            } else if (this.menuState == 2) {
                drawScrollList(g, this.settingLabels);
            }
        }
        ((GameCanvas) this.canvas).paintSoftKeys(g);
    }

    private void drawScrollList(Graphics graphics, int[] labels) {
        // The main list is drawn only while part of it is still on screen. The sub-list trails it
        // by one screen width, so at -width it sits at x 0.
        if (this.scrollOffset > (-getScreenWidth())) {
            drawItemRow(graphics, this.scrollOffset, this.visibleIndex, this.visibleRange[0], this.menuLabels[this.menuVariant]);
        }
        drawItemRow(graphics, this.scrollOffset + getScreenWidth(), this.subSelection, 0, labels);
    }
}
