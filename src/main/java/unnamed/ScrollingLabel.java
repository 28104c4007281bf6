/*
 * Background thread that scrolls one row's label of a SelectionList back and forth and repaints
 * only that row. After a one-second pause it moves the text three pixels every 100 ms while the
 * list is shown, active and not enabled, redrawing the row's gradient, text and border on the
 * list's graphics. The list reads the current shift through getOffsetFor, and interrupt ends the
 * loop, after which the shift goes back to zero.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class ScrollingLabel extends Thread {

    private boolean running;
    private int index, width, x, textWidth, offset, direction;
    private String text;
    private final SelectionList owner;

    public ScrollingLabel(SelectionList owner, int index, int targetWidth, int x, int textWidth) {
        this.owner = owner;
        running = true;
        this.index = index;
        width = targetWidth + 10; // margin
        this.x = x;
        this.textWidth = textWidth;
        direction = -3;
        text = owner.getLabel(index);
    }

    public final synchronized int getOffsetFor(int index) {
        return index == this.index ? offset : 0;
    }

    /**
     * Clearing running before interrupting lets a thread that is between sleeps stop at the next
     * loop check.
     */
    public final synchronized void interrupt() {
        running = false;
        super.interrupt();
    }

    public final synchronized boolean isRunning() {
        return running;
    }

    private final synchronized void advance() {
        offset += direction;
    }

    public final void run() {
        try {
            Thread.sleep(1000);

            while (isRunning()) {
                if (owner.isShown() && owner.isActive() && !owner.isEnabled()) {
                    // Reverses at either end: with width 110 and textWidth 60, offset falls from 0
                    // in steps of 3 until -51, where -51 + 110 < 60, then climbs back until it
                    // passes 0.
                    if (offset > 0 || offset + width < textWidth) direction = -direction;
                    advance();

                    // This local offset is the row's top on screen, found from the row's position
                    // below the first visible row; this.offset stays the scroll shift.
                    int offset = SelectionList.rowTopOf(owner, index - SelectionList.topIndexOf(owner));
                    Graphics g = owner.getGraphics();
                    g.setClip(x, offset, textWidth, SelectionList.rowHeightOf(owner));

                    boolean isSelected = owner.isSelected(index);
                    int[] color = isSelected ? SelectionList.selectedGradientOf(owner) : SelectionList.unselectedGradientOf(owner);
                    for (int i = 0, y = offset + 1, right = x + textWidth - 1; i < SelectionList.gradientStepsOf(owner); i++, y++) {
                        g.setColor(color[i]);
                        g.drawLine(x, y, right, y);
                    }

                    if (text != null) {
                        g.setColor(isSelected ? 0x000000 : 0x000000);
                        ColorHelper.setColor(g, 0);
                        if (owner.isRtl())
                            g.drawString(text, x + textWidth - this.offset, offset + SelectionList.textOffsetOf(owner), Graphics.TOP | Graphics.RIGHT);
                        else
                            g.drawString(text, x + this.offset, offset + SelectionList.textOffsetOf(owner), Graphics.TOP | Graphics.LEFT);
                    }

                    g.setColor(0x0099DEFD);
                    g.drawRoundRect(SelectionList.innerPadOf(owner), offset, owner.getWidth() - 4 - 1, SelectionList.rowHeightOf(owner) - 1, 6, 6);

                    owner.flush();
                    owner.repaintRegion(x, offset, textWidth, SelectionList.rowHeightOf(owner));
                }

                Thread.sleep(100);
            }
        } catch (Exception e) {
            // Interrupted, stop scrolling
        } finally {
            offset = 0;
        }
    }

}
