package unnamed;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import com.allara.teamwork.R;
import com.stripe.android.model.Card;

/**
 * Class to detect card type from number and check if valid card number
 */
public class CardUtils {

    public static final int DEFAULT_CARD_LENGTH = 16;
    public static final int AMEX_CARD_LENGTH = 15;
    public static final int DINERS_CARD_LENGTH = 14;

    public static final int CVC_LENGTH = 3;
    public static final int AMEX_CVC_LENGTH = 4;

    /**
     * Keys are the type names that getCardType returns, so its result can be looked up here
     * directly. "Unknown" has an entry of its own.
     */
    public static final Map<String, Integer> CARD_ICONS = new HashMap<String, Integer>() {
        {
            put("American Express", R.drawable.ic_amex);
            put("Diners Club", R.drawable.ic_diners_club);
            put("Discover", R.drawable.ic_discover);
            put("JCB", R.drawable.ic_jcb);
            put("MasterCard", R.drawable.ic_mastercard);
            put("Visa", R.drawable.ic_visa);
            put("Unknown", R.drawable.ic_unknown);
        }
    };

    /**
     * Checks if the provided card number is valid by the Luhn Algorithm and length rules.
     *
     * @param cardNumber the number on the front of a credit card
     * @return <code>true</code> if the number is likely to be valid,
     * <code>false</code> otherwise.
     */
    public static boolean isValid(@Nullable String cardNumber) {
        // Spaces and dashes are removed first, so "4242-4242 4242 4242" is checked as plain
        // digits. Blank input becomes null, and both checks then return false.
        String normalizedNumber = StringUtils.stripSpacesAndDashes(cardNumber);
        return passesLuhnCheck(normalizedNumber) &&
                isValidLength(normalizedNumber);
    }

    /**
     * Checks if the provided card number passes the Luhn Algorithm.
     *
     * @param cardNumber the number on the front of a credit card
     * @return <code>true</code> if the number passes the Luhn Check,
     * <code>false</code> otherwise.
     */
    public static boolean passesLuhnCheck(@Nullable String cardNumber) {
        if (cardNumber == null) {
            return false;
        }

        // This starts true and is flipped before its first use, so the rightmost digit is never
        // doubled and every second digit to its left is. For example, "18" keeps the 8 and doubles
        // the 1 to 2, giving a sum of 10, which passes.
        boolean isOdd = true;
        int sum = 0;

        for (int index = cardNumber.length() - 1; index >= 0; index--) {
            char digitAtIndex = cardNumber.charAt(index);
            if (!Character.isDigit(digitAtIndex)) {
                // If we find a bad character, stop the check
                return false;
            }
            int digit = Character.getNumericValue(digitAtIndex);
            isOdd = !isOdd;
            if (isOdd) {
                digit *= 2;
            }
            // Only a doubled digit can exceed 9. Subtracting 9 equals adding its two digits: 7 * 2
            // = 14 becomes 5.
            if (digit > 9) {
                digit -= 9;
            }
            sum += digit;
        }
        // An empty string leaves the sum at 0 and passes, so a length check has to be made as
        // well.
        return sum % 10 == 0;
    }

    /**
     * Checks if the provided card number is valid by length
     *
     * @param cardNumber the number on the front of a credit card
     * @return <code>true</code> if the length is valid, <code>false</code> otherwise.
     */
    public static boolean isValidLength(@Nullable String cardNumber) {
        if (cardNumber == null) {
            return false;
        }
        // The number is used as given, with no stripping, so any spaces or dashes still in it are
        // counted in the length.
        String detectedCardType = detectCardType(cardNumber, false);
        return hasValidLength(cardNumber, detectedCardType);
    }

    /**
     * American Express must be 15 digits long and Diners Club 14. Every other known type must be
     * 16, and "Unknown" always fails.
     */
    public static boolean hasValidLength(@Nullable String cardNumber, @NonNull String detectedCardType) {
        if (cardNumber == null || "Unknown".equals(detectedCardType)) {
            return false;
        }
        int length = cardNumber.length();
        switch (detectedCardType) {
            case "American Express":
                return length == AMEX_CARD_LENGTH;
            case "Diners Club":
                return length == DINERS_CARD_LENGTH;
            default:
                return length == DEFAULT_CARD_LENGTH;
        }
    }

    /**
     * "Unknown" is never reported as found, in any letter case.
     */
    public static boolean containsIgnoreCase(@Nullable String findMe, ArrayList<String> collection) {
        if (findMe == null ||
                "Unknown".equalsIgnoreCase(findMe) ||
                collection == null) {
            return false;
        }
        for (String item : collection) {
            if (item.equalsIgnoreCase(findMe)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like containsIgnoreCase, but here an empty search string is rejected and "Unknown" can
     * match.
     */
    public static boolean containsNonEmptyIgnoreCase(@Nullable String findMe, ArrayList<String> collection) {
        if (findMe == null || findMe.isEmpty() || collection == null) {
            return false;
        }
        for (String item : collection) {
            if (item.equalsIgnoreCase(findMe)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the type of card for a particular card number
     *
     * @param cardNumber the number on the front of a credit card
     * @return a non-null {@link String} representation of the card,
     * or "Unknown" if it cannot be determined.
     */
    @NonNull
    public static String getCardType(@Nullable String cardNumber) {
        return detectCardType(cardNumber, true);
    }

    @NonNull
    private static String detectCardType(@Nullable String cardNumber, boolean shouldNormalize) {
        String cardType;
        if (StringUtils.isBlank(cardNumber)) {
            cardType = "Unknown";
        } else {
            if (shouldNormalize) {
                cardNumber = StringUtils.stripSpacesAndDashes(cardNumber);
            }
            // The first prefix list that matches decides the type, so if two lists overlap, the
            // earlier check wins.
            cardType = (StringUtils.startsWithAny(cardNumber, Card.PREFIXES_AMERICAN_EXPRESS)) ? "American Express" :
                    (StringUtils.startsWithAny(cardNumber, Card.PREFIXES_DISCOVER)) ? "Discover" :
                            (StringUtils.startsWithAny(cardNumber, Card.PREFIXES_JCB)) ? "JCB" :
                                    (StringUtils.startsWithAny(cardNumber, Card.PREFIXES_DINERS_CLUB)) ? "Diners Club" :
                                            (StringUtils.startsWithAny(cardNumber, Card.PREFIXES_VISA)) ? "Visa" :
                                                    (StringUtils.startsWithAny(cardNumber, Card.PREFIXES_MASTERCARD)) ? "MasterCard" :
                                                            "Unknown";
        }

        return cardType;
    }

    /**
     * Trailing slots that are not used stay null. For example, "4242424242" gives ["4242", "4242",
     * "42", null]. An American Express number uses three slots: "378282246310005" gives ["3782",
     * "822463", "10005"].
     */
    @NonNull
    public static String[] splitCardNumber(@NonNull String cardNumber, @NonNull String cardType) {
        int index = 0;
        // American Express numbers are split 4-6-5 instead of groups of four.
        if (cardType.equals("American Express")) {
            String[] parts = new String[3];
            int cardNumberLen = cardNumber.length();
            int prevIndex = 0;
            if (cardNumberLen > 4) {
                parts[index] = cardNumber.substring(prevIndex, 4);
                prevIndex = 4;
                index++;
            }
            if (cardNumberLen > 10) {
                parts[index] = cardNumber.substring(4, 10);
                prevIndex = 10;
                index++;
            }
            // The loop fills only the first empty slot, with everything after the last cut, and
            // then stops.
            for (int i = index; i < 3; i++) {
                if (parts[index] == null) {
                    parts[index] = cardNumber.substring(prevIndex);
                    break;
                }
            }
            return parts;
        }

        int prevIndex = 0;
        String[] parts;
        // A group is cut only while more characters follow it and a later slot is free, so the last
        // filled slot takes all the characters that remain.
        for (parts = new String[4]; index < 3 && (index + 1) * 4 < cardNumber.length(); index++) {
            parts[index] = cardNumber.substring(prevIndex, ((index + 1) * 4));
            prevIndex = (index + 1) * 4;
        }
        parts[index] = cardNumber.substring(prevIndex);

        return parts;
    }

}
