package mpi.annex.util;

import java.io.InputStream;
import java.util.Properties;

import mpi.annex.search.SearchClient;
import mpi.corpusstructure.CorpusStructureDB;
import mpi.corpusstructure.Node;

import org.apache.log4j.Logger;

/**
 * Settings (annex.properties, read once) and the archive look-ups that the servlets and the
 * parser share.
 */
public class AnnexUtil {
	private static Logger logger = Logger.getLogger("ANNEX.AnnexUtil");

	public static String searchDbURL;
	public static String searchDbUser;
	public static String searchDbPassword;
	public static String corpusDbURL;
	public static String corpusDbUser;
	public static String corpusDbPassword;
	public static String anonymizerHost;
	public static String anonymizerPort;
	public static String streamingURL;

	/** The formats in the order of the transcription types (0 EAF, 1 CHAT, 2 Shoebox, ...). */
	private static final String[] FORMATS = {"text/x-eaf+xml", "text/x-chat", "text/x-shoebox-text",
		"text/plain", "text/html", "text/xml"};

	private static CorpusStructureDB csdb;

	static {
		Properties p = new Properties();
		try {
			InputStream in = AnnexUtil.class.getResourceAsStream("/annex.properties");
			p.load(in);
			in.close();
		} catch (Exception e) {
			logger.error("annex.properties", e);
		}
		searchDbURL = p.getProperty("searchDbURL");
		searchDbUser = p.getProperty("searchDbUser");
		searchDbPassword = p.getProperty("searchDbPassword");
		corpusDbURL = p.getProperty("corpusDbURL");
		corpusDbUser = p.getProperty("corpusDbUser");
		corpusDbPassword = p.getProperty("corpusDbPassword");
		anonymizerHost = p.getProperty("anonymizerHost");
		anonymizerPort = p.getProperty("anonymizerPort");
		streamingURL = p.getProperty("streamingURL");
		try {
			Class.forName("org.postgresql.Driver");
		} catch (Exception e) {
			logger.error(e.toString());
		}
		csdb = new CorpusStructureDB(corpusDbURL, corpusDbUser, corpusDbPassword);
	}

	public static CorpusStructureDB getCorpusStructureDB() {
		return csdb;
	}

	public static SearchClient getSearchClient() {
		return new SearchClient(searchDbURL, searchDbUser, searchDbPassword);
	}

	private static Node getNode(String nodeId) {
		return nodeId == null ? null : csdb.getNode(nodeId);
	}

	/**
	 * @return 0 EAF, 1 CHAT, 2 Shoebox, 3 plain text, 4 HTML, 5 XML, -1 for another format or
	 * an unknown node
	 */
	public static int getTypeFor(String nodeId) {
		Node node = getNode(nodeId);
		if (node == null) return -1;
		for (int i = 0; i < FORMATS.length; i++) {
			if (FORMATS[i].equals(node.getFormat())) return i;
		}
		return -1;
	}

	/**
	 * @return the node's file path, null for null or an unknown node
	 */
	public static String getFilePathFor(String nodeId) {
		Node node = getNode(nodeId);
		return node == null ? null : node.getFilePath();
	}

	public static String getNameFor(String nodeId) {
		Node node = getNode(nodeId);
		return node == null ? null : node.getName();
	}

	/**
	 * @return the names from the top node down to this node, joined with "/"
	 */
	public static String getNamePathFor(String nodeId) {
		String path = null;
		Node node = getNode(nodeId);
		while (node != null) {
			path = path == null ? node.getName() : node.getName() + "/" + path;
			node = getNode(node.getParentId());
		}
		return path;
	}

	/**
	 * The archive's access rules are an outside program: the corpus-structure database answers.
	 */
	public static boolean hasAccessTo(String userId, String nodeId) {
		return csdb.hasAccessTo(userId, nodeId);
	}
}
