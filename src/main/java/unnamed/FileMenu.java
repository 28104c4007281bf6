/*
 * Builds the file browser's options menu. Each OptionItem gets a localized label from the MENU_ID
 * resource section, a numeric action code and the browser. Items are added in display order, with
 * null entries separating the groups. open recomputes which items are enabled from the browser's
 * current focus, view, archive and clipboard state just before showing, and setLanguage relabels
 * every item. The upload and Bluetooth items exist only when withUpload is true.
 */
package unnamed;

public final class FileMenu extends MenuList
{
    /**
     * Resource section used for every label lookup in this menu.
     */
    private static final String MENU_ID = "gclfl";
    private FileBrowser browser;
    private OptionItem uploadItem;
    private OptionItem openItem;
    private OptionItem openTxtItem;
    private OptionItem openHexItem;
    private OptionItem searchItem;
    private OptionItem sendBtItem;
    private OptionItem compressZipItem;
    private OptionItem compressTarItem;
    private OptionItem compressJarItem;
    private OptionItem compressNthItem;
    private OptionItem compressThmItem;
    private OptionItem compressGzItem;
    private OptionItem extractItem;
    private OptionItem cancelItem;
    private OptionItem backItem;
    private OptionItem rootItem;
    private OptionItem browseItem;
    private OptionItem refreshItem;
    private OptionItem createItem;
    private OptionItem itemInfoItem;
    private OptionItem attribItem;
    private OptionItem volumeInfoItem;
    private OptionItem renameItem;
    private OptionItem deleteItem;
    private OptionItem cutItem;
    private OptionItem copyItem;
    private OptionItem pasteItem;
    private OptionItem selectItem;
    private OptionItem selectAllItem;
    private OptionItem selectNoneItem;
    private OptionItem selectInvertItem;
    private String selectLabel;
    private String unselectLabel;
    /**
     * When false, uploadItem and sendBtItem are never created and stay null, so each use of them
     * is guarded by this flag.
     */
    private final boolean withUpload;

    public FileMenu(FileBrowser browser, boolean withUpload)
    {
        super(browser);
        this.browser = browser;
        this.withUpload = withUpload;
        loadLabels();
        if (withUpload)
        {
            // The action codes are not in display order (zip 40, tar 43, gz 44, jar 45), so only
            // the order of the addItem calls below decides what the user sees.
            uploadItem = new OptionItem(Resources.getInstance().getString(MENU_ID, "menu_upload"), 16, this.browser);
        }
        openItem = new OptionItem(Resources.getInstance().getString(MENU_ID, "menu_open"), 17, this.browser);
        openTxtItem = new OptionItem(Resources.getInstance().getString(MENU_ID, "menu_open_txt"), 18, this.browser);
        openHexItem = new OptionItem(Resources.getInstance().getString(MENU_ID, "menu_open_hex"), 19, this.browser);
        searchItem = new OptionItem(Resources.getInstance().getString(MENU_ID, "menu_search"), 20, this.browser);
        if (withUpload)
        {
            sendBtItem = new OptionItem(Resources.getInstance().getString(MENU_ID, "menu_send_bt"), 21, this.browser);
        }
        compressZipItem = new OptionItem(Resources.getInstance().getString(MENU_ID, "menu_compress_zip"), 40, this.browser);
        compressTarItem = new OptionItem(Resources.getInstance().getString(MENU_ID, "menu_compress_tar"), 43, this.browser);
        compressJarItem = new OptionItem(Resources.getInstance().getString(MENU_ID, "menu_compress_jar"), 45, this.browser);
        compressNthItem = new OptionItem(Resources.getInstance().getString(MENU_ID, "menu_compress_nth"), 46, this.browser);
        compressThmItem = new OptionItem(Resources.getInstance().getString(MENU_ID, "menu_compress_thm"), 47, this.browser);
        compressGzItem = new OptionItem(Resources.getInstance().getString(MENU_ID, "menu_compress_gz"), 44, this.browser);
        extractItem = new OptionItem(Resources.getInstance().getString(MENU_ID, "menu_extract"), 41, this.browser);
        cancelItem = new OptionItem(Resources.getInstance().getString(MENU_ID, "menu_cancel"), 42, this.browser);
        backItem = new OptionItem(Resources.getInstance().getString(MENU_ID, "menu_back"), 22, this.browser);
        rootItem = new OptionItem(Resources.getInstance().getString(MENU_ID, "menu_root"), 23, this.browser);
        browseItem = new OptionItem(Resources.getInstance().getString(MENU_ID, "menu_item"), 24, this.browser);
        refreshItem = new OptionItem(Resources.getInstance().getString(MENU_ID, "menu_refresh"), 25, this.browser);
        createItem = new OptionItem(Resources.getInstance().getString(MENU_ID, "menu_create"), 26, this.browser);
        itemInfoItem = new OptionItem(Resources.getInstance().getString(MENU_ID, "menu_item_info"), 27, this.browser);
        attribItem = new OptionItem(Resources.getInstance().getString(MENU_ID, "menu_attrib"), 28, this.browser);
        volumeInfoItem = new OptionItem(Resources.getInstance().getString(MENU_ID, "menu_volume_info"), 29, this.browser);
        renameItem = new OptionItem(Resources.getInstance().getString(MENU_ID, "menu_rename"), 30, this.browser);
        deleteItem = new OptionItem(Resources.getInstance().getString(MENU_ID, "menu_delete"), 31, this.browser);
        cutItem = new OptionItem(Resources.getInstance().getString(MENU_ID, "menu_cut"), 32, this.browser);
        copyItem = new OptionItem(Resources.getInstance().getString(MENU_ID, "menu_copy"), 33, this.browser);
        pasteItem = new OptionItem(Resources.getInstance().getString(MENU_ID, "menu_paste"), 34, this.browser);
        // Uses the label set by loadLabels, which therefore must run first; open later swaps in
        // the unselect label when needed.
        selectItem = new OptionItem(selectLabel, 35, this.browser);
        selectAllItem = new OptionItem(Resources.getInstance().getString(MENU_ID, "menu_select_all"), 36, this.browser);
        selectNoneItem = new OptionItem(Resources.getInstance().getString(MENU_ID, "menu_select_none"), 37, this.browser);
        selectInvertItem = new OptionItem(Resources.getInstance().getString(MENU_ID, "menu_select_invert"), 38, this.browser);
        onHidden();
        if (withUpload)
        {
            addItem(uploadItem);
        }
        addItem(openItem);
        addItem(openTxtItem);
        addItem(openHexItem);
        addItem(searchItem);
        if (withUpload)
        {
            addItem(sendBtItem);
        }
        // null entries act as separators
        addItem(null);
        // Groups, in order: archive creation and extraction, navigation, information, editing, and
        // selection.
        addItem(compressZipItem);
        addItem(compressTarItem);
        addItem(compressJarItem);
        addItem(compressNthItem);
        addItem(compressThmItem);
        addItem(compressGzItem);
        addItem(extractItem);
        addItem(cancelItem);
        addItem(null);
        addItem(backItem);
        addItem(rootItem);
        addItem(browseItem);
        addItem(refreshItem);
        addItem(createItem);
        addItem(null);
        addItem(itemInfoItem);
        addItem(attribItem);
        addItem(volumeInfoItem);
        addItem(null);
        addItem(renameItem);
        addItem(deleteItem);
        addItem(cutItem);
        addItem(copyItem);
        addItem(pasteItem);
        addItem(null);
        addItem(selectItem);
        addItem(selectAllItem);
        addItem(selectNoneItem);
        addItem(selectInvertItem);
        addItem(null);
        // Runs once, after every item and separator has been added.
        relayout();
        setHeader(Resources.getInstance().getString(MENU_ID, "fast_key"), backItem);
    }

    /**
     * Relabels every item for the current Resources language. Labels are reloaded first because
     * selectItem reads selectLabel, and the code argument is passed only to the superclass, last.
     */
    public final void setLanguage(String code)
    {
        loadLabels();
        if (withUpload)
        {
            uploadItem.setText(Resources.getInstance().getString(MENU_ID, "menu_upload"));
        }
        openItem.setText(Resources.getInstance().getString(MENU_ID, "menu_open"));
        openTxtItem.setText(Resources.getInstance().getString(MENU_ID, "menu_open_txt"));
        openHexItem.setText(Resources.getInstance().getString(MENU_ID, "menu_open_hex"));
        searchItem.setText(Resources.getInstance().getString(MENU_ID, "menu_search"));
        if (withUpload)
        {
            sendBtItem.setText(Resources.getInstance().getString(MENU_ID, "menu_send_bt"));
        }
        compressZipItem.setText(Resources.getInstance().getString(MENU_ID, "menu_compress_zip"));
        compressTarItem.setText(Resources.getInstance().getString(MENU_ID, "menu_compress_tar"));
        compressJarItem.setText(Resources.getInstance().getString(MENU_ID, "menu_compress_jar"));
        compressNthItem.setText(Resources.getInstance().getString(MENU_ID, "menu_compress_nth"));
        compressThmItem.setText(Resources.getInstance().getString(MENU_ID, "menu_compress_thm"));
        compressGzItem.setText(Resources.getInstance().getString(MENU_ID, "menu_compress_gz"));
        extractItem.setText(Resources.getInstance().getString(MENU_ID, "menu_extract"));
        cancelItem.setText(Resources.getInstance().getString(MENU_ID, "menu_cancel"));
        backItem.setText(Resources.getInstance().getString(MENU_ID, "menu_back"));
        rootItem.setText(Resources.getInstance().getString(MENU_ID, "menu_root"));
        browseItem.setText(Resources.getInstance().getString(MENU_ID, "menu_item"));
        refreshItem.setText(Resources.getInstance().getString(MENU_ID, "menu_refresh"));
        createItem.setText(Resources.getInstance().getString(MENU_ID, "menu_create"));
        itemInfoItem.setText(Resources.getInstance().getString(MENU_ID, "menu_item_info"));
        attribItem.setText(Resources.getInstance().getString(MENU_ID, "menu_attrib"));
        volumeInfoItem.setText(Resources.getInstance().getString(MENU_ID, "menu_volume_info"));
        renameItem.setText(Resources.getInstance().getString(MENU_ID, "menu_rename"));
        deleteItem.setText(Resources.getInstance().getString(MENU_ID, "menu_delete"));
        cutItem.setText(Resources.getInstance().getString(MENU_ID, "menu_cut"));
        copyItem.setText(Resources.getInstance().getString(MENU_ID, "menu_copy"));
        pasteItem.setText(Resources.getInstance().getString(MENU_ID, "menu_paste"));
        // Always resets to the select label; open corrects it from the focused item the next time
        // the menu opens.
        selectItem.setText(selectLabel);
        selectAllItem.setText(Resources.getInstance().getString(MENU_ID, "menu_select_all"));
        selectNoneItem.setText(Resources.getInstance().getString(MENU_ID, "menu_select_none"));
        selectInvertItem.setText(Resources.getInstance().getString(MENU_ID, "menu_select_invert"));
        setHeader(Resources.getInstance().getString(MENU_ID, "fast_key"), backItem);
        super.setLanguage(code);
    }

    /**
     * Example: at the root of an empty folder, with no archive open and an empty clipboard, only
     * refresh and create remain enabled.
     */
    public final void open()
    {
        int idx = browser.getFocusIndex();
        boolean belowRoot = !browser.isAtRoot();
        boolean isFile = !browser.isFolderAt(idx);
        boolean hasItems = browser.getItemCount() > 0;
        // A true hasCurrent is treated as the search view; folder-only actions require it to be
        // false.
        boolean searchView = browser.hasCurrent();
        boolean folderView = !searchView;
        boolean hasClipboard = !TransferState.getInstance().isEmpty();
        boolean archiveOpen = browser.isArchiveOpen();
        boolean noArchiveOpen = !archiveOpen;
        if (withUpload)
        {
            uploadItem.setEnabled(noArchiveOpen && hasItems && browser.canUpload());
        }
        openItem.setEnabled(hasItems);
        // The text and hex viewers need a focused file, not a folder.
        openTxtItem.setEnabled(noArchiveOpen && hasItems && isFile);
        openHexItem.setEnabled(noArchiveOpen && hasItems && isFile);
        searchItem.setEnabled(noArchiveOpen && folderView && hasItems);
        if (withUpload)
        {
            // Bluetooth sending needs the feature to be both supported and currently available.
            sendBtItem.setEnabled(noArchiveOpen && hasItems && (MiscUtils.isBluetoothSupported() && MiscUtils.isBluetoothAvailable()));
        }
        compressZipItem.setEnabled(noArchiveOpen && folderView && hasItems);
        compressTarItem.setEnabled(noArchiveOpen && folderView && hasItems);
        compressJarItem.setEnabled(noArchiveOpen && folderView && hasItems);
        compressNthItem.setEnabled(noArchiveOpen && folderView && hasItems);
        compressThmItem.setEnabled(noArchiveOpen && folderView && hasItems);
        // Unlike the other archive formats, gzip also needs the focused item to be a file.
        compressGzItem.setEnabled(noArchiveOpen && folderView && hasItems && isFile);
        // Extract needs an open archive in folder view, while cancel needs only an open archive.
        extractItem.setEnabled(archiveOpen && folderView);
        cancelItem.setEnabled(archiveOpen);
        // Back and root are offered in the search view or below the root.
        backItem.setEnabled(searchView || belowRoot);
        rootItem.setEnabled(searchView || belowRoot);
        browseItem.setEnabled(searchView && hasItems);
        refreshItem.setEnabled(folderView);
        createItem.setEnabled(folderView);
        itemInfoItem.setEnabled(hasItems);
        attribItem.setEnabled(noArchiveOpen && hasItems);
        // Volume info needs the folder view, plus either a position below the root or a folder
        // with items.
        volumeInfoItem.setEnabled(noArchiveOpen && (folderView && (belowRoot || hasItems)));
        renameItem.setEnabled(noArchiveOpen && hasItems);
        deleteItem.setEnabled(noArchiveOpen && hasItems);
        cutItem.setEnabled(noArchiveOpen && hasItems);
        copyItem.setEnabled(noArchiveOpen && hasItems);
        pasteItem.setEnabled(noArchiveOpen && folderView && hasClipboard);
        selectItem.setEnabled(hasItems);
        selectAllItem.setEnabled(hasItems);
        selectNoneItem.setEnabled(hasItems);
        selectInvertItem.setEnabled(hasItems);
        // The label toggles between select and unselect, depending on the focused item.
        selectItem.setText(browser.isSelected(idx) ? unselectLabel : selectLabel);
        super.open();
    }

    private final void loadLabels()
    {
        // Both labels are cached so that open can switch the selectItem text without a lookup.
        selectLabel = Resources.getInstance().getString(MENU_ID, "menu_select");
        unselectLabel = Resources.getInstance().getString(MENU_ID, "menu_unselect");
    }
}
