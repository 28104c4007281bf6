/*
 * Page factory for phones without the file API or Bluetooth: each of its three pages is null.
 */
package unnamed;

public final class NoApiPageFactory extends PageFactory
{
    public NoApiPageFactory()
    {
    }

    public final PathChooser createFileBrowser(final BaseCanvas host)
    {
        return null;
    }

    public final PathChooser createRemoteBrowser(final BaseCanvas host)
    {
        return null;
    }

    public final SelectionList createDeviceList(final BaseCanvas host)
    {
        return null;
    }
}
