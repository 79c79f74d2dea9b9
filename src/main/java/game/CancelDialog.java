/*
 * Dialog screen with an optional top line and a scrolling bottom line, a Cancel button and a
 * second button that carries the background sprite. Key event 13 and button event 1 take the same
 * path: a click sound, then connectProgress on the main menu screen. The Cancel button (event 2)
 * dispatches back. The background sprite exists only between onShow and onHide.
 */
package game;

import app.codec.CodecUtil;
import app.cloud.AppBase;
import app.cloud.MainMenuActivity;
import mojo.Base;
import mojo.SpriteItem;
import app.text.layout.TextMetrics;
import widgets.Container;
import widgets.FocusContainer;
import widgets.LayoutParams;
import widgets.LinearLayout2;
import widgets.Widget;

public final class CancelDialog extends MainMenuActivity {
   public String topLabel;
   public String bottomLabel;
   public SpriteItem background;

   @Override
   public final void buildContent(FocusContainer container, Container root) {
      // The side padding comes from the cursor offset as a share of the screen width; the cursor
      // size sets the other box inset.
      int pad = percentOfWidth(AppBase.cursorOffset);
      setBoxLayout(root, 0, pad, AppBase.cursorSize, pad);
      root.margins.gravityY = 0;
      root.layout = new LinearLayout2(8, 2);

      LayoutParams layout = new LayoutParams();
      layout.gravityX = 5;
      layout.paddingLeft = layout.paddingRight = 8;
      // The top line is optional and is skipped when topLabel is null. The bottom line is always
      // added as scrolling text, even when bottomLabel is null.
      String text = topLabel;
      if (text != null) {
         TextMetrics font = AppBase.disabledFont;
         addTextItem(AppBase.frameCount, text, font, root, layout).alignment = 16;
      }

      TextMetrics font2 = AppBase.headerFont;
      text = bottomLabel;
      addScrollingText(AppBase.keyMask, text, font2, root, layout).alignment = 16;
   }

   @Override
   public final void addExtraItems(FocusContainer container) {
      // The Cancel button gets event id 2, which handleEvent maps to dispatchBack.
      addButton(container, 2, Base.NLS("CANCEL"), null, -1);
      // The command button gets event id 1. It shows the background sprite, so it depends on
      // onShow having loaded that sprite.
      addCommandButton(container, 1, null, background);
   }

   @Override
   public final void onKeyPressed(int eventId) {
      // Key event 13 repeats the action of button 1, so the command works without focusing the
      // button.
      if (eventId == 13) {
         playClickSound();
         MainMenuScreen2.instance.connectProgress();
      } else {
         super.onKeyPressed(eventId);
      }
   }

   @Override
   public final void handleEvent(int type, Object param1, Object param2) {
      switch (((Widget)param1).eventId) {
      case 1:
         playClickSound();
         MainMenuScreen2.instance.connectProgress();
         break;
      case 2:
         dispatchBack();
      }
   }

   @Override
   public final void onHide() {
      // The background is released whenever the screen is left and obtained again on focus, so it
      // is held only while focused.
      if (background != null) {
         background.dispose();
         background = null;
      }
      super.onHide();
   }

   @Override
   public final void onShow() {
      if (background == null) {
         // It is obtained before super.onShow, so the base focus handling sees a loaded sprite.
         background = CodecUtil.loadImage(79);
      }
      super.onShow();
   }
}
