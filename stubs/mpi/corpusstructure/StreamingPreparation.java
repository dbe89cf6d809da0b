// Stands in for an outside library (the archive's streaming server): the link of a media node is
// its name, which the caller appends to the streaming URL.
package mpi.corpusstructure;

public class StreamingPreparation {
	private CorpusStructureDB db;

	public StreamingPreparation(String url, String user, String password, String host, int port) {
		db = new CorpusStructureDB(url, user, password);
	}

	/**
	 * @return the media node's name, or null where there is no such node
	 */
	public String getStreamingLinkString(String mediaId) {
		Node node = db.getNode(mediaId);
		return node == null ? null : node.getName();
	}

	public void close() {
	}
}
