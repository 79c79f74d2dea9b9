/*
 * Drives rendering from Choreographer frame callbacks on a looper thread. run raises priority,
 * initializes, posts the first callback and blocks in Looper.loop; each doFrame first handles any
 * pending state request, then reposts itself and renders through renderFrame.
 */
package mojo;

import android.content.Context;
import android.os.Looper;
import android.view.Choreographer;

public final class ChoreographerRenderThread extends ThrottledRenderThread implements Choreographer.FrameCallback {
    public Choreographer choreographer;

    public ChoreographerRenderThread(Context context) {
        super(context);
    }

    @Override
    public final void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
        initialize();
        Looper.prepare();
        choreographer = Choreographer.getInstance();
        choreographer.postFrameCallback(this);
        Looper.loop();
        if (contextLost) {
            Platform.context.finish();
        }
    }

    @Override
    public final void doFrame(long frameTimeNanos) {
        if (requestedState != STATE_RUN) {
            if (processRequest()) {
                // Quitting ends Looper.loop in run, which then calls Platform.context.finish() if
                // the context was lost.
                Looper.myLooper().quit();
                return;
            }
        }
        choreographer.postFrameCallback(this);
        renderFrame(frameTimeNanos);
    }
}
