/*
 * Builds a GameActivity with Robolectric and takes its RenderThread from Platform.surfaceView. It
 * fires the surface callbacks by hand so frames start, and gives the Wi-Fi service loopback DHCP
 * data. All input helpers dispatch straight to that view and then call run(), which alternates
 * main-looper idling with short real sleeps. This lets the render thread and main-thread work
 * advance together. waitFor and waitForScreen poll on top of run(). answer() drives the pause,
 * result and resume sequence for an activity started for a result, and type() fills a showing
 * AlertDialog prompt or else sends the text as one key event.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.EditText;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;
import mojo.Activity;
import mojo.Bounds;
import mojo.FadeTransition;
import mojo.Game;
import mojo.GameActivity;
import mojo.Platform;
import mojo.RenderThread;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import widgets.Widget;

/**
 * The host's part of a device, under Robolectric: it launches mojo.GameActivity, brings its surface
 * up so the render thread runs frames in real time, and feeds touches, keys and typed text to the
 * view as the window would. Used by the start command (GameHost) and by the tests.
 */
public final class GameDriver {
    /**
     * Kept so callers can drive the activity's lifecycle (pause, resume) after setup.
     */
    public final ActivityController<GameActivity> controller;
    public final GameActivity activity;
    public final RenderThread view;

    public GameDriver() {
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        // Read only after setup(), because the activity is what puts the view into
        // Platform.surfaceView.
        view = (RenderThread) Platform.surfaceView;
        // Runs the messages that setup left on the main looper before the surface callbacks are
        // fired.
        idle();
        SurfaceHolder holder = view.getHolder();
        // The surface callbacks are called by hand in the order a window uses: created first, then
        // changed with the view's current size.
        view.surfaceCreated(holder);
        view.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        // The device's Wi-Fi is this machine's loopback (mask 255.0.0.0), so LAN broadcasts reach
        // other instances here and the match server is reached at app.net.host.
        byte[] ip = InetAddress.getLoopbackAddress().getAddress();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = (ip[3] & 0xff) << 24 | (ip[2] & 0xff) << 16 | (ip[1] & 0xff) << 8 | ip[0] & 0xff;
        // In the same low-byte-first order, 0xff is the mask 255.0.0.0.
        dhcp.netmask = 0xff;
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    /** The current screen; during a fade, the screen being left. */
    public static Activity screen() {
        Activity s = Game.instance == null ? null : Game.instance.screen;
        return s instanceof FadeTransition ? ((FadeTransition) s).oldScreen : s;
    }

    public static void idle() {
        // Runs every main-looper message that is due now; nothing here waits for later ones.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the game run for ms milliseconds while the main thread's messages are handled. */
    public void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        // A do-while, so even run(0) idles the looper once.
        do {
            idle();
            // A real sleep, so the render thread, which runs in real time, gets to draw frames
            // between idles.
            SystemClock.sleep(5);
        } while (System.currentTimeMillis() < end);
    }

    /** Runs until cond holds or ms pass; returns whether it held. */
    public boolean waitFor(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            // The condition is tested before the deadline, so one that becomes true on the last
            // poll still counts. The wait can overshoot ms by one run(10) slice.
            if (System.currentTimeMillis() > end) return false;
            run(10);
        }
        return true;
    }

    public boolean waitForScreen(Class<?> type, long ms) {
        // During a fade, screen() reports the screen being left, so the no-fade check stops a
        // match on the old screen while it fades out.
        return waitFor(() -> type.isInstance(screen()) && !(Game.instance.screen instanceof FadeTransition), ms);
    }

    private void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, and meta state is 0; the pooled event is
        // recycled once dispatched.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A tap at a point of the view, in its pixels. */
    public void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        // The pause lets the game handle the tap on its next frames before the caller goes on.
        run(150);
    }

    /** A tap at the centre of a widget, whose bounds are in game units. */
    public void tapWidget(Widget w) {
        Bounds b = w.getBounds();
        // Game units are scaled to view pixels by the view's width over Game.width and its height
        // over Game.height.
        tap((b.left + b.right / 2f) * view.getWidth() / Game.width, (b.top + b.bottom / 2f) * view.getHeight() / Game.height);
    }

    /** A drag from one point to another in steps, one frame or so each. */
    public void drag(float x0, float y0, float x1, float y1, int steps) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        run(40);
        for (int i = 1; i <= steps; i++) {
            // Step i of steps lies i/steps of the way along; with 8 steps, step 4 is the midpoint.
            // With steps 0 only the down and the up are sent.
            touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps);
            run(40);
        }
        touch(MotionEvent.ACTION_UP, x1, y1);
        run(150);
    }

    /** A key pressed and released (android KeyEvent codes). */
    public void key(int code) {
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        // The gap between down and up lets the game see the key as held for a few frames.
        run(60);
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        run(150);
    }

    /**
     * Answers the screen the game started for a result (the Play services stand-in's sign-in), as
     * a device does: the game pauses under it, gets the result, then resumes. ok signs in with an
     * account; otherwise the player backed out. Returns whether one was waiting.
     */
    public boolean answer(boolean ok) {
        // getNextStartedActivityForResult consumes the recorded request, so a second call returns
        // false until the game starts another one.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null) return false;
        // The game is paused, given the result, then resumed, as it would be under a foreground
        // activity. A cancel passes no data Intent.
        controller.pause();
        activity.onActivityResult(started.requestCode, ok ? android.app.Activity.RESULT_OK : android.app.Activity.RESULT_CANCELED,
                ok ? new Intent().putExtra("googleSignInAccount", new GoogleSignInAccount()) : null);
        controller.resume();
        run(150);
        return true;
    }

    /** Typed text: into the native prompt when one shows (then OK), else as characters. */
    public void type(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so only a showing AlertDialog takes the
        // text.
        if (d instanceof AlertDialog && d.isShowing()) {
            EditText edit = findEdit(d.getWindow().getDecorView());
            edit.setText(text);
            ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            run(150);
            return;
        }
        // This constructor makes an ACTION_MULTIPLE event that carries the whole string at once.
        view.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), text, 0, 0));
        run(150);
    }

    /**
     * Depth-first search in child order that returns the first EditText found, or null when the
     * tree has none.
     */
    private static EditText findEdit(android.view.View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = findEdit(g.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }
}
