/*
 * Shows a loaded image with a translucent mirrored copy under it, a wrapped title and subtitle,
 * and two buttons. render reads the image id, the link labels and the text keys. onShow loads the
 * image and onHide disposes it, so renderScene needs onShow to have run first. ensureScreen lays
 * out both texts. The second button and events from the root container open one of the link
 * labels, while the first button only closes the dialog.
 */
package game;

import app.cloud.AppBase;
import app.cloud.MainMenuActivity;
import app.codec.CodecUtil;
import app.geometry.FixedAffine2;
import app.logging.ParcelCodec;
import app.text.layout.TextBuilder;
import app.text.layout.TextMetrics;
import mojo.Base;
import mojo.DataReader;
import mojo.Game;
import mojo.GameSurfaceView;
import mojo.GlRenderer;
import mojo.Platform;
import mojo.SpriteItem;
import widgets.Container;
import widgets.FocusContainer;
import widgets.RootContainer;
import widgets.Widget;

public final class ConfirmDialog extends MainMenuActivity {
    public int imageId;
    public TextBuilder titleText;
    public TextBuilder subtitleText;
    public String titleKey;
    public String subtitleKey;
    public SpriteItem background;
    public String[] labels;
    /**
     * One matrix is shared by all dialog instances and reused for both images in renderScene.
     */
    public static final FixedAffine2 matrix;

    static {
        matrix = new FixedAffine2();
    }

    @Override
    public final void render(DataReader reader) {
        // Order: image id, one string array that is skipped, the link labels, then the title and
        // subtitle keys.
        this.imageId = reader.readIndex();
        reader.readStringArray();
        this.labels = reader.readStringArray();
        this.titleKey = Base.NLS(reader.readString());
        this.subtitleKey = Base.NLS(reader.readString());
    }

    @Override
    public final void renderScene() {
        GlRenderer.clear(0);
        // The image is centred horizontally and its bottom edge sits at baseY, so its top lies 20
        // pixels below the top of the screen.
        int centerX = Game.width / 2;
        int height = this.background.height;
        int baseY = 20 + height;
        FixedAffine2 matrix = ConfirmDialog.matrix;
        int offsetX = -this.background.width / 2;
        matrix.reset();
        int translateX = centerX << 16;
        int translateY = baseY << 16;
        matrix.translateX = translateX;
        matrix.translateY = translateY;
        int shiftX = offsetX << 16;
        int shiftY = -height << 16;
        matrix.translate(shiftX, shiftY);
        this.background.color = -1;
        this.background.setMatrix(matrix);
        // same image again, flipped vertically and translucent, drawn below as a reflection
        matrix.reset();
        matrix.translateX = translateX;
        matrix.translateY = translateY;
        // Multiplying by fixed 1.0 and -1.0 keeps the x coefficients and negates the two
        // coefficients applied to y, which mirrors the image vertically.
        int scaleX = ParcelCodec.mulFixed(matrix.scaleX, 65536);
        int skewX = ParcelCodec.mulFixed(matrix.skewX, -65536);
        int skewY = ParcelCodec.mulFixed(matrix.skewY, 65536);
        int scaleY = ParcelCodec.mulFixed(matrix.scaleY, -65536);
        matrix.scaleX = scaleX;
        matrix.skewX = skewX;
        matrix.skewY = skewY;
        matrix.scaleY = scaleY;
        matrix.translate(shiftX, shiftY);
        this.background.color = 1431655765;
        this.background.setMatrix(matrix);
        // The title and subtitle sit 40 and 80 pixels below baseY, placed at the horizontal centre
        // of the screen.
        int textY = baseY + 40;
        this.titleText.setPosition(Game.width / 2, textY, 20);
        this.subtitleText.setPosition(Game.width / 2, textY + 40, 20);
    }

    @Override
    public final void addExtraItems(FocusContainer container) {
        // Button ids 1 and 2 are the two cases that handleEvent acts on.
        this.addButton(container, 1, Base.NLS("NO"), null, -858993460);
        this.addCommandButton(container, 2, Base.NLS("YEP!"), null);
    }

    @Override
    public final void onShow() {
        super.onShow();
        this.background = CodecUtil.loadImage(this.imageId);
    }

    @Override
    public final void ensureScreen() {
        super.ensureScreen();
        TextMetrics iconFont = AppBase.iconFont;
        TextMetrics labelFont = AppBase.disabledFont;
        // Both texts wrap to 90 percent of the screen width, for example 720 pixels on an 800-wide
        // screen.
        int width = Game.width * 90 / 100;
        this.titleText = labelFont.createBuilder();
        this.titleText.layoutString(16, labelFont.wrapText(width, this.titleKey));
        this.subtitleText = iconFont.createBuilder();
        this.subtitleText.layoutString(16, iconFont.wrapText(width, this.subtitleKey));
    }

    @Override
    public final void handleEvent(int type, Object source, Object data) {
        // Only the low byte of the event id selects the action. Id 1 goes straight to
        // dispatchBack, id 2 opens a link and then closes, and any other id returns with the
        // dialog still open.
        switch (((Widget) source).eventId & 0xff) {
            case 1: {
                break;
            }
            default: {
                return;
            }
            case 2: {
                // When the shorter render side is below 480 and a second label exists, that label
                // is used instead: a surface of 800 by 400 picks labels[1]. labels must hold at
                // least one entry.
                int width = Math.min(GameSurfaceView.renderWidth, GameSurfaceView.renderHeight);
                String url = this.labels[0];
                if (this.labels.length > 1 && width < 480) {
                    url = this.labels[1];
                }
                Platform.openUrl(url);
            }
        }
        this.dispatchBack();
    }

    @Override
    public final void onHide() {
        super.onHide();
        // Releases the sprite obtained in onShow.
        this.background.dispose();
        this.background = null;
    }

    @Override
    public final void buildContent(FocusContainer container, Container groupContainer) {
        RootContainer root = new RootContainer();
        // The root container carries id 2, so its events take the same path as the confirm button.
        root.eventId = 2;
        root.addListener(this);
        groupContainer.addChild(root);

    }
}
