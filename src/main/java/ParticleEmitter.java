/*
 * A particle emitter on top of ParticleBase. reset clears the particle list and reapplies fixed
 * settings. emit takes a pooled particle, gives it a colour from the direction sector and a frame
 * from its sprite's typeId, and appends it. drawParticle draws sprite particles as animation
 * frames, and others as a line from the template's position.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ParticleEmitter extends ParticleBase {

	public int getLifeTime() 
	{
		return lifeTime;
	}
	
	public void paintAll(Graphics g) 
	{
		
	}

	public void start()
	{
		
	}
		
	public void stop() 	
	{
		
	}
	
	public void resume() 
	{
		
	}
	
	/**
	 * The constructor calls this through initFields, so particles and template must be created
	 * before it runs.
	 */
	public void reset() {
		particles.removeAllElements();
		force = 0;
		angle = -120;
		configure(20, 30, 3, 1, 0, 0);
		setRange(32, 16, 90);
		setDefaults();
		subtype = template.sprite;
		mode = 1;
		template.looping = true;
	}

	private void setDefaults()
	{
		lifeTime = 60;
		spawnRate = 3;		
	}

	public ParticleEmitter() {
		initFields();
	}

	private void initFields() {
		particles = new Vector();
		template = new Particle();
		reset();
	}

	/**
	 * Splits the angle in degrees into eight sectors, where the diagonal bands 4 to 7 are checked
	 * first and the axis bands 0 to 3 take their inclusive edges. Angles outside 0 to 360 return
	 * fallback.
	 */
	private static int directionIndex(int angle, int fallback) 
	{
		// For example, 45 gives 4, 60 gives 0, 30 gives 3, and 400 gives fallback.
		if (angle > 30 && angle < 60)
			return 4;
		if (angle > 120 && angle < 150)
			return 5;
		if (angle > 210 && angle < 240)
			return 6;
		if (angle > 300 && angle < 330)
			return 7;
		if (angle >= 60 && angle <= 120)
			return 0;
		if (angle >= 240 && angle <= 300)
			return 1;
		if (angle >= 150 && angle <= 210)
			return 2;
		if ((angle >= 0 && angle <= 30) || (angle >= 330 && angle <= 360))
			return 3;
		else
			return fallback;
	}

	public void emit(Actor source, int posX, int posY, int dir, int speed, int index, Painter skin) 
	{
		// The particle is acquired before beforeEmit is called. Speed is shifted left 4 before it
		// is used as the velocity.
		Particle pixel = acquire();
		ParticleBase.beforeEmit();
		int velocity = speed << 4;
		pixel.parent = source;
		if(skin == null)
			pixel.sprite = subtype;
		else			
			pixel.sprite = skin;
		// The colour index comes from the direction sector, with the caller's index as the
		// fallback for angles outside 0 to 360.
		pixel.setColor(directionIndex(dir, index), 1);
		if(pixel.sprite != null)
			index = pickFrame(pixel);
		pixel.setAnimation(index, true);
		// With no emitter subtype, the particle starts at rest. Otherwise it moves at the scaled
		// speed along dir.
		if(subtype == null)
		{
			pixel.setPosition(posX, posY);
			pixel.setVelocity(0, dir);
			pixel.setAcceleration(0, dir);
		} else
		{
			pixel.setPosition(posX, posY);
			pixel.setVelocity(velocity, dir);
			pixel.setAcceleration(0, dir);
		}
		pixel.setDrag(0);
		pixel.setLimits(spawnRate, lifeTime);
		// State 7 makes drawParticle skip the particle, and emit always sets it.
		pixel.setState(7);
		particles.addElement(pixel);
	}
	
	public void drawParticle(Graphics g, Particle particle, int x, int y)
	{
		if(particle.getState() == 7)
			return;
		if(particle.sprite != null)
		{
			particle.setAnimation(pickFrame(particle), false);
			particle.draw(g, x, y, false, false);
			updateFlags(particle);
		} else
		{
			// State 6 dims the colour by life·100 through scaleColor. A life of 3 or more gives
			// 300, which is over 256, so the colour is kept unchanged.
			if(particle.getState() == 6)
			{
				g.setColor(GraphicsUtil.scaleColor(particle.color, particle.getLife() * 100));
			} else
			{
				g.setColor(particle.color);
			}
			// Spriteless particles are drawn as a line from the template's position to the
			// particle's position.
			g.drawLine(template.getX(), template.getY(), particle.getX(), particle.getY());
		}
	}
			
	private static int pickFrame(Particle p)
	{
		// Types 6 and 12 map to frame 6; types 17, 18 and 19 map to 18; types 11 and 7 map to 7.
		// Any other type uses 18 plus the particle's colour.
		if(p.sprite.typeId == 6)
			return 6;
		if(p.sprite.typeId == 12)
			return 6;
		if(p.sprite.typeId == 17)
			return 18;
		if(p.sprite.typeId == 18)
			return 18;
		if(p.sprite.typeId == 19)
			return 18;
		if(p.sprite.typeId == 11)
			return 7;
		if(p.sprite.typeId == 7)
			return 7;
		return 18 + p.color;
	}
	

	private static void updateFlags(Particle p)
	{
		// Clears animationDone once it has been seen. Types 17 and 19 also stop looping, so their
		// animation plays once more at most.
		if(p.animationDone){
			p.animationDone = false;
			if(p.sprite.typeId == 17 || p.sprite.typeId == 19)
				p.looping = false;
		}
	}
	
	public int spawnRate;
	public int lifeTime;
}
