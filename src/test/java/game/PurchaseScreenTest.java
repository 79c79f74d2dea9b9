/*
 * Tests the in-app store screens with the billing client and a signing key created by the test.
 * open() attaches a pooled PurchaseScreen through Platform.addPending, so the attach runs in the
 * game loop, and then waits for it to show. shows() waits for a message panel with a given title.
 * signed() builds a purchase whose JSON is signed with the given key pair. Without a public key
 * the store reports that the service is unavailable. Once the service holds the test key,
 * purchases signed with that key are delivered and purchases signed with another key fail.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.iap.BillingPurchaseService;
import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.Purchase;
import host.GameDriver;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import mojo.Base;
import mojo.Platform;
import mojo.PooledObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseScreenTest {
    /** The service is a static single; a game started in this JVM before holds an older one. */
    @org.junit.Before
    public void freshService() {
        BillingPurchaseService.instance = null;
    }

    static PurchaseScreen open(GameDriver game, int index) {
        assertTrue(game.waitForScreen(MainMenuScreen2.class, 30000));
        // The screens come from fixed slots of PooledObject.freePool; this test uses 190, 191 and
        // 192.
        PurchaseScreen s = (PurchaseScreen) PooledObject.freePool[index];
        Platform.addPending(new Base() {
            @Override
            public void run() {
                GameLoader.instance2.attachScreen(s);
            }
        });
        assertTrue(game.waitFor(() -> GameDriver.screen() == s, 10000));
        return s;
    }

    static boolean shows(GameDriver game, PurchaseScreen s, String text) {
        // Requires both that the message holder is the current screen and that its title matches,
        // so an older message with another title does not count.
        return game.waitFor(() -> s.currentScreen == s.menuHolder && text.equals(s.menuHolder.title), 10000);
    }

    static void tapCard(GameDriver game, PurchaseScreen s, int i) {
        game.tapWidget(s.products[i]);
    }

    static Purchase signed(KeyPair kp, String productId) throws Exception {
        // The JSON and its base64 SHA1withRSA signature over the raw bytes make up the two parts
        // the Purchase is built from. The purchase token is "t-" followed by the product id.
        String json = "{\"productId\":\"" + productId + "\",\"purchaseToken\":\"t-" + productId + "\",\"purchaseState\":0}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(kp.getPrivate());
        signer.update(json.getBytes());
        return new Purchase(json, Base64.getEncoder().encodeToString(signer.sign()));
    }

    @Test
    public void theStoreIsUnavailableWithoutAKeyAndBehindTheTestKeyBuysEndUnpaidOrDeliver() throws Exception {
        GameDriver game = new GameDriver();
        PurchaseScreen styles = open(game, 191);
        assertEquals(3, styles.products.length);
        // No key has been set yet, so the style store shows "Service Unavailable" instead of its
        // products.
        assertTrue(shows(game, styles, "Service Unavailable"));
        game.tap(400, 240);

        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        KeyPair kp = gen.generateKeyPair();
        BillingPurchaseService svc = BillingPurchaseService.getInstance();
        // The verifier must hold the same public key whose private half signs the test purchases.
        svc.publicKey = kp.getPublic();
        svc.signature = Signature.getInstance("SHA1withRSA");
        svc.signature.initVerify(kp.getPublic());

        PurchaseScreen upgrades = open(game, 192);
        // The store must leave its message holder, showing products, before a card can be tapped.
        assertTrue(game.waitFor(() -> upgrades.currentScreen != upgrades.menuHolder, 10000));
        tapCard(game, upgrades, 0);
        // No test purchase is queued yet, so the first buy ends as failed.
        assertTrue(shows(game, upgrades, "Purchase Failed"));
        game.tap(400, 240);
        BillingClientImpl.addTestPurchase(signed(kp, "double_xp"));
        tapCard(game, upgrades, 0);
        // The double_xp purchase sets bit 7 of GameScreen2's unlockedFlags.
        assertTrue(game.waitFor(() -> (GameScreen2.instance.unlockedFlags & 1 << 7) != 0, 10000));

        // A purchase signed with another key is dropped; the card style signed with the key is applied.
        BillingClientImpl.addTestPurchase(signed(gen.generateKeyPair(), "style_2"));
        BillingClientImpl.addTestPurchase(signed(kp, "style_1"));
        // Pool slot 191 gives back the same styles object as before, so styles is reused.
        open(game, 191);
        tapCard(game, styles, 1);
        assertTrue(shows(game, styles, "Purchase Failed"));
        game.tap(400, 240);
        tapCard(game, styles, 0);
        assertTrue(game.waitFor(() -> (RankingScreen.INSTANCE.ownedMask & 1 << 4) != 0, 10000));
        // Card 0 (style_1, signed with the test key) sets bit 4 of ownedMask. Bit 5 stays clear
        // because the style_2 purchase, signed with the other key, was rejected.
        assertEquals(0, RankingScreen.INSTANCE.ownedMask & 1 << 5);

        int before = GameScreen2.instance.scoreValue;
        BillingClientImpl.addTestPurchase(signed(kp, "coins_100"));
        PurchaseScreen coins = open(game, 190);
        tapCard(game, coins, 0);
        // Compares against the score read before the purchase, so a coin purchase adds exactly
        // 100.
        assertTrue(game.waitFor(() -> GameScreen2.instance.scoreValue == before + 100, 10000));
    }
}
