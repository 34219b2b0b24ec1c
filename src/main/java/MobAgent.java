/*
 * Wraps one Unit (`mob`) and drives it as a monster or pet: attachMob links the unit back to this
 * agent, and posX/posY are kept equal to the unit's world position whenever the agent moves it.
 * Each tick, updateBehavior roams by random or table-driven steps. Once a target is picked by
 * pickTarget/tryTarget and checkInRange, updateTarget either attacks through tryActionAgainst or
 * steps toward the target through dispatchAction, which sidesteps when blocked. Every movement and
 * attack picks an action code through encode*Action and assignMob, which sets the unit's
 * animation. render draws the hp bar, status marks and effect overlays, and a fading unit blinks
 * in drawFlicker until updateFlicker removes it. pauseDepth is one static counter shared by every
 * agent.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 魔物封装类
 */
public class MobAgent extends Actor {
  /**
   * The controlled unit. Most methods dereference it, so it must be set through the constructor or
   * attachMob before use, and reset clears it.
   */
  public Unit mob;
  /**
   * Agent-side copy of mob.worldX. setMobX, moveX, syncPositionToMob and the home setters write
   * both values together so they stay equal.
   */
  public short posX;
  public short posY;
  /**
   * Spawn point that resetToHome returns to. It is written only by setHomePosition and
   * setPosition.
   */
  private short homeX;
  private short homeY;
  /**
   * Hit-box height (Y2 - Y1), computed in applyBoundsToMob. It is used as the reach offset in
   * measureDistance, the icon height in render and the effect offset in setAnimByMode.
   */
  public int height;
  public int lastAction;
  public boolean paused = false;
  public boolean timed = false;
  /**
   * Start time that isTimeout measures from. tryDeathFlee also uses it as its last-heal time, so
   * the two uses share one value.
   */
  private long time;
  public long timeoutMs = 10000L;
  public boolean waiting = false;
  public short mode = 2;
  public short state = -1;
  public short phase;
  public short defaultPhase;
  /**
   * Remaining pause ticks. tickPause counts them down to 0, and attacks set them to the attack
   * length shifted left by shiftBits.
   */
  public short pauseTicks;
  public boolean justMoved = false;
  /**
   * Left shift applied to an attack's action length when setting pauseTicks. For example, length 6
   * with shiftBits 1 pauses 12 ticks.
   */
  public byte shiftBits;
  /**
   * detectRange and detectWidth are the two sides of the box canReach tests. Which side applies to
   * X depends on behavior and facing.
   */
  public short detectRange;
  public short detectWidth;
  public short alertRange;
  public short chaseRange;
  public byte behavior;
  public boolean engaged = false;
  public short targetX;
  public byte aiMode = -1;
  public short delay;
  public short dwell;
  public boolean idle = true;
  public boolean panicked = false;
  /**
   * Shared by every agent. decrementPause runs on each in-reach attack, and resetToHome sets it
   * back to 0 for all agents.
   */
  private static int pauseDepth = 0;
  public boolean readyToAct = true;
  public boolean rendered = false;
  public boolean dirty = false;
  public boolean thinking = true;
  public boolean movable = true;
  public boolean interrupted = false;
  public boolean needsNewAction = true;
  public int actionTicks;
  public int subAction;
  /**
   * Rows of triples (direction, distance, next row index), read by pickBehaviorRow starting from
   * tableRow.
   */
  public short[][] behaviorTable;
  public int attackRange;
  public short tableRow;
  /**
   * Aim point. pickBehaviorRow sets it one table step away from the unit, and checkInRange
   * measures the chase leash from it.
   */
  public short aimX;
  public short aimY;
  /**
   * Hit box relative to the unit's origin. It is copied onto the unit by applyBoundsToMob.
   */
  public short X1;
  public short Y1;
  public short X2;
  public short Y2;
  public Unit animTemplate;
  public Painter animSheet;
  public short animId;
  public short frameIdx;
  public short frameTicks;
  public short frameCursor;
  public boolean animDone;
  public boolean loopAnim = true;
  public boolean hideAnim;
  public short animOffsetX;
  public short animOffsetY;
  public int tag;
  public short scratchX;
  public short scratchY;
  public short aimCount;
  public short lifeLevel;
  public short statusLevel;
  /**
   * Public counter that none of this class's methods touch.
   */
  public static int spawnCount = 0;
  public long lastSearchTime;
  public boolean fireballPending = false;
  public Actor target;
  public long lastSwitchTime = 0L;
  public boolean hasTarget;
  /**
   * Minimum milliseconds between attack decisions in tryActionAgainst. It is measured from
   * lastSwitchTime.
   */
  public int retargetInterval = 3000;
  /**
   * Counts attacks made while in reach. Once it exceeds 4, tryActionAgainst forces one attack and
   * clears it.
   */
  public int failCount = 0;
  /**
   * While forcedTicks is above 0, dispatchAction keeps walking in forcedDirection. performAction
   * spends one tick on each step.
   */
  private int forcedTicks;
  private int forcedDirection;
  /**
   * Axis (1 = X, 2 = Y) that dispatchAction uses in place of the requested one after a blocked
   * probe. A value of -1 means no lock.
   */
  private int lockedAxis = -1;
  public short reservedA;
  public short reservedB;
  public short reservedC;
  public boolean flagPending;
  public short extraFlag;
  public int hitsLeft;
  /**
   * Seconds left before a fading unit is removed. While it is at most 5, drawFlicker blinks the
   * overlay instead of drawing it steadily.
   */
  public int flickerBudget;
  public long lastFlickerTime;
  public int blinkPeriod;
  public int blinkCountdown;
  public int expReward;
  public int behaviorState;
  // A pet farther than this from its owner goes back to it.
  public int retreatRange;
  public boolean companion;
  public int faction;
  // The status code this agent's hits inflict (applyStatus, Hero.onKeyPressed).
  public int attackId;

  public final void setAttackId(int id)
  {
    this.attackId = id;
  }

  /**
   * Readies a configured agent for the field: its hit box on the unit, its hp bar, and a fresh
   * AI state.
   */
  public final void finishSetup()
  {
    applyBoundsToMob();
    this.mob.showBar = true;
    this.dead = false;
    this.engaged = false;
    this.needsNewAction = true;
    this.idle = true;
    resetFlags();
  }

  /**
   * Marks beside the hp bar: yellow while it cannot think, blue while it cannot move, purple while
   * panicked.
   */
  public final void drawStatus(Graphics g, int offsetX, int offsetY)
  {
    // The marks start 12 px right of the unit and each one shifts the next by 4 px, so only the
    // active marks are packed together.
    int x = offsetX + this.mob.worldX + 12;
    int y = offsetY + this.mob.worldY;
    if (!this.thinking) {
      g.setColor(0xFFFF00);
      g.fillRect(x, y, 3, 3);
      x += 4;
    }
    if (!this.movable) {
      g.setColor(0x00C0FF);
      g.fillRect(x, y, 3, 3);
      x += 4;
    }
    if (this.panicked) {
      g.setColor(0xFF00FF);
      g.fillRect(x, y, 3, 3);
    }
  }

  public final int getPriority()
  {
    return 1;
  }

  public final int getSuperState(int i)
  {
    // The argument is ignored, and the result is always this agent's typeId.
    return this.typeId;
  }

  public final int getBondLevel(int i)
  {
    // A pet (team 0) reports the active pet's bond. Any other team reports 1, which tryDeathFlee's
    // percent formula turns into 10%.
    if (this.team == 0)
      return Pet.getActivePet().bondLevel;
    return 1;
  }

  public final void resetFlags()
  {
    panicked = false;
    pendingHit = false;
    thinking = true;
    movable = true;
  }

  public final void applyStatus(int i)
  {
    // Code 26 sets panicked and pendingHit and then falls through the later checks without
    // matching. Codes 104, 105 and 107 only clear thinking and/or movable, and any other code
    // changes nothing.
    if (i == 26)
    {
      this.panicked = true;
      this.pendingHit = true;
    } else if (i == 104) {
      this.thinking = false;
      return;
    }

    if (i == 105)
    {
      this.thinking = false;
      this.movable = false;
      return;
    }
    if (i == 107)
      this.movable = false;
  }

  public final void applyPendingHit()
  {
    // pendingHit is raised only by status code 26 and cleared by resetFlags.
    if (this.pendingHit)
      setDwell(-100);
  }

  public void onDeath()
  {
  }

  public final boolean isReadyToAct()
  {
    // An agent in state 4 is never ready, whatever readyToAct holds.
    if (this.state == 4)
      return false;
    return readyToAct;
  }

  public static void decrementPause()
  {
    pauseDepth -= 1;
  }

  public static void incrementPause()
  {
    // A counter already below zero snaps to 0 without counting this call. For example, -2 becomes
    // 0, and the next call makes it 1.
    if (pauseDepth < 0)
    {
      pauseDepth = 0; return;
    }
    pauseDepth += 1;
  }

  public static void resetPause()
  {
    pauseDepth = 0;
  }

  public static int getPauseDepth()
  {
    return pauseDepth;
  }

  public final void setTargetX(int x)
  {
    this.targetX = (short)x;
  }

  public final int getMobSpeed()
  {
    return this.mob.speed;
  }

  public final int getFacing()
  {
    return this.facing;
  }

  public final void setBaseSpeed(int speed)
  {
    // The base speed is stored separately so restoreMobSpeed and reduceSpeed can work from it
    // after temporary changes to mob.speed. Both values are cast to byte.
    this.baseSpeed = (byte)speed;
    this.mob.speed = (byte)speed;
  }

  public final void setMobSpeed(int speed)
  {
    this.mob.speed = (byte)speed;
  }

  public final void restoreMobSpeed()
  {
    this.mob.speed = this.baseSpeed;
  }

  /**
   * The speed becomes baseSpeed minus the given amount, and never goes below 0.
   */
  public final void reduceSpeed(int amount)
  {
    // Example: base 5 with amount 2 gives speed 3, while amounts of 5 or more give 0.
    if (amount < this.baseSpeed)
      this.mob.speed = (byte)(this.baseSpeed - amount);
    else
      this.mob.speed = 0;
  }

  public final void setPauseTicks(int i)
  {
    this.pauseTicks = (short)i;
  }

  public final void restoreBehavior()
  {
    // An attack sets justMoved, so the first call after it only clears the flag and keeps the
    // attack's pause. The next call restores defaultPhase.
    if (this.justMoved)
      this.justMoved = false;
    else
      this.pauseTicks = this.defaultPhase;
  }

  public final void setSavedPhase(int i)
  {
    this.defaultPhase = (short)i;
  }

  public final void savePhase()
  {
    this.defaultPhase = this.phase;
  }

  public final void tickPause()
  {
    // A negative count is clamped to 0 instead of being decremented.
    if (this.pauseTicks > 0)
      this.pauseTicks -= 1;
    else
      this.pauseTicks = 0;
  }

  public final void setDetectRange(int range, int detectWidth)
  {
    this.detectRange = (short)range;
    this.detectWidth = (short)detectWidth;
  }

  public final void setAlertRange(int range)
  {
    this.alertRange = (short)range;
  }

  public final void setChaseRange(int range)
  {
    this.chaseRange = (short)range;
  }

  public final void setBehavior(int behavior)
  {
    this.behavior = (byte)behavior;
  }

  public final int getBehavior()
  {
    return this.behavior;
  }

  public final void setAiMode(int aiMode)
  {
    this.aiMode = (byte)aiMode;
  }

  public final void setDelay(int i)
  {
    this.delay = (short)i;
  }

  public final void setDwell(int i)
  {
    this.dwell = (short)i;
  }

  public final int getBoundTargetX()
  {
    return this.aimX;
  }

  public final int getBoundTargetY()
  {
    return this.aimY;
  }

  /**
   * Picks a random triple from row tableRow, stores its distance in actionTicks and its successor
   * in tableRow, and returns its direction. For example, triple (2, 16, 0) aims 16 units left of
   * the unit and makes row 0 the next one. Returns 0 without changing anything if the row has
   * fewer than three entries, and tableRow must index an existing row.
   */
  public final int pickBehaviorRow()
  {
    int amplitude = this.tableRow;
    int count = this.behaviorTable[amplitude].length / 3;
    if (count <= 0)
      return 0;
    int rand = GameCanvas.randomRange(0, count - 1);
    this.actionTicks = this.behaviorTable[amplitude][(rand * 3 + 1)];
    this.tableRow = this.behaviorTable[amplitude][(rand * 3 + 2)];
    amplitude = this.behaviorTable[amplitude][(rand * 3)];

    switch (amplitude)
    {
    case 0:
      this.aimX = (short)this.mob.worldX;
      this.aimY = (short)(this.mob.worldY - this.actionTicks);
      break;
    case 1:
      this.aimX = (short)this.mob.worldX;
      this.aimY = (short)(this.mob.worldY + this.actionTicks);
      break;
    case 2:
      this.aimX = (short)(this.mob.worldX - this.actionTicks);
      this.aimY = (short)this.mob.worldY;
      break;
    case 3:
      this.aimX = (short)(this.mob.worldX + this.actionTicks);
      this.aimY = (short)this.mob.worldY;
      break;
    // Directions above 3 leave the aim point unchanged but are still returned.
    default:
      break;
    }

    return amplitude;
  }

  public final int getMobX()
  {
    return this.mob.worldX;
  }

  public final int getAttackPointY()
  {
    // Type 6 gives worldY + h/4 - h/2 + 10. With height 40 that is worldY + 10 - 20 + 10, the foot
    // line itself, while other types return worldY - 20, half the height above it.
    if (this.mob.type == 6) {
      return this.mob.worldY + (this.height >> 2) - (this.height >> 1) + 10;
    }
    return this.mob.worldY - (this.height >> 1);
  }

  public MobAgent(Unit mob)
  {
    if (mob != null)
      attachMob(mob);
    this.facing = 0;
  }

  public final void attachMob(Unit mob)
  {
    // controlMode is set to 2 on every attach, including when assignMob swaps in a new unit.
    this.mob = mob;
    this.mob.controller = this;
    this.mob.controlMode = 2;
  }

  public final void setBounds(int x1, int y1, int x2, int y2)
  {
    this.X1 = (short)x1;
    this.Y1 = (short)y1;
    this.X2 = (short)x2;
    this.Y2 = (short)y2;
  }

  public final void applyBoundsToMob()
  {
    this.mob.boundLeft = this.X1;
    this.mob.boundTop = this.Y1;
    this.mob.boundRight = this.X2;
    this.mob.boundBottom = this.Y2;
    // The height is derived from the box, so changing Y1 or Y2 takes effect only after this call
    // runs again.
    this.height = (this.Y2 - this.Y1);
  }

  public void setFacingValue(int value)
  {
    this.facing = (byte)value;
  }

  public final void syncPositionToMob()
  {
    // Moves both the agent copy and the unit onto the aim point chosen by pickBehaviorRow.
    this.mob.worldX = (this.posX = this.aimX);
    this.mob.worldY = (this.posY = this.aimY);
  }

  public final void setHomePosition(int x, int y)
  {
    this.posX = (this.homeX = (this.aimX = (short)x));
    this.posY = (this.homeY = (this.aimY = (short)y));
  }

  public final void resetToHome()
  {
    this.timed = false;
    this.pauseTicks = 0;
    // This also zeroes the static pauseDepth, which affects every agent and not only this one.
    resetPause();
    this.mob.worldX = (this.posX = this.homeX);
    this.mob.worldY = (this.posY = this.homeY);
  }

  public final void setPosition(int x, int y)
  {
    setHomePosition(x, y);
    this.mob.worldX = x;
    this.mob.worldY = y;
  }

  public final void startTimer(long time)
  {
    this.timed = true;
    this.time = time;
  }

  public final void advanceTimer(long elapsed)
  {
    // Pushes the start time later by the elapsed amount, so time spent here does not count toward
    // isTimeout.
    this.time += elapsed;
  }

  public final boolean isTimeout(long currentTime)
  {
    // Strictly greater: at exactly timeoutMs elapsed, the timer has not yet run out.
    if (currentTime - this.time > this.timeoutMs) {
      return true;
    }
    return false;
  }

  public final void setTimeoutSeconds(int seconds)
  {
    this.timeoutMs = (seconds * 300);
  }

  public final Unit getMob()
  {
    return this.mob;
  }

  public final Unit getMobRef()
  {
    return this.mob;
  }

  public final void setMobX(int x)
  {
    this.posX = (short)x;
    this.mob.worldX = this.posX;
  }

  public final void setMobY(int y)
  {
    this.posY = (short)y;
    this.mob.worldY = this.posY;
  }

  /**
   * An unmovable agent (status 105 or 107) ignores relative moves, but setMobX/setMobY and the
   * teleports in updateTarget still apply.
   */
  public final void moveX(int delta)
  {
    if (this.movable)
    {
      this.posX = (short)(this.posX + delta);
      this.mob.worldX = this.posX;
    }
  }

  public final void moveY(int delta)
  {
    if (this.movable)
    {
      this.posY = (short)(this.posY + delta);
      this.mob.worldY = this.posY;
    }
  }

  public final int getX()
  {
    return this.posX;
  }

  public final int getY()
  {
    return this.posY;
  }

  public final int getHeight()
  {
    return this.height;
  }

  public final int getPathTarget()
  {
    // Reads the second path entry. render turns values 1 to 7 into grid icons 0 to 6.
    if (this.mob.path != null)
    {
      return this.mob.path[1];
    }
    return -1;
  }

  public final void assignMob(Unit unit, int action, boolean isTarget)
  {
    // On a swap, the old unit is set inactive and the new one is placed at the agent's position.
    // Both units stay allocated.
    if (this.mob != unit)
    {
      this.mob.inactive = true;
      unit.inactive = false;
      attachMob(unit);
      this.mob.worldX = this.posX;
      this.mob.worldY = this.posY;
    }

    // Type 6 units never get an animation set through this path.
    if (this.mob.type != 6)
    {
      this.mob.setAnimation(action, isTarget);
    }
  }

  public final int getHomeOffset() { return 12 + this.facing; }

  /**
   * Action codes are 0-3 to defend, 4-7 to move and 8-11 to attack, each plus a facing of 0 up, 1
   * down, 2 left or 3 right. Code 16 is idle, and getHomeOffset gives 12-15.
   */
  public static int encodeMoveAction(int facing)
  {
    return 4 + facing;
  }

  public static int encodeDefendAction(int facing)
  {
    return 0 + facing;
  }

  public static int encodeAttackAction(int facing)
  {
    return 8 + facing;
  }

  public static int getIdleAction()
  {
    return 16;
  }

  public static int getNoneAction()
  {
    return 0;
  }

  public final void setAnimByMode(int mode, int animId, boolean force)
  {
    // Modes 0, 1 and 2 pick an effect template from Hero. Any other mode keeps the previous
    // template and sheet, so one must already be set before frameAt runs.
    if (mode == 1)
    {
      this.animTemplate = Unit.templates[Hero.hitEffectIndex];
      this.animSheet = this.animTemplate.sprite;
      // The hit effect lands at a random spot within 2 px either side, half the body height up.
      this.animOffsetX = (short)GameCanvas.randomRange(-2, 2);
      this.animOffsetY = (short)(-(this.height >> 1));
    }
    else if (mode == 0)
    {
      this.animTemplate = Unit.templates[Hero.baseEffectIndex];
      this.animSheet = this.animTemplate.sprite;
      this.animOffsetX = 0;
      this.animOffsetY = 1;
    }
    else if (mode == 2)
    {
      this.animTemplate = Unit.templates[Hero.altEffectIndex];
      this.animSheet = this.animTemplate.sprite;
      this.animOffsetX = 0;
      this.animOffsetY = 1;
    }

    this.hideAnim = false;
    // The same id without force keeps the running frame, so the effect does not restart every
    // tick.
    if ((force) || (this.animId != animId))
    {
      this.animId = (short)animId;
      this.frameCursor = 0;
      this.frameIdx = (short)this.animSheet.frameAt(this.animId, 0);
      this.frameTicks = 0;
      this.animDone = false;
    }
  }

  public final void markAnimHidden()
  {
    this.hideAnim = true;
  }

  public final void setAnimByCode(int code, boolean isNew)
  {
    // Sheet 21 replaces the sheet but animTemplate is left as it was. drawAnim still reads its
    // anchors, so a template must have been set earlier.
    this.animSheet = Painter.sheets[21];
    this.animOffsetX = 0;
    this.animOffsetY = 0;

    // The code splits into thousands and remainder. For example, 4007 gives j=4, k=7 and animation
    // 1, while 4003 gives animation 0.
    int j = code / 1000;
    int k = code % 1000;

    if (code == -1)
      j = -1;

    // Within group 0, only remainders 0 and 1 map to an animation. Any other remainder returns
    // after the sheet and offsets have already changed.
    if (j == 0)
    {
      if (k == 0)
        code = 3;
      else if (k == 1)
        code = 4;
      else
        return;
    }
    else if (j == 1)
      code = 5;
    else if (j == 2)
      code = 6;
    else if (j == 3)
      code = 7;
    else if (j == 4)
    {
      if (k < 6)
        code = 0;
      else
        code = 1;
    }
    else
      code = 2;

    this.hideAnim = false;
    if ((isNew) || (this.animId != code))
    {
      this.animId = (short)code;
      this.frameCursor = 0;
      this.frameIdx = (short)this.animSheet.frameAt(this.animId, 0);
      this.frameTicks = 0;
      this.animDone = false;
    }
  }

  public final void drawAnim(Graphics g, int offsetX, int offsetY)
  {
    this.animSheet.draw(true, -1, g, this.posX + this.animOffsetX - offsetX, this.posY + this.animOffsetY - offsetY, this.animTemplate.anchorX, this.animTemplate.anchorY, this.frameIdx, true);
  }

  public final void advanceAnimFrame()
  {
    this.frameTicks += 1;
    // Each frame lasts frameDuration ticks. When that count is reached, the cursor advances and
    // the tick count resets to 0.
    if (this.frameTicks < this.animSheet.frameDuration(this.animId, this.frameCursor))
      return;

    this.frameCursor += 1;
    // After the last frame, animDone is set. A looping animation returns to frame 0, and one that
    // does not loop holds its final frame.
    if (this.frameCursor >= this.animSheet.frameCount(this.animId))
    {
      this.animDone = true;
      if (this.loopAnim)
        this.frameCursor = 0;
      else {
        this.frameCursor -= 1;
      }
    }
    this.frameIdx = (short)this.animSheet.frameAt(this.animId, this.frameCursor);
    this.frameTicks = 0;
  }

  public final void render(Graphics g, int offsetX, int offsetY)
  {
    // In state 4, a fading unit is drawn only through the blink overlay, with no hp bar or icon.
    if ((this.mob.fading) && (GameCanvas.state == 4))
    {
      drawFlicker(g, offsetX, offsetY);
      return;
    }
    this.rendered = true;
    if (!this.dead)
    {
      drawEnergyBar(g, -offsetX, -offsetY);

      int iconX = this.mob.worldX - offsetX;
      int iconY = this.mob.worldY - offsetY - this.height - 2;

      // The grid icon shows only in state 4, only for an active unit, and only for path values 1
      // to 7.
      if ((getPathTarget() >= 0) && (this.state == 4))
      {
        if (!this.mob.inactive)
        {
          int iconIndex = getPathTarget() - 1;

          if ((iconIndex > -1) && (iconIndex < 7))
            GameCanvas.getInstance().drawGridIcon(g, iconIndex, iconX, iconY);
        }
      }
    }
    if ((this.animTemplate != null) && (!this.hideAnim))
      drawAnim(g, offsetX, offsetY);

    // Type 18 holds its projectile until its sprite frame is past 1. The projectile fires at the
    // stored target, and the flag clears only once a target exists.
    if ((this.mob.type == 18) && (fireballPending) && (this.mob.frame > 1))
    {
      if (this.target != null)
      {
        fireballPending = false;
        GameCanvas.animator.emit(this, getMobX(), getAttackPointY(), GameCanvas.angleBetween(this.mob, this.target.getMob()), 5, this.facing, this.mob.sprite);
      }
    }
  }

  public static int rollRecoverTicks()
  {
    byte difficulty = GameCanvas.difficulty;

    // Example: difficulty 2 rolls between 0 and 2, and a roll of 0 is raised to 1, so the result
    // is never below 1.
    int ticks = GameCanvas.randomRange(difficulty - 2, difficulty);
    if (ticks < 1)
      ticks = 1;
    return ticks;
  }

  public final void setScratchX(int i)
  {
    this.scratchX = (short)i;
  }

  public final void setScratchY(int i)
  {
    this.scratchY = (short)i;
  }

  /**
   * Heals hp and caps it at maxHp.
   */
  public final void heal(int amount)
  {
    this.hp += amount;
    int cap = getMaxHp();
    if (this.hp >= cap)
      this.hp = cap;
  }

  public final int getBaseX()
  {
    return this.baseX;
  }

  public final int getBaseY()
  {
    return this.baseY;
  }

  public final int getLifeLevel()
  {
    return this.lifeLevel;
  }

  public final int getStatusLevel()
  {
    return this.statusLevel;
  }

  public final int getMaxZ()
  {
    return this.maxZ;
  }

  public final int getRangeLevel()
  {
    return this.aimCount;
  }

  public void reset()
  {
    // stopFlicker dereferences mob, so it must run before mob is cleared.
    stopFlicker();
    this.mob = null;
    this.linked = null;
    this.resource = null;

    this.animTemplate = null;
    this.animSheet = null;
  }

  public final void drawEnergyBar(Graphics g, int offsetX, int offsetY)
  {
    if (GameCanvas.state != 4)
      return;

    // The 22x4 bar is centred on the unit: it starts 11 px left of worldX.
    int barX = offsetX + this.mob.worldX - 11;
    int barY = offsetY + this.mob.worldY;

    if (this.mob.showBar)
    {
      Painter.drawBarBackground(g, barX, barY, 22, 4);
      g.setColor(0);
      g.drawRect(barX, barY, 21, 3);

      if (!this.dead)
      {
        if (this.team == 0)
          g.setColor(0x53D0FF);
        else if ((this.mode == 4) || (this.state == 4))
          g.setColor(0xFF0000);
        else
          g.setColor(0x1BF553);

        // The fill is up to 20 px wide: hp 30 of maxHp 60 gives 10 px. maxHp must not be zero,
        // because the width divides by it.
        g.fillRect(barX + 1, barY + 1, this.hp * 20 / this.maxHp, 2);

        if (this.team == 1) {
          drawStatus(g, offsetX, offsetY);
        }
      }
    }
  }

  /**
   * Only for the pet (team 0), whose bond getBondLevel reads. Below 80% max HP, and at most once
   * per 10 s, damage is called with a negative amount of (bond*4+6)% of max HP. With bond 1, that
   * is 10%. Note that this reuses the time field that startTimer also sets.
   */
  public final boolean tryDeathFlee()
  {
    if (this.team == 0)
    {
      int threshold = getMaxHp() * 80 / 100;

      if ((this.hp < threshold) && (GameCanvas.currentTime - this.time > 10000L))
      {
        this.time = GameCanvas.currentTime;

        int healPercent = getBondLevel(0) * 4 + 6;

        damage(-(getMaxHp() * healPercent / 100));

        // After the heal, the unit is nudged up by half its height, base effect 13 starts, and the
        // move pose for facing 5 plays. The pause is set to twice that action's length.
        nudge(-2, -(this.height >> 1));

        setAnimByMode(0, 13, true);

        assignMob(this.mob, encodeMoveAction(5), true);
        setPauseTicks(this.mob.sprite.actionLength(5) << 1);

        return true;
      }
    }
    return false;
  }

  public final void updateTarget(GameCanvas game, Actor target, boolean isMob)
  {
    int targetX;
    int targetY;
    // A mob target is chased toward its aim point, while any other target is chased toward its
    // unit's position.
    if (isMob)
    {
      targetX = target.getBoundTargetX();
      targetY = target.getBoundTargetY();
    }
    else
    {
      targetX = target.getMob().worldX;
      targetY = target.getMob().worldY;
    }

    int deltaX = targetX - this.mob.worldX;
    int deltaY = targetY - this.mob.worldY;

    int axis = pickAxis(isMob, Math.abs(deltaX), Math.abs(deltaY));

    // For non-mob targets, tryActionAgainst handles the tick whenever it returns true, and only
    // otherwise does the agent step.
    if ((!isMob) && (tryActionAgainst(game, target, deltaX, deltaY)))
      return;

    if (isMob)
    {
      int magnitude = GameCanvas.approxMagnitude(deltaX, deltaY);
      // The agent jumps straight onto the target if it is within 5, if it is more than 64 away and
      // this agent was never rendered, or if more than 5 s have passed since the last jump and it
      // is more than 10 away.
      if ((magnitude < 5) || ((magnitude > 64) && (!this.rendered)) || ((GameCanvas.currentTime - this.lastSearchTime > 5000L) && (magnitude > 10)))
      {
        this.lastSearchTime = GameCanvas.currentTime;

        setMobX(targetX);
        setMobY(targetY);

        int moveAction = encodeMoveAction(this.facing);
        assignMob(this.mob, moveAction, false);

        return;
      }

    }

    dispatchAction(game, axis, deltaX, deltaY);
  }

  /**
   * Returns 1 to step along X or 2 to step along Y, given absolute deltas. Usually the larger gap
   * wins, and a tie is split by a random roll.
   */
  public final int pickAxis(boolean mob, int deltaX, int deltaY) {
    int action = 0;
    // With behavior 1, a non-mob target inside detectWidth on both axes makes the agent prefer Y.
    // It picks Y when X dominates but Y is still more than one base step away, or when X is
    // already within one base step.
    if ((this.behavior == 1) && (!mob) && (this.detectWidth > deltaX) && (this.detectWidth > deltaY)) {
      if (((deltaX > deltaY) && (deltaY > this.baseSpeed)) || (deltaX < this.baseSpeed))
        action = 2;
      else
        action = 1;
    }
    else if (deltaX > deltaY)
      action = 1;
    else if ((deltaX < deltaY) || (GameCanvas.randomRange(0, 1) >= 1))
      action = 2;
    else
      action = 1;

    return action;
  }

  private void incrementFail()
  {
    this.failCount += 1;
    // Clearing hasTarget makes the next tryActionAgainst wait a full retargetInterval before it
    // attacks again.
    this.hasTarget = false;
  }

  private void resetFail()
  {
    this.failCount = 0;
    this.hasTarget = false;
  }

  public final int pickBehavior()
  {
    if ((this.mob.worldX - GameCanvas.player.posX < 10) || (this.mob.worldY - GameCanvas.player.posY < 10))
      this.behavior = 0;
    else if (this.mob.worldX - GameCanvas.player.posX + this.mob.worldY - GameCanvas.player.posY >= 100)
      this.behavior = 1;
    return this.behavior;
  }

  public final boolean canReach(int deltaX, int deltaY)
  {
    int reach1 = 0; int reach2 = 0;

    // Behavior 0 halves the range along the facing axis. Facing up or down with detectRange 40 and
    // detectWidth 20 gives reach1 20 and reach2 20.
    if (this.behavior == 0)
    {
      if ((this.facing == 0) || (this.facing == 1))
      {
        reach1 = this.detectRange >> 1;
        reach2 = this.detectWidth;
      }
      else if ((this.facing == 2) || (this.facing == 3))
      {
        reach1 = this.detectRange;
        reach2 = this.detectWidth >> 1;
      }
    }
    else if (this.behavior == 1)
    {
      if ((this.facing == 0) || (this.facing == 1))
      {
        reach1 = this.detectRange;
        reach2 = this.detectWidth;
      }
      else
      {
        reach1 = this.detectWidth;
        reach2 = this.detectRange;
      }
    }
    else {
      reach1 = this.detectRange;
      reach2 = this.detectWidth;
    }

    // Both tests are strict, and X gets a 5-unit margin. With reach1 20 and reach2 20, |dx| must
    // be under 15 and |dy| under 20.
    if ((reach2 > Math.abs(deltaY)) && (reach1 - 5 > Math.abs(deltaX))) {
      return true;
    }
    return false;
  }

  /**
   * Returns true when this tick is fully handled (a wait, a pose or an attack), and false when the
   * target is out of reach so the caller should step toward it.
   */
  public final boolean tryActionAgainst(GameCanvas game, Actor target, int deltaX, int deltaY)
  {
    boolean wait = true;

    if (!this.hasTarget) {
      // Attacks are gated by retargetInterval. Until it has passed since lastSwitchTime, wait is
      // false and an in-reach agent only takes its move pose.
      if (GameCanvas.currentTime - this.lastSwitchTime < this.retargetInterval)
        wait = false;
      else {
        this.lastSwitchTime = GameCanvas.currentTime;
        this.hasTarget = true;
      }
    }

    // A thinking-disabled agent (status 104 or 105) consumes the tick doing nothing.
    if (!this.thinking) {
      return true;
    }
    // A busy agent stays busy until its unit's action finishes, and only then becomes ready and
    // idle again.
    if (!this.idle) {
      if (!this.mob.actionFinished) {
        return true;
      }
      this.readyToAct = true;
      this.idle = true;
    }

    pickBehavior();

    // This forced attack does not check reach or the retarget gate, and it does not call
    // decrementPause. Types 8 to 10 use action 18 instead of the facing attack.
    if (this.failCount > 4)
    {
      resetFail();
      this.readyToAct = false;

      int attackAction;
      if ((this.mob.type != 8) && (this.mob.type != 9) && (this.mob.type != 10))
        attackAction = encodeAttackAction(this.facing);
      else
        attackAction = 18;
      assignMob(this.mob, attackAction, false);

      int duration = this.mob.sprite.actionLength(attackAction);
      this.justMoved = true;
      setPauseTicks(duration << this.shiftBits);

      this.idle = false;

      // An attack on another team puts the player in combat and engages the player with this
      // agent.
      if (this.team != GameCanvas.player.team) {
        GameCanvas.player.inCombat = true;
        GameCanvas.player.engage(this);
      }

      return true;
    }

    // Only facings 0 to 3 are handled. With any other facing, the method returns false and the
    // caller steps instead.
    if ((this.facing == 0) || (this.facing == 1))
    {
      if (canReach(Math.abs(deltaX), Math.abs(deltaY)))
      {
        if (wait) {
          incrementFail();

          // The agent turns toward the target before attacking. A result of -1 from directionOf
          // keeps the current facing.
          int direction = GameCanvas.directionOf(deltaX, deltaY);
          if (direction > -1) {
            setFacingValue(direction);
          }

          // Only the pet (team 0) stops being ready on attack, and the idle check resets
          // readyToAct once the attack finishes.
          if (this.team == 0) {
            this.readyToAct = false;
          }

          int attackAction = encodeAttackAction(this.facing);
          assignMob(this.mob, attackAction, false);

          int duration = this.mob.sprite.actionLength(attackAction);
          this.justMoved = true;
          setPauseTicks(duration << this.shiftBits);

          // Every in-reach attack lowers the shared pauseDepth by one.
          decrementPause();

          this.idle = false;

          if (this.team != GameCanvas.player.team) {
            GameCanvas.player.inCombat = true;
            GameCanvas.player.engage(this);
          }
          // Types 17 and 19 launch a projectile right away. Type 18 only sets its own
          // fireballPending flag, and render launches it once the sprite frame is past 1.
          if (this.mob.type == 17)
          {
            GameCanvas.animator.emit(this, target.getMob().worldX, target.getMob().worldY, GameCanvas.angleOfDelta(deltaX, deltaY), 0, 0, this.mob.sprite);
          }
          else if (this.mob.type == 19)
          {
            GameCanvas.animator.emit(this, target.getMob().worldX, target.getMob().worldY, GameCanvas.angleOfDelta(deltaX, deltaY), 0, 0, this.mob.sprite);
          }
          else if (this.mob.type == 18)
          {
            fireballPending = true;
            this.target = target;
          }
          return true;
        }

        // The agent is in reach but the retarget gate is closed, so it only takes the move pose
        // toward its facing.
        int action = encodeMoveAction(this.facing);
        assignMob(this.mob, action, false);
        return true;
      }
    }
    else if ((this.facing == 2) || (this.facing == 3))
    {
      if (canReach(Math.abs(deltaX), Math.abs(deltaY)))
      {
        if (wait) {
          incrementFail();

          int direction = GameCanvas.directionOf(deltaX, deltaY);
          if (direction > -1) {
            setFacingValue(direction);
          }

          if (this.team == 0) {
            this.readyToAct = false;
          }

          int attackAction = encodeAttackAction(this.facing);
          assignMob(this.mob, attackAction, false);

          int duration = this.mob.sprite.actionLength(attackAction);
          this.justMoved = true;
          setPauseTicks(duration << this.shiftBits);

          decrementPause();

          this.idle = false;

          if (this.team != GameCanvas.player.team) {
            GameCanvas.player.inCombat = true;
            GameCanvas.player.engage(this);
          }
          if (this.mob.type == 17)
          {
            GameCanvas.animator.emit(this, target.getMob().worldX, target.getMob().worldY, GameCanvas.angleOfDelta(deltaX, deltaY), 0, 0, this.mob.sprite);
          }
          else if (this.mob.type == 19)
          {
            GameCanvas.animator.emit(this, target.getMob().worldX, target.getMob().worldY, GameCanvas.angleOfDelta(deltaX, deltaY), 0, 0, this.mob.sprite);
          }
          else if (this.mob.type == 18)
          {
            fireballPending = true;
            this.target = target;
          }
          return true;
        }

        int action = encodeMoveAction(this.facing);
        assignMob(this.mob, action, false);
        return true;
      }

    }

    return false;
  }

  private static int randomOtherDirection(int excluded)
  {
    // Rolls of 0 to 2 skip past the excluded value, giving one of the other three directions. For
    // example, with 1 excluded, rolls of 0, 1 and 2 become 0, 2 and 3.
    int roll = GameCanvas.randomRange(0, 2);
    if (roll >= excluded)
      roll++;
    return roll;
  }

  private void setRandomTimer(int direction, boolean setFull)
  {
    // A blocked probe commits to the detour for 3 to 5 ticks, while a clear probe commits to the
    // same direction for 1 or 2 ticks.
    if (setFull)
      this.forcedTicks = GameCanvas.randomRange(3, 5);
    else
      this.forcedTicks = GameCanvas.randomRange(1, 2);

    this.forcedDirection = direction;
  }

  private void startAction(GameCanvas game, int direction)
  {
    // Probes a move of mob.speed in the stored direction and applies whatever the probe returns.
    performAction(game, direction, game.probeMove(this.mob, direction, this.mob.speed));
  }

  private void performAction(GameCanvas game, int direction, int action)
  {
    setFacingValue(direction);
    // Walking uses the defend-pose action code for the new facing.
    int defendAction = encodeDefendAction(direction);

    assignMob(this.mob, defendAction, false);

    GameCanvas.applyDirection(this, action);

    // This tick counts against the forced run, so dispatchAction goes back to free steering once
    // the count reaches 0.
    this.forcedTicks -= 1;
  }

  /**
   * Steers one step toward a target. Axis 1 means move along X and 2 means move along Y. 3
   * means one probe on each axis. Any other value clears lockedAxis. While forcedTicks is above 0,
   * the stored forcedDirection is used and the deltas are ignored.
   */
  public final void dispatchAction(GameCanvas game, int axis, int deltaX, int deltaY)
  {
    if (this.forcedTicks > 0)
    {
      startAction(game, this.forcedDirection);
      return;
    }
    // A lock from an earlier blocked probe overrides the requested axis until a clear probe on
    // that axis resets it.
    if (this.lockedAxis != -1) {
      axis = this.lockedAxis;
    }
    switch (axis)
    {
    case 1:
      if (deltaX > 0)
      {
        int moveRight = game.probeMove(this.mob, 3, this.mob.speed);
        // 只比较结果的低12位
        if ((moveRight & 4095) < this.baseSpeed)
        {
          // The probe moved less than one base step, so the agent is treated as blocked. It locks
          // onto the other axis and detours in a random other direction for 3 to 5 ticks.
          this.lockedAxis = 2;
          int otherDirection = randomOtherDirection(3);
          setRandomTimer(otherDirection, true);
          performAction(game, this.forcedDirection, moveRight);
        } else {
          this.lockedAxis = -1;
          setRandomTimer(3, false);
          performAction(game, this.forcedDirection, moveRight);
        }
      } else {
        int moveLeft = game.probeMove(this.mob, 2, this.mob.speed);
        if ((moveLeft & 4095) < this.baseSpeed)
        {
          this.lockedAxis = 2;
          int otherDirection = randomOtherDirection(2);
          setRandomTimer(otherDirection, true);
          performAction(game, this.forcedDirection, moveLeft);
        } else {
          this.lockedAxis = -1;
          setRandomTimer(2, false);
          performAction(game, this.forcedDirection, moveLeft);
        }
      }
      break;
    case 2:
      if (deltaY > 0)
      {
        int moveDown = game.probeMove(this.mob, 1, this.mob.speed);
        if ((moveDown & 4095) < this.baseSpeed)
        {
          this.lockedAxis = 1;
          int otherDirection = randomOtherDirection(1);
          setRandomTimer(otherDirection, true);
          performAction(game, this.forcedDirection, moveDown);
        } else {
          this.lockedAxis = -1;
          setRandomTimer(1, false);
          performAction(game, this.forcedDirection, moveDown);
        }
      } else {
        int moveUp = game.probeMove(this.mob, 0, this.mob.speed);
        if ((moveUp & 4095) < this.baseSpeed)
        {
          this.lockedAxis = 1;
          int otherDirection = randomOtherDirection(0);
          setRandomTimer(otherDirection, true);
          performAction(game, this.forcedDirection, moveUp);
        } else {
          this.lockedAxis = -1;
          setRandomTimer(0, false);
          performAction(game, this.forcedDirection, moveUp);
        }
      }
      break;
    case 3:
      // Axis 3 probes and applies a horizontal step first, then a vertical one. The facing follows
      // only the vertical direction, and neither forcedTicks nor lockedAxis changes.
      int moveHorizontal;
      if (deltaX > 0) {
        moveHorizontal = game.probeMove(this.mob, 3, this.mob.speed);
      }
      else {
        moveHorizontal = game.probeMove(this.mob, 2, this.mob.speed);
      }

      GameCanvas.applyDirection(this, moveHorizontal);

      int verticalFacing;
      if (deltaY > 0) {
        moveHorizontal = game.probeMove(this.mob, 1, this.mob.speed);
        verticalFacing = 1;
      } else {
        moveHorizontal = game.probeMove(this.mob, 0, this.mob.speed);
        verticalFacing = 0;
      }
      setFacingValue(verticalFacing);

      int defensiveAction = encodeDefendAction(verticalFacing);
      assignMob(this.mob, defensiveAction, false);

      GameCanvas.applyDirection(this, moveHorizontal);
      break;
    default:
      this.lockedAxis = -1;
    }
    return;
  }

  public final void chooseAndAct(GameCanvas game)
  {
    // Steers toward the aim point set by pickBehaviorRow, with the same larger-gap choice as
    // pickAxis.
    int deltaX = this.aimX - this.mob.worldX;
    int deltaY = this.aimY - this.mob.worldY;

    int action = 0;
    if (Math.abs(deltaX) > Math.abs(deltaY))
      action = 1;
    else if ((Math.abs(deltaX) < Math.abs(deltaY)) || (GameCanvas.randomRange(0, 1) >= 1))
      action = 2;
    else
      action = 1;

    dispatchAction(game, action, deltaX, deltaY);
  }

  public final boolean pickTarget(GameCanvas game, Actor[] targets, int mode, boolean interrupt)
  {
    // A pet skips targeting on ticks where Pet.tick is 1.
    if ((this.team == 0) && (Pet.tick == 1)) {
      return false;
    }
    int bestIndex = -1;
    int bestDistance = -1;

    int distance = 0;

    for (int z = 0; z < targets.length; z++)
    {
      // The nearest valid target wins. Invalid targets measure -1 and are skipped, and on equal
      // distances the earlier entry is kept.
      if ((distance = measureDistance(targets[z], mode)) != -1)
      {
        if ((bestIndex == -1) || (distance < bestDistance))
        {
          bestDistance = distance;
          bestIndex = z;
        }
      }
    }
    if (bestIndex == -1) {
      return false;
    }
    return checkInRange(targets[bestIndex], bestDistance, mode, interrupt);
  }

  public final boolean tryTarget(GameCanvas game, Actor target, int mode, boolean interrupt)
  {
    if ((this.team == 0) && (Pet.tick == 1)) {
      return false;
    }
    int distance = measureDistance(target, mode);
    if (distance == -1) {
      return false;
    }
    return checkInRange(target, distance, mode, interrupt);
  }

  public final boolean checkInRange(Actor target, int distance, int mode, boolean interrupt)
  {
    // Mode 2 compares against attackRange. An engaged agent passes at any distance, and unless
    // interrupt is set, the target's aggroState is set to 2 and engage runs.
    if (mode == 2)
    {
      if ((distance > this.attackRange) && (!this.engaged))
        return false;
      if (!interrupt)
      {
        target.aggroState = 2;
        engage(target);
      }
      return true;
    }

    // Leash: after wandering more than chaseRange from its aim point, the agent drops engaged, so
    // only targets within alertRange count after that.
    if (GameCanvas.approxMagnitude(this.mob.worldX - this.aimX, this.mob.worldY - this.aimY) > this.chaseRange) {
      this.engaged = false;
    }
    if ((distance > this.alertRange) && (!this.engaged))
      return false;
    if (!interrupt)
    {
      target.aggroState = 2;
      engage(target);
    }
    return true;
  }

  public final int measureDistance(Actor targets, int mode)
  {
    if ((targets == null) || (isInvalidTarget(targets))) {
      return -1;
    }
    int myX = this.mob.worldX;
    int myY = this.mob.worldY;

    int distance = 0;

    if (mode == 2)
    {
      // In mode 2, distance is measured from a point one body height ahead in the facing
      // direction. For example, facing left with height 30 measures from 30 units left of the
      // unit.
      switch (this.facing)
      {
      case 0:
        myY -= this.height;
        break;
      case 1:
        myY += this.height;
        break;
      case 2:
        myX -= this.height;
        break;
      case 3:
        myX += this.height;
        break;
      }
      distance = GameCanvas.approxMagnitude(myX - targets.getMob().worldX, myY - targets.getMob().worldY);
    }
    else
    {
      distance = GameCanvas.approxMagnitude(this.mob.worldX - targets.getMob().worldX, this.mob.worldY - targets.getMob().worldY);
    }

    return distance;
  }

  private boolean isInvalidTarget(Actor targets)
  {
    // The agent itself, dead actors and actors whose unit is inactive can never be targeted.
    if ((targets.equals(this)) || (targets.dead) || (targets.getMob().inactive)) {
      return true;
    }
    return false;
  }

  public final void updateBehavior(GameCanvas game)
  {
    int action = 0;

    switch (this.aiMode)
    {
    // Wander mode: each choice is either a facing-direction walk (subAction 0) lasting 2 to 6
    // ticks, or a pose held for 1 to 5 ticks. Once actionTicks reaches 0, a new choice is made on
    // the next tick.
    case 1:
      if (this.needsNewAction)
      {
        this.actionTicks = chooseStartAction(GameCanvas.randomRange(0, 1));
        this.needsNewAction = false;
      }
      else if (this.actionTicks <= 0)
      {
        this.needsNewAction = true;
      }
      else {
        switch (this.subAction)
        {
        case 0:
          action = game.probeMove(this.mob, this.facing, this.mob.speed);
          GameCanvas.applyDirection(this, action);
          break;
        }

        this.actionTicks -= 1;
      }

      break;
    case 9:
    case 7:
    case 6:
    case 5:
    case 2:
      // Table-driven modes need behaviorTable, and without it they do nothing.
      if (this.behaviorTable == null)
      {
        return;
      }
      if (this.needsNewAction)
      {
        action = GameCanvas.randomRange(0, 1);
        switch (action)
        {
        case 0:
          // The table's direction sets facing and aim. actionTicks keeps the distance
          // pickBehaviorRow read, and that distance is the budget walked off below.
          action = pickBehaviorRow();
          action = startDefenseAction(action);

          this.subAction = 0;
          this.needsNewAction = false;

          break;
        case 1:
          this.subAction = 1;
          this.actionTicks = startRetreatAction(GameCanvas.randomRange(0, 3));

          this.needsNewAction = false;

          break;
        }
      }
      else {
        if (this.actionTicks <= 0)
        {
          this.needsNewAction = true;
        }
        else {
          switch (this.subAction)
          {
          case 0:
            // Each tick moves min(speed, remaining) in the facing direction, passed as facing<<12
            // | distance. For example, speed 3 with 7 left moves 3, 3, then 1.
            int speed = getMobSpeed();

            if (speed > this.actionTicks) {
              speed = this.actionTicks;
            }
            this.actionTicks -= speed;
            action = this.facing << 12;
            action |= speed;
            GameCanvas.applyDirection(this, action);

            break;
          // A retreat pose lasts only until the next tick, and then a new action is chosen.
          case 1:
            this.needsNewAction = true;
            this.actionTicks = 0;
          }
        }
      }

      break;
    }
  }

  private int chooseStartAction(int index)
  {
    int action = 0;

    switch (index)
    {
    case 0:
      action = GameCanvas.randomRange(0, 3);
      action = startDefenseAction(action);
      this.subAction = 0;
      break;
    case 1:
      action = GameCanvas.randomRange(0, 3);
      action = startRetreatAction(action);
      this.subAction = 1;
    }

    return action;
  }

  private int startDefenseAction(int i) {
    int duration = GameCanvas.randomRange(2, 6);

    setFacingValue(i);

    switch (i)
    {
    case 0:
      assignMob(this.mob, encodeDefendAction(0), false);
      break;
    case 1:
      assignMob(this.mob, encodeDefendAction(1), false);
      break;
    case 2:
      assignMob(this.mob, encodeDefendAction(2), false);
      break;
    case 3:
      assignMob(this.mob, encodeDefendAction(3), false);
    }

    return duration;
  }

  public final int startRetreatAction(int i)
  {
    // In mode 4 nothing changes and the duration is 0, so the next tick picks again.
    if (this.mode == 4)
      return 0;

    int duration = GameCanvas.randomRange(1, 5);

    setFacingValue(i);

    switch (i)
    {
    case 0:
      assignMob(this.mob, encodeMoveAction(0), false);
      break;
    case 1:
      assignMob(this.mob, encodeMoveAction(1), false);
      break;
    case 2:
      assignMob(this.mob, encodeMoveAction(2), false);
      break;
    case 3:
      assignMob(this.mob, encodeMoveAction(3), false);
    }

    return duration;
  }

  public final void drawFlicker(Graphics g, int offsetX, int offsetY)
  {
    // With more than 5 seconds left, the overlay is drawn steadily. After that it blinks.
    if (this.flickerBudget > 5)
    {
      drawAnim(g, offsetX, offsetY);
    }
    else
    {
      if (this.blinkCountdown > 0) {
        this.blinkCountdown -= 1;
      } else {
        // Each blink cycle is one tick shorter, down to 2. For example, a period of 6 shows for 3
        // ticks and hides for 4, and the next cycle uses 5.
        this.blinkPeriod -= 1;
        if (this.blinkPeriod < 2) {
          this.blinkPeriod = 2;
        }
        this.blinkCountdown = this.blinkPeriod;
      }

      if (this.blinkCountdown > this.blinkPeriod / 2) {
        drawAnim(g, offsetX, offsetY);
      }
    }

    advanceAnimFrame();
  }

  public final void updateFlicker()
  {
    if (this.mob.fading)
    {
      long now = GameCanvas.currentTime;
      // The budget drops once per second of game time, and at 0 the unit is removed. For example,
      // a budget of 8 lasts about 8 s, with blinking in the last 5.
      if (now - this.lastFlickerTime > 1000L)
      {
        this.lastFlickerTime = now;

        this.flickerBudget -= 1;
        if (this.flickerBudget <= 0) {
          GameCanvas.removeActor(this.mob.id);
        }
      }
    }
  }

  public final void stopFlicker()
  {
    this.mob.fading = false;
  }

  public void onDispose()
  {
  }

  public void onUpdate()
  {
  }
}
