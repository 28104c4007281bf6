/*
 * Splits iCalendar text into VEVENT blocks and turns each into a Vector of strings with a fixed
 * slot per field. parseEvent takes the text after each key up to the first carriage return,
 * reformats dates and turns RRULE weekdays into display strings. Parameterized SUMMARY or LOCATION
 * lines replace the plain ones after decoding and translation through the controller.
 */
package unnamed;

import java.util.Vector;

public final class ICalParser
{
    public static Vector parseEvents(final String ics, BTExplorerController app)
    {
        String haystack = ics;
        final String beginToken = "BEGIN:VEVENT";
        final String endToken = "END:VEVENT";
        
        Vector result = new Vector();
        int begin;
        
        String eventIcal = null;
        while ((begin = haystack.indexOf(beginToken)) != -1)
        {
            // The search restarts after the BEGIN token just consumed, so each block is parsed
            // once and events keep their order in the result.
            haystack = haystack.substring(begin + beginToken.length());
            int end = haystack.indexOf(endToken);
            if (end == -1) end = haystack.length(); // a cut-off last event: what there is of it
            eventIcal = haystack.substring(0, end);
            result.addElement(parseEvent(eventIcal, app));
        }
        return result;
    }
    
    private static Vector parseEvent(String eventIcal, BTExplorerController app)
    {
        // Indexes 0 to 7 fill slots 0 to 7 in this order; indexes 8 and 9 overwrite slot 2
        // (summary) or slot 7 (location) instead of appending.
        String[] sm = { "DTSTART:", "DTEND:", "SUMMARY:", "DALARM:", "AALARM:", "LAST-MODIFIED:", "RRULE:",
                "LOCATION:", "SUMMARY;", "LOCATION;" };
        int begin = -1;
        String pom;
        Vector ret = new Vector();
        for (int i = 0; i <= sm.length - 1; i++)
        {
            begin = eventIcal.indexOf(sm[i]);
            if (begin != -1)
            {
                pom = eventIcal.substring(begin + sm[i].length());
                begin = pom.indexOf("\r");
                if (begin != -1)
                    pom = pom.substring(0, begin);
                
                // The key's parameters run up to the first colon, and the value after it is
                // decoded only when those parameters mention PRINTABLE. Any exception here, such
                // as one from a missing colon, leaves the plain value in place.
                if (i > 7)
                {
                    // Variants with parameters (quoted-printable, charset) replace summary or location.
                    try
                    {
                        begin = pom.indexOf(":");
                        String pom1 = pom.substring(begin + 1);
                        if (pom.substring(0, begin).indexOf("PRINTABLE") != -1)
                            pom1 = decodeQuotedPrintable(pom1);
                        pom1 = app.translate(pom1);
                        ret.setElementAt(pom1, (i == 8 ? 2 : 7));
                    }
                    catch (Exception e)
                    {
                        // Ignore
                    }
                }
                else
                {
                    if (i < 2 | i == 3 | i == 4 | i == 5)
                        pom = formatDateTime(pom);
                    else if(i==6)
                        pom=parseRecurrence(pom, app);
                    ret.addElement(pom);
                }
            }
            else if (sm.length - 1 != i)
            { // empty placeholder for every missing field but the last
                // A missing key at indexes 0 to 8 appends an empty string; a missing LOCATION;
                // appends nothing.
                pom="";
                ret.addElement(pom);
            }
        }
        return ret;
    }
    
    private static String parseRecurrence(String s,BTExplorerController app) {
        String[] sm = { "MO", "TU", "WE", "TH", "FR", "SA", "SU" };
        String pom="";
        // A rule starting with YM1 begins with app.strings[262]. Each weekday code found anywhere
        // in the rule then adds app.strings[236] (MO) through app.strings[242] (SU), separated by
        // <br>. If nothing is found, the result is a single space.
        if (s.startsWith("YM1"))
            pom=app.strings[262];

        for (int i = 0; i <= sm.length - 1; i++)  {
            if(s.indexOf(sm[i])!=-1){
                if(pom!="")
                    pom=pom+"<br>";
                pom=pom+app.strings[236+i];
            }
        }
        
        if (pom=="")
            pom=" ";
        return pom;
    }
    
    private static String formatDateTime(String s) {
        try{
            // Expects yyyyMMddTHHmmss and yields dd-MM-yyyy HH:mm:ss; input shorter than 15
            // characters throws inside substring and is returned unchanged.
            String date = s.substring(6, 8) + "-" + s.substring(4, 6) + "-" + s.substring(0, 4);
            String time = s.substring(9, 11) + ":" + s.substring(11, 13) + ":" + s.substring(13, 15);
            return date + " " + time;
        }catch(Exception e){
            return s;
        }
    }
    
    private static String decodeQuotedPrintable(String s)
    {
        String ret = "";
        char ch;
        int[] hex = new int[2];
        int hex1;
        int l = s.length() - 1;
        for (int i = 0; i <= l; i++)
        {
            ch = s.charAt(i);
            // Only an '=' followed by two uppercase hex digits is decoded: =4A becomes char 74
            // ('J'). For =4a or a trailing '=', the '=' is kept and the following characters are
            // copied as they are.
            if (ch == '=')
            {
                // two more characters follow
                if (i + 2 <= l)
                {
                    hex[0] = s.charAt(i + 1);
                    hex[1] = s.charAt(i + 2);
                    hex1 = decodeHexPair(hex);
                    if (hex1 > -1)
                    {
                        // Each decoded byte becomes one char of that value; multi-byte sequences
                        // are not combined.
                        ret += "" + ((char) hex1);
                        i += 2;
                        continue;
                    }
                }
                ret += "=";
            }
            else
            {
                ret += "" + ((char) ch);
            }
        }
        return ret;
    }
    
    private static int hexDigitValue(int hex)
    {
        // Lowercase letters and any other character give -1.
        for (int c = 'A'; c <= 'F'; c++)
            if (hex == c)
                return 10 + (c - 'A');
        for (int c = '0'; c <= '9'; c++)
            if (hex == c)
                return (c - '0');
        return -1;
    }
    
    private static int decodeHexPair(int[] hex)
    {
        for (int i = 0; i <= hex.length - 1; i++)
        {
            // Overwrites the caller's array with digit values, so it no longer holds the
            // characters afterwards.
            hex[i] = hexDigitValue(hex[i]);
            if (hex[i] == -1)
                return -1;
        }
        return hex[0] * 16 + hex[1];
    }
}
