/*
 * Keeps file paths grouped by category and writes each path once through a format string, in
 * first-seen category order and then insertion order within a category.
 */
package org.lorvalix.internet.response.header;

import java.io.StringWriter;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 按类别分组的文件，每个文件只写一次
 */
abstract class TagGroups {
	private Map<String, Set<String>> groups = new LinkedHashMap<String, Set<String>>();
	/**
	 * Spans all categories, so a path already added under one category is ignored under any other.
	 */
	private Set<String> files = new HashSet<String>();

	protected void add(String category, String file) {
		// Example: add("a","x.js"), add("b","y.js"), add("a","z.js") writes x.js, z.js, y.js.
		if (files.add(file))
			groups.computeIfAbsent(category, k -> new LinkedHashSet<String>()).add(file);
	}

	protected void add(Map map) {
		// Keys and values go through String.valueOf, so a null value is stored as the text null.
		for (Object category : map.keySet())
			add(String.valueOf(category), String.valueOf(map.get(category)));
	}

	protected void write(StringWriter out, String format, String fileVersion) {
		for (Set<String> group : groups.values())
			for (String file : group)
				out.write(String.format(format, file + fileVersion));
	}

}
