/*
 * Holds one particle's numbers in a short array of fourteen slots: life 0, position 1 and 2, speed
 * 3 and 4, acceleration 5 and 6, state 7, limit 8, animation 9, frame 10, frame cursor or size 11,
 * frame ticks 12 and drag 13. step folds acceleration and drag into speed, moves by speed in
 * sixteenths of a pixel and then advances the sprite animation; draw paints either the current
 * sprite frame or a square of colour. Apart from the colour, values are kept as short, so anything
 * outside the short range wraps.
 */
import javax.microedition.lcdui.Graphics;

public final class Particle {
    public boolean looping = false;
    public int color;
    /**
     * The array is sized when each particle is built, so changing this later affects only
     * particles created afterwards.
     */
    public static byte stateSize = 14;
    private short[] state = new short[stateSize];
    public Painter sprite = null;
    public boolean animationDone = false;
    public Actor parent;

    public final void setPosition(int x, int y) {
        state[1] = (short) x;
        state[2] = (short) y;
    }

    public final void translate(int dx, int dy) {
        // Compound assignment narrows back to short, so a sum past 32767 wraps to a negative
        // value.
        state[1] += dx;
        state[2] += dy;
    }

    public final int getX() {
        return state[1];
    }

    public final int getY() {
        return state[2];
    }

    public final void setVelocity(int s, int a) {
        // The product is divided by 100 before narrowing, so a speed of 96 with a cosine term of
        // 50 gives 48; y is negated so a positive sine lowers y.
        state[3] = (short) (s * GraphicsUtil.cos(a) / 100);
        state[4] = (short) (-s * GraphicsUtil.sin(a) / 100);
    }

    public final void setAcceleration(int a, int ang) {
        state[5] = (short) (a * GraphicsUtil.cos(ang) / 100);
        state[6] = (short) (-a * GraphicsUtil.sin(ang) / 100);
    }

    public final int getAccelX() {
        return state[5];
    }

    public final int getAccelY() {
        return state[6];
    }

    public final void setDrag(int resistance) {
        state[13] = (short) resistance;
    }

    /**
     * The first argument goes to the limit slot and the second to the life slot.
     */
    public final void setLimits(int limit, int life) {
        state[8] = (short) limit;
        state[0] = (short) life;
    }

    public final int getLimit() {
        return state[8];
    }

    public final int getLife() {
        return state[0];
    }

    public final int getSpeedX() {
        return state[3];
    }

    public final int getSpeedY() {
        return state[4];
    }

    public final void addSpeedX(int dx) {
        state[3] += dx;
    }

    public final void addSpeedY(int dy) {
        state[4] += dy;
    }

    public final void setState(int particleState) {
        state[7] = (short) particleState;
    }

    public final int getState() {
        return state[7];
    }

    public final void setColor(int rgb, int size) {
        color = rgb;
        // The same slot is the frame cursor, so a particle with a sprite loses this size on its
        // next setAnimation restart.
        state[11] = (short) size;
    }

    public final int getFrame() {
        return state[10];
    }

    public final void setAnimation(int anAnimation, boolean restart) {
        if (sprite == null) {
            return;
        }

        // Without restart, asking for the current animation again keeps its frame progress.
        if (restart || state[9] != anAnimation) {
            state[9] = (short) anAnimation;
            state[11] = 0;
            state[10] = (short) sprite.frameAt(state[9], 0);
            state[12] = 0;
            animationDone = false;
        }
    }

    public final boolean isAlive() {
        // Returns false only for a looping particle whose life is still positive; a non-looping
        // one, or one whose life is at or below 0, counts as alive.
        if (state[0] > 0 && looping) {
            return false;
        }
        return true;
    }

    public final boolean hasLifeLeft() {
        // Strict comparison: life 3 with limit 3 gives false.
        if (state[0] < state[8]) {
            return true;
        }
        return false;
    }

    public final void clearLife() {
        state[0] = 0;
        looping = false;
    }

    public final void tickLife() {
        // There is no floor, so life keeps counting below zero while the world runs.
        if (!GameCanvas.worldPaused) {
            state[0]--;
        }
    }

    private void advanceFrame() {
        if (sprite == null) {
            return;
        }

        // Ticks count up to the current frame's duration; with a duration of 3 the frame changes
        // on every third call.
        state[12]++;
        if (state[12] < sprite.frameDuration(state[9], state[11])) {
            return;
        }

        state[11]++;

        // Passing the last frame wraps the cursor to 0 and raises animationDone, which
        // setAnimation clears on a restart.
        if (state[11] >= sprite.frameCount(state[9])) {
            state[11] = 0;
            animationDone = true;
        }

        state[10] = (short) sprite.frameAt(state[9], state[11]);
        state[12] = 0;
    }

    public final void step() {
        // Drag is subtracted rather than applied toward zero; with speed 16, no acceleration and
        // drag 2 the speed goes 14, 12 and so on to 0, after which the axis is no longer updated.
        if (state[3] != 0 || state[5] != 0) {
            state[3] += state[5] - state[13];
        }

        if (state[4] != 0 || state[6] != 0) {
            state[4] += state[6] - state[13];
        }

        // Shifting rounds toward negative infinity: speed 24 moves 1 pixel, -24 moves -2.
        state[1] += state[3] >> 4;
        state[2] += state[4] >> 4;
        advanceFrame();
    }

    public final void draw(Graphics g, int offX, int offY, boolean flipH, boolean flipV) {
        if (this.sprite == null) {
            g.setColor(color);
            // state[11] is the side of the square, and offX and offY are subtracted from the
            // stored position.
            g.fillRect(state[1] - offX, state[2] - offY, state[11], state[11]);
            return;
        }

        sprite.draw(g, state[1] - offX, state[2] - offY, flipH, flipV, state[10], true);
    }
}
