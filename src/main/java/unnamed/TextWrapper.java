package unnamed;

final class TextWrapper {
	private RichTextParser scanner;
	private TextLayout builder;
	private StringCursor reader;
	
	private boolean atLineStart;
	private int lineStart;
	private int lineWidth;
	private int lineCount;
	private int lineHeight;

	public TextWrapper () {
		
		
	} // TextWrapper()
	
	public TextLayout wrap (String line, int maxWidth) {
		builder = new TextLayout(line);
		reader = new StringCursor(line);
		scanner = new RichTextParser();
		
		int start = -1, end, width = 0;
		StringBuffer buffer = new StringBuffer();
		
		lineStart = reader.getPosition();
		lineWidth = 0;
		lineCount = 0;
		lineHeight = scanner.getLineHeight();
		atLineStart = true;
		
		int ch;
		// iterate until end of string
		while ((ch = reader.peek()) != -1) {
			// if start of tag
			if (ch == '[') {
				// create a tag entry until start of [
				PackedEntry tag = newSegment(false);
				
				int count = scanner.parseTag(reader);
				
				if (count != 0) {
					
					// flush the text before the tag
					emit(tag);
					
					// skip over the tag
					reader.advance(count);
					
					// start a new segment after the tag
					resetSegment(false);
					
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
			
			int numChars = width-end;
			if (ch == ' ') {
				buffer = new StringBuffer();
				start = reader.getPosition();
				width = 0;
			}
			
			if ((!this.scanner.isSuppressed() && ((ch == '\\') || (ch == '\n'))) || ((lineCount > 0) && ((lineCount+numChars) > maxWidth))) {
				// a line break is forced or the line is full
				if (ch != '\\' && ch != '\n' && start != -1) {
					// move the current word to the next line
					lineCount -= this.scanner.measureWidth(reader.substring(reader.getPosition()-start, start-reader.getPosition()));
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
				lineCount = 0;
			} else {
				reader.advance(1);
				this.lineWidth += numChars;
				lineCount += numChars;
			}
		}
		
		flushSegment(false);
		
		return builder;
	} // wrap()
	
	
	private final void resetSegment (boolean flag) {
		this.atLineStart = flag || this.builder.getSegmentCount() == 0;
		this.lineStart = this.reader.getPosition();
		this.lineWidth = 0;
	} // resetSegment()
	
	private final PackedEntry newSegment (boolean flag) {
		int size = reader.getPosition() - lineStart;
		
		if (flag || atLineStart || size > 0) {
			// create style
			PackedEntry node = scanner.currentStyle();
			
			node.setOffset(lineWidth);
			node.setHidden(atLineStart);
			node.setKind(size);
			node.setSize(lineStart);
	
			return node;
		} else {
			return null;
		}
	} // newSegment()
	
	private final void flushSegment (boolean flag) {
		emit(newSegment(flag));
	} // flushSegment()
	
	private final void emit (PackedEntry style) {
		if (style != null) {
			this.builder.addSegment(style, lineCount, lineHeight);
		}
	} // emit()
	
} // class
