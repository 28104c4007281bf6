/*
 * Finds nearby Bluetooth devices, looks up one service on a chosen device and exchanges
 * length-prefixed packets with it over a stream connection. Calls go in order: discoverDevices,
 * selectDevice with a position in the returned names, searchService, connect, then sendPacket and
 * readResponse, and finally close. Both searches start asynchronously and block the caller on this
 * object's monitor until the matching listener callback stores a code in status and calls notify.
 * The address field carries state between the steps.
 */
package Manager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class BluetoothClient implements DiscoveryListener {
    /**
     * Holds the raw device address set by selectDevice, which servicesDiscovered replaces with the
     * URL that connect opens.
     */
    protected String address;
    protected long bytesReceived = 0;
    protected long bytesSent = 0;
    /**
     * Parallel lists filled by deviceDiscovered: the name at index i belongs to the address at
     * index i, so a name's position selects its address.
     */
    private Vector deviceAddresses;
    private Vector deviceNames;
    private DiscoveryAgent agent;
    // -1 marks an inquiry cancelled by the user
    private int status = INQUIRY_COMPLETED;
    private StreamConnection streamConnection;
    private InputStream inputStream;
    private OutputStream outputStream;

    /**
     * Opens both streams on the URL left in address by searchService; any exception becomes a
     * false result.
     */
    protected final boolean connect() {
        try {
            streamConnection = (StreamConnection) Connector.open(address);
            inputStream = streamConnection.openInputStream();
            outputStream = streamConnection.openOutputStream();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    protected final void close() {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            if (streamConnection != null) {
                streamConnection.close();
            }
        } catch (IOException ex) {
        }
        inputStream = null;
        outputStream = null;
        streamConnection = null;
    }

    // Packet layout: 1 byte type, 2 bytes big-endian total length (header included), payload
    protected final byte[] readResponse() {
        byte[] data = null;
        int read = 0;
        byte[] buffer = null;
        int length = 0;
        int pos = 0;

        try {
            buffer = new byte[3];
            // read may return fewer bytes than asked, so the loop repeats until all three header
            // bytes arrive; end of stream gives the one-byte {0} result.
            while (pos < 3) {
                read = inputStream.read(buffer, pos, 3 - pos);
                pos += read;
                if (read == -1) {
                    return new byte[]{0};
                }
            }
            // Bytes 1 and 2 form an unsigned big-endian length, e.g. 0x01 0x04 gives 260, so 257
            // more bytes follow the header, which stays at the front of the returned array.
            length = ((buffer[1] & 0xFF) << 8) + (buffer[2] & 0xFF);
            if (length < 3) {
                return new byte[]{0};
            }
            data = new byte[length];
            System.arraycopy(buffer, 0, data, 0, 3);
            pos = 3;
            while (pos < length) {
                read = inputStream.read(data, pos, length - pos);
                pos += read;
                if (read == -1) {
                    return new byte[]{0};
                }
            }
            bytesReceived += length;

            return data;
        } catch (IOException ex) {
            throw throwUnchecked(ex);
        }
    }

    protected final void sendPacket(int type, byte[] data) {
        byte[] content = null;
        int dataLength = 0;
        
        try
        {
            // The length field counts the three header bytes too, e.g. a 2-byte payload gives 5,
            // written as 0x00 0x05; the total must fit in 16 bits because only two bytes are
            // written.
            dataLength = 3 + data.length;
            content = new byte[dataLength];
            content[0] = (byte) type;
            content[1] = (byte) (dataLength >> 8);
            content[2] = (byte) dataLength;
            System.arraycopy(data, 0, content, 3, dataLength - 3);
            bytesSent += dataLength;

            outputStream.write(content, 0, dataLength);
            outputStream.flush();
        } catch (IOException ex) {
            throw throwUnchecked(ex);
        }
    }

    protected final void cancelDiscovery() {
        // Set before cancelling so inquiryCompleted keeps -1 instead of its own code, and
        // discoverDevices returns null.
        status = -1;
        agent.cancelInquiry(this);
    }

    protected final void selectDevice(int deviceIndex) {
        address = (String) deviceAddresses.elementAt(deviceIndex);
    }

    protected final Enumeration discoverDevices() {
        deviceAddresses = new Vector();
        deviceNames = new Vector();
        status = INQUIRY_COMPLETED;

        try {
            agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
            synchronized (this) { // the search may end before wait(): its notify waits for the lock
                agent.startInquiry(DiscoveryAgent.GIAC, this);
                try {
                    this.wait();
                } catch (InterruptedException ex) {
                }
            }
            // Only a normally completed inquiry returns names; the enumeration still reads the
            // vector after the field is cleared below.
            return (status == INQUIRY_COMPLETED ? deviceNames.elements() : null);
        } catch (IOException ex) {
            deviceAddresses = null;
            return null;
        } finally {
            deviceNames = null;
            agent = null;
            // Addresses are kept only after a completed inquiry, since selectDevice reads them.
            if (status != INQUIRY_COMPLETED) {
                deviceAddresses = null;
            }
        }
    }

    protected final int searchService() {
        try {
            agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
            synchronized (this) {
                agent.searchServices(null, new UUID[]{new UUID("1106", true)}, new RemoteDeviceAddress(address), this);
                try {
                    this.wait();
                } catch (InterruptedException ex) {
                }
            }
            // Returns the callback's response code, except that a null address after the search is
            // reported as unreachable unless the device had no matching records.
            return ((address == null && status != SERVICE_SEARCH_NO_RECORDS) ? SERVICE_SEARCH_DEVICE_NOT_REACHABLE : status);
        } catch (IOException ex) {
            return SERVICE_SEARCH_DEVICE_NOT_REACHABLE;
        } finally {
            agent = null;
        }
    }

    public final void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
        try {
            deviceNames.addElement(device.getFriendlyName(false));
            deviceAddresses.addElement(device.getBluetoothAddress());
        } catch (IOException ex) {
        }
    }

    public final void servicesDiscovered(int transID, ServiceRecord[] records) {
        // Only the first record is used; its URL replaces the device address, with everything
        // before the first colon swapped for the btspp scheme.
        address = records[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        address = "btspp" + address.substring(address.indexOf(':'));
    }

    public final synchronized void serviceSearchCompleted(int transID, int respCode) {
        status = respCode;
        this.notify();
    }

    public final synchronized void inquiryCompleted(int discType) {
        if (status != -1) {
            status = discType;
        }
        this.notify();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original exception is thrown unchanged;
        // the RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
