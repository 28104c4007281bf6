/*
 * Wraps a Bluetooth remote device with a cached display name and an optional device class, and
 * converts it to and from a compact byte form. toBytes writes three fields in order: the address,
 * the name (an empty string for none) and the combined class code (-1 for none). fromBytes reads
 * the same three fields back, turning an empty name into null and -1 into no device class, so a
 * stored empty name and a missing one read back alike.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.RemoteDevice;

public final class BluetoothDeviceInfo extends RemoteDevice {
   private String name;
   private DeviceClass deviceClass;

   public BluetoothDeviceInfo(String address, String name) {
      this(address, name, null);
   }

   public BluetoothDeviceInfo(String address, String name, DeviceClass klass) {
      super(address);
      this.name = name;
      this.deviceClass = klass;
   }

   /**
    * Other devices are compared by the superclass. A plain String equals this object when it
    * matches the Bluetooth address ignoring case, and every other type is unequal.
    */
   public final boolean equals(Object obj) {
      if(obj == this) {
         return true;
      } else if(obj == null) {
         return false;
      } else if(obj instanceof RemoteDevice) {
         return super.equals(obj);
      } else {
         return obj instanceof String?this.getBluetoothAddress().equalsIgnoreCase((String)obj):false;
      }
   }

   public final int hashCode() {
      return super.hashCode();
   }

   public final String toString() {
      return this.name != null?this.name:this.getBluetoothAddress();
   }

   public final String getName() {
      return this.name;
   }

   /**
    * Asks the device when alwaysAsk is true or no name is cached yet. A failed query leaves the
    * cached name null, so the next call with false asks again.
    */
   public final String getFriendlyName(boolean alwaysAsk) {
      if(alwaysAsk || !alwaysAsk && this.name == null) {
         try {
            this.name = super.getFriendlyName(alwaysAsk);
         } catch (Exception e) {
            this.name = null;
         }
      }

      return this.name;
   }

   public final int getClassCode() {
      // Rebuilds one class code by OR-ing the three masked fields. -1 means no device class, which
      // toBytes stores and fromBytes reads back as absent.
      return this.deviceClass != null?this.deviceClass.getMinorDeviceClass() | this.deviceClass.getMajorDeviceClass() | this.deviceClass.getServiceClasses():-1;
   }

   public final int getMajorClass() {
      // Shifts the masked field down to bit 0, so a major value of 512 gives 2. The minor and
      // service fields shift by 2 and 13 in the same way, but the service flags return 0 rather
      // than -1 when there is no class.
      return this.deviceClass != null?this.deviceClass.getMajorDeviceClass() >> 8:-1;
   }

   public final int getMinorClass() {
      return this.deviceClass != null?this.deviceClass.getMinorDeviceClass() >> 2:-1;
   }

   public final int getServiceFlags() {
      return this.deviceClass != null?this.deviceClass.getServiceClasses() >> 13:0;
   }

   /**
    * Returns null for null input. A truncated or malformed array makes readUTF or readInt fail,
    * and that exception is rethrown unchecked after both streams are closed.
    */
   public static final BluetoothDeviceInfo fromBytes(byte[] bytes) {
      try {
         if(bytes == null) {
            return null;
         } else {
            ByteArrayInputStream in = new ByteArrayInputStream(bytes);
            DataInputStream din = new DataInputStream(in);

            BluetoothDeviceInfo result;
            try {
               String address = din.readUTF();
               String name = din.readUTF();
               if(name.length() == 0) {
                  name = null;
               }

               DeviceClass deviceClass = null;
               int code = din.readInt();
               if(code != -1) {
                  deviceClass = new DeviceClass(code);
               }

               result = new BluetoothDeviceInfo(address, name, deviceClass);
            } finally {
               MiscUtils.closeInputStream(din);
               MiscUtils.closeInputStream(in);
            }

            return result;
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   public static final byte[] toBytes(BluetoothDeviceInfo deviceInfo) {
      ByteArrayOutputStream out;
      DataOutputStream dout;
      try {
         if(deviceInfo == null) {
            return null;
         }

         out = new ByteArrayOutputStream();
         dout = new DataOutputStream(out);

         try {
            dout.writeUTF(deviceInfo.getBluetoothAddress());
            // writeUTF cannot take null, so a missing name is written as an empty string.
            dout.writeUTF(deviceInfo.name != null?deviceInfo.name:"");
            dout.writeInt(deviceInfo.getClassCode());
            dout.flush();
         } finally {
            MiscUtils.closeOutputStream(dout);
            MiscUtils.closeOutputStream(out);
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }

      // Reading the bytes after close still works because closing a ByteArrayOutputStream has no
      // effect.
      return out.toByteArray();
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // Declared to return RuntimeException only so callers can write throw rethrow(t); it never
      // returns.
      throw (T) thrown;
   }
}
