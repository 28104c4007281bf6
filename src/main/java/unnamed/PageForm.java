/*
 * A main-menu screen whose page labels and item texts all come from the "gff" resource table. The
 * constructor passes the "pages" string list up, and each make method builds a 96 percent wide
 * TextItem and keeps it in a field. reloadLabels re-reads every string, so a resource change also
 * reaches items that were already built.
 */
package unnamed;

public class PageForm extends MainMenuScreen
{
	public PageForm()
	{
		super(Resources.getInstance().getStrings("gff", "pages"), true);
	}

	protected final MenuScreen makeFcMexItem()
	{
		fcMexItem = new TextItem(this, Resources.getInstance().getString("gff", "fc_mex"), 96);
		return fcMexItem;
	}

	protected final MenuScreen makeBtMexItem()
	{
		btMexItem = new TextItem(this, Resources.getInstance().getString("gff", "bt_mex"), 96);
		return btMexItem;
	}

	protected final MenuScreen makeBtOffItem(String title)
	{
		// Before the item is built, a dialog is pushed whose message is the
		// "dialog_bt_off_message" string, then a literal two-backslash separator, then the given
		// title.
		pushPanel(new TextPanel(this, Resources.getInstance().getString("gff", "dialog_bt_off_title"), new StringBuffer().append(Resources.getInstance().getString("gff", "dialog_bt_off_message")).append("\\\\").append(title).toString(), 85, 65, 1, 2));
		btOffItem = new TextItem(this, Resources.getInstance().getString("gff", "bt_off"), 96);
		return btOffItem;
	}

	protected final void reloadLabels(String label)
	{
		// These null checks skip items whose make method has not run yet. The page labels and the
		// superclass reload still run afterwards.
		if(fcMexItem != null)
			fcMexItem.setText(Resources.getInstance().getString("gff", "fc_mex"));
		if(btMexItem != null)
			btMexItem.setText(Resources.getInstance().getString("gff", "bt_mex"));
		if(btOffItem != null)
			btOffItem.setText(Resources.getInstance().getString("gff", "bt_off"));
		setLabels(Resources.getInstance().getStrings("gff", "pages"));
		super.reloadLabels(label);
	}

	private TextItem fcMexItem;
	private TextItem btMexItem;
	private TextItem btOffItem;
}
