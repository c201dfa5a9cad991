package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.ejb.SessionBean;

import org.jdom.Element;

public class FichaParceiroSPBean implements SessionBean {

	private class CentralCertificacaoInfo {
		private String nomeInstanciaEstrangeira;

		private String alias;

		private String campoFK;

		public CentralCertificacaoInfo(String instanciaEstrangeira, String alias, String campoFK) {
			super();
			this.nomeInstanciaEstrangeira = instanciaEstrangeira;
			this.alias = alias;
			this.campoFK = campoFK;
		}

		public String getNomeInstanciaEstrangeira() {
			return nomeInstanciaEstrangeira;
		}

		public void setNomeInstanciaEstrangeira(String nomeInstanciaEstrangeira) {
			this.nomeInstanciaEstrangeira = nomeInstanciaEstrangeira;
		}

		public String getAlias() {
			return alias;
		}

		public void setAlias(String alias) {
			this.alias = alias;
		}

		public String getCampoFK() {
			return campoFK;
		}

		public void setCampoFK(String campoFK) {
			this.campoFK = campoFK;
		}

	}

	private class ConfigColunasRentabilidade {
		BigDecimal corForaDosValores;

		BigDecimal corMaiorIgual;

		BigDecimal corMenorIgual;

		BigDecimal maior;

		BigDecimal maiorIgual;

		BigDecimal menor;

		BigDecimal menorIgual;
	}

	private class Produto {
		BigDecimal codProd;

		BigDecimal nuNota;

		BigDecimal codTipoVenda;

		BigDecimal codEmp;

		BigDecimal qtdEst;

		BigDecimal qtdNeg;

		BigDecimal vlrUnit;

		BigDecimal vlrTot;

		BigDecimal vlrDesc;

		String descrProd;

		String marca;

		String refForn;

		String usoProd;

		Timestamp dtNeg;

		boolean temNoPerfilParceiro;
	}

	/**
	 * Builds a comma separated list of quoted group names for an SQL IN clause, for example groups
	 * A and O'B give "'A','O''B'". Empty entries and entries holding "${NULL}" are skipped; those
	 * are handled by hasGrupoTopAsNull instead.
	 */
	private StringBuffer getGruposTopsByConfig(Element config) throws Exception {
		StringBuffer gruposTops = new StringBuffer();
		Collection<Element> gruposTopsElement = XMLUtils.getRequiredChild(config, "gruposTops").getChildren();
		for (Element grupoTop : gruposTopsElement) {
			String grupo = StringUtils.getEmptyAsNull(XMLUtils.getContentAsString(grupoTop));
			if (grupo != null && grupo.indexOf("${NULL}") == -1) {
				gruposTops.append(gruposTops.length() > 0 ? "," : "");
				gruposTops.append("'");
				// Aspas simples escapadas para o literal SQL
				gruposTops.append(grupo.replace("'", "''"));
				gruposTops.append("'");
			}
		}
		return gruposTops;
	}

	private Map<BigDecimal, List<Produto>> getProdutosNegociados(ServiceContext ctx,
			Map<String, Object> configEstoque, JdbcWrapper jdbcWrapper, String resourceID) throws Exception {
		BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
		Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
		boolean comEstoque = XMLUtils.getAttributeAsBoolean(criterio, "COMESTOQUE");
		boolean semEstoque = XMLUtils.getAttributeAsBoolean(criterio, "SEMESTOQUE");
		BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "CODPARC");
		BigDecimal codParcMatriz = XMLUtils.getAttributeAsBigDecimal(criterio, "CODPARCMATRIZ");
		String valorBusca = XMLUtils.getContentAsString(XMLUtils.getRequiredChild(criterio, "valorBusca"));
		Element configBuscaMagica = ConfigUtils.getConfigAsXML(codUsuLogado, "BuscaMagica:" + resourceID);
		EntityDAO.CompiledCriteria compiledFilterCab = (EntityDAO.CompiledCriteria) configEstoque.get("compiledFilterCab");
		String from = null;
		String where = null;
		Collection<Object> paramsFiltro = null;
		if (compiledFilterCab != null) {
			from = compiledFilterCab.getFrom();
			where = compiledFilterCab.getWhere();
			paramsFiltro = compiledFilterCab.getParams();
		}
		String tiposMovimentos = (String) configEstoque.get("tiposMovimentos");
		String gruposTops = (String) configEstoque.get("gruposTops");
		// Unboxing throws if the map lacks this key, so callers must always put it.
		boolean temGrupoTopNulo = (Boolean) configEstoque.get("temGrupoTopNulo");

		Collection<Object> params = new ArrayList<Object>();
		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT");
		sql.append(" 	TGFCAB.NUNOTA AS NUNOTA,");
		sql.append(" 	TGFCAB.CODTIPVENDA AS CODTIPVENDA,");
		sql.append(" 	TGFCAB.CODEMP AS CODEMP,");
		sql.append(" 	ITE.CODPROD AS CODPROD,");
		sql.append(" 	PRO.DESCRPROD AS DESCRPROD,");
		sql.append(" 	PRO.MARCA AS MARCA,");
		sql.append(" 	PRO.REFFORN AS REFFORN,");
		sql.append(" 	TGFCAB.DTNEG AS DTNEG,");
		sql.append(" 	ITE.QTDNEG AS QTDNEG,");
		sql.append(" 	ITE.VLRUNIT AS VLRUNIT,");
		sql.append(" 	(CASE");
		sql.append(" 		WHEN EXISTS (SELECT DISTINCT 1");
		sql.append(" 					 FROM");
		sql.append(" 						TGFGRA GRA");
		sql.append(" 					 WHERE");
		sql.append(" 						GRA.CODPROD = PRO.CODPROD AND");
		sql.append(" 						GRA.CODTIPPARC = PAR.CODTIPPARC)");
		sql.append(" 			THEN 'S'");
		sql.append(" 			ELSE 'N'");
		sql.append(" 	END) AS PERFIL_PARCEIRO,");
		sql.append(" 	PRO.USOPROD AS USOPROD,");
		sql.append(" 	ITE.VLRTOT AS VLRTOT,");
		sql.append(" 	ITE.VLRDESC AS VLRDESC");
		sql.append(" FROM");
		sql.append(" 	TGFCAB TGFCAB,");
		sql.append(" 	TGFITE ITE,");
		sql.append(" 	TGFPRO PRO,");
		sql.append(" 	TGFPAR PAR,");
		sql.append(" 	TGFGRU GRU,");
		sql.append(" 	TGFTOP TP");

		if (from != null) {
			sql.append(from);
		}
		sql.append(" WHERE");
		sql.append(" 	ITE.NUNOTA = TGFCAB.NUNOTA AND");
		sql.append(" 	PRO.CODPROD = ITE.CODPROD AND");
		sql.append(" 	PAR.CODPARC = TGFCAB.CODPARC AND");
		sql.append(" 	GRU.CODGRUPOPROD = PRO.CODGRUPOPROD AND");
		sql.append(" 	TP.CODTIPOPER = TGFCAB.CODTIPOPER AND");
		sql.append(" 	TP.DHALTER = TGFCAB.DHTIPOPER AND");
		// When a parent partner code is sent, notes of every partner under it are listed instead
		// of only the one given in CODPARC.
		if (codParcMatriz != null) {
			sql.append(" PAR.CODPARCMATRIZ = ? ");
			params.add(codParcMatriz);
		} else {
			sql.append(" TGFCAB.CODPARC = ? ");
			params.add(codParc);
		}

		if (where != null) {
			sql.append(" AND ");
			sql.append(where);
		}
		// The filter's WHERE text is appended right after the partner condition, so its params are
		// added now to keep their positions matching the "?" marks.
		if (paramsFiltro != null) {
			params.addAll(paramsFiltro);
		}

		// tiposMovimentos and gruposTops arrive already quoted (for example "'P','O'"), so they go
		// into the SQL text directly; both must be non-null or length() throws.
		if (tiposMovimentos.length() > 0) {
			sql.append(" AND TGFCAB.TIPMOV IN(").append(tiposMovimentos).append(")");
		}

		// Group filter forms: with groups and nulls allowed, "AND ( TP.GRUPO IN('A') OR TP.GRUPO
		// IS NULL)"; with only nulls, "AND TP.GRUPO IS NULL"; with neither, no filter on group.
		if (gruposTops.length() > 0) {
			sql.append(" AND ( TP.GRUPO IN(").append(gruposTops).append(")");

			if (temGrupoTopNulo) {
				sql.append(" OR TP.GRUPO IS NULL");
			}
			sql.append(")");
		} else if (temGrupoTopNulo) {
			sql.append(" AND TP.GRUPO IS NULL");
		}

		// Each enabled field opens "AND (" the first time and adds " OR" afterwards, so all
		// matches become one parenthesised OR group; if no field is enabled nothing is appended
		// and no parameter is added.
		if (configBuscaMagica != null && StringUtils.getEmptyAsNull(valorBusca) != null) {
			StringBuffer sqlBuscaMagica = new StringBuffer();
			Element camposBuscaMagica = XMLUtils.getRequiredChild(configBuscaMagica, "camposBuscaMagica");
			if ("S".equals(XMLUtils.getAttributeAsString(
					XMLUtils.getRequiredChild(camposBuscaMagica, "DESCRICAO"), "PESQUISAR"))) {
				sqlBuscaMagica.append(sqlBuscaMagica.length() > 0 ? " OR" : " AND (");
				sqlBuscaMagica.append(" ignorecase(PRO.DESCRPROD) LIKE ignorecase(?)");
				// Each field gets its own copy of the search value because each "?" needs its own
				// bound parameter; with three fields enabled, three equal values are added.
				params.add("%" + valorBusca.toUpperCase() + "%");
			}
			// MARCA is optional in the configuration, while the other search fields are required
			// children and a missing one fails the request.
			Element marca = XMLUtils.getChild(camposBuscaMagica, "MARCA");
			if (marca != null && "S".equals(XMLUtils.getAttributeAsString(marca, "PESQUISAR"))) {
				sqlBuscaMagica.append(sqlBuscaMagica.length() > 0 ? " OR" : " AND (");
				sqlBuscaMagica.append(" ignorecase(PRO.MARCA) LIKE ignorecase(?)");
				params.add("%" + valorBusca.toUpperCase() + "%");
			}
			if ("S".equals(XMLUtils
					.getAttributeAsString(XMLUtils.getRequiredChild(camposBuscaMagica, "CODPROD"), "PESQUISAR"))) {
				sqlBuscaMagica.append(sqlBuscaMagica.length() > 0 ? " OR" : " AND (");
				sqlBuscaMagica.append(" ignorecase(PRO.CODPROD) LIKE ignorecase(?)");
				params.add("%" + valorBusca.toUpperCase() + "%");
			}
			if ("S".equals(XMLUtils
					.getAttributeAsString(XMLUtils.getRequiredChild(camposBuscaMagica, "REFFORN"), "PESQUISAR"))) {
				sqlBuscaMagica.append(sqlBuscaMagica.length() > 0 ? " OR" : " AND (");
				sqlBuscaMagica.append(" ignorecase(PRO.REFFORN) LIKE ignorecase(?)");
				params.add("%" + valorBusca.toUpperCase() + "%");
			}
			if ("S".equals(XMLUtils.getAttributeAsString(
					XMLUtils.getRequiredChild(camposBuscaMagica, "CARACTERISTICAS"), "PESQUISAR"))) {
				sqlBuscaMagica.append(sqlBuscaMagica.length() > 0 ? " OR" : " AND (");
				// Under dialect 1 the column is cast to VARCHAR(4000) before the LIKE; other
				// dialects compare it as it is.
				if (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1) {
					sqlBuscaMagica.append(
							" ignorecase(CAST(PRO.CARACTERISTICAS AS VARCHAR(4000))) LIKE ignorecase(?)");
				} else {
					sqlBuscaMagica.append(" ignorecase(PRO.CARACTERISTICAS) LIKE ignorecase(?)");
				}
				params.add("%" + valorBusca.toUpperCase() + "%");
			}
			if ("S".equals(XMLUtils.getAttributeAsString(
					XMLUtils.getRequiredChild(camposBuscaMagica, "COMPLEMENTO"), "PESQUISAR"))) {
				sqlBuscaMagica.append(sqlBuscaMagica.length() > 0 ? " OR" : " AND (");
				sqlBuscaMagica.append(" ignorecase(PRO.COMPLDESC) LIKE ignorecase(?)");
				params.add("%" + valorBusca.toUpperCase() + "%");
			}
			if ("S".equals(XMLUtils
					.getAttributeAsString(XMLUtils.getRequiredChild(camposBuscaMagica, "REFERENCIA"), "PESQUISAR"))) {
				sqlBuscaMagica.append(sqlBuscaMagica.length() > 0 ? " OR" : " AND (");
				sqlBuscaMagica.append(" ignorecase(PRO.REFERENCIA) LIKE ignorecase(?)");
				params.add("%" + valorBusca.toUpperCase() + "%");
			}
			if ("S".equals(XMLUtils
					.getAttributeAsString(XMLUtils.getRequiredChild(camposBuscaMagica, "LOCALIZACAO"), "PESQUISAR"))) {
				sqlBuscaMagica.append(sqlBuscaMagica.length() > 0 ? " OR" : " AND (");
				sqlBuscaMagica.append(" ignorecase(PRO.LOCALIZACAO) LIKE ignorecase(?)");
				params.add("%" + valorBusca.toUpperCase() + "%");
			}
			if ("S".equals(
					XMLUtils.getAttributeAsString(XMLUtils.getRequiredChild(camposBuscaMagica, "GRUPO"), "PESQUISAR"))) {
				sqlBuscaMagica.append(sqlBuscaMagica.length() > 0 ? " OR" : " AND (");
				sqlBuscaMagica.append(" ignorecase(GRU.DESCRGRUPOPROD) LIKE ignorecase(?)");
				params.add("%" + valorBusca.toUpperCase() + "%");
			}
			if (sqlBuscaMagica.length() > 0) {
				sqlBuscaMagica.append(")");
			}
			sql.append(sqlBuscaMagica.toString());
		}

		// The placeholder is left in the SQL text for adicionaCriterioCentralCertificacao to
		// resolve; it must come before ORDER BY and after every other "?" already in params, since
		// parameters are bound purely by position.
		sql.append("${WHERE_CENTRAL_CERTIFICACAO}");
		Collection<CentralCertificacaoInfo> entidades = new ArrayList<CentralCertificacaoInfo>();
		entidades.add(new CentralCertificacaoInfo("CENTRO DE RESULTADO", "TGFCAB", "CODCENCUS"));
		this.adicionaCriterioCentralCertificacao(codUsuLogado, entidades, params, sql);

		sql.append(" ORDER BY ITE.CODPROD");
		// Parameters are bound in list order starting at 1, so every "?" appended to sql must have
		// its value added to params at the same point; here the partner value comes first, then
		// the cabinet filter params, then one value per enabled search field.
		PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());
		int index = 1;
		for (Object param : params) {
			pstm.setObject(index++, param);
		}
		ResultSet rs = pstm.executeQuery();

		// A LinkedHashMap keeps the ORDER BY ITE.CODPROD order of the keys; each key maps to all
		// note items of that product in result order.
		LinkedHashMap<BigDecimal, List<Produto>> produtosNeg = new LinkedHashMap<BigDecimal, List<Produto>>();
		NativeSql nativeSql = new NativeSql(jdbcWrapper);
		nativeSql.setReuseStatements(true);
		// Products without stock data read as zero; service products skip the stock lookup and the
		// stock filters entirely, so they always appear with qtdEst zero.
		while (rs.next()) {
			boolean ehServico = "S".equals(rs.getString("USOPROD"));
			BigDecimal codProd = rs.getBigDecimal("CODPROD");
			BigDecimal qtdEstoque = BigDecimal.ZERO;
			if (!ehServico) {
				qtdEstoque = ComercialUtils.getQtdEstoque(codProd, configEstoque, nativeSql);
				if (qtdEstoque == null) {
					qtdEstoque = BigDecimal.ZERO;
				}
				// With COMESTOQUE only products above zero remain; with SEMESTOQUE only those at
				// zero or below; if both are set, every non-service product is dropped.
				if ((comEstoque && qtdEstoque.doubleValue() <= 0) || (semEstoque && qtdEstoque.doubleValue() > 0)) {
					continue;
				}
			}
			Produto produtoNeg = new Produto();
			produtoNeg.codProd = codProd;
			produtoNeg.descrProd = rs.getString("DESCRPROD");
			produtoNeg.marca = rs.getString("MARCA");
			produtoNeg.refForn = rs.getString("REFFORN");
			produtoNeg.nuNota = rs.getBigDecimal("NUNOTA");
			produtoNeg.codTipoVenda = rs.getBigDecimal("CODTIPVENDA");
			produtoNeg.codEmp = rs.getBigDecimal("CODEMP");
			produtoNeg.dtNeg = rs.getTimestamp("DTNEG");
			produtoNeg.qtdNeg = rs.getBigDecimal("QTDNEG");
			produtoNeg.vlrUnit = rs.getBigDecimal("VLRUNIT");
			produtoNeg.temNoPerfilParceiro = "S".equals(rs.getString("PERFIL_PARCEIRO"));
			produtoNeg.qtdEst = qtdEstoque;
			produtoNeg.usoProd = rs.getString("USOPROD");
			produtoNeg.vlrTot = rs.getBigDecimal("VLRTOT");
			produtoNeg.vlrDesc = rs.getBigDecimal("VLRDESC");

			List<Produto> produtos = produtosNeg.get(produtoNeg.codProd);
			if (produtos == null) {
				produtos = new ArrayList<Produto>();
				produtosNeg.put(produtoNeg.codProd, produtos);
			}

			produtos.add(produtoNeg);
		}

		return produtosNeg;
	}

	/**
	 * tipo 0 picks the first code of each kind (P, V, D), 1 the second (O, C, E), any other value
	 * both. For example pedidos and devolucoes on with tipo 0 give "'P','D'"; a null config or
	 * none enabled gives an empty buffer.
	 */
	private StringBuffer getTiposMovimentosByConfig(Element config, int tipo) {
		StringBuffer tiposMovimentos = new StringBuffer();
		if (config != null) {
			if ("S".equals(XMLUtils.getContentAsString(config.getChild("pedidos")))) {
				if (tipo == 0) {
					tiposMovimentos.append("'P'");
				} else if (tipo == 1) {
					tiposMovimentos.append("'O'");
				} else {
					tiposMovimentos.append("'P','O'");
				}
			}
			if ("S".equals(XMLUtils.getContentAsString(config.getChild("notas")))) {
				tiposMovimentos.append(tiposMovimentos.length() > 0 ? "," : "");
				if (tipo == 0) {
					tiposMovimentos.append("'V'");
				} else if (tipo == 1) {
					tiposMovimentos.append("'C'");
				} else {
					tiposMovimentos.append("'V','C'");
				}
			}
			if ("S".equals(XMLUtils.getContentAsString(config.getChild("devolucoes")))) {
				tiposMovimentos.append(tiposMovimentos.length() > 0 ? "," : "");
				if (tipo == 0) {
					tiposMovimentos.append("'D'");
				} else if (tipo == 1) {
					tiposMovimentos.append("'E'");
				} else {
					tiposMovimentos.append("'D','E'");
				}
			}

		}
		return tiposMovimentos;
	}

	/**
	 * Reads the giro configuration into a map keyed by name. "tiposMovimentos" is only put when at
	 * least one kind is enabled, always with both codes of each kind, so readers must allow it to
	 * be missing; tipoPeriodo, qtdPeriodo and rentabilidade are required and fail when absent.
	 */
	private Map<String, Object> parseConfiguracoesGiroNegociacoes(Element configuracao, BigDecimal codParc)
			throws Exception {
		Map<String, Object> result = new HashMap<String, Object>();
		StringBuffer tipoMovimento = new StringBuffer();

		if ("S".equals(XMLUtils.getContentAsString(configuracao.getChild("pedidos")))) {
			tipoMovimento.append("'P', 'O'");
		}

		if ("S".equals(XMLUtils.getContentAsString(configuracao.getChild("notas")))) {
			tipoMovimento.append(tipoMovimento.length() > 0 ? "," : "").append("'V', 'C'");
		}

		if ("S".equals(XMLUtils.getContentAsString(configuracao.getChild("devolucoes")))) {
			tipoMovimento.append(tipoMovimento.length() > 0 ? "," : "").append("'D', 'E'");
		}
		if (tipoMovimento.length() > 0) {
			result.put("tiposMovimentos", tipoMovimento.toString());
		}

		String tipoPeriodo = XMLUtils.getContentAsString(XMLUtils.getRequiredChild(configuracao, "tipoPeriodo"));
		BigDecimal qtdPeriodo = XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(configuracao, "qtdPeriodo"));
		String periodoFechado = null;
		// A missing periodoFechado element counts as "N"; a present but empty one is passed on as
		// read.
		if (configuracao.getChild("periodoFechado") == null) {
			periodoFechado = "N";
		} else {
			periodoFechado = XMLUtils.getContentAsString(configuracao.getChild("periodoFechado"));
		}

		Element rentabilidade = XMLUtils.getRequiredChild(configuracao, "rentabilidade");
		// Each band is set only if its element exists; fields of absent bands stay null.
		ConfigColunasRentabilidade configColunas = new ConfigColunasRentabilidade();
		Element menorIgual = rentabilidade.getChild("menorIgual");
		if (menorIgual != null) {
			configColunas.menorIgual = XMLUtils.getRequiredAttributeAsBigDecimal(menorIgual, "valor");
			configColunas.corMenorIgual = XMLUtils.getRequiredAttributeAsBigDecimal(menorIgual, "cor");
		}
		Element maiorIgual = rentabilidade.getChild("maiorIgual");
		if (maiorIgual != null) {
			configColunas.maiorIgual = XMLUtils.getRequiredAttributeAsBigDecimal(maiorIgual, "valor");
			configColunas.corMaiorIgual = XMLUtils.getRequiredAttributeAsBigDecimal(maiorIgual, "cor");
		}
		Element foraDosValores = rentabilidade.getChild("foraDosValores");
		if (foraDosValores != null) {
			configColunas.maior = XMLUtils.getRequiredAttributeAsBigDecimal(foraDosValores, "valor1");
			configColunas.menor = XMLUtils.getRequiredAttributeAsBigDecimal(foraDosValores, "valor2");
			configColunas.corForaDosValores = XMLUtils.getRequiredAttributeAsBigDecimal(foraDosValores, "cor");
		}
		result.put("configColunas", configColunas);

		result.put("gruposTops", getGruposTopsByConfig(configuracao).toString());

		result.put("temGrupoTopNulo", hasGrupoTopAsNull(configuracao));

		Element potencialCompra = XMLUtils.getRequiredChild(configuracao, "potencialCompra");
		// corPotencialCompra is only put when exibe is "S", so the key may be missing.
		if ("S".equals(XMLUtils.getAttributeAsString(potencialCompra, "exibe"))) {
			result.put("corPotencialCompra", XMLUtils.getRequiredAttributeAsBigDecimal(potencialCompra, "cor"));
		}
		result.put("tipoPeriodo", tipoPeriodo);
		result.put("qtdPeriodo", qtdPeriodo);
		result.put("periodoFechado", periodoFechado);
		result.put("codParc", codParc);
		result.put("tipoGrafico", configuracao.getChildText("tipoGrafico"));
		result.put("modoInicial", configuracao.getChildText("modoInicial"));

		return result;
	}
}
