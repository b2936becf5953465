/*
 * Builds on GameHost. The constructor gives every media file a 600 s length, confirms through the
 * title until the game runs, and the helpers wrap press so that an open message box or tip never
 * swallows the intended key. Every loop is bounded (9, 30, 5 or 4 tries), so a state that is never
 * reached fails an assertion rather than hanging.
 */
package android.superpay;

import static org.junit.Assert.assertTrue;

import logic.UiDraw;

import org.robolectric.shadows.ShadowMediaPlayer;

/** A new game on the map, and keys pressed as the player does, for the system menu's tests. */
final class MenuPlayer {
   final GameScreen game;

   MenuPlayer() throws InterruptedException {
      // MediaInfo gets a duration of 600000 ms and no preparation delay, so every source the game
      // opens can be prepared by the shadow MediaPlayer.
      ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
      game = GameHost.title();
      for(int k = 0; k < 60 && game.game_state == GameScreen.M_MAIN_MENU; k++)
         GameHost.press(game, -5);
      assertTrue(GameHost.until(() -> game.game_state == GameScreen.GAME_RUN && game.scene.state3 == 0));
      GameHost.frames(40);
   }

   /** Keys as the player presses them; a message or tip on screen is closed first. */
   void keys(int... codes) throws InterruptedException {
      for(int code : codes) {
         for(int k = 0; k < 9 && (game.say_c > 0 || game.popTrip > 0); k++)
            GameHost.press(game, -5);
         GameHost.press(game, code);
      }
   }

   /** The left soft key on the map; the menu loads for 20 frames. */
   void openMenu() throws InterruptedException {
      for(int k = 0; k < 30 && game.state != 99; k++)
         keys(-6);
      assertTrue(GameHost.until(() -> game.state == 99 && game.petMenu.keyCode == -128));
      GameHost.frames(25);
   }

   /** On the system menu: the tab, then the row. */
   void choose(int tab, int row) throws InterruptedException {
      // choose relies on -4 stepping UiDraw.cursorX and -2 stepping cursorY, with at most 5 and 4
      // presses.
      for(int k = 0; k < 5 && UiDraw.cursorX != tab; k++)
         keys(-4);
      for(int k = 0; k < 4 && UiDraw.cursorY != row; k++)
         keys(-2);
   }

   /** Talks to the neighbour on that side (the merchant left of the start, the lord right of it). */
   void talk(int side) throws InterruptedException {
      GameHost.frames(15);
      for(int k = 0; k < 5 && game.scene.facing != -side; k++)
         keys(side);
      GameHost.frames(10);
      for(int k = 0; k < 9 && (game.say_c > 0 || game.popTrip > 0); k++)
         GameHost.press(game, -5);
      // Fire is held for two frames here, not one; the helper then confirms pages while pageIndex
      // stays non-negative.
      game.keyPressed(-5);
      GameHost.frames(2);
      game.keyReleased(-5);
      assertTrue(GameHost.until(() -> UiDraw.pageIndex >= 0));
      for(int k = 0; k < 9 && UiDraw.pageIndex >= 0; k++)
         keys(-5);
      GameHost.frames(10);
   }
}
