/*
 * Drives a particle effect from a template Particle: reset configures the base emitter and the
 * template's motion and look, spawnParticle copies the template's position and sprite into a
 * pooled particle and appends it to particles, updateParticles pushes the template along angle by
 * force, and drawEffects steps the template each frame. A type of 1 switches drawing to
 * colour-only handling and a flash level that follows the template's life; other types draw each
 * particle's sprite.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Emitter extends ParticleBase {
    /**
     * Handed to every spawned particle as its life through setLimits and returned by getCount;
     * reset sets it to 10.
     */
    public int spawnInterval;
    public int spawnCounter;
    public int type;
    /**
     * Only changed for type 1, where it stays between -1 and 15.
     */
    public int flashLevel;

    public Emitter() {
        // particles and template must exist before reset runs, since reset clears the vector and
        // configures the template.
        initFields();
    }

    private void initFields() {
        particles = new Vector<>();
        template = new Particle();
        reset();
    }

    private void resetCounters() {
        spawnInterval = 10;
        spawnCounter = 0;
    }

    public final int getCount() {
        return spawnInterval;
    }

    /**
     * The prototype keeps the base angle read before configure and setRange run, so its velocity
     * and acceleration use the earlier angle.
     */
    public final void reset() {
        particles.removeAllElements();
        int a = baseAngle;
        // With force 0, updateParticles returns at once until force is set again.
        force = 0;
        angle = -120;
        configure(0, 45, GameCanvas.randomRange(8, 12), 1, 0, 2);
        setRange(0, 0, 90);
        resetCounters();
        // Spawned particles take this sprite, so it is captured from the template here.
        subtype = template.sprite;
        template.looping = true;
        template.setVelocity(96, a);
        template.setAcceleration(4, a);
        template.setDrag(0);
        // setAnimation runs after this and, when the template has a sprite, zeroes the slot that
        // holds this size, so the size of 4 only lasts for a sprite-less template.
        template.setColor(0xFF00, 4);
        template.setAnimation(animIndex, true);
    }

    public final void spawnParticle() {
        Particle p = acquire();
        ParticleBase.beforeEmit();

        int a = GameCanvas.randomRange(0, 360);
        GameCanvas.randomRange(-emitRadius, emitRadius);
        int px = template.getX();
        int py = template.getY();
        maxParticles = 5;
        p.sprite = subtype;
        p.setColor(0xFF0000, 1);
        p.setAnimation(animIndex, true);

        if (type == 1) {
            p.setPosition(px, template.getY());
            // With a magnitude of 0 both speed components come out 0 whatever the random angle,
            // and Particle.step leaves an axis alone while its speed and acceleration are both 0,
            // so the particle stays where it was placed.
            p.setVelocity(0, a);
            p.setAcceleration(0, a);
        } else {
            p.setPosition(px, py);
            p.setVelocity(0, a);
            p.setAcceleration(0, a);
        }

        p.setDrag(0);
        // limit comes from spawnCounter and life from spawnInterval; with the reset values that is
        // limit 0 and life 10.
        p.setLimits(spawnCounter, spawnInterval);
        // drawParticle only treats a particle differently once its state is 6.
        p.setState(2);
        particles.addElement(p);
    }

    public final void start() {
        // Only starts when the template is looping with positive life, the one case where isAlive
        // returns false.
        if (template != null && !template.isAlive()) {
            super.start();
        }
    }

    public final void updateParticles() {
        if (force == 0) {
            return;
        }

        // Only an axis that is already moving or accelerating gets the push, so a resting axis
        // stays at rest.
        if (template.getSpeedX() != 0 || template.getAccelX() != 0) {
            template.addSpeedX(force * GraphicsUtil.cos(angle) / 100);
        }

        if (template.getSpeedY() != 0 || template.getAccelY() != 0) {
            template.addSpeedY(-force * GraphicsUtil.sin(angle) / 100);
        }

        // Speeds are in sixteenths of a pixel: a speed of 32 moves 2 pixels, and -20 moves -2
        // because the shift rounds toward negative infinity.
        template.translate(template.getSpeedX() >> 4, template.getSpeedY() >> 4);
    }

    public final void drawEffects(Graphics g) {
        Painter.begin(g);
        template.step();

        Painter.begin(g);

        if (type == 1) {
            // Example: starting at 14, two frames with life above limit give 15 and then 15 again;
            // once life is at or below the limit the level drops by one per frame until it stays
            // at -1.
            if (template.getLife() > template.getLimit()) {
                flashLevel++;
                if (flashLevel > 15) {
                    flashLevel = 15;
                }
            } else {
                flashLevel--;
                if (flashLevel < 0) {
                    flashLevel = -1;
                }
            }
        }
    }

    public final void drawParticle(Graphics g, Particle p, int itsX, int itsY) {
        if (type == 1) {
            Painter.begin(g);
            if (p.getState() == 6) {
                // In state 6 the colour goes through GraphicsUtil.scaleColor with life times 100,
                // so a life of 3 passes 300.
                g.setColor(GraphicsUtil.scaleColor(p.color, p.getLife() * 100));
            } else {
                g.setColor(p.color);
            }
        } else {
            if (p.sprite != null) {
                Painter.begin(g);
                // restart false keeps the current frame progress unless animIndex differs from the
                // stored animation.
                p.setAnimation(animIndex, false);
                p.draw(g, itsX, itsY, false, false);
            }
        }
    }
}
