/*
 * main runs the play test through JUnitCore, so RobolectricTestRunner provides the Android
 * environment. play() copies the saved files into the app's files folder before the game is built,
 * so the game finds them at launch. It then reads the script line by line and maps each command
 * onto a GameDriver call. After each line it prints screen changes and tells the user once when a
 * sign-in screen is waiting. At the end of the input it backs out of any pending sign-in, pauses
 * the activity so the game saves, and copies the files back.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import mojo.Activity;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command (see README): runs the game under Robolectric and plays a script of user input
 * read from the file named by -Dhost.script, or from standard input. Lines:
 * tap X Y | drag X0 Y0 X1 Y1 [STEPS] | key BACK|MENU|ENTER|UP|DOWN|LEFT|RIGHT|<KEYCODE name> |
 * type TEXT | wait MS | signin | cancel | # comment. signin and cancel answer the sign-in screen the
 * game started (the Play services stand-in's). It prints each screen change and what the game logs.
 * The app's files (settings, saves) live in the folder -Dhost.data (default target/host-data)
 * between runs; at the end of the input the activity is paused, as leaving the app does.
 * Not a test: surefire's name patterns leave it out of the suite.
 */
@RunWith(RobolectricTestRunner.class)
public class GameHost {
    /**
     * The screen last reported. A null screen prints nothing but still resets it, so the same
     * screen shows again after a null.
     */
    private Activity shown;

    public static void main(String[] args) {
        // The exit code is 0 only when play passed; each failure's trace is printed first.
        Result result = JUnitCore.runClasses(GameHost.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private void report() {
        Activity s = GameDriver.screen();
        if (s != shown && s != null) {
            System.out.println("screen: " + s.getClass().getName());
        }
        shown = s;
    }

    @Test
    public void play() throws Exception {
        // Routes android Log output to standard output, which is how the game's log reaches the
        // user.
        ShadowLog.stream = System.out;
        String path = System.getProperty("host.script", "-");
        BufferedReader in = new BufferedReader(path.equals("-")
                ? new InputStreamReader(System.in) : new FileReader(path));
        File data = new File(System.getProperty("host.data", "target/host-data"));
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        copy(data, files);
        GameDriver game = new GameDriver();
        String line;
        boolean asked = false;
        while ((line = in.readLine()) != null) {
            // The limit of 2 keeps the rest of the line whole, so "type hello world" types "hello
            // world". Blank lines and "#" lines fall to default and are ignored.
            String[] w = line.trim().split("\\s+", 2);
            String[] a = w.length > 1 ? w[1].split("\\s+") : new String[0];
            switch (w[0]) {
                case "tap": game.tap(Float.parseFloat(a[0]), Float.parseFloat(a[1])); break;
                case "drag": game.drag(Float.parseFloat(a[0]), Float.parseFloat(a[1]), Float.parseFloat(a[2]),
                        Float.parseFloat(a[3]), a.length > 4 ? Integer.parseInt(a[4]) : 8); break;
                case "key": game.key(keyCode(a[0])); break;
                case "type": game.type(w.length > 1 ? w[1] : ""); break;
                case "signin": game.answer(true); break;
                case "cancel": game.answer(false); break;
                case "wait":
                    // The wait runs in 50 ms slices and reports between them, so screen changes
                    // print as they happen. It can overshoot by up to one slice.
                    for (long end = System.currentTimeMillis() + Long.parseLong(a[0]); System.currentTimeMillis() < end; ) {
                        game.run(50);
                        report();
                    }
                    break;
                default: break;
            }
            report();
            // peek does not consume the request, and asked holds whether one was already waiting
            // after the previous line, so the hint prints once per request.
            if (shadowOf(game.activity).peekNextStartedActivityForResult() != null && !asked) {
                System.out.println("sign-in screen shown: answer with signin or cancel");
            }
            asked = shadowOf(game.activity).peekNextStartedActivityForResult() != null;
        }
        // A sign-in screen still showing is left, as the player backs out of it, before leaving.
        game.answer(false);
        game.controller.pause();
        copy(files, data);
    }

    /**
     * Copies only the top-level plain files and overwrites existing ones; subfolders are skipped.
     * A missing source folder copies nothing.
     */
    private static void copy(File from, File to) throws IOException {
        to.mkdirs();
        File[] list = from.listFiles();
        for (File f : list == null ? new File[0] : list) {
            if (f.isFile()) Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static int keyCode(String name) {
        switch (name) {
            // Arrow and centre names map to D-pad codes, so "UP" becomes KEYCODE_DPAD_UP. Other
            // names get the KEYCODE_ prefix unless they already have it, so "BACK" becomes
            // KEYCODE_BACK. An unknown name gives KEYCODE_UNKNOWN.
            case "UP": case "DOWN": case "LEFT": case "RIGHT": case "CENTER":
                return KeyEvent.keyCodeFromString("KEYCODE_DPAD_" + name);
            default:
                return KeyEvent.keyCodeFromString(name.startsWith("KEYCODE_") ? name : "KEYCODE_" + name);
        }
    }
}
