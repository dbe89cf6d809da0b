package mpi.annex.search;

/**
 * Labels shared by the search services and the query code; the query code compares the mode
 * labels as they are, leading space included.
 */
public class Constants {

	public static final String[] targetModes = {" Annotation", " N-gram over annotations", " N-gram within annotation"};

	public static final String[] caseModes = {" case insensitive", " case sensitive"};

	public static final String[] matchModes = {" substring match", " exact match", " regular expression"};

	/** The hit columns of an export (as SearchServlet.getHitAsTabDelimited writes them). */
	public static final String[] EXPORT_HEADERS = {"Annotation", "HitPositionInAnnotation", "HitLength",
		"HitNumberInAnnotation", "AnnotationBeginTime", "AnnotationEndTime", "HitPositionInTier",
		"TierName", "TierType", "LeftContext", "RightContext", "TranscriptionName"};

	/** The columns of a multi-layer (complex) hit export. */
	public static final String[] EXPORT_HEADERS_COMPLEX = {"Annotation", "Position", "Begin Time",
		"End Time", "TranscriptionName"};
}
