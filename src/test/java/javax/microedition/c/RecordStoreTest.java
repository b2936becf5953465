package javax.microedition.c;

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
      b_2 store = b_2.a("ids");
      assertEquals(0, store.b());
      assertEquals(1, store.a(new byte[4], 4));
      assertEquals(2, store.a(new byte[4], 4));
      assertEquals(3, store.a(new byte[4], 4));
      assertEquals(3, store.b());
      store.a();
   }

   @Test
   public void recordsAreCopiesAndUpdatesKeepOnlyLenBytes() throws Exception {
      b_2 store = b_2.a("copies");
      byte[] data = {1, 2, 3};
      int id = store.a(data, 3);
      data[0] = 9;
      byte[] read = store.a(id);
      assertArrayEquals(new byte[]{1, 2, 3}, read);
      read[1] = 9;
      assertArrayEquals(new byte[]{1, 2, 3}, store.a(id));
      store.a(id, new byte[]{7, 8, 9}, 2);
      assertArrayEquals(new byte[]{7, 8}, store.a(id));
      try {
         store.a(id + 1);
         fail();
      } catch (a_2 expected) {
      }
      try {
         store.a(id + 1, data, 3);
         fail();
      } catch (a_2 expected) {
      }
      store.a();
   }

   @Test
   public void reopenedStoreKeepsRecordsUntilItsDatabaseIsDeleted() throws Exception {
      b_2 store = b_2.a("sword3");
      store.a(new byte[]{5}, 1);
      store.a();
      store = b_2.a("sword3");
      assertEquals(1, store.b());
      assertArrayEquals(new byte[]{5}, store.a(1));
      store.a();
      assertTrue(CwaActivity.b().deleteDatabase("sword3"));
      store = b_2.a("sword3");
      assertEquals(0, store.b());
      assertEquals(1, store.a(new byte[]{6}, 1));
      store.a();
   }
}
