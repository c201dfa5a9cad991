/*
 * Serves the requests that confirm, cancel, close, download and transmit MDF-e manifests attached
 * to a trip ("Viagem"). Each public method reads its parameters from the request XML body and
 * opens a JapeSession, often a JDBC session too. It then loads Viagem and Manifesto rows by key
 * through the DWF facade and either updates them directly or hands them to MDFeHelper. The plain
 * variants (confirmarMDFE, cancelarMDFE, encerrarMDFE) change status and rows locally, while the
 * "ComEnvio" variants run their updates first as a rolled-back dry run and then transmit each
 * manifest before recording its new status. Instance fields carry values between a public method
 * and its private helpers: chave, params and the two flags. Several methods report failure through
 * throwsMGEExceptionRollingBack, which marks the EJB context rollback-only.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ChaveMDFe;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ManifestoHelpper;
import br.com.meldaria.modelcore.comercial.mdfe.GeradorXmlMDFe;
import br.com.meldaria.modelcore.comercial.mdfe.ImpressaoMDFeHelper;
import br.com.meldaria.modelcore.comercial.mdfe.ImpressaoMDFeHelper.AvisoImpressaoMDFe;
import br.com.meldaria.modelcore.comercial.mdfe.MDFeHelper;
import br.com.meldaria.modelcore.comercial.mdfe.MDFeHelper.RelatorioServicoMdfe;
import br.com.meldaria.modelcore.comercial.mdfe.MDFeUtils;
import br.com.meldaria.modelcore.comercial.mdfe.MDFeUtils.StatusEnvio;
import br.com.meldaria.modelcore.comercial.mdfe.MDFeUtils.ZipEntryInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringFormat;
import com.meldaria.util.StringUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Instance fields are reused by every call on the same bean, so the two boolean flags are reset
 * only at the points shown in each method, not at the start of every request.
 */
public class ManifestoMDFESPBean implements SessionBean {

	/**
	 * Key built by gerarXMLManifesto for the manifest being processed; it is overwritten for each
	 * manifest and read right away to fill CHAVEMDFE, NUMMDFE, NUMALEATORIO and TIPEMISS and to
	 * name the zip entry.
	 */
	ChaveMDFe chave;
	/**
	 * Parameters handed to SanNFe.assinarXmlMDFe; all five keys are rewritten for each manifest,
	 * and the map is never cleared between calls.
	 */
	private Map<String, String> params = new HashMap<String, String>();
	/**
	 * Set by gerarXMLManifesto when at least one manifest was processed; read and reset by
	 * confirmarMDFE and gerarNovoArquivoMDFE, which clear it before they start.
	 */
	boolean temManifestoParaConfirmar = false;
	/**
	 * Set by baixaXMLManifesto as soon as an authorized manifest is seen, even if its stored XML
	 * is null; baixarMDFE sets it back to false only at the end of a successful run.
	 */
	boolean temXMLParaBaixar = false;
	/**
	 * EJB context stored by setSessionContext. Public methods take a ServiceContext parameter that
	 * is also named ctx, so only this.ctx inside throwsMGEExceptionRollingBack refers to this
	 * field.
	 */
	private SessionContext ctx;

	/**
	 * STATUSMDFE value written after signing; only manifests with this value can be cancelled,
	 * closed, downloaded or have a driver added.
	 */
	private static String autorizada = "3";
	/**
	 * STATUSMDFE value that gerarXMLManifesto accepts when it is not regenerating; any other
	 * status is skipped.
	 */
	private static String naoTransmitido = "0";

	/**
	 * Generates, signs and stores the XML for each untransmitted manifest in the request, then
	 * zips the results into a SessionFile. Each trip is validated by validaNaConfirmacao before
	 * its manifests go to gerarXMLManifesto, which also sets the manifest status to 3 and the trip
	 * STATUSDOC to "C". The method fails if no manifest was processed. Any exception reaches
	 * throwsMGEExceptionRollingBack, so the container transaction is marked rollback-only.
	 */
	public void confirmarMDFE(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			// The zip is stored on the session returned by MGESession.getSessaoPai, not on the
			// request's own session, under the attribute name the client sends in
			// chaveSessaoArquivo.
			HttpSession session = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
			Element loteMDFE = XMLUtils.getRequiredChild(ctx.getRequestBody(), "lotesMDFE");

			// Only the exact value "S" selects per-manifest mode. Any other value, null included,
			// falls into trip mode.
			String ehMDF = XMLUtils.getContentChildAsString(loteMDFE, "ehMDF");
			Collection<MDFeUtils.ZipEntryInfo> xmlMDFE = new ArrayList<MDFeUtils.ZipEntryInfo>();
			temManifestoParaConfirmar = false;
			if ("S".equals(ehMDF)) {
				for (Element manifestoElem : (List<Element>) loteMDFE.getChildren("manifesto")) {
					BigDecimal seqMDFe = XMLUtils.getAttributeAsBigDecimal(manifestoElem, "seqmdfe");
					// The trip number comes from the lote's manifviagem child, not from
					// manifestoElem, so every manifesto element in one request refers to the same
					// trip; the trip is reloaded and revalidated on each iteration.
					BigDecimal nuviagem = XMLUtils.getContentChildAsBigDecimal(loteMDFE, "manifviagem");
					DynamicVO viagemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Viagem", new Object[] { nuviagem });
					validaNaConfirmacao(viagemVO);
					// The finder narrows the result to one manifest by trip and sequence, but
					// gerarXMLManifesto still skips it unless its status is "0".
					Collection<DynamicVO> manifestosVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Manifesto", "this.NUVIAG = ? AND this.SEQMDFE = ?", new Object[] { nuviagem, seqMDFe }));
					xmlMDFE.addAll(gerarXMLManifesto(viagemVO, manifestosVO));
				}

			} else {
				// Trip mode passes every manifest of each trip, and gerarXMLManifesto keeps only
				// those with status "0". For example, a trip with manifests at statuses 0 and 3
				// yields one zip entry.
				for (Element viagemElem : (List<Element>) loteMDFE.getChildren("viagem")) {
					BigDecimal nuViagem = XMLUtils.getAttributeAsBigDecimal(viagemElem, "nuviagem");
					DynamicVO viagemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Viagem", new Object[] { nuViagem });
					validaNaConfirmacao(viagemVO);
					Collection<DynamicVO> manifestosVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Manifesto", "this.NUVIAG = ?", new Object[] { nuViagem }));
					xmlMDFE.addAll(gerarXMLManifesto(viagemVO, manifestosVO));
				}

			}

			// The flag is true only if gerarXMLManifesto accepted at least one manifest. A request
			// whose manifests are all at status 3 produces no entries and ends here with an error.
			if (!temManifestoParaConfirmar) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00332", new Exception("N\u00c3\u00a3o foi encontrado manifesto para ser confirmado!"));
			}

			// The zip is built in memory with one entry per signed XML. Entry names come from the
			// access key, so two entries with the same key would make ZipOutputStream reject the
			// duplicate name.
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			ZipOutputStream zipOut = new ZipOutputStream(output);

			for (ZipEntryInfo zipEntryInfo : xmlMDFE) {
				zipOut.putNextEntry(zipEntryInfo.zipEntry);
				zipOut.write(zipEntryInfo.content);
				zipOut.closeEntry();
			}
			zipOut.close();

			// The downloaded file is always named "MDF-e.zip", whatever the number of trips or
			// manifests.
			StringBuilder zipFileName = new StringBuilder("MDF-e");
			zipFileName.append(".zip");

			// The zip is kept in the HTTP session as a SessionFile rather than returned in the
			// response body. The client later fetches it using the key it supplied.
			SessionFile sessionFile = SessionFile.createSessionFile(zipFileName.toString(), "application/zip", output.toByteArray());
			session.setAttribute(XMLUtils.getAttributeAsString(loteMDFE, "chaveSessaoArquivo"), sessionFile);
			temManifestoParaConfirmar = false;
		} catch (Exception e) {
			// Validation errors, signing errors and zip errors all arrive here. Earlier manifests
			// in the same request may already have been updated to status 3, and marking the
			// context rollback-only keeps the container transaction from committing them.
			throwsMGEExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Checks run in a fixed order, and the first failure throws: company (CODEMP) set, main
	 * vehicle (CODVEIPRIN) set, at least one load order unless the trip's CONTEMDOCTERC flag is
	 * not "N", and at least one MotoristaMDF row. The same checks guard confirmation, regeneration
	 * and confirmarViagem.
	 */
	private void validaNaConfirmacao(DynamicVO viagemVO) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		if (viagemVO.asBigDecimal("CODEMP") == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00333", new Exception("Favor preencher o campo empresa para confirmação ou para gerar o XML novamente ."));
		}
		if (viagemVO.asBigDecimal("CODVEIPRIN") == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00334", new Exception("Favor preencher o campo veículo principal para confirmação ou para gerar o XML novamente."));
		}
		Collection<BigDecimal> ordensCarga = dwfEntityFacade.findByDynamicFilter("OrdemCarga", "this.NUVIAG = " + viagemVO.asBigDecimal("NUVIAG"));
		// The load-order requirement applies only when CONTEMDOCTERC is exactly "N". A value of
		// "S" or null lets a trip with no OrdemCarga rows pass.
		if (ordensCarga.isEmpty() && "N".equals(viagemVO.asString("CONTEMDOCTERC"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00335", new Exception("Deve existir ao menos uma ordem de carga vinculada na viagem para confirmação ou para gerar o XML novamente."));
		}
		// A driver row is always required, whatever the third-party document flag says.
		Collection<BigDecimal> motoristas = dwfEntityFacade.findByDynamicFilter("MotoristaMDF", "this.NUVIAG = " + viagemVO.asBigDecimal("NUVIAG"));
		if (motoristas.isEmpty()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00336", new Exception("Ao menos um motorista deve ser informado no MDF-e para confirmação ou para gerar o XML novamente."));
		}
	}

	/**
	 * Normal confirmation path: only manifests at status "0" are processed.
	 */
	private Collection<MDFeUtils.ZipEntryInfo> gerarXMLManifesto(DynamicVO viagemVO, Collection<DynamicVO> manifestos) throws MGEModelException {
		return gerarXMLManifesto(viagemVO, manifestos, false);
	}

	/**
	 * For each eligible manifest this method does the following in order: it requires at least one
	 * NotasMDF link, picks the number, builds the key, generates the XML and signs it through
	 * SanNFe. It then marks the trip STATUSDOC "C", writes the key fields, status 3 and the signed
	 * XML to the manifest, and adds a UTF-8 zip entry. It opens and closes its own Jape and JDBC
	 * sessions inside the caller's.
	 */
	@SuppressWarnings("unchecked")
	private Collection<MDFeUtils.ZipEntryInfo> gerarXMLManifesto(DynamicVO viagemVO, Collection<DynamicVO> manifestos, boolean isGerarNovamente) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			Collection<ZipEntryInfo> entryList = new ArrayList<ZipEntryInfo>();
			ManifestoHelpper manifestoHelpper = new ManifestoHelpper();

			GeradorXmlMDFe geradorXmlMdfe = GeradorXmlMDFe.getInstance();

			for (DynamicVO manifestoVO : manifestos) {
				// With isGerarNovamente true, the status test is bypassed, so manifests already at
				// status 3 are signed again and rewritten. A new key is built for each one, and
				// the stored NUMMDFE is reused.
				if (naoTransmitido.equals(manifestoVO.asString("STATUSMDFE")) || isGerarNovamente) {
					// The flag is raised before the NotasMDF check, so a manifest that then fails
					// still counts; that failure aborts the whole request anyway.
					temManifestoParaConfirmar = true;
					Collection<BigDecimal> temNotas = dwfEntityFacade.findByDynamicFilter("NotasMDF", "this.NUVIAG = " + viagemVO.asBigDecimal("NUVIAG") + "AND this.SEQMDFE = " + manifestoVO.asBigDecimal("SEQMDFE"));
					if (temNotas.isEmpty()) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00337", new Exception("Ao menos uma nota dever\u00c3\u00a1 ser vinculada ao MDF-e para confirma\u00c3\u00a7\u00c3\u00a3o ou para gerar o XML novamente."));
					}

					// A stored positive number is reused; for example, NUMMDFE 125 stays 125 on
					// regeneration. Otherwise ManifestoHelpper.gerarUltNumTGFNUM supplies the next
					// number from the trip's numbering.
					BigDecimal numMDFe = manifestoVO.asLong("NUMMDFE") > 0 ? manifestoVO.asBigDecimal("NUMMDFE") : manifestoHelpper.gerarUltNumTGFNUM(viagemVO);

					// The key is built from the trip, the manifest's DHEMISS timestamp, the chosen
					// number and TIPEMISS. The values persisted below are read back from this
					// object.
					chave = ChaveMDFe.montachaveMDFe(viagemVO, manifestoVO.asTimestamp("DHEMISS"), numMDFe, manifestoVO.asString("TIPEMISS"));

					// GeradorXmlMDFe builds the unsigned MDF-e element from the trip, the manifest
					// and the key. Signing wraps it in a new Document.
					Element mdfe = geradorXmlMdfe.gerar(viagemVO, manifestoVO, chave);

					// The signing parameters come from the trip's company: the UF is the IBGE code
					// of the company city and the CNPJ is the company CGC. The environment comes
					// from TIPAMB. String.valueOf turns a missing IBGE code into the text "null".
					params.put("xmlAssinado", "true");
					params.put("uf", String.valueOf(viagemVO.asBigDecimal("Empresa.Cidade.UnidadeFederativa.CODIBGE")));
					params.put("cnpj", viagemVO.asString("Empresa.CGC"));

					params.put("tipoAmbiente", viagemVO.asString("TIPAMB"));
					params.put("opcaoEnvio", "1");

					// The signed document is taken from the service return. Its root element is
					// serialized to a string with an XML declaration prepended, and the same
					// string is both stored in the manifest and zipped.
					NFeServiceReturn returnMDFe = SanNFe.getInstance().assinarXmlMDFe(new Document(mdfe), params);
					String xmlCompleto = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + XMLUtils.elementToString(returnMDFe.getXmlSigned().getRootElement(), "UTF-8");

					// The trip is marked STATUSDOC "C". confirmarViagem treats that value as
					// already confirmed and returns early, so later ComEnvio calls skip
					// re-validating this trip.
					PersistentLocalEntity atuViagemEntity = dwfEntityFacade.findEntityByPrimaryKey("Viagem", new Object[] { (BigDecimal) viagemVO.asBigDecimal("NUVIAG") });
					DynamicVO atuViagemVO = (DynamicVO) atuViagemEntity.getValueObject();
					atuViagemVO.setProperty("STATUSDOC", "C");
					atuViagemEntity.setValueObject((EntityVO) atuViagemVO);

					// The manifest is reloaded as a persistent entity by its composite key
					// (NUVIAG, SEQMDFE), because only setValueObject on an entity writes changes.
					// The finder VO passed in is read but never written.
					PersistentLocalEntity manifestEntity = dwfEntityFacade.findEntityByPrimaryKey("Manifesto", new Object[] { (BigDecimal) viagemVO.asBigDecimal("NUVIAG"), (BigDecimal) manifestoVO.asBigDecimal("SEQMDFE") });
					DynamicVO manifestVO = (DynamicVO) manifestEntity.getValueObject();
					// Status is set to 3 here without any transmission. The stored number is
					// whatever the key used, so a manifest that had NUMMDFE 0 now holds the newly
					// generated number.
					manifestVO.setProperty("CHAVEMDFE", chave.getChave());
					manifestVO.setProperty("NUMMDFE", chave.getnumeroMDFE());
					manifestVO.setProperty("NUMALEATORIO", chave.getNumeroAleatorio());
					manifestVO.setProperty("TIPEMISS", chave.getTipoEmissao());
					manifestVO.setProperty("STATUSMDFE", autorizada);

					// The signed XML is stored as characters; baixaXMLManifesto later reads it
					// back through asClob and re-encodes it as UTF-8.
					manifestVO.setProperty("XML", xmlCompleto.toCharArray());
					manifestEntity.setValueObject((EntityVO) manifestVO);

					// Entry names follow "MDFe" + access key + ".xml", the same pattern
					// baixaXMLManifesto uses with the stored CHAVEMDFE.
					String nomeArquivo = "MDFe" + chave.getChave() + ".xml";
					// The bytes are encoded in UTF-8, matching the declaration.
					entryList.add(new MDFeUtils.ZipEntryInfo(new ZipEntry(nomeArquivo), xmlCompleto.getBytes("UTF-8")));

				}
			}
			// The list holds entries only for manifests that passed the status test, so an empty
			// list is possible and callers rely on temManifestoParaConfirmar to detect it.
			return entryList;
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
		return null;
	}

	/**
	 * Cancels authorized manifests locally. Each gets status "5" and a cancellation EventoMDF row
	 * with the justification, and the method also unlinks the trip's load orders and deletes the
	 * manifest's NotasMDF links. Manifests at any other status are skipped, and an error is raised
	 * if none qualified. Nothing is transmitted here; cancelarMDFEComEnvio is the transmitting
	 * variant.
	 */
	@SuppressWarnings("unchecked")
	public void cancelarMDFE(ServiceContext ctx) throws MGEModelException {

		SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			boolean temManifestoParaCancelar = false;

			// The property is put on the Jape session before any update in this method and is not
			// removed here, so it is visible to code run during the updates and the load-order
			// release below.
			JapeSession.putProperty("br.com.meldaria.modelcore.comercial.ManifestoHelpper.cancelando.mdfe", Boolean.TRUE);

			// The cancellation element is detached from the request body before its children are
			// read.
			Element mdfeCancelados = (Element) XMLUtils.getRequiredChild(ctx.getRequestBody(), "mdfeCancelados").detach();
			Collection<BigDecimal> listaMDFe = XMLUtils.getChildrenContentAsBigDecimalCollection(mdfeCancelados, "mdfe");
			Collection<BigDecimal> listaViagem = XMLUtils.getChildrenContentAsBigDecimalCollection(mdfeCancelados, "viagemList");
			// The justification is passed through ComercialNFEUtils.trocaCaracterPorEspaco before
			// it is stored in JUSTEVE.
			String justificativa = ComercialNFEUtils.trocaCaracterPorEspaco(XMLUtils.getRequiredAttributeAsString(mdfeCancelados, "justificativa"));

			// An explicit mdfe list takes precedence. When it has entries, viagemList is ignored;
			// only an empty list switches to cancelling every manifest of each listed trip.
			if (!listaMDFe.isEmpty()) {
				for (BigDecimal nuMDFe : (Collection<BigDecimal>) listaMDFe) {
					// The trip number comes from the single viagem child, so every listed sequence
					// must belong to that one trip.
					BigDecimal nuViagem = XMLUtils.getContentChildAsBigDecimal(mdfeCancelados, "viagem");

					DynamicVO manifestoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Manifesto", new Object[] { nuViagem, nuMDFe });

					// Only status 3 qualifies; a listed manifest at any other status is skipped
					// without error.
					if (autorizada.equals(manifestoVO.asString("STATUSMDFE"))) {
						temManifestoParaCancelar = true;
						adicionaEvento(nuViagem, null, nuMDFe, justificativa, codUsuLogado);
						// The load-order release runs once per cancelled manifest. For a trip with
						// two authorized manifests it runs twice, and the second run finds only
						// orders still linked to the trip.
						removeOrdemCargaViagem(nuViagem);
						removeNotasVinculadas(nuViagem, nuMDFe);
					}
				}
			} else {

				// Fallback mode: every manifest of each listed trip is examined, and each is
				// reloaded by key before its status is checked.
				for (BigDecimal nuViagem : listaViagem) {
					Collection<DynamicVO> manifestos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Manifesto", "this.NUVIAG = ?", new Object[] { nuViagem }));
					for (DynamicVO nuMDFeVO : manifestos) {
						DynamicVO manifestoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Manifesto", new Object[] { nuViagem, nuMDFeVO.asBigDecimal("SEQMDFE") });

						if (autorizada.equals(manifestoVO.asString("STATUSMDFE"))) {
							temManifestoParaCancelar = true;
							// The VO is passed with a null number, so adicionaEvento takes SEQMDFE
							// from the VO.
							adicionaEvento(nuViagem, nuMDFeVO, null, justificativa, codUsuLogado);
							removeOrdemCargaViagem(nuViagem);
							removeNotasVinculadas(nuViagem, nuMDFeVO.asBigDecimal("SEQMDFE"));
						}
					}
				}

			}
			// Raised only when no manifest in the request was at status 3.
			if (!temManifestoParaCancelar) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00338", new Exception("N\u00c3\u00a3o foi encontrado manifesto para ser cancelado!"));
			}
		} catch (Exception e) {
			// Rollback-only also covers changes already made for earlier manifests in this
			// request.
			throwsMGEExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Builds a zip from the XML stored at confirmation for authorized manifests, without signing
	 * or changing any row. Selection works as in confirmarMDFE: per manifest when ehMDF is "S",
	 * per trip otherwise. The zip is stored in the parent session under the client's key.
	 */
	public void baixarMDFE(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(false);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Collection<MDFeUtils.ZipEntryInfo> entryList = new ArrayList<MDFeUtils.ZipEntryInfo>();
			HttpSession session = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
			Element loteMDFE = XMLUtils.getRequiredChild(ctx.getRequestBody(), "lotesMDFE");

			String ehMDF = XMLUtils.getContentChildAsString(loteMDFE, "ehMDF");
			// In manifest mode the trip is read from manifviagem for each element, and the Viagem
			// row is loaded but not used afterwards in this branch.
			if ("S".equals(ehMDF)) {
				for (Element manifestoElem : (List<Element>) loteMDFE.getChildren("manifesto")) {

					BigDecimal seqMDFe = XMLUtils.getAttributeAsBigDecimal(manifestoElem, "seqmdfe");
					BigDecimal nuviagem = XMLUtils.getContentChildAsBigDecimal(loteMDFE, "manifviagem");
					DynamicVO viagemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Viagem", new Object[] { nuviagem });
					Collection<DynamicVO> manifestosVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Manifesto", "this.NUVIAG = ? AND this.SEQMDFE = ?", new Object[] { nuviagem, seqMDFe }));
					// Entries are appended to the shared entryList, so the zip holds every
					// authorized manifest's XML across all elements of the request.
					baixaXMLManifesto(manifestosVO, entryList);
				}
			} else {
				for (Element viagemElem : (List<Element>) loteMDFE.getChildren("viagem")) {
					BigDecimal nuViagem = XMLUtils.getAttributeAsBigDecimal(viagemElem, "nuviagem");

					Collection<DynamicVO> manifestosVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Manifesto", "this.NUVIAG = ?", new Object[] { nuViagem }));

					baixaXMLManifesto(manifestosVO, entryList);
				}

			}

			// The flag can be true even when every authorized manifest has a null XML clob; the
			// result is then a zip with no entries instead of an error.
			if (!temXMLParaBaixar) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00339", new Exception("N\u00c3\u00a3o foi encontrado manifesto para ser baixado!"));
			}

			ByteArrayOutputStream output = new ByteArrayOutputStream();
			ZipOutputStream zipOut = new ZipOutputStream(output);

			for (ZipEntryInfo zipEntryInfo : entryList) {
				zipOut.putNextEntry(zipEntryInfo.zipEntry);
				zipOut.write(zipEntryInfo.content);
				zipOut.closeEntry();
			}
			zipOut.close();

			StringBuilder zipFileName = new StringBuilder("MDF-e");
			zipFileName.append(".zip");

			// As in confirmarMDFE, the file is named "MDF-e.zip" and placed on the parent session.
			SessionFile sessionFile = SessionFile.createSessionFile(zipFileName.toString(), "application/zip", output.toByteArray());
			session.setAttribute(XMLUtils.getAttributeAsString(loteMDFE, "chaveSessaoArquivo"), sessionFile);
			temXMLParaBaixar = false;
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Appends one entry per authorized manifest that has stored XML. Manifests at other statuses
	 * are skipped, and an authorized one with a null XML still raises temXMLParaBaixar but adds
	 * nothing.
	 */
	private void baixaXMLManifesto(Collection<DynamicVO> manifestosVO, Collection<MDFeUtils.ZipEntryInfo> entryList) throws Exception {
		for (DynamicVO manifestoVO : manifestosVO) {
			if (autorizada.equals(manifestoVO.asString("STATUSMDFE"))) {
				temXMLParaBaixar = true;
				if (manifestoVO.asClob("XML") != null) {
					// asClob yields the stored characters, which become a String and are then
					// encoded as UTF-8 for the entry.
					String xmlCompleto = new String(manifestoVO.asClob("XML"));
					// The entry name uses the CHAVEMDFE saved at confirmation, so it matches the
					// name the confirmation zip used.
					String nomeArquivo = "MDFe" + manifestoVO.asString("CHAVEMDFE") + ".xml";
					entryList.add(new MDFeUtils.ZipEntryInfo(new ZipEntry(nomeArquivo), xmlCompleto.getBytes("UTF-8")));
				}
			}
		}
	}

	/**
	 * Closes authorized manifests locally for one trip. Each gets status "6" and a closing
	 * EventoMDF row carrying the UF and city from the request, and the trip's load orders are
	 * released. Unlike cancelarMDFE, a request in which no manifest qualifies ends without error.
	 */
	public void encerrarMDFE(ServiceContext ctx) throws MGEModelException {

		SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			// The element is detached from the request body before reading. uf and cidade are
			// required attributes, and all listed sequences use the single viagem child as their
			// trip.
			Element mdfeEncerrado = (Element) XMLUtils.getRequiredChild(ctx.getRequestBody(), "mdfeEncerrado").detach();

			Collection<BigDecimal> listaMDFe = XMLUtils.getChildrenContentAsBigDecimalCollection(mdfeEncerrado, "mdfe");
			BigDecimal uf = XMLUtils.getRequiredAttributeAsBigDecimal(mdfeEncerrado, "uf");
			BigDecimal cidade = XMLUtils.getRequiredAttributeAsBigDecimal(mdfeEncerrado, "cidade");

			for (BigDecimal nuMDFe : (Collection<BigDecimal>) listaMDFe) {
				BigDecimal nuViagem = XMLUtils.getContentChildAsBigDecimal(mdfeEncerrado, "viagem");
				DynamicVO manifestoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Manifesto", new Object[] { nuViagem, nuMDFe });

				// Only status 3 manifests are closed; others are skipped.
				if (autorizada.equals(manifestoVO.asString("STATUSMDFE"))) {
					PersistentLocalEntity atuManifestoEntity = dwfEntityFacade.findEntityByPrimaryKey("Manifesto", new Object[] { nuViagem, nuMDFe });
					DynamicVO atuManifestoVO = (DynamicVO) atuManifestoEntity.getValueObject();
					// "6" is the status written on closing here and in encerrarMDFEComEnvio.
					atuManifestoVO.setProperty("STATUSMDFE", "6");
					atuManifestoEntity.setValueObject((EntityVO) atuManifestoVO);

					// The event starts from the facade's default value object. It gets the fixed
					// event code, the description "Encerramento", the current time as DHRECIBO,
					// the UF and city codes, and the logged user.
					DynamicVO eventoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("EventoMDF");
					eventoVO.setProperty("NUVIAG", (BigDecimal) nuViagem);
					eventoVO.setProperty("SEQMDFE", (BigDecimal) nuMDFe);
					eventoVO.setProperty("CODEVE", "110112");
					eventoVO.setProperty("DESCREVE", "Encerramento");
					eventoVO.setProperty("DHRECIBO", new Timestamp(System.currentTimeMillis()));
					eventoVO.setProperty("UFEVE", uf);
					eventoVO.setProperty("CODCIDEVE", cidade);
					eventoVO.setProperty("CODUSU", codUsuLogado);
					dwfEntityFacade.createEntity("EventoMDF", (EntityVO) eventoVO);

					// Load orders are released once per closed manifest of the trip.
					removeOrdemCargaViagem(nuViagem);
				}
			}
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Loads the manifest and its trip and delegates the payment operation to MDFeHelper with the
	 * trip count and trip number from the request. Errors go through MGEModelException.throwMe
	 * without marking the EJB context rollback-only.
	 */
	public void pagamentoOperacaoMDFe(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element parametro = (Element) XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametro").detach();

			BigDecimal nuViagem = XMLUtils.getContentChildAsBigDecimal(parametro, "nuViagem");
			BigDecimal nuMDFe = XMLUtils.getContentChildAsBigDecimal(parametro, "nuMDFe");
			BigDecimal qtdViagens = XMLUtils.getContentChildAsBigDecimal(parametro, "qtdViagens");
			BigDecimal nroViagem = XMLUtils.getContentChildAsBigDecimal(parametro, "nroViagem");

			DynamicVO manifestoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Manifesto", new Object[] { nuViagem, nuMDFe });
			DynamicVO viagemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Viagem", new Object[] { nuViagem });

			MDFeHelper helper = MDFeHelper.build();
			helper.pagamentoOperacaoMDFe(viagemVO, manifestoVO, qtdViagens, nroViagem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Releases the load orders of the trip given in ordemCarga@nuViag. No session is opened here;
	 * removeOrdemCargaViagem opens its own.
	 */
	public void removeViagemOC(ServiceContext ctx) throws Exception {
		Element ordemCargaElement = ctx.getRequestBody().getChild("ordemCarga");
		BigDecimal nuViag = XMLUtils.getRequiredAttributeAsBigDecimal(ordemCargaElement, "nuViag");
		removeOrdemCargaViagem(nuViag);
	}

	/**
	 * For each load order linked to the trip, this method runs queValidaNotasMDFe.sql with the
	 * trip's company and the order number. An order is unlinked (NUVIAG set to null) only when the
	 * query returns no row; orders for which it returns a row stay linked. Failures mark the EJB
	 * context rollback-only.
	 */
	private void removeOrdemCargaViagem(BigDecimal nuViagem) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			DynamicVO viagemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Viagem", new Object[] { nuViagem });

			Collection<DynamicVO> ordemCarga = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("OrdemCarga", "this.NUVIAG = " + nuViagem));

			// One NativeSql is loaded once, adjusted with removeSQLComment("CANCELAMENTO"), and
			// re-executed for every order with new named parameters.
			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.loadSql(ManifestoHelpper.class, "queValidaNotasMDFe.sql");
			sql.removeSQLComment("CANCELAMENTO");

			for (DynamicVO ordemCargaVO : ordemCarga) {
				// CODEMP comes from the trip, while the entity to update is looked up with the
				// order's own CODEMP and ORDEMCARGA.
				sql.setNamedParameter("CODEMP", (BigDecimal) viagemVO.asBigDecimal("CODEMP"));
				sql.setNamedParameter("ORDEMCARGA", (BigDecimal) ordemCargaVO.asBigDecimal("ORDEMCARGA"));

				ResultSet rs = sql.executeQuery();

				// An empty result is the condition for unlinking; for example, an order whose
				// check returns one row keeps NUVIAG.
				if (!rs.next()) {
					PersistentLocalEntity ordemCargaEntity = dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga", new Object[] { ordemCargaVO.asBigDecimal("CODEMP"), ordemCargaVO.asBigDecimal("ORDEMCARGA") });
					DynamicVO atuOrdemCargaVO = (DynamicVO) ordemCargaEntity.getValueObject();
					atuOrdemCargaVO.setProperty("NUVIAG", null);
					ordemCargaEntity.setValueObject((EntityVO) atuOrdemCargaVO);

				}
				// The result set is closed on every iteration before the parameters are rebound.
				rs.close();
			}
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Deletes every NotasMDF link of one manifest (trip and sequence) in a single criteria
	 * removal; no rows matching is not an error.
	 */
	private void removeNotasVinculadas(BigDecimal nuViagem, BigDecimal seqMdfe) throws Exception {
		FinderWrapper notasFinder = new FinderWrapper("NotasMDF", "this.NUVIAG = ? and this.SEQMDFE = ?", new Object[] { nuViagem, seqMdfe });
		EntityFacadeFactory.getDWFFacade().removeByCriteria(notasFinder);
	}

	/**
	 * Writes status "5" to the manifest and creates a cancellation EventoMDF row with the fixed
	 * event code, the description "Cancelamento", the current time, the justification and the
	 * user. Callers pass exactly one of nuMDFeVO and nuMDFe; the explicit number wins when
	 * present.
	 */
	private void adicionaEvento(BigDecimal nuViagem, DynamicVO nuMDFeVO, BigDecimal nuMDFe, String justificativa, BigDecimal codUsuLogado) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		BigDecimal numeroMDFE = null;
		if (nuMDFe == null) {
			numeroMDFE = nuMDFeVO.asBigDecimal("SEQMDFE");
		} else {
			numeroMDFE = nuMDFe;
		}
		// The manifest is loaded as a persistent entity so the status change is written through
		// setValueObject.
		PersistentLocalEntity atuManifestoEntity = dwfEntityFacade.findEntityByPrimaryKey("Manifesto", new Object[] { nuViagem, numeroMDFE });
		DynamicVO atuManifestoVO = (DynamicVO) atuManifestoEntity.getValueObject();
		atuManifestoVO.setProperty("STATUSMDFE", "5");
		atuManifestoEntity.setValueObject((EntityVO) atuManifestoVO);

		DynamicVO eventoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("EventoMDF");
		eventoVO.setProperty("NUVIAG", nuViagem);
		eventoVO.setProperty("SEQMDFE", numeroMDFE);
		eventoVO.setProperty("CODEVE", "110111");
		eventoVO.setProperty("DESCREVE", "Cancelamento");
		eventoVO.setProperty("DHRECIBO", new Timestamp(System.currentTimeMillis()));
		eventoVO.setProperty("JUSTEVE", justificativa);
		eventoVO.setProperty("CODUSU", codUsuLogado);
		dwfEntityFacade.createEntity("EventoMDF", (EntityVO) eventoVO);
	}

	/**
	 * The EJB lifecycle callbacks do no work.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	/**
	 * Must run before any method that can reach throwsMGEExceptionRollingBack, which dereferences
	 * this field.
	 */
	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}

	/**
	 * Marks the container transaction rollback-only and then rethrows the error through
	 * MGEModelException.throwMe. Callers in this class treat it as always throwing.
	 */
	private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
		this.ctx.setRollbackOnly();
		MGEModelException.throwMe(e);
	}

	/**
	 * Normalizes a phone number: null or blank gives "". Otherwise leading zeros are skipped and
	 * spaces are removed, and the result is formatted with a 10-character pattern when at most 10
	 * characters remain, else an 11-character one. Example: "011 3456 7890" skips one zero, drops
	 * the spaces to "1134567890" (10 characters) and uses the 10-character pattern.
	 */
	public static String formatTelefone(String numeroTelefone) {
		if ((numeroTelefone == null) || (numeroTelefone.trim().length() <= 0)) {
			return "";
		}
		// The do-while increments before testing, so scanning starts at index 0. Zeros are skipped
		// only at the very start: " 011" begins with a space, so no zero is skipped and the result
		// is built from "011".
		int i = -1;
		do
			i++;
		while ((i < numeroTelefone.length()) && (numeroTelefone.charAt(i) == '0'));

		// Spaces anywhere after the leading zeros are dropped; every other character, digits or
		// not, is kept.
		StringBuffer telefoneBuffer = new StringBuffer(16);
		for (; i < numeroTelefone.length(); i++) {
			if (numeroTelefone.charAt(i) == ' ') {
				continue;
			}
			telefoneBuffer.append(numeroTelefone.charAt(i));
		}
		// "0000" skips every character, leaving an empty buffer of length 0, which takes the
		// 10-character pattern.
		return new StringFormat().format(telefoneBuffer.toString(), telefoneBuffer.length() <= 10 ? "##########" : "###########");
	}

	/**
	 * Reports whether any generated MDF-e exists for the requested trips. The method collects one
	 * trip in manifest mode, or all listed trips otherwise, and runs queExisteMDFe.sql with an IN
	 * clause on MDFE.NUVIAG. It adds existeXmlGerado to the response body.
	 */
	public void validarArquivoMDFE(ServiceContext ctx) throws MGEModelException {

		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sqlMDFe = null;
		ResultSet rsetMDFe = null;
		// The answer stays false when the query returns no row.
		boolean existeXmlGerado = false;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element loteMDFE = XMLUtils.getRequiredChild(ctx.getRequestBody(), "lotesMDFE");

			String ehMDF = XMLUtils.getContentChildAsString(loteMDFE, "ehMDF");
			Collection<BigDecimal> nuViagens = new ArrayList<BigDecimal>();
			// Manifest mode contributes only the single manifviagem trip, whatever manifesto
			// elements are present.
			if ("S".equals(ehMDF)) {
				nuViagens.add(XMLUtils.getContentChildAsBigDecimal(loteMDFE, "manifviagem"));
			} else {
				for (Element viagemElem : (List<Element>) loteMDFE.getChildren("viagem")) {
					nuViagens.add(XMLUtils.getAttributeAsBigDecimal(viagemElem, "nuviagem"));
				}
			}

			sqlMDFe = new NativeSql(jdbc);
			sqlMDFe.loadSql(this.getClass(), "queExisteMDFe.sql");

			// The ${VIAGENS} placeholder is replaced in the loaded SQL buffer in place, so this
			// must happen after loadSql and before executeQuery.
			StringUtils.replaceString("${VIAGENS}", SQLUtils.buildINClauseByValues("MDFE.NUVIAG", nuViagens), sqlMDFe.getSqlBuf(), false);
			rsetMDFe = sqlMDFe.executeQuery();
			// The first column of the first row is compared with zero; for example, 2 gives true
			// and 0 gives false.
			if (rsetMDFe.next()) {
				existeXmlGerado = rsetMDFe.getBigDecimal(1).compareTo(BigDecimal.ZERO) > 0;
			}
			XMLUtils.addContentElement(ctx.getBodyElement(), "existeXmlGerado", Boolean.valueOf(existeXmlGerado));
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			// The statement, result set, JDBC session and Jape session are released in that order,
			// whether or not the query succeeded.
			NativeSql.releaseResources(sqlMDFe);
			JdbcUtils.closeResultSet(rsetMDFe);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Regenerates the XML like confirmarMDFE, but calls gerarXMLManifesto with isGerarNovamente
	 * true. Every selected manifest is therefore re-signed and rewritten with status 3 whatever
	 * its current status. In manifest mode, seqmdfe and manifviagem are required values; in trip
	 * mode, nuviagem is read with the non-required getter.
	 */
	public void gerarNovoArquivoMDFE(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			HttpSession session = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
			Element loteMDFE = XMLUtils.getRequiredChild(ctx.getRequestBody(), "lotesMDFE");

			String ehMDF = XMLUtils.getContentChildAsString(loteMDFE, "ehMDF");
			Collection<MDFeUtils.ZipEntryInfo> xmlMDFE = new ArrayList<MDFeUtils.ZipEntryInfo>();
			// The flag is cleared before the loop so a value left by an earlier call cannot
			// satisfy the check below.
			temManifestoParaConfirmar = false;
			if ("S".equals(ehMDF)) {
				for (Element manifestoElem : (List<Element>) loteMDFE.getChildren("manifesto")) {
					BigDecimal seqMDFe = XMLUtils.getRequiredAttributeAsBigDecimal(manifestoElem, "seqmdfe");
					BigDecimal nuviagem = XMLUtils.getRequiredContentChildAsBigDecimal(loteMDFE, "manifviagem");
					DynamicVO viagemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Viagem", new Object[] { nuviagem });
					validaNaConfirmacao(viagemVO);
					Collection<DynamicVO> manifestosVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Manifesto", "this.NUVIAG = ? AND this.SEQMDFE = ?", new Object[] { nuviagem, seqMDFe }));
					// Because the status test is bypassed, the error below is raised only when the
					// selection holds no manifests at all.
					xmlMDFE.addAll(gerarXMLManifesto(viagemVO, manifestosVO, true));
				}
			} else {
				for (Element viagemElem : (List<Element>) loteMDFE.getChildren("viagem")) {
					BigDecimal nuViagem = XMLUtils.getAttributeAsBigDecimal(viagemElem, "nuviagem");
					DynamicVO viagemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Viagem", new Object[] { nuViagem });
					validaNaConfirmacao(viagemVO);
					Collection<DynamicVO> manifestosVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Manifesto", "this.NUVIAG = ?", new Object[] { nuViagem }));
					xmlMDFE.addAll(gerarXMLManifesto(viagemVO, manifestosVO, true));
				}
			}
			if (!temManifestoParaConfirmar) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00340", new Exception("N\u00c3\u00a3o foi encontrado manifesto para ser confirmado!"));
			}

			ByteArrayOutputStream output = new ByteArrayOutputStream();
			ZipOutputStream zipOut = new ZipOutputStream(output);

			for (ZipEntryInfo zipEntryInfo : xmlMDFE) {
				zipOut.putNextEntry(zipEntryInfo.zipEntry);
				zipOut.write(zipEntryInfo.content);
				zipOut.closeEntry();
			}
			zipOut.close();

			StringBuilder zipFileName = new StringBuilder("MDF-e");
			zipFileName.append(".zip");

			SessionFile sessionFile = SessionFile.createSessionFile(zipFileName.toString(), "application/zip", output.toByteArray());
			session.setAttribute(XMLUtils.getAttributeAsString(loteMDFE, "chaveSessaoArquivo"), sessionFile);
			temManifestoParaConfirmar = false;
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Confirms and transmits the selected manifests. It groups them by trip without filtering on
	 * status and confirms each trip through confirmarViagem. It then asks MDFeHelper to build and
	 * send lots trip by trip, and writes the helper's report to the response.
	 */
	public void confirmarMDFEComEnvio(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element loteMDFE = XMLUtils.getRequiredChild(ctx.getRequestBody(), "lotesMDFE");
			// The map is keyed by trip number. Since it is a HashMap, trips are handled in hash
			// order rather than request order, and BigDecimal keys of different scale such as 10
			// and 10.0 count as different trips.
			Map<BigDecimal, Collection<DynamicVO>> manifestosParaEnviar = new HashMap<BigDecimal, Collection<DynamicVO>>();

			String ehMDF = XMLUtils.getContentChildAsString(loteMDFE, "ehMDF");
			// Manifest mode loads each manifest by trip and sequence; trip mode takes every
			// manifest of each listed trip.
			if ("S".equals(ehMDF)) {
				for (Element manifestoElem : (List<Element>) loteMDFE.getChildren("manifesto")) {
					BigDecimal seqMDFe = XMLUtils.getAttributeAsBigDecimal(manifestoElem, "seqmdfe");
					BigDecimal nuviagem = XMLUtils.getContentChildAsBigDecimal(loteMDFE, "manifviagem");
					DynamicVO manifestoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Manifesto", new Object[] { nuviagem, seqMDFe });
					adicionarManifestoParaViagem(manifestosParaEnviar, nuviagem, manifestoVO);
				}
			} else {
				for (Element viagemElem : (List<Element>) loteMDFE.getChildren("viagem")) {
					BigDecimal nuViagem = XMLUtils.getAttributeAsBigDecimal(viagemElem, "nuviagem");
					Collection<DynamicVO> manifestosVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Manifesto", "this.NUVIAG = ?", new Object[] { nuViagem }));
					adicionarManifestosParaViagem(manifestosParaEnviar, nuViagem, manifestosVO);
				}
			}

			// With no status filter, the map is empty only when the request named no manifests or
			// the listed trips have none.
			if (manifestosParaEnviar.isEmpty()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00341", new Exception("NÃO foi encontrado manifesto para ser confirmado!"));
			}

			// Every trip is confirmed before any lot is generated, so a validation error on one
			// trip throws before MDFeHelper sends anything.
			for (BigDecimal nuViag : manifestosParaEnviar.keySet()) {
				confirmarViagem(nuViag);
			}

			// A single helper serves all trips, and its report is read once after the last
			// gerarLotes call.
			MDFeHelper helper = MDFeHelper.build();
			for (BigDecimal nuViag : manifestosParaEnviar.keySet()) {
				Collection<DynamicVO> manifestos = (Collection<DynamicVO>) manifestosParaEnviar.get(nuViag);
				helper.gerarLotes(manifestos);
			}

			MDFeUtils.montaResultado(ctx, helper.getRelatorioServico());
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Cancels authorized manifests with transmission. The updates are first run inside a
	 * transaction that always ends with EncerramentoOKException, which undoes them. Then, for each
	 * manifest, it transmits the cancellation and records status "5". Finally, per trip, it
	 * releases load orders and deletes note links, each step in its own execWithTX block.
	 */
	public void cancelarMDFEComEnvio(ServiceContext ctx) throws MGEModelException {

		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element mdfeCancelados = (Element) XMLUtils.getRequiredChild(ctx.getRequestBody(), "mdfeCancelados").detach();
			Collection<BigDecimal> listaMDFe = XMLUtils.getChildrenContentAsBigDecimalCollection(mdfeCancelados, "mdfe");
			Collection<BigDecimal> listaViagem = XMLUtils.getChildrenContentAsBigDecimalCollection(mdfeCancelados, "viagemList");
			String justificativa = ComercialNFEUtils.trocaCaracterPorEspaco(XMLUtils.getRequiredAttributeAsString(mdfeCancelados, "justificativa"));

			// Set before the dry run, so the property is already present while the validation
			// updates run.
			JapeSession.putProperty("br.com.meldaria.modelcore.comercial.ManifestoHelpper.cancelando.mdfe", Boolean.TRUE);

			Map<BigDecimal, Collection<DynamicVO>> manifestosParaCancelar = new HashMap<BigDecimal, Collection<DynamicVO>>();
			// As in cancelarMDFE, a non-empty mdfe list uses the single viagem child and
			// viagemList is ignored. Only manifests at status 3 are grouped.
			if (!listaMDFe.isEmpty()) {
				for (BigDecimal nuMDFe : listaMDFe) {
					BigDecimal nuViagem = XMLUtils.getContentChildAsBigDecimal(mdfeCancelados, "viagem");

					DynamicVO manifestoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Manifesto", new Object[] { nuViagem, nuMDFe });

					if (autorizada.equals(manifestoVO.asString("STATUSMDFE"))) {
						adicionarManifestoParaViagem(manifestosParaCancelar, nuViagem, manifestoVO);
					}
				}
			} else {

				for (BigDecimal nuViagem : listaViagem) {
					Collection<DynamicVO> manifestos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Manifesto", "this.NUVIAG = ?", new Object[] { nuViagem }));
					for (DynamicVO nuMDFeVO : manifestos) {
						DynamicVO manifestoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Manifesto", new Object[] { nuViagem, nuMDFeVO.asBigDecimal("SEQMDFE") });

						if (autorizada.equals(manifestoVO.asString("STATUSMDFE"))) {
							adicionarManifestoParaViagem(manifestosParaCancelar, nuViagem, manifestoVO);
						}
					}
				}
			}

			if (manifestosParaCancelar.isEmpty()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00343", new Exception("NÃO foi encontrado manifesto para ser cancelado!"));
			}

			// Executa as alterações apenas para validá-las; a exceção no final desfaz a transação
			try {
				// Only the marker exception is swallowed below. Any other error from the updates,
				// including a failed load-order release (which also marks the EJB context
				// rollback-only), propagates and stops the method before anything is transmitted.
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {

						for (BigDecimal nuViag : manifestosParaCancelar.keySet()) {
							Collection<DynamicVO> manifestos = (Collection<DynamicVO>) manifestosParaCancelar.get(nuViag);
							for (DynamicVO manifestoVO : manifestos) {
								marcarStatusManifesto(dwfEntityFacade, nuViag, manifestoVO.asBigDecimal("SEQMDFE"), "5");
							}
							removeOrdemCargaViagem(nuViag);

							for (DynamicVO manifestoVO : manifestos) {
								removeNotasVinculadas(nuViag, manifestoVO.asBigDecimal("SEQMDFE"));
							}
						}
						// The marker is registered through SKError and thrown even when every
						// update succeeded. Throwing it is how the block undoes its own changes.
						throw (EncerramentoOKException) SKError.registry(TSLevel.ERROR, "COM_E00342", new EncerramentoOKException());
					}
				});
			} catch (EncerramentoOKException e) {
			}

			// This is the real pass. The helper and the Viagem row are loaded again, and the
			// grouped VOs from before the dry run are reused.
			MDFeHelper helper = MDFeHelper.build();
			for (BigDecimal nuViag : manifestosParaCancelar.keySet()) {
				Collection<DynamicVO> manifestos = (Collection<DynamicVO>) manifestosParaCancelar.get(nuViag);

				DynamicVO viagemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Viagem", new Object[] { nuViag });
				for (final DynamicVO manifestoVO : manifestos) {
					// Each manifest is transmitted before its status is written. If cancelarMDFe
					// throws, the loop stops, and manifests handled earlier keep the status
					// written in their own execWithTX blocks.
					helper.cancelarMDFe(viagemVO, manifestoVO, justificativa);
					hnd.execWithTX(new JapeSession.TXBlock() {
						public void doWithTx() throws Exception {
							marcarStatusManifesto(dwfEntityFacade, nuViag, manifestoVO.asBigDecimal("SEQMDFE"), "5");
						}
					});
				}

				// Load orders and note links are cleared only after every manifest of the trip has
				// been transmitted and marked.
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						removeOrdemCargaViagem(nuViag);

						for (DynamicVO manifestoVO : manifestos) {
							removeNotasVinculadas(nuViag, manifestoVO.asBigDecimal("SEQMDFE"));
						}
					}
				});
			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Closes authorized manifests of one trip with transmission. The flow is a rolled-back dry
	 * run, then helper.encerrarMDFe and status "6" per manifest, then load-order release. This
	 * method itself creates no EventoMDF row, unlike encerrarMDFE.
	 */
	public void encerrarMDFEComEnvio(ServiceContext ctx) throws MGEModelException {

		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element mdfeEncerrado = (Element) XMLUtils.getRequiredChild(ctx.getRequestBody(), "mdfeEncerrado").detach();

			Collection<BigDecimal> listaMDFe = XMLUtils.getChildrenContentAsBigDecimalCollection(mdfeEncerrado, "mdfe");
			BigDecimal uf = XMLUtils.getRequiredAttributeAsBigDecimal(mdfeEncerrado, "uf");
			BigDecimal cidade = XMLUtils.getRequiredAttributeAsBigDecimal(mdfeEncerrado, "cidade");

			// A single trip number is read once and used for every listed sequence.
			BigDecimal nuViagem = XMLUtils.getContentChildAsBigDecimal(mdfeEncerrado, "viagem");
			Map<BigDecimal, Collection<DynamicVO>> manifestosParaEncerrar = new HashMap<BigDecimal, Collection<DynamicVO>>();

			for (BigDecimal nuMDFe : listaMDFe) {

				DynamicVO manifestoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Manifesto", new Object[] { nuViagem, nuMDFe });

				if (autorizada.equals(manifestoVO.asString("STATUSMDFE"))) {
					adicionarManifestoParaViagem(manifestosParaEncerrar, nuViagem, manifestoVO);
				}
			}

			// Raised when none of the listed manifests is at status 3.
			if (manifestosParaEncerrar.isEmpty()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00344", new Exception("NÃO foi encontrado manifesto para ser encerrado!"));
			}

			// All grouped manifests sit under the one trip key, so this fetches the whole list
			// used by both passes.
			final Collection<DynamicVO> manifestos = (Collection<DynamicVO>) manifestosParaEncerrar.get(nuViagem);

			// Executa as alterações apenas para validá-las; a exceção no final desfaz a transação
			try {
				// The same dry-run pattern as in cancelarMDFEComEnvio, with status "6" and no
				// note-link removal.
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {

						for (DynamicVO manifestoVO : manifestos) {
							marcarStatusManifesto(dwfEntityFacade, nuViagem, manifestoVO.asBigDecimal("SEQMDFE"), "6");
						}
						removeOrdemCargaViagem(nuViagem);

						// Only this marker is caught and ignored; any other failure ends the
						// request before transmission.
						throw (EncerramentoOKException) SKError.registry(TSLevel.ERROR, "COM_E00342", new EncerramentoOKException());
					}
				});
			} catch (EncerramentoOKException e) {
			}

			DynamicVO viagemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Viagem", new Object[] { nuViagem });
			MDFeHelper helper = MDFeHelper.build();
			// A failing encerrarMDFe stops the loop. Manifests closed before it keep status "6",
			// and the load-order release below does not run.
			for (final DynamicVO manifestoVO : manifestos) {
				helper.encerrarMDFe(viagemVO, manifestoVO, uf, cidade);
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						marcarStatusManifesto(dwfEntityFacade, nuViagem, manifestoVO.asBigDecimal("SEQMDFE"), "6");
					}
				});
			}
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					removeOrdemCargaViagem(nuViagem);
				}
			});
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Writes a STATUSMDFE value through the persistent entity. Only when the value is "3" and
	 * INDCARREGPOST is true does it also ask MDFeHelper to set the send status of the manifest's
	 * documents to NAO_ENVIADO, using the Viagem reached from the manifest.
	 */
	private void marcarStatusManifesto(EntityFacade dwfEntityFacade, BigDecimal nuViagem, BigDecimal nuMDFe, String status) throws Exception {
		PersistentLocalEntity atuManifestoEntity = dwfEntityFacade.findEntityByPrimaryKey("Manifesto", new Object[] { nuViagem, nuMDFe });
		DynamicVO atuManifestoVO = (DynamicVO) atuManifestoEntity.getValueObject();
		atuManifestoVO.setProperty("STATUSMDFE", status);
		atuManifestoEntity.setValueObject((EntityVO) atuManifestoVO);

		if ("3".equals(status) && atuManifestoVO.asBoolean("INDCARREGPOST")) {
			MDFeHelper helper = MDFeHelper.build();
			helper.atualizaStatusEnvioDocumentosMDF(atuManifestoVO.asDymamicVO("Viagem"), atuManifestoVO, StatusEnvio.NAO_ENVIADO);

		}
	}

	/**
	 * Adds every manifest of one trip to the grouping map, one call per VO.
	 */
	private void adicionarManifestosParaViagem(Map<BigDecimal, Collection<DynamicVO>> manifestosParaEnviar, BigDecimal nuviagem, Collection<DynamicVO> manifestosVO) throws Exception {
		for (DynamicVO manifestoVO : manifestosVO) {
			adicionarManifestoParaViagem(manifestosParaEnviar, nuviagem, manifestoVO);
		}
	}

	/**
	 * Creates the trip's list on first use and appends the VO without checking duplicates. A
	 * manifest listed twice in the request is therefore processed twice.
	 */
	private void adicionarManifestoParaViagem(Map<BigDecimal, Collection<DynamicVO>> manifestosParaEnviar, BigDecimal nuviagem, DynamicVO manifestosVO) throws Exception {
		Collection<DynamicVO> manifestos = (Collection<DynamicVO>) manifestosParaEnviar.get(nuviagem);
		if (manifestos == null) {
			manifestos = new ArrayList<DynamicVO>();
			manifestosParaEnviar.put(nuviagem, manifestos);
		}
		manifestos.add(manifestosVO);
	}

	/**
	 * Exception thrown only to end the dry-run transaction blocks; nothing else throws or catches
	 * it.
	 */
	private class EncerramentoOKException extends Exception {
	}

	/**
	 * Sends lots for the manifests named by params/manifesto (nuViag, seqMDFe attributes) and
	 * writes the helper's report. Unlike confirmarMDFEComEnvio, it does not confirm the trips
	 * first.
	 */
	public void gerarLote(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			Collection<DynamicVO> manifestosVO = new ArrayList<DynamicVO>();
			Collection<Element> manifestosElem = paramsElem.getChildren("manifesto");
			for (final Element manifestoElem : manifestosElem) {
				BigDecimal nuViag = XMLUtils.getAttributeAsBigDecimal(manifestoElem, "nuViag");
				BigDecimal seqMDFe = XMLUtils.getAttributeAsBigDecimal(manifestoElem, "seqMDFe");
				DynamicVO manifestoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Manifesto", new Object[] { nuViag, seqMDFe });
				manifestosVO.add(manifestoVO);
			}

			// Raised when the request contains no manifesto elements.
			if (manifestosVO.isEmpty()) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00345", new IllegalStateException("É necessário selecionar pelo menos um MDF-e para executar a operação."));
			}

			MDFeHelper helper = MDFeHelper.build();
			helper.gerarLotes(manifestosVO);
			MDFeUtils.montaResultado(ctx, helper.getRelatorioServico());
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Queries the service status for the trip's company and environment through MDFeHelper. A null
	 * report leaves the response body unchanged.
	 */
	public void consultarStatusDoServico(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			BigDecimal nuViag = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "nuViag");

			DynamicVO viagemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Viagem", new Object[] { nuViag });
			MDFeHelper helper = MDFeHelper.build();
			RelatorioServicoMdfe relatorioServico = helper.consultaStatusServico(viagemVO);

			if (relatorioServico != null) {
				MDFeUtils.montaResultado(ctx, relatorioServico);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Asks MDFeHelper for the status of one manifest; trip and sequence are required attributes of
	 * params.
	 */
	public void consultarStatusDoMDFe(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			BigDecimal nuViag = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "nuViag");
			BigDecimal seqMDFe = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "seqMDFe");

			DynamicVO viagemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Viagem", new Object[] { nuViag });
			DynamicVO manifestoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Manifesto", new Object[] { nuViag, seqMDFe });

			MDFeHelper helper = MDFeHelper.build();
			// The helper receives the manifest first and the trip second. A null report adds
			// nothing to the response.
			RelatorioServicoMdfe relatorioServico = helper.consultarStatusDoMDFe(manifestoVO, viagemVO);

			if (relatorioServico != null) {
				MDFeUtils.montaResultado(ctx, relatorioServico);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Polls lot processing for the listed manifests and writes the helper's report; at least one
	 * manifest is required.
	 */
	public void buscaProcessamentoLote(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			Collection<DynamicVO> manifestosVO = new ArrayList<DynamicVO>();
			Collection<Element> manifestosElem = paramsElem.getChildren("manifesto");
			for (final Element manifestoElem : manifestosElem) {
				BigDecimal nuViag = XMLUtils.getAttributeAsBigDecimal(manifestoElem, "nuViag");
				BigDecimal seqMDFe = XMLUtils.getAttributeAsBigDecimal(manifestoElem, "seqMDFe");
				DynamicVO manifestoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Manifesto", new Object[] { nuViag, seqMDFe });
				manifestosVO.add(manifestoVO);
			}

			if (manifestosVO.isEmpty()) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00346", new IllegalStateException("É necessário selecionar pelo menos um MDF-e para executar a operação."));
			}

			MDFeHelper helper = MDFeHelper.build();
			helper.buscaProcessamentoLote(manifestosVO);
			MDFeUtils.montaResultado(ctx, helper.getRelatorioServico());
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Builds the XML file of one manifest through MDFeHelper and stores it on the request's own
	 * session, not the parent session used by confirmarMDFE. It returns the generated session key
	 * in result@key.
	 */
	public void gerarXMLDaNotaEmArquivo(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			BigDecimal nuViag = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "nuViag");
			BigDecimal seqMDFe = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "seqMDFe");

			DynamicVO viagemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Viagem", new Object[] { nuViag });
			DynamicVO manifestoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Manifesto", new Object[] { nuViag, seqMDFe });

			MDFeHelper helper = MDFeHelper.build();
			byte[] xmlFileContent = helper.gerarXMLDaNotaEmArquivo(viagemVO, manifestoVO);
			// The trip and sequence are padded by StringUtils.stringZero to 10 and 5 positions
			// inside the file name.
			String xmlFileName = "MDFE_" + StringUtils.stringZero(nuViag, 10) + "_" + StringUtils.stringZero(seqMDFe, 5) + ".xml";
			SessionFile sessionFile = SessionFile.createSessionFile(xmlFileName, "text/xml", xmlFileContent);
			// Each call gets a new key from UIDGenerator, so repeated downloads never overwrite an
			// earlier file in the session.
			String sessionKey = "xmlmdfe-" + UIDGenerator.getNextID();
			ctx.getHttpRequest().getSession().setAttribute(sessionKey, sessionFile);

			Element retElem = new Element("result");
			retElem.setAttribute("key", sessionKey);
			System.out.println(sessionKey);
			ctx.getBodyElement().addContent(retElem);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Builds a zip of the selected manifests of one trip for review through MDFeHelper. The trip
	 * comes from params@nuViag and the sequences from the manifesto children. The zip is stored on
	 * the request session under "exp-MDFe.zip-" plus a new id.
	 */
	public void gerarXMLDaNotaEmArquivoParaConferencia(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			BigDecimal nuViag = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "nuViag");

			// All sequences are looked up under the single trip from params, unlike gerarLote,
			// where each manifest element carries its own trip.
			DynamicVO viagemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Viagem", new Object[] { nuViag });

			Collection<DynamicVO> manifestosVO = new ArrayList<DynamicVO>();
			Collection<Element> manifestosElem = paramsElem.getChildren("manifesto");
			for (final Element manifestoElem : manifestosElem) {
				BigDecimal seqMDFe = XMLUtils.getAttributeAsBigDecimal(manifestoElem, "seqMDFe");
				DynamicVO manifestoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Manifesto", new Object[] { nuViag, seqMDFe });
				manifestosVO.add(manifestoVO);
			}

			if (manifestosVO.isEmpty()) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00347", new IllegalStateException("É necessário selecionar pelo menos um MDF-e para executar a operação."));
			}

			MDFeHelper helper = MDFeHelper.build();
			byte[] zipFileContent = helper.gerarXMLDaNotaEmArquivoParaConferencia(viagemVO, manifestosVO);
			String zipFileName = "exp-MDFe.zip";
			SessionFile sessionFile = SessionFile.createSessionFile(zipFileName.toString(), "application/zip", zipFileContent);
			String sessionKey = zipFileName + "-" + UIDGenerator.getNextID();
			ctx.getHttpRequest().getSession().setAttribute(sessionKey, sessionFile);

			Element retElem = new Element("result");
			retElem.setAttribute("key", sessionKey);
			System.out.println(sessionKey);
			ctx.getBodyElement().addContent(retElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Marks manifests for contingency emission. Only manifests at status "0" with no CHAVEMDFE
	 * qualify, and each qualifying manifest's trip is confirmed as soon as it is found. Others are
	 * skipped silently, and an error is raised only if none qualified.
	 */
	public void marcarContigencia(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			Collection<DynamicVO> manifestosVO = new ArrayList<DynamicVO>();
			Collection<Element> manifestosElem = paramsElem.getChildren("manifesto");
			for (final Element manifestoElem : manifestosElem) {
				BigDecimal nuViag = XMLUtils.getAttributeAsBigDecimal(manifestoElem, "nuViag");
				BigDecimal seqMDFe = XMLUtils.getAttributeAsBigDecimal(manifestoElem, "seqMDFe");
				DynamicVO manifestoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Manifesto", new Object[] { nuViag, seqMDFe });
				// The trip is confirmed inside the loop, so a trip is confirmed even if a later
				// element fails. A trip repeated in the request returns early from confirmarViagem
				// once its STATUSDOC is "C".
				if ("0".equals(manifestoVO.asString("STATUSMDFE")) && manifestoVO.asString("CHAVEMDFE") == null) {
					confirmarViagem(nuViag);
					manifestosVO.add(manifestoVO);
				}
			}

			if (manifestosVO.isEmpty()) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00348", new IllegalStateException("Somente MDF-e não transmitido sem chave de acesso pode ser marcado para emissão em contingência."));
			}

			MDFeHelper helper = MDFeHelper.build();
			helper.marcarContigencia(manifestosVO);
			MDFeUtils.montaResultado(ctx, helper.getRelatorioServico());
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Adds a driver (the partner codParc) to an authorized manifest through MDFeHelper. Trip,
	 * sequence and partner are required attributes, and status 3 is required.
	 */
	public void incluirCondutor(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;

		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "codParc");
			BigDecimal nuViag = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "nuViag");
			BigDecimal seqMDFe = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "seqMDFe");
			DynamicVO viagemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Viagem", new Object[] { nuViag });
			DynamicVO manifestoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Manifesto", new Object[] { nuViag, seqMDFe });

			// Any status other than 3 is refused with an argument error naming the trip and
			// sequence.
			if (!"3".equals(manifestoVO.asString("STATUSMDFE"))) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00349", new IllegalArgumentException("Somente MDF-e Autorizado e não Encerrado pode executar a Inclusão de Condutor. Verifique o status do MDF-e com Nro. Viagem " + manifestoVO.asBigDecimal("NUVIAG") + " e Sequência " + manifestoVO.asBigDecimal("SEQMDFE") + "."));
			}

			MDFeHelper helper = MDFeHelper.build();
			helper.incluirCondutor(viagemVO, manifestoVO, codParc);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Sends the event that adds documents to an authorized manifest. Unlike incluirCondutor, trip
	 * and sequence are read as required child contents, not attributes.
	 */
	public void enviarEventoCargaPosterior(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;

		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			BigDecimal nuViag = XMLUtils.getRequiredContentChildAsBigDecimal(paramsElem, "nuViag");
			BigDecimal seqMDFe = XMLUtils.getRequiredContentChildAsBigDecimal(paramsElem, "seqMDFe");

			DynamicVO viagemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Viagem", new Object[] { nuViag });
			DynamicVO manifestoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Manifesto", new Object[] { nuViag, seqMDFe });

			// The same status-3 rule and registered error code as incluirCondutor, with a message
			// about adding DF-e.
			if (!"3".equals(manifestoVO.asString("STATUSMDFE"))) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00349", new IllegalArgumentException("Somente MDF-e Autorizado e não Encerrado pode executar a Inclusão de DF-e no Manifesto. Verifique o status do MDF-e com Nro. Viagem " + manifestoVO.asBigDecimal("NUVIAG") + " e Sequência " + manifestoVO.asBigDecimal("SEQMDFE") + "."));
			}

			MDFeHelper helper = MDFeHelper.build();
			helper.enviarEventoInclusaoDFe(viagemVO, manifestoVO);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Sets the send status of a manifest's documents to the statusEnvio text from the request. The
	 * value goes to MDFeHelper unchanged, and the manifest status is not checked.
	 */
	public void atualizaStatusEnvioNotasMDF(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;

		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			BigDecimal nuViag = XMLUtils.getRequiredContentChildAsBigDecimal(paramsElem, "nuViag");
			BigDecimal seqMDFe = XMLUtils.getRequiredContentChildAsBigDecimal(paramsElem, "seqMDFe");
			String statusEnvio = XMLUtils.getRequiredContentChildAsString(paramsElem, "statusEnvio");

			DynamicVO viagemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Viagem", new Object[] { nuViag });
			DynamicVO manifestoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Manifesto", new Object[] { nuViag, seqMDFe });

			MDFeHelper helper = MDFeHelper.build();
			helper.atualizaStatusEnvioDocumentosMDF(viagemVO, manifestoVO, statusEnvio);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Prints each listed manifest in its own transaction block and gathers warnings and pending
	 * print jobs. It adds "avisos" and "impressoes" elements to the response only when each is
	 * non-empty.
	 */
	public void imprimeDocumentos(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			Collection<Element> manifestosElem = paramsElem.getChildren("manifesto");

			// One ImpressaoMDFeHelper serves all manifests, so its pending prints are read once
			// after the loop.
			final Collection<Element> impressoes = new ArrayList<Element>();
			final Collection<AvisoImpressaoMDFe> avisos = new ArrayList<AvisoImpressaoMDFe>();
			final ImpressaoMDFeHelper impressaoMDFeHelper = new ImpressaoMDFeHelper();

			for (final Element manifestoElem : manifestosElem) {
				final BigDecimal nuViag = XMLUtils.getAttributeAsBigDecimal(manifestoElem, "nuViag");
				final BigDecimal seqMdfe = XMLUtils.getAttributeAsBigDecimal(manifestoElem, "seqMDFe");
				// A failure on one manifest becomes a warning carrying the exception message, and
				// the loop goes on with the next manifest.
				try {
					hnd.execWithTX(new JapeSession.TXBlock() {

						public void doWithTx() throws Exception {
							impressaoMDFeHelper.imprimir(nuViag, seqMdfe);
							if (impressaoMDFeHelper.hasMensagens()) {
								for (String msg : impressaoMDFeHelper.getMensagens()) {
									avisos.add(new AvisoImpressaoMDFe(nuViag, seqMdfe, msg));
								}
							}
						}

					});
				} catch (Exception e) {
					avisos.add(new AvisoImpressaoMDFe(nuViag, seqMdfe, e.getMessage()));
					e.printStackTrace();
				}
			}

			// The pending print jobs are taken as the "impressao" children of the helper's
			// element.
			if (impressaoMDFeHelper.hasImpressoesPendentes()) {
				impressoes.addAll(impressaoMDFeHelper.getImpressoesSolicitadasElement().getChildren("impressao"));
			}

			// Each warning is written as "MDF-e viagem: <trip> sequência: <seq>: <message>".
			if (!avisos.isEmpty()) {
				Element avisosElem = new Element("avisos");
				for (AvisoImpressaoMDFe aviso : avisos) {
					Element msgElem = new Element("aviso");
					msgElem.addContent("MDF-e viagem: " + aviso.nuViag + " sequência: " + aviso.seqMdfe + ": " + aviso.msg);
					avisosElem.addContent(msgElem);
				}
				ctx.getBodyElement().addContent(avisosElem);
			}

			if (!impressoes.isEmpty()) {
				Element impressoesElem = new Element("impressoes");
				for (Element impressaoElem : impressoes) {
					// A JDOM element can have only one parent, so each print element is detached
					// from the helper's element before being added here.
					impressoesElem.addContent(impressaoElem.detach());
				}
				ctx.getBodyElement().addContent(impressoesElem);
			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Confirms a trip once. A STATUSDOC of "C" returns at once. Otherwise the method validates the
	 * numbering control and runs validaNaConfirmacao, then writes STATUSDOC "C" inside execWithTX.
	 * Nothing is caught here, so validation errors reach the caller.
	 */
	private void confirmarViagem(final BigDecimal nuViag) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO viagemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Viagem", new Object[] { nuViag });

			// "C" is also written by gerarXMLManifesto, so a trip confirmed by either path is not
			// validated again here.
			if ("C".equals(viagemVO.asString("STATUSDOC"))) {
				return;
			}

			// Numbering is checked before the trip fields, so a numbering error is reported even
			// when the trip would also fail validaNaConfirmacao.
			ManifestoHelpper manifestoHelpper = new ManifestoHelpper();
			manifestoHelpper.validaControleNumeracao(viagemVO);
			validaNaConfirmacao(viagemVO);
			// The trip is reloaded as a persistent entity inside the block, so the status change
			// goes through that block's transaction.
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					PersistentLocalEntity atuViagemEntity = dwfEntityFacade.findEntityByPrimaryKey("Viagem", new Object[] { nuViag });
					DynamicVO atuViagemVO = (DynamicVO) atuViagemEntity.getValueObject();
					atuViagemVO.setProperty("STATUSDOC", "C");
					atuViagemEntity.setValueObject((EntityVO) atuViagemVO);
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

}
