/*
 * Drives one battle combatant's on-screen sprite: it loads the unit's image by type, places it for
 * various poses, and plays eight-step action animations with an optional overlay effect sprite.
 * startAction remaps a requested action per unit type into a row of animationFrames, resets the
 * step counter and loads an effect image for the effect code. advanceFrame must then be fed
 * elapsed time to step both sprites, returning to action 1 when a cycle ends unless the animation
 * is held. refreshSprites paints the result through GameContext.graphics, and the pose, action and
 * frame methods dereference sprite without a check, so it must be loaded first.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BattleUnit
{
    /**
     * Candidate sprite frames per state, read only by pickFrame: the row index is the unit's
     * current state, and pickFrame chooses one entry from that row, e.g. state 7 gives 2 or 3.
     */
    public static final int[][] frameTable = {
        {0}, {0}, {0,1}, {0}, {18,19}, {0}, {0}, {2,3}, {4,5}, {6,7}, {8,9}, {10,11}, {12,13}, {14,15}, {16,17}, {20,21,22}
    };
    /**
     * Length of one animation step; advanceFrame moves a step only once elapsed exceeds it, in the
     * same units as the delta passed there.
     */
    private int frameDuration = 150;
    /**
     * Time gathered since the last step; startAction resets it to 0 and each step subtracts
     * frameDuration so the remainder carries over.
     */
    private int elapsed;
    /**
     * Step 0 to 7 within the current animationFrames row; a value above 7 means the cycle has
     * ended, and a held animation keeps counting past 7 without changing the sprite frame.
     */
    private int frameIndex;
    /**
     * Sprite frame numbers indexed as [type][state][frameIndex], eight entries per row for the
     * eight steps of a cycle. startAction folds or forces state per type: types 0, 1 and 14 always
     * use row 1, and the types in its default branch and type 8 are folded to rows 0 to 7.
     */
    public final int[][][] animationFrames = {
        {
            {0,0,1,1,2,2,1,1},
            {0,0,1,1,2,2,1,1},
            {0,0,1,1,2,2,1,1}
        },
        {
            {0,0,1,1,2,2,1,1},
            {0,0,1,1,2,2,1,1},
            {0,0,1,1,2,2,1,1}
        },
        {
            {0,0,1,1,2,2,1,1},
            {0,0,1,1,2,2,1,1},
            {0,0,3,4,5,5,6,1},
            {0,0,1,1,7,7,1,1},
            {0,0,1,1,7,10,11,11},
            {0,0,1,1,2,2,1,1},
            {0,0,1,1,2,2,1,1},
            {0,0,3,4,5,5,6,1},
            {0,0,3,4,5,5,6,1},
            {0,0,3,4,5,5,6,1},
            {0,0,3,4,5,5,6,1},
            {0,11,12,13,12,11,1,1},
            {0,0,9,8,8,8,9,1},
            {0,0,12,13,13,12,1,1},
            {0,0,9,8,8,8,9,1},
            {0,0,1,1,2,2,1,1},
            {0,0,1,1,2,2,1,1},
            {},
            {},
            {0,0,1,1,7,10,11,11}
        },
        {
            {0,0,1,1,2,2,1,1},
            {0,0,1,1,2,2,1,1},
            {0,0,3,4,5,6,1,1},
            {0,0,1,1,7,8,7,1},
            {0,0,1,1,8,9,10,11},
            {0,0,1,1,2,2,1,1},
            {0,0,1,1,2,2,1,1},
            {0,0,3,4,4,5,1,1},
            {0,0,3,4,4,5,1,1},
            {0,0,3,4,4,5,1,1},
            {0,0,20,21,22,23,1,1},
            {0,12,13,14,13,12,1,1},
            {0,0,15,15,16,16,1,1},
            {0,17,18,18,19,2,1,1},
            {0,0,15,15,16,16,1,1}
        },
        {
            {0,0,1,1,2,2,1,1},
            {0,0,1,1,2,2,1,1},
            {0,3,4,5,6,2,2,1},
            {0,0,1,1,7,7,1,1},
            {0,0,1,1,7,8,9,9},
            {0,0,1,1,2,2,1,1},
            {0,0,1,1,2,2,1,1},
            {0,3,4,5,6,2,2,1}
        },
        {
            {0,0,1,1,2,2,1,1},
            {0,0,1,1,2,2,1,1},
            {0,3,4,5,5,6,0,1},
            {0,0,1,1,8,7,8,0},
            {0,1,2,1,8,9,10,11},
            {0,0,1,1,2,2,1,1},
            {0,0,1,1,2,2,1,1},
            {0,3,4,5,5,6,0,1}
        },
        {
            {0,0,1,1,0,0,1,1},
            {0,0,1,1,0,0,1,1},
            {0,0,2,3,4,5,1,1},
            {0,0,1,1,6,7,6,1},
            {0,0,1,1,7,8,9,9},
            {0,0,1,1,0,0,1,1},
            {0,0,1,1,0,0,1,1},
            {10,10,11,11,11,10,1,1}
        },
        {
            {0,1,2,1,0,1,2,1},
            {0,1,2,1,0,1,2,1},
            {0,3,4,5,5,6,0,1},
            {0,1,2,1,8,7,8,0},
            {0,1,2,1,8,9,10,11},
            {0,1,2,1,0,1,2,1},
            {0,1,2,1,0,1,2,1},
            {0,1,2,1,0,1,2,1}
        },
        {
            {0,1,2,1,0,1,2,1},
            {0,1,2,1,0,1,2,1},
            {0,3,4,5,6,2,2,1},
            {0,1,2,1,8,7,8,0},
            {0,1,2,1,7,9,10,11},
            {0,1,2,1,0,1,2,1},
            {0,1,2,1,0,1,2,1},
            {0,3,4,5,5,6,0,1}
        },
        {
            {0,1,2,1,0,1,2,1},
            {0,1,2,1,0,1,2,1},
            {0,3,4,5,6,2,2,1},
            {0,1,2,1,8,7,8,0},
            {0,0,1,1,8,9,10,11},
            {0,0,1,1,2,2,1,1},
            {0,0,1,1,2,2,1,1},
            {0,3,4,5,6,2,2,1}
        },
        {
            {0,0,1,1,2,2,1,1},
            {0,1,2,1,0,1,2,1},
            {0,3,4,5,6,2,2,1},
            {0,1,2,1,8,7,8,0},
            {0,1,2,1,8,9,9,9},
            {0,1,2,1,0,1,2,1},
            {0,1,2,1,0,1,2,1},
            {0,3,4,5,5,6,0,1}
        },
        {
            {0,0,1,1,2,2,1,1},
            {0,0,1,1,2,2,1,1},
            {0,3,4,5,5,6,0,1},
            {0,0,1,1,8,7,8,0},
            {0,1,2,1,8,9,10,11},
            {0,0,1,1,2,2,1,1},
            {0,0,1,1,2,2,1,1},
            {0,3,4,5,5,6,0,1}
        },
        {
            {0,0,1,1,2,2,1,1},
            {0,0,1,1,2,2,1,1},
            {0,3,4,5,6,2,2,1},
            {0,0,1,1,8,7,8,0},
            {0,1,2,1,7,9,10,11},
            {0,0,1,1,2,2,1,1},
            {0,0,1,1,2,2,1,1},
            {0,3,4,5,6,2,2,1}
        },
        {
            {0,0,1,1,2,2,1,1},
            {0,0,1,1,2,2,1,1},
            {0,0,3,4,5,6,1,1},
            {0,0,1,1,8,7,8,0},
            {0,1,2,1,7,10,11,11},
            {0,0,1,1,2,2,1,1},
            {0,0,1,1,2,2,1,1},
            {0,0,12,13,14,14,14,15}
        },
        {
            {0,0,1,1,2,2,1,1},
            {0,0,1,1,2,2,1,1},
            {0,0,1,1,2,2,1,1}
        },
        {
            {0,1,2,1,0,1,2,1},
            {0,0,1,1,2,2,1,1},
            {0,3,4,5,6,7,6,0},
            {0,1,2,1,8,9,8,0},
            {0,1,2,1,10,11,12,12},
            {0,1,2,1,0,1,2,1},
            {0,1,2,1,0,1,2,1},
            {0,3,4,5,6,7,6,0},
            {0,3,4,5,6,7,6,0},
            {0,3,4,5,6,7,6,0},
            {0,1,2,24,25,26,27,0},
            {0,13,14,15,15,14,13,0},
            {0,16,17,17,18,18,19,1},
            {0,20,21,21,22,22,23,1},
            {0,16,17,17,18,18,19,1},
            {0,1,2,1,0,1,2,1},
            {0,1,2,1,0,1,2,1},
            {0,1,2,1,0,1,2,1},
            {0,1,2,1,0,1,2,1}
        },
        {
            {0,1,2,1,0,1,2,1},
            {0,1,2,1,0,1,2,1},
            {0,3,4,5,6,7,6,0},
            {0,1,2,1,8,9,8,0},
            {0,1,2,1,10,11,12,12},
            {0,1,2,1,0,1,2,1},
            {0,1,2,1,0,1,2,1},
            {0,3,4,5,6,7,6,0},
            {0,3,4,5,6,7,6,0},
            {0,3,4,5,6,7,6,0},
            {0,1,2,24,25,26,27,0},
            {0,13,14,15,15,14,13,0},
            {0,16,17,17,18,18,19,1},
            {0,20,21,21,22,22,23,1},
            {0,16,17,17,18,18,19,1},
            {0,1,2,1,0,1,2,1},
            {0,1,2,1,0,1,2,1},
            {0,1,2,1,0,1,2,1},
            {0,1,2,1,0,1,2,1}
        },
        {
            {0,1,2,1,0,1,2,1},
            {0,1,2,1,0,1,2,1},
            {0,3,4,5,6,7,6,0},
            {0,1,2,1,8,9,8,0},
            {0,1,2,1,10,11,12,12},
            {0,1,2,1,0,1,2,1},
            {0,1,2,1,0,1,2,1},
            {0,3,4,5,6,7,6,0},
            {0,3,4,5,6,7,6,0},
            {0,3,4,5,6,7,6,0},
            {0,1,2,24,25,26,27,0},
            {0,13,14,15,15,14,13,0},
            {0,16,17,17,18,18,19,1},
            {0,20,21,21,22,22,23,1},
            {0,16,17,17,18,18,19,1},
            {0,1,2,1,0,1,2,1},
            {0,1,2,1,0,1,2,1},
            {0,1,2,1,0,1,2,1},
            {0,1,2,1,0,1,2,1}
        },
        {
            {0,1,2,1,0,1,2,1},
            {0,1,2,1,0,1,2,1},
            {0,3,4,5,6,7,6,0},
            {0,1,2,1,8,9,8,0},
            {0,1,2,1,10,11,12,12},
            {0,1,2,1,0,1,2,1},
            {0,1,2,1,0,1,2,1},
            {0,3,4,5,6,7,6,0},
            {0,3,4,5,6,7,6,0},
            {0,3,4,5,6,7,6,0},
            {0,1,2,24,25,26,27,0},
            {0,13,14,15,15,14,13,0},
            {0,16,17,17,18,18,19,1},
            {0,20,21,21,22,22,23,1},
            {0,16,17,17,18,18,19,1},
            {0,1,2,1,0,1,2,1},
            {0,1,2,1,0,1,2,1},
            {0,1,2,1,0,1,2,1},
            {0,1,2,1,0,1,2,1}
        },
        {
            {0,1,2,1,0,1,2,1},
            {0,1,2,1,0,1,2,1},
            {0,3,4,5,6,7,6,0},
            {0,1,2,1,8,9,8,0},
            {0,1,2,1,10,11,12,12},
            {0,1,2,1,0,1,2,1},
            {0,1,2,1,0,1,2,1},
            {0,3,4,5,6,7,6,0},
            {0,3,4,5,6,7,6,0},
            {0,3,4,5,6,7,6,0},
            {0,1,2,24,25,26,27,0},
            {0,13,14,15,15,14,13,0},
            {0,16,17,17,18,18,19,1},
            {0,20,21,21,22,22,23,1},
            {0,16,17,17,18,18,19,1},
            {0,1,2,1,0,1,2,1},
            {0,1,2,1,0,1,2,1},
            {0,1,2,1,0,1,2,1},
            {0,1,2,1,0,1,2,1}
        },
        {
            {0,1,2,1,0,1,2,1},
            {0,1,2,1,0,1,2,1},
            {0,3,4,5,6,7,6,0},
            {0,1,2,1,8,9,8,0},
            {0,1,2,1,10,11,12,12},
            {0,1,2,1,0,1,2,1},
            {0,1,2,1,0,1,2,1},
            {0,3,4,5,6,7,6,0},
            {0,3,4,5,6,7,6,0},
            {0,3,4,5,6,7,6,0},
            {0,1,2,24,25,26,27,0},
            {0,13,14,15,15,14,13,0},
            {0,16,17,17,18,18,19,1},
            {0,20,21,21,22,22,23,1},
            {0,16,17,17,18,18,19,1},
            {0,1,2,1,0,1,2,1},
            {0,1,2,1,0,1,2,1},
            {0,1,2,1,0,1,2,1},
            {0,1,2,1,0,1,2,1}
        }
    };
    /**
     * Unit type, 0 to 20 as far as these tables go; it selects the image, the animationFrames
     * block and the BattleData rows, and 15 to 20 count as hero types.
     */
    public int type;
    public FrameSprite sprite;
    /**
     * Overlay drawn over the unit for an action effect or stone skin; null when no effect is
     * showing.
     */
    public FrameSprite effectSprite;
    /**
     * Effect code last passed to startAction, kept even when no image exists for it;
     * refreshSpecialEffect checks it.
     */
    private int effectId;
    /**
     * Set by setFacing; picks which pair of BattleData.effectAnchors columns places a new effect
     * sprite.
     */
    private boolean mirrored;
    /**
     * True from startAction until the eight-step cycle ends in advanceFrame.
     */
    public boolean animating;
    /**
     * When true, advanceFrame does not go back to action 1 after step 7, so the sprite stays on
     * its last frame; startAction sets it for actions 4, 6, 19 and 22 under the conditions noted
     * there, and this class never sets it back to false.
     */
    private boolean holdAnimation;
    /**
     * Row of animationFrames for this unit, and also the row of frameTable read by pickFrame.
     */
    private int state;
    /**
     * While true, the effect sprite loops instead of being dropped, and startAction with no effect
     * keeps it.
     */
    public boolean stoneSkinActive;

    /**
     * Stores the type and loads its image through loadSprite.
     */
    public BattleUnit(int slot, int type, int variant) {
        this.type = type;
        loadSprite();
        stoneSkinActive = false;
    }

    /**
     * Maps the type to an image name and wraps the image in a FrameSprite that takes the type as
     * its second argument. Types 15 to 20, and any type outside 0 to 20, use the hero image. Any
     * exception is printed and caught, leaving sprite as it was; clearing stoneSkinActive means a
     * reload also ends stone-skin looping.
     */
    public final void loadSprite() {
        stoneSkinActive = false;
        Image image = null;

        try {
            String name = "hero";
            switch(type) {
            case 0:
                name = "mentor";
                break;
            case 1:
                name = "amazone";
                break;
            case 2:
                name = "balrazhul";
                break;
            case 3:
                name = "mercenary";
                break;
            case 4:
                name = "golem";
                break;
            case 5:
                name = "skeleton";
                break;
            case 6:
                name = "dragon";
                break;
            case 7:
                name = "orc";
                break;
            case 8:
                name = "bats";
                break;
            case 9:
                name = "fire";
                break;
            case 10:
                name = "bear";
                break;
            case 11:
                name = "wolf";
                break;
            case 12:
                name = "demon";
                break;
            case 13:
                name = "orc_shaman";
                break;
            case 14:
                name = "barbarian";
                break;
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                name = "hero";
            }

            // Images come from one fixed folder, e.g. type 6 loads /data/2d/R176x220/dragon.png.
            image = ImageLoader.load("/data/2d/R176x220/" + name + ".png");
            this.sprite = new FrameSprite(image, type);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Places the sprite for one of four poses; pose 1 also mirrors it and pose 2 defers to
     * setFacing(1). Other values change nothing.
     */
    public final void setPoseOffset(int pose) {
        switch(pose) {
        case 0:
            sprite.setPosition(-20, 105);
            break;
        case 1:
            sprite.setPosition(70, 100);
            sprite.setFlipMode(Sprite.TRANS_MIRROR);
            break;
        case 2:
            setFacing(1);
            break;
        case 3:
            sprite.setPosition(95, 115);
        }

    }

    /**
     * Defending puts the sprite at a fixed mirrored spot; otherwise it returns to the type's
     * anchor through setFacing(1).
     */
    public final void setDefending(boolean defending) {
        if (defending) {
            sprite.setPosition(0, 85);
            sprite.setFlipMode(Sprite.TRANS_MIRROR);
        } else {
            setFacing(1);
        }

    }

    /**
     * The x is relative to FrameSprite.centerOffsetX, so the final position depends on that shared
     * value; moveToFront works the same way.
     */
    public final void moveToBack() {
        sprite.setPosition(175 + FrameSprite.centerOffsetX, 107);
    }

    /**
     * Fixed stance positions; this setter never changes flip mode or the mirrored flag.
     */
    public final void setStance(int stance) {
        switch(stance) {
        case 0:
            sprite.setPosition(-30, 120);
            break;
        case 1:
            sprite.setPosition(130, 120);
            break;
        case 2:
            sprite.setPosition(60, 120);
            break;
        case 3:
            sprite.setPosition(88, 107);
        }

    }

    /**
     * Cast poses 0 and 2 mirror the sprite and pose 1 only moves it; flip mode is not set back
     * here, so a mirror set earlier stays.
     */
    public final void setCastPose(int pose) {
        switch(pose) {
        case 0:
            sprite.setFlipMode(Sprite.TRANS_MIRROR);
            sprite.setPosition(125 + FrameSprite.centerOffsetX, 120);
            break;
        case 1:
            sprite.setPosition(85, 115);
            break;
        case 2:
            sprite.setFlipMode(Sprite.TRANS_MIRROR);
            sprite.setPosition(0, 92);
        }

    }

    /**
     * Hit poses; only pose 2 mirrors, and pose 3 offsets x by FrameSprite.centerOffsetX.
     */
    public final void setHitPose(int pose) {
        switch(pose) {
        case 0:
            sprite.setPosition(36, 67);
            break;
        case 1:
            sprite.setPosition(-30, 120);
            break;
        case 2:
            sprite.setPosition(55, 107);
            sprite.setFlipMode(Sprite.TRANS_MIRROR);
            break;
        case 3:
            sprite.setPosition(140 + FrameSprite.centerOffsetX, 115);
        }

    }

    public final void moveToFront() {
        sprite.setPosition(170 + FrameSprite.centerOffsetX, 145);
    }

    /**
     * Pose 0 returns to the type's anchor, pose 1 mirrors and moves left, and pose 2 only moves.
     */
    public final void setSpecialPose(int pose) {
        switch(pose) {
        case 0:
            setFacing(1);
            break;
        case 1:
            sprite.setFlipMode(Sprite.TRANS_MIRROR);
            sprite.setPosition(-10, 102);
            break;
        case 2:
            sprite.setPosition(90, 165);
        }

    }

    /**
     * Mirrors the sprite and places it at x 122 plus the shared centre offset.
     */
    public final void placeCenter() {
        sprite.setFlipMode(Sprite.TRANS_MIRROR);
        sprite.setPosition(122 + FrameSprite.centerOffsetX, 120);
    }

    /**
     * Turns on stone skin: loads its overlay with sprite kind 31, the same kind startAction builds
     * from effect index 10 plus 21, and places it by whether the unit is a hero. With
     * stoneSkinActive set, advanceFrame loops this overlay and startAction with no effect leaves
     * it in place.
     */
    public final void addStoneSkin() {
        stoneSkinActive = true;
        Image image = ImageLoader.load("/data/2d/R176x220/fx/" + "fx_stone_skin.png");
        effectSprite = new FrameSprite(image, 31);
        if (isHeroType(type)) {
            effectSprite.setPosition(14, 130);
        } else {
            effectSprite.setPosition(40, 107);
        }

        effectSprite.frame = 0;
    }

    /**
     * Ends stone skin, drops the overlay and restarts idle action 1 with no effect, the same
     * action advanceFrame returns to after a cycle.
     */
    public final void resetEffect() {
        stoneSkinActive = false;
        effectSprite = null;
        startAction(1, -1);
    }

    /**
     * Starts an action animation: remaps special codes and per-type actions, picks the
     * animationFrames row in state, resets timing and frame to 0, and loads an overlay for the
     * effect code, where -1 means none. For types in the type 8 and default branches, action 5
     * returns at once and leaves the current animation untouched.
     */
    public final void startAction(int action, int effect) {
        // Actions 23 and 20 are aliases: both play action 16 with a fixed effect, 238 (eyes glow)
        // or 225 (warcry), replacing whatever effect was passed.
        if (action == 23) {
            effect = 238;
            action = 16;
        }

        if (action == 20) {
            effect = 225;
            action = 16;
        }

        // Heroes play action 5 with no overlay.
        if (action == 5 && isHeroType(type)) {
            effect = -1;
        }

        // Checked before the type remap below, so the hold from 22 is set even for types that turn
        // 22 into 7 or 2.
        if (action == 22) {
            holdAnimation = true;
        }

        // Types 1, 2, 3, 14 and 15 to 20 keep the action as given; other types have fewer rows and
        // are folded into range below.
        switch(type) {
        case 1:
        case 2:
        case 3:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
            break;
        // Type 8 ignores action 5, plays 6 as 1 and any action 7 or above as 2, e.g. 16 becomes 2.
        case 8:
            if (action == 5) {
                return;
            }

            if (action == 6) {
                action = 1;
            } else if (action >= 7) {
                action = 2;
            }
            break;
        // All other types ignore action 5, play 6 as 1 and clamp anything above 7 to 7, e.g. 16
        // becomes 7; actions below 5, and 7 itself, pass through.
        default:
            if (action == 5) {
                return;
            }

            if (action == 6) {
                action = 1;
            } else if (action > 7) {
                action = 7;
            }
        }

        // Type 12 goes through the default branch, so its clamped 7 becomes 2 here, e.g. 16 to 7
        // to 2.
        if (type == 12 && action == 7) {
            action = 2;
        }

        state = action;
        animating = true;
        // Uses the remapped action, so a 6 that was turned into 1 above does not hold.
        if (action == 4 || action == 6) {
            holdAnimation = true;
        }

        elapsed = 0;
        // Types 0, 1 and 14 always animate row 1 whatever the action; the remapped action still
        // decides holding.
        if (type == 0 || type == 14 || type == 1) {
            state = 1;
        }

        // Type 7 shows row 1 for action 7, which is where every larger action was clamped.
        if (type == 7 && action >= 7) {
            state = 1;
        }

        // Only types that keep their action can still have 19 here, since the other branches fold
        // it to 7 or 2.
        if (action == 19) {
            holdAnimation = true;
        }

        // Sets frame 0 directly rather than the row's first entry; the row takes over from step 1,
        // after the first frameDuration passes.
        sprite.frame = 0;
        frameIndex = 0;
        // Stored even when no overlay results, so refreshSpecialEffect sees the latest code.
        effectId = effect;
        if (effect != -1) {
            // effects 201-203 are only shown on hero units
            if (!isHeroType(type) && effect >= 201 && effect <= 203) {
                effectSprite = null;
            } else {
                // Any previous overlay, including stone skin, is dropped before the new effect
                // image loads.
                effectSprite = null;
                String fxDir = "/data/2d/R176x220/fx/";
                String effectPath = "";
                int effectIndex = 0;
                // Codes mostly come in pairs such as 213 and 313 that share an image; effectIndex
                // picks the BattleData.effectAnchors row and, plus 21, the FrameSprite kind, e.g.
                // 213 gives index 5 and kind 26. Codes with no case, or listed with default, leave
                // effectPath empty and get no overlay.
                switch(effect) {
                case 200:
                case 300:
                    effectPath = fxDir + "fx_combo_attack.png";
                    effectIndex = 0;
                    break;
                case 201:
                case 301:
                    effectPath = fxDir + "fx_combo_attack.png";
                    effectIndex = 1;
                    break;
                case 202:
                case 302:
                    effectPath = fxDir + "fx_fierce_attack.png";
                    effectIndex = 2;
                    break;
                case 203:
                case 303:
                    effectPath = fxDir + "fx_heavy_attack.png";
                    effectIndex = 3;
                    break;
                case 204:
                case 237:
                case 304:
                    effectPath = fxDir + "fx_hit.png";
                    effectIndex = 13;
                    break;
                case 207:
                case 307:
                    effectPath = fxDir + "fx_projectile_magic.png";
                    effectIndex = 9;
                    break;
                case 208:
                case 210:
                case 218:
                case 220:
                case 224:
                case 310:
                case 318:
                case 320:
                case 321:
                    effectPath = fxDir + "fx_stone_skin.png";
                    effectIndex = 10;
                    break;
                case 209:
                case 211:
                case 212:
                case 219:
                case 226:
                case 227:
                case 228:
                case 229:
                case 230:
                case 231:
                case 232:
                case 233:
                case 234:
                case 239:
                case 240:
                case 241:
                case 242:
                case 243:
                case 244:
                case 245:
                case 246:
                case 247:
                case 248:
                case 249:
                case 250:
                case 251:
                case 252:
                case 253:
                case 254:
                case 255:
                case 256:
                case 257:
                case 258:
                case 259:
                case 260:
                case 261:
                case 262:
                case 263:
                case 264:
                case 265:
                case 266:
                case 267:
                case 268:
                case 269:
                case 270:
                case 271:
                case 272:
                case 273:
                case 274:
                case 275:
                case 276:
                case 277:
                case 278:
                case 279:
                case 280:
                case 281:
                case 282:
                case 283:
                case 284:
                case 285:
                case 286:
                case 287:
                case 288:
                case 289:
                case 290:
                case 291:
                case 292:
                case 293:
                case 294:
                case 295:
                case 296:
                case 297:
                case 298:
                case 299:
                case 305:
                case 306:
                case 308:
                case 309:
                case 311:
                case 312:
                case 319:
                case 326:
                case 327:
                case 328:
                case 329:
                case 330:
                case 331:
                case 332:
                case 333:
                case 334:
                case 335:
                case 336:
                case 337:
                default:
                    break;
                case 213:
                case 313:
                    effectPath = fxDir + "fx_magix_helix.png";
                    effectIndex = 5;
                    break;
                case 214:
                case 217:
                case 221:
                case 225:
                case 314:
                case 317:
                case 324:
                case 325:
                    effectPath = fxDir + "fx_warcry.png";
                    effectIndex = 4;
                    break;
                case 215:
                case 216:
                case 315:
                case 316:
                    effectPath = fxDir + "fx_boiling_blood.png";
                    effectIndex = 8;
                    break;
                case 222:
                case 322:
                    effectPath = fxDir + "fx_lethargy.png";
                    effectIndex = 6;
                    break;
                case 223:
                case 323:
                    effectPath = fxDir + "fx_paralysis.png";
                    effectIndex = 7;
                    break;
                case 235:
                    effectPath = fxDir + "fx_dragon_attack.png";
                    effectIndex = 11;
                    break;
                case 236:
                    effectPath = fxDir + "fx_orc_shaman_magic.png";
                    effectIndex = 12;
                    break;
                case 238:
                case 338:
                    effectPath = fxDir + "fx_eyes_glow.png";
                    effectIndex = 14;
                }

                Image effectImage = null;
                // effectPath still refers to the same empty literal when no case matched, and
                // string literals are interned, so this identity test detects that case.
                if (effectPath == "") {
                    effectSprite = null;
                } else {
                    effectImage = ImageLoader.load(effectPath);
                    // A failed load returns here with no overlay; state and frame counters are
                    // already reset.
                    if (effectImage == null) {
                        effectSprite = null;
                        return;
                    }
                    effectSprite = new FrameSprite(effectImage, effectIndex + 21);
                    // Columns 0 and 1 are the anchor for an unmirrored unit, and 2 and 3 for a
                    // mirrored one, as set by setFacing.
                    if (!mirrored) {
                        effectSprite.setPosition(BattleData.effectAnchors[effectIndex][0], BattleData.effectAnchors[effectIndex][1]);
                    } else {
                        effectSprite.setPosition(BattleData.effectAnchors[effectIndex][2], BattleData.effectAnchors[effectIndex][3]);
                    }

                    effectSprite.frame = 0;
                }
            }
        } else {
            // With no effect, stone skin survives the action change; any other overlay is dropped.
            if (!stoneSkinActive) {
                effectSprite = null;
            }

        }
    }

    /**
     * Adds delta to elapsed and moves at most one step per call once elapsed exceeds
     * frameDuration, carrying the rest: with 150, two calls of 100 give elapsed 200, one step, and
     * 50 left. The overlay advances only on these same steps.
     */
    public final void advanceFrame(int delta) {
        elapsed += delta;
        if (elapsed > frameDuration) {
            ++frameIndex;
            elapsed -= frameDuration;
            // After step 7 the cycle is over: unless held, startAction(1, -1) restarts idle action
            // 1, then animating is cleared, so the idle loop runs with animating false.
            if (frameIndex > 7) {
                if (!holdAnimation) {
                    startAction(1, -1);
                }

                animating = false;
            } else {
                // Steps 1 to 7 show the frame listed for this type and state.
                sprite.frame = animationFrames[type][state][frameIndex];
            }

            if (effectSprite != null) {
                // The overlay runs frames 0 to 7; past frame 7 it wraps to 0 under stone skin, and
                // otherwise it is removed.
                if (effectSprite.frame + 1 > 7) {
                    if (stoneSkinActive) {
                        effectSprite.frame = 0;
                    } else {
                        effectSprite = null;
                    }
                } else {
                    ++effectSprite.frame;
                }
            }

        }
    }

    /**
     * True exactly for types 15 to 20, the types that load the hero image.
     */
    private static boolean isHeroType(int unitType) {
        if (unitType != 15 && unitType != 17 && unitType != 19 && unitType != 16 && unitType != 18 && unitType != 20) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Paints the unit, then its overlay, so the effect appears on top; each is skipped when null.
     */
    public final void refreshSprites() {
        if (sprite != null) {
            sprite.paint(GameContext.graphics);
        }

        if (effectSprite != null) {
            effectSprite.paint(GameContext.graphics);
        }

    }

    /**
     * Paints only the overlay, not the unit, and only for codes 215, 216, 222, 223, 235, 236 and
     * the 3xx pairs 315, 316, 322 and 323: the dragon attack, orc shaman magic, boiling blood,
     * lethargy and paralysis images.
     */
    public final void refreshSpecialEffect() {
        if (effectId == 235 || effectId == 222 || effectId == 322 || effectId == 236 || effectId == 216 || effectId == 316 || effectId == 215 || effectId == 315 || effectId == 223 || effectId == 323) {
            if (effectSprite != null) {
                effectSprite.paint(GameContext.graphics);
            }
        }

    }

    /**
     * Sprite x shifted by a per-type offset from BattleData.offsets[type][0][1].
     */
    public final int getX() {
        return sprite.x + BattleData.offsets[type][0][1];
    }

    /**
     * facing 1 marks the unit mirrored and places it at its BattleData.anchors point as given. Any
     * other value clears mirrored and, for types below 15, reflects the anchor x across 176, e.g.
     * anchor x 40 becomes 136; hero types use the anchor unchanged either way. Flip mode is not
     * changed here.
     */
    public final void setFacing(int facing) {
        if (facing == 1) {
            mirrored = true;
        } else {
            mirrored = false;
            if (type < 15) {
                sprite.setPosition(176 - BattleData.anchors[type][0], BattleData.anchors[type][1]);
                return;
            }
        }

        sprite.setPosition(BattleData.anchors[type][0], BattleData.anchors[type][1]);
    }

    /**
     * Drops both sprites; afterwards only refreshSprites and refreshSpecialEffect, which check for
     * null, work without reloading.
     */
    public final void release() {
        sprite = null;
        effectSprite = null;
    }

    /**
     * Picks a frame number from frameTable for the current state. State 14 is fixed: steps 8 to 11
     * give 16 and any other step gives 17. Other states take a random entry from
     * GameContext.random; a pick of 19 becomes 18 when GameContext.player.seed is even, so for
     * state 4 an even seed always yields 18.
     */
    public final int pickFrame(int step) {
        if (state == 14) {
            return step < 8 || step > 11 ? frameTable[state][1] : frameTable[state][0];
        } else {
            int frame = frameTable[state][GameContext.random.nextInt(frameTable[state].length)];
            if (frame == 19 && GameContext.player.seed % 2 == 0) {
                frame = 18;
            }

            return frame;
        }
    }
}
