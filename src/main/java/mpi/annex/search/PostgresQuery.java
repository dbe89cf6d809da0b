/*
 * Runs annotation searches against a PostgreSQL database whose "search" schema holds tiers and
 * annotations tables, using the layer, pattern and statistics state inherited from SearchQuery.
 * doQuery stops any running search, resets statistics, builds the layers from the pattern text and
 * starts a QueryExecutor thread. That executor fills the tier domain lists, runs one prepared
 * statement per tier and writes hit annotation ids into the layer arrays. getHits later reads
 * those stored ids back by hit number to build SearchHit objects with context, while the
 * isExecuting and keepExecuting flags coordinate the caller's thread with the executor.
 */
package mpi.annex.search;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Pattern;

import mpi.annex.util.AnnexUtil;

import org.apache.log4j.Logger;

public class PostgresQuery extends SearchQuery {

	static private Logger logger = Logger.getLogger("ANNEX.PostgresQuery");

	static {
		// Loading the driver class registers it with DriverManager so later getConnection calls on
		// a postgresql URL can find it; a failure is only logged and surfaces when a connection is
		// opened.
		try {
			Class.forName("org.postgresql.Driver");
		} catch (Exception e) {
			logger.debug(e.toString());
		}
	}
	
	/**
	 * Connection settings; every database method opens its own connection from these and closes it
	 * in its finally block.
	 */
	private String url;
	private String usr;
	private String pwd;
	
	/**
	 * Node ids chosen by the caller; constructTierDomain keeps a tier only if its node_id is among
	 * them.
	 */
	private ArrayList domainNodeIds;
	/**
	 * This list and the next two run in parallel: entry i gives one tier's id, its annotation
	 * count and its node id, filled in node_id order.
	 */
	private ArrayList domainTiers;
	private ArrayList domainTiersSize;
	private ArrayList domainTiersNodeId;
	
	/**
	 * The schema name is fixed to "search"; domainNodeIds stays null until doQuery sets it.
	 */
	public PostgresQuery(String url, String usr, String pwd) {
		this.url = url;
		this.usr = usr;
		this.pwd = pwd;
		this.schemaName = "search";
		domainTiers = new ArrayList();
		domainTiersSize = new ArrayList();
		domainTiersNodeId = new ArrayList();
	}
	
	/**
	 * Cancelling comes before the resets so an old executor stops writing statistics, and
	 * createLayers must come before the executor is built because its constructor reads the
	 * layers.
	 */
	public void doQuery(ArrayList domainNodeIds, String patterns) {
		this.domainNodeIds = domainNodeIds;
		cancelQuery(); // in case the previous query was aborted !
		statistics.reset();
		clearFrequencyStatistics();
		createLayers(patterns);
		keepExecuting = true;
		isExecuting = true;
		// The QueryExecutor constructor runs here on the caller's thread, so the tier domain query
		// and statement preparation finish before doQuery returns; only run() executes on the new
		// thread.
		new Thread(new QueryExecutor()).start();
	}
	
	/**
	 * Clears keepExecuting and polls every 100 ms until run() sets isExecuting false; run checks
	 * keepExecuting after each result row and each tier, so the wait lasts until the current row
	 * or tier query is done.
	 */
	public void cancelQuery() {
		if (isExecuting) {
			keepExecuting = false;
			try {
				while (isExecuting) Thread.sleep(100);
			} catch (Exception e) {}
		}
		// Setting the flag here also covers a wait that ended through an interrupted sleep.
		this.isExecuting = false;
	}

	// not used
	private String constructMainQueryPart() {
		return "";
	}
	
	private String constructDomainQueryPart() {
		String domainQueryPart = "";
		for (int layer = 0; layer < nLayers; layer++)
			for (int pattern = 0; pattern < nPatternsPerLayer; pattern++) {
				if (searchLayers[layer].getPattern(pattern).length() > 0) {
				}
			}
		return domainQueryPart;
	}

	/**
	 * Builds the SQL condition for one pattern: mode[0] is the search unit, mode[1] the case
	 * setting and mode[2] the match type, each compared with its leading space. Exact
	 * case-sensitive uses = on a literal; case-insensitive exact uses ILIKE with no % so it
	 * compares the whole value; substring wraps the text in %; regular expressions use ~ or ~* and
	 * their negations. Only non-negated substring and regex matches set
	 * patternNeedsFullStatistics, since one annotation may then hold several hits. A combination
	 * not listed yields "".
	 */
	@Override
	protected String createQueryPatternPart(String pattern, String[] mode, Pattern patternRegExp, boolean isPatternNOTMode) {
		String patternPart = "";
		String prefix = ""; // currently not used at all
		// Reset for every call so the flag always reflects the pattern just built.
		patternNeedsFullStatistics = false;

		if (mode[0].equals(" Annotation")) {
			if (mode[1].equals(" case sensitive")) {
				if (mode[2].equals(" exact match")) {
					if (isPatternNOTMode)
						patternPart = prefix + "annotation != E'" + escapeLiteral(pattern) + "'";
					else patternPart = prefix + "annotation = E'" + escapeLiteral(pattern) + "'";
				} else if (mode[2].equals(" substring match")) {
					if (isPatternNOTMode) 
						patternPart = prefix + "annotation NOT LIKE E'%" + escape(pattern) + "%' ESCAPE '±'"; 
					else {
						patternPart = prefix + "annotation LIKE E'%" + escape(pattern) + "%' ESCAPE '±'";
						patternNeedsFullStatistics = true;
					}												
				} else if (mode[2].equals(" regular expression")) {
					if (isPatternNOTMode)
						patternPart = prefix + "annotation !~ E'" + escapeRegExp(pattern) + "'";
					else {
						patternPart = prefix + "annotation ~ E'" + escapeRegExp(pattern) + "'";
						patternNeedsFullStatistics = true;
					}
				}
			} else { // case insensitive
				if (mode[2].equals(" exact match")) {
					if (isPatternNOTMode) 
						patternPart = prefix + "annotation NOT ILIKE E'" + escape(pattern) + "' ESCAPE '±'";
					else patternPart = prefix + "annotation ILIKE E'" + escape(pattern) + "' ESCAPE '±'";
				} else if (mode[2].equals(" substring match")) {
					if (isPatternNOTMode)
						patternPart = prefix + "annotation NOT ILIKE E'%" + escape(pattern) + "%' ESCAPE '±'";
					else {
						patternPart = prefix + "annotation ILIKE E'%" + escape(pattern) + "%' ESCAPE '±'";
						patternNeedsFullStatistics = true;
					}
				} else if (mode[2].equals(" regular expression")) {
					if (isPatternNOTMode)
						patternPart = prefix + "annotation !~* E'" + escapeRegExp(pattern) + "'";
					else {
						patternPart = prefix + "annotation ~* E'" + escapeRegExp(pattern) + "'";
						patternNeedsFullStatistics = true;
					}
				}
			}
		} else if (mode[0].equals(" N-gram over annotations") || mode[0].equals(" N-gram within annotation")) {
			// For n-gram modes SQL only prefilters annotations on the longest non-wildcard part;
			// run builds the actual n-grams with constructNGrams and checks them with
			// isNGramMatch.
			String hitPattern = getLongestNonWildcardPart(pattern);
			if (mode[2].equals(" regular expression")) {
				// Within one annotation the hit part is only a piece of the n-gram, so anchors on
				// it would wrongly tie it to the annotation's start or end.
				if (mode[0].equals(" N-gram within annotation")) {
					// remove ^ and $ if at the beginning or end
					if (hitPattern.startsWith("^"))
						hitPattern = hitPattern.substring(1);
					if (hitPattern.endsWith("$"))
						hitPattern = hitPattern.substring(0, hitPattern.length()-1);
				}
				if (mode[1].equals(" case sensitive")) {
					if (isPatternNOTMode)
						patternPart = prefix + "annotation !~ E'" + escapeRegExp(hitPattern) + "'";
					else {
						patternPart = prefix + "annotation ~ E'" + escapeRegExp(hitPattern) + "'";
						patternNeedsFullStatistics = true;
					}
				} else {
					if (isPatternNOTMode)
						patternPart = prefix + "annotation !~* E'" + escapeRegExp(hitPattern) + "'";
					else {
						patternPart = prefix + "annotation ~* E'" + escapeRegExp(hitPattern) + "'";
						patternNeedsFullStatistics = true;
					}
				}
			} else { // EXACT MATCH or SUBSTRING
				// Exact and substring both become substring tests here because the SQL only
				// narrows candidates for the later n-gram check.
				if (mode[1].equals(" case sensitive")) {
					if (isPatternNOTMode)
						patternPart = prefix + "annotation NOT LIKE E'%" + escape(hitPattern) + "%' ESCAPE '±'";
					else {
						patternPart = prefix + "annotation LIKE E'%" + escape(hitPattern) + "%' ESCAPE '±'";
						patternNeedsFullStatistics = true;
					}
				} else {
					if (isPatternNOTMode) 
						patternPart = prefix + "annotation NOT ILIKE E'%" + escape(hitPattern) + "%' ESCAPE '±'";
					else {
						patternPart = prefix + "annotation ILIKE E'%" + escape(hitPattern) + "%' ESCAPE '±'";
						patternNeedsFullStatistics = true;
					}
				}
			}
		}
		return patternPart;
	}
	
	/**
	 * Builds the tier domain from tier constraint strings whose prefixes " Tier Name: " and " Tier
	 * Type: " are 12 characters and " Participant: " 14. Example: [" Tier Name: words", "
	 * Participant: A"] gives " tier_name = E'words' OR participant = E'A' OR", the last two
	 * characters are cut and the result becomes " WHERE (  tier_name = E'words' OR participant =
	 * E'A' )". A list containing " All Tiers " or no recognised entry adds no WHERE clause.
	 */
	private void constructTierDomain(ArrayList nodeIds, ArrayList tierselect) {
		Connection con = null;
		try {
			con = DriverManager.getConnection(url, usr, pwd);
			Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			ResultSet rs;
			// Cleared before querying so a failure leaves no tiers from a previous domain.
			domainTiers.clear();
			domainTiersSize.clear();
			domainTiersNodeId.clear();
			
			// Node filtering happens in Java; the HashSet gives a constant-time check for every
			// returned row.
			HashSet nodeIdHash = new HashSet(nodeIds);
			String conditions = "";
			if (!tierselect.contains(" All Tiers ")) {
				for (int i=0; i<tierselect.size(); i++) {
					String s = (String)tierselect.get(i);
					if (s.startsWith(" Tier Name: ")) conditions += " tier_name = E'" + escapeLiteral(s.substring(12)) + "' OR";
					else if (s.startsWith(" Tier Type: ")) conditions += " tier_type = E'" + escapeLiteral(s.substring(12)) + "' OR";
					else if (s.startsWith(" Participant: ")) conditions += " participant = E'" + escapeLiteral(s.substring(14)) + "' OR";
				}
				if (conditions.length() > 0) {
					// drop the trailing "OR"
					conditions = conditions.substring(0, conditions.length()-2);
					conditions = " WHERE ( " + conditions + ")";
				}
			}
			// ORDER BY node_id keeps each node's tiers together, which run relies on to reset the
			// complex-query tier domain only when the node changes.
			rs = stmt.executeQuery("SELECT node_id, tier_id, n_annotations FROM search.tiers " + conditions + " ORDER BY node_id");
			while (rs.next()) {
				String nodeId = rs.getString(1);
				if (nodeIdHash.contains(nodeId)) {
					domainTiers.add(new Integer(rs.getInt(2)));
					domainTiersSize.add(new Integer(rs.getInt(3)));
					domainTiersNodeId.add(nodeId);
				}
			}
			logger.debug("#tiers in domain: " + domainTiers.size());
			rs.close();
		} catch (Exception e) {
			logger.debug("setDomain", e);
		} finally {
			try {
				con.close();
			} catch (Exception e) {
				logger.debug("setDomain, close connection", e);
			}
		}
	}

	/**
	 * Two lookups, annotation to its times and tier, then tier to its name and node, giving
	 * [nodeId, tierName, beginTime, endTime]. All adds happen after both reads, so a missing row
	 * or any other exception returns an empty list.
	 */
	public ArrayList getViewerParametersFor(int selectedHitAnnId, int selectedInd) {
		ArrayList data = new ArrayList();
		Connection con = null;
		try {
			con = DriverManager.getConnection(url, usr, pwd);
			Statement stmt = con.createStatement();
			ResultSet rs;
			rs = stmt.executeQuery("SELECT begin_time, end_time, ann_tier_id FROM " + schemaName + ".annotations WHERE ann_id = " + selectedHitAnnId);
			rs.next();
			Long beginTime = new Long(rs.getLong(1));
			Long endTime = new Long(rs.getLong(2));
			int tierId = rs.getInt(3);
			rs = stmt.executeQuery("SELECT tier_name, node_id FROM " + schemaName + ".tiers WHERE tier_id = " + tierId);
			rs.next();
			String tierName;
			tierName = rs.getString(1);
			data.add(rs.getString(2)); // file or transcription
			data.add(tierName);
			data.add(beginTime);
			data.add(endTime);
		} catch (Exception e) {
		} finally {	 
			try {
				con.close();
			} catch (Exception e) {}
		}
		return data;
	}

	/**
	 * Builds SearchHit objects for hit numbers fromIndex up to toIndex minus one, reading the
	 * annotation ids the executor stored for the first non-empty pattern. Simple queries take text
	 * and times from that annotation; complex queries combine the ids of every layer at the same
	 * hit number. An exception ends the loop and the hits built so far are returned.
	 */
	public ArrayList getHits(int fromIndex, int toIndex, int sizeOfContext) {
		ArrayList hitsFound = new ArrayList();
		Connection con = null;
		try {
			con = DriverManager.getConnection(url, usr, pwd);
			Statement allHits = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			ArrayList tmpBeginTimes = new ArrayList();
			// Filled per hit with each layer's annotation id, or -1 where that pattern stores no
			// hits.
			int[][] hitAnnId = new int[nLayers][nPatternsPerLayer];

			int[] hitAnnIdsPatternX = searchLayers[firstNonEmptyLayerIndex].getHitAnnIdsForPattern(firstNonEmptyPatternIndex);
			int[] hitNumbersPatternX = searchLayers[firstNonEmptyLayerIndex].getHitNumberForPattern(firstNonEmptyPatternIndex);
			// The cap of MAX_HITS matches the number of hits stored by the executor. toIndex is
			// exclusive.
			for (int hitNr = fromIndex; hitNr < toIndex && hitNr < statistics.nHits && hitNr < MAX_HITS; hitNr++) {
				ResultSet oneHit;
				SearchHit h = new SearchHit();
				int firstPatternHitAnnId = hitAnnIdsPatternX[hitNr];
				oneHit = allHits.executeQuery("SELECT ann_position, annotation, begin_time, end_time, ann_tier_id, aligned FROM " + schemaName + ".annotations WHERE ann_id = " + firstPatternHitAnnId);
				oneHit.next();
				h.positionInTier = oneHit.getInt(1);
				if (isSimpleQuery) {
					h.annotation = oneHit.getString(2);
					h.beginTime = oneHit.getLong(3); //begin_time
					h.endTime = oneHit.getLong(4); //end_time
				} else {
					// set the other annIDs as well (only needed for complex query)
					for (int layer = 0; layer < nLayers; layer++)
						for (int pattern = 0; pattern < nPatternsPerLayer; pattern++) {
							int[] hitAnnIds = searchLayers[layer].getHitAnnIdsForPattern(pattern);
							if (hitAnnIds != null) hitAnnId[layer][pattern] = hitAnnIds[hitNr];
							else hitAnnId[layer][pattern] = -1; // pattern is "" for this layer
						}
					// The complex result supplies the combined text and the overall time span,
					// replacing the single annotation's values.
					ComplexHitData data = constructComplexHitResultString(null, con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY), hitAnnId, true);
					h.annotation = data.hitString;
					h.beginTime = data.beginTime;
					h.endTime = data.endTime;
				}
				int hitTierId = oneHit.getInt(5); // tier_id
				h.aligned = oneHit.getBoolean(6); // aligned
				oneHit = allHits.executeQuery("SELECT node_id, tier_name, tier_type, participant, n_annotations FROM " + schemaName + ".tiers WHERE tier_id = " + hitTierId);
				oneHit.next();
				h.transcriptionNodeId = oneHit.getString(1);
				h.transcriptionName = AnnexUtil.getNamePathFor(h.transcriptionNodeId);
				h.tierName = oneHit.getString(2);
				if (isSimpleQuery) h.tierType = oneHit.getString(3);
				else h.tierType = "xxxCOMPLEX_QUERY_INDICATORxxx";
				h.participant = oneHit.getString(4);
				h.hitNumberInAnnotation = hitNumbersPatternX[hitNr];
				String pattern = searchLayers[firstNonEmptyLayerIndex].getPattern(firstNonEmptyPatternIndex);
				boolean isPatternNOTMode = searchLayers[firstNonEmptyLayerIndex].getPatternNOTMode(firstNonEmptyPatternIndex);
				Pattern compiledPattern = searchLayers[firstNonEmptyLayerIndex].getRegExpPattern(firstNonEmptyPatternIndex);
				String[] queryModes = searchLayers[firstNonEmptyLayerIndex].getMode(firstNonEmptyPatternIndex);
				// Position and length are recomputed from the annotation text and the stored hit
				// number, using the same pattern and modes as the executor.
				h.hitPositionInAnnotation = getHitPosition(h.annotation, h.hitNumberInAnnotation, queryModes, pattern, compiledPattern, isPatternNOTMode);
				h.hitLength = getHitLength(h.annotation, h.hitNumberInAnnotation, queryModes, pattern, compiledPattern, isPatternNOTMode);

				// N-gram over annotations: the query fetches sizeOfContext + nGramSizeLeftFromHit
				// earlier annotations, nearest first, and the first nGramSizeLeftFromHit join the
				// n-gram while the rest stay as left context. The n-gram sizes are the values left
				// by the executor's run. Example: context 2, left size 1, hit at position 5:
				// positions 4, 3, 2 arrive in that order, 4 is prepended and beginTime moves to
				// its start, and 3 and 2 remain context.
				if (queryModes[0].equals(" N-gram over annotations")) {
					// construct an n-gram string: connect annotation (hit) with the strings to the left/right
					int nGramLeftSize = sizeOfContext + nGramSizeLeftFromHit;
					oneHit = allHits.executeQuery("SELECT annotation, ann_position, begin_time FROM " + schemaName + ".annotations WHERE ann_tier_id = " + hitTierId + " AND ann_position < " + h.positionInTier + " AND ann_position >= " + (h.positionInTier - nGramLeftSize) + " ORDER BY ann_position DESC");
					tmpBeginTimes.clear();
					while(oneHit.next()) {
						h.leftContext.add(oneHit.getString(1));
						tmpBeginTimes.add(new Long(oneHit.getLong(3)));
					}
					// Near the start of a tier fewer rows come back, and the n-gram simply stays
					// shorter.
					for (int nextLeft = 0; nextLeft < nGramSizeLeftFromHit; nextLeft++) {
						if (h.leftContext.size() > 0) {
							String closeNgram = (String)h.leftContext.get(0);
							h.annotation = closeNgram + " " + h.annotation;
							h.beginTime = ((Long)tmpBeginTimes.get(0)).longValue();
							h.leftContext.remove(0);
							tmpBeginTimes.remove(0);
						}
					}
					// The right side mirrors the left: the first nGramSizeRightFromHit following
					// annotations extend the n-gram and endTime, the rest become right context.
					int nGramRightSize = sizeOfContext + nGramSizeRightFromHit;
					oneHit = allHits.executeQuery("SELECT annotation, ann_position, end_time FROM " + schemaName + ".annotations WHERE ann_tier_id = " + hitTierId + " AND ann_position > " + h.positionInTier + " AND ann_position <= " + (h.positionInTier + nGramRightSize) + " ORDER BY ann_position");
					int nextCount = 0;
					while(oneHit.next()) {
						if (nextCount < nGramSizeRightFromHit) {
							h.annotation += " " + oneHit.getString(1);
							h.endTime = oneHit.getLong(3);
						} else {
							h.rightContext.add(oneHit.getString(1));
						}
						nextCount++;
					}
					// The whole joined string counts as the hit, so highlighting covers it from
					// its first character.
					h.hitPositionInAnnotation = 0;
					h.hitLength = h.annotation.length();
					h.positionInTier -= nGramSizeLeftFromHit; // show start of the n-gram, not the start of the n-gram from the hit (= now h.position back to normal)
					h.positionInTier += 1; // results should start counting from 1	
				} else {
					// LEFT CONTEXT:
					oneHit = allHits.executeQuery("SELECT annotation, ann_position FROM " + schemaName + ".annotations WHERE ann_tier_id = " + hitTierId + " AND ann_position < " + h.positionInTier + " AND ann_position >= " + (h.positionInTier - sizeOfContext) + " ORDER BY ann_position DESC");
					while(oneHit.next()) {
						h.leftContext.add(oneHit.getString(1));
					}		
					// RIGHT CONTEXT:
					oneHit = allHits.executeQuery("SELECT annotation, ann_position FROM " + schemaName + ".annotations WHERE ann_tier_id = " + hitTierId + " AND ann_position > " + h.positionInTier + " AND ann_position <= " + (h.positionInTier + sizeOfContext) + " ORDER BY ann_position");
					while(oneHit.next()) {
						h.rightContext.add(oneHit.getString(1));
					}	 	
					h.positionInTier += 1; // results should start counting from 1	
				}
				hitsFound.add(h);
			}
		} catch (Exception e) {
			logger.debug(e.toString());
		} finally {
			try {
				con.close();
			} catch (Exception e) {}
		}		
		return hitsFound;
	}
	
	/**
	 * Escapes text for a LIKE or ILIKE pattern inside an E'' string with ± as the LIKE escape
	 * character. ± is doubled before %, _ and " get a ± prefix, so the added escapes are not
	 * doubled themselves; backslashes are doubled for the E'' syntax and quotes doubled to stay
	 * inside the literal. Example: "50%_a" becomes "50±%±_a".
	 */
	private String escape(String s) {
		return s.replaceAll("\\\\", "\\\\\\\\").replaceAll("±", "±±").replaceAll("%", "±%").replaceAll("'", "''").replaceAll("\"", "±\"").replaceAll("_", "±_");
	}
	
	/**
	 * For = comparisons only the string syntax matters: backslashes and quotes are doubled, so
	 * "it's" becomes "it''s" and wildcards stay literal.
	 */
	private String escapeLiteral(String s) {
		return s.replace("\\", "\\\\").replace("'", "''");
	}
	
	/**
	 * Regex metacharacters pass through unchanged so the pattern still works as a regular
	 * expression; doubling backslashes lets E'' hand a single backslash to the regex engine, so \d
	 * reaches it as \d.
	 */
	private String escapeRegExp(String s) {
		s = s.replaceAll("\\\\", "\\\\\\\\").replace("'", "''");
		return s;
	}
	
	@Override
	protected String convertRegexpPatternsIfNeeded(String sqlString) {
		return convertRegexpPatternsForPostgres(sqlString);
	}
	
	// PostgreSQL uses \y and \Y instead of \b and \B for word boundaries
	private String convertRegexpPatternsForPostgres(String sqlString) {
		// After escaping, a \b from the user pattern appears in the SQL text as two backslashes
		// and b, hence the checks at i-1 and i-2. Each replacement keeps the string length, so the
		// index stays valid; for example \\bcat becomes \\ycat.
		for (int i=2; i<sqlString.length(); i++) {
			if (sqlString.charAt(i) == 'b' && sqlString.charAt(i-1) == '\\' && sqlString.charAt(i-2) == '\\') {
				sqlString = sqlString.substring(0, i) + "y" + sqlString.substring(i+1);
			} 
			if (sqlString.charAt(i) == 'B' && sqlString.charAt(i-1) == '\\' && sqlString.charAt(i-2) == '\\') {
				sqlString = sqlString.substring(0, i) + "Y" + sqlString.substring(i+1);
			}
		}
		return sqlString;
	}
	
	/**
	 * Closes and forgets each layer's prepared statement; the first exception ends the loop and is
	 * printed.
	 */
	protected void clearPreparedStatements() {
		try {
			for (int layer = 0; layer < nLayers; layer++)
				for (int pattern = 0; pattern < nPatternsPerLayer; pattern++) {
					preparedStatements[layer][pattern].close();
					preparedStatements[layer][pattern] = null;
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Holds one connection and one prepared statement for a whole search; the constructor prepares
	 * everything for the first non-empty pattern, and run walks the domain tiers binding each tier
	 * id in turn.
	 */
	private class QueryExecutor implements Runnable {
		private Connection con;
		private String pattern;
		private boolean isPatternNOTMode;
		private Pattern compiledPattern;
		private String[] queryModes;
		private Statement statement;
		private PreparedStatement getHitsInTier;
		private ResultSet rs;
		private int fileIndex;
		private String previousNodeId;
		
		public QueryExecutor() {
			try {
				con = DriverManager.getConnection(url, usr, pwd);
				statement = con.createStatement();
				previousNodeId = "";
				// A negative index means every pattern is empty, so pattern stays null and run
				// finishes at once with progress 1.
				if (firstNonEmptyPatternIndex >= 0) {
					pattern = searchLayers[firstNonEmptyLayerIndex].getPattern(firstNonEmptyPatternIndex);
					isPatternNOTMode = searchLayers[firstNonEmptyLayerIndex].getPatternNOTMode(firstNonEmptyPatternIndex);
					compiledPattern = searchLayers[firstNonEmptyLayerIndex].getRegExpPattern(firstNonEmptyPatternIndex);
					queryModes = searchLayers[firstNonEmptyLayerIndex].getMode(firstNonEmptyPatternIndex);
				}
				// query only filled in tiers:
				constructTierDomain(domainNodeIds, searchLayers[firstNonEmptyLayerIndex].getTierConstraints());
                // The only parameter is the tier id, bound per tier in run; the pattern and the
                // global time constraint are fixed for the whole search.
                String selectPartSingle = "SELECT ann_id, annotation, begin_time, end_time, ann_position FROM " + schemaName + ".annotations WHERE ann_tier_id = ? AND ";
                String patternPartS = createQueryPatternPart(pattern, queryModes, compiledPattern, isPatternNOTMode);
                String durationPartS = createGlobalTimeConstraintPart();
                String completeQueryPart = selectPartSingle + patternPartS + durationPartS;
                // Conversion runs on the assembled text because escaping has already doubled the
                // backslashes it looks for.
                completeQueryPart = convertRegexpPatternsForPostgres(completeQueryPart);
                logger.debug("query: " + completeQueryPart);
                getHitsInTier = con.prepareStatement(completeQueryPart, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			} catch (Exception e) {
				logger.debug("constructor query executor", e);
				try {con.close();} catch (Exception e2) {logger.debug("closing connection", e2);}
			}
		}
		
		public void run() {
			// Nothing to search: report completion and release any waiting cancelQuery.
			if (pattern == null) {
				statistics.progress = 1.0f;
				isExecuting = false;
				return;
			}
			try {
				for (int i = 0; i < domainTiers.size(); i++) {
					int tierId = ((Integer)domainTiers.get(i)).intValue();
					currentNodeId = (String)domainTiersNodeId.get(i);
					// Complex queries restrict the other layers to the current node's tiers,
					// redone only when the node changes, which works because the domain is ordered
					// by node_id.
					if (!isSimpleQuery && !currentNodeId.equals(previousNodeId)) {
						previousNodeId = currentNodeId;
						setTierDomainForLayers(true, statement);
					}
					getHitsInTier.setInt(1, tierId);
					rs = getHitsInTier.executeQuery();
					while (rs.next()) {
						int hitAnnId = rs.getInt(1);
						String hitAnnotation = rs.getString(2);
						if (isSimpleQuery) {
							if (queryModes[0].equals(" Annotation")) {
								long beginTime = rs.getLong(3);
								long endTime = rs.getLong(4);
								// Annotations whose times fail the duration check are skipped
								// before any statistics are counted.
								if (!patternHasValidDuration(beginTime, endTime, con)) { 
									continue;
								}
								// update the frequency statistics here
								updateFrequencyStatistics(hitAnnotation, hitAnnId, fileIndex, firstNonEmptyLayerIndex, firstNonEmptyPatternIndex);
								statistics.nAnnotationsWithHit++;
								
								// One hit per annotation by default; only patterns that can match
								// several times in one annotation are counted in full.
								int nHitsSimplePattern = 1;
								if (patternNeedsFullStatistics) {
									nHitsSimplePattern = countHitsInAnnotation(hitAnnotation, queryModes, pattern, compiledPattern, isPatternNOTMode);
								}
								for (int n = 0; n < nHitsSimplePattern; n++) {
									if (statistics.nHits < MAX_HITS) { // remember the data of the first MAX_HITS hits
										// These arrays run in parallel and are indexed by the
										// global hit number. Only the first MAX_HITS hits are stored,
										// but nHits keeps counting.
										searchLayers[firstNonEmptyLayerIndex].getHitAnnIdsForPattern(firstNonEmptyPatternIndex)[statistics.nHits] = hitAnnId;
										searchLayers[firstNonEmptyLayerIndex].getHitNumberForPattern(firstNonEmptyPatternIndex)[statistics.nHits] = n+1;
										searchLayers[firstNonEmptyLayerIndex].getHitFileIds()[statistics.nHits] = fileIndex;
									}
									statistics.nHits++;
								}
							} else {
								// The hit part's position in the n-gram sets how many annotations
								// lie left of it, and the rest of the n-gram lies right; for a
								// 3-gram with the hit part at position 1, left is 1 and right is 3
								// - 1 - 1 = 1.
								if (queryModes[0].equals(" N-gram over annotations")) {
									nGramSizeLeftFromHit = getLongestNonWildcardPartPosition(pattern);
									nGramSizeRightFromHit = getNGramLength(pattern) - nGramSizeLeftFromHit - 1;
								}
								// constructNGrams returns the candidate n-grams for this
								// annotation, or null when there are none.
								String[] nGrams = constructNGrams(hitAnnId, statement, schemaName, pattern, queryModes);
								if (nGrams != null) {
									int updatedFrequencyHashtables = 0;
									boolean firstNGramFoundForAnnotation = true;
									int nHitsInAnnotation = 1;
									for (int n = 0; n < nGrams.length; n++) {
										String nGram = nGrams[n];
										if (isNGramMatch(nGram, pattern, queryModes)) {
											// Frequency statistics are updated once per
											// annotation, from its first matching n-gram, with the
											// splitter marker turned back into a space.
											if (updatedFrequencyHashtables == 0) {
												// update the frequency hashtables here: - ONCE PER ANNOTATION...
												nGram = nGram.replace("xxxSAFE_SPLITTERxxx", " ");
												updateFrequencyStatistics(nGram, hitAnnId, fileIndex, firstNonEmptyLayerIndex, firstNonEmptyPatternIndex);
												updatedFrequencyHashtables = 1;
											}
											// Over annotations each matching n-gram counts as an
											// annotation with a hit; within an annotation only the
											// first match does.
											if (queryModes[0].equals(" N-gram over annotations") || firstNGramFoundForAnnotation) {
												statistics.nAnnotationsWithHit++;
												firstNGramFoundForAnnotation = false;
											} 
											// remember hits for paging
											if (statistics.nHits < MAX_HITS) {
												searchLayers[firstNonEmptyLayerIndex].getHitAnnIdsForPattern(firstNonEmptyPatternIndex)[statistics.nHits] = hitAnnId;
												// Matches within one annotation are numbered 1, 2,
												// ..., which getHits reads back as
												// hitNumberInAnnotation.
												searchLayers[firstNonEmptyLayerIndex].getHitNumberForPattern(firstNonEmptyPatternIndex)[statistics.nHits] = nHitsInAnnotation++;
												searchLayers[firstNonEmptyLayerIndex].getHitFileIds()[statistics.nHits] = fileIndex;
											}
											statistics.nHits++;
										}
									}
								}
							}
						} else {
							// Complex query: this first-pattern hit seeds the global hit arrays,
							// and investigateComplexPattern then checks the remaining layers and
							// patterns against it.
							clearHitData(fileIndex);
							globalHitAnnId[firstNonEmptyLayerIndex][firstNonEmptyPatternIndex] = hitAnnId;
							globalHitTierId[firstNonEmptyLayerIndex][firstNonEmptyPatternIndex] = tierId;
							globalHitBeginTime[firstNonEmptyLayerIndex][firstNonEmptyPatternIndex] = rs.getLong(3);
							globalHitEndTime[firstNonEmptyLayerIndex][firstNonEmptyPatternIndex] = rs.getLong(4);
							globalHitPosition[firstNonEmptyLayerIndex][firstNonEmptyPatternIndex] = rs.getInt(5);
							// RECURSIVE FOR COMPLEX QUERY: for each next hit
							investigateComplexPattern(firstNonEmptyLayerIndex, firstNonEmptyPatternIndex, con);
						}
						// stop the query when it has been cancelled
						if (!keepExecuting) {
							break;
						}
					}
					if (!keepExecuting) {
						break;
					}
					// A tier's annotations are added to the searched count only after the whole
					// tier is done. Progress is i over the tier count, so with 4 tiers it reads 0,
					// 0.25 and 0.5 after the first three and 1.0 after the last.
					statistics.nAnnotationsSearched += ((Integer)domainTiersSize.get(i)).intValue();
					if (i == domainTiers.size()-1) statistics.progress = 1.0f;
					else statistics.progress = (float) i/domainTiers.size();
					if (!keepExecuting) {
						break;
					}
				}
			} catch (Exception e) {
				logger.debug("exception during query execution", e);
			} finally {
				try {
					con.close();
					getHitsInTier.close();
				} catch (Exception e2) {logger.debug("exception during finally part of query execution", e2);}
			}
			// Cleared last, even after an exception, so a cancelQuery polling this flag can
			// return.
			isExecuting = false;
		}
	}


}
