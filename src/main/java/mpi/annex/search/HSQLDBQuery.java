/*
 * Searches a domain of transcription files by loading one file at a time into in-memory HSQLDB
 * tables and running SQL against them. Two connections each get their own copy of the tier and
 * annotation tables: the search thread fills and queries one, and getHits and
 * getViewerParametersFor re-load files into the other to rebuild hit details. setDomain starts a
 * background run that collects tier names, tier types and participants and drops unparsable files,
 * and it must be called before doQuery. doQuery starts a QueryExecutor that records, for each hit,
 * the annotation id, its 1-based hit number and the file index in the layer arrays. getHits later
 * resolves those ids after re-ingesting the same file, which numbers annotations the same way as
 * long as the file parses to the same tiers in the same order.
 */
package mpi.annex.search;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mpi.annex.data.AnnexAnnotation;
import mpi.annex.data.AnnexTier;
import mpi.annex.data.AnnexTranscription;

/**
 * Search engine for ANNEX. Stores annotations in an HSQLDB database and uses SQL to query them.
 */
public class HSQLDBQuery extends SearchQuery implements Runnable 
{
  /**
   * Connection and statement used only by the search thread to ingest each file and run the
   * pattern query.
   */
  private Connection queryCon;
  private Statement queryStatement;
  /**
   * Separate connection for building hit details, so reading results never overwrites the tables
   * the search thread is querying.
   */
  private Connection hitCon;
  private Statement hitStatement;
  private String queryId;
  /**
   * Set by setDomain(HSQLDBQuery) and read by run, which copies that query's domain data and then
   * clears this field.
   */
  private HSQLDBQuery cloneQuery;  
  /**
   * Files of the domain; a file's index in this list is the file id stored with every hit.
   */
  private ArrayList eafFiles;  
  private ArrayList problemFiles;
  private ArrayList tierNames;
  private ArrayList tierTypes;
  private ArrayList participants;
  /**
   * Runs from 0 to 1; run sets exactly 1 only after the tier lists are built and invalid files are
   * removed.
   */
  private float domainInitializationProgress;
  /**
   * Holds one compiled pattern per thread for the static match function, which an SQL query can
   * call only with its own arguments.
   */
  private static ThreadLocal<Pattern> staticRegExpPattern = new ThreadLocal<Pattern>();
    
  static {
    // Loads the HSQLDB JDBC driver so DriverManager can open the jdbc:hsqldb URLs below; a failure
    // is only printed, and the later getConnection calls would then fail too.
    try {
      Class.forName("org.hsqldb.jdbcDriver"); 
    } catch (Exception e) {
        e.printStackTrace();
    }
  }
  
  /** A structure to collect everything we know about a domain. */
  private class DomainStats {
   public int nFiles;
   public int nExist;
   public int nPermissionDenied;
   public int nNotParsable;
   public int nDBProblems;
   public int nEmpty;
   public int nTiers;
   public long nAnnotations;
   public long annotationsSize;
  }  

  /**
   * Opens both in-memory databases and creates identical tables in each, under the schema name
   * "search" plus queryId. The database names are fixed, so separate instances are kept apart only
   * by that schema name; the queryId must differ between live instances, or CREATE SCHEMA fails
   * and the exception is only printed.
   */
  public HSQLDBQuery(String queryId)
  {    
    this.queryId = queryId;
      
    problemFiles = new ArrayList();
      
    // Setup HSQLDB
    try {
      queryCon = DriverManager.getConnection("jdbc:hsqldb:mem:doQuery", "sa", "");
      queryStatement = queryCon.createStatement();          
      hitCon = DriverManager.getConnection("jdbc:hsqldb:mem:getHits", "sa", "");
      hitStatement = hitCon.createStatement();
      
      // Create the schema and the tables
      schemaName = "search"+queryId;                  
      String sql1 = "CREATE SCHEMA "+schemaName+" AUTHORIZATION DBA";
      String sql2 = "CREATE TABLE "+schemaName+".tiers ("+
                     "tier_id INTEGER, "+
                     "tier_name VARCHAR, "+
                     "tier_type VARCHAR, "+
                     "default_locale VARCHAR, "+
                     "participant VARCHAR, "+
                     "n_annotations INTEGER, "+
                     "ref_tier_id INTEGER, "+
                     "transcription_type INTEGER, "+
                     "node_id VARCHAR)";
      String sql3 = "CREATE TABLE "+schemaName+".annotations ("+
                     "ann_id INTEGER, "+
                     "annotation VARCHAR, "+
                     "ann_position INTEGER, "+
                     "begin_time BIGINT, "+
                     "end_time BIGINT, "+
                     "ref_ann_id INTEGER, "+
                     "aligned BOOLEAN, "+
                     "ann_tier_id INTEGER)";
      queryStatement.executeUpdate(sql1); 
      queryStatement.executeUpdate(sql2);
      queryStatement.executeUpdate(sql3);
      // Begin and end time indexes serve the time constraints appended to the query and the
      // duration checks made per hit.
      queryStatement.executeUpdate("CREATE INDEX ann_begin_time_index ON "+
                                   schemaName+".annotations( begin_time )");              
      queryStatement.executeUpdate("CREATE INDEX ann_end_time_index ON "+
                                   schemaName+".annotations( end_time )");              
      hitStatement.executeUpdate(sql1); 
      hitStatement.executeUpdate(sql2);
      hitStatement.executeUpdate(sql3);
      hitStatement.executeUpdate("CREATE INDEX ann_begin_time_index ON "+
                                 schemaName+".annotations( begin_time )");              
      hitStatement.executeUpdate("CREATE INDEX ann_end_time_index ON "+
                                 schemaName+".annotations( end_time )");              
    } catch (Exception e) {
        e.printStackTrace();
    }
  }  

  /**
   * Does a search for the pattern defined by the query string and user options.
   *
   * @param queryString the query string as typed by the user
   */
  public void doQuery(String queryString)
  {
    // Stops any running executor first, so only one thread at a time writes the statistics and hit
    // arrays.
    cancelQuery();
    statistics.reset();
    clearFrequencyStatistics();
    // Reads eafFiles, so setDomain must already have been called; with an empty domain the
    // statistics stay reset and no thread starts.
    if (eafFiles.size() == 0) return;
          
    // The executor's constructor reads the layers and first non-empty indexes, so they must be
    // built here before it is created.
    createLayers(queryString);        
    // Both flags are set before the thread starts so that a cancelQuery issued right away sees the
    // query as running and waits for it.
    keepExecuting = true;
    isExecuting = true;
    new Thread(new QueryExecutor()).start();      
  }
  
  /**
   * A <code>Runnable</code> capable of running a query in a separate thread.
   */
  private class QueryExecutor implements Runnable
  {
    String pattern;
    boolean patternNOTMode;
    Pattern regExpPattern;
    String[] queryModes;
                      
    /**
     * Takes a snapshot of the first non-empty pattern and its options; when no pattern is
     * non-empty the fields stay null and run ends at once.
     */
    public QueryExecutor()
    {              
      if (firstNonEmptyPatternIndex >= 0)
      {
        pattern = searchLayers[firstNonEmptyLayerIndex].getPattern(firstNonEmptyPatternIndex);
        patternNOTMode = searchLayers[firstNonEmptyLayerIndex].getPatternNOTMode(firstNonEmptyPatternIndex);
        regExpPattern = searchLayers[firstNonEmptyLayerIndex].getRegExpPattern(firstNonEmptyPatternIndex);
        queryModes = searchLayers[firstNonEmptyLayerIndex].getMode(firstNonEmptyPatternIndex); 
      }      
    }
    
    public void run()
    {
      if (pattern == null) 
      {
        statistics.progress = 1;
        isExecuting = false;
        return;
      }
        
      // The pattern and global time parts are built once; only the tier restriction is appended
      // per file, because tier ids depend on the file.
      String initialSQL = "SELECT ann_id, annotation, begin_time, end_time, ann_position, ann_tier_id FROM "+
                          schemaName+".annotations WHERE ";
      String sqlString = initialSQL+
                         createQueryPatternPart(pattern, queryModes, regExpPattern, patternNOTMode);
      sqlString += createGlobalTimeConstraintPart();                      
        
      ResultSet rows;
      String annotation = null; 
      try {
        int tierId;
        // The loop index i is the file id stored with every hit. Files that no longer exist are
        // skipped, with only a progress update.
        for (int i=0; i<eafFiles.size(); i++) {
          File file = (File)eafFiles.get(i);
          if (!file.exists()) {
            if (!keepExecuting) break;
            statistics.progress = (float)i/eafFiles.size();
            continue;
          }
          AnnexTranscription transcription = new AnnexTranscription(file.getName(), 
                                                                    0,
                                                                    file);
          if (transcription.isValid()) { 
            currentNodeId = transcription.getNodeId();
            // ingest empties the tables and reloads them with this file alone, so each query sees
            // one transcription, and annotation ids restart at 0 for each file.
            DomainStats tsStats = ingest(transcription, queryCon);
            statistics.nAnnotationsSearched += tsStats.nAnnotations;
            
            // Moves progress to the middle of the current file's share, for example (1 + 0.5) / 4
            // = 0.375 for the second of four files; the last file gets no half step.
            if (i < eafFiles.size() - 1) {
              statistics.progress = (i + 0.5f) / eafFiles.size();
            }
            if (!isSimpleQuery) {
              // For complex queries the first pattern's compiled expression is put back into this
              // thread's slot, once per file, before this file's query can call match.
              staticRegExpPattern.set(regExpPattern);
            }

            // The tier domain depends on the transcription, so the layer tier domain
            // must be reset for every transcription.
            setTierDomainForLayers(false, queryStatement);
            String currentTiersSubPart = searchLayers[firstNonEmptyLayerIndex].getTierIdsInLayerDomain();
            String specificSQL = sqlString;
            // As long as at least one query layer domain is empty, no result
            // can be found in this transcription.
            if (!thereIsALayerWithAnEmptyTierDomain) {
              // The tier restriction is added only when it differs from
              // fullTranscriptionTierDomain; a domain that covers every tier needs no extra
              // condition.
              if (!currentTiersSubPart.equals(fullTranscriptionTierDomain)) {
                specificSQL += currentTiersSubPart;
              }  
              // Prints every per-file SQL string to standard output.
              System.out.println("query: "+specificSQL);  
              rows = queryStatement.executeQuery(specificSQL);
              while (rows.next()) {
                int annotationId = rows.getInt(1);
                annotation = rows.getString(2);
                tierId = rows.getInt(6);
                if (isSimpleQuery) { 
                  if (queryModes[0].equals(" Annotation")) {          
                    long beginTime = rows.getLong(3);
                    long endTime = rows.getLong(4);          
                    // check global time interval constraints for pattern 
                    if (!patternHasValidDuration(beginTime, endTime, queryCon)) continue;
                  
                    updateFrequencyStatistics(annotation, annotationId, i,
                                              firstNonEmptyLayerIndex, firstNonEmptyPatternIndex);
                    statistics.nAnnotationsWithHit++;
                    // A match counts as one hit unless createQueryPatternPart flagged the pattern,
                    // which happens only for non-negated substring and regular expression modes;
                    // countHitsInAnnotation then gives the number of hits in the text.
                    int pCount = 1;
                    if (patternNeedsFullStatistics)
                      pCount = countHitsInAnnotation(annotation, queryModes,
                                                     pattern, regExpPattern, patternNOTMode);
                    for (int c=0; c<pCount; c++) {
                      // At most MAX_HITS (5000) hits are stored in the hit arrays, but nHits keeps
                      // counting, so totals stay exact. With 6200 hits, nHits ends at 6200 and only
                      // entries 0 to 4999 can be returned by getHits.
                      if (statistics.nHits < MAX_HITS) {
                        searchLayers[firstNonEmptyLayerIndex].getHitAnnIdsForPattern(firstNonEmptyPatternIndex)[statistics.nHits] = annotationId;
                        // c + 1 is the 1-based occurrence number that getHits passes to
                        // getHitPosition and getHitLength to locate this hit inside the
                        // annotation.
                        searchLayers[firstNonEmptyLayerIndex].getHitNumberForPattern(firstNonEmptyPatternIndex)[statistics.nHits] = c+1;
                        searchLayers[firstNonEmptyLayerIndex].getHitFileIds()[statistics.nHits] = i;
                      }
                      statistics.nHits++;
                    }
                  }
                  else { // N-gram
                    if (queryModes[0].equals(" N-gram over annotations")) {
                      // The annotation we have is arbitrary: 'n-1' additional left-context
                      // annotations will be needed to find all n-grams.
                      nGramSizeLeftFromHit = getLongestNonWildcardPartPosition(pattern);
                      nGramSizeRightFromHit = getNGramLength(pattern)-nGramSizeLeftFromHit-1;
                    } 
                    String ngrams[] = constructNGrams(annotationId,
                                                      queryStatement,
                                                      schemaName,
                                                      pattern,
                                                      queryModes);
                    if (ngrams != null) {
                      // annotationCounted lets frequency statistics count an annotation once,
                      // however many of its n-grams match. foundHits numbers the matching n-grams
                      // 1, 2, 3 and so on within this annotation.
                      boolean annotationCounted = false;
                      boolean firstAnnotationCounted = true;
                      int foundHits = 1;
                      for (int j=0; j<ngrams.length; j++) {
                        String ngram = ngrams[j];
                      
                        if (isNGramMatch(ngram, pattern, queryModes)) {
                          if (!annotationCounted) {
                            // Parts of an n-gram are joined by a marker string, which is turned
                            // into spaces so frequency entries read as plain text.
                            String ngramForFrequency = ngram.replace("xxxSAFE_SPLITTERxxx", " ");
                            updateFrequencyStatistics(ngramForFrequency, annotationId, i,
                                                      firstNonEmptyLayerIndex, firstNonEmptyPatternIndex);
                            annotationCounted = true;
                          }
                          if (queryModes[0].equals(" N-gram over annotations") ||
                               firstAnnotationCounted) {
                            // In case of n-gram over annotations, annotations will always be unique.
                            // In case of n-gram within annotation, it is possible that more than one
                            // ngram will be iterated over.
                            statistics.nAnnotationsWithHit++;
                            firstAnnotationCounted = false;
                          }
                          if (statistics.nHits < MAX_HITS) {
                            searchLayers[firstNonEmptyLayerIndex].getHitAnnIdsForPattern(firstNonEmptyPatternIndex)[statistics.nHits] = annotationId;
                            searchLayers[firstNonEmptyLayerIndex].getHitNumberForPattern(firstNonEmptyPatternIndex)[statistics.nHits] = foundHits++;
                            searchLayers[firstNonEmptyLayerIndex].getHitFileIds()[statistics.nHits] = i;
                          }
                          statistics.nHits++;
                        }                    
                      }
                    }
                  }
                }
                else { // analyse complex pattern
                  // Complex patterns start from the first pattern's hit, stored in the global hit
                  // arrays, and investigateComplexPattern tests the other patterns against it; any
                  // earlier hit data for file i is cleared first.
                  currentTranscriptionTierDomain = "";                  
                  clearHitData(i);
                  globalHitAnnId[firstNonEmptyLayerIndex][firstNonEmptyPatternIndex] = annotationId;
                  globalHitTierId[firstNonEmptyLayerIndex][firstNonEmptyPatternIndex] = tierId;
                  globalHitBeginTime[firstNonEmptyLayerIndex][firstNonEmptyPatternIndex] = rows.getLong(3);
                  globalHitEndTime[firstNonEmptyLayerIndex][firstNonEmptyPatternIndex] = rows.getLong(4);
                  globalHitPosition[firstNonEmptyLayerIndex][firstNonEmptyPatternIndex] = rows.getInt(5);
                  investigateComplexPattern(firstNonEmptyLayerIndex,
                                            firstNonEmptyPatternIndex,
                                            queryCon);
                }
                // Cancellation is checked after every row. The three breaks leave the row loop,
                // the file's block and the file loop in turn, and progress is still set to 1
                // afterwards.
                if (!keepExecuting) break;
              }
              if (!keepExecuting) break;
            }
          }
          if (!keepExecuting) break;                        
          statistics.progress = (float)(i + 1)/eafFiles.size();
        }
        statistics.progress = 1f;
      }
      catch (Exception e) {
         e.printStackTrace();
      }

      // Also reached after an exception, so cancelQuery, which polls this flag, always stops
      // waiting once the thread ends.
      isExecuting = false;    
    }
  }
  
  /**
   * Stops the current search query immediately.
   */
  public void cancelQuery()
  {
    // Asks the executor to stop and then polls every 100 ms. The executor tests keepExecuting only
    // between rows and files, so the wait can last as long as one ingest or one row's processing.
    if (isExecuting) {
      keepExecuting = false;
      // Wait until query has ended for sure.
      try {
        while (isExecuting) Thread.sleep(100); // 0.1 seconds
      }
      catch (Exception e) {}
    }
    // Cleared in every case, so the flags are consistent when no executor has run.
    isExecuting = false;
  }

  /**
   * Creates a piece of SQL to add to the SELECT.
   *
   * @param pattern the <code>String</code> to search for
   * @param queryModes the options for the search pattern
   * @param regExpPattern precomputed pattern if regular expression mode
   * @param notMode indicator if the search pattern must be negated
   * @return the piece of SQL for this <code>pattern</code>
   */
  protected String createQueryPatternPart(String pattern,
                                          String[] queryModes,
                                          Pattern regExpPattern,
                                          boolean notMode)
  { 
    // Returns an SQL condition for the WHERE clause. Mode combinations not handled here leave it
    // empty. patternNeedsFullStatistics is reset on each call, and each branch sets it again where
    // hits per annotation must be counted.
    String query = "";
    patternNeedsFullStatistics = false;

    if (queryModes[0].equals(" Annotation")) { // single annotation
      if (queryModes[1].equals(" case sensitive")) {
        if (queryModes[2].equals(" exact match")) {
          // Single quotes are doubled to form an SQL string literal; for example the pattern it's
          // becomes annotation = 'it''s'.
          if (notMode) query = "annotation != '"+pattern.replace("'", "''")+"'";
          else query = "annotation = '"+pattern.replace("'", "''")+"'";
        }
        else if (queryModes[2].equals(" substring match")) {
          // escape protects LIKE's wildcards, so a pattern such as 50% is matched literally inside
          // the surrounding % wildcards.
          pattern = escape(pattern);
          if (notMode) query = "annotation NOT LIKE '%"+pattern+"%' ESCAPE '\u00B1'";
          else 
          {
            query = "annotation LIKE '%"+pattern+"%' ESCAPE '\u00B1'";
            patternNeedsFullStatistics = true;
          }
        }
        else if (queryModes[2].equals(" regular expression")) {          
          // HSQLDB can pass only the annotation and two booleans to match, so the compiled pattern
          // travels through this static field, one value per thread: HSQLDB calls match in the
          // executor thread that runs the query.
          staticRegExpPattern.set(regExpPattern);
          // The quoted, fully qualified Java method name lets HSQLDB call the static match method;
          // the two literals are its caseSensitive and negated arguments.
          if (notMode) query = "\"mpi.annex.search.HSQLDBQuery.match\"(annotation, true, true)";
          else 
          {          
            query = "\"mpi.annex.search.HSQLDBQuery.match\"(annotation, true, false)";
            patternNeedsFullStatistics = true;
          }
        }
      }
      else { // case is not sensitive
        if (queryModes[2].equals(" exact match")) {
          // Both sides are lowercased: LCASE on the column and toLowerCase on the pattern, so case
          // no longer matters for the comparison.
          if (notMode) query = "LCASE(annotation) != '"+pattern.toLowerCase().replace("'", "''")+"'";
          else query = "LCASE(annotation) = '"+pattern.toLowerCase().replace("'", "''")+"'";
        }
        else if (queryModes[2].equals(" substring match")) {          
          pattern = escape(pattern.toLowerCase());
          if (notMode) query = "LCASE(annotation) NOT LIKE '%"+pattern+"%' ESCAPE '\u00B1'";
          else 
          {
            query = "LCASE(annotation) LIKE '%"+pattern+"%' ESCAPE '\u00B1'";
            patternNeedsFullStatistics = true;
          }
        }
        else if (queryModes[2].equals(" regular expression")) {          
          staticRegExpPattern.set(regExpPattern);
          if (notMode) query = "\"mpi.annex.search.HSQLDBQuery.match\"(annotation, false, true)";
          else 
          {
            query = "\"mpi.annex.search.HSQLDBQuery.match\"(annotation, false, false)";
            patternNeedsFullStatistics = true;
          }
        }
      }
    } 
    else if (queryModes[0].equals(" N-gram over annotations") ||
             queryModes[0].equals(" N-gram within annotation")) { // n-gram    
      // Only the longest part of the n-gram pattern without wildcards goes into the SQL, as a
      // prefilter; the executor then checks whole n-grams with isNGramMatch.
      String nonWildcardPart = getLongestNonWildcardPart(pattern);
        
      if (queryModes[2].equals(" regular expression")) {
        if (queryModes[0].equals(" N-gram within annotation")) {
          // strip off the start-of-annotation and 
          // end-of-annotation tokens to search within annotations
          if (nonWildcardPart.startsWith("^")) {
            // For example, a non-wildcard part ^dog$ is reduced to dog before it is compiled.
            nonWildcardPart = nonWildcardPart.substring(1);
          }
          if (nonWildcardPart.endsWith("$")) {
            nonWildcardPart = nonWildcardPart.substring(0, nonWildcardPart.length()-1);
          }          
        }
        // Unlike the single-annotation case, the expression compiled here from the non-wildcard
        // part replaces the slot's content, with CASE_INSENSITIVE added when case does not matter.
        staticRegExpPattern.set(Pattern.compile(nonWildcardPart, queryModes[1].equals(" case sensitive") ? 0 : Pattern.CASE_INSENSITIVE));
        if (queryModes[1].equals(" case sensitive")) {
          if (notMode) query = "\"mpi.annex.search.HSQLDBQuery.match\"(annotation, true, true)";
          else 
          {
            query = "\"mpi.annex.search.HSQLDBQuery.match\"(annotation, true, false)";
            patternNeedsFullStatistics = true;
          }
        }
        else { // case is not sensitive
          if (notMode) query = "\"mpi.annex.search.HSQLDBQuery.match\"(annotation, false, true)";
          else 
          {
            query = "\"mpi.annex.search.HSQLDBQuery.match\"(annotation, false, false)";
            patternNeedsFullStatistics = true;
          }
        }          
      }
      else if (queryModes[1].equals(" case sensitive")) {
        nonWildcardPart = escape(nonWildcardPart);
        if (notMode) query = "annotation NOT LIKE '%"+nonWildcardPart+"%' ESCAPE '\u00B1'";
        else 
        {
          query = "annotation LIKE '%"+nonWildcardPart+"%' ESCAPE '\u00B1'";
          patternNeedsFullStatistics = true;
        }
      }
      else { // case is not sensitive
        nonWildcardPart = escape(nonWildcardPart.toLowerCase());
        if (notMode) query = "LCASE(annotation) NOT LIKE '%"+nonWildcardPart+"%' ESCAPE '\u00B1'";
        else 
        {
          query = "LCASE(annotation) LIKE '%"+nonWildcardPart+"%' ESCAPE '\u00B1'";
          patternNeedsFullStatistics = true;
        }
      }
    } 
    return query;
  }
  
  /**
   * Returns the SQL string unchanged; regular expressions are evaluated through
   * the pattern set for the SQL function.
   *
   * @param sqlString the SQL string
   * @return the unchanged <code>String</code>
   * @see #match(String text, boolean caseSensitive, boolean negated)
   */
  protected String convertRegexpPatternsIfNeeded(String sqlString)
  {
    // Regular expressions are already expressed as calls to match, so nothing needs converting.
    return sqlString; 
  }

  /**
   * A function to be used in an SQL query. Compares a piece of text with the
   * set regular expression pattern.
   *
   * @param text the <code>String</code> to compare the pattern to
   * @param caseSensitive a boolean indicating whether or not case matters
   * @param negated a boolean indicating whether or not the pattern must be negated
   * @return a boolean indicating whether or not pattern and text match
   * @see #staticRegExpPattern
   */
  public static boolean match(String text, boolean caseSensitive, boolean negated)
  {
    // Reads the pattern stored in the calling thread's slot, so a pattern must have been set in
    // that same thread beforehand.
    Matcher m;        
    if (caseSensitive) {
      m = staticRegExpPattern.get().matcher(text);       
    } else {
      // In case-insensitive mode the text is lowercased before matching.
      m = staticRegExpPattern.get().matcher(text.toLowerCase());        
    }
    if (negated) {        
      // find looks for the expression anywhere in the text, so the pattern og matches dog;
      // negation simply inverts that result.
      return !m.find();      
    }
    return m.find();
  }

  /**
   * Constructs hit annotation objects from the database. Should be called
   * every time a bulk of hit information must be retrieved.
   *
   * @param from the first relevant hit number
   * @param to one past the last relevant hit number
   * @param contextSize the number of annotations to include in left and right context
   * @return an <code>ArrayList</code> with the <code>SearchHit</code> objects
   */
  public ArrayList getHits(int from, int to, int contextSize)
  {
    // If an exception occurs, the hits built so far are returned and the rest are left out.
    ArrayList hits = new ArrayList();
    try {
      SearchHit hit;
      int hitAnnId;
      int hitTierId;
      int hitFileId;
      int hitNumber;
      int currentFileId = -1;
      int n;
      String sql, sql2;
      String pattern;
      Pattern regExpPattern;
      String[] modes;
      boolean patternNOTMode;
      ResultSet rs1, rs2;
      File file = null;
      ArrayList leftContextOffsets = new ArrayList();
      // For complex queries, this array holds each layer's and pattern's annotation id for hit n,
      // or -1 where a pattern has no hit array.
      int hitAnnIds[][] = new int[nLayers][nPatternsPerLayer];
      int patternHitAnnIds[] = searchLayers[firstNonEmptyLayerIndex].getHitAnnIdsForPattern(firstNonEmptyPatternIndex);
      int hitNrsForPattern[] = searchLayers[firstNonEmptyLayerIndex].getHitNumberForPattern(firstNonEmptyPatternIndex);
      int fileIds[] = searchLayers[firstNonEmptyLayerIndex].getHitFileIds();
          
      // from is inclusive and to exclusive; both are also capped by nHits and by the MAX_HITS
      // stored entries.
      for (n=from; n<to && n<statistics.nHits && n<MAX_HITS; n++) {
        hit = new SearchHit();
        hitAnnId = patternHitAnnIds[n];
        hitFileId = fileIds[n];
        if (hitFileId != currentFileId) {
          currentFileId = hitFileId;
          file = (File)eafFiles.get(currentFileId);
          // Reloading the file reproduces the ids assigned during the search, so the stored
          // annotation id selects the same row again.
          ingest(new AnnexTranscription(file.getName(),
                                        0,
                                        file), hitCon);
        }
        sql = "SELECT ann_position, annotation, begin_time, end_time, ann_tier_id, aligned FROM "+
              schemaName+".annotations WHERE ann_id = "+hitAnnId;
        rs1 = hitStatement.executeQuery(sql);
        // The row is assumed to exist, since the id came from the same file's ingestion.
        rs1.next();
        hit.positionInTier = rs1.getInt(1);
        if (isSimpleQuery) {
          hit.annotation = rs1.getString(2);
          hit.beginTime = rs1.getLong(3);
          hit.endTime = rs1.getLong(4);
        }
        else { // complex query
          for (int i=0; i<nLayers; i++) {
            for (int j=0; j<nPatternsPerLayer; j++) {
              int[] patternHits = searchLayers[i].getHitAnnIdsForPattern(j);
              if (patternHits!=null) {
                hitAnnIds[i][j] = patternHits[n];
              } else {   
                hitAnnIds[i][j] = -1;
              }             
            }
          }  
          // In a complex query the displayed text and times come from the combined result of all
          // patterns, not from the single annotation row.
          ComplexHitData compHitData = constructComplexHitResultString(null, hitStatement,
                                                                       hitAnnIds, true); 
          hit.annotation = compHitData.hitString;
          hit.beginTime = compHitData.beginTime;
          hit.endTime = compHitData.endTime;
        }          
        hitTierId = rs1.getInt(5);        
        hit.aligned = rs1.getBoolean(6);
        sql2 = "SELECT node_id, tier_name, tier_type, participant, n_annotations FROM "+
                schemaName+".tiers WHERE tier_id = "+hitTierId;
        rs2 = hitStatement.executeQuery(sql2);        
        rs2.next();
        hit.transcriptionNodeId = rs2.getString(1);
        hit.transcriptionName = file.getAbsolutePath();
        hit.tierName = rs2.getString(2);
        if (isSimpleQuery) hit.tierType = rs2.getString(3);
        else hit.tierType = "xxxCOMPLEX_QUERY_INDICATORxxx";
        hit.participant = rs2.getString(4);        
        hitNumber = hitNrsForPattern[n];
        hit.hitNumberInAnnotation = hitNumber;
        pattern = searchLayers[firstNonEmptyLayerIndex].getPattern(firstNonEmptyPatternIndex);
        patternNOTMode = searchLayers[firstNonEmptyLayerIndex].getPatternNOTMode(firstNonEmptyPatternIndex);
        regExpPattern = searchLayers[firstNonEmptyLayerIndex].getRegExpPattern(firstNonEmptyPatternIndex);
        modes = searchLayers[firstNonEmptyLayerIndex].getMode(firstNonEmptyPatternIndex);
        hit.hitPositionInAnnotation = getHitPosition(
                                          hit.annotation,
                                          hit.hitNumberInAnnotation,
                                          modes,
                                          pattern,
                                          regExpPattern,
                                          patternNOTMode);
        hit.hitLength = getHitLength(
                           hit.annotation,
                           hit.hitNumberInAnnotation,
                           modes,
                           pattern,
                           regExpPattern,
                           patternNOTMode);
        if (modes[0].equals(" N-gram over annotations")) {          
          // Fetches up to contextSize plus the left n-gram size annotations before the hit,
          // nearest first. For example, with contextSize 2, a left size of 1 and the hit at
          // position 5, positions 4, 3 and 2 are returned in that order.
          sql2 = "SELECT annotation, ann_position, begin_time FROM "+
                  schemaName+".annotations "+
                  "WHERE ann_tier_id = "+hitTierId+
                  "AND ann_position < "+hit.positionInTier+
                  "AND ann_position >= "+(hit.positionInTier-(contextSize+nGramSizeLeftFromHit))+
                  "ORDER BY ann_position DESC";
          rs1 = hitStatement.executeQuery(sql2);
          leftContextOffsets.clear();
          Long startOffset;
          while( rs1.next() ) {
            hit.leftContext.add(rs1.getString(1));
            startOffset = new Long(rs1.getLong(3));
            leftContextOffsets.add(startOffset);
          }
          String nextLeftAnn;
          // The nearest left annotations complete the n-gram: each is prepended to the text and
          // moves beginTime back, and what remains stays as left context, nearest first. In the
          // example, 4 is prepended and 3 and 2 remain.
          for (int i=0; i<nGramSizeLeftFromHit; i++) {
            if (hit.leftContext.size() > 0) {
              nextLeftAnn = (String)hit.leftContext.get(0);
              hit.annotation = nextLeftAnn+" "+hit.annotation;
              hit.beginTime = ((Long)leftContextOffsets.get(0)).longValue();
              hit.leftContext.remove(0);
              leftContextOffsets.remove(0);
            }
          }
          // right context
          sql2 = "SELECT annotation, ann_position, end_time FROM "+
                  schemaName+".annotations "+
                  "WHERE ann_tier_id = "+hitTierId+
                  "AND ann_position > "+hit.positionInTier+
                  "AND ann_position <= "+(hit.positionInTier+(contextSize+nGramSizeRightFromHit))+
                  "ORDER BY ann_position";
          rs1 = hitStatement.executeQuery(sql2);
          int indexInRS = 0;
          while( rs1.next() )
          {
            // The first rows up to the right n-gram size extend the text and its end time; the
            // rows after them become right context in tier order.
            if (indexInRS < nGramSizeRightFromHit) {
              hit.annotation = hit.annotation+" "+rs1.getString(1);
              hit.endTime = rs1.getLong(3);
            } else {
              hit.rightContext.add(rs1.getString(1));
            }
            indexInRS++;
          }
          // If this was an n-gram, we just extended the annotation with 
          // several annotations, so we change the hit info accordingly:
          hit.hitPositionInAnnotation = 0;
          // The hit now spans the whole widened text, starting at its first character.
          hit.hitLength = hit.annotation.length();
          // Example: 0-based position 10 with one left n-gram annotation becomes 10 - 1 + 1 = 10,
          // the n-gram's start counted from 1.
          hit.positionInTier -= nGramSizeLeftFromHit;
          hit.positionInTier++;
        }          
        else { // not n-gram
          // Left context is kept nearest first, so leftContext.get(0) is the annotation just
          // before the hit.
          sql2 = "SELECT annotation, ann_position FROM "+
                  schemaName+".annotations "+
                  "WHERE ann_tier_id = "+hitTierId+
                  "AND ann_position < "+hit.positionInTier+
                  "AND ann_position >= "+(hit.positionInTier-contextSize)+
                  "ORDER BY ann_position DESC";
          rs1 = hitStatement.executeQuery(sql2);          
          while( rs1.next() ) {
            hit.leftContext.add(rs1.getString(1));
          }
          sql2 = "SELECT annotation, ann_position FROM "+
                  schemaName+".annotations "+
                  "WHERE ann_tier_id = "+hitTierId+
                  "AND ann_position > "+hit.positionInTier+
                  "AND ann_position <= "+(hit.positionInTier+contextSize)+
                  "ORDER BY ann_position";
          rs1 = hitStatement.executeQuery(sql2);
          while( rs1.next() ) {
            hit.rightContext.add(rs1.getString(1));
          }
          // ann_position starts at 0, while positionInTier is reported from 1.
          hit.positionInTier++;
        }
        hits.add(hit);
      }      
    } catch (Exception e) {
        e.printStackTrace();
    }
    return hits;
  }

  /** 
   * Collects the parameters for opening a viewer displaying the hit:
   * the file path, the tier name, the begin time and the end time.
   *
   * @param annotationId the ID assigned to the annotation during ingestion 
   * @param transcriptionIndex index of the transcription in the domain
   * @return the <code>ArrayList</code>
   */
  public ArrayList getViewerParametersFor(int annotationId, int transcriptionIndex)
  {
    // Returns the file path, tier name, begin time and end time, with the times as Long values. On
    // an error the list stays shorter or empty, and the exception is only printed.
    ArrayList viewerParameters = new ArrayList();
    try {
      // The file is ingested on every call because ids are valid only for the file currently
      // loaded in the hit tables.
      File file = (File)eafFiles.get(transcriptionIndex);
      ingest(new AnnexTranscription(file.getName(),
                                    0,
                                    file), hitCon);
      
      ResultSet rs;
      String sql;
      sql = "SELECT begin_time, end_time, ann_tier_id FROM "+schemaName+".annotations "+
            "WHERE ann_id = "+annotationId;
      rs = hitStatement.executeQuery(sql);
      Long beginTime, endTime;
      int tierId;
      rs.next();      
      beginTime = new Long(rs.getLong(1));
      endTime = new Long(rs.getLong(2));
      tierId = rs.getInt(3);
      String tierName;
      sql = "SELECT tier_name FROM "+schemaName+".tiers WHERE tier_id = "+tierId;
      rs = hitStatement.executeQuery(sql);
      rs.next();
      tierName = rs.getString(1);
      viewerParameters.add(file.getAbsolutePath());
      viewerParameters.add(tierName);
      viewerParameters.add(beginTime);
      viewerParameters.add(endTime);                                
    } catch (Exception e) {
        e.printStackTrace();
    }
    return viewerParameters;
  }
  
  /**
   * Escapes relevant characters.
   *
   * @param pattern the SQL pattern to escape
   * @return the escaped <code>String</code>
   */  
  private String escape(String pattern)
  {      
    // The escape character itself is doubled first, so the escape characters added by the later
    // replacements are not doubled again. For example, a_% becomes a±_±%.
    pattern = pattern.replaceAll("\u00B1", "\u00B1\u00B1");
    pattern = pattern.replaceAll("%", "\u00B1%");    
    // Single quotes are doubled for the SQL string literal rather than escaped with the LIKE
    // escape character.
    pattern = pattern.replaceAll("'", "''");
    pattern = pattern.replaceAll("\"", "\u00B1\"");
    pattern = pattern.replaceAll("_", "\u00B1_");
    return pattern;
  }  
    
  /**
    * Loads the tiers and annotations of the given transcription into the tables
    * of this query's schema, replacing their previous content.
    *
    * @param transcription the transcription to ingest
    * @param con the connection to use
    * @return statistics about the ingested transcription
    */
  private DomainStats ingest(AnnexTranscription transcription, Connection con) 
  {
    // On an exception the tables may hold only part of the file, and the statistics gathered so
    // far are still returned.
    DomainStats stats = new DomainStats();
    PreparedStatement psTierInfo = null;
    PreparedStatement psAnnInfo = null;
    AnnexTier tier;
    AnnexAnnotation annotation;
    int tierIndex, annIndex;    
    
    try {
      Statement statement = con.createStatement();
      // first delete old data
      statement.executeUpdate("DELETE FROM "+schemaName+".tiers");
      statement.executeUpdate("DELETE FROM "+schemaName+".annotations");
      
      HashMap objId2DBId = new HashMap();
      int nTiers = transcription.getTiers().size();
      int nAnnotations;
            
      int nextTierId = 0;
      // maintain a table annotation_id -> 'pointer' to later add everything to the database 
      int nextAnnotationId = 0;
      
      stats.nTiers = nTiers;
      
      // First pass: numbers every tier and annotation before any insert, so a parent tier or
      // referenced annotation can be resolved even when it comes later in the file. For example,
      // tiers with 3 and 2 annotations get annotation ids 0 to 2 and 3 to 4.
      for (tierIndex = 0; tierIndex < nTiers; tierIndex++) {
        tier = (AnnexTier) transcription.getTiers().get(tierIndex);
        objId2DBId.put(tier, new Integer(nextTierId++)); // store the tier with an reference (int)
        nAnnotations = tier.annotations.size();
        stats.nAnnotations += nAnnotations;
        for (annIndex = 0; annIndex < nAnnotations; annIndex++) {
          annotation = (AnnexAnnotation)tier.annotations.get(annIndex);
          objId2DBId.put(annotation, new Integer(nextAnnotationId++));
          // Sums the character lengths of all annotation values.
          stats.annotationsSize += ((String)annotation.value).length();
        }  
      }  
      // now that we know what we can expect, prepare sql-statements
      psAnnInfo = con.prepareStatement("INSERT INTO "+schemaName+
                                       ".annotations VALUES(?, ?, ?, ?, ?, ?, ?, ?)");
      psTierInfo = con.prepareStatement("INSERT INTO "+schemaName+
                                        ".tiers VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)");
      // The second pass walks tiers and annotations in the same order as the first, so the
      // counters id and tierId reproduce the ids stored in objId2DBId.
      int id = 0;
      int tierId = 0;
      for (tierIndex = 0; tierIndex < nTiers; tierIndex++) {
        tier = (AnnexTier) transcription.getTiers().get(tierIndex);
        
        // -1 marks a tier without a parent tier, and below an annotation without a referenced
        // annotation.
        int refId = -1;
        if (tier.parentTier != null) {
          refId = ((Integer) objId2DBId.get(tier.parentTier)).intValue();
        }  
        
        nAnnotations = tier.annotations.size();
        
        psTierInfo.setInt(1, tierId);
        psTierInfo.setString(2, tier.name);                
        psTierInfo.setString(3, tier.type);  
        psTierInfo.setString(4, tier.defaultLocale);        
        psTierInfo.setString(5, tier.participant);
        psTierInfo.setInt(6, nAnnotations);
        psTierInfo.setInt(7, refId);
        psTierInfo.setInt(8, transcription.getType());
        psTierInfo.setString(9, transcription.getNodeId());        
        psTierInfo.executeUpdate();
        
        for (annIndex = 0; annIndex < nAnnotations; annIndex++) {
          annotation = (AnnexAnnotation)tier.annotations.get(annIndex);
          refId = -1;
          if (annotation.refAnnotation != null) {            
            refId = ((Integer) objId2DBId.get(annotation.refAnnotation)).intValue();
          }
          psAnnInfo.setInt(1, id++);
          psAnnInfo.setString(2, (String)annotation.value);
          // ann_position is the 0-based index within its own tier; getHits uses it to find
          // neighbouring annotations of the same tier.
          psAnnInfo.setInt(3, annIndex);
          psAnnInfo.setLong(4, annotation.beginTime);
          psAnnInfo.setLong(5, annotation.endTime);
          psAnnInfo.setInt(6, refId);
          psAnnInfo.setBoolean(7, annotation.isTimeAligned);          
          psAnnInfo.setInt(8, tierId);
          psAnnInfo.executeUpdate();
        }
        tierId++;        
      }
      statement.close();
      psAnnInfo.close();
      psTierInfo.close();
    } catch (Exception e) {
        e.printStackTrace();
    }
    return stats;
  } 
  
  public void setDomain(ArrayList newDomain)
  {
    // Keeps a shallow copy, so later changes to the caller's list do not affect the running
    // initialisation; run then works on this copy in a new thread.
    eafFiles = (ArrayList)newDomain.clone();
    problemFiles.clear();
    statistics.reset();
    clearFrequencyStatistics();
    domainInitializationProgress = 0;
    Thread domainSetter = new Thread(this);
    domainSetter.start();
  }
    
  /**
   * Takes over another query's domain instead of scanning the files again; run waits until that
   * query's own initialisation has finished.
   */
  public void setDomain(HSQLDBQuery oldQuery)
  {
    problemFiles.clear();      
    statistics.reset();
    clearFrequencyStatistics();
    cloneQuery = oldQuery;
    domainInitializationProgress = 0;
    Thread domainSetter = new Thread(this);
    domainSetter.start();      
  }
  
  public float getDomainInitializationProgress()
  {
    return domainInitializationProgress;
  }
  
  /**
   * Returns the list itself, not a copy; run removes invalid files from it.
   */
  public ArrayList getDomain()
  {
    return eafFiles;
  }
  
  public ArrayList getProblemFiles()
  {
    return problemFiles;
  }
  
  /**
   * Stays null until a domain initialisation has completed its run.
   */
  public ArrayList getTierNames()
  {
    return tierNames;
  }
  
  public ArrayList getTierTypes()
  {
    return tierTypes;
  }
  
  public ArrayList getParticipants()
  {
    return participants;
  }
  
  public void run()
  {
    // The clone query shares its domain data with this query
    if (cloneQuery != null) {
      // Reports the other query's progress minus 0.01, for example 0.49 while the other is at 0.5,
      // so this query reaches 1 only after the lists below are copied.
      while (cloneQuery.getDomainInitializationProgress() < 1) {
        try {                  
          domainInitializationProgress = cloneQuery.getDomainInitializationProgress()-0.01f; // therefore never 1
          Thread.sleep(200);
        } catch (Exception e) {
            e.printStackTrace();
        }            
      }
      eafFiles = (ArrayList)cloneQuery.getDomain().clone();      
      tierNames = (ArrayList)cloneQuery.getTierNames().clone();
      tierTypes = (ArrayList)cloneQuery.getTierTypes().clone();
      participants = (ArrayList)cloneQuery.getParticipants().clone();
      domainInitializationProgress = 1;
      cloneQuery = null;
    } else {
      AnnexTranscription transcription = null;
      TreeSet tierNamesSet = new TreeSet();
      TreeSet tierTypesSet = new TreeSet();
      TreeSet participantsSet = new TreeSet();
      // A new list replaces the one cleared in setDomain; callers holding the old list will not
      // see the new problem files.
      problemFiles = new ArrayList();
      for (int f=0; f<eafFiles.size(); f++) {
        File file = (File)eafFiles.get(f);
        // Missing files are neither scanned nor marked as problems; they stay in the domain, and
        // the executor skips them.
        if (file.exists()) {
          transcription = new AnnexTranscription(file.getName(),
                                                 0,
                                                 file);
          if (transcription.isValid()) {        
            ArrayList tiers = transcription.getTiers();        
            for (int t=0; t<tiers.size(); t++) {
              AnnexTier annexTier = (AnnexTier)tiers.get(t);
              // TreeSets keep the names sorted and unique, and null or blank values are left out.
              if (annexTier.name!=null && annexTier.name.trim().length()>0) tierNamesSet.add(annexTier.name);
              if (annexTier.type!=null && annexTier.type.trim().length()>0) tierTypesSet.add(annexTier.type);
              if (annexTier.participant!=null && annexTier.participant.trim().length()>0) participantsSet.add(annexTier.participant);            
            }
          } else {
            problemFiles.add(eafFiles.get(f));
          }
        }
        // Each file adds an equal share of the progress; one share is
        // reserved for the completion of this initialisation.
        domainInitializationProgress += 1.0/(eafFiles.size()+1);
      }
      tierNames = new ArrayList(tierNamesSet);
      tierTypes = new ArrayList(tierTypesSet);
      participants = new ArrayList(participantsSet);
      if (problemFiles.size() > 0) {
        for (int i=0; i<problemFiles.size(); i++) {
          // Removes each invalid file from the domain so searches never parse it, which also
          // shifts the indexes of later files.
          eafFiles.remove(problemFiles.get(i));
        }
      }
      domainInitializationProgress = 1;
    }
  }

}
