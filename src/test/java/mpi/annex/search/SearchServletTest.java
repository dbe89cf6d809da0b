/*
 * Tests SearchServlet by sending its form commands over HTTP to one web app that all the tests
 * share, with the session cookie that the app holds. start() checks the initCMD answer for domain
 * d1, and the tests after it create, run and read queries on that domain. The helpers cell and
 * simple build the encoded query text. query() creates a query, runs it and polls its statistics
 * until it is done, then returns the queryId parameters used by getHitsCMD, getFreqInfoCMD and the
 * save commands.
 */
package mpi.annex.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mpi.annex.TestWebApp;
import mpi.annex.view.GetXMLTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The form commands of SearchServlet over HTTP, on the stand-in archive and its search index
 * (loaded by stubs/start.sh --load-only).
 */
public class SearchServletTest {
	/**
	 * Separator between the fields of one query cell. It is also the inner part of the marker
	 * names used in the expected hit text.
	 */
	static final String M = "xxxMODE_SPLITTERxxx";
	static TestWebApp app;

	@BeforeClass
	public static void start() throws Exception {
		app = new TestWebApp();
		// BeforeClass runs before every test method, so each later command on domain d1 follows
		// this initCMD. In the nodeid, %23 is the encoded '#'.
		String init = get("command=initCMD&nodeid=MPI1%23&domainId=d1");
		// The file counts are checked as an exact prefix, so their order matters. The tier names
		// below are checked only for being contained anywhere.
		assertTrue(init, init.startsWith("<topNodeNames>demo</topNodeNames><eafSize>1</eafSize><chatSize>1</chatSize>"
				+ "<shoeboxSize>1</shoeboxSize><plainTextSize>0</plainTextSize>"));
		for (String t : new String[] {"<eafTierNames>", "<item>A-word</item>", "<chatTierNames>", "<item>com@MOT</item>",
				"<shoeboxTierNames>", "<item>tx</item>", "<eafParticipants>", "<item>Anna</item>"}) {
			assertTrue(t, init.contains(t));
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		app.stop();
	}

	/**
	 * app.get gives the status in r[0] and the body in r[1]. The body is the failure message when
	 * the status is not 200.
	 */
	static String get(String params) throws Exception {
		String[] r = app.get("SearchServlet?" + params);
		assertEquals(r[1], "200", r[0]);
		return r[1];
	}

	/**
	 * Reads the raw bytes instead of a String, so byte-order marks stay intact. It sends
	 * app.cookie to join the same session. HttpURLConnection.getInputStream throws an IOException
	 * on an error status.
	 */
	static byte[] bytes(String params) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(app.baseURL + "SearchServlet?" + params).openConnection();
		c.setRequestProperty("Cookie", app.cookie);
		InputStream in = c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;) out.write(b);
		return out.toByteArray();
	}

	/**
	 * Seven fields joined by M: pattern, search type, case mode, match type, "false", constraint
	 * and vertical constraint. The leading spaces in the option values are part of the values the
	 * servlet receives.
	 */
	static String cell(String pattern, String target, String match, String vertical) {
		return "xxxSAFE_SPLITTERxxx" + pattern + M + target + M + " case insensitive" + M + match + M + "false"
				+ M + "cns none" + M + vertical;
	}

	/** A one-layer, one-cell query (all tiers). */
	static String simple(String pattern, String target, String match) {
		// For example, simple("cat", " Annotation", " substring match") gives the fixed prefix,
		// one layer marker with scope " All Tiers " and one cell whose vertical constraint is "cns
		// none".
		return "XXXX:XXXX:XXXX:XXXX" + "xxxLAYER_SPLITTERxxx All Tiers " + cell(pattern, target, match, "cns none");
	}

	/** createQueryCMD, doQueryCMD over EAF, CHAT and Shoebox, getStatisticsCMD until progress 1; gives the query id. */
	static String query(String encodedQuery, String nHits) throws Exception {
		// The new query id is the digits in the first value='N' of the createQueryCMD answer.
		Matcher m = Pattern.compile("value='(\\d+)'").matcher(get("command=createQueryCMD&domainId=d1"));
		assertTrue(m.find());
		String q = "domainId=d1&queryId=" + m.group(1);
		get("command=doQueryCMD&" + q + "&domainTypes=eaf+chat+shoebox&encodedQuery=" + URLEncoder.encode(encodedQuery, "UTF-8"));
		String stat = "";
		// Polls at most 100 times, 50 ms apart, for about 5 s. If progress never reaches 1.0, the
		// assert below fails with the last statistics as its message.
		for (int i = 0; i < 100 && !stat.contains("progress='1.0'"); i++) {
			Thread.sleep(50);
			stat = get("command=getStatisticsCMD&" + q);
		}
		// The space and quotes around nHits make "9" fail to match nHits='19' or any attribute
		// whose name merely ends in nHits.
		assertTrue(stat, stat.contains(" nHits='" + nHits + "'") && stat.contains("progress='1.0'"));
		return q;
	}

	/**
	 * All parts must appear in the given order inside one hit element. Each gap matches any
	 * characters, newlines included through [\s\S], but never across "</hit>". For parts "a" and
	 * "b" the pattern is "<hit>", a gap, the quoted "a", a gap, then the quoted "b".
	 */
	static void assertHit(String hits, String... parts) {
		StringBuilder re = new StringBuilder();
		for (String p : parts) re.append("(?:(?!</hit>)[\\s\\S])*").append(Pattern.quote(p));
		assertTrue(hits, Pattern.compile("<hit>" + re).matcher(hits).find());
	}

	@Test
	public void substringQueryHitsFrequenciesViewAndSave() throws Exception {
		// The helpers hard-code the layer splitter, so this checks it against the servlet's own
		// constant.
		assertTrue(get("command=getConstantsCMD").contains("<LAYER_SPLITTER>xxxLAYER_SPLITTERxxx</LAYER_SPLITTER>"));
		// exact and case insensitive: "_" is no wildcard
		query(simple("C_T", " Annotation", " exact match"), "0");
		// With case insensitive, exact match "CAT" finds the one annotation that is exactly "cat".
		query(simple("CAT", " Annotation", " exact match"), "1");
		String q = query(simple("cat", " Annotation", " substring match"), "9");
		String hits = get("command=getHitsCMD&" + q + "&from=0&to=20&contextSize=1");
		// Splitting on "<hit>" gives one more piece than there are hits. For example,
		// "x<hit>a<hit>b" gives 3 pieces, so 2 hits.
		assertEquals(hits, 9, hits.split("<hit>").length - 1);
		// With contextSize=1, one neighbouring annotation is given on each side: "the" on the left
		// and "dog " on the right of "cat" at tier position 2.
		assertHit(hits, "<annotation>cat</annotation>", "<hitPositionInAnnotation>0<", "<positionInTier>2<",
				"<tierName>A-word<", "<transcriptionNodeId>MPI3#<", "<transcriptionName>demo/session1/session1.eaf<",
				"<leftContext>the</leftContext>", "<rightContext>dog </rightContext>");
		assertHit(hits, "<annotation>look at the cat .</annotation>", "<hitPositionInAnnotation>12<", "<tierName>MOT<",
				"<rightContext>yes the dog ran away . </rightContext>");
		assertHit(hits, "<annotation>DET cat</annotation>", "<tierName>ge<", "<transcriptionNodeId>MPI6#<");

		String freq = get("command=getFreqInfoCMD&" + q + "&from=0&to=2");
		assertEquals(2, freq.split("<hit>").length - 1);
		// DOTALL lets ^.*? skip any leading lines, while [^\n]* keeps the captured annId on the
		// "the cat" row. The next line must be "DET cat", so this also checks the row order.
		Matcher m = Pattern.compile("^.*?<hit><annotation>the cat</annotation><occurences>4</occurences><numberOfHits>4<"
				+ "[^\n]*<annId>(\\d+)</annId>[^\n]*\n<hit><annotation>DET cat<", Pattern.DOTALL).matcher(freq);
		assertTrue(freq, m.find());
		// The annId from a frequency row resolves to view parameters: node MPI3#, tier A-utt,
		// times 0 to 400.
		assertTrue(get("command=getViewParametersCMD&" + q + "&annId=" + m.group(1))
				.endsWith("<parameters nodeId='MPI3#' tierName='A-utt' beginTime='0' endTime='400'/>"));

		// The saved hits file starts with the UTF-8 byte-order mark, which is skipped before
		// decoding.
		byte[] saved = bytes("command=saveHitsCMD&" + q + "&fileName=hits.txt");
		assertArrayEquals(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}, Arrays.copyOf(saved, 3));
		String[] lines = new String(saved, 3, saved.length - 3, "UTF-8").split("\n");
		assertTrue(lines[0].startsWith("\"Annotation\"\t\"HitPositionInAnnotation\"\t\"HitLength\""));
		// split drops trailing empty strings, so a final newline adds no line to this count.
		assertEquals(11, lines.length);
		// Text fields are quoted and numbers are not; the transcription path at the end is
		// unquoted.
		assertTrue(Arrays.asList(lines).contains(
				"\"cat\"\t1\t3\t1\t200\t400\t2\t\"A-word\"\t\"word\"\t\"the\"\t\"dog\"\tdemo/session1/session1.eaf"));

		saved = bytes("command=saveFrequencyInfoUTF16CMD&" + q);
		assertArrayEquals(new byte[] {(byte) 0xFE, (byte) 0xFF}, Arrays.copyOf(saved, 2));
		lines = new String(saved, 2, saved.length - 2, "UTF-16BE").split("\n");
		assertEquals("\"Annotation\"\t\"Percentage\"\t\"Count\"\t\"HitPositionInAnnotation\"\t\"HitLength\"", lines[0]);
		// "the cat" is 4 of the 9 hits: 4 / 9 = 44.44 percent, given with two decimals.
		assertEquals("\"the cat\"\t44.44\t4\t4\t3", lines[1]);
		assertEquals(7, lines.length);
	}

	@Test
	public void regularExpressionsNGramsAndTwoLayers() throws Exception {
		// \b is a word boundary (PostgreSQL's \y): "at" as a word, not inside "cat"
		String q = query(simple("\\bat\\b", " Annotation", " regular expression"), "2");
		assertTrue(get("command=getFreqInfoCMD&" + q + "&from=0&to=5").contains("<annotation>points at the cat</annotation>"));

		// N-gram over annotations matches across consecutive A-word annotations, "the" then "cat",
		// so the hit starts at tier position 1.
		q = query(simple("the cat", " N-gram over annotations", " substring match"), "1");
		assertHit(get("command=getHitsCMD&" + q + "&from=0&to=5&contextSize=1"), "<annotation>the cat</annotation>",
				"<positionInTier>1<", "<tierName>A-word<", "<rightContext>dog </rightContext>");
		// "cat" alone on A-word has fewer words than the pattern: no run there, and the query completes
		query(simple("# cat$", " N-gram within annotation", " regular expression"), "6");
		q = query(simple("dog #", " N-gram within annotation", " substring match"), "8");
		String freq = get("command=getFreqInfoCMD&" + q + "&from=0&to=3");
		// The '&' in the annotation text comes back escaped as &amp;.
		assertTrue(freq, freq.contains("<annotation>dog ran</annotation><occurences>5</occurences>")
				&& freq.contains("<annotation>n|dog v|run&amp;PAST</annotation>"));

		// Two layers: "cat" on tier A-utt, and "sat" on tier B-utt under the constraint "cns
		// overlap". Only one combined hit is expected.
		q = query("XXXX:XXXX:XXXX:XXXX" + "xxxLAYER_SPLITTERxxx Tier Name: A-utt" + cell("cat", " Annotation", " substring match", "cns none")
				+ "xxxLAYER_SPLITTERxxx Tier Name: B-utt" + cell("sat", " Annotation", " substring match", "cns overlap"), "1");
		// Each layer's match appears as bracketed text followed by numbers split by the
		// NUMBER_SPLITTER marker, with layers split by the LAYER_SPLITTER marker. beginTime 0 and
		// endTime 600 run from the first layer's 0 to the second layer's 600.
		assertHit(get("command=getHitsCMD&" + q + "&from=0&to=5&contextSize=0"),
				"[the cat]xxxNUMBER_SPLITTERxxx1xxxNUMBER_SPLITTERxxx0xxxNUMBER_SPLITTERxxx400xxxLAYER_SPLITTERxxx",
				"[the cat sat]xxxNUMBER_SPLITTERxxx1xxxNUMBER_SPLITTERxxx100xxxNUMBER_SPLITTERxxx600<",
				"<beginTime>0<", "<endTime>600<", "<tierType>xxxCOMPLEX_QUERY_INDICATORxxx<");
	}

	@Test
	public void checkRegularExpression() throws Exception {
		// A valid pattern gives valid='true'. An unbalanced parenthesis gives valid='false' with
		// the unmatched part in the problem attribute.
		assertTrue(get("command=checkRegularExpressionCMD&mode=split&regexp=" + URLEncoder.encode("\\bca[t] d.g", "UTF-8"))
				.endsWith("<regexptest valid='true'/>"));
		assertTrue(get("command=checkRegularExpressionCMD&mode=split&regexp=" + URLEncoder.encode("cat (dog", "UTF-8"))
				.endsWith("<regexptest valid='false' problem='(dog' />"));
	}

	/**
	 * The timeout turns a command that never answers into a failed test instead of a blocked run.
	 */
	@Test(timeout = 20000)
	public void failuresAreAnswered() throws Exception {
		// a save that fails ends the busy state
		assertEquals("500", app.get("SearchServlet?command=saveHitsCMD&domainId=d1&queryId=999")[0]);
		get("command=busySavingHitsCMD&domainId=d1&queryId=999");
		// initCMD without a nodeid is answered with 500.
		assertEquals("500", app.get("SearchServlet?command=initCMD&domainId=nodes")[0]);
	}

	@Test
	public void initEscapesNames() throws Exception {
		// Inserts a node and a tier whose names hold '&' and '<'. Init then runs on a separate
		// domain, d2.
		GetXMLTest.sql("INSERT INTO corpusstructure.nodes VALUES (?, ?, ?, ?, ?, ?)", "T9#", null, "R&D", 8, "text/x-eaf+xml", null);
		GetXMLTest.sql("INSERT INTO search.tiers VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", 901, "A<B", "t&y", null, "Ann & Bob", 0, -1, 0, "T9#");
		try {
			String init = get("command=initCMD&nodeid=T9%23&domainId=d2");
			// Each name must come back XML-escaped: '&' as &amp; and '<' as &lt;.
			for (String t : new String[] {"<topNodeNames>R&amp;D</topNodeNames>", "<item>A&lt;B</item>", "<item>t&amp;y</item>",
					"<item>Ann &amp; Bob</item>"}) {
				assertTrue(init, init.contains(t));
			}
		} finally {
			// The finally block removes both rows even when an assert fails, the tier row first
			// and then its node.
			GetXMLTest.sql("DELETE FROM search.tiers WHERE tier_id = ?", 901);
			GetXMLTest.sql("DELETE FROM corpusstructure.nodes WHERE node_id = ?", "T9#");
		}
	}
}
