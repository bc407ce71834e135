/*
 * Rates a password for ComplexityView by noting which of four character classes appear and
 * comparing its length with MIN_LENGTH. Letters are classed by Character.isLowerCase and
 * isUpperCase, so accented letters count as letters.
 */
package com.ixlalor.mobile.android.sharebox.model.utils;

import com.ixlalor.mobile.android.sharebox.ui.ComplexityView;

/**
 * Rates a password LOW, MEDIUM or HIGH from its length and the kinds of characters it mixes
 * (lower case, upper case, digits, others).
 */
public class PasswordComplexityCalculator implements ComplexityView.ComplexityCalculator {

    private static final int MIN_LENGTH = 8;

    @Override
    public int getComplexity(String password) {
        boolean lower = false, upper = false, digit = false, other = false;
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            if (Character.isLowerCase(c)) {
                lower = true;
            } else if (Character.isUpperCase(c)) {
                upper = true;
            } else if (Character.isDigit(c)) {
                digit = true;
            } else {
                other = true;
            }
        }
        int kinds = (lower ? 1 : 0) + (upper ? 1 : 0) + (digit ? 1 : 0) + (other ? 1 : 0);
        // Fewer than 8 characters is always LOW whatever the mix, and so is any length with a
        // single kind, e.g. "abcdefgh".
        if (password.length() < MIN_LENGTH || kinds < 2) {
            return ComplexityView.LOW_COMPLEXITY;
        }
        // Reached with at least 8 characters and 2 kinds: "Abcdefg1" (3 kinds) and
        // "abcdefgh12345678" (16 characters) are HIGH, while "abcdefg1" is MEDIUM.
        if (kinds >= 3 || password.length() >= 2 * MIN_LENGTH) {
            return ComplexityView.HIGH_COMPLEXITY;
        }
        return ComplexityView.MEDIUM_COMPLEXITY;
    }
}
