// Stands in for the platform's br.com.meldaria.modelcore.comercial.processors.EMailProcessor: the renderer of e-mail templates (plain stand-in: the template is the body, unfilled).
package br.com.meldaria.modelcore.comercial.processors;

import java.io.InputStream;
import java.util.Map;

public class EMailProcessor {

	public EMailProcessor(EnvironmentProcessor environment) {
	}

	/** The message of the template: its text as the body, no subject filled, no images. */
	public Message process(InputStream in) throws Exception {
		return new Message(TextPlainProcessor.newInstance(in).run(null).getDocument());
	}

	/** A rendered message. */
	public static class Message {
		private final String body;

		Message(String body) {
			this.body = body;
		}

		public String getSubject() {
			return "";
		}

		public String getBody() {
			return body;
		}

		public Map<String, Attachment> getImages() {
			return null;
		}
	}

	/** An image of the message. */
	public static class Attachment {
		public String getFileName() {
			return null;
		}

		public byte[] getData() {
			return null;
		}

		public String getMimeType() {
			return null;
		}
	}
}
