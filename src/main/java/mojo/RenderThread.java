/*
 * Runs the game loop on its own thread and hands lifecycle changes to it through a
 * request-and-acknowledge handshake on LOCK. A caller sets requestedState and waits on LOCK until
 * processRequest, running on the render thread, acts on it, updates currentState and notifies. The
 * loop reads requestedState after every frame and takes the lock only when a request is pending.
 */
package mojo;

import android.content.Context;
import android.opengl.EGL14;
import android.os.Handler;
import android.os.SystemClock;

import audio.AudioEngine;

public class RenderThread extends GameSurfaceView implements Runnable {
    /**
     * currentState is what the render thread has acted on and requestedState is what a caller
     * asked for; they differ while a request is pending.
     */
    public volatile int currentState;
    public volatile int requestedState;
    static final int STATE_PAUSE = 2;
    static final int STATE_RUN = 1;
    static final int STATE_DESTROY = 3;
    static final int STATE_RESIZE = 4;
    /**
     * Zero-length array used only as the monitor for wait and notify.
     */
    public static final Object[] LOCK = new Object[0];
    public Handler handler;

    public RenderThread(Context context) {
        super(context);
    }

    @Override
    public final void onStart() {
        currentState = STATE_RUN;
        requestedState = STATE_RUN;
        new Thread(this).start();
    }

    @Override
    public final void onContextLost() {
        synchronized (LOCK) {
            if (currentState == STATE_DESTROY)
                return;
            requestedState = STATE_DESTROY;
            // A paused render thread is blocked in processRequest's wait, so it must be notified
            // before it can see the destroy request.
            if (currentState == STATE_PAUSE)
                LOCK.notify();
            // Interrupts are swallowed and the wait repeats until the render thread acknowledges.
            while (requestedState != currentState)
                try {
                    LOCK.wait();
                } catch (InterruptedException e) {
                }
        }
    }

    @Override
    public final void onSurfaceLost() {
        synchronized (LOCK) {
            if (currentState != STATE_RUN)
                return;
            // A pending destroy is not replaced by a pause.
            if (requestedState == STATE_DESTROY)
                return;
            requestedState = STATE_PAUSE;
            while (requestedState != currentState)
                try {
                    LOCK.wait();
                } catch (InterruptedException e) {
                }
        }
    }

    @Override
    public final void handleResize() {
        synchronized (LOCK) {
            if (currentState != STATE_RUN)
                return;
            requestedState = STATE_RESIZE;
            // Resize leaves currentState unchanged; processRequest signals completion by setting
            // requestedState back to currentState.
            while (requestedState == STATE_RESIZE)
                try {
                    LOCK.wait();
                } catch (InterruptedException e) {
                }
        }
    }

    @Override
    public final void onResizeWhilePaused() {
        synchronized (LOCK) {
            if (currentState != STATE_PAUSE)
                return;
            requestedState = STATE_RUN;
            LOCK.notify();
            while (requestedState != currentState)
                try {
                    LOCK.wait();
                } catch (InterruptedException e) {
                }
        }
    }

    @Override
    public void run() {
        if (SDK.apiLevel >= 14) {
            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
            } catch (Exception e) {
            }
        }
        initialize();
        do {
            long frameStart = System.currentTimeMillis();
            AudioEngine.instance.update();
            Platform.runPendingActions();
            flushInput();
            renderer.screen.onUpdate();
            renderer.screen.onDraw();
            Game.frameCount++;
            Game.now += Game.frameTime;
            EGL14.eglSwapBuffers(eglDisplay, eglSurface);
            int frameTime = (int) (System.currentTimeMillis() - frameStart);
            // Aim for roughly 30 frames per second.
            int sleep = 33 - frameTime;
            if (sleep > 1) {
                sleep--;
                SystemClock.sleep(sleep);
            }
            if (requestedState == STATE_RUN)
                continue;
            if (processRequest())
                break;
        } while (true);
        if (contextLost) {
            Platform.context.finish();
        }
    }

    // Handles a pending state request; returns true when the render thread should exit.
    public final boolean processRequest() {
        // Checks run in order, so a thread released from pause falls through: a run request
        // resumes it and a destroy request tears down EGL. Only destroy returns true.
        synchronized (LOCK) {
            if (requestedState == STATE_PAUSE) {
                pause();
                currentState = STATE_PAUSE;
                LOCK.notify();
                // wait releases LOCK, letting other threads post the next request while the render
                // thread sleeps here.
                while (requestedState == STATE_PAUSE) {
                    try {
                        LOCK.wait();
                    } catch (InterruptedException e1) {}
                }
            }
            if (requestedState == STATE_RUN) {
                resume();
                currentState = STATE_RUN;
                LOCK.notify();
                return false;
            }
            if (requestedState == STATE_RESIZE) {
                updateViewport();
                requestedState = currentState;
                LOCK.notify();
                return false;
            }
            if (requestedState == STATE_DESTROY) {
                destroyEgl();
                currentState = STATE_DESTROY;
                LOCK.notify();
                return true;
            }
        }
        return false;
    }

    @Override
    public final void markContextLost() {
        contextLost = true;
        synchronized (LOCK) {
            // No waiting here: the loop sees the destroy after its current frame, and contextLost
            // makes run call Platform.context.finish().
            requestedState = STATE_DESTROY;
        }
    }
}
