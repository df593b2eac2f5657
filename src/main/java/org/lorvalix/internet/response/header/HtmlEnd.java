/*
 * Collects script and style entries and writes them to a StringWriter, adding a version query
 * suffix taken from the request's "xsm_file_version" cookie. Callers register entries through the
 * delegating add methods, then call write, which emits styles before scripts.
 */
package org.lorvalix.internet.response.header;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class HtmlEnd {

	private Scripts scripts = new Scripts();
	private Styles styles = new Styles();
	
	public void addScript(String category, String script){
		this.scripts.addScript(category, script);
	}
	
	public void addScript(Map scripts){
		this.scripts.addScript(scripts);
	}
	
	public void addScirptCode(String code){
		this.scripts.addScriptCode(code);
	}
	
	public void addStyle(String category, String style){
		this.styles.addStyle(category, style);
	}
	
	public void addStyle(Map styles){
		this.styles.addStyle(styles);
	}
	
	public void write(StringWriter out, HttpServletRequest request){
		String fileVersion = null;
		Cookie[] cookies = request.getCookies();
		if(cookies != null){
			for(Cookie c : cookies){
				String key = c.getName();
				if(key.equals("xsm_file_version")){
					fileVersion = c.getValue();
					// Only the first cookie with this name is used.
					break;
				}
			}
		}
		// A missing or blank cookie gives an empty suffix; a value such as " 1.2 " is trimmed and
		// encoded into "?v=1.2".
		if(fileVersion== null||fileVersion.trim().equals("")){
			fileVersion = "";
		}else{
			fileVersion = "?v=" + encodeQueryValue(fileVersion.trim());
		}
		styles.write(out, fileVersion);
		scripts.write(out, fileVersion);
	}
	
	private static String encodeQueryValue(String value){
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch should not run.
			throw new IllegalStateException(e);
		}
	}
	
}
