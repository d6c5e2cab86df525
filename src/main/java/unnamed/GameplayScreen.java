/*
 * Base screen for a timed mini-game. Subclasses supply updateScene, paintScene and computeOutcome,
 * while this class runs the playState machine, the countdown bar, the score panel and the item
 * counter. onShow loads strings and sprites and opens the intro popup through navigate. After
 * that, onInput, onMessage and update move playState via changeState, and paint picks overlays
 * from it. The computeOutcome result drives the flow: 0 keeps playing, -2 costs an item, 1 wins
 * and -1 loses. onHide drops the sprites and sounds, so onShow must run again before painting.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class GameplayScreen extends Screen implements Counter {
	/**
	 * Countdown created by startTimer; null before that and after onHide.
	 */
	public ElapsedTimer timer;
	/**
	 * Countdown length in ms, used as the divisor for the progress-bar percentage.
	 */
	private long duration = 0L;
	private boolean timerStarted = false;
	/**
	 * Current state code, -1 before onShow. It is set mostly through changeState, though navigate
	 * and onMessage assign it directly.
	 */
	public int playState = -1;
	/**
	 * Time a timed state began; states 5, 8, 12 and 14 measure their delay from it.
	 */
	private long stateStartTime;
	private AnimatedImage overlaySprite;
	private String primaryText = "";
	private String secondaryText = "";
	private String winText = "";
	private String loseText = "";
	public int level;
	public boolean standalone;
	/**
	 * Cap applied only to the displayed score text; score itself keeps the full value.
	 */
	private final int maxValue;
	private int score = 0;
	private String scoreText = "";
	/**
	 * Highest item count requested so far, capped at 9; it is only ever raised.
	 */
	private int shownItems;
	public int itemCount;
	private int variant = 1;
	private int retries;
	public AnimatedImage itemFrame;
	private AnimatedImage itemBackground;
	/**
	 * Top-left of the item frame; drawItems also places the count text from it.
	 */
	private final int[] itemIconPosition = { 1, 6 };
	private final int[] itemTextOffset = { 4, 15 };
	public AnimatedImage scorePanel;
	/**
	 * Offset of the bar image from the progress frame's origin.
	 */
	public final int[] progressOffset = { 21, 9 };
	public AnimatedImage panelIcon;
	private final int[] scorePanelOffset = { 5, 5 };
	public AnimatedImage progressBar;
	public AnimatedImage progressFrame;
	public AnimatedImage choiceSprite;
	private boolean keyLocked;
	private int progress;
	private Vibrator vibrator;
	private AnimatedImage titleSprite;
	public boolean drawHud = true;
	/**
	 * Pixels by which the progress frame overlaps the score panel, added to its x.
	 */
	public int progressGap = 7;
	/**
	 * True after a menu or popup state is painted, false once the HUD has been drawn.
	 */
	public boolean drawing = true;

	public GameplayScreen(String name, int variant, int level, boolean standalone) {
		super(name);
		this.variant = variant;
		this.level = level;
		this.standalone = standalone;

		// largest score that is displayed: 10^5 - 1
		int limit = 10;
		// Four passes turn 10 into 100000, so maxValue is 99999.
		for (int j = 0; j < 4; j++) {
			limit *= 10;
		}
		maxValue = limit - 1;
	}

	/**
	 * Reads the level's string table ("g" plus level, e.g. "g3") and builds the intro text from
	 * the difficulty-keyed "IT" entry plus gameLabel, then the win and lose texts. On IOException
	 * the texts keep their previous values, and the finally clears the table either way.
	 */
	private void loadRecordValues() {
		StringTable stringTable = canvas.midlet.strings;
		try {
			stringTable.loadStrings(new StringBuffer("g").append(level)
					.toString());
			this.primaryText = new StringBuffer()
					.append(stringTable.getString(new StringBuffer("IT")
							.append(GameCanvas.getDifficulty())
							.toString())).append(GameCanvas.gameLabel)
					.toString();
			this.secondaryText = "";
			this.winText = stringTable.getString("GR");
			this.loseText = stringTable.getString("BR");
		} catch (IOException ex) {
			return;
		} finally {
			stringTable.clear();
		}
	}

	public void onShow() {
		// Carries the campaign score over unless stage jumping or running standalone, which start
		// from 0.
		setScore(!GameCanvas.stageJumping && !standalone ? ((GameCanvas) canvas).gameScore
				: 0);
		loadRecordValues();
		titleSprite = AnimatedImage.loadSheet(GameCanvas.titlesImage, 1, 5);
		// Opens the first popup, so titleSprite must be loaded and the texts read before this
		// call.
		navigate(-1);
		choiceSprite = AnimatedImage.loadSheet("046.png", 1, 2);
		getScreenHeight();
		overlaySprite = AnimatedImage.loadSheet("037.png", 1, 2);
		// Centres the overlay in the area above the bottom bar.
		overlaySprite.setPosition(
				(getScreenWidth() - overlaySprite.width) / 2,
				(getScreenHeight() - GameCanvas.bottomBarY - overlaySprite.height) / 2);
		GameCanvas.getGameMenu().loadDigits();
		scorePanel = AnimatedImage.loadImage("049.png");
		// The score panel sits flush with the top-right corner.
		scorePanel.setPosition(getScreenWidth() - scorePanel.width, 0);
		panelIcon = AnimatedImage.loadImage("035.png");
		panelIcon.setPosition(scorePanel.posX + scorePanelOffset[0],
				scorePanelOffset[1]);
		vibrator = ((GameCanvas) canvas).vibrator;
	}

	/**
	 * Nulling each sprite lets startTimer and setItemCount reload their images on the next show,
	 * since they load only when the field is null.
	 */
	public void onHide() {
		if (itemFrame != null) {
			itemFrame.dispose();
			itemFrame = null;
		}
		if (itemBackground != null) {
			itemBackground.dispose();
			itemBackground = null;
		}
		if (scorePanel != null) {
			scorePanel.dispose();
			scorePanel = null;
		}
		if (panelIcon != null) {
			panelIcon.dispose();
			panelIcon = null;
		}
		if (progressBar != null) {
			progressBar.dispose();
			progressBar = null;
		}
		if (progressFrame != null) {
			progressFrame.dispose();
			progressFrame = null;
		}
		if (choiceSprite != null) {
			choiceSprite.dispose();
			choiceSprite = null;
		}
		if (overlaySprite != null) {
			overlaySprite.dispose();
			overlaySprite = null;
		}
		if (titleSprite != null) {
			titleSprite.dispose();
			titleSprite = null;
		}
		primaryText = null;
		secondaryText = null;
		this.timer = null;
		winText = null;
		loseText = null;
		scoreText = null;
		GameCanvas.getGameMenu().unloadDigits();
		((GameCanvas) canvas).stopSounds();
		((GameCanvas) canvas).releaseSounds();
		GameCanvas.getGameMenu().clear();
		this.vibrator = null;
		System.gc();
	}

	/**
	 * Menu and outcome states keep their popups, and state 8 restarts its three-second delay. Play
	 * state 2 resumes a started timer, and any other state shows the quit popup with yes and no
	 * keys.
	 */
	public void onTick() {
		if (playState == 0 || playState == 1 || playState == 9 || playState == 15
				|| playState == 8) {
			if (playState == 8) {
				stateStartTime = System.currentTimeMillis();
			}
		} else if (playState == 2) {
			if (timer != null && timerStarted) {
				timer.resume();
				return;
			}
		} else {
			titleSprite.setFrame(GameCanvas.pauseTitleFrame);
			GameCanvas.getGameMenu().showPopup(titleSprite,
					GameCanvas.replaceLineBreaks(GameCanvas.pgText));
			((GameCanvas) canvas).setSoftKeys(GameCanvas.yesKeyImage,
					GameCanvas.noKeyImage);
		}
	}

	/**
	 * Outside the menu and outcome states, freezes the game in pause state 16, pauses the timer
	 * and stops sounds. Those states are left as they are.
	 */
	public void onIdle() {
		if (playState == 0 || playState == 1 || playState == 9 || playState == 15
				|| playState == 8) {
			;
		} else {
			changeState(16);
			if (timer != null) {
				timer.pause();
			}
			((GameCanvas) canvas).stopSounds();
			return;
		}
	}

	/**
	 * Replaces any countdown with a fresh one of millis ms. drawProgress divides by duration, so
	 * millis of 0 would throw there. The progress images load once and stay until onHide, and
	 * their x uses scorePanel, so onShow must have run first.
	 */
	public final void startTimer(long millis) {
		timerStarted = true;
		timer = ElapsedTimer.createCountdown(millis);
		this.duration = millis;
		if (progressBar == null) {
			progressFrame = AnimatedImage.loadImage("050.png");
			// The frame sits left of the score panel, overlapping it by progressGap pixels.
			progressFrame.setPosition(getScreenWidth() - scorePanel.width
					- progressFrame.width + progressGap, 0);
			progressBar = AnimatedImage.loadImage("042.png");
			progressBar.setPosition(progressFrame.posX + progressOffset[0],
					progressFrame.posY + progressOffset[1]);
		}
	}

	/**
	 * Valid only in states 2 and 6. It freezes the timer and picks text, title frame and choice
	 * image from computeOutcome (1 wins, anything else loses). It then shows the popup and enters
	 * state 8, which update leaves for 9 after three seconds.
	 */
	private void showOutcome() throws IllegalStateException {
		if (playState != 2 && playState != 6) {
			throw new IllegalStateException();
		} else {
			if (timer != null) {
				timer.pause();
			}
			int zero = 0;
			String text;
			int reserved;
			if (computeOutcome() == 1) {
				text = winText;
				reserved = GameCanvas.winTitleFrame;
				choiceSprite.setFrame(0);
			} else {
				text = loseText;
				reserved = GameCanvas.loseTitleFrame;
				choiceSprite.setFrame(1);
			}

			((GameCanvas) canvas).setSoftKeys(null, null);
			titleSprite.setFrame(reserved);
			GameCanvas.getGameMenu().showPopup(titleSprite,
					GameCanvas.replaceLineBreaks(text));
			changeState(8);
			return;
		}
	}

	/**
	 * Negative counts pass through unchanged. The item images load on the first call, which is
	 * what lets drawItems start painting.
	 */
	public final void setItemCount(int count) {
		if (shownItems < count) {
			shownItems = Math.min(9, count);
		}
		this.itemCount = count;
		if (itemFrame == null) {
			itemFrame = AnimatedImage.loadImage("052.png");
			itemFrame.setPosition(itemIconPosition[0], itemIconPosition[1]);
			itemBackground = AnimatedImage.loadImage("051.png");
			itemBackground.setPosition(0, 0);
		}
	}

	/**
	 * Ignores a delta that would push the score below zero; e.g. score 30 with delta -50 stays 30.
	 */
	public final void addScore(int delta) {
		if (score + delta >= 0) {
			setScore(score + delta);
		}
	}

	/**
	 * The text is capped at maxValue: a score of 123456 displays as 99999 while score keeps
	 * 123456.
	 */
	public final void setScore(int value) {
		score = value;
		scoreText = String.valueOf(Math.min(maxValue, value));
	}

	/**
	 * Per-frame driver keyed on playState. 16 (paused) does nothing, and 7, 4 and 13 only animate.
	 * 12 returns to play once any time has passed, calling onReset unless the outcome is -1. 5 and
	 * 14 wait one second, then play. 2 asks handleChoice, 8 waits three seconds and then goes to
	 * 9, and 17 animates once and returns to play.
	 */
	public final void update() {
		if (playState == 16) {
			return;
		} else if (playState == 7
				|| playState == 4
				|| playState == 13) {
			updateScene();
			return;
		} else if (playState == 12) {
			if (System.currentTimeMillis() - stateStartTime > 0L) {
				if (computeOutcome() == -1) {
					changeState(2);
				} else {
					changeState(2);
					onReset();
				}

			}
			updateScene();
			return;
		} else if (playState == 5
				|| playState == 14) {
			if (System.currentTimeMillis() - stateStartTime > 1000L) {
				changeState(2);
			}
			updateScene();
			return;
		} else if (playState == 2) {
			handleChoice();
			return;
		} else if (playState == 8) {
			// Same as now - start > 3000, so state 8 ends after three seconds.
			if (stateStartTime - System.currentTimeMillis() + 3000L < 0L) {
				changeState(9);
				return;
			}
		} else if (playState == 17) {
			updateScene();
			changeState(2);
		}
	}

	public abstract void updateScene();

	/**
	 * Maps computeOutcome to the next step. 0 keeps animating, -2 enters item-loss state 12, 1
	 * enters 6, which shows the win, and -1 shows the loss directly. Other values do nothing this
	 * frame.
	 */
	private void handleChoice() {
		if (playState == 2) {
			int outcome;
			if ((outcome = computeOutcome()) == 0) {
				updateScene();
			} else if (outcome == -2) {
				changeState(12);
			} else if (outcome == 1) {
				changeState(6);
			} else if (outcome == -1) {
				showOutcome();
			}
		}
	}

	/**
	 * Sets playState first, then runs the entry action for the new state. 2 resumes a started
	 * timer, and 7 counts a retry and re-enters as 3. Timed states stamp stateStartTime, and 12
	 * pauses the timer and drops one item. Menu states clear the soft keys and call onIdle. State
	 * 8 appears in two branches, but only the first, the time stamp, runs.
	 */
	public final void changeState(int newState) {
		playState = newState;
		if (newState == 2) {
			if (timerStarted) {
				timer.resume();
				return;
			}
		} else if (newState == 6) {
			// showOutcome needs playState 2 or 6; it was set to 6 just above, so the check passes
			// and playState ends as 8.
			showOutcome();
			((GameCanvas) canvas).stopSounds();
		} else if (newState == 7) {
			retries++;
			// The recursive call sets playState to 3 and stamps the time, so 7 never remains the
			// current state.
			changeState(3);
			((GameCanvas) canvas).stopSounds();
		} else if (newState == 3
				|| newState == 4
				|| newState == 13
				|| newState == 5
				|| newState == 14
				|| newState == 8) {
			if (newState == 5) {
				((GameCanvas) canvas).replaySound();
			}
			stateStartTime = System.currentTimeMillis();
		} else if (newState == 12) {
			if (timer != null) {
				timer.pause();
			}
			setItemCount(itemCount - 1);
			stateStartTime = System.currentTimeMillis();
		} else if (newState == 0
				|| newState == 11
				|| newState == 1
				|| newState == 8
				|| newState == 9) {
			((GameCanvas) canvas).setSoftKeys(null, null);
			onIdle();
			((GameCanvas) canvas).stopSounds();
		}
	}

	/**
	 * Draws the scene first, then layers by state. States 0, 1, 11, 9 and 15 draw only the menu
	 * popup. Other states draw the progress bar (when drawHud), score and items. On top of that
	 * come the pause popup for 16, overlay frame 0 for 4 and 13, overlay frame 1 for 5, and the
	 * centred choice image for 8.
	 */
	public final void paint(Graphics graphics) {
		paintScene(graphics);
		if (playState != 0 && playState != 1 && playState != 11 && playState != 9
				&& playState != 15) {
			drawing = false;
			if (drawHud) {
				drawProgress(graphics);
			}
			drawScore(graphics);
			drawItems(graphics);
			if (playState == 16) {
				GameCanvas.getGameMenu().paint(graphics,
						GameCanvas.fontColors[1]);
				return;
			}
			if (playState != 4 && playState != 13) {
				if (playState == 5) {
					overlaySprite.setFrame(1);
					overlaySprite.paint(graphics);
					return;
				}
				if (playState == 8) {
					choiceSprite.setPosition(
							(getScreenWidth() - choiceSprite.width) / 2,
							(getScreenHeight() - choiceSprite.height) / 2);
					choiceSprite.paint(graphics);
				}
				return;
			}
			overlaySprite.setFrame(0);
			overlaySprite.paint(graphics);
			return;
		}
		GameCanvas.getGameMenu().paint(graphics,
				GameCanvas.fontColors[1]);
		drawing = true;
	}

	public abstract void paintScene(Graphics graphics);

	/**
	 * Paints only after setItemCount loaded the frame. Text such as "x3" is placed near the
	 * frame's lower-right corner, raised by one digit height plus the offsets.
	 */
	private void drawItems(Graphics graphics) {
		if (itemFrame != null) {
			itemBackground.paint(graphics);
			itemFrame.paint(graphics);
			GameCanvas.getGameMenu().drawNumber(graphics,
					new StringBuffer().append("x").append(itemCount).toString(),
					new int[] {
							itemIconPosition[0] + itemFrame.width - itemTextOffset[0],
							itemIconPosition[1] + itemFrame.height
									- GameCanvas.getGameMenu().digitSize()[1]
									- itemTextOffset[1] });
		}
	}

	/**
	 * percent is remaining time over duration: 15000 of 30000 ms gives 50, so the clip starts 75 *
	 * 50 / 100 = 37 px right of the bar and hides its left part. The bar shrinks across 75 px as
	 * time runs out. Reading getElapsed here also advances the countdown.
	 */
	public final void drawProgress(Graphics graphics) {
		if (timerStarted && progressBar != null) {
			int percent = (int) (timer.getElapsed() * 100L / duration);
			progressFrame.paint(graphics);
			int[] pos = {
					progressBar.posX + 75 * (100 - percent) / 100,
					progressBar.posY };
			graphics.setClip(pos[0], pos[1], progressBar.width,
					progressBar.height);
			progressBar.paint(graphics);
			graphics.setClip(0, 0, getScreenWidth(), getScreenHeight());
		}
	}

	/**
	 * Centres inside a 3-pixel side margin and below a 12-pixel top band. For a 60-wide panel and
	 * 5 digits of 8 px, x = posX + 3 + (54 - 40) / 2 = posX + 10.
	 */
	private void drawScore(Graphics graphics) {
		if (scorePanel != null) {
			scorePanel.paint(graphics);
			int[] charSize = GameCanvas.getGameMenu().digitSize();
			// center the score text inside the panel
			int[] textPos = {
					scorePanel.posX + 3
							+ (scorePanel.width - 6 - charSize[0] * scoreText.length()) / 2,
					scorePanel.posY + 12 + (scorePanel.height - 12 - charSize[1]) / 2 };
			GameCanvas.getGameMenu().drawNumber(graphics, scoreText, textPos);
			panelIcon.paint(graphics);
		}
	}

	/**
	 * In menu states, fire (-5) advances the popup sequence from the current state unless
	 * keyLocked, and codes -2 and -1 scroll the popup by +1 and -1. In 4 and 13, any key moves on
	 * to 5 or 14.
	 */
	public void onInput(int keyCode, long time) {
		if (playState == 0 || playState == 9
				|| playState == 11 || playState == 1) {
			switch (keyCode) {
			case -5:
				if (!keyLocked) {
					navigate(playState);
				}
				break;
			case -2:
				GameCanvas.getGameMenu().scrollBy(1);
				return;
			case -1:
				GameCanvas.getGameMenu().scrollBy(-1);
				return;
			}
		} else if (playState == 4) {
			changeState(5);
		} else if (playState == 13) {
			changeState(14);
		}
	}

	/**
	 * Steps through the intro popups. -1 shows the primary text if there is any, else falls to 0.
	 * 0 shows the secondary text if there is any, else falls to 1. 1 sets the menu soft key and
	 * starts in 4 (variant 1) or 3. 11 starts play in 2, and 9 leaves via returnToMenu. With both
	 * texts empty, -1 goes straight to play.
	 */
	private void navigate(int target) {
		if (target == -1) {
			if (primaryText.length() > 0) {
				playState = 0;
				titleSprite.setFrame(GameCanvas.primaryTitleFrame);
				GameCanvas.getGameMenu().showPopup(titleSprite,
						GameCanvas.replaceLineBreaks(primaryText));
				return;
			}
			navigate(0);
		} else if (target == 0) {

			if (secondaryText.length() > 0) {
				playState = 1;
				titleSprite.setFrame(GameCanvas.secondaryTitleFrame);
				GameCanvas.getGameMenu().showPopup(titleSprite,
						GameCanvas.replaceLineBreaks(primaryText));
				return;
			}
			navigate(1);
		} else {
			if (target == 1) {
				((GameCanvas) canvas).setSoftKeys(GameCanvas.menuKeyImage,
						null);
				changeState(variant == 1 ? 4
						: 3);
				return;
			}
			if (target == 11) {
				((GameCanvas) canvas).setSoftKeys(null, null);
				changeState(2);
				((GameCanvas) canvas).replaySound();
				return;
			}
			if (target == 9) {
				returnToMenu();
			}
		}
	}

	/**
	 * Handles soft keys by label. -6 with the menu label pauses and shows the quit popup, and -6
	 * with the yes label leaves. -7 with the no label returns to state 2, where onTick resumes the
	 * timer, and restores the menu key.
	 */
	public final void onMessage(int code, String text) {
		if (code == -6) {
			if (GameCanvas.menuKeyImage.equals(text)) {
				onIdle();
				titleSprite.setFrame(GameCanvas.pauseTitleFrame);
				GameCanvas.getGameMenu().showPopup(titleSprite,
						GameCanvas.replaceLineBreaks(GameCanvas.pgText));
				((GameCanvas) canvas).setSoftKeys(GameCanvas.yesKeyImage,
						GameCanvas.noKeyImage);
				return;
			}
			if (GameCanvas.yesKeyImage.equals(text)) {
				returnToMenu();
				return;
			}
		} else if (code == -7) {
			if (GameCanvas.noKeyImage.equals(text)) {
				playState = 2;
				onTick();
				((GameCanvas) canvas).replaySound();
				((GameCanvas) canvas).setSoftKeys(GameCanvas.menuKeyImage,
						null);
			} else {
				GameCanvas.okKeyImage.equals(text);
				return;
			}
		}
	}

	public abstract int computeOutcome();

	/**
	 * Standalone runs the main-menu flow item, stage jumping returns to the map, and otherwise the
	 * campaign flow advances. From pause state 16, or on any outcome but a win, the flow index is
	 * rewound to (level - 1) * 3, e.g. 6 for level 3. A win instead saves the score and settings.
	 */
	public final void returnToMenu() {
		if (standalone) {
			GameCanvas.difficultyOverridden = false;
			((GameCanvas) canvas).runFlowItem(Message
					.create("Main Menu"), this);
		} else if (GameCanvas.stageJumping) {
			((GameCanvas) canvas).returnToMap(this);
		} else {
			if (playState == 16) {
				((GameCanvas) canvas).flowIndex = level == 1 ? 0
						: (level - 1) * 3;
				((GameCanvas) canvas).advanceFlow(this);
				return;
			}
			if (computeOutcome() == 1) {
				((GameCanvas) canvas).setGameScore(score);
				((GameCanvas) canvas).flushSettings();
			} else if (computeOutcome() == -1) {
				((GameCanvas) canvas).flowIndex = level == 1 ? 0 : (level - 1) * 3;
			} else {
				((GameCanvas) canvas).flowIndex = level == 1 ? 0 : (level - 1) * 3;
			}
			((GameCanvas) canvas).advanceFlow(this);
		}
	}

	/**
	 * Hook called by update after an item loss whose outcome is not -1; empty here.
	 */
	public void onReset() {
	}

	/**
	 * Load progress reported through Counter, as stored by setProgress.
	 */
	public int getCount() {
		return progress;
	}

	public final void setProgress(int value) {
		progress = value;
		GameCanvas.sleep();
	}

	/**
	 * Needs onShow to have fetched vibrator; does nothing while vibration is off.
	 */
	public final void vibrate(int duration) {
		if (GameCanvas.vibrationOn) {
			vibrator.vibrate(duration);
		}
	}
}
