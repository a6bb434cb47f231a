/*
 * Counts each character class of the password once, then compares every count with the minimum
 * read from the policy. A caller first runs validatePassword, then passes its list with the same
 * policy to formatErrors for display. minimum() is the single reader of the PWD_MIN_* values for
 * both, so the numbers checked and the numbers shown always agree.
 */
package com.allara.teamwork.ui.profile;

import android.content.Context;
import android.text.TextUtils;

import com.allara.teamwork.R;

import java.util.ArrayList;

import unnamed.AppConfig;

/**
 * Checks a new password against the policy in the application config. The policy applies only
 * when PWD_STRENGTH_ENABLE is "Y"; each PWD_MIN_* value is a minimum count, and a missing or
 * unparsable value is no requirement.
 */
public class PasswordStrengthChecker {

    /**
     * Returns the keys of the rules the password breaks, in policy order; empty when it passes.
     */
    public static ArrayList<String> validatePassword(AppConfig policy, String password) {
        ArrayList<String> errors = new ArrayList<>();
        // A null policy or a disabled policy yields an empty list, which callers read as a pass.
        if (policy == null || !"Y".equals(policy.getConfig(AppConfig.KEY_PWD_STRENGTH_ENABLE))) {
            return errors;
        }
        // Null is checked as an empty password, so it fails any positive minimum instead of
        // throwing.
        if (password == null) {
            password = "";
        }

        int digits = 0;
        int lower = 0;
        int upper = 0;
        int symbols = 0;
        // Each character falls into exactly one class, tested in this order; whitespace counts
        // toward length only. For "aB3 !" the counts are 1 digit, 1 lower, 1 upper, 1 symbol and a
        // length of 5.
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            if (Character.isDigit(c)) {
                digits++;
            } else if (Character.isLowerCase(c)) {
                lower++;
            } else if (Character.isUpperCase(c)) {
                upper++;
            } else if (!Character.isWhitespace(c)) {
                symbols++;
            }
        }

        if (password.length() < minimum(policy, AppConfig.KEY_PWD_MIN_LENGTH)) {
            errors.add(AppConfig.KEY_PWD_MIN_LENGTH);
        }
        if (digits < minimum(policy, AppConfig.KEY_PWD_MIN_NUM)) {
            errors.add(AppConfig.KEY_PWD_MIN_NUM);
        }
        if (lower < minimum(policy, AppConfig.KEY_PWD_MIN_LC)) {
            errors.add(AppConfig.KEY_PWD_MIN_LC);
        }
        if (upper < minimum(policy, AppConfig.KEY_PWD_MIN_UC)) {
            errors.add(AppConfig.KEY_PWD_MIN_UC);
        }
        if (symbols < minimum(policy, AppConfig.KEY_PWD_MIN_SYMB)) {
            errors.add(AppConfig.KEY_PWD_MIN_SYMB);
        }
        return errors;
    }

    /**
     * One line per broken rule, each naming the required minimum.
     */
    public static String formatErrors(Context context, AppConfig policy, ArrayList<String> errors) {
        StringBuilder message = new StringBuilder();
        for (String key : errors) {
            int format;
            if (AppConfig.KEY_PWD_MIN_LENGTH.equals(key)) {
                format = R.string.pwd_rule_min_length;
            } else if (AppConfig.KEY_PWD_MIN_NUM.equals(key)) {
                format = R.string.pwd_rule_min_digits;
            } else if (AppConfig.KEY_PWD_MIN_LC.equals(key)) {
                format = R.string.pwd_rule_min_lowercase;
            } else if (AppConfig.KEY_PWD_MIN_UC.equals(key)) {
                format = R.string.pwd_rule_min_uppercase;
            } else {
                format = R.string.pwd_rule_min_symbols;
            }
            if (message.length() > 0) {
                message.append("\n");
            }
            message.append(context.getString(format, minimum(policy, key)));
        }
        return message.toString();
    }

    /**
     * Returns 0 for a missing, blank or unparsable value, and 0 never fails a check because every
     * count starts at 0. " 8 " parses as 8 after trimming.
     */
    private static int minimum(AppConfig policy, String key) {
        String value = policy.getConfig(key);
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
