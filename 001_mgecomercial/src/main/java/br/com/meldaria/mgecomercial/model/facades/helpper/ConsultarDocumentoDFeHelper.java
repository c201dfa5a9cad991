/*
 * Looks up a single NFe or CTe document by its access key through the DF-e distribution service
 * and reports the outcome as a "retorno" XML element carrying a message and an S/N success flag.
 * consultarDFe copies the request attributes into instance fields, stops early if the key is
 * already in the XML import table, then either queries the NSU already recorded for that key or
 * scans a range of NSUs until a returned batch holds the key. The range comes from the request or,
 * failing that, from the MDe log entries of the same date. Each NSU query goes through
 * consultarPorNSU, then processarRetorno, which unpacks, processes and records every returned
 * document. The NSU cache and service parameters are loaded once per instance and reused by later
 * calls.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.dfe.EventoDFe;
import br.com.meldaria.modelcore.comercial.dfe.EventoDFeCTe;
import br.com.meldaria.modelcore.comercial.dfe.EventoDFeNFe;
import br.com.meldaria.modelcore.comercial.nfe.Empresa;
import br.com.meldaria.modelcore.comercial.nfe.MDeUtils;
import br.com.meldaria.modelcore.comercial.nfe.PreferenciasConsultaDFe;
import br.com.meldaria.modelcore.comercial.nfe.ServicosMDeHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.jdom.Document;
import org.jdom.Element;

public class ConsultarDocumentoDFeHelper {

	/**
	 * Compared with the request's tipoDoc: "C" selects the CTe service and any other value selects
	 * NFe.
	 */
	public static final String NFe 			 = "N";
	public static final String CTe 			 = "C";

	/**
	 * Values matched against TGFMDELOG.TPDOC; buscarRangeNSU sends 0 for "N" and 1 for any other
	 * tipoDoc.
	 */
	public static final int TPDOC_NFe = 0;
	public static final int TPDOC_CTe = 1;

	private EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
	private boolean debugXmlSannfe;
	private boolean paramEnabledVersionDFeV3;
	/**
	 * Read in the constructor; they widen the range derived from the log downward and upward
	 * respectively.
	 */
	private int qtdNumSubtraiNSU;
	private int qtdNumAdicionaNSU;

	private ServicosMDeHelper servicosMDeHelper;

	/**
	 * Filled from the request on each consultarDFe call; buscarRangeNSU may overwrite rangeNSUIni
	 * and rangeNSUFim.
	 */
	private BigDecimal codEmpresa;
	private String chaveDoc;
	private Timestamp dataDoc;
	private String tipoDoc;
	private BigDecimal rangeNSUIni;
	private BigDecimal rangeNSUFim;

	/**
	 * Every NSU in TGFMDECD and TGFMDELOG, loaded on the first hasConsultaDocumento call; NSUs
	 * recorded later by this instance are not added to it.
	 */
	private List<BigDecimal> listaNSUConsultados;
	/**
	 * Built once from the first company seen, so later calls on the same instance reuse those
	 * values.
	 */
	private HashMap<String, String> params;

	public ConsultarDocumentoDFeHelper() {
		inicializaParams();
	}

	/**
	 * Any failure reading the parameters becomes a registered IllegalArgumentException, so
	 * construction fails outright.
	 */
	private void inicializaParams() {
		try {
			this.qtdNumAdicionaNSU = MGECoreParameter.getParameterAsInt("mgecom.quantidade.nsu.adiciona.consulta");
			this.qtdNumSubtraiNSU = MGECoreParameter.getParameterAsInt("mgecom.quantidade.nsu.subtrai.consulta");
			this.debugXmlSannfe = MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log");
			this.paramEnabledVersionDFeV3 = MGECoreParameter.getParameterAsBoolean("mge.enabled.version.url.evento.recepcao.dfe.3.0.0");
		} catch (Exception e) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00819", new IllegalArgumentException("Ocorreu um erro ao tentar buscar os parâmetros da tela!\n" + e.getMessage(), e));
		}
	}

	public Element consultarDFe(Element paramElems) {
		try {
			this.codEmpresa = XMLUtils.getAttributeAsBigDecimal(paramElems, "empresa");
			this.chaveDoc = XMLUtils.getAttributeAsString(paramElems, "chaveDoc");
			this.dataDoc = XMLUtils.getAttributeAsTimestamp(paramElems, "dataDoc");
			this.tipoDoc = XMLUtils.getAttributeAsString(paramElems, "tipoDoc");
			this.rangeNSUIni = XMLUtils.getAttributeAsBigDecimal(paramElems, "rangeNSUIni");
			this.rangeNSUFim = XMLUtils.getAttributeAsBigDecimal(paramElems, "rangeNSUFim");

			DynamicVO empresaVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("Empresa", this.codEmpresa);
			Empresa empresa = new Empresa(empresaVO);
			PreferenciasConsultaDFe preferenciasConsultaDFe = new PreferenciasConsultaDFe(empresa, this.getTipoDoc(), 2);
			servicosMDeHelper = new ServicosMDeHelper(getCodEmpresa());
			servicosMDeHelper.setEmpresa(preferenciasConsultaDFe.getEmpresa());

			// A key already present in the import table ends the call with success and no service
			// query.
			FinderWrapper finderTGFIXN = new FinderWrapper("ImportacaoXMLNotas", "this.CHAVEACESSO = ?", new Object[]{this.getChaveDoc()});
			Collection<DynamicVO> collectionImpXML = dwf.findByDynamicFinderAsVO( finderTGFIXN );
			if ( collectionImpXML.isEmpty() ){
				BigDecimal nsuAtual = getNSUFromTables(this.getChaveDoc());
				if(BigDecimalUtil.isNullOrZero(nsuAtual)) {
					// The range is derived only when either request bound is null or zero; in that
					// case both bounds are replaced. With bounds 100 and 105 the loop tries 100
					// through 105 inclusive.
					if((!BigDecimalUtil.isNullOrZero(this.getRangeNSUIni()) && !BigDecimalUtil.isNullOrZero(this.getRangeNSUFim())) || this.buscarRangeNSU()) {
						nsuAtual = this.getRangeNSUIni();
						while (nsuAtual.compareTo(this.getRangeNSUFim()) <= 0){
							// NSUs already recorded locally are skipped without calling the
							// service.
							if(this.hasConsultaDocumento(nsuAtual)){
								nsuAtual = nsuAtual.add(BigDecimal.ONE);
								continue;
							}
							// The first NSU whose returned batch contains the key ends the scan
							// with success.
							if(this.consultarPorNSU(preferenciasConsultaDFe, nsuAtual)){
								return buildRetornoNSU(nsuAtual.toString());
							}else{
								nsuAtual = nsuAtual.add(BigDecimal.ONE);
							}
						}
						return buildRetornoDFeNaoEncontrado();
					}else{
						return buildRetornoNenhumDFe();
					}
				}else{
					// A known NSU needs just one service query; no range scan follows a miss.
					boolean processou = this.consultarPorNSU(preferenciasConsultaDFe, nsuAtual);
					if(processou){
						return buildRetornoNSU(String.valueOf(nsuAtual));
					}else{
						return buildRetornoDFeNaoEncontrado();
					}
				}
			}else{
				return buildRetorno("Já existe um documento com esta chave no Portal de Importação de XML!", true);
			}
		}catch(Exception e){
			return buildRetorno("Ocorreu um erro ao tentar buscar os documentos\n" + e.getMessage(), false);
		}
	}

	/**
	 * Stores the NSU in the preferences before the request document is built from them, then calls
	 * the CTe or NFe service according to tipoDoc. Namespaces are stripped so the plain names used
	 * in processarRetorno's XPath match.
	 */
	private boolean consultarPorNSU(PreferenciasConsultaDFe preferenciasConsultaDFe, BigDecimal NSU) throws Exception {
		NFeServiceReturn serviceReturn = null;
		preferenciasConsultaDFe.setNsuFaltante(NSU);
		if(CTe.equals(this.getTipoDoc())){
			serviceReturn = SanNFe.validatorVersion().cteDistribuicaoDFe(ServicosMDeHelper.getDocumentToService(preferenciasConsultaDFe), this.getParams(preferenciasConsultaDFe.getEmpresa()));
		}else{
			serviceReturn = SanNFe.validatorVersion().nfeDistribuicaoDFe(ServicosMDeHelper.getDocumentToService(preferenciasConsultaDFe), this.getParams(preferenciasConsultaDFe.getEmpresa()));
		}
		Element xmlRetorno = serviceReturn.getElement();
		XMLUtils.setNamespaceRecursively(xmlRetorno, null);

		return processarRetorno(preferenciasConsultaDFe, xmlRetorno);
	}

	private boolean processarRetorno(PreferenciasConsultaDFe preferenciasConsultaDFe, Element xmlRetorno) throws Exception{
		// Only cStat 138 leads to document processing; any other status returns false at once.
		Element retDistDFeInt = XMLUtils.SimpleXPath.selectSingleNode(xmlRetorno, "//retDistDFeInt");
		BigDecimal codStatusResposta = XMLUtils.getContentChildAsBigDecimal(retDistDFeInt, "cStat");
		// A missing maxNSU counts as zero, so the max-reached flag is then true only for an NSU
		// equal to zero.
		BigDecimal maximoNSU = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(retDistDFeInt, "maxNSU"));
		EventoDFe o;

		// The event type follows the preferences' tipoConsulta, not this.tipoDoc.
		if("N".equals(preferenciasConsultaDFe.getTipoConsulta())) {
			o = new EventoDFeNFe();
		}else {
			o = new EventoDFeCTe();
		}
		o.setTipoAmbiente(XMLUtils.getContentChildAsString(retDistDFeInt, "tpAmb"));
		o.setCodEmp(preferenciasConsultaDFe.getEmpresa().getCodigo());

		switch(codStatusResposta.intValue()) {
			default:
				return false;
			case 138:
				Element loteDistDFeIntEl = XMLUtils.SimpleXPath.selectSingleNode(retDistDFeInt, "//loteDistDFeInt");
				if (loteDistDFeIntEl != null) {
					for (Element docZip : XMLUtils.SimpleXPath.selectNodes(loteDistDFeIntEl, "docZip")) {
						// One EventoDFe object is reused for every docZip, so its reusable fields
						// are cleared first.
						o.limparCamposReutilizaveis();
						o.setNsu(StringUtils.getEmptyAsNull(docZip.getAttributeValue("NSU")));
						o.setSchema(StringUtils.getEmptyAsNull(docZip.getAttributeValue("schema")));
						String conteudoDocZip = StringUtils.getEmptyAsNull(docZip.getText());

						// A docZip lacking an NSU, a schema or content is skipped silently.
						if ((o.getNsu() != null) && (o.getSchema() != null) && (conteudoDocZip != null)) {
							// The content is Base64 text wrapping a gzip-compressed XML document.
							byte[] compressedData = Base64Impl.decode(conteudoDocZip);
							GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(compressedData));
							Document doc = XMLUtils.buildDocumentFromStream(gis);

							Element docZipEl = doc.getRootElement();
							XMLUtils.setNamespaceRecursively(docZipEl, null);

							o.setXmlEvento(docZipEl);
							// For example, NSU "120" with maxNSU 120 marks the maximum as reached.
							o.setMaxNSUAtingido(BigDecimalUtil.valueOf(o.getNsu()).compareTo(maximoNSU) == 0);

							if("N".equals(preferenciasConsultaDFe.getTipoConsulta())) {
								servicosMDeHelper.tratarRetorno(o, false);
							}else {
								servicosMDeHelper.tratarRetornoDFeCTe(o, false);
							}

							// Each processed document is recorded, including those whose key
							// differs; documents after a match in the same batch are neither
							// processed nor recorded.
							MDeUtils.gravarConsulta(this.dwf, o.getNsu(), o.getChaveAcesso());
							if(o.getChaveAcesso().equals(this.getChaveDoc())){
								return true;
							}
						}
					}
				}
				return false;
		}
	}

	/**
	 * Reads the lowest and highest NSU logged for the request date, document type and company,
	 * then widens them by the two parameters, clamping the start at zero. With MIN 50, MAX 80,
	 * subtract 10 and add 5 the range becomes 40..85; with MIN 3 the start becomes 0. If no log
	 * rows match, the aggregate still returns one row of nulls, which become zero, giving 0 to
	 * qtdNumAdicionaNSU.
	 */
	private boolean buscarRangeNSU() throws Exception {
		NativeSql queBuscaRange = null;
		ResultSet rsRange = null;
		try {
			queBuscaRange = new NativeSql(this.dwf.getJdbcWrapper());
			queBuscaRange.appendSql(" SELECT MIN(L.NSU) AS MINIMO, MAX(L.NSU) AS MAXIMO ");
			queBuscaRange.appendSql(" FROM TGFMDELOG L ");
			queBuscaRange.appendSql(" WHERE onlyDate(L.DHEVENTO) = :DHEVENTO ");
			queBuscaRange.appendSql("\t  AND L.TPDOC = :TPDOC");
			queBuscaRange.appendSql("\t  AND L.CODEMP = :CODEMP");

			queBuscaRange.setNamedParameter("DHEVENTO", this.getDataDoc());
			queBuscaRange.setNamedParameter("TPDOC", NFe.equals(this.getTipoDoc()) ? TPDOC_NFe : TPDOC_CTe);
			queBuscaRange.setNamedParameter("CODEMP", this.getCodEmpresa());
			
			rsRange = queBuscaRange.executeQuery();
			
			if(!rsRange.next()){
				return false;
			}
			
			this.rangeNSUIni = BigDecimalUtil.max(BigDecimalUtil.getValueOrZero(rsRange.getBigDecimal("MINIMO")).subtract(BigDecimalUtil.valueOf(qtdNumSubtraiNSU)),BigDecimal.ZERO);
			this.rangeNSUFim = BigDecimalUtil.getValueOrZero(rsRange.getBigDecimal("MAXIMO")).add(BigDecimalUtil.valueOf(qtdNumAdicionaNSU));
			
			return true;
		}finally {
			JdbcUtils.closeResultSet(rsRange);
			NativeSql.releaseResources(queBuscaRange);
		}
	}

	/**
	 * Checks membership with BigDecimal.equals, so the value must match the stored value's scale
	 * as well as its magnitude.
	 */
	private boolean hasConsultaDocumento(BigDecimal NSU) throws Exception {
		if(this.listaNSUConsultados == null){
			this.listaNSUConsultados = new ArrayList<BigDecimal>();
			NativeSql queBuscaCD = null;
			ResultSet rsCD = null;
			try{
				queBuscaCD = new NativeSql(this.dwf.getJdbcWrapper());
				queBuscaCD.appendSql(" SELECT DISTINCT NSU FROM TGFMDECD ");
				queBuscaCD.appendSql(" UNION ");
				queBuscaCD.appendSql(" SELECT DISTINCT NSU FROM TGFMDELOG WHERE NSU IS NOT NULL ");
				rsCD = queBuscaCD.executeQuery();

				while(rsCD.next()){
					listaNSUConsultados.add(BigDecimalUtil.valueOf(rsCD.getString("NSU")));
				}
			}finally{
				JdbcUtils.closeResultSet(rsCD);
				NativeSql.releaseResources(queBuscaCD);
			}
		}
		return listaNSUConsultados.contains(NSU);
	}

	/**
	 * Returns the NSU from the last row read, or null when neither table holds the key; with
	 * several NSUs and no ORDER BY, which one wins is not fixed.
	 */
	private BigDecimal getNSUFromTables(String chaveDoc) throws Exception {
    	BigDecimal NSU = null;
		NativeSql queBuscaNSU = null;
		ResultSet rsNSU = null;
		try{
			queBuscaNSU = new NativeSql(this.dwf.getJdbcWrapper());
			queBuscaNSU.appendSql(" SELECT DISTINCT NSU FROM TGFMDECD ");
			queBuscaNSU.appendSql(" WHERE CHAVEACESSO = :CHAVEACESSO ");
			queBuscaNSU.appendSql(" UNION ");
			queBuscaNSU.appendSql(" SELECT DISTINCT NSU FROM TGFMDELOG WHERE NSU IS NOT NULL ");
			queBuscaNSU.appendSql(" AND CHAVEACESSO = :CHAVEACESSO ");
			queBuscaNSU.setNamedParameter("CHAVEACESSO", chaveDoc);

			rsNSU = queBuscaNSU.executeQuery();

			while(rsNSU.next()){
				NSU = BigDecimalUtil.valueOf(rsNSU.getString("NSU"));
			}
		}finally{
			JdbcUtils.closeResultSet(rsNSU);
			NativeSql.releaseResources(queBuscaNSU);
		}
		return NSU;
	}

    /**
     * The version for NFe is resolved by ServicosMDeHelper using the 3.0.0 flag; CTe always sends
     * "1.00".
     */
    private Map<String, String> getParams(Empresa empresa) throws Exception {
    	if(this.params == null) {
	        this.params = new HashMap<>();
	        this.params.put("xmlAssinado", "true");
	        this.params.put("uf", empresa.getUf());
	        this.params.put("cnpj", empresa.getCgc());
	        this.params.put("tipoAmbiente", empresa.getAmbiente());
	        this.params.put("opcaoEnvio", "998");
	        this.params.put("versao", NFe.equals(this.tipoDoc) ? ServicosMDeHelper.resolveVersionDFe(200 ,paramEnabledVersionDFeV3) : "1.00");
	        this.params.put("debug.xml.log", String.valueOf(this.debugXmlSannfe));
    	}
        return this.params;
    }

    private Element buildRetornoNenhumDFe(){
    	StringBuilder builder = new StringBuilder("Não foi encontrado nenhum DF-e com NSU válido!\n");
    	builder.append("Não é possível encontrar o NSU automáticamente se não houver DF-e.");
    	return buildRetorno(builder.toString(), false);
    }

    /**
     * Reports the scanned bounds, which may be the values derived by buscarRangeNSU rather than
     * the request's.
     */
    private Element buildRetornoDFeNaoEncontrado() {
    	StringBuilder builder = new StringBuilder(String.format("Buscamos os documento de NSU %s até %s!\n", this.getRangeNSUIni().toString(), this.getRangeNSUFim().toString()));
    	builder.append("Nenhum dos retornados continha a Chave igual a informada.");
		return buildRetorno(builder.toString(), false);
	}

	private Element buildRetornoNSU(String NSU){
    	StringBuilder builder = new StringBuilder("Documento encontrado com o NSU de número: "+NSU+"!\n");
    	builder.append("O mesmo foi importado e está disponível no Portal de Importação.");
    	return buildRetorno(builder.toString(), true);
    }
	
    /**
     * Shared by every outcome; success is written as "S" or "N".
     */
    private Element buildRetorno(String message, boolean success){
		Element element = new Element("retorno");
		element.setAttribute("msg", message);
		element.setAttribute("success", success?"S":"N");
		return element;
	}

	public BigDecimal getCodEmpresa() {
		return codEmpresa;
	}

	public String getChaveDoc() {
		return chaveDoc;
	}

	public Timestamp getDataDoc() {
		return dataDoc;
	}

	public String getTipoDoc() {
		return tipoDoc;
	}

	public BigDecimal getRangeNSUIni() {
		return rangeNSUIni;
	}

	public BigDecimal getRangeNSUFim() {
		return rangeNSUFim;
	}
}
