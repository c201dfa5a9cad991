package br.com.meldaria.mgecomercial.model.centrais.cac;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.EdicaoSerieHelper;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.util.AuthorizationHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import javax.ejb.SessionBean;
import org.jdom.Element;

public class CACSPBean implements SessionBean {
	public void getControleProduto(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element notaElement = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "param");

			BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(notaElement, "codProd");
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(notaElement, "nuNota");
			boolean fillQtd = XMLUtils.getAttributeAsBoolean(notaElement, "fillQtd");

			// Busca produto
			DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
					new Object[] { codProd });
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
					new Object[] { nuNota });

			String tipoControleEstoque = ComercialUtils.getTipoControleEstoque(cabVO.asBigDecimal("CODEMP"), codProd);
			// Only products whose stock control type is "S" get a controles element, so the titulo
			// set below is always "S".
			if ("S".equals(tipoControleEstoque)) {
				// Carriage returns are stripped before splitting so that CRLF and LF lists both
				// give one name per line, e.g. "A\r\nB\n" gives ["A", "B"]; String.split drops the
				// trailing empty entry.
				String[] listaOpcoes = prodVO.asString("LISCONTEST").replaceAll("\r", "").split("\n");

				Element controlesProduto = new Element("controles");
				controlesProduto.setAttribute("titulo", StringUtils.getNullAsEmpty(tipoControleEstoque));
				controlesProduto.setAttribute("numCasasDec", prodVO.asBigDecimalOrZero("DECQTD").toString());

				for (String controle : listaOpcoes) {
					Element controleElem = new Element("controle");
					controleElem.setAttribute("nome", controle);
					// The qtd attribute appears only when a note number is given. It is "0" unless
					// fillQtd is set and an item matches. When several items match, the first
					// one's QTDNEG is used.
					if (nuNota != null) {
						Collection itens = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota",
								"this.NUNOTA = ? AND this.CODPROD = ? AND this.CONTROLE = ?",
								new Object[] { nuNota, codProd, controle }));
						if ((!itens.isEmpty()) && fillQtd) {
							DynamicVO itemVO = (DynamicVO) itens.iterator().next();
							controleElem.setAttribute("qtd", itemVO.asBigDecimalOrZero("QTDNEG").toString());
						} else {
							controleElem.setAttribute("qtd", "0");
						}
					}
					controlesProduto.addContent(controleElem);
				}
				serviceCtx.getBodyElement().addContent(controlesProduto);
			}

			boolean usaLancPorReferenciaIncFacil = MGECoreParameter
					.getParameterAsBoolean("mgecom.usa.lancamento.por.referencia.inclusao.facilitada");
			// The minimum-grouping check runs only when the parameter is on, a note number was
			// sent, and the product's AGRUPMIN is above zero.
			if (usaLancPorReferenciaIncFacil && (!BigDecimalUtil.isEmpty(nuNota)) && (prodVO.asDouble("AGRUPMIN") > 0)) {
				NativeSql queValAgrupMin = null;
				try {
					queValAgrupMin = new NativeSql(jdbc);
					queValAgrupMin.appendSql("SELECT 1 FROM TGFCAB C");
					queValAgrupMin.appendSql(
							"   INNER JOIN TGFTOP T ON(C.CODTIPOPER = T.CODTIPOPER AND C.DHTIPOPER = T.DHALTER)");
					queValAgrupMin.appendSql(" WHERE");
					queValAgrupMin.appendSql("    C.NUNOTA = :NUNOTA");
					queValAgrupMin.appendSql("    AND T.VALIDAAGRUPMIN = 'S'");

					queValAgrupMin.setNamedParameter("NUNOTA", nuNota);
					ResultSet rs = null;
					try {
						rs = queValAgrupMin.executeQuery();
						// The agrupMinProduto element is added only when that operation version
						// has VALIDAAGRUPMIN = 'S'. Otherwise the response carries no grouping
						// data.
						if (rs.next()) {
							Element produto = new Element("produto");
							XMLUtils.addAttributeElement(produto, "CODPROD", prodVO.asBigDecimal("CODPROD"));
							XMLUtils.addAttributeElement(produto, "AGRUPMIN", prodVO.asDouble("AGRUPMIN"));

							Element agrupMinProduto = new Element("agrupMinProduto");
							agrupMinProduto.addContent(produto);

							serviceCtx.getBodyElement().addContent(agrupMinProduto);
						}
					} finally {
						JdbcUtils.closeResultSet(rs);
					}
				} finally {
					NativeSql.releaseResources(queValAgrupMin);
				}
			}
		} catch (Exception e) {
			// Any failure, including a missing required element or attribute, is rethrown as an
			// MGEModelException.
			MGEModelException.throwMe(e);
		} finally {
			// The JDBC session is closed before the Jape session, the reverse of the order they
			// were opened in.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void calculaPrazoVencimento(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			CACHelper.setupContext(serviceCtx);

			Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "NOTA");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "NUNOTA");
			Element prazoElem = notaElem.getChild("PRAZO");
			// DTVENC is optional and is passed as null when absent. PRAZO is read the same way
			// through getChild.
			Timestamp dtVenc = (notaElem.getChild("DTVENC") != null)
					? XMLUtils.getContentAsTimeStamp(notaElem.getChild("DTVENC"))
					: null;

			FinanceiroUtils.PrazoVencimento prazoVenc = FinanceiroUtils.getPrazoVencimento(nuNota,
					XMLUtils.getContentAsBigDecimal(prazoElem), dtVenc);

			// The due date is returned as day/month/year with a 24-hour time.
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			Element respElem = new Element("NOTA");
			XMLUtils.addContentElement(respElem, "DTVENC", df.format(prazoVenc.getDtVenc()));
			XMLUtils.addContentElement(respElem, "PRAZO", prazoVenc.getPrazo());

			serviceCtx.getBodyElement().addContent(respElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void buscarVendedor(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			String nomeUsuario = XMLUtils.getAttributeAsString(params, "nomeUsu");
			String senhaUsuario = XMLUtils.getAttributeAsString(params, "senhaUsu");

			BigDecimal codUsu = null;
			// With this parameter on, the seller is resolved for the credentials sent in the
			// request rather than for the logged-in user.
			if (MGECoreParameter.getParameterAsBoolean("mgecom.autentica.consulta.flex")) {
				UsuarioVO usuarioVO = AuthorizationHelper.getUserAuthenticate(nomeUsuario, senhaUsuario);
				codUsu = usuarioVO.getCODUSU();
			} else {
				codUsu = AuthenticationInfo.getCurrent().getUserID();
			}

			DynamicVO usuVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario",
					new Object[] { codUsu });

			BigDecimal codVend = usuVO.asBigDecimalOrZero("CODVEND");

			// A user without a direct CODVEND falls back to the seller linked through the user's
			// employee code. If no row matches, codVend stays zero.
			if (codVend.compareTo(BigDecimal.ZERO) == 0) {
				StringBuffer sql = new StringBuffer();
				sql.append(" SELECT");
				sql.append(" 	VEN.CODVEND");
				sql.append(" FROM");
				sql.append(" 	TSIUSU USU");
				sql.append(" 	INNER JOIN TGFVEN VEN ON (VEN.CODFUNC = USU.CODFUNC)");
				sql.append(" WHERE");
				sql.append(" 	USU.CODUSU = ? AND");
				// Users whose CODFUNC is zero or negative are excluded from the fallback lookup.
				sql.append(" 	USU.CODFUNC > 0");

				PreparedStatement pstm = jdbc.getPreparedStatementForSearch(sql.toString());
				pstm.setBigDecimal(1, usuVO.asBigDecimalOrZero("CODUSU"));

				ResultSet rs = pstm.executeQuery();
				if (rs.next()) {
					codVend = rs.getBigDecimal(1);
				}
			}

			XMLUtils.addAttributeElement(ctx.getBodyElement(), "codVend", codVend);
		} catch (Exception error) {
			MGEModelException.throwMe(error);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}

	/**
	 * The series operations delegate entirely to EdicaoSerieHelper, which reads the request and
	 * writes the response itself.
	 */
	public void incluirSerie(ServiceContext serviceCtx) throws MGEModelException {
		serviceCtx = EdicaoSerieHelper.incluirSerie(serviceCtx);
	}

	public void excluirSerie(ServiceContext serviceCtx) throws MGEModelException {
		serviceCtx = EdicaoSerieHelper.excluirSerie(serviceCtx);
	}

	public void gerarSequenciaSeries(ServiceContext serviceCtx) throws MGEModelException {
		serviceCtx = EdicaoSerieHelper.gerarSequenciaSeries(serviceCtx);
	}

	public void buscarSmartCard(ServiceContext serviceCtx) throws MGEModelException {
		serviceCtx = EdicaoSerieHelper.buscarSmartCard(serviceCtx);
	}

	public void podeEditarSerie(ServiceContext serviceCtx) throws MGEModelException {
		serviceCtx = EdicaoSerieHelper.podeEditarSerie(serviceCtx);
	}

	public void atenderPorDataValidadeLote(ServiceContext serviceCtx) throws MGEModelException {
		throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00191",
				new MGEModelException("Funcionalidade ainda não implementada."));
	}
}
