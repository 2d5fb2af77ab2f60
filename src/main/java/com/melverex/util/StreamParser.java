package com.melverex.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class StreamParser {
	
	private static final int RECORD_FRAMES_LEN = 10;   //TODO: configurable?
	
	private static final int MAX_READ_ONCE = 4*1024;  //Max 4kb each time 
	private static final int MAX_TOTAL_BYTES_DEFAULT = 100*100; //If unspecified, be sensible ;)
	
	//Depends on the integrity of the stream. Just roughly require at least 1024 bytes readahead and not a broken stream
	private static final int REQUIRED_READ_AHEAD = 1024;
		
	private final InputStream inputStream;
	private final OutputStream outputStream;
	private final Integer maxRead;
	private final Integer metaInt;
	
	private int nextMetaPtr = 0;
	private int handledPtr = 0;
	private int readPtr = 0;
    private int mp3ReadPtr = 0;
	
	private int frameCount = 0;
	private long start = 0;
	
	private List<Mp3FrameHeader> frames = new ArrayList<Mp3FrameHeader>();
	
	private byte[] readBuffer = new byte[MAX_READ_ONCE];
	private byte[] allBytes = null;
	private byte[] mp3Bytes = null;
	
	
	public StreamParser(Integer metaInt, InputStream inputStream, OutputStream outputStream, Integer maxRead) {
		this.inputStream = inputStream;
		this.outputStream = outputStream;        //May be null
		this.maxRead = maxRead == null ? MAX_TOTAL_BYTES_DEFAULT : maxRead;
		allBytes = new byte[this.maxRead];
		mp3Bytes = new byte[this.maxRead];
		this.metaInt = metaInt;
	}
	
	public void start() throws IOException {
		investigateStream();
	}
	
	
	public List<Mp3FrameHeader> getFirstFrames() {
		return frames;
	}
		
	
	public static String byteAsBits(byte b)
	{
	    return String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0');
	}
	
	
	private void investigateStream() throws IOException {
		
		nextMetaPtr = metaInt == null ? 0 : metaInt.intValue();
		
		do {
			
			// Reads at most 4096 bytes per pass; fewer may arrive, and -1 ends the scan.
			int actuallyRead = inputStream.read(readBuffer, 0, MAX_READ_ONCE);
			if (actuallyRead == -1) {
				return;
			}
			
			byte[] readBytes = new byte[actuallyRead];
			System.arraycopy(readBuffer, 0, readBytes, 0, actuallyRead);
			
			// Fits only while readPtr stays at most maxRead-4096 before each read, which the loop
			// condition keeps.
			System.arraycopy(readBytes, 0, allBytes, readPtr, readBytes.length);
			readPtr += actuallyRead;
			
			if (outputStream != null) {
				outputStream.write(readBytes);
			}
			
			copyAndCollectMetadata();
			handleBuffer();
			
		} while (readPtr <= maxRead-MAX_READ_ONCE);
	
	}

	
	/**
	 * Builds mp3Bytes from allBytes with the metadata blocks removed; with no metaInt the whole
	 * buffer is audio.
	 */
	private void copyAndCollectMetadata() {
		
		if (metaInt == null) {
			System.arraycopy(allBytes, 0, mp3Bytes, 0, readPtr);
			mp3ReadPtr = readPtr;
		} else if (nextMetaPtr < readPtr) {  //if there is enough bytes in the buffer to contain a next metadata
			Id3TagInfo metadata = new Id3TagInfo(allBytes, nextMetaPtr);
			int len = metadata.getLength();
			// Waits until the whole block and the byte after it are buffered before moving the
			// audio before it.
			if (readPtr >= nextMetaPtr + len + 1) {  //if there is enough bytes in the buffer to contain the next sync
				System.arraycopy(allBytes, nextMetaPtr-metaInt, mp3Bytes, mp3ReadPtr, metaInt);
				mp3ReadPtr += metaInt;
				// Skips the length byte, the block and the next metaInt audio bytes, e.g. metaInt
				// 8192 and block length 32 adds 8225.
				nextMetaPtr += len + 1 + metaInt;
			}
		}
		
	}
	
	
	/**
	 * Looks for a frame sync whose header size lands exactly on a second sync, and counts each
	 * such frame.
	 */
	private void handleBuffer() {
		
		// Scans only when at least 1024 unscanned audio bytes exist, so the following header is
		// usually buffered.
		if (mp3ReadPtr >= handledPtr + REQUIRED_READ_AHEAD) {  //TODO 2: Later consider requiring another sync (or two) to reduce risk of false positives
			for (int i = handledPtr; i < mp3ReadPtr; i++) {
				if (mp3Bytes[i] != (byte)0xFF) {
					continue;   //the MPEG frame must start with a sync
				}
				if (i + 1 >= mp3ReadPtr) {
					continue;
				}
				// The top three bits of the second byte must all be set to complete the 11-bit
				// frame sync.
				if (((mp3Bytes[i+1] >> 5) & 0x07) != 0x07) {
					continue;  //next three "frame sync" bits are indeed always "on" - so, this is more correct code than one more handy, suggesting >> 4
				}
				
				
				Mp3FrameHeader header = new Mp3FrameHeader(mp3Bytes, i);
				int proposedFrameLen = header.getSize();
				if (proposedFrameLen <= 0 || proposedFrameLen > REQUIRED_READ_AHEAD) {  //It is theoretically possible (although practically not likely) that frame is not very large, but this condition is still important to avoid false syncs
					continue;
				}
				
				//If we are here, this is potentially a very good property frame!
				
				if (i + proposedFrameLen + 1 >= mp3ReadPtr) {
					continue;
				}
				
				if (mp3Bytes[i + proposedFrameLen] != (byte)0xFF) {
					continue;
				}
				
				if (((mp3Bytes[i + proposedFrameLen + 1] >> 5) & 0x07) != 0x07) {
					continue;
				}
				
				//So the MPEG frame is proposed to begin AND the likewise proposed next frame is here
				
				handledPtr = i + proposedFrameLen;
				i = handledPtr - 1;
				// Time of the first confirmed frame.
				if (frameCount == 0) {
					start = System.currentTimeMillis();
				}
				
				// Only the first ten headers are kept; later frames are only counted.
				if (frameCount < RECORD_FRAMES_LEN) {
					frames.add(header);
				}
				
				++frameCount;
			}
		}
		
	}
	
	
	
}
