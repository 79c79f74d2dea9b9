/*
 * Lists every upgrade in BattleScreen.tileSets inside a scroll list. Upgrades whose index is below
 * state.level are shown as installed, and the rest are shown with a stock image and a locked
 * notice. ensureScreen prepares the font and layout parameters, and onShow clears and rebuilds the
 * list from them each time the screen appears, so ensureScreen must run first. In mode 2 the list
 * opens with the conquered share of the world and the current score.
 */
package game;

import app.cloud.MainMenuActivity;
import app.core.IntBuffer;
import app.core.StringUtils;
import app.text.layout.TextMetrics;
import mojo.Base;
import mojo.Drawable;
import mojo.SpriteItem;
import widgets.Container;
import widgets.Divider;
import widgets.FocusContainer;
import widgets.ImageView;
import widgets.LayoutParams;
import widgets.LinearLayout2;
import widgets.RootContainer;
import widgets.ScrollList;

public final class UpgradeScreen extends MainMenuActivity {

	public LinearLayout2 rowLayout;

	public LayoutParams labelLayout;

	public LayoutParams lockedLayout;

	public TextMetrics font;

	public Container panel;

	public TiledBackground game;

	public TimedCounter state;

	public LayoutParams titleLayout;

	public LayoutParams scoreLayout;

	public LayoutParams textLayout;

	public LayoutParams valueLayout;

	/**
	 * When 2, the conquered share of the world and the current score are shown above the upgrades.
	 */
	public int mode;

	public UpgradeScreen (final TiledBackground game, final TimedCounter state) {
		this.game = game;
		this.state = state;
		mode = 2;
	}
	@Override
	public final void addExtraItems (final FocusContainer contentParent) {
		addHelpButton(contentParent);
	}

	@Override
	public final void buildContent (FocusContainer bg, final Container panel) {
		final Container bar = panel;
		setBoxLayout(bar, 0, 70, 0, 70);
		this.panel = panel;		
	}


	@Override
	public final void ensureScreen () {
		super.ensureScreen();
		font = TextMetrics.registry[0];
		titleLayout = getBorderGraphic(1, 3);
		getBorderGraphic (1, 4);

		rowLayout = new LinearLayout2(0, 1);

		textLayout = new LayoutParams();
		textLayout.gravityY = 5;
		textLayout.gravityX = 5;
		textLayout.maxWidth = 100;
		textLayout.widthMode = 1;
		
		// The icon cell is sized to the largest tile sprite over all sets, so icons of any
		// category line up in one column.
		int w = 0, h = 0;
		ModifierSet[] tileSets = BattleScreen.tileSets;
		for (int i = 0; i < tileSets.length; i++) {
			final ModifierSet tileSet = tileSets [i];
			Drawable s = SpriteItem.obtain(GameTables.tileIds [tileSet.category]);

			w = Math.max(w, s.width);
			h = Math.max(h, s.height);
		}
		valueLayout = new LayoutParams();
		valueLayout.gravityY = 0;
		valueLayout.gravityX = 0;
		valueLayout.maxWidth = w;
		valueLayout.widthMode = 0;
		valueLayout.maxHeight = h;
		valueLayout.heightMode = 0;

		labelLayout = titleLayout;
		lockedLayout = LayoutParams.withGravity(1, 3);
		scoreLayout = LayoutParams.withGravity(0, 3);
		scoreLayout.paddingLeft = 16;
	}

	@Override
	public final void onShow () {
		super.onShow ();
		// Old rows are removed first, so repeated shows don't stack the lists.
		panel.removeAll ();
		final int level = state.level;
		final Container panel = this.panel;
		int textWidth = panel.width;
		ScrollList scroller = new ScrollList();
		scroller.layout = new LinearLayout2(0, 2);
		panel.addChild(scroller);
		TextMetrics fm = TextMetrics.registry[5];
		if (mode == 2) {
			String msg = Base.NLS ("You have conquered $p% of the world.");
			// p is in tenths of a percent of the cell count less three; 41 visited of 93 cells
			// gives 41000 / 90 = 455, shown as 45.5, while 450 would show as 45.
			int p =  GameScreen2.instance.visitedCount * 1000 / (GameScreen2.instance.cells.length - 1 - 2);
			IntBuffer bb = VoiceManager.reelCache;
			bb.length = 0;
			bb.appendInt(p / 10);
			if (p % 10 > 0) {
				bb.appendChar('.');
				bb.appendInt(p % 10);
			}
			msg = StringUtils.replace (msg, "$p", bb.toString ());
			addTextItem (0xFF0078C8, msg, fm, scroller, scoreLayout);


			String msg2 = Base.NLS ("Your current score is $s.");
			bb.length = 0;
			bb.appendInt (GameScreen2.instance.totalPoints);
			msg2 = StringUtils.replace (msg2, "$s", bb.toString ());
			addTextItem (0xFFFF9C00, msg2, fm, scroller, scoreLayout);
		}
		addTextItem (0xFFFFFFFF, Base.NLS ("Upgrades Installed:"), fm, scroller, scoreLayout);
		ModifierSet[] set = BattleScreen.tileSets;
		for (int i = 0, n = set.length; i < n; ++i) {
			final ModifierSet tileData = set [i];
			// Upgrades unlock in list order, so with level 3 only the first three are installed.
			boolean activated = i < level;
			RootContainer bullet = new RootContainer();
			bullet.layout = rowLayout;
			bullet.margins = textLayout;
			scroller.addChild (bullet);


			int category = tileData.category;
			short spriteId = GameTables.tileIds [category];
			int color = GameTables.altPalette [category];
			int color2 = GameTables.altPalette2 [category];

			SpriteItem s = SpriteItem.obtain (spriteId);
			// A locked upgrade keeps its title but swaps in sprite 33 and replaces its description
			// with LOCKED.
			if (!activated) {
				s = SpriteItem.obtain (33);
			}
			ImageView iv = new ImageView();
			iv.image = s;
			iv.margins = valueLayout;
			bullet.addChild(iv);


			// Text wraps to the panel width read at the start of onShow, less the icon width and a
			// 10 pixel gap.
			int w2 = textWidth - (s.width + 10);


			Container textPane = new Container();
			textPane.layout = new LinearLayout2(0, 2);
			textPane.margins = LayoutParams.withGravity(5, 0);			


			// row 1: title
			addTextItem (color, font.wrapText(w2, tileData.title), font, textPane, labelLayout);
			// row 2: description
			String description = font.wrapText(w2, tileData.description);
			if (!activated) description = Base.NLS ("LOCKED");
			addTextItem (color2, description, font, textPane, lockedLayout);
			bullet.addChild(textPane);

			// A divider follows every entry, including the last.
			Divider divider = new Divider();
			divider.color = 0x80808080;

			scroller.addChild(divider);
		}

		// The layout is recomputed once, after all rows are added.
		panel.onResize ();
	}

	@Override
	public final void renderScene () {
		game.draw();
	}
	
	@Override
	public final void onItemChosen (int eventId) {
		// Only action 1, back, is handled; other event ids are ignored.
		int itemId = eventId & 0xff;
		if (itemId == 1) {
			dispatchBack();
		}
	}
}
