package logic;

import android.superpay.GameScreen;

import javax.microedition.lcdui.h;

import ui.ProgressWidget;

/**
 * The opening screen (screen 100): the screen filled with the first colour, then the second, for
 * FRAMES frames in all; then it tells its listener, once, that it is done.
 */
public final class Logo extends ProgressWidget {
	private static final int FRAMES = 30;

	GameScreen game;
	private final int[] colors;
	private int frame;

	public Logo(GameScreen game, int[] colors) {
		this.game = game;
		this.colors = colors;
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
	protected void paintCanvas(h g) {
		g.a(colors[frame * colors.length / FRAMES < colors.length ? frame * colors.length / FRAMES : colors.length - 1]);
		g.d(0, 0, 640, 360);
	}

	@Override
	protected void onKey(int keyCode) {
	}

	@Override
	protected boolean update() {
		if (++frame == FRAMES && listener != null)
			listener.onComplete();
		return true;
	}

	@Override
	public void onFinished() {
	}
}
