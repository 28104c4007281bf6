/*
 * Draws a tabbed screen on a full-screen MIDP game canvas. A row of labelled tabs sits at the top,
 * the selected tab's MenuScreen fills the middle, and a soft-key bar sits at the bottom, with a
 * stack of AlertPanel overlays painted over a tiled background. All drawing goes through
 * lockGraphics and unlockGraphics, whose flag lets one painter work at a time and lets snapshot
 * redirect drawing into an image. Keys go to the handleKey hook, then the top panel, then the
 * selected screen, then afterKey; pointer events go to the top panel, the tab row, the screen and
 * finally the soft keys. Size, label and language changes recompute the layout and repaint through
 * refreshAll.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class BaseCanvas extends GameCanvas
{

    public BaseCanvas(String labels[], boolean labelsVisible, boolean softKeysEnabled)
    {
        // Passing false keeps key events flowing to keyPressed, keyRepeated and keyReleased, which
        // all feed dispatchKey.
        super(false);
        platformMode = Platform.getModelCode();
        // The order below matters: the images come first because initLabelGradients reads the
        // shadow tile's height, rowHeight must exist before computeLabelBaseline, and
        // updateLayoutMetrics needs both bar heights.
        loadImages();
        this.labelsVisible = labelsVisible;
        this.softKeysEnabled = softKeysEnabled;
        this.labels = labels;
        panelStack = new Vector();
        // Sized from labels, so labels must be assigned first; every slot starts null and
        // selectedIndex starts at 0, so the first tab is selected but has no screen until setItem
        // fills it.
        items = new MenuScreen[getItemCount()];
        mirrored = Resources.getInstance().isRightToLeft();
        setFullScreenMode(true);
        // Cached size; until these are set, getWidth and getHeight fall back to the superclass,
        // and layout later compares the superclass size against this cache.
        canvasWidth = super.getWidth();
        canvasHeight = super.getHeight();
        screenGraphics = super.getGraphics();
        // Drawing starts on the screen's graphics; snapshot swaps in an image's graphics for the
        // duration of one paint.
        drawGraphics = screenGraphics;
        initLabelGradients();
        initSoftKeyGradients();
        computeLabelBaseline();
        computeColumns();
        updateLayoutMetrics();
    }

    /**
     * Renders the selected screen's area at (i, j), k by l pixels, into a new image. Drawing is
     * rebound to the image's graphics translated by (-i, -j), so the screen pixel at (i, j) lands
     * at (0, 0), and then goes back to the screen graphics. Labels, soft keys and panels are not
     * included.
     */
    public final Image snapshot(int i, int j, int k, int l)
    {
        Image image = Image.createImage(k, l);
        bindGraphicsAt(image.getGraphics(), -i, -j);
        MenuScreen item = getSelectedItem();
        if(item != null)
            item.paint(false);
        bindGraphics(screenGraphics);
        return image;
    }

    public final synchronized boolean isCanvasShown()
    {
        return shown;
    }

    public final void flush()
    {
        // waits for the drawing under way, then shows it without holding the graphics (see refreshAll)
        lockGraphics();
        unlockGraphics();
        flushGraphics();
    }

    public final void flushRegion(int i, int j, int k, int l)
    {
        // Lets subclasses react to the region's origin before it is shown; refreshAll resets it to
        // (0, 0).
        onOriginChanged(i, j);
        lockGraphics();
        unlockGraphics();
        // How much reaches the display depends on the platform code read in the constructor: mode
        // 0 flushes just the region, mode 2 flushes the whole screen, and codes other than 0, 1 or
        // 2 flush nothing.
        switch(platformMode)
        {
        case 0:
            flushGraphics(i, j, k, l);
            break;

        case 1:
            flushGraphics(i, j, k, l + j);
            break;

        case 2:
            flushGraphics();
            break;

        default:
            break;
        }
    }

    // Waits until no other thread holds the drawing graphics, then claims it
    public final Graphics lockGraphics()
    {
        // The monitor is held only while testing and setting drawLocked; the flag itself is the
        // lock and stays claimed across calls until unlockGraphics, so a missing unlock blocks
        // every later painter.
        synchronized(drawGraphics)
        {
            while(drawLocked)
            {
                try
                {
                    // Any exception from wait, including interruption, is ignored and the loop
                    // checks the flag again.
                    drawGraphics.wait();
                }
                catch(Exception exception) { }
            }
            drawLocked = true;
        }
        return drawGraphics;
    }

    public final void unlockGraphics()
    {
        synchronized(drawGraphics)
        {
            drawLocked = false;
            // Wakes one thread waiting in lockGraphics.
            drawGraphics.notify();
        }
    }

    public final synchronized int getWidth()
    {
        // Returns the cached width, falling back to the superclass while the cache is still 0
        // during construction.
        return canvasWidth > 0 ? canvasWidth : super.getWidth();
    }

    public final synchronized int getHeight()
    {
        return canvasHeight > 0 ? canvasHeight : super.getHeight();
    }

    public final synchronized int getListTop()
    {
        return listTop;
    }

    public final synchronized int getListBottom()
    {
        // The bottom edge of the list area, which is where the soft-key bar begins when soft keys
        // are enabled.
        return listTop + listHeight;
    }

    public final synchronized int getListHeight()
    {
        return listHeight;
    }

    public final synchronized int getItemCount()
    {
        return labels.length;
    }

    public final boolean isSelected(int i)
    {
        boolean flag;
        // The items array is the lock for both selectedIndex and the slots.
        synchronized(items)
        {
            flag = selectedIndex == i;
        }
        return flag;
    }

    public final MenuScreen getSelectedItem()
    {
        MenuScreen item;
        synchronized(items)
        {
            item = items[selectedIndex];
        }
        return item;
    }

    public final MenuList getCurrentMenu()
    {
        MenuScreen item = getSelectedItem();
        return item == null ? null : item.getMenu();
    }

    public void onMenuCreated(MenuList menu)
    {
    }

    public final void refreshSoftKeys(MenuList menu, boolean flag)
    {
        // Draws only when nothing covers the bar: no panel is open, the canvas is shown, soft keys
        // are on, and the menu belongs to the selected screen; other menus are ignored.
        if(!hasPanels() && isCanvasShown() && isSoftKeysEnabled() && menu == getCurrentMenu())
        {
            drawSoftKeys();
            // With flag set, only the bar strip is flushed, from the list bottom down for
            // barHeight pixels.
            if(flag)
                flushRegion(0, getListBottom(), getWidth(), barHeight);
        }
    }

    public final void pushPanel(AlertPanel panel)
    {
        if(panel == null)
            return;
        synchronized(panelStack)
        {
            // Input belongs to the top panel or, with no panels, to the selected screen, so both
            // are deactivated before the new panel takes over.
            if(!panelStack.isEmpty())
                ((AlertPanel)panelStack.lastElement()).setActive(false);
            MenuScreen item = getSelectedItem();
            if(item != null)
                item.setActive(false);
            boolean flag = panelStack.isEmpty();
            panelStack.addElement(panel);
            boolean flag1 = false;
            // The first panel on a shown canvas covers the whole screen with the tile, paints
            // without flushing, and one flush then shows both; in every other case the panel is
            // painted with true.
            if(flag && isCanvasShown())
            {
                fillTiledBackground();
                flag1 = true;
            }
            panel.refresh();
            panel.setVisible(true);
            if(flag1)
            {
                panel.paint(false);
                flush();
            } else
            {
                panel.paint(true);
            }
            // The panel is activated only after it has been painted.
            panel.setActive(true);
        }
    }

    public final void popPanel(AlertPanel panel)
    {
        if(panel == null)
            return;
        synchronized(panelStack)
        {
            // Searches from the end so the topmost occurrence is removed; a panel not on the stack
            // is ignored.
            int i = panelStack.lastIndexOf(panel);
            if(i == -1)
                return;
            panel.setActive(false);
            panel.setVisible(false);
            panelStack.removeElementAt(i);
            // Repaints everything so the removed panel disappears; any remaining panels redraw
            // over the background.
            if(isCanvasShown())
                refreshAll(true);
            // Input returns to the new top panel or, with no panels left, to the selected screen.
            if(panelStack.isEmpty())
            {
                MenuScreen item = getSelectedItem();
                if(item != null)
                    item.setActive(true);
            } else
            {
                ((AlertPanel)panelStack.lastElement()).setActive(true);
            }
        }
    }

    public final void selectItem(int i)
    {
        // Out-of-range indexes and the current tab are ignored, so reselecting a tab causes no
        // repaint.
        if(i < 0 || i >= getItemCount() || isSelected(i))
        {
            return;
        } else
        {
            // The old screen and its menu are deactivated and hidden before the index changes.
            MenuScreen oldItem = getSelectedItem();
            if(oldItem != null)
            {
                MenuList menu = oldItem.getMenu();
                if(menu != null)
                    menu.setActive(false);
                oldItem.setActive(false);
                oldItem.setVisible(false);
            }
            synchronized(items)
            {
                selectedIndex = i;
            }
            MenuScreen item = getSelectedItem();
            if(item != null)
                item.setVisible(true);
            if(isCanvasShown())
                refreshAll(true);
            // The new screen takes input only if no panel sits above it.
            if(item != null)
                item.setActive(!hasPanels());
            return;
        }
    }

    /**
     * Replaces the item at index i, detaching the previous one.
     */
    public final void setItem(int i, MenuScreen item)
    {
        if(i < 0 || i >= getItemCount())
            return;
        MenuScreen oldItem;
        synchronized(items)
        {
            oldItem = items[i];
        }
        if(oldItem != null)
        {
            MenuList menu = oldItem.getMenu();
            if(menu != null)
                menu.setActive(false);
            oldItem.setActive(false);
            oldItem.setVisible(false);
        }
        synchronized(items)
        {
            items[i] = item;
        }
        // Only a replacement in the selected slot is refreshed, shown and repainted; other slots
        // are stored silently, and a null item just empties the slot.
        if(isSelected(i) && item != null)
        {
            item.refresh();
            item.setVisible(true);
            if(isCanvasShown())
                refreshAll(true);
            item.setActive(!hasPanels());
        }
    }

    protected final void refreshAll(boolean flag)
    {
        synchronized(panelStack)
        {
            // Paints from the bottom up: labels, soft keys and the selected screen, then, if any
            // panel is open, the tile over all of them, then each panel from oldest to top, so
            // open panels never show the screen beneath.
            drawLabels();
            drawSoftKeys();
            MenuScreen item = getSelectedItem();
            if(item != null)
                item.paint(false);
            if(!panelStack.isEmpty())
                fillTiledBackground();
            for(int i = 0; i < panelStack.size(); i++)
                ((AlertPanel)panelStack.elementAt(i)).paint(false);

            onOriginChanged(0, 0);
        }
        // shown after the lock is let go: MicroEmulator's flushGraphics waits for the event thread, which may be waiting for it
        if(flag)
            flush();
    }

    protected final void keyPressed(int i)
    {
        // Event kinds passed on are 1 for press, 2 for repeat and 3 for release; pointer events
        // use the same codes.
        dispatchKey(i, 1);
    }

    protected final void keyRepeated(int i)
    {
        dispatchKey(i, 2);
    }

    protected final void keyReleased(int i)
    {
        dispatchKey(i, 3);
    }

    protected boolean handleKey(KeyInfo key, int i)
    {
        return false;
    }

    protected void afterKey(KeyInfo key, int i)
    {
    }

    protected final void pointerPressed(int i, int j)
    {
        dispatchPointer(i, j, 1);
    }

    protected final void pointerDragged(int i, int j)
    {
        dispatchPointer(i, j, 2);
    }

    protected final void pointerReleased(int i, int j)
    {
        dispatchPointer(i, j, 3);
    }

    protected boolean handlePointer(int i, int j, int k)
    {
        // A press inside the tab row selects the tab whose column holds x, with inclusive bounds;
        // with width 240 and three tabs, x = 78 hits tab 0, while x = 79, the separator pixel,
        // hits none.
        if(k == 1 && isLabelsVisible() && j >= 0 && j < rowHeight)
        {
            for(int l = 0; l < getItemCount(); l++)
                if(i >= colLeft[l] && i <= colRight[l])
                {
                    selectItem(l);
                    return true;
                }

        }
        return false;
    }

    protected void handleSoftKeys(int i, int j, int k)
    {
        if(k == 1)
        {
            int height = getHeight();
            int l = height - softKeyBarHeight;
            if(isSoftKeysEnabled() && j >= l && j < height)
            {
                MenuList menu = getCurrentMenu();
                if(menu == null)
                    return;
                // The half holding the open/close text toggles the menu: the left half normally,
                // the right half when mirrored. With width 240, a left-to-right press at x = 120
                // counts as left. The other half activates the menu header.
                if(isMirrored() ? i > (getWidth() >> 1) : i <= (getWidth() >> 1))
                {
                    if(menu.isShown())
                        menu.close();
                    else
                    if(menu.hasItems())
                        menu.open();
                } else
                if(menu.hasHeader())
                    menu.activateHeader();
            }
        }
    }

    protected final void hideNotify()
    {
        setShown(false);
    }

    protected final void showNotify()
    {
        setShown(true);
        // Repaints everything without flushing.
        refreshAll(false);
    }

    /**
     * Reapplies language-dependent state: the label baseline, the soft-key texts and the text
     * direction are refreshed, and s is passed to each screen and panel. Columns are not
     * recomputed and nothing is repainted here.
     */
    protected void reloadLabels(String s)
    {
        computeLabelBaseline();
        String s1 = Resources.getInstance().getString("gf", "open_menu");
        String s2 = Resources.getInstance().getString("gf", "close_menu");
        // The texts are fetched outside the lock and swapped in together with the direction flag.
        synchronized(this)
        {
            openMenuText = s1;
            closeMenuText = s2;
            mirrored = Resources.getInstance().isRightToLeft();
        }
        synchronized(items)
        {
            for(int i = 0; i < getItemCount(); i++)
            {
                MenuScreen item = items[i];
                if(item != null)
                    item.setLanguage(s);
            }
        }
        synchronized(panelStack)
        {
            for(int j = 0; j < panelStack.size(); j++)
                ((AlertPanel)panelStack.elementAt(j)).setLanguage(s);
        }
    }

    protected final void sizeChanged(int i, int j)
    {
        super.sizeChanged(i, j);
        layout(false);
    }

    protected final void layout(boolean flag)
    {
        // Compares the real canvas size with the cache. A width change recomputes the tab columns,
        // while a height change or a true flag recomputes the list area. Screens are told (width
        // changed, height changed or forced), panels only about real size changes, and a shown
        // canvas is repainted without a flush.
        int i = super.getWidth();
        int j = super.getHeight();
        boolean flag1 = i != getWidth();
        boolean flag2 = j != getHeight();
        boolean flag3 = flag2 || flag;
        if(!flag1 && !flag3)
            return;
        synchronized(this)
        {
            canvasWidth = i;
            canvasHeight = j;
        }
        if(flag1)
            computeColumns();
        if(flag3)
            updateLayoutMetrics();
        synchronized(items)
        {
            for(int k = 0; k < getItemCount(); k++)
            {
                MenuScreen item = items[k];
                if(item != null)
                    item.onSizeChanged(flag1, flag3);
            }
        }
        if(flag1 || flag2)
        {
            synchronized(panelStack)
            {
                for(int l = 0; l < panelStack.size(); l++)
                    ((AlertPanel)panelStack.elementAt(l)).onSizeChanged(flag1, flag2);
            }
        }
        if(isCanvasShown())
            refreshAll(false);
    }

    protected final synchronized boolean isLabelsVisible()
    {
        return labelsVisible;
    }

    protected final synchronized boolean isSoftKeysEnabled()
    {
        return softKeysEnabled;
    }

    protected final synchronized void setLabelsVisible(boolean flag)
    {
        labelsVisible = flag;
    }

    protected final synchronized void setSoftKeysEnabled(boolean flag)
    {
        softKeysEnabled = flag;
    }

    protected final synchronized void setLabels(String as[])
    {
        labels = as;
    }

    private final void bindGraphics(Graphics g)
    {
        bindGraphicsAt(g, 0, 0);
    }

    protected void onOriginChanged(int i, int j)
    {
    }

    protected final synchronized boolean isMirrored()
    {
        return mirrored;
    }

    private final void bindGraphicsAt(Graphics g, int i, int j)
    {
        lockGraphics();
        synchronized(drawGraphics)
        {
            drawGraphics = g;
            if(i != 0 || j != 0)
                drawGraphics.translate(i, j);
        }
        unlockGraphics();
    }

    private final synchronized void setShown(boolean flag)
    {
        shown = flag;
    }

    private final boolean hasPanels()
    {
        boolean flag;
        synchronized(panelStack)
        {
            flag = !panelStack.isEmpty();
        }
        return flag;
    }

    private final AlertPanel topPanel()
    {
        AlertPanel panel;
        synchronized(panelStack)
        {
            panel = (AlertPanel)panelStack.lastElement();
        }
        return panel;
    }

    private final void dispatchKey(int i, int j)
    {
        KeyInfo key = new KeyInfo(this, i);
        if(handleKey(key, j))
            return;
        if(hasPanels() && topPanel().accepts(key, j))
            return;
        MenuScreen item = getSelectedItem();
        if(item != null && item.handleKeyEvent(key, j))
        {
            return;
        } else
        {
            afterKey(key, j);
            return;
        }
    }

    private final void dispatchPointer(int i, int j, int k)
    {
        if(hasPanels() && topPanel().handlePointer(i, j, k))
            return;
        if(handlePointer(i, j, k))
            return;
        MenuScreen item = getSelectedItem();
        if(item != null && item.handlePointer(i, j, k))
        {
            return;
        } else
        {
            handleSoftKeys(i, j, k);
            return;
        }
    }

    private final void fillTiledBackground()
    {
        // Covers the canvas with copies of the tile in rows from (0, 0); the last row and column
        // may run past the edge and are clipped.
        int i = getWidth();
        int j = getHeight();
        int k = bgTile.getWidth();
        int l = bgTile.getHeight();
        Graphics g = lockGraphics();
        g.setClip(0, 0, i, j);
        for(int i1 = 0; i1 < j; i1 += l)
        {
            for(int j1 = 0; j1 < i; j1 += k)
                g.drawImage(bgTile, j1, i1, Graphics.TOP | Graphics.LEFT);

        }

        unlockGraphics();
    }

    private final void drawLabels()
    {
        if(!isLabelsVisible())
            return;
        String as[];
        int i;
        // Labels and baseline are copied under the canvas lock so a concurrent setLabels or
        // reloadLabels cannot change them mid-paint.
        synchronized(this)
        {
            as = labels;
            i = labelBaseline;
        }
        Graphics g = lockGraphics();
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0x666666);
        // A one-pixel separator is drawn in the gap before each column after the first, at colLeft
        // - 1.
        for(int j = 1; j < getItemCount(); j++)
            g.drawLine(colLeft[j] - 1, 0, colLeft[j] - 1, rowHeight - 1);

        // The shadow tile is repeated along the strip just below the tabs; labelBarHeight includes
        // this strip.
        for(int k = 0; k < getWidth(); k += tileWidth)
            g.drawImage(shadowTile, k, rowHeight, Graphics.TOP | Graphics.LEFT);

        for(int l = 0; l < getItemCount(); l++)
        {
            // Each column is filled one line per pixel row, one gradient colour per row, using the
            // selected or normal colours.
            int ai[] = isSelected(l) ? selectedColors : normalColors;
            int i1 = colLeft[l];
            int j1 = colRight[l];
            for(int k1 = 0; k1 < rowHeight; k1++)
            {
                g.setColor(ai[k1]);
                g.drawLine(i1, k1, j1, k1);
            }

            ColorHelper.applyFont(g, 1);
            g.setColor(0x333333);
            // The label sits 4 pixels in from the column's leading edge, which is the right edge
            // when mirrored.
            if(isMirrored())
                g.drawString(as[l], j1 - 4, i, Graphics.TOP | Graphics.RIGHT);
            else
                g.drawString(as[l], i1 + 4, i, Graphics.TOP | Graphics.LEFT);
        }

        unlockGraphics();
    }

    private final void drawSoftKeys()
    {
        if(!isSoftKeysEnabled())
            return;
        Graphics g = lockGraphics();
        g.setClip(0, 0, getWidth(), getHeight());
        int i = getWidth() - 1;
        int j = getHeight() - softKeyBarHeight;
        // The bar is drawn one line per pixel row from its gradient table, so barColors must hold
        // softKeyBarHeight entries.
        for(int k = 0; k < softKeyBarHeight; k++)
        {
            g.setColor(barColors[k]);
            g.drawLine(0, j + k, i, j + k);
        }

        MenuList menu = getCurrentMenu();
        if(menu != null)
        {
            ColorHelper.applyFont(g, 1);
            g.setColor(0xffffff);
            // The open or close text, chosen by whether the menu is shown, sits 6 pixels in from
            // the leading edge and the header 6 pixels from the opposite edge, both 2 pixels above
            // the bottom; mirroring swaps the sides.
            if(menu.hasItems())
            {
                String s;
                String s1;
                synchronized(this)
                {
                    s = closeMenuText;
                    s1 = openMenuText;
                }
                if(isMirrored())
                    g.drawString(menu.isShown() ? s : s1, getWidth() - 6, getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
                else
                    g.drawString(menu.isShown() ? s : s1, 6, getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
            }
            if(menu.hasHeader())
                if(isMirrored())
                    g.drawString(menu.getHeader(), 6, getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
                else
                    g.drawString(menu.getHeader(), getWidth() - 6, getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
        }
        unlockGraphics();
    }

    private final synchronized void updateLayoutMetrics()
    {
        // Example: labelBarHeight 25, barHeight 20 and height 320 give listTop 25 and listHeight
        // 275; hiding the labels or soft keys gives their space to the list.
        listTop = isLabelsVisible() ? labelBarHeight : 0;
        listHeight = getHeight() - listTop - (isSoftKeysEnabled() ? barHeight : 0);
    }

    private final void computeColumns()
    {
        colLeft = new int[getItemCount()];
        colRight = new int[getItemCount()];
        // The width minus one separator pixel per gap is split evenly, with each column rounded to
        // whole pixels and followed by a one-pixel gap. Width 240 and three tabs give 79.33 per
        // column and columns 0 to 78, 80 to 159 and 161 to 239, leaving pixels 79 and 160 for the
        // separators.
        float f = (float)(getWidth() - (getItemCount() - 1)) / (float)getItemCount();
        float f2 = 0.0F;
        for(int i = 0; i < getItemCount(); i++)
        {
            float f1 = f2 + f;
            colLeft[i] = (int)(f2 + 0.5F);
            colRight[i] = ((int)(f1 + 0.5F)) - 1;
            f2 = f1 + 1.0F;
        }

    }

    private final void computeLabelBaseline()
    {
        String as[];
        synchronized(this)
        {
            as = labels;
        }
        Font font = ColorHelper.getFont(1);
        TextMetrics textmetrics = null;
        for(int i = 0; i < as.length; i++)
        {
            TextMetrics textmetrics1 = TextMetrics.measureWithSpacing(font, as[i], true);
            // Keeps the measurement of the label with the largest spacing, so a single baseline
            // serves every label.
            if(textmetrics == null || textmetrics1.getSpacing() > textmetrics.getSpacing())
                textmetrics = textmetrics1;
        }

        int j = textmetrics.getHeight() - textmetrics.getSpacing();
        int k = 0;
        if(textmetrics != null)
            k = textmetrics.centerOffset((j >> 1) + (j & 1), rowHeight);
        synchronized(this)
        {
            labelBaseline = k;
        }
    }

    private final void initLabelGradients()
    {
        int i = ColorHelper.getFontHeight(1);
        // The row height is the font height plus a third of it, with the extra at least 5 pixels:
        // font height 15 gives 4, raised to 5, so rowHeight is 20; font height 18 gives 5, so
        // rowHeight is 23.
        int k = (i * 33) / 100;
        if(k < 5)
            k = 5;
        rowHeight = i + k;
        labelBarHeight = rowHeight + shadowTile.getHeight();
        // The upper half gets one gradient and the lower half another, written from index j on;
        // rowHeight 23 gives j = 11 and l = 12.
        int j = rowHeight >> 1;
        int l = rowHeight - j;
        selectedColors = new int[rowHeight];
        normalColors = new int[rowHeight];
        ColorGradient.fillGradient(0xf0f7e5, 0xa7cd60, j, selectedColors);
        ColorGradient.fillGradient(0x82be42, 0xb9d532, l, selectedColors, j);
        ColorGradient.fillGradient(0xffffff, 0xc2c3c7, j, normalColors);
        ColorGradient.fillGradient(0xb6b7bb, 0xffffff, l, normalColors, j);
    }

    private final void initSoftKeyGradients()
    {
        openMenuText = Resources.getInstance().getString("gf", "open_menu");
        closeMenuText = Resources.getInstance().getString("gf", "close_menu");
        int i = ColorHelper.getFontHeight(1);
        int k = (i * 33) / 100;
        if(k < 5)
            k = 5;
        softKeyBarHeight = i + k;
        barHeight = softKeyBarHeight;
        // The top third and the remainder get separate gradients; a bar height of 20 gives 6 and
        // 14 rows.
        int j = softKeyBarHeight / 3;
        int l = softKeyBarHeight - j;
        barColors = new int[softKeyBarHeight];
        ColorGradient.fillGradient(0x787b7d, 0x35393d, j, barColors);
        ColorGradient.fillGradient(0x4090f, 0x102, l, barColors, j);
    }

    private static final void loadImages()
    {
        // The images are static, so they are loaded once and shared by every canvas instance.
        if(bgTile == null)
            bgTile = MiscUtils.loadImage("/media/alpha_g.png");
        if(shadowTile == null)
        {
            shadowTile = MiscUtils.loadImage("/media/su.png");
            tileWidth = shadowTile.getWidth();
        }
    }

    private static Image bgTile;
    private static Image shadowTile;
    private static int tileWidth;
    /**
     * The platform code that selects flushRegion's behaviour.
     */
    private final int platformMode;
    private Graphics screenGraphics;
    private Graphics drawGraphics;
    /**
     * True while some thread holds the drawing graphics between lockGraphics and unlockGraphics.
     */
    private boolean drawLocked;
    private boolean shown;
    private int canvasWidth;
    private int canvasHeight;
    private int listTop;
    private int listHeight;
    private boolean mirrored;
    private int selectedIndex;
    private MenuScreen items[];
    /**
     * The last element is the top panel, which receives input; the stack is also the lock held
     * while refreshAll paints.
     */
    private Vector panelStack;
    private String labels[];
    private boolean labelsVisible;
    private int labelBaseline;
    private int rowHeight;
    private int labelBarHeight;
    private int colLeft[];
    private int colRight[];
    private int selectedColors[];
    private int normalColors[];
    private String openMenuText;
    private String closeMenuText;
    private boolean softKeysEnabled;
    private int softKeyBarHeight;
    private int barHeight;
    private int barColors[];
}
