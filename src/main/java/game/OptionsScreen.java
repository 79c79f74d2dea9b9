/*
 * Options screen with music and sound volume sliders, a campaign reset entry, and Help and Profile
 * buttons. Platform settings 0 (music) and 1 (sounds) hold 0..100, which the sliders show as steps
 * 0..10. Slider changes write back the step times 10 and mark unsaved changes, and dispatchBack
 * has GameLoader re-read the values before leaving. The reset entry opens the profileButton list
 * menu, whose event 1 restarts the game and returns to the main menu. handleEvent routes every
 * other event by the sending widget's eventId.
 */
package game;

import app.cloud.AccountScreen;
import app.cloud.AppBase;
import app.cloud.ListMenuActivity;
import app.cloud.MainMenuActivity;
import app.cloud.StringTable;
import app.text.layout.TextMetrics;
import mojo.Activity;
import mojo.Base;
import mojo.Game;
import mojo.Platform;
import mojo.SpriteItem;
import widgets.Container;
import widgets.FocusContainer;
import widgets.ImageView;
import widgets.LayoutParams;
import widgets.LinearLayout;
import widgets.LinearLayout2;
import widgets.Slider;
import widgets.ToggleButton;
import widgets.Widget;

public final class OptionsScreen extends MainMenuActivity {

    /**
     * Single shared screen, created when the class loads; MainMenuScreen2 attaches this instance.
     */
    public static OptionsScreen INSTANCE = new OptionsScreen();
    public ListMenuActivity profileButton;
    public Slider musicSlider;
    public Slider soundsSlider;

    @Override
    public final void addExtraItems(FocusContainer focusContainer) {
        addHelpButton(focusContainer);
        // Passes 2, which handleEvent treats as the Profile command that opens AccountScreen.
        addCommandButton(focusContainer, 2, Base.NLS("Profile"), null);
    }

    @Override
    public final void buildContent(FocusContainer focusContainer, Container container) {
        MainMenuActivity.setBoxLayout(container, 0x10, 0, 0, 0);
        container.layout = new LinearLayout2(0xc, 2);
        // Example: a stored 75 becomes step 7, and saving it back writes 70, since the division
        // drops the remainder.
        int intValue = Platform.getSetting(0);
        int intValue2 = Platform.getSetting(1);
        TextMetrics textMetrics = AppBase.footerFont;
        SpriteItem ensureSpriteItem = SpriteItem.obtain(0x43);
        SpriteItem ensureSpriteItem2 = SpriteItem.obtain(0x42);
        SpriteItem.obtain(0x3f);
        SpriteItem.obtain(0x3e);
        SpriteItem ensureSpriteItem3 = SpriteItem.obtain(0x2f);
        LinearLayout2 container2 = new LinearLayout2(0, 2);
        LayoutParams layoutParams = new LayoutParams();
        layoutParams.paddingLeft = 8;
        layoutParams.paddingRight = 8;
        layoutParams.gravityX = 5;
        LayoutParams layoutParams2 = new LayoutParams();
        layoutParams2.paddingLeft = 0;
        layoutParams2.paddingRight = 0;
        LinearLayout linearLayout = new LinearLayout(0x10, 1);
        LayoutParams layoutParams3 = new LayoutParams();
        layoutParams3.paddingLeft = 8;
        layoutParams3.paddingRight = 8;
        layoutParams3.gravityX = 5;
        LayoutParams layoutParams4 = new LayoutParams();
        layoutParams4.gravityX = 2;
        LayoutParams layoutParams5 = new LayoutParams();
        layoutParams5.gravityX = 1;
        Container addContainer = MainMenuActivity.addContainer(container, container2, layoutParams);
        MainMenuActivity.addLabel(Base.NLS("MUSIC"), textMetrics, addContainer, layoutParams2);
        SpriteItem spriteItem = ensureSpriteItem2;
        SpriteItem spriteItem2 = ensureSpriteItem;
        // The music slider sends eventId 4; its end buttons 7 and 8 jump it to 10 and 0.
        this.musicSlider = addSlider(addContainer, 4, intValue / 10, spriteItem, spriteItem2, 7, 8);
        addFocusItem(this.musicSlider);
        Container addContainer2 = MainMenuActivity.addContainer(container, container2, layoutParams);
        MainMenuActivity.addLabel(Base.NLS("SOUNDS"), textMetrics, addContainer2, layoutParams2);
        // The sounds slider sends eventId 3 and its end buttons 5 and 6 set it to 10 and 0; these
        // ids must match the handleEvent cases.
        this.soundsSlider = addSlider(addContainer2, 3, intValue2 / 10, spriteItem, spriteItem2, 5, 6);
        addFocusItem(this.soundsSlider);
        Container addContainer3 = MainMenuActivity.addContainer(container, linearLayout, layoutParams3);
        MainMenuActivity.addLabel(Base.NLS("RESET CAMPAIGN"), textMetrics, addContainer3, layoutParams4);
        ToggleButton toggleButton = new ToggleButton();
        toggleButton.eventId = 11;
        // The toggle is forced on and its change event sent before this screen listens, so that
        // event does not reach handleEvent.
        if (!toggleButton.checked) {
            toggleButton.checked = true;
            toggleButton.dispatchEvent(1, null);
        }
        // Both states share one image, so the button looks the same checked or not.
        toggleButton.offImage = ensureSpriteItem3;
        toggleButton.onImage = ensureSpriteItem3;
        toggleButton.addListener(this);
        toggleButton.margins = layoutParams5;
        addContainer3.addChild(toggleButton);
        addFocusItem(addContainer3);
        int i = addContainer3.childCount;
        // Each clickable child of the reset row is registered as a listener on the row, which is
        // the focus item added just above.
        for (int i2 = 0; i2 < i; i2++) {
            Widget widget = addContainer3.children[i2];
            if (widget.clickable) {
                addContainer3.addListener(widget);
            }
        }
    }

    /**
     * Builds one slider row with children in this order: the image carrying i4, the slider, then
     * the image carrying i3. i is the slider's eventId and i2 its starting step out of 10.
     */
    public final Slider addSlider(Container container, int i, int i2, SpriteItem spriteItem, SpriteItem spriteItem2, int i3, int i4) {
        SpriteItem ensureSpriteItem = SpriteItem.obtain(0x45);
        SpriteItem ensureSpriteItem2 = SpriteItem.obtain(0x44);
        Slider slider = new Slider();
        slider.eventId = i;
        slider.padX = 16;
        slider.padY = 16;
        slider.maxValue = 10;
        slider.setValue(i2);
        slider.thumbView = spriteItem;
        slider.fillView = spriteItem2;
        slider.addListener(this);
        Container container2 = new Container();
        container2.layout = new LinearLayout2(0x10, 1);
        ImageView imageView = new ImageView();
        imageView.eventId = i3;
        imageView.image = ensureSpriteItem;
        imageView.clickable = true;
        imageView.addListener(this);
        ImageView imageView2 = new ImageView();
        imageView2.eventId = i4;
        imageView2.image = ensureSpriteItem2;
        imageView2.clickable = true;
        imageView2.addListener(this);
        container2.addChild(imageView2);
        container2.addChild(slider);
        container2.addChild(imageView);
        container.addChild(container2);
        return slider;
    }

    @Override
    public final void handleEvent(int i, Object obj, Object obj2) {
        // Events from the reset confirmation menu come first: 0 returns to this screen, and 1
        // restarts GameScreen2, calls onKeyEvent(4, true) and switches to the main menu.
        ListMenuActivity listMenuActivity = this.profileButton;
        if (obj == listMenuActivity) {
            if (i != 0) {
                if (i == 1) {
                    GameScreen2.instance.restart();
                    Game.instance.onKeyEvent(4, true);
                    Game.instance.switchScreen(MainMenuScreen2.instance);
                }
            } else {
                Game.instance.switchScreen(this);
            }
            return;
        }
        // Any other sender is cast to Widget, so it must be a widget; its eventId, not i, picks
        // the action.
        switch (((Widget) obj).eventId) {
            case 1:
                dispatchBack();
                return;
            case 2:
                MainMenuActivity.playClickSound();
                Activity accountScreen = AccountScreen.instance;
                Game game = Game.instance;
                // The current screen is recorded as the account screen's parent before switching
                // to it.
                accountScreen.parent = game.screen;
                game.switchScreen(accountScreen);
                return;
            // The i passed here is the slider's new step.
            case 3:
                // Here i is the slider step, scaled back to 0..100, so step 7 stores 70.
                // unsavedChanges marks the volumes as changed.
                Game.instance.unsavedChanges = true;
                Platform.setFlagValue(1, i * 10);
                return;
            case 4:
                Game.instance.unsavedChanges = true;
                Platform.setFlagValue(0, i * 10);
                return;
            case 5:
                this.soundsSlider.setValue(10);
                return;
            case 6:
                this.soundsSlider.setValue(0);
                return;
            case 7:
                this.musicSlider.setValue(10);
                return;
            case 8:
                this.musicSlider.setValue(0);
                return;
            case 10:
                VoiceManager.playNext();
                // Event 10 passes its value as the on/off state for onKeyEvent(2, ...).
                Game.instance.onKeyEvent(2, i != 0);
                return;
            case 11:
                VoiceManager.playNext();
                // Event 11 is the reset toggle; it opens the confirmation list instead of
                // resetting at once.
                GameLoader.instance2.attachScreen(this.profileButton);
                return;
            default:
                return;
        }
    }

    @Override
    public final void ensureScreen() {
        // A fresh confirmation menu built from string table 4 replaces the old one on each
        // ensureScreen, and handleEvent matches events against this new instance.
        this.profileButton = new ListMenuActivity(StringTable.getStrings(4));
        this.profileButton.addListener(this);
        super.ensureScreen();
    }

    @Override
    public final void dispatchBack() {
        // Runs GameLoader.readPlatformValues before leaving, after the sliders have written
        // settings 0 and 1.
        GameLoader.instance2.readPlatformValues();
        super.dispatchBack();
    }
}
