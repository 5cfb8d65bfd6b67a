/**
 * Drives one of two fighters in a ring match as a tick-based state machine, reading and often
 * setting the other fighter's state through opponent. update runs once per tick: it refreshes
 * morale and guard, decides which actions are on offer (actionFlags holds triggerAction codes),
 * hands control to AppTHQWWEX.updateController, then calls runStateMachine, which moves the
 * fighter and changes state before updateStance rebuilds the position bits in stance. Every state
 * change goes through setState, which runs exit and entry effects, sets lock flag 1, loads the
 * state's animation and converts its table duration from milliseconds to ticks at 36 per second.
 * triggerAction, tryReversal, applyAttack and applyHit start moves and apply their damage, with
 * health, morale, guard and power all kept between 0 and FULL. Headings are masked to 0..511, so
 * adding 256 reverses a direction.
 */
final class FighterAi
{

    /**
     * Upper bound for health, reserve, morale, stamina, power and guard, and also the divisor that
     * turns table milliseconds into ticks (value * 36 / FULL).
     */
    private static final int FULL = 1000;
    private static final int WALK_ANIMATION = 5;
    /**
     * Half of the 512-unit heading circle: adding it to a heading and masking with 0x1ff reverses
     * the direction, while 128 is a quarter turn.
     */
    private static final int PI = 256;
    /**
     * Morale gained per regeneration interval at full health; update scales it by health / FULL,
     * so at health 500 the base gain is 35.
     */
    private static final int REGEN_RATE = 70;
    /**
     * Guard lost per decay interval at full morale; update scales it by morale / FULL, so at
     * morale 500 it is 20, and never less than 1.
     */
    private static final int DEGEN_RATE = 40;
    /**
     * Falling below MIN_MORALE sets status flag 0x20 and rising above MAX_MORALE clears it; the
     * gap between the two thresholds keeps the flag from toggling on small changes.
     */
    private static final int MIN_MORALE = 200;
    private static final int MAX_MORALE = 700;
    /**
     * Regeneration and decay each fire once more than this many ticks have passed since they last
     * fired, which makes the interval 37 ticks.
     */
    private static final int FRAME_INTERVAL = 36;
    /**
     * Share out of 256 of the remaining turn that displayHeading closes each tick, a little over
     * half.
     */
    private static final int PIVOT_RATE = 130;
    int modelIndex;
    int animDuration;
    boolean animLoops;
    int segmentLength;
    int[] path;
    int pathSegment;
    byte style;
    byte origin;
    int lastStepTime;
    int[] trail;
    int tickCounter;
    /**
     * The other fighter; update, runStateMachine and updateStance read it every tick and many
     * transitions set its state too, so it has to be assigned before the first update.
     */
    FighterAi opponent;
    /**
     * Rebuilt every tick in update: 0 offers nothing, 1 offers the codes in actionFlags, 2 and 3
     * belong to states 50 and 51, 4 and 5 to the pin and submission states, and 6 means the
     * opponent is in a state canReverse may answer.
     */
    int actionKind;
    /**
     * Bit set of triggerAction codes valid this tick; the AI masks these bits and passes them
     * straight to triggerAction.
     */
    int actionFlags;
    /**
     * Only used to notice a change of actionKind for the player, which restarts the hint tick.
     */
    private int lastActionKind;
    int animation;
    int startOffset;
    String name = "temp";
    int index;
    /**
     * Angle from this fighter toward the opponent, refreshed by updateStance; walking, steering
     * and status flag 2 compare heading with it.
     */
    private int desiredHeading;
    /**
     * Per-fighter modifiers; the shown code reads indices 0, 1, 3, 4, 5, 6 and 7 as multipliers in
     * the speed, regeneration, power and damage formulas.
     */
    int[] attributes = new int[8];
    /**
     * 4-bit direction mask for the reversal prompt, rebuilt by rollPromptKeys with exactly the
     * requested number of set bits.
     */
    int promptKeys = 5;
    int x;
    int y;
    int z;
    /**
     * Facing in 0..511; displayHeading eases toward it each tick, except when setHeading sets both
     * at once.
     */
    int heading;
    /**
     * Length of the current state in ticks, never below 1, set by setState from the state table or
     * from the loaded animation's length.
     */
    int stateDuration;
    int displayHeading;
    /**
     * Bit 1 follows isStateLocked for the current state, 2 means heading lies within 50 units of
     * desiredHeading, 4 is set from the end of state 48 until the entity is dropped, 8 and 0x10
     * count rebounds out of state 7, 0x20 marks low morale and 0x40 a knockdown lasting until
     * cooldownUntil.
     */
    private int statusFlags;
    /**
     * Cell index from AppTHQWWEX.pointToCell, recomputed after every runStateMachine call.
     */
    int sector;
    boolean isPlayer;
    /**
     * Tick at which the current state began; isTimerExpired and elapsedFraction both measure from
     * here.
     */
    int stateStartTime;
    int health;
    int reserve;
    /**
     * Ranges over 0..FULL; drops in applyHit and applyAttack, regains every 37 ticks at a rate
     * scaled by health, and while status flag 0x20 is set it slows walking and weakens the damage
     * this fighter's attacks deal.
     */
    int morale;
    int stamina;
    boolean visible;
    /**
     * Change it only through setState so that the exit and entry effects, animation, duration and
     * lock flag stay consistent with it.
     */
    int state;
    private int previousState;
    private int previousStateTime;
    int animTime;
    /**
     * Ranges over 0..FULL; raised by hits, lowered every 37 ticks, quartered when an already
     * knocked-down fighter is attacked, and squared against a random number in applyAttack to
     * decide a knockdown.
     */
    private int guard = 0;
    /**
     * Position and contact bits rebuilt by updateStance each tick; bit 1 (inside the ring) is the
     * only bit kept, and it only flips when a rope climb in states 35 to 38 finishes.
     */
    int stance;
    /**
     * Tick until which the fighter is stunned; the idle and down states ignore all input while it
     * lies ahead.
     */
    int stunUntil;
    int comboCount;
    int hitCount;
    /**
     * Tick after which update clears status flag 0x40; while this fighter is in state 39 or 40 the
     * opponent's value is pushed back 4 ticks every tick.
     */
    int cooldownUntil;
    int lastRegenTick;
    private int lastDecayTick;
    /**
     * Ranges over 0..FULL; filled in state 47 and by the opponent's landed moves, and reset to 0
     * by codes 0x800000, 0x4000 and 0x8000.
     */
    int power;
    /**
     * Index into coordA, coordB, codeTable and entityStart of the entity updateStance found within
     * reach.
     */
    int targetIndex;
    /**
     * Position from before the last runStateMachine call; comparing it with x and y detects a
     * fighter that did not move.
     */
    int lastX;
    int lastY;
    int lastHitTime;
    // Animation rate: 256 is normal speed, 128 half.
    int animSpeed = 256;
    // The power the HUD meter shows; it catches up with power.
    int shownPower;
    // 255 opaque, 128 half faded.
    int opacity = 255;

    static
    {
        int[] attrs = {2900, 2100, 1350, 1900, 1300, 1950, 2600, 2400, 1950, 2700, 2350};
    }


    /**
     * isPlayer decides whether control comes from the AppTHQWWEX key fields or from
     * AppTHQWWEX.aiAction, and on which side resetPosition places the fighter.
     */
    FighterAi(boolean isPlayer)
    {
        this.isPlayer = isPlayer;
    }


    final void init()
    {
        resetPosition();
        stance = 1;
        // Flags are cleared before setState so that the lock flag setState writes for state 0 is
        // kept; isStateLocked(0) is true.
        statusFlags = 0;
        // Setting -1 first stops setState(0) from returning early on an unchanged state, so the
        // idle animation and duration really load; the two lines after it then backdate the idle
        // state to tick 0.
        state = -1;
        setState(0);
        stateStartTime = 0;
        previousState = state;
        previousStateTime = stateStartTime;
        lastHitTime = -1;
        stunUntil = 0;
        actionKind = 0;
        lastActionKind = 0;
        lastRegenTick = 0;
        // All four gauges start full while power starts empty.
        health = FULL;
        reserve = FULL;
        morale = FULL;
        stamina = FULL;
        power = 0;
        comboCount = 0;
        hitCount = 0;
        guard = 0;
        lastDecayTick = 0;
        cooldownUntil = 0;
        visible = true;
        opacity = 255;
    }

    final void setOpacity(int alpha)
    {
        opacity = alpha;
    }


    /**
     * The player starts at x -15872 with heading 0, the AI mirrored at x 15872 with heading 256,
     * the opposite way; z 15872 is the same height update gives a fighter inside the ring.
     */
    final void resetPosition()
    {
        x = -15872;
        y = 0;
        z = 15872;
        if (!isPlayer)
        {
            x = -x;
            heading = 256;
        }
        else
            heading = 0;
        displayHeading = heading;
        // Syncing lastX and lastY makes the first movement comparisons start from the reset
        // position rather than from an old one.
        lastX = x;
        lastY = y;
    }
    /**
     * Runs once per tick. The order is: timed regeneration and decay, then working out which
     * contextual action is offered (actionKind/actionFlags), then input or AI, then the state
     * machine. After that come display smoothing, height, the saved previous position, and
     * animTime.
     */
    final void update()
    {
        // These locals shadow the fields, so the lastX and lastY assignments at the end store the
        // position from before runStateMachine moved the fighter.
        int x = this.x;
        int y = this.y;
        FighterAi self = this;
        // Worked example: at health 1000 regen is 70; outside states 0 and 1 it is quartered to
        // 17; with attributes[7] at 2 the gain is 17 + (34 >> 2) = 25.
        if (AppTHQWWEX.tick - self.lastRegenTick > FRAME_INTERVAL)
        {
            self.lastRegenTick = AppTHQWWEX.tick;
            int regen = REGEN_RATE*self.health/FULL;
            if (self.state != 0 && self.state != 1)
                regen >>= 2;
            int gain = regen + (regen*self.attributes[7] >> 2);
            self.morale += AppTHQWWEX.max(1, gain);
            // Regaining morale above MAX_MORALE ends low-morale mode here; only applyHit and
            // applyAttack can start it.
            if (self.morale > MAX_MORALE)
                self.setStatusFlag(0x20, false);
            if (self.morale > FULL)
                self.morale = FULL;
        }
        self = this;
        // Guard decays faster at higher morale: morale 1000 removes 40 per interval, morale 100
        // removes 4, and morale 0 still removes 1.
        if (AppTHQWWEX.tick - self.lastDecayTick > FRAME_INTERVAL)
        {
            self.lastDecayTick = AppTHQWWEX.tick;
            self.guard -= AppTHQWWEX.max(1, DEGEN_RATE*self.morale/FULL);
            if (self.guard < 0)
                self.guard = 0;
        }
        // The knockdown flag set in applyAttack lasts until the tick passes cooldownUntil.
        if (self.hasStatusFlag(0x40) && self.cooldownUntil < AppTHQWWEX.tick)
            self.setStatusFlag(0x40, false);
        self = this;
        // Both values are rebuilt from scratch; the chain below is checked in order and only the
        // first matching branch sets actionKind.
        self.actionFlags = self.actionKind = 0;
        // States 0x3d and 0x3e (61, 62) belong to the pin and 0x39 and 0x3a (57, 58) to the
        // submission hold; match type 3 offers neither kind.
        if (self.state == 0x3d || self.state == 0x3e)
        {
            if (AppTHQWWEX.matchType != 3)
                self.actionKind = 4;
        }
        else
        if (self.state == 0x39 || self.state == 0x3a)
        {
            if (AppTHQWWEX.matchType != 3)
                self.actionKind = 5;
        }
        else
        if (self.opponent.state == 8 || self.opponent.state == 39 || self.opponent.state == 40 || self.opponent.state == 41 || self.opponent.state == 3)
        {
            // canReverse requires this kind, which an opponent in state 3, 8, 39, 40 or 41 gives
            // whatever this fighter is doing.
            self.actionKind = 6;
        }
        else
        if (!self.hasStatusFlag(0x40) && self.stunUntil <= AppTHQWWEX.tick)
        {
            // The remaining branches need the fighter free of the knockdown flag and of any stun;
            // states 0x4b, 0x4c and 0x4f then offer only 0x400000, which triggerAction turns into
            // states 83 and 84.
            if (self.state == 0x4b || self.state == 0x4f || self.state == 0x4c)
            {
                self.actionKind = 1;
                self.actionFlags = 0x400000;
            }
            else
            if (self.state == 0 || self.state == 1 || self.state == 8)
            {
                // From idle, walking or state 8, close range (0x400 with both fighters on the same
                // side of the ropes) leads to the branches below; otherwise the first match wins
                // among 0x2000 (a corner-post bit in 0x1e, opponent near the centre and within
                // 53248), 0x1000 (an entity in reach), 2 (opponent stunned in state 2 or 7), and,
                // when no entity is held, 4 in low-morale mode or 1.
                self.actionKind = 1;
                // While holding an entity only the armed strike 0x100 can be offered, and the AI
                // also needs canCounterStrike.
                if (self.hasStatusFlag(4))
                {
                    if (self.hasStance(0x400) && ((self.opponent.stance ^ self.stance) & 1) == 0 && (self.isPlayer || self.canCounterStrike()))
                        self.actionFlags |= 0x100;
                }
                else
                if (self.hasStance(0x400) && ((self.opponent.stance ^ self.stance) & 1) == 0)
                {
                    // Against an opponent with flag 1, the offer is 0x200 plus 0x80, or 0x800000
                    // instead of 0x80 when power is full and this fighter is in the ring;
                    // triggerAction later resolves 0x80 into 0x100000 or 0x80000.
                    if (self.opponent.hasStatusFlag(1))
                    {
                        if (self.canCounterStrike())
                        {
                            self.actionFlags |= 0x200;
                            if (self.power <FULL || !self.hasStance(1))
                                self.actionFlags |= 0x80;
                            else
                                self.actionFlags |= 0x800000;
                        }
                    }
                    else
                    if (self.opponent.state == 0x1e || self.opponent.state == 0x1f)
                        self.actionKind = 0;
                    else
                    {
                        // Opponent states 0x1e and 0x1f block close actions entirely; otherwise
                        // 0x800 is always offered, and the match type decides whether 0x10
                        // (opponent in 0x17) or 0x40 (opponent in 0x18) is added, with types 0, 3,
                        // 4, 5, 7 and 8 also needing this fighter inside the ring. The else binds
                        // to the inner if, so 0x40 is only tried when the 0x10 test fails.
                        self.actionFlags |= 0x800;
                        if (AppTHQWWEX.matchType != 6 && (AppTHQWWEX.matchType == 1 || AppTHQWWEX.matchType == 2 || (AppTHQWWEX.matchType == 0 || AppTHQWWEX.matchType == 3 || AppTHQWWEX.matchType == 4 || AppTHQWWEX.matchType == 5 || AppTHQWWEX.matchType == 7 || AppTHQWWEX.matchType == 8) && self.hasStance(1)))
                            if (AppTHQWWEX.matchType != 4 && AppTHQWWEX.matchType != 5 && self.opponent.state == 0x17)
                                self.actionFlags |= 0x10;
                            else
                            if (self.opponent.state == 0x18)
                                self.actionFlags |= 0x40;
                    }
                }
                else
                if (self.hasStance(30) && self.opponent.hasStance(0x4000) && AppTHQWWEX.isNear(self.opponent.x, self.opponent.y, self.x, self.y, 53248))
                    self.actionFlags |= 0x2000;
                else
                if (self.hasStance(0x2000))
                    self.actionFlags |= 0x1000;
                else
                if (self.opponent.stunUntil > AppTHQWWEX.tick && (self.opponent.state == 2 || self.opponent.state == 7))
                    self.actionFlags |= 2;
                else
                if (!self.hasStatusFlag(4))
                    self.actionFlags |= self.hasStatusFlag(0x20) ? 4 : 1;
            }
            else
            if ((self.state == 2 || self.state == 3 || self.state == 7) && self.hasStatusFlag(2) && ((self.opponent.stance ^ self.stance) & 1) == 0 && self.opponent.state != 0x23 && self.opponent.state != 0x24 && self.opponent.state != 0x22 && self.opponent.state != 0x25 && self.opponent.state != 0x26)
            {
                // Running states offer a hit only while aligned (flag 2), on the same side of the
                // ropes and with the opponent outside states 0x22 to 0x26; a locked opponent gets
                // 2 or 8, any other gets 0x1000000.
                self.actionKind = 1;
                if (self.opponent.hasStatusFlag(1))
                    self.actionFlags |= 2 | 8;
                else
                    self.actionFlags |= 0x1000000;
            }
            else
            if (self.state == 0x32)
            {
                // States 0x32 and 0x33 offer fixed groups: 0xf0000 covers codes 0x10000 to
                // 0x80000, and 0x30c000 covers 0x4000, 0x8000, 0x100000 and 0x200000.
                self.actionKind = 2;
                self.actionFlags |= 0xf0000;
            }
            else
            if (self.state == 0x33)
            {
                self.actionKind = 3;
                self.actionFlags |= 0x30c000;
            }
            else
            if (self.state == 0x4f)
            {
                self.actionKind = 1;
                self.actionFlags |= 0x400000;
            }
            else
            if ((self.state == 0x17 || self.state == 0x18) && self.opponent.state != 0x12 && self.opponent.state != 0x15)
            {
                // Down states 0x17 and 0x18 offer only 0x20, withheld while the opponent is in
                // 0x12 or 0x15, and restart promptTimer at 36 on every such tick.
                self.actionKind = 1;
                self.actionFlags = 0x20;
                AppTHQWWEX.promptTimer = 36;
            }
        }

        // Kind 1 with no flags means nothing can actually be done.
        if (actionFlags == 0 && actionKind == 1)
            actionKind = 0;
        // Unless cinematicMode is 1, every code except 0x20 is removed, and the kind goes with it
        // when nothing is left.
        if (AppTHQWWEX.cinematicMode != 1)
        {
            actionFlags &= 0x20;
            if (actionFlags == 0)
                actionKind = 0;
        }
        // A changed kind restarts the player's hint 4 ticks ahead.
        if(isPlayer) {
            if(lastActionKind != actionKind) {
                AppTHQWWEX.hintTick = AppTHQWWEX.tick + 4;
                lastActionKind = actionKind;
            }
        }
        // The controller sees this tick's actionKind and actionFlags before the state machine acts
        // on them.
        AppTHQWWEX.updateController(this);
        runStateMachine();
        // The sum is masked because + binds tighter than &, keeping the result in 0..511; if
        // angleDiff reports 100 units, displayHeading turns 50 this tick (100 * 130 >> 8).
        displayHeading = displayHeading + (AppTHQWWEX.angleDiff(heading, displayHeading) * PIVOT_RATE >> 8) & 0x1ff;
        // In-ring fighters stand at z 15872, all others at 0.
        z = hasStance(1) ? 15872 : 0;
        // Worked example for state 82 with stateDuration 80: at entry clamp(60 + 160 - 80, 0, 80)
        // gives 80 and z is 124 << 7 = 15872; after 40 ticks the clamp gives 60 and z is 11904;
        // from 70 ticks on z is 0.
        if (opponent.hasStance(1) && !hasStance(1) && state == 82)
        {
            z = 124 * (stateDuration - (AppTHQWWEX.tick - stateStartTime)) / stateDuration << 7;
            z = AppTHQWWEX.clamp(stateDuration * 3 / 4 + 2 * (stateDuration - (AppTHQWWEX.tick - stateStartTime)) - stateDuration, 0, stateDuration) * 124 / stateDuration << 7;
        }
        // the previous frame position is the one from before the state machine ran
        lastX = x;
        lastY = y;
        // animTime is reset to 0 when an animation loads, then grows by 1024 on each later tick
        // of the state. It works as an animation time accumulator.
        if (stateStartTime != AppTHQWWEX.tick)
            animTime += animSpeed << 2;
        // While running along the ropes, the animation clock is replaced with a lead-in based on
        // distance. animDuration is updated to match, in milliseconds (ticks * 1000 / 36).
        if (state == 41)
        {
            // i and k are the offsets to the opponent divided by 4, i1 is 20480 >> 3 = 2560 when
            // the opponent has flag 1 and 16384 >> 3 = 2048 otherwise, and lead is the remaining
            // gap k1 shifted left 2 and divided by a fixed square root.
            int i = this.x - opponent.x >> 2;
            int k = this.y - opponent.y >> 2;
            int i1 = (opponent.hasStatusFlag(1) ? 20480 : 16384) >> 3;
            int k1 = AppTHQWWEX.sqrt(i * i + k * k) - AppTHQWWEX.sqrt(i1 * i1);
            int lead = (k1 << 2) / AppTHQWWEX.sqrt(7887672);
            int i2 = lead + (AppTHQWWEX.tick - stateStartTime);
            // i2 - lead is just the elapsed ticks, so animTime advances 128 per tick scaled to
            // 70%, while animDuration counts lead plus elapsed ticks in milliseconds.
            animTime = i2 - lead << 7;
            animDuration = i2 * 1000 / 36;
            animTime = animTime * 700 / FULL;
        }
    }

    /**
     * Pulls the pair toward fixed spacing about their midpoint: this fighter toward the point 6144
     * before it along desiredHeading, and, when isRight is true, the opponent toward the point
     * 6144 past it, each covering step/256 of its gap. With step 256 both land exactly 12288
     * apart; with step 70 about 27% of each gap closes per tick. Headings turn by half their
     * difference from desiredHeading, scaled by the same fraction.
     */
    private void steer(int step, boolean isRight)
    {
        int midX = x + opponent.x >> 1;
        int midY = y + opponent.y >> 1;
        int leftX = midX - AppTHQWWEX.dirX(desiredHeading, 6144);
        int leftY = midY - AppTHQWWEX.dirY(desiredHeading, 6144);
        x += (leftX - x) * step >> 8;
        y += (leftY - y) * step >> 8;
        int rightX = midX + AppTHQWWEX.dirX(desiredHeading, 6144);
        int rightY = midY + AppTHQWWEX.dirY(desiredHeading, 6144);
        int turn = AppTHQWWEX.angleDiff(desiredHeading, heading) >> 1;
        heading += turn * step >> 8;
        heading&=0x1ff;
        if (isRight)
        {
            opponent.x += (rightX - opponent.x) * step >> 8;
            opponent.y += (rightY - opponent.y) * step >> 8;
            // The opponent turns toward its own desiredHeading, which its updateStance keeps aimed
            // at its own opponent.
            int dw = AppTHQWWEX.angleDiff(opponent.desiredHeading, opponent.heading) >> 1;
            opponent.heading += dw * step >> 8;
            opponent.heading&=0x1ff;
        }
    }

    /**
     * Advances the current state by one tick: moves the fighter, reads player keys or
     * AppTHQWWEX.aiAction, and calls setState or triggerAction when a timer or condition ends the
     * state. Many states simply return to 0, 23 or 24 once isTimerExpired(stateDuration) holds.
     * updateStance and the flag 2 refresh run after the switch, so the next tick's update sees
     * stance for the new position.
     */
    private void runStateMachine()
    {

        switch(state) {
            case 0: // '\0'
                // The idle animation is chosen every tick because it changes with the knockdown,
                // stun and low-morale flags.
                animation = mapStateToAnimation(state);
                // A knocked-down or stunned fighter stays idle and ignores both input and
                // aiAction.
                if (hasStatusFlag(0x40) || stunUntil > AppTHQWWEX.tick)
                    break;
                if (isPlayer)
                {
                    // Walking keys win over run keys, and a run is refused in low-morale mode or
                    // while holding an entity (0x24 covers flags 0x20 and 4).
                    if (AppTHQWWEX.moveKeys != 0)
                    {
                        setState(1);
                    } else if (!hasStatusFlag(0x24) && AppTHQWWEX.runKeys != 0)
                    {
                        // runKeys & -runKeys keeps only the lowest set key bit, so two run keys
                        // held together give one direction.
                        heading = AppTHQWWEX.keyToHeading(AppTHQWWEX.runKeys & -AppTHQWWEX.runKeys);
                        setState(2);
                        // Input and run keys are cleared so the same press cannot start another
                        // run on the next tick.
                        AppTHQWWEX.input.reset();
                        AppTHQWWEX.resetRunKeys();
                        AppTHQWWEX.clearKeys();
                    }
                    break;
                }
                // The AI idle branch acts on aiAction; actions 1 and 5 first wait more than 9
                // ticks in idle.
                switch (AppTHQWWEX.aiAction)
                {
                    case 1: // '\001'
                        if (isTimerExpired(9))
                        {
                            // The close-range codes on offer among 0x100, 0x200 and 0x800 go into
                            // aiAttackFlags and state 8 fires them when its timer ends; one time
                            // in four (random & 3 == 0) the AI also waits 108 ticks.
                            if (hasStance(0x400) && (actionFlags & 0xb00) != 0)
                            {
                                AppTHQWWEX.aiAttackFlags = actionFlags & 0xb00;
                                setState(8);
                                if ((GameClock.random() & 3) == 0)
                                    AppTHQWWEX.aiWait(108);
                                AppTHQWWEX.setAiState(0);
                            } else
                            {
                                setState(1);
                            }
                        }
                        break;

                    case 5: // '\005'
                        if (isTimerExpired(9))
                            if (hasStance(0x400))
                            {
                                // 0x80 (followed by a 72-tick wait) is preferred over 0x800000;
                                // with neither on offer the AI stays idle.
                                if ((actionFlags & 0x80) != 0)
                                {
                                    AppTHQWWEX.aiAttackFlags = 128;
                                    setState(8);
                                    AppTHQWWEX.aiWait(72);
                                    AppTHQWWEX.setAiState(0);
                                } else
                                if ((actionFlags & 0x800000) != 0)
                                {
                                    AppTHQWWEX.aiAttackFlags = 0x800000;
                                    setState(8);
                                    AppTHQWWEX.setAiState(0);
                                }
                            } else
                            {
                                setState(1);
                            }
                        break;

                    case 3: // '\003'
                    case 4: // '\004'
                    case 6: // '\006'
                    case 7: // '\007'
                    case 8: // '\b'
                    case 9: // '\t'
                    case 10: // '\n'
                    case 11: // '\013'
                        // Action 7 straight after walking takes code 1 when offered, otherwise
                        // waits 36 ticks; every path that does not trigger starts walking.
                        if (AppTHQWWEX.aiAction == 7 && previousState == 1)
                            if ((actionFlags & 1) != 0)
                            {
                                triggerAction(1, 0x1000);
                                break;
                            } else
                            {
                                AppTHQWWEX.aiWait(36);
                            }
                        setState(1);
                        break;

                    case 12: // '\f'
                        // Action 12 calls aiMoveTo with x stepLength(4) and y 0; once selectedCell
                        // equals this fighter's sector it stays idle and, unless close to the
                        // opponent, faces heading 256.
                        AppTHQWWEX.aiMoveTo(AppTHQWWEX.stepLength(4), 0, true);
                        if (AppTHQWWEX.selectedCell != sector)
                            setState(1);
                        else
                        if (!hasStance(0x400))
                            heading = 256;
                        break;
                }
                break;

            case 1: // '\001'
                // dir stays -1 when nothing should move the fighter this tick; any other value is
                // the walking direction used at the end of the case.
                int dir = -1;
                // Player walking mirrors idle: movement keys give the direction, run keys start a
                // run, and no keys stop.
                if (isPlayer)
                    if (AppTHQWWEX.moveKeys != 0)
                    {
                        dir = AppTHQWWEX.moveDirection;
                    } else
                    if (!hasStatusFlag(0x24) && AppTHQWWEX.runKeys != 0)
                    {
                        heading = AppTHQWWEX.keyToHeading(AppTHQWWEX.runKeys & -AppTHQWWEX.runKeys);
                        setState(2);
                        AppTHQWWEX.input.reset();
                        AppTHQWWEX.resetRunKeys();
                        AppTHQWWEX.clearKeys();
                    } else
                    {
                        setState(0);
                    }
                else
                    switch (AppTHQWWEX.aiAction)
                    {
                        case 0: // '\0'
                            setState(0);
                            break;

                        case 1: // '\001'
                        case 5: // '\005'
                            // Actions 1 and 5 walk toward the opponent's sector until in contact
                            // (stance 512), then stop.
                            if (hasStance(512))
                                setState(0);
                            else
                                AppTHQWWEX.aiMoveToSector(opponent.sector);
                            break;

                        case 2: // '\002'
                        {
                            // Action 2 walks to a point 0xf000 behind this fighter, the opposite
                            // way from desiredHeading.
                            int dx = AppTHQWWEX.dirX(desiredHeading + 256, 0xf000);
                            int dy = AppTHQWWEX.dirY(desiredHeading + 256, 0xf000);
                            AppTHQWWEX.aiMoveToPoint(x + dx, y + dy);
                            break;
                        }

                        case 3: // '\003'
                            // Action 3 near the centre backs away while in contact, otherwise
                            // turns away (snapped, only in the ring) and runs; away from the
                            // centre it walks to (0, 0) and waits 36 ticks once standing in the
                            // selected cell.
                            if (hasStance(0x4000))
                            {
                                if (hasStance(512))
                                {
                                    int dx = AppTHQWWEX.dirX(desiredHeading + 256, 0xf000);
                                    int dy = AppTHQWWEX.dirY(desiredHeading + 256, 0xf000);
                                    AppTHQWWEX.aiMoveToPoint(x + dx, y + dy);
                                } else
                                {
                                    if (hasStance(1))
                                        heading = AppTHQWWEX.snapHeading(desiredHeading + 256) & 0x1ff;
                                    setState(2);
                                }
                            } else
                            {
                                AppTHQWWEX.aiMoveTo(0, 0, true);
                                if (AppTHQWWEX.selectedCell == sector)
                                    AppTHQWWEX.aiWait(36);
                            }
                            break;

                        case 4: // '\004'
                            // Action 4 acts only at a corner post: it climbs with 0x2000 when
                            // offered, else takes code 1 with a 40% chance, then waits.
                            if (hasStance(30))
                            {
                                if ((actionFlags & 0x2000) != 0)
                                {
                                    triggerAction(0x2000, 0x1000);
                                    AppTHQWWEX.aiWait(180);
                                } else
                                {
                                    if (AppTHQWWEX.random(100) < 40 && (actionFlags & 1) != 0)
                                        triggerAction(1, 0x1000);
                                    AppTHQWWEX.aiWait(72);
                                }
                            }
                            break;

                        case 6: // '\006'
                            // Action 6 picks up an entity once one is in reach, otherwise lets
                            // aiPickWeapon choose one and walks to its coordinates.
                            if (hasStance(0x2000))
                            {
                                if ((actionFlags & 0x1000) != 0)
                                {
                                    triggerAction(0x1000, 0x1000);
                                } else
                                {
                                    AppTHQWWEX.aiWait(72);
                                }
                            } else
                            {
                                AppTHQWWEX.aiPickWeapon();
                                AppTHQWWEX.aiMoveTo(AppTHQWWEX.coordA[AppTHQWWEX.targetUnit], AppTHQWWEX.coordB[AppTHQWWEX.targetUnit], false);
                            }
                            break;

                        case 7: // '\007'
                        case 8: // '\b'
                            // Actions 7 and 8 back away until the coarse distance squared passes
                            // 100, or the opponent is knocked down after the AI idled over 9 ticks
                            // (&& binds before ||); then they try code 1 or 4 and wait 0xfc ticks.
                            int deltaX = AppTHQWWEX.toCoarse(x - opponent.x);
                            int deltaY = AppTHQWWEX.toCoarse(y - opponent.y);
                            if (AppTHQWWEX.aiIdleLongerThan(9) && opponent.hasStatusFlag(0x40) || deltaX * deltaX + deltaY * deltaY > 100)
                            {
                                int flag = AppTHQWWEX.aiAction != 7 ? 4 : 1;
                                if ((actionFlags & flag) != 0)
                                    triggerAction(flag, 0x1000);
                                AppTHQWWEX.aiWait(0xfc);
                                AppTHQWWEX.setAiState(0);
                            } else
                            {
                                int ddx = AppTHQWWEX.dirX(desiredHeading + 256, 0xf000);
                                int ddy = AppTHQWWEX.dirY(desiredHeading + 256, 0xf000);
                                AppTHQWWEX.aiMoveToPoint(x + ddx, y + ddy);
                            }
                            break;

                        case 9: // '\t'
                        case 10: // '\n'
                            // Actions 9 and 10 fire 0x10 or 0x40 when close and offered; otherwise
                            // they walk, action 10 steering by a spot 0x1800 behind a locked
                            // opponent. After a trigger dir stays -1, so the fighter does not walk
                            // on.
                            if (hasStance(0x400) && (actionFlags & 0x50) != 0)
                            {
                                triggerAction(0x50 & actionFlags, 0x1000);
                                AppTHQWWEX.setAiState(0);
                                heading = AppTHQWWEX.angle(opponent.x - x, opponent.y - y);
                            } else
                            if (AppTHQWWEX.aiAction == 10 && opponent.hasStatusFlag(1))
                            {
                                int ox = opponent.x + AppTHQWWEX.dirX(opponent.heading + 256, 0x1800);
                                int oy = opponent.y + AppTHQWWEX.dirY(opponent.heading + 256, 0x1800);
                                dir = AppTHQWWEX.angle(x - ox, y - oy);
                            } else
                            {
                                dir = desiredHeading;
                            }
                            AppTHQWWEX.aiMoveToSector(opponent.sector);
                            break;

                        case 12: // '\f'
                            AppTHQWWEX.aiMoveTo(AppTHQWWEX.stepLength(4), 0, true);
                            break;

                        case 11: // '\013'
                            AppTHQWWEX.aiMoveTo(0, 0, true);
                            break;
                    }
                // The path step overrides any dir set above: with openCount of 2 or more the AI
                // aims at fTable entry openCount - 2, otherwise at entry 0.
                if (!isPlayer && state == 1)
                {
                    int ts = 0;
                    AppTHQWWEX.aiUpdatePath();
                    if (AppTHQWWEX.openCount < 2)
                        ts = 0;
                    else
                        ts = AppTHQWWEX.openCount - 2;
                    long tl = AppTHQWWEX.pathPoint(AppTHQWWEX.fTable[ts]);
                    int dx = AppTHQWWEX.pointX(tl) - x;
                    int dy = AppTHQWWEX.pointY(tl) - y;
                    dir = AppTHQWWEX.angle(dx, dy);
                    // A crossing of the ropes is wanted when the target node's ring membership
                    // differs from the fighter's own in-ring bit.
                    boolean mustCross = ((AppTHQWWEX.isInnerCell(AppTHQWWEX.fTable[ts]) ? 1 : 0) ^ (hasStance(1) ? 1 : 0)) != 0;
                    // The climb starts only when canEnterRing or canLeaveRing agrees: in the rope
                    // band, not knocked down or stunned, and idle, walking or running.
                    if (mustCross && (canEnterRing() || canLeaveRing()))
                        crossRopes();
                    int distSq = dx * dx + dy * dy;
                    // Close to the path point the AI stops and waits 36 ticks, except in action 6,
                    // which keeps walking to its entity.
                    if (distSq < 4101081 && AppTHQWWEX.aiAction != 6)
                    {
                        setState(0);
                        dir = -1;
                        AppTHQWWEX.aiWait(36);
                    }
                }
                if (dir != -1)
                {
                    // The base step is 3034 units per tick, cut to 2417 when backing away inside a
                    // lock.
                    int speedMove = 3034;
                    // In a mutual lock (both with flag 1, close, same side) the fighter keeps
                    // facing desiredHeading and sidesteps: more than 128 units off means backing
                    // at 2417, and more than 64 either way switches the animation to 6 or 7,
                    // mirrored when backing.
                    if (hasStance(0x400) && hasStatusFlag(1) && opponent.hasStatusFlag(1) && ((opponent.stance ^ stance) & 1) == 0)
                    {
                        if (AppTHQWWEX.abs(AppTHQWWEX.angleDiff(dir, desiredHeading)) > 128)
                            speedMove = 2417;
                        animation = WALK_ANIMATION;
                        int dw = AppTHQWWEX.angleDiff(dir, desiredHeading);
                        if (dw > 64)
                        {
                            if (speedMove == 2417)
                                animation = 7;
                            else
                                animation = 6;
                        }
                        if (dw < -64)
                        {
                            if (speedMove == 2417)
                                animation = 6;
                            else
                                animation = 7;
                        }
                        heading = desiredHeading;
                    } else
                    {
                        heading = dir&0x1ff;
                        animation = WALK_ANIMATION;
                    }
                    // Worked example with 3034: in low-morale mode at morale 350 the step is 3034
                    // - 758 + 350 * 758 / 700 = 2655; otherwise attributes[1] at 4 gives 3034 +
                    // 303 = 3337.
                    int speedAfterMorale = speedMove;
                    if (hasStatusFlag(0x20))
                        speedAfterMorale = speedAfterMorale - (speedAfterMorale >> 2) + (morale * (speedAfterMorale >> 2)) / 700;
                    else
                        speedAfterMorale = speedAfterMorale + (speedAfterMorale * attributes[1]) / 40;
                    x += AppTHQWWEX.dirX(dir, speedAfterMorale);
                    y += AppTHQWWEX.dirY(dir, speedAfterMorale);
                    // An AI whose position did not change gives up its current plan.
                    if (x == lastX && y == lastY && !isPlayer)
                        AppTHQWWEX.setAiState(0);
                }
                break;
            case 2: // '\002'
            case 3: // '\003'
                // A stunned run keeps going but cannot be steered or stopped by input; animation
                // 11 is swapped for 8 once the stun ends.
                boolean stunned = stunUntil > AppTHQWWEX.tick;
                if (animation == 11 && !stunned)
                    loadAnimation(8);
                // State 3 lasts only while aligned (flag 2) and on the same side of the ropes as
                // the opponent; otherwise it drops to plain running.
                if ((!hasStatusFlag(2) || ((this.opponent.stance ^ this.stance) & 1) != 0)
                        && state == 3)
                    setState(2);
                // Stop checks, first match wins: flag 0x10, set by the second rebound out of state
                // 7, ends the run 36 ticks after it; then contact with no movement; then reaching
                // an edge.
                if (!stunned && hasStatusFlag(0x10) && isTimerExpired(36))
                {
                    if (!isPlayer)
                        AppTHQWWEX.setAiState(0);
                    setState(0);
                } else if (!stunned && hasStance(0x200)
                        && lastX == x && lastY == y
                        && stateStartTime > AppTHQWWEX.tick - 8)
                {
                    // Reached when a run that began less than 8 ticks ago is in contact and has
                    // not moved since the last tick; the next branch also stops a plain run in
                    // contact whose position stays in the same 1024-unit cell (coordinates shifted
                    // right by 10).
                    if (!isPlayer)
                        AppTHQWWEX.setAiState(0);
                    setState(0);
                } else if (hasStance(0x200)
                        && (lastX >> 10) == (x >> 10)
                        && (lastY >> 10) == (y >> 10)
                        && state != 3)
                    setState(0);
                else if (hasStance(1))
                {
                    // In the ring, reaching the edge (0x800) while heading equals the side's
                    // facing bits rebounds into state 7 in the rope band (0x20) and otherwise
                    // stops, copying any stun into cooldownUntil.
                    if (hasStance(0x800) && getFacingBits() == heading)
                    {
                        if (hasStance(0x20))
                            setState(7);
                        else
                        {
                            if (stunned)
                                cooldownUntil = stunUntil;
                            setState(0);
                        }
                    }
                } else if ((hasStance(0x1000) && getFacingBits() == heading)
                        || (hasStance(0x800)
                        && ((getFacingBits() + PI) & 0x1ff) == heading))
                {
                    // Reached outside the ring at the outer limit (0x1000) heading at its side, or
                    // at the apron edge (0x800) heading back at it; a stunned fighter goes to
                    // 0x5b, which later drops to 23, anyone else stops.
                    if (stunned)
                    {
                        cooldownUntil = stunUntil;
                        setState(0x5b);
                    }
                    else
                        setState(0);

                }
                // Only a fighter still running is steered here, by keys or by aiAction.
                if (state == 2 || state == 3)
                {
                    if (!stunned) {
                        if (isPlayer) {
                            if (AppTHQWWEX.moveKeys != 0) {
                                setState(1);
                                heading = AppTHQWWEX.moveDirection;
                            } else if (AppTHQWWEX.itemFlags != 0)
                                setState(0);
                        } else {
                            switch (AppTHQWWEX.aiAction) {
                                case 0: // '\0'
                                    setState(0);
                                    break;

                                // AI action 3 strikes when in range and aligned: 0x1000000, or 8
                                // with a 20% chance (random(100) < 20) and 2 otherwise, and only
                                // codes on offer in actionFlags pass the mask.
                                case 3: // '\003'
                                    if (hasStance(0x400) && hasStatusFlag(2)) {
                                        if ((actionFlags & 0x1000002) != 0) {
                                            boolean isGroundAttack = AppTHQWWEX.random(100) < 20;
                                            triggerAction(actionFlags & (0x1000000 | (isGroundAttack ? 8 : 2)), 0x1000);
                                            if ((GameClock.random() & 1) == 0)
                                                AppTHQWWEX.aiWait(0x120);
                                        }
                                    } else if (hasStatusFlag(2) && ((opponent.stance ^ stance) & 1) == 0)
                                        setState(3);
                                    break;

                                case 1: // '\001'
                                case 2: // '\002'
                                case 4: // '\004'
                                case 5: // '\005'
                                case 6: // '\006'
                                case 7: // '\007'
                                case 8: // '\b'
                                case 9: // '\t'
                                case 10: // '\n'
                                case 11: // '\013'
                                case 12: // '\f'
                                    setState(1);
                                    break;
                            }
                        }
                    }
                    // A state change above ends the case before this tick's move.
                    if (state != 2 && state != 3)
                        break;
                    // With a hit on offer the run homes on desiredHeading and the display snaps to
                    // it, otherwise it follows heading; either way it covers 5617 units per tick.
                    if ((actionFlags & 0x1000002) == 0) {
                        x += AppTHQWWEX.dirX(heading, 5617);
                        y += AppTHQWWEX.dirY(heading, 5617);
                    } else {
                        x += AppTHQWWEX.dirX(desiredHeading, 5617);
                        y += AppTHQWWEX.dirY(desiredHeading, 5617);
                        displayHeading = desiredHeading;
                        if (!hasStatusFlag(2))
                            setState(2);
                    }
                    // On contact the run resolves: the AI always strikes, while the player either
                    // calls opponent.tryReversal, which reacts only if this fighter is in state 3,
                    // or fires eventType2 with chargeLevel shifted left 4 for 0x1000000 and 3
                    // otherwise.
                    if (hasStance(0x200) && !stunned)
                        if (!isPlayer) {
                            if (opponent.hasStatusFlag(1)) {
                                triggerAction(AppTHQWWEX.random(100) >= 20 ? 2 : 8, 0x1000);
                            } else {
                                triggerAction(0x1000000, 0x1000);
                            }
                        } else if (AppTHQWWEX.eventType2 == 0) {
                            opponent.tryReversal();
                        } else if (AppTHQWWEX.attackPending) {
                            triggerAction(AppTHQWWEX.eventType2, AppTHQWWEX.chargeLevel << ((AppTHQWWEX.eventType2 & 0x1000000) != 0 ? 4 : 3));
                            AppTHQWWEX.eventType2 = 0;
                        }
                }
                break;
            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
                // The reversing fighter finishes once in contact: 4 pairs state 73 with the
                // opponent's 74, while 5 and 6 become 25 or 29 and send the opponent to 21;
                // without contact state 4 keeps facing opposite the opponent.
                if (hasStance(0x400))
                {
                    if (state == 4)
                    {
                        heading = opponent.heading + 256 & 0x1ff;
                        setState(73);
                        opponent.setState(74);
                    } else
                    if (state == 5)
                    {
                        setState(25);
                        opponent.setState(21);
                    } else
                    if (state == 6)
                    {
                        setState(29);
                        opponent.setState(21);
                    }
                } else
                if (state == 4)
                    heading = opponent.heading + 256 & 0x1ff;
                break;

            case 7: // '\007'
                // After the pause the fighter turns around at once, takes one 5617-unit step and
                // runs again; leaving 7 updates the rebound flags in setState.
                if (isTimerExpired(stateDuration))
                {
                    setHeading(heading + 256 & 0x1ff);
                    x += AppTHQWWEX.dirX(heading, 5617);
                    y += AppTHQWWEX.dirY(heading, 5617);
                    setState(2);
                }
                break;

            case 8: // '\b'
                // The AI keeps facing the opponent, returns to idle as soon as none of its chosen
                // codes is still offered, and fires them when the timer ends; the player leaves
                // once eventType2 shares no bit with actionFlags.
                if (!isPlayer)
                {
                    heading = desiredHeading;
                    if ((AppTHQWWEX.aiAttackFlags & actionFlags) == 0)
                        setState(0);
                    else
                    if (isTimerExpired(stateDuration))
                        triggerAction(AppTHQWWEX.aiAttackFlags, 0x1000);
                } else
                if ((AppTHQWWEX.eventType2 & actionFlags) == 0)
                    setState(0);
                // Against a locked opponent in contact the pair is drawn together by 70/256 each
                // tick, and the opponent moves only while it is idle.
                if (opponent.hasStatusFlag(1) && hasStance(0x400))
                    steer(70, opponent.state == 0);
                break;

            case 9: // '\t'
                if (isTimerExpired(stateDuration))
                    setState(0);
                break;

            case 10: // '\n'
                // After the timer, the fighter falls to 23 with a 0x1800 step back if the opponent
                // holds an entity or animation is 3, which mapStateToAnimation picks for that same
                // case when this fighter is locked.
                if (isTimerExpired(stateDuration))
                    if (opponent.hasStatusFlag(4) || animation == 3)
                    {
                        setState(23);
                        x -= AppTHQWWEX.dirX(heading, 0x1800);
                        y -= AppTHQWWEX.dirY(heading, 0x1800);
                    } else
                    {
                        setState(0);
                    }
                break;
            case 13: // '\r'
            case 18: // '\022'
            case 63: // '?'
                // States 13, 18 and 63 close in along desiredHeading and on contact fire 2,
                // 0x1000000 or 8 respectively, the player with chargeLevel << 3 as the length.
                x += AppTHQWWEX.dirX(desiredHeading, 5617);
                y += AppTHQWWEX.dirY(desiredHeading, 5617);
                displayHeading = desiredHeading;
                if (hasStance(0x200))
                    triggerAction(state != 18 ? state != 13 ? 8 : 2 : 0x1000000, isPlayer ? AppTHQWWEX.chargeLevel << 3 : 0x1000);
                break;

            case 11: // '\013'
                if (isTimerExpired(stateDuration))
                    setState(0);
                break;

            case 12: // '\f'
                if (isTimerExpired(stateDuration))
                    setState(0);
                break;

            case 14: // '\016'
            case 19: // '\023'
            case 20: // '\024'
            case 64: // '@'
                // These wait for the opponent to leave state 3, then stand (14, 64) or go down (19
                // to 23, 20 to 24).
                if (opponent.state != 3)
                    switch (state)
                    {
                        case 14: // '\016'
                        case 64: // '@'
                            setState(0);
                            break;

                        case 19: // '\023'
                            setState(23);
                            break;

                        case 20: // '\024'
                            setState(24);
                            break;
                    }
                break;

            case 15: // '\017'
                // The charge goes on at 5617 per tick until the timer; then the camera shakes and
                // the fighter keeps running if it came from 2, 3 or 13 and morale is not low, else
                // it stands.
                if (isTimerExpired(stateDuration))
                {
                    AppTHQWWEX.shakeCamera(4, 9);
                    if ((previousState == 2 || previousState == 3 || previousState == 13) && !hasStatusFlag(0x20))
                    {
                        setState(2);
                    } else
                    {
                        setState(0);
                    }
                } else
                {
                    x += AppTHQWWEX.dirX(heading, 5617);
                    y += AppTHQWWEX.dirY(heading, 5617);
                }
                break;

            case 16: // '\020'
                if (isTimerExpired(stateDuration))
                {
                    // The fighter goes down to 23 with a 0xc00 step backward.
                    setState(23);
                    x -= AppTHQWWEX.dirX(heading, 0xc00);
                    y -= AppTHQWWEX.dirY(heading, 0xc00);
                }
                break;

            case 17: // '\021'
                if (isTimerExpired(stateDuration))
                    setState(0);
                break;

            case 55: // '7'
                // The fighter is drawn toward a point 12288 before the opponent and turned to face
                // it, closing 80/256, about 31%, of each gap per tick; after the timer both
                // fighters enter 57 and 58.
                int tx = opponent.x + AppTHQWWEX.dirX(opponent.heading, 12288);
                int ty = opponent.y + AppTHQWWEX.dirY(opponent.heading, 12288);
                x += (tx - x) * 80 >> 8;
                y += (ty - y) * 80 >> 8;
                heading = heading + (AppTHQWWEX.angleDiff(opponent.heading + 256 & 0x1ff, heading) * 80 >> 8) & 0x1ff;
                if (isTimerExpired(stateDuration))
                {
                    setState(57);
                    opponent.setState(58);
                }
                break;

            case 59: // ';'
                // Same approach as state 55, leading to 61 and 62 instead.
                tx = opponent.x + AppTHQWWEX.dirX(opponent.heading, 12288);
                ty = opponent.y + AppTHQWWEX.dirY(opponent.heading, 12288);
                x += (tx - x) * 80 >> 8;
                y += (ty - y) * 80 >> 8;
                heading = heading + (AppTHQWWEX.angleDiff(opponent.heading + 256 & 0x1ff, heading) * 80 >> 8) & 0x1ff;
                if (isTimerExpired(stateDuration))
                {
                    setState(61);
                    opponent.setState(62);
                }
                break;

            case 77: // 'M'
                if (isTimerExpired(stateDuration))
                    setState(0);
                break;

            case 57: // '9'
                // Resolved each tick from struggleMeter, where FULL or above favours the player
                // and 0 or below the AI; match types 3 and 5 release the hold at once.
                if (AppTHQWWEX.matchType == 3 || AppTHQWWEX.matchType == 5)
                {
                    setState(26);
                    opponent.setState(24);
                    opponent.stunUntil = AppTHQWWEX.tick + 72;
                } else
                if (isPlayer && AppTHQWWEX.struggleMeter >= FULL || !isPlayer && AppTHQWWEX.struggleMeter <= 0)
                {
                    // The holder has won: with overlay 0x13 a 72-tick deadline is set instead of
                    // ending the match.
                    if (AppTHQWWEX.overlayActive == 0x13)
                    {
                        AppTHQWWEX.setDeadline(72);
                    } else
                    {
                        AppTHQWWEX.setWinner(isPlayer);
                        AppTHQWWEX.endMatch();
                    }
                    setState(26);
                    opponent.setState(24);
                    opponent.stunUntil = AppTHQWWEX.tick + 72;
                } else
                if (!isPlayer && AppTHQWWEX.struggleMeter >= FULL || isPlayer && AppTHQWWEX.struggleMeter <= 0)
                {
                    // The holder has lost; the pair separates the same way as after a win, with
                    // the opponent stunned 72 ticks.
                    setState(26);
                    opponent.setState(24);
                    opponent.stunUntil = AppTHQWWEX.tick + 72;
                    if (AppTHQWWEX.overlayActive == 0x13)
                    {
                        AppTHQWWEX.setPrompt(287, 1);
                        AppTHQWWEX.showMenuMessage(289);
                    }
                }
                break;

            case 56: // '8'
            case 58: // ':'
            case 60: // '<'
            case 62: // '>'
            default:
                break;

            case 61: // '='
                // Match type 3 releases the pin at once.
                if (AppTHQWWEX.matchType == 3)
                {
                    setState(27);
                    opponent.setState(23);
                    opponent.stunUntil = AppTHQWWEX.tick + 72;
                    break;
                }
                // count the pin out loud: one, two, three
                if (AppTHQWWEX.pinCount == 0)
                {
                    // With stateDuration 90 the counts show after more than 30, 60 and 90 ticks;
                    // pinCount advances so the first two show once, and the handle of the third
                    // popup is kept in countdownPopup.
                    if (isTimerExpired(stateDuration / 3))
                    {
                        AppTHQWWEX.formatText(AppTHQWWEX.getString(0xab));
                        AppTHQWWEX.replaceIndexedArg(AppTHQWWEX.textBuffer, 0, Integer.toString(1));
                        AppTHQWWEX.showPopup(AppTHQWWEX.textBuffer.toString(), 0x514);
                        AppTHQWWEX.pinCount++;
                    }
                } else
                if (AppTHQWWEX.pinCount == 1)
                {
                    if (isTimerExpired(2 * (stateDuration / 3)))
                    {
                        AppTHQWWEX.formatText(AppTHQWWEX.getString(0xab));
                        AppTHQWWEX.replaceIndexedArg(AppTHQWWEX.textBuffer, 0, Integer.toString(2));
                        AppTHQWWEX.showPopup(AppTHQWWEX.textBuffer.toString(), 0x514);
                        AppTHQWWEX.pinCount++;
                    }
                } else
                if (AppTHQWWEX.pinCount == 2 && isTimerExpired(stateDuration))
                {
                    AppTHQWWEX.formatText(AppTHQWWEX.getString(0xab));
                    AppTHQWWEX.replaceIndexedArg(AppTHQWWEX.textBuffer, 0, Integer.toString(3));
                    AppTHQWWEX.countdownPopup = AppTHQWWEX.showPopup(AppTHQWWEX.textBuffer.toString(), 0x514);
                }
                // The pinned fighter escapes when struggleMeter reaches its own end (0 or below
                // against a player pin, FULL or above against an AI pin).
                if (isPlayer && AppTHQWWEX.struggleMeter <= 0 || !isPlayer && AppTHQWWEX.struggleMeter >= FULL)
                {
                    setState(27);
                    opponent.setState(23);
                    if (AppTHQWWEX.overlayActive == 0xb)
                    {
                        AppTHQWWEX.setPrompt(258, 1);
                        AppTHQWWEX.showMenuMessage(260);
                    }
                    opponent.stunUntil = AppTHQWWEX.tick + 72;
                } else
                if (isTimerExpired(stateDuration))
                {
                    // The timer ran out with no escape: the pinner wins, or with overlay 0xb a
                    // 72-tick deadline is set.
                    if (AppTHQWWEX.overlayActive == 0xb)
                    {
                        AppTHQWWEX.setDeadline(72);
                    } else
                    {
                        AppTHQWWEX.setWinner(isPlayer);
                        AppTHQWWEX.endMatch();
                    }
                    setState(27);
                    opponent.setState(23);
                    opponent.stunUntil = AppTHQWWEX.tick + 72;
                }
                break;

            case 65: // 'A'
                // The fighter moves forward at 5617 until the timer, then goes down to 24; leaving
                // 65 turns heading by 180 units in setState.
                x += AppTHQWWEX.dirX(heading, 5617);
                y += AppTHQWWEX.dirY(heading, 5617);
                if (isTimerExpired(stateDuration))
                {
                    setState(24);
                }
                break;

            case 66: // 'B'
                if (isTimerExpired(stateDuration))
                {
                    setState(23);
                    x -= AppTHQWWEX.dirX(heading, 0x1800);
                    y -= AppTHQWWEX.dirY(heading, 0x1800);
                }
                break;

            case 67: // 'C'
            case 68: // 'D'
            case 69: // 'E'
                if (isTimerExpired(stateDuration))
                {
                    setState(0);
                }
                break;

            case 70: // 'F'
                if (isTimerExpired(stateDuration))
                {
                    setState(0);
                }
                break;

            case 71: // 'G'
            case 72: // 'H'
            case 73: // 'I'
            case 74: // 'J'
            case 75: // 'K'
            case 76: // 'L'
            case 78: // 'N'
            case 79: // 'O'
            case 80: // 'P'
            case 81: // 'Q'
            case 82: // 'R'
            case 83: // 'S'
                if (isTimerExpired(stateDuration))
                    setState(0);
                break;

            case 84: // 'T'
                // The fighter turns around at once (setHeading also sets displayHeading) and goes
                // down to 23.
                if (isTimerExpired(stateDuration))
                {
                    setHeading(heading + 256);
                    setState(23);
                }
                break;

            case 85: // 'U'
            case 86: // 'V'
            case 87: // 'W'
            case 88: // 'X'
            case 89: // 'Y'
                // These stand up with a 0x1800 step forward; leaving 88 or 89 already stepped
                // 0x1800 back in setState, so for those two the net move is zero.
                if (isTimerExpired(stateDuration))
                {
                    setState(0);
                    x += AppTHQWWEX.dirX(heading, 0x1800);
                    y += AppTHQWWEX.dirY(heading, 0x1800);
                }
                break;

            case 90: // 'Z'
                // The fighter goes down to 23 and turns a quarter turn at once.
                if (isTimerExpired(stateDuration))
                {
                    setState(23);
                    setHeading(heading - 128);
                }
                break;

            case 91: // '['
                if (isTimerExpired(stateDuration))
                {
                    setState(23);
                    x -= AppTHQWWEX.dirX(heading, 0x1800);
                    y -= AppTHQWWEX.dirY(heading, 0x1800);
                }
                break;

            case 21: // '\025'
                // The fighter slides forward 2808 per tick during the first half, then holds;
                // after the timer it enters 28. The AI plan is reset on every tick of this state.
                if (isTimerExpired(stateDuration))
                {
                    setState(28);
                } else
                {
                    if (!isTimerExpired(stateDuration >> 1))
                    {
                        x += AppTHQWWEX.dirX(heading, 2808);
                        y += AppTHQWWEX.dirY(heading, 2808);
                    }
                }
                if (!isPlayer)
                    AppTHQWWEX.setAiState(0);
                break;

            case 53: // '5'
            case 54: // '6'
                if (isTimerExpired(stateDuration))
                    setState(0);
                break;

            case 50: // '2'
            case 51: // '3'
                // The AI waits out the timer, which setState halved on entry, and then fires one
                // offered code at random.
                if (!isPlayer && isTimerExpired(stateDuration))
                {
                    // pick one of the set action bits at random
                    int i = actionFlags != 0 ? AppTHQWWEX.random(AppTHQWWEX.bitCount(actionFlags)) : 0;
                    int flags = actionFlags != 0 ? actionFlags : state != 50 ? 65536 : 0x80000;
                    // Worked example: actionFlags 0xf0000 has 4 bits; if random gives 2, flags &
                    // -flags isolates and discards 0x10000 and 0x20000 and then fires 0x40000.
                    // With no flags, state 50 fires 0x80000 and 51 fires 65536.
                    do
                    {
                        int tmp = flags & -flags;
                        int off = i--;
                        if (off == 0)
                        {
                            triggerAction(tmp, 0x1000);
                            break;
                        }
                        flags &= ~tmp;
                    } while (true);
                }
                break;

            case 42: // '*'
                if (isTimerExpired(stateDuration))
                    setState(23);
                break;

            case 22: // '\026'
                // States 22 and 33 return to whichever state they interrupted.
                if (isTimerExpired(stateDuration))
                    setState(previousState);
                break;

            case 33: // '!'
                if (isTimerExpired(stateDuration))
                    setState(previousState);
                break;

            case 23:
            case 24:
                // Down states behave like idle: nothing happens while knocked down or stunned.
                animation = mapStateToAnimation(state);
                if (hasStatusFlag(0x40) || stunUntil > AppTHQWWEX.tick)
                    break;
                if (isPlayer)
                {
                    int turn;
                    int turnSize;
                    // The player rolls by pressing a direction 60 to 198 units off heading: 25
                    // (toward heading - 128) when angleDiff is negative, otherwise 29 (toward
                    // heading + 128).
                    if (!hasStatusFlag(0x40) && AppTHQWWEX.moveKeys != 0
                            && (turnSize = AppTHQWWEX.abs(turn = AppTHQWWEX.angleDiff(AppTHQWWEX.moveDirection, heading))) >= 60 && turnSize <= 198)
                        setState(turn < 0 ? 25 : 29);
                    break;
                }
                // The AI gets up with 0x20 when offered for most actions; action 2 does so half
                // the time and rolls otherwise, and action 10 rolls only from 23.
                boolean rollAway = false;
                switch (AppTHQWWEX.aiAction)
                {
                    case 0:
                    case 1:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 11:
                    case 12:
                        if ((actionFlags & 0x20) != 0)
                            triggerAction(0x20, 0x1000);
                        break;

                    case 2:
                        if ((GameClock.random() & 1) == 0 && (actionFlags & 0x20) != 0)
                            triggerAction(0x20, 0x1000);
                        else
                            rollAway = true;
                        break;

                    case 10:
                        rollAway = state == 23;
                        break;
                }
                // Rolling waits until the fighter has been down more than 36 ticks.
                if (rollAway && isTimerExpired(36))
                {
                    // roll to the side that ends up farther from the opponent
                    int leftDx = opponent.x - (x + AppTHQWWEX.dirX(heading - 128, AppTHQWWEX.stepLength(1)));
                    int leftDy = opponent.y - (y + AppTHQWWEX.dirY(heading - 128, AppTHQWWEX.stepLength(1)));
                    int rightDx = opponent.x - (x + AppTHQWWEX.dirX(heading + 128, AppTHQWWEX.stepLength(1)));
                    int rightDy = opponent.y - (y + AppTHQWWEX.dirY(heading + 128, AppTHQWWEX.stepLength(1)));
                    // Choosing 29, which moves toward heading + 128, when the heading - 128 spot
                    // is nearer the opponent sends the roll away from it.
                    setState(leftDx * leftDx + leftDy * leftDy < rightDx * rightDx + rightDy * rightDy ? 29 : 25);
                }
                break;

            case 25:
            case 29:
            {
                // A roll ends lying down: 24 after a roll entered from 23 or 5, otherwise 23.
                if (isTimerExpired(stateDuration))
                {
                    setState(previousState != 23 && previousState != 5 ? 23 : 24);
                    if (opponent.state == 21) ;
                    break;
                }
                // Each tick moves stepLength(15) / stateDuration units sideways, spreading the
                // whole sideways distance evenly over the roll.
                int step = AppTHQWWEX.stepLength(15) / stateDuration << 2 >> 2;
                int rollHeading = heading + (state == 25 ? -128 : 128) & 0x1ff;
                x += AppTHQWWEX.dirX(rollHeading, step);
                y += AppTHQWWEX.dirY(rollHeading, step);
                break;
            }

            case 26:
            {
                // After the roll the fighter lies at 23 stunned for 72 ticks.
                if (isTimerExpired(stateDuration))
                {
                    setState(23);
                    stunUntil = AppTHQWWEX.tick + 72;
                    break;
                }
                int step = AppTHQWWEX.stepLength(15) / stateDuration << 2 >> 2;
                int rollHeading = heading - 128 & 0x1ff;
                x += AppTHQWWEX.dirX(rollHeading, step);
                y += AppTHQWWEX.dirY(rollHeading, step);
                break;
            }

            case 27:
            {
                if (isTimerExpired(stateDuration))
                {
                    // With overlay 11 the player fires 0x20 at once instead of taking the 72-tick
                    // stun.
                    if (isPlayer && AppTHQWWEX.overlayActive == 11)
                    {
                        setState(23);
                        triggerAction(0x20, 0x1000);
                        break;
                    }
                    setState(23);
                    stunUntil = AppTHQWWEX.tick + 72;
                    break;
                }
                int step = AppTHQWWEX.stepLength(15) / stateDuration << 2 >> 2;
                int rollHeading = heading - 128 & 0x1ff;
                x += AppTHQWWEX.dirX(rollHeading, step);
                y += AppTHQWWEX.dirY(rollHeading, step);
                break;
            }

            case 28:
            {
                if (isTimerExpired(stateDuration))
                {
                    setState(24);
                    break;
                }
                int step = AppTHQWWEX.stepLength(15) / stateDuration << 2 >> 2;
                int rollHeading = heading - 128 & 0x1ff;
                x += AppTHQWWEX.dirX(rollHeading, step);
                y += AppTHQWWEX.dirY(rollHeading, step);
                break;
            }

            case 30:
            case 31:
            case 32:
                if (isTimerExpired(stateDuration))
                    setState(0);
                break;

            case 34:
            {
                // walk to the ropes on the current side before climbing through
                int facing = getFacingBits();
                int targetX = x;
                int targetY = y;
                // The target lies on the rope line of the current side: (81920 - 12288) / 2 =
                // 34816 from inside, the in-ring clamp, and (81920 + 12288) / 2 = 47104 from
                // outside, the apron limit in updateStance.
                int offset = -12288;
                if (!hasStance(1))
                    offset = 12288;
                // facing >> 7 is updateStance's side number: 0 for +x, 1 for +y, 2 for -x, 3 for
                // -y.
                switch (facing >> 7)
                {
                    case 0:
                        targetX = offset + 81920 >> 1;
                        break;

                    case 1:
                        targetY = offset + 81920 >> 1;
                        break;

                    case 2:
                        targetX = -(offset + 81920 >> 1);
                        break;

                    case 3:
                        targetY = -(offset + 81920 >> 1);
                        break;
                }
                // On arrival the fighter takes the side's facing, turned around when outside, and
                // starts climbing: 36 from inside, 35 from outside.
                if (moveTowardPoint(targetX, targetY, stateDuration))
                {
                    if (offset > 0)
                        facing = facing + 256 & 0x1ff;
                    heading = facing;
                    setState(hasStance(1) ? 36 : 35);
                }
                break;
            }

            case 35:
            case 36:
            case 37:
            case 38:
                // The climb ends with a 6144 step through the ropes, a turn back toward where the
                // fighter came from and a flip of the in-ring bit; updateStance already computed
                // sector for the far side during the climb.
                if (isTimerExpired(stateDuration))
                {
                    int facing = getFacingBits();
                    x += AppTHQWWEX.dirX(facing, 6144);
                    y += AppTHQWWEX.dirY(facing, 6144);
                    setHeading(facing + 256 & 0x1ff);
                    setState(0);
                    stance ^= 1;
                }
                break;

            case 39:
            {
                // The opponent's cooldownUntil is pushed back 4 ticks on every tick; the target is
                // ±32768 toward the corner post: bit 2 gives (-,-), 4 gives (+,-), 8 gives (-,+)
                // and anything else (+,+).
                opponent.cooldownUntil += 4;
                int targetX = 32768;
                int targetY = 32768;
                switch (stance & 0x1e)
                {
                    case 2:
                        targetX = -32768;
                        targetY = -32768;
                        break;

                    case 4:
                        targetY = -32768;
                        break;

                    case 8:
                        targetX = -32768;
                        break;
                }
                // The timeout makes moveTowardPoint snap onto the target once the state runs past
                // stateDuration.
                if (moveTowardPoint(targetX, targetY, stateDuration))
                {
                    heading = AppTHQWWEX.angle(targetX, targetY);
                    setState(40);
                }
                break;
            }

            case 40:
                opponent.cooldownUntil += 4;
                // At the end the opponent takes this fighter's snapped heading and this fighter
                // starts 41.
                if (isTimerExpired(stateDuration))
                {
                    opponent.heading = AppTHQWWEX.snapHeading(heading);
                    setState(41);
                }
                break;

            case 41:
                // On contact the move resolves: face back, restart animTime at 4147 and decide on
                // a reversal. An AI is reversed when the opponent entered 43 through tryReversal;
                // a player is reversed when the opponent is free of flags 4 and 0x40, not stunned,
                // and reversalPower beats random(500), which spends reversalCost; a failed check
                // adds 15.
                if (hasStance(512))
                {
                    setState(45);
                    heading = heading + 256 & 0x1ff;
                    animTime = 4147;
                    boolean reversed = false;
                    if (!isPlayer && opponent.state == 43)
                        reversed = true;
                    else if (isPlayer)
                    {
                        if (!opponent.hasStatusFlag(0x44) && opponent.stunUntil <= AppTHQWWEX.tick && AppTHQWWEX.reversalPower > AppTHQWWEX.random(500))
                        {
                            AppTHQWWEX.reversalPower -= AppTHQWWEX.reversalCost(opponent.attributes[6]);
                            reversed = true;
                        } else
                            AppTHQWWEX.reversalPower += 15;
                    }
                    if (reversed)
                    {
                        if (opponent.hasStatusFlag(1))
                            opponent.setState(44);
                        else
                            opponent.setState(AppTHQWWEX.random(100) < 50 ? 25 : 29);
                        int value = AppTHQWWEX.readChunkValue(12, 28, 0);
                        AppTHQWWEX.recordHit((byte)1, value, 28, !isPlayer ? 1 : 0, 4096);
                        AppTHQWWEX.recordHit((byte)2, value, 28, isPlayer ? 1 : 0, 4096);
                        AppTHQWWEX.shakeCamera(0, 18);
                        break;
                    }
                    // A hit opponent drops any held entity at its own position and goes to 42 if
                    // locked, otherwise 33.
                    if (opponent.hasStatusFlag(4))
                    {
                        opponent.setStatusFlag(4, false);
                        AppTHQWWEX.dropWeapon(opponent.targetIndex, opponent.x, opponent.y, opponent.z, false, opponent.displayHeading);
                    }
                    if (opponent.hasStatusFlag(1))
                        opponent.setState(42);
                    else
                        opponent.setState(33);
                    int value = AppTHQWWEX.readChunkValue(12, 8, 0);
                    AppTHQWWEX.recordHit((byte)1, value, 8, isPlayer ? 1 : 0, 4096);
                    AppTHQWWEX.recordHit((byte)2, value, 8, !isPlayer ? 1 : 0, 4096);
                    AppTHQWWEX.shakeCamera(0, 18);
                    break;
                }
                // Until contact the fighter keeps moving at 5617 along desiredHeading.
                x += AppTHQWWEX.dirX(desiredHeading, 5617);
                y += AppTHQWWEX.dirY(desiredHeading, 5617);
                break;

            case 44:
            {
                int rollHeading = heading + 80;
                x += AppTHQWWEX.dirX(rollHeading, 3034);
                y += AppTHQWWEX.dirY(rollHeading, 3034);
                if (isTimerExpired(stateDuration))
                    setState(0);
                break;
            }

            case 45:
                if (isTimerExpired(stateDuration))
                {
                    setHeading(heading + 90);
                    setState(24);
                    break;
                }
                x += AppTHQWWEX.dirX(desiredHeading, 5617);
                y += AppTHQWWEX.dirY(desiredHeading, 5617);
                break;

            case 46:
                // Morale climbs 32 per tick and the state ends when morale reaches FULL or the
                // timer runs out; from 400 that takes 19 ticks.
                morale += 32;
                if (morale > MAX_MORALE)
                    setStatusFlag(0x20, false);
                if (morale < FULL && !isTimerExpired(stateDuration))
                    break;
                morale = AppTHQWWEX.min(morale, FULL);
                setState(0);
                break;

            case 47: // '/'
                if (power != FULL)
                {
                    int gain = AppTHQWWEX.readChunkValue(12, 5, 4);
                    // Worked example: gain 20 and attributes[3] 1 give (20 + 40) >> 2 = 15,
                    // because + binds before >>, then / 10 = 1, doubled to 2 power per tick.
                    int p = (gain + gain * (attributes[3] + 1) >> 2) / 10 << 2 >> 1;
                    power += p;
                    if (power > FULL)
                        power = FULL;
                }
                if (isTimerExpired(stateDuration))
                {
                    // Completed recoveries are counted for the player only.
                    if (isPlayer)
                        AppTHQWWEX.recoveryCount++;
                    setState(0);
                }
                break;

            case 48: // '0'
                // The fighter keeps facing the entity; at the end flag 4 is set and codeTable 2
                // marks the entity, so updateStance, which only looks for entries equal to 1, no
                // longer offers it.
                heading = AppTHQWWEX.angle(AppTHQWWEX.coordA[targetIndex] - x, AppTHQWWEX.coordB[targetIndex] - y);
                if (isTimerExpired(stateDuration))
                {
                    setStatusFlag(4, true);
                    AppTHQWWEX.codeTable[targetIndex] = 2;
                    setState(0);
                }
                break;

            case 49: // '1'
                if (isTimerExpired(stateDuration))
                {
                    // The held entity is dropped at the fighter's own position and heading.
                    setStatusFlag(4, false);
                    AppTHQWWEX.dropWeapon(targetIndex, x, y, z, false, displayHeading);
                    setState(0);
                }
                break;

            case 52: // '4'
                // The AI answers after 108 ticks by calling tryReversal.
                if (!isPlayer && isTimerExpired(108))
                {
                    tryReversal();
                    if (AppTHQWWEX.overlayActive == 5)
                        AppTHQWWEX.showMenuMessage(244);
                }
                break;
        }
        updateStance();
        // 50 units is about 35 degrees of the 512-unit circle.
        setStatusFlag(2, AppTHQWWEX.abs(AppTHQWWEX.angleDiff(heading, desiredHeading)) < 50);
    }

    /**
     * Rebuilds stance from the position after every state step, keeping only bit 1 (inside the
     * ring): the nearest side in 0x180, the centre 0x4000, corner posts 2 to 0x10, an entity in
     * reach 0x2000 and the rope band 0x20. It clamps the position, sets the edge bits 0x800, 0x40
     * and 0x1000, and recomputes sector. Outside the listed states it also refreshes
     * desiredHeading and the range bits 0x400 and 0x200, snaps a fighter in contact to an offset
     * from the opponent, and pushes fighters off the rope line.
     */
    private void updateStance()
    {
        stance &= 1;
        int absX = AppTHQWWEX.abs(x);
        int absY = AppTHQWWEX.abs(y);
        // side is the dominant axis and its sign; shifted left 7 it reads 0, 128, 256 or 384,
        // which the running and climbing code compares directly with heading.
        int side = absX > absY ? x < 0 ? 2 : 0 : y < 0 ? 3 : 1;
        stance |= side << 7;
        if (absX < 30720 && absY < 30720)
            stance |= 0x4000;
        // near one of the four corner posts
        if (AppTHQWWEX.isNear(-40960, -40960, x, y, 20480))
            stance |= 2;
        if (AppTHQWWEX.isNear(40960, -40960, x, y, 20480))
            stance |= 4;
        if (AppTHQWWEX.isNear(-40960, 40960, x, y, 20480))
            stance |= 8;
        if (AppTHQWWEX.isNear(40960, 40960, x, y, 20480))
            stance |= 0x10;
        // An entity is in reach when its codeTable entry is 1 and it lies within 8192; only the
        // first such index is kept, and none is searched while one is held.
        if (!hasStatusFlag(4))
        {
            for (int i = 0; i < AppTHQWWEX.entityCount; i++)
            {
                if (AppTHQWWEX.codeTable[i] == 1 && AppTHQWWEX.isNear(AppTHQWWEX.coordA[i], AppTHQWWEX.coordB[i], x, y, 8192))
                {
                    targetIndex = i;
                    stance |= 0x2000;
                    break;
                }
            }
        }
        // Worked example: x 33000, y 10000 sets 0x20 because only y is below 30720, both are below
        // 49152 and x is at least 32768; the apron position 47104 qualifies the same way from
        // outside.
        if (((absX < 30720 ? 1 : 0) ^ (absY < 30720 ? 1 : 0)) != 0 && absX < 49152 && absY < 49152
                && (absX >= 32768 || absY >= 32768))
            stance |= 0x20;
        // Inside, the fighter is clamped to ±34816, and 0x800 marks reaching that edge, tested
        // with absX and absY from before the clamp.
        if (hasStance(1))
        {
            x = AppTHQWWEX.clamp(x, -34816, 34816);
            y = AppTHQWWEX.clamp(y, -34816, 34816);
            if (absX >= 34816 || absY >= 34816)
                stance |= 0x800;
        }
        else
        {
            // Outside, the floor is clamped to ±79872 and the corner-post bits are cleared.
            x = AppTHQWWEX.clamp(x, -79872, 79872);
            y = AppTHQWWEX.clamp(y, -79872, 79872);
            stance &= ~0x1e;
            // 0x40 marks being within 2048 of the outer limit.
            if (absX >= 77824 || absY >= 77824)
                stance |= 0x40;
            // A fighter inside 47104 on both axes is pushed out to 47104 on its own side and
            // marked 0x800, while one at 79872 or beyond on an axis gets 0x1000 instead.
            if (absX < 79872 && absY < 79872)
            {
                if (absX < 47104 && absY < 47104)
                {
                    // keep fighters outside the ring from walking into the apron
                    switch (side)
                    {
                        case 0:
                            x = 47104;
                            break;

                        case 1:
                            y = 47104;
                            break;

                        case 2:
                            x = -47104;
                            break;

                        case 3:
                            y = -47104;
                            break;
                    }
                    stance |= 0x800;
                }
            }
            else
                stance |= 0x1000;
        }
        // During climbs 35 to 38 the sector is computed for the far side of the ropes.
        boolean inRing = hasStance(1);
        switch (state)
        {
            case 35:
            case 36:
            case 37:
            case 38:
                inRing = !inRing;
                break;
        }
        sector = AppTHQWWEX.pointToCell(x, y, inRing);
        // Contact, heading and rope pushing are skipped while this fighter is in any listed state,
        // or the opponent is in 35 to 38, 45 or 26 to 28; those states set position themselves.
        if (state != 15 && state != 65 && state != 21 && state != 16 && state != 66 && state != 22 && state != 59
                && state != 60 && state != 55 && state != 56 && state != 61 && state != 57 && state != 62 && state != 58
                && state != 36 && state != 37 && state != 38 && state != 35 && opponent.state != 36 && opponent.state != 37
                && opponent.state != 38 && opponent.state != 35 && state != 45 && opponent.state != 45 && state != 26 && opponent.state != 26
                && state != 27 && opponent.state != 27 && state != 28 && opponent.state != 28)
        {
            int dx = opponent.x - x;
            int dy = opponent.y - y;
            int radiusX = 49152;
            int radiusY = 49152;
            // While either fighter runs, the axis of the opponent's snapped heading (x for 0 or
            // 256) counts double and its contact radius halves to 24576.
            if (state == 2 || opponent.state == 2 || state == 3 || opponent.state == 3)
            {
                if ((AppTHQWWEX.snapHeading(opponent.heading) & 0xff) == 0)
                {
                    dx <<= 1;
                    radiusX = 24576;
                }
                else
                {
                    dy <<= 1;
                    radiusY = 24576;
                }
            }
            // States 77 and 80 hold this fighter 12288 in front of the opponent instead.
            if (state == 77 || state == 80)
            {
                x = opponent.x + AppTHQWWEX.dirX(opponent.heading, 12288);
                y = opponent.y + AppTHQWWEX.dirY(opponent.heading, 12288);
            }
            else if (state != 76 && state != 79)
            {
                desiredHeading = AppTHQWWEX.angle(dx, dy);
                int distSq = dx * dx + dy * dy;
                // Same side of the ropes and within 20480 on each axis and in distance sets 0x400,
                // except during climbs; under 150994944, which is 12288 squared, contact 0x200 is
                // set too unless the opponent's animation is 96.
                if (((stance ^ opponent.stance) & 1) == 0 && AppTHQWWEX.abs(dx) < 20480 && AppTHQWWEX.abs(dy) < 20480
                        && distSq < 20480 * 20480)
                {
                    if (state != 36 && state != 37 && state != 38 && state != 35 && opponent.state != 36 && opponent.state != 37
                            && opponent.state != 38 && opponent.state != 35)
                        stance |= 0x400;
                    if (distSq < 150994944 && opponent.animation != 96)
                    {
                        stance |= 0x200;
                        // In contact the fighter is placed on the line from the opponent back
                        // toward it, at an offset scaled by radiusX and radiusY, except while
                        // either fighter is in 18 or 21.
                        if (state != 18 && opponent.state != 18 && state != 21 && opponent.state != 21)
                        {
                            x = opponent.x + ((AppTHQWWEX.cos(desiredHeading + 256) >> 6) * radiusX >> 12);
                            y = opponent.y + ((AppTHQWWEX.sin(desiredHeading + 256) >> 6) * radiusY >> 12);
                        }
                    }
                }
                if (previousState != 35)
                {
                    // margin is +6144 inside and -6144 outside, so inside the push starts past
                    // 34816 and outside it applies while both axes are under 47104. Worked
                    // example: inside at absX 36000, overX is 1184 and the fighter moves back half
                    // a 1184-unit step along the snapped direction from the centre; in contact the
                    // opponent moves the same.
                    int margin = (inRing ? 12288 : -12288) >> 1;
                    int overX = absX - 40960 + margin;
                    int overY = absY - 40960 + margin;
                    if (inRing && (overX > 0 || overY > 0) || !inRing && overX < 0 && overY < 0)
                    {
                        int pushHeading = AppTHQWWEX.snapHeading(AppTHQWWEX.angle(x, y));
                        int pushX = AppTHQWWEX.dirX(pushHeading, overX) >> 1;
                        int pushY = AppTHQWWEX.dirY(pushHeading, overY) >> 1;
                        x -= pushX;
                        y -= pushY;
                        if (hasStance(512))
                        {
                            opponent.x -= pushX;
                            opponent.y -= pushY;
                        }
                    }
                }
            }
        }
    }

    /**
     * Strictly greater: a state entered at tick 100 with t 18 expires at tick 119, not 118.
     */
    private boolean isTimerExpired(int t)
    {
        return AppTHQWWEX.tick - stateStartTime > t;
    }


    /**
     * Elapsed share of t in 12-bit fixed point (4096 is all of t), passed through AppTHQWWEX.ease;
     * 9 ticks of 36 give 1024. t must not be 0.
     */
    final int elapsedFraction(int t)
    {
        return AppTHQWWEX.ease((AppTHQWWEX.tick - stateStartTime << 12) / t);
    }


    /**
     * Returns false and does nothing when s is already current, so repeated calls never restart
     * timers or animations; otherwise returns true. Order: exit effects for the old state, lock
     * flag 1 (left alone for 43), animation, duration in ticks, entry effects for s, and finally a
     * 50% chance after leaving 82, 84, 86 or 88 to go straight into roll 25 or 29, which calls
     * setState again.
     */
    final boolean setState(int s)
    {
        if (state == s)
            return false;
        // One step of history is kept: 22 and 33 return to it, and several animations and exits
        // depend on it.
        previousState = state;
        previousStateTime = stateStartTime;
        state = s;
        stateStartTime = AppTHQWWEX.tick;
        FighterAi self;
        switch (previousState)
        {
            case 8: // '\b'
                if (!isPlayer && AppTHQWWEX.isPromptActive())
                {
                    AppTHQWWEX.setPromptMode(2);
                    if (state != 12 && state != 53);
                }
                break;

            // Leaving these states steps 0x1800 back (42, 88, 89) or forward (72) along heading,
            // or turns the fighter (65 by 180 units, 82 a quarter turn, 41, 57 and 61 half a
            // turn).
            case 42: // '*'
                self = this;
                self.x -= AppTHQWWEX.dirX(heading, 0x1800);
                self.y -= AppTHQWWEX.dirY(heading, 0x1800);
                break;
            case 65: // 'A'
                setHeading(heading + 180);
                break;

            case 72: // 'H'
                self = this;
                self.x += AppTHQWWEX.dirX(heading, 0x1800);
                self.y += AppTHQWWEX.dirY(heading, 0x1800);
                break;

            case 88: // 'X'
            case 89: // 'Y'
                self = this;
                self.x -= AppTHQWWEX.dirX(heading, 0x1800);
                self.y -= AppTHQWWEX.dirY(heading, 0x1800);
                break;

            case 82: // 'R'
                setHeading(heading + 128);
                break;

            // Leaving a run for anything but a rebound clears both rebound flags (24 is 8 | 0x10).
            case 2: // '\002'
            case 3: // '\003'
                if (state != 7)
                    setStatusFlag(24, false);
                break;
            // Each rebound shifts the count: the first sets 8, the second clears 8 and sets 0x10,
            // which lets the run end 36 ticks later.
            case 7: // '\007'
                boolean wasSet;
                self = this;
                self.setStatusFlag(8, !((wasSet = self.hasStatusFlag(8))));
                self.setStatusFlag(16, wasSet);
                break;

            case 41: // ')'
                self = this;
                self.heading = self.heading + 256 & 0x1ff;
                break;

            case 57: // '9'
                self = this;
                self.heading = self.heading + 256 & 0x1ff;
                break;

            case 58: // ':'
            case 62: // '>'
                if (isPlayer)
                    AppTHQWWEX.penaltyCount++;
                break;

            case 61: // '='
                self = this;
                self.heading = self.heading + 256 & 0x1ff;
                break;
        }
        boolean locked;
        // Flag 1 is written only when isStateLocked disagrees with it, and state 43 never changes
        // it.
        if (s != 43 && ((locked = isStateLocked(s))) != hasStatusFlag(1))
            setStatusFlag(1, locked);
        self = this;
        self.loadAnimation(self.mapStateToAnimation(s));
        int t = AppTHQWWEX.readChunkValue(14, s, 1);
        // A table duration of -1 means the animation's own length, which loadAnimation just loaded
        // into animDuration.
        if (t == -1)
            t = self.animDuration;
        // Worked example: 750 ms gives 750 * 36 / 1000 = 27 ticks; values under 28 ms round to 0
        // and are raised to 1.
        self.stateDuration = AppTHQWWEX.max(1, t * 36 / FULL);
        switch (s)
        {
            case 27: // '\033'
                x = opponent.x;
                y = opponent.y;
                break;

            // Entering 8 faces the opponent and rolls a 2-key prompt; the AI shortens the state to
            // (2 + random(3)) / 4 of its length.
            case 8: // '\b'
                self = this;
                self.heading = self.desiredHeading;
                self.rollPromptKeys(2);
                if (!isPlayer)
                    self.stateDuration = AppTHQWWEX.max(1, self.stateDuration * (2 + AppTHQWWEX.random(3)) >> 2);
                break;

            case 3: // '\003'
                // Entering 3 sends an opponent in state 4 back to its own previous state.
                if (opponent.state == 4)
                    opponent.setState(opponent.previousState);
                rollPromptKeys(1);
                break;

            case 2: // '\002'
                heading = AppTHQWWEX.snapHeading(heading);
                break;

            // These entries snap the pair into spacing at once with steer(256, true); AI states 50
            // and 51 also halve their duration.
            case 90: // 'Z'
            case 89: // 'Y'
                steer(256, true);
                break;

            case 50: // '2'
            case 51: // '3'
                if (!isPlayer)
                    stateDuration >>= 1;
                steer(256, true);
                break;

            case 40: // '('
                rollPromptKeys(1);
                break;

            case 37: // '%'
                // Climbs 37 and 38 face a quarter turn either side of the side's facing bits.
                heading = getFacingBits() - 128 & 0x1ff;
                break;

            case 38: // '&'
                heading = getFacingBits() + 128 & 0x1ff;
                break;

            case 66: // 'B'
            case 9: // '\t'
            case 10: // '\n'
            case 11: // '\013'
            case 12: // '\f'
                steer(256, true);
                break;

            // Entering 57 puts this fighter on the opponent's position facing the opposite way and
            // starts the submission struggle; entering 61 starts the pin.
            case 57: // '9'
                self = this;
                self.heading = self.opponent.heading + 256 & 0x1ff;
                self.x = self.opponent.x;
                self.y = self.opponent.y;
                AppTHQWWEX.startSubmission(self.isPlayer);
                break;

            case 61: // '='
                AppTHQWWEX.startPin(self.isPlayer);
                break;
        }
        switch (previousState)
        {
            case 82:
            case 84:
            case 86:
            case 88:
                if (AppTHQWWEX.random(100) < 50)
                    setState(AppTHQWWEX.random(100) >= 50 ? 29 : 25);
                break;

            default:
                return true;
        }
        return true;
    }


    /**
     * Applies a move's side effects from table 12 row move: morale loses column 3 times 10, guard
     * gains column 6 times 10 capped at FULL, and a stun of column 8 milliseconds starts now; for
     * example column 8 at 500 stuns 18 ticks.
     */
    final void applyHit(int move)
    {
        int att = move;
        morale -=  AppTHQWWEX.readChunkValue(12, att, 3) * 10;
        if (morale < 0)
            morale = 0;
        // Low-morale mode switches on below MIN_MORALE and off above MAX_MORALE.
        if (morale < MIN_MORALE)
            setStatusFlag(0x20, true);
        else
        if (morale > MAX_MORALE)
            setStatusFlag(0x20, false);
        int guardGain = AppTHQWWEX.readChunkValue(12, att, 6) * 10;
        if (guardGain != 0)
        {
            guard += guardGain;
            if (guard > FULL)
                guard = FULL;
        }
        stunUntil = AppTHQWWEX.tick;
        int stunTime = AppTHQWWEX.readChunkValue(12, att, 8) * 36 / FULL;
        stunUntil += stunTime;
    }


    /**
     * Resolves a landed move on this fighter, with time in 12-bit fixed point: each change is
     * table value * time >> 12, so 4096 applies the value in full. The opponent gains power, time
     * is scaled up by the opponent's attributes 0, 5 and 6 and down by this fighter's
     * attributes[4], then health and morale fall, guard rises and may cause a knockdown, and a
     * stun starts.
     */
    final void applyAttack(int move, int time)
    {

        // Some moves shake the camera; 0x18 also enters 22, which returns to the interrupted state
        // when its timer ends.
        switch(move) {
            case 0x13:
                AppTHQWWEX.shakeCamera(2, 18);
                break;

            case 0x14:
                AppTHQWWEX.shakeCamera(9, 18);
                break;

            case 0x15:
                AppTHQWWEX.shakeCamera(13, 18);
                break;

            case 0x17:
                AppTHQWWEX.shakeCamera(18, 36);
                break;

            case 0x18:
                setState(22);
                AppTHQWWEX.shakeCamera(0, 9);
                break;
        }

        // Worked example: table value 5 gives 50; with opponent attributes[3] at 3 that is 50 + 5
        // = 55, and time 4096 adds 55 power.
        int power = AppTHQWWEX.readChunkValue(12, move, 4) * 10;
        if (opponent.power != FULL)
        {
            opponent.power += (power + (power * opponent.attributes[3]) / 30)* time >> 12;
            if (opponent.power > FULL)
                opponent.power = FULL;
        }
        // An already knocked-down fighter keeps only a quarter of its guard.
        if(hasStatusFlag(0x40)) guard >>=2;
        // Worked example: time 4096 with opponent attributes[0] at 2 becomes 4505; code 2 or a
        // fighter outside the ring adds opponent attributes[5] / 20 (at 1, 4730); this fighter's
        // attributes[4] at 2 then removes a tenth, leaving 4257.
        int defence_bonus = (opponent.attributes[0] * time) / 20;
        time += defence_bonus;

        if (move == 2 || !hasStance(1))
            time += (opponent.attributes[5] * time) / 20;

        switch(move){
            case 0x19:
            case 0x1a:
            case 0x1b:
                time += (opponent.attributes[6] * time) / 30;
        }


        time -= (attributes[4] * time) / 20;

        // An opponent in low-morale mode deals between half and three quarters of the hit: time /
        // 2 at morale 0, about time * 3 / 4 at morale 700.
        int effectiveTime = time;
        if (opponent.hasStatusFlag(0x20))
            effectiveTime = (time >> 1) + (opponent.morale * (time >> 2)) / 700;
        // Worked example: table value 8 gives 80, and with effectiveTime 4096 health drops by 80.
        int dHealth = AppTHQWWEX.readChunkValue(12, move, 1) * 10;
        int a = effectiveTime;
        health -= (dHealth * a) >> 12;
        if (health < 0)
            health = 0;
        int attrReserve = 2;
        int dReserve = AppTHQWWEX.readChunkValue(12, move, attrReserve) * 10;
        morale -= (dReserve * a) >> 12;
        if (morale < 0)
            morale = 0;
        if (morale < MIN_MORALE)
            setStatusFlag(0x20, true);
        else
        if (morale > MAX_MORALE)
            setStatusFlag(0x20, false);
        int dGuard = AppTHQWWEX.readChunkValue(12, move, 5) * 10;
        int a2 = effectiveTime;
        int guardGain = (dGuard * a2) >> 12;
        if (AppTHQWWEX.matchType == 9 && AppTHQWWEX.overlayActive == 0x15)
            guardGain += 200;
        if (guardGain != 0)
        {
            guard += guardGain;
            if (guard > FULL)
                guard = FULL;
            // The knockdown chance rises with guard squared against random(0xf4240), a bound of
            // 1000000: guard 500 gives 250000. A fighter already knocked down has the flag cleared
            // by any hit that changes guard.
            if (!hasStatusFlag(0x40))
            {
                boolean KO = (guard * guard > AppTHQWWEX.random(0xf4240));
                if (KO)
                {
                    setStatusFlag(0x40, true);
                    // Worked example: column 7 at 1000 ms gives 36 ticks; at morale 0 the
                    // knockdown lasts 36 + 36 * 1000 / 333 = 144 ticks, at full morale 36.
                    int stunTime = AppTHQWWEX.readChunkValue(12, move, 7) * 36 / FULL;
                    cooldownUntil = AppTHQWWEX.tick + stunTime + stunTime * (FULL - morale) / 333;
                    if (AppTHQWWEX.matchType == 9)
                        cooldownUntil += 72;
                }
            } else
            {
                setStatusFlag(0x40, false);
            }
        }
        // Every landed move also stuns for column 7 converted to ticks, whether or not it knocked
        // the fighter down.
        stunUntil = AppTHQWWEX.tick + (AppTHQWWEX.readChunkValue(12, move, 7) * 36 / FULL);
    }


    /**
     * Picks the reversal prompt's directions: a random 4-bit mask with exactly count set bits. The
     * loop ends only when a matching value appears.
     */
    private void rollPromptKeys(int count)
    {
        AppTHQWWEX.setPromptMode(1);
        promptKeys = 0;
        do {
            // Each pass XORs in a random nibble, so bits can come and go; starting from 0 keeps
            // the mask within 4 bits.
            promptKeys ^= GameClock.random() & 0xf;
        }
        while(AppTHQWWEX.bitCount(promptKeys) != count);
        AppTHQWWEX.lastHitMask = 0;

    }


    /**
     * Returns the animation for state s; several depend on the stun, low-morale or held-entity
     * flags, on the opponent's flags or on previousState. The loop repeats only for 42 and 43,
     * which reuse previousState's animation unless that state is locked.
     */
    private int mapStateToAnimation(int s)
    {
        while (true)
        {
            switch(s) {

                case 0: // '\0'
                    if (hasStatusFlag(0x40) || stunUntil > AppTHQWWEX.tick)
                        return 1;
                    if (hasStatusFlag(0x20))
                        return 2;
                    return 0;

                case 1: // '\001'
                    return 5;

                case 2: // '\002'
                    if (stunUntil > AppTHQWWEX.tick)
                        return 11;
                    else
                        return 8;

                case 3: // '\003'
                case 13: // '\r'
                case 18: // '\022'
                case 63: // '?'
                    return 9;

                case 4: // '\004'
                    return 0;

                case 5: // '\005'
                    return 12;

                case 6: // '\006'
                    return 14;

                case 7: // '\007'
                    return 10;

                case 8: // '\b'
                    if (hasStatusFlag(4))
                        return 0x25;
                    if (opponent.hasStatusFlag(1))
                        return 0x18;
                    else
                        return 29;

                case 9: // '\t'
                    if (hasStatusFlag(4))
                    {
                        if (opponent.hasStatusFlag(1))
                            return 0x26;
                        else
                            return 0x27;
                    } else
                    {
                        return 0x19;
                    }

                case 10: // '\n'
                    if (opponent.hasStatusFlag(4) && hasStatusFlag(1))
                        return 3;
                    else
                        return 0x1a;

                case 11: // '\013'
                    return 0x1b;

                case 12: // '\f'
                    return 28;

                case 14: // '\016'
                case 64: // '@'
                    return 0;

                case 15: // '\017'
                    return 0x21;

                case 16: // '\020'
                    return 0x24;

                case 17: // '\021'
                    return 0;

                case 19: // '\023'
                    return 12;

                case 20: // '\024'
                    return 14;

                case 21: // '\025'
                    return 34;

                case 22: // '\026'
                    if (previousState == 23)
                        return 22;
                    else
                        return 23;

                case 23: // '\027'
                    if (hasStatusFlag(0x40) || stunUntil > AppTHQWWEX.tick)
                        return 13;
                    else
                        return 12;

                case 24: // '\030'
                    if (hasStatusFlag(0x40) || stunUntil > AppTHQWWEX.tick)
                        return 15;
                    else
                        return 14;

                case 25: // '\031'
                    if (previousState == 23 || previousState == 5)
                        return 16;
                    else
                        return 18;

                case 26: // '\032'
                case 27: // '\033'
                    return 18;

                case 28: // '\034'
                    return 16;

                case 29: // '\035'
                    if (previousState == 23 || previousState == 5)
                        return 17;
                    else
                        return 19;

                case 30: // '\036'
                    return 20;

                case 31: // '\037'
                    return 21;

                case 32: // ' '
                    if(hasStatusFlag(4)) return 0x27;

                    return 0x1e;

                case 33: // '!'
                    if (previousState == 23)
                        return 22;
                    else
                        return 23;

                case 34: // '"'
                    return 5;

                case 35: // '#'
                    return 68;

                case 36: // '$'
                    return 69;

                case 37: // '%'
                    return 70;

                case 38: // '&'
                    return 71;

                case 39: // '\''
                    return 5;

                case 40: // '('
                    return 40;

                case 41: // ')'
                case 45: // '-'
                    return 41;

                case 42: // '*'
                    if (isStateLocked(previousState))
                        return 3;
                    s = previousState;
                    continue;

                case 43: // '+'
                    if (isStateLocked(previousState))
                        return 0;
                    s = previousState;
                    continue;

                case 44: // ','
                    return 7;

                case 46: // '.'
                    return 31;

                case 47: // '/'
                    return 32;

                case 48: // '0'
                    return 1;

                case 49: // '1'
                    return 1;

                case 50: // '2'
                case 51: // '3'
                    return 0x2a;

                case 52: // '4'
                    return 0x2b;

                case 53: // '5'
                    return 52;

                case 54: // '6'
                    return 53;

                case 55: // '7'
                    return 76;

                case 56: // '8'
                    return 77;

                case 57: // '9'
                    return 78;

                case 58: // ':'
                    return 79;

                case 59: // ';'
                    return 72;

                case 60: // '<'
                    return 73;

                case 61: // '='
                    return 74;

                case 62: // '>'
                    return 75;

                case 65: // 'A'
                    return 35;

                case 66: // 'B'
                    return 3;

                case 67: // 'C'
                    return 44;

                case 68: // 'D'
                    return 45;

                case 69: // 'E'
                    return 46;

                case 70: // 'F'
                    return 0x34;

                case 71: // 'G'
                    return 0x30;

                case 72: // 'H'
                    return 0x31;

                case 73: // 'I'
                    return 0x32;

                case 74: // 'J'
                    return 0x33;

                case 75: // 'K'
                    return 0x36;

                case 76: // 'L'
                    return 0x38;

                case 77: // 'M'
                    return 0x39;

                case 78: // 'N'
                    return 55;

                case 79: // 'O'
                    return 0x3a;

                case 80: // 'P'
                    return 59;

                case 81: // 'Q'
                    return 60;

                case 82: // 'R'
                    return 61;

                case 83: // 'S'
                    return 62;

                case 84: // 'T'
                    return 63;

                case 85: // 'U'
                    return 0x40;

                case 86: // 'V'
                    return 65;

                case 87: // 'W'
                    return 0x42;

                case 88: // 'X'
                    return 0x43;

                case 89: // 'Y'
                    return 89;

                case 90: // 'Z'
                    return 90;

                case 91: // '['
                    return 4;

                default:
                    if (hasStatusFlag(1))
                        return 0;
                    else
                        return 12;
            }
        }
    }
    /**
     * Also loads the animation's length into animDuration and resets animTime, which acts as the
     * animation clock.
     */
    public final void loadAnimation(int a){
        animation = a;
        // Table 10 row a gives the length in milliseconds (column 1) and whether it loops (column
        // 2 equal to 1).
        animDuration = AppTHQWWEX.readChunkValue(10, animation, 1);
        animLoops = AppTHQWWEX.readChunkValue(10, animation, 2) == 1;
        animTime = 0;
        if (AppTHQWWEX.isDebugMode())
            startOffset = AppTHQWWEX.debugFrame();
    }

    /**
     * Steps 3034 units toward (tx, ty) and returns false, or lands exactly on it and returns true
     * once within 2048 or once the state's timer passes timeout; timeout -1 turns the timer off.
     * heading follows the direction of travel.
     */
    private boolean moveTowardPoint(int tx, int ty, int timeout)
    {
        if (timeout != -1 && isTimerExpired(timeout))
        {
            x = tx;
            y = ty;
            return true;
        }
        int i = tx - x;
        int j = ty - y;
        int i2 = i*i + j*j;
        int k = 2048;
        if (i2 < k * k)
        {
            x = tx;
            y = ty;
            return true;
        }
        heading = AppTHQWWEX.angle(i, j);
        x += AppTHQWWEX.dirX(heading, 3034);
        y += AppTHQWWEX.dirY(heading, 3034);
        return false;
    }


    /**
     * The side bits 0x180, read as a heading of 0, 128, 256 or 384.
     */
    private int getFacingBits()
    {
        return stance & 0x180;
    }


    final boolean hasStance(int stanceBit)
    {
        return (stance & stanceBit) != 0;
    }


    final void setStatusFlag(int flag, boolean isSet)
    {
        statusFlags = AppTHQWWEX.setBits(statusFlags, flag, isSet);
    }


    final boolean hasStatusFlag(int flag)
    {
        return (statusFlags & flag) != 0;
    }


    /**
     * Starts the move for one action code, usually setting this fighter's and the opponent's
     * states together, then records it with recordHit for this fighter and, if it connected, for
     * the opponent. animLength is 12-bit fixed point and raised to at least 409, about a tenth of
     * 4096. Code 0 returns at once, and a challenge overlay can veto any code before it starts.
     */
    final void triggerAction(int action, int animLength)
    {
        int soundIndex;
        if (action == 0)
            return;
        animLength = AppTHQWWEX.max(animLength, 409);
        boolean hit = false;
        if (AppTHQWWEX.overlayActive != 0 && AppTHQWWEX.challengeBlocksMove(action))
            return;
        switch (action)
        {
            // 0x100 strikes with the held entity: each use takes (animLength >> 1) + 2048 from its
            // entityStart value, 4096 with the default length, and at 0 or below the entity is
            // dropped.
            case 256:
                if (hasStance(0x400))
                {
                    if (opponent.hasStatusFlag(1))
                    {
                        opponent.setState(10);
                        setState(9);
                    } else
                    {
                        opponent.setState(33);
                        setState(32);
                    }
                    hit = true;
                    AppTHQWWEX.entityStart[targetIndex] -= (animLength >> 1) + 2048;
                    if (AppTHQWWEX.entityStart[targetIndex] <= 0)
                    {
                        setStatusFlag(4, false);
                        AppTHQWWEX.dropWeapon(targetIndex, x, y, z, true, displayHeading);
                    }
                } else
                {
                    setState(9);
                }
                break;

            case 512:
                setState(9);
                heading = desiredHeading;
                opponent.setState(10);
                hit = true;
                opponent.heading = opponent.desiredHeading;
                break;

            // 0x80 becomes 0x100000 against a knocked-down or stunned opponent, otherwise 0x80000;
            // the nested call does its own recording.
            case 128:
                if (isOpponentStunned())
                    triggerAction(0x100000, 0x1000);
                else
                    triggerAction(0x80000, 0x1000);
                heading = desiredHeading;
                opponent.heading = opponent.desiredHeading;
                break;

            // 0x20 leaves a down state: 30 from 23, 31 from anything else.
            case 32: // ' '
                setState(state != 23 ? 31 : 30);
                if (isPlayer)
                    AppTHQWWEX.clearKeys();
                break;

            case 2048:
                setState(32);
                heading = desiredHeading;
                // 0x800 always starts state 32 but connects only when canCounterStrike holds at
                // that moment.
                if (canCounterStrike())
                {
                    opponent.setState(33);
                    hit = true;
                }
                break;

            case 8: // '\b'
                if (hasStance(0x400))
                {
                    // Codes 8, 2 and 0x1000000 in range let the player be reversed when the
                    // opponent canReverse and reversalPower beats random(500); reversalCost is
                    // then spent and nothing is recorded. A move that lands adds 15 to
                    // reversalPower.
                    if (isPlayer && opponent.canReverse() && AppTHQWWEX.reversalPower > AppTHQWWEX.random(500))
                    {
                        opponent.heading = heading + 256 & 0x1ff;
                        opponent.setState(73);
                        setState(74);
                        AppTHQWWEX.reversalPower -= AppTHQWWEX.reversalCost(opponent.attributes[6]);
                        AppTHQWWEX.specialPending = false;
                        AppTHQWWEX.attackPending = false;
                        return;
                    }
                    setState(65);
                    opponent.setState(66);
                    hit = true;
                    AppTHQWWEX.specialPending = false;
                    AppTHQWWEX.attackPending = false;
                    AppTHQWWEX.reversalPower += 15;
                    AppTHQWWEX.shakeCamera(22, 9);
                } else
                {
                    // Out of range these start approach states 63, 13 and 18, which fire the same
                    // code again on contact.
                    setState(63);
                    opponent.setState(64);
                }
                break;

            case 8192:
                setState(39);
                return;

            case 4096:
                setState(48);
                break;

            case 2: // '\002'
                if (hasStance(0x200))
                {
                    if (isPlayer && opponent.canReverse() && AppTHQWWEX.reversalPower > AppTHQWWEX.random(500))
                    {
                        opponent.heading = heading + 256 & 0x1ff;
                        opponent.setState(73);
                        setState(74);
                        AppTHQWWEX.reversalPower -= AppTHQWWEX.reversalCost(opponent.attributes[6]);
                        AppTHQWWEX.specialPending = false;
                        AppTHQWWEX.attackPending = false;
                        return;
                    }
                    setState(15);
                    opponent.setState(16);
                    opponent.heading = heading + 256 & 0x1ff;
                    hit = true;
                    AppTHQWWEX.specialPending = false;
                    AppTHQWWEX.attackPending = false;
                    AppTHQWWEX.reversalPower += 15;
                } else
                {
                    heading = AppTHQWWEX.snapHeading(AppTHQWWEX.angle(opponent.x - x, opponent.y - y));
                    setState(13);
                    opponent.setState(14);
                }
                break;

            case 16777216:
                if (hasStance(0x200))
                {
                    AppTHQWWEX.specialPending = false;
                    AppTHQWWEX.attackPending = false;
                    setState(21);
                    // Here the reversal runs through opponent.tryReversal, which, with this
                    // fighter already in 21, sends the opponent to 4, 5 or 6.
                    if (isPlayer && opponent.canReverse() && AppTHQWWEX.reversalPower > AppTHQWWEX.random(500))
                    {
                        opponent.tryReversal();
                        AppTHQWWEX.reversalPower -= AppTHQWWEX.reversalCost(opponent.attributes[6]);
                        return;
                    } else
                    {
                        opponent.setState(opponent.state == 23 ? 19 : 20);
                        hit = true;
                        AppTHQWWEX.reversalPower += 15;
                        break;
                    }
                }
                setState(18);
                opponent.setState(opponent.state == 23 ? 19 : 20);
                break;

            case 16: // '\020'
                hitCount++;
                setState(59);
                opponent.setState(60);
                hit = true;
                break;

            case 64: // '@'
                hitCount++;
                setState(55);
                opponent.setState(56);
                hit = true;
                break;

            // Grouped codes share one pair of states, and the player hears an announcement.
            case 1048576:
            case 2097152:
            case 4194304:
            case 65536:
            case 131072:
                if (isPlayer)
                    AppTHQWWEX.announceMove(136);
                setState(83);
                opponent.setState(84);
                hit = true;
                break;

            // These spend the whole power bar and reset comboCount.
            case 8388608:
            case 16384:
            case 32768:
                if (isPlayer)
                    AppTHQWWEX.announceMove(139);
                power = 0;
                comboCount = 0;
                hit = true;
                setState(89);
                opponent.setState(90);
                break;

            case 524288:
            case 262144:
                if (isPlayer)
                    AppTHQWWEX.announceMove(131);
                setState(69);
                opponent.setState(70);
                hit = true;
                break;

            // Codes 4 and 1 involve only this fighter: 46 raises morale and 47 raises power.
            case 4: // '\004'
                setState(46);
                break;

            case 1: // '\001'
                setState(47);
                int i = attributes[3];
                if (opponent.state == 47 && i <= opponent.attributes[3]) ;
                break;
        }
        int animIndex;
        // The record uses the new state's row: table 14 column 0 gives the entry, changed to 2
        // when it is 0 or 1 while holding an entity, then looked up in table 12 column 0, except
        // that 0x800000 uses 2900.
        if ((animIndex = AppTHQWWEX.readChunkValue(14, state, 0)) != -1)
        {
            if ((animIndex == 0 || animIndex == 1) && hasStatusFlag(4))
                animIndex = 2;
              soundIndex = animIndex;
              if (action == 0x800000)
                  soundIndex = 2900;
              else
                  soundIndex = AppTHQWWEX.readChunkValue(12, soundIndex, 0);
              AppTHQWWEX.recordHit((byte)1, soundIndex, animIndex, isPlayer ? 1 : 0, animLength);
              if (hit)
                  AppTHQWWEX.recordHit((byte)2, soundIndex, animIndex, !isPlayer ? 1 : 0, animLength);
          }
          if (AppTHQWWEX.overlayActive != 0)
              AppTHQWWEX.challengeRecordMove(isPlayer, action, animLength);
    }


    final boolean isOpponentStunned()
    {
        return opponent.hasStatusFlag(0x40) || opponent.stunUntil > AppTHQWWEX.tick;
    }


    /**
     * Reacts to the opponent's state and returns whether a reversal happened. Against 8 it breaks
     * the hold (11 or 54 when locked, otherwise a roll with the opponent sent to 32); against 50
     * or 51 it answers 69 against 53; against 41 it enters 43, which the opponent's state 41 reads
     * on contact; against 3, 18 or 21 it picks 4, 5 or 6 by its own state and stuns the opponent
     * 108 ticks.
     */
    final boolean tryReversal()
    {
        if (opponent.state == 8)
        {
            int animation;
            if (hasStatusFlag(1))
            {
                if (AppTHQWWEX.specialPending)
                    setState(54);
                else
                    setState(11);
                animation = AppTHQWWEX.readChunkValue(12, 25, 0);
                AppTHQWWEX.recordHit((byte)1, animation, 25, isPlayer ? 1 : 0, 4096);
                AppTHQWWEX.recordHit((byte)2, animation, 25, !isPlayer ? 1 : 0, 4096);
                opponent.setState(12);
            } else
            {
                animation = AppTHQWWEX.readChunkValue(12, 27, 0);
                AppTHQWWEX.recordHit((byte)1, animation, 27, isPlayer ? 1 : 0, 4096);
                AppTHQWWEX.recordHit((byte)2, animation, 27, !isPlayer ? 1 : 0, 4096);
                setState(AppTHQWWEX.random(20) < 10 ? 25 : 29);
                opponent.setState(32);
            }
        } else
        if (opponent.state == 50 || opponent.state == 51)
        {
            int animation;
            setState(69);
            opponent.setState(53);
            animation = AppTHQWWEX.readChunkValue(12, 26, 0);
            AppTHQWWEX.recordHit((byte)1, animation, 26, isPlayer ? 1 : 0, 4096);
            AppTHQWWEX.recordHit((byte)2, animation, 26, !isPlayer ? 1 : 0, 4096);
        } else
        if (opponent.state == 41)
        {
            System.err.println("previous state for reverse turnbuckle: " + (new StringBuilder()).append(state).toString());
            setState(43);
        } else
        if (opponent.state == 3 || opponent.state == 18 || opponent.state == 21)
        {
            if (state == 23)
            {
                setState(5);
                AppTHQWWEX.shakeCamera(45, 9);
            } else
            if (state == 24)
            {
                setState(6);
                AppTHQWWEX.shakeCamera(45, 9);
            } else
            {
                setState(4);
            }
            opponent.stunUntil = AppTHQWWEX.tick + 108;
        } else
        {
            return false;
        }
        return true;
    }


    /**
     * Apart from debug mode, true only in kind 6, free of flags 4 and 0x40, not stunned, with the
     * opponent holding nothing, this fighter outside 4 to 7, 43, 46 and 47, and the opponent
     * outside 39, 40, 50 and 51. Since kind 6 needs the opponent in 3, 8, 39, 40 or 41, only 3, 8
     * and 41 remain.
     */
    final boolean canReverse()
    {
        if (AppTHQWWEX.isDebugMode())
            return true;
        if(actionKind != 6 || hasStatusFlag(0x44) || stunUntil > AppTHQWWEX.tick || opponent.hasStatusFlag(4))
            return false;
        switch(state) {
            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
            case 7: // '\007'
            case 43: // '+'
            case 46: // '.'
            case 47: // '/'
                return false;
            default:
                switch(opponent.state) {

                    case 39: // '\''
                    case 40: // '('
                    case 50: // '2'
                    case 51: // '3'
                        return false;
                    default:
                        break;
                }
                break;
        }
        return true;
    }


    /**
     * Also refuses in kind 6, while knocked down or stunned, and outside states 0, 1 and 2; the
     * stun test is strict, so a stun ending this very tick still blocks.
     */
    final boolean canEnterRing()
    {
        // Only near the ropes (0x20) and outside the ring (bit 1 clear). canLeaveRing needs the
        // same position but inside the ring.
        if ((stance & 0x21) != 32)
            return false;
        if(actionKind != 6 && !hasStatusFlag(0x40) && stunUntil < AppTHQWWEX.tick)
            switch(state) {
                case 0: // '\0'
                case 1: // '\001'
                case 2: // '\002'
                    return true;
            }
        return false;
    }


    /**
     * Same test as canEnterRing for a fighter inside the ring: (stance & 0x21) is 33 when both the
     * rope band and in-ring bits are set.
     */
    final boolean canLeaveRing()
    {
        if ((stance & 0x21) != 33)
            return false;
        if(actionKind != 6 && !hasStatusFlag(0x40) && stunUntil < AppTHQWWEX.tick)
        switch(state) {
            case 0: // '\0'
            case 1: // '\001'
            case 2: // '\002'
                return true;
        }
        return false;
    }


    /**
     * From lying at 24 the fighter climbs at once, 38 or 37 by which way heading leans from the
     * side's facing; any other state first walks to the ropes in 34.
     */
    final void crossRopes()
    {
        if (state == 24)
            setState(AppTHQWWEX.angleDiff(heading, getFacingBits()) >= 0 ? 38 : 37);
        else
            setState(34);
    }


    /**
     * Decides status flag 1 for each state: false for the listed down, roll, hold and some
     * climbing states, true for every other state, listed or not.
     */
    private static boolean isStateLocked(int state)
    {

        switch (state)
        {
            case 19: // '\023'
            case 20: // '\024'
            case 5: // '\005'
            case 6: // '\006'
            case 22: // '\026'
            case 23: // '\027'
            case 24: // '\030'
            case 25: // '\031'
            case 26: // '\032'
            case 27: // '\033'
            case 28: // '\034'
            case 29: // '\035'
            case 33: // '!'
            case 55: // '7'
            case 56: // '8'
            case 57: // '9'
            case 58: // ':'
            case 59: // ';'
            case 60: // '<'
            case 61: // '='
            case 62: // '>'
            case 91: // '['
            case 37: // '%'
            case 38: // '&'
            case 42: // '*'
                return false;
            case 39: // '\''
            case 40: // '('
            case 41: // ')'
            case 43: // '+'
            case 44: // ','
            case 45: // '-'
            case 46: // '.'
            case 47: // '/'
            case 48: // '0'
            case 49: // '1'
            case 50: // '2'
            case 51: // '3'
            case 52: // '4'
            case 53: // '5'
            case 54: // '6'
            case 63: // '?'
            case 64: // '@'
            case 65: // 'A'
            case 66: // 'B'
            case 67: // 'C'
            case 68: // 'D'
            case 69: // 'E'
            case 70: // 'F'
            case 71: // 'G'
            case 72: // 'H'
            case 73: // 'I'
            case 74: // 'J'
            case 75: // 'K'
            case 76: // 'L'
            case 77: // 'M'
            case 78: // 'N'
            case 79: // 'O'
            case 80: // 'P'
            case 81: // 'Q'
            case 82: // 'R'
            case 83: // 'S'
            case 84: // 'T'
            default:
                return true;
        }
    }
    /**
     * Needs close range (0x400) and an opponent in state 0, 1, 2, 3, 8, 23, 24, 46, 47 or 52.
     */
    private boolean canCounterStrike()
    {
        if (!hasStance(0x400))
            return false;
        switch (opponent.state)
        {
            case 52: // '4'
            case 0: // '\0'
            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
            case 8: // '\b'
            case 23: // '\027'
            case 24: // '\030'
            case 46: // '.'
            case 47: // '/'
                return true;
        }
        return false;
    }


    /**
     * Sets heading and displayHeading together, masked to 0..511, so the turn shows at once
     * instead of easing.
     */
    final void setHeading(int h)
    {
        heading = displayHeading = h & 0x1ff;
    }

}
