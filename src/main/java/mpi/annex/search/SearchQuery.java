package mpi.annex.search;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The search engine shared by the PostgreSQL and the HSQLDB query: the encoded query as layers of
 * cells, the tier domains, the constraint parts of the SQL, n-grams, hit positions, the hit data
 * of multi-layer queries and the frequency statistics. The subclasses run the queries.
 */
public abstract class SearchQuery {

	public static final String LAYER_SPLITTER = "xxxLAYER_SPLITTERxxx";
	public static final String SAFE_SPLITTER = "xxxSAFE_SPLITTERxxx";
	public static final String MODE_SPLITTER = "xxxMODE_SPLITTERxxx";
	public static final String NUMBER_SPLITTER = "xxxNUMBER_SPLITTERxxx";
	public static final String UNDEFINED = "XXXX";
	/** the number of hits whose data is kept */
	public static final int MAX_HITS = 5000;

	private static final Pattern WORD = Pattern.compile("\\S+");

	protected String schemaName;
	protected SearchStatistics statistics = new SearchStatistics();
	/** read by cancelQuery in another thread than the query thread that writes them */
	protected volatile boolean isExecuting;
	protected volatile boolean keepExecuting;

	protected SearchLayer[] searchLayers = new SearchLayer[0];
	protected int nLayers;
	protected int nPatternsPerLayer;
	protected int firstNonEmptyLayerIndex = -1;
	protected int firstNonEmptyPatternIndex = -1;
	protected boolean isSimpleQuery;
	protected boolean patternNeedsFullStatistics;
	protected int nGramSizeLeftFromHit;
	protected int nGramSizeRightFromHit;
	protected String currentNodeId;

	/** the hit of every cell of the multi-layer hit being built, [layer][cell], -1 for none */
	protected int[][] globalHitAnnId;
	protected int[][] globalHitTierId;
	protected long[][] globalHitBeginTime;
	protected long[][] globalHitEndTime;
	protected int[][] globalHitPosition;
	protected int[][] globalHitFileId;
	protected PreparedStatement[][] preparedStatements;

	protected boolean thereIsALayerWithAnEmptyTierDomain;
	/** " AND ann_tier_id IN (...)" over all tiers read by setTierDomainForLayers */
	protected String fullTranscriptionTierDomain = "";
	/** the tier domain of the layer of the first non-empty cell */
	protected String currentTranscriptionTierDomain = "";

	/** the globals of the query, null where not set */
	private Long timeFrom, timeTo, minDuration, maxDuration;
	/** text to FrequencyInfo; also the lock of the frequency statistics */
	private HashMap frequencies = new HashMap();
	/** the token patterns of the regular expression n-gram cells, by case flag and pattern */
	private HashMap nGramTokenPatterns = new HashMap();

	protected abstract String createQueryPatternPart(String pattern, String[] modes, Pattern regExpPattern, boolean notMode);

	protected abstract String convertRegexpPatternsIfNeeded(String sqlString);

	/**
	 * Reads an encoded query (globals, then layers of tier choices and cells) into the search
	 * layers and sets up the hit arrays.
	 */
	public void createLayers(String query) {
		String[] layerParts = query.split(LAYER_SPLITTER, -1);
		String[] globals = layerParts[0].split(":", -1);
		timeFrom = globalValue(globals, 0);
		timeTo = globalValue(globals, 1);
		minDuration = globalValue(globals, 2);
		maxDuration = globalValue(globals, 3);

		nLayers = layerParts.length - 1;
		nPatternsPerLayer = 0;
		searchLayers = new SearchLayer[nLayers];
		firstNonEmptyLayerIndex = -1;
		firstNonEmptyPatternIndex = -1;
		nGramSizeLeftFromHit = 0;
		nGramSizeRightFromHit = 0;
		nGramTokenPatterns.clear();
		int nNonEmpty = 0;
		for (int l = 0; l < nLayers; l++) {
			String[] cells = layerParts[l + 1].split(SAFE_SPLITTER, -1);
			ArrayList tiers = new ArrayList(Arrays.asList(cells[0].split(MODE_SPLITTER, -1)));
			int n = cells.length - 1;
			if (l == 0) nPatternsPerLayer = n;
			String[] patterns = new String[n];
			String[][] modes = new String[n][];
			boolean[] notModes = new boolean[n];
			Pattern[] regExps = new Pattern[n];
			String[] horizontal = new String[n];
			String[] vertical = new String[n];
			for (int c = 0; c < n; c++) {
				String[] fields = cells[c + 1].split(MODE_SPLITTER, -1);
				patterns[c] = fields[0];
				modes[c] = new String[] {fields[1], fields[2], fields[3]};
				notModes[c] = fields[4].trim().equals("true");
				horizontal[c] = fields[5];
				vertical[c] = fields[6];
				constraintNumber(constraintOf(horizontal[c]));
				constraintNumber(constraintOf(vertical[c]));
				if (patterns[c].length() == 0) continue;
				nNonEmpty++;
				if (firstNonEmptyLayerIndex < 0) {
					firstNonEmptyLayerIndex = l;
					firstNonEmptyPatternIndex = c;
				}
				if (modes[c][2].equals(" regular expression")) {
					boolean caseSensitive = modes[c][1].equals(" case sensitive");
					regExps[c] = Pattern.compile(patterns[c], regExpFlags(caseSensitive));
					if (!modes[c][0].equals(" Annotation")) {
						tokenPatterns(patterns[c], caseSensitive);
					}
				}
			}
			searchLayers[l] = new SearchLayer(tiers, patterns, modes, notModes, regExps, horizontal, vertical, MAX_HITS);
		}
		isSimpleQuery = nNonEmpty == 1;
		globalHitAnnId = new int[nLayers][nPatternsPerLayer];
		globalHitTierId = new int[nLayers][nPatternsPerLayer];
		globalHitBeginTime = new long[nLayers][nPatternsPerLayer];
		globalHitEndTime = new long[nLayers][nPatternsPerLayer];
		globalHitPosition = new int[nLayers][nPatternsPerLayer];
		globalHitFileId = new int[nLayers][nPatternsPerLayer];
		preparedStatements = new PreparedStatement[nLayers][nPatternsPerLayer];
		clearHitData(-1);
	}

	private static Long globalValue(String[] globals, int index) {
		if (index >= globals.length) return null;
		String value = globals[index].trim();
		if (value.length() == 0 || value.equals(UNDEFINED)) return null;
		return new Long(Long.parseLong(value));
	}

	private static int regExpFlags(boolean caseSensitive) {
		return caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
	}

	/**
	 * @return kind and value of a constraint token ("cns an=:2" gives "an=" and "2", "cns overlap"
	 *         gives "overlap" and null), null for a token that is not set
	 */
	private static String[] constraintOf(String token) {
		if (token == null) return null;
		token = token.trim();
		if (!token.startsWith("cns ")) return null;
		String body = token.substring(4).trim();
		int colon = body.indexOf(':');
		if (colon < 0) return new String[] {body, null};
		String value = body.substring(colon + 1).trim();
		if (value.length() == 0 || value.equals(UNDEFINED)) value = null;
		return new String[] {body.substring(0, colon).trim(), value};
	}

	/** @return the number of a constraint, null where it has none */
	private static Long constraintNumber(String[] constraint) {
		if (constraint == null || constraint[1] == null) return null;
		return new Long(Long.parseLong(constraint[1]));
	}

	public void clearFrequencyStatistics() {
		synchronized (frequencies) {
			frequencies.clear();
			statistics.nFrequencyInfoItems = 0;
		}
	}

	public SearchStatistics getSearchStatistics() {
		return statistics;
	}

	/**
	 * @return the FrequencyInfo items from index from to index to (exclusive), by number of hits
	 *         (most first), then by text
	 */
	public ArrayList getFrequencyInfo(int from, int to) {
		ArrayList all;
		synchronized (frequencies) {
			all = new ArrayList(frequencies.values());
			Collections.sort(all, new Comparator() {
				public int compare(Object o1, Object o2) {
					FrequencyInfo f1 = (FrequencyInfo)o1;
					FrequencyInfo f2 = (FrequencyInfo)o2;
					if (f1.numberOfHits != f2.numberOfHits) return f2.numberOfHits - f1.numberOfHits;
					return f1.annotation.compareTo(f2.annotation);
				}
			});
		}
		ArrayList result = new ArrayList();
		for (int i = Math.max(from, 0); i < to && i < all.size(); i++) {
			result.add(all.get(i));
		}
		return result;
	}

	/** @return the target, case and match labels, in that order */
	public ArrayList getSearchModes() {
		ArrayList modes = new ArrayList();
		modes.addAll(Arrays.asList(Constants.targetModes));
		modes.addAll(Arrays.asList(Constants.caseModes));
		modes.addAll(Arrays.asList(Constants.matchModes));
		return modes;
	}

	/**
	 * Checks the duration e-b against the minimum and maximum duration of the query; with (-1, -1)
	 * the span of the current multi-layer hit.
	 */
	public boolean patternHasValidDuration(long beginTime, long endTime, Connection con) {
		if (minDuration == null && maxDuration == null) return true;
		if (beginTime == -1 && endTime == -1) {
			beginTime = Long.MAX_VALUE;
			endTime = Long.MIN_VALUE;
			for (int l = 0; l < nLayers; l++) {
				for (int c = 0; c < nPatternsPerLayer; c++) {
					if (globalHitAnnId[l][c] == -1) continue;
					beginTime = Math.min(beginTime, globalHitBeginTime[l][c]);
					endTime = Math.max(endTime, globalHitEndTime[l][c]);
				}
			}
		}
		long duration = endTime - beginTime;
		if (minDuration != null && duration < minDuration.longValue()) return false;
		if (maxDuration != null && duration > maxDuration.longValue()) return false;
		return true;
	}

	/**
	 * Counts a hit with the given text: one FrequencyInfo per distinct text. The first hit of a
	 * text keeps its annotation id, file index, position and length.
	 */
	public void updateFrequencyStatistics(String text, int annId, int fileIndex, int layer, int cell) {
		String pattern = searchLayers[layer].getPattern(cell);
		String[] modes = searchLayers[layer].getMode(cell);
		Pattern regExp = searchLayers[layer].getRegExpPattern(cell);
		boolean notMode = searchLayers[layer].getPatternNOTMode(cell);
		synchronized (frequencies) {
			FrequencyInfo info = (FrequencyInfo)frequencies.get(text);
			if (info == null) {
				info = new FrequencyInfo();
				info.annotation = text;
				info.annId = annId;
				info.fileIndex = fileIndex;
				int[] span = hitSpan(text, 1, modes, pattern, regExp, notMode);
				info.hitPositionInAnnotation = span[0];
				info.hitLength = span[1];
				frequencies.put(text, info);
				statistics.nFrequencyInfoItems = frequencies.size();
			}
			info.numberOfHits++;
			info.nOccurences += countHitsInAnnotation(text, modes, pattern, regExp, notMode);
		}
	}

	/**
	 * @return the number of hits in the annotation: non-overlapping occurrences for a substring,
	 *         matches for a regular expression, else 1
	 */
	public int countHitsInAnnotation(String annotation, String[] modes, String pattern, Pattern regExp, boolean notMode) {
		if (notMode || !modes[0].equals(" Annotation")) return 1;
		int count = 0;
		if (modes[2].equals(" substring match")) {
			if (pattern.length() == 0) return 1;
			String text = annotation;
			if (!modes[1].equals(" case sensitive")) {
				text = text.toLowerCase();
				pattern = pattern.toLowerCase();
			}
			for (int i = text.indexOf(pattern); i >= 0; i = text.indexOf(pattern, i + pattern.length())) {
				count++;
			}
			return count;
		}
		if (modes[2].equals(" regular expression")) {
			Matcher m = regExp.matcher(annotation);
			while (m.find()) count++;
			return count;
		}
		return 1;
	}

	/** @return the position of the n-th (1-based) hit in the annotation */
	public int getHitPosition(String annotation, int hitNumber, String[] modes, String pattern, Pattern regExp, boolean notMode) {
		return hitSpan(annotation, hitNumber, modes, pattern, regExp, notMode)[0];
	}

	/** @return the length of the n-th (1-based) hit in the annotation */
	public int getHitLength(String annotation, int hitNumber, String[] modes, String pattern, Pattern regExp, boolean notMode) {
		return hitSpan(annotation, hitNumber, modes, pattern, regExp, notMode)[1];
	}

	/** @return position and length of the n-th hit; 0 and the annotation's length where it is whole */
	private int[] hitSpan(String annotation, int hitNumber, String[] modes, String pattern, Pattern regExp, boolean notMode) {
		int[] whole = new int[] {0, annotation.length()};
		if (notMode || modes[0].equals(" N-gram over annotations")) return whole;
		if (modes[0].equals(" N-gram within annotation")) {
			ArrayList runs = nGramRuns(annotation, pattern, modes);
			int found = 0;
			for (int i = 0; i < runs.size(); i++) {
				int[] run = (int[])runs.get(i);
				if (isNGramMatch(joinWords(annotation.substring(run[0], run[1])), pattern, modes) && ++found == hitNumber) {
					return new int[] {run[0], run[1] - run[0]};
				}
			}
			return whole;
		}
		if (modes[2].equals(" substring match")) {
			String text = annotation;
			if (!modes[1].equals(" case sensitive")) {
				text = text.toLowerCase();
				pattern = pattern.toLowerCase();
			}
			int found = 0;
			for (int i = text.indexOf(pattern); i >= 0; i = text.indexOf(pattern, i + Math.max(pattern.length(), 1))) {
				if (++found == hitNumber) return new int[] {i, pattern.length()};
			}
			return new int[] {0, 0};
		}
		if (modes[2].equals(" regular expression")) {
			Matcher m = regExp.matcher(annotation);
			for (int found = 1; m.find(); found++) {
				if (found == hitNumber) return new int[] {m.start(), m.end() - m.start()};
			}
			return new int[] {0, 0};
		}
		return whole;
	}

	private static String[] tokens(String pattern) {
		return pattern.trim().split("\\s+");
	}

	/** @return the number of tokens of an n-gram pattern */
	public int getNGramLength(String pattern) {
		return tokens(pattern).length;
	}

	/** @return the longest token that is not the wildcard #, the first on a tie, "" for none */
	public String getLongestNonWildcardPart(String pattern) {
		String[] tokens = tokens(pattern);
		int index = getLongestNonWildcardPartPosition(pattern);
		return tokens[index].equals("#") ? "" : tokens[index];
	}

	/** @return the token index of getLongestNonWildcardPart, 0 for none */
	public int getLongestNonWildcardPartPosition(String pattern) {
		String[] tokens = tokens(pattern);
		int index = 0;
		int length = -1;
		for (int i = 0; i < tokens.length; i++) {
			if (!tokens[i].equals("#") && tokens[i].length() > length) {
				index = i;
				length = tokens[i].length();
			}
		}
		return index;
	}

	/**
	 * Builds the n-grams to test for a hit annotation, their parts joined with SAFE_SPLITTER. Over
	 * annotations: the one n-gram of the hit's tier around the hit, null where the tier lacks
	 * annotations for it. Within an annotation: every run of n consecutive words (with regular
	 * expressions only the first run for a leading ^, only the last for a trailing $).
	 */
	public String[] constructNGrams(int annId, Statement statement, String schemaName, String pattern, String[] modes)
			throws SQLException {
		// New statements on the caller's connection, so the caller's open result set stays open.
		Connection con = statement.getConnection();
		PreparedStatement ps;
		ResultSet rs;
		if (modes[0].equals(" N-gram over annotations")) {
			ps = con.prepareStatement("SELECT ann_tier_id, ann_position FROM " + schemaName + ".annotations WHERE ann_id = ?");
			ps.setInt(1, annId);
			rs = ps.executeQuery();
			if (!rs.next()) {
				ps.close();
				return null;
			}
			int tierId = rs.getInt(1);
			int position = rs.getInt(2);
			ps.close();
			ps = con.prepareStatement("SELECT annotation FROM " + schemaName + ".annotations " +
					"WHERE ann_tier_id = ? AND ann_position >= ? AND ann_position <= ? ORDER BY ann_position");
			ps.setInt(1, tierId);
			ps.setInt(2, position - nGramSizeLeftFromHit);
			ps.setInt(3, position + nGramSizeRightFromHit);
			rs = ps.executeQuery();
			StringBuffer nGram = new StringBuffer();
			int count = 0;
			while (rs.next()) {
				if (count++ > 0) nGram.append(SAFE_SPLITTER);
				nGram.append(rs.getString(1));
			}
			ps.close();
			if (count < nGramSizeLeftFromHit + nGramSizeRightFromHit + 1) return null;
			return new String[] {nGram.toString()};
		}
		ps = con.prepareStatement("SELECT annotation FROM " + schemaName + ".annotations WHERE ann_id = ?");
		ps.setInt(1, annId);
		rs = ps.executeQuery();
		String annotation = rs.next() ? rs.getString(1) : null;
		ps.close();
		if (annotation == null) return null;
		ArrayList runs = nGramRuns(annotation, pattern, modes);
		String[] nGrams = new String[runs.size()];
		for (int i = 0; i < nGrams.length; i++) {
			int[] run = (int[])runs.get(i);
			nGrams[i] = joinWords(annotation.substring(run[0], run[1]));
		}
		return nGrams;
	}

	/** @return the runs of n consecutive words of the text as {begin, end} character offsets */
	private ArrayList nGramRuns(String text, String pattern, String[] modes) {
		ArrayList begins = new ArrayList();
		ArrayList ends = new ArrayList();
		Matcher m = WORD.matcher(text);
		while (m.find()) {
			begins.add(new Integer(m.start()));
			ends.add(new Integer(m.end()));
		}
		String[] tokens = tokens(pattern);
		int n = tokens.length;
		int first = 0;
		int last = begins.size() - n;
		if (modes[2].equals(" regular expression")) {
			if (tokens[0].startsWith("^")) last = Math.min(last, 0);
			if (tokens[n - 1].endsWith("$")) first = Math.max(begins.size() - n, 0);
		}
		ArrayList runs = new ArrayList();
		for (int i = first; i <= last; i++) {
			runs.add(new int[] {((Integer)begins.get(i)).intValue(), ((Integer)ends.get(i + n - 1)).intValue()});
		}
		return runs;
	}

	private static String joinWords(String text) {
		return text.trim().replaceAll("\\s+", SAFE_SPLITTER);
	}

	private Pattern[] tokenPatterns(String pattern, boolean caseSensitive) {
		String key = caseSensitive + pattern;
		Pattern[] patterns = (Pattern[])nGramTokenPatterns.get(key);
		if (patterns == null) {
			String[] tokens = tokens(pattern);
			patterns = new Pattern[tokens.length];
			for (int i = 0; i < tokens.length; i++) {
				if (!tokens[i].equals("#")) patterns[i] = Pattern.compile(tokens[i], regExpFlags(caseSensitive));
			}
			nGramTokenPatterns.put(key, patterns);
		}
		return patterns;
	}

	/**
	 * @param nGram the parts joined with SAFE_SPLITTER
	 * @return true when each token of the pattern matches its part (# matches anything)
	 */
	public boolean isNGramMatch(String nGram, String pattern, String[] modes) {
		String[] parts = nGram.split(SAFE_SPLITTER, -1);
		String[] tokens = tokens(pattern);
		if (parts.length != tokens.length) return false;
		boolean caseSensitive = modes[1].equals(" case sensitive");
		boolean regExp = modes[2].equals(" regular expression");
		Pattern[] regExps = regExp ? tokenPatterns(pattern, caseSensitive) : null;
		for (int i = 0; i < tokens.length; i++) {
			if (tokens[i].equals("#")) continue;
			if (regExp) {
				if (!regExps[i].matcher(parts[i]).find()) return false;
				continue;
			}
			String part = caseSensitive ? parts[i] : parts[i].toLowerCase();
			String token = caseSensitive ? tokens[i] : tokens[i].toLowerCase();
			if (modes[2].equals(" exact match")) {
				if (!part.equals(token)) return false;
			} else if (part.indexOf(token) < 0) return false;
		}
		return true;
	}

	/** @return " AND begin_time >= from" and " AND end_time <= to" for the set globals */
	public String createGlobalTimeConstraintPart() {
		String part = "";
		if (timeFrom != null) part += " AND begin_time >= " + timeFrom.longValue();
		if (timeTo != null) part += " AND end_time <= " + timeTo.longValue();
		return part;
	}

	/**
	 * Reads the tiers (of currentNodeId where restricted) and gives each layer the ids of the tiers
	 * that meet one of its tier choices, as " AND ann_tier_id IN (ids)".
	 */
	public void setTierDomainForLayers(boolean restrictToNode, Statement statement) throws SQLException {
		String sql = "SELECT tier_id, tier_name, tier_type, participant FROM " + schemaName + ".tiers";
		if (restrictToNode) sql += " WHERE node_id = ?";
		PreparedStatement ps = statement.getConnection().prepareStatement(sql + " ORDER BY tier_id");
		if (restrictToNode) ps.setString(1, currentNodeId);
		ResultSet rs = ps.executeQuery();
		StringBuffer all = new StringBuffer();
		StringBuffer[] layerIds = new StringBuffer[nLayers];
		for (int l = 0; l < nLayers; l++) layerIds[l] = new StringBuffer();
		while (rs.next()) {
			int tierId = rs.getInt(1);
			all.append(',').append(tierId);
			for (int l = 0; l < nLayers; l++) {
				if (tierFits(searchLayers[l].getTierConstraints(), rs.getString(2), rs.getString(3), rs.getString(4))) {
					layerIds[l].append(',').append(tierId);
				}
			}
		}
		ps.close();
		fullTranscriptionTierDomain = tierDomain(all);
		thereIsALayerWithAnEmptyTierDomain = false;
		for (int l = 0; l < nLayers; l++) {
			searchLayers[l].setTierIdsInLayerDomain(tierDomain(layerIds[l]));
			if (layerIds[l].length() == 0 && searchLayers[l].hasPattern()) thereIsALayerWithAnEmptyTierDomain = true;
		}
		currentTranscriptionTierDomain = firstNonEmptyLayerIndex >= 0 ?
				searchLayers[firstNonEmptyLayerIndex].getTierIdsInLayerDomain() : fullTranscriptionTierDomain;
	}

	private static String tierDomain(StringBuffer ids) {
		return " AND ann_tier_id IN (" + (ids.length() == 0 ? "-1" : ids.substring(1)) + ")";
	}

	private static boolean tierFits(ArrayList choices, String name, String type, String participant) {
		for (int i = 0; i < choices.size(); i++) {
			String choice = (String)choices.get(i);
			if (choice.equals(" All Tiers ")) return true;
			if (choice.startsWith(" Tier Name: ") && choice.substring(12).equals(name)) return true;
			if (choice.startsWith(" Tier Type: ") && choice.substring(12).equals(type)) return true;
			if (choice.startsWith(" Participant: ") && choice.substring(14).equals(participant)) return true;
		}
		return false;
	}

	/** @return the tier domain text of the cell's layer */
	public String createTierConstraintPart(int layer, int cell) {
		return searchLayers[layer].getTierIdsInLayerDomain();
	}

	/**
	 * @return the SQL part that puts the cell's hit after the hit of the cell before it in its
	 *         layer, on that hit's tier; "" for the first cell, an empty cell before it or an unset
	 *         constraint
	 */
	public String createHorizontalConstraintPart(int layer, int cell, Statement statement) {
		if (cell == 0 || globalHitAnnId[layer][cell - 1] == -1) return "";
		String[] constraint = constraintOf(searchLayers[layer].getHorizontalConstraint(cell));
		if (constraint == null) return "";
		long position = globalHitPosition[layer][cell - 1];
		long end = globalHitEndTime[layer][cell - 1];
		String part = " AND ann_tier_id = " + globalHitTierId[layer][cell - 1];
		String kind = constraint[0];
		if (kind.equals("none")) return part + " AND ann_position > " + position;
		Long number = constraintNumber(constraint);
		if (number == null) return "";
		long n = number.longValue();
		if (kind.equals("an=")) return part + " AND ann_position = " + (position + n);
		if (kind.equals("an+")) return part + " AND ann_position > " + (position + n);
		if (kind.equals("an-")) return part + " AND ann_position > " + position + " AND ann_position < " + (position + n);
		if (kind.equals("ms=")) return part + " AND begin_time = " + (end + n);
		if (kind.equals("ms+")) return part + " AND begin_time > " + (end + n);
		if (kind.equals("ms-")) return part + " AND begin_time >= " + end + " AND begin_time < " + (end + n);
		return "";
	}

	/**
	 * @return the SQL part that relates the cell's hit in time to the hit of the same cell in the
	 *         layer above; "" for the first layer, an empty cell above, none or an unset constraint
	 */
	public String createVerticalConstraintPart(int layer, int cell, Statement statement) {
		if (layer == 0 || globalHitAnnId[layer - 1][cell] == -1) return "";
		String[] constraint = constraintOf(searchLayers[layer].getVerticalConstraint(cell));
		if (constraint == null) return "";
		long b = globalHitBeginTime[layer - 1][cell];
		long e = globalHitEndTime[layer - 1][cell];
		String kind = constraint[0];
		if (kind.equals("aligned")) return " AND begin_time = " + b + " AND end_time = " + e;
		if (kind.equals("overlap")) return " AND begin_time < " + e + " AND end_time > " + b;
		if (kind.equals("l overlap")) return " AND begin_time < " + b + " AND end_time > " + b + " AND end_time < " + e;
		if (kind.equals("r overlap")) return " AND begin_time > " + b + " AND begin_time < " + e + " AND end_time > " + e;
		if (kind.equals("surrounding")) return " AND begin_time <= " + b + " AND end_time >= " + e;
		if (kind.equals("within")) return " AND begin_time >= " + b + " AND end_time <= " + e;
		if (kind.equals("no overlap")) return " AND (end_time <= " + b + " OR begin_time >= " + e + ")";
		Long number = constraintNumber(constraint);
		if (number == null || kind.length() != 3 || "be".indexOf(kind.charAt(0)) < 0 || "be".indexOf(kind.charAt(1)) < 0) return "";
		String column = kind.charAt(0) == 'b' ? "begin_time" : "end_time";
		long value = (kind.charAt(1) == 'b' ? b : e) + number.longValue();
		switch (kind.charAt(2)) {
			case '=': return " AND " + column + " = " + value;
			case '+': return " AND " + column + " > " + value;
			case '-': return " AND " + column + " < " + value;
		}
		return "";
	}

	/** Copies the current multi-layer hit into slot index of the hit arrays, as hit number 1. */
	public void rememberHitData(int index) {
		for (int l = 0; l < nLayers; l++) {
			for (int c = 0; c < nPatternsPerLayer; c++) {
				int[] annIds = searchLayers[l].getHitAnnIdsForPattern(c);
				if (annIds == null) continue;
				annIds[index] = globalHitAnnId[l][c];
				searchLayers[l].getHitNumberForPattern(c)[index] = 1;
			}
			searchLayers[l].getHitFileIds()[index] = globalHitFileId[l][0];
		}
	}

	/** Sets the current multi-layer hit to none (-1), in the file with the given index. */
	public void clearHitData(int fileIndex) {
		for (int l = 0; l < nLayers; l++) {
			Arrays.fill(globalHitAnnId[l], -1);
			Arrays.fill(globalHitTierId[l], -1);
			Arrays.fill(globalHitBeginTime[l], -1);
			Arrays.fill(globalHitEndTime[l], -1);
			Arrays.fill(globalHitPosition[l], -1);
			Arrays.fill(globalHitFileId[l], fileIndex);
		}
	}

	/**
	 * Writes a multi-layer hit as one string: per layer LAYER_SPLITTER, per cell SAFE_SPLITTER and
	 * "[annotation]" NUMBER_SPLITTER position (1-based) NUMBER_SPLITTER begin NUMBER_SPLITTER end,
	 * or "[|]" for an empty cell; without numbers the bare annotation or nothing.
	 *
	 * @param con the connection to read from, or null for the statement's
	 * @param annIds the annotation ids [layer][cell], -1 for none
	 */
	public ComplexHitData constructComplexHitResultString(Connection con, Statement statement, int[][] annIds, boolean withNumbers)
			throws SQLException {
		if (con == null) con = statement.getConnection();
		PreparedStatement ps = con.prepareStatement("SELECT annotation, ann_position, begin_time, end_time FROM " +
				schemaName + ".annotations WHERE ann_id = ?");
		StringBuffer hitString = new StringBuffer();
		long begin = Long.MAX_VALUE;
		long end = Long.MIN_VALUE;
		for (int l = 0; l < annIds.length; l++) {
			hitString.append(LAYER_SPLITTER);
			for (int c = 0; c < annIds[l].length; c++) {
				hitString.append(SAFE_SPLITTER);
				ResultSet rs = null;
				if (annIds[l][c] != -1) {
					ps.setInt(1, annIds[l][c]);
					rs = ps.executeQuery();
					if (!rs.next()) rs = null;
				}
				if (rs == null) {
					if (withNumbers) hitString.append("[|]");
					continue;
				}
				long b = rs.getLong(3);
				long e = rs.getLong(4);
				if (withNumbers) {
					hitString.append('[').append(rs.getString(1)).append(']').append(NUMBER_SPLITTER)
							.append(rs.getInt(2) + 1).append(NUMBER_SPLITTER).append(b).append(NUMBER_SPLITTER).append(e);
				} else {
					hitString.append(rs.getString(1));
				}
				begin = Math.min(begin, b);
				end = Math.max(end, e);
			}
		}
		ps.close();
		ComplexHitData data = new ComplexHitData();
		data.hitString = hitString.toString();
		data.beginTime = begin == Long.MAX_VALUE ? 0 : begin;
		data.endTime = end == Long.MIN_VALUE ? 0 : end;
		return data;
	}

	/**
	 * This is a depth-first walk over the layer/pattern grid in row order. Each non-empty
	 * pattern's SQL is limited by the hits already chosen in earlier cells.
	 */
	protected void investigateComplexPattern(int previousLayer, int previousPattern, Connection con) {
		try {
			Statement nextHit = con.createStatement();
			int nextPattern = previousPattern;
			// Move to the next pattern in the layer, or to the first pattern of the next layer.
			while (previousLayer < nLayers) {
				if (nextPattern + 1 < nPatternsPerLayer) 
					nextPattern++;
				else {
					previousLayer++;
					nextPattern = 0;
				}
				// Past the last layer, the global arrays hold one full combination, which is
				// counted as one hit.
				if (previousLayer == nLayers) { // in order to display the hit...
					if (patternHasValidDuration(-1, -1, con)) {
						// check if the number of hits is not yet reached
						if (statistics.nHits < 5000) {
							rememberHitData(statistics.nHits);
						}
						// the display hit-data
						ComplexHitData data = constructComplexHitResultString(con, nextHit, globalHitAnnId, false);
						// The splitter markers are replaced by spaces only for statistics; the
						// stored hit data keeps them.
						String hitString = data.hitString.replaceAll("xxxSAFE_SPLITTERxxx", " ");
						int hitAnnId = globalHitAnnId[firstNonEmptyLayerIndex][firstNonEmptyPatternIndex];
						int hitFileId = globalHitFileId[firstNonEmptyLayerIndex][firstNonEmptyPatternIndex];
						// update statistics...
						updateFrequencyStatistics(hitString.replaceAll("xxxLAYER_SPLITTERxxx", "  #"), hitAnnId, hitFileId, firstNonEmptyLayerIndex, firstNonEmptyPatternIndex);
						// for paging and counting...
						statistics.nHits++;
						statistics.nAnnotationsWithHit++;
					}					
					return; // DO NOT CONTINUE - SHORT CIRCUIT
				} else {
					if (searchLayers[previousLayer].getPattern(nextPattern).length() > 0) {
						break; // skip empty patterns
					}
				}			
			}
			// normal - non-empty-pattern case:
			String pattern = searchLayers[previousLayer].getPattern(nextPattern);
			boolean isPatternNOTMode = searchLayers[previousLayer].getPatternNOTMode(nextPattern);
			Pattern compiledPattern = searchLayers[previousLayer].getRegExpPattern(nextPattern);
			String[] patternMode = searchLayers[previousLayer].getMode(nextPattern);
			// SEARCH SPECIFIC PATTERN ONLY...
			String selectPartSingle = "SELECT ann_id, ann_tier_id, annotation, ann_position, begin_time, end_time, aligned, ref_ann_id FROM " + schemaName + ".annotations WHERE ";
			String patternPartS = createQueryPatternPart(pattern, patternMode, compiledPattern, isPatternNOTMode);
			String horizontalPartS = createHorizontalConstraintPart(previousLayer, nextPattern, nextHit);
			String verticalPartS = createVerticalConstraintPart(previousLayer, nextPattern, nextHit);
			String tiersPartS = createTierConstraintPart(previousLayer, nextPattern);
			String durationPartS = createGlobalTimeConstraintPart();
			String completeQueryPart = selectPartSingle + patternPartS + horizontalPartS  + verticalPartS  + tiersPartS  + durationPartS;
			completeQueryPart = convertRegexpPatternsIfNeeded(completeQueryPart);
			ResultSet rs = nextHit.executeQuery(completeQueryPart);
			while (rs.next()) {
				// remember some hit stuff, and continue recursively for more layers or add the hit
				int hitAnnId = rs.getInt(1);
				int hitTierId = rs.getInt(2);
				globalHitAnnId[previousLayer][nextPattern] = hitAnnId;
				globalHitTierId[previousLayer][nextPattern] = hitTierId;
				globalHitBeginTime[previousLayer][nextPattern] = rs.getLong(5);
				globalHitEndTime[previousLayer][nextPattern] = rs.getLong(6);
				globalHitPosition[previousLayer][nextPattern] = rs.getInt(4);
				// do recursive...
				investigateComplexPattern(previousLayer, nextPattern, con);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
