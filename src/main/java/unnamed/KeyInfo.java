/*
 * Wraps one key press as a key code, the platform key name and a game action, and answers which
 * logical key it is. Soft keys, clear and power are matched by name or by a set of codes. Digits,
 * star and hash are matched by character code, and the arrows and fire by game action. Both
 * constructors normalize codes -1, -4 and -6, which can be either a soft key or a direction.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class KeyInfo {

    private int code;
    private String name;
    private int action;

    public KeyInfo(final int code, final String name, final int action) {
        this.code = code;
        this.name = name;
        this.action = action;
        normalize();
    }

    /**
     * If the canvas throws for either lookup, the name stays "" and the action 0, so only the code
     * is left for matching.
     */
    public KeyInfo(final Canvas canvas, final int code) {
        String name = "";
        try {
            name = canvas.getKeyName(code);
        } catch (Exception ignore) {}

        int action = 0;
        try {
            action = canvas.getGameAction(code);
        } catch (Exception ignore) {}

        this.code = code;
        this.name = name;
        this.action = action;
        normalize();
    }

    /**
     * For codes -1, -4 and -6, a matching direction clears the code, so the key counts as that
     * arrow and not as a soft key. Any other action is cleared instead, so the key is treated as a
     * soft key.
     */
    private final void normalize() {
        if ((code == -1)) {
            if (action == Canvas.UP) {
                code = 0;
            } else {
                action = 0;
            }
        }

        if ((code == -4)) {
            if (action == Canvas.RIGHT) {
                code = 0;
            } else {
                action = 0;
            }
        }

        if ((code == -6)) {
            if (action == Canvas.DOWN) {
                code = 0;
            } else {
                action = 0;
            }
        }
    }

    public final boolean isSoftKey1() {
        return "SOFT1".equalsIgnoreCase(name)
                | "SOFTKEY 1".equalsIgnoreCase(name)
                | (code == -1) | (code == -6)
                | (code == -21) | (code == 21)
                | (code == 105) | (code == -202);
    }

    public final boolean isSoftKey2() {
        return "SOFT2".equalsIgnoreCase(name)
                | "SOFTKEY 4".equalsIgnoreCase(name)
                | (code == -4) | (code == -7)
                | (code == -22) | (code == 22)
                | (code == 106) | (code == -203);
    }

    public final boolean isClear() {
        return "CLEAR".equalsIgnoreCase(name)
                | (code == -8) | (code == -16)
                | (code == -204);
    }

    public final boolean isSoftKey3() {
        return "SOFT3".equalsIgnoreCase(name)
                | (code == -11);
    }

    public final boolean isPower() {
        return "POWER".equalsIgnoreCase(name)
                | (code == -12);
    }

    /**
     * Matches the character code of the digit, so isDigit(5) is true for code 53 ('5').
     */
    public final boolean isDigit(final int digit) {
        return (code == 48 + digit);
    }

    public final boolean isStar() {
        return (code == 42);
    }

    public final boolean isHash() {
        return (code == 35);
    }

    public final boolean isUp() {
        return (action == Canvas.UP);
    }

    public final boolean isDown() {
        return (action == Canvas.DOWN);
    }

    public final boolean isLeft() {
        return (action == Canvas.LEFT);
    }

    public final boolean isRight() {
        return (action == Canvas.RIGHT);
    }

    public final boolean isFire() {
        return (action == Canvas.FIRE);
    }
}
