package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.facades.MGEFrontFacade;
import br.com.meldaria.modelcore.helper.ConferenciaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class ConferenciaSPBean implements SessionBean {

	private static class ProdutoExisteException extends Exception {
	}

	// Forma de Contagem de Volumes
	private static String FORMACAO_VOLUMES_DETALHADA = "D";
	// Recontar Seletivamente
	private static String RECONTAR_SELETIVAMENTE = "S";

	private static final String SIM = "S";
	private static final String NAO = "N";

	private SessionContext context;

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
			entity.setValueObject((EntityVO) vo);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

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
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			final BigDecimal numConferencia = XMLUtils.getRequiredAttributeAsBigDecimal(params, "numConf");
			final BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(params, "nuNota");
			final Collection<Element> itens = params.getChildren("itens");
			final Element result = new Element("result");

			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					JdbcWrapper jdbc = null;
					try {
						jdbc = dwfEntityFacade.getJdbcWrapper();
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
								ServiceContext fakeCtx = new ServiceContext(null);
								fakeCtx.setRequestBody(requesBody);
								fakeCtx.makeCurrent();
								salvarItemConferidoInterno(fakeCtx, dwfEntityFacade, jdbc);
								boolean jaExisteProduto = XMLUtils.getAttributeAsBoolean(fakeCtx.getBodyElement(),
										"jaExisteProduto");
								if (jaExisteProduto) {
									Element itemElem = new Element("item");
									XMLUtils.addAttributeElement(itemElem, "jaExisteProduto", jaExisteProduto);
									XMLUtils.addAttributeElement(itemElem, "codBarra", codBarra);
									XMLUtils.addAttributeElement(itemElem, "controle", controle);
									result.addContent(itemElem);
									throw (ProdutoExisteException) SKError.registry(TSLevel.ERROR, "COM_E00753",
											new ProdutoExisteException());
								}
							} finally {
								ctx.makeCurrent();
							}
						}
					} catch (ProdutoExisteException ex) {
						throw (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR,
								"COM_E00752", new JapeSession.CanceledTransactionException());
					} finally {
						JdbcWrapper.closeSession(jdbc);
					}
				}
			});
			ctx.getBodyElement().addContent(result);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void listarConferencias(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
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

			Collection<Object> parameters = new ArrayList<Object>();
			StringBuffer where = new StringBuffer();
			where.append(StringUtils.loadStringFromResource(ConferenciaSPBean.class,
					"ConferenciaSPBean_queListaConfPend.sql"));
			aplicarCentralCertificacao(where, parameters, "C", codUsu);

			ConferenciaHelper.ConfiguracaoColetor configColetor = ConferenciaHelper
					.getConfiguracaoColetor("cabecalhoNota");
			Set<String> camposFiltro = configColetor.getCamposFiltro();
			String valorBusca = StringUtils.getEmptyAsNull(param.getAttributeValue("valorBusca"));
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
			StringBuffer orderBy = new StringBuffer("ORDER BY C.DTNEG");
			Collection<ConferenciaHelper.CampoColetor> camposOrdencao = configColetor.getCamposOrdenacao();
			boolean temNuNotaOrdenacao = false;
			if (!camposOrdencao.isEmpty()) {
				orderBy = new StringBuffer();
				for (Iterator<ConferenciaHelper.CampoColetor> it = camposOrdencao.iterator(); it.hasNext();) {
					ConferenciaHelper.CampoColetor campo = it.next();
					if (!containsField(dwfFacade, "CabecalhoNota", campo.getNome())) {
						continue;
					}
					if (!temNuNotaOrdenacao && campo.getNome().equals("NUNOTA")) {
						temNuNotaOrdenacao = true;
					}
					if (orderBy.length() > 0) {
						orderBy.append(", ");
					}
					orderBy.append("C.").append(campo.getNome());
					orderBy.append((campo.isOrdenacaoDescendente()) ? " DESC" : "");
				}
				orderBy.insert(0, "ORDER BY ");
			}
			Pagination pagination = new Pagination(pagina, tamanhoPagina);
			if (jdbc.isOracle()) {
				StringUtils.replaceString("/*${CAMPOS}*/", "C.NUNOTA", where, true);
				StringUtils.replaceString("/*${ORDER_BY}*/", orderBy.toString(), where, true);
				pagination.injectPaginationOrcl(where, "NUNOTA");
				where.insert(0, "this.NUNOTA IN(");
				where.append(")");
			} else {
				StringUtils.replaceString("ORDER BY", "", orderBy, true);
				if (temNuNotaOrdenacao) {
					StringUtils.replaceString("/*${CAMPOS}*/", orderBy.toString(), where, true);
				} else {
					StringUtils.replaceString("/*${CAMPOS}*/", "C.NUNOTA," + orderBy.toString(), where, true);
				}
				pagination.injectPaginationMSSql(where, "X", "NUNOTA", orderBy.toString().replace("C.", "X."));
				NativeSql queDocs = null;
				Collection<BigDecimal> docs = new ArrayList<BigDecimal>();
				docs.add(BigDecimal.valueOf(9999999L).negate());
				try {
					queDocs = new NativeSql(jdbc);
					queDocs.appendSql(where.toString());
					queDocs.addParameter(parameters);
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

			Set<String> campos = configColetor.getCamposLayout();
			campos.add("NUNOTA");
			campos.add("DTNEG");
			campos.add("CODPARC");
			campos.add("CODTIPOPER");
			campos.add("CODTIPVENDA");
			campos.add("STATUSCONFERENCIA");

			String orderByFinder = StringUtils.replaceString(orderBy.toString(), "C.", "this.");
			orderByFinder = StringUtils.replaceString(orderByFinder, "ORDER BY", "");
			boolean paginacao = false;
			JsonArray results = new JsonArray();
			FinderWrapper finder = new FinderWrapper("CabecalhoNota", where.toString(), parameters.toArray());
			finder.setOrderBy(orderByFinder);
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
				ConferenciaHelper.calcularStatusConferencia(vo, "STATUSCONFERENCIA", "AC");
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
				parameters.add(nuConf);
				StringUtils.replaceString("/*${ORDER_BY}*/", orderBy.toString(), where, true);
				pagination.injectPaginationOrcl(where, "SEQCONF");
				where.insert(0, "this.NUCONF = ? AND this.SEQCONF IN(");
				where.append(")");
			} else {
				StringUtils.replaceString("ORDER BY", "", orderBy, true);
				pagination.injectPaginationMSSql(where, "X", "SEQCONF", orderBy.toString().replace("I.", "X."));
				NativeSql queItens = null;
				Collection<BigDecimal> docs = new ArrayList<BigDecimal>();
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

}
