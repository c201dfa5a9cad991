package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgecomercial.model.utils.ImportacaoXmlUtils;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ImportacaoNfParaCteHelper;
import br.com.meldaria.modelcore.util.AsyncAction;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.List;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class SelecaoDocumentoSPBean implements SessionBean {

	private SessionContext sessionContext;

	/**
	 * Reads the filters as attributes of the required "parametro" child; a missing child fails
	 * before any session is opened.
	 */
	public void consultaInutilizacaoNumeracao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametro");

			DadosConsultaInutilizacao dadosInutilizacao = new DadosConsultaInutilizacao();
			dadosInutilizacao.tipoAmbiente = XMLUtils.getAttributeAsBigDecimal(parametros, "tipoAmbiente");
			dadosInutilizacao.dtInicio = XMLUtils.getAttributeAsTimestamp(parametros, "dtInicio");
			dadosInutilizacao.dtFim = XMLUtils.getAttributeAsTimestamp(parametros, "dtFim");
			dadosInutilizacao.tipoLivro = XMLUtils.getAttributeAsString(parametros, "tipoLivro");
			dadosInutilizacao.codEmpresa = XMLUtils.getAttributeAsBigDecimal(parametros, "empresa");
			dadosInutilizacao.codModDoc = XMLUtils.getAttributeAsBigDecimal(parametros, "codModDoc");
			dadosInutilizacao.serie = XMLUtils.getAttributeAsBigDecimal(parametros, "serie");
			dadosInutilizacao.notaInicial = XMLUtils.getAttributeAsBigDecimal(parametros, "notaInicial");
			dadosInutilizacao.notaFinal = XMLUtils.getAttributeAsBigDecimal(parametros, "notaFinal");

			hnd = JapeSession.open();

			Element numeracoes = buscarNumeracoes(dadosInutilizacao);

			ctx.getBodyElement().addContent(numeracoes);

		} catch (Exception e) {
			throwMGEModelException(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void getBuscarTipoApuracaoArm(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		Element tipApur = new Element("tipApurArm");
		try {
			hnd = JapeSession.open();

			EntityFacade entity = EntityFacadeFactory.getDWFFacade();
			jdbc = entity.getJdbcWrapper();
			jdbc.openSession();

			// recupera parâmetros do cabeçalho da tela
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");

			// recupera parâmetros passados do formulário
			BigDecimal codTipOper = XMLUtils.getAttributeAsBigDecimal(param, "codTipOper");
			// consulta o campo ARMTIPAPU da tabela TGFTOP de acordo com a TOP selecionada
			String tipMovArm = NativeSql.getString("TGFTOP.ARMTIPAPU ", "TGFTOP", " TGFTOP.CODTIPOPER = ?", codTipOper);

			XMLUtils.addContentElement(tipApur, "tipApurArm", tipMovArm);
			ctx.getBodyElement().addContent(tipApur);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Builds the filtered query over TGFINU joined to company and user, and returns one
	 * "numeracao" element per row under "numeracoes". Every filter is optional and added only when
	 * its value is present.
	 */
	private Element buscarNumeracoes(DadosConsultaInutilizacao dadosInutilizacao) throws Exception {

		JdbcWrapper jdbc = null;
		try {

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			Element numeracoesElement = new Element("numeracoes");

			NativeSql query = new NativeSql(jdbc);

			query.appendSql(
					"SELECT INU.*, EMP.RAZAOSOCIAL, USU.NOMEUSU FROM TGFINU INU, TSIEMP EMP, TSIUSU USU WHERE EMP.CODEMP = INU.CODEMP AND USU.CODUSU = INU.CODUSU");

			// A null or PRODUCAO environment also matches rows whose TPAMBNFE is null, so records
			// without an environment count as production. HOMOLOGACAO matches only rows explicitly
			// marked 2, and any other value (AMBOS, for example) adds no environment filter at
			// all.
			if (dadosInutilizacao.tipoAmbiente == null || dadosInutilizacao.tipoAmbiente.intValue() == TipoAmbiente.PRODUCAO) {
				query.appendSql(" AND (INU.TPAMBNFE IS NULL OR INU.TPAMBNFE = :TPAMBNFE)");
				query.setNamedParameter("TPAMBNFE", BigDecimal.valueOf(TipoAmbiente.PRODUCAO));
			} else if (dadosInutilizacao.tipoAmbiente.intValue() == TipoAmbiente.HOMOLOGACAO) {
				query.appendSql(" AND INU.TPAMBNFE = :TPAMBNFE");
				query.setNamedParameter("TPAMBNFE", BigDecimal.valueOf(TipoAmbiente.HOMOLOGACAO));
			}

			if (dadosInutilizacao.dtInicio != null) {
				query.appendSql(" AND INU.DTMOV >= :DATINI");
				query.setNamedParameter("DATINI", dadosInutilizacao.dtInicio);
			}

			if (dadosInutilizacao.dtFim != null) {
				query.appendSql(" AND INU.DTMOV <= :DATFIM");
				query.setNamedParameter("DATFIM", dadosInutilizacao.dtFim);
			}

			if (dadosInutilizacao.codEmpresa != null) {
				query.appendSql(" AND INU.CODEMP = :CODEMP");
				query.setNamedParameter("CODEMP", dadosInutilizacao.codEmpresa);
			}

			if (dadosInutilizacao.codModDoc != null) {
				query.appendSql(" AND INU.CODMODDOC = :CODMODDOC");
				query.setNamedParameter("CODMODDOC", dadosInutilizacao.codModDoc);
			}

			if (dadosInutilizacao.serie != null) {
				query.appendSql(" AND INU.SERIENOTA = :SERIENOTA");
				query.setNamedParameter("SERIENOTA", dadosInutilizacao.serie);
			}

			// Zero or negative note numbers are treated as "not informed", so no lower bound is
			// applied.
			if (dadosInutilizacao.notaInicial != null && BigDecimal.ZERO.compareTo(dadosInutilizacao.notaInicial) < 0) {
				query.appendSql(" AND INU.NUMNOTA >= :NUMNOTAINI");
				query.setNamedParameter("NUMNOTAINI", dadosInutilizacao.notaInicial);
			}

			// Same rule as the lower bound: a final number of 0 or less leaves the range open at
			// the top.
			if (dadosInutilizacao.notaFinal != null && BigDecimal.ZERO.compareTo(dadosInutilizacao.notaFinal) < 0) {
				query.appendSql(" AND INU.NUMNOTA <= :NUMNOTAFIM");
				query.setNamedParameter("NUMNOTAFIM", dadosInutilizacao.notaFinal);
			}

			// Only "S" and "E" narrow by entry/exit; any other book type, including null or empty,
			// returns both directions.
			if ("S".equals(dadosInutilizacao.tipoLivro) || "E".equals(dadosInutilizacao.tipoLivro)) {
				query.appendSql(" AND INU.ENTSAI = :ENTSAI");
				query.setNamedParameter("ENTSAI", dadosInutilizacao.tipoLivro);
			}

			// The order drives how rows appear on screen; changing it reorders the returned
			// elements, not the filtering.
			query.appendSql(" ORDER BY INU.DTMOV, INU.NUMNOTA, INU.SERIENOTA, INU.CODMODDOC");

			// The pattern uses "hh", a 12-hour clock, so 14:05 prints as 02:05 with no AM/PM
			// marker. These formatters are created per call, which keeps them out of shared state
			// across requests.
			DateFormat ddMMyyyyhhmmss = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
			DateFormat ddMMyyyy = new SimpleDateFormat("dd/MM/yyyy");

			ResultSet result = null;

			try {
				result = query.executeQuery();

				while(result.next()) {
					Element numeracaoElement = new Element("numeracao");

					BigDecimal numNota = result.getBigDecimal("NUMNOTA");
					BigDecimal codEmp = result.getBigDecimal("CODEMP");
					String razaoSocial = result.getString("RAZAOSOCIAL");
					String serieNota = result.getString("SERIENOTA");
					BigDecimal codModDoc = result.getBigDecimal("CODMODDOC");
					// A null movement date becomes an empty attribute instead of a missing one, so
					// the client always gets the key.
					String dtMov = (result.getTimestamp("DTMOV") != null) ? ddMMyyyy.format(result.getTimestamp("DTMOV")) : "";
					String motivo = result.getString("MOTIVO");
					String numProtoc = result.getString("NUMPROTOC");
					String dhProtoc = (result.getTimestamp("DHPROTOC") != null) ? ddMMyyyyhhmmss.format(result.getTimestamp("DHPROTOC")) : "";
					BigDecimal codUsu = result.getBigDecimal("CODUSU");
					String nomeUsu = result.getString("NOMEUSU");
					String tpAmbNFe = result.getString("TPAMBNFE");
					String entSai = result.getString("ENTSAI");

					XMLUtils.setAttibuteValue(numeracaoElement, "numNota", numNota);
					XMLUtils.setAttibuteValue(numeracaoElement, "codEmp", codEmp);
					XMLUtils.setAttibuteValue(numeracaoElement, "razaoSocial", razaoSocial);
					XMLUtils.setAttibuteValue(numeracaoElement, "serieNota", serieNota);
					XMLUtils.setAttibuteValue(numeracaoElement, "codModDoc", codModDoc);
					XMLUtils.setAttibuteValue(numeracaoElement, "dtMov", dtMov);
					XMLUtils.setAttibuteValue(numeracaoElement, "motivo", motivo);
					XMLUtils.setAttibuteValue(numeracaoElement, "numProtoc", numProtoc);
					XMLUtils.setAttibuteValue(numeracaoElement, "dhProtoc", dhProtoc);
					XMLUtils.setAttibuteValue(numeracaoElement, "codUsu", codUsu);
					XMLUtils.setAttibuteValue(numeracaoElement, "nomeUsu", nomeUsu);

					// Only "1" and "2" are translated; null or any other stored value leaves the
					// tpAmbNFe attribute absent.
					if (tpAmbNFe != null) {
						if (tpAmbNFe.equals("1")) {
							XMLUtils.setAttibuteValue(numeracaoElement, "tpAmbNFe", "Produção");
						} else if (tpAmbNFe.equals("2")) {
							XMLUtils.setAttibuteValue(numeracaoElement, "tpAmbNFe", "Homologação");
						}
					}

					// As with the environment, an unknown or null ENTSAI omits the attribute
					// instead of emitting a raw code.
					if (entSai != null) {
						if (entSai.equals("S")) {
							XMLUtils.setAttibuteValue(numeracaoElement, "entSai", "Saída");
						} else if (entSai.equals("E")) {
							XMLUtils.setAttibuteValue(numeracaoElement, "entSai", "Entrada");
						}
					}

					numeracoesElement.addContent(numeracaoElement);
				}

			} finally {
				JdbcUtils.closeResultSet(result);
			}
			return numeracoesElement;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

	}

	public void processarNotaFiscalParaCte(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element source = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			// paramsTela is detached from the request so it can be handed to the helper on its
			// own. Without detaching, the element would still belong to the request tree.
			Element paramsTela = (Element) XMLUtils.getChild(source, "paramsTela").detach();
			Element confPreferencias = XMLUtils.getChild(source, "config");
			boolean isCaptcha = XMLUtils.getAttributeAsBoolean(source, "isCaptcha");
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(source, "nunota");
			String fileKey = XMLUtils.getAttributeAsString(source, "fileKey");
			boolean isEmail = XMLUtils.getAttributeAsBoolean(source, "isEmail");

			ImportacaoNfParaCteHelper importarNfParaCte = new ImportacaoNfParaCteHelper(paramsTela, confPreferencias, dwfEntityFacade);

			Element retorno = null;

			// The data source is chosen in a fixed priority order: an existing note number first,
			// then an uploaded file key, then the SEFAZ captcha flow, then e-mail. Only the first
			// match runs, and if none applies nothing is added to the response.
			if (nuNota != null) {
				retorno = importarNfParaCte.processaDadosComInfoSistema(nuNota);
			} else if (!StringUtils.isEmpty(fileKey)) {
				Collection<Element> xmlList = ImportacaoXmlUtils.importarArquivo(fileKey, ctx);

				retorno = importarNfParaCte.processaDadosComXml(xmlList);
			} else if (isCaptcha) {
				JsonObject dadosSefaz = ImportacaoNfParaCteHelper.getDadosSefaz(source);

				if (dadosSefaz != null) {
					retorno = new Element("retorno");

					String statusConsulta = JsonUtils.getString(dadosSefaz, "statusConsulta");

					if (statusConsulta != null) {
						// Processing runs only when the consult succeeded and this is not just a
						// captcha reload. In every other case, the raw status is returned to the
						// client instead.
						if ("S".equals(statusConsulta) && !XMLUtils.getAttributeAsBoolean(source, "loadCaptcha")) {
							try {
								retorno = importarNfParaCte.processaDadosSefaz(dadosSefaz, retorno);
							} catch (ServiceCanceledException sce) {
								throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "COM_E00168", new ServiceCanceledException());
							} catch (Exception e) {
								retorno.setAttribute("exceptionCaptcha", e.getMessage());
							}
						} else {
							retorno.setAttribute("statusConsulta", statusConsulta);
						}
					}

					ImportacaoNfParaCteHelper.setDadosVariaveisNoRetorno(retorno, dadosSefaz);

					retorno.setAttribute("loadCaptcha", XMLUtils.getAttributeAsString(source, "loadCaptcha"));
				}
			} else if (isEmail) {
				retorno = importarNfParaCte.processaDadosRecebidosPorEmail(XMLUtils.getAttributeAsString(source, "chaveAcesso"));
			}

			if (retorno != null) {
				ctx.getBodyElement().addContent(retorno);
			}

		} catch (Exception e) {
			// Errors roll back the bean's transaction through the session context, so partial
			// imports are not kept.
			SPBeanUtils.throwExceptionRollingBack(e, sessionContext);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public void gerarCTe(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element paramsTela = XMLUtils.getRequiredChild(ctx.getRequestBody(), "paramsTela");

			ImportacaoNfParaCteHelper importarXmlParaCte = new ImportacaoNfParaCteHelper(paramsTela, dwfEntityFacade);

			BigDecimal nuNota = importarXmlParaCte.gerarCte();

			// A null result from generation is turned into a registered error, so callers never
			// receive an empty NUNOTA.
			if (nuNota == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00169", new Exception("Não foi possível concluir o processo."));
			}

			ctx.getBodyElement().setAttribute("NUNOTA", nuNota.toString());

			// CENTRALNOTAS is echoed back only when it was sent and is not empty.
			if (!StringUtils.isEmpty(paramsTela.getChildText("CENTRALNOTAS"))) {
				ctx.getBodyElement().setAttribute("CENTRALNOTAS", paramsTela.getChildText("CENTRALNOTAS"));
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, sessionContext);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * The work runs asynchronously: this method returns once the task is queued, and errors inside
	 * the task never reach this caller.
	 */
	public void salvarTopsFiltradas(ServiceContext ctx) throws Exception {
		Element topsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "tops");

		// The task opens its own Jape and JDBC sessions, because the request's sessions are not
		// available on the worker thread.
		AsyncAction.AsyncTask t = new AsyncAction.AsyncTask(String.format("Incluindo TOPs mais filtradas"), true, true);
		t.setTaskBody(new Runnable() {

			@Override
			public void run() {
				JapeSession.SessionHandle hnd = null;
				JdbcWrapper jdbc = null;
				try {
					hnd = JapeSession.open();
					EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
					jdbc = dwfEntityFacade.getJdbcWrapper();
					jdbc.openSession();

					if (topsElem != null) {
						List<Element> tops = topsElem.getChildren();

						for (Element top : tops) {
							BigDecimal codTipOper = XMLUtils.getAttributeAsBigDecimal(top, "CODTIPOPER");
							BigDecimal codusu = XMLUtils.getAttributeAsBigDecimal(top, "CODUSU");

							PersistentLocalEntity entity = null;
							try {
								// Counts how many times a user filtered by a TOP, keyed by
								// (CODTIPOPER, CODUSU). An existing row is incremented by one.
								entity = dwfEntityFacade.findEntityByPrimaryKey("TopsMaisFiltradas", new Object[] { codTipOper, codusu });

								DynamicVO vo = (DynamicVO) entity.getValueObject();
								// This assumes QTDFILT is never null on an existing row; a null
								// value would throw here and abort the whole batch.
								BigDecimal qtdFilt = vo.asBigDecimal("QTDFILT");

								qtdFilt = qtdFilt.add(BigDecimal.ONE);

								vo.setProperty("QTDFILT", qtdFilt);
								entity.setValueObject((EntityVO) vo);

							} catch (FinderException f) {
								// registro ainda não existe: cria com os valores padrão
								DynamicVO vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TopsMaisFiltradas");
								vo.setProperty("CODTIPOPER", codTipOper);
								vo.setProperty("CODUSU", codusu);
								dwfEntityFacade.createEntity("TopsMaisFiltradas", (EntityVO) vo);
							}
						}
					}
				} catch (Exception e) {
					// Any failure stops processing of the remaining TOPs. Rows already updated are
					// not undone by this code.
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00170", new IllegalStateException(e));
				} finally {
					JdbcWrapper.closeSession(jdbc);
					JapeSession.close(hnd);
				}
			}
		});
		try {
			AsyncAction.addTask(t);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	class DadosConsultaInutilizacao {

		BigDecimal tipoAmbiente;
		Timestamp dtInicio;
		Timestamp dtFim;
		String tipoLivro;

		BigDecimal codEmpresa;
		BigDecimal codModDoc;
		BigDecimal serie;
		BigDecimal notaInicial;
		BigDecimal notaFinal;
	}

	/**
	 * AMBOS has no branch of its own in the environment filter, so sending 3 means no environment
	 * restriction.
	 */
	private interface TipoAmbiente {
		int PRODUCAO = 1;
		int HOMOLOGACAO = 2;
		int AMBOS = 3;
	}

}
