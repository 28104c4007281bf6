/*
 * Tracks the current font and colour while rich text is scanned for bracket tags. parseTag peeks
 * at the cursor, updates the state for a recognised tag and returns how many characters the tag
 * spans, or 0 if there is no tag. Bold, italic, underline and code use depth counters, so only the
 * outermost opener and closer change the font, while colour and size are saved on stacks and
 * restored by their closing tags. Text between [off] and [/off] suppresses every other tag, and
 * currentStyle, measureWidth and getLineHeight report the state at any point.
 */
package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Font;

class RichTextParser
{

    public RichTextParser()
    {
        sizeStack = new Stack();
        colorStack = new Stack();
        color = 0;
        // Parsing starts in a small proportional plain font with colour 0.
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public final boolean isSuppressed()
    {
        return suppressDepth > 0;
    }

    public final int measureWidth(String text)
    {
        return font.stringWidth(text);
    }

    public final int getLineHeight()
    {
        return font.getHeight();
    }

    public final TextSegment currentStyle()
    {
        // Each call returns a new TextSegment snapshot, so later tags do not change styles already
        // handed out.
        TextSegment style = new TextSegment();
        style.setBold(font.isBold());
        style.setItalic(font.isUnderlined());
        style.setUnderlined(font.isItalic());
        style.setColor(color);
        style.setFontSize(SizeCodes.fontToSizeCode(font));
        style.setMonospace(font.getFace() == Font.FACE_MONOSPACE);
        return style;
    }

    public final int parseTag(StringCursor cursor)
    {
        // Only the text peeked here is matched; a result of 0 means no tag was recognised, which
        // covers unknown tags, malformed values and the end of the text.
        String tag = cursor.peekString(10);
        if(tag == null)
            return 0;
        // [off] and [/off] are tested before the suppression check so they still nest and close
        // while suppressed; every other tag is ignored until the depth returns to 0.
        if(startsWithIgnoreCase(tag, "[off]"))
        {
            enterSuppress();
            return "[off]".length();
        }
        if(startsWithIgnoreCase(tag, "[/off]"))
        {
            exitSuppress();
            return "[/off]".length();
        }
        if(isSuppressed())
            return 0;
        if(startsWithIgnoreCase(tag, "[b]"))
        {
            enterBold();
            return "[b]".length();
        }
        if(startsWithIgnoreCase(tag, "[/b]"))
        {
            exitBold();
            return "[/b]".length();
        }
        if(startsWithIgnoreCase(tag, "[i]"))
        {
            enterItalic();
            return "[i]".length();
        }
        if(startsWithIgnoreCase(tag, "[/i]"))
        {
            exitItalic();
            return "[/i]".length();
        }
        if(startsWithIgnoreCase(tag, "[u]"))
        {
            enterUnderline();
            return "[u]".length();
        }
        if(startsWithIgnoreCase(tag, "[/u]"))
        {
            exitUnderline();
            return "[/u]".length();
        }
        if(startsWithIgnoreCase(tag, "[code]"))
        {
            enterCode();
            return "[code]".length();
        }
        if(startsWithIgnoreCase(tag, "[/code]"))
        {
            exitCode();
            return "[/code]".length();
        }
        if(startsWithIgnoreCase(tag, "[url]"))
        {
            // [url] saves the colour, adds underline and switches to colour 255; [/url] restores
            // both.
            pushColor();
            enterUnderline();
            color = 255;
            return "[url]".length();
        }
        if(startsWithIgnoreCase(tag, "[/url]"))
        {
            popColor();
            exitUnderline();
            return "[/url]".length();
        }
        if(startsWithIgnoreCase(tag, "[color="))
        {
            // The value is read up to the closing ']' within 32 characters after the prefix, and
            // the returned length covers prefix, value and bracket, so [color=red] spans 7 + 3 + 1
            // = 11; an unparseable colour returns 0 and changes nothing.
            String value = readTagValue(cursor, "[color=".length(), 32);
            if(value != null)
            {
                int rgb = ColorParser.parseColor(value.trim());
                if(rgb != -1)
                {
                    pushColor();
                    color = rgb;
                    return "[color=".length() + value.length() + 1;
                }
            }
            return 0;
        }
        if(startsWithIgnoreCase(tag, "[/color]"))
        {
            popColor();
            return "[/color]".length();
        }
        if(startsWithIgnoreCase(tag, "[size="))
        {
            // Works like the colour tag with a 12-character window; the previous size is saved
            // only when the value parses.
            String value = readTagValue(cursor, "[size=".length(), 12);
            if(value == null)
                return 0;
            int size = SizeCodes.parseFontSize(value.trim());
            if(size == -1)
            {
                return 0;
            } else
            {
                pushSize();
                setSize(size);
                return "[size=".length() + value.length() + 1;
            }
        }
        if(startsWithIgnoreCase(tag, "[/size]"))
        {
            popSize();
            return "[/size]".length();
        } else
        {
            return 0;
        }
    }

    private static final boolean startsWithIgnoreCase(String text, String prefix)
    {
        return text.length() >= prefix.length() && prefix.equalsIgnoreCase(text.substring(0, prefix.length()));
    }

    // Returns the text up to the closing ']' of a tag, or null if there is none
    private static final String readTagValue(StringCursor cursor, int offset, int maxLength)
    {
        // Takes up to maxLength characters after offset and scans for ']': the text "red]x" gives
        // "red", and text with no bracket gives null.
        String text = cursor.substring(maxLength, offset);
        if(text == null)
            return null;
        int end = 0;
        while(text.charAt(end) != ']')
        {
            end++;
            if(end >= text.length())
                return null;
        }
        return text.substring(0, end);
    }

    private final void enterSuppress()
    {
        suppressDepth++;
    }

    private final void exitSuppress()
    {
        if(suppressDepth > 0)
            suppressDepth--;
    }

    /**
     * With depth counting, nested openers do not reapply the style, only the closer that brings
     * the depth back to 0 removes it, and a closer with nothing open is ignored.
     */
    private final void enterBold()
    {
        boldDepth++;
        if(boldDepth == 1)
            addStyle(Font.STYLE_BOLD);
    }

    private final void exitBold()
    {
        if(boldDepth > 0)
        {
            boldDepth--;
            if(boldDepth == 0)
                removeStyle(Font.STYLE_BOLD);
        }
    }

    private final void enterItalic()
    {
        italicDepth++;
        if(italicDepth == 1)
            addStyle(Font.STYLE_ITALIC);
    }

    private final void exitItalic()
    {
        if(italicDepth > 0)
        {
            italicDepth--;
            if(italicDepth == 0)
                removeStyle(Font.STYLE_ITALIC);
        }
    }

    private final void enterUnderline()
    {
        underlineDepth++;
        if(underlineDepth == 1)
            addStyle(Font.STYLE_UNDERLINED);
    }

    private final void exitUnderline()
    {
        if(underlineDepth > 0)
        {
            underlineDepth--;
            if(underlineDepth == 0)
                removeStyle(Font.STYLE_UNDERLINED);
        }
    }

    private final void enterCode()
    {
        codeDepth++;
        if(codeDepth == 1)
            setFace(Font.FACE_MONOSPACE);
    }

    private final void exitCode()
    {
        if(codeDepth > 0)
        {
            codeDepth--;
            if(codeDepth == 0)
                setFace(Font.FACE_PROPORTIONAL);
        }
    }

    private final void pushColor()
    {
        // Colour and size go on stacks so a closing tag restores the value in force before its
        // opener; a pop on an empty stack keeps the current value.
        colorStack.push(new Integer(color));
    }

    private final void popColor()
    {
        if(!colorStack.empty())
            color = ((Integer)colorStack.pop()).intValue();
    }

    private final void pushSize()
    {
        sizeStack.push(new Integer(font.getSize()));
    }

    private final void popSize()
    {
        if(!sizeStack.empty())
            setSize(((Integer)sizeStack.pop()).intValue());
    }

    private final void setFace(int face)
    {
        // Fonts cannot be modified, so each change fetches a new one that combines the changed
        // attribute with the other two current ones.
        font = Font.getFont(face, font.getStyle(), font.getSize());
    }

    private final void setSize(int size)
    {
        font = Font.getFont(font.getFace(), font.getStyle(), size);
    }

    private final void addStyle(int style)
    {
        font = Font.getFont(font.getFace(), font.getStyle() | style, font.getSize());
    }

    private final void removeStyle(int style)
    {
        font = Font.getFont(font.getFace(), font.getStyle() & ~style, font.getSize());
    }

    private Font font;
    private int color;
    private Stack colorStack;
    private Stack sizeStack;
    private int suppressDepth;
    private int codeDepth;
    private int boldDepth;
    private int italicDepth;
    private int underlineDepth;
}
