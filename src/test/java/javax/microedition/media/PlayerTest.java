/*
 * Checks the MIDP state codes that Player reports: 300 when prefetched or stopped, 400 while it
 * plays and 0 once closed. Playback is timed by Robolectric's shadow media player, whose provider
 * gives every source a length of 1000 ms. Idling the main looper moves playback time forward, so a
 * test can play a track to its end.
 */
package javax.microedition.media;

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
      // Sixteen zero bytes are enough as data, because the provider answers any source.
      Player player = new Player(new byte[16]);
      player.prefetch();
      assertEquals(300, player.getState());
      player.setLoopCount(1);
      player.start();
      assertEquals(400, player.getState());
      // 1500 ms passes the single 1000 ms play, so the player has ended on its own and reports 300
      // again.
      ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
      assertEquals(300, player.getState());
      player.start();
      player.stop();
      assertEquals(300, player.getState());
      player.close();
      assertEquals(0, player.getState());
   }

   @Test
   public void loopCountMinusOneKeepsPlaying() throws Exception {
      Player player = new Player(new byte[16]);
      player.setLoopCount(-1);
      player.start();
      // With a loop count of -1, 2500 ms (two and a half plays) still leaves it playing.
      ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
      assertEquals(400, player.getState());
      player.close();
   }
}
