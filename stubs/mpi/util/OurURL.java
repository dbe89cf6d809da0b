// Stands in for an outside library (the archive's URL class): a plain URL the parser can open.
package mpi.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class OurURL {
	private URL url;

	public OurURL(URL url) {
		this.url = url;
	}

	public InputStream openStream() throws IOException {
		return url.openStream();
	}
}
