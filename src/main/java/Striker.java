/**
 * Runs two kinds of enemy from one class, chosen by monsterId in the constructor: 20 is the main
 * striker, whose onUpdate walks a state machine of poses, pauses and teleports, and 21 is a slot
 * striker that records its actor index in a static slot table and only follows its active slot.
 * The main striker fires slot strikers through launch, which picks a parked slot, or else the one
 * with least life left, and gives it a movement pattern that updatePattern then applies on every
 * update. slots, slotCount and context are static and shared by every instance until reset clears
 * the table.
 */
public final class Striker extends MobAgent {
    /**
     * Selects the onUpdate branch: 1 and 2 are the attack phases, 3 a pause, 4 the sequence that
     * follows a teleport to the player's spot and 10 a slot striker; any other value does nothing.
     */
    private int strikerState;
    /**
     * One-level history: pushState overwrites it, so only the state just before the last push can
     * be restored.
     */
    private int previousState;
    public int pose;
    /**
     * Each row has one entry, so setFrame is only called with column 0.
     */
    public static final byte[][] poseAnimations = {{0}, {1}, {2}, {3}, {4}, {5}, {6}, {7}};
    public static final byte[][] patternAnimations = {{0}, {1}, {2}, {3}, {4}, {5}};
    /**
     * The bonus burst fires one shot straight at the player plus one pair for each i from 1 to
     * burstCount - 1.
     */
    private int burstCount = 0;
    private boolean pendingShot = false;
    private boolean bonusPending = false;
    /**
     * Shared by several states: it counts shots in tryShoot, counts down the pause in state 3 and
     * uses -1 as a restart marker in state 4.
     */
    private int counter = 0;
    /**
     * Only filled for stages 7 and 11.
     */
    private short[][] positions;
    private int cycleIndex = 0;
    /**
     * A permutation of the nine grid cells that shuffleCells reorders in place, so each call
     * starts from the previous call's order.
     */
    private byte[] shuffle = {0, 1, 2, 3, 4, 5, 6, 7, 8};
    private short[][] cyclePositions = new short[5][2];
    /**
     * Offsets of a 3 by 3 grid; index 4 is the centre (0, 0).
     */
    private byte[][] offsets = {{-1, -1}, {0, -1}, {1, -1}, {-1, 0}, {0, 0}, {1, 0}, {-1, 1}, {0, 1}, {1, 1}};
    // per slot: [0] actor index, [1] remaining life, [2] pattern, [3]/[4] pattern data, [5] bullet type, [6] animation
    private static int[][] slots;
    /**
     * Number of registered slot strikers, static like slots.
     */
    private static int slotCount = 0;
    /**
     * The player, set by every constructor before either branch runs.
     */
    private static Actor context;
    /**
     * Set by launch on the slot striker it fires, not on the launcher; -1 means there is no slot
     * to follow.
     */
    private int activeSlot = -1;
    public int armor;
    // the index each shot of a burst carries (ParticleEmitter.emit)
    public int burstWidth;
    // set by the engine once the hero first comes near; until then the boss waits
    public boolean ready;

    public Striker(Unit u, int monsterId) {
        super(u);
        setContext(GameCanvas.player);
        mode = 4;
        // Any other monsterId leaves strikerState at 0, which onUpdate ignores.
        if (monsterId == 20) {
            if (mob.stage == 7) {
                positions = new short[][]{{115, 130}, {125, 240}, {205, 155}, {305, 175}, {260, 250}};
            } else if (mob.stage == 11) {
                positions = new short[][]{{185, 135}, {300, 155}, {210, 220}, {85, 235}, {305, 270}};
            }
            GameCanvas.player.striker = this;
            state = 4;
            burstWidth = 2;
            burstCount = 2;
            strikerState = 1;
        } else if (monsterId == 21) {
            mob.dormant = false;
            GameCanvas.player.addStriker(this);
            // slotStriker casts GameCanvas.actors at this index to Striker, so u.typeCode must
            // index this actor there.
            registerSlot(u.typeCode);
            strikerState = 10;
            maxHp = 100;
            hp = 100;
            // Integer arithmetic truncates: a base attack of 41 gives 6150 / 100 = 61.
            attack = 150 * Pet.baseAttack(MobAgent.rollRecoverTicks()) / 100;
            armor = 100;
        }
    }

    public final void reset() {
        // Static, so this clears the table for every instance; the next registerSlot allocates a
        // new one.
        slots = null;
        slotCount = 0;
    }

    private static void setContext(Actor actor) {
        context = actor;
    }

    private static void registerSlot(int actorIndex) {
        if (slots == null) {
            slots = new int[5][7];
        }
        slots[slotCount][0] = actorIndex;
        slotCount++;
    }

    public final void onDispose() {
        // Parks each registered slot striker, which makes them the first choices for launch.
        for (int i = 0; i < slotCount; i++) {
            slotStriker(slots[i][0]).mob.parked = true;
        }
    }

    private static Striker slotStriker(int i) {
        return (Striker) GameCanvas.actors[i];
    }

    /**
     * Scans slots in order and takes the first parked one; until then it tracks the lowest
     * remaining life, with ties keeping the earlier slot because of the strict comparison.
     * Example: lives 3, 1, 2 and none parked picks slot 1. The chosen striker is unparked and
     * handed its life, pattern, bullet type and animation.
     */
    private void launch(int aniId, int bulletType, int life, int angle, boolean die) {
        if (slotCount <= 0) {
            return;
        }
        int chosen = -1;
        int minLife = -1;
        int minIndex = 0;
        for (int k = 0; k < slotCount; k++) {
            Unit u = slotStriker(slots[k][0]).mob;
            if (minLife == -1 || minLife > slots[k][1]) {
                minLife = slots[k][1];
                minIndex = k;
            }
            if (u.parked) {
                chosen = k;
                break;
            }
        }
        if (chosen == -1) {
            chosen = minIndex;
        }
        Striker striker = slotStriker(slots[chosen][0]);
        striker.activeSlot = chosen;
        striker.mob.parked = false;
        if (die) {
            // A die launch plays the first pattern animation and starts in pattern 5, holding a
            // cycle position until updatePattern restores the saved bullet type as pattern and the
            // saved animation.
            striker.mob.setAnimation(patternAnimations[0][0], true);
        } else {
            striker.mob.setAnimation(aniId, true);
        }
        striker.setAttackId(angle);
        slots[chosen][1] = life;
        if (die) {
            slots[chosen][2] = 5;
        } else {
            slots[chosen][2] = bulletType;
        }
        slots[chosen][5] = bulletType;
        slots[chosen][6] = aniId;
        applyPattern(striker.mob, chosen);
        GameCanvas.player.needsRefresh = true;
    }

    /**
     * Runs on the launcher, so posX and posY here are the launcher's position.
     */
    private void applyPattern(Unit mob, int slot) {
        switch (slots[slot][2]) {
            case 1:
                // Pattern 1 heads for the player's current position and stores it.
                slots[slot][3] = mob.spotX = context.getX();
                slots[slot][4] = mob.spotY = context.getY();
                break;
            case 2:
                mob.spotX = posX;
                mob.spotY = posY;
                // Pattern 2 starts at the launcher and stores a fixed heading toward the player
                // with a speed from 4 to 6.
                slots[slot][3] = GameCanvas.angleBetween(mob, context.getUnit());
                slots[slot][4] = GameCanvas.randomRange(4, 6);
                break;
            case 3:
                mob.spotX = posX;
                mob.spotY = posY;
                break;
            case 4:
                mob.spotX = posX;
                mob.spotY = posY + 4;
                break;
            case 5:
                // Pattern 5 takes the next of the five cycle positions, wrapping after the last;
                // it then falls into default, which only breaks.
                mob.spotX = cyclePositions[cycleIndex][0];
                mob.spotY = cyclePositions[cycleIndex][1];
                cycleIndex++;
                if (cycleIndex > cyclePositions.length - 1) {
                    cycleIndex = 0;
                }
            default:
                break;
        }
    }

    /**
     * Runs on the slot striker itself. Pattern 1 retargets the player one pixel lower each time
     * the current animation finishes, pattern 2 keeps moving along its stored heading, pattern 3
     * re-aims at the player every update with a step of 4 and pattern 5 waits; 4, 6 and others
     * leave the spot alone.
     */
    private void updatePattern(Unit mob, int slot) {
        switch (slots[slot][2]) {
            case 1:
                if (mob.finished) {
                    mob.spotX = context.getX();
                    mob.spotY = context.getY() + 1;
                    break;
                } else {
                    return;
                }
            case 2:
                // The product is divided by 100: speed 5 with a cosine term of 60 moves 3 along x.
                int dx = slots[slot][4] * GraphicsUtil.cos(slots[slot][3]) / 100;
                int dy = slots[slot][4] * GraphicsUtil.sin(slots[slot][3]) / 100;
                mob.spotX += dx;
                mob.spotY -= dy;
                break;
            case 3:
                int angle = GameCanvas.angleBetween(mob, context.getUnit());
                int stepX = 4 * GraphicsUtil.cos(angle) / 100;
                int stepY = 4 * GraphicsUtil.sin(angle) / 100;
                mob.spotX += stepX;
                mob.spotY -= stepY;
                break;
            case 5:
                // Pattern 5 swaps back once remaining life drops below 4; a die launch with life 6
                // holds its cycle position through three finished animations (6 to 5, 4 and 3)
                // before switching.
                if (slots[activeSlot][1] < 4) {
                    slots[slot][2] = slots[slot][5];
                    mob.setAnimation(slots[slot][6], true);
                    break;
                } else {
                    return;
                }
            case 6:
                return;
            default:
                break;
        }
    }

    /**
     * Each finished animation spends one unit of the slot's life; at 0 the striker parks and drops
     * the slot, so launch can pick it again.
     */
    private void updateActive() {
        if (activeSlot < 0) {
            return;
        }
        Unit unit = slotStriker(slots[activeSlot][0]).mob;
        if (!unit.parked) {
            updatePattern(unit, activeSlot);
            if (unit.finished) {
                // Clearing finished here makes each animation end count once.
                unit.finished = false;
                slots[activeSlot][1]--;
                if (slots[activeSlot][1] < 1) {
                    unit.parked = true;
                    activeSlot = -1;
                }
            }
        }
    }

    private void updateAim() {
        // When the player is to the right (posX smaller), value 3 hides the mob; otherwise 2 shows
        // it.
        if (posX - context.getX() < 0) {
            setFacingValue(3);
        } else {
            setFacingValue(2);
        }
    }

    public final void setFacingValue(int state) {
        // Values other than 2 and 3 leave hidden unchanged.
        if (state == 3) {
            mob.hidden = true;
        } else if (state == 2) {
            mob.hidden = false;
        }
    }

    private void setFrame(int pose, int column) {
        // restart false, so setting the same pose again does not restart its animation.
        this.pose = pose;
        mob.setAnimation(poseAnimations[pose][column], false);
    }

    public final void onDeath() {
        setFrame(6, 0);
    }

    /**
     * Moves five picks to the end of shuffle one at a time, each drawn from the entries not yet
     * picked, then places the five cycle positions on a 48-pixel grid around the player's spot.
     */
    private void shuffleCells() {
        int length = shuffle.length;
        int remaining = length;
        boolean flag = true;
        for (int k = 0; k < 5; k++) {
            byte index = (byte) GameCanvas.randomRange(0, remaining - 1);
            // the first pick is always the centre cell
            if (flag && index != 4) {
                flag = false;
                index = 4;
            }
            byte picked = shuffle[index];
            // Shifts the tail left over the pick and puts the pick last: with index 2, entries 3
            // to 8 move to 2 to 7 and the pick goes to 8.
            System.arraycopy(shuffle, index + 1, shuffle, index, length - 1 - index);
            shuffle[length - 1] = picked;
            remaining--;
        }
        int baseX = context.getUnit().spotX;
        int baseY = context.getUnit().spotY;
        for (int k = 0; k < 5; k++) {
            // The five picks sit at indices 4 to 8 in pick order, so cyclePositions[0] uses the
            // first pick; offset (1, -1) gives baseX + 48 and baseY - 48.
            cyclePositions[k][0] = (short) (baseX + offsets[shuffle[k + 4]][0] * 48);
            cyclePositions[k][1] = (short) (baseY + offsets[shuffle[k + 4]][1] * 48);
        }
    }

    private void launchDefault() {
        // Pattern 1 with bullet type 4 and a life of 1, so the striker parks after one finished
        // animation.
        fireType(1, 4, 1, false);
    }

    private void startVolley() {
        // Cycle positions must be fresh before the launches, since pattern 5 reads them in
        // applyPattern.
        shuffleCells();
        int pattern = GameCanvas.randomRange(1, 5);
        // Five die launches share one random pattern; each takes the next parked slot because
        // launch unparks the one it picks, and with none parked the lowest-life slot is reused.
        fireType(pattern, 6, 6, true);
        fireType(pattern, 6, 6, true);
        fireType(pattern, 6, 6, true);
        fireType(pattern, 6, 6, true);
        fireType(pattern, 6, 6, true);
    }

    private void fireType(int patIndex, int bulletType, int life, boolean die) {
        // Maps patterns 1 to 5 to attack ids; any other index launches nothing.
        int aIndex = patternAnimations[patIndex][0];
        if (patIndex == 4) {
            launch(aIndex, bulletType, life, 109, die);
        } else if (patIndex == 2) {
            launch(aIndex, bulletType, life, 9, die);
        } else if (patIndex == 3) {
            launch(aIndex, bulletType, life, 114, die);
        } else if (patIndex == 1) {
            launch(aIndex, bulletType, life, 104, die);
        } else if (patIndex == 5) {
            launch(aIndex, bulletType, life, 113, die);
        }
    }

    private void moveToRandomPosition() {
        // Picks a random entry of positions and re-aims at the player after moving.
        int i = GameCanvas.randomRange(0, positions.length - 1);
        setPosition(positions[i][0], positions[i][1]);
        updateAim();
    }

    private void updateLogic() {
        // A pending volley, set at the end of state 4, turns to pose 4, removes this striker from
        // the player and fires five slot strikers.
        if (pendingShot) {
            pendingShot = false;
            flagPending = false;
            setFrame(4, 0);
            idle = false;
            GameCanvas.player.needsRefresh = true;
            GameCanvas.player.removeStriker(this);
            startVolley();
        } else {
            // After more than three shots the striker switches to pose 1, whose end teleports it
            // in updateStage.
            if (counter > 3) {
                setFrame(1, 0);
            } else {
                tryShoot();
            }
        }
        if (bonusPending && pose == 3) {
            // The burst waits for the last frame of pose 3 on layout 7 or 11.
            if (mob.layoutId == 7 && mob.frameIndex == mob.getFrameCount() - 1 || mob.layoutId == 11 && mob.frameIndex == mob.getFrameCount() - 1) {
                bonusPending = false;
                GameCanvas.player.needsRefresh = true;
                GameCanvas.player.removeStriker(this);
                GameCanvas.animator.emit(this, getMobX(), getAttackPointY(), GameCanvas.angleBetween(mob, context.getUnit()), 5, burstWidth, mob.spriteSet);
                for (int i = 1; i < burstCount; i++) {
                    // 90 / burstCount is divided first: burstCount 2 gives 45 and three shots at 0
                    // and plus or minus 45; burstCount 3 gives 30 and five shots at 0, plus or
                    // minus 30 and plus or minus 60.
                    GameCanvas.animator.emit(this, getMobX(), getAttackPointY(), GameCanvas.angleBetween(mob, context.getUnit()) + 90 / burstCount * i, 5, burstWidth, mob.spriteSet);
                    GameCanvas.animator.emit(this, getMobX(), getAttackPointY(), GameCanvas.angleBetween(mob, context.getUnit()) - 90 / burstCount * i, 5, burstWidth, mob.spriteSet);
                }
                GameCanvas.player.needsRefresh = true;
                GameCanvas.player.removeStriker(this);
            }
        }
    }

    private void tryShoot() {
        if (!ready) {
            return;
        }
        // A pose still playing blocks the next shot until its animation finishes; after pose 4 it
        // then stops here.
        if (!idle) {
            if (!mob.finished) {
                return;
            }
            idle = true;
            if (pose == 4) {
                return;
            }
        }
        // Always true while counter is at least 0; a negative counter shoots only when odd or in
        // pose 0, so -2 in pose 1 falls to pose 0.
        if (counter >= 0 || counter % 2 != 0 || pose == 0) {
            flagPending = false;
            setFrame(3, 0);
            idle = false;
            bonusPending = true;
            counter++;
        } else {
            setFrame(0, 0);
        }
    }

    private void pushState(int to) {
        previousState = strikerState;
        strikerState = to;
    }

    private void popState() {
        strikerState = previousState;
    }

    private void updateStage() {
        updateLogic();
        // Reached once: pose becomes 5 right away, so the shake and fade start only on the first
        // update that shows the last frame of pose 4.
        if (pose == 4 && mob.frameIndex == mob.getFrameCount() - 1) {
            if (pose == 4) {
                pushState(3);
                pose = 5;
                // The pause lasts counter + 1 finished pose-5 animations; with 6 frames counter is
                // 24 / 6 = 4, so five.
                counter = 24 / mob.getFrameCount();
            }
            GameCanvas.startShake(3);
            GameCanvas.startFade(1, GameCanvas.fadeTypeDefault);
        }
        if (mob.finished) {
            mob.finished = false;
            if (pose == 4) {
                pushState(3);
                pose = 5;
                counter = 24 / mob.getFrameCount();
            } else if (pose == 1) {
                // Pose 1 ending moves the striker to the player's spot and starts the state-4
                // sequence.
                setPosition(context.getUnit().spotX, context.getUnit().spotY);
                setFrame(2, 0);
                pushState(4);
            } else {
                setFrame(1, 0);
                // Any other pose ending returns to pose 1 and fires one slot striker.
                launchDefault();
            }
        }
    }

    public final void onUpdate() {
        switch (strikerState) {
            case 1:
                // Below half of getMaxHp the agent moves to state 2 and spreads three shots
                // instead of two.
                if (hp < (getMaxHp() >> 1)) {
                    // Checked only in state 1; later pushes from state 2 save 2, so pauses and the
                    // state-4 sequence return to state 2 with burstCount still 3.
                    pushState(2);
                    burstCount = 3;
                }
                updateStage();
                return;
            case 2:
                updateStage();
                return;
            case 3:
                // Popping happens at the top of the next update after counter passes below 0;
                // setFrame(5, 0) still runs on that update.
                if (counter < 0) {
                    MobAgent.resetPause();
                    popState();
                }
                setFrame(5, 0);
                if (mob.finished) {
                    counter--;
                    mob.finished = false;
                    return;
                }
                break;
            case 4:
                // -1 restarts the sequence with pose 3 and an armed burst; the burst here is a
                // single slot striker launched at frame 4.
                if (counter == -1) {
                    setFrame(3, 0);
                    bonusPending = true;
                    counter = 0;
                }
                if (bonusPending && pose == 3 && mob.frameIndex == 4) {
                    bonusPending = false;
                    launchDefault();
                }
                if (mob.finished) {
                    mob.finished = false;
                    // Pose 3 ending moves to pose 1 with another launch; pose 1 ending moves to a
                    // random position, returns to the saved state and arms pendingShot for the
                    // volley; any other pose goes to pose 0 and marks the restart.
                    if (pose == 3) {
                        setFrame(1, 0);
                        launchDefault();
                        return;
                    }
                    if (pose == 1) {
                        moveToRandomPosition();
                        setFrame(2, 0);
                        popState();
                        pendingShot = true;
                        return;
                    }
                    setFrame(0, 0);
                    counter = -1;
                    return;
                }
                break;
            case 10:
                // Slot strikers only follow their active slot.
                updateActive();
                break;
            default:
                break;
        }
    }
}
