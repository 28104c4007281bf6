package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * BTExplorer's AT terminal: the lines printed into it, drawn on an off-screen image whose bottom 25 pixels are
 * the status bar that BluetoothModem draws (byte counter, OK/ERROR).
 */
final class TerminalCanvas extends Canvas {
    Graphics graphics;
    /** Anchor of the status bar text. */
    int anchor = Graphics.TOP | Graphics.LEFT;
    boolean commandsVisible;
    Vector lines = new Vector();
    private String line = "";
    private Image screen;
    private final Font textFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    TerminalCanvas() {
        // The off-screen image is created here because sizeChanged only runs again when the size
        // changes.
        sizeChanged(getWidth(), getHeight());
    }

    /**
     * Each resize replaces the image and loses its pixels; paint redraws everything from lines and
     * line.
     */
    protected final void sizeChanged(int w, int h) {
        screen = Image.createImage(w, h);
        graphics = screen.getGraphics();
        graphics.setFont(textFont);
    }

    /**
     * Adds text to the last line, wrapping at the screen width; newLine ends the line.
     */
    final synchronized void print(String text, boolean newLine) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Wrapping happens before a character that would overflow the width, so that character
            // starts the next line.
            if (c == '\n' || textFont.stringWidth(line + c) > getWidth()) {
                lines.addElement(line);
                line = "";
            }
            // '\r' is dropped, so "\r\n" gives one line break.
            if (c != '\n' && c != '\r') {
                line += c;
            }
        }
        if (newLine) {
            lines.addElement(line);
            line = "";
        }
        repaint();
    }

    final synchronized void clear() {
        lines.removeAllElements();
        line = "";
        repaint();
    }

    protected final synchronized void paint(Graphics g) {
        // The bottom 25 pixels are the status bar; they are neither cleared nor drawn here.
        int bottom = getHeight() - 25;
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, getWidth(), bottom);
        graphics.setColor(0);
        // the newest lines, from the bottom up
        int y = bottom - textFont.getHeight();
        if (line.length() > 0) {
            graphics.drawString(line, 0, y, anchor);
            y -= textFont.getHeight();
        }
        for (int i = lines.size() - 1; i >= 0 && y > -textFont.getHeight(); i--) {
            graphics.drawString((String) lines.elementAt(i), 0, y, anchor);
            y -= textFont.getHeight();
        }
        g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
}
