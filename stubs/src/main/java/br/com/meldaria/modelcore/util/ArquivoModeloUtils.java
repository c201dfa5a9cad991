// Stands in for the platform's br.com.meldaria.modelcore.util.ArquivoModeloUtils: the platform's store of template files (plain stand-in: holds no file).
package br.com.meldaria.modelcore.util;

import java.io.File;
import java.io.FileNotFoundException;

public final class ArquivoModeloUtils {
	private ArquivoModeloUtils() {
	}

	/** The stored template of the name: the store is not here, so none is found. */
	public static File getFile(String nome) throws FileNotFoundException {
		throw new FileNotFoundException(nome);
	}
}
