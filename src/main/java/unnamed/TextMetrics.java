package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*******************************************************************************
 * This class read metrics from the text.
 */
public final class TextMetrics {

	/*
	 * Return text metrics actual height.
	 */
	public final int getHeight() {
		return height;
	}

	/*
	 * Return text internal spacing row, relative to the top of the text elements.
	 */
	public final int getSpacing() {
		return spacing;
	}

	/*
	 * Check if a text container height is odd compared with this text elements height.
	 */
	public final boolean isOddOffset(int maxHeight) {
		// When the offset is odd, centerOffset and roundedCenter differ by one.
		return (computeOffset(maxHeight) & 1) == 1;
	}

	/*
	 * Return actual top coordinate of the text elements center in the container.
	 */
	public final int centerOffset(int y, int maxHeight) {
		// Example: offset 5 gives y + 2 here and y + 3 in roundedCenter.
		return y + (computeOffset(maxHeight) >> 1);
	}

	/*
	 * Return actual top coordinate of the text elements center in the container, rounded up.
	 */
	public final int roundedCenter(int y, int maxHeight) {
		final int offset = computeOffset(maxHeight);
		return y + (offset >> 1) + (offset & 1);
	}

	/*
	 * Compute given string text metrics.
	 */
	public final static TextMetrics measure(Font font, String text) {
		return measureWithSpacing(font, text, false);
	}

	/*
	 * Compute given string text metrics.
	 */
	public final static TextMetrics measureWithSpacing(Font font, String text, boolean lookForSpacing) {

		// draw text into a temporary image
		final Image image = renderToImage(font, text);

		// check image
		if (image == null) return null;

		// prepare data
		final int width = image.getWidth();
		final int[] line = new int[width];

		// look for pixels outside of the common baseline for the font
		int top = 0;
		int bottom = 0;
		int spacing = 0;		
		final int fontHeight = font.getHeight();

		// check outside of the common baseline for the font
		for (int i = 0; i < fontHeight; i++) {
			// A row holds ink when any pixel has nonzero RGB; alpha is ignored. top stays 0 if no
			// row in the font height holds ink.
			image.getRGB(line, 0, width, 0, i, width, 1);
			if (!isBlankRow(line)) { 
				top = i; 
				break;
			}
		} // end for each pixel row from the top
		final int baseHeight = fontHeight - 1;
		for (int i = baseHeight; i >= 0; i--) {
			image.getRGB(line, 0, width, 0, i, width, 1);
			if (!isBlankRow(line)) { 
				// bottom counts blank rows below the last inked row.
				bottom = baseHeight - i; 
				break;
			}
		} // end for each pixel row from the bottom

		// check inside of the common baseline for blank spaces
		if (lookForSpacing) {

			// prepare data
			int min = Integer.MAX_VALUE;
			int max = Integer.MIN_VALUE;

			// check for blank rows
			int filled;
			// A row with at most half the pixels of the densest row so far becomes the spacing
			// candidate if thinner than the last one; a later row over twice that minimum and over
			// half the maximum drops the candidate.
			for (int i = top; i < fontHeight - bottom; i++) {

				// compute row pixels
				image.getRGB(line, 0, width, 0, i, width, 1);
				filled = countOpaquePixels(line);

				// update max pixels
				if (filled > max) max = filled;

				// look for a low pixel row
				if (filled < min && filled <= max >> 1) {

					// possible spacing row
					spacing = i;
					min = filled;

					// check if we already found a reduced area
				} else if (min < max >> 1 && filled > min << 1 && filled > max >> 1) {

					// big gap, area out of scope
					min = Integer.MAX_VALUE;
					spacing = 0;
				}

			} // end for each row

		} // end look for spacing

		// compute absolute height
		int height = fontHeight - bottom - top;
		// spacing becomes relative to top; when unset or past height it falls back to height.
		spacing -= top;
		if (spacing <= 0 || spacing > height) {
			spacing = height;
		}

		// encode to a class instance
		return new TextMetrics(top, height, bottom, fontHeight, spacing);
	}

	// local values
	private int top;
	private int height; 
	private int bottomBlank;
	private int fontHeight;
	private int spacing;

	/*
	 * Private constructor, called by the static builder.
	 */
	private TextMetrics(int top, int height, int bottomBlank, int fontHeight, int spacing) {
		this.top = top;
		this.height = height;
		this.bottomBlank = bottomBlank;
		this.fontHeight = fontHeight;
		this.spacing = spacing;
	}

	/*
	 * Return the offset from the text elements center to the container center.
	 */
	private final int computeOffset(int maxHeight) {
		// Example: maxHeight 20, fontHeight 16, top 3, bottomBlank 2 gives 20 - 16 + (2 - 3) = 3.
		return maxHeight - fontHeight + (bottomBlank - top);
	}

	/*
	 * Check if an integer pixels array represents an empty row of pixels.
	 */
	private final static boolean isBlankRow(int[] line) {
		for (int i = 0; i < line.length; i++)
			if ((line[i] & 0xffffff) != 0) return false;
		return true;
	}

	/*
	 * Count how many opaque pixels there are in an integer array.
	 */
	private final static int countOpaquePixels(int[] line) {
		int result = 0;
		for (int i = 0; i < line.length; i++) {
			if ((line[i] & 0xffffff) != 0) result++;
		}
		return result;
	}

	/*
	 * Return a temporary image containing the text rendered with current font.
	 */
	private final static Image renderToImage(Font font, String text) {

		// check parameters
		if (font == null || text == null) return null;

		// make sure the text is trimmed
		text = text.trim();
		// Null or blank text yields null, so measure returns null for it.
		if (text.length() <= 0) return null;		

		// compute text sizes
		int rwidth = font.stringWidth(text);
		// Width is rounded up to a multiple of 4, e.g. 29 becomes 32.
		final int pad = rwidth & 3;
		rwidth += pad != 0 ? 4 - pad : 0;
		final int rheight = font.getHeight() + 1;

		// create image to render into
		final Image image = Image.createImage(rwidth, rheight);

		// prepare graphics
		final Graphics g = image.getGraphics();
		// White on black, so nonzero RGB marks glyph pixels for isBlankRow and countOpaquePixels.
		g.setColor(0x000000);
		g.fillRect(0, 0, rwidth, rheight);
		g.setFont(font);
		g.setColor(0xffffff);
		g.drawString(text, 0, 0, Graphics.LEFT | Graphics.TOP);

		// done
		return image;
	}

}
