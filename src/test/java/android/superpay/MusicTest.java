/*
 * Checks music through game.cwaSound. playing(track) means that track is selected and its player
 * is in Player.STARTED (400), while 300 (PREFETCHED) is read as stopped. Every media file gets a
 * 600 s length so the shadowed MediaPlayer can start playback. Tests begin at the title and drive
 * the map, the menu, taps and the activity life cycle, stepping frames because playback changes
 * only land on later frames.
 */
package android.superpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;

import javax.microedition.PortRunner;

import logic.UiDraw;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

/** Music through BackgroundMusic and the port's Player: title, map regions, sound button, options, pause. */
@RunWith(PortRunner.class)
public class MusicTest {
   private GameScreen game;

   @Before
   public void launch() throws Exception {
      ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
      game = GameHost.title();
   }

   private boolean playing(int track) {
      return game.cwaSound.track == track && game.cwaSound.player != null && game.cwaSound.player.getState() == 400;
   }

   private void newGame() throws Exception {
      GameHost.newGame(game);
   }

   /** The title's track goes on on map 74; there the sound button (touch set 0) switches it. */
   @Test
   public void theTitleTrackPlaysAndTheSoundButtonSwitchesIt() throws Exception {
      assertTrue(GameHost.until(() -> playing(3)));
      newGame();
      // (630, 10) hits the sound button at the top right of the 640×360 screen; a second tap turns
      // sound back on.
      GameHost.tap(game, 630, 10);
      assertFalse(game.sound_on);
      GameHost.frames(3);
      assertEquals(300, game.cwaSound.player.getState());
      GameHost.tap(game, 630, 10);
      assertTrue(GameHost.until(() -> playing(3)));
   }

   /** Map 74 lies in region 3 (the title's track goes on); map 75 in region 0, gongting_0. */
   @Test
   public void eachMapPlaysItsRegionTrack() throws Exception {
      newGame();
      assertTrue(playing(3));
      game.scene.teleport(75, 5, 9, 1);
      assertTrue(GameHost.until(() -> playing(0)));
   }

   /** Tracks 1 and 2 have no name: they stop what played, print no error, and the next named track plays. */
   @Test
   public void anUnnamedTrackStaysSilentWithoutAnError() throws Exception {
      newGame();
      PrintStream err = System.err;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      // System.err is captured and restored in finally, so a failing call can't leave it
      // redirected for later tests.
      System.setErr(new PrintStream(printed));
      try {
         game.playMusic(1);
         GameHost.frames(3);
      } finally {
         System.setErr(err);
      }
      assertEquals("", printed.toString());
      assertEquals(1, game.cwaSound.track);
      // Track 1 becomes current with no player at all.
      assertNull(game.cwaSound.player);
      game.playMusic(3);
      assertTrue(GameHost.until(() -> playing(3)));
   }

   /** The system menu stops the music, the options page switches it, leaving the menu resumes it. */
   @Test
   public void theMenuStopsTheMusicAndTheOptionsPageSwitchesIt() throws Exception {
      newGame();
      GameHost.press(game, -6);
      assertEquals(GameScreen.M_SUB_MENU, game.game_state);
      assertEquals(300, game.cwaSound.player.getState());
      GameHost.frames(25);
      // Setting the cursor to tab 1, row 2 directly avoids key navigation, so -6 then opens the
      // options there.
      UiDraw.cursorX = 1;
      UiDraw.cursorY = 2;
      GameHost.press(game, -6);
      assertTrue(game.options.visible);
      GameHost.press(game, -5);
      assertFalse(game.sound_on);
      GameHost.press(game, -4);
      assertTrue(game.sound_on);
      GameHost.press(game, -7);
      assertFalse(game.options.visible);
      assertEquals(99, game.state);
      assertEquals(GameScreen.M_SUB_MENU, game.game_state);
      // A second -7 leaves the menu, and until waits for GAME_RUN with track 3 playing again.
      GameHost.press(game, -7);
      assertTrue(GameHost.until(() -> game.game_state == GameScreen.GAME_RUN && playing(3)));
   }

   /** Pausing stops the music; it comes back only 5 s (the game's clock) after the key that resumes the game. */
   @Test
   public void musicResumesFiveSecondsAfterTheGameGoesOn() throws Exception {
      newGame();
      GameHost.activity.pause();
      GameHost.frames(2);
      assertEquals(300, game.cwaSound.player.getState());
      GameHost.activity.resume();
      // Ten seconds on the shadow clock while paused don't restart the music: the 5 s count starts
      // at the key, not at resume.
      ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
      GameHost.frames(2);
      assertEquals(300, game.cwaSound.player.getState());
      GameHost.press(game, -7);
      // At 4.9 s after the key the music is still stopped; 0.2 s more, 5.1 s in all, passes the 5
      // s mark and track 3 plays.
      ShadowSystemClock.advanceBy(Duration.ofMillis(4900));
      GameHost.frames(3);
      assertEquals(300, game.cwaSound.player.getState());
      ShadowSystemClock.advanceBy(Duration.ofMillis(200));
      GameHost.frames(3);
      assertTrue(playing(3));
   }
}
