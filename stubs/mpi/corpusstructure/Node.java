// Stands in for an outside library (the archive's corpus-structure database): one row of
// corpusstructure.nodes.
package mpi.corpusstructure;

public class Node {
	private String parentId;
	private String name;
	private int nodeType;
	private String format;
	private String filePath;

	public Node(String parentId, String name, int nodeType, String format, String filePath) {
		this.parentId = parentId;
		this.name = name;
		this.nodeType = nodeType;
		this.format = format;
		this.filePath = filePath;
	}

	public String getParentId() {
		return parentId;
	}

	public String getName() {
		return name;
	}

	/** 8 is an annotation (transcription) file. */
	public int getNodeType() {
		return nodeType;
	}

	public String getFormat() {
		return format;
	}

	public String getFilePath() {
		return filePath;
	}
}
