/*
 * Holds the scene-graph nodes and the mutable gameplay state for one unit, either the player or an
 * opponent. The constructor loads or copies a model, finds its child groups by the ids in
 * SpriteTable.nodeIds, and attaches an alpha-blended Sprite3D whose crop rectangle selects a 64x32
 * frame. Per-tick helpers step the sprite animation, project cameraPos to screen or edge-arrow
 * coordinates, and keep a five-point rising trail and a five-slot timed item list. Non-player
 * actors also get a 100-slot ring buffer of ints. dispose and reset both detach root from
 * GameWorld.
 */
package unnamed;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Sprite3D;

public final class Actor {
    public Group root;
    public Group bodyGroup;
    public Group frontGroup;
    public Group backGroup;
    public Group shadowGroup;
    public Group headGroup;
    public Group tailGroup;
    public Sprite3D sprite;         // billboard sprite added under bodyGroup (set in constructor)

    // ---- sprite animation state ----
    public volatile int animState;    // current animation frame index 0-4
    public volatile int animFrame;    // ticks already spent on the current frame
    public AnimatedModel hitZone;
    public volatile int animOffset;
    public volatile int phaseTimer;
    public volatile int phase;
    public volatile int shiftLevel;
    public volatile int chargeLevel;
    public volatile int maxCharge;
    public volatile int turnSteps;
    public volatile int barWidth;
    public volatile int barHeight;
    public volatile int screenX;  // computed actor x in screen space
    public volatile int screenY;  // computed actor y in screen space
    public volatile int arrowX;
    public volatile int arrowY;
    public volatile int arrowDir;
    public volatile int trailCount;
    public volatile int fadeTimer;
    public volatile int missCount;
    public volatile int hitCount;
    /**
     * Only the first trailCount rows are valid, with the newest point last.
     */
    public volatile int[][] trail = {
        {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}
    };  // trail points {x, y, value}
    public volatile float scale = 1.0F;
    public volatile float heading;
    public volatile float flipAngle;
    public volatile float baseTurnSpeed = 0.225F;
    public volatile float turnSpeed;
    public volatile float depthZ;
    public volatile float baseDepth;
    public volatile float startDepth;
    public volatile float headRadius = 0.33F;
    public volatile float bodyRadius = 0.37F;

    public volatile float[] position = {0.0F, 0.0F, 0.0F};
    public volatile float[] cameraPos = {0.0F, 0.0F, 0.0F};
    public volatile float[] tempVector = {0.0F, 0.0F, 0.0F};
    public volatile float[] headPos = {0.0F, 0.0F, 0.0F};
    public volatile float[] bodyPos = {0.0F, 0.0F, 0.0F};
    public volatile float[] targetPoint = {0.0F, 0.0F, 0.0F};

    public volatile boolean isPlayer;   // true = loaded as the player unit
    public volatile boolean attacking;
    public volatile boolean strikePlanned;

    public volatile boolean flipping;
    public volatile boolean flipped;
    public volatile boolean turnRight;
    public volatile boolean shiftUp;
    public volatile boolean deathHandled;

    public volatile boolean dirty;
    public volatile boolean dead;
    public volatile boolean reproject = true;
    public volatile boolean onScreen;
    public volatile boolean animating;
    public volatile boolean bounced;

    public volatile Actor hitTarget;
    public volatile Actor lastAttacker;

    public volatile Arrow bonus;
    public volatile String deathLines;

    public volatile int itemCount;              // number of active items
    public volatile int[] itemIds = {0, 0, 0, 0, 0};               // active item types
    public volatile long[] itemExpiry = {0L, 0L, 0L, 0L, 0L};   // absolute expiry time per item
    /**
     * Ring buffer used by pushHistory and pollHistory; it is allocated only for non-player actors,
     * so the history methods need a non-player actor.
     */
    private int[] history;
    private int readIndex;
    private int writeIndex;
    public volatile int rounds;
    public volatile float strength = 1.0F, headScale = 1.0F, moveSpeed = 1.0F;
    public volatile float bodyReach = 1.0F;

    public volatile float headReach = 1.0F;
    public volatile float attackSpeed = 1.0F;
    public volatile boolean canBounce;
    public volatile boolean skipsFirstHalf;
    public volatile boolean blocking;
    public volatile boolean chainsHalves;
    public volatile boolean randomized;

    /**
     * Cleared by both dispose and reset.
     */
    public boolean inUse = false;

    public volatile boolean followsPlayer = true;   // cleared for opponents in battle mode
    public volatile int score;                      // bonuses taken
    public volatile int kills;                      // kills credited to the actor that dealt the blow

    // ============= CONSTRUCTOR =============
    public Actor(int unitType, boolean isPlayer) {
        this.isPlayer = isPlayer;

        if (isPlayer) {
            root = GameWorld.instance.loadModel("/unit0" + unitType + ".m3g", isPlayer);
        } else {
            root = GameWorld.instance.getUnitCopy(unitType, null);
        }

        // Without a model, every group and the sprite stay null, so setRenderState and
        // updateAnimation cannot be used on this actor.
        if (root == null) return;

        headGroup = (Group) root.find(SpriteTable.nodeIds[1]);

        bodyGroup = (Group) root.find(SpriteTable.nodeIds[0]);

        // add a Sprite3D child under the body group; its frame is picked via setCrop
        sprite = new Sprite3D(false, GameWorld.instance.splashFrames[0], new Appearance());
        // A zero-size crop draws nothing until updateAnimation picks a frame.
        sprite.setCrop(0, 0, 0, 0);
        bodyGroup.addChild(sprite);

        // set alpha-blended compositing on the sprite's appearance
        Appearance spriteApp = sprite.getAppearance();
        CompositingMode spriteCM = new CompositingMode();
        spriteCM.setBlending(CompositingMode.ALPHA);
        spriteApp.setCompositingMode(spriteCM);

        frontGroup = (Group) root.find(SpriteTable.nodeIds[2]);
        backGroup = (Group) root.find(SpriteTable.nodeIds[3]);
        shadowGroup = (Group) root.find(SpriteTable.nodeIds[4]);
        tailGroup = (Group) root.find(SpriteTable.nodeIds[5]);

        if (!isPlayer) {
            setRenderState(0);  // hide all
            this.history = new int[100];
        } else {
            setRenderState(1);  // player: show front only
        }
    }

    // ============= HELPERS =============

    public final void updateAnimation() {
        if (!animating) return;
        // Each of states 0-3 shows its frame on one call and advances on the next, so a run from
        // state 0 takes nine calls. Frames show on calls 1, 3, 5 and 7 as the four 64x32 quadrants
        // of the top-left 128x64 region. Call 9 reaches state 4, which blanks the sprite and
        // stops.
        switch (animState) {
            case 0:
                if (animFrame == 0) { sprite.setCrop(0,  0, 64, 32); animFrame++; return; }
                animState++; animFrame = 0; return;
            case 1:
                if (animFrame == 0) { sprite.setCrop(64, 0, 64, 32); animFrame++; return; }
                animState++; animFrame = 0; return;
            case 2:
                if (animFrame == 0) { sprite.setCrop(0,  32, 64, 32); animFrame++; return; }
                animState++; animFrame = 0; return;
            case 3:
                if (animFrame == 0) { sprite.setCrop(64, 32, 64, 32); animFrame++; return; }
                animState++; animFrame = 0; return;
            case 4:
                sprite.setCrop(0, 0, 0, 0);
                animState = 0;
                animating = false;
        }
    }

    public final void computeCharge() {
        // Both values stay 0 when chargeLevel is zero or negative; a positive charge always gets a
        // 7-pixel-high bar.
        barWidth = 0;
        barHeight = 0;
        if (chargeLevel > 0) {
            // Integer division: a level of 10 gives 7 and a level of 5 gives 3; a level of 1 gives
            // 0, as 2 does, since drawRegion refuses a negative width.
            barWidth = Math.max(0, (chargeLevel * 8) / 10 - 1);
            barHeight = 7;
        }
    }

    public final void updateScreenPosition() {
        // Perspective projection of cameraPos, a camera-space point. The cast happens before the
        // halving shift, so x = 0 maps to screenWidth / 2.
        screenX = (int) (GameScreen.screenWidth *
                (1.0 - cameraPos[0] / (cameraPos[2] * GameWorld.instance.viewSlopeX))) >> 1;
        // The y term is added where x is subtracted, so the two axes flip in opposite senses. With
        // cameraPos[1] = 0 and a height of 200, screenY = 179 >> 1 = 89, then 69 after the next
        // line.
        screenY = (int) ((GameScreen.screenHeight - 21) *
                (1.0 + cameraPos[1] / (cameraPos[2] * GameWorld.instance.viewSlopeY))) >> 1;
        screenY -= 20;
    }

    public final void updateArrowDirection() {
        // First places the arrow on a side edge, using the slope y/|x|; if that y falls inside the
        // band (5, screenHeight - 36), the arrow points 2 for x > 0 and 3 otherwise. With y = 0
        // the result is (screenHeight - 30) >> 1, which lies inside the band for ordinary heights.
        arrowY = (int) (GameScreen.screenHeight - 30 - (GameScreen.screenWidth - 10) * cameraPos[1] / Math.abs(cameraPos[0])) >> 1;
        if (arrowY > 5 && arrowY < GameScreen.screenHeight - 36) {
            arrowDir = (cameraPos[0] > 0.0F) ? 2 : 3;
        } else {
            // Outside the band, the arrow goes on the top or bottom edge instead, pointing 0 for y
            // > 0 and 1 otherwise; arrowY keeps the out-of-band value.
            arrowX = (int) (GameScreen.screenWidth + (GameScreen.screenHeight - 40) * cameraPos[0] / Math.abs(cameraPos[1])) >> 1;
            arrowDir = (cameraPos[1] > 0.0F) ? 0 : 1;
        }
    }

    public final void addTrailPoint(float val) {
        // A zero value adds no point.
        if (val == 0.0F) return;
        // With five points held, the oldest at index 0 is shifted out and trailCount stays 5.
        if (trailCount > 4) {
            for (int i = 0; i < trailCount - 1; i++) {
                trail[i][0] = trail[i + 1][0];
                trail[i][1] = trail[i + 1][1];
                trail[i][2] = trail[i + 1][2];
            }
        } else {
            trailCount++;
        }
        // The cast comes before the division: a val of 10 gives 40 / 5 = 8, and a val of 1.2 gives
        // (int) 4.8 = 4, then 0.
        trail[trailCount - 1][2] = (int) (4.0F * val) / 5;
        trail[trailCount - 1][0] = screenX;
        // The point starts 8 pixels above the actor's screen position.
        trail[trailCount - 1][1] = screenY - 8;
    }

    public final void decayTrail() {
        // Each call raises every point 6 pixels. A point with y = 10 becomes 4 and then -2, so it
        // is removed on the second call.
        for (int i = 0; i < trailCount; i++) {
            trail[i][1] -= 6;
            if (trail[i][1] < 0) {
                for (int j = i; j < trailCount - 1; j++) {
                    trail[j][0] = trail[j + 1][0];
                    trail[j][1] = trail[j + 1][1];
                    trail[j][2] = trail[j + 1][2];
                }
                trailCount--;
                // After the shift, the next point sits at index i, so i is stepped back to examine
                // it.
                i--;
            }
        }
    }

    public final boolean pushHistory(int value) {
        // One slot is always left empty so that full and empty differ. At most 99 values fit; when
        // full, the value is dropped and false is returned.
        int next = writeIndex + 1;
        if (next >= 100) next -= 100;
        if (next == readIndex) return false;
        history[writeIndex] = value;
        writeIndex = next;
        return true;
    }

    public final int pollHistory() {
        // An empty buffer returns 0, which looks the same as a stored 0.
        if (readIndex == writeIndex) return 0;
        int val = history[readIndex];
        readIndex++;
        if (readIndex >= 100) readIndex -= 100;
        return val;
    }

    public final int peekHistory() {
        // Reads the value polled just before the latest one, wrapping: a readIndex of 1 reads
        // index 99. Emptiness is not checked.
        int idx = readIndex - 2;
        if (idx < 0) idx += 100;
        return history[idx];
    }

    public final void replaceLastInput(int dir) {
        // Overwrites the most recently polled slot, wrapping to 99 when readIndex is 0.
        if (readIndex > 0) {
            history[readIndex - 1] = dir;
        } else {
            history[99] = dir;
        }
    }

    public final void clearHistory() {
        // Drops all unread values by moving the write position onto the read position; the array
        // contents are left in place.
        writeIndex = readIndex;
    }

    public final boolean addItem(int itemType, long durationMs) {
        // In game mode 2, any type other than 5 only counts a miss and is still reported as added.
        // Type 5 counts a hit and is then stored as usual.
        if (GameScreen2.gameMode == 2 && itemType != 5) {
            missCount++;
            return true;
        }
        if (GameScreen2.gameMode == 2 && itemType == 5) {
            hitCount++;
        }
        int idx;
        // A type already held gets its expiry refreshed instead of taking a second slot.
        for (idx = 0; idx < itemCount; idx++) {
            if (itemIds[idx] == itemType) break;
        }
        if (idx < itemCount) {
            // Expiry is absolute: a levelTime of 12000 plus a duration of 5000 stores 17000.
            itemExpiry[idx] = durationMs + GameLoop.levelTime;
            return true;
        }
        // With all five slots taken, a new type is rejected with false.
        if (itemCount >= 5) return false;
        itemIds[itemCount] = itemType;
        itemExpiry[itemCount] = durationMs + GameLoop.levelTime;
        itemCount++;
        return true;
    }

    public final void removeItem(int idx) {
        // An index at or beyond itemCount is ignored. Later entries shift left in order, and the
        // old last slot keeps its stale values.
        if (idx < itemCount) {
            itemCount--;
            for (int i = idx; i < itemCount; i++) {
                itemIds[i] = itemIds[i + 1];
                itemExpiry[i] = itemExpiry[i + 1];
            }
        }
    }

    // 0 = hidden, 1 front, 2 back, 3 shadow-only
    public final void setRenderState(int state) {
        // Values other than 0-3 change nothing. headGroup and tailGroup are never touched here.
        switch (state) {
            case 1:
                frontGroup.setRenderingEnable(true);
                backGroup.setRenderingEnable(false);
                shadowGroup.setRenderingEnable(false);
                break;
            case 2:
                frontGroup.setRenderingEnable(false);
                backGroup.setRenderingEnable(true);
                shadowGroup.setRenderingEnable(false);
                break;
            case 3:
                frontGroup.setRenderingEnable(false);
                backGroup.setRenderingEnable(false);
                shadowGroup.setRenderingEnable(true);
                break;
            case 0:
                frontGroup.setRenderingEnable(false);
                backGroup.setRenderingEnable(false);
                shadowGroup.setRenderingEnable(false);
                break;
        }
    }

    public final void dispose() {
        GameWorld.instance.removeNode(root);
        inUse = false;
        root = null;
        headGroup = null;
        bodyGroup = null;
        hitTarget = null;
        bonus = null;
        history = null;
        sprite = null;
        deathLines = null;
    }

    public final void reset() {
        // Unlike dispose, reset keeps the node and sprite fields and leaves lastAttacker cleared.
        // A non-player actor gets a fresh empty history.
        GameWorld.instance.removeNode(root);
        inUse = false;
        deathLines = null;
        hitTarget = null;
        bonus = null;
        lastAttacker = null;
        if (!isPlayer) {
            history = new int[100];
            clearHistory();
        }
    }
}
