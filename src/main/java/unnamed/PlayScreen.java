/*
 * Runs a four-slot shooting screen in one of three modes chosen from the canvas difficulty, where
 * each slot holds ammo the player fires off. onShow loads sounds and images, fills every slot with
 * the level's ammo and starts the level timer. updateScene advances the animations, the level 1
 * random aim, and the level 2 and 3 gauge and track marker; paintScene draws from that shared
 * state. Input handlers pick a slot by aim or by track position and set phase and selectedSlot.
 * computeOutcome scores emptied slots and reports the result, and onHide disposes what onShow
 * loaded.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PlayScreen extends GameplayScreen
{
	/**
	 * PHASE_IDLE draws the resting board, PHASE_ARM animates selectorSprite for slots 0 and 1, and
	 * PHASE_RELEASE animates typeSprite for slots 2 and 3.
	 */
	private static final int PHASE_IDLE = 0, PHASE_ARM = 1, PHASE_RELEASE = 2;
	private static final int SLOT_COUNT = 4;

	/**
	 * onShow makes the last entry the current sound through setCurrentSound and loads the others;
	 * entry 0 plays on a launch and entry 1 on a miss or an unfilled gauge.
	 */
	private String[] soundFiles =
	{"101.wav", "102.wav", "100_background.mid"};

	/**
	 * Number of further computeOutcome calls that return 0 once all ammo is gone before a win is
	 * reported; onShow sets it to 20.
	 */
	private int endDelay;
	/**
	 * Offset subtracted from every authored coordinate below; instance initializers run in
	 * declaration order, so origin must stay above the arrays that read it. For example
	 * pointerPosition becomes {98 - 33, 85 - 57} = {65, 28}.
	 */
	private int[] origin =
	{33, 57};

	private AnimatedImage background;

	private AnimatedImage boardSprite;

	/**
	 * boardSprite positions during PHASE_ARM, indexed [which][frameIndex], where which is 1 only
	 * for slot 1 and selects the mirrored layout.
	 */
	private final int[][][] leftSlotPositions =
	{{{110 - origin[0], 70 - origin[1]}, { 97 - origin[0], 72 - origin[1]}, { 96 - origin[0], 80 - origin[1]}}
	,{{ 81 - origin[0], 70 - origin[1]}, { 99 - origin[0], 72 - origin[1]}, { 93 - origin[0], 80 - origin[1]}}};
	/**
	 * boardSprite positions during PHASE_RELEASE, indexed the same way, with which set to 1 only
	 * for slot 3.
	 */
	private final int[][][] rightSlotPositions =
	{{{134 - origin[0], 81 - origin[1]}, {128 - origin[0], 79 - origin[1]}, {115 - origin[0], 82 - origin[1]}}
	,{{ 59 - origin[0], 82 - origin[1]}, { 70 - origin[0], 79 - origin[1]}, { 82 - origin[0], 81 - origin[1]}}};
	private final int[] pointerPosition =
	{98 - origin[0], 85 - origin[1]};

	private AnimatedImage cursorSprite;

	private final int[] cursorPosition =
	{75 - origin[0], 170 - origin[1]};

	private AnimatedImage selectorSprite;

	/**
	 * selectorSprite positions per [which][frameIndex]; selectorFrames gives the sheet frame for
	 * each step, and frame 3, the last step, is what paintScene checks before showing the slot
	 * indicators.
	 */
	private final int[][][] selectorPositions =
	{{{69 - origin[0], 79 - origin[1]}, {70 - origin[0], 79 - origin[1]}
		, {63 - origin[0], 78 - origin[1]}}
	,{{69 - origin[0], 79 - origin[1]}, {70 - origin[0], 79 - origin[1]}
		, {76 - origin[0], 79 - origin[1]}}};
	private final int[] selectorFrames =
	{1, 2, 3};

	private final int[] selectorBase =
	{69 - origin[0], 79 - origin[1]};

	private AnimatedImage typeSprite;

	/**
	 * typeSprite positions per [which][frameIndex], paired with typeFrames; frame 2 is the last
	 * step and triggers the indicators in paintScene.
	 */
	private final int[][][] typePositions =
	{{{90 - origin[0], 85 - origin[1]}, {76 - origin[0], 85 - origin[1]}
		, {64 - origin[0], 85 - origin[1]}}
	,{{28 - origin[0], 85 - origin[1]}, {42 - origin[0], 85 - origin[1]}
		, {54 - origin[0], 85 - origin[1]}}};
	private final int[] typeFrames =
	{0, 1, 2};

	private AnimatedImage hitSprite;

	/**
	 * Draw position of each slot 0 to 3; drawSlot shows hitSprite frame 0 for slots 0 and 1 and
	 * frame 1 for slots 2 and 3, and only while the slot has ammo.
	 */
	private final int[][] slotPositions =
	{{64 - origin[0], 131 - origin[1]},{113 - origin[0], 131 - origin[1]}
		,{64 - origin[0], 195 - origin[1]},{113 - origin[0], 195 - origin[1]}};

	private AnimatedImage hintSprite;

	private final int[][] hintPositions =
	{{0 - origin[0], 110 - origin[1]}, {161 - origin[0], 110 - origin[1]}};

	private AnimatedImage markerSprite;

	private final int[][] markerPositions =
	{{66 - origin[0], 130 - origin[1]}, {130 - origin[0], 130 - origin[1]}
		, {66 - origin[0], 196 - origin[1]}, {130 - origin[0], 196 - origin[1]}};

	private AnimatedImage flashSprite;

	private final int[][] flashPositions =
	{{38 - origin[0], 130 - origin[1]}, {110 - origin[0], 130 - origin[1]}
		, {38 - origin[0], 192 - origin[1]}, {110 - origin[0], 192 - origin[1]}};

	private AnimatedImage effectSprite;

	private final int[][] effectPositions =
	{{43 - origin[0], 103 - origin[1]}, {114 - origin[0], 103 - origin[1]}
		, {38 - origin[0], 172 - origin[1]}, {119 - origin[0], 172 - origin[1]}};

	/**
	 * advanceAnimation bumps frameCounter on each update and moves frameIndex only on even counts,
	 * so each frame holds for two updates.
	 */
	private int frameCounter;
	private int frameIndex = 0;

	private boolean flashActive;
	private int flashTicks;

	private boolean bonusActive;
	private int bonusTicks;

	/**
	 * Set once per slot when its ammo first reaches zero, so markSlotUsed starts the flash only
	 * once for that slot.
	 */
	private boolean[] slotUsed = new boolean[4];
	private int phase = 0;
	/**
	 * Stays -1 until a handler picks a slot; markSlotUsed does nothing while it is -1.
	 */
	private int selectedSlot = -1;

	private int aimOffset = 30;
	private int barOffset = 30;

	private AnimatedImage aimSprite;

	private AnimatedImage ticketSprite;

	private AnimatedImage panelSprite;

	private AnimatedImage scoreSprite;

	/**
	 * Index into trackPath of the ticket that moves in levels 2 and 3; the trackRanges interval it
	 * falls in decides which slot a press selects.
	 */
	private int trackIndex = 0;

	private int elapsedSeconds;

	/**
	 * 1 while a level 3 countdown runs; it stops gauge refill and track movement and keeps another
	 * countdown from starting until updateScene clears it.
	 */
	private int timerRunning = 0;

	/**
	 * Slot armed by the level 3 countdown; 4 means none, which drawTimer skips because it is not
	 * below SLOT_COUNT and which onInputRelease restores after firing.
	 */
	private int lastSlot = 4;

	/**
	 * Level time limits in milliseconds, indexed by difficultyLevel - 1 and passed to startTimer.
	 */
	private int[] durations =
	{30000, 60000, 40000};

	/**
	 * Milliseconds either side of timerDuration in which a level 3 release fires; with a 3000 ms
	 * countdown a release at 2900 ms fires and one at 3200 ms does not, since both bounds are
	 * exclusive.
	 */
	private int tolerance = 200;

	/**
	 * Starting rounds per slot for each level; level 2 gives every slot 3, so 12 rounds in all.
	 */
	private int[] ammoCounts =
	{7, 3, 1};

	private long pausedElapsed = 0;

	/**
	 * drawGauge places segment i at the bar's left edge plus barGap * i + (i - 1) * barWidth, so
	 * segments start 5 px apart and, at barSize width 4, leave a 1 px gap: segment 1 at +4,
	 * segment 2 at +9.
	 */
	private int barGap = 4;
	private int barWidth = 1;
	private final int[] barSize =
	{4, 7};

	private final int[] spinnerPosition =
	{55 - origin[0], 116 - origin[1]};

	private final int[][] countdownPositions =
	{{39 - origin[0], 132 - origin[1]}, {190 - origin[0], 132 - origin[1]}
		, {35 - origin[0], 210 - origin[1]}, {192 - origin[0], 210 - origin[1]}};

	/**
	 * Inclusive trackPath index ranges: a press in range 0 selects slot 2, range 1 slot 0, range 2
	 * slot 1 and range 3 slot 3, and any other index counts as a miss.
	 */
	private final int[][] trackRanges =
	{{6, 9}, {14, 16}, {25, 28}, {34, 36}};

	/**
	 * Screen points the ticket follows; onShow subtracts origin from each point in place, matching
	 * the offset the other arrays get at construction.
	 */
	private final int[][] trackPath =
	{{117, 223}, {107, 224}, { 98, 224}, { 88, 222}, { 78, 219}, { 68, 215},
		{ 58, 207}, { 55, 198}, { 51, 194}, { 44, 188}, { 43, 176}, { 43, 167},
		{ 44, 157}, { 47, 146}, { 53, 137}, { 59, 128}, { 65, 122}, { 74, 116},
		{ 85, 110}, { 94, 108}, {103, 107}, {114, 108}, {122, 109}, {131, 112},
		{138, 116}, {146, 122}, {152, 128}, {157, 136}, {163, 144}, {167, 152},
		{164, 160}, {163, 169}, {164, 176}, {161, 183}, {158, 189}, {154, 195},
		{147, 202}, {142, 208}, {135, 212}, {129, 218}, {122, 223}};

	private int aimGap = 10;

	/**
	 * 1 walks trackPath forward and 0 backward; toggleDirection flips it when a slot is launched.
	 */
	private int direction = 1;

	private int usedCount = 0;

	private int[] ammo = new int[SLOT_COUNT];

	private int difficultyLevel = 1;

	/**
	 * Number of trackPath points the ticket moves per update; onShow sets it to 1.
	 */
	private int step = difficultyLevel;

	/**
	 * Loading progress in percent, raised in steps during onShow and reported by getCount.
	 */
	private int progress = 0;

	/**
	 * gauge refills by gaugeStep per update up to gaugeMax and drops to 0 on each level 2 or 3
	 * press, so a refill takes 160 / 5 = 32 updates; launches need it full, and drawGauge shows
	 * gauge / gaugeUnit segments, 16 when full.
	 */
	private int gaugeMax = 160;

	private int gauge;

	private int gaugeStep = 5;
	private int gaugeUnit = 10;

	/**
	 * RGB rows: row 0 colours the gauge while it fills and row 2 once it is full.
	 */
	private int[][] colors =
	{{238, 134, 30}, {34, 151, 221}, {0, 255, 64}};

	/**
	 * Starts at 20 so the first level 1 update picks an aim at once; after that a new aim is
	 * picked every 21 updates.
	 */
	private int idleTicks = 20;

	/**
	 * Slot the level 1 aim points at, 0 to 3, or 4 for none; a keypad launch fires only when its
	 * key matches this slot.
	 */
	private int aimIndex = 0;

	/**
	 * Level 3 countdown length in milliseconds, drawn at random by startCountdown.
	 */
	private int timerDuration = 0;

	/**
	 * Start time of the running countdown in milliseconds; 0 means stopped, which updateScene
	 * treats as the end of the countdown.
	 */
	private long timerStart;

	// Create a new play screen
	public PlayScreen(String name, int stage, boolean standalone)
	{
		super(name, 1, stage, standalone);
	}

	public final int getCount()
	{
		return progress;
	}

	// Load the sounds and images
	public final void onShow()
	{
		// Order matters: sounds, then ammo, then images, raising progress between steps. Level 1
		// loads aimSprite only, while other levels load the panel, ticket and score sprites, and
		// paintScene and onHide branch on the same test. An exception stops loading, but the timer
		// and gauge are still set up.
		super.onShow();
		// getDifficulty is shifted to a 1-based level; durations and ammoCounts are indexed with
		// level - 1, so it must be 1 to 3.
		difficultyLevel = GameCanvas.getDifficulty() + 1;
		endDelay = 20;
		try
		{
			// Load the audio
			for(int i = 0; i < soundFiles.length; i++)
			{
				if(i == (soundFiles.length - 1))
				{
					// The last file is the background music
					((GameCanvas)canvas).setCurrentSound(soundFiles[i]);
				}
				else
				{
					((GameCanvas)canvas).loadSound(soundFiles[i]);
				}
			}

			progress = 20;
			step = 1;

			for(int i = 0; i < ammo.length; i++)
			{
				ammo[i] = ammoCounts[difficultyLevel - 1];
			}

			progress = 40;

			// Load the game images
			background = AnimatedImage.loadImage("100.jpg");
			background.setPosition(0, 0);

			boardSprite = AnimatedImage.loadImage("101.png");

			selectorSprite = AnimatedImage.loadSheet("102.png", 2, 2);

			cursorSprite = AnimatedImage.loadImage("103.png");
			cursorSprite.setPosition(cursorPosition[0]
				, cursorPosition[1]);

			progress = 60;

			typeSprite = AnimatedImage.loadSheet("104.png", 3, 1);

			hitSprite = AnimatedImage.loadSheet("106.png", 2, 1);

			hintSprite = AnimatedImage.loadSheet("113.png", 2, 1);

			markerSprite = AnimatedImage.loadImage("107.png");

			flashSprite = AnimatedImage.loadImage("108.png");

			effectSprite = AnimatedImage.loadSheet("109.png", 2, 1);

			progress = 80;

			if(difficultyLevel != 1)
			{
				panelSprite = AnimatedImage.loadSheet("110.png", 1, 1);

				ticketSprite = AnimatedImage.loadImage("111.png");

				scoreSprite = AnimatedImage.loadImage("112.png");
			}
			else
			{
				aimSprite = AnimatedImage.loadSheet("105.png", 3, 1);
			}

			progress = 99;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		// Starts the level clock, e.g. 60000 ms at level 2, and fills the gauge so the first press
		// can launch.
		startTimer(durations[difficultyLevel - 1]);
		gauge = gaugeMax;
		for(int i = 0; i < trackPath.length; i++)
		{
			for(int j = 0; j < trackPath[i].length; j++)
			{
				trackPath[i][j] -= origin[j];
			}
		}
	}

	// Paint the gauge
	public final void drawGauge(Graphics g)
	{
		// Paint the progress bar
		scoreSprite.setPosition((getScreenWidth() / 2 - scoreSprite.width / 2)
			, getScreenHeight() - barOffset);
		scoreSprite.paint(g);

		// Set the bar colours
		if(gauge != gaugeMax)
		{
			g.setColor(colors[0][0], colors[0][1], colors[0][2]);
		}
		else
		{
			g.setColor(colors[2][0], colors[2][1], colors[2][2]);
		}

		// Paint the individual segments of the progress bar
		for(int i = 1; i <= (gauge / gaugeUnit); i++)
		{
			g.fillRect(getScreenWidth() / 2 - scoreSprite.width / 2 + barGap * i
				+ ((i - 1) * barWidth), getScreenHeight() - barOffset + barGap
				, barSize[0], barSize[1]);
		}
	}

	// Update the gauge
	public final void fillGauge()
	{
		// Clamps at gaugeMax, so the handlers can test for a full gauge with exact equality.
		gauge += gaugeStep;
		if(gauge >= gaugeMax)
		{
			gauge = gaugeMax;
		}
	}

	// Is called when the game is restarted
	public final void onReset()
	{
		// Reintialise the ammo counts
		for(int i = 0; i < SLOT_COUNT; i++)
		{
			ammo[i] = ammoCounts[difficultyLevel - 1];
		}

		// Reset the timer
		startTimer(durations[difficultyLevel - 1]);
		super.timer.resume();
	}

	/**
	 * Counts slots that still hold ammo, not rounds; computeOutcome turns a drop in this count
	 * into score.
	 */
	private int countAmmo()
	{
		int count = 0;
		for(int i = 0; i < ammo.length; i++)
		{
			if(ammo[i] != 0)
			{
				count++;
			}
		}
		return count;
	}

	// Update the game state
	public final void updateScene()
	{
		// Runs only while playState is 2; usedCount is refreshed first, so computeOutcome scores
		// the slots emptied after this refresh and before its own check.
		if(super.playState == 2)
		{
			// Update the ammo count
			usedCount = countAmmo();
			// Update the animations
			if(phase == PHASE_ARM)
			{
				advanceAnimation(0);
			}
			else if(phase == PHASE_RELEASE)
			{
				advanceAnimation(1);
			}

			// Update the bonus sprite
			if(bonusActive)
			{
				// The bonus stays for three updates: bonusTicks goes 1, 2, 3 and is cleared on
				// reaching 3.
				bonusTicks++;
				if(bonusTicks > 2)
				{
					bonusActive = false;
					bonusTicks = 0;
				}
			}

			// Update the flash sprite
			if(flashActive)
			{
				// The flash lasts four updates, since markSlotUsed resets flashTicks to 0 and it
				// is cleared once it passes 3.
				flashTicks++;
				if(flashTicks > 3)
				{
					flashActive = false;
				}
			}
			// Update the timer
			if(difficultyLevel == 3)
			{
				// While a countdown is inside timerDuration, elapsedSeconds rises by at most one
				// per update each time the elapsed time passes the next whole second.
				if((timerStart > 0) && ((System.currentTimeMillis() - timerStart) < timerDuration))
				{
					if((System.currentTimeMillis() - timerStart) > (1000 * elapsedSeconds))
					{
						elapsedSeconds += 1;
					}
				}
				else
				{
					// Reset the game state
					phase = 0;
					// Reached when timerStart is 0 or the countdown has run out, which includes
					// every update with no countdown; it returns to idle and resumes the level
					// timer.
					timerRunning = 0;
					super.timer.resume();
				}
			}

			// Update the aim
			if(difficultyLevel == 1)
			{
				if(idleTicks == 20)
				{
					do
					{
						// Picks 0 to 4; the retry skips empty slots, and 4 is always accepted, so
						// the loop ends even when every slot is empty.
						aimIndex = Math.abs(GameCanvas.random.nextInt() % 5);
					}
					while((aimIndex != 4) && (ammo[aimIndex] == 0));
					idleTicks = 0;
				}
				else
				{
					idleTicks++;
				}
			}

			if((difficultyLevel >= 2) && (timerRunning == 0))
			{
				// Update the gauge
				fillGauge();

				// Steps along trackPath by step and wraps: moving forward past the last index
				// returns to 0 (index 40 of 41 points goes to 0), and moving backward below 0
				// jumps to the last index.
				if(direction == 1)
				{
					// Update the track position
					if((trackIndex + step) <= (trackPath.length - 1))
					{
						trackIndex += step;
					}
					else
					{
						trackIndex = 0;
					}
				}
				else
				{
					// Update the track position
					if((trackIndex - step) >= 0)
					{
						trackIndex -= step;
					}
					else
					{
						trackIndex = trackPath.length - 1;
					}
				}
			}
		}
	}

	/**
	 * Both frame tables have three entries, so a full animation takes six calls: frameIndex
	 * reaches 1 on call 2 and 2 on call 4, and call 6 resets it, shows the bonus effect frame and,
	 * outside level 3, returns phase to idle; at level 3 the timer branch of updateScene does
	 * that.
	 */
	private void advanceAnimation(int which)
	{
		// Advance the frame
		frameCounter++;
		if(frameCounter % 2 == 0)
		{
			if(frameIndex < (((which == 0) ? selectorFrames.length 
				: typeFrames.length) - 1))
			{
				frameIndex++;
			}
			else
			{
				frameCounter = 0;
				frameIndex = 0;
				effectSprite.setFrame(1);
				// Reset the animation
				if(difficultyLevel != 3)
				{
					phase = 0;
				}
				// Enable the bonus indicator
				bonusActive = true;
			}
		}
	}

	// Paint the game
	public final void paintScene(Graphics g)
	{
		// Paint the background
		background.paint(g);

		// Paint the board
		drawBoard(g);

		// Paint the hints
		for(int i = 0; i < 2; i++)
		{
			hintSprite.setPosition(hintPositions[i][0]
				, hintPositions[i][1]);
			hintSprite.setFrame(i);
			hintSprite.paint(g);
		}

		// Paint the slots
		for(int i = 0; i < 4; i++)
		{
			if(ammo[i] != 0)
			{
				drawSlot(g, (i < 2) ? 0:1, slotPositions[i][0]
					, slotPositions[i][1]);
			}
		}

		// Paint the indicators
		if(((selectorSprite.frame == 3) && (phase == PHASE_ARM))
			|| ((typeSprite.frame == 2) && (phase == PHASE_RELEASE)))
		{
			if(ammo[selectedSlot] != 0)
			{
				markerSprite.setPosition(markerPositions[selectedSlot][0]
					, markerPositions[selectedSlot][1]);
				markerSprite.paint(g);
			}

			effectSprite.setFrame(0);
			effectSprite.setPosition(effectPositions[selectedSlot][0]
				, effectPositions[selectedSlot][1]);
			effectSprite.paint(g);
		}

		if(bonusActive)
		{
			effectSprite.setFrame(1);
			effectSprite.setPosition(effectPositions[selectedSlot][0]
				, effectPositions[selectedSlot][1]);
			effectSprite.paint(g);
		}

		if(flashActive)
		{
			flashSprite.setPosition(flashPositions[selectedSlot][0]
				, flashPositions[selectedSlot][1]);
			flashSprite.paint(g);
		}

		// Paint the interface
		if(difficultyLevel == 1)
		{
			drawAim(g);
		}
		else
		{
			drawGauge(g);

			// Paint the spinners

			panelSprite.setMirrored(false);
			panelSprite.setPosition(spinnerPosition[0]
				, spinnerPosition[1]);
			panelSprite.paint(g);

			panelSprite.setMirrored(true);
			panelSprite.setPosition(spinnerPosition[0] + panelSprite.width
				, spinnerPosition[1]);
			panelSprite.paint(g);

			ticketSprite.setPosition(trackPath[trackIndex][0]
				, trackPath[trackIndex][1]);
			ticketSprite.paint(g);
		}

		// Paint the timer
		if(timerRunning == 1)
		{
			drawTimer(g);
		}
	}

	// Paint the board
	private void drawBoard(Graphics g)
	{
		// Set the sprite frame for the current animation phase
		if(phase == PHASE_IDLE)
		{
			selectorSprite.setFrame(0);
			selectorSprite.setPosition(selectorBase[0]
				, selectorBase[1]);
			selectorSprite.paint(g);

			cursorSprite.setPosition(cursorPosition[0]
				, cursorPosition[1]);
			cursorSprite.paint(g);

			boardSprite.setPosition(pointerPosition[0]
				, pointerPosition[1]);
			boardSprite.paint(g);
		}
		else if(phase == PHASE_ARM)
		{
			int which = 0;
			if(selectedSlot == 1)
			{
				which = 1;
			}

			selectorSprite.setFrame(selectorFrames[frameIndex]);
			selectorSprite.setMirrored((which == 1));
			selectorSprite.setPosition(selectorPositions[which][frameIndex][0]
				, selectorPositions[which][frameIndex][1]);

			boardSprite.setPosition(leftSlotPositions[which][frameIndex][0]
				, leftSlotPositions[which][frameIndex][1]);

			selectorSprite.paint(g);
			cursorSprite.paint(g);
			boardSprite.paint(g);
		}
		else if(phase == PHASE_RELEASE)
		{
			int which = 0;
			if(selectedSlot == 3)
			{
				which = 1;
			}

			typeSprite.setFrame(typeFrames[frameIndex]);
			typeSprite.setMirrored((which == 1));
			typeSprite.setPosition(typePositions[which][frameIndex][0]
				, typePositions[which][frameIndex][1]);

			boardSprite.setPosition(rightSlotPositions[which][frameIndex][0]
				, rightSlotPositions[which][frameIndex][1]);

			typeSprite.paint(g);
			boardSprite.paint(g);
		}
	}

	// Paint the aim indicator
	public final void drawAim(Graphics g)
	{
		// Paints frame 2 as the base, then paints again with the frame and mirroring for aimIndex:
		// slots 0 and 1 use frame 0, slots 2 and 3 frame 1, with 0 and 3 mirrored; case 4 keeps
		// the previous mirroring.
		aimSprite.setFrame(2);
		aimSprite.setPosition(getScreenWidth() / 2 - aimSprite.width / 2
			, getScreenHeight() - aimOffset - aimGap);
		aimSprite.paint(g);

		// Point the indicator at the current aim
		switch(aimIndex)
		{
			case 0:
				aimSprite.setMirrored(true);
				aimSprite.setFrame(0);
				break;
			case 1:
				aimSprite.setMirrored(false);
				aimSprite.setFrame(0);
				break;
			case 2:
				aimSprite.setMirrored(false);
				aimSprite.setFrame(1);
				break;
			case 3:
				aimSprite.setMirrored(true);
				aimSprite.setFrame(1);
				break;
			default:
				aimSprite.setFrame(2);
				break;
		}

		aimSprite.setPosition(getScreenWidth() / 2 - aimSprite.width / 2
			, getScreenHeight() - aimOffset - aimGap);
		aimSprite.paint(g);
	}

	private void drawSlot(Graphics g, int slotGroup, int x, int y)
	{
		hitSprite.setFrame(slotGroup);
		hitSprite.setPosition(x, y);
		hitSprite.paint(g);
	}

	// Is called when a key is released
	public final void onInputRelease(int key, long velocity)
	{
		// Level 3 only: releasing key -5 records the countdown's elapsed time and zeroes
		// timerStart, which updateScene then treats as finished. The shot fires only when that
		// time is strictly within tolerance of timerDuration, and only then is a round taken from
		// lastSlot.
		if(super.playState == 2)
		{
			if(difficultyLevel == 3)
			{
				// Deal with the timer
				if(key == -5)
				{
					pausedElapsed = (System.currentTimeMillis() - timerStart);
					timerStart = 0;
				}

				// Deal with the action
				if((key == -5) && ((timerDuration + tolerance) > pausedElapsed)
					&& (pausedElapsed > (timerDuration - tolerance)))
				{
					// Fire!
					vibrate(500);
					ammo[lastSlot]--;
					lastSlot = 4;

					// Flag the slot once it is empty
					markSlotUsed();
				}
			}
		}
	}

	private void startCountdown()
	{
		// Pauses the level timer while a countdown runs and draws its length as (|nextInt % 4| +
		// 2) * 1000, that is 2000 to 5000 ms; a remainder of -3 gives 5000.
		if(timerRunning == 1)
		{
			// Set up the timer
			super.timer.pause();
			timerDuration = (Math.abs(GameCanvas.random.nextInt() % 4) + 2) * 1000;
			elapsedSeconds = 0;
		}
	}

	// Paint the timer
	public final void drawTimer(Graphics g)
	{
		// Shows timerDuration / 1000 - (elapsedSeconds - 1): for 3000 ms it shows 4 before the
		// first update, 3 once elapsedSeconds becomes 1, then 2 and 1 as whole seconds pass.
		if(lastSlot < SLOT_COUNT)
		{
			GameCanvas.getGameMenu().drawNumber(g
				, String.valueOf(((timerDuration / 1000) - (elapsedSeconds - 1)))
				, new int[]{countdownPositions[lastSlot][0]
				, countdownPositions[lastSlot][1]});
		}
	}

	// Switch the direction of travel along the track
	public final void toggleDirection()
	{
		direction = (direction == 0) ? 1:0;
	}

	// Is called when the state of the input keys changes
	public final void onKeysChanged(boolean[] keys)
	{
		// Handles keys[16] during play. At level 3, a full gauge and a track position inside a
		// trackRanges interval select a slot that has ammo. If no countdown runs, it plays the
		// launch sound and starts one; the round is only taken later by onInputRelease. Every
		// level 3 press empties the gauge.
		if((super.playState == 2) && keys[16])
		{
			if(difficultyLevel == 3)
			{
				// Deal with the action
				if(gauge == gaugeMax)
				{
					// Pick the slot from the track position and use it
					// if it still has ammo
					if((trackIndex >= trackRanges[0][0]) && (trackIndex <= trackRanges[0][1]))
					{
						if(ammo[2] > 0)
						{
							selectedSlot = 2;
							phase = PHASE_RELEASE;
							toggleDirection();
							if(timerRunning == 0)
							{
								// Launch the missile
								((GameCanvas)canvas).playSound(soundFiles[0], 1);
								timerRunning = 1;
								lastSlot = 2;
								startCountdown();
								timerStart = System.currentTimeMillis();
							}
						}
					}
					else if((trackIndex >= trackRanges[1][0]) && (trackIndex <= trackRanges[1][1]))
					{
						if(ammo[0] > 0)
						{
							selectedSlot = 0;
							phase = PHASE_ARM;
							toggleDirection();
							if(timerRunning == 0)
							{
								// Launch the missile
								((GameCanvas)canvas).playSound(soundFiles[0], 1);
								timerRunning = 1;
								lastSlot = 0;
								startCountdown();
								timerStart = System.currentTimeMillis();
							}
						}
					}
					else if((trackIndex >= trackRanges[2][0]) && (trackIndex <= trackRanges[2][1]))
					{
						if(ammo[1] > 0)
						{
							selectedSlot = 1;
							phase = PHASE_ARM;
							toggleDirection();
							if(timerRunning == 0)
							{
								// Launch the missile
								((GameCanvas)canvas).playSound(soundFiles[0], 1);
								timerRunning = 1;
								lastSlot = 1;
								startCountdown();
								timerStart = System.currentTimeMillis();
							}
						}
					}
					else if((trackIndex >= trackRanges[3][0]) && (trackIndex <= trackRanges[3][1]))
					{
						if(ammo[3] > 0)
						{
							selectedSlot = 3;
							phase = PHASE_RELEASE;
							if(timerRunning == 0)
							{
								// Launch the missile
								((GameCanvas)canvas).playSound(soundFiles[0], 1);
								toggleDirection();
								timerRunning = 1;
								lastSlot = 3;
								startCountdown();
								timerStart = System.currentTimeMillis();
							}
						}
					}
					else
					{
						((GameCanvas)canvas).playSound(soundFiles[1], 1);
					}
				}
				else
				{
					if(timerRunning == 0)
					{
						// The gauge is not full yet
						((GameCanvas)canvas).playSound(soundFiles[1], 1);
					}
				}
				gauge = 0;
			}
			// Flag the slot once it is empty
			markSlotUsed();
		}
	}

	// Is called when a key is pressed
	public final void onInput(int key, long velocity)
	{
		// Level 2 fires on key -5 at once, using the same track ranges as level 3 but taking a
		// round immediately, and any such press empties the gauge. Level 1 maps keys 49, 51, 55
		// and 57 to slots 0 to 3, each firing only while aimIndex points at its slot.
		// super.onInput runs for every key in every state.
		if(super.playState == 2)
		{
			if((key == -5) && (difficultyLevel == 2))
			{
				// Deal with the action
				if(gauge == gaugeMax)
				{
					// Pick the slot from the track position and fire it
					// if it still has ammo
					if((trackIndex >= trackRanges[0][0]) && (trackIndex <= trackRanges[0][1]))
					{
						if(ammo[2] > 0)
						{
							// Launch the missile
							((GameCanvas)canvas).playSound(soundFiles[0], 1);
							vibrate(500);
							selectedSlot = 2;
							phase = PHASE_RELEASE;
							ammo[2]--;
							toggleDirection();

							// Flag the slot once it is empty
							markSlotUsed();
						}
					}
					else if((trackIndex >= trackRanges[1][0]) && (trackIndex <= trackRanges[1][1]))
					{
						if(ammo[0] > 0)
						{
							// Launch the missile
							((GameCanvas)canvas).playSound(soundFiles[0], 1);
							vibrate(500);
							selectedSlot = 0;
							phase = PHASE_ARM;
							ammo[0]--;
							toggleDirection();

							// Flag the slot once it is empty
							markSlotUsed();
						}
					}
					else if((trackIndex >= trackRanges[2][0]) && (trackIndex <= trackRanges[2][1]))
					{
						if(ammo[1] > 0)
						{
							// Launch the missile
							((GameCanvas)canvas).playSound(soundFiles[0], 1);
							vibrate(500);
							selectedSlot = 1;
							phase = PHASE_ARM;
							ammo[1]--;
							toggleDirection();

							// Flag the slot once it is empty
							markSlotUsed();
						}
					}
					else if((trackIndex >= trackRanges[3][0]) && (trackIndex <= trackRanges[3][1]))
					{
						if(ammo[3] > 0)
						{
							// Launch the missile
							((GameCanvas)canvas).playSound(soundFiles[0], 1);
							vibrate(500);
							selectedSlot = 3;
							phase = PHASE_RELEASE;
							ammo[3]--;
							toggleDirection();
							// Flag the slot once it is empty
							markSlotUsed();
						}
					}
					else
					{
						((GameCanvas)canvas).playSound(soundFiles[1], 1);
					}
				}
				else
				{
					// The gauge is not full yet
					((GameCanvas)canvas).playSound(soundFiles[1], 1);
				}
				gauge = 0;
			}

			// Accept keypad input
			if(difficultyLevel == 1)
			{
				if(key == 49)
				{
					if(aimIndex == 0)
					{
						if(ammo[0] > 0)
						{
							// Launch a missile
							((GameCanvas)canvas).playSound(soundFiles[0], 1);
							vibrate(200);
							selectedSlot = 0;
							phase = PHASE_ARM;
							ammo[0]--;
							// Flag the slot once it is empty
							markSlotUsed();
						}
					}
				}
				else if(key == 51)
				{
					if(aimIndex == 1)
					{
						if(ammo[1] > 0)
						{
							// Launch a missile
							((GameCanvas)canvas).playSound(soundFiles[0], 1);
							vibrate(200);
							selectedSlot = 1;
							phase = PHASE_ARM;
							ammo[1]--;
							// Flag the slot once it is empty
							markSlotUsed();
						}
					}
				}
				else if(key == 55)
				{
					if(aimIndex == 2)
					{
						if(ammo[2] > 0)
						{
							// Launch a missile
							((GameCanvas)canvas).playSound(soundFiles[0], 1);
							vibrate(200);
							selectedSlot = 2;
							phase = PHASE_RELEASE;
							ammo[2]--;
							// Flag the slot once it is empty
							markSlotUsed();
						}
					}
				}
				else if(key == 57)
				{
					if(aimIndex == 3)
					{
						if(ammo[3] > 0)
						{
							// Launch a missile
							((GameCanvas)canvas).playSound(soundFiles[0], 1);
							vibrate(200);
							selectedSlot = 3;
							phase = PHASE_RELEASE;
							ammo[3]--;
							// Flag the slot once it is empty
							markSlotUsed();
						}
					}
				}
			}
		}

		super.onInput(key, velocity);
	}

	private void markSlotUsed()
	{
		// Starts the flash for selectedSlot the first time its ammo is seen at zero.
		if((selectedSlot != -1) && ((ammo[selectedSlot] == 0) && !slotUsed[selectedSlot]))
		{
			flashTicks = 0;
			flashActive = true;
			slotUsed[selectedSlot] = true;
		}
	}

	public final int computeOutcome()
	{
		// Adds 250 for each slot emptied since the last count in updateScene; for example 3 slots
		// down to 2 adds 250. It returns 1 after endDelay more calls once all ammo is spent and -1
		// when getElapsed is 0 and itemCount is 0. It returns -2 when getElapsed is 0 but
		// itemCount is not, and 0 otherwise; 1 and -1 also pause the timer.
		int ammoCount = countAmmo();
		// Score the slots emptied since the last check
		if(usedCount != ammoCount)
		{
			// Update the progress count
			addScore(250 * (usedCount - ammoCount));
			usedCount = ammoCount;
		}
		// Determine the game outcome
		if(((ammo[0] + ammo[1] + ammo[2] + ammo[3]) <= 0))
		{
			if(endDelay > 0)
			{
				endDelay--;
			}
			else
			{
				super.timer.pause();
				return 1;
			}
		}
		else if(super.timer.getElapsed() == 0)
		{
			if(super.itemCount == 0)
			{
				super.timer.pause();
				// Fail
				return -1;
			}
			else
			{
				return -2;
			}
		}
		return 0;
	}

	// Release the screen's resources
	public final void onHide()
	{
		// Disposes each sprite onShow loaded, choosing the interface set with the same level test,
		// drops the arrays, releases the canvas sounds and asks the VM to collect.
		super.onHide();
		// Unload the images
		background.dispose();
		background = null;
		markerSprite.dispose();
		markerSprite = null;
		flashSprite.dispose();
		flashSprite = null;
		effectSprite.dispose();
		effectSprite = null;
		boardSprite.dispose();
		boardSprite = null;
		selectorSprite.dispose();
		selectorSprite = null;
		typeSprite.dispose();
		typeSprite = null;
		cursorSprite.dispose();
		cursorSprite = null;
		hitSprite.dispose();
		hitSprite = null;
		hintSprite.dispose();
		hintSprite = null;
		if(difficultyLevel == 1)
		{
			aimSprite.dispose();
			aimSprite = null;
		}
		else
		{
			ticketSprite.dispose();
			ticketSprite = null;
			panelSprite.dispose();
			panelSprite = null;
			scoreSprite.dispose();
			scoreSprite = null;
		}
		origin = null;
		slotUsed = null;
		soundFiles = null;
		durations = null;
		ammoCounts = null;
		ammo = null;
		colors = null;
		((GameCanvas)canvas).releaseSounds();
		System.gc();
	}
}
