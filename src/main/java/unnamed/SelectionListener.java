/*
 * Callback for choosing a Bluetooth device and for focus changes.
 */
package unnamed;

public interface SelectionListener {
    
    public void onSelect(BluetoothDeviceInfo device);
    
    public void onFocusChange(int action);
}
