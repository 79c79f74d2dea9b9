/*
 * Copies Game.frameCount into Game.deviceHeight and calls the screen's onEnter whenever the count
 * exceeds its highest seen.
 */
package mojo;

public final class FrameStatsUpdater extends Base {
    public FrameStatsUpdater() {
    }

    @Override
    final public void run() {
        Game g = Platform.game;
        int c = Game.frameCount;
        Game.deviceHeight = c;
        Activity act = g.screen;
        if (c > act.maxFrameSeen) {
            act.maxFrameSeen = c;
            act.onEnter();
        }
    }
}
