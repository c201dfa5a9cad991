// Stands in for the platform's br.com.meldaria.modelcore.cte.CTEMetaDataResourceLoader: the class beside which the CT-e layouts' metadata (metadadosCTE_<version>.xml) are read.
package br.com.meldaria.modelcore.cte;

public class CTEMetaDataResourceLoader {
}
