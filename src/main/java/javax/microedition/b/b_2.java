package javax.microedition.b;

import android.util.Log;

import com.resource.io.ResourceLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.microedition.lcdui.f;

public final class b_2 {
   private static b_2 a;
   private a_2 b;
   private String f_2;
   private boolean c = true;
   private boolean d = false;
   private boolean e = true;
   private Map g = new LinkedHashMap();
   private Map h = new LinkedHashMap();

   private b_2() {
   }

   /**
    * Creates the shared instance on first call; later calls return the same one.
    */
   public static final b_2 a() {
      if(a == null) {
         a = new b_2();
      }

      return a;
   }

   /**
    * MIDlet-n entries go into g as name to class, other "key: value" lines into h. A class is
    * instantiated only when exactly one MIDlet is listed.
    */
   public final void b() {
      try {
         InputStream stream = ResourceLoader.openStream("META-INF/MANIFEST.MF");
         BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

         while(true) {
            String line = reader.readLine();
            if(line == null) {
               if(this.g.isEmpty()) {
                  Log.e("MIDletManager", "midlet not found");
                  return;
               }

               // With several MIDlets none is chosen, and b stays null.
               if(this.g.size() == 1) {
                  this.f_2 = (String)this.g.values().toArray()[0];
                  if(this.c) {
                     try {
                        this.b = (a_2)Class.forName(this.f_2).newInstance();
                        // Cleared only after instantiation succeeds; on failure b stays null and e
                        // stays true.
                        this.e = false;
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
            if(colon >= 0) {
               String key = line.substring(0, colon).trim();
               String value = line.substring(colon + 1).trim();
               // "MIDlet-<n>: name, icon, class" entries map the MIDlet name to its class
               if(Pattern.compile("\\bMIDlet-\\d").matcher(line).find()) {
                  // 44 is ','. The name is before the first comma and the class after the last, so
                  // the middle field is dropped.
                  int firstComma = value.indexOf(44);
                  int lastComma = value.lastIndexOf(44);
                  if(firstComma >= 0 && lastComma >= 0) {
                     String name = value.substring(0, firstComma).trim();
                     String className = value.substring(lastComma + 1).trim();
                     this.g.put(name, className);
                     continue;
                  }

                  Log.e("MIDletManager", "midlet not found");
                  continue;
               }

               this.h.put(key, value);
            }
         }
      } catch (IOException ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Only the maps are cleared; b and f_2 keep their values.
    */
   public final void c() {
      if(this.b != null && !this.e) {
         this.e = true;
      }

      this.h.clear();
      this.g.clear();
   }

   public final void d() {
      // d makes repeated calls no-ops until e() clears it.
      if(this.b != null && !this.d) {
         this.d = true;
         f.b().b();
      }

   }

   public final void e() {
      // Acts only while d is set, so it pairs with one earlier d().
      if(this.b != null && this.d) {
         this.d = false;
         f.b();
      }

   }

   public final a_2 f() {
      return this.b;
   }
}
