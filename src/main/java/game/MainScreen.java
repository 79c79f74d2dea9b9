/*
 * List menu drawn over a frozen battle view: each frame it updates and draws the battle screen,
 * dims it, and then paints the menu. Event 0 returns to the battle screen and event 1 opens its
 * end screen.
 */
package game;

import app.cloud.ListMenuActivity;
import mojo.Game;
import mojo.GlPrimitives;

public final class MainScreen extends ListMenuActivity {

	public MainScreen(String[] array) {
		super(array);
	}

	@Override
	public final void onUpdate() {
		BattleScreen.instance.onUpdate();
	}

	@Override
	public final void dispatchEvent(int eventId, Object data) {
		switch (eventId) {
		case 0:
			GameLoader.instance2.screen = BattleScreen.instance;
			break;
		case 1:
			BattleScreen.instance.openEndScreen();
			break;
		default:
			break;
		}
	}

	@Override
	public final void onDraw() {
		BattleScreen.instance.onDraw();
		GlPrimitives.drawQuad(-1610612736, 0.0f, 0.0f, Game.width, Game.height);
		currentScreen.paint();
	}

}
