/*
 * Sizes and places a container's children along one axis, as a row when orientation is 1 and as a
 * column otherwise. distributeWidth or distributeHeight first fills childSizes with each child's
 * main-axis size from its LayoutParams mode, and returns the total. layoutChildren then walks the
 * children in order, giving each its slot and advancing by the slot size plus spacing. measure
 * runs the same distribution and then measures every child to find the largest cross-axis extent.
 * childSizes and the static scratchSize are shared working state, so childSizes is valid only
 * right after a distribute call.
 */
package widgets;

import mojo.Bounds;

/**
 * Lays the children out in one row ({@code orientation == 1}) or one column, with {@code spacing} pixels between them.
 */
public final class LinearLayout2 extends Layout {
    /**
     * Static scratch output for measureWithMargins, shared by every instance and overwritten by
     * each measurement.
     */
    public static final Bounds scratchSize = new Bounds();

    public int orientation;
    public int spacing;

    /**
     * Main-axis size of each child from the latest distribute call; it is reallocated only when
     * too short, so it may be longer than childCount.
     */
    public int[] childSizes = new int[0];

    public LinearLayout2(int spacing, int orientation) {
        this.spacing = spacing;
        this.orientation = orientation;
    }

    @Override
    public final void layoutChildren(Container frame) {
        // An empty container returns before spacing * (childCount - 1) would go negative.
        if (frame.childCount == 0) return;

        if (orientation == 1) {
            // The gaps between children are taken out first, so percentages and fill shares refer
            // only to the space left for the children.
            int availWidth = frame.width
                    -frame.margins.marginLeft
                    -frame.margins.marginRight
                    -spacing * (frame.childCount-1);
            int availHeight = frame.height
                    -frame.margins.marginTop
                    -frame.margins.marginBottom;

            int left = frame.left + frame.margins.marginLeft;
            int top = frame.top + frame.margins.marginTop;
            // Fills childSizes, which the loop below reads for each slot width.
            availWidth = distributeWidth(frame, availWidth, availHeight);
            for (int i = 0; i < frame.childCount; i++) {
                Widget child = frame.children[i];
                int width = childSizes[i];
                // Every child gets the full available height, whatever its width.
                placeWithGravity(child, left, top, width, availHeight);
                left += width + spacing;
            }
        } else {
            int availWidth = frame.width
                    -frame.margins.marginLeft
                    -frame.margins.marginRight;
            int availHeight = frame.height
                    -frame.margins.marginTop
                    -frame.margins.marginBottom
                    -spacing*(frame.childCount-1);

            int left = frame.left + frame.margins.marginLeft;
            int top = frame.top + frame.margins.marginTop;
            // Fills childSizes, which the loop below reads for each slot height.
            availHeight = distributeHeight(frame, availWidth, availHeight);
            for (int i = 0; i < frame.childCount; i++) {
                Widget child = frame.children[i];
                int height = childSizes[i];
                // Every child gets the full available width, whatever its height.
                placeWithGravity(child, left, top, availWidth, height);
                top += height + spacing;
            }
        }
    }

    // width modes: 0 fixed, 1 percent of the available width, 2 weighted (weight 0 shares the rest evenly)
    public final int distributeWidth(Container c, int width, int height) {
        // Sum of main-axis sizes given out so far, returned as the total width of all children.
        int totalFixed = 0;
        int weightSum = 0;
        int fillCount = 0;
        // The array only grows, so indexes past childCount may hold stale sizes.
        if (childSizes.length < c.childCount) {
            childSizes = new int[c.childCount];
        }
        for (int i = 0; i < c.childCount; i++) {
            LayoutParams lp = c.children[i].margins;
            int size = lp.maxWidth;
            switch (lp.widthMode) {
                case 0 -> {
                    childSizes[i] = size;
                    totalFixed += size;
                }
                case 1 -> {
                    // Percent mode, e.g. maxWidth 25 of an available width 200 gives 50.
                    childSizes[i] = size * width / 100;
                    totalFixed += childSizes[i];
                }
                case 2 -> {
                    // Weight 0 marks a fill child; nonzero weights are summed for the proportional
                    // split below.
                    weightSum += size;
                    if (size == 0) fillCount++;
                }
            }
        }
        if (fillCount > 0) {
            // Fill children split what fixed and percent children leave; e.g. width 300, fixed 100
            // and two fill children give fillEach 100.
            int fillEach = (width - totalFixed) / fillCount;
            int total = 0;
            int next = fillEach;
            for (int i = 0; i < c.childCount; i++) {
                Widget child = c.children[i];
                LayoutParams lp = child.margins;
                if (lp.widthMode == 2) {
                    if (lp.maxWidth == 0) {
                        // Each fill child is measured against its running allowance, so space a
                        // smaller child does not use rolls over to the next one; with fillEach
                        // 100, a first child measuring 60 leaves the second a bound of 200 - 60 =
                        // 140.
                        measureWithMargins(child, scratchSize, next - total, height);
                        childSizes[i] = scratchSize.left;
                        total += childSizes[i];
                        next += fillEach;
                    }
                }
            }
            totalFixed += total;
        }
        if (weightSum > 0) {
            // Weighted children share what remains after fixed, percent and fill children, e.g.
            // remainWidth 120 with weights 1 and 2 gives 40 and 80; integer division drops any
            // remainder.
            int remainWidth = width - totalFixed;
            for (int i = 0; i < c.childCount; i++) {
                LayoutParams lp = c.children[i].margins;
                int size = lp.maxWidth;
                if (lp.widthMode == 2 && size != 0) {
                    childSizes[i] = size * remainWidth / weightSum;
                    totalFixed += childSizes[i];
                }
            }
        }
        return totalFixed;
    }

    // same as distributeWidth, along the vertical axis
    public final int distributeHeight(Container c, int width, int height) {
        // Same three modes as distributeWidth, read from heightMode and maxHeight, with fill
        // children measured by height.
        int totalFixed = 0;
        int weightSum = 0;
        int fillCount = 0;
        if (childSizes.length < c.childCount) {
            childSizes = new int[c.childCount];
        }
        for (int i = 0; i < c.childCount; i++) {
            LayoutParams lp = c.children[i].margins;
            int size = lp.maxHeight;
            switch (lp.heightMode) {
                case 0 -> {
                    childSizes[i] = size;
                    totalFixed += size;
                }
                case 1 -> {
                    childSizes[i] = size * height / 100;
                    totalFixed += childSizes[i];
                }
                case 2 -> {
                    weightSum += size;
                    if (size == 0) fillCount++;
                }
            }
        }
        if (fillCount > 0) {
            // Fill children split the height left after fixed and percent children, with unused
            // space rolling over to the next fill child.
            int fillEach = (height - totalFixed) / fillCount;
            int total = 0;
            int next = fillEach;
            for (int i = 0; i < c.childCount; i++) {
                Widget child = c.children[i];
                LayoutParams lp = child.margins;
                if (lp.heightMode == 2) {
                    if (lp.maxHeight == 0) {
                        measureWithMargins(child, scratchSize, width, next - total);
                        childSizes[i] = scratchSize.top;
                        total += childSizes[i];
                        next += fillEach;
                    }
                }
            }
            totalFixed += total;
        }
        if (weightSum > 0) {
            // Weighted children split what is left after fill children, e.g. remainHeight 90 with
            // weights 1 and 2 gives 30 and 60.
            int remainHeight = height - totalFixed;
            for (int i = 0; i < c.childCount; i++) {
                LayoutParams lp = c.children[i].margins;
                int size = lp.maxHeight;
                if (lp.heightMode == 2 && size != 0) {
                    childSizes[i] = size * remainHeight / weightSum;
                    totalFixed += childSizes[i];
                }
            }
        }
        return totalFixed;
    }

    @Override
    public final void measure(Container c, Bounds size, int maxW, int maxH) {
        // No children report a zero size and leave childSizes untouched.
        if (c.childCount == 0) {
            size.left = 0;
            size.top = 0;
            return;
        }
        if (orientation == 1) {
            // Gaps are removed before distributing and added back below, e.g. 3 children with
            // spacing 4 and maxW 200 distribute 192 and report total + 8.
            maxW -= spacing * (c.childCount-1);
            int totalFixed = distributeWidth(c, maxW, maxH);
            int maxHeight = 0;
            Bounds s = scratchSize;
            for (int i = 0; i < c.childCount; i++) {
                Widget child = c.children[i];
                int assignedWidth = childSizes[i];
                // Each child is measured at its assigned width to learn its height; the row's
                // height is the tallest one.
                measureWithMargins(child, s, assignedWidth, maxH);
                maxHeight = Math.max(maxHeight, s.top);
            }
            size.left = totalFixed + spacing*(c.childCount-1);
            size.top = maxHeight;
        } else {
            maxH -= spacing * (c.childCount-1);
            int totalFixed = distributeHeight(c, maxW, maxH);
            int maxWidth = 0;
            Bounds s = scratchSize;
            for (int i = 0; i < c.childCount; i++) {
                Widget child = c.children[i];
                int assignedHeight = childSizes[i];
                // Each child is measured at its assigned height to learn its width; the column's
                // width is the widest one.
                measureWithMargins(child, s, maxW, assignedHeight);
                maxWidth = Math.max(maxWidth, s.left);
            }
            size.left = maxWidth;
            size.top = totalFixed + spacing*(c.childCount-1);
        }
    }
}
