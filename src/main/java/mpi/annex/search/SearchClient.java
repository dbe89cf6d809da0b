package mpi.annex.search;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

/**
 * The search index (schema search) on the search settings of AnnexUtil.
 */
public class SearchClient {
	private String url;
	private String usr;
	private String pwd;

	public SearchClient(String url, String usr, String pwd) {
		this.url = url;
		this.usr = usr;
		this.pwd = pwd;
	}

	public PostgresQuery createQuery() {
		return new PostgresQuery(url, usr, pwd);
	}

	/**
	 * @return the rows of sql, already read (scrollable), so no connection stays open
	 */
	public ResultSet executeSQLQuery(String sql) throws SQLException {
		Connection con = DriverManager.getConnection(url, usr, pwd);
		try {
			Statement stmt = con.createStatement();
			CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
			rows.populate(stmt.executeQuery(sql));
			return rows;
		} finally {
			con.close();
		}
	}
}
