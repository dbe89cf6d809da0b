package mpi.annex.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;

import mpi.annex.TestWebApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The applet's line protocol and SearchAppletMediator on the embedded web app and the loaded archive. */
public class SearchAppletTest {
	private static TestWebApp app;
	private static final String DOG_QUERY = "XXXX:XXXX:XXXX:XXXX" + SearchQuery.LAYER_SPLITTER + " All Tiers " +
			SearchQuery.SAFE_SPLITTER + "dog" + SearchQuery.MODE_SPLITTER + " Annotation" + SearchQuery.MODE_SPLITTER +
			" case insensitive" + SearchQuery.MODE_SPLITTER + " substring match" + SearchQuery.MODE_SPLITTER + "false" +
			SearchQuery.MODE_SPLITTER + "cns none" + SearchQuery.MODE_SPLITTER + "cns none";

	@BeforeClass
	public static void start() throws Exception {
		app = new TestWebApp();
		// the session's search domain d1: the corpus
		assertEquals("200", app.get("SearchServlet?command=getConstantsCMD&nodeid=MPI1%23&domainId=d1")[0]);
	}

	@AfterClass
	public static void stop() throws Exception {
		app.stop();
	}

	@Test
	public void lineProtocol() throws Exception {
		String init = app.post("SearchServlet", "d1\n-1\ninitCMD\n");
		// names, transcriptions per kind (EAF, CHAT, Shoebox, plain, XML, HTML), the EAF tier names ...
		assertTrue(init, init.startsWith("demo\n1\n1\n1\n0\n0\n0\n3\n"));
		assertTrue(init, init.contains("\nA-word\n"));
		assertTrue(init, init.endsWith("\n8\n Annotation\n N-gram over annotations\n N-gram within annotation\n" +
				" case insensitive\n case sensitive\n substring match\n exact match\n regular expression\n"));
		String queryId = app.post("SearchServlet", "d1\n-1\ncreateQueryCMD\n").trim();
		assertTrue(queryId, queryId.matches("\\d+"));
		assertEquals("0\n", app.post("SearchServlet", "d1\n" + queryId + "\ndoQueryCMD\neaf chat shoebox\n" + DOG_QUERY + "\n"));
		String stat;
		do {
			Thread.sleep(100);
			stat = app.post("SearchServlet", "d1\n" + queryId + "\ngetStatisticsCMD\n");
		} while (!stat.contains("\n1.0\n"));
		// hits, annotations with a hit, annotations searched, progress, distinct hit texts
		assertEquals("5\n10\n10\n22\n1.0\n9\n", stat);
		String hits = app.post("SearchServlet", "d1\n" + queryId + "\ngetHitsCMD\n0\n10\n1\n");
		assertTrue(hits, hits.startsWith("10\n13\n"));
		// annotation, aligned, begin, end, hit length, number and position in the annotation, position in
		// the tier (from 1), tier name and type, participant, node, transcription, left and right context
		assertTrue(hits, hits.contains("13\nthe dog ran\nfalse\n800\n1000\n3\n1\n4\n3\nA-utt\nutterance\nAnna\nMPI3#\ndemo/session1/session1.eaf\n1\na dog\n0\n"));
	}

	@Test
	public void mediatorSearchesAndExports() throws Exception {
		SearchAppletMediator m = startedMediator();
		m.patternField.setText("dog");
		clickSearch(m);
		assertEquals(10, m.hitsModel.getRowCount());
		assertEquals("10 hits in 10 annotations (22 annotations searched)", m.statisticsLabel.getText());

		m.putPersistent("MFSearchResult.ExportColumnOrder", "TierName,Annotation,HitPositionInAnnotation,LeftContext");
		m.putPersistent("MFSearchResult.ExportColumnIncluded", "0,1,2");
		File file = File.createTempFile("hits", ".txt");
		m.writeHitsExport(file);
		List<String> lines = Files.readAllLines(file.toPath());
		assertEquals(11, lines.size());
		assertEquals("\"TierName\"\t\"Annotation\"\t\"HitPositionInAnnotation\"", lines.get(0));
		assertTrue(lines.toString(), lines.contains("\"A-utt\"\t\"the dog ran\"\t5"));

		// "a dog ran" on the Shoebox tiers tx and ft
		m.writeStatisticsExport(file, false);
		lines = Files.readAllLines(file.toPath());
		assertEquals(10, lines.size());
		assertTrue(lines.toString(), lines.contains("\"a dog ran\"\t2\t600\t600\t1200\t600\t400"));
		m.writeStatisticsExport(file, true);
		lines = Files.readAllLines(file.toPath());
		assertEquals(11, lines.size());
		assertTrue(lines.toString(), lines.contains("\"ft\"\t\"a dog ran\"\t1\t600\t600\t600\t600\t400"));
		file.delete();
	}

	/** The second layer: "dog" on A-utt over "dog" on A-word that overlaps it. */
	@Test
	public void complexHitsExport() throws Exception {
		SearchAppletMediator m = startedMediator();
		m.patternField.setText("dog");
		m.tierBox.setSelectedItem(" Tier Name: A-utt");
		m.secondPatternField.setText("dog");
		m.secondTierBox.setSelectedItem(" Tier Name: A-word");
		m.constraintBox.setSelectedItem("cns overlap");
		clickSearch(m);
		assertEquals(1, m.hitsModel.getRowCount());
		assertEquals("a dog | dog", m.hitsModel.getValueAt(0, 0));
		File file = File.createTempFile("hits", ".txt");
		m.writeHitsExport(file);
		assertEquals("\"Annotation1-1\"\t\"Position1-1\"\t\"Begin Time1-1\"\t\"End Time1-1\"\t\"Annotation2-1\"\t\"Position2-1\"\t" +
				"\"Begin Time2-1\"\t\"End Time2-1\"\t\"TranscriptionName\"\na dog\t2\t400\t800\tdog\t3\t400\t800\tdemo/session1/session1.eaf\n",
				new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		m.putPersistent("MFSearchResultComplex.ExportColumnOrder", "TranscriptionName,End Time,Annotation,Position,Begin Time");
		m.putPersistent("MFSearchResultComplex.ExportColumnIncluded", "1,2");
		m.putPersistent("MFSearchResultComplex.ExportMultipleRowsPerHit", "true");
		m.writeHitsExport(file);
		assertEquals("\"End Time\"\t\"Annotation\"\n800\ta dog\n800\tdog\n", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		file.delete();
	}

	@Test
	public void invalidRegularExpressionIsRefused() throws Exception {
		SearchAppletMediator m = startedMediator();
		m.patternField.setText("(cat");
		m.matchBox.setSelectedItem(" regular expression");
		clickSearch(m);
		// a search would have failed with the servlet's answer 500
		assertEquals("Not a valid regular expression: (cat", m.statisticsLabel.getText());
	}

	/** Presses Search and waits until the search and the listing of its hits are done. */
	private static void clickSearch(SearchAppletMediator m) throws Exception {
		m.searchButton.doClick();
		m.searchThread.join();
		SwingUtilities.invokeAndWait(() -> {});
	}

	private static SearchAppletMediator startedMediator() throws Exception {
		final URL base = new URL(app.baseURL);
		SearchAppletMediator m = new SearchAppletMediator(app.cookie.split("=", 2)[1], "d1", new JApplet() {
			public URL getDocumentBase() {
				return base;
			}
		});
		m.init();
		return m;
	}
}
