/*
 * Simulates one run through a tube made of nine ring segments that move toward the viewer. reset
 * seeds a deterministic hash generator from theme and level, loads the ring frames, shuffles which
 * frame each segment uses and places the rings 10 units apart. update is then called each tick to
 * scroll the rings closer, turn them by their sway, recycle passed rings to the back through
 * advanceSegment and drive the crash or finish countdown. advanceSegment first tests the tilt
 * point against the opaque pixels of the nearest ring's frame, and interpolatePosition turns the
 * ring centres into a smooth path that update uses as the camera offset.
 */
package unnamed;

import com.bririmex.racetube.App;

import java.util.ArrayList;
import java.util.List;

public class RaceState {
    /**
     * Ring images with their pixel data; reset fills the first nine, and a segment's index selects
     * one of them.
     */
    public Frame frames[] = new Frame[10];

    public Offset crashPos = new Offset();
    public Offset hitPoint = new Offset();
    /**
     * A non-zero crashTimer means a crash or end-of-level countdown is running; crashDuration is
     * its start value, 3000 after reset and 4000 for the level end.
     */
    public int crashTimer;
    public int crashDuration;
    /**
     * Position of the last ring passed, used as the start point of the first curve span in
     * interpolatePosition.
     */
    public float lastX, lastY, lastZ;
    public boolean crashed;
    public int score;
    public float scrollOffset;
    public float speed;
    public float savedSpeed;
    public float slope;
    public float bumpScale;
    public double distance;
    public float distanceScale = 2.0f;
    public boolean bonusRound;
    public int level;
    public int randomSeed;

    public int frameIndex;
    /**
     * Rings still to pass before the level ends; in bonus rounds it starts at 0 and goes negative,
     * so its negation counts the rings passed.
     */
    public int pendingSegments;
    public float segmentSpacing;

    /**
     * y is the ring's depth ahead of the viewer, x and z its sideways offsets, angle its rotation
     * in degrees, and sway how much it turns per unit of depth travelled.
     */
    public class Segment {
        public float y, x, z, sway, angle;
        public int index;
    }

    public Segment[] segments = new Segment[9];
    public Offset offset = new Offset();

    public App app = null;

    public RaceState() {
        this.app = null;
        for (int i  = 0; i < 9; i++) {
            this.segments[i] = new Segment();
        }
        for (int i = 0; i < 10; i++) {
            this.frames[i] = new Frame();
        }
        pendingSegments = 0;
        // -1 until reset sets a level; checkCollision never reports a hit at -1, and
        // advanceSegment never ends such a level.
        level = -1;
    }


    public boolean checkCollision() {
        if (this.app == null) return false;
        if (level == -1) return false;
        if (crashed) return false;

        this.frameIndex = this.segments[0].index;
        this.hitPoint = this.app.getTilt();
        // The tilt point is rotated by the negative ring angle so it lands in the unrotated
        // frame's coordinates.
        double angle = (float) Math.toRadians(-this.segments[0].angle);
        float sinA = (float) Math.sin(angle);
        float cosA = (float) Math.cos(angle);
        float origX = -this.hitPoint.x;
        float origY = -this.hitPoint.y;
        // The negated, rotated point is scaled to pixels: a rotated value of -1 maps to 0, 0 maps
        // to the half size and 1 to the full size, so a tilt of (0,0) lands on the frame centre.
        int halfWidth = this.frames[this.frameIndex].width / 2;
        int halfHeight = this.frames[this.frameIndex].height / 2;

        // Rotated coordinates
        this.hitPoint.x = (int) (halfWidth * (origX * cosA - origY * sinA)) + halfWidth;
        this.hitPoint.y = (int) (halfHeight * (origX * sinA + origY * cosA)) + halfHeight;

        // Points outside the frame never count as hits, which also keeps pixelIndex in range.
        if (this.hitPoint.x < 0 || this.hitPoint.y < 0 || this.hitPoint.x >= (halfWidth * 2) || this.hitPoint.y >= (halfHeight * 2))
            return false;
        Frame frame = this.frames[this.frameIndex];
        // Row-major index with twice halfWidth as the row length; for a 64-wide frame, point (3,2)
        // gives 3 + 2*64 = 131.
        int pixelIndex = (int) (this.hitPoint.x + this.hitPoint.y * (halfWidth * 2));
        // An almost opaque pixel of the frame under the tilt point counts as a hit
        float alpha = (frame.pixels[pixelIndex] >> 24) & 0xff;
        if (alpha > 250) {
            this.app.playOverSound();
            // A hit starts the crash countdown and records crashPos from the current tilt.
            crashTimer = crashDuration;
            crashed = true;
            this.crashPos.x = this.app.getTilt().x;
            this.crashPos.y = this.app.getTilt().y;
            return true;
        }
        return false;
    }

    public boolean isCrashTimerActive() {
        return crashTimer != 0;
    }

    /**
     * Fraction of the countdown elapsed: crashTimer 1500 of 3000 returns 0.5.
     */
    public float getCrashProgress() {
        return 1.0f - (float) crashTimer / crashDuration;
    }

    /**
     * Outside bonus rounds, fewer than nine remaining rings limit what is shown (2 right after
     * reset); bonus rounds always show 9.
     */
    public int getVisibleSegmentCount() {
        return (pendingSegments < 9) && !bonusRound ?pendingSegments : 9;
    }

    public int getSegmentIndex(int segmentIndex) {
        return this.segments[segmentIndex].index;
    }

    public Offset getSegmentPos(int index) {
        Segment seg = this.segments[index];
        // Positions are relative to the camera offset that update last computed.
        return new Offset (
                seg.x - this.offset.x,
                seg.z - this.offset.y);
    }

    public float getSegmentY(int index) {
        return this.segments[index].y;
    }

    public float getSegmentAngle(int index) {
        return this.segments[index].angle;
    }

    public float randomOffset() {
        // nextRandom % 1000 gives 0 to 999, so the offset lies between 0 and slope*0.0999; slope
        // 25 gives up to about 2.5, and slope 0 keeps the tube straight.
        if (this.slope > 0.0) {
            return ((this.nextRandom() % 1000) * this.slope) / 10000.0f;
        }
        return 0.0f;
    }

    public void reset(int theme, int level, App app) {
        this.crashTimer = 0;
        this.crashDuration = 3000;
        this.crashed = false;
        this.score = -1;
        this.app = app;
        GameEngine host = GameEngine.instance;
        this.offset.x = 0.0f;
        this.offset.y = 0.0f;
        this.level = level;
        // Every twentieth level from 19 on is a bonus round: 19, 39, 59 and so on.
        bonusRound = ((this.level + 1) % 20) == 0 && this.level > 0;
        this.distance = 0.0;
        this.distanceScale = GameEngine.getScaleFactor() + 2.0f;
        // Seeding from theme plus level makes the ring layout the same on every replay of a level;
        // bonus rounds reseed from the clock below.
        this.randomSeed = theme + level;
        // Level -1 only loads one level texture; other levels reload the nine ring frames,
        // replacing the entries of frames.
        if (this.level == -1) {
            host.loadLevelTexture("l1", 1);
        } else {
            this.frames[0] = host.loadFrame("l1g4", 2, true);
            this.frames[1] = host.loadFrame("l1g2", 3, true);
            this.frames[2] = host.loadFrame("l1g7", 4, true);
            this.frames[3] = host.loadFrame("l1g13", 5, true);
            this.frames[4] = host.loadFrame("l1g22", 6, true);
            this.frames[5] = host.loadFrame("l1g17", 7, true);
            this.frames[6] = host.loadFrame("l1g24", 8, true);
            this.frames[7] = host.loadFrame("l1g25", 9, true);
            this.frames[8] = host.loadFrame("l1g16", 10, true);

        }
        this.pendingSegments = 2;
        this.segmentSpacing = 10.0f;
        this.speed = 1.5f;
        this.slope = 0.0f;
        this.bumpScale = 10.0f;
        if (this.bonusRound) {
            this.score = 0;
            this.pendingSegments = 0;
            this.segmentSpacing = 10.0f;
            this.randomSeed = (int) (host.getTimeMillis() % 10000);
            switch (theme) {
                case 1:
                    this.speed = 5.0f;
                    this.slope = 1.5f;
                    this.bumpScale = 20.0f;
                    break;
                case 2:
                    this.speed = 7.0f;
                    this.slope = 3.5f;
                    this.bumpScale = 30.0f;
                    break;
                default:
                    this.speed = 3.0f;
                    this.slope = 0.0f;
                    this.bumpScale = 10.0f;
                    break;
            }

        } else if (this.level < 0) {
            // Level -1 gets ten rings and a strong slope, and its end is never reached because
            // advanceSegment skips the finish for level -1.
            this.pendingSegments = 10;
            this.segmentSpacing = 10.0f;
            this.speed = 1.5f;
            this.slope = 25.0f;
        }
        List<Integer> indexList = new ArrayList<Integer>();
        List<Integer> shuffledIndex = new ArrayList<Integer>();
        for (int i = 0; i < 9; i++) {
            indexList.add(i);
        }
        // Draws without replacement until the pool is empty, giving a permutation of 0 to 8; the
        // sign and bound checks keep r a valid index even for a negative random value.
        while (indexList.size() > 0) {
            int r = this.nextRandom() % indexList.size();
            if (r < 0) {
                r *= -1;
            }
            if (r >= indexList.size()) {
                r = indexList.size() - 1;
            }
            shuffledIndex.add(indexList.get(r));
            indexList.remove(r);
        }
        this.scrollOffset = 0.0f;
        for (int i = 0; i < 9; i++) {
            this.segments[i].index = shuffledIndex.get(i);
            // Rings start at depths 20, 30, and so on up to 100, with the spacing of 10.
            this.segments[i].y = (i * this.segmentSpacing) + 20.0f;
            float normalizedRandom = (this.nextRandom() % 100) / 100.0f;
            // Sway is an even whole number: 0.37*10 = 3.7 rounds up to 4 and stays 4, while
            // 0.25*10 = 2.5 becomes 3 and then 2 after the integer halving and doubling.
            this.segments[i].sway = (float) ((int) Math.ceil(normalizedRandom * this.bumpScale) / 2) * 2;
            this.segments[i].x = this.randomOffset();
            this.segments[i].z = this.randomOffset();
            // A random value below 50 out of 0 to 99 flips the sway, so rings turn either way.
            if (this.nextRandom() % 100 - 50 < 0) {
                this.segments[i].sway *= -1;
            }
            this.segments[i].angle = 0.0f;
        }
        // frameIndex stays -1 until checkCollision sets it, and the last-passed position starts at
        // the origin.
        this.frameIndex = -1;
        this.lastX = 0.0f;
        this.lastY = 0.0f;
        this.lastZ = 0.0f;
    }

    public boolean isCrashed() {
        return this.crashed;
    }

    public float getScrollOffset() {
        return this.scrollOffset;
    }

    public int getScore() {
        // score starts at -1 outside bonus rounds and at 0 in them; distance only grows in bonus
        // rounds and is scaled by distanceScale.
        return this.score + (int) (this.distance * this.distanceScale);
    }

    public Offset interpolatePosition(float targetZ) {
        // A zero slope keeps every ring centred, so the path is the origin.
        if (this.slope == 0.0) {
            return new Offset(0,0);
        }
        Vec3 from = new Vec3(this.lastX, this.lastY, this.lastZ);
        Vec3 to = new Vec3(this.segments[0].x, this.segments[0].z, this.segments[0].y);
        int currentSegmentIndex = 0;
        // Walks forward over the rings whose depth is at or below targetZ, leaving from and to as
        // the span around it; before the first ring, the span starts at the last ring passed.
        while (currentSegmentIndex < 8) {
            Segment currentSeg = this.segments[currentSegmentIndex];
            float segZ = currentSeg.y;
            if (targetZ < segZ) {
                break;
            }
            Segment nextSeg = this.segments[currentSegmentIndex + 1];
            from.x = currentSeg.x;
            from.y = currentSeg.z;
            to.x = nextSeg.x;
            to.y = nextSeg.z;
            from.z = segZ;
            to.z = nextSeg.y;
            currentSegmentIndex++;
        }
        float length = to.z - from.z;
        // Control points sit halfway along the span on the depth axis only, so the curve leaves
        // and enters each ring heading straight down the tube; with from.z -2, to.z 8 and targetZ
        // 0, t is 0.2.
        float halfLength = length / 2.0f;
        Vec3 interpolated = Vec3.cubicInterpolate(from,
                new Vec3(from.x, from.y, from.z + halfLength),
                to,
                new Vec3(to.x, to.y, to.z - halfLength),
                (targetZ - from.z) / length);
        // Subtracting offset makes the result relative to the camera; update zeroes offset before
        // calling, so there it gets the absolute path point.
        return new Offset(interpolated.x - this.offset.x, interpolated.y - this.offset.y);
    }

    // Integer hash of the seed, used as a deterministic random sequence
    public int nextRandom() {
        int seed = this.randomSeed;
        seed = (seed ^ 61) ^ (seed >> 16);
        seed += seed << 3;
        seed ^= seed >> 4;
        seed *= 668265261;
        seed ^= seed >> 15;
        // The new value is stored as the seed, so each call advances the sequence and the same
        // seed always replays it.
        if (seed < 0) {
            seed *= -1;
        }
        this.randomSeed = seed;
        return seed;
    }

    public void advanceSegment() {
        // On a hit the method stops here: the ring is not recycled, and the crash countdown
        // already set by checkCollision takes over in update.
        if (this.checkCollision()) {
            return;
        }
        Segment firstSegment = this.segments[0];
        // The ring being passed becomes the start of the first curve span.
        this.lastX = firstSegment.x;
        this.lastY = firstSegment.z;
        this.lastZ = firstSegment.y;
        if (this.bonusRound) {
            // Bonus scoring by rings passed so far: 10 for each of the first five, 50 up to the
            // tenth, 100 up to the 25th, 200 up to the 50th, and nothing after that.
            if (-this.pendingSegments < 5) {
                this.score += 10;
            } else if (-this.pendingSegments < 10) {
                this.score += 50;
            } else if (-this.pendingSegments < 25) {
                this.score += 100;
            } else if (-this.pendingSegments < 50) {
                this.score += 200;
            }
            // Each bonus ring raises speed by 0.05 up to 7, tightens spacing by 0.05 down to 7.5
            // and raises slope by 0.2 up to 7.
            this.speed += 0.05f;
            if (this.speed > 7.0f) {
                this.speed = 7.0f;
            }
            if (firstSegment.angle < 0) {
                firstSegment.angle -= 0.5f;
                if (firstSegment.angle < -30.0f) {
                    firstSegment.angle = -30.0f;
                }
            } else {
                firstSegment.angle += 0.5f;
                if (firstSegment.angle > 30.0f) {
                    firstSegment.angle = 30.0f;
                }
            }
            this.segmentSpacing -= 0.05f;
            if (this.segmentSpacing < 7.5f) {
                this.segmentSpacing = 7.5f;
            }
            this.slope = (float) ((double) this.slope + 0.2);
            if (this.slope > 7.0f) {
                this.slope = 7.0f;
            }
        }
        // The passed ring is reused at the back, one spacing behind the farthest ring, with a
        // fresh offset.
        firstSegment.y = this.segments[8].y + this.segmentSpacing;
        firstSegment.x = this.randomOffset();
        firstSegment.z = this.randomOffset();
        if (this.bonusRound) {
            float normalizedRandom = (this.nextRandom() % 100) / 100.0f;
            firstSegment.sway = (float) ((int) Math.ceil(normalizedRandom * this.bumpScale) / 2) * 2;
            if (this.nextRandom() % 100 - 50 < 0) {
                firstSegment.sway *= -1;
            }
            firstSegment.angle = 0.0f;
        }
        // Shifting keeps segments ordered from nearest to farthest.
        for (int i = 1; i < 9; i++) {
            this.segments[i - 1] = this.segments[i];
        }
        this.segments[8] = firstSegment;
        this.pendingSegments--;
        // Outside bonus rounds and level -1, passing the last pending ring starts a 4000 countdown
        // with crashed false, which update ends with onLevelComplete; the rings are straightened
        // for the finish.
        if (!bonusRound && (this.pendingSegments <= 0) && (this.level != -1)) {
            this.crashDuration = 4000;
            this.crashTimer = this.crashDuration;
            this.app.playStartSound();
            this.savedSpeed = this.speed;
            this.crashed = false;
            for (int i = 0; i < 9; i++) {
                this.segments[i].x = 0.0f;
                this.segments[i].z = 0.0f;
            }
        }
    }

    public void update(float progress, float depthScale, int deltaTime) {
        // speedDirection -1 after a crash makes the ring rotation run backwards.
        float speedDirection = 1.0f;
        if (this.crashTimer > 0) {
            this.crashTimer += deltaTime;
            // Once the countdown sum reaches 0 or less, crashed picks game over or level complete,
            // and the tick ends early.
            if (this.crashTimer <= 0) {

                if (!crashed) {
                    this.app.onLevelComplete();
                } else {
                    this.app.onGameOver();
                }
                this.crashTimer = 0;
                return;
            }
            if (this.crashed) {
                speedDirection = -1.0f;
                // After a crash, progress is negated and halved, so the tube drifts back at half
                // speed.
                progress /= -2.0f;
            } else {
                // Slow down while the countdown runs
                this.speed *= (1.0f + (deltaTime / 950.0f));
            }
        }
        // delta is the scroll step, and depthDelta is the same step in depth units.
        float delta = progress * this.speed;
        this.scrollOffset -= delta;
        float depthDelta = depthScale * delta;
        // Distance only accrues in a running bonus round after the first ring has been passed,
        // since pendingSegments starts at 0 there.
        if (this.bonusRound && !this.crashed && this.pendingSegments != 0) {
            this.distance += delta * this.speed;
        }
        this.lastZ -= depthDelta;
        // offset is zeroed so interpolatePosition returns the absolute path point at depth 0,
        // which then becomes the new camera offset.
        this.offset.x = 0.0f;
        this.offset.y = 0.0f;
        this.offset = this.interpolatePosition(0.0f);


        // Wraps scrollOffset back into the range 0 to 1 after it goes negative.
        while (this.scrollOffset < 0.0f) {
            this.scrollOffset += 1.0f;
        }
        for (int i = 0; i < 9; i++) {
            this.segments[i].y -= depthDelta;
            if (!this.crashed) {
                this.segments[i].angle += (this.segments[i].sway * (depthDelta * speedDirection));


            }
        }
        boolean advanced = false;
        // Rings are recycled only when no countdown runs; the loop stops at the first checked ring
        // that is still 0.2 or more ahead.
        if (this.crashTimer == 0) {
            advanced = true;
            for (int i = 0; i < 9; i++) {
                if (!(this.segments[i].y < 0.2)) {
                    break;
                }
                this.advanceSegment();
            }
        }
        // If this tick's advance caused a crash, the depth step is undone so the rings stay where
        // the hit happened.
        if (!this.crashed || !advanced) {
            return;
        }
        for (int i = 0; i < 9; i++) {
            this.segments[i].y += depthDelta;

        }
    }
}
