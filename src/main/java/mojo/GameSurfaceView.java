/*
 * Hosts the game's OpenGL ES 2 rendering surface and turns Android input into events for the
 * current game screen. The EGL display, config, context and window surface live in static fields.
 * initialize builds them, loads the shader bundle, uploads shared vertex buffers, reads package
 * and settings data, picks an audio engine and shows a splash screen. Touch, key, character and
 * trackball callbacks only fill small ring buffers and counters, and flushInput later drains them
 * into renderer.screen. pause and resume destroy and recreate just the window surface and keep the
 * context. surfaceChanged chooses between the abstract start, context-lost and resize hooks.
 */
package mojo;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.UUID;

import audio.AudioEngine;
import util.ByteArrayUtil;
import app.cloud.SplashScreen;
import app.codec.CodecUtil;
import app.core.StringUtils;
import app.geometry.Quaternion;
import app.logging.ParcelCodec;
import game.GameLoader;
import game.MenuScreen;

/**
 * Subclasses supply onStart, onContextLost, onSurfaceLost and onResizeWhilePaused, which
 * surfaceChanged and surfaceDestroyed call; most lifecycle and input methods here are final.
 */
public abstract class GameSurfaceView extends SurfaceView implements SurfaceHolder.Callback, SensorEventListener {

    /**
     * Set in onMeasure through getDisplay(); initialize and setOverscan read it, so a measure pass
     * has to happen before either runs.
     */
    public Display display;
    /**
     * Margins in view pixels applied by setOverscan; dispatchTouchEvent subtracts them before
     * scaling touch coordinates.
     */
    public int offsetTop;
    public int offsetLeft;
    /**
     * Ratio of surface buffer size to view size, used to turn view touch coordinates into buffer
     * pixels; a 1280-wide buffer in a 1920-wide view gives about 0.667.
     */
    public float scaleX;
    public float scaleY;
    public SurfaceHolder holder;
    /**
     * Buffer size last reported by surfaceChanged, which may be smaller than the view when
     * onMeasure chose a fixed size.
     */
    public int viewWidth;
    public int viewHeight;

    /**
     * Incremented by every input callback; flushInput does nothing while it is zero and resets it
     * before draining.
     */
    public int pendingInputCount;
    /**
     * Indexed by pointer id masked to 0..15, holding coordinates already converted to buffer
     * pixels.
     */
    public final int[] pointerXs = new int[16];
    public final int[] pointerYs = new int[16];
    /**
     * Bit n is set while the pointer in slot n is down; compared with lastPointerMask in
     * flushInput to find presses and releases.
     */
    public volatile int pointerMask;
    /**
     * Game.frameCount at the last ACTION_DOWN, so an ACTION_UP in the same frame can be turned
     * into a tap.
     */
    public int touchDownFrame = -1;
    public int touchPointerId;
    /**
     * Packed as y << 16 | x in buffer pixels, read and cleared by flushInput.
     */
    public int pendingTapPosition;
    /**
     * Ring of mapped key codes, 16 entries so indices wrap with a mask; equal read and write
     * indices mean empty, and release entries carry the top bit.
     */
    public final int[] keyQueue = new int[16];
    public int keyWriteIndex;
    public int keyReadIndex;
    /**
     * Ring of 64 typed characters, filled by onKeyDown and dispatchKeyEvent and drained into
     * onChar.
     */
    public final char[] charQueue = new char[64];
    public int charWriteIndex;
    public int charReadIndex;
    /**
     * Running sums of trackball movement from dispatchTrackballEvent; the last values are what
     * flushInput saw before.
     */
    public float trackballX;
    public float trackballY;
    public float lastTrackballX;
    public float lastTrackballY;
    /**
     * Pointer mask as of the previous flush, which is how flushInput tells presses from moves and
     * releases.
     */
    public int lastPointerMask;

    public SensorManager sensorManager;
    public Sensor accelerometer;
    /**
     * sensorRegistered tracks the live listener; pause sets sensorPending when it unregisters one,
     * so resume knows to register it again.
     */
    public boolean sensorRegistered;
    public boolean sensorPending;

    public Game renderer;

    /**
     * Buffer size chosen by onMeasure and passed to setFixedSize; only meaningful when onMeasure
     * found a change.
     */
    public static int fixedWidth;
    public static int fixedHeight;

    /**
     * Size the GL viewport and boundsRect use; destroyEgl resets renderWidth to 0, which
     * surfaceChanged reads as "not started" and answers with onStart.
     */
    public static int renderWidth;
    public static int renderHeight;

    /**
     * Dots per inch expressed in buffer pixels: a 320 dpi screen with a 1280 buffer on a 1920-wide
     * view gives 320 * 1280 / 1920, about 213.
     */
    public static float physicalScale;

    /**
     * surfaceAlive spans surfaceCreated to surfaceDestroyed; paused guards pause and resume;
     * contextLost is set on an EGL_CONTEXT_LOST error; destroyed makes destroyEgl run once.
     */
    public static boolean surfaceAlive;
    public static volatile boolean paused;
    public static volatile boolean contextLost;
    public static volatile boolean destroyed;
    public static boolean hasFocus;

    /**
     * Shared by every instance; ensureSurface reuses eglConfig and eglContext to rebuild only the
     * window surface.
     */
    public static EGLDisplay eglDisplay;
    public static EGLSurface eglSurface;
    public static EGLContext eglContext;
    public static EGLConfig eglConfig;

    /**
     * Sets Game.frameTime to 24 whatever fps is passed; initialize calls it with the display
     * refresh rate rounded to whole hertz, and subclasses may override it.
     */
    public void setRefreshRate(int fps) {
        Game.frameTime = 24;
    }

    /**
     * Needs display from onMeasure and viewWidth/viewHeight from surfaceChanged. The EGL context
     * is made current on the calling thread, so later GL calls have to come from that same thread.
     */
    public final void initialize() {
        renderWidth = viewWidth;
        renderHeight = viewHeight;
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // For example, 400 dpi with a 1280-pixel buffer in a 1920-pixel view gives a physicalScale
        // of about 266.7.
        physicalScale = Math.min(metrics.xdpi, metrics.ydpi) * renderWidth / getWidth();
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        // Receives the EGL major and minor version here, then is reused for the matching config
        // count.
        int[] arr = new int[2];
        EGL14.eglInitialize(eglDisplay, arr, 0, arr, 1);
        // Asks for a window-capable GLES 2 config with at least 5 bits of red; only the first
        // config returned is used.
        int[] attribs = {
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_RED_SIZE, 5,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        EGL14.eglChooseConfig(eglDisplay, attribs, 0, configs, 0, 1, arr, 0);
        eglConfig = configs[0];
        final int[] surfaceAttribs = {EGL14.EGL_NONE};
        final int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, holder, surfaceAttribs, 0);
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        GLES20.glViewport(0, 0, renderWidth, renderHeight);
        String prevVersion = GlRenderer.version;
        GlRenderer.version = GLES20.glGetString(GLES20.GL_RENDERER);
        CodecUtil.flags = 2;
        GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 1);
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Applies blend factors 6 and 7 and records 3 in GlRenderer.frameCounter, unless it
        // already holds 3 and the call can be skipped.
        int state = GlRenderer.frameCounter;
        if (state != 3) {
            GlRenderer.frameCounter = 3;
            int[] factors = GlRenderer.blendFactors;
            GLES20.glBlendFunc(factors[6], factors[7]);
        }
        Renderer cache = new Renderer();
        GlRenderer.defaultState = cache;
        // The asset opens with an unsigned short count of shader texts, each an int length plus
        // bytes. This first pass only sizes them, packing offset in the low 16 bits and length in
        // the high 16; lengths 100 and 40 give 0 | 100 << 16 and 100 | 40 << 16, 140 bytes in all.
        DataReader reader = Platform.loadAsset("shaders");
        int topLevel = reader.readUnsignedShort();
        ShaderBase.stringOffsets = new int[topLevel];
        int offset = 0;
        for (int i = 0; i < topLevel; i++) {
            int length = reader.readInt();
            ShaderBase.stringOffsets[i] = offset << 0 | length << 16;
            offset += length;
            reader.bytePos += length;
        }
        // Rewinds to just past the 2-byte count and copies every text, in the same order, into one
        // contiguous shaderText array matching the offsets above.
        reader.bytePos = 2;
        ShaderBase.shaderText = new byte[offset];
        int offset2 = 0;
        for (int i = 0; i < topLevel; i++) {
            int length = reader.readInt();
            byte[] buffer1 = ShaderBase.shaderText;
            byte[] buffer2 = reader.data;
            int bufPos = reader.bytePos;
            System.arraycopy(buffer2, bufPos, buffer1, offset2, length);
            reader.bytePos += length;
            offset2 += length;
        }
        // After the texts come the program count and count * 2 + 2 bytes that are skipped before
        // the program records begin.
        int count = reader.readIndex();
        ShaderBase.programs = new ShaderProgram[count];
        reader.bytePos += count * 2 + 2;
        for (int i = 0; i < count; i++) {
            ShaderProgram program = new ShaderProgram();
            program.name = reader.readString();
            // These indices point into the shader text table built above, one for the vertex stage
            // and one for the fragment stage.
            program.vertexIndex = reader.readIndex();
            program.fragmentIndex = reader.readIndex();
            int attrCount = reader.readIndex();
            program.attribNames = new String[attrCount];
            program.attribIndices = new int[attrCount];
            for (int j = 0; j < attrCount; j++) {
                String name = reader.readString();
                // Each attribute location is stored as two bytes, high byte first; bytes 0x01,
                // 0x02 give 258.
                int attr1 = reader.readUnsignedByte();
                int attr2 = reader.readUnsignedByte();
                program.attribNames[j] = name;
                program.attribIndices[j] = (attr1 << 8) | (attr2 << 0);
            }
            int uniformCount = reader.readIndex();
            program.uniformNames = new String[uniformCount];
            program.uniformIndices = new int[uniformCount];
            for (int j = 0; j < uniformCount; j++) {
                String name = reader.readString();
                int uniform1 = reader.readUnsignedByte();
                int uniform2 = reader.readUnsignedByte();
                program.uniformNames[j] = name;
                program.uniformIndices[j] = (uniform1 << 8) | (uniform2 << 0);
            }
            ShaderBase.programs[i] = program;
        }
        // The reader's bytes are dropped once everything has been copied out.
        reader.data = null;
        // Slots 0 to 3 of the default state hold the four basic programs, looked up by name in the
        // table just loaded.
        cache.shaderSlots[0] = ShaderBase.findProgram("basic_p");
        cache.shaderSlots[1] = ShaderBase.findProgram("basic_pc");
        cache.shaderSlots[2] = ShaderBase.findProgram("basic_pt");
        cache.shaderSlots[3] = ShaderBase.findProgram("basic_pct");
        Quaternion quat = Renderer.pool;
        quat.x = 0;
        quat.y = 0;
        quat.z = 1;
        quat.w = 0;
        cache.flags |= 0x400080;
        // Both the bound and the pending state start as the same default object.
        GlRenderer.boundState = GlRenderer.defaultState;
        GlRenderer.pendingState = GlRenderer.defaultState;
        GeometryData data = new GeometryData();

        // unit quad, unit square outline and unit circle
        data.init(44, 2);
        // Vertices 0 to 3 are the unit quad corners in the order (0,0), (1,0), (0,1), (1,1); 4 to
        // 8 trace the square outline and return to the origin.
        data.setVertex(0, 0, 0);
        data.setVertex(1, 0, 1);
        data.setVertex(0, 1, 2);
        data.setVertex(1, 1, 3);
        data.setVertex(0, 0, 4);
        data.setVertex(1, 0, 5);
        data.setVertex(1, 1, 6);
        data.setVertex(0, 1, 7);
        data.setVertex(0, 0, 8);
        data.setVertex(0, 0, 9);
        data.setVertex(1, 0, 10);
        data.setVertex(1, 0, 11);
        // The loop writes 31 rim points, indices 12 to 42, at 1/32 to 31/32 of a turn, and index
        // 43 closes the circle at (1,0), so index + 1 is 44, matching init(44, 2).
        int index = 12;
        for (int i = 1; i < 32; i++) {
            float angle = i * 2 * (float) Math.PI / 32;
            data.setVertex((float) Math.cos(angle), (float) Math.sin(angle), index);
            index++;
        }
        data.setVertex(1, 0, index);
        GlPrimitives.quadBuffer = GlRenderer.createBuffer(index + 1, 2);
        GlPrimitives.quadBuffer.upload(data, 0, 0, index + 1);
        data.release();

        // Eight vertices holding two unit quads with an opaque colour (~0, every bit set); the
        // second quad runs its second texture coordinate from 1 to 0 instead of 0 to 1.
        data.init(8, 8338);
        data.addQuadPCT(0, 0, 0, 1, 1, 0, 0, 1, 1, ~0);
        data.addQuadPCT(4, 0, 0, 1, 1, 0, 1, 1, 0, ~0);
        GlRenderer.createBuffer(8, 8338).upload(data, 0, 0, 8);
        data.release();
        // The bounds rectangle starts out covering the whole render area; updateViewport resets it
        // on each resize.
        Bounds bounds = GlPrimitives.boundsRect;
        bounds.left = 0;
        bounds.top = 0;
        bounds.right = renderWidth;
        bounds.bottom = renderHeight;
        GameActivity context = Platform.context;
        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        // Any failure here is swallowed and leaves the Platform fields as they were; a missing
        // signature leaves signatureHash unset, which the check below treats as a mismatch.
        try {
            Platform.adbAllowed = Platform.isAdbAllowed(pm);
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            String version = info.versionName;
            Platform.installTime = info.firstInstallTime;
            Platform.installer = pm.getInstallerPackageName(packageName);
            Platform.sourceDir = pm.getApplicationInfo(packageName, 0).sourceDir;
            if (info.signatures != null && info.signatures.length > 0) {
                byte[] sigData = info.signatures[0].toByteArray();
                // Hex text of the digest of the first signing certificate's bytes.
                Platform.signatureHash = StringUtils.toHex(Platform.md5(sigData, sigData.length));
            }
        } catch (Exception ex) {
        }
        // The settings file holds a short count followed by that many UTF key and value pairs; a
        // missing or broken file leaves the map empty or partly filled.
        HashMap<String, String> map = new HashMap<>();
        Platform.settings = map;
        FileInputStream is = null;
        try {
            is = context.openFileInput("settings");
            DataInputStream dis = new DataInputStream(is);
            int entryCount = dis.readShort();
            for (int i = 0; i < entryCount; i++) {
                String key = dis.readUTF();
                String value = dis.readUTF();
                map.put(key, value);
            }
        } catch (Exception ex) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                }
            }
        }
        // A device id is generated only when none was stored. The whole map is then written back,
        // so the id stays the same on later launches.
        String uuid = Platform.settings.get("net.brinevio.udid");
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            Platform.settings.put("net.brinevio.udid", uuid);
            FileOutputStream os = null;
            try {
                // Mode 0 is private mode, which replaces the file instead of appending to it.
                os = context.openFileOutput("settings", 0);
                DataOutputStream sos = new DataOutputStream(os);
                sos.writeShort(map.size());
                for (String k : map.keySet()) {
                    String v = map.get(k);
                    sos.writeUTF(k);
                    sos.writeUTF(v);
                }
                sos.flush();
            } catch (Exception ex) {
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (Exception ex) {
                    }
                }
            }
        }
        // When the package manager gave no install time, the settings file's modification time is
        // used instead.
        if (Platform.installTime == 0) {
            File f = context.getFileStreamPath("settings");
            if (f.exists()) {
                Platform.installTime = f.lastModified();
            }
        }
        Platform.udid = uuid;
        Platform.model = Build.MODEL;
        // quit when the signing certificate or the installing store is unexpected
        if (!Platform.adbAllowed && !"719ed6613f886cd052eb298dac3d80be".equals(Platform.signatureHash)) {
            Platform.context.finish();
        }
        // When ADB is not allowed, the app closes unless the installer name starts with one of the
        // two listed prefixes; a null installer also closes it. finish() only asks the activity to
        // close, so the rest of this method still runs.
        if (!Platform.adbAllowed) {
            boolean silent = false;
            if (Platform.installer != null) {
                if (Platform.installer.startsWith("com.android") || Platform.installer.startsWith("com.google")) {
                    silent = true;
                }
            }
            if (!silent) {
                Platform.context.finish();
            }
        }
        context.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Platform.connectivity is set only when the network-state permission is granted and is
        // left untouched otherwise.
        int perm = pm.checkPermission("android.permission.ACCESS_NETWORK_STATE", packageName);
        if (perm == PackageManager.PERMISSION_GRANTED) {
            Platform.connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        Platform.localeLanguage = SDK.instance.getLocaleLanguage();
        // default device capability flags
        Platform.flags = 27202;
        // In television mode, bit 8 is added and bits 0x2000 and 0x4000 are cleared: 27202
        // (0x6A42) becomes 0x0A4A, which is 2634.
        UiModeManager modeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (modeManager != null && modeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            Platform.flags = (Platform.flags | 8) & ~0x2000 & ~0x4000;
        }
        if (GameActivity.isTv) {
            Platform.flags |= 0x1000;
        }
        if (pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
            Platform.flags |= 0x20;
        }
        // Below API level 8 the accelerometer feature constant is not available, so the code asks
        // SensorManager for a default accelerometer instead.
        if (SDK.apiLevel >= 8 ? pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)
                : ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
            Platform.flags |= 0x100;
        }
        if (Platform.model.startsWith("R800")) {
            Platform.flags |= 8;
        }
        Platform.updateConfig();
        ParcelCodec.cachedName = "en";
        ImageLoader.nativeInit();
        Platform.imageLoader = new ImageLoader();
        // Rounds to the nearest whole hertz, so 59.94 becomes 60.
        int hz = (int) Math.floor(display.getRefreshRate() + 0.5f);
        setRefreshRate(hz);
        AudioEngine engine = null;
        // On API 14 and above the OpenSL engine is tried first with 7 channels on TV and 14
        // otherwise; startup returns 0 on success, and any other result falls through to the
        // SoundPool engine.
        if (SDK.apiLevel >= 14) {
            engine = new SoundEngineSL();
            int channels = GameActivity.isTv ? 7 : 14;
            boolean success = SoundEngineSL.startup(Platform.assets, Platform.sourceDir, channels, true) == 0;
            if (!success) {
                Log.i("Engine", "Failed to initialize OpenSL");
                engine = null;
            }
        }
        if (engine == null) {
            MediaSoundEngine me = new MediaSoundEngine();
            me.soundPool = SDK.instance.createSoundPool();
            // The SoundPool engine listens for its own load-complete events.
            me.soundPool.setOnLoadCompleteListener(me);
            engine = me;
        }
        AudioEngine.instance = engine;
        // renderer has to be a GameLoader here; any other Game fails this cast.
        GameLoader loader = (GameLoader) renderer;
        Game.deviceWidth = renderWidth;
        Game.deviceHeight = renderHeight;
        ByteArrayUtil.startMillis = System.currentTimeMillis();
        Game.transition = new FadeTransition();
        // A plain Activity acts as the screen while MenuScreen is constructed and update() runs;
        // the splash screen replaces it afterwards.
        loader.screen = new Activity();
        GameLoader.instance2 = loader;
        new MenuScreen();
        loader.update();
        String gpuVersion = GlRenderer.version;
        // A renderer string containing both "PowerVR" and "530" sets GameLoader.paused.
        if (gpuVersion.indexOf("PowerVR") != -1 && gpuVersion.indexOf("530") != -1) {
            GameLoader.paused = true;
        }
        Activity splash = new SplashScreen();
        splash.setShown(true);
        loader.screen = splash;
        // resume returns at once unless paused is true, so the flag is set first. That lets it
        // register any pending sensor, resume audio and unsuspend the splash screen.
        paused = true;
        resume();
    }

    /**
     * Drains every input buffer into renderer.screen. onInput receives the raw masks and
     * coordinate arrays first, and if it returns true the per-pointer callbacks are skipped,
     * though lastPointerMask still advances.
     */
    public final void flushInput() {
        if (pendingInputCount == 0) return;
        pendingInputCount = 0;
        int mask = pointerMask;
        int lastMask = lastPointerMask;
        int combined = mask | lastMask;
        if (combined != 0) {
            if (!renderer.screen.onInput(lastMask, mask, pointerXs, pointerYs)) {
                int pointerDiff = mask ^ lastMask;
                // touchScaleX and touchScaleY are 16.16 fixed point: x 640 with a scale of 32768
                // (one half) becomes 320.
                int touchScaleX = Game.touchScaleX;
                int touchScaleY = Game.touchScaleY;
                int startIndex;
                // With more than one pointer involved: if any pointer was released, onPointerReleased fires
                // when none remain, and onPointerMoved fires at the lowest remaining pointer when
                // exactly one remains. Otherwise onPointerMoved fires at the lowest newly pressed
                // pointer.
                if (Integer.bitCount(combined) != 1) {
                    // ~mask & pointerDiff picks out pointers released since the last flush. For
                    // example, last 0b011 and now 0b001 gives a released bit 0b010 with one
                    // pointer left, so onPointerMoved fires at slot 0.
                    if ((~mask & pointerDiff) != 0) {
                        if (mask == 0) {
                            startIndex = Integer.numberOfTrailingZeros(pointerDiff);
                            int x = (pointerXs[startIndex] * touchScaleX) >> 16;
                            int y = (pointerYs[startIndex] * touchScaleY) >> 16;
                            renderer.screen.onPointerReleased(x, y);
                        } else if (Integer.bitCount(mask) == 1) {
                            startIndex = Integer.numberOfTrailingZeros(mask);
                            int x = (pointerXs[startIndex] * touchScaleX) >> 16;
                            int y = (pointerYs[startIndex] * touchScaleY) >> 16;
                            renderer.screen.onPointerMoved(x, y);
                        }
                    } else {
                        // startIndex first holds the bitmask of newly pressed pointers and then
                        // their lowest index; a pure move with several pointers down leaves it
                        // zero, and no callback fires.
                        startIndex = pointerDiff & mask;
                        if (startIndex != 0) {
                            startIndex = Integer.numberOfTrailingZeros(startIndex);
                            int x = (pointerXs[startIndex] * touchScaleX) >> 16;
                            int y = (pointerYs[startIndex] * touchScaleY) >> 16;
                            renderer.screen.onPointerMoved(x, y);
                        }
                    }
                } else if (mask != 0) {
                    startIndex = Integer.numberOfTrailingZeros(mask);
                    int x = (pointerXs[startIndex] * touchScaleX) >> 16;
                    int y = (pointerYs[startIndex] * touchScaleY) >> 16;
                    if (lastMask == 0) {
                        renderer.screen.onPointerPressed(x, y);
                    } else {
                        renderer.screen.onPointerMoved(x, y);
                    }
                } else {
                    // Here the single pointer has just been released, so pointerDiff holds only
                    // its bit.
                    startIndex = Integer.numberOfTrailingZeros(pointerDiff);
                    int x = (pointerXs[startIndex] * touchScaleX) >> 16;
                    int y = (pointerYs[startIndex] * touchScaleY) >> 16;
                    renderer.screen.onPointerReleased(x, y);
                }
            }
            // Skipped when both masks are zero, because nothing would change.
            lastPointerMask = mask;
        }
        int tapPos = pendingTapPosition;
        // Tap position is packed as y << 16 | x, with 0 meaning no tap pending. A tap at exactly
        // (0,0) is therefore indistinguishable from none. The tap is delivered as onPointerPressed
        // followed by onPointerReleased.
        if (tapPos != 0) {
            pendingTapPosition = 0;
            int touchScaleX = Game.touchScaleX;
            int touchScaleY = Game.touchScaleY;
            // A tap at x 100, y 50 arrives packed as 0x00320064, and with both scales at 65536 it
            // comes out unchanged.
            int x = ((tapPos & 0xffff) * touchScaleX) >> 16;
            int y = ((tapPos >> 16) * touchScaleY) >> 16;
            renderer.screen.onPointerPressed(x, y);
            renderer.screen.onPointerReleased(x, y);
        }
        // Entries are replayed from the read to the write index. Positive values are presses;
        // release entries are negative because of the top bit, which is cleared before mapping, so
        // 0x80000000 | 13 becomes a release of 13.
        int writeIdx = keyWriteIndex;
        int readIdx = keyReadIndex;
        if (readIdx != writeIdx) {
            int idx = readIdx;
            do {
                int key = keyQueue[idx];
                if (key > 0) {
                    int mapped = renderer.screen.mapKeyCode(key);
                    renderer.screen.onKeyPressed(mapped);
                } else {
                    int mapped = renderer.screen.mapKeyCode(key & 0x7fffffff);
                    renderer.screen.onKeyReleased(mapped);
                }
                idx++;
                idx &= keyQueue.length - 1;
            } while (idx != writeIdx);
            keyReadIndex = idx;
        }
        int charWrite = charWriteIndex;
        int charRead = charReadIndex;
        if (charRead != charWrite) {
            int idx = charRead;
            do {
                char ch = charQueue[idx];
                renderer.screen.onChar(ch);
                idx++;
                idx &= charQueue.length - 1;
            } while (idx != charWrite);
            charReadIndex = idx;
        }
        // The trackball difference since the last flush is computed, and the last position is
        // moved up to the current sums when it changed.
        float trackX = trackballX;
        float trackY = trackballY;
        float dx = trackX - lastTrackballX;
        float dy = trackY - lastTrackballY;
        if (dx != 0 || dy != 0) {
            lastTrackballX = trackX;
            lastTrackballY = trackY;
        }
    }

    /**
     * ACTION_MULTIPLE (2) carries a string, or none for a repeated key, which takes the view's
     * usual way to onKeyDown and onKeyUp. The string is capped at the room left in the char queue
     * before being pushed, so the writer never laps the reader.
     */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        switch (action) {
            // Actions 0 and 1 are ACTION_DOWN and ACTION_UP; every action not handled below is
            // still reported as consumed.
            case 0:
                return onKeyDown(event.getKeyCode(), event);
            case 1:
                return onKeyUp(event.getKeyCode(), event);
            case 2:
                String chars = event.getCharacters();
                if (chars == null) return super.dispatchKeyEvent(event);
                // The free room is (read - write - 1) masked by 63: read 5 and write 10 give -6 &
                // 63, which is 58 characters.
                int length = Math.min(chars.length(), (charReadIndex - charWriteIndex - 1) & (charQueue.length - 1));
                for (int i = 0; i < length; i++) {
                    char ch = chars.charAt(i);
                    charQueue[charWriteIndex] = ch;
                    charWriteIndex = (charWriteIndex + 1) & (charQueue.length - 1);
                }
                pendingInputCount++;
                return true;
        }
        return true;
    }

    /**
     * Runs once because of destroyed. pause() goes first so state is saved and the surface
     * released, then the context and display are torn down and audio is shut down last.
     * renderWidth is set to 0 so a later surfaceChanged would treat the view as not started.
     */
    public final void destroyEgl() {
        if (destroyed) return;
        destroyed = true;
        pause();
        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroyContext(eglDisplay, eglContext);
        if (eglSurface != null) {
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
        }
        EGL14.eglTerminate(eglDisplay);
        renderWidth = 0;
        eglSurface = null;
        eglContext = null;
        eglDisplay = null;
        AudioEngine.instance.shutdown();
    }

    /**
     * Returns early when already paused. Only the window surface is destroyed here, while the EGL
     * context and its GL objects are kept for resume.
     */
    public final void pause() {
        if (paused) return;
        paused = true;
        // Copying GameActivity.resultPending here lets a pause caused by an awaited activity
        // result skip the save below.
        Game.pausedForResult = GameActivity.resultPending;
        GameLoader loader = (GameLoader) renderer;
        loader.screen.setSuspended(true);
        // State is saved only after GameLoader is initialized, when Game.pausedForResult is false and
        // loader.unsavedChanges is set.
        if (GameLoader.initialized && !Game.pausedForResult && loader.unsavedChanges) {
            loader.saveState();
        }
        // Remembers in sensorPending that a listener was live, so resume registers it again.
        if (sensorRegistered) {
            sensorPending = true;
            if (sensorRegistered) {
                sensorRegistered = false;
                sensorManager.unregisterListener(this);
            }
        }
        // The context is unbound from the surface before the surface is destroyed.
        if (eglSurface != null) {
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            eglSurface = null;
        }
        AudioEngine.instance.pause();
    }

    /**
     * Recreates the window surface so it picks up the new size. When the device size is unchanged,
     * only update() is called; otherwise the screen gets onSurfaceChanged with the new size.
     */
    public final void updateViewport() {
        // The scales are recomputed from the current view size before the surface is rebuilt.
        renderWidth = viewWidth;
        renderHeight = viewHeight;
        int vpW = getWidth();
        int vpH = getHeight();
        scaleX = viewWidth / (float) vpW;
        scaleY = viewHeight / (float) vpH;
        if (eglSurface != null) {
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            eglSurface = null;
        }
        ensureSurface();
        Game g = renderer;
        int w = renderWidth;
        int h = renderHeight;
        Bounds bounds = GlPrimitives.boundsRect;
        bounds.left = 0;
        bounds.top = 0;
        bounds.right = w;
        bounds.bottom = h;
        if (Game.deviceWidth == w && Game.deviceHeight == h) {
            g.update();
        } else {
            Game.deviceWidth = w;
            Game.deviceHeight = h;
            // Records the frame of the resize for code that reads Game.lastResizeFrame.
            Game.lastResizeFrame = Game.frameCount;
            g.screen.onSurfaceChanged(w, h);
        }
    }

    /**
     * Called from surfaceChanged when the activity is resumed and renderWidth is 0, meaning
     * rendering has not started.
     */
    public abstract void onStart();

    /**
     * Called from surfaceChanged after eglGetError reports EGL_CONTEXT_LOST; contextLost is
     * already true by then.
     */
    public abstract void onContextLost();

    /**
     * Called from surfaceDestroyed only while the surface was alive, rendering had started, the
     * view was not paused and the context was not lost.
     */
    public abstract void onSurfaceLost();

    /**
     * Called from surfaceChanged when the new buffer size differs from the render size; subclasses
     * may override it to defer or wrap updateViewport.
     */
    public void handleResize() {
        updateViewport();
    }

    /**
     * Called from surfaceChanged when a size change arrives while paused, before any handleResize.
     */
    public abstract void onResizeWhilePaused();

    /**
     * Does nothing while a surface exists. Otherwise it rebuilds the surface from the stored
     * config and rebinds the context, and the viewport uses renderWidth and renderHeight, so
     * callers set those first.
     */
    public final void ensureSurface() {
        if (eglSurface == null) {
            final int[] attribs = {EGL14.EGL_NONE};
            eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, holder, attribs, 0);
            EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
            GLES20.glViewport(0, 0, renderWidth, renderHeight);
        }
    }

    public void markContextLost() {
        contextLost = true;
    }

    /**
     * Returns early unless paused. The order is sensor, surface, audio, then clearing paused and
     * unsuspending the screen, so the screen resumes only once GL and audio are ready.
     */
    public final void resume() {
        if (!paused) return;
        if (sensorPending) {
            sensorPending = false;
            if (!sensorRegistered) {
                sensorRegistered = true;
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
            }
        }
        ensureSurface();
        AudioEngine.instance.resume();
        paused = false;
        ((GameLoader) renderer).screen.setSuspended(false);
    }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        display = getDisplay();
        int width = View.MeasureSpec.getSize(widthSpec);
        int widthMode = View.MeasureSpec.getMode(widthSpec);
        int height = View.MeasureSpec.getSize(heightSpec);
        int heightMode = View.MeasureSpec.getMode(heightSpec);
        // Without a size from the parent, 1280 by 720 is assumed.
        if (widthMode == View.MeasureSpec.UNSPECIFIED) {
            width = 1280;
        }
        if (heightMode == View.MeasureSpec.UNSPECIFIED) {
            height = 720;
        }
        boolean changed = false;
        // The profile table is used only above API level 9 and for screens at least 1196 by 720
        // once sorted into landscape order.
        if (SDK.apiLevel > 9) {
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            int w = Math.max(width, height);
            int h = Math.min(width, height);
            if (w >= 1196 && h >= 720) {
                boolean sizeChanged = false;
                float dpi = Math.min(metrics.xdpi, metrics.ydpi);
                // profile table, 8 shorts per entry
                short[] keyCodes = Manifest.keyCodes;
                int entry = -1;
                if (keyCodes != null) {
                    float maxDim = Math.max(w, h);
                    float minDim = Math.min(w, h);
                    float ratio = maxDim / minDim;
                    // For example, 1920 by 1080 at 400 dpi gives a diagonal of about 5.5 inches.
                    // An entry matches when its first field in tenths of an inch, its second as an
                    // aspect ratio in thousandths and its third in dpi are all met; the first
                    // match wins.
                    float diagInches = (float) Math.sqrt(w * w + h * h) / dpi;
                    int count = keyCodes.length / 8;
                    for (int i = 0; i < count; i++) {
                        int off = i * 8;
                        float threshold1 = keyCodes[off + 0] / 10.0f;
                        float ratioLimit = keyCodes[off + 1] / 1000.0f;
                        float minDpi = keyCodes[off + 2];
                        if (diagInches >= threshold1 && ratio >= ratioLimit && dpi >= minDpi) {
                            entry = i;
                            break;
                        }
                    }
                }
                if (entry != -1) {
                    int off = entry * 8;
                    // Field 3 is a target dpi, and fields 4 to 7 are minimum and maximum width and
                    // height, where a zero maximum means 4096.
                    short targetRatio = keyCodes[off + 3];
                    short minW = keyCodes[off + 4];
                    short minH = keyCodes[off + 5];
                    short maxW = keyCodes[off + 6];
                    short maxH = keyCodes[off + 7];
                    if (maxW == 0) {
                        maxW = 4096;
                    }
                    if (maxH == 0) {
                        maxH = 4096;
                    }
                    int targetW = w;
                    int targetH = h;
                    // The size is rescaled only when the target dpi differs from the real dpi by
                    // 10% or more: 1920 by 1080 at 400 dpi with a target of 320 scales by 0.8 to
                    // 1536 by 864.
                    if (targetRatio != 0) {
                        float diff = (float) targetRatio / dpi;
                        if (Math.abs(diff - 1) >= 0.1f) {
                            targetW = (int) Math.floor(w * (float) targetRatio / dpi + 0.5f);
                            targetH = (int) Math.floor(h * (float) targetRatio / dpi + 0.5f);
                        }
                    }
                    float shortSide = h;
                    float longSide = w;
                    // fit by width, then by height, keeping the aspect ratio
                    int fitW = ByteArrayUtil.clamp(targetW, minW, maxW);
                    int fitH = (int) Math.floor(fitW * shortSide / longSide + 0.5f);
                    int altH = ByteArrayUtil.clamp(targetH, minH, maxH);
                    int altW = (int) Math.floor(altH * longSide / shortSide + 0.5f);
                    boolean wInRange = fitH >= minH && fitH <= maxH;
                    boolean hInRange = altW >= minW && altW <= maxW;
                    int packed = 0;
                    if (wInRange || hInRange) {
                        boolean better;
                        if (wInRange && !hInRange) {
                            better = true;
                        } else if (hInRange && !wInRange) {
                            better = false;
                        } else {
                            // When both fits are in range, the one whose width or height lands
                            // closer to the target wins, and a tie goes to fitting by width.
                            int diffW = Math.min(Math.abs(fitW - targetW), Math.abs(fitH - targetH));
                            int diffH = Math.min(Math.abs(altW - targetW), Math.abs(altH - targetH));
                            better = diffW <= diffH;
                        }
                        if (!better) {
                            fitW = altW;
                            fitH = altH;
                        }
                        // When the result is 10% or more away from the screen width, the width is
                        // rounded up to a multiple of 16, so 1530 becomes 1536 with a height of
                        // 864 for 16:9, but only if both stay within the limits.
                        int pct = fitW * 100 / w;
                        if (Math.abs(pct - 100) >= 10) {
                            int roundedW = fitW + 15 & ~(16 - 1);
                            int roundedH = (int) Math.floor(roundedW * shortSide / longSide + 0.5f);
                            if (roundedW >= minW && roundedW <= maxW && roundedH >= minH && roundedH <= maxH) {
                                fitW = roundedW;
                                fitH = roundedH;
                            }
                        }
                        // Zero means no size was found, since both packed halves are positive
                        // whenever a fit succeeds.
                        packed = fitH << 16 | fitW;
                    }
                    if (packed != 0) {
                        int newW = packed & 0xffff;
                        int newH = packed >> 16;
                        // Only a smaller, different size is accepted; an equal or larger result
                        // leaves the buffer alone.
                        if ((newW != w || newH != h) && newW <= w && newH <= h) {
                            h = newH;
                            w = newW;
                            sizeChanged = true;
                        }
                    }
                }
                if (sizeChanged) {
                    changed = true;
                    fixedWidth = w;
                    fixedHeight = h;
                } else if (GameActivity.isTv) {
                    changed = true;
                    fixedWidth = 1280;
                    fixedHeight = 720;
                }
            }
        }
        if (changed) {
            holder.setFixedSize(fixedWidth, fixedHeight);
        } else {
            holder.setSizeFromLayout();
        }
        int maxDim = Math.max(width, height);
        int minDim = Math.min(width, height);
        setMeasuredDimension(maxDim, minDim);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        // w and h are the view's size, so these scales map view pixels to the buffer size from
        // surfaceChanged.
        scaleX = (float) viewWidth / w;
        scaleY = (float) viewHeight / h;
    }

    /**
     * Runs on the UI thread because it changes layout parameters. With overscan on, every edge
     * gets a 5% margin, so a 1920 by 1080 display gives 54 pixels top and bottom and 96 left and
     * right; the view's layout params have to be MarginLayoutParams.
     */
    public void setOverscan(final boolean overscan) {
        GameActivity context = Platform.context;
        context.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                int vOffset;
                int hOffset;
                if (overscan) {
                    Point point = new Point();
                    Display d = display;
                    d.getSize(point);
                    vOffset = (overscan ? (point.y * 5 / 100) : 0);
                    hOffset = (overscan ? (point.x * 5 / 100) : 0);
                } else {
                    vOffset = 0;
                    hOffset = 0;
                }
                offsetTop = vOffset;
                offsetLeft = hOffset;
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
                int pv = vOffset;
                int ph = hOffset;
                params.setMargins(ph, pv, ph, pv);
                setLayoutParams(params);
            }
        });
    }

    public GameSurfaceView(Context context) {
        super(context);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasWindowFocus) {
        // On regaining focus, fullscreen mode is applied again through SDK.
        hasFocus = hasWindowFocus;
        if (hasWindowFocus) {
            SDK.instance.setFullscreen(this, false);
        }
    }

    // maps an Android key code to the engine's key code, -1 when unmapped
    public static int mapKeyCode(int keyCode, KeyEvent event) {
        // These keys return fixed codes with no modifier flags; ENTER and DPAD_CENTER share 13.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return 2;
            case KeyEvent.KEYCODE_TAB:
                return 0x10009;
            case KeyEvent.KEYCODE_MENU:
                return 1;
            case KeyEvent.KEYCODE_FORWARD_DEL:
                return 0x1007f;
            case KeyEvent.KEYCODE_ENTER:
                return 13;
            case KeyEvent.KEYCODE_DEL:
                return 0x10008;
            case KeyEvent.KEYCODE_DPAD_UP:
                return 9;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return 10;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return 11;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return 12;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return 13;
        }
        int value;
        int metaState = event.getMetaState();
        int flags = 0;
        // shift
        if ((metaState & 0xc1) != 0) {
            flags |= 0x20000;
        }
        // ctrl
        if ((metaState & 0x7000) != 0) {
            flags |= 0x40000;
        }
        // Letters map to 0x10041 to 0x1005A and digits to 0x10030 to 0x10039, with the modifier
        // flags ORed in: A with shift gives 0x30041.
        if (keyCode == KeyEvent.KEYCODE_SPACE) {
            value = 0x10020;
        } else if (keyCode == KeyEvent.KEYCODE_CLEAR) {
            return flags | 0x1007f;
        } else if (keyCode == KeyEvent.KEYCODE_DEL) {
            return flags | 0x10008;
        } else if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
            value = 0x10041 + (keyCode - KeyEvent.KEYCODE_A);
        } else if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            value = 0x10030 + (keyCode - KeyEvent.KEYCODE_0);
        } else {
            return -1;
        }
        return value | flags;
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // The Unicode character is queued even for auto-repeats, so holding a key keeps typing,
        // while the key code itself is queued only on the first press.
        int c = event.getUnicodeChar();
        if (c != 0) {
            pendingInputCount++;
            charQueue[charWriteIndex] = (char) c;
            charWriteIndex = (charWriteIndex + 1) & (charQueue.length - 1);
        }
        if (event.getRepeatCount() > 0) {
            return true;
        }
        // Returning false for an unmapped key lets the view's default handling take it.
        int mapped = mapKeyCode(keyCode, event);
        if (mapped == -1) {
            return false;
        } else {
            pendingInputCount++;
            keyQueue[keyWriteIndex] = mapped;
            keyWriteIndex = (keyWriteIndex + 1) & (keyQueue.length - 1);
            return true;
        }
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        // The same mapping as onKeyDown is used, so a release matches the press it ends.
        int mapped = mapKeyCode(keyCode, event);
        if (mapped == -1) {
            return false;
        } else {
            pendingInputCount++;
            // The high bit marks a release, which flushInput routes to onKeyReleased instead of
            // onKeyPressed.
            keyQueue[keyWriteIndex] = mapped | 0x80000000;
            keyWriteIndex = (keyWriteIndex + 1) & (keyQueue.length - 1);
            return true;
        }
    }

    @Override
    public final boolean dispatchTrackballEvent(MotionEvent event) {
        // A trackball press and release queue Enter (13) down and up, and movement adds to the
        // running sums; every event counts as pending input.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                keyQueue[keyWriteIndex] = 13;
                keyWriteIndex = (keyWriteIndex + 1) & (keyQueue.length - 1);
                break;
            case MotionEvent.ACTION_MOVE:
                trackballX += event.getX();
                trackballY += event.getY();
                break;
            case MotionEvent.ACTION_UP:
                keyQueue[keyWriteIndex] = 13 | 0x80000000;
                keyWriteIndex = (keyWriteIndex + 1) & (keyQueue.length - 1);
                break;
        }
        pendingInputCount++;
        return true;
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // Coordinates have the overscan margin removed, are clamped at 0, scaled to buffer pixels
        // and rounded to the nearest pixel.
        int rawAction = event.getAction();
        int action = rawAction & MotionEvent.ACTION_MASK;
        boolean isUp = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        int pointerIndex;
        int mask;
        // A move rebuilds the whole pointer mask from the pointers in the event, so any pointer
        // not listed is treated as up.
        if (action == MotionEvent.ACTION_MOVE) {
            int pointerCount = event.getPointerCount();
            mask = 0;
            for (int p = 0; p < pointerCount; p++) {
                float x = event.getX(p);
                float y = event.getY(p);
                x = Math.max(x - offsetLeft, 0);
                y = Math.max(y - offsetTop, 0);
                // Pointer ids share 16 slots, so ids 3 and 19 would land in the same slot.
                pointerIndex = event.getPointerId(p) & (pointerXs.length - 1);
                pointerXs[pointerIndex] = (int) ((x * scaleX) + 0.5f);
                pointerYs[pointerIndex] = (int) ((y * scaleY) + 0.5f);
                mask |= (1 << pointerIndex);
            }
            pointerMask = mask;
        } else {
            pointerIndex = (rawAction & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            float x = event.getX(pointerIndex);
            float y = event.getY(pointerIndex);
            x = Math.max(x - offsetLeft, 0);
            y = Math.max(y - offsetTop, 0);
            pointerIndex = event.getPointerId(pointerIndex) & (pointerXs.length - 1);
            int px = (int) ((x * scaleX) + 0.5f);
            int py = (int) ((y * scaleY) + 0.5f);
            pointerXs[pointerIndex] = px;
            pointerYs[pointerIndex] = py;
            // set for DOWN and POINTER_DOWN, clear otherwise
            mask = (action ^ (action >> 2) ^ 1) & 1;
            mask <<= pointerIndex;
            // UP and CANCEL clear the whole mask; other actions clear this pointer's bit and OR in
            // the new one. With the formula above, DOWN (0) and POINTER_DOWN (5) give 1, while UP
            // (1), CANCEL (3) and POINTER_UP (6) give 0.
            pointerMask = (pointerMask & (isUp ? 0 : ~(1 << pointerIndex))) | mask;
            int frame = Game.frameCount;
            // A tap is recorded when the first pointer goes down and the last one comes up within
            // the same game frame, in the same slot.
            if (action == MotionEvent.ACTION_DOWN) {
                touchPointerId = pointerIndex;
                touchDownFrame = frame;
            } else if (action == MotionEvent.ACTION_UP && touchDownFrame == frame && touchPointerId == pointerIndex) {
                pendingTapPosition = (py << 16) | px;
            }
        }
        pendingInputCount++;
        return true;
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        // The new configuration is stored before updateConfig runs so that it sees the change.
        Platform.configuration = newConfig;
        Platform.updateConfig();
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        // Only the pending-input count changes here; the three axis values are read into locals.
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        pendingInputCount++;
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        surfaceAlive = true;
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The size and scales are recorded even while the activity is not resumed, and dispatch
        // happens only once it is.
        viewWidth = width;
        viewHeight = height;
        int vpW = getWidth();
        int vpH = getHeight();
        scaleX = viewWidth / (float) vpW;
        scaleY = viewHeight / (float) vpH;
        if (!GameActivity.resumed) return;
        // A lost context is checked first, then whether rendering has started at all, and only
        // then whether the view is paused or resized.
        if (EGL14.eglGetError() == EGL14.EGL_CONTEXT_LOST) {
            contextLost = true;
            onContextLost();
        } else if (renderWidth == 0) {
            onStart();
        } else {
            if (paused) {
                onResizeWhilePaused();
            }
            if (renderWidth != viewWidth || renderHeight != viewHeight) {
                handleResize();
            }
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        // onSurfaceLost is skipped when the surface is already gone, rendering never started, the
        // view is paused, or the context was lost.
        if (surfaceAlive && renderWidth != 0 && !paused && !contextLost) {
            onSurfaceLost();
        }
        surfaceAlive = false;
    }
}
