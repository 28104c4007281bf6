package unnamed;

public class PageForm extends MainMenuScreen
{
	public PageForm()
	{
		super(ResponseReader.getInstance().getStrings("gff", "pages"), true);
	}

	protected final ItemBase makeFcMexItem()
	{
		fcMexItem = new TextItem(this, ResponseReader.getInstance().getString("gff", "fc_mex"), 96);
		return fcMexItem;
	}

	protected final ItemBase makeBtMexItem()
	{
		btMexItem = new TextItem(this, ResponseReader.getInstance().getString("gff", "bt_mex"), 96);
		return btMexItem;
	}

	protected final ItemBase makeBtOffItem(String title)
	{
		pushPanel(new TextPanel(this, ResponseReader.getInstance().getString("gff", "dialog_bt_off_title"), new StringBuffer().append(ResponseReader.getInstance().getString("gff", "dialog_bt_off_message")).append("\\\\").append(title).toString(), 85, 65, 1, 2));
		btOffItem = new TextItem(this, ResponseReader.getInstance().getString("gff", "bt_off"), 96);
		return btOffItem;
	}

	protected final void reloadLabels(String label)
	{
		if(fcMexItem != null)
			fcMexItem.setText(ResponseReader.getInstance().getString("gff", "fc_mex"));
		if(btMexItem != null)
			btMexItem.setText(ResponseReader.getInstance().getString("gff", "bt_mex"));
		if(btOffItem != null)
			btOffItem.setText(ResponseReader.getInstance().getString("gff", "bt_off"));
		onPageShown(ResponseReader.getInstance().getStrings("gff", "pages"));
		super.reloadLabels(label);
	}

	private TextItem fcMexItem;
	private TextItem btMexItem;
	private TextItem btOffItem;
}
