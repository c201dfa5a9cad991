// Stands in for the platform's com.meldaria.util.ObjectSerializer: objects as bytes, by Java serialization.
package com.meldaria.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public final class ObjectSerializer {
	private ObjectSerializer() {
	}

	public static byte[] getByteArray(Object object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		return bytes.toByteArray();
	}
}
