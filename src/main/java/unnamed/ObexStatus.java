/*
 * Maps a numeric OBEX response code to an upper-case status name with the code appended in hex.
 */
package unnamed;

public final class ObexStatus {
    
    /**
     * The cases list codes with the high bit 0x80 set, so a code passed with that bit cleared,
     * such as 0x20, gets the UNKNOWN text.
     */
    public static final String getStatusText(int code) {
        switch (code) {
            // 0x90 is the only continuation code, and the 0xA0 group reports success.
            case 0x90:
                return "CONTINUE (0x90)";
                
            case 0xA0:
                return "SUCCESS (0xA0)";
                
            case 0xA1:
                return "CREATED (0xA1)";
                
            case 0xA2:
                return "ACCEPTED (0xA2)";
                
            case 0xA3:
                return "NON AUTHORITATIVE INFORMATION (0xA3)";
                
            case 0xA4:
                return "NO CONTENT (0xA4)";
                
            case 0xA5:
                return "RESET CONTENT (0xA5)";
                
            case 0xA6:
                return "PARTIAL CONTENT (0xA6)";
                
            // The 0xB0 group covers redirection outcomes, named as in HTTP.
            case 0xB0:
                return "MULTIPLE CHOICES (0xB0)";
                
            case 0xB1:
                return "MOVED PERMANENTLY (0xB1)";
                
            case 0xB2:
                return "MOVED TEMPORARILY (0xB2)";
                
            case 0xB3:
                return "SEE OTHER (0xB3)";
                
            case 0xB4:
                return "NOT MODIFIED (0xB4)";
                
            case 0xB5:
                return "USE PROXY (0xB5)";
                
            // The 0xC0 group covers errors in the request.
            case 0xC0:
                return "BAD REQUEST (0xC0)";
                
            case 0xC1:
                return "UNAUTHORIZED (0xC1)";
                
            case 0xC2:
                return "PAYMENT REQUIRED (0xC2)";
                
            case 0xC3:
                return "FORBIDDEN (0xC3)";
                
            case 0xC4:
                return "NOT FOUND (0xC4)";
                
            case 0xC5:
                return "METHOD NOT ALLOWED (0xC5)";
                
            case 0xC6:
                return "NOT ACCEPTABLE (0xC6)";
                
            case 0xC7:
                return "PROXY AUTHENTICATION REQUIRED (0xC7)";
                
            case 0xC8:
                return "REQUEST TIMEOUT (0xC8)";
                
            case 0xC9:
                return "CONFLICT (0xC9)";
                
            case 0xCA:
                return "GONE (0xCA)";
                
            case 0xCB:
                return "LENGTH REQUIRED (0xCB)";
                
            case 0xCC:
                return "PRECONDITION FAILED (0xCC)";
                
            case 0xCD:
                return "REQUESTED ENTITY TOO LARGE (0xCD)";
                
            case 0xCE:
                return "REQUESTED URL TOO LARGE (0xCE)";
                
            case 0xCF:
                return "UNSUPPORTED MEDIA FILE (0xCF)";
                
            // The 0xD0 group covers errors on the serving side.
            case 0xD0:
                return "INTERNAL SERVER ERROR (0xD0)";
                
            case 0xD1:
                return "NOT IMPLEMENTED (0xD1)";
                
            case 0xD2:
                return "BAD GATEWAY (0xD2)";
                
            case 0xD3:
                return "SERVICE UNAVAILABLE (0xD3)";
                
            case 0xD4:
                return "GATEWAY TIMEOUT (0xD4)";
                
            case 0xD5:
                return "HTTP VERSION NOT SUPPORTED (0xD5)";
                
            // 0xE0 and 0xE1 concern database state and have no HTTP counterpart.
            case 0xE0:
                return "DATABASE FULL (0xE0)";
                
            case 0xE1:
                return "DATABASE LOCKED (0xE1)";
        }
        // Any other value falls through to this line. toHexString prints lower-case digits, unlike
        // the known codes, so 0xAB gives "UNKNOWN (0xab)". A negative value prints all eight
        // digits, so -1 gives "UNKNOWN (0xffffffff)".
        return "UNKNOWN (0x" + Integer.toHexString(code) + ")";
    }
}
