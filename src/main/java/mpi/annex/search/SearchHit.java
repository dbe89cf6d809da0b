package mpi.annex.search;

import java.util.ArrayList;

/**
 * One hit as getHits gives it: the annotation (or the multi-layer hit string), where the hit lies
 * in it, its tier and transcription, and the annotations around it (left context nearest first).
 */
public class SearchHit {

	public String annotation;

	public boolean aligned;

	public long beginTime;

	public long endTime;

	public int hitLength;

	/** 1-based occurrence of the pattern within the annotation */
	public int hitNumberInAnnotation;

	public int hitPositionInAnnotation;

	public int positionInTier;

	public String tierName;

	public String tierType;

	public String participant;

	public String transcriptionNodeId;

	public String transcriptionName;

	public ArrayList leftContext = new ArrayList();

	public ArrayList rightContext = new ArrayList();
}
