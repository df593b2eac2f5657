/*
 * Decodes a Base64 string and reads the resulting bytes as UTF-8 text; malformed Base64 throws
 * IllegalArgumentException.
 */
package org.lorvalix.internet.auth;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class CodeUtil {

	/**
	 * 解码Base64(UTF-8)
	 * 
	 * @param str
	 * @return
	 */
	public static String decode(String str) {
		return new String(Base64.getDecoder().decode(str), StandardCharsets.UTF_8);
	}

}
