package game;

import app.cloud.MainMenuActivity;
import app.geometry.CurveSampler;
import mojo.Drawable;
import mojo.Game;
import mojo.PooledObject;
import widgets.Label;
import widgets.RootContainer;
import widgets.Widget;

/*
 * Container whose first child, when it is a Label, gets its alpha from a
 * curve sampler while keyboard input is available and the panel is selected;
 * otherwise the label is drawn fully opaque.
 */
public final class TintedPanel extends RootContainer {

    public int tintSeed;
    public Label tintTarget;

    public TintedPanel() {
    }

    @Override
    public final void onResize() {
        super.onResize();
        // Assumes the panel has at least one child.
        Widget topChild = children[0];
        if (topChild instanceof Label) {
            tintTarget = (Label) topChild;
        }
    }

    @Override
    public final void paint() {
        if (tintTarget != null) {
            int argb = 0xFFFFFFFF;
            if (MainMenuActivity.hasKeyboard && selected) {
                CurveSampler sampler = (CurveSampler) PooledObject.freePool[52];

                int modulo = Game.frameCount;
                int[] rgba = CurveSampler.scratch;

                // The view height is wrapped into the sampler's range before sampling.
                sampler.sample(modulo % sampler.max, rgba);
                // The first sample scaled to 0..255 becomes the alpha: 0x10000 gives 0xFF and
                // 0x8000 gives 0x7F.
                argb = (rgba[0] * 0xFF >> 16) << 24 | 0xFFFFFF;
            }

            // Without a keyboard, or when the panel is not selected, the label is drawn opaque white.
            tintTarget.textColor = Drawable.premultiplyColor(argb, 0);
        }

        super.paint();
    }
}
