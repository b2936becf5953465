/*
 * Keeps the typed digits in one buffer, which draw shows inside a framed panel. keyPressed is the
 * only method that edits the buffer.
 */
package logic;

import android.superpay.GameScreen;

import javax.microedition.lcdui.Graphics;

/**
 * The cheat panel (秘籍) on the map: '*' shows and hides it once it is enabled, and while it shows
 * it takes every key. GameScreen hands it every key pressed, but no key sequence and no cheat is
 * defined, so nothing enables it and what is typed into it changes nothing.
 */
public final class MiJi {
	public boolean enabled;
	/** 1 while the panel shows. */
	public byte visible;
	/** The key GameScreen hands every screen. */
	public int keyCode = -128;

	GameScreen game;
	/** Digits typed into the panel. */
	private final StringBuffer typed = new StringBuffer();

	public MiJi(GameScreen game) {
		this.game = game;
	}

	/** No key sequence is defined: nothing is kept. */
	public void saveKeyCode(int key) {
	}

	public void draw(Graphics g) {
		game.drawPanel(170, 120, 300, 120);
		g.setColor(0xffffc5);
		g.drawString("\u79d8\u7c4d", 320, 140, 17);
		g.drawString(typed.toString(), 320, 180, 17);
	}

	/** Digits are typed, the right soft key clears the line. */
	public void keyPressed(int key) {
		// 48 to 57 are the character codes of '0' to '9'. Digits past 16 are dropped, and any
		// other key except the soft key leaves the line as it is.
		if (key >= 48 && key <= 57 && typed.length() < 16)
			typed.append((char) key);
		else if (key == GameScreen.KEY_SOFT2)
			typed.setLength(0);
	}
}
