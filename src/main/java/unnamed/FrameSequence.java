/*
 * Steps through a list of frame ids, one tick per advance call, holding each frame for its own
 * duration and exposing its id and offset pair. The constructor calls reset, so a sequence always
 * starts at frame zero with that frame's timer loaded. Without looping, it stops on the last frame
 * and reports finished once that frame's timer runs out.
 */
package unnamed;

public final class FrameSequence {
    private byte[]   frameIds;
    private int[]    frameDurations;
    private int[][]  frameOffsets;
    private boolean  loop;
    public int       frameIndex;
    private int      frameTimer;

    /**
     * A null frames array gives one frame of duration zero, so isFinished is true at once.
     */
    public FrameSequence(byte[] frames, boolean loop, int[] frameDurations, int[][] offsets) {
        frameIndex = 0;
        frameTimer = 0;
        if (frames == null) {
            frameIds = new byte[1];
            this.loop = false;
            this.frameDurations = new int[1];
            frameOffsets = new int[1][2];
        } else {
            frameIds = frames;
            this.loop = loop;
            this.frameDurations = frameDurations;
            if (offsets == null) {
                frameOffsets = new int[frames.length][2];
            } else {
                frameOffsets = offsets;
            }
        }
        reset();
    }

    public FrameSequence() {
        this(null, false, null, null);
    }

    public final int currentFrame() {
        return frameIds[frameIndex];
    }

    public final int[] currentOffset() {
        return frameOffsets[frameIndex];
    }

    public final boolean isFinished() {
        return (frameTimer <= 0) && (frameIndex >= frameIds.length - 1);
    }

    /**
     * With durations {2,3} and no loop, two calls move to frame 1 with timer 3. Three more leave
     * it there, finished. A zero duration stalls here.
     */
    public final void advance() {
        if (frameTimer > 0) {
            frameTimer--;
            if (frameTimer == 0 && (frameIndex < frameIds.length - 1 || loop)) {
                frameIndex = (frameIndex + 1) % frameIds.length;
                frameTimer = frameDurations[frameIndex];
            }
        }
    }

    public final void reset() {
        frameIndex = 0;
        frameTimer = frameDurations[frameIndex];
    }

    public final void dispose() {
        frameIds = null;
        frameDurations = null;
        frameOffsets = null;
    }

    public static final void disposeAll(FrameSequence[] sequences) {
        for (int i = 0; i < sequences.length; i++) {
            if (sequences[i] != null) {
                sequences[i].dispose();
                sequences[i] = null;
            }
        }
    }

    /**
     * Shares the same arrays but restarts at frame zero.
     */
    public final FrameSequence copy() {
        return new FrameSequence(frameIds, loop, frameDurations, frameOffsets);
    }
}
