/*
 * Loads a user's profile and developer record by HTTP GET, parses the JSON replies into maps and
 * stores them in the HTTP session. It also provides the logout and SAML consumer entry points.
 * doConsumer and UcCenterCookieFilter both call initUserInfo, which calls getUserInfoFromUC and
 * getDeveloperInfoFromAC, and both of those go through readContentByGET. The endpoint URLs are
 * public static fields set by UcCenterCookieFilter.init. Before that they are null, so the built
 * URL has no protocol and readContentByGET logs the error and returns null.
 */
package org.lorvalix.internet.auth;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.lorvalix.internet.util.JsonUtils;
import org.lorvalix.internet.util.StringUtils;

/**
 * 第三方用户中心
 */
public class UserUtil {
	private static Log log = LogFactory.getLog(UserUtil.class);

	public static String UC_GET_USERINFO;

	public static String AC_GET_DEVELOPER;

	/**
	 * 注销
	 * 
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	public static void doLogout(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			// The session is dropped first, then a JSON body with code "0000" is written; errors
			// are only logged and never rethrown.
			request.getSession().invalidate();
			Map<String, String> map = new HashMap<String, String>();
			map.put("code", "0000");
			map.put("msg", "注销成功！");
			response.getWriter().write(JsonUtils.convertToString(map));
		} catch (Exception ex) {
			ex.printStackTrace();
			log.error("doLogout()出错！", ex);
		}
	}

	/**
	 * 登录在返回consumer时调用
	 * 
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	public static void doConsumer(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			String samlResponse = request.getParameter("SAMLResponse");
			if (StringUtils.isEmpty(samlResponse))
				return;
			// The decoded value is cut at the first '|' and the part before it is used; a decoded
			// "42|abc" gives uid "42", and a value without '|' is used whole.
			String uid = CodeUtil.decode(samlResponse).split("\\|")[0];
			/** 初始化用户信息与开发者信息 */
			initUserInfo(uid, request);
			// RelayState is set by the filter before its login redirect; if it is absent, toString
			// throws, the catch logs it, and no redirect is sent.
			String RelayState = request.getSession().getAttribute("RelayState").toString();
			response.sendRedirect(RelayState);
		} catch (Exception ex) {
			ex.printStackTrace();
			log.error("doConsumer()出错！", ex);
		}
	}

	/**
	 * 初始化session
	 * 
	 * @param uid
	 * @param request
	 * @return
	 */
	public static List initUserInfo(String uid, HttpServletRequest request) {
		// Receives at most two single-key maps, "user" then "developer", each added only when its
		// lookup returned a non-empty map.
		List<Map> list = new ArrayList<Map>();
		HttpSession session = request.getSession();
		// Each lookup has its own try, so a failed user-info request does not prevent the
		// developer lookup.
		try {
			/** 初始化用户信息 */
			Map userInfo = getUserInfoFromUC(uid);
			if (StringUtils.isNotEmptyMap(userInfo)) {
				System.out.println("用户基本信息:" + userInfo);
				session.setAttribute("uid", uid);
				// "userinfo" is the key UcCenterCookieFilter checks to decide whether the session
				// already holds a user.
				session.setAttribute("userinfo", userInfo);
				session.setAttribute("uname", userInfo.get("nick_name"));
				Map<String, Map> userMap = new HashMap<String, Map>();
				userMap.put("user", userInfo);
				list.add(userMap);
			} else {
				log.error("获取用户基本信息为空，uid:" + uid);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			log.error("获取用户信息出错！", ex);
		}

		/** 初始化开发者信息 */
		try {
			Map developer = getDeveloperInfoFromAC(uid);
			if (StringUtils.isNotEmptyMap(developer)) {
				session.setAttribute("developer", developer);
				// developerId is taken from the "id" entry of the developer reply.
				session.setAttribute("developerId", developer.get("id"));
				System.out.println("开发者信息:" + developer);
				Map<String, Map> developerMap = new HashMap<String, Map>();
				developerMap.put("developer", developer);
				list.add(developerMap);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			log.error("获取开发者信息出错！", ex);
		}

		log.debug("创建session会话,uid:" + uid);
		return list;
	}

	/**
	 * 从用户中心获取个人信息
	 * 
	 * @param uid
	 * @return
	 */
	public static Map getUserInfoFromUC(String uid) {
		// When the request or parse fails, map is null and so is the result; otherwise only the
		// "user_basic" sub-object is returned.
		Map map = readContentByGET(UC_GET_USERINFO + "&uid=" + uid);
		if (map != null) {
			return (Map) map.get("user_basic");
		}
		return null;
	}

	/**
	 * 从平台中心获取开发者信息
	 * 
	 * @param uid
	 * @return
	 */
	public static Map getDeveloperInfoFromAC(String uid) {
		// Unlike getUserInfoFromUC, this returns the whole parsed reply.
		return readContentByGET(AC_GET_DEVELOPER + "&uid=" + uid);
	}

	/**
	 * 请求url并将返回的JSON解析为Map
	 * 
	 * @param url
	 * @return
	 */
	public static Map readContentByGET(String url) {
		try {
			URL postUrl = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) postUrl.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod("GET");
			connection.setUseCaches(false);
			connection.setInstanceFollowRedirects(true);
			DataOutputStream out = new DataOutputStream(connection.getOutputStream());
			connection.connect();
			out.flush();
			out.close(); // flush and close
			// The body is read as UTF-8 and its lines are joined without separators before JSON
			// parsing.
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			String line;
			StringBuffer lines = new StringBuffer();
			while ((line = reader.readLine()) != null) {
				lines.append(line);
			}
			reader.close();
			return JsonUtils.readToObject(lines.toString(), Map.class);
		} catch (MalformedURLException e) {
			log.error("获取用户信息的url地址错误", e);
		} catch (IOException e) {
			log.error("获取用户信息的url信息出错", e);
		}
		// Reached only after a MalformedURLException or IOException, which are logged; callers
		// treat null as "no data".
		return null;
	}

	public static void main(String[] args) {

	}

}
