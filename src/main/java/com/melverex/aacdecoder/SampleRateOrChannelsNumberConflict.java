/*
 * Checked exception type with an optional detail message.
 */
package com.melverex.aacdecoder;

public class SampleRateOrChannelsNumberConflict extends Exception {
 public SampleRateOrChannelsNumberConflict () {
     super();
 }
 public SampleRateOrChannelsNumberConflict (String s) {
     super(s);
 }
}
