/*
 * Holds only a visibility flag. The music state itself is game.sound_on, which draw reads and
 * toggleSound flips.
 */
package logic;

import android.superpay.GameScreen;

import javax.microedition.lcdui.Graphics;

/**
 * The settings page of the system menu (tab 1 row 2): music on or off. GameScreen draws it over the
 * current screen and hands it the keys while it shows. Left, right or confirm switch the music,
 * the right soft key closes the page.
 */
public final class Options {
	public boolean visible;

	GameScreen game;

	public Options(GameScreen game) {
		this.game = game;
	}

	public void show(boolean on) {
		visible = on;
	}

	public void draw(Graphics g) {
		game.drawPanel(200, 130, 240, 100);
		g.setColor(0xffffc5);
		g.drawString("\u97f3\u4e50\uff1a" + (game.sound_on ? "\u5f00" : "\u5173"), 320, 170, 17);
		game.drawPopup(g);
	}

	public void keyPressed(int key) {
		// The soft key is tested first, so it always closes the page and never toggles the music.
		if (key == GameScreen.KEY_SOFT2) {
			show(false);
		} else if (key == GameScreen.KEY_LEFT || key == GameScreen.KEY_RIGHT || game.isFirePressed()) {
			toggleSound();
		}
	}

	/** Music on or off; also the map's sound button (touch code 88). */
	public void toggleSound() {
		game.sound_on = !game.sound_on;
		// Turning the music on replays the track held in game.cwaSound. Turning it off stops all
		// sound.
		if (game.sound_on)
			game.playMusic(game.cwaSound.track);
		else
			game.soundStop();
	}
}
