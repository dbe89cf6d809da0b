package mpi.annex;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web app (src/main/webapp) in an embedded Jetty on a free port, for tests.
 * get() keeps the session cookie, so one instance is one servlet session; cookie = null starts a new one.
 */
public class TestWebApp {
	public final Server server = new Server(0);
	public final String baseURL;
	public String cookie;

	public TestWebApp() throws Exception {
		WebAppContext ctx = new WebAppContext();
		ctx.setResourceBase("src/main/webapp");
		ctx.setDescriptor("src/main/webapp/WEB-INF/web.xml");
		ctx.setContextPath("/");
		ctx.setParentLoaderPriority(true);
		server.setHandler(ctx);
		server.start();
		baseURL = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
	}

	/** GET baseURL + path (e.g. "GetXML?nodeid=1&key=k"); gives {status, body (UTF-8)}. */
	public String[] get(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(baseURL + path).openConnection();
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		int status = c.getResponseCode();
		if (c.getHeaderField("Set-Cookie") != null) {
			cookie = c.getHeaderField("Set-Cookie").split(";")[0];
		}
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		Scanner s = new Scanner(in == null ? new java.io.ByteArrayInputStream(new byte[0]) : in, "UTF-8").useDelimiter("\\A");
		return new String[] { Integer.toString(status), s.hasNext() ? s.next() : "" };
	}

	/** POST body (text/plain, UTF-8) to baseURL + path with the session cookie; gives the answer (UTF-8). */
	public String post(String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(baseURL + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		c.getOutputStream().write(body.getBytes("UTF-8"));
		Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

	public void stop() throws Exception {
		server.stop();
	}
}
