import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game's device layer: screen, texts, resources, soft keys, sound and saved records. Resource id
 * N is the class-path file "/r/N", images "/r/N.png" and sounds "/r/N.wav". The texts of slot n are
 * "/r/text" + n + ".txt": a first line with the slot's name, then one "id=text" line per text.
 */
public class DeviceBridge {
   static BaseCanvas canvas;
   static Display display;
   private static Hashtable texts = null;
   private static Hashtable labels = new Hashtable();
   private static Command[] shown = new Command[2];
   private static int[] shownIds = new int[2];
   private static boolean soundOn = false;
   private static Player player;
   private static Hashtable optional = new Hashtable();

   public static int getWidth() {
      return canvas.getWidth();
   }

   public static int getHeight() {
      return canvas.getHeight();
   }

   public static void refresh() {
      canvas.repaint();
      canvas.serviceRepaints();
   }

   /**
    * Returns the lines of text file n, or null when there is none.
    */
   private static String[] readLines(int n) {
      InputStream in = DeviceBridge.class.getResourceAsStream("/r/text" + n + ".txt");
      if (in == null) {
         // A missing file returns null, which also ends the slot scan in getSlotNames.
         return null;
      }

      StringBuffer text = new StringBuffer();

      try {
         InputStreamReader reader = new InputStreamReader(in, "UTF-8");
         int c;
         while((c = reader.read()) != -1) {
            // Dropping carriage returns makes files with CRLF line ends split the same as LF ones.
            if (c != '\r') {
               text.append((char)c);
            }
         }

         reader.close();
      } catch (IOException e) {
      }

      String all = text.toString();
      // There is one more line than there are newlines, so a trailing newline leaves an empty last
      // line.
      int count = 1;
      for(int i = all.indexOf('\n'); i != -1; i = all.indexOf('\n', i + 1)) {
         ++count;
      }

      String[] lines = new String[count];
      int start = 0;
      for(int line = 0; line < count; ++line) {
         int end = all.indexOf('\n', start);
         if (end == -1) {
            end = all.length();
         }

         lines[line] = all.substring(start, end);
         start = end + 1;
      }

      return lines;
   }

   public static String getText(int id) {
      if (texts == null) {
         // Slot 0 is loaded on first use; an id with no line gives null.
         setSlot(0);
      }

      return (String)texts.get(new Integer(id));
   }

   /**
    * Replaces each "%s" in text with the next argument.
    */
   public static String format(String text, String[] args) {
      StringBuffer result = new StringBuffer();
      int start = 0;

      // Extra arguments are ignored and extra "%s" left as they are; "%s of %s" with "1" and "3"
      // gives "1 of 3".
      for(int arg = 0; arg < args.length; ++arg) {
         int at = text.indexOf("%s", start);
         if (at == -1) {
            break;
         }

         result.append(text.substring(start, at)).append(args[arg]);
         start = at + 2;
      }

      return result.append(text.substring(start)).toString();
   }

   public static String[][] getSlotNames() {
      Vector names = new Vector();
      String[] lines;
      // Slots are numbered from 0 with no gaps; the first missing file ends the list.
      while((lines = readLines(names.size())) != null) {
         names.addElement(new String[]{lines[0]});
      }

      String[][] result = new String[names.size()][];
      names.copyInto(result);
      return result;
   }

   /**
    * Makes slot n's texts the active ones. A slot with no text file leaves the texts as they are.
    */
   public static void setSlot(int n) {
      String[] lines = readLines(n);
      if (lines == null) {
         return;
      }

      texts = new Hashtable();
      for(int line = 1; line < lines.length; ++line) {
         int at = lines[line].indexOf('=');
         // Lines without '=' or starting with it are skipped; the part before '=' must be a
         // decimal number.
         if (at > 0) {
            texts.put(Integer.valueOf(lines[line].substring(0, at)), lines[line].substring(at + 1));
         }
      }
   }

   public static int randomSlot() {
      // Needs at least one text file, since nextInt requires a positive bound.
      return new Random().nextInt(getSlotNames().length);
   }

   public static Image loadImage(int id) {
      try {
         // createImage throws IOException for a missing file, which gives null here.
         return Image.createImage("/r/" + id + ".png");
      } catch (IOException e) {
         return null;
      }
   }

   public static DataInputStream openStream(int id) {
      InputStream in = DeviceBridge.class.getResourceAsStream("/r/" + id);
      if (in == null) {
         return null;
      }

      return new DataInputStream(in);
   }

   /**
    * Optional resources switch optional parts on; this build ships none of them. Each is looked up
    * once, since the game asks for them every frame.
    */
   public static Object getResource(int id) {
      Object[] found = (Object[])optional.get(new Integer(id));
      if (found == null) {
         // Wrapped in an array so that a missing resource, a null stream, is remembered too; a
         // Hashtable cannot hold null values.
         found = new Object[]{openStream(id)};
         optional.put(new Integer(id), found);
      }

      return found[0];
   }

   public static void registerCommand(int id, int textId, Image image, int type) {
      // The label is the text in the slot active now; changing slot later does not relabel.
      labels.put(new Integer(id), getText(textId));
   }

   /**
    * Shows command id on soft key slot 0 (left) or 1 (right). MicroEmulator's phone puts BACK
    * commands on the left soft key and OK commands on the right one. A slot that is taken already
    * passes the command to the other soft key, so two commands asked for the same slot are both
    * shown.
    */
   public static void setAction(int id, int slot) {
      if (shown[slot] != null) {
         slot = 1 - slot;
      }

      // Slot 0 is a BACK command and slot 1 an OK command.
      shown[slot] = new Command((String)labels.get(new Integer(id)), slot == 0 ? Command.BACK : Command.OK, 1);
      shownIds[slot] = id;
      canvas.addCommand(shown[slot]);
   }

   static int commandId(Command command) {
      // Any command not shown on slot 0 is taken as slot 1's.
      return command == shown[0] ? shownIds[0] : shownIds[1];
   }

   public static void flush() {
      for(int slot = 0; slot < 2; ++slot) {
         if (shown[slot] != null) {
            canvas.removeCommand(shown[slot]);
            // Cleared so that the next setAction finds the slot free.
            shown[slot] = null;
         }
      }
   }

   /**
    * Takes the race's pause soft key off before the pause menu puts up its own.
    */
   public static void resetCursor() {
      flush();
   }

   public static boolean isSoundOn() {
      return soundOn;
   }

   public static void setSoundOn(boolean on) {
      soundOn = on;
   }

   /**
    * Plays sound id while sound is on, in place of what was playing; loops -1 repeats it.
    */
   public static void playEffect(int id, int loops) {
      if (!soundOn) {
         return;
      }

      // Only one sound plays at a time.
      stopSound();

      try {
         player = Manager.createPlayer(DeviceBridge.class.getResourceAsStream("/r/" + id + ".wav"), "audio/x-wav");
         player.setLoopCount(loops);
         player.start();
      } catch (Exception e) {
         // Any failure to play just leaves silence.
         player = null;
      }
   }

   /**
    * Stops what is playing.
    */
   public static void stopSound() {
      if (player != null) {
         player.close();
         player = null;
      }
   }

   /**
    * The hit feedback: a vibration of 100 ms for each unit of vibrate.
    */
   public static void setFeedback(int light, int vibrate) {
      // vibrate 0 asks Display for no vibration.
      display.vibrate(100 * vibrate);
   }

   public static void writeRecord(String name, byte[] data) {
      try {
         RecordStore store = RecordStore.openRecordStore(name, true);
         // Each store holds one record, id 1: the first write adds it and later ones overwrite it.
         if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }

         store.closeRecordStore();
      } catch (RecordStoreException e) {
      }
   }

   /**
    * Returns the saved record, or null when there is none.
    */
   public static byte[] readRecord(String name) {
      try {
         // false does not create the store; a missing store throws RecordStoreNotFoundException, a
         // RecordStoreException, so this returns null.
         RecordStore store = RecordStore.openRecordStore(name, false);
         byte[] data = store.getRecord(1);
         store.closeRecordStore();
         return data;
      } catch (RecordStoreException e) {
         return null;
      }
   }
}
