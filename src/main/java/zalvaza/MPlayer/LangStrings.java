package zalvaza.MPlayer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/*
 * The texts of the language file: UTF-8, one "id=text" a line.
 */
public final class LangStrings {

	private static Hashtable table = new Hashtable();

	/** false for a missing stream or a line that is not "id=text". */
	public static boolean loadTable(InputStream in) {
		if (in == null) return false;
		Hashtable t = new Hashtable();
		try {
			InputStreamReader r = new InputStreamReader(in, "UTF-8");
			StringBuffer sb = new StringBuffer();
			int c;
			do {
				c = r.read();
				if (c == '\n' || c == -1) {
					String line = sb.toString().trim();
					sb.setLength(0);
					// A UTF-8 byte order mark decodes to U+FEFF, which trim() keeps. Without this
					// it would stay in front of the first id.
					if (line.length() > 0 && line.charAt(0) == '\uFEFF') line = line.substring(1);
					if (line.length() > 0) {
						int eq = line.indexOf('=');
						// A line without '=' gives eq -1, and substring(0, -1) throws. A
						// non-numeric id throws too. Either way the load fails and the old table
						// stays. The text after '=' is not trimmed.
						t.put(Integer.valueOf(line.substring(0, eq).trim()), line.substring(eq + 1));
					}
				} else {
					sb.append((char) c);
				}
			} while (c != -1);
			r.close();
		} catch (Exception e) {
			return false;
		}
		// The table is replaced only after the whole file has parsed.
		table = t;
		return true;
	}

	public static String lookup(int id) {
		String s = (String) table.get(new Integer(id));
		// A missing id shows as '#' and the number, e.g. "#12".
		return s == null ? "#" + id : s;
	}

	/** s split at ',' into at most max parts; the last part keeps the rest. */
	public static String[] splitLimit(String s, int max) {
		// max must be at least 1. For example, "a,b,c,d" with max 3 gives "a", "b" and "c,d".
		String[] parts = new String[max];
		int n = 0, start = 0, comma;
		while (n < max - 1 && (comma = s.indexOf(',', start)) >= 0) {
			parts[n++] = s.substring(start, comma);
			start = comma + 1;
		}
		parts[n++] = s.substring(start);
		String[] out = new String[n];
		System.arraycopy(parts, 0, out, 0, n);
		return out;
	}
}
