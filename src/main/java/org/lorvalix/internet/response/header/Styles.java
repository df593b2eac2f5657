/*
 * Collects stylesheet paths by category through TagGroups and writes one link tag per distinct
 * path, with fileVersion appended to each href.
 */
package org.lorvalix.internet.response.header;

import java.io.StringWriter;
import java.util.Map;

public class Styles extends TagGroups {

	public void addStyle(String category, String style) {
		add(category, style);
	}

	public void addStyle(Map styles) {
		add(styles);
	}

	public void write(StringWriter out, String fileVersion) {
		write(out, "<link rel=\"stylesheet\" type=\"text/css\" href=\"%s\"/>\n", fileVersion);
	}

}
