/*
 * Runs a shop in which coins held in state.pendingDrain buy levels for nine entries taken from
 * fixed slots of PooledObject.freePool. buildContent makes one StatusBar per entry, sizes every
 * bar to shared widths taken from the widest label, value text and frame, and lays the bars out
 * three to a row. Choosing a bar selects it and shows its label. The INSERT command then adds one
 * level to that entry and spends one coin. onShow redraws the counts and clears the selection, and
 * it reads state, so state must be set first.
 */
package game;

import app.cloud.MainMenuActivity;
import app.core.BorderMesh;
import app.core.IntBuffer;
import app.games.service.ShortRecordTable;
import app.text.layout.TextBuilder;
import app.text.layout.TextMetrics;
import graphics.DisplayItem;
import mojo.Base;
import mojo.Game;
import mojo.PooledObject;
import widgets.Container;
import widgets.FocusContainer;
import widgets.Label;
import widgets.LayoutParams;
import widgets.LinearLayout2;
import widgets.RootContainer;

public final class ShopScreen extends MainMenuActivity {

	/**
	 * Indices in {@code PooledObject.freePool} of the entries offered in the nine slots.
	 */
	public static final int[] entryIndices = {13, 14, 15, 7, 8, 9, 10, 11, 12};

	/**
	 * State whose coins and channel levels the shop changes.
	 */
	public TimedCounter state;

	public TiledBackground game;

	public StatusBar[] slots;

	public StatusBar selected;

	public ShortRecordTable keyMap = new ShortRecordTable(2);

	public Label list;

	public RootContainer insertButton;

	public TextBuilder coinText;

	/**
	 * Key index pressed down on the key map, 0 when none.
	 */
	public int pressedIndex;


	@Override
	public final void buildContent (FocusContainer contentParent, Container panel) {
		setBoxLayout(panel, 16, 0, 0, 0);
		panel.layout = new LinearLayout2 (20, 2);
		panel.margins = getBorderGraphic (0, 0);

		coinText = TextMetrics.registry[3].createBuilder();

		TextMetrics tm = TextMetrics.registry[0];


		LayoutParams tableLayout = getBorderGraphic(0, 3);

		final StatusBar[] slots = new StatusBar [9];
		this.slots = slots;

		for (int i = 0; i < slots.length; i++) {
			int index = entryIndices[i];
			ResourceEntry entry = (ResourceEntry)PooledObject.freePool[index];
			StatusBar bar = new StatusBar();
			bar.entry = entry;

			// The entry's index picks the bar's frame from BattleScreen.unitSlots, and in the shop
			// actions it picks the entry's slot in state.channelLevels.
			int meter = entry.index;
			bar.barRenderer = DisplayItem.displayPool[180];
			bar.frameIndex = BattleScreen.unitSlots[meter];

			TextMetrics fm = TextMetrics.registry[0];

			bar.label = fm.createBuilder ();
			bar.label.setColor(entry.color);
			bar.label.layoutString(0, entry.name);

			bar.iconLabel = fm.createBuilder();
			bar.iconLabel.setColor(entry.color);
			bar.iconLabel.layoutString(0, "--");

			// The slot number goes in the high bits and action 2 in the low byte; slot 4 gives 4
			// << 8 | 2 = 1026, which onItemChosen splits back into 4 and 2.
			bar.eventId = i << 8 | 2;
			bar.addListener(this);

			slots [i] = bar;
		}
		// Despite their names, h1 collects the widest label and w1 the widest value text; w4 and
		// h4 hold the largest frame width and height.
		int w1 = 0, h1 = 0, w4 = 0, h4 = 0;

		StatusBar[] items = slots;
		DisplayItem c = DisplayItem.displayPool[180];
		for (int i = 0; i < items.length; i++) {
			StatusBar item = items[i];

			c.computeBounds(0, item.frameIndex);
			// Subtraction binds before the shift, so each extent is taken in 16.16 fixed point and
			// then cut to whole pixels.
			h4 = Math.max(h4, DisplayItem.tmpBounds.bottom - DisplayItem.tmpBounds.top >> 16);
			w4 = Math.max(w4, DisplayItem.tmpBounds.right - DisplayItem.tmpBounds.left >> 16);


			h1 = Math.max(h1, item.label.getWidth());
			w1 = Math.max(w1, item.iconLabel.getWidth());
		}
		// With a label of 80, a frame of 40 and a value of 20, the bar is 80 + 10 + 30 + 40 + 20 =
		// 180 wide, the value sits at 10 + 80 + 10 + 40 / 2 = 120 and the icon at 170.
		final int totalWidth = h1 + 10 + 30 + w4 + w1;
		StatusBar.barWidth = totalWidth;
		StatusBar.barHeight = h4;
		StatusBar.labelOffsetX = 10;
		StatusBar.valueOffsetX = 10 + h1 + 10 + w4 / 2;
		StatusBar.iconOffsetX = totalWidth - 10;
		if (StatusBar.skin == null) {
			StatusBar.skin = new BorderMesh(totalWidth + 8, h4 + 8);
		}

		// three rows of three slots
		int i = 0;
		// Slots are taken in order, three per row, which uses all nine.
		for (int i2 = 0; i2 < 3; i2++) {
			Container row = new Container();
			row.layout = new LinearLayout2(20, 1);
			row.margins = tableLayout;
			for (int j = 0; j < 3; j++) {
				row.addChild(slots[i]);
				i++;
			}
			panel.addChild(row);
		}
		LayoutParams lp = LayoutParams.withGravity(5, 5);
		lp.paddingLeft = 40;
		list = addTextItem(0xffffffff, "", tm, panel, tableLayout);
		if (!list.masked) {
			list.masked = true;
			list.cachedWidth = Integer.MAX_VALUE;
			list.dirty = true;
		}
		list.alignment = 16;
		list.margins = lp;
	}


	@Override
	public final void onItemChosen (int eventId) {
		// The low byte holds the action and the rest holds the slot: 1 goes back, 2 selects a slot
		// and 3 inserts.
		int itemId = eventId & 0xff;
		int slotId = eventId >> 8;
		if (itemId == 1) {
			dispatchBack();
			return;
		}

		if (itemId == 2) {
			selected = slots [slotId];
			refreshSlots();
			updateInsertEnabled();
			return;
		}
		// Checking the button's visibility applies the rules of updateInsertEnabled: a selected
		// entry below level 10 and at least one coin.
		if (itemId == 3 && insertButton.visible) {
			StatusBar toolBar = this.selected;
			ResourceEntry entry = toolBar.entry;
			int level = entry.index;
			int levelToAdd = 1;

			// One level is added and one coin spent; updateInsertEnabled then hides INSERT once
			// the level reaches 10 or the coins run out.
			state.channelLevels[level] =(byte) (state.channelLevels[level] + levelToAdd);
			state.pendingDrain--;
			
			IntBuffer sb = VoiceManager.reelCache;
			sb.length = 0;
			// Levels above 0 show as a number, and 0 or less shows as "--", as in onShow.
			int count = state.channelLevels[level];
			if (count > 0)
				sb.appendInt(count);
			else 
				sb.append("--");
			toolBar.iconLabel.layoutChars(sb.chars, sb.length, 0);

			updateCoinsLabel();
			updateInsertEnabled();
			GameLoader.instance2.unsavedChanges = true;
			VoiceManager.play(143);
			return;
		}
	}

	public final void refreshSlots() {
		for (int i = 0; i < slots.length; i++) {
			StatusBar toolBar = slots[i];
			// Only the bar that is the current selection is flagged; with no selection every flag
			// is cleared.
			boolean b = toolBar == selected;
			if (toolBar.selected != b) {
				toolBar.selected = b;
			}
		}
		if (selected == null) {
			list.visible = false;
		}
		else {
			list.visible = true;
			list.textColor = selected.entry.color;
			list.setText(selected.entry.label);
			list.onResize();
		}
	}

	public final void updateCoinsLabel() {
		// The shared reel cache is emptied before use and filled with the coin count, a space and
		// the localized COINS word.
		int coins = state.pendingDrain;
		IntBuffer sb = VoiceManager.reelCache;
		sb.length = 0;
		sb.appendInt(coins);
		sb.appendChar(' ');
		sb.append(Base.NLS("COINS"));
		coinText.layoutChars(sb.chars, sb.length, 0);
	}

	@Override
	public final void onShow () {
		super.onShow();
		// Clearing the selection hides the description list and INSERT until a slot is chosen
		// again.
		selected = null;
		updateCoinsLabel();
		for (int i = 0; i < slots.length; i++) {
			StatusBar toolBar = slots[i];
			int slotIndex = toolBar.entry.index;
			int count = state.channelLevels [slotIndex];
			IntBuffer sb = VoiceManager.reelCache;
			sb.length = 0;
			if (count > 0)
				sb.appendInt(count);
			else 
				sb.append("--");
			toolBar.iconLabel.layoutChars(sb.chars, sb.length, 0);

		}
		refreshSlots();
		updateInsertEnabled();
	}

	@Override
	public final void addExtraItems (final FocusContainer contentParent) {
		addHelpButton(contentParent);
		insertButton = addCommandButton(contentParent, 3, Base.NLS ("INSERT"), null);
		insertButton.visible = false;
	}

	@Override
	public final void renderScene () {
		game.draw();
		coinText.setPosition(Game.width / 2, 24.0F, 20);
	}

	public final void updateInsertEnabled () {
		insertButton.visible = selected != null && state.channelLevels [selected.entry.index] < 10 && state.pendingDrain > 0;
	}

	@Override
	public final void onPointerMoved (final int w, final int h) {
		if (pressedIndex != 0) {
			return;
		}
		super.onPointerMoved(w, h);
	}

	@Override
	public final void onPointerPressed (final int deltaX, final int deltaY) {
		final int idx = keyMap.getValueAt(deltaX, deltaY);
		if (idx != -1) {
			pressedIndex = idx;
			return;
		}
		super.onPointerPressed(deltaX, deltaY);
	}

	@Override
	public final void onPointerReleased (final int px, final int py) {
		final int idx = keyMap.getValueAt(px, py);
		final int pIndex = pressedIndex;
		pressedIndex = 0;
		// A release counts as a choice only over the same key-map index that was pressed;
		// otherwise it goes to the default handling.
		if (idx == pIndex) {
			onItemChosen(idx);
			return;
		}
		super.onPointerReleased(px, py);
	}

	@Override
	public final void onSurfaceChanged (final int px, final int py) {
		super.onSurfaceChanged(px, py);
		game.rebuildGeometry ();
	}
}
