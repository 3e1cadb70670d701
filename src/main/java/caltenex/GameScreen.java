/*
 * Runs a pseudo-3D driving and shooting game on a MIDP Canvas, along with its menu, help, records
 * and licence screens. After initGame builds the fonts, sprite tables and entity arrays, startGame
 * starts a thread whose run loop calls update to advance the simulation for the current gameState.
 * The loop then adds elapsed wall time to gameTime unless paused, repaints, and waits until paint
 * calls notify. Vehicles, traffic, road items, shots and effects live in flat int arrays of
 * fixed-size records whose depth moves toward or away from the player; the draw methods project
 * them to the screen and write back the rects that the collision checks later read. Key events
 * change states through setState, and level progress and the record table are stored through
 * SettingsStore. The static screenVariant decides in initGame which layout method overwrites the
 * default 176 by 208 positions.
 */
package caltenex;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameScreen extends Canvas
  implements Runnable, CommandListener
{
  /**
   * Picks the layout and sprite loading in initGame: 40, 610 and 100 take applyLargeLayout (128 by
   * 128), and 55 takes applySmallLayout (101 by 80). Only 100, 610 and 55 fill the sprite arrays.
   * Value 60 changes the licence scroll rate. It is static, so it must be set before initGame
   * runs.
   */
  static int screenVariant = 100;
  /**
   * Added to the y of every drawString call on the text screens, so all text can be moved down
   * together.
   */
  int textOffset = 6;

  /**
   * Off-screen image of 128 by 128, created in initGame only for variant 610.
   */
  Image backBuffer;

  Graphics backGraphics;

  boolean isReady = false;

  final int menuItemCount = 12;
  final int screenRight = 250;
  final int screenBottom = 26;

  /**
   * Rects for text.png, indexed by the menu item bytes (up to itemContinue, 11, hence 12 slots);
   * drawMenu also reads entries 6 and 7 for the arrows.
   */
  Rect[] menuSprites;
  /**
   * Rects for ingame.png indexed by sprite number: player car frames 0 to 2, digit glyphs 70 to
   * 79, HUD parts in the 40s and 59, and the depth-scaled road objects chosen through the index
   * tables below.
   */
  Rect[] sprites;

  Image spriteSheet;

  /**
   * First help line shown by drawHelp; keyPressed clamps it so the last page still fills the
   * window.
   */
  int menuScroll;

  public static GameScreen instance;

  public volatile Thread gameThread;
  public boolean running;
  /**
   * Game clock in ms. run adds wall-clock time to it only while not paused, and the game timers
   * (state ages, spawning, movement, animation) are measured against it, so pausing freezes them
   * together.
   */
  public static long gameTime = 0;

  /**
   * lastTickTime is kept relative to startTime; startGame sets both.
   */
  public static long startTime;
  private byte gameState;
  /**
   * Target state held while the transition animation plays; -1 when no transition is pending.
   */
  private byte pendingState;
  /**
   * gameTime at the last state change; intros, key delays and the level countdown are measured
   * from it.
   */
  private long stateStartTime;
  private final byte statePlay = 0;
  private final byte stateFailed = 1;

  private final byte stateMenu = 2;

  private final byte stateLicence = 3;
  private final byte stateLicenceClosing = 4;
  private final byte stateTransition = 5;
  private final byte stateSplash = 6;
  private final byte stateHelp = 7;
  private final byte stateRecords = 8;
  private final byte stateRecordsClosing = 9;
  private final byte stateHelpClosing = 10;
  private final byte statePaused = 13;
  private final byte stateLevelDone = 14;
  private final byte stateLevelInfo = 15;
  private final byte stateGameDone = 16;
  /**
   * The failure reasons select which pair of message lines drawFailScreen shows.
   */
  private final byte failOutOfLives = 0;

  private final byte failScoreShort = 1;

  private final byte failTimeout = 2;
  byte failReason = 0;
  private final byte flagX = 0;
  private final byte cursorStartA = 1;
  private final byte cursorStartB = 2;
  private final byte flagW = 0;
  private final byte flagV = 1;
  private final byte flagU = 2;
  private final byte flagR = 4;
  private final byte flagS = 0;
  private final byte flagT = 2;


  private final int noLane = -1;
  private final int laneNone = 0;
  private final int laneLeft = 1;
  private final int laneRight = 2;
  private final int noEffect = -1;
  private final int effectKind = 1;
  private final int effectKindAlt = 2;
  private final int effectNone = 0;
  private final int effectOne = 1;
  private final int effectTwo = 2;
  /**
   * The layout fields below hold positions for a 176 by 208 screen; applyLargeLayout and
   * applySmallLayout overwrite them for smaller screens.
   */
  private int timerX = 6;
  private int timerY = 3;
  private int scoreOffset = 100;
  private int scoreY = 3;
  private int scoreX = 36;
  private int headerXAlt = 40;
  private int headerX = 3;
  private int headerY = 130;
  private int headerYAlt = 194;
  private int lineHeight = 15;

  /**
   * Fail panel geometry; lineSpacing is also the row height of its retry and menu choices.
   */
  private int panelX = 20;
  private int panelY = 60;
  private int panelWidth = 130;
  private int panelHeight = 85;
  private int lineSpacing = 15;
  private int pauseChoice = 0;

  /**
   * box* places the level-complete panel, info* the final panel, label* the level info panel.
   */
  private int boxX = 2;
  private int boxY = 100;
  private int boxWidth = 172;
  private int boxHeight = 20;

  private int infoX = 20;
  private int infoY = 70;
  private int infoWidth = 130;
  private int infoHeight = 50;
  private int textSpacing = 15;

  private int labelX = 32;
  private int labelTop = 60;
  private int labelWidth = 114;
  private int labelHeight = 78;
  private int labelLineGap = 15;

  /**
   * Position of the countdown or points-needed readout at the bottom of the HUD; digitWidth sets
   * the gap before the seconds.
   */
  private int timerOffsetX = 1;
  private int timerOffsetY = 199;
  private int digitWidth = 18;

  /**
   * Menu button area on the cover: the item label is centred in buttonWidth starting at coverX,
   * with the arrows on either side.
   */
  private int coverX = 60;
  private int coverY = 196;
  private int buttonWidth = 75;
  private int buttonDelta = -3;

  /**
   * playerX range, in pixels, counted as on the road. Outside it, updatePhysics builds up a speed
   * penalty and spawns dust near the wheels, placed by wheelOffset, markerOffset and markerGap.
   */
  private int slopeMin = 40;
  private int slopeMax = 140;
  private int wheelOffset = 13;
  private int markerOffset = 15;
  private int markerGap = 10;
  private int markerX = 10;
  private int markerY = 10;

  private int roadSpeed = 6;
  /**
   * steerSpeed is in carPosition units per ms, and min and max positions are pixel limits for
   * playerX. The lane values are world x positions in pixels, which getLaneX, getTrafficLaneX and
   * getItemLaneX shift into 26.6 fixed point.
   */
  private int steerSpeed = 17;
  private int minPosition = 30;
  private int maxPosition = 150;
  private int laneLeftAngle = -90;
  private int laneRightAngle = 90;
  private int laneBase = 0;
  /**
   * Depth at which objects spawn, and the divisor that maps depth onto the sprite index tables;
   * depth falls toward 0 as an object nears the player.
   */
  private int roadLength = 462000;
  /**
   * Divisor of the per-step speed product: vehicles and items move (elapsed * speed) / itemSpeed
   * depth units per step. Example: 50 ms at speed 1000 moves a vehicle 8333 units toward the
   * player.
   */
  private int itemSpeed = 6;
  private int roadLengthAlt = 462000;
  private int trafficSpeed = 6;
  private int laneAngleMin = -90;
  private int laneAngleMax = 90;
  private int laneIndex = 0;
  /**
   * Shots use 4 where vehicles use 6, so at the same speed a shot covers 1.5 times the depth a
   * vehicle does.
   */
  private int shotSpeed = 4;
  /**
   * Projection constants; initGame and the layout methods copy them, shifted left by 6, into
   * scaledFocalLength and scaledCameraHeight.
   */
  private static int focalLength = 900;
  private static int cameraHeight = 90;

  /**
   * Menu item ids; they are also the indices of each item's label in menuSprites.
   */
  private final byte itemNewGame = 0;
  private final byte itemRecords = 2;
  private final byte itemHelp = 1;
  private final byte itemLicence = 3;
  private final byte itemExit = 4;
  private final byte itemContinue = 11;
  private int licenceX = 20;
  private int titleOffsetY = 15;
  private int titleMinY = -175;
  private int helpTextX = 20;
  private int helpTextY = 24;
  private int helpLineSpacing = 14;
  private int helpLineCount = 10;
  private int recordsX = 23;
  private int recordsY = 44;
  private int recordsLineSpacing = 14;
  private int recordsScoreX = 103;
  private int titleX = 60;
  private int titleY = 21;
  private int menuBoxX = 36;
  private int menuBoxY = 43;
  private int menuBoxWidth = 100;
  private int menuBoxHeight = 39;
  private int menuLineHeight = 17;
  private int hudX = 66;
  private int hudY = 63;
  /**
   * Index of the last effect record; effectSlots holds 9 records of 8 ints.
   */
  private final int lastEffectSlot = 8;
  /**
   * Count of vehicle records in use; loops over vehicleSlots stop here rather than at the array
   * length.
   */
  private int vehicleLimit = 5;
  private final int itemCount = 7;
  private final int shotCount = 16;
  private final int vehicleCount = 10;
  private final int trafficCount = 2;
  private final int laneIdleB = 0;
  private final int laneIdleC = 1;
  private final int laneIdleD = 2;
  private final int laneIdleE = 9;
  private final int laneIdleF = 2;
  private final int laneZero = 0;
  private final int laneOne = 1;
  private final int laneTwo = 2;
  private final int laneThree = 3;
  private final int maxTimeMs = 300;
  private final int levelStep = 8;
  private final int stageCount = 9;
  /**
   * Vehicle records of 8 ints: [0] lane id 0 to 2, or -1 when free; [1] depth; [2] gameTime of the
   * last move; [3] to [6] screen rect stored by drawVehicles; [7] depth before the last move.
   */
  private int vehicleSlots[];
  private int shotSlots[];
  /**
   * Traffic records of 10 ints: [0] kind 1 or 2, or -1 when free; [1] depth; [2] last move time;
   * [3] to [6] screen rect from drawTraffic; [7] previous depth; [8] lane 0 to 2; [9] hits left,
   * starting at 2.
   */
  private int trafficSlots[];
  /**
   * Effect records of 8 ints, of which the first four are used: [0] kind 0, 1 or 3, or 2 when
   * free; [1] gameTime at spawn; [2] and [3] screen centre.
   */
  private int effectSlots[];
  /**
   * Item records of 9 ints, laid out like traffic records without the hit count: [0] kind 1 or 2,
   * or -1 when free; [8] lane.
   */
  private int itemSlots[];
  /**
   * The projection constants in 26.6 fixed point; recomputed in initGame and in the layout
   * methods.
   */
  private static int scaledFocalLength = 100;
  private static int scaledCameraHeight = 100;
  /**
   * 0 for no steering, 1 for left, 2 for right; set in keyPressed, cleared in keyReleased, read by
   * updatePhysics.
   */
  private byte steerDirection = 0;
  public Font smallFont;
  public Font bigFont;
  public static long lastTickTime;
  /**
   * While true, run keeps moving lastTickTime but adds nothing to gameTime.
   */
  private boolean paused = false;

  /**
   * imageCache maps a resource path to its loaded Image. spriteMap, filled by loadSpriteTable,
   * maps an image path such as "/ingame.png" to a Hashtable from sprite index to Rect.
   */
  public Hashtable imageCache;
  public Hashtable spriteTable;
  private Hashtable spriteMap;
  /**
   * Fixed seed, so spawn lanes, kinds and effect offsets follow the same sequence on every launch.
   */
  public Random random = new Random(100L);
  private long lastUpdateTime = 0L;
  private long lastPhysicsTime = 0L;
  /**
   * Background road frame, cycling 0 to 2 in drawBackground.
   */
  private long animationFrame = 0L;
  /**
   * gameTime of the last explosion spawned on the fail screen.
   */
  private int lastSpawnTime = 0;
  private long frameTime = 0L;
  private byte carFrame = 0;
  /**
   * Divided by speed to get the ms between player car frames: at speed 1000 the frame changes
   * every 10 ms, at speed 100 every 100 ms.
   */
  private int frameDelay = 10000;
  /**
   * Current speed, 0 to 1000, recomputed in each updatePhysics call as speedBonus minus
   * speedPenalty.
   */
  private int speed = 1000;
  /**
   * speedPenalty grows while off the road and is capped at 500. speedBonus is the speed the car is
   * building or losing through roadMode.
   */
  private int speedPenalty = 0;
  private int speedBonus = 0;
  private long laneStartTime = 0L;
  /**
   * Divided by speed for the background frame interval: speed 500 gives 40 ms.
   */
  private int animDelay = 20000;
  /**
   * Centre of the player car in pixels. playerWidth and playerHeight are copied from the current
   * car sprite in drawAnimatedCar and size the collision rect.
   */
  private int playerX = 100;
  private int playerWidth = 100;
  private int playerHeight = 100;
  /**
   * Horizontal car position in 26.6 fixed point; 6400 is 100 px.
   */
  private int carPosition = 6400;
  private int playerY = 190;
  /**
   * Minimum gap in ms between shot volleys; bonusTimer holds the gameTime of the last one.
   */
  private int bonusTrigger = 250;
  private int bonusTimer = 0;
  /**
   * gameTime of the last crash and of the last points pickup; paint flashes the screen red or blue
   * for 300 ms after each.
   */
  private long lastHitTime = 0L;
  private long lastBonusTime = 0L;
  /**
   * 1 accelerates, 2 brakes after a crash, 0 holds speedBonus. resetLevel sets 4, which neither
   * branch of updatePhysics handles, so speed stays 0 until paint switches to 1 after the intro.
   */
  private int roadMode = 0;
  private int roadModeTime = 0;
  /**
   * 2 while playerX is outside the slope range, otherwise 0; offRoadTime is when the penalty last
   * changed.
   */
  private int offRoad = 0;
  private int offRoadTime = 0;
  /**
   * Road covered in this level. updatePhysics adds speed * ms / 1000, so at speed 1000 timeCap
   * (60000) is reached after 60 seconds.
   */
  private int distance = 0;
  private int timeCap = 60000;
  /**
   * score runs across levels and goes into the record table; levelScore counts the current level
   * only and is compared with the score limit.
   */
  private int score = 0;
  private int levelScore = 0;
  /**
   * Set by a kind 2 item; spawnShot then fires two shots per volley. A crash clears it.
   */
  private boolean bonusFlag = false;
  private int livesLeft = 3;
  /**
   * Minimum depth spacing between new vehicles, and between new traffic or items; resetLevel
   * replaces both from levelTable.
   */
  private int spawnGap = roadLength / 3;
  private int trafficGap = (roadLength * 4) / 10;
  /**
   * Flip-flop shared by the intro blink and the hit and pickup flashes.
   */
  private boolean blinkOn;
  private long lastBlinkTime = 0L;
  /**
   * playerY for each pixel of horizontal distance of the car from screen centre, 76 entries.
   * curveAt clamps the distance into range, and the layout methods rescale the values for smaller
   * screens.
   */
  private int roadPath[] = new int[] {
      192, 192, 192, 192, 192, 192, 192, 192, 192, 191, 191, 191, 191, 191, 191, 191, 191, 191, 191,
      191, 191, 190, 190, 190, 190, 190, 189, 189, 189, 189, 189, 188, 188, 188, 188, 187, 187, 187, 186, 186,
      186, 185, 185, 185, 184, 184, 184, 183, 183, 183, 182, 181, 181, 180, 180, 179, 179, 178, 178, 177, 177,
      176, 176, 175, 174, 173, 172, 172, 171, 170, 169, 169, 168, 167, 166, 166
  };
  /**
   * Vehicle sprite numbers by depth, nearest first; getCarSprite maps depth 0 to roadLength onto
   * the 18 entries and adds 10 or 20 for the other lanes.
   */
  private int carIndices[] = new int[] {
      130, 130, 131, 131, 132, 132, 132, 133, 133, 133, 134, 134, 134, 134, 135, 135, 135, 135
  };
  /**
   * Shot sprites by depth, picked in getShotSprite.
   */
  private int shotIndices[] = new int[] {
      10, 10, 11, 11, 11, 12, 12, 12
  };
  /**
   * Traffic sprites by depth; getTrafficSprite adds 20 or 30 depending on kind.
   */
  private int bonusIndices[] = new int[] {
      0, 1, 1, 1, 2, 2, 2, 2, 2
  };
  /**
   * Effect animation frames shown over 300 ms: roadSprites for kind 0, roadSprites2 for kind 1,
   * bridgeSprites for kind 3.
   */
  private int roadSprites[] = new int[] {
      50, 51, 52, 53, 54
  };
  private int roadSprites2[] = new int[] {
      60, 61, 62
  };
  private int bridgeSprites[] = new int[] {
      56, 57, 58, 56, 57, 58
  };
  /**
   * Item sprites by depth: roadSpriteTable for kind 1, roadSpriteAlt for kind 2.
   */
  private int roadSpriteTable[] = new int[] {
      110, 111, 111, 112, 112, 112, 112, 112
  };
  private int roadSpriteAlt[] = new int[] {
      101, 102, 102, 103, 103, 103, 103, 103
  };
  /**
   * Menu order; refreshMenu rebuilds it with itemContinue first when a level has been saved.
   */
  private byte menuItems[] = new byte[] {
      itemNewGame, itemRecords, itemHelp, itemLicence, itemExit
  };
  /**
   * menuIndex is the selected position in menuItems. menuChoice is the highlighted row of the
   * pause menu: 0 to resume, 1 to quit.
   */
  private int menuIndex = 0;
  int menuChoice = 0;
  private int scoreSlots[] = new int[] {
      1, 5, 8, 11, 15, 19, 24, 30, 37, 44
  };
  private static int screenWidth = 176;
  private static int screenHeight = 208;
  private static final int defaultSpacing = 6;
  // Per level: {0 = time limit / 1 = score limit, seconds, points, spawn gap, traffic gap}
  private int levelTable[][] = new int[][] {
      {1, 130, 300, roadLength / 2, roadLength / 3}, {0, 130, 0, roadLength / 2, roadLength / 3},
      {1, 0, 400, roadLength / 2, roadLength / 3}, {0, 110, 0, roadLength / 2, roadLength / 3},
      {1, 0, 700, roadLength / 2, roadLength / 3}, {0, 110, 0, roadLength / 3, roadLength / 2},
      {1, 0, 800, roadLength / 3, roadLength / 2}, {0, 100, 0, roadLength / 3, roadLength / 2},
      {1, 0, 1000, roadLength / 3, roadLength / 2}, {0, 90, 0, roadLength / 3, roadLength / 2}
  };
  /**
   * Index into levelTable; updatePhysics saves progress through SettingsStore when a level is
   * completed.
   */
  int currentLevel = 0;
  /**
   * Message lines for the fail, level, pause and final screens; the drawing code selects them by
   * state and by levelTable.
   */
  private String missionFailedText = "Missija provalena!";
  private String scoreShortText1 = "Vy ne nabrali nuzhnoe";
  private String scoreShortText2 = "k-vo ochkov.";
  private String timeoutText1 = "Vy ne ulozhilis' v";
  private String timeoutText2 = "otvedennoe vremja.";
  private String outOfLivesText1 = "U vas zakonchilis'";
  private String outOfLivesText2 = "vse zhizni.";
  private String retryText = "Poprobovat' eshe raz";
  private String menuText = "Vernut'sja v menju";
  private String congratsText = "      Pozdravljaem! ";
  private String allLevelsText1 = "Vy uspeshno proshli";
  private String allLevelsText2 = "vse urovni!";
  private String levelDoneTexts[] = new String[] {"Pozdravljaem!", "Uroven' projjden!"};
  private String resumeText = "Vernut'sja v igru";
  private String quitText = "Vyjjti iz igry";
  private String levelLabel = "     Uroven': ";
  private String goToLevelLine1 = "Dlja perekhoda na";
  private String goToLevelLine2 = "sledujushhijj uroven'";
  private String goToLevelLine3 = "neobkhodimo proekhat'";
  private String trackLabel = "trassu za: ";
  private String nextLevelLine1 = "Dlja perekhoda na ";
  private String nextLevelLine2 = "sledujushhijj uroven'";
  private String nextLevelLine3 = "neobkhodimo nabrat'";
  private String minimumLabel = "minimum: ";
  private String pointsLabel = "ochkov.";
  private String nameQuestion = "Vashe imja?";
  private String recordsTitle = "Rekordy";
  private String creditsLines[] = new String[] {
      "Ob igre:", "Tormozilki v1.0", "Razrabotchik:", " Example Studio", "Izdatel':",
      " Example Publisher", "Distributor:", " Example Distributor", "www.distributor.example"
  };
  /**
   * Lines shown by drawHelp, helpLineCount at a time, starting from menuScroll.
   */
  private String helpLines[] = new String[] {
      "        Pomoshh':", "6,4-Vpravo, vlevo.", "5 - Strel'ba.", "Dlja maksimal'nojj",
      "skorosti stara-", "jjtes' derzhat'sja", "serediny dorogi.", "Izbegajjte stol-", "knovenijj s pro-",
      "tivnikami i pri-", "pjatstvijami."
  };
  /**
   * Attached to the name TextBox in askPlayerName; commandAction compares commands by identity.
   */
  private static final Command enterCmd = new Command("Enter", Command.OK, 0);

  public GameScreen()
  {
    gameThread = null;
  }

  /**
   * Must run before startGame: it builds the fonts, the sprite tables and the entity arrays that
   * update and paint use. loadResources reads the sprite table first, because loadSprites, called
   * later here and in applySmallLayout, copies from spriteMap.
   */
  public void initGame()
  {
    instance = this;
    imageCache = new Hashtable();
    spriteMap = new Hashtable();
    spriteTable = new Hashtable();
    smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    loadResources();
    setState(stateMenu);
    // Slot arrays hold fixed-size records; the first field marks a free slot
    vehicleSlots = new int[8 * vehicleLimit];
    // All vehicle records start free; this loop uses the vehicleLimit in force before any layout
    // method lowers it.
    for (int i = 0; i != vehicleLimit; i++)
    {
      int j = i * 8;
      vehicleSlots[j] = -1;
      vehicleSlots[j + 1] = 8;
      vehicleSlots[j + 2] = 0;
    }

    // Shot records, 16 × 7: [0] -1 when free, [1] world x, [2] depth z, [3] time of
    // last move, [4] and [5] hit point on screen, [6] depth before the last move.
    shotSlots = new int[112];
    for (int k = 0; k != 16; k++)
    {
      shotSlots[k * 7] = -1;
    }

    // Traffic, effect and item records are freed the same way: -1 marks a free traffic or item
    // record, 2 a free effect.
    trafficSlots = new int[20];
    for (int l = 0; l != 2; l++)
      trafficSlots[l * 10] = -1;

    effectSlots = new int[72];
    for (int i1 = 0; i1 != 9; i1++)
    {
      effectSlots[i1 * 8] = 2;
    }

    itemSlots = new int[18];
    for (int j1 = 0; j1 != 2; j1++)
    {
      itemSlots[j1 * 9] = -1;
    }

    // The layout methods recompute these after they change cameraHeight.
    scaledFocalLength = focalLength << 6;
    scaledCameraHeight = cameraHeight << 6;
    // Variant 100 takes both this block and the sprite loading below.
    if ((screenVariant == 40) || (screenVariant == 610) || (screenVariant == 100))
    {
      applyLargeLayout();
    }

    if (screenVariant == 55)
    {
      applySmallLayout();
    }

    // The sprite arrays are filled from spriteMap; spriteSheet is the image the draw methods pass
    // to drawSpriteClamped and drawImage.
    if (screenVariant == 100)
    {
      menuSprites = new Rect[12];
      sprites = new Rect[250];
      loadSprites("/text.png", menuSprites);
      loadSprites("/ingame.png", sprites);
      try
      {
        spriteSheet = Image.createImage("/ingame.png");
      }
      catch (IOException ioexception1)
      {
      }
    }

    if (screenVariant == 610)
    {
      backBuffer = Image.createImage(128, 128);
      backGraphics = backBuffer.getGraphics();
      menuSprites = new Rect[12];
      sprites = new Rect[250];
      loadSprites("/text.png", menuSprites);
      loadSprites("/ingame.png", sprites);
      try
      {
        spriteSheet = Image.createImage("/ingame.png");
      }
      catch (IOException ioexception)
      {
      }
    }
  }

  /**
   * Loop on gameThread: one update, an advance of gameTime, then repaint and a wait until paint
   * calls notify, so the loop never gets ahead of the screen.
   */
  public void run()
  {
    update();
    while (running)
    {
      update();
      // Wall time since the last loop is added to gameTime only when not paused. lastTickTime
      // moves either way, so time spent paused is dropped rather than added on resume. Example: a
      // 40 ms frame adds 40, or nothing while paused.
      if (lastTickTime != System.currentTimeMillis() - startTime)
      {
        if (!paused)
        {
          long l2 = (System.currentTimeMillis() - startTime) - lastTickTime;
          gameTime += l2;
        }
        lastTickTime = System.currentTimeMillis() - startTime;
      }
      // The thread waits on this object after queuing a repaint; paint, synchronized on the same
      // object, ends with notify. The Throwable catch covers InterruptedException.
      synchronized (this)
      {
        repaint();
        try
        {
          wait();
        }
        catch (Throwable throwable)
        {
        }
      }
    }

  }

  /**
   * Advances the simulation for the current state. Level info runs only physics, so the car can be
   * steered before the start. Play also moves objects, collides them and spawns new ones, with
   * spawning skipped while speed is 0. Level done and game done keep objects moving, but
   * checkCollision acts only in play.
   */
  public void update()
  {
    if (gameState == stateLevelInfo)
    {
      updatePhysics();
    }

    if (gameState == statePlay)
    {
      updatePhysics();
      updateVehicles();
      moveShots();
      checkShotCollisions();
      updateTraffic();
      updateItems();
      if (speed != 0)
      {
        spawnVehicle();
        spawnTraffic();
        spawnItem();
      }
    }
    if ((gameState == stateLevelDone) || (gameState == stateGameDone))
    {
      updatePhysics();
      updateVehicles();
      moveShots();
      updateTraffic();
      updateItems();
    }
    // On the fail screen the car stops. For the first 4000 ms an explosion effect appears at a
    // random point inside the car's rect, at most once per 50 ms. Example: a 30 px wide car gives
    // x offsets 0 to 29 from its left edge.
    if (gameState == stateFailed)
    {
      speed = 0;
      speedPenalty = 0;
      speedBonus = 0;
      if (((int)(gameTime - stateStartTime) < 4000) && ((int)(gameTime - lastSpawnTime) > 50))
      {
        lastSpawnTime = (int)gameTime;
        int i = playerWidth;
        int j = playerHeight;
        int k = playerX - (playerWidth >> 1);
        int l = playerY - (playerHeight >> 1);
        spawnEffect(0, k + Math.abs(random.nextInt()) % i, l + Math.abs(random.nextInt()) % j);
      }
    }
  }

  public void setPaused(boolean paused)
  {
    this.paused = paused;
  }

  /**
   * Draws the current state's layers back to front: road, vehicles, traffic, items, car, effects,
   * HUD, then the state's panel. Painting also drives some state changes: the start of
   * acceleration, the end of the menu transition and the closing screens' return to the menu. It
   * must end with notify to wake run.
   */
  public synchronized void paint(Graphics g)
  {
    g.setClip(0, 0, screenWidth, screenHeight);

    if (gameState == stateFailed)
    {
      drawBackground(g);
      drawVehicles(g);
      drawTraffic(g);
      drawRoadItems(g);
      drawEffects(g);
      drawHud(g);
      drawFailScreen(g);
    }
    if (gameState == stateLevelInfo)
    {
      drawBackground(g);
      drawVehicles(g);
      drawTraffic(g);
      drawRoadItems(g);
      drawEffects(g);
      drawAnimatedCar(g);
      drawHud(g);
      drawLevelInfo(g);
    }
    if (gameState == stateLevelDone)
    {
      drawBackground(g);
      drawAnimatedCar(g);
      drawEffects(g);
      drawHud(g);
      drawLevelComplete(g);
    }
    if (gameState == stateGameDone)
    {
      drawBackground(g);
      drawVehicles(g);
      drawTraffic(g);
      drawRoadItems(g);
      drawAnimatedCar(g);
      drawEffects(g);
      drawHud(g);
      drawFinalScreen(g);
    }
    if (gameState == statePaused)
    {
      drawBackground(g);
      drawVehicles(g);
      drawTraffic(g);
      drawRoadItems(g);
      drawAnimatedCar(g);
      drawEffects(g);
      drawHud(g);
      drawPauseMenu(g);
    }
    if ((gameState == stateMenu) || (gameState == stateTransition))
    {
      drawMenu(g);
    }
    if (gameState == statePlay)
    {
      drawBackground(g);
      drawVehicles(g);
      drawShots(g);
      drawTraffic(g);
      drawRoadItems(g);
      drawAnimatedCar(g);
      drawEffects(g);
      drawHud(g);
      int i = (int)(gameTime - stateStartTime);
      if (i < 5000)
      {
        drawIntro(g, i);
      }
      // 2800 ms after play starts with the car still stopped, acceleration begins; this is what
      // moves the car after resetLevel set roadMode 4.
      if ((i > 2800) && (speed == 0) && (roadMode != 1))
      {
        roadMode = 1;
        roadModeTime = (int)gameTime;
      }
      g.setClip(0, 0, screenWidth, screenHeight);
      // Within 300 ms of a pickup or a crash, every other frame is covered in blue or red; blinkOn
      // flips once per paint.
      if (gameTime - lastBonusTime < 300L)
      {
        blinkOn = !blinkOn;
        if (blinkOn)
        {
          g.setColor(3, 179, 253);
          g.fillRect(0, 0, screenWidth, screenHeight);
        }
      }
      if (gameTime - lastHitTime < 300L)
      {
        blinkOn = !blinkOn;
        if (blinkOn)
        {
          g.setColor(255, 0, 0);
          g.fillRect(0, 0, screenWidth, screenHeight);
        }
      }
    }
    if (gameState == stateSplash)
    {
      drawSplash(g);
    }
    if ((gameState == stateLicence) || (gameState == stateLicenceClosing))
    {
      drawLicence(g);
    }
    if ((gameState == stateRecords) || (gameState == stateRecordsClosing))
    {
      drawHighScores(g);
    }
    if ((gameState == stateHelp) || (gameState == stateHelpClosing))
    {
      drawHelp(g);
    }
    notify();
  }

  /**
   * Starts the loop thread once; calls while it is running do nothing. The clock restarts at 0.
   */
  synchronized void startGame()
  {
    if (running)
    {
      return;
    }
    running = true;
    startTime = System.currentTimeMillis();
    gameTime = 0L;
    lastTickTime = 0L;
    gameThread = new Thread(this);
    gameThread.start();
  }

  /**
   * Returns the cached image for a path, loading it on first use and keeping it until
   * clearImageCache removes it.
   */
  public Image loadImage(String s)
  {
    Image image = (Image)imageCache.get(s);
    if (image == null)
    {
      try
      {
        image = Image.createImage(s);
      }
      catch (IOException ioexception)
      {
        System.err.println("GetImageFromMgr( name:" + s + ") " + ioexception);
      }
      imageCache.put(s, image);
      return image;
    }

    return image;
  }

  /**
   * Copies each Rect that spriteMap holds for filename into sprites at its sprite index;
   * loadSpriteTable must have run first. Indices absent from the table leave their array slots as
   * they were.
   */
  public void loadSprites(String filename, Rect[] sprites)
  {
    Hashtable hashtable = (Hashtable)spriteMap.get(filename);
    Image image;
    try
    {
      image = Image.createImage(filename);
    }
    catch (IOException ioexception)
    {
    }

    for (Enumeration enumeration2 = hashtable.keys(); enumeration2.hasMoreElements(); )
    {
      Integer integer = (Integer)enumeration2.nextElement();
      sprites[integer.intValue()] = (Rect)hashtable.get(integer);
    }
  }

  // Reads a 32-bit integer stored in little-endian byte order
  public int readInt32(DataInputStream datainputstream) throws IOException
  {
    // Example: the file bytes 01 00 00 00 are read by readInt as 0x01000000 and swapped to 1.
    int i = datainputstream.readInt();
    return (i & 255) << 24 | ((i >> 8) & 255) << 16 | ((i >> 16) & 255) << 8 | (i >> 24) & 255;
  }

  public static void drawSpriteClipped(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height, int flipFlag)
  {
    int clipHeight = graphics.getClipHeight();
    int clipWidth = graphics.getClipWidth();
    if (flipFlag == 0)
    {
      graphics.setClip(x, y, width, height);
      graphics.drawImage(image, x - srcX, y - srcY, 20);
    }
    if (screenVariant == 60)
    {
      graphics.setClip(0, 0, 176, 208);
    }
    else
    {
      graphics.setClip(0, 0, clipWidth, clipHeight);
    }
  }

  /**
   * Reads a string stored as a little-endian byte count followed by that many bytes, decoded with
   * the platform default encoding.
   */
  private String readUtf(DataInputStream datainputstream) throws IOException
  {
    int i = readInt32(datainputstream);
    byte bytes[] = new byte[i];
    for (int j = 0; j != i; j++)
      bytes[j] = datainputstream.readByte();

    return new String(bytes);
  }

  /**
   * Draws the width by height region at (srcX, srcY) of image with its top-left at (x, y). The
   * clip limits drawing to that rectangle, and the image is offset so the region lands there.
   * Anchor 20 is TOP | LEFT. A negative x moves only the clip's left edge to 0. The clip is reset
   * to the full screen afterwards.
   */
  public static void drawSpriteClamped(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height)
  {
    int i = x;
    if (i < 0)
    {
      i = 0;
    }
    graphics.setClip(i, y, width, height);
    graphics.drawImage(image, x - srcX, y - srcY, 20);
    graphics.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * Parses the binary sprite table: a header string that is skipped, an image count, then for each
   * image a name, a rect count and five little-endian ints per rect (index, x, y, width, height).
   * Each name has its last four characters replaced and a slash prefixed, so "ingame.xyz" is
   * stored under "/ingame.png". Earlier contents of spriteMap are dropped first.
   */
  public void loadSpriteTable(String path)
  {
    InputStream inputstream = null;
    try
    {
      spriteMap.clear();
      inputstream = getClass().getResourceAsStream(path);
      DataInputStream datainputstream = new DataInputStream(inputstream);
      readUtf(datainputstream);
      int i = readInt32(datainputstream);
      for (int j = 0; j != i; j++)
      {
        Hashtable hashtable = new Hashtable();
        String s = readUtf(datainputstream);
        int k = readInt32(datainputstream);
        for (int l = 0; l != k; l++)
        {
          int index = readInt32(datainputstream);
          int x = readInt32(datainputstream);
          int y = readInt32(datainputstream);
          int width = readInt32(datainputstream);
          int height = readInt32(datainputstream);
          hashtable.put(new Integer(index), new Rect(x, y, width, height));
        }

        String s1 = "/" + s.substring(0, s.length() - 4) + ".png";
        spriteMap.put(s1, hashtable);
      }

    }
    catch (IOException ioexception)
    {
      System.err.println(ioexception.toString());
    }
    finally
    {
      try
      {
        inputstream.close();
      }
      catch (IOException ioexception)
      {
      }
    }
  }

  /**
   * Limits i to [j, k]. The upper bound is applied first, so if j > k the result is j. Example:
   * clamp(5, 0, 3) gives 3.
   */
  public static int clamp(int i, int j, int k)
  {
    int l = i;
    if (l > k)
    {
      l = k;
    }
    if (l < j)
    {
      l = j;
    }
    return l;
  }

  /**
   * Looks up a sprite rect by image path and index. When either is missing it returns a new empty
   * rect instead of null, so a missing sprite draws nothing.
   */
  public Rect getSprite(String path, int index)
  {
    Rect rect = new Rect(0, 0, 0, 0);
    Hashtable hashtable = (Hashtable)spriteMap.get(path);
    if (hashtable == null)
    {
      return rect;
    }
    Rect rect1 = (Rect)hashtable.get(new Integer(index));
    if (rect1 == null)
    {
      return rect;
    }
    else
    {
      return rect1;
    }
  }

  // Perspective projection of a world point into 26.6 fixed-point screen coordinates
  public final void projectPoint(Point3 point3, Point3 point3_1)
  {
    // A point at z = -scaledFocalLength would make the divisor zero, so the divisor is forced to 1
    // there instead of dividing by zero.
    int divisor = point3_1.z + scaledFocalLength;
    if (divisor == 0)
      divisor = 1;
    try
    {
      // The result is in 26.6 fixed point: the projected offset is added to screenWidth << 5,
      // which is half the screen width times 64. Example at width 176: world x 5760 (90 px) at z 0
      // with scaledFocalLength 57600 gives 5760 + 5632 = 11392, which is 178 px after >> 6.
      point3.x = (point3_1.x * scaledFocalLength) / divisor + (screenWidth << 5);
      // Height is measured relative to scaledCameraHeight (cameraHeight << 6) and negated, because
      // screen y grows downward while world y grows upward.
      point3.y = -(((point3_1.y - scaledCameraHeight) * scaledFocalLength) / divisor) + (screenHeight << 5);
    }
    catch (ArithmeticException arithmeticexception)
    {
      System.err.println(arithmeticexception.toString());
    }
  }

  /**
   * Sprite table first, since loadSprites in initGame reads spriteMap; the two licence images are
   * cached for drawLicence.
   */
  private void loadResources()
  {
    loadSpriteTable("/gfx.obj");
    loadImage("/licence_1.png");
    loadImage("/licence_2.png");
  }

  private void drawNothing(Graphics graphics) {
  }

  /**
   * Handles one key according to gameState. A confirm is key code 10 or 9, the FIRE game action or
   * key 5. k is the time spent in the current state and gates some confirms: level info needs 1000
   * ms, game done 2000 ms, the fail screen 3000 ms and level done 5000 ms.
   */
  protected void keyPressed(int keyCode)
  {
    int k = (int)Math.abs(gameTime - stateStartTime);
    int i = 0;
    // getGameAction throws IllegalArgumentException for an invalid key code; the action then stays
    // 0 and only the raw code is matched.
    try
    {
      i = getGameAction(keyCode);
    }
    catch (IllegalArgumentException e)
    {
      System.err.println(e.toString());
    }
    if (gameState == statePlay)
    {
      switch (i)
      {
      case LEFT:
        steerDirection = 1;
        break;

      case RIGHT:
        steerDirection = 2;
        break;
      }

      switch (keyCode)
      {

      case KEY_NUM4:
        steerDirection = 1;
        break;

      case KEY_NUM6:
        steerDirection = 2;
        break;
      }

      // Key 7 pauses by setting gameState directly rather than through setState, so stateStartTime
      // is kept and the intro and countdown continue from the same point on resume.
      if (keyCode == KEY_NUM7)
      {
        gameState = statePaused;
        setPaused(true);
        return;
      }
    }
    if ((gameState == stateLicence) && ((keyCode == 10) || (keyCode == 9) || (i == FIRE) || (keyCode == KEY_NUM5)))
    {
      setState(stateLicenceClosing);
      return;
    }
    if ((gameState == stateLevelInfo) && (k > 1000) && ((keyCode == 10) || (keyCode == 9) || (i == FIRE) || (keyCode == KEY_NUM5)))
    {
      setState(statePlay);
      return;
    }
    // A confirm moves on to the next level, keeping the score but restoring lives and single
    // shots. After the last level it shows the game done screen and resets the level index to 0.
    if ((gameState == stateLevelDone) && (Math.abs(gameTime - stateStartTime) > 5000L) && ((keyCode == 10) || (keyCode == 9) || (i == FIRE) || (keyCode == KEY_NUM5)))
    {
      menuChoice = 0;
      setPaused(false);
      currentLevel++;
      if (currentLevel != levelTable.length)
      {
        levelScore = 0;
        livesLeft = 3;
        bonusFlag = false;
        resetLevel();
      }
      else
      {
        currentLevel = 0;
        setState(stateGameDone);
      }
      return;
    }
    if ((gameState == stateGameDone) && (k > 2000) && ((keyCode == 10) || (keyCode == 9) || (i == FIRE) || (keyCode == KEY_NUM5)))
    {
      askPlayerName();
      return;
    }
    // Pause menu: row 0 resumes, and row 1 leaves through name entry, which returns to the menu.
    // UP and DOWN move the row within 0 to 1.
    if (gameState == statePaused)
    {
      if ((keyCode == 10) || (keyCode == 9) || (i == FIRE) || (keyCode == KEY_NUM5))
      {
        if (menuChoice == 0)
        {
          gameState = statePlay;
          setPaused(false);
          return;
        }
        menuChoice = 0;
        setPaused(false);
        clearImageCache();
        askPlayerName();
        return;
      }
      switch (i)
      {
      case UP:
        menuChoice--;
        break;

      case DOWN:
        menuChoice++;
        break;
      }

      menuChoice = clamp(menuChoice, 0, 1);
    }
    // Fail screen: row 0 restarts the current level with the score reset, and row 1 leaves through
    // name entry.
    if ((gameState == stateFailed) && (k > 3000))
    {
      if ((keyCode == 10) || (keyCode == 9) || (i == FIRE) || (keyCode == KEY_NUM5))
      {
        if (pauseChoice == 0)
        {
          score = 0;
          levelScore = 0;
          livesLeft = 3;
          bonusFlag = false;
          resetLevel();
          return;
        }
        pauseChoice = 0;
        setPaused(false);
        clearImageCache();
        askPlayerName();
        return;
      }
      switch (i)
      {
      case UP:
        pauseChoice--;
        break;

      case DOWN:
        pauseChoice++;
        break;
      }

      pauseChoice = clamp(pauseChoice, 0, 1);
    }
    if ((gameState == stateRecords) && ((keyCode == 10) || (keyCode == 9) || (i == FIRE) || (keyCode == KEY_NUM5)))
    {
      setState(stateRecordsClosing);
      return;
    }
    if (gameState == stateHelp)
    {
      if ((keyCode == 10) || (keyCode == 9) || (i == FIRE) || (keyCode == KEY_NUM5))
      {
        setState(stateHelpClosing);
        return;
      }
      if (i == UP)
      {
        menuScroll--;
      }
      if (i == DOWN)
      {
        menuScroll++;
      }
      // With 11 help lines and 10 shown, the scroll range is 0 to 2.
      menuScroll = clamp(menuScroll, 0, helpLines.length - helpLineCount + 1);
    }
    // Main menu: LEFT and RIGHT cycle through menuItems with wrap-around, and a confirm acts on
    // the selected item.
    if (gameState == stateMenu)
    {
      switch (i)
      {
      case LEFT:
        menuIndex--;
        if (menuIndex < 0)
        {
          menuIndex = menuItems.length - 1;
        }
        break;

      case RIGHT:
        menuIndex++;
        if (menuIndex >= menuItems.length)
        {
          menuIndex = 0;
        }
        break;
      }

      if ((keyCode == 10) || (keyCode == 9) || (i == FIRE) || (keyCode == KEY_NUM5))
      {
        byte item = menuItems[menuIndex];
        // New game: reloadAssets shows the splash and reloads the game images before resetLevel
        // opens level info.
        if (item == itemNewGame)
        {
          score = 0;
          levelScore = 0;
          bonusFlag = false;
          livesLeft = 3;
          currentLevel = 0;
          clearImageCache();
          reloadAssets();
          resetLevel();
          return;
        }
        // Continue starts from the level that updatePhysics saved in SettingsStore.
        if (item == itemContinue)
        {
          score = 0;
          levelScore = 0;
          bonusFlag = false;
          livesLeft = 3;
          currentLevel = SettingsStore.loadByte13();
          clearImageCache();
          reloadAssets();
          resetLevel();
          return;
        }
        if (item == itemLicence)
        {
          setState(stateLicence);
          return;
        }
        if (item == itemHelp)
        {
          setState(stateHelp);
          return;
        }
        if (item == itemRecords)
        {
          setState(stateRecords);
          return;
        }
        // Exit asks the MIDlet to destroy itself and then notifies the platform.
        if (item == itemExit)
        {
          try
          {
            Caltenex.getInstance().destroyApp(false);
            Caltenex.getInstance().notifyDestroyed();
          }
          catch (MIDletStateChangeException midletstatechangeexception)
          {
          }
        }
      }
    }
  }

  /**
   * Releasing any direction, or keys 1, 3, 4, 6, 7 or 9, stops steering. Releasing 5 during play
   * fires a volley when speed is above 100, still subject to the gap enforced in spawnShot.
   */
  protected void keyReleased(int keyCode)
  {
    int i = 0;
    try
    {
      i = getGameAction(keyCode);
    }
    catch (IllegalArgumentException e)
    {
      System.err.println(e.toString());
    }
    if ((i == UP) || (i == DOWN) || (i == LEFT) || (i == RIGHT) || (keyCode == KEY_NUM1) || (keyCode == KEY_NUM7) || (keyCode == KEY_NUM3) || (keyCode == KEY_NUM9) || (keyCode == KEY_NUM4) || (keyCode == KEY_NUM6))
    {
      steerDirection = 0;
    }
    if ((gameState == statePlay) && (keyCode == KEY_NUM5))
    {
      if (speed > 100)
      {
        spawnShot();
      }
    }
  }

  /**
   * Draws the road backdrop from tr_all.png in one of three frames. The frame advances after more
   * than animDelay / speed ms, so the road animates faster at higher speed and stops at speed 0;
   * outside play it is held at frame 0. Frame 0 is drawn as two 128 by 64 halves, frames 1 and 2
   * as one 128 by 93 piece from y 35.
   */
  private void drawBackground(Graphics graphics)
  {
    long l = gameTime - lastPhysicsTime;
    if ((speed != 0) && (l > animDelay / speed))
    {
      lastPhysicsTime = gameTime;
      animationFrame++;
      if (animationFrame > 2L)
      {
        animationFrame = 0L;
      }
    }
    Image image = loadImage("/tr_all.png");
    if (gameState != statePlay)
    {
      animationFrame = 0L;
    }
    switch ((int)animationFrame)
    {
    case 0:
      Rect rect1 = getSprite("/tr_all.png", 11);
      drawSpriteClamped(graphics, image, 0, 0, rect1.x, rect1.y, 128, 64);
      Rect rect2 = getSprite("/tr_all.png", 12);
      drawSpriteClamped(graphics, image, 0, 64, rect2.x, rect2.y, 128, 64);
      break;

    case 1:
      Rect rect3 = getSprite("/tr_all.png", 20);
      drawSpriteClamped(graphics, image, 0, 35, rect3.x, rect3.y, 128, 93);
      break;

    case 2:
      Rect rect4 = getSprite("/tr_all.png", 30);
      drawSpriteClamped(graphics, image, 0, 35, rect4.x, rect4.y, 128, 93);
      break;
    }
  }

  /**
   * Draws the player car centred on playerX, playerY, cycling sprites 0 to 2 at intervals of
   * frameDelay / speed ms; the frame is held during level done. The sprite's size is stored in
   * playerWidth and playerHeight for checkCollision and the fail explosions.
   */
  private void drawAnimatedCar(Graphics graphics)
  {
    long l = gameTime - frameTime;
    if ((speed != 0) && (Math.abs(l) > frameDelay / speed))
    {
      if (gameState != stateLevelDone)
      {
        carFrame++;
        if (carFrame == 3)
        {
          carFrame = 0;
        }
        frameTime = gameTime;
      }
    }
    Rect rect = sprites[carFrame];
    playerWidth = rect.width;
    playerHeight = rect.height;
    drawSpriteClamped(graphics, spriteSheet, playerX - (rect.width >> 1), playerY - (rect.height >> 1), rect.x, rect.y, rect.width, rect.height);
  }

  /**
   * Returns playerY for a car x by looking up roadPath at the distance from screen centre, the
   * same on both sides. Example at 176 wide: x 88 gives index 0 and y 192; any distance past 75
   * uses the last entry, 166.
   */
  private int curveAt(int i)
  {
    int j = 0;
    int k = roadPath.length;
    if (i > screenWidth >> 1)
    {
      i = clamp(i - (screenWidth >> 1), 0, k - 1);
      j = roadPath[i];
    }
    else
    {
      i = clamp((screenWidth >> 1) - i, 0, k - 1);
      j = roadPath[i];
    }
    return j;
  }

  /**
   * Advances the car by the ms since the last call: distance, steering, the speed model, off-road
   * effects and the level end checks. It runs in level info, play, level done and game done.
   */
  private void updatePhysics()
  {
    long l = gameTime - lastUpdateTime;
    lastUpdateTime = gameTime;
    distance += (speed * l) / 1000L;
    // Steering moves carPosition by steerSpeed units per ms. Example: 100 ms held at steerSpeed 17
    // gives 1700 units, about 26 px. The result is then clamped to the pixel limits in 26.6, so 30
    // to 150 px becomes 1920 to 9600.
    if (steerDirection == 1)
    {
      carPosition -= l * steerSpeed;
    }
    if (steerDirection == 2)
    {
      carPosition += l * steerSpeed;
    }
    carPosition = clamp(carPosition, minPosition << 6, maxPosition << 6);
    playerX = carPosition >> 6;
    playerY = curveAt(playerX);
    // Acceleration: each step longer than 30 ms adds half the elapsed ms to speedBonus. From 0 it
    // reaches the 1000 cap in about 2 seconds, and roadMode then returns to 0.
    if (roadMode == 1)
    {
      long l1 = Math.abs(gameTime - roadModeTime);
      if (l1 > 30L)
      {
        roadModeTime = (int)gameTime;
        speedBonus += l1 / 2L;
        if (speedBonus > 1000)
        {
          roadMode = 0;
          speedBonus = 1000;
        }
      }
    }
    // Braking after a crash: speedBonus falls by twice the elapsed ms, so from 1000 it reaches the
    // floor of 100 in about 450 ms, and acceleration then starts again.
    if (roadMode == 2)
    {
      long l2 = Math.abs(gameTime - roadModeTime);
      if (l2 > 30L)
      {
        roadModeTime = (int)gameTime;
        speedBonus -= l2 * 2L;
        if (speedBonus < 100)
        {
          roadMode = 1;
          speedBonus = 100;
          roadModeTime = (int)gameTime;
        }
      }
    }
    // Leaving the slope range switches off-road on once, and coming back inside switches it off.
    // offRoadTime restarts at each switch, so the penalty timer counts from the change.
    if ((playerX < slopeMin) && (offRoad != 2))
    {
      offRoad = 2;
      offRoadTime = (int)gameTime;
    }
    if ((playerX > slopeMax) && (offRoad != 2))
    {
      offRoad = 2;
      offRoadTime = (int)gameTime;
    }
    if ((playerX >= slopeMin) && (playerX <= slopeMax) && (offRoad == 2))
    {
      offRoad = 0;
      offRoadTime = (int)gameTime;
    }
    long l3 = Math.abs(gameTime - offRoadTime);
    // Off the road, the penalty grows by half the elapsed ms per step, and two dust effects (kind
    // 3) appear near the wheels every 100 to 199 ms while moving. On the road, the penalty shrinks
    // at the same rate.
    if (offRoad == 2)
    {
      if (l3 > 30L)
      {
        speedPenalty += (int)l3 / 2;
        offRoadTime = (int)gameTime;
      }
      if ((Math.abs(gameTime - laneStartTime) > 100 + (Math.abs(random.nextInt()) % 100)) && (speed != 0))
      {
        laneStartTime = gameTime;
        int i = Math.abs(random.nextInt()) % 3;
        int j = Math.abs(random.nextInt()) % 4;
        spawnEffect(3, i + ((playerX - markerOffset) - 1), j + ((playerY - 2) + wheelOffset));
        int k = Math.abs(random.nextInt()) % 3;
        int i1 = Math.abs(random.nextInt()) % 4;
        spawnEffect(3, k + ((playerX + markerGap) - 1), i1 + ((playerY - 2) + wheelOffset));
      }
    }
    else
    {
      if (l3 > 30L)
      {
        speedPenalty -= (int)l3 / 2;
        offRoadTime = (int)gameTime;
      }
    }
    // With speedBonus 1000 and the full penalty of 500, speed is 500, so driving off the road
    // halves top speed.
    speedPenalty = clamp(speedPenalty, 0, 500);
    speed = speedBonus - speedPenalty;
    speed = clamp(speed, 0, 1000);
    // Time-limit levels: the countdown starts after the 3000 ms intro. Example: a 130 s limit
    // fails the level once 133000 ms have passed in this state, with failReason 2 selecting the
    // timeout message.
    if ((levelTable[currentLevel][0] == 0) && (gameState == statePlay))
    {
      long l4 = ((int)Math.abs(gameTime - stateStartTime)) - 3000L;
      if ((l4 >= 0L) && ((levelTable[currentLevel][1] * 1000) - (int)l4 < 0))
      {
        stateStartTime = gameTime;
        gameState = stateFailed;
        failReason = failTimeout;
        lastSpawnTime = (int)gameTime;
      }
    }
    // At the end of the road, a score-limit level fails if levelScore is below the target;
    // otherwise the level is won with 500 points. The fail branch changes gameState first, so the
    // win branch is then skipped.
    if (distance >= timeCap)
    {
      if ((levelTable[currentLevel][0] == 1) && (gameState == statePlay) && (levelTable[currentLevel][2] > levelScore))
      {
        stateStartTime = gameTime;
        gameState = stateFailed;
        failReason = failScoreShort;
        lastSpawnTime = (int)gameTime;
      }
      if (gameState == statePlay)
      {
        score += 500;
        setState(stateLevelDone);
        // The highest level reached is saved for Continue. Finishing the last level saves 0, so
        // refreshMenu drops the Continue item.
        byte byte1 = SettingsStore.loadByte13();
        if (currentLevel + 1 > byte1)
        {
          SettingsStore.saveByte13((byte)(currentLevel + 1));
        }
        if (currentLevel + 1 == levelTable.length)
        {
          SettingsStore.saveByte13((byte)0);
        }
      }
    }
    if (((screenVariant == 40) || (screenVariant == 55) || (screenVariant == 610) || (screenVariant == 100)) && (speed != 0))
    {
      // Called every tick while moving. The actual rate is limited inside spawnShot.
      spawnShot();
    }
  }

  /**
   * Draws each string one step below the last, in red with bigFont.
   */
  private void drawLines(Graphics graphics, String lines[], int x, int y, int step)
  {
    graphics.setColor(255, 0, 0);
    graphics.setFont(bigFont);
    for (int i = 0; i != lines.length; i++)
    {
      graphics.drawString(lines[i], x, y + step * i + textOffset, 0);
    }
  }

  private int drawDigit(Graphics g, byte b, int x, int y)
  {
    Rect rect = new Rect();
    switch (b)
    {
    case 48:
      rect = sprites[70];
      break;

    case 49:
      rect = sprites[71];
      break;

    case 50:
      rect = sprites[72];
      break;

    case 51:
      rect = sprites[73];
      break;

    case 52:
      rect = sprites[74];
      break;

    case 53:
      rect = sprites[75];
      break;

    case 54:
      rect = sprites[76];
      break;

    case 55:
      rect = sprites[77];
      break;

    case 56:
      rect = sprites[78];
      break;

    case 57:
      rect = sprites[79];
      break;
    }
    g.setClip(x, y, rect.width, rect.height);
    g.drawImage(spriteSheet, x - rect.x, y - rect.y, 20);
    return rect.width;
  }

  /**
   * Draws i with the digit sprites 70 to 79, chosen by each character's ASCII code ('0' is 48),
   * left-padded with zero sprites to count digits and spaced 1 px apart. Example: 42 with count 4
   * draws 0042; a number longer than count is drawn in full. The clip is left at the last digit.
   */
  private void drawNumber(Graphics graphics, int i, int j, int y, int count)
  {
    int k = j;
    byte abyte0[] = Integer.toString(i).getBytes();
    int i1 = count - abyte0.length;
    Rect rect = new Rect();
    if (i1 > 0)
    {
      rect = sprites[70];
      for (int k1 = 0; k1 != i1; k1++)
      {
        graphics.setClip(k, y, rect.width, rect.height);
        graphics.drawImage(spriteSheet, k - rect.x, y - rect.y, 20);
        k += rect.width + 1;
      }

    }
    for (int l1 = 0; l1 != abyte0.length; l1++)
    {
      switch (abyte0[l1])
      {
      case 48:
        rect = sprites[70];
        break;

      case 49:
        rect = sprites[71];
        break;

      case 50:
        rect = sprites[72];
        break;

      case 51:
        rect = sprites[73];
        break;

      case 52:
        rect = sprites[74];
        break;

      case 53:
        rect = sprites[75];
        break;

      case 54:
        rect = sprites[76];
        break;

      case 55:
        rect = sprites[77];
        break;

      case 56:
        rect = sprites[78];
        break;

      case 57:
        rect = sprites[79];
        break;
      }
      graphics.setClip(k, y, rect.width, rect.height);
      graphics.drawImage(spriteSheet, k - rect.x, y - rect.y, 20);
      k += rect.width + 1;
    }
  }

  int zeroFor(int i)
  {
    return 0;
  }

  /**
   * Maps a vehicle lane id to world x in 26.6: 0 is laneRightAngle, 1 is laneLeftAngle, 2 is
   * laneBase. Example: 90 px gives 5760.
   */
  int getLaneX(int laneIndex)
  {
    int i = 0;
    switch (laneIndex)
    {
    case 0:
      i = laneRightAngle;
      break;

    case 1:
      i = laneLeftAngle;
      break;

    case 2:
      i = laneBase;
      break;
    }
    i = i << 6;
    return i;
  }

  /**
   * Picks the vehicle sprite for a lane and depth: depth * 17 / roadLength indexes carIndices.
   * Example: depth 231000 gives index 8, which is sprite 133 in lane 2, 143 in lane 0 and 153 in
   * lane 1.
   */
  Rect getCarSprite(int laneId, int position)
  {
    Rect rect = new Rect();
    int i = 0;
    if (laneId == 2)
    {
      if (position != 0)
      {
        i = (position * (carIndices.length - 1)) / roadLength;
      }
      i = clamp(i, 0, carIndices.length - 1);
      rect = sprites[carIndices[i]];
    }
    if (laneId == 0)
    {
      if (position != 0)
      {
        i = (position * (carIndices.length - 1)) / roadLength;
      }
      i = clamp(i, 0, carIndices.length - 1);
      rect = sprites[carIndices[i] + 10];
    }
    if (laneId == 1)
    {
      if (position != 0)
      {
        i = (position * (carIndices.length - 1)) / roadLength;
      }
      i = clamp(i, 0, carIndices.length - 1);
      rect = sprites[carIndices[i] + 20];
    }
    return rect;
  }

  /**
   * Shot sprite for a depth, scaled onto the 8 entries of shotIndices in the same way.
   */
  private Rect getShotSprite(int i)
  {
    Rect rect = null;
    if (i != 0)
    {
      i = (i * (shotIndices.length - 1)) / roadLength;
    }
    i = clamp(i, 0, shotIndices.length - 1);
    rect = sprites[shotIndices[i]];
    return rect;
  }

  /**
   * World x in 26.6 for a traffic lane: 0 is laneAngleMin, 1 is laneAngleMax, 2 is laneIndex. The
   * ids run in the opposite order to getLaneX, where 0 is the right lane.
   */
  int getTrafficLaneX(int i)
  {
    int j = 0;
    switch (i)
    {
    case 0:
      j = laneAngleMin;
      break;

    case 1:
      j = laneAngleMax;
      break;

    case 2:
      j = laneIndex;
      break;
    }
    j = j << 6;
    return j;
  }

  /**
   * Traffic sprite by kind and depth: kind 1 adds 20 and kind 2 adds 30 to the bonusIndices entry
   * picked from depth over roadLengthAlt. Other kinds return an empty Rect.
   */
  Rect getTrafficSprite(int i, int j)
  {
    Rect rect = new Rect();
    int k = 0;
    if (i == 1)
    {
      if (j != 0)
      {
        k = (j * (bonusIndices.length - 1)) / roadLengthAlt;
      }
      k = clamp(k, 0, bonusIndices.length - 1);
      rect = sprites[bonusIndices[k] + 20];
    }
    if (i == 2)
    {
      if (j != 0)
      {
        k = (j * (bonusIndices.length - 1)) / roadLengthAlt;
      }
      k = clamp(k, 0, bonusIndices.length - 1);
      rect = sprites[bonusIndices[k] + 30];
    }
    return rect;
  }

  /**
   * Projects each live traffic record onto the road plane (y 0) at its lane and depth, draws it
   * centred there and keeps its screen rect for collisions.
   */
  private void drawTraffic(Graphics g)
  {
    Point3 point3 = new Point3();
    Point3 point3_1 = new Point3();
    for (int i = trafficCount - 1; i >= 0; i--)
    {
      int j = i * 10;
      if (trafficSlots[j] == -1)
      {
        continue;
      }
      point3.x = getTrafficLaneX(trafficSlots[j + 8]);
      point3.y = 0;
      point3.z = trafficSlots[j + 1];
      projectPoint(point3_1, point3);
      int k = point3_1.x >> 6;
      int l = point3_1.y >> 6;
      Rect rect = getTrafficSprite(trafficSlots[j], trafficSlots[j + 1]);
      drawSpriteClamped(g, spriteSheet, k - (rect.width >> 1), l - (rect.height >> 1), rect.x, rect.y, rect.width, rect.height);
      int x1 = k - (rect.width >> 1);
      int y1 = l - (rect.height >> 1);
      int x2 = x1 + rect.width;
      int y2 = y1 + rect.height;
      // The rect is stored only while its top-left or bottom-right corner is strictly inside the
      // screen. Once the object runs off the bottom, the record keeps its last visible rect, which
      // updateTraffic passes to checkCollision when depth goes below 0.
      if (((x1 > 0) && (x1 < screenWidth) && (y1 > 0) && (y1 < screenHeight)) || ((x2 > 0) && (x2 < screenWidth) && (y2 > 0) && (y2 < screenHeight)))
      {
        trafficSlots[j + 3] = x1;
        trafficSlots[j + 4] = y1;
        trafficSlots[j + 5] = rect.width;
        trafficSlots[j + 6] = rect.height;
      }
    }
  }

  /**
   * Chooses an effect frame from its age: age * (frames - 1) / 300. Example: kind 0 at 150 ms
   * gives 150 * 4 / 300 = 2, sprite 52. Ages past 300 ms stay on the last frame.
   */
  Rect getEffectSprite(int i, int j)
  {
    Rect rect = null;
    int k = (int)gameTime - j;
    int l = 0;
    if (i == 0)
    {
      l = (k * (roadSprites.length - 1)) / 300;
      l = clamp(l, 0, roadSprites.length - 1);
      rect = sprites[roadSprites[l]];
    }
    if (i == 1)
    {
      l = (k * (roadSprites2.length - 1)) / 300;
      l = clamp(l, 0, roadSprites2.length - 1);
      rect = sprites[roadSprites2[l]];
    }
    if (i == 3)
    {
      l = (k * (bridgeSprites.length - 1)) / 300;
      l = clamp(l, 0, bridgeSprites.length - 1);
      rect = sprites[bridgeSprites[l]];
    }
    return rect;
  }

  /**
   * Draws each live effect centred on its point and frees it once it is older than 300 ms, so
   * effects end only through painting.
   */
  private void drawEffects(Graphics graphics)
  {
    for (int k = lastEffectSlot; k >= 0; k--)
    {
      int l = k * 8;
      if (effectSlots[l] == 2)
        continue;
      Rect rect = getEffectSprite(effectSlots[l], effectSlots[l + 1]);
      int x2 = effectSlots[l + 2] - (rect.width >> 1);
      int y2 = effectSlots[l + 3] - (rect.height >> 1);

      graphics.setClip(x2, y2, rect.width, rect.height);
      graphics.drawImage(spriteSheet, x2 - rect.x, y2 - rect.y, 20);
      if ((int)gameTime - effectSlots[l + 1] > 300)
      {
        effectSlots[l] = 2;
      }
    }

  }

  /**
   * Stores an effect of kind i at (j, k) in the highest free record; when all 9 are busy the
   * effect is dropped.
   */
  void spawnEffect(int i, int j, int k)
  {
    int l = 0;
    for (l = lastEffectSlot; l >= 0; l--)
    {
      int i1 = l * 8;
      if (effectSlots[i1] != 2)
      {
        continue;
      }
      effectSlots[i1] = i;
      effectSlots[i1 + 1] = (int)gameTime;
      effectSlots[i1 + 2] = j;
      effectSlots[i1 + 3] = k;
      break;
    }
  }

  /**
   * Draws each live shot projected at its world x and depth, and stores in [4] and [5] the screen
   * point that checkShotCollisions tests against target rects.
   */
  private void drawShots(Graphics g)
  {
    Point3 point3 = new Point3();
    Point3 point3_1 = new Point3();
    int i = 0;
    int j = 0;
    int k = 0;
    for (k = shotCount - 1; k >= 0; k--)
    {
      int l = k * 7;
      if (shotSlots[l] == -1)
      {
        continue;
      }
      point3.x = shotSlots[l + 1];
      point3.y = 0;
      point3.z = shotSlots[l + 2];
      projectPoint(point3_1, point3);
      Rect rect = getShotSprite(shotSlots[l + 2]);
      i = (point3_1.x >> 6) - (rect.width >> 1);
      j = (point3_1.y >> 6) - (rect.height >> 1);
      g.setClip(i, j, rect.width, rect.height);
      g.drawImage(spriteSheet, i - rect.x, j - rect.y, 20);
      shotSlots[l + 4] = i - (rect.width >> 1);
      shotSlots[l + 5] = j - (rect.height >> 1);
    }

    g.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * Same projection and rect storage as drawTraffic, for vehicle records.
   */
  private void drawVehicles(Graphics g)
  {
    Point3 point3 = new Point3();
    Point3 point3_1 = new Point3();
    for (int i = vehicleLimit - 1; i >= 0; i--)
    {
      int j = i * 8;
      if (vehicleSlots[j] == -1)
      {
        continue;
      }
      point3.x = getLaneX(vehicleSlots[j]);
      point3.y = 0;
      point3.z = vehicleSlots[j + 1];
      projectPoint(point3_1, point3);
      Rect rect = getCarSprite(vehicleSlots[j], vehicleSlots[j + 1]);
      int x = (point3_1.x >> 6) - (rect.width >> 1);
      int y = (point3_1.y >> 6) - (rect.height >> 1);
      g.setClip(x, y, rect.width, rect.height);
      g.drawImage(spriteSheet, x - rect.x, y - rect.y, 20);
      int x1 = x;
      int y1 = y;
      int x2 = x1 + rect.width;
      int y2 = y1 + rect.height;
      if (((x1 > 0) && (x1 < screenWidth) && (y1 > 0) && (y1 < screenHeight)) || ((x2 > 0) && (x2 < screenWidth) && (y2 > 0) && (y2 < screenHeight)))
      {
        vehicleSlots[j + 3] = x1;
        vehicleSlots[j + 4] = y1;
        vehicleSlots[j + 5] = rect.width;
        vehicleSlots[j + 6] = rect.height;
      }
    }

  }

  /**
   * Item sprite for depth i and kind j: kind 1 uses roadSpriteTable, any other kind roadSpriteAlt.
   */
  Rect getItemSprite(int i, int j)
  {
    Rect rect = null;
    int k = 0;
    if (j == 1)
    {
      if (i != 0)
      {
        k = (i * (roadSpriteTable.length - 1)) / roadLength;
      }
      k = clamp(k, 0, roadSpriteTable.length - 1);
      rect = sprites[roadSpriteTable[k]];
    }
    else
    {
      if (i != 0)
      {
        k = (i * (roadSpriteAlt.length - 1)) / roadLength;
      }
      k = clamp(k, 0, roadSpriteAlt.length - 1);
      rect = sprites[roadSpriteAlt[k]];
    }
    return rect;
  }

  /**
   * Same lane mapping as getTrafficLaneX, used for items.
   */
  int getItemLaneX(int i)
  {
    int j = 0;
    switch (i)
    {
    case 0:
      j = laneAngleMin;
      break;

    case 1:
      j = laneAngleMax;
      break;

    case 2:
      j = laneIndex;
      break;
    }
    j = j << 6;
    return j;
  }

  /**
   * Draws both item records like drawTraffic and stores their rects for updateItems.
   */
  private void drawRoadItems(Graphics g)
  {
    Point3 point3 = new Point3();
    Point3 point3_1 = new Point3();
    for (int i = 1; i >= 0; i--)
    {
      int j = i * 9;
      if (itemSlots[j] == -1)
      {
        continue;
      }
      point3.x = getItemLaneX(itemSlots[j + 8]);
      point3.y = 0;
      point3.z = itemSlots[j + 1];
      projectPoint(point3_1, point3);
      Rect rect = getItemSprite(itemSlots[j + 1], itemSlots[j]);
      int x = (point3_1.x >> 6) - (rect.width >> 1);
      int y = (point3_1.y >> 6) - (rect.height >> 1);
      g.setClip(x, y, rect.width, rect.height);
      g.drawImage(spriteSheet, x - rect.x, y - rect.y, 20);
      int x1 = x;
      int y1 = y;
      int x2 = x1 + rect.width;
      int y2 = y1 + rect.height;
      if (((x1 > 0) && (x1 < screenWidth) && (y1 > 0) && (y1 < screenHeight)) || ((x2 > 0) && (x2 < screenWidth) && (y2 > 0) && (y2 < screenHeight)))
      {
        itemSlots[j + 3] = x1;
        itemSlots[j + 4] = y1;
        itemSlots[j + 5] = rect.width;
        itemSlots[j + 6] = rect.height;
      }
    }

  }

  /**
   * Random vehicle lane id: 2, 0 or 1.
   */
  int randomLane()
  {
    switch (Math.abs(random.nextInt()) % 3)
    {
    case 0:
      return 2;

    case 1:
      return 0;

    case 2:
      return 1;

    default:
      return 0;
    }
  }

  /**
   * Places a vehicle at depth roadLength in the highest free record, but only when the farthest
   * live vehicle is more than spawnGap nearer. Example: with roadLength 462000 and spawnGap
   * 231000, a new vehicle waits until the farthest is below 231000.
   */
  void spawnVehicle()
  {
    int i = randomLane();
    int j = -1;
    int k = 0;
    for (k = vehicleLimit - 1; k >= 0; k--)
    {
      int l = k * 8;
      if (vehicleSlots[l] == -1)
      {
        j = l;
        break;
      }
    }

    int i1 = 0;
    if (j != -1)
    {
      for (k = vehicleLimit - 1; k >= 0; k--)
      {
        int j1 = k * 8;
        if ((vehicleSlots[j1] != -1) && (vehicleSlots[j1 + 1] > i1))
        {
          i1 = vehicleSlots[j1 + 1];
        }
      }

      if (roadLength - i1 > spawnGap)
      {
        vehicleSlots[j] = i;
        vehicleSlots[j + 1] = roadLength;
        vehicleSlots[j + 2] = (int)gameTime;
      }
    }
  }

  /**
   * Adds 10 to both score and levelScore.
   */
  void addScore(int i)
  {
    score = score + 10;
    levelScore = levelScore + 10;
  }

  /**
   * Moves each traffic record toward the player, at most once per 40 ms, by elapsed * speed /
   * trafficSpeed, keeping the old depth in [7] for the shot tests. A record is freed when it
   * passes depth 0 or runs out of hits.
   */
  void updateTraffic()
  {
    for (int i = trafficCount - 1; i >= 0; i--)
    {
      int j = i * 10;
      if (trafficSlots[j] != -1)
      {
        int k = trafficSlots[j + 1];
        trafficSlots[j + 7] = k;
        long l = Math.abs(gameTime - trafficSlots[j + 2]);
        if (l > 40L)
        {
          k = (int)(k - ((l * speed) / trafficSpeed));
          trafficSlots[j + 2] = (int)gameTime;
        }
        // Passing the player with hits left is tested as a crash against its last screen rect; a
        // record destroyed by shots (hits exactly 0) scores 10 instead.
        if ((k < 0) || (trafficSlots[j + 9] <= 0))
        {
          if (trafficSlots[j + 9] > 0)
          {
            checkCollision(new Rect(trafficSlots[j + 3], trafficSlots[j + 4], trafficSlots[j + 5], trafficSlots[j + 6]), 0);
          }
          if (trafficSlots[j + 9] == 0)
          {
            addScore(trafficSlots[j]);
          }
          trafficSlots[j] = -1;
        }
        trafficSlots[j + 1] = k;
      }
    }

  }

  /**
   * Moves vehicles the same way. Each vehicle that passes depth 0 is checked as a crash, since
   * shots never remove vehicles.
   */
  void updateVehicles()
  {
    for (int i = vehicleLimit - 1; i >= 0; i--)
    {
      int j = i * 8;
      if (vehicleSlots[j] != -1)
      {
        int k = vehicleSlots[j + 1];
        vehicleSlots[j + 7] = k;
        long l = Math.abs(gameTime - vehicleSlots[j + 2]);

        if (l > 40L)
        {
          k = (int)(k - ((l * speed) / itemSpeed));
          vehicleSlots[j + 2] = (int)gameTime;
        }
        if (k < 0)
        {
          checkCollision(new Rect(vehicleSlots[j + 3], vehicleSlots[j + 4], vehicleSlots[j + 5], vehicleSlots[j + 6]), 0);
          vehicleSlots[j] = -1;
        }
        vehicleSlots[j + 1] = k;
      }
    }

  }

  /**
   * Moves both item records. As each passes depth 0, its kind goes to checkCollision, which turns
   * a touch into points (kind 1) or double shots (kind 2).
   */
  void updateItems()
  {
    for (int i = 1; i >= 0; i--)
    {
      int j = i * 9;
      if (itemSlots[j] != -1)
      {
        int k = itemSlots[j + 1];
        itemSlots[j + 7] = k;
        long l = Math.abs(gameTime - itemSlots[j + 2]);
        if (l > 40L)
        {
          k = (int)(k - ((l * speed) / itemSpeed));
          itemSlots[j + 2] = (int)gameTime;
        }
        if (k < 0)
        {
          checkCollision(new Rect(itemSlots[j + 3], itemSlots[j + 4], itemSlots[j + 5], itemSlots[j + 6]), itemSlots[j]);
          itemSlots[j] = -1;
        }
        itemSlots[j + 1] = k;
      }
    }

  }

  /**
   * Tests a passing object's last screen rect against the player's car rect and applies the
   * outcome for kind i: 0 is a crash, 1 a points pickup, 2 the double-shot pickup. Outside play
   * nothing happens, so objects passing during level done or game done have no effect.
   */
  void checkCollision(Rect rect, int i)
  {
    if (gameState != statePlay)
    {
      return;
    }
    // The hit area reaches down to the bottom of the screen
    rect.height = (screenHeight - rect.y) - 1;
    Rect rect1 = new Rect(playerX - (playerWidth >> 1), playerY - (playerHeight >> 1), playerWidth, playerHeight);
    // A hit needs one of the four corners of the stretched rect to lie in the car rect, as
    // Rect.contains decides.
    if ((rect1.contains(rect.x, rect.y) || rect1.contains(rect.x + rect.width, rect.y) || rect1.contains(rect.x + rect.width, rect.y + rect.height) || rect1.contains(rect.x, rect.y + rect.height)) && (i == 0))
    {
      lastHitTime = gameTime;
      roadMode = 2;
      roadModeTime = (int)gameTime;
      // A crash costs a life, starts braking and removes double shots. At zero lives the fail
      // screen opens with failReason 0 (out of lives).
      livesLeft--;
      // A crash also starts the red flash and braking (roadMode 2).
      bonusFlag = false;
      if (livesLeft == 0)
      {
        stateStartTime = gameTime;
        gameState = stateFailed;
        failReason = failOutOfLives;
        lastSpawnTime = (int)gameTime;
      }
    }
    if ((rect1.contains(rect.x, rect.y) || rect1.contains(rect.x + rect.width, rect.y) || rect1.contains(rect.x + rect.width, rect.y + rect.height) || rect1.contains(rect.x, rect.y + rect.height)) && (i == 1))
    {
      // Pickup: 20 points on both counters and a blue flash.
      lastBonusTime = gameTime;
      score += 20;
      levelScore += 20;
    }
    if ((rect1.contains(rect.x, rect.y) || rect1.contains(rect.x + rect.width, rect.y) || rect1.contains(rect.x + rect.width, rect.y + rect.height) || rect1.contains(rect.x, rect.y + rect.height)) && (i == 2))
    {
      bonusFlag = true;
    }
  }

  /**
   * First pass, shots against vehicles. A vehicle is tested only when the condition on its current
   * and previous depths ([1], [7]) against the shot's ([2], [6]) lets it through, and then only if
   * its rect contains the shot's point. A hit removes the shot and shows a spark (kind 1) but
   * leaves the vehicle.
   */
  void checkShotCollisions()
  {
    for (int i = shotCount - 1; i >= 0; i--)
    {
      int j = i * 7;
      if (shotSlots[j] != -1)
      {
        int k = shotSlots[j + 2];
        int i1 = shotSlots[j + 6];
        for (int l1 = vehicleLimit - 1; l1 >= 0; l1--)
        {
          int j1 = l1 * 8;
          if ((vehicleSlots[j1] == -1) || ((((i1 >= vehicleSlots[j1 + 1]) || (vehicleSlots[j1 + 1] <= k)) && ((i1 >= vehicleSlots[j1 + 7]) || (vehicleSlots[j1 + 7] <= k)) && ((i1 <= vehicleSlots[j1 + 1]) || (vehicleSlots[j1 + 7] <= k)) && ((i1 >= vehicleSlots[j1 + 1]) || (vehicleSlots[j1 + 7] >= k)))))
          {
            continue;
          }
          Rect rect1 = new Rect(vehicleSlots[j1 + 3], vehicleSlots[j1 + 4], vehicleSlots[j1 + 5], vehicleSlots[j1 + 6]);
          if (rect1.contains(shotSlots[j + 4], shotSlots[j + 5]))
          {
            shotSlots[j] = -1;
            spawnEffect(1, shotSlots[j + 4], shotSlots[j + 5]);
            break;
          }
        }

      }
    }

    // Second pass, shots against traffic, with its own depth test. Each hit takes one of the two
    // hits; the last one shows an explosion (kind 0) and leaves the record for updateTraffic to
    // free and score. A shot hits at most one target per pass.
    for (int j1 = shotCount - 1; j1 >= 0; j1--)
    {
      int k1 = j1 * 7;
      if (shotSlots[k1] == -1)
      {
        continue;
      }
      int l1 = shotSlots[k1 + 2];
      int i2 = shotSlots[k1 + 6];
      for (int j2 = trafficCount - 1; j2 >= 0; j2--)
      {
        int k2 = j2 * 10;
        if (trafficSlots[k2] == -1)
        {
          continue;
        }
        int l2 = trafficSlots[k2 + 1];
        int i3 = trafficSlots[k2 + 7];
        if (((i2 < l2) && (l2 > l1)) || ((i2 < i3) && (i3 > l1)) || ((i2 > l2) && (i3 > l1)) || ((i2 < l2) && (i3 < l1)))
        {
          Rect rect2 = new Rect(trafficSlots[k2 + 3], trafficSlots[k2 + 4], trafficSlots[k2 + 5], trafficSlots[k2 + 6]);
          if (rect2.contains(shotSlots[k1 + 4], shotSlots[k1 + 5]))
          {
            shotSlots[k1] = -1;
            trafficSlots[k2 + 9]--;
            if (trafficSlots[k2 + 9] == 0)
            {
              spawnEffect(0, shotSlots[k1 + 4], shotSlots[k1 + 5]);
              break;
            }
            spawnEffect(1, shotSlots[k1 + 4], shotSlots[k1 + 5]);
            break;
          }
        }
      }

    }

  }

  /**
   * Moves each live shot away from the player, at most once per 40 ms, by elapsed * speed /
   * shotSpeed, so shots stand still while the car is stopped. The old depth goes to [6], and shots
   * that reach roadLength are freed.
   */
  void moveShots()
  {
    for (int i = shotCount - 1; i >= 0; i--)
    {
      int j = i * 7;
      if (shotSlots[j] == -1)
      {
        continue;
      }
      int k = shotSlots[j + 2];
      shotSlots[j + 6] = k;
      long l = Math.abs(gameTime - shotSlots[j + 3]);
      if (l > 40L)
      {
        k = (int)(k + ((l * speed) / shotSpeed));
        shotSlots[j + 3] = (int)gameTime;
      }
      if (k >= roadLength)
      {
        shotSlots[j] = -1;
      }
      shotSlots[j + 2] = k;
    }

  }

  /**
   * Fires a volley when more than bonusTrigger ms have passed since the last one; otherwise
   * returns. Each shot takes the highest free record, and a shot with no free record is dropped.
   */
  void spawnShot()
  {
    if (Math.abs(gameTime - bonusTimer) > bonusTrigger)
    {
      bonusTimer = (int)gameTime;
    }
    else
    {
      return;
    }
    int i = shotCount - 1;
    int j = 1;
    if (bonusFlag)
    {
      j = 2;
    }
    for (int i1 = 0; i1 != j; i1++)
    {
      i = shotCount - 1;
      int k;
      do
      {
        if (i < 0)
        {
          break;
        }
        k = i * 7;
        if (shotSlots[k] == -1)
        {
          shotSlots[k] = 1;
          if (j == 1)
          {
            // Converts the car's screen position to world x centred on the screen: carPosition
            // 6400 (100 px) at width 128 gives 6400 - 4096 = 2304. Double shots sit 640 to either
            // side, 10 px each way in 26.6.
            shotSlots[k + 1] = (carPosition - (screenWidth << 5));
          }
          if (j == 2)
          {
            shotSlots[k + 1] = ((carPosition - (screenWidth << 5)) - 640) + ((1280 * i1));
          }
          // Shots start at depth 20000, in front of the car, and their move timer starts now.
          shotSlots[k + 2] = 20000;
          shotSlots[k + 3] = (int)gameTime;
          break;
        }
        i--;
      }
      while (true);
    }
  }

  /**
   * Random traffic kind: 1 or 2.
   */
  int randomLaneA()
  {
    switch (Math.abs(random.nextInt()) % 2)
    {
    case 0:
      return 1;

    case 1:
      return 2;

    default:
      return 0;
    }
  }

  /**
   * Random traffic lane id: 2, 0 or 1.
   */
  int randomLaneB()
  {
    switch (Math.abs(random.nextInt()) % 3)
    {
    case 0:
      return 2;

    case 1:
      return 0;

    case 2:
      return 1;

    default:
      return 0;
    }
  }

  /**
   * Random item lane id: 2, 0 or 1.
   */
  int randomLaneC()
  {
    switch (Math.abs(random.nextInt()) % 3)
    {
    case 0:
      return 2;

    case 1:
      return 0;

    case 2:
      return 1;

    default:
      return 0;
    }
  }

  /**
   * Places traffic of a random kind and lane at depth roadLength with 2 hits. It does so only when
   * the farthest vehicle on the same side and the farthest traffic in the same lane are both more
   * than trafficGap nearer.
   */
  void spawnTraffic()
  {
    int i = randomLaneA();
    int j = randomLaneB();
    int k = -1;
    for (int l = trafficCount - 1; l >= 0; l--)
    {
      int i1 = l * 10;
      if (trafficSlots[i1] == -1)
      {
        k = i1;
        break;
      }
    }

    int j1 = 0;
    int k1 = 0;
    if (k != -1)
    {
      for (int l1 = vehicleLimit - 1; l1 >= 0; l1--)
      {
        int j2 = l1 * 8;
        // Vehicle and traffic lane ids differ, so the match pairs vehicle 1 with traffic 0,
        // vehicle 0 with traffic 1, and 2 with 2: the same side of the road by getLaneX and
        // getTrafficLaneX.
        if ((vehicleSlots[j2] == -1) || (((vehicleSlots[j2] != 1) || (j != 0)) && ((vehicleSlots[j2] != 0) || (j != 1)) && ((vehicleSlots[j2] != 2) || (j != 2))))
          continue;
        if (vehicleSlots[j2 + 1] > j1)
        {
          j1 = vehicleSlots[j2 + 1];
        }
      }

      for (int i2 = trafficCount - 1; i2 >= 0; i2--)
      {
        int k2 = i2 * 10;
        if ((trafficSlots[k2] == -1) || (((trafficSlots[k2 + 8] != 0) || (j != 0)) && ((trafficSlots[k2 + 8] != 1) || (j != 1)) && ((trafficSlots[k2 + 8] != 2) || (j != 2))))
        {
          continue;
        }
        if (trafficSlots[k2 + 1] > k1)
        {
          k1 = trafficSlots[k2 + 1];
        }
      }

      if ((roadLength - j1 > trafficGap) && (roadLength - k1 > trafficGap))
      {
        trafficSlots[k] = i;
        trafficSlots[k + 1] = roadLength;
        trafficSlots[k + 2] = (int)gameTime;
        trafficSlots[k + 8] = j;
        trafficSlots[k + 9] = 2;
      }
    }
  }

  /**
   * Places an item in a free record at depth roadLength on a random lane, under the same gap test
   * as spawnTraffic. Items are not spaced against each other.
   */
  void spawnItem()
  {
    int i = randomLaneC();
    int j = -1;
    for (int k = 1; k >= 0; k--)
    {
      int l = k * 9;
      if (itemSlots[l] == -1)
      {
        j = l;
        break;
      }
    }

    int i1 = 0;
    int j1 = 0;
    if (j != -1)
    {
      for (int k1 = vehicleLimit - 1; k1 >= 0; k1--)
      {
        int j2 = k1 * 8;
        if ((vehicleSlots[j2] == -1) || (((vehicleSlots[j2] != 1) || (i != 0)) && ((vehicleSlots[j2] != 0) || (i != 1)) && ((vehicleSlots[j2] != 2) || (i != 2))))
          continue;
        if (vehicleSlots[j2 + 1] > i1)
        {
          i1 = vehicleSlots[j2 + 1];
        }
      }

      for (int l1 = trafficCount - 1; l1 >= 0; l1--)
      {
        int k2 = l1 * 10;
        if ((trafficSlots[k2] == -1) || (((trafficSlots[k2 + 8] != 0) || (i != 0)) && ((trafficSlots[k2 + 8] != 1) || (i != 1)) && ((trafficSlots[k2 + 8] != 2) || (i != 2))))
        {
          continue;
        }
        if (trafficSlots[k2 + 1] > j1)
        {
          j1 = trafficSlots[k2 + 1];
        }
      }

      if ((roadLength - i1 > trafficGap) && (roadLength - j1 > trafficGap))
      {
        // One roll in three (value 1) gives the double-shot item, kind 2; the other two give
        // points, kind 1.
        int i2 = Math.abs(random.nextInt()) % 3;
        itemSlots[j] = 1;
        if (i2 == 1)
        {
          itemSlots[j] = 2;
        }
        itemSlots[j + 1] = roadLength;
        itemSlots[j + 2] = (int)gameTime;
        itemSlots[j + 8] = i;
      }
    }
  }

  /**
   * Draws the distance marker, the 4-digit score and one icon per life. Once the 3000 ms intro is
   * over, it also shows either the remaining time or the remaining points for the current level.
   */
  void drawHud(Graphics graphics)
  {
    Rect rect = sprites[40];
    // The marker offset j starts at timerY + h - 4 for a bar sprite h px tall and drops by h / 2
    // at half of timeCap; it never goes below timerY.
    int i = timerY + rect.height - ((rect.height * distance) / timeCap) - 4;
    Rect rect1 = sprites[41];
    int j = clamp(i, timerY, 1000);

    drawSpriteClamped(graphics, spriteSheet, timerX, timerY + j, rect1.x, rect1.y, rect1.width, rect1.height);
    drawNumber(graphics, score, scoreX + scoreOffset, scoreY, 4);
    Rect rect2 = sprites[45];
    for (int k = 0; k != livesLeft; k++)
    {
      drawSpriteClamped(graphics, spriteSheet, headerY + k * lineHeight, headerYAlt, rect2.x, rect2.y, rect2.width, rect2.height);
    }

    if ((levelTable[currentLevel][0] == 0) && (gameState == statePlay))
    {
      int l = (int)Math.abs(gameTime - stateStartTime) - 3000;
      if (l >= 0)
      {
        Rect rect3 = sprites[59];
        int i1 = rect3.width;
        drawSpriteClamped(graphics, spriteSheet, timerOffsetX, timerOffsetY, rect3.x, rect3.y, rect3.width, rect3.height);
        // Remaining ms split into minutes and seconds. Example: a 130 s limit, 10 s into the
        // countdown, leaves 120000 ms, drawn as 02 and 00.
        int j1 = (levelTable[currentLevel][1] * 1000) - l;
        int k1 = j1 / 60000;
        int l1 = (j1 - k1 * 60000) / 1000;
        Rect rect4 = sprites[46];
        drawNumber(graphics, k1, timerOffsetX + i1 + 1, timerOffsetY, 2);
        drawSpriteClamped(graphics, spriteSheet, timerOffsetX + i1 + 1 + (digitWidth * 8) / 10, timerOffsetY, rect4.x, rect4.y, rect4.width, rect4.height);
        drawNumber(graphics, l1, timerOffsetX + digitWidth + 1 + i1, timerOffsetY, 2);
      }
    }
    // Score-limit levels show the points still needed, hidden once the target is met; this also
    // shows while paused.
    if ((levelTable[currentLevel][0] == 1) && ((gameState == statePlay) || (gameState == statePaused)) && ((int)Math.abs(gameTime - stateStartTime) - 3000 >= 0))
    {
      int i2 = levelTable[currentLevel][2] - levelScore;
      if (i2 > 0)
      {
        Rect rect5 = sprites[59];
        int j2 = rect5.width + 1;
        drawSpriteClamped(graphics, spriteSheet, timerOffsetX, timerOffsetY, rect5.x, rect5.y, rect5.width, rect5.height);
        drawNumber(graphics, i2, timerOffsetX + j2, timerOffsetY, 4);
      }
    }
  }

  /**
   * Black panel with a red frame and the two level-complete lines.
   */
  void drawLevelComplete(Graphics graphics)
  {
    graphics.setColor(0, 0, 0);
    graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
    graphics.setColor(255, 0, 0);
    graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
    graphics.setFont(bigFont);
    drawLines(graphics, levelDoneTexts, boxX + 4, boxY + 4, textSpacing);
  }

  /**
   * Black panel with the three congratulation lines for finishing every level.
   */
  void drawFinalScreen(Graphics graphics)
  {
    graphics.setColor(0, 0, 0);
    graphics.fillRect(infoX, infoY, infoWidth, infoHeight);
    graphics.setColor(255, 0, 0);
    graphics.drawRect(infoX, infoY, infoWidth, infoHeight);
    graphics.setFont(bigFont);
    graphics.drawString(congratsText, infoX + 4, infoY + 4 + textOffset, 0);
    graphics.drawString(allLevelsText1, infoX + 4, infoY + 4 + 1 * textSpacing + textOffset, 0);
    graphics.drawString(allLevelsText2, infoX + 4, infoY + 4 + 2 * textSpacing + textOffset, 0);
  }

  /**
   * Draws the fail panel with the title, the two lines for failReason and the retry and menu rows,
   * framing the row chosen by pauseChoice.
   */
  void drawFailScreen(Graphics graphics)
  {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(0, 0, 0);
    graphics.fillRect(panelX, panelY - 1, panelWidth, panelHeight);
    graphics.setColor(255, 0, 0);
    graphics.drawRect(panelX, panelY - 1, panelWidth, panelHeight);
    graphics.setFont(bigFont);
    graphics.drawString(missionFailedText, panelX + 1, panelY + 1 + textOffset, 0);
    String s = "";
    String s1 = "";
    if (failReason == failOutOfLives)
    {
      s = outOfLivesText1;
      s1 = outOfLivesText2;
    }
    if (failReason == failScoreShort)
    {
      s = scoreShortText1;
      s1 = scoreShortText2;
    }
    if (failReason == failTimeout)
    {
      s = timeoutText1;
      s1 = timeoutText2;
    }
    graphics.drawString(s, panelX + 1, panelY + 1 + 1 * lineSpacing + textOffset, 0);
    graphics.drawString(s1, panelX + 1, panelY + 1 + 2 * lineSpacing + textOffset, 0);
    graphics.drawString(retryText, panelX + 2, panelY + 10 + 3 * lineSpacing + textOffset, 0);
    graphics.drawString(menuText, panelX + 2, panelY + 10 + 4 * lineSpacing + textOffset, 0);
    // Frame offset: with lineSpacing 15, row 1 gives 15 + 6 + 45 = 66 px below panelY + 2.
    int i = pauseChoice * lineSpacing + (6 + 3 * lineSpacing);
    graphics.drawRect(panelX + 1, panelY + 2 + i, panelWidth - 1, lineSpacing);
  }

  /**
   * Rebuilds menuItems from the saved level and clamps menuIndex, since the list can shrink from 6
   * items to 5.
   */
  void refreshMenu()
  {
    if (SettingsStore.loadByte13() != 0)
    {
      menuItems = (new byte[] {
          itemContinue, itemNewGame, itemRecords, itemHelp, itemLicence, itemExit
      });
    }
    else
    {
      menuItems = (new byte[] {
          itemNewGame, itemRecords, itemHelp, itemLicence, itemExit
      });
    }
    menuIndex = clamp(menuIndex, 0, menuItems.length - 1);
  }

  /**
   * Enters a state and restarts its clock. Leaving the main menu for anything but splash or play
   * goes through stateTransition, with the target kept in pendingState. drawMenu later calls here
   * again from stateTransition, so the target is then entered directly.
   */
  void setState(byte state)
  {
    stateStartTime = gameTime;
    if (state == stateMenu)
    {
      refreshMenu();
    }
    if (gameState == stateMenu)
    {
      if ((state != stateSplash) && (state != statePlay))
      {
        pendingState = state;
        gameState = stateTransition;
      }
      else
      {
        pendingState = -1;
        gameState = state;
      }
    }
    else
    {
      pendingState = -1;
      gameState = state;
    }
  }

  void drawMenu(Graphics g)
  {
    if (gameState == stateMenu)
    {
      g.drawImage(loadImage("/cover.png"), 0, 0, 0);
      byte item = menuItems[menuIndex];
      Image image = loadImage("/text.png");
      Rect rect = menuSprites[item];
      int i = coverX + ((buttonWidth - rect.width) >> 1);
      int j = coverY + buttonDelta;
      g.setClip(i, j, rect.width, rect.height);
      g.drawImage(image, i - rect.x, j - rect.y, 20);
      g.setClip(0, 0, screenWidth, screenHeight);
      Rect rect1 = menuSprites[7];
      Rect rect2 = menuSprites[6];
      drawSpriteClamped(g, image, coverX - rect1.width, coverY, rect1.x, rect1.y, rect1.width, rect1.height);
      drawSpriteClamped(g, image, coverX + buttonWidth, coverY, rect2.x, rect2.y, rect2.width, rect2.height);
    }
    if (gameState == stateTransition)
    {
      // Transition: a grid of growing black squares, then switch to the pending state
      g.setColor(0, 0, 0);
      // Square size grows with elapsed time as ((l % 700) * 10) / 600, and the offset l1 keeps
      // each square centred on its grid point. Example: 300 ms gives 5 px squares shifted by 2 px.
      // Past 600 ms the squares reach the 10 px cell size and cover the screen.
      int cellSize = 10;
      int l = (int)(gameTime - stateStartTime);
      int i1 = (screenWidth / cellSize) + 2;
      int j1 = (screenHeight / cellSize) + 2;
      int k1 = ((l % 700) * cellSize) / 600;
      int l1 = k1 >> 1;
      for (int i2 = 0; i2 != i1; i2++)
      {
        for (int j2 = 0; j2 != j1; j2++)
        {
          g.fillRect(i2 * cellSize - l1, j2 * cellSize - l1, k1, k1);
        }

      }

      // After 700 ms, paint enters the pending state.
      if (l > 700)
      {
        setState(pendingState);
      }
    }
  }

  /**
   * Drops the large images from the cache and requests garbage collection; loadImage reloads any
   * of them on next use. spriteSheet and spriteMap are not touched.
   */
  private void clearImageCache()
  {
    if (imageCache.containsKey("/text.png"))
    {
      imageCache.remove("/text.png");
    }
    if (imageCache.containsKey("/cover.png"))
    {
      imageCache.remove("/cover.png");
    }
    if (imageCache.containsKey("/objects.png"))
    {
      imageCache.remove("/objects.png");
    }
    if (imageCache.containsKey("/ingame.png"))
    {
      imageCache.remove("/ingame.png");
    }
    if (imageCache.containsKey("/licence.png"))
    {
      imageCache.remove("/licence.png");
    }
    if (imageCache.containsKey("/tr_all.png"))
    {
      imageCache.remove("/tr_all.png");
    }
    Runtime.getRuntime().gc();
  }

  private void noop()
  {
  }

  /**
   * Shows the splash for about 2 seconds using synchronous repaints, then clears and reloads
   * tr_all.png and ingame.png, runs one update and restores the previous state. gameState is set
   * directly, so no transition starts.
   */
  private void reloadAssets()
  {
    Vector vector = new Vector();
    byte previousState = gameState;
    gameState = stateSplash;
    repaint();
    serviceRepaints();
    try
    {
      Thread.sleep(1000L);
    }
    catch (InterruptedException interruptedexception)
    {
    }
    repaint();
    serviceRepaints();
    try
    {
      Thread.sleep(1000L);
    }
    catch (InterruptedException interruptedexception1)
    {
    }
    clearImageCache();
    noop();
    vector.addElement("/tr_all.png");
    vector.addElement("/ingame.png");
    for (int i = 0; i != vector.size(); i++)
    {
      loadImage((String)vector.elementAt(i));
    }

    update();
    gameState = previousState;
  }

  /**
   * Frees every record, stops the car, opens the level info panel, loads the level's spawn gaps
   * and centres the car at 100 px. roadMode 4 keeps the car still until paint starts acceleration
   * in play.
   */
  void resetLevel()
  {
    for (int i = 0; i != vehicleLimit; i++)
    {
      int j = i * 8;
      vehicleSlots[j] = -1;
      vehicleSlots[j + 1] = 8;
      vehicleSlots[j + 2] = 0;
    }

    for (int k = 0; k != 16; k++)
    {
      shotSlots[k * 7] = -1;
    }

    for (int l = 0; l != 2; l++)
    {
      trafficSlots[l * 10] = -1;
    }

    for (int i1 = 0; i1 != 9; i1++)
    {
      effectSlots[i1 * 8] = 2;
    }

    for (int j1 = 0; j1 != 2; j1++)
    {
      itemSlots[j1 * 9] = -1;
    }

    speed = 0;
    lastBlinkTime = 0L;
    distance = 0;
    speedPenalty = 0;
    speedBonus = 0;
    roadMode = 4;
    setState(stateLevelInfo);
    spawnGap = levelTable[currentLevel][3];
    trafficGap = levelTable[currentLevel][4];
    carPosition = 6400;
  }

  /**
   * Shows the level number and its goal. A time-limit level shows the allowed time as
   * minutes:seconds without padding, so 130 s appears as 2:10; a score-limit level shows the
   * points needed.
   */
  private void drawLevelInfo(Graphics graphics)
  {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(0, 0, 0);
    graphics.fillRect(labelX, labelTop, labelWidth, labelHeight);
    graphics.setColor(255, 0, 0);
    graphics.drawRect(labelX, labelTop, labelWidth, labelHeight);
    graphics.setFont(bigFont);
    int i = currentLevel + 1;
    graphics.drawString(levelLabel + i, labelX + 1, labelTop + 4 + textOffset, 0);
    if (levelTable[currentLevel][0] == 0)
    {
      graphics.drawString(goToLevelLine1, labelX + 1, labelTop + 4 + labelLineGap * 1 + textOffset, 0);
      graphics.drawString(goToLevelLine2, labelX + 1, labelTop + 4 + labelLineGap * 2 + textOffset, 0);
      graphics.drawString(goToLevelLine3, labelX + 1, labelTop + 4 + labelLineGap * 3 + textOffset, 0);
      int j = levelTable[currentLevel][1] / 60;
      int k = levelTable[currentLevel][1] - j * 60;
      graphics.drawString(trackLabel + j + ":" + k, labelX + 1, labelTop + 4 + labelLineGap * 4 + textOffset, 0);
    }
    if (levelTable[currentLevel][0] == 1)
    {
      graphics.drawString(nextLevelLine1, labelX + 1, labelTop + 4 + labelLineGap * 1 + textOffset, 0);
      graphics.drawString(nextLevelLine2, labelX + 1, labelTop + 4 + labelLineGap * 2 + textOffset, 0);
      graphics.drawString(nextLevelLine3, labelX + 1, labelTop + 4 + labelLineGap * 3 + textOffset, 0);
      int l = levelTable[currentLevel][2];
      graphics.drawString(minimumLabel + l + " " + pointsLabel, labelX + 1, labelTop + 4 + labelLineGap * 4 + textOffset, 0);
    }
  }

  /**
   * Fills the screen black and centres sprite 5 of text.png. In screenWidth - rect.width >> 1 the
   * subtraction binds first, so the leftover width is halved.
   */
  private void drawSplash(Graphics graphics)
  {
    graphics.setColor(0, 0, 0);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    Rect rect = getSprite("/text.png", 5);
    drawSpriteClamped(graphics, loadImage("/text.png"), screenWidth - rect.width >> 1, screenHeight - rect.height >> 1, rect.x, rect.y, rect.width, rect.height);
  }

  /**
   * Draws the two licence images as one scrolling column, with a red text colour fading in over
   * 1000 ms. In the closing state the first paint returns to the menu.
   */
  private void drawLicence(Graphics graphics)
  {
    graphics.setColor(255, 255, 255);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    int i = (int)(gameTime - stateStartTime);
    int j = (i * 255) / 1000;
    if (gameState == stateLicenceClosing)
    {
      j = 255 - (i * 255) / 1000;
    }
    graphics.setColor(clamp(j, 0, 255), 30, 30);
    graphics.setFont(smallFont);
    Image image = loadImage("/licence_1.png");
    Image image1 = loadImage("/licence_2.png");
    // The licence text scrolls up over time
    int l = (screenHeight - titleOffsetY) - (i / 240);
    // Example at 208 px high: at 0 ms l is 193, and after adding titleOffsetY the text starts at
    // 208, just below the screen. It rises 1 px per 240 ms and stops at titleMinY + titleOffsetY,
    // which is -160. Variant 60 rises 1 px every 150 ms.
    if (screenVariant == 60)
    {
      l = (screenHeight - titleOffsetY) - (i / 150);
    }
    l = clamp(l, titleMinY, 1000) + titleOffsetY;
    // Each image is drawn only when part of it can be on screen; the second follows directly below
    // the first.
    if ((l + image.getHeight()) > 0)
    {
      graphics.drawImage(image, licenceX, l, 20);
    }
    if ((l + image.getHeight()) < screenHeight)
    {
      graphics.drawImage(image1, licenceX, l + image.getHeight(), 20);
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);
    if (gameState == stateLicenceClosing)
    {
      setState(stateMenu);
    }
  }

  /**
   * Fills the screen with a pale colour and draws a red outer frame and a black inner frame.
   */
  private void drawBorder(Graphics graphics, int i, int j, int y)
  {
    graphics.setColor(189, 224, 182);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    graphics.setColor(240, 0, 0);
    graphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
    graphics.setColor(0, 0, 0);
    graphics.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
  }

  /**
   * Draws the record table, read from SettingsStore as alternating name and Integer score entries,
   * with the text colour fading in over 1000 ms, or out when closing.
   */
  private void drawHighScores(Graphics graphics)
  {
    graphics.setColor(0, 0, 0);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    drawBorder(graphics, markerX, roadSpeed, markerY);
    int i = (int)(gameTime - stateStartTime);
    int j = (i * 255) / 1000;
    if (gameState == stateRecordsClosing)
    {
      j = 255 - (i * 255) / 1000;
    }
    int k = clamp(j, 0, 255);
    graphics.setColor(k, 0, 0);
    graphics.setFont(smallFont);
    if ((screenVariant == 40) || (screenVariant == 55))
    {
      graphics.setFont(bigFont);
    }
    graphics.drawString(recordsTitle, titleX, titleY + textOffset, 0);
    Vector vector = SettingsStore.loadTable();
    for (int l = 0; l != vector.size() / 2; l++)
    {
      String s = (String)vector.elementAt(l * 2);
      Integer integer = (Integer)vector.elementAt(l * 2 + 1);
      graphics.drawString(s, recordsX, recordsY + recordsLineSpacing * l + textOffset, 0);
      graphics.drawString("" + integer, recordsX + recordsScoreX, recordsY + recordsLineSpacing * l + textOffset, 0);
    }

    // Closing returns to the menu once the fade value drops below 2, which happens at about 996
    // ms.
    if ((gameState == stateRecordsClosing) && (k < 2))
    {
      setState(stateMenu);
    }
  }

  /**
   * Draws helpLineCount lines from menuScroll inside the border, with the same fade and closing
   * rule as the record table; rows past the end are blank.
   */
  private void drawHelp(Graphics graphics)
  {
    graphics.setColor(0, 0, 0);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    drawBorder(graphics, markerX, roadSpeed, markerY);
    int i = (int)(gameTime - stateStartTime);
    int j = (i * 255) / 1000;
    if (gameState == stateHelpClosing)
    {
      j = 255 - (i * 255) / 1000;
    }
    int k = clamp(j, 0, 255);
    graphics.setColor(k, 30, 30);
    graphics.setFont(smallFont);
    if ((screenVariant == 40) || (screenVariant == 55))
    {
      graphics.setFont(bigFont);
    }
    graphics.setClip(2, 2, screenWidth - 4, screenHeight - 4);
    for (int l = 0; l != helpLineCount; l++)
    {
      String s1 = "";
      if (((l + menuScroll) >= 0) && ((l + menuScroll) < helpLines.length))
      {
        s1 = helpLines[l + menuScroll];
      }
      graphics.drawString(s1, helpTextX, helpTextY + helpLineSpacing * l + textOffset, 0);
    }

    graphics.setClip(0, 0, screenWidth, screenHeight);
    if ((gameState == stateHelpClosing) && (k < 2))
    {
      setState(stateMenu);
    }
  }

  /**
   * If score beats any of the first 9 scores in the record table, shows a TextBox of at most 8
   * characters (constraint 0 is TextField.ANY) with enterCmd. Either way the state returns to the
   * menu, and commandAction stores the record.
   */
  private void askPlayerName()
  {
    Vector vector = SettingsStore.loadTable();
    for (int i = 0; i != 9; i++)
    {
      if (((Integer)vector.elementAt(i * 2 + 1)).intValue() < score)
      {
        TextBox textbox = new TextBox(nameQuestion, "", 8, 0);
        Display display = Display.getDisplay(Caltenex.getInstance());
        textbox.addCommand(enterCmd);
        textbox.setCommandListener(this);
        display.setCurrent(textbox);
        setState(stateMenu);
        return;
      }
    }

    setState(stateMenu);
  }

  /**
   * Saves the entered name, or "noname" if empty, with score before the first entry that has a
   * lower score, switches the display back to this canvas and writes the table. Inserting the
   * score and then the name at the same index leaves the pair in name, score order.
   */
  public synchronized void commandAction(Command command, Displayable alert)
  {
    if (command == enterCmd)
    {
      String s = ((TextBox)alert).getString();
      if ("".equals(s))
        s = "noname";
      Display.getDisplay(Caltenex.getInstance()).setCurrent(this);
      Vector vector = SettingsStore.loadTable();
      for (int i = 0; i != 9; i++)
      {
        if (((Integer)vector.elementAt(i * 2 + 1)).intValue() < score)
        {
          vector.insertElementAt(new Integer(score), i * 2);
          vector.insertElementAt(s, i * 2);
          break;
        }
      }

      SettingsStore.saveTable(vector);
    }
  }

  /**
   * Draws the resume and quit rows and frames the row chosen by menuChoice.
   */
  private void drawPauseMenu(Graphics graphics)
  {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(0, 0, 0);
    graphics.fillRect(menuBoxX, menuBoxY, menuBoxWidth, menuBoxHeight);
    graphics.setColor(255, 0, 0);
    graphics.drawRect(menuBoxX, menuBoxY, menuBoxWidth, menuBoxHeight);
    graphics.setFont(bigFont);
    graphics.drawString(resumeText, menuBoxX + 3, menuBoxY + 3 + textOffset, 0);
    graphics.drawString(quitText, menuBoxX + 3, menuBoxY + 3 + menuLineHeight * 1 + textOffset, 0);
    int i = menuChoice * menuLineHeight;
    graphics.drawRect(menuBoxX + 2, menuBoxY + 2 + i, menuBoxWidth - 4, menuLineHeight);
  }

  // Countdown sprites for the first three seconds, then a blinking sprite
  private void drawIntro(Graphics graphics, int elapsed)
  {
    // Sprites 122, 121 and 120 count down one per second.
    int i = -1;
    if (elapsed < 1000)
    {
      i = 122;
    }
    if ((elapsed > 1000) && (elapsed < 2000))
    {
      i = 121;
    }
    if ((elapsed > 2000) && (elapsed < 3000))
    {
      i = 120;
    }
    if (i != -1)
    {
      Rect rect = getSprite("/ingame.png", i);
      drawSpriteClamped(graphics, loadImage("/ingame.png"), screenWidth - rect.width >> 1, screenHeight - rect.height >> 1, rect.x, rect.y, rect.width, rect.height);
    }
    // After 3000 ms, sprite 49 toggles every 200 ms until paint stops calling this at 5000 ms.
    if (elapsed > 3000)
    {
      Rect rect1 = getSprite("/ingame.png", 49);
      if (elapsed - lastBlinkTime > 200L)
      {
        blinkOn = !blinkOn;
        lastBlinkTime = elapsed;
      }
      if (blinkOn)
      {
        drawSpriteClamped(graphics, loadImage("/ingame.png"), screenWidth - rect1.width >> 1, screenHeight - rect1.height >> 1, rect1.x, rect1.y, rect1.width, rect1.height);
      }
    }
  }

  /**
   * Switches every layout value to a 128 by 128 screen, scales roadPath by 130 / 208 (192 becomes
   * 120), lowers the camera to height 50 and recomputes the scaled projection constants.
   */
  void applyLargeLayout()
  {
    timerX = 4;
    timerY = 2;
    scoreOffset = 72;
    scoreY = 2;
    scoreX = 26;
    headerXAlt = 29;
    headerX = 2;
    headerY = 94;
    headerYAlt = 119;
    lineHeight = 11;
    panelX = 1;
    panelY = 36;
    panelWidth = 126;
    panelHeight = 65;
    lineSpacing = 11;
    pauseChoice = 0;
    boxX = 10;
    boxY = 43;
    boxWidth = 108;
    boxHeight = 26;
    infoX = 19;
    infoY = 43;
    infoWidth = 106;
    infoHeight = 31;
    textSpacing = 10;
    labelX = 1;
    labelTop = 36;
    labelWidth = 126;
    labelHeight = 58;
    labelLineGap = 10;
    timerOffsetX = 1;
    timerOffsetY = 119;
    digitWidth = 13;
    coverX = 29;
    coverY = 117;
    buttonWidth = 75;
    buttonDelta = -3;
    slopeMin = 28;
    slopeMax = 101;
    wheelOffset = 9;
    markerOffset = 11;
    markerGap = 7;
    steerSpeed = 6;
    minPosition = 21;
    maxPosition = 109;
    laneLeftAngle = -65;
    laneRightAngle = 65;
    laneBase = 0;
    roadLength = 462000;
    itemSpeed = 6;
    roadLengthAlt = 462000;
    trafficSpeed = 6;
    laneAngleMin = -60;
    laneAngleMax = 60;
    laneIndex = 0;
    licenceX = 14;
    titleOffsetY = 12;
    titleMinY = -109;
    helpTextX = 8;
    helpTextY = 14;
    helpLineSpacing = 10;
    recordsX = 16;
    recordsY = 20;
    recordsLineSpacing = 11;
    recordsScoreX = 73;
    titleX = 43;
    titleY = 8;
    menuBoxX = 3;
    menuBoxY = 26;
    menuBoxWidth = 120;
    menuBoxHeight = 26;
    menuLineHeight = 11;
    hudX = 47;
    hudY = 38;
    markerX = 3;
    markerY = 5;
    roadSpeed = 7;
    for (int j = 0; j != roadPath.length; j++)
    {
      roadPath[j] = (roadPath[j] * 130) / 208;
    }

    scoreSlots[0] = 2;
    scoreSlots[1] = 5;
    scoreSlots[2] = 8;
    scoreSlots[3] = 11;
    scoreSlots[4] = 14;
    scoreSlots[5] = 17;
    scoreSlots[6] = 20;
    scoreSlots[7] = 23;
    scoreSlots[8] = 26;
    scoreSlots[9] = 29;
    screenWidth = 128;
    screenHeight = 128;
    cameraHeight = 50;
    scaledFocalLength = focalLength << 6;
    scaledCameraHeight = cameraHeight << 6;
    // vehicleLimit limits the vehicle slots in use. The array was already sized from the earlier
    // value, so the unused tail stays free.
    vehicleLimit = 2;
  }

  /**
   * Switches to a 101 by 80 screen, scales roadPath by 80 / 208 (192 becomes 73) and shows 8 help
   * lines. It loads the sprite arrays itself, since initGame does not do so for this variant.
   */
  void applySmallLayout()
  {
    timerX = 4;
    timerY = 2;
    scoreOffset = 50;
    scoreY = 2;
    scoreX = 23;
    headerXAlt = 15;
    headerX = 2;
    headerY = 16;
    headerYAlt = 3;
    lineHeight = 11;
    panelX = 0;
    panelY = 8;
    panelWidth = 100;
    panelHeight = 67;
    lineSpacing = 11;
    pauseChoice = 0;
    boxX = 4;
    boxY = 23;
    boxWidth = 96;
    boxHeight = 26;
    infoX = 2;
    infoY = 43;
    infoWidth = 95;
    infoHeight = 21;
    textSpacing = 10;
    labelX = 1;
    labelTop = 4;
    labelWidth = 98;
    labelHeight = 68;
    labelLineGap = 10;
    timerOffsetX = 34;
    timerOffsetY = 13;
    digitWidth = 13;
    coverX = 12;
    coverY = 71;
    buttonWidth = 75;
    buttonDelta = -3;
    slopeMin = 28;
    slopeMax = 80;
    wheelOffset = 9;
    markerOffset = 11;
    markerGap = 7;
    steerSpeed = 4;
    minPosition = 15;
    maxPosition = 90;
    laneLeftAngle = -50;
    laneRightAngle = 50;
    laneBase = 0;
    roadLength = 462000;
    itemSpeed = 6;
    roadLengthAlt = 462000;
    trafficSpeed = 6;
    laneAngleMin = -50;
    laneAngleMax = 50;
    laneIndex = 0;
    licenceX = 1;
    titleOffsetY = 12;
    titleMinY = -133;
    helpTextX = 2;
    helpTextY = 19;
    helpLineSpacing = 10;
    helpLineCount = 8;
    recordsX = 5;
    recordsY = 26;
    recordsLineSpacing = 10;
    recordsScoreX = 65;
    titleX = 26;
    titleY = 16;
    menuBoxX = 2;
    menuBoxY = 26;
    menuBoxWidth = 98;
    menuBoxHeight = 26;
    menuLineHeight = 11;
    hudX = 37;
    hudY = 24;
    markerX = 2;
    markerY = 2;
    roadSpeed = 8;
    for (int j = 0; j != roadPath.length; j++)
    {
      roadPath[j] = (roadPath[j] * 80) / 208;
    }

    scoreSlots[0] = 2;
    scoreSlots[1] = 5;
    scoreSlots[2] = 8;
    scoreSlots[3] = 11;
    scoreSlots[4] = 14;
    scoreSlots[5] = 17;
    scoreSlots[6] = 20;
    scoreSlots[7] = 23;
    scoreSlots[8] = 26;
    scoreSlots[9] = 29;
    screenWidth = 101;
    screenHeight = 80;
    cameraHeight = 69;
    scaledFocalLength = focalLength << 6;
    scaledCameraHeight = cameraHeight << 6;
    vehicleLimit = 2;
    menuSprites = new Rect[12];
    sprites = new Rect[250];
    loadSprites("/text.png", menuSprites);
    loadSprites("/ingame.png", sprites);
    try
    {
      spriteSheet = Image.createImage("/ingame.png");
    }
    catch (IOException ioexception)
    {
    }
  }
}
