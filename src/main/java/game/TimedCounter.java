/*
 * Pooled counter with two separate mechanisms. Elapsed time climbs through 31 levels whose
 * cumulative thresholds are built into a static table by the first constructor; advance moves
 * level and its lower/upper band, and reset clears it. For each channel, recomputePeriods turns a
 * table rate into a 16.16 fixed-point period, and shouldTick adds 1.0 per call and fires when the
 * carry reaches that period. nextStep cycles stepIndex through 0..3, skipping steps not enabled in
 * enabledMask.
 */
package game;

import mojo.PooledObject;

public final class TimedCounter extends PooledObject {
    public int baseline;
    public int[] channelCarry;
    public int channelCount;
    public byte[] channelLevels;
    public int channelMode;
    public int[] channelPeriod;
    public int channelRate;
    public int channelSize;
    public int elapsed;
    public int enabledMask;
    public int index;
    public int level;
    public int lower;
    public boolean looping;
    public boolean muted;
    public int pendingDrain;
    public int reserved;
    public int stepIndex;
    public String subtitle;
    public String title;
    public int upper;
    public static int[] levelThresholds;

    public final void recomputePeriods() {
        // Channel 0 is left alone. A rate b means b firings per 100 calls: b = 50 gives 131072, so
        // shouldTick fires every second call.
        for (int i = 1; i < 10; i++) {
            byte b = ResourceEntry.entries[i].data[this.channelLevels[i]];
            if (b > 0) {
                this.channelPeriod[i] = 6553600 / b;
                // A random starting carry staggers the channels, so channels with equal rates need
                // not fire on the same call.
                this.channelCarry[i] = BattleScreen.randomInt(this.channelPeriod[i] - 1);
            } else {
                // A non-positive rate disables the channel: carries grow in steps of 0x10000 and
                // never equal or pass this odd period.
                this.channelPeriod[i] = Integer.MAX_VALUE;
                this.channelCarry[i] = 0;
            }
        }
    }

    public final boolean shouldTick(ResourceEntry resourceEntry) {
        int i = resourceEntry.index;
        int[] iArr = this.channelCarry;
        int i2 = iArr[i] + 0x10000;
        boolean z = true;
        // The leftover above the period is kept, so fractional rates average out over many calls.
        if (i2 < this.channelPeriod[i]) {
            z = false;
        } else {
            i2 -= this.channelPeriod[i];
        }
        iArr[i] = i2;
        return z;
    }

    public final boolean nextStep() {
        int i;
        int i2 = this.stepIndex;
        int i3 = this.enabledMask;
        // With no bits set the step stays where it is and false is returned.
        if (i3 == 0) {
            return false;
        }
        // Bits 4, 5 and 6 enable steps 1, 2 and 3, and step 0 is always taken; from 0 with mask
        // 0x20, step 1 is skipped and step 2 chosen, and the next call wraps to 0.
        do {
            i2++;
            i = i2 % 4;
            if (i == 0) {
                break;
            }
        } while ((i3 & (1 << ((i - 1) + 4))) == 0);
        this.stepIndex = i;
        return true;
    }

    public final void reset() {
        int i = 0;
        while (true) {
            byte[] bArr = this.channelLevels;
            if (i < bArr.length) {
                // Channel levels are moved into pendingDrain, minus the overall level, before
                // everything restarts in the first band.
                this.pendingDrain += bArr[i];
                bArr[i] = 0;
                i++;
            } else {
                this.pendingDrain -= this.level;
                this.level = 0;
                this.elapsed = 0;
                this.lower = levelThresholds[0];
                this.upper = levelThresholds[1];
                return;
            }
        }
    }

    public final boolean advance(int i) {
        this.elapsed += i;
        // Below upper the level cannot change, so the search is skipped.
        if (this.elapsed < this.upper) {
            return false;
        }
        int i2 = 1;
        // Finds the first threshold above elapsed; the level is the band just below it.
        while (true) {
            int[] iArr = levelThresholds;
            if (i2 >= iArr.length) {
                break;
            } else if (this.elapsed >= iArr[i2]) {
                i2++;
            } else {
                this.level = i2 - 1;
                if (this.level == 30) {
                    this.lower = levelThresholds[this.level - 1];
                    this.upper = levelThresholds[this.level];
                } else {
                    this.lower = levelThresholds[this.level];
                    this.upper = levelThresholds[this.level + 1];
                }
                return true;
            }
        }
        // Past the last threshold the level is 30 and the band uses thresholds 29 and 30, keeping
        // both indexes inside the 31-entry table.
        this.level = i2 - 1;
        if (this.level == 30) {
            this.lower = levelThresholds[this.level - 1];
            this.upper = levelThresholds[this.level];
        } else {
            this.lower = levelThresholds[this.level];
            this.upper = levelThresholds[this.level + 1];
        }
        return true;
    }

    public TimedCounter() {
        // Cumulative thresholds for the 31 levels, built once from the price table
        if (levelThresholds == null) {
            // Shared by all instances; GameTables.prices must be loaded before the first counter
            // is built.
            int[] iArr = new int[31];
            int[] iArr2 = GameTables.prices;
            int i = iArr2[0];
            int i2 = i;
            // The gap between thresholds grows by the next price each level, with indexes past 9
            // reusing entry 9; if every price were 10, the thresholds would begin 0, 10, 30, 60.
            for (int i3 = 1; i3 < 31; i3++) {
                iArr[i3] = i;
                i2 += iArr2[Math.min(i3, 9)];
                i += i2;
            }
            levelThresholds = iArr;
        }
        this.channelLevels = new byte[10];
        this.channelCarry = new int[10];
        this.channelPeriod = new int[10];
        int[] iArr3 = levelThresholds;
        this.lower = iArr3[0];
        this.upper = iArr3[1];
    }
}
