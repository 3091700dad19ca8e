/*
 * Maps a digit value to its lowercase character in radix 2 to 36 and returns char 0 for a bad
 * value or radix; for example, 11 in base 16 gives 11 + 87 = 98, 'b'.
 */
package security.x509;

public final class DigitUtil {

    public static char toDigitChar(int value, int base) {
        if (value >= base || value < 0 || base < Character.MIN_RADIX || base > Character.MAX_RADIX) {
            return (char) 0;
        }
        return (char) (value < 10 ? value + 48 : value + 87);
    }
}
