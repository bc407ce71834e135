/*
 * Static string helpers for counting character classes, checking e-mail addresses, joining chars
 * with commas, capitalizing, and making random tokens.
 */
package com.ixlalor.mobile.android.sharebox.utils;

import android.util.Patterns;

import java.math.BigInteger;
import java.security.SecureRandom;

public class TextUtils {

	public static int[] countTypeOfChar(String password) {

		int digit = 0;
		int letter = 0;
		int upper = 0;
		int lower = 0;
		int other = 0;

		for (int i = 0; i < password.length(); i++) {
			char c = password.charAt(i);
			if (Character.isDigit(c)) {
				digit++;
			} else if (Character.isLetter(c)) {
				letter++;
				if (Character.isUpperCase(c)) {
					upper++;
				} else {
					lower++;
				}
			} else {
				other++;
			}
		}

		// The order is digit, letter, upper, lower, other; for example, "aB3!" gives {1, 2, 1, 1,
		// 1}, and a letter that is not uppercase counts as lower.
		return new int[] { digit, letter, upper, lower, other };
	}

	public static boolean isValidEmail(String email) {
		return (email != null && !android.text.TextUtils.isEmpty(email)) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static String arrayToString(char[] array) {

		// For example, {'a', 'b'} yields "a,b", and an empty array yields "".
		StringBuilder sb = new StringBuilder();
		for (char c : array) {
			sb.append(c);
			sb.append(",");
		}
		// drop the trailing separator
		if (sb.length() > 0) {
			sb.setLength(sb.length() - 1);
		}

		return sb.toString();
	}

	public static String capitalizeFirstLetter(String string) {

		if (string.isEmpty()) {
			return string;
		}

		return string.substring(0, 1).toUpperCase() + string.substring(1);
	}
	
	public static String randomString() {
		   // 130 random bits in base 32 give at most 26 characters, and fewer when the high bits
		   // are zero.
		   return new BigInteger(130, new SecureRandom()).toString(32);
	}
}
