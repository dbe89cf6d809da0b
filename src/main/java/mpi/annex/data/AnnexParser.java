/*
 * Reads an annotation document of type 0 (EAF, through a DOM parser), 1 (CHAT lines) or 2 (Shoebox
 * marker lines) into local lists of tiers and media descriptors, and fill copies them into the
 * transcription only when the reader answered true. Both parse methods first take and clear the
 * thread's .typ file, choose a reader by type, turn any exception into false and end in fill. The
 * EAF reader works in a fixed order: time slots, then tiers and annotations, then tier parents,
 * then ref annotations, then a sort of each tier by time. The CHAT and Shoebox readers give
 * untimed annotations consecutive virtual seconds.
 */
package mpi.annex.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import mpi.util.OurURL;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads an annotation document of one of DataUtil.getAnnotationType's types (0 EAF, 1 CHAT,
 * 2 Shoebox) into the tiers and media descriptors of an AnnexTranscription. The transcription
 * gets them only when the whole input was read; otherwise parse answers false.
 */
public class AnnexParser {

	/** the .typ file for the next Shoebox parse on this thread */
	private static ThreadLocal typFile = new ThreadLocal();

	/** a CHAT time bullet, "\u0015begin_end\u0015" (or with a sound file before the times) */
	private static final Pattern BULLET = Pattern.compile("\u0015[^\u0015]*?(\\d+)_(\\d+)\u0015");

	/**
	 * Sets the .typ file that the next parse on this thread uses for a Shoebox text; every parse
	 * uses it up.
	 */
	public static void setTypFile(File typ) {
		// The value lives in a ThreadLocal, so a parse running on another thread never sees it.
		typFile.set(typ);
	}

	/**
	 * @return whether the file was read as a document of the type
	 */
	public static boolean parse(File file, int type, AnnexTranscription transcription) {
		// Taken and cleared before anything else, so a parse of any type, even one that fails,
		// uses the .typ up and a later parse cannot get a stale one.
		File typ = (File) typFile.get();
		typFile.remove();
		// Collected apart from the transcription, so a failed read leaves the transcription
		// untouched.
		ArrayList tiers = new ArrayList();
		ArrayList media = new ArrayList();
		boolean read = false;
		try {
			// Any type other than 0, 1 or 2 leaves read false.
			if (type == 0) {
				InputStream in = new FileInputStream(file);
				try {
					read = parseEAF(new InputSource(in), tiers, media);
				} finally {
					// Closed in finally so the stream is released even when parseEAF throws; the
					// exception still reaches the catch below.
					in.close();
				}
			} else if (type == 1) {
				read = parseCHAT(DataUtil.readLines(file, DataUtil.getCharsetName(file)), tiers, media);
			} else if (type == 2) {
				FlexEncReader reader = new FlexEncReader(file);
				try {
					// typ may be null; parseShoebox then takes the first marker it meets as the
					// record marker.
					read = parseShoebox(reader, typ, tiers);
				} finally {
					reader.close();
				}
			}
		} catch (Exception e) {
			// Every exception counts as not read: I/O and XML errors, bad numbers, a missing slot,
			// tier or referred annotation, and a reference cycle. Whatever the lists hold by then
			// is dropped.
			read = false;
		}
		return fill(read, tiers, media, transcription);
	}

	/**
	 * @return whether the document at the URL was read as a document of the type
	 */
	public static boolean parse(OurURL url, int type, AnnexTranscription transcription) {
		File typ = (File) typFile.get();
		typFile.remove();
		ArrayList tiers = new ArrayList();
		ArrayList media = new ArrayList();
		boolean read = false;
		InputStream in = null;
		try {
			if (type == 0) {
				in = url.openStream();
				read = parseEAF(new InputSource(in), tiers, media);
			} else if (type == 1) {
				// getCharsetName closes the stream it looks at, so the lines come from a second one
				String enc = DataUtil.getCharsetName(new InputSource(url.openStream()));
				in = url.openStream();
				read = parseCHAT(DataUtil.readLines(new InputSource(in), enc), tiers, media);
			} else if (type == 2) {
				// The URL is opened twice for a Shoebox text: the first stream only serves to
				// guess the encodings, and the second is read with them.
				FlexEncReader guesser = new FlexEncReader(url.openStream(), null);
				Hashtable encodings = guesser.guessUTF8();
				guesser.close();
				in = url.openStream();
				read = parseShoebox(new FlexEncReader(in, encodings), typ, tiers);
			}
		} catch (Exception e) {
			read = false;
		} finally {
			// An error while closing is ignored so that it cannot change the result.
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}
		return fill(read, tiers, media, transcription);
	}

	private static boolean fill(boolean read, ArrayList tiers, ArrayList media,
			AnnexTranscription transcription) {
		// On true the new tiers and media are appended after any the transcription already holds;
		// on false nothing is added.
		if (read) {
			transcription.getTiers().addAll(tiers);
			transcription.getMediaDescriptors().addAll(media);
		}
		return read;
	}

	/**
	 * @return the attribute's value, or null where the element lacks it
	 */
	private static String optional(Element e, String name) {
		// DOM getAttribute answers an empty string for a missing attribute, so hasAttribute is
		// what tells absent from empty.
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	/**
	 * A missing key becomes an exception, which parse turns into false for the whole document.
	 */
	private static Object required(HashMap map, String key) throws Exception {
		Object value = map.get(key);
		if (value == null) {
			throw new Exception("no " + key);
		}
		return value;
	}

	private static boolean parseEAF(InputSource source, ArrayList tiers, ArrayList media)
			throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source);
		Element root = doc.getDocumentElement();
		// A well-formed XML document with another root is not read, and this answers false without
		// an exception.
		if (!root.getTagName().equals("ANNOTATION_DOCUMENT")) {
			return false;
		}
		NodeList list = root.getElementsByTagName("MEDIA_DESCRIPTOR");
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			AnnexMediaDescriptor md = new AnnexMediaDescriptor();
			md.fileName = e.getAttribute("MEDIA_URL");
			md.mimeType = e.getAttribute("MIME_TYPE");
			md.extractedFrom = optional(e, "EXTRACTED_FROM");
			if (e.hasAttribute("TIME_ORIGIN")) {
				// The value is trimmed before parsing; a non-number throws and the whole document
				// is rejected.
				md.offset = Long.parseLong(e.getAttribute("TIME_ORIGIN").trim());
			}
			media.add(md);
		}

		// slot id -> time; a slot without a value lies on the line between the nearest slots
		// with values before and after it in TIME_ORDER
		list = root.getElementsByTagName("TIME_SLOT");
		// Slots are taken in document order, and that order serves as TIME_ORDER for the
		// interpolation below.
		int n = list.getLength();
		long[] times = new long[n];
		boolean[] given = new boolean[n];
		for (int i = 0; i < n; i++) {
			Element e = (Element) list.item(i);
			given[i] = e.hasAttribute("TIME_VALUE");
			if (given[i]) {
				times[i] = Long.parseLong(e.getAttribute("TIME_VALUE").trim());
			}
		}
		HashMap slotTimes = new HashMap();
		HashMap slotGiven = new HashMap();
		for (int i = 0; i < n; i++) {
			if (!given[i]) {
				int before = i - 1;
				while (before >= 0 && !given[before]) {
					before--;
				}
				int after = i + 1;
				while (after < n && !given[after]) {
					after++;
				}
				long from = before >= 0 ? times[before] : 0;
				// Example: slots 1000, none, none, 4000 give i=1 1000+3000*1/3=2000 and i=2
				// 1000+3000*2/3=3000. With no given slot before, the line starts at 0; with none
				// after, the slot takes the time before it. An interpolated slot keeps given
				// false, so it never serves as an end for another slot.
				times[i] = after < n ? from + (times[after] - from) * (i - before) / (after - before) : from;
			}
			String id = ((Element) list.item(i)).getAttribute("TIME_SLOT_ID");
			// Where two slots share an id, the later one overwrites the earlier.
			slotTimes.put(id, Long.valueOf(times[i]));
			slotGiven.put(id, Boolean.valueOf(given[i]));
		}

		HashMap tierByName = new HashMap();
		HashMap parentNames = new HashMap();
		HashMap annById = new HashMap();
		// ref annotation -> the id it refers to; ref annotation -> its group, the ref annotations
		// of its tier that refer to the same annotation
		HashMap refIds = new HashMap();
		// These maps are keyed by annotation objects, which hash by identity since AnnexAnnotation
		// does not override equals.
		HashMap groupByKey = new HashMap();
		HashMap groups = new HashMap();
		HashMap previousIds = new HashMap();
		list = root.getElementsByTagName("TIER");
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			AnnexTier tier = new AnnexTier();
			tier.name = e.getAttribute("TIER_ID");
			tier.type = e.getAttribute("LINGUISTIC_TYPE_REF");
			tier.participant = optional(e, "PARTICIPANT");
			tier.defaultLocale = optional(e, "DEFAULT_LOCALE");
			if (e.hasAttribute("PARENT_REF")) {
				// Parent names are resolved only after all tiers are read, because a PARENT_REF
				// may name a tier that comes later in the document.
				parentNames.put(tier, e.getAttribute("PARENT_REF"));
			}
			tiers.add(tier);
			tierByName.put(tier.name, tier);
			NodeList anns = e.getElementsByTagName("ANNOTATION");
			for (int j = 0; j < anns.getLength(); j++) {
				// Skips whitespace text nodes to the first element child of ANNOTATION, the
				// alignable or ref annotation.
				Node node = anns.item(j).getFirstChild();
				while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
					node = node.getNextSibling();
				}
				if (node == null) {
					continue;
				}
				Element ae = (Element) node;
				AnnexAnnotation a = new AnnexAnnotation();
				a.id = ae.getAttribute("ANNOTATION_ID");
				NodeList values = ae.getElementsByTagName("ANNOTATION_VALUE");
				a.value = values.getLength() > 0 ? values.item(0).getTextContent() : "";
				if (ae.getTagName().equals("ALIGNABLE_ANNOTATION")) {
					String ref1 = ae.getAttribute("TIME_SLOT_REF1");
					String ref2 = ae.getAttribute("TIME_SLOT_REF2");
					a.beginTime = ((Long) required(slotTimes, ref1)).longValue();
					a.endTime = ((Long) required(slotTimes, ref2)).longValue();
					// Safe to unbox: required has just found both ids in slotTimes, and both maps
					// are filled for the same ids.
					boolean aligned = ((Boolean) slotGiven.get(ref1)).booleanValue()
							&& ((Boolean) slotGiven.get(ref2)).booleanValue();
					a.isTimeAligned = Boolean.valueOf(aligned);
					a.interpolatedTime = Boolean.valueOf(!aligned);
				} else if (ae.getTagName().equals("REF_ANNOTATION")) {
					String refId = ae.getAttribute("ANNOTATION_REF");
					refIds.put(a, refId);
					previousIds.put(a, optional(ae, "PREVIOUS_ANNOTATION"));
					// The key joins tier name and referred id, so ref annotations on different
					// tiers that refer to the same annotation form separate groups.
					String key = tier.name + "\n" + refId;
					ArrayList group = (ArrayList) groupByKey.get(key);
					if (group == null) {
						group = new ArrayList();
						groupByKey.put(key, group);
					}
					group.add(a);
					groups.put(a, group);
				} else {
					// An annotation element of any other tag is neither indexed nor added to the
					// tier.
					continue;
				}
				annById.put(a.id, a);
				tier.annotations.add(a);
			}
		}
		for (int i = 0; i < tiers.size(); i++) {
			AnnexTier tier = (AnnexTier) tiers.get(i);
			if (parentNames.containsKey(tier)) {
				tier.parentTier = (AnnexTier) required(tierByName, (String) parentNames.get(tier));
			}
		}
		HashSet done = new HashSet();
		// The order of the keys is unspecified, but resolve handles parents first and skips
		// finished groups, so the outcome does not depend on it.
		Object[] refs = refIds.keySet().toArray();
		for (int i = 0; i < refs.length; i++) {
			resolve((AnnexAnnotation) refs[i], refIds, groups, previousIds, annById, done, new HashSet());
		}
		// Annotations equal in both times compare as 0, and Collections.sort is stable, so they
		// keep their document order.
		Comparator byTime = new Comparator() {
			public int compare(Object o1, Object o2) {
				AnnexAnnotation a1 = (AnnexAnnotation) o1;
				AnnexAnnotation a2 = (AnnexAnnotation) o2;
				if (a1.beginTime != a2.beginTime) {
					return a1.beginTime < a2.beginTime ? -1 : 1;
				}
				return a1.endTime < a2.endTime ? -1 : (a1.endTime == a2.endTime ? 0 : 1);
			}
		};
		for (int i = 0; i < tiers.size(); i++) {
			Collections.sort(((AnnexTier) tiers.get(i)).annotations, byTime);
		}
		return true;
	}

	/**
	 * Gives the ref annotation and the others of its group (the ref annotations of its tier that
	 * refer to the same annotation) their reference and times: the group's annotations share the
	 * referred annotation's interval equally, in PREVIOUS_ANNOTATION chain order.
	 */
	private static void resolve(AnnexAnnotation a, HashMap refIds, HashMap groups,
			HashMap previousIds, HashMap annById, HashSet done, HashSet busy) throws Exception {
		// An annotation outside refIds has its times from slots already; one in done was handled
		// with its group.
		if (done.contains(a) || !refIds.containsKey(a)) {
			return;
		}
		// busy holds the annotations on the current chain of references; meeting one again means a
		// cycle, and the exception rejects the document.
		if (!busy.add(a)) {
			throw new Exception("reference cycle at " + a.id);
		}
		AnnexAnnotation parent = (AnnexAnnotation) required(annById, (String) refIds.get(a));
		// The referred annotation is resolved first so that its times are final before they are
		// shared out.
		resolve(parent, refIds, groups, previousIds, annById, done, busy);
		ArrayList group = (ArrayList) groups.get(a);
		// the chain: each annotation follows the one named by its PREVIOUS_ANNOTATION
		ArrayList chain = new ArrayList();
		String last = null;
		// Each pass adds one member: first the one whose PREVIOUS_ANNOTATION follows the last id
		// (none for the first), else the first member not yet placed. Example: c with previous b
		// and b without previous give the chain b, c.
		while (chain.size() < group.size()) {
			AnnexAnnotation next = null;
			for (int i = 0; i < group.size() && next == null; i++) {
				AnnexAnnotation g = (AnnexAnnotation) group.get(i);
				Object previous = previousIds.get(g);
				if (!chain.contains(g) && (last == null ? previous == null : last.equals(previous))) {
					next = g;
				}
			}
			for (int i = 0; i < group.size() && next == null; i++) {
				if (!chain.contains(group.get(i))) {
					next = (AnnexAnnotation) group.get(i);
				}
			}
			chain.add(next);
			last = next.id;
		}
		long span = parent.endTime - parent.beginTime;
		for (int i = 0; i < chain.size(); i++) {
			AnnexAnnotation g = (AnnexAnnotation) chain.get(i);
			g.refAnnotation = parent;
			// Example: parent 1000-4000 and three members give 1000-2000, 2000-3000, 3000-4000.
			// Each end uses the same formula as the next begin, so no gaps arise, and the last end
			// equals the parent's end.
			g.beginTime = parent.beginTime + span * i / chain.size();
			g.endTime = parent.beginTime + span * (i + 1) / chain.size();
			// A single member takes the parent's whole interval, so it inherits the parent's flag;
			// isTimeAligned stays false in both cases.
			g.interpolatedTime = chain.size() > 1 ? Boolean.TRUE : parent.interpolatedTime;
			done.add(g);
		}
	}

	private static boolean parseCHAT(String[] lines, ArrayList tiers, ArrayList media) {
		ArrayList joined = new ArrayList();
		// The first line loses a byte order mark; a line starting with a tab is joined to the line
		// before with a space.
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			if (i == 0 && line.startsWith("\uFEFF")) {
				line = line.substring(1);
			}
			if (line.startsWith("\t") && joined.size() > 0) {
				joined.set(joined.size() - 1, joined.get(joined.size() - 1) + " " + line.substring(1));
			} else {
				joined.add(line);
			}
		}
		boolean begun = false;
		HashMap tierByName = new HashMap();
		AnnexAnnotation utterance = null;
		AnnexTier utteranceTier = null;
		long virtualSeconds = 0;
		int nextId = 1;
		for (int i = 0; i < joined.size(); i++) {
			String line = (String) joined.get(i);
			int colon = line.indexOf(':');
			if (line.startsWith("@Begin")) {
				// Only @Begin makes the result true, though lines before it are read the same way.
				begun = true;
			} else if (line.startsWith("@Media:")) {
				String[] fields = line.substring(7).split(",");
				String kind = fields.length > 1 ? fields[1].trim() : "";
				if (kind.equals("audio") || kind.equals("video")) {
					AnnexMediaDescriptor md = new AnnexMediaDescriptor();
					md.fileName = fields[0].trim();
					// CHAT names the media without extension; the archive's media have one
					if (md.fileName.indexOf('.') < 0) md.fileName += kind.equals("audio") ? ".wav" : ".mpg";
					md.mimeType = kind + "/*";
					media.add(md);
				}
			} else if ((line.startsWith("*") || line.startsWith("%")) && colon > 1) {
				// colon > 1 requires a code of at least one character between the sign and the
				// colon.
				String code = line.substring(1, colon);
				AnnexAnnotation a = new AnnexAnnotation();
				a.id = "a" + nextId++;
				String text = line.substring(colon + 1);
				// All time bullets are removed from the value, so only the words remain.
				a.value = BULLET.matcher(text).replaceAll("").trim();
				AnnexTier tier;
				if (line.startsWith("*")) {
					tier = tier(tierByName, tiers, code, null);
					tier.participant = code;
					Matcher m = BULLET.matcher(text);
					// Only the first bullet of the utterance gives its times.
					if (m.find()) {
						a.beginTime = Long.parseLong(m.group(1));
						a.endTime = Long.parseLong(m.group(2));
						a.isTimeAligned = Boolean.TRUE;
					} else {
						// Example: after two untimed utterances virtualSeconds is 2, so the next
						// untimed one gets 2000-3000; timed utterances leave the counter as it is.
						a.beginTime = virtualSeconds * 1000;
						a.endTime = ++virtualSeconds * 1000;
						tier.hasVirtualTime = true;
					}
					utterance = a;
					utteranceTier = tier;
				} else {
					if (utterance == null) {
						// A dependent line before any utterance rejects the whole document.
						return false;
					}
					// Dependent tiers are per speaker: the code joined with "@" and the speaker
					// tier's name, with the speaker tier as parent.
					tier = tier(tierByName, tiers, code + "@" + utteranceTier.name, utteranceTier);
					tier.participant = utteranceTier.participant;
					a.refAnnotation = utterance;
					a.beginTime = utterance.beginTime;
					a.endTime = utterance.endTime;
					// Dependent annotations copy their utterance's times but keep isTimeAligned
					// false.
					if (!utterance.isTimeAligned.booleanValue()) {
						tier.hasVirtualTime = true;
					}
				}
				tier.annotations.add(a);
			}
		}
		return begun;
	}

	/**
	 * @return the tier of that name, made and added where it is new
	 */
	private static AnnexTier tier(HashMap tierByName, ArrayList tiers, String name, AnnexTier parent) {
		AnnexTier tier = (AnnexTier) tierByName.get(name);
		if (tier == null) {
			tier = new AnnexTier();
			tier.name = name;
			tier.parentTier = parent;
			tierByName.put(name, tier);
			tiers.add(tier);
		}
		return tier;
	}

	private static boolean parseShoebox(FlexEncReader reader, File typ, ArrayList tiers)
			throws Exception {
		String recordMarker = null;
		HashMap parents = new HashMap();
		if (typ != null) {
			String[] lines = DataUtil.readLines(typ, null);
			String marker = null;
			for (int i = 0; i < lines.length; i++) {
				String line = lines[i].trim();
				// The substring offsets are the lengths of the prefixes with their space: 11, 6
				// and 13.
				if (line.startsWith("\\mkrRecord ")) {
					recordMarker = line.substring(11).trim();
				} else if (line.startsWith("\\+mkr ")) {
					marker = line.substring(6).trim();
				} else if (line.startsWith("\\mkrOverThis ") && marker != null) {
					parents.put(marker, line.substring(13).trim());
				} else if (line.startsWith("\\-mkr")) {
					marker = null;
				}
			}
		}
		boolean header = false;
		HashMap tierByName = new HashMap();
		HashMap parentNames = new HashMap();
		ArrayList record = null;
		ArrayList recordTiers = new ArrayList();
		HashMap recordAnns = new HashMap();
		String[] recordTimes = new String[2];
		long[] virtualSeconds = new long[1];
		int nextId = 1;
		AnnexAnnotation last = null;
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.startsWith("\\_")) {
				// Header lines are skipped; the result is true only when one of them starts with
				// \_sh.
				header |= line.startsWith("\\_sh");
				continue;
			}
			if (!line.startsWith("\\")) {
				// a line without a marker goes on with the value of the one before
				if (last != null && line.trim().length() > 0) {
					// Continues the last annotation; last is cleared at every marker line, so text
					// after a time marker or a skipped marker is dropped.
					last.value = (last.value + " " + line.trim()).trim();
				}
				continue;
			}
			int end = 1;
			// The marker runs up to the first whitespace, so a line such as \tx word gives tx.
			while (end < line.length() && !Character.isWhitespace(line.charAt(end))) {
				end++;
			}
			String marker = line.substring(1, end);
			last = null;
			// Without a .typ naming a record marker, the first marker met becomes one.
			if (recordMarker == null) {
				recordMarker = marker;
			}
			if (marker.equals(recordMarker)) {
				// The previous record gets its times before the new one replaces it.
				setTimes(record, recordTiers, recordTimes, virtualSeconds);
				record = new ArrayList();
				recordTiers.clear();
				recordAnns.clear();
				recordTimes = new String[2];
			} else if (record == null) {
				// Markers before the first record marker are skipped.
				continue;
			}
			if (marker.equals("ELANBegin") || marker.equals("ELANEnd")) {
				recordTimes[marker.equals("ELANBegin") ? 0 : 1] = line.substring(end).trim();
				continue;
			}
			String parent = null;
			if (!marker.equals(recordMarker)) {
				// A marker without a parent in the .typ hangs under the record marker, whose own
				// tier has none.
				parent = parents.containsKey(marker) ? (String) parents.get(marker) : recordMarker;
			}
			AnnexTier tier = tier(tierByName, tiers, marker, null);
			// Overwritten for each record, so the last parent noted for a marker wins.
			parentNames.put(tier, parent);
			AnnexAnnotation a = new AnnexAnnotation();
			a.id = "a" + nextId++;
			a.value = line.substring(end).trim();
			// Refers to the latest annotation of the parent marker in this record, or null where
			// that marker has not come yet in the record.
			a.refAnnotation = (AnnexAnnotation) recordAnns.get(parent);
			recordAnns.put(marker, a);
			record.add(a);
			recordTiers.add(tier);
			tier.annotations.add(a);
			last = a;
		}
		// The last record gets its times once the input has ended.
		setTimes(record, recordTiers, recordTimes, virtualSeconds);
		for (int i = 0; i < tiers.size(); i++) {
			AnnexTier tier = (AnnexTier) tiers.get(i);
			// A null name or one that never became a tier gives null, a top tier.
			tier.parentTier = (AnnexTier) tierByName.get(parentNames.get(tier));
		}
		return header;
	}

	/**
	 * Gives a Shoebox record's annotations the record's times (\ELANBegin, \ELANEnd in seconds),
	 * or else the next virtual second.
	 */
	private static void setTimes(ArrayList record, ArrayList recordTiers, String[] times,
			long[] virtualSeconds) {
		if (record == null) {
			return;
		}
		// Both times are needed; a record with only one of them gets a virtual second.
		boolean real = times[0] != null && times[1] != null;
		long begin = virtualSeconds[0] * 1000;
		long end = begin + 1000;
		if (real) {
			// Seconds become milliseconds, rounded: "12.34" gives 12340.
			begin = Math.round(Double.parseDouble(times[0]) * 1000);
			end = Math.round(Double.parseDouble(times[1]) * 1000);
		} else {
			// The virtual counter moves only for untimed records: the second untimed record gets
			// 1000-2000.
			virtualSeconds[0]++;
		}
		for (int i = 0; i < record.size(); i++) {
			AnnexAnnotation a = (AnnexAnnotation) record.get(i);
			a.beginTime = begin;
			a.endTime = end;
			// only the record marker's annotation, the first, is aligned to the record's times
			a.isTimeAligned = Boolean.valueOf(real && i == 0);
			// Every tier in an untimed record is marked, including those of child markers.
			if (!real) {
				((AnnexTier) recordTiers.get(i)).hasVirtualTime = true;
			}
		}
	}
}
