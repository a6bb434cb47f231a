/*
 * Small string helpers: blank checks, stripping of whitespace and dashes, prefix matching, and an
 * uppercase hex SHA-1 of a string's UTF-8 bytes. Blank means null or nothing but whitespace after
 * trim, and nullIfBlank, stripSpacesAndDashes and sha1 all return null for blank input.
 */
package unnamed;

import android.support.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {

    @Nullable
    public static String nullIfBlank(@Nullable String value) {
        return isBlank(value) ? null : value;
    }

    public static boolean isBlank(@Nullable String value) {
        return value == null ||
                value.trim().length() == 0;
    }

    @Nullable
    public static String stripSpacesAndDashes(@Nullable String value) {
        // Removes every whitespace character and dash anywhere in the text, so " 4242-4242 " gives
        // "42424242".
        return isBlank(value) ? null : value
                .replaceAll("\\s|-", "");
    }

    /**
     * Any one matching prefix is enough; an empty prefix list gives false.
     */
    static boolean startsWithAny(String cardNumber, String... potentialPrefixes) {
        if (cardNumber == null) {
            return false;
        }
        for (String potentialPrefix : potentialPrefixes) {
            if (cardNumber.startsWith(potentialPrefix)) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    static String sha1(@Nullable String stringToHash) {

        String resultStr = null;

        if (!isBlank(stringToHash)) {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                byte[] hash = stringToHash.getBytes("UTF-8");
                digest.update(hash, 0, hash.length);
                resultStr = toHex(digest.digest());
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException ignored) {
            }
        }

        // Null for blank input, or when SHA-1 or UTF-8 is unavailable, since those exceptions are
        // swallowed.
        return resultStr;
    }

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF maps a negative byte into 0 to 255; each byte becomes two
            // characters, high nibble first, so 0xAB gives "AB".
            int b = bytes[i] & 0xFF;
            chars[i * 2] = HEX_DIGITS[b >>> 4];
            chars[i * 2 + 1] = HEX_DIGITS[b & 0x0F];
        }
        return new String(chars);
    }

}
