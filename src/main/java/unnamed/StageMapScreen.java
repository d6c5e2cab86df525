/*
 * Drives a stage-selection map where a player sprite walks along a path of waypoints. It first
 * walks automatically to the newest unlocked stage, then moves between unlocked stages under left
 * and right keys. The constructor picks the starting waypoint and mode, and onShow loads sprites
 * while reporting loading progress. update steps the walk every fourth call, paint draws the path
 * and sprites, and onInput or onMessage confirm a choice. Sprites exist only between onShow and
 * onHide.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StageMapScreen extends Screen implements Counter {
	/**
	 * Loading progress, set in steps of 20 during onShow and read through getCount.
	 */
	private int progress = 0;

	public StageMapScreen(Message message, int level) {
		super(message.name + System.currentTimeMillis());
		// maxStage indexes stageThresholds, so it must stay within 0..5, and on a fresh entry it
		// must be at least 1 because onShow reads gameNames[level - 1].
		maxStage = message.readInt();
		if (!GameCanvas.returningToMap) {
			// A fresh entry starts one stage back so update can animate the walk forward; with
			// maxStage 2 it starts at waypoint 4 and walks to 9, five steps of four updates each.
			stage = stageThresholds[Math.max(0, maxStage - 1)];
			mode = 0;
			this.level = Math.max(0, maxStage);
		} else {
			// On return the player starts on the given level's waypoint, already in free-selection
			// mode.
			stage = stageThresholds[Math.max(0, level)];
			mode = 1;
			this.level = level;
		}
	}

	public final void onShow() {
		System.gc();
		setProgress(20);
		background[0] = AnimatedImage.loadSheet(imageNames[0], 1, 1);
		background[1] = AnimatedImage.loadImage(imageNames[1]);
		// Places the bottom of the banner just above the soft key bar.
		titleY = getScreenHeight() - background[0].height
				- GameCanvas.softKeyBar.height;
		// Puts the banner's right edge at screen centre; paint adds a mirrored copy to its right.
		background[0].setPosition(getScreenWidth() / 2 - background[0].width,
				titleY);
		background[1].setPosition(0, 0);
		// HUD and title coordinates are relative to the banner and are shifted into screen
		// coordinates in place.
		hudPos[0] += background[0].posX;
		hudPos[1] += background[0].posY;
		titlePos[0] += background[0].posX;
		titlePos[1] += background[0].posY;
		setProgress(40);
		cursorSprite = AnimatedImage.loadSheet("013.png", 1, 1);
		for (int i = 0; i < digits.length; i++) {
			digits[i] = Math.abs(GameCanvas.random.nextInt()) % 10 + 1;
		}
		pathSprites[0] = AnimatedImage.loadSheet("014.png", 2, 1);
		pathSprites[1] = AnimatedImage.loadSheet("015.png", 2, 1);
		setProgress(60);
		player = AnimatedImage.loadSheet("052.png", 1, 1);
		positions = new int[layout.length][2];
		// Each player position is its waypoint shifted left by a sixth of the sprite width and up
		// by half its height.
		for (int i = 0; i < positions.length; i++) {
			positions[i][0] = layout[i][0] - player.width / 6;
			positions[i][1] = layout[i][1] - player.height / 2;
		}
		positions[positions.length - 2][1] = 0;
		setProgress(80);
		GameCanvas.getGameMenu().setLayout(hudPos,
				GameCanvas.replaceLineBreaks(GameCanvas.gameNames[level - 1]));
		setProgress(100);
		// In free-selection mode the confirm soft key is offered at once; in mode 0 it appears
		// only when the walk ends.
		if (mode == 1) {
			((GameCanvas) canvas).setSoftKeys(GameCanvas.menuKeyImage,
					GameCanvas.okKeyImage);
			currentLevel = level;
			targetStage = stage;
			levelDone = true;
		} else {
			((GameCanvas) canvas).setSoftKeys(GameCanvas.menuKeyImage, null);
		}
	}

	public final void onHide() {
		digits = null;
		AnimatedImage.disposeAll(background);
		background = null;
		AnimatedImage.disposeAll(pathSprites);
		pathSprites = null;
		if (cursorSprite != null) {
			cursorSprite.dispose();
			cursorSprite = null;
		}
		if (player != null) {
			player.dispose();
			player = null;
		}
		GameCanvas.getGameMenu().clear();
		System.gc();
	}

	/**
	 * Only exact threshold waypoints change the mirroring, so between stages the player keeps the
	 * facing of the last threshold passed.
	 */
	private void applyStageFlags() {
		for (int i = 0; i < stageFlags.length; i++) {
			if (stageThresholds[i] == stage) {
				player.setMirrored(stageFlags[i]);
				return;
			}
		}
	}

	public final void update() {
		applyStageFlags();
		// onTick only sets this flag; the menu layout is rebuilt on the next update.
		if (needsRedraw) {
			GameCanvas.getGameMenu()
					.setLayout(
							hudPos,
							GameCanvas.replaceLineBreaks(GameCanvas.gameNames[level - 1]));
			needsRedraw = false;
		}
		if (mode == 0) {
			// Moves one waypoint every four updates until the newest threshold is reached.
			if (stage < stageThresholds[maxStage] && stepTicks > 0) {
				stepTicks--;
				if (stepTicks <= 0) {
					stepTicks = 4;
					stage++;
					if (stage >= stageThresholds[maxStage]) {
						// On arrival, switches to selection mode with the current level equal to
						// maxStage and enables confirm.
						mode = 1;
						currentLevel = maxStage;
						targetStage = stage;
						levelDone = true;
						((GameCanvas) canvas).setSoftKeys(GameCanvas.menuKeyImage,
								GameCanvas.okKeyImage);
						return;
					}
				}
			}
		} else if (moveDir != 0 && stepTicks > 0) {
			// Uses the same four-update stepping toward targetStage, in the direction set by
			// changeLevel.
			stepTicks--;
			if (stepTicks <= 0) {
				stepTicks = 4;
				stage += moveDir;
				if ((moveDir < 0 && stage <= targetStage)
						|| (moveDir > 0 && stage >= targetStage)) {
					moveDir = 0;
					levelDone = true;
					((GameCanvas) canvas).setSoftKeys(GameCanvas.menuKeyImage,
							GameCanvas.okKeyImage);
				}
			}
		}
	}

	public final void onTick() {
		needsRedraw = true;
	}

	public final void paint(Graphics graphics) {
		AnimatedImage.setColor(graphics, 0xFF000000);
		graphics.fillRect(0, 0, getScreenWidth(), getScreenHeight());
		background[1].paint(graphics);
		drawPath(graphics);
		for (int i = 0; i < 2; i++) {
			background[0].setMirrored(i != 0);
			background[0].setPosition(getScreenWidth() / 2
					- background[0].width + background[0].width * i, titleY);
			background[0].paint(graphics);
		}
		player.paint(graphics);
		GameCanvas.getGameMenu().paintList(graphics, GameCanvas.fontColors[0]);
	}

	private void drawPath(Graphics graphics) {
		int thresholdIndex = 0;
		int drawStage;
		// In selection mode the whole unlocked path is drawn, wherever the player stands.
		if (mode == 0){
			drawStage = stage;
		} else {
			drawStage = stageThresholds[Math.max(0, maxStage)];
		}
		player.setPosition(positions[stage][0], positions[stage][1]
				- player.height / 4);
		// the player bobs up and down once the last unlocked stage is reached
		if (drawStage == stageThresholds[maxStage]) {
			int posX = player.posX;
			int posY = player.posY;
			player.setPosition(posX, posY + 1 * bobDir);
			// bobDir flips whenever bobTimer reaches a multiple of four: from 0 the timer runs to
			// -4 and back to 0, so the sprite spends about four frames one pixel down and four one
			// pixel up.
			if (bobTimer % 4 == 0) {
				bobDir *= -1;
			}
			bobTimer += bobDir;
		} else {
			bobTimer = 0;
			bobDir = 1;
		}
		// blinkTimer cycles 5, 4, …, 0, 6 across paints and drives the lit segment below.
		if (blinkTimer > 0) {
			blinkTimer--;
		} else {
			blinkTimer = 6;
		}
		// Waypoints listed in stageThresholds are drawn as the marker instead of a path piece.
		// Their layout rows have only two entries, so thresholdIndex must advance in step or
		// layout[pos][2] would be read on them.
		for (int pos = 0; pos <= drawStage; pos++) {
			if (pos != stageThresholds[thresholdIndex]) {
				// Column 2 picks one of the two path sheets, and a negative column 3 mirrors it.
				pathSprites[layout[pos][2]].setMirrored(layout[pos][3] < 0);
				// Segments more than six before the newest threshold are always lit, and the last
				// six light one at a time. With threshold 9, waypoint 3 lights when blinkTimer is
				// 6 and waypoint 8 when it is 1, chasing toward the marker.
				if (pos < stageThresholds[maxStage] - 6 || pos == stageThresholds[maxStage]
						- blinkTimer) {
					pathSprites[layout[pos][2]].setFrame(1);
				} else {
					pathSprites[layout[pos][2]].setFrame(0);
				}
				pathSprites[layout[pos][2]].setPosition(layout[pos][0],
						layout[pos][1]);
				pathSprites[layout[pos][2]].paint(graphics);
			} else {
				cursorSprite.setPosition(layout[pos][0], layout[pos][1]);
				cursorSprite.paint(graphics);
				thresholdIndex++;
			}
		}
	}

	/**
	 * Starts a walk one level left or right and withholds confirm until update reports arrival at
	 * that level's threshold waypoint.
	 */
	private final void changeLevel(int moveDelta) {
		moveDir = moveDelta;
		stepTicks = 4;
		currentLevel += moveDir;
		targetStage = stageThresholds[currentLevel];
		level = currentLevel;
		GameCanvas.getGameMenu()
				.setLayout(
						hudPos,
						GameCanvas.replaceLineBreaks(GameCanvas.gameNames[currentLevel - 1]));
		levelDone = false;
		((GameCanvas) canvas).setSoftKeys(GameCanvas.menuKeyImage, null);
	}

	public final void onInput(int keyCode, long time) {
		if (keyCode == -1) {
			GameCanvas.getGameMenu().scrollBy(-1);
		} else if (keyCode == -2) {
			GameCanvas.getGameMenu().scrollBy(1);
		}
		if (mode == 1 && levelDone) {
			if (keyCode == -3) {
				// Selection stays within levels 1..maxStage.
				if (currentLevel > 1) {
					changeLevel(-1);
					return;
				}
			} else if (keyCode == -4) {
				if (currentLevel < maxStage) {
					changeLevel(1);
					return;
				}
			} else if (keyCode == -5) {
				// Confirming the newest level advances the flow, while an older level jumps to its
				// zero-based index; exitRequested lets either happen at most once.
				if (currentLevel == maxStage) {
					if (!exitRequested) {
						((GameCanvas) canvas).advanceFlow(this);
						exitRequested = true;
					}
				} else if (!exitRequested) {
					((GameCanvas) canvas).jumpToStage(this, currentLevel - 1);
					exitRequested = true;
				}
			}
		}
	}

	public final void onMessage(int action, String info) {
		// A -6 soft key event with menuKeyImage opens an overlay; -7 with okKeyImage acts like the
		// confirm key, but only after arrival.
		if (action == -6) {
			if (GameCanvas.menuKeyImage.equals(info)) {
				((GameCanvas) canvas).showOverlay(this);
			}
		} else if (action == -7) {
			if (levelDone && GameCanvas.okKeyImage.equals(info)) {
				onInput(-5, 0);
			}
		}
	}

	public final int getCount() {
		return progress;
	}

	/**
	 * Besides storing the progress value, each call also runs GameCanvas.sleep.
	 */
	public final void setProgress(int count) {
		progress = count;
		GameCanvas.sleep();
	}

	/**
	 * Each row holds a waypoint's x, y, path sheet index and mirror sign; rows at the
	 * stageThresholds indices hold only x and y.
	 */
	private int[][] layout = { { 122, 163, 0, 0 }, { 109, 158, 0, 0 },
			{ 97, 153, 0, 0 }, { 85, 148, 0, 0 }, { 63, 131 },
			{ 83, 130, 0, -1 }, { 96, 124, 0, -1 }, { 108, 119, 0, -1 },
			{ 122, 113, 0, -1 }, { 134, 96 }, { 121, 97, 0, 0 },
			{ 107, 91, 0, 0 }, { 94, 86, 0, 0 }, { 79, 80, 0, 0 }, { 60, 64 },
			{ 70, 56, 1, 0 }, { 76, 45, 1, 0 }, { 81, 33, 1, 0 },
			{ 87, 22, 1, 0 }, { 91, 1 }, { 91, 1 } };
	/**
	 * The waypoint index of each stage marker, indexed by level.
	 */
	private final int[] stageThresholds = { 0, 4, 9, 14, 19, 20 };
	private int[][] positions;
	/**
	 * Player mirroring for each threshold, in stageThresholds order.
	 */
	private final boolean[] stageFlags = { false, false, true, false, true,
			true };
	private byte blinkTimer = 6;
	private int maxStage;
	private int stage = 0;
	private int level;
	private int stepTicks = 4;
	private AnimatedImage[] background = new AnimatedImage[2];
	private final String[] imageNames = { "010.png", "001.jpg" };
	private int[] titlePos = { 38, 27 };
	private AnimatedImage cursorSprite;
	private int[] digits = new int[stageThresholds.length];
	private AnimatedImage[] pathSprites = new AnimatedImage[2];
	private AnimatedImage player;
	private int[] hudPos = { 10, 10, 95, 20 };
	/**
	 * In mode 0 the player walks automatically to the newest stage; in mode 1 the player chooses.
	 */
	private int mode = 0;
	private boolean levelDone = false;
	private int moveDir = 0;
	private int currentLevel = 0;
	private int targetStage = 0;
	private boolean exitRequested = false;
	private boolean needsRedraw = false;
	private int titleY;
	private int bobDir = 1;
	private int bobTimer = 0;
}
