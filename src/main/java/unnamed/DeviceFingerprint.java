package unnamed;

/**
 * Builds a string from the file data, the platform name and the first IMEI property found, then
 * turns it into a digit-and-letter string.
 */
public final class DeviceFingerprint {

    // Returns an encoded string generated with the device properties and the given values
    public static String compute(String filePath, String modifiedTime, String lastAccessTime, String deviceLastSeen) {
        // Intermediate process variables
        String preCrcString;
        String deviceId = "";
        String algoSep = "~";
        String[] sonyAttrs = {"sonyericsson", "nokia.mid", "siemens", ""};
        // Try to get the device ID
        for (int n = 0; n <= (sonyAttrs.length - 1); n++) {
            try {
                if (!sonyAttrs[n].equals("")) {
                    deviceId = System.getProperty(new StringBuffer().append("com.").append(sonyAttrs[n]).append(".imei").toString());
                } else {
                    deviceId = System.getProperty("phone.imei");
                }
                if (deviceId != null && !deviceId.equals("")) {
                    break;
                }
            } catch (Exception ignore) {
            }
        }
        // Generate the fingerprint string before encoding
        preCrcString = new StringBuffer().append(filePath).append(algoSep).append(System.getProperty("microedition.platform")).append(algoSep).append(deviceId).append(algoSep).append(modifiedTime).append(algoSep).append(lastAccessTime).append(algoSep).append(deviceLastSeen).toString();
        // Encode the pre-fingerprint
        return encode(preCrcString);
    }

    // Returns a string with the tokenA replaced by the tokenB
    private static String replaceTokens(String origStr, String tokenA, String tokenB) {
        // Replace tokens while some exist
        String result = origStr;
        // tokenB must not contain tokenA, or this loop never ends. The +2 assumes tokenA is
        // exactly two characters long.
        while (result.indexOf(tokenA) != -1) {
            // Check if token is at the first character
            if (result.indexOf(tokenA) != 0) {
                // Use bytes truncated to the left and bytes after the offset
                result = new StringBuffer().append(result.substring(0, result.indexOf(tokenA))).append(tokenB).append(result.substring(result.indexOf(tokenA) + 2)).toString();
            } else {
                result = new StringBuffer().append(tokenB).append(result.substring(result.indexOf(tokenA) + 2)).toString();
            }
        }
        return result;
    }

    // Encodes the input string to a obfuscated output string
    private static String encode(String inputStr) {
        // Procedure:
        // Get the number of each byte and generate a number-string for them
        String inputStrNum = "";
        // Scan the inputStr and convert each char to its number representation
        for (int n = 0; n <= (inputStr.length() - 1); n++) {
            // Each char becomes at least three decimal digits. For example, '~' (126) gives "126"
            // and 'A' (65) gives "065".
            inputStrNum = new StringBuffer().append(inputStrNum).append(padNumber(new StringBuffer().append("").append((int) inputStr.charAt(n)).toString())).toString();
        }
        return encodeLetters(inputStrNum);
    }

    // Encodes the letters of the input string to a obfuscated string
    private static String encodeLetters(String inputStrNum) {
        // Encode the letters of the input string
        String inputStrNumLet = inputStrNum;
        String[] letters = new String[50];
        // Generate the array with a-z and A-Z values
        for (int n = 97; n <= 122; n++) {
            letters[n - 97] = new StringBuffer().append("").append((char) n).toString();
        }
        for (int n = 65; n <= 90; n++) {
            // Capitals land at indices 24..49, so together with the lower-case loop every one of
            // the 50 slots is filled.
            letters[n - 41] = new StringBuffer().append("").append((char) n).toString();
        }
        // Scan the number-string and change two-digit numbers for letters
        for (int n = 0; n <= (letters.length - 1); n++) {
            // Token n is the last two digits of its padded form: n = 7 gives "007", so "07".
            // Tokens are replaced in order from "00" to "49".
            inputStrNumLet = replaceTokens(inputStrNumLet, padNumber(new StringBuffer().append("").append(n).toString()).substring(1), letters[n]);
        }
        return inputStrNumLet;
    }

    // Returns a "three characters" long number string
    private static String padNumber(String num) {
        // Convert byte-number (in ASCII format) to its representation of 3
        // digits string
        if (num.length() == 1) {
            return new StringBuffer().append("00").append(num).toString();
        } else if (num.length() == 2) {
            return new StringBuffer().append("0").append(num).toString();
        } else {
            // Values of three digits or more are returned unchanged.
            return num;
        }
    }

}
