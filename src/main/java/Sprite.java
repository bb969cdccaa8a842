/**
 * Holds one on-screen actor's position, movement state and animation state, with `type` choosing
 * how `configure`, `advance` and `updateSprite` treat it. A caller configures a sprite, then each
 * tick calls `advance` to move it and `updateSprite` to draw it. Drawing goes through
 * `GameCanvas.actors`, indexed by `sequence`, which also supplies frame durations and counts.
 * Static `mode`, `specialMode` and `boundaryHit` are shared by every instance, so a type-13 sprite
 * that reaches an edge changes the direction of all type-13 sprites. `lastMode` tracks the
 * direction already animated, so the animation is only switched when the direction changes.
 */
public final class Sprite {

    public int x;
    public int y;
    /**
     * Grid point where a type-21 sprite last turned; the random turn check measures the distance
     * travelled from here.
     */
    public int lastX;
    public int lastY;
    /**
     * Non-zero enables movement for types 21 and 25; type 14 adds it to x each tick as a velocity.
     */
    public int moving;
    /**
     * Current direction: for type 21, 0 up, 1 down, 2 left, 3 right; for type 25, 0 left, 1 right.
     */
    public int step;
    public int speed;
    /**
     * Left patrol bound for type 25; for type 13 it stores the flag passed to configure.
     */
    public int offset;
    /**
     * Right patrol bound for type 25, which configure does not set.
     */
    public int maxX;
    public int type;

    private boolean active;

    public int extra;
    public boolean alive;
    private int sequence;
    public int animation;
    public int frame;
    private boolean finished;
    private int tickCounter;
    private boolean loops;

    /**
     * Starts at -1 so the first direction check always differs and forces an animation change.
     */
    private int lastMode;

    private boolean reversed;

    private boolean done;

    private static int mode;
    private static boolean specialMode = false;

    public static boolean boundaryHit = false;

    /**
     * Wrapped into roughly -64..64 by advance for type 13, and shifted by one per stepForward or
     * stepBack call.
     */
    private int phase;

    {
        active = true;
        loops = true;
        lastMode = -1;
        reversed = false;
        done = false;
        phase = 64;
    }

    /**
     * Resets position and defaults.
     */
    public final void reset() {
        x = 64;
        y = 80;
        type = 0;
        sequence = -1;
        animation = -1;
        active = true;
    }

    /**
     * Configures actor parameters based on type.
     */
    public final void configure(int newType, int startX, int startY, int arg, int flag) {
        // Movement fields are zeroed before dispatch, so a type-25 sprite needs speed, offset and
        // maxX set after this call. Types not handled below keep only these zeroed values.
        type = newType;
        offset = 0;
        speed = 0;
        step = 0;
        moving = 0;

        if (type == 1) {
            return;
        }
        if (type == 13) {
            if (flag == 1) {
                // Reversed is only ever set here and is never cleared, so a reused type-13 sprite
                // stays reversed.
                reversed = true;
            }
            offset = flag;
            boundaryHit = false;
            // Copying the current mode stops the first advance from re-selecting an animation that
            // is already chosen below. For any mode other than 0 or 1, the sequence is left
            // unchanged.
            lastMode = mode;
            if (mode == 0) {
                if (reversed) {
                    setAnimationSequence(54, 5);
                } else {
                    setAnimationSequence(54, 0);
                }
            } else if (mode == 1) {
                if (reversed) {
                    setAnimationSequence(54, 6);
                } else {
                    setAnimationSequence(54, 1);
                }
            }
            setPosition(startX, startY);
            return;
        }
        if (type == 7) {
            setPosition(startX, startY);
            setAnimationSequence(52, 0);
            return;
        }
        // Type 21 gets neither a position nor a sequence here; the caller must place it on the
        // 7-pixel grid.
        if (type == 21) {
            moving = 1;
            return;
        }
        if (type == 24) {
            setAnimationSequence(58, arg);
            setPosition(startX, startY);
            return;
        }
        if (type != 25) {
            return;
        }
        moving = 1;
    }

    /**
     * Sets position directly.
     */
    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Sets the actor mode.
     */
    public static void setMode(int newMode) {
        // Mode 2 only raises specialMode and keeps the previous direction. For example, setMode(1)
        // then setMode(2) leaves mode at 1, which pauses type-13 movement without losing the
        // heading.
        if (newMode == 2) {
            specialMode = true;
            return;
        }
        specialMode = false;
        mode = newMode;
    }

    public static boolean isSpecialMode() {
        return specialMode;
    }

    public static int getMode() {
        return mode;
    }

    /**
     * Moves actor forward one step and sets animation.
     */
    public final void stepForward() {
        // setAnimation is skipped when lastMode already shows the forward direction, so repeated
        // steps do not restart the animation.
        if (lastMode != 0) {
            setAnimation(5);
            lastMode = 0;
        }
        x++;
        phase++;
    }

    /**
     * Moves actor back one step and sets animation.
     */
    public final void stepBack() {
        if (lastMode != 1) {
            setAnimation(6);
            lastMode = 1;
        }
        x--;
        phase--;
    }

    /**
     * Marks actor as done.
     */
    public final void markDone() {
        done = true;
    }

    public final boolean isDone() {
        return done;
    }

    public final void setX(int x) {
        this.x = x;
    }

    public final void addToY(int dy) {
        y += dy;
    }

    /**
     * Returns true if y is off-screen.
     */
    public final boolean isOffscreen() {
        // Only the bottom edge is checked; x and negative y are ignored.
        if (y >= 230) {
            return true;
        }
        return false;
    }

    /**
     * Main actor update/draw dispatch.
     */
    public final void updateSprite() {
        if (!active) {
            return;
        }
        if (type == 0 || type == 1) {
            // A negative offset skips setFrame. This branch needs sequence to be a valid index
            // into GameCanvas.actors, and reset sets it to -1.
            if (offset >= 0) {
                GameCanvas.actors[sequence].setFrame(offset);
            }
            drawFrame(x, y);
            return;
        }
        // Types 14 and 21 are moved by advance but never drawn here.
        if (type == 14) {
            return;
        }
        if (type == 13) {
            drawFrame(x, y);
            return;
        }
        if (type == 7) {
            drawFrame(x, y);
            return;
        }
        if (type == 21) {
            return;
        }
        if (type == 24) {
            drawFrame(x, y);
            return;
        }
        if (type == 25) {
            drawFrame(x, y);
            return;
        }
    }

    /**
     * Advances actor state (movement, animation, etc).
     */
    public final void advance() {
        int rnd;

        if (type == 0) {
            return;
        }

        if (type == 14) {
            // Speed rises by 10 per tick and is clamped at 255; for example, 250 becomes 260,
            // which is clamped to 255.
            speed += 10;
            if (speed >= 255) {
                speed = 255;
            }
            x += moving;
            return;
        }

        if (type == 13) {
            // Reversed actors never move here.
            if (!reversed) {
                if (mode == 0) {
                    if (lastMode != 0) {
                        setAnimation(0);
                        lastMode = 0;
                    }
                    // In special mode the animation still follows the direction, but x stays put.
                    if (!specialMode) {
                        x++;
                    }
                } else if (mode == 1) {
                    if (lastMode != 1) {
                        setAnimation(1);
                        lastMode = 1;
                    }
                    if (!specialMode) {
                        x--;
                    }
                }
            }
            // Brings phase back near the -64..64 range. For example, 65 becomes -63, -65 becomes
            // 63, and 64 stays 64. The modulo then keeps values within -127..127.
            if (phase < -64) {
                phase += 128;
            } else if (phase > 64) {
                phase -= 128;
            }
            phase %= 128;
            // Reaching either edge flips the shared mode, so every type-13 sprite turns on its
            // next advance. boundaryHit stays true until a type-13 configure clears it.
            if (x > 121) {
                mode = 1;
                boundaryHit = true;
                return;
            } else if (x < 7) {
                mode = 0;
                boundaryHit = true;
                return;
            }
            return;
        }

        if (type == 7) {
            return;
        }

        if (type == 21) {
            if (moving == 1) {
                // The sprite moves 7 pixels per tick on a grid. A vertical run ends at a wall or
                // after a random number of cells, then turns toward the wider half of the board.
                switch (step) {
                    case 0: {
                        y -= 7;
                        if (y <= 42) {
                            // Column index (x-7)/7. For example, x = 70 gives 9, which is above 8,
                            // so the sprite turns left; x = 63 gives 8, so it turns right.
                            if ((x - 7) / 7 <= 8) {
                                step = 3;
                                lastX = x;
                                lastY = y;
                            } else if ((x - 7) / 7 > 8) {
                                step = 2;
                                lastX = x;
                                lastY = y;
                            }
                            break;
                        }
                        // A new random count is drawn every tick, so the turn happens on the first
                        // tick whose draw equals the cells travelled since lastY.
                        rnd = GameCanvas.randomRange(5, 9);
                        if (Math.abs(y - lastY) == rnd * 7) {
                            if ((x - 7) / 7 <= 8) {
                                step = 3;
                                lastX = x;
                                lastY = y;
                            } else if ((x - 7) / 7 > 8) {
                                step = 2;
                                lastX = x;
                                lastY = y;
                            }
                        }
                        break;
                    }
                    case 1: {
                        y += 7;
                        if (y >= 105) {
                            if ((x - 7) / 7 <= 8) {
                                step = 3;
                                lastX = x;
                                lastY = y;
                            } else if ((x - 7) / 7 > 8) {
                                step = 2;
                                lastX = x;
                                lastY = y;
                            }
                            break;
                        }
                        rnd = GameCanvas.randomRange(5, 9);
                        if (Math.abs(y - lastY) == rnd * 7) {
                            if ((x - 7) / 7 <= 8) {
                                step = 3;
                                lastX = x;
                                lastY = y;
                            } else if ((x - 7) / 7 > 8) {
                                step = 2;
                                lastX = x;
                                lastY = y;
                            }
                        }
                        break;
                    }
                    case 2: {
                        x -= 7;
                        if (x <= 7) {
                            // Row index (y-35)/7. For example, y = 77 gives 6, so the sprite heads
                            // up; y = 70 gives 5, so it heads down.
                            if ((y - 35) / 7 <= 5) {
                                step = 1;
                                lastX = x;
                                lastY = y;
                            } else if ((y - 35) / 7 > 5) {
                                step = 0;
                                lastX = x;
                                lastY = y;
                            }
                            break;
                        }
                        // Horizontal runs use a shorter random range than vertical ones and are
                        // again compared against the distance from the last turn point.
                        rnd = GameCanvas.randomRange(2, 6);
                        if (Math.abs(x - lastX) == rnd * 7) {
                            if ((y - 35) / 7 <= 5) {
                                step = 1;
                                lastX = x;
                                lastY = y;
                            } else if ((y - 35) / 7 > 5) {
                                step = 0;
                                lastX = x;
                                lastY = y;
                            }
                        }
                        break;
                    }
                    case 3: {
                        x += 7;
                        if (x >= 107) {
                            if ((y - 35) / 7 <= 5) {
                                step = 1;
                                lastX = x;
                                lastY = y;
                            } else if ((y - 35) / 7 > 5) {
                                step = 0;
                                lastX = x;
                                lastY = y;
                            }
                            break;
                        }
                        rnd = GameCanvas.randomRange(2, 6);
                        if (Math.abs(x - lastX) == rnd * 7) {
                            if ((y - 35) / 7 <= 5) {
                                step = 1;
                                lastX = x;
                                lastY = y;
                            } else if ((y - 35) / 7 > 5) {
                                step = 0;
                                lastX = x;
                                lastY = y;
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            return;
        }

        if (type != 24) {
            if (type == 25) {
                if (moving == 0) {
                    return;
                }
                // Bounces between offset and maxX. For example, with offset 10, maxX 100, speed 4
                // and x 98 moving right, x becomes 102, which exceeds 100, so step turns to left.
                // x can overshoot a bound by up to speed - 1 pixels before turning.
                if (moving == 1) {
                    switch (step) {
                        case 0:
                            x -= speed;
                            break;
                        case 1:
                            x += speed;
                            break;
                        default:
                            break;
                    }
                    if (x > maxX) {
                        step = 0;
                        return;
                    }
                    if (x < offset) {
                        step = 1;
                        return;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Sets the animation index for this actor.
     */
    public final void setAnimation(int anim) {
        // Keeps the current sequence and does not restart the frame when the same animation is
        // requested again.
        if (anim == animation) {
            return;
        }
        animation = anim;
        frame = 0;
        tickCounter = 0;
        finished = false;
    }

    public final boolean isFinished() {
        return finished;
    }

    /**
     * Sets the animation sequence and index for this actor.
     */
    public final void setAnimationSequence(int seq, int anim) {
        // Restarts only when the sequence or the animation index changes.
        if (anim == animation && sequence == seq) {
            return;
        }
        sequence = seq;
        animation = anim;
        frame = 0;
        tickCounter = 0;
        finished = false;
    }

    /**
     * Sets the animation index using sequence 46.
     */
    public final void playAnimation(int anim) {
        // Unlike setAnimation, this always restarts at frame 0, even when the same animation is
        // already playing.
        sequence = 46;
        animation = anim;
        frame = 0;
        tickCounter = 0;
        finished = false;
    }

    /**
     * Draws the current animation frame and advances timing for this actor.
     *
     * @param px X position
     * @param py Y position
     */
    private void drawFrame(int px, int py) {
        int seq = sequence;
        int anim = animation;
        // Painting is skipped while no graphics context exists, but the frame timing below still
        // advances.
        if (GameCanvas.graphics != null) {
            GameCanvas.actors[seq].paintFrame(GameCanvas.graphics, anim, frame, px, py, 0, 0);
        }
        int seq1 = sequence;
        int anim1 = animation;
        int result;
        finished = false;

        // A duration of 0 freezes the animation on the current frame. Otherwise the frame advances
        // once tickCounter reaches the duration; for example, a duration of 3 advances on every
        // third draw.
        if ((result = GameCanvas.actors[seq1].getFrameDuration(anim1, frame)) != 0) {
            tickCounter++;
            if (result <= tickCounter) {
                tickCounter = 0;
                frame++;
                if (frame >= GameCanvas.actors[seq1].getFrameCount(anim1)) {
                    // A looping animation restarts at frame 0; a non-looping one holds the last
                    // valid frame. Either way finished is set for this draw only, since drawFrame
                    // clears it on the next call.
                    frame = loops ? 0 : frame - 1;
                    finished = true;
                }
            }
        }
    }
}
