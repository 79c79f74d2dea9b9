/*
 * Base for the leaderboard screens: it sets up a ScoreBoardData and a ScoreTable from AppBase
 * settings and redraws everything from a ScoreEntry array. showScores needs the data and table
 * created by ensureScreen and the panel stored by buildContent. Subclasses fetch the rows and pass
 * them to showScores. The screen listens to its table, which turns tab clicks into event 1
 * carrying the board id.
 */
package app.cloud;

import app.text.layout.TextMetrics;
import widgets.Container;
import widgets.Divider;
import widgets.FocusContainer;
import widgets.Label;
import widgets.LayoutParams;
import widgets.LinearLayout2;
import widgets.OverlayLayout;
import widgets.ScrollList;
import widgets.Widget;

public class ScoreBoardScreen extends MainMenuActivity {
    /**
     * Board id currently shown; showScores compares it with each tab's board id to pick the
     * highlighted tab.
     */
    public int board;
    /**
     * First row and number of rows that subclasses request; ensureScreen resets both.
     */
    public int offset;
    public int count;
    public Container panel;
    public ScoreTable table;
    public ScoreBoardData data;

    @Override
    public final void buildContent(FocusContainer root, Container panel) {
        int left = AppBase.listIndent;
        // Only the vertical padding goes through percentOfWidth; the left and right padding are
        // passed as configured.
        int vertical = percentOfWidth(AppBase.rowHeight);
        setBoxLayout(panel, left, vertical, AppBase.columnWidth, vertical);
        this.panel = panel;
    }

    @Override
    public void ensureScreen() {
        // Every call starts over on board 0 and builds new data and a new table, so earlier
        // results are dropped.
        board = 0;
        offset = AppBase.gapSmall;
        // A count set before ensureScreen is kept; zero falls back to ten rows.
        if (count == 0) {
            count = 10;
        }
        ScoreBoardData data = new ScoreBoardData();
        this.data = data;
        data.boardIds = AppBase.itemOrder;
        String[] boardNames = data.boardNames = AppBase.itemLabels;
        data.headerFont = data.font = AppBase.normalFont;
        data.highlightColor = AppBase.marginLeft;
        data.textColor = AppBase.marginTop;
        data.selectedColor = AppBase.accentColor;
        data.tabColor = AppBase.scrollStep;
        // With one board name or none, the header uses the bold font instead of the normal one.
        if (boardNames.length <= 1) {
            data.headerFont = AppBase.boldFont;
        }
        ScoreTable table = new ScoreTable();
        this.table = table;
        table.data = this.data;
        // The table's shared layout parameters are created only once
        if (table.rowPadding == null) {
            LayoutParams padding = new LayoutParams();
            table.rowPadding = padding;
            padding.gravityY = 5;
            padding.gravityX = 5;
            padding.paddingLeft = 10;
            padding.paddingRight = 10;
            // The rank column is as wide as four digits in the row font.
            int rankWidth = table.data.font.measureWidth("0000");
            table.rowLayout = new LinearLayout2(0, 1);
            LayoutParams rowParams = new LayoutParams();
            table.rowParams = rowParams;
            rowParams.gravityY = 5;
            rowParams.gravityX = 5;
            rowParams.maxWidth = 100;
            rowParams.widthMode = 1;
            LayoutParams rankParams = new LayoutParams();
            table.rankParams = rankParams;
            rankParams.maxWidth = rankWidth;
            rankParams.widthMode = 0;
            rankParams.gravityX = 2;
            LayoutParams nameParams = new LayoutParams();
            table.nameParams = nameParams;
            nameParams.gravityX = 1;
            nameParams.maxWidth = 1;
            nameParams.widthMode = 2;
            (table.scoreParams = new LayoutParams()).gravityX = 2;
            table.nameLayout = new LinearLayout2(12, 1);
        }
        // The screen listens to the table, so tab clicks reach its handleEvent as event 1.
        this.table.addListener(this);
        super.ensureScreen();
    }

    /**
     * Rebuilds the whole panel on every call. It adds a header holding the optional title and one
     * tab per board id, then a scroll list with one row per entry, each row followed by a divider.
     */
    public final void showScores(ScoreEntry[] entries) {
        ScoreBoardData data = this.data;
        data.entries = entries;
        data.board = board;
        popScreen();
        this.panel.removeAll();
        ScoreTable table = this.table;
        Container panel = this.panel;
        panel.layout = new LinearLayout2(4, 2);
        TextMetrics headerFont = table.data.headerFont;
        Container header = new Container();
        header.layout = new OverlayLayout();
        LinearLayout2 tabLayout = new LinearLayout2(20, 1);
        ScoreBoardData boardData = table.data;
        int selectedBoard = boardData.board;
        int selectedColor = boardData.selectedColor;
        int tabColor = boardData.tabColor;
        if (boardData.title != null) {
            LayoutParams titleParams = LayoutParams.withGravity(1, 0);
            addTextItem(selectedColor, table.data.title, headerFont, header, titleParams);
        }
        int[] boardIds = table.data.boardIds;
        int boardCount;
        // Null board ids, as ScoreQueryScreen sets them, mean no tab row at all.
        if (boardIds == null) {
            boardCount = 0;
        } else {
            boardCount = boardIds.length;
        }
        Widget focusTab;
        if (boardCount > 0) {
            Container tabs = new Container();
            focusTab = null;
            for (int n = 0; n < boardCount; n++) {
                ScoreBoardData current = table.data;
                int boardId = current.boardIds[n];
                // The tab whose id equals the selected board gets selectedColor, and the others
                // get tabColor.
                Label tab = addTextItem(selectedBoard == boardId ? selectedColor : tabColor,
                        current.boardNames[n], headerFont, tabs, LayoutParams.ZERO);
                tab.alignment = 48;
                // Board id in the upper bits, event 1 in the low byte
                tab.eventId = boardId << 8 | 1;
                tab.clickable = true;
                // A click reaches the table, which splits the id again; board 3 gives 3 << 8 | 1 =
                // 769, which is decoded back to event 1 with argument 3.
                tab.addListener(table);
                // A lone tab is drawn but not added to focus, so focus is never moved to it.
                if (boardCount > 1) {
                    addFocusItem(tab);
                    if (selectedBoard == boardId) {
                        focusTab = tab;
                    }
                }
            }
            tabs.layout = tabLayout;
            tabs.margins = LayoutParams.withGravity(1, 5);
            header.addChild(tabs);
        } else {
            focusTab = null;
        }
        LayoutParams headerParams = new LayoutParams();
        headerParams.gravityY = 5;
        headerParams.gravityX = 5;
        headerParams.heightMode = 0;
        // Header height is capped at one header line plus 28.
        headerParams.maxHeight = headerFont.lineHeight() + 28;
        header.margins = headerParams;
        panel.addChild(header);
        // Focus can only be set through the top ancestor, and only when that ancestor is a
        // FocusContainer.
        if (focusTab != null) {
            Widget root = focusTab;
            while (true) {
                Widget parent = root.parent;
                if (parent == null) {
                    break;
                }
                root = parent;
            }
            if (root instanceof FocusContainer) {
                ((FocusContainer) root).setFocused(focusTab);
            }
        }
        (table.list = new ScrollList()).layout = new LinearLayout2(4, 2);
        panel.addChild(table.list);
        ScoreEntry[] rows = table.data.entries;
        for (int n = 0; n < rows.length; n++) {
            ScoreEntry entry = rows[n];
            Container list = table.list;
            int color;
            // The player's own rows use highlightColor.
            if (entry.isPlayer) {
                color = table.data.highlightColor;
            } else {
                color = table.data.textColor;
            }
            TextMetrics font = table.data.font;
            Container row = new Container();
            row.layout = table.rowLayout;
            row.margins = table.rowParams;
            // Ranks are stored from zero, so rank 0 is shown as 1.
            addTextItem(color, String.valueOf(entry.rank + 1), font, row, table.rankParams);
            Container nameCell = new Container();
            nameCell.layout = table.nameLayout;
            nameCell.margins = table.nameParams;
            addTextItem(color, entry.name, font, nameCell, LayoutParams.FILL);
            row.addChild(nameCell);
            addTextItem(color, String.valueOf(entry.score), font, row, table.scoreParams);
            list.addChild(row);
            Divider divider = new Divider();
            // Half-transparent grey
            divider.color = 0x80808080;
            table.list.addChild(divider);
        }
        // Lays out the newly added children after the rebuild.
        this.panel.onResize();
    }

    /**
     * Only records the board and plays the click; the online and query screens override it to also
     * refresh.
     */
    public void selectBoard(int board) {
        if (this.board == board) {
            return;
        }
        this.board = board;
        playClickSound();
    }
}
