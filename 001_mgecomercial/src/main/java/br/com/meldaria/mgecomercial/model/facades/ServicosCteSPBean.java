/*
 * Serves electronic transport-document (CT-e) operations as session-bean methods that take a
 * ServiceContext request and write their answer into its body element. Most public methods open a
 * JapeSession, read note numbers from the request XML (a "notas" element with "nunota" children
 * via buildListaNotas, or "nota" children), load each note's "CabecalhoNota" record, check its
 * status and type codes, and then hand the accepted numbers to ServicosCTeHelper or CACHelper.
 * Substitution, annulment and complement all copy notes through duplicarCTeVinculandoOrigem, which
 * also writes item links from each copy back to its origin. Substitution and annulment then set a
 * SITUACAOCTE code on the origin, and later requests check that code. The correction-letter method
 * parses the stored CT-e XML, applies the latest correction and prunes the tree against
 * per-version metadata. Many methods set the CentralCompraVenda session property for the duration
 * of the call and remove it in finally.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgecomercial.model.facades.helpper.DuplicacaoNotaHelper;
import br.com.meldaria.mgecomercial.model.utils.NotaEletronicaUtil;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ServicosNFeHelper;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.nfe.InfoEventoPrestServDesacordo;
import br.com.meldaria.modelcore.comercial.nfe.ServicosCTeHelper;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.cte.CTEMetaDataResourceLoader;
import br.com.meldaria.modelcore.util.CentralNotasUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.CharArrayReader;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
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
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

public class ServicosCteSPBean implements SessionBean {

	/**
	 * Day/month/year with 24-hour time, used only to render event timestamps in
	 * buscaAcompanhamentosEvento; it is cloned at each use rather than formatted through directly.
	 */
	private static DateFormat ddMMyyyyHHMMSS = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	/**
	 * Kept so that substituirCTe, eventoGuiaTranspVal, gerarInutilizacaoDeNumeracaoCTE and
	 * eventoServicoDesacordo can pass it to SPBeanUtils.throwExceptionRollingBack; the other
	 * methods rethrow through MGEModelException.throwMe instead.
	 */
	private SessionContext context;

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

	/**
	 * Queries lot processing for the selected notes and then generates the EDI file for the same
	 * notes. The notes are registered in a notes session first, and finally closes that session
	 * even when a step fails. If registration itself fails, sessaoNota is still null when
	 * finalizaSessao runs.
	 */
	public void buscaProcessamentoLote(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		String sessaoNota = null;

		try {
			hnd = JapeSession.open();

			Collection<BigDecimal> lisNotasSelecionadas = this.buildListaNotas(ctx);
			// The returned key is the only handle finally has for closing this registration.
			sessaoNota = CentralNotasUtil.registrarSessaoNotas(lisNotasSelecionadas);
			ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe = null;

			// Read from the "notas" element, the same one buildListaNotas took the numbers from,
			// and passed to the helper together with the list.
			boolean incluirNotasEnviadas = XMLUtils.getAttributeAsBoolean(
					XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas"), "incluirNotasEnviadas");

			ServicosCTeHelper cteHelper = new ServicosCTeHelper();
			cteHelper.buscaProcessamentoLote(lisNotasSelecionadas, incluirNotasEnviadas);
			relatorioServicosNfe = cteHelper.getRelatorioServicos();

			// EDI generation runs after the lot query and before the result is assembled, so a
			// failure here discards the report that was already built.
			CACHelper cacHelper = new CACHelper();
			cacHelper.gerarArquivoEDI(lisNotasSelecionadas, ctx);

			ComercialNFEUtils.montaResultado(ctx, relatorioServicosNfe);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			CentralNotasUtil.finalizaSessao(sessaoNota);
		}
	}

	/**
	 * Checks that a selection can be substituted as a single group and tells the client whether an
	 * NF-e of annulment must be requested. TIPOCTE N or S goes into the contributor group and A
	 * into the non-contributor group; any other code fails with COM_E00350. Example: types N and S
	 * give solicitarNFeAnulacao="true", types A and A give "false", and N followed by A fails on
	 * the second note. The method only reads data.
	 */
	public void analisarCtesSubstituicao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			Element notasElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");
			List notasElementList = notasElement.getChildren("nota");

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Collection<DynamicVO> notasContribuintesICMS = new ArrayList<>();
			Collection<DynamicVO> notasNaoContribuintesICMS = new ArrayList<>();

			Iterator ite = notasElementList.iterator();
			while (ite.hasNext()) {

				Element notaElement = (Element) ite.next();
				BigDecimal nuNota = XMLUtils.getContentAsBigDecimal(notaElement);

				// The TIPOCTE code is read through the note's TipoOperacao relation, so the
				// operation type decides the group and not a field on the note itself.
				DynamicVO notaSubstituirVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
						nuNota);

				if ("N".equals(notaSubstituirVO.asString("TipoOperacao.TIPOCTE"))
						|| "S".equals(notaSubstituirVO.asString("TipoOperacao.TIPOCTE"))) {
					notasContribuintesICMS.add(notaSubstituirVO);
				} else if ("A".equals(notaSubstituirVO.asString("TipoOperacao.TIPOCTE"))) {
					notasNaoContribuintesICMS.add(notaSubstituirVO);
				} else {
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00350",
							new Exception(
									"Somente CT-es normais (para contribuintes de ICMS) ou de anulação (não contribuintes de ICMS) podem ser selecionados para substituição."));
				}

				// Checked after every add, so a mixed selection fails at the first note that
				// creates the mix, before the rest are loaded.
				if (!notasContribuintesICMS.isEmpty() && !notasNaoContribuintesICMS.isEmpty()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00351",
							new Exception(
									"Somente exclusivamente CT-es de contribuintes ou de não contribuintes de ICMS para substituição."));
				}
			}

			Element substituicao = new Element("substituicao");
			// An empty request leaves both groups empty and ends in COM_E00352. Contributor notes
			// take precedence here only in form, because the loop has already ruled out a mix.
			if (!notasContribuintesICMS.isEmpty()) {
				XMLUtils.setAttibuteValue(substituicao, "solicitarNFeAnulacao", "true");
			} else if (!notasNaoContribuintesICMS.isEmpty()) {
				XMLUtils.setAttibuteValue(substituicao, "solicitarNFeAnulacao", "false");
			} else {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00352",
						new Exception("Selecione ao menos um CT-e para substituição."));
			}

			ctx.getBodyElement().addContent(substituicao);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Creates substitute CT-es. Every selected note is validated first, then all are duplicated
	 * under the destination operation type from parseParamsCTe, and each origin is marked with
	 * SITUACAOCTE B. When the request carries nuNotaNFeAnulacao, each copy is also linked to that
	 * NF-e. The response lists each copy with its origin. On any exception the container
	 * transaction is rolled back through the session context.
	 */
	public void substituirCTe(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();

			JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);

			Element notasElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");
			// Missing attribute reads as zero, which both the type check and the NF-e link step
			// treat as "no annulment NF-e".
			BigDecimal nuNotaNFeAnulacao = XMLUtils.getAttributeAsBigDecimalOrZero(notasElement, "nuNotaNFeAnulacao");

			DuplicacaoNotaHelper.DuplicacaoParams params = this.parseParamsCTe(notasElement);

			List notasElementList = notasElement.getChildren("nota");

			// Keys are the origin note numbers and the values stay null. A note listed twice in
			// the request becomes a single entry, so it is duplicated only once.
			Map<BigDecimal, Set<BigDecimal>> itensPorNota = new HashMap<>();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			Iterator ite = notasElementList.iterator();
			while (ite.hasNext()) {
				Element notaElement = (Element) ite.next();
				BigDecimal nuNota = XMLUtils.getContentAsBigDecimal(notaElement);

				DynamicVO notaOrigVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

				// Only notes whose STATUSCTE is A get past this point; every failure aborts the
				// whole request before any copy is made.
				this.validaStatusAprovado(notaOrigVO);

				// A substring search in "N-A", so TIPOCTE N or A passes. When an annulment NF-e
				// number is present, any type passes.
				if (("N-A".indexOf(notaOrigVO.asString("TipoOperacao.TIPOCTE")) >= 0)
						|| BigDecimalUtil.getValueOrZero(nuNotaNFeAnulacao).compareTo(BigDecimal.ZERO) != 0) {
					// Codes A and L mean, by this message, that the note already produced an
					// annulment CT-e. anularCTe sets L on its origins, so a note annulled there is
					// sent back here with the advice to substitute the annulment CT-e instead.
					if ("A".equals(notaOrigVO.asString("SITUACAOCTE"))
							|| "L".equals(notaOrigVO.asString("SITUACAOCTE"))) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00355",
								new Exception("O CT-e " + nuNota
										+ " deu origem a um CT-e de anulação, para substituí-lo selecione o CT-e de anulação em seguida \u0091CT-e > CT-e de Substituição"));
					}

					// This method sets B on the origin it handles, so repeating a substitution of
					// that same note stops here with COM_E00354.
					if ("S".equals(notaOrigVO.asString("SITUACAOCTE"))
							|| "B".equals(notaOrigVO.asString("SITUACAOCTE"))) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00354",
								new Exception("O CT-e " + nuNota + " já foi substituído."));
					}

					itensPorNota.put(nuNota, null);
				} else {
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00353",
							new Exception("O CT-e com número único " + nuNota
									+ " não é do tipo Normal ou de Anulação. Somente CT-e Normal ou de Anulação pode ser substituído."));
				}
			}

			// Runs only after the whole loop has passed. An invalid note therefore leaves nothing
			// duplicated, and the rollback in catch covers failures after this point.
			List<DuplicacaoNotaHelper.Duplicacao> duplicacoes = this.duplicarCTeVinculandoOrigem(params, itensPorNota,
					dwfEntityFacade, jdbc);

			for (DuplicacaoNotaHelper.Duplicacao duplicacao : duplicacoes) {
				PersistentLocalEntity cteDestinoEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota",
						new Object[] { duplicacao.numeroNotaDestino });
				DynamicVO cteDestinoVO = (DynamicVO) cteDestinoEntity.getValueObject();

				// Writes the freshly loaded destination value object back to its entity unchanged.
				cteDestinoEntity.setValueObject((EntityVO) cteDestinoVO);

				PersistentLocalEntity cteOrigemEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota",
						new Object[] { duplicacao.numeroNotaOrigem });
				DynamicVO cteOrigemVO = (DynamicVO) cteOrigemEntity.getValueObject();

				// When the substituted CT-e is itself an annulment (type A), the B mark goes on
				// the note it annulled, resolved by ServicosCTeHelper.getNotaOrigem, rather than
				// on the annulment note.
				if ("A".equals(cteOrigemVO.asString("TipoOperacao.TIPOCTE"))) {
					cteOrigemEntity = ServicosCTeHelper.getNotaOrigem(cteOrigemVO.asBigDecimal("NUNOTA"),
							dwfEntityFacade);
					cteOrigemVO = (DynamicVO) cteOrigemEntity.getValueObject();
				}

				cteOrigemVO.setProperty("SITUACAOCTE", "B");
				cteOrigemEntity.setValueObject((EntityVO) cteOrigemVO);

				// intValue truncates, so only a number of at least 1 creates the link. The link
				// always uses sequence 1 on both sides and copies STATUSNOTA from the NF-e header.
				if (nuNotaNFeAnulacao.intValue() > 0) {
					DynamicVO nfeOrigemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
							new Object[] { nuNotaNFeAnulacao });

					DynamicVO varVO = (DynamicVO) dwfEntityFacade
							.getDefaultValueObjectInstance("CompraVendavariosPedido");
					varVO.setProperty("NUNOTA", duplicacao.numeroNotaDestino);
					varVO.setProperty("NUNOTAORIG", nuNotaNFeAnulacao);
					varVO.setProperty("SEQUENCIA", BigDecimal.ONE);
					varVO.setProperty("SEQUENCIAORIG", BigDecimal.ONE);
					varVO.setProperty("STATUSNOTA", nfeOrigemVO.asString("STATUSNOTA"));
					dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO) varVO);
				}
			}

			// Same shape as the anularCTe and gerarCTeComplemento responses: one "nota" element
			// per copy, with nuNota for the new note and nuNotaOrig for its origin.
			Element notasSubstituicaoElem = new Element("notas");
			for (DuplicacaoNotaHelper.Duplicacao duplicacao : duplicacoes) {
				Element substituicaoElem = new Element("nota");
				XMLUtils.addAttributeElement(substituicaoElem, "nuNota", duplicacao.numeroNotaDestino);
				XMLUtils.addAttributeElement(substituicaoElem, "nuNotaOrig", duplicacao.numeroNotaOrigem);
				notasSubstituicaoElem.addContent(substituicaoElem);
			}

			ctx.getBodyElement().addContent(notasSubstituicaoElem);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			// Removed on every exit path so that the flag does not stay on the shared session
			// context after this request.
			JapeSessionContext.removeProperty("br.com.meldaria.com.CentralCompraVenda");
			JapeSession.close(hnd);
		}
	}

	/**
	 * Registers proof of delivery for authorized CT-es. The delivery time, identification
	 * document, receiver name and uploaded file are gathered into one parameter map, and every
	 * note is validated before ServicosCTeHelper receives the accepted numbers. The HTTP session
	 * is fetched before the try block, so a failure there is not wrapped by MGEModelException.
	 */
	public void gerarComprovanteEntregaCTe(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		HttpSession session = ctx.getHttpRequest().getSession();
		Collection<BigDecimal> listNotasSelecionadasValidadas = new ArrayList<>();
		Map<String, Object> params = new HashMap<>();

		try {
			hnd = JapeSession.open();
			JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);

			Element compEntregaCTeInfoElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "compEntregaCTeInfo");

			String dhEntregaStr = compEntregaCTeInfoElement.getAttributeValue("dhEntrega");
			// Parsed from the text attribute through StringUtils.toDateTime; the helper receives
			// the Timestamp, not the string.
			Timestamp dhEntrega = StringUtils.toDateTime(dhEntregaStr);
			params.put("dhEntrega", dhEntrega);

			String numDocIdentificacao = compEntregaCTeInfoElement.getAttributeValue("numDocIdentificacao");
			params.put("numDocIdentificacao", numDocIdentificacao);

			String nome = compEntregaCTeInfoElement.getAttributeValue("nome");
			params.put("nome", nome);

			String fileKey = XMLUtils.getAttributeAsString(compEntregaCTeInfoElement, "arquivoCompEntregaFileKey");
			// The file is looked up in the parent session returned by MGESession.getSessaoPai. The
			// upload step must have stored the FileItem there under the key sent in
			// arquivoCompEntregaFileKey, or the map receives null.
			session = MGESession.getSessaoPai(session);

			FileItem arquivoCompEntrega = (FileItem) session.getAttribute(fileKey);

			params.put("arquivoCompEntrega", arquivoCompEntrega);

			List notasElementList = compEntregaCTeInfoElement.getChildren("nota");
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Iterator ite = notasElementList.iterator();
			while (ite.hasNext()) {
				Element notaElement = (Element) ite.next();
				BigDecimal nuNota = XMLUtils.getContentAsBigDecimal(notaElement);

				DynamicVO notaOrigVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

				this.validaStatusAprovado(notaOrigVO);

				// Only notes whose operation type has CODMODDOC equal to 57 are accepted. Any
				// other code fails with COM_E00353 and quotes the code, stopping the request
				// before the helper runs.
				if (notaOrigVO.asInt("TipoOperacao.CODMODDOC") == 57) {
					listNotasSelecionadasValidadas.add(nuNota);
				} else {
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00353",
							new Exception("Modelo de documento( " + notaOrigVO.asString("TipoOperacao.CODMODDOC")
									+ ") inválido para CT-e."));
				}

			}

			ServicosCTeHelper helper = new ServicosCTeHelper();
			helper.gerarComprovanteEntregaCTe(listNotasSelecionadasValidadas, params);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSessionContext.removeProperty("br.com.meldaria.com.CentralCompraVenda");
			JapeSession.close(hnd);
		}
	}

	/**
	 * Cancels delivery proofs. The validation is the same as in gerarComprovanteEntregaCTe
	 * (authorized status, CODMODDOC 57), but no event data is needed, so the helper receives only
	 * the accepted note numbers.
	 */
	public void cancelamentoComprovanteEntregaCTe(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);

			Collection<BigDecimal> listNotasSelecionadasValidadas = new ArrayList<>();

			Element cancelarEntregaCTeInfo = XMLUtils.getRequiredChild(ctx.getRequestBody(), "cancelarEntregaCTeInfo");

			List notasElementList = cancelarEntregaCTeInfo.getChildren("nota");
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Iterator ite = notasElementList.iterator();
			while (ite.hasNext()) {
				Element notaElement = (Element) ite.next();
				BigDecimal nuNota = XMLUtils.getContentAsBigDecimal(notaElement);
				DynamicVO notaOrigVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

				this.validaStatusAprovado(notaOrigVO);

				if (notaOrigVO.asInt("TipoOperacao.CODMODDOC") == 57) {
					listNotasSelecionadasValidadas.add(nuNota);
				} else {
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00353",
							new Exception("Modelo de documento( " + notaOrigVO.asString("TipoOperacao.CODMODDOC")
									+ ") inválido para CT-e."));
				}
			}

			ServicosCTeHelper helper = new ServicosCTeHelper();
			helper.cancelarComprovanteEntregaCTe(listNotasSelecionadasValidadas);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSessionContext.removeProperty("br.com.meldaria.com.CentralCompraVenda");
			JapeSession.close(hnd);
		}
	}

	/**
	 * Prints the DACTE for the selected notes. imprimeCTECancelado defaults to false and is handed
	 * to the helper before printing. An empty selection fails with COM_E00356 before the helper is
	 * created.
	 */
	public void imprimeDacte(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			Collection<BigDecimal> lisNotasSelecionadas = this.buildListaNotas(ctx);

			Element notasElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");

			boolean imprimeCTECancelado = false;
			if (notasElement != null) {
				imprimeCTECancelado = XMLUtils.getAttributeAsBoolean(notasElement, "imprimeCTECancelado");
			}

			Iterator iteNota = lisNotasSelecionadas.iterator();

			if (!iteNota.hasNext()) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00356",
						new IllegalArgumentException("Nenhuma nota foi selecionada!"));
			}

			ServicosCTeHelper helper = new ServicosCTeHelper();
			helper.setImprimeCteCancelado(imprimeCTECancelado);
			helper.imprimirDacte(lisNotasSelecionadas);

			ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCTe = helper.getRelatorioServicos();
			ComercialNFEUtils.montaResultado(ctx, relatorioServicosCTe);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Only the first note number is used, presumably to pick the issuing context for the
	 * service-status query. Any further selected notes are ignored.
	 */
	public void consultarStatusDoServico(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			Collection<BigDecimal> lisNotasSelecionadas = this.buildListaNotas(ctx);

			Iterator iteNota = lisNotasSelecionadas.iterator();
			if (!iteNota.hasNext()) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00357",
						new IllegalArgumentException("Nenhuma nota foi selecionada!"));
			}

			BigDecimal nuNota = (BigDecimal) iteNota.next();

			ServicosCTeHelper servicosCteHelper = new ServicosCTeHelper();
			servicosCteHelper.consultarStatusDoServico(nuNota);

			ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe = servicosCteHelper.getRelatorioServicos();
			ComercialNFEUtils.montaResultado(ctx, relatorioServicosNfe);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Queries the authority for the situation of the first selected note only. An empty list fails
	 * with COM_E00358.
	 */
	public void consultarSituacaoDaNota(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			Collection<BigDecimal> lisNotasSelecionadas = this.buildListaNotas(ctx);

			Iterator iteNota = lisNotasSelecionadas.iterator();

			if (!iteNota.hasNext()) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00358",
						new IllegalArgumentException("Lista de notas está vazia!"));
			}

			BigDecimal nuNota = (BigDecimal) iteNota.next();

			DynamicVO notaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota",
					new Object[] { nuNota });

			ServicosNFeHelper2.RelatorioServicosNfe relatorioServicos = null;

			ServicosCTeHelper servicosCteHelper = new ServicosCTeHelper();
			servicosCteHelper.consultarStatusDaNota(nuNota);
			relatorioServicos = servicosCteHelper.getRelatorioServicos();

			ComercialNFEUtils.montaResultado(ctx, relatorioServicos);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Generates CT-e lots and then the EDI file for the selected notes. The inner try closes the
	 * notes session before the outer catch converts the exception, so the registration is released
	 * even when lot generation fails.
	 */
	public void gerarLote(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			CACHelper cacHelper = new CACHelper();

			JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
			// Set on JapeSession itself, unlike CentralCompraVenda which goes on
			// JapeSessionContext, and it is not among the properties removed in finally.
			JapeSession.putProperty("br.com.meldaria.mgecom.validar.controle.acesso.confirmacao", Boolean.TRUE);

			String sessaoNota = null;

			try {
				Collection<BigDecimal> numerosNotas = this.buildListaNotas(ctx);

				sessaoNota = CentralNotasUtil.registrarSessaoNotas(numerosNotas);

				ServicosCTeHelper.gerarLoteCTe(numerosNotas);
				cacHelper.gerarArquivoEDI(numerosNotas, ctx);
			} finally {
				CentralNotasUtil.finalizaSessao(sessaoNota);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSessionContext.removeProperty("br.com.meldaria.com.CentralCompraVenda");
			JapeSession.close(hnd);
		}
	}

	/**
	 * Sends the selected CT-es through EPEC. Every note must have TPEMISCTE equal to 4 and
	 * STATUSNOTA L. The first note that fails either check aborts the request before anything is
	 * sent.
	 */
	public void gerarEpec(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
			Collection<BigDecimal> lisNotasSelecionadas = this.buildListaNotas(ctx);
			if (lisNotasSelecionadas.isEmpty()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00359",
						new Exception("Selecione ao menos um CT-e para enviar como EPEC."));
			}

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			for (BigDecimal nuNota : lisNotasSelecionadas) {
				DynamicVO notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

				if (notaVO.asInt("TPEMISCTE") != 4) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00360",
							new Exception(
									"Somente CT-e(s) marcado(s) como envio via EPEC podem ser enviado(s) via EPEC."));
				}

				if (!"L".equals(notaVO.asString("STATUSNOTA"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00361",
							new Exception("Somente CT-e(s) confirmado(s) podem ser enviado(s) via EPEC."));
				}
			}

			ServicosCTeHelper helper = new ServicosCTeHelper();
			helper.gerarEPEC(lisNotasSelecionadas);

			ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe = helper.getRelatorioServicos();
			// Uses the three-argument form of montaResultado with a null last argument, unlike the
			// other report-returning methods.
			ComercialNFEUtils.montaResultado(ctx, relatorioServicosNfe, null);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSessionContext.removeProperty("br.com.meldaria.com.CentralCompraVenda");
			JapeSession.close(hnd);
		}
	}

	public void eventoGuiaTranspVal(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			ServicosCTeHelper servicosCTeHelper = new ServicosCTeHelper();

			Element retorno = servicosCTeHelper
					.eventoGuiaTranspVal(XMLUtils.getAttributeAsBigDecimal(params, "nuNota"));
			ctx.getBodyElement().addContent(retorno);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Builds the XML of the first selected note and leaves it in the HTTP session as a
	 * downloadable file. The response carries only the session key ("xmlnfe-" plus a generated
	 * ID). The client must fetch the file with that key from the same session; this uses the
	 * request's own session, not the parent session used by gerarComprovanteEntregaCTe.
	 */
	public void gerarXmlCTeParaConferencia(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			Collection<BigDecimal> lisNotasSelecionadas = this.buildListaNotas(ctx);

			Iterator iteNota = lisNotasSelecionadas.iterator();

			BigDecimal nuNota = null;

			if (iteNota.hasNext()) {
				nuNota = (BigDecimal) iteNota.next();
			}

			if (nuNota == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00362",
						new Exception("Nota " + nuNota + " não encontrada!"));
			}

			// Receives the whole list but generates content only for its first element, which
			// matches the nuNota used in the file name.
			byte[] fileContent = this.gerarXMLDaNotaEmArquivo(lisNotasSelecionadas);

			String fileName = "NotaCTE_" + StringUtils.stringZero(nuNota, 6) + ".xml";
			SessionFile sessionFile = SessionFile.createSessionFile(fileName, "text/xml", fileContent);

			String sessionKey = "xmlnfe-" + UIDGenerator.getNextID();

			ctx.getHttpRequest().getSession().setAttribute(sessionKey, sessionFile);

			Element retElem = new Element("result");
			retElem.setAttribute("key", sessionKey);
			ctx.getBodyElement().addContent(retElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Returns null for an empty collection. Its only caller has already rejected that case, so the
	 * result is always the first note's XML.
	 */
	private byte[] gerarXMLDaNotaEmArquivo(Collection<BigDecimal> lisNotasSelecionadas) throws Exception {
		byte[] arquivoCTe = null;

		Iterator<BigDecimal> iteNota = lisNotasSelecionadas.iterator();

		if (iteNota.hasNext()) {
			BigDecimal numeroNota = (BigDecimal) iteNota.next();

			ServicosCTeHelper helper = new ServicosCTeHelper();
			arquivoCTe = helper.gerarXMLDaNotaEmArquivo(numeroNota);
		}
		return arquivoCTe;
	}

	/**
	 * Voids a range of CT-e numbers. The user's permission check runs before the request is read,
	 * so an unauthorized user fails even on a valid request. Every attribute is required. The
	 * InutilizaNFE holder from the NF-e helper carries the CT-e data, and errors roll back the
	 * container transaction.
	 */
	public void gerarInutilizacaoDeNumeracaoCTE(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			// Valida para ver se o usuario possue permissao para criar uma
			// inutilizacao
			NotaEletronicaUtil.validarInutilizacao(((AuthenticationInfo) ctx.getAutentication()).getUserID(),
					EntityFacadeFactory.getDWFFacade());

			Element inutilizacaoCteEl = XMLUtils.getRequiredChild(ctx.getRequestBody(), "inutilizacaoCte");
			// Dumps the request element to the debug output before validation.
			XMLUtils.printFromDebug(inutilizacaoCteEl);
			if (inutilizacaoCteEl == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00363",
						new IllegalArgumentException(
								"Xml de requisição inválido para o serviço: gerarInutilizacaoDeNumeracaoCTE"));
			}

			BigDecimal codemp = XMLUtils.getRequiredAttributeAsBigDecimal(inutilizacaoCteEl, "codemp");
			BigDecimal nuIni = XMLUtils.getRequiredAttributeAsBigDecimal(inutilizacaoCteEl, "nuIni");
			// The request attribute is named nuFim while the holder field is set through setNuFin.
			BigDecimal nuFin = XMLUtils.getRequiredAttributeAsBigDecimal(inutilizacaoCteEl, "nuFim");
			Timestamp datamov = XMLUtils.getRequiredAttributeAsTimestamp(inutilizacaoCteEl, "datamov");
			String modelo = XMLUtils.getRequiredAttributeAsString(inutilizacaoCteEl, "modelo");
			String serienota = XMLUtils.getRequiredAttributeAsString(inutilizacaoCteEl, "serienota");
			// Characters chosen by ComercialNFEUtils.trocaCaracterPorEspaco are replaced by spaces
			// before the text is sent.
			String justificativa = ComercialNFEUtils
					.trocaCaracterPorEspaco(XMLUtils.getRequiredAttributeAsString(inutilizacaoCteEl, "justificativa"));
			ServicosNFeHelper.InutilizaNFE inutilizacaoCTE = new ServicosNFeHelper.InutilizaNFE();
			inutilizacaoCTE.setCodEmp(codemp);
			inutilizacaoCTE.setNuIni(nuIni);
			inutilizacaoCTE.setNuFin(nuFin);
			inutilizacaoCTE.setModelo(modelo);
			inutilizacaoCTE.setSerieNota(serienota);
			inutilizacaoCTE.setDataMov(datamov);
			inutilizacaoCTE.setJustificativa(justificativa);

			ServicosNFeHelper2.RelatorioServicosNfe relatorioServicos = null;

			ServicosCTeHelper helper = new ServicosCTeHelper();
			helper.inutilizarNumeracao(inutilizacaoCTE);
			relatorioServicos = helper.getRelatorioServicos();

			ComercialNFEUtils.montaResultado(ctx, relatorioServicos);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Marks the selected notes for FSDA through the helper. No validation happens here; an empty
	 * list is passed straight through and the helper's report is returned.
	 */
	public void marcarFSDA(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			Collection<BigDecimal> lisNotasSelecionadas = this.buildListaNotas(ctx);

			ServicosNFeHelper2.RelatorioServicosNfe relatorioServicos = null;

			ServicosCTeHelper helper = new ServicosCTeHelper();

			helper.marcarFSDA(lisNotasSelecionadas);
			relatorioServicos = helper.getRelatorioServicos();

			ComercialNFEUtils.montaResultado(ctx, relatorioServicos);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Reverses marcarFSDA for the selected notes, with the same pass-through behaviour.
	 */
	public void desmarcarFSDA(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			Collection<BigDecimal> lisNotasSelecionadas = this.buildListaNotas(ctx);

			ServicosNFeHelper2.RelatorioServicosNfe relatorioServicos = null;

			ServicosCTeHelper helper = new ServicosCTeHelper();

			helper.desmarcarFSDA(lisNotasSelecionadas);
			relatorioServicos = helper.getRelatorioServicos();

			ComercialNFEUtils.montaResultado(ctx, relatorioServicos);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Marks the selected notes for EPEC issuance. gerarEpec later accepts only notes that carry
	 * that mark (TPEMISCTE 4).
	 */
	public void marcarEPEC(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			Collection<BigDecimal> lisNotasSelecionadas = this.buildListaNotas(ctx);

			ServicosNFeHelper2.RelatorioServicosNfe relatorioServicos = null;

			ServicosCTeHelper helper = new ServicosCTeHelper();

			helper.marcarEPEC(lisNotasSelecionadas);
			relatorioServicos = helper.getRelatorioServicos();

			ComercialNFEUtils.montaResultado(ctx, relatorioServicos);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Removes the EPEC mark from the selected notes, with the same pass-through behaviour as
	 * marcarEPEC.
	 */
	public void desmarcarEPEC(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			Collection<BigDecimal> lisNotasSelecionadas = this.buildListaNotas(ctx);

			ServicosNFeHelper2.RelatorioServicosNfe relatorioServicos = null;

			ServicosCTeHelper helper = new ServicosCTeHelper();

			helper.desmarcarEPEC(lisNotasSelecionadas);
			relatorioServicos = helper.getRelatorioServicos();

			ComercialNFEUtils.montaResultado(ctx, relatorioServicos);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the general tracking records of the selected notes. A JDBC session is opened
	 * explicitly instead of a JapeSession, and it is closed in finally. At least one note is
	 * required.
	 */
	public void getAcompanhamentosNota(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Collection<BigDecimal> lisNotasSelecionadas = this.buildListaNotas(ctx);
			if (lisNotasSelecionadas.size() < 1) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00364",
						new IllegalArgumentException("Ao menos 1 (uma) nota deve ser selecionada!"));
			}
			Element acompanhamentosNotas = ComercialUtils.buscaAcompanhamentosNotas(lisNotasSelecionadas);
			ctx.getBodyElement().addContent(acompanhamentosNotas);

			return;
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Returns the event history of the selected notes, grouped by note. buscaAcompanhamentosEvento
	 * obtains and closes its own JDBC wrapper for the query.
	 */
	public void getAcompanhamentoEventos(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		try {
			Collection<BigDecimal> lisNotasSelecionadas = this.buildListaNotas(ctx);
			if (lisNotasSelecionadas.size() < 1) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00365",
						new IllegalArgumentException("Ao menos 1 (uma) nota deve ser selecionada!"));
			}

			Element acompanhamentoElem = this.buscaAcompanhamentosEvento(lisNotasSelecionadas);
			ctx.getBodyElement().addContent(acompanhamentoElem);

			return;
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Sums VLRNOTA of the TGFNCT rows linked to one note and returns the total as element text.
	 * The required NUNOTA is read before the session opens, so a missing attribute fails without
	 * opening one.
	 */
	public void getValorTotalNotasConhecimentoTransporte(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(params, "NUNOTA");

			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			BigDecimal vlrNota = BigDecimal.ZERO;
			// A zero, negative or absent NUNOTA skips the query and returns 0. When the query
			// matches no rows, SUM yields SQL NULL, so vlrNota becomes null rather than 0.
			if (BigDecimalUtil.getValueOrZero(nuNota).intValue() > 0) {
				NativeSql queVlrNota = new NativeSql(jdbc);
				queVlrNota.appendSql("SELECT SUM(VLRNOTA) FROM TGFNCT WHERE NUNOTA = :NUNOTA");
				queVlrNota.setNamedParameter("NUNOTA", nuNota);

				ResultSet rset = null;
				try {
					rset = queVlrNota.executeQuery();
					if (rset.next()) {
						vlrNota = rset.getBigDecimal(1);
					}
				} finally {
					JdbcUtils.closeResultSet(rset);
				}
			}

			Element vlrNotasAcompanhamento = new Element("vlrNotasAcompanhamento");
			XMLUtils.setText(vlrNotasAcompanhamento, vlrNota);
			ctx.getBodyElement().addContent(vlrNotasAcompanhamento);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Builds an "acompanhamentosNotas" tree with one "nota" per note that has events, each holding
	 * its "acompanhamento" entries. An empty input returns the empty root without touching the
	 * database. The note numbers are joined with commas and concatenated directly into the IN
	 * clause.
	 */
	private Element buscaAcompanhamentosEvento(Collection<BigDecimal> lisNotasConfirmadas) throws Exception {
		JdbcWrapper jdbc = null;

		Element acompanhamentosNotas = new Element("acompanhamentosNotas");
		try {
			if (lisNotasConfirmadas.isEmpty()) {
				return acompanhamentosNotas;
			}

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			String listaNotasString = StringUtils.getCollectionCommaSeparated(lisNotasConfirmadas);

			NativeSql sql = new NativeSql(jdbc);

			sql.appendSql(" SELECT");
			sql.appendSql("   AEV.NUNOTA,");
			sql.appendSql("   AEV.CODEVENTO,");
			sql.appendSql("   AEV.DHOCOR, ");
			sql.appendSql("   AEV.OCORRENCIA,");
			sql.appendSql("   CAB.NULOTECTE,");
			sql.appendSql("   CAB.NUMNOTA,");
			sql.appendSql("   CAB.STATUSCTE");
			sql.appendSql(" FROM TGFAEV AEV");
			sql.appendSql("   INNER JOIN TGFCAB CAB ON(CAB.NUNOTA = AEV.NUNOTA)");
			// The correlated MAX(SEQEVE) keeps only the latest TGFECTE row per note and event
			// code, so each TGFAEV row appears at most once.
			sql.appendSql(
					"   INNER JOIN TGFECTE ECTE ON(ECTE.NUNOTA = AEV.NUNOTA AND ECTE.CODEVE = AEV.CODEVENTO AND");
			sql.appendSql(
					"   ECTE.SEQEVE = (SELECT MAX(SEQEVE) FROM TGFECTE ECTE2 WHERE ECTE2.NUNOTA = AEV.NUNOTA AND ECTE2.CODEVE = AEV.CODEVENTO))");
			sql.appendSql(" WHERE AEV.NUNOTA IN (");
			sql.appendSql(listaNotasString);
			sql.appendSql(" ) ");
			// Rows come grouped by note in ascending NUNOTA, newest occurrence first. The
			// LinkedHashMap keeps that order for both notes and events.
			sql.appendSql("  ORDER BY AEV.NUNOTA, AEV.DHOCOR DESC");

			ResultSet rset = sql.executeQuery();

			// Grouping key for event rows. Equality and hash use only nuNota, with -1 as the hash
			// for a null number. Because the map keeps the first key inserted, the lot, number and
			// status shown for a note come from its first row, which is its newest event.
			class DadosNota {
				BigDecimal nuNota;
				String decrStatusCTe;
				BigDecimal nuLote;
				BigDecimal numNota;
				BigDecimal codEvento;

				@Override
				public boolean equals(Object other) {
					DadosNota d = (DadosNota) other;
					if (this.nuNota == d.nuNota) {
						return true;
					} else if (this.nuNota == null) {
						return false;
					}

					return this.nuNota.equals(d.nuNota);
				}

				@Override
				public int hashCode() {
					if (this.nuNota == null) {
						return -1;
					}
					return this.nuNota.hashCode();
				}
			}
			Map<DadosNota, Collection<Element>> eventosPorNota = new LinkedHashMap<>();

			while (rset.next()) {
				DadosNota dadosNota = new DadosNota();

				BigDecimal numeroUnico = rset.getBigDecimal("NUNOTA");
				dadosNota.nuNota = numeroUnico;

				// An empty or null STATUSCTE is labelled "Não é CT-e". Any other code is
				// translated through ComercialUtils.mapStatusNFSe, and a code missing from that
				// map yields null.
				String statusCTe = StringUtils.getEmptyAsNull(rset.getString("STATUSCTE"));

				if (statusCTe == null) {
					statusCTe = "Não é CT-e";
				} else {
					statusCTe = (String) ComercialUtils.mapStatusNFSe.get(statusCTe);
				}

				dadosNota.decrStatusCTe = statusCTe;
				dadosNota.nuLote = rset.getBigDecimal("NULOTECTE");
				dadosNota.numNota = rset.getBigDecimal("NUMNOTA");
				dadosNota.codEvento = rset.getBigDecimal("CODEVENTO");

				// Lookup by a fresh key works because of the nuNota-only equality; the entry
				// created for the first row collects every later row of the same note.
				Collection<Element> listaEventos = eventosPorNota.get(dadosNota);
				if (listaEventos == null) {
					listaEventos = new ArrayList<>();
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
				// Codes that are not among the four registered in DESCRICAO_EVENTO_POR_CODIGO get
				// a null description.
				XMLUtils.setAttibuteValue(acompanhamentoElement, "descrevento",
						DESCRICAO_EVENTO_POR_CODIGO.get(codEvento));

				listaEventos.add(acompanhamentoElement);
			}

			Iterator<Map.Entry<DadosNota, Collection<Element>>> iterator = eventosPorNota.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<DadosNota, Collection<Element>> entry = iterator.next();

				DadosNota dadosNota = entry.getKey();

				Element notaElement = new Element("nota");
				XMLUtils.setAttibuteValue(notaElement, "numeroUnico", dadosNota.nuNota);
				XMLUtils.setAttibuteValue(notaElement, "numeroNota", dadosNota.numNota);
				XMLUtils.setAttibuteValue(notaElement, "statuscte", dadosNota.decrStatusCTe);
				XMLUtils.setAttibuteValue(notaElement, "numeroLoteCte", dadosNota.nuLote);

				notaElement.addContent(entry.getValue());
				acompanhamentosNotas.addContent(notaElement);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

		return acompanhamentosNotas;
	}

	/**
	 * Returns an editable view of an authorized CT-e for a correction letter. The stored XML is
	 * parsed, the latest correction letter's changes are applied, and the tree is pruned to the
	 * fields listed in the version's metadata. Repeated groups are numbered, and the result is
	 * wrapped in a CTe or CTeOS element. The response also holds the metadata and, when present,
	 * the paths already changed.
	 */
	public void getEstruturaCartaCorrecaoCTE(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			Element param = ctx.getRequestBody().getChild("params");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nunota");

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			char[] xml = null;
			String alteracoesRealizadas = null;

			// Only the first ArquivoCTe row for the note is used; having none fails with
			// COM_E00366.
			Collection<DynamicVO> arquivosCTE = dwfEntityFacade.findByDynamicFinderAsVO(
					new FinderWrapper("ArquivoCTe", "this.NUNOTA = ?", new Object[] { nuNota }));

			if (arquivosCTE.isEmpty()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00366", new Exception("Xml Cte nao existe"));
			}

			DynamicVO cteVO = (DynamicVO) arquivosCTE.iterator().next();
			xml = (char[]) (char[]) cteVO.getProperty("XML");

			InputSource input = new InputSource(new CharArrayReader(xml));

			SAXBuilder sax = new SAXBuilder();
			// Entidades externas desativadas na leitura do XML
			sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			Element rootXML = sax.build(input).detachRootElement();
			// Decides the name of the wrapper element built at the end of this method; the
			// comparison ignores case.
			boolean ehCteOS = rootXML.getName().equalsIgnoreCase("CTeOS");
			// Found at any depth, so the same code serves a plain CTe root and one nested in
			// cteProc.
			Element infCte = XMLUtils.SimpleXPath.selectSingleNode(rootXML, ".//infCte");

			Map<String, String> tagObsComProcessamentoPosterior = new HashMap<>();

			// The subquery restricts the result to the correction with the highest SEQCCE for the
			// note, so earlier letters are not reapplied.
			Collection<DynamicVO> cartaCorrecao = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CartaCorrecaoCTE",
					"this.NUNOTA = ? AND this.SEQCCE = (SELECT MAX(CCE2.SEQCCE) FROM TGFCCE CCE2 WHERE CCE2.NUNOTA = this.NUNOTA)", new Object[] { nuNota }));

			if (!cartaCorrecao.isEmpty()) {
				DynamicVO cceVO = (DynamicVO) cartaCorrecao.iterator().next();
				alteracoesRealizadas = cceVO.asString("PATHALT");
				// Changes to compl/xObs are set aside in the map instead of being written now,
				// because that node may not exist until addObsNaArvore runs.
				this.processChanges(infCte, cceVO, tagObsComProcessamentoPosterior);
			}

			String versao = XMLUtils.getAttributeAsString(infCte, "versao");
			// The metadata resource is chosen by the infCte versao attribute and loaded relative
			// to CTEMetaDataResourceLoader. A version without a matching resource leaves the
			// stream missing.
			String metadadosFileName = String.format("metadadosCTE_%s.xml", new Object[] { versao });
			Document doc = XMLUtils
					.buildDocumentFromStream(CTEMetaDataResourceLoader.class.getResourceAsStream(metadadosFileName));

			Element metadadosElement = doc.detachRootElement();
			Collection<Element> metadados = metadadosElement.getChildren("campo");

			Map<String, Boolean> visibleNodes = new HashMap<>();

			for (Element metadado : metadados) {
				// Keyed by the dash-joined path produced by getItemFullName. The value is true
				// when the campo has a tipo attribute; limparArvore treats those entries as leaves
				// that may stay empty.
				visibleNodes.put(XMLUtils.getContentChildAsString(metadado, "id"),
						Boolean.valueOf(XMLUtils.getAttributeAsString(metadado, "tipo") != null));
			}

			// The order matters: the xObs node is created first, and only then is the deferred
			// xObs correction written into it.
			this.addObsNaArvore(infCte);
			this.processarAlteracaoObs(infCte, tagObsComProcessamentoPosterior);

			// First pass: every descendant whose path is absent from the metadata is removed
			// through the live iterator, together with its subtree. Wrapper names are skipped so
			// the document frame survives.
			Iterator it = infCte.getDescendants();
			while (it.hasNext()) {
				Object item = it.next();
				if (!(item instanceof Element)) {
					continue;
				}
				Element itemElement = (Element) item;
				if (!itemElement.getName().equals("infCte") && !itemElement.getName().equalsIgnoreCase("CTe")
						&& !itemElement.getName().equals("cteProc") && !itemElement.getName().equalsIgnoreCase("CTeOS")) {

					String name = this.getItemFullName(itemElement);

					if (!visibleNodes.containsKey(name))
						it.remove();
				}
			}

			// Second pass, bottom-up: it removes groups that the first pass left without children.
			this.limparArvore(infCte, visibleNodes);

			// Each listed group type is numbered independently, in the order the selector returns
			// its matches.
			this.adicionaSequenciaElements(infCte, ".//Comp");
			this.adicionaSequenciaElements(infCte, ".//infQ");
			this.adicionaSequenciaElements(infCte, ".//infNF");
			this.adicionaSequenciaElements(infCte, ".//emiDocAnt");
			this.adicionaSequenciaElements(infCte, ".//idDocAntEle");
			this.adicionaSequenciaElements(infCte, ".//seg");
			this.adicionaSequenciaElements(infCte, ".//dup");
			this.adicionaSequenciaElements(infCte, ".//veic");
			this.adicionaSequenciaElements(infCte, ".//prop");
			this.adicionaSequenciaElements(infCte, ".//moto");

			Element elementCTe;
			if (!ehCteOS) {
				elementCTe = new Element("CTe");
			} else {
				elementCTe = new Element("CTeOS");
			}

			// infCte is detached from the parsed document so that it can be re-parented under the
			// new wrapper.
			elementCTe.addContent(infCte.detach());

			ctx.getBodyElement().addContent(elementCTe);
			ctx.getBodyElement().addContent(metadadosElement.detach());

			if (alteracoesRealizadas != null)
				XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "alteracoesRealizadas", alteracoesRealizadas);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Walks the direct children of el after cleaning each child's own subtree first. Because of
	 * that post-order, a non-leaf group whose children were all pruned is empty by the time it is
	 * checked and is removed too. Example: a group entry without tipo maps to false and is dropped
	 * once none of its children remain. Elements whose names are absent from visibleNodes are
	 * removed outright.
	 */
	private void limparArvore(Element el, Map<String, Boolean> visibleNodes) {
		Iterator it = el.getContent().iterator();
		while (it.hasNext()) {
			Object item = it.next();
			if (!(item instanceof Element)) {
				continue;
			}
			Element itemElement = (Element) item;

			if (itemElement.getName().equals("infCte") || itemElement.getName().equals("CTe")
					|| itemElement.getName().equals("cteProc")) {
				continue;
			}

			if ((itemElement.getChildren() != null) && !itemElement.getChildren().isEmpty()) {
				this.limparArvore(itemElement, visibleNodes);
			}
			String name = this.getItemFullName(itemElement);
			if (!visibleNodes.containsKey(name)) {
				it.remove();
			} else {
				boolean isLeaf = ((Boolean) visibleNodes.get(name)).booleanValue();
				if (!isLeaf) {
					if ((itemElement.getChildren() == null) || itemElement.getChildren().isEmpty())
						it.remove();
				}
			}
		}
	}

	/**
	 * Builds the dash-joined ancestor path that identifies a field in the metadata, skipping
	 * infCte, CTe, cteProc and CTeOS ancestors. Example: an xObs inside compl inside infCte gives
	 * "compl-xObs", and a direct child of infCte gives just its own name.
	 */
	private String getItemFullName(Element el) {
		Element parent = el.getParentElement();
		String path = "";
		while (parent != null) {
			if (parent.getName().equals("infCte") || parent.getName().equals("CTe")
					|| parent.getName().equals("cteProc") || parent.getName().equals("CTeOS")) {
				parent = parent.getParentElement();
				continue;
			}
			if (!path.isEmpty()) {
				path = "-" + path;
			}
			path = parent.getName() + path;
			parent = parent.getParentElement();
		}

		if (path.isEmpty()) {
			path = path + el.getName();
		} else {
			path = path + "-" + el.getName();
		}
		return path;
	}

	/**
	 * Adds a 1-based "sequencia" attribute to every match of pathCampos. The counter is per call,
	 * so matches under different parents continue one numbering, e.g. three Comp elements get 1, 2
	 * and 3.
	 */
	private void adicionaSequenciaElements(Element infCte, String pathCampos) {
		Collection<Element> camposSequenciais = XMLUtils.SimpleXPath.selectNodes(infCte, pathCampos);

		int i = 1;
		for (Element item : camposSequenciais) {
			XMLUtils.addAttributeElement(item, "sequencia", Integer.valueOf(i));
			i++;
		}
	}

	public void enviarCartaCorrecaoCTE(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(params, "nuNota");

			String paths = XMLUtils.getContentChildAsString(params, "paths");

			Element cteElement = params.getChild("CTe");

			if (cteElement == null) {
				cteElement = params.getChild("CTeOS");
			}

			ServicosCTeHelper cteHelper = new ServicosCTeHelper();
			cteHelper.enviarCartaCorrecao(nuNota, paths, cteElement);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Creates annulment CT-es for authorized notes of type N or S whose SITUACAOCTE is null or
	 * outside A, S, L and B. Duplication and flag updates run in one transaction. Lot generation
	 * for the new notes runs after that block has returned. Finders run without a row limit and
	 * without finder listeners for the whole session.
	 */
	public void anularCTe(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			hnd.ignoreAllFinderListeners();

			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);

			Element notasElement = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "notas");

			Timestamp dtDeclaracao = XMLUtils.getRequiredAttributeAsTimestamp(notasElement, "dtDeclaracao");

			final DuplicacaoNotaHelper.DuplicacaoParams params = this.parseParamsCTe(notasElement);

			List notasElementList = notasElement.getChildren("nota");

			// These collections are final because the anonymous TXBlock fills them and the code
			// after execWithTX reads them.
			final Map<BigDecimal, Set<BigDecimal>> itensPorNota = new HashMap<>();

			Iterator ite = notasElementList.iterator();
			while (ite.hasNext()) {
				Element notaElement = (Element) ite.next();
				BigDecimal nuNota = XMLUtils.getContentAsBigDecimal(notaElement);

				DynamicVO notaOrigVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

				if ("N".equals(notaOrigVO.asString("TipoOperacao.TIPOCTE"))
						|| "S".equals(notaOrigVO.asString("TipoOperacao.TIPOCTE"))) {
					this.validaStatusAprovado(notaOrigVO);

					// A substring search in "A-S-L-B". Since this method sets L on its origins, a
					// note already annulled here cannot be annulled again.
					if ((notaOrigVO.asString("SITUACAOCTE") == null)
							|| ("A-S-L-B".indexOf(notaOrigVO.asString("SITUACAOCTE")) < 0)) {
						itensPorNota.put(nuNota, null);
					} else {
						throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00368",
								new Exception("O CT-e com núnero único " + nuNota
										+ " já foi anulado ou substituído. Se deseja apenas aprovar uma anulação, selecione o CT-e de anulação e gere o lote."));
					}
				} else {
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00367",
							new Exception("O CT-e com número único " + nuNota
									+ " não é do tipo Normal ou de Substituição. Somente CT-e Normal ou de Substituição podem ser anulados."));
				}
			}

			final Collection<BigDecimal> ctesAnular = new ArrayList<>();
			final List<DuplicacaoNotaHelper.Duplicacao> duplicacoes = new ArrayList<>();

			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					JdbcWrapper jdbc = null;
					try {
						jdbc = dwfEntityFacade.getJdbcWrapper();

						duplicacoes.addAll(
								ServicosCteSPBean.this.duplicarCTeVinculandoOrigem(params, itensPorNota, dwfEntityFacade, jdbc));

						for (DuplicacaoNotaHelper.Duplicacao duplicacao : duplicacoes) {
							PersistentLocalEntity cteDestinoEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota",
									new Object[] { duplicacao.numeroNotaDestino });

							DynamicVO cteDestinoVO = (DynamicVO) cteDestinoEntity.getValueObject();

							// The destination operation type is looked up by its composite key of
							// code and timestamp. With no record, or with NAOINCCONF other than S,
							// the new note is queued for lot generation; otherwise its STATUSNOTA
							// is set to A directly and no lot is generated for it.
							DynamicVO topDestinoEntity = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoOperacao",
									new Object[] { cteDestinoVO.asBigDecimal("CODTIPOPER"),
											cteDestinoVO.asTimestamp("DHTIPOPER") });
							if ((topDestinoEntity == null) || !"S".equals(topDestinoEntity.asString("NAOINCCONF"))) {
								ctesAnular.add(duplicacao.numeroNotaDestino);
							} else {
								cteDestinoVO.setProperty("STATUSNOTA", "A");
							}

							// Stored on every new note; the value comes from the required
							// dtDeclaracao attribute.
							if (dtDeclaracao != null) {
								cteDestinoVO.setProperty("DTDECLARA", dtDeclaracao);
							}

							cteDestinoEntity.setValueObject((EntityVO) cteDestinoVO);

							PersistentLocalEntity cteOrigemEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota",
									new Object[] { duplicacao.numeroNotaOrigem });
							DynamicVO cteOrigemVO = (DynamicVO) cteOrigemEntity.getValueObject();

							// L on the origin is the code substituirCTe later rejects with the
							// advice to substitute the annulment CT-e instead.
							cteOrigemVO.setProperty("SITUACAOCTE", "L");
							cteOrigemEntity.setValueObject((EntityVO) cteOrigemVO);
						}
					} finally {
						JdbcWrapper.closeSession(jdbc);
					}
				}
			});

			if (!ctesAnular.isEmpty()) {
				// Called only when at least one copy was queued, because an operation type with
				// NAOINCCONF S leaves nothing to send.
				ServicosCTeHelper.gerarLoteCTe(ctesAnular);
			}

			Element notasAnulacaoElem = new Element("notas");
			for (DuplicacaoNotaHelper.Duplicacao duplicacao : duplicacoes) {
				Element anulacaoElem = new Element("nota");
				XMLUtils.addAttributeElement(anulacaoElem, "nuNota", duplicacao.numeroNotaDestino);
				XMLUtils.addAttributeElement(anulacaoElem, "nuNotaOrig", duplicacao.numeroNotaOrigem);
				notasAnulacaoElem.addContent(anulacaoElem);
			}

			serviceCtx.getBodyElement().addContent(notasAnulacaoElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSessionContext.removeProperty("br.com.meldaria.com.CentralCompraVenda");
			JapeSession.close(hnd);
		}
	}

	/**
	 * Creates complement CT-es for authorized notes whose TIPOCTE is null or matches N or S. Notes
	 * with SITUACAOCTE A or S are rejected. Duplication runs inside a transaction and, unlike
	 * substitution and annulment, no flag is set on the origins.
	 */
	public void gerarCTeComplemento(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			hnd.ignoreAllFinderListeners();

			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);

			Element notasElement = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "notas");

			final DuplicacaoNotaHelper.DuplicacaoParams params = this.parseParamsCTe(notasElement);

			List notasElementList = notasElement.getChildren("nota");

			final Map<BigDecimal, Set<BigDecimal>> itensPorNota = new HashMap<>();

			Iterator ite = notasElementList.iterator();
			while (ite.hasNext()) {
				Element notaElement = (Element) ite.next();
				BigDecimal nuNota = XMLUtils.getContentAsBigDecimal(notaElement);
				DynamicVO notaOrigVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
				// A null TIPOCTE is accepted here, whereas anularCTe and substituirCTe reject
				// notes without a type code.
				if ((notaOrigVO.asString("TipoOperacao.TIPOCTE") == null)
						|| ("N-S".indexOf(notaOrigVO.asString("TipoOperacao.TIPOCTE")) != -1)) {
					this.validaStatusAprovado(notaOrigVO);

					if ("A".equals(notaOrigVO.asString("SITUACAOCTE"))
							|| "S".equals(notaOrigVO.asString("SITUACAOCTE"))) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00370",
								new Exception("O CT-e com núnero único " + nuNota + " já foi anulado ou substituído."));
					}

					itensPorNota.put(nuNota, null);
				} else {
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00369",
							new Exception("O CT-e com número único " + nuNota
									+ " não é do tipo Normal. Somente CT-e Normal pode ser complementado."));
				}
			}

			final Collection<DuplicacaoNotaHelper.Duplicacao> ctesComplemento = new ArrayList<>();

			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					JdbcWrapper jdbc = null;
					try {
						jdbc = dwfEntityFacade.getJdbcWrapper();
						ctesComplemento.addAll(
								ServicosCteSPBean.this.duplicarCTeVinculandoOrigem(params, itensPorNota, dwfEntityFacade, jdbc));
					} finally {
						JdbcWrapper.closeSession(jdbc);
					}
				}
			});
			Element notasComplementoElem = new Element("notas");
			for (DuplicacaoNotaHelper.Duplicacao duplicacao : ctesComplemento) {
				Element duplicacaoElem = new Element("nota");
				XMLUtils.addAttributeElement(duplicacaoElem, "nuNota", duplicacao.numeroNotaDestino);
				XMLUtils.addAttributeElement(duplicacaoElem, "nuNotaOrig", duplicacao.numeroNotaOrigem);
				notasComplementoElem.addContent(duplicacaoElem);
			}

			serviceCtx.getBodyElement().addContent(notasComplementoElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSessionContext.removeProperty("br.com.meldaria.com.CentralCompraVenda");
			JapeSession.close(hnd);
		}
	}

	/**
	 * Shared gate for substitution, annulment, complement and the delivery-proof methods. Only
	 * STATUSCTE A passes, so a null status fails with COM_E00371.
	 */
	private void validaStatusAprovado(DynamicVO notaVO) throws Exception {
		if (!"A".equals(notaVO.asString("STATUSCTE"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00371",
					new Exception(
							"Para anular, substituir, complementar ou entregar o CT-e, o mesmo deve estar autorizado."));
		}
	}

	/**
	 * Builds the duplication settings shared by substituirCTe, anularCTe and gerarCTeComplemento.
	 * codTipOper is required and becomes the destination operation type, while serie is optional.
	 * Every item is duplicated, prices are not updated and no exit date is set.
	 */
	private DuplicacaoNotaHelper.DuplicacaoParams parseParamsCTe(Element notasElement) throws Exception {
		DuplicacaoNotaHelper.DuplicacaoParams params = new DuplicacaoNotaHelper.DuplicacaoParams();
		params.codigoTopDestino = XMLUtils.getRequiredAttributeAsBigDecimal(notasElement, "codTipOper");
		params.dataSaida = null;
		params.atualizaPreco = false;
		params.serie = XMLUtils.getAttributeAsString(notasElement, "serie");
		params.duplicarTodosItens = true;

		return params;
	}

	/**
	 * Requires a "notas" element and converts the content of each "nunota" child to a BigDecimal.
	 */
	private Collection<BigDecimal> buildListaNotas(ServiceContext ctx) throws Exception {
		Element notasElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");
		return XMLUtils.getChildrenContentAsBigDecimalCollection(notasElement, "nunota");
	}

	/**
	 * Container lifecycle callbacks; the bean holds no resources that need releasing.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	/**
	 * Duplicates the notes in itensPorNota and then makes sure that every item of each copy is
	 * linked back to its origin. Items are read from TGFITE with SEQUENCIA above 0. The link key
	 * pairs the copy's sequence with the same sequence on the origin, so items must keep their
	 * numbering. Example: a copy 1002 of 1001 with items 1 and 2 gets links (1002, 1, 1001, 1) and
	 * (1002, 2, 1001, 2).
	 */
	private List<DuplicacaoNotaHelper.Duplicacao> duplicarCTeVinculandoOrigem(DuplicacaoNotaHelper.DuplicacaoParams params, Map<BigDecimal, Set<BigDecimal>> itensPorNota, EntityFacade dwfEntityFacade, JdbcWrapper jdbc) throws Exception, SQLException {
		DuplicacaoNotaHelper helper = DuplicacaoNotaHelper.buildHelper(params, itensPorNota);
		List<DuplicacaoNotaHelper.Duplicacao> duplicacoes = helper.duplicarNotas();

		for (DuplicacaoNotaHelper.Duplicacao duplicacao : duplicacoes) {
			NativeSql queNovaIte = new NativeSql(jdbc);
			queNovaIte.appendSql(" SELECT ITE.NUNOTA, ");
			queNovaIte.appendSql("\t\t  ITE.SEQUENCIA, ");
			queNovaIte.appendSql("\t\t  CAB.STATUSNOTA ");
			queNovaIte.appendSql("   FROM TGFITE ITE INNER JOIN TGFCAB CAB ON (CAB.NUNOTA = ITE.NUNOTA) ");
			queNovaIte.appendSql("  WHERE CAB.NUNOTA = :NUNOTA AND ITE.SEQUENCIA > 0 ");
			queNovaIte.setReuseStatements(true);

			ResultSet rset = null;
			try {
				queNovaIte.setNamedParameter("NUNOTA", duplicacao.numeroNotaDestino);
				rset = queNovaIte.executeQuery();
				while (rset.next()) {
					DynamicVO varVO = null;
					try {
						// An existing link is left as it is. Only a FinderException leads to
						// creating one, so calling this again for the same copy adds no duplicate
						// links.
						dwfEntityFacade.findEntityByPrimaryKey("CompraVendavariosPedido",
								new Object[] { duplicacao.numeroNotaDestino, rset.getBigDecimal("SEQUENCIA"),
										duplicacao.numeroNotaOrigem, rset.getBigDecimal("SEQUENCIA") });
					} catch (FinderException e) {
						varVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
						varVO.setProperty("NUNOTA", duplicacao.numeroNotaDestino);
						varVO.setProperty("NUNOTAORIG", duplicacao.numeroNotaOrigem);
						varVO.setProperty("SEQUENCIA", rset.getBigDecimal("SEQUENCIA"));
						varVO.setProperty("SEQUENCIAORIG", rset.getBigDecimal("SEQUENCIA"));
						// The link carries the copy's own header status, read in the same query
						// row.
						varVO.setProperty("STATUSNOTA", rset.getString("STATUSNOTA"));
						dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO) varVO);
					}
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
			}
		}

		return duplicacoes;
	}

	/**
	 * Guarantees that infCte contains compl/xObs so that an observation correction always has a
	 * target. An existing compl gets xObs appended at its end. Otherwise a new compl holding xObs
	 * is inserted as infCte's second child, which requires infCte to already have at least one
	 * child.
	 */
	private void addObsNaArvore(Element infCte) throws Exception {
		Element compl = XMLUtils.SimpleXPath.selectSingleNode(infCte, ".//compl");

		Element xObs = null;

		if (compl != null) {
			xObs = XMLUtils.SimpleXPath.selectSingleNode(infCte, ".//compl/xObs");
		}

		if (xObs == null) {
			boolean temCompl = true;

			if (compl == null) {
				compl = new Element("compl");
				temCompl = false;
			}
			xObs = new Element("xObs");
			compl.addContent(xObs);

			if (!temCompl) {
				List<Element> list = infCte.getChildren();
				list.add(1, compl);
			}
		}
	}

	/**
	 * Event code to label for the "descrevento" attribute. It is filled once in the static block
	 * when the class loads, before any method can read it.
	 */
	private static final Map<BigDecimal, String> DESCRICAO_EVENTO_POR_CODIGO = new HashMap<>();

	static {
		DESCRICAO_EVENTO_POR_CODIGO.put(ServicosCTeHelper.EventosCTe.CARTA_CORREACAO, "Carta de Correção");
		DESCRICAO_EVENTO_POR_CODIGO.put(ServicosCTeHelper.EventosCTe.CANCELAMENTO, "Cancelamento");
		DESCRICAO_EVENTO_POR_CODIGO.put(ServicosCTeHelper.EventosCTe.EPEC, "EPEC");
		DESCRICAO_EVENTO_POR_CODIGO.put(ServicosCTeHelper.EventosCTe.REGISTROS_MULTIMODAL, "Registros do Multimodal");
	}

	/**
	 * Records a service-in-disagreement event. Company, access key, sequence and observation come
	 * from params, and the user is the current authenticated one. Errors roll back through the
	 * session context.
	 */
	public void eventoServicoDesacordo(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			XMLUtils.printFromDebug(params);
			InfoEventoPrestServDesacordo info = new InfoEventoPrestServDesacordo();
			info.setCodEmp(XMLUtils.getAttributeAsBigDecimal(params, "codemp"));
			info.setChaveCTe(XMLUtils.getAttributeAsString(params, "chave"));
			info.setSequencia(XMLUtils.getAttributeAsBigDecimal(params, "sequencia"));
			info.setObservacao(XMLUtils.getAttributeAsString(params, "obs"));
			info.setCodUsu(AuthenticationInfo.getCurrent().getUserID());

			ServicosCTeHelper servicosCTeHelper = new ServicosCTeHelper();

			Element retorno = servicosCTeHelper.eventoPrestacaoServicoDesarco(info);
			ctx.getBodyElement().addContent(retorno);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Applies one correction letter to infCte. Each infCorrecao becomes a path ".//group/field",
	 * e.g. grupoAlterado ide with campoAlterado natOp gives ".//ide/natOp". The compl/xObs path is
	 * stored in the map instead, and if several corrections target it, the last one wins. Paths
	 * that match nothing are silently skipped.
	 */
	private void processChanges(Element infCte, DynamicVO cteVO, Map<String, String> tagsComProcessamentoPosterior) throws Exception {
		char[] xml = (char[]) (char[]) cteVO.getProperty("XMLCCE");
		InputSource input = new InputSource(new CharArrayReader(xml));
		SAXBuilder sax = new SAXBuilder();
		// Entidades externas desativadas na leitura do XML
		sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Element rootXML = sax.build(input).detachRootElement();

		Collection<Element> infCorrecaoCol = XMLUtils.SimpleXPath.selectNodes(rootXML, ".//infCorrecao");

		if (infCorrecaoCol != null) {
			for (Element infCorrecao : infCorrecaoCol) {
				String grupoAlterado = this.getStringFromElement(infCorrecao, "grupoAlterado");
				String campoAlterado = this.getStringFromElement(infCorrecao, "campoAlterado");
				String valorAlterado = this.getStringFromElement(infCorrecao, "valorAlterado");

				String pathToChange = ".//" + grupoAlterado + "/" + campoAlterado;

				if (".//compl/xObs".equals(pathToChange)) {
					tagsComProcessamentoPosterior.put(".//compl/xObs", valorAlterado);
				} else {
					this.setElementText(infCte, pathToChange, valorAlterado);
				}
			}
		}
	}

	/**
	 * Returns the text of the first match, or an empty string when the tag is absent, so a missing
	 * group or field still produces a path string.
	 */
	private String getStringFromElement(Element source, String tagName) {
		String value = "";

		if (XMLUtils.SimpleXPath.selectSingleNode(source, tagName) != null) {
			value = XMLUtils.SimpleXPath.selectSingleNode(source, tagName).getText();
		}

		return value;
	}

	/**
	 * Does nothing when the path matches no element; a null value is written as empty text.
	 */
	private void setElementText(Element rootElem, String xPath, String value) throws Exception {
		Element elem = XMLUtils.SimpleXPath.selectSingleNode(rootElem, xPath);

		if (elem != null) {
			elem.setText(StringUtils.getNullAsEmpty(value));
		}
	}

	/**
	 * Same literal that processChanges uses as the map key, so the two must stay identical.
	 */
	private static final String PATH_OBSERVACAO = ".//compl/xObs";

	/**
	 * Writes the deferred xObs correction; it must run after addObsNaArvore, which creates the
	 * node.
	 */
	private void processarAlteracaoObs(Element infCte, Map<String, String> tagObsComProcessamentoPosterior) throws Exception {
		if (tagObsComProcessamentoPosterior.containsKey(PATH_OBSERVACAO)) {
			setElementText(infCte, PATH_OBSERVACAO, (String) tagObsComProcessamentoPosterior.get(".//compl/xObs"));
		}
	}
}
