/*
 * Serves a corpus search front end over HTTP in two wire formats. Requests carrying a command
 * parameter get XML replies or tab-delimited export files from doGetFlexRequest. Requests without
 * one are read as newline-separated lines from the body by doGetAppletRequest. Both paths share
 * per-session state stored under keys made of a name plus the domain id: the top nodes posted as
 * nodeid, the per-format node lists built by the init commands, and the PostgresQuery objects
 * created per query id. A client inits a domain, creates a query, runs doQueryCMD, then reads
 * statistics and pages through hits or frequency rows, while exports mark the query busy in a
 * shared map that busySavingHitsCMD polls.
 */
package mpi.annex.search;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import mpi.annex.util.AnnexUtil;
import mpi.corpusstructure.CorpusStructureDB;

import org.apache.log4j.Logger;

/**
 * Requests may run concurrently on the same servlet instance, which is why the one piece of
 * instance state, busySavingHits, is wrapped in a synchronized map while all per-user data lives
 * in the HttpSession.
 */
public class SearchServlet extends HttpServlet
{
    private static Logger logger = Logger.getLogger("ANNEX.SearchServlet");
    /**
     * Source of query ids. Being static and atomic, it hands out unique ids across all sessions
     * and concurrent requests, starting at 0. An id is consumed even when the query creation that
     * follows fails.
     */
    private static AtomicInteger queryIdCounter = new AtomicInteger();
    /**
     * Maps a query id string to "" while that query's export is being written and to null once it
     * ends; busySavingHitsCMD waits while the value is non-null. The backing HashMap accepts null
     * values, and get returns null both for a finished save and for an id that never saved.
     */
    private Map<String, Object> busySavingHits = Collections.synchronizedMap(new HashMap<String, Object>());
    /**
     * Session attribute name holding the user id that is passed to the access check and the
     * descendant lookup in getUserDomain.
     */
    final String UID_ATTRIBUTE = "userid";
	private static final boolean flexMode = true;
    
    /**
     * Entry point for both protocols. Posted nodeid values replace the top-node list for the given
     * domainId before dispatch, so an init command in the same request already sees them. The
     * presence of a command parameter alone selects the protocol; without it the body is read line
     * by line in the applet format.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException
    {
		String[] nodeIds = request.getParameterValues("nodeid");
		// Stored under "domainTopNodes" + domainId, e.g. key domainTopNodes7 for domainId 7; a
		// missing domainId gives the key suffix "null" through string concatenation.
		if (nodeIds != null) setSessionAttribute(request.getSession(), "domainTopNodes", request.getParameter("domainId"), new ArrayList<String>(Arrays.asList(nodeIds)));
		if (request.getParameter("command") == null) doGetAppletRequest(request, response);
		else doGetFlexRequest(request, response);
    }
    
	
    /**
     * Handles the parameter-based protocol. Each command reads its inputs from request parameters,
     * finds its PostgresQuery in the session by the queryId and domainId pair, and writes XML or
     * an export file to the raw output stream. The init reply is a run of sibling elements without
     * declaration or root, and doQueryCMD and cancelQueryCMD write no body. After the chosen
     * branch completes, the stream is flushed and closed.
     */
    public void doGetFlexRequest(HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException
	{
		HttpSession session = request.getSession();
		String domainId = request.getParameter("domainId");
        String queryId = request.getParameter("queryId");
		String command = request.getParameter("command");
		logger.debug("com = " + command +
					 "  qid = " + queryId + " domId = " + domainId +
					 "  sesId = " + session);
		request.setCharacterEncoding("UTF-8");
		// Only the two UTF-16 export commands get UTF-16BE. The export loops later encode each row
		// with getCharacterEncoding, so this choice fixes the bytes of every exported line.
		if (command.equals("saveHitsUTF16CMD") ||
			command.equals("saveFrequencyInfoUTF16CMD")) {
			response.setCharacterEncoding("UTF-16BE"); // the byte-order mark is written once below
		} else {
			response.setCharacterEncoding("UTF-8");
		}
        // Raw byte stream: several branches encode their text to UTF-8 with getBytes themselves
        // before writing, so those bytes do not depend on the response charset.
        ServletOutputStream outputStream = response.getOutputStream();
        if (command.equals("getConstantsCMD"))
        {
            // Sends the fixed table of command names, limits and splitter tokens, so the client
            // can build requests that match the exact string comparisons in this method.
            outputStream.print(constructConstantsXML());
        }
        else if (command.equals("initCMD"))
        {
            initFlexSearch(request, response, domainId, outputStream);
        }
        else if (command.equals("createQueryCMD"))
        {
            // The id is taken before creation is attempted, so a failure still uses up a number
            // and the client receives -1 instead.
            String newQueryId = Integer.toString(queryIdCounter.getAndIncrement());
            try
            {
                // The query is stored under newQueryId + domainId. Later commands must send the
                // same queryId and domainId pair to find it again.
                setSessionAttribute(session, newQueryId, domainId, AnnexUtil.getSearchClient().createQuery());
        		outputStream.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
	                               "<queryId value='" + newQueryId + "'/>");
            }
            catch (Exception ex)
            {
	            logger.error("error while creating query object", ex);
        		outputStream.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
	                               "<queryId value='-1'/>");
            }
        }
        else if (command.equals("doQueryCMD"))
        {
    		logger.debug("do query");
            PostgresQuery query = ((PostgresQuery)getSessionAttribute(request.getSession(), queryId, domainId));
            // domainTypes is matched by lowercase substring, so one value can select several
            // formats; e.g. "EAF,Chat" adds the eaf and chat node lists in the fixed order below.
            // Each list must already be in the session from initCMD for this domainId, because
            // addAll throws NullPointerException on a missing list.
            String domainTypes = request.getParameter("domainTypes");
            ArrayList<String> nodes = new ArrayList<String>();
            if (domainTypes.toLowerCase().indexOf("eaf") >= 0) nodes.addAll((ArrayList<String>)getSessionAttribute(session, "eafNodes", domainId));
            if (domainTypes.toLowerCase().indexOf("chat") >= 0) nodes.addAll((ArrayList<String>)getSessionAttribute(session, "chatNodes", domainId));
            if (domainTypes.toLowerCase().indexOf("shoebox") >= 0) nodes.addAll((ArrayList<String>)getSessionAttribute(session, "shoeboxNodes", domainId));
            if (domainTypes.toLowerCase().indexOf("plaintext") >= 0) nodes.addAll((ArrayList<String>)getSessionAttribute(session, "plainTextNodes", domainId));
            if (domainTypes.toLowerCase().indexOf("xmltext") >= 0) nodes.addAll((ArrayList<String>)getSessionAttribute(session, "xmlTextNodes", domainId));
            if (domainTypes.toLowerCase().indexOf("htmltext") >= 0) nodes.addAll((ArrayList<String>)getSessionAttribute(session, "htmlTextNodes", domainId));
            // Runs the query over the collected node ids with the client's encoded query string.
            // Nothing is written back here, so counts and progress are read afterwards through
            // getStatisticsCMD.
            query.doQuery(nodes, request.getParameter("encodedQuery"));
		}
        else if (command.equals("getStatisticsCMD"))
        {
            SearchStatistics stat =
	            ((PostgresQuery)getSessionAttribute(request.getSession(), queryId, domainId)).getSearchStatistics();
    		// The five SearchStatistics fields go out as single-quoted attributes of one
    		// statistics element. They are numeric and are not escaped, unlike the tier name in
    		// getViewParametersCMD.
    		outputStream.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
    						   "<statistics" + 
    						   " nHits='" + stat.nHits + "'" +
    						   " nAnnotationsWithHit='" + stat.nAnnotationsWithHit + "'" +
    						   " nAnnotationsSearched='" + stat.nAnnotationsSearched + "'" +
    						   " progress='" + stat.progress + "'" +
    						   " nFrequencyInfoItems='" + stat.nFrequencyInfoItems + "'" +
    						   "/>");
		}
        else if (command.equals("getViewParametersCMD"))
        {
            // annId must parse as an int, or NumberFormatException ends the request. The returned
            // list is read by position: index 0 node id, 1 tier name (escaped because it is free
            // text), 2 begin time, 3 end time.
            int annId = Integer.parseInt(request.getParameter("annId"));
            ArrayList<Object> parameters = ((PostgresQuery)getSessionAttribute(request.getSession(), queryId, domainId)).getViewerParametersFor(annId, 0);
    		outputStream.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
    						   "<parameters" +
    						   " nodeId='" + parameters.get(0) + "'" +
    						   " tierName='" + escapeXMLAttribute((String)parameters.get(1)) + "'" +
    						   " beginTime='" + parameters.get(2) + "'" +
    						   " endTime='" + parameters.get(3) + "'" +
    						   "/>").getBytes("UTF-8"));
		}
		else if (command.equals("getHitsCMD"))
		{
			// from, to and contextSize are forwarded unchanged to getHits, which decides how the
			// range is bounded. Each returned hit becomes one hit element inside a single hits
			// root, encoded to UTF-8 as a whole.
			int from = Integer.parseInt(request.getParameter("from"));
			int to = Integer.parseInt(request.getParameter("to"));
			int contextSize = Integer.parseInt(request.getParameter("contextSize"));
			ArrayList<SearchHit> hits =
							((PostgresQuery)getSessionAttribute(request.getSession(), queryId, domainId))
								.getHits(from, to, contextSize);
			String output = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                            "<hits>";
			for (int i = 0; i < hits.size(); i++)
			{
				SearchHit item = hits.get(i);
			    output += getHitAsXML(item);
			}
			output += "</hits>";
            outputStream.write(output.getBytes("UTF-8"));
		}
		else if (command.equals("getFreqInfoCMD"))
		{
			// Same paging as getHitsCMD but over frequency rows. Each row element is also named
			// hit, inside a freqInfo root.
			int from = Integer.parseInt(request.getParameter("from"));
			int to = Integer.parseInt(request.getParameter("to"));
			ArrayList<FrequencyInfo> freqInfo =
							((PostgresQuery)getSessionAttribute(request.getSession(), queryId, domainId))
								.getFrequencyInfo(from, to);
			String output = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                            "<freqInfo>";
			for (int i = 0; i < freqInfo.size(); i++)
			{
				FrequencyInfo item = freqInfo.get(i);
			    output += getFreqInfoAsXML(item);
			}
			output += "</freqInfo>";
            outputStream.write(output.getBytes("UTF-8"));
		}
		else if (command.equals("cancelQueryCMD"))
		{
    		logger.debug("cancel");
			((PostgresQuery)getSessionAttribute(request.getSession(), queryId, domainId)).cancelQuery();
		}
		else if (command.equals("checkRegularExpressionCMD"))
		{
			// In split mode the text is cut at single spaces and each piece must compile on its
			// own; otherwise the whole string is one pattern. Each failing piece overwrites
			// output, so only the last bad piece is reported: "a( b [c" fails on "a(" and "[c" and
			// names "[c". The piece is escaped because it goes into a single-quoted attribute.
			String regexp = request.getParameter("regexp");
			String mode = request.getParameter("mode");
			String[] works = new String[1]; works[0] = regexp;
			if (mode.equals("split"))
		    {
				// Two adjacent spaces produce an empty piece, which compiles as the empty pattern
				// and so counts as valid.
				works = regexp.split(" ");
			}
			String output = "";
			for (int i = 0; i < works.length; i++)
			{
				try
				{
					// Compiled only to see whether it throws; the resulting Pattern is discarded.
					Pattern.compile(works[i]);
				}
				catch (Exception ex)
				{
					output = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
							 "<regexptest valid='false' problem='" + escapeXMLAttribute(works[i]) + "' />";
				}
			}
			// An empty output means no piece failed, so every piece compiled.
			if (output.length() < 1)
			{
				output = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
						 "<regexptest valid='true'/>";
			}
			outputStream.write(output.getBytes("UTF-8"));
		}
		else if (command.equals("saveHitsCMD") ||
				 command.equals("saveHitsUTF16CMD"))
        {
        	// Marks this query busy before anything is written. The finally block clears the mark
        	// even if writing throws or the client disconnects, so a waiting busySavingHitsCMD is
        	// released.
        	busySavingHits.put("" + queryId, "");
        	try {
        	String fileName = request.getParameter("fileName");
        	if (fileName == null || fileName.length() < 1)
        	{
        		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss");
        		Date date = new Date();
        		fileName = "Hits-" + dateFormat.format(date) + ".txt";
        	}
        	// CR and LF are removed so the name cannot end the header line early. Other
        	// characters, including the slashes of the default name, pass through as given.
        	fileName = fileName.replaceAll("[\\r\\n]", "");
        	response.setHeader("content-disposition", "attachment; filename=" + fileName);
        	// The byte-order mark goes first and matches the charset chosen at the top: FE FF for
        	// UTF-16BE, EF BB BF for UTF-8.
        	if (command.equals("saveHitsUTF16CMD"))
        	{
        		outputStream.write(0xFE);
        		outputStream.write(0xFF);
        	}
        	else // we will write out a UTF-8 BOM mark
        	{
        		outputStream.write(0xEF);
        		outputStream.write(0xBB);
        		outputStream.write(0xBF);
        	}
            PostgresQuery query = ((PostgresQuery)getSessionAttribute(request.getSession(), queryId, domainId));
            SearchStatistics stat = query.getSearchStatistics();
            // Rows are capped at the smaller of nHits and SearchQuery.MAX_HITS, and a context size
            // of 8 is passed to getHits no matter what context the client used for viewing.
            ArrayList<SearchHit> hits = query.getHits(0, (stat.nHits < SearchQuery.MAX_HITS) ? stat.nHits : SearchQuery.MAX_HITS, 8);
			for (int i = 0; i < hits.size(); i++)
			{
				SearchHit item = hits.get(i);
				// Only the first row carries the column header. Each row is encoded with the
				// response charset and flushed at once, so the download grows while rows are
				// produced. With no hits the file holds only the byte-order mark.
				String output = getHitAsTabDelimited(item, (i==0));
			    outputStream.write(output.getBytes(response.getCharacterEncoding()));
			    outputStream.flush();
			}
        	} finally {
        	busySavingHits.put("" + queryId, null);
        	}
        }
		else if (command.equals("saveFrequencyInfoCMD") ||
				 command.equals("saveFrequencyInfoUTF16CMD"))
        {
        	// Same busy marking as the hit export. Both exports share busySavingHits, so
        	// busySavingHitsCMD cannot tell them apart for a given query id.
        	busySavingHits.put("" + queryId, "");
        	try {
        	String fileName = request.getParameter("fileName");
        	if (fileName == null || fileName.length() < 1)
        	{
        		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss");
        		Date date = new Date();
        		fileName = "Frequency-" + dateFormat.format(date) + ".txt";
        	}
        	fileName = fileName.replaceAll("[\\r\\n]", "");
        	response.setHeader("content-disposition", "attachment; filename=" + fileName);
        	if (command.equals("saveFrequencyInfoUTF16CMD"))
        	{
        		outputStream.write(0xFE);
        		outputStream.write(0xFF);
        	}
        	else // we will write out a UTF-8 BOM mark
        	{
        		outputStream.write(0xEF);
        		outputStream.write(0xBB);
        		outputStream.write(0xBF);
        	}
            PostgresQuery query = ((PostgresQuery)getSessionAttribute(request.getSession(), queryId, domainId));
            SearchStatistics stat = query.getSearchStatistics();
            // All nFrequencyInfoItems rows are requested, with no cap applied here. The statistics
            // object is passed along so each row can compute its percentage.
            ArrayList<FrequencyInfo> freqInfo = query.getFrequencyInfo(0, stat.nFrequencyInfoItems);
			for (int i = 0; i < freqInfo.size(); i++)
			{
			    FrequencyInfo item = freqInfo.get(i);
				String output = getInfoAsTabDelimited(item, (i==0), stat);
			    outputStream.write(output.getBytes(response.getCharacterEncoding()));
			    outputStream.flush();
			}
        	} finally {
        	busySavingHits.put("" + queryId, null);
        	}
        }
        else if (command.equals("busySavingHitsCMD"))
        {
        	// Blocks the request. It sleeps one second at least once, then keeps checking until
        	// the export for this queryId is no longer marked busy. An id that never started a
        	// save returns after that first second.
        	do
        	{
        		try
        		{
        			Thread.sleep(1000);
        		} catch (Exception e) {
        			// ignore
        		}
        	}
        	while (busySavingHits.get("" + queryId) != null);
        }
    	outputStream.flush();
        outputStream.close();
    }

	
	/**
	 * Builds one tab-separated export row for a frequency item, preceded by a quoted header line
	 * when writeHeader is set. The percentage is numberOfHits as a share of
	 * stat.nAnnotationsWithHit: 3 hits over 40 annotations gives 7.5, written as 7.50.
	 */
	private String getInfoAsTabDelimited(FrequencyInfo info, boolean writeHeader, SearchStatistics stat)
    {
        String result = "";
        String tabStr = "\t";
        if (writeHeader)
        {
       		result += "\"Annotation\"" + tabStr;
       		result += "\"Percentage\"" + tabStr;
       		result += "\"Count\"" + tabStr;
       		result += "\"HitPositionInAnnotation\"" + tabStr;
       		result += "\"HitLength\"" + "\n";
        }
       	double percentage = (100.0 * (info.numberOfHits)) / (stat.nAnnotationsWithHit);
        // DecimalFormat without an explicit locale uses the server's default locale, so the
        // decimal separator in the file follows that setting.
        String percentageStr = new DecimalFormat("##0.00").format(percentage);
        // Text fields are wrapped in double quotes with inner quotes doubled, e.g. say "hi"
        // becomes "say ""hi""". This keeps tabs or quotes inside an annotation from shifting
        // columns for a reader that honours quoting.
        result += '\"' + info.annotation.replaceAll("\"", "\"\"") + '\"' + tabStr;
        result += percentageStr + tabStr;
        result += info.numberOfHits + tabStr;
        result += info.hitPositionInAnnotation + tabStr;
        result += info.hitLength + "\n";
        return result;
    }

    /**
     * Builds one export row for a hit, plus a header before the first row. A hit whose tier type
     * equals the complex-query marker carries a packed annotation string that is unpacked into
     * four columns per matched annotation. Any other hit gives twelve fixed columns. Both headers
     * end with a blank line.
     */
    private String getHitAsTabDelimited(SearchHit hit, boolean writeHeader)
    {
        String result = "";
        String tabStr = "\t";
		String headerStr = "";
		String resultStr = "";
        if (hit.tierType.equals("xxxCOMPLEX_QUERY_INDICATORxxx"))
        {
            // Packed form: layers are separated by the layer splitter, each layer is split into
            // items by the safe splitter, and each item into four fields by the number splitter.
            // Index 0 of both splits is skipped in the header loop and the data loop alike, so
            // header and data columns line up.
            String[] items = hit.annotation.trim().split("xxxLAYER_SPLITTERxxx");
			String parametersStr = "";
            if (writeHeader)
            {
            	for (int i = 1; i < items.length; i++)
            	{
            		String[] subItems = items[i].trim().split("xxxSAFE_SPLITTERxxx");
            		for (int j = 1; j < subItems.length; j++)
            		{
            			// Items whose second character is '|' get no columns, and the data loop
            			// repeats the same test so the column counts match. Each item needs at
            			// least two characters for charAt(1).
            			if (!(subItems[j].charAt(1) == '|'))
            			{
							// Header columns are numbered layer then item, e.g. Annotation2-1 is
							// the first counted item of the second layer. Its Position, Begin Time
							// and End Time columns follow.
							headerStr += "\"Annotation" + i + "-" + j + "\"" + tabStr;
							headerStr += "\"Position\"" + tabStr;
							headerStr += "\"Begin Time\"" + tabStr;
							headerStr += "\"End Time\"" + tabStr;
            			}
            		}
            	}
            	headerStr += "\"TranscriptionName\"";
            	result += headerStr + "\n\n";
            }
			resultStr = "";
            items = hit.annotation.trim().split("xxxLAYER_SPLITTERxxx");
            for (int i = 1; i < items.length; i++)
            {
                String[] subItems = items[i].trim().split("xxxSAFE_SPLITTERxxx");
                for (int j = 1; j < subItems.length; j++)
                {
					if (!(subItems[j].charAt(1) == '|'))
					{
						parametersStr = subItems[j];
						String[] params = parametersStr.split("xxxNUMBER_SPLITTERxxx");
						// The first and last characters of the annotation field are dropped, e.g.
						// "xabcx" gives "abc". The three numeric fields must parse, or the row
						// throws NumberFormatException.
						String annotation = params[0].substring(1, (params[0].length() - 1));
						int positionInTier = Integer.parseInt(params[1]);
						long beginTime = Long.parseLong(params[2]);
						long endTime = Long.parseLong(params[3]);
						resultStr += annotation + tabStr;
						resultStr += positionInTier + tabStr;
						resultStr += beginTime + tabStr;
						resultStr += endTime + tabStr;
					}
                }
			}
			resultStr += hit.transcriptionName + "\n";
	        result += resultStr;
        }
        else
        {
            if (writeHeader)
            {
           		result += "\"Annotation\"" + tabStr;
           		result += "\"HitPositionInAnnotation\"" + tabStr;
           		result += "\"HitLength\"" + tabStr;
           		result += "\"HitNumberInAnnotation\"" + tabStr;
           		result += "\"AnnotationBeginTime\"" + tabStr;
           		result += "\"AnnotationEndTime\"" + tabStr;
           		result += "\"HitPositionInTier\"" + tabStr;
           		result += "\"TierName\"" + tabStr;
           		result += "\"TierType\"" + tabStr;
           		result += "\"LeftContext\"" + tabStr;
           		result += "\"RightContext\"" + tabStr;
           		result += "\"TranscriptionName\"" + "\n\n";
            }
			result += '\"' + hit.annotation.replaceAll("\"", "\"\"") + '\"' + tabStr;
	        // The position is exported one-based, so a stored 0 is written as 1. The XML reply
	        // sends the raw value.
	        result += (hit.hitPositionInAnnotation+1) + tabStr;
	        result += hit.hitLength + tabStr;
   	        result += hit.hitNumberInAnnotation + tabStr;
	        result += hit.beginTime + tabStr;
	        result += hit.endTime + tabStr;
	        result += hit.positionInTier + tabStr;
			result += '\"' + hit.tierName.replaceAll("\"", "\"\"") + '\"' + tabStr;
			result += '\"' + hit.tierType.replaceAll("\"", "\"\"") + '\"' + tabStr;
		
			// Left context entries are joined in reverse list order with two spaces: ["a","b","c"]
			// becomes "c  b  a". An empty list still produces an empty quoted field, so the row
			// keeps its twelve columns.
			String contextStr = "";
	        if (hit.leftContext.size() > 0)
	        {
	        	contextStr = (String)hit.leftContext.get(0);
		        for (int i = 1; i < hit.leftContext.size(); i++)
	 	        {
		        	contextStr = (String)hit.leftContext.get(i) + "  " + contextStr;
	        	}
		        result += "\"" + contextStr.replaceAll("\"", "\"\"") + "\"" + tabStr;
	        }
	        else result += "" + "\"" + "\"" + tabStr;
	 		contextStr = "";
	        // Right context keeps list order with the same two-space gap: ["d","e"] becomes "d
	        // e".
	        if (hit.rightContext.size() > 0)
	        {
	        	contextStr = (String)hit.rightContext.get(0);
		        for (int i = 1; i < hit.rightContext.size(); i++)
	 	        {
		        	contextStr += "  " + ((String)hit.rightContext.get(i));
	        	}
		        result += "\"" + contextStr.replaceAll("\"", "\"\"") + "\"" + tabStr;
	        }
	        else result += "" + "\"" + "\"" + tabStr;
	        result += hit.transcriptionName + "\n";
        }
        return result;
    }

    
    /**
     * Serialises one hit as a hit element for the flex client. Free-text fields go through
     * escapeXML, while numeric and boolean fields are written as they are. Context follows the
     * export's order: left reversed, right forward.
     */
    private String getHitAsXML(SearchHit hit)
    {
        String output = "\n<hit>";
		output += "<annotation>" + escapeXML(hit.annotation) + "</annotation>\n";
		output += "<aligned>" + hit.aligned + "</aligned>\n";
		output += "<beginTime>" + hit.beginTime + "</beginTime>\n";
		output += "<endTime>" + hit.endTime + "</endTime>\n";
		output += "<hitLength>" + hit.hitLength + "</hitLength>\n";
		output += "<hitNumberInAnnotation>" + hit.hitNumberInAnnotation + "</hitNumberInAnnotation>\n";
		output += "<hitPositionInAnnotation>" + hit.hitPositionInAnnotation + "</hitPositionInAnnotation>\n";
		output += "<positionInTier>" + hit.positionInTier + "</positionInTier>\n";
		output += "<tierName>" + escapeXML(hit.tierName) + "</tierName>\n";
		output += "<tierType>" + escapeXML(hit.tierType) + "</tierType>\n";
		output += "<participant>" + escapeXML(hit.participant) + "</participant>\n";
		output += "<transcriptionNodeId>" + hit.transcriptionNodeId + "</transcriptionNodeId>\n";
		output += "<transcriptionName>" + escapeXML(hit.transcriptionName) + "</transcriptionName>\n";
	    output += "<leftContext>";
        // Left context is built reversed with two-space gaps and then trimmed: ["a","b"] gives "b
        // a  ", which is trimmed to "b  a".
        String contextStr = "";
        for (int i = 0; i < hit.leftContext.size(); i++)
 	    {
        	contextStr = (String)hit.leftContext.get(i) + "  " + contextStr;
	    }
	    output += escapeXML(contextStr.trim()) + "</leftContext>\n";
    	output += "<rightContext>";
        // Right context entries are each followed by one space and are not trimmed, so ["d","e"]
        // gives "d e ".
        for (int i = 0; i < hit.rightContext.size(); i++)
	    {
        	output += escapeXML((String)hit.rightContext.get(i)) + " ";
	    }
    	output += "</rightContext>\n";
		output += "</hit>\n";
        return output;
	}
	

    /**
     * Serialises one frequency row. Like the hit rows, the element is named hit. Only the
     * annotation is free text and is escaped.
     */
    private String getFreqInfoAsXML(FrequencyInfo info)
    {
        String output = "<hit>";
		output += "<annotation>" + escapeXML(info.annotation) + "</annotation>";
		output += "<occurences>" + info.nOccurences + "</occurences>";
		output += "<numberOfHits>" + info.numberOfHits + "</numberOfHits>";
		output += "<hitPositionInAnnotation>" + info.hitPositionInAnnotation + "</hitPositionInAnnotation>";
		output += "<hitLength>" + info.hitLength + "</hitLength>";
		output += "<annId>" + info.annId + "</annId>";
		output += "<fileIndex>" + info.fileIndex + "</fileIndex>";
		output += "</hit>\n";
        return output;
	}
	

	/**
	 * Escapes text for element content. Line breaks are removed, then & is replaced first so the
	 * entities added for < and > are not escaped again: "a<b & c" becomes "a&lt;b &amp; c". Quotes
	 * are left alone, and in this class the method is only used for element bodies. Null becomes
	 * the empty string.
	 */
	private String escapeXML(String input)
	{
		String result = "";
		if (input != null)
		{
			result = input.replaceAll("\n", "").replaceAll("\r", "");
			result = result.replaceAll("&", "&amp;");
			result = result.replaceAll("<", "&lt;");
			result = result.replaceAll(">", "&gt;");
		}
		return result;
	}


	/**
	 * Attribute form: also escapes both kinds of quote, since replies put attributes in single
	 * quotes; e.g. it's <x> becomes it&apos;s &lt;x&gt;. It uses literal replace rather than regex
	 * and keeps line breaks, unlike escapeXML.
	 */
	private String escapeXMLAttribute(String input)
	{
		if (input == null) return "";
		return input.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("'", "&apos;").replace("\"", "&quot;");
	}
    

	/**
	 * Flex form of domain initialisation. It creates a default query under the "query" key and
	 * resolves the domain's top nodes to the transcriptions the user may see. It splits them into
	 * six lists by transcription_type and stores each in the session for doQueryCMD. Then it
	 * writes top-node names, list sizes, and per list the tier names, tier types and participants,
	 * followed by the mode constants. Any exception is logged and rethrown as ServletException.
	 */
	private void initFlexSearch(HttpServletRequest request, HttpServletResponse response, String domainId, ServletOutputStream outputStream)
		throws IOException, ServletException
	{
    	try
    	{
			HttpSession session = request.getSession();
			String userId = (String)session.getAttribute(UID_ATTRIBUTE);
			setSessionAttribute(session, "query", domainId, AnnexUtil.getSearchClient().createQuery());
			// Requires the domainTopNodes list that doGet stored from nodeid values for this
			// domainId. Without it the loop below throws, and the catch turns that into a
			// ServletException.
			ArrayList<String> topNodes = (ArrayList<String>)getSessionAttribute(session, "domainTopNodes", domainId);
			HashSet<String> hashSet = new HashSet<String>(); // for getting unique node names
			String topNodeNames = "";
			int maxNames = 7;
			// Collects up to seven distinct display names. Names are deduplicated, so nodes named
			// A, A, B give "A, B". The loop stops once seven distinct names are found, even if
			// nodes remain.
			for (int i = 0; (i < topNodes.size()) && (hashSet.size() < maxNames); i++)
			{	
				String newNodeName = AnnexUtil.getNameFor(topNodes.get(i)); 
				if (!hashSet.contains(newNodeName))
				{
					topNodeNames += ", " + newNodeName;
					hashSet.add(newNodeName);
				}
			}
			// An empty node list leaves the string empty, and substring(2) then throws, which ends
			// in the catch below.
			topNodeNames = topNodeNames.substring(2); // strip leading ","
			// The ellipsis depends on the node count, not the name count: ten nodes sharing three
			// names still get ", ..." appended.
			if (topNodes.size() > maxNames) topNodeNames += ", ...";
			ArrayList<String> domain = getUserDomain(topNodes, userId);
			setSessionAttribute(session, "domainNodes", domainId, domain);
			// Each list is the user's domain narrowed to nodes that have rows in search.tiers with
			// one transcription_type value; the xml list uses 5 and the html list 4. The session
			// keys written here are the ones doQueryCMD reads.
			ArrayList<String> eafNodes = keepIndexedNodes(domain, 0);
			setSessionAttribute(session, "eafNodes", domainId, eafNodes);
			ArrayList<String> chatNodes = keepIndexedNodes(domain, 1);
			setSessionAttribute(session, "chatNodes", domainId, chatNodes);
			ArrayList<String> shoeboxNodes = keepIndexedNodes(domain, 2);
			setSessionAttribute(session, "shoeboxNodes", domainId, shoeboxNodes);
			ArrayList<String> plainTextNodes = keepIndexedNodes(domain, 3);
			setSessionAttribute(session, "plainTextNodes", domainId, plainTextNodes);
			ArrayList<String> xmlTextNodes = keepIndexedNodes(domain, 5);
			setSessionAttribute(session, "xmlTextNodes", domainId, xmlTextNodes);
			ArrayList<String> htmlTextNodes = keepIndexedNodes(domain, 4);
			setSessionAttribute(session, "htmlTextNodes", domainId, htmlTextNodes);
	        outputStream.write(("<topNodeNames>" + escapeXML(topNodeNames) + "</topNodeNames>" +
	        				   "<eafSize>" + eafNodes.size() + "</eafSize>" +
	                           "<chatSize>" + chatNodes.size() + "</chatSize>" +
	                           "<shoeboxSize>" + shoeboxNodes .size() + "</shoeboxSize>" +
	                           "<plainTextSize>" + plainTextNodes.size() + "</plainTextSize>" +
	                           "<xmlTextSize>" + xmlTextNodes.size() + "</xmlTextSize>" +
	                           "<htmlTextSize>" + htmlTextNodes.size() + "</htmlTextSize>").getBytes("UTF-8"));
			// One query over all tier rows serves all six lists. getNameAndTypeInfoFor rewinds it
			// with beforeFirst on each call, so the result set must be scrollable.
			ResultSet tiers = AnnexUtil.getSearchClient().executeSQLQuery("select node_id, tier_name, tier_type, participant from " +
																			"search.tiers");
			HashSet<String> tierNames = new HashSet<String>();
			HashSet<String> tierTypes = new HashSet<String>();
			HashSet<String> participants = new HashSet<String>();
			getNameAndTypeInfoFor(tiers, eafNodes, tierNames, tierTypes, participants);
			sendXMLArray("eafTierNames", tierNames, outputStream);
			sendXMLArray("eafTierTypes", tierTypes, outputStream);
			sendXMLArray("eafParticipants", participants, outputStream);
			tierNames = new HashSet<String>();
			tierTypes = new HashSet<String>();
			participants = new HashSet<String>();
			getNameAndTypeInfoFor(tiers, chatNodes, tierNames, tierTypes, participants);
			sendXMLArray("chatTierNames", tierNames, outputStream);
			sendXMLArray("chatTierTypes", tierTypes, outputStream);
			sendXMLArray("chatParticipants", participants, outputStream);
			tierNames = new HashSet<String>();
			tierTypes = new HashSet<String>();
			participants = new HashSet<String>();
			getNameAndTypeInfoFor(tiers, shoeboxNodes, tierNames, tierTypes, participants);
			sendXMLArray("shoeboxTierNames", tierNames, outputStream);
			sendXMLArray("shoeboxTierTypes", tierTypes, outputStream);
			sendXMLArray("shoeboxParticipants", participants, outputStream);
			tierNames = new HashSet<String>();
			tierTypes = new HashSet<String>();
			participants = new HashSet<String>();
			getNameAndTypeInfoFor(tiers, plainTextNodes, tierNames, tierTypes, participants);
			sendXMLArray("plainTextTierNames", tierNames, outputStream);
			sendXMLArray("plainTextTierTypes", tierTypes, outputStream);
			sendXMLArray("plainTextParticipants", participants, outputStream);
			tierNames = new HashSet<String>();
			tierTypes = new HashSet<String>();
			participants = new HashSet<String>();
			getNameAndTypeInfoFor(tiers, xmlTextNodes, tierNames, tierTypes, participants);
			sendXMLArray("xmlTextTierNames", tierNames, outputStream);
			sendXMLArray("xmlTextTierTypes", tierTypes, outputStream);
			sendXMLArray("xmlTextParticipants", participants, outputStream);
			tierNames = new HashSet<String>();
			tierTypes = new HashSet<String>();
			participants = new HashSet<String>();
			getNameAndTypeInfoFor(tiers, htmlTextNodes, tierNames, tierTypes, participants);
			sendXMLArray("htmlTextTierNames", tierNames, outputStream);
			sendXMLArray("htmlTextTierTypes", tierTypes, outputStream);
			sendXMLArray("htmlTextParticipants", participants, outputStream);
			// Mode lists are sent as item elements taken directly from the Constants arrays, in
			// array order.
			String result = "<targetModes>";
			for (int i = 0; i < Constants.targetModes.length; i++)
			{
				result += "<item>" + Constants.targetModes[i] + "</item>";
			}
			result += "</targetModes>";
			outputStream.print(result);
			result = "<caseModes>";
			for (int i = 0; i < Constants.caseModes.length; i++)
			{
				result += "<item>" + Constants.caseModes[i] + "</item>";
			}
			result += "</caseModes>";
			outputStream.print(result);
			result = "<matchModes>";
			for (int i = 0; i < Constants.matchModes.length; i++)
			{
				result += "<item>" + Constants.matchModes[i] + "</item>";
			}
			result += "</matchModes>";
			outputStream.print(result);
			outputStream.flush();
			outputStream.close();
	    	}
	    	catch (Exception ex)
	    	{
	            logger.error("initFlexSearch", ex);
	            throw new ServletException(ex);
	    	}
    	}
    

	/**
	 * Writes a set as a named element with one item child per entry, escaped as element text. Item
	 * order follows HashSet iteration, which is not defined, so the order can differ between
	 * calls.
	 */
	private void sendXMLArray(String arrayName, HashSet<String> set, ServletOutputStream outputStream)
		throws Exception
	{
		String result = "<" + arrayName + ">";
		Iterator<String> iterator = set.iterator();
		while(iterator.hasNext())
		{
			String item = iterator.next();
			result += "<item>" + escapeXML(item) + "</item>";
		}
		result += "</" + arrayName + ">";
		outputStream.write(result.getBytes("UTF-8"));
	}
	

	/**
	 * Returns a fixed fragment giving the client the exact command strings this servlet compares
	 * against, the limits, the splitter and marker tokens used in packed annotations, and UI
	 * labels. The tokens must stay identical to the literals used elsewhere in the class; e.g.
	 * GET_PERSISTENT_CMD carries getPersistentMD, the string doGetAppletRequest checks, and
	 * MAX_TIER_NAMES 300 matches the cap in getNameAndTypeInfoFor.
	 */
	private String constructConstantsXML()
	{
		String result = "<INIT_CMD>initCMD</INIT_CMD><CREATE_QUERY_CMD>createQueryCMD</CREATE_QUERY_CMD><GET_HITS_CMD>getHitsCMD</GET_HITS_CMD><GET_FREQ_INFO_CMD>getFreqInfoCMD</GET_FREQ_INFO_CMD><GET_VIEW_PARAMETERS_CMD>getViewParametersCMD</GET_VIEW_PARAMETERS_CMD><GET_STATISTICS_CMD>getStatisticsCMD</GET_STATISTICS_CMD><SET_DOMAIN_CMD>setDomainCMD</SET_DOMAIN_CMD><DO_QUERY_CMD>doQueryCMD</DO_QUERY_CMD><CANCEL_QUERY_CMD>cancelQueryCMD</CANCEL_QUERY_CMD><PUT_PERSISTENT_CMD>putPersistentCMD</PUT_PERSISTENT_CMD><GET_PERSISTENT_CMD>getPersistentMD</GET_PERSISTENT_CMD><DELETE_PERSISTENT_CMD>deletePersistentCMD</DELETE_PERSISTENT_CMD><SAVE_HITS_UTF16_CMD>saveHitsUTF16CMD</SAVE_HITS_UTF16_CMD><SAVE_HITS_CMD>saveHitsCMD</SAVE_HITS_CMD><BUSY_SAVING_HITS_CMD>busySavingHitsCMD</BUSY_SAVING_HITS_CMD><SAVE_FREQUENCY_INFO_UTF16_CMD>saveFrequencyInfoUTF16CMD</SAVE_FREQUENCY_INFO_UTF16_CMD><SAVE_FREQUENCY_INFO_CMD>saveFrequencyInfoCMD</SAVE_FREQUENCY_INFO_CMD><CHECK_REGEXP_CMD>checkRegularExpressionCMD</CHECK_REGEXP_CMD><MAX_HITS_TO_BE_VIEWED_OR_SAVED>5000</MAX_HITS_TO_BE_VIEWED_OR_SAVED><MAX_FREQUENCY_ITEMS>5000</MAX_FREQUENCY_ITEMS><SAFE_SPLITTER>xxxSAFE_SPLITTERxxx</SAFE_SPLITTER><MODE_SPLITTER>xxxMODE_SPLITTERxxx</MODE_SPLITTER><LAYER_SPLITTER>xxxLAYER_SPLITTERxxx</LAYER_SPLITTER><NUMBER_SPLITTER>xxxNUMBER_SPLITTERxxx</NUMBER_SPLITTER><ANNOTATIONS> Annotation</ANNOTATIONS><CASE_INSENSITIVE> case insensitive</CASE_INSENSITIVE><SUBSTRING_MATCH> substring match</SUBSTRING_MATCH><SINGLE_TIER_HISTORY_KEY>singleTierHistory</SINGLE_TIER_HISTORY_KEY><MULTIPLE_TIER_HISTORY_KEY>multipleTierHistory</MULTIPLE_TIER_HISTORY_KEY><MAX_TIER_NAMES>300</MAX_TIER_NAMES><MAX_TIER_TYPES>300</MAX_TIER_TYPES><MAX_PARTICIPANTS>300</MAX_PARTICIPANTS><N_GRAMS_OVER_ANNOTATIONS> N-gram over annotations</N_GRAMS_OVER_ANNOTATIONS><N_GRAMS_WITHIN_ANNOTATIONS> N-gram within annotation</N_GRAMS_WITHIN_ANNOTATIONS><CASE_SENSITIVE> case sensitive</CASE_SENSITIVE><EXACT_MATCH> exact match</EXACT_MATCH><REGEXP_MATCH> regular expression</REGEXP_MATCH><ALL_TIERS_LABEL> All Tiers </ALL_TIERS_LABEL><TIER_TYPE_LABEL> Tier Type: </TIER_TYPE_LABEL><TIER_NAME_LABEL> Tier Name: </TIER_NAME_LABEL><TIER_PARTICIPANT_LABEL> Participant: </TIER_PARTICIPANT_LABEL><NULL_STRING>xxxNULL_STRINGxxx</NULL_STRING><N_GRAM_WILDCARD>#</N_GRAM_WILDCARD><CONSTRAINT_SPLITTER>:</CONSTRAINT_SPLITTER><UNDEFINED_CONSTRAINT>XXXX</UNDEFINED_CONSTRAINT><CONSTRAINT_NONE>cns none</CONSTRAINT_NONE><CONSTRAINT_POSITION_EQUAL>cns an=:</CONSTRAINT_POSITION_EQUAL><CONSTRAINT_POSITION_MORE>cns an+:</CONSTRAINT_POSITION_MORE><CONSTRAINT_POSITION_LESS>cns an-:</CONSTRAINT_POSITION_LESS><CONSTRAINT_TIME_EQUAL>cns ms=:</CONSTRAINT_TIME_EQUAL><CONSTRAINT_TIME_MORE>cns ms+:</CONSTRAINT_TIME_MORE><CONSTRAINT_TIME_LESS>cns ms-:</CONSTRAINT_TIME_LESS><CONSTRAINT_ALIGNED>cns aligned</CONSTRAINT_ALIGNED><CONSTRAINT_OVERLAP>cns overlap</CONSTRAINT_OVERLAP><CONSTRAINT_LEFT_OVERLAP>cns l overlap</CONSTRAINT_LEFT_OVERLAP><CONSTRAINT_RIGHT_OVERLAP>cns r overlap</CONSTRAINT_RIGHT_OVERLAP><CONSTRAINT_SURROUNDING>cns surrounding</CONSTRAINT_SURROUNDING><CONSTRAINT_WITHIN>cns within</CONSTRAINT_WITHIN><CONSTRAINT_NO_OVERLAP>cns no overlap</CONSTRAINT_NO_OVERLAP><CONSTRAINT_BEGIN_BEGIN_EQUAL>cns bb=:</CONSTRAINT_BEGIN_BEGIN_EQUAL><CONSTRAINT_BEGIN_BEGIN_MORE>cns bb+:</CONSTRAINT_BEGIN_BEGIN_MORE><CONSTRAINT_BEGIN_BEGIN_LESS>cns bb-:</CONSTRAINT_BEGIN_BEGIN_LESS><CONSTRAINT_BEGIN_END_EQUAL>cns be=:</CONSTRAINT_BEGIN_END_EQUAL><CONSTRAINT_BEGIN_END_MORE>cns be+:</CONSTRAINT_BEGIN_END_MORE><CONSTRAINT_BEGIN_END_LESS>cns be-:</CONSTRAINT_BEGIN_END_LESS><CONSTRAINT_END_BEGIN_EQUAL>cns eb=:</CONSTRAINT_END_BEGIN_EQUAL><CONSTRAINT_END_BEGIN_MORE>cns eb+:</CONSTRAINT_END_BEGIN_MORE><CONSTRAINT_END_BEGIN_LESS>cns eb-:</CONSTRAINT_END_BEGIN_LESS><CONSTRAINT_END_END_EQUAL>cns ee=:</CONSTRAINT_END_END_EQUAL><CONSTRAINT_END_END_MORE>cns ee+:</CONSTRAINT_END_END_MORE><CONSTRAINT_END_END_LESS>cns ee-:</CONSTRAINT_END_END_LESS><COMPLEX_QUERY_INDICATOR>xxxCOMPLEX_QUERY_INDICATORxxx</COMPLEX_QUERY_INDICATOR>";
		return result;
	}

	
	/**
	 * Expands top nodes into the set of transcription node ids the user can reach. A top node that
	 * is itself of type 8 is kept only if hasAccessTo allows it. Any other node contributes its
	 * type-8 descendants in the six listed MIME types, looked up with the user id. The HashSet
	 * removes nodes reached through overlapping subtrees, so the result has no duplicates and no
	 * defined order.
	 */
	private ArrayList<String> getUserDomain(ArrayList<String> nodes, String userId)
	{
		String[] types = {"text/x-eaf+xml", "text/x-chat", "text/x-shoebox-text", "text/plain", "text/xml", "text/html"};
		CorpusStructureDB csdb = AnnexUtil.getCorpusStructureDB();
		HashSet<String> nodeSubdomain = new HashSet<String>();	
		for (int i = 0; i < nodes.size(); i++)
		{
			String rootNode = nodes.get(i);
			// node type 8 is a transcription node
			if (csdb.getNode(rootNode).getNodeType() == 8)
			{
				if (AnnexUtil.hasAccessTo(userId, rootNode))
				{
					nodeSubdomain.add(rootNode);
				}	
			}
			else
			{
				String[] foundNodes = csdb.getDescendants(rootNode, 8, types, userId, false);
				for (int j = 0; j < foundNodes.length; j++)
				{
					nodeSubdomain.add(foundNodes[j]);
				}
			}
		}
		ArrayList<String> result = new ArrayList<String>(nodeSubdomain);
		return result;
	}

	
	/**
	 * Filters nodes to those that appear in search.tiers with the given transcription_type,
	 * keeping the input order. All matching ids are loaded into a set first, so each membership
	 * test is a hash lookup. On any exception the error is logged and whatever was added so far is
	 * returned, which may be an empty list.
	 */
	private ArrayList<String> keepIndexedNodes(ArrayList<String> nodes, int transcriptionType)
	{
		ArrayList<String> result = new ArrayList<String>();
		try
		{
			HashSet<String> nodeSet = new HashSet<String>();
			// transcriptionType is an int, so the concatenation puts a plain number into the SQL
			// text.
			String node_query = "select node_id from " +
								"search.tiers where transcription_type = " +
								transcriptionType;
			ResultSet nodesRS = AnnexUtil.getSearchClient().executeSQLQuery(node_query);
			while(nodesRS.next())
			{
				String node = nodesRS.getString(1);
				nodeSet.add(node);
			}
			for (int i = 0; i < nodes.size(); i++)
			{
				if (nodeSet.contains(nodes.get(i)))
				{
					result.add(nodes.get(i));
				}
			}
		}
		catch (Exception ex)
		{
                logger.error("keepIndexedNodes", ex);
        }
		return result;
	}


	/**
	 * Fills the three output sets with the distinct non-empty tier names, tier types and
	 * participants of rows whose node_id is in nodes. The sets are cleared first so a reused set
	 * never mixes lists, and a null result set leaves them empty. Columns are read by position (1
	 * node_id, 2 tier_name, 3 tier_type, 4 participant), matching the select in both init methods.
	 */
	private void getNameAndTypeInfoFor(ResultSet rs,
	                                   ArrayList<String> nodes,
					                   HashSet<String> tierNames,
					                   HashSet<String> tierTypes,
					                   HashSet<String> participants)
	{
		HashSet<String> nodeSet = new HashSet<String>(nodes);
		tierNames.clear();
		tierTypes.clear();
		participants.clear();
		if (rs == null) return;
		try
		{
			// Rewinding lets the same result set be scanned once per node list.
			rs.beforeFirst();
	    	while(rs.next())
	    	{
	    		if (nodeSet.contains(rs.getString(1)))
	    		{
	    			String name = rs.getString(2);
	    			if ((name != null) && (name.length() > 0)) tierNames.add(name);
	    			String type = rs.getString(3);
	    			if ((type != null) && (type.length() > 0)) tierTypes.add(type);
	    			String participant = rs.getString(4);
	    			if ((participant != null) && (participant.length() > 0)) participants.add(participant);
	    		}
	    	}
	    	// More than 300 distinct values empties the set rather than truncating it: 301 tier
	    	// names are sent as an empty list. 300 is also the MAX_TIER_NAMES, MAX_TIER_TYPES and
	    	// MAX_PARTICIPANTS value in the constants reply.
	    	if (tierNames.size() > 300) tierNames.clear();
	    	if (tierTypes.size() > 300) tierTypes.clear();
	    	if (participants.size() > 300) participants.clear();
		}
		catch (Exception ex)
		{
                    logger.error("getNameAndTypeInfoFor", ex);
        }
	}

	
	
	/**
	 * Processes a post request.
	 * @param request The servlet request.
	 * @param response The servlet response.
	 * @exception IOException Thrown in case of I/O problems.
	 * @exception ServletException Thrown in case of general servlet problems.
	 */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
    	doGet(request, response);
	}


    /**
     * Handles the line protocol. The body begins with three lines (domain id, query id, command),
     * followed by command-specific lines in a fixed order. Replies are written as lines, and
     * multi-value replies start with a count line that tells the reader how many lines follow. An
     * unrecognised command gets an empty reply, while a body with fewer than three lines leaves
     * command null and equals throws.
     */
    public void doGetAppletRequest(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException
	{
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");
		HttpSession session = request.getSession();
		// The reader is obtained after the UTF-8 request encoding is set, so non-ASCII lines in
		// the body decode as UTF-8.
		BufferedReader input = request.getReader();
		String domainId = input.readLine();
        String queryId = input.readLine();
        String command = input.readLine();
        PrintWriter out = response.getWriter();
        if (command.equals("initCMD"))
        {
            initSearch(request, response, domainId);
        }
        else if (command.equals("putPersistentCMD"))
        {
            String key = input.readLine();
            String persistent = input.readLine();
            String userId = (String)session.getAttribute(UID_ATTRIBUTE);
       		logger.debug("key: " + key);
       		// Only the first 40 characters of the value are logged; Math.min keeps substring in
       		// range for shorter values.
       		logger.debug("value part: " + persistent.substring(0, Math.min(40, persistent.length())));
       		logger.debug("value size: " + persistent.length());
        }
        else if (command.equals("getPersistentMD"))
        {
            String key = input.readLine();
            String userId = (String)session.getAttribute(UID_ATTRIBUTE);
            // Replies with the marker that the constants reply publishes as NULL_STRING.
            out.println("xxxNULL_STRINGxxx");
        }
        else if (command.equals("deletePersistentCMD"))
        {
            String key = input.readLine();
            String userId = (String)session.getAttribute(UID_ATTRIBUTE);
        }
        else if (command.equals("createQueryCMD"))
        {
            String newQueryId = Integer.toString(queryIdCounter.getAndIncrement());
            try
            {
                setSessionAttribute(session, newQueryId, domainId, AnnexUtil.getSearchClient().createQuery());
            }
            catch(Exception ex)
            {
	            logger.error("error while creating query object", ex);
            }
            // The id is printed whether or not creation succeeded, since the catch above only
            // logs.
            out.println(newQueryId);
        }
        else if (command.equals("getHitsCMD"))
        {
			// Three more lines follow the header: from, to and context size, each parsed as an
			// int. The reply is the hit count, then one sendHit block per hit.
			int from = Integer.parseInt(input.readLine());
			int to = Integer.parseInt(input.readLine());
			int contextSize = Integer.parseInt(input.readLine());
			ArrayList<SearchHit> hits =
							((PostgresQuery)getSessionAttribute(request.getSession(), queryId, domainId))
								.getHits(from, to, contextSize);
			out.println(hits.size());
			for (int i = 0; i < hits.size(); i++)
			{
			    SearchHit item = hits.get(i);
			    sendHit(item, out);
			}
		}
        else if (command.equals("getFreqInfoCMD"))
        {
			// Two more lines, from and to. The reply is the row count, then one sendFrequencyInfo
			// block per row.
			int from = Integer.parseInt(input.readLine());
			int to = Integer.parseInt(input.readLine());
			ArrayList<FrequencyInfo> freqInfo =
							((PostgresQuery)getSessionAttribute(request.getSession(), queryId, domainId))
								.getFrequencyInfo(from, to);
			out.println(freqInfo.size());
			for (int i = 0; i < freqInfo.size(); i++)
			{
			    FrequencyInfo item = freqInfo.get(i);
			    sendFrequencyInfo(item, out);
			}
		}
        else if (command.equals("getViewParametersCMD"))
        {
            int annId = Integer.parseInt(input.readLine());
            ArrayList<Object> parameters = ((PostgresQuery)getSessionAttribute(request.getSession(), queryId, domainId)).getViewerParametersFor(annId, 0);
            // The leading 4 is the number of value lines that follow: node id, tier name, begin
            // time, end time.
            out.println(4);
            out.println(parameters.get(0));
            out.println(parameters.get(1));
            out.println(parameters.get(2));
            out.println(parameters.get(3));
        }
        else if (command.equals("getStatisticsCMD"))
        {
            SearchStatistics stat =
	            ((PostgresQuery)getSessionAttribute(request.getSession(), queryId, domainId)).getSearchStatistics();
            // The leading 5 is the number of statistics lines that follow, in this order.
            out.println(5);
        	out.println(stat.nHits);
        	out.println(stat.nAnnotationsWithHit);
        	out.println(stat.nAnnotationsSearched);
        	out.println(stat.progress);
        	out.println(stat.nFrequencyInfoItems);
        }
        else if (command.equals("doQueryCMD"))
        {
            PostgresQuery query = ((PostgresQuery)getSessionAttribute(request.getSession(), queryId, domainId));
            // The domain types line must come before the encoded query line, since both are read
            // in that order from the body. Matching uses the same lowercase substring test as the
            // flex branch.
            String domainTypes = input.readLine();
            ArrayList<String> nodes = new ArrayList<String>();
            if (domainTypes.toLowerCase().indexOf("eaf") >= 0) nodes.addAll((ArrayList<String>)getSessionAttribute(session, "eafNodes", domainId));
            if (domainTypes.toLowerCase().indexOf("chat") >= 0) nodes.addAll((ArrayList<String>)getSessionAttribute(session, "chatNodes", domainId));
            if (domainTypes.toLowerCase().indexOf("shoebox") >= 0) nodes.addAll((ArrayList<String>)getSessionAttribute(session, "shoeboxNodes", domainId));
            if (domainTypes.toLowerCase().indexOf("plaintext") >= 0) nodes.addAll((ArrayList<String>)getSessionAttribute(session, "plainTextNodes", domainId));
            if (domainTypes.toLowerCase().indexOf("xmltext") >= 0) nodes.addAll((ArrayList<String>)getSessionAttribute(session, "xmlTextNodes", domainId));
            if (domainTypes.toLowerCase().indexOf("htmltext") >= 0) nodes.addAll((ArrayList<String>)getSessionAttribute(session, "htmlTextNodes", domainId));
            query.doQuery(nodes, input.readLine());
            // 0 acknowledges the command once doQuery has returned.
            out.println(0);
        }
        else if (command.equals("cancelQueryCMD"))
        {
    		((PostgresQuery)getSessionAttribute(request.getSession(), queryId, domainId)).cancelQuery();
            out.println(0);
        }
        out.flush();
        out.close();
        input.close();
    }

	
    /**
     * Writes one hit as lines: the count 13, the thirteen scalar fields in this fixed order, then
     * the left context size and entries, then the right context size and entries. Line breaks are
     * stripped from the annotation and context lines so each of those values takes exactly one
     * line and the reader's counts stay right.
     */
    private void sendHit(SearchHit hit,
			                PrintWriter out)
	{
	    out.println(13);
		out.println(hit.annotation.replaceAll("\n", "").replaceAll("\r", ""));
		out.println(hit.aligned);
		out.println(hit.beginTime);
		out.println(hit.endTime);
		out.println(hit.hitLength);
		out.println(hit.hitNumberInAnnotation);
		out.println(hit.hitPositionInAnnotation);
		out.println(hit.positionInTier);
		out.println(hit.tierName);
		out.println(hit.tierType);
		out.println(hit.participant);
		out.println(hit.transcriptionNodeId);
		out.println(hit.transcriptionName);
	    out.println(hit.leftContext.size());
        for (int i = 0; i < hit.leftContext.size(); i++)
	    {
        	out.println(((String)hit.leftContext.get(i)).replaceAll("\n", "").replaceAll("\r", ""));
    	}
        out.println(hit.rightContext.size());
        for (int i = 0; i < hit.rightContext.size(); i++)
	    {
        	out.println(((String)hit.rightContext.get(i)).replaceAll("\n", "").replaceAll("\r", ""));
    	}
	}

	
    /**
     * Writes one frequency row as the count 7 followed by its seven fields in this fixed order.
     * Only the annotation has line breaks removed.
     */
    private void sendFrequencyInfo(FrequencyInfo info,
			                          PrintWriter out)
	{
	    out.println(7);
	    out.println(info.nOccurences);
		out.println(info.annotation.replaceAll("\n", "").replaceAll("\r", ""));
	    out.println(info.numberOfHits);
		out.println(info.hitPositionInAnnotation);
		out.println(info.hitLength);
		out.println(info.annId);
		out.println(info.fileIndex);
	}

	
	/**
	 * Line form of domain initialisation; the order of lines is the protocol. It writes the
	 * top-node names line and the six list sizes. Then, for each list in the order of the
	 * variables below, it writes count-prefixed blocks of tier names, tier types and participants,
	 * and finally the search modes of a new query. Exceptions are only logged, so the client
	 * receives whatever lines were written before the failure.
	 */
	private void initSearch(HttpServletRequest request, HttpServletResponse response, String domainId)
		throws IOException, ServletException
	{
    	try
    	{
			HttpSession session = request.getSession();
			String userId = (String)session.getAttribute(UID_ATTRIBUTE);
			logger.debug("got userid: "+userId);
			PrintWriter pw = response.getWriter();
			ArrayList<String> topNodes = (ArrayList<String>)getSessionAttribute(session, "domainTopNodes", domainId);
			HashSet<String> hashSet = new HashSet<String>(); // for getting unique node names
			String topNodeNames = "";
			int maxNames = 7;
			for (int i = 0; (i < topNodes.size()) && (hashSet.size() < maxNames); i++)
			{	
				String newNodeName = AnnexUtil.getNameFor(topNodes.get(i)); 
				if (!hashSet.contains(newNodeName))
				{
					topNodeNames += ", " + newNodeName;
					hashSet.add(newNodeName);
				}
			}
			topNodeNames = topNodeNames.substring(2); // strip leading ","
			if (topNodes.size() > maxNames) topNodeNames += ", ...";
			pw.println(topNodeNames);
			ArrayList<String> domain = getUserDomain(topNodes, userId);
			setSessionAttribute(session, "domainNodes", domainId, domain);
			ArrayList<String> eafNodes = keepIndexedNodes(domain, 0);
			setSessionAttribute(session, "eafNodes", domainId, eafNodes);
			ArrayList<String> chatNodes = keepIndexedNodes(domain, 1);
			setSessionAttribute(session, "chatNodes", domainId, chatNodes);
			ArrayList<String> shoeboxNodes = keepIndexedNodes(domain, 2);
			setSessionAttribute(session, "shoeboxNodes", domainId, shoeboxNodes);
			ArrayList<String> plainTextNodes = keepIndexedNodes(domain, 3);
			setSessionAttribute(session, "plainTextNodes", domainId, plainTextNodes);
			ArrayList<String> xmlTextNodes = keepIndexedNodes(domain, 5);
			setSessionAttribute(session, "xmlTextNodes", domainId, xmlTextNodes);
			ArrayList<String> htmlTextNodes = keepIndexedNodes(domain, 4);
			setSessionAttribute(session, "htmlTextNodes", domainId, htmlTextNodes);
			pw.println(eafNodes.size());
			pw.println(chatNodes.size());
			pw.println(shoeboxNodes.size());
			pw.println(plainTextNodes.size());
			pw.println(xmlTextNodes.size());
			pw.println(htmlTextNodes.size());
			ResultSet tiers =
				AnnexUtil.getSearchClient()
					.executeSQLQuery("select node_id, tier_name, tier_type, participant from " +
				                          "search.tiers");
			HashSet<String> tierNames = new HashSet<String>();
			HashSet<String> tierTypes = new HashSet<String>();
			HashSet<String> participants = new HashSet<String>();
			getNameAndTypeInfoFor(tiers, eafNodes, tierNames, tierTypes, participants);
			sendLinesToApplet(new ArrayList<String>(tierNames), pw);
			sendLinesToApplet(new ArrayList<String>(tierTypes), pw);
			sendLinesToApplet(new ArrayList<String>(participants), pw);
			tierNames = new HashSet<String>();
			tierTypes = new HashSet<String>();
			participants = new HashSet<String>();
			getNameAndTypeInfoFor(tiers, chatNodes, tierNames, tierTypes, participants);
			sendLinesToApplet(new ArrayList<String>(tierNames), pw);
			sendLinesToApplet(new ArrayList<String>(tierTypes), pw);
			sendLinesToApplet(new ArrayList<String>(participants), pw);
			tierNames = new HashSet<String>();
			tierTypes = new HashSet<String>();
			participants = new HashSet<String>();
			getNameAndTypeInfoFor(tiers, shoeboxNodes, tierNames, tierTypes, participants);
			sendLinesToApplet(new ArrayList<String>(tierNames), pw);
			sendLinesToApplet(new ArrayList<String>(tierTypes), pw);
			sendLinesToApplet(new ArrayList<String>(participants), pw);
			tierNames = new HashSet<String>();
			tierTypes = new HashSet<String>();
			participants = new HashSet<String>();
			getNameAndTypeInfoFor(tiers, plainTextNodes, tierNames, tierTypes, participants);
			sendLinesToApplet(new ArrayList<String>(tierNames), pw);
			sendLinesToApplet(new ArrayList<String>(tierTypes), pw);
			sendLinesToApplet(new ArrayList<String>(participants), pw);
			tierNames = new HashSet<String>();
			tierTypes = new HashSet<String>();
			participants = new HashSet<String>();
			getNameAndTypeInfoFor(tiers, xmlTextNodes, tierNames, tierTypes, participants);
			sendLinesToApplet(new ArrayList<String>(tierNames), pw);
			sendLinesToApplet(new ArrayList<String>(tierTypes), pw);
			sendLinesToApplet(new ArrayList<String>(participants), pw);
			tierNames = new HashSet<String>();
			tierTypes = new HashSet<String>();
			participants = new HashSet<String>();
			getNameAndTypeInfoFor(tiers, htmlTextNodes, tierNames, tierTypes, participants);
			sendLinesToApplet(new ArrayList<String>(tierNames), pw);
			sendLinesToApplet(new ArrayList<String>(tierTypes), pw);
			sendLinesToApplet(new ArrayList<String>(participants), pw);
			// Unlike the flex variant, the default query is created last, after all tier data has
			// been sent, and its search modes end the reply.
			PostgresQuery query = AnnexUtil.getSearchClient().createQuery();
			setSessionAttribute(session, "query", domainId, query);
			sendLinesToApplet(query.getSearchModes(), pw);
            // The tier result set is closed only after all six scans, since each scan rewinds it.
            tiers.close();
    		logger.debug("closing applet communication after init");
            pw.flush();
            pw.close();
    	}
    	catch (Exception ex)
    	{
            logger.error("initSearch", ex);
        }
	}

	
	/**
	 * Each value has CR and LF removed so it takes exactly one line, which keeps the leading count
	 * equal to the number of lines that follow. The flush after every list pushes each block out
	 * as soon as it is complete.
	 */
	private void sendLinesToApplet(ArrayList<String> lines,
								   PrintWriter pw)
	{
		pw.println(lines.size());
		for (int i = 0; i < lines.size(); i++)
		{
			pw.println(lines.get(i).replaceAll("\n", "").replaceAll("\r", ""));
		}
		pw.flush();
	}


    /**
     * Session keys are the name followed directly by domainId, e.g. name eafNodes with domainId 12
     * gives eafNodes12. Query objects use the query id as name, so query 3 in domain 12 is stored
     * under 312.
     */
    private void setSessionAttribute(HttpSession session, String name, String domainId, Object attr)
    {
        session.setAttribute(name + domainId, attr);
    }


    /**
     * Reads with the same name + domainId key. A key that was never set returns null, which
     * callers cast and use as is.
     */
    private Object getSessionAttribute(HttpSession session, String name, String domainId)
    {
    	return session.getAttribute(name + domainId);
    }
}
