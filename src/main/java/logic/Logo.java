/*
 * Shows a timed run of solid colours. update counts frames, paintCanvas maps the count to a
 * colour, and computeState ends any staged load at once.
 */
package logic;

import android.superpay.GameScreen;

import javax.microedition.lcdui.Graphics;

import ui.ProgressWidget;

/**
 * The opening screen (screen 100): the screen filled with the first colour, then the second, for
 * FRAMES frames in all; then it tells its listener, once, that it is done.
 */
public final class Logo extends ProgressWidget {
	private static final int FRAMES = 30;

	private final int[] colors;
	private int frame;

	public Logo(GameScreen game, int[] colors, int width, int height) {
		this.colors = colors;
		this.screenWidth = width;
		this.screenHeight = height;
	}

	@Override
	public void init() {
		frame = 0;
	}

	@Override
	public int computeState(int progress) {
		return -2;
	}

	@Override
	protected void paintCanvas(Graphics g) {
		// With two colours, frames 0 to 14 give index 0 and frames 15 to 29 give index 1. Math.min
		// keeps every later frame on the last colour.
		g.setColor(colors[Math.min(frame * colors.length / FRAMES, colors.length - 1)]);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	@Override
	protected void onKey(int keyCode) {
	}

	@Override
	protected boolean update() {
		// frame only grows until init resets it, so the listener fires once.
		if (++frame == FRAMES && listener != null)
			listener.onComplete();
		return true;
	}

	@Override
	public void onFinished() {
	}
}
