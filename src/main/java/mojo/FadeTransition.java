/*
 * Cross-fades between screens under a black overlay whose alpha runs over 240 units of Game.now.
 * Phase 1 fades the old screen out from alpha 0 to 255. When it ends, onUpdate hides the old
 * screen and starts phase 2, fading the next screen in from 255 to 0. When that ends, phase 0
 * hands Game.instance.screen to the next screen. createTransition retargets a fade that is
 * running, and onDraw paints the current screen under the overlay.
 */
package mojo;

public final class FadeTransition extends Activity {
    public Activity currentScreen;
    public Activity nextScreen;
    public int startTime;
    public Activity oldScreen;
    /**
     * Set to 1 by createTransition, to 2 when the fade-in starts and to 0 when it finishes.
     */
    public int phase;
    public int alpha;
    public int fromAlpha;
    public int toAlpha;

    @Override
    public final void onUpdate() {
        int elapsed = Game.now - this.startTime;
        if (elapsed > 240) {
            int p = this.phase;
            if (p == 1) {
                this.oldScreen.setShown(false);
                Platform.collectGarbage();
                Game.instance.getClass();
                this.oldScreen.getClass();
                this.nextScreen.getClass();
                this.phase = 2;
                // Offset 1 backdates the start by one unit, so the fade-in opens at alpha 255 -
                // 255*1/240 = 254.
                start(this.nextScreen, 255, 0, 1);
                this.nextScreen.setSuspended(false);
                this.nextScreen.setShown(true);
            } else if (p == 2) {
                this.phase = 0;
                Game.instance.screen = this.nextScreen;
                Activity a = this.nextScreen;
                // Flag 4 makes onFirstShown run at most once per screen.
                if ((a.flags & 4) != 0) {
                    return;
                }
                a.flags |= 4;
                a.onFirstShown();
            }
        } else {
            if (this.phase == 2) {
                // Only the incoming screen is updated; during the fade-out the old screen is left
                // frozen.
                this.currentScreen.onUpdate();
            }
            int from = this.fromAlpha;
            int to = this.toAlpha;
            // Linear interpolation: from 0 to 255 at elapsed 120 gives 127.
            this.alpha = from + (to - from) * elapsed / 240;
        }
    }

    public final void start(Activity screen, int fromAlpha, int toAlpha, int offset) {
        this.currentScreen = screen;
        this.startTime = Game.now - offset;
        this.fromAlpha = fromAlpha;
        this.toAlpha = toAlpha;
        this.alpha = fromAlpha + (toAlpha - fromAlpha) * offset / 240;
    }

    /**
     * Back presses are ignored while the fade runs.
     */
    @Override
    public final void dispatchBack() {
        return;
    }

    @Override
    public final FadeTransition createTransition(Activity next) {
        int p = this.phase;
        if (p == 1) {
            // During a fade-out only the destination changes, and the running fade continues.
            this.nextScreen = next;
        } else if (p == 2) {
            Activity a = this.nextScreen;
            this.oldScreen = a;
            this.nextScreen = next;
            a.setSuspended(true);
            this.phase = 1;
            int elapsed = Game.now - this.startTime;
            // Restarting the fade-out at offset 240 - elapsed keeps the overlay near its current
            // darkness: 60 units into a fade-in the alpha is 192, and offset 180 gives 191.
            start(this.oldScreen, 0, 255, Math.max(0, 240 - elapsed));
        }
        return this;
    }

    @Override
    public final void onDraw() {
        this.currentScreen.onDraw();
        // The overlay colour holds alpha in the top byte and zero in the lower 24 bits.
        GlPrimitives.drawQuad(this.alpha << 24, 0.0f, 0.0f, Game.width, Game.height);
    }

    @Override
    public final void onSurfaceChanged(int w, int h) {
        this.currentScreen.onSurfaceChanged(w, h);
    }
}
