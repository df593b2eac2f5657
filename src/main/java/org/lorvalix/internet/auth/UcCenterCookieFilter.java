/*
 * Decides for each request whether to pass it on, send the browser to the user center's login
 * page, or reload the session's user data from cookies. Requests matching the configured excludes
 * go straight down the chain. Otherwise the uc_uid and login_time cookies are read. A missing
 * uc_uid means a redirect to login, with the current URL saved as RelayState. A session with no
 * userinfo, or a stored logintime that differs from the cookie, makes UserUtil.initUserInfo refill
 * the session. init must run before any request, because it sets the static URLs, builds excludes
 * and fills UserUtil's endpoint fields.
 */
package org.lorvalix.internet.auth;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.lorvalix.internet.util.RequestURIFilter;
import org.lorvalix.internet.util.StringUtils;

public class UcCenterCookieFilter implements Filter {
	private FilterConfig filterConfig;
	private RequestURIFilter excludes;
	/**
	 * Static, so it is shared by every instance of this filter and the last init to run wins; it
	 * is joined directly with path text for the login redirect and for UserUtil.UC_GET_USERINFO.
	 */
	private static String UC_URL;
	private static String AC_URL;
	private static Log log = LogFactory.getLog(UcCenterCookieFilter.class);

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.servlet.Filter#doFilter(javax.servlet.ServletRequest,
	 * javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */

	@SuppressWarnings("deprecation")
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException,
			ServletException {
		HttpServletResponse response = (HttpServletResponse) res;
		try {
			HttpServletRequest request = (HttpServletRequest) req;
			// Excluded paths skip all cookie and session checks.
			if (excludes.matches(request)) {
				chain.doFilter(request, response);
				return;
			}
			Object userinfo = request.getSession().getAttribute("userinfo");
			Object logintime = request.getSession().getAttribute("logintime");

			Cookie[] jcookies = request.getCookies();
			Cookie cookie = null;
			String cookieName = null;
			String cookieValue = null;
			String login_time = null;

			/**
			 * 获取cookie中的uc_uid和login_time
			 */
			if (jcookies != null) {
				// If a cookie name occurs more than once, the later value overwrites the earlier
				// one.
				for (int i = 0; i < jcookies.length; i++) {
					cookie = jcookies[i];
					cookieName = cookie.getName();
					if ("uc_uid".equals(cookieName)) {
						cookieValue = cookie.getValue();
					}

					if ("login_time".equals(cookieName)) {
						login_time = cookie.getValue();
					}
				}
			}

			// uc_uid==null 去登陆
			if (cookieValue == null) {
				// For a request to /app/page?id=3, RelayState becomes the full URL plus "?id=3".
				String uc_sso_url = UC_URL + "index.php?m=member&c=index&a=login";
				StringBuffer relayState = request.getRequestURL();
				String queryStr = request.getQueryString();
				if (StringUtils.isNotEmpty(queryStr)) {
					relayState.append("?" + queryStr);
				}
				// The URL is kept in the session so that UserUtil.doConsumer can redirect back to
				// it after login.
				request.getSession().setAttribute("RelayState", relayState.toString());
				// The one-argument URLEncoder.encode is deprecated and uses the platform default
				// charset, hence the SuppressWarnings on this method.
				String jumpUrl = uc_sso_url + "&RelayState=" + URLEncoder.encode(relayState.toString());
				response.sendRedirect(jumpUrl);
				return;
			} else if ((userinfo == null && cookieValue != null)
					|| (userinfo != null && cookieValue != null && !this.isEquals(login_time, logintime))) {
				// The cookie value is URL-decoded before it is handed to CodeUtil.decode.
				cookieValue = URLDecoder.decode(cookieValue);
				String uid = CodeUtil.decode(cookieValue);
				UserUtil.initUserInfo(uid, request);
				// Stored even when it is null; a later request whose login_time is also absent
				// then counts as equal through isEquals.
				request.getSession().setAttribute("logintime", login_time);
			}


			chain.doFilter(request, response);
		} catch (Exception ex) {
			log.error("过滤器出错！", ex);
			// On any exception the chain is not continued, and the exception text becomes the
			// response body.
			response.getWriter().write(ex.toString());
		}

	}

	/**
	 * Null-safe equality: two nulls are equal, and otherwise equals is tried in both directions.
	 */
	public boolean isEquals(Object obj1, Object obj2) {
		boolean flag = false;

		if ((obj1 == null) && (obj2 == null)) {
			flag = true;
		} else if ((obj1 != null) && (obj1.equals(obj2))) {
			flag = true;
		} else if ((obj2 != null) && obj2.equals(obj1))
			flag = true;

		return flag;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.Filter#destroy()
	 */
	public void destroy() {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	public void init(FilterConfig conf) throws ServletException {
		/** 保存过滤器配置 */
		filterConfig = conf;
		/** 获取排除的路径 */
		String excludes = filterConfig.getInitParameter("excludes");

		UC_URL = filterConfig.getInitParameter("UC_URL");

		if (!StringUtils.isEmpty(UC_URL)) {
			UserUtil.UC_GET_USERINFO = UC_URL + "?m=member&c=index&a=getUserBasicInfo&serial_type=json";
		}

		AC_URL = filterConfig.getInitParameter("AC_URL");
		if (!StringUtils.isEmpty(AC_URL)) {
			UserUtil.AC_GET_DEVELOPER = AC_URL + "user/useraction.do" + "?method=getDeveloper";
		}
		// Receives the raw init parameter, which is null when "excludes" is not configured.
		this.setExcludes(excludes);
	}

	/**
	 * 设置排除的路径
	 * 
	 * @param excludes
	 */
	public void setExcludes(String excludes) {
		this.excludes = new RequestURIFilter(excludes);
	}

}
