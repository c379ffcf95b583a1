package org.brabedor.rowstore.resources;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.http.InvalidMediaTypeException;
import org.springframework.http.MediaType;
import org.springframework.util.MimeTypeUtils;

final class ContentNegotiation {

	private static final MediaType APPLICATION_ALL = new MediaType("application", "*");

	private ContentNegotiation() {
	}

	static MediaType select(final HttpServletRequest request, final MediaType... representations) {
		List<Preference> preferences = preferences(request);
		MediaType selected = representations[0];
		float bestQuality = -1.0f;

		for (MediaType representation : representations) {
			float quality = -1.0f;
			for (Preference preference : preferences) {
				if (includes(preference.range(), representation)) {
					quality = Math.max(quality, preference.quality());
				}
			}
			if (quality > bestQuality) {
				selected = representation;
				bestQuality = quality;
			}
		}

		return selected;
	}

	private record Preference(MediaType range, float quality) {
	}

	private static List<Preference> preferences(final HttpServletRequest request) {
		List<Preference> preferences = readAcceptHeaders(request);
		// Fallback parents and built-in defaults whose exact range was sent with q=0 are left out.
		Set<MediaType> undesired = preferences.stream()
				.filter(preference -> preference.quality() == 0.0f)
				.map(Preference::range)
				.collect(Collectors.toSet());

		// Broader ranges of each accepted type get a small fallback weight, unless explicitly refused
		for (int i = 0; i < preferences.size(); i++) {
			Preference preference = preferences.get(i);
			MediaType parent = parent(preference.range());
			if (parent != null && !undesired.contains(parent)) {
				preferences.add(new Preference(parent, 0.005f + 0.001f * preference.quality()));
			}
		}

		if (!undesired.contains(MediaType.APPLICATION_OCTET_STREAM)) {
			preferences.add(new Preference(MediaType.APPLICATION_OCTET_STREAM, 0.003f));
			if (!undesired.contains(APPLICATION_ALL)) {
				preferences.add(new Preference(APPLICATION_ALL, 0.002f));
			}
		}

		preferences.removeIf(preference -> preference.range().isWildcardType());
		preferences.add(new Preference(MediaType.ALL, 0.001f));

		return preferences;
	}

	/**
	 * Some items end all parsing, keeping only the items read before them: one with an empty type
	 * but parameters, and one whose q has no valid value. Bare empty items and unparseable ranges
	 * are skipped.
	 */
	private static List<Preference> readAcceptHeaders(final HttpServletRequest request) {
		List<Preference> preferences = new ArrayList<>();
		for (String header : Collections.list(request.getHeaders("Accept"))) {
			for (String token : MimeTypeUtils.tokenize(header)) {
				List<String> parts = splitParameters(token);
				String type = parts.getFirst().trim();
				if (type.isEmpty()) {
					if (parts.size() > 1) {
						return preferences;
					}
					continue;
				}

				StringBuilder range = new StringBuilder(withSubtype(type));
				float quality = 1.0f;
				// Parameters before q become part of the range; the break at q drops any that
				// follow it.
				for (String parameter : parts.subList(1, parts.size())) {
					int equals = parameter.indexOf('=');
					if (!(equals < 0 ? parameter : parameter.substring(0, equals)).trim().equals("q")) {
						range.append(';').append(parameter);
						continue;
					}

					quality = quality(equals < 0 ? null : parameter.substring(equals + 1).trim());
					if (quality < 0) {
						return preferences;
					}
					break;
				}

				try {
					preferences.add(new Preference(MediaType.parseMediaType(range.toString()), quality));
				} catch (InvalidMediaTypeException ignored) {
				}
			}
		}
		return preferences;
	}

	/**
	 * Inside quotes a backslash skips the next character, so an escaped quote doesn't close the
	 * string.
	 */
	private static List<String> splitParameters(final String token) {
		List<String> parts = new ArrayList<>();
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < token.length(); i++) {
			char c = token.charAt(i);
			if (quoted && c == '\\') {
				i++;
			} else if (c == '"') {
				quoted = !quoted;
			} else if (c == ';' && !quoted) {
				parts.add(token.substring(start, i));
				start = i + 1;
			}
		}
		parts.add(token.substring(start));
		return parts;
	}

	private static String withSubtype(final String type) {
		int slash = type.indexOf('/');
		if (slash < 0) {
			return type + "/*";
		}
		return slash == type.length() - 1 ? type + "*" : type;
	}

	/**
	 * -1 marks a missing, non-numeric or out-of-range value; "0.5" in quotes is unquoted first.
	 */
	private static float quality(String value) {
		if (value == null) {
			return -1;
		}
		if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
			value = value.substring(1, value.length() - 1);
		}
		try {
			float quality = Float.parseFloat(value);
			return quality >= 0 && quality <= 1 ? quality : -1;
		} catch (NumberFormatException ignored) {
			return -1;
		}
	}

	private static MediaType parent(final MediaType range) {
		if (!range.getParameters().isEmpty()) {
			return new MediaType(range.getType(), range.getSubtype());
		}
		if (range.isWildcardType()) {
			return null;
		}
		return "*".equals(range.getSubtype())
				? MediaType.ALL
				: new MediaType(range.getType(), "*");
	}

	/**
	 * The representation must carry every range parameter with an equal value, and may carry more.
	 * *+json matches vnd.a+json by suffix.
	 */
	private static boolean includes(final MediaType range, final MediaType representation) {
		if (range.isWildcardType()) {
			return true;
		}
		if (!range.getType().equals(representation.getType())) {
			return false;
		}

		String subtype = range.getSubtype();
		if (subtype.equals(representation.getSubtype())) {
			for (var parameter : range.getParameters().entrySet()) {
				if (!parameter.getValue().equals(representation.getParameter(parameter.getKey()))) {
					return false;
				}
			}
			return true;
		}
		return "*".equals(subtype) ||
				subtype.startsWith("*+") && representation.getSubtype().endsWith(subtype.substring(2));
	}
}
