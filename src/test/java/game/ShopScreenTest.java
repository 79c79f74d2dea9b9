/*
 * Opens the campaign map through GameScreen2Test's helpers and sets up what a level-up leaves on
 * the render thread. It taps key 6 to reach the shop and checks that the shop works on the same
 * TimedCounter as the map. INSERT on slot 4 must raise that unit's channel level from 0 to 1 and
 * use up one of the two pending tokens. BACK returns to the map, and key 8 must then show the
 * screen held at PooledObject.freePool[192].
 */
package game;

import static game.GameScreen2Test.onRenderThread;
import static game.GameScreen2Test.openMap;
import static game.GameScreen2Test.tapKey;
import static game.GameScreen2Test.tapText;
import static game.GameScreen2Test.tapWidget;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import host.GameDriver;
import mojo.PooledObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The campaign badge opens the shop, where INSERT spends a token on a unit level; the shop icon opens the store. */
@RunWith(RobolectricTestRunner.class)
public class ShopScreenTest {
    @Test
    public void insertSpendsATokenOnTheSelectedUnit() {
        GameDriver game = new GameDriver();
        GameScreen2 map = openMap(game);
        TimedCounter player = map.playerState;
        // what a level-up leaves: a token and the badge shown
        onRenderThread(game, () -> {
            // Two tokens are given, so the later check for 1 shows that exactly one was spent.
            player.pendingDrain = 2;
            map.uiGroup.setFlag(6, true);
        });
        tapKey(game, map, 6);
        assertTrue(game.waitForScreen(ShopScreen.class, 5000));
        ShopScreen shop = (ShopScreen) GameDriver.screen();
        assertSame(player, shop.state);
        tapWidget(game, shop.slots[4]);
        assertSame(shop.slots[4], shop.selected);
        // The unit index is read from the slot's entry, so the test does not depend on which unit
        // slot 4 holds.
        int unit = shop.selected.entry.index;
        tapText(game, "INSERT");
        assertEquals(1, player.channelLevels[unit]);
        assertEquals(1, player.pendingDrain);
        game.key(KeyEvent.KEYCODE_BACK);
        assertTrue(game.waitForScreen(GameScreen2.class, 5000));

        tapKey(game, map, 8);
        // Compared by identity: the store must be that pooled instance, not just another object of
        // the same type.
        assertTrue(game.waitFor(() -> GameDriver.screen() == PooledObject.freePool[192], 5000));
    }
}
