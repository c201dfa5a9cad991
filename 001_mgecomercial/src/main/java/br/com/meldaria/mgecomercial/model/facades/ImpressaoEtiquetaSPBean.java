/*
 * Builds label print jobs for business partners, invoices, invoice items and products, and hands
 * out the bundled label templates. Each printing method reads an "impressao" element from the
 * request body, loads rows through the DWF entity facade, and turns them into a list of field maps
 * with one map per physical label. That list is wrapped in a JRMapCollectionDataSource and filled
 * into a stored report by number. The filled JasperPrint is exported to bytes and sent to
 * PrintManager, or, for partner labels in HTML5 mode, kept in the parent HTTP session under a
 * generated key. Every public method opens a JapeSession and closes it in finally, and it rethrows
 * any failure through MGEModelException.throwMe. Apart from its constant, the bean holds no
 * fields, so nothing carries over between calls.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.comercial.util.print.PrintManager;
import br.com.meldaria.modelcore.comercial.util.print.converter.PrintConversionService;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportManager;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FileAndStreamUtils;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import javax.ejb.EJBException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;

import org.jdom.Element;

/**
 * Session bean whose public methods are the label services. Its private helpers build field maps
 * and data sources, and its nested classes carry request parameters and composite keys.
 */
public class ImpressaoEtiquetaSPBean implements SessionBean {
	
	private static final long serialVersionUID = -4850572588284038528L;

	/**
	 * Baixa o layout de acordo com o {@link TipoLayout} solicitado.
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void baixarLayout(ServiceContext ctx) throws MGEModelException {
		try {
			// The "tipoLayout" content is parsed into a TipoLayout constant, which supplies the
			// classpath path of the template to send.
			TipoLayout tipoLayout = (TipoLayout) XMLUtils.getContentChildAsEnum(ctx.getRequestBody(), "tipoLayout", TipoLayout.class);
			// The file is stored in the parent session returned by MGESession.getSessaoPai, not in
			// the request's own session, so the key is resolved there when the client later asks
			// for it.
			String chaveArquivo = createSessionFile(tipoLayout.nomeArquivo, MGESession.getSessaoPai(ctx.getHttpRequest().getSession()));
			// The client gets both the session key used to fetch the bytes and the template path
			// used as the file name.
			XMLUtils.addContentElement(ctx.getBodyElement(), "chaveArquivo", chaveArquivo);
			XMLUtils.addContentElement(ctx.getBodyElement(), "nomeArquivo", tipoLayout.nomeArquivo);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	/**
	 * Reads the whole template resource. The path has no leading slash, so getResourceAsStream
	 * resolves it relative to this class's package. The key is the path plus "_" plus a fresh UID,
	 * so repeated downloads of the same layout never overwrite each other in the session.
	 */
	private String createSessionFile(String nomeArquivo, HttpSession sessao) throws IOException {
		byte[] bytes = FileAndStreamUtils.readBytes(getClass().getResourceAsStream(nomeArquivo));
		
		SessionFile sessionFile = SessionFile.createSessionFile(nomeArquivo, "application/jrxml", bytes);
		String chave = nomeArquivo + "_" + UIDGenerator.getNextID();
		sessao.setAttribute(chave, sessionFile);
		
		return chave;
	}

	/**
	 * Imprime as etiquetas dos parceiros de acordo com os parâmetros informados.
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void imprimirEtiquetasParceiro(ServiceContext ctx) throws MGEModelException {
		// Declared outside the try so that the finally block can close whatever handle was opened.
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element impressao = ctx.getRequestBody().getChild("impressao");
			
			// Number of the stored report used both to find the printer and to fill the labels.
			BigDecimal numeroRelatorio = XMLUtils.getContentChildAsBigDecimal(impressao, "relatorio");
			Boolean isHTML5 = XMLUtils.getAttributeAsBoolean(impressao, "isHTML5");
			
			// The report record supplies the printer name. An empty or null NOMEIMPRESSORA falls
			// back to the literal "PADRAO".
			DynamicVO relVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Relatorio", new Object[] {numeroRelatorio});
			String impressora = relVO.asString("NOMEIMPRESSORA");
			if (StringUtils.getEmptyAsNull(impressora) == null) {
				impressora = "PADRAO";
			}
			
			// Required attribute giving how many labels each partner gets. It is truncated to an
			// int in the data source builder.
			BigDecimal quantidade = XMLUtils.getRequiredAttributeAsBigDecimal(impressao, "quantidade");
			// Partner codes come from the contents of the "parceiro" children.
			Collection<BigDecimal> codigoParceiroCol = XMLUtils.getChildrenContentAsBigDecimalCollection(impressao, "parceiro");
			JRDataSource dsParceiro = buildEtiquetaParceiroDataSource(codigoParceiroCol, quantidade);
			JasperPrint jpParceiros = buildJasperPrint(numeroRelatorio, dsParceiro);
			// Outside HTML5 mode the job is printed on the server. Otherwise the filled report
			// goes to the session, and only its key is returned to the client.
			if (!isHTML5) {
				byte[] conteudoExportado = PrintConversionService.getInstance().convert(jpParceiros, byte[].class);
				PrintManager printManager = PrintManager.getInstance();
				// One copy is enough because the repetition per partner is already expanded into
				// separate data source rows.
				int copies = 1;
				String jobDescription = jpParceiros.getName();
				AuthenticationInfo auth = (AuthenticationInfo) ctx.getAutentication();
				// The job carries the exported bytes, the chosen printer, the report name as
				// description, and the logged user's id and name. The last two arguments are left
				// null.
				PrintInfo printInfo = new PrintInfo(conteudoExportado, DocTaste.JASPER, DocType.RELATORIO, impressora, jobDescription, copies, auth.getUserID(), auth.getName(), null, null);
				printManager.print(printInfo);
			} else {
				this.putJasperInSession(jpParceiros, "ETIQUETA_PARCEIRO", ctx);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// Runs on success and on failure, so the session opened above is always paired with a
			// close.
			JapeSession.close(hnd);
		}
	}

	@SuppressWarnings("unchecked")
	private JRDataSource buildEtiquetaParceiroDataSource(Collection<BigDecimal> codParcCollection, BigDecimal quantidade) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		
		FinderWrapper finder = new FinderWrapper("Parceiro", "this.CODPARC inCollection[0]");
		finder.setFinderArguments(new Object[] {codParcCollection});
		
		Collection<DynamicVO> parceiroVOCol = dwfFacade.findByDynamicFinderAsVO(finder);
		
		List<Map<String, Object>> listaParceiros = new ArrayList<>();
		for (DynamicVO parceiroVO : parceiroVOCol) {
			Map<String, Object> fields = new HashMap<>();
			// The base map is filled once per partner and then copied per label, so the entity
			// reads are not repeated for each label.
			fillMapFromParceiroVO(parceiroVO, fields);
			
			fields.put("QTDETIQUETAS", quantidade);
			
			for (int i = 0; i < quantidade.intValue(); i++) {
				// A fresh copy per label is needed because each row carries its own SEQUENCIAL.
				// Writing SEQUENCIAL into the shared map would give every row the last value.
				Map<String, Object> fieldsClone = new HashMap<>();
				fieldsClone.putAll(fields);
				
				fieldsClone.put("SEQUENCIAL", (i + 1));
				
				listaParceiros.add(fieldsClone);
			}
		}
		
		// Raw cast so the list of Map<String, Object> is accepted by the data source constructor's
		// generic parameter type.
		return new JRMapCollectionDataSource((Collection) listaParceiros);
	}

	/**
	 * Copies partner columns into the keys the partner label report reads. Dotted names such as
	 * "Cidade.UnidadeFederativa.UF" walk related entities of the partner.
	 */
	private void fillMapFromParceiroVO(DynamicVO parceiroVO, Map<String, Object> mapCamposToValor) {
		mapCamposToValor.put("CODPARC", parceiroVO.asBigDecimal("CODPARC"));
		mapCamposToValor.put("NOMEPARC", parceiroVO.asString("NOMEPARC"));
		mapCamposToValor.put("CODVEND", parceiroVO.asBigDecimal("CODVEND"));
		mapCamposToValor.put("BLOQUEAR", parceiroVO.asString("BLOQUEAR"));
		mapCamposToValor.put("SITUACAO", parceiroVO.asString("SITUACAO"));
		mapCamposToValor.put("CEP", parceiroVO.asString("CEP"));
		mapCamposToValor.put("RAZAOSOCIAL", parceiroVO.asString("RAZAOSOCIAL"));
		mapCamposToValor.put("NUMEND", parceiroVO.asString("NUMEND"));
		mapCamposToValor.put("COMPLEMENTO", parceiroVO.asString("COMPLEMENTO"));
		mapCamposToValor.put("TIPOEND", parceiroVO.asString("Endereco.TIPO"));
		mapCamposToValor.put("NOMEEND", parceiroVO.asString("Endereco.NOMEEND"));
		mapCamposToValor.put("NOMEBAI", parceiroVO.asString("Bairro.NOMEBAI"));
		mapCamposToValor.put("NOMECID", parceiroVO.asString("Cidade.NOMECID"));
		mapCamposToValor.put("UF", parceiroVO.asString("Cidade.UnidadeFederativa.UF"));

		// The complement holds the separate delivery (ENTREGA) and receiving (RECEB) addresses.
		// When the partner has none, those keys are simply absent from the map, and the report
		// sees null for them.
		DynamicVO complementoParceiroVO = parceiroVO.asDymamicVO("ComplementoParc");
		if (complementoParceiroVO != null) {
			mapCamposToValor.put("NUMENTREGA", complementoParceiroVO.asString("NUMENTREGA"));
			mapCamposToValor.put("COMPLENTREGA", complementoParceiroVO.asString("COMPLENTREGA"));
			mapCamposToValor.put("CEPENTREGA", complementoParceiroVO.asString("CEPENTREGA"));
			mapCamposToValor.put("NUMRECEB", complementoParceiroVO.asString("NUMRECEB"));
			mapCamposToValor.put("COMPLRECEB", complementoParceiroVO.asString("COMPLRECEB"));
			mapCamposToValor.put("CEPRECEB", complementoParceiroVO.asString("CEPRECEB"));
			mapCamposToValor.put("TIPOEND_ENTREGA", complementoParceiroVO.asString("Endereco.TIPO"));
			mapCamposToValor.put("END_ENTREGA", complementoParceiroVO.asString("Endereco.NOMEEND"));
			mapCamposToValor.put("BAIRRO_ENTREGA", complementoParceiroVO.asString("Bairro.NOMEBAI"));
			mapCamposToValor.put("CID_ENTREGA", complementoParceiroVO.asString("Cidade.NOMECID"));
			mapCamposToValor.put("UF_ENTREGA", complementoParceiroVO.asString("Cidade.UnidadeFederativa.UF"));
			mapCamposToValor.put("TIPOEND_RECEB", complementoParceiroVO.asString("EnderecoRecebimento.TIPO"));
			mapCamposToValor.put("END_RECEB", complementoParceiroVO.asString("EnderecoRecebimento.NOMEEND"));
			mapCamposToValor.put("BAIRRO_RECEB", complementoParceiroVO.asString("BairroRecebimento.NOMEBAI"));
			mapCamposToValor.put("CID_RECEB", complementoParceiroVO.asString("CidadeRecebimento.NOMECID"));
			mapCamposToValor.put("UF_RECEB", complementoParceiroVO.asString("CidadeRecebimento.UnidadeFederativa.UF"));
		}
	}

	/**
	 * Opens a JDBC session only for the duration of the fill and passes its connection to the
	 * report, so queries inside the template can run. The parameter map is empty. The session is
	 * closed in finally even when loading or filling the report throws.
	 */
	private JasperPrint buildJasperPrint(BigDecimal numeroRelatorio, JRDataSource dsParceiro) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			
			ReportManager reportManager = ReportManager.getInstance();
			Report etiquetaReport = reportManager.getReport(numeroRelatorio, EntityFacadeFactory.getDWFFacade());
			return etiquetaReport.buildJasperPrint(new HashMap<>(), dsParceiro, jdbc.getConnection());
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * The key is the given prefix with a UID appended and no separator. For example,
	 * "ETIQUETA_PARCEIRO" becomes "ETIQUETA_PARCEIRO" followed by the id. The key is returned as
	 * "chaveArquivo" so the client can fetch the stored JasperPrint from the parent session.
	 */
	private void putJasperInSession(JasperPrint jpEtiquetas, String chave, ServiceContext ctx) throws Exception {
		chave += UIDGenerator.getNextID();
		MGESession.getSessaoPai(ctx.getHttpRequest().getSession()).setAttribute(chave, jpEtiquetas);
		XMLUtils.addContentElement(ctx.getBodyElement(), "chaveArquivo", chave);
	}

	/**
	 * Imprime as etiquetas de parceiros central de acordo com os parâmetros informados.
	 * Existe a opção de atualizar a quantidade de volumes na nota de acordo com os parâmetros informados.
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void imprimirEtiquetasParceiroCentral(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element impressao = XMLUtils.getRequiredChild(ctx.getRequestBody(), "impressao");
			// Throws before anything else is read when the request has no "nota" children.
			Map<BigDecimal, BigDecimal> volumesPorNunota = buildVolumesPorNota(impressao);
			
			// Unlike the partner method, the printer here comes from the request attribute, with
			// the same "PADRAO" fallback.
			String impressora = XMLUtils.getAttributeAsString(impressao, "impressora");
			if (StringUtils.getEmptyAsNull(impressora) == null) {
				impressora = "PADRAO";
			}
			
			// When set, QTDVOL is written on every listed note before the labels are built,
			// including notes whose requested quantity is zero.
			boolean atualizaVolumeNota = XMLUtils.getAttributeAsBoolean(impressao, "atualizaVolumeNota");
			if (atualizaVolumeNota) {
				atualizaVolumesNotas(volumesPorNunota);
			}
			
			JRDataSource dsParceiroCentral = buildParceiroCentralDataSource(volumesPorNunota);
			// The report number is read only after the data source is built, so a missing
			// attribute fails after the note lookups and any volume update.
			BigDecimal numeroRelatorio = XMLUtils.getRequiredAttributeAsBigDecimal(impressao, "numeroRelatorio");
			JasperPrint jpEtiquetas = buildJasperPrint(numeroRelatorio, dsParceiroCentral);
			
			// Exported to bytes because PrintInfo carries the rendered content rather than the
			// JasperPrint object.
			byte[] conteudoExportado = PrintConversionService.getInstance().convert(jpEtiquetas, byte[].class);
			PrintManager printManager = PrintManager.getInstance();
			int copies = 1;
			String jobDescription = jpEtiquetas.getName();
			AuthenticationInfo auth = (AuthenticationInfo) ctx.getAutentication();
			PrintInfo printInfo = new PrintInfo(conteudoExportado, DocTaste.JASPER, DocType.RELATORIO, impressora, jobDescription, copies, auth.getUserID(), auth.getName(), null, null);
			
			printManager.print(printInfo);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * The LinkedHashMap keeps notes in request order. A repeated nunota keeps its first position,
	 * but its later qtdVolume replaces the earlier one. For example, notes 10→2, 20→1, 10→5 give
	 * {10→5, 20→1}. An empty request raises SKError COM_E00390.
	 */
	private Map<BigDecimal, BigDecimal> buildVolumesPorNota(Element impressao) throws Exception {
		Map<BigDecimal, BigDecimal> volumesPorNunota = new LinkedHashMap<>();
		List<Element> notas = impressao.getChildren("nota");
		if (notas.isEmpty()) {
			throw SKError.registry(TSLevel.ERROR, "COM_E00390", new IllegalArgumentException("Não há etiquetas para imprimir. Verifique se as quantidades foram informadas corretamente."));
		}
		
		for (Element n : notas) {
			BigDecimal numeroNota = XMLUtils.getRequiredAttributeAsBigDecimal(n, "nunota");
			BigDecimal qtdVolume = XMLUtils.getRequiredAttributeAsBigDecimal(n, "qtdVolume");
			volumesPorNunota.put(numeroNota, qtdVolume);
		}
		
		return volumesPorNunota;
	}

	@SuppressWarnings("unchecked")
	private void atualizaVolumesNotas(Map<BigDecimal, BigDecimal> volumesPorNunota) throws Exception, PersistenceException {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		for (Entry<BigDecimal, BigDecimal> entry : volumesPorNunota.entrySet()) {
			BigDecimal numeroNota = entry.getKey();
			BigDecimal qtdVol = entry.getValue();
			
			PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", numeroNota);
			DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
			notaVO.setProperty("QTDVOL", qtdVol);
			
			notaEntity.setValueObject((EntityVO) notaVO);
		}
	}

	/**
	 * Builds one row per label for each note whose quantity truncates to a positive int. Notes
	 * with zero or less are skipped without being loaded. Each note is loaded once, but its map is
	 * rebuilt for every label. For example, {100→2, 200→0, 300→1} yields rows (100, SEQUENCIA 1),
	 * (100, SEQUENCIA 2) and (300, SEQUENCIA 1). The label counter key here is SEQUENCIA, not
	 * SEQUENCIAL.
	 */
	private JRDataSource buildParceiroCentralDataSource(Map<BigDecimal, BigDecimal> volumesPorNunota) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		
		Collection<Map<String, Object>> mapCollection = new ArrayList<>();
		for (Entry<BigDecimal, BigDecimal> entry : volumesPorNunota.entrySet()) {
			BigDecimal nunota = entry.getKey();
			BigDecimal qtd = entry.getValue();
			
			if (qtd.intValue() > 0) {
				DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nunota);
				
				for (int i = 0; i < qtd.intValue(); i++) {
					Map<String, Object> fields = new HashMap<>();
					fillMapFromNotaVO(fields, notaVO);
					
					fields.put("QTDETIQUETAS", qtd);
					fields.put("SEQUENCIA", (i + 1));
					
					mapCollection.add(fields);
				}
			}
		}
		
		return new JRMapCollectionDataSource((Collection) mapCollection);
	}

	/**
	 * Fills the central partner label map from the note and its related partner, partner
	 * complement, first contact, company and carrier. It uses getProperty, so values are passed as
	 * stored rather than converted to strings. Each related block is optional, and its keys are
	 * absent when the relation is null.
	 */
	private void fillMapFromNotaVO(Map<String, Object> fields, DynamicVO notaVO) {
		fields.put("NUNOTA", notaVO.asBigDecimal("NUNOTA"));
		fields.put("NUMNOTA", notaVO.asBigDecimal("NUMNOTA"));
		fields.put("QTDVOL", notaVO.asBigDecimal("QTDVOL"));
		fields.put("CODPARC", notaVO.asBigDecimal("CODPARC"));
		
		DynamicVO parceiroVO = notaVO.asDymamicVO("Parceiro");
		if (parceiroVO != null) {
			fields.put("NOMEPARC", parceiroVO.getProperty("NOMEPARC"));
			fields.put("RAZAOSOCIAL", parceiroVO.getProperty("RAZAOSOCIAL"));
			fields.put("NUMEND", parceiroVO.getProperty("NUMEND"));
			fields.put("TELEFONE", parceiroVO.getProperty("TELEFONE"));
			fields.put("CEP", parceiroVO.getProperty("CEP"));
			fields.put("COMPLEMENTO", parceiroVO.getProperty("COMPLEMENTO"));
			fields.put("CAIXAPOSTAL", parceiroVO.getProperty("CAIXAPOSTAL"));
			fields.put("IDENTINSCESTAD", parceiroVO.getProperty("IDENTINSCESTAD"));
			fields.put("CGC_CPF", parceiroVO.getProperty("CGC_CPF"));
			fields.put("DTCAD", parceiroVO.getProperty("DTCAD"));
			fields.put("NOMECID", parceiroVO.getProperty("Cidade.NOMECID"));
			fields.put("UF", parceiroVO.getProperty("Cidade.UnidadeFederativa.UF"));
			fields.put("NOMEEND", parceiroVO.getProperty("Endereco.NOMEEND"));
			fields.put("TIPO", parceiroVO.getProperty("Endereco.TIPO"));
			fields.put("NOMEBAI", parceiroVO.getProperty("Bairro.NOMEBAI"));
			fields.put("CODREG", parceiroVO.getProperty("Bairro.CODREG"));
			
			// Delivery keys are prefixed ENTREGA_ and receiving keys RECEBE_. Both come from the
			// same complement record.
			DynamicVO complementoParcVO = parceiroVO.asDymamicVO("ComplementoParc");
			if (complementoParcVO != null) {
				fields.put("ENTREGA_NUM", complementoParcVO.getProperty("NUMENTREGA"));
				fields.put("ENTREGA_CEP", complementoParcVO.getProperty("CEPENTREGA"));
				fields.put("ENTREGA_COMPLEMENTO", complementoParcVO.getProperty("COMPLENTREGA"));
				fields.put("ENTREGA_TIPO", complementoParcVO.getProperty("Endereco.TIPO"));
				fields.put("ENTREGA_NOMEEND", complementoParcVO.getProperty("Endereco.NOMEEND"));
				fields.put("ENTREGA_NOMEBAI", complementoParcVO.getProperty("Bairro.NOMEBAI"));
				fields.put("ENTREGA_NOMECID", complementoParcVO.getProperty("Cidade.NOMECID"));
				fields.put("ENTREGA_UF", complementoParcVO.getProperty("Cidade.UnidadeFederativa.UF"));
				
				fields.put("RECEBE_NUM", complementoParcVO.getProperty("NUMRECEB"));
				fields.put("RECEBE_COMPLEMENTO", complementoParcVO.getProperty("COMPLRECEB"));
				fields.put("RECEBE_CEP", complementoParcVO.getProperty("CEPRECEB"));
				fields.put("RECEBE_TIPO", complementoParcVO.getProperty("EnderecoRecebimento.TIPO"));
				fields.put("RECEBE_NOMEEND", complementoParcVO.getProperty("EnderecoRecebimento.NOMEEND"));
				fields.put("RECEBE_NOMECID", complementoParcVO.getProperty("CidadeRecebimento.NOMECID"));
				fields.put("RECEBE_UF", complementoParcVO.getProperty("CidadeRecebimento.UnidadeFederativa.UF"));
				fields.put("RECEBE_NOMEBAI", complementoParcVO.getProperty("BairroRecebimento.NOMEBAI"));
			}
			
			// Only the first contact in the collection's iteration order is used. A partner
			// without contacts leaves every CONTATO_ key absent.
			Collection<DynamicVO> contatos = parceiroVO.asCollection("Contato");
			if (!contatos.isEmpty()) {
				DynamicVO contatoVO = contatos.iterator().next();
				if (contatoVO != null) {
					fields.put("NOMECONTATO", contatoVO.getProperty("NOMECONTATO"));
					fields.put("CONTATO_NUM", contatoVO.getProperty("NUMEND"));
					fields.put("CONTATO_COMPLEMENTO", contatoVO.getProperty("COMPLEMENTO"));
					fields.put("CONTATO_CEP", contatoVO.getProperty("CEP"));
					fields.put("CONTATO_TELEFONE", contatoVO.getProperty("TELEFONE"));
					fields.put("CONTATO_NOMEEND", contatoVO.getProperty("Endereco.NOMEEND"));
					fields.put("CONTATO_TIPO", contatoVO.getProperty("Endereco.TIPO"));
					fields.put("CONTATO_NOMEBAI", contatoVO.getProperty("Bairro.NOMEBAI"));
					fields.put("CONTATO_NOMECID", contatoVO.getProperty("Cidade.NOMECID"));
					fields.put("CONTATO_UF", contatoVO.getProperty("Cidade.UnidadeFederativa.UF"));
				}
			}
		}
		
		// The company and carrier blocks depend only on the note, so they are filled even when the
		// note has no partner.
		DynamicVO empresaVO = notaVO.asDymamicVO("Empresa");
		if (empresaVO != null) {
			fields.put("EMP_RAZAOSOCIAL", empresaVO.getProperty("RAZAOSOCIAL"));
			fields.put("EMP_TELEFONE", empresaVO.getProperty("TELEFONE"));
			fields.put("EMP_NOMEFANTASIA", empresaVO.getProperty("NOMEFANTASIA"));
			fields.put("EMP_NUMEND", empresaVO.getProperty("NUMEND"));
			fields.put("EMP_EMAIL", empresaVO.getProperty("EMAIL"));
			fields.put("EMP_NOMEEND", empresaVO.getProperty("Endereco.NOMEEND"));
			fields.put("EMP_NOMEBAI", empresaVO.getProperty("Bairro.NOMEBAI"));
			fields.put("EMP_NOMECID", empresaVO.getProperty("Cidade.NOMECID"));
			fields.put("EMP_UF", empresaVO.getProperty("Cidade.UnidadeFederativa.UF"));
		}
		
		DynamicVO transportadoraVO = notaVO.asDymamicVO("Transportadora");
		if (transportadoraVO != null) {
			fields.put("TRANS_NOMEPARC", transportadoraVO.getProperty("NOMEPARC"));
			fields.put("TRANS_RAZAOSOCIAL", transportadoraVO.getProperty("RAZAOSOCIAL"));
			fields.put("TRANS_TELEFONE", transportadoraVO.getProperty("TELEFONE"));
		}
	}

	/**
	 * Imprime as etiquetas dos produtos central de acordo com os parâmetros informados.
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void imprimirEtiquetasProdutoCentral(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element impressao = XMLUtils.getRequiredChild(ctx.getRequestBody(), "impressao");
			// Throws COM_E00391 when there are no "itemNota" children, before any other attribute
			// is read.
			Map<ItemNotaPK, BigDecimal> volumePorItemNota = buildVolumesPorItem(impressao);
			
			String impressora = XMLUtils.getAttributeAsString(impressao, "impressora");
			if (StringUtils.getEmptyAsNull(impressora) == null) {
				impressora = "PADRAO";
			}
			
			// Optional attribute. When it is absent, every label gets a price of zero. A value of
			// 0 selects the zero-table pricing path in buscaPrecoFromTabela.
			BigDecimal tabelaPreco = XMLUtils.getAttributeAsBigDecimal(impressao, "tabelaPreco");
			JRDataSource dsProdutosCentral = buildProdutosCentralDataSource(volumePorItemNota, tabelaPreco);
			
			BigDecimal numeroRelatorio = XMLUtils.getRequiredAttributeAsBigDecimal(impressao, "numeroRelatorio");
			JasperPrint jpEtiquetas = buildJasperPrint(numeroRelatorio, dsProdutosCentral);
			byte[] conteudoExportado = PrintConversionService.getInstance().convert(jpEtiquetas, byte[].class);
			
			PrintManager printManager = PrintManager.getInstance();
			int copies = 1;
			String jobDescription = jpEtiquetas.getName();
			AuthenticationInfo auth = (AuthenticationInfo) ctx.getAutentication();
			PrintInfo printInfo = new PrintInfo(conteudoExportado, DocTaste.JASPER, DocType.RELATORIO, impressora, jobDescription, copies, auth.getUserID(), auth.getName(), null, null);
			
			printManager.print(printInfo);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	private Map<ItemNotaPK, BigDecimal> buildVolumesPorItem(Element impressao) throws Exception {
		// The TreeMap orders items by note number, then sequence, whatever their order in the
		// request. Two entries that compare as equal collapse into one, and the later qtdVolume
		// wins. The comparator just delegates to ItemNotaPK.compareTo.
		Map<ItemNotaPK, BigDecimal> volumePorItemNota = new TreeMap<>(new Comparator<ItemNotaPK>() {
			@Override
			public int compare(ItemNotaPK item1, ItemNotaPK item2) {
					return item1.compareTo(item2);
			}
		});
		
		List<Element> itensNotas = impressao.getChildren("itemNota");
		if (itensNotas.isEmpty()) {
			throw SKError.registry(TSLevel.ERROR, "COM_E00391", new IllegalArgumentException("Não há etiquetas para imprimir! Verifique se as quantidades foram informadas corretamente."));
		}
		
		for (Element item : itensNotas) {
			ItemNotaPK itemPK = new ItemNotaPK();
			itemPK.numeroNota = XMLUtils.getRequiredAttributeAsBigDecimal(item, "nunota");
			itemPK.sequencia = XMLUtils.getRequiredAttributeAsBigDecimal(item, "sequencia");
			
			BigDecimal qtd = XMLUtils.getRequiredAttributeAsBigDecimal(item, "qtdVolume");
			volumePorItemNota.put(itemPK, qtd);
		}
		return volumePorItemNota;
	}

	@SuppressWarnings("unchecked")
	private JRDataSource buildProdutosCentralDataSource(Map<ItemNotaPK, BigDecimal> volumePorItemNota, BigDecimal tabelaPreco) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		
		Collection<Map<String, Object>> mapCol = new ArrayList<>();
		for (ItemNotaPK itemPK : volumePorItemNota.keySet()) {
			BigDecimal qtd = volumePorItemNota.get(itemPK);
			if (qtd.intValue() > 0) {
				
				Map<String, Object> fields = new HashMap<>();
				fields.put("QTDNEG", qtd);
				fields.put("QTDETIQUETAS", qtd);
				
				DynamicVO itemVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ItemNota", itemPK.asArray());
				fillMapFromItemNotaVO(fields, itemVO);
				fields.put("PRECO", buscaPrecoFromTabela(tabelaPreco, itemVO));
				
				for (int i = 0; i < qtd.intValue(); i++) {
					Map<String, Object> fieldsClone = new HashMap<>();
					fieldsClone.putAll(fields);

					fieldsClone.put("SEQUENCIAL", (i + 1));
					mapCol.add(fieldsClone);
				}
			}
		}
		return new JRMapCollectionDataSource((Collection) mapCol);
	}

	/**
	 * Returns zero when no table is given. Table 0 uses the sale value from obtemPrecoTabelaZero,
	 * and any other table uses obtemPreco3 for the current time. The local is CODLOCALORIG only
	 * when ComercialUtils.usaLocalCusto() is true, otherwise zero. The control is the item's
	 * CONTROLE only when usaControlePreco() is true, otherwise a single space.
	 */
	private BigDecimal buscaPrecoFromTabela(BigDecimal tabelaPreco, DynamicVO itemVO) throws Exception {
		BigDecimal preco = BigDecimal.ZERO;
		BigDecimal codigoProduto = itemVO.asBigDecimal("CODPROD");
		BigDecimal codigoLocal = ComercialUtils.usaLocalCusto() ? itemVO.asBigDecimal("CODLOCALORIG") : BigDecimal.ZERO;
		String controle = ComercialUtils.usaControlePreco() ? itemVO.asString("CONTROLE") : " ";
		
		if (tabelaPreco != null) {
			if (tabelaPreco.intValue() != 0) {
				preco = ComercialUtils.obtemPreco3(tabelaPreco, codigoProduto, codigoLocal, TimeUtils.getNow(), controle);
			} else {
				preco = ComercialUtils.obtemPrecoTabelaZero(codigoProduto, codigoLocal, TimeUtils.getNow(), controle).getValorVenda();
			}
		}
		return preco;
	}

	/**
	 * Maps one invoice item to the product central label keys. The item must resolve both its
	 * Produto and its CabecalhoNota, because both are read without a null check.
	 */
	private void fillMapFromItemNotaVO(Map<String, Object> fields, DynamicVO itemVO) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		
		// The control used to find the alternative unit depends on usaControleCusto(), and a
		// single space stands for "no control".
		String controle = ComercialUtils.usaControleCusto() ? itemVO.asString("CONTROLE") : " ";
		DynamicVO volumeAlternativoVO = UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), controle);
		
		if (volumeAlternativoVO != null) {
			fields.put("CODBARRAVOA", volumeAlternativoVO.getProperty("CODBARRA"));
			// QTDVOA is the item's negotiated quantity converted into the alternative unit by
			// UnidadeProdutoUtils. It is only present when such a unit exists for the item's
			// CODVOL.
			fields.put("QTDVOA", UnidadeProdutoUtils.getQuantidadeVolumeAlternativo(itemVO.asBigDecimal("QTDNEG"), volumeAlternativoVO));
		}
		
		fields.put("SEQUENCIA", itemVO.getProperty("SEQUENCIA"));
		fields.put("CODPROD", itemVO.getProperty("CODPROD"));
		fields.put("CODVOL", itemVO.getProperty("CODVOL"));
		fields.put("CONTROLE", itemVO.getProperty("CONTROLE"));
		// The same CONTROLE value is exposed under two keys, CONTROLE and ITE_LOTE, so templates
		// reading either name get it. REFFORN is likewise duplicated as REF_FORNECEDOR below.
		fields.put("ITE_LOTE", itemVO.getProperty("CONTROLE"));
		fields.put("NUNOTA", itemVO.getProperty("NUNOTA"));
		
		DynamicVO produtoVO = itemVO.asDymamicVO("Produto");
		fields.put("MARCA", produtoVO.getProperty("MARCA"));
		fields.put("REFFORN", produtoVO.getProperty("REFFORN"));
		fields.put("DESCRPROD", produtoVO.getProperty("DESCRPROD"));
		fields.put("REF_FORNECEDOR", produtoVO.getProperty("REFFORN"));
		fields.put("COMPLDESC", produtoVO.getProperty("COMPLDESC"));
		fields.put("REFERENCIA", produtoVO.getProperty("REFERENCIA"));
		
		DynamicVO notaVO = itemVO.asDymamicVO("CabecalhoNota");
		fields.put("NUMNOTA", notaVO.getProperty("NUMNOTA"));
		fields.put("CODPARC", notaVO.getProperty("CODPARC"));
		fields.put("NOMEPARC", notaVO.getProperty("Parceiro.NOMEPARC"));
		fields.put("TRANS_NOMEPARC", notaVO.getProperty("Transportadora.NOMEPARC"));
		
		// Stock fields are optional, because findEstoque returns null when no matching stock row
		// exists.
		DynamicVO estoqueVO = findEstoque(itemVO);
		if (estoqueVO != null) {
			fields.put("CODBARRA", estoqueVO.getProperty("CODBARRA"));
			fields.put("DESCRLOCAL", estoqueVO.getProperty("LocalFinanceiro.DESCRLOCAL"));
			fields.put("EST_DTVALIDADE", estoqueVO.getProperty("DTVAL"));
			fields.put("EST_DTFABRICACAO", estoqueVO.getProperty("DTFABRICACAO"));
		}
		
		// The product's supplier code is used to load that partner and fill the FAB_ address keys.
		BigDecimal codFornecedor = itemVO.asBigDecimal("Produto.CODPARCFORN");
		if (codFornecedor != null) {
			DynamicVO fabricanteVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", codFornecedor);
			fields.put("FAB_ENDERECO", fabricanteVO.getProperty("Endereco.NOMEEND"));
			fields.put("FAB_NUMENDERECO", fabricanteVO.getProperty("NUMEND"));
			fields.put("FAB_CEP", fabricanteVO.getProperty("CEP"));
			fields.put("FAB_NOMECID", fabricanteVO.getProperty("Cidade.NOMECID"));
			fields.put("FAB_UF", fabricanteVO.getProperty("Cidade.UnidadeFederativa.UF"));
		}
		
		// The item's company fills both the DISTB_ address keys and the EMP_ identity keys.
		BigDecimal codEmp = itemVO.asBigDecimal("CODEMP");
		if ( codEmp != null) {
			DynamicVO empresaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", codEmp);
			fields.put("DISTB_ENDERECO", empresaVO.getProperty("Endereco.NOMEEND"));
			fields.put("DISTB_NUMENDERECO", empresaVO.getProperty("NUMEND"));
			fields.put("DISTB_BAIRRO", empresaVO.getProperty("Bairro.NOMEBAI"));
			fields.put("DISTB_CEP", empresaVO.getProperty("CEP"));
			fields.put("DISTB_CIDADE", empresaVO.getProperty("Cidade.NOMECID"));
			fields.put("DISTB_UF", empresaVO.getProperty("Cidade.UnidadeFederativa.UF"));
			fields.put("EMP_RAZAOSOCIAL", empresaVO.getProperty("RAZAOSOCIAL"));
			fields.put("EMP_TELEFONE", empresaVO.getProperty("TELEFONE"));
			fields.put("EMP_NOMEFANTASIA", empresaVO.getProperty("NOMEFANTASIA"));
		}
		
		// The note's negotiation company, when present, fills the EMPDEST_ keys.
		DynamicVO empresaNegociacaoVO = notaVO.asDymamicVO("EmpresaNegociacao");
		if (empresaNegociacaoVO != null) {
			fields.put("EMPDEST_ENDERECO", empresaNegociacaoVO.getProperty("Endereco.NOMEEND"));
			fields.put("EMPDEST_NUMENDERECO", empresaNegociacaoVO.getProperty("NUMEND"));
			fields.put("EMPDEST_BAIRRO", empresaNegociacaoVO.getProperty("Bairro.NOMEBAI"));
			fields.put("EMPDEST_CEP", empresaNegociacaoVO.getProperty("CEP"));
			fields.put("EMPDEST_CIDADE", empresaNegociacaoVO.getProperty("Cidade.NOMECID"));
			fields.put("EMPDEST_UF", empresaNegociacaoVO.getProperty("Cidade.UnidadeFederativa.UF"));
			fields.put("EMPDEST_RAZAOSOCIAL", empresaNegociacaoVO.getProperty("RAZAOSOCIAL"));
			fields.put("EMPDEST_TELEFONE", empresaNegociacaoVO.getProperty("TELEFONE"));
			fields.put("EMPDEST_NOMEFANTASIA", empresaNegociacaoVO.getProperty("NOMEFANTASIA"));
		}
	}

	/**
	 * Builds the Estoque key in the order [CODEMP, CODPROD, CODLOCALORIG, control, partner, type],
	 * the same layout as ItemEstoquePK.asArray. The partner is fixed at zero and the type at "P",
	 * and null numbers become zero. A null CONTROLE becomes a single space. Only
	 * ObjectNotFoundException is caught, turning a missing row into null; any other failure
	 * propagates.
	 */
	private DynamicVO findEstoque(DynamicVO itemVO) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		String controle = (itemVO.asString("CONTROLE") != null ? itemVO.asString("CONTROLE") : " ");
		
		Object[] estoquePK = {itemVO.asBigDecimalOrZero("CODEMP"), itemVO.asBigDecimalOrZero("CODPROD"), itemVO.asBigDecimalOrZero("CODLOCALORIG"), controle, BigDecimal.ZERO, "P"};
		DynamicVO estoqueVO = null;
		try {
			estoqueVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Estoque", estoquePK);
		} catch (ObjectNotFoundException e) {}
		return estoqueVO;
	}

	/**
	 * Imprime as etiquetas de produto de acordo com os parâmetros informados.
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	@SuppressWarnings("unchecked")
	public void imprimirEtiquetasProduto(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			// This JDBC session stays open for the whole call. It is handed to the builders, which
			// place it in each stock row as REPORT_CONNECTION. It is closed in finally before the
			// Jape session.
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			
			Element impressao = ctx.getRequestBody().getChild("impressao");
			
			String impressora = XMLUtils.getAttributeAsString(impressao, "impressora");
			if (StringUtils.getEmptyAsNull(impressora) == null) {
				// Printer resolution order: the request attribute, then the system parameter
				// "conf.impressora.padrao.imp.etiqueta.prod", then "PADRAO".
				impressora = (String) MGECoreParameter.getParameter("conf.impressora.padrao.imp.etiqueta.prod");
				if (StringUtils.getEmptyAsNull(impressora) == null) {
					impressora = "PADRAO";
				}
			}
			
			// Shared attributes are read once into EtiquetasProdutosParams and reused for every
			// product or stock row.
			EtiquetasProdutosParams params = buildParams(impressao);
			
			boolean imprimirProdutos = XMLUtils.getAttributeAsBoolean(impressao, "todosProdutos");
			boolean imprimeQtdEstoque = XMLUtils.getAttributeAsBoolean(impressao, "imprimeQtdEstoque");
			
			JRDataSource dsEtiquetasProdutos = null;
			Collection<Element> itensEstoques = impressao.getChildren("itemEstoque");
			if (imprimirProdutos || (itensEstoques.isEmpty() && !imprimeQtdEstoque)) { // Todo os produtos ou vindo apenas com os produtos selecionados
				List<BigDecimal> codigosProdutos = new ArrayList<>();
				Collection<Element> produtos = impressao.getChildren("produto");
				for (Element produto : produtos) {
					// Every "produto" child must carry CODPROD, or reading it throws and aborts
					// the whole job.
					codigosProdutos.add(XMLUtils.getRequiredAttributeAsBigDecimal(produto, "CODPROD"));
				}
				dsEtiquetasProdutos = buildEtiquetasPorProduto(codigosProdutos, params, jdbc);
			} else { // Itens do estoque selecionados (com tela)
				List<ItemEstoquePK> pksItensEstoques = new ArrayList<>();
				for (Element itemEstoque : itensEstoques) {
					ItemEstoquePK pk = new ItemEstoquePK();
					pk.codigoProduto = XMLUtils.getRequiredAttributeAsBigDecimal(itemEstoque, "CODPROD");
					pk.codigoEmpresa = XMLUtils.getRequiredAttributeAsBigDecimal(itemEstoque, "CODEMP");
					pk.codigoLocal = XMLUtils.getRequiredAttributeAsBigDecimal(itemEstoque, "CODLOCAL");
					pk.codigoParceiro = XMLUtils.getRequiredAttributeAsBigDecimal(itemEstoque, "CODPARC");
					pk.controle = XMLUtils.getAttributeAsString(itemEstoque, "CONTROLE");
					// An empty or missing CONTROLE is stored as a single space, the form used for
					// "no control" in the stock keys.
					pk.controle = StringUtils.isNotEmpty(pk.controle) ? pk.controle : " ";
					// TIPO is required and becomes the last element of the stock key.
					pk.tipo = XMLUtils.getRequiredAttributeAsString(itemEstoque, "TIPO");
					
					pksItensEstoques.add(pk);
				}
				
				dsEtiquetasProdutos = buildEtiquetasPorItemEstoque(pksItensEstoques, params, jdbc);
			}
			
			BigDecimal numeroRelatorio = XMLUtils.getRequiredAttributeAsBigDecimal(impressao, "numeroRelatorio");
			JasperPrint jpEtiquetas = buildJasperPrint(numeroRelatorio, dsEtiquetasProdutos);
			byte[] conteudoExportado = PrintConversionService.getInstance().convert(jpEtiquetas, byte[].class);
			
			PrintManager printManager = PrintManager.getInstance();
			int copies = 1;
			String jobDescription = jpEtiquetas.getName();
			AuthenticationInfo auth = (AuthenticationInfo) ctx.getAutentication();
			PrintInfo printInfo = new PrintInfo(conteudoExportado, DocTaste.JASPER, DocType.RELATORIO, impressora, jobDescription, copies, auth.getUserID(), auth.getName(), null, null);
			
			printManager.print(printInfo);
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	@SuppressWarnings("unchecked")
	private JRDataSource buildEtiquetasPorItemEstoque(List<ItemEstoquePK> pksItensEstoques, EtiquetasProdutosParams params, JdbcWrapper jdbc) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		Collection<DynamicVO> itensEstoques = new ArrayList<>();
		
		for (ItemEstoquePK pk : pksItensEstoques) {
			DynamicVO vo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Estoque", pk.asArray());
			itensEstoques.add(vo);
		}
		
		return buildDataSourceFromItensEstoque(itensEstoques, params, jdbc);
	}

	/**
	 * Queries Estoque for every listed product, optionally limited to one company, ordered by
	 * CODPROD. The args list is built in step with the where clause: index 0 is the product list
	 * for "inCollection[0]", and the company, when given, fills the "?". Each stock row found
	 * produces its own labels. The Produto fallback runs only when none of the products has a
	 * stock row.
	 */
	private JRDataSource buildEtiquetasPorProduto(List<BigDecimal> codigosProdutos, EtiquetasProdutosParams params, JdbcWrapper jdbc) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		
		List<Object> args = new ArrayList<>();
		
		StringBuilder where = new StringBuilder();
		where.append("this.CODPROD inCollection[0]");
		args.add(codigosProdutos);
		
		if (params.empresa != null) {
			where.append(" AND this.CODEMP = ?");
			args.add(params.empresa);
		}
		
		FinderWrapper finder = new FinderWrapper("Estoque", where.toString());
		finder.setFinderArguments(args.toArray());
		finder.setOrderBy("CODPROD");
		
		Collection<DynamicVO> itensEstoques = dwfFacade.findByDynamicFinderAsVO(finder);
		
		if (itensEstoques.isEmpty()) {
			FinderWrapper finderProd = new FinderWrapper("Produto", "this.CODPROD inCollection[0]");
			// The fallback passes the same argument array. Its query uses only the product list at
			// index 0, so the company filter does not apply to it.
			finderProd.setFinderArguments(args.toArray());
			Collection<DynamicVO> produtos = dwfFacade.findByDynamicFinderAsVO(finderProd);
			
			return buildDataSourceFromProduto(produtos, params);
		}
		
		return buildDataSourceFromItensEstoque(itensEstoques, params, jdbc);
	}

	/**
	 * Builds labels from product records when there is no stock. Asking for stock quantity here
	 * fails with COM_E00392 on the first product. Otherwise each product gets params.quantidade
	 * labels, truncated to an int, and a null or non-positive quantity skips it. Stock-only keys
	 * get fixed values: CODBARRAEST 0, CODLOCAL 0, NOMELOCAL "". Text fields turn null into "".
	 */
	private JRDataSource buildDataSourceFromProduto(Collection<DynamicVO> produtos, EtiquetasProdutosParams params) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		Collection<Map<String, Object>> dsMap = new ArrayList<Map<String, Object>>();
		for (DynamicVO produtoVO : produtos) {
			boolean imprimeQtdEstoque = params.imprimeQtdEstoque;
			if (imprimeQtdEstoque) {
				throw SKError.registry(TSLevel.ERROR, "COM_E00392", new IllegalArgumentException("Você selecionou 'Imprimir de acordo com a quantidade em estoque' porém não existe estoque para o produto " + produtoVO.asBigDecimal("CODPROD").toString()));
			}
			
			BigDecimal quantidade = params.quantidade;
			
			if (quantidade.doubleValue() <= 0) {
				continue;
			}
			
			Map<String, Object> fields = new HashMap<>();
			
			String volumePadrao = produtoVO.asString("CODVOL");
			String volumeSelecionado = StringUtils.getEmptyAsNull(params.unidade);
			// The unit requested in the request wins. When it is empty, the product's own CODVOL
			// is used.
			fields.put("CODVOL", (volumeSelecionado == null) ? volumePadrao : volumeSelecionado);
			
			BigDecimal preco = BigDecimal.ZERO;
			BigDecimal precoOrigem = BigDecimal.ZERO;
			// Price lookups use local zero and a single-space control, since there is no stock
			// row. Table 0 uses the zero-table sale value, and any other table uses obtemPreco3.
			if (params.tabelaPreco != null) {					
				BigDecimal codigoProduto = produtoVO.asBigDecimal("CODPROD");
				if (params.tabelaPreco.intValue() == 0) {
					preco = ComercialUtils.obtemPrecoTabelaZero(codigoProduto, BigDecimal.ZERO, TimeUtils.getNow(), " ").getValorVenda();
				} else {
					preco = ComercialUtils.obtemPreco3(params.tabelaPreco, codigoProduto, BigDecimal.ZERO, TimeUtils.getNow(), " ");
				}
				// The origin price comes from the table's CODTABORIG. When that is null or 0, it
				// equals the price just computed.
				DynamicVO tabelaPrecoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TabelaPreco", params.tabelaPreco);
				BigDecimal tabelaOrigem = tabelaPrecoVO.asBigDecimal("CODTABORIG");
				if (BigDecimalUtil.getValueOrZero(tabelaOrigem).intValue() == 0) {
					precoOrigem = preco;
				} else {
					precoOrigem = ComercialUtils.obtemPreco3(tabelaOrigem, codigoProduto, BigDecimal.ZERO, TimeUtils.getNow(), " ");
				}
			}
			fields.put("PRECO", preco);
			fields.put("PRECOTABORIGEM", precoOrigem);
			fields.put("CODBARRAEST", 0);
			fields.put("CODLOCAL", 0);
			fields.put("NOMELOCAL", "");
			fields.put("REFFORN", StringUtils.getNullAsEmpty(produtoVO.getProperty("REFFORN")));
			fields.put("REFERENCIA", StringUtils.getNullAsEmpty(produtoVO.getProperty("REFERENCIA")));
			fields.put("LOCALIZACAO", StringUtils.getNullAsEmpty(produtoVO.getProperty("LOCALIZACAO")));
			fields.put("CODPROD", produtoVO.getProperty("CODPROD"));
			fields.put("DESCRPROD", StringUtils.getNullAsEmpty(produtoVO.getProperty("DESCRPROD")));
			fields.put("COMPLDESC", StringUtils.getNullAsEmpty(produtoVO.getProperty("COMPLDESC")));
			fields.put("MARCA", StringUtils.getNullAsEmpty(produtoVO.getProperty("MARCA")));
						
			if (StringUtils.isNotEmpty(params.controle)) {
				fields.put("CONTROLE", params.controle);
			} else {
				fields.put("CONTROLE", " ");
			}
			fields.put("COMPLEMENTO", params.complemento);
			fields.put("QTDETIQUETAS", quantidade);
			
			for (int i = 0; i < quantidade.intValue(); i++) {
				Map<String, Object> fieldsClone = new HashMap<String, Object>();
				fieldsClone.putAll(fields);
				
				fieldsClone.put("SEQUENCIAL", (i + 1));
				
				dsMap.add(fieldsClone);
			}
		}
		
		return new JRMapCollectionDataSource((Collection) dsMap);
	}

	/**
	 * Builds labels from stock rows. The label count is the row's ESTOQUE when printing by stock
	 * quantity, and params.quantidade otherwise. Rows with a null or non-positive count are
	 * skipped. For example, ESTOQUE 2.7 prints 2 labels, and ESTOQUE 0 prints none. Each label is
	 * a copy of the row's map with SEQUENCIAL 1..n.
	 */
	private JRDataSource buildDataSourceFromItensEstoque(Collection<DynamicVO> itensEstoques, EtiquetasProdutosParams params, JdbcWrapper jdbc) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		
		Collection<Map<String, Object>> dsMap = new ArrayList<>();
		for (DynamicVO estoqueVO : itensEstoques) {
			boolean imprimeQtdEstoque = params.imprimeQtdEstoque;
			
			BigDecimal quantidade = imprimeQtdEstoque ? estoqueVO.asBigDecimal("ESTOQUE") : params.quantidade;
			if (quantidade.doubleValue() <= 0) {
				continue;
			}
			
			Map<String, Object> fields = new HashMap<>();
			BigDecimal codigoProduto = estoqueVO.asBigDecimal("CODPROD");
			
			String volumePadrao = estoqueVO.asString("Produto.CODVOL");
			String volumeSelecionado = StringUtils.getEmptyAsNull(params.unidade);
			DynamicVO volumeAlternativoVO = null;
			// The alternative unit is looked up only when the requested unit differs from the
			// product's default. Requesting the default unit changes neither count nor price.
			if (StringUtils.isNotEmpty(params.unidade) && !params.unidade.equals(volumePadrao)) {				
				volumePadrao = params.unidade;
				volumeAlternativoVO = UnidadeProdutoUtils.getVolumeAlternativo(codigoProduto, volumePadrao, estoqueVO.asString("CONTROLE"));
				if (volumeAlternativoVO != null) {
					fields.put("CODBARRAVOA", volumeAlternativoVO.asString("CODBARRA"));
					
					if (imprimeQtdEstoque) {
						// Only the stock-based count is converted into the alternative unit. A
						// fixed params.quantidade stays the plain number of labels.
						quantidade = UnidadeProdutoUtils.getQuantidadeVolumeAlternativo(quantidade, volumeAlternativoVO);
					}
				}
			}
			// Either choice gives the requested unit whenever one was given. The product default
			// is used only when the request has none.
			fields.put("CODVOL", (volumeSelecionado == null) ? volumePadrao : volumeSelecionado);
			
			BigDecimal preco = BigDecimal.ZERO;
			BigDecimal precoOrigem = BigDecimal.ZERO;
			if (params.tabelaPreco != null) {
				// The local and control used for pricing depend on the usaLocalCusto() and
				// usaControleCusto() settings. When a setting is off, zero or a single space is
				// used instead.
				BigDecimal local = ComercialUtils.usaLocalCusto() ? estoqueVO.asBigDecimal("CODLOCAL") : BigDecimal.ZERO;
				String controle = ComercialUtils.usaControleCusto() ? estoqueVO.asString("CONTROLE") : " ";
				
				if (params.tabelaPreco.intValue() == 0) {
					preco = ComercialUtils.obtemPrecoTabelaZero(codigoProduto, local, TimeUtils.getNow(), controle).getValorVenda();
				} else {
					preco = ComercialUtils.obtemPreco3(params.tabelaPreco, codigoProduto, local, TimeUtils.getNow(), controle);
				}
					
				DynamicVO tabelaPrecoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TabelaPreco", params.tabelaPreco);
				BigDecimal tabelaOrigem = tabelaPrecoVO.asBigDecimal("CODTABORIG");
				if (BigDecimalUtil.getValueOrZero(tabelaOrigem).intValue() == 0) {
					precoOrigem = preco;
				} else {
					precoOrigem = ComercialUtils.obtemPreco3(tabelaOrigem, codigoProduto, local, TimeUtils.getNow(), controle);
				}
				
				// The conversion runs after both lookups, so the price and the origin price end up
				// in the same alternative unit.
				if (volumeAlternativoVO != null) {
					preco = UnidadeProdutoUtils.getValorVolumeAlternativo(preco, volumeAlternativoVO);
					precoOrigem = UnidadeProdutoUtils.getValorVolumeAlternativo(precoOrigem, volumeAlternativoVO);
				}
			}
			fields.put("PRECO", preco);
			fields.put("PRECOTABORIGEM", precoOrigem);
			fields.put("CODBARRAEST", estoqueVO.getProperty("CODBARRA"));
			fields.put("CODLOCAL", estoqueVO.getProperty("CODLOCAL"));
			fields.put("NOMELOCAL", estoqueVO.getProperty("LocalFinanceiro.DESCRLOCAL"));
			fields.put("REFFORN", estoqueVO.getProperty("Produto.REFFORN"));
			fields.put("REFERENCIA", estoqueVO.getProperty("Produto.REFERENCIA"));
			fields.put("LOCALIZACAO", estoqueVO.getProperty("Produto.LOCALIZACAO"));
			fields.put("CODPROD", estoqueVO.getProperty("Produto.CODPROD"));
			fields.put("DESCRPROD", estoqueVO.getProperty("Produto.DESCRPROD"));
			fields.put("COMPLDESC", estoqueVO.getProperty("Produto.COMPLDESC"));
			fields.put("MARCA", estoqueVO.getProperty("Produto.MARCA"));
			
			fields.put("EST_DTVALIDADE", estoqueVO.getProperty("DTVAL"));
			fields.put("EST_DTFABRICACAO", estoqueVO.getProperty("DTFABRICACAO"));
			// Every row carries the open JdbcWrapper itself under REPORT_CONNECTION. It stays
			// usable only while the caller's JDBC session remains open.
			fields.put("REPORT_CONNECTION", jdbc);
			
			// A control given in the request overrides the stock row's own CONTROLE on every
			// label.
			if (StringUtils.isNotEmpty(params.controle)) {
				fields.put("CONTROLE", params.controle);
			} else {
				fields.put("CONTROLE", estoqueVO.getProperty("CONTROLE"));
			}
			fields.put("COMPLEMENTO", params.complemento);
			fields.put("QTDETIQUETAS", quantidade);
			
			for (int i = 0; i < quantidade.intValue(); i++) {
				Map<String, Object> fieldsClone = new HashMap<>();
				fieldsClone.putAll(fields);
				
				fieldsClone.put("SEQUENCIAL", (i + 1));
				
				dsMap.add(fieldsClone);
			}
		}
		
		return new JRMapCollectionDataSource((Collection) dsMap);
	}

	/**
	 * Every attribute is optional. Missing numeric and text attributes stay as whatever XMLUtils
	 * returns for an absent attribute, and later code treats a null tabelaPreco as "no price".
	 */
	private EtiquetasProdutosParams buildParams(Element impressao) {
		EtiquetasProdutosParams params = new EtiquetasProdutosParams();
		params.tabelaPreco = XMLUtils.getAttributeAsBigDecimal(impressao, "tabelaPreco");
		params.complemento = XMLUtils.getAttributeAsString(impressao, "complemento");
		params.controle = XMLUtils.getAttributeAsString(impressao, "controle");
		params.empresa = XMLUtils.getAttributeAsBigDecimal(impressao, "empresa");
		params.unidade = XMLUtils.getAttributeAsString(impressao, "unidade");
		params.quantidade = XMLUtils.getAttributeAsBigDecimal(impressao, "quantidade");
		params.imprimeQtdEstoque = XMLUtils.getAttributeAsBoolean(impressao, "imprimeQtdEstoque");
		return params;
	}
	
	/**
	 * Maps each layout type to a jrxml template bundled next to this class. baixarLayout uses the
	 * path both as the resource name and as the file name sent to the client.
	 */
	enum TipoLayout {
		PRODUTO("resources/etiquetas_prod.jrxml"),
		PRODUTO_CENTRAL("resources/etiquetas_prod_central.jrxml"),
		PARCEIRO("resources/etiquetas_parc.jrxml"),
		PARCEIRO_CENTRAL("resources/etiquetas_parc_central.jrxml"),
		VOLUMES_CONFERENCIA("resources/etiquetas_volConf.jrxml"),
		PESO_CONFERENCIA("resources/etiquetas_pesoConf.jrxml");

		final String nomeArquivo;
		
		private TipoLayout(String nomeArquivo) {
			this.nomeArquivo = nomeArquivo;
		}
	}

	/**
	 * Per-request label options read from the "impressao" attributes and shared by all rows of one
	 * job.
	 */
	private class EtiquetasProdutosParams {
		private BigDecimal tabelaPreco;
		private String complemento;
		private String controle;
		private BigDecimal empresa;
		private String unidade;
		private BigDecimal quantidade;
		private boolean imprimeQtdEstoque;
	}
	
	/**
	 * Composite key of a stock row selected on screen.
	 */
	private class ItemEstoquePK {
		private BigDecimal codigoProduto;
		private BigDecimal codigoEmpresa;
		private BigDecimal codigoLocal;
		private BigDecimal codigoParceiro;
		private String controle;
		private String tipo;
	
		/**
		 * The element order must match the Estoque primary key used by findEntityByPrimaryKeyAsVO.
		 * It is the same order that findEstoque builds by hand.
		 */
		public Object[] asArray() {
			return new Object[] {codigoEmpresa, codigoProduto, codigoLocal, controle, codigoParceiro, tipo};
		}
	}
	
	/**
	 * Key of an invoice item, made of note number and item sequence. asArray gives the ItemNota
	 * primary key, and compareTo sets the TreeMap order in buildVolumesPorItem.
	 */
	private static class ItemNotaPK implements Comparable<ItemNotaPK> {
		private BigDecimal numeroNota;
		private BigDecimal sequencia;
		
		public Object[] asArray() {
			return new Object[] {numeroNota, sequencia};
		}

		@Override
		public int hashCode() {
			// Combines both fields with the usual 31 multiplier, treating null as 0, so equal keys
			// hash alike as equals requires.
			final int prime = 31;
			int result = 1;
			result = prime * result + ((numeroNota == null) ? 0 : numeroNota.hashCode());
			result = prime * result + ((sequencia == null) ? 0 : sequencia.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			ItemNotaPK other = (ItemNotaPK) obj;
			if (numeroNota == null) {
				if (other.numeroNota != null) {
					return false;
				}
			} else if (!numeroNota.equals(other.numeroNota)) {
				return false;
			}
			if (sequencia == null) {
				if (other.sequencia != null) {
					return false;
				}
			} else if (!sequencia.equals(other.sequencia)) {
				return false;
			}
			return true;
		}

		@Override
		public int compareTo(ItemNotaPK o) {
			// Nulls count as zero and values are compared through longValue. When the note numbers
			// match, the order comes from the sequence difference. For example, (10, 3) against
			// (10, 1) returns 2, so (10, 1) sorts first. Otherwise the note difference decides.
			if (BigDecimalUtil.getValueOrZero(numeroNota).longValue() == BigDecimalUtil.getValueOrZero(o.numeroNota).longValue()) {
				return (int) (BigDecimalUtil.getValueOrZero(sequencia).longValue() - BigDecimalUtil.getValueOrZero(o.sequencia).longValue());
			}
			return (int) (BigDecimalUtil.getValueOrZero(numeroNota).longValue() - BigDecimalUtil.getValueOrZero(o.numeroNota).longValue());
		}
	}

	/**
	 * The EJB lifecycle callbacks are empty because the bean keeps no resources between calls.
	 */
	@Override
	public void ejbActivate() throws EJBException, RemoteException {}
	@Override
	public void ejbPassivate() throws EJBException, RemoteException {}
	@Override
	public void ejbRemove() throws EJBException, RemoteException {}
	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {}

}
