package javax.microedition.a;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.TimeUnit;

import javax.microedition.PortRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(PortRunner.class)
public class PlayerTest {
   @Before
   public void media() {
      ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
   }

   @Test
   public void stateIs400OnlyWhilePlaying() throws Exception {
      d_2 player = new d_2(new byte[16]);
      player.a();
      assertEquals(300, player.e());
      player.a(1);
      player.b();
      assertEquals(400, player.e());
      ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
      assertEquals(300, player.e());
      player.b();
      player.c();
      assertEquals(300, player.e());
      player.d();
      assertEquals(0, player.e());
   }

   @Test
   public void loopCountMinusOneKeepsPlaying() throws Exception {
      d_2 player = new d_2(new byte[16]);
      player.a(-1);
      player.b();
      ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
      assertEquals(400, player.e());
      player.d();
   }
}
