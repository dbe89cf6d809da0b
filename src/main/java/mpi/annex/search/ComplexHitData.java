package mpi.annex.search;

/**
 * A multi-layer hit as one string, with the earliest begin and latest end of its annotations.
 */
public class ComplexHitData {

	public String hitString;

	public long beginTime;

	public long endTime;
}
