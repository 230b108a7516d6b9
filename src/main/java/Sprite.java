// Sprite: plays a Font's animations with their step timings; frames are blank, so nothing is painted.
public final class Sprite {
    public Font source;
    public boolean visible;
    public int repeat;
    public boolean playedThrough;
    public int animationStep;
    /**
     * Starts at -1 so the constructor's setAnimation(0) counts as a change and resets the step
     * state.
     */
    private int animation = -1;
    /**
     * Ticks spent on the current step; the step ends when this reaches source.animTicks for the
     * animation.
     */
    private int tick;

    public Sprite(Font source) {
        this.source = source;
        setAnimation(0);
    }

    // Restarts only on a change, since callers set the idle animation every tick
    public final void setAnimation(int animation) {
        if (animation != this.animation) {
            this.animation = animation;
            animationStep = 0;
            tick = 0;
            playedThrough = false;
        }
    }

    public final void setPosition(int x, int y) {
    }

    // One tick, visible or not; every animation loops and sets playedThrough once it has played through
    public final void draw(int dx, int dy, int flags, boolean advance) {
        if (!advance) {
            return;
        }
        // With no source, or an index past source.animSteps, every advancing call just sets
        // playedThrough.
        if (source == null || animation >= source.animSteps.length) {
            playedThrough = true;
        } else if (++tick >= source.animTicks[animation]) {
            tick = 0;
            // For example, with 3 steps of 2 ticks each, the 6th advancing call wraps the step to
            // 0 and sets playedThrough, which stays set until the animation changes.
            if (++animationStep >= source.animSteps[animation]) {
                animationStep = 0;
                playedThrough = true;
            }
        }
    }
}
