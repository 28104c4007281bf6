package unnamed;

/**
 * A read position in a string, for the rich text scanner.
 */
final class StringCursor {

    private final String text;
    private int position;

    public StringCursor(String text) {
        this.text = text;
    }

    public final int getPosition() {
        return position;
    }

    // The character at the position, or -1 at the end
    public final int peek() {
        // Returns an int so that -1 can mark the end.
        return (position < text.length()) ? text.charAt(position) : -1;
    }

    public final void advance(int count) {
        // Not bounded: the position may pass the end, and peek and substring then report the end.
        position += count;
    }

    // At most count characters from position + offset, or null if there are none there
    public final String substring(int count, int offset) {
        int start = position + offset;
        if (start < 0 || start >= text.length()) {
            return null;
        }
        // Example: with text "abcdef", position 4 and count 5, the result is "ef". A negative
        // count gives an empty string.
        return text.substring(start, Math.min(text.length(), start + Math.max(count, 0)));
    }

    public final String peekString(int count) {
        return substring(count, 0);
    }
}
