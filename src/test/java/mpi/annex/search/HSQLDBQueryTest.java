/*
 * Tests HSQLDBQuery from loading a domain to reading hits and frequencies. eaf builds small EAF
 * files from a compact spec, domain loads them and polls until initialization is complete, run
 * starts a query and polls until it ends, and check asserts the hit and annotation counts. Queries
 * are strings built from the SearchQuery splitter constants: globals first, then per layer its
 * tier choices followed by its cells.
 */
package mpi.annex.search;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HSQLDBQueryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Gives each HSQLDBQuery a distinct name, t0, t1 and so on, across all tests in the JVM.
	 */
	static int nQueries;
	/**
	 * The leading spaces are part of the tokens the query format expects; XXXX marks a global
	 * field left unset.
	 */
	static final String M = SearchQuery.MODE_SPLITTER, S = SearchQuery.SAFE_SPLITTER, L = SearchQuery.LAYER_SPLITTER,
			N = SearchQuery.NUMBER_SPLITTER, ANN = " Annotation", OVER = " N-gram over annotations",
			WITHIN = " N-gram within annotation", INS = " case insensitive", SENS = " case sensitive",
			SUB = " substring match", EXACT = " exact match", REGEX = " regular expression", ALL = " All Tiers ",
			NOGLOBALS = "XXXX:XXXX:XXXX:XXXX";

	/** tier A (type utt, Ann) and tier B (type gloss, Bob): begin,end,value;... */
	static final String F1 = "A:utt:Ann:0,1000,the cat sat;1000,2000,a dog;2000,3000,Cat;3000,4000,cat dog;4000,6000,dog ran"
			+ "|B:gloss:Bob:500,1500,N;2500,2800,V;4500,5000,N";

	/**
	 * Tiers are separated by |, tier fields by :, annotations by ; and annotation fields by
	 * commas; each annotation gets two time slots and the id a plus its first slot number, so F1's
	 * first annotation is a0 on t0=0 and t1=1000.
	 */
	File eaf(String spec) throws Exception {
		StringBuilder slots = new StringBuilder(), tiers = new StringBuilder();
		int n = 0;
		for (String tier : spec.split("\\|")) {
			String[] t = tier.split(":");
			tiers.append("<TIER TIER_ID='" + t[0] + "' LINGUISTIC_TYPE_REF='" + t[1] + "' PARTICIPANT='" + t[2] + "'>");
			for (String a : t[3].split(";")) {
				// The limit of 3 keeps any commas in the value.
				String[] v = a.split(",", 3);
				slots.append("<TIME_SLOT TIME_SLOT_ID='t" + n + "' TIME_VALUE='" + v[0] + "'/><TIME_SLOT TIME_SLOT_ID='t" + (n + 1)
						+ "' TIME_VALUE='" + v[1] + "'/>");
				tiers.append("<ANNOTATION><ALIGNABLE_ANNOTATION ANNOTATION_ID='a" + n + "' TIME_SLOT_REF1='t" + n + "' TIME_SLOT_REF2='t"
						+ (n + 1) + "'><ANNOTATION_VALUE>" + v[2] + "</ANNOTATION_VALUE></ALIGNABLE_ANNOTATION></ANNOTATION>");
				n += 2;
			}
			tiers.append("</TIER>");
		}
		// Only the linguistic types utt and gloss are declared, so a spec must use one of them.
		return file("<?xml version='1.0' encoding='UTF-8'?><ANNOTATION_DOCUMENT><HEADER MEDIA_FILE='' TIME_UNITS='milliseconds'/>"
				+ "<TIME_ORDER>" + slots + "</TIME_ORDER>" + tiers + "<LINGUISTIC_TYPE LINGUISTIC_TYPE_ID='utt' TIME_ALIGNABLE='true'/>"
				+ "<LINGUISTIC_TYPE LINGUISTIC_TYPE_ID='gloss' TIME_ALIGNABLE='true'/></ANNOTATION_DOCUMENT>");
	}

	File file(String content) throws Exception {
		// Naming by the count of files already in the folder gives f0.eaf, f1.eaf and so on
		// without clashes.
		File f = tmp.newFile("f" + tmp.getRoot().list().length + ".eaf");
		Files.write(f.toPath(), content.getBytes("UTF-8"));
		return f;
	}

	/** one cell: pattern MODE target MODE case MODE match MODE not MODE horizontal MODE vertical */
	static String cell(String pattern, String target, String caseMode, String match, boolean not, String horizontal, String vertical) {
		// Each cell starts with SAFE_SPLITTER, so cells can follow a tier choice or each other
		// directly.
		return S + pattern + M + target + M + caseMode + M + match + M + not + M + horizontal + M + vertical;
	}

	/** the encoded query: globals, then per layer its tier choices followed by its cells */
	static String query(String globals, String... layers) {
		String q = globals;
		for (String layer : layers) q += L + layer;
		return q;
	}

	static String simple(String pattern, String target, String caseMode, String match, boolean not) {
		// One layer over all tiers with a single cell and no constraints.
		return query(NOGLOBALS, ALL + cell(pattern, target, caseMode, match, not, "cns none", "cns none"));
	}

	static HSQLDBQuery domain(File... files) throws Exception {
		return domain(new ArrayList(Arrays.asList(files)));
	}

	static HSQLDBQuery domain(ArrayList files) throws Exception {
		HSQLDBQuery q = new HSQLDBQuery("t" + nQueries++);
		q.setDomain(files);
		while (q.getDomainInitializationProgress() < 1) Thread.sleep(20);
		return q;
	}

	static SearchStatistics run(HSQLDBQuery q, String query) throws Exception {
		q.doQuery(query);
		while (q.isExecuting) Thread.sleep(20);
		return q.getSearchStatistics();
	}

	/** asserts nHits and nAnnotationsWithHit */
	static void check(HSQLDBQuery q, String query, int nHits, int nAnnotations) throws Exception {
		SearchStatistics s = run(q, query);
		assertEquals(query, nHits, s.nHits);
		assertEquals(query, nAnnotations, s.nAnnotationsWithHit);
		assertEquals(1f, s.progress, 0);
	}

	@Test
	public void matchModesCaseModesNotAndTierChoice() throws Exception {
		HSQLDBQuery q = domain(eaf(F1));
		// Of the 8 annotations, "the cat sat", "Cat" and "cat dog" hold cat ignoring case;
		// case-sensitive drops "Cat", and exact ignoring case keeps only "Cat".
		check(q, simple("cat", ANN, INS, SUB, false), 3, 3);
		check(q, simple("cat", ANN, SENS, SUB, false), 2, 2);
		check(q, simple("cat", ANN, INS, EXACT, false), 1, 1);
		check(q, simple("cat", ANN, SENS, EXACT, false), 0, 0);
		// "cat dog" holds two matches when case does not matter
		check(q, simple("C.t|dog$", ANN, SENS, REGEX, false), 3, 3);
		// Ignoring case, C.t also matches "the cat sat", so the hits are 1, 1, 1 and 2 in "cat
		// dog".
		check(q, simple("C.t|dog$", ANN, INS, REGEX, false), 5, 4);
		// With not, the counts are the annotations without a match: 8 minus 3, 8 minus 2, all 8,
		// and for [cd] only N, V, N and "Cat".
		check(q, simple("cat", ANN, INS, SUB, true), 5, 5);
		check(q, simple("cat", ANN, SENS, SUB, true), 6, 6);
		check(q, simple("cat", ANN, SENS, EXACT, true), 8, 8);
		check(q, simple("[cd]", ANN, SENS, REGEX, true), 4, 4);
		// tier choices: tier type gloss or tier name A, an unknown tier name, participant Ann
		check(q, query(NOGLOBALS, " Tier Type: gloss" + M + " Tier Name: A" + cell("N", ANN, SENS, EXACT, false, "XXXX", "XXXX")), 2, 2);
		// An unknown tier name gives no hits rather than a failure.
		check(q, query(NOGLOBALS, " Tier Name: C" + cell("a", ANN, INS, SUB, false, "XXXX", "XXXX")), 0, 0);

		// the two hits in "the cat sat", the frequency item of its text
		check(q, query(NOGLOBALS, " Participant: Ann" + cell("a", ANN, INS, SUB, false, "cns none", "cns none")), 6, 5);
		ArrayList hits = q.getHits(0, 2, 1);
		SearchHit h = (SearchHit)hits.get(1);
		assertEquals("the cat sat", h.annotation);
		// The second a of "the cat sat" is at character index 9 counted from 0, while
		// hitNumberInAnnotation counts from 1; rightContext holds the next annotation on the tier.
		assertEquals(9, h.hitPositionInAnnotation);
		assertEquals(2, h.hitNumberInAnnotation);
		assertEquals(Arrays.asList("a dog"), h.rightContext);
		FrequencyInfo f = (FrequencyInfo)q.getFrequencyInfo(4, 5).get(0);
		assertEquals("the cat sat", f.annotation);
		assertEquals(2, f.nOccurences);
		// The frequency item keeps the position of the first hit, index 5.
		assertEquals(5, f.hitPositionInAnnotation);
	}

	@Test
	public void timeWindowAndDuration() throws Exception {
		HSQLDBQuery q = domain(eaf(F1));
		String dog = cell("dog", ANN, INS, SUB, false, "cns none", "cns none");
		// Of the 3 annotations with dog, each global setting keeps 2, 1 and 2.
		check(q, query("1000:4000:XXXX:XXXX", ALL + dog), 2, 2);
		check(q, query("XXXX:XXXX:1500:XXXX", ALL + dog), 1, 1);
		check(q, query("XXXX:XXXX:XXXX:1000", ALL + dog), 2, 2);
	}

	@Test
	public void nGrams() throws Exception {
		HSQLDBQuery q = domain(eaf(F1));
		check(q, simple("cat dog", OVER, INS, SUB, false), 3, 3);
		check(q, simple("cat dog", OVER, INS, EXACT, false), 0, 0);
		// "the cat sat" "a dog", found at "dog": the n-gram's start, counted from 1
		check(q, simple("# dog", OVER, INS, SUB, false), 3, 3);
		assertEquals(1, ((SearchHit)q.getHits(0, 1, 1).get(0)).positionInTier);
		check(q, simple("cat # dog", OVER, INS, SUB, false), 1, 1);
		SearchHit h = (SearchHit)q.getHits(0, 1, 1).get(0);
		// The n-gram covers "Cat", "cat dog" and "dog ran", so the hit spans 2000-6000 and its
		// left context is the annotation before.
		assertEquals("Cat cat dog dog ran", h.annotation);
		assertEquals(2000, h.beginTime);
		assertEquals(6000, h.endTime);
		assertEquals(Arrays.asList("a dog"), h.leftContext);

		check(q, simple("cat #", WITHIN, INS, SUB, false), 2, 2);
		h = (SearchHit)q.getHits(0, 1, 1).get(0);
		// "cat #" in "the cat sat" starts at character 4 and covers "cat sat", 7 characters.
		assertEquals(4, h.hitPositionInAnnotation);
		assertEquals(7, h.hitLength);
		check(q, simple("cat #", WITHIN, SENS, REGEX, false), 2, 2);
		// ^ anchors at the annotation start, leaving only "cat dog".
		check(q, simple("^cat #", WITHIN, SENS, REGEX, false), 1, 1);
		check(q, simple("CAT #", WITHIN, INS, REGEX, false), 2, 2);
		check(q, simple("# cat", WITHIN, SENS, REGEX, false), 1, 1);
		// No annotation ends with cat.
		check(q, simple("# cat$", WITHIN, SENS, REGEX, false), 0, 0);
		// % and _ are plain characters
		q = domain(eaf("A:utt:Ann:0,1000,50% a_b;1000,2000,500 axb"));
		// Were % and _ wildcards, "500 axb" would also match and the counts would be 2.
		check(q, simple("50% #", WITHIN, INS, SUB, false), 1, 1);
		check(q, simple("a_b", OVER, SENS, SUB, false), 1, 1);
	}

	@Test
	public void multiLayerQueries() throws Exception {
		HSQLDBQuery q = domain(eaf(F1));
		String layer0 = " Tier Name: A" + cell("cat", ANN, INS, SUB, false, "XXXX", "XXXX")
				+ cell("dog", ANN, INS, SUB, false, "cns an=:1", "XXXX");
		// Two cells on tier A: cat, then dog under the horizontal constraint of the second cell.
		check(q, query(NOGLOBALS, layer0), 3, 3);
		// layer 1: an N overlapping the cat, its second cell empty
		String layer1 = " Tier Name: B" + cell("N", ANN, SENS, EXACT, false, "XXXX", "cns overlap")
				+ cell("", ANN, SENS, EXACT, false, "cns none", "XXXX");
		check(q, query(NOGLOBALS, layer0, layer1), 1, 1);
		SearchHit h = (SearchHit)q.getHits(0, 1, 1).get(0);
		// Each layer starts with LAYER_SPLITTER and each cell with SAFE_SPLITTER, giving the
		// bracketed text, position in the tier, begin and end; the empty second cell of layer 1
		// shows as [|].
		assertEquals(L + S + "[the cat sat]" + N + 1 + N + 0 + N + 1000 + S + "[a dog]" + N + 2 + N + 1000 + N + 2000
				+ L + S + "[N]" + N + 1 + N + 500 + N + 1500 + S + "[|]", h.annotation);
		// The hit spans the matched annotations of the first layer, 0 to 2000.
		assertEquals(0, h.beginTime);
		assertEquals(2000, h.endTime);
		assertEquals("xxxCOMPLEX_QUERY_INDICATORxxx", h.tierType);
		// Without overlap, 5 hits instead of 1.
		check(q, query(NOGLOBALS, layer0, layer1.replace("cns overlap", "cns no overlap")), 5, 5);
		// "Cat" (2000-3000) with "cat dog" and the V (2500-2800) within it
		check(q, query(NOGLOBALS, layer0, layer1.replace(S + "N", S + "V").replace("cns overlap", "cns within")), 1, 1);
	}

	@Test
	public void domainOfTwoFilesFrequenciesProblemFilesAndCancel() throws Exception {
		File f1 = eaf(F1), bad = file("<ANNOTATION_DOCUMENT><TIER>"), f2 = eaf("A:utt:Cid:0,500,a dog;500,900,dog");
		HSQLDBQuery q = domain(f1, bad, f2);
		// The truncated file is reported as a problem and dropped from the domain, while f1 and f2
		// keep their order.
		assertEquals(Arrays.asList(bad), q.getProblemFiles());
		assertEquals(Arrays.asList(f1, f2), q.getDomain());
		check(q, simple("dog", ANN, INS, SUB, false), 5, 5);
		// 8 annotations from f1 plus 2 from f2; dog hits are 3 plus 2.
		assertEquals(10, q.getSearchStatistics().nAnnotationsSearched);
		assertEquals(4, q.getSearchStatistics().nFrequencyInfoItems);
		String order = "";
		for (Object o : q.getFrequencyInfo(0, 10)) {
			FrequencyInfo f = (FrequencyInfo)o;
			order += f.numberOfHits + f.annotation + f.fileIndex + ";";
		}
		// Items are grouped by text, so "a dog" from both files counts 2 hits; ties in hits are
		// ordered alphabetically by text.
		assertEquals("2a dog0;1cat dog0;1dog1;1dog ran0;", order);
		// Hit 4 is the last one, in f2, and its transcription name is the absolute path.
		SearchHit h = (SearchHit)q.getHits(4, 5, 0).get(0);
		assertEquals(f2.getAbsolutePath(), h.transcriptionName);
		assertEquals("[" + f2.getAbsolutePath() + ", A, 500, 900]", q.getViewerParametersFor(1, 1).toString());

		// 300 copies of f1 give 2400 annotations, enough that the cancel lands before the search
		// ends.
		HSQLDBQuery big = domain(new ArrayList(Collections.nCopies(300, f1)));
		big.doQuery(simple("a", ANN, INS, SUB, false));
		big.cancelQuery();
		// cancelQuery has stopped the search by the time it returns.
		assertFalse(big.isExecuting);
		assertTrue(big.getSearchStatistics().nAnnotationsSearched < 300 * 8);

		// two regular expression queries at the same time, each with its own pattern
		HSQLDBQuery cats = domain(new ArrayList(Collections.nCopies(20, f1))), dogs = domain(new ArrayList(Collections.nCopies(20, f1)));
		cats.doQuery(simple("cat", ANN, SENS, REGEX, false));
		dogs.doQuery(simple("dog", ANN, SENS, REGEX, false));
		while (cats.isExecuting || dogs.isExecuting) Thread.sleep(20);
		// Per copy of f1, cat case-sensitive occurs in 2 annotations and dog in 3, so the counts
		// show the two patterns did not mix.
		assertEquals(20 * 2, cats.getSearchStatistics().nHits);
		assertEquals(20 * 3, dogs.getSearchStatistics().nHits);
	}
}
