/*
 * Screen with two modes read from the header message. Mode 1 shows a level intro picture, text and
 * a selectable list before advancing the game flow. Mode 0 shows an animated title screen that
 * runs the next flow item on any key. onShow loads the mode's images while reporting load progress
 * through Counter. update pushes the intro text into the game menu once onTick marks it ready, and
 * onHide frees what the mode loaded.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class LevelScreen extends Screen implements Counter {
	private final int mode;
	private int progress;
	private AnimatedImage[] sprites;
	private boolean keysEnabled = true;

	private int level;
	/**
	 * Layout values passed to setLayout; in mode 1, onShow adds the footer's y to the second
	 * entry.
	 */
	private int[] hudPositions = { 24, 22, 126, 38 };
	private final int[] origin = { 0, 0 };
	private String introText;
	private boolean exitRequested = false;
	private final String[] imageNames = { "000.png", "005.jpg", "003.png" };
	private final int[] imageYOffsets = { 5, 0, 180 };
	private AnimatedImage reelSprite;
	private AnimatedImage markerSprite;
	private AnimatedImage blinkSprite = null;
	private int frameCount = 5;
	private int frame = 0;
	private int[] reelPosition = { 115, 172 };
	private int frameDelay = 2;
	private int frameTick = 0;
	private int markerFrame = 0;
	/**
	 * Marker frames: 0 except at steps 4 and 6, which show frame 1.
	 */
	private int[] markerSequence = { 0, 0, 0, 0, 1, 0, 1, 0 };
	private int markerTick = 0;
	private int markerDelay = 2;
	private int[] markerPosition = { 62, 105 };
	private long startTime;
	private Message nextData;
	private boolean dataReady;
	private boolean transitionStarted = false;

	/**
	 * The name is header.name followed by the current time in ms. header must hold two integer
	 * tokens, mode then level, or readInt fails.
	 */
	public LevelScreen(Message header, Message nextData) {
		super(new StringBuffer().append(header.name)
				.append(System.currentTimeMillis()).toString());
		this.mode = header.readInt();
		this.level = header.readInt();

		this.nextData = nextData;
	}

	public final void onShow() {
		if (mode == 1) {
			sprites = new AnimatedImage[2];
			setProgress(10);
			sprites[0] = AnimatedImage.loadSheet("026.png", 1, 1);
			sprites[0].setPosition(0, getScreenHeight() - sprites[0].height);
			setProgress(40);
			// The picture name is 0 followed by 20 + level - 1, e.g. level 3 gives 022.jpg.
			sprites[1] = AnimatedImage.loadImage(new StringBuffer("0").append(
					20 + level - 1).append(".jpg")
					.toString());
			sprites[1].setPosition(origin[0], origin[1]);
			setProgress(70);
			// Moves the text layout down by the footer's top edge.
			hudPositions[1] += sprites[0].posY;
			StringTable stringTable = canvas.midlet.strings;
			try {
				stringTable.loadStrings("in");
				this.introText = stringTable.getString(new StringBuffer("I")
						.append(level).toString());
				// Marks the text ready for the next update; skipped when loading the strings
				// throws.
				onTick();
			} catch (IOException ex) {
			} finally {
				stringTable.clear();
			}
			setProgress(99);
			((GameCanvas) canvas).setSoftKeys(GameCanvas.menuKeyImage,
					GameCanvas.okKeyImage);
		} else if(mode == 0){
			sprites = new AnimatedImage[imageNames.length];
			setProgress(25);
			for (int i = 0; i < sprites.length; i++) {
				sprites[i] = AnimatedImage.loadSheet(imageNames[i], 1, 1);
				sprites[i].setPosition(
						(getScreenWidth() - sprites[i].width) / 2,
						imageYOffsets[i]);
			}
			// The first image is placed again, 2 pixels right of centre.
			sprites[0].setPosition(
					(getScreenWidth() - sprites[0].width) / 2 + 2,
					imageYOffsets[0]);
			setProgress(50);
			blinkSprite = AnimatedImage.loadImage("004.png");
			// The blink image sits at two thirds of the free vertical space.
			blinkSprite.setPosition(
					(getScreenWidth() - blinkSprite.width) / 2,
					(getScreenHeight() - blinkSprite.height) * 2 / 3);
			reelSprite = AnimatedImage.loadSheet("054.jpg", 5, 1);
			markerSprite = AnimatedImage.loadSheet("053.png", 1, 2);
			setProgress(100);
			startTime = System.currentTimeMillis();
			((GameCanvas) canvas).setSoftKeys(null, null);
		}
	}

	public final void onTick() {
		if (mode == 1) {
			dataReady = true;
		}
	}

	/**
	 * In mode 1, fire advances the flow at most once, guarded by exitRequested, and -2 and -1 move
	 * the menu selection. In mode 0, the first key of any kind runs nextData.
	 */
	public final void onInput(int keyCode, long time) {
		if (mode == 1){
			if (keysEnabled) {
				switch (keyCode) {
				case -5:
					if (!exitRequested) {
						((GameCanvas) canvas).advanceFlow(this);
						exitRequested = true;
					}
					break;
				case -2:
					GameCanvas.getGameMenu().moveSelection(1);
					return;
				case -1:
					GameCanvas.getGameMenu().moveSelection(-1);
					return;
				}
				return;
			}
			keysEnabled = true;
		} else if (mode == 0) {
			if (!transitionStarted) {
				transitionStarted = true;
				((GameCanvas) canvas).runFlowItem(nextData, this);
			}
		}
	}

	/**
	 * Mode 1 only: the menu soft key opens the overlay and the ok key acts like fire.
	 */
	public final void onMessage(int code, String text) {
		if (mode == 1) {
			if (code == -6) {
				if (GameCanvas.menuKeyImage.equals(text)) {
					((GameCanvas) canvas).showOverlay(this);
					return;
				}
			} else if (code == -7) {
				if (GameCanvas.okKeyImage.equals(text)) {
					onInput(-5, 0L);
				}
			}
		}
	}

	/**
	 * The frame advances after markerDelay + 1 paints, so every third paint with a delay of 2,
	 * cycling through the eight-step sequence.
	 */
	public final void drawMarker(Graphics graphics) {
		markerSprite.setFrame(markerSequence[markerFrame]);
		markerSprite.setPosition(markerPosition[0], markerPosition[1]);
		markerSprite.paint(graphics);
		if (markerTick < markerDelay) {
			markerTick++;
			return;
		}
		markerFrame = ++markerFrame % markerSequence.length;
		markerTick = 0;
	}

	/**
	 * Same pacing as drawMarker: the 5-frame reel advances every third paint and wraps to frame 0.
	 */
	public final void drawReel(Graphics graphics) {
		reelSprite.setFrame(frame);
		reelSprite.setPosition(reelPosition[0], reelPosition[1]);
		reelSprite.paint(graphics);
		if (frameTick < frameDelay) {
			frameTick++;
			return;
		}
		frame = ++frame % frameCount;
		frameTick = 0;
	}

	/**
	 * Mode 0 also frees its own three sprites; nextData is dropped in both modes.
	 */
	public final void onHide() {
		AnimatedImage.disposeAll(sprites);
		sprites = null;
		if (mode == 1) {
			GameCanvas.getGameMenu().clear();
		} else if (mode == 0) {
			reelSprite.dispose();
			reelSprite = null;
			markerSprite.dispose();
			markerSprite = null;
			blinkSprite.dispose();
			blinkSprite = null;
		}
		nextData = null;
		System.gc();
	}

	/**
	 * Clears dataReady so the text is laid out once per onTick.
	 */
	public final void update() {
		if (dataReady) {
			GameCanvas.getGameMenu().setLayout(hudPositions,
					GameCanvas.replaceLineBreaks(introText));
			dataReady = false;
		}
	}

	/**
	 * Mode 1 draws the picture, then the footer twice with the right copy mirrored, then the menu
	 * list. Mode 0 fills a solid background and layers the images, animations and blinking prompt.
	 */
	public final void paint(Graphics graphics) {
		if (mode == 1) {
			sprites[1].paint(graphics);
			if (keysEnabled) {
				for (int i = 0; i < 2; i++) {
					sprites[0].setMirrored(i != 0);
					sprites[0].setPosition(i * getScreenWidth() / 2,
							getScreenHeight() - sprites[0].height);
					sprites[0].paint(graphics);
				}
				GameCanvas.getGameMenu().paintList(graphics,
						GameCanvas.fontColors[1]);
				return;
			}
		} else if (mode == 0) {
			AnimatedImage.setColor(graphics, 3754013);
			graphics.fillRect(0, 0, getScreenWidth(), getScreenHeight());
			sprites[1].paint(graphics);
			sprites[0].paint(graphics);
			drawMarker(graphics);
			drawReel(graphics);
			// blink every half second
			if (((System.currentTimeMillis() - startTime) / 500L) % 2 == 0) {
				blinkSprite.paint(graphics);
			}
			sprites[2].paint(graphics);
		}
	}

	public final int getCount() {
		return progress;
	}

	public final void setProgress(int value) {
		progress = value;
		GameCanvas.sleep();
	}
}
