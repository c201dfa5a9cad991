package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.CriteriaCompiler;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.PageLoaderUtil;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.Pair;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import javax.ejb.SessionBean;
import org.jdom.Element;

public class ConsultaProdutosSPBean implements SessionBean {

	private static int precoDaVenda = 0;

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

		Pair filtroPadraoHistoricoConsumo;

		Timestamp dtNegPeriodo;

		Timestamp dtIni;

		Timestamp dtFim;

		boolean historicoConsumo;

		boolean usaTriagem;

		int proximaCompra;

		PageLoaderUtil.Pagination pagination;
	}

	public void consultaUltimoPrecoProduto(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");
			BigDecimal codParc = XMLUtils.getContentChildAsBigDecimal(parametros, "codParc");
			BigDecimal codProd = XMLUtils.getContentChildAsBigDecimal(parametros, "codProd");
			BigDecimal codEmp = XMLUtils.getContentChildAsBigDecimal(parametros, "codEmp");
			if (codParc != null && codProd != null && codEmp != null) {
				hnd = JapeSession.open();
				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				jdbcWrapper = dwfFacade.getJdbcWrapper();
				NativeSql nativeSql = new NativeSql(jdbcWrapper);
				nativeSql.appendSql("SELECT VLRUNIT                                                       ");
				nativeSql.appendSql("FROM TGFITE ITE                                                      ");
				nativeSql.appendSql("     INNER JOIN TGFCAB CAB ON CAB.NUNOTA = ITE.NUNOTA                ");
				nativeSql.appendSql("WHERE CODPROD = :CODPROD                                             ");
				nativeSql.appendSql("  AND CAB.CODPARC = :CODPARC                                         ");
				nativeSql.appendSql("  AND CAB.CODEMP  = :CODEMP                                          ");
				nativeSql.appendSql("  AND CAB.STATUSNOTA = 'L'                                           ");
				nativeSql.appendSql("  AND CAB.TIPMOV = 'V'                                               ");
				nativeSql.appendSql("  AND CAB.DTNEG = (SELECT MAX(C.DTNEG)                               ");
				nativeSql.appendSql("               FROM TGFITE I                                         ");
				nativeSql.appendSql("                    INNER JOIN TGFCAB C ON C.NUNOTA = I.NUNOTA       ");
				nativeSql.appendSql("               WHERE I.CODPROD = ITE.CODPROD                         ");
				nativeSql.appendSql("                 AND C.CODPARC = CAB.CODPARC                         ");
				nativeSql.appendSql("                 AND C.CODEMP  = CAB.CODEMP                          ");
				nativeSql.appendSql("                 AND C.TIPMOV = CAB.TIPMOV                           ");
				nativeSql.appendSql("                 AND C.STATUSNOTA = CAB.STATUSNOTA)                  ");
				nativeSql.appendSql("  AND CAB.NUNOTA = (SELECT MAX(C.NUNOTA)                             ");
				nativeSql.appendSql("                    FROM TGFITE I                                    ");
				nativeSql.appendSql("                         INNER JOIN TGFCAB C ON C.NUNOTA = I.NUNOTA  ");
				nativeSql.appendSql("                    WHERE I.CODPROD = ITE.CODPROD                    ");
				nativeSql.appendSql("                      AND C.CODPARC = CAB.CODPARC                    ");
				nativeSql.appendSql("                      AND C.CODEMP  = CAB.CODEMP                     ");
				nativeSql.appendSql("                      AND C.TIPMOV = CAB.TIPMOV                      ");
				nativeSql.appendSql("                      AND C.STATUSNOTA = CAB.STATUSNOTA              ");
				nativeSql.appendSql("                      AND C.DTNEG = CAB.DTNEG)                       ");
				nativeSql.setNamedParameter("CODPROD", codProd);
				nativeSql.setNamedParameter("CODPARC", codParc);
				nativeSql.setNamedParameter("CODEMP", codEmp);

				ResultSet resultSet = nativeSql.executeQuery();
				if (resultSet.next()) {
					ctx.getBodyElement().addContent(resultSet.getBigDecimal("VLRUNIT").toString());
				}
				resultSet.close();
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	public void consultaProdutosHistoricoParceiro(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(true);
			hnd.execWithFakeTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					JdbcWrapper jdbcWrapper = null;
					try {
						jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
						jdbcWrapper.openSession();
						ConsultaProdutosSPBean.this.consultaProdutosHistoricoParceiroInterno(ctx, jdbcWrapper);
					} finally {
						JdbcWrapper.closeSession(jdbcWrapper);
					}
				}
			});
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	@SuppressWarnings("unchecked")
	private void consultaProdutosHistoricoParceiroInterno(ServiceContext ctx, JdbcWrapper jdbcWrapper) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		Map<String, Object> configuracao = new HashMap<String, Object>();
		BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
		BigDecimal tipoTabPrecos = (BigDecimal) ParameterUtils.getParameter("os.tipo.tabela.preco");

		configuracao.put("codUsuLogado", codUsuLogado);
		configuracao.put("paramTipTabPreco", tipoTabPrecos);

		Element filtros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "filtros");

		BigDecimal nuNota = XMLUtils.getContentChildAsBigDecimal(filtros, "nuNota");

		Element criterio = XMLUtils.getRequiredChild(filtros, "criterio");
		Element paginationElement = XMLUtils.getChild(filtros, "pageLoader");

		PageLoaderUtil.Pagination pagination = null;
		if (paginationElement != null) {
			int page = XMLUtils.getAttributeAsBigDecimalOrZero(paginationElement, "page").intValue();
			pagination = PageLoaderUtil.builPagination(page);
		}

		String resourceID = XMLUtils.getRequiredAttributeAsString(criterio, "resourceID");
		BigDecimal nuTab = XMLUtils.getContentChildAsBigDecimal(criterio, "NUTAB");
		configuracao.put("nuTab", nuTab);

		Element configElem = ConfigUtils.getConfigAsXML(codUsuLogado, "PanResultCfg:" + resourceID);
		if (configElem == null)
			configElem = getConfigPainelResultadoDefault();

		configuracao.put("linhas", getConfigLinhas(configElem));
		configuracao.put("precos", getConfigPrecos(configElem));
		configuracao.put("estoques", getConfigEstoques(configElem));

		configuracao.put("dtFormatAsDateTime", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss"));

		configuracao.put("daoProduto", dwfFacade.getDAOInstance("Produto"));

		configuracao.put("jdbc", jdbcWrapper);

		String corPromocao = null;
		String corLiquidacao = null;
		Element consultaProdutosEl = ConfigUtils.getConfigAsXML(codUsuLogado, "ConsProdCfg:" + resourceID);
		if (consultaProdutosEl != null) {
			corPromocao = StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(consultaProdutosEl, "CORPROMOCAO"));
			corLiquidacao = StringUtils
					.getEmptyAsNull(XMLUtils.getAttributeAsString(consultaProdutosEl, "CORLIQUIDACAO"));
		}
		if (corPromocao == null)
			corPromocao = "16776960"; // Amarelo
		if (corLiquidacao == null)
			corLiquidacao = "16711680";

		configuracao.put("corPromocao", corPromocao);

		BigDecimal codParcHistConsumo = XMLUtils.getContentChildAsBigDecimal(criterio, "codParcHistConsumo");
		if (codParcHistConsumo == null)
			throw SKError.registry(TSLevel.ERROR, "COM_E00173",
					new Exception("Erro interno: Parceiro de Histórico de consumo não informado!"));

		String tipoExec = XMLUtils.getContentChildAsString(criterio, "tipoExec");

		if (tipoExec == null)
			throw SKError.registry(TSLevel.ERROR, "COM_E00174",
					new Exception("Erro interno: Filtro para apresentar carrinho não informado!"));

		//
		// Objeto contendo os dados necessários para a montaProdutosUltimaNegociacao
		// ou montaProdutosHistoricoConsumo executados em sequencia
		//
		ParametrosHistoricoConsumo paramHistCons = new ParametrosHistoricoConsumo();
		paramHistCons.configuracao = configuracao;
		paramHistCons.codParcHistConsumo = codParcHistConsumo;
		paramHistCons.nuNota = nuNota;
		paramHistCons.tipoExec = tipoExec;
		paramHistCons.pagination = pagination;
		paramHistCons.usaTriagem = MGECoreParameter.getParameterAsBoolean("mgecom.permite.triagem.historico.consumo")
				&& "H".equals(tipoExec);
		Element configCarrinhoEl = consultaProdutosEl != null ? consultaProdutosEl.getChild("configCarrinho") : null;
		if (consultaProdutosEl != null && configCarrinhoEl != null) {
			paramHistCons.filtroHistCons = StringUtils
					.getEmptyAsNull(XMLUtils.getAttributeAsString(configCarrinhoEl, "FILTROHISTCONS"));
			paramHistCons.filtroUltNeg = StringUtils
					.getEmptyAsNull(XMLUtils.getAttributeAsString(configCarrinhoEl, "FILTROULTIMANEG"));

			paramHistCons.qtdeDiasRetroacao = BigDecimalUtil
					.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(configCarrinhoEl, "QTDEDIASRETROACAO"))
					.intValue();
			paramHistCons.qtdeAserUsada = BigDecimalUtil
					.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(configCarrinhoEl, "QTDEASERUSADA")).intValue();
			precoDaVenda = BigDecimalUtil
					.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(configCarrinhoEl, "PRECODAVENDA")).intValue();

			if (paramHistCons.filtroUltNeg != null && paramHistCons.filtroUltNeg.indexOf("?") > -1)
				throw SKError.registry(TSLevel.ERROR, "COM_E00175", new IllegalArgumentException(
						"Verifique o filtro do carrinho pois o mesmo não pode conter variáveis!"));

			if (paramHistCons.filtroHistCons != null && paramHistCons.filtroHistCons.indexOf("?") > -1)
				throw SKError.registry(TSLevel.ERROR, "COM_E00175", new IllegalArgumentException(
						"Verifique o filtro do carrinho pois o mesmo não pode conter variáveis!"));

		}

		paramHistCons.proximaCompra = BigDecimalUtil
				.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(criterio, "proximaCompra")).intValue();

		paramHistCons.dtIni = XMLUtils.getContentChildAsTimeStamp(criterio, "dtIni");
		paramHistCons.dtFim = XMLUtils.getContentChildAsTimeStamp(criterio, "dtFim");
		if ((paramHistCons.dtIni == null) && (paramHistCons.dtFim == null))
			paramHistCons.dtNegPeriodo = aplicaDiasRetroacao(paramHistCons.qtdeDiasRetroacao);

		paramHistCons.filtroPadraoHistoricoConsumo = addFiltroPadraoHistoricoConsumo(paramHistCons);
		Element produtos = new Element("produtos");

		paramHistCons.produtos = produtos;
		// Montando a query para consulta de produtos, com base no histórico de consumo
		if ("H".equals(paramHistCons.tipoExec)) {
			paramHistCons.historicoConsumo = true;
			montaProdutosHistoricoConsumo(jdbcWrapper, paramHistCons);
		} else {
			// Adiciona a ordenacao do cliente no conjunto de produtos;
			Element ordenacao = ConfigUtils.getConfigAsXML(codUsuLogado, "OrdenacaoCfg:" + resourceID);
			if (ordenacao != null) {
				StringBuffer orderBy = new StringBuffer();
				Element ordem = ordenacao.getChild("ordem");
				if (ordem != null) {
					String nomeCampo = XMLUtils.getRequiredAttributeAsString(ordem, "VALOR");
					nomeCampo = nomeCampo.replaceAll("\\bPRO.\\b(\\s+)", "TGFPRO.");
					orderBy.append(orderBy.length() > 0 ? ", " : " ORDER BY ");
					orderBy.append(nomeCampo);
					Element tipo = ordenacao.getChild("tipo");
					if (tipo != null) {
						String tipoOrdem = XMLUtils.getRequiredAttributeAsString(tipo, "VALOR");
						orderBy.append(" ");
						orderBy.append(tipoOrdem);
					}
				}
				paramHistCons.strOrderBy = orderBy.toString();
			}
			montaProdutosUltimaNegociacao(jdbcWrapper, paramHistCons);
		}
		ctx.getBodyElement().addContent(produtos);
		if (pagination != null)
			ctx.getBodyElement().addContent(pagination.getPaginationElem());
	}

	@SuppressWarnings("unchecked")
	private String addFiltroCriterio(String filtro, NativeSql natsql, String instancia, Map aliases) throws Exception {
		String criterioUltNeg = null;
		EntityDAO cabNotaDao = EntityFacadeFactory.getDWFFacade().getDAOInstance(instancia);
		CriteriaCompiler criteriaCompiler = new CriteriaCompiler(cabNotaDao, filtro);
		criteriaCompiler.putManualAlias(aliases);
		criteriaCompiler.compile();
		FinderWrapper japeFinder = criteriaCompiler.buildFinder(null, null);
		Map addTables = japeFinder.getAdditionalTables();
		if (addTables != null) {
			Iterator ite = addTables.entrySet().iterator();
			while (ite.hasNext()) {
				Map.Entry entry = (Map.Entry) ite.next();
				natsql.appendSql("," + entry.getValue() + " " + entry.getKey());
			}
		}
		criterioUltNeg = StringUtils.getEmptyAsNull(japeFinder.getWhere());
		return "null".equals(criterioUltNeg) ? null : criterioUltNeg;
	}

	private Timestamp aplicaDiasRetroacao(int qtdeDiasRetroacao) {
		Timestamp dtNegPeriodo = null;
		GregorianCalendar dtDiasRetroacao = new GregorianCalendar();
		if (qtdeDiasRetroacao > 0) {
			Timestamp dtHoje = new Timestamp(TimeUtils.clearTime(TimeUtils.getToday()));
			dtDiasRetroacao.setTimeInMillis(dtHoje.getTime());
			dtDiasRetroacao.add(5, qtdeDiasRetroacao * (-1));
			dtNegPeriodo = new Timestamp(TimeUtils.clearTime(dtDiasRetroacao.getTimeInMillis()));
		}
		return dtNegPeriodo;
	}

	private Element buildProductElem(ResultSet rs) throws Exception, SQLException {
		Element produto = new Element("produto");
		XMLUtils.addContentElement(produto, "CODPROD", rs.getBigDecimal("CODPROD"));
		XMLUtils.addContentElement(produto, "DESCRPROD", XMLUtils.getStringOrEmpty(rs.getString("DESCRPROD")));
		XMLUtils.addContentElement(produto, "CODVOL", XMLUtils.getStringOrEmpty(rs.getString("CODVOL")));
		XMLUtils.addContentElement(produto, "DECQTD",
				BigDecimalUtil.getValueOrZero(rs.getBigDecimal("DECQTD")));
		XMLUtils.addContentElement(produto, "DECVLR",
				BigDecimalUtil.getValueOrZero(rs.getBigDecimal("DECVLR")));
		XMLUtils.addContentElement(produto, "ORDEMMEDIDA",
				BigDecimalUtil.getValueOrZero(rs.getBigDecimal("ORDEMMEDIDA")));

		if (rs.getString("TIPLANCNOTA") != null)
			XMLUtils.addContentElement(produto, "TIPLANCNOTA",
					XMLUtils.getStringOrEmpty(rs.getString("TIPLANCNOTA")));
		if (rs.getBigDecimal("AGRUPMIN") != null)
			XMLUtils.addContentElement(produto, "AGRUPMIN", rs.getBigDecimal("AGRUPMIN"));
		if (rs.getString("TIPCONTEST") != null)
			XMLUtils.addContentElement(produto, "TIPCONTEST",
					XMLUtils.getStringOrEmpty(rs.getString("TIPCONTEST")));
		return produto;
	}
}
