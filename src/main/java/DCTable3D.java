/*
 * Runs a match game in which the player and a computer opponent hit a ball back and forth, scored
 * to more than 10 points with a lead of at least two. update runs one logic tick each time more
 * than 30 ms have built up. keyPressed and handleCommand turn keys and menu commands into state
 * changes, and paint draws whatever screen the integer state selects. Startup goes through a
 * first-tick resource load, then slot choice (16) or a sound prompt (13), a splash (14), init (0)
 * and a stepped preload (15), before reaching the menu state 5. A match runs countdown (1), serve
 * setup (3), player serve (2) and play (4), with 7 as pause. Nearly all game data lives in static
 * arrays shared by the instance and static methods, and is saved to three records in a fixed byte
 * order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends BaseCanvas; pendingExit and elapsedTime used below come from that base class.
 */
public class DCTable3D extends BaseCanvas {
   // key sequence that switches on the unlock-all mode while serving
   private static final int[] SEQ_CHEAT = new int[]{55, 56, 54, 51, 50, 50, 51, 50, 50, 52};
   /**
    * Position in SEQ_CHEAT of the next expected key. cheat_timer counts the ms since the last
    * matching key, and the serve state clears both after 2000 ms.
    */
   private static int cheat_ptr = 0;
   private static int cheat_timer = 0;
   /**
    * Set once the whole key sequence is entered. While set, saveProgress, saveStats and the shop
    * awards do nothing, codes 57 and 55 add points while serving, and paint draws a frame around
    * the screen.
    */
   private static boolean custom = false;
   /**
    * Step count of the pre-race load (state 10); setState copies it into progress[2], and
    * preloadingLogo runs exactly that many steps.
    */
   private static int kLoadInc = 3;
   /**
    * Stays -1 until the first tick sets it to 0, and drawLoadingBar shows no caption while it is
    * -1. It is stored as the first byte of the settings record.
    */
   private static int saveSlot = -1;
   /**
    * Second byte of the settings record, stored and restored unchanged.
    */
   private static int saveValue = 0;
   /**
    * Raw frame delta before the 100 ms cap, raised to the full accumulated tick time. updateRace
    * drains the point-end pauses by this value rather than by the capped delta.
    */
   private static int speedCap = 0;
   private static boolean onTime = true;
   /**
    * One-line caption scrolled in the title box. It is set to an opponent title before each
    * pre-race load or info screen.
    */
   public String[] statusText = new String[]{" --- "};
   /**
    * Active row in the GameData difficulty tables, 0..5. difficulty_cursor is the value kept for
    * series play and saved in the progress record; buildTrackMenu copies it back.
    */
   public static int difficulty = 0;
   public static int difficulty_cursor = 0;
   /**
    * Opponent car, 1..6, because entry 0 of carNames is the player's own name. trackIndex is the
    * series track, 0..5.
    */
   public static int trackCar = 1;
   public static int trackIndex = 0;
   /**
    * Panels indexed by the ids that handleCommand stores in mainMenuID; there are 22 slots, 0..21.
    * Some are filled by createMenues, and 13..18 by the other builders.
    */
   private MenuPanel[] menus;
   private MenuPanel m_gamePaused;
   private MenuPanel m_slotSelect;
   /**
    * Id of the panel shown in state 5. It stays -1 until createMenues first runs.
    */
   public static int mainMenuID = -1;
   /**
    * Horizontal aim point. It is set by computeSteering, by the serve key and by drawPowerBar
    * during a nudge.
    */
   public static int cameraX = 0;
   /**
    * 0 for a single match set up from menu 8. 1 for series play through the track list (menu 16),
    * where each track has a fixed list of opponents.
    */
   public static int gameType = 0;
   /**
    * [0] is the highest unlocked difficulty index, [1] the highest unlocked car number and [2] the
    * highest unlocked track index. All three are saved as single bytes.
    */
   private static int[] locks = new int[3];
   /**
    * races holds totals: [0] matches, [1] wins, [2] losses, [3] player points, [4] opponent
    * points, [5] half the hits and [6] seconds played. saveStats writes it first, then trackStats
    * (6×7), then opponentStats (6×2).
    */
   private static int[] races;
   private static int[][] trackStats;
   private static int[][] opponentStats;
   /**
    * Current screen or phase. setState copies the old value into gamePos before switching.
    */
   public static int state;
   /**
    * State left by the last setState call. The resume command (84) puts it straight back into
    * state, skipping setState's entry steps.
    */
   private static int gamePos;
   /**
    * Next race in the current track's layout, from 0 to trackLayouts[trackIndex][6] - 1. Menu 1
    * shows its continue entry only while this is not 0.
    */
   private static int raceIndex = 0;
   /**
    * Per-point slots: [0] strong-rally count, [1..3] HUD flash timers, [4..6] rally window, [7]
    * point rating, [8] hits, [9] point ms, [10..13] speed and placement sums. Match slots: [15]
    * player points, [16] opponent points, [17]/[18] point-end pauses, [19] hits, [20..23] result
    * bonuses and total. Other slots: [24] series score, [25] serve delay, [26] countdown, [27]
    * rest time.
    */
   public static int[] counters = new int[28];
   /**
    * [0] selects who serves first, [1] records whether the player won the last point, [2] marks
    * the first-tick load as done, and [3] tells paint that a tick has run. [4] shows the loading
    * overlay, [5] marks that the pre-race load still has its finish step pending, and [6] is set
    * by system events 0 and 1.
    */
   public static boolean[] flags = new boolean[7];
   /**
    * [0] and [1] light the right and left picker arrows for 200 ms. [2] and [3] are scroll clocks,
    * and [2] also times the splash.
    */
   public static int[] timers = new int[4];
   /**
    * Milliseconds gathered across frames. Once the total passes 30, update runs one logic tick
    * with the whole amount.
    */
   private int accumTime = 0;
   /**
    * Read once when the canvas is built and never refreshed.
    */
   private int screenSizeX = DeviceBridge.getWidth();
   private int screenSizeY = DeviceBridge.getHeight();
   /**
    * Set in state 0 to mid-width and 3/5 of the height. drawRaceScene passes viewY to drawScenery
    * as the horizon.
    */
   private int viewX;
   private int viewY;
   /**
    * State of random(), seeded from the clock shifted right by 4.
    */
   private static int counter = (int)System.currentTimeMillis() >> 4;
   /**
    * The ball, player and opponent objects are shared by every static method. The player is the
    * AiCar built with true.
    */
   public static ReelMotion ball = new ReelMotion();
   public static AiCar player = new AiCar(true);
   public static AiCar opponent = new AiCar(false);
   public ShopScreen shop;
   /**
    * 256-entry table with a peak near 1 << MAX_SHIFT (1024), filled in state 0 and read through
    * sine().
    */
   public static int[] sine = new int[256];
   public static int MAX_SHIFT = 10;
   /**
    * Angle units per full turn, used by sine, cos and angleBetween. A quarter turn is 900.
    */
   public static int MaxAngle = 3600;
   public Font fontText = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
   public Font fontBig = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   /**
    * preloading makes seven slots, but only slot 0 is used: it holds the animation for the current
    * title screen.
    */
   public static SpriteAnimation[] logoAnm = null;
   /**
    * Three splash images loaded on the first tick. They are dropped when the splash ends.
    */
   private Image[] startImages;
   /**
    * Animation resource ids, indexed by car number minus 1 or by info command minus 86. preloading
    * tests element 0 against -1 before it makes logoAnm.
    */
   private static final int[] LOGO_ANM = new int[]{65546, 65547, 65548, 65549, 65550, 65551};
   /**
    * Filled one image per preload step from IMAGES. An id of -1 leaves its slot null.
    */
   public static Image[] imgs;
   public static RaceScene scene;
   public static final int[] IMAGES = new int[]{65573, -1, -1, 65574, 65571, 65572, 65578, 65592, 65588, 65589, 65590, 65591, 65575, 65593, 65576, 65577, 65559, -1, -1, -1, -1, -1, -1, 65560, 65561, 65562, 65563, 65564, 65565, 65566, 65567, 65568, 65569, 65570, 65582, 65583, 65584, 65585, 65586, 65587, 65579, 65580, 65581, 65595, 65596, 65601, 65597, 65598, 65599, 65600, 65594, 65602, 65603, 65604, 65605};
   /**
    * [1] is the step reached and [2] the step count of the current load; drawLoadingBar shows
    * their ratio. [0] is set to -1 on the first tick and to 6 when the pre-race load ends.
    */
   private static int[] progress = new int[3];
   /**
    * Cached loading caption. It is cleared when the slot changes so the text is fetched again.
    */
   private static String loadingText;

   /**
    * Builds one panel by id, or every panel when given 22. Item texts take the current locks, car,
    * difficulty and raceIndex, so callers rerun it after any of those change. Id 4 also builds the
    * text pages 10, 11, 12 and 19, the prompts 20 and 21, and a placeholder 17. The last addItem
    * argument is the command handleCommand later receives; 82 does nothing there.
    */
   public final void createMenues(int menu) {
      // Allocated on first use, so single-id calls may leave other slots null until their turn.
      if (this.menus == null) {
         this.menus = new MenuPanel[22];
      }

      if (menu == 0 || menu == 22) {
         this.menus[0] = new MenuPanel();
         this.menus[0].init(0, 8, this.screenSizeX, this.screenSizeY, 0, 80);
         // Screens taller than 100 px get an image header; smaller screens get a text header.
         if (this.screenSizeY > 100) {
            this.menus[0].addItem(0, 0, "", DeviceBridge.loadImage(65557), 82);
         } else {
            this.menus[0].addItem(0, 0, DeviceBridge.getText(2), null, 82);
         }

         this.menus[0].addItem(1, 1, DeviceBridge.getText(3), null, 1);
         // Resource 3 swaps the shop entry's label. Resources 6 and 5 add the entries that start
         // the two extra games.
         if (DeviceBridge.getResource(3) != null) {
            this.menus[0].addItem(2, 1, DeviceBridge.getText(131), null, 85);
         } else {
            this.menus[0].addItem(2, 1, DeviceBridge.getText(4), null, 85);
         }

         this.menus[0].addItem(3, 1, DeviceBridge.getText(5), null, 3);
         if (DeviceBridge.getResource(6) != null) {
            this.menus[0].addItem(4, 1, DeviceBridge.getText(139), null, 92);
         }

         if (DeviceBridge.getResource(5) != null) {
            this.menus[0].addItem(5, 1, DeviceBridge.getText(140), null, 93);
         }

         this.menus[0].addItem(6, 1, DeviceBridge.getText(6), null, 4);
         this.menus[0].setCursor(6, 1);
      }

      if (menu == 1 || menu == 22) {
         this.menus[1] = new MenuPanel();
         this.menus[1].init(0, 6, this.screenSizeX, this.screenSizeY, 0, 0);
         this.menus[1].addItem(0, 0, DeviceBridge.getText(8), null, 82);
         // The continue entry (command 16) appears only mid-series, which is why raceIndex changes
         // are followed by createMenues(1).
         if (raceIndex != 0) {
            this.menus[1].addItem(1, 1, DeviceBridge.getText(120), null, 16);
         }

         this.menus[1].addItem(2, 1, DeviceBridge.getText(79), null, 5);
         this.menus[1].addItem(3, 1, DeviceBridge.getText(9), null, 8);
         this.menus[1].addItem(4, 1, DeviceBridge.getText(11), null, 7);
         this.menus[1].addItem(5, 1, DeviceBridge.getText(61), null, 2);
      }

      if (menu == 2 || menu == 22) {
         this.menus[2] = new MenuPanel();
         this.menus[2].init(0, 8, this.screenSizeX, this.screenSizeY, 0, 1);
         this.menus[2].addItem(0, 0, DeviceBridge.getText(10), null, 82);
         this.menus[2].addItem(1, 1, DeviceBridge.getText(14), null, 13);
         this.menus[2].addItem(2, 1, DeviceBridge.getText(15), null, 14);
         this.menus[2].addItem(3, 1, DeviceBridge.getText(16), null, 15);
         this.menus[2].addItem(4, 1, DeviceBridge.getText(17), null, 20);
      }

      if (menu == 8 || menu == 22) {
         this.menus[8] = new MenuPanel();
         this.menus[8].init(0, 4, this.screenSizeX, this.screenSizeY, 0, 1);
         this.menus[8].addItem(0, 0, DeviceBridge.getText(9), null, 82);
         this.menus[8].addItem(1, 1, DeviceBridge.getText(3), null, 83);
         this.menus[8].addItem(2, 1, new StringBuffer().append(DeviceBridge.getText(18)).append(" ").append(GameData.carNames[trackCar]).toString(), null, 9);
         this.menus[8].addItem(3, 1, new StringBuffer().append(DeviceBridge.getText(13)).append(" ").append(GameData.difficultyNames[difficulty]).toString(), null, 6);
      }

      if (menu == 7 || menu == 22) {
         this.menus[7] = new MenuPanel();
         this.menus[7].init(0, 6, this.screenSizeX, this.screenSizeY, 0, 1);
         this.menus[7].addItem(0, 0, DeviceBridge.getText(11), null, 82);
         this.menus[7].addItem(1, 1, DeviceBridge.getText(74), null, 86);
         this.menus[7].addItem(2, 1, DeviceBridge.getText(75), null, 87);
         this.menus[7].addItem(3, 1, DeviceBridge.getText(76), null, 88);
         this.menus[7].addItem(4, 1, DeviceBridge.getText(77), null, 89);
         this.menus[7].addItem(5, 1, DeviceBridge.getText(78), null, 90);
      }

      if (menu == 5 || menu == 22) {
         this.menus[5] = new MenuPanel();
         this.menus[5].init(0, 7, this.screenSizeX, this.screenSizeY, 0, 1);
         this.menus[5].addItem(0, 0, DeviceBridge.getText(12), null, 82);

         // Tracks above locks[2] show the locked text but keep their command 120 + track, and
         // handleCommand ignores those picks.
         for(int track = 0; track < 6; ++track) {
            if (track > locks[2]) {
               this.menus[5].addItem(track + 1, 1, new StringBuffer().append(track + 1).append(") ").append(DeviceBridge.getText(102)).toString(), null, 120 + track);
            } else {
               this.menus[5].addItem(track + 1, 1, new StringBuffer().append(track + 1).append(") ").append(GameData.trackNames[track]).toString(), null, 120 + track);
            }
         }
      }

      if (menu == 9 || menu == 22) {
         this.menus[9] = new MenuPanel();
         this.menus[9].init(0, 7, this.screenSizeX, this.screenSizeY, 0, 8);
         this.menus[9].addItem(0, 0, DeviceBridge.getText(18), null, 82);

         // Cars run 1..6 with commands 110..115. Car numbers above locks[1] show as locked.
         for(int car = 1; car < 7; ++car) {
            if (car > locks[1]) {
               this.menus[9].addItem(car, 1, new StringBuffer().append(car).append(") ").append(DeviceBridge.getText(102)).toString(), null, 110 + car - 1);
            } else {
               this.menus[9].addItem(car, 1, new StringBuffer().append(car).append(") ").append(GameData.carNames[car]).toString(), null, 110 + car - 1);
            }
         }
      }

      if (menu == 6 || menu == 22) {
         this.menus[6] = new MenuPanel();
         this.menus[6].init(0, 7, this.screenSizeX, this.screenSizeY, 0, 8);
         this.menus[6].addItem(0, 0, DeviceBridge.getText(13), null, 82);

         // Rows are numbered from 1, but level - 1 is compared with locks[0]. Commands 100..105
         // therefore stand for difficulties 0..5.
         for(int level = 1; level < 7; ++level) {
            if (level - 1 > locks[0]) {
               this.menus[6].addItem(level, 1, new StringBuffer().append(level).append(") ").append(DeviceBridge.getText(102)).toString(), null, 100 + level - 1);
            } else {
               this.menus[6].addItem(level, 1, new StringBuffer().append(level).append(") ").append(GameData.difficultyNames[level - 1]).toString(), null, 100 + level - 1);
            }
         }
      }

      if (menu == 4 || menu == 22) {
         this.menus[4] = new MenuPanel();
         this.menus[4].init(0, 5, this.screenSizeX, this.screenSizeY, 0, 0);
         this.menus[4].addItem(0, 0, DeviceBridge.getText(6), null, 82);
         this.menus[4].addItem(1, 1, DeviceBridge.getText(19), null, 10);
         this.menus[4].addItem(2, 1, DeviceBridge.getText(10), null, 11);
         this.menus[4].addItem(3, 1, DeviceBridge.getText(81), null, 19);
         this.menus[4].addItem(4, 1, DeviceBridge.getText(20), null, 12);
         this.menus[10] = new MenuPanel();
         this.menus[10].init(1, 4, this.screenSizeX, this.screenSizeY, 0, 4);
         this.menus[10].addItem(0, 0, DeviceBridge.getText(19), null, 82);
         this.menus[10].addItem(1, 2, DeviceBridge.getText(124), null, 82);
         this.menus[10].addItem(2, 2, new StringBuffer().append("\\n").append(DeviceBridge.getText(125)).toString(), null, 82);
         this.menus[10].addItem(3, 2, new StringBuffer().append("\\n").append(DeviceBridge.getText(126)).toString(), null, 82);
         this.menus[19] = new MenuPanel();
         this.menus[19].init(1, 3, this.screenSizeX, this.screenSizeY, 0, 4);
         this.menus[19].addItem(0, 0, DeviceBridge.getText(81), null, 82);
         this.menus[19].addItem(1, 2, DeviceBridge.getText(128), null, 82);
         this.menus[19].addItem(2, 2, new StringBuffer().append("\\n").append(DeviceBridge.getText(129)).toString(), null, 82);
         this.menus[11] = new MenuPanel();
         this.menus[11].init(1, 3, this.screenSizeX, this.screenSizeY, 0, 4);
         this.menus[11].addItem(0, 0, DeviceBridge.getText(10), null, 82);
         this.menus[11].addItem(1, 2, DeviceBridge.getText(21), null, 4);
         this.menus[12] = new MenuPanel();
         this.menus[12].init(1, 5, this.screenSizeX, this.screenSizeY, 0, 4);
         this.menus[12].addItem(0, 0, DeviceBridge.getText(20), null, 82);
         this.menus[12].addItem(1, 2, new StringBuffer().append(DeviceBridge.getText(132)).append("\\n").toString(), null, 4);
         // Uses imgs, which preloading fills at steps 0..54, before menus are built from step 62
         // on.
         this.menus[12].addItem(2, 2, " ", imgs[43], 4);
         this.menus[12].addItem(3, 2, DeviceBridge.getText(133), null, 4);
         this.menus[12].addItem(4, 2, new StringBuffer().append("\\n").append(DeviceBridge.getText(134)).toString(), null, 4);
         this.menus[20] = new MenuPanel();
         this.menus[20].init(1, 2, DeviceBridge.getWidth(), DeviceBridge.getHeight(), 3, 2);
         this.menus[20].addItem(0, 2, DeviceBridge.getText(82), null, 82);
         this.menus[20].setCursor(2, 0);
         this.menus[20].setCursor(7, 1);
         this.menus[21] = new MenuPanel();
         this.menus[21].init(2, 2, DeviceBridge.getWidth(), DeviceBridge.getHeight(), 3, 1);
         this.menus[21].addItem(0, 2, DeviceBridge.getText(130), null, 82);
         // The second line and cursor setup of prompt 21 exist only when resource 3 is present.
         if (DeviceBridge.getResource(3) != null) {
            this.menus[21].addItem(1, 2, new StringBuffer().append("\\n").append(DeviceBridge.getText(122)).toString(), null, 82);
            this.menus[21].setCursor(2, 0);
            this.menus[21].setCursor(7, 1);
         }

         this.menus[17] = new MenuPanel();
         this.menus[17].init(2, 3, this.screenSizeX, this.screenSizeY, 0, 82);
      }

      if (menu == 3 || menu == 22) {
         this.menus[3] = new MenuPanel();
         this.menus[3].init(0, 4, this.screenSizeX, this.screenSizeY, 0, 0);
         this.menus[3].addItem(0, 0, DeviceBridge.getText(5), null, 82);
         this.menus[3].addItem(1, 5, DeviceBridge.getText(65), null, 81);
         // The current sound setting is listed first in the choice, whichever it is.
         if (DeviceBridge.isSoundOn()) {
            this.menus[3].addChoice(1, 0, new String[]{DeviceBridge.getText(66), DeviceBridge.getText(67)}, null, 0, 2);
         } else {
            this.menus[3].addChoice(1, 0, new String[]{DeviceBridge.getText(67), DeviceBridge.getText(66)}, null, 0, 2);
         }

         this.menus[3].addItem(3, 1, DeviceBridge.getText(141), null, 96);
      }

      DeviceBridge.flush();
      // The first build makes the main panel the shown one.
      if (mainMenuID == -1) {
         mainMenuID = 0;
      }

   }

   /**
    * Runs one step of the startup preload per call, driven by update in state 15 with progress[2]
    * = 72. Steps 0..54 load one image each, and step 55 builds and loads the scene. Steps 56..61
    * do nothing, and steps 62..71 build menus 0..9. Errors from scene loading are swallowed, so
    * the preload always advances.
    */
   public final void preloading() {
      if (imgs == null) {
         imgs = new Image[55];
         if (LOGO_ANM[0] != -1) {
            logoAnm = new SpriteAnimation[7];
         }
      }

      // IMAGES entries of -1 are skipped, so those imgs slots stay null.
      if (progress[1] < 55 && IMAGES[progress[1]] != -1) {
         imgs[progress[1]] = DeviceBridge.loadImage(IMAGES[progress[1]]);
      }

      // Runs once: scene is null only until this step has built it.
      if (progress[1] == 55 && scene == null) {
         scene = new RaceScene();

         try {
            scene.load();
         } catch (Throwable e) {
         }
      }

      // the last steps of the preload build the menus one by one
      if (progress[1] >= 62) {
         // Step 62 builds menu 0 and step 71 builds menu 9. update then sees 72 steps done and
         // switches to the menu state.
         this.createMenues(progress[1] - 62);
      }

      ++progress[1];
   }

   /**
    * Runs the pre-race load one step per tick in state 10, with progress[2] = kLoadInc (3). Step 0
    * sets the title text and opponent animation from trackCar. Step 1 sets up the scene nodes.
    * Step 2 resets the scene to the scenery (trackIndex % 3 in series mode, else 0) and the car.
    * Garbage collection runs before the heavy steps, and errors are dropped so the load always
    * ends. progress[1] is clamped to progress[2] so the bar stops at 100%.
    */
   public final void preloadingLogo() {
      if (progress[1] == 0) {
         this.statusText[0] = GameData.carTitles[trackCar - 1];
         // LOGO_ANM and carTitles are 0-based, hence trackCar - 1.
         logoAnm[0] = new SpriteAnimation(0, LOGO_ANM[trackCar - 1], true);
         logoAnm[0].setFrame(0);
      }

      if (progress[1] == 1) {
         try {
            System.gc();
            scene.setupNodes();
         } catch (Throwable e) {
         }
      }

      if (progress[1] == 2) {
         try {
            System.gc();
            int scenery = 0;
            if (gameType == 1) {
               scenery = trackIndex % 3;
            }

            scene.reset(scenery, trackCar - 1);
         } catch (Throwable e) {
         }
      }

      if (progress[1] >= progress[2]) {
         progress[0] = 6;
      }

      ++progress[1];
      progress[1] = Math.min(progress[1], progress[2]);
   }

   /**
    * Ends the load of the opponent info screen (state 11): the bar reaches 100% and the title
    * scroll starts from its beginning, as it does when the pre-race load is done.
    */
   public final void loadTracks() {
      startLoading(100);
      timers[2] = 0;
   }

   /**
    * One frame of game logic. Outside the menu state the delta is capped at 100 ms. Logic runs
    * only when the accumulated time passes 30 ms, so 16 ms frames run it every second frame with
    * 32 ms. The very first tick does the one-time startup load; later ticks dispatch on state.
    * flags[3] then tells paint that a tick has happened.
    */
   public final void update(int delta) {
      // The menu state keeps the uncapped delta. speedCap keeps the raw value for updateRace
      // either way.
      if (state != 5) {
         speedCap = delta;
         delta = Math.min(100, delta);
      }

      int step = Math.max(1, delta);
      // During the pre-race load, the base class's elapsedTime replaces the frame delta.
      if (state == 10) {
         step = this.elapsedTime();
      }

      this.accumTime += step;
      if (this.accumTime > 30) {
         int time = this.accumTime;
         speedCap = Math.max(time, speedCap);
         this.accumTime = 0;
         // Both scroll clocks wrap at 600000 ms so their sums never overflow.
         timers[2] = (timers[2] + time) % 600000;
         timers[3] = (timers[3] + time) % 600000;
         // First tick only. It loads the sprite data and the three splash images and builds the
         // slot panel from DeviceBridge's slot names. It then goes to the sound prompt (13) if
         // restoreSettings finds a slot, or to slot choice (16) if not. The startLoading calls
         // move the bar through 20, 40, 60, 80 and 95%.
         if (!flags[2]) {
            progress[2] = 100;
            flags[2] = true;
            progress[0] = -1;
            startLoading(20);

            try {
               SpriteAnimation.preload();
            } catch (IOException e) {
            }

            startLoading(40);
            // Sound stays off until the prompt in state 13 decides.
            DeviceBridge.setSoundOn(false);
            this.startImages = new Image[3];
            this.startImages[0] = DeviceBridge.loadImage(65556);
            this.startImages[1] = DeviceBridge.loadImage(65557);
            this.startImages[2] = DeviceBridge.loadImage(65558);
            startLoading(60);
            startLoading(80);
            DeviceBridge.registerCommand(0, 103, null, 0);
            String[][] slots = DeviceBridge.getSlotNames();
            this.m_slotSelect = new MenuPanel();
            this.m_slotSelect.init(0, slots.length, this.screenSizeX, this.screenSizeY, 3, 80);
            this.m_slotSelect.setCursor(-1, 1);

            for(int slot = 0; slot < slots.length; ++slot) {
               this.m_slotSelect.addItem(slot, 1, slots[slot][0], null, 95);
            }

            DeviceBridge.flush();
            startLoading(95);
            flags[4] = false;
            saveSlot = 0;
            if (!restoreSettings()) {
               DeviceBridge.registerCommand(0, 103, null, 0);
               this.setState(16);
            } else {
               this.setState(13);
            }
         } else if (state == 0) {
            // State 0 sets up game data, the shop, both cars, the view point, the sine table and
            // the saved progress and stats, then starts the preload (15).
            startLoading(0);
            GameData.init();
            flags[4] = false;
            this.shop = new ShopScreen();
            opponent.setCarIndex(trackCar);
            player.setCarIndex(0);
            this.viewX = this.screenSizeX / 2;
            this.viewY = 3 * this.screenSizeY / 5;
            int sin = 0;
            int cos = 32768;

            // fills the sine table by rotating a fixed-point vector in small steps
            for(int angle = 0; angle < 256; ++angle) {
               // 804/32768 is about 2π/256, so 256 steps make one turn. The stored value is sin *
               // 2^(1+MAX_SHIFT) / 2^16, that is sin / 32, so the 32768 start radius peaks near
               // 1024.
               sine[angle] = sin << 1 << MAX_SHIFT >> 16;
               cos -= sin * 804 >> 15;
               sin += cos * 804 >> 15;
            }

            // Car 1 is open by default. loadProgress overwrites this from the saved record when
            // one exists.
            locks[1] = 1;
            loadProgress();
            // The stats arrays must exist before loadStats fills them, so they are allocated here,
            // after loadProgress.
            races = new int[7];
            trackStats = new int[6][7];
            opponentStats = new int[6][2];
            loadStats();
            this.setState(15);
         } else if (state == 15) {
            // Startup preload: one step per tick until all 72 are done, then the main menu.
            this.preloading();
            if (progress[1] >= progress[2]) {
               this.setState(5);
            }
         } else if (state == 10) {
            if (progress[1] >= progress[2]) {
               // flags[5] makes these run once, on the first tick after the pre-race load
               // completes. Later ticks only animate the title.
               if (flags[5]) {
                  DeviceBridge.setAction(1, 0);
                  flags[5] = false;
                  timers[2] = 0;
               }

               logoAnm[0].update(time);
            } else {
               this.preloadingLogo();
               timers[2] = 0;
            }
         } else if (state == 14) {
            // The splash ends 6000 ms after setState(14) cleared timers[2]; paint switches images
            // at 3000.
            if (timers[2] > 6000) {
               this.startImages = null;
               this.setState(0);
            }
         } else if (state == 11) {
            logoAnm[0].update(time);
         } else if (state == 1) {
            // Countdown from setState(1)'s 1500..2999 down past -1500. For example, a start of
            // 2000 gives the serve setup after about 3500 ms.
            counters[26] -= time;
            if (counters[26] < -1500) {
               this.setState(3);
            }

            scene.update(time);
         } else if (state == 8) {
            // The shop returns 1 when it should be closed.
            if (this.shop.update(time) == 1) {
               this.setState(5);
            }
         } else if (DeviceBridge.getResource(6) != null && state == 9) {
            if (BonusGame.update(time) != 0) {
               this.setState(5);
            }
         } else if (DeviceBridge.getResource(5) != null && state == 12) {
            if (ChallengeGame.update(time) != 0) {
               this.setState(5);
            }
         } else if (state == 16) {
            int[] command;
            if ((command = this.m_slotSelect.update(time)) != null) {
               if (command[1] == 95) {
                  DeviceBridge.flush();
                  // Choosing a different slot reloads GameData and, if menus exist, rebuilds
                  // panels 0..9 with the new texts. Choosing the same slot simply leaves.
                  if (saveSlot != this.m_slotSelect.selectedIndex) {
                     saveSlot = this.m_slotSelect.selectedIndex;
                     DeviceBridge.setSlot(saveSlot);
                     loadingText = null;
                     startLoading(0);
                     registerCommands();
                     startLoading(10);
                     GameData.init();
                     startLoading(20);
                     // menus is still null during first startup, so the flow continues to the
                     // sound prompt (13) rather than the main menu.
                     if (this.menus != null) {
                        for(int menu = 0; menu < 10; ++menu) {
                           this.createMenues(menu);
                           startLoading(20 + menu * 9);
                        }

                        this.setState(5);
                     } else {
                        this.setState(13);
                     }

                     flags[4] = false;
                  } else if (this.menus != null) {
                     this.setState(5);
                  } else {
                     this.setState(13);
                  }
               } else if (command[0] != 1 && command[1] == 5) {
                  DeviceBridge.setSlot(saveSlot);
                  this.setState(5);
               }
            }
         } else if (state != 5 && state != 7) {
            if (state == 3) {
               // Opponent serve: wait out the 0..1499 ms delay chosen by setState(3), then start
               // play with the opponent swinging after a further 600..1099 ms.
               counters[25] -= time;
               if (counters[25] < 0) {
                  ball.reset();
                  opponent.delay = 600 + random(500);
                  opponent.startSwing();
                  this.setState(4);
               }

               scene.update(time);
            } else if (state == 2) {
               // In serve state the player's car sweeps between x 150000 and 450000 at 3 × speed
               // per ms, and the ball follows it until the serve key is pressed.
               if (player.movingRight) {
                  player.posX += 3 * time * player.speed;
                  if (player.posX > 450000) {
                     player.movingRight = false;
                  }
               } else {
                  player.posX -= 3 * time * player.speed;
                  if (player.posX < 150000) {
                     player.movingRight = true;
                  }
               }

               ball.position = player.posX;
               ball.secondaryPosition = player.posY;
               ball.timer = player.posZ;
               // Expires a half-entered key sequence 2000 ms after the last matching key.
               cheat_timer += time;
               if (cheat_timer > 2000) {
                  cheat_ptr = 0;
                  cheat_timer = 0;
               }

               scene.update(time);
            } else if (state == 4) {
               this.updateRace(time);
            }
         } else {
            int[] command = null;
            // Both the pause panel and the main panels are driven here and share the command
            // handling below.
            if (state == 7) {
               command = this.m_gamePaused.update(time);
            } else if (state == 5) {
               command = this.menus[mainMenuID].update(time);
            }

            if (command != null) {
               int previousMenu = mainMenuID;
               this.handleCommand(command);
               // When a command switched panels, the new one starts at its first selectable item
               // and both scroll clocks restart.
               if (previousMenu != mainMenuID) {
                  this.menus[mainMenuID].selectedIndex = this.menus[mainMenuID].nextSelectable(0);
                  this.menus[mainMenuID].scroll = 0;
                  timers[2] = 0;
                  timers[3] = 0;
               }
            }

            // Arrow highlights count down from 200 ms.
            if (timers[0] > 0) {
               timers[0] -= time;
            }

            if (timers[1] > 0) {
               timers[1] -= time;
            }
         }

         flags[3] = true;
      }
   }

   /**
    * Advances play by one tick: motion and hit checks, then the point-end pauses, HUD timers, the
    * match-end check and aim. Deltas above 50 ms are split into two halves so each check covers
    * less movement. For example, 80 runs two 40 ms steps, and 75 runs two 37 ms steps.
    */
   public final void updateRace(int delta) {
      int steps = 1;
      int step = delta;
      if (delta > 50) {
         step >>= 1;
         steps = 2;
      }

      // The hit test in updateOpponents sees positions already moved this step, and checkBoundary
      // runs after any hit.
      for(; steps > 0; --steps) {
         ball.update(step);
         player.update(step);
         opponent.update(step);
         updateOpponents(step);
         ball.checkBoundary();
         scene.update(step);
      }

      // counters[27] adds up the time the ball has rested in range while paused, and drawRoad
      // picks frames from it. It drops to 0 as soon as any of the three conditions fails.
      if (ball.settled && ball.paused && ball.isInRange()) {
         counters[27] += delta;
      } else {
         counters[27] = 0;
      }

      // Point duration, used by the pace part of the rating in onRaceResult.
      counters[9] += delta;
      // counters[17] is 3000 after a normal point and counters[18] is 6000 after a match-deciding
      // point. Both drain by speedCap. When one runs out with the ball paused, the next serve
      // (state 3) begins.
      if (counters[17] > 0) {
         counters[17] -= speedCap;
         if (counters[17] <= 0 && ball.paused) {
            this.setState(3);
            counters[17] = 0;
         }
      }

      if (counters[18] > 0) {
         counters[18] -= speedCap;
         if (counters[18] <= 0 && ball.paused) {
            this.setState(3);
            counters[18] = 0;
         }
      }

      // HUD flash timers, shown by drawHud while any is positive.
      if (counters[1] > 0) {
         counters[1] -= delta;
      }

      if (counters[2] > 0) {
         counters[2] -= delta;
      }

      if (counters[3] > 0) {
         counters[3] -= delta;
      }

      // Runs after the pauses, so a finished match-end pause leads straight to the results panel.
      this.checkRaceEvents();
      // Aim is recomputed only while ball.reversing is set (the phase in which only the player can
      // hit), the player is charging, and turbo is off.
      if (ball.reversing && player.charging && !ball.turbo) {
         computeSteering();
      }

   }

   /**
    * Sets cameraX to the player's aim point. baseX pulls the player's x toward the centre 300000
    * by difficulty parameter 1 over 133; posX 150000 with parameter 66 gives 150000 +
    * 150000*66/133 = 224436. The ball's expected y, led by its speed and the player's strength,
    * adds a side shift scaled by agility and strength, mirrored for backhand. The result is
    * clamped by difficulty parameter 3.
    */
   public static void computeSteering() {
      int reach = 300000 * player.agility / 100;
      int baseX = player.posX + (300000 - player.posX) * GameData.difficultyParams[difficulty][1] / 133;
      int targetY = ball.secondaryPosition + ball.speed * player.strength / 5;
      int distance = targetY - player.posY >> 10;
      int offset;
      if (distance < 0) {
         // A negative distance divides by 89 and a positive one by 179, so a unit of distance
         // below the player's y shifts the aim about twice as far as one above it.
         offset = reach * distance / 89;
      } else {
         offset = reach * distance / 179;
      }

      int shift = offset * (player.strength >> 4) / 75;
      if (!player.forehand) {
         shift *= -1;
      }

      cameraX = baseX + shift;
      // With parameter 3 at 0 the range is -200000..800000. At 30 the divisor becomes 6 and the
      // range -100000..700000.
      cameraX = Math.max(-600000 / (3 + GameData.difficultyParams[difficulty][3] / 10), cameraX);
      cameraX = Math.min((4 + GameData.difficultyParams[difficulty][3] / 10) * 600000 / (3 + GameData.difficultyParams[difficulty][3] / 10), cameraX);
   }

   /**
    * Acts on a command pair. command[0] == 1 marks a chosen item. Its command[1] is either a
    * special action (exit, slot panel, difficulty, car or track pick, start, shop, extra games,
    * resume, sound, info screens) or the id of the next panel. Other kinds go through the switch:
    * 5 and 101 go back, 6 exits, and 1, 2, 7 and 102 depend on the panel shown.
    */
   public final void handleCommand(int[] command) {
      if (command[0] == 1) {
         // Exiting saves the settings record first.
         if (command[1] == 80) {
            saveSettings();
            this.pendingExit = true;
            return;
         }

         if (command[1] == 96) {
            this.setState(16);
            return;
         }

         // Picks beyond the unlocked difficulty are ignored.
         if (command[1] >= 100 && command[1] < 106) {
            if (command[1] > 100 + locks[0]) {
               return;
            }

            difficulty = command[1] - 100;
            // In single mode the pick returns to the panel that opened it. In series mode it opens
            // the track's race list with this difficulty remembered in difficulty_cursor.
            if (gameType == 0) {
               mainMenuID = this.menus[mainMenuID].backMenu;
            } else {
               mainMenuID = 16;
               difficulty_cursor = difficulty;
               this.buildTrackMenu();
            }

            // Item 3 of menu 8 is re-added with the new difficulty name.
            this.menus[8].addItem(3, 1, new StringBuffer().append(DeviceBridge.getText(13)).append(" ").append(GameData.difficultyNames[difficulty]).toString(), null, 6);
            this.menus[mainMenuID].show();
            return;
         }

         if (command[1] >= 110 && command[1] < 116) {
            if (command[1] >= 110 + locks[1]) {
               return;
            }

            // Command 110 gives car 1 and 115 gives car 6. The opponent takes the new car at once.
            trackCar = command[1] - 110 + 1;
            opponent.setCarIndex(trackCar);
            mainMenuID = 8;
            this.menus[8].addItem(2, 1, new StringBuffer().append(DeviceBridge.getText(18)).append(" ").append(GameData.carNames[trackCar]).toString(), null, 9);
            this.menus[mainMenuID].show();
            return;
         }

         if (command[1] >= 120 && command[1] < 126) {
            if (command[1] > 120 + locks[2]) {
               return;
            }

            // A new track pick restarts its race list and series score and rebuilds menu 1 without
            // its continue entry.
            trackIndex = command[1] - 120;
            raceIndex = 0;
            this.createMenues(1);
            counters[24] = 0;
            // Backing out of the difficulty panel returns to the track list.
            this.menus[6].backMenu = mainMenuID;
            mainMenuID = 6;
            this.menus[mainMenuID].show();
            return;
         }

         // Command 0 goes to the main panel through setState(5), which also serves the pause
         // panel's last entry.
         if (command[1] == 0) {
            mainMenuID = command[1];
            this.setState(5);
            this.menus[mainMenuID].show();
            return;
         }

         if (command[1] == 83) {
            this.setState(10);
            return;
         }

         if (command[1] == 85) {
            this.setState(8);
            return;
         }

         if (DeviceBridge.getResource(6) != null && command[1] == 92) {
            BonusGame.start(DeviceBridge.getText(137));
            this.setState(9);
            return;
         }

         if (DeviceBridge.getResource(5) != null && command[1] == 93) {
            this.setState(12);
            return;
         }

         // Resume sets state straight back to gamePos, the race state that was paused, so no serve
         // or score is reset.
         if (command[1] == 84) {
            DeviceBridge.flush();
            DeviceBridge.setAction(9, 0);
            state = gamePos;
            return;
         }

         // Turning sound on in the menus restarts the looping effect. In the pause panel, the
         // options panel is rebuilt and the pause panel shown again.
         if (command[1] == 81) {
            DeviceBridge.setSoundOn(!DeviceBridge.isSoundOn());
            if (!DeviceBridge.isSoundOn()) {
               DeviceBridge.stopSound();
            } else if (state == 5) {
               DeviceBridge.playEffect(65608, -1);
            }

            if (state == 7 && this.menus != null) {
               this.createMenues(3);
               this.m_gamePaused.show();
               return;
            }
         } else {
            // Commands 86..91 open the info screen for entry command - 86 of LOGO_ANM and
            // carTitles, then state 11.
            if (command[1] >= 86 && command[1] <= 91) {
               DeviceBridge.flush();
               startLoading(25);
               logoAnm[0] = new SpriteAnimation(0, LOGO_ANM[command[1] - 86], false);
               startLoading(50);
               logoAnm[0].play(0, true, false);
               this.statusText[0] = GameData.carTitles[command[1] - 86];
               startLoading(75);
               this.setState(11);
               flags[4] = false;
               return;
            }

            // Any other command except 82 is taken as the id of the panel to open.
            if (command[1] != 82) {
               if (mainMenuID == 5 && command[1] == 16) {
                  loadProgress();
               }

               mainMenuID = command[1];
               // Opening the track picker (5) or the race list (16) selects series mode; opening
               // the match setup (8) selects single mode.
               if (mainMenuID == 5) {
                  gameType = 1;
                  this.menus[6].backMenu = mainMenuID;
               } else if (mainMenuID == 8) {
                  gameType = 0;
                  this.menus[6].backMenu = mainMenuID;
               } else if (mainMenuID == 16) {
                  gameType = 1;
                  this.buildTrackMenu();
               } else if (mainMenuID == 2) {
                  DeviceBridge.flush();
                  startLoading(25);
                  this.buildStatsMenu();
                  flags[4] = false;
               }

               // The new panel is shown only in the menu state; elsewhere only mainMenuID changes.
               if (state == 5) {
                  this.menus[mainMenuID].show();
                  return;
               }
            }
         }
      } else {
         switch(command[1]) {
         case 1:
            // Leaving the results panel (17). In series mode it returns to the race list, or after
            // the track's last race records the track and opens summary 18. Single mode returns to
            // setup 8.
            if (mainMenuID == 17) {
               if (gameType == 1) {
                  // trackLayouts[t][6] is the race count for track t. Entries before it are the
                  // opponent car numbers in race order.
                  if (raceIndex < GameData.trackLayouts[trackIndex][6]) {
                     this.buildTrackMenu();
                     mainMenuID = 16;
                  } else {
                     if (!custom) {
                        this.shop.award(1, new int[]{counters[24]}, null);
                        // trackStats row layout: column 0 is the best run score for the track, and
                        // columns 1 to 6 count finished runs for each difficulty.
                        trackStats[trackIndex][0] = Math.max(counters[24], trackStats[trackIndex][0]);
                        ++trackStats[trackIndex][1 + difficulty];
                        saveStats();
                     }

                     mainMenuID = 18;
                     // The summary panel is shortened by the height of the header that
                     // drawCareerHeader draws above it.
                     int headerHeight = 2 + 4 * this.fontText.getHeight() / 3;
                     if (imgs[40] != null) {
                        headerHeight += imgs[40].getHeight() + 4 * imgs[4].getHeight() / 3;
                     }

                     this.menus[18] = new MenuPanel();
                     this.menus[18].init(2, 7, this.screenSizeX, this.screenSizeY - headerHeight, 0, 5);
                     this.menus[18].addItem(1, 2, new StringBuffer().append(DeviceBridge.getText(23)).append(" ").append(GameData.trackNames[trackIndex]).toString(), null, 82);
                     this.menus[18].addItem(2, 2, new StringBuffer().append(DeviceBridge.getText(24)).append(" ").append(counters[24]).append("\\n").toString(), null, 82);
                     // Unlock lines appear only when this track opens a new one: never after track
                     // 5, and not when the next track is already open.
                     if (trackIndex < 5 && locks[2] < trackIndex + 1) {
                        this.menus[18].addItem(3, 2, new StringBuffer().append(DeviceBridge.getText(63)).append(" ").append(GameData.trackNames[trackIndex + 1]).toString(), imgs[14], 82);
                        this.menus[18].addItem(4, 2, new StringBuffer().append(DeviceBridge.getText(64)).append(" ").append(GameData.difficultyNames[trackIndex + 1]).toString(), imgs[13], 82);
                     }

                     // Finishing track t unlocks track t+1 and difficulty t+1. For example,
                     // finishing track 2 raises locks[2] and locks[0] to at least 3.
                     locks[2] = Math.max(locks[2], trackIndex + 1);
                     locks[0] = Math.max(locks[0], trackIndex + 1);
                     raceIndex = 0;
                     this.createMenues(1);
                     counters[24] = 0;
                     this.saveProgress();
                  }
               } else {
                  mainMenuID = 8;
               }

               DeviceBridge.playEffect(65608, -1);
               this.menus[mainMenuID].show();
               return;
            }

            // From the summary, back to the track picker; after the last track, to prompt 21
            // instead.
            if (mainMenuID == 18) {
               mainMenuID = 5;
               if (trackIndex == 5) {
                  mainMenuID = 21;
               }

               this.menus[mainMenuID].show();
               return;
            }

            // Default: back to the panel's backMenu.
            mainMenuID = this.menus[mainMenuID].backMenu;
            this.menus[mainMenuID].show();
            return;
         case 2:
            // Confirming prompt 20 returns locks, selections, series state and all stats to their
            // start values, saves both records and shows a fresh stats page.
            if (mainMenuID == 20) {
               locks[1] = 1;
               locks[0] = 0;
               locks[2] = 0;
               custom = false;
               difficulty = 0;
               difficulty_cursor = 0;
               trackCar = 1;
               trackIndex = 0;
               raceIndex = 0;
               this.createMenues(1);
               counters[24] = 0;
               this.menus[8].addItem(2, 1, new StringBuffer().append(DeviceBridge.getText(18)).append(" ").append(GameData.carNames[trackCar]).toString(), null, 9);
               this.menus[8].addItem(3, 1, new StringBuffer().append(DeviceBridge.getText(13)).append(" ").append(GameData.difficultyNames[difficulty]).toString(), null, 6);
               this.saveProgress();
               startLoading(25);
               races = new int[7];
               trackStats = new int[6][7];
               opponentStats = new int[6][2];
               saveStats();
               this.buildStatsMenu();
               flags[4] = false;
               mainMenuID = 2;
               this.menus[mainMenuID].show();
               return;
            }

            // Confirming prompt 21 opens the shop in its second mode.
            if (mainMenuID == 21) {
               mainMenuID = 0;
               this.setState(8);
               this.shop.open(1);
               return;
            }
            break;
         case 5:
         case 101:
            // Leaving the race list saves progress.
            if (mainMenuID == 16) {
               this.saveProgress();
            }

            mainMenuID = this.menus[mainMenuID].backMenu;
            this.menus[mainMenuID].show();
            return;
         case 6:
            saveSettings();
            this.pendingExit = true;
            return;
         case 7:
            if (mainMenuID == 20) {
               mainMenuID = 2;
               this.menus[mainMenuID].show();
               return;
            }

            if (mainMenuID == 21) {
               mainMenuID = 0;
               this.menus[mainMenuID].show();
            }
            break;
         case 102:
            // Starts the next series race: the opponent car comes from the track layout at
            // raceIndex.
            if (mainMenuID == 16) {
               trackCar = GameData.trackLayouts[trackIndex][raceIndex];
               this.menus[8].addItem(2, 1, new StringBuffer().append(DeviceBridge.getText(18)).append(" ").append(GameData.carNames[trackCar]).toString(), null, 9);
               opponent.setCarIndex(trackCar);
               this.saveProgress();
               this.setState(10);
               return;
            }
            break;
         default:
            break;
         }
      }

   }

   /**
    * Opens the results panel once the match is decided: one side above 10 points with a lead over
    * 1, after the match-end pause counters[18] has run out. Because onRaceResult sets that pause
    * with the deciding point, the panel waits 6000 ms. It fills counters[21..23], counts a series
    * win, awards the shop and updates the saved stats.
    */
   public final void checkRaceEvents() {
      if ((counters[16] > 10 || counters[15] > 10) && counters[18] <= 0 && Math.abs(counters[15] - counters[16]) > 1) {
         mainMenuID = 17;
         this.setState(5);
         this.menus[17] = new MenuPanel();
         this.menus[17].init(2, 10, this.screenSizeX, this.screenSizeY, 0, 82);
         this.menus[17].addItem(0, 0, DeviceBridge.format(DeviceBridge.getText(101), new String[]{GameData.carNames[0], GameData.carNames[trackCar]}), null, 82);
         this.menus[17].addItem(1, 2, new StringBuffer().append(DeviceBridge.getText(25)).append(" ").append(counters[15]).append(" - ").append(counters[16]).append("\\n").toString(), null, 82);
         // counters[21] starts at 10000, loses a third of it per 10 points played and loses 20 per
         // hit. For 11-5 with 120 hits: 10000 - 16*10000/30 = 4667, then 4667 - 120*1000/50 =
         // 2267.
         counters[21] = 10000;
         counters[21] -= (counters[15] + counters[16]) * counters[21] / 30;
         counters[21] -= counters[19] * 1000 / 50;
         int track = 0;
         if (gameType == 1) {
            track = trackIndex;
         }

         // counters[22] grows with car, track and difficulty. For car 3, track 1, difficulty 2:
         // 6666*16/100 = 1066. A win 11-7 gives 9*106 + 4*21 = 1038, and a loss 7-11 gives 4*106 -
         // 4*21 = 340. A series loss then clears all four.
         counters[22] = 6666 * (2 * trackCar + 8 * track + difficulty) / 100;
         if (counters[15] > counters[16]) {
            counters[22] = 9 * (counters[22] / 10) + (counters[15] - counters[16]) * (counters[22] / 50);
         } else {
            counters[22] = 4 * (counters[22] / 10) - (counters[16] - counters[15]) * (counters[22] / 50);
            if (gameType == 1) {
               counters[20] = 0;
               counters[21] = 0;
               counters[22] = 0;
               counters[23] = 0;
            }
         }

         counters[23] = counters[20] + counters[21] + counters[22];
         this.menus[17].addItem(2, 2, new StringBuffer().append(DeviceBridge.getText(26)).append(" ").append(counters[20]).toString(), imgs[14], 82);
         this.menus[17].addItem(3, 2, new StringBuffer().append(DeviceBridge.getText(27)).append(" ").append(counters[21]).toString(), imgs[12], 82);
         this.menus[17].addItem(4, 2, new StringBuffer().append(DeviceBridge.getText(28)).append(" ").append(counters[22]).toString(), imgs[15], 82);
         this.menus[17].addItem(5, 2, new StringBuffer().append(DeviceBridge.getText(24)).append(" ").append(counters[23]).toString(), imgs[44], 82);
         // A series win advances raceIndex, adds the total to the series score and unlocks cars up
         // to the one just beaten.
         if (gameType == 1 && counters[15] > counters[16]) {
            ++raceIndex;
            this.createMenues(1);
            counters[24] += counters[23];
            locks[1] = Math.max(locks[1], trackCar);
            this.saveProgress();
         } else if (gameType == 1) {
            counters[24] = Math.max(0, counters[24]);
         }

         if (!custom) {
            this.shop.award(0, new int[]{counters[23]}, null);
            if (DeviceBridge.getResource(3) != null) {
               // With resource 3, a second award of one fiftieth of the total is made.
               this.shop.award(-1, new int[]{counters[23] / 50}, null);
            }

            ++races[0];
            if (counters[15] < counters[16]) {
               ++races[2];
               // opponentStats is indexed by opponent car (trackCar - 1): column 0 counts wins
               // against that car and column 1 counts losses.
               ++opponentStats[trackCar - 1][1];
            } else {
               ++races[1];
               ++opponentStats[trackCar - 1][0];
            }

            races[3] += counters[15];
            races[4] += counters[16];
            races[5] += counters[19] / 2;
            saveStats();
         }

         this.menus[17].show();
      }

   }

   /**
    * Writes the two-byte settings record: slot, then saveValue, each as its low 8 bits. IO errors
    * are dropped.
    */
   public static void saveSettings() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.write(saveSlot);
         out.write(saveValue);
         byte[] data = bytes.toByteArray();
         out.close();
         bytes.close();
         DeviceBridge.writeRecord("DCTSet", data);
      } catch (IOException e) {
      }

   }

   /**
    * Writes the 10-byte progress record: three lock bytes, trackIndex, raceIndex, the series score
    * as a 4-byte int, then difficulty_cursor. It does nothing in custom mode. Afterwards it
    * rebuilds the car, track and difficulty pickers so their locked labels match.
    */
   public final void saveProgress() {
      if (custom) {
         return;
      }

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);

         for(int i = 0; i < 3; ++i) {
            out.write(locks[i]);
         }

         out.write(trackIndex);
         out.write(raceIndex);
         out.writeInt(counters[24]);
         out.write(difficulty_cursor);
         byte[] data = bytes.toByteArray();
         out.close();
         bytes.close();
         DeviceBridge.writeRecord("DCTLock", data);
         if (this.menus != null) {
            this.createMenues(9);
            this.createMenues(5);
            this.createMenues(6);
         }
      } catch (IOException e) {
      }

   }

   /**
    * Writes 61 ints (244 bytes): races, then trackStats and opponentStats row by row. loadStats
    * reads in the same order, so a change must be made to both.
    */
   public static void saveStats() {
      if (custom) {
         return;
      }

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);

         for(int i = 0; i < 7; ++i) {
            out.writeInt(races[i]);
         }

         for(int row = 0; row < 6; ++row) {
            for(int col = 0; col < 7; ++col) {
               out.writeInt(trackStats[row][col]);
            }
         }

         for(int row = 0; row < 6; ++row) {
            for(int col = 0; col < 2; ++col) {
               out.writeInt(opponentStats[row][col]);
            }
         }

         byte[] data = bytes.toByteArray();
         out.close();
         bytes.close();
         DeviceBridge.writeRecord("DCTStat", data);
      } catch (IOException e) {
      }

   }

   /**
    * Returns whether a slot was set, and update uses the result to choose between the sound prompt
    * and slot choice.
    */
   public static boolean restoreSettings() {
      boolean restored = false;

      try {
         byte[] data;
         if ((data = DeviceBridge.readRecord("DCTSet")) != null) {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);
            saveSlot = in.read();
            saveValue = in.read();
            DeviceBridge.setSlot(saveSlot);
            restored = true;
         } else if (DeviceBridge.getResource(7) != null) {
            saveSlot = DeviceBridge.randomSlot();
            DeviceBridge.setSlot(saveSlot);
            restored = true;
         }
      } catch (IOException e) {
      }

      return restored;
   }

   /**
    * Reads back what saveProgress wrote, in the same order. With no record, current values stay.
    * Bytes return as 0..255, and the score is kept non-negative.
    */
   public static void loadProgress() {
      try {
         byte[] data;
         if ((data = DeviceBridge.readRecord("DCTLock")) != null) {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);

            for(int i = 0; i < 3; ++i) {
               locks[i] = in.read();
            }

            trackIndex = in.read();
            raceIndex = in.read();
            counters[24] = in.readInt();
            counters[24] = Math.max(0, counters[24]);
            difficulty_cursor = in.read();
            // A raceIndex past the track's race count restarts the track.
            if (raceIndex >= GameData.trackLayouts[trackIndex][6]) {
               raceIndex = 0;
            }
         }
      } catch (IOException e) {
      }

   }

   /**
    * Reads the saveStats layout into arrays that state 0 allocates first. With no record, the
    * zeroed arrays stay.
    */
   public static void loadStats() {
      try {
         byte[] data;
         if ((data = DeviceBridge.readRecord("DCTStat")) != null) {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);

            for(int i = 0; i < 7; ++i) {
               races[i] = in.readInt();
            }

            for(int row = 0; row < 6; ++row) {
               for(int col = 0; col < 7; ++col) {
                  trackStats[row][col] = in.readInt();
               }
            }

            for(int row = 0; row < 6; ++row) {
               for(int col = 0; col < 2; ++col) {
                  opponentStats[row][col] = in.readInt();
               }
            }
         }
      } catch (IOException e) {
      }

   }

   /**
    * Scales angle from MaxAngle units to 256 steps: 900 gives index 64, a quarter turn, about
    * 1024. The & 255 wraps negative and large angles, so -900 gives -64 & 255 = 192. A zero entry
    * is returned as 1, so the result is never 0.
    */
   public static int sine(int angle) {
      int value;
      if ((value = sine[(angle << 8) / MaxAngle & 255]) == 0) {
         value = 1;
      }

      return value;
   }

   /**
    * A quarter turn ahead of sine.
    */
   public static int cos(int angle) {
      return sine(angle + MaxAngle / 4);
   }

   /**
    * Returns 0..max-1, where max is |range| but at least 1, so 0 and 1 both give 0. Each call
    * multiplies the incremented counter by a fixed odd constant with int wraparound, then drops
    * the low 4 bits.
    */
   public static int random(int range) {
      int max = Math.max(1, Math.abs(range));
      counter = (counter + 1) * -1644122275;
      return Math.abs((counter >> 4) % max);
   }

   /**
    * Approximates a direction from the ratio dx / (|dx| + |dy| + 1) instead of an arctangent. dx
    * 100, dy 0 gives 900 - 90000/101 = 9; dx -100 gives 1791; dx 0, dy -100 gives 900, mirrored to
    * 2700.
    */
   public static int angleBetween(int x1, int y1, int x2, int y2) {
      int dx = x2 - x1;
      int dy = y2 - y1;
      int angle;
      if ((angle = MaxAngle / 4 - dx * MaxAngle / 4 / (Math.abs(dy) + Math.abs(dx) + 1)) < 0) {
         angle += MaxAngle;
      }

      int result = angle % MaxAngle;
      if (dy < 0) {
         result = MaxAngle - result;
      }

      return result;
   }

   /**
    * Per-step hit test for both sides, skipped while the ball is paused. The opponent can hit only
    * while ball.reversing is false, and the player only while it is true. A hit calls ball.spin
    * with a strength, a side sign and an aim angle that grows with the hitter's distance from x
    * 300000, then updates the rally counters.
    */
   public static void updateOpponents(int delta) {
      if (ball.paused) {
         return;
      }

      // Difficulty parameter 1 times 3, since MaxAngle / 1200 is 3.
      int hitScale = GameData.difficultyParams[difficulty][1] * MaxAngle / 1200;
      int dx = ball.position - opponent.racketX;
      int dy = ball.secondaryPosition - opponent.racketY;
      if (ball.turbo) {
         dy /= 2;
      }

      if (opponent.swinging && !ball.paused && !ball.reversing) {
         // The hit window grows with step length and reach. With delta 20 and reach 100, travel is
         // 18000 and range is 18000, so dy must lie in -54000..18000 for the opponent.
         int travel = delta * 900;
         int range = travel / 2 + opponent.reach * travel / 200;
         if (Math.abs(dx) < 50000 && dy < range && dy > -3 * range) {
            // In turbo the swing offset is ignored, so the hit uses full force.
            if (ball.turbo) {
               opponent.swingOffset = 0;
            }

            int force = opponent.strength - Math.abs(opponent.swingOffset) / 3;
            // Example: strength 900, offset 300, power 100 give force 800 and hit 266 + 266 = 532.
            int hit = force / 3 + opponent.power * 2 * force / 3 / 200;
            int precision = opponent.reach * opponent.control / 10000;
            if (opponent.forehand) {
               int angle = hitScale * (300000 - opponent.racketX) / 300000;
               ball.spin(opponent.racketY, opponent.swingOffset, hit, 1, angle, opponent.spinType, precision);
            } else {
               int angle = hitScale * (opponent.racketX - 300000) / 300000;
               ball.spin(opponent.racketY, opponent.swingOffset, hit, -1, angle, opponent.spinType, precision);
            }

            // counters[4] counts rally hits up to 15. Past that, counters[5] and [6] are scaled by
            // 14/15, so they act like sums over about the last 15 hits.
            ++counters[8];
            ++counters[4];
            if (counters[4] > 15) {
               counters[4] = 15;
               counters[5] = 14 * counters[5] / 15;
               counters[6] = 14 * counters[6] / 15;
            }

            // Distance of the ball from the centre x 300000 feeds the placement sums.
            int offset = Math.abs(300000 - ball.position);
            counters[5] += offset;
            counters[12] += offset * 100 / 300000;
            counters[6] += Math.abs(ball.speed);
            counters[11] += ball.speed * 100 / 1200;
            if (ball.speed > 1200) {
               DeviceBridge.setFeedback(-1, 1);
            } else {
               DeviceBridge.setFeedback(-1, 1);
            }
         }
      }

      int playerDx = ball.position - player.racketX;
      int playerDy = ball.secondaryPosition - player.racketY;
      if (ball.turbo) {
         playerDy /= 2;
      }

      // The player's window is the opponent's mirrored: dy must lie between -range and 3 * range.
      if (player.swinging && !ball.paused && ball.reversing) {
         int travel = delta * 900;
         int range = travel / 2 + player.reach * travel / 200;
         if (Math.abs(playerDx) < 50000 && playerDy < 3 * range && playerDy > -range) {
            if (ball.turbo) {
               player.swingOffset = 0;
            }

            int force = player.strength - Math.abs(player.swingOffset) / 3;
            // Player shots use half the force plus power percent of the force, and -hit sends the
            // ball the other way. Force 800 with power 100 gives 800.
            int hit = force / 2 + player.power * force / 200;
            int precision = player.reach * player.control / 10000;
            if (player.forehand) {
               int angle = hitScale * (300000 - player.racketX) / 300000;
               ball.spin(player.racketY, player.swingOffset, -hit, 1, angle, player.spinType, precision);
            } else {
               int angle = hitScale * (player.racketX - 300000) / 300000;
               ball.spin(player.racketY, player.swingOffset, -hit, -1, angle, player.spinType, precision);
            }

            ++counters[8];
            ++counters[4];
            if (counters[4] > 15) {
               counters[4] = 15;
               counters[5] = 14 * counters[5] / 15;
               counters[6] = 14 * counters[6] / 15;
            }

            int offset = Math.abs(300000 - ball.position);
            counters[5] += offset;
            counters[13] += offset * 100 / 300000;
            counters[6] += Math.abs(ball.speed);
            counters[10] += -ball.speed * 100 / 1200;
            // A rally whose averages exceed 150000 from centre and speed 1200 adds to counters[0],
            // flashes the HUD for 1500 ms and restarts the window.
            if (counters[5] / 15 > 150000 && counters[6] / 15 > 1200) {
               counters[5] = 0;
               counters[6] = 0;
               counters[4] = 0;
               ++counters[0];
               counters[3] = 1500;
            }

            if (ball.speed < -1200) {
               DeviceBridge.setFeedback(-1, 1);
               return;
            }

            DeviceBridge.setFeedback(-1, 1);
         }
      }

   }

   /**
    * Scores one point, where won means the player's point. It returns while the ball is paused and
    * then pauses it, so each rally scores once. It starts the 3000 ms point pause, or the 6000 ms
    * match pause when this point gives a side more than 10 with a lead over 1. The point is rated
    * into counters[7] (0..1100), added to counters[20], and its hits go into counters[19].
    */
   public static void onRaceResult(boolean won) {
      if (ball.paused) {
         return;
      }

      ++counters[8];
      if (won) {
         ++counters[15];
         if (counters[15] > 10 && counters[15] - counters[16] > 1) {
            counters[18] = 6000;
            DeviceBridge.playEffect(65610, 1);
         } else {
            counters[17] = 3000;
            DeviceBridge.playEffect(65615, 1);
         }

         counters[10] += 100;
         counters[12] += 100;
         counters[11] += 100;
         counters[13] += 100;
         counters[7] += 400;
         flags[1] = true;
      } else {
         ++counters[16];
         if (counters[16] > 10 && counters[16] - counters[15] > 1) {
            counters[18] = 6000;
            DeviceBridge.playEffect(65611, 1);
         } else {
            counters[17] = 3000;
            DeviceBridge.playEffect(65616, 1);
         }

         counters[11] -= 100;
         counters[13] -= 100;
         flags[1] = false;
      }

      ball.paused = true;
      // Each part is capped: the counters[0] part at 200, the speed and placement parts at 150,
      // and the counters[14] and pace parts at 50. resetRace starts counters[8] and [9] at 1, so
      // no divisor is zero. Pace example: 6 hits in 4000 ms give 50*3000/4000 = 37.
      counters[7] += Math.min(200, 250 * (counters[0] * 10) / counters[8]);
      counters[7] += Math.min(150, 100 * (counters[10] * 2) / (100 * counters[8]));
      counters[7] += Math.min(150, 100 * (counters[12] * 3) / (100 * counters[8]));
      counters[7] += Math.min(150, 100 * counters[13] / (100 * counters[8]));
      counters[7] += Math.min(150, 100 * counters[11] / (100 * counters[8]));
      counters[7] += Math.min(50, 50 * (counters[14] * 10) / counters[8]);
      counters[7] += Math.min(50, 50 * (counters[8] * 500) / counters[9]);
      // A lost point with no player speed credit and fewer than 4 hits rates 0.
      if (!won && counters[10] == 0 && counters[8] < 4) {
         counters[7] = 0;
      }

      // Point time is added to the saved total as whole seconds.
      races[6] += counters[9] / 1000;
      // A won point above 750 gains a quarter of the excess, so 950 becomes 1000. A won point
      // below 750 loses a fifth of the gap, so 600 becomes 570.
      if (won && counters[7] > 750) {
         counters[7] += (counters[7] - 750) / 4;
      } else if (won) {
         counters[7] += (counters[7] - 750) / 5;
      }

      counters[7] = Math.max(0, counters[7]);
      counters[7] = Math.min(1100, counters[7]);
      counters[20] += counters[7];
      counters[19] += counters[8];
   }

   /**
    * Clears the per-point counters 0..14 and the rest timer. full also clears the match slots
    * 15..23 for a new match. Hit count and point time restart at 1, not 0, because onRaceResult
    * divides by them.
    */
   public static void resetRace(boolean full) {
      for(int i = 0; i <= 14; ++i) {
         counters[i] = 0;
      }

      counters[8] = 1;
      counters[9] = 1;
      ball.lastHomePosition = 0;
      ball.lastHomeSecondary = 0;
      counters[27] = 0;
      if (full) {
         for(int i = 15; i <= 23; ++i) {
            counters[i] = 0;
         }

         counters[15] = 0;
         counters[16] = 0;
      }

   }

   /**
    * Switches to newState and runs its entry steps, keeping the state left in gamePos. Entry steps
    * reset the rally for a serve and show a panel. For a new match they also build the pause
    * panel, and for loads they set progress[2].
    */
   public final void setState(int newState) {
      gamePos = state;
      state = newState;
      if (newState == 3) {
         resetRace(false);
         player.reset();
         opponent.reset();
         // serve changes sides every five points
         if ((counters[15] + counters[16]) % 10 < 5 && flags[0] || (counters[15] + counters[16]) % 10 > 4 && !flags[0]) {
            // The nested call places the ball at the player and records 3 in gamePos.
            this.setState(2);
            state = 2;
            return;
         }

         // The opponent serves from its own position after a random 0..1499 ms delay.
         ball.setPosition(opponent.posX, opponent.posY);
         counters[25] = random(1500);
         return;
      }

      if (newState == 2) {
         ball.setPosition(player.posX, player.posY);
         cheat_ptr = 0;
         cheat_timer = 0;
         return;
      }

      if (newState == 14) {
         timers[2] = 0;
         DeviceBridge.playEffect(65609, 1);
         return;
      }

      if (newState == 5) {
         scene.invalidateFrame();
         DeviceBridge.flush();
         // Coming back from the pause panel restarts the looping menu effect.
         if (gamePos == 7) {
            DeviceBridge.playEffect(65608, -1);
         }

         // If panels 0..9 were never built, they are built here with the loading bar shown.
         if (this.menus == null) {
            for(int menu = 0; menu < 10; ++menu) {
               startLoading(menu * 10);
               this.createMenues(menu);
            }

            flags[4] = false;
         }

         this.menus[mainMenuID].show();
         return;
      }

      if (newState == 1) {
         // The countdown lasts 1500..2999 ms, and its value mod 400 picks who serves first; 1700 %
         // 400 = 100 < 200 sets flags[0].
         counters[26] = 1500 + random(1500);
         scene.targetAngle = counters[26];
         if (counters[26] % 400 < 200) {
            flags[0] = true;
         } else {
            flags[0] = false;
         }

         resetRace(true);
         ball.setPosition(300000, 550001);
         this.m_gamePaused = new MenuPanel();
         this.m_gamePaused.init(0, 5, this.screenSizeX, this.screenSizeY, 0, 80);
         this.m_gamePaused.addItem(0, 0, DeviceBridge.getText(29), null, 82);
         this.m_gamePaused.addItem(1, 1, DeviceBridge.getText(121), null, 84);
         // The restart entry (83) is offered only in single mode.
         if (gameType != 1) {
            this.m_gamePaused.addItem(2, 1, DeviceBridge.getText(30), null, 83);
         }

         this.m_gamePaused.addItem(3, 5, DeviceBridge.getText(65), null, 81);
         if (DeviceBridge.isSoundOn()) {
            this.m_gamePaused.addChoice(3, 0, new String[]{DeviceBridge.getText(66), DeviceBridge.getText(67)}, null, 0, 2);
         } else {
            this.m_gamePaused.addChoice(3, 0, new String[]{DeviceBridge.getText(67), DeviceBridge.getText(66)}, null, 0, 2);
         }

         this.m_gamePaused.addItem(4, 1, DeviceBridge.getText(136), null, 0);
         DeviceBridge.flush();
         DeviceBridge.setAction(9, 0);
         if (!DeviceBridge.isSoundOn()) {
            return;
         }

         // The start effect depends on the opponent: cars 1-2, 3-4 and 5-6 each have their own.
         if ((trackCar - 1) / 2 < 1) {
            DeviceBridge.playEffect(65612, 1);
            return;
         }

         if ((trackCar - 1) / 2 < 2) {
            DeviceBridge.playEffect(65613, 1);
            return;
         }

         DeviceBridge.playEffect(65614, 1);
         return;
      }

      if (newState == 11) {
         this.loadTracks();
         DeviceBridge.setAction(5, 0);
         return;
      }

      if (newState == 7) {
         DeviceBridge.stopSound();
         DeviceBridge.resetCursor();
         this.m_gamePaused.setCursor(6, 1);
         this.m_gamePaused.show();
         return;
      }

      if (newState == 8) {
         DeviceBridge.flush();
         startLoading(25);
         this.shop.open(0);
         startLoading(50);
         flags[4] = false;
         this.shop.update(1);
         return;
      }

      if (DeviceBridge.getResource(6) != null && newState == 9) {
         DeviceBridge.flush();
         return;
      }

      if (DeviceBridge.getResource(5) != null && newState == 12) {
         DeviceBridge.flush();
         return;
      }

      // The startup preload has 72 steps, matching preloading's steps 0..71.
      if (newState == 15) {
         progress[2] = 72;
         progress[1] = 0;
         DeviceBridge.flush();
         return;
      }

      // flags[5] asks update to run its finish steps once, when this load completes.
      if (newState == 10) {
         flags[5] = true;
         progress[2] = kLoadInc;
         DeviceBridge.stopSound();
         progress[1] = 0;
         if (gameType == 1) {
            this.saveProgress();
         }

         DeviceBridge.flush();
         return;
      }

      // state already equals newState here, so these are the entry steps for 13 and 16.
      if (state == 13) {
         registerCommands();
         DeviceBridge.setAction(2, 0);
         DeviceBridge.setAction(7, 0);
         return;
      }

      if (state == 16) {
         progress[2] = 100;
         this.m_slotSelect.selectedIndex = 0;
         this.m_slotSelect.scroll = 0;
         if (this.menus != null) {
            this.m_slotSelect.setCursor(5, 1);
         }

         this.m_slotSelect.show();
      }

   }

   /**
    * Rebuilds the three stats pages from races, trackStats and opponentStats. These must already be
    * allocated by state 0.
    */
   public final void buildStatsMenu() {
      this.menus[13] = new MenuPanel();
      this.menus[13].init(1, 8, this.screenSizeX, this.screenSizeY, 0, 2);
      this.menus[13].addItem(0, 0, DeviceBridge.getText(14), null, 82);
      this.menus[13].addItem(1, 2, new StringBuffer().append(DeviceBridge.getText(83)).append(" ").append(races[0]).toString(), null, 82);
      this.menus[13].addItem(2, 2, new StringBuffer().append(DeviceBridge.getText(84)).append(" ").append(races[1]).toString(), null, 82);
      this.menus[13].addItem(3, 2, new StringBuffer().append(DeviceBridge.getText(85)).append(" ").append(races[2]).toString(), null, 82);
      this.menus[13].addItem(4, 2, new StringBuffer().append(DeviceBridge.getText(86)).append(" ").append(races[3]).toString(), null, 82);
      this.menus[13].addItem(5, 2, new StringBuffer().append(DeviceBridge.getText(87)).append(" ").append(races[4]).toString(), null, 82);
      this.menus[13].addItem(6, 2, new StringBuffer().append(DeviceBridge.getText(88)).append(" ").append(races[5]).toString(), null, 82);
      // races[6] holds seconds, shown here as whole minutes.
      this.menus[13].addItem(7, 2, DeviceBridge.format(DeviceBridge.getText(89), new String[]{new StringBuffer().append("").append(races[6] / 60).toString()}), null, 82);
      startLoading(50);
      this.menus[14] = new MenuPanel();
      this.menus[14].init(1, 7, this.screenSizeX, this.screenSizeY, 0, 2);
      this.menus[14].addItem(0, 0, DeviceBridge.getText(15), null, 82);

      for(int track = 0; track < 6; ++track) {
         String header = new StringBuffer().append(track + 1).append(") ").append(GameData.trackNames[track]).append("\\n").append(DeviceBridge.getText(90)).append(" ").append(trackStats[track][0]).append("\\n").toString();
         String text = new StringBuffer().append(header).append(DeviceBridge.getText(91)).append("\\n").toString();

         for(int level = 0; level < 6; ++level) {
            text = new StringBuffer().append(text).append(GameData.difficultyNames[level]).append(": ").append(trackStats[track][1 + level]).append("\\n").toString();
         }

         // The last track's text drops the two-character line break added at its end.
         if (track == 5) {
            text = text.substring(0, text.length() - 2);
         }

         this.menus[14].addItem(1 + track, 2, text, null, 82);
      }

      this.menus[15] = new MenuPanel();
      this.menus[15].init(1, 7, this.screenSizeX, this.screenSizeY, 0, 2);
      this.menus[15].addItem(0, 0, DeviceBridge.getText(16), null, 82);
      startLoading(75);
      int[] comments = new int[]{95, 96, 97, 98, 99, 100};

      for(int car = 0; car < 6; ++car) {
         // The second header number counts down from 6 for the first car to 1 for the last.
         String header = new StringBuffer().append(car + 1).append(") ").append(GameData.carNames[car + 1]).append("\\n").append(DeviceBridge.getText(92)).append(" ").append(6 - car).append("\\n").toString();
         String comment = new StringBuffer().append(header).append(DeviceBridge.getText(93)).append(" ").append(DeviceBridge.getText(comments[car])).append("\\n").toString();
         String text = new StringBuffer().append(comment).append(DeviceBridge.format(DeviceBridge.getText(94), new String[]{new StringBuffer().append("").append(opponentStats[car][0]).toString(), new StringBuffer().append("").append(opponentStats[car][1]).toString(), GameData.carNames[car + 1]})).toString();
         this.menus[15].addItem(1 + car, 2, new StringBuffer().append(text).append("\\n").toString(), null, 82);
      }

   }

   /**
    * Builds menu 16, the race list for trackIndex. It shows a line with the series score and
    * difficulty, then one row per race with the opponent's name and an icon: imgs[4] for done,
    * imgs[44] for next and imgs[5] for ahead. It also restores difficulty from difficulty_cursor.
    */
   public final void buildTrackMenu() {
      difficulty = difficulty_cursor;
      this.menus[16] = new MenuPanel();
      this.menus[16].init(0, 8, this.screenSizeX, this.screenSizeY, 0, 0);
      this.menus[16].addItem(0, 0, GameData.trackNames[trackIndex], null, 82);
      this.menus[16].addItem(1, 2, new StringBuffer().append(DeviceBridge.getText(32)).append(" ").append(counters[24]).append("\\n").append(DeviceBridge.getText(62)).append(" ").append(GameData.difficultyNames[difficulty]).append("\\n").toString(), null, 82);

      for(int race = 0; race < GameData.trackLayouts[trackIndex][6]; ++race) {
         if (raceIndex > race) {
            this.menus[16].addItem(race + 2, 2, new StringBuffer().append(" ").append(GameData.carNames[GameData.trackLayouts[trackIndex][race]]).toString(), imgs[4], 83);
         } else if (raceIndex == race) {
            this.menus[16].addItem(race + 2, 2, new StringBuffer().append(" ").append(GameData.carNames[GameData.trackLayouts[trackIndex][race]]).toString(), imgs[44], 83);
         } else {
            this.menus[16].addItem(race + 2, 2, new StringBuffer().append(" ").append(GameData.carNames[GameData.trackLayouts[trackIndex][race]]).toString(), imgs[5], 83);
         }
      }

      this.menus[16].setCursor(102, 0);
      this.menus[16].setCursor(101, 1);
   }

   /**
    * Routes a key and its action to the active screen. Input is ignored while the loading overlay
    * shows, during the startup preload, and during the pre-race load until it finishes.
    */
   public final void keyPressed(int key, int action) {
      if (!flags[4] && (state != 10 || progress[1] >= progress[2]) && state != 15) {
         // Outside action 3 and the shop and extra games, codes 8, 6, 1, 5 and 2 become 53, 56,
         // 50, 54 and 52. The checks below only have to test the latter.
         if (action != 3 && state != 8 && state != 9 && state != 12) {
            if (key == 8) {
               key = 53;
            } else if (key == 6) {
               key = 56;
            } else if (key == 1) {
               key = 50;
            } else if (key == 5) {
               key = 54;
            } else if (key == 2) {
               key = 52;
            }
         }

         if (state == 5) {
            // On the three pickers, 54 and 52 become 56 and 50 and light the right or left arrow.
            // Every other key except 53 and action 3 is dropped.
            if (mainMenuID == 6 || mainMenuID == 5 || mainMenuID == 9) {
               if (key == 54) {
                  key = 56;
                  timers[0] = 200;
               } else if (key == 52) {
                  key = 50;
                  timers[1] = 200;
               } else if (key != 53 && action != 3) {
                  key = -999;
               }
            }

            // A changed selection restarts the title scroll.
            int previous = this.menus[mainMenuID].selectedIndex;
            this.menus[mainMenuID].keyPressed(key, action);
            if (previous != this.menus[mainMenuID].selectedIndex) {
               timers[2] = 0;
               return;
            }
         } else {
            // Once loaded, key 1 with action 3 or code 53 with action 0 starts the countdown.
            if (state == 10 && progress[1] >= progress[2] && (key == 1 && action == 3 || key == 53 && action == 0)) {
               this.setState(1);
               return;
            }

            if (state == 7) {
               this.m_gamePaused.keyPressed(key, action);
               return;
            }

            if (state == 13) {
               // The sound prompt: key 2 turns sound on and key 7 off, both with action 3, and
               // either goes on to the splash.
               if (key == 2 && action == 3) {
                  DeviceBridge.flush();
                  DeviceBridge.setSoundOn(true);
                  this.setState(14);
                  return;
               }

               if (key == 7 && action == 3) {
                  DeviceBridge.flush();
                  DeviceBridge.setSoundOn(false);
                  this.setState(14);
                  return;
               }
            } else if (state == 16) {
               // Each move applies the highlighted slot at once as a preview. On first startup the
               // panel is re-shown.
               int previous = this.m_slotSelect.selectedIndex;
               this.m_slotSelect.keyPressed(key, action);
               DeviceBridge.setSlot(this.m_slotSelect.selectedIndex);
               if (previous != this.m_slotSelect.selectedIndex && this.menus == null) {
                  DeviceBridge.registerCommand(0, 103, null, 0);
                  this.m_slotSelect.show();
                  return;
               }
            } else {
               // The first press during the splash jumps to the second image; the second press
               // ends the splash on the next tick.
               if (state == 14 && key == 53 && action == 0) {
                  if (timers[2] < 3000) {
                     timers[2] = 3000;
                     return;
                  }

                  timers[2] = 6000;
                  return;
               }

               if (state == 8) {
                  this.shop.keyPressed(key, action);
                  return;
               }

               if (DeviceBridge.getResource(6) != null && state == 9) {
                  BonusGame.keyPressed(key, action);
                  return;
               }

               if (DeviceBridge.getResource(5) != null && state == 12) {
                  ChallengeGame.keyPressed(key, action);
                  return;
               }

               // Action 3: key 9 pauses, and key 5 leaves the info screen.
               if (action == 3) {
                  if (key == 9) {
                     this.setState(7);
                     return;
                  }

                  if (key == 5 && state == 11) {
                     this.setState(5);
                     return;
                  }
               } else if (action == 0) {
                  // Serving: launch the ball from where the player stands and begin the swing.
                  if (key == 53 && state == 2) {
                     ball.reset();
                     this.setState(4);
                     player.startSwing();
                     cameraX = player.posX;
                     return;
                  }

                  // Starts a swing when the ball is in the player's phase and none is running.
                  if (key == 53 && !player.charging && !player.swinging && ball.reversing) {
                     player.startSwing();
                     return;
                  }

                  // A press during the opponent's phase, with the player's swing still active and
                  // the nudge window open, sets the nudge. Offset 1 - strength leaves force at
                  // about two thirds of strength.
                  if (key == 53 && !ball.reversing && player.swinging && ball.nudgeState == 0 && ball.nudgeTimer > 0) {
                     ball.nudgeState = 1;
                     player.swingOffset = -player.strength + 1;
                     return;
                  }

                  if (state == 2) {
                     if (custom) {
                        if (key == 57) {
                           ++counters[15];
                           return;
                        }

                        if (key == 55) {
                           ++counters[16];
                           return;
                        }
                     } else {
                        // A wrong key restarts the sequence. A matching key advances it and
                        // restarts the 2000 ms window.
                        if (SEQ_CHEAT[cheat_ptr] != key) {
                           cheat_ptr = 0;
                           cheat_timer = 0;
                           return;
                        }

                        ++cheat_ptr;
                        cheat_timer = 0;
                        // Completing the sequence opens every car, difficulty and track for this
                        // session. Custom mode keeps these locks from being saved.
                        if (cheat_ptr >= SEQ_CHEAT.length) {
                           custom = true;
                           locks[1] = 7;
                           locks[0] = 6;
                           locks[2] = 6;
                           if (this.menus != null) {
                              this.createMenues(9);
                              this.createMenues(5);
                              this.createMenues(6);
                              DeviceBridge.flush();
                              DeviceBridge.setAction(9, 0);
                              return;
                           }
                        }
                     }
                  }
               } else if (action == 1 && key == 53 && player.charging) {
                  player.releaseSwing();
               }
            }
         }
      }
   }

   /**
    * Event 3 saves the settings. Events 0 and 1 set flags[6] and pause a match in states 1..4.
    */
   public final void handleSystemEvent(int event) {
      if (event == 3) {
         saveSettings();
      }

      if (event == 0 || event == 1) {
         flags[6] = true;
         if (state == 4 || state == 3 || state == 2 || state == 1) {
            this.setState(7);
         }
      }

   }

   /**
    * Registers the fixed command set with DeviceBridge: command id, text id, an optional image and
    * a last argument passed unchanged.
    */
   public static void registerCommands() {
      DeviceBridge.registerCommand(0, 103, null, 0);
      DeviceBridge.registerCommand(1, 104, null, 0);
      DeviceBridge.registerCommand(2, 105, null, 0);
      DeviceBridge.registerCommand(3, 106, null, 1);
      DeviceBridge.registerCommand(4, 107, null, 1);
      DeviceBridge.registerCommand(5, 108, null, 2);
      DeviceBridge.registerCommand(6, 109, null, 3);
      DeviceBridge.registerCommand(7, 110, null, 2);
      DeviceBridge.registerCommand(8, 111, null, 4);
      DeviceBridge.registerCommand(9, 112, DeviceBridge.loadImage(65555), 2);
      DeviceBridge.registerCommand(10, 113, null, 2);
      DeviceBridge.registerCommand(12, 127, null, 0);
      DeviceBridge.registerCommand(11, 114, null, 2);
      DeviceBridge.registerCommand(101, 135, null, 2);
      DeviceBridge.registerCommand(102, 3, null, 0);
   }

   public final void paint(Graphics graphics) {
      // Draws only if a logic tick ran since the last paint or the loading overlay is up; flags[3]
      // is cleared at the end.
      if (!flags[3] && !flags[4]) {
         return;
      }

      graphics.setColor(16777215);
      graphics.fillRect(0, 0, this.screenSizeX, this.screenSizeY);
      switch(state) {
      case 0:
         graphics.setColor(328965);
         MenuPanel.drawGradient(graphics, 0, 0, this.screenSizeX, this.screenSizeY, 16766825, 16774827, this.screenSizeY / 20);
         break;
      case 1:
         this.drawRaceScene(graphics);
         this.drawCountdown(graphics);
         break;
      case 2:
      case 3:
      case 4:
         this.drawRaceScene(graphics);
         break;
      case 5:
         if (flags[4]) {
            MenuPanel.drawGradient(graphics, 0, 0, this.screenSizeX, this.screenSizeY, 16766825, 16774827, this.screenSizeY / 20);
            break;
         }

         // Pickers 5, 6 and 9 are drawn by drawTrackSelect. Results 17 and summary 18 have their
         // own layouts, and the rest are centred panels.
         if (mainMenuID != 6 && mainMenuID != 9 && mainMenuID != 5) {
            if (mainMenuID == 17) {
               this.drawBackground(graphics);
               this.drawResults(graphics);
               break;
            }

            if (mainMenuID == 18) {
               this.drawBackground(graphics);
               int top = this.drawCareerHeader(graphics);
               // The summary panel starts below the header that drawCareerHeader returns.
               this.menus[mainMenuID].draw(graphics, this.screenSizeX - this.menus[mainMenuID].width >> 1, top);
               break;
            }

            this.drawBackground(graphics);
            if (this.menus != null && mainMenuID != -1) {
               this.menus[mainMenuID].draw(graphics, this.screenSizeX - this.menus[mainMenuID].width >> 1, this.screenSizeY - this.menus[mainMenuID].height >> 1);
            }
            break;
         }

         this.drawBackground(graphics);
         this.drawTrackSelect(graphics);
         break;
      case 7:
         MenuPanel.drawGradient(graphics, 0, 0, this.screenSizeX, this.screenSizeY, 16766825, 16774827, this.screenSizeY / 20);
         this.m_gamePaused.draw(graphics, this.screenSizeX - this.m_gamePaused.width >> 1, this.screenSizeY - this.m_gamePaused.height >> 1);
         break;
      case 8:
         if (!flags[4]) {
            this.drawBackground(graphics);
            this.shop.paint(graphics);
            break;
         }

         MenuPanel.drawGradient(graphics, 0, 0, this.screenSizeX, this.screenSizeY, 16766825, 16774827, this.screenSizeY / 20);
         break;
      case 9:
         this.drawBackground(graphics);
         if (DeviceBridge.getResource(6) != null) {
            BonusGame.paint(graphics);
         }
         break;
      case 10:
      case 15:
         MenuPanel.drawGradient(graphics, 0, 0, this.screenSizeX, this.screenSizeY, 16766825, 16774827, this.screenSizeY / 20);
         this.drawLoadingBar(graphics);
         break;
      case 11:
         MenuPanel.drawGradient(graphics, 0, 0, this.screenSizeX, this.screenSizeY, 16766825, 16774827, this.screenSizeY / 20);
         this.drawTitleBox(graphics);
         break;
      case 12:
         this.drawBackground(graphics);
         if (DeviceBridge.getResource(5) != null) {
            ChallengeGame.paint(graphics);
         }
         break;
      // Start image above wrapped prompt text, the block centred vertically.
      case 13: {
         graphics.setFont(this.fontBig);
         graphics.setColor(328965);
         String[] lines = MenuPanel.wrap(DeviceBridge.getText(119), this.fontBig, this.screenSizeX - 2);
         int textHeight = lines.length * (this.fontBig.getHeight() + 2);
         int imageHeight = 0;
         if (this.startImages != null && this.startImages[2] != null) {
            imageHeight = this.startImages[2].getHeight();
         }

         int totalHeight = textHeight + imageHeight;
         if (this.startImages != null && this.startImages[2] != null) {
            graphics.drawImage(this.startImages[2], this.screenSizeX / 2, (this.screenSizeY - totalHeight) / 2, 17);
         }

         for(int line = 0; line < lines.length; ++line) {
            graphics.drawString(lines[line], this.screenSizeX / 2, (this.screenSizeY - totalHeight) / 2 + imageHeight + 2 + line * (this.fontBig.getHeight() + 2), 17);
         }
         break;
      }
      case 14:
         // Splash: first image for 3000 ms, then the second on a filled background.
         if (timers[2] < 3000) {
            graphics.drawImage(this.startImages[0], this.screenSizeX / 2, this.screenSizeY / 2, 3);
            break;
         }

         graphics.setColor(43263);
         graphics.fillRect(0, 0, this.screenSizeX, this.screenSizeY);
         graphics.drawImage(this.startImages[1], this.screenSizeX / 2, this.screenSizeY / 2, 3);
         break;
      case 16:
         // On first startup the slot panel has no gradient behind it.
         if (flags[4] || this.menus != null) {
            MenuPanel.drawGradient(graphics, 0, 0, this.screenSizeX, this.screenSizeY, 16766825, 16774827, this.screenSizeY / 20);
         }

         if (!flags[4]) {
            this.m_slotSelect.draw(graphics, this.screenSizeX - this.m_slotSelect.width >> 1, this.screenSizeY - this.m_slotSelect.height >> 1);
         }
         break;
      default:
         break;
      }

      if (flags[4]) {
         this.drawLoadingBar(graphics);
      }

      // red frame marks the unlock-all mode
      if (custom) {
         graphics.setColor(15601680);
         graphics.drawRect(0, 0, this.screenSizeX - 1, this.screenSizeY - 1);
      }

      flags[3] = false;
   }

   /**
    * Draws the scrolling title, the scenery image for trackIndex % 3, and one imgs[4] icon per
    * track number (trackIndex + 1). It returns the y below them; handleCommand sizes menu 18 by
    * the same sum.
    */
   public final int drawCareerHeader(Graphics graphics) {
      if (this.drawScrollingText(graphics, DeviceBridge.getText(22), this.fontText, true, 2, timers[3], 16763904)) {
         timers[3] = 0;
      }

      int top = 2 + 4 * this.fontText.getHeight() / 3;
      int scenery = trackIndex % 3;
      graphics.drawImage(imgs[40 + scenery], this.screenSizeX / 2, top, 17);
      int rowY = top + imgs[40 + scenery].getHeight();
      int count = trackIndex + 1;
      int rowWidth = count * (imgs[4].getWidth() + 1);

      for(int i = 0; i < count; ++i) {
         graphics.drawImage(imgs[4], (this.screenSizeX - rowWidth) / 2 + i * (imgs[4].getWidth() + 1), rowY, 20);
      }

      return rowY + 4 * imgs[4].getHeight() / 3;
   }

   /**
    * Text that fits within the screen minus 4 px is centred and still. Longer text scrolls left
    * from mid-screen at 350*speed px per minute, speed being 4, or 6 for fontText. It wraps to the
    * right edge once past the left edge and returns true once it has passed half a screen beyond,
    * so callers reset their clock.
    */
   public final boolean drawScrollingText(Graphics graphics, String text, Font font, boolean outlined, int y, int time, int color) {
      boolean wrapped = false;
      graphics.setFont(font);
      int stringWidth = font.stringWidth(text);
      int x = (this.screenSizeX - stringWidth) / 2;
      if (stringWidth > this.screenSizeX - 4) {
         int speed = 4;
         if (font == this.fontText) {
            speed += 2;
         }

         // Example: 176 px wide, fontText, time 1000 gives 88 - 350*1000*6/60000 = 53.
         x = this.screenSizeX / 2 - 350 * time * speed / 60000;
         if (x + stringWidth < -1 * this.screenSizeX / 2) {
            wrapped = true;
         }

         // A string that has left the screen re-enters from the right by the same overshoot.
         if (x + stringWidth < 0) {
            x = this.screenSizeX + (x + stringWidth);
         }
      }

      if (outlined) {
         MenuPanel.drawText(graphics, text, x, y, 20, color, 328965);
      } else {
         graphics.drawString(text, x, y, 20);
      }

      return wrapped;
   }

   /**
    * With imgs[34] loaded: a gradient sky over the top three quarters, a filled bottom quarter,
    * and imgs[34] tiled along the line between them. Otherwise a full-screen gradient.
    */
   public final void drawBackground(Graphics graphics) {
      if (imgs != null && imgs[34] != null) {
         graphics.setColor(16766825);
         graphics.fillRect(0, 3 * this.screenSizeY / 4, this.screenSizeX, this.screenSizeY / 4);
         MenuPanel.drawGradient(graphics, 0, 0, this.screenSizeX, 3 * this.screenSizeY / 4, 642815, 3792895, this.screenSizeY >> 4);

         for(int x = 0; x < this.screenSizeX; x += imgs[34].getWidth()) {
            graphics.drawImage(imgs[34], x, 3 * this.screenSizeY / 4, 20);
         }

         return;
      }

      MenuPanel.drawGradient(graphics, 0, 0, this.screenSizeX, this.screenSizeY, 16766825, 16774827, this.screenSizeY / 20);
   }

   /**
    * Draws results panel 17. It shows a title chosen by who won, the score in digit images around
    * a centred dash, both names around the vs text, three bonus rows (counters[20..22]) with
    * icons, a rule line and the total counters[23]. Numbers are right-aligned one icon width from
    * the edge.
    */
   public final void drawResults(Graphics graphics) {
      graphics.setColor(15601680);
      graphics.setFont(this.fontText);
      int titleY = this.fontText.getHeight() / 4;
      if (counters[15] > counters[16]) {
         MenuPanel.drawText(graphics, DeviceBridge.getText(33), this.screenSizeX / 2, titleY, 17, 16768369, 328965);
      } else {
         MenuPanel.drawText(graphics, DeviceBridge.getText(34), this.screenSizeX / 2, titleY, 17, 15601680, 328965);
      }

      int scoreY = titleY + 5 * this.fontText.getHeight() / 4;
      drawNumber(graphics, "-", this.screenSizeX / 2, scoreY, 1);
      drawNumber(graphics, new StringBuffer().append(counters[15]).append("").toString(), this.screenSizeX / 2 - imgs[23].getWidth() / 2 - 1, scoreY, 2);
      drawNumber(graphics, new StringBuffer().append(counters[16]).append("").toString(), this.screenSizeX / 2 + imgs[23].getWidth() / 2 + 1, scoreY, 0);
      int namesY = scoreY + (imgs[23].getHeight() + this.fontBig.getHeight() / 2);
      graphics.setFont(this.fontBig);
      graphics.setColor(328965);
      // The vs text is formatted with empty names so its width can centre the two real names on
      // either side.
      String versus = DeviceBridge.format(DeviceBridge.getText(101), new String[]{"", ""});
      MenuPanel.drawText(graphics, versus, this.screenSizeX / 2, namesY, 17, 16777215, 328965);
      MenuPanel.drawText(graphics, GameData.carNames[0], this.screenSizeX / 2 - this.fontBig.stringWidth(versus) / 2, namesY, 24, 16777215, 328965);
      MenuPanel.drawText(graphics, GameData.carNames[trackCar], this.screenSizeX / 2 + this.fontBig.stringWidth(versus) / 2, namesY, 20, 16777215, 328965);
      int rowsY = namesY + 4 * this.fontBig.getHeight() / 3;
      // Rows are 1.5 times the tallest of the four images used.
      int rowHeight = 3 * Math.max(Math.max(imgs[23].getHeight(), imgs[14].getHeight()), Math.max(imgs[12].getHeight(), imgs[15].getHeight())) / 2;
      graphics.drawImage(imgs[14], 3 * imgs[15].getWidth() / 2, rowsY + rowHeight / 2, 3);
      graphics.drawImage(imgs[12], 3 * imgs[15].getWidth() / 2, rowsY + 3 * rowHeight / 2, 3);
      graphics.drawImage(imgs[15], 3 * imgs[15].getWidth() / 2, rowsY + 5 * rowHeight / 2, 3);
      drawNumber(graphics, new StringBuffer().append(counters[20]).append("").toString(), this.screenSizeX - imgs[14].getWidth(), rowsY + rowHeight / 2 - imgs[23].getHeight() / 2, 2);
      drawNumber(graphics, new StringBuffer().append(counters[21]).append("").toString(), this.screenSizeX - imgs[14].getWidth(), rowsY + 3 * rowHeight / 2 - imgs[23].getHeight() / 2, 2);
      drawNumber(graphics, new StringBuffer().append(counters[22]).append("").toString(), this.screenSizeX - imgs[14].getWidth(), rowsY + 5 * rowHeight / 2 - imgs[23].getHeight() / 2, 2);
      int lineY = rowsY + (3 * rowHeight + 8);
      graphics.setColor(16777215);
      graphics.fillRect(imgs[14].getWidth(), lineY, this.screenSizeX - 2 * imgs[14].getWidth(), 2);
      graphics.setColor(328965);
      graphics.fillRect(imgs[14].getWidth(), lineY + 2, this.screenSizeX - 2 * imgs[14].getWidth(), 2);
      drawNumber(graphics, new StringBuffer().append(counters[23]).append("").toString(), this.screenSizeX - imgs[14].getWidth(), lineY + 18 - imgs[23].getHeight() / 2, 2);
   }

   /**
    * Draws pickers 9 (cars), 6 (difficulties) and 5 (tracks) in place of their list. It shows the
    * heading and entry name scrolling at the top, a preview frame with a lock image beyond the
    * unlocked limit, three rating rows, a position label and side arrows.
    */
   public final void drawTrackSelect(Graphics graphics) {
      // Item 0 is the header, so selectedIndex 1 is entry 0.
      int index = this.menus[mainMenuID].selectedIndex - 1;
      Image icon = imgs[13];
      if (mainMenuID == 9) {
         icon = imgs[3];
      }

      int previewHeight = imgs[51].getHeight();
      int rowHeight = Math.max(icon.getHeight(), this.fontBig.getHeight()) + 1;
      if (mainMenuID == 5) {
         // Track rows are half height, since tracks have no rating icons.
         rowHeight /= 2;
      }

      int top = (this.screenSizeY - (3 * rowHeight + previewHeight + this.fontText.getHeight() / 2)) / 2;
      String[] labels = new String[5];
      int[] ratings = new int[3];
      if (mainMenuID == 9) {
         labels[0] = DeviceBridge.getText(68);
         labels[1] = DeviceBridge.getText(69);
         labels[2] = DeviceBridge.getText(70);
         labels[3] = GameData.carNames[index + 1];
         labels[4] = DeviceBridge.getText(18);
         // Ratings are stat / 33 + 1 icons: 0 gives 1, 50 gives 2, 99 gives 4.
         ratings[0] = GameData.carStats[index][0] / 33 + 1;
         ratings[1] = GameData.carStats[index][1] / 33 + 1;
         ratings[2] = GameData.carStats[index][2] / 33 + 1;
      } else if (mainMenuID == 6) {
         labels[0] = DeviceBridge.getText(71);
         labels[1] = DeviceBridge.getText(72);
         labels[2] = DeviceBridge.getText(73);
         labels[3] = GameData.difficultyNames[index];
         labels[4] = DeviceBridge.getText(13);
         ratings[0] = GameData.difficultyStats[index][0] / 33 + 1;
         ratings[1] = GameData.difficultyStats[index][1] / 33 + 1;
         ratings[2] = GameData.difficultyStats[index][2] / 33 + 1;
      } else if (mainMenuID == 5) {
         labels[0] = "";
         labels[1] = "";
         labels[2] = "";
         labels[3] = GameData.trackNames[index];
         labels[4] = DeviceBridge.getText(12);
         ratings[0] = 0;
         ratings[1] = 0;
         ratings[2] = 0;
      }

      int labelWidth = Math.max(this.fontBig.stringWidth(labels[0]), Math.max(this.fontBig.stringWidth(labels[1]), this.fontBig.stringWidth(labels[2])));
      int left = (this.screenSizeX - (3 * (rowHeight + icon.getWidth()) + 5)) / 2;
      graphics.setFont(this.fontBig);
      graphics.setColor(328965);
      MenuPanel.drawText(graphics, labels[0], left, top + this.fontText.getHeight() + 1 + 0 * rowHeight + previewHeight + (rowHeight - this.fontBig.getHeight()) / 2, 20, 16768369, 328965);
      MenuPanel.drawText(graphics, labels[1], left, top + this.fontText.getHeight() + 1 + 1 * rowHeight + previewHeight + (rowHeight - this.fontBig.getHeight()) / 2, 20, 16768369, 328965);
      MenuPanel.drawText(graphics, labels[2], left, top + this.fontText.getHeight() + 1 + 2 * rowHeight + previewHeight + (rowHeight - this.fontBig.getHeight()) / 2, 20, 16768369, 328965);

      for(int row = 0; row < 3; ++row) {
         for(int i = 0; i < ratings[row]; ++i) {
            graphics.drawImage(icon, 3 + i * (icon.getWidth() + 1) + left + labelWidth, top + this.fontText.getHeight() + 1 + row * rowHeight + previewHeight + rowHeight / 2, 6);
         }
      }

      if (this.drawScrollingText(graphics, labels[4], this.fontText, true, 3, timers[3], 16768369)) {
         timers[3] = 0;
      }

      if (this.drawScrollingText(graphics, labels[3], this.fontText, true, 3 + this.fontText.getHeight(), timers[2], 16777215)) {
         timers[2] = 0;
      }

      graphics.setFont(this.fontText);
      int centerY = top + this.fontText.getHeight() + previewHeight / 2;
      if (mainMenuID == 9) {
         graphics.drawImage(imgs[51], this.screenSizeX / 2, centerY, 3);
         scene.renderFrame(graphics, index);
         // Car numbers are index + 1; difficulties and tracks compare index directly with their
         // locks.
         if (index + 1 > locks[1]) {
            graphics.drawImage(imgs[45], this.screenSizeX / 2, centerY - previewHeight / 10, 3);
         }
      } else if (mainMenuID == 6) {
         graphics.drawImage(imgs[51], this.screenSizeX / 2, centerY, 3);
         graphics.drawImage(imgs[50], this.screenSizeX / 2, centerY - previewHeight / 10, 3);
         if (index > locks[0]) {
            graphics.drawImage(imgs[45], this.screenSizeX / 2, centerY - previewHeight / 10, 3);
         }
      } else if (mainMenuID == 5) {
         graphics.drawImage(imgs[51], this.screenSizeX / 2, centerY, 3);
         int preview = 52 + index % 3;
         graphics.drawImage(imgs[preview], this.screenSizeX / 2 + 2, centerY - previewHeight / 20, 3);
         if (index > locks[2]) {
            graphics.drawImage(imgs[45], this.screenSizeX / 2, centerY - previewHeight / 10, 3);
         }

         // Track pages show one imgs[4] icon per track number.
         int count = index + 1;
         int rowWidth = count * (imgs[4].getWidth() + 1);

         for(int i = 0; i < count; ++i) {
            graphics.drawImage(imgs[4], (this.screenSizeX - rowWidth) / 2 + i * (imgs[4].getWidth() + 1), top + previewHeight + this.fontText.getHeight(), 20);
         }
      }

      MenuPanel.drawText(graphics, new StringBuffer().append(index + 1).append("/").append(6).toString(), this.screenSizeX / 2, top + previewHeight - this.fontText.getHeight() / 2, 17, 16768369, 328965);
      // The right arrow shows unless on the sixth entry, brighter for 200 ms after a right move.
      // The left arrow shows from the second entry on and uses timers[1] the same way.
      if (index < 5) {
         if (timers[0] > 0) {
            graphics.drawImage(imgs[49], this.screenSizeX - imgs[49].getWidth(), centerY, 17);
         } else {
            graphics.drawImage(imgs[48], this.screenSizeX - imgs[48].getWidth(), centerY, 17);
         }
      }

      if (index <= 0) {
         return;
      }

      if (timers[1] > 0) {
         graphics.drawImage(imgs[47], imgs[47].getWidth(), centerY, 17);
         return;
      }

      graphics.drawImage(imgs[46], imgs[46].getWidth(), centerY, 17);
   }

   /**
    * progress[2] is set to 100 on the first tick before any startLoading call, and later loads set
    * 72 or kLoadInc. Once the pre-race load is complete, the title box replaces the bar.
    */
   public final void drawLoadingBar(Graphics graphics) {
      int percent = 100 * progress[1] / progress[2];
      if (progress[1] >= progress[2] && state == 10) {
         this.drawTitleBox(graphics);
         return;
      }

      // The loading caption appears only once a slot is known.
      if (saveSlot == -1) {
         this.drawScrollingText(graphics, new StringBuffer().append(percent).append("%").toString(), this.fontBig, true, this.screenSizeY - 5 - this.fontBig.getHeight(), timers[2], 16777215);
      } else {
         if (loadingText == null) {
            loadingText = DeviceBridge.getText(116);
         }

         this.drawScrollingText(graphics, new StringBuffer().append(loadingText).append(" ").append(percent).append("%").toString(), this.fontBig, true, this.screenSizeY - 5 - this.fontBig.getHeight(), timers[2], 16777215);
      }

      if (imgs != null && imgs[0] != null) {
         // One imgs[0] icon per icon width + 4 px. A 176 px screen with a 12 px icon has 176/16 +
         // 1 = 12 slots and shows 6 at 50%. Alternate icons sit 8 px higher.
         int spacing = imgs[0].getWidth() + 4;
         int total = this.screenSizeX / spacing + 1;
         int shown = total * progress[1] / progress[2];

         for(int i = 0; i < shown; ++i) {
            graphics.drawImage(imgs[0], i * spacing + 2, this.screenSizeY / 2 + 4 - 8 * (i % 2), 6);
         }
      }
   }

   /**
    * Without an animation, a band at mid-screen with the scrolling caption. With one, the car art,
    * road and animation are drawn, then a caption band below the car images.
    */
   public final void drawTitleBox(Graphics graphics) {
      if (logoAnm[0] == null) {
         graphics.setColor(16768369);
         graphics.fillRect(0, this.screenSizeY / 2, this.screenSizeX, 2 * this.fontBig.getHeight());
         graphics.setColor(328965);
         graphics.drawRect(-3, this.screenSizeY / 2, this.screenSizeX + 6, 2 * this.fontBig.getHeight());
         graphics.setColor(752558);
         if (this.drawScrollingText(graphics, this.statusText[0], this.fontBig, false, this.screenSizeY / 2 + this.fontBig.getHeight() / 2 + 1, timers[2], 328965)) {
            timers[2] = 0;
         }

         return;
      }

      int top = imgs[9].getHeight() / 3;
      this.drawCar(graphics, this.screenSizeX / 2, top);
      this.drawRoad(graphics, this.screenSizeX / 2, top + 46);
      logoAnm[0].draw(graphics, this.screenSizeX / 2, top);
      int boxY = 4 * imgs[9].getHeight() / 3 + imgs[8].getHeight();
      graphics.setColor(16768369);
      graphics.fillRect(0, boxY, this.screenSizeX, 4 * this.fontBig.getHeight() / 3);
      graphics.setColor(328965);
      graphics.drawRect(-2, boxY, this.screenSizeX + 4, 4 * this.fontBig.getHeight() / 3);
      graphics.setColor(752558);
      if (this.drawScrollingText(graphics, this.statusText[0], this.fontBig, false, boxY + this.fontBig.getHeight() / 6 + 1, timers[2], 328965)) {
         timers[2] = 0;
      }

   }

   /**
    * Draws the backdrop for the race view. The scenery is trackIndex % 3 in series mode, else 0. A
    * ground gradient 3/5 of the screen tall starts at horizon - height/10 - scrollY, with a sky
    * gradient stacked above the horizon image. Horizon tiles scroll at half scrollX and the
    * landmark image at a quarter.
    */
   public final void drawScenery(Graphics graphics, int horizon, int scrollX, int scrollY) {
      int scenery = 0;
      if (gameType == 1) {
         scenery = trackIndex % 3;
      }

      // Per scenery: sky top, sky bottom, ground top and ground bottom colours.
      int[][] palettes = new int[][]{{642815, 3792895, 16766825, 16774827}, {3201278, 8321279, 16760952, 16770222}, {16747418, 16770467, 16763502, 16770474}};
      int groundHeight = 3 * this.screenSizeY / 5;
      int groundY = horizon - this.screenSizeY / 10 - scrollY;
      MenuPanel.drawGradient(graphics, 0, groundY, this.screenSizeX, groundHeight, palettes[scenery][2], palettes[scenery][3], 12);
      // Solid colour fills whatever the gradients do not reach, below and above.
      if (groundY + groundHeight < this.screenSizeY) {
         graphics.setColor(palettes[scenery][3]);
         graphics.fillRect(0, groundY + groundHeight, this.screenSizeX, this.screenSizeY - (groundY + groundHeight));
      }

      int skyY = groundY - imgs[34 + scenery].getHeight() - groundHeight;
      MenuPanel.drawGradient(graphics, 0, skyY, this.screenSizeX, groundHeight + 2, palettes[scenery][0], palettes[scenery][1], 12);
      if (skyY > 0) {
         graphics.setColor(palettes[scenery][0]);
         graphics.fillRect(0, 0, this.screenSizeX, skyY);
      }

      // Anchor 36 is BOTTOM|LEFT, so tiles stand on groundY, starting half a tile left of the
      // screen.
      for(int x = -imgs[34 + scenery].getWidth() / 2 - scrollX / 2; x < this.screenSizeX; x += imgs[34 + scenery].getWidth()) {
         graphics.drawImage(imgs[34 + scenery], x, groundY, 36);
      }

      if (scenery == 0) {
         // Anchor 33 is BOTTOM|HCENTER. Each scenery places its landmark at its own x and height.
         graphics.drawImage(imgs[37 + scenery], 2 * this.screenSizeX / 3 - scrollX / 4, groundY - imgs[34 + scenery].getHeight() + imgs[37 + scenery].getHeight() / 5, 33);
         return;
      }

      if (scenery == 1) {
         graphics.drawImage(imgs[37 + scenery], this.screenSizeX / 2 - scrollX / 4, groundY - imgs[34 + scenery].getHeight() + imgs[37 + scenery].getHeight() / 2, 33);
         return;
      }

      if (scenery == 2) {
         graphics.drawImage(imgs[37 + scenery], this.screenSizeX / 2 - scrollX / 4, groundY - imgs[34 + scenery].getHeight() + imgs[37 + scenery].getHeight() / 5, 33);
      }

   }

   /**
    * Draws scenery scrolled by the scene's screen offsets, then the scene, then the HUD. viewX and
    * viewY are saved and restored around it.
    */
   public final void drawRaceScene(Graphics graphics) {
      int savedX = this.viewX;
      int savedY = this.viewY;
      if (ball.reversing) {
         Math.max(0, Math.min(550000, ball.secondaryPosition));
      } else {
         Math.min(1100000, Math.max(550000, ball.secondaryPosition));
      }

      if (state == 1) {
         Math.max(counters[26], -750);
      }

      this.drawScenery(graphics, this.viewY, scene.screenX, scene.screenY);
      scene.render(graphics);
      this.drawHud(graphics);
      this.viewX = savedX;
      this.viewY = savedY;
   }

   /**
    * Uses imgs[8] with the scenery image imgs[9 + scenery] below it, where scenery is picked in
    * series mode only if imgs[10] exists. Without imgs[8], a fixed-size outline fallback is drawn.
    */
   public final void drawCar(Graphics graphics, int x, int y) {
      if (imgs[8] != null) {
         graphics.drawImage(imgs[8], x, y, 17);
         int scenery = 0;
         if (imgs[10] != null && gameType == 1) {
            scenery = trackIndex % 3;
         }

         graphics.drawImage(imgs[9 + scenery], x, y + imgs[8].getHeight(), 17);
         return;
      }

      graphics.setColor(102657);
      graphics.fillRect(x - 50 - 1, y, 102, 92);

      for(int i = 0; i < 33; ++i) {
         graphics.drawLine(x - 50 - 1, y, x - 50 - 1 - i, y + 92);
         graphics.drawLine(x + 50 + 1, y, x + 50 + 1 + i, y + 92);
      }

      graphics.setColor(16777215);
      graphics.fillRect(x - 50, y + 1, 100, 1);
      graphics.fillRect(x - 80 + 2, y + 92 - 5, 156, 2);
      graphics.fillRect(x, y + 1, 2, 87);
      graphics.drawLine(x - 50 + 1, y + 1, this.viewX - 80 + 3, y + 92 - 4);
      graphics.drawLine(x - 50, y + 1, x - 80 + 2, y + 92 - 4);
      graphics.drawLine(x + 50 - 1, y + 1, x + 80 - 3, y + 92 - 4);
      graphics.drawLine(x + 50, y + 1, x + 80 - 2, y + 92 - 4);
      graphics.setColor(6832923);
      graphics.fillRect(x - 80 - 2, y + 92, 164, 2);
      graphics.fillRect(x - 64, y + 92, 4, 30);
      graphics.fillRect(x + 64 - 4, y + 92, 4, 30);
   }

   /**
    * Draws text with the digit images imgs[23..33] for the characters "0123456789-". align 2
    * right-aligns at x, 1 centres, and 0 left-aligns. Other characters draw nothing but still take
    * a slot. For example, "12" right-aligned shifts x left by 2*(width + 1).
    */
   public static void drawNumber(Graphics graphics, String text, int x, int y, int align) {
      int length = "0123456789-".length();
      int width = imgs[23].getWidth();
      int centerY = y + imgs[23].getHeight() / 2;
      if (align == 2) {
         x -= text.length() * (width + 1);
      } else if (align == 1) {
         x -= text.length() * (width + 1) / 2;
      }

      int drawX = x + width / 2;

      for(int i = 0; i < text.length(); ++i) {
         int digit = length + 1;

         for(int k = 0; k < length; ++k) {
            if (text.charAt(i) == "0123456789-".charAt(k)) {
               digit = k;
            }
         }

         if (digit < length) {
            graphics.drawImage(imgs[23 + digit], drawX, centerY, 3);
         }

         drawX += width + 1;
      }

   }

   /**
    * Draws the power bar, the score at top left and the match total at top right. During point
    * pauses it adds a banner and the point rating with stars, and it flashes imgs[16] while any of
    * counters[1..3] runs.
    */
   public final void drawHud(Graphics graphics) {
      this.drawPowerBar(graphics, scene.flashScreenX, scene.flashScreenY);
      graphics.setColor(328965);
      graphics.setFont(this.fontBig);
      drawNumber(graphics, new StringBuffer().append(counters[15]).append("-").append(counters[16]).toString(), 2, 2, 0);
      drawNumber(graphics, new StringBuffer().append("").append(counters[20]).toString(), this.screenSizeX - 2, 2, 2);
      // counters[17] starts at 3000, so the banner shows from 1000 ms after a point until the
      // pause ends. counters[18] starts at 6000 and shows it from 1000 ms until it falls to 0.
      if (counters[17] > 0 && counters[17] < 2000 || counters[18] > 0 && counters[18] < 5000) {
         graphics.setFont(this.fontBig);
         int textHeight = this.fontBig.getHeight();
         int digitHeight = imgs[23].getHeight();
         int boxHeight = textHeight + digitHeight + 6 + imgs[4].getHeight();
         int boxY = 2 * this.screenSizeY / 3 - boxHeight / 2;
         int starsWidth = 5 * (imgs[4].getWidth() + 1);
         int starsX = this.screenSizeX / 2 - starsWidth / 2;
         graphics.setColor(15601680);
         if (counters[15] > 10 && counters[15] - counters[16] > 1) {
            MenuPanel.drawText(graphics, DeviceBridge.getText(33), this.screenSizeX / 2, boxY + 1, 17, 16768369, 328965);
         }

         if (counters[16] > 10 && counters[16] - counters[15] > 1) {
            MenuPanel.drawText(graphics, DeviceBridge.getText(34), this.screenSizeX / 2, boxY + 1, 17, 15601680, 328965);
         }

         drawNumber(graphics, new StringBuffer().append("").append(counters[7]).toString(), this.screenSizeX / 2, boxY + 3 + textHeight, 1);

         for(int star = 0; star < 5; ++star) {
            // Star i is lit from a rating of 200 + 180*i: 200, 380, 560, 740 and 920.
            if (counters[7] < 200 + star * 180) {
               graphics.drawImage(imgs[5], starsX + star * (imgs[5].getWidth() + 2), boxY + 5 + textHeight + digitHeight, 20);
            } else {
               graphics.drawImage(imgs[4], starsX + star * (imgs[4].getWidth() + 2), boxY + 5 + textHeight + digitHeight, 20);
            }
         }
      }

      if (imgs[16] != null && (counters[1] > 0 || counters[2] > 0 || counters[3] > 0)) {
         graphics.drawImage(imgs[16], this.screenSizeX / 2, 2, 17);
      }

   }

   /**
    * Piecewise-linear map in five 220000-wide bands with slopes 13, 17, 20, 23 and 27, shifted
    * down by 46. For 550000: 27 + 110000*20*92/22000000 = 36, giving -10.
    */
   public static int speedToRpm(int value) {
      int result;
      if (value < 220000) {
         result = value * 13 * 92 / 22000000;
      } else if (value < 440000) {
         result = 11 + (value - 220000) * 17 * 92 / 22000000;
      } else if (value < 660000) {
         result = 27 + (value - 440000) * 20 * 92 / 22000000;
      } else if (value < 880000) {
         result = 46 + (value - 660000) * 23 * 92 / 22000000;
      } else {
         result = 67 + (value - 880000) * 27 * 92 / 22000000;
      }

      return result - 46;
   }

   /**
    * imgs[7] holds three frames stacked vertically, and the clip shows one third. The frame
    * follows the rest time counters[27]: frame 1 at 100..199 and 400..599 ms, frame 2 at 300..399
    * and 600..799, else frame 0.
    */
   public final void drawRoad(Graphics graphics, int x, int top) {
      int y = top + speedToRpm(550000) - imgs[7].getHeight() / 3;
      ++y;
      int frame = 0;
      if (counters[27] >= 100 && counters[27] < 200 || counters[27] >= 400 && counters[27] < 600) {
         frame = 1;
      } else if (counters[27] >= 300 && counters[27] < 400 || counters[27] >= 600 && counters[27] < 800) {
         frame = 2;
      }

      graphics.setClip(0, y, this.screenSizeX, imgs[7].getHeight() / 3);
      graphics.drawImage(imgs[7], x, y - frame * imgs[7].getHeight() / 3, 17);
      graphics.setClip(0, 0, this.screenSizeX, this.screenSizeY);
   }

   /**
    * imgs[6] is a 4×2 grid of frames, and frame = time % 800 / 100 selects one by column frame % 4
    * and row frame / 4. Near the end the frame holds at 2 when flags[0] is set or at 6 when it is
    * not, and a name line naming whoever serves first appears on screens wider than 110 px.
    */
   public final void drawCountdown(Graphics graphics) {
      int time = counters[26];
      int frame = time % 800 / 100;
      if (flags[0] && time < 300) {
         time = 300;
         frame = 2;
      } else if (!flags[0] && time < 700) {
         time = 700;
         frame = 6;
      }

      int frameWidth = imgs[6].getWidth() / 4;
      int frameHeight = imgs[6].getHeight() / 2;
      graphics.setClip(this.screenSizeX / 2 - frameWidth / 2, this.screenSizeY / 2 - frameHeight / 2, frameWidth, frameHeight);
      graphics.drawImage(imgs[6], this.screenSizeX / 2 - frameWidth / 2 - frame % 4 * frameWidth, this.screenSizeY / 2 - frameHeight / 2 - frame / 4 * frameHeight, 20);
      graphics.setClip(0, 0, this.screenSizeX, this.screenSizeY);
      if (time > counters[26] && this.screenSizeX > 110) {
         graphics.setFont(this.fontBig);
         if (flags[0]) {
            MenuPanel.drawText(graphics, DeviceBridge.format(DeviceBridge.getText(35), new String[]{GameData.carNames[0]}), this.screenSizeX / 2, this.screenSizeY / 3, 17, 16768369, 328965);
            return;
         }

         MenuPanel.drawText(graphics, DeviceBridge.format(DeviceBridge.getText(35), new String[]{GameData.carNames[trackCar]}), this.screenSizeX / 2, this.screenSizeY / 3, 17, 15601680, 328965);
      }

   }

   /**
    * True while the player charges or swings, or while an unpaused ball comes toward the player
    * past y 366666. drawPowerBar uses the same test to show the power bar.
    */
   public static boolean isCollisionActive() {
      if (!player.charging && (ball.speed >= 0 || ball.secondaryPosition <= 366666 || ball.paused) && !player.swinging) {
         return false;
      }

      return true;
   }

   /**
    * Shows the bar whenever isCollisionActive would be true. It sits beside the point (x, y), on
    * the left for forehand. Its fill is 25*(strength - 500)/700 px, so 1200 fills all 25 px.
    * offset scales 40 px by screen width over 176: 240 px gives 54.
    */
   public final void drawPowerBar(Graphics graphics, int x, int y) {
      int offset = 40 * this.screenSizeX / 176;
      if (player.charging || ball.speed < 0 && ball.secondaryPosition > 366666 && !ball.paused || player.swinging) {
         int barX = x + offset / 2;
         if (player.forehand) {
            barX = x - offset / 2 - 5;
         }

         graphics.setColor(15601680);
         int level = 25 * (player.strength - 500) / 700;
         graphics.fillRect(barX, y + 25 - level, 5, level + 1);
         graphics.setColor(16777215);
         graphics.drawRect(barX - 2, y - 2, 8, 28);
         graphics.setColor(328965);
         graphics.drawRect(barX - 1, y - 1, 6, 26);
         // During a nudge the aim follows the ball's output position.
         if (ball.nudgeState != 0) {
            cameraX = ball.outputPosition;
         }
      }

   }

   /**
    * Two pairs of text ids fetched fresh on each call.
    */
   public final String[][] getMenuLabels() {
      return new String[][]{{DeviceBridge.getText(117), DeviceBridge.getText(80)}, {DeviceBridge.getText(118), DeviceBridge.getText(80)}};
   }

   /**
    * Shows the loading overlay at percent of the current step count, e.g. 50 with progress[2] =
    * 100 sets progress[1] to 50. The refresh call lets it appear during long work. Callers clear
    * flags[4] when done.
    */
   public static void startLoading(int percent) {
      flags[4] = true;
      progress[1] = percent * progress[2] / 100;
      DeviceBridge.refresh();
   }
}
