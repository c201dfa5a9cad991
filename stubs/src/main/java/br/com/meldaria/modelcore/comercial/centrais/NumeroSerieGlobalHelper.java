// Stands in for the platform's br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper: the core's global serial numbers (plain stand-in).
package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.vo.DynamicVO;

public class NumeroSerieGlobalHelper {

	public static boolean usaSerieGlobal() throws Exception {
		return false;
	}

	public static boolean produtoUsaSerieGlobal(DynamicVO prodVO) throws Exception {
		return false;
	}

	// ---- the global serial numbers of the notes (NumeroSerieGlobalSP)

	/** A sale: TIPMOV V. */
	public static boolean ehNotaVenda(String tipMov, DynamicVO topVO) {
		return "V".equals(tipMov);
	}

	/** A purchase: TIPMOV C. */
	public static boolean ehNotaCompra(String tipMov, DynamicVO topVO) {
		return "C".equals(tipMov);
	}

	/** A sale's return: TIPMOV D. */
	public static boolean ehNotaDevolucaoVenda(String tipMov, DynamicVO topVO) {
		return "D".equals(tipMov);
	}

	/** A purchase's return: TIPMOV E. */
	public static boolean ehNotaDevolucaoCompra(String tipMov, DynamicVO topVO) {
		return "E".equals(tipMov);
	}

	/** A transfer (TIPMOV T) whose operation takes the stock out (ATUALEST B). */
	public static boolean ehNotaVendaTransf(String tipMov, DynamicVO topVO) {
		return "T".equals(tipMov) && topVO != null && "B".equals(topVO.asString("ATUALEST"));
	}

	/** A transfer (TIPMOV T) whose operation brings the stock in (ATUALEST E). */
	public static boolean ehNotaCompraTransf(String tipMov, DynamicVO topVO) {
		return "T".equals(tipMov) && topVO != null && "E".equals(topVO.asString("ATUALEST"));
	}

	/** The returns of transfers: the core's rule is not here, so none. */
	public static boolean ehNotaDevolucaoVendaTransf(String tipMov, DynamicVO topVO) {
		return false;
	}

	public static boolean ehNotaDevolucaoCompraTransf(String tipMov, DynamicVO topVO) {
		return false;
	}

	/** A note that brings the series in: a purchase or a transfer in. */
	public static boolean ehNotaEntrada(String tipMov, DynamicVO topVO) {
		return ehNotaCompra(tipMov, topVO) || ehNotaCompraTransf(tipMov, topVO);
	}

	/** The core records the series' history and status (TGFHSE, TGFSSE): not recorded here. */
	public static void gerarHistorioSerie(String serie, java.math.BigDecimal codProd, java.math.BigDecimal nuNota, java.math.BigDecimal seqNota, String ocorrencia, String status) throws Exception {
	}

	/** The product's next series in stock (TGFSSE STATUS E), at most qtd, by series. */
	public static java.util.Map<String, String> getProximoSugestaoSerie(DynamicVO itemVO, int qtd, String serieIgnorar) throws Exception {
		java.util.Map<String, String> series = new java.util.LinkedHashMap<String, String>();
		try (java.sql.PreparedStatement ps = br.com.meldaria.jape.core.ConnectionProvider.getConnection().prepareStatement("SELECT SERIE FROM TGFSSE WHERE CODPROD = ? AND STATUS = 'E' ORDER BY SERIE")) {
			ps.setBigDecimal(1, itemVO.asBigDecimal("CODPROD"));
			try (java.sql.ResultSet rs = ps.executeQuery()) {
				while (series.size() < qtd && rs.next()) {
					if (!rs.getString(1).equals(serieIgnorar)) {
						series.put(rs.getString(1), rs.getString(1));
					}
				}
			}
		}
		return series;
	}

	/** The local where the series is kept (TGFSSE.CODLOCAL), zero when none. */
	public static java.math.BigDecimal getLocalOrigemSerie(String serie, java.math.BigDecimal codProd, java.math.BigDecimal codEmp) throws Exception {
		try (java.sql.PreparedStatement ps = br.com.meldaria.jape.core.ConnectionProvider.getConnection().prepareStatement("SELECT CODLOCAL FROM TGFSSE WHERE SERIE = ? AND CODPROD = ?")) {
			ps.setString(1, serie);
			ps.setBigDecimal(2, codProd);
			try (java.sql.ResultSet rs = ps.executeQuery()) {
				java.math.BigDecimal codLocal = rs.next() ? rs.getBigDecimal(1) : null;
				return codLocal == null ? java.math.BigDecimal.ZERO : codLocal;
			}
		}
	}

	/** The core would open a new line of the item for the local: not done here, the item's own line stays. */
	public static DynamicVO quebrarItemPorLocal(DynamicVO itemVO, java.math.BigDecimal codLocal, java.math.BigDecimal qtd) throws Exception {
		return itemVO;
	}

	/** True when the note has series (TGFSSE) and all of them are in the status. */
	public static boolean validaStatusSeriesNota(String status, java.math.BigDecimal nuNota, boolean todas) throws Exception {
		try (java.sql.PreparedStatement ps = br.com.meldaria.jape.core.ConnectionProvider.getConnection().prepareStatement("SELECT COUNT(*), SUM(CASE WHEN STATUS = ? THEN 1 ELSE 0 END) FROM TGFSSE WHERE NUNOTA = ?")) {
			ps.setString(1, status);
			ps.setBigDecimal(2, nuNota);
			try (java.sql.ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getInt(1) > 0 && rs.getInt(1) == rs.getInt(2);
			}
		}
	}
}
