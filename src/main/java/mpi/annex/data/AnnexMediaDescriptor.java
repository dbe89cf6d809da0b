package mpi.annex.data;

import java.io.Serializable;

/**
 * One media file linked to a transcription.
 */
public class AnnexMediaDescriptor implements Serializable {

	public String fileName;

	public String mimeType;

	/** the file name of the media this one was extracted from, or null */
	public String extractedFrom;

	/** the time origin in milliseconds */
	public long offset;
}
