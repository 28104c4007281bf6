/*
 * Holds a menu entry: its display text, an optional key hint, an enabled flag and a listener that
 * activate calls with the item's index as id, 0 as value and the item itself as tag.
 */
package unnamed;

public final class OptionItem
{
  // action event listener
  private ActionHandler listener;
  private int index;
  private boolean enabled = true;
  private String text;
  private String hint;


  public OptionItem(String text, int index, ActionHandler listener)
  {
    this.index = index;
    this.listener = listener;
    setText(text);
  }


  public final void setText(String text)
  {
    // Example: "Open [ctrl+o]" becomes text "Open" and hint "CTRL+O"; text without a trailing "]"
    // is kept whole with no hint.
    String lText = (text != null) ? text.trim() : null;
    String lHint = null;

    // Extract trailing key hint
    if ((lText != null) && lText.endsWith("]")) {
      int pos = lText.lastIndexOf('[');
      if (pos != -1) {
        lHint = lText.substring(pos + 1, lText.length() - 1).trim()
          .toUpperCase();
        lText = lText.substring(0, pos).trim();
      }
    }

    // Text and hint change together under the lock, so readers never see one without the other.
    synchronized (this) {
      this.text = lText;
      hint = lHint;
    }
  }


  public final synchronized String toString()
  {
    return (text != null) ? text : "";
  }


  public final synchronized String getHint()
  {
    return (hint != null) ? hint : "";
  }


  public final synchronized boolean isEnabled()
  {
    return enabled;
  }


  public final synchronized void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }
    
    
  public final void activate()
  {
    if (listener != null) {
      listener.onAction(index, 0, this);
    }
  }

}
