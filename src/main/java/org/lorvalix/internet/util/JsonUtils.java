/*
 * Converts objects to JSON text, and JSON text to an instance of a given class, through one static
 * Jackson ObjectMapper with default settings; parse and write failures surface as IOException.
 */
package org.lorvalix.internet.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonUtils {
	private static final ObjectMapper mapper = new ObjectMapper();

	public static String convertToString(Object obj) throws IOException {
		return mapper.writeValueAsString(obj);
	}

	public static <T> T readToObject(String json, Class<T> clazz) throws IOException {
		return mapper.readValue(json, clazz);
	}

}
