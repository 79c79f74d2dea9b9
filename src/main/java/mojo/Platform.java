/*
 * Holds static program state that the other classes read directly, so each field must be assigned
 * before its first use. Cross-thread work meets at pending: any thread adds to it under the
 * Platform.class lock, and the render thread swaps it out and runs it in runPendingActions. The
 * same call then drains referenceQueue, looking each collected reference up in cleanupMap to run
 * its cleanup task. The asset and image loaders turn every failure into a null result, so callers
 * must check for null.
 */
package mojo;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import app.net.LanPeerManager;
import app.net.SocketSession;
import app.net.Transport;
import audio.AudioEngine;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.PhantomReference;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static services of the running program: the activity, assets, settings, the pending-work queue
 * run on the render thread, and device facts.
 */
public final class Platform {
    public static GameActivity context;
    public static Game game;
    public static AssetManager assets;
    public static Configuration configuration;
    public static ConnectivityManager connectivity;
    public static RenderThread surfaceView;
    public static Handler handler;
    public static HashMap<String, String> settings;
    public static String udid;
    public static String installer;
    public static String signatureHash;
    public static String sourceDir;
    public static String model;
    public static long installTime;
    public static boolean adbAllowed;
    public static int flags;
    public static String localeLanguage;
    public static ImageLoader imageLoader;
    public static final ReferenceQueue referenceQueue = new ReferenceQueue();
    /**
     * A concurrent map, so entries can be registered from other threads while runPendingActions
     * removes them, without taking the Platform lock.
     */
    public static final Map<PhantomReference, Task> cleanupMap = new ConcurrentHashMap<>();
    public static final Object fileLock = new Object();
    public static final HashMap<Integer, byte[]> fileHashes = new HashMap<>();
    /**
     * Guarded by the Platform.class lock; it is replaced, never cleared, when drained.
     */
    private static ArrayList<Base> pending = new ArrayList<>();

    /**
     * Returns the whole asset in a reader, or null when it cannot be read.
     */
    public static DataReader loadAsset(String name) {
        // Reads the whole asset into memory. Any exception, including a missing asset, yields
        // null, and the stream is closed in every case.
        try {
            InputStream in = assets.open(name);
            try {
                byte[] data = readAll(in);
                return new DataReader(data, 0, data.length);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // read returns -1 at the end of the stream and never 0 for this non-empty buffer, so the
        // loop stops exactly at the end.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Queues work for the render thread; may be called from any thread.
     */
    public static void addPending(Base task) {
        synchronized (Platform.class) {
            pending.add(task);
        }
    }

    /**
     * Runs on the render thread each frame: the queued work in order, then the GL names of
     * collected textures and buffers are deleted.
     */
    public static void runPendingActions() {
        ArrayList<Base> tasks;
        synchronized (Platform.class) {
            // The list is swapped under the lock so the tasks run without holding it. Work queued
            // while they run goes into the new list and runs on the next call.
            tasks = pending;
            pending = new ArrayList<>();
        }
        for (int i = 0; i < tasks.size(); i++) {
            tasks.get(i).run();
        }
        Reference ref;
        while ((ref = referenceQueue.poll()) != null) {
            // remove returns null for a reference that was never registered, so a reference
            // reaches execute at most once.
            Task task = cleanupMap.remove(ref);
            if (task != null) {
                task.execute();
            }
        }
    }

    public static boolean equalsSafe(Object a, Object b) {
        // Two nulls compare equal, and a null against anything else is false.
        return a == null ? b == null : a.equals(b);
    }

    public static String toStringSafe(Object value) {
        return value == null ? null : value.toString();
    }

    public static boolean isSettingSet(int bit) {
        // Example: bit 4 reads the keyboard flag that updateConfig sets.
        return (flags >> bit & 1) != 0;
    }

    /**
     * Setting 0 is the music volume and 1 the effects volume, in percent.
     */
    public static int getSetting(int index) {
        // Any index other than 0 reads the effects volume.
        return index == 0 ? AudioEngine.musicVolume : AudioEngine.effectVolume;
    }

    public static void setFlagValue(int index, int value) {
        AudioEngine engine = AudioEngine.instance;
        if (index == 0) {
            // The static volume is stored even when no engine exists; a live engine is also told
            // at once.
            AudioEngine.musicVolume = value;
            if (engine != null) {
                engine.setMusicVolume(value);
            }
        } else {
            AudioEngine.effectVolume = value;
            if (engine != null) {
                engine.setEffectVolume(value);
            }
        }
    }

    /**
     * Bit 4: a usable keyboard; bit 10: a usable D-pad or trackball. Also refreshes the language.
     */
    public static void updateConfig() {
        Configuration config = configuration;
        // Bits 4 and 10 are cleared first so that a keyboard or pad that went away drops its bit;
        // every other bit is kept. Requires configuration and SDK.instance to be set.
        int f = flags & ~(1 << 4 | 1 << 10);
        if (config.keyboard != Configuration.KEYBOARD_NOKEYS && config.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_YES) {
            f |= 1 << 4;
        }
        if ((config.navigation == Configuration.NAVIGATION_DPAD || config.navigation == Configuration.NAVIGATION_TRACKBALL) && config.navigationHidden != Configuration.NAVIGATIONHIDDEN_YES) {
            f |= 1 << 10;
        }
        flags = f;
        localeLanguage = SDK.instance.getLocaleLanguage();
    }

    public static boolean isNetworkConnected() {
        if (connectivity == null) {
            return false;
        }
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        // No connectivity service, or no active network, counts as offline.
        return info != null && info.isConnected();
    }

    public static void logError(Exception e) {
        Log.e("Engine", String.valueOf(e), e);
    }

    /** The purchase service (Play billing), made on first use. */
    public static app.iap.BillingPurchaseService getSignatureVerifier() {
        return app.iap.BillingPurchaseService.getInstance();
    }

    public static void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Loads an image asset into a sprite; null when it cannot be read or decoded.
     */
    public static SpriteItem loadImage(String assetName) {
        try {
            InputStream in = assets.open(assetName);
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                // A stream BitmapFactory cannot decode gives a null bitmap and so a null sprite.
                return bitmap == null ? null : imageLoader.load(bitmap);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static SpriteItem decodeImage(byte[] data, int length) {
        // Only the first length bytes are decoded.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, length);
        return bitmap == null ? null : imageLoader.load(bitmap);
    }

    public static byte[] md5(byte[] data, int length) {
        try {
            // Returns the 16-byte digest of the first length bytes, or null if the algorithm
            // cannot be obtained.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(data, 0, length);
            return digest.digest();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True for a debuggable build of this package, whose certificate and installer are not the
     * store's.
     */
    public static boolean isAdbAllowed(PackageManager pm) {
        try {
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), 0);
            // Only the installed package's debuggable flag is read; a failed lookup counts as
            // false.
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** The match transport: "global" over the internet, "local" on the local network. */
    public static Transport getStorage(String name) {
        if ("global".equals(name)) {
            // Reuses the existing singleton when it is set, and otherwise constructs a new one;
            // any other name yields null.
            return SocketSession.instance != null ? SocketSession.instance : new SocketSession();
        }
        if ("local".equals(name)) {
            return LanPeerManager.instance != null ? LanPeerManager.instance : new LanPeerManager();
        }
        return null;
    }

    public static void collectGarbage() {
        System.gc();
    }
}
