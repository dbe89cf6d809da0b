package mpi.annex.search;

/**
 * One distinct hit text with its counts and the annotation, file, position and length of its
 * first hit.
 */
public class FrequencyInfo {

	public String annotation;

	/** the number of hits (annotations or n-grams) with this text */
	public int numberOfHits;

	/** the number of pattern occurrences over those hits */
	public int nOccurences;

	public int hitPositionInAnnotation;

	public int hitLength;

	public int annId;

	public int fileIndex;
}
