/*
 * Runs a startup splash sequence as a small state machine, advanced once per onUpdate call. onShow
 * shows the splash image at a third of the screen width and a timer holds it. Black fades then
 * cover the switch to a loading image, the screen waits until the game reports it is running, and
 * finally it opens the main menu. showImage and layoutImage keep the single SpriteItem and its 2D
 * transform in step with the screen size. onDraw paints that sprite plus a fade quad whose alpha
 * is interpolated from the fade fields. State 1 is a shared fade step that jumps to nextState when
 * it ends.
 */
package app.cloud;

import app.codec.CodecUtil;
import app.geometry.Matrix2F;
import app.geometry.Matrix4F;
import game.GameLoader;
import game.MainMenuScreen2;
import mojo.Activity;
import mojo.Game;
import mojo.GlPrimitives;
import mojo.GlRenderer;
import mojo.SpriteItem;

public final class SplashScreen extends Activity {

    /**
     * Scale and offset that onDraw applies to the sprite; layoutImage rewrites it whenever the
     * image or the screen size changes.
     */
    public Matrix2F transform = new Matrix2F();

    public SpriteItem image;
    public int imageId;
    public int fitMode;

    /**
     * Current step: 2 just shown, 3 timed hold, 1 fading, 4 swap image, 5 wait for the game, 6
     * final hold, 0 idle.
     */
    public int state;
    /**
     * Millisecond clock value, truncated to int, from which onUpdate measures how long the current
     * step has lasted.
     */
    public int stateStartTime;
    public int cycleCount;

    public int frame = 1;
    public int nextState;
    public int fadeFrom;
    public int fadeTo;
    public int fadeFrames;

    public SplashScreen() {
        new Matrix4F();
    }

    /**
     * Disposes the previous sprite before loading the new one so only one image is held, then lays
     * it out at once using the new fitMode.
     */
    public void showImage(int resId, int fitMode, int imageId) {
        if (image != null) {
            image.dispose();
            image = null;
        }
        this.fitMode = fitMode;
        this.imageId = imageId;
        this.image = CodecUtil.loadImage(resId);
        layoutImage();
    }

    /**
     * Builds a scale-and-translate transform from the sprite and screen sizes; any fitMode other
     * than 0, 1, 2 or 4 leaves an identity transform, so the image draws unscaled at the origin.
     */
    public void layoutImage() {
        if (image == null) {
            return;
        }

        float sprW = image.width;
        float sprH = image.height;
        float screenW = Game.width;
        float screenH = Game.height;

        float scaleX = 1f;
        float scaleY = 1f;
        float translateX = 0f;
        float translateY = 0f;
        switch (fitMode) {
            case 0: {
                // Centered Image
                translateX = (screenW - sprW) / 2f;
                translateY = (screenH - sprH) / 2f;
                break;
            }
            case 1: {
                // Fill Screen
                scaleX = screenW / sprW;
                scaleY = screenH / sprH;
                break;
            }
            case 2: {
                // Cover the screen, keeping the aspect ratio
                float scale = Math.max(screenW / sprW, screenH / sprH);
                scaleX = scale;
                scaleY = scale;
                float nineW = scale * sprW;
                float nineH = scale * sprH;
                translateX = (screenW - nineW) / 2f;
                translateY = (screenH - nineH) / 2f;
                break;
            }
            case 4: {
                // One third of the screen width, centered
                float scale = screenW / (3f * sprW);
                scaleX = scale;
                scaleY = scale;
                float stampW = scale * sprW;
                float stampH = scale * sprH;
                translateX = (screenW - stampW) / 2f;
                translateY = (screenH - stampH) / 2f;
                break;
            }
        }

        transform.scaleX = scaleX;
        // Skew is cleared every time so no earlier value survives a relayout.
        transform.skewX = 0f;
        transform.skewY = 0f;
        transform.scaleY = scaleY;
        transform.translateX = translateX;
        transform.translateY = translateY;
    }

    private static final int HOLD = 1000;
    private static final int FADE = 10;

    @Override
    public void onUpdate() {
        int frameTime = ((int) System.currentTimeMillis()) - stateStartTime;
        switch (state) {
            case 3: {
                // Timer
                //
                long timeRemaining = (HOLD * 2) - frameTime;
                if (timeRemaining > HOLD) {
                    // Poll the game during the first second.
                    Game.instance.isRunning();
                    // The clock is read again because the poll above may have taken time.
                    frameTime = ((int) System.currentTimeMillis()) - stateStartTime;
                }

                timeRemaining = (HOLD * 2) - frameTime;
                if (timeRemaining < 0) {
                    // Fade out, then show the next image.
                    state = 1;
                    fadeFrom = 0;
                    fadeTo = 0xff;
                    frame = 0;
                    fadeFrames = FADE;
                    nextState = 4;
                }
                break;
            }
            case 5: {
                // Wait for the game.
                //
                if (Game.instance.isRunning()) {
                    state = 6;
                }
                break;
            }
            case 2: {
                // The first update after onShow simply starts the timed hold; stateStartTime was
                // already set in onShow.
                state = 3;
                break;
            }
            case 4: {
                // With cycleCount starting at 0, the first pass gives idx 1, so the loading-image
                // branch is taken; both branches fade back in from black.
                int idx = ++cycleCount;
                if (idx < 1) {
                    showImage(idx+AppBase.splashImage, 0, imageId);
                    state = 1;
                    fadeFrom = 0xff;
                    fadeTo = 0;
                    frame = 0;
                    fadeFrames = FADE;
                    nextState = 3;
                }
                else {
                    showImage(AppBase.loadingImage, 2, 0);
                    state = 1;
                    fadeFrom = 0xff;
                    fadeTo = 0;
                    frame = 0;
                    fadeFrames = FADE;
                    nextState = 5;
                }
                // The fade starts at frame 1 because this update counts as its first step.
                frame++;
                // The timer resets here, so the final hold in state 6 counts from when the new
                // image appeared, including the fade and the wait in state 5.
                stateStartTime = (int) System.currentTimeMillis();
                break;
            }
            case 6: {
                // Hold, then open the main menu.
                //
                if (frameTime > HOLD+HOLD+HOLD+HOLD/2) {
                    // State 0 is set before switching so later updates do nothing.
                    state = 0;
                    Game g = Game.instance;
                    GameLoader gl = (GameLoader) g;
                    gl.switchScreen(new MainMenuScreen2());
                }
                break;
            }
            default: {
                break;
            }
            case 1: {
                // Fade step
                frame++;
                // Once fadeFrames steps have run, the next state executes in this same update so
                // no frame is spent idle.
                if (frame > fadeFrames) {
                    state = nextState;
                    onUpdate();
                }
                break;
            }
        }
    }

    @Override
    public void onDraw() {
        GlRenderer.clear(imageId);
        // The sprite is drawn only once its texture exists with a nonzero GL id.
        if (image != null && !(image.texture == null || image.texture.handle.textureId == 0)) {
            GlRenderer.setTransform2D(transform);
            image.refresh();
        }

        if (state == 1) {
            // Draw Fade
            //
            int fadeA =  fadeFrom + (((fadeTo - fadeFrom)*frame) / fadeFrames);
            int color = fadeA << 24;
            GlPrimitives.drawQuad(color, 0, 0, Game.width, Game.height);
        }
    }

    @Override
    public void onSurfaceChanged(int w, int h) {
        Game.instance.update();
        // layoutImage reads Game.width and Game.height, so it runs after the update call to fit
        // the new surface.
        layoutImage();
    }

    @Override
    public void onHide() {
        if (image != null) {
            // The sprite is released while hidden; onShow loads it again.
            image.dispose();
            image = null;
        }
    }

    @Override
    public void onShow() {
        // Each showing restarts the sequence from state 2; imageId -1 is what onDraw then passes
        // to GlRenderer.clear.
        state = 2;
        showImage(AppBase.splashImage, 4, -1);
        stateStartTime = (int) System.currentTimeMillis();
    }
}
