/*
 * Plays an audio file and draws a full-screen panel: metadata rows at the top, a progress bar, a
 * five-bar volume meter with a mute icon, and volume-down, play/pause and volume-up icons along
 * the bottom. onRealized sets the starting volume and gets the MetaDataControl. onPrefetched turns
 * the metadata into label and value rows and an optional cover picture, and sets infoHeight. paint
 * and handlePointer both derive the layout from infoHeight, topPad, bottomBarHeight and the spare
 * height, so a change to one must be copied to the other. Keys and taps go to the superclass
 * first.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.MetaDataControl;

/**
 * Audio player screen with metadata display and volume control.
 */
public final class PlayerScreen extends AbstractMediaPlayer {
   private final Image playIcon = MiscUtils.loadImage("/media/play.png");
   private final Image pauseIcon = MiscUtils.loadImage("/media/pause.png");
   private final Image volUpIcon = MiscUtils.loadImage("/media/vol_up.png");
   private final Image volDownIcon = MiscUtils.loadImage("/media/vol_dw.png");
   private final Image muteOnIcon = MiscUtils.loadImage("/media/mute_on.png");
   private final Image muteOffIcon = MiscUtils.loadImage("/media/mute_off.png");
   private final Font labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
   private final int labelFontHeight = labelFont.getHeight();
   private final int pauseHeight;
   private final int muteWidth;
   private final int muteHeight;
   /**
    * Height of the metadata rows; it is 0 until onPrefetched runs and shifts everything drawn
    * below it.
    */
   private int infoHeight;
   /**
    * Height of the band between the rows and the volume area, where paintProgress draws.
    */
   private final int topPad;
   private final int bottomBarHeight;
   private MetaDataControl metaData;
   /**
    * labels and values are parallel arrays of rowCount entries, built in onPrefetched.
    */
   private String[] labels;
   private String[] values;
   private int rowCount;
   /**
    * Cover picture decoded from a long metadata value; tileImage is created only when this is set,
    * and paint draws the cover only when both exist.
    */
   private Image coverImage;
   private Image tileImage;

   public PlayerScreen(String filePath) {
      super(filePath);
      this.pauseHeight = this.pauseIcon.getHeight();
      this.muteWidth = this.muteOnIcon.getWidth();
      this.muteHeight = this.muteOnIcon.getHeight();
      this.topPad = 20 + fontHeight;
      // The bottom reserve is the volume area (the taller of 40 and the mute icon), a 10-pixel
      // gap, the pause icon and a 1-pixel margin, e.g. 40 + 10 + 32 + 1 = 83 for a 24-pixel mute
      // icon and a 32-pixel pause icon.
      this.bottomBarHeight = Math.max(40, this.muteHeight) + 10 + this.pauseHeight + 1;
   }

   /**
    * Layout trace with fontHeight 16 (topPad 36), bottomBarHeight 83, infoHeight 61 and a
    * 320-pixel screen: free = (320 - 180) >> 1 = 70, the progress bar is placed at 61 + 70 = 131,
    * and the base of the volume bars is at 61 + 36 + 140 + 40 = 277. free is half the leftover
    * height and is clamped to 0 on small screens.
    */
   protected final synchronized void paint(Graphics g) {
      int y = 1;
      this.refreshDuration();
      int free = this.getHeight() - (this.infoHeight + this.topPad + this.bottomBarHeight) >> 1;
      if (free < 0) {
         free = 0;
      }

      g.setColor(16777215);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      // The cover is centred horizontally at the top; clipX, clipW and clipH limit the tiling to
      // the part of the cover that lies on screen.
      if (this.coverImage != null && this.tileImage != null) {
         int imgW = this.coverImage.getWidth();
         int imgH = this.coverImage.getHeight();
         int offsetX = this.getWidth() - imgW >> 1;
         g.drawImage(this.coverImage, offsetX, 0, Graphics.TOP | Graphics.LEFT);
         int clipX = offsetX < 0 ? 0 : offsetX;
         int clipW = imgW > this.getWidth() ? this.getWidth() : imgW;
         int clipH = imgH > this.getHeight() ? this.getHeight() : imgH;
         g.setClip(clipX, 0, clipW, clipH);
         int ty = 0;

         // Cover the visible part of the picture with the translucent tile
         while(true) {
            // Tiles are laid row by row until the clipped height is covered, and the clip is then
            // reset to the whole screen so later drawing is not cut off.
            if (ty >= clipH) {
               g.setClip(0, 0, this.getWidth(), this.getHeight());
               break;
            }

            int tx = 0;

            while(true) {
               if (tx >= clipW) {
                  ty += this.tileImage.getHeight();
                  break;
               }

               g.drawImage(this.tileImage, clipX + tx, ty, Graphics.TOP | Graphics.LEFT);
               tx += this.tileImage.getWidth();
            }
         }
      }

      if (this.rowCount > 0) {
         g.setColor(0);
         // valueY centres the regular font inside each bold label row, e.g. labels 14 high and a
         // font 12 high give an offset of (14 - 12) >> 1 = 1.
         int valueY = y + (this.labelFontHeight - fontHeight >> 1);

         for(int i = 0; i < this.rowCount; ++i) {
            g.setFont(this.labelFont);
            g.drawString(this.labels[i], 5, y, Graphics.TOP | Graphics.LEFT);
            g.setFont(font);
            String value = this.values[i];
            // The value starts right after its label, so a long label pushes its value to the
            // right.
            int valueX = 5 + this.labelFont.stringWidth(this.labels[i]);
            g.drawString(value, valueX, valueY, Graphics.TOP | Graphics.LEFT);
            y += this.labelFontHeight;
            valueY += this.labelFontHeight;
         }
      }

      this.paintProgress(g, free + this.infoHeight, true);
      if (this.hasVolumeControl()) {
         // The meter is 68 wide, five 12-wide bars placed 14 apart (4 × 14 + 12). The mute icon
         // and a 1-pixel gap sit in front of it, and the pair is centred horizontally.
         int iconX = this.getWidth() - (this.muteWidth + 1 + 68) >> 1;
         int barX = iconX + this.muteWidth + 1;
         int volY = this.infoHeight + this.topPad + (free << 1) + Math.max(40, this.muteHeight);
         // When the icon is shorter than the 40-pixel tallest bar, its bottom is raised by half
         // the difference, e.g. 8 for a 24-pixel icon; when the icon is taller, the bars are
         // raised instead, just below.
         g.drawImage(this.getVolume() <= 0 ? this.muteOnIcon : this.muteOffIcon, iconX, volY - (40 > this.muteHeight ? 40 - this.muteHeight >> 1 : 0), Graphics.BOTTOM | Graphics.LEFT);
         // Each 20 units of volume lights one bar, so volume 40 lights the first two; bar heights
         // grow 8, 16, 24, 32, 40.
         int bars = this.getVolume() / 20;
         if (40 < this.muteHeight) {
            volY -= this.muteHeight - 40 >> 1;
         }

         int barH = 8;

         for(int i = 0; i < 5; ++i) {
            g.setColor(i < bars ? 60928 : 14540253);
            g.fillRect(barX, volY - barH, 12, barH);
            barX += 14;
            barH += 8;
         }
      }

      // The pause icon shows while the player is started; otherwise the play icon is drawn only
      // while isBlinking() returns true.
      if (this.getPlayerState() == Player.STARTED) {
         g.drawImage(this.pauseIcon, this.getWidth() >>> 1, this.getHeight() - 1, Graphics.BOTTOM | Graphics.HCENTER);
      } else if (this.isBlinking()) {
         g.drawImage(this.playIcon, this.getWidth() >>> 1, this.getHeight() - 1, Graphics.BOTTOM | Graphics.HCENTER);
      }

      if (this.hasVolumeControl()) {
         g.drawImage(this.volDownIcon, 5, this.getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
         g.drawImage(this.volUpIcon, this.getWidth() - 5, this.getHeight() - 1, Graphics.BOTTOM | Graphics.RIGHT);
      }

      this.drawOkIcon(g);
   }

   /**
    * Volume keys act only when volume control exists and action is not 3: soft key 2 or up raises
    * the volume, soft key 1 or down lowers it, and both are consumed even when the volume did not
    * change. An action 1 not handled above stops the player but still returns false.
    */
   protected final boolean handleAction(KeyInfo key, int action) {
      if (super.handleAction(key, action)) {
         return true;
      } else {
         if (action != 3 && this.hasVolumeControl() && (key.isSoftKey2() || key.isUp())) {
            if (this.volumeUp()) {
               this.requestRedraw();
            }

            return true;
         } else if (action != 3 && this.hasVolumeControl() && (key.isSoftKey1() || key.isDown())) {
            if (this.volumeDown()) {
               this.requestRedraw();
            }

            return true;
         } else {
            if (action == 1) {
               this.stopPlayer();
            }

            return false;
         }
      }
   }

   /**
    * Taps (action 1) are tested in order: the OK icon stops the player, then the progress bar
    * through handlePointerSeek, then the volume area, then the bottom icon row; anything else
    * returns false. free is computed the same way as in paint.
    */
   protected final boolean handlePointer(int x, int y, int action) {
      if (super.handlePointer(x, y, action)) {
         return true;
      } else if (action == 1) {
         if (this.isOkHit(x, y)) {
            this.stopPlayer();
            return true;
         } else {
            int free = this.getHeight() - (this.infoHeight + this.topPad + this.bottomBarHeight) >> 1;
            if (free < 0) {
               free = 0;
            }

            if (this.handlePointerSeek(x, y, this.infoHeight + free)) {
               return true;
            } else {
               if (this.hasVolumeControl()) {
                  int volTop = this.infoHeight + this.topPad + (free << 1);
                  int volBottom = volTop + Math.max(40, this.muteHeight);
                  if (y >= volTop && y <= volBottom) {
                     int barStart = this.getWidth() - (this.muteWidth + 1 + 68) >> 1;
                     barStart = barStart + this.muteWidth + 1;
                     int barEnd = barStart + 68;
                     // The strip just left of barStart, as wide as the mute icon, switches the
                     // volume to 0 when it is above 0 and to 40 otherwise.
                     if (x >= barStart - this.muteWidth && x <= barStart) {
                        if (this.setVolume(this.getVolume() > 0 ? 0 : 40)) {
                           this.requestRedraw();
                        }

                        return true;
                     }

                     if (x >= barStart && x <= barEnd) {
                        // Each 14-pixel step maps to 20 units: a tap 30 pixels into the meter
                        // gives 30 / 14 = 2, so volume 60, which paint shows as three lit bars;
                        // the right edge (68) gives 100.
                        if (this.setVolume(20 * (1 + (x - barStart) / 14))) {
                           this.requestRedraw();
                        }

                        return true;
                     }
                  }
               }

               // The bottom row is as tall as the pause icon plus the 1-pixel margin; the side
               // icons are checked before the play icon in the centre.
               if (y >= this.getHeight() - this.pauseHeight - 1) {
                  if (this.hasVolumeControl()) {
                     if (x <= 5 + this.volDownIcon.getWidth()) {
                        if (this.volumeDown()) {
                           this.requestRedraw();
                        }

                        return true;
                     }

                     if (x >= this.getWidth() - 5 - this.volUpIcon.getWidth()) {
                        if (this.volumeUp()) {
                           this.requestRedraw();
                        }

                        return true;
                     }
                  }

                  // The play icon's width bounds the centre hit area, and a tap calls
                  // pausePlayback or startPlayback depending on the current player state.
                  int playLeft = this.getWidth() - this.playIcon.getWidth() >> 1;
                  int playRight = playLeft + this.playIcon.getWidth();
                  if (x >= playLeft && x <= playRight) {
                     if (this.getPlayerState() == Player.STARTED) {
                        if (this.pausePlayback()) {
                           this.requestRedraw();
                        }
                     } else if (this.startPlayback()) {
                        this.requestRedraw();
                     }

                     return true;
                  }
               }

               return false;
            }
         }
      } else {
         return false;
      }
   }

   protected final String resolveContentType() {
      return MediaTypes.audioMimeType(this.location);
   }

   /**
    * Returns 20, the same unit paint divides by to count lit bars.
    */
   protected final int getVolumeStep() {
      return 20;
   }

   /**
    * Volume starts at 40 (two bars), and the MetaDataControl, or null if the player offers none,
    * is kept for onPrefetched.
    */
   protected final void onRealized(Player player) {
      super.onRealized(player);
      this.setVolume(40);
      this.metaData = (MetaDataControl)player.getControl("MetaDataControl");
   }

   /**
    * Builds the rows once the player is prefetched: "File:" with the location always comes first,
    * then one row per non-empty metadata value while rows remain.
    */
   protected final void onPrefetched(Player player) {
      super.onPrefetched(player);
      Vector labelList = new Vector();
      Vector valueList = new Vector();
      labelList.addElement("File:");
      valueList.addElement(this.location);
      if (this.metaData != null) {
         String[] keys = this.metaData.getKeys();
         if (keys != null) {
            // rows is how many more rows fit after the File row and the 1-pixel gap, e.g. (320 -
            // (14 + 1 + 36 + 83)) / 14 = 13 with a 14-pixel label font and the sizes from paint's
            // trace.
            int rows = (this.getHeight() - (this.labelFontHeight + 1 + this.topPad + this.bottomBarHeight)) / this.labelFontHeight;

            for(int i = 0; i < keys.length && rows > 0; ++i) {
               String key = keys[i];
               if (key != null && key.length() > 0) {
                  String value = this.getMetaValue(key);
                  if (value != null) {
                     // Long values are treated as embedded cover art
                     if (value.length() > 512) {
                        // The string's bytes are tried as an image; any failure leaves coverImage
                        // unchanged, and no row is used either way.
                        try {
                           this.coverImage = Image.createImage(new ByteArrayInputStream(value.getBytes()));
                        } catch (Exception e) {
                        } catch (Error err) {
                        }
                     } else {
                        value = value.trim();
                        if (value.length() > 0) {
                           // A key such as "title" becomes "Title:"; a label already present is
                           // skipped without using a row, so the first value for a key wins.
                           String label = new StringBuffer().append(Character.toUpperCase(key.charAt(0))).append(key.substring(1)).append(":").toString();
                           if (!labelList.contains(label)) {
                              labelList.addElement(label);
                              valueList.addElement(value);
                              --rows;
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      if (this.coverImage != null) {
         // The 80×80 tile is drawn over the cover in paint and is created only when a cover
         // exists.
         this.tileImage = MiscUtils.createColorImage(80, 80, -1426063361);
      }

      this.rowCount = labelList.size();
      if (this.rowCount > 0) {
         this.labels = new String[this.rowCount];
         this.values = new String[this.rowCount];

         for(int i = 0; i < this.rowCount; ++i) {
            this.labels[i] = (String)labelList.elementAt(i);
            this.values[i] = (String)valueList.elementAt(i);
         }
      }

      // Because "File:" is always added, rowCount is at least 1 here, so infoHeight is rowCount ×
      // labelFontHeight + 1.
      this.infoHeight = this.rowCount > 0 ? this.rowCount * this.labelFontHeight + 1 : 0;
   }

   /**
    * Returns null when there is no control or the lookup throws, so onPrefetched skips that key.
    */
   private final String getMetaValue(String key) {
      if (this.metaData != null) {
         try {
            return this.metaData.getKeyValue(key);
         } catch (Exception e) {
            return null;
         }
      } else {
         return null;
      }
   }
}
