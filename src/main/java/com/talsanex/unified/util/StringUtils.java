/*
 * Provides null-or-empty checks and word capitalization. capitalizeFully lowercases the text, then
 * capitalize title-cases the first character after each whitespace character, so "JOHN PAUL"
 * becomes "John Paul".
 */
package com.talsanex.unified.util;

public class StringUtils {
	public static boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static String defaultIfNullOrEmpty(String s, String defaultStr) {
		return isNullOrEmpty(s) ? defaultStr : s;
	}

	private static String capitalize(String str) {
		if (str == null || str.length() == 0) {
			return str;
		}

		int length = str.length();
		StringBuilder phrase = new StringBuilder(length);
		// Starting true capitalizes the first character. Spacing is kept as it is, so "  hi
		// there" becomes "  Hi  There".
		boolean capitalizeNext = true;
		for (int i = 0; i < length; i++) {
			char c = str.charAt(i);
			if (Character.isWhitespace(c)) {
				phrase.append(c);
				capitalizeNext = true;
			} else if (capitalizeNext) {
				phrase.append(Character.toTitleCase(c));
				capitalizeNext = false;
			} else {
				phrase.append(c);
			}
		}
		return phrase.toString();
	}

	static String capitalizeFully(String str) {
		if (str == null || str.length() == 0) {
			return str;
		}
		return capitalize(str.toLowerCase());
	}
}
