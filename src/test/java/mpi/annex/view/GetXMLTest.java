/*
 * Tests the GetXML servlet, which turns EAF, CHAT and Shoebox nodes into XML with their tiers,
 * annotations, media and master audio. It also checks that a node whose file is missing is
 * answered with 500. One web app is started for the class and stopped after it. The public sql
 * helper is also used by other tests to insert and remove corpus-structure rows around their
 * checks.
 */
package mpi.annex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import mpi.annex.TestWebApp;
import mpi.annex.util.AnnexUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class GetXMLTest {
	private static TestWebApp app;

	@BeforeClass
	public static void start() throws Exception {
		app = new TestWebApp();
	}

	@AfterClass
	public static void stop() throws Exception {
		app.stop();
	}

	/** Runs a statement on the corpus-structure database with the values as parameters. */
	public static void sql(String q, Object... values) throws Exception {
		// Opens a new connection for each call and closes it in finally. Nothing is committed
		// explicitly, so this relies on JDBC's default auto-commit.
		Connection c = DriverManager.getConnection(AnnexUtil.corpusDbURL, AnnexUtil.corpusDbUser, AnnexUtil.corpusDbPassword);
		try {
			PreparedStatement ps = c.prepareStatement(q);
			for (int i = 0; i < values.length; i++) {
				// JDBC parameters are numbered from 1, so values[0] fills the first '?'.
				ps.setObject(i + 1, values[i]);
			}
			// executeUpdate throws for a statement that yields rows, so q must be an INSERT,
			// UPDATE or DELETE.
			ps.executeUpdate();
		} finally {
			c.close();
		}
	}

	private static void assertHas(String xml, String... parts) {
		for (String p : parts) {
			assertTrue(p + " in " + xml, xml.contains(p));
		}
	}

	@Test
	public void eafWithStreamAndMasterAudio() throws Exception {
		String[] r = app.get("GetXML?nodeid=MPI3%23&key=k");
		assertEquals("200", r[0]);
		// For EAF, the master audio is given as a file URL, and the streaming link is
		// AnnexUtil.streamingURL followed by the media name.
		assertHas(r[1], "masterAudio=\"file:///archive/demo/session1/session1.wav\"",
				"<StreamingMedia URL=\"" + AnnexUtil.streamingURL + "session1.wav\"",
				"<Tier name=\"A-utt\"><AnnoList num=\"3\"", "<Tier name=\"A-word\" parentTier=\"A-utt\"><AnnoList num=\"3\"",
				"<Tier name=\"B-utt\"><AnnoList num=\"1\"", "bTime=\"100\" eTime=\"600\" id=\"a4\"", ">the cat sat</Anno>");
	}

	@Test
	public void chatAndShoebox() throws Exception {
		String[] r = app.get("GetXML?nodeid=MPI5%23&key=c");
		assertEquals("200", r[0]);
		// CHAT gives the master audio as a bare file name, and mor@CHI is a child tier of CHI.
		assertHas(r[1], "masterAudio=\"session1.wav\"", "<Tier name=\"MOT\"><AnnoList num=\"2\"",
				"<Tier name=\"mor@CHI\" parentTier=\"CHI\">", ">yes the dog ran away .</Anno>");
		r = app.get("GetXML?nodeid=MPI6%23&key=s");
		assertEquals("200", r[0]);
		// Shoebox has no master audio. refAnno links the tx annotation a8 to its parent annotation
		// a6.
		assertHas(r[1], "masterAudio=\"none:noMasterAudio\"", "<Tier name=\"tx\" parentTier=\"ref\">",
				"bTime=\"400\" eTime=\"1000\" id=\"a8\" idx=\"1\" refAnno=\"a6\">a dog run -PST</Anno>");
	}

	@Test
	public void missingFileIsAnError() throws Exception {
		// A node under MPI2# whose file path does not exist. It is removed in finally even when
		// the assert fails.
		sql("INSERT INTO corpusstructure.nodes VALUES (?, ?, ?, ?, ?, ?)", "T7#", "MPI2#", "gone.eaf", 8, "text/x-eaf+xml",
				"/nonexistent/gone.eaf");
		try {
			assertEquals("500", app.get("GetXML?nodeid=T7%23&key=k")[0]);
		} finally {
			sql("DELETE FROM corpusstructure.nodes WHERE node_id = ?", "T7#");
		}
	}
}
