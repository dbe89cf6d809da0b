package mpi.annex.data;

import java.io.Serializable;

/**
 * One annotation: id, value (a String), begin and end time in milliseconds, and the annotation
 * it refers to (null for none).
 */
public class AnnexAnnotation implements Serializable {

	public String id;

	public Object value;

	public long beginTime;

	public long endTime;

	/** true where both times were read from the document */
	public Boolean isTimeAligned = Boolean.FALSE;

	/** true where a time was computed from the times around it */
	public Boolean interpolatedTime = Boolean.FALSE;

	public AnnexAnnotation refAnnotation;
}
