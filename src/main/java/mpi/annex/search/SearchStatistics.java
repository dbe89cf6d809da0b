package mpi.annex.search;

/**
 * The counts of a running or finished search. The query thread writes them while requests read
 * them, hence volatile.
 */
public class SearchStatistics {

	public volatile int nHits;

	public volatile int nAnnotationsWithHit;

	public volatile long nAnnotationsSearched;

	/** 0 to 1 */
	public volatile float progress;

	/** the number of distinct hit texts (FrequencyInfo items) */
	public volatile int nFrequencyInfoItems;

	public void reset() {
		nHits = 0;
		nAnnotationsWithHit = 0;
		nAnnotationsSearched = 0;
		progress = 0;
		nFrequencyInfoItems = 0;
	}
}
