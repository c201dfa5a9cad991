package br.com.meldaria.mgecomercial.model.facades.helpper.centralvendarapida;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.mgecomercial.model.facades.helpper.centralvendarapida.regras.ValidadoesBasicasItemPedidoVR;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

import javax.ejb.FinderException;
import org.jdom.Element;

public class CentralVendaRapidaHelper {	
	private EntityFacade dwfFacade;
		

	private Element params = new Element("params");		
	private BigDecimal codUsu;
	private Timestamp hoje;
	
	private static class ParamsSomaItens {
		private DynamicVO cabVO;
		private DynamicVO topVO;
		private DynamicVO tpvVO;
		private JdbcWrapper jdbcWrapper;
	}
	
	
	public Element getNuTabPreco() throws Exception {
		BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(params, "codEmp");
		BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(params, "codParc");
		BigDecimal codTipVenda = XMLUtils.getAttributeAsBigDecimal(params, "codTipVenda");
		BigDecimal tipoTabPrecos = (BigDecimal) ParameterUtils.getParameter("os.tipo.tabela.preco");
		BigDecimal nuTab = ComercialUtils.getCodTabelaPreco(codEmp, codParc, codUsu, codTipVenda, null, hoje, tipoTabPrecos.intValue());
		return buildNuTabPrecoElem(nuTab);
	}
	/**
	 * A null table number yields an empty nuTab element rather than no element.
	 */
	private Element buildNuTabPrecoElem(BigDecimal nuTabPreco) {
		Element elem = new Element("nuTab");
		if(nuTabPreco != null) {
			elem.setText(nuTabPreco.toString());
		}
		
		return elem;
	}
	
	
	
	
	

	/**
	 * Recomputes the header totals from its items and persists them. A null or zero nuCvr returns
	 * without opening a session.
	 */
	public static void totalizarNota(BigDecimal nuCvr) throws Exception {
		if(BigDecimalUtil.isEmpty(nuCvr) ) {
			return;
		}
		JdbcWrapper jdbcWrapper = null;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			boolean paramConsideraImpRetidoNota = MGECoreParameter.getParameterAsBoolean("mge.com.considera.imposto.retido.nota");
			PersistentLocalEntity cabEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoVendaRapida", new Object[] { nuCvr });
			DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
			DynamicVO topVO = getTipoOperVO(cabVO);
			DynamicVO tpvVO = getTipVendaVO(cabVO);
			ParamsSomaItens params = new ParamsSomaItens();
			params.cabVO = cabVO;
			params.topVO = topVO;
			params.tpvVO = tpvVO;
			params.jdbcWrapper = jdbcWrapper;
			SomaItens somaItens = getSomaItens(params);
			
			// These tax totals must be written before the header values are read below. VLRISS,
			// VLRIPI and VLRSUBST are then taken from the freshly summed items rather than from
			// stale header values.
			setValueVO(cabVO, "BASEICMS", somaItens.somaBaseIcms );
			setValueVO(cabVO, "VLRICMS", somaItens.somaVlrIcms );
			
			setValueVO(cabVO, "BASEIPI", somaItens.somaBaseIpi );
			setValueVO(cabVO, "VLRIPI", somaItens.somaVlrIpi );
			
			setValueVO(cabVO, "BASESUBSTIT", somaItens.somaBaseSubst );
			setValueVO(cabVO, "VLRSUBST", somaItens.somaVlrSubst );
			
			setValueVO(cabVO, "BASEISS", somaItens.somaBaseIss );
			setValueVO(cabVO, "VLRISS", somaItens.somaVlrIss );
			
			setValueVO(cabVO, "VLRDESCTOTITEM", somaItens.somaDesconto );
			
			// Soma dos itens
			BigDecimal vlrTotalLiqItens = somaItens.soma;
			
			// Valores do cabeçalho
			// getValueOrZero devolve BigDecimal.ZERO caso o campo não exista no cabeçalho.
			BigDecimal vlrJuro = getValueOrZero(cabVO, "VLRJURO");
			BigDecimal vlrSeguro = getValueOrZero(cabVO, "VLRSEG");
			BigDecimal vlrDestaque = getValueOrZero(cabVO, "VLRDESTAQUE");
			BigDecimal vlrDescServ = getValueOrZero(cabVO, "VLRDESCSERV");
			BigDecimal vlrDescTot = getValueOrZero(cabVO, "VLRDESCTOT");
			BigDecimal vlrIss = getValueOrZero(cabVO, "VLRISS");
			BigDecimal vlrIpi = getValueOrZero(cabVO, "VLRIPI");
			BigDecimal vlrSt = getValueOrZero(cabVO, "VLRSUBST");
			BigDecimal vlrIrf = getValueOrZero(cabVO, "VLRIRF");
			BigDecimal vlrInss = getValueOrZero(cabVO, "VLRINSS");
			BigDecimal vlrFrete = getValueOrZero(cabVO, "VLRFRETE");
			// Flags seção impostos do cabeçalho
			boolean irfRetido = getValueAsBoolean(cabVO, "IRFRETIDO");
			boolean issRetido = getValueAsBoolean(cabVO, "ISSRETIDO");
			// Flags que controlam a soma no Total dos items
			boolean somaIpi = getValueAsBoolean(topVO, "SOMARIPI");
			boolean somaSt = getValueAsBoolean(topVO, "SOMASUBST");
			//O vlrFrete só será levado em conta quando o frete for incluso
			boolean freteIncluso = "S".equals(cabVO.asString("TIPFRETE")); 

			//Calculamos o valor total da nota
            /*
				VLRNOTA = TOTALITENS + SEGURO + DESTAQUE + JURO - DESCSERV - DESCTOT +(FRETE) -(IRF) -(INSS) -(ISS) +(ST) -(IPI)
			*/
			
			BigDecimal vlrNota = vlrTotalLiqItens.add(vlrSeguro).add(vlrDestaque).add(vlrJuro).subtract(vlrDescServ).subtract(vlrDescTot);
			if (freteIncluso) {
				vlrNota = vlrNota.add(vlrFrete);
			}
			// IRF is subtracted whenever the parameter is on, with no check of IRFRETIDO.
			if (paramConsideraImpRetidoNota) {
				vlrNota = vlrNota.subtract(vlrIrf);
			}
			// INSS is subtracted only when the parameter is on and IRFRETIDO is set. ISSRETIDO is
			// not consulted for INSS.
			if (paramConsideraImpRetidoNota && irfRetido) {
				vlrNota = vlrNota.subtract(vlrInss);
			}
			if (paramConsideraImpRetidoNota && issRetido) {
				vlrNota = vlrNota.subtract(vlrIss);
			}
			if (somaSt) {
				vlrNota = vlrNota.add(vlrSt);
			}
			// IPI is already inside the item sum, so it is taken out when the TOP says not to add
			// it.
			if (!somaIpi) {
				vlrNota = vlrNota.subtract(vlrIpi);
			}
			// Rounds to two decimals only at the end, so intermediate sums keep full precision.
			vlrNota = BigDecimalUtil.getRounded(vlrNota, 2);
			
			cabVO.setProperty("VLRNOTA", vlrNota);
			// Writes the changed header back through the entity, which persists VLRNOTA and the
			// tax fields set above.
			cabEntity.setValueObject((EntityVO) cabVO);
		} finally {
			// Runs even when a lookup or the query throws, so the session opened above is always
			// closed.
			JdbcWrapper.closeSession(jdbcWrapper);

		}
		
	}
	/**
	 * Sums the items of one header in a single query. If the query returns no row, every field
	 * keeps the default of a new SomaItens. A null column becomes zero.
	 */
	private static SomaItens getSomaItens(ParamsSomaItens params) throws Exception {
		SomaItens result = new SomaItens();
		NativeSql queSomaItens = null;
		try {
			DynamicVO cabVO = params.cabVO;

			
			queSomaItens = new NativeSql(params.jdbcWrapper);
			queSomaItens.loadSql(CentralVendaRapidaHelper.class, "queSomaItens.sql");
			queSomaItens.setNamedParameter("NUCVR", cabVO.asBigDecimal("NUCVR"));
			ResultSet rs = queSomaItens.executeQuery();
			
			if (rs.next()) {
				result.soma = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("SOMA"));
				result.somaServico = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("SOMASERVICO"));
				result.somaCustoServ = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("SOMACUSTOSERV"));
				result.somaCustoProd = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("SOMACUSTOPROD"));
				result.somaSemIpi = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("SOMASEMIPI"));
				result.somaBaseIcms = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("SOMABASEICMS"));
				result.somaVlrIcms = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("SOMAVLRICMS"));
				result.somaBaseIpi = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("SOMABASEIPI"));
				result.somaVlrIpi = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("SOMAVLRIPI"));
				result.somaBaseSubst = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("SOMABASESUBSTIT"));
				result.somaVlrSubst = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("SOMAVLRSUBST"));
				result.somaBaseIss = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("SOMABASEISS"));
				result.somaVlrIss = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("SOMAVLRISS"));
				result.somaVlrTot = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("SOMAVLRTOT"));
				result.somaDesconto = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("SOMADESCONTO"));
			}
			
		} finally {
			NativeSql.releaseResources(queSomaItens);
		}
		return result;
	}
	
	
	
	/**
	 * Fields that this header does not have are silently skipped rather than raising an error.
	 */
	private static void setValueVO(DynamicVO vo, String fieldName, Object value) {
		if (vo != null && vo.containsProperty(fieldName)) {
			vo.setProperty(fieldName, value);
		}
	}
	private static BigDecimal getValueOrZero(DynamicVO vo, String fieldName) {
		return vo != null && vo.containsProperty(fieldName) ? vo.asBigDecimalOrZero(fieldName) : BigDecimal.ZERO;
	}
	/**
	 * A missing field or a null VO reads as false, so absent flags never add or subtract anything.
	 */
	private static boolean getValueAsBoolean(DynamicVO vo, String fieldName) {
		return vo != null && vo.containsProperty(fieldName) ? vo.asBoolean(fieldName) : false;
	}
	private static String getValueOrDefaultAsString(DynamicVO vo, String fieldName, String defaultValue) {
		String value = vo != null && vo.containsProperty(fieldName) ? vo.asString(fieldName) : null;
		return value != null ? value : defaultValue;
	}

	/**
	 * The VO is cloned before removal so that the before and after rules see the deleted state as
	 * both the current and the old value. The before rules run first and can stop the removal by
	 * throwing. A zero or missing NUCVR does nothing.
	 */
	public void excluirCabecalho(JdbcWrapper jdbc) throws Exception {
		BigDecimal nuCvr = XMLUtils.getAttributeAsBigDecimalOrZero(this.params, "NUCVR");
		if(BigDecimalUtil.isEmpty(nuCvr)) {
			return;
		}
		
		BarramentoRegra regras = BarramentoRegra.build(ValidadoesBasicasItemPedidoVR.class, "regrasCVR.xml",
				AuthenticationInfo.getCurrent());

		EntityDAO cabDAO = dwfFacade.getDAOInstance("CabecalhoVendaRapida");
		PersistentLocalEntity cabEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoVendaRapida",
				new Object[] { nuCvr });
		DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
		DynamicVO oldCabVO = cabVO.buildClone();
		PrePersistEntityState cabState = PrePersistEntityState.build(dwfFacade, cabDAO.getEntityName(), cabVO, oldCabVO, cabEntity);
		cabState.setDeleting(true);
		regras.executeBefore(cabState);
		cabEntity.remove();
		regras.executeAfter(cabState);
		
	}

	/**
	 * Discarding only sets STATUS to E through the normal update path. The header is kept, and
	 * only STATUS is reported as the changed field.
	 */
	public void descartarCarrinho() throws Exception {
		BigDecimal nuCvr = XMLUtils.getAttributeAsBigDecimalOrZero(this.params, "NUCVR");
		if(!BigDecimalUtil.isEmpty(nuCvr)) {
			Element newCabElem = new Element("cab");
			XMLUtils.addContentElement(newCabElem, "NUCVR", nuCvr);
			XMLUtils.addContentElement(newCabElem, "STATUS", "E");
			
			insertUpdateCab(newCabElem, "STATUS");
		}
		
	}



	public Element incluirAlterarCabecalho() throws Exception {
		Element cab = XMLUtils.getChild(this.params, "cab");
		String campoAlterado = XMLUtils.getAttributeAsString(this.params, "CAMPOALTERADO");
		
		DynamicVO cabVO = insertUpdateCab(cab, campoAlterado);

		return buildCabVRElement(cabVO);
	}
	private DynamicVO insertUpdateCab(Element cab, String campoAlterado) throws Exception {

		BigDecimal nuCVR = XMLUtils.getContentChildAsBigDecimal(cab, "NUCVR");
		BarramentoRegra regras = BarramentoRegra.build(ValidadoesBasicasItemPedidoVR.class, "regrasCVR.xml",
				AuthenticationInfo.getCurrent());
		
		DynamicVO cabVO = null;
		
		// Only a positive NUCVR updates. A null, zero or negative NUCVR creates a new header.
		if(nuCVR!=null && nuCVR.compareTo(BigDecimal.ZERO)>0 ) {			
			cabVO = updateCab(regras,nuCVR, cab, campoAlterado);
		} else {			
			cabVO = insertCab(regras,cab);
		}
		return cabVO;
	}
	/**
	 * Does nothing if any argument is null, so a missing "cab" element leaves the VO as it was.
	 */
	private void fillVoFields(Element elem, DynamicVO vo, EntityDAO dao) throws Exception {
		if (elem != null && vo != null && dao != null) {
			ValueObjectManager.getSingleton().updateValueObject(vo, elem, dao, true, true);
		}
	}
	/**
	 * The TOP and negotiation type are resolved before the rules run, so the rules see CODTIPOPER,
	 * DHTIPOPER, TIPMOV and DHTIPVENDA already filled.
	 */
	private DynamicVO insertCab(BarramentoRegra regras, Element cabElem) throws Exception {
		EntityDAO cabDAO = dwfFacade.getDAOInstance("CabecalhoVendaRapida");
		DynamicVO cabVO = (DynamicVO) cabDAO.getDefaultValueObjectInstance();
		fillVoFields(cabElem, cabVO, cabDAO);
		updateRelacoes(cabVO);
		PrePersistEntityState cabState = PrePersistEntityState.build(dwfFacade, cabDAO.getEntityName(), cabVO, null, null);
		regras.executeBefore(cabState);		
		dwfFacade.createEntity("CabecalhoVendaRapida", (EntityVO) cabVO);
		regras.executeAfter(cabState);
		return cabVO;
	}


	private void calculaValoresCabecalho(DynamicVO cabVO, String campoAlterado) throws Exception{
		// Ao trocar a TOP ou o tipo de negociação, limpa a data para que updateRelacoes busque a versão atual
		if("CODTIPOPER".equals(campoAlterado)) {
				cabVO.setProperty("DHTIPOPER",  null);
		} else if("CODTIPVENDA".equals(campoAlterado)) {
			cabVO.setProperty("DHTIPVENDA",  null);
		}

		
	}
	private void updateRelacoes(DynamicVO cabVO) throws Exception {
		DynamicVO topVO = getTipoOperVO(cabVO);
		DynamicVO tpvVO = getTipVendaVO(cabVO);
		if(topVO!=null) {
			cabVO.setProperty("CODTIPOPER", topVO.asBigDecimalOrZero("CODTIPOPER"));
			cabVO.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));
			cabVO.setProperty("TIPMOV", topVO.asString("TIPMOV"));
			
		}
		
		if(tpvVO!=null) {
			cabVO.setProperty("CODTIPVENDA", tpvVO.asBigDecimal("CODTIPVENDA"));
			cabVO.setProperty("DHTIPVENDA", tpvVO.asTimestamp("DHALTER"));
		}
		
	}
	/**
	 * With no DHTIPOPER the current version is used. If the stored version no longer exists, the
	 * lookup also falls back to the current version instead of failing. Returns null when
	 * CODTIPOPER is null or zero.
	 */
	public static DynamicVO getTipoOperVO(DynamicVO cabVO) throws Exception{
		DynamicVO topVO = null;
		if(cabVO!=null && !BigDecimalUtil.isEmpty(cabVO.asBigDecimalOrZero("CODTIPOPER"))) {
			
			BigDecimal codTipOper = cabVO.asBigDecimalOrZero("CODTIPOPER");
			Timestamp dhTipOper = cabVO.asTimestamp("DHTIPOPER");
			if(dhTipOper==null) {
				topVO = ComercialUtils.getTipoOperacao(codTipOper);
			} else {				
				try {
					topVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("TipoOperacao", new Object[] { codTipOper,dhTipOper });
				} catch (FinderException e) {
					topVO = ComercialUtils.getTipoOperacao(codTipOper);
				}
			}
		}
		return topVO;
	}
	
	/**
	 * Follows the same versioning rule as getTipoOperVO, using DHTIPVENDA for the negotiation
	 * type.
	 */
	public static DynamicVO getTipVendaVO(DynamicVO cabVO) throws Exception{
		DynamicVO tpvVO = null;
		if(cabVO!=null && !BigDecimalUtil.isEmpty(cabVO.asBigDecimalOrZero("CODTIPVENDA"))) {
			
			BigDecimal codTipVenda = cabVO.asBigDecimalOrZero("CODTIPVENDA");
			Timestamp dhTipVenda = cabVO.asTimestamp("DHTIPVENDA");
			if(dhTipVenda==null) {
				tpvVO = ComercialUtils.getTipoNegociacao(codTipVenda);
			} else {				
				try {
					tpvVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("TipoNegociacao", new Object[] { codTipVenda,dhTipVenda });
				} catch (FinderException e) {
					tpvVO = ComercialUtils.getTipoNegociacao(codTipVenda);
				}
			}
		}
		return tpvVO;
	}
	public static DynamicVO getParceiroVO(DynamicVO cabVO) throws Exception{
		DynamicVO parcVO = null;		
		if (cabVO != null && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("CODPARC"))) {
			parcVO = getParceiroVO(cabVO.asBigDecimal("CODPARC"));
		}
		return parcVO;
	}
	public static DynamicVO getParceiroVO(BigDecimal codParc) throws Exception{
		DynamicVO parcVO = null;	
		if (!BigDecimalUtil.isEmpty(codParc)) {
			parcVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { codParc });
		}
		return parcVO;
	}
	/**
	 * A partner without a complement record yields null instead of an exception.
	 */
	public static DynamicVO getCplParceiroVO(DynamicVO parcVO) throws Exception{
		DynamicVO cplParcVO = null;		
		if (parcVO != null && !BigDecimalUtil.isEmpty(parcVO.asBigDecimal("CODPARC"))) {
			try {
				cplParcVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ComplementoParc", new Object[] { parcVO.asBigDecimal("CODPARC")});
			} catch (FinderException e) {				
			}
		}
		return cplParcVO;
	}
	private   DynamicVO updateCab(BarramentoRegra regras, BigDecimal nuCVR, Element newCab, String campoAlterado) throws Exception{
		
		EntityDAO cabDAO = dwfFacade.getDAOInstance("CabecalhoVendaRapida");
	
		PersistentLocalEntity cabEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoVendaRapida",
				new Object[] { nuCVR });
		DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
		// The clone is taken before the new values are applied, so the rules can compare the old
		// header with the changed one.
		DynamicVO oldCabVO = cabVO.buildClone();
		fillVoFields(newCab, cabVO, cabDAO);
		
		
		// This must run before updateRelacoes. Clearing the date there is what makes
		// updateRelacoes load the current version of the changed TOP or negotiation type.
		calculaValoresCabecalho(cabVO,campoAlterado);
						
		updateRelacoes(cabVO);
		
		PrePersistEntityState cabState = PrePersistEntityState.build(dwfFacade, cabDAO.getEntityName(), cabVO, oldCabVO, cabEntity);
		regras.executeBefore(cabState);
		cabEntity.setValueObject((EntityVO) cabVO);
		regras.executeAfter(cabState);
		
		
		return cabVO;
	}
	
	private Element buildCabVRElement(DynamicVO cabVO) {
		Element cabEl = new Element("cab");
		if(cabVO!=null) {
						
			BigDecimal value = cabVO.asBigDecimal("NUCVR");
			XMLUtils.addContentElement(cabEl, "NUCVR", value);
		}
		return cabEl;
	}

	public Element convertVRToNota() throws Exception {
		DynamicVO cabNota;
		BigDecimal nuCVR = this.getNuCVR();
		// A zero NUCVR stops the conversion with COM_E00786 before any lookup.
		if (nuCVR.compareTo(BigDecimal.ZERO) == 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00786",
					new Exception("Nro único do cabeçalho não encontrado."));
		}

		DynamicVO cabVR = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoVendaRapida",
				new Object[] { nuCVR });

		cabNota = createVObySource(this.dwfFacade, cabVR, "CabecalhoNota");

		Element cabecalho = this.buildElement(cabNota, "cabecalho");
		Element itens = this.convertIVRToIte(nuCVR);
		Element nota = new Element("nota");
		nota.setAttribute("nuCVR", nuCVR.toString());
		nota.setAttribute("confirmacaoCentralNota", XMLUtils.getAttributeAsString(this.params, "confirmacaoCentralNota"));
		nota.setAttribute("atualizaPrecoItemPedCompra",  XMLUtils.getAttributeAsString(this.params, "atualizaPrecoItemPedCompra"));
		
		
		// Always sends compensar as false, whatever the request contains.
		nota.setAttribute("compensar","false");		
				
		// The TOP attributes are added only when the sale header has a linked TOP. Otherwise the
		// note element carries no tipMov, nuncaIncluirConfirmada or CODMODDOC.
		if(cabVR.asDymamicVO("TipoOperacao")!=null) {
			nota.setAttribute("tipMov", cabNota.asString("TipoOperacao.TIPMOV"));
			nota.setAttribute("nuncaIncluirConfirmada", cabNota.asString("TipoOperacao.NAOINCCONF"));
			nota.setAttribute("CODMODDOC", cabNota.asBigDecimalOrZero("TipoOperacao.CODMODDOC").toString());
			
		}
		
		if(this.params.getChild("txProperties")!=null) {
			// O elemento já pertence a params; adiciona uma cópia para não violar o pai único do JDOM
			nota.addContent((Element) this.params.getChild("txProperties").clone());
		}
		
		
		nota.addContent(cabecalho);
		nota.addContent(itens);

		return nota;
	}
	
}
