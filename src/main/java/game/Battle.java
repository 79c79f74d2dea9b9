/*
 * Drives three tracks that each cycle through symbol samples, with positions and velocities in
 * 16.16 fixed point where 65536 is one whole position. stepVelocity moves a track and pulls its
 * velocity toward a target speed. beginPhase plans stops: first trackA on its next whole position,
 * then trackB and trackC on the symbol trackA will show there, each later plan offset by the steps
 * the earlier tracks still take. easeTrack then carries a track onto its planned goal over
 * timeLeft steps. Drawing goes through the shared canvas and the tempPoint scratch transform, and
 * drawBoard must fill DisplayItem.tmpBounds before each drawSprite.
 */
package game;

import app.games.service.ShortRecordTable;
import app.geometry.FixedAffine2;
import app.geometry.FixedBox;
import app.logging.ParcelCodec;
import graphics.DisplayItem;
import util.ByteArrayUtil;

public final class Battle {

    /**
     * Plans a stop on the first whole position at or after the braking point whose sample equals
     * symbol. symbol must appear in samples, otherwise the search never ends.
     */
    public static void seekTrack(Track track, int symbol, int countIndex) {
        int step = track.velocity;
        if (step == 0) {
            return;
        }
        // v is the speed in units of 1024 and serves as the braking step count; phase projects the
        // position after countIndex more steps at full speed plus a braking run of step*v -
        // 1024*v*v/2. Example: velocity 4096, position 0, countIndex 0 gives v 4 and phase 16384 -
        // 8192 = 8192.
        int v = step / 1024;
        int phase = step * v + (countIndex * step + track.position) - v * 1024 * v / 2;
        int pos = ParcelCodec.roundFixed(phase);
        int[] samples = track.samples;
        while (samples[(pos >> 16) % samples.length] != symbol) {
            pos += 65536;
            samples = track.samples;
        }
        track.goal = pos;
        // timeLeft is the v braking steps plus the whole steps, rounded up, needed to cover the
        // gap from the projection to the goal at the current velocity.
        track.timeLeft = v + (ParcelCodec.ceilFixed(ParcelCodec.divFixed(pos - phase, step)) >> 16);
    }

    /**
     * Moves the position by the velocity held before this call, then changes velocity toward
     * target by at most 2048. Example: velocity 0 and target 5000 give velocities 2048, 4096, then
     * 5000 over three calls.
     */
    public static void stepVelocity(Track track) {
        int v = track.velocity;
        int newV = track.target - v;
        int clamped = ByteArrayUtil.clamp(newV, -2048, 2048);
        track.position += v;
        track.velocity = v + clamped;
    }

    /**
     * Once timeLeft is used up it snaps to goal, stops and returns true; otherwise it applies dv =
     * 2 * (gap left after coasting) / remaining², the constant change that lands on goal. Example:
     * goal 65536, position 0, velocity 0, timeLeft 2 gives position 32768, then 65536, then true
     * on the third call.
     */
    public static boolean easeTrack(Track track) {
        int remaining = track.timeLeft;
        if (remaining <= 0) {
            track.position = track.goal;
            track.velocity = 0;
            return true;
        }
        track.timeLeft = remaining - 1;
        int v = track.velocity;
        int diff = track.goal - track.position - v * remaining;
        int dv = diff * 2 / (remaining * remaining);
        track.position += dv + v;
        track.velocity = dv + v;
        return false;
    }

    /**
     * Receives sprite rectangles and flags by id; drawBoard and drawOverlay both use ids 10 to 16.
     */
    public ShortRecordTable canvas;

    public FixedAffine2 origin = new FixedAffine2();
    public DisplayItem imageA;
    public DisplayItem imageB;
    public DisplayItem currentImage;
    public FixedAffine2 tempPoint = new FixedAffine2();
    public int state;
    public int counter;
    public int animCount;
    public int pendingMode;
    public int timeStep;
    public int frame;
    public int spriteIndex;
    public boolean paused;
    public int phase;
    public int difficulty;
    public TimedCounter army;
    public int frameCount;
    public int offsetX;
    public int velocity;
    public int height;
    public Track trackA = new Track();
    public Track trackB = new Track();
    public Track trackC = new Track();
    public int lastX;
    public int fadeStart;
    public int ticks;
    /**
     * Filled from the three Track fields at construction, so assigning a new object to trackA,
     * trackB or trackC later leaves this array holding the old one; sampleTrack indexes it 0 to 2.
     */
    public Track[] tracks = new Track[]{trackA, trackB, trackC};
    public int lastPhase;
    public int score;
    public int fadeEnd;
    public int lives;

    /**
     * true draws the seven board sprites; false clears flags 10 through 16, the same ids drawBoard
     * puts.
     */
    public final void drawOverlay(boolean flag) {
        if (flag) {
            drawBoard();
        } else {
            this.canvas.setFlag(10, flag);
            this.canvas.setFlag(11, flag);
            this.canvas.setFlag(12, flag);
            this.canvas.setFlag(13, flag);
            this.canvas.setFlag(14, flag);
            this.canvas.setFlag(15, flag);
            this.canvas.setFlag(16, flag);
        }
    }

    /**
     * Like seekTrack, but the target includes a random whole-unit offset. Paused mode searches for
     * a matching sample. Mode 1 with a negative spriteIndex steps one unit past the base when the
     * base already shows symbol. Other modes keep the random target. There is no zero-speed
     * guard here.
     */
    public final void updateTrack(Track track, int mode, int symbol, int countIndex) {
        int step = track.velocity;
        int v = step / 1024;
        int phase = step * v + (countIndex * step + track.position) - v * 1024 * v / 2;
        // The default target is the rounded projection plus a random whole number of units from
        // ByteArrayUtil.nextInt(1).
        int pos = ParcelCodec.roundFixed(phase) + (ByteArrayUtil.nextInt(1) << 16);
        if (paused) {
            int[] samples = track.samples;
            while (samples[(pos >> 16) % samples.length] != symbol) {
                pos += 65536;
                samples = track.samples;
            }
        } else if (mode == 1 && spriteIndex < 0) {
            int base = ParcelCodec.roundFixed(phase);
            if (symbol == track.samples[(base >> 16) % track.samples.length]) {
                pos = base + 65536;
            } else {
                pos = base;
            }
        }
        track.goal = pos;
        track.timeLeft = v + (ParcelCodec.ceilFixed(ParcelCodec.divFixed(pos - phase, step)) >> 16);
    }

    /**
     * scrollFixed splits into a frame index and a fraction; frames are 88 units tall, so the
     * indexed frame shifts up by fraction * 88 and the next frame fills the space below when the
     * fraction is nonzero. Example: scrollFixed 163840 (2.5) draws frames[2] 44 units above y and
     * frames[3] 44 units below it.
     */
    public final void drawFrame(int x, int y, int scrollFixed, int[] frames) {
        int scrollInt = scrollFixed >> 16;
        int scrollFrac = scrollFixed & 65535;
        int frameBase = frames[scrollInt % frames.length];
        int frameTop = frames[(scrollInt + 1) % frames.length];
        int drawY = y - scrollFrac * 88;
        this.tempPoint.translateX = x;
        this.tempPoint.translateY = drawY;
        this.imageB.drawFirstPart(frameBase, this.tempPoint);
        if (scrollFrac > 0) {
            this.tempPoint.translateX = x;
            this.tempPoint.translateY = drawY + 88 * 65536;
            this.imageB.drawFirstPart(frameTop, this.tempPoint);
        }
    }

    /**
     * Reads the box last computed into DisplayItem.tmpBounds, offsets it by cx and cy, converts it
     * to whole units and grows it by sizeDelta on every side. Example: left 10 and width 20 units
     * with cx 0 and sizeDelta 5 give x 5 and width 30.
     */
    public final void drawSprite(int spriteId, int cx, int cy, int sizeDelta) {
        FixedBox bounds = DisplayItem.tmpBounds;
        int left = bounds.left;
        int top = bounds.top;
        int w = bounds.right - left >> 16;
        int h = bounds.bottom - top >> 16;
        this.canvas.put(spriteId, ((left + cx) >> 16) - sizeDelta, ((top + cy) >> 16) - sizeDelta, w + sizeDelta * 2, h + sizeDelta * 2);
    }

    /**
     * Symbol under the track's current whole position; countIndex picks trackA, trackB or trackC.
     */
    public final int sampleTrack(int countIndex) {
        Track track = this.tracks[countIndex];
        int[] samples = track.samples;
        return samples[(track.position >> 16) % samples.length];
    }

    /**
     * Runs only from state 4 and moves to state 5, so the chooseImage call here keeps pool slot
     * 176.
     */
    public final void beginPhase() {
        if (this.state != 4) {
            return;
        }
        this.state = 5;
        this.animCount = 0;
        chooseImage();

        Track trackA = this.trackA;
        int trackASpeed = trackA.velocity;
        // trackA stops on its next whole position: goal is the position rounded up, and timeLeft
        // is the whole steps, rounded up, to reach it at the current velocity.
        int nextTick = ParcelCodec.ceilFixed(trackA.position);
        trackASpeed = ParcelCodec.ceilFixed(ParcelCodec.divFixed(nextTick - trackA.position, trackASpeed));
        trackA.timeLeft = trackASpeed >> 16;
        trackA.goal = nextTick;

        int nextTickB = this.trackA.goal;
        int[] samplesB = this.trackA.samples;
        // The symbol trackA will show at its goal becomes the target of the other two; trackB
        // plans from trackA's stop time and trackC from the sum of both, so they settle in the
        // order A, B, C.
        int symbol = samplesB[(nextTickB >> 16) % samplesB.length];
        int timeLeftA = this.trackA.timeLeft;
        updateTrack(this.trackB, 1, symbol, timeLeftA);
        int timeLeftB = timeLeftA + this.trackB.timeLeft;
        updateTrack(this.trackC, 2, symbol, timeLeftB);
    }

    /**
     * Starts from pool slot 176 and keeps it while the army is looping or muted; otherwise state 3
     * picks slot 177 and state 4 picks slot 178.
     */
    public final void chooseImage() {
        DisplayItem[] displayItems = DisplayItem.displayPool;
        this.currentImage = displayItems[176];
        if (this.army != null && (this.army.looping || this.army.muted)) {
            return;
        }
        this.currentImage = this.state != 3 ? (this.state != 4 ? this.currentImage : displayItems[178]) : displayItems[177];
    }

    /**
     * True in state 4 once trackC has reached its target velocity.
     */
    public final boolean isReady() {
        return this.state == 4 && this.trackC.velocity == this.trackC.target;
    }

    /**
     * The offset is 3 for phase 2, 0 for any other nonzero phase, and 6 or 9 for phase 0,
     * depending on whether difficulty is zero. Each track's samples repeat offset, offset+1,
     * offset+2, so six samples with offset 3 read 3,4,5,3,4,5.
     */
    public final void setPhase(int phase) {
        int offset;
        this.phase = phase;
        if (phase != 0) {
            if (phase != 1 && phase == 2) {
                offset = 3;
            } else {
                offset = 0;
            }
        } else if (this.difficulty == 0) {
            offset = 6;
        } else {
            offset = 9;
        }
        int value = 0;
        while (value < this.trackA.samples.length) {
            this.trackA.samples[value] = value % 3 + offset;
            value++;
        }
        int value2 = 0;
        while (value2 < this.trackB.samples.length) {
            this.trackB.samples[value2] = value2 % 3 + offset;
            value2++;
        }
        int value3 = 0;
        while (value3 < this.trackC.samples.length) {
            this.trackC.samples[value3] = value3 % 3 + offset;
            value3++;
        }
        // Places the tracks one whole position apart, so each starts on a different sample.
        this.trackA.position = 0;
        this.trackB.position = 65536;
        this.trackC.position = 131072;
    }

    /**
     * Each computeBounds fills the shared bounds that the next drawSprite reads, so every pair
     * must stay in this order; ids 11 to 13 grow by 5 on each side.
     */
    public final void drawBoard() {
        int left = this.origin.translateX;
        int top = this.origin.translateY;
        this.imageA.computeBounds(0, 2);
        drawSprite(10, left, top, 0);
        this.imageA.computeBounds(0, 5);
        drawSprite(11, left, top, 5);
        this.imageA.computeBounds(0, 7);
        drawSprite(12, left, top, 5);
        this.imageA.computeBounds(0, 9);
        drawSprite(13, left, top, 5);
        this.imageA.computeBounds(0, 10);
        drawSprite(14, left, top, 0);
        this.imageA.computeBounds(0, 11);
        drawSprite(15, left, top, 0);
        this.imageA.computeBounds(0, 12);
        drawSprite(16, left, top, 0);
    }
}
