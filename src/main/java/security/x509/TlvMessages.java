/*
 * Restores readable text from a scrambled message string. decode only forwards to decodeString,
 * which walks from the end in pairs and XORs characters with 121 or 96 depending on their position
 * from the end.
 */
package security.x509;

public class TlvMessages {
    public static String decode(Object obj) {
        return decodeString(obj);
    }

    // Decodes a string scrambled with a per-character XOR
    public static String decodeString(Object obj) {
        String input = (String) obj;
        int length = input.length();
        char[] chars = new char[length];
        int i = length - 1;
        // For a 3-character input, indices 2 and 0 use 121 and index 1 uses 96.
        while (i >= 0) {
            char c1 = input.charAt(i);
            int p2 = i - 1;
            chars[i] = (char) (c1 ^ 121);
            // Ends the loop for odd lengths once index 0 has been handled alone.
            if (p2 < 0) {
                break;
            }
            i -= 2;
            char c2 = input.charAt(p2);
            chars[p2] = (char) (c2 ^ 96);
        }
        return new String(chars);
    }
}
