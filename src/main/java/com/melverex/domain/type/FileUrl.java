/*
 * Holds a URL with an optional file name, length and content type, filled by progressively larger
 * constructors; the fields are public as well as readable through getters.
 */
package com.melverex.domain.type;

public class FileUrl {
	public String filename;
    public Long length;
	public String url;
	/**
	 * Has no getter, unlike the other fields, so it is reached only through the public field.
	 */
	public String contentType;
	
	public FileUrl( ) {}
	
	public FileUrl( String url ) {
		this.url = url;
	}
	
	public FileUrl( String filename, String url ) {
		this.filename = filename;
		this.url = url;
	}
	
	/**
	 * Autoboxes the primitive length into the Long field.
	 */
	public FileUrl( String filename, String url, long length, String contentType ) {
		this.filename = filename;
		this.url = url;
		this.length = length;
		this.contentType = contentType;
	}

	public String getFilename() {
		return filename;
	}
	
	/**
	 * Null on any instance built without the four-argument constructor.
	 */
	public Long getLength() {
		return length;
	}

	public String getUrl() {
		return url;
	}
}
