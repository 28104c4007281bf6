package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A progress panel of a job that runs in a worker thread: PollThread asks it every half second for
 * the position of the running step and moves the bar there.
 */
public abstract class PollTarget extends ProgressBar {

    public PollTarget(BaseCanvas host, String title, int x, int y, int buttons, String[] captions, Image icon) {
        super(host, title, x, y, buttons, captions, icon);
    }

    /** The position of the running step, -1 while there is none. */
    protected abstract int getProgress();

    /**
     * The hook PollThread calls every half second; -1 means no step is running, and the bar is
     * then left as it is.
     */
    static int progressOf(PollTarget target) {
        return target.getProgress();
    }

    final void showProgress(int progress) {
        setValue(progress);
    }

    final void refresh(boolean full, boolean areaOnly) {
        paint(full, areaOnly);
    }
}
