/*
 * Converts between hex-digit strings and char or byte arrays, and pulls one field out of a
 * hex-encoded message split by a two-character separator. Each pair of hex digits maps to one
 * array element, and back again. All methods are static and share no state.
 */
package kicc.hijack.core;

public class CommonUtils {

    public static char[] dbHexToCharArray(String b) {
        char ba[];
        if (b == null || b.length() == 0) {
            ba = null;
        } else {
            // The length is halved and rounded down, so an odd trailing digit is ignored: "41424"
            // gives two elements. Null or empty input returns null, not an empty array, and a
            // non-hex pair throws NumberFormatException.
            ba = new char[b.length() / 2];
            for (int i = 0; i < ba.length; i++)
                ba[i] = (char) Integer.parseInt(b.substring(i * 2, i * 2 + 2), 16);

        }
        return ba;
    }

    public static byte[] dbHexToByteArray(String b) {
        byte[] ba;
        if (b == null || b.length() == 0) {
            ba = null;
        } else {
            ba = new byte[b.length() / 2];
            for (int i = 0; i < ba.length; i++)
                ba[i] = (byte) Integer.parseInt(b.substring(i * 2, i * 2 + 2), 16);

        }
        return ba;
    }

    public static String dbByteArrayToHexIn(byte[] ba, int inlen) {
        if (ba == null || ba.length == 0) {
            return null;
        }
        StringBuffer sb = new StringBuffer(ba.length * 2);
        String hexNumber;
        // Only the first inlen elements are encoded, whatever the array length; an inlen larger
        // than the array throws ArrayIndexOutOfBoundsException.
        for (int x = 0; x < inlen; x++) {
            // Masking removes sign extension, and the leading "0" plus the last two characters
            // always gives two lowercase digits: 10 gives "0a", and -1 gives "ff".
            hexNumber = "0" + Integer.toHexString(0xff & ba[x]);
            sb.append(hexNumber.substring(hexNumber.length() - 2));
        }
        return sb.toString();
    }

    public static String dbCharArrayToHexIn(char[] ba, int inlen) {
        if (ba == null || ba.length == 0) {
            return null;
        }
        StringBuffer sb = new StringBuffer(ba.length * 2);
        String hexNumber;
        for (int x = 0; x < inlen; x++) {
            // The mask keeps only the low 8 bits of each char, so 0x141 is written as "41".
            hexNumber = "0" + Integer.toHexString(0xff & ba[x]);
            sb.append(hexNumber.substring(hexNumber.length() - 2));
        }
        return sb.toString();
    }

    // Returns the fsPOS-th field of a hex string split by "0F"; the last field if there are fewer separators
    public static String parsingSIMSG(String inStr, int fsPOS) {
        int Loglen = inStr.length();
        int j = 0;
        int sLen = 0;
        int i;
        // Only even offsets are tested, so a separator counts only when aligned to a digit pair.
        // The match is case-sensitive, so "0f" is not a separator.
        for (i = 0; i < Loglen; i = i + 2) {
            if (inStr.substring(i, i + 1).equals("0") && inStr.substring(i + 1, i + 2).equals("F")) {
                j++;
                if (fsPOS == j) {
                    return inStr.substring(sLen, i);
                } else {
                    sLen = i + 2;
                }
            }
        }
        // With no further separator, this returns the text from the last separator to the end. For
        // "AA0FBB0FCC", fsPOS 2 gives "BB", and fsPOS 5 or 0 gives "CC".
        return inStr.substring(sLen, i);
    }

    // Returns the fsPOS-th field of a hex string split by "1C"; the last field if there are fewer separators
    public static String parsingMSG(String inStr, int fsPOS) {
        int Loglen = inStr.length();
        int j = 0;
        int sLen = 0;
        int i;
        for (i = 0; i < Loglen; i = i + 2) {
            if (inStr.substring(i, i + 1).equals("1") && inStr.substring(i + 1, i + 2).equals("C")) {
                j++;
                if (fsPOS == j) {
                    return inStr.substring(sLen, i);
                } else {
                    sLen = i + 2;
                }
            }
        }
        return inStr.substring(sLen, i);
    }

    /**
     * Returns 0 for null, empty or more than two characters; "ff" gives 255, and invalid digits
     * throw NumberFormatException.
     */
    public static int Hex2ToInt(String hexNumber) {
        int decimalValue = 0;
        if (hexNumber == null || hexNumber.length() < 1 || hexNumber.length() > 2)
            return decimalValue;

        decimalValue = Integer.parseInt(hexNumber, 16);

        return decimalValue;
    }
}
