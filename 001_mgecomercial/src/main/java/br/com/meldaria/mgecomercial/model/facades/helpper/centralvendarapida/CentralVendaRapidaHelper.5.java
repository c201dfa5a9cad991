package br.com.meldaria.mgecomercial.model.facades.helpper.centralvendarapida;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.DBColumnMetadata;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.mgecomercial.model.facades.helpper.centralvendarapida.regras.ValidadoesBasicasItemPedidoVR;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.LiberacaoLimiteVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import org.jdom.Element;

public class CentralVendaRapidaHelper {
	private EntityFacade dwfFacade;
	private Element criterio;
	private Element params	= new Element("params");
	private ServiceContext ctx;
	private int paramDecVlrVolAlt;
	private boolean paramArredondaVlrDesc;
	private boolean paramArredondaDesconto2CasasDecimais;
	
	public static class ParamsCalcValor {
		private String campoAlterado;
		private DynamicVO cabVO;
		private DynamicVO itemVO;
		private String valorAnterior;
		private boolean manterPrecoInformado;
		private boolean recalculaDescQtd = true;
		
		public void setCampoAlterado(String campoAlterado) {
			this.campoAlterado = campoAlterado;
		}
		public void setItemVO(DynamicVO itemVO) {
			this.itemVO = itemVO;
		}
		public void setCabVO(DynamicVO cabVO) {
			this.cabVO = cabVO;
		}
		public void setValorAnterior(String valorAnterior) {
			this.valorAnterior = valorAnterior;
		}
		public void setManterPrecoInformado(boolean manterPrecoInformado) {
			this.manterPrecoInformado = manterPrecoInformado;
		}
		public void setRecalculaDescQtd(boolean recalculaDescQtd) {
			this.recalculaDescQtd = recalculaDescQtd;
		}
		

	}
	
	
	private DynamicVO getCabecalhoVO(BigDecimal nuCvr) throws Exception {
		DynamicVO cabVO = null;
		if(!BigDecimalUtil.isEmpty(nuCvr)) {
			cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoVendaRapida", new Object[]{nuCvr});
		}
		return cabVO;
	}

	private DynamicVO getProdutoVO(BigDecimal codProd) throws Exception {
		DynamicVO prodVO = null;
		if(!BigDecimalUtil.isEmpty(codProd)) {
			prodVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProd});
		}
		return prodVO;
	}
	
	/**
	 * VLRUNIT is rounded to the product's decimal places before multiplying, so VLRTOT matches
	 * what the user sees as unit price.
	 */
	private void calcularValorTotal(boolean recalculaDesconto,DynamicVO itemVO, DynamicVO prodVO, boolean alterandoPercentual, boolean volumeAlternativo) throws Exception {
		int decVlr = getCasasDecimais(volumeAlternativo, prodVO);
		itemVO.setProperty("VLRTOT", getVlrTotal(itemVO.asBigDecimalOrZero("QTDNEG"), BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRUNIT"), decVlr)));
		if(recalculaDesconto){
			recalculaValorDesconto(itemVO, prodVO, volumeAlternativo);
		}
	}
	
	/**
	 * The product is always rounded to 2 places regardless of the product's DECVLR.
	 */
	private BigDecimal getVlrTotal(BigDecimal qtd, BigDecimal vlrUnit) {
		BigDecimal result = qtd.multiply(vlrUnit, BigDecimalUtil.MATH_CTX);
		result = BigDecimalUtil.getRounded(result, 2);
		return result;
	}
	
	private void recalculaValorDesconto(DynamicVO itemVO, DynamicVO prodVO, boolean volumeAlternativo) throws Exception {
		BigDecimal curVlrDesc = BigDecimal.ZERO;
		
		// Both checks are needed: a zero QTDNEG would make the per-unit division above fail, and a
		// zero percentage leaves VLRDESC reset to zero.
		if((itemVO.asDouble("PERCDESC") != 0) && (itemVO.asDouble("QTDNEG") != 0)) {
			BigDecimal vlrTotParaDesc = itemVO.asBigDecimal("VLRTOT");
			BigDecimal percDesc = itemVO.asBigDecimal("PERCDESC");
			if (itemVO.containsProperty("__PERCDESC_MAX_PRECISAO")) {
				percDesc = itemVO.asBigDecimal("__PERCDESC_MAX_PRECISAO");
			}
			
			int casasDecimais = getCasasDecimais(volumeAlternativo, prodVO);
			
			// Discount value is VLRTOT * percent / 100, rounded to 2 places. When
			// __PERCDESC_MAX_PRECISAO is present it replaces PERCDESC so the value is not computed
			// from an already rounded percentage. Example: VLRTOT 33.33 at 10% gives 3.333, stored
			// as 3.33.
			curVlrDesc = BigDecimalUtil.getRounded(vlrTotParaDesc.multiply(percDesc).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX), 2);
			if(paramArredondaVlrDesc) {
				// With value-discount rounding on, the discount is spread per unit, rounded to the
				// product's decimal places, then multiplied back and rounded to 2. Example: 3.33
				// over QTDNEG 3 is 1.11 per unit, giving 3.33 again; over QTDNEG 7 at 2 places,
				// 0.48 per unit gives 3.36.
				curVlrDesc = BigDecimalUtil.getRounded(BigDecimalUtil.getRounded(curVlrDesc.divide(itemVO.asBigDecimal("QTDNEG"), BigDecimalUtil.MATH_CTX), casasDecimais).multiply(itemVO.asBigDecimal("QTDNEG")), 2);
			}
			// The percentage is written back at 6 places, so a later call uses the stored value
			// unless the transient high-precision property is still set.
			itemVO.setProperty("PERCDESC", BigDecimalUtil.getRounded(percDesc, 6));
		}
		
		itemVO.setProperty("VLRDESC", curVlrDesc);
	}
	
	private void ajustarCasasDecimaisDesconto(DynamicVO itemVO, DynamicVO prodVO, boolean volumeAlternativo) throws Exception {
		if (paramArredondaDesconto2CasasDecimais) {
			itemVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRDESC"), 2));
		} else {
			int decVlr = getCasasDecimais(volumeAlternativo, prodVO);
			itemVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRDESC"), decVlr));
		}
		
		BigDecimal totalParaDesc = itemVO.asBigDecimalOrZero("VLRTOT");
		// Without a total the percentage cannot be derived, so PERCDESC keeps its previous value
		// and only VLRDESC is adjusted.
		if (totalParaDesc.doubleValue() != 0.0) {
			itemVO.setProperty("PERCDESC"
					, BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRDESC").divide(totalParaDesc, BigDecimalUtil.MATH_CTX).multiply(BigDecimalUtil.CEM_VALUE), 2));
		}
	}
	
	/**
	 * Alternative volume uses the configured parameter; otherwise the product's DECVLR; with no
	 * product, 2 places.
	 */
	private int getCasasDecimais(boolean volumeAlternativo ,DynamicVO prodVO) throws Exception {
		if (volumeAlternativo) {
			return paramDecVlrVolAlt;
		} else {
			if (prodVO != null) {
				return prodVO.asInt("DECVLR");
			} 
		}
		return 2;
	}
	
	/**
	 * Only XML children that are already properties of the VO and known fields of ItemPedidoVR are
	 * copied; other tags are ignored silently. The conversion follows the column's Jape type, and
	 * unknown types are skipped.
	 */
	private void popularCamposItem(DynamicVO itemVO, Element itemElem) throws Exception {
		itemVO.setAceptTransientProperties(true);
		EntityDAO dao = dwfFacade.getDAOInstance("ItemPedidoVR");
		Map<String, EntityPropertyDescriptor> fields = dao.getSQLProvider().getAllFieldsByName();
		for(Element attr : itemElem.getChildren()) {
			String fieldName = attr.getName();
			if(itemVO.containsProperty(fieldName)) {
				EntityPropertyDescriptor epd = fields.get(fieldName);
				if (epd != null) {
					DBColumnMetadata cmd = epd.getColumnMetadata();
					// 0 = data/hora, 1 = texto, 2 = numero
					switch (cmd.getJapeType()) {
						case 0:
							itemVO.setProperty(fieldName, XMLUtils.getContentAsTimeStamp(attr));
							break;
						case 1:
							itemVO.setProperty(fieldName, XMLUtils.getContentAsString(attr));
							break;
						case 2:
							itemVO.setProperty(fieldName, XMLUtils.getContentAsBigDecimal(attr));
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * When grouping is on and a similar item exists, the incoming XML is rewritten with that
	 * item's SEQIVR and the summed QTDNEG, so the request becomes an update of the existing row
	 * instead of a new one.
	 */
	private DynamicVO insertUpdateItem(Element item, boolean agrupaItensSemelhantes) throws Exception {
		BarramentoRegra regras = BarramentoRegra.build(ValidadoesBasicasItemPedidoVR.class, "regrasCVR.xml", AuthenticationInfo.getCurrent());
		if(agrupaItensSemelhantes) {
			DynamicVO vo = getItemSemelhanteVO(item);
			if(vo != null) {
				// Soma a quantidade ao item semelhante existente e passa a atualizá-lo
				BigDecimal seqIvr = vo.asBigDecimalOrZero("SEQIVR");
				// A missing QTDNEG in the request counts as zero, so the existing quantity is
				// kept.
				BigDecimal qtdNeg = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(item, "QTDNEG"));
				qtdNeg = qtdNeg.add(vo.asBigDecimalOrZero("QTDNEG"), BigDecimalUtil.MATH_CTX);
				
				if(item.getChild("SEQIVR") != null) {
					item.getChild("SEQIVR").setText(String.valueOf(seqIvr));
				} else {
					XMLUtils.addContentElement(item, "SEQIVR", seqIvr);
				}
				if(item.getChild("QTDNEG") != null) {
					item.getChild("QTDNEG").setText(String.valueOf(qtdNeg));
				} else {
					XMLUtils.addContentElement(item, "QTDNEG", qtdNeg);
				}
			}
		}
		BigDecimal nuCVR = XMLUtils.getContentChildAsBigDecimal(item, "NUCVR");
		BigDecimal seqIVR = XMLUtils.getContentChildAsBigDecimal(item, "SEQIVR");
		DynamicVO itemVO = null;
		// Both keys must be filled for an update; a missing NUCVR or SEQIVR always leads to an
		// insert.
		if(!BigDecimalUtil.isEmpty(nuCVR) && !BigDecimalUtil.isEmpty(seqIVR)) {
			itemVO = updateItem(regras, item);
		}else {
			itemVO = insertItem(regras, item);
		}
		return itemVO;
	}
	
	private DynamicVO insertItem(BarramentoRegra regras, Element item) throws Exception {
		EntityDAO itemDAO = dwfFacade.getDAOInstance("ItemPedidoVR");
		DynamicVO itemVO = (DynamicVO) itemDAO.getDefaultValueObjectInstance();
		fillVoFields(item, itemVO, itemDAO);
		// An item without a header gets a freshly created header, and its NUCVR is copied to the
		// item before values are calculated.
		if(BigDecimalUtil.isEmpty(itemVO.asBigDecimal("NUCVR"))) {
			DynamicVO cabVO = insertCab(regras, null);
			itemVO.setProperty("NUCVR", cabVO.getProperty("NUCVR"));
		}
		// Values are recalculated as if the quantity changed, keeping the informed price and
		// without recalculating the quantity discount.
		ParamsCalcValor recalCampo = new ParamsCalcValor();
		recalCampo.campoAlterado = "QTDNEG";
		recalCampo.itemVO = itemVO;
		recalCampo.manterPrecoInformado = true;
		recalCampo.recalculaDescQtd = false;
		calculaValoresItem(recalCampo);
		// The state is built with no old VO and no entity, marking this as a creation for the
		// rules.
		PrePersistEntityState itemState = PrePersistEntityState.build(dwfFacade, itemDAO.getEntityName(), itemVO, null, null);
		regras.executeBefore(itemState);
		dwfFacade.createEntity("ItemPedidoVR", (EntityVO) itemVO);
		regras.executeAfter(itemState);
		return itemVO;
	}
	
	private DynamicVO updateItem(BarramentoRegra regras, Element newItem) throws Exception {
		BigDecimal nuCVR = XMLUtils.getContentChildAsBigDecimal(newItem, "NUCVR");
		BigDecimal seqIVR = XMLUtils.getContentChildAsBigDecimal(newItem, "SEQIVR");
		EntityDAO itemDAO = dwfFacade.getDAOInstance("ItemPedidoVR");
		PersistentLocalEntity itemEntity = dwfFacade.findEntityByPrimaryKey("ItemPedidoVR", new Object[]{nuCVR, seqIVR});
		DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
		// The clone is taken before the request fields are applied, so the rules can compare old
		// and new values.
		DynamicVO oldItemVO = itemVO.buildClone();
		fillVoFields(newItem, itemVO, itemDAO);
		PrePersistEntityState itemState = PrePersistEntityState.build(dwfFacade, itemDAO.getEntityName(), itemVO, oldItemVO, itemEntity);
		ParamsCalcValor recalCampo = new ParamsCalcValor();
		recalCampo.campoAlterado = "QTDNEG";
		recalCampo.itemVO = itemVO;
		recalCampo.manterPrecoInformado = true;
		recalCampo.recalculaDescQtd = false;
		calculaValoresItem(recalCampo);
		// Rules run after the recalculation, so they validate the final computed values before the
		// entity is written.
		regras.executeBefore(itemState);
		itemEntity.setValueObject((EntityVO) itemVO);
		regras.executeAfter(itemState);
		return itemVO;
	}
	
	public void removeItens() throws Exception {
		Element itens = XMLUtils.getChild(params, "itens");
		BarramentoRegra regras = BarramentoRegra.build(ValidadoesBasicasItemPedidoVR.class, "regrasCVR.xml", AuthenticationInfo.getCurrent());
		EntityDAO itemDao = dwfFacade.getDAOInstance("ItemPedidoVR");
		Iterator it = itens.getChildren().iterator();
		while(it.hasNext()) {
			Element item = (Element) it.next();
			BigDecimal nuCvr = XMLUtils.getContentChildAsBigDecimal(item, "NUCVR");
			BigDecimal seqIvr = XMLUtils.getContentChildAsBigDecimal(item, "SEQIVR");
			removeItem(regras, itemDao, nuCvr, seqIvr);
		}
	}
	
	/**
	 * With an empty SEQIVR the filter uses only NUCVR, so every item of that header is removed.
	 */
	private void removeItem(BarramentoRegra regras, EntityDAO itemDao, BigDecimal nuCvr, BigDecimal seqIvr) throws Exception {
		StringBuffer where = new StringBuffer();
		Collection params = new ArrayList();
		where.append(" this.NUCVR = ? ");
		params.add(nuCvr);
		if(!BigDecimalUtil.isEmpty(seqIvr)) {
			where.append(" AND this.SEQIVR = ? ");
			params.add(seqIvr);
		}
		FinderWrapper finder = new FinderWrapper("ItemPedidoVR", where.toString(), params.toArray());
		Collection<PersistentLocalEntity> entities = dwfFacade.findByDynamicFinder(finder);
		for(PersistentLocalEntity itemEntity : entities) {
			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
			DynamicVO oldItemVO = itemVO.buildClone();
			PrePersistEntityState itemState = PrePersistEntityState.build(dwfFacade, itemDao.getEntityName(), itemVO, oldItemVO, itemEntity);
			// Each item is removed individually so the before and after rules run per row with the
			// deleting flag set.
			itemState.setDeleting(true);
			regras.executeBefore(itemState);
			itemEntity.remove();
			regras.executeAfter(itemState);
		}
	}
	
	private Element buildItemVRElement(DynamicVO itemVO) throws Exception {
		return buildItemVRElement(itemVO, null);
	}
	
	/**
	 * With no field list, every ItemPedidoVR field is emitted; with an empty VO an empty item
	 * element is returned.
	 */
	private Element buildItemVRElement(DynamicVO itemVO, Collection<String> fields) throws Exception {
		EntityDAO dao;
		Map<String, EntityPropertyDescriptor> epds;
		Element elem = new Element("item");
		if (itemVO != null) {
			if(CollectionUtils.isNotEmpty(fields)) {
				for(String fieldName : fields) {
					XMLUtils.addContentElement(elem, fieldName, (Object) itemVO.getProperty(fieldName));
				}
			} else {
				dao = dwfFacade.getDAOInstance("ItemPedidoVR");
				epds = dao.getSQLProvider().getAllFieldsByName();
				for (String fieldName : epds.keySet()) {
					XMLUtils.addContentElement(elem, fieldName, (Object) itemVO.getProperty(fieldName));
				}
			}
		}
		return elem;
	}
	
	/**
	 * Each source release is copied to the given key under the related table, keeping event,
	 * sequence, values and people.
	 */
	public Collection createSolicLib(Collection<LiberacaoSolicitada> liberacoesOrigem, BigDecimal chave) {
		Collection solicitacoesLiberacao = new ArrayList();
		//Copia as liberações de origem para a chave informada, na tabela relacionada.
		String tabela = "";
		for(LiberacaoSolicitada oldLib : liberacoesOrigem) {
			tabela = getTabelaRelacionada(oldLib.getTabela());
			LiberacaoSolicitada liberacao = new LiberacaoSolicitada(chave, tabela, oldLib.getEvento(), oldLib.getSequencia(), oldLib.getDescricao(), 
					oldLib.getVlrLimiteOriginal(), oldLib.getVlrTotal(), oldLib.getVlrAtual(), oldLib.getLiberador(), oldLib.getSolicitante());
			liberacao.setCodTipOper(oldLib.getCodTipOper());
			liberacao.setCodCenCus(oldLib.getCodCenCus());
			solicitacoesLiberacao.add(liberacao);
		}
		return solicitacoesLiberacao;
	}
	
	public static Collection getLiberacoesPendentes(BigDecimal chave) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection solicitacoesLiberacao = new ArrayList();
		Collection solicitacoesVoVR;
		//Coleta as liberações da chave nas tabelas TGFCVR, TGFIVR e TGFFVR.
		FinderWrapper where = new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ? AND this.TABELA IN ('TGFCVR', 'TGFIVR', 'TGFFVR')  ", new Object[]{chave});
		solicitacoesVoVR = dwfEntityFacade.findByDynamicFinderAsVO(where);
		
		if(CollectionUtils.isNotEmpty(solicitacoesVoVR)) {
			Iterator it = solicitacoesVoVR.iterator();
			LiberacaoSolicitada newLib = null;
			while(it.hasNext()) {
				DynamicVO vo = (DynamicVO) it.next();
				LiberacaoLimiteVO voTipado = (LiberacaoLimiteVO) ValueObjectManager.getSingleton().wrapInterface(vo, LiberacaoLimiteVO.class);
				
				newLib = LiberacaoSolicitada.createFromVo(voTipado);
				
				newLib.setDhLiberacao(voTipado.getDHLIB());
				solicitacoesLiberacao.add(newLib);
			}
		}
		
		return solicitacoesLiberacao;
	}
    
	private static void transporLiberacoesVR(EntityFacade dwfEntityFacade, Collection solicitacoesVoVR, BigDecimal newChave) throws Exception {
		Iterator it = solicitacoesVoVR.iterator();
		
		DynamicVO oldVO = null;
		DynamicVO newVO = null;
		String tabela = "";
		ValueObjectManager manager = ValueObjectManager.getSingleton();
		while (it.hasNext()) {
			oldVO = (DynamicVO) it.next();
			// Only releases already granted, with DHLIB filled, are carried over to the new key.
			if (oldVO.asTimestamp("DHLIB") != null) {
				
				tabela = getTabelaRelacionada(oldVO.asString("TABELA"));
				
				PersistentLocalEntity liberacaoEntity = LiberacaoAlcadaHelper.buscaTSILIB(newChave, tabela, oldVO.asInt("EVENTO"), oldVO.asBigDecimal("SEQUENCIA"));
				// An existing release for the same key, table, event and sequence is overwritten
				// instead of duplicated.
				if (liberacaoEntity != null) {
					newVO = ((DynamicVO) liberacaoEntity.getValueObject()).wrapInterface(LiberacaoLimiteVO.class);
					//Atualiza o registro de TSILIB que já existe para a nova chave.
					manager.copyValueObject(oldVO, newVO);
					newVO.setProperty("NUCHAVE", newChave);
					newVO.setProperty("TABELA", tabela);
					liberacaoEntity.setValueObject((EntityVO)newVO);
				} else {
					newVO = cloneVO(manager, oldVO, "LiberacaoLimite");
					newVO.setProperty("NUCHAVE", newChave);
					newVO.setProperty("TABELA", tabela);
					dwfEntityFacade.createEntity("LiberacaoLimite", (EntityVO) newVO);
				}
			}
		}
	}
	
	/**
	 * Does nothing when no criterion was set. The result set and statement are closed even if
	 * building an element fails.
	 */
	public void consultarProdutosAlt(JdbcWrapper jdbcWrapper) throws Exception{
		if (criterio != null) {
			// Parameter value 0 means the alternative relation is read in one direction only.
			boolean unidirecional = MGECoreParameter.getParameterAsInt("tipo.direcao.produto.alternativo") == 0;
			boolean permiteCadProdSubst = MGECoreParameter.getParameterAsBoolean("com.permite.cadastro.produtos.substitutos");
			
			Element produto = null;
	        Element produtos = new Element("produtos");
			
			PreparedStatement pstm = null;
	    	ResultSet rs = null;
	        try {
				pstm = buildQueryProdutosAlternativos(jdbcWrapper, unidirecional, permiteCadProdSubst);
				rs = pstm.executeQuery();
				ResultSetMetaData rsM = rs.getMetaData();
				SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
				while(rs.next()) {
					produto = buildProdutoElem(jdbcWrapper, rs, rsM, dtFormat, unidirecional, permiteCadProdSubst);
		        	fillProdutoOthersFields(rs, produto);
		        	produtos.addContent(produto);
		        }
		        ctx.getBodyElement().addContent(produtos);
	        } finally {
	        	JdbcUtils.closeResultSet(rs);
	        	JdbcUtils.closeStatement(pstm);
	        }
		}
	}
}
