package mpi.annex.search;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds occurrence and duration data used to calculate hit statistics.
 *
 */
public class HitStats {
	public int numOcc  = 0;
	/**
	 * Starts at the largest long so the first recorded duration always replaces it.
	 */
	public long minDur = Long.MAX_VALUE;
	public long maxDur = 0L;
	public long totalDur = 0L;
	public long medianDur = 0L;
	public List durList = new ArrayList(20);
	/**
	 * Starts at the largest long so the first occurrence time always replaces it.
	 */
	public long firstOcc = Long.MAX_VALUE;
	
	public HitStats() {
		
	}
}
