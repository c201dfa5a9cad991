/*
 * Rebuilds the financial rows of a quick-sale header identified by NUCVR. Headers with no positive
 * note value, or missing any required field, end with their FinanceiroVendaRapida rows removed.
 * Otherwise a note header is generated inside an autonomous transaction with its own JDBC session,
 * and CentralFinanceiro computes its financials. The resulting Financeiro records are read back by
 * NUNOTA and copied into fresh FinanceiroVendaRapida rows, which replace the old ones for that
 * NUCVR.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper.centralvendarapida;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.CollectionUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class FinanceiroCVRHelper {
	public static void refazerFinanceiro(BigDecimal nuCvr) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		final DynamicVO cabVRVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoVendaRapida", new Object[] { nuCvr });

		// compareTo <= 0 treats a negative note value the same as zero.
		if (cabVRVO.asBigDecimalOrZero("VLRNOTA").compareTo(BigDecimal.ZERO) <= 0) {
			// não se tem valor, remove finaceiros e não gera nada
			dwfFacade.removeByCriteria(new FinderWrapper("FinanceiroVendaRapida", "NUCVR = ?", new Object[] { nuCvr }));
			
			return;
		}
		
		// Generation runs in its own autonomous transaction with a session that is opened here and
		// closed in finally. The anonymous body returns Object, so the list travels back inside
		// ResumoFinanceiro.
		ResumoFinanceiro resumoFinanceiro = (ResumoFinanceiro) JapeSession.execWithAutonomousFakeTX(new JapeSession.NewTXBody() {
			public Object run() throws Exception {
				JdbcWrapper jdbc = null;
				ResumoFinanceiro resumo = new ResumoFinanceiro();
				try {
					jdbc = dwfFacade.getJdbcWrapper();
					jdbc.openSession();
					
					resumo.financeiros = gerarFinanceirosTGFFIN(dwfFacade, jdbc, cabVRVO);
				} finally  {
					JdbcWrapper.closeSession(jdbc);
				}
				
				return resumo;
			}
		});
		
		// A null summary or an empty list, for example from a header that failed isGeraCab, clears
		// the existing rows instead of copying any.
		if(resumoFinanceiro != null && CollectionUtils.isNotEmpty(resumoFinanceiro.financeiros)) {
			gerarFinanceirosTGFFVR(nuCvr, resumoFinanceiro.financeiros);
		} else {
			dwfFacade.removeByCriteria(new FinderWrapper("FinanceiroVendaRapida", "NUCVR = ?", new Object[] { nuCvr }));
		}
	}

	private static void gerarFinanceirosTGFFVR(BigDecimal nuCvr, Collection<DynamicVO> financeiros) throws Exception {
		
		if(nuCvr != null && CollectionUtils.isNotEmpty(financeiros)) {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			
			ValueObjectManager manager = ValueObjectManager.getSingleton();
			
			// Delete-then-insert, so running this again for the same NUCVR replaces the rows
			// instead of adding duplicates.
			dwfFacade.removeByCriteria(new FinderWrapper("FinanceiroVendaRapida", "NUCVR = ?", new Object[] { nuCvr }));
			
			for(DynamicVO finVO : financeiros) {
				DynamicVO finVRVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("FinanceiroVendaRapida");
				
				manager.copyValueObject(finVO, finVRVO);
				
				// The primary key, references and NUFVR are cleared so the copy keeps no key or
				// links from the source Financeiro record. Only NUCVR ties it to the header.
				finVRVO.setPrimaryKey(null);
				finVRVO.clearReferences();

				finVRVO.setProperty("NUFVR", null);
				finVRVO.setProperty("NUCVR", nuCvr);
				
				dwfFacade.createEntity("FinanceiroVendaRapida", (EntityVO) finVRVO);
			}
		}
	}
	
	
	private static Collection<DynamicVO> gerarFinanceirosTGFFIN(EntityFacade dwfFacade, JdbcWrapper jdbc, DynamicVO cabVRVO) throws Exception {
		// An incomplete header yields an empty list, which makes refazerFinanceiro remove the
		// existing rows.
		if(!isGeraCab(cabVRVO)) {
			return new ArrayList<DynamicVO>();
		}
		
		DynamicVO cabVO = CentralVendaRapidaHelper.gerarCabNotaVO(dwfFacade, jdbc, cabVRVO);
		
		CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
		
		// checarFinanceiro must run after inicializaNota, so the query below sees the financials
		// created for this note.
		centralFinanceiro.inicializaNota(cabVO, cabVO);
		centralFinanceiro.checarFinanceiro();

		return dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));
	}
	
	private static boolean isGeraCab(DynamicVO cabVRVO) throws Exception {
		// All eight fields must be non-null. For example, a header without DHTIPVENDA returns
		// false at the first null field.
		Collection<String> campos = Arrays.asList("CODPARC", "CODEMP", "CODTIPOPER", "CODTIPVENDA", "VLRNOTA", "DHTIPOPER", "DHTIPVENDA", "TIPMOV");
		
		for(String name : campos) {
			if(cabVRVO.getProperty(name) == null) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Holds the list returned from the autonomous transaction body.
	 */
	private static class ResumoFinanceiro {
		Collection<DynamicVO> financeiros;
 	}
}
