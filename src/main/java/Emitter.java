import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Emitter extends ParticleBase {
    public int spawnInterval;
    public int spawnCounter;
    public int type;
    public int flashLevel;

    public Emitter() {
        initFields();
    }

    private void initFields() {
        particles = new Vector<>();
        proto = new Particle();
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
     * The prototype keeps the base angle read before configure and setOrigin run, so its velocity
     * and acceleration use the earlier angle.
     */
    public final void reset() {
        particles.removeAllElements();
        int a = baseAngle;
        force = 0;
        angle = -120;
        configure(0, 45, GameCanvas.randomRange(8, 12), 1, 0, 2);
        setOrigin(0, 0, 90);
        resetCounters();
        sp = proto.sprite;
        proto.looping = true;
        proto.setVelocity(96, a);
        proto.setAcceleration(4, a);
        proto.setDrag(0);
        proto.setColor(0xFF00, 4);
        proto.setAnimation(animIndex, true);
    }

    public final void spawnParticle() {
        Particle p = getAnimatedParticle();
        ParticleBase.flushLayer();

        int a = GameCanvas.randomRange(0, 360);
        GameCanvas.randomRange(-emitRadius, emitRadius);
        int px = proto.getX();
        int py = proto.getY();
        maxParticles = 5;
        p.sprite = sp;
        p.setColor(16711680, 1);
        p.setAnimation(animIndex, true);

        if (type == 1) {
            p.setPosition(px, proto.getY());
            p.setVelocity(0, a);
            p.setAcceleration(0, a);
        } else {
            if (sp == null) {
            }

            p.setPosition(px, py);
            p.setVelocity(0, a);
            p.setAcceleration(0, a);
        }

        p.setDrag(0);
        p.setLimits(spawnCounter, spawnInterval);
        p.setState(2);
        particles.addElement(p);
    }

    public final void start() {
        if (proto != null && !proto.isAlive()) {
            super.start();
        }
    }

    /**
     * Force pushes the prototype along angle only on axes where it already moves or accelerates;
     * speeds carry four fraction bits, hence the shift by 4.
     */
    public final void updateParticles() {
        if (force == 0) {
            return;
        }

        if (proto.getSpeedX() != 0 || proto.getAccelX() != 0) {
            proto.addSpeedX(force * GraphicsUtil.cos(angle) / 100);
        }

        if (proto.getSpeedY() != 0 || proto.getAccelY() != 0) {
            proto.addSpeedY(-force * GraphicsUtil.sin(angle) / 100);
        }

        proto.translate(proto.getSpeedX() >> 4, proto.getSpeedY() >> 4);
    }

    public final void drawEffects(Graphics g) {
        Painter.begin(g);
        proto.step();

        Painter.begin(g);

        // flashLevel climbs to 15 while life exceeds the limit, then falls and stops at -1.
        if (type == 1) {
            if (proto.getLife() > proto.getLimit()) {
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
                // State 6 particles fade by life times 100 passed to scaleColor.
                g.setColor(GraphicsUtil.scaleColor(p.color, p.getLife() * 100));
            } else {
                g.setColor(p.color);
            }
        } else {
            if (p.sprite != null) {
                Painter.begin(g);
                p.setAnimation(animIndex, false);
                p.draw(g, itsX, itsY, false, false);
            }
        }
    }
}
