/*
 * Runs electronic-document operations on commercial notes (NF-e, NFS-e, CT-e and their events) as
 * session-bean service methods. Each method reads note numbers or parameters from the request XML,
 * opens a JapeSession, calls a helper and writes result elements into the response body. Many NF-e
 * methods ask ServicosNFeHelper2.resolveVersoesNFe for the notes' version and use
 * ServicosNFeHelper2 from version 2 on; below that they use the older ServicosNFeHelper, whose
 * actions need prepararInformacoesNfe to run first. Several batch methods register the notes with
 * CentralNotasUtil and finalize that registration in finally. Where notes are confirmed here, the
 * private confirmarNotas overload fills a caller-supplied list that later steps act on.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgecomercial.model.facades.helpper.CartaCorrecaoHelper;
import br.com.meldaria.mgecomercial.model.facades.helpper.DuplicacaoNotaHelper;
import br.com.meldaria.mgecomercial.model.utils.NotaEletronicaUtil;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.GeradorXmlNFe;
import br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper;
import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.ServicosNFeHelper;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.centrais.NotaRemessaHelper;
import br.com.meldaria.modelcore.comercial.confirmacao.lote.ResumoConfirmacaoLote;
import br.com.meldaria.modelcore.comercial.exceptions.SolicitacaoCompraException;
import br.com.meldaria.modelcore.comercial.nfe.DocumentoEletronicoHelper;
import br.com.meldaria.modelcore.comercial.nfe.EventNfeException;
import br.com.meldaria.modelcore.comercial.nfe.ServicosCTeHelper;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.comercial.nfse.NFSeHelpper;
import br.com.meldaria.modelcore.comercial.nfse.ValidadorNFSe;
import br.com.meldaria.modelcore.comercial.nfse.ValidadorSubstituicaoNFSe;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.process.telemetry.Trace;
import br.com.meldaria.modelcore.util.CentralNotasUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Every public service method takes a ServiceContext: the request body carries the XML input and
 * the body element receives the output. Failures are rethrown through MGEModelException.throwMe,
 * or through SPBeanUtils.throwExceptionRollingBack with the container context in two methods. The
 * EJB lifecycle callbacks do nothing.
 */
public class ServicosNfeSPBean implements SessionBean {
	private static final long serialVersionUID = 8803724826124717940L;
	/**
	 * Day/month/year with a 24-hour clock. buscaAcompanhamentosEvento formats only through a clone
	 * of it and never uses this shared instance directly.
	 */
	private static DateFormat ddMMyyyyHHMMSS = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	/**
	 * Maps an event code to the text written in the descrevento attribute of each event entry. A
	 * code that is not a key yields null in that attribute.
	 */
	private static final Map<BigDecimal, String> DESCRICAO_EVENTO_POR_CODIGO;

	static {
		// The static block fills the map once, when the class loads. The shown code only reads the
		// map after that.
		DESCRICAO_EVENTO_POR_CODIGO = new HashMap<BigDecimal, String>();
		DESCRICAO_EVENTO_POR_CODIGO.put(ServicosNFeHelper2.EventosNFe.CARTA_CORREACAO, "Carta de Correção");
		DESCRICAO_EVENTO_POR_CODIGO.put(ServicosNFeHelper2.EventosNFe.CANCELAMENTO, "Cancelamento");
	}

	/**
	 * Asks the NFS-e helper for the authorization of the selected notes, then prints them unless
	 * the request has an "mge" child. It generates the EDI file, can list the rejected notes, and
	 * reports how many RPS and NFS-e the helper produced. The notes stay registered in a
	 * CentralNotasUtil session until the finally block.
	 */
	public void buscarAutorizacaoNotasServico(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		String sessaoNota = null;
		try {
			hnd = JapeSession.open();
			// The session gets its own JDBC connection and cannot time out. gerarLoteServico,
			// confirmarNotas and gerarLoteServicoMGE use the same two settings.
			hnd.setReuseJDBCConnection(false);
			hnd.setCanTimeout(false);

			// Only the presence of an "mge" child counts. Its content is ignored, and an empty
			// <mge/> still turns off printing.
			boolean ehMGE = ctx.getRequestBody().getChild("mge") != null;

			Collection<BigDecimal> lisNotasSelecionadas = buildListaNotas(ctx);

			// The key returned here is what finalizaSessao releases in finally. If the
			// registration itself fails, finally passes null.
			sessaoNota = CentralNotasUtil.registrarSessaoNotas(lisNotasSelecionadas);

			NFSeHelpper nfseHelpper = new NFSeHelpper();
			// Authorization must run before printing and before the rejected-notes query, because
			// both read the status that this call leaves on the notes.
			nfseHelpper.buscaAutorizacaoNotas(lisNotasSelecionadas);

			if (!ehMGE) {
				ImpressaoNotaHelpper impressaoHelpper = nfseHelpper.imprimeNFSe(lisNotasSelecionadas);
				// The print element goes into the response only when the helper returned something
				// and asked for at least one print.
				if (impressaoHelpper != null && !impressaoHelpper.getImpressoesSolicitadas().isEmpty()) {
					ctx.getBodyElement().addContent(impressaoHelpper.getImpressoesSolicitadasElement());
				}
			}

			CACHelper cacHelper = new CACHelper();
			// gerarArquivoEDI receives ctx as well as the notes, so it runs after printing and
			// before the usuarios and resultado elements are appended.
			cacHelper.gerarArquivoEDI(lisNotasSelecionadas, ctx);

			Element result = new Element("resultado");
			Element notasElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");

			// When retNotasReprovadas is true, every selected note whose STATUSNFSE is not 'A'
			// after authorization is looked up, and its follow-up entries are added under
			// resultado.
			boolean isRetNotasReprovadas = XMLUtils.getAttributeAsBoolean(notasElem, "retNotasReprovadas");
			if (isRetNotasReprovadas) {
				Collection<BigDecimal> notasReprovadas = buscaNotasServicoReprovadas(lisNotasSelecionadas);
				result.addContent(ComercialUtils.buscaAcompanhamentosNotas(notasReprovadas));
			}

			// The counters come from the same nfseHelpper instance that ran the authorization, so
			// they count only what buscaAutorizacaoNotas produced.
			result.setAttribute("qtdRps", String.valueOf(nfseHelpper.getQtdRPSGerados()));
			result.setAttribute("qtdNFSe", String.valueOf(nfseHelpper.getQtdNFSeCriadas()));

			// The usuarios element, built from the session's logged-in user, is appended before
			// resultado.
			ctx.getBodyElement().addContent(buildUsuariosElement());
			ctx.getBodyElement().addContent(result);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			CentralNotasUtil.finalizaSessao(sessaoNota);
		}
	}

	/**
	 * Returns the NUNOTA of each note in listaNotas whose STATUSNFSE is not 'A'. The finder binds
	 * the whole collection as argument 0 for inCollection[0]. For example, notes 10 (status A) and
	 * 11 (status R) give [11]. The order follows the finder's result.
	 */
	private Collection<BigDecimal> buscaNotasServicoReprovadas(Collection<BigDecimal> listaNotas) throws Exception {
		Collection<BigDecimal> notasReprovadas = new ArrayList<BigDecimal>();

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		String entity = "CabecalhoNota";
		String where = "this.STATUSNFSE <> 'A' AND this.NUNOTA inCollection[0]";
		FinderWrapper finder = new FinderWrapper(entity, where);
		finder.setFinderArguments(new Object[] { listaNotas });

		Collection<DynamicVO> notasReprovadasVOCol = dwfFacade.findByDynamicFinderAsVO(finder);

		for (DynamicVO cabecalhoVO : notasReprovadasVOCol) {
			notasReprovadas.add(cabecalhoVO.asBigDecimal("NUNOTA"));
		}

		return notasReprovadas;
	}

	/**
	 * Queries the processing result of sent batches for the selected notes, using helper2 or the
	 * older helper by version, then generates the EDI file and writes the report. The trace span
	 * starts before the try, so finally always ends it, even when the session fails to open.
	 */
	public void buscaProcessamentoLote(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		String sessaoNota = null;
		Trace.Span buscaProcessamentoLoteTracer = null;
		buscaProcessamentoLoteTracer = Trace.start("MGECom-Model", null,
				"br.com.meldaria.mgecomercial.model.facades.ServicosNfeSPBean.buscaProcessamentoLote");
		buscaProcessamentoLoteTracer.setContext("BuscarAutorizacao");
		buscaProcessamentoLoteTracer.markAsParent();
		try {
			hnd = JapeSession.open();
			Collection<BigDecimal> lisNotasSelecionadas = buildListaNotas(ctx);

			sessaoNota = CentralNotasUtil.registrarSessaoNotas(lisNotasSelecionadas);

			// A single version is resolved for the whole selection, so every selected note goes
			// down the same branch.
			int versaoNFe = ServicosNFeHelper2.resolveVersoesNFe(lisNotasSelecionadas);
			ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe = null;
			if (versaoNFe >= 2) {
				Element notas = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");
				// These three request flags reach only the helper2 branch. The older helper
				// ignores them.
				boolean incluirNotasEnviadas = XMLUtils.getAttributeAsBoolean(notas, "incluirNotasEnviadas");
				boolean permitirNotasAguardandoCorrecao = XMLUtils.getAttributeAsBoolean(notas,
						"permitirNotasAguardandoCorrecao");
				boolean updateStatusNoteSynchAndAsynch = XMLUtils.getAttributeAsBoolean(notas,
						"updateStatusNoteSynchAndAsynch");

				ServicosNFeHelper2 servicosNfeHelper2 = ServicosNFeHelper2.build();
				servicosNfeHelper2.setIncluirNotasAguardandoCorrecaoBuscaProcessamentoLote(
						permitirNotasAguardandoCorrecao);
				servicosNfeHelper2.setUpdateStatusNoteSynchAndAsynch(updateStatusNoteSynchAndAsynch);

				// The report is read from the same helper instance after the query, because
				// getRelatorioServicos returns what that instance collected.
				servicosNfeHelper2.buscaProcessamentoLote(lisNotasSelecionadas, incluirNotasEnviadas);
				relatorioServicosNfe = servicosNfeHelper2.getRelatorioServicos();
			} else {
				ServicosNFeHelper servicosNfeHelper = new ServicosNFeHelper();
				// The older helper needs this order: prepararInformacoesNfe loads the notes,
				// selecaoNotasParaBuscaProcessamento picks the eligible ones, and only then does
				// buscaProcessamentoLote query them.
				servicosNfeHelper.prepararInformacoesNfe(lisNotasSelecionadas);
				servicosNfeHelper.selecaoNotasParaBuscaProcessamento();
				servicosNfeHelper.buscaProcessamentoLote();
				relatorioServicosNfe = servicosNfeHelper.getRelatorioServicosNfe();
			}

			CACHelper cacHelper = new CACHelper();
			cacHelper.gerarArquivoEDI(lisNotasSelecionadas, ctx);

			// montaResultado turns the report into response elements. It runs after the EDI
			// generation, so any EDI content comes first in the body.
			ComercialNFEUtils.montaResultado(ctx, relatorioServicosNfe);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			CentralNotasUtil.finalizaSessao(sessaoNota);
			buscaProcessamentoLoteTracer.end();
		}
	}

	/**
	 * Cancels the selected NFS-e with the trimmed text of the required motivo element as the
	 * reason. It reports the count returned by getQtdNFSeCanceladas of the same helper instance.
	 */
	public void cancelarNotaServicoMGE(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Collection<BigDecimal> lisNotasSelecionadas = buildListaNotas(ctx);

			Element motivo = XMLUtils.getRequiredChild(ctx.getRequestBody(), "motivo");

			NFSeHelpper nfseHelpper = new NFSeHelpper();
			nfseHelpper.cancelarNotas(lisNotasSelecionadas, motivo.getTextTrim());

			Element result = new Element("resultado");
			result.setAttribute("qtdNFSeCanceladas", String.valueOf(nfseHelpper.getQtdNFSeCanceladas()));

			ctx.getBodyElement().addContent(result);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Voids a range of RPS numbers for one company. The logged-in user is checked by
	 * validarInutilizacao before any parameter is read. Parameters come from a params child, or
	 * from the request body itself when there is none.
	 */
	public void inutilizarNumeroRPS(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			NotaEletronicaUtil.validarInutilizacao(((AuthenticationInfo) ctx.getAutentication()).getUserID(),
					EntityFacadeFactory.getDWFFacade());

			// Both shapes are accepted: <params><nroinicial>…</nroinicial></params>, or the same
			// children placed directly in the body.
			Element params = ctx.getRequestBody().getChild("params");
			if (params == null) {
				params = ctx.getRequestBody();
			}

			BigDecimal nroInicio = XMLUtils.getRequiredContentChildAsBigDecimal(params, "nroinicial");
			BigDecimal nroFinal = XMLUtils.getRequiredContentChildAsBigDecimal(params, "nrofinal");
			BigDecimal codEmp = XMLUtils.getRequiredContentChildAsBigDecimal(params, "codemp");

			NFSeHelpper nfSeHelpper = new NFSeHelpper();
			// intValue keeps only the integer part. For example, 10.9 becomes 10, and values
			// beyond the int range do not keep their size.
			nfSeHelpper.inutilizarNumeracaoRPS(codEmp, nroInicio.intValue(), nroFinal.intValue());
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Fetches NFS-e authorizations for a company on a given date. It reports getQtdNFSeCriadas as
	 * qtdNFSeAutorizadas, reading the counter from the same helper instance. Parameters are looked
	 * up the same way as in inutilizarNumeroRPS.
	 */
	public void buscarAutorizacaoNotasServicoPorData(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element params = ctx.getRequestBody().getChild("params");
			if (params == null) {
				params = ctx.getRequestBody();
			}

			BigDecimal codEmp = XMLUtils.getRequiredContentChildAsBigDecimal(params, "codemp");
			Timestamp data = XMLUtils.getRequiredContentChildAsTimeStamp(params, "data");

			NFSeHelpper nfSeHelpper = new NFSeHelpper();
			nfSeHelpper.buscarAutorizacaoPorData(codEmp, data);

			Element result = new Element("resultado");
			result.setAttribute("qtdNFSeAutorizadas", String.valueOf(nfSeHelpper.getQtdNFSeCriadas()));

			ctx.getBodyElement().addContent(result);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Queries the DPEC of only the first selected note, always through the older helper, whatever
	 * the version. With an empty selection nuNota stays null and null is passed to consultaDPEC.
	 */
	public void consultarDpec(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Collection<BigDecimal> lisNotasSelecionadas = buildListaNotas(ctx);

			ServicosNFeHelper servicosNfeHelper = new ServicosNFeHelper();
			Iterator<?> iteNota = lisNotasSelecionadas.iterator();
			BigDecimal nuNota = null;
			if (iteNota.hasNext()) {
				nuNota = (BigDecimal) iteNota.next();
			}
			servicosNfeHelper.consultaDPEC(nuNota);
			ComercialNFEUtils.montaResultado(ctx, servicosNfeHelper.getRelatorioServicosNfe());
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Queries the status of the first selected note. From version 2 on, the client is told when
	 * that query moved the note into a different status. An empty selection throws before any
	 * lookup.
	 */
	public void consultarSituacaoDaNota(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Collection<BigDecimal> lisNotasSelecionadas = buildListaNotas(ctx);

			Iterator<?> iteNota = lisNotasSelecionadas.iterator();
			if (!iteNota.hasNext()) {
				throw SKError.registry(TSLevel.ERROR, "COM_E00087",
						new IllegalArgumentException("Lista de notas está vazia!"));
			}
			BigDecimal nuNota = (BigDecimal) iteNota.next();
			// The note is loaded before the webservice call, so notaVO keeps the status that was
			// stored before the query. The comparison below relies on that.
			DynamicVO notaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
					"CabecalhoNota", new Object[] { nuNota });

			// The version is resolved over the whole selection, although only the first note is
			// queried.
			int versao = ServicosNFeHelper2.resolveVersoesNFe(lisNotasSelecionadas);
			ServicosNFeHelper2.RelatorioServicosNfe relatorioServicos = null;
			if (versao >= 2) {
				// se a UF usa DPEC e o status for S, consulta o DPEC;
				// senao consulta o status da nota
				ServicosNFeHelper2 helper = ServicosNFeHelper2.build();
				String ufOrigem = notaVO.asString("Empresa.Cidade.UnidadeFederativa.UF");
				// DPEC is queried only when the stored STATUSNFE is exactly "S" and the company's
				// state is one the helper reports as using DPEC. Otherwise the regular status
				// query runs.
				if ("S".equals(notaVO.asString("STATUSNFE")) && helper.ufUsaDpec(ufOrigem)) {
					helper.consultaDPEC(nuNota);
				} else {
					helper.consultarStatusDaNota(nuNota);
					// o status pode ter sido alterado pelo webservice;
					// se passou a A ou D, notifica o cliente
					String statusNotaNFE = StringUtils.getEmptyAsNull(notaVO.asString("STATUSNFE"));
					// For a single-letter status the indexOf test matches I, E, R or P.
					// getEmptyAsNull turns a blank status into null, which skips the check.
					if (statusNotaNFE != null && "I-E-R-P".indexOf(statusNotaNFE) > -1) {
						String status = helper.getStatusUltimaConsultaNFe();
						if (status != null && !status.equals(statusNotaNFE)) {
							// Example: stored "E", last query "A". The status changed and "A"
							// matches, so the client event carries the descriptions of E as the
							// old status and A as the new one. A new status of, say, "R" sends no
							// event.
							if ("A-D".indexOf(status) > -1 && !statusNotaNFE.equals(status)) {
								Element sincStatusNota = new Element("sincStatusNota");
								XMLUtils.setAttibuteValue(sincStatusNota, "nunota", nuNota);
								XMLUtils.setAttibuteValue(sincStatusNota, "statusAntigo",
										ComercialNFEUtils.getDescricaoStatusNFe(statusNotaNFE));
								XMLUtils.setAttibuteValue(sincStatusNota, "statusNovo",
										ComercialNFEUtils.getDescricaoStatusNFe(status));
								ctx.addClientEvent("comercial.status.nfe.situacao.diferente", sincStatusNota);
							}
						}
					}
				}
				relatorioServicos = helper.getRelatorioServicos();
			} else {
				ServicosNFeHelper servicosNfeHelper = new ServicosNFeHelper();
				// The older branch picks DPEC only from STATUSNFE "S", without the state check
				// used in the version 2 branch.
				if ("S".equals(notaVO.asString("STATUSNFE"))) {
					servicosNfeHelper.consultaDPEC(nuNota);
				} else {
					servicosNfeHelper.consultarStatusDaNota(nuNota);
				}
				relatorioServicos = servicosNfeHelper.getRelatorioServicosNfe();
			}

			ComercialNFEUtils.montaResultado(ctx, relatorioServicos);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Queries the web service status using the first selected note. The version is resolved before
	 * the empty check, so resolveVersoesNFe sees an empty collection before COM_E00088 is thrown.
	 */
	public void consultarStatusDoServico(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Collection<BigDecimal> lisNotasSelecionadas = buildListaNotas(ctx);

			int versao = ServicosNFeHelper2.resolveVersoesNFe(lisNotasSelecionadas);
			ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe = null;

			Iterator<?> iteNota = lisNotasSelecionadas.iterator();
			if (!iteNota.hasNext()) {
				throw SKError.registry(TSLevel.ERROR, "COM_E00088",
						new IllegalArgumentException("Nenhuma nota foi selecionada!"));
			}

			BigDecimal nuNota = (BigDecimal) iteNota.next();

			if (versao >= 2) {
				ServicosNFeHelper2 helper = ServicosNFeHelper2.build();
				helper.consultarStatusDoServico(nuNota);
				relatorioServicosNfe = helper.getRelatorioServicos();
			} else {
				ServicosNFeHelper servicosNfeHelper = new ServicosNFeHelper();
				servicosNfeHelper.consultarStatusDoServico(nuNota);
				relatorioServicosNfe = servicosNfeHelper.getRelatorioServicosNfe();
			}
			ComercialNFEUtils.montaResultado(ctx, relatorioServicosNfe);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * From version 2 on, this calls atualizarTipoEmissaoNotas with code 2 and false.
	 * marcarDanfeSeguranca has no matching code-2 call with true; it uses its own helper method.
	 */
	public void desmarcarDanfeSeguranca(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Collection<BigDecimal> lisNotasSelecionadas = buildListaNotas(ctx);

			int versao = ServicosNFeHelper2.resolveVersoesNFe(lisNotasSelecionadas);
			ServicosNFeHelper2.RelatorioServicosNfe relatorioServicos = null;
			if (versao >= 2) {
				ServicosNFeHelper2 helper = ServicosNFeHelper2.build();
				// The third argument chooses between marking and unmarking, with the same code
				// passed in both cases.
				helper.atualizarTipoEmissaoNotas(lisNotasSelecionadas, 2, false);
				relatorioServicos = helper.getRelatorioServicos();
			} else {
				ServicosNFeHelper servicosNfeHelper = new ServicosNFeHelper();
				servicosNfeHelper.prepararInformacoesNfe(lisNotasSelecionadas);
				servicosNfeHelper.desmarcarDanfeSeguranca();
				relatorioServicos = servicosNfeHelper.getRelatorioServicosNfe();
			}
			ComercialNFEUtils.montaResultado(ctx, relatorioServicos);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Counterpart of marcarDpec: both pass code 4 to atualizarTipoEmissaoNotas. Here the flag is
	 * false; marcarDpec passes true.
	 */
	public void desmarcarDpec(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Collection<BigDecimal> lisNotasSelecionadas = buildListaNotas(ctx);

			int versao = ServicosNFeHelper2.resolveVersoesNFe(lisNotasSelecionadas);
			ServicosNFeHelper2.RelatorioServicosNfe relatorioServicos = null;
			if (versao >= 2) {
				ServicosNFeHelper2 helper = ServicosNFeHelper2.build();
				helper.atualizarTipoEmissaoNotas(lisNotasSelecionadas, 4, false);
				relatorioServicos = helper.getRelatorioServicos();
			} else {
				ServicosNFeHelper servicosNfeHelper = new ServicosNFeHelper();
				servicosNfeHelper.prepararInformacoesNfe(lisNotasSelecionadas);
				servicosNfeHelper.desmarcarDpec();
				relatorioServicos = servicosNfeHelper.getRelatorioServicosNfe();
			}
			ComercialNFEUtils.montaResultado(ctx, relatorioServicos);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Prints correction letters for the notes listed as "nota" children. This differs from
	 * buildListaNotas, which reads "nunota" children. A JDBC session is opened alongside the Jape
	 * session, and both are closed in finally.
	 */
	public void imprimeCartaCorrecao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			List<BigDecimal> nunotas = parseNunotas(ctx);
			CartaCorrecaoHelper helper = new CartaCorrecaoHelper();
			helper.imprimeCartasCorrecao(nunotas);
			ServicosNFeHelper2.RelatorioServicosNfe relatorioServicos = helper.getRelatorioServicos();

			ComercialNFEUtils.montaResultado(ctx, relatorioServicos);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			// The Jape session closes first and the JDBC session after it. Both calls run even
			// when the other resource was never opened.
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Reads the text of every "nota" child of the required "notas" element as a BigDecimal.
	 * imprimeCartaCorrecao and criarNotaSubstituta use it.
	 */
	private List<BigDecimal> parseNunotas(ServiceContext ctx) throws Exception {
		Element notasElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");
		return (List<BigDecimal>) XMLUtils.getChildrenContentAsBigDecimalCollection(notasElement, "nota");
	}

	/**
	 * The EJB lifecycle callbacks hold no resources, so activation, creation, passivation and
	 * removal have nothing to do.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbCreate() throws CreateException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	/**
	 * Screens the selected service notes with ValidadorNFSe. It returns the warnings per note and
	 * the notes left in the batch after screening, in two separate elements of the response.
	 */
	public void executaTriagemNFeServico(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		EntityFacade dwfFacade = null;
		try {
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();
			// The IN list comes from buildListaNumeroNota. For the children "7" and " 012 " it is
			// "( 7,12)", which is appended directly to the finder text.
			String numeroNotaCollection = buildListaNumeroNota(ctx.getRequestBody().getChild("notas"));
			FinderWrapper finder = new FinderWrapper("CabecalhoNota",
					"this.NUNOTA IN " + numeroNotaCollection);

			Collection<DynamicVO> cabecalhoNotaCol = dwfFacade.findByDynamicFinderAsVO(finder);

			ValidadorNFSe validadorNFSe = new ValidadorNFSe();
			validadorNFSe.setLoteNFEs(cabecalhoNotaCol);
			// ValidadorNFSe is used in a fixed order: set the batch, run the screening, then read
			// the warnings and the remaining batch, both of which reflect that screening.
			validadorNFSe.executaTriagem();

			Element avisosElement = buildAvisosFromMap(validadorNFSe.gerarAvisos());
			Element notasAprovadas = buildNotasFromColl(validadorNFSe.getLote());

			ctx.getBodyElement().addContent(avisosElement);
			ctx.getBodyElement().addContent(notasAprovadas);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Generates the EPEC/DPEC for the selected notes. Notes whose company CGC is 11 characters
	 * long are dropped first, the rest are confirmed, and only confirmed notes reach the
	 * generation. The CentralCompraVenda context property is set for the whole call and removed in
	 * finally.
	 */
	public void gerarDpec(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);

			Collection<BigDecimal> lisNotasSelecionadas = buildListaNotas(ctx);
			// The version is resolved before the filter below, so it covers notes that will later
			// be dropped.
			int versao = ServicosNFeHelper2.resolveVersoesNFe(lisNotasSelecionadas);

			Collection<BigDecimal> notasConfirmadas = new ArrayList<BigDecimal>();
			// Filtra as notas com CPF do emitente
			removerNotasEmitenteComCPF(lisNotasSelecionadas);
			if (lisNotasSelecionadas.isEmpty()) {
				throw SKError.registry(TSLevel.ERROR, "COM_E00089", new Exception(
						"Todas as notas selecionadas são de empresas do tipo \"Pessoa Física\" e não podem ser enviadas para EPEC."));
			}

			// confirmarNotas fills notasConfirmadas and returns the rule data, which
			// montaResultado later uses for liberation and print output.
			BarramentoRegra.DadosBarramento dadosBarramento = confirmarNotas(lisNotasSelecionadas, notasConfirmadas);

			ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe = null;
			if (versao >= 2) {
				ServicosNFeHelper2 helper = ServicosNFeHelper2.build();
				// With no confirmed note, helper2 is not called, but its report is still read and
				// written to the response.
				if (!notasConfirmadas.isEmpty()) {
					helper.gerarDPEC(notasConfirmadas);
				}
				relatorioServicosNfe = helper.getRelatorioServicos();
			} else {
				ServicosNFeHelper servicosNfeHelper = new ServicosNFeHelper();
				servicosNfeHelper.prepararInformacoesNfe(lisNotasSelecionadas);
				// The older helper prepares with the filtered selection and runs its DPEC
				// selection. Its selected list is then replaced with the confirmed notes, so
				// gerarDPEC acts only on those.
				servicosNfeHelper.selecaoNotasDPEC(true);
				servicosNfeHelper.getInformacoesLoteNfe().setLisNotasSelecionadas(notasConfirmadas);
				servicosNfeHelper.gerarDPEC(true);
				relatorioServicosNfe = servicosNfeHelper.getRelatorioServicosNfe();
			}
			ComercialNFEUtils.montaResultado(ctx, relatorioServicosNfe, dadosBarramento);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// The context property is removed before the session closes, and on every path.
			JapeSessionContext.removeProperty("br.com.meldaria.com.CentralCompraVenda");
			JapeSession.close(hnd);
		}
	}

	@SuppressWarnings("unused")
	public void gerarInutilizacaoDeNumeracaoNFE(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			NotaEletronicaUtil.validarInutilizacao(((AuthenticationInfo) ctx.getAutentication()).getUserID(),
					EntityFacadeFactory.getDWFFacade());

			Element inutilizacaoNfeEl = XMLUtils.getRequiredChild(ctx.getRequestBody(), "inutilizacaoNfe");
			XMLUtils.printFromDebug(inutilizacaoNfeEl);
			if (inutilizacaoNfeEl == null) {
				throw SKError.registry(TSLevel.ERROR, "COM_E00090", new IllegalArgumentException(
						"Xml de requisição inválido para o serviço: gerarInutilizacaoDeNumeracaoNFE"));
			}

			BigDecimal codemp = XMLUtils.getRequiredAttributeAsBigDecimal(inutilizacaoNfeEl, "codemp");
			BigDecimal nuIni = XMLUtils.getRequiredAttributeAsBigDecimal(inutilizacaoNfeEl, "nuIni");
			// The request attribute is named nuFim, but the value goes into the field set by
			// setNuFin.
			BigDecimal nuFin = XMLUtils.getRequiredAttributeAsBigDecimal(inutilizacaoNfeEl, "nuFim");
			Timestamp datamov = XMLUtils.getRequiredAttributeAsTimestamp(inutilizacaoNfeEl, "datamov");
			String modelo = XMLUtils.getRequiredAttributeAsString(inutilizacaoNfeEl, "modelo");
			String serienota = XMLUtils.getRequiredAttributeAsString(inutilizacaoNfeEl, "serienota");
			String justificativa = XMLUtils
					.getRequiredAttributeAsString(inutilizacaoNfeEl, "justificativa");
			// The justification is sent only after trocaCaracterPorEspaco has turned the
			// characters it targets into spaces.
			justificativa = ComercialNFEUtils.trocaCaracterPorEspaco(justificativa);

			ServicosNFeHelper.InutilizaNFE inutilizacaoNFE = new ServicosNFeHelper.InutilizaNFE();
			inutilizacaoNFE.setCodEmp(codemp);
			inutilizacaoNFE.setNuIni(nuIni);
			inutilizacaoNFE.setNuFin(nuFin);
			inutilizacaoNFE.setModelo(modelo);
			inutilizacaoNFE.setSerieNota(serienota);
			inutilizacaoNFE.setDataMov(datamov);
			inutilizacaoNFE.setJustificativa(justificativa);

			DynamicVO empresaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
					.findEntityByPrimaryKeyAsVO("Empresa", codemp);

			ServicosNFeHelper2.RelatorioServicosNfe relatorioServicos = null;
			if (empresaVO.asInt("EmpresaFinanceiro.VERSAONFE") >= 401) {
				ServicosNFeHelper2 helper = ServicosNFeHelper2.build();
				helper.inutilizarNumeracaoNFe(inutilizacaoNFE);
				relatorioServicos = helper.getRelatorioServicos();
			} else {
				ServicosNFeHelper servicosNfeHelper = new ServicosNFeHelper();
				// The older helper needs the company's information loaded before it can void the
				// range.
				servicosNfeHelper.prepararInformacoesEmpresa(inutilizacaoNFE.getCodEmp());
				servicosNfeHelper.gerarInutilizacaoDeNumeracaoNFE(inutilizacaoNFE);
				relatorioServicos = servicosNfeHelper.getRelatorioServicosNfe();
			}

			ComercialNFEUtils.montaResultado(ctx, relatorioServicos);
		} catch (Exception e) {
			// Unlike most methods here, the failure goes through throwExceptionRollingBack with
			// the SessionContext stored by setSessionContext.
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	@SuppressWarnings("resource")
	public void gerarLote(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		Trace.Span gerarLoteTracer = Trace.start("MGECom-Model", null,
				"br.com.meldaria.mgecomercial.model.facades.ServicosNfeSPBean.gerarLote");
		gerarLoteTracer.setContext("GerarLote");
		gerarLoteTracer.markAsParent();
		try {
			hnd = JapeSession.open();
			CACHelper cacHelper = new CACHelper();

			JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
			// This property and the two optional ones below are set on the JapeSession opened
			// above. The CentralCompraVenda one is set through JapeSessionContext.
			JapeSession.putProperty("br.com.meldaria.mgecom.validar.controle.acesso.confirmacao", Boolean.TRUE);

			String sessaoNota = null;

			// The inner try finalizes the note session before the outer finally removes the
			// context property and closes the Jape session.
			try {
				Element notasElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");

				// Only the exact value "S" turns on client events or the confirmation for XML
				// generation of rejected notes. Any other value, or no attribute at all, leaves
				// them off.
				if ("S".equals(XMLUtils.getAttributeAsString(notasElement, "habilitaClientEvent"))) {
					JapeSession.putProperty("br.com.meldaria.com.habilita.client.event", true);
				}

				if ("S".equals(XMLUtils.getAttributeAsString(notasElement, "confirmaGeracaoXmlRejeitado"))) {
					JapeSession.putProperty("br.com.meldaria.com.confirmaGeracaoXmlRejeitado", true);
				}

				Collection<BigDecimal> numerosNotas = buildListaNotas(ctx);
				// The optional txProperties child is passed to setupTxProperties before any note
				// is processed.
				CACHelper.setupTxProperties(notasElement.getChild("txProperties"));

				boolean utilizaPlanejamento = MGECoreParameter
						.getParameterAsBoolean("com.utiliza.planej.entrega.cestas.skw");
				// The check runs before the notes are registered in CentralNotasUtil. If an origin
				// note is pending, COM_E00100 is thrown and no registration takes place.
				if (utilizaPlanejamento) {
					verificarNotaOrigemConfirmada(numerosNotas);
				}

				sessaoNota = CentralNotasUtil.registrarSessaoNotas(numerosNotas);

				int versaoNFe = ServicosNFeHelper2.resolveVersoesNFe(numerosNotas);

				if (versaoNFe >= 2) {
					ServicosNFeHelper2.gerarLoteNFeVersao2(numerosNotas);
				} else if (versaoNFe >= 1) {
					// gerarLoteNFeVersao1 reads the note list from ctx again instead of using
					// numerosNotas.
					gerarLoteNFeVersao1(ctx);
				}

				cacHelper.gerarArquivoEDI(numerosNotas, ctx);
			} finally {
				CentralNotasUtil.finalizaSessao(sessaoNota);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSessionContext.removeProperty("br.com.meldaria.com.CentralCompraVenda");
			JapeSession.close(hnd);
			gerarLoteTracer.end();
		}
	}

	@SuppressWarnings("unused")
	private void gerarLoteNFeVersao1(ServiceContext ctx) throws Exception {
		Collection<BigDecimal> numerosNotas = buildListaNotas(ctx);
		ServicosNFeHelper servicosNfeHelper = new ServicosNFeHelper();
		servicosNfeHelper.prepararInformacoesNfe(numerosNotas);
		servicosNfeHelper.selecaoNotasLote(true);

		Collection<BigDecimal> notasConfirmadas = new ArrayList<BigDecimal>();
		BarramentoRegra.DadosBarramento dadosBarramento = confirmarNotas(servicosNfeHelper.getInformacoesLoteNfe()
				.getLisNotasSelecionadas(), notasConfirmadas);
		// Replacing the selection here is what keeps unconfirmed notes out of gerarLote and out of
		// the remittance step.
		servicosNfeHelper.getInformacoesLoteNfe().setLisNotasSelecionadas(notasConfirmadas);
		servicosNfeHelper.gerarLote();

		NotaRemessaHelper remessaHelper = new NotaRemessaHelper();
		remessaHelper.gerarNotasRemessa(notasConfirmadas);

		ComercialNFEUtils.montaResultado(ctx, servicosNfeHelper.getRelatorioServicosNfe(), dadosBarramento);
	}

	/**
	 * Confirms the selected service notes and sends the confirmed ones as NFS-e batches. It then
	 * appends any pending liberations and prints from the confirmation, and generates the EDI file
	 * for the whole selection.
	 */
	public void gerarLoteServico(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		String sessaoNota = null;
		try {
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(false);
			hnd.setCanTimeout(false);

			JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);

			CACHelper cacHelper = new CACHelper();
			Collection<BigDecimal> lisNotasSelecionadas = buildListaNotas(ctx);
			Collection<BigDecimal> lisNotasConfirmadas = new ArrayList<BigDecimal>();
			// Confirmation happens before the note session is registered. The registration then
			// covers only the confirmed notes, which may be none.
			BarramentoRegra.DadosBarramento dadosBarramento = confirmarNotas(lisNotasSelecionadas, lisNotasConfirmadas);

			sessaoNota = CentralNotasUtil.registrarSessaoNotas(lisNotasConfirmadas);

			// With no confirmed note, gerarLoteNFSe is skipped, and neither its resultado element
			// nor its follow-up element appears.
			if (!lisNotasConfirmadas.isEmpty()) {
				gerarLoteNFSe(ctx, lisNotasConfirmadas, lisNotasSelecionadas);
			}

			if (!dadosBarramento.getLiberacoesSolicitadas().isEmpty()) {
				ctx.getBodyElement().addContent(
						LiberacaoAlcadaHelper.buildXMLLiberacoesPendentes(dadosBarramento
								.getLiberacoesSolicitadas()));
			}
			if (!dadosBarramento.getImpressoesSolicitadas().isEmpty()) {
				ctx.getBodyElement().addContent(
						ImpressaoSolicitada.buildImpressoesElementFromCollection(dadosBarramento
								.getImpressoesSolicitadas()));
			}
			cacHelper.gerarArquivoEDI(lisNotasSelecionadas, ctx);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			CentralNotasUtil.finalizaSessao(sessaoNota);
			JapeSessionContext.removeProperty("br.com.meldaria.com.CentralCompraVenda");
			JapeSession.close(hnd);
		}
	}

	/**
	 * Splits the confirmed notes into a normal batch and a substitution batch, sends both, prints
	 * them, and appends the counters and the follow-up of rejected notes. The substitution query
	 * runs over lisNotasSelecionadas, while the normal batch starts as a copy of
	 * lisNotasConfirmadas.
	 */
	private void gerarLoteNFSe(ServiceContext ctx, Collection<BigDecimal> lisNotasConfirmadas,
			Collection<BigDecimal> lisNotasSelecionadas) throws Exception {
		NFSeHelpper nfseHelpper = new NFSeHelpper();
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			// This opens a nested session and its own JDBC session. Both are closed in finally.
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Collection<BigDecimal> listaNotasSubstituicao = new ArrayList<BigDecimal>();
			// A copy, so the removals below do not change the caller's confirmed collection.
			Collection<BigDecimal> notasEnvio = new ArrayList<BigDecimal>(lisNotasConfirmadas);

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CAB.NUNOTA ");
			sql.appendSql("FROM ");
			sql.appendSql("TGFCAB CAB ");
			sql.appendSql("INNER JOIN TSIEMP EMP ON EMP.CODEMP = CAB.CODEMP ");
			sql.appendSql("INNER JOIN TSICID CID ON CID.CODCID = EMP.CODCID ");
			sql.appendSql("AND CID.TEMSUBSTITNFSE = 'S' ");
			sql.appendSql("AND CID.NFSETEMPLATESUBST = 'S' ");
			sql.appendSql("WHERE CAB.NUNOTASUB IS NOT NULL AND ");
			// Only selected notes that have a NUNOTASUB and whose company's city has both
			// substitution flags set to 'S' are returned.
			sql.appendSql(SQLUtils.buildINClauseByValues("CAB.NUNOTA", lisNotasSelecionadas));
			rs = sql.executeQuery();
			BigDecimal nota = BigDecimal.ZERO;
			DynamicVO cabVO = null;
			boolean provedorServicoSubstituicao = false;
			while (rs.next()) {
				nota = rs.getBigDecimal(1);
				// Each candidate is loaded to read its company city's CODMUNFIS, which is then
				// passed to usaSubstituicaoEspecifica.
				cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
						new Object[] { nota });
				int codigoMunicipio = cabVO.asInt("Empresa.Cidade.CODMUNFIS");
				NFSeHelpper nfsehelpper = new NFSeHelpper();
				// The flag is decided for each nota by that nota's municipality.
				provedorServicoSubstituicao = nfsehelpper.usaSubstituicaoEspecifica(codigoMunicipio);
				if (provedorServicoSubstituicao) {
					// A municipality with its own substitution flow takes the nota out of the
					// normal batch and sends it by substitution. Any other municipality leaves
					// the normal batch as it is.
					listaNotasSubstituicao.add(nota);
					// Example: confirmed {10, 20}, and row 20 uses specific substitution.
					// notasEnvio becomes {10} and listaNotasSubstituicao {20}. Removing a note
					// that is not in notasEnvio changes nothing.
					notasEnvio.remove(nota);
				}
			}

			if (!notasEnvio.isEmpty()) {
				// The normal batch goes out before the substitution batch. The counters read later
				// come from this nfseHelpper, not from the per-row instances above.
				nfseHelpper.enviarLoteNFSe(notasEnvio);
			}
			// The cancellation is validated with user code zero and a fixed justification, against
			// each nota sent by substitution.
			if (!listaNotasSubstituicao.isEmpty()) {
				BigDecimal codUsuLogado = BigDecimal.ZERO;
				String justificativa = "Este é um cancelamento por substituição.";
				CentralCabecalhoNota.CancelamentoNotaCtx cancelNotaCtx = new CentralCabecalhoNota.CancelamentoNotaCtx(
						codUsuLogado, justificativa);
				// One CentralCabecalhoNota and one acompanhamentos element serve every
				// substitution note. The element only collects what validaCancelamentoNota adds
				// and is not placed in the response.
				CentralCabecalhoNota centralcab = new CentralCabecalhoNota();
				Element acompanhamentos = new Element("acompanhamentos");
				for (BigDecimal notaSubstituicao : listaNotasSubstituicao) {
					cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
							new Object[] { notaSubstituicao });
					// Each note is validated before the substitution batch is sent. An exception
					// from any validation stops the batch from going out.
					centralcab.validaCancelamentoNota(cancelNotaCtx, acompanhamentos, cabVO);
				}
				nfseHelpper.enviarLoteSubstituicaoNFSe(listaNotasSubstituicao);
			}

			/*
			 * Imprime AS NFS-e e Substituidas
			 */
			Collection<BigDecimal> listaNotasImpressao = new ArrayList<BigDecimal>();
			// Printing covers the normal batch first and then the substitution batch.
			listaNotasImpressao.addAll(notasEnvio);
			listaNotasImpressao.addAll(listaNotasSubstituicao);

			ImpressaoNotaHelpper impressaoHelpper = nfseHelpper.imprimeNFSe(listaNotasImpressao);
			if (impressaoHelpper != null && !impressaoHelpper.getImpressoesSolicitadas().isEmpty()) {
				ctx.getBodyElement().addContent(impressaoHelpper.getImpressoesSolicitadasElement());
			}
			// The rejected notes are searched among all selected notes after both sends, so their
			// status reflects what the sends left.
			Collection<BigDecimal> notasReprovadas = buscaNotasServicoReprovadas(lisNotasSelecionadas);
			Element acompanhamentosNotas = ComercialUtils.buscaAcompanhamentosNotas(notasReprovadas);

			Element result = new Element("resultado");
			result.setAttribute("qtdRps", String.valueOf(nfseHelpper.getQtdRPSGerados()));
			result.setAttribute("qtdNFSe", String.valueOf(nfseHelpper.getQtdNFSeCriadas()));
			ctx.getBodyElement().addContent(result);
			ctx.getBodyElement().addContent(acompanhamentosNotas);
		} finally {
			// Released in finally: the statement, the result set, the JDBC session and the nested
			// Jape session, all even when the query fails.
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Confirms the selected notes that are not yet confirmed, then builds batches by document type
	 * and runs the after-confirmation steps for each note. In portal mode a ResumoConfirmacaoLote
	 * collects per-note messages, and the response carries that summary instead of qtdNotas.
	 */
	public void confirmarNotas(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(false);
			hnd.setCanTimeout(false);

			JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Collection<BigDecimal> lisNotasSelecionadas = buildListaNotas(ctx);
			Collection<BigDecimal> lisNotasNaoConfirmadas = new ArrayList<BigDecimal>();
			Collection<BigDecimal> lisNotasConfirmadas = new ArrayList<BigDecimal>();

			Element notasElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");
			// Request attributes become session properties before confirmation, so the code that
			// confirms and compensates can read them.
			JapeSession.putProperty("CabecalhoNota.confirmacao.ehPedido.Web", XMLUtils.getAttributeAsBoolean(
					notasElement, "pedidoWeb"));
			JapeSession
					.putProperty("br.com.meldaria.mgecomercial.confirma.nota.central", XMLUtils.getAttributeAsBoolean(
							notasElement, "confirmacaoCentralNota"));

			JapeSession.putProperty("liberacao.limites.compensar.automatico", XMLUtils.getAttributeAsBoolean(
					notasElement, "compensarNotaAutomaticamente"));

			CACHelper.setupTxProperties(notasElement.getChild("txProperties"));

			boolean podeAprovarNFeNFSe = XMLUtils.getAttributeAsBoolean(notasElement, "aprovarNFeNFSe");
			boolean confirmacaoEmLotePortal = XMLUtils.getAttributeAsBoolean(notasElement, "confirmacaoPortal");

			ResumoConfirmacaoLote resumo = null;
			// Portal mode stores the summary in a session property. It also changes how errors are
			// handled: per-note failures in the loop below are recorded instead of rethrown.
			if (confirmacaoEmLotePortal) {
				resumo = new ResumoConfirmacaoLote();
				JapeSession.putProperty("br.com.meldaria.modelcore.comercial.confirmacao.lote.RESUMO_CONFIRMACAO_LOTE",
						resumo);
			}

			DynamicVO cabVO;
			for (BigDecimal nuNota : lisNotasSelecionadas) {

				cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
						new Object[] { nuNota });
				// Notes whose STATUSNOTA is "L" are left out. For example, {1 with L, 2 with A}
				// keeps only 2. If every note is "L", COM_E00091 is thrown before anything is
				// registered.
				if (!"L".equals(cabVO.asString("STATUSNOTA"))) {
					lisNotasNaoConfirmadas.add(nuNota);
				}
			}
			if (lisNotasNaoConfirmadas.size() == 0) {
				throw SKError.registry(TSLevel.ERROR, "COM_E00091", new Exception("Nota(s) já confirmada(s)"));
			}

			String sessaoNotas = null;

			try {
				sessaoNotas = CentralNotasUtil.registrarSessaoNotas(lisNotasNaoConfirmadas);
				// Only the notes still to be confirmed are registered and confirmed. The rule data
				// returned here drives the batch, print and liberation output below.
				BarramentoRegra.DadosBarramento dadosBarramento = confirmarNotas(lisNotasNaoConfirmadas,
						lisNotasConfirmadas);
				if (!lisNotasConfirmadas.isEmpty()) {

					Collection<BigDecimal> lisNotasNFe = new ArrayList<BigDecimal>();
					Collection<BigDecimal> lisNotasNFSe = new ArrayList<BigDecimal>();
					Collection<BigDecimal> lisNotasCTe = new ArrayList<BigDecimal>();
					for (BigDecimal nuNota : lisNotasConfirmadas) {

						cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
								new Object[] { nuNota });
						// The first matching type wins: NF-e, then NFS-e, then CT-e or CT-e OS. A
						// note that matches none lands in no list.
						if (ComercialUtils.ehNFE(cabVO)) {
							lisNotasNFe.add(nuNota);
						} else if (ComercialUtils.ehNFSE(cabVO)) {
							lisNotasNFSe.add(nuNota);
						} else if (ComercialUtils.ehCTE(cabVO) || ComercialUtils.ehCTeOS(cabVO)) {
							lisNotasCTe.add(nuNota);
						}
					}

					// Mixing NF-e and NFS-e without aprovarNFeNFSe fails here, after the notes
					// have already been confirmed.
					if (!podeAprovarNFeNFSe && !lisNotasNFSe.isEmpty() && !lisNotasNFe.isEmpty()) {
						throw SKError.registry(TSLevel.ERROR, "COM_E00092", new Exception(
								"Não é possivel gerar lotes de NF-e e NFS-e do mesmo conjunto de notas."));
					}

					// Only one branch runs. In the mixed case each type gets its own batch, and
					// the NFS-e list is passed as both confirmed and selected. The single-type
					// branches pass lisNotasConfirmadas whole, so with {1 NF-e, 2 CT-e} both notes
					// go to gerarLoteNFeVersao2. CT-e batches and print output are reached only
					// when the earlier lists are empty.
					if (podeAprovarNFeNFSe && !lisNotasNFSe.isEmpty() && !lisNotasNFe.isEmpty()) {
						ServicosNFeHelper2.gerarLoteNFeVersao2(lisNotasNFe);
						gerarLoteNFSe(ctx, lisNotasNFSe, lisNotasNFSe);
					} else if (!lisNotasNFSe.isEmpty()) {
						gerarLoteNFSe(ctx, lisNotasConfirmadas, lisNotasSelecionadas);
					} else if (!lisNotasNFe.isEmpty()) {
						ServicosNFeHelper2.gerarLoteNFeVersao2(lisNotasConfirmadas);
					} else if (!lisNotasCTe.isEmpty()) {
						ServicosCTeHelper.gerarLoteCTe(lisNotasCTe);
					} else if (!dadosBarramento.getImpressoesSolicitadas().isEmpty()) {
						ctx.getBodyElement().addContent(
								ImpressaoSolicitada.buildImpressoesElementFromCollection(dadosBarramento
										.getImpressoesSolicitadas()));
					}

					Element avisos = new Element("avisos");
					for (BigDecimal nuNota : lisNotasConfirmadas) {
						// The note is reloaded after the batch steps, so STATUSNOTA and
						// AGRUPFINNOTA are read as they stand after confirmation.
						cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
								new Object[] { nuNota });
						try {
							Collection<String> strAvisos = CACHelper.executarAposConfirmacao(hnd, dadosBarramento,
									cabVO, ctx, true);
							// só agrupa nota confirmada e nota que não seja NFE e NFSE
							if ("L".equals(cabVO.asString("STATUSNOTA")) && "S".equals(cabVO.asString("AGRUPFINNOTA"))) {
								if (!ComercialUtils.ehNFE(cabVO) && !ComercialUtils.ehNFSE(cabVO)) {
									processarAgrupamentoFinanceiro(cabVO, resumo, dadosBarramento);
								}
							}
							// Each returned message becomes an aviso element tagged with the
							// note's NUNOTA.
							Iterator<String> ite = strAvisos.iterator();
							while (ite.hasNext()) {
								Element aviso = new Element("aviso");
								XMLUtils.setAttibuteValue(aviso, "nunota", nuNota.toString());
								aviso.addContent(ite.next());
								avisos.addContent(aviso);
							}
						} catch (SolicitacaoCompraException e) {
							Element aviso = new Element("aviso");
							XMLUtils.setAttibuteValue(aviso, "nunota", nuNota.toString());
							aviso.addContent(e.getMessage());
							avisos.addContent(aviso);
							if (resumo != null) {
								resumo.addMensagem(nuNota, new ResumoConfirmacaoLote.Mensagem(
										ResumoConfirmacaoLote.TipoMensagem.AVISO, e.getMessage()));
							}
						} catch (Exception e) {
							if (resumo == null) {
								throw e;
							} else {
								resumo.addMensagem(nuNota, new ResumoConfirmacaoLote.Mensagem(
										ResumoConfirmacaoLote.TipoMensagem.AVISO, e.getMessage()));
							}
						}
					}
					// The avisos element is appended only when it has at least one child.
					if (avisos.getChildren().size() > 0) {
						ctx.getBodyElement().addContent(avisos);
					}
				}

				// Pending liberations are sent back only outside portal mode.
				if (resumo == null) {
					if (!dadosBarramento.getLiberacoesSolicitadas().isEmpty()) {
						ctx.getBodyElement().addContent(
								LiberacaoAlcadaHelper.buildXMLLiberacoesPendentes(dadosBarramento
										.getLiberacoesSolicitadas()));
					}
				}
			} finally {
				// The note session is finalized in this inner finally, before the summary or the
				// count is written.
				CentralNotasUtil.finalizaSessao(sessaoNotas);
			}

			if (resumo != null) {
				ctx.getBodyElement().addContent(resumo.buildXmlResumoConfirmacaoLote());
			} else {
				// Outside portal mode the body gets a qtdNotas attribute with the number of notes
				// confirmed in this call.
				XMLUtils.setAttibuteValue(ctx.getBodyElement(), "qtdNotas", lisNotasConfirmadas.size());
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSessionContext.removeProperty("br.com.meldaria.com.CentralCompraVenda");
			JapeSession.close(hnd);
		}
	}

	/**
	 * Sends the selected notes as an NFS-e batch with no confirmation, no substitution split and
	 * no printing. It reports the RPS and NFS-e counters of the same helper.
	 */
	public void gerarLoteServicoMGE(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(false);
			hnd.setCanTimeout(false);

			Collection<BigDecimal> lisNotasSelecionadas = buildListaNotas(ctx);
			NFSeHelpper nfseHelpper = new NFSeHelpper();
			nfseHelpper.enviarLoteNFSe(lisNotasSelecionadas);

			Element result = new Element("resultado");
			result.setAttribute("qtdRps", String.valueOf(nfseHelpper.getQtdRPSGerados()));
			result.setAttribute("qtdNFSe", String.valueOf(nfseHelpper.getQtdNFSeCriadas()));

			ctx.getBodyElement().addContent(result);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the XML file of the first selected note, built with the geracaoApenasXmlConferencia
	 * session property set. With an empty selection nothing is generated and null is returned. The
	 * older generator takes the note number as an int.
	 */
	public byte[] gerarXMLDaNotaEmArquivo(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		byte[] arquivoNFe = null;
		try {
			hnd = JapeSession.open();
			JapeSession.putProperty("geracaoApenasXmlConferencia", true);

			Collection<BigDecimal> lisNotasSelecionadas = buildListaNotas(ctx);
			int versao = ServicosNFeHelper2.resolveVersoesNFe(lisNotasSelecionadas);

			Iterator<BigDecimal> iteNota = lisNotasSelecionadas.iterator();
			if (iteNota.hasNext()) {
				BigDecimal numeroNota = iteNota.next();
				if (versao >= 2) {
					arquivoNFe = ServicosNFeHelper2.build().gerarXMLDaNotaEmArquivo(numeroNota);
				} else {
					GeradorXmlNFe geradorXMLNFE = new GeradorXmlNFe();
					arquivoNFe = geradorXMLNFE.gerarXMLDaNotaEmArquivo(numeroNota.intValue());
				}
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
		return arquivoNFe;
	}

	/**
	 * Returns the follow-up entries of the selected notes. Only a JDBC session is opened here,
	 * with no Jape session, and an empty selection raises COM_E00093.
	 */
	public void getAcompanhamentosNota(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			Collection<BigDecimal> lisNotasSelecionadas = buildListaNotas(ctx);
			if (lisNotasSelecionadas.size() < 1) {
				throw SKError.registry(TSLevel.ERROR, "COM_E00093", new IllegalArgumentException(
						"Ao menos 1 (uma) nota deve ser selecionada!"));
			}

			Element acompanhamentosNotas = ComercialUtils.buscaAcompanhamentosNotas(lisNotasSelecionadas);
			ctx.getBodyElement().addContent(acompanhamentosNotas);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Prints boleto slips through the older helper whatever the notes' version, then writes its
	 * report.
	 */
	public void imprimeBoleto(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Collection<BigDecimal> lisNotasSelecionadas = buildListaNotas(ctx);
			ServicosNFeHelper servicosNfeHelper = new ServicosNFeHelper();
			servicosNfeHelper.prepararInformacoesNfe(lisNotasSelecionadas);
			servicosNfeHelper.imprimeBoleto();
			ComercialNFEUtils.montaResultado(ctx, servicosNfeHelper.getRelatorioServicosNfe());
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Prints the DANFE of the selected notes or of every note tied to an OC. The OC path is taken
	 * only when both oc and codempOc attributes are present. The impressaoDanfeSimplicado flag is
	 * stored as a session property for the print step.
	 */
	public void imprimeDanfe(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			Element notasElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");
			BigDecimal oc = XMLUtils.getAttributeAsBigDecimal(notasElement, "oc");
			BigDecimal empOC = XMLUtils.getAttributeAsBigDecimal(notasElement, "codempOc");
			Boolean danfeSimplificado = XMLUtils.getAttributeAsBoolean(notasElement, "impressaoDanfeSimplicado");
			JapeSession.putProperty("impresao.danfe.simplicado", danfeSimplificado);

			Collection<BigDecimal> lisNotasSelecionadas;
			// caso a impressão do danfe seja advinda de uma Ordem de Carga
			if (oc != null && empOC != null) {
				lisNotasSelecionadas = new ArrayList<BigDecimal>();
				// An OC note is one whose TIPMOV is not 'F' and that has a TGFROM row with the
				// given ORDEMCARGA and CODEMPOC pointing at its NUNOTA.
				Collection<DynamicVO> notas = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota",
						"this.TIPMOV <> 'F' AND EXISTS (SELECT 1 FROM TGFROM ROM "
								+ "WHERE ROM.ORDEMCARGA = ? AND ROM.CODEMPOC = ? "
								+ "AND ROM.NUNOTA = this.NUNOTA)", new Object[] { oc, empOC }));
				if (notas.isEmpty()) {
					throw SKError.registry(TSLevel.ERROR, "COM_E00094", new IllegalArgumentException(
							"Não há faturas para a Ordem de Carga selecionada. Confirme a OC antes de imprimir o DANFE!"));
				}
				for (DynamicVO vo : notas) {
					lisNotasSelecionadas.add(vo.asBigDecimal("NUNOTA"));
				}
			} else {
				lisNotasSelecionadas = buildListaNotas(ctx);
			}
			// The version is resolved before the empty check. The empty check matters only for the
			// request path, because the OC path already threw COM_E00094 when no note was found.
			int versao = ServicosNFeHelper2.resolveVersoesNFe(lisNotasSelecionadas);
			ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe = null;
			Iterator<?> iteNota = lisNotasSelecionadas.iterator();
			if (!iteNota.hasNext()) {
				throw SKError.registry(TSLevel.ERROR, "COM_E00095", new IllegalArgumentException(
						"Nenhuma nota foi selecionada!"));
			}
			if (versao >= 2) {
				ServicosNFeHelper2 helper = ServicosNFeHelper2.build();
				helper.imprimirDanfe(lisNotasSelecionadas);
				relatorioServicosNfe = helper.getRelatorioServicos();
			} else {
				ServicosNFeHelper servicosNfeHelper = new ServicosNFeHelper();
				servicosNfeHelper.prepararInformacoesNfe(lisNotasSelecionadas);
				servicosNfeHelper.selecaoImprimeDanfe();
				servicosNfeHelper.imprimeDanfe();
			}
			ComercialNFEUtils.montaResultado(ctx, relatorioServicosNfe);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Marks the selected notes as pending return through either helper. No result element is
	 * written to the response.
	 */
	public void marcarComoPendenteDeRetorno(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Collection<BigDecimal> lisNotasSelecionadas = buildListaNotas(ctx);
			int versao = ServicosNFeHelper2.resolveVersoesNFe(lisNotasSelecionadas);
			if (versao >= 2) {
				ServicosNFeHelper2 helper = ServicosNFeHelper2.build();
				helper.marcarComoPendenteDeRetorno(lisNotasSelecionadas);
			} else {
				ServicosNFeHelper servicosNfeHelper = new ServicosNFeHelper();
				servicosNfeHelper.prepararInformacoesNfe(lisNotasSelecionadas);
				servicosNfeHelper.selecaoNotasParaPendenteRetorno();
				servicosNfeHelper.marcarComoPendenteDeRetorno();
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Marks the DANFE for security printing. The older helper receives false here, while
	 * marcarDanfeContigencia passes true and then numbers the DANFEs.
	 */
	public void marcarDanfeSeguranca(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Collection<BigDecimal> lisNotasSelecionadas = buildListaNotas(ctx);

			int versao = ServicosNFeHelper2.resolveVersoesNFe(lisNotasSelecionadas);
			ServicosNFeHelper2.RelatorioServicosNfe relatorioServicos = null;
			if (versao >= 2) {
				ServicosNFeHelper2 helper = ServicosNFeHelper2.build();
				helper.marcarDanfeSeguranca(lisNotasSelecionadas);
				relatorioServicos = helper.getRelatorioServicos();
			} else {
				ServicosNFeHelper servicosNfeHelper = new ServicosNFeHelper();
				servicosNfeHelper.prepararInformacoesNfe(lisNotasSelecionadas);
				servicosNfeHelper.marcarDanfeSeguranca(false);
				relatorioServicos = servicosNfeHelper.getRelatorioServicosNfe();
			}
			ComercialNFEUtils.montaResultado(ctx, relatorioServicos);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Offline-contingency entry point: marcarDanfeContigencia with the flag true.
	 */
	public void marcarContigenciaOffLine(ServiceContext ctx) throws MGEModelException {
		marcarDanfeContigencia(ctx, true);
	}

	/**
	 * Security DANFE entry point that confirms first: marcarDanfeContigencia with the flag false.
	 */
	public void marcarDanfeSegurancaConfirmando(ServiceContext ctx) throws MGEModelException {
		marcarDanfeContigencia(ctx, false);
	}

	@SuppressWarnings("resource")
	private void marcarDanfeContigencia(ServiceContext ctx, boolean ehContigenciaOffLine) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
			JapeSessionContext.putProperty("br.com.meldaria.mgecom.centralnotas.danfe.seguranca.confirmando",
					Boolean.TRUE);
			Collection<BigDecimal> lisNotasSelecionadas = buildListaNotas(ctx);

			int versao = ServicosNFeHelper2.resolveVersoesNFe(lisNotasSelecionadas);
			Collection notasConfirmadas = new ArrayList();

			BarramentoRegra.DadosBarramento dadosBarramento = confirmarNotas(lisNotasSelecionadas, notasConfirmadas);

			ServicosNFeHelper2.RelatorioServicosNfe relatorioServicos = null;
			if (versao >= 2) {
				ServicosNFeHelper2 helper = ServicosNFeHelper2.build();

				// When nothing was confirmed, no marking happens, but the report and the rule data
				// are still written.
				if (!notasConfirmadas.isEmpty()) {
					if (ehContigenciaOffLine) {
						helper.marcarContigenciaOffLine(notasConfirmadas);
					} else {
						helper.marcarDanfeSeguranca(notasConfirmadas);
					}
				}
				relatorioServicos = helper.getRelatorioServicos();
			} else {
				ServicosNFeHelper servicosNfeHelper = new ServicosNFeHelper();
				servicosNfeHelper.prepararInformacoesNfe(lisNotasSelecionadas);

				if (!notasConfirmadas.isEmpty()) {
					// Replacing the selection limits the marking and numbering to the confirmed
					// notes.
					servicosNfeHelper.getInformacoesLoteNfe().setLisNotasSelecionadas(notasConfirmadas);
					servicosNfeHelper.marcarDanfeSeguranca(true);
					servicosNfeHelper.numerarDanfeSegurancaImprimindo();
				}
				relatorioServicos = servicosNfeHelper.getRelatorioServicosNfe();
			}

			ComercialNFEUtils.montaResultado(ctx, relatorioServicos, dadosBarramento);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSessionContext.removeProperty("br.com.meldaria.com.CentralCompraVenda");
			JapeSession.close(hnd);
		}
	}

	/**
	 * Marks DPEC: code 4 with true in helper2, or marcarDpec in the older helper after
	 * preparation.
	 */
	public void marcarDpec(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Collection<BigDecimal> lisNotasSelecionadas = buildListaNotas(ctx);
			int versao = ServicosNFeHelper2.resolveVersoesNFe(lisNotasSelecionadas);
			ServicosNFeHelper2.RelatorioServicosNfe relatorioServicos = null;
			if (versao >= 2) {
				ServicosNFeHelper2 helper = ServicosNFeHelper2.build();
				helper.atualizarTipoEmissaoNotas(lisNotasSelecionadas, 4, true);
				relatorioServicos = helper.getRelatorioServicos();
			} else {
				ServicosNFeHelper servicosNfeHelper = new ServicosNFeHelper();
				servicosNfeHelper.prepararInformacoesNfe(lisNotasSelecionadas);
				servicosNfeHelper.marcarDpec();
				relatorioServicos = servicosNfeHelper.getRelatorioServicosNfe();
			}
			ComercialNFEUtils.montaResultado(ctx, relatorioServicos);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Runs the older helper's batch selection once, with firstTime true, and returns its report.
	 * No batch is generated here.
	 */
	public void selecaoNotasLote(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Collection<BigDecimal> lisNotasSelecionadas = buildListaNotas(ctx);

			boolean firstTime = true;
			ServicosNFeHelper servicosNfeHelper = new ServicosNFeHelper();
			servicosNfeHelper.prepararInformacoesNfe(lisNotasSelecionadas);
			servicosNfeHelper.selecaoNotasLote(firstTime);
			ComercialNFEUtils.montaResultado(ctx, servicosNfeHelper.getRelatorioServicosNfe());
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void setMarcacaoLoteRPS(ServiceContext ctx) throws MGEModelException {
		// Value of marcacao that also allows printing. getMarcacao accepts only 1 or 2.
		final int MARCAR = 2;
		JapeSession.SessionHandle hnd = null;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();
			Collection<BigDecimal> notasNFSe = buildListaNotas(ctx);
			// The marking is validated before any entity is loaded, so an invalid value changes
			// nothing.
			int marcacao = getMarcacao(ctx.getRequestBody().getChild("notas"));
			boolean ehImprimir = ehImprimir(ctx.getRequestBody().getChild("notas"));
			String listaNotas = StringUtils.getCollectionCommaSeparated(notasNFSe);
			// The IN list comes from getCollectionCommaSeparated over the numbers read from the
			// request.
			String where = "this.NUNOTA IN (" + listaNotas + ")";
			FinderWrapper finder = new FinderWrapper("CabecalhoNota", where);
			Collection<PersistentLocalEntity> cabecalhoEntityCol = dwfFacade.findByDynamicFinder(finder);
			for (PersistentLocalEntity cabecalhoEntity : cabecalhoEntityCol) {
				DynamicVO cabecalhoVO = (DynamicVO) cabecalhoEntity.getValueObject();
				// An approved note stops the loop with COM_E00096. Notes updated earlier in the
				// loop are part of the work undone by throwExceptionRollingBack.
				if ("A".equals(cabecalhoVO.asString("STATUSNFSE"))) {
					throw SKError.registry(TSLevel.ERROR, "COM_E00096", new IllegalArgumentException("Status da nota "
							+ cabecalhoVO.asBigDecimal("NUNOTA") + " deve ser diferente de 'Aprovada'!"));
				}
				// TPEMISNFSE receives the marking, and setValueObject writes it back through the
				// entity.
				cabecalhoVO.setProperty("TPEMISNFSE", BigDecimal.valueOf(marcacao));
				cabecalhoEntity.setValueObject((EntityVO) cabecalhoVO);
			}
			// Printing happens only for marking 2 with an imprimir child present. Example:
			// marcacao 2 with <imprimir/> prints every note; marcacao 1 never prints.
			if ((MARCAR == marcacao) && ehImprimir) {
				ImpressaoNotaHelpper helpperImpr = new ImpressaoNotaHelpper();
				for (BigDecimal numeroNota : notasNFSe) {
					helpperImpr.inicializaNota(numeroNota);
					helpperImpr.imprimirNota();
				}
				if (!helpperImpr.getImpressoesSolicitadas().isEmpty()) {
					// This user code comes from the request authentication, while
					// buildUsuariosElement reads usuario_logado from the session context.
					BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
					Element usuario = new Element("usuario");
					XMLUtils.setAttibuteValue(usuario, "codUsuLogado", codUsuLogado.intValue());
					Element usuarios = new Element("usuarios");
					usuarios.addContent(usuario);
					ctx.getBodyElement().addContent(usuarios);
					ctx.getBodyElement().addContent(helpperImpr.getImpressoesSolicitadasElement());
				}
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}

	private SessionContext context;

	/**
	 * Returns the correction-letter text of the first selected note and whether it has a processed
	 * event. iterator().next() runs before the version check, so an empty selection throws
	 * NoSuchElementException there. The attribute keeps its spelling prossuiEventoProcessado.
	 */
	public void getTextoCartaCorrecao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Collection<BigDecimal> lisNotas = buildListaNotas(ctx);
			BigDecimal nuNota = (lisNotas.iterator().next());
			verificaNFeVersao2(lisNotas);
			ServicosNFeHelper2 helper = ServicosNFeHelper2.build();
			Element textoElem = new Element("texto");
			textoElem.setText(helper.getTextoCartaCorrecao(nuNota));

			Element cartaCorrecaoElem = new Element("carta");
			cartaCorrecaoElem
					.setAttribute("prossuiEventoProcessado", Boolean
							.toString(helper.possuiEventoProcessado(nuNota)));
			cartaCorrecaoElem.addContent(textoElem);

			ctx.getBodyElement().addContent(cartaCorrecaoElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Sends a correction letter for the single note and text given under the required carta
	 * element. The version must be 2 or more.
	 */
	public void enviarCartaCorrecao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element cartaElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "carta");
			BigDecimal nuNota = XMLUtils.getRequiredContentChildAsBigDecimal(cartaElement, "nota");
			String texto = XMLUtils.getRequiredContentChildAsString(cartaElement, "texto");
			Collection<BigDecimal> lisNotas = new ArrayList<BigDecimal>();
			lisNotas.add(nuNota);
			verificaNFeVersao2(lisNotas);
			try {
				ServicosNFeHelper2.build().enviarCartaCorrecao(nuNota, texto);
			} catch (Exception e) {
				// When an EventNfeException is anywhere in the cause chain, the response gets the
				// note's event follow-up instead of an error. Any other failure is rethrown.
				if (ExceptionIterator.isCausedBy(e, EventNfeException.class)) {
					Element acompanhamentosElem = buscaAcompanhamentosEvento(lisNotas);
					ctx.getBodyElement().addContent(acompanhamentosElem);
				} else {
					throw e;
				}
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the event follow-up of the selected notes. An empty selection raises COM_E00097.
	 */
	public void getAcompanhamentosCCe(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		try {
			Collection<BigDecimal> lisNotasSelecionadas = buildListaNotas(ctx);
			if (lisNotasSelecionadas.size() < 1) {
				throw SKError.registry(TSLevel.ERROR, "COM_E00097", new IllegalArgumentException(
						"Ao menos 1 (uma) nota deve ser selecionada!"));
			}
			Element acompanhamentoElem = buscaAcompanhamentosEvento(lisNotasSelecionadas);
			ctx.getBodyElement().addContent(acompanhamentoElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Throws COM_E00098 when the version resolved for the notes is below 2. The correction-letter
	 * methods use it.
	 */
	private void verificaNFeVersao2(Collection<BigDecimal> lisNotas) throws Exception {
		int versao = ServicosNFeHelper2.resolveVersoesNFe(lisNotas);
		if (versao < 2) {
			throw SKError.registry(TSLevel.ERROR, "COM_E00098", new Exception(
					"Opção disponível somente para versão 2.00 ou superior da NFe."));
		}
	}

	/**
	 * Makes one aviso per map key, with the key as the nunota attribute and the value as text, in
	 * the map's iteration order.
	 */
	private Element buildAvisosFromMap(Map<String, String> mapAvisos) {
		Element avisosElement = new Element("avisos");
		for (String s : mapAvisos.keySet()) {
			Element aviso = new Element("aviso");
			XMLUtils.setAttibuteValue(aviso, "nunota", s);
			XMLUtils.setText(aviso, mapAvisos.get(s));
			avisosElement.addContent(aviso);
		}
		return avisosElement;
	}

	/**
	 * Reads the text of each "nunota" child of the required "notas" element as a BigDecimal. Most
	 * services use this to get their note list.
	 */
	private Collection<BigDecimal> buildListaNotas(ServiceContext ctx) throws Exception {
		Element notasElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");

		return XMLUtils.getChildrenContentAsBigDecimalCollection(notasElement, "nunota");
	}

	/**
	 * Example: children "7" and " 012 " produce "( 7," and then "( 7,12,", and the last comma
	 * becomes ')' to give "( 7,12)". With no nunota child there is no comma, lastIndexOf returns
	 * -1 and setCharAt throws. A non-numeric value makes new BigDecimal throw.
	 */
	private String buildListaNumeroNota(Element notas) {
		StringBuffer buf = new StringBuffer(128);
		buf.append("( ");
		for (Object o : notas.getChildren("nunota")) {
			// converte para numero para que apenas valores numericos entrem no filtro
			buf.append(new BigDecimal(((Element) o).getTextTrim()).toString() + ",");
		}
		buf.setCharAt(buf.lastIndexOf(","), ')');
		return buf.toString();
	}

	/**
	 * Writes each NUNOTA as an int, so 10 comes out as "10" with any fraction dropped.
	 */
	private Element buildNotasFromColl(Collection<DynamicVO> lote) {
		Element notas = new Element("notas");
		for (DynamicVO nfse : lote) {
			Element numeroNota = new Element("nunota");
			numeroNota.setText(Integer.toString(nfse.asBigDecimal("NUNOTA").intValue()));
			notas.addContent(numeroNota);
		}
		return notas;
	}

	/**
	 * Builds <usuarios><usuario codUsuLogado="…"/></usuarios> from the BigDecimal stored under
	 * usuario_logado in the session context.
	 */
	private Element buildUsuariosElement() throws PersistenceException {
		Element listaUsuariosElem = new Element("usuarios");
		Element usuarioElement = new Element("usuario");
		XMLUtils.setAttibuteValue(usuarioElement, "codUsuLogado",
				((BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado")).toString());
		listaUsuariosElem.addContent(usuarioElement);
		return listaUsuariosElem;
	}

	/**
	 * Groups NF-e events by note. An empty collection returns an empty element without touching
	 * the database. Otherwise each event row is joined with its note and with the highest
	 * SEQEVENTO of that note and event, ordered by note and then by newest occurrence.
	 */
	private Element buscaAcompanhamentosEvento(Collection<BigDecimal> lisNotasConfirmadas) throws Exception {
		JdbcWrapper jdbc = null;
		Element acompanhamentosNotas = new Element("acompanhamentosNotas");
		try {
			if (lisNotasConfirmadas.isEmpty()) {
				return acompanhamentosNotas;
			}
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			String listaNotasString = StringUtils.getCollectionCommaSeparated(lisNotasConfirmadas);
			NativeSql sql = new NativeSql(jdbc);

			sql.appendSql(" SELECT");
			sql.appendSql("   AEV.NUNOTA,");
			sql.appendSql("   AEV.CODEVENTO,");
			sql.appendSql("   AEV.DHOCOR, ");
			sql.appendSql("   AEV.OCORRENCIA,");
			sql.appendSql("   ENFE.NULOTE,");
			sql.appendSql("   CAB.NUMNOTA,");
			sql.appendSql("   CAB.STATUSNFE");
			sql.appendSql(" FROM TGFAEV AEV");
			sql.appendSql("   INNER JOIN TGFCAB CAB ON(CAB.NUNOTA = AEV.NUNOTA)");
			sql.appendSql("   INNER JOIN TGFENFE ENFE ON(ENFE.NUNOTA = AEV.NUNOTA AND ENFE.CODEVENTO = AEV.CODEVENTO AND");
			sql.appendSql("   ENFE.SEQEVENTO = (SELECT MAX(SEQEVENTO) FROM TGFENFE ENFE2 WHERE ENFE2.NUNOTA = AEV.NUNOTA AND ENFE2.CODEVENTO = AEV.CODEVENTO))");
			sql.appendSql(" WHERE AEV.NUNOTA IN (");
			sql.appendSql(listaNotasString);
			sql.appendSql(" ) ");
			sql.appendSql("  ORDER BY AEV.NUNOTA, AEV.DHOCOR DESC");

			ResultSet rset = sql.executeQuery();
			// Grouping key. Equality and hashing use only nuNota. Two keys with null nuNota are
			// equal, and their hash is -1.
			class DadosNota {
				BigDecimal nuNota;
				String decrStatusNFe;
				BigDecimal nuLote;
				BigDecimal numNota;
				BigDecimal codEvento;

				@Override
				public boolean equals(Object other) {
					DadosNota d = (DadosNota) other;
					// The reference check also covers both values being null.
					if (nuNota == d.nuNota) {
						return true;
					}
					if (nuNota == null) {
						return false;
					}
					return nuNota.equals(d.nuNota);
				}

				@Override
				public int hashCode() {
					if (nuNota == null) {
						return -1;
					}
					return nuNota.hashCode();
				}
			}

			Map<DadosNota, Collection<Element>> eventosPorNota = new LinkedHashMap<DadosNota, Collection<Element>>();
			while (rset.next()) {
				DadosNota dadosNota = new DadosNota();

				BigDecimal numeroUnico = rset.getBigDecimal("NUNOTA");

				dadosNota.nuNota = numeroUnico;
				// A null or blank status becomes "Não é NF-e". Any other value is looked up in
				// mapStatusNFSe, and a value missing from that map gives null.
				String statusNFe = StringUtils.getEmptyAsNull(rset.getString("STATUSNFE"));
				if (statusNFe == null) {
					statusNFe = "Não é NF-e";
				} else {
					statusNFe = (String) ComercialUtils.mapStatusNFSe.get(statusNFe);
				}
				dadosNota.decrStatusNFe = statusNFe;
				dadosNota.nuLote = rset.getBigDecimal("NULOTE");
				dadosNota.numNota = rset.getBigDecimal("NUMNOTA");
				dadosNota.codEvento = rset.getBigDecimal("CODEVENTO");

				// Lookup by a fresh key. For a note already seen, this key is dropped, so the
				// header fields come from the note's first row, which is its most recent event.
				// Example: rows (5, A), (5, B), (7, A) give two nota elements, with note 5 holding
				// two entries.
				Collection<Element> listaEventos = eventosPorNota.get(dadosNota);
				if (listaEventos == null) {
					listaEventos = new ArrayList<Element>();
					eventosPorNota.put(dadosNota, listaEventos);
				}

				Element acompanhamentoElement = new Element("acompanhamento");
				// The shared static SimpleDateFormat is not thread-safe, so each use formats
				// through its own copy.
				String dataOcorrencia = ((DateFormat) ddMMyyyyHHMMSS.clone()).format(rset.getTimestamp("DHOCOR"));
				String ocorrencia = rset.getString("OCORRENCIA");
				BigDecimal codEvento = dadosNota.codEvento;

				XMLUtils.setAttibuteValue(acompanhamentoElement, "dhocorrencia", dataOcorrencia);
				XMLUtils.setAttibuteValue(acompanhamentoElement, "ocorrencia", ocorrencia);
				XMLUtils.setAttibuteValue(acompanhamentoElement, "codevento", codEvento);
				// The description comes from the static map, so codes other than the two
				// registered ones leave descrevento null.
				XMLUtils.setAttibuteValue(acompanhamentoElement, "descrevento", DESCRICAO_EVENTO_POR_CODIGO
						.get(codEvento));
				listaEventos.add(acompanhamentoElement);
			}

			Iterator<Map.Entry<DadosNota, Collection<Element>>> iterator = eventosPorNota.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<DadosNota, Collection<Element>> entry = iterator.next();

				DadosNota dadosNota = entry.getKey();
				Element notaElement = new Element("nota");
				XMLUtils.setAttibuteValue(notaElement, "numeroUnico", dadosNota.nuNota);
				XMLUtils.setAttibuteValue(notaElement, "numeroNota", dadosNota.numNota);
				XMLUtils.setAttibuteValue(notaElement, "statusnfe", dadosNota.decrStatusNFe);
				XMLUtils.setAttibuteValue(notaElement, "numeroLoteNfe", dadosNota.nuLote);
				// LinkedHashMap keeps the notes in query order, by NUNOTA.
				notaElement.addContent(entry.getValue());
				acompanhamentosNotas.addContent(notaElement);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		return acompanhamentosNotas;
	}

	/**
	 * Confirms and compensates the given notes in a Jape session of its own and adds the confirmed
	 * ones to the caller's collection. It returns the rule data. The session closes even when
	 * confirmation fails.
	 */
	private BarramentoRegra.DadosBarramento confirmarNotas(Collection<BigDecimal> notasSelecionadas,
			Collection<BigDecimal> notasConfirmadas) throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			return DocumentoEletronicoHelper.confirmarCompensarNotas(hnd, notasSelecionadas, notasConfirmadas);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Only the presence of an imprimir child counts. Its content is ignored.
	 */
	private boolean ehImprimir(Element notas) {
		Element imprimir = notas.getChild("imprimir");
		return imprimir != null;
	}

	/**
	 * Accepts only markings 1 or 2. For example, "3" or "0" raise COM_E00099, while "2.7" passes
	 * as 2 because intValue drops the fraction.
	 */
	private int getMarcacao(Element notas) {
		Element marcacaoElement = notas.getChild("marcacao");
		BigDecimal marcacao = XMLUtils.getContentAsBigDecimal(marcacaoElement);
		if (marcacao == null || marcacao.intValue() < 1 || marcacao.intValue() > 2) {
			throw SKError.registry(TSLevel.ERROR, "COM_E00099", new IllegalArgumentException(
					"Valor inválido para marcação"));
		}
		return marcacao.intValue();
	}

	/**
	 * Creates a substitute for exactly one NFS-e. Zero or several notes raise an i18n error. The
	 * note must pass ValidadorSubstituicaoNFSe, and the duplication copies all of its items. The
	 * response lists each origin/destination pair.
	 */
	public void criarNotaSubstituta(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			// A max-rows value of -1 is set on the session's finders before any lookup.
			hnd.setFindersMaxRows(-1);
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			List<BigDecimal> nunotas = parseNunotas(ctx);
			if ((nunotas == null) || nunotas.size() == 0) {
				throw I18nServerSideBundle.buildMGEModelException("messageSelecioneAoMenosUmaNota",
						ServicosNfeSPBean.class);
			}
			if (nunotas.size() > 1) {
				throw I18nServerSideBundle.buildMGEModelException("messageSelecioneApenasUmaNota",
						ServicosNfeSPBean.class);
			}

			BigDecimal nunota = nunotas.get(0);

			ValidadorSubstituicaoNFSe validador = new ValidadorSubstituicaoNFSe();
			validador.validarSubstituicao(nunota);

			// The service context is set up before duplication, which needs it.
			CACHelper.setupContext(ctx);

			DuplicacaoNotaHelper.DuplicacaoParams params = createParametrosDeDuplicacaoParaSubstituicao(nunota);
			// The map holds the note with a null item set, and duplarTodosItens in the parameters
			// asks for every item.
			Map<BigDecimal, Set<BigDecimal>> itensPorNotaOrigem = getMapaDeItensPorNota(nunota);
			DuplicacaoNotaHelper helper = DuplicacaoNotaHelper.buildHelper(params, itensPorNotaOrigem);
			List<DuplicacaoNotaHelper.Duplicacao> duplicacoes = helper.duplicarNotas();

			addDuplicacoesToResponse(ctx, duplicacoes);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Concludes a cancellation done outside the normal flow, using the note, reason, date and
	 * protocol attributes of the required parametros element. That element is read before the try,
	 * so its absence escapes without throwMe and without opening a session.
	 */
	public void efetuaCancelamentoExtemporaneo(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");

		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			CentralCabecalhoNota cbn = new CentralCabecalhoNota();

			BigDecimal nunota = XMLUtils.getRequiredAttributeAsBigDecimal(parametros, "nunota");
			String motivo = XMLUtils.getRequiredAttributeAsString(parametros, "motivo");
			String datCancPrefeitura = XMLUtils.getRequiredAttributeAsString(parametros, "datCancPrefeitura");
			String protocoloPrefeitura = XMLUtils.getRequiredAttributeAsString(parametros, "protocoloPrefeitura");

			// The date text must follow the pattern with milliseconds and a literal Z, and it is
			// read as UTC.
			Timestamp dtCanPrefeitura = getDataFormatadaCancPrefeitura(datCancPrefeitura);

			efetuarCancelamentoCentralNotas(dwfEntityFacade, cbn, nunota, motivo, protocoloPrefeitura, dtCanPrefeitura);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Concludes the note's cancellation first, then updates every NotaCancelada row of that note
	 * with the date, protocol, NFSECABCEXT 'S' and reason. With no row, nothing more is written.
	 */
	private void efetuarCancelamentoCentralNotas(final EntityFacade dwfEntityFacade, final CentralCabecalhoNota cbn,
			BigDecimal nunota, String motivo, String protocoloPrefeitura, Timestamp dtCanPrefeitura) throws Exception,
			PersistenceException {
		final DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
				new Object[] { nunota });
		cbn.concluirCancelamento(cabVO, motivo, dtCanPrefeitura, protocoloPrefeitura);

		final Collection<PersistentLocalEntity> notaEntity = dwfEntityFacade
				.findByDynamicFinder(new FinderWrapper("NotaCancelada", "NUNOTA = ?", new Object[] { nunota }));
		if (!notaEntity.isEmpty()) {
			for (PersistentLocalEntity entity : notaEntity) {
				final DynamicVO notaCanceladaVO = (DynamicVO) entity.getValueObject();

				notaCanceladaVO.setProperty("DHCANCPREFNFSE", dtCanPrefeitura);
				notaCanceladaVO.setProperty("PROTCANCNFSE", protocoloPrefeitura);
				notaCanceladaVO.setProperty("NFSECABCEXT", "S");
				notaCanceladaVO.setProperty("MOTCANCEL", motivo);

				entity.setValueObject((EntityVO) notaCanceladaVO);
			}
		}
	}

	/**
	 * Uses a new formatter on every call with the zone set to UTC, so the trailing Z is taken as
	 * UTC time. A ParseException propagates to the caller.
	 */
	private Timestamp getDataFormatadaCancPrefeitura(String datCancPrefeitura) throws ParseException {
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		Long timeMilis = sdf.parse(datCancPrefeitura).getTime();

		Timestamp dtCanPrefeitura = new Timestamp(timeMilis);
		return dtCanPrefeitura;
	}

	/**
	 * Places one nota element per duplication inside a single notas element, in list order.
	 */
	private void addDuplicacoesToResponse(ServiceContext serviceCtx, List<DuplicacaoNotaHelper.Duplicacao> duplicacoes) {
		Element notasDuplicadasElem = new Element("notas");
		for (DuplicacaoNotaHelper.Duplicacao duplicacao : duplicacoes) {
			Element duplicacaoElem = duplicacaoToXml(duplicacao);
			notasDuplicadasElem.addContent(duplicacaoElem);
		}
		serviceCtx.getBodyElement().addContent(notasDuplicadasElem);
	}

	private Element duplicacaoToXml(DuplicacaoNotaHelper.Duplicacao duplicacao) {
		Element duplicacaoElem = new Element("nota");
		// nuNota holds the new note and nuNotaOrig the note it was copied from.
		XMLUtils.addAttributeElement(duplicacaoElem, "nuNota", duplicacao.numeroNotaDestino);
		XMLUtils.addAttributeElement(duplicacaoElem, "nuNotaOrig", duplicacao.numeroNotaOrigem);
		return duplicacaoElem;
	}

	/**
	 * The substitute keeps the original note's operation type, exit date and series. Prices are
	 * not updated, all items are copied, and the substitution flag is on.
	 */
	private DuplicacaoNotaHelper.DuplicacaoParams createParametrosDeDuplicacaoParaSubstituicao(BigDecimal nunota)
			throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
				new Object[] { nunota });
		DuplicacaoNotaHelper.DuplicacaoParams params = new DuplicacaoNotaHelper.DuplicacaoParams();
		params.codigoTopDestino = notaVO.asBigDecimal("CODTIPOPER");
		params.dataSaida = notaVO.asTimestamp("DTENTSAI");
		params.serie = notaVO.asString("SERIENOTA");
		params.atualizaPreco = false;
		params.duplicarTodosItens = true;
		params.substituicao = true;
		return params;
	}

	/**
	 * A single entry for the note with a null value, because item selection does not apply when
	 * every item is duplicated.
	 */
	private Map<BigDecimal, Set<BigDecimal>> getMapaDeItensPorNota(BigDecimal nunota) {
		Map<BigDecimal, Set<BigDecimal>> itensPorNota = new HashMap<BigDecimal, Set<BigDecimal>>();
		itensPorNota.put(nunota, null);
		return itensPorNota;
	}

	/**
	 * Refuses the batch when an origin note reached through TGFVAR is still pending. That means
	 * the origin is not the note itself, its STATUSNFE is not 'A', its MODENTREGA is 'M' or 'P'
	 * and its TIPMOV is not 'P'. The first such origin raises COM_E00100 with its NUNOTA.
	 */
	private void verificarNotaOrigemConfirmada(Collection<BigDecimal> numerosNotas) throws Exception {

		JdbcWrapper jdbc = null;
		EntityFacade dwfFacade = null;

		NativeSql sqlNotaConfirmada = null;

		try {
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			sqlNotaConfirmada = new NativeSql(jdbc);
			sqlNotaConfirmada.appendSql(" SELECT CAB.NUNOTA ");
			sqlNotaConfirmada.appendSql("  FROM TGFCAB CAB ");
			sqlNotaConfirmada.appendSql("  WHERE CAB.NUNOTA IN (SELECT VAR.NUNOTAORIG ");
			sqlNotaConfirmada.appendSql("                        FROM TGFVAR VAR ");
			sqlNotaConfirmada.appendSql("                        WHERE VAR.NUNOTA IN ( ");

			BigDecimal nuNota;
			StringBuffer notas = new StringBuffer();

			Iterator iterator = numerosNotas.iterator();
			// Example: notes 100 and 101 become "100,101", with a comma only between values.
			while (iterator.hasNext()) {
				nuNota = (BigDecimal) iterator.next();

				if (notas.length() > 0) {
					notas.append(",");
				}
				notas.append(nuNota.toString());
			}

			sqlNotaConfirmada.appendSql(notas.toString() + " ) ");
			sqlNotaConfirmada.appendSql("                         AND VAR.NUNOTAORIG <> VAR.NUNOTA ");
			sqlNotaConfirmada.appendSql("                        GROUP BY VAR.NUNOTAORIG) ");
			// NULLVALUE maps a null STATUSNFE or MODENTREGA to ' ', so a null status counts as not
			// approved, while a null delivery mode never matches 'M' or 'P'.
			sqlNotaConfirmada.appendSql("   AND (NULLVALUE(CAB.STATUSNFE, ' ') <> 'A') ");
			sqlNotaConfirmada.appendSql("   AND (NULLVALUE(CAB.MODENTREGA, ' ') IN ('M', 'P')) ");
			sqlNotaConfirmada.appendSql("   AND CAB.TIPMOV <> 'P' ");

			ResultSet rsetNotaConfirmada = sqlNotaConfirmada.executeQuery();
			if (rsetNotaConfirmada.next()) {
				throw SKError.registry(TSLevel.ERROR, "COM_E00100", new Exception("Erro ao gerar lote.\nO documento "
						+ rsetNotaConfirmada.getBigDecimal("NUNOTA") + " deve ser confirmado e aprovado primeiro."));
			}

			rsetNotaConfirmada.close();

		} finally {
			NativeSql.releaseResources(sqlNotaConfirmada);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Groups the note's financial entries in a transaction of its own, opened in a new Jape
	 * session. On failure the message goes to the portal summary when there is one, and to the
	 * rule data otherwise. A CanceledTransactionException is then thrown out of the block. The
	 * trace span ends in finally.
	 */
	private void processarAgrupamentoFinanceiro(final DynamicVO cabVO, final ResumoConfirmacaoLote resumo,
			final BarramentoRegra.DadosBarramento dadosBarramento) throws Exception {
		JapeSession.SessionHandle hnd = null;
		Trace.Span processarAgrupamentoFinanceiroTracer = null;
		processarAgrupamentoFinanceiroTracer = Trace.start("MGECom-Model", null,
				"br.com.meldaria.mgecomercial.model.facades.ServicosNfeSPBean.processarAgrupamentoFinanceiro");
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					try {
						FinanceiroUtils.agruparFinanceiroFaturamentoMisto(cabVO, true);
					} catch (Exception ex) {
						StringBuffer msg = new StringBuffer();
						msg.append("Não foi possível efetuar o agrupamento dos financeiros do faturamento misto.");
						// The caught exception's message is appended only when it is not null.
						msg.append((ex.getMessage() != null) ? "Veja o erro: " + ex.getMessage() : "");
						if (resumo != null) {
							resumo.addMensagem(cabVO.asBigDecimal("NUNOTA"), new ResumoConfirmacaoLote.Mensagem(
									ResumoConfirmacaoLote.TipoMensagem.AVISO, msg.toString()));
						} else if (dadosBarramento != null) {
							dadosBarramento.addMensagem(msg.toString());
						}
						throw SKError.registry(TSLevel.ERROR, "COM_E00101",
								new JapeSession.CanceledTransactionException());
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
			processarAgrupamentoFinanceiroTracer.end();
		}
	}

	/**
	 * Removes from the caller's collection every note whose company CGC has exactly 11 characters.
	 * The IN clause replaces the ${NOTAS} placeholder and is built with 1000 as the chunk
	 * argument. Example: note 1 with an 11-character CGC and note 2 with a 14-character one leave
	 * only note 2.
	 */
	private void removerNotasEmitenteComCPF(Collection<BigDecimal> lisNotasSelecionadas) throws Exception {
		NativeSql sqlNotas = null;
		ResultSet rsetNotas = null;
		JdbcWrapper jdbc = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			sqlNotas = new NativeSql(jdbc);
			sqlNotas.appendSql("SELECT NUNOTA ");
			sqlNotas.appendSql("\t , CASE WHEN LENGTH(NULLVALUE(E.CGC, '')) = 11 THEN 'S' ");
			sqlNotas.appendSql("\t\t\tELSE 'N' ");
			sqlNotas.appendSql("\t   END AS REMOVER ");
			sqlNotas.appendSql("FROM TGFCAB C ");
			sqlNotas.appendSql("\tINNER JOIN TSIEMP E ON E.CODEMP = C.CODEMP ");
			sqlNotas.appendSql("WHERE ${NOTAS} ");

			StringUtils.replaceString("${NOTAS}", SQLUtils.buildINClauseByValues("C.NUNOTA",
					lisNotasSelecionadas, 1000, true), sqlNotas.getSqlBuf(), true);

			rsetNotas = sqlNotas.executeQuery();
			while (rsetNotas.next()) {
				if ("S".equals(rsetNotas.getString("REMOVER"))) {
					// remove uses BigDecimal.equals, which also compares scale, so the returned
					// NUNOTA must have the same scale as the value in the collection for the
					// removal to happen.
					lisNotasSelecionadas.remove(rsetNotas.getBigDecimal("NUNOTA"));
				}
			}
		} finally {
			NativeSql.releaseResources(sqlNotas);
			JdbcUtils.closeResultSet(rsetNotas);
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
