/*
 * Pooled panel that prepares text styles and labelled rows for player statistics, all in the first
 * registered font, so TextMetrics.registry must be filled before one is built. It sets up two
 * coloured text builders, six localized stat rows through RsaPublicKey.create, a separate rating
 * row in another colour, and a fixed panel height.
 */
package game;

import app.text.layout.TextBuilder;
import app.text.layout.TextMetrics;
import crypto.RsaPublicKey;
import mojo.Base;
import mojo.PooledObject;
import mojo.SpriteItem;

public final class StatsPanel extends PooledObject {
    public boolean dirty;
    public int panelHeight;
    public SpriteItem title;
    public RsaPublicKey[] rows = new RsaPublicKey[6];
    public RsaPublicKey ratingRow;
    public TextBuilder highlightPaint;
    public TextBuilder warningPaint;

    public StatsPanel() {
        TextMetrics[] textMetricsArr = TextMetrics.registry;
        TextBuilder createBuilder = textMetricsArr[0].createBuilder();
        this.highlightPaint = createBuilder;
        createBuilder.setColor(-13115393);
        TextBuilder createBuilder2 = textMetricsArr[0].createBuilder();
        this.warningPaint = createBuilder2;
        createBuilder2.setColor(0xffffb200);
        this.rows[0] = RsaPublicKey.create(Base.NLS("Games Played"), textMetricsArr[0], -15554084, -15554084);
        this.rows[1] = RsaPublicKey.create(Base.NLS("Wins"), textMetricsArr[0], -15554084, -15554084);
        this.rows[2] = RsaPublicKey.create(Base.NLS("Losses"), textMetricsArr[0], -15554084, -15554084);
        this.rows[3] = RsaPublicKey.create(Base.NLS("Disconnects"), textMetricsArr[0], -15554084, -15554084);
        this.rows[4] = RsaPublicKey.create(Base.NLS("Winning Streak"), textMetricsArr[0], -15554084, -15554084);
        this.rows[5] = RsaPublicKey.create(Base.NLS("Highest Rating"), textMetricsArr[0], -15554084, -15554084);
        this.ratingRow = RsaPublicKey.create(Base.NLS("CURRENT RATING"), textMetricsArr[0], 0xffff9c00, 0xffff9c00);
        // Height is 16 plus eight font lines plus 64; a line height of 20 gives 16 + 160 + 64 =
        // 240.
        this.panelHeight = 16 + (textMetricsArr[0].lineHeight() * 8) + 64;
    }
}
