package mpi.annex.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One tier of a transcription: its attributes, its parent tier (null for a top tier) and its
 * annotations (AnnexAnnotation objects) in time order.
 */
public class AnnexTier implements Serializable {

	public String name;

	public String type;

	public String defaultLocale;

	public String participant;

	public AnnexTier parentTier;

	public ArrayList annotations = new ArrayList();

	/** true where the times of the annotations are made up (consecutive seconds), not read */
	public boolean hasVirtualTime;
}
