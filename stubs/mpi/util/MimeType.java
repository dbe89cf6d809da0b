// Stands in for an outside library (the archive's mime type table): a few media and text types.
package mpi.util;

import java.util.HashMap;

public class MimeType {
	private static HashMap types = new HashMap();

	static {
		types.put("wav", "audio/x-wav");
		types.put("mp3", "audio/mpeg");
		types.put("mpg", "video/mpeg");
		types.put("mpeg", "video/mpeg");
		types.put("mp4", "video/mp4");
		types.put("mov", "video/quicktime");
		types.put("eaf", "text/x-eaf+xml");
		types.put("cha", "text/x-chat");
		types.put("txt", "text/plain");
		types.put("xml", "text/xml");
		types.put("html", "text/html");
	}

	/**
	 * @return the mime type for the extension of name, or null where it is unknown
	 */
	public static String getMimeTypeStringFromExtension(String name) {
		if (name == null) return null;
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		return (String)types.get(ext);
	}
}
