/*
 * Reads PCM samples from a WAV file through WAVSampler for callers such as the waveform servlet,
 * while implementing the Recognizer interface. setMedia must run first: it opens the sampler and
 * caches the channel count, sample frequency, sample count and duration. getSamples then seeks,
 * reads one interval into the sampler's channel arrays and copies one channel into an array the
 * caller supplies. start and stop do nothing, and the control panel is created on first request.
 */
package mpi.annex.view;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.JPanel;

import mpi.eudico.client.annotator.recognizer.api.Recognizer;
import mpi.eudico.client.annotator.recognizer.api.RecognizerHost;
import mpi.eudico.client.annotator.recognizer.silence.SilenceRecognizerPanel;
import mpi.eudico.client.util.WAVSampler;

import org.apache.log4j.Logger;

public class FlexSignalData implements Recognizer{

    private static final int SILENCE = -1;
    private static final int NON_SILENCE = 1;
    private static final String SILENCE_LABEL = "s";
    private static final String NON_SILENCE_LABEL = "x";

    /**
     * Step length divided into duration in setMedia, so a duration of 1005 gives nSteps 50.
     */
    private static final int stepDuration = 20;

    private int nSteps;
	
	private RecognizerHost host;
	
	private SilenceRecognizerPanel controlPanel;
	
	private String currentMediaFilePath;
	private WAVSampler sampler;
	private int nrOfChannels;
	private int sampleFrequency;
	private long nrOfSamples;
	private float duration;
	
	boolean canHandleMedia;
	
	private long sampleBufferBeginTime;
	private int sampleBufferDuration;

    private boolean keepRunning;
	
	private float[] averageEnergy1;
	private int[] samples1;
	private float[] averageEnergy2;
	private int[] samples2;

    private static Logger logger = Logger.getLogger("ANNEX.FlexSignalData");
	
	public FlexSignalData(){
	}

    public boolean needsExamples(){
        return true;
    }
	
	public String getName(){
		return "Flex Signal Data";
	}
	
	public JPanel getControlPanel(){
		// Created on the first call and reused afterwards; updateLocale only reaches a panel that
		// already exists.
		if (controlPanel == null) {
            controlPanel = new SilenceRecognizerPanel();
		}
		
		return controlPanel;
	}
	
	/**
	 * set the media file path
	 * 
	 * @param media list whose first element is the media file path
	 * @return whether the file can be analysed
	 */
	public boolean setMedia(java.util.ArrayList media){
        if (media == null) {
            return false;
        }
        currentMediaFilePath = (String)media.get(0);
        // Reset before opening so that a failed open reports false; fields assigned before the
        // failure keep their new values.
        canHandleMedia = false;

		try {
			 // Any exception from opening the file or reading its header lands in the catch below
			 // and leaves canHandleMedia false.
			 sampler = new WAVSampler(currentMediaFilePath);
             nrOfChannels = sampler.getWavHeader().getNumberOfChannels();
			 sampleFrequency = sampler.getSampleFrequency();
			 nrOfSamples = sampler.getNrOfSamples();
			 duration = sampler.getDuration();
             nSteps = (int) (duration/stepDuration);
			 sampleBufferBeginTime = -1;
			 sampleBufferDuration = 0;
			 canHandleMedia = true;
		} catch (Exception e) {
            //silently handle this
		} 
		
		return canHandleMedia;
	}
	
	public float getDuration(){
		return duration;
	}
	
	public float getNrOfSamples() {
		return nrOfSamples;
	}	
	
	public int getNrOfChannels() {
		return nrOfChannels;
	}
	
	public int getSamplesNumber(long begin, long end){
		// Counts the samples between begin and end in milliseconds, computed as a long before
		// truncation; at 44100 Hz, 2000 to 2500 gives 22050.
		return (int)(sampleFrequency*(end - begin)/1000);
	}	

	public void setRecognizerHost(RecognizerHost host) {
		this.host = host;
	}
	
	public void getSamples(long begin, long end, int channel, int[] samplesLevel){
		try {

				// The long difference is rounded through float to an int count of milliseconds.
				sampleBufferDuration = Math.round(end - begin);
				int nrOfSamples;
				
				logger.info("sampleBufferDuration: " + sampleBufferDuration);
				logger.info("sampleFrequency: " + sampleFrequency);
				nrOfSamples = (int)((long)sampleBufferDuration*sampleFrequency/1000);

				// The buffer always starts at begin, so srcPos below is 0 and the copy takes
				// samples from the start of the interval just read.
				sampleBufferBeginTime = begin;
				
				sampler.seekTime(sampleBufferBeginTime);
				sampler.readInterval(nrOfSamples, nrOfChannels);

				logger.info("nSamples: " + nrOfSamples);
			
			Arrays.fill(samplesLevel, 0);
			
			// offset relative to the beginning of the currently stored buffer of samples
            int srcPos = (int)((begin - sampleBufferBeginTime)*sampleFrequency/1000);
            // The caller's array must hold at least this many values or arraycopy throws; that
            // exception is only printed, and samplesLevel stays zero-filled.
            int length = (int)(((end - begin)*sampleFrequency)/1000);

			logger.info("srcPos: " + srcPos);
			logger.info("length: " + length);

            // Channel 1 reads the first channel array, and every other value reads the second.
            if (channel == 1){
			    System.arraycopy(sampler.getFirstChannelArray(), srcPos, samplesLevel, 0, length);
            } else {
                System.arraycopy(sampler.getSecondChannelArray(), srcPos, samplesLevel, 0, length);
            }
			
		} catch(Exception e) {
			e.printStackTrace();
		}		
	}
	

	/* utility methods */	
	private float max(int[] a){
		// An empty array returns Integer.MIN_VALUE, widened to float.
		int max = Integer.MIN_VALUE;

		for (int i = 0; i < a.length; i++){
			if (max < a[i]){
				max = a[i];				
			}
		}
		return max;
	}
	
	private int zeroCrossings(int[] a){
		int counter = 0;
		int previous;

		for (int i = 0; i+1 < a.length; i++){
			// The product is negative only when neighbours have opposite signs, and a zero breaks
			// a crossing, so [3,-2,0,5,-1] counts 2.
			previous = a[i]*a[i+1];
			if (previous < 0){
				counter++;
			}
		}
		return counter;
	}
	
	public void start(){		
	}

	public void stop(){
	}
	
	public void updateLocale(Locale loc){
		if (controlPanel != null){
			controlPanel.updateLocale();
		}
	}

}
