package mpi.annex.examples;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.swing.JFrame;

import mpi.annex.search.SearchApplet;

/**
 * The browser's part of the search applet: asks the running web app for a session whose search
 * domain is the given node (a SearchServlet request with nodeid and domainId), then shows
 * SearchApplet in a window with that session, the domain and the web app as document base.
 */
public class SearchAppletHost {

	public static void main(String[] args) throws Exception {
		final URL base = new URL(args.length > 0 ? args[0] : "http://localhost:8080/");
		String nodeId = args.length > 1 ? args[1] : "MPI1#";
		final String domainId = "d1";
		HttpURLConnection c = (HttpURLConnection) new URL(base, "SearchServlet?command=getConstantsCMD&nodeid=" +
				nodeId.replace("#", "%23") + "&domainId=" + domainId).openConnection();
		c.getResponseCode();
		// JSESSIONID=value;Path=/
		final String sessionId = c.getHeaderField("Set-Cookie").split(";")[0].split("=", 2)[1];

		SearchApplet applet = new SearchApplet();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return base; }
			public URL getCodeBase() { return base; }
			public String getParameter(String name) {
				return name.equals("sessionId") ? sessionId : name.equals("domainId") ? domainId : null;
			}
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) {}
		});
		JFrame frame = new JFrame("Search");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(applet);
		frame.setSize(1000, 600);
		frame.setVisible(true);
		applet.init();
		applet.start();
		frame.validate();
	}
}
