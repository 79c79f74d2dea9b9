/*
 * Runs the game with the touch-screen feature turned off and a hardware QWERTY keyboard reported,
 * so that tapping a text field opens the on-screen text dialog. The test fills in a session on the
 * client by hand and then reaches the account screen through the options menu. It opens the dialog
 * three times. Typing followed by CANCEL leaves no pending name. OK on the untouched promo field
 * leaves no pending code and no menu open. DEL, typed text and OK leave the new name pending on
 * the client.
 */
package app.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.view.KeyEvent;
import game.MainMenuScreen2;
import game.OptionsScreen;
import host.GameDriver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import widgets.Widget;

/** Text entry (job 21) without a touch screen, with a keyboard: the on-screen dialog; OK hands the text, CANCEL nothing. */
@RunWith(RobolectricTestRunner.class)
public class TextInputDialogTest {
    /**
     * Assigned at the start of the test method; the helpers below read it, so they work only after
     * it is set.
     */
    private GameDriver game;

    private void tapWidget(Widget w) {
        game.tapWidget(w);
    }

    /**
     * Taps the field's input element and returns the dialog once it has become the current screen,
     * failing if that takes longer than three seconds.
     */
    private TextInputDialog openDialog(TextInput field) {
        tapWidget(field.inputElement);
        assertTrue(game.waitForScreen(TextInputDialog.class, 3000));
        return (TextInputDialog) GameDriver.screen();
    }

    @Test
    public void keyboardDialogHandsTheTypedNameToTheAccountScreen() {
        // The feature is set before the driver is built, so the game starts already seeing no
        // touch screen.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
        game = new GameDriver();
        Configuration keyboard = new Configuration(game.activity.getResources().getConfiguration());
        keyboard.keyboard = Configuration.KEYBOARD_QWERTY;
        keyboard.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
        // Dispatching the changed configuration tells the running view that a QWERTY keyboard is
        // attached and not hidden.
        game.view.dispatchConfigurationChanged(keyboard);
        assertTrue(game.waitForScreen(MainMenuScreen2.class, 20000));
        // tries begin behind the cloud session the stand-in can't sign
        CloudClient client = CloudClient.instance;
        // The session fields below are written only after the client has a device id and has
        // stopped loading.
        assertTrue(game.waitFor(() -> client.deviceId != null && !client.loading, 10000));
        Widget options = MainMenuScreen2.instance.currentBox.children[2];
        tapWidget(options);
        assertTrue(game.waitForScreen(OptionsScreen.class, 3000));
        // A token, an expiry of zero and the user name A are set by hand; the account screen's
        // name field must then show A.
        client.sessionToken = "s1";
        client.sessionExpiry = 0;
        client.userName = "A";
        tapWidget(OptionsScreen.INSTANCE.currentScreen.children[2]);
        assertTrue(game.waitForScreen(AccountScreen.class, 3000));
        AccountScreen account = AccountScreen.instance;
        assertEquals("A", account.nameField.value);

        // CANCEL hands nothing
        TextInputDialog dialog = openDialog(account.nameField);
        game.type("Zed");
        // a repeated key arrives as one event with no character string
        game.view.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_D, 2));
        // The dialog's children[1] acts as CANCEL and children[2] as OK, as the outcomes that
        // follow each tap show.
        tapWidget(dialog.currentScreen.children[1]);
        assertTrue(game.waitForScreen(AccountScreen.class, 3000));
        assertEquals(null, client.pendingName);

        // an empty promo code (the prompt's starting text) hands nothing: no redeem is tried
        dialog = openDialog(account.promoField);
        tapWidget(dialog.currentScreen.children[2]);
        assertTrue(game.waitForScreen(AccountScreen.class, 3000));
        assertEquals(null, account.pendingCode);
        // The account screen must not be showing its menu holder, so no redeem result was opened.
        assertTrue(account.currentScreen != account.menuHolder);

        // DEL, typed text and OK hand the name to the account screen, which sends it
        dialog = openDialog(account.nameField);
        // DEL removes the prefilled A before Rex is typed, so OK hands exactly Rex rather than
        // ARex.
        game.key(KeyEvent.KEYCODE_DEL);
        game.type("Rex");
        tapWidget(dialog.currentScreen.children[2]);
        assertTrue(game.waitForScreen(AccountScreen.class, 3000));
        assertEquals("Rex", client.pendingName);
    }
}
