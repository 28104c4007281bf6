package unnamed;

final class TextWrapper {
	private RichTextParser scanner;
	private TextLayout builder;
	private StringCursor reader;
	
	private boolean atLineStart;
	private int segmentStart;
	private int segmentWidth;
	private int lineWidth;
	private int lineHeight;

	public TextWrapper () {
		
		
	} // TextWrapper()
	
	public TextLayout wrap (String text, int maxWidth) {
		builder = new TextLayout(text);
		reader = new StringCursor(text);
		scanner = new RichTextParser();
		
		int start = -1, end, width = 0;
		StringBuffer buffer = new StringBuffer();
		
		segmentStart = reader.getPosition();
		segmentWidth = 0;
		lineWidth = 0;
		lineHeight = scanner.getLineHeight();
		atLineStart = true;
		
		int ch;
		// iterate until end of string
		while ((ch = reader.peek()) != -1) {
			// if start of tag
			if (ch == '[') {
				// create a tag entry until start of [
				TextSegment tag = newSegment(false);
				
				int count = scanner.parseTag(reader);
				
				// A count of 0 means the '[' is not a tag and is laid out as plain text.
				if (count != 0) {
					
					// flush the text before the tag
					emit(tag);
					
					// skip over the tag
					reader.advance(count);
					
					// start a new segment after the tag
					resetSegment(false);
					
					// Line height only grows within a line and is reset at each break.
					if (lineHeight < scanner.getLineHeight()) {
						lineHeight = scanner.getLineHeight();
					}
					
					start = reader.getPosition() - 1;
					buffer = new StringBuffer();
					width = 0;
					continue;
				}
				
			}
			
			end = width;
			buffer.append((char) ch);
			width = scanner.measureWidth(buffer.toString());
			
			int charWidth = width-end;
			if (ch == ' ') {
				buffer = new StringBuffer();
				start = reader.getPosition();
				width = 0;
			}
			
			// Overflow breaks a line only when it already holds something. A character wider than
			// maxWidth is still placed on an empty line instead of breaking forever.
			if ((!this.scanner.isSuppressed() && ((ch == '\\') || (ch == '\n'))) || ((lineWidth > 0) && ((lineWidth+charWidth) > maxWidth))) {
				// a line break is forced or the line is full
				if (ch != '\\' && ch != '\n' && start != -1) {
					// move the current word to the next line
					lineWidth -= this.scanner.measureWidth(reader.substring(reader.getPosition()-start, start-reader.getPosition()));
					// start lies behind the current position, so this moves the cursor back to
					// just after the last space. For example, position 20 with start 14 gives
					// advance(-5), leaving it at 15.
					reader.advance(start-reader.getPosition()+1);
				}
				
				flushSegment(true);
				
				// skip the line break character
				if ((ch == '\\') || (ch == '\n')) {
					reader.advance(1);
				}
				
				resetSegment(true);
				
				buffer = new StringBuffer();
				lineHeight = this.scanner.getLineHeight();
				start = -1;
				end = width = 0;
				lineWidth = 0;
			} else {
				reader.advance(1);
				this.segmentWidth += charWidth;
				lineWidth += charWidth;
			}
		}
		
		flushSegment(false);
		
		return builder;
	} // wrap()
	
	
	private final void resetSegment (boolean newLine) {
		this.atLineStart = newLine || this.builder.getSegmentCount() == 0;
		this.segmentStart = this.reader.getPosition();
		this.segmentWidth = 0;
	} // resetSegment()
	
	private final TextSegment newSegment (boolean force) {
		int length = reader.getPosition() - segmentStart;
		
		// Empty segments are dropped unless forced or at a line start, so blank lines still yield
		// a segment.
		if (force || atLineStart || length > 0) {
			// create style
			TextSegment segment = scanner.currentStyle();
			
			segment.setWidth(segmentWidth);
			segment.setLineStart(atLineStart);
			segment.setLength(length);
			segment.setStart(segmentStart);
	
			return segment;
		} else {
			return null;
		}
	} // newSegment()
	
	private final void flushSegment (boolean force) {
		emit(newSegment(force));
	} // flushSegment()
	
	private final void emit (TextSegment style) {
		if (style != null) {
			this.builder.addSegment(style, lineWidth, lineHeight);
		}
	} // emit()
	
} // class
