/*
 * Holds one annotation document: its media descriptors, tiers, streaming URLs and descriptive
 * info. Every constructor except the one taking only a node id creates the empty collections,
 * hands this object and a type code to AnnexParser.parse, and keeps the returned flag as the
 * validity. It then sets hasVirtualTime when any resulting tier has virtual time. The type comes
 * from the caller, from AnnexUtil.getTypeFor on the node id, or from DataUtil.getAnnotationType
 * reading the file header. toXMLString serializes the whole state into one XML string and adds
 * per-tier attributes that map time cells to annotation positions.
 */
package mpi.annex.data;

import java.io.File;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import mpi.annex.util.AnnexUtil;
import mpi.util.OurURL;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AnnexTranscription implements Serializable {
	
    private String nodeId;
	
	/**
	 * Result of AnnexParser.parse; it stays false in the constructor taking only a node id, which
	 * never parses.
	 */
	private boolean valid;
	private boolean hasVirtualTime;

	/**
	 * List of AnnexMediaDescriptor objects; index 0 is treated as the master by getMasterMedia,
	 * getAllMasterMedia and getMasterAudio.
	 */
	private ArrayList mediaDescriptors;
	
	private ArrayList tiers;
	
	private int type;
	
	private String info;   // session/description info
	
	/**
	 * Written only by setMasterAudio and read only by toXMLString; getMasterAudio works from the
	 * media descriptors instead.
	 */
	private String masterAudio;

	/**
	 * Maps stream id to URL string; addStream with an existing id replaces the earlier URL.
	 */
	private HashMap streams;
	
    /**
     * Constructor for eaf files present locally
     * @param nodeId
     * @param type
     * @param file
     */
	public AnnexTranscription(String nodeId, int type, File file) {
        this.nodeId = nodeId;
        this.type = type;
        mediaDescriptors = new ArrayList();
		tiers = new ArrayList();
		streams = new HashMap();
        // parse receives this object, so the empty collections are created first; its boolean
        // result is what isValid reports.
        valid = AnnexParser.parse(file, type, this);	
        hasVirtualTime = false;
        // Runs after parsing: one tier with virtual time is enough to set the flag, and the loop
        // stops at the first one found.
        for(int j = 0; j < tiers.size(); j++) {
        	AnnexTier tier = (AnnexTier)tiers.get(j);
        	if (tier.hasVirtualTime) {
        		hasVirtualTime = true;
        		break;
        	}
        }
	}
	
	/**
	 * remotes
	 * @param type
	 * @param url
	 */
	public AnnexTranscription(String nodeId, int type, OurURL url) {
        this.nodeId = nodeId;
        this.type = type;
        mediaDescriptors = new ArrayList();
        tiers = new ArrayList();
        streams = new HashMap();
        valid = AnnexParser.parse(url, type, this);
        hasVirtualTime = false;
        for(int j = 0; j < tiers.size(); j++) {
            AnnexTier tier = (AnnexTier)tiers.get(j);
            if (tier.hasVirtualTime) {
                hasVirtualTime = true;
                break;
            }
        }
    }
	
	public AnnexTranscription(String nodeId, File scp, File typ) {
        this.nodeId = nodeId;
        this.type = 2;
        mediaDescriptors = new ArrayList();
        tiers = new ArrayList();
        streams = new HashMap();
        // typ is registered with AnnexParser before scp is parsed with the fixed code 2, the same
        // code getAnnotationType returns for a \_sh header.
        AnnexParser.setTypFile(typ);
        valid = AnnexParser.parse(scp, 2, this);        
        hasVirtualTime = false;
        for(int j = 0; j < tiers.size(); j++) {
            AnnexTier tier = (AnnexTier)tiers.get(j);
            if (tier.hasVirtualTime) {
                hasVirtualTime = true;
                break;
            }
        }
    }

	/* Constructor with opened eaf file
	 * @param nodeId can be null
	 */
	public AnnexTranscription(String nodeId, File file){
	    this.nodeId = nodeId;
        mediaDescriptors = new ArrayList();
        tiers = new ArrayList();
        streams = new HashMap();
        // A node id, when given, decides the type; otherwise the first two lines of the file are
        // inspected, which yields -1 when no known marker is found.
        if(nodeId != null){
        	this.type = AnnexUtil.getTypeFor(nodeId);
        }else{
            this.type = DataUtil.getAnnotationType(file);
        }
        valid = AnnexParser.parse(file, this.type, this);   
        hasVirtualTime = false;
        for(int j = 0; j < tiers.size(); j++) {
            AnnexTier tier = (AnnexTier)tiers.get(j);
            if (tier.hasVirtualTime) {
                hasVirtualTime = true;
                break;
            }
        }
	}
	
	public AnnexTranscription(String nodeId){
	    this.nodeId = nodeId;
	    mediaDescriptors = new ArrayList();
        tiers = new ArrayList();
        streams = new HashMap();
        // No parsing happens here, so isValid stays false and every list starts empty.
        type = 6;
	    hasVirtualTime = false;
	}

	public AnnexTranscription(String nodeId, OurURL url){
	    this.nodeId = nodeId;
        mediaDescriptors = new ArrayList();
        tiers = new ArrayList();
        streams = new HashMap();
        // With a null node id the type keeps the int default 0; unlike the File variant, no header
        // is inspected.
        if(nodeId != null){
            this.type = AnnexUtil.getTypeFor(nodeId);
        }
        valid = AnnexParser.parse(url, this.type, this);   
        hasVirtualTime = false;
        for(int j = 0; j < tiers.size(); j++) {
            AnnexTier tier = (AnnexTier)tiers.get(j);
            if (tier.hasVirtualTime) {
                hasVirtualTime = true;
                break;
            }
        }
    }
	
	public void addStream(String id, String url) {
		streams.put(id, url);
	}
	
	public boolean hasVirtualTime() {
		return hasVirtualTime;
	}
	
	public boolean isValid() {
		return valid;
	}
	
	/**
	 * @return A unique id of an annex node if one exists, null otherwise
	 */
	public String getNodeId() {
		return nodeId;
	}
	
	public int getType() {
	    return type;
	}
	
	public void setMasterAudio(String fileUrl) {
		masterAudio = fileUrl;
	}
	
	public String getInfo() {
		return info;
	}
	
	public void setInfo(String info) {
		this.info = info;
	}

    /**
     * @return an ArrayList of AnnexMediaDescriptor objects
     */
	public ArrayList getMediaDescriptors() {
		// Returns the internal list itself, so changes made by the caller alter this
		// transcription.
		return mediaDescriptors;
	}
	
    /**
     * @return an ArrayList of AnnexTier objects
     */
	public ArrayList getTiers() {
		return tiers;
	}
	
	/**
	 * @return an ArrayList with the real tiers of this transcription
	 */
	public ArrayList getRealTiers() {
		// Builds a new list on each call; together with getVirtualTiers it splits getTiers in its
		// original order by the hasVirtualTime flag.
		ArrayList realTierList = new ArrayList();
		for(int j = 0; j < tiers.size(); j++) {
			AnnexTier tier = (AnnexTier)tiers.get(j);
			if (! tier.hasVirtualTime) {
				realTierList.add(tier);
			}
		}
		return realTierList;
	}
	
	/**
	 * @return an ArrayList with the virtual tiers of this transcription
	 */
	public ArrayList getVirtualTiers() {
		ArrayList virtualTierList = new ArrayList();
		for(int j = 0; j < tiers.size(); j++) {
			AnnexTier tier = (AnnexTier)tiers.get(j);
			if (tier.hasVirtualTime) {
				virtualTierList.add(tier);
			}
		}
		return virtualTierList;
	}
	
    /**
     * @return the first media descriptor, or null if there are none
     */
	public AnnexMediaDescriptor getMasterMedia() {
		if(mediaDescriptors.size() == 0){
			return null;
		}else{
			return (AnnexMediaDescriptor)mediaDescriptors.get(0);
		}
	}
	
    /**
     * @return all media descriptors, or null if there are none
     */
    public ArrayList getAllMasterMedia() {
		// Unlike getMediaDescriptors, an empty list yields null here, so callers must check for
		// null.
		if(mediaDescriptors.size() == 0){
			return null;
		}else{
			return mediaDescriptors;
		}
    }
    
	/**
	 * @return the master media if it is audio, otherwise the descriptor extracted
	 * from the master media, or null if there is none
	 */
	public AnnexMediaDescriptor getMasterAudio(){
	    AnnexMediaDescriptor master = getMasterMedia();
	    // A master whose mimeType lacks the substring audio, such as video/mpeg, is replaced by
	    // the first later descriptor whose extractedFrom equals the master's fileName. Index 0 is
	    // skipped because it is the master. A null master falls through and null is returned.
	    if((master != null) && (master.mimeType.indexOf("audio") < 0)){
	        // master is not an audio file
	        for(int i = 1; i < mediaDescriptors.size(); i++){
	            AnnexMediaDescriptor md = (AnnexMediaDescriptor)mediaDescriptors.get(i);
	            if(md.extractedFrom != null && md.extractedFrom.equals(master.fileName)){
	                return md;
	            }
	        }
	        // no audio found for the moving image master
	        return null;
	    }
	    return master;
	}
	
	/**
	 * 
	 * @return (a String with) all information in this annotation document IN XML
	 */
	public String toXMLString(){
		// Stays empty if serialization fails, so callers get an empty string rather than an
		// exception.
		String eafdoc = "";
		// Largest annotation end time over all tiers, written as the root's maxTime attribute; 0
		// when there are no annotations.
		long maxTime = 0;
		DocumentImpl doc = new DocumentImpl(); 
		if(doc == null){
			System.out.println("doc was null?!");
		}
		Element eafElem = doc.createElement("AnnexTranscription");
		eafElem.setAttribute("type", "eaf");
		eafElem.setAttribute("nodeId", nodeId);
		eafElem.setAttribute("masterAudio", masterAudio);

		/**
		 * MediaDescriptors
		 */
		Element mediaDescrList = doc.createElement("MediaDescriptors");
		for(int j = 0; j < mediaDescriptors.size(); j++){
			AnnexMediaDescriptor mediaDescr = (AnnexMediaDescriptor)mediaDescriptors.get(j);
			Element mediaElem = doc.createElement("MediaDescriptor");
			mediaElem.setAttribute("fileName", mediaDescr.fileName);
			mediaElem.setAttribute("extractedFrom", mediaDescr.extractedFrom);			
                        mediaElem.setAttribute("offset", Long.toString(mediaDescr.offset));					
			mediaElem.setAttribute("mimeType", mediaDescr.mimeType);			
			mediaDescrList.appendChild(mediaElem);
		}
		eafElem.appendChild(mediaDescrList);
		
		/**
		 * streaming media
		 */
		Element streamingMediaList = doc.createElement("StreamingMediaList");
		Object[] allKeys = streams.keySet().toArray();
		for(int k = 0; k < allKeys.length; k++) {
			String url = (String)streams.get(allKeys[k]);
			Element streamingMedia = doc.createElement("StreamingMedia");
			streamingMedia.setAttribute("id", allKeys[k].toString());
			streamingMedia.setAttribute("URL", url);
			streamingMediaList.appendChild(streamingMedia);
		}
		eafElem.appendChild(streamingMediaList);

		/**
		 * Tiers
		 */
		Element tierList = doc.createElement("TierList");
		ArrayList tierL = this.getTiers();
		for(int i = 0; i < tierL.size(); i++){
			AnnexTier tier = (AnnexTier)tierL.get(i);
			String name = tier.name;
			Element tierElem = doc.createElement("Tier");
			tierElem.setAttribute("name", name);
			if (tier.parentTier != null) {
				tierElem.setAttribute("parentTier", tier.parentTier.name);
			}
			if(tier.hasVirtualTime) {
				tierElem.setAttribute("hasVirtualTime", Boolean.toString(tier.hasVirtualTime));
			}

			/**
			 * AnnoInfo
			 */
			ArrayList ann = tier.annotations;
			Element annoList = doc.createElement("AnnoList");
			annoList.setAttribute("num", ann.size()+"");
			// A new map for each tier: each key names a time cell and its value lists the idx
			// numbers of the annotations touching that cell.
			HashMap gridMapCache = new HashMap();
			for(int j = 0; j < ann.size(); j++){
				AnnexAnnotation a = (AnnexAnnotation)ann.get(j);
				Element annoElem = doc.createElement("Anno");
				annoElem.appendChild(doc.createTextNode((String)a.value));
				annoElem.setAttribute("bTime", Long.toString(a.beginTime));
				annoElem.setAttribute("eTime", Long.toString(a.endTime));
				if (a.endTime > maxTime) {
					maxTime = a.endTime;
				}
				// Begin rounds down and end rounds up to whole seconds, so 1500 to 3200 ms gives
				// startSec 1 and endSec 4.
				long startSec = (long)Math.floor((a.beginTime / 1000.0));
				long endSec = (long)Math.ceil((a.endTime / 1000.0));
				
				// long annotations get one "c" entry, short ones an "s" entry per second
				if ((endSec - startSec) > 20) {
					String startName = "c" + startSec + "_" + endSec;
					ArrayList annotLinks;
					if (gridMapCache.containsKey(startName)) {
						annotLinks = (ArrayList) gridMapCache.get(startName);
					} else {
						annotLinks = new ArrayList();
					}
					annotLinks.add(j);
					gridMapCache.put(startName, annotLinks);
				} else {
					for (long sec = startSec; sec < endSec; sec++) {
						String startName = "s" + sec + "_" + (sec+1);
						ArrayList annotLinks;
						if (gridMapCache.containsKey(startName)) {
							annotLinks = (ArrayList) gridMapCache.get(startName);
						} else {
							annotLinks = new ArrayList();
						}
						annotLinks.add(j);
						gridMapCache.put(startName, annotLinks);
					}
				}
				
				// An exception while reading these optional flags only prints a message; idx and
				// id below are still set and the element is still appended.
				try{
					Boolean align = a.isTimeAligned;
					if(align){
						annoElem.setAttribute("timeAlign", Boolean.toString(align));
					}
					Boolean itime = a.interpolatedTime;
					if(itime){
						annoElem.setAttribute("interpolatedTime", Boolean.toString(itime));
					}
					if(a != null && a.refAnnotation != null){
						String refAnno = a.refAnnotation.id;
						if(refAnno != null && (!refAnno.equals(""))){
							annoElem.setAttribute("refAnno", refAnno);
						}
					}
				}catch(Exception ex){
					System.out.println("Error setting attributes.");
				}
				// idx is the annotation's position in the tier list, the same number stored in the
				// grid attributes, so grid entries refer to Anno elements by idx.
				annoElem.setAttribute("idx", j+"");
				if(a.id != null && (!a.id.equals(""))){
					annoElem.setAttribute("id", a.id);
				}
				annoList.appendChild(annoElem);
			}
			
			// write grid hashmap
			for(Object key: gridMapCache.keySet()) {
				ArrayList entry = (ArrayList)gridMapCache.get(key);
				// Each list is sorted and written through ArrayList.toString, giving values such
				// as [0, 3, 7] under keys such as s1_2.
				Collections.sort(entry);
				annoList.setAttribute((String)key, entry.toString());
			}

			tierElem.appendChild(annoList);			
			tierList.appendChild(tierElem);
		}
		eafElem.setAttribute("maxTime", maxTime + "");
		eafElem.appendChild(tierList);
		try{
			eafdoc = this.nodeToString(eafElem);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return eafdoc;
	}
	
	public String nodeToString(Node elem) throws TransformerException{ 
	   // A Transformer made without a stylesheet copies the DOM unchanged; because the output is a
	   // StringWriter, the UTF-8 setting only names the encoding in the XML declaration.
	   TransformerFactory tf = TransformerFactory.newInstance(); 
	   Transformer t = tf.newTransformer(); 
	   t.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); 
	   StringWriter sw = new StringWriter(); 
	   t.transform(new DOMSource(elem), new StreamResult(sw)); 
	   StringBuffer buffer = sw.getBuffer();
	   return buffer.toString();
	} 
}
