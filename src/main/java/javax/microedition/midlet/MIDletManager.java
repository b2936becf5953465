/*
 * Reads the jar manifest and starts the application's MIDlet, as a process-wide singleton. start()
 * parses each "key: value" line: MIDlet-n entries go into a name-to-class map and everything else
 * into properties. At end of stream, start() creates the single listed class by reflection.
 * pause() and resume() toggle a paused flag around the current Display. destroy() marks the MIDlet
 * destroyed and empties both maps, and getMIDlet() returns null until start() has created one.
 */
package javax.microedition.midlet;

import android.util.Log;

import com.resource.io.ResourceLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Display;

public final class MIDletManager {
   private static MIDletManager instance;
   private MIDlet midlet;
   private String className;
   private boolean instantiate = true;
   private boolean paused = false;
   private boolean destroyed = true;
   /**
    * Insertion order is kept, so values() lists the MIDlets in manifest order; a repeated name
    * overwrites its earlier class.
    */
   private Map midlets = new LinkedHashMap();
   private Map properties = new LinkedHashMap();

   private MIDletManager() {
   }

   /**
    * Creates the shared instance on first call; later calls return the same one.
    */
   public static final MIDletManager getInstance() {
      if(instance == null) {
         instance = new MIDletManager();
      }

      return instance;
   }

   /**
    * MIDlet-n entries go into midlets as name to class, other "key: value" lines into properties. A class is
    * instantiated only when exactly one MIDlet is listed.
    */
   public final void start() {
      try {
         // Any IOException, including one from a missing manifest, is printed and ends the parse,
         // keeping whatever entries were read before it.
         InputStream stream = ResourceLoader.openStream("META-INF/MANIFEST.MF");
         BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

         while(true) {
            String line = reader.readLine();
            if(line == null) {
               if(this.midlets.isEmpty()) {
                  Log.e("MIDletManager", "midlet not found");
                  return;
               }

               // With several MIDlets none is chosen, and midlet stays null.
               if(this.midlets.size() == 1) {
                  // values().toArray()[0] takes the only entry. className is set even when
                  // instantiate is false or the reflection below fails.
                  this.className = (String)this.midlets.values().toArray()[0];
                  if(this.instantiate) {
                     try {
                        // Class.forName plus newInstance needs an accessible no-argument
                        // constructor on the named subclass; any failure is only printed.
                        this.midlet = (MIDlet)Class.forName(this.className).newInstance();
                        // Cleared only after instantiation succeeds; on failure midlet stays null and
                        // destroyed stays true.
                        this.destroyed = false;
                     } catch (Exception ex) {
                        ex.printStackTrace();
                     }
                  }
               }

               return;
            }

            line.trim();
            // 58 is ':'; lines without one are ignored.
            int colon = line.indexOf(58);
            // The line is split at the first colon only, so in "Key: a:b" the value is "a:b".
            if(colon >= 0) {
               String key = line.substring(0, colon).trim();
               String value = line.substring(colon + 1).trim();
               // "MIDlet-<n>: name, icon, class" entries map the MIDlet name to its class
               if(Pattern.compile("\\bMIDlet-\\d").matcher(line).find()) {
                  // 44 is ','. The name is before the first comma and the class after the last, so
                  // the middle field is dropped.
                  int firstComma = value.indexOf(44);
                  int lastComma = value.lastIndexOf(44);
                  // Both indices come from the same string, so they are non-negative exactly when
                  // the value has a comma. With one comma the two coincide, so "Game, pkg.Main"
                  // gives name Game and class pkg.Main.
                  if(firstComma >= 0 && lastComma >= 0) {
                     String name = value.substring(0, firstComma).trim();
                     String className = value.substring(lastComma + 1).trim();
                     this.midlets.put(name, className);
                     continue;
                  }

                  // A MIDlet-n line without a comma is logged and dropped; it is not stored as a
                  // property.
                  Log.e("MIDletManager", "midlet not found");
                  continue;
               }

               this.properties.put(key, value);
            }
         }
      } catch (IOException ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Only the maps are cleared; midlet and className keep their values.
    */
   public final void destroy() {
      // destroyed becomes true here, and apart from this it changes only when a successful start()
      // clears it.
      if(this.midlet != null && !this.destroyed) {
         this.destroyed = true;
      }

      this.properties.clear();
      this.midlets.clear();
   }

   public final void pause() {
      // paused makes repeated calls no-ops until resume() clears it.
      if(this.midlet != null && !this.paused) {
         this.paused = true;
         Display.getCurrent().pause();
      }

   }

   public final void resume() {
      // Acts only while paused is set, so it pairs with one earlier pause().
      if(this.midlet != null && this.paused) {
         this.paused = false;
         Display.getCurrent();
      }

   }

   public final MIDlet getMIDlet() {
      return this.midlet;
   }
}
