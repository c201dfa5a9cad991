/*
 * Helper routines for the item rows of a note: they fill an item value object from a request map,
 * sum the note's item totals and taxes from TGFITE, work out the final note value, and persist
 * items. Saving runs saveItensNota → incluirItem → setNewItem, then pricing through
 * MGEComercialUtil, then creation of the ItemNota entity. The EPI path skips setNewItem, may file
 * a quantity release request through validarSolicitacaoLiberacao and incluirSolicitacaoLiberacao,
 * and records an EPI movement. calcularTotalNota reads header fields such as VLRIPI, BASEICMS and
 * VLRICMS, which calcularTotalItens sets.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.EstoqueHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.TipoOperacaoVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGEComercialUtil;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;

/**
 * Every member is static, so no state is kept between calls. Each method that runs native SQL gets
 * its own JdbcWrapper from the DWF facade and closes it in a finally block.
 */
public class ItemNotaHelpper {
	
	/**
	 * Every map value read here is cast to String before conversion, so a non-String value throws
	 * ClassCastException. NUTAB is set only when its key is present, so an absent key leaves the
	 * VO's current NUTAB untouched. Every other key is read unconditionally, and a missing one
	 * hands null to the converter or setter.
	 */
	public static void setDadosItemNota(ItemNotaVO itemVO, Map dados,EstoqueHelpper.TipoAtualizacaoEstoque tipoAtualEst) throws Exception {
		itemVO.setCODPROD(ComercialUtils.converterToBigDecimal((String)dados.get("CODPROD")));
		itemVO.setUSOPROD((String)dados.get("USOPROD"));
		itemVO.setCODVOL((String)dados.get("CODVOL"));
		itemVO.setQTDNEG(ComercialUtils.converterToBigDecimal((String)dados.get("QTDNEG")));
		itemVO.setVLRUNIT(ComercialUtils.converterToBigDecimal((String)dados.get("VLRUNIT")));
		itemVO.setVLRTOT(ComercialUtils.converterToBigDecimal((String)dados.get("VLRTOT")));
		itemVO.setVLRDESC(ComercialUtils.converterToBigDecimal((String)dados.get("VLRDESC")));
		itemVO.setPERCDESC(ComercialUtils.converterToBigDecimal((String)dados.get("PERCDESC")));
		itemVO.setVLRCUS(ComercialUtils.converterToBigDecimal((String)dados.get("VLRCUS")));
		itemVO.setCODEMP(ComercialUtils.converterToBigDecimal((String)dados.get("CODEMP")));
		itemVO.setCODLOCALORIG(ComercialUtils.converterToBigDecimal((String)dados.get("CODLOCALORIG")));
		if(dados.containsKey("NUTAB")) {
			itemVO.setNUTAB(ComercialUtils.converterToBigDecimal((String)dados.get("NUTAB")));
		}
		itemVO.setCONTROLE((String)dados.get("CONTROLE"));
		// The stock-update and reservation flags come from the chosen TipoAtualizacaoEstoque, not
		// from the map.
		itemVO.setATUALESTOQUE(tipoAtualEst.atualEstoque);
		itemVO.setRESERVA(tipoAtualEst.reserva);
		// The item's user is the logged-in user from the Jape session, cast to BigDecimal, and the
		// map cannot override it.
		itemVO.setCODUSU((BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado"));
	}
	
	public static BigDecimal calcularTotalItens(CabecalhoNotaVO notaVO, String IPIIncideICMS, String topSomaSubst) throws Exception {
	    BigDecimal result = BigDecimalUtil.ZERO_VALUE;
	    JdbcWrapper jdbcWrapper = null;
	    try {
	      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
	      jdbcWrapper = dwfFacade.getJdbcWrapper();
	      NativeSql sql = new NativeSql(jdbcWrapper);
	      // This is the only bind value, and it fills the NUNOTA placeholder in the WHERE clause.
	      sql.addParameter(notaVO.getNUNOTA());
	      StringBuffer buf = new StringBuffer();
	      buf.append("SELECT SUM(VLRTOT + VLRIPI - VLRDESC - VLRREPRED) as SOMA, ");
	      buf.append("SUM(BASESUBSTIT) as SOMABASESUBSTIT, ");
	      buf.append("SUM(BASESUBSTSEMRED) as SOMABASESUBSTITSEMRED, ");
	      buf.append("SUM(VLRSUBST) as SOMAVLRSUBST, ");
	      buf.append("SUM(CASE WHEN USOPROD='D' THEN 0 ELSE VLRDESC END) as SOMADESCONTO, ");
	      buf.append("SUM(BASEIPI) as SOMABASEIPI, ");
	      buf.append("SUM(VLRIPI) as SOMAVLRIPI, ");
	      buf.append("SUM(BASEICMS) as SOMABASEICMS, ");
	      buf.append("SUM(VLRICMS) as SOMAVLRICMS, ");
	      buf.append("SUM((CASE WHEN VLRCUS=0 THEN VLRTOT ELSE VLRCUS * QTDNEG END) + VLRIPI) as SOMAPRECO, ");
	      // SOMAMP repeats the SOMA expression for USOPROD 'D' rows only, so subtracting it below
	      // removes those rows from the returned total.
	      buf.append("SUM((CASE WHEN USOPROD='D' THEN VLRTOT  + VLRIPI - VLRDESC - VLRREPRED ELSE 0 END)) as SOMAMP, ");
	      buf.append("SUM(CASE WHEN USOPROD='D' THEN 0 ELSE VLRREPRED END) as SOMADESCONTORED, ");
	      buf.append("SUM(CASE WHEN VLRSUBST = 0 THEN BASEICMS + VLRIPI ELSE 0 END) as SOMASEMST, ");
	      buf.append("SUM(CASE WHEN VLRSUBST = 0 THEN VLRICMS ELSE 0 END) as SOMAICMSSEMST, ");
	      // Cost is CUSTO * QTDNEG, split between USOPROD 'S' and every row that is neither 'S'
	      // nor 'D'. 'D' rows count toward neither cost total.
	      buf.append("SUM(CASE WHEN USOPROD='S' THEN CUSTO * QTDNEG ELSE 0 END) as SOMACUSTOSERV, ");
	      buf.append("SUM(CASE WHEN USOPROD<>'S' AND USOPROD<>'D' THEN CUSTO * QTDNEG ELSE 0 END) as SOMACUSTOPROD, ");
	      buf.append("SUM(CASE WHEN USOPROD='S' THEN VLRTOT + VLRIPI - VLRDESC - VLRREPRED ELSE 0 END) as SOMASERVICO ");
	      buf.append("FROM TGFITE ");
	      buf.append("WHERE NUNOTA = ? AND SEQUENCIA > 0");
	      ResultSet rs = sql.executeQuery(buf);
	      // SUM with no GROUP BY returns one row even when no item matches, and getDouble reads
	      // its NULLs as 0. A note without items therefore gets zero totals.
	      double soma = 0.0D;
	      double somaServico = 0.0D;
	      double somaCustoServ = 0.0D;
	      double somaCustoProd = 0.0D;
	      double somaDesconto = 0.0D;
	      double somaDescontoRed = 0.0D;
	      double somaBaseIPI = 0.0D;
	      double somaVlrIPI = 0.0D;
	      double indBaseIPI = 0.0D;
	      double dobAliqIPI = 0.0D;
	      double somaBaseICMS = 0.0D;
	      double somaVlrICMS = 0.0D;
	      double somaBaseSubstSemRed = 0.0D;
	      double indBaseICMS = 0.0D;
	      double dobAliqICMS = 0.0D;
	      double somaBaseSUBST = 0.0D;
	      double somaBaseSTItens = 0.0D;
	      double somaVlrSUBST = 0.0D;
	      double somaVlrSTItens = 0.0D;
	      double somaSemST = 0.0D;
	      boolean temIPI = false;
	      if (rs.next()) {
	        // For example, an 'R' row with VLRTOT 100, VLRIPI 10 and VLRDESC 5 plus a 'D' row
	        // worth 20 give SOMA 125 and SOMAMP 20, so soma is 105.
	        soma = rs.getDouble("SOMA") - rs.getDouble("SOMAMP");
	        somaServico = rs.getDouble("SOMASERVICO");
	        somaCustoServ = rs.getDouble("SOMACUSTOSERV");
	        somaCustoProd = rs.getDouble("SOMACUSTOPROD");
	        somaDesconto = rs.getDouble("SOMADESCONTO");
	        somaDescontoRed = rs.getDouble("SOMADESCONTORED");
	        somaBaseIPI = rs.getDouble("SOMABASEIPI");
	        somaVlrIPI = rs.getDouble("SOMAVLRIPI");
	        // The presence of IPI is decided by a positive summed IPI base, not by the summed IPI
	        // value.
	        temIPI = (somaBaseIPI > 0.0D);
	        if (temIPI) {
	          if (soma > 0.0D)
	            indBaseIPI = somaBaseIPI / (soma + somaDescontoRed - somaVlrIPI);
	          dobAliqIPI = somaVlrIPI / somaBaseIPI;
	        }
	        somaBaseICMS = rs.getDouble("SOMABASEICMS");
	        somaVlrICMS = rs.getDouble("SOMAVLRICMS");
	        if (somaBaseICMS > 0.0D) {
	          if (soma != 0.0D)
	            if ("S".equals(IPIIncideICMS)) {
	              indBaseICMS = somaBaseICMS / (soma + somaDescontoRed);
	            } else {
	              indBaseICMS = somaBaseICMS / (soma + somaDescontoRed - somaVlrIPI);
	            }
	          dobAliqICMS = somaVlrICMS / somaBaseICMS;
	        }
	        somaBaseSubstSemRed = rs.getDouble("SOMABASESUBSTITSEMRED");
	        somaBaseSUBST = rs.getDouble("SOMABASESUBSTIT");
	        somaBaseSTItens = somaBaseSUBST;
	        somaVlrSUBST = rs.getDouble("SOMAVLRSUBST");
	        somaVlrSTItens = somaVlrSUBST;
	        somaSemST = rs.getDouble("SOMASEMST");
	      } 
	      // Only the totals are written back, each rounded to 2 decimals. The discount total
	      // excludes 'D' rows because of the CASE in SOMADESCONTO.
	      notaVO.setVLRDESCTOTITEM(BigDecimalUtil.getRounded(somaDesconto, 2));
	      notaVO.setVLRREPREDTOT(BigDecimalUtil.getRounded(somaDescontoRed, 2));
	      notaVO.setBASEIPI(BigDecimalUtil.getRounded(somaBaseIPI, 2));
	      notaVO.setVLRIPI(BigDecimalUtil.getRounded(somaVlrIPI, 2));
	      notaVO.setBASEICMS(BigDecimalUtil.getRounded(somaBaseICMS, 2));
	      notaVO.setVLRICMS(BigDecimalUtil.getRounded(somaVlrICMS, 2));
	      notaVO.setBASESUBSTIT(BigDecimalUtil.getRounded(somaBaseSUBST, 2));
	      notaVO.setBASESUBSTSEMRED(BigDecimalUtil.getRounded(somaBaseSubstSemRed, 2));
	      // The ST value is rounded to 2 decimals, like the other totals.
	      notaVO.setVLRSUBST(BigDecimalUtil.getRounded(somaVlrSUBST, 2));
	      notaVO.setTOTALCUSTOSERV(BigDecimalUtil.getRounded(somaCustoServ, 2));
	      notaVO.setTOTALCUSTOPROD(BigDecimalUtil.getRounded(somaCustoProd, 2));
	      // The net goods total is only returned, not stored on notaVO.
	      result = BigDecimalUtil.getRounded(soma, 2);
	      if ("N".equals(topSomaSubst)) {}
	    } finally {
	      // Closing in finally releases the session even when the query or a setter throws.
	      if (jdbcWrapper != null)
	        jdbcWrapper.closeSession();
	    } 
	    return result;
	  }
	
	  /**
	   * Builds the final note value from the items total vlrNota plus header charges, tracking two
	   * figures alongside it. vlrNotaAux accumulates the value the current ICMS base relates to.
	   * dif holds the part of vlrNota that is kept out of that comparison. When vlrNotaAux differs
	   * from vlrNota - dif, the ICMS base and value on notaVO are rescaled by that ratio. Null
	   * header amounts count as zero throughout.
	   */
	  public static BigDecimal calcularTotalNota(CabecalhoNotaVO notaVO, TipoOperacaoVO top, String ipiIncICMS, BigDecimal vlrNota, double vlrSubst) throws Exception {
	    double aliquota = 0.0D;
	    double dif = 0.0D;
	    double impostos = 0.0D;
	    double vlrNotaAux = vlrNota.doubleValue();
	    // Example: vlrNota 1000, ipiIncICMS 'S', VLRIPI 50 and vlrSubst 30 give dif 80 and
	    // vlrNotaAux 920. With VLRIRF 10, dif then drops to 70.
	    if ("S".equals(ipiIncICMS))
	      dif = (notaVO.getVLRIPI() != null) ? notaVO.getVLRIPI().doubleValue() : 0.0D; 
	    dif += vlrSubst;
	    vlrNotaAux -= dif;
	    // IRF and service discount are subtracted here, which mirrors how somaValorNota
	    // treats them. This keeps vlrNota - dif in line with vlrNotaAux.
	    dif = dif - ((notaVO.getVLRIRF() != null) ? notaVO.getVLRIRF().doubleValue() : 0.0D) - ((notaVO.getVLRDESCSERV() != null) ? notaVO.getVLRDESCSERV().doubleValue() : 0.0D);
	    // The example continues: with the other header amounts null, somaValorNota turns 1000 into
	    // 990. Then 990 - 70 = 920 equals vlrNotaAux, so no ICMS rescale happens.
	    vlrNota = somaValorNota(vlrNota, notaVO);
	    // With TIPIPIEMB 'I', VLREMB is added to both vlrNota and vlrNotaAux. IPIEMB is added to
	    // vlrNota unless SOMARIPI is 'N'. When both IPI flags hold it is added to vlrNota once
	    // more; otherwise it is added to dif.
	    if ("I".equals(notaVO.getTIPIPIEMB())) {
	      vlrNota = BigDecimalUtil.valueOf(vlrNota.doubleValue() + ((notaVO.getVLREMB() != null) ? notaVO.getVLREMB().doubleValue() : 0.0D));
	      if (!"N".equals(top.getSOMARIPI()))
	        vlrNota = BigDecimalUtil.valueOf(vlrNota.doubleValue() + ((notaVO.getIPIEMB() != null) ? notaVO.getIPIEMB().doubleValue() : 0.0D)); 
	      vlrNotaAux += (notaVO.getVLREMB() != null) ? notaVO.getVLREMB().doubleValue() : 0.0D;
	      // The company lookup in ipiIncICMS runs only when the caller's flag is 'S', because &&
	      // short-circuits.
	      if ("S".equals(ipiIncICMS) && ipiIncICMS(notaVO.getCODEMP())) {
	        vlrNota = BigDecimalUtil.valueOf(vlrNota.doubleValue() + ((notaVO.getIPIEMB() != null) ? notaVO.getIPIEMB().doubleValue() : 0.0D));
	      } else {
	        dif += (notaVO.getIPIEMB() != null) ? notaVO.getIPIEMB().doubleValue() : 0.0D;
	      } 
	    } 
	    // Freight with TIPFRETE 'S' always joins vlrNota. It enters vlrNotaAux only when
	    // BASEICMSFRETE is non-zero; otherwise it goes into dif.
	    if ("S".equals(notaVO.getTIPFRETE())) {
	      vlrNota = BigDecimalUtil.valueOf(vlrNota.doubleValue() + ((notaVO.getVLRFRETE() != null) ? notaVO.getVLRFRETE().doubleValue() : 0.0D));
	      double baseIcmsFrete = (notaVO.getBASEICMSFRETE() != null) ? notaVO.getBASEICMSFRETE().doubleValue() : 0.0D;
	      if (baseIcmsFrete != 0.0D) {
	        vlrNotaAux += (notaVO.getVLRFRETE() != null) ? notaVO.getVLRFRETE().doubleValue() : 0.0D;
	      } else {
	        dif += (notaVO.getVLRFRETE() != null) ? notaVO.getVLRFRETE().doubleValue() : 0.0D;
	      } 
	    } 
	    // Insurance counts toward vlrNotaAux when ICMSPROPSEG is 'S' or the com.seguro.incide.icms
	    // parameter is true, and goes into dif otherwise. The parameter is cast to Boolean and
	    // unboxed, so it must resolve to a non-null Boolean.
	    if ("S".equals(top.getICMSPROPSEG())) {
	      vlrNotaAux += (notaVO.getVLRSEG() != null) ? notaVO.getVLRSEG().doubleValue() : 0.0D;
	    } else if (((Boolean)MGECoreParameter.getParameter("com.seguro.incide.icms")).booleanValue()) {
	      vlrNotaAux += (notaVO.getVLRSEG() != null) ? notaVO.getVLRSEG().doubleValue() : 0.0D;
	    } else {
	      dif += (notaVO.getVLRSEG() != null) ? notaVO.getVLRSEG().doubleValue() : 0.0D;
	    } 
	    // VLRDESTAQUE, and VLRJURO when ICMSPROPJURO is 'S', are added only to vlrNotaAux, because
	    // somaValorNota already put both into vlrNota.
	    vlrNotaAux += (notaVO.getVLRDESTAQUE() != null) ? notaVO.getVLRDESTAQUE().doubleValue() : 0.0D;
	    if ("S".equals(top.getICMSPROPJURO()))
	      vlrNotaAux += (notaVO.getVLRJURO() != null) ? notaVO.getVLRJURO().doubleValue() : 0.0D; 
	    // Withheld INSS and withheld ISS lower vlrNota and dif by the same amount, so vlrNota -
	    // dif, the figure compared below, is not changed by them.
	    if ("S".equals(notaVO.getIRFRETIDO())) {
	      vlrNota = BigDecimalUtil.valueOf(vlrNota.doubleValue() - ((notaVO.getVLRINSS() != null) ? notaVO.getVLRINSS().doubleValue() : 0.0D));
	      dif -= (notaVO.getVLRINSS() != null) ? notaVO.getVLRINSS().doubleValue() : 0.0D;
	    } 
	    if ("S".equals(notaVO.getISSRETIDO())) {
	      vlrNota = BigDecimalUtil.valueOf(vlrNota.doubleValue() - ((notaVO.getVLRISS() != null) ? notaVO.getVLRISS().doubleValue() : 0.0D));
	      dif -= (notaVO.getVLRISS() != null) ? notaVO.getVLRISS().doubleValue() : 0.0D;
	    } 
	    // vlrNota is rounded to 2 decimals before the comparison, while vlrNotaAux and dif stay
	    // unrounded doubles.
	    vlrNota = BigDecimalUtil.getRounded(vlrNota, 2);
	    double baseICMS = (notaVO.getBASEICMS() != null) ? notaVO.getBASEICMS().doubleValue() : 0.0D;
	    double vlrDescTot = (notaVO.getVLRDESCTOT() != null) ? notaVO.getVLRDESCTOT().doubleValue() : 0.0D;
	    // Example: vlrNotaAux 920, vlrNota - dif 900, BASEICMS 800 and VLRICMS 96. All conditions
	    // hold since 920 ≠ 900 and 800 ≠ 900, so the base becomes 800 × 900 / 920 ≈ 782.61 and
	    // ICMS becomes 782.6087 × 0.12 ≈ 93.91.
	    if (vlrNotaAux != 0.0D && baseICMS != 0.0D && vlrNotaAux != vlrNota.doubleValue() - dif && (baseICMS != vlrNota.doubleValue() - dif || vlrDescTot == vlrNotaAux - (vlrNota.doubleValue() - dif))) {
	      double vlrICMS = (notaVO.getVLRICMS() != null) ? notaVO.getVLRICMS().doubleValue() : 0.0D;
	      // dobAliq is the effective ICMS rate of the current totals. It is taken before the base
	      // changes so the rate is kept.
	      double dobAliq = vlrICMS / baseICMS;
	      // proportional base; ICMS recomputed over it with the original rate
	      baseICMS *= (vlrNota.doubleValue() - dif) / vlrNotaAux;
	      notaVO.setBASEICMS(BigDecimalUtil.getRounded(baseICMS, 2));
	      notaVO.setVLRICMS(BigDecimalUtil.getRounded(baseICMS * dobAliq, 2));
	    } 
	    // When SOMARIPI is 'S', VLRIPI is subtracted from the returned value. This happens after
	    // the ICMS step, which therefore used vlrNota before this subtraction.
	    if ("S".equals(top.getSOMARIPI()))
	      vlrNota = BigDecimalUtil.valueOf(vlrNota.doubleValue() - ((notaVO.getVLRIPI() != null) ? notaVO.getVLRIPI().doubleValue() : 0.0D)); 
	    return vlrNota;
	  }
	  
	  /**
	   * Each element is persisted in order through incluirItem. A null or empty collection does
	   * nothing, each element must be an ItemNotaVO, and the first exception stops the remaining
	   * items.
	   */
	  public static void saveItensNota(Collection itens, CabecalhoNotaVO notaVO) throws Exception {
	    if (itens != null && !itens.isEmpty()) {
	      Iterator ite = itens.iterator();
	      while (ite.hasNext()) {
	        ItemNotaVO item = 
	    
	          (ItemNotaVO)ite.next();
	        incluirItem(item, notaVO);
	      } 
	    } 
	  }
	  
	  /**
	   * Uses the same loop as saveItensNota, but through incluirItemEPI, so the defaults from
	   * setNewItem are not applied.
	   */
	  public static void saveItensNotaEPI(Collection itens, CabecalhoNotaVO notaVO) throws Exception {
	    if (itens != null && !itens.isEmpty()) {
	      Iterator ite = itens.iterator();
	      while (ite.hasNext()) {
	        ItemNotaVO item = 
	    
	          (ItemNotaVO)ite.next();
	        incluirItemEPI(item, notaVO);
	      } 
	    } 
	  }
	  
	  /**
	   * Copies header keys onto a new item and sets its defaults. STATUSNOTA 'L' on the header is
	   * copied. Otherwise the item gets 'P' when the operation type has ADIARATUALEST 'S' and
	   * ATUALEST other than 'R', and 'A' in every other case. For example, ADIARATUALEST 'S' gives
	   * 'P' with ATUALEST 'B' but 'A' with 'R'.
	   */
	  private static void setNewItem(CabecalhoNotaVO notaVO, ItemNotaVO itemVO) {
	    TipoOperacaoVO topVO;
	    itemVO.setNUNOTA(notaVO.getNUNOTA());
	    itemVO.setCODEMP(notaVO.getCODEMP());
	    // The header's TipoOperacao must be a DynamicVO for this cast and wrap to succeed.
	    topVO = (TipoOperacaoVO)((DynamicVO)notaVO.getTipoOperacao()).wrapInterface(TipoOperacaoVO.class);
	    if ("L".equals(notaVO.getSTATUSNOTA())) {
	      itemVO.setSTATUSNOTA("L");
	    } else {
	      if ("S".equals(topVO.getADIARATUALEST()) && !"R".equals(topVO.getATUALEST())) {
	        itemVO.setSTATUSNOTA("P");
	      } else {
	        itemVO.setSTATUSNOTA("A");
	      } 
	    } 
	    // Items of a TIPMOV 'T' note are always set to PENDENTE 'N'; the others copy the header's
	    // PENDENTE.
	    if ("T".equals(notaVO.getTIPMOV())) {
	      itemVO.setPENDENTE("N");
	    } else {
	      itemVO.setPENDENTE(notaVO.getPENDENTE());
	    } 
	    // These zero values and CODVEND overwrite whatever the incoming VO already held.
	    itemVO.setBASESUBSTIT(BigDecimalUtil.ZERO_VALUE);
	    itemVO.setVLRSUBST(BigDecimalUtil.ZERO_VALUE);
	    itemVO.setVLRREPRED(BigDecimalUtil.ZERO_VALUE);
	    itemVO.setVLRDESCBONIF(BigDecimalUtil.ZERO_VALUE);
	    itemVO.setCODEXEC(BigDecimalUtil.ZERO_VALUE);
	    itemVO.setCODVEND(notaVO.getCODVEND());
	  }
	  
	  /**
	   * Header defaults are applied before pricing, so pricing runs on an item that already
	   * carries the note's NUNOTA, CODEMP and status. Only then is the ItemNota entity created.
	   */
	  private static void incluirItem(ItemNotaVO itemNotaVO, CabecalhoNotaVO notaVO) throws Exception {
	    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	    setNewItem(notaVO, itemNotaVO);
	    inicializaValorUnitario(notaVO, itemNotaVO);
	    PersistentLocalEntity itemNotaLc = dwfEntityFacade.createEntity("ItemNota", (EntityVO)itemNotaVO);
	    itemNotaVO = (ItemNotaVO)((DynamicVO)itemNotaLc.getValueObject()).wrapInterface(ItemNotaVO.class);
	  }
	  
	  /**
	   * Unlike incluirItem, only NUNOTA is copied from the header before pricing. After creation
	   * the VO is re-wrapped from the created entity, and that object supplies CODPROD, SEQUENCIA,
	   * QTDNEG and CODEMP to the release check and the EPI movement.
	   */
	  private static void incluirItemEPI(ItemNotaVO itemNotaVO, CabecalhoNotaVO notaVO) throws Exception {
	    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	    itemNotaVO.setNUNOTA(notaVO.getNUNOTA());
	    inicializaValorUnitario(notaVO, itemNotaVO);
	    PersistentLocalEntity itemNotaLc = dwfEntityFacade.createEntity("ItemNota", (EntityVO)itemNotaVO);
	    itemNotaVO = (ItemNotaVO)((DynamicVO)itemNotaLc.getValueObject()).wrapInterface(ItemNotaVO.class);
	    // The release check runs only for headers with STATUSNOTA 'A'. It passes event 36 and uses
	    // the item quantity as the requested value.
	    if ("A".equals(notaVO.getSTATUSNOTA()))
	      validarSolicitacaoLiberacao(notaVO.getNUNOTA(), BigDecimalUtil.valueOf(36L), itemNotaVO.getCODPROD(), itemNotaVO.getSEQUENCIA(), itemNotaVO.getQTDNEG(), notaVO.getCODUSU()); 
	    // An EPI movement is recorded for every item whatever the status, using the header's
	    // CODFUNC and DTNEG with the item's sequence.
	    ValidaEPIHelpper validaEPI = new ValidaEPIHelpper();
	    validaEPI.InsereMovimentoEPI(itemNotaVO.getCODEMP(), itemNotaVO.getCODPROD(), notaVO.getCODFUNC(), notaVO.getNUNOTA(), itemNotaVO.getSEQUENCIA(), notaVO.getDTNEG());
	  }
	  
	  /**
	   * Creates or updates the LiberacaoLimite row keyed by note, table, event, sequence and a
	   * fixed zero. PERCLIMITE is vlrLiberado as a percentage of vlrSolicitado: 5 released of 8
	   * requested gives 62.5. A null or zero request leaves it at 0.
	   */
	  private static void incluirSolicitacaoLiberacao(BigDecimal nuNota, BigDecimal evento, String tabela, BigDecimal vlrLiberado, BigDecimal vlrSolicitado, BigDecimal sequencia, String descricao, BigDecimal codUsoSolicitante) throws Exception {
	    BigDecimal perLimite = BigDecimalUtil.ZERO_VALUE;
	    if (vlrSolicitado != null && vlrSolicitado.doubleValue() != 0.0D)
	      perLimite = BigDecimalUtil.valueOf(vlrLiberado.doubleValue() / vlrSolicitado.doubleValue() * 100.0D); 
	    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	    PersistentLocalEntity entity = null;
	    // A FinderException means no matching row exists, so one is created below.
	    try {
	      entity = dwfEntityFacade.findEntityByPrimaryKey("LiberacaoLimite", new Object[] { nuNota, tabela, evento, sequencia, BigDecimalUtil.ZERO_VALUE });
	    } catch (FinderException fe) {
	      entity = null;
	    } 
	    if (entity == null) {
	      DynamicVO liberaLimite = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("LiberacaoLimite");
	      liberaLimite = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("LiberacaoLimite");
	      liberaLimite.setProperty("NUCHAVE", nuNota);
	      liberaLimite.setProperty("TABELA", tabela);
	      liberaLimite.setProperty("EVENTO", evento);
	      liberaLimite.setProperty("SEQUENCIA", sequencia);
	      liberaLimite.setProperty("CODUSUSOLICIT", codUsoSolicitante);
	      // A new request is stamped with the current time, and its total, previous value and
	      // releasing user start at zero.
	      liberaLimite.setProperty("DHSOLICIT", new Timestamp(System.currentTimeMillis()));
	      liberaLimite.setProperty("PERCLIMITE", perLimite);
	      liberaLimite.setProperty("VLRLIMITE", vlrLiberado);
	      liberaLimite.setProperty("VLRATUAL", vlrSolicitado);
	      liberaLimite.setProperty("VLRTOTAL", BigDecimalUtil.ZERO_VALUE);
	      liberaLimite.setProperty("VLRANTERIOR", BigDecimalUtil.ZERO_VALUE);
	      liberaLimite.setProperty("OBSERVACAO", descricao);
	      liberaLimite.setProperty("OBSERVACAO", descricao);
	      liberaLimite.setProperty("CODUSULIB", BigDecimalUtil.ZERO_VALUE);
	      dwfEntityFacade.createEntity("LiberacaoLimite", (EntityVO)liberaLimite);
	    } else {
	      DynamicVO liberaLimite = (DynamicVO)entity.getValueObject();
	      // When DHLIB is set, PERCLIMITE, VLRLIMITE and VLRATUAL stay as they are. Only the first
	      // change of the requested value is recorded, by keeping the old VLRATUAL as VLRANTERIOR
	      // while VLRANTERIOR and PERCANTERIOR are still zero.
	      if (liberaLimite.getProperty("DHLIB") != null) {
	        BigDecimal vlrAtual = BigDecimalUtil.getValueOrZero((BigDecimal)liberaLimite.getProperty("VLRATUAL"));
	        if (vlrAtual.doubleValue() != vlrSolicitado.doubleValue() && BigDecimalUtil.getValueOrZero((BigDecimal)liberaLimite.getProperty("VLRANTERIOR")).doubleValue() == 0.0D && BigDecimalUtil.getValueOrZero((BigDecimal)liberaLimite.getProperty("PERCANTERIOR")).doubleValue() == 0.0D) {
	          BigDecimal vlrtotal = BigDecimalUtil.getValueOrZero((BigDecimal)liberaLimite.getProperty("VLRTOTAL"));
	          if (vlrtotal.doubleValue() == 0.0D) {
	            liberaLimite.setProperty("PERCANTERIOR", BigDecimalUtil.ZERO_VALUE);
	          } else {
	            BigDecimal valor = BigDecimalUtil.getValueOrZero((BigDecimal)liberaLimite.getProperty("VLRATUAL"));
	            // Example: VLRATUAL 6 and VLRTOTAL 24 give PERCANTERIOR 25. A zero VLRTOTAL takes
	            // the branch above instead and avoids the division.
	            BigDecimal vlrAnterior = BigDecimalUtil.valueOf(valor.doubleValue() / vlrtotal.doubleValue() * 100.0D);
	            liberaLimite.setProperty("PERCANTERIOR", vlrAnterior);
	          } 
	          liberaLimite.setProperty("VLRANTERIOR", liberaLimite.getProperty("VLRATUAL"));
	        } 
	      } else {
	        // Without DHLIB the row simply takes the new limit, percentage and requested value.
	        liberaLimite.setProperty("PERCLIMITE", perLimite);
	        liberaLimite.setProperty("VLRLIMITE", vlrLiberado);
	        liberaLimite.setProperty("VLRATUAL", vlrSolicitado);
	      } 
	      // The value object is written back in both branches, even when nothing was changed.
	      entity.setValueObject((EntityVO)liberaLimite);
	    } 
	  }
	  
	  private static void inicializaValorUnitario(CabecalhoNotaVO notaVO, ItemNotaVO itemVO) throws Exception {
	    MGEComercialUtil.precificaItemNota(notaVO, itemVO);
	  }
	  
	  /**
	   * Reads the company's IPIINCICMS flag from TGFEMP. The result is true only for 'S', and
	   * false when no company row is found.
	   */
	  private static boolean ipiIncICMS(BigDecimal codEmp) throws Exception {
	    boolean result = false;
	    JdbcWrapper jdbcWrapper = null;
	    try {
	      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
	      jdbcWrapper = dwfFacade.getJdbcWrapper();
	      NativeSql sql = new NativeSql(jdbcWrapper);
	      StringBuffer buf = new StringBuffer();
	      buf.append("SELECT CALCICMS ,IPIINCICMS ");
	      buf.append("FROM TGFEMP WHERE CODEMP = ?");
	      sql.addParameter(codEmp);
	      ResultSet rs = sql.executeQuery(buf);
	      if (rs.next())
	        result = "S".equals(rs.getString("IPIINCICMS")); 
	    } finally {
	      if (jdbcWrapper != null)
	        jdbcWrapper.closeSession(); 
	    } 
	    return result;
	  }
	  
	  /**
	   * Null fields count as zero. Example: valorNota 1000 with VLRSEG 20, VLRJURO 5, VLRIRF 10
	   * and the rest null gives 1015.
	   */
	  private static BigDecimal somaValorNota(BigDecimal valorNota, CabecalhoNotaVO notaVO) {
	    double vlrNota = valorNota.doubleValue();
	    double vlrSeg = (notaVO.getVLRSEG() != null) ? notaVO.getVLRSEG().doubleValue() : 0.0D;
	    double vlrDestaque = (notaVO.getVLRDESTAQUE() != null) ? notaVO.getVLRDESTAQUE().doubleValue() : 0.0D;
	    double vlrIRF = (notaVO.getVLRIRF() != null) ? notaVO.getVLRIRF().doubleValue() : 0.0D;
	    double vlrDescServ = (notaVO.getVLRDESCSERV() != null) ? notaVO.getVLRDESCSERV().doubleValue() : 0.0D;
	    double vlrJuro = (notaVO.getVLRJURO() != null) ? notaVO.getVLRJURO().doubleValue() : 0.0D;
	    double vlrDesTot = (notaVO.getVLRDESCTOT() != null) ? notaVO.getVLRDESCTOT().doubleValue() : 0.0D;
	    return BigDecimalUtil.valueOf(vlrNota + vlrSeg + vlrDestaque - vlrIRF - vlrDescServ + vlrJuro + vlrDesTot);
	  }
	  
	  /**
	   * Does nothing unless com.usa.liberacao.limite is true. It looks up the released value for
	   * this item in TSILIB and files a request when no row exists or when qtdNeg exceeds that
	   * value. For example, qtdNeg 8 against VLRLIBERADO 5 files a request at 62.5%, while qtdNeg
	   * 5 files nothing.
	   */
	  private static void validarSolicitacaoLiberacao(BigDecimal nuNota, BigDecimal evento, BigDecimal codProd, BigDecimal sequencia, BigDecimal qtdNeg, BigDecimal codUsoSolicitante) throws Exception {
	    JdbcWrapper jdbcWrapper = null;
	    BigDecimal vlrLiberado = BigDecimalUtil.ZERO_VALUE;
	    if (((Boolean)MGECoreParameter.getParameter("com.usa.liberacao.limite")).booleanValue()) {
	      try {
	        String tabela = "TGFITE";
	        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	        jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
	        jdbcWrapper.openSession();
	        PreparedStatement ps = jdbcWrapper.getPreparedStatement("SELECT VLRLIBERADO FROM TSILIB WHERE NUCHAVE = ? AND TABELA = ? AND EVENTO = ? AND SEQUENCIA = ?");
	        ps.setBigDecimal(1, nuNota);
	        ps.setString(2, tabela);
	        ps.setBigDecimal(3, evento);
	        ps.setBigDecimal(4, sequencia);
	        ResultSet rs = ps.executeQuery();
	        if (rs.next()) {
	          // A NULL VLRLIBERADO reads as zero, so any positive quantity then triggers a
	          // request.
	          vlrLiberado = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VLRLIBERADO"));
	          if (qtdNeg.doubleValue() > vlrLiberado.doubleValue()) {
	            incluirSolicitacaoLiberacao(nuNota, evento, tabela, vlrLiberado, qtdNeg, sequencia, "", codUsoSolicitante);
	          }
	        } else {
	          // When no TSILIB row exists the released value is still zero, so the new request
	          // gets PERCLIMITE 0.
	          incluirSolicitacaoLiberacao(nuNota, evento, tabela, vlrLiberado, qtdNeg, sequencia, "", codUsoSolicitante);
	        } 
	      } finally {
	        if (jdbcWrapper != null)
	          jdbcWrapper.closeSession(); 
	      } 
	    } 
	  }

}
