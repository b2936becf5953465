package javax.microedition.c;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.CwaActivity;

/**
 * A record store, kept in the SQLite database of the same name. Records are numbered from 1 in the
 * order they are added.
 */
public final class b_2 {
   private static final Map<String, b_2> a = new HashMap<>();
   private final String b;
   private final SQLiteDatabase c;

   private b_2(String name) {
      this.b = name;
      this.c = CwaActivity.b().openOrCreateDatabase(name, 0, null);
      this.c.execSQL("CREATE TABLE IF NOT EXISTS records (id INTEGER PRIMARY KEY AUTOINCREMENT, data BLOB)");
   }

   /**
    * Opens the store, creating it when missing; an open store is handed out again.
    */
   public static b_2 a(String name) throws c_2 {
      synchronized(a) {
         b_2 store = a.get(name);
         if(store == null) {
            store = new b_2(name);
            a.put(name, store);
         }

         return store;
      }
   }

   public void a() throws c_2 {
      synchronized(a) {
         a.remove(this.b);
         this.c.close();
      }
   }

   public int b() throws c_2 {
      Cursor cursor = this.c.rawQuery("SELECT COUNT(*) FROM records", null);
      try {
         cursor.moveToFirst();
         return cursor.getInt(0);
      } finally {
         cursor.close();
      }
   }

   /**
    * Adds the first len bytes as a new record and returns its id.
    */
   public int a(byte[] data, int len) throws c_2 {
      ContentValues values = new ContentValues();
      values.put("data", Arrays.copyOf(data, len));
      return (int)this.c.insertOrThrow("records", null, values);
   }

   public byte[] a(int id) throws c_2 {
      Cursor cursor = this.c.rawQuery("SELECT data FROM records WHERE id = ?", new String[]{String.valueOf(id)});
      try {
         if(!cursor.moveToFirst()) {
            throw new a_2("no record " + id);
         }

         return cursor.getBlob(0);
      } finally {
         cursor.close();
      }
   }

   public void a(int id, byte[] data, int len) throws c_2 {
      ContentValues values = new ContentValues();
      values.put("data", Arrays.copyOf(data, len));
      if(this.c.update("records", values, "id = ?", new String[]{String.valueOf(id)}) == 0) {
         throw new a_2("no record " + id);
      }
   }
}
