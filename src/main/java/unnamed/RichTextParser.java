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
        font = Font.getFont(64, 0, 8);
    }

    public final boolean isSuppressed()
    {
        return suppressDepth > 0;
    }

    public final int measureWidth(String s)
    {
        return font.stringWidth(s);
    }

    public final int getLineHeight()
    {
        return font.getHeight();
    }

    public final PackedEntry currentStyle()
    {
        PackedEntry utcentry = new PackedEntry();
        utcentry.setReadOnly(font.isBold());
        utcentry.setArchive(font.isUnderlined());
        utcentry.setSystem(font.isItalic());
        utcentry.setCount(color);
        utcentry.setMode(SizeCodes.fontToSizeCode(font));
        utcentry.setDirectory(font.getFace() == 32);
        return utcentry;
    }

    public final int parseTag(StringCursor stringcursor)
    {
        String s = stringcursor.peekString(10);
        if(s == null)
            return 0;
        if(startsWithIgnoreCase(s, "[off]"))
        {
            enterSuppress();
            return "[off]".length();
        }
        if(startsWithIgnoreCase(s, "[/off]"))
        {
            exitSuppress();
            return "[/off]".length();
        }
        if(isSuppressed())
            return 0;
        if(startsWithIgnoreCase(s, "[b]"))
        {
            enterBold();
            return "[b]".length();
        }
        if(startsWithIgnoreCase(s, "[/b]"))
        {
            exitBold();
            return "[/b]".length();
        }
        if(startsWithIgnoreCase(s, "[i]"))
        {
            enterItalic();
            return "[i]".length();
        }
        if(startsWithIgnoreCase(s, "[/i]"))
        {
            exitItalic();
            return "[/i]".length();
        }
        if(startsWithIgnoreCase(s, "[u]"))
        {
            enterUnderline();
            return "[u]".length();
        }
        if(startsWithIgnoreCase(s, "[/u]"))
        {
            exitUnderline();
            return "[/u]".length();
        }
        if(startsWithIgnoreCase(s, "[code]"))
        {
            enterCode();
            return "[code]".length();
        }
        if(startsWithIgnoreCase(s, "[/code]"))
        {
            exitCode();
            return "[/code]".length();
        }
        if(startsWithIgnoreCase(s, "[url]"))
        {
            pushColor();
            enterUnderline();
            color = 255;
            return "[url]".length();
        }
        if(startsWithIgnoreCase(s, "[/url]"))
        {
            popColor();
            exitUnderline();
            return "[/url]".length();
        }
        if(startsWithIgnoreCase(s, "[color="))
        {
            String s1 = readTagValue(stringcursor, "[color=".length(), 32);
            if(s1 != null)
            {
                int i = ColorParser.parseColor(s1.trim());
                if(i != -1)
                {
                    pushColor();
                    color = i;
                    return "[color=".length() + s1.length() + 1;
                }
            }
            return 0;
        }
        if(startsWithIgnoreCase(s, "[/color]"))
        {
            popColor();
            return "[/color]".length();
        }
        if(startsWithIgnoreCase(s, "[size="))
        {
            String s2 = readTagValue(stringcursor, "[size=".length(), 12);
            if(s2 == null)
                return 0;
            int j = SizeCodes.nameToSizeCode(s2.trim());
            if(j == -1)
            {
                return 0;
            } else
            {
                pushSize();
                setSize(j);
                return "[size=".length() + s2.length() + 1;
            }
        }
        if(startsWithIgnoreCase(s, "[/size]"))
        {
            popSize();
            return "[/size]".length();
        } else
        {
            return 0;
        }
    }

    private static final boolean startsWithIgnoreCase(String s, String s1)
    {
        return s.length() >= s1.length() && s1.equalsIgnoreCase(s.substring(0, s1.length()));
    }

    // Returns the text up to the closing ']' of a tag, or null if there is none
    private static final String readTagValue(StringCursor stringcursor, int i, int j)
    {
        String s = stringcursor.substring(j, i);
        if(s == null)
            return null;
        int k = 0;
        while(s.charAt(k) != ']')
        {
            k++;
            if(k >= s.length())
                return null;
        }
        return s.substring(0, k);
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

    private final void enterBold()
    {
        boldDepth++;
        if(boldDepth == 1)
            addStyle(1);
    }

    private final void exitBold()
    {
        if(boldDepth > 0)
        {
            boldDepth--;
            if(boldDepth == 0)
                removeStyle(1);
        }
    }

    private final void enterItalic()
    {
        italicDepth++;
        if(italicDepth == 1)
            addStyle(2);
    }

    private final void exitItalic()
    {
        if(italicDepth > 0)
        {
            italicDepth--;
            if(italicDepth == 0)
                removeStyle(2);
        }
    }

    private final void enterUnderline()
    {
        underlineDepth++;
        if(underlineDepth == 1)
            addStyle(4);
    }

    private final void exitUnderline()
    {
        if(underlineDepth > 0)
        {
            underlineDepth--;
            if(underlineDepth == 0)
                removeStyle(4);
        }
    }

    private final void enterCode()
    {
        codeDepth++;
        if(codeDepth == 1)
            setFace(32);
    }

    private final void exitCode()
    {
        if(codeDepth > 0)
        {
            codeDepth--;
            if(codeDepth == 0)
                setFace(64);
        }
    }

    private final void pushColor()
    {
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

    private final void setFace(int i)
    {
        font = Font.getFont(i, font.getStyle(), font.getSize());
    }

    private final void setSize(int i)
    {
        font = Font.getFont(font.getFace(), font.getStyle(), i);
    }

    private final void addStyle(int i)
    {
        font = Font.getFont(font.getFace(), font.getStyle() | i, font.getSize());
    }

    private final void removeStyle(int i)
    {
        font = Font.getFont(font.getFace(), font.getStyle() & ~i, font.getSize());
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
