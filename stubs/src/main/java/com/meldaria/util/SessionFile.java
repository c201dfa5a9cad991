// Stands in for the platform's com.meldaria.util.SessionFile: a file kept in the HTTP session for the client to download.
package com.meldaria.util;

import java.io.Serializable;

public class SessionFile implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String fileName;
	private final String contentType;
	private final byte[] data;

	private SessionFile(String fileName, String contentType, byte[] data) {
		this.fileName = fileName;
		this.contentType = contentType;
		this.data = data;
	}

	public static SessionFile createSessionFile(String fileName, String contentType, byte[] data) {
		return new SessionFile(fileName, contentType, data);
	}

	/** The name the download offers (read by the platform's download, as is the content). */
	public String getFileName() {
		return fileName;
	}

	public byte[] getData() {
		return data;
	}
}
