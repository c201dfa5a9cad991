package br.com.meldaria.mgecomercial.model.utils;

import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.fileupload.FileItem;
import org.jdom.Element;

/**
 * Reads the XML documents of a file that the client uploaded to the session: the file itself, or
 * each .xml entry of a .zip file.
 */
public class ImportacaoXmlUtils {

	/** The root elements of the XML documents of the upload kept in the parent session under fileKey. */
	public static Collection<Element> importarArquivo(String fileKey, ServiceContext ctx) throws Exception {
		Object file = MGESession.getSessaoPai(ctx.getHttpRequest().getSession()).getAttribute(fileKey);
		// Anything other than a FileItem under that key, null included, counts as no file.
		if (!(file instanceof FileItem)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00438", new Exception("Arquivo de importação não encontrado."));
		}
		FileItem arquivo = (FileItem) file;
		Collection<Element> xmls = new ArrayList<Element>();
		InputStream in = arquivo.getInputStream();
		try {
			// Only the name decides. A name ending in .zip is read as an archive whatever its
			// content, and a file with no name is read as one XML.
			if (arquivo.getName() != null && arquivo.getName().toLowerCase().endsWith(".zip")) {
				ZipInputStream zip = new ZipInputStream(in);
				for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
					// Directories and entries whose names don't end in .xml are skipped, so a zip
					// with none gives an empty collection.
					if (!entry.isDirectory() && entry.getName().toLowerCase().endsWith(".xml")) {
						// Reading the ZipInputStream stops at the end of the current entry, and
						// then the loop moves to the next one.
						xmls.add(lerXml(zip));
					}
				}
			} else {
				xmls.add(lerXml(in));
			}
		} finally {
			// Runs even when parsing throws. Closing the underlying stream also ends reading of
			// the zip.
			in.close();
		}
		return xmls;
	}

	private static Element lerXml(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			bytes.write(buf, 0, n);
		}
		// The parser gets its own copy of the bytes, so nothing it does to that stream touches the
		// zip and its later entries. The root is detached so it can be added to another document.
		return XMLUtils.buildDocumentFromStream(new ByteArrayInputStream(bytes.toByteArray())).detachRootElement();
	}
}
