package mpi.annex.util;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import mpi.corpusstructure.CorpusStructureDB;

import org.junit.Test;

/** Over the stand-in archive that stubs/start.sh --load-only loads (as .ci/run does). */
public class AnnexUtilTest {

	@Test
	public void typesFollowTheFormats() {
		assertEquals(0, AnnexUtil.getTypeFor("MPI3#"));
		assertEquals(1, AnnexUtil.getTypeFor("MPI5#"));
		assertEquals(2, AnnexUtil.getTypeFor("MPI6#"));
		assertEquals(-1, AnnexUtil.getTypeFor("MPI4#")); // the WAV
		assertEquals(-1, AnnexUtil.getTypeFor("MPI999#"));
	}

	@Test
	public void pathsAndNames() {
		String fp = AnnexUtil.getFilePathFor("MPI3#");
		assertTrue(fp, fp.endsWith("/stubs/archive/session1.eaf") && new File(fp).isFile());
		assertNull(AnnexUtil.getFilePathFor(null));
		assertNull(AnnexUtil.getFilePathFor("MPI999#"));
		assertEquals("demo/session1/session1.eaf", AnnexUtil.getNamePathFor("MPI3#"));
	}

	@Test
	public void descendantsAreTheTranscriptions() {
		// the formats SearchServlet.getUserDomain asks for
		String[] types = {"text/x-eaf+xml", "text/x-chat", "text/x-shoebox-text", "text/plain", "text/xml", "text/html"};
		CorpusStructureDB db = AnnexUtil.getCorpusStructureDB();
		assertEquals(Arrays.asList("MPI3#", "MPI5#", "MPI6#"), Arrays.asList(db.getDescendants("MPI1#", 8, types, null, false)));
		assertEquals(8, db.getNode("MPI3#").getNodeType());
	}

	@Test
	public void mediaIsResolvedBesideTheTranscription() {
		CorpusStructureDB db = AnnexUtil.getCorpusStructureDB();
		assertEquals("MPI4#", db.resolveNameInAnnotationContext("MPI3#", "file:///archive/demo/session1/session1.wav", null));
		assertNull(db.resolveNameInAnnotationContext("MPI3#", "file:///archive/demo/session1/session1.mp4", null));
	}
}
