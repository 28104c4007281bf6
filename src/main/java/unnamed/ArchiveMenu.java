/*
 * Builds the option menu of an open archive browser. The items are created once, grouped and
 * labelled from the resources. Each open() then enables them from the browser's focused index,
 * item count, file check and root state. The labels are read again when the language changes. The
 * select item switches its label between select and unselect to match the focused entry.
 */
package unnamed;

/** The options of an open archive (ZipBrowser): open, extract, close, move, details, marks. */
public final class ArchiveMenu extends MenuList
{
    /**
     * Resource table for most labels; the extract and close labels come from the table gclfz
     * instead.
     */
    private static final String MENU_ID = "gclfl";
    private final ZipBrowser browser;
    private final OptionItem openItem;
    private final OptionItem openTxtItem;
    private final OptionItem openHexItem;
    private final OptionItem extractItem;
    private final OptionItem closeItem;
    private final OptionItem backItem;
    private final OptionItem rootItem;
    private final OptionItem itemInfoItem;
    private final OptionItem selectItem;
    private final OptionItem selectAllItem;
    private final OptionItem selectNoneItem;
    private final OptionItem selectInvertItem;

    public ArchiveMenu(ZipBrowser browser)
    {
        super(browser);
        this.browser = browser;
        openItem = new OptionItem(null, 83, browser);
        openTxtItem = new OptionItem(null, 84, browser);
        openHexItem = new OptionItem(null, 85, browser);
        extractItem = new OptionItem(null, 81, browser);
        closeItem = new OptionItem(null, 82, browser);
        backItem = new OptionItem(null, 87, browser);
        rootItem = new OptionItem(null, 88, browser);
        itemInfoItem = new OptionItem(null, 86, browser);
        selectItem = new OptionItem(null, 89, browser);
        selectAllItem = new OptionItem(null, 90, browser);
        selectNoneItem = new OptionItem(null, 91, browser);
        selectInvertItem = new OptionItem(null, 92, browser);
        onHidden();
        addItem(openItem);
        addItem(openTxtItem);
        addItem(openHexItem);
        addItem(null);
        addItem(extractItem);
        addItem(closeItem);
        addItem(null);
        addItem(backItem);
        addItem(rootItem);
        addItem(itemInfoItem);
        addItem(null);
        addItem(selectItem);
        addItem(selectAllItem);
        addItem(selectNoneItem);
        addItem(selectInvertItem);
        addItem(null);
        // Texts are set before relayout(), which is the last step of construction.
        loadLabels();
        relayout();
    }

    /**
     * Reloads this menu's labels before MenuList applies the language. loadLabels puts the select
     * item back to its select label, and the next open() corrects it.
     */
    public final void setLanguage(String code)
    {
        loadLabels();
        super.setLanguage(code);
    }

    /**
     * Runs each time the menu is shown. Close and back are never disabled here, and root depends
     * only on the root state. Example: the focus is on a folder at the root of a non-empty list.
     * Open, extract and the four mark items are enabled; open as text, open as hex and item info
     * are disabled; root is disabled.
     */
    public final void open()
    {
        int idx = browser.getFocusIndex();
        boolean hasItems = browser.getItemCount() > 0;
        boolean isFile = browser.isFile(idx);
        boolean atRoot = browser.isAtRoot();
        openItem.setEnabled(hasItems);
        openTxtItem.setEnabled(hasItems && isFile);
        openHexItem.setEnabled(hasItems && isFile);
        extractItem.setEnabled(hasItems);
        rootItem.setEnabled(!atRoot);
        itemInfoItem.setEnabled(hasItems && isFile);
        selectItem.setEnabled(hasItems);
        selectAllItem.setEnabled(hasItems);
        selectNoneItem.setEnabled(hasItems);
        selectInvertItem.setEnabled(hasItems);
        // A marked focused entry gets menu_unselect, an unmarked one menu_select.
        selectItem.setText(Resources.getInstance().getString(MENU_ID, browser.isSelected(idx) ? "menu_unselect" : "menu_select"));
        super.open();
    }

    /**
     * Runs from the constructor and from setLanguage. It always resets the select label to
     * menu_select, and open() adjusts it later. The header uses the fast_key text together with
     * the back item.
     */
    private final void loadLabels()
    {
        openItem.setText(Resources.getInstance().getString(MENU_ID, "menu_open"));
        openTxtItem.setText(Resources.getInstance().getString(MENU_ID, "menu_open_txt"));
        openHexItem.setText(Resources.getInstance().getString(MENU_ID, "menu_open_hex"));
        extractItem.setText(Resources.getInstance().getString("gclfz", "menu_extract"));
        closeItem.setText(Resources.getInstance().getString("gclfz", "menu_close"));
        backItem.setText(Resources.getInstance().getString(MENU_ID, "menu_back"));
        rootItem.setText(Resources.getInstance().getString(MENU_ID, "menu_root"));
        itemInfoItem.setText(Resources.getInstance().getString(MENU_ID, "menu_item_info"));
        selectItem.setText(Resources.getInstance().getString(MENU_ID, "menu_select"));
        selectAllItem.setText(Resources.getInstance().getString(MENU_ID, "menu_select_all"));
        selectNoneItem.setText(Resources.getInstance().getString(MENU_ID, "menu_select_none"));
        selectInvertItem.setText(Resources.getInstance().getString(MENU_ID, "menu_select_invert"));
        setHeader(Resources.getInstance().getString(MENU_ID, "fast_key"), backItem);
    }
}
