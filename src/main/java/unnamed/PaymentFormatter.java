/*
 * Turns payment values into display text: amounts with a dollar or configured currency prefix,
 * masked card endings, dates and date-times from epoch milliseconds using patterns from string
 * resources, and error messages with an optional code. Every method is static and keeps no state,
 * and INSTANCE is the single object made by the static block.
 */
package unnamed;

import com.allara.teamwork.R;

import android.content.Context;

import com.allara.teamwork.ui.module.payment.PaymentConstants;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class PaymentFormatter {
    public static final PaymentFormatter INSTANCE;
    
    /**
     * Private so no instance exists besides INSTANCE.
     */
    private PaymentFormatter() {
        super();
    }
    
    @org.jetbrains.annotations.NotNull()
    public static java.lang.String formatCurrency(double price) {
        // BigDecimal.valueOf takes the shortest decimal text of the double, so 2.675 rounds
        // to 2.68. toPlainString keeps both decimal places: 1.5 gives "$1.50".
        BigDecimal bigDecimal = BigDecimal.valueOf(price).setScale(2, RoundingMode.HALF_UP);
        return "$" + bigDecimal.toPlainString();
    }
    
    @org.jetbrains.annotations.NotNull()
    public static java.lang.String formatPrice(@org.jetbrains.annotations.Nullable()
    java.lang.Double price) {
        // No rounding or padding here, unlike formatCurrency: the Double's own text is appended,
        // so 1.5 gives the prefix plus "1.5" and null gives the prefix plus "null".
        return PaymentConstants.INSTANCE.getCurrency() + price;
    }
    
    @org.jetbrains.annotations.NotNull()
    public static java.lang.String maskLast4(@org.jetbrains.annotations.Nullable()
    java.lang.String last4) {
        // Prefixes a mask and a space: "4242" gives "**** 4242".
        return "**** " + last4;
    }
    
    @org.jetbrains.annotations.NotNull()
    public static java.lang.String formatDate(@org.jetbrains.annotations.NotNull()
    android.content.Context context, long dateTime) {
        // A new SimpleDateFormat is built on each call with the default locale, and the long is
        // read as epoch milliseconds.
        return new SimpleDateFormat(context.getString(R.string.payment_date_format), Locale.getDefault()).format(dateTime);
    }
    
    @org.jetbrains.annotations.NotNull()
    public static java.lang.String formatDateTime(@org.jetbrains.annotations.NotNull()
    android.content.Context context, long dateTime) {
        return new SimpleDateFormat(context.getString(R.string.payment_datetime_format), Locale.getDefault()).format(dateTime);
    }
    
    @org.jetbrains.annotations.NotNull()
    public static java.lang.String formatErrorMessage(@org.jetbrains.annotations.NotNull()
    android.content.Context context, @org.jetbrains.annotations.NotNull()
    java.lang.String errorMessage, int errorCode) {
        // -1 means there is no error code to append
        return errorCode != -1
                ? errorMessage + " (" + context.getString(R.string.Error_Code_Format, errorCode) + ")"
                : errorMessage;
    }
    
    static {
        INSTANCE = new PaymentFormatter();
    }
}
