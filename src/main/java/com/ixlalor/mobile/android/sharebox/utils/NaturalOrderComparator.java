/*
 * Sorts strings so that embedded numbers compare by value, putting "file2" before "file10"; each
 * object is compared through toString. compare walks both strings, skips leading spaces and zeros,
 * and hands each pair of digit runs to compareRight. When the runs match it goes on comparing
 * characters by code. charAt returns 0 past the end of a string, and that sentinel ends every
 * loop. Strings that differ only in leading zeros are ordered by the number of zeros.
 */
package com.ixlalor.mobile.android.sharebox.utils;

import java.util.Comparator;

public class NaturalOrderComparator implements Comparator {

    /**
     * Compares two digit runs by value: the run that ends first is the smaller number, and for
     * runs of equal length the first differing digit decides. "99" against "100" returns -1
     * because a runs out of digits first; "123" against "129" sets bias to -1 at the last digit
     * and returns it when both runs end.
     */
    int compareRight(String a, String b) {
        int bias = 0;
        int ia = 0;
        int ib = 0;

        for (; ; ia++, ib++) {
            char ca = this.charAt(a, ia);
            char cb = this.charAt(b, ib);

            if (!Character.isDigit(ca) && !Character.isDigit(cb))
                return bias;
            else if (!Character.isDigit(ca))
                return -1;
            else if (!Character.isDigit(cb))
                return +1;
            else if (ca < cb) {
                // Only the first difference is kept, since later digits matter only if the runs
                // have equal length.
                if (bias == 0)
                    bias = -1;
            } else if (ca > cb) {
                if (bias == 0)
                    bias = +1;
            } else if (ca == 0 && cb == 0)
                return bias;
        }
    }

    @Override
    public int compare(Object o1, Object o2) {
        String a = o1.toString();
        String b = o2.toString();

        int ia = 0, ib = 0;
        int nza = 0, nzb = 0;
        char ca, cb;
        int result;

        while (true) {
            nza = nzb = 0;
            ca = this.charAt(a, ia);
            cb = this.charAt(b, ib);

            // skip over leading spaces or zeros
            while (Character.isSpaceChar(ca) || ca == '0') {
                // Counts zeros leading the current number; a space resets the count so only zeros
                // just before the digits matter.
                if (ca == '0')
                    nza++;
                else
                    // only count the number of zeroes leading the last number compared
                    nza = 0;

                ca = this.charAt(a, ++ia);
            }

            while (Character.isSpaceChar(cb) || cb == '0') {
                if (cb == '0')
                    nzb++;
                else
                    // only count the number of zeroes leading the last number compared
                    nzb = 0;

                cb = this.charAt(b, ++ib);
            }

            // process run of digits
            if (Character.isDigit(ca) && Character.isDigit(cb)) {
                // Both sides are at a digit run; a nonzero result settles the order, otherwise the
                // scan goes on character by character.
                if ((result = this.compareRight(a.substring(ia), b.substring(ib))) != 0)
                    return result;
            }

            // Both strings are exhausted, so more leading zeros sorts later: "007" against "7"
            // gives 2 - 0 = 2.
            if (ca == 0 && cb == 0)
                // The strings compare the same apart from leading zeros.
                return nza - nzb;

            // Plain character-code comparison, so it is case-sensitive: 'B' (66) sorts before 'a'
            // (97).
            if (ca < cb)
                return -1;
            else if (ca > cb)
                return +1;

            ++ia;
            ++ib;
        }
    }

    /**
     * The 0 returned past the end is neither a digit nor a space character, so every scanning loop
     * stops there.
     */
    static char charAt(String s, int i) {
        if (i >= s.length())
            return 0;
        else
            return s.charAt(i);
    }
}
