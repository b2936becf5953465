/*
 * Runs the title screen as a staged load followed by a small menu loop. computeState loads the
 * cover and then the entries. paintCanvas draws the cover with the chosen entry, and onKey moves
 * the choice or acts on it. Choosing help sets menu_state to 1, and from then on paintCanvas hands
 * each frame to paint until the right soft key or fire goes back. The wrapped help lines are
 * static, so every instance shares them.
 */
package logic;

import android.superpay.GameScreen;
import app.matrix.GameData;

import javax.microedition.lcdui.Graphics;

import ui.ProgressWidget;

/**
 * The title menu (screen 101) and the game help. The cover is frame 0 of UI sheet 95; the entries
 * are the lines of the text resource "menu", one shown at a time between left and right arrows
 * (the touch zones of GameScreen's button set 3): new game, continue, help, more games. The help is
 * the text resource "help", scrolling up by itself; the system menu shows it too (state 98), with
 * GameScreen.helpMode 1 so that only the text is drawn over its own page.
 */
public final class EncounterScreen extends ProgressWidget {
	/** Help text wrapped to the page; null until it is next drawn. */
	private static StringBuffer[] helpLines;

	/** Pixels the help text has scrolled up. */
	public int scroll;

	GameScreen game;
	private String[] entries;
	private int selected;
	/** 0 while the entries show, 1 on the help page. */
	public byte menu_state;

	public EncounterScreen(GameScreen game) {
		this.game = game;
	}

	/** The help text is wrapped again the next time it is drawn. */
	public static void resetText() {
		helpLines = null;
	}

	/** "More games": the carrier's game page. */
	public void openMoreGames() {
		game.MoreGame_dialog();
	}

	/** The help text between y 40 and 320, one pixel higher each frame, starting over at its end. */
	public void paint(Graphics g) {
		// With helpMode 0 this page owns the screen, so it clears and frames it before the text is
		// drawn.
		if (game.helpMode == 0) {
			GameScreen.clearScreen(g, 0x231103);
			game.drawPanel(2, 2, 636, 356);
			UiDraw.drawStyledString(1, "\u6e38\u620f\u5e2e\u52a9", 320, 5, 17);
			game.drawPopup(g);
		}
		// Each resource line is wrapped to 600 pixels and the pieces are appended in order. A null
		// resource leaves an empty list, which draws nothing.
		if (helpLines == null) {
			String[] text = UiDraw.loadTextLines("help");
			StringBuffer[] lines = new StringBuffer[0];
			for (int k = 0; text != null && k < text.length; k++) {
				StringBuffer[] part = UiDraw.splitText(text[k], 600);
				StringBuffer[] joined = new StringBuffer[lines.length + part.length];
				System.arraycopy(lines, 0, joined, 0, lines.length);
				System.arraycopy(part, 0, joined, lines.length, part.length);
				lines = joined;
			}
			helpLines = lines;
		}
		// Lines start at y 320 and are 18 pixels apart. With 10 lines the limit is 460. At scroll
		// 461 the last line is at 320 - 461 + 162 = 21, above the clip top of 40, so the text
		// starts again from the bottom.
		if (scroll > helpLines.length * 18 + 280)
			scroll = 0;
		g.setClip(0, 40, 640, 280);
		g.setColor(0xffffc5);
		for (int k = 0; k < helpLines.length; k++)
			g.drawString(helpLines[k].toString(), 20, 320 - scroll + k * 18, 20);
		// Restores the full screen so later drawing is not cut to the text band.
		g.setClip(0, 0, 640, 360);
		scroll++;
	}

	/** The cover: UI sheets 95 and 97. */
	public void createFengmianData() {
		UiDraw.loadUiAnimation(95);
		UiDraw.loadUiAnimation(97);
	}

	/** The entries, from the first, and the title music. */
	public void goMain_menu() {
		entries = UiDraw.loadTextLines("menu");
		selected = 0;
		menu_state = 0;
		game.playMusic(3);
	}

	@Override
	public void init() {
	}

	/** Staged as the title's loading: the cover at step 5, the entries and music at step 13. */
	@Override
	public int computeState(int progress) {
		if (progress == 5)
			createFengmianData();
		else if (progress == 13)
			goMain_menu();
		// 3 would hold the progress and -2 end it.
		return 0;
	}

	@Override
	protected void paintCanvas(Graphics g) {
		if (menu_state == 1) {
			paint(g);
			return;
		}
		GameScreen.clearScreen(g, 0);
		// The cover is loaded only at progress 5 and the entries at 13, so earlier frames show
		// black or the cover alone.
		if (GameData.spriteCache[95] != null)
			GameScreen.drawSprite(g, 95, 0, 320, 180, 0);
		if (entries == null || entries.length == 0)
			return;
		g.setColor(0xffffc5);
		g.drawString("<", 425, 320, 17);
		g.drawString(entries[selected], 480, 320, 17);
		g.drawString(">", 545, 320, 17);
	}

	@Override
	protected void onKey(int keyCode) {
		// Keys do nothing until the entries have loaded. Setting keyCode to -128 marks this key as
		// handled.
		if (keyCode == -128 || entries == null || entries.length == 0)
			return;
		this.keyCode = -128;
		if (menu_state == 1) {
			if (keyCode == GameScreen.KEY_SOFT2 || game.isFirePressed())
				menu_state = 0;
		} else if (keyCode == GameScreen.KEY_LEFT) {
			// Adding the length first keeps the remainder non-negative. With four entries, left
			// from 0 gives (0 + 3) % 4 = 3.
			selected = (selected + entries.length - 1) % entries.length;
		} else if (keyCode == GameScreen.KEY_RIGHT) {
			selected = (selected + 1) % entries.length;
		} else if (game.isFirePressed()) {
			switch (selected) {
			case 0:
				game.goLoading(1);
				break;
			case 1:
				game.goLoading(0);
				break;
			case 2:
				resetText();
				scroll = 0;
				game.helpMode = 0;
				menu_state = 1;
				break;
			default:
				openMoreGames();
				break;
			}
		}
	}

	@Override
	protected boolean update() {
		return true;
	}

	@Override
	public void onFinished() {
	}
}
