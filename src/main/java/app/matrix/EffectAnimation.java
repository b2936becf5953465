/*
 * Overrides the end-of-track restart: rewinds to frame zero, sets phase 2 and keeps
 * remainingTicks.
 */
package app.matrix;

public final class EffectAnimation extends AnimationPlayer {
    /** 1 once the effect has begun. */
    public byte started;

    @Override
	public final void setTrack(int index) {
		phase = 2;
		frame = 0;
		frameTicks = GameData.animData[set][track][frame * 2 + 1];
	}
}
