/*
 * Matches a request's path, with the context path removed, against a comma-separated list of
 * literal paths in which each * stands for any characters.
 */
package org.lorvalix.internet.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * 按逗号分隔的路径(可含*)匹配请求URI(不含context path)
 */
public class RequestURIFilter {
	private List<Pattern> patterns = new ArrayList<Pattern>();

	public RequestURIFilter(String excludes) {
		// A null or empty list leaves no patterns, so matches always returns false.
		if (StringUtils.isEmpty(excludes))
			return;
		for (String path : excludes.split(",")) {
			path = path.trim();
			if (StringUtils.isNotEmpty(path)) {
				patterns.add(Pattern.compile(Pattern.quote(path).replace("*", "\\E.*\\Q")));
			}
		}
	}

	public boolean matches(HttpServletRequest request) {
		String uri = request.getRequestURI().substring(request.getContextPath().length());
		for (Pattern pattern : patterns) {
			// The whole path must fit, so /consumer does not match /consumer/x.
			if (pattern.matcher(uri).matches())
				return true;
		}
		return false;
	}

}
