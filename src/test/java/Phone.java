import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;

/**
 * Starts the game in MicroEmulator's headless phone as a fresh launch would (its own class loader,
 * so every start has new statics; record stores kept in files under user.home), then plays it
 * frame by frame with keys and soft keys. The test holds the canvas' lock, so the game's own loop
 * waits while the test steps it.
 */
public class Phone {
   public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
   private static Phone last;
   public Canvas game;
   private Image screen = Image.createImage(176, 176);

   /** Starts the game (ending the one before); a first run has no saved records. */
   public static Phone start(boolean firstRun) {
      if (last != null) {
         // Asks the running game to quit, then waits up to 5 s (250 × 20 ms) for its canvas to
         // leave the display.
         last.set("pendingExit", true);
         for (int wait = 0; wait < 250 && (current() == null || current() == last.game); wait++) {
            sleep(20);
         }
      }
      if (firstRun) {
         // Removes MicroEmulator's folder, and with it the saved record stores, so the game sees a
         // first run.
         delete(new File(System.getProperty("user.home"), ".microemulator"));
      }
      Headless.main(new String[]{"--rms", "file", "DCTable3DMIDlet"});
      Phone phone = new Phone();
      for (int wait = 0; phone.game == null && wait < 250; wait++) {
         // The old canvas may still be current for a moment, so only a different one counts.
         if (current() instanceof Canvas && (last == null || current() != last.game)) {
            phone.game = (Canvas) current();
         }
         sleep(20);
      }
      // Kept so the next start can end this game.
      return last = phone;
   }

   /** What the phone shows, or null between two MIDlets. */
   private static Object current() {
      org.microemu.MIDletAccess access = MIDletBridge.getMIDletAccess();
      return access == null || access.getDisplayAccess() == null ? null : access.getDisplayAccess().getCurrent();
   }

   private static void sleep(long ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
      }
   }

   private static void delete(File file) {
      // listFiles gives null for a plain file. Children are deleted first, because File.delete
      // fails on a non-empty directory.
      File[] files = file.listFiles();
      for (int i = 0; files != null && i < files.length; i++) {
         delete(files[i]);
      }
      file.delete();
   }

   /** Runs n frames of ms milliseconds. */
   public void frames(int n, int ms) {
      for (int i = 0; i < n; i++) {
         call("frame", ms);
      }
   }

   /** Draws the game and returns the colour of a pixel. */
   public int pixel(int x, int y) {
      ((boolean[]) get("DCTable3D.flags"))[3] = true;
      // Paints straight into a 176 × 176 off-screen image, not the emulator's display.
      call("paint", screen.getGraphics());
      int[] rgb = new int[1];
      screen.getRGB(rgb, 0, 1, x, y, 1, 1);
      // Drops the alpha byte.
      return rgb[0] & 0xffffff;
   }

   public void dump(String name) {
      try {
         pixel(0, 0);
         java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(176, 176, java.awt.image.BufferedImage.TYPE_INT_RGB);
         b.getGraphics().drawImage(((org.microemu.device.j2se.J2SEMutableImage) screen).getImage(), 0, 0, null);
         // /tmp/shots must already exist.
         javax.imageio.ImageIO.write(b, "png", new File("/tmp/shots/" + name + ".png"));
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /** Presses and releases a key (a key code such as Canvas.KEY_NUM5 or -1 ... for arrows), then runs a few frames. */
   public void key(int keyCode) {
      hold(keyCode);
      release(keyCode);
   }

   public void hold(int keyCode) {
      // Found on Canvas, but Method.invoke dispatches virtually, so the game's override runs.
      invoke(Canvas.class, "keyPressed", keyCode);
      frames(2, 40);
   }

   public void release(int keyCode) {
      invoke(Canvas.class, "keyReleased", keyCode);
      frames(2, 40);
   }

   /** The label on the left (0) or right (1) soft key, or null. */
   public String label(int slot) {
      Command command = softCommand(slot);
      return command == null ? null : command.getLabel();
   }

   /** Presses the left (0) or right (1) soft key. */
   public void soft(int slot) {
      ((CommandListener) game).commandAction(softCommand(slot), game);
      frames(2, 40);
   }

   private Command softCommand(int slot) {
      java.util.Vector buttons = DeviceFactory.getDevice().getSoftButtons();
      for (int i = 0; i < buttons.size(); i++) {
         SoftButton button = (SoftButton) buttons.elementAt(i);
         // The emulator names the left soft button SOFT1 and the right one SOFT2.
         if (button.getName().equals(slot == 0 ? "SOFT1" : "SOFT2")) {
            return button.getCommand();
         }
      }
      return null;
   }

   /** From a fresh start to the main menu: the language (first run only), sound off, the splash. */
   public void toMainMenu() {
      until("DCTable3D.state", 13, 3000);
      // The language list shows only on a first run.
      if (state() == 16) {
         key(FIRE);
      }
      soft(1);
      key(FIRE);
      key(FIRE);
      until("DCTable3D.state", 5, 10000);
   }

   /** From the main menu: Play, Quick match, Start. */
   public void startQuickMatch() {
      choose(0);
      choose(1);
      choose(0);
      startMatch(true);
   }

   /**
    * From the pre-race load: fire on the title box, then the countdown, after which the player
    * serves first or the opponent (the countdown otherwise draws the first server at random).
    */
   public void startMatch(boolean playerServes) {
      frames(5, 40);
      key(FIRE);
      ((boolean[]) get("DCTable3D.flags"))[0] = playerServes;
      // Set after fire on the title box, and read when the countdown picks the server.
      until("DCTable3D.state", playerServes ? 2 : 4, 6000);
   }

   /** Ends the match that is being played as an 11-0 win. */
   public void winMatch() {
      if (state() == 2) {
         key(FIRE);
      }
      until("DCTable3D.state", 4, 3000);
      // Makes the player's score 11 against the opponent's 0.
      ints("DCTable3D.counters")[15] = 11;
      until("DCTable3D.state", 5, 1000);
   }

   /** Moves down the list the given number of rows and chooses the row. */
   public void choose(int downs) {
      for (int i = 0; i < downs; i++) {
         key(DOWN);
      }
      key(FIRE);
   }

   public int state() {
      return num("DCTable3D.state");
   }

   public int menu() {
      return num("DCTable3D.mainMenuID");
   }

   /** Sets a field of the game canvas, or a static field of DCTable3D such as its random seed. */
   public void set(String name, Object value) {
      try {
         Field field = findField(game.getClass(), name);
         field.setAccessible(true);
         // A static field takes null as its target.
         field.set(java.lang.reflect.Modifier.isStatic(field.getModifiers()) ? null : game, value);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /** Runs frames until the game's state is the one given, for at most the given game time. */
   public void until(String field, int value, int ms) {
      // Stops silently at the limit; callers assert the state afterwards.
      for (int t = 0; t < ms && num(field) != value; t += 40) {
         frames(1, 40);
      }
   }

   /**
    * Reads a path of fields from a class of the game or from the canvas ("game"), such as
    * "DCTable3D.player.strength" or "game.menus.3.selectedIndex" (a number indexes an array).
    */
   public Object get(String path) {
      try {
         String[] parts = path.split("\\.");
         Object value = parts[0].equals("game") ? game : null;
         // Loads through the game's class loader, so the statics read belong to this start.
         Class<?> type = value != null ? game.getClass() : game.getClass().getClassLoader().loadClass(parts[0]);
         for (int i = 1; i < parts.length; i++) {
            if (Character.isDigit(parts[i].charAt(0))) {
               value = java.lang.reflect.Array.get(value, Integer.parseInt(parts[i]));
            } else {
               Field field = findField(type, parts[i]);
               field.setAccessible(true);
               value = field.get(value);
            }
            // A null partway along makes the next step of the path fail.
            type = value == null ? null : value.getClass();
         }
         return value;
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   public int num(String path) {
      // Unboxing throws on a null or non-Integer value.
      return (Integer) get(path);
   }

   public int[] ints(String path) {
      return (int[]) get(path);
   }

   private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
      // getDeclaredField sees one class only, so superclasses are searched too.
      for (Class<?> c = type; c != null; c = c.getSuperclass()) {
         try {
            return c.getDeclaredField(name);
         } catch (NoSuchFieldException e) {
         }
      }
      throw new NoSuchFieldException(name);
   }

   public Object call(String method, Object... args) {
      return invoke(game.getClass(), method, args);
   }

   private Object invoke(Class<?> type, String name, Object... args) {
      try {
         for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
               // Matches by name and argument count only; the first such method wins.
               if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                  m.setAccessible(true);
                  return m.invoke(game, args);
               }
            }
         }
         throw new NoSuchMethodException(name);
      } catch (java.lang.reflect.InvocationTargetException e) {
         // Rethrows the game's own exception rather than the reflection wrapper.
         throw new RuntimeException(e.getCause());
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }
}
