/*
 * Plays frame-based sprite animations from a DrawScript's tables and draws the current frame's
 * parts. setAction picks an action and its frame range. advance is called once per tick: it times
 * each frame, loops or stops according to repeatCount and loopsLeft, and passes each new frame's
 * movement to moveBy. paint walks the current frame's part list and hands each visible part to
 * paintFrame, which takes an image from scriptId-keyed tables in ResourceManager, swapping
 * equipment images in for slot placeholders, then aligns and draws it through GraphicsUtil.
 * Subclasses supply the flip state, the movement and the callbacks that advance fires.
 */
package unnamed;

import com.lanmera.GameCanvas2;
import javax.microedition.lcdui.Graphics;

/**
 * Callers need setAction before advance or paint so that frameCount and partList describe a real
 * action; until then the fields hold their defaults, meaning action 0 and part list 0.
 */
public abstract class FrameAnimation {
    /**
     * Action being played; doubled to index its [first, last] pair in actionFrames.
     */
    public short actionIndex;
    /**
     * Frame position relative to the action's first frame, from 0 to frameCount - 1; the global
     * frame is the action's first frame plus this.
     */
    public short frameIndex;
    /**
     * -1 plays once and stops on the last frame, -9999 restarts forever, other values below -1
     * restart and count up towards -1, and 0 or above names the frame to loop back to.
     */
    private short repeatCount;
    /**
     * Ticks spent on the current frame, compared against the frame's hold duration in advance.
     */
    public int elapsedTicks;
    /**
     * Counts remaining loop-backs on the repeatCount 0-or-above path; -9999 never changes and
     * never ends the animation.
     */
    public int loopsLeft = -9999;
    /**
     * Ticks since the action started or last restarted; cleared by setAction and on restarts.
     */
    public int stepCount = 0;
    public DrawScript spriteData;
    /**
     * Index into partLists naming the parts of the frame on screen; only setFrame changes it.
     */
    private int partList;
    /**
     * Number of frames in the current action, from its inclusive [first, last] pair.
     */
    private short frameCount;

    public FrameAnimation(DrawScript script) {
        this.spriteData = script;
    }

    /**
     * Starts an action from its first frame; actionFrames holds a [first, last] frame pair per
     * action, so action 3 reads actionFrames[6] and actionFrames[7], and first 10, last 14 gives
     * frameCount 5.
     */
    public final void setAction(short action) {
        this.stepCount = 0;
        this.actionIndex = action;
        int i = this.actionIndex << 1;
        this.frameCount = (short) (this.spriteData.actionFrames[i + 1] - this.spriteData.actionFrames[i] + 1);
        this.setFrame((short) 0);
    }

    /**
     * Switches the action and frame range but, unlike setAction, leaves frameIndex, elapsedTicks
     * and partList as they are, so the current frame keeps painting and the next advance times the
     * new action's frame at the same relative index; stepCount is still cleared.
     */
    public final void setActionKeepStep(short action) {
        this.actionIndex = action;
        this.stepCount = 0;
        int i = this.actionIndex << 1;
        this.frameCount = (short) (this.spriteData.actionFrames[i + 1] - this.spriteData.actionFrames[i] + 1);
    }

    /**
     * Selects a frame within the action and resets its tick timer; frames holds four entries per
     * global frame, the first being the frame's part-list index.
     */
    private void setFrame(short frameNum) {
        this.frameIndex = frameNum;
        this.elapsedTicks = 0;
        int frame;
        // The bound check leaves partList unchanged when the frame lies past the end of frames,
        // so the previous frame's parts keep being painted.
        if ((frame = (this.spriteData.actionFrames[this.actionIndex << 1] & 255) + this.frameIndex) << 2 < this.spriteData.frames.length - 1) {
            this.partList = this.spriteData.frames[frame << 2];
        }
    }

    /**
     * Read at the next expiry of the last frame in advance; see repeatCount for what each range
     * does.
     */
    public final void setRepeat(short count) {
        this.repeatCount = count;
    }

    /**
     * Puts loopsLeft back to -9999, the unlimited value it starts with.
     */
    public final void reset() {
        this.loopsLeft = -9999;
    }

    /**
     * Called once per tick; holds the current frame for the duration stored in its frames record,
     * then steps to the next frame and applies that frame's movement.
     */
    public final void advance() {
        // Global frame computed before any change, so the duration check reads the frame being
        // shown.
        int frame = (this.spriteData.actionFrames[this.actionIndex << 1] & 0xFF) + this.frameIndex;
        ++this.stepCount;
        // onStep sees the frame index from before this tick's possible frame change.
        this.onStep(this.spriteData.scriptId, this.frameIndex);
        if (this.spriteData.frames != null) {
            // Entry 1 is the hold duration. A new frame reaches the final increment below at 1, so
            // duration 2 shows it for 2 ticks and duration 0 for 1 tick. The first frame after
            // setAction starts at 0 and lasts one tick longer.
            if (this.elapsedTicks < this.spriteData.frames[(frame << 2) + 1]) {
                ++this.elapsedTicks;
                return;
            }
        } else {
            // This branch runs only when frames is null, so indexing it here throws.
            if (this.elapsedTicks < (this.spriteData.frames[(frame << 2) + 1] & 0xFF)) {
                ++this.elapsedTicks;
                return;
            }
        }
        // Reached only when the hold has run out; onFrameEnd fires for every frame, the last
        // included, before the loop decision.
        this.onFrameEnd(this.spriteData.scriptId, this.frameIndex);
        // Last frame of the action; with frameCount 5 this is true at frameIndex 4.
        if (this.frameIndex >= this.frameCount - 1) {
            // Play-once ends on the last frame with no setFrame or movement, and elapsedTicks
            // stops growing. Every later advance therefore repeats onFrameEnd, onCycleEnd and
            // onAnimationEnd until the action changes.
            if (this.repeatCount == -1) {
                this.stepCount = 0;
                this.onCycleEnd();
                this.onAnimationEnd(this.spriteData.scriptId);
                return;
            }
            // Below -1 restarts the action. -9999 loops forever, while other values rise by one
            // per cycle until they reach -1, so -3 gives two restarts and then stops at the end of
            // the third pass.
            if (this.repeatCount < -1) {
                this.onCycleEnd();
                if (this.repeatCount == -9999) {
                    // frameIndex is set to 0 here, and the setFrame call below then moves it to 1.
                    this.frameIndex = 0;
                    this.stepCount = 0;
                } else {
                    ++this.repeatCount;
                    this.frameIndex = 0;
                    this.stepCount = 0;
                }
            } else {
                // frameIndex becomes repeatCount - 1, so the setFrame below lands on frame
                // repeatCount; with repeatCount 2 and five frames, frames 2 to 4 repeat, and
                // repeatCount 0 repeats from frame 0.
                this.onCycleEnd();
                this.frameIndex = (short) (this.repeatCount - 1);
                if (this.loopsLeft > 0) {
                    --this.loopsLeft;
                }
                // Starting from loopsLeft 2, the first loop-back leaves 1 and continues, and the
                // second reaches 0 and ends here; loopsLeft 0 set beforehand ends at the first
                // loop-back. This return skips setFrame, so partList still shows the last frame.
                if (this.loopsLeft <= 0 && this.loopsLeft != -9999) {
                    this.onAnimationEnd(this.spriteData.scriptId);
                    return;
                }
            }
        }
        // Enters the next frame, resetting elapsedTicks and loading its part list.
        this.setFrame((short) (this.frameIndex + 1));
        // Read after setFrame, so the movement comes from the frame just entered, not the one that
        // ended.
        final int nextFrame = this.spriteData.actionFrames[this.actionIndex << 1] + this.frameIndex;
        int moveX;
        int moveY;
        if (this.spriteData.frames != null) {
            // The frame's own record gives the move, signed.
            moveX = this.spriteData.frames[(nextFrame << 2) + 2];
            moveY = this.spriteData.frames[(nextFrame << 2) + 3];
        } else {
            moveX = (this.spriteData.frames[(nextFrame << 2 & 0xFF) + 2] & 0xFF);
            moveY = (this.spriteData.frames[(nextFrame << 2 & 0xFF) + 3] & 0xFF);
        }
        // Flip 1 mirrors horizontal movement and flip 2 vertical movement; other flip values pass
        // both unchanged.
        this.moveBy(this.getFlip() == 1 ? -moveX : moveX, this.getFlip() == 2 ? -moveY : moveY);
        ++this.elapsedTicks;
    }

    /**
     * Draws every visible part of the current frame; partLists holds a [start, end) range into
     * parts for each frame, and each part takes four entries in parts.
     */
    public final void paint(final Graphics graphics, final short[] equipment, final int x, final int y, final int clipX, final int clipY, final int clipWidth, final int clipHeight, final UnitSprite attached) {
        // Without a script there is nothing to draw.
        if (this.spriteData == null) {
            return;
        }
        // partList is doubled to index its pair, so part list 3 reads partLists[6] as the start
        // and partLists[7] as the end, and each part moves pos on by four.
        int pos = this.spriteData.partLists[this.partList << 1];
        final short end = this.spriteData.partLists[(this.partList << 1) + 1];
        final short screenWidth = GameCanvas2.scaledWidth;
        final short screenHeight = GameCanvas2.scaledHeight;
        // A range whose start equals its end draws nothing.
        while (pos < end) {
            final short tileIndex = this.spriteData.parts[pos++];
            final short partX = this.spriteData.parts[pos++];
            final short partY = this.spriteData.parts[pos++];
            final byte attributes = (byte) this.spriteData.parts[pos++];
            // bit 0 hides the part, bits 1-2 hold its transform, bits 3-7 its part index
            if ((attributes & 0x1) == 0x0) {
                this.paintFrame(graphics, partX, partY, (byte) ((attributes & 0xF8) >> 3), tileIndex, (byte) ((attributes & 0x7) >> 1), equipment, x, y, clipX, clipY, clipWidth, clipHeight, attached, true);
            }
            // paintFrame may narrow the clip to the part's box, so the full scaled-screen clip is
            // put back after every part, hidden ones included.
            GraphicsUtil.setClip(graphics, 0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Draws one part: looks up its source rectangle, combines its transform with the sprite's
     * flip, works out the image from scriptId and the part index, then lines it up and draws it.
     */
    private void paintFrame(final Graphics graphics, int dx, int dy, final byte part, final int tileIndex, byte transform, final short[] equipment, final int x, final int y, final int clipX, final int clipY, final int clipWidth, final int clipHeight, final UnitSprite attached, final boolean applyClip) {
        // rects holds four entries per tile: source x, source y, width and height, so tile 5
        // starts at rects[20].
        final int index = tileIndex << 2;
        int srcX;
        int srcY;
        int width;
        int height;
        // The masked branch runs only when rects is null, so reading rects there throws.
        if (this.spriteData.rects == null) {
            srcX = (this.spriteData.rects[index] & 0xFF);
            srcY = (this.spriteData.rects[index + 1] & 0xFF);
            width = (this.spriteData.rects[index + 2] & 0xFF);
            height = (this.spriteData.rects[index + 3] & 0xFF);
        } else {
            srcX = this.spriteData.rects[index];
            srcY = this.spriteData.rects[index + 1];
            width = this.spriteData.rects[index + 2];
            height = this.spriteData.rects[index + 3];
        }
        final byte flip = this.getFlip();
        // Equal values cancel to 0, a zero on either side yields the other value, and two
        // different non-zero values keep the part's own transform; transform 1 with flip 1 gives
        // 0, transform 0 with flip 2 gives 2, and transform 1 with flip 2 stays 1.
        if (transform == flip) {
            transform = 0;
        } else if (transform == 0 || flip == 0) {
            transform += flip;
        }
        // Mirrors the offset about the origin using the part's size, so a part at dx 4 and width
        // 10 lands at -14, which puts its right edge at -4; flip 2 does the same with dy and
        // height.
        if (flip == 1) {
            dx = -dx - width;
        } else if (flip == 2) {
            dy = -dy - height;
        }
        // Only scripts with drawsParts set draw anything here.
        if (this.spriteData.drawsParts) {
            GameImage image = null;
            int code = 0;
            int fromGroup = 0;
            // rotation, 0 to 3, picks the drawing branch at the end; any value outside that range
            // reaches no branch and draws nothing.
            byte rotation = 0;
            // scriptId picks the lookup table: below 100 monsters, 100-599 quests, 600-999 NPCs,
            // 1000-1999 level groups, 2000 and up map groups; offsets 100 and 600 index one before
            // the start of their tables.
            if (this.spriteData.scriptId < 1000) {
                if (this.spriteData.scriptId < 100) {
                    code = (ResourceManager.monsterTable[this.spriteData.scriptId][part] & 0xFFFF);
                } else if (this.spriteData.scriptId < 600) {
                    code = (ResourceManager.questTable[this.spriteData.scriptId - 101][part] & 0xFFFF);
                } else {
                    code = (ResourceManager.npcTable[this.spriteData.scriptId - 601][part] & 0xFFFF);
                }
            } else {
                if (this.spriteData.scriptId >= 2000) {
                    try {
                        // Map group rows are indexed by scriptId % 1000 and skip their first entry,
                        // hence part + 1.
                        code = ResourceManager.mapGroups[this.spriteData.scriptId % 1000][part + 1];
                    } catch (Exception ex) {
                        // a missing entry leaves the code at 0
                    }
                } else {
                    code = ResourceManager.levelGroups[this.spriteData.scriptId - 1000][part];
                }
                // Group scripts lay parts out on swapped axes below and take their rotation from
                // the flip: 2 gives 1, 3 gives 3 and any other value gives 0.
                fromGroup = 1;
                if (flip == 2) {
                    rotation = 1;
                }
                if (flip == 3) {
                    rotation = 3;
                }
            }
            if (code < 0 && this.spriteData.scriptId < 1000) {
                code &= 0xFFFF;
            }
            // Codes above 10000 carry a rotation in their ten-thousands digit, which overrides the
            // flip-derived one; 23456 gives rotation 2 and, below, image 3456. For scriptId 500 to
            // 999, 4 becomes 0 and 5 or more drops by 3, so 5 gives 2.
            if (code > 10000) {
                rotation = (byte) (code / 10000);
                if (this.spriteData.scriptId < 1000 && this.spriteData.scriptId >= 500) {
                    if (rotation == 4) {
                        rotation = 0;
                    }
                    if (rotation > 4) {
                        rotation -= 3;
                    }
                }
            }
            int kind = 0;
            byte variant = 0;
            short imageId = (short) (code % 10000);
            // Below 500, image ids above 999 that are multiples of 100 are equipment slots. With
            // no equipment array any such slot is skipped; otherwise the branches below replace a
            // listed slot with an item image or skip the part, and unlisted ids keep kind 0 and
            // load as they are.
            if (this.spriteData.scriptId < 500) {
                if (equipment == null) {
                    if (imageId > 999 && imageId % 100 == 0) {
                        return;
                    }
                } else {
                    // Each slot checks equipment[0] against the values it allows and needs a
                    // non-zero item in its own entry. The item's hundreds give variant and the
                    // rest builds alternate, so item 205 here gives variant 2 and alternate 105
                    // for GameUtil.sum.
                    if (imageId == 1000) {
                        if (equipment[0] != 0) {
                            return;
                        }
                        if (equipment[1] == 0) {
                            return;
                        }
                        final short alternate = (short) (100 + equipment[1] % 100);
                        variant = (byte) (equipment[1] / 100);
                        kind = 1;
                        imageId = GameUtil.sum(100, equipment[1], alternate);
                    } else if (imageId == 1100) {
                        if (equipment[0] != 0 && equipment[0] != 1) {
                            return;
                        }
                        // Accepts items 1 to 50 from equipment[2]; slot 7000 takes items of 50 or
                        // more from the same entry when equipment[0] is 0.
                        if (equipment[2] == 0 || equipment[2] > 50) {
                            return;
                        }
                        final short alternate = (short) (100 + equipment[2] % 100);
                        variant = (byte) (equipment[2] / 100);
                        kind = 1;
                        imageId = GameUtil.sum(100, equipment[2], alternate);
                    } else if (imageId == 1200) {
                        if (equipment[0] != 1) {
                            return;
                        }
                        if (equipment[1] == 0) {
                            return;
                        }
                        final short alternate = (short) (100 + equipment[1] % 100);
                        variant = (byte) (equipment[1] / 100);
                        kind = 1;
                        imageId = GameUtil.sum(100, equipment[1], alternate);
                    } else if (imageId == 2000) {
                        if (equipment[0] != 2 && equipment[0] != 4) {
                            return;
                        }
                        if (equipment[1] == 0) {
                            return;
                        }
                        final short alternate = (short) (200 + equipment[1] % 100);
                        variant = (byte) (equipment[1] / 100);
                        // Items of 50 or more take kind 4 alignment instead of kind 2.
                        kind = ((equipment[1] >= 50) ? 4 : 2);
                        imageId = GameUtil.sum(200, equipment[1], alternate);
                    } else if (imageId == 3000) {
                        if (equipment[0] != 3) {
                            return;
                        }
                        if (equipment[1] == 0) {
                            return;
                        }
                        final short alternate = (short) (300 + equipment[1] % 100);
                        variant = (byte) (equipment[1] / 100);
                        kind = 3;
                        imageId = GameUtil.sum(300, equipment[1], alternate);
                    } else if (imageId == 4000) {
                        // Slot 4000 is never drawn.
                        return;
                    } else if (imageId == 5000) {
                        if (equipment[3] == 0) {
                            return;
                        }
                        final short alternate = (short) (500 + equipment[3] % 100);
                        variant = (byte) (equipment[3] / 100);
                        kind = 5;
                        imageId = GameUtil.sum(500, equipment[3], alternate);
                    } else if (imageId == 6000) {
                        if (equipment[4] == 0) {
                            return;
                        }
                        final short alternate = (short) (600 + equipment[4] % 100);
                        variant = (byte) (equipment[4] / 100);
                        kind = 6;
                        imageId = GameUtil.sum(600, equipment[4], alternate);
                    } else if (imageId == 7000) {
                        if (equipment[0] != 0) {
                            return;
                        }
                        if (equipment[2] < 50) {
                            return;
                        }
                        final short alternate = (short) (650 + equipment[2] % 100);
                        variant = (byte) (equipment[2] / 100);
                        kind = 8;
                        imageId = GameUtil.sum(650, equipment[2], alternate);
                    } else if (imageId == 8000) {
                        if (equipment[5] == 0) {
                            return;
                        }
                        final short alternate = (short) (800 + equipment[5] % 100);
                        variant = (byte) (equipment[5] / 100);
                        kind = 7;
                        imageId = GameUtil.sum(800, equipment[5], alternate);
                    } else if (imageId == 9000) {
                        // Slot 9000 draws the attached sprite instead of an image, placed 6 px left
                        // or right by flip, and then stops.
                        if (attached != null) {
                            if (flip == 0) {
                                attached.facing = 0;
                                attached.paint(graphics, null, x - 6, y + 13, clipX, clipY, clipWidth, clipHeight, false, null);
                            } else {
                                attached.facing = 1;
                                attached.paint(graphics, null, x + 6, y + 13, clipX, clipY, clipWidth, clipHeight, false, null);
                            }
                        }
                        return;
                    }
                }
            } else if (this.spriteData.scriptId < 1000 && code > 40000) {
                kind = -1;
            }
            if (kind != 0) {
                // Image 9999 means nothing to draw, but only when kind is non-zero.
                if (imageId == 9999) {
                    return;
                }
                image = ResourceManager.getImage(imageId, this.spriteData.scriptId, variant);
            } else {
                image = ResourceManager.getImage(imageId, this.spriteData.scriptId, variant);
            }
            // A missing image is logged with its id and scriptId, and the part is skipped.
            if (image == null || image.image == null) {
                final StringBuffer sb = new StringBuffer("equp=");
                sb.append(imageId);
                sb.append("   ").append(this.spriteData.scriptId);
                System.out.println(sb.toString());
                return;
            }
            // Screen position is the part offset plus the sprite origin.
            int drawX = dx + x;
            int drawY = dy + y;
            // Group scripts with flip 2 or 3 turn the layout a quarter: the y offset plus y
            // becomes screen x, and the x offset plus x, with the offset negated for flip 2,
            // becomes screen y.
            if (flip == 2 && fromGroup != 0) {
                drawX = dy + y;
                drawY = -dx + x;
            } else if (flip == 3 && fromGroup != 0) {
                drawX = dy + y;
                drawY = dx + x;
            }
            // equipment images are aligned inside the part's box before drawing
            if (kind > 0) {
                // For quarter turns the image lies sideways, so alignment measures the part box
                // against swapped image sides, and afterwards the box takes the image height as
                // its width and the image width as its height.
                if (rotation == 1) {
                    if (kind == 1) {
                        if (transform != 1) {
                            if (transform == 2) {
                                drawX += height - image.image.getHeight();
                                drawY += width - image.image.getWidth();
                            } else {
                                drawX += width - image.image.getHeight();
                            }
                        }
                    } else if (kind != 2) {
                        if (kind == 3) {
                            drawY += (height - image.image.getWidth()) / 2;
                        } else if (kind != 4) {
                            if (kind == 5) {
                                drawX += height - image.image.getHeight();
                                drawY += width - image.image.getWidth();
                                // Kind 5 images wider than 15 or taller than 20 are shifted by the
                                // excess, so an image 18 wide adds 3 to drawX.
                                if (image.image.getWidth() > 15) {
                                    drawX += image.image.getWidth() - 15;
                                }
                                if (image.image.getHeight() > 20) {
                                    drawY -= image.image.getHeight() - 20;
                                }
                            } else if (kind == 6) {
                                ++drawX;
                                drawY += (width - image.image.getWidth()) / 2 - 1;
                            } else {
                                drawX += (width - image.image.getWidth()) / 2;
                                drawY += (height - image.image.getHeight()) / 2;
                            }
                        }
                    }
                    height = image.image.getWidth();
                    width = image.image.getHeight();
                } else if (rotation == 2) {
                    if (kind == 1) {
                        if (transform == 1) {
                            drawY += height - image.image.getHeight();
                        } else if (transform == 2) {
                            drawX += width - image.image.getWidth();
                        } else {
                            drawX += width - image.image.getWidth();
                            drawY += height - image.image.getHeight();
                        }
                        // Under rotation 2 only kind 1 takes the image size as its box; other
                        // kinds keep the part's rect size for the clip.
                        width = image.image.getWidth();
                        height = image.image.getHeight();
                    } else if (kind != 2 && kind != 3 && kind != 4) {
                        if (kind == 5) {
                            drawX += height - image.image.getWidth();
                            drawY += width - image.image.getHeight();
                            if (image.image.getWidth() > 15) {
                                drawX += image.image.getWidth() - 15;
                            }
                            if (image.image.getHeight() > 20) {
                                drawY -= image.image.getHeight() - 20;
                            }
                        } else if (kind == 6) {
                            ++drawX;
                            drawY += (width - image.image.getHeight()) / 2 - 1;
                        } else {
                            drawX += (width - image.image.getWidth()) / 2;
                            drawY += (height - image.image.getHeight()) / 2;
                        }
                    }
                } else if (rotation == 3) {
                    if (kind == 1) {
                        if (transform == 1) {
                            drawX += width - image.image.getHeight();
                            drawY += height - image.image.getWidth();
                        } else if (transform != 2) {
                            drawY += height - image.image.getWidth();
                        }
                    } else if (kind != 2) {
                        if (kind == 3) {
                            drawY += (height - image.image.getWidth()) / 2;
                        } else if (kind != 4) {
                            if (kind == 5) {
                                drawX += width - image.image.getWidth();
                                drawY += height - image.image.getHeight();
                                if (image.image.getWidth() > 15) {
                                    drawX -= image.image.getWidth() - 15;
                                }
                                if (image.image.getHeight() > 20) {
                                    drawY -= image.image.getHeight() - 20;
                                }
                            } else if (kind == 6) {
                                ++drawX;
                                drawY += (height - image.image.getHeight()) / 2 - 1;
                            } else {
                                drawX += (width - image.image.getWidth()) / 2;
                                drawY += (height - image.image.getHeight()) / 2;
                            }
                        }
                    }
                    height = image.image.getWidth();
                    width = image.image.getHeight();
                } else {
                    // Unrotated case: kind 3 centres horizontally, so a 20-wide box and a 12-wide
                    // image add 4, and kind 2 and kind 4 shift by fixed pixel amounts depending on
                    // transform.
                    if (kind == 1) {
                        if (transform == 1) {
                            drawX += width - image.image.getWidth();
                        } else if (transform == 2) {
                            drawY += height - image.image.getHeight();
                        }
                    } else if (kind == 2) {
                        if (transform == 1) {
                            drawX -= 8;
                            drawY += height - image.image.getHeight();
                            drawY += 3;
                        } else {
                            drawX += width - image.image.getWidth() + 8;
                            drawY += height - image.image.getHeight();
                            drawY += 3;
                        }
                    } else if (kind == 3) {
                        drawX += (width - image.image.getWidth()) / 2;
                    } else if (kind == 4) {
                        if (transform == 1) {
                            drawX += width - image.image.getWidth();
                            drawX -= 5;
                            drawY += 11;
                        } else {
                            drawX += 5;
                            drawY += 11;
                        }
                    } else if (kind == 5) {
                        if (transform == 1) {
                            if (image.image.getWidth() > 20) {
                                drawX -= image.image.getWidth() - 20;
                            }
                        } else {
                            // With a box 16 wide and an image 24 wide this gives -8, and the
                            // excess-over-20 step then adds 4, for -4 in all; the vertical step
                            // bottom-aligns and adds back any height over 30.
                            drawX += width - image.image.getWidth();
                            if (image.image.getWidth() > 20) {
                                drawX += image.image.getWidth() - 20;
                            }
                        }
                        drawY += height - image.image.getHeight();
                        if (image.image.getHeight() > 30) {
                            drawY += image.image.getHeight() - 30;
                        }
                    } else if (kind == 6) {
                        if (transform == 1) {
                            ++drawX;
                            drawY += (height - image.image.getHeight()) / 2 - 1;
                        } else {
                            drawX += width - image.image.getWidth() - 1;
                            drawY += (height - image.image.getHeight()) / 2 - 1;
                        }
                    } else if (kind == 7) {
                        if (transform == 1) {
                            drawX += width - image.image.getWidth();
                        }
                    } else if (kind == 8) {
                        if (transform == 1) {
                            drawX += (width - image.image.getWidth()) / 2;
                        } else {
                            drawX += (width - image.image.getWidth()) / 2;
                        }
                    } else {
                        drawX += (width - image.image.getWidth()) / 2;
                        drawY += (height - image.image.getHeight()) / 2;
                    }
                    // The clip box becomes the image's own size.
                    width = image.image.getWidth();
                    height = image.image.getHeight();
                }
            }
            // The clip is set to the final box. GraphicsUtil then either draws the whole image
            // shifted by the source offset, letting the clip show only the source rect, or draws
            // the region with a transform code chosen from transform and flip.
            if (rotation == 0) {
                GraphicsUtil.clipRectToBounds(graphics, drawX, drawY, width, height, clipX, clipY, clipWidth, clipHeight, applyClip);
                if (transform == 0) {
                    GraphicsUtil.drawImage(graphics, image, drawX - srcX, drawY - srcY);
                } else if (transform == 1) {
                    GraphicsUtil.drawImageRegion(graphics, image, drawX, drawY, srcX, srcY, width, height, (byte) 2);
                } else if (transform >= 2) {
                    if (flip == 1) {
                        GraphicsUtil.drawImageRegion(graphics, image, drawX, drawY, srcX, srcY, width, height, (byte) 3);
                    } else {
                        GraphicsUtil.drawImageRegion(graphics, image, drawX, drawY, srcX, srcY, width, height, (byte) 1);
                    }
                }
            } else if (rotation == 1) {
                // Source rects that equipment did not remap are moved from unrotated sheet
                // coordinates into the rotated image: with image height 64, srcX 10 and width 16
                // the new srcY is 38. Region width and height are passed swapped.
                if (kind < 1) {
                    final int oldSrcX = srcX;
                    srcX = srcY;
                    srcY = image.image.getHeight() - oldSrcX - width;
                }
                GraphicsUtil.clipRectToBounds(graphics, drawX, drawY, width, height, clipX, clipY, clipWidth, clipHeight, applyClip);
                if (transform == 0) {
                    GraphicsUtil.drawImageRegion(graphics, image, drawX, drawY, srcX, srcY, height, width, (byte) 5);
                } else if (transform == 1) {
                    GraphicsUtil.drawImageRegion(graphics, image, drawX, drawY, srcX, srcY, height, width, (byte) 4);
                } else if (transform >= 2) {
                    if (flip == 1) {
                        GraphicsUtil.drawImageRegion(graphics, image, drawX, drawY, srcX, srcY, height, width, (byte) 6);
                    } else {
                        GraphicsUtil.drawImageRegion(graphics, image, drawX, drawY, srcX, srcY, height, width, (byte) 7);
                    }
                }
            } else if (rotation == 2) {
                // Half turn: both source coordinates are mirrored within the image, so image width
                // 64, srcX 10 and width 16 give srcX 38.
                if (kind < 1) {
                    srcX = image.image.getWidth() - srcX - width;
                    srcY = image.image.getHeight() - srcY - height;
                }
                GraphicsUtil.clipRectToBounds(graphics, drawX, drawY, width, height, clipX, clipY, clipWidth, clipHeight, applyClip);
                if (transform == 0) {
                    GraphicsUtil.drawImageRegion(graphics, image, drawX, drawY, srcX, srcY, width, height, (byte) 3);
                } else if (transform == 1) {
                    GraphicsUtil.drawImageRegion(graphics, image, drawX, drawY, srcX, srcY, width, height, (byte) 1);
                } else if (transform >= 2) {
                    if (flip == 1) {
                        // Draws the whole image shifted by the source offset and relies on the
                        // clip set above.
                        GraphicsUtil.drawImage(graphics, image, drawX - srcX, drawY - srcY);
                    } else {
                        GraphicsUtil.drawImageRegion(graphics, image, drawX, drawY, srcX, srcY, width, height, (byte) 2);
                    }
                }
            } else if (rotation == 3) {
                // Quarter turn the other way: srcX is the old srcY mirrored against the image
                // width, and srcY takes the old srcX.
                if (kind < 1) {
                    final int oldSrcX = srcX;
                    srcX = image.image.getWidth() - srcY - height;
                    srcY = oldSrcX;
                }
                GraphicsUtil.clipRectToBounds(graphics, drawX, drawY, width, height, clipX, clipY, clipWidth, clipHeight, applyClip);
                if (transform == 0) {
                    GraphicsUtil.drawImageRegion(graphics, image, drawX, drawY, srcX, srcY, height, width, (byte) 6);
                } else {
                    if (transform == 1) {
                        GraphicsUtil.drawImageRegion(graphics, image, drawX, drawY, srcX, srcY, height, width, (byte) 7);
                        return;
                    }
                    if (transform < 2) {
                        return;
                    }
                    if (flip == 1) {
                        GraphicsUtil.drawImageRegion(graphics, image, drawX, drawY, srcX, srcY, height, width, (byte) 5);
                        return;
                    }
                    GraphicsUtil.drawImageRegion(graphics, image, drawX, drawY, srcX, srcY, height, width, (byte) 4);
                }
            }
        }
    }

    /**
     * Receives each new frame's movement from advance, already negated on the flipped axis.
     */
    protected abstract void moveBy(final int dx, final int dy);

    /**
     * Read by advance and paintFrame: 1 mirrors horizontally and 2 vertically, and for group
     * scripts 2 and 3 also select rotations 1 and 3.
     */
    protected abstract byte getFlip();

    /**
     * Called when playback stops, either at the end of a play-once action or when loopsLeft runs
     * out; a play-once action that stays at its end fires it again on every later advance.
     */
    protected abstract void onAnimationEnd(final int scriptId);

    /**
     * Called when a frame's hold runs out, before the loop decision, with the index of the frame
     * that ended.
     */
    protected abstract void onFrameEnd(final int scriptId, final int frame);

    /**
     * Called at the start of every advance, before timing, with the current frame index.
     */
    protected abstract void onStep(final int scriptId, final int frame);

    /**
     * Called each time the last frame's hold runs out, before any restart, loop-back or end.
     */
    protected abstract void onCycleEnd();
}
