package app.matrix;

// Sprite animation state machine (set, track, frame, ticks, position, direction).
public class AnimationPlayer {
    public byte phase = -1;

    // Current animation sequence index.
    public short track = 0;

    // Current frame index within the sequence.
    public short frame = -1;

    public short set = 0;

    // Sprite offset coordinates.
    public short offsetX = 0;

    public short offsetY = 0;

    public byte direction = 0;

    // Ticks left on the current frame.
    public short frameTicks = -1;

    // Ticks left in the whole track.
    public short remainingTicks = 0;

    // Restarts the given track from its first frame.
    public void setTrack(int index) {
        track = (short) index;
        remainingTicks = 0;
        frame = 0;
        frameTicks = GameData.animData[set][track][frame * 2 + 1];
    }

    // Sets set, track, direction and offset, then loads the track.
    public void init(int set, int trackIndex, int newDirection, int x, int y) {

        offsetX = (short) x;
        offsetY = (short) y;
        track = (short) trackIndex;
        this.set = (short) set;
        direction = (byte) newDirection;
        loadTrack(trackIndex);

    }

    public final void step() {
        if (frameTicks <= 0) {
            frame++;
            // Past the last pair: restart through the overridable setTrack; the wrap tick still
            // spends a frame tick but not a remainingTicks tick.
            if (frame >= GameData.animData[set][track].length / 2) {
                setTrack(track);
                frameTicks--;
                return;
            }
            frameTicks = GameData.animData[set][track][frame * 2 + 1];
        }
        frameTicks--;
        remainingTicks--;
    }

    public final boolean isFinished(int ticks) {
        return remainingTicks <= ticks;
    }

    // Loads a track, sums its durations and resets animation state.
    public void loadTrack(int index) {
        track = (short) index;
        frame = 0;
        phase = 0;
        remainingTicks = 0;
        // Sums every duration; e.g. a track {3,4,7,2} gives remainingTicks 6.
        for (int i = GameData.animData[set][track].length / 2 - 1; i >= 0; i--) {
            remainingTicks += GameData.animData[set][track][i * 2 + 1];
        }
        frameTicks = GameData.animData[set][track][frame * 2 + 1];

    }

}
