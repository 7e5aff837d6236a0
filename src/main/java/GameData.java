/**
 * Names and tables of the opponents (cars), tournaments (tracks) and levels (difficulties). The
 * names are text ids 36 to 60: the player and six opponents, six levels, six tracks, six titles.
 */
public class GameData {
   public static String[] carNames = new String[7];
   public static String[] difficultyNames = new String[6];
   public static String[] trackNames = new String[6];
   public static String[] carTitles = new String[6];
   // Columns 0 to 5: the opponent of each race, 1 to 6 (0 where there is no race). Column 6: the
   // number of races. Winning a race opens the opponent just beaten.
   public static int[][] trackLayouts = new int[][]{{1, 2, 0, 0, 0, 0, 2}, {1, 2, 3, 0, 0, 0, 3}, {2, 3, 4, 0, 0, 0, 3}, {2, 3, 4, 5, 0, 0, 4}, {3, 4, 5, 6, 0, 0, 4}, {2, 3, 4, 5, 6, 0, 5}};
   // Per level: 0 the level number (not read), 1 aim angle and camera pull to the centre (out of
   // 133), 2 percent added to shot speed, 3 aim range in tenths (only whole tens count).
   public static int[][] difficultyParams = new int[][]{{1, 40, 0, 0}, {2, 55, 5, 0}, {3, 70, 10, 10}, {4, 85, 15, 10}, {5, 100, 20, 20}, {6, 115, 25, 20}};
   // Per opponent, 0 to 99: power, control, speed (texts 68 to 70).
   public static int[][] carStats = new int[][]{{30, 40, 30}, {35, 70, 45}, {50, 60, 55}, {55, 55, 80}, {85, 45, 65}, {90, 85, 90}};
   // Per level, 0 to 99: ball speed, angles, accuracy (texts 71 to 73), after difficultyParams
   // columns 2, 1 and 3.
   public static int[][] difficultyStats = new int[][]{{5, 30, 10}, {20, 41, 10}, {40, 52, 45}, {60, 63, 45}, {80, 74, 80}, {99, 86, 80}};

   public static void init() {
      // Ids 36 to 42 are the names; levels follow at 43, tracks at 49 and titles at 55.
      for(int i = 0; i < 7; ++i) {
         carNames[i] = DeviceBridge.getText(36 + i);
      }

      for(int i = 0; i < 6; ++i) {
         difficultyNames[i] = DeviceBridge.getText(43 + i);
         trackNames[i] = DeviceBridge.getText(49 + i);
         carTitles[i] = DeviceBridge.getText(55 + i);
      }

   }
}
