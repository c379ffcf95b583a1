/*
 * Cleans and matches column header names that may carry a byte order mark or soft hyphen.
 * normalize gives a lowercase label for comparison, while cleanStoredName gives the name to store
 * and handles a quoted header after a byte order mark differently for the legacy and current
 * parser. forAppend and renamesForStoredNames return null when cleaned names collide or fail to
 * line up, otherwise only the changed names.
 */
package org.brabedor.rowstore.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class ColumnNames {

	public static final char BYTE_ORDER_MARK = '\uFEFF';
	public static final char SOFT_HYPHEN = '\u00AD';

	private ColumnNames() {}

	public static String normalize(String name) {
		return trim(removeInvisibleCharacters(name)).toLowerCase();
	}

	public static String cleanStoredName(String name, boolean legacyParser) {
		// Names without either character come back unchanged and untrimmed.
		if (name.indexOf(BYTE_ORDER_MARK) < 0 && name.indexOf(SOFT_HYPHEN) < 0) {
			return name;
		}

		String cleaned = name;
		// A byte order mark in front of a quoted header keeps the quotes in the stored name
		if (cleaned.length() >= 2 && cleaned.charAt(0) == BYTE_ORDER_MARK && cleaned.charAt(1) == '"') {
			String rest = cleaned.substring(1);
			if (rest.length() >= 3 && rest.charAt(1) != '"' && rest.endsWith("\"")) {
				cleaned = rest.substring(1, rest.length() - 1);
			} else if (legacyParser) {
				// The legacy parser keeps everything after the opening quote, including a closing
				// quote.
				cleaned = rest.substring(1);
			} else if (rest.length() >= 2 && rest.endsWith("\"")) {
				cleaned = rest.substring(1, rest.length() - 1);
			} else if (rest.length() == 1) {
				cleaned = "";
			}
		}
		// String.trim drops only characters up to space, unlike the private trim.
		return removeInvisibleCharacters(cleaned).trim();
	}

	public record AppendNames(Map<String, String> renames, Map<String, String> namesByLabel) {}

	public static AppendNames forAppend(Collection<String> sourceNames, Collection<String> targetLabels) {
		Set<String> labels = new HashSet<>(targetLabels);
		Map<String, String> renames = new LinkedHashMap<>();
		Map<String, String> targetNames = new LinkedHashMap<>();
		for (String sourceName : sourceNames) {
			Map<String, String> candidates = new LinkedHashMap<>();
			boolean empty = true;
			// Try both parser variants; the name must match exactly one target label
			for (boolean legacyParser : new boolean[] {false, true}) {
				String cleaned = cleanStoredName(sourceName, legacyParser);
				String label = normalize(cleaned);
				// The name is skipped only when both variants are empty; one empty variant without
				// a match still fails below.
				empty &= label.isEmpty();
				if (labels.contains(label)) {
					// When both variants give the same label, the current parser's cleaned name is
					// kept.
					candidates.putIfAbsent(label, cleaned);
				}
			}

			if (empty) {
				continue;
			}
			if (candidates.size() != 1) {
				return null;
			}

			Map.Entry<String, String> match = candidates.entrySet().iterator().next();
			if (targetNames.putIfAbsent(match.getKey(), match.getValue()) != null) {
				return null;
			}
			if (!match.getValue().equals(sourceName)) {
				renames.put(sourceName, match.getValue());
			}
		}
		// Every target label must be claimed, so a missing column also yields null.
		return targetNames.keySet().equals(labels) ? new AppendNames(renames, targetNames) : null;
	}

	public static Map<String, String> renamesForStoredNames(Collection<String> names, boolean legacyParser) {
		Map<String, String> renames = new LinkedHashMap<>();
		Set<String> usedNames = new HashSet<>();
		for (String name : names) {
			String cleaned = cleanStoredName(name, legacyParser);
			// A name that cleans to nothing keeps its original form.
			if (normalize(cleaned).isEmpty()) {
				cleaned = name;
			}
			// Two names cleaning to the same string would collide, so the whole set is rejected.
			if (!usedNames.add(cleaned)) {
				return null;
			}
			if (!cleaned.equals(name)) {
				renames.put(name, cleaned);
			}
		}
		return renames;
	}

	public static String escapeForLog(String name) {
		return name.replace(String.valueOf(BYTE_ORDER_MARK), "\\uFEFF")
				.replace(String.valueOf(SOFT_HYPHEN), "\\u00AD");
	}

	private static String trim(String value) {
		int start = 0;
		int end = value.length();
		while (start < end && isTrimmed(value.charAt(start))) {
			start++;
		}
		while (end > start && isTrimmed(value.charAt(end - 1))) {
			end--;
		}
		return value.substring(start, end);
	}

	private static boolean isTrimmed(char c) {
		// Covers control characters and space, as String.trim does, plus other Unicode whitespace.
		return c <= ' ' || Character.isWhitespace(c);
	}

	private static String removeInvisibleCharacters(String name) {
		if (name.indexOf(BYTE_ORDER_MARK) < 0 && name.indexOf(SOFT_HYPHEN) < 0) {
			return name;
		}

		StringBuilder sb = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c != BYTE_ORDER_MARK && c != SOFT_HYPHEN) {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
