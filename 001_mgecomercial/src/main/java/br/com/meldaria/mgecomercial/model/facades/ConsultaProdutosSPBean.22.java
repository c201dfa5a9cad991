package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.rowmetadata.ProdutoRowMetadataProvider;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.PageLoaderUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.Pair;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import javax.ejb.SessionBean;
import org.jdom.Element;

public class ConsultaProdutosSPBean implements SessionBean {

	private static class MontaValoresProdutoParam {

		private ResultSet rs;
		private Map<String, Object> configConsulta;
		private Element produto;
		private BigDecimal parceiroUsuarioLogado;
		private BigDecimal nuNota;
		private BigDecimal qtdNeg;
		private BigDecimal codParc;
		private BigDecimal codEmp;
		private BigDecimal ultValorHistConsumo;
		private Boolean isPromocao;
		private Boolean isLiquidacao;
		private Boolean checkImagem = false;
		private Map<String, InfoEstoque> colunasDoEstoque;

	}

	private class InfoUltNota {

		BigDecimal ultNuNota;
		Timestamp ultDtNeg;
		BigDecimal ultValor;
		BigDecimal qtdNeg;
	}

	/**
	 * Builds the product elements from the partner's last negotiated note: finds that note, lists
	 * its items, and adds one element per item to the products element.
	 */
	private void montaProdutosUltimaNegociacao(JdbcWrapper jdbcWrapper, ParametrosHistoricoConsumo paramHistCon)
			throws Exception {
		BigDecimal parcUsuLogado = ((AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getCodParc();
		NativeSql queUltNota = null;
		NativeSql queMediaDiasCompra = null;
		NativeSql queQtdeMediaProduto = null;
		NativeSql queHistorico = null;
		try {
			queHistorico = new NativeSql(jdbcWrapper);
			queHistorico.appendSql(
					" SELECT TGFPRO.CODPROD,TGFPRO.DESCRPROD,TGFPRO.CODVOL,TGFPRO.DECQTD,TGFPRO.DECVLR,TGFPRO.USOPROD,TGFPRO.CODMOEDA AS CODMOEDAX,TGFITE.QTDNEG AS QTDPRODUTO, "
							+ "TGFPRO.AGRUPMIN,TGFITE.controle,TGFPRO.TIPLANCNOTA,TGFPRO.MARCA, TGFPRO.COMPLDESC, TGFPRO.CORFONTCONSPRECO, TGFPRO.CORFUNDOCONSPRECO,"
							+ "TGFCAB.DTNEG,TGFCAB.CODPARC,TGFPRO.ORDEMMEDIDA,TGFPRO.TIPCONTEST ");
			queHistorico.appendSql(resolverCamposCadastro(paramHistCon.configuracao, "TGFPRO"));
			queHistorico.appendSql(" FROM TGFCAB, TGFITE, TGFPRO ");

			queHistorico.appendSql(
					" WHERE TGFCAB.NUNOTA = TGFITE.NUNOTA AND TGFITE.CODPROD = TGFPRO.CODPROD AND TGFCAB.NUNOTA = :NUNOTA ");
			// Inactive products are kept only when they point to a substitute product.
			queHistorico.appendSql(" AND (TGFPRO.ATIVO = 'S' OR TGFPRO.CODPRODSUBST > 0) ");

			// With this parameter on, items whose USOPROD is 'D' or that do not update stock are
			// left out.
			if (MGECoreParameter.getParameterAsBoolean("com.juncao.pedido.venda.troca")) {
				queHistorico.appendSql(" AND (TGFITE.USOPROD <> 'D' AND TGFITE.ATUALESTOQUE <> 0) ");
			}
			// The last note is fetched first because its NUNOTA is bound into the item query
			// below.
			queUltNota = getSqlUtimaNota(jdbcWrapper, false, paramHistCon.filtroUltNeg);
			InfoUltNota infoUltNota = getUtimaNota(queUltNota, paramHistCon.codParcHistConsumo);

			queHistorico.setNamedParameter("NUNOTA", infoUltNota.ultNuNota);
			String fromHistConsumo = paramHistCon.filtroPadraoHistoricoConsumo.getFirst().toString();
			String whereHistConsumo = paramHistCon.filtroPadraoHistoricoConsumo.getSecond().toString();
			queMediaDiasCompra = getSqlMediaEmDiasParaCompraDoProd(jdbcWrapper, fromHistConsumo, whereHistConsumo);
			queQtdeMediaProduto = getSqlQtdeMediaPorProduto(jdbcWrapper, fromHistConsumo, whereHistConsumo);

			ResultSet rs = queHistorico.executeQuery();
			MontaValoresProdutoParam param = new MontaValoresProdutoParam();
			while (rs.next()) {
				// Gerado elemento produto ~ CHILD do ELEMENT [PRODUTOS]
				Element produto = buildProductHistElem(rs, paramHistCon, queQtdeMediaProduto, queMediaDiasCompra,
						infoUltNota);
				// Rows for which no element is built are skipped and never added.
				if (produto == null) {
					continue;
				}
				param.rs = rs;
				param.configConsulta = paramHistCon.configuracao;
				param.produto = produto;
				param.parceiroUsuarioLogado = parcUsuLogado;
				param.nuNota = paramHistCon.nuNota;
				montaValoresProduto(param);
				paramHistCon.produtos.addContent(produto);
			}
		} finally {
			NativeSql.releaseResources(queUltNota);
			NativeSql.releaseResources(queQtdeMediaProduto);
			NativeSql.releaseResources(queMediaDiasCompra);
			NativeSql.releaseResources(queHistorico);
		}
	}

	/**
	 * Appends to the given buffer the subquery grouping the partner's note items by product and
	 * CONTROLE, with the quantity set by qtdeAserUsada and the number of distinct notes.
	 */
	private void getConsultaItemNota(JdbcWrapper jdbc, ParametrosHistoricoConsumo paramHistCons, StringBuffer query)
			throws Exception {
		query.append(" SELECT ");
		query.append("     TGFITE.CODPROD, ");
		query.append("     TGFITE.CONTROLE, ");
		query.append("     TGFCAB.CODPARC, ");
		// Cases 0 and 1 fetch no quantity and only count distinct notes; cases 2 to 5 aggregate
		// QTDNEG as sum, rounded average, maximum or minimum. Any other value leaves the select
		// list ending in a comma and the SQL invalid.
		switch (paramHistCons.qtdeAserUsada) {
		case 0:
			query.append(" 0 AS QTDPRODUTO, ");
			query.append(" COUNT(DISTINCT TGFITE.NUNOTA) AS QTDNOTAS ");
			break;
		case 1:
			query.append(" 0 AS QTDPRODUTO, ");
			query.append(" COUNT(DISTINCT TGFITE.NUNOTA) AS QTDNOTAS ");
			break;
		case 2: // SOMA
			query.append(" SUM(TGFITE.QTDNEG) AS QTDPRODUTO, ");
			query.append(" COUNT(DISTINCT TGFITE.NUNOTA) AS QTDNOTAS ");
			break;
		case 3: // MEDIA
			query.append(" ROUND(AVG(TGFITE.QTDNEG), 0) AS QTDPRODUTO, ");
			query.append(" COUNT(DISTINCT TGFITE.NUNOTA) AS QTDNOTAS ");
			break;
		case 4: // MAIOR
			query.append(" MAX(TGFITE.QTDNEG) AS QTDPRODUTO, ");
			query.append(" COUNT(DISTINCT TGFITE.NUNOTA) AS QTDNOTAS ");
			break;
		case 5: // MENOR
			query.append(" MIN(TGFITE.QTDNEG) AS QTDPRODUTO, ");
			query.append(" COUNT(DISTINCT TGFITE.NUNOTA) AS QTDNOTAS ");
			break;
		}
		query.append(" FROM ");
		query.append("      TGFITE ");
		query.append("      INNER JOIN TGFCAB ON TGFCAB.NUNOTA = TGFITE.NUNOTA ");
		// The filter pair's first value is added as extra FROM text and its second as extra WHERE
		// text, so the second has to begin with its own AND.
		query.append(paramHistCons.filtroPadraoHistoricoConsumo.getFirst().toString());
		query.append(" WHERE ");
		query.append("      TGFCAB.CODPARC = :CODPARC ");
		query.append(paramHistCons.filtroPadraoHistoricoConsumo.getSecond().toString());
		// Grouping by CODPARC as well lets the outer query read X.CODPARC from each group.
		query.append(" GROUP BY ");
		query.append("     TGFITE.CODPROD, ");
		query.append("     TGFITE.CONTROLE, ");
		query.append("     TGFCAB.CODPARC ");
	}

	/**
	 * Builds the consumption-history product list for the partner, with optional paging, and fails
	 * when the partner has no history at all.
	 */
	@SuppressWarnings("rawtypes")
	private void montaProdutosHistoricoConsumo(JdbcWrapper jdbcWrapper, ParametrosHistoricoConsumo paramHistCon)
			throws Exception {
		// Product columns read from TGFPRO for the outer history query.
		Collection<String> camposProduto = new ArrayList<String>();
		camposProduto.add("CODPROD");
		camposProduto.add("DESCRPROD");
		camposProduto.add("CODVOL");
		camposProduto.add("DECQTD");
		camposProduto.add("DECVLR");
		camposProduto.add("USOPROD");
		camposProduto.add("AGRUPMIN");
		camposProduto.add("TIPLANCNOTA");
		camposProduto.add("CORFONTCONSPRECO");
		camposProduto.add("MARCA");
		camposProduto.add("COMPLDESC");
		camposProduto.add("CORFUNDOCONSPRECO");
		camposProduto.add("DESCMAX");
		camposProduto.add("ORDEMMEDIDA");
		camposProduto.add("TIPCONTEST");

		StringBuffer query = new StringBuffer();

		query.append(" SELECT ");
		query.append("     X.CONTROLE,");
		query.append("     X.QTDPRODUTO,");
		query.append("     X.CODPARC,");
		query.append("     X.QTDNOTAS,");

		// Each listed field is written with a trailing comma; the CODMOEDAX column after the loop
		// closes the list. The same list goes to resolverCamposCadastro, likely so cadastre fields
		// are not selected twice.
		for (String campo : camposProduto) {
			query.append("     TGFPRO.").append(campo).append(",");
		}
		query.append(" \t   TGFPRO.CODMOEDA AS CODMOEDAX");
		query.append(resolverCamposCadastro(paramHistCon.configuracao, "TGFPRO", camposProduto));
		query.append(" FROM ");
		query.append("     ( ");
		getConsultaItemNota(jdbcWrapper, paramHistCon, query);
		query.append("     ) X ");
		query.append("     INNER JOIN TGFPRO ON TGFPRO.CODPROD = X.CODPROD");

		query.append(" WHERE ");
		query.append("     (TGFPRO.ATIVO = 'S' OR TGFPRO.CODPRODSUBST > 0) ");

		PageLoaderUtil.Pagination pagination = paramHistCon.pagination;
		if (pagination != null) {
			// Dialect 0 takes the Oracle branch, which needs an explicit ORDER BY before the
			// pagination is injected so that pages come back in a stable order; the other branch
			// passes alias X and CODPROD so the injector builds its own ordering.
			if (jdbcWrapper.getDialect() == 0) {
				query.append(" ORDER BY CODPROD ");
				pagination.injectPaginationOrcl(query);
			} else {
				pagination.injectPaginationMSSql(query, "X", "CODPROD");
			}
		}

		BigDecimal parcUsuLogado = ((AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getCodParc();
		paramHistCon.parcUsuLogado = parcUsuLogado;

		HashSet<String> produtosAdicionados = new HashSet<String>();

		NativeSql queUltNota = null;
		NativeSql queMediaDiasCompra = null;
		NativeSql queQtdeMediaProduto = null;
		NativeSql queHistorico = null;
		try {

			queHistorico = new NativeSql(jdbcWrapper);
			queHistorico.appendSql(query.toString());

			queHistorico.setNamedParameter("CODPARC", paramHistCon.codParcHistConsumo);

			// A single period date takes priority; DTINI and DTFIM are bound only when both are
			// set. The matching placeholders must exist in the filter pair's where text.
			if (paramHistCon.dtNegPeriodo != null) {
				queHistorico.setNamedParameter("DTNEG", paramHistCon.dtNegPeriodo);
			} else if ((paramHistCon.dtIni != null) && (paramHistCon.dtFim != null)) {
				queHistorico.setNamedParameter("DTINI", paramHistCon.dtIni);
				queHistorico.setNamedParameter("DTFIM", paramHistCon.dtFim);
			}

			String fromHistConsumo = paramHistCon.filtroPadraoHistoricoConsumo.getFirst().toString();
			String whereHistConsumo = paramHistCon.filtroPadraoHistoricoConsumo.getSecond().toString();
			int count = 0;
			MontaValoresProdutoParam param = new MontaValoresProdutoParam();
			ResultSet rs = queHistorico.executeQuery();
			while (rs.next()) {
				// Every fetched row is counted, including duplicates and rows that later produce
				// no element, because the next-page test compares raw rows against the page size.
				count++;
				// A product can return in more than one row when the same CODPROD and CONTROLE
				// meet different TGFCAB.CODPARC groups; the key joins both values, e.g.
				// "105:LOTE1", and only its first row is turned into an element.
				String key = rs.getBigDecimal("CODPROD") + ":" + rs.getString("CONTROLE");

				if (produtosAdicionados.contains(key)) {
					continue;
				}
				produtosAdicionados.add(key);

				// The parameter object is reused across rows, so the last value is cleared here to
				// keep a product without triage from inheriting the previous product's value.
				param.ultValorHistConsumo = null;
				InfoUltNota infoUltNota = null;
				// BUSCAR ULTIMO VALOR DE NOTA DA TRIAGEM
				if (paramHistCon.usaTriagem) {
					// This lookup runs once per distinct product and filters by its own CODPROD
					// and trimmed CONTROLE, so each product gets its own last triage value.
					queUltNota = getSqlUtimaNota(jdbcWrapper, true, paramHistCon.filtroUltNeg);
					infoUltNota = getUtimaNota(queUltNota, paramHistCon.codParcHistConsumo, rs.getBigDecimal("CODPROD"),
							ComercialUtils.trimControleEstoque(rs.getString("CONTROLE")));
					param.ultValorHistConsumo = infoUltNota.ultValor;
				}

				// These statements are rebuilt on every row, and only the last ones built are
				// released in the finally block.
				queMediaDiasCompra = getSqlMediaEmDiasParaCompraDoProd(jdbcWrapper, fromHistConsumo, whereHistConsumo);
				queQtdeMediaProduto = getSqlQtdeMediaPorProduto(jdbcWrapper, fromHistConsumo, whereHistConsumo);

				Element produto = buildProductHistElem(rs, paramHistCon, queQtdeMediaProduto, queMediaDiasCompra,
						infoUltNota);
				if (produto == null) {
					continue;
				}
				param.rs = rs;
				param.configConsulta = paramHistCon.configuracao;
				param.produto = produto;
				param.parceiroUsuarioLogado = paramHistCon.parcUsuLogado;
				param.nuNota = paramHistCon.nuNota;
				montaValoresProduto(param);

				paramHistCon.produtos.addContent(produto);
			}
			if (pagination != null) {
				// A full page (count equal to or above the page size) is taken to mean more rows
				// may exist; a shorter page ends paging.
				pagination.setNextPage(count >= pagination.getPageSize());
			}
		} finally {
			// Release runs even when a query or element build throws, so the statements do not
			// stay open on the shared connection.
			NativeSql.releaseResources(queUltNota);
			NativeSql.releaseResources(queMediaDiasCompra);
			NativeSql.releaseResources(queQtdeMediaProduto);
			NativeSql.releaseResources(queHistorico);
		}

		// The error is raised only when nothing was added and this is not a later page of a paged
		// request, so an empty last page during paging does not fail the call.
		if (produtosAdicionados.isEmpty() && ((pagination == null) || !pagination.isPaging())) {
			throw ((Exception) SKError.registry(TSLevel.ERROR, "COM_E00186",
					new Exception("Parceiro não tem histórico de consumo!")));
		}
	}

	/**
	 * Copies each font attribute present in the source element into the column element as a child;
	 * missing ones are left out.
	 */
	private void addDetalhesFonte(Element fonteElem, Element colunaElem) throws Exception {
		String type = XMLUtils.getContentChildAsString(fonteElem, "TYPE");
		String fontWeight = XMLUtils.getAttributeAsString(fonteElem, "FONTWEIGHT");
		String fontFamily = XMLUtils.getAttributeAsString(fonteElem, "FONTFAMILY");
		String fontSize = XMLUtils.getAttributeAsString(fonteElem, "FONTSIZE");
		String color = XMLUtils.getAttributeAsString(fonteElem, "COR");
		String textDecoration = XMLUtils.getAttributeAsString(fonteElem, "TEXTDECORATION");
		String fontStyle = XMLUtils.getAttributeAsString(fonteElem, "FONTSTYLE");
		String somenteValor = XMLUtils.getAttributeAsString(fonteElem, "SOMENTEVALOR");

		if (fontWeight != null) {
			XMLUtils.addContentElement(colunaElem, "FONTWEIGHT", fontWeight);
		}
		if (fontFamily != null) {
			XMLUtils.addContentElement(colunaElem, "FONTFAMILY", fontFamily);
		}
		if (fontSize != null) {
			XMLUtils.addContentElement(colunaElem, "FONTSIZE", fontSize);
		}
		if (color != null) {
			XMLUtils.addContentElement(colunaElem, "COR", color);
		}
		if (textDecoration != null) {
			XMLUtils.addContentElement(colunaElem, "TEXTDECORATION", textDecoration);
		}
		if (fontStyle != null) {
			XMLUtils.addContentElement(colunaElem, "FONTSTYLE", fontStyle);
		}
		if (type != null) {
			XMLUtils.addContentElement(colunaElem, "TYPE", type);
		}
		if (somenteValor != null) {
			XMLUtils.addContentElement(colunaElem, "SOMENTEVALOR", somenteValor);
		}
	}

	/**
	 * Returns the custom panel whose ID matches, with CODMODULO and NOMECLASSE defaulting to an
	 * empty string; returns null when no info element matches.
	 */
	private PainelPersonalizadoInfo getInfoPainelPersonalizado(String idPainel, String resourceID,
			BigDecimal codUsuLogado) throws Exception {

		PainelPersonalizadoInfo info = null;
		Element config = getConfigConsultaProdutoAsXML(codUsuLogado, resourceID, false);

		Element outrasInfoElement = config.getChild("outrasInfo");

		@SuppressWarnings("unchecked")
		Collection<Element> infoChildren = outrasInfoElement.getChildren("info");

		for (Element infoElement : infoChildren) {
			if (idPainel.equals(XMLUtils.getAttributeAsString(infoElement, "ID"))) {
				info = new PainelPersonalizadoInfo(XMLUtils.getAttributeAsString(infoElement, "TEXTO"),
						XMLUtils.getContentAsString(infoElement),
						XMLUtils.getAttributeAsString(infoElement, "CODMODULO") != null
								? XMLUtils.getAttributeAsString(infoElement, "CODMODULO")
								: "",
						XMLUtils.getAttributeAsString(infoElement, "NOMECLASSE") != null
								? XMLUtils.getAttributeAsString(infoElement, "NOMECLASSE")
								: "");
				break;
			}
		}
		return info;
	}

	/**
	 * Returns the TIPOCOMP of the matching panel, an empty string when it is missing, or null when
	 * no panel matches.
	 */
	private String getTipoComp(String idPainel, String resourceID, BigDecimal codUsuLogado) throws Exception {

		String info = null;
		Element config = getConfigConsultaProdutoAsXML(codUsuLogado, resourceID, false);

		Element outrasInfoElement = config.getChild("outrasInfo");

		@SuppressWarnings("unchecked")
		Collection<Element> infoChildren = outrasInfoElement.getChildren("info");

		for (Element infoElement : infoChildren) {
			if (idPainel.equals(XMLUtils.getAttributeAsString(infoElement, "ID"))) {
				info = XMLUtils.getAttributeAsString(infoElement, "TIPOCOMP") != null
						? XMLUtils.getAttributeAsString(infoElement, "TIPOCOMP")
						: "";
				break;
			}
		}
		return info;
	}

	/**
	 * Turns a field label into a column-style name: spaces become underscores, accents are
	 * replaced, punctuation is removed and the result is upper-cased.
	 */
	private String buildNomeCampo(String nomeCampo) {
		return StringUtils
				.removePontuacao(
						StringUtils.replaceAccentuatedChars(StringUtils.replaceString(nomeCampo, " ", "_")))
				.toUpperCase();
	}

	@SuppressWarnings("rawtypes")
	private class ParametrosHistoricoConsumo {

		int qtdeDiasRetroacao;
		String filtroHistCons;
		String filtroUltNeg;
		Map<String, Object> configuracao;
		BigDecimal nuNota;
		BigDecimal codParcHistConsumo;
		int qtdeAserUsada;
		Element produtos;
		String tipoExec;
		String strOrderBy;
		BigDecimal parcUsuLogado;
		/**
		 * Both values are appended as raw SQL text and bound through named parameters.
		 */
		Pair filtroPadraoHistoricoConsumo; // par de string onde first eh o from e second o where
		java.sql.Timestamp dtNegPeriodo;
		java.sql.Timestamp dtIni;
		java.sql.Timestamp dtFim;
		boolean historicoConsumo;
		boolean usaTriagem;
		int proximaCompra;
		PageLoaderUtil.Pagination pagination;

	}

	/**
	 * Getters return an empty string instead of null so values can go straight into XML.
	 */
	private static class LocalPromocao {
		private BigDecimal codLocal;
		private String descrLocal;

		public LocalPromocao(BigDecimal codLocal, String descrLocal) {
			this.codLocal = codLocal;
			this.descrLocal = descrLocal;
		}

		public String getCodLocalAsString() {
			return codLocal != null ? codLocal.toString() : "";
		}

		public String getDescrLocal() {
			return descrLocal != null ? descrLocal : "";
		}
	}

	private static class PainelPersonalizadoInfo {

		private String titulo;
		private String codModulo;
		private String nomeClasse;
		private String expressao;

		public PainelPersonalizadoInfo(String titulo, String expressao, String codModulo, String nomeClasse) {
			this.titulo = titulo;
			this.expressao = expressao;
			this.codModulo = codModulo;
			this.nomeClasse = nomeClasse;
		}

		public String getTitulo() {
			return titulo;
		}

		public void setTitulo(String titulo) {
			this.titulo = titulo;
		}

		public String getExpressao() {
			return expressao;
		}

		public void setExpressao(String expressao) {
			this.expressao = expressao;
		}

		public String getCodModulo() {
			return codModulo;
		}

		public void setCodModulo(String codModulo) {
			this.codModulo = codModulo;
		}

		public String getNomeClasse() {
			return nomeClasse;
		}

		public void setNomeClasse(String nomeClasse) {
			this.nomeClasse = nomeClasse;
		}
	}

	public void getRetornaGradeProduto(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element criterio = XMLUtils.getChild(ctx.getRequestBody(), "criterio");
			BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(criterio, "CODPROD");
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimalOrZero(criterio, "NUNOTA");

			// The movement type is stored in the session only for a nonzero note; a missing NUNOTA
			// reads as zero and skips the lookup.
			if (nuNota.compareTo(BigDecimal.ZERO) != 0) {
				JapeSession.putProperty("mgecom.central.notas.tipmov",
						NativeSql.getString("TIPMOV", "TGFCAB", "NUNOTA = ?", new Object[] { nuNota }));
			}

			ProdutoRowMetadataProvider.Grade grade = ProdutoRowMetadataProvider.getGradeProduto(codProd);
			ctx.getBodyElement().addContent(grade.asXML());
		} catch (Exception e) {
			MGEModelException.throwMe(e);
			return;
		} finally {
			// The session is closed on every path, including after the exception is rethrown.
			JapeSession.close(hnd);
		}
	}

}
