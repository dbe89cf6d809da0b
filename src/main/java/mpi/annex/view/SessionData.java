/*
 * Holds the state for one key of a viewer session and is kept in the HashMap stored under the HTTP
 * session attribute 'sessions'. GetXML creates it for a key and sets the parsed transcription and
 * the master audio path or 'none:' marker, and GetWaveformData later reads that audio path. Most
 * members are plain get and set pairs. The rest keep a list of media file names with lookup by
 * index or by name ending, a list of PNG files, and a validity flag that starts false.
 */
package mpi.annex.view;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import mpi.annex.data.AnnexTranscription;
import mpi.corpusstructure.StreamingPreparation;

import org.apache.log4j.Logger;

public class SessionData implements Serializable {
	/**
	 * Replaced by the constructor argument, which GetXML passes as the key it uses in the session
	 * map.
	 */
	private String ID = "0";
	private String nodeid = null;
	private String urid = null;
	private String jsessionid = null;
	private String thePath = "";
	// root!
	private String webDir = "";

	private String uaType = "general";
	private String OSName = "unix";
	private String IPNumber = "";
	private String styleSheet = ".css";
	private File PNGFile = null;

	private static Logger logger = Logger.getLogger("ANNEX.SessionData");

	/**
	 * Sessions start in kiosk mode and anonymous.
	 */
	private boolean kioskMode = true;
	private UserData userData = null;
	private boolean anonymous = true;
	private DBInterface db_conn = null;
	private boolean locked = false;

	public boolean getLocked() {
		return locked;
	}
	public void setLocked(boolean b) {
		locked = b;
	}

	private StreamingPreparation sp = null;
	private String slID = null;

	private String msg = "";

	private String mediaFilename = null;

	private String parameters = "";

	/**
	 * frames and pngs are created only here, and since this is the only constructor, addPng can
	 * rely on pngs being non-null.
	 */
	public SessionData(String id) {
		ID = id;
		frames = new HashMap();
		pngs = new ArrayList(8);
		logger.info("SessionData (" + id + ") initialised.");
	}

	/**
	 * False until validate is called; invalidate also resets mediaType to 'none'.
	 */
	private boolean valid = false;
	public void invalidate() {
		valid = false;
		mediaType = "none";
	}
	public void validate() {
		valid = true;
	}
	public boolean isInvalid() {
		return !valid;
	}

	public String getID() {
		return ID;
	}
	public void setThePath(String tp) {
		thePath = tp;
	}
	public String getNodeID() {
		return nodeid;
	}
	public void setNodeID(String i) {
		nodeid = i;
	}
	public String getURID() {
		return urid;
	}
	public void setURID(String u) {
		urid = u;
	}
	public void setJSessionID(String j) {
		jsessionid = j;
	}
	public String getJSessionID() {
		return jsessionid;
	}
	public String getThePath() {
		return thePath;
	}
	public void setWebDir(String dir) {
		webDir = dir;
	}
	public String getWebDir() {
		return webDir;
	}

	
	private HashMap frames;

    private String mediaType = "none";

    private String mediaURL = "";
    private String sMediaURL = "";

    /**
     * Null until set; GetXML stores a filesystem path or a 'none:' marker here, and
     * GetWaveformData opens whatever it finds.
     */
    private String audioFile = null;

	private AnnexTranscription at= null;

    public void setMediaType(String mt) {
	mediaType = mt;
    }
    public String getMediaType() {
	return mediaType;
    }

    public void setMediaURL(String url) {
	mediaURL = url;
    }
    public String getMediaURL() {
	return mediaURL;
    }

    public void setSMediaURL(String url) {
	sMediaURL = url;
    }
    public String getSMediaURL() {
	return sMediaURL;
    }

    public void setAudioFile(String wavURL) {
	audioFile = wavURL;
    }
    public String getAudioFile() {
	return audioFile;
    }

	public void setAnnexTranscription(AnnexTranscription at) {
		this.at = at;
	}
	public AnnexTranscription getAnnexTranscription() {
		return at;
	}

	/**
	 * Names are kept in insertion order, and getWav and getMedia(String) search them from the
	 * front; selectedMedia is -1 until selectMedia is called.
	 */
	private Vector mediaList = new Vector();
	private int selectedMedia = -1;

    public void addMedia(String filename) {
    	mediaList.add(filename);
    }
    public Vector getMediaList() {
    	return mediaList;
    }
    public int getMediaCount() {
    	return mediaList.size();
    }
    public String getMedia(int i) {
    	// elementAt throws ArrayIndexOutOfBoundsException for an index outside 0 to size-1.
    	return (String)mediaList.elementAt(i);
    }
    public void selectMedia(int i) {
    	// The index is stored without being checked against the list size.
    	selectedMedia = i;
    }
    public int getSelectedMediaIndex() {
    	return selectedMedia;
    }

    public void setUaType(String r) {
	uaType = r;
    }
    public String getUaType() {
	return uaType;
    }


    public void setOSName(String r) {
	OSName = r;
    }
    public String getOSName() {
	return OSName;
    }
    public void setStyleSheet(String r) {
	styleSheet = r;
    }
    public String getStyleSheet() {
	return styleSheet;
    }

    public boolean getKioskMode() {
	// This class has no setter for the flag, so it stays true.
	return kioskMode;
    }

    // userdata
	public boolean getAnonymous() {
		return anonymous;
	}
	public void setAnonymous(boolean a) {
		anonymous = a;
	}
	public void setUserData(UserData d) {
		userData = d;
	}
	public UserData getUserData() {
		return userData;
	}

	// db connection
	public void setDBConn(DBInterface db_conn) {
		this.db_conn = db_conn;
	}
	public DBInterface getDBConn() {
		return db_conn;
	}

	// for PNG
	public void setPNGFile(File f) {
		this.PNGFile = f;
	}
	public File getPNGFile() {
		return PNGFile;
	}

	// Streaming functionality.
	public void setSP(StreamingPreparation sp) {
		this.sp = sp;
	}
	public StreamingPreparation getSP() {
		return sp;
	}

	public void setStreamingLinkID(String id) {
		this.slID = id;
	}
	public String getStreamingLinkID() {
		return slID;
	}

	public void setMessage(String msg) {
		this.msg = msg;
	}
	public String getMessage() {
		return msg;
	}

	public void setMediaFilename(String mfn) {
		this.mediaFilename = mfn;
	}
	public String getMediaFilename() {
		return this.mediaFilename;
	}

	public void setParameters(String p) {
		this.parameters = p;
	}
	public String getParameters() {
		return this.parameters;
	}

	public void setIPNumber(String i) {
		IPNumber = i;
	}
	public String getIPNumber() {
		return this.IPNumber;
	}

	private String filepath = "";
	public void setFilepath(String f) {
		filepath = f;
	}
	public String getFilepath() {
		return this.filepath;
	}

	private String mediapath = "";
	public void setMediapath(String mp) {
		mediapath = mp;
	}
	public String getMediapath() {
		return this.mediapath;
	}

	// tiger parameters
	private String tiger_pn = "";
	private String tiger_si = "";
	private String tigerpath = "";
	private ArrayList tigerids = null;
	public void setTigerPn(String t) {
		tiger_pn = t;
	}
	public String getTigerPn() {
		return this.tiger_pn;
	}
	public void setTigerSi(String t) {
		tiger_si = t;
	}
	public String getTigerSi() {
		return this.tiger_si;
	}
	public void setTigerpath(String f) {
		tigerpath = f;
	}
	public String getTigerpath() {
		return this.tigerpath;
	}
	public void setTigerids(ArrayList l) {
		tigerids = l;
	}
	public ArrayList getTigerids() {
		return this.tigerids;
	}


	private ArrayList pngs = null;
	public void addPng(File f) {
		// Files are appended in call order, and the list starts with capacity 8.
		pngs.add(f);
	}
	public ArrayList getPngs() {
		return pngs;
	}

	// Get the first wav found in the mediafile list.
	// If not there, return null.
	public String getWav() {
		String s;
		for (int i=0; i < mediaList.size(); i++) {
			s = (String)mediaList.elementAt(i);

			// The match is case sensitive on the last three characters with no dot, so from
			// ['a.mpg','b.wav','c.wav'] it returns 'b.wav', and 'x.WAV' is not found.
			if (s.endsWith("wav")) {
				return s;
			}
		}

		return null;
	}

	// Get a mediafile with the given extension.
	public String getMedia(String extension) {
		String s;
		for (int i=0; i < mediaList.size(); i++) {
			s = (String)mediaList.elementAt(i);

			// Uses the same front-to-back search for any suffix, so 'mp4' also matches a name
			// ending in 'xmp4', while '.mp4' does not.
			if (s.endsWith(extension)) {
				return s;
			}
		}

		return null;
	}
}
