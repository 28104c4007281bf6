/*
 * Scrollable list screen built on MenuScreen that keeps each item at the same index in four
 * parallel Vectors (label, image, value, selection flag) and tracks a focused index and the index
 * shown in the top row. Key and pointer handlers move the focus, toggle selection in multi-select
 * lists or drag-scroll. They then repaint either the two rows involved or every visible row
 * through repaintTail. While the focused label is wider than its row, a ScrollingLabel thread
 * scrolls it; focus changes stop it first and restart it afterwards so it follows the current row.
 * pushState and popState save and restore focus and scroll position as packed longs, and
 * beginUpdate/endUpdate serialise bulk edits with a busy flag on a separate lock.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SelectionList extends MenuScreen {
	private boolean enabled;
	private boolean multiSelect;
	/**
	 * Claimed by beginUpdate and released by endUpdate, read and written only while holding lock.
	 */
	private boolean busy;
	private Object lock = new Object();
	/**
	 * Holds Long snapshots packed by pushState, newest on top.
	 */
	private Stack undoStack = new Stack();
	/**
	 * Every add, insert, remove and clear changes all four Vectors together, so one index names
	 * the same item in each.
	 */
	private Vector labels = new Vector();
	private Vector images = new Vector();
	private Vector values = new Vector();
	/**
	 * Holds only Boolean.TRUE or Boolean.FALSE, which readers compare by identity.
	 */
	private Vector selectedFlags = new Vector();
	/**
	 * Number of whole rows that fit below the indent; partialRows is 1 when a cut-off row remains
	 * below them, else 0.
	 */
	private int visibleRows;
	private int partialRows;
	/**
	 * -1 only while the list is empty; otherwise an item index.
	 */
	private int focusIndex = -1;
	/**
	 * Item index drawn in the first visible row.
	 */
	private int topIndex;
	private int indentWidth;
	private int textOffset;
	private int iconOffset;
	/**
	 * Pixel height of each row, set by initLayout to at least the font height plus 2.
	 */
	private int rowHeight;
	private int gradientSteps;
	private int[] selectedGradient;
	private int[] unselectedGradient;
	/**
	 * Running scroller for the focused label, or null when none runs.
	 */
	private ScrollingLabel tooltip;
	private final int gestureTokenA = random.nextInt();
	/**
	 * The bitwise complement of gestureTokenA, so the two tokens never match each other;
	 * handlePointer uses B for selection drags and A for scroll drags.
	 */
	private final int gestureTokenB = ~gestureTokenA;
	/**
	 * Holds the pointer's y coordinate where a drag started, moved by whole rows as the list
	 * scrolls.
	 */
	private int dragStartX;


	public SelectionList(BaseCanvas canvas, boolean multiSelect, int rowHeight, int indentWidth) {
		super(canvas);
		this.multiSelect = multiSelect;
		if (indentWidth > 0) {
			this.indentWidth = indentWidth;
		}
		// initLayout must run before updateGeometry, which divides by rowHeight; initLayout makes
		// that at least 2. A non-positive indent leaves indentWidth at 0.
		this.initLayout(rowHeight > 0 ? rowHeight : 0);
		this.updateGeometry();
	}


	public final synchronized boolean isEnabled() {
		return this.enabled;
	}


	/**
	 * Stores the current state of the selection list.
	 * 
	 * The focused row is kept in the bottom 21 bits, the scrolling position in the 21 bits above that, and the
	 * number of elements in the list in the 21 bits above that.
	 */
	public final synchronized void pushState() {
		// Each part gets 21 bits; e.g. 10 items, top 3 and focus 5 give (10 << 42) | (3 << 21) |
		// 5.
		final long packedState = (((long) this.getItemCount() << 42) | ((long) this.topIndex << 21) | (this.focusIndex));
		this.undoStack.push(new Long(packedState));
	}


	/**
	 * Restores the state of the selection list which is stored on the top of the stack.
	 */
	public final synchronized void popState() {
		if (this.undoStack.empty()) {
			return;
		}
		final long packedState = ((Long) this.undoStack.pop()).longValue();
		// The snapshot is popped either way but applied only if the item count still matches, so a
		// state saved before items were added or removed is dropped unused.
		if ((int) ((packedState >>> 42) & 0x1FFFFFL) == this.getItemCount()) {
			this.topIndex = (int) ((packedState >>> 21) & 0x1FFFFFL);
			this.focusIndex = (int) (packedState & 0x1FFFFFL);
		}
	}


	/**
	 * Cuts the stack down to the given number of states and restores the topmost remaining one.
	 */
	public final synchronized void trimHistory(int preserveLast) {
		// Non-positive counts do nothing. setSize keeps the oldest entries at the bottom, then
		// popState restores the newest survivor; e.g. with 5 states and preserveLast 2, the
		// second-oldest is restored and one state remains.
		if (preserveLast > 0) {
			if (this.undoStack.size() > preserveLast) {
				this.undoStack.setSize(preserveLast);
			}
			this.popState();
		}
	}


	/**
	 * Restores the oldest stored state and discards all others.
	 */
	public final synchronized void undo() {
		this.trimHistory(1);
	}


	/**
	 * Clears the entire undo stack.
	 */
	public final synchronized void clearHistory() {
		this.undoStack.removeAllElements();
	}


	public final void beginUpdate() {
		synchronized (this.lock) {
			// Waits until no other caller holds the busy flag; an interrupt is swallowed and the
			// flag rechecked. The flag lives under lock, not this object's monitor, so
			// synchronized methods still run during an update; it only keeps other beginUpdate
			// callers out until endUpdate.
			while (this.busy) {
				try {
					this.lock.wait();
				}
				catch (Exception e) {
				}
			}
			this.busy = true;
		}
		this.stopScroller();
	}


	public final void endUpdate() {
		// Restarts the scroller for the current focus before the flag is released; notify wakes
		// one waiting beginUpdate caller.
		this.startScroller();
		synchronized (this.lock) {
			this.busy = false;
			this.lock.notify();
		}
	}


	public final synchronized int getItemCount() {
		return this.labels.size();
	}


	public final synchronized void addItem(String label, Image image, Object value) {
		this.labels.addElement(label);
		this.images.addElement(image);
		this.values.addElement(value);
		this.selectedFlags.addElement(Boolean.FALSE);
		// The first item added to an empty list becomes focused.
		if (this.focusIndex == -1) {
			this.focusIndex = 0;
		}
	}


	public final synchronized void insertItem(int index, String label, Image image, Object value) {
		// index may equal the count, which appends; other out-of-range indexes are ignored.
		if (index >= 0 && index <= this.getItemCount()) {
			this.labels.insertElementAt(label, index);
			this.images.insertElementAt(image, index);
			this.values.insertElementAt(value, index);
			this.selectedFlags.insertElementAt(Boolean.FALSE, index);
			// Inserting at or above the focus shifts it one down so the same item stays focused,
			// e.g. focus 2 and index 1 give focus 3; moveFocusDown also scrolls if the focus
			// leaves the visible rows.
			if (index <= this.focusIndex) {
				this.moveFocusDown();
			}
			// Covers inserting into an empty list, where focus was -1 and the check above did not
			// apply.
			if (this.focusIndex == -1) {
				this.focusIndex = 0;
			}
		}
	}


	public final synchronized void removeItem(int index) {
		if (this.isValidIndex(index)) {
			this.labels.removeElementAt(index);
			this.images.removeElementAt(index);
			this.values.removeElementAt(index);
			this.selectedFlags.removeElementAt(index);
			if (this.getItemCount() <= 0) {
				this.focusIndex = -1;
			}
			// Removing an item above the focus shifts it up to keep the same item; removing the
			// focused item leaves the index on the next item, clamped below when it was the last.
			if (index < this.focusIndex) {
				this.moveFocusUp();
			}
			if (this.focusIndex >= this.getItemCount()) {
				this.focusIndex = this.getItemCount() - 1;
			}
			// Pulls topIndex back so the last page stays full; e.g. 10 items, 4 rows and top 7
			// become 9 items with top 5.
			if (this.getItemCount() - this.topIndex < this.visibleRows) {
				this.topIndex = this.getItemCount() - this.visibleRows;
			}
			// Needed when there are fewer items than visible rows, which makes the value above
			// negative.
			if (this.topIndex < 0) {
				this.topIndex = 0;
			}
		}
	}


	public final synchronized void clear() {
		this.labels.removeAllElements();
		this.images.removeAllElements();
		this.values.removeAllElements();
		this.selectedFlags.removeAllElements();
		this.focusIndex = -1;
		this.topIndex = 0;
	}


	public final synchronized String getLabel(int index) {
		return this.isValidIndex(index) ? ((String) this.labels.elementAt(index)) : null;
	}


	public final synchronized Image getImage(int index) {
		return this.isValidIndex(index) ? ((Image) this.images.elementAt(index)) : null;
	}


	public final synchronized Object getValue(int index) {
		return this.isValidIndex(index) ? this.values.elementAt(index) : null;
	}


	public final synchronized boolean isSelected(int index) {
		// Identity comparison works because only the two Boolean constants are stored.
		return this.isValidIndex(index) ? this.selectedFlags.elementAt(index) == Boolean.TRUE : false;
	}


	public final synchronized void setLabel(int index, String label) {
		if (this.isValidIndex(index)) {
			this.labels.setElementAt(label, index);
		}
	}


	public final synchronized void setImage(int index, Image image) {
		if (this.isValidIndex(index)) {
			this.images.setElementAt(image, index);
		}
	}


	public final synchronized void setValue(int index, Object value) {
		if (this.isValidIndex(index)) {
			this.values.setElementAt(value, index);
		}
	}


	public final synchronized void setSelected(int index, boolean selected) {
		// Single-select lists ignore this, so their flags stay FALSE and selection reads fall back
		// to the focus.
		if (this.multiSelect && this.isValidIndex(index)) {
			this.selectedFlags.setElementAt(selected ? Boolean.TRUE : Boolean.FALSE, index);
		}
	}


	public final synchronized int getFocusIndex() {
		return this.focusIndex;
	}


	public final synchronized void setFocusIndex(int index) {
		// Does nothing on an empty list or when the clamped index is already focused; in the
		// second case topIndex is not adjusted either.
		if (this.getItemCount() <= 0) {
			return;
		}
		if (index < 0) {
			index = 0;
		}
		if (index >= this.getItemCount()) {
			index = this.getItemCount() - 1;
		}
		if (this.focusIndex == index) {
			return;
		}
		this.focusIndex = index;
		// Scrolls just enough to bring the new focus into view: up to it, or down so it sits on
		// the last visible row.
		if (this.focusIndex < this.topIndex) {
			this.topIndex = this.focusIndex;
		}
		if (this.focusIndex >= this.topIndex + this.visibleRows) {
			this.topIndex = this.focusIndex + 1 - this.visibleRows;
		}
		// If the window would reach past the last item, the focus goes on the last visible row;
		// e.g. 10 items, 4 rows and focus 8 with top 8 give top 5. Clamped at 0 when the list is
		// shorter than a page.
		if (this.topIndex + this.visibleRows > this.getItemCount()) {
			this.topIndex = (this.focusIndex - this.visibleRows) + 1;
			if (this.topIndex < 0) {
				this.topIndex = 0;
			}
		}
	}


	public final synchronized void focusByLabel(String label) {
		if (label != null) {
			for (int i = 0; i < this.labels.size(); i++) {
				// Case-insensitive; the first matching label wins and no match leaves the focus
				// unchanged.
				if (label.equalsIgnoreCase((String) this.labels.elementAt(i))) {
					this.setFocusIndex(i);
					break;
				}
			}
		}
	}


	public final synchronized int[] getSelectedIndexes() {
		int selectionCount = 0;
		int itemCount = this.getItemCount();
		// The first pass counts flagged items to size the array exactly; the second pass fills it.
		for (int i = 0; i < itemCount; i++) {
			if (this.selectedFlags.elementAt(i) == Boolean.TRUE) {
				selectionCount++;
			}
		}
		if (selectionCount > 0) {
			final int[] selection = new int[selectionCount];
			// Starts at -1 because the index is pre-incremented, so the first write lands at 0;
			// flags at 1 and 4 give {1, 4}.
			selectionCount = -1;
			for (int i = 0; i < itemCount; i++) {
				if (this.selectedFlags.elementAt(i) != Boolean.TRUE) {
					continue;
				}
				selection[++selectionCount] = i;
			}
			return selection;
		} else {
			// With nothing flagged, the focused item alone counts as the selection; an empty list
			// gives null.
			final int focusIndex = this.getFocusIndex();
			if (focusIndex == -1) {
				return null;
			}
			final int[] selection = new int[1];
			selection[0] = focusIndex;
			return selection;
		}
	}


	public final synchronized Object[] getSelectedValues() {
		// Same two-pass scheme and focus fallback as getSelectedIndexes, returning stored values
		// instead of indexes.
		int selectionCount = 0;
		int itemCount = this.getItemCount();
		for (int i = 0; i < itemCount; i++) {
			if (this.selectedFlags.elementAt(i) == Boolean.TRUE) {
				selectionCount++;
			}
		}
		if (selectionCount > 0) {
			final Object[] selection = new Object[selectionCount];
			selectionCount = -1;
			for (int i = 0; i < itemCount; i++) {
				if (this.selectedFlags.elementAt(i) != Boolean.TRUE) {
					continue;
				}
				selection[++selectionCount] = this.values.elementAt(i);
			}
			return selection;
		} else {
			final int focusIndex = this.getFocusIndex();
			if (focusIndex == -1) {
				return null;
			}
			final Object[] selection = new Object[1];
			selection[0] = this.values.elementAt(focusIndex);
			return selection;
		}
	}


	public final synchronized void selectAll() {
		// Unlike setSelected this does not check multiSelect, so it flags items in single-select
		// lists too.
		for (int i = 0; i < this.getItemCount(); i++) {
			this.selectedFlags.setElementAt(Boolean.TRUE, i);
		}
	}


	public final synchronized void invertSelection() {
		for (int i = 0; i < this.getItemCount(); i++) {
			if (this.selectedFlags.elementAt(i) == Boolean.TRUE) {
				this.selectedFlags.setElementAt(Boolean.FALSE, i);
			} else {
				this.selectedFlags.setElementAt(Boolean.TRUE, i);
			}
		}
	}


	public final synchronized void clearSelection() {
		for (int i = 0; i < this.getItemCount(); i++) {
			this.selectedFlags.setElementAt(Boolean.FALSE, i);
		}
	}


	public void onSizeChanged(boolean width, boolean height) {
		// A height change recomputes the row counts; a width change restarts the scroller because
		// startScroller measures the label against the current width.
		super.onSizeChanged(width, height);
		if (height) {
			this.updateGeometry();
		}
		if (width) {
			this.stopScroller();
			this.startScroller();
		}
	}


	public void setLanguage(String languageCode) {
		// Direction is read before switching language; the scroller restarts only when it flips,
		// since startScroller computes offset and space differently for right-to-left text.
		final boolean isRtl = this.isRtl();
		super.setLanguage(languageCode);
		if (isRtl != this.isRtl()) {
			this.stopScroller();
			this.startScroller();
		}
	}


	public boolean handleKeyEvent(KeyInfo key, int keyMask) {
		if (super.handleKeyEvent(key, keyMask)) {
			return true;
		}
		boolean repaint = false;
		// In multi-select lists # or * toggles the focused item, then falls through with repaint
		// set so the focus also moves down one row, wrapping to the first.
		if (this.multiSelect && (key.isHash() || key.isStar())) {
			int focus = this.getFocusIndex();
			if (focus == -1) {
				return true;
			}
			this.setSelected(focus, !this.isSelected(focus));
			repaint = true;
			this.refreshSoftKeys(true);
			// With a single item there is nowhere to move, so only its row is redrawn.
			if (this.getItemCount() <= 1) {
				if (this.isShown() && this.isActive()) {
					this.paintItem(focus);
					this.paintItemRow(focus);
				}
				return true;
			}
		}
		final boolean up;
		// up is assigned inside the condition and evaluated first, so it is set before the branch;
		// a toggle with neither key takes the down path.
		if ((up = key.isUp()) || key.isDown() || repaint) {
			if (this.getItemCount() <= 1) {
				return true;
			}
			this.stopScroller();
			int topBefore = this.getTopIndex();
			if (up) {
				// At either end the focus wraps to the other end; topBefore -1 cannot equal a top
				// index, which forces the full repaint below.
				if (!this.moveFocusUp()) {
					topBefore = -1;
					this.focusLast();
				}
			} else {
				if (!this.moveFocusDown()) {
					topBefore = -1;
					this.resetPosition();
				}
			}
			if (this.isShown() && this.isActive()) {
				// When the page did not scroll only the old and new focus rows are redrawn:
				// focus-1 and focus after moving down, focus and focus+1 after moving up. Moving
				// from 3 to 4 paints rows 3 and 4.
				if (topBefore == this.getTopIndex()) {
					int from = this.getFocus() - (up ? 0 : 1);
					this.paintItems(from, 2);
					this.paintRows(from, 2);
				} else {
					this.repaintTail();
					this.repaintSelf();
				}
			}
			this.startScroller();
			return true;
		} else {
			return false;
		}
	}


	public boolean handlePointer(int px, int py, int gesture) {
		if (super.handlePointer(px, py, gesture)) {
			return true;
		}
		final int currentGesture = this.getLastX();
		final int row = this.getLastY();
		// Acts only when getLastX returns one of this list's two tokens or -1; any other value
		// makes it return false without changes.
		if (currentGesture != this.gestureTokenA && currentGesture != this.gestureTokenB && currentGesture != -1) {
			return false;
		}
		try {
			// Selection toggling: gesture 2 while token B is current, or gesture 1 within the
			// list's height below the indent.
			if (this.multiSelect && ((gesture == 0x0002 && currentGesture == this.gestureTokenB) || (gesture == 0x0001 && py >= this.getY() + this.indentWidth && py <= this.getY() + this.getHeight()))) {
				int selectIndex;
				if ((selectIndex = this.indexAt(py)) != -1) {
					if (gesture == 0x0001) {
						// Gesture 1 toggles only in the leading strip of 4 pixels, plus the icon
						// width and 1: left edge normally, right edge in right-to-left layout. A
						// 16-pixel icon gives a 21-pixel strip.
						int hitTest = 4;
						final Image image = this.getImage(selectIndex);
						if (image != null) {
							hitTest += 1 + image.getWidth();
						}
						if (this.isRtl()) {
							if (px < this.getX() + this.getWidth() - hitTest) {
								selectIndex = -1;
							}
						} else {
							if (px > this.getX() + hitTest) {
								selectIndex = -1;
							}
						}
					} else {
						// Gesture 2 toggles a row only when it differs from the row getLastY
						// returned, so a drag flips each newly entered row once.
						if (row == selectIndex) {
							selectIndex = -1;
						}
					}
					if (selectIndex != -1) {
						// Token B and the row are passed to setPosition before toggling;
						// setFocusAt with force repaints even when the focus did not move, so the
						// new mark shows.
						this.setPosition(this.gestureTokenB, selectIndex, false);
						this.selectedFlags.setElementAt(this.selectedFlags.elementAt(selectIndex) == Boolean.TRUE ? Boolean.FALSE : Boolean.TRUE, selectIndex);
						this.setFocusAt(selectIndex, true);
						return true;
					}
				} else {
					// Pointer off any row during a token-B gesture passes -1 as the row.
					if (currentGesture == this.gestureTokenB) {
						this.setPosition(this.gestureTokenB, -1, false);
					}
				}
			}
			// The rest runs only for gesture 2 under token A, or gesture 1 inside the list bounds
			// below the indent.
			if ((gesture != 0x0002 || currentGesture != this.gestureTokenA) && (gesture != 0x0001 || px < this.getX() || px > this.getX() + this.getWidth() || py < this.getY() + this.indentWidth || py > this.getY() + this.getHeight())) {
				return false;
			}
			if (gesture != 0x0002) {
				// Gesture 1 focuses the touched row and records its y coordinate as the drag
				// origin.
				final int touchIndex = this.selectAt(py);
				this.dragStartX = py;
				if (touchIndex != -1) {
					// Touching a different row, or the same row once getElapsedMillis exceeds 600,
					// starts a token-A gesture; a quick repeat on the same row calls
					// onFocusChanged and clears the gesture state.
					if (row != touchIndex || this.getElapsedMillis() > 600) {
						this.setPosition(this.gestureTokenA, touchIndex, true);
					} else {
						this.onFocusChanged(touchIndex);
						this.setPosition(-1, -1, false);
					}
				}
				return true;
			}
			final int itemCount = this.getItemCount();
			final int pageSize = this.getRowsPerPage();
			// Drag scrolling applies only when the items overflow one page.
			if (itemCount > pageSize) {
				// Scrolls in whole rows; e.g. rowHeight 20, origin 300 and py 255 give offset 2,
				// and the origin moves to 260 so the leftover 5 pixels count toward the next step.
				final int offset = (this.dragStartX - py) / this.rowHeight;
				if (offset == 0) {
					return true;
				}
				this.dragStartX -= offset * this.rowHeight;
				final boolean scroll;
				boolean focusChanged = false;
				synchronized (this) {
					int top = this.topIndex;
					this.topIndex += offset;
					if (this.topIndex < 0) {
						this.topIndex = 0;
					}
					// Clamps so the last page stays full; the focus is then pulled into the new
					// window.
					if (this.topIndex + pageSize >= itemCount) {
						this.topIndex = itemCount - pageSize;
					}
					scroll = this.topIndex != top;
					if (this.focusIndex < this.topIndex) {
						focusChanged = true;
						this.focusIndex = this.topIndex;
					}
					if (this.focusIndex >= this.topIndex + pageSize) {
						focusChanged = true;
						this.focusIndex = (this.topIndex + pageSize) - 1;
					}
				}
				// Painting and the scroller run outside the monitor block; the scroller restarts
				// only when the focus moved.
				if (focusChanged) {
					this.stopScroller();
				}
				if ((focusChanged || scroll) && this.isShown() && this.isActive()) {
					this.paint(true);
				}
				if (focusChanged) {
					this.startScroller();
				}
			}
			return true;
		} finally {
			// Runs on every exit, including early returns: gesture 3 during an active gesture
			// clears the token while keeping the row.
			if (currentGesture != -1 && gesture == 0x0003) {
				this.setPosition(-1, row, false);
			}
		}
	}


	/**
	 * Does nothing here; handlePointer calls it when the same row is touched again within the time
	 * limit.
	 */
	protected void onFocusChanged(int focusIndex) {/* intentionally empty */
	}


	protected void layout() {
		// Redraws every visible row and clears the area below the last item.
		this.repaintTail();
	}


	protected final synchronized void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}


	/**
	 * Gets the vertical offset of the first row.
	 * 
	 * @return the offset in pixels
	 */
	protected final int getIndent() {
		return this.indentWidth;
	}


	/**
	 * Sets the vertical offset of the first row.
	 * 
	 * @param indentWidth the offset in pixels
	 */
	protected final void setIndent(int indentWidth) {
		if (this.indentWidth != indentWidth) {
			// Row counts depend on the indent, so they are recomputed.
			this.indentWidth = indentWidth;
			this.updateGeometry();
		}
	}


	/**
	 * Paints a given list item. The function will automatically ignore requests to paint invisible items.
	 * 
	 * @param index the index of the list item
	 */
	protected final void paintItem(int index) {
		// renderPos is the screen row; items above the top or past the visible and partial rows
		// are skipped.
		int renderPos = index - this.getTopIndex();
		if (!this.isValidIndex(index) || !this.isRowVisible(renderPos, true)) {
			return;
		}
		final String text = this.getLabel(index);
		final Image image = this.getImage(index);
		final boolean selected = this.isSelected(index);
		final boolean hasFocus = index == this.getFocus();
		final int y = this.rowTop(renderPos);
		final int w = this.getWidth() - 4;
		final int left = this.getInnerPad();
		final int right = w - 1 + left;
		final Graphics g = this.getGraphics();
		this.setClipTo(g);
		// Flagged items get a tinted background, others white.
		int color = selected ? 0xE5FAAA : 0xFFFFFF;
		if (hasFocus) { // render the focused item
			g.setColor(color);
			// The focused row fills the side margins, then draws one gradient line per pixel row
			// between the rounded border's top and bottom edges, since gradientSteps equals
			// rowHeight - 2.
			g.fillRect(0, y, this.getInnerPad() + 2, this.rowHeight);
			g.fillRect(this.getWidth() - this.getRightPad() - 2, y, this.getRightPad() + 2, this.rowHeight);
			final int[] gradient = selected ? this.selectedGradient : this.unselectedGradient;
			for (int i = 0, ny = y + 1; i < this.gradientSteps; i++, ny++) {
				g.setColor(gradient[i]);
				g.drawLine(left + 1, ny, right - 1, ny);
			}
			g.setColor(0x99DEFD);
			g.drawRoundRect(left, y, w - 1, this.rowHeight - 1, 6, 6);
		} else { // plain background for unfocused items
			g.setColor(color);
			g.fillRect(0, y, this.getWidth(), this.rowHeight);
		}
		// draw the icon and label
		ColorHelper.applyFont(g, 0);
		g.setColor(selected ? 0x000000 : 0x000000);
		if (this.isRtl()) {
			int rr = 2;
			if (image != null) {
				rr += 1 + image.getWidth();
				g.drawImage(image, right, y + this.iconOffset, Graphics.RIGHT | Graphics.TOP);
			}
			if (text != null) {
				// In right-to-left layout the icon sits at the right edge and the text clip ends
				// before it; the clip top is also lowered by indentWidth.
				g.setClip(left + 1, g.getClipY() + this.indentWidth, w - rr - 1, g.getClipHeight() - this.indentWidth);
				// getScrollOffset shifts the text while the scroller runs for this item, otherwise
				// it is 0.
				g.drawString(text, right + 1 - (rr + this.getScrollOffset(index)), y + this.textOffset, Graphics.RIGHT | Graphics.TOP);
			}
		} else {
			int ll = left + 2;
			if (image != null) {
				ll += 1 + image.getWidth();
				g.drawImage(image, left + 1, y + this.iconOffset, Graphics.LEFT | Graphics.TOP);
			}
			if (text != null) {
				// The text clip starts after the icon and stops before the right padding, so a
				// long label is cut rather than overdrawn.
				g.setClip(ll, g.getClipY() + this.indentWidth, this.getWidth() - ll - (this.getRightPad() + 1), g.getClipHeight() - this.indentWidth);
				g.drawString(text, ll + this.getScrollOffset(index), y + this.textOffset, Graphics.LEFT | Graphics.TOP);
			}
		}
		this.flush();
	}


	/**
	 * Paints a given range of list items.
	 * 
	 * @param firstIndex the first target list index
	 * @param lastIndex the number of items to paint
	 */
	protected final void paintItems(int firstIndex, int lastIndex) {
		// Indexes past the end or off screen are skipped by paintItem.
		for (int i = 0, index = firstIndex; i < lastIndex; i++, index++) {
			this.paintItem(index);
		}
	}


	/**
	 * Requests a screen update for a given line of the list.
	 * 
	 * @param index the index of the list item
	 */
	protected final void paintItemRow(int index) {
		this.paintRows(index, 1);
	}


	/**
	 * Requests a screen update for a given range of lines of the list.
	 * 
	 * @param index the index of the first list row
	 * @param count the number of rows to update
	 */
	protected final void paintRows(int index, int count) {
		int positionPos = index - this.getTopIndex();
		// Only the first row's visibility is checked; the repaint region covers count rows from
		// there.
		if (!this.isValidIndex(index) || !this.isRowVisible(positionPos, true)) {
			return;
		}
		this.repaintRegion(this.getX(), this.rowTop(positionPos), this.getWidth(), this.rowHeight * count);
	}


	// private helper methods
	private final int getInnerPad() {
		return this.isRtl() ? 2 : 2;
	}


	private final int getRightPad() {
		return this.isRtl() ? 2 : 2;
	}


	private final int rowTop(int rowIndex) {
		// E.g. component y 40, indent 10, rowHeight 20 and row 2 give 90.
		return this.getY() + this.indentWidth + this.rowHeight * rowIndex;
	}


	private final synchronized int getRowsPerPage() {
		return this.visibleRows;
	}


	private final synchronized int getTopIndex() {
		return this.topIndex;
	}


	private final synchronized int getFocus() {
		return this.focusIndex;
	}


	private final boolean isValidIndex(int index) {
		return index >= 0 && index < this.getItemCount();
	}


	private final synchronized boolean isRowVisible(int index, boolean includeFringe) {
		// includeFringe also counts the partially shown row; startScroller passes false so only
		// fully visible focused rows scroll.
		return index >= 0 && index < (this.visibleRows + (includeFringe ? this.partialRows : 0));
	}


	private final synchronized void resetPosition() {
		// Wrap target when moving down from the last item.
		this.focusIndex = 0;
		this.topIndex = 0;
	}


	private final synchronized void focusLast() {
		// Wrap target when moving up from the first item: focus on the last item with the last
		// page full, or top 0 for short lists.
		this.focusIndex = this.getItemCount() - 1;
		this.topIndex = this.getItemCount() - this.visibleRows;
		if (this.topIndex < 0) {
			this.topIndex = 0;
		}
	}


	private final synchronized boolean moveFocusDown() {
		// Returns false at the last item so the caller can wrap; topIndex advances once the focus
		// passes the bottom visible row.
		if (this.focusIndex < this.getItemCount() - 1) {
			this.focusIndex++;
			if ((this.focusIndex - this.topIndex) >= this.visibleRows) {
				this.topIndex++;
			}
			return true;
		}
		return false;
	}


	private final synchronized boolean moveFocusUp() {
		// Mirror of moveFocusDown: false at the first item, and topIndex drops when the focus goes
		// above the top row.
		if (this.focusIndex > 0) {
			this.focusIndex--;
			if ((this.focusIndex - this.topIndex) < 0) {
				this.topIndex--;
			}
			return true;
		}
		return false;
	}


	private final int indexAt(int py) {
		// Integer division truncates toward zero, so a y up to rowHeight - 1 pixels above the
		// first row also gives row 0. The result is -1 below the page or past the last item.
		int row = (py - this.getY() - this.indentWidth) / this.rowHeight;
		if (row >= 0 && row < this.getRowsPerPage()) {
			row += this.getTopIndex();
			if (row >= this.getItemCount()) {
				return -1;
			}
			return row;
		}
		return -1;
	}


	private final void setFocusAt(int index, boolean force) {
		// old is read before the change so both previous and new rows are repainted; paintItem
		// ignores -1.
		final int old = this.getFocus();
		if (old == index && !force) {
			return;
		}
		// The scroller is stopped before the focus moves and restarted after, so it picks up the
		// new focused label.
		this.stopScroller();
		synchronized (this) {
			this.focusIndex = index;
		}
		if (this.isShown() && this.isActive()) {
			this.paintItem(index);
			this.paintItem(old);
			this.repaintSelf();
		}
		this.startScroller();
	}


	private final int selectAt(int py) {
		int row;
		if ((row = this.indexAt(py)) == -1) {
			return -1;
		}
		this.setFocusAt(row, false);
		return row;
	}


	private final void repaintTail() {
		int first, last;
		first = this.getTopIndex();
		last = this.getItemCount() - first;
		final boolean restUp;
		synchronized (this) {
			// Paints from the top index through the visible and partial rows, fewer when the list
			// ends first.
			if (last > this.visibleRows + this.partialRows) {
				last = this.visibleRows + this.partialRows;
			}
			restUp = last < this.visibleRows + this.partialRows;
		}
		this.paintItems(first, last);
		// When the list ends above the bottom, the host height below the last item is filled
		// white; e.g. 3 items with 5 visible and 1 partial row clear from row 3 down.
		if (restUp) {
			final Graphics g = this.getGraphics();
			this.setClipTo(g);
			final int y = this.rowTop(last);
			g.setColor(0xFFFFFF);
			g.fillRect(this.getX(), y, this.getWidth(), this.getHost().getHeight() - y);
			this.flush();
		}
	}


	private final synchronized void updateGeometry() {
		// E.g. height 100, indent 10 and rowHeight 20 give 4 full rows and 1 partial row from the
		// 10-pixel remainder.
		final int r = this.getHeight() - this.indentWidth;
		this.partialRows = r % this.rowHeight > 0 ? 1 : 0;
		this.visibleRows = r / this.rowHeight;
		this.setFocusIndex(this.focusIndex);
	}


	private final void initLayout(int requestedRowHeight) {
		// Rows are at least the font height; e.g. font 14 and request 10 give iconOffset (14 - 10)
		// >> 1 = 2, rowHeight 16 and 14 gradient steps.
		final int minRowHeight = Math.max(ColorHelper.getFontHeight(0), requestedRowHeight);
		this.iconOffset = (minRowHeight - requestedRowHeight >> 1) + 0;
		this.textOffset = ColorHelper.getTextBaseline(0, 1, minRowHeight);
		this.rowHeight = 0 + minRowHeight + 0 + 2;
		this.gradientSteps = this.rowHeight - 2;
		this.selectedGradient = unnamed.ColorGradient.createGradient(0xE5FAAA, 0xD5EFFC, this.gradientSteps);
		this.unselectedGradient = unnamed.ColorGradient.createGradient(0xFFFFFF, 0xD5EFFC, this.gradientSteps);
	}


	private final synchronized void startScroller() {
		if (this.tooltip != null) { /* already running */
			return;
		}
		// Only a focused row fully on screen is scrolled; this also stops empty lists, whose focus
		// -1 is never a visible row.
		if (!this.isRowVisible(this.focusIndex - this.topIndex, false)) {
			return;
		}
		final Image image = (Image) this.images.elementAt(this.focusIndex);
		int offset, space;
		// offset is where the label starts and space the width left for it after paddings and the
		// icon.
		if (this.isRtl()) {
			offset = 3;
			space = this.getWidth() - 2 - 2 - 2 - 1;
			if (image != null) {
				space -= 1 + image.getWidth();
			}
		} else {
			offset = 4;
			if (image != null) {
				offset += 1 + image.getWidth();
			}
			space = (this.getWidth() - offset) - (2 + 1);
		}
		final int advance;
		// A scroller starts only when the label is wider than that space.
		if ((advance = ColorHelper.stringWidth(0, (String) this.labels.elementAt(this.focusIndex))) > space) {
			(this.tooltip = new ScrollingLabel(this, this.focusIndex, advance, offset, space)).start();
		}
	}


	private final synchronized void stopScroller() {
		// Interrupts the thread and drops it, so getScrollOffset returns 0 until the next start.
		if (this.tooltip != null) {
			this.tooltip.interrupt();
			this.tooltip = null;
		}
	}


	private final synchronized int getScrollOffset(int index) {
		return this.tooltip != null ? this.tooltip.getOffsetFor(index) : 0;
	}


	// package-level accessors to private state
	static int topIndexOf(SelectionList list) {
		return list.getTopIndex();
	}


	static int rowTopOf(SelectionList list, int rowIndex) {
		return list.rowTop(rowIndex);
	}


	static int rowHeightOf(SelectionList list) {
		return list.rowHeight;
	}


	static int[] selectedGradientOf(SelectionList list) {
		return list.selectedGradient;
	}


	static int[] unselectedGradientOf(SelectionList list) {
		return list.unselectedGradient;
	}


	static int gradientStepsOf(SelectionList list) {
		return list.gradientSteps;
	}


	static int textOffsetOf(SelectionList list) {
		return list.textOffset;
	}


	static int innerPadOf(SelectionList list) {
		return list.getInnerPad();
	}
}
