// Stands in for an outside library (the archive's corpus-structure database): JDBC over the one
// table corpusstructure.nodes(node_id, parent_id, name, node_type, format, file_path). Every node
// is open to every user (plain stand-in for the archive's access rules).
package mpi.corpusstructure;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class CorpusStructureDB {
	private String url;
	private String user;
	private String password;

	public CorpusStructureDB(String url, String user, String password) {
		this.url = url;
		this.user = user;
		this.password = password;
	}

	private Connection connect() throws SQLException {
		return DriverManager.getConnection(url, user, password);
	}

	/**
	 * @return the node with that id, or null where there is none
	 */
	public Node getNode(String nodeId) {
		Connection con = null;
		try {
			con = connect();
			PreparedStatement ps = con.prepareStatement("SELECT parent_id, name, node_type, format, file_path "
					+ "FROM corpusstructure.nodes WHERE node_id = ?");
			ps.setString(1, nodeId);
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) return null;
			return new Node(rs.getString(1), rs.getString(2), rs.getInt(3), rs.getString(4), rs.getString(5));
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} finally {
			close(con);
		}
	}

	/**
	 * @return the ids of all nodes below nodeId of that type whose format is one of formats
	 */
	public String[] getDescendants(String nodeId, int nodeType, String[] formats, String userId, boolean flag) {
		Connection con = null;
		try {
			con = connect();
			PreparedStatement ps = con.prepareStatement("WITH RECURSIVE d(node_id) AS ("
					+ "SELECT node_id FROM corpusstructure.nodes WHERE parent_id = ? "
					+ "UNION SELECT n.node_id FROM corpusstructure.nodes n JOIN d ON n.parent_id = d.node_id) "
					+ "SELECT n.node_id FROM corpusstructure.nodes n JOIN d ON n.node_id = d.node_id "
					+ "WHERE n.node_type = ? AND n.format = ANY (?) ORDER BY n.node_id");
			ps.setString(1, nodeId);
			ps.setInt(2, nodeType);
			ps.setArray(3, con.createArrayOf("varchar", formats));
			ResultSet rs = ps.executeQuery();
			ArrayList ids = new ArrayList();
			while (rs.next()) {
				ids.add(rs.getString(1));
			}
			return (String[])ids.toArray(new String[0]);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} finally {
			close(con);
		}
	}

	/**
	 * @return the id of the node beside nodeId (same parent) named as the last path segment of
	 * name, or null
	 */
	public String resolveNameInAnnotationContext(String nodeId, String name, String format) {
		Connection con = null;
		try {
			con = connect();
			PreparedStatement ps = con.prepareStatement("SELECT b.node_id FROM corpusstructure.nodes a "
					+ "JOIN corpusstructure.nodes b ON b.parent_id = a.parent_id "
					+ "WHERE a.node_id = ? AND b.name = ? ORDER BY b.node_id");
			ps.setString(1, nodeId);
			ps.setString(2, name.substring(name.lastIndexOf('/') + 1));
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} finally {
			close(con);
		}
	}

	/**
	 * @return true: every node is open to every user
	 */
	public boolean hasAccessTo(String userId, String nodeId) {
		return true;
	}

	private static void close(Connection con) {
		try {
			if (con != null) con.close();
		} catch (SQLException e) {
		}
	}
}
