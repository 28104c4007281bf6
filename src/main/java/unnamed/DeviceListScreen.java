/*
 * Keeps a selectable list of devices: remembered ones from the store when remembering is on, then
 * the infrared ports, then whatever a running inquiry reports. startSearch starts the Discovery
 * listener, empties the list and store, puts the infrared ports back, swaps the soft key to Stop
 * and starts a SearchIconThread. That thread animates the corner icon through the static accessors
 * below. Discovery.deviceDiscovered appends each device to both the list and the store, and
 * inquiryCompleted clears the running state and swaps the soft key back to Search. Choosing a
 * device by fire, tap or menu stops any search before onDeviceSelected runs. The option menu is
 * built lazily on first request.
 */
package unnamed;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.lcdui.Graphics;

/**
 * A list of Bluetooth devices to choose one from: what a search (inquiry) finds, with a turning search icon while
 * it runs, and the infrared ports. The File Transfer page remembers the devices of its last search in the RMS
 * (DeviceStore); the Object Push chooser searches at once. Subclasses say what a chosen device is for.
 */
public abstract class DeviceListScreen extends SelectionList implements ActionHandler {
    /**
     * Ids given to the OptionItems; the items hand them back to onAction as its id.
     */
    private static final int SEARCH = 1, STOP = 2, SELECT = 3, DETAILS = 4, REMOVE = 5;

    /** The remembered devices, or null. */
    private final DeviceStore store;
    /**
     * Counts as running while its agent is non-null, that is from a started inquiry until
     * inquiryCompleted.
     */
    private final Discovery discovery = new Discovery();
    /**
     * Guarded by this screen's lock; SearchIconThread may replace it through setInquiryThread.
     */
    private SearchIconThread inquiryThread;
    /**
     * Index 0..7 of the highlighted arc of the search icon.
     */
    private int frame;
    /**
     * Null until getMenu first builds it; setLanguage relies on that to skip relabelling.
     */
    private MenuList menu;
    private OptionItem searchItem, stopItem, selectItem, detailsItem, removeItem;

    /**
     * @param searchNow start a search at once
     * @param remember keep the devices of the last search in the RMS
     * @param headerHeight the room above the list
     */
    public DeviceListScreen(BaseCanvas host, boolean searchNow, boolean remember, int headerHeight) {
        super(host, false, 0, headerHeight);
        // With a null store, found devices are not remembered and the menu has no Remove item.
        this.store = remember ? new DeviceStore() : null;
        if (this.store != null) {
            this.addAll(this.store);
        }
        this.addAll(new InfraredPorts());
        if (searchNow) {
            // startSearch resets the store and clears the list, so with both flags set the
            // remembered devices loaded above are replaced by the new search.
            this.startSearch();
        }
    }

    public final void onAction(int id, int type, Object data) {
        // The focused row's value, read before the switch; DETAILS, REMOVE and select all tolerate
        // null.
        BluetoothDeviceInfo device = (BluetoothDeviceInfo) this.getValue(this.getFocusIndex());
        switch (id) {
        case SEARCH:
            this.startSearch();
            break;
        case STOP:
            this.stopSearch();
            // The soft key returns to Search only when the stack reports the cancelled inquiry
            // through inquiryCompleted.
            this.onStopSearch();
            break;
        case SELECT:
            this.select(device);
            break;
        case DETAILS:
            if (device != null) {
                this.addChild(new DeviceInfoForm(device, this.getHost()));
            }
            break;
        case REMOVE:
            if (device != null && this.store != null) {
                // Finds the stored entry equal to the focused device; the row is removed only if
                // the store removal succeeds, and only the first match is handled.
                for (int i = 0; i < this.store.size(); i++) {
                    if (this.store.get(i).equals(device) && this.store.remove(i)) {
                        this.removeItem(this.getFocusIndex());
                        this.repaint();
                        break;
                    }
                }
            }
            break;
        }
    }

    public boolean handleKeyEvent(KeyInfo key, int type) {
        // The base list handles its keys first; fire selects only when there is at least one row.
        if (super.handleKeyEvent(key, type)) {
            return true;
        }
        if (key.isFire() && this.getItemCount() > 0) {
            this.select((BluetoothDeviceInfo) this.getValue(this.getFocusIndex()));
            return true;
        }
        return false;
    }

    public void setLanguage(String language) {
        if (this.menu != null) {
            // setLabels writes into the option items getMenu creates, so it must not run before
            // the menu exists.
            this.setLabels();
        }
        super.setLanguage(language);
    }

    /** A chosen device. */
    protected abstract void onDeviceSelected(BluetoothDeviceInfo device);

    /** Stop was chosen; the search, if any, has ended. */
    protected void onStopSearch() {
    }

    protected void layout() {
        super.layout();
        // Redraws the icon after a relayout without resetting its frame, so the animation carries
        // on.
        if (this.discovery.isRunning()) {
            this.paintSearchIcon(false);
        }
    }

    /** A double tap on a row. */
    protected final void onFocusChanged(int index) {
        // Selecting also stops any running search, through select.
        this.select((BluetoothDeviceInfo) this.getValue(index));
    }

    /**
     * Synchronized so two threads cannot build two menus. The Remove item is added only when
     * devices are remembered, and the host is told once, after relayout.
     */
    protected final synchronized MenuList getMenu() {
        if (this.menu == null) {
            this.menu = new MenuList(this);
            this.searchItem = new OptionItem("", SEARCH, this);
            this.stopItem = new OptionItem("", STOP, this);
            this.selectItem = new OptionItem("", SELECT, this);
            this.detailsItem = new OptionItem("", DETAILS, this);
            this.removeItem = new OptionItem("", REMOVE, this);
            // setLabels ends in setHeader, which calls getMenu again; this.menu is already set and
            // the lock is reentrant, so that call just returns the menu.
            this.setLabels();
            this.menu.addItem(this.selectItem);
            this.menu.addItem(this.searchItem);
            this.menu.addItem(this.stopItem);
            this.menu.addItem(null);
            this.menu.addItem(this.detailsItem);
            if (this.store != null) {
                this.menu.addItem(this.removeItem);
            }
            this.menu.relayout();
            this.getHost().onMenuCreated(this.menu);
        }
        return this.menu;
    }

    private final void setLabels() {
        this.searchItem.setText(Resources.getInstance().getString("gcld", "menu_search"));
        this.stopItem.setText(Resources.getInstance().getString("gcld", "menu_stop"));
        this.selectItem.setText(Resources.getInstance().getString("gcld", "menu_select"));
        this.detailsItem.setText(Resources.getInstance().getString("gcld", "menu_details"));
        this.removeItem.setText(Resources.getInstance().getString("gcld", "menu_remove"));
        this.setHeader();
    }

    /** Soft key 2 searches, or stops a search. */
    private final void setHeader() {
        MenuList list = this.getMenu();
        // Picks the item from the inquiry state: Stop while it runs, Search otherwise. It runs
        // again when a search starts and when it completes.
        OptionItem item = this.discovery.isRunning() ? this.stopItem : this.searchItem;
        list.setHeader(item.toString(), item);
    }

    private final void addAll(BaseStore devices) {
        for (int i = 0; i < devices.size(); i++) {
            // Each element's text becomes the row label and the element itself the row value that
            // getValue returns.
            this.addItem(devices.get(i).toString(), null, devices.get(i));
        }
    }

    private final void select(BluetoothDeviceInfo device) {
        if (device != null) {
            // Stopping first keeps the inquiry from adding rows after the device has been handed
            // on.
            this.stopSearch();
            this.onDeviceSelected(device);
        }
    }

    /** Starts an inquiry; the list then holds what it finds (a device found at once waits until it is emptied). */
    private final synchronized void startSearch() {
        // A second request while an inquiry runs is ignored, so only one icon thread is started
        // per search.
        if (this.discovery.isRunning()) {
            return;
        }
        try {
            this.discovery.start();
        } catch (Exception e) {
            // If the inquiry cannot start, an error panel is shown and the list and store are left
            // as they were.
            this.addChild(new TextPanel(this.getHost(), MiscUtils.describeException(e),
                    Resources.getInstance().getString("gcld", "search_error") + e.getMessage(), 80, 60, 1, 4));
            return;
        }
        if (this.store != null) {
            // The reset and clearing happen only after the inquiry has started. The infrared ports
            // are put back because the inquiry does not report them.
            this.store.reset();
        }
        this.clear();
        this.addAll(new InfraredPorts());
        this.setHeader();
        this.refreshSoftKeys(true);
        this.repaint();
        // Because deviceDiscovered locks this screen, a device reported during the clearing above
        // waits until this synchronized method returns.
        synchronized (this) {
            this.inquiryThread = new SearchIconThread(this);
            this.inquiryThread.start();
        }
    }

    private final void stopSearch() {
        // Cancels the inquiry and interrupts the icon thread; the agent stays set until
        // inquiryCompleted arrives.
        this.discovery.stop();
        synchronized (this) {
            if (this.inquiryThread != null) {
                this.inquiryThread.interrupt();
            }
        }
    }

    private final void repaint() {
        // Painting happens only while the screen is shown and active; otherwise the change appears
        // at the next full paint.
        if (this.isShown() && this.isActive()) {
            this.paint(true);
        }
    }

    /** The place of the search icon: the bottom right corner of the list. */
    private final int iconSize() {
        // Side of the square icon box: the font height plus 6, so a 16-pixel font gives 22 pixels.
        return ColorHelper.getFontHeight(0) + 6;
    }

    private final void paintSearchIcon(boolean first) {
        if (first) {
            this.frame = 0;
        }
        int s = this.iconSize();
        // The box sits 3 pixels in from the list's right and bottom edges; repaintBoxOf repeats
        // this arithmetic and must stay in step with it.
        int x = this.getX() + this.getWidth() - s - 3;
        int y = this.getY() + this.getHeight() - s - 3;
        Graphics g = this.getGraphics();
        this.setClipTo(g);
        g.setColor(0xFFFFFF);
        g.fillRoundRect(x, y, s, s, 6, 6);
        g.setColor(0x99DEFD);
        g.drawRoundRect(x, y, s - 1, s - 1, 6, 6);
        // Eight 30-degree arcs, one every 45 degrees going clockwise from 12 o'clock: arc 0 spans
        // 90 to 60 degrees and arc 2 spans 0 to -30. Arc number frame is blue and the rest are
        // gray.
        for (int i = 0; i < 8; i++) {
            g.setColor(i == this.frame ? 0x4040FF : 0xBBBBBB);
            g.fillArc(x + 3, y + 3, s - 6, s - 6, 90 - i * 45, -30);
        }
        // Pushes the drawing straight to the screen instead of waiting for a full repaint.
        this.flush();
    }

    // for SearchIconThread, which turns the search icon
    final boolean isDisplayed() {
        // Asks whether the host canvas is on screen at all; isSearchIconVisible also needs this
        // screen shown and active.
        return this.getHost().isCanvasShown();
    }

    final boolean isSearchIconVisible() {
        return this.isShown() && this.isActive();
    }

    final void repaintScreen() {
        this.repaintSelf();
    }

    static Discovery getDiscovery(DeviceListScreen list) {
        return list.discovery;
    }

    static void paintSearchIconFor(DeviceListScreen list, boolean first) {
        list.paintSearchIcon(first);
    }

    static void advanceFrameOf(DeviceListScreen list) {
        // Wraps after the last arc: 7 becomes 0.
        list.frame = (list.frame + 1) % 8;
    }

    static void repaintBoxOf(DeviceListScreen list) {
        int s = list.iconSize();
        // Asks for just the icon box to be redrawn, using the same position as paintSearchIcon.
        list.repaintRegion(list.getX() + list.getWidth() - s - 3, list.getY() + list.getHeight() - s - 3, s, s);
    }

    static void setInquiryThread(DeviceListScreen list, SearchIconThread thread) {
        synchronized (list) {
            // Uses the same monitor as startSearch and stopSearch, so an interrupt never targets a
            // thread that is half replaced.
            list.inquiryThread = thread;
        }
    }

    /** The inquiry: each device found joins the list (and the store). */
    final class Discovery implements DiscoveryListener {
        private DiscoveryAgent agent;

        final synchronized boolean isRunning() {
            return this.agent != null;
        }

        final synchronized void start() throws Exception {
            // The agent is kept only if startInquiry accepts this listener; a refusal becomes an
            // exception that startSearch reports.
            DiscoveryAgent a = LocalDevice.getLocalDevice().getDiscoveryAgent();
            if (!a.startInquiry(DiscoveryAgent.GIAC, this)) {
                throw new Exception("The search did not start.");
            }
            this.agent = a;
        }

        final void stop() {
            DiscoveryAgent a;
            synchronized (this) {
                // Only the read is locked; cancelInquiry runs outside the lock so the
                // inquiryCompleted callback can take it.
                a = this.agent;
            }
            if (a != null) {
                a.cancelInquiry(this);
            }
        }

        public void deviceDiscovered(RemoteDevice remote, DeviceClass deviceClass) {
            String name = null;
            try {
                // With false the stack may answer from its cache; if the lookup fails, name stays
                // null and the device is still listed.
                name = remote.getFriendlyName(false);
            } catch (Exception e) {
            }
            BluetoothDeviceInfo device = new BluetoothDeviceInfo(remote.getBluetoothAddress(), name, deviceClass);
            // Locks the screen so this addition cannot interleave with the clearing in
            // startSearch; the store and the row change together.
            synchronized (DeviceListScreen.this) {
                if (store != null) {
                    store.add(device);
                }
                addItem(device.toString(), null, device);
            }
            repaint();
        }

        public void inquiryCompleted(int type) {
            synchronized (this) {
                // Cleared before setHeader so that it picks the Search item again.
                this.agent = null;
            }
            setHeader();
            refreshSoftKeys(true);
            repaint();
        }

        public void servicesDiscovered(int transaction, ServiceRecord[] records) {
        }

        public void serviceSearchCompleted(int transaction, int response) {
        }
    }
}
