// Stands in for the platform's br.com.meldaria.modelcore.comercial.processors.TextPlainProcessor: the renderer of plain text print templates (plain stand-in: the template comes back as it is).
package br.com.meldaria.modelcore.comercial.processors;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class TextPlainProcessor {
	private final String template;

	private TextPlainProcessor(String template) {
		this.template = template;
	}

	/** Reads the template from the stream. */
	public static TextPlainProcessor newInstance(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return new TextPlainProcessor(new String(out.toByteArray(), StandardCharsets.ISO_8859_1));
	}

	/** The renderer would fill the template's variables: the template is given back unfilled. */
	public TextPlainResult run(EnvironmentProcessor environment) throws Exception {
		return new TextPlainResult(template);
	}

	/** A rendered document. */
	public static class TextPlainResult {
		private final String document;

		TextPlainResult(String document) {
			this.document = document;
		}

		public String getDocument() {
			return document;
		}
	}
}
