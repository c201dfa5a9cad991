// Stands in for the platform's br.com.meldaria.modelcore.util.SASUtil: the codes of the vendor's licensed products.
package br.com.meldaria.modelcore.util;

public final class SASUtil {
	public static final String JIVA_NFS_E = "JIVA_NFS_E";
	public static final String JIVA_NFS_E_W = "JIVA_NFS_E_W";
	public static final String NOTA_FISCAL_DE_SERVICO_ELETRONICA_G = "NOTA_FISCAL_DE_SERVICO_ELETRONICA_G";
	public static final String NOTA_FISCAL_DE_SERVICO_ELETRONICA_W = "NOTA_FISCAL_DE_SERVICO_ELETRONICA_W";
	public static final String NOTA_FISCAL_ELETRONICA_W = "NOTA_FISCAL_ELETRONICA_W";
	public static final String NOTA_FISCAL_ELETRONICA_G = "NOTA_FISCAL_ELETRONICA_G";
	public static final String JIVA_NF_E = "JIVA_NF_E";
	public static final String JIVA_NF_E_W = "JIVA_NF_E_W";
	public static final String JIVA_CTE_W = "JIVA_CTE_W";
	public static final String CONHECIMENTO_DE_TRANSPORTE_ELETRONICO_W = "CONHECIMENTO_DE_TRANSPORTE_ELETRONICO_W";

	private SASUtil() {
	}
}
