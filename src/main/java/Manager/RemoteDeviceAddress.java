/*
 * Makes RemoteDevice's protected address constructor usable from searchService.
 */
package Manager;

import javax.bluetooth.RemoteDevice;

public final class RemoteDeviceAddress extends RemoteDevice {

    public RemoteDeviceAddress(String address) {
        super(address);
    }
}
