package org.lorvalix.internet;

import java.io.IOException;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.lorvalix.internet.auth.UcCenterCookieFilter;
import org.lorvalix.internet.auth.UserUtil;
import org.lorvalix.internet.response.header.HtmlEnd;

/**
 * 示例：在嵌入式Jetty中按web.xml的方式挂载过滤器与servlet
 */
public class Example {

	public static Server start(int port, String ucUrl) throws Exception {
		// Sessions are needed because the page reads session attributes and the tests carry the
		// session cookie across requests.
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		FilterHolder filter = context.addFilter(UcCenterCookieFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		filter.setInitParameter("UC_URL", ucUrl);
		// Both init parameters get the same URL, so a single server must answer both user-center
		// and platform-center requests.
		filter.setInitParameter("AC_URL", ucUrl);
		filter.setInitParameter("excludes", "/consumer,/logout,/static/*");
		context.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
				// getRequestURI includes the context path; the root context is used here, so it
				// equals the servlet path.
				if ("/consumer".equals(request.getRequestURI())) {
					UserUtil.doConsumer(request, response);
				} else if ("/logout".equals(request.getRequestURI())) {
					response.setContentType("application/json;charset=UTF-8");
					UserUtil.doLogout(request, response);
				} else {
					page(request, response);
				}
			}
		}), "/");
		// Port 0 binds a free port, which the tests read back from the connector.
		Server server = new Server(new InetSocketAddress("localhost", port));
		server.setHandler(context);
		server.start();
		return server;
	}

	private static void page(HttpServletRequest request, HttpServletResponse response) throws IOException {
		HttpSession session = request.getSession();
		HtmlEnd end = new HtmlEnd();
		end.addStyle("base", "/static/site.css");
		end.addScript("base", "/static/site.js");
		end.addScirptCode("console.log('ready');");
		StringWriter out = new StringWriter();
		out.write("<html><body>\n<p>uname: " + session.getAttribute("uname") + ", developerId: "
				+ session.getAttribute("developerId") + "</p>\n");
		end.write(out, request);
		out.write("</body></html>\n");
		response.setContentType("text/html;charset=UTF-8");
		response.getWriter().write(out.toString());
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		// join blocks main until the server stops; the defaults are port 8080 and a user center on
		// localhost:8081.
		start(port, args.length > 1 ? args[1] : "http://localhost:8081/").join();
	}

}
