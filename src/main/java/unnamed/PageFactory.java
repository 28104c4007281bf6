package unnamed;

/**
 * Makes the pages of the main screen: the phone's file browser, the browser of a Bluetooth device's files
 * and the device search page. MIDLET_Main picks one factory for the APIs the phone has.
 */
public abstract class PageFactory {

    /**
     * Each of these may return null where the phone lacks the API, as NoApiPageFactory does.
     */
    public abstract PathChooser createFileBrowser(BaseCanvas host);

    public abstract PathChooser createRemoteBrowser(BaseCanvas host);

    public abstract SelectionList createDeviceList(BaseCanvas host);
}
