// Stands in for the platform's br.com.meldaria.modelcore.util.SWRepositoryUtils: the platform's file repository (plain stand-in: holds no file).
package br.com.meldaria.modelcore.util;

import java.io.File;
import java.io.FileNotFoundException;

public final class SWRepositoryUtils {
	private SWRepositoryUtils() {
	}

	/** The repository's file of the path: the repository is not here, so none is found. */
	public static File getFile(String path) throws FileNotFoundException {
		throw new FileNotFoundException(path);
	}
}
