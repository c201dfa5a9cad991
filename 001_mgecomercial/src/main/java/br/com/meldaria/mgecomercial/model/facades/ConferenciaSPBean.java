/*
 * Backs the goods-checking (conferência) screen. Each public method reads its request from a
 * ServiceContext and opens a JapeSession. It then works on notes (CabecalhoNota), conference
 * headers, items, volumes, identifiers and serials through the DWF entity facade or native SQL,
 * and writes XML or JSON to the response. A check usually runs salvarCabecalhoConferencia, which
 * starts, reuses or recounts a conference and stores it as the note's NUCONFATUAL; then
 * salvarItemConferido once per scan; then finalizarConferencia, which records the status and may
 * cut, bill or print labels. When the client must decide something, a method raises a client event
 * and throws ServiceCanceledException so the request can be sent again with the answer. Many write
 * methods pass their failures, together with the container SessionContext held in context, to
 * SPBeanUtils.throwExceptionRollingBack.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.util.ProcedureCaller;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgecomercial.model.facades.helpper.DuplicacaoNotaHelper;
import br.com.meldaria.mgecomercial.model.facades.helpper.FaturamentoHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CentralFaturamento;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ControleSerieHelper;
import br.com.meldaria.modelcore.comercial.LancadorItensCodigoBarrasHelper;
import br.com.meldaria.modelcore.facades.MGEFrontFacade;
import br.com.meldaria.modelcore.helper.ConferenciaHelper;
import br.com.meldaria.modelcore.helper.ImpressaoEtiquetaVolConferenciaHelper;
import br.com.meldaria.modelcore.helper.RestricaoPermissaoEmpresa;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.servicos.listeners.MgeWmsSPListener;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Implementa os call backs da tela de conferência
 */
public class ConferenciaSPBean implements SessionBean {

	/**
	 * Internal signal used only inside salvarItensConferidos. It is thrown when a scanned item
	 * already exists under per-product counting. It is caught outside the item loop and replaced
	 * by a CanceledTransactionException, so it never leaves this class.
	 */
	private static class ProdutoExisteException extends Exception {
	}

	// Forma de Contagem de Volumes
	private static String FORMACAO_VOLUMES_DETALHADA = "D";
	// Recontar Seletivamente
	private static String RECONTAR_SELETIVAMENTE = "S";

	private static final String SIM = "S";
	private static final String NAO = "N";

	/**
	 * Container context received through setSessionContext. The write methods hand it to
	 * SPBeanUtils.throwExceptionRollingBack together with the failure.
	 */
	private SessionContext context;

	/**
	 * Appends the default collector configuration element built by ConferenciaHelper to the
	 * response body. The session is opened only for the duration of the helper call and is closed
	 * in finally, whatever happens.
	 */
	public void getConfiguracaoColetorPadrao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element config = ConferenciaHelper.getConfiguracaoColetorPadrao();
			ctx.getBodyElement().addContent(config);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Overwrites QTDCONF of one conference item found by its key (NUCONF, SEQCONF). The quantity
	 * is replaced, not added, unlike a scan handled by salvarItemConferidoInterno. A missing
	 * attribute reads as zero, so a request without NUCONF looks up conference 0.
	 */
	public void alterarItemConferido(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			// Parâmetro: Número Único da Conferência, Sequência e Quantidade
			// Conferida.
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			Element campos = XMLUtils.getChild(params, "campos");
			BigDecimal nuConf = XMLUtils.getAttributeAsBigDecimalOrZero(campos, "NUCONF");
			BigDecimal seqConf = XMLUtils.getAttributeAsBigDecimalOrZero(campos, "SEQCONF");
			BigDecimal qtdConf = XMLUtils.getAttributeAsBigDecimalOrZero(campos, "QTDCONF");

			PersistentLocalEntity entity = dwfFacade.findEntityByPrimaryKey("DetalhesConferencia",
					new Object[] { nuConf, seqConf });
			DynamicVO vo = (DynamicVO) entity.getValueObject();
			vo.setProperty("QTDCONF", qtdConf);
			// The changed value object reaches the stored item only through setValueObject on the
			// entity it came from.
			entity.setValueObject((EntityVO) vo);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Deletes one conference item by its key (NUCONF, SEQCONF). Only the DetalhesConferencia row
	 * is removed. Volume items, identifiers or serials that refer to the same conference are not
	 * touched here.
	 */
	public void removerItemConferido(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			// Parâmetro: Número Único da Conferência, Sequência
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			Element campos = XMLUtils.getChild(params, "campos");
			BigDecimal nuConf = XMLUtils.getAttributeAsBigDecimalOrZero(campos, "NUCONF");
			BigDecimal seqConf = XMLUtils.getAttributeAsBigDecimalOrZero(campos, "SEQCONF");

			dwfFacade.removeEntity("DetalhesConferencia", new Object[] { nuConf, seqConf });
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Salva cada item informado numa mesma transação. Se algum produto já
	 * existir, o item é devolvido no resultado e a transação é cancelada.
	 */
	public void salvarItensConferidos(ServiceContext ctx) throws MGEModelException {
		// Each item is replayed through salvarItemConferidoInterno as if it were a single scan
		// request. Its attributes are copied into a fresh params element so the internal method
		// sees the same request shape as a direct call.
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			final BigDecimal numConferencia = XMLUtils.getRequiredAttributeAsBigDecimal(params, "numConf");
			final BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(params, "nuNota");
			// Only children named itens are read. Each carries codBarra, controle, qtdConf,
			// substituirProduto, volume and the contest title and type.
			final Collection<Element> itens = params.getChildren("itens");
			final Element result = new Element("result");

			// The TX block sees only final locals. result collects the item that stopped the
			// batch, if any.
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					JdbcWrapper jdbc = null;
					try {
						jdbc = dwfEntityFacade.getJdbcWrapper();
						// One JDBC wrapper is opened for the whole batch and shared by every item.
						// The inner finally closes it whether the loop ends normally or by an
						// exception.
						jdbc.openSession();

						for (Iterator it = itens.iterator(); it.hasNext();) {
							Element item = (Element) it.next();
							String codBarra = XMLUtils.getAttributeAsString(item, "codBarra");
							String controle = XMLUtils.getAttributeAsString(item, "controle");
							String titContest = XMLUtils.getAttributeAsString(item, "titContest");
							String tipContest = XMLUtils.getAttributeAsString(item, "tipContest");
							Element param = new Element("params");
							XMLUtils.addAttributeElement(param, "numConf", numConferencia);
							XMLUtils.addAttributeElement(param, "nuNota", nuNota);
							XMLUtils.addAttributeElement(param, "codBarra", codBarra);
							XMLUtils.addAttributeElement(param, "controle", controle);
							XMLUtils.addAttributeElement(param, "qtdConf",
									XMLUtils.getAttributeAsBigDecimal(item, "qtdConf"));
							XMLUtils.addAttributeElement(param, "substituirProduto",
									XMLUtils.getAttributeAsString(item, "substituirProduto"));
							XMLUtils.addAttributeElement(param, "volume",
									XMLUtils.getAttributeAsBigDecimal(item, "volume"));
							XMLUtils.addAttributeElement(param, "titContest", titContest);
							XMLUtils.addAttributeElement(param, "tipContest", tipContest);

							Element requesBody = new Element("requestBody");
							requesBody.addContent(param);

							try {
								// A throwaway ServiceContext holding the rebuilt request is made
								// current because salvarItemConferidoInterno raises client events
								// through ServiceContext.getCurrent(). It writes its answer
								// attributes to the context it is given. The finally makes the
								// real ctx current again after every item, including one that
								// throws.
								ServiceContext fakeCtx = new ServiceContext(null);
								fakeCtx.setRequestBody(requesBody);
								fakeCtx.makeCurrent();
								salvarItemConferidoInterno(fakeCtx, dwfEntityFacade, jdbc);
								// salvarItemConferidoInterno sets jaExisteProduto and returns
								// without saving when the product already has a row, the counting
								// type is P and substituirProduto is not set. The flag is read
								// back from the throwaway context's body.
								boolean jaExisteProduto = XMLUtils.getAttributeAsBoolean(fakeCtx.getBodyElement(),
										"jaExisteProduto");
								if (jaExisteProduto) {
									Element itemElem = new Element("item");
									XMLUtils.addAttributeElement(itemElem, "jaExisteProduto", jaExisteProduto);
									XMLUtils.addAttributeElement(itemElem, "codBarra", codBarra);
									XMLUtils.addAttributeElement(itemElem, "controle", controle);
									result.addContent(itemElem);
									// Throwing stops the loop at the first duplicate, so later
									// items are never processed. The catch outside the loop turns
									// this into a canceled transaction.
									throw (ProdutoExisteException) SKError.registry(TSLevel.ERROR, "COM_E00753",
											new ProdutoExisteException());
								}
							} finally {
								ctx.makeCurrent();
							}
						}
					} catch (ProdutoExisteException ex) {
						// The internal signal is replaced by JapeSession's
						// CanceledTransactionException, registered under its own error code. The
						// error leaving the TX block is therefore the session's cancel type rather
						// than the private class.
						throw (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR,
								"COM_E00752", new JapeSession.CanceledTransactionException());
					} finally {
						JdbcWrapper.closeSession(jdbc);
					}
				}
			});
			// Reached only when execWithTX returns normally. In that case result may be an empty
			// element.
			ctx.getBodyElement().addContent(result);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Lists notes that can be checked, one page at a time, as JSON. Paging happens in two stages.
	 * A native query from the SQL resource selects only the NUNOTA keys of the wanted page. A
	 * CabecalhoNota finder then loads those notes in the configured order. The collector layout
	 * decides which fields go into each JSON object.
	 */
	public void listarConferencias(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			// pagina is zero-based: page 0 starts at the first row. A missing pagina or
			// tamanhoPagina reads as zero.
			int pagina = XMLUtils.getAttributeAsBigDecimalOrZero(param, "pagina").intValue();
			int tamanhoPagina = XMLUtils.getAttributeAsBigDecimalOrZero(param, "tamanhoPagina").intValue();
			// Usuário da sessão web, quando houver, prevalece sobre o atual
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
			MGEFrontFacade facade = (MGEFrontFacade) ctx.getHttpRequest().getSession()
					.getAttribute("MGEFrontFacade");
			if (facade != null) {
				AuthenticationInfo auth = facade.getAuthenticationInfo();
				if (auth != null) {
					codUsu = auth.getUserID();
				}
			}

			// parameters is positional and is shared by the native key query and the finder.
			// Values must be added in the order their placeholders appear in the final SQL text:
			// certification values first, then one value per filter field.
			Collection<Object> parameters = new ArrayList<Object>();
			StringBuffer where = new StringBuffer();
			where.append(StringUtils.loadStringFromResource(ConferenciaSPBean.class,
					"ConferenciaSPBean_queListaConfPend.sql"));
			// When the central-certification rules yield a filter, its WHERE text replaces the
			// CERTIFICACAO marker and its values are appended to parameters. Without a filter the
			// marker remains in the SQL as a plain comment.
			aplicarCentralCertificacao(where, parameters, "C", codUsu);

			ConferenciaHelper.ConfiguracaoColetor configColetor = ConferenciaHelper
					.getConfiguracaoColetor("cabecalhoNota");
			Set<String> camposFiltro = configColetor.getCamposFiltro();
			String valorBusca = StringUtils.getEmptyAsNull(param.getAttributeValue("valorBusca"));
			// The search value is compared for equality with every configured filter field, joined
			// by OR, and bound once per field. Example: fields NUMNOTA and CODPARC produce ' AND(
			// C.NUMNOTA = ?  OR C.CODPARC = ? ) ' with the same value bound twice.
			if (valorBusca != null && !camposFiltro.isEmpty()) {
				StringBuffer filtro = new StringBuffer();
				for (String campo : camposFiltro) {
					if (filtro.length() > 0) {
						filtro.append(" OR");
					}
					filtro.append(" C.").append(campo).append(" = ? ");
					parameters.add(valorBusca);
				}
				filtro.insert(0, " AND(");
				filtro.append(") ");
				StringUtils.replaceString("/*${WHERE}*/", filtro.toString(), where, true);
			}
			// The default order is the negotiation date. A configured ordering replaces it
			// entirely rather than extending it.
			StringBuffer orderBy = new StringBuffer("ORDER BY C.DTNEG");
			Collection<ConferenciaHelper.CampoColetor> camposOrdencao = configColetor.getCamposOrdenacao();
			boolean temNuNotaOrdenacao = false;
			if (!camposOrdencao.isEmpty()) {
				orderBy = new StringBuffer();
				for (Iterator<ConferenciaHelper.CampoColetor> it = camposOrdencao.iterator(); it.hasNext();) {
					ConferenciaHelper.CampoColetor campo = it.next();
					// Configured fields that are not columns of CabecalhoNota are skipped so they
					// never reach the SQL text.
					if (!containsField(dwfFacade, "CabecalhoNota", campo.getNome())) {
						continue;
					}
					// Records whether NUNOTA is already an order field. The SQL Server branch uses
					// this to avoid putting NUNOTA twice into the inner select list.
					if (!temNuNotaOrdenacao && campo.getNome().equals("NUNOTA")) {
						temNuNotaOrdenacao = true;
					}
					if (orderBy.length() > 0) {
						orderBy.append(", ");
					}
					orderBy.append("C.").append(campo.getNome());
					orderBy.append((campo.isOrdenacaoDescendente()) ? " DESC" : "");
				}
				// Example: fields DTNEG descending and NUNOTA ascending give 'ORDER BY C.DTNEG
				// DESC, C.NUNOTA'.
				orderBy.insert(0, "ORDER BY ");
			}
			Pagination pagination = new Pagination(pagina, tamanhoPagina);
			// On Oracle the paged key query is nested directly into the finder's WHERE clause as
			// an IN subquery, so the finder binds parameters once and no separate key query runs.
			if (jdbc.isOracle()) {
				StringUtils.replaceString("/*${CAMPOS}*/", "C.NUNOTA", where, true);
				StringUtils.replaceString("/*${ORDER_BY}*/", orderBy.toString(), where, true);
				pagination.injectPaginationOrcl(where, "NUNOTA");
				where.insert(0, "this.NUNOTA IN(");
				where.append(")");
			} else {
				// On SQL Server the order list loses its keyword and is reused three ways: as the
				// inner select list without DESC, as the ROW_NUMBER order over alias X, and later
				// as the finder order. Example: the default ' C.DTNEG' gives select list
				// 'C.NUNOTA, C.DTNEG' and window order ' X.DTNEG'.
				StringUtils.replaceString("ORDER BY", "", orderBy, true);
				// The order columns must appear in the inner select list because the ROW_NUMBER
				// window reaches them through alias X. DESC is removed there because a select list
				// cannot carry it.
				if (temNuNotaOrdenacao) {
					StringUtils.replaceString("/*${CAMPOS}*/", orderBy.toString().replace(" DESC", ""), where, true);
				} else {
					StringUtils.replaceString("/*${CAMPOS}*/", "C.NUNOTA," + orderBy.toString().replace(" DESC", ""), where, true);
				}
				pagination.injectPaginationMSSql(where, "X", "NUNOTA", orderBy.toString().replace("C.", "X."));
				NativeSql queDocs = null;
				Collection<BigDecimal> docs = new ArrayList<BigDecimal>();
				// A negative value is put first so the IN list built from docs is never empty,
				// even when the page query returns no rows.
				docs.add(BigDecimal.valueOf(9999999L).negate());
				try {
					queDocs = new NativeSql(jdbc);
					queDocs.appendSql(where.toString());
					queDocs.addParameter(parameters);
					// Keys are collected in page order, but the finder below applies its own ORDER
					// BY to the loaded notes.
					ResultSet rs = queDocs.executeQuery();
					while (rs.next()) {
						docs.add(rs.getBigDecimal("NUNOTA"));
					}
				} finally {
					NativeSql.releaseResources(queDocs);
				}
				where = new StringBuffer();
				where.append(SQLUtils.buildINClauseByValues("this.NUNOTA", docs));
			}

			// The layout fields are extended with keys the screen always needs. The set returned
			// by the configuration is modified in place.
			Set<String> campos = configColetor.getCamposLayout();
			campos.add("NUNOTA");
			campos.add("DTNEG");
			campos.add("CODPARC");
			campos.add("CODTIPOPER");
			campos.add("CODTIPVENDA");
			campos.add("STATUSCONFERENCIA");

			// The finder order uses entity aliases: 'C.' becomes 'this.' and the keyword is
			// dropped, because FinderWrapper takes only the field list.
			String orderByFinder = StringUtils.replaceString(orderBy.toString(), "C.", "this.");
			orderByFinder = StringUtils.replaceString(orderByFinder, "ORDER BY", "");
			boolean paginacao = false;
			JsonArray results = new JsonArray();
			FinderWrapper finder = new FinderWrapper("CabecalhoNota", where.toString(), parameters.toArray());
			finder.setOrderBy(orderByFinder);
			// No finder row cap is applied. The page size was already enforced by the key query,
			// which fetches one row more than tamanhoPagina.
			finder.setMaxResults(-1);
			Collection<DynamicVO> itens = dwfFacade.findByDynamicFinderAsVO(finder);
			Iterator<DynamicVO> it = itens.iterator();
			while (it.hasNext()) {
				DynamicVO vo = it.next();
				// O registro excedente ao tamanho da página indica que há mais páginas
				if (!it.hasNext() && itens.size() > tamanhoPagina) {
					// Example: tamanhoPagina 20 with 21 rows loaded skips the 21st row and sets
					// paginacao. With tamanhoPagina zero the key query still fetches one row,
					// which is then skipped, so the list is empty and paginacao is true.
					paginacao = true;
					continue;
				}
				// The computed conference status is written into STATUSCONFERENCIA on the VO, with
				// the extra argument AC, before the fields are serialized.
				ConferenciaHelper.calcularStatusConferencia(vo, "STATUSCONFERENCIA", "AC");
				JsonObject itemObj = new JsonObject();
				for (String campo : campos) {
					// A field the VO cannot resolve is skipped silently. A misconfigured layout
					// field just disappears from the JSON instead of failing the list.
					try {
						JsonUtils.addProperty(itemObj, campo, vo.getProperty(campo));
					} catch (Exception e) {
					}
				}
				results.add(itemObj);
			}
			JsonObject result = new JsonObject();
			result.add("list", results);
			result.addProperty("paginacao", Boolean.valueOf(paginacao));
			ctx.setJsonResponse(result);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Pages through the items of one conference and returns them as JSON. It uses the same
	 * two-stage paging as listarConferencias, but on TGFCOI2 keyed by SEQCONF. While conferindo is
	 * true the most recently changed item comes first (DHALTER DESC). Otherwise the configured
	 * order applies, or SEQCONF if none is configured.
	 */
	public void listarItensConferidos(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuConf = XMLUtils.getAttributeAsBigDecimal(param, "nuConf");
			int pagina = XMLUtils.getAttributeAsBigDecimalOrZero(param, "pagina").intValue();
			boolean conferindo = XMLUtils.getAttributeAsBoolean(param, "conferindo");
			int tamanhoPagina = XMLUtils.getAttributeAsBigDecimalOrZero(param, "tamanhoPagina").intValue();
			JsonArray results = new JsonArray();

			ConferenciaHelper.ConfiguracaoColetor configColetor = ConferenciaHelper
					.getConfiguracaoColetor("itensConferidos");
			// Fixed fields are added to the configured layout. Dotted names such as Produto.DECQTD
			// are read through the VO's Produto relation.
			Set<String> campos = configColetor.getCamposLayout();
			campos.add("NUCONF");
			campos.add("SEQCONF");
			campos.add("CODPROD");
			campos.add("QTDCONF");
			campos.add("QTDCONFVOLPAD");
			campos.add("CODVOL");
			campos.add("CONTROLE");
			campos.add("CODBARRA");
			campos.add("QTDCONFVOLPAD");

			campos.add("Produto.QTDIDENTIF");
			campos.add("Produto.TIPOIDENTIF");
			campos.add("Produto.DECQTD");
			campos.add("Produto.DECVLR");
			campos.add("Produto.TIPCONTEST");
			campos.add("Produto.TITCONTEST");

			Collection<Object> parameters = new ArrayList<Object>();
			parameters.add(nuConf);
			StringBuffer where = new StringBuffer();
			where.append("SELECT I.SEQCONF, I.DHALTER FROM TGFCOI2 I WHERE I.NUCONF = ? /*${ORDER_BY}*/");
			StringBuffer orderBy = new StringBuffer("ORDER BY I.SEQCONF");
			if (conferindo) {
				orderBy = new StringBuffer("ORDER BY I.DHALTER DESC");
			} else {
				Collection<ConferenciaHelper.CampoColetor> camposOrdencao = configColetor.getCamposOrdenacao();
				if (!camposOrdencao.isEmpty()) {
					orderBy = new StringBuffer();
					for (Iterator<ConferenciaHelper.CampoColetor> it = camposOrdencao.iterator(); it.hasNext();) {
						ConferenciaHelper.CampoColetor campo = it.next();
						if (!containsField(dwfFacade, "DetalhesConferencia", campo.getNome())) {
							continue;
						}
						if (orderBy.length() > 0) {
							orderBy.append(", ");
						}
						orderBy.append("I.").append(campo.getNome());
						orderBy.append((campo.isOrdenacaoDescendente()) ? " DESC" : "");
					}
					orderBy.insert(0, "ORDER BY ");
				}
			}
			Pagination pagination = new Pagination(pagina, tamanhoPagina);
			if (jdbc.isOracle()) {
				// The Oracle WHERE has two placeholders, the outer this.NUCONF and the inner
				// I.NUCONF of the nested key query, so nuConf is bound twice. Both values are
				// equal, so their order does not matter.
				parameters.add(nuConf);
				StringUtils.replaceString("/*${ORDER_BY}*/", orderBy.toString(), where, true);
				pagination.injectPaginationOrcl(where, "SEQCONF");
				where.insert(0, "this.NUCONF = ? AND this.SEQCONF IN(");
				where.append(")");
			} else {
				StringUtils.replaceString("ORDER BY", "", orderBy, true);
				// The window orders over alias X. With conferindo the order is ' X.DHALTER DESC',
				// which works because the inner query selects DHALTER next to SEQCONF.
				pagination.injectPaginationMSSql(where, "X", "SEQCONF", orderBy.toString().replace("I.", "X."));
				NativeSql queItens = null;
				Collection<BigDecimal> docs = new ArrayList<BigDecimal>();
				// A negative placeholder key ensures buildINClauseByValues always receives at
				// least one value.
				docs.add(BigDecimal.valueOf(9999999L).negate());
				try {
					queItens = new NativeSql(jdbc);
					queItens.appendSql(where.toString());
					queItens.addParameter(parameters);
					ResultSet rs = queItens.executeQuery();
					while (rs.next()) {
						docs.add(rs.getBigDecimal("SEQCONF"));
					}
				} finally {
					NativeSql.releaseResources(queItens);
				}
				where = new StringBuffer("this.NUCONF = ? AND ");
				where.append(SQLUtils.buildINClauseByValues("this.SEQCONF", docs));
			}

			// 'I.' prefixes become 'this.' so the same order text can drive the
			// DetalhesConferencia finder.
			String orderByFinder = StringUtils.replaceString(orderBy.toString(), "I.", "this.");
			orderByFinder = StringUtils.replaceString(orderByFinder, "ORDER BY", "");
			boolean paginacao = false;
			FinderWrapper finder = new FinderWrapper("DetalhesConferencia", where.toString(), parameters.toArray());
			finder.setOrderBy(orderByFinder.toString());
			finder.setMaxResults(-1);
			Collection<DynamicVO> itens = dwfFacade.findByDynamicFinderAsVO(finder);
			Iterator<DynamicVO> it = itens.iterator();
			while (it.hasNext()) {
				DynamicVO vo = it.next();
				// O registro excedente ao tamanho da página indica que há mais páginas
				if (!it.hasNext() && itens.size() > tamanhoPagina) {
					paginacao = true;
					continue;
				}
				JsonObject itemObj = new JsonObject();
				for (String campo : campos) {
					try {
						JsonUtils.addProperty(itemObj, campo, vo.getProperty(campo));
					} catch (Exception e) {
					}
				}
				results.add(itemObj);
			}
			JsonObject result = new JsonObject();
			result.add("list", results);
			result.addProperty("paginacao", Boolean.valueOf(paginacao));
			ctx.setJsonResponse(result);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

  /**
   * Lists, page by page, the order items that still have quantity left to check, as XML, together
   * with the order's divergent products. An item qualifies when QTDNEG minus QTDENTREGUE minus
   * QTDCONFERIDA is above zero and SEQUENCIA is positive. It must also be pending, or the note's
   * TIPMOV must be one of the listed movement types. Example: QTDNEG 10, 4 delivered and 6 checked
   * leaves 0, so the item is left out.
   */
  public void listarItensPedido(ServiceContext ctx) throws Exception {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    try {
      hnd = JapeSession.open();
      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();
      jdbc.openSession();
      Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
      BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(param, "nuNota");
      int pagina = XMLUtils.getAttributeAsBigDecimalOrZero(param, "pagina").intValue();
      int tamanhoPagina = XMLUtils.getAttributeAsBigDecimalOrZero(param, "tamanhoPagina")
          .intValue();
      ConferenciaHelper.ConfiguracaoColetor configColetor = ConferenciaHelper
          .getConfiguracaoColetor("itensPedido");
      Element itensPedido = new Element("itensPedido");
      Collection<Object> parameters = new ArrayList<Object>();
      parameters.add(nuNota);
      Collection<ConferenciaHelper.CampoColetor> camposOrdencao = configColetor.getCamposOrdenacao();
      // With a configured ordering, the inner query selects the ordering columns through the
      // CAMPOS marker. Without one, only I.SEQUENCIA is selected and the marker never appears.
      boolean temCampos = !camposOrdencao.isEmpty();
      StringBuffer where = new StringBuffer();
      if (temCampos) {
        where.append("SELECT /*${CAMPOS}*/ FROM TGFITE I");
      } else {
        where.append("SELECT I.SEQUENCIA FROM TGFITE I");
      }
      where.append(" WHERE I.NUNOTA = ?");
      where
          .append(
              " AND (I.PENDENTE = 'S' OR EXISTS (SELECT 1 FROM TGFCAB CB1 WHERE CB1.NUNOTA = I.NUNOTA AND CB1.TIPMOV IN ('V','C','D','E','T')))");
      where.append(" AND (I.QTDNEG - I.QTDENTREGUE - I.QTDCONFERIDA) > 0");
      where.append(" AND I.SEQUENCIA > 0 ");
      where.append(" /*${ORDER_BY}*/ ");
      StringBuffer orderBy = new StringBuffer("ORDER BY I.SEQUENCIA");
      StringBuffer camposSel = new StringBuffer("I.SEQUENCIA");
      boolean temSequencia = false;
      if (temCampos) {
        orderBy = new StringBuffer();
        camposSel = new StringBuffer();
        Iterator<ConferenciaHelper.CampoColetor> it = camposOrdencao.iterator();
        while (it.hasNext()) {
          ConferenciaHelper.CampoColetor campo = it.next();
          // The SEQUENCIA check runs before the column check. A configured SEQUENCIA therefore
          // counts as present even if the column test below were to skip it.
          if (!temSequencia && "SEQUENCIA".equals(campo.getNome())) {
            temSequencia = true;
          }
          if (!containsField(dwfFacade, "ItemNota", campo.getNome())) {
            continue;
          }
          if (orderBy.length() > 0) {
            orderBy.append(", ");
            camposSel.append(", ");
          }
          orderBy.append("I.").append(campo.getNome());
          camposSel.append("I.").append(campo.getNome());
          orderBy.append(campo.isOrdenacaoDescendente() ? " DESC" : "");
        }
        orderBy.insert(0, "ORDER BY ");
      }
      // SEQUENCIA must be in the select list because the pagination wrapper pulls SEQUENCIA out of
      // the inner query. It is appended only when the ordering did not already include it.
      if (!temSequencia) {
        camposSel.append(", I.").append("SEQUENCIA");
      }
      Pagination pagination = new Pagination(pagina, tamanhoPagina);
      if (jdbc.isOracle()) {
        // nuNota is bound twice on Oracle: once for the finder's this.NUNOTA and once for I.NUNOTA
        // inside the nested key query.
        parameters.add(nuNota);
        if (temCampos) {
          StringUtils.replaceString("/*${CAMPOS}*/", camposSel.toString(), where, true);
        }
        StringUtils.replaceString("/*${ORDER_BY}*/", orderBy.toString(), where, true);
        pagination.injectPaginationOrcl(where, "SEQUENCIA");
        where.insert(0, "this.NUNOTA = ? AND this.SEQUENCIA IN(");
        where.append(")");
      } else {
        if (temCampos) {
          StringUtils.replaceString("/*${CAMPOS}*/", camposSel.toString(), where, true);
        }
        StringUtils.replaceString("ORDER BY", "", orderBy, true);
        // On SQL Server the window orders over alias X, so 'I.' prefixes become 'X.'. Example: a
        // configured order I.CODPROD DESC becomes ' X.CODPROD DESC'.
        pagination.injectPaginationMSSql(where, "X", "SEQUENCIA",
            orderBy.toString().replace("I.", "X."));
        NativeSql queItens = null;
        Collection<BigDecimal> docs = new ArrayList<BigDecimal>();
        // sentinel value keeps the IN clause from being empty
        docs.add(BigDecimal.valueOf(9999999).negate());
        try {
          queItens = new NativeSql(jdbc);
          queItens.appendSql(where.toString());
          queItens.addParameter(parameters);
          ResultSet rs = queItens.executeQuery();
          while (rs.next()) {
            docs.add(rs.getBigDecimal("SEQUENCIA"));
          }
        } finally {
          NativeSql.releaseResources(queItens);
        }
        where = new StringBuffer("this.NUNOTA = ? AND ");
        where.append(SQLUtils.buildINClauseByValues("this.SEQUENCIA", docs));
      }
      String orderByFinder = StringUtils.replaceString(orderBy.toString(), "I.", "this.");
      orderByFinder = StringUtils.replaceString(orderByFinder, "ORDER BY", "");
      boolean paginacao = false;
      FinderWrapper finder = new FinderWrapper("ItemNota", where.toString(), parameters.toArray());
      finder.setOrderBy(orderByFinder);
      finder.setMaxResults(-1);
      Collection<DynamicVO> itens = dwfFacade.findByDynamicFinderAsVO(finder);
      // The layout set is filled after the finder has run. It only decides which properties are
      // copied into each item element.
      Set<String> campos = configColetor.getCamposLayout();
      campos.add("CODPROD");
      campos.add("QTDNEG");
      campos.add("CODVOL");
      campos.add("CONTROLE");
      campos.add("Produto.DECQTD");
      campos.add("Produto.DECVLR");
      campos.add("Produto.TIPCONTEST");
      campos.add("Produto.TITCONTEST");
      Iterator<DynamicVO> it = itens.iterator();
      while (it.hasNext()) {
        DynamicVO vo = it.next();
        // an extra last row beyond the page size means there is another page
        if ((!it.hasNext()) && (itens.size() > tamanhoPagina)) {
          paginacao = true;
        } else {
          // Field resolution runs only for rows that are emitted. The overflow row past the page
          // size is never resolved or serialized.
          ConferenciaHelper.resolverCamposItemPedido(vo);
          Element item = new Element("item");
          for (String campo : campos) {
            XMLUtils.addAttributeElement(item, campo, vo.getProperty(campo));
          }
          itensPedido.addContent(item);
        }
      }
      XMLUtils.setAttibuteValue(ctx.getBodyElement(), "paginacao", paginacao);
      ctx.getBodyElement().addContent(itensPedido);
      // Divergent products are appended only when a note number was given. The item list is
      // returned even when nuNota is null.
      if (nuNota != null) {
        ctx.getBodyElement().addContent(ConferenciaHelper.getProdutosDivergentes(nuNota));
      }
    } catch (Exception e) {
      MGEModelException.throwMe(e);
    } finally {
      JdbcWrapper.closeSession(jdbc);
      JapeSession.close(hnd);
    }
  }

  /**
   * Injects the central-certification restriction for table TGFCAB under the given alias. The
   * filter's WHERE text is prefixed with ' AND ' and replaces the CERTIFICACAO marker, and its
   * values are appended to params in their own order. A null filter, or a filter with a null
   * parameter list, leaves the query or params unchanged.
   */
  private void aplicarCentralCertificacao(StringBuffer query, Collection params, String alias,
      BigDecimal codUsu) throws Exception {
    CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils
        .buildConjuntoRegrasCentral("TGFCAB", alias, codUsu);
    if (filtro != null) {
      StringBuffer certificacao = new StringBuffer();
      certificacao.append(" AND ");
      certificacao.append(filtro.getWhere());
      StringUtils.replaceString("/*${CERTIFICACAO}*/", certificacao.toString(), query, false);
      if (filtro.getParametros() != null) {
        params.addAll(filtro.getParametros());
      }
    }
  }

  /**
   * Marks each listed note for recount and reports how many succeeded. Outside the central screen,
   * a failing note is skipped and the rest continue. When isCentral is true, the first failure is
   * rethrown, which ends the loop and takes the rolling-back error path.
   */
  public void solicitarRecontagem(ServiceContext ctx) throws MGEModelException {
    JapeSession.SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();
      Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");
      @SuppressWarnings("unchecked")
      List<Element> notas = param.getChildren("nota");
      boolean isCentral = XMLUtils.getAttributeAsBoolean(param, "isCentral");
      int qtdNotasCertas = 0;
      Iterator ite = notas.iterator();
      while (ite.hasNext()) {
        Element nota = (Element) ite.next();
        BigDecimal nuNota = XMLUtils.getContentAsBigDecimal(nota);
        ConferenciaHelper confHelper = new ConferenciaHelper(nuNota);
        try {
          confHelper.marcarRecontagem();
          qtdNotasCertas++;
        } catch (Exception e) {
          if (isCentral)
            throw e;
        }
      }
      XMLUtils.addAttributeElement(ctx.getBodyElement(), "qtdNotasProcessadas",
          String.valueOf(qtdNotasCertas));
    } catch (Exception e) {
      SPBeanUtils.throwExceptionRollingBack(e, context);
    } finally {
      JapeSession.close(hnd);
    }
  }

  /**
   * Reprocesses the conference of each listed note and counts those that end with status F. Notes
   * whose operation type has no conference configuration are skipped and not counted, but they are
   * still included in qtdTotalNotas. Example: five notes, one without configuration, two already
   * at F and one that becomes F give qtdNotasProcessadas 3 and qtdTotalNotas 5.
   */
  public void reprocessarConferencia(ServiceContext ctx) throws MGEModelException {
    JapeSession.SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();
      Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");
      @SuppressWarnings("unchecked")
      List<Element> notas = param.getChildren("nota");
      int qtdNotasCertas = 0;
      int qtdTotalDeNotas = notas.size();
      Iterator ite = notas.iterator();
      while (ite.hasNext()) {
        Element nota = (Element) ite.next();
        BigDecimal nuNota = XMLUtils.getContentAsBigDecimal(nota);
        ConferenciaHelper confHelper = new ConferenciaHelper(nuNota);
        if (confHelper.getConfiguracaoConferencia() == null)
          continue;
        // A note already at F is counted without reprocessing. Any error for a note is swallowed,
        // so that note simply does not count.
        try {
          String status = confHelper.getStatusConferenciaAtual();
          if ("F".equals(status)) {
            qtdNotasCertas++;
          } else {
            status = confHelper.reprocessarConferencia();
            if ("F".equals(status)) {
              qtdNotasCertas++;
            }
          }
        } catch (Exception ignore) {
        }
      }
      XMLUtils.addAttributeElement(ctx.getBodyElement(), "qtdNotasProcessadas",
          String.valueOf(qtdNotasCertas));
      XMLUtils.addAttributeElement(ctx.getBodyElement(), "qtdTotalNotas",
          String.valueOf(qtdTotalDeNotas));
    } catch (Exception e) {
      SPBeanUtils.throwExceptionRollingBack(e, context);
    } finally {
      JapeSession.close(hnd);
    }
  }

  /**
   * Sets LIBCONF to S on each listed note that passes the release rules, which depend on
   * MOMENTOCONFERENCIA and MULTENTREGAS. With F and S, the note must already be confirmed
   * (STATUSNOTA L) and its current conference must be at F. Otherwise the note must not be
   * confirmed, MOMENTOCONFERENCIA must be C, and no conference may exist yet. Finally, some
   * product must not be excluded from checking, and some item must be pending unless
   * MOMENTOCONFERENCIA is C.
   */
  public void liberarParaConferencia(ServiceContext ctx) throws MGEModelException {
    JapeSession.SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

      Element notasElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");
      @SuppressWarnings("unchecked")
      List<Element> notas = notasElement.getChildren("nota");
      int qtdNotasCertas = 0;
      Iterator ite = notas.iterator();
      while (ite.hasNext()) {
        Element nota = (Element) ite.next();
        BigDecimal nuNota = XMLUtils.getContentAsBigDecimal(nota);
        // The note lookup sits outside the per-note try. A note number that cannot be found fails
        // the whole request, even when several notes were sent.
        PersistentLocalEntity notaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota",
            new Object[] { nuNota });
        DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
        try {
          ConferenciaHelper confHelper = new ConferenciaHelper(notaVO);
          DynamicVO topVO = confHelper.getTipoOperacao();
          DynamicVO configConferenciaVO = confHelper.getConfiguracaoConferencia();

          if (configConferenciaVO == null)
            throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00002",
                new Exception(String.format(
                    "Não é possível liberar a nota %s para conferência, pois a TOP %s não utiliza conferência.",
                    nuNota, topVO.asBigDecimal("CODTIPOPER"))));

          // C means checking happens before confirmation. In that mode a pending item is not
          // required for release.
          boolean conferAntesConfirmacao = "C"
              .equals(configConferenciaVO.asString("MOMENTOCONFERENCIA"));

          if ("F".equals(configConferenciaVO.asString("MOMENTOCONFERENCIA"))
              && "S".equals(configConferenciaVO.asString("MULTENTREGAS"))) {
            if (!"L".equals(notaVO.asString("STATUSNOTA")))
              throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00004",
                  new Exception(String.format(
                      "Não é possível liberar a nota %s para conferência, pois ela não está confirmada.",
                      nuNota)));
          } else {
            if ("L".equals(notaVO.asString("STATUSNOTA")))
              throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00003",
                  new Exception(String.format(
                      "Não é possível liberar a nota %s para conferência, pois ela já está confirmada e liberada para conferência.",
                      nuNota)));
          }

          // Only notes that passed the confirmation check reach this point. Anything other than C,
          // or the F plus multiple-deliveries pair, is rejected here.
          if (!(conferAntesConfirmacao || ("F"
              .equals(configConferenciaVO.asString("MOMENTOCONFERENCIA"))
              && "S".equals(configConferenciaVO.asString("MULTENTREGAS")))))
            throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00005",
                new Exception(String.format(
                    "Não é possível liberar a nota %s para conferência.\n" +
                        "Na configuração o momento da conferência é \"Antes de faturar\"," +
                        " por isso quando a nota for confirmada ela será liberada para conferência.",
                    nuNota)));

          // In multiple-delivery mode, a finished conference (F) is what allows the next release.
          // In the other modes, any existing status means checking has already begun.
          String status = confHelper.getStatusConferenciaAtual();
          if ("F".equals(configConferenciaVO.asString("MOMENTOCONFERENCIA"))
              && "S".equals(configConferenciaVO.asString("MULTENTREGAS"))) {
            if (!"F".equals(status)) {
              throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00007",
                  new Exception(String.format(
                      "A conferência da nota %s não está finalizada como OK e não pode ser liberada para conferência.",
                      nuNota)));
            }
          } else if (status != null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00006",
                new Exception(String.format(
                    "A nota %s já foi liberada para conferência e já está em processo de conferência.",
                    nuNota)));
          }

          Collection itens = notaVO.asCollection("ItemNota");
          boolean existeProdutoQueExigeConferencia = false;
          boolean existeItemPendente = false;
          // One pass over the items sets two flags. Any product without EXCLUIRCONF S requires
          // checking, and any item with PENDENTE S counts as pending.
          for (Iterator iteItens = itens.iterator(); iteItens.hasNext();) {
            DynamicVO itemVO = (DynamicVO) iteItens.next();

            DynamicVO produtoVO = itemVO.asDymamicVO("Produto");
            if (!"S".equals(produtoVO.asString("EXCLUIRCONF"))) {
              existeProdutoQueExigeConferencia = true;
            }
            if ("S".equals(itemVO.asString("PENDENTE"))) {
              existeItemPendente = true;
            }
          }

          // Only this branch writes the note; continue skips the error branches below. Example:
          // MOMENTOCONFERENCIA C with one non-excluded product and no pending item still releases
          // the note.
          if (existeProdutoQueExigeConferencia && (existeItemPendente || conferAntesConfirmacao)) {
            notaVO.setProperty("LIBCONF", "S");
            notaEntity.setValueObject((EntityVO) notaVO);
            qtdNotasCertas++;
            continue;
          } else if (!existeProdutoQueExigeConferencia) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00009",
                new Exception(String.format(
                    "Não é possível liberar a nota %s para conferência, pois não existem itens que exigem conferência.",
                    nuNota)));
          } else if (!conferAntesConfirmacao && !existeItemPendente) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00008",
                new Exception(String.format(
                    "Não é possível liberar a nota %s para conferência, pois não existem itens pendentes.\n" +
                        "Verifique se o campo \"A nota fica como pendente\" da TOP %s está marcada.",
                    nuNota, topVO.asBigDecimal("CODTIPOPER"))));
          }
        } catch (Exception e) {
          // With a single note, the error reaches the caller and is rolled back. With several
          // notes, a failing note is skipped silently and shows only in the count.
          if (notas.size() == 1) {
            throw e;
          }
        }
      }
      XMLUtils.addAttributeElement(ctx.getBodyElement(), "qtdNotasProcessadas",
          String.valueOf(qtdNotasCertas));
    } catch (Exception e) {
      SPBeanUtils.throwExceptionRollingBack(e, context);
    } finally {
      JapeSession.close(hnd);
    }
  }

  /**
   * Creates an open conference (STATUS A, started now, by the checking user) and links it as the
   * note's current conference. NUCONF is read from the value object returned by createEntity,
   * which carries the generated key. The caller's notaVO is changed in place and saved through
   * notaEntity.
   */
  private BigDecimal createNewConferencia(BigDecimal nuNota, BigDecimal codUsuLogado,
      PersistentLocalEntity notaEntity, DynamicVO notaVO) throws Exception {
    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    DynamicVO conferenciaVO = (DynamicVO) dwfEntityFacade
        .getDefaultValueObjectInstance("CabecalhoConferencia");
    conferenciaVO.setProperty("NUNOTAORIG", nuNota);
    conferenciaVO.setProperty("STATUS", "A");
    conferenciaVO.setProperty("DHINICONF", TimeUtils.getNow());
    conferenciaVO.setProperty("CODUSUCONF", codUsuLogado);
    PersistentLocalEntity conferencia = dwfEntityFacade.createEntity("CabecalhoConferencia",
        (EntityVO) conferenciaVO);
    conferenciaVO = (DynamicVO) conferencia.getValueObject();

    BigDecimal numConferencia = conferenciaVO.asBigDecimal("NUCONF");
    notaVO.setProperty("NUCONFATUAL", numConferencia);
    // Set immediately before the note is saved, so this NUCONFATUAL change does not alter the
    // note's CODUSU and DHALTER.
    JapeSession.putProperty("CabecalhoNota.ignorar.atualizacao.codusu.dhalter", Boolean.TRUE);
    notaEntity.setValueObject((EntityVO) notaVO);

    return numConferencia;
  }

	/**
	 * Opens the checking session for a note. It validates the WMS separation if one exists, then
	 * starts, reuses or recounts a conference and returns the header data and configuration the
	 * screen needs. With no conference, a new one is created. An existing conference that is not
	 * in recount (R), with no recount requested, is reused unless multiple-delivery mode with
	 * LIBCONF S asks for a new one. Otherwise a recount conference is created that points back to
	 * the previous one through NUCONFORIG.
	 */
	public void salvarCabecalhoConferencia(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			// Session property set before any entity work, so code reached later in this call can
			// tell that a conference header is being saved.
			JapeSession.putProperty("mgecom.salvando.cabecalho.conferencia", true);
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(param, "nuNota");
			boolean iniciarRecontagem = XMLUtils.getAttributeAsBoolean(param, "iniciarRecontagem");
			BigDecimal numConferencia = null;

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			PersistentLocalEntity notaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
			DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
			DynamicVO topVO = notaVO.asDymamicVO("TipoOperacao");
			DynamicVO configuracaoVO = topVO.asDymamicVO("ConfiguracaoConferencia");
			DynamicVO conferenciaVO = notaVO.asDymamicVO("CabecalhoConferencia");
			// The user id comes from the request's authentication here, not from the web session
			// as in listarConferencias.
			BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			if (configuracaoVO == null)
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00794", new Exception("Não foi encontrado a configuração de conferência para o documento selecionado."));

			// Only separations whose note link still has STATUSNOTA N are considered, and only the
			// first one found is used.
			Collection<PersistentLocalEntity> separacoesNota = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("NotaSeparacao", "this.NUNOTA = ? AND this.STATUSNOTA = 'N'", new Object[] { nuNota }));

			if (separacoesNota.size() > 0) {
				DynamicVO notaSeparacaoVO = (DynamicVO) ((PersistentLocalEntity) separacoesNota.iterator().next()).getValueObject();

				PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("Separacao", notaSeparacaoVO.asBigDecimal("NUSEPARACAO"));

				DynamicVO separacaoVO = (DynamicVO) persistent.getValueObject();

				// Only SITUACAO 2 or 3 is accepted. Any other state sends mensagemWms and returns
				// normally before any write, so no conference is created.
				if ((separacaoVO.asInt("SITUACAO") != 2) && (separacaoVO.asInt("SITUACAO") != 3)) {
					XMLUtils.addAttributeElement(ctx.getBodyElement(), "mensagemWms", "A separação " + (notaSeparacaoVO.asBigDecimal("NUSEPARACAO") + " não possui status de conferência. Verifique a nota sendo conferida."));

					return;
				}

				WmsHelper wmsHelper = new WmsHelper(codUsuLogado);

				// The WMS cache must be registered with this facade and its JDBC wrapper before
				// WmsHelper processes a cancelled separation.
				WmsHelper.CacheCenter.registryInstance(dwfEntityFacade);
				WmsHelper.CacheCenter.getInstance().putJdbcOnCache(dwfEntityFacade.getJdbcWrapper());
				// A cancelled separation is handled as a return of goods. The caller gets only the
				// message and no conference is opened.
				if (wmsHelper.processarRetornoSeparacaoCancelada(notaSeparacaoVO.asBigDecimal("NUSEPARACAO"))) {
					XMLUtils.addAttributeElement(ctx.getBodyElement(), "mensagemWms", "A separação " + (notaSeparacaoVO.asBigDecimal("NUSEPARACAO") + " foi cancelada. Leve os produtos para o endereço de retorno."));

					return;
				}

				// The separation moves to SITUACAO 3 under the current user before the conference
				// is started or reused.
				separacaoVO.setProperty("SITUACAO", BigDecimal.valueOf(3L));
				separacaoVO.setProperty("CODUSU", codUsuLogado);
				persistent.setValueObject((EntityVO) separacaoVO);
			}

			if (conferenciaVO == null) {
				numConferencia = createNewConferencia(nuNota, codUsuLogado, notaEntity, notaVO);
			} else if (!"R".equals(conferenciaVO.asString("STATUS")) && !iniciarRecontagem) {
				// Multiple-delivery mode with the note released again (LIBCONF S) starts a new
				// conference for the next delivery instead of reusing the finished one. The block
				// repeats the steps of createNewConferencia.
				if ("F".equals(configuracaoVO.asString("MOMENTOCONFERENCIA")) && "S".equals(configuracaoVO.asString("MULTENTREGAS")) && "S".equals(notaVO.asString("LIBCONF"))) {

					DynamicVO novaConferenciaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CabecalhoConferencia");
					novaConferenciaVO.setProperty("NUNOTAORIG", nuNota);
					novaConferenciaVO.setProperty("STATUS", "A");
					novaConferenciaVO.setProperty("DHINICONF", TimeUtils.getNow());
					novaConferenciaVO.setProperty("CODUSUCONF", codUsuLogado);
					PersistentLocalEntity conferencia = dwfEntityFacade.createEntity("CabecalhoConferencia", (EntityVO) novaConferenciaVO);
					novaConferenciaVO = (DynamicVO) conferencia.getValueObject();
					numConferencia = novaConferenciaVO.asBigDecimal("NUCONF");
					notaVO.setProperty("NUCONFATUAL", numConferencia);
					JapeSession.putProperty("CabecalhoNota.ignorar.atualizacao.codusu.dhalter", Boolean.TRUE);
					notaEntity.setValueObject((EntityVO) notaVO);
				} else {
					// Reuse: the screen continues the conference already linked to the note.
					numConferencia = conferenciaVO.asBigDecimal("NUCONF");
				}
			} else {
				// Recount path. conferenciaVO is the previous conference and cannot be null here,
				// because the first branch handled null.
				DynamicVO conferenciaRecontagemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CabecalhoConferencia");
				conferenciaRecontagemVO.setProperty("NUNOTAORIG", nuNota);
				conferenciaRecontagemVO.setProperty("STATUS", "A");
				conferenciaRecontagemVO.setProperty("DHINICONF", TimeUtils.getNow());
				conferenciaRecontagemVO.setProperty("CODUSUCONF", codUsuLogado);
				conferenciaRecontagemVO.setProperty("NUCONFORIG", conferenciaVO.asBigDecimal("NUCONF"));
				PersistentLocalEntity conferencia = dwfEntityFacade.createEntity("CabecalhoConferencia", (EntityVO) conferenciaRecontagemVO);
				conferenciaRecontagemVO = (DynamicVO) conferencia.getValueObject();
				numConferencia = conferenciaRecontagemVO.asBigDecimal("NUCONF");
				notaVO.setProperty("NUCONFATUAL", numConferencia);
				JapeSession.putProperty("CabecalhoNota.ignorar.atualizacao.codusu.dhalter", Boolean.TRUE);
				notaEntity.setValueObject((EntityVO) notaVO);
				// Selective recount copies the previous items, volumes and volume items into the
				// new conference, with items marked COPIA S. When a product is scanned again,
				// salvarItemConferidoInterno reuses a copy and deletes the other copies of that
				// product. Copies that are never scanned keep their earlier counts.
				if(RECONTAR_SELETIVAMENTE.equals(configuracaoVO.asString("ABRANGRECONTAGEM"))) {
					Collection itens = conferenciaVO.asCollection("DetalhesConferencia");
					Iterator ite = itens.iterator();
		

					while (ite.hasNext()) {
						DynamicVO itemConferenciaVO = (DynamicVO) ite.next();
						itemConferenciaVO.setProperty("NUCONF", numConferencia);
						itemConferenciaVO.setProperty("COPIA", "S");

						// The same VO, with only NUCONF changed, is inserted as a new row, so each
						// copied item keeps its old SEQCONF under the new conference.
						dwfEntityFacade.createEntity("DetalhesConferencia", (EntityVO) itemConferenciaVO);
					}

					Collection volumes = conferenciaVO.asCollection("VolumeConferencia");
					Iterator ite1 = volumes.iterator();

					while (ite1.hasNext()) {
						DynamicVO volumesConfVO = (DynamicVO) ite1.next();
						// The volume's item collection is taken while the VO still carries the
						// previous NUCONF.
						Collection itensVolume = volumesConfVO.asCollection("ItemVolumeConferencia");
						volumesConfVO.setProperty("NUCONF", numConferencia);

						dwfEntityFacade.createEntity("VolumeConferencia", (EntityVO) volumesConfVO);

						Iterator ite2 = itensVolume.iterator();

						while (ite2.hasNext()) {
							DynamicVO itemVolumeVO = (DynamicVO) ite2.next();
							itemVolumeVO.setProperty("NUCONF", numConferencia);
							dwfEntityFacade.createEntity("ItemVolumeConferencia", (EntityVO) itemVolumeVO);
						}
					}
				}

				// Approved limit releases of the previous conference are copied to the new one in
				// every recount, selective or not.
				copiarLiberacoes(dwfEntityFacade, conferenciaVO.asBigDecimal("NUCONF"), numConferencia);
			}

			// Header response: recount flag, seller and partner labels, note number, movement
			// type, the NUCONF in use, and the conference configuration attributes.
			ConferenciaHelper confHelper = new ConferenciaHelper(notaVO);
			XMLUtils.addAttributeElement(ctx.getBodyElement(), "isRecontagem", String.valueOf(confHelper.isRecontagem()));
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "vendedor", getInfoVendedor(notaVO));
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "parceiro", getInfoParceiro(notaVO));
			XMLUtils.addAttributeElement(ctx.getBodyElement(), "numNota", StringUtils.getNullAsEmpty(notaVO.asBigDecimal("NUMNOTA")));
			XMLUtils.addAttributeElement(ctx.getBodyElement(), "tipMov", notaVO.asString("TIPMOV"));
			XMLUtils.addAttributeElement(ctx.getBodyElement(), "numConf", numConferencia.toString());
			setConfiguracaoConferencia(ctx, configuracaoVO);

			// Volume numbers and item counts are returned only for detailed volume formation.
			if (FORMACAO_VOLUMES_DETALHADA.equals(configuracaoVO.asString("FORMACAOVOLUMES")))
				setNroVolumes(ctx.getBodyElement(), numConferencia);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
			return;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Appends a volumes element listing each volume of the conference by ORDEM, with its item
	 * count. totalVolumes is set only when at least one volume exists, but the volumes element is
	 * always added, possibly empty. Each volume costs one COUNT query through getQtdItensVolume.
	 */
	private void setNroVolumes(Element responseBody, BigDecimal nuConferencia) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Element volumes = new Element("volumes");
		FinderWrapper finderVolumes = new FinderWrapper("VolumeConferencia", "this.NUCONF = ?", new Object[] { nuConferencia });
		finderVolumes.setOrderBy("this.ORDEM");
		finderVolumes.setMaxResults(-1);
		Collection volumesConferencia = dwfEntityFacade.findByDynamicFinderAsVO(finderVolumes);

		if (!volumesConferencia.isEmpty()) {
			Iterator ite = volumesConferencia.iterator();

			while (ite.hasNext()) {
				DynamicVO volumeVO = (DynamicVO) ite.next();
				Element volume = new Element("volume");
				volume.setAttribute("nro", volumeVO.asBigDecimalOrZero("ORDEM").toString());
				volume.setAttribute("qtdItens", getQtdItensVolume(nuConferencia, volumeVO.asBigDecimal("SEQVOL")).toString());
				volumes.addContent(volume);
			}

			responseBody.setAttribute("totalVolumes", String.valueOf(volumesConferencia.size()));
		}

		responseBody.addContent(volumes);
	}

	/**
	 * Counts the item rows of one volume (TGFIVC by NUCONF and SEQVOL) on a JDBC session of its
	 * own. Returns zero when the query yields no row.
	 */
	private BigDecimal getQtdItensVolume(BigDecimal nuConf, BigDecimal seqVol) throws Exception {
		JdbcWrapper jdbc = null;
		BigDecimal result = BigDecimal.ZERO;

		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT COUNT(1) FROM TGFIVC WHERE NUCONF = ? AND SEQVOL = ?");
			sql.addParameter(nuConf);
			sql.addParameter(seqVol);
			ResultSet rs = sql.executeQuery();

			if (rs.next())
				result = rs.getBigDecimal(1);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

		return result;
	}

	/**
	 * Copies every approved, not rejected limit release recorded against the previous conference's
	 * header or item tables, for the event in the filter. Each VO is inserted again with only
	 * NUCHAVE changed, so the copy keeps the rest of the release data.
	 */
	private void copiarLiberacoes(EntityFacade dwfEntityFacade, BigDecimal numConfAnterior, BigDecimal numConfAtual) throws Exception {
		FinderWrapper finder = new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ? AND this.TABELA IN ('TGFCON2','TGFCOI2') and this.EVENTO = 64 AND this.DHLIB IS NOT NULL AND this.REPROVADO = 'N'", new Object[] { numConfAnterior });
		Collection liberacoes = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		Iterator ite = liberacoes.iterator();

		while (ite.hasNext()) {
			DynamicVO liberacaoVO = (DynamicVO) ite.next();
			liberacaoVO.setProperty("NUCHAVE", numConfAtual);
			dwfEntityFacade.createEntity("LiberacaoLimite", (EntityVO) liberacaoVO);
		}
	}

	/**
	 * Builds 'CODVEND - APELIDO' for the note's seller, or an empty string when the note has no
	 * seller. Example: seller 12 gives '12 - ' followed by its APELIDO.
	 */
	private String getInfoVendedor(DynamicVO notaVO) {
		DynamicVO vendedorVO = notaVO.asDymamicVO("Vendedor");
		String result = "";

		if (vendedorVO != null)
			result = vendedorVO.asBigDecimal("CODVEND") + " - " + vendedorVO.asString("APELIDO");

		return result;
	}

	/**
	 * Builds 'CODPARC - NOMEPARC' for the note's partner, or an empty string when the relation is
	 * missing.
	 */
	private String getInfoParceiro(DynamicVO notaVO) {
		DynamicVO parceiroVO = notaVO.asDymamicVO("Parceiro");
		String result = "";

		if (parceiroVO != null)
			result = parceiroVO.asBigDecimal("CODPARC") + " - " + parceiroVO.asString("NOMEPARC");

		return result;
	}

	/**
	 * Copies the conference configuration columns into response attributes under the names the
	 * screen expects; for example, EXIBIRPROD becomes mostrarProdPed and FATAOCONCLUIR becomes
	 * fatAoConcluir. podeAltQtdConfContagemComulativa is the only attribute not taken from the
	 * configuration: it comes from a global parameter and is written as S or N.
	 */
	private void setConfiguracaoConferencia(ServiceContext ctx, DynamicVO configuracaoVO) throws Exception {
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "tipoContagem", configuracaoVO.asString("TIPOCONTAGEM"));
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "mostrarProdPed", configuracaoVO.asString("EXIBIRPROD"));
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "autoFeedback", configuracaoVO.asString("FEEDBACKAUTOMATICO"));
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "mostrarProdConf", configuracaoVO.asString("EXIBIRPRODCONF"));
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "mostrarQtdPed", configuracaoVO.asString("EXIBIRQTD"));
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "mostrarQtdConf", configuracaoVO.asString("EXIBIRQTDCONF"));
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "mostrarProdDiver", configuracaoVO.asString("EXIBIRPRODDIVER"));
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "mostrarAlertaSonoroDivergencia", configuracaoVO.asString("EXIBIRALERTASONORO"));
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "formacaoVolumes", configuracaoVO.asString("FORMACAOVOLUMES"));
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "ignorarComponenteKit", configuracaoVO.asString("IGNORACOMPONENTKIT"));
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "fatAoConcluir", configuracaoVO.asString("FATAOCONCLUIR"));
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "mostrarCodBarrasPed", configuracaoVO.asString("EXIBIRCODBARRAS"));
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "registrarPeso", configuracaoVO.asString("REGPESOTOTAL"));
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "exigeIdentif", configuracaoVO.asString("EXIGEIDENTIFPROD"));
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "inibeMsgConf", configuracaoVO.asString("IGNORAMSGCONF"));
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "exibirImagemProduto", configuracaoVO.asString("EXIBIRIMGPROD"));
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "explodirLote", configuracaoVO.asString("EXPLODIRLOTE"));
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "abrirNotaAoConcluir", configuracaoVO.asString("ABRIRNOTAFAT"));
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "obtemConferenciaPeso", configuracaoVO.asString("OBTERQTDBALANCA"));
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "produtosForaPedido", configuracaoVO.asString("PRODUTOSFORAPED"));
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "abrirFilaConferencia", configuracaoVO.asString("ABRIRCONFERENCIA"));
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "multiplasEntregas", configuracaoVO.asString("MULTENTREGAS"));
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "apresFilaSempre", configuracaoVO.asString("APRESFILASEMPRE"));
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "podeAltQtdConfContagemComulativa", MGECoreParameter.getParameterAsBoolean("conferencia.permite.digitar.qtdconferida") ? "S" : "N");
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "conferenciaPorSerie", configuracaoVO.asString("CONFPORSERIE"));
	}

	/**
	 * Deletes the volume with the given ORDEM in a conference. Its item rows are removed by SEQVOL
	 * first, then the volume itself. When no volume has that number, nothing happens and no error
	 * is raised.
	 */
	public void removerVolume(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuConf = XMLUtils.getAttributeAsBigDecimal(param, "nuConf");
			BigDecimal nroVolume = XMLUtils.getAttributeAsBigDecimal(param, "volume");

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Collection volumes = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("VolumeConferencia", "this.NUCONF = ? AND this.ORDEM = ?", new Object[] { nuConf, nroVolume }));

			if (!volumes.isEmpty()) {
				PersistentLocalEntity persistentVolume = (PersistentLocalEntity) volumes.iterator().next();
				DynamicVO volumeVO = (DynamicVO) persistentVolume.getValueObject();
				dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemVolumeConferencia", "this.NUCONF = ? AND this.SEQVOL = ?", new Object[] { nuConf, volumeVO.asBigDecimal("SEQVOL") }));
				persistentVolume.remove();
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
			return; 
		} finally {
			JapeSession.close(hnd);
		}
	}

    /**
     * Returns the volume list of a conference through setNroVolumes, whatever the volume formation
     * setting is.
     */
    public void buscarVolumes( ServiceContext ctx ) throws MGEModelException
    {
        JapeSession.SessionHandle hnd = null;
        try
        {
            hnd = JapeSession.open();
            Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal nuConf = XMLUtils.getAttributeAsBigDecimal( param, "nuConf" );
            setNroVolumes( ctx.getBodyElement(), nuConf );
        }
        catch( Exception e )
        {
            MGEModelException.throwMe( e );
        }
        finally
        {
            JapeSession.close( hnd );
        }
    }

    /**
     * Reapplies the cut to each listed note's current conference and closes it when asked, or when
     * checking is already complete. A note without NUCONFATUAL aborts the whole request. qtdCortes
     * counts notes where atualizaCorteItens reported a change; qtdNotasFinalizadas counts headers
     * written.
     */
    public void reaplicarCorte( ServiceContext ctx ) throws MGEModelException
    {
        JapeSession.SessionHandle hnd = null;
        try
        {
            hnd = JapeSession.open();
            Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");
            boolean finalizar = XMLUtils.getAttributeAsBoolean( param, "finalizar" );
            List notas = param.getChildren( "nota" );
            int qtdNotasFinalizadas = 0;
            int qtdCortes = 0;
            int qtdTotalNotas = notas.size();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            for( Iterator ite = notas.iterator(); ite.hasNext(); )
            {
                Element nota = (Element) ite.next();
                BigDecimal nuNota = XMLUtils.getContentAsBigDecimal( nota );
                DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO( "CabecalhoNota",
                        new Object[]{ nuNota } );
                if( cabVO.getProperty( "NUCONFATUAL" ) == null )
                {
                    throw (Exception) SKError.registry(
                            TSLevel.ERROR,
                            "COM_E00010",
                            new Exception( String.format(
                                    "Não foi encontrada Conferência para o documento Nro. Único: %s",
                                    nuNota ) ) );
                }
                ConferenciaHelper helper = new ConferenciaHelper( cabVO );
                DynamicVO configConfVO = helper.getConfiguracaoConferencia();

                if( helper.atualizaCorteItens() )
                    qtdCortes++;

                String status = helper.verificarConferenciaFinalizada();
                // With finalizar true, the header is closed with whatever status
                // verificarConferenciaFinalizada returned, even if it is not F. The release is
                // cancelled only when the configuration checks after billing (F) and the status is
                // F.
                if( finalizar || "F".equals( status ) )
                {
                    PersistentLocalEntity conferenciaEntity = dwfEntityFacade.findEntityByPrimaryKey(
                            "CabecalhoConferencia",
                            new Object[]{ cabVO.asBigDecimal( "NUCONFATUAL" ) }
                    );
                    DynamicVO conferenciaVO = (DynamicVO) conferenciaEntity.getValueObject();
                    conferenciaVO.setProperty( "STATUS", status );
                    conferenciaVO.setProperty( "DHFINCONF", TimeUtils.getNow() );
                    conferenciaVO.setProperty( "CODUSUCONF", ((AuthenticationInfo) ctx.getAutentication()).getUserID() );
                    conferenciaEntity.setValueObject( (EntityVO) conferenciaVO );
                    if( ("F".equals( configConfVO.asString( "MOMENTOCONFERENCIA" ) )) && ("F".equals( status )) )
                        cancelarLiberacaoConferencia( nuNota );
                    qtdNotasFinalizadas++;
                }

            }

            XMLUtils.addAttributeElement( ctx.getBodyElement(), "qtdNotasFinalizadas", qtdNotasFinalizadas );
            XMLUtils.addAttributeElement( ctx.getBodyElement(), "qtdCortes", qtdCortes );
            XMLUtils.addAttributeElement( ctx.getBodyElement(), "qtdTotalNotas", qtdTotalNotas );
        }
        catch( Exception e )
        {
            SPBeanUtils.throwExceptionRollingBack( e, context );
        }
        finally
        {
            JapeSession.close( hnd );
        }
    }

    /**
     * Closes a conference. It checks the WMS separation, identifiers, volumes and divergences,
     * then records the final status. When the status is F it also adjusts serials, finishes the
     * separation, and either bills the note or prints labels. Several checks return early after
     * raising a client event, leaving the conference open so the client can answer and call again.
     * The writes run in separate execWithTX blocks, in this order: divergence removal, header
     * update, separation stock update, then billing.
     */
    public void finalizarConferencia( ServiceContext ctx ) throws MGEModelException
    {
        JapeSession.SessionHandle hnd = null;
        try
        {
            hnd = JapeSession.open();
            // Finders in this session return all rows, with no row cap.
            hnd.setFindersMaxRows( -1 );
            // Timing output is switched on by a JVM system property, not by a database parameter.
            JapeSession.putProperty(
                    "DEBUG::DETALHAR_TEMPOS_NOTA",
                    Boolean.getBoolean( "debug.mostra.tempos.finalizacao.coferencia" )
            );

            // When the parameter is on, a session property asks the NF-e code to stop processing
            // after the batch is sent.
            if (MGECoreParameter.getParameterAsBoolean("nfe.inibir.processamento.apos.envio.lote.coferencia")) {
                JapeSession.putProperty("nfe.para.processamento.apos.envio.lote", true);
            }

            Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            final BigDecimal nuConf = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nuConf");
            final BigDecimal peso = XMLUtils.getAttributeAsBigDecimal( param, "peso" );
            final BigDecimal qtdVol = XMLUtils.getAttributeAsBigDecimal( param, "qtdVol" );
            final BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

            final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            final PersistentLocalEntity conferenciaEntity = dwfEntityFacade.findEntityByPrimaryKey(
                    "CabecalhoConferencia",
                    new Object[]{ nuConf }
            );
            DynamicVO conferenciaVO = (DynamicVO) conferenciaEntity.getValueObject();

            final BigDecimal nuNota = conferenciaVO.asBigDecimal( "NUNOTAORIG" );

            BigDecimal nuSeparacao = null;
            Collection<PersistentLocalEntity> separacoesNota = dwfEntityFacade.findByDynamicFinder(
                    new FinderWrapper(
                            "NotaSeparacao",
                            "this.NUNOTA = ? AND this.STATUSNOTA = 'N'",
                            new Object[]{ nuNota }
                    )
            );

            // Only the first pending separation is used. Its NUSEPARACAO is kept so the separation
            // can be closed at the end.
            if( separacoesNota.size() > 0 ){
                PersistentLocalEntity separacaoEntity = separacoesNota.iterator().next();
                final DynamicVO notaSeparacaoVO = (DynamicVO) separacaoEntity.getValueObject();
                nuSeparacao = notaSeparacaoVO.asBigDecimal( "NUSEPARACAO" );
                final StringBuffer strMensagem = new StringBuffer();
                hnd.execWithTX(new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        WmsHelper wmsHelper = new WmsHelper( codUsuLogado );
                        WmsHelper.CacheCenter.registryInstance( dwfEntityFacade );
                        WmsHelper.CacheCenter.getInstance().putJdbcOnCache(dwfEntityFacade.getJdbcWrapper());
                        if( wmsHelper.processarRetornoSeparacaoCancelada( notaSeparacaoVO.asBigDecimal("NUSEPARACAO") ) )
                        {
                            strMensagem.append( "A separação " + notaSeparacaoVO.asBigDecimal("NUSEPARACAO") + " foi cancelada. Leve os produtos para o endereço de retorno." );
                        }
                    }
                });

                // A cancelled separation ends the call with mensagemWms, and the conference is not
                // finalized.
                if( strMensagem.length() > 0 )
                {
                    XMLUtils.addAttributeElement( ctx.getBodyElement(), "mensagemWms", strMensagem.toString() );
                    return;
                }

            }

            // verificarConferenciaFinalizada decides the status written below, and configConfVO
            // drives every later choice.
            ConferenciaHelper helper = new ConferenciaHelper( nuNota );
             final String status = helper.verificarConferenciaFinalizada();
            final DynamicVO configConfVO = helper.getConfiguracaoConferencia();

            long inicioFinalizacao = System.currentTimeMillis();
            // The volume count reaches DANFE printing through a session property that later code
            // in this session reads.
            if( "S".equals(configConfVO.asString("IMPDANFEVOL")) )
            	JapeSession.putProperty("qtd.vol.impressao.danfe", qtdVol);

            // Unless identification is N, each item whose product needs identifiers must have the
            // right number of identifier rows. The expected count is P.QTDIDENTIF times C.QTDCONF,
            // or just C.QTDCONF when the setting is U. Example: QTDIDENTIF 2 and QTDCONF 3 expect
            // 6 rows; 5 rows fail with that product's code.
            if( !("N".equals( configConfVO.asString("EXIGEIDENTIFPROD") ))  )
            {
                String group = "P.QTDIDENTIF * C.QTDCONF";
                if( ("U".equals( configConfVO.asString("EXIGEIDENTIFPROD") )) )
                    group = "C.QTDCONF";

                // busca produtos cuja quantidade de identificadores difere da exigida
                NativeSql ns = new NativeSql(dwfEntityFacade.getJdbcWrapper());
                ns.appendSql( " SELECT " )
                        .appendSql( " 	COUNT(1),I.NUCONF,I.SEQCONF,P.CODPROD,##GROUP##" )
                        .appendSql( " FROM " )
                        .appendSql( " 	TGFCOI2 C " )
                        .appendSql( " 	LEFT JOIN TGFIDPC I ON (C.NUCONF = I.NUCONF AND C.SEQCONF = I.SEQCONF) " )
                        .appendSql( " 	INNER JOIN TGFPRO  P ON (P.CODPROD = C.CODPROD) " )
                        .appendSql( " WHERE " )
                        .appendSql( " 	P.QTDIDENTIF > 0 AND " )
                        .appendSql( " 	nullValue(length(P.TIPOIDENTIF),0) > 0 AND " )
                        .appendSql( " 	C.NUCONF = :NUCONF " )
                        .appendSql( " GROUP BY " )
                        .appendSql( " 	I.NUCONF,I.SEQCONF,P.CODPROD,##GROUP## " )
                        .appendSql( " HAVING " )
                        .appendSql( " 	  COUNT(1) <> ##GROUP## ");

                // The marker appears in the select list, the GROUP BY and the HAVING, and all
                // three must receive the same expression.
                StringUtils.replaceString( "##GROUP##",group, ns.getSqlBuf(),true );

                ns.setNamedParameter( "NUCONF", conferenciaVO.asBigDecimal( "NUCONF" ) );
                ResultSet rs = ns.executeQuery();
                if( rs.next() )
                {

                    throw (Exception) SKError.registry(TSLevel.ERROR,"COM_E00011",
                            new Exception(String.format("A quantidade de identificadores informados para o produto %d não é compativel com sua configuração.",rs.getInt("CODPROD"))));
                }
            }

            if( FORMACAO_VOLUMES_DETALHADA.equals( configConfVO.asString("FORMACAOVOLUMES" ) ) )
            {
                helper.validarDiferencaEntreProdutosEVolume();
                // Only when the status is F and the client listens for the event: the excluded
                // products are sent to the client and the call returns without finalizing.
                if( "F".equals( status ) && ctx.clientEventIsRegistered( "client.event.produtos.excluidos.conferencia" ) )
                {
                    Element produtosExcluidosConf = helper.getProdutosExcluidosConferencia();
                    if( produtosExcluidosConf.getChildren().size() > 0 )
                    {
                        ctx.addClientEvent( "client.event.produtos.excluidos.conferencia", produtosExcluidosConf );
                        return;
                    }
                }
            }

            // With PRODUTOSFORAPED X, registered divergent products stop the finalization, and the
            // client is told through an event with no payload.
            if ( "X".equals( configConfVO.asString("PRODUTOSFORAPED" ) ) && ctx.clientEventIsRegistered("fila.conferencia.client.event.produtos.divergentes") )
            {
                JdbcWrapper jdbc = null;
                try
                {
                    jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                    jdbc.openSession();
                    Collection<ConferenciaHelper.ProdutoDivergente> listaProdutosDivergentesRegistrados =
                            helper.getListaProdutosDivergentesRegistrados(jdbc);
                    if( listaProdutosDivergentesRegistrados != null && listaProdutosDivergentesRegistrados.size() > 0 )
                    {
                        ctx.addClientEvent("fila.conferencia.client.event.produtos.divergentes", null);
                        return;
                    }
                }
                finally
                {
                    JdbcWrapper.closeSession( jdbc );
                }
            }

            // The conference's divergent-product rows are removed before the header is written, in
            // a TX block of their own.
            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    FinderWrapper findProdutoDivergente = new FinderWrapper(
                            "ProdutoDivergente",
                            " this.NUCONF = ?"
                    );
                    findProdutoDivergente.setFinderArguments( new Object[]{nuConf} );
                    dwfEntityFacade.removeByCriteria( findProdutoDivergente );
                }
            });

            // The header gets the computed status, end time and user. Status F also applies the
            // cut, recomputes detailed volume quantities, and writes weight and volume count onto
            // the note.
            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    JdbcWrapper jdbcWrapper = null;
                    try
                    {
                        jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                        conferenciaVO.setProperty( "STATUS", status );
                        conferenciaVO.setProperty( "DHFINCONF", TimeUtils.getNow() );
                        conferenciaVO.setProperty( "CODUSUCONF", ((AuthenticationInfo) ctx.getAutentication()).getUserID() );
                        conferenciaEntity.setValueObject( (EntityVO) conferenciaVO );

                        if( "F".equals( status ) ) {
                            helper.atualizaCorteItens();
                            if (FORMACAO_VOLUMES_DETALHADA.equals(configConfVO.asString("FORMACAOVOLUMES"))) {
                                atualizarQtdVolumesDetalhada(nuConf);
                            }
                            helper.atualizaPesoVolNota( nuNota, nuConf, peso, qtdVol);
                        }

                        // When checking happens after billing (F), LIBCONF goes back to N whatever
                        // the status. Another check of the note then needs a new release.
                        if( ("F".equals(configConfVO.asString("MOMENTOCONFERENCIA")) ) )
                            cancelarLiberacaoConferencia( conferenciaVO.asBigDecimal("NUNOTAORIG") );
                    } finally {
                        JdbcWrapper.closeSession( jdbcWrapper );
                    }
                }
            });
            if( JapeSession.getPropertyAsBoolean("DEBUG::DETALHAR_TEMPOS_NOTA",false) )
                System.out.println(String.format("NUNOTA[%s] - Finalização conferência: %s ms ",nuNota,(System.currentTimeMillis() - inicioFinalizacao)));

            // Everything below that changes serials, stock, billing or labels runs only for a
            // finished (F) conference. Other statuses get the cut and recount permissions instead.
            if( "F".equals( status ) )
            {
                //ajustando números de série
                ControleSerieHelper.ajustarSerieProduto(configConfVO, conferenciaVO, nuNota);

                // The separation is closed (SITUACAO 6) only after stock at each task item's
                // destination address has been reduced by QTDDEST, with QTDVOLPAD as the
                // standard-volume quantity.
                if( nuSeparacao != null )
                {
                    PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("Separacao", nuSeparacao);
                    final DynamicVO separacaoVO = (DynamicVO) persistent.getValueObject();
                    hnd.execWithTX(new JapeSession.TXBlock() {
                        public void doWithTx() throws Exception {
                            BigDecimal nuTarefa = separacaoVO.asBigDecimal("NUTAREFA");
                            Collection<DynamicVO> itensTarefas = dwfEntityFacade.findByDynamicFinderAsVO(
                                    new FinderWrapper(
                                            "ItemTarefa",
                                            "this.NUTAREFA = ?",
                                            new Object[]{nuTarefa}
                                    )
                            );
                            //Primeiro vamos subtrair os estoque dos endereços onde houve à picagem
                            if( MgeWmsSPListener.produtosAtualizadosPorEndereco.get() == null )
                                MgeWmsSPListener.produtosAtualizadosPorEndereco.set(new HashMap<>());

                            for( DynamicVO itemTarefaVO : itensTarefas )
                            {
                                WmsHelper.CacheCenter.registryInstance( dwfEntityFacade );
                                WmsHelper.CacheCenter.getInstance().putJdbcOnCache(dwfEntityFacade.getJdbcWrapper());
                                // The shared updater is reset before each item so values from the
                                // previous item do not carry over.
                                WmsHelper.AtualizadorEstoque atualizador = WmsHelper.CacheCenter.getInstance().getAtualizadorEstoque();
                                WmsHelper.EstoqueEnderecoPK estoquePK = WmsHelper.EstoqueEnderecoPK.montaPorEndDestino( itemTarefaVO );
                                atualizador.reset();
                                atualizador.setPK( estoquePK );
                                atualizador.setEstoque( itemTarefaVO.asBigDecimalOrZero("QTDDEST") );
                                atualizador.setEstVolPad( itemTarefaVO.asBigDecimalOrZero("QTDVOLPAD") );
                                atualizador.subtrairEstoque();
                            }

                            separacaoVO.setProperty( "SITUACAO", BigDecimal.valueOf( 6 ) );
                            separacaoVO.setProperty( "CODUSU", codUsuLogado);
                            persistent.setValueObject( (EntityVO) separacaoVO );
                        }
                    });
                }

                // Billing takes precedence. When it is enabled, faturar itself prints labels after
                // a successful billing.
                if( "S".equals( configConfVO.asString("FATAOCONCLUIR") ) )
                {
                    faturar( ctx, hnd, nuNota, nuConf, configConfVO );
                }
                else
                if( "S".equals(configConfVO.asString("IMPREETIQUETAS")) )
                {
                    setImpressoesEtiqueta(ctx, hnd, nuConf);
                }
            }
            else
            {
                // An unfinished conference is left for the screen, which is told whether it may
                // cut or recount.
                setPermissoesCorteRecontagem( ctx, helper );
            }

            String procedimentoDeCorte = helper.getProcedimentoDeCorte();
            String gerarPedComplementar = helper.getGerarPedComplementar();

            XMLUtils.addAttributeElement( ctx.getBodyElement(), "procedimentoDeCorte", procedimentoDeCorte );
            XMLUtils.addAttributeElement( ctx.getBodyElement(), "gerarPedidoComplementar", gerarPedComplementar );
            XMLUtils.addAttributeElement( ctx.getBodyElement(), "status", status );

        }
        catch( Exception e )
        {
            MGEModelException.throwMe( e );
        } finally
        {
            JapeSession.close( hnd );
        }
    }

    private void atualizarQtdVolumesDetalhada(BigDecimal nuConf) throws Exception {
        ConferenciaHelper.atualizarQtdVolumesDetalhada(nuConf);
    }

    /**
     * Prints the conference's volume labels (type E) in a TX block and reports pending print jobs.
     * If the response already has an impressoes element, the new impressao children are moved into
     * it, so a single element holds all jobs. Printing errors are caught, logged and returned in
     * erroImpressaoEtiquetas, so a failed print never fails the calling operation.
     */
    private void setImpressoesEtiqueta(ServiceContext ctx, JapeSession.SessionHandle hnd, final BigDecimal nuConf) throws Exception{
        final ImpressaoEtiquetaVolConferenciaHelper impEtiqHelper = new ImpressaoEtiquetaVolConferenciaHelper();
        impEtiqHelper.setConf(nuConf);
        impEtiqHelper.setTipoImpressao("E");

        hnd.execWithTX(new JapeSession.TXBlock() {
            public void doWithTx() throws Exception {
                try {
                    impEtiqHelper.imprimir();
                    if (impEtiqHelper.hasImpressoesPendentes()) {
                        Element impressoes = ctx.getBodyElement().getChild("impressoes");
                        if (impressoes == null) {
                            ctx.getBodyElement().addContent(impEtiqHelper.getImpressoesSolicitadasElement());
                        } else {
                            List<Element> impressaoList = impEtiqHelper.getImpressoesSolicitadasElement().getChildren("impressao");
                            // The children are copied to a separate list first. JDOM returns a
                            // live child list, and detaching from it while iterating over it would
                            // fail.
                            List<Element> newListImpressoes = new ArrayList<>();

                            for (Element impre : impressaoList) {
                                newListImpressoes.add(impre);
                            }

                            for (Element impre : newListImpressoes) {
                                impressoes.addContent(impre.detach());
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ctx.getBodyElement().setAttribute("erroImpressaoEtiquetas", e.getMessage());
                }
            }
        });
    }

	/**
	 * Bills the checked note into a new note of the operation type's CODTIPOPERDESTINO, using the
	 * default billing series parameter. Setup and billing errors are logged and returned in
	 * erroFaturamento instead of being thrown, so finalization still reports its status. Only
	 * ServiceCanceledException, used to ask the client for a destination, propagates. After
	 * success it reports whether the generated note is confirmed and prints labels when
	 * configured.
	 */
	@SuppressWarnings("unchecked")
	private void faturar(ServiceContext ctx, JapeSession.SessionHandle hnd, BigDecimal nuNota,
			BigDecimal nuConf, DynamicVO configConfVO) throws Exception {
		DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
				"CabecalhoNota", new Object[] { nuNota });
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		try {
			// The context property is removed in finally, so it is visible only while billing
			// runs.
			JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda",
					Boolean.TRUE);
			// Verifica se ha uma TOP de faturamento configurada.
			BigDecimal codTipoPer = topVO.asBigDecimal("CODTIPOPERDESTINO");
			if ((codTipoPer == null) || (codTipoPer.intValue() == 0)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00012", new Exception(
						String.format("Não foi configurada uma TOP de Faturamento na TOP %s.",
								topVO.asBigDecimal("CODTIPOPER"))));
			}

			// Verifica se ha uma serie padrão configurada.
			String serie = (String) MGECoreParameter
					.getParameter("com.serie.padrao.para.faturamento.venda");
			if (StringUtils.getEmptyAsNull(serie) == null) {
				throw (Exception) SKError.registry(
						TSLevel.ERROR,
						"COM_E00013",
						new Exception(
								"Não foi configurada uma Série padrão p/ faturamento no parâmetro \"SERIEVNDPADRAO\" para realizar o faturamento."));
			}

			// iterator().next() expects the target TOP to exist. When none is found, the
			// NoSuchElementException is caught below and reported in erroFaturamento.
			DynamicVO topFaturamentoVO = (DynamicVO) EntityFacadeFactory
					.getDWFFacade()
					.findByDynamicFinderAsVO(
							new FinderWrapper("TipoOperacao",
									"this.CODTIPOPER = ?", codTipoPer)).iterator().next();

			Collection<BigDecimal> notasFaturar = new ArrayList<BigDecimal>();
			notasFaturar.add(nuNota);
			CentralFaturamento.ConfiguracaoFaturamento cfg = new CentralFaturamento.ConfiguracaoFaturamento();
			cfg.setCodTipOper(codTipoPer);
			cfg.setTipMovDest(topVO.asString("TIPMOV"));
			cfg.setDtFaturamento(TimeUtils.getNow());
			cfg.setSerie(serie);
			// Transfer target (TIPMOV T): the destination company and location come from the
			// request. Failing that, they come from the configured procedure, called with nuNota
			// and nuConf and returning CODEMP and CODLOCAL. Failing that too, the client is asked
			// through an event and the call is cancelled so it can be sent again with the choice.
			if (("T").equals(topFaturamentoVO.asString("TIPMOV"))) {
				Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
				BigDecimal codLocalDest = XMLUtils.getAttributeAsBigDecimal(param, "codLocalDest");
				BigDecimal codEmpDestTransf = XMLUtils.getAttributeAsBigDecimal(param, "codEmpDest");
				if (codLocalDest != null || codEmpDestTransf != null) {
					cfg.setCodLocalDestTransf(codLocalDest);
					cfg.setCodEmpDestTransf(codEmpDestTransf);
				} else {
					String nomeProcedure = StringUtils.getEmptyAsNull(MGECoreParameter.getParameterAsString("mgecom.nome.proc.define.emp.local.destino"));
					if (nomeProcedure != null) {
						JdbcWrapper jdbc = null;
						EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
						ProcedureCaller procCaller = new ProcedureCaller(nomeProcedure);
						procCaller.addInputParameter(nuNota);
						procCaller.addInputParameter(nuConf);
						procCaller.addOutputParameter(Types.NUMERIC, "CODEMP");
						procCaller.addOutputParameter(Types.NUMERIC, "CODLOCAL");
						try {
							jdbc = dwfEntityFacade.getJdbcWrapper();
							jdbc.openSession();
							procCaller.execute(jdbc.getConnection());
							// The procedure's answer is used when either output is filled. Both
							// outputs are then copied, even if one of them is empty.
							if (!BigDecimalUtil.isEmpty(procCaller.resultAsBigDecimal("CODLOCAL"))
									|| !BigDecimalUtil.isEmpty(procCaller.resultAsBigDecimal("CODEMP"))) {
								cfg.setCodLocalDestTransf(procCaller.resultAsBigDecimal("CODLOCAL"));
								cfg.setCodEmpDestTransf(procCaller.resultAsBigDecimal("CODEMP"));
							}
						} catch (Exception e) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00014",
									new Exception("Verifique a Procedure " + nomeProcedure + "."));
						}
					}
					// If no client listens for the event, billing continues without a transfer
					// destination.
					if (cfg.getCodLocalDestTransf() == null && cfg.getCodEmpDestTransf() == null) {
						if (ctx
								.clientEventIsRegistered("client.event.escolha.empresa.local.destino")) {
							ServiceContext.getCurrent()
									.addClientEvent("client.event.escolha.empresa.local.destino",
											null);
							throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR,
									"COM_E00015", new ServiceCanceledException());
						}
					}
				}
			}
			// Verifica se deve confirmar ou não a nota gerada.
			boolean ehTopPreVenda = (codTipoPer.intValue() == MGECoreParameter
					.getParameterAsInt("mge.cod.top.pre.venda"));
			// The new note is confirmed unless the target is the pre-sale TOP from the parameters,
			// or the target TOP has NAOINCCONF S.
			boolean nuncaIncluirConfirmada = (topFaturamentoVO != null)
					&& "S".equals(topFaturamentoVO.asString("NAOINCCONF"));
			// Verifica se tem configuração para confirmar os dados da nota, se nao
			// confirmar a nota vai ser faturada sem a confirmacao
			if ((!ehTopPreVenda) && (!nuncaIncluirConfirmada)) {
				cfg.setConfirmarNota(true);
			} else {
				cfg.setConfirmarNota(false);
			}
			cfg.setIgnorarValidacaoEstoque(true);
			cfg.setIncluirNotaPendente(true);

			FaturamentoHelper.faturar(ctx, hnd, cfg, notasFaturar, null);
		} catch (ServiceCanceledException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			ctx.getBodyElement().setAttribute("erroFaturamento", ExceptionIterator.getFirstMessage(e));
			return;
		} finally {
			JapeSessionContext.removeProperty("br.com.meldaria.com.CentralCompraVenda");
		}

		// Retorna se a nota foi ou nao confirmada.
		String strNuNotaFatura = ctx.getBodyElement().getChild("notas").getChild("nota")
				.getTextTrim();
		// The generated note number is read from the notas/nota element that billing leaves in the
		// response. Zero means no note was generated; then nothing is reported or printed.
		BigDecimal nuNotaFatura = new BigDecimal(strNuNotaFatura);
		if (nuNotaFatura.intValue() != 0) {
			DynamicVO cabFaturaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
					"CabecalhoNota", new Object[] { nuNotaFatura });
			ctx.getBodyElement().setAttribute("isConfirmada",
					String.valueOf("L".equals(cabFaturaVO.asString("STATUSNOTA"))));

			// Imprime etiquetas, se parametrizado.
			if ("S".equals(configConfVO.asString("IMPREETIQUETAS"))) {
				setImpressoesEtiqueta(ctx, hnd, nuConf);
			}
		}
	}

	/**
	 * Clears the note's release for checking (LIBCONF N). finalizarConferencia and reaplicarCorte
	 * call it for conferences checked after billing.
	 */
	@SuppressWarnings("unused")
	private void cancelarLiberacaoConferencia(BigDecimal nuNota) throws Exception {
		PersistentLocalEntity cabEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey(
				"CabecalhoNota", new Object[] { nuNota });
		DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();

		cabVO.setProperty("LIBCONF", "N");
		// Indica ao sistema para ignorar a atualização automática
		// de CODUSU e DHALTER.
		JapeSession.putProperty("CabecalhoNota.ignorar.atualizacao.codusu.dhalter",
				Boolean.TRUE);
		cabEntity.setValueObject((EntityVO) cabVO);
	}

	/**
	 * Tells the screen whether an unfinished conference may be cut or recounted. Each divergent
	 * product compares ordered and checked quantity: less checked sets existeConferenciaHaMenor,
	 * more checked sets the other flag. A cut needs some divergence and CORTECONF S, and
	 * podeRecontar depends only on TIPORECONTAGEM A. Of the two flags, only
	 * existeConferenciaHaMenor is sent to the client.
	 */
	@SuppressWarnings("unchecked")
	private void setPermissoesCorteRecontagem(ServiceContext ctx, ConferenciaHelper confHelper)
			throws Exception {
		DynamicVO configuracaoVO = confHelper.getConfiguracaoConferencia();
		boolean existeConferenciaHaMaior = false;
		boolean existeConferenciaHaMenor = false;
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			Collection<ConferenciaHelper.InfoProdutoConferencia> lista = confHelper
					.getListaProdutosDivergentes(jdbc, false);
			for (Iterator<ConferenciaHelper.InfoProdutoConferencia> ite = lista.iterator(); ite.hasNext();) {
				ConferenciaHelper.InfoProdutoConferencia info = ite.next();
				if (info.qtdPedido.compareTo(info.qtdConf) > 0) {
					existeConferenciaHaMenor = true;
				} else if (info.qtdPedido.compareTo(info.qtdConf) < 0) {
					existeConferenciaHaMaior = true;
				}

			}

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

		boolean podeCortar = true;
		if (!existeConferenciaHaMaior && !existeConferenciaHaMenor) {
			podeCortar = false;
		} else {
			podeCortar = "S".equals(configuracaoVO.asString("CORTECONF"));
		}

		boolean podeRecontar = "A".equals(configuracaoVO.asString("TIPORECONTAGEM"));

		// Verifica habilitacao de recontagem.
		if ((podeCortar) && (configuracaoVO.asInt("QTDMINRECONT") > 0)) {
			// Caso esteja marcado para recontar até a quantidade mínima de
			// recontagens configurada,
			// verifica a quantidade atual de recontagens.
			podeCortar = confHelper.getQtdRecontagens() > configuracaoVO.asInt("QTDMINRECONT");
		}

		XMLUtils.addAttributeElement(ctx.getBodyElement(), "podeCortar", String.valueOf(podeCortar));
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "podeRecontar",
				String.valueOf(podeRecontar));
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "existeConferenciaHaMenor",
				existeConferenciaHaMenor);
	}

	/**
	 * Cuts the order down to what was checked through ajustarDemanda, then reports either the
	 * notes that generated or the helper's message. A non-zero complementary order or return note
	 * is listed in a notas element, with nuNota as the generated note and nuNotaOrig as the cut
	 * note. Otherwise the message, or an empty one, is returned. Weight and volume count are
	 * written to the note in both cases.
	 */
	public void cortar(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nuNota");

			ConferenciaHelper helper = new ConferenciaHelper(nuNota);

			String msg = helper.ajustarDemanda();
			Element mensagem = new Element("mensagem");

			boolean existePedidoComplementar = helper.getPedidoComplementar().compareTo(
					BigDecimal.ZERO) != 0;
			boolean existeNotaDevolucao = helper.getNotaDevolucao().compareTo(BigDecimal.ZERO) != 0;
			if (existeNotaDevolucao || existePedidoComplementar) {

				List<DuplicacaoNotaHelper.Duplicacao> duplicacoes = new ArrayList<>();
				DuplicacaoNotaHelper.Duplicacao duplicacao = new DuplicacaoNotaHelper.Duplicacao();

				if (existePedidoComplementar) {
					duplicacao.numeroNotaOrigem = nuNota;
					duplicacao.numeroNotaDestino = helper.getPedidoComplementar();
					duplicacoes.add(duplicacao);
				}

				if (existeNotaDevolucao) {
					duplicacao = new DuplicacaoNotaHelper.Duplicacao();
					duplicacao.numeroNotaOrigem = nuNota;
					duplicacao.numeroNotaDestino = helper.getNotaDevolucao();
					duplicacoes.add(duplicacao);
				}

				addDuplicacoesToResponse(ctx, duplicacoes);
			} else {
				mensagem.addContent(StringUtils.getNullAsEmpty(msg));
				ctx.getBodyElement().addContent(mensagem);
			}

			// atualiza o peso e a quantidade de volumes da nota
			BigDecimal peso = XMLUtils.getAttributeAsBigDecimal(param, "peso");
			BigDecimal qtdVol = XMLUtils.getAttributeAsBigDecimal(param, "qtdVol");

			// NUCONFATUAL from the helper's header selects the conference whose weight and volume
			// count are written.
			helper.atualizaPesoVolNota(nuNota,
					helper.getCabecalhoNotaVO().asBigDecimal("NUCONFATUAL"), peso, qtdVol);

		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Wraps the generated notes in one notas element on the response, in list order.
	 */
	private void addDuplicacoesToResponse(ServiceContext serviceCtx,
			List<DuplicacaoNotaHelper.Duplicacao> duplicacoes) {
		Element notasDuplicadasElem = new Element("notas");
		for (DuplicacaoNotaHelper.Duplicacao duplicacao : duplicacoes) {
			Element duplicacaoElem = duplicacaoToXml(duplicacao);
			notasDuplicadasElem.addContent(duplicacaoElem);
		}
		serviceCtx.getBodyElement().addContent(notasDuplicadasElem);
	}

	private Element duplicacaoToXml(DuplicacaoNotaHelper.Duplicacao duplicacao) {
		Element duplicacaoElem = new Element("nota");

		XMLUtils.addAttributeElement(duplicacaoElem, "nuNota", duplicacao.numeroNotaDestino);
		XMLUtils.addAttributeElement(duplicacaoElem, "nuNotaOrig", duplicacao.numeroNotaOrigem);

		return duplicacaoElem;
	}

	/**
	 * Answers whether any cut-history row exists for the note's current conference. The answer is
	 * simply whether the join returns a first row.
	 */
	public void possuiHistoricoCorte(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nuNota");

			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT 1 ");
			sql.appendSql(" FROM TGFCAB CAB, ");
			sql.appendSql("   TGFHCOR HCOR ");
			sql.appendSql(" WHERE CAB.NUCONFATUAL = HCOR.NUCONF ");
			sql.appendSql("   AND CAB.NUNOTA = ? ");
			sql.addParameter(nuNota);
			ResultSet rs = sql.executeQuery();

			XMLUtils.addAttributeElement(ctx.getBodyElement(), "possuiHistoricoCorte",
					String.valueOf(rs.next()));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * When every product of the note is excluded from checking, starts a new conference at once
	 * and returns its number, the movement type and the configuration so the screen can go on.
	 * possuiApenasProdutosExcluidos is returned in every case.
	 */
	public void getApenasExcluidosConferencia(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nuNota");
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			ConferenciaHelper confHelper = new ConferenciaHelper(nuNota);
			boolean apenasExcluidos = confHelper.possuiApenasProdutosExcluidosConf();
			if (apenasExcluidos) {
				// Cria uma nova conferencia
				BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication())
						.getUserID();
				PersistentLocalEntity notaEntity = dwfEntityFacade.findEntityByPrimaryKey(
						"CabecalhoNota", new Object[] { nuNota });
				DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
				BigDecimal numConferencia = createNewConferencia(nuNota, codUsuLogado, notaEntity,
						notaVO);
				ctx.getBodyElement().setAttribute("nuConf", numConferencia.toString());
				// Devem ser reapresentados os dados da conferencia em relaçao ao cabecalho e ao
				// itens
				XMLUtils.addAttributeElement(ctx.getBodyElement(), "tipMov",
						notaVO.asString("TIPMOV"));
				setConfiguracaoConferencia(ctx, confHelper.getConfiguracaoConferencia());
			}

			ctx.getBodyElement().setAttribute("possuiApenasProdutosExcluidos",
					String.valueOf(apenasExcluidos));

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the divergent-products element built from the note's header.
	 */
	public void getProdutosDivergentes(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nuNota");

			ConferenciaHelper helper = new ConferenciaHelper(nuNota);
			DynamicVO cabVO = helper.getCabecalhoNotaVO();

			ctx.getBodyElement().addContent(helper.getProdutosDivergentes(cabVO));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Removes one out-of-order divergent product, identified by conference and sequence, and
	 * returns the refreshed list. The header VO is loaded before the removal, but the list is
	 * built after it.
	 */
	public void removerProdutosDivergentesForaPedido(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nuNota");
			BigDecimal nuConf = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nuConf");
			BigDecimal sequencia = XMLUtils.getRequiredAttributeAsBigDecimal(param, "sequencia");

			ConferenciaHelper helper = new ConferenciaHelper(nuNota);
			DynamicVO cabVO = helper.getCabecalhoNotaVO();

			helper.removerProdutoDivergenteForaPedido(nuConf, sequencia);
			ctx.getBodyElement().addContent(helper.getProdutosDivergentes(cabVO));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Creates empty volumes for products excluded from checking. For each product, QTDVOLUMES new
	 * volumes are created, each holding one item row of that product with QTD zero. Products with
	 * IMPETIQCONF S are handled first and marked for automatic label printing. Example: two
	 * volumes for a product when the conference has volumes 1 to 3 creates volumes 4 and 5.
	 */
	public void incluirVolumesProdutosExcluidosConferencia(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            final Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

            BigDecimal nuConf = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nuConf");
            List produtos = param.getChildren("produto");
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Map<BigDecimal, Object[]> produtosMap = new LinkedHashMap<BigDecimal, Object[]>();
            StringBuffer codProds = new StringBuffer();

            Iterator ite = produtos.iterator();
            while (ite.hasNext()) {
                Element produto = (Element)ite.next();

                BigDecimal codProd = XMLUtils.getContentChildAsBigDecimal(produto, "CODPROD");
                String controle = XMLUtils.getContentChildAsString(produto, "CONTROLE");
                BigDecimal qtdVolumes = XMLUtils.getContentChildAsBigDecimal(produto, "QTDVOLUMES");

                // Keyed by product code: a product listed twice keeps only its last CONTROLE and
                // QTDVOLUMES.
                produtosMap.put(codProd, new Object[]{controle, qtdVolumes});

                if (codProds.length() > 0) {
                    codProds.append(",");
                }
                codProds.append(codProd);
            }

            // The codes are joined into the IN list as the text of each BigDecimal, separated by
            // commas.
            FinderWrapper finder = new FinderWrapper("Produto", "this.CODPROD IN (" + codProds.toString() + ")");
            finder.setOrderBy("this.IMPETIQCONF DESC");
            Collection produtosVO = dwfEntityFacade.findByDynamicFinderAsVO(finder);

            Iterator ite1 = produtosVO.iterator();
            while (ite1.hasNext()) {
                DynamicVO prodVO = (DynamicVO)ite1.next();
                BigDecimal codProd = prodVO.asBigDecimal("CODPROD");

                Object[] infoProduto = produtosMap.get(codProd);
                String controle = (String)infoProduto[0];
                BigDecimal qtdVolumes = (BigDecimal)infoProduto[1];

                // A zero or negative QTDVOLUMES creates no volume for that product.
                for (int i = 0; i < qtdVolumes.intValue(); i++) {
                    DynamicVO volumeVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("VolumeConferencia");
                    volumeVO.setProperty("NUCONF", nuConf);
                    // ORDEM is recomputed from MAX(ORDEM) for every new volume.
                    volumeVO.setProperty("ORDEM", getProximaOrdem(nuConf));
                    PersistentLocalEntity persistentVolume = dwfEntityFacade.createEntity("VolumeConferencia", (EntityVO) volumeVO);
                    volumeVO = (DynamicVO) persistentVolume.getValueObject();

                    DynamicVO itemVolumeVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemVolumeConferencia");
                    itemVolumeVO.setProperty("NUCONF", nuConf);
                    itemVolumeVO.setProperty("SEQVOL", volumeVO.asBigDecimal("SEQVOL"));
                    itemVolumeVO.setProperty("CODPROD", codProd);
                    itemVolumeVO.setProperty("CONTROLE", controle);

                    if ("S".equals(prodVO.asString("IMPETIQCONF"))) {
                        itemVolumeVO.setProperty("IMPRIMEAUTO", "S");
                    }

                    itemVolumeVO.setProperty("QTD", BigDecimal.ZERO);
                    itemVolumeVO.setProperty("QTDVOLPAD", BigDecimal.ZERO);

                    dwfEntityFacade.createEntity("ItemVolumeConferencia", (EntityVO)itemVolumeVO);
                }
            }
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, this.context);
        } finally {
            JapeSession.close(hnd);
        }
    }
	
	/**
	 * Returns the conference details element the helper builds for the note.
	 */
	public void getDetalhesConferencia(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			final Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nuNota");

			ConferenciaHelper helper = new ConferenciaHelper(nuNota);

			ctx.getBodyElement().addContent(helper.getDetalhesConferencia());

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

	}
	
	/**
	 * Lists the note's products that still have quantity outside any volume, as built by the
	 * helper.
	 */
	public void getProdutosDisponiveisIncluirVolume(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			final Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(param, "nuNota");

			ConferenciaHelper helper = new ConferenciaHelper(nuNota);
			ctx.getBodyElement().addContent(helper.getProdutosSemVolume());

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

	public void incluirProdutosVolume(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			final Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			
			BigDecimal nuConf = XMLUtils.getAttributeAsBigDecimal(param, "nuConf");
			BigDecimal nroVolume = XMLUtils.getAttributeAsBigDecimal(param, "volume");
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(param, "nuNota");
			boolean isTodos = XMLUtils.getAttributeAsBoolean(param, "todos");
			
			ConferenciaHelper helper = new ConferenciaHelper(nuNota);
			
			if (isTodos) {
				
				Element produtos = helper.getProdutosSemVolume();

				List produto = produtos.getChildren("produto");

				incluirProdutosNoVolume(helper, produto, nroVolume, nuConf);

				ctx.getBodyElement().setAttribute("qtdProdutosIncluidos", String.valueOf(produto.size()));
				
			} else {

				List produtos = param.getChildren("produto");
				incluirProdutosNoVolume(helper, produtos, nroVolume, nuConf);
				
			}

		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Resolves the target volume once, then adds each product's RESTANTE quantity to it. Volume -1
	 * creates a new volume with the next ORDEM, and an unknown number fails. A zero or missing
	 * RESTANTE fails the whole call and undoes the products already added in it.
	 */
	private void incluirProdutosNoVolume(ConferenciaHelper helper, List produtos, BigDecimal nroVolume, BigDecimal nuConf) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		final DynamicVO volumeVO;

		if (nroVolume.intValue() == -1){
			DynamicVO newVolumeVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("VolumeConferencia");
			newVolumeVO.setProperty("NUCONF", nuConf);
			newVolumeVO.setProperty("ORDEM", getProximaOrdem(nuConf));

			volumeVO = (DynamicVO) dwfEntityFacade.createEntity("VolumeConferencia", (EntityVO) newVolumeVO).getValueObject();
		} else {
			Collection volume = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("VolumeConferencia", "this.NUCONF = ? AND this.ORDEM = ?", new Object[] { nuConf, nroVolume }));
		
			if (volume.isEmpty()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00016", new Exception("Número de volume não encontrado: " + nroVolume));
			}
	
			volumeVO = (DynamicVO) volume.iterator().next();
		}

		Iterator ite = produtos.iterator();
		while (ite.hasNext()) {
			Element produto = (Element) ite.next();

			BigDecimal codProd = XMLUtils.getContentChildAsBigDecimal(produto, "CODPROD");
			String strCodBarra = XMLUtils.getContentChildAsString(produto, "CODBARRA");
			String codVol = XMLUtils.getContentChildAsString(produto, "CODVOL");
			String controle = XMLUtils.getContentChildAsString(produto, "CONTROLE");
			BigDecimal qtdRestante = XMLUtils.getContentChildAsBigDecimal(produto, "RESTANTE");
			
			if (BigDecimalUtil.getValueOrZero(qtdRestante).doubleValue() == 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00017", new Exception("Não é possível incluir um produto com Qtd. Restante com valor Zero."));
			}

			/*
			 * Converte a qtd. para o volume padrão antes de validar.
			 */
			BigDecimal qtdRestanteVolPadrao = ConferenciaHelper.getVolumePadrao(codProd, controle, codVol, qtdRestante);

			// validar se a qtd. que está sendo colocada no volume não é maior que as qtd. que estão nos volumes.
			helper.validarQtdMaiorVolumes(codProd, controle, qtdRestanteVolPadrao);

			// Within a volume, an item is identified by barcode, product, control and unit. A
			// match has its quantity increased; no match creates a row.
			Collection itensVolume = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemVolumeConferencia", "this.NUCONF = ? AND this.SEQVOL = ? AND this.CODBARRA = ? AND this.CODPROD = ? AND this.CONTROLE = ? AND this.CODVOL = ?", new Object[] { nuConf,
					volumeVO.asBigDecimal("SEQVOL"), strCodBarra, codProd, controle, codVol }));

			incluirAtualizarItemVolume(itensVolume, volumeVO, strCodBarra, codProd, codVol, controle, qtdRestante);
		}
	}

	/**
	 * Adds a checked quantity of a scanned product to a volume, or removes it. The product is
	 * found from barcode and control. When the product needs a control and none was given, the
	 * response asks for it and nothing changes.
	 */
	public void incluirExcluirProdutoVolume(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			final Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			BigDecimal numConferencia = XMLUtils.getRequiredAttributeAsBigDecimal(param, "numConf");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nuNota");
			BigDecimal nroVolume = XMLUtils.getAttributeAsBigDecimal(param, "volume");
			String strCodBarra = XMLUtils.getRequiredAttributeAsString(param, "codBarra");
			String strControle = XMLUtils.getAttributeAsString(param, "controle");
			BigDecimal qtdConf = XMLUtils.getAttributeAsBigDecimalOrZero(param, "qtdConf");
			boolean isInclusao = XMLUtils.getAttributeAsBoolean(param, "isInclusao");

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			ConferenciaHelper conferenHelper = new ConferenciaHelper(nuNota);

			ConferenciaHelper.InfoProdutoConferencia inf = conferenHelper.getInfoProduto(strCodBarra, strControle);

			if (inf.codProd == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00018", new Exception("Não foi encontrado produto com o código de barras: " + strCodBarra));
			}

			DynamicVO produtoVO = null;

			try {
				produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { inf.codProd });
			} catch (FinderException fe) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00019", new Exception(String.format("Não foi econtrado produto cadastrado com o código: %s e Cód. barras: %s.", inf.codProd, strCodBarra)));
			}

			if (inf.codVol == null) {
				inf.codVol = produtoVO.asString("CODVOL");
			}
			
			// TIPCONTEST is looked up in the string N-E with indexOf, so N and E count as not
			// needing a control.
			if (("N-E".indexOf(produtoVO.asString("TIPCONTEST")) == -1) && (StringUtils.getEmptyAsNull(inf.controle) == null) && MGECoreParameter.getParameterAsBoolean("com.utiliza.controle")) {

				XMLUtils.setAttibuteValue(ctx.getBodyElement(), "exigeControle", "true");

				Element tipContest = new Element("TIPCONTEST");
				tipContest.setText(produtoVO.asString("TIPCONTEST"));
				ctx.getBodyElement().addContent(tipContest);

				Element listaContest = new Element("LISCONTEST");
				listaContest.setText(produtoVO.asString("LISCONTEST"));
				ctx.getBodyElement().addContent(listaContest);

				Element tituloContest = new Element("TITCONTEST");
				tituloContest.setText(produtoVO.asString("TITCONTEST"));
				ctx.getBodyElement().addContent(tituloContest);

				return;
			}
			
			if (isInclusao) {

				/*
				 * Converte a qtd. para o volume padrão antes de validar.
				 */
				BigDecimal qtdRestanteVolPadrao = ConferenciaHelper.getVolumePadrao(inf.codProd, inf.controle, inf.codVol, qtdConf);
				conferenHelper.validarQtdMaiorVolumes(inf.codProd, inf.controle, qtdRestanteVolPadrao);	
				
				Collection itensConferencia = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("DetalhesConferencia",
						"this.NUCONF = ? AND this.CODBARRA = ? AND this.CODPROD = ? AND this.CONTROLE = ? AND this.CODVOL = ?", new Object[] { 
								numConferencia, strCodBarra, inf.codProd, inf.controle, inf.codVol }));

				if (itensConferencia.isEmpty()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00022", new Exception(String.format("Não foi encontrado uma conferência para o produto %s e Cód. Barras %s.", inf.codProd, strCodBarra)));
				}

				DynamicVO itemConferenciaVO = (DynamicVO) itensConferencia.iterator().next();

				// -1 is turned into null, which makes atualizaVolumes create a new volume.
				if (nroVolume.intValue() == -1){
					nroVolume = null;
				}
				
				// Inclusion is checked against the quantity already in volumes, then added to the
				// volume item that matches the conference item's barcode, product, control and
				// unit.
				atualizaVolumes(ctx.getBodyElement(), itemConferenciaVO, nroVolume, qtdConf);
				
			} else {

				Collection volumeConferencia = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("VolumeConferencia", "this.NUCONF = ? AND this.ORDEM = ?", new Object[] { numConferencia, nroVolume }));

				if (volumeConferencia.isEmpty()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00020", new Exception(String.format("Não foi encontrado o volume %s para a conferência %s.", nroVolume, numConferencia)));
				}

				DynamicVO volumeVO = (DynamicVO) volumeConferencia.iterator().next();

				Collection itensConferencia = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemVolumeConferencia", "this.NUCONF = ? AND this.SEQVOL = ? AND this.CODBARRA = ? AND this.CODPROD = ? AND this.CONTROLE = ? AND this.CODVOL = ?", new Object[] {
						numConferencia, volumeVO.asBigDecimal("SEQVOL"), strCodBarra, inf.codProd, inf.controle, inf.codVol }));

				if (itensConferencia.isEmpty()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00021", new Exception(String.format("Produto %s com unidade %s, não encontrado no volume %s para ser removido.", inf.codProd, inf.codVol, nroVolume)));
				}

				PersistentLocalEntity persistent = (PersistentLocalEntity) itensConferencia.iterator().next();
				DynamicVO itemVolumeVO = (DynamicVO) persistent.getValueObject();
				
				// Removal subtracts when the volume holds more than the amount removed; otherwise
				// it deletes the row. Example: QTD 5 minus 2 leaves 3, with QTDVOLPAD recomputed;
				// removing 5 or more deletes the row.
				if (itemVolumeVO.asBigDecimalOrZero("QTD").doubleValue() > qtdConf.doubleValue()) {
					itemVolumeVO.setProperty("QTD", itemVolumeVO.asBigDecimalOrZero("QTD").subtract(qtdConf));
					
					itemVolumeVO.setProperty("QTDVOLPAD", ConferenciaHelper.getVolumePadrao(inf.codProd, inf.controle, inf.codVol, itemVolumeVO.asBigDecimal("QTD")));
					
					persistent.setValueObject((EntityVO)itemVolumeVO);  
				}else{
					persistent.remove();
				}

			}

		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JapeSession.close(hnd);
		}

	}	

	/**
	 * True when the configuration reads quantities from the scale (OBTERQTDBALANCA B or S, found
	 * by indexOf in B-S) and the unit's UTILICONFPESO in TGFVOL is S. A null OBTERQTDBALANCA
	 * returns false before indexOf is reached.
	 */
	private boolean aferidoPelaBalanca(DynamicVO cfgVO, String codVol) throws Exception {
		// escapa aspas simples para não quebrar o filtro SQL
		String codVolSql = codVol == null ? null : codVol.replace("'", "''");
		return ( (cfgVO.asString("OBTERQTDBALANCA") != null) && ("B-S".indexOf(cfgVO.asString("OBTERQTDBALANCA")) > -1) && "S".equals(NativeSql.getString("UTILICONFPESO", "TGFVOL", "CODVOL = '" + codVolSql + "'")));
	}

	/**
	 * Barcode and control returned by the composite-barcode procedure. The outer class reads and
	 * writes the fields directly.
	 */
	public static class CodigoBarraComposto {
		private String codigoBarra;
		private String controle;
		public String getCodigoBarra() {
			return codigoBarra;
		}
		public void setCodigoBarra(String codigoBarra) {
			this.codigoBarra = codigoBarra;
		}
		public String getControle() {
			return controle;
		}
		public void setControle(String controle) {
			this.controle = controle;
		}			
	}


	/**
	 * Função utilizada para tratar o código de barras composto.
	 * 
	 * @param String codBarras
	 * @return CodigoBarraComposto
	 * @throws Exception
	 */
	private CodigoBarraComposto getCodigoBarraComposto(String codBarras) 
			throws Exception {
		// Calls the procedure named in the parameter with the call's execution id and the scanned
		// code, and reads a JSON object from its RETORNO output. An empty RETORNO returns null,
		// which callers treat as not composite and answer with the plain lookup. Every failure,
		// including the checks below, is rethrown under one error code with the inner message
		// appended.
		JdbcWrapper jdbcWrapper = null;

		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			String nomeProc = StringUtils.getEmptyAsNull(MGECoreParameter.getParameterAsString("mgecom.nome.procedure.para.tratar.codigo.barras.composto"));
			if (nomeProc == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00796", new Exception("Nenhuma procedure foi definida para processamento do código de barras. Verifique o parâmetro PROCCODBARCOMP."));
			}

			ProcedureCaller caller = new ProcedureCaller(nomeProc);
			caller.addInputParameter(caller.getExecutionID());			
			caller.addDBInputParameter("S", "CODBARRAS", codBarras);
			caller.addOutputParameter(Types.VARCHAR, "RETORNO");

			try {
				caller.execute(jdbcWrapper.getConnection());
			} catch (Exception e) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00797", new Exception("Erro na execução da procedure " + nomeProc + ".\n" + e.getMessage()));
			}

			String retorno = StringUtils.getEmptyAsNull(caller.resultAsString("RETORNO"));

			if (retorno == null) {
				return null;
			}

			Map<String, String> campos = null;
			try {
				Gson gson = new Gson();
				// With Object as the target, Gson turns a JSON object into a map. Any other JSON
				// shape fails the Map cast and is reported as invalid JSON.
				campos = (Map<String, String>) gson.fromJson(retorno, Object.class);
			} catch (Exception e) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00798", new Exception("Erro ao converter o retorno da procedure " + nomeProc + " em um JSON válido."));
			}

			if (campos == null || campos.isEmpty() || StringUtils.getEmptyAsNull(campos.get("CODBARRA")) == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00799", new Exception("A procedure " + nomeProc + " não retornou informação do código de barras para identificação do produto."));
			}

			CodigoBarraComposto codComposto = new CodigoBarraComposto();
			// String.valueOf guards against Gson returning a non-string value such as a number; an
			// absent CONTROLE is kept as a Java null.
			codComposto.codigoBarra = StringUtils.getEmptyAsNull(String.valueOf(campos.get("CODBARRA")));
			codComposto.controle = campos.get("CONTROLE") == null ? null : StringUtils.getEmptyAsNull(String.valueOf(campos.get("CONTROLE")));

			return codComposto;
		} catch(Exception e){
			e.printStackTrace();
			throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00795", new Exception("Falha no processamento do código de barras composto. " + e.getMessage()));
		} finally{
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Função utilizada para tratar o código de barras composto que já 
	 * foi conferido.
	 * 
	 * @param String codBarras
	 * @param BigDecimal nuNota
	 * @throws Exception
	 */
	private void tratarCodigoBarraCompostoJaConferido(String codBarras, BigDecimal nuNota) 
			throws Exception {
		// Runs the procedure configured for composite barcodes already recorded, passing the code
		// and the note. Its RETORNO must be a JSON object with CODBARRA, and a non-empty ERRO
		// entry becomes the error message. All failures are wrapped under one error code.
		JdbcWrapper jdbcWrapper = null;

		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			String nomeProc = StringUtils.getEmptyAsNull(MGECoreParameter.getParameterAsString("mgecom.nome.procedure.tratamento.codigo.composto"));
			if (nomeProc == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00801", new Exception("Nenhuma procedure foi definida para tratamento do código de barras já conferido. Verifique o parâmetro PROCTRATBARCOMP."));
			}

			ProcedureCaller caller = new ProcedureCaller(nomeProc);
			caller.addInputParameter(caller.getExecutionID());			
			caller.addDBInputParameter("S", "CODBARRAS", codBarras);
			caller.addDBInputParameter("I", "NUNOTA", nuNota);
			caller.addOutputParameter(Types.VARCHAR, "RETORNO");

			Map<String, String> campos = null;
			try {
				caller.execute(jdbcWrapper.getConnection());
			} catch (Exception e) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00802", new Exception("Erro na execução da procedure " + nomeProc + ".\n" + e.getMessage()));
			}

			try {
				Gson gson = new Gson();
				campos = (Map<String, String>) gson.fromJson(caller.resultAsString("RETORNO"), Object.class);
			} catch (Exception e) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00803", new Exception("Erro ao converter o retorno da procedure " + nomeProc + " em um JSON válido."));
			}

			if (campos == null || campos.isEmpty() || StringUtils.getEmptyAsNull(campos.get("CODBARRA")) == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00804", new Exception("A procedure " + nomeProc + " não retornou informação do código de barras para identificação do produto."));
			} 

			// A missing or null ERRO entry means no error
			String erro = campos.get("ERRO") == null ? null : StringUtils.getEmptyAsNull(String.valueOf(campos.get("ERRO")));
			if (erro != null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00764", new Exception(erro));
			}
		} catch(Exception e){
			e.printStackTrace();
			throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00800", new Exception("Falha no tratamento do código de barras composto já conferido. " + e.getMessage()));
		} finally{
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Single-scan entry point: opens the session and JDBC wrapper and delegates to
	 * salvarItemConferidoInterno. Failures go through the rolling-back path.
	 */
	public void salvarItemConferido(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			salvarItemConferidoInterno(ctx, dwfEntityFacade, jdbc);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Records one scan in a conference. It resolves the product from the barcode: plain, composite
	 * through a procedure, or a code starting with 2 that may carry product and quantity. It
	 * checks exclusion, scale weight and control requirements, then creates or updates the
	 * conference item and its volume item, serials, identifiers, composite barcode and lot
	 * sequence. Client questions are raised as events followed by ServiceCanceledException. A
	 * duplicate under per-product counting returns with jaExisteProduto set and no change.
	 */
	private void salvarItemConferidoInterno(ServiceContext ctx, EntityFacade dwfEntityFacade, JdbcWrapper jdbc) throws Exception {
		Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		BigDecimal numConferencia = XMLUtils.getRequiredAttributeAsBigDecimal(param, "numConf");
		BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nuNota");
		String strCodBarra = XMLUtils.getRequiredAttributeAsString(param, "codBarra");
		// strCodBarConferido keeps the code as scanned. strCodBarra may lose its sequence suffix
		// below, and SequenciaLote stores the full code.
		String strCodBarConferido = XMLUtils.getRequiredAttributeAsString(param, "codBarra");
		String strControle = XMLUtils.getAttributeAsString(param, "controle");
		BigDecimal qtdConf = XMLUtils.getAttributeAsBigDecimalOrZero(param, "qtdConf");
		boolean substituirProduto = XMLUtils.getAttributeAsBoolean(param, "substituirProduto");
		BigDecimal nroVolume = XMLUtils.getAttributeAsBigDecimal(param, "volume");
		BigDecimal pesoLiquido = XMLUtils.getAttributeAsBigDecimal(param, "pesoLiquido");
		BigDecimal pesoBruto = XMLUtils.getAttributeAsBigDecimal(param, "pesoBruto");
		Element series = XMLUtils.getChild(param, "series");
		Element ids = XMLUtils.getChild(param, "ids");

		// The current volume number is published in the session before any entity is saved.
		JapeSession.putProperty("br.com.meldaria.volume.conferencia.atual", nroVolume);

		String parameterValue = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("com.formatacao.codbarra"));

		boolean gravarCodigoBarraComposto = false;
		boolean usaCodBarraComposto = StringUtils.getEmptyAsNull(MGECoreParameter.getParameterAsString("mgecom.nome.procedure.para.tratar.codigo.barras.composto")) != null;
		ConferenciaHelper.InfoProdutoConferencia inf = null;
		ConferenciaHelper conferenHelper = new ConferenciaHelper(nuNota);
		DynamicVO configConferenciaVO = conferenHelper.getConfiguracaoConferencia();
		String strCodBarId = null;
		// Splits 'code, separator, sequence'. Example: separator '#' and scan '7891#0005' give
		// code '7891' and sequence '0005'; '7891#' gives code '7891' and no sequence.
		if (configConferenciaVO.asBoolean("USASEQCODBAR") && !StringUtils.isEmpty(configConferenciaVO.asString("SEPSEQCODBAR"))) {
			String separator = configConferenciaVO.asString("SEPSEQCODBAR");
			int index = strCodBarra.indexOf(separator);
			if (index > -1) {
				if (!StringUtils.isEmpty(strCodBarra.substring(index + separator.length()))) {
					strCodBarId = strCodBarra.substring(index + separator.length());
				}
				strCodBarra = strCodBarra.substring(0, index);
			}
		}

		boolean processouCodigoBarrasComposto = false;
		// Composite barcodes apply when a procedure name is configured; if the procedure returns
		// nothing, the normal lookup below runs. Recording composite codes further down needs an
		// additional parameter.
		if (usaCodBarraComposto) {
			gravarCodigoBarraComposto = MGECoreParameter.getParameterAsBoolean("com.permite.composicao.conferencia.codigo.barra.entrada");
			CodigoBarraComposto bar = getCodigoBarraComposto(strCodBarra);
			if (bar != null) {
				processouCodigoBarrasComposto = true;
				inf = conferenHelper.getInfoProduto(bar.codigoBarra, bar.controle);
			}
		}

		if (!processouCodigoBarrasComposto) {
			if (parameterValue != null) {
				boolean formatacaoCodbarraIniciandoCom2 = MGECoreParameter.getParameterAsBoolean("com.formatacao.codbarra.iniciando.com2");

				// For codes starting with 2, when the barcode-lookup parameter is on, the code is
				// first tried as a normal barcode and errors are ignored. If that finds nothing,
				// the code is parsed; a malformed code falls back to the normal lookup.
				if (formatacaoCodbarraIniciandoCom2 && ('2' == strCodBarra.charAt(0))) {
					boolean usaCodBarraConferencia = MGECoreParameter.getParameterAsBoolean("com.conferencia.codigo.barra2");

					if (usaCodBarraConferencia) {
						try {
							inf = conferenHelper.getInfoProduto(strCodBarra, strControle);
						} catch (Exception ignored) {
						}
					}

					if (inf == null) {
						BigDecimal codProd = null;
						try {
							LancadorItensCodigoBarrasHelper.ProcessadorCodigoBarra processador = new LancadorItensCodigoBarrasHelper.ProcessadorCodigoBarra(dwfEntityFacade);

							Map<String, Object> result = processador.parseCodigoBarras(strCodBarra, TimeUtils.buildTimestamp(strControle));

							codProd = (BigDecimal) result.get("CODPROD");

							DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codProd);
							String tipoContagem = getTipoContagem(configConferenciaVO, produtoVO);
							// Under cumulative counting (C), the quantity encoded in the barcode
							// replaces qtdConf.
							if ("C".equals(tipoContagem)) {
								qtdConf = (BigDecimal) result.get("QTD");
							}

							if ("S".equals(produtoVO.asString("USACODBARRASQTD")) && !"C".equals(tipoContagem)) {
								throw SKError.registry(TSLevel.ERROR, "COM_E00023", new Exception("Produto configurado para usar 'Código de barras com quantidade', a configuração da conferência deve ter o Tipo de Contagem Cumulativa."));
							}

							String controle = (strControle == null ? " " : strControle);
							inf = conferenHelper.getInfosProduto(codProd, qtdConf, controle);
						} catch (LancadorItensCodigoBarrasHelper.MalformedBarcode e) {
							inf = conferenHelper.getInfoProduto(strCodBarra, strControle);

						} catch (Exception ex) {
							throw ex;
						}
					}
				} else {
					inf = conferenHelper.getInfoProduto(strCodBarra, strControle);
				}
			} else {
				inf = conferenHelper.getInfoProduto(strCodBarra, strControle);
			}
		}

		if (inf.codProd == null) {
			throw SKError.registry(TSLevel.ERROR, "COM_E00025", new Exception("Não foi encontrado produto com o código de barras: " + strCodBarra));
		}

		DynamicVO produtoVO = null;
		try {
			produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { inf.codProd });
		} catch (FinderException fe) {
			throw SKError.registry(TSLevel.ERROR, "COM_E00026", new Exception(String.format("Não foi encontrado produto cadastrado com o código: %s e Cód. barras: %s.", inf.codProd, strCodBarra)));
		}

		// Packaging-unit choice. When no packaging unit came with the scan, no positive net weight
		// was given and the client listens, a product with packaging units makes the client choose
		// one, and the call is cancelled.
		if (inf.codUma == null && BigDecimalUtil.getValueOrZero(pesoLiquido).compareTo(BigDecimal.ZERO) <= 0 && ServiceContext.getCurrent().clientEventIsRegistered("client.event.produtos.escolha.unidade.mov.armazenamento")) {
			Collection<Map<String, String>> pumas = getUnidadesMovimetacaoArmazenagem(inf.codProd);
			if (!pumas.isEmpty()) {
				ServiceContext.getCurrent().addClientEvent("client.event.produtos.escolha.unidade.mov.armazenamento", buildUnidadesMovimetacaoArmazenagemXML(pumas, BigDecimal.ZERO, produtoVO.asBigDecimalOrZero("DECQTD")));
				throw SKError.registry(TSLevel.ERROR, "COM_E00024", new ServiceCanceledException());
			}

			// With no packaging units but a net weight and a scale-reading configuration, the
			// event is still sent, with an empty list, and the scan goes on.
			if(pesoLiquido != null && !"N".equals(configConferenciaVO.asString("OBTERQTDBALANCA"))) {
				ServiceContext.getCurrent().addClientEvent("client.event.produtos.escolha.unidade.mov.armazenamento", buildUnidadesMovimetacaoArmazenagemXML(pumas, BigDecimal.ZERO, produtoVO.asBigDecimalOrZero("DECQTD")));
			}
		}

		if ("S".equals(produtoVO.asString("EXCLUIRCONF"))) {
			throw SKError.registry(TSLevel.ERROR, "COM_E00027", new Exception(String.format("Produto %s não é utilizado no processo de conferência.", produtoVO.asBigDecimal("CODPROD"))));
		}

		if (inf.codVol == null) {
			inf.codVol = produtoVO.asString("CODVOL");
		}

		inf.referencia = produtoVO.asString("REFERENCIA");
		inf.refForn = produtoVO.asString("REFFORN");

		Boolean permiteIgnorarLote = MGECoreParameter.getParameterAsBoolean("conferencia.permite.ignorar.controle.lote");
		Boolean conferenciaIgnoraControlePorLote = configConferenciaVO.asBoolean("IGNORACONTROLELOTE");
		// Control is ignored only for lot-controlled products (L) when both the global parameter
		// and the configuration allow it. Item lookups then leave CONTROLE out.
		Boolean ignorarControle = "L".equals(produtoVO.asString("TIPCONTEST")) && permiteIgnorarLote && conferenciaIgnoraControlePorLote;
		Boolean explodirLote = configConferenciaVO.asBoolean("EXPLODIRLOTE");

		// Scale reading with a packaging unit: the reading is the gross weight and the unit's PESO
		// is the tare. Example: reading 12.5 with PESO 0.5 gives QTDCONF 12.0 and gross weight
		// 12.5. A reading not above the tare asks the client to choose again, if it listens.
		// Without a packaging unit, a positive net weight becomes the quantity.
		if (aferidoPelaBalanca(configConferenciaVO, inf.codVol)) {
			if (BigDecimalUtil.getValueOrZero(inf.codUma).compareTo(BigDecimal.ZERO) > 0) {
				DynamicVO unidadeMoVo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("UnidadeMovimentacaoArmazenagem", new Object[] { inf.codUma });
				BigDecimal pesoUnidade = unidadeMoVo.asBigDecimalOrZero("PESO");
				if (pesoUnidade.compareTo(BigDecimal.ZERO) > 0) {
					if (qtdConf.compareTo(pesoUnidade) > 0) {
						pesoBruto = qtdConf;
						qtdConf = pesoBruto.subtract(pesoUnidade, BigDecimalUtil.MATH_CTX);
					} else {
						if (ServiceContext.getCurrent().clientEventIsRegistered("client.event.produtos.escolha.unidade.mov.armazenamento")) {
							Element unidadesMovProduto = buildUnidadesMovimetacaoArmazenagemXML(getUnidadesMovimetacaoArmazenagem(inf.codProd), inf.codUma, produtoVO.asBigDecimalOrZero("DECQTD"));
							XMLUtils.addAttributeElement(unidadesMovProduto, "pesoMenorUnidade", true);
							XMLUtils.addAttributeElement(unidadesMovProduto, "pesoAferido", qtdConf.toString());
							ServiceContext.getCurrent().addClientEvent("client.event.produtos.escolha.unidade.mov.armazenamento", unidadesMovProduto);
							throw SKError.registry(TSLevel.ERROR, "COM_E00765", new ServiceCanceledException());
						}
					}
				}
			} else if (BigDecimalUtil.getValueOrZero(pesoLiquido).compareTo(BigDecimal.ZERO) > 0) {
				qtdConf = pesoLiquido;
			}
		}

		// Serial checking applies to products with TIPCONTEST E when CONFPORSERIE is on.
		boolean produtoUsaSerie = (configConferenciaVO.asBoolean("CONFPORSERIE") && "E".equals(produtoVO.asString("TIPCONTEST")));

		// The scan is saved only when no control is missing. That holds when the product needs
		// none (N or E, with serials either not needed or supplied), a control was resolved, the
		// control parameter is off, or the lot is ignored. Otherwise the else branch asks the
		// client for the control or the serials.
		if ((("N-E".indexOf(produtoVO.asString("TIPCONTEST")) != -1) && (!produtoUsaSerie || series != null)) || StringUtils.getEmptyAsNull(inf.controle) != null ||
				!MGECoreParameter.getParameterAsBoolean("com.utiliza.controle") || ignorarControle) {

			if (("C".equals(configConferenciaVO.asString("PRODUTOSFORAPED")) || "X".equals(configConferenciaVO.asString("PRODUTOSFORAPED")))) {
				conferenHelper.validarProdutosForaPedido(inf, ignorarControle, explodirLote);
			}

			if (explodirLote && conferenHelper.isConferenciaEntrada()) {
				throw SKError.registry(TSLevel.ERROR, "COM_E00028", new Exception("Não é possível utilizar a opção <b>'Detalhar lote pela conferência'</b> em Conferências de Entrada (Pedidos e Notas de Compra)."));
			}

			BigDecimal qtdIdentificadores = produtoVO.asBigDecimal("QTDIDENTIF");
			String opcaoTelaExigeIdent = XMLUtils.getAttributeAsString(param, "exigeIdentificadores");
			boolean telaIgnoraIdentificadores = ((opcaoTelaExigeIdent != null) && "N".equals(opcaoTelaExigeIdent));

			// The identifier prompt is raised only when the screen did not opt out, none were
			// sent, the configuration requires them, the product defines a count and a type, and
			// the client listens. The event carries the identifiers already used for this product
			// in the conference.
			if ((!telaIgnoraIdentificadores && (ids == null) && !"N".equals(configConferenciaVO.asString("EXIGEIDENTIFPROD")) && qtdIdentificadores != null
					&& StringUtils.getEmptyAsNull(produtoVO.asString("TIPOIDENTIF")) != null
					&& ServiceContext.getCurrent().clientEventIsRegistered("br.com.meldaria.mgecom.busca.identificador.produto"))) {

				Element prod = new Element("produto");
				prod.setAttribute("qtdIdentificador", String.valueOf(qtdIdentificadores));
				prod.setAttribute("tipoIdentificador", produtoVO.asString("TIPOIDENTIF"));
				prod.setAttribute("codProd", String.valueOf(produtoVO.asBigDecimal("CODPROD")));
				prod.setAttribute("exigIdentif", configConferenciaVO.asString("EXIGEIDENTIFPROD"));
				addIdentificadoresUsados(jdbc, prod, inf.codProd, numConferencia);
				XMLUtils.addAttributeElement(prod, "qtdConf", qtdConf);
				ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.busca.identificador.produto", prod);

				throw SKError.registry(TSLevel.ERROR, "COM_E00765", new ServiceCanceledException());
			}
			DynamicVO itemConferenciaVO = null;
			PersistentLocalEntity itemConferenciaEntity = null;
			boolean removerCopiasDetalhesConferencia = false;
			// Recount: a COPIA S row of the previous count with the same key is reused for the new
			// count. If no copy matches, every copy for the product and control is deleted now.
			if (conferenHelper.isRecontagem()) {
				FinderWrapper finder = null;
				if (ignorarControle) {
					finder = new FinderWrapper("DetalhesConferencia", "this.COPIA = 'S' AND this.NUCONF = ? AND this.CODBARRA = ? AND this.CODPROD = ? AND this.CODVOL = ?",
							new Object[] { numConferencia, strCodBarra, inf.codProd, inf.codVol });
				} else {
					finder = new FinderWrapper("DetalhesConferencia",
							"this.COPIA = 'S' AND this.NUCONF = ? AND this.CODBARRA = ? AND this.CODPROD = ? AND this.CONTROLE = ? AND this.CODVOL = ?",
							new Object[] { numConferencia, strCodBarra, inf.codProd, inf.controle, inf.codVol });
				}
				finder.setOrderBy("this.SEQCONF");
				Collection itensConferenciaCopia = dwfEntityFacade.findByDynamicFinder(finder);
				if (itensConferenciaCopia.size() != 0) {
					itemConferenciaEntity = (PersistentLocalEntity) itensConferenciaCopia.iterator().next();
					itemConferenciaVO = (DynamicVO) itemConferenciaEntity.getValueObject();
					if (FORMACAO_VOLUMES_DETALHADA.equals(configConferenciaVO.asString("FORMACAOVOLUMES"))) {
						if (ctx.clientEventIsRegistered("client.event.volumes.produto.recontado")) {
							Collection itensVolumes = null;
							if (ignorarControle) {
								itensVolumes = dwfEntityFacade.findByDynamicFinderAsVO(
										new FinderWrapper("ItemVolumeConferencia", "this.NUCONF = ? AND this.CODBARRA = ? AND this.CODPROD = ? AND this.CODVOL = ? ",
												new Object[] { numConferencia, strCodBarra, itemConferenciaVO.asBigDecimal("CODPROD"), itemConferenciaVO.asString("CODVOL") }));
							} else {
								itensVolumes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemVolumeConferencia",
										"this.NUCONF = ? AND this.CODBARRA = ? AND this.CODPROD = ? AND this.CONTROLE = ? AND this.CODVOL = ? ",
										new Object[] { numConferencia, strCodBarra, itemConferenciaVO.asBigDecimal("CODPROD"), itemConferenciaVO.asString("CONTROLE"), itemConferenciaVO.asString("CODVOL") }));
							}
							// Warns only when the product was spread over more than one volume.
							// The warning lists those volumes' ORDEM numbers in order.
							if (!itensVolumes.isEmpty() && itensVolumes.size() > 1) {
								StringBuffer sequencias = new StringBuffer();
								Iterator ite = itensVolumes.iterator();
								while (ite.hasNext()) {
									DynamicVO itemVolumeVO = (DynamicVO) ite.next();
									if (sequencias.length() > 0) {
										sequencias.append(",");
									}
									sequencias.append(itemVolumeVO.asBigDecimal("SEQVOL"));
								}
								FinderWrapper finderVolume = new FinderWrapper("VolumeConferencia", "this.NUCONF = ? AND this.SEQVOL IN (" + sequencias + ") ",
										new Object[] { numConferencia });
								finderVolume.setOrderBy("this.ORDEM");
								Collection volumes = dwfEntityFacade.findByDynamicFinderAsVO(finderVolume);
								StringBuffer numerosVolumes = new StringBuffer();
								Iterator ite1 = volumes.iterator();
								while (ite1.hasNext()) {
									DynamicVO volumeVO = (DynamicVO) ite1.next();
									if (numerosVolumes.length() > 0) {
										numerosVolumes.append(", ");
									}
									numerosVolumes.append(volumeVO.asBigDecimal("ORDEM"));
								}
								Element avisosElem = new Element("avisos");
								Element aviso = new Element("aviso");
								aviso.addContent(String.format(
										"A quantidade do produto %s - %s estava distribuída no(s) volume(s) %s.\nSerá necessário distribuir a quantidade deste produto novamente nos volumes.",
										itemConferenciaVO.asBigDecimal("CODPROD"), itemConferenciaVO.asString("Produto.DESCRPROD"), numerosVolumes));
								avisosElem.addContent(aviso);
								ctx.addClientEvent("client.event.volumes.produto.recontado", avisosElem);
							}
						}
						// Under detailed volumes, the copy row is deleted and inserted again
						// without COPIA and with the new quantity, and the other copies are
						// removed at once.
						itemConferenciaEntity.remove();
						itemConferenciaVO.setProperty("COPIA", null);
						itemConferenciaVO.setProperty("QTDCONF", qtdConf);
						itemConferenciaEntity = dwfEntityFacade.createEntity("DetalhesConferencia", (EntityVO) itemConferenciaVO);
						itemConferenciaVO = (DynamicVO) itemConferenciaEntity.getValueObject();
						removerCopiasDetalhesConferencia(numConferencia, inf.codProd, inf.controle, dwfEntityFacade);
					} else {
						itemConferenciaVO.setProperty("COPIA", null);
						itemConferenciaVO.setProperty("QTDCONF", qtdConf);
						// Otherwise the copy is updated in place when it is saved below. The other
						// copies are removed only after that save.
						removerCopiasDetalhesConferencia = true;
					}
				} else {
					removerCopiasDetalhesConferencia(numConferencia, inf.codProd, inf.controle, dwfEntityFacade);
				}
			}
			if (itemConferenciaVO == null) {
				Collection itensConferencia = null;
				if (ignorarControle) {
					itensConferencia = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("DetalhesConferencia",
							"this.NUCONF = ? AND this.CODBARRA = ? AND this.CODPROD = ? AND this.CODVOL = ?",
							new Object[] { numConferencia, strCodBarra, inf.codProd, inf.codVol }));
				} else {
					itensConferencia = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("DetalhesConferencia",
							"this.NUCONF = ? AND this.CODBARRA = ? AND this.CODPROD = ? AND this.CONTROLE = ? AND this.CODVOL = ?",
							new Object[] { numConferencia, strCodBarra, inf.codProd, inf.controle, inf.codVol }));
				}

				if (itensConferencia.size() != 0) {
					itemConferenciaEntity = (PersistentLocalEntity) itensConferencia.iterator().next();
					itemConferenciaVO = (DynamicVO) itemConferenciaEntity.getValueObject();
					// Counting type P: a second scan of an existing item replaces its quantity
					// only when substituirProduto is set, which also drops the item's serials.
					// Without it, the method returns with jaExisteProduto and saves nothing. Other
					// types add up: an existing 3 plus a scan of 2 gives 5.
					if ("P".equals(getTipoContagem(configConferenciaVO, produtoVO))) {
						if (!substituirProduto) {
							XMLUtils.setAttibuteValue(ctx.getBodyElement(), "jaExisteProduto", "true");
							return;
						}
						itemConferenciaVO.setProperty("QTDCONF", qtdConf);
						ControleSerieHelper.removeSerieConferencia(itemConferenciaVO.asBigDecimal("NUCONF"), itemConferenciaVO.asBigDecimal("SEQCONF"), null);
					} else {
						itemConferenciaVO.setProperty("QTDCONF", itemConferenciaVO.asBigDecimal("QTDCONF").add(qtdConf));
					}
				}
			}
			if (itemConferenciaVO == null) {
				// novo item de conferência

				itemConferenciaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("DetalhesConferencia");
				itemConferenciaVO.setProperty("NUCONF", numConferencia);
				itemConferenciaVO.setProperty("CODBARRA", strCodBarra);
				itemConferenciaVO.setProperty("CODPROD", inf.codProd);
				itemConferenciaVO.setProperty("CODVOL", inf.codVol);
				itemConferenciaVO.setProperty("CONTROLE", inf.controle);
				itemConferenciaVO.setProperty("QTDCONF", qtdConf);

			}

			// QTDCONFVOLPAD is the item's total QTDCONF converted to the product's standard unit.
			itemConferenciaVO.setProperty("QTDCONFVOLPAD", ConferenciaHelper.getVolumePadrao(inf.codProd, inf.controle, inf.codVol, itemConferenciaVO.asBigDecimal("QTDCONF")));
			// Rounds the standard quantity to the scale of the note item's QTDNEG for the same
			// product and unit. Example: QTDNEG 10.000 gives 3 places. When QTDNEG has scale 0,
			// the value's own scale is used instead.
			if (MGECoreParameter.getParameterAsBoolean("mgecom.utiliza.decimais.itens.conferencia")) {
				BigDecimal qtdNegNota = NativeSql.getBigDecimal("QTDNEG", "TGFITE", "NUNOTA = ? AND CODPROD = ? AND CODVOL = ?",
						new Object[] { nuNota, inf.codProd, inf.codVol });
				if (qtdNegNota != null) {
					BigDecimal qtdConfVolPad = itemConferenciaVO.asBigDecimalOrZero("QTDCONFVOLPAD");
					int decQtd = qtdNegNota.scale();

					if (decQtd == 0) {
						decQtd = qtdConfVolPad.scale();
					}
					itemConferenciaVO.setProperty("QTDCONFVOLPAD", BigDecimalUtil.getRounded(qtdConfVolPad, decQtd));
				}
			}

			// Volume items are written before the conference item is saved, using this scan's
			// amount rather than the item total.
			if (FORMACAO_VOLUMES_DETALHADA.equals(configConferenciaVO.asString("FORMACAOVOLUMES"))) {
				atualizaVolumes(ctx.getBodyElement(), itemConferenciaVO, nroVolume, qtdConf);
			}

			if (itemConferenciaEntity == null) {
				dwfEntityFacade.createEntity("DetalhesConferencia", (EntityVO) itemConferenciaVO);
			} else {
				// Updating an existing item sets a context property that skips the
				// volume-formation validation for this save.
				JapeSessionContext.putProperty("br.com.meldaria.ignorar.validacao.formacao.volumes", Boolean.TRUE);
				itemConferenciaEntity.setValueObject((EntityVO) itemConferenciaVO);
			}

			// Serials from the request's records/row elements are linked to this item's NUCONF and
			// SEQCONF.
			if (produtoUsaSerie && series != null) {
				final BigDecimal nuConf = itemConferenciaVO.asBigDecimal("NUCONF");
				final BigDecimal seqConf = itemConferenciaVO.asBigDecimal("SEQCONF");
				Element records = series.getChild("records");
				XMLUtils.iterateOnChildren("row", records, new XMLUtils.ChildIterator() {
					public void nextChild(Element elem) throws Exception {
						String serie = XMLUtils.getContentChildAsString(elem, "SERIE");
						ControleSerieHelper.ParamsSerieConferencia params = new ControleSerieHelper.ParamsSerieConferencia();
						params.setNuConf(nuConf);
						params.setSeqConf(seqConf);
						params.setSerie(serie);
						ControleSerieHelper.incluirSerieConferencia(params);
					}
				});
			}

			// Composite codes are recorded once per code. A code already in
			// ConferenciaCodBarComposto goes to the already-conferred procedure, which may refuse
			// it. A new code is stored with the note, the note item's SEQUENCIA and this
			// conference item.
			if (gravarCodigoBarraComposto && produtoVO.asBoolean("CODBARCOMP")) {
				DynamicVO barCompVO = null;
				try {
					barCompVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ConferenciaCodBarComposto", new Object[] { strCodBarra });
				} catch (FinderException ignored) {
				}
				if (barCompVO != null) {
					tratarCodigoBarraCompostoJaConferido(strCodBarra, nuNota);
				} else {
					barCompVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ConferenciaCodBarComposto");
					barCompVO.setProperty("CODBARCOMP", strCodBarra);
					barCompVO.setProperty("NUNOTA", nuNota);
					barCompVO.setProperty("SEQUENCIA", getSequencia(nuNota, inf.controle, inf.codProd));
					barCompVO.setProperty("NUCONF2", itemConferenciaVO.asBigDecimal("NUCONF"));
					barCompVO.setProperty("SEQCONF2", itemConferenciaVO.asBigDecimal("SEQCONF"));
					dwfEntityFacade.createEntity("ConferenciaCodBarComposto", (EntityVO) barCompVO);
				}
			}

			// A lot sequence may be checked only once per item. Finding the (NUCONF, SEQCONF,
			// identifier) row raises an error, and only the finder's not-found exception leads to
			// creating it.
			if (configConferenciaVO.asBoolean("USASEQCODBAR") && !StringUtils.isEmpty(strCodBarId)) {
				try {
					dwfEntityFacade.findEntityByPrimaryKey("SequenciaLote", new Object[] { itemConferenciaVO.asBigDecimal("NUCONF"), itemConferenciaVO.asBigDecimal("SEQCONF"), strCodBarId });
					throw SKError.registry(TSLevel.ERROR, "COM_E00029", new IllegalStateException("A sequencia \"" + strCodBarId + "\" já foi conferida para o lote \"" + inf.controle + "\"."));
				} catch (FinderException e) {
					DynamicVO seqLoteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("SequenciaLote");
					seqLoteVO.setProperty("NUCONF", itemConferenciaVO.asBigDecimal("NUCONF"));
					seqLoteVO.setProperty("SEQCONF", itemConferenciaVO.asBigDecimal("SEQCONF"));
					seqLoteVO.setProperty("IDENTIFICADOR", strCodBarId);
					seqLoteVO.setProperty("CODBARRA", strCodBarConferido);
					dwfEntityFacade.createEntity("SequenciaLote", (EntityVO) seqLoteVO);
				}
			}
			if (removerCopiasDetalhesConferencia) {
				removerCopiasDetalhesConferencia(numConferencia, itemConferenciaVO.asBigDecimal("CODPROD"), itemConferenciaVO.asString("CONTROLE"), dwfEntityFacade);
			}
			// Identifiers are grouped QTDIDENTIF at a time, starting at the next free group.
			// Example: highest group 0 and QTDIDENTIF 2 put four identifiers into groups 1, 1, 2
			// and 2.
			if (ids != null) {
				String nomeId = XMLUtils.getAttributeAsString(ids, "nomeId");
				int group = getMaxAgrupamento(numConferencia, itemConferenciaVO.asBigDecimal("SEQCONF"));
				int idCount = 0;
				for (Element id : (List<Element>) ids.getChildren("id")) {
					incluirIdProduto(dwfEntityFacade, numConferencia, itemConferenciaVO.asBigDecimal("SEQCONF"), nomeId,
							new BigDecimal(group + Math.floor(idCount++ / qtdIdentificadores.doubleValue())), XMLUtils.getContentAsString(id));
				}
			}

			// A weight record is stored and a weight label printed only for scale-read scans that
			// had a packaging unit or a net weight.
			if (aferidoPelaBalanca(configConferenciaVO, inf.codVol) &&
					(BigDecimalUtil.getValueOrZero(inf.codUma).compareTo(BigDecimal.ZERO) > 0 || BigDecimalUtil.getValueOrZero(pesoLiquido).compareTo(BigDecimal.ZERO) > 0)) {
				DynamicVO pesoConferenciaVo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("PesoConferencia");
				pesoConferenciaVo.setProperty("NUCONF", itemConferenciaVO.asBigDecimal("NUCONF"));
				pesoConferenciaVo.setProperty("SEQCONF", itemConferenciaVO.asBigDecimal("SEQCONF"));
				pesoConferenciaVo.setProperty("PESOLIQUIDO", pesoLiquido);
				pesoConferenciaVo.setProperty("PESOBRUTO", pesoBruto);
				dwfEntityFacade.createEntity("PesoConferencia", (EntityVO) pesoConferenciaVo);
				conferenHelper.imprimeEtiqueta(configConferenciaVO.asBigDecimal("NUETIQPESO"), pesoConferenciaVo.asBigDecimal("CODPCON"), pesoConferenciaVo.asBigDecimal("NUCONF"), pesoConferenciaVo.asBigDecimal("SEQCONF"));
			}

			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "codProd", inf.codProd.toString());
			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "descrProd", produtoVO.asString("DESCRPROD"));
			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "codVol", StringUtils.getNullAsEmpty(inf.codVol));
			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "controle", StringUtils.getNullAsEmpty(inf.controle));
			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "seqConf", itemConferenciaVO.asBigDecimal("SEQCONF"));
			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "referencia", inf.referencia);
			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "refForn", inf.refForn);

		} else {
			// Control missing: the response tells the client what to ask for, naming the product
			// when serials are required, and nothing is saved.
			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "exigeControle", "true");
			if (produtoUsaSerie) {
				XMLUtils.setAttibuteValue(ctx.getBodyElement(), "conferenciaSerie", "true");
				XMLUtils.setAttibuteValue(ctx.getBodyElement(), "codProd", produtoVO.asBigDecimal("CODPROD"));
				XMLUtils.setAttibuteValue(ctx.getBodyElement(), "descrProd", produtoVO.asString("DESCRPROD"));
			}
			Element tipContest = new Element("TIPCONTEST");
			tipContest.setText(produtoVO.asString("TIPCONTEST"));
			ctx.getBodyElement().addContent(tipContest);
			Element listaContest = new Element("LISCONTEST");
			listaContest.setText(produtoVO.asString("LISCONTEST"));
			ctx.getBodyElement().addContent(listaContest);
			Element tituloContest = new Element("TITCONTEST");
			tituloContest.setText(produtoVO.asString("TITCONTEST"));
			ctx.getBodyElement().addContent(tituloContest);
		}
	}

    /**
     * Finds the SEQUENCIA of the note item for a product and control. nullValue maps a null
     * CONTROLE to a space, so passing ' ' matches items without control. Returns 1 when no item
     * matches, and 0 when the matching item has a null SEQUENCIA.
     */
    private BigDecimal getSequencia(BigDecimal nuNota, String controle, BigDecimal codProd) throws Exception {
        JdbcWrapper jdbc = null;
        BigDecimal result = BigDecimal.ONE;
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql("SELECT SEQUENCIA FROM ");
            sql.appendSql("\t\t  TGFITE ");
            sql.appendSql(" WHERE NUNOTA = :NUNOTA ");
            sql.appendSql("   AND CODPROD = :CODPROD ");
            sql.appendSql("   AND nullValue(CONTROLE, ' ') = :CONTROLE");
            sql.setNamedParameter("NUNOTA", nuNota);
            sql.setNamedParameter("CODPROD", codProd);
            sql.setNamedParameter("CONTROLE", controle);
            ResultSet rs = sql.executeQuery();
            if (rs.next()) {
                result = BigDecimalUtil.getValueOrZero(rs.getBigDecimal(1));
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
        return result;
    }

    /**
     * Adds an identificadores element listing every identifier already saved for this product
     * across the conference's items. Nothing is added when there are none.
     */
    private void addIdentificadoresUsados(JdbcWrapper jdbc, Element root, BigDecimal codProd, BigDecimal numConferencia)
            throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        try {
            sql.appendSql(" SELECT TGFIDPC.IDENTIFICADOR FROM ");
            sql.appendSql("     TGFCOI2 ");
            sql.appendSql("     INNER JOIN TGFIDPC ON TGFIDPC.NUCONF = TGFCOI2.NUCONF AND TGFIDPC.SEQCONF = TGFCOI2.SEQCONF ");
            sql.appendSql(" WHERE ");
            sql.appendSql("     TGFCOI2.NUCONF = :NUCONF ");
            sql.appendSql("     AND TGFCOI2.CODPROD = :CODPROD ");
            sql.setNamedParameter("CODPROD", codProd);
            sql.setNamedParameter("NUCONF", numConferencia);

            Element identElem = new Element("identificadores");
            ResultSet rs = sql.executeQuery();
            boolean hasID = false;
            while (rs.next()) {
                XMLUtils.addContentElement(identElem, "identificador", rs.getString("IDENTIFICADOR"));
                hasID = true;
            }

            if (hasID) {
                root.addContent(identElem);
            }
        } finally {
            NativeSql.releaseResources(sql);
        }
    }

    /**
     * Resolves a scanned code to a product without saving anything, in the same lookup order as
     * salvarItemConferidoInterno. It returns the product's description, counting type, decimals
     * and scale setting. Here composite barcodes need both parameters, and codes starting with 2
     * are resolved with quantity zero.
     */
    public void getProduto(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nuNota");
            String strCodBarra = XMLUtils.getRequiredAttributeAsString(param, "codBarra");
            String strControle = XMLUtils.getAttributeAsString(param, "controle");
            boolean buscaOutrasInfo = "S".equals(XMLUtils.getAttributeAsString(param, "buscaOutrasInfo"));

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            String parameterValue = StringUtils
                    .getEmptyAsNull((String) MGECoreParameter.getParameter("com.formatacao.codbarra"));
            boolean parametrosCodigoBarraComposto = MGECoreParameter
                    .getParameterAsBoolean("com.permite.composicao.conferencia.codigo.barra.entrada");
            boolean usaCodBarraComposto = StringUtils.getEmptyAsNull(MGECoreParameter
                    .getParameterAsString("mgecom.nome.procedure.para.tratar.codigo.barras.composto")) != null;
            ConferenciaHelper.InfoProdutoConferencia inf = null;

            ConferenciaHelper conferenHelper = new ConferenciaHelper(nuNota);
            DynamicVO configConferenciaVO = conferenHelper.getConfiguracaoConferencia();

            // formatação para o caso digitado código junto com o sequencial
            if (configConferenciaVO.asBoolean("USASEQCODBAR")
                    && !StringUtils.isEmpty(configConferenciaVO.asString("SEPSEQCODBAR"))) {
                String separator = configConferenciaVO.asString("SEPSEQCODBAR");
                int index = strCodBarra.indexOf(separator);

                if (index > -1) {
                    // Only the code before the separator is kept; the sequence plays no part in a
                    // lookup.
                    strCodBarra = strCodBarra.substring(0, index);
                }
            }

            boolean processouCodigoBarrasComposto = false;
            if (parametrosCodigoBarraComposto && usaCodBarraComposto) {
                CodigoBarraComposto bar = getCodigoBarraComposto(strCodBarra);
                if (bar != null) {
                    processouCodigoBarrasComposto = true;
                    inf = conferenHelper.getInfoProduto(bar.codigoBarra, bar.controle);
                }
            }
            if (!processouCodigoBarrasComposto) {
                // Trata o código de barras autogerado das grades começando com 2.
                if (parameterValue != null) {
                    boolean formatacaoCodbarraIniciandoCom2 = MGECoreParameter
                            .getParameterAsBoolean("com.formatacao.codbarra.iniciando.com2");
                    if (formatacaoCodbarraIniciandoCom2 && '2' == strCodBarra.charAt(0)) {
                        boolean usaCodBarraConferencia = MGECoreParameter
                                .getParameterAsBoolean("com.conferencia.codigo.barra2");
                        if (usaCodBarraConferencia) {
                            try {
                                inf = conferenHelper.getInfoProduto(strCodBarra, strControle);
                            } catch (Exception ignored) {
                                // se houver algum problema vamos alterar o código de barras para realizar a
                                // busca
                            }
                        }

                        /*
                         * É possível que o código de barras do produto realmente comece com 2, e neste
                         * caso precisariamos tratar o código de barras para não dá erro.
                         */
                        if (inf == null) {
                            BigDecimal codProd = null;

                            try {
                                LancadorItensCodigoBarrasHelper.ProcessadorCodigoBarra processador = new LancadorItensCodigoBarrasHelper.ProcessadorCodigoBarra(dwfEntityFacade);
                                Map<String, Object> result = processador.parseCodigoBarras(strCodBarra,
                                        TimeUtils.buildTimestamp(strControle));

                                codProd = (BigDecimal) result.get("CODPROD");
                                String controle = strControle == null ? " " : strControle;

                                inf = conferenHelper.getInfosProduto(codProd, BigDecimal.ZERO, controle);
                            } catch (LancadorItensCodigoBarrasHelper.MalformedBarcode e) {
                                inf = conferenHelper.getInfoProduto(strCodBarra, strControle);
                            } catch (Exception ex) {
                                throw ex;
                            }

                        }
                    } else {
                        inf = conferenHelper.getInfoProduto(strCodBarra, strControle);
                    }
                } else {
                    inf = conferenHelper.getInfoProduto(strCodBarra, strControle);
                }
            }

            if (inf.codProd == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00030", new Exception(
                        "Não foi encontrado produto com o código de barras: " + strCodBarra));
            }

            DynamicVO produtoVO = null;
            try {
                produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
                        new Object[] { inf.codProd });
            } catch (FinderException fe) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00031", new Exception(String.format(
                        "Não foi encontrado produto cadastrado com o código: %s e Cód. barras: %s.", inf.codProd, strCodBarra)));
            }

            String codVol = inf.codVol;
            if (codVol == null) {
                codVol = produtoVO.asString("CODVOL");
            }

            // Control details are sent only when the caller asks with buscaOutrasInfo S and the
            // control parameter is on.
            if (buscaOutrasInfo && MGECoreParameter.getParameterAsBoolean("com.utiliza.controle")) {
                XMLUtils.setAttibuteValue(ctx.getBodyElement(), "exigeControle", "true");
                XMLUtils.setAttibuteValue(ctx.getBodyElement(), "tipContest", produtoVO.asString("TIPCONTEST"));
                XMLUtils.setAttibuteValue(ctx.getBodyElement(), "listContest", produtoVO.asString("LISCONTEST"));
                XMLUtils.setAttibuteValue(ctx.getBodyElement(), "titContest", produtoVO.asString("TITCONTEST"));
                XMLUtils.setAttibuteValue(ctx.getBodyElement(), "referencia", produtoVO.asString("REFERENCIA"));
            }

            XMLUtils.setAttibuteValue(ctx.getBodyElement(), "codProd", inf.codProd.toString());
            XMLUtils.setAttibuteValue(ctx.getBodyElement(), "descrProd", produtoVO.asString("DESCRPROD"));
            // tipoContagem is the product's own value here, D included. It is not resolved against
            // the configuration the way getTipoContagem does.
            XMLUtils.setAttibuteValue(ctx.getBodyElement(), "tipoContagem", produtoVO.asString("TIPOCONTAGEM"));
            XMLUtils.setAttibuteValue(ctx.getBodyElement(), "aferidoPelaBalanca",
                    this.aferidoPelaBalanca(configConferenciaVO, codVol));
            XMLUtils.setAttibuteValue(ctx.getBodyElement(), "ignoraLote",
                    configConferenciaVO.asBoolean("IGNORACONTROLELOTE"));
            XMLUtils.setAttibuteValue(ctx.getBodyElement(), "decVlr", produtoVO.asInt("DECVLR"));
            XMLUtils.setAttibuteValue(ctx.getBodyElement(), "decQtd", produtoVO.asInt("DECQTD"));

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Deletes every copy row (COPIA S) of a product and control in the conference, across all
     * barcodes and units. The control is trimmed through ComercialUtils before the comparison.
     */
    private void removerCopiasDetalhesConferencia(BigDecimal numConferencia, BigDecimal codProd, String controle,
            EntityFacade dwfEntityFacade) throws Exception {
        dwfEntityFacade.removeByCriteria(new FinderWrapper("DetalhesConferencia",
                "this.COPIA = 'S' AND this.NUCONF = ? AND this.CODPROD = ? AND this.CONTROLE = ?",
                new Object[] { numConferencia, codProd, ComercialUtils.trimControleEstoque(controle) }));
    }

    /**
     * Adds a scanned quantity to the conference item's row in a volume and reports the volume used
     * in volumeAtual. No number, or a number with no volume, creates a new volume numbered after
     * the highest ORDEM. Example: volumes 1 to 3 and a request for 7 create volume 4, and
     * volumeAtual reports 4.
     */
    private void atualizaVolumes(Element bodyElement, DynamicVO itemConferenciaVO, BigDecimal nroVolume, BigDecimal qtdConf)
            throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO volumeVO = null;
        BigDecimal nroConferencia = itemConferenciaVO.asBigDecimal("NUCONF");
        // Sem volume informado, cria um novo volume com a próxima ordem
        if (nroVolume == null) {
            nroVolume = this.getProximaOrdem(nroConferencia);
            volumeVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("VolumeConferencia");
            volumeVO.setProperty("NUCONF", nroConferencia);
            volumeVO.setProperty("ORDEM", nroVolume);
            PersistentLocalEntity persistentVolume = dwfEntityFacade.createEntity("VolumeConferencia",
                    (EntityVO) volumeVO);
            volumeVO = (DynamicVO) persistentVolume.getValueObject();
        } else {
            Collection volumes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("VolumeConferencia",
                    "this.NUCONF = ? AND this.ORDEM = ? ", new Object[] { nroConferencia, nroVolume }));
            if (volumes.isEmpty()) {
                nroVolume = this.getProximaOrdem(nroConferencia);
                volumeVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("VolumeConferencia");
                volumeVO.setProperty("NUCONF", nroConferencia);
                volumeVO.setProperty("ORDEM", nroVolume);
                PersistentLocalEntity persistentVolume = dwfEntityFacade.createEntity("VolumeConferencia",
                        (EntityVO) volumeVO);
                volumeVO = (DynamicVO) persistentVolume.getValueObject();
            } else {
                volumeVO = (DynamicVO) volumes.iterator().next();
            }
        }

        Collection itensVolume = dwfEntityFacade
                .findByDynamicFinder(new FinderWrapper("ItemVolumeConferencia",
                        "this.NUCONF = ? AND this.SEQVOL = ? AND this.CODBARRA = ? AND this.CODPROD = ? AND this.CONTROLE = ? AND this.CODVOL = ? ",
                        new Object[] { nroConferencia, volumeVO.asBigDecimal("SEQVOL"),
                                itemConferenciaVO.asString("CODBARRA"), itemConferenciaVO.asBigDecimal("CODPROD"),
                                itemConferenciaVO.asString("CONTROLE"), itemConferenciaVO.asString("CODVOL") }));

        this.incluirAtualizarItemVolume(itensVolume, volumeVO, itemConferenciaVO.asString("CODBARRA"),
                itemConferenciaVO.asBigDecimal("CODPROD"), itemConferenciaVO.asString("CODVOL"),
                itemConferenciaVO.asString("CONTROLE"), qtdConf);

        bodyElement.setAttribute("volumeAtual", nroVolume.toString());
    }

    /**
     * Creates the volume item with IMPRIMEAUTO S, or adds qtdConf to the first matching row.
     * QTDVOLPAD is recomputed from the resulting QTD, with a null QTD counted as zero.
     */
    private void incluirAtualizarItemVolume(Collection itensVolume, DynamicVO volumeVO, String strCodBarras,
            BigDecimal codProd, String codVol, String controle, BigDecimal qtdConf) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        // O item do volume ainda não existe
        if (itensVolume.isEmpty()) {
            DynamicVO itemVolumeVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemVolumeConferencia");
            itemVolumeVO.setProperty("NUCONF", volumeVO.asBigDecimal("NUCONF"));
            itemVolumeVO.setProperty("SEQVOL", volumeVO.asBigDecimal("SEQVOL"));
            itemVolumeVO.setProperty("CODBARRA", strCodBarras);
            itemVolumeVO.setProperty("CODPROD", codProd);
            itemVolumeVO.setProperty("CODVOL", codVol);
            itemVolumeVO.setProperty("CONTROLE", controle);
            itemVolumeVO.setProperty("IMPRIMEAUTO", "S");
            itemVolumeVO.setProperty("QTD", qtdConf);
            itemVolumeVO.setProperty("QTDVOLPAD", ConferenciaHelper.getVolumePadrao(codProd, controle, codVol, qtdConf));
            dwfEntityFacade.createEntity("ItemVolumeConferencia", (EntityVO) itemVolumeVO);
        } else { // Tem que atualizar a quantidade
            PersistentLocalEntity persistentItemVolume = (PersistentLocalEntity) itensVolume.iterator().next();
            DynamicVO itemVolumeVO = (DynamicVO) persistentItemVolume.getValueObject();
            itemVolumeVO.setProperty("QTD", itemVolumeVO.asBigDecimalOrZero("QTD").add(qtdConf));
            itemVolumeVO.setProperty("QTDVOLPAD",
                    ConferenciaHelper.getVolumePadrao(codProd, controle, codVol, itemVolumeVO.asBigDecimalOrZero("QTD")));
            persistentItemVolume.setValueObject((EntityVO) itemVolumeVO);
        }
    }

    /**
     * Next volume number: MAX(ORDEM) + 1 on TGFVCF for the conference. A conference with no
     * volumes gets 1, because a null maximum counts as zero.
     */
    private BigDecimal getProximaOrdem(BigDecimal nuConf) throws Exception {
        JdbcWrapper jdbc = null;
        BigDecimal result = BigDecimal.ONE;
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql("SELECT MAX(ORDEM) FROM TGFVCF WHERE NUCONF = ?");
            sql.addParameter(nuConf);
            ResultSet rs = sql.executeQuery();
            if (rs.next()) {
                result = BigDecimalUtil.getValueOrZero(rs.getBigDecimal(1)).add(BigDecimal.ONE);
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
        return result;
    }

    /**
     * Builds the packaging-unit list sent with client events, plus a decimais element holding the
     * product's DECQTD. The selected unit is matched by comparing CODUMA strings, so 5 and 5.0
     * would not match.
     */
    private static Element buildUnidadesMovimetacaoArmazenagemXML(Collection<Map<String, String>> pumas,
            BigDecimal codUMASelecionada, BigDecimal decimaisProd) throws Exception {
        Element unidadesMovimentacao = new Element("unidadesMovimentacao");
        for (Map<String, String> puma : pumas) {
            Element unidade = new Element("unidade");
            XMLUtils.addAttributeElement(unidade, "CODUMA", puma.get("CODUMA"));
            XMLUtils.addAttributeElement(unidade, "DESCRUMA", puma.get("DESCRUMA"));
            XMLUtils.addAttributeElement(unidade, "PESO", puma.get("PESO"));
            XMLUtils.addAttributeElement(unidade, "CODVOL", puma.get("CODVOL"));
            XMLUtils.addAttributeElement(unidade, "PADRAO", puma.get("PADRAO"));
            if (puma.get("CODUMA").equals(codUMASelecionada.toString())) {
                XMLUtils.addAttributeElement(unidade, "selecionada", "true");
            }
            unidadesMovimentacao.addContent(unidade);
        }

        Element decimaisQtd = new Element("decimais");
        XMLUtils.addAttributeElement(decimaisQtd, "DECQTD", decimaisProd);

        unidadesMovimentacao.addContent(decimaisQtd);
        return unidadesMovimentacao;
    }

    /**
     * Reads the product's packaging units with weight, unit code and default flag. Null text
     * columns become empty strings.
     */
    private static Collection<Map<String, String>> getUnidadesMovimetacaoArmazenagem(BigDecimal codProd)
            throws Exception {
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            sql = new NativeSql(jdbc);
            sql.appendSql(" SELECT UMA.CODUMA ");
            sql.appendSql("      , UMA.DESCRUMA ");
            sql.appendSql("      , UMA.PESO ");
            sql.appendSql("      , PUMA.CODVOL ");
            sql.appendSql("      , PUMA.PADRAO ");
            sql.appendSql(" FROM TGFUMA UMA ");
            sql.appendSql("    , TGFPUMA PUMA");
            sql.appendSql(" WHERE UMA.CODUMA = PUMA.CODUMA");
            sql.appendSql(" AND\t  PUMA.CODPROD = :CODPROD");
            sql.setNamedParameter("CODPROD", codProd);
            ResultSet rs = sql.executeQuery();
            Collection<Map<String, String>> pumas = new ArrayList<>();
            while (rs.next()) {
                Map<String, String> puma = new HashMap<>();
                puma.put("CODUMA", rs.getBigDecimal("CODUMA").toString());
                puma.put("DESCRUMA", StringUtils.getNullAsEmpty(rs.getString("DESCRUMA")));
                puma.put("PESO", rs.getBigDecimal("PESO").toString());
                puma.put("CODVOL", StringUtils.getNullAsEmpty(rs.getString("CODVOL")));
                puma.put("PADRAO", StringUtils.getNullAsEmpty(rs.getString("PADRAO")));
                pumas.add(puma);
            }
            rs.close();
            return pumas;
        } finally {
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Obtem o próximo número de agrupamento (maior agrupamento + 1) dos identificadores da conferência
     */
    private Integer getMaxAgrupamento(BigDecimal nuConf, BigDecimal seqConf) throws Exception {
        // ResultSet.getInt returns 0 for a NULL maximum, so an item with no identifiers yet gets
        // 1.
        JdbcWrapper jdbc = null;
        Integer result = 1;
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql("SELECT MAX(AGRUPAMENTO) FROM TGFIDPC WHERE NUCONF = ? AND SEQCONF = ?");
            sql.addParameter(nuConf);
            sql.addParameter(seqConf);
            ResultSet rs = sql.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1) + 1;
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
        return result;
    }

    /**
     * Excluir conferencia
     */
    public void excluirConferencia(ServiceContext ctx) throws MGEModelException {
        // Deletes the conference of each listed note, refusing notes whose WMS separation is
        // concluded (SITUACAO 6) or whose task is F. Any error in that check, the refusal
        // included, is rethrown under a second error code, and the whole request takes the
        // rolling-back path. Notes without conference configuration are skipped. The count
        // includes only deletions the helper reports.
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");
            List notas = param.getChildren("nota");
            int qtdConferenciasExcluidas = 0;
            Iterator ite = notas.iterator();
            while (ite.hasNext()) {
                Element nota = (Element) ite.next();
                BigDecimal nuNota = XMLUtils.getContentAsBigDecimal(nota);

                JdbcWrapper jdbc = null;
                NativeSql sql = null;
                ResultSet rset = null;
                try {
                    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                    jdbc = dwfEntityFacade.getJdbcWrapper();
                    jdbc.openSession();
                    sql = new NativeSql(jdbc);

                    sql.appendSql(" SELECT SEP.SITUACAO as SEPSITUAC, TAR.SITUACAO as TARSITUAC ");
                    sql.appendSql(" FROM TGWSEP SEP ");
                    sql.appendSql(" INNER JOIN TGWSXN SXN ON SEP.NUSEPARACAO = SXN.NUSEPARACAO ");
                    sql.appendSql(" INNER JOIN TGWTAR TAR ON SEP.NUTAREFA = TAR.NUTAREFA ");
                    sql.appendSql(" WHERE SXN.NUNOTA = :NUNOTA ");

                    sql.setNamedParameter("NUNOTA", nuNota);

                    rset = sql.executeQuery();

                    if (rset.next()) {
                        int sepSituac = rset.getInt("SEPSITUAC");
                        String tarSituac = rset.getString("TARSITUAC");

                        if (sepSituac == 6 || "F".equals(tarSituac)) {
                            //Conferência concluida - 6 //CONCLUIDA
                            throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00806", new Exception("Não é possível excluir a conferência após expedição concluída"));
                        }
                    }
                } catch (Exception e) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00805", new Exception(e));
                } finally {
                    JdbcUtils.closeResultSet(rset);
                    NativeSql.releaseResources(sql);
                    JdbcWrapper.closeSession(jdbc);
                }

                ConferenciaHelper confHelper = new ConferenciaHelper(nuNota);
                if (confHelper.getConfiguracaoConferencia() != null) {
                    if (confHelper.excluirConferencia()) {
                        qtdConferenciasExcluidas++;
                    }
                }
            }
            XMLUtils.addAttributeElement(ctx.getBodyElement(), "qtdConferenciasExcluidas", String.valueOf(qtdConferenciasExcluidas));
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, context);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Salva volume (Simplificado)
     */
    public void salvarVolumeSimplificado(ServiceContext ctx) throws MGEModelException {
        // Simple volume mode: writes the volume count to both the note's and the conference's
        // QTDVOL. A missing volume attribute writes null to both.
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal numConf = XMLUtils.getRequiredAttributeAsBigDecimal(param, "numConf");
            BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nuNota");
            BigDecimal qtdVol = XMLUtils.getAttributeAsBigDecimal(param, "volume");

            PersistentLocalEntity notaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] {nuNota});
            DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

            notaVO.setProperty("QTDVOL", qtdVol);
            JapeSession.putProperty("CabecalhoNota.ignorar.atualizacao.codusu.dhalter", Boolean.TRUE);
            notaEntity.setValueObject((EntityVO) notaVO);

            PersistentLocalEntity conferenciaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoConferencia", new Object[] {numConf});
            DynamicVO conferenciaVO = (DynamicVO) conferenciaEntity.getValueObject();

            conferenciaVO.setProperty("QTDVOL", qtdVol);
            conferenciaEntity.setValueObject((EntityVO) conferenciaVO);
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, context);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Busca o(s) identificadores de um conferência
     */
    public void buscaIdentificador(ServiceContext ctx) throws MGEModelException {
        // Groups the item's identifiers by AGRUPAMENTO, one grupo element per value in ascending
        // order. It also adds the configuration's EXIGEIDENTIFPROD and whether the product has a
        // TIPOIDENTIF.
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "conf");
            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql("SELECT AGRUPAMENTO, IDENTIFICADOR ");
            sql.appendSql(" FROM TGFIDPC");
            sql.appendSql(" WHERE NUCONF = ?");
            sql.appendSql(" AND SEQCONF = ?");
            sql.appendSql(" ORDER BY AGRUPAMENTO");
            sql.addParameter(XMLUtils.getRequiredAttributeAsBigDecimal(param, "nuConf"));
            sql.addParameter(XMLUtils.getRequiredAttributeAsBigDecimal(param, "seqConf"));
            Element identElem = new Element("identificadores");
            // The map only locates the grupo element for an AGRUPAMENTO. Document order comes from
            // the ORDER BY.
            Map<Integer, Element> identificadores = new LinkedHashMap<>();
            ResultSet rs = sql.executeQuery();
            Element grupo;
            int agrupamento;
            while (rs.next()) {
                agrupamento = rs.getInt("AGRUPAMENTO");
                grupo = identificadores.get(agrupamento);
                if (grupo == null) {
                    grupo = new Element("grupo");
                    identElem.addContent(grupo);
                    identificadores.put(agrupamento, grupo);
                }
                XMLUtils.addContentElement(grupo, "identificador", rs.getString("IDENTIFICADOR"));
            }
            DynamicVO confCabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoConferencia", new Object[] {XMLUtils.getRequiredAttributeAsBigDecimal(param, "nuConf")});
            BigDecimal nuNota = confCabVO.asBigDecimal("NUNOTAORIG");
            ConferenciaHelper helper = new ConferenciaHelper(nuNota);
            DynamicVO configConfVO = helper.getConfiguracaoConferencia();
            XMLUtils.addAttributeElement(identElem, "umObrigatorio", configConfVO.asString("EXIGEIDENTIFPROD"));

            boolean usaIdentificador = NativeSql.getColumnValue("TIPOIDENTIF", "TGFPRO P,TGFCOI2 C", "C.NUCONF = ? AND C.SEQCONF = ? AND P.CODPROD = C.CODPROD", new Object[] {XMLUtils.getRequiredAttributeAsBigDecimal(param, "nuConf"), XMLUtils.getRequiredAttributeAsBigDecimal(param, "seqConf")}, jdbc) != null;
            XMLUtils.addAttributeElement(identElem, "usaIdentificador", usaIdentificador);

            ctx.getBodyElement().addContent(identElem);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Salva o(s) identificador(es)
     */
    public void salvarIdentificadores(ServiceContext ctx) throws Exception {
        // Every identifier of the item is deleted and inserted again, with group elements numbered
        // 1, 2 and so on in request order. The item's QTDCONF becomes the number of group
        // elements. Example: three groups give QTDCONF 3, even if one of them has no id.
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Element param = ctx.getRequestBody().getChild("params");
            BigDecimal numConferencia = XMLUtils.getRequiredAttributeAsBigDecimal(param, "numConf");
            BigDecimal seqConferencia = XMLUtils.getRequiredAttributeAsBigDecimal(param, "seqConf");
            String idName = XMLUtils.getAttributeAsString(param, "idName");
            FinderWrapper filterRemove = new FinderWrapper("IdentificadorProduto", "this.NUCONF = ? AND this.SEQCONF = ?", new Object[] {numConferencia, seqConferencia});
            dwfEntityFacade.removeByCriteria(filterRemove);
            int group = 1;
            Collection cGroups = param.getChildren("group");
            Iterator iteGroup = cGroups.iterator();
            while (iteGroup.hasNext()) {
                Element groupElem = (Element) iteGroup.next();
                Collection cIdentificadores = groupElem.getChildren("id");
                Iterator iteIdentificador = cIdentificadores.iterator();
                while (iteIdentificador.hasNext()) {
                    Element idElem = (Element) iteIdentificador.next();
                    this.incluirIdProduto(dwfEntityFacade, numConferencia, seqConferencia, idName, new BigDecimal(group), XMLUtils.getContentAsString(idElem));
                }
                group++;
            }

            PersistentLocalEntity ple = dwfEntityFacade.findEntityByPrimaryKey("DetalhesConferencia", new Object[] {numConferencia, seqConferencia});
            DynamicVO vo = (DynamicVO) ple.getValueObject();
            BigDecimal qtdConferido = new BigDecimal(group - 1);
            vo.setProperty("QTDCONF", qtdConferido);
            ple.setValueObject((EntityVO) vo);
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, context);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Prints the weight label of a conference item. A single weight record prints directly. With
     * several, codPesoConf is required; without it the client is asked to choose through an event
     * and the call is cancelled. No record means nothing is printed.
     */
    public void imprimirEtiquetaPeso(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            DynamicVO pesoConfVO = null;
            Element param = ctx.getRequestBody().getChild("params");
            BigDecimal codPesoConf = XMLUtils.getRequiredAttributeAsBigDecimal(param, "codPesoConf");
            BigDecimal numConferencia = XMLUtils.getRequiredAttributeAsBigDecimal(param, "numConf");
            BigDecimal seqConferencia = XMLUtils.getRequiredAttributeAsBigDecimal(param, "seqConf");
            DynamicVO confCabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoConferencia", new Object[] {numConferencia});
            if (confCabVO != null) {
                ConferenciaHelper conferenHelper = new ConferenciaHelper(confCabVO.asBigDecimal("NUNOTAORIG"));
                DynamicVO configConferenciaVO = conferenHelper.getConfiguracaoConferencia();
                Collection pesosConfVo = null;
                FinderWrapper finderPesoConf = new FinderWrapper("PesoConferencia", "this.NUCONF = ? AND this.SEQCONF = ?", new Object[] {numConferencia, seqConferencia});
                pesosConfVo = dwfEntityFacade.findByDynamicFinderAsVO(finderPesoConf);
                if (!pesosConfVo.isEmpty()) {
                    if (pesosConfVo.size() > 1) {
                        if (BigDecimalUtil.getValueOrZero(codPesoConf).compareTo(BigDecimal.ZERO) == 0) {
                            Element pesoConfElement;
                            Element pesosConfElement = new Element("pesoConferencia");

                            Iterator ite = pesosConfVo.iterator();
                            while (ite.hasNext()) {
                                pesoConfVO = (DynamicVO) ite.next();
                                pesoConfElement = new Element("codPesoConf");
                                XMLUtils.addAttributeElement(pesoConfElement, "CODPCON", pesoConfVO.asBigDecimal("CODPCON"));
                                pesosConfElement.addContent(pesoConfElement);
                            }

                            ServiceContext.getCurrent().addClientEvent("client.event.escolha.etiqueta.peso", pesosConfElement);
                            throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "COM_E00669", new ServiceCanceledException());
                        }
                        // The PesoConferencia key order is CODPCON, NUCONF, SEQCONF.
                        pesoConfVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("PesoConferencia", new Object[] {codPesoConf, numConferencia, seqConferencia});
                        conferenHelper.imprimeEtiqueta(configConferenciaVO.asBigDecimal("NUETIQPESO"), pesoConfVO.asBigDecimal("CODPCON"), numConferencia, seqConferencia);
                    } else {
                        Iterator ite = pesosConfVo.iterator();
                        while (ite.hasNext()) {
                            pesoConfVO = (DynamicVO) ite.next();
                            conferenHelper.imprimeEtiqueta(configConferenciaVO.asBigDecimal("NUETIQPESO"), pesoConfVO.asBigDecimal("CODPCON"), numConferencia, seqConferencia);
                        }
                    }
                }
            }
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, context);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Replaces the item's serials with those under series/records/row. Nothing happens unless
     * NUCONF and SEQCONF are both non-zero and a series element is present.
     */
    public void incluirAlterarSeries(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.setFindersMaxRows(-1);

            Element params = ctx.getRequestBody().getChild("params");
            BigDecimal nuConf = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUCONF");
            BigDecimal seqConf = XMLUtils.getAttributeAsBigDecimalOrZero(params, "SEQCONF");
            Element seriesElem = params.getChild("series");

            if (!BigDecimalUtil.isEmpty(nuConf) && !BigDecimalUtil.isEmpty(seqConf) && seriesElem != null) {
                // Alterar series
                ControleSerieHelper.removeSerieConferencia(nuConf, seqConf, null);
                Element records = seriesElem.getChild("records");
                XMLUtils.iterateOnChildren("row", records, new XMLUtils.ChildIterator() {
                    @Override
                    public void nextChild(Element elem) throws Exception {
                        String serie = XMLUtils.getContentChildAsString(elem, "SERIE");

                        ControleSerieHelper.ParamsSerieConferencia params = new ControleSerieHelper.ParamsSerieConferencia();
                        params.setNuConf(nuConf);
                        params.setSeqConf(seqConf);
                        params.setSerie(serie);

                        ControleSerieHelper.incluirSerieConferencia(params);
                    }
                });
            }
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, context);
        } finally {
            JapeSession.close(hnd);
        }
    }

	/**
	 * Finds the note waiting to be checked at a WMS checkout address. The address must exist, must
	 * allow checking (EXCLCONF S) when the parameter requires it, and must belong to a company the
	 * user may access. The note comes from the first matching separation: no conference, a note
	 * present, that company, not at SITUACAO 6, and a task item whose destination is this address
	 * (ENDMOVVERTICAL N). That separation's SITUACAO must be 2 or 3.
	 */
	public void buscarNotaWmsEndereco(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			Element params = ctx.getRequestBody().getChild("params");
			String endereco = XMLUtils.getRequiredAttributeAsString(params, "endereco");
			BigDecimal codEnd = null;
			BigDecimal nuNota = null;

			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
			RestricaoPermissaoEmpresa restricaoPermissaoEmp = new RestricaoPermissaoEmpresa(jdbc, codUsu);
			Set<BigDecimal> empresasPermitidas = restricaoPermissaoEmp.getEmpresasPermitidasSet();
			Set<BigDecimal> empresasNaoPermitidas = restricaoPermissaoEmp.getEmpresasNaoPermitidasSet();

			final String enderecoEspecifico = WmsHelper.getEnderecoNormalizado(endereco);

			String whereCheckout = "this.ENDERECO = ?";
			if (MGECoreParameter.getParameterAsBoolean("mgewms.valida.checkout.especifico.conferencia.pedido")) {
				whereCheckout += " AND this.EXCLCONF = 'S'";
			}

			Collection<?> enderecos = dwfEntityFacade.findByDynamicFinderAsVO(
					new FinderWrapper("EnderecoArmazenagem", whereCheckout, new Object[] { enderecoEspecifico }));
			if (!enderecos.isEmpty()) {
				DynamicVO endVO = (DynamicVO) enderecos.iterator().next();
				codEnd = endVO.asBigDecimal("CODEND");
				BigDecimal codEmp = endVO.asBigDecimal("CODEMP");
				// Company check: passes when the allowed set is empty or contains the company, and
				// the forbidden set is empty or does not contain it.
				if (!(!empresasPermitidas.isEmpty() && !empresasPermitidas.contains(codEmp))
						&& !(!empresasNaoPermitidas.isEmpty() && empresasNaoPermitidas.contains(codEmp))) {
					StringBuffer strWhere = new StringBuffer();
					strWhere.append(" this.NUCONFERENCIA IS NULL");
					strWhere.append(" AND nullValue(this.NUNOTA, 0) <> 0 ");
					strWhere.append(" AND this.CODEMPOC = ?");
					strWhere.append(" AND this.SITUACAO <> 6");
					strWhere.append(
							" AND EXISTS(SELECT 1 FROM TGWITT ITT, TGWEND EDN WHERE ITT.NUTAREFA = this.NUTAREFA AND ITT.CODENDDESTINO = ? AND EDN.CODEND = ITT.CODENDDESTINO AND EDN.ENDMOVVERTICAL = 'N')");

					Collection<DynamicVO> separacoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
							"Separacao", strWhere.toString(), new Object[] { codEmp, codEnd }));
					if (separacoes.size() > 0) {
						DynamicVO separacaoVO = separacoes.iterator().next();
						if (separacaoVO.asInt("SITUACAO") == 2 || separacaoVO.asInt("SITUACAO") == 3) {
							nuNota = separacaoVO.asBigDecimal("NUNOTA");
						} else {
							throw (Exception) SKError.registry(TSLevel.ERROR, "WMS_E00030",
									new Exception("Pedido não está liberado para ser conferido."));
						}
					}
				} else {
					throw (Exception) SKError.registry(TSLevel.ERROR, "WMS_E00031", new Exception("Endereço de checkout '"
							+ endereco + "' pertence a uma empresa não liberada para o usuario logado."));
				}
			}
			// A missing address and a missing separation both end in the 'no order found' error.
			if (nuNota == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "WMS_E00030", new Exception(
						"Não foi encontrado nenhum pedido no endereço de checkout '" + endereco + "'."));
			}
			XMLUtils.addAttributeElement(ctx.getBodyElement(), "nuNota", nuNota);
		} catch (Exception e) {
            MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Rejects checking a note whose pending separation is not at SITUACAO 2. Notes without a
	 * pending separation, or whose link has no NUSEPARACAO, pass. This is stricter than
	 * salvarCabecalhoConferencia, which also accepts 3.
	 */
	public void validaSeparacaoWms(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			Element params = ctx.getRequestBody().getChild("params");
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimalOrZero(params, "nuNota");
			Collection<DynamicVO> notasSeparacao = dwfEntityFacade
					.findByDynamicFinderAsVO(new FinderWrapper("NotaSeparacao",
							"this.NUNOTA = ? AND this.STATUSNOTA = 'N'", new Object[] { nuNota }));
			if (notasSeparacao.size() > 0) {
				DynamicVO notaSeparacaoVO = notasSeparacao.iterator().next();
				if (notaSeparacaoVO.asBigDecimal("NUSEPARACAO") != null) {
					DynamicVO separacaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Separacao",
							notaSeparacaoVO.asBigDecimalOrZero("NUSEPARACAO"));
					if (separacaoVO.asInt("SITUACAO") != 2) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "WMS_E00030",
								new Exception("Pedido não está liberado para ser conferido"));
					}
				}
			}
		} catch (Exception e) {
            MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Inserts one identifier row for a conference item, with its name and group number.
	 */
	private void incluirIdProduto(EntityFacade dwfEntityFacade, BigDecimal numConferencia, BigDecimal seqConferencia,
			String idName, BigDecimal group, String identificador) throws Exception {
		DynamicVO identificadorVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("IdentificadorProduto");
		identificadorVO.setProperty("NUCONF", numConferencia);
		identificadorVO.setProperty("SEQCONF", seqConferencia);
		identificadorVO.setProperty("NOME", idName);
		identificadorVO.setProperty("IDENTIFICADOR", identificador);
		identificadorVO.setProperty("AGRUPAMENTO", group);
		dwfEntityFacade.createEntity("IdentificadorProduto", (EntityVO) identificadorVO);
	}

	/**
	 * Returns the product's counting type, where D defers to the configuration's type. Example:
	 * product D with configuration C gives C; product P gives P.
	 */
	private String getTipoContagem(DynamicVO configConferenciaVO, DynamicVO produtoVO) {
		return "D".equals(produtoVO.asString("TIPOCONTAGEM")) ? configConferenciaVO.asString("TIPOCONTAGEM") : produtoVO.asString("TIPOCONTAGEM");
	}

	/**
	 * Wraps a key query so it returns one page plus one extra row, which the listing loops use to
	 * detect a next page. pageOffset is the zero-based page number.
	 */
	private static class Pagination {

		private int pageOffset;
		private int pageSize;
		@SuppressWarnings("unused")
        private boolean nextPage;

		private Pagination(int pageOffset, int pageSize) {
			this.pageOffset = pageOffset;
			this.pageSize = pageSize;
		}

		/**
		 * Example: page 2 of size 20 gives offset 40. ROWNUM keeps the first 61 ordered rows and
		 * NUM__ >= 41 keeps rows 41 to 61, 21 keys in all.
		 */
		public void injectPaginationOrcl(StringBuffer query, String field) {
			int offset = pageOffset * pageSize;
			int finalPage = offset + pageSize + 1;
			int initPage = offset + 1;
			query.insert(0, "SELECT ${FIELD_PAGE} FROM (SELECT d.${FIELD_PAGE}, ROWNUM AS NUM__ FROM (");
			query.append(") d WHERE ROWNUM <= (").append(finalPage).append(") ");
			query.append(") d WHERE NUM__ >= (").append(initPage).append(") ");
			StringUtils.replaceString("${FIELD_PAGE}", field, query, true);
		}

		/**
		 * ROW_NUMBER runs over the given order, or over (SELECT NULL) when none is given, and rows
		 * offset+1 through offset+pageSize+1 are kept. Example: page 0 of size 20 keeps NUM__ 1 to
		 * 21. mainTable is the alias the order text refers to.
		 */
		public void injectPaginationMSSql(StringBuffer query, String mainTable, String field, String orderBy) {

			int offset = pageOffset * pageSize;

			StringBuffer sqlFirstPart = new StringBuffer("SELECT ${FIELD_PAGE} FROM (SELECT ");
			sqlFirstPart.append(mainTable);
			sqlFirstPart.append(".*, ROW_NUMBER() OVER ( ORDER BY ");

			if (StringUtils.isEmpty(orderBy)) {
				sqlFirstPart.append(" ( SELECT NULL ) ");
			} else {
				sqlFirstPart.append(orderBy);
			}

			sqlFirstPart.append(") AS NUM__ FROM (");
			query.insert(0, sqlFirstPart);
			query.append(") AS ");
			query.append(mainTable);
			query.append(" ) AS f ");
			query.append(" WHERE NUM__ >= ").append(offset + 1);
			query.append(" AND NUM__ < ").append(offset + pageSize + 2).append(" ORDER BY NUM__ ");
			StringUtils.replaceString("${FIELD_PAGE}", field, query, true);
		}

	}
	
	/**
	 * Checks a configured field name against the entity's columns using only the last dotted
	 * segment. Example: Produto.DESCRPROD is checked as DESCRPROD on the given entity, not on
	 * Produto.
	 */
	private boolean containsField(EntityFacade dwfFacade, String entityName, String fieldName) throws Exception  {
		if(fieldName.contains(".")) {
			fieldName = fieldName.substring(fieldName.lastIndexOf(".") + 1);
		}
		EntityDAO dao = dwfFacade.getDAOInstance(entityName);
		Map<String, EntityPropertyDescriptor> fields = dao.getSQLProvider().getAllFieldsByName();
		return fields.containsKey(fieldName);
	}
	
	public void ejbActivate() throws EJBException, RemoteException {

	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	/**
	 * Stores the container context that the write methods pass along on failure.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}

}
