// Stands in for the platform's br.com.meldaria.modelcore.comercial.ImportadorXmlNotaCompraHelper: the purchase invoice XML importer (plain stand-in).
package br.com.meldaria.modelcore.comercial;

public class ImportadorXmlNotaCompraHelper {
	public void setProdsCadastrados(boolean p0) throws Exception {
	}

	public void setNuNotaOrig(java.math.BigDecimal p0) throws Exception {
	}

	public void setXmlProdFciRespondidos(org.jdom.Element p0) throws Exception {
	}

	public void setXmlProdsComLote(org.jdom.Element p0) throws Exception {
	}

	public void setCodUsuLogado(java.math.BigDecimal p0) throws Exception {
	}

	public org.jdom.Element importaXml(java.math.BigDecimal p0, java.io.InputStream p1, boolean p2, boolean p3) throws Exception {
		return null;
	}
}
