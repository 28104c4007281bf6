package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Scrolls the owner's text back and forth when it is wider than the bar. It starts after a 2 s
 * delay and ticks every 125 ms, which at 5 px per tick is 40 px/s.
 */
final class AnimationThread extends Thread {

    private boolean running;
    private final PathChooser owner;

    private int offset;
    private int maxOffset;
    private int barWidth;
    private int step;

    public AnimationThread(PathChooser owner) {
        this.owner = owner;
        this.running = true;
        // Width of the text bar is the space right of the icon. The bar is drawn from 0 when
        // right-to-left.
        this.barWidth = (owner.getWidth() - PathChooser.getIconRight(owner));
        this.step = -5;
        this.maxOffset = PathChooser.getTextWidth(owner) + 10;
    }

    /**
     * Clears the flag and wakes a pending sleep. The resulting InterruptedException is swallowed
     * in run and ends the thread.
     */
    public final synchronized void interrupt() {
        this.running = false;
        super.interrupt();
    }

    private final synchronized boolean isRunning() {
        return this.running;
    }

    private final synchronized void advanceOffset() {
        this.offset += this.step;
    }

    private final synchronized int getOffset() {
        return this.offset;
    }

    // Thread implemented in order to show text animation if necessary
    public final void run() {
        try {
            // Wait the start of the dialog
            Thread.sleep(2000L);

            // Start running
            while (this.isRunning()) {
                // Ignore animation request if the current panel is not active
                if (this.owner.isShown() && this.owner.isActive() && !this.owner.isEnabled()) {
                    // Update step if necessary
                    if ((this.offset + this.maxOffset) < this.barWidth || (this.offset) > 0) {
                        // The sign flips once the text's end passes the bar's edge or the text
                        // moves right of its start. With barWidth 100 and maxOffset 150, offset
                        // runs 0, -5 … -55, then back up to 5, and so on.
                        this.step = -this.step;
                    }
                    this.advanceOffset();
                    Graphics g = this.owner.getGraphics();
                    this.owner.setClipTo(g);
                    g.setColor(0xFFFFFF);
                    // The bar is wiped in white before the text is redrawn at the new offset.
                    g.fillRect(this.owner.isRtl() ? 0 : PathChooser.getIconRight(owner), this.owner.getY(), this.barWidth, PathChooser.getBarHeight(owner));
                    // Show text with the current offset (may it be modified above)
                    PathChooser.paintTextFor(this.owner, g, this.offset);
                    this.owner.flush();
                    this.owner.repaintRegion(this.owner.isRtl() ? 0 : PathChooser.getIconRight(owner), this.owner.getY(), this.barWidth, PathChooser.getBarHeight(owner));
                }
                Thread.sleep(125L);
            }
        }
        catch (Exception ignore) {
        }
    }

    // Current text offset of the given animation thread
    static int offsetOf(AnimationThread thread) {
        return thread.getOffset();
    }

}
