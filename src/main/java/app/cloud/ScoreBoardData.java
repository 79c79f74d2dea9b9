/*
 * Plain holder of the leaderboard's title, board ids and names, fonts, colors, selected board and
 * rows, shared with ScoreTable.
 */
package app.cloud;

import app.text.layout.TextMetrics;

public final class ScoreBoardData {
    public String title;
    public int[] boardIds;
    public String[] boardNames;
    public TextMetrics font;
    public TextMetrics headerFont;
    public int highlightColor;
    public int textColor;
    public int selectedColor;
    public int tabColor;
    public int board;
    public ScoreEntry[] entries;
}
