package mpi.annex.view;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import mpi.annex.TestWebApp;
import mpi.annex.util.AnnexUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Waveform data of a WAV the test writes (1000 Hz, 100 ms), registered as the media beside a copy
 * of the EAF node; sample i of channel c is c * (i % 10 - 5) * (i / 10 % 10 + 1) * 100.
 */
public class GetWaveformDataTest {
	private static TestWebApp app;
	private static File wav;

	@BeforeClass
	public static void start() throws Exception {
		app = new TestWebApp();
		wav = File.createTempFile("wave", ".wav");
		wav.deleteOnExit();
		GetXMLTest.sql("DELETE FROM corpusstructure.nodes WHERE node_id LIKE ?", "T8#%");
		String q = "INSERT INTO corpusstructure.nodes VALUES (?, ?, ?, ?, ?, ?)";
		GetXMLTest.sql(q, "T8#", null, "t8", 2, null, null);
		GetXMLTest.sql(q, "T8#e", "T8#", "session1.eaf", 8, "text/x-eaf+xml", AnnexUtil.getFilePathFor("MPI3#"));
		GetXMLTest.sql(q, "T8#w", "T8#", "session1.wav", 4, "audio/x-wav", wav.getPath());
	}

	@AfterClass
	public static void stop() throws Exception {
		GetXMLTest.sql("DELETE FROM corpusstructure.nodes WHERE node_id LIKE ?", "T8#%");
		app.stop();
	}

	/** Writes the WAV, opens the EAF node (the session's master audio) and gets the waveform data. */
	private String[] waveform(int channels, int n, int msPerPixel, String borders) throws Exception {
		ByteBuffer b = ByteBuffer.allocate(2 * n * channels).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < n; i++) {
			for (int c = 1; c <= channels; c++) {
				b.putShort((short) (c * (i % 10 - 5) * (i / 10 % 10 + 1) * 100));
			}
		}
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b.array()), new AudioFormat(1000, 16, channels, true, false), n),
				AudioFileFormat.Type.WAVE, wav);
		assertEquals("200", app.get("GetXML?nodeid=T8%23e&key=w")[0]);
		return app.get("GetWaveformData?nodeid=T8%23e&key=w&sender=s&msPerPixel=" + msPerPixel + "&borderPositions=" + borders);
	}

	private static String head(int channels) {
		return "s:" + channels + ":10\n\tlmin:\tlmax:\trmin:\trmax:\n";
	}

	@Test
	public void minAndMaxPerPixel() throws Exception {
		// pixels 1-2 and 5-20, cut at the file's end (pixel 9)
		String expected = head(1);
		for (int p : new int[] {1, 2, 5, 6, 7, 8, 9}) {
			expected += p + "\t" + 500 * (p + 1) + "\t" + -400 * (p + 1) + "\n";
		}
		assertEquals(expected, waveform(1, 100, 10, "1:2%25%255:20")[1]);
	}

	@Test
	public void stereoAndRefusedScale() throws Exception {
		assertEquals(head(2) + "3\t2000\t-1600\t4000\t-3200\n", waveform(2, 100, 10, "3:3")[1]);
		assertEquals("500", waveform(2, 100, 0, "3:3")[0]);
		// no transcription opened under this key
		assertEquals("404", app.get("GetWaveformData?nodeid=T8%23e&key=none&sender=s&msPerPixel=10&borderPositions=3:3")[0]);
	}

	@Test
	public void rangeOfMoreSamplesThanAnIntHoldsTimesTheFrequency() throws Exception {
		// 2200 s at 1000 Hz: 2200000 ms times 1000 Hz is past the int range
		String expected = "s:1:100000\n\tlmin:\tlmax:\trmin:\trmax:\n";
		for (int p = 0; p < 22; p++) {
			expected += p + "\t5000\t-4000\n";
		}
		assertEquals(expected, waveform(1, 2200000, 100000, "0:21")[1]);
	}
}
