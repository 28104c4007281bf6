/*
 * A full-screen grid for choosing a language. The constructor loads each flag and sizes every cell
 * to the largest flag plus 8 pixels. Columns and visible rows follow from the screen size and are
 * recomputed on each use. Keys and taps move the selection through select, which scrolls topRow so
 * the selected row stays visible. choose loads the language, closes the screen and only then calls
 * the listener; if loading fails, it shows an error and leaves the screen open.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The language chooser: the flags of the languages of LanguageCatalog in a grid, with the name of the
 * highlighted one below. Fire or a tap on a flag makes it the current language and reports its code to
 * the listener. At the first run a language must be chosen; later Clear, soft key 3 or the OK icon
 * go back without a change.
 */
public final class LanguageGrid extends ReturnableScreen {

    private final boolean firstRun;
    private final ActionHandler listener;
    private final int id;

    private final Image[] flags;
    private final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private int cellWidth;
    private int cellHeight;
    private int selected;
    private int topRow;
    private int pressed = -1;

    public LanguageGrid(boolean firstRun, ActionHandler listener, int id) {
        super();
        this.firstRun = firstRun;
        this.listener = listener;
        this.id = id;
        final LanguageCatalog catalog = LanguageCatalog.getInstance();
        flags = new Image[catalog.count()];
        for (int i = 0; i < flags.length; i++) {
            flags[i] = MiscUtils.loadImage(catalog.getFlagPath(i));
            if (flags[i] != null) {
                cellWidth = Math.max(cellWidth, flags[i].getWidth());
                cellHeight = Math.max(cellHeight, flags[i].getHeight());
            }
        }
        // Missing flags add nothing to the size, so with no flag images every cell is 8 by 8.
        cellWidth += 8;
        cellHeight += 8;
        // At the first run the catalogue's default is preselected, and later the current language.
        // An index the catalogue rejects falls back to the first language.
        selected = firstRun ? catalog.indexOfDefault() : Resources.getInstance().getLanguageIndex();
        if (!catalog.isValidIndex(selected)) {
            selected = 0;
        }
    }

    protected final void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        final int columns = getColumns();
        final int rows = getVisibleRows();
        // The grid is centred: with width 240 and cells 72 wide there are 3 columns, and left is
        // (240 - 216) / 2 = 12.
        final int left = (getWidth() - columns * cellWidth) >> 1;
        // Only the flags of the visible rows are drawn, from index topRow * columns up to, but not
        // including, (topRow + rows) * columns.
        for (int i = topRow * columns; i < flags.length && i < (topRow + rows) * columns; i++) {
            final int x = left + (i % columns) * cellWidth;
            // Rows start 4 pixels below the top, the same margin indexAt assumes.
            final int y = 4 + (i / columns - topRow) * cellHeight;
            if (i == selected) {
                g.setColor(0xF69F41);
                g.fillRoundRect(x, y, cellWidth, cellHeight, 6, 6);
                g.setColor(0x282B2E);
                g.drawRoundRect(x, y, cellWidth - 1, cellHeight - 1, 6, 6);
            }
            if (flags[i] != null) {
                g.drawImage(flags[i], x + (cellWidth >> 1), y + (cellHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        final String name = LanguageCatalog.getInstance().getName(selected);
        if (name != null) {
            g.setFont(font);
            g.setColor(0x000000);
            // The name sits 4 pixels above the bottom, in the space that getVisibleRows keeps free
            // below the grid.
            g.drawString(name, getWidth() >> 1, getHeight() - 4, Graphics.HCENTER | Graphics.BOTTOM);
        }
        if (!firstRun) {
            drawOkIcon(g);
        }
    }

    protected final boolean handleAction(KeyInfo key, int action) {
        // A release (action 3) or an empty grid is left to the caller. Arrows act on any other
        // action, while Fire and Clear act only on 1.
        if (action == 3 || flags.length == 0) {
            return false;
        }
        final int columns = getColumns();
        if (key.isLeft()) {
            select(selected - 1);
        } else if (key.isRight()) {
            select(selected + 1);
        } else if (key.isUp()) {
            // Up and down move one whole row. Because select ignores indexes off the grid, up from
            // the top row does nothing, and left from a row's first flag goes to the end of the
            // row above.
            select(selected - columns);
        } else if (key.isDown()) {
            select(selected + columns);
        } else if (key.isFire() && action == 1) {
            choose(selected);
        } else if ((key.isClear() || key.isSoftKey3()) && action == 1 && !firstRun) {
            dismiss(true);
        } else {
            return false;
        }
        return true;
    }

    // 1: pressed, 3: released; a flag is chosen when it is pressed and released
    protected final boolean handlePointer(int x, int y, int action) {
        // The OK icon is only drawn, and so only hit, outside the first run.
        if (!firstRun && action == 1 && isOkHit(x, y)) {
            dismiss(true);
            return true;
        }
        final int index = indexAt(x, y);
        if (action == 1) {
            // A press selects the flag under it and remembers it. The release chooses only when it
            // falls on that same flag, so sliding off chooses nothing.
            pressed = index;
            select(index);
        } else if (action == 3) {
            if (index != -1 && index == pressed) {
                choose(index);
            }
            pressed = -1;
        }
        // Taps outside the flags are reported as not handled.
        return index != -1;
    }

    private final void select(int index) {
        // Indexes off the grid and the current selection are ignored, which also avoids a repaint.
        if (index >= 0 && index < flags.length && index != selected) {
            selected = index;
            final int row = index / getColumns();
            if (row < topRow) {
                topRow = row;
            } else if (row >= topRow + getVisibleRows()) {
                // Scrolling down puts the selected row at the bottom: row 5 with 3 visible rows
                // gives topRow 3.
                topRow = row - getVisibleRows() + 1;
            }
            repaint();
        }
    }

    private final void choose(int index) {
        final String code = LanguageCatalog.getInstance().getCode(index);
        try {
            Resources.getInstance().loadLanguage(code);
        } catch (Exception e) {
            // On failure the screen stays open and the listener is not told.
            ErrorForm.showException(e);
            return;
        }
        dismiss(true);
        if (listener != null) {
            listener.onAction(id, 1, code);
        }
    }

    private final int indexAt(int x, int y) {
        final int columns = getColumns();
        final int left = (getWidth() - columns * cellWidth) >> 1;
        // Points beside the centred grid or in the top margin hit nothing.
        if (x < left || x >= left + columns * cellWidth || y < 4) {
            return -1;
        }
        final int row = (y - 4) / cellHeight;
        if (row >= getVisibleRows()) {
            return -1;
        }
        final int index = (topRow + row) * columns + (x - left) / cellWidth;
        // A point past the last flag of a partly filled last row hits nothing.
        return index < flags.length ? index : -1;
    }

    private final int getColumns() {
        // There is always at least one column, even when the width minus an 8-pixel margin is
        // narrower than a cell.
        return Math.max(1, (getWidth() - 8) / cellWidth);
    }

    private final int getVisibleRows() {
        // 12 pixels of margin and the font height for the name are kept free below the grid, and
        // at least one row is always counted.
        return Math.max(1, (getHeight() - 12 - font.getHeight()) / cellHeight);
    }
}
