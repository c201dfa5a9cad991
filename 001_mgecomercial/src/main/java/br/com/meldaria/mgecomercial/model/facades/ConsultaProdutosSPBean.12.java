package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CalculoPrecoDinamico;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import javax.ejb.SessionBean;
import org.jdom.Element;

@SuppressWarnings({"rawtypes", "unchecked"})
public class ConsultaProdutosSPBean implements SessionBean {

	// Carries everything montaValoresProduto needs in one object; fields not set in getProduto
	// keep their defaults (null, or false for checkImagem).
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

	public void getOrdenacaoProdutos(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			// The prefix keeps ordering configurations separate from other configurations stored
			// for the same resourceID.
			String resourceID = "OrdenacaoCfg:" + XMLUtils.getRequiredAttributeAsString(criterio, "resourceID");
			// pega usuário logado
			BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			Element ordenacao = ConfigUtils.getConfigAsXML(codUsuLogado, resourceID);
			// Without a saved ordering for the user, the response body is left empty.
			if (ordenacao != null) {
				ctx.getBodyElement().addContent(ordenacao);
			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void getParams(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			Collection<Element> paramsListElem = params.getChildren();
			Element paramsResp = new Element("params");
			// Each requested key is echoed back even when the parameter has no value; an empty
			// param element then means the value is null.
			for (Element paramElem : paramsListElem) {
				Element paramResp = new Element("param");
				String chave = XMLUtils.getRequiredAttributeAsString(paramElem, "chave");

				paramResp.setAttribute("chave", chave);
				Object valor = ParameterUtils.getParameter(chave);
				if (valor != null) {
					paramResp.addContent(String.valueOf(valor));
				}

				paramsResp.addContent(paramResp);
			}
			ctx.getBodyElement().addContent(paramsResp);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

	public void getProduto(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			// Connection reuse is enabled so the native query, the entity DAO and the work done in
			// the fake transaction share one JDBC connection.
			hnd.setReuseJDBCConnection(true);
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			NativeSql nativeSql = new NativeSql(jdbcWrapper);
			nativeSql.setReuseStatements(true);
			Map<String, Object> configuracao = new HashMap<String, Object>();
			// pegando usuario logado
			BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			configuracao.put("codUsuLogado", codUsuLogado);

			// pegando tipo de tabela preco parametrizado
			configuracao.put("paramTipTabPreco", (BigDecimal) ParameterUtils.getParameter("os.tipo.tabela.preco"));
			configuracao.put("jdbc", jdbcWrapper);
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			String resourceID = "PanResultCfg:" + XMLUtils.getRequiredAttributeAsString(criterio, "resourceID");
			BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "codProd");
			// qtdNeg, NUTAB and NUNOTA are optional in the request and may be null.
			BigDecimal qtdNeg = XMLUtils.getAttributeAsBigDecimal(criterio, "qtdNeg");
			BigDecimal nuTab = XMLUtils.getContentChildAsBigDecimal(criterio, "NUTAB");
			BigDecimal nuNota = XMLUtils.getContentChildAsBigDecimal(criterio, "NUNOTA");
			configuracao.put("nuTab", nuTab);
			Element configElem = ConfigUtils.getConfigAsXML(codUsuLogado, resourceID);

			// A user without a saved layout for this resourceID gets the default result panel
			// configuration.
			if (configElem == null) {
				// pegando o configXML padrão caso não exista customizado
				configElem = getConfigPainelResultadoDefault();
			}

			configuracao.put("linhas", getConfigLinhas(configElem));
			configuracao.put("precos", getConfigPrecos(configElem));
			configuracao.put("estoques", getConfigEstoques(configElem));
			configuracao.put("dtFormatAsDateTime", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss"));
			configuracao.put("daoProduto", dwfFacade.getDAOInstance("Produto"));

			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT");
			sql.append(" 	TGFPRO.CODPROD,");
			sql.append(" 	TGFPRO.USOPROD,");
			sql.append(" 	TGFPRO.DESCRPROD,");
			sql.append(" 	TGFPRO.DECQTD,");
			sql.append(" 	TGFPRO.DECVLR,");
			sql.append(" 	TGFPRO.CORFONTCONSPRECO,");
			sql.append(" 	TGFPRO.CORFUNDOCONSPRECO,");
			sql.append(" 	TGFPRO.CODVOL,");
			sql.append(" 	TGFPRO.AGRUPMIN,");
			sql.append(" 	TGFPRO.CODMOEDA AS CODMOEDAX, ");
			sql.append(" 	TGFPRO.TIPCONTEST ");
			// Extra TGFPRO columns come from the panel configuration, so the fixed list above must
			// end without a trailing comma for the appended fields to join correctly.
			sql.append(resolverCamposCadastro(configuracao, "TGFPRO"));
			sql.append(" FROM");
			sql.append(" 	TGFPRO ");

			sql.append(" WHERE");
			sql.append(" 	TGFPRO.CODPROD = ?");
			nativeSql.addParameter(codProd);
			ResultSet rs = nativeSql.executeQuery(sql.toString());

			BigDecimal parceiroUsuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getCodParc();

			// The dynamic price calculator is only created, and stored under its class name in the
			// configuration map, when dynamic pricing or tax display is enabled; consumers must
			// handle its absence.
			if (CalculoPrecoDinamico.isCalcularPrecoDinamico()
					|| CalculoPrecoDinamico.isMostrarImpostosNaConsultaProdutos()) {
				CalculoPrecoDinamico calcPrecoDinamico = new CalculoPrecoDinamico();
				configuracao.put("br.com.meldaria.modelcore.comercial.CalculoPrecoDinamico", calcPrecoDinamico);
			}

			// Only the first row is read; CODPROD is matched by equality, so at most one product
			// is expected, and if none matches no produto element is added to the response.
			if (rs.next()) {
				Element produto = new Element("produto");
				XMLUtils.addContentElement(produto, "CODPROD", codProd);
				XMLUtils.addContentElement(produto, "DESCRPROD", XMLUtils.getStringOrEmpty(rs.getString("DESCRPROD")));
				XMLUtils.addContentElement(produto, "DECQTD", BigDecimalUtil.getValueOrZero(rs.getBigDecimal("DECQTD")));
				XMLUtils.addContentElement(produto, "DECVLR", BigDecimalUtil.getValueOrZero(rs.getBigDecimal("DECVLR")));
				XMLUtils.addContentElement(produto, "CODVOL", XMLUtils.getStringOrEmpty(rs.getString("CODVOL")));
				// AGRUPMIN is omitted from the XML when null, unlike the other fields, which fall
				// back to empty or zero.
				if (rs.getBigDecimal("AGRUPMIN") != null) {
					XMLUtils.addContentElement(produto, "AGRUPMIN", rs.getBigDecimal("AGRUPMIN"));
				}
				XMLUtils.addContentElement(produto, "TIPCONTEST",
						XMLUtils.getStringOrEmpty(rs.getString("TIPCONTEST")));

				final ConsultaProdutosSPBean.MontaValoresProdutoParam param = new ConsultaProdutosSPBean.MontaValoresProdutoParam();
				param.rs = rs;
				param.produto = produto;
				param.configConsulta = configuracao;
				param.parceiroUsuarioLogado = parceiroUsuarioLogado;
				param.nuNota = nuNota;
				param.qtdNeg = qtdNeg;

				// The values are filled inside a simulated transaction block, so
				// montaValoresProduto runs with the session's transactional context while reusing
				// the same JDBC connection and open ResultSet.
				hnd.execWithFakeTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						montaValoresProduto(param);
					}
				});

				ctx.getBodyElement().addContent(produto);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// The session is closed before the JDBC session; both run even when the query or the
			// value building fails.
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

}
