/*
 * Hosts the game inside one Android activity. onCreate detects TV-style devices, loads an
 * API-level specific SDK helper by reflection, checks and parses the "mf" asset into the static
 * Manifest fields, then builds the surface view, gives it a GameLoader as renderer, publishes both
 * through Platform and shows the view. Key, touch and trackball events go straight to that view.
 * The lifecycle callbacks keep the static resumed, started and resultPending flags, let the view
 * drop its surface on pause and replay its size on resume, and prompt the billing service.
 * onDestroy closes billing and ends the process, and results for two request codes go to
 * SignInManager.
 */
package mojo;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import app.iap.BillingPurchaseService;
import app.logging.ParcelCodec;
import app.signin.SignInManager;

import game.GameLoader;

import com.android.billingclient.api.BillingClientImpl;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import com.google.android.gms.tasks.Task;

public class GameActivity extends android.app.Activity implements DisplayManager.DisplayListener
{
    /**
     * Created in onCreate and set as the content view; every input event and the pause, resume and
     * destroy handling below act on it.
     */
    public GameSurfaceView view;
    /**
     * The default display at creation time; onDisplayChanged uses its id to pick out the events
     * that concern the game.
     */
    public Display display;

    /**
     * True from onStart or onResume until onPause.
     */
    public static boolean resumed;
    /**
     * True between onStart and onStop.
     */
    public static boolean started;
    /**
     * Computed once in onCreate.
     */
    public static boolean isTv;

    /**
     * Set whenever an activity result arrives and cleared at the end of the next onResume; while
     * it is set, onResume skips the purchase query.
     */
    public static boolean resultPending;

    @Override
    public final void onDisplayAdded(final int displayId)
    {
    }

    @Override
    public final void onDisplayChanged(final int displayId)
    {
        // Changes to any other display, such as a second screen, are ignored.
        if (displayId == display.getDisplayId())
        {
            final GameSurfaceView var_view = view;

            // the refresh rate is only applied once an EGL display exists
            if (GameSurfaceView.eglDisplay != null)
            {
                // Rounds the rate to the nearest whole number, e.g. 59.94 + 0.5 = 60.44, floored
                // to 60. The view's display is the same object as this.display, assigned in
                // onCreate.
                var_view.setRefreshRate((int) Math.floor(var_view.display.getRefreshRate() + 0.5F));
            }
        }
    }

    @Override
    public final void onDisplayRemoved(final int displayId)
    {
    }

    @Override
    public final boolean dispatchKeyEvent(final KeyEvent var_key_event)
    {
        return view.dispatchKeyEvent(var_key_event);
    }

    @Override
    public final boolean dispatchTouchEvent(final MotionEvent var_motion_event)
    {
        // Touch events are reported as consumed whatever the view does with them; trackball events
        // below are treated the same way.
        view.dispatchTouchEvent(var_motion_event);
        return true;
    }

    @Override
    public final boolean dispatchTrackballEvent(final MotionEvent var_motion_event)
    {
        view.dispatchTrackballEvent(var_motion_event);
        return true;
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent var_intent)
    {
        // Set before any branch, so even results handled by super make the following onResume skip
        // queryInAppPurchases.
        resultPending = true;

        // These two codes never reach super. 29442 carries a Google sign-in result; 29443 only
        // acts when resultCode is 10001 and is otherwise dropped.
        if ((requestCode == 29442) || (requestCode == 29443))
        {
            final SignInManager manager = SignInManager.getInstance();

            if (requestCode == 29442)
            {
                final Task var_task = GoogleSignIn.getSignedInAccountFromIntent(var_intent);

                // Clients are set up only when the result holds an account. Every other outcome
                // ends in onDisconnected.
                if (var_task.isSuccessful())
                {
                    manager.setupClients((GoogleSignInAccount) var_task.getResult());
                    return;
                }

                manager.onDisconnected();
            }
            else if ((requestCode == 29443) && (resultCode == 10001))
            {
                manager.onConnectionFailed();
            }
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, var_intent);
        }
    }

    @Override
    public void onCreate(final Bundle var_saved_state)
    {
        super.onCreate(var_saved_state);

        // Assigned before the system services and package manager are queried below.
        Platform.context = this;

        final UiModeManager var_ui_mode_manager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);

        // Any one of three signs marks a TV: the UI mode is television, the launch intent has the
        // leanback launcher category, or the device reports no touchscreen.
        isTv = ((var_ui_mode_manager != null) && (var_ui_mode_manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION))
                || getIntent().hasCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                || (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN));

        SDK.apiLevel = Build.VERSION.SDK_INT;
        final String var_sdk_class_name;

        // The SDK implementation is chosen by class name and created by reflection, so the names
        // must match real classes. If loading fails the exception is swallowed and SDK.instance
        // stays null, and the first SDK.instance call below then throws.
        if (SDK.apiLevel >= 24)
        {
            var_sdk_class_name = "mojo.SDK24";
        }
        else
        {
            var_sdk_class_name = "mojo.SDK21";
        }

        SDK var_sdk = null;

        try
        {
            final Class var_class_manager = Class.forName(var_sdk_class_name);
            var_sdk = (SDK) var_class_manager.newInstance();
        }
        catch (final Exception var_e)
        {
        }

        SDK.instance = var_sdk;

        // permitAll lifts StrictMode's thread checks, so the asset read and library load below run
        // on the main thread without StrictMode penalties.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        Platform.context = this;
        Platform.assets = getAssets();
        Platform.configuration = getResources().getConfiguration();

        System.loadLibrary("mojo");

        // game manifest: magic, size and checksum header followed by the game data
        final DataReader var_reader = Platform.loadAsset("mf");

        if (var_reader == null)
        {
            throw new IllegalStateException();
        }

        // Bytes left in the reader; the header alone needs 8.
        final int var_valid_size = var_reader.limit - var_reader.bytePos;

        if (var_valid_size < 8)
        {
            throw new IllegalStateException();
        }

        // Only the low 16 bits of the first index are compared with the fixed signature.
        final int var_signature = var_reader.readIndex() & 0xFFFF;

        if (var_signature != 0xACDC)
        {
            throw new IllegalStateException();
        }

        // The declared size must equal the remaining byte count exactly, e.g. a 300 byte asset
        // must declare 300, so a truncated or padded asset is rejected.
        final int var_manifest_size = var_reader.readIndex() & 0xFFFF;

        if (var_valid_size != var_manifest_size)
        {
            throw new IllegalStateException();
        }

        // checksum covers the data after the 8 byte header
        final int var_crc32_hash_sum_base = ParcelCodec.crc32(var_reader.data, var_manifest_size - 8);
        // The stored checksum is read after the hash is computed and must match it.
        final int var_crc32_hash_sum_current = var_reader.readInt();

        if (var_crc32_hash_sum_base != var_crc32_hash_sum_current)
        {
            throw new IllegalStateException();
        }

        // The first string is read only to move past it.
        var_reader.readString();

        Manifest.vendor = var_reader.readString();
        Manifest.product = var_reader.readString();
        Manifest.version = var_reader.readString();

        // Each key takes 8 shorts, e.g. 3 keys fill 24. With a count of zero Manifest.keyCodes is
        // left as it was.
        final int var_key_count = var_reader.readIndex();

        if (var_key_count > 0)
        {
            final int var_key_length = var_key_count * 8;
            Manifest.keyCodes = new short[var_key_length];
            var_reader.readShortsInto(Manifest.keyCodes, 0, var_key_length);
        }

        // Names, firstValues and lastValues are parallel arrays: entry i of each comes from the
        // same record of a string and two ints.
        final int var_name_count = var_reader.readIndex();

        Manifest.names = new String[var_name_count];
        Manifest.firstValues = new int[var_name_count];
        Manifest.lastValues = new int[var_name_count];

        int var_index;

        for (var_index = 0; var_index < var_name_count; ++var_index)
        {
            Manifest.names[var_index] = var_reader.readString();
            Manifest.firstValues[var_index] = var_reader.readInt();
            Manifest.lastValues[var_index] = var_reader.readInt();
        }

        final int var_string_count = var_reader.readIndex();
        Manifest.strings = new String[var_string_count];

        for (var_index = 0; var_index < var_string_count; ++var_index)
        {
            Manifest.strings[var_index] = var_reader.readString();
        }

        // Alias records are sparse, an index followed by a string; the array is sized to the
        // string count, so each index must be below var_string_count. With no aliases
        // Manifest.aliases is left untouched.
        final int var_alias_count = var_reader.readIndex();

        if (var_alias_count > 0)
        {
            Manifest.aliases = new String[var_string_count];
            var_index = 0;

            while (var_index < var_alias_count)
            {
                int var_alias_index = var_reader.readIndex();
                Manifest.aliases[var_alias_index] = var_reader.readString();

                var_index++;
            }
        }

        final DisplayManager var_display_manager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        // A null handler means the callbacks arrive on this thread's looper, the main thread.
        var_display_manager.registerDisplayListener(this, null);

        display = getWindowManager().getDefaultDisplay();

        final Window var_window = getWindow();
        // Window features must be requested before setContentView, which Android enforces by
        // throwing, so this setup stays ahead of the view creation below.
        var_window.setBackgroundDrawable(null);
        var_window.setFlags(0x400, 0x400);
        var_window.requestFeature(Window.FEATURE_NO_TITLE);

        SDK.instance.initDisplay(display, var_window);

        if (SDK.apiLevel >= 9)
        {
            setRequestedOrientation(6);
        }

        // The SDK helper builds the surface view; its GameLoader renderer is the same object
        // Platform.game hands out.
        final RenderThread var_surface_view = SDK.instance.createHelper(this);
        view = var_surface_view;
        // The one game: the surface view runs it and Platform hands it out.
        Platform.game = var_surface_view.renderer = new GameLoader();
        final Display var_display = display;
        Platform.surfaceView = var_surface_view;
        var_surface_view.display = var_display;
        // The view shares Platform's handler and is reachable through Platform.surfaceView.
        var_surface_view.handler = Platform.handler;
        var_surface_view.setKeepScreenOn(true);
        SDK.instance.setFullscreen(var_surface_view, true);
        (var_surface_view.holder = var_surface_view.getHolder()).addCallback(var_surface_view);

        if (SDK.apiLevel < 9)
        {
            var_surface_view.holder.setFormat(4);
        }

        // Both the sensor manager and the sensor are kept on the view.
        var_surface_view.accelerometer = (var_surface_view.sensorManager = (SensorManager) var_surface_view.getContext().getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(1);
        Platform.context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
        var_surface_view.setFocusable(true);
        var_surface_view.setFocusableInTouchMode(true);
        // Focusable in touch mode and focused, so the view keeps receiving key input after the
        // user touches the screen.
        var_surface_view.requestFocus();

        setContentView(view);
    }

    @Override
    public final void onDestroy()
    {
        final GameSurfaceView var_view = view;

        // The view's context is given up at most once; if it is already lost the call is skipped.
        if (!GameSurfaceView.contextLost)
        {
            var_view.onContextLost();
        }

        final BillingPurchaseService manager = BillingPurchaseService.instance;

        if (manager != null)
        {
            final BillingClientImpl var_billing_client = manager.billingClient;

            if (var_billing_client != null)
            {
                // Ends the billing connection if the service and its client exist.
                var_billing_client.endConnection();
            }
        }

        super.onDestroy();
        // Ends the process after the activity is torn down, so no static state here, in Manifest
        // or in SDK survives to the next launch.
        System.exit(0);
    }

    @Override
    public final void onPause()
    {
        resumed = false;
        final GameSurfaceView someView = view;

        // The surface is dropped only while it is alive, sized, not yet paused and its context not
        // lost, so a second pause does nothing.
        if (GameSurfaceView.surfaceAlive && (GameSurfaceView.renderWidth != 0) &&
                (!GameSurfaceView.paused) && (!GameSurfaceView.contextLost))
        {
            someView.onSurfaceLost();
        }

        super.onPause();
    }

    @Override
    public final void onResume()
    {
        final BillingPurchaseService manager = BillingPurchaseService.instance;

        if (manager != null)
        {
            // Without billing support, a reconnect is started with the manager as listener, but
            // only once products were queried. With support, purchases are queried unless this
            // resume follows an activity result or no listener waits.
            if (!manager.billingSupported)
            {
                if (manager.productsQueried)
                {
                    manager.billingClient.startConnection(manager);
                }
            }
            else if ((!resultPending) && manager.hasAnyListener())
            {
                manager.queryInAppPurchases();
            }
        }

        resumed = true;

        final GameSurfaceView var_view = view;

        // a paused but still alive surface is brought back by replaying its last size
        if (GameSurfaceView.paused && GameSurfaceView.surfaceAlive)
        {
            var_view.surfaceChanged(var_view.holder, 0, var_view.viewWidth, var_view.viewHeight);
        }

        // Cleared here so a later resume that does not follow a result queries purchases again.
        resultPending = false;
        super.onResume();
    }

    @Override
    public final void onStart()
    {
        // onStart also marks the activity as resumed, ahead of onResume.
        resumed = true;
        started = true;
        super.onStart();
    }

    @Override
    public final void onStop()
    {
        started = false;
        super.onStop();
    }
}
