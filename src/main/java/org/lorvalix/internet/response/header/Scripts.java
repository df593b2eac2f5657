/*
 * Collects external script paths by category through TagGroups, plus inline script bodies, and
 * writes all external tags first, then each inline body in the order it was added.
 */
package org.lorvalix.internet.response.header;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Scripts extends TagGroups {
	/**
	 * Unlike file paths, inline bodies are not deduplicated, so adding the same code twice writes
	 * it twice.
	 */
	private List<String> codes = new ArrayList<String>();

	public void addScript(String category, String script) {
		add(category, script);
	}

	public void addScript(Map scripts) {
		add(scripts);
	}

	public void addScriptCode(String code) {
		codes.add(code);
	}

	public void write(StringWriter out, String fileVersion) {
		write(out, "<script type=\"text/javascript\" src=\"%s\"></script>\n", fileVersion);
		for (String code : codes)
			out.write("<script type=\"text/javascript\">" + code + "</script>\n");
	}

}
