package app.cloud;

import dialogs.Dialog;
import graphics.Font;
import widgets.BoxLayout;
import widgets.Divider;
import widgets.Label;
import widgets.LayoutParams;
import widgets.Panel;
import widgets.RootPanel;
import widgets.ScrollPanel;
import widgets.StackLayout;
import widgets.Widget;

/**
 * Screen for a tabbed score board: a header with an optional title and one tab per board id, then
 * a scrolling list of rank, name and score rows.
 */
public class ScoreBoardScreen extends Screen {
    public int board;
    public int offset;
    public int count;
    public Panel panel;
    public ScoreTable table;
    public ScoreBoardData data;

    @Override
    public final void buildContent(RootPanel root, Panel panel) {
        int left = Config.PADDING_LEFT;
        // Only the vertical padding goes through Screen.scale; the left and right padding are
        // passed as configured.
        int vertical = Screen.scale(Config.PADDING_VERTICAL);
        Screen.setPadding(panel, left, vertical, Config.PADDING_RIGHT, vertical);
        this.panel = panel;
    }

    @Override
    public void init() {
        board = 0;
        offset = Config.SCORE_OFFSET;
        // A count set before init is kept; zero falls back to ten rows.
        if (count == 0) {
            count = 10;
        }
        ScoreBoardData data = new ScoreBoardData();
        this.data = data;
        data.boardIds = Config.BOARD_IDS;
        String[] boardNames = data.boardNames = Config.BOARD_NAMES;
        data.headerFont = data.font = Config.SMALL_FONT;
        data.highlightColor = Config.HIGHLIGHT_COLOR;
        data.textColor = Config.TEXT_COLOR;
        data.selectedColor = Config.SELECTED_TAB_COLOR;
        data.tabColor = Config.TAB_COLOR;
        // With one board name or none there is no tab strip to switch between, so the header uses
        // the larger font.
        if (boardNames.length <= 1) {
            data.headerFont = Config.LARGE_FONT;
        }
        ScoreTable table = new ScoreTable();
        this.table = table;
        table.data = this.data;
        // The table's shared layout parameters are created only once
        if (table.rowPadding == null) {
            LayoutParams padding = new LayoutParams();
            table.rowPadding = padding;
            padding.marginY = 5;
            padding.marginX = 5;
            padding.paddingLeft = 10;
            padding.paddingRight = 10;
            // The rank column is fixed to the width of "0000" in the row font, so rank cells line
            // up from row to row.
            int rankWidth = table.data.font.stringWidth("0000");
            table.rowLayout = new BoxLayout(0, 1);
            LayoutParams rowParams = new LayoutParams();
            table.rowParams = rowParams;
            rowParams.marginY = 5;
            rowParams.marginX = 5;
            rowParams.width = 100;
            rowParams.widthMode = 1;
            LayoutParams rankParams = new LayoutParams();
            table.rankParams = rankParams;
            rankParams.width = rankWidth;
            rankParams.widthMode = 0;
            rankParams.marginX = 2;
            LayoutParams nameParams = new LayoutParams();
            table.nameParams = nameParams;
            nameParams.marginX = 1;
            nameParams.width = 1;
            nameParams.widthMode = 2;
            (table.scoreParams = new LayoutParams()).marginX = 2;
            table.nameLayout = new BoxLayout(12, 1);
        }
        // Tab clicks come back to this screen through handleEvent as event 1 from the table.
        this.table.addListener(this);
        content = createContent();
    }

    /**
     * Rebuilds the whole panel from entries, which must be non-null. Any open dialog is dismissed
     * first.
     */
    public final void showScores(ScoreEntry[] entries) {
        ScoreBoardData data = this.data;
        data.entries = entries;
        data.board = board;
        Dialog dialog = this.dialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        this.panel.removeAll();
        ScoreTable table = this.table;
        Panel panel = this.panel;
        panel.layout = new BoxLayout(4, 2);
        Font headerFont = table.data.headerFont;
        Panel header = new Panel();
        header.layout = new StackLayout();
        BoxLayout tabLayout = new BoxLayout(20, 1);
        ScoreBoardData boardData = table.data;
        int selectedBoard = boardData.board;
        int selectedColor = boardData.selectedColor;
        int tabColor = boardData.tabColor;
        if (boardData.title != null) {
            LayoutParams titleParams = LayoutParams.create(1, 0);
            ScoreTable.addLabel(selectedColor, table.data.title, headerFont, header, titleParams);
        }
        int[] boardIds = table.data.boardIds;
        int boardCount;
        if (boardIds == null) {
            boardCount = 0;
        } else {
            boardCount = boardIds.length;
        }
        Widget focusTab;
        if (boardCount > 0) {
            Panel tabs = new Panel();
            focusTab = null;
            for (int n = 0; n < boardCount; n++) {
                ScoreBoardData current = table.data;
                int boardId = current.boardIds[n];
                Label tab = ScoreTable.addLabel(selectedBoard == boardId ? selectedColor : tabColor,
                        current.boardNames[n], headerFont, tabs, LayoutParams.WRAP);
                tab.align = 48;
                // Board id in the upper bits, event 1 in the low byte
                tab.id = boardId << 8 | 1;
                tab.clickable = true;
                tab.addListener(table);
                // A lone tab still takes clicks, but it is not added to focus navigation and never
                // takes focus.
                if (boardCount > 1) {
                    addFocusable(tab);
                    if (selectedBoard == boardId) {
                        focusTab = tab;
                    }
                }
            }
            tabs.layout = tabLayout;
            tabs.params = LayoutParams.create(1, 5);
            header.add(tabs);
        } else {
            focusTab = null;
        }
        LayoutParams headerParams = new LayoutParams();
        headerParams.marginY = 5;
        headerParams.marginX = 5;
        headerParams.heightMode = 0;
        // Header height is the font height plus 28, so a 16-pixel font gives 44.
        headerParams.height = headerFont.getHeight() + 28;
        header.params = headerParams;
        panel.add(header);
        // Focus can only be set through the top ancestor, and only when that ancestor is a
        // RootPanel.
        if (focusTab != null) {
            Widget root = focusTab;
            while (true) {
                Widget parent = root.parent;
                if (parent == null) {
                    break;
                }
                root = parent;
            }
            if (root instanceof RootPanel) {
                ((RootPanel) root).setFocus(focusTab);
            }
        }
        (table.list = new ScrollPanel()).layout = new BoxLayout(4, 2);
        panel.add(table.list);
        ScoreEntry[] rows = table.data.entries;
        for (int n = 0; n < rows.length; n++) {
            ScoreEntry entry = rows[n];
            Panel list = table.list;
            int color;
            if (entry.isPlayer) {
                color = table.data.highlightColor;
            } else {
                color = table.data.textColor;
            }
            Font font = table.data.font;
            Panel row = new Panel();
            row.layout = table.rowLayout;
            row.params = table.rowParams;
            // Ranks are stored zero-based and shown one-based, so rank 0 prints "1".
            ScoreTable.addLabel(color, String.valueOf(entry.rank + 1), font, row, table.rankParams);
            Panel nameCell = new Panel();
            nameCell.layout = table.nameLayout;
            nameCell.params = table.nameParams;
            ScoreTable.addLabel(color, entry.name, font, nameCell, LayoutParams.FILL);
            row.add(nameCell);
            ScoreTable.addLabel(color, String.valueOf(entry.score), font, row, table.scoreParams);
            list.add(row);
            // A divider follows every row, including the last.
            Divider divider = new Divider();
            // Half-transparent grey
            divider.color = 0x80808080;
            table.list.add(divider);
        }
        this.panel.relayout();
    }

    /**
     * Does nothing when the board is unchanged.
     */
    public void selectBoard(int board) {
        if (this.board == board) {
            return;
        }
        this.board = board;
        Screen.playClickSound();
    }
}
