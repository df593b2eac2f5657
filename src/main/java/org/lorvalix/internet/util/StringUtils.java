/*
 * Emptiness checks that accept null: a null string or map counts as empty, while a whitespace-only
 * string does not.
 */
package org.lorvalix.internet.util;

import java.util.Map;

public class StringUtils {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	public static boolean isNotEmptyMap(Map map) {
		return map != null && !map.isEmpty();
	}

}
