package unnamed;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/*******************************************************************************
 * This class read language files and save data in an organized manner.  The 
 * language file is a "tree" formatted XML, who's root node is "language".
 */
public final class LanguageFile {

	private LanguageData language;
	/**
	 * Maps lowercased section names to tables of lowercased keys, each holding a String or a
	 * String[].
	 */
	private Hashtable tables;
	
	/**
	 * Default constructor.
	 */
	public LanguageFile() {
		tables = new Hashtable();
	}
	
	/*
	 * Return language data, read from language file.
	 */
	public final LanguageData getLanguage() {
		return language;
	}
	
	/*
	 * Return given string within given context, null if not found.
	 */
	public final Object getValue(String section, String key) {
		// load stores names lowercased, so section and key must be lowercase to match.
		Hashtable table = (Hashtable)tables.get(section);
		return table != null ? table.get(key) : null;
	}

	/*
	 * Try to parse given InputStream into a new language instance. 
	 * No language data is saved into the current loaded language.
	 */
	public static final LanguageData parse (InputStream lang, String setEncoding) {

		// initialize XML parser
		LanguageData result = null;
		// Any failure, including missing language attributes, yields null instead of an exception.
		try {

			XmlParser parser = new XmlParser();
			parser.setInput(lang, setEncoding);
			parser.nextTag(); // move to root element
			result = readLanguage(parser);
		} catch (Exception e) {
			result = null;
		}

		// done
		return result;
	}

	/*
	 * Loads given InputStream language file to the current loaded language.
	 */
	public final void load (InputStream lang, String setEncoding) throws Exception {

		// init xml parser
		XmlParser parser = new XmlParser();
		parser.setInput(lang, setEncoding);
		parser.nextTag(); // move to root element
		// language is replaced before values are read, and tables is never cleared, so a later
		// load merges into earlier values and a failure leaves them partly updated.
		language = readLanguage(parser);
		
		// local variables
		boolean arrayType;
		int arrayElements;
		
		String context;
		String id;
		Hashtable valuesTable;		

		// reading of values
		while(parser.nextTag() != XmlParser.END_TAG) {

			// check mandatory opening tag
			parser.require(XmlParser.START_TAG, null, null);			

			// read languages section
			context = parser.getName();
			valuesTable = new Hashtable();
			// A repeated section name replaces the earlier table entirely.
			tables.put(context.toLowerCase(), valuesTable);

			while(parser.nextTag() != XmlParser.END_TAG) {

				// check mandatory opening tag
				parser.require(XmlParser.START_TAG, null, null);			

				// prepare values storing
				id = parser.getName();
				arrayType = false;
				for (int j = 0, jCount = parser.getAttributeCount(); j < jCount; j++) {					
					if ("type".equalsIgnoreCase(parser.getAttributeName(j))) {
						// Only the first type attribute counts; any value except "array", trimmed
						// and in any case, is read as plain text.
						arrayType = "array".equalsIgnoreCase(parser.getAttributeValue(j).trim());
						break;
					}
				}
				// nextText consumes up to the closing tag, so the END_TAG check below holds for
				// both branches.
				if (!arrayType) { valuesTable.put(id.toLowerCase(), parser.nextText()); }

				// detect type of values
				if (arrayType) {

					// prepare array values
					Vector arrayTable = new Vector();
					while(parser.nextTag() != XmlParser.END_TAG) {
						// Every child of an array element must be a value tag; anything else makes
						// load fail.
						parser.require(XmlParser.START_TAG, null, "value");
						arrayTable.addElement(parser.nextText());
						parser.require(XmlParser.END_TAG, null, "value");
					}

					// insert array values
					arrayElements = arrayTable.size();
					// An array with no value children is stored as a zero length array.
					String[] values = new String[arrayElements];
					for (int j = 0; j < arrayElements; j++) values[j] = (String)arrayTable.elementAt(j);
					valuesTable.put(id.toLowerCase(), values);
				}
				
				// close mandatory opening tag
				parser.require(XmlParser.END_TAG, null, id);			
			} // end level

			// close mandatory opening tag
			parser.require(XmlParser.END_TAG, null, context);			
		} // end level

		// close mandatory opening tag
		parser.require(XmlParser.END_TAG, null, "language");			
}

	/*
	 * Returns language data read from given element.
	 * XmlParser current element must be language element start.
	 */
	private static final LanguageData readLanguage(XmlParser parser) {
		// Checked exceptions are rethrown unwrapped: parse catches them, load passes them on.
		try {

			// check mandatory opening tag
			parser.require(XmlParser.START_TAG, null, "language");			
			
			// check minimum amount of attributes 
			final int minAttrib = 3;
			// Three attributes are required, but their names are checked only below.
			if (parser.getAttributeCount() < minAttrib) {
				
				// minimum amount of attributes not found
				throw new Exception("Wrong attributes count: required at least " + Integer.toString(minAttrib) + ", found " + Integer.toString(parser.getAttributeCount()) + ".");
			}
			
			// read attributes
			String name = null;
			String lid = null;
			String cid = null;
			// rtl is true only for enabled, true, yes or on in any case; missing or other values
			// give false.
			boolean rtl = false;
			String attribName;
			String attribValue;
			for (int i = 0, count = parser.getAttributeCount(); i < count; i++) {
			 
				attribName = parser.getAttributeName(i);
				attribValue = parser.getAttributeValue(i).trim();
				// A repeated attribute keeps its last value.
				if ("name".equalsIgnoreCase(attribName)) name = attribValue; else
				if ("lid".equalsIgnoreCase(attribName)) lid = attribValue;	 else
				if ("cid".equalsIgnoreCase(attribName)) cid = attribValue;	 else
				if ("rtl".equalsIgnoreCase(attribName)) 
					rtl = "enabled".equalsIgnoreCase(attribValue) || 
						  "true".equalsIgnoreCase(attribValue) ||
						  "yes".equalsIgnoreCase(attribValue) ||
						  "on".equalsIgnoreCase(attribValue);
			} // end for each attribute
			
			// check mandatory attributes integrity
			if (name == null || name.length() <= 0) 
				throw new Exception("Language name attribute is missing or empty.");
			if (lid == null || lid.length() <= 0) 
				throw new Exception("Language ID attribute is missing or empty.");
			if (cid == null || cid.length() <= 0) 
				throw new Exception("Language countries attribute is missing or empty.");
			
			// everything is fine!
			return new LanguageData(name, lid, cid, rtl);
		} catch (Throwable error) {
			throw rethrow(error);
		}
		}

	/*
	 * Rethrow given throwable without declaring it.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is unchecked, so the throwable is thrown as it is; the return type lets callers
		// write "throw rethrow(e)" so the compiler sees the method end there.
		throw (T) thrown;
	}
}
