/*
 * Static holder for the main screen and for lazily built screens. Each getter returns null while
 * no main screen is set. Otherwise it builds its object once through the factory, passing the main
 * screen, and returns the cached object afterwards, even if the main screen is later replaced.
 * With no factory set, nothing is built and the current field, possibly null, is returned.
 */
package unnamed;

public final class ServiceRegistry {
	private static PageFactory factory = null;
	private static BaseCanvas mainScreen = null;
	private static PathChooser fileBrowser = null;
	private static SelectionList deviceList = null;
	private static PathChooser remoteBrowser = null;

	public static final void setFactory(PageFactory factory) {
		ServiceRegistry.factory = factory;
	}

	public static final synchronized void setMainScreen(BaseCanvas mainScreen) {
		ServiceRegistry.mainScreen = mainScreen;
	}

	public static final synchronized BaseCanvas getMainScreen() {
		return mainScreen;
	}

	public static final synchronized PathChooser getFileBrowser() {
		if (mainScreen == null) {
			return null;
		} else {
			if (fileBrowser == null && factory != null) {
				fileBrowser = factory.createFileBrowser(mainScreen);
			}

			return fileBrowser;
		}
	}

	public static final synchronized PathChooser getRemoteBrowser() {
		if (mainScreen == null) {
			return null;
		} else {
			if (remoteBrowser == null && factory != null) {
				remoteBrowser = factory.createRemoteBrowser(mainScreen);
			}

			return remoteBrowser;
		}
	}

	public static final synchronized SelectionList getDeviceList() {
		if (mainScreen == null) {
			return null;
		} else {
			if (deviceList == null && factory != null) {
				deviceList = factory.createDeviceList(mainScreen);
			}

			return deviceList;
		}
	}
}
