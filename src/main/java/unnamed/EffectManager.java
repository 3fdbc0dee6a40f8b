/*
 * Runs one level from a text script and updates everything on the field each frame. loadLevel
 * reads "/level0N.dat" into indexed lines, loads the units and textures those lines name, builds
 * the actor and bonus pools, and queues the lines listed on the start line. queueLine stores each
 * queued line with an absolute fire time in eventQueue, and processLine carries out one due entry
 * according to its type word, then removes it. The order of calls is loadLevel first, then update
 * once per frame; update runs actor animation and deaths, due events, player input, opponent
 * planning and bonus effects, in that order. Opponents and bonus items on the field are kept
 * packed from index 0, and much state is shared through static fields of GameLoop, GameScreen and
 * GameScreen2.
 */
package unnamed;

import BriteRa.GameMIDlet;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.media.Manager;

// Runs the level script and updates actors, bonus items and zone objects
public final class EffectManager {

    // Singleton instance
    public static EffectManager instance;

    /**
     * Horizontal steer from the left and right keys, computed in updatePlayerMovement. Its sign is
     * passed to turn, and a value of 0 is what lets a shift also start a flip.
     */
    private int steerX;
    /**
     * Vertical steer from the up and down keys. Its sign chooses the shift direction, and whether
     * it is positive becomes the direction flag passed to startFlip.
     */
    private int steerY;

    // Opponent AI actor count
    public int opponentCount;

    // Bonus spawn counter
    private int spawnCounter = 0;

    // Bonus item count on field
    private int bonusCount;

    // 3D zone object count
    private int zoneCount;

    // Current opponent AI command
    private int command;

    // Level script line count
    private int lineCount;

    // Pending event queue size
    private int eventCount;

    // Bonus type pick buffer
    private int[] bonusIds = {
        0,0,0,0,0,0,0,0,0,0,
        0,0,0,0,0,0,0,0,0,0
    };

    // Active event queue [lineIndex, fire time]
    private int[][] eventQueue;

    // Player actor
    public Actor player;

    // Opponent actor array (max 5)
    public Actor[] opponents = {null, null, null, null, null};

    // Spawned bonus items (max 10)
    private Arrow[] bonusItems =
        {null,null,null,null,null, null,null,null,null,null};

    // 3D zone object pool (max 10)
    private AnimatedModel[] zones =
        {null,null,null,null,null, null,null,null,null,null};

    // Distance tracking for AI evaluation
    private double minDistSq;
    /**
     * Squared XZ distance from an opponent to the bonus item being examined in the nearest-item
     * search. It replaces minDistSq only when strictly smaller, so on a tie the item with the
     * lower index is kept.
     */
    private double tempDistSq;

    // Level script line buffer
    private String[] levelLines;

    // State change flag
    private boolean changed;

    // Actor ring buffers per type
    public Actor[][] playerPools = null;
    /**
     * Next slot to try in each of the 9 actor pools, indexed like playerPools. spawnPlayer moves
     * it past every slot it inspects, so successive spawns of one type rotate through that pool.
     */
    public int[] poolIndices =
        {0, 0, 0, 0, 0, 0, 0, 0, 0};

    // Bonus item ring buffers per type
    public Arrow[][] bonusPools = null;
    /**
     * Ring position in each of the 14 bonus pools, indexed by bonus type. spawnBonus moves it past
     * every slot it inspects, and loadBonusPools sets it back to 0 for each marked type from 1 to
     * 13.
     */
    public int[] bonusPoolIndices =
        {0,0,0,0,0,0,0,0,0,0, 0,0,0,0};

    // Shared loop index
    public int loopIndex;

    // Sub-parse index
    public int parseIndex;

    // Cursor sprite animation phase and tick
    public volatile int animPhase = 0;
    /**
     * animTick is 0 while the current phase's crop has not been shown and 1 once it has. The next
     * call then advances the phase. A full lock animation therefore takes nine calls: two for each
     * of the four quadrants, plus the hiding call in phase 4.
     */
    public volatile int animTick = 0;

    // Cursor visual node
    public Sprite3D cursorSprite;
    /**
     * Taken from cursorSprite after construction. It carries cursorCompositing, so alpha blending
     * applies to every crop the animation shows.
     */
    public Appearance cursorAppearance;
    public CompositingMode cursorCompositing;

    // Last cursor lock position
    public float[] cursorPosition = {0.0f, 0.0f, 0.0f};

    // Cursor lock active flag
    public boolean cursorLocked = false;

    // Enemy kill counter
    public int killCount = 0;

    /**
     * instance points at the most recent instance. eventQueue holds up to 50 pairs of line index
     * and absolute fire time.
     */
    public EffectManager() {            // Setup singleton and event queue
        instance = this;
        // eventCount starts at 0, so the queue stays empty until loadLevel queues the start lines.
        // All 50 slots are allocated once and reused by every later queueLine and removeEvent.
        eventQueue = new int[50][2];
    }

    // Load cursor sprite into scene
    private void createCursor() {
        // This is the first loading step of loadLevel, so progress is set to 3 percent before the
        // sprite is built.
        GameWorld.instance.progressPercent = 3;
        GameWorld.instance.drawProgress();

        // The first argument false makes this an unscaled M3G sprite, drawn at a fixed pixel size.
        // The image is the first splash frame.
        cursorSprite = new Sprite3D(false,
            GameWorld.instance.splashFrames[0], new Appearance());
        // A zero crop shows nothing, so the cursor stays invisible until animateCursor picks a
        // quadrant.
        cursorSprite.setCrop(0, 0, 0, 0);
        cursorAppearance = cursorSprite.getAppearance();

        cursorCompositing = new CompositingMode();
        // The sprite blends by its alpha channel.
        cursorCompositing.setBlending(CompositingMode.ALPHA);
        cursorAppearance.setCompositingMode(cursorCompositing);

        // The sprite joins the scene once for each load. releaseBonuses removes it again and sets
        // cursorSprite to null.
        GameWorld.instance.addNode(cursorSprite);
    }

    // Step cursor crop through 4 UV regions
    private boolean animateCursor() {
        // The image is split into four 64 by 32 crops: top-left, top-right, bottom-left,
        // bottom-right. Every showing call translates the sprite to cursorPosition first, so a new
        // lock during the animation moves the cursor there. The method returns true only on the
        // hiding call.
        switch (animPhase) {
            case 0:             // Show top-left quadrant
                if (animTick == 0) {
                    cursorSprite.setTranslation(
                        cursorPosition[0], cursorPosition[1],
                        cursorPosition[2]);
                    cursorSprite.setCrop(0, 0, 64, 32);
                    // Moving animTick to 1 means the next call leaves this crop visible and only
                    // moves on to the next phase.
                    animTick = animTick + 1;
                } else {
                    animPhase++;
                    animTick = 0;
                }
                return false;

            case 1:             // Show top-right quadrant
                if (animTick == 0) {
                    cursorSprite.setTranslation(
                        cursorPosition[0], cursorPosition[1],
                        cursorPosition[2]);
                    cursorSprite.setCrop(64, 0, 64, 32);
                    animTick = animTick + 1;
                } else {
                    animPhase++;
                    animTick = 0;
                }
                return false;

            case 2:             // Show bottom-left quadrant
                if (animTick == 0) {
                    cursorSprite.setTranslation(
                        cursorPosition[0], cursorPosition[1],
                        cursorPosition[2]);
                    cursorSprite.setCrop(0, 32, 64, 32);
                    animTick = animTick + 1;
                } else {
                    animPhase++;
                    animTick = 0;
                }
                return false;

            case 3:             // Show bottom-right quadrant
                if (animTick == 0) {
                    cursorSprite.setTranslation(
                        cursorPosition[0], cursorPosition[1],
                        cursorPosition[2]);
                    cursorSprite.setCrop(64, 32, 64, 32);
                    animTick = animTick + 1;
                } else {
                    animPhase++;
                    animTick = 0;
                }
                return false;

            case 4:             // Hide cursor and unlock
                cursorSprite.setCrop(0, 0, 0, 0);
                // The sprite goes to y = 100, the same height where loadBonusPools parks inactive
                // bonus items.
                cursorSprite.setTranslation(0.0f, 100.0f, 0.0f);
                // Phase 0 and a clear cursorLocked mean the next lock from a find method starts
                // again at the first quadrant.
                animPhase = 0;
                cursorLocked = false;
                return true;

            default:
                // animPhase only takes the values 0 to 4 in this class, so this branch does
                // nothing and returns false.
                return false;
        }
    }

    // Per-frame entry point
    public final void update() {
        // Once levelOver is set, no actor is animated or moved and no queued event fires, so the
        // level freezes in the state the end line left it.
        if (!GameScreen2.levelOver) {
            // This runs before dispatchEvents so that follow-up lines queued by a death this frame
            // are already waiting. A follow-up with delay 0 gets fire time equal to levelTime and
            // fires in the same dispatch pass.
            updatePlayer();
            dispatchEvents();
        }
        // levelOver is checked a second time because dispatchEvents can run an "end" line and set
        // it. Movement, opponent AI and timed effects then stop in that same frame.
        if (!GameScreen2.levelOver) {
            // Player movement comes before opponent planning, so opponents aim at the player's
            // position from this frame. Timed effects run last, after both have moved.
            updatePlayerMovement();
            updateOpponents();
            applyTimedEffects();
        }
    }

    // Fire queued events that have reached their time
    private void dispatchEvents() {
        // i advances only when an entry stays in the queue. When processLine removes an entry and
        // returns true, the next entry has shifted into slot i. Lines queued during this pass are
        // appended at eventCount and fire in the same pass if they are already due.
        int i = 0;
        while (i < eventCount) {
            // While an "end" line waits in the queue and the player is not dead, timeLeft is
            // set to the time left until that line fires. Example: an end due at 90000 with
            // levelTime 30000 gives timeLeft 60000.
            if (levelLines[eventQueue[i][0]].indexOf("end") != -1 &&
                    !player.dead) {
                // The clock switches from counting up to counting down the first time a living
                // player has an end line in the queue. Later passes only refresh timeLeft.
                if (GameLoop.clockCountsUp) {
                    GameLoop.clockCountsUp = false;
                }
                GameLoop.timeLeft = eventQueue[i][1] - GameLoop.levelTime;
            }
            // Fire times are absolute: the delay plus levelTime at the moment the line was queued.
            // An event fires on the first frame in which levelTime has reached it.
            if (eventQueue[i][1] <= GameLoop.levelTime) {
                // The event is handed over by its queue index, so processLine can remove it and
                // shift the remaining entries itself.
                if (!processLine(i)) {
                    i++;
                }
            } else {
                i++;
            }
        }
    }

    // Animate player and opponents, check death/charge
    private void updatePlayer() {
        // --- Player death and charge check ---
        player.updateAnimation();
        // A charge of 0 or less ends the player. lastAttacker is credited, and dead is set. While
        // dead, an "end" line neither counts as a win nor drives timeLeft.
        if (player.chargeLevel <= 0) {
            // dead is set by the first frame of the death, so the blow is credited and the
            // follow-ups are queued once.
            boolean looping = !player.dead;
            if (looping) {
                player.lastAttacker.kills++;
            }
            // On every frame with charge at or below 0, attacking and flipping are cleared before
            // anything else moves, so any attack or flip in progress is cut off.
            player.attacking = false;
            player.flipping = false;
            player.dead = true;
            // tp walks deathLines, a list of line indices separated by spaces. The list is cut
            // from a script line that loadLevel padded with a trailing space, so indexOf(' ', tp)
            // finds an end for every token.
            int tp = 0;
            if (player.deathLines == null) {
                looping = false;
            }
            while (looping) {
                while (tp < player.deathLines.length() &&
                        player.deathLines.charAt(tp) == ' ') {
                    tp++;
                }
                if (tp < player.deathLines.length()) {
                    int sp = player.deathLines.indexOf(' ', tp);
                    String seg = player.deathLines.substring(tp, sp);
                    queueLine(Integer.parseInt(seg));
                    // tp now points at the space after the token, and the inner loop skips it on
                    // the next pass.
                    tp = sp;
                } else {
                    looping = false;
                }
            }
        }

        // --- Opponent updates ---
        for (int i = 0; i < opponentCount; i++) {
            // Every opponent is animated before its charge is checked, including an opponent that
            // is already shrinking.
            opponents[i].updateAnimation();
            // Opponent death and charge check
            if (opponents[i].chargeLevel <= 0) {
                // deathHandled marks an opponent whose death has already been handled. The kill and
                // score are counted once, even though chargeLevel stays at or below 0 on later
                // frames.
                if (!opponents[i].deathHandled) {
                    // Count the kill once
                    opponents[i].lastAttacker.kills++;
                    // killCount rises for every opponent that dies, whoever dealt the blow.
                    // syncState reports it as the kill total in game mode 1.
                    killCount++;
                    opponents[i].attacking = false;
                    opponents[i].flipping = false;
                    opponents[i].deathHandled = true;
                    // Clearing the history first means no move the opponent had already planned
                    // runs after the shrink begins.
                    opponents[i].clearHistory();
                    // Ten shrink commands (6) replace the opponent's history. With attacking false,
                    // updateOpponents runs one per frame and sets dead once the scale is small
                    // enough.
                    for (int k = 0; k < 10; k++) {
                        opponents[i].pushHistory(6);
                    }
                }
                // dead is set by the shrink step. Only then are the follow-up lines queued and
                // the opponent removed, without being returned to its pool.
                if (opponents[i].dead) {
                    // Unlike the player's follow-ups, an opponent's follow-ups wait until the
                    // shrink has finished and dead is set.
                    boolean looping = true;
                    int tp = 0;
                    if (opponents[i].deathLines == null) {
                        looping = false;
                    }
                    while (looping) {
                        while (tp < opponents[i].deathLines.length() &&
                                opponents[i].deathLines.charAt(tp) == ' ') {
                            tp++;
                        }
                        if (tp < opponents[i].deathLines.length()) {
                            int sp = opponents[i].deathLines.indexOf(' ', tp);
                            String seg = opponents[i].deathLines.substring(tp, sp);
                            queueLine(Integer.parseInt(seg));
                            tp = sp;
                        } else {
                            looping = false;
                        }
                    }
                    // removePlayer lowers opponentCount and moves later opponents down one place,
                    // so an alldead line sees 0 once the last of them is removed.
                    removePlayer(opponents[i], false);
                }
            }
        }
    }

    // Count down timed state effects and reset on expiry
    private void applyTimedEffects() {
        int i;

        // The cursor animation moves one step per frame while a lock is set. findBonusAt,
        // findBonusNear and findZoneAt set the lock and the position.
        if (cursorLocked) {
            animateCursor();
        }

        // Player timed items
        i = 0;
        // i advances only when an entry is kept. After removeItem, the entry that followed is
        // checked at the same index.
        while (i < player.itemCount) {
            // Expired effects revert. Types 6 and 10 to 13 revert only while attacking is false;
            // otherwise the entry stays and is checked again every frame.
            if (player.itemExpiry[i] <= GameLoop.levelTime) {
                changed = false;
                // Each case undoes the effect of its type. changed records whether the entry may
                // now be dropped.
                switch (player.itemIds[i]) {
                    case 1:
                        // Types 1 and 2 share one reset, strength 1 and unit scale on head and
                        // tail, which undoes either the 1.5 and 1.3 boost or the 0.5 and 0.7
                        // reduction.
                        player.strength = 1.0f;
                        player.headGroup.setScale(1.0f, 1.0f, 1.0f);
                        player.headScale = 1.0f;
                        player.tailGroup.setScale(1.0f, 1.0f, 1.0f);
                        changed = true;
                        break;
                    case 2:
                        player.strength = 1.0f;
                        player.headGroup.setScale(1.0f, 1.0f, 1.0f);
                        player.headScale = 1.0f;
                        player.tailGroup.setScale(1.0f, 1.0f, 1.0f);
                        changed = true;
                        break;
                    case 3:
                        // Types 3, 4 and 5 set moveSpeed to 1.5, 0.5 and 0.0 when picked up, and
                        // each of them restores 1.0 on expiry.
                        player.moveSpeed = 1.0f;
                        changed = true;
                        break;
                    case 4:
                        player.moveSpeed = 1.0f;
                        changed = true;
                        break;
                    case 5:
                        player.moveSpeed = 1.0f;
                        changed = true;
                        break;
                    case 6:
                        if (!player.attacking) {
                            // Expiry of type 6 restores both reach factors and returns the player
                            // to render state 1.
                            player.headReach = 1.0f;
                            player.bodyReach = 1.0f;
                            player.setRenderState(1);
                            changed = true;
                        }
                        break;
                    case 7:
                        // Type 7 only toggles canBounce, so expiry just clears it.
                        player.canBounce = false;
                        changed = true;
                        break;
                    case 8:
                        // Types 8 and 9 set attackSpeed to 1.5 and 0.7, and both restore 1.0 on
                        // expiry.
                        player.attackSpeed = 1.0f;
                        changed = true;
                        break;
                    case 9:
                        player.attackSpeed = 1.0f;
                        changed = true;
                        break;
                    case 10:
                        if (!player.attacking) {
                            player.skipsFirstHalf = false;
                            changed = true;
                        }
                        break;
                    case 11:
                        if (!player.attacking) {
                            // Blocking ends together with its look: render state 2, set on pickup,
                            // goes back to 1.
                            player.blocking = false;
                            player.setRenderState(1);
                            changed = true;
                        }
                        break;
                    case 12:
                        if (!player.attacking) {
                            player.chainsHalves = false;
                            changed = true;
                        }
                        break;
                    case 13:
                        if (!player.attacking) {
                            player.randomized = false;
                            changed = true;
                        }
                        break;
                    // An id outside 1 to 13 leaves changed false, so that entry stays listed and
                    // is checked again on every frame.
                    default:
                }
                if (changed) {
                    player.removeItem(i);
                } else {
                    i++;
                }
            } else {
                i++;
            }
        }

        // Player active state effect
        if (player.bonus != null) {
            // score rises once per frame for as long as bonus is held. That includes frames where
            // a type 6 or 10 to 13 effect is waiting for attacking to become false.
            player.score++;
            // changed is reused here to record whether the held bonus was applied this frame.
            changed = false;
            // Apply the picked-up bonus effect
            switch (player.bonus.type) {
                case 0:
                    // maxCharge keeps the charge given on the spawn line, so type 0 refills charge
                    // to that value.
                    player.chargeLevel = player.maxCharge;
                    player.computeCharge();
                    changed = true;
                    break;
                case 1:
                    // Types 1 and 2 exclude each other. An active opposite entry is removed before
                    // the new one is added and the size values are set.
                    i = 0;
                    while (i < player.itemCount &&
                            player.itemIds[i] != 2) {
                        i++;
                    }
                    if (i < player.itemCount) {
                        player.removeItem(i);
                    }
                    // Player effects last 30000 for types 1, 3, 7, 8 and 11 and 25000 for the
                    // others. Opponent effects last 30000 for every type.
                    player.addItem(1, 30000L);
                    player.strength = 1.5f;
                    player.headGroup.setScale(1.3f, 1.3f, 1.3f);
                    player.headScale = 1.3f;
                    player.tailGroup.setScale(1.3f, 1.3f, 1.3f);
                    changed = true;
                    break;
                case 2:
                    i = 0;
                    while (i < player.itemCount &&
                            player.itemIds[i] != 1) {
                        i++;
                    }
                    if (i < player.itemCount) {
                        player.removeItem(i);
                    }
                    player.addItem(2, 25000L);
                    player.strength = 0.5f;
                    player.headGroup.setScale(0.7f, 0.7f, 0.7f);
                    player.headScale = 0.7f;
                    player.tailGroup.setScale(0.7f, 0.7f, 0.7f);
                    changed = true;
                    break;
                case 3:
                    i = 0;
                    // Types 3, 4 and 5 are speed settings. Each one first removes the other two,
                    // so at most one speed entry comes from a pickup.
                    while (i < player.itemCount) {
                        switch (player.itemIds[i]) {
                            case 4:
                                player.removeItem(i);
                                break;
                            case 5:
                                player.removeItem(i);
                                break;
                            default:
                                i++;
                        }
                    }
                    player.addItem(3, 30000L);
                    player.moveSpeed = 1.5f;
                    changed = true;
                    break;
                case 4:
                    i = 0;
                    while (i < player.itemCount) {
                        switch (player.itemIds[i]) {
                            case 3:
                                player.removeItem(i);
                                break;
                            case 5:
                                player.removeItem(i);
                                break;
                            default:
                                i++;
                        }
                    }
                    player.addItem(4, 25000L);
                    player.moveSpeed = 0.5f;
                    changed = true;
                    break;
                case 5:
                    i = 0;
                    while (i < player.itemCount) {
                        switch (player.itemIds[i]) {
                            case 3:
                                player.removeItem(i);
                                break;
                            case 4:
                                player.removeItem(i);
                                break;
                            case 7:
                                player.removeItem(i);
                                player.canBounce = false;
                                break;
                            case 10:
                                player.removeItem(i);
                                player.skipsFirstHalf = false;
                                break;
                            case 12:
                                player.removeItem(i);
                                player.chainsHalves = false;
                                break;
                            case 13:
                                player.removeItem(i);
                                player.randomized = false;
                                break;
                            default:
                                i++;
                        }
                    }
                    player.addItem(5, 25000L);
                    player.moveSpeed = 0.0f;
                    changed = true;
                    break;
                case 6:
                    if (!player.attacking) {
                        // Before it applies, type 6 ends any 10 and 11 and resets their flags. It
                        // then sets bodyReach 5 and render state 3; headReach is left unchanged
                        // here.
                        i = 0;
                        while (i < player.itemCount) {
                            switch (player.itemIds[i]) {
                                case 10:
                                    player.removeItem(i);
                                    player.skipsFirstHalf = false;
                                    break;
                                case 11:
                                    player.removeItem(i);
                                    player.blocking = false;
                                    player.setRenderState(1);
                                    break;
                                default:
                                    i++;
                            }
                        }
                        player.addItem(6, 25000L);
                        player.bodyReach = 5.0f;
                        player.setRenderState(3);
                        changed = true;
                    }
                    break;
                case 7:
                    // Type 7 ends an active 5, putting moveSpeed back to 1, and an active 10,
                    // before enabling bouncing.
                    i = 0;
                    while (i < player.itemCount) {
                        switch (player.itemIds[i]) {
                            case 5:
                                player.removeItem(i);
                                player.moveSpeed = 1.0f;
                                break;
                            case 10:
                                player.removeItem(i);
                                player.skipsFirstHalf = false;
                                break;
                            default:
                                i++;
                        }
                    }
                    player.addItem(7, 30000L);
                    player.canBounce = true;
                    changed = true;
                    break;
                case 8:
                    i = 0;
                    // Types 8 and 9 exclude each other the way 1 and 2 do: the opposite
                    // attack-speed entry is removed first.
                    while (i < player.itemCount &&
                            player.itemIds[i] != 9) {
                        i++;
                    }
                    if (i < player.itemCount) {
                        player.removeItem(i);
                    }
                    player.addItem(8, 30000L);
                    player.attackSpeed = 1.5f;
                    changed = true;
                    break;
                case 9:
                    i = 0;
                    while (i < player.itemCount &&
                            player.itemIds[i] != 8) {
                        i++;
                    }
                    if (i < player.itemCount) {
                        player.removeItem(i);
                    }
                    player.addItem(9, 25000L);
                    player.attackSpeed = 0.7f;
                    changed = true;
                    break;
                case 10:
                    if (!player.attacking) {
                        // Type 10 ends the most other effects, 5, 6, 7, 11, 12 and 13, and resets
                        // each one's flag or values as that type's expiry would.
                        i = 0;
                        while (i < player.itemCount) {
                            switch (player.itemIds[i]) {
                                case 5:
                                    player.removeItem(i);
                                    player.moveSpeed = 1.0f;
                                    break;
                                case 6:
                                    player.removeItem(i);
                                    player.headReach = 1.0f;
                                    player.bodyReach = 1.0f;
                                    player.setRenderState(1);
                                    break;
                                case 7:
                                    player.removeItem(i);
                                    player.canBounce = false;
                                    break;
                                case 11:
                                    player.removeItem(i);
                                    player.blocking = false;
                                    player.setRenderState(1);
                                    break;
                                case 12:
                                    player.removeItem(i);
                                    player.chainsHalves = false;
                                    break;
                                case 13:
                                    player.removeItem(i);
                                    player.randomized = false;
                                    break;
                                default:
                                    i++;
                            }
                        }
                        player.addItem(10, 25000L);
                        player.skipsFirstHalf = true;
                        changed = true;
                    }
                    break;
                case 11:
                    if (!player.attacking) {
                        // Type 11 ends 6 and 10, then turns blocking on with render state 2.
                        // Expiry of 11 returns the player to render state 1.
                        i = 0;
                        while (i < player.itemCount) {
                            switch (player.itemIds[i]) {
                                case 6:
                                    player.removeItem(i);
                                    player.headReach = 1.0f;
                                    player.bodyReach = 1.0f;
                                    player.setRenderState(1);
                                    break;
                                case 10:
                                    player.removeItem(i);
                                    player.skipsFirstHalf = false;
                                    break;
                                default:
                                    i++;
                            }
                        }
                        player.addItem(11, 30000L);
                        player.blocking = true;
                        player.setRenderState(2);
                        changed = true;
                    }
                    break;
                case 12:
                    if (!player.attacking) {
                        // Types 12 and 13 each end 5, 10 and the other member of the pair, so
                        // chainsHalves and randomized are never both set by a pickup.
                        i = 0;
                        while (i < player.itemCount) {
                            switch (player.itemIds[i]) {
                                case 5:
                                    player.removeItem(i);
                                    player.moveSpeed = 1.0f;
                                    break;
                                case 10:
                                    player.removeItem(i);
                                    player.skipsFirstHalf = false;
                                    break;
                                case 13:
                                    player.removeItem(i);
                                    player.randomized = false;
                                    break;
                                default:
                                    i++;
                            }
                        }
                        player.addItem(12, 25000L);
                        player.chainsHalves = true;
                        changed = true;
                    }
                    break;
                case 13:
                    if (!player.attacking) {
                        i = 0;
                        while (i < player.itemCount) {
                            switch (player.itemIds[i]) {
                                case 5:
                                    player.removeItem(i);
                                    player.moveSpeed = 1.0f;
                                    break;
                                case 10:
                                    player.removeItem(i);
                                    player.skipsFirstHalf = false;
                                    break;
                                case 12:
                                    player.removeItem(i);
                                    player.chainsHalves = false;
                                    break;
                                default:
                                    i++;
                            }
                        }
                        player.addItem(13, 25000L);
                        player.randomized = true;
                        // Type 13 also starts counting rounds from 0.
                        player.rounds = 0;
                        changed = true;
                    }
                    break;
                default:
            }
            // Only an applied effect consumes the bonus. Its follow-up lines in pickupLines are
            // queued, it leaves the field list and bonus is cleared. If the effect is waiting on
            // attacking, bonus stays set and is retried next frame.
            if (changed) {
                // pickupLines is parsed exactly like deathLines: space-separated line indices,
                // each ending at a space, queued in order.
                boolean looping = true;
                int tp = 0;
                if (player.bonus.pickupLines == null) {
                    looping = false;
                }
                while (looping) {
                    while (tp < player.bonus.pickupLines.length() &&
                            player.bonus.pickupLines.charAt(tp) == ' ') {
                        tp++;
                    }
                    if (tp < player.bonus.pickupLines.length()) {
                        int sp = player.bonus.pickupLines.indexOf(' ', tp);
                        String seg = player.bonus.pickupLines.substring(tp, sp);
                        queueLine(Integer.parseInt(seg));
                        tp = sp;
                    } else {
                        looping = false;
                    }
                }
                // With returnPool false, removeBonus resets the item and takes it out of
                // bonusItems without calling release on it.
                removeBonus(player.bonus, false);
                // Clearing bonus ends the per-frame score increase and lets a new pickup take its
                // place.
                player.bonus = null;
            }
        }

        // Opponent timed items
        for (int p = 0; p < opponentCount; p++) {
            // Opponents follow the same tables as the player with these differences: every pickup
            // lasts 30000, render states are never changed, type 6 sets headReach and bodyReach to
            // 1.0, and types 6 and 11 each end only an active 10.
            i = 0;
            while (i < opponents[p].itemCount) {
                if (opponents[p].itemExpiry[i] <= GameLoop.levelTime) {
                    changed = false;
                    switch (opponents[p].itemIds[i]) {
                        case 1:
                            opponents[p].strength = 1.0f;
                            opponents[p].headGroup.setScale(1.0f, 1.0f, 1.0f);
                            opponents[p].headScale = 1.0f;
                            opponents[p].tailGroup.setScale(1.0f, 1.0f, 1.0f);
                            changed = true;
                            break;
                        case 2:
                            opponents[p].strength = 1.0f;
                            opponents[p].headGroup.setScale(1.0f, 1.0f, 1.0f);
                            opponents[p].headScale = 1.0f;
                            opponents[p].tailGroup.setScale(1.0f, 1.0f, 1.0f);
                            changed = true;
                            break;
                        case 3:
                            opponents[p].moveSpeed = 1.0f;
                            changed = true;
                            break;
                        case 4:
                            opponents[p].moveSpeed = 1.0f;
                            changed = true;
                            break;
                        case 5:
                            opponents[p].moveSpeed = 1.0f;
                            changed = true;
                            break;
                        case 6:
                            // For an opponent, expiry of type 6 resets only the two reach factors,
                            // with no render state call.
                            if (!opponents[p].attacking) {
                                opponents[p].headReach = 1.0f;
                                opponents[p].bodyReach = 1.0f;
                                changed = true;
                            }
                            break;
                        case 7:
                            opponents[p].canBounce = false;
                            changed = true;
                            break;
                        case 8:
                            opponents[p].attackSpeed = 1.0f;
                            changed = true;
                            break;
                        case 9:
                            opponents[p].attackSpeed = 1.0f;
                            changed = true;
                            break;
                        case 10:
                            if (!opponents[p].attacking) {
                                opponents[p].skipsFirstHalf = false;
                                changed = true;
                            }
                            break;
                        case 11:
                            if (!opponents[p].attacking) {
                                opponents[p].blocking = false;
                                changed = true;
                            }
                            break;
                        case 12:
                            if (!opponents[p].attacking) {
                                opponents[p].chainsHalves = false;
                                changed = true;
                            }
                            break;
                        case 13:
                            if (!opponents[p].attacking) {
                                opponents[p].randomized = false;
                                changed = true;
                            }
                            break;
                        default:
                    }
                    if (changed) {
                        opponents[p].removeItem(i);
                    } else {
                        i++;
                    }
                } else {
                    i++;
                }
            }

            // Opponent active state effect
            if (opponents[p].bonus != null) {
                // Like the player, an opponent scores once per frame while it holds a bonus,
                // including frames spent waiting on attacking.
                opponents[p].score++;
                changed = false;
                // Apply the picked-up bonus effect
                switch (opponents[p].bonus.type) {
                    case 0:
                        opponents[p].chargeLevel = opponents[p].maxCharge;
                        opponents[p].computeCharge();
                        changed = true;
                        break;
                    case 1:
                        i = 0;
                        while (i < opponents[p].itemCount &&
                                opponents[p].itemIds[i] != 2) {
                            i++;
                        }
                        if (i < opponents[p].itemCount) {
                            opponents[p].removeItem(i);
                        }
                        opponents[p].addItem(1, 30000L);
                        opponents[p].strength = 1.5f;
                        opponents[p].headGroup.setScale(1.3f, 1.3f, 1.3f);
                        opponents[p].headScale = 1.3f;
                        opponents[p].tailGroup.setScale(1.3f, 1.3f, 1.3f);
                        changed = true;
                        break;
                    case 2:
                        i = 0;
                        while (i < opponents[p].itemCount &&
                                opponents[p].itemIds[i] != 1) {
                            i++;
                        }
                        if (i < opponents[p].itemCount) {
                            opponents[p].removeItem(i);
                        }
                        opponents[p].addItem(2, 30000L);
                        opponents[p].strength = 0.5f;
                        opponents[p].headGroup.setScale(0.7f, 0.7f, 0.7f);
                        opponents[p].headScale = 0.7f;
                        opponents[p].tailGroup.setScale(0.7f, 0.7f, 0.7f);
                        changed = true;
                        break;
                    case 3:
                        i = 0;
                        while (i < opponents[p].itemCount) {
                            switch (opponents[p].itemIds[i]) {
                                case 4:
                                    opponents[p].removeItem(i);
                                    break;
                                case 5:
                                    opponents[p].removeItem(i);
                                    break;
                                default:
                                    i++;
                            }
                        }
                        opponents[p].addItem(3, 30000L);
                        opponents[p].moveSpeed = 1.5f;
                        changed = true;
                        break;
                    case 4:
                        i = 0;
                        while (i < opponents[p].itemCount) {
                            switch (opponents[p].itemIds[i]) {
                                case 3:
                                    opponents[p].removeItem(i);
                                    break;
                                case 5:
                                    opponents[p].removeItem(i);
                                    break;
                                default:
                                    i++;
                            }
                        }
                        opponents[p].addItem(4, 30000L);
                        opponents[p].moveSpeed = 0.5f;
                        changed = true;
                        break;
                    case 5:
                        i = 0;
                        while (i < opponents[p].itemCount) {
                            switch (opponents[p].itemIds[i]) {
                                case 3:
                                    opponents[p].removeItem(i);
                                    break;
                                case 4:
                                    opponents[p].removeItem(i);
                                    break;
                                case 7:
                                    opponents[p].removeItem(i);
                                    opponents[p].canBounce = false;
                                    break;
                                case 10:
                                    opponents[p].removeItem(i);
                                    opponents[p].skipsFirstHalf = false;
                                    break;
                                case 12:
                                    opponents[p].removeItem(i);
                                    opponents[p].chainsHalves = false;
                                    break;
                                case 13:
                                    opponents[p].removeItem(i);
                                    opponents[p].randomized = false;
                                    break;
                                default:
                                    i++;
                            }
                        }
                        opponents[p].addItem(5, 30000L);
                        opponents[p].moveSpeed = 0.0f;
                        changed = true;
                        break;
                    case 6:
                        // Opponent type 6 removes the first type 10 entry it finds and clears
                        // skipsFirstHalf before adding its own entry.
                        if (!opponents[p].attacking) {
                            i = 0;
                            while (i < opponents[p].itemCount &&
                                    opponents[p].itemIds[i] != 10) {
                                i++;
                            }
                            if (i < opponents[p].itemCount) {
                                opponents[p].removeItem(i);
                                opponents[p].skipsFirstHalf = false;
                            }
                            opponents[p].addItem(6, 30000L);
                            opponents[p].headReach = 1.0f;
                            opponents[p].bodyReach = 1.0f;
                            changed = true;
                        }
                        break;
                    case 7:
                        i = 0;
                        while (i < opponents[p].itemCount) {
                            switch (opponents[p].itemIds[i]) {
                                case 5:
                                    opponents[p].removeItem(i);
                                    opponents[p].moveSpeed = 1.0f;
                                    break;
                                case 10:
                                    opponents[p].removeItem(i);
                                    opponents[p].skipsFirstHalf = false;
                                    break;
                                default:
                                    i++;
                            }
                        }
                        opponents[p].addItem(7, 30000L);
                        opponents[p].canBounce = true;
                        changed = true;
                        break;
                    case 8:
                        i = 0;
                        while (i < opponents[p].itemCount &&
                                opponents[p].itemIds[i] != 9) {
                            i++;
                        }
                        if (i < opponents[p].itemCount) {
                            opponents[p].removeItem(i);
                        }
                        opponents[p].addItem(8, 30000L);
                        opponents[p].attackSpeed = 1.5f;
                        changed = true;
                        break;
                    case 9:
                        i = 0;
                        while (i < opponents[p].itemCount &&
                                opponents[p].itemIds[i] != 8) {
                            i++;
                        }
                        if (i < opponents[p].itemCount) {
                            opponents[p].removeItem(i);
                        }
                        opponents[p].addItem(9, 30000L);
                        opponents[p].attackSpeed = 0.7f;
                        changed = true;
                        break;
                    case 10:
                        if (!opponents[p].attacking) {
                            i = 0;
                            while (i < opponents[p].itemCount) {
                                switch (opponents[p].itemIds[i]) {
                                    case 5:
                                        opponents[p].removeItem(i);
                                        opponents[p].moveSpeed = 1.0f;
                                        break;
                                    case 6:
                                        opponents[p].removeItem(i);
                                        opponents[p].headReach = 1.0f;
                                        opponents[p].bodyReach = 1.0f;
                                        break;
                                    case 7:
                                        opponents[p].removeItem(i);
                                        opponents[p].canBounce = false;
                                        break;
                                    case 11:
                                        opponents[p].removeItem(i);
                                        opponents[p].blocking = false;
                                        break;
                                    case 12:
                                        opponents[p].removeItem(i);
                                        opponents[p].chainsHalves = false;
                                        break;
                                    case 13:
                                        opponents[p].removeItem(i);
                                        opponents[p].randomized = false;
                                        break;
                                    default:
                                        i++;
                                }
                            }
                            opponents[p].addItem(10, 30000L);
                            opponents[p].skipsFirstHalf = true;
                            changed = true;
                        }
                        break;
                    case 11:
                        // Opponent type 11 only turns blocking on. There is no render state
                        // change, unlike the player's type 11.
                        if (!opponents[p].attacking) {
                            i = 0;
                            while (i < opponents[p].itemCount &&
                                    opponents[p].itemIds[i] != 10) {
                                i++;
                            }
                            if (i < opponents[p].itemCount) {
                                opponents[p].removeItem(i);
                                opponents[p].skipsFirstHalf = false;
                            }
                            opponents[p].addItem(11, 30000L);
                            opponents[p].blocking = true;
                            changed = true;
                        }
                        break;
                    case 12:
                        if (!opponents[p].attacking) {
                            i = 0;
                            while (i < opponents[p].itemCount) {
                                switch (opponents[p].itemIds[i]) {
                                    case 5:
                                        opponents[p].removeItem(i);
                                        opponents[p].moveSpeed = 1.0f;
                                        break;
                                    case 10:
                                        opponents[p].removeItem(i);
                                        opponents[p].skipsFirstHalf = false;
                                        break;
                                    case 13:
                                        opponents[p].removeItem(i);
                                        opponents[p].randomized = false;
                                        break;
                                    default:
                                        i++;
                                }
                            }
                            opponents[p].addItem(12, 30000L);
                            opponents[p].chainsHalves = true;
                            changed = true;
                        }
                        break;
                    case 13:
                        if (!opponents[p].attacking) {
                            i = 0;
                            while (i < opponents[p].itemCount) {
                                switch (opponents[p].itemIds[i]) {
                                    case 5:
                                        opponents[p].removeItem(i);
                                        opponents[p].moveSpeed = 1.0f;
                                        break;
                                    case 10:
                                        opponents[p].removeItem(i);
                                        opponents[p].skipsFirstHalf = false;
                                        break;
                                    case 12:
                                        opponents[p].removeItem(i);
                                        opponents[p].chainsHalves = false;
                                        break;
                                    default:
                                        i++;
                                }
                            }
                            opponents[p].addItem(13, 30000L);
                            opponents[p].randomized = true;
                            opponents[p].rounds = 0;
                            changed = true;
                        }
                        break;
                    default:
                }
                // As for the player, the bonus is consumed only when its effect was applied;
                // otherwise it is retried on the next frame.
                if (changed) {
                    boolean looping = true;
                    int tp = 0;
                    if (opponents[p].bonus.pickupLines == null) {
                        looping = false;
                    }
                    while (looping) {
                        while (tp < opponents[p].bonus.pickupLines.length() &&
                                opponents[p].bonus.pickupLines.charAt(tp) == ' ') {
                            tp++;
                        }
                        if (tp < opponents[p].bonus.pickupLines.length()) {
                            int sp = opponents[p].bonus.pickupLines.indexOf(' ', tp);
                            String seg = opponents[p].bonus.pickupLines.substring(tp, sp);
                            queueLine(Integer.parseInt(seg));
                            tp = sp;
                        } else {
                            looping = false;
                        }
                    }
                    removeBonus(opponents[p].bonus, false);
                    opponents[p].bonus = null;
                }
            }
        }

        // --- Bonus item aging ---
        for (int k = 0; k < bonusCount; k++) {
            // spawnTime accumulates frameDelta, so it holds the item's age rather than a start
            // time. Example: at 50 per frame the item reaches 300000 after 6000 frames.
            bonusItems[k].spawnTime += GameLoop.frameDelta;
            if (bonusItems[k].spawnTime >= 300000L) {
                // time expired unless held by an actor
                changed = false;
                // An expired item survives only while dead is set and some actor holds it as
                // bonus.
                if (bonusItems[k].dead) {
                    if (player.bonus == bonusItems[k]) {
                        changed = true;
                    } else {
                        // The search goes on past the first match; one opponent holding the item
                        // is enough to keep it.
                        for (int q = 0; q < opponentCount; q++) {
                            if (opponents[q].bonus == bonusItems[k]) {
                                changed = true;
                            }
                        }
                    }
                }
                if (!changed) {
                    // item expired: dispatch its script lines and drop it
                    boolean looping = true;
                    int tp = 0;
                    // pickupLines holds the follow-up line indices from the tail of the item's
                    // bonus line. They are queued as on pickup.
                    if (bonusItems[k].pickupLines == null) {
                        looping = false;
                    }
                    while (looping) {
                        while (tp < bonusItems[k].pickupLines.length() &&
                                bonusItems[k].pickupLines.charAt(tp) == ' ') {
                            tp++;
                        }
                        if (tp < bonusItems[k].pickupLines.length()) {
                            int sp = bonusItems[k].pickupLines.indexOf(' ', tp);
                            String seg = bonusItems[k].pickupLines.substring(tp, sp);
                            queueLine(Integer.parseInt(seg));
                            tp = sp;
                        } else {
                            looping = false;
                        }
                    }
                    // The expired item's follow-ups are queued first, then it leaves bonusItems.
                    // In game mode 2 that also lowers spawnCounter.
                    removeBonus(bonusItems[k], false);
                    continue;
                }
            }
            // Items still in play, including expired ones kept because an actor holds them, run
            // their own per-frame update here.
            bonusItems[k].update();
        }
    }

    // Update player steering and movement
    private void updatePlayerMovement() {
        // --- Player input steering ---
        if (!player.attacking && !player.flipping) {
            // Steering applies only while attacking and flipping are both false.
            ActorLogic.settleRotation(player);
            // firePressed is only set here, never cleared. startAttack runs on a frame where fire
            // is held and firePressed is clear, so a held key acts once.
            if (GameScreen.fireHeld && !GameScreen.firePressed) {
                GameScreen.firePressed = true;
                ActorLogic.startAttack(player);
            } else {
                // Right minus left drives turning, and up minus down drives shifting. Each is -1,
                // 0 or 1, and opposite keys cancel out.
                steerX = (GameScreen.rightHeld ? 1 : 0) -
                    (GameScreen.leftHeld ? 1 : 0);
                steerY = (GameScreen.upHeld ? 1 : 0) -
                    (GameScreen.downHeld ? 1 : 0);
                if (steerX != 0) {
                    // Only the sign of the steer is passed to turn.
                    ActorLogic.turn(player, steerX);
                }
                if (steerY != 0 && !player.flipping) {
                    ActorLogic.shiftPosition(player, steerY);
                    // A set bounced flag moves the camera once and is then cleared.
                    if (player.bounced) {
                        // The camera is moved to the body position, with position[1] subtracted
                        // from the height, the same target used while attacking.
                        GameWorld.instance.moveCamera(
                            player.bodyPos[0], player.bodyPos[1] -
                            player.position[1],
                            player.bodyPos[2]);
                        player.bounced = false;
                    }
                    // A shift with no turn key held also starts a flip. startFlip gets true when
                    // up is held and false when down is held.
                    if (steerX == 0) {
                        ActorLogic.startFlip(
                            player, steerY > 0);
                    }
                }
            }
        }

        // Player movement resolution
        if (player.flipping) {
            // Flipping takes priority. A flipping player only spins this frame and does not run
            // the attack step.
            ActorLogic.spinStep(player);
        } else if (player.attacking) {
            // The attack step is handed to the ActorLogic instance. The camera, the ground check
            // and the reprojection flags below all follow it.
            ActorLogic.instance.update(player);
            // Camera follows player
            GameWorld.instance.moveCamera(
                player.bodyPos[0], player.bodyPos[1] -
                player.position[1], player.bodyPos[2]);
            // Close to the ground: vibrate
            if (player.bodyPos[1] < player.bodyRadius + 0.2f) {
                // Example: with bodyRadius 0.5, vibration triggers below a height of 0.7 and is
                // requested again on every frame the condition holds.
                GameMIDlet.vibrate(200);
            }
            // Flag all opponents and bonus items
            for (int i = 0; i < opponentCount; i++) {
                // These flags are set on every frame that attacking holds, and nothing in this method
                // clears them.
                opponents[i].reproject = true;
            }
            for (int i = 0; i < bonusCount; i++) {
                bonusItems[i].reproject = true;
            }
        }
    }

    // Opponent AI movement
    private void updateOpponents() {
        // Each opponent either continues a spin or attack, or runs one planning step with at most
        // one command carried out.
        for (int i = 0; i < opponentCount; i++) {
            // command holds the command taken from the opponent's history: 1 strike via
            // startAttack, 2 turn, 3 shift and 6 shrink. Values 4 and 5 are left by
            // replaceLastInput after a blocked turn or shift, and peekHistory checks for them.
            command = 0;
            // Flipping opponents spin and attacking ones run ActorLogic. Only an opponent with both
            // flags false gets the AI below.
            if (opponents[i].flipping) {
                // spinStep handles opponents exactly as it handles the player.
                ActorLogic.spinStep(opponents[i]);
            } else if (opponents[i].attacking) {
                ActorLogic.instance.update(opponents[i]);
            } else {
                // followsPlayer is cleared for every opponent spawned in game mode 2, so in that
                // mode opponents head for bonus items instead.
                if (opponents[i].followsPlayer) {
                    // Head for the player
                    System.arraycopy(player.headPos, 0,
                        opponents[i].targetPoint, 0, 3);
                    // getOffsetBetween fills position with the offset between the target node and
                    // the opponent's root. The planner reads position[0] as the side offset and
                    // position[2] as how far ahead the target is.
                    GameWorld.instance.getOffsetBetween(
                        player.bodyGroup, opponents[i].root,
                        opponents[i].position);
                } else {
                    // Head for the nearest bonus item
                    minDistSq = 10000.0;
                    // Only items within a squared XZ distance of 10000, that is 100 units, are
                    // candidates. With none in range, targetPoint and position keep their values from
                    // the last frame.
                    int si = -1;
                    // Only the X and Z axes count here, so an item's height does not change which
                    // one is nearest.
                    for (int j = 0; j < bonusCount; j++) {
                        tempDistSq =
                            (bonusItems[j].position[0] -
                             opponents[i].bodyPos[0]) *
                            (bonusItems[j].position[0] -
                             opponents[i].bodyPos[0]) +
                            (bonusItems[j].position[2] -
                             opponents[i].bodyPos[2]) *
                            (bonusItems[j].position[2] -
                             opponents[i].bodyPos[2]);
                        if (tempDistSq < minDistSq) {
                            minDistSq = tempDistSq;
                            si = j;
                        }
                    }
                    // si stays -1 when no item lies within range.
                    if (si >= 0) {
                        System.arraycopy(
                            bonusItems[si].position, 0,
                            opponents[i].targetPoint, 0, 3);
                        GameWorld.instance.getOffsetBetween(
                            bonusItems[si].sprite, opponents[i].root,
                            opponents[i].position);
                    }
                }
                // From here on, minDistSq holds a plain 3D distance from bodyPos to targetPoint, not
                // a square. Each band below compares it with sums of startDepth, bodyRadius,
                // depthZ and baseDepth.
                minDistSq = Math.sqrt(
                    (opponents[i].targetPoint[0] -
                     opponents[i].bodyPos[0]) *
                    (opponents[i].targetPoint[0] -
                     opponents[i].bodyPos[0]) +
                    (opponents[i].targetPoint[1] -
                     opponents[i].bodyPos[1]) *
                    (opponents[i].targetPoint[1] -
                     opponents[i].bodyPos[1]) +
                    (opponents[i].targetPoint[2] -
                     opponents[i].bodyPos[2]) *
                    (opponents[i].targetPoint[2] -
                     opponents[i].bodyPos[2]));
                command = opponents[i].pollHistory();
                // Zero means no command is pending, so the planner queues new commands and then
                // polls again. Bands run from far to near. In each band, a sideways offset in
                // position[0] beyond that band's margin queues a turn (2), and turnRight records
                // which side. Otherwise a 1 is queued.
                if (command == 0) {
                    // position was filled by getOffsetBetween above. A z of 0 or less queues a
                    // turn, with turnRight copied from flipped.
                    if (opponents[i].position[2] <= 0.0f) {
                        // A target at or behind the opponent's plane always gets a turn first,
                        // before any distance band is considered.
                        opponents[i].turnRight = opponents[i].flipped;
                        opponents[i].pushHistory(2);
                    } else if (findHitPlayer(opponents[i]) != null) {
                        // findHitPlayer reports any other actor, the player first, whose head is
                        // already within this opponent's bodyRadius times bodyReach. A hit plans
                        // an immediate strike.
                        opponents[i].pushHistory(1);
                        opponents[i].strikePlanned = true;
                    } else if (minDistSq > opponents[i].startDepth +
                            opponents[i].startDepth +
                            opponents[i].bodyRadius) {
                        // Worked bands with startDepth 2, bodyRadius 0.5, depthZ 1.5, baseDepth 1:
                        // beyond 4.5 is far, beyond 4.0 adjusts depth, beyond 3.0 lines up, beyond
                        // 2.5 is close, beyond 0.5 runs a turn burst, otherwise a strike. In the
                        // far band the side margin is two radii, here 1.0.
                        if (opponents[i].position[0] >
                                opponents[i].bodyRadius +
                                opponents[i].bodyRadius) {
                            opponents[i].pushHistory(2);
                            opponents[i].turnRight = true;
                        } else if (opponents[i].position[0] <
                                -opponents[i].bodyRadius -
                                opponents[i].bodyRadius) {
                            opponents[i].pushHistory(2);
                            opponents[i].turnRight = false;
                        } else {
                            opponents[i].pushHistory(1);
                        }
                    } else if (minDistSq > opponents[i].depthZ +
                            opponents[i].startDepth +
                            opponents[i].bodyRadius) {
                        // In this band the opponent first brings depthZ back toward startDepth to
                        // baseDepth with a shift, then adds a turn if the side offset is more than
                        // one radius. If neither is queued, the second poll finds nothing and the
                        // opponent stands still this frame.
                        if (opponents[i].depthZ <
                                opponents[i].startDepth) {
                            opponents[i].shiftUp = false;
                            opponents[i].pushHistory(3);
                        } else if (opponents[i].depthZ >
                                opponents[i].baseDepth) {
                            opponents[i].shiftUp = true;
                            opponents[i].pushHistory(3);
                        }
                        // This sideways check runs after the depth check, so a shift and a turn
                        // can both be queued in one frame.
                        if (opponents[i].position[0] >
                                opponents[i].bodyRadius) {
                            opponents[i].pushHistory(2);
                            opponents[i].turnRight = true;
                        } else if (opponents[i].position[0] <
                                -opponents[i].bodyRadius) {
                            opponents[i].pushHistory(2);
                            opponents[i].turnRight = false;
                        }
                    } else if (minDistSq > opponents[i].depthZ +
                            opponents[i].startDepth -
                            opponents[i].bodyRadius) {
                        // Example with the band values above: a distance of 3.5 and a side offset
                        // of 0.2 queue a single 1 here.
                        if (opponents[i].position[0] >
                                opponents[i].bodyRadius) {
                            opponents[i].pushHistory(2);
                            opponents[i].turnRight = true;
                        } else if (opponents[i].position[0] <
                                -opponents[i].bodyRadius) {
                            opponents[i].pushHistory(2);
                            opponents[i].turnRight = false;
                        } else {
                            opponents[i].pushHistory(1);
                        }
                    } else if (minDistSq > opponents[i].baseDepth +
                            opponents[i].startDepth -
                            opponents[i].bodyRadius) {
                        // In the close band a depthZ above baseDepth is corrected first. Otherwise
                        // a side offset within two radii queues a 1, and a larger one queues a
                        // turn toward its side.
                        if (opponents[i].depthZ >
                                opponents[i].baseDepth) {
                            opponents[i].shiftUp = true;
                            opponents[i].pushHistory(3);
                        } else if (opponents[i].position[0] <=
                                opponents[i].bodyRadius +
                                opponents[i].bodyRadius &&
                                opponents[i].position[0] >=
                                -opponents[i].bodyRadius -
                                opponents[i].bodyRadius) {
                            opponents[i].pushHistory(1);
                        } else {
                            opponents[i].pushHistory(2);
                            if (opponents[i].position[0] > 0.0f) {
                                opponents[i].turnRight = true;
                            } else {
                                opponents[i].turnRight = false;
                            }
                        }
                    } else if (minDistSq > opponents[i].bodyRadius) {
                        // Queues 60 / rd turn commands and then a 1, where rd is turnSpeed *
                        // frameDelta truncated. Example: 12.5 truncates to 12, giving 5 turns. A
                        // product below 1 gives rd 0 and no turns, and a negative rd gives a negative
                        // count and no turns.
                        int rd = (int)
                            (opponents[i].turnSpeed * GameLoop.frameDelta);
                        if (rd != 0) {
                            int rep = 60 / rd;
                            while (rep > 0) {
                                opponents[i].pushHistory(2);
                                rep--;
                            }
                        }
                        opponents[i].pushHistory(1);
                        if (opponents[i].position[0] > 0.0f) {
                            opponents[i].turnRight = true;
                        } else {
                            opponents[i].turnRight = false;
                        }
                    } else {
                        // Within one bodyRadius of the target the opponent strikes, and
                        // strikePlanned makes that strike go through startAttack.
                        opponents[i].pushHistory(1);
                        opponents[i].strikePlanned = true;
                    }
                    // Polling again lets a command queued just now act in this same frame.
                    command = opponents[i].pollHistory();
                } else if (command != 1 && command != 6 &&
                        opponents[i].position[0] <
                        opponents[i].bodyRadius &&
                        opponents[i].position[0] >
                        -opponents[i].bodyRadius &&
                        opponents[i].position[2] > 0.0f &&
                        minDistSq < opponents[i].depthZ +
                        opponents[i].startDepth +
                        opponents[i].bodyRadius +
                        player.headRadius &&
                        minDistSq > opponents[i].depthZ +
                        opponents[i].startDepth -
                        opponents[i].bodyRadius -
                        player.headRadius) {
                    // A pending command other than 1 or 6 is dropped when the target is nearly
                    // straight ahead and within headRadius of the striking distance. The last input
                    // becomes 1 and the history is cleared.
                    command = 1;
                    opponents[i].replaceLastInput(1);
                    opponents[i].clearHistory();
                }
                if (command == 2) {
                    // When flipped equals turnRight, a turn toward turnRight is tried. If the turn
                    // fails and the previous input was already a blocked turn (4), the opponent
                    // switches to a shift. Otherwise it turns the other way and records 4.
                    if (opponents[i].flipped ==
                            opponents[i].turnRight) {
                        if (!ActorLogic.turn(opponents[i],
                                opponents[i].turnRight ?
                                1 : -1)) {
                            if (opponents[i].peekHistory() == 4) {
                                opponents[i].shiftUp = true;
                                command = 3;
                            } else {
                                ActorLogic.turn(opponents[i],
                                    opponents[i].flipped ?
                                    -1 : 1);
                                opponents[i].turnRight =
                                    !opponents[i].flipped;
                                opponents[i].replaceLastInput(4);
                            }
                        }
                    } else if (opponents[i].peekHistory() == 4) {
                        // If the last input was a blocked turn (4) and flipped differs from
                        // turnRight, a full turn burst followed by 1 is queued and turnRight is
                        // reset to flipped.
                        int rd = (int)
                            (opponents[i].turnSpeed * GameLoop.frameDelta);
                        if (rd != 0) {
                            int rep = 60 / rd;
                            while (rep > 0) {
                                opponents[i].pushHistory(2);
                                rep--;
                            }
                        }
                        opponents[i].pushHistory(1);
                        opponents[i].turnRight =
                            opponents[i].flipped;
                    } else {
                        ActorLogic.turn(opponents[i],
                            opponents[i].turnRight ?
                            1 : -1);
                        opponents[i].replaceLastInput(4);
                    }
                }
                // shiftPosition returns false when the shift could not be made. Only then does the
                // fallback below run.
                if (command == 3 &&
                        !ActorLogic.shiftPosition(opponents[i],
                        opponents[i].shiftUp ? 1 : -1)) {
                    // A second blocked shift in a row, with 5 already recorded, gives up on
                    // shifting and queues a turn burst followed by 1.
                    if (opponents[i].peekHistory() == 5) {
                        int rd = (int)
                            (opponents[i].turnSpeed * GameLoop.frameDelta);
                        if (rd != 0) {
                            int rep = 60 / rd;
                            while (rep > 0) {
                                opponents[i].pushHistory(2);
                                rep--;
                            }
                        }
                        opponents[i].pushHistory(1);
                        opponents[i].turnRight =
                            opponents[i].flipped;
                    } else {
                        // After one blocked shift the opponent tries the other direction next time
                        // and records 5 as its last input.
                        opponents[i].shiftUp =
                            !opponents[i].shiftUp;
                        opponents[i].replaceLastInput(5);
                    }
                }
                if (command == 1) {
                    // strikePlanned marks a strike chosen by the planner, which fires once and is then
                    // cleared.
                    if (opponents[i].strikePlanned) {
                        ActorLogic.startAttack(opponents[i]);
                        opponents[i].strikePlanned = false;
                    } else if (opponents[i].peekHistory() == 1) {
                        // Two strikes in a row clear the history and queue a turn burst, so the
                        // opponent repositions rather than striking again.
                        opponents[i].clearHistory();
                        int rd = (int)
                            (opponents[i].turnSpeed * GameLoop.frameDelta);
                        if (rd != 0) {
                            int rep = 60 / rd;
                            while (rep > 0) {
                                opponents[i].pushHistory(2);
                                rep--;
                            }
                        }
                        opponents[i].pushHistory(1);
                        opponents[i].turnRight =
                            opponents[i].flipped;
                        // Replacing the recorded input with 0 means the next 1 is not taken as a
                        // second strike in a row.
                        opponents[i].replaceLastInput(0);
                    } else {
                        ActorLogic.startAttack(opponents[i]);
                    }
                }
                if (command == 6) {
                    // Each shrink command lowers the uniform scale by 0.1. From 1.0 this takes
                    // about nine steps, after which dead hands the opponent to updatePlayer for
                    // removal.
                    if (opponents[i].scale > 0.1f) {
                        opponents[i].scale -= 0.1f;
                        opponents[i].root.setScale(
                            opponents[i].scale,
                            opponents[i].scale,
                            opponents[i].scale);
                    } else {
                        opponents[i].dead = true;
                    }
                }
            }
        }
    }

    // Find player actor within attack hitbox
    public final Actor findBlockingPlayer(Actor attacker) {
        // Squared distances avoid a square root. The player is tested only for a non-local
        // attacker and takes priority over opponents, and then the first opponent in range wins.
        // Example: player headRadius 0.5 and attacker headRadius 0.4 at headReach 1.5 give a reach of
        // 1.1, compared against 1.21.
        if (!attacker.isPlayer &&
                (player.headPos[0] - attacker.headPos[0]) *
            (player.headPos[0] - attacker.headPos[0]) +
                (player.headPos[1] - attacker.headPos[1]) *
            (player.headPos[1] - attacker.headPos[1]) +
                (player.headPos[2] - attacker.headPos[2]) *
            (player.headPos[2] - attacker.headPos[2]) <=
                (player.headRadius + attacker.headRadius *
                 attacker.headReach) *
                (player.headRadius + attacker.headRadius *
                 attacker.headReach)) {
            return player;
        }
        // The attacker itself is skipped, and the first opponent within range is returned, so a
        // lower index wins when several overlap.
        for (int i = 0; i < opponentCount; i++) {
            if (opponents[i] != attacker &&
                    (opponents[i].headPos[0] - attacker.headPos[0]) *
                (opponents[i].headPos[0] - attacker.headPos[0]) +
                    (opponents[i].headPos[1] - attacker.headPos[1]) *
                (opponents[i].headPos[1] - attacker.headPos[1]) +
                    (opponents[i].headPos[2] - attacker.headPos[2]) *
                (opponents[i].headPos[2] - attacker.headPos[2]) <=
                    (opponents[i].headRadius + attacker.headRadius *
                     attacker.headReach) *
                    (opponents[i].headRadius + attacker.headRadius *
                     attacker.headReach)) {
                return opponents[i];
            }
        }
        return null;
    }

    // Find player actor within AI detection range
    public final Actor findNearbyPlayer(Actor detector) {
        // Other actors' bodyPos is measured against the detector's headPos. Reach is the other
        // actor's bodyRadius plus the detector's headRadius.
        if (!detector.isPlayer &&
                (player.bodyPos[0] - detector.headPos[0]) *
                (player.bodyPos[0] - detector.headPos[0]) +
                (player.bodyPos[1] - detector.headPos[1]) *
                (player.bodyPos[1] - detector.headPos[1]) +
                (player.bodyPos[2] - detector.headPos[2]) *
                (player.bodyPos[2] - detector.headPos[2]) <=
                (player.bodyRadius + detector.headRadius) *
                (player.bodyRadius + detector.headRadius)) {
            return player;
        }
        // The detector is skipped, and the first opponent within reach is returned.
        for (int i = 0; i < opponentCount; i++) {
            if (opponents[i] != detector &&
                    (opponents[i].bodyPos[0] - detector.headPos[0]) *
                    (opponents[i].bodyPos[0] - detector.headPos[0]) +
                    (opponents[i].bodyPos[1] - detector.headPos[1]) *
                    (opponents[i].bodyPos[1] - detector.headPos[1]) +
                    (opponents[i].bodyPos[2] - detector.headPos[2]) *
                    (opponents[i].bodyPos[2] - detector.headPos[2]) <=
                    (opponents[i].bodyRadius + detector.headRadius) *
                    (opponents[i].bodyRadius + detector.headRadius)) {
                return opponents[i];
            }
        }
        return null;
    }

    // Find player actor within fire hitbox
    public final Actor findHitPlayer(Actor shooter) {
        // The shooter's bodyRadius is scaled by its bodyReach. The player's type 6 effect sets
        // bodyReach to 5.0, so that part of its reach grows fivefold while the effect lasts.
        if (!shooter.isPlayer &&
                (player.headPos[0] - shooter.bodyPos[0]) *
            (player.headPos[0] - shooter.bodyPos[0]) +
                (player.headPos[1] - shooter.bodyPos[1]) *
            (player.headPos[1] - shooter.bodyPos[1]) +
                (player.headPos[2] - shooter.bodyPos[2]) *
            (player.headPos[2] - shooter.bodyPos[2]) <=
                (player.headRadius + shooter.bodyRadius *
                 shooter.bodyReach) *
                (player.headRadius + shooter.bodyRadius *
                 shooter.bodyReach)) {
            return player;
        }
        for (int i = 0; i < opponentCount; i++) {
            if (opponents[i] != shooter &&
                    (opponents[i].headPos[0] - shooter.bodyPos[0]) *
                    (opponents[i].headPos[0] - shooter.bodyPos[0]) +
                    (opponents[i].headPos[1] - shooter.bodyPos[1]) *
                    (opponents[i].headPos[1] - shooter.bodyPos[1]) +
                    (opponents[i].headPos[2] - shooter.bodyPos[2]) *
                    (opponents[i].headPos[2] - shooter.bodyPos[2]) <=
                    (opponents[i].headRadius + shooter.bodyRadius *
                     shooter.bodyReach) *
                    (opponents[i].headRadius + shooter.bodyRadius *
                     shooter.bodyReach)) {
                return opponents[i];
            }
        }
        return null;
    }

    // Find player actor overlapping with bounding sphere
    public final Actor findContactPlayer(Actor body) {
        // This is a body-to-body overlap test. Example: two bodyRadius values of 0.5 touch at a
        // centre distance of 1, so a squared distance of 1 or less counts. Only a non-player body
        // is tested against the player.
        if (!body.isPlayer &&
                (player.bodyPos[0] - body.bodyPos[0]) *
            (player.bodyPos[0] - body.bodyPos[0]) +
                (player.bodyPos[1] - body.bodyPos[1]) *
            (player.bodyPos[1] - body.bodyPos[1]) +
                (player.bodyPos[2] - body.bodyPos[2]) *
            (player.bodyPos[2] - body.bodyPos[2]) <=
                (player.bodyRadius + body.bodyRadius) *
                (player.bodyRadius + body.bodyRadius)) {
            return player;
        }
        // The body itself is skipped, and the first overlapping opponent is returned.
        for (int i = 0; i < opponentCount; i++) {
            if (opponents[i] != body &&
                    (opponents[i].bodyPos[0] - body.bodyPos[0]) *
                    (opponents[i].bodyPos[0] - body.bodyPos[0]) +
                    (opponents[i].bodyPos[1] - body.bodyPos[1]) *
                    (opponents[i].bodyPos[1] - body.bodyPos[1]) +
                    (opponents[i].bodyPos[2] - body.bodyPos[2]) *
                    (opponents[i].bodyPos[2] - body.bodyPos[2]) <=
                    (opponents[i].bodyRadius + body.bodyRadius) *
                    (opponents[i].bodyRadius + body.bodyRadius)) {
                return opponents[i];
            }
        }
        return null;
    }

    // Find active bonus item near position, lock cursor
    public final Arrow findBonusAt(Actor body) {
        // The bonus reach is its radius. The first match locks the cursor at that item so
        // applyTimedEffects plays the lock animation there.
        for (int i = 0; i < bonusCount; i++) {
            // The item is tested against the actor's body sphere. Example: item radius 0.3 and
            // bodyRadius 0.5 match within 0.8, which is a squared distance of 0.64.
            if ((bonusItems[i].position[0] - body.bodyPos[0]) *
                    (bonusItems[i].position[0] - body.bodyPos[0]) +
                    (bonusItems[i].position[1] - body.bodyPos[1]) *
                    (bonusItems[i].position[1] - body.bodyPos[1]) +
                    (bonusItems[i].position[2] - body.bodyPos[2]) *
                    (bonusItems[i].position[2] - body.bodyPos[2]) <=
                    (bonusItems[i].radius + body.bodyRadius) *
                    (bonusItems[i].radius + body.bodyRadius)) {
                cursorLocked = true;
                cursorPosition[0] = bonusItems[i].position[0];
                cursorPosition[1] = bonusItems[i].position[1];
                cursorPosition[2] = bonusItems[i].position[2];
                return bonusItems[i];
            }
        }
        return null;
    }

    // Find active bonus item within detection range
    public final Arrow findBonusNear(Actor detector) {
        // This is the same test as findBonusAt, measured from headPos with headRadius. A match
        // locks the cursor at the item as well.
        for (int i = 0; i < bonusCount; i++) {
            if ((bonusItems[i].position[0] - detector.headPos[0]) *
                    (bonusItems[i].position[0] - detector.headPos[0]) +
                    (bonusItems[i].position[1] - detector.headPos[1]) *
                    (bonusItems[i].position[1] - detector.headPos[1]) +
                    (bonusItems[i].position[2] - detector.headPos[2]) *
                    (bonusItems[i].position[2] - detector.headPos[2]) <=
                    (bonusItems[i].radius + detector.headRadius) *
                    (bonusItems[i].radius + detector.headRadius)) {
                cursorLocked = true;
                cursorPosition[0] = bonusItems[i].position[0];
                cursorPosition[1] = bonusItems[i].position[1];
                cursorPosition[2] = bonusItems[i].position[2];
                return bonusItems[i];
            }
        }
        return null;
    }

    // Find animated 3D zone object within hitbox
    public final AnimatedModel findZoneAt(Actor body) {
        for (int i = 0; i < zoneCount; i++) {
            // Zones with frameCount 1 or less are ignored. radius is the reach read from
            // the object line.
            if (zones[i].frameCount > 1 &&
                    (zones[i].position[0] - body.bodyPos[0]) *
                (zones[i].position[0] - body.bodyPos[0]) +
                    (zones[i].position[1] - body.bodyPos[1]) *
                (zones[i].position[1] - body.bodyPos[1]) +
                    (zones[i].position[2] - body.bodyPos[2]) *
                (zones[i].position[2] - body.bodyPos[2]) <=
                    (zones[i].radius + body.bodyRadius) *
                    (zones[i].radius + body.bodyRadius)) {
                // The cursor is locked at the zone, unlike findZoneNear, which returns its match
                // without touching the cursor.
                cursorLocked = true;
                cursorPosition[0] = zones[i].position[0];
                cursorPosition[1] = zones[i].position[1];
                cursorPosition[2] = zones[i].position[2];
                return zones[i];
            }
        }
        return null;
    }

    // Find animated 3D zone object within detection range
    public final AnimatedModel findZoneNear(Actor detector) {
        // This is the same test as findZoneAt, using headPos and headRadius, but it does not lock the
        // cursor.
        for (int i = 0; i < zoneCount; i++) {
            if (zones[i].frameCount > 1 &&
                    (zones[i].position[0] - detector.headPos[0]) *
                (zones[i].position[0] - detector.headPos[0]) +
                    (zones[i].position[1] - detector.headPos[1]) *
                (zones[i].position[1] - detector.headPos[1]) +
                    (zones[i].position[2] - detector.headPos[2]) *
                (zones[i].position[2] - detector.headPos[2]) <=
                    (zones[i].radius + detector.headRadius) *
                    (zones[i].radius + detector.headRadius)) {
                return zones[i];
            }
        }
        return null;
    }

    // Draw all active entities and the player's item icons
    public final void renderPlayers() {
        // drawEntities takes an actor or a bonus item, with null in the other argument. The player
        // is drawn first and its icon row is drawn next.
        GameWorld.instance.drawEntities(player, null);
        // Draw centered icon row for active items
        int xpos = 176 -
            (player.itemCount * 25 + (player.itemCount - 1) * 6) >> 1;
        // xpos starts where a row of 25-pixel icons with 6-pixel gaps is centred in 176 pixels;
        // the subtraction is done before the shift. Example: 2 items span 56, so the row starts at
        // 60 and the icons sit at 60 and 91.
        for (int i = 0; i < player.itemCount; i++) {
            GameWorld.instance.drawBulletIcon(xpos, 5, player.itemIds[i]);
            // 31 is one icon width of 25 plus one gap of 6.
            xpos += 31;
        }

        for (int i = 0; i < opponentCount; i++) {
            GameWorld.instance.drawEntities(opponents[i], null);
        }

        for (int i = 0; i < bonusCount; i++) {
            GameWorld.instance.drawEntities(null, bonusItems[i]);
        }
    }

    // Sync kill counts and scores to game mode display arrays
    public final void syncState() {
        // Mode 1 records kills and score in row 0. Mode 2 writes health and score for the player
        // in row 0 and for opponent k in row k + 1, so killStats needs opponentCount + 1 rows.
        switch (GameScreen2.gameMode) {
            // Any other gameMode value leaves killStats unchanged.
            case 1:
                GameScreen2.killStats[0][0] = killCount;
                GameScreen2.killStats[0][1] = player.score;
                break;
            // In mode 2 column 0 holds the remaining charge instead of a kill count.
            case 2:
                GameScreen2.killStats[0][0] = player.chargeLevel;
                GameScreen2.killStats[0][1] = player.score;
                for (int i = 0; i < opponentCount; i++) {
                    GameScreen2.killStats[i + 1][0] = opponents[i].chargeLevel;
                    GameScreen2.killStats[i + 1][1] = opponents[i].score;
                }
                break;
        }
    }

    // Load level script, build pools, and queue start events
    public final boolean loadLevel(int n) {
        int i;
        InputStream dis;
        String scriptLine;

        // Order matters here. bonusTypeMarks is cleared before the script marks bonus types in it.
        // Units and textures named on player lines load before createPlayerPools checks for them.
        // loadBonusPools builds only the types that were marked. Time-zero events run last because
        // they spawn actors and items from these pools.
        createCursor();
        // killCount restarts at 0 on each load, because mode 1 reports it as the kills for this
        // level.
        killCount = 0;
        // Dropping playerPools makes createPlayerPools allocate the outer array again, so no pool
        // from an earlier level carries over.
        playerPools = null;
        poolIndices[0] = 0;
        poolIndices[1] = 0;
        poolIndices[2] = 0;
        poolIndices[3] = 0;
        poolIndices[4] = 0;
        poolIndices[5] = 0;
        poolIndices[6] = 0;
        poolIndices[7] = 0;
        loopIndex = 0;
        // All 14 marks are cleared, one for each bonus type.
        while (loopIndex < 14) {
            GameWorld.instance.bonusTypeMarks[loopIndex] = 0;
            loopIndex = loopIndex + 1;
        }
        // The resource name joins "/level0", n and ".dat". Example: n 3 gives /level03.dat and n
        // 12 gives /level012.dat.
        dis = getClass().getResourceAsStream(
            "/level0" + n + ".dat");
        if (dis == null) {
            return false;
        }
        scriptLine = "";
        try {
            // Lines are read one byte at a time, each byte cast to a char, so the file is read as
            // single-byte text ending at each newline.
            int c;
            // Read first line: total line count
            while ((c = dis.read()) != '\n' && c != -1) {
                scriptLine = scriptLine + (char) c;
            }
            if (c == -1) {
                return false;
            }
            // The header count sizes levelLines. Every index used on a script line, and every
            // index that queueLine accepts, must be below it.
            lineCount = Integer.parseInt(scriptLine.trim());
            // A count of 0 or 1 rejects the file before any line is stored.
            if (lineCount <= 1) {
                return false;
            }

            // Read second line: start sequence event list
            scriptLine = "";
            while ((c = dis.read()) != '\n' && c != -1) {
                scriptLine = scriptLine + (char) c;
            }
            if (c == -1) {
                return false;
            }
            // Trimming and then adding one space means every number on the start line ends at a
            // space for the scan below.
            scriptLine = scriptLine.trim();
            scriptLine = scriptLine + ' ';

            // Read indexed script lines
            boolean eof = false;
            levelLines = new String[lineCount];
            // Every further line has the form "index text". The text after the first space is
            // trimmed and stored under that index with one trailing space, and indices that never
            // appear stay null.
            while (!eof) {
                String token = "";
                while ((c = dis.read()) != '\n' && c != -1) {
                    token = token + (char) c;
                }
                // A last line without a newline is still stored, because eof is only checked when
                // the outer loop repeats.
                if (c == -1) {
                    eof = true;
                }
                token = token.trim();
                int si = token.indexOf(' ');
                // A line with no space after its first character, including an empty line, is
                // skipped.
                if (si > 0) {
                    int idx = Integer.parseInt(token.substring(0, si));
                    levelLines[idx] = token.substring(si).trim();
                    levelLines[idx] = levelLines[idx] + ' ';
                }
            }
        } catch (IOException ex) {
            System.out.println(ex.toString());
            return false;
        } finally {
            // The stream is closed on every exit from the try, including the early false returns
            // and the IOException path.
            try {
                dis.close();
            } catch (IOException ex) {
            }
        }

        // Validate start sequence
        if (!scriptLine.startsWith("start")) {
            return false;
        }
        int sep;
        try {
            i = scriptLine.indexOf(' ');
            while (i < scriptLine.length() &&
                   scriptLine.charAt(i) == ' ') {
                i++;
            }
            if (i == scriptLine.length()) {
                return false;
            }
            // The loop ends once no space remains after i, so the trailing padding space closes
            // the last number.
            while ((sep = scriptLine.indexOf(' ', i)) > 0) {
                int idx = Integer.parseInt(scriptLine.substring(i, sep));
                queueLine(idx);
                i = sep + 1;
                while (i < scriptLine.length() &&
                       scriptLine.charAt(i) == ' ') {
                    i++;
                }
            }
        } catch (NumberFormatException ex) {
            System.out.println(ex.toString());
            return false;
        }
        // If nothing was queued, for instance because each listed index was too large or named a
        // line holding only its padding, the level is rejected.
        if (eventCount == 0) {
            return false;
        }

        // Load resource descriptors
        for (i = 0; i < lineCount; i++) {
            // Every stored line is scanned for resources, whether or not it is ever queued.
            if (levelLines[i] != null) {
                // On a player line the three tokens after "player" are the selector letter, the
                // unit number and the texture number. loadUnit and loadTexture load them here so
                // createPlayerPools can find them next.
                if ((sep = levelLines[i].indexOf("player")) != -1) {
                    int pos = levelLines[i].indexOf(' ', sep);
                    while (pos < levelLines[i].length() &&
                            levelLines[i].charAt(pos) == ' ') {
                        pos++;
                    }
                    if (pos < levelLines[i].length()) {
                        pos = levelLines[i].indexOf(' ', pos);
                        while (pos < levelLines[i].length() &&
                                levelLines[i].charAt(pos) == ' ') {
                            pos++;
                        }
                        if (pos < levelLines[i].length()) {
                            int end = levelLines[i].indexOf(' ', pos);
                            GameWorld.instance.loadUnit(
                                Integer.parseInt(
                                levelLines[i].substring(pos, end)));
                            while (end < levelLines[i].length() &&
                                    levelLines[i].charAt(end) == ' ') {
                                end++;
                            }
                            if (end < levelLines[i].length()) {
                                GameWorld.instance.loadTexture(
                                    Integer.parseInt(
                                    levelLines[i].substring(end,
                                    levelLines[i].indexOf(' ', end))));
                            }
                        }
                    }
                } else if ((sep = levelLines[i].indexOf("bonus")) != -1) {
                    // A bonus line loads the bonus frames, and its id list marks in bonusTypeMarks
                    // which bonus pools loadBonusPools will build.
                    GameWorld.instance.loadBonusFrames();
                    loadBonusNumbers(levelLines[i].substring(sep));
                }
            }
        }
        // Pools are built only after all resource lines have been scanned, since each pool checks
        // getUnit and getTexture.
        createPlayerPools();
        GameWorld.instance.progressPercent = 50;
        GameWorld.instance.drawProgress();
        // loadBonusPools reads the marks set by loadBonusNumbers during the scan above.
        loadBonusPools();
        GameWorld.instance.progressPercent = 76;
        GameWorld.instance.drawProgress();
        // Dispatch events already at time zero
        i = 0;
        // Only entries with a fire time of exactly 0 run here, which is delay 0 while levelTime is
        // 0. Every other event waits for dispatchEvents.
        while (i < eventCount) {
            // This is the same countdown setup as in dispatchEvents, but without the check on
            // player.dead.
            if (levelLines[eventQueue[i][0]].indexOf("end") != -1) {
                GameLoop.clockCountsUp = false;
                GameLoop.timeLeft = eventQueue[i][1] - GameLoop.levelTime;
            }
            // Events due later stay in eventQueue for dispatchEvents.
            if (eventQueue[i][1] == 0) {
                if (!processLine(i)) {
                    i++;
                }
            } else {
                i++;
            }
        }
        GameWorld.instance.progressPercent = 80;
        GameWorld.instance.drawProgress();
        return true;
    }

    // Schedule a level script line to fire after delay ticks
    public final boolean queueLine(int n) {
        // n must be a stored line index from 0 to lineCount - 1. A line holding only its padding
        // space is refused. The first token is the delay, and it becomes an absolute time: delay
        // 500 queued at levelTime 1200 fires at 1700. The queue has room for 50 entries.
        if (n > lineCount - 1) {
            // An index at or above lineCount is refused before levelLines is read.
            return false;
        }
        if (levelLines[n].length() == 1) {
            return false;
        }
        try {
            // The slot at eventCount is written before the count is raised, so a failed parse
            // leaves eventCount unchanged and the partly written slot is reused next time.
            eventQueue[eventCount][0] = n;
            eventQueue[eventCount][1] = Integer.parseInt(
                levelLines[n].substring(0, levelLines[n].indexOf(' ')));
            // The result is stored as an int. Example: delay 0 queued at levelTime 0 gives 0, the
            // only value loadLevel runs at once.
            eventQueue[eventCount][1] =
                (int) (eventQueue[eventCount][1] + GameLoop.levelTime);
        } catch (NumberFormatException ex) {
            System.out.println(ex.toString());
            return false;
        }
        // Each entry takes one of the 50 slots in eventQueue.
        eventCount++;
        return true;
    }

    // Remove event from queue and shift remaining
    private void removeEvent(int n) {
        // An index at or past eventCount is ignored.
        if (n > eventCount - 1) {
            return;
        }
        // Entries after n move down one slot, so queue order is kept and slot n holds the next
        // entry.
        for (int i = n; i < eventCount - 1; i++) {
            eventQueue[i][0] = eventQueue[i + 1][0];
            eventQueue[i][1] = eventQueue[i + 1][1];
        }
        // The old last slot keeps its values but is no longer counted.
        eventCount--;
    }

    // Reset level script state
    public final void reset() {
        // Only the script state is cleared. Actors, bonus items and zones are released by
        // removeMainPlayer, clearOpponents, releaseBonuses and clearZones.
        lineCount = 0;
        levelLines = null;
        eventCount = 0;
    }

    // Execute one queued event; true when the queue index must not advance
    private boolean processLine(int n) {
        String type;
        int sub, type0;
        // li is the script line behind this entry. Its first token, the delay, is skipped and the
        // second token is the type word.
        int li = eventQueue[n][0];
        sub = levelLines[li].indexOf(' ');
        while (sub < levelLines[li].length() &&
               levelLines[li].charAt(sub) == ' ') {
            sub++;
        }
        // A line that holds only its delay is dropped.
        if (sub == levelLines[li].length()) {
            removeEvent(n);
            return true;
        }
        type0 = sub;
        sub = levelLines[li].indexOf(' ', type0);
        // The type word is matched with startsWith, so any word beginning with "player" takes the
        // player branch, and likewise for the other types.
        type = levelLines[li].substring(type0, sub);

        // Player line: delay, "player", h or e, unit, texture, charge, speed factor, attack speed,
        // then optional follow-up line indices. A missing field after the spawn drops the rest of
        // the line.
        if (type.startsWith("player")) {
            // In mode 2 at most enemyCount opponents are spawned, and further player lines are
            // dropped.
            if (GameScreen2.gameMode == 2 &&
                    opponentCount == GameScreen2.enemyCount) {
                removeEvent(n);
                return true;
            }
            // Parse actor type selector
            while (sub < levelLines[li].length() &&
                   levelLines[li].charAt(sub) == ' ') {
                sub++;
            }
            if (sub == levelLines[li].length()) {
                removeEvent(n);
                return true;
            }
            boolean isHero;
            // 'h' selects the main player and 'e' an opponent; any other letter drops the line.
            if (levelLines[li].charAt(sub) == 'h') {
                isHero = true;
            } else if (levelLines[li].charAt(sub) == 'e') {
                isHero = false;
            } else {
                removeEvent(n);
                return true;
            }
            // Read pool type and unit type
            int per = levelLines[li].indexOf(' ', sub);
            while (per < levelLines[li].length() &&
                   levelLines[li].charAt(per) == ' ') {
                per++;
            }
            if (per == levelLines[li].length()) {
                removeEvent(n);
                return true;
            }
            int pool = per;
            per = levelLines[li].indexOf(' ', per);
            // id is the unit number and level the texture number. spawnPlayer uses the pair to
            // choose the pool.
            int id = Integer.parseInt(levelLines[li].substring(pool, per));

            while (per < levelLines[li].length() &&
                   levelLines[li].charAt(per) == ' ') {
                per++;
            }
            if (per == levelLines[li].length()) {
                removeEvent(n);
                return true;
            }
            pool = per;
            per = levelLines[li].indexOf(' ', per);
            int level = Integer.parseInt(
                levelLines[li].substring(pool, per));
            // Spawn player actor
            Actor newPlayer = spawnPlayer(id, level, isHero);
            // When a spawn succeeds, the line is fully consumed and removed, whichever later field
            // ends it.
            if (newPlayer != null) {
                if (GameScreen2.gameMode == 2) {
                    newPlayer.followsPlayer = false;
                }
                // Parse charge, speed factor and damage scale
                while (per < levelLines[li].length() &&
                       levelLines[li].charAt(per) == ' ') {
                    per++;
                }
                if (per == levelLines[li].length()) {
                    removeEvent(n);
                    return true;
                }
                pool = per;
                per = levelLines[li].indexOf(' ', per);
                // maxCharge keeps this spawn charge for the type 0 bonus.
                newPlayer.maxCharge = Integer.parseInt(
                    levelLines[li].substring(pool, per));
                // Charge starts full, at the value read from the line.
                newPlayer.chargeLevel = newPlayer.maxCharge;
                newPlayer.computeCharge();

                while (per < levelLines[li].length() &&
                       levelLines[li].charAt(per) == ' ') {
                    per++;
                }
                if (per == levelLines[li].length()) {
                    removeEvent(n);
                    return true;
                }
                pool = per;
                per = levelLines[li].indexOf(' ', per);
                // The speed factor multiplies baseTurnSpeed, and turnSpeed copies the result.
                // turnSpeed sets the turn-burst length in updateOpponents.
                newPlayer.baseTurnSpeed *= Float.parseFloat(
                    levelLines[li].substring(pool, per));
                newPlayer.turnSpeed = newPlayer.baseTurnSpeed;

                while (per < levelLines[li].length() &&
                       levelLines[li].charAt(per) == ' ') {
                    per++;
                }
                if (per == levelLines[li].length()) {
                    removeEvent(n);
                    return true;
                }
                pool = per;
                per = levelLines[li].indexOf(' ', per);
                // The attack speed is read straight from the line, replacing whatever the pooled
                // actor had.
                newPlayer.attackSpeed = Float.parseFloat(
                    levelLines[li].substring(pool, per));
                if (!isHero) {
                    // Randomize position near player for enemy
                    int rx = GameLoop.random.nextInt(
                        SpriteTable.spawnTable[0][0]);
                    // Offsets are drawn below spawnTable[0][0], and draws under 3 are raised by
                    // half of that value. Example: with 10, a draw of 1 becomes 6, so every offset
                    // is 3 to 9 from the player on each axis before its random sign.
                    if (rx < 3) {
                        rx = rx +
                            (SpriteTable.spawnTable[0][0] >> 1);
                    }
                    if (GameLoop.random.nextInt(2) > 0) {
                        rx = -rx;
                    }
                    int rz = GameLoop.random.nextInt(
                        SpriteTable.spawnTable[0][0]);
                    if (rz < 3) {
                        rz = rz +
                            (SpriteTable.spawnTable[0][0] >> 1);
                    }
                    if (GameLoop.random.nextInt(2) > 0) {
                        rz = -rz;
                    }
                    ActorLogic.applyTranslation(newPlayer,
                        player.bodyPos[0] + rx, 0.0f,
                        player.bodyPos[2] + rz);
                    // Each enemy also starts facing a random value from 0 to 359.
                    ActorLogic.setRotation(newPlayer,
                        GameLoop.random.nextInt(360));
                }
                // Only the root node joins the scene. The rest of the line becomes the death
                // follow-ups in deathLines.
                GameWorld.instance.addNode(newPlayer.root);

                while (per < levelLines[li].length() &&
                       levelLines[li].charAt(per) == ' ') {
                    per++;
                }
                if (per < levelLines[li].length()) {
                    // The rest of the line, from the first follow-up index, keeps its trailing
                    // padding space for the parser in updatePlayer.
                    newPlayer.deathLines =
                        levelLines[li].substring(per);
                }
                // A spawned actor's line is removed so it cannot spawn again.
                removeEvent(n);
                return true;
            }
            removeEvent(n);
            return false;
        } else if (type.startsWith("bonus")) {
            // Spawn bonus item at random position
            if (GameScreen2.gameMode == 2 &&
                    spawnCounter == GameScreen2.enemyCount) {
                removeEvent(n);
                return true;
            }
            // Garbage collection is requested before a pooled item is taken.
            System.gc();
            while (sub < levelLines[li].length() &&
                   levelLines[li].charAt(sub) == ' ') {
                sub++;
            }
            if (sub == levelLines[li].length()) {
                removeEvent(n);
                return true;
            }
            // The token after "bonus" is either one type number or "r" followed by comma-separated
            // types to pick from at random.
            int id = sub;
            sub = levelLines[li].indexOf(' ', sub);
            Arrow bonus = spawnBonus(
                levelLines[li].substring(id, sub));
            if (bonus != null) {
                id = sub;
                while (id < levelLines[li].length() &&
                       levelLines[li].charAt(id) == ' ') {
                    id++;
                }
                if (id < levelLines[li].length()) {
                    bonus.pickupLines = levelLines[li].substring(id);
                }
                // Scatter to random X position
                bonus.position[0] = GameLoop.random.nextInt(6);
                // X and Z are drawn from 0 to 5, raised to at least 3 and given a random sign, so
                // each lies in 3 to 5 or -5 to -3. Height is fixed at 0.5.
                if (bonus.position[0] < 3.0f) {
                    bonus.position[0] = 3.0f;
                }
                if (GameLoop.random.nextInt(2) > 0) {
                    bonus.position[0] =
                        -bonus.position[0];
                }
                // Scatter to random Z position
                bonus.position[2] = GameLoop.random.nextInt(6);
                if (bonus.position[2] < 3.0f) {
                    bonus.position[2] = 3.0f;
                }
                if (GameLoop.random.nextInt(2) > 0) {
                    bonus.position[2] =
                        -bonus.position[2];
                }
                // The y value is stored first, then setPosition places the item's node at all
                // three coordinates.
                bonus.position[1] = 0.5f;
                bonus.setPosition(
                    bonus.position[0],
                    bonus.position[1],
                    bonus.position[2]);
            }
            removeEvent(n);
            // In mode 2 the counter rises after every bonus line that reaches this point.
            if (GameScreen2.gameMode == 2) {
                spawnCounter++;
            }
            return true;
        } else if (type.startsWith("end")) {
            // End of level: store results and unlock the next level
            GameScreen2.levelOver = true;
            // Results are copied to killStats before the winner and unlock checks below.
            syncState();
            // A dead player does not win and unlocks nothing.
            if (!player.dead) {
                GameScreen2.playerWon = true;
                int start = sub;
                while (start < levelLines[li].length() &&
                       levelLines[li].charAt(start) == ' ') {
                    start++;
                }
                // An end line with no level number sets heroUnlocked instead of a level index.
                if (start == levelLines[li].length()) {
                    GameScreen2.heroUnlocked = true;
                    removeEvent(n);
                    return true;
                }
                sub = levelLines[li].indexOf(' ', start);
                GameScreen2.levelIndex = Integer.parseInt(
                    levelLines[li].substring(start, sub));
                // unlockedLevel only grows. Example: an end line naming 4 while unlockedLevel is 6
                // leaves it at 6.
                if (GameScreen2.unlockedLevel <
                        GameScreen2.levelIndex) {
                    GameScreen2.unlockedLevel = GameScreen2.levelIndex;
                }
            }
            removeEvent(n);
            return false;
        } else if (type.startsWith("text")) {
            // Display pause message to player
            while (sub < levelLines[li].length() &&
                   levelLines[li].charAt(sub) == ' ') {
                sub++;
            }
            if (sub == levelLines[li].length()) {
                removeEvent(n);
                return true;
            }
            // Text line: "text N" followed by a quoted message and then optional trailing tokens.
            // N goes to messageFace, the text between the quotes to overlayMessage, and the rest
            // to pendingLines. If either quote is missing, the line is dropped.
            int id = sub;
            sub = levelLines[li].indexOf(' ', sub);
            // The face number must be followed by a space, which the padding of a quoted-only line
            // does not prevent.
            GameScreen2.messageFace = Integer.parseInt(
                levelLines[li].substring(id, sub));
            while (sub < levelLines[li].length() &&
                   levelLines[li].charAt(sub) != '"') {
                sub++;
            }
            if (sub == levelLines[li].length()) {
                removeEvent(n);
                return true;
            }
            sub++;
            int quote1 = sub;
            while (sub < levelLines[li].length() &&
                   levelLines[li].charAt(sub) != '"') {
                sub++;
            }
            if (sub == levelLines[li].length()) {
                removeEvent(n);
                return true;
            }
            GameScreen2.overlayMessage =
                levelLines[li].substring(quote1, sub);
            sub++;
            while (sub < levelLines[li].length() &&
                   levelLines[li].charAt(sub) == ' ') {
                sub++;
            }
            if (sub < levelLines[li].length()) {
                GameScreen2.pendingLines =
                    levelLines[li].substring(sub);
            }
            // The screen moves to state 6 only after messageFace, overlayMessage and pendingLines
            // have been filled.
            GameScreen2.instance.setState(6);
            removeEvent(n);
            return true;
        } else if (type.startsWith("alldead")) {
            // Queue follow-up lines once all opponents are gone
            if (opponentCount == 0) {
                // An alldead line stays queued, and dispatchEvents steps over it, until
                // opponentCount is 0. Then its indices are queued and it is removed.
                int id;
                while (true) {
                    while (sub < levelLines[li].length() &&
                           levelLines[li].charAt(sub) == ' ') {
                        sub++;
                    }
                    if (sub >= levelLines[li].length()) {
                        break;
                    }
                    id = sub;
                    sub = levelLines[li].indexOf(' ', sub);
                    queueLine(Integer.parseInt(
                        levelLines[li].substring(id, sub)));
                }
                removeEvent(n);
                return true;
            }
            // Returning false lets dispatchEvents step past this entry and check it again on the
            // next frame.
            return false;
        } else if (type.startsWith("music")) {
            // With music off the line is removed without playing anything.
            if (GameScreen2.musicOn) {
                while (sub < levelLines[li].length() &&
                       levelLines[li].charAt(sub) == ' ') {
                    sub++;
                }
                if (sub == levelLines[li].length()) {
                    removeEvent(n);
                    return true;
                }
                int id = sub;
                sub = levelLines[li].indexOf(' ', sub);
                // The number picks the resource. Example: 2 gives /ingame02.mid.
                id = Integer.parseInt(
                    levelLines[li].substring(id, sub));
                try {
                    // Any current track is closed first, so only one player exists at a time.
                    if (GameScreen2.instance.musicPlayer != null) {
                        GameScreen2.instance.musicPlayer.close();
                        GameScreen2.instance.musicPlayer = null;
                    }
                    GameScreen2.instance.musicPlayer =
                        Manager.createPlayer(
                            getClass().getResourceAsStream(
                                "/ingame0" + id + ".mid"),
                            "audio/midi");
                    // A loop count of -1 makes the MIDI track repeat until it is closed.
                    GameScreen2.instance.musicPlayer.setLoopCount(-1);
                    GameScreen2.instance.musicPlayer.realize();
                    GameScreen2.instance.musicPlayer.start();
                } catch (Exception e) {
                }
            }
            // The line is removed whether or not playback started; any failure in creating or
            // starting the player is swallowed.
            removeEvent(n);
            return true;
        } else if (type.startsWith("object")) {
            // Spawn 3D animated zone object at position
            while (sub < levelLines[li].length() &&
                   levelLines[li].charAt(sub) == ' ') {
                sub++;
            }
            if (sub == levelLines[li].length()) {
                removeEvent(n);
                return true;
            }
            // Object line: delay, "object", name, kind, variant, x, z, yaw, radius, then optional
            // frame events. A field missing before the radius drops the object before spawnZone is
            // called.
            int id = sub;
            sub = levelLines[li].indexOf(' ', sub);
            String objType = levelLines[li].substring(id, sub);
            while (sub < levelLines[li].length() &&
                   levelLines[li].charAt(sub) == ' ') {
                sub++;
            }
            if (sub == levelLines[li].length()) {
                removeEvent(n);
                return true;
            }
            id = sub;
            sub = levelLines[li].indexOf(' ', sub);
            int kind = Integer.parseInt(
                levelLines[li].substring(id, sub));
            while (sub < levelLines[li].length() &&
                   levelLines[li].charAt(sub) == ' ') {
                sub++;
            }
            if (sub == levelLines[li].length()) {
                removeEvent(n);
                return true;
            }
            id = sub;
            sub = levelLines[li].indexOf(' ', sub);
            int variant = Integer.parseInt(
                levelLines[li].substring(id, sub));
            while (sub < levelLines[li].length() &&
                   levelLines[li].charAt(sub) == ' ') {
                sub++;
            }
            if (sub == levelLines[li].length()) {
                removeEvent(n);
                return true;
            }
            id = sub;
            sub = levelLines[li].indexOf(' ', sub);
            int x = Integer.parseInt(
                levelLines[li].substring(id, sub));
            while (sub < levelLines[li].length() &&
                   levelLines[li].charAt(sub) == ' ') {
                sub++;
            }
            if (sub == levelLines[li].length()) {
                removeEvent(n);
                return true;
            }
            id = sub;
            sub = levelLines[li].indexOf(' ', sub);
            int z = Integer.parseInt(
                levelLines[li].substring(id, sub));
            while (sub < levelLines[li].length() &&
                   levelLines[li].charAt(sub) == ' ') {
                sub++;
            }
            if (sub == levelLines[li].length()) {
                removeEvent(n);
                return true;
            }
            id = sub;
            sub = levelLines[li].indexOf(' ', sub);
            int yaw = Integer.parseInt(
                levelLines[li].substring(id, sub));
            AnimatedModel model =
                spawnZone(objType, kind, variant);
            if (model != null) {
                // x and z are whole numbers from the line, and y is always 0.
                model.setPosition(x, 0.0f, z);
                model.setYaw(yaw);
                while (sub < levelLines[li].length() &&
                       levelLines[li].charAt(sub) == ' ') {
                    sub++;
                }
                // Without a radius the zone stays in the scene with whatever radius the model
                // already had.
                if (sub == levelLines[li].length()) {
                    removeEvent(n);
                    return true;
                }
                id = sub;
                sub = levelLines[li].indexOf(' ', sub);
                // findZoneAt and findZoneNear read this value as the reach radius.
                model.radius = Float.parseFloat(
                    levelLines[li].substring(id, sub));
                while (sub < levelLines[li].length() &&
                       levelLines[li].charAt(sub) == ' ') {
                    sub++;
                }
                if (sub < levelLines[li].length()) {
                    model.frameEvents = levelLines[li].substring(sub);
                }
            }
            removeEvent(n);
            return true;
        } else if (type.startsWith("back")) {
            // Set background color from hex value
            while (sub < levelLines[li].length() &&
                   levelLines[li].charAt(sub) == ' ') {
                sub++;
            }
            if (sub == levelLines[li].length()) {
                removeEvent(n);
                return true;
            }
            // col starts at 0, so a malformed hex value sets the background to 0.
            int id = sub;
            int col = 0;
            sub = levelLines[li].indexOf(' ', sub);
            try {
                // Parsed in base 16. Example: "ff0000" gives 16711680.
                col = Integer.parseInt(
                    levelLines[li].substring(id, sub), 16);
            } catch (Exception e) {
                // bad hex value: keep 0
            }
            GameWorld.instance.setBackgroundColor(col);
            removeEvent(n);
            return true;
        }

        // A type word matching no branch is dropped.
        removeEvent(n);
        return true;
    }

    // Create a new 3D animated zone object and add to scene
    private AnimatedModel spawnZone(String name, int kind, int variant) {
        // No more than 10 zones may exist; further object lines spawn nothing.
        if (zoneCount >= 10) {
            return null;
        }
        zones[zoneCount] = new AnimatedModel(name, kind, variant);
        // A model whose currentFrameGroup is null counts as failed, so it is not counted and its
        // slot is cleared.
        if (zones[zoneCount].currentFrameGroup != null) {
            zoneCount++;
            System.gc();
            return zones[zoneCount - 1];
        }
        zones[zoneCount] = null;
        return null;
    }

    // Dispose and clear all 3D zone objects
    public final void clearZones() {
        // Each zone is disposed and its slot cleared before the count goes to 0.
        for (int i = 0; i < zoneCount; i++) {
            if (zones[i] != null) {
                zones[i].dispose();
                zones[i] = null;
            }
        }
        zoneCount = 0;
        System.gc();
    }

    // Initialize bonus item pools and add to scene
    private void loadBonusPools() {
        // Type 0 always gets 3 pooled items, and types 1 to 13 get 2 each, only when marked in
        // bonusTypeMarks. Every pooled item starts inactive, hidden, parked at y = 100 and already
        // in the scene, so spawning only flips active and rendering.
        if (bonusPools == null) {
            // The outer array survives between loads while bonusPools is non-null; releaseBonuses
            // sets it to null.
            bonusPools = new Arrow[14][];
        }
        GameWorld.instance.progressPercent = 55;
        GameWorld.instance.drawProgress();
        if (bonusPools[0] == null) {
            // Type 0 gets three slots, one more than every other type.
            bonusPools[0] = new Arrow[3];
        }
        loopIndex = 0;
        while (loopIndex < 3) {
            // New items are built on every load, replacing any left in reused arrays.
            bonusPools[0][loopIndex] = new Arrow(0);
            bonusPools[0][loopIndex].active = false;
            bonusPools[0][loopIndex].sprite.setRenderingEnable(false);
            bonusPools[0][loopIndex].setPosition(0.0f, 100.0f, 0.0f);
            GameWorld.instance.addNode(
                bonusPools[0][loopIndex].sprite);
            loopIndex = loopIndex + 1;
        }
        GameWorld.instance.progressPercent = 60;
        GameWorld.instance.drawProgress();
        loopIndex = 1;
        while (loopIndex < 14) {
            if (GameWorld.instance.bonusTypeMarks[loopIndex] == 1) {
                if (bonusPools[loopIndex] == null) {
                    bonusPools[loopIndex] = new Arrow[2];
                }
                bonusPools[loopIndex][0] = new Arrow(loopIndex);
                bonusPools[loopIndex][0].active = false;
                bonusPools[loopIndex][0].sprite.setRenderingEnable(false);
                bonusPools[loopIndex][0].setPosition(0.0f, 100.0f, 0.0f);
                GameWorld.instance.addNode(
                    bonusPools[loopIndex][0].sprite);
                bonusPools[loopIndex][1] = new Arrow(loopIndex);
                bonusPools[loopIndex][1].active = false;
                bonusPools[loopIndex][1].sprite.setRenderingEnable(false);
                bonusPools[loopIndex][1].setPosition(0.0f, 100.0f, 0.0f);
                GameWorld.instance.addNode(
                    bonusPools[loopIndex][1].sprite);
                bonusPoolIndices[loopIndex] = 0;
                // Progress moves from 61 to 73 as types 1 to 13 are built.
                GameWorld.instance.progressPercent = 60 + loopIndex;
                GameWorld.instance.drawProgress();
            }
            loopIndex = loopIndex + 1;
        }
        GameWorld.instance.progressPercent = 75;
        GameWorld.instance.drawProgress();
    }

    // Parse bonus type IDs from script token and mark them for loading
    private void loadBonusNumbers(String tok) {
        String type;
        try {
            // tok starts at "bonus". The text after its first space begins with the type token.
            loopIndex = tok.indexOf(" ");
            if (loopIndex != -1) {
                type = tok.substring(loopIndex + 1);
                System.out.println(
                    "str2=" + type);
                parseIndex = type.indexOf(" ");
                if (parseIndex != -1) {
                    System.out.println(
                        "j=" + parseIndex);
                }
                type = type.substring(0, parseIndex);
                // Only an "r" list marks types here, up to 21 of them. Example: "r1,4,7" marks 1,
                // 4 and 7.
                if (type.charAt(0) == 'r') {
                    boolean done = false;
                    int cnt = 0;
                    loopIndex = 1;
                    parseIndex = 0;
                    // loopIndex moves past each comma, and done is set when the last id, which has
                    // no comma, has been read.
                    while (!done && cnt < 21) {
                        parseIndex = type.indexOf(',', loopIndex);
                        if (parseIndex == -1) {
                            parseIndex = type.length();
                            done = true;
                        }
                        GameWorld.instance.bonusTypeMarks[
                            Integer.parseInt(
                                type.substring(loopIndex, parseIndex))] = 1;
                        cnt++;
                        loopIndex = parseIndex + 1;
                    }
                }
                // Type 0 is marked for every bonus line that has a space after "bonus".
                GameWorld.instance.bonusTypeMarks[0] = 1;
            }
        } catch (Exception e) {
            System.out.println("Exception in GameLogic.loadBonusNumber()");
        }
    }

    // Spawn a bonus item from the pool and add to scene
    private Arrow spawnBonus(String name) {
        boolean found = false;
        // No more than 10 bonus items may be on the field.
        if (bonusCount >= 10) {
            return null;
        }
        // Example: "r2,5" stores 2 and 5 in bonusIds, j becomes 2, and one of the two is drawn
        // into bonusIds[0].
        if (name.charAt(0) == 'r') {
            boolean done = false;
            int off = 1, j = 0;
            while (!done && j < 21) {
                int i = name.indexOf(',', off);
                if (i == -1) {
                    i = name.length();
                    done = true;
                }
                bonusIds[j] = Integer.parseInt(
                    name.substring(off, i));
                j++;
                off = i + 1;
            }

            // bonusIds[0] is overwritten by the draw, so it holds the chosen type from here on.
            bonusIds[0] =
                bonusIds[GameLoop.random.nextInt(j)];
        } else {
            bonusIds[0] = Integer.parseInt(name);
        }
        bonusItems[bonusCount] = null;
        // start records where the ring search began, so it can stop after one full lap.
        int start = bonusPoolIndices[bonusIds[0]];

        // Spin through pool to find an inactive slot
        while (!found) {
            // The ring index moves past the taken slot, so the next spawn of this type starts at
            // the following slot. Pool 0 wraps after 3 slots and the others after 2. The search
            // goes once around the pool, and a pool with every slot active lays nothing.
            if (!bonusPools[bonusIds[0]][
                    bonusPoolIndices[bonusIds[0]]].active) {
                // A taken item is switched to active and made visible; it is already in the scene
                // from loadBonusPools.
                bonusItems[bonusCount] =
                    bonusPools[bonusIds[0]][
                    bonusPoolIndices[bonusIds[0]]];
                bonusItems[bonusCount].active = true;
                bonusItems[bonusCount].sprite.setRenderingEnable(true);
                found = true;
            }
            if (bonusIds[0] == 0) {
                bonusPoolIndices[bonusIds[0]]++;
                if (bonusPoolIndices[bonusIds[0]] > 2) {
                    bonusPoolIndices[bonusIds[0]] = 0;
                }
            } else {
                bonusPoolIndices[bonusIds[0]]++;
                if (bonusPoolIndices[bonusIds[0]] > 1) {
                    bonusPoolIndices[bonusIds[0]] = 0;
                    if (bonusPoolIndices[bonusIds[0]] != 0) {
                        found = true;
                        if (bonusItems[bonusCount] == null) {
                            return null;
                        }
                    }
                }
            }
            if (!found && bonusPoolIndices[bonusIds[0]] == start) {
                return null;
            }
        }
        // An item without a sprite is not counted, and its slot is cleared.
        if (bonusItems[bonusCount].sprite != null) {
            bonusCount++;
            return bonusItems[bonusCount - 1];
        }
        bonusItems[bonusCount] = null;
        return null;
    }

    // Remove a bonus and compact the active list
    private void removeBonus(Arrow bonus, boolean returnPool) {
        int i;
        // The item is found by identity. An item not on the field is ignored.
        for (i = 0; i < bonusCount && bonusItems[i] != bonus;
            i++) {
            // search for matching bonus to remove
        }
        if (i < bonusCount) {
            // reset always runs; release is called only when returnPool is true.
            bonusItems[i].reset();
            if (returnPool) {
                bonusItems[i].release();
            }

            // Later items move down one place, keeping bonusItems packed from index 0.
            while (i < bonusCount - 1) {
                bonusItems[i] = bonusItems[i + 1];
                i++;
            }
            bonusItems[i] = null;
            bonusCount--;
            // In mode 2 this keeps spawnCounter equal to the items removed from the field.
            if (GameScreen2.gameMode == 2) {
                spawnCounter--;
            }
        }
    }

    // Dispose all bonus nodes and pool references
    public final void releaseBonuses() {
        try {
            // Each removeBonus call lowers bonusCount, which ends this loop. Pool nodes are found
            // through bonusTypeMarks, so this must run before loadLevel clears those marks.
            while (bonusCount > 0) {
                if (bonusItems[0] != null) {
                    removeBonus(bonusItems[0], true);
                }
            }
            // The cursor sprite added by createCursor leaves the scene here, and createCursor on
            // the next load builds a new one.
            if (cursorSprite != null) {
                GameWorld.instance.removeNode(cursorSprite);
            }
            cursorSprite = null;
            loopIndex = 0;
            // Pool sprites leave the scene whether or not they are active: type 0 always, other
            // types only when marked.
            while (loopIndex < 3) {
                GameWorld.instance.removeNode(
                    bonusPools[0][loopIndex].sprite);
                loopIndex = loopIndex + 1;
            }
            loopIndex = 1;
            while (loopIndex < 14) {
                if (GameWorld.instance.bonusTypeMarks[
                        loopIndex] == 1) {
                    GameWorld.instance.removeNode(
                        bonusPools[loopIndex][0].sprite);
                    GameWorld.instance.removeNode(
                        bonusPools[loopIndex][1].sprite);
                }
                loopIndex = loopIndex + 1;
            }
            // Dropping bonusPools makes loadBonusPools allocate a fresh outer array on the next
            // load.
            bonusPools = null;
        } catch (Exception e) {
            System.out.println("releaseBonuses");
        }
        System.gc();
    }

    // Initialize player and opponent actor ring buffers
    private void createPlayerPools() {
        GameWorld.instance.progressPercent = 5;
        GameWorld.instance.drawProgress();
        // The main player is built fresh on each load, with unit 1 and texture 1.
        player = new Actor(1, true);
        GameWorld.instance.applyTexture(1, player.root, null, null);
        ActorLogic.setupPose(player, true);
        if (playerPools == null) {
            playerPools = new Actor[9][];
        }
        // Each pool is built only when its unit and texture were both loaded. Pools 0 to 8 pair
        // unit 1 with textures 2 and 3, unit 2 with 4, 5 and 6, and unit 3 with 7, 8, 9 and 6.
        // Pool 0 holds 4 actors and the others hold 3.
        if (GameWorld.instance.getUnit(1) != null &&
                GameWorld.instance.getTexture(2) != null) {
            if (playerPools[0] == null) {
                playerPools[0] = new Actor[4];
            }
            GameWorld.instance.progressPercent = 10;
            GameWorld.instance.drawProgress();
            loopIndex = 0;
            while (loopIndex < 4) {
                // Every load creates new actors for each pool that is built, rather than reusing
                // earlier ones.
                playerPools[0][loopIndex] = null;
                playerPools[0][loopIndex] =
                    new Actor(1, false);
                GameWorld.instance.applyTexture(
                    2, playerPools[0][loopIndex].root,
                    null, null);
                // Each pooled actor is posed once here and posed again when spawnPlayer takes it.
                ActorLogic.setupPose(playerPools[0][loopIndex], true);
                loopIndex = loopIndex + 1;
            }
        }
        if (GameWorld.instance.getUnit(1) != null &&
                GameWorld.instance.getTexture(3) != null) {
            if (playerPools[1] == null) {
                playerPools[1] = new Actor[3];
            }
            GameWorld.instance.progressPercent = 20;
            GameWorld.instance.drawProgress();
            loopIndex = 0;
            while (loopIndex < 3) {
                playerPools[1][loopIndex] = null;
                playerPools[1][loopIndex] =
                    new Actor(1, false);
                GameWorld.instance.applyTexture(
                    3, playerPools[1][loopIndex].root,
                    null, null);
                ActorLogic.setupPose(playerPools[1][loopIndex], true);
                loopIndex = loopIndex + 1;
            }
        }
        if (GameWorld.instance.getUnit(2) != null &&
                GameWorld.instance.getTexture(4) != null) {
            if (playerPools[2] == null) {
                playerPools[2] = new Actor[3];
            }
            GameWorld.instance.progressPercent = 30;
            GameWorld.instance.drawProgress();
            loopIndex = 0;
            while (loopIndex < 3) {
                playerPools[2][loopIndex] = null;
                playerPools[2][loopIndex] =
                    new Actor(2, false);
                GameWorld.instance.applyTexture(
                    4, playerPools[2][loopIndex].root,
                    null, null);
                ActorLogic.setupPose(playerPools[2][loopIndex], true);
                loopIndex = loopIndex + 1;
            }
        }
        if (GameWorld.instance.getUnit(2) != null &&
                GameWorld.instance.getTexture(5) != null) {
            if (playerPools[3] == null) {
                playerPools[3] = new Actor[3];
            }
            GameWorld.instance.progressPercent = 40;
            GameWorld.instance.drawProgress();
            loopIndex = 0;
            while (loopIndex < 3) {
                playerPools[3][loopIndex] = null;
                playerPools[3][loopIndex] =
                    new Actor(2, false);
                GameWorld.instance.applyTexture(
                    5, playerPools[3][loopIndex].root,
                    null, null);
                ActorLogic.setupPose(playerPools[3][loopIndex], true);
                loopIndex = loopIndex + 1;
            }
        }
        if (GameWorld.instance.getUnit(2) != null &&
                GameWorld.instance.getTexture(6) != null) {
            if (playerPools[4] == null) {
                playerPools[4] = new Actor[3];
            }
            GameWorld.instance.progressPercent = 41;
            GameWorld.instance.drawProgress();
            loopIndex = 0;
            while (loopIndex < 3) {
                playerPools[4][loopIndex] = null;
                playerPools[4][loopIndex] =
                    new Actor(2, false);
                GameWorld.instance.applyTexture(
                    6, playerPools[4][loopIndex].root,
                    null, null);
                ActorLogic.setupPose(playerPools[4][loopIndex], true);
                loopIndex = loopIndex + 1;
            }
        }
        if (GameWorld.instance.getUnit(3) != null &&
                GameWorld.instance.getTexture(7) != null) {
            if (playerPools[5] == null) {
                playerPools[5] = new Actor[3];
            }
            GameWorld.instance.progressPercent = 42;
            GameWorld.instance.drawProgress();
            loopIndex = 0;
            while (loopIndex < 3) {
                playerPools[5][loopIndex] = null;
                playerPools[5][loopIndex] =
                    new Actor(3, false);
                GameWorld.instance.applyTexture(
                    7, playerPools[5][loopIndex].root,
                    null, null);
                ActorLogic.setupPose(playerPools[5][loopIndex], true);
                loopIndex = loopIndex + 1;
            }
        }
        if (GameWorld.instance.getUnit(3) != null &&
                GameWorld.instance.getTexture(8) != null) {
            if (playerPools[6] == null) {
                playerPools[6] = new Actor[3];
            }
            GameWorld.instance.progressPercent = 43;
            GameWorld.instance.drawProgress();
            loopIndex = 0;
            while (loopIndex < 3) {
                playerPools[6][loopIndex] = null;
                playerPools[6][loopIndex] =
                    new Actor(3, false);
                GameWorld.instance.applyTexture(
                    8, playerPools[6][loopIndex].root,
                    null, null);
                ActorLogic.setupPose(playerPools[6][loopIndex], true);
                loopIndex = loopIndex + 1;
            }
        }
        if (GameWorld.instance.getUnit(3) != null &&
                GameWorld.instance.getTexture(9) != null) {
            if (playerPools[7] == null) {
                playerPools[7] = new Actor[3];
            }
            GameWorld.instance.progressPercent = 44;
            GameWorld.instance.drawProgress();
            loopIndex = 0;
            while (loopIndex < 3) {
                playerPools[7][loopIndex] = null;
                playerPools[7][loopIndex] =
                    new Actor(3, false);
                GameWorld.instance.applyTexture(
                    9, playerPools[7][loopIndex].root,
                    null, null);
                ActorLogic.setupPose(playerPools[7][loopIndex], true);
                loopIndex = loopIndex + 1;
            }
        }
        if (GameWorld.instance.getUnit(3) != null &&
                GameWorld.instance.getTexture(6) != null) {
            if (playerPools[8] == null) {
                playerPools[8] = new Actor[3];
            }
            GameWorld.instance.progressPercent = 45;
            GameWorld.instance.drawProgress();
            loopIndex = 0;
            while (loopIndex < 3) {
                playerPools[8][loopIndex] = null;
                playerPools[8][loopIndex] =
                    new Actor(3, false);
                GameWorld.instance.applyTexture(
                    6, playerPools[8][loopIndex].root,
                    null, null);
                ActorLogic.setupPose(playerPools[8][loopIndex], true);
                loopIndex = loopIndex + 1;
            }
        }
    }

    // Acquire a player or opponent actor from pools and spawn it
    private Actor spawnPlayer(int i, int j, boolean hero) {
        int found0 = 0, found1 = 0, found2 = 0;
        int found3 = 0, found4 = 0, found5 = 0;
        int found6 = 0, found7 = 0, found8 = 0;
        if (hero) {
            if (player != null) {
                GameWorld.instance.removeNode(
                    player.root);
                player.inUse = false;
            } else if (player.root != null) {
                ActorLogic.setupPose(
                    player, true);
            }
            if (player.root != null) {
                player.inUse = true;
                return player;
            }
            player = null;
        } else if (opponentCount < 5) {
            // i is the unit and j the texture, using the same pairing as createPlayerPools. Each
            // search walks the pool ring from its saved index until it finds a slot with inUse
            // clear, then marks that slot inUse. No more than 5 opponents are taken.
            if (i == 1) {
                if (j == 2) {
                    while (found0 == 0) {
                        if (!playerPools[0][poolIndices[0]].inUse) {
                            playerPools[0][poolIndices[0]].inUse = true;
                            opponents[opponentCount] =
                                playerPools[0][poolIndices[0]];
                            found0 = 1;
                        }
                        poolIndices[0]++;
                        // Pool 0 has four slots, so its index wraps after 3. Every other pool
                        // wraps after 2.
                        if (poolIndices[0] > 3) {
                            poolIndices[0] = 0;
                        }
                    }
                }
                if (j == 3) {
                    while (found1 == 0) {
                        if (!playerPools[1][poolIndices[1]].inUse) {
                            playerPools[1][poolIndices[1]].inUse = true;
                            opponents[opponentCount] =
                                playerPools[1][poolIndices[1]];
                            found1 = 1;
                        }
                        poolIndices[1]++;
                        if (poolIndices[1] > 2) {
                            poolIndices[1] = 0;
                        }
                    }
                }
            } else if (i == 2) {
                if (j == 4) {
                    while (found2 == 0) {
                        if (!playerPools[2][poolIndices[2]].inUse) {
                            playerPools[2][poolIndices[2]].inUse = true;
                            opponents[opponentCount] =
                                playerPools[2][poolIndices[2]];
                            found2 = 1;
                        }
                        poolIndices[2]++;
                        if (poolIndices[2] > 2) {
                            poolIndices[2] = 0;
                        }
                    }
                }
                if (j == 5) {
                    while (found3 == 0) {
                        if (!playerPools[3][poolIndices[3]].inUse) {
                            playerPools[3][poolIndices[3]].inUse = true;
                            opponents[opponentCount] =
                                playerPools[3][poolIndices[3]];
                            found3 = 1;
                        }
                        poolIndices[3]++;
                        if (poolIndices[3] > 2) {
                            poolIndices[3] = 0;
                        }
                    }
                }
                if (j == 6) {
                    while (found4 == 0) {
                        if (!playerPools[4][poolIndices[4]].inUse) {
                            playerPools[4][poolIndices[4]].inUse = true;
                            opponents[opponentCount] =
                                playerPools[4][poolIndices[4]];
                            found4 = 1;
                        }
                        poolIndices[4]++;
                        if (poolIndices[4] > 2) {
                            poolIndices[4] = 0;
                        }
                    }
                }
            } else if (i == 3) {
                if (j == 7) {
                    while (found5 == 0) {
                        if (!playerPools[5][poolIndices[5]].inUse) {
                            playerPools[5][poolIndices[5]].inUse = true;
                            opponents[opponentCount] =
                                playerPools[5][poolIndices[5]];
                            found5 = 1;
                        }
                        poolIndices[5]++;
                        if (poolIndices[5] > 2) {
                            poolIndices[5] = 0;
                        }
                    }
                }
                if (j == 8) {
                    while (found6 == 0) {
                        if (!playerPools[6][poolIndices[6]].inUse) {
                            playerPools[6][poolIndices[6]].inUse = true;
                            opponents[opponentCount] =
                                playerPools[6][poolIndices[6]];
                            found6 = 1;
                        }
                        poolIndices[6]++;
                        if (poolIndices[6] > 2) {
                            poolIndices[6] = 0;
                        }
                    }
                }
                if (j == 9) {
                    while (found7 == 0) {
                        if (!playerPools[7][poolIndices[7]].inUse) {
                            playerPools[7][poolIndices[7]].inUse = true;
                            opponents[opponentCount] =
                                playerPools[7][poolIndices[7]];
                            found7 = 1;
                        }
                        poolIndices[7]++;
                        if (poolIndices[7] > 2) {
                            poolIndices[7] = 0;
                        }
                    }
                }
                if (j == 6) {
                    while (found8 == 0) {
                        if (!playerPools[8][poolIndices[8]].inUse) {
                            playerPools[8][poolIndices[8]].inUse = true;
                            opponents[opponentCount] =
                                playerPools[8][poolIndices[8]];
                            found8 = 1;
                        }
                        poolIndices[8]++;
                        if (poolIndices[8] > 2) {
                            poolIndices[8] = 0;
                        }
                    }
                }
            }
            // The chosen opponent goes back to unit scale, undoing any earlier shrink, and is
            // posed again before it is counted.
            if (opponents[opponentCount].root != null) {
                opponents[opponentCount].root.setScale(1.0f, 1.0f, 1.0f);
                ActorLogic.setupPose(
                    opponents[opponentCount], true);
                // The opponent is appended at opponentCount, keeping opponents packed from index
                // 0.
                opponentCount++;
                return opponents[opponentCount - 1];
            }
            opponents[opponentCount] = null;
        }
        return null;
    }

    // Reset actor and optionally return to pool
    private void removePlayer(Actor actor, boolean returnPool) {
        // An isPlayer actor stands for the main player: the player field is reset and set to null.
        if (player != null && actor.isPlayer) {
            player.reset();
            player = null;
            return;
        }
        int i;
        for (i = 0; i < opponentCount && opponents[i] != actor;
            i++) {
            // search for actor to remove
        }
        if (i < opponentCount) {
            opponents[i].reset();
            // dispose is called only when returnPool is true.
            if (returnPool) {
                opponents[i].dispose();
            }

            // Later opponents shift down, keeping the array packed from index 0.
            while (i < opponentCount - 1) {
                opponents[i] = opponents[i + 1];
                i++;
            }

            // The old last slot is cleared after the shift, so no opponent is referenced twice.
            opponents[i] = null;
            opponentCount--;
        }
    }

    // Remove main player and release all actor pools
    public final void removeMainPlayer() {
        // removePlayer with the player resets it and sets player to null.
        removePlayer(player, true);
        // Dropping the pools makes createPlayerPools rebuild them on the next loadLevel.
        playerPools = null;
        System.gc();
    }

    // Remove all opponent actors from scene
    public final void clearOpponents() {
        // Each removePlayer call lowers opponentCount, which ends this loop.
        while (opponentCount > 0) {
            // Always index 0 is removed, since removePlayer moves later opponents down one place.
            if (opponents[0] != null) {
                removePlayer(opponents[0], true);
            }
        }
        System.gc();
    }
}
