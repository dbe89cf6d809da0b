/*
 * Stand-in for the annotator's mpi.eudico.client.util.WAVSampler (an outside library): reads a PCM
 * WAV file through javax.sound.sampled; only the members the project calls.
 */
package mpi.eudico.client.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class WAVSampler {
	private final WAVHeader header;
	private final int sampleFrequency;
	/** [channel][sample], signed values */
	private final int[][] samples;
	private int position;
	private int[] first = new int[0];
	private int[] second = new int[0];

	public WAVSampler(String path) throws IOException, UnsupportedAudioFileException {
		AudioInputStream in = AudioSystem.getAudioInputStream(new File(path));
		try {
			AudioFormat f = in.getFormat();
			int bytes = (f.getSampleSizeInBits() + 7) / 8;
			byte[] data = new byte[(int) in.getFrameLength() * f.getFrameSize()];
			new DataInputStream(in).readFully(data);
			samples = new int[f.getChannels()][(int) in.getFrameLength()];
			boolean signed = f.getEncoding() == AudioFormat.Encoding.PCM_SIGNED;
			for (int i = 0; i < samples[0].length; i++) {
				for (int ch = 0; ch < samples.length; ch++) {
					int off = i * f.getFrameSize() + ch * bytes;
					int v = 0;
					for (int b = 0; b < bytes; b++) {
						v |= (data[off + (f.isBigEndian() ? bytes - 1 - b : b)] & 0xff) << (8 * b);
					}
					samples[ch][i] = signed ? v << (32 - 8 * bytes) >> (32 - 8 * bytes) : v - (1 << (8 * bytes - 1));
				}
			}
			header = new WAVHeader(f.getChannels());
			sampleFrequency = (int) f.getSampleRate();
		} finally {
			in.close();
		}
	}

	public WAVHeader getWavHeader() {
		return header;
	}

	public int getSampleFrequency() {
		return sampleFrequency;
	}

	public long getNrOfSamples() {
		return samples[0].length;
	}

	/** @return the duration in milliseconds */
	public float getDuration() {
		return samples[0].length * 1000f / sampleFrequency;
	}

	public void seekTime(long ms) {
		position = (int) (ms * sampleFrequency / 1000);
	}

	/** Reads nSamples per channel from the current position (zeros past the end) and moves on. */
	public void readInterval(int nSamples, int nChannels) {
		first = new int[nSamples];
		second = new int[nSamples];
		int n = Math.max(0, Math.min(nSamples, samples[0].length - position));
		System.arraycopy(samples[0], position, first, 0, n);
		if (nChannels > 1 && samples.length > 1) {
			System.arraycopy(samples[1], position, second, 0, n);
		}
		position += nSamples;
	}

	public int[] getFirstChannelArray() {
		return first;
	}

	public int[] getSecondChannelArray() {
		return second;
	}

	public static class WAVHeader {
		private final int channels;

		WAVHeader(int channels) {
			this.channels = channels;
		}

		public int getNumberOfChannels() {
			return channels;
		}
	}
}
