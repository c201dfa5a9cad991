// Stands in for the platform's br.com.meldaria.modelcore.comercial.util.print.converter.PrintConversionService: converts a report for the print service (plain stand-in: the converted document is empty).
package br.com.meldaria.modelcore.comercial.util.print.converter;

public class PrintConversionService {
	private static final PrintConversionService INSTANCE = new PrintConversionService();

	public static PrintConversionService getInstance() {
		return INSTANCE;
	}

	/** The platform's conversion of the document to the type: an empty document here. */
	@SuppressWarnings("unchecked")
	public <T> T convert(Object document, Class<T> type) throws Exception {
		return type == byte[].class ? (T) new byte[0] : null;
	}
}
