package br.com.meldaria.mgecomercial.model.centrais.cac;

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
import br.com.meldaria.modelcore.comercial.ConversorUnidadeProduto;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import javax.ejb.SessionBean;
import org.jdom.Element;

/**
 * Session bean that splits an item's import data by proportion and manages its delivery forecasts.
 * The four value fields are overwritten on each declaration or addition processed, so after a call
 * they hold the last values read, not totals.
 */
public class CACSPBean implements SessionBean {

	private BigDecimal vlrPISIMP = BigDecimal.ZERO;
	private BigDecimal vlrCOFINSIMP = BigDecimal.ZERO;
	private BigDecimal vlrAFRMM = BigDecimal.ZERO;
	private BigDecimal vlrDESC = BigDecimal.ZERO;

	/**
	 * Reports whether the item has any TGFIII row. The result set and session are closed even on
	 * an early return.
	 */
	private Boolean temDeclaracaoImportacao(EntityFacade entityFacade, DynamicVO itemOriginalVO) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = entityFacade.getJdbcWrapper();

			NativeSql queTemDeclaracaoImportacao = new NativeSql(jdbc);
			queTemDeclaracaoImportacao.appendSql(
					"SELECT 1 FROM TGFIII III WHERE III.NUNOTA = :NUNOTA AND III.SEQUENCIA = :SEQUENCIA");
			queTemDeclaracaoImportacao.setNamedParameter("NUNOTA", itemOriginalVO.getProperty("NUNOTA"));
			queTemDeclaracaoImportacao.setNamedParameter("SEQUENCIA", itemOriginalVO.getProperty("SEQUENCIA"));

			ResultSet rset = null;
			try {
				rset = queTemDeclaracaoImportacao.executeQuery();
				if (rset.next()) {
					return true;
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		return false;
	}

	public void desmembrarDadosImportacao(boolean primeiroItem, BigDecimal proporcaoItem, BigDecimal nuNota, BigDecimal sequencia, BigDecimal baseImpostoTGFIII, BigDecimal vlrDesPaduaTGFIII, BigDecimal vlrImpostoTGFIII, BigDecimal vlrIOFTGFIII) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();

		PersistentLocalEntity impostosImportacao = null;
		DynamicVO impostosImportacaoTGFIIIVO = null;
		// The first item updates the existing row for (nuNota, sequencia). Every other item gets a
		// new row carrying the scaled totals.
		if (primeiroItem) {
			impostosImportacao = entityFacade.findEntityByPrimaryKey("ImpostosImportacao", new Object[]{nuNota, sequencia});
			impostosImportacaoTGFIIIVO = (DynamicVO) impostosImportacao.getValueObject();
		} else {
			impostosImportacaoTGFIIIVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("ImpostosImportacao");
		}

		// Each part is rounded to 2 places on its own, so the parts can differ from the total by
		// cents. For example, 10.00 × 0.3333 = 3.333 becomes 3.33.
		impostosImportacaoTGFIIIVO.setProperty("BASEIMPOSTO", BigDecimalUtil.getRounded(baseImpostoTGFIII.multiply(proporcaoItem), 2));
		impostosImportacaoTGFIIIVO.setProperty("VLRDESPADUA", BigDecimalUtil.getRounded(vlrDesPaduaTGFIII.multiply(proporcaoItem), 2));
		impostosImportacaoTGFIIIVO.setProperty("VLRIMPOSTO", BigDecimalUtil.getRounded(vlrImpostoTGFIII.multiply(proporcaoItem), 2));
		impostosImportacaoTGFIIIVO.setProperty("VLRIOF", BigDecimalUtil.getRounded(vlrIOFTGFIII.multiply(proporcaoItem), 2));

		if (primeiroItem){
			impostosImportacao.setValueObject((EntityVO) impostosImportacaoTGFIIIVO);
		} else {
			impostosImportacaoTGFIIIVO.setProperty("NUNOTA", nuNota);
			impostosImportacaoTGFIIIVO.setProperty("SEQUENCIA", sequencia);
			impostosImportacaoTGFIIIVO.setProperty("CODUSU", codUsuLogado);
			impostosImportacaoTGFIIIVO.setProperty("DHALTER", TimeUtils.getNow());

			entityFacade.createEntity("ImpostosImportacao", (EntityVO) impostosImportacaoTGFIIIVO);
		}
	}

	@SuppressWarnings("rawtypes")
	private void desmembrarDadosDeclaracao(boolean primeiroItem, BigDecimal proporcaoItem, BigDecimal nuNota, BigDecimal sequencia, Collection<DynamicVO> declaracoesTGFIDI, Collection<DynamicVO> adicoesTGFIAD) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO declaracaoImportacaoOriginal = null;
		DynamicVO declaracaoTGFIDIVO = null;
		Iterator iteratorDeclaracoes = declaracoesTGFIDI.iterator();
		while (iteratorDeclaracoes.hasNext()){
			DynamicVO declaracaoTGFIDIVOItem = (DynamicVO) iteratorDeclaracoes.next();
			declaracaoTGFIDIVOItem.setAceptTransientProperties(true);

			// Records the unsplit value once, in a transient property, the first time this VO is
			// seen. Later calls scale that stored value instead of the already-scaled one. With
			// VLRPISIMP 100 and proportions 0.6 then 0.4, this gives 60.00 and 40.00 rather than
			// 0.4 × 60 = 24.00.
			if (!declaracaoTGFIDIVOItem.containsProperty("VLRPISIMPORIG"))
				declaracaoTGFIDIVOItem.setProperty("VLRPISIMPORIG", declaracaoTGFIDIVOItem.asBigDecimalOrZero("VLRPISIMP"));

			if (!declaracaoTGFIDIVOItem.containsProperty("VLRCOFINSIMPORIG"))
				declaracaoTGFIDIVOItem.setProperty("VLRCOFINSIMPORIG", declaracaoTGFIDIVOItem.asBigDecimalOrZero("VLRCOFINSIMP"));

			if (!declaracaoTGFIDIVOItem.containsProperty("VLRAFRMMORIG"))
				declaracaoTGFIDIVOItem.setProperty("VLRAFRMMORIG", declaracaoTGFIDIVOItem.asBigDecimalOrZero("VLRAFRMM"));

			vlrPISIMP = declaracaoTGFIDIVOItem.asBigDecimalOrZero("VLRPISIMPORIG");
			vlrCOFINSIMP = declaracaoTGFIDIVOItem.asBigDecimalOrZero("VLRCOFINSIMPORIG");
			vlrAFRMM = declaracaoTGFIDIVOItem.asBigDecimalOrZero("VLRAFRMMORIG");

			if (primeiroItem) {
				declaracaoImportacaoOriginal = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("DeclaracaoImportacao", new Object[]{nuNota, sequencia, declaracaoTGFIDIVOItem.getProperty("SEQDI")});
				declaracaoTGFIDIVO = declaracaoImportacaoOriginal.buildClone();
			} else {
				// For non-first items the caller's VO itself is rewritten and inserted. That is
				// why the ORIG values above must survive between calls.
				declaracaoTGFIDIVO = declaracaoTGFIDIVOItem;
			}

			declaracaoTGFIDIVO.setProperty("VLRPISIMP", BigDecimalUtil.getRounded(vlrPISIMP.multiply(proporcaoItem), 2));
			declaracaoTGFIDIVO.setProperty("VLRCOFINSIMP", BigDecimalUtil.getRounded(vlrCOFINSIMP.multiply(proporcaoItem), 2));
			declaracaoTGFIDIVO.setProperty("VLRAFRMM", BigDecimalUtil.getRounded(vlrAFRMM.multiply(proporcaoItem), 2));

			if (primeiroItem){
				entityFacade.saveEntity("DeclaracaoImportacao", (EntityVO) declaracaoTGFIDIVO);
			} else {
				// Only SEQUENCIA is replaced, so the new row keeps NUNOTA and SEQDI from the
				// source declaration.
				declaracaoTGFIDIVO.setProperty("SEQUENCIA", sequencia);
				entityFacade.createEntity("DeclaracaoImportacao", (EntityVO) declaracaoTGFIDIVO);
			}

			// Passes the source item, not the clone, so additions are matched on the source
			// declaration's SEQDI.
			desmembrarDadosAdicao(primeiroItem, proporcaoItem, nuNota, sequencia, declaracaoTGFIDIVOItem, adicoesTGFIAD);
		}
	}

	@SuppressWarnings("rawtypes")
	private void desmembrarDadosAdicao(boolean primeiroItem, BigDecimal proporcaoItem, BigDecimal nuNota, BigDecimal sequencia, DynamicVO declaracaoTGFIDIVOItem, Collection<DynamicVO> adicoesTGFIAD) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO adicoesImportacaoOriginal = null;
		DynamicVO adicaoTGFIADVO = null;
		Iterator iteratorAdicoes = adicoesTGFIAD.iterator();
		while (iteratorAdicoes.hasNext()){
			DynamicVO adicaoTGFIADVOItem = (DynamicVO) iteratorAdicoes.next();
			adicaoTGFIADVOItem.setAceptTransientProperties(true);

			// VLRDESCORIG is captured for every addition, even ones not matched to this
			// declaration. This keeps later passes on the unscaled value.
			if (!adicaoTGFIADVOItem.containsProperty("VLRDESCORIG"))
				adicaoTGFIADVOItem.setProperty("VLRDESCORIG", adicaoTGFIADVOItem.asBigDecimalOrZero("VLRDESC"));

			// All additions are walked for each declaration; only those with the same SEQDI are
			// split under it.
			if (adicaoTGFIADVOItem.getProperty("SEQDI").equals(declaracaoTGFIDIVOItem.getProperty("SEQDI"))) {
				vlrDESC = adicaoTGFIADVOItem.asBigDecimalOrZero("VLRDESCORIG");

				if (primeiroItem) {
					adicoesImportacaoOriginal = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("AdicoesImportacao",
							new Object[]{
									adicaoTGFIADVOItem.getProperty("NUNOTA"),
									adicaoTGFIADVOItem.getProperty("SEQUENCIA"),
									adicaoTGFIADVOItem.getProperty("SEQDI"),
									adicaoTGFIADVOItem.getProperty("SEQAD")
							});
					adicaoTGFIADVO = adicoesImportacaoOriginal.buildClone();
				} else {
					adicaoTGFIADVO = adicaoTGFIADVOItem;
				}

				adicaoTGFIADVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(vlrDESC.multiply(proporcaoItem), 2));

				if (primeiroItem) {
					entityFacade.saveEntity("AdicoesImportacao", (EntityVO) adicaoTGFIADVO);
				} else {
					adicaoTGFIADVO.setProperty("SEQUENCIA", sequencia);
					entityFacade.createEntity("AdicoesImportacao", (EntityVO) adicaoTGFIADVO);
				}
			}
		}
	}

	/**
	 * Returns the summed ICMS base (CODIMP 1) of the item. It returns null, not zero, when there
	 * are no rows or the sum is zero or negative.
	 */
	private BigDecimal getBaseIcmsSemReducao(DynamicVO itemOriginalVO, EntityFacade entityFacade) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = entityFacade.getJdbcWrapper();

			NativeSql queIcmsDin = new NativeSql(jdbc);
			queIcmsDin.appendSql("SELECT SUM(BASE) FROM TGFDIN WHERE NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA AND CODIMP = 1");
			queIcmsDin.setNamedParameter("NUNOTA", itemOriginalVO.asBigDecimal("NUNOTA"));
			queIcmsDin.setNamedParameter("SEQUENCIA", itemOriginalVO.asBigDecimal("SEQUENCIA"));

			ResultSet rset = null;
			try {
				rset = queIcmsDin.executeQuery();
				if (rset.next()) {
					BigDecimal baseIcmsSemRed = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1));
					if (baseIcmsSemRed.doubleValue() > 0){
						return baseIcmsSemRed;
					}
				}
			}	finally {
				JdbcUtils.closeResultSet(rset);
			}
		}	finally {
			JdbcWrapper.closeSession(jdbc);
		}
		return null;
	}

	/**
	 * Impede a alteração do item de nota confirmada quando a TOP não permite.
	 */
	private void validaAlteracao(DynamicVO itemOriginalVO) {
		DynamicVO notaVO = itemOriginalVO.asDymamicVO("CabecalhoNota");
		if ("L".equals(notaVO.asString("STATUSNOTA"))) {
			DynamicVO topVO = notaVO.asDymamicVO("TipoOperacao");
			if (!topVO.asBoolean("ALTNFCONF")) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00196", new IllegalStateException(
						"Opera\u00e7\u00e3o n\u00e3o permitida pela TOP! A nota j\u00e1 est\u00e1 confirmada."));
			}
		}

	}

	/**
	 * Verifica se pode editar previsao de entrega.
	 */
	public void podeEditarProvisaoEntrega(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			Element itemNota = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "itemNota");

			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(itemNota, "NUNOTA");
			BigDecimal sequencia = XMLUtils.getRequiredAttributeAsBigDecimal(itemNota, "SEQUENCIA");

			boolean podeEditar = true;

			DynamicVO notaVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
			if ("L".equals(notaVO.asString("STATUSNOTA"))) {
				DynamicVO topVO = notaVO.asDymamicVO("TipoOperacao");
				podeEditar = "S".equals(topVO.asString("ALTNFCONF"));
			}

			if (podeEditar) {
				Collection<DynamicVO> previsoes = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("PrevisaoEntrega", "this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[]{nuNota, sequencia}));
				for (DynamicVO previsaoVO : previsoes) {
					if (previsaoVO.asBigDecimalOrZero("QTDENTREGUE").doubleValue() > 0) {
						podeEditar = false;
						break;
					}
				}
			}

			XMLUtils.addContentElement(serviceCtx.getBodyElement(), "podeEditar", podeEditar ? "S" : "N");

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Replaces all forecasts of the item with those in the request. The existing rows are removed
	 * before validation, so any rejection must roll back to keep them.
	 */
	public void salvarProvisaoEntrega(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			Element params = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "params");

			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(params, "NUNOTA");
			BigDecimal seq = XMLUtils.getRequiredAttributeAsBigDecimal(params, "SEQUENCIA");

			DynamicVO itemVo = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[]{nuNota, seq});
			DynamicVO cabVo = itemVo.asDymamicVO("CabecalhoNota");

			BigDecimal acumulado = BigDecimal.ZERO;

			// Converts each QTD using the item's own unit setup before it is stored or summed.
			ConversorUnidadeProduto coversorUnidade = new ConversorUnidadeProduto();
			coversorUnidade.configurarPeloItemVO(itemVo);

			entityFacade.removeByCriteria(new FinderWrapper("PrevisaoEntrega", "this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[]{nuNota, seq}));
			for (Element previsaoElem : params.getChildren("previsao")) {

				BigDecimal qtd = coversorUnidade.converte(XMLUtils.getRequiredContentChildAsBigDecimal(previsaoElem, "QTD"), true);
				// Only exactly zero is rejected here.
				if (qtd.doubleValue() == 0) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00197", new IllegalStateException(
							"Não é possível incluir uma previsão com valor zero."));
				}

				Timestamp previsao = XMLUtils.getRequiredContentChildAsTimeStamp(previsaoElem, "DTPREV");
				acumulado = acumulado.add(qtd);

				// A forecast dated the same as DTNEG is accepted; only earlier dates fail.
				if (previsao.getTime() < cabVo.asTimestamp("DTNEG").getTime()) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00198", new IllegalStateException(
							"A data de previsão deve ser posterior à data de negociação."));
				}

				DynamicVO previsaoVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("PrevisaoEntrega");
				previsaoVO.setProperty("NUNOTA", nuNota);
				previsaoVO.setProperty("SEQUENCIA", seq);
				previsaoVO.setProperty("QTD", qtd);
				previsaoVO.setProperty("DTPREV", previsao);

				entityFacade.createEntity("PrevisaoEntrega", (EntityVO) previsaoVO);

			}

			// Compared as doubles, so scale differences such as 10 and 10.000 still match. An
			// empty forecast list only passes when QTDNEG is zero.
			if (acumulado.doubleValue() != itemVo.asBigDecimal("QTDNEG").doubleValue()) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00199", new IllegalStateException(
						"O total negociado não bate com o total provisionado."));
			}

		} catch (Exception e) {
			// Rolls back so the removal and any inserts already made are undone with the failure.
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
}
