/*
 * Pause menu with Continue (event 1), Options (event 3) and a quit item (event 4). The quit item's
 * title comes from label, which defaults to the localized QUIT. handleEvent also answers callbacks
 * from listenTarget, which it registers with only while that screen is attached for the quit
 * choice.
 */
package game;

import app.cloud.ListMenuActivity;
import app.cloud.MainMenuActivity;
import mojo.Base;
import widgets.Container;
import widgets.FocusContainer;
import widgets.Label;
import widgets.Widget;

/** Pause menu offering continue, options and quit. */
public final class PauseMenu extends MainMenuActivity {

	public ListMenuActivity listenTarget;
	public String label;
	public TintedPanel menu;
	public Container root;

	@Override
	public final void handleEvent(int type, Object param1, Object param2) {
		BattleScreen battleScreen = BattleScreen.instance;
		// A callback from listenTarget unregisters this menu at once. Type 0 returns to the pause
		// menu and type 1 opens the end screen.
		if (param1 == listenTarget) {
			listenTarget.removeListener(this);
			switch (type) {
			case 0:
				GameLoader.instance2.switchScreen(this);
				break;
			case 1:
				battleScreen.openEndScreen();
			}
		} else {
			VoiceManager.playNext();
			switch (((Widget)param1).eventId) {
			case 1:
				GameLoader.instance2.switchScreen(battleScreen);
				break;
			case 2:
			default:
				break;
			case 3:
				GameLoader.instance2.attachScreen(OptionsScreen.INSTANCE);
				break;
			case 4:
				// Without a listenTarget, quitting opens the end screen directly.
				if (listenTarget != null) {
					listenTarget.addListener(this);
					GameLoader.instance2.attachScreen(listenTarget);
				} else {
					battleScreen.openEndScreen();
				}
			}
		}
	}

	@Override
	public final void onShow() {
		super.onShow();
		// onShow reads menu and root, so buildContent must have run first. The quit item's title
		// is set here because label may still be null when buildContent adds the item.
		if (label == null) {
			label = Base.NLS("QUIT");
		}
		Label menuTitle = (Label)menu.children[0];
		menuTitle.setText(label);
		root.onResize();
	}

	@Override
	public final void buildContent(FocusContainer container, Container root) {
		this.root = root;
		addListItem(root, this, 1, Base.NLS("CONTINUE"));
		addListItem(root, this, 3, Base.NLS("OPTIONS"));
		// The returned item is kept so onShow can retitle its first child.
		menu = (TintedPanel)addListItem(root, this, 4, label);
		layoutItems(root);
	}
}
