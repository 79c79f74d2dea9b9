package app.cloud;

import static app.cloud.CloudClientTest.child;
import static app.cloud.CloudClientTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import game.MainMenuScreen2;
import game.OptionsScreen;
import host.GameDriver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import stubs.server.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class AccountScreenTest {
    @Test
    public void profileChangesTheAgentNameAndRefusesATakenOne() throws Exception {
        GameDriver game = new GameDriver();
        CloudServer server = CloudClientTest.startCloud(game, true);
        MainMenuScreen2 menu = CloudClientTest.title(game);
        CloudClient client = CloudClient.instance;
        // Session s2 claims "Taken", so the name belongs to another session by the time s1 asks
        // for it.
        CloudClientTest.agent(client, "s2", "Taken");
        assertTrue(game.waitFor(() -> "Taken".equals(client.userName), 10000));
        // Restores the client to session s1 after the claim, so the account screen shows "Agent
        // One".
        client.sessionToken = "s1";
        client.userName = "Agent One";
        tap(game, child(menu.currentScreen, 0, 2));
        assertTrue(game.waitForScreen(OptionsScreen.class, 5000));
        OptionsScreen options = (OptionsScreen) GameDriver.screen();
        tap(game, options.currentScreen.children[options.currentScreen.childCount - 1]);
        assertTrue(game.waitForScreen(AccountScreen.class, 5000));
        AccountScreen account = AccountScreen.instance;
        assertNotNull(account.promoField);
        assertEquals("Agent One", account.nameField.value);

        rename(game, account, "Rex");
        // Leaving menuHolder means no refusal message replaced the form.
        assertTrue(game.waitFor(() -> "Rex".equals(account.nameField.value) && account.currentScreen != account.menuHolder, 10000));
        assertEquals("Rex", client.userName);
        rename(game, account, "Taken");
        // The result is not asserted here; the next line checks the message text. Newlines are
        // replaced because the title may be wrapped.
        game.waitFor(() -> account.currentScreen == account.menuHolder && account.menuHolder.title.startsWith("This"), 10000);
        assertEquals("This username is not available", account.menuHolder.title.replace('\n', ' '));
        // The refused name must not overwrite the last accepted one.
        assertEquals("Rex", account.nameField.value);
        server.stop();
    }

    private static void rename(GameDriver game, AccountScreen account, String name) {
        // The dialog shown before the tap is remembered so the wait below only passes for a newly
        // opened one.
        Dialog last = ShadowDialog.getLatestDialog();
        tap(game, account.nameField.inputElement);
        assertTrue(game.waitFor(() -> ShadowDialog.getLatestDialog() != last && ShadowDialog.getLatestDialog().isShowing(), 5000));
        game.type(name);
    }
}
