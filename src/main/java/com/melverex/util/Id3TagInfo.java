/*
 * Reads the length byte times 16 as the block size and copies up to that many bytes from the
 * offset, clamped to the buffer's end; a length byte of 2 gives 32.
 */
package com.melverex.util;

public class Id3TagInfo {
	
	private int len = 0;
	private byte[] buffer = null;
	
	public Id3TagInfo(byte[] buf, int offset) {
		len = ((int)(buf[offset] & 0xff)) * 16;
		int available = Math.max(0, Math.min(len, buf.length - offset));
		buffer = new byte[available];
		System.arraycopy(buf, offset, buffer, 0, available);
	}
	
	public String toString() {
		return new String("ID3 (len=" + len + "): ") + new String(buffer);
	}
	
	public int getLength() {
		return len;
	}
	

}
