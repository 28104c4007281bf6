package unnamed;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Graphics;

/**
 * The page shown while the OBEX service of a device is found and connected: here the File Transfer service, whose
 * root the remote browser then shows in place of the device list. An infrared port is opened as a serial port and
 * switched to OBEX. SendFileTask does the same for Object Push.
 */
public class FtpLoadTask extends MenuScreen implements Runnable, DiscoveryListener {
    /** The address InfraredPorts gives the infrared ports. */
    private static final String INFRARED = "010203040506";

    /**
     * 16-bit Bluetooth service class UUID searched for; the public constructor passes 0x1106, OBEX
     * File Transfer.
     */
    private final int serviceClass;
    /**
     * OBEX target header handed to Session; it picks the service spoken to once connected.
     */
    private final byte[] target;
    private BluetoothDeviceInfo device;
    private TextLayout text;
    private String url;
    private boolean searching;

    public FtpLoadTask(BaseCanvas host) {
        this(host, 0x1106, Session.FTP_TARGET);
    }

    FtpLoadTask(BaseCanvas host, int serviceClass, byte[] target) {
        super(host);
        this.serviceClass = serviceClass;
        this.target = target;
    }

    /** Connects to the device in a thread of its own. */
    public final void startSearch(BluetoothDeviceInfo device) {
        this.device = device;
        // layout reads text on the paint thread, so it is set under the same lock.
        synchronized (this) {
            // Wrapped to 96% of the page width, e.g. 240 px gives 230 px lines.
            this.text = TextLayout.parse(MiscUtils.fillPlaceholder(Resources.getInstance().getString("gcld",
                    "connect_message"), device.toString()), this.getWidth() * 96 / 100);
        }
        // Painted before the thread starts so the message shows during the blocking search.
        this.paint(true);
        new Thread(this).start();
    }

    public final void run() {
        StreamConnector connection = null;
        try {
            // Infrared entries from InfraredPorts carry the INFRARED address and their port name
            // as name.
            if (this.device.equals(INFRARED)) {
                connection = StreamConnector.open("comm:" + this.device.getName(), true, true, true);
                ObexModeSwitcher.switchToObex(connection);
            } else {
                String address = this.findService();
                if (address.startsWith("btgoep")) {
                    address = "btspp" + address.substring(6);
                }
                connection = StreamConnector.open(address, true, true, true);
            }
            this.onConnected(new Session(connection, this.target));
        } catch (Exception e) {
            // The connection is closed on any failure, whether or not it was opened.
            MiscUtils.closeConnection(connection);
            this.addChild(new TextPanel(this.getHost(), MiscUtils.describeException(e), MiscUtils.fillPlaceholder(
                    Resources.getInstance().getString("gcld", "connect_error"), this.device.toString())
                    + e.getMessage(), 80, 60, 1, 4));
            this.restorePage();
        } catch (OutOfMemoryError e) {
            MiscUtils.closeConnection(connection);
            MainMenuScreen.showOutOfMemoryError(e, this.device.toString());
            this.restorePage();
        }
    }

    /** Shows the root of the device in the remote browser. */
    protected void onConnected(Session session) {
        // The remote browser from the registry must be a BrowserScreen.
        BrowserScreen browser = (BrowserScreen) ServiceRegistry.getRemoteBrowser();
        browser.openSession(session, session.getListing());
        // The browser replaces this page in the same last slot.
        this.getHost().setItem(this.getHost().getItemCount() - 1, browser);
    }

    /** Puts the page this one stood for back. */
    protected void restorePage() {
        // After a failure the device list goes back into the last slot.
        this.getHost().setItem(this.getHost().getItemCount() - 1, ServiceRegistry.getDeviceList());
    }

    protected final void layout() {
        TextLayout layout;
        synchronized (this) {
            layout = this.text;
        }
        Graphics g = this.getGraphics();
        this.setClipTo(g);
        g.setColor(0xFFFFFF);
        g.fillRect(this.getX(), this.getY(), this.getWidth(), this.getHeight());
        if (layout != null) {
            // Centred: x at half the width, y at (height - text height) / 2, e.g. 300 high with 60
            // of text gives y + 120.
            layout.paint(g, this.getX() + (this.getWidth() >> 1), this.getY()
                    + ((this.getHeight() - layout.getHeight()) >> 1), 0, 1, this.isRtl());
        }
        this.flush();
    }

    /** The connection URL of the service on the device. */
    private final String findService() throws Exception {
        // searchServices is called inside the lock and the callbacks are synchronized, so none can
        // run until wait releases the monitor, and no notify is missed. The loop also covers
        // spurious wakeups.
        synchronized (this) {
            this.url = null;
            this.searching = true;
            LocalDevice.getLocalDevice().getDiscoveryAgent().searchServices(null,
                    new UUID[] { new UUID(this.serviceClass) }, this.device, this);
            while (this.searching) {
                this.wait();
            }
            if (this.url == null) {
                throw new Exception(Resources.getInstance().getString("gcld", "no_service"));
            }
            return this.url;
        }
    }

    public final synchronized void servicesDiscovered(int transaction, ServiceRecord[] records) {
        // Only the first record of the first non-empty batch is kept; later records are ignored.
        if (this.url == null && records.length > 0) {
            this.url = records[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        }
    }

    /**
     * Called for every end of search, including error and no match; url then stays null and
     * findService throws.
     */
    public final synchronized void serviceSearchCompleted(int transaction, int response) {
        this.searching = false;
        this.notifyAll();
    }

    /**
     * Only service search is used; device inquiry callbacks have nothing to do.
     */
    public final void deviceDiscovered(RemoteDevice remote, DeviceClass deviceClass) {
    }

    public final void inquiryCompleted(int type) {
    }
}
