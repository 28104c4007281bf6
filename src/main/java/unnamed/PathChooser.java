package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list that shows a path bar above its items. Items can be added to the list
 * with optional images. It renders a message in place of the items when
 * the list is empty.
 */
public class PathChooser extends SelectionList {

    /**
     * The wait animation image.
     */
    private static Image waitImage;

    /**
     * The box drawn behind the wait image.
     */
    private static Image boxImage;

    /**
     * The height of the path bar.
     */
    private int barHeight;

    /**
     * The spare space below the path bar.
     */
    private int padding;

    /**
     * The Y coordinate of {@link #icon}.
     */
    private int iconY;

    /**
     * The right edge of {@link #icon}.
     */
    private int iconRight;

    /**
     * The Y coordinate of the {@link #getTitle() path text} within {@link #barHeight}.
     */
    private int textY;

    /**
     * The icon that is displayed beside the path.
     */
    private Image icon;

    /**
     * The path that is displayed on the bar; access is synchronized on this object.
     */
    private FolderPath path;

    /**
     * The name shown in brackets before the path, or {@code null}.
     */
    private String currentName;

    /**
     * The animation thread that scrolls the text if the text is longer
     * than the width of the bar.
     */
    private AnimationThread scroller;

    /**
     * The width of the string returned by {@link #getTitle()}.
     */
    private int textWidth;

    /**
     * The text to be displayed in place of the items if the list is empty.
     */
    private String emptyMessage;

    /**
     * Constructs a new path chooser with the default folder icon.
     * @param parent a reference to {@link BaseCanvas}
     * @param rtl whether to use the right-to-left layout
     * @param path the path to display by default
     */
    public PathChooser(BaseCanvas parent, boolean rtl, FolderPath path) {
        this(parent, rtl, path, null);
    }

    /**
     * Constructs a new path chooser.
     * @param parent a reference to {@link BaseCanvas}
     * @param rtl whether to use the right-to-left layout
     * @param path the path to display by default
     * @param icon the path of the icon to display on the bar, or {@code null}
     * to use the default icon
     */
    public PathChooser(BaseCanvas parent, boolean rtl, FolderPath path, String icon) {
        super(parent, rtl, 14, 0);
        emptyMessage = Resources.getInstance().getString("gclf", "empty_message");
        // The path is copied, so later changes to the caller's object do not move this bar.
        this.path = new FolderPath(path);
        loadImages();
        // Any icon path other than null replaces the default root image.
        this.icon = MiscUtils.loadImage(icon == null ? "/media/root.png" : icon);
        // The bar is measured only after the icon has loaded, since its size drives the bar
        // height; the items are then indented past the bar and its padding.
        measureBar();
        setIndent(barHeight + padding);
    }

    /**
     * Sets the name shown in brackets before the path.
     * @param currentName the name to show
     */
    public final synchronized void setCurrent(String currentName) {
        // The scroller is stopped first because updateTitle only starts a new one when none is
        // running, and the new text may need a different width.
        stopScrolling();
        this.currentName = currentName;
        updateTitle();
    }

    /**
     * Clears the name shown before the path.
     */
    public final synchronized void clearCurrent() {
        stopScrolling();
        this.currentName = null;
        updateTitle();
    }

    /**
     * Return whether a name is shown before the path.
     * @return {@code true} or {@code false}
     */
    public final boolean hasCurrent() {
        return getCurrent() != null;
    }

    /**
     * Add a file to the list with the image from {@link #fileIcon(String, Object)}.
     * @param label the name to add
     * @param value the data to associate with the item
     */
    public final void addFile(String label, Object value) {
        addItem(label, fileIcon(label, value), value);
    }

    /**
     * Add a folder to the list with the image from {@link #folderIcon(String, Object)}.
     * @param label the name to add
     * @param value the data to associate with the item
     */
    public final void addFolder(String label, Object value) {
        addItem(label, folderIcon(label, value), value);
    }

    /**
     * Remove the first item whose associated data equals the specified object.
     * @param object the object to remove
     * @return {@code true} if an item was removed
     */
    public final boolean removeItem(Object object) {
        // A null object never matches, and only the first matching item is removed.
        if (object != null) {
            for (int i = 0; i < getItemCount(); i++) {
                if (object.equals(getValue(i))) {
                    removeItem(i);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the current path.
     * @return the displayed path
     */
    public final FolderPath getPath() {
        // The returned object is the same instance this chooser changes, so holders of it see
        // later moves.
        synchronized (path) {
            return path;
        }
    }

    /**
     * Returns whether this path is at the root.
     * @return {@code true} if the current path is the root
     */
    public final boolean isAtRoot() {
        synchronized (path) {
            return path.isRoot();
        }
    }

    /**
     * Update the path to the specified subfolder.
     * @param folderName the name of the folder to add to the current path
     */
    public final void enterDirectory(String folderName) {
        stopScrolling();
        synchronized (path) {
            path.appendPath(folderName);
        }
        updateTitle();
    }

    /**
     * Reset the path to the root location.
     */
    public final void reset() { 
        stopScrolling();
        synchronized (path) {
            path.setPath(null);
        }
        updateTitle();
    }

    /**
     * Move one level up in the path.
     * @return {@code true} if the movement was successful
     */
    public final boolean moveUp() {
        stopScrolling();
        try {
            synchronized (path) {
                // The title is refreshed in finally, whether or not a level could be removed.
                return path.removeLast();
            }
        } finally {
            updateTitle();
        }
    }

    @Override
    public void onSizeChanged(boolean w, boolean h) {
        super.onSizeChanged(w, h);

        // re-measure the path text
        if (w) {
            // Only a width change can alter whether the text fits, so a height change leaves the
            // scroller running.
            stopScrolling();
            updateTitle();
        }
    }

    @Override
    public void setLanguage(String language) {
        super.setLanguage(language);

        // reload the localized empty message
        String emptyMessage = Resources.getInstance().getString("gclf", "empty_message");
        synchronized (this) {
            this.emptyMessage = emptyMessage;
        }
    }

    @Override
    protected final void layout() {
        // Painting order matters: the bar and the empty message come first, and the wait animation
        // is drawn last so it lies on top.
        super.layout();

        // paint the path bar
        paintBar();

        // paint the empty message if there are no items
        if (getItemCount() <= 0) {
            paintEmpty();
        }

        // overlay the wait animation
        if (isEnabled()) {
            paintWait(false);
        }
    }

    /**
     * Paints the wait animation centered in the list area.
     * @param repaint whether to request a repaint of the painted region
     */
    protected final void paintWait(boolean repaint) {
        Graphics g = getGraphics();
        setClipTo(g);
        // The box is drawn before the wait image so it sits behind it; both are centred in the
        // list area.
        g.drawImage(boxImage, getWidth() >>> 1, getY() + (getHeight() >>> 1), Graphics.HCENTER | Graphics.VCENTER);
        g.drawImage(waitImage, getWidth() >>> 1, getY() + (getHeight() >>> 1), Graphics.HCENTER | Graphics.VCENTER);
        flush();

        if (repaint) {
            int width = boxImage.getWidth();
            int height = boxImage.getHeight();
            // The shift binds looser than the subtraction, so this is (width - box) / 2; a 240
            // pixel list and a 40 pixel box give x = 100.
            repaintRegion(getWidth() - width >>> 1, getY() + (getHeight() - height >>> 1), width, height);
        }
    }

    /**
     * Replace the displayed path with the specified one.
     * @param path the path to use; {@code null} is ignored
     */
    protected final void setPathState(FolderPath path) {
        if (path != null) {
            stopScrolling();
            synchronized (this.path) {
                // Only the path segments are copied, so this chooser keeps its own path object and
                // getPath holders follow the change.
                this.path.setPath(path.getPath());
            }
            updateTitle();
        }
    }

    /**
     * Return the image for an item added with {@link #addFile(String, Object)}.
     * @param label the name of the item to return the icon for
     * @param value the data associated with the item
     * @return {@link MediaTypes#iconForFile(String)} by default
     */
    protected Image fileIcon(String label, Object value) {
        return MediaTypes.iconForFile(label);
    }

    /**
     * Return the image for an item added with {@link #addFolder(String, Object)}.
     * @param label the name of the item to return the icon for
     * @param value the data associated with the item
     * @return {@link MediaTypes#iconForPath(String)} by default
     */
    protected Image folderIcon(String label, Object value) {
        return MediaTypes.iconForPath(label);
    }

    /**
     * Return {@link #currentName} synchronized.
     */
    private final synchronized String getCurrent() {
        return currentName;
    }

    /**
     * Return the text that is rendered on the path bar.
     * @return the localized name, the bracketed name with the path, or the path
     */
    private final String getTitle() {
        String current = getCurrent();
        if (current != null) {
            // A localized string for the name replaces the whole title; otherwise the title reads
            // "[name]", the separator, and then the path.
            String pathTitle = Resources.getInstance().getString("common", current);
            if (pathTitle != null) {
                return pathTitle;
            }
            String nativePath;
            synchronized (path) {
                nativePath = this.path.toNativePath();
            }
            return new StringBuffer().append("[").append(current).append("]")
                                     .append(FolderPath.separator).append(nativePath != null ? nativePath : "").toString();
        }
        String nativePath;
        synchronized (path) {
            nativePath = this.path.toNativePath();
        }
        // A null native path stands for the root, which is shown under its localized name.
        return nativePath != null ? nativePath : Resources.getInstance().getString("common", "root");
    }

    /**
     * Paints the message shown when the list is empty.
     */
    private final void paintEmpty() {
        Graphics g = getGraphics();
        setClipTo(g);
        g.setColor(0x888888);
        ColorHelper.applyFont(g, 0);
        String string;
        synchronized (this) {
            string = emptyMessage;
        }

        // avoid drawing over the path bar
        int y;
        // The baseline is taken within the area below the indent so the message never covers the
        // path bar.
        y = ColorHelper.getTextBaseline(0, getY() + getIndent(), getHeight() - getIndent());
        g.drawString(string, getWidth() >>> 1, y, Graphics.HCENTER | Graphics.TOP);
        flush();
    }

    /**
     * Paint the path bar: a white background with a dotted separator line
     * along the bottom, the icon and the path text.
     */
    private final void paintBar() {
        Graphics g = getGraphics();
        setClipTo(g);
        g.setColor(0xffffff);
        // The background covers the whole indent, which is the bar plus the padding below it.
        g.fillRect(getX(), getY(), getWidth(), getIndent());

        // draw the separator
        int y = getY() + barHeight;
        g.setStrokeStyle(Graphics.DOTTED);
        g.setColor(0x666666);
        // The separator runs along the bottom edge of the bar, inside the padding area.
        g.drawLine(0, y, getWidth() - 1, y);
        g.setStrokeStyle(Graphics.SOLID);

        // draw the icon
        if (isRtl()) {
            g.drawImage(icon, getWidth() - 3, getY() + iconY, Graphics.RIGHT | Graphics.TOP);
        } else {
            g.drawImage(icon, 3, getY() + iconY, Graphics.LEFT | Graphics.TOP);
        }

        // now draw the text of the path itself
        paintText(g, getScrollOffset());
        flush();
    }

    /**
     * Draw the path string in the specified graphics context, shifted by the given offset.
     */
    private final void paintText(Graphics g, int offset) {
        g.setColor(0x4040ff);
        ColorHelper.applyFont(g, 0);
        if (isRtl()) {
            // The clip excludes the icon area, so text scrolled by the offset can never paint over
            // the icon.
            g.setClip(0, getY(), getWidth() - iconRight, barHeight);
            g.drawString(getTitle(), getWidth() - (iconRight + offset), getY() + textY, Graphics.TOP | Graphics.RIGHT);
        } else {
            g.setClip(iconRight, getY(), getWidth() - iconRight, barHeight);
            g.drawString(getTitle(), iconRight + offset, getY() + textY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Load the shared images the first time they are needed.
     */
    private static final void loadImages() {
        if (waitImage == null) {
            waitImage = MiscUtils.loadImage("/media/wait.png");
        }
        if (boxImage == null) {
            boxImage = MiscUtils.loadImage("/media/box.png");
        }
    }

    /**
     * Calculate the metrics of the elements on the path bar.
     */
    private final void measureBar() {
        // the bar is as high as the taller of the font and the icon
        int iconHeight = icon.getHeight();
        int h = Math.max(ColorHelper.getFontHeight(0), iconHeight);
        // The shift binds looser than the subtraction, so this is (h - iconHeight) / 2; with h 16
        // and a 12 pixel icon the icon sits at y = 2.
        iconY = h - iconHeight >> 1;
        textY = ColorHelper.getTextBaseline(0, 0, h);
        barHeight = h;
        // A 3 pixel margin, the icon and a 2 pixel gap; a 16 pixel icon puts the text start at 21.
        iconRight = 3 + icon.getWidth() + 2;
        padding = 2;
    }

    /**
     * Return the current scroll offset of the path text.
     */
    private final synchronized int getScrollOffset() {
        return scroller != null ? AnimationThread.offsetOf(scroller) : 0;
    }

    /**
     * Measure the path text and start scrolling it if it doesn't fit the bar.
     */
    private final synchronized void updateTitle() {
        textWidth = ColorHelper.stringWidth(0, getTitle());
        // A scroller starts only when the text is wider than the space after the icon, and a
        // running one is never replaced.
        if (scroller == null && textWidth > getWidth() - iconRight) {
            scroller = new AnimationThread(this);
            scroller.start();
        }
    }

    /**
     * Stop the scrolling of the path text.
     */
    private final synchronized void stopScrolling() {
        if (scroller != null) {
            // The reference is dropped after the interrupt so the next updateTitle may start a
            // fresh scroller.
            scroller.interrupt();
            scroller = null;
        }
    }

    /**
     * Package-level accessors for private metrics and painting, taking the chooser as an argument.
     */
    static int getIconRight(PathChooser x) {
        return x.iconRight;
    }

    static int getTextWidth(PathChooser x) {
        return x.textWidth;
    }

    static int getBarHeight(PathChooser x) {
        return x.barHeight;
    }

    static void paintTextFor(PathChooser x, Graphics g, int offset) {
        x.paintText(g, offset);
    }

}
