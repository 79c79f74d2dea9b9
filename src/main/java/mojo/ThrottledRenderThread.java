/*
 * Paces rendering for callback-driven render threads. renderFrame takes each display timestamp and
 * draws only when the callback is not stale and the last deadline has passed, updating audio at
 * most once per sync interval. setRefreshRate sets these thresholds and a 24 ms game step.
 */
package mojo;

import android.content.Context;
import android.opengl.EGL14;

import audio.AudioEngine;

abstract public class ThrottledRenderThread extends RenderThread {
    public int skipThresholdNs;
    public int scheduleOffsetNs;
    public int syncIntervalNs;
    public long nextSyncNs;
    public long nextDeadlineNs;
    public int currentFps;

    public ThrottledRenderThread(Context context) {
        super(context);
    }

    public final void renderFrame(long frameTimeNs) {
        // Drop frames that are already late or arrive before the next deadline.
        int gap = (int) (System.nanoTime() - frameTimeNs);
        if (gap > skipThresholdNs)
            return;
        if (nextDeadlineNs > frameTimeNs)
            return;
        // With an offset near 27.8 ms at 60 Hz, the callback 16.7 ms later is skipped and the one
        // at 33.3 ms draws.
        nextDeadlineNs = frameTimeNs + scheduleOffsetNs;
        if (frameTimeNs > nextSyncNs) {
            nextSyncNs = frameTimeNs + syncIntervalNs;
            AudioEngine.instance.update();
        }
        Platform.runPendingActions();
        flushInput();
        renderer.screen.onUpdate();
        renderer.screen.onDraw();
        Game.frameCount++;
        Game.now += Game.frameTime;
        EGL14.eglSwapBuffers(eglDisplay, eglSurface);
    }

    @Override
    final public void setRefreshRate(int refreshRate) {
        if (currentFps != refreshRate) {
            currentFps = 30;
            int fps;
            int drawRate = 24;

            // Example: 60 Hz gives fps 67 and a skip threshold of 1000000000/67, about 14.9 ms.
            fps = refreshRate / 8 + refreshRate;

            skipThresholdNs = 1000000000 / fps;
            scheduleOffsetNs = 27777777;
            nextSyncNs = 0L;
            syncIntervalNs = 28000000;
            Game.frameTime = drawRate;
            int i = Game.now;
            // Rounds now up to a multiple of 24; for example, 50 becomes 72.
            if (i > 0)
                Game.now = ((drawRate + i) - 1) / drawRate * drawRate;
        }
    }
}
