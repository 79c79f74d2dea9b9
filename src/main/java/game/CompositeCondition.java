/*
 * Evaluates a boolean from child nodes and stores it in outcome, which isDone and getStage expose
 * as true/false and 1/0. render reads the children: exactly one for negation, otherwise a count
 * followed by the entries. update re-runs only the children it needs and combines them by opcode.
 * The any, all and comparison cases stop at the first child that decides the answer, so later
 * children are not updated in that pass.
 */
package game;

import mojo.DataReader;

/*
 * Boolean condition node. Opcode 0x1D negates its single child, 0x1E is true
 * when any child is done, 0x1F when every child is done; 0x20 to 0x24
 * compare the first child's value with each other child's value.
 */
public final class CompositeCondition extends Phase {

    public boolean outcome;
    public Phase[] children;

    public CompositeCondition() {
    }

    /**
     * Updates the child before reading its stage, so every comparison sees a freshly computed
     * value.
     */
    public final int childValue(int index) {
        Phase child = children[index];
        child.update();
        return child.getStage();
    }

    @Override
    public final void render(DataReader in) {
        // Negation has no count in the stream; every other opcode reads a count first.
        int count = opcode == 0x1D ? 1 : in.readIndex();
        children = new Phase[count];
        for (int i = 0; i < count; i++) {
            children[i] = (Phase) in.readEntryDirect();
        }
    }

    @Override
    public final boolean isDone() {
        return outcome;
    }

    @Override
    public final int getStage() {
        return outcome ? 1 : 0;
    }

    @Override
    public final void update() {
        // An opcode outside 0x1D to 0x24 leaves this false, so outcome becomes false.
        boolean result = false;

        switch (opcode) {
            case 0x1D: {
                Phase child = children[0];
                child.update();
                // Tests the child's done state, not its stage value.
                result = !child.isDone();
                break;
            }

            case 0x1E: {
                for (int i = 0; i < children.length; i++) {
                    Phase child = children[i];
                    child.update();
                    if (child.isDone()) {
                        result = true;
                        break;
                    }

                }
                break;
            }

            case 0x1F: {
                result = true;
                for (int i = 0; i < children.length; i++) {
                    Phase child = children[i];
                    child.update();
                    if (!child.isDone()) {
                        result = false;
                        break;
                    }

                }
                break;
            }

            // Every later child must equal child 0. With only one child the loop never runs, so
            // the result stays true; the same holds for 0x21 to 0x24.
            case 0x20: {
                int reference = childValue(0);
                result = true;
                for (int i = 1; i < children.length; i++) {
                    if (reference != childValue(i)) {
                        result = false;
                        break;
                    }

                }
                break;
            }

            // True when child 0 is at least every other child: 5 against 3 and 5 is true, 5
            // against 6 is false.
            case 0x21: {
                int reference = childValue(0);
                result = true;
                for (int i = 1; i < children.length; i++) {
                    if (reference < childValue(i)) {
                        result = false;
                        break;
                    }

                }
                break;
            }

            // True only when child 0 is strictly greater than every other child, so a tie makes it
            // false.
            case 0x22: {
                int reference = childValue(0);
                result = true;
                for (int i = 1; i < children.length; i++) {
                    if (reference <= childValue(i)) {
                        result = false;
                        break;
                    }

                }
                break;
            }

            // True when child 0 is at most every other child: 2 against 2 and 7 is true.
            case 0x23: {
                int reference = childValue(0);
                result = true;
                for (int i = 1; i < children.length; i++) {
                    if (reference > childValue(i)) {
                        result = false;
                        break;
                    }

                }
                break;
            }

            // True only when child 0 is strictly less than every other child, so a tie makes it
            // false.
            case 0x24: {
                int reference = childValue(0);
                result = true;
                for (int i = 1; i < children.length; i++) {
                    if (reference >= childValue(i)) {
                        result = false;
                        break;
                    }

                }
                break;
            }
        }
        outcome = result;
    }
}
