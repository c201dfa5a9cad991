// Stands in for the platform's com.meldaria.util.CustomByteArrayOutputStream: a byte array output stream whose buffer can be read without a copy.
package com.meldaria.util;

import java.io.ByteArrayOutputStream;

public class CustomByteArrayOutputStream extends ByteArrayOutputStream {
	/** The stream's buffer itself; its first size() bytes are the content. */
	public byte[] getInternalBuffer() {
		return buf;
	}
}
