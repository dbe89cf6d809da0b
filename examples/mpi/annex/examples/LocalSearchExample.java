package mpi.annex.examples;

import java.util.ArrayList;
import java.util.Arrays;

import mpi.annex.data.DataUtil;
import mpi.annex.search.Constants;
import mpi.annex.search.FrequencyInfo;
import mpi.annex.search.HSQLDBQuery;
import mpi.annex.search.SearchHit;
import mpi.annex.search.SearchQuery;
import mpi.annex.search.SearchStatistics;

/**
 * Local search over EAF files: finds the EAF files in the given folders, searches all their tiers
 * for annotations containing PATTERN (case insensitive), and prints the statistics, the hits with
 * their context, the frequency list and the viewer parameters of the first hit.
 */
public class LocalSearchExample {

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: LocalSearchExample PATTERN FOLDER...");
			System.exit(1);
		}
		ArrayList folders = new ArrayList(Arrays.asList(args).subList(1, args.length));
		ArrayList files = new DataUtil().getUniqueEAFFilesIn(folders);
		HSQLDBQuery query = new HSQLDBQuery("example");
		query.setDomain(files);
		while (query.getDomainInitializationProgress() < 1) Thread.sleep(50);
		System.out.println("domain: " + query.getDomain() + ", problem files: " + query.getProblemFiles());
		if (query.getDomain().size() == 0) System.exit(0); // doQuery does not run on an empty domain

		// globals (time window, durations: not set), one layer over all tiers, one cell
		String m = SearchQuery.MODE_SPLITTER;
		query.doQuery("XXXX:XXXX:XXXX:XXXX" + SearchQuery.LAYER_SPLITTER + " All Tiers " + SearchQuery.SAFE_SPLITTER +
				args[0] + m + Constants.targetModes[0] + m + Constants.caseModes[0] + m + Constants.matchModes[0] +
				m + "false" + m + "cns none" + m + "cns none");
		SearchStatistics stats = query.getSearchStatistics();
		while (stats.progress < 1) Thread.sleep(50);
		System.out.println("hits: " + stats.nHits + ", annotations with a hit: " + stats.nAnnotationsWithHit +
				", annotations searched: " + stats.nAnnotationsSearched);
		if (stats.nHits == 0) System.exit(0);

		ArrayList hits = query.getHits(0, stats.nHits, 1);
		for (int i = 0; i < hits.size(); i++) {
			SearchHit hit = (SearchHit)hits.get(i);
			System.out.println(hit.transcriptionName + " " + hit.tierName + " #" + hit.positionInTier + " " +
					hit.beginTime + "-" + hit.endTime + ": " + hit.leftContext + " [" + hit.annotation + "] " +
					hit.rightContext + " hit at " + hit.hitPositionInAnnotation + ", length " + hit.hitLength);
		}
		ArrayList frequencies = query.getFrequencyInfo(0, stats.nFrequencyInfoItems);
		for (int i = 0; i < frequencies.size(); i++) {
			FrequencyInfo info = (FrequencyInfo)frequencies.get(i);
			System.out.println(info.numberOfHits + " x \"" + info.annotation + "\" (" + info.nOccurences + " occurrences)");
		}
		// the first hit is the first hit of its text, so its frequency item holds its annotation id
		for (int i = 0; i < frequencies.size(); i++) {
			FrequencyInfo info = (FrequencyInfo)frequencies.get(i);
			if (info.annotation.equals(((SearchHit)hits.get(0)).annotation)) {
				System.out.println("viewer parameters of the first hit: " + query.getViewerParametersFor(info.annId, info.fileIndex));
			}
		}
		System.exit(0);
	}
}
