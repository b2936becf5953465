/*
 * Implements MIDP record stores on SQLite: each store name opens or creates an app database with
 * one records table holding an autoincrement id and a blob. A static map caches open stores, so
 * every open of a name returns the same object until closeRecordStore removes it and closes its
 * database. The record methods run plain queries against that database.
 */
package javax.microedition.rms;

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
public final class RecordStore {
   /**
    * Open and close lock on this map; the record methods don't.
    */
   private static final Map<String, RecordStore> stores = new HashMap<>();
   private final String name;
   private final SQLiteDatabase database;

   private RecordStore(String name) {
      this.name = name;
      this.database = CwaActivity.getInstance().openOrCreateDatabase(name, 0, null);
      // IF NOT EXISTS keeps the existing records when a database is reopened, and AUTOINCREMENT
      // keeps ids of removed rows from being handed out again.
      this.database.execSQL("CREATE TABLE IF NOT EXISTS records (id INTEGER PRIMARY KEY AUTOINCREMENT, data BLOB)");
   }

   /**
    * Opens the store, creating it when missing; an open store is handed out again.
    */
   public static RecordStore openRecordStore(String name) throws RecordStoreException {
      synchronized(stores) {
         RecordStore store = stores.get(name);
         if(store == null) {
            store = new RecordStore(name);
            stores.put(name, store);
         }

         return store;
      }
   }

   public void closeRecordStore() throws RecordStoreException {
      synchronized(stores) {
         stores.remove(this.name);
         this.database.close();
      }
   }

   public int getNumRecords() throws RecordStoreException {
      Cursor cursor = this.database.rawQuery("SELECT COUNT(*) FROM records", null);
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
   public int addRecord(byte[] data, int len) throws RecordStoreException {
      ContentValues values = new ContentValues();
      // Copies only data[0..len), so a 100-byte buffer with len 12 stores 12 bytes; a len beyond
      // the buffer pads with zero bytes.
      values.put("data", Arrays.copyOf(data, len));
      // insertOrThrow returns the new row id, here narrowed to int, and throws on failure instead
      // of returning -1.
      return (int)this.database.insertOrThrow("records", null, values);
   }

   public byte[] getRecord(int id) throws RecordStoreException {
      Cursor cursor = this.database.rawQuery("SELECT data FROM records WHERE id = ?", new String[]{String.valueOf(id)});
      try {
         if(!cursor.moveToFirst()) {
            throw new InvalidRecordIDException("no record " + id);
         }

         return cursor.getBlob(0);
      } finally {
         cursor.close();
      }
   }

   public void setRecord(int id, byte[] data, int len) throws RecordStoreException {
      ContentValues values = new ContentValues();
      values.put("data", Arrays.copyOf(data, len));
      // update returns the number of rows changed, so 0 means no record has this id.
      if(this.database.update("records", values, "id = ?", new String[]{String.valueOf(id)}) == 0) {
         throw new InvalidRecordIDException("no record " + id);
      }
   }
}
