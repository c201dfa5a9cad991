package br.com.meldaria.mgecomercial.model.facades.helpper.centralvendarapida;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

public class CentralVendaRapidaHelper {

	private EntityFacade dwfFacade;
	
	/**
	 * Returns the other lines of the same quick-sale order (same NUCVR, different SEQIVR) that
	 * share product, origin location, control and unit. The line passed in is itself excluded.
	 */
	public static Collection<DynamicVO> getItensSemelhantes(DynamicVO itemVO)
	throws Exception
	{
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal nuCvr = itemVO.asBigDecimalOrZero("NUCVR");
		BigDecimal seqIvr = itemVO.asBigDecimalOrZero("SEQIVR");
		BigDecimal codProd = itemVO.asBigDecimalOrZero("CODPROD");
		BigDecimal codLocal = itemVO.asBigDecimalOrZero("CODLOCALORIG");
		String controle = StringUtils.getEmptyAsNull(itemVO.asString("CONTROLE"));
		// Null becomes empty here, so an item without CODVOL only matches rows whose CODVOL equals
		// the empty string, not rows where it is null.
		String codVol = StringUtils.getNullAsEmpty(itemVO.asString("CODVOL"));
		// A missing lot control becomes a single space so it lines up with nullValue(CONTROLE, '
		// ') in the filter below.
		if (controle == null)
			controle = " ";
		StringBuffer where = new StringBuffer();
		where.append("NUCVR = ? AND ").
			append("SEQIVR <> ? AND ").
			append("CODPROD = ? AND ").
			append("CODLOCALORIG = ? AND ").
			append("nullValue(CONTROLE, ' ') = ? AND ").
			append("CODVOL = ?");
		Collection params = new ArrayList();
		params.add(nuCvr);
		params.add(seqIvr);
		params.add(codProd);
		params.add(codLocal);
		params.add(controle);
		params.add(codVol);
		Collection<DynamicVO> vos = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemPedidoVR", where.toString(), params.toArray()));
		return vos;
	}
	
	/**
	 * Builds the read-only flags for a product entry. With no NUNOTA there is no header or
	 * operation type, so the rules fall back to movement type "P" and an empty CALCICMS.
	 */
	public static ComercialUtils.PrecoUnitarioInfo inicializaProduto(CentralItemNota.ParamsInicializacaoProduto params) throws Exception {
		ComercialUtils.PrecoUnitarioInfo pui = new ComercialUtils.PrecoUnitarioInfo(params.codProd);
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		
		DynamicVO prodVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { params.codProd });
		
		DynamicVO cabVO = null;
		DynamicVO topVO = null;
		if (!BigDecimalUtil.isEmpty(params.nuNota)) {
			cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoVendaRapida", new Object[] { params.nuNota });
			topVO = getTipoOperVO(cabVO);
		}
		
		inicializaCamposSomenteLeitura(prodVO, cabVO, topVO, pui);
		return pui;
	}

	/**
	 * Decides which item fields the user may edit. Product launch type, system parameters, the
	 * operation's ICMS calculation mode, the movement type and B2B login each switch fields off;
	 * later steps can only turn flags back to read-only, except QtdConferida and Faturar, which
	 * are set both ways.
	 */
	private static void inicializaCamposSomenteLeitura(DynamicVO prodVO, DynamicVO cabVO, DynamicVO topVO, ComercialUtils.PrecoUnitarioInfo pui)
	throws Exception
	{
		if (prodVO == null)
			throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00787", new Exception("O produto deve ser informado."));
		// Transient properties must be accepted before anything sets extra properties on these
		// VOs; null VOs are skipped.
		setAceptTransientProperties(prodVO);
		setAceptTransientProperties(cabVO);
		setAceptTransientProperties(topVO);
		boolean paramPodeAlterarVlrLiq = MGECoreParameter.getParameterAsBoolean("com.edita.vlrliq.itens");
		boolean paramAceitaDescontoEmProduto = MGECoreParameter.getParameterAsBoolean("com.aceita.desconto.produto");
		boolean paramUtilizaLocal = MGECoreParameter.getParameterAsBoolean("com.utiliza.local");
		boolean paramUtilizaControle = MGECoreParameter.getParameterAsBoolean("com.utiliza.controle");
		boolean ehVenda = true;
		// An empty TIPMOV on the header is treated like a missing header and defaults to "P".
		String tipMov = cabVO != null ? StringUtils.getEmptyAsNull(cabVO.asString("TIPMOV")) : "P";
		if (tipMov == null)
			tipMov = "P";
		String tipLancNotaProd = StringUtils.getEmptyAsNull(prodVO.asString("TIPLANCNOTA"));
		// A single space is never found in the "Q-A-V", "U-A" or "T-V" lists, so a product without
		// TIPLANCNOTA leaves quantity, unit price and total read-only.
		if (tipLancNotaProd == null)
			tipLancNotaProd = " ";
		pui.setQtdEntregueReadOnly(true);
		// The lists are tested with indexOf, so for example "Q" or "A" unlocks quantity, while "U"
		// unlocks only the unit price.
		pui.setQtdNegReadOnly("Q-A-V".indexOf(tipLancNotaProd) < 0);
		pui.setVlrUnitReadOnly("U-A".indexOf(tipLancNotaProd) < 0);
		pui.setVlrLiqReadOnly(!paramPodeAlterarVlrLiq);
		pui.setVlrTotReadOnly("T-V".indexOf(tipLancNotaProd) < 0);
		pui.setPercDescDigitadoReadOnly(true);
		pui.setVlrDescDigitadoReadOnly(true);
		pui.setPercDescReadOnly(!paramAceitaDescontoEmProduto);
		pui.setVlrDescReadOnly(!paramAceitaDescontoEmProduto);
		pui.setCodLocalOrigReadOnly((!paramUtilizaLocal || !prodVO.asBoolean("USALOCAL")));
		pui.setCodLocalDestReadOnly(pui.isCodLocalOrigReadOnly());
		String topCALCICMS = topVO != null ? topVO.asString("CALCICMS") : "";
		// Only CALCICMS "D" or "B" lets the tax code be edited.
		if ("D".equals(topCALCICMS) || "B".equals(topCALCICMS)) {
			pui.setCodTribReadOnly(false);
		} else {
			pui.setCodTribReadOnly(true);
		}
		// ehVenda is always true here, so the result depends only on CALCICMS: it is true, meaning
		// read-only, unless CALCICMS is "B" or "D".
		boolean isEditaCstIpi = !ehVenda || (!"B".equals(topCALCICMS) && !"D".equals(topCALCICMS));
		pui.setCstIpiReadOnly(isEditaCstIpi);
		pui.setCodEnqIpiReadOnly(isEditaCstIpi);
		boolean ipiReadOnly = ipiReadOnly(prodVO, topVO);
		pui.setBaseIPIReadOnly(ipiReadOnly);
		pui.setVlrIPIReadOnly(ipiReadOnly);
		
		// ICMS and ST fields are locked for CALCICMS "A", "C" or "G", or when the company/product
		// info lookup with code 1 returns "N". That lookup runs only when a header exists.
		boolean icmsReadOnly = ("A".equals(topCALCICMS) || "C".equals(topCALCICMS) || "G".equals(topCALCICMS) || (cabVO != null && "N".equals(ComercialUtils.getInfoProdutoEmpresa(1, cabVO.asInt("CODEMP"), prodVO.asBigDecimalOrZero("CODPROD")))));
		boolean controleReadOnly = true;
		if (paramUtilizaControle) {
			controleReadOnly = false;
			// Control stays editable only when the parameter is on and the company's stock-control
			// type for the product is not "N".
			if (cabVO != null && "N".equals(ComercialUtils.getTipoControleEstoque(cabVO.asBigDecimal("CODEMP"), prodVO.asBigDecimal("CODPROD"))))
				controleReadOnly = true;
		}
		pui.setControleReadOnly(controleReadOnly);
		pui.setControleDestReadOnly(controleReadOnly);
		pui.setBaseIcmsReadOnly(icmsReadOnly);
		pui.setVlrIcmsReadOnly(icmsReadOnly);
		pui.setBaseSubSTITReadOnly(icmsReadOnly);
		pui.setVlrSubSTReadOnly(icmsReadOnly);
		pui.setBaseSTUfDestReadOnly(icmsReadOnly);
		pui.setVlrIcmsUFDestReadOnly(icmsReadOnly);
		pui.setBaseSTANTReadOnly(icmsReadOnly);
		pui.setAliqICMSReadOnly(icmsReadOnly);		

		// A logged-in contact means B2B access. Pricing, discount, control and location fields are
		// then forced read-only, overriding the earlier rules.
		boolean b2bMode = AuthenticationInfo.getCurrent().getCodContato() != null;
		if (b2bMode) {
			pui.setControleReadOnly(true);
			pui.setControleDestReadOnly(true);
			pui.setPercDescReadOnly(true);
			pui.setVlrUnitReadOnly(true);
			pui.setVlrTotReadOnly(true);
			pui.setVlrLiqReadOnly(true);
			pui.setCodLocalOrigReadOnly(true);
			pui.setCodLocalDestReadOnly(true);
		}
		
		pui.setQtdPendenteReadOnly(true);
		// tipMov can't be null at this point. Conferred quantity and invoicing are editable only
		// for the movement types in this list.
		if (tipMov != null && "P-O-V-C-J-Q".indexOf(tipMov) > -1) {
			pui.setQtdConferidaReadOnly(false);
			pui.setFaturarReadOnly(false);
		} else {
			pui.setQtdConferidaReadOnly(true);
			pui.setFaturarReadOnly(true);
		}
		
		// The reserved serial number is locked unless global serials are on, the product uses them
		// and the movement is a sale. When none of these apply the flag is left untouched.
		if (!NumeroSerieGlobalHelper.usaSerieGlobal() || !NumeroSerieGlobalHelper.produtoUsaSerieGlobal(prodVO) || (tipMov != null && !ComercialUtils.ehVenda(tipMov))) {
			pui.setNrSerieReservaReadOnly(true);
		}
	}
	
	/**
	 * Same "A"/"C"/"G" rule as ICMS, without the per-company product check; the product argument
	 * is not consulted.
	 */
	private static boolean ipiReadOnly(DynamicVO produtoVO, DynamicVO topVO) throws Exception {
		String topCALCICMS = topVO != null ? topVO.asString("CALCICMS") : null;
		return ("A".equals(topCALCICMS) || "C".equals(topCALCICMS) || "G".equals(topCALCICMS));
	}
	
	/**
	 * Marca os <code>DynamicVO</code> com a propriedade <code>aceptTransientProperties</code> <code>true</code>.
	 * Isso evita erros ao tentar setar propriedades transientes ao vo (usar <code>setProperty(..)</code>)
	 */
	private static void setAceptTransientProperties(DynamicVO vo) throws Exception {
		if (vo != null)
			vo.setAceptTransientProperties(true);
	}
	
	/**
	 * Creates a TGFCAB header from the quick-sale header. A missing DTNEG becomes now, and DTMOV
	 * and DTENTSAI fall back to that DTNEG. TIPMOV is always "P".
	 */
	public static DynamicVO gerarCabNotaVO(EntityFacade dwfFacade, JdbcWrapper jdbc, DynamicVO cabVRVO)
	throws Exception
	{
		Timestamp dtNeg = cabVRVO.getProperty("DTNEG") != null ? cabVRVO.asTimestamp("DTNEG") : TimeUtils.getNow();
		Timestamp dtMov = cabVRVO.getProperty("DTMOV") != null ? cabVRVO.asTimestamp("DTMOV") : dtNeg;
		Timestamp dtEntSai = cabVRVO.getProperty("DTENTSAI") != null ? cabVRVO.asTimestamp("DTENTSAI") : dtNeg;
		ParamsGeraVO params = new ParamsGeraVO(dwfFacade, jdbc);
		params.setFieldValue("CODPARC", cabVRVO.getProperty("CODPARC"));
		params.setFieldValue("CODEMP", cabVRVO.getProperty("CODEMP"));
		// CODVEND and NUMNOTA become zero when absent; the other fields pass through as is and may
		// be null.
		params.setFieldValue("CODVEND", cabVRVO.asBigDecimalOrZero("CODVEND"));
		params.setFieldValue("CODTIPOPER", cabVRVO.getProperty("CODTIPOPER"));
		params.setFieldValue("DHTIPOPER", cabVRVO.getProperty("DHTIPOPER"));
		params.setFieldValue("CODTIPVENDA", cabVRVO.getProperty("CODTIPVENDA"));
		params.setFieldValue("DHTIPVENDA", cabVRVO.getProperty("DHTIPVENDA"));
		params.setFieldValue("NUMNOTA", cabVRVO.asBigDecimalOrZero("NUMNOTA"));
		params.setFieldValue("TIPMOV", "P");
		params.setFieldValue("VLRNOTA", cabVRVO.getProperty("VLRNOTA"));
		params.setFieldValue("DTNEG", dtNeg);
		params.setFieldValue("DTMOV", dtMov);
		params.setFieldValue("DTENTSAI", dtEntSai);
		return gerarCabVO(params);
	}
	
	/**
	 * The key is generated first so the native insert and the reload use the same NUNOTA. The
	 * header is then re-read through the facade to return persisted defaults, and the statement is
	 * released even if the insert fails.
	 */
	private static DynamicVO gerarCabVO(ParamsGeraVO params)
	throws Exception
	{
		EntityFacade dwfFacade = params.dwfFacade;
		DynamicVO cabecalhoVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("CabecalhoNota");
		EntityDAO cabDAO = dwfFacade.getDAOInstance("CabecalhoNota");
		cabDAO.runKeyGenerationTask((EntityVO)cabecalhoVO, params.jdbc);
		NativeSql insertTGFCAB = null;
		try {
			insertTGFCAB = new NativeSql(params.jdbc);
			insertTGFCAB.loadSql(CentralVendaRapidaHelper.class, "insertTGFCAB.sql");
			insertTGFCAB.setNamedParameter("NUNOTA", cabecalhoVO.asBigDecimal("NUNOTA"));
			insertTGFCAB.setNamedParameter("CODPARC", params.getFieldValue("CODPARC"));
			insertTGFCAB.setNamedParameter("CODEMP", params.getFieldValue("CODEMP"));
			// The negotiating company is always the same as CODEMP.
			insertTGFCAB.setNamedParameter("CODEMPNEGOC", params.getFieldValue("CODEMP"));
			insertTGFCAB.setNamedParameter("CODVEND", params.getFieldValue("CODVEND"));
			insertTGFCAB.setNamedParameter("CODTIPOPER", params.getFieldValue("CODTIPOPER"));
			insertTGFCAB.setNamedParameter("DHTIPOPER", params.getFieldValue("DHTIPOPER"));
			insertTGFCAB.setNamedParameter("CODTIPVENDA", params.getFieldValue("CODTIPVENDA"));
			insertTGFCAB.setNamedParameter("DHTIPVENDA", params.getFieldValue("DHTIPVENDA"));
			insertTGFCAB.setNamedParameter("NUMNOTA", params.getFieldValue("NUMNOTA"));
			insertTGFCAB.setNamedParameter("TIPMOV", params.getFieldValue("TIPMOV"));
			insertTGFCAB.setNamedParameter("VLRNOTA", params.getFieldValue("VLRNOTA"));
			insertTGFCAB.setNamedParameter("DTNEG", params.getFieldValue("DTNEG"));
			insertTGFCAB.setNamedParameter("DTMOV", params.getFieldValue("DTMOV"));
			insertTGFCAB.setNamedParameter("DTENTSAI", params.getFieldValue("DTENTSAI"));
			insertTGFCAB.setNamedParameter("DTALTER", TimeUtils.getNow());
			insertTGFCAB.executeUpdate();
			cabecalhoVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { cabecalhoVO.asBigDecimal("NUNOTA") });
		} finally {
			NativeSql.releaseResources(insertTGFCAB);
		}
		return cabecalhoVO;
	}
	
	/**
	 * True only when every listed header field is non-null; CODVEND, NUMNOTA and the dates are not
	 * required.
	 */
	private static boolean isGeraCab(ParamsGeraVO params)
	throws Exception
	{
		Collection<String> campos = Arrays.asList(new String[] { "CODPARC", "CODEMP", "CODTIPOPER", "CODTIPVENDA", "VLRNOTA", "DHTIPOPER", "DHTIPVENDA", "TIPMOV" });
		for (String name : campos) {
			if (params.getFieldValue(name) == null)
				return false;
		}
		return true;
	}
	
	/**
	 * fieldNameList is comma separated, and blank tokens become null and are skipped. Only
	 * properties the VO already has and that are null are set to zero; existing values, including
	 * zero, are kept.
	 */
	public static void setPropertyZeroIfNull(DynamicVO vo, String fieldNameList) throws Exception {
		if (vo == null || fieldNameList == null)
			return;
		Collection<String> fields = StringUtils.buildTokens(fieldNameList, ",", new StringUtils.TokenBuilder() {
			public Object buildToken(String s) {
				return StringUtils.getEmptyAsNull(s);
			}
		});
		if (CollectionUtils.isNotEmpty(fields)) {
			for (String fieldName : fields) {
				if (fieldName != null && vo.containsProperty(fieldName) && vo.getProperty(fieldName) == null)
					vo.setProperty(fieldName, BigDecimal.ZERO);
			}
		}
	}
	
	/**
	 * Confirms the note named in the request body. NUNOTA comes from the request's "nota" child,
	 * not from notaElem. A ServiceCanceledException is turned into notaConfirmada="N" plus a
	 * message, and any other failure is rethrown as MGEModelException. Release requests raised by
	 * the rules are returned for the current NUCVR.
	 */
	public static Collection confirmarPedidoVR(Element notaElem, CentralVendaRapidaHelper centralHelper)
	throws MGEModelException
	{
		ServiceContext ctx = centralHelper.getContext();
		Collection solicitacoesLiberacao = new ArrayList();
		try {
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(ctx.getRequestBody().getChild("nota"), "NUNOTA");
			CACHelper cacHelper = new CACHelper();
			CACHelper.setupTxProperties(notaElem.getChild("txProperties"));
			// The central-confirmation flag is put in the session before confirmarNota so the
			// rules can read it.
			JapeSession.putProperty("br.com.meldaria.mgecomercial.confirma.nota.central", XMLUtils.getAttributeAsBoolean(notaElem, "confirmacaoCentralNota"));
			boolean ehPedidoWeb = XMLUtils.getAttributeAsBoolean(notaElem, "ehPedidoWeb");
			cacHelper.setPedidoWeb(ehPedidoWeb);
			BarramentoRegra bRegras = BarramentoRegra.build(CACHelper.class, "regrasConfirmacaoCAC.xml", AuthenticationInfo.getCurrent());
			PrePersistEntityState cabState = ConfirmacaoNotaHelper.confirmarNota(nuNota, bRegras);
			DynamicVO newCabVO = cabState.getNewVO();
			BigDecimal numNota = newCabVO.asBigDecimal("NUMNOTA");
			String statusNota = newCabVO.asString("STATUSNOTA");
			XMLUtils.addContentElement(ctx.getBodyElement(), "numNota", numNota);
			XMLUtils.addContentElement(ctx.getBodyElement(), "statusNota", statusNota);
			if (CollectionUtils.isNotEmpty(bRegras.getLiberacoesSolicitadas()))
			{
				solicitacoesLiberacao.addAll(centralHelper.createSolicLib(bRegras.getLiberacoesSolicitadas(), centralHelper.getNuCVR()));
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof ServiceCanceledException) {
				XMLUtils.addContentElement(ctx.getBodyElement(), "notaConfirmada", "N");
				XMLUtils.addContentElement(ctx.getBodyElement(), "msg", "O pedido n\u00e3o p\u00f4de ser confirmado pois h\u00e1 valida\u00e7\u00f5es que requerem a sua aten\u00e7\u00e3o.");
			} else {
				MGEModelException.throwMe(e);
			}
		} 
		return solicitacoesLiberacao;
	}
	
	/**
	 * Moves release requests from the quick-sale tables (order, item and financial) keyed by
	 * oldChave over to newChave; nothing is done when none exist.
	 */
	public static void validarSolicitacoesVR(BigDecimal oldChave, BigDecimal newChave)
	throws Exception
	{
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper where = new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ? AND this.TABELA IN ('TGFCVR', 'TGFIVR', 'TGFFVR') ", new Object[] { oldChave });
		Collection solicitacoesVoVR = dwfEntityFacade.findByDynamicFinderAsVO(where);
		if (CollectionUtils.isNotEmpty(solicitacoesVoVR)) {
			transporLiberacoesVR(dwfEntityFacade, solicitacoesVoVR, newChave);
		}
	}
	
	/**
	 * Per-user search settings are kept under a key prefixed with "BuscaAvancTokenCfgCvr:". When
	 * none is saved, a default token-search configuration is returned, not stored.
	 */
	public static Element getConfigBuscaProdutos(Element criterio) throws Exception {
		BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
		String resourceID = "BuscaAvancTokenCfgCvr:" + XMLUtils.getAttributeAsString(criterio, "resourceID");
		Element config = ConfigUtils.getConfigAsXML(codUsuLogado, resourceID);
		if (config == null) {
			Document doc = XMLUtils.buildDocumentFromString("<buscaAvancada resourceID=\"br.com.meldaria.com.cons.consultaProdutos\" usaBuscaToken=\"true\"><tipoBuscaToken>0</tipoBuscaToken><buscaCodProdToken>false</buscaCodProdToken></buscaAvancada>");
			config = doc.detachRootElement();
		}
		return config;
	}
	
	public static void salvarConfigBuscaProdutos(Element config) throws Exception {
		// Uses the same prefixed key as getConfigBuscaProdutos, and fails when resourceID is
		// missing.
		String resourceID = "BuscaAvancTokenCfgCvr:" + XMLUtils.getRequiredAttributeAsString(config, "resourceID");
		BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
		ConfigUtils.salvarConfig(codUsuLogado, resourceID, config);
	}
	
	/**
	 * Field values for header generation, keyed by column name. A field set to null reads the same
	 * as a field never set.
	 */
	public static class ParamsGeraVO {
		private EntityFacade dwfFacade;
		private JdbcWrapper jdbc;
		private Map<String, Object> fieldsValue = new HashMap<>();
		
		public ParamsGeraVO(EntityFacade dwfFacade, JdbcWrapper jdbc) {
			this.dwfFacade = dwfFacade;
			this.jdbc = jdbc;
		}
		
		public void setFieldValue(String name, Object value) {
			this.fieldsValue.put(name, value);
		}
		
		public Object getFieldValue(String name) {
			return this.fieldsValue.get(name);
		}
	}
	
	private static class ParamsPreco {
		private BigDecimal codProd;
		private BigDecimal codLocal;
		private Timestamp data;
		private String controle;
		private BigDecimal codEmp;
		private BigDecimal codParc;
		private BigDecimal codVend;
		private BigDecimal codTipVenda;
		private String tipMov = "P";
		private String cifFob = "S";
		private BigDecimal qtdNeg;
		private String codVol;
		private int decVlr;
		
		/**
		 * Defaults: current time, a single-space control, quantity 1 and 2 decimal places, with
		 * movement "P" and freight "S".
		 */
		ParamsPreco() {
			this.data = TimeUtils.getNow();
			this.controle = " ";
			this.qtdNeg = BigDecimal.ONE;
			this.decVlr = 2;
		}
	}
	
	private static class ParamsCalcPreco {
		private DynamicVO cabVO;
		private DynamicVO itemVO;
		private DynamicVO prodVO;
		private DynamicVO volAltVO;
		private boolean apenasPrecoDinamico;
		private boolean volumeAlternativo;
		private String valorAnterior;
		private int decVlr;
	}
}
