/*
 * Finds a silence edge in a PCM buffer near a position given by stream metadata. The buffer is cut
 * into fixed-length blocks, each reduced to one energy value by composeRsmSampleArray. The
 * strategy's algorithm then picks a block, either through MathUtils.findMinPos or as the first
 * loud block after a long enough run of quiet ones, and that block index is scaled back to an
 * array offset. The block values are logged with markers for the chosen and metadata blocks, and
 * the offset is returned relative to the metadata position.
 */
package com.melverex.aacdecoder.util;

import android.os.Environment;
import android.util.Log;

import com.melverex.aacdecoder.PCMFeed;
import com.melverex.domain.type.AdTriggerStrategy;
import com.melverex.domain.type.AdTriggerTypeEnum;
import com.melverex.domain.type.ZcdDetectionAlgorithm;
import com.melverex.util.LogUtils;
import com.melverex.utils.MathUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

public class ZCDUtil {
	
	private static final boolean LOG_TO_FILE = false;
	private static final String LOG = LogUtils.makeLogTag(ZCDUtil.class);

	/**
	 * Returns the chosen position minus zeroPositionOffset, in array elements, so 0 means the
	 * metadata position was kept and a negative value means an earlier point; throws
	 * IllegalArgumentException when the edge search finds nothing and defaultToGivenPos is false.
	 */
	public static int findSilenceRelativeToPosition(short[] pcmBuffer, 
			int zeroPositionOffset, AdTriggerStrategy adTriggerStrategy, 
			int sampleRate, int channels, boolean defaultToGivenPos) {
		
		// Block length in array elements, derived from the strategy's block duration in ms.
		int pcmSamplesInSample = PCMFeed.msToSamples(adTriggerStrategy.getRsmSampleSizeMs(), sampleRate, channels);
		float[] rsmSamples = composeRsmSampleArray(pcmBuffer,
				pcmSamplesInSample);
		
		// Start at meta-data offset (ZCD == 0)
		int position = zeroPositionOffset;

		
		// Determine relative position of edge
		if(!adTriggerStrategy.getZcdDetectionAlgorithm().equals(AdTriggerTypeEnum.META_DATA)) {

			if(adTriggerStrategy.getZcdDetectionAlgorithm().equals(ZcdDetectionAlgorithm.FIRST_MINIMUM_VALUE)) {
			
				// Search for energy minimum and return the start offset of the 
				// identified sample
				position = pcmSamplesInSample * findFirstOfMostSilentPlaces(rsmSamples);
			
			} else if(adTriggerStrategy.getZcdDetectionAlgorithm().equals(ZcdDetectionAlgorithm.RAISING_EDGE_AFTER_SILENCE)) {
				
				// Search for edge after a silence period of minimum length
				// No silence means no ZCD!
				
				// min silent samples
				int minSilentSamples = adTriggerStrategy.getSilentPeriodMs() / adTriggerStrategy.getRsmSampleSizeMs();

				// Value below which Rsm is treated as silence.
				float maxEnergyValue = adTriggerStrategy.getZeroVolumeThreshold();
				
				// The block count uses integer division, e.g. 500 ms of silence with 20 ms blocks
				// needs 25 quiet blocks and any remainder is dropped.
				Log.i(LOG, "Detection detection parameters are: Volume below " + maxEnergyValue + " for " + minSilentSamples + " samples.");
				
				// A -1 from the search scales to a negative position, which the check below
				// catches.
				position = pcmSamplesInSample * findFirstRaisingEdge(rsmSamples, minSilentSamples, maxEnergyValue);
				
				if (position < 0) {
					Log.i(LOG, "No silence detected.");
					if (!defaultToGivenPos) {
						Log.i(LOG, "Aborting ad triggering.");
						// The position is still negative here, so no block gets the ZCD marker in
						// this log.
						logRsmSamples("RSMVal", rsmSamples, position / pcmSamplesInSample, zeroPositionOffset / pcmSamplesInSample);
						throw new IllegalArgumentException("No silence detected.");	
					} else {
						Log.i(LOG, "Proceeding with metadata position.");
						// Falling back makes the returned relative position 0.
						position = zeroPositionOffset;
					}
				}
			}
		
		} 

		logRsmSamples("RSMVal", rsmSamples, position / pcmSamplesInSample, zeroPositionOffset / pcmSamplesInSample);
		
		int relativePosition = position - zeroPositionOffset;
		
		Log.i(LOG, "Position in array: " + position + ", " + PCMFeed.samplesToMs(position, sampleRate, channels) + "ms");
		Log.i(LOG, "Relative position: " + relativePosition + ", " + PCMFeed.samplesToMs(relativePosition, sampleRate, channels) + "ms");
		return relativePosition;
	}

	private static float[] composeRsmSampleArray(short[] pcmBuffer,
			int pcmSamplesInSample) {
		
		// Elements that don't fill a whole block are left out, e.g. 1000 elements with 300 per
		// block give 3 blocks.
		float[] rsmSamples = new float[pcmBuffer.length / pcmSamplesInSample];
		for(int i = 0; i < rsmSamples.length; i++) {
			short[] sampledBuffer = new short[pcmSamplesInSample];
			System.arraycopy(pcmBuffer, i * pcmSamplesInSample, sampledBuffer, 0, pcmSamplesInSample);
			float energySum = 0;
			for(short sampleValue : sampledBuffer) {
				// Each square fits in int, since 32768 squared is below Integer.MAX_VALUE; the
				// running sum is a float.
				energySum += sampleValue * sampleValue;
			}
			
			// The value is the square root of the summed squares divided by the block length, e.g.
			// four samples of 100 sum to 40000, root 200, value 50.
			rsmSamples[i] = (float) (Math.sqrt(energySum) / pcmSamplesInSample);
		}
		
		return rsmSamples;
	}

	private static int findFirstOfMostSilentPlaces(float[] rsmSamples) {
		// The caller treats the result as a block index.
		return MathUtils.findMinPos(rsmSamples);
	}
	
	/**
	 * With minSilentSamples 2 and threshold 1, values [0,0,0,5] return 3, while [0,0,5] reset the
	 * count at index 2 and, with nothing after, return -1. The quiet run must be strictly longer
	 * than minSilentSamples, and a value equal to the threshold counts as loud.
	 */
	private static int findFirstRaisingEdge(float[] rsmSamples, int minSilentSamples, float maxEnergyValue) {
		
		int silenceCount = 0;
		int absoluteCounter = 0;
		for(float sample : rsmSamples) {
			if(sample < maxEnergyValue) {
				silenceCount++;
			} else {
				if(silenceCount > minSilentSamples) {
					return absoluteCounter;
				} else {
					// reset
					silenceCount = 0;
				}
			}
			absoluteCounter++;
		}
		return -1;
	}
	
	private static void logRsmSamples(String prefix, float[] rsmSamples, int selectedSample, int centerPosition) {
		String arrayString = Arrays.toString(rsmSamples);
		// The constant selects between a plain file dump and the debug log; the markers appear
		// only in the log form.
		if(LOG_TO_FILE) {
			logRsmSamplesToFile(prefix, rsmSamples);
		} else {
			Log.d(LOG, markSelected(arrayString, selectedSample, centerPosition));
		}
	}

	private static void logRsmSamplesToFile(String prefix, float[] rsmSamples) {
		// The file is the trimmed prefix plus .txt in the external storage root, and FileWriter
		// without append mode replaces its earlier content on each call.
		File logfile = 
			new File(String.format("%s%s%s.txt", Environment.getExternalStorageDirectory(), File.separator, prefix.trim()));
		if(!logfile.exists()) {
			try {
				logfile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		try 
		{
			FileWriter filewriter = new FileWriter(logfile);
			String delimiter = " ";
			for(float value : rsmSamples) {
				filewriter.append(value + delimiter);
			}
			filewriter.flush();
			filewriter.close();
		} 
		catch (Exception e) 
		{
			Log.e(LOG, "ERROR writing to file");
			e.printStackTrace();
		}
	}

	private static String markSelected(String arrayString, int selectedSample, int centerPosition) {
		// Arrays.toString output is split on commas, so the first and last pieces keep the
		// brackets; an index outside the array, such as -1, marks nothing, and BOTH is used when
		// the detected and metadata blocks coincide.
		String[] pieces = arrayString.split(",");
		StringBuffer logString = new StringBuffer();
		for(int i = 0; i < pieces.length; i++) {
			if(i == selectedSample && i == centerPosition) {
				logString.append(pieces[i]);
				logString.append(" (*** BOTH/" + i + " ***)");
			} else if(i == centerPosition) {
				logString.append(pieces[i]);
				logString.append(" (*** META/" + i + " ***)");
			} else if(i == selectedSample) {
				logString.append(pieces[i]);
				logString.append(" (*** ZCD/" + i + " ***)");
			} else {
				logString.append(pieces[i]);
			}
			if(i != pieces.length - 1)
				logString.append(",");
		}
		
		return logString.toString();
	}
}
