/*
 * Base pooled phase whose defaults report not done, stage 0, and do nothing on update.
 */
package game;

import mojo.PooledObject;

public class Phase extends PooledObject {

    public int opcode;

    public boolean isDone() {
        return false;
    }

    public int getStage() {
        return 0;
    }

    public void update() {
    }
}
