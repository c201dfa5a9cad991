package br.com.meldaria.mgecomercial.model.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes an XML document to a stream as it is built, so a large load never stands whole in
 * memory. addElement writes the element's start tag (a closed tag when it has no content) and
 * opens it; endElement closes it with the elements still open inside it; close ends the document
 * and flushes the stream, which the caller keeps and closes.
 */
public class XMLDocument {
	private Writer out;
	private final List<XMLElement> abertos = new ArrayList<XMLElement>();

	/**
	 * Must come first: until it runs, the writer is null and every other method fails.
	 */
	public void open(OutputStream stream) throws IOException {
		out = new OutputStreamWriter(stream, "UTF-8");
		out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	}

	public void addElement(XMLElement element) throws IOException {
		out.write('<');
		out.write(element.getName());
		for (java.util.Map.Entry<String, String> a : element.getAttributes().entrySet()) {
			out.write(' ');
			out.write(a.getKey());
			out.write("=\"");
			// Only attribute values are escaped, with null written as ""; names and keys are
			// written as given.
			out.write(escape(a.getValue()));
			out.write('"');
		}
		if (element.isNoContent()) {
			out.write("/>");
		} else {
			out.write('>');
			abertos.add(element);
		}
	}

	/** Closes the element and those opened inside it; an element no longer open is left alone. */
	public void endElement(XMLElement element) throws IOException {
		// The last occurrence is taken, so an element opened twice closes at its innermost
		// opening.
		int i = abertos.lastIndexOf(element);
		// This pops from the end until the element itself is gone. With three open and the element
		// at index 1, the innermost closes, then the element, and the outermost stays open.
		while (i >= 0 && abertos.size() > i) {
			XMLElement ultimo = abertos.remove(abertos.size() - 1);
			out.write("</");
			out.write(ultimo.getName());
			out.write('>');
		}
	}

	public void close() throws IOException {
		if (!abertos.isEmpty()) {
			endElement(abertos.get(0));
		}
		out.flush();
	}

	private static String escape(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
