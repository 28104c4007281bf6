package unnamed;

/*******************************************************************************
* Store filled with one entry per infrared port name.
*/
public class InfraredPorts extends BaseStore {

	public InfraredPorts() {
		
		// The loop ends only when a name equals the previous one, ignoring case; each new name
		// adds one entry.
		if (MiscUtils.hasInfraredPort()) {
			
			// collect port names until the same name repeats
			String toSearch = "";
			String device;
			for (int index = 0; ; index++) {

				// get next device address
				device = MiscUtils.getInfraredPort(index);

				// check if some port is found
				if (device.equalsIgnoreCase(toSearch)) break;

				// next index
				toSearch = device;
				// This is the same address as FtpLoadTask.INFRARED, which makes it connect over
				// comm with the name as port.
				add(new BluetoothDeviceInfo("010203040506", device));
			}
			
		}
	}
	
}
