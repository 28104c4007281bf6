/*
 * When a Bluetooth device is picked, replaces the host's last item with a new FtpLoadTask and
 * starts that task's search on the device.
 */
package unnamed;

public final class FtpDeviceListScreen extends DeviceListScreen {
   public FtpDeviceListScreen(BaseCanvas canvas) {
      super(canvas, false, true, 0);
   }

   protected final void onDeviceSelected(BluetoothDeviceInfo device) {
      FtpLoadTask ftpLoadTask = new FtpLoadTask(this.getHost());
      this.getHost().setItem(this.getHost().getItemCount() - 1, ftpLoadTask);
      ftpLoadTask.startSearch(device);
   }
}
