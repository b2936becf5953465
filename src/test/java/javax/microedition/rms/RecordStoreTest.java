/*
 * Checks RecordStore on the Android host. Record ids count up from 1. Records are copied both in
 * and out. setRecord keeps only len bytes. An id that was never added throws
 * InvalidRecordIDException. A store's records outlive closing until the app database with the
 * store's name is deleted. Each test creates the CwaActivity first, and each uses a store name of
 * its own.
 */
package javax.microedition.rms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.PortRunner;
import javax.microedition.lcdui.CwaActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(PortRunner.class)
public class RecordStoreTest {
   @Before
   public void start() {
      Robolectric.buildActivity(CwaActivity.class).create();
   }

   @Test
   public void idsStartAtOneAndFollowEachOther() throws Exception {
      RecordStore store = RecordStore.openRecordStore("ids");
      assertEquals(0, store.getNumRecords());
      assertEquals(1, store.addRecord(new byte[4], 4));
      assertEquals(2, store.addRecord(new byte[4], 4));
      assertEquals(3, store.addRecord(new byte[4], 4));
      assertEquals(3, store.getNumRecords());
      store.closeRecordStore();
   }

   @Test
   public void recordsAreCopiesAndUpdatesKeepOnlyLenBytes() throws Exception {
      RecordStore store = RecordStore.openRecordStore("copies");
      byte[] data = {1, 2, 3};
      int id = store.addRecord(data, 3);
      // Changing the caller's array after addRecord must leave the stored record as it was.
      data[0] = 9;
      byte[] read = store.getRecord(id);
      assertArrayEquals(new byte[]{1, 2, 3}, read);
      // Changing an array that getRecord returned must not reach the store either.
      read[1] = 9;
      assertArrayEquals(new byte[]{1, 2, 3}, store.getRecord(id));
      // len 2 stores {7, 8} and drops the 9.
      store.setRecord(id, new byte[]{7, 8, 9}, 2);
      assertArrayEquals(new byte[]{7, 8}, store.getRecord(id));
      try {
         // id+1 was never added, so both reading and writing it must throw.
         store.getRecord(id + 1);
         fail();
      } catch (InvalidRecordIDException expected) {
      }
      try {
         store.setRecord(id + 1, data, 3);
         fail();
      } catch (InvalidRecordIDException expected) {
      }
      store.closeRecordStore();
   }

   @Test
   public void reopenedStoreKeepsRecordsUntilItsDatabaseIsDeleted() throws Exception {
      RecordStore store = RecordStore.openRecordStore("sword3");
      store.addRecord(new byte[]{5}, 1);
      store.closeRecordStore();
      store = RecordStore.openRecordStore("sword3");
      assertEquals(1, store.getNumRecords());
      assertArrayEquals(new byte[]{5}, store.getRecord(1));
      store.closeRecordStore();
      // The store lives in the app database that has its name; deleteDatabase returns true only
      // because that database exists.
      assertTrue(CwaActivity.getInstance().deleteDatabase("sword3"));
      store = RecordStore.openRecordStore("sword3");
      assertEquals(0, store.getNumRecords());
      // After the deletion, record ids start again at 1.
      assertEquals(1, store.addRecord(new byte[]{6}, 1));
      store.closeRecordStore();
   }
}
