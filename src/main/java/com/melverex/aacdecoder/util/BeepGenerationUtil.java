/*
 * Builds short 16-bit PCM sine tones at 44100 Hz; two beeps of 100 ms, at 3000 Hz and 1000 Hz, at
 * full Short.MAX_VALUE amplitude, are built once when the class loads.
 */
package com.melverex.aacdecoder.util;

import com.melverex.aacdecoder.PCMFeed;

public class BeepGenerationUtil {
		
	private static final int SAMPLE_RATE = 44100;

	/** High-pitched beep **/
	public static short[] HIGH_BEEP;
	
	/** Low-pitched beep **/
	public static short[] LOW_BEEP;
	
	static {
		// If generation throws, the error is only printed and the beep arrays stay null.
		try {
			HIGH_BEEP = genSineTone(100, 3000);
			LOW_BEEP = genSineTone(100, 1000);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	public static short[] genSineTone(int dur, double frequencyHz) {
		// The array length comes from PCMFeed.msToSamples for two channels.
		int numSamples = PCMFeed.msToSamples(dur, SAMPLE_RATE, 2);
		short[] samples = new short[numSamples];
		// One cycle spans SAMPLE_RATE/frequencyHz elements, e.g. 14.7 at 3000 Hz.
		for (int i = 0; i < samples.length; i++) {
			// Sine wave
			double sineValue = Math.sin(2 * Math.PI * i / (SAMPLE_RATE/frequencyHz));
			short val = (short) (sineValue * Short.MAX_VALUE);
			samples[i] = val;
		}
		return samples;
	}
}
