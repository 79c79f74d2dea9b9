/*
 * Drives rendering from display vsync events received on this thread's looper. run raises
 * priority, initializes, creates the receiver and requests the first vsync. Each callback handles
 * any pending state request, quitting the looper on destroy, then requests the next vsync and
 * renders through renderFrame.
 */
package mojo;

import android.content.Context;
import android.os.Looper;
import android.view.DisplayEventReceiver;

public final class VsyncRenderThread extends ThrottledRenderThread {
    public VsyncReceiver vsyncReceiver;

    public final class VsyncReceiver extends DisplayEventReceiver {

        public VsyncReceiver(Looper looper) {
            super(looper);
        }

        public final void onVsync(long timestampNanos, int builtInDisplayId) {
            if (requestedState != STATE_RUN) {
                if (processRequest()) {
                    Looper.myLooper().quit();
                    return;
                }
            }
            // Requesting the next vsync before rendering keeps callbacks arriving every frame.
            vsyncReceiver.scheduleVsync();
            renderFrame(timestampNanos);
        }

        /**
         * Same handling for the overload that also carries a frame number.
         */
        public final void onVsync(long timestampNanos, int builtInDisplayId, int frame) {
            if (requestedState != STATE_RUN) {
                if (processRequest()) {
                    Looper.myLooper().quit();
                    return;
                }
            }
            vsyncReceiver.scheduleVsync();
            renderFrame(timestampNanos);
        }
    }

    public VsyncRenderThread(Context context) {
        super(context);
    }

    @Override
    public final void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
        initialize();
        Looper.prepare();
        vsyncReceiver = new VsyncReceiver(Looper.myLooper());
        vsyncReceiver.scheduleVsync();
        Looper.loop();
        if (contextLost) {
            Platform.context.finish();
        }
    }
}
