package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A box with a horizontal bar drawn in the space reserved at the bottom. It runs either
 * determinate (0 to maximum, with a percent label) or indeterminate (a sliding segment).
 */
public class ProgressBar extends ScrollableList
{ private int barX; // x-coordinate of the bar
  private int barWidth; // bar width
  private int barY; // y-coordinate of the progress bar
  private int fillX; // x-coordinate of the bar fill
  private int trackWidth; // track width
  private int value; // current value of the progress bar
  private int maximum; // maximum value, -1 for an indeterminate progress bar
  /**
   * Offset of the sliding segment from fillX. It may be negative while the segment enters from the
   * left.
   */
  private int indicatorOffset;
  /**
   * Pixels per value unit. Used only when maximum is not -1.
   */
  private float unitScale;
  /**
   * Width of the sliding segment: a quarter of the track.
   */
  private int segmentWidth;
  /**
   * These statics are shared by all bars and computed once by initStatics.
   */
  private static int barHeight; // height of the bar
  private static int segmentCount;
  private static int labelY; // y-offset of the label
  private static int[] topColors;
  private static int[] bottomColors;

  /**
   * Creates a new progress bar.
   */
  public ProgressBar(BaseCanvas parent, String title, int x, int y, int width, String[] buttons, Image icon)
  { super(parent, title, x, y, buttons, 23, width, icon);
    // The statics must exist before painting. maximum is set before computeBounds because
    // computeScale divides by it.
    initStatics();
    // Set the default maximum value
    this.maximum =  100;
    // Compute the boundaries
    computeBounds();
    // Compute the vertical position of the bar
    computeY();
  }

  /**
   * Creates a new progress bar.
   */
  public ProgressBar(BaseCanvas parent, String title, int x, int y, int width, String[] buttons, int iconManager)
  { super(parent, title, x, y, buttons, 23, width, iconManager);
    // Same order as the other constructor: statics first, then maximum, then the bounds that
    // depend on it.
    initStatics();
    // Set the default maximum value
    this.maximum =  100;
    // Compute the boundaries
    computeBounds();
    // Compute the vertical position of the bar
    computeY();
  }

  /**
   * Sets the current value of the progress bar.
   */
  public final synchronized void setValue(int value)
  { // Update the value
    // The value is clamped to [0, maximum]. In indeterminate mode the value itself is not shown:
    // each call only moves the segment 5 px, and once it passes the track it restarts at
    // -segmentWidth so it slides in again from the left.
    this.value = value;
    // Check if the value seems to be okay
    if (this.value < 0)
      this.value = 0;
    if (this.maximum != -1)
    { // Check if the value seems to be okay
      if (this.value > this.maximum)
        this.value = this.maximum;
    }
    else
    { // Update the position of the indicator
      this.indicatorOffset += 5;
      if (this.indicatorOffset >= this.trackWidth)
        this.indicatorOffset = -this.segmentWidth;
    }
  }

  /**
   * Sets the maximum value and switches between the indeterminate and the standard progress bar.
   */
  public final synchronized void setMaximum(int maximum)
  { // Check if the new maximum value is valid
    // A maximum of zero or less switches to indeterminate mode. The scale is recomputed only for a
    // positive maximum.
    if (maximum > 0)
    { // Update the parameters
      if (this.value > maximum)
        this.value = maximum;
      this.maximum =  maximum;
      // Compute x-scale
      computeScale();
    }
    else
    { // Reset the position of the sliding indicator
      this.indicatorOffset = -this.segmentWidth;
      // Switch to indeterminate progress bar
      this.maximum = -1;
    }
  }

  /**
   * x reports a width change, y a height change.
   */
  public final void onSizeChanged(boolean x, boolean y)
  { // Size of the label has changed
    super.onSizeChanged(x, y);
    // Check if the width has changed
    if (x)
    { // Compute the boundaries
      computeBounds();
    }
    // Check if the height has changed
    if (y)
    { // Compute the vertical position of the bar
      computeY();
    }
  }

  protected final void layout()
  { // Call super implementation
    super.layout();
    // Paint the progress bar
    paint(true, false);
  }

  protected final void paint(boolean full, boolean areaOnly)
  { // Take snapshots of attributes
    int barX;
    int barY;
    int barWidth;
    int fillX;
    int trackWidth;
    int segmentWidth;
    int value;
    int indicatorOffset;
    int maximum;
    float unitScale;
    // Fields are copied under the lock so that setValue or setMaximum from another thread cannot
    // mix old and new values during drawing. Drawing itself happens outside the lock.
    synchronized (this)
    { barX = this.barX;
      barY = this.barY;
      barWidth = this.barWidth;
      fillX = this.fillX;
      trackWidth = this.trackWidth;
      segmentWidth = this.segmentWidth;
      value = this.value;
      indicatorOffset = this.indicatorOffset;
      maximum = this.maximum;
      unitScale = this.unitScale;
    }
    // Obtain graphics context
    Graphics g = getGraphics();
    // Set the clipping area to the box border
    clipToBox(g);
    // Clear background
    if (full)
    { // Compute the coordinates
      g.setColor(0xFFFFFF);
      g.fillRect(getInnerLeft(), barY, getInnerWidth(), getReservedHeight());
    }
    // Draw the border
    g.setColor(0x777777);
    g.drawRoundRect(barX, barY, barWidth - 1, barHeight - 1, 4, 4);
    if (maximum != -1)
    { // Convert the value to the width scaled unit
      // For example, with trackWidth 200 and maximum 100, the scale is 2.0 and value 30 fills 60
      // px.
      int valueScaled = (int) (value * unitScale);
      int slidePos = fillX + valueScaled;
      int slideMaxPos = fillX + trackWidth - 1;
      // Draw the filled part
      if (valueScaled > 0)
      { for (int i = 0, uy = barY + 1; i < segmentCount; i ++, uy ++)
        { // Set color
          g.setColor(topColors[i]);
          g.drawLine(fillX, uy, slidePos - 1, uy);
        }
      }
      // Draw the remaining empty part
      if (valueScaled < trackWidth)
      { for (int i = 0, uy = barY + 1; i < segmentCount; i ++, uy ++)
        { // Set color
          g.setColor(bottomColors[i]);
          g.drawLine(slidePos, uy, slideMaxPos, uy);
        }
      }
      // Get the percent complete
      long f = value * 100L;
      // Percent with two decimals. The multiplication uses long to avoid int overflow. For
      // example, value 1 and maximum 8 give "12.50%", and value 1 and maximum 3 give "33.33%". A
      // fraction below 10 gets a leading 0, as in "x.05%".
      long pc = f / maximum;
      long pcq = (f % maximum) * 100L / maximum;
      g.setColor(0x444444);
      ColorHelper.applyFont(g, 0);
      g.drawString(Long.toString(pc) + (pcq < 10L ? ".0" : ".") + Long.toString(pcq) + "%", fillX + (trackWidth >> 1), barY + labelY, Graphics.HCENTER | Graphics.TOP);
    }
    else
    { // Compute the points of interest (X coordinates)
      // The segment covers slidePos to slideMaxPos - 1 and may stick out on either side. Each part
      // is clamped to the track [fillX, maxX], and a part is drawn only if something of it
      // remains.
      int slidePos = fillX + indicatorOffset;
      int slideMaxPos = slidePos + segmentWidth;
      int slidePosTrimmed = slidePos - 1;
      int slideMaxPosTrimmed = slideMaxPos - 1;
      // Compute the maximum x of the sliding indicator
      int maxX = fillX + trackWidth - 1;
      // Trim the coordinates
      slidePos = slidePos < fillX ? fillX : slidePos;
      slidePosTrimmed = slidePosTrimmed > maxX ? maxX : slidePosTrimmed;
      slideMaxPosTrimmed = slideMaxPosTrimmed > maxX ? maxX : slideMaxPosTrimmed;
      // Check if the left part of the background is displayed
      if (fillX <= slidePosTrimmed)
      { for (int i = 0, uy = barY + 1; i < segmentCount; i ++, uy ++)
        { // Set color
          g.setColor(bottomColors[i]);
          g.drawLine(fillX, uy, slidePosTrimmed, uy);
        }
      }
      // Check if the sliding indicator is displayed
      if (slidePos <= slideMaxPosTrimmed && slidePos <= maxX)
      { for (int i = 0, uy = barY + 1; i < segmentCount; i ++, uy ++)
        { // Set color
          g.setColor(topColors[i]);
          g.drawLine(slidePos, uy, slideMaxPosTrimmed, uy);
        }
      }
      // Check if the right part of the background is displayed
      if (slideMaxPos <= maxX)
      { for (int i = 0, uy = barY + 1; i < segmentCount; i ++, uy ++)
        { // Set color
          g.setColor(bottomColors[i]);
          g.drawLine(slideMaxPos, uy, maxX, uy);
        }
      }
    }
    // Flush graphics
    flush();
    // Schedule repainting the area with ProgressBar on it
    if (areaOnly)
    { // Schedule repainting the progress bar
      repaintRegion(getInnerLeft(), barY, getInnerWidth(), getReservedHeight());
    }
  }

  /**
   * Computes the boundaries of the progress bar (X coordinate, width, scale).
   */
  private final synchronized void computeBounds()
  { // Compute the boundaries
    // A 6 px margin on each side and a 1 px border. For example, an inner width of 240 gives
    // barWidth 228, trackWidth 226 and segmentWidth 56.
    this.barX = getInnerLeft() + 6;
    this.barWidth = getInnerWidth() - 6 - 6;
    this.fillX = this.barX + 1;
    this.trackWidth = this.barWidth - 2;
    this.segmentWidth = (this.trackWidth * 25) / 100;
    // Compute the unit scale
    computeScale();
  }

  /**
   * Computes the vertical position of the progress bar.
   */
  private final synchronized void computeY()
  { // Compute the vertical position of the progress bar
    // Places the bar at the top of the reserved area at the bottom of the box.
    barY = getInnerBottom() - getReservedHeight() + 1;
  }

  /**
   * Computes the scale to use in the expression (value * scale).
   */
  private final synchronized void computeScale()
  { // Compute the unit scale
    this.unitScale = (float) this.trackWidth / this.maximum;
  }

  private static final void initStatics()
  { // Check if the statics are initialized
    // segmentCount 0 means not yet initialised. The first bar fixes the height and gradients for
    // all later bars.
    if (segmentCount == 0)
    { // Measure the font used to display the percent complete
      TextMetrics textMetrics = TextMetrics.measure(ColorHelper.getFont(0), "01234.56789%");
      // Compute the height of the bar
      barHeight = 17 + (textMetrics.isOddOffset(15) ? (1) : 0);
      segmentCount = barHeight - 2;
      int topPartSize = segmentCount >> 1;
      int bottomPartSize = segmentCount - topPartSize;
      // Compute the y-offset of the label
      labelY = textMetrics.centerOffset(1, segmentCount);
      // Allocate and fill the color buffers
      topColors = new int[segmentCount];
      // Each array holds two gradients: the top half, then the bottom half written from offset
      // topPartSize. For example, height 17 gives 15 rows, split 7 and 8.
      ColorGradient.fillGradient(0xC0FFC0, 0x9CEEAC, topPartSize, topColors);
      ColorGradient.fillGradient(0x00D328, 0x39E64D, bottomPartSize, topColors, topPartSize);
      bottomColors = new int[segmentCount];
      ColorGradient.fillGradient(0xDDDDDD, 0xFFFFFF, topPartSize, bottomColors);
      ColorGradient.fillGradient(0xFFFFFF, 0xDDDDDD, bottomPartSize, bottomColors, topPartSize);
    }
  }
}
