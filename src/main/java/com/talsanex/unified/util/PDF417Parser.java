/*
 * Splits decoded barcode text into a map from each line's first three characters to the rest of
 * that line. The first three lines are skipped, as is any trimmed line shorter than four
 * characters, and a repeated key keeps its last value.
 */
package com.talsanex.unified.util;

import java.util.HashMap;
import java.util.Scanner;

public class PDF417Parser {
	public static HashMap<String, String> parse(String pdf417) {
		HashMap<String, String> result = new HashMap<>();
		Scanner scanner = new Scanner(pdf417);
		// The input needs at least three lines, or nextLine throws NoSuchElementException.
		scanner.nextLine();
		scanner.nextLine();
		scanner.nextLine();
		while(scanner.hasNextLine()) {
			String codeLine = scanner.nextLine().trim();
			if(codeLine.length() < 4) {
				continue;
			}
			String key = codeLine.substring(0,3);
			String value = codeLine.substring(3);
			result.put(key, value);
		}
		return result;
	}
}
