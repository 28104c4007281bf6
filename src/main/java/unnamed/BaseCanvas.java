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
        super(false);
        platformMode = Platform.getModelCode();
        loadImages();
        this.labelsVisible = labelsVisible;
        this.softKeysEnabled = softKeysEnabled;
        this.labels = labels;
        panelStack = new Vector();
        items = new MenuScreen[getItemCount()];
        mirrored = Resources.getInstance().isRightToLeft();
        setFullScreenMode(true);
        canvasWidth = super.getWidth();
        canvasHeight = super.getHeight();
        screenGraphics = super.getGraphics();
        drawGraphics = screenGraphics;
        initLabelGradients();
        initSoftKeyGradients();
        computeLabelBaseline();
        computeColumns();
        updateLayoutMetrics();
    }

    public final Image snapshot(int x, int y, int width, int height)
    {
        Image image = Image.createImage(width, height);
        bindGraphicsAt(image.getGraphics(), -x, -y);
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

    public final void flushRegion(int x, int y, int width, int height)
    {
        onOriginChanged(x, y);
        lockGraphics();
        unlockGraphics();
        switch(platformMode)
        {
        case 0:
            flushGraphics(x, y, width, height);
            break;

        case 1:
            flushGraphics(x, y, width, height + y);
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
        synchronized(drawGraphics)
        {
            while(drawLocked)
            {
                try
                {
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
            drawGraphics.notify();
        }
    }

    public final synchronized int getWidth()
    {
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

    public final boolean isSelected(int index)
    {
        boolean selected;
        synchronized(items)
        {
            selected = selectedIndex == index;
        }
        return selected;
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

    public final void refreshSoftKeys(MenuList menu, boolean flush)
    {
        if(!hasPanels() && isCanvasShown() && isSoftKeysEnabled() && menu == getCurrentMenu())
        {
            drawSoftKeys();
            if(flush)
                flushRegion(0, getListBottom(), getWidth(), barHeight);
        }
    }

    public final void pushPanel(AlertPanel panel)
    {
        if(panel == null)
            return;
        synchronized(panelStack)
        {
            if(!panelStack.isEmpty())
                ((AlertPanel)panelStack.lastElement()).setActive(false);
            MenuScreen item = getSelectedItem();
            if(item != null)
                item.setActive(false);
            boolean wasEmpty = panelStack.isEmpty();
            panelStack.addElement(panel);
            boolean backgroundFilled = false;
            if(wasEmpty && isCanvasShown())
            {
                fillTiledBackground();
                backgroundFilled = true;
            }
            panel.refresh();
            panel.setVisible(true);
            if(backgroundFilled)
            {
                panel.paint(false);
                flush();
            } else
            {
                panel.paint(true);
            }
            panel.setActive(true);
        }
    }

    public final void popPanel(AlertPanel panel)
    {
        if(panel == null)
            return;
        synchronized(panelStack)
        {
            int index = panelStack.lastIndexOf(panel);
            if(index == -1)
                return;
            panel.setActive(false);
            panel.setVisible(false);
            panelStack.removeElementAt(index);
            if(isCanvasShown())
                refreshAll(true);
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

    public final void selectItem(int index)
    {
        if(index < 0 || index >= getItemCount() || isSelected(index))
        {
            return;
        } else
        {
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
                selectedIndex = index;
            }
            MenuScreen item = getSelectedItem();
            if(item != null)
                item.setVisible(true);
            if(isCanvasShown())
                refreshAll(true);
            if(item != null)
                item.setActive(!hasPanels());
            return;
        }
    }

    /**
     * Replaces the item at the index, detaching the previous one.
     */
    public final void setItem(int index, MenuScreen item)
    {
        if(index < 0 || index >= getItemCount())
            return;
        MenuScreen oldItem;
        synchronized(items)
        {
            oldItem = items[index];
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
            items[index] = item;
        }
        if(isSelected(index) && item != null)
        {
            item.refresh();
            item.setVisible(true);
            if(isCanvasShown())
                refreshAll(true);
            item.setActive(!hasPanels());
        }
    }

    protected final void refreshAll(boolean flush)
    {
        synchronized(panelStack)
        {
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
        if(flush)
            flush();
    }

    protected final void keyPressed(int keyCode)
    {
        dispatchKey(keyCode, 1);
    }

    protected final void keyRepeated(int keyCode)
    {
        dispatchKey(keyCode, 2);
    }

    protected final void keyReleased(int keyCode)
    {
        dispatchKey(keyCode, 3);
    }

    protected boolean handleKey(KeyInfo key, int type)
    {
        return false;
    }

    protected void afterKey(KeyInfo key, int type)
    {
    }

    protected final void pointerPressed(int x, int y)
    {
        dispatchPointer(x, y, 1);
    }

    protected final void pointerDragged(int x, int y)
    {
        dispatchPointer(x, y, 2);
    }

    protected final void pointerReleased(int x, int y)
    {
        dispatchPointer(x, y, 3);
    }

    protected boolean handlePointer(int x, int y, int type)
    {
        if(type == 1 && isLabelsVisible() && y >= 0 && y < rowHeight)
        {
            for(int index = 0; index < getItemCount(); index++)
                if(x >= colLeft[index] && x <= colRight[index])
                {
                    selectItem(index);
                    return true;
                }

        }
        return false;
    }

    protected void handleSoftKeys(int x, int y, int type)
    {
        if(type == 1)
        {
            int height = getHeight();
            int top = height - softKeyBarHeight;
            if(isSoftKeysEnabled() && y >= top && y < height)
            {
                MenuList menu = getCurrentMenu();
                if(menu == null)
                    return;
                if(isMirrored() ? x > (getWidth() >> 1) : x <= (getWidth() >> 1))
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
        refreshAll(false);
    }

    protected void reloadLabels(String language)
    {
        computeLabelBaseline();
        String openText = Resources.getInstance().getString("gf", "open_menu");
        String closeText = Resources.getInstance().getString("gf", "close_menu");
        synchronized(this)
        {
            openMenuText = openText;
            closeMenuText = closeText;
            mirrored = Resources.getInstance().isRightToLeft();
        }
        synchronized(items)
        {
            for(int index = 0; index < getItemCount(); index++)
            {
                MenuScreen item = items[index];
                if(item != null)
                    item.setLanguage(language);
            }
        }
        synchronized(panelStack)
        {
            for(int index = 0; index < panelStack.size(); index++)
                ((AlertPanel)panelStack.elementAt(index)).setLanguage(language);
        }
    }

    protected final void sizeChanged(int width, int height)
    {
        super.sizeChanged(width, height);
        layout(false);
    }

    protected final void layout(boolean force)
    {
        int width = super.getWidth();
        int height = super.getHeight();
        boolean widthChanged = width != getWidth();
        boolean heightChanged = height != getHeight();
        boolean listChanged = heightChanged || force;
        if(!widthChanged && !listChanged)
            return;
        synchronized(this)
        {
            canvasWidth = width;
            canvasHeight = height;
        }
        if(widthChanged)
            computeColumns();
        if(listChanged)
            updateLayoutMetrics();
        synchronized(items)
        {
            for(int index = 0; index < getItemCount(); index++)
            {
                MenuScreen item = items[index];
                if(item != null)
                    item.onSizeChanged(widthChanged, listChanged);
            }
        }
        if(widthChanged || heightChanged)
        {
            synchronized(panelStack)
            {
                for(int index = 0; index < panelStack.size(); index++)
                    ((AlertPanel)panelStack.elementAt(index)).onSizeChanged(widthChanged, heightChanged);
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

    protected final synchronized void setLabelsVisible(boolean visible)
    {
        labelsVisible = visible;
    }

    protected final synchronized void setSoftKeysEnabled(boolean enabled)
    {
        softKeysEnabled = enabled;
    }

    protected final synchronized void setLabels(String texts[])
    {
        labels = texts;
    }

    private final void bindGraphics(Graphics g)
    {
        bindGraphicsAt(g, 0, 0);
    }

    protected void onOriginChanged(int x, int y)
    {
    }

    protected final synchronized boolean isMirrored()
    {
        return mirrored;
    }

    private final void bindGraphicsAt(Graphics g, int x, int y)
    {
        lockGraphics();
        synchronized(drawGraphics)
        {
            drawGraphics = g;
            if(x != 0 || y != 0)
                drawGraphics.translate(x, y);
        }
        unlockGraphics();
    }

    private final synchronized void setShown(boolean visible)
    {
        shown = visible;
    }

    private final boolean hasPanels()
    {
        boolean result;
        synchronized(panelStack)
        {
            result = !panelStack.isEmpty();
        }
        return result;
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

    private final void dispatchKey(int keyCode, int type)
    {
        KeyInfo key = new KeyInfo(this, keyCode);
        if(handleKey(key, type))
            return;
        if(hasPanels() && topPanel().accepts(key, type))
            return;
        MenuScreen item = getSelectedItem();
        if(item != null && item.handleKeyEvent(key, type))
        {
            return;
        } else
        {
            afterKey(key, type);
            return;
        }
    }

    private final void dispatchPointer(int x, int y, int type)
    {
        if(hasPanels() && topPanel().handlePointer(x, y, type))
            return;
        if(handlePointer(x, y, type))
            return;
        MenuScreen item = getSelectedItem();
        if(item != null && item.handlePointer(x, y, type))
        {
            return;
        } else
        {
            handleSoftKeys(x, y, type);
            return;
        }
    }

    private final void fillTiledBackground()
    {
        int width = getWidth();
        int height = getHeight();
        int bgWidth = bgTile.getWidth();
        int bgHeight = bgTile.getHeight();
        Graphics g = lockGraphics();
        g.setClip(0, 0, width, height);
        for(int y = 0; y < height; y += bgHeight)
        {
            for(int x = 0; x < width; x += bgWidth)
                g.drawImage(bgTile, x, y, Graphics.TOP | Graphics.LEFT);

        }

        unlockGraphics();
    }

    private final void drawLabels()
    {
        if(!isLabelsVisible())
            return;
        String texts[];
        int baseline;
        synchronized(this)
        {
            texts = labels;
            baseline = labelBaseline;
        }
        Graphics g = lockGraphics();
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0x666666);
        for(int index = 1; index < getItemCount(); index++)
            g.drawLine(colLeft[index] - 1, 0, colLeft[index] - 1, rowHeight - 1);

        for(int x = 0; x < getWidth(); x += tileWidth)
            g.drawImage(shadowTile, x, rowHeight, Graphics.TOP | Graphics.LEFT);

        for(int index = 0; index < getItemCount(); index++)
        {
            int colors[] = isSelected(index) ? selectedColors : normalColors;
            int left = colLeft[index];
            int right = colRight[index];
            for(int y = 0; y < rowHeight; y++)
            {
                g.setColor(colors[y]);
                g.drawLine(left, y, right, y);
            }

            ColorHelper.applyFont(g, 1);
            g.setColor(0x333333);
            if(isMirrored())
                g.drawString(texts[index], right - 4, baseline, Graphics.TOP | Graphics.RIGHT);
            else
                g.drawString(texts[index], left + 4, baseline, Graphics.TOP | Graphics.LEFT);
        }

        unlockGraphics();
    }

    private final void drawSoftKeys()
    {
        if(!isSoftKeysEnabled())
            return;
        Graphics g = lockGraphics();
        g.setClip(0, 0, getWidth(), getHeight());
        int right = getWidth() - 1;
        int top = getHeight() - softKeyBarHeight;
        for(int row = 0; row < softKeyBarHeight; row++)
        {
            g.setColor(barColors[row]);
            g.drawLine(0, top + row, right, top + row);
        }

        MenuList menu = getCurrentMenu();
        if(menu != null)
        {
            ColorHelper.applyFont(g, 1);
            g.setColor(0xffffff);
            if(menu.hasItems())
            {
                String closeText;
                String openText;
                synchronized(this)
                {
                    closeText = closeMenuText;
                    openText = openMenuText;
                }
                if(isMirrored())
                    g.drawString(menu.isShown() ? closeText : openText, getWidth() - 6, getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
                else
                    g.drawString(menu.isShown() ? closeText : openText, 6, getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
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
        listTop = isLabelsVisible() ? labelBarHeight : 0;
        listHeight = getHeight() - listTop - (isSoftKeysEnabled() ? barHeight : 0);
    }

    private final void computeColumns()
    {
        colLeft = new int[getItemCount()];
        colRight = new int[getItemCount()];
        float columnWidth = (float)(getWidth() - (getItemCount() - 1)) / (float)getItemCount();
        float left = 0.0F;
        for(int i = 0; i < getItemCount(); i++)
        {
            float right = left + columnWidth;
            colLeft[i] = (int)(left + 0.5F);
            colRight[i] = ((int)(right + 0.5F)) - 1;
            left = right + 1.0F;
        }

    }

    private final void computeLabelBaseline()
    {
        String texts[];
        synchronized(this)
        {
            texts = labels;
        }
        Font font = ColorHelper.getFont(1);
        TextMetrics metrics = null;
        for(int i = 0; i < texts.length; i++)
        {
            TextMetrics candidate = TextMetrics.measureWithSpacing(font, texts[i], true);
            if(metrics == null || candidate.getSpacing() > metrics.getSpacing())
                metrics = candidate;
        }

        int height = metrics.getHeight() - metrics.getSpacing();
        int baseline = 0;
        if(metrics != null)
            baseline = metrics.centerOffset((height >> 1) + (height & 1), rowHeight);
        synchronized(this)
        {
            labelBaseline = baseline;
        }
    }

    private final void initLabelGradients()
    {
        int fontHeight = ColorHelper.getFontHeight(1);
        int padding = (fontHeight * 33) / 100;
        if(padding < 5)
            padding = 5;
        rowHeight = fontHeight + padding;
        labelBarHeight = rowHeight + shadowTile.getHeight();
        int upperHeight = rowHeight >> 1;
        int lowerHeight = rowHeight - upperHeight;
        selectedColors = new int[rowHeight];
        normalColors = new int[rowHeight];
        ColorGradient.fillGradient(0xf0f7e5, 0xa7cd60, upperHeight, selectedColors);
        ColorGradient.fillGradient(0x82be42, 0xb9d532, lowerHeight, selectedColors, upperHeight);
        ColorGradient.fillGradient(0xffffff, 0xc2c3c7, upperHeight, normalColors);
        ColorGradient.fillGradient(0xb6b7bb, 0xffffff, lowerHeight, normalColors, upperHeight);
    }

    private final void initSoftKeyGradients()
    {
        openMenuText = Resources.getInstance().getString("gf", "open_menu");
        closeMenuText = Resources.getInstance().getString("gf", "close_menu");
        int fontHeight = ColorHelper.getFontHeight(1);
        int padding = (fontHeight * 33) / 100;
        if(padding < 5)
            padding = 5;
        softKeyBarHeight = fontHeight + padding;
        barHeight = softKeyBarHeight;
        int upperHeight = softKeyBarHeight / 3;
        int lowerHeight = softKeyBarHeight - upperHeight;
        barColors = new int[softKeyBarHeight];
        ColorGradient.fillGradient(0x787b7d, 0x35393d, upperHeight, barColors);
        ColorGradient.fillGradient(0x4090f, 0x102, lowerHeight, barColors, upperHeight);
    }

    private static final void loadImages()
    {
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
    private final int platformMode;
    private Graphics screenGraphics;
    private Graphics drawGraphics;
    private boolean drawLocked;
    private boolean shown;
    private int canvasWidth;
    private int canvasHeight;
    private int listTop;
    private int listHeight;
    private boolean mirrored;
    private int selectedIndex;
    private MenuScreen items[];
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
