/*
 * Runs the demo server against a local user-center server on free ports and checks it over real
 * HTTP: page tags and file versions, redirects for anonymous requests, users loaded from the
 * uc_uid cookie, reloads when login_time changes, the SAML consumer redirect and the logout JSON.
 * Redirects are never followed, so 302 codes and Location headers can be read directly, and
 * session cookies are carried by hand. The expected names and developer ids come from the users
 * file loaded at startup.
 */
package org.lorvalix.internet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import stubs.UserCenter;

public class ExampleTest {
	private static HttpServer userCenter;
	private static Server server;
	private static String base;
	private static String ucUrl;

	@BeforeClass
	public static void start() throws Exception {
		userCenter = UserCenter.start(0, "stubs/users.properties");
		// The trailing slash matters because the expected login URL appends index.php directly.
		ucUrl = "http://localhost:" + userCenter.getAddress().getPort() + "/";
		server = Example.start(0, ucUrl);
		// Reads the port actually bound, since the server was started on port 0.
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		userCenter.stop(0);
	}

	private static HttpURLConnection get(String path, String cookie) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		connection.setInstanceFollowRedirects(false);
		if (cookie != null)
			connection.setRequestProperty("Cookie", cookie);
		return connection;
	}

	private static String body(HttpURLConnection connection) throws IOException {
		// The \A delimiter makes next() return the whole stream, and an empty body gives "".
		Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
		return scanner.hasNext() ? scanner.next() : "";
	}

	private static String base64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	private static String uid(String uid) throws IOException {
		// The uid is Base64-encoded and then URL-encoded, because Base64 padding holds '='; for
		// example 1001 becomes MTAwMQ== and then MTAwMQ%3D%3D.
		return "uc_uid=" + URLEncoder.encode(base64(uid), "UTF-8");
	}

	private static String session(HttpURLConnection connection) {
		// Keeps only the name=value part of the first Set-Cookie header, dropping its attributes;
		// a response without that header throws NullPointerException here.
		return connection.getHeaderField("Set-Cookie").split(";")[0];
	}

	@Test
	public void htmlEndWritesTagsWithFileVersion() throws IOException {
		String page = body(get("/static/x", null));
		assertTrue(page, page.contains("<link rel=\"stylesheet\" type=\"text/css\" href=\"/static/site.css\"/>"));
		assertTrue(page, page.contains("<script type=\"text/javascript\" src=\"/static/site.js\"></script>"));
		assertTrue(page, page.contains("<script type=\"text/javascript\">console.log('ready');</script>"));
		// /static/x is excluded from the filter but still served by the page handler, so the
		// version cookie alone decides the tag suffix.
		page = body(get("/static/x", "xsm_file_version=2.0"));
		assertTrue(page, page.contains("href=\"/static/site.css?v=2.0\""));
		assertTrue(page, page.contains("src=\"/static/site.js?v=2.0\""));
		// 1&2 shows that the version is URL-encoded into the tag, with & becoming %26.
		page = body(get("/static/x", "xsm_file_version=1&2"));
		assertTrue(page, page.contains("href=\"/static/site.css?v=1%262\""));
	}

	@Test
	public void anonymousRequestIsRedirectedUnlessExcluded() throws IOException {
		HttpURLConnection excluded = get("/static/x", null);
		assertEquals(200, excluded.getResponseCode());
		assertTrue(body(excluded).contains("uname: null"));
		HttpURLConnection page = get("/page?x=1", null);
		assertEquals(302, page.getResponseCode());
		// RelayState is the full original URL, query included, URL-encoded.
		assertEquals(ucUrl + "index.php?m=member&c=index&a=login&RelayState="
				+ URLEncoder.encode(base + "/page?x=1", "UTF-8"), page.getHeaderField("Location"));
	}

	@Test
	public void cookieLoadsUserAndDeveloper() throws IOException {
		assertTrue(body(get("/page", uid("1001"))).contains("uname: alice, developerId: 7"));
		// bob has no developer id, so developerId stays null.
		assertTrue(body(get("/page", uid("1002"))).contains("uname: bob, developerId: null"));
		// An unknown uid is not redirected: the page is still served, just without user
		// attributes.
		HttpURLConnection unknown = get("/page", uid("9999"));
		assertEquals(200, unknown.getResponseCode());
		assertTrue(body(unknown).contains("uname: null, developerId: null"));
	}

	@Test
	public void userIsLoadedAgainWhenLoginTimeChanges() throws IOException {
		HttpURLConnection first = get("/page", uid("1001") + "; login_time=1");
		assertTrue(body(first).contains("uname: alice"));
		// Reuses the session from the first response so that the next two requests share its
		// stored user.
		String session = session(first) + "; ";
		// Same login_time with a different uid keeps alice: the user is not reloaded.
		assertTrue(body(get("/page", session + uid("1002") + "; login_time=1")).contains("uname: alice"));
		// A changed login_time makes the filter load the user again, now bob.
		assertTrue(body(get("/page", session + uid("1002") + "; login_time=2")).contains("uname: bob"));
	}

	@Test
	public void consumerRedirectsToRelayState() throws IOException {
		HttpURLConnection anonymous = get("/page?x=1", null);
		assertEquals(302, anonymous.getResponseCode());
		// This session is the one in which the anonymous request was redirected, and the consumer
		// request sends it back.
		String session = session(anonymous);
		HttpURLConnection consumer = get("/consumer?SAMLResponse="
				+ URLEncoder.encode(base64("1001|1700000000"), "UTF-8"), session);
		assertEquals(302, consumer.getResponseCode());
		assertEquals(base + "/page?x=1", consumer.getHeaderField("Location"));
		// After the consumer step, the session alone carries alice's data, even on an excluded
		// path.
		assertTrue(body(get("/static/x", session)).contains("uname: alice, developerId: 7"));
		// An empty SAMLResponse produces a 200 response with no redirect.
		HttpURLConnection empty = get("/consumer?SAMLResponse=", session);
		assertEquals(200, empty.getResponseCode());
		assertNull(empty.getHeaderField("Location"));
	}

	@Test
	public void logoutAnswersJson() throws IOException {
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("code", "0000");
		expected.put("msg", "注销成功！");
		// Logout answers code 0000 and its message even without a session cookie.
		assertEquals(expected, new ObjectMapper().readValue(body(get("/logout", null)), Map.class));
	}

}
