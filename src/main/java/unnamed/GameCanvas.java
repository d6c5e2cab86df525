/*
 * Runs the game shell. The constructor loads a bitmap font, then init shows a loading screen,
 * reads localized strings and saved settings from the shared RecordStore, builds a fixed list of
 * flow messages and routes the opening introduction. advanceFlow, jumpToStage and returnToMap move
 * flowIndex and savedFlowIndex through that list and pass each message to ScreenRouter, and onStep
 * hands a routed message to openFlowScreen, which builds the matching screen by its name. Flow
 * position, score, difficulty, sound and high scores are written as they change and made durable
 * by flushSettings. Overlay screens, the soft-key labels and sound playback are also handled here.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas
  extends AppHost
{
  private LoadingScreen loadingScreen;
  private SoundManager soundManager;
  private String currentSound;
  private static BitmapFont imageFont;
  private static GameMenu gameMenu;
  /**
   * Shared by all code and seeded with the start time, so each run gives a different sequence.
   */
  public static Random random = new Random(System.currentTimeMillis());
  /**
   * Set only by showOverlay. Several routes remove it from the host before they replace the
   * current screen.
   */
  private Screen overlayScreen;
  /**
   * Holds the left and right labels captured by showOverlay so that closeOverlay can restore them.
   * It is null at other times.
   */
  private String[] softKeyLabels;
  public static boolean soundOn = true;
  public static boolean vibrationOn = true;
  public static AnimatedImage softKeyBar;
  public AnimatedImage leftLabel;
  public AnimatedImage rightLabel;
  public static String menuKeyImage = "030.png";
  public static String backKeyImage = "031.png";
  public static String okKeyImage = "032.png";
  public static String yesKeyImage = "033.png";
  public static String noKeyImage = "034.png";
  public static String titlesImage = "titles.png";
  public static int primaryTitleFrame = 0;
  public static int secondaryTitleFrame = 0;
  public static int miniGamesTitleFrame = 3;
  public static int loseTitleFrame = 2;
  public static int winTitleFrame = 2;
  public static int pauseTitleFrame = 1;
  public static String lineBreakMarker;
  /**
   * One fallback row of name and score per rank. loadScores indexes it up to highScoreCount, so it
   * needs at least that many rows.
   */
  private static String[][] defaultScores;
  /**
   * Rows of {name, score as a decimal string}, best first. loadScores fills them and insertScore
   * keeps the order.
   */
  public static String[][] highScores = null;
  public static int highScoreCount = 5;
  /**
   * Only index 0 is used here, as the font colour. The values are 0x000000 and 0xFFFFFF in RGB.
   */
  public static final int[] fontColors = { 0, 16777215 };
  public static String[] dialogTexts = new String[3];
  private static int difficulty = 1;
  /**
   * Used in place of difficulty only after difficultyOverridden is set, and it is never written to
   * the store.
   */
  private static int pendingDifficulty = 1;
  public static boolean difficultyOverridden = false;
  public static final int[] stageIds = { 1, 2, 3, 4 };
  /**
   * Built by buildFlow. For stage position s, entry 3s is the map, 3s+1 the introduction and 3s+2
   * the mini game. With four stages the last of the 13 entries is a closing introduction.
   */
  private Message[] flowSteps;
  /**
   * In memory this is the next step to run. The stored copy is rounded down to the map step of the
   * current stage.
   */
  public int flowIndex = 0;
  /**
   * The step to come back to after jumpToStage. returnToMap swaps it with flowIndex, and the stage
   * map receives it divided by 3.
   */
  private int savedFlowIndex = 0;
  public static boolean stageJumping = false;
  public static boolean returningToMap = false;
  public static int bottomBarY;
  public static int fontWidth;
  public static String pgText = "";
  public static String ngText = "";
  public static String[] gameNames;
  public static String generalText;
  private RecordStore recordStore = RecordStore.getInstance();
  private boolean newGameFlow = false;
  public int gameScore = 0;
  public int finalScore = 0;
  public Vibrator vibrator;
  private NameEntryScreen nickNameScreen;
  public static String nickNameTitle;
  public static String nickNameHint;
  public static String nickNameNote;
  public static String gameLabel;
  private int[][] fontGlyphs = { { 0, 0, 2 }, { 0, 0, 2 }, { 2, 0, 4 }, { 6, 0, 6 }, { 12, 0, 6 }, { 18, 0, 8 }, { 26, 0, 7 }, { 33, 0, 2 }, { 35, 0, 4 }, { 39, 0, 4 }, { 43, 0, 4 }, { 47, 0, 6 }, { 53, 0, 3 }, { 56, 0, 6 }, { 62, 0, 2 }, { 64, 0, 5 }, { 0, 13, 6 }, { 6, 13, 3 }, { 9, 13, 6 }, { 15, 13, 6 }, { 21, 13, 6 }, { 27, 13, 6 }, { 33, 13, 6 }, { 39, 13, 6 }, { 45, 13, 6 }, { 51, 13, 6 }, { 57, 13, 2 }, { 59, 13, 3 }, { 62, 13, 4 }, { 66, 13, 6 }, { 72, 13, 4 }, { 76, 13, 6 }, { 0, 26, 8 }, { 8, 26, 6 }, { 14, 26, 6 }, { 20, 26, 6 }, { 26, 26, 6 }, { 32, 26, 6 }, { 38, 26, 6 }, { 44, 26, 6 }, { 50, 26, 6 }, { 56, 26, 2 }, { 58, 26, 6 }, { 64, 26, 6 }, { 70, 26, 5 }, { 75, 26, 8 }, { 83, 26, 6 }, { 89, 26, 6 }, { 0, 39, 6 }, { 6, 39, 6 }, { 12, 39, 6 }, { 18, 39, 6 }, { 24, 39, 6 }, { 30, 39, 6 }, { 36, 39, 5 }, { 41, 39, 8 }, { 49, 39, 6 }, { 55, 39, 6 }, { 61, 39, 6 }, { 67, 39, 3 }, { 70, 39, 5 }, { 75, 39, 3 }, { 78, 39, 6 }, { 84, 39, 7 }, { 0, 52, 3 }, { 3, 52, 6 }, { 9, 52, 6 }, { 15, 52, 6 }, { 21, 52, 6 }, { 27, 52, 6 }, { 33, 52, 4 }, { 37, 52, 6 }, { 43, 52, 6 }, { 49, 52, 2 }, { 52, 52, 2 }, { 54, 52, 5 }, { 59, 52, 2 }, { 61, 52, 8 }, { 69, 52, 6 }, { 75, 52, 6 }, { 0, 65, 6 }, { 6, 65, 6 }, { 12, 65, 5 }, { 17, 65, 5 }, { 22, 65, 4 }, { 26, 65, 6 }, { 32, 65, 5 }, { 37, 65, 8 }, { 45, 65, 6 }, { 51, 65, 6 }, { 57, 65, 6 }, { 63, 65, 4 }, { 67, 65, 2 }, { 69, 65, 4 }, { 73, 65, 5 }, { 0, 78, 6 }, { 6, 78, 6 }, { 12, 78, 6 }, { 18, 78, 6 }, { 24, 78, 6 }, { 30, 78, 6 }, { 36, 78, 6 } };
  private LevelScreen splashScreen;
  public static int initialState = 0;
  /**
   * Blocks advanceFlow from running again until resume clears it.
   */
  private boolean navigating = false;
  
  /**
   * Five default rows match highScoreCount, and sizing gameNames to 5 makes loadStrings read keys
   * GN0 to GN4.
   */
  static
  {
    String[] firstEntry = { "Alex", "0" };
    
    String[] secondEntry = { "Dana", "0" };
    
    String[] thirdEntry = { "Sam", "0" };
    
    String[] fourthEntry = { "R.T", "0" };
    
    String[] fifthEntry = { "Momo", "0" };
    
    defaultScores = new String[][] { firstEntry, secondEntry, thirdEntry, fourthEntry, fifthEntry };
    
    gameNames = new String[5];
  }
  
  /**
   * Font errors are printed and swallowed, so init still runs even if the font is only partly set
   * up.
   */
  public GameCanvas(BaseMidlet midlet)
  {
    super(midlet);
    imageFont = new BitmapFont(this.midlet.strings);
    try
    {
      imageFont.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      imageFont.load("/image_font.png", this.fontGlyphs, 13, fontColors[0], 0);
      imageFont.setColor(fontColors[0]);
      imageFont.setAltColor(0);
    }
    catch (Exception exception)
    {
      System.out.println(exception);
    }
    init();
  }
  
  public final void init()
  {
    setFullScreenMode(true);
    
    this.loadingScreen = new LoadingScreen(this, null);
    
    // A canvas 220 pixels high gives 0, and taller canvases give negative values. Example: height
    // 320 gives -100.
    bottomBarY = 220 - getHeight();
    
    setScreen(this.loadingScreen);
    
    this.startState = initialState;
    
    this.soundManager = new SoundManager();
    
    gameMenu = new GameMenu(this);
    
    loadStrings();
    
    loadSettings();
    
    softKeyBar = AnimatedImage.loadSheet("029.png", 1, 1);
    // This works out to getHeight() minus the bar height, which puts the bar at the bottom edge.
    // Example: height 320 and bar 20 give y 300.
    softKeyBar.setPosition(0, 220 - bottomBarY - softKeyBar.height);
    
    // The flow must exist before any routing, because every flow method indexes flowSteps.
    this.flowSteps = buildFlow();
    
    byte[][] parts = new byte[2][0];
    // This introduction uses "0","0" as its payload, while the introductions in the flow start
    // with "1".
    parts[0] = String.valueOf(0).getBytes();
    parts[1] = String.valueOf(0).getBytes();
    ScreenRouter.routeScreen(new Message(2, "Introduction", 
      Message.join(parts), null), null, this);
    
    this.vibrator = new Vibrator(this);
  }
  
  /**
   * Each stage takes three steps (map, introduction, mini game);
   * a closing introduction follows the last stage.
   */
  public final Message[] buildFlow()
  {
    // 3 steps per stage plus one: 3 × 4 + 1 = 13 for the four stage ids.
    Message[] steps = new Message[3 * stageIds.length + 1];
    byte[] payload = null;
    
    for (int stage = 0; stage < stageIds.length; stage++)
    {
      byte[][] parts = new byte[1][];
      parts[0] = String.valueOf(stageIds[stage]).getBytes();
      
      payload = Message.join(parts);
      // The map payload carries only the stage id.
      steps[stage * 3] = new Message(2, "Stage Map", 
        payload, null);
      
      parts = new byte[2][];
      parts[0] = String.valueOf(1).getBytes();
      parts[1] = String.valueOf(stageIds[stage]).getBytes();
      
      payload = Message.join(parts);
      steps[(stage * 3 + 1)] = new Message(2, "Introduction", 
        payload, null);
      
      parts = new byte[2][];
      parts[0] = String.valueOf(stageIds[stage]).getBytes();
      // The mini-game payload is the stage id followed by false. openFlowScreen reads them in that
      // order as stage and practiceMode.
      parts[1] = Message.encodeBoolean(false);
      
      payload = Message.join(parts);
      steps[(stage * 3 + 2)] = new Message(2, "MiniGame", 
        payload, null);
    }
    // One past the last stage id, which is 5 for {1, 2, 3, 4}, so the closing introduction gets an
    // id that no stage uses.
    int closingStage = stageIds[(stageIds.length - 1)] + 1;
    
    byte[][] parts = new byte[2][];
    parts[0] = String.valueOf(1).getBytes();
    parts[1] = String.valueOf(closingStage).getBytes();
    payload = Message.join(parts);
    steps[(steps.length - 1)] = new Message(2, 
      "Introduction", payload, null);
    
    return steps;
  }
  
  /**
   * Reads every string it needs while the table is loaded. The finally block clears the table even
   * after an IOException, so later lookups must go through these static fields. On an IOException
   * the remaining fields keep their old values.
   */
  public final void loadStrings()
  {
    StringTable strings = this.midlet.strings;
    try
    {
      strings.loadStrings("");
      
      lineBreakMarker = strings.getString("LN");
      
      // Stores the pixel width of the CW string in the bitmap font.
      fontWidth = imageFont.measureWidth(strings.getString("CW"));
      
      generalText = strings.getString("G");
      for (int i = 0; i < gameNames.length; i++) {
        gameNames[i] = strings.getString(
          new StringBuffer().append("GN").append(i).toString());
      }
      for (int i = 0; i < dialogTexts.length; i++) {
        dialogTexts[i] = strings.getString(
          new StringBuffer().append("D").append(i).toString());
      }
      pgText = strings.getString("PG");
      ngText = strings.getString("NG");
      nickNameTitle = strings.getString("NT");
      nickNameHint = strings.getString("NE");
      nickNameNote = strings.getString("NN");
      gameLabel = strings.getString("GL");
    }
    catch (IOException ioException) {}finally
    {
      strings.clear();
    }
  }
  
  /**
   * Integer.MIN_VALUE from readInt means the key is missing. In that case a default is set and
   * written, and one flush at the end saves everything at once.
   */
  public final void loadSettings()
  {
    this.flowIndex = this.recordStore.readInt("currentGameFlowIndex");
    if (this.flowIndex == Integer.MIN_VALUE) {
      setFlowIndex(0);
    }
    int storedFlag;
    // A missing flag starts a new game, which also clears returningToMap. Any stored value other
    // than 1 means false.
    if ((storedFlag = this.recordStore.readInt("isNewGameFlow")) == Integer.MIN_VALUE) {
      setNewGameFlow(true);
    } else if (storedFlag == 1) {
      this.newGameFlow = true;
    } else {
      this.newGameFlow = false;
    }
    loadSoundSettings();
    
    loadScores();
    
    this.gameScore = this.recordStore.readInt("gameScore");
    if (this.gameScore == Integer.MIN_VALUE) {
      setGameScore(0);
    }
    difficulty = this.recordStore.readInt("difficulty");
    if (difficulty == Integer.MIN_VALUE) {
      setDifficulty(1, true);
    }
    flushSettings();
  }
  
  /**
   * If either the name or the score of a rank is missing, both are replaced by the default row and
   * written back. No flush happens here; loadSettings flushes after it.
   */
  public final void loadScores()
  {
    highScores = new String[highScoreCount][2];
    for (int i = 0; i < highScoreCount; i++)
    {
      highScores[i][0] = this.recordStore.readString("user " + i);
      highScores[i][1] = this.recordStore.readString("score " + i);
      if ((highScores[i][0] == null) || (highScores[i][1] == null))
      {
        highScores[i][0] = defaultScores[i][0];
        highScores[i][1] = defaultScores[i][1];
        
        saveScore(i, defaultScores[i][0], defaultScores[i][1]);
      }
    }
  }
  
  /**
   * Missing values default to on and are written back. A stored value other than 1 means off.
   */
  public final void loadSoundSettings()
  {
    int sound = this.recordStore.readInt("sound");
    int vibration = this.recordStore.readInt("vibration");
    if (sound == Integer.MIN_VALUE) {
      setSound(1);
    } else {
      soundOn = sound == 1;
    }
    if (vibration == Integer.MIN_VALUE) {
      setVibration(1);
    } else {
      vibrationOn = vibration == 1;
    }
  }
  
  /**
   * With persist set, the level is stored but not flushed. Without it, only the in-memory override
   * changes, and getDifficulty prefers that override from then on.
   */
  public final void setDifficulty(int level, boolean persist)
  {
    if (persist)
    {
      difficulty = level;
      this.recordStore.writeInt("difficulty", difficulty);
    }
    else
    {
      difficultyOverridden = true;
      pendingDifficulty = level;
    }
  }
  
  public final void flushSettings()
  {
    this.recordStore.flush();
  }
  
  public final void setGameScore(int score)
  {
    this.gameScore = score;
    this.recordStore.writeInt("gameScore", this.gameScore);
  }
  
  /**
   * Uses the same "score N" and "user N" keys that loadScores reads, and the caller must flush.
   */
  public final void saveScore(int rank, String user, String score)
  {
    this.recordStore.writeString("score " + rank, score);
    this.recordStore.writeString("user " + rank, user);
  }
  
  public final void setFlowIndex(int index)
  {
    this.flowIndex = index;
    this.recordStore.writeInt("currentGameFlowIndex", this.flowIndex);
  }
  
  public final void setVibration(int value)
  {
    vibrationOn = value != 0;
    this.recordStore.writeInt("vibration", value);
  }
  
  public final void setSound(int value)
  {
    soundOn = value != 0;
    this.recordStore.writeInt("sound", value);
  }
  
  /**
   * Starting or clearing a new game also cancels any pending return to the map.
   */
  private void setNewGameFlow(boolean newGame)
  {
    this.newGameFlow = newGame;
    returningToMap = false;
    this.recordStore.writeInt("isNewGameFlow", newGame ? 1 : 0);
  }
  
  public static final BitmapFont getImageFont()
  {
    return imageFont;
  }
  
  public static final GameMenu getGameMenu()
  {
    return gameMenu;
  }
  
  public final void onStep(Message message)
  {
    openFlowScreen(message);
  }
  
  public static final int getDifficulty()
  {
    if (difficultyOverridden) {
      return pendingDifficulty;
    }
    return difficulty;
  }
  
  /**
   * Picks a screen by message name. Each branch marks the new screen active and fully shown, makes
   * it current and resets the soft keys. The branches other than Main Menu and NickName also
   * register the screen as the loading screen's loader, so its count drives the progress bar.
   */
  private void openFlowScreen(Message message)
  {
    if ("Main Menu".equals(message.name))
    {
      boolean isNewGame = true;
      // The menu offers the new-game variant only when no overlay is shown and newGameFlow is set.
      if ((this.overlayScreen != null) || (!this.newGameFlow)) {
        isNewGame = false;
      }
      Screen menuScreen = new GameMenuScreen("Main Menu", isNewGame);
      menuScreen.active = true;
      menuScreen.fullyShown = true;
      setScreen(menuScreen);
      
      setCurrentName(menuScreen.name);
      
      setSoftKeys(null, null); return;
    }
    if ("Stage Map".equals(message.name))
    {
      // Passes the stage position of the saved step. Example: a saved index of 7 gives position 2.
      StageMapScreen mapScreen = new StageMapScreen(message, this.savedFlowIndex / 3);
      mapScreen.active = true;
      mapScreen.fullyShown = true;
      setScreen(mapScreen);
      
      setCurrentName(mapScreen.name);
      this.loadingScreen.loader = mapScreen;
      
      setSoftKeys(null, null); return;
    }
    if (("Introduction".equals(message.name)) || ("Splash"
      .equals(message.name)))
    {
      Message menuMessage = Message.create("Main Menu");
      
      this.splashScreen = new LevelScreen(message, menuMessage);
      this.splashScreen.active = true;
      this.splashScreen.fullyShown = true;
      setScreen(this.splashScreen);
      
      setCurrentName(this.splashScreen.name);
      this.loadingScreen.loader = this.splashScreen;
      
      setSoftKeys(null, null); return;
    }
    if ("NickName".equals(message.name))
    {
      // The name-entry screen is not made current. While the field is non-null, showNotify and
      // hideNotify route around the base handling.
      this.nickNameScreen = new NameEntryScreen(this, this.midlet);
      
      return;
    }
    if ("ScoreAbout".equals(message.name))
    {
      if (this.overlayScreen != null)
      {
        removeScreen(this.overlayScreen.name);
        this.overlayScreen = null;
      }
      // The payload is read as an int; finishGame sends "0".
      ScoreHolder scoreScreen = new ScoreHolder(message.name, message
        .readInt());
      scoreScreen.active = true;
      scoreScreen.fullyShown = true;
      setScreen(scoreScreen);
      setCurrentName(scoreScreen.name);
      this.loadingScreen.loader = scoreScreen;
      setSoftKeys(menuKeyImage, null); return;
    }
    if ("MiniGame".equals(message.name))
    {
      if (this.overlayScreen != null)
      {
        removeScreen(this.overlayScreen.name);
        this.overlayScreen = null;
      }
      GameplayScreen miniGame = null;
      // Reads stage and then practiceMode, in the order buildFlow wrote them. Example: stage 3
      // gives "MiniGame3" and a ShootingScreen.
      int stage = message.readInt();
      
      boolean practiceMode = message.readBoolean();
      String gameName;
      switch (stage)
      {
      case 1: 
        gameName = new StringBuffer().append("MiniGame").append(stage).toString();
        
        miniGame = new PlayScreen(gameName, stage, practiceMode);
        
        break;
      case 2: 
        gameName = new StringBuffer().append("MiniGame").append(stage).toString();
        
        miniGame = new MiniGameTwo(gameName, stage, practiceMode);
        
        break;
      case 3: 
        gameName = new StringBuffer().append("MiniGame").append(stage).toString();
        
        miniGame = new ShootingScreen(gameName, stage, practiceMode);
        
        break;
      case 4: 
        gameName = new StringBuffer().append("MiniGame").append(stage).toString();
        
        miniGame = new LevelScene(gameName, stage, practiceMode);
        
        break;
      }
      miniGame.active = true;
      miniGame.fullyShown = true;
      setScreen(miniGame);
      setCurrentName(miniGame.name);
      this.loadingScreen.loader = miniGame;
      setSoftKeys(null, null); return;
    }
    if ("Billing".equals(message.name)) {}
  }
  
  /**
   * Inserts the entry above the first row with a strictly lower score. Rows below shift down one
   * place and the last row is dropped; nothing is saved to the store. Example: 50,40,30,20,10 with
   * 35 becomes 50,40,35,30,20. An equal score goes below the existing one, and a score lower than
   * all rows changes nothing. Scores that are not numbers throw NumberFormatException.
   */
  public final void insertScore(String[] entry)
  {
    for (int i = 0; i < highScores.length; i++) {
      if (Integer.parseInt(highScores[i][1]) < Integer.parseInt(entry[1]))
      {
        for (int j = highScores.length - 1; j > i; j--)
        {
          highScores[j][0] = highScores[(j - 1)][0];
          highScores[j][1] = highScores[(j - 1)][1];
        }
        highScores[i][0] = entry[0];
        highScores[i][1] = entry[1];
        break;
      }
    }
  }
  
  /**
   * Uses the same strict comparison as insertScore, so -1 means the score would not enter the
   * table. Example: 10 against a lowest row of 10 gives -1.
   */
  public final int findScoreRank(int score)
  {
    for (int i = 0; i < highScores.length; i++) {
      if (Integer.parseInt(highScores[i][1]) < score) {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * The overlay is marked inactive and shown, the soft-key labels for keys -6 and -7 are saved,
   * and then Main Menu is routed. Because overlayScreen is now set, that menu opens without the
   * new-game variant.
   */
  public final void showOverlay(Screen screen)
  {
    this.overlayScreen = screen;
    this.overlayScreen.active = false;
    this.overlayScreen.fullyShown = false;
    
    showScreen(this.overlayScreen.name);
    
    this.softKeyLabels = new String[2];
    this.softKeyLabels[0] = getSoftKeyLabel(-6);
    this.softKeyLabels[1] = getSoftKeyLabel(-7);
    
    ScreenRouter.routeScreen(Message.create("Main Menu"), null, this);
  }
  
  /**
   * Must follow showOverlay. Otherwise overlayScreen or softKeyLabels is null and this throws.
   */
  public final void closeOverlay()
  {
    String overlayName = this.overlayScreen.name;
    
    this.overlayScreen.active = true;
    this.overlayScreen.fullyShown = true;
    
    this.overlayScreen = null;
    
    hideScreen(overlayName);
    
    setSoftKeys(this.softKeyLabels[0], this.softKeyLabels[1]);
    this.softKeyLabels = null;
  }
  
  public final boolean hasOverlay()
  {
    if (this.overlayScreen == null) {
      return false;
    }
    return true;
  }
  
  /**
   * Runs the step at flowIndex. It then stores that stage's map index (or, while jumping, the map
   * index of the saved position), clears newGameFlow, flushes, and moves flowIndex one step on in
   * memory. Example: index 5 stores 3 and leaves flowIndex at 6, so a resumed game restarts at the
   * stage map. The navigating flag stays set on every path until resume.
   */
  public final void advanceFlow(Screen screen)
  {
    if (this.navigating) {
      return;
    }
    this.navigating = true;
    if (this.overlayScreen != null)
    {
      removeScreen(this.overlayScreen.name);
      this.overlayScreen = null;
    }
    if (this.flowIndex >= this.flowSteps.length)
    {
      finishGame(screen); return;
    }
    int index = this.flowIndex;
    runFlowItem(this.flowSteps[index], screen);
    if (stageJumping) {
      setFlowIndex(this.savedFlowIndex / 3 * 3);
    } else {
      setFlowIndex(index / 3 * 3);
    }
    setNewGameFlow(false);
    
    flushSettings();
    
    this.flowIndex = (index + 1);
  }
  
  /**
   * The stage argument is a zero-based position that must be below stageIds.length. The saved
   * index is the step that last ran. Example: stage 2 runs the introduction at 7 and leaves
   * flowIndex at 8, the mini game.
   */
  public final void jumpToStage(Screen screen, int stage)
  {
    stageJumping = true;
    returningToMap = false;
    this.savedFlowIndex = (this.flowIndex - 1);
    this.flowIndex = (stage * 3 + 1);
    
    runFlowItem(this.flowSteps[this.flowIndex], screen);
    
    this.flowIndex += 1;
  }
  
  /**
   * Swaps the current and saved indices, runs the saved step again and moves past it. Example:
   * saved 3 and current 8 run step 3 and leave flowIndex at 4 and savedFlowIndex at 8.
   */
  public final void returnToMap(Screen screen)
  {
    stageJumping = false;
    returningToMap = true;
    int index = this.flowIndex;
    this.flowIndex = this.savedFlowIndex;
    this.savedFlowIndex = index;
    runFlowItem(this.flowSteps[this.flowIndex], screen);
    
    this.flowIndex += 1;
  }
  
  /**
   * Name entry or the score screen opens only once the flow is exhausted. The flow, the new-game
   * flag and the score are reset and flushed whenever this is called.
   */
  public final void finishGame(Screen screen)
  {
    if (this.flowIndex >= this.flowSteps.length)
    {
      this.finalScore = this.gameScore;
      if (findScoreRank(this.finalScore) != -1)
      {
        // A score that would enter the table leads to name entry. Otherwise the score screen opens
        // with result -1.
        runFlowItem(Message.create("NickName"), screen);
      }
      else
      {
        ScoreHolder.lastResult = -1;
        runFlowItem(new Message(2, "ScoreAbout", String.valueOf(0).getBytes(), null), 
          screen);
      }
    }
    setFlowIndex(0);setNewGameFlow(true);setGameScore(0);
    
    flushSettings();
  }
  
  /**
   * Clearing the name-entry screen hands showNotify and hideNotify back to the base class.
   */
  public final void openFlowItem(Message message)
  {
    this.nickNameScreen = null;
    ScreenRouter.routeScreen(message, null, this);
  }
  
  public final void runFlowItem(Message message, Screen screen)
  {
    // The flowSteps messages are reused, so each must be rewound before openFlowScreen reads its
    // payload again.
    message.rewind();
    if ((ScreenRouter.routeScreen(message, screen, this) == 1) && (screen != null)) {
      removeScreen(screen.name);
    }
  }
  
  /**
   * Soft keys are drawn over the base rendering. They are skipped when no loading screen exists or
   * when it is in state 4 or 5.
   */
  public final void render(Graphics g)
  {
    super.render(g);
    if ((this.loadingScreen == null) || ((this.loadingScreen.state == 5) || 
      (this.loadingScreen.state == 4))) {
      return;
    }
    paintSoftKeys(g);
  }
  
  /**
   * Old label images are disposed before new ones load. A null or blank name leaves that side
   * empty. Each label is centred on its half of the bar and sits 2 pixels below the bar's vertical
   * centre. Example: bar 60, label 40 and canvas 240 give a left x of 10 and a right x of 240 - 50
   * = 190.
   */
  public final void setSoftKeys(String leftImage, String rightImage)
  {
    clearSoftKeys();
    if (this.leftLabel != null)
    {
      this.leftLabel.dispose();
      this.leftLabel = null;
    }
    if (this.rightLabel != null)
    {
      this.rightLabel.dispose();
      this.rightLabel = null;
    }
    showSoftKeys(leftImage, rightImage);
    if ((leftImage != null) && (leftImage.trim().length() > 0))
    {
      this.leftLabel = AnimatedImage.loadImage(leftImage);
      this.leftLabel.setPosition((softKeyBar.width - this.leftLabel.width) / 2, 
        softKeyBar.posY + softKeyBar.height / 2 - this.leftLabel.height / 2 + 2);
    }
    if ((rightImage != null) && (rightImage.trim().length() > 0))
    {
      this.rightLabel = AnimatedImage.loadImage(rightImage);
      this.rightLabel.setPosition(
        getWidth() - (softKeyBar.width + this.rightLabel.width) / 2, 
        softKeyBar.posY + softKeyBar.height / 2 - this.rightLabel.height / 2 + 2);
    }
  }
  
  /**
   * Draws one bar image unmirrored at the left and mirrored at the right, only on sides that have
   * a label. The bar y is taken from the current height each frame.
   */
  public final void paintSoftKeys(Graphics g)
  {
    int barY = getHeight() - softKeyBar.height;
    if (this.leftLabel != null)
    {
      softKeyBar.setMirrored(false);
      
      softKeyBar.setPosition(0, barY);
      softKeyBar.paint(g);
      
      this.leftLabel.paint(g);
    }
    if (this.rightLabel != null)
    {
      softKeyBar.setMirrored(true);
      
      softKeyBar.setPosition(getWidth() - softKeyBar.width, barY);
      softKeyBar.paint(g);
      
      this.rightLabel.paint(g);
    }
  }
  
  /**
   * Makes the loading screen current unless another screen blocks that or it is in state 4 or 5.
   * It also clears the router's visited record and allows advanceFlow to run again.
   */
  public final void resume()
  {
    super.resume();
    if ((shouldRestoreLabels()) && (this.loadingScreen.state != 5) && 
      (this.loadingScreen.state != 4)) {
      setCurrentName(this.loadingScreen.name);
    }
    ScreenRouter.clearVisited();
    this.navigating = false;
  }
  
  /**
   * Rows are {name, state string}. Any other screen with a state from 3 to 7 makes this return
   * false, after selecting the loading screen if it is in state 4 or 5. Errors from that selection
   * are ignored.
   */
  private boolean shouldRestoreLabels()
  {
    String[][] screenNames = getScreenNames();
    for (int i = 0; i < screenNames.length; i++) {
      if ((screenNames[i][0] != null) && 
        (!screenNames[i][0].equals(this.loadingScreen.name)) && 
        (Integer.parseInt(screenNames[i][1]) >= 3) && 
        (Integer.parseInt(screenNames[i][1]) <= 7))
      {
        try
        {
          if ((this.loadingScreen.state == 5) || (this.loadingScreen.state == 4)) {
            selectScreen(this.loadingScreen.name);
          }
        }
        catch (Exception exception) {}
        return false;
      }
    }
    return true;
  }
  
  /**
   * Replaces each occurrence of the marker with a newline, searching from the start of the updated
   * string each time, for at most text.length() passes. Example: with the marker "|", "a|b|c"
   * becomes "a\nb\nc" after two passes, and it returns on the third.
   */
  public static final String replaceLineBreaks(String text)
  {
    String marker = lineBreakMarker;
    String newline = "\n";
    
    int found = -1;
    
    String result = text;
    // at most one replacement per character of the original text
    for (int count = 0; count < text.length(); count++) {
      if ((found = result.indexOf(marker)) >= 0) {
        result = new StringBuffer().append(result.substring(0, found))
          .append(newline).append(
          result.substring(found + marker.length(), result.length()))
          .toString();
      } else {
        return result;
      }
    }
    return result;
  }
  
  /**
   * Load failures are swallowed, so a missing sound just stays unloaded.
   */
  public final void loadSound(String fileName)
  {
    try
    {
      this.soundManager.load(fileName);
    }
    catch (Exception exception) {}
  }
  
  /**
   * The name is remembered so that replaySound can play it again later.
   */
  public final void setCurrentSound(String fileName)
  {
    this.currentSound = fileName;
    
    loadSound(fileName);
  }
  
  public final void playSound(String fileName, int loopCount)
  {
    if (fileName != null) {
      // Calls with sound switched off still reach the manager, together with soundOn, a volume of
      // 100 and the loop count.
      this.soundManager.play(fileName, soundOn, 100, loopCount);
    }
  }
  
  public final void replaySound()
  {
    // Loops the remembered sound with a loop count of -1. After releaseSounds the name is null and
    // this does nothing.
    playSound(this.currentSound, -1);
  }
  
  public final void stopSounds()
  {
    this.soundManager.stopAll();
  }
  
  public final void releaseSounds()
  {
    this.currentSound = null;
    this.soundManager.release();
  }
  
  public static final void sleep()
  {
    try
    {
      // Waits 250 ms and ignores interruption.
      Thread.sleep(250L);
    }
    catch (InterruptedException interruptedException) {}
  }
  
  public final void showNotify()
  {
    if (this.nickNameScreen == null) {
      super.showNotify();
    } else {
      this.nickNameScreen.show();
    }
  }
  
  public final void hideNotify()
  {
    if (this.nickNameScreen == null) {
      super.hideNotify();
    }
  }
}
