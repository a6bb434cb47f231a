/*
 * Checks the pure card rules with no Android runtime. ExpiryDateUtils judges expiry against a
 * given calendar and widens two-digit years. CardUtils validates card numbers and names their
 * brand.
 */
package com.allara.teamwork.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

import unnamed.CardUtils;
import unnamed.ExpiryDateUtils;

/**
 * The rules AddCardActivity checks a card by: the expiry (a card is good through its whole expiry
 * month; two-digit years go to the nearest century) and the number (Luhn and the brand's length).
 */
public class CardRulesTest {

    @Test
    public void cardIsGoodThroughItsExpiryMonth() {
        Calendar lastDayOfMarch = new GregorianCalendar(2030, Calendar.MARCH, 31);
        // On 31 March 2030 a card expiring 3/2030 is still good and 2/2030 is not. Month 13 is
        // refused even with a later year.
        assertTrue(ExpiryDateUtils.isNotExpiredAt(3, 2030, lastDayOfMarch));
        assertFalse(ExpiryDateUtils.isNotExpiredAt(2, 2030, lastDayOfMarch));
        assertFalse(ExpiryDateUtils.isNotExpiredAt(13, 2031, lastDayOfMarch));
        // Year 5 seen from 2095 becomes 2105, and 95 seen from 2005 becomes 1995: the candidate
        // nearest the reference year wins.
        assertEquals(2105, ExpiryDateUtils.expandYearAt(5, new GregorianCalendar(2095, Calendar.JANUARY, 1)));
        assertEquals(1995, ExpiryDateUtils.expandYearAt(95, new GregorianCalendar(2005, Calendar.JANUARY, 1)));
    }

    @Test
    public void cardNumberPassesLuhnAndHasItsBrandsLength() {
        // Spaces in the number are ignored. Changing only the check digit at the next line makes
        // the Luhn sum fail.
        assertTrue(CardUtils.isValid("4242 4242 4242 4242"));
        assertFalse(CardUtils.isValid("4242 4242 4242 4241"));
        // Dashes are ignored too, and the brand is read from the digits.
        assertEquals("American Express", CardUtils.getCardType("3782-822463-10005"));
        assertTrue(CardUtils.isValid("378282246310005"));
        assertFalse(CardUtils.isValid("4222222222222"));   // a Luhn-valid Visa number of 13 digits
    }
}
