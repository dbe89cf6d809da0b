/*
 * Checks that AnnexTranscription reads EAF, CHAT and Shoebox input into tiers of annotations with
 * times, alignment flags and references, and that it serializes a parsed EAF file to its own XML
 * form. The helpers tier and ann fetch a tier or annotation by index, assert several fields in one
 * call and return the object so a test can check more of it. temp writes a text in a chosen
 * encoding to a temporary file, and url wraps a file as OurURL so the same input can be parsed
 * from a File and from a URL. Inputs are either stub archive files under DIR or small inline
 * documents.
 */
package mpi.annex.data;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;

import mpi.util.OurURL;

import org.junit.Test;

public class AnnexParserTest {
	/**
	 * A relative path, so the tests must run with the project root as working directory; tests
	 * append eaf, cha, txt or typ to it.
	 */
	static final String DIR = "stubs/archive/session1.";

	static AnnexTier tier(AnnexTranscription t, int i, String name, String parent) {
		AnnexTier tier = (AnnexTier) t.getTiers().get(i);
		assertEquals(name, tier.name);
		// A top-level tier has a null parentTier, so the expected parent is null for it.
		assertEquals(parent, tier.parentTier == null ? null : tier.parentTier.name);
		return tier;
	}

	/** checks value, times, aligned, interpolated and the referred id of annotation i */
	static AnnexAnnotation ann(AnnexTier tier, int i, String value, long b, long e, boolean al, boolean in, String ref) {
		AnnexAnnotation a = (AnnexAnnotation) tier.annotations.get(i);
		assertEquals(value, a.value);
		// Begin and end are joined as "b-e" so that one failure message shows both times.
		assertEquals(b + "-" + e, a.beginTime + "-" + a.endTime);
		assertEquals(al, a.isTimeAligned);
		assertEquals(in, a.interpolatedTime);
		// Compares the id of the referred annotation; null when the annotation refers to none.
		assertEquals(ref, a.refAnnotation == null ? null : a.refAnnotation.id);
		return a;
	}

	static File temp(String text, String enc) throws Exception {
		File f = File.createTempFile("annex", ".txt");
		f.deleteOnExit();
		FileOutputStream out = new FileOutputStream(f);
		// The encoding is part of what is tested, for example ISO-8859-1 for the CHAT input with
		// an accented letter.
		out.write(text.getBytes(enc));
		out.close();
		return f;
	}

	static OurURL url(File f) throws Exception {
		return new OurURL(f.toURI().toURL());
	}

	@Test
	public void eafTiersTimesReferencesAndMedia() {
		// The middle number matches what getType reports (1 for the CHAT stub); the same EAF stub
		// given 5 gives an invalid transcription in the next test.
		AnnexTranscription t = new AnnexTranscription("n", 0, new File(DIR + "eaf"));
		assertTrue(t.isValid());
		assertFalse(t.hasVirtualTime());
		assertEquals(3, t.getTiers().size());
		AnnexTier utt = tier(t, 0, "A-utt", null);
		assertEquals("utterance|Anna|en", utt.type + "|" + utt.participant + "|" + utt.defaultLocale);
		ann(utt, 0, "the cat", 0, 400, true, false, null);
		// ts5 has no value: halfway between ts4 (600) and ts6 (1000)
		ann(utt, 1, "a dog", 400, 800, false, true, null);
		ann(utt, 2, "the dog ran", 800, 1000, false, true, null);
		AnnexTier words = tier(t, 1, "A-word", "A-utt");
		// Word annotations referring to a1 split its 0-400 interval evenly: 0-200 and 200-400,
		// both marked interpolated.
		ann(words, 0, "the", 0, 200, false, true, "a1");
		ann(words, 1, "cat", 200, 400, false, true, "a1");
		assertEquals("a7", ann(words, 2, "dog", 400, 800, false, true, "a2").id);
		ann(tier(t, 2, "B-utt", null), 0, "the cat sat", 100, 600, true, false, null);
		AnnexMediaDescriptor md = t.getMasterAudio();
		// assertSame checks that the master audio is the very first descriptor object, not an
		// equal copy.
		assertSame(t.getMediaDescriptors().get(0), md);
		assertEquals("file:///archive/demo/session1/session1.wav|audio/x-wav|null|0",
				md.fileName + "|" + md.mimeType + "|" + md.extractedFrom + "|" + md.offset);

		// The fragments fix attribute order and spelling exactly; the null extractedFrom seen
		// above is written as an empty attribute.
		String xml = t.toXMLString();
		for (String part : new String[] {"maxTime=\"1000\"",
				"<MediaDescriptor extractedFrom=\"\" fileName=\"file:///archive/demo/session1/session1.wav\" mimeType=\"audio/x-wav\" offset=\"0\"/>",
				"<Tier name=\"A-word\" parentTier=\"A-utt\"><AnnoList num=\"3\" s0_1=\"[0, 1, 2]\">",
				"<Anno bTime=\"0\" eTime=\"400\" id=\"a1\" idx=\"0\" timeAlign=\"true\">the cat</Anno>",
				"<Anno bTime=\"400\" eTime=\"800\" id=\"a2\" idx=\"1\" interpolatedTime=\"true\">a dog</Anno>",
				"<Anno bTime=\"200\" eTime=\"400\" id=\"a6\" idx=\"1\" interpolatedTime=\"true\" refAnno=\"a1\">cat</Anno>",
				"<Tier name=\"B-utt\"><AnnoList num=\"1\" s0_1=\"[0]\">"}) {
			// The fragment is the failure message, so it names what is missing from the XML.
			assertTrue(part, xml.contains(part));
		}
	}

	@Test
	public void eafChainsExtractedAudioAndInvalidInput() throws Exception {
		// Tier w comes before its parent u, t1 has no value, and the three reference annotations
		// are listed x, z, y and linked only through PREVIOUS_ANNOTATION.
		String eaf = "<ANNOTATION_DOCUMENT><HEADER>"
				+ "<MEDIA_DESCRIPTOR MEDIA_URL=\"v.mpg\" MIME_TYPE=\"video/mpeg\"/>"
				+ "<MEDIA_DESCRIPTOR MEDIA_URL=\"v.wav\" MIME_TYPE=\"audio/x-wav\" EXTRACTED_FROM=\"v.mpg\" TIME_ORIGIN=\"500\"/>"
				+ "</HEADER><TIME_ORDER><TIME_SLOT TIME_SLOT_ID=\"t1\"/><TIME_SLOT TIME_SLOT_ID=\"t2\" TIME_VALUE=\"900\"/></TIME_ORDER>"
				+ "<TIER TIER_ID=\"w\" PARENT_REF=\"u\">" + ref("x", "") + ref("z", "y") + ref("y", "x") + "</TIER>"
				+ "<TIER TIER_ID=\"u\"><ANNOTATION><ALIGNABLE_ANNOTATION ANNOTATION_ID=\"a\" TIME_SLOT_REF1=\"t1\" TIME_SLOT_REF2=\"t2\">"
				+ "<ANNOTATION_VALUE>A</ANNOTATION_VALUE></ALIGNABLE_ANNOTATION></ANNOTATION></TIER></ANNOTATION_DOCUMENT>";
		AnnexTranscription t = new AnnexTranscription(null, temp(eaf, "UTF-8"));
		assertTrue(t.isValid());
		// t1 lies halfway between 0 and t2; the chain x, y, z shares a's interval
		ann(tier(t, 1, "u", null), 0, "A", 450, 900, false, true, null);
		AnnexTier w = tier(t, 0, "w", "u");
		// The chain splits a's 450 ms (450-900) into thirds of 150: x 450-600, y 600-750, z
		// 750-900, in chain order rather than file order.
		ann(w, 0, "x", 450, 600, false, true, "a");
		ann(w, 1, "y", 600, 750, false, true, "a");
		ann(w, 2, "z", 750, 900, false, true, "a");
		AnnexMediaDescriptor audio = t.getMasterAudio();
		// The audio descriptor is chosen though the video is listed first, and TIME_ORIGIN 500
		// becomes its offset.
		assertEquals("v.wav|v.mpg|500", audio.fileName + "|" + audio.extractedFrom + "|" + audio.offset);

		// Four failing inputs: EAF cut after 300 characters, y and z referring to an id q that
		// does not exist, the EAF stub given number 5, and plain text.
		for (AnnexTranscription bad : new AnnexTranscription[] {
				new AnnexTranscription(null, temp(eaf.substring(0, 300), "UTF-8")),
				new AnnexTranscription(null, temp(eaf.replace("\"a\" PREV", "\"q\" PREV"), "UTF-8")),
				new AnnexTranscription(null, 5, new File(DIR + "eaf")),
				new AnnexTranscription(null, temp("plain text\n", "UTF-8"))}) {
			assertFalse(bad.isValid());
			// Both sizes are non-negative, so a zero sum means no tiers and no media descriptors.
			assertEquals(0, bad.getTiers().size() + bad.getMediaDescriptors().size());
		}
	}

	static String ref(String id, String previous) {
		// An empty previous id leaves out the PREVIOUS_ANNOTATION attribute, which makes x the
		// start of the chain.
		return "<ANNOTATION><REF_ANNOTATION ANNOTATION_ID=\"" + id + "\" ANNOTATION_REF=\"a\""
				+ (previous.length() > 0 ? " PREVIOUS_ANNOTATION=\"" + previous + "\"" : "")
				+ "><ANNOTATION_VALUE>" + id + "</ANNOTATION_VALUE></REF_ANNOTATION></ANNOTATION>";
	}

	@Test
	public void chatByFileAndUrl() throws Exception {
		File f = new File(DIR + "cha");
		// The same file read by File and by URL with number 1 must give the same tiers and times.
		for (AnnexTranscription t : new AnnexTranscription[] {
				new AnnexTranscription(null, f), new AnnexTranscription("n", 1, url(f))}) {
			assertTrue(t.isValid());
			assertEquals(1, t.getType());
			assertEquals(4, t.getTiers().size());
			AnnexTier mot = tier(t, 0, "MOT", null);
			assertEquals("MOT", mot.participant);
			AnnexAnnotation look = ann(mot, 0, "look at the cat .", 0, 400, true, false, null);
			ann(mot, 1, "yes the dog ran away .", 800, 1000, true, false, null);
			AnnexTier com = tier(t, 1, "com@MOT", "MOT");
			assertEquals("MOT", com.participant);
			// The dependent com line points at the very MOT annotation object, not at a copy.
			assertSame(look, ann(com, 0, "points at the cat", 0, 400, false, false, "a1").refAnnotation);
			ann(tier(t, 2, "CHI", null), 0, "the dog ran .", 400, 800, true, false, null);
			ann(tier(t, 3, "mor@CHI", "CHI"), 0, "det|the n|dog v|run&PAST .", 400, 800, false, false, "a3");
			assertFalse(t.hasVirtualTime());
			AnnexMediaDescriptor md = t.getMasterAudio();
			assertEquals("session1.wav|audio/*", md.fileName + "|" + md.mimeType);
		}
	}

	@Test
	public void chatVirtualTimeInLatin1ByUrl() throws Exception {
		// No time marks, so each main line gets 1000 ms of virtual time (0-1000, 1000-2000) and a
		// dependent line takes its main line's interval; the Latin-1 letter must survive reading
		// through the URL.
		File f = temp("@Begin\n*MOT:\tcaf\u00e9\n%com:\tx\n*CHI:\tno\n@End\n", "ISO-8859-1");
		AnnexTranscription t = new AnnexTranscription(null, 1, url(f));
		assertTrue(t.hasVirtualTime());
		AnnexTier mot = tier(t, 0, "MOT", null);
		ann(mot, 0, "caf\u00e9", 0, 1000, false, false, null);
		ann(tier(t, 1, "com@MOT", "MOT"), 0, "x", 0, 1000, false, false, "a1");
		ann(tier(t, 2, "CHI", null), 0, "no", 1000, 2000, false, false, null);
		assertEquals(3, t.getVirtualTiers().size());
	}

	@Test
	public void shoeboxWithAndWithoutTyp() throws Exception {
		// Name, the Shoebox text and its .typ file, which sets up the tier hierarchy ref, tx, mb,
		// ge and ft.
		AnnexTranscription t = new AnnexTranscription("n", new File(DIR + "txt"), new File(DIR + "typ"));
		assertTrue(t.isValid());
		assertEquals(2, t.getType());
		assertFalse(t.hasVirtualTime());
		assertNull(t.getMasterAudio());
		AnnexTier ref = tier(t, 0, "ref", null);
		ann(ref, 0, "s1.001", 0, 400, true, false, null);
		ann(ref, 1, "s1.002", 400, 1000, true, false, null);
		tier(t, 1, "tx", "ref");
		AnnexTier mb = tier(t, 2, "mb", "tx");
		// The second mb annotation takes the 400-1000 interval of the second ref record.
		ann(mb, 1, "a dog run -PST", 400, 1000, false, false, "a7");
		ann(tier(t, 3, "ge", "mb"), 0, "DET cat", 0, 400, false, false, "a3");
		tier(t, 4, "ft", "ref");

		// without a .typ file the first marker makes the records; a line without a marker goes on
		File f = temp("\\_sh v3.0 400 x\n\\id 1\n\\tx a\nb\n\n\\id 2\n\\tx c\n", "ISO-8859-1");
		t = new AnnexTranscription(null, f);
		assertTrue(t.hasVirtualTime());
		// Records get 1000 ms each, so record 2 spans 1000-2000.
		ann(tier(t, 0, "id", null), 1, "2", 1000, 2000, false, false, null);
		AnnexTier tx = tier(t, 1, "tx", "id");
		assertTrue(tx.hasVirtualTime);
		// The unmarked line "b" is appended to the tx value with a space.
		ann(tx, 0, "a b", 0, 1000, false, false, "a1");
	}
}
