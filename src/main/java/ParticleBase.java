import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A particle system: a template particle that marks where it emits, the particles in flight and
 * the settings both subclasses configure in reset. update ages, moves and retires particles;
 * draw hands each to the subclass's drawParticle.
 */
public abstract class ParticleBase {
	public Vector particles;
	public Particle template;
	public Painter subtype;
	public int force;
	public int angle;
	public int baseAngle;
	public int spread;
	public int emitRadius;
	public int rate;
	public int animIndex;
	public int mode;
	/**
	 * Cap on particles in flight; acquire evicts past it.
	 */
	public int maxParticles = 32;
	public boolean running;

	public abstract void reset();

	public abstract void drawParticle(Graphics g, Particle p, int x, int y);

	public final void configure(int baseAngle, int spread, int emitRadius, int rate, int animIndex, int mode) {
		this.baseAngle = baseAngle;
		this.spread = spread;
		this.emitRadius = emitRadius;
		this.rate = rate;
		this.animIndex = animIndex;
		this.mode = mode;
	}

	/**
	 * Places the template and sets the angle it emits along.
	 */
	public final void setRange(int x, int y, int angle) {
		template.setPosition(x, y);
		baseAngle = angle;
	}

	/**
	 * A new particle that loops as the template does; when the system is full its oldest particle
	 * makes room.
	 */
	public final Particle acquire() {
		if (particles.size() >= maxParticles) {
			// Drops the element at index 0 to make room. The new particle is not added here.
			particles.removeElementAt(0);
		}
		Particle p = new Particle();
		p.looping = template.looping;
		return p;
	}

	/**
	 * Drops the systems in RingBuffer that have stopped and have no particle left, freeing their
	 * slots before a new particle goes out.
	 */
	public static void beforeEmit() {
		// Does nothing until RingBuffer.list is set.
		for (int i = 0; RingBuffer.list != null && i < RingBuffer.list.length; i++) {
			ParticleBase s = RingBuffer.list[i];
			// A system still running, or with particles left, keeps its slot.
			if (s != null && !s.running && s.particles.isEmpty()) {
				RingBuffer.list[i] = null;
			}
		}
	}

	public void start() {
		running = true;
	}

	/**
	 * Each particle loses a tick of life and moves. A new particle (state 7) is shown from its
	 * first step; in its last two ticks it fades (state 6). It is spent at no life, or when it no
	 * longer loops. The system stops when nothing is left.
	 */
	public void update() {
		// Walks backwards, so removing at i never skips the next particle.
		for (int i = particles.size() - 1; i >= 0; i--) {
			Particle p = (Particle) particles.elementAt(i);
			p.tickLife();
			p.step();
			// A new particle leaves state 7 on its first update. The fade check does not run that
			// update, so it is shown even with little life.
			if (p.getState() == 7) {
				p.setState(2);
			} else if (p.getLife() <= 2) {
				p.setState(6);
			}
			// A particle that does not loop lasts a single update.
			if (p.getLife() <= 0 || !p.looping) {
				particles.removeElementAt(i);
			}
		}
		if (particles.isEmpty()) {
			// Only a stopped, empty system can be freed by beforeEmit.
			running = false;
		}
	}

	public final void draw(Graphics g, int camX, int camY) {
		for (int i = 0; i < particles.size(); i++) {
			drawParticle(g, (Particle) particles.elementAt(i), camX, camY);
		}
	}
}
