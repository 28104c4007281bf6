/*
 * Maps type codes to protocol codes (8 to 20, 9 to 21, anything else to 10) and checks that a
 * string has at least five characters.
 */
package unnamed;

public final class ProtocolUtils
{

    public static final short codeForType(int i)
    {
        switch(i)
        {
        case 0:
            return 10;

        case 8:
            return 20;

        case 9:
            return 21;

        default:
            return 10;
        }
    }

    public static final boolean isValidLength(String s)
    {
        return s != null && s.length() >= 5;
    }
}
