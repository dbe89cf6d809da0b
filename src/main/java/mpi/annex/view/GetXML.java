/*
 * Loads the transcription file for a node id, parses it and returns it as XML, while preparing the
 * per-key SessionData that GetWaveformData reads later. It gets or creates the session map and the
 * SessionData for the key, then stores the parsed transcription. It tries to attach a streaming
 * URL for the master media, resolving its name through the corpus database with mp4 and wav
 * fallbacks. Finally it records the master audio path, or a 'none:' marker, in the session before
 * writing the XML. A missing file raises IOException and an invalid parse raises ServletException.
 */
package mpi.annex.view;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import mpi.annex.data.AnnexMediaDescriptor;
import mpi.annex.data.AnnexTranscription;
import mpi.annex.util.AnnexUtil;
import mpi.corpusstructure.CorpusStructureDB;
import mpi.corpusstructure.StreamingPreparation;
import mpi.util.MimeType;

import org.apache.log4j.Logger;

/**
 * A servlet for retrieving a transcription XML file for a given node id.
 */
public class GetXML extends HttpServlet {
	private String webDir;
	private static Logger logger = Logger.getLogger("ANNEX.GetXML");
	private String dbname;
	private String user;
	private String passwd;
    private String anonymizerHost;
    private int anonymizerPort;
    private String streamingURL;

	private String audioType = "audio/x-wav";

	// Initialize the servlet.
	public void init() {
		webDir = getServletContext().getRealPath("/") + "/";
		// Configuration is copied once when the servlet starts, and each request uses these
		// copies.
		dbname = AnnexUtil.corpusDbURL;
    	user = AnnexUtil.corpusDbUser;
    	passwd = AnnexUtil.corpusDbPassword;
        anonymizerHost = AnnexUtil.anonymizerHost;
        anonymizerPort = new Integer(AnnexUtil.anonymizerPort).intValue();
        streamingURL = AnnexUtil.streamingURL;
	}

	// Respond to the user's request.
	public void doPost(HttpServletRequest req, HttpServletResponse res)
		throws IOException, ServletException {
		logger.info("GetXML starting.");
		logger.info("REQ: " + req.getQueryString());

		HttpSession hs = req.getSession(true);
		String key = req.getParameter("key");
		logger.info("key = " + key);
		// get the right sessiondata reference.
		HashMap sessions = (HashMap)hs.getAttribute("sessions");
		if (sessions == null) {
			sessions = new HashMap();
			hs.setAttribute("sessions", sessions);
		}
		SessionData sd = (SessionData)sessions.get(key);
		// Reusing a key keeps its SessionData and overwrites the transcription and audio file set
		// below.
		if (sd == null) {
			sd = new SessionData(key);
			sessions.put(key, sd);
		}
		logger.info("sd: " + sd);
		String nodeid = req.getParameter("nodeid");
        logger.info("nodeid = " + nodeid);

		String fp = AnnexUtil.getFilePathFor(nodeid);
		logger.info("real_path: " + fp);

		File inp = new File(fp);
        logger.info(inp.getAbsolutePath());
		// A missing transcription file aborts the request with IOException before any parsing.
		if (!inp.exists()) {
			logger.error("No file: \"" + fp + "\"");
      		throw new IOException("No such file: \"" +
				fp + "\".");
		}

    	AnnexTranscription at = null;

		logger.info("Starting parse...");
		at = new AnnexTranscription(nodeid, inp);

        // A constructor cannot return null, so validity alone picks the branch.
        if (at != null && at.isValid()) {
        	sd.setAnnexTranscription(at);
        	CorpusStructureDB db = AnnexUtil.getCorpusStructureDB();

            AnnexMediaDescriptor amd = at.getMasterMedia();
            String mediaName = null;
            String mimeType = null;
            String mediaID = null;

            logger.info("Begin streaming info.");
            
            if (amd!= null) {
            	mediaName = amd.fileName;
            	mimeType = MimeType.getMimeTypeStringFromExtension(mediaName);
                try {
                	// take into account wrong extensions
                	mediaID= db.resolveNameInAnnotationContext(nodeid, mediaName,null);
                    logger.info("media_id:" + mediaID);
                    // check for different files with the same name
                	if(mediaID==null){
                		ArrayList list = at.getAllMasterMedia();
                		amd = (AnnexMediaDescriptor)list.get(0);
                		// Drops the last three characters of the first master media name and tries
                		// mp4, then wav, so 'rec.mpg' becomes 'rec.mp4'.
                		String fn = amd.fileName.substring(0,amd.fileName.length()-3);
                		mediaName = fn + "mp4";
                		mediaID= db.resolveNameInAnnotationContext(nodeid, mediaName,null);           		 
                        logger.info("media_id:" + mediaID);
                	}
                	 if(mediaID==null){
                		ArrayList list = at.getAllMasterMedia();
                		amd = (AnnexMediaDescriptor)list.get(0);
                		String fn = amd.fileName.substring(0,amd.fileName.length()-3);
                		mediaName = fn + "wav";
                		mediaID= db.resolveNameInAnnotationContext(nodeid, mediaName,null);           		 
                	}
                    String fp2 = AnnexUtil.getFilePathFor(mediaID);
                    logger.info("fp:" + fp2);
                    if (fp2 != null) {
                    	inp = new File(fp2);
                    	// Streaming is attempted only for an existing file when the corpus
                    	// database handle is present.
                    	if (!inp.exists() || db == null) {
                    		inp = null;
                    	}
                	    if (inp != null) {
	            			String sURL = null;
	            			// Opened with the stored database credentials and closed in the
	            			// finally block even when the link lookup throws.
	            			StreamingPreparation sp = new StreamingPreparation(dbname, user, passwd, anonymizerHost, anonymizerPort);
	            			try {
	            			if (nodeid.equals("") || nodeid == null) {
	                            inp = null;
	                        }
	                        if (inp != null) {
	    			             sURL = sp.getStreamingLinkString(mediaID);
	    			             logger.info("sURL:" + sURL);
	    			             logger.info("mediaFilename:" + mediaName);
	    			             if (sURL != null) {
                                     logger.debug("streaming url: " + streamingURL);
	    			        	   // The stream is registered under the media name as the
	    			        	   // configured base URL followed by the returned link string.
	    			        	   at.addStream(mediaName, streamingURL+sURL);
	    		                }
	                        }
	            			} finally {
	            				sp.close();
	            			}
	            	    }
                    }

	            } catch (Exception e) {
                    // Streaming failures are only printed; master audio handling and XML output
                    // still go ahead.
                    e.printStackTrace();
                }
            }

            
			// The master audio ends up as a filesystem path in SessionData or as one of three
			// 'none:' markers, which say whether the audio, its context entry or its file is
			// missing.
			amd = at.getMasterAudio();
			if(amd != null){

				mediaID = db.resolveNameInAnnotationContext(nodeid, amd.fileName, null);

				if (mediaID != null) {
					fp = AnnexUtil.getFilePathFor(mediaID);
					logger.info("masterAudioPath: " + fp);
					inp = new File(fp);
				} else {
					inp = null;
				}
				if (inp != null) {
					if (!inp.exists()) {
						System.out.println("MasterAudio fp does not exist.");
						inp = null;
						sd.setAudioFile("none:noMasterAudioFile");
					} else {
						sd.setAudioFile(fp);
					}
				} else {
					sd.setAudioFile("none:noMasterAudioContext");
				}
			} else {
				sd.setAudioFile("none:noMasterAudio");
			}
			// A marker is passed to the transcription as it is; otherwise the transcription keeps
			// the audio's file name, while SessionData holds the full path that GetWaveformData
			// opens.
			if (sd.getAudioFile().indexOf("none:") == 0) {
				at.setMasterAudio(sd.getAudioFile());
			} else {
				at.setMasterAudio(amd.fileName);
			}
                
			logger.info("Outputting XML...");
			// Writes the whole transcription as a single UTF-8 XML response.
			String xml = at.toXMLString();
			res.setContentType("text/xml; charset=UTF-8");
			res.getWriter().println(xml);
		} else {
			if (at == null) {
				logger.error("The at was null!");
			} else {
				logger.error("The at was not null, but invalid!");
			}
			logger.error("AnnexTranscription is null (parse error?)!");
			// An invalid parse ends the request with ServletException instead of a response body.
			throw new ServletException("Error in creating transcription. The file could not be parsed.");
		}
	}

	public void doGet(HttpServletRequest req, HttpServletResponse res)
      	throws IOException, ServletException {
		doPost(req, res);
	}
}
