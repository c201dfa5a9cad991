// Stands in for the platform's br.com.meldaria.modelcore.metadata.DataDictionaryUtils: the data dictionary's metadata (plain stand-in).
package br.com.meldaria.modelcore.metadata;

public class DataDictionaryUtils {
	public static String getPresentationField(br.com.meldaria.jape.EntityFacade p0, String p1) throws Exception {
		return null;
	}

	public static Object getDao(String p0, br.com.meldaria.jape.EntityFacade p1) throws Exception {
		return null;
	}

	public static int getFieldMetadata(String p0, String p1) throws Exception {
		return 0;
	}
}
