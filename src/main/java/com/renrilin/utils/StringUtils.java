package com.renrilin.utils;

import com.google.common.collect.Lists;

import java.util.Collection;

public class StringUtils {

	private StringUtils() {
	}

	/**
	 * 
	 * @param source
	 *            - The string to search in
	 * @param regexes
	 *            - A collection of regular expressions
	 * @return - TRUE if NO regex matches the String
	 */
	public static final boolean matchesNone(String source, Collection<String> regexes) {
		// A null source or null collection gives false, so matchesNone and matchesAny both answer
		// false there.
		if (source != null && regexes != null) {
			for (String regex : regexes) {
				// String.matches needs the whole string to match; "ab" does not match "a".
				if (source.matches(regex)) {
					return false;
				}
			}
			// An empty collection matches none and returns true.
			return true;
		}
		return false;
	}

	public static final boolean matchesNone(String source, String... regexes) {
		// A null varargs array fails inside Lists.newArrayList rather than returning false.
		return matchesNone(source, Lists.newArrayList(regexes));
	}

	/**
	 * 
	 * @param source
	 *            - The string to search in
	 * @param regexes
	 *            - A collection of regular expressions
	 * @return - TRUE if ANY regex matches the String
	 */
	public static final boolean matchesAny(String source, Collection<String> regexes) {
		if (source != null && regexes != null) {
			for (String regex : regexes) {
				if (source.matches(regex)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	public static final boolean matchesAny(String source, String... regexes) {
		return matchesAny(source, Lists.newArrayList(regexes));
	}

}
