// Stands in for the platform's com.meldaria.util.FileAndStreamUtils: files and streams read and written whole.
package com.meldaria.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class FileAndStreamUtils {
	private FileAndStreamUtils() {
	}

	public static void writeStringToFile(String text, String path) throws IOException {
		Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** The stream's bytes, read to its end. */
	public static byte[] readBytes(java.io.InputStream in) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
