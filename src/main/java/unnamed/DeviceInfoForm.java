/*
 * Shows a Bluetooth device's address, name, major and minor class, and the services it advertises,
 * as a scrollable list. The caption list is first sized to the fixed captions plus one extra blank
 * row per service beyond the first. The values are then filled row by row, with the services
 * starting at row 4. Class codes and service bits are turned into text through localized string
 * arrays, and out-of-range codes fall back to a default string. Both steps are repeated when the
 * language changes, because every caption and label is localized.
 */
package unnamed;

public final class DeviceInfoForm extends ScrollableList {

    private BluetoothDeviceInfo device;

    public DeviceInfoForm(final BluetoothDeviceInfo device,
                          final BaseCanvas canvas) {
        super(canvas, Resources.getInstance().getString(
                "gdbkd", "title"),
                90,
                60,
                null,
                0,
                1,
                1);
        this.device = device;
        refreshDeviceInfo();
    }

    public final void setLanguage(final String language) {
        super.setLanguage(language);
        refreshDeviceInfo();
    }

    private final void refreshDeviceInfo() {
        updateCaptions();
        updateFields();
    }

    private final void updateCaptions() {
        final String[] captions = Resources.getInstance().getStrings(
                "gdbkd", "captions");
        final int count = captions.length;
        final int servicesCount = getServiceCount(device);
        // One slot fewer than the service count is added, because the first service shares a row
        // with an existing caption. For example, five captions and three services give seven rows,
        // and rows 5 and 6 have blank captions.
        final int total = count + servicesCount - (servicesCount > 0 ? 1 : 0);
        final String[] items = new String[total];

        // The extra rows get empty captions so that only the service values show.
        for (int i = count; i < total; i++) {
            items[i] = "";
        }
        for (int i = 0; i < count; i++) {
            items[i] = captions[i];
        }
        setItems(items);
    }

    private final void updateFields() {
        final String address = device.getBluetoothAddress();

        if (address != null) {
            setValue(0, address, false, false);
        }

        final String name = device.getName();
        if (name != null) {
            setValue(1, name, false, false);
        }

        final String major = getMajorClass(device);
        if (major != null) {
            setValue(2, major, false, false);
        }

        final String minor = getMinorClass(device);
        if (minor != null) {
            setValue(3, minor, false, false);
        }

        final String[] services = getServices(device);
        // getServices returns null when no service bit is set, and the services rows are then left
        // empty.
        if (services != null) {
            for (int i = 0; i < services.length; i++) {
                setValue(4 + i, services[i], false, false);
            }
        }
    }

    private final String getMajorClass(final BluetoothDeviceInfo device) {
        final int code = device.getMajorClass();
        final String[] majorArray = Resources.getInstance().getStrings(
                "gdbkd", "major");
        // The major code indexes the "major" array directly. A code past the end, or a missing
        // array, gives major_default.
        return (majorArray != null ? code < majorArray.length
                ? majorArray[code]
                : Resources.getInstance().getString(
                "gdbkd", "major_default")
                : Resources.getInstance().getString(
                "gdbkd", "major_default"));
    }

    private final String getMinorClass(final BluetoothDeviceInfo device) {
        final int major = device.getMajorClass();
        int code = device.getMinorClass();

        // Majors 1, 2 and 4 use the minor code as an index as it is. Major 3 drops the low three
        // bits first. All four then look up "minor_<major>" after the switch.
        switch (major) {
            case 1:
            case 2:
            case 4:
                break;
            case 3:
                code = code >>> 3;
                break;
            case 5:
                // The low four bits pick the type suffix and bits 4–5 pick the prefix. For
                // example, code 0x25 gives prefix index 2 and type index 5. The prefix index is
                // used without a bounds check.
                final int device_type = (code & 0x0F);
                final int device_code = ((code & 0x30) >> 4);
                final String[] minorDevice = Resources.getInstance().getStrings(
                        "gdbkd", "minor_a5");
                final String[] minorDeviceType
                        = Resources.getInstance().getStrings(
                        "gdbkd", "minor_b5");
                return minorDevice[device_code]
                        + (minorDeviceType != null ? device_type
                        < minorDeviceType.length
                        ? minorDeviceType[device_type] : Resources.getInstance()
                        .getString("gdbkd",
                                "minor_default")
                        : Resources.getInstance().getString(
                        "gdbkd", "minor_default"));
            case 6:
                String result = "";
                final String[] minorImaging = Resources.getInstance().getStrings(
                        "gdbkd", "minor_6");
                // Bits 2–5 each add one label, joined by " / ". Code 0x14 sets bits 2 and 4, which
                // gives labels 0 and 2. When none of these bits is set, the result is
                // minor_default.
                int mask = 0x04;
                for (int i = 0; i < 4; i++) {
                    if ((code & mask) == mask) {
                        result += (result.length() > 0 ? " / " : "")
                                + minorImaging[i];
                    }
                    mask = mask << 1;
                }
                if (result.length() == 0) {
                    result = Resources.getInstance().getString(
                            "gdbkd", "minor_default");
                }
                return result;
            default:
                return Resources.getInstance().getString(
                        "gdbkd", "minor_default");
        }
        final String[] minorArray = Resources.getInstance().getStrings(
                "gdbkd",
                "minor_" + Integer.toString(major));
        return (minorArray != null ? code < minorArray.length
                ? minorArray[code] : Resources.getInstance().getString(
                "gdbkd", "minor_default")
                : Resources.getInstance().getString(
                "gdbkd", "minor_default"));
    }

    /**
     * Packs one name per set bit among the low 11 flag bits, in bit order. Flags 0b101 give
     * services[0] and services[2]. The array size comes from the same bit count, so every slot is
     * filled.
     */
    private final String[] getServices(final BluetoothDeviceInfo device) {
        final String[] result;
        final int count = getServiceCount(device);

        if (count > 0) {
            result = new String[count];
            final String[] services = Resources.getInstance().getStrings(
                    "gdbkd", "services");
            int flags = device.getServiceFlags();
            int item = -1;
            int mask = 0x01;
            // flags is shifted right each pass, so the fixed mask of 1 tests bit i.
            for (int i = 0; i < 11; i++) {
                if ((flags & mask) == mask) {
                    item++;
                    result[item] = services[i];
                }
                flags = flags >> 1;
            }
        } else {
            result = null;
        }
        return result;
    }

    private final int getServiceCount(final BluetoothDeviceInfo device) {
        return MiscUtils.countBits(device.getServiceFlags(), 11);
    }
}
