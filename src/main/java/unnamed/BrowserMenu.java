/*
 * Builds the option menu for a browser screen. It creates one labelled OptionItem per action from
 * the gclfr resource bundle and adds them in a fixed order. When editable is false, the download,
 * cut, copy and paste items are never created, and every later use of them is guarded by the same
 * flag. Before the menu is shown, open() enables or disables each item from the browser's current
 * state and the shared TransferState, then hands over to MenuList.open(). setLanguage() reloads
 * every label in place.
 */
package unnamed;

public class BrowserMenu extends MenuList {

	/**
	 * Screen that open() reads state from; it is also passed to every item.
	 */
	private BrowserScreen browser;
	private OptionItem downloadItem;
	private OptionItem openItem;
	private OptionItem openTxtItem;
	private OptionItem openHexItem;
	private OptionItem searchItem;
	private OptionItem disconnectItem;
	private OptionItem backItem;
	private OptionItem rootItem;
	private OptionItem itemEntry;
	private OptionItem refreshItem;
	private OptionItem createItem;
	private OptionItem itemInfoItem;
	private OptionItem deleteItem;
	private OptionItem cutItem;
	private OptionItem copyItem;
	private OptionItem pasteItem;
	private OptionItem selectItem;
	private OptionItem selectAllItem;
	private OptionItem selectNoneItem;
	private OptionItem selectInvertItem;
	/**
	 * Labels that selectItem switches between; loadLabels() fills them.
	 */
	private String selectLabel;
	private String unselectLabel;
	/**
	 * Fixed at construction. It decides whether the four editing items exist at all, so it has to
	 * agree with every guarded use below.
	 */
	private final boolean editable;

	public BrowserMenu(BrowserScreen browser, boolean editable) {
		super(browser);
		this.browser = browser;
		this.editable = editable;

		// Has to run before selectItem is built, because that item takes selectLabel rather than
		// reading the bundle.
		loadLabels();
		if (editable)
			downloadItem = new OptionItem(Resources.getInstance().getString("gclfr", "menu_download"), 48, this.browser);
		openItem = new OptionItem(Resources.getInstance().getString("gclfr", "menu_open"), 49, this.browser);
		openTxtItem = new OptionItem(Resources.getInstance().getString("gclfr", "menu_open_txt"), 50, this.browser);
		openHexItem = new OptionItem(Resources.getInstance().getString("gclfr", "menu_open_hex"), 51, this.browser);
		searchItem = new OptionItem(Resources.getInstance().getString("gclfr", "menu_search"), 52, this.browser);
		disconnectItem = new OptionItem(Resources.getInstance().getString("gclfr", "menu_disconnect"), 53, this.browser);
		backItem = new OptionItem(Resources.getInstance().getString("gclfr", "menu_back"), 54, this.browser);
		rootItem = new OptionItem(Resources.getInstance().getString("gclfr", "menu_root"), 55, this.browser);
		itemEntry = new OptionItem(Resources.getInstance().getString("gclfr", "menu_item"), 56, this.browser);
		refreshItem = new OptionItem(Resources.getInstance().getString("gclfr", "menu_refresh"), 57, this.browser);
		createItem = new OptionItem(Resources.getInstance().getString("gclfr", "menu_create"), 58, this.browser);
		itemInfoItem = new OptionItem(Resources.getInstance().getString("gclfr", "menu_item_info"), 59, this.browser);
		deleteItem = new OptionItem(Resources.getInstance().getString("gclfr", "menu_delete"), 60, this.browser);
		if (editable) {
			cutItem = new OptionItem(Resources.getInstance().getString("gclfr", "menu_cut"), 61, this.browser);
			copyItem = new OptionItem(Resources.getInstance().getString("gclfr", "menu_copy"), 62, this.browser);
			pasteItem = new OptionItem(Resources.getInstance().getString("gclfr", "menu_paste"), 63, this.browser);
		}
		selectItem = new OptionItem(selectLabel, 64, this.browser);
		selectAllItem = new OptionItem(Resources.getInstance().getString("gclfr", "menu_select_all"), 65, this.browser);
		selectNoneItem = new OptionItem(Resources.getInstance().getString("gclfr", "menu_select_none"), 66, this.browser);
		selectInvertItem = new OptionItem(Resources.getInstance().getString("gclfr", "menu_select_invert"), 67, this.browser);
		onHidden();

		// The order of adding is the on-screen order. The null entries sit between the groups:
		// open/search/disconnect, navigation, info, editing and selection.
		if (editable)
			addItem(downloadItem);
		addItem(openItem);
		addItem(openTxtItem);
		addItem(openHexItem);
		addItem(searchItem);
		addItem(disconnectItem);
		addItem(null);
		addItem(backItem);
		addItem(rootItem);
		addItem(itemEntry);
		addItem(refreshItem);
		addItem(createItem);
		addItem(null);
		addItem(itemInfoItem);
		// This extra null is added only when the cut/copy/paste group follows, so in the
		// non-editable menu delete comes straight after the info item.
		if (editable)
			addItem(null);
		addItem(deleteItem);
		if (editable) {
			addItem(cutItem);
			addItem(copyItem);
			addItem(pasteItem);
		}
		addItem(null);
		addItem(selectItem);
		addItem(selectAllItem);
		addItem(selectNoneItem);
		addItem(selectInvertItem);
		addItem(null);
		relayout();
		setHeader(Resources.getInstance().getString("gclfr", "fast_key"), backItem);

	}

	public final String getOpenLabel() {

		return openItem.toString();

	}

	/**
	 * Re-reads every label from the bundle in the same order as the constructor, then passes the
	 * language to MenuList last. selectItem is reset to the menu_select text here whatever entry
	 * has focus; open() picks the select or unselect label again before the menu is next shown.
	 */
	public final void setLanguage(String language) {

		// Refreshes selectLabel and unselectLabel first, so open() switches between labels of the
		// new language.
		loadLabels();
		if (editable)
			downloadItem.setText(Resources.getInstance().getString("gclfr", "menu_download"));
		openItem.setText(Resources.getInstance().getString("gclfr", "menu_open"));
		openTxtItem.setText(Resources.getInstance().getString("gclfr", "menu_open_txt"));
		openHexItem.setText(Resources.getInstance().getString("gclfr", "menu_open_hex"));
		searchItem.setText(Resources.getInstance().getString("gclfr", "menu_search"));
		disconnectItem.setText(Resources.getInstance().getString("gclfr", "menu_disconnect"));
		backItem.setText(Resources.getInstance().getString("gclfr", "menu_back"));
		rootItem.setText(Resources.getInstance().getString("gclfr", "menu_root"));
		itemEntry.setText(Resources.getInstance().getString("gclfr", "menu_item"));
		refreshItem.setText(Resources.getInstance().getString("gclfr", "menu_refresh"));
		createItem.setText(Resources.getInstance().getString("gclfr", "menu_create"));
		itemInfoItem.setText(Resources.getInstance().getString("gclfr", "menu_item_info"));
		deleteItem.setText(Resources.getInstance().getString("gclfr", "menu_delete"));
		if (editable) {
			cutItem.setText(Resources.getInstance().getString("gclfr", "menu_cut"));
			copyItem.setText(Resources.getInstance().getString("gclfr", "menu_copy"));
			pasteItem.setText(Resources.getInstance().getString("gclfr", "menu_paste"));
		}
		selectItem.setText(Resources.getInstance().getString("gclfr", "menu_select"));
		selectAllItem.setText(Resources.getInstance().getString("gclfr", "menu_select_all"));
		selectNoneItem.setText(Resources.getInstance().getString("gclfr", "menu_select_none"));
		selectInvertItem.setText(Resources.getInstance().getString("gclfr", "menu_select_invert"));
		setHeader(Resources.getInstance().getString("gclfr", "fast_key"), backItem);
		super.setLanguage(language);

	}

	/**
	 * Recomputes each item's enabled state from the browser just before showing. Example: at the
	 * root in browse view, with three items and a non-empty TransferState, back, root and
	 * itemEntry are disabled, while search, refresh, create and paste are enabled.
	 */
	public final void open() {

		int selectedIndex = browser.getFocusIndex();
		int notAtRoot = !browser.isAtRoot() ? 1 : 0;
		// noItem is 1 when browser.hasItemAt(focus) is false. The txt and hex openers are enabled
		// only in that case, and only when the list has items.
		int noItem = !browser.hasItemAt(selectedIndex) ? 1 : 0;
		boolean hasItems = browser.getItemCount() > 0;
		int hasTransfer = !TransferState.getInstance().isEmpty() ? 1 : 0;
		// searchView comes from browser.hasCurrent(). Navigation items need a search view or a
		// non-root folder; refresh, create, search and paste need the browse view.
		boolean searchView = browser.hasCurrent();
		boolean browseView = !searchView;
		if (editable)
			downloadItem.setEnabled(hasItems && MiscUtils.isFileConnectionSupported() && browser.canDownload());
		openItem.setEnabled(hasItems);
		openTxtItem.setEnabled(hasItems && noItem != 0);
		openHexItem.setEnabled(hasItems && noItem != 0);
		searchItem.setEnabled(browseView && hasItems);
		backItem.setEnabled(searchView || notAtRoot != 0);
		rootItem.setEnabled(searchView || notAtRoot != 0);
		itemEntry.setEnabled(searchView && hasItems);
		refreshItem.setEnabled(browseView);
		createItem.setEnabled(browseView);
		itemInfoItem.setEnabled(hasItems);
		deleteItem.setEnabled(hasItems);
		if (editable) {
			cutItem.setEnabled(hasItems);
			copyItem.setEnabled(hasItems);
			// Paste depends on the shared TransferState singleton being non-empty, not on this
			// browser's own items.
			pasteItem.setEnabled(browseView && hasTransfer != 0);
		}

		selectItem.setEnabled(hasItems);
		selectAllItem.setEnabled(hasItems);
		selectNoneItem.setEnabled(hasItems);
		selectInvertItem.setEnabled(hasItems);
		// The select item's text follows the focused entry: if that entry is already selected, it
		// shows unselectLabel.
		if (browser.isSelected(selectedIndex))
			selectItem.setText(unselectLabel);
		else
			selectItem.setText(selectLabel);

		// All state is set before handing over, so the base menu opens with current labels and
		// enabled flags.
		super.open();

	}

	/**
	 * Only the select/unselect pair is kept in fields, because selectItem switches between them
	 * while running; the other labels are read straight from the bundle.
	 */
	private final void loadLabels() {
		selectLabel = Resources.getInstance().getString("gclfr", "menu_select");
		unselectLabel = Resources.getInstance().getString("gclfr", "menu_unselect");
	}

}
