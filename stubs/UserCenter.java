/*
 * Stand-in for the two outside servers that UserUtil calls, the user center (UC_URL) and the
 * platform center (AC_URL), in one JDK HttpServer. Its users come from a properties file:
 * uid=nick name[,developer id]. Run with: java stubs/UserCenter.java [port] [usersFile]
 */
package stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import com.sun.net.httpserver.HttpServer;

public class UserCenter {

	public static HttpServer start(int port, String usersFile) throws IOException {
		Properties users = new Properties();
		try (Reader in = new InputStreamReader(new FileInputStream(usersFile), StandardCharsets.UTF_8)) {
			users.load(in);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			Map<String, String> query = new HashMap<>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
			String uid = query.get("uid");
			String[] user = uid == null || !users.containsKey(uid) ? null : users.getProperty(uid).split(",");
			String body = null;
			if ("getUserBasicInfo".equals(query.get("a"))) {
				body = user == null ? "{}" : "{\"user_basic\":{\"uid\":" + json(uid) + ",\"nick_name\":" + json(user[0]) + "}}";
			} else if ("/user/useraction.do".equals(exchange.getRequestURI().getPath())
					&& "getDeveloper".equals(query.get("method"))) {
				body = user == null || user.length < 2 ? "{}" : "{\"id\":" + json(user[1]) + ",\"uid\":" + json(uid) + "}";
			}
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
				exchange.sendResponseHeaders(200, bytes.length);
				exchange.getResponseBody().write(bytes);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	private static String json(String value) {
		return "\"" + value.trim().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
		start(port, args.length > 1 ? args[1] : "stubs/users.properties");
		System.out.println("user center and platform center on http://localhost:" + port + "/");
	}

}
