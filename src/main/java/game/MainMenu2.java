/*
 * Builds a local-match setup menu with a difficulty slider and an against-computer toggle, and
 * starts a battle from it. Widget events arrive in handleEvent, which forwards the widget's
 * eventId to handleMenuAction with the event type as the value. That method goes back on 1, starts
 * the battle on 2, stores the slider value on 3 and stores the toggle state on 4. The PLAY command
 * and key 13 both take the start path.
 */
package game;

import app.cloud.AppBase;
import app.cloud.MainMenuActivity;
import app.text.layout.TextMetrics;
import util.ByteArrayUtil;
import mojo.Activity;
import mojo.Base;
import mojo.SpriteItem;
import widgets.Container;
import widgets.FocusContainer;
import widgets.LayoutParams;
import widgets.LinearLayout;
import widgets.LinearLayout2;
import widgets.ToggleButton;
import widgets.Widget;

public final class MainMenu2 extends MainMenuActivity {

	public static MainMenu2 instance = new MainMenu2();

	public boolean againstComputer;

	public int difficulty;

	@Override
	public final void buildContent (final FocusContainer contentParent, final Container panel) {
		setBoxLayout(panel, 40, 0, 0, 0);
		panel.layout = new LinearLayout2(12, 2);
		// Both settings are reset to these defaults each time the content is built, so the slider
		// and the toggle start from them.
		againstComputer = true;
		difficulty = 5;

		TextMetrics tm = AppBase.footerFont;

		SpriteItem toLeft = SpriteItem.obtain(67);
		SpriteItem toRight = SpriteItem.obtain(66);
		SpriteItem imageOn = SpriteItem.obtain(63);
		SpriteItem imageOff = SpriteItem.obtain(62);

		LinearLayout2 rowLayout = new LinearLayout2(0, 2);
		LayoutParams mp1 = new LayoutParams();
		mp1.paddingLeft = 8;
		mp1.paddingRight = 8;
		mp1.gravityX = 5;
		LayoutParams valueMargins = new LayoutParams();
		valueMargins.paddingLeft = 0;
		valueMargins.paddingRight = 0;
		LinearLayout rowLayout2 = new LinearLayout(16, 1);
		LayoutParams mp2 = new LayoutParams();
		mp2.paddingLeft = 8;
		mp2.paddingRight = 8;
		mp2.gravityX = 5;
		LayoutParams valueMargins2 = new LayoutParams();
		valueMargins2.gravityX = 2;
		LayoutParams valueMargins3 = new LayoutParams();
		valueMargins3.gravityX = 1;

		// Difficulty level
		Container row1 = MainMenuActivity.addContainer (panel, rowLayout, mp1);
		MainMenuActivity.addLabel (Base.NLS ("DIFFICULTY"), tm, row1, valueMargins);
		addFocusItem (addSlider(row1, difficulty, toRight, toLeft));


		// Against computer
		Container row2 = MainMenuActivity.addContainer (panel, rowLayout2, mp2);
		MainMenuActivity.addLabel (Base.NLS ("AGAINST COMPUTER"), tm, row2, valueMargins2);

		ToggleButton button = new ToggleButton();
		button.eventId = 4;
		// The button is synced to againstComputer, dispatching only on a change.
		if (button.checked != againstComputer) {
			button.checked = againstComputer;
			// This dispatch runs before addListener(this) below, so this screen is not yet
			// registered on the button when it happens.
			button.dispatchEvent(againstComputer ? 1 : 0, null);
		}
		button.onImage = imageOn;
		button.offImage = imageOff;
		button.addListener(this);
		button.margins = valueMargins3;
		row2.addChild(button);
		addFocusItem(row2);

		// Each clickable child of the row, here the toggle, is added as a listener of the row.
		final int count = row2.childCount;
		final Widget[] children = row2.children;
		for (int i = 0; i < count; i++) {
			final Widget selection = children [i];
			if (selection.clickable) row2.addListener(selection);
		}
	}

	public final void handleMenuAction (final int eventId, final int value) {
		switch (eventId) {
		case 1: {
			dispatchBack();
			break;
		}
		case 2: {
			// Maps difficulty 1..10 onto 0..30 with integer division; the default 5 gives 4 * 30 /
			// 9 = 13.
			int level = (difficulty - 1) * 30 / (10 - 1);
			int seed = ByteArrayUtil.nextInt(2);
			BattleScreen battleScreen = BattleScreen.instance;
			battleScreen.liveConnection = null;
			battleScreen.online = false;
			battleScreen.initPlayers(level);
			battleScreen.playerTwo.muted = againstComputer;

			// Both players get the same mask, the union of the unlocked flags and the owned mask.
			final int enabledMask = GameScreen2.instance.unlockedFlags | RankingScreen.INSTANCE.ownedMask;
			battleScreen.playerOne.enabledMask = enabledMask;
			battleScreen.playerTwo.enabledMask = enabledMask;

			battleScreen.startBattle(1, seed);

			Activity screen = BattleScreen.instance;
			screen.parent = MainMenuScreen2.instance;
			GameLoader.instance2.switchScreen(screen);
			return;
		}
		case 3: {
			// Values below 1 are raised to 1, so the level formula in case 2 never goes below 0.
			difficulty = Math.max(1, value);
			return;
		}
		case 4: {
			againstComputer = value != 0;
			VoiceManager.playNext();
			return;
		}
		}
	}

	@Override
	public final void handleEvent(int type, Object target, Object value) {
		Widget s = (Widget)target;
		// The event type is passed as the value; the toggle dispatches 1 or 0, which case 4 turns
		// into againstComputer.
		handleMenuAction(s.eventId, type);
	}

	@Override
	public final void addExtraItems (final FocusContainer contentParent) {
		addHelpButton(contentParent);
		addCommandButton(contentParent, 2, Base.NLS ("PLAY"), null);
	}

	@Override
	public final void onKeyPressed (final int id) {
		switch (id) {
		case 13: {
			// Key 13 takes the same path as the PLAY command, event id 2.
			handleMenuAction(2, 0);
			return;
		}
		}
		super.onKeyPressed (id);
	}
}
