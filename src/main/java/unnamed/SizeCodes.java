/*
 * Converts between LCDUI font size constants and numeric size codes, 1 for small, 2 for medium and
 * 3 for large, with 0 read as small. Reverse lookups default to small for a null segment or an
 * unknown code, while parseFontSize also accepts the names small, medium and large in any case and
 * returns -1 for anything else.
 */
package unnamed;

import javax.microedition.lcdui.Font;

final class SizeCodes {

    public static final int fontToSizeCode(Font font) {
        if (font != null)
            switch (font.getSize()) {
                case Font.SIZE_MEDIUM:
                    return 2;
                case Font.SIZE_SMALL:
                    return 1;
                case Font.SIZE_LARGE:
                    return 3;
            }

        // A null font or any other size gives code 0, which fontSizeOf maps back to small.
        return 0;
    }

    public static final int fontSizeOf(TextSegment segment) {
        if (segment != null)
            switch (segment.getFontSize()) {
                case 0:
                case 1:
                    return Font.SIZE_SMALL;
                case 2:
                    return Font.SIZE_MEDIUM;
                case 3:
                    return Font.SIZE_LARGE;
            }

        return Font.SIZE_SMALL;
    }

    public static final int parseFontSize(String size) {
        if (size != null && size.length() > 0) {
            try {
                switch (Integer.parseInt(size)) {
                    case 0:
                    case 1:
                        return Font.SIZE_SMALL;
                    case 2:
                        return Font.SIZE_MEDIUM;
                    case 3:
                        return Font.SIZE_LARGE;
                }
            } catch (Exception e) {
                // Names are tried only when the text is not a number; a number outside 0 to 3
                // skips them and yields -1.
                if (size.equalsIgnoreCase("small"))
                    return Font.SIZE_SMALL;
                else if (size.equalsIgnoreCase("medium"))
                    return Font.SIZE_MEDIUM;
                else if (size.equalsIgnoreCase("large"))
                    return Font.SIZE_LARGE;
            }
        }

        return -1;
    }

}
