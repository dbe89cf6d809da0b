package mpi.annex.search;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * One layer of an encoded query: its tier choices and its cells (pattern, modes, NOT, horizontal
 * and vertical constraint), the hit arrays of its non-empty cells and its tier domain.
 */
public class SearchLayer {

	private ArrayList tierConstraints;
	private String[] patterns;
	private String[][] modes;
	private boolean[] notModes;
	private Pattern[] regExpPatterns;
	private String[] horizontalConstraints;
	private String[] verticalConstraints;
	private int[][] hitAnnIds;
	private int[][] hitNumbers;
	private int[] hitFileIds;
	private String tierIdsInLayerDomain = "";

	/**
	 * @param tierConstraints the layer's tier choices (Strings)
	 * @param patterns one pattern per cell, "" for an empty cell
	 * @param modes per cell the target, case and match label
	 * @param notModes per cell whether the pattern is negated
	 * @param regExpPatterns per cell the compiled regular expression, or null
	 * @param horizontalConstraints per cell the horizontal constraint token
	 * @param verticalConstraints per cell the vertical constraint token
	 * @param maxHits the size of the hit arrays
	 */
	public SearchLayer(ArrayList tierConstraints, String[] patterns, String[][] modes, boolean[] notModes,
			Pattern[] regExpPatterns, String[] horizontalConstraints, String[] verticalConstraints, int maxHits) {
		this.tierConstraints = tierConstraints;
		this.patterns = patterns;
		this.modes = modes;
		this.notModes = notModes;
		this.regExpPatterns = regExpPatterns;
		this.horizontalConstraints = horizontalConstraints;
		this.verticalConstraints = verticalConstraints;
		hitAnnIds = new int[patterns.length][];
		hitNumbers = new int[patterns.length][];
		for (int i = 0; i < patterns.length; i++) {
			if (patterns[i].length() > 0) {
				hitAnnIds[i] = new int[maxHits];
				hitNumbers[i] = new int[maxHits];
			}
		}
		hitFileIds = new int[maxHits];
	}

	public String getPattern(int cell) {
		return patterns[cell];
	}

	public boolean getPatternNOTMode(int cell) {
		return notModes[cell];
	}

	public Pattern getRegExpPattern(int cell) {
		return regExpPatterns[cell];
	}

	/** @return target, case and match label of the cell */
	public String[] getMode(int cell) {
		return modes[cell];
	}

	public String getHorizontalConstraint(int cell) {
		return horizontalConstraints[cell];
	}

	public String getVerticalConstraint(int cell) {
		return verticalConstraints[cell];
	}

	/** @return the hit annotation ids of the cell, null for an empty cell */
	public int[] getHitAnnIdsForPattern(int cell) {
		return hitAnnIds[cell];
	}

	/** @return the 1-based hit numbers within the annotations, null for an empty cell */
	public int[] getHitNumberForPattern(int cell) {
		return hitNumbers[cell];
	}

	public int[] getHitFileIds() {
		return hitFileIds;
	}

	public ArrayList getTierConstraints() {
		return tierConstraints;
	}

	/** @return " AND ann_tier_id IN (...)" for the tiers of the current transcription(s) in this layer */
	public String getTierIdsInLayerDomain() {
		return tierIdsInLayerDomain;
	}

	public void setTierIdsInLayerDomain(String tierIdsInLayerDomain) {
		this.tierIdsInLayerDomain = tierIdsInLayerDomain;
	}

	/** @return true when the layer has a non-empty cell */
	public boolean hasPattern() {
		for (int i = 0; i < patterns.length; i++) {
			if (patterns[i].length() > 0) return true;
		}
		return false;
	}
}
