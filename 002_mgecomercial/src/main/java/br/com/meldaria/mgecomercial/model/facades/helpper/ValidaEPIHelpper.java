/*
 * Decides whether a product is EPI by looking for it in TGFEPI, finds the EPI rule (return flag
 * and validity days) for the employee's function through TFPFUN, records a delivery in TGFMEPI and
 * reports the state of the employee's latest delivery. Each method opens its own JDBC session from
 * the DWF facade and closes it in finally. Calls can therefore nest: InsereMovimentoEPI keeps its
 * session open while buscaEPIbyFuncao opens two more. The String constants are the keys of the
 * maps passed between methods and back to callers.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ValidaEPIHelpper {
    /**
     * Map keys shared by validarEPI and buscaEPIbyFuncao; DTVALIDADE is also read as the TGFMEPI
     * column name.
     */
    public static final String EXIGEDEVOLUCAO = "EXIGEDEVOLUCAO";
	public static final String DTVALIDADE = "DTVALIDADE";
	/**
	 * Filled only by buscaEPIbyFuncao, and never null there.
	 */
	public static final String DIAS_VALIDADE = "DIAS_VALIDADE";
	
	/**
	 * Inserts one TGFMEPI row for a note item, so repeating the call for the same nuNota/sequencia
	 * adds no duplicate. dtValidade is a base date: it is stored as given when the employee's
	 * function has no rule, and otherwise moved forward by the rule's days.
	 */
	public void InsereMovimentoEPI(BigDecimal codEmp, BigDecimal codProd, BigDecimal codFunc, BigDecimal nuNota, BigDecimal sequencia, Timestamp dtValidade) throws Exception {
		JdbcWrapper jdbcWrapper = null;
        try {
        	// O produto é EPI e ainda não existe movimento de EPI para o item
        	if (protudoEhEPI(codProd) && existeMovimentoEPI(nuNota, sequencia) == false){
        		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        		jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
                // The session is opened only after both checks pass; finally closes it only if it
                // was opened.
                jdbcWrapper.openSession();        		
        		StringBuffer buf = new StringBuffer("INSERT INTO TGFMEPI (CODEMP, CODPROD, CODFUNC, NUNOTA, SEQUENCIA, DTVALIDADE) ");
        		buf.append("VALUES (?,?,?,?,?,?)");
        		PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());    		
        		ps.setBigDecimal(1, codEmp);
        		ps.setBigDecimal(2, codProd);
        		ps.setBigDecimal(3, codFunc);
        		ps.setBigDecimal(4, nuNota);
        		ps.setBigDecimal(5, sequencia);
        		
        		Map epi = buscaEPIbyFuncao(codFunc, codProd);
        		if (!epi.isEmpty()){
	        		BigDecimal diasValidade = (BigDecimal) epi.get(DIAS_VALIDADE);
	        		// Adds the rule's day count to the base timestamp, e.g. DIASVALIDADE 30 gives
	        		// 30 days later; a null DIASVALIDADE was turned into zero, leaving the date
	        		// unchanged.
	        		dtValidade = new Timestamp(TimeUtils.add(dtValidade.getTime(), diasValidade.intValue(), Calendar.DAY_OF_MONTH));
        		}
        		
        		ps.setTimestamp(6, dtValidade);
        		ps.executeUpdate();
        	}
        } finally {
            if (jdbcWrapper != null) jdbcWrapper.closeSession();        	
        }
	}
	
	/**
	 * True when TGFMEPI already has any row for this note and item sequence.
	 */
	private static boolean existeMovimentoEPI(BigDecimal nuNota, BigDecimal sequencia) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		try{
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			StringBuffer buf = new StringBuffer("SELECT EPI.NUNOTA FROM TGFMEPI EPI ");
			buf.append("WHERE EPI.NUNOTA = ? ");
			buf.append("AND EPI.SEQUENCIA = ? ");
			PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
			ps.setBigDecimal(1, nuNota);
			ps.setBigDecimal(2, sequencia);
			java.sql.ResultSet rs = ps.executeQuery();
			return rs.next();
		}
		finally{
			if (jdbcWrapper != null) jdbcWrapper.closeSession();
		}
	}

    /**
     * The returned map always holds EXIGEDEVOLUCAO and DTVALIDADE, possibly with null values; for
     * a product that is not EPI it also gets the key NAOEEPI with a null value, so callers must
     * test it with containsKey, not get.
     */
    public Map validarEPI(BigDecimal codFunc, BigDecimal codProd) throws Exception {
    	Map result = new HashMap();
    	result.put(EXIGEDEVOLUCAO, null);
    	result.put(DTVALIDADE, null);
    	EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbcWrapperMEPI = null;
  	    
        try {
	    	if (protudoEhEPI(codProd)){
	    		Map epi = buscaEPIbyFuncao(codFunc, codProd);	    				    		
	    		// Fails before any movement query when the employee's function has no rule for
	    		// this EPI; the exception is registered through SKError before it is thrown.
	    		if (epi.isEmpty()) throw (IllegalStateException) SKError.registry(TSLevel.ERROR,"COM_E00001", new IllegalStateException("EPI não Cadastrado para a função do funcionário!"));
	    		// Keeps only rows of the highest NUNOTA for this product and employee, joined with
	    		// TGFCAB to get that note's movement type.
	    		StringBuffer bufMEPI = new StringBuffer("SELECT MEPI.NUNOTA, MEPI.DTVALIDADE, CAB.TIPMOV ");
	    		bufMEPI.append("FROM TGFMEPI MEPI, TGFCAB CAB WHERE MEPI.CODPROD = ? ");
	    		bufMEPI.append("AND MEPI.CODFUNC = ? AND MEPI.NUNOTA  = CAB.NUNOTA ");
	    		bufMEPI.append("AND MEPI.NUNOTA = (SELECT MAX(NUNOTA)  FROM TGFMEPI M1 ");
	    		bufMEPI.append("WHERE MEPI.CODPROD = M1.CODPROD AND MEPI.CODFUNC = M1.CODFUNC)");
	    		
	    		jdbcWrapperMEPI = dwfEntityFacade.getJdbcWrapper();
				jdbcWrapperMEPI.openSession();
				
	    		PreparedStatement psMEPI = jdbcWrapperMEPI.getPreparedStatement(bufMEPI.toString());
				psMEPI.setBigDecimal(1, codProd);
				psMEPI.setBigDecimal(2, codFunc);
				ResultSet mepi = psMEPI.executeQuery();
				// Only the first row is read; if the latest note has several items of the product,
				// the database decides which one comes first.
				if (mepi.next()) {
					String tipMov = mepi.getString("TIPMOV");
					Timestamp dtValidade = mepi.getTimestamp(DTVALIDADE);
					if ("L".equals(tipMov)) {
						result.put(EXIGEDEVOLUCAO, "N"); // último movimento do tipo L: não exige devolução
						result.put(DTVALIDADE, null); // e não informa validade
					} else {
						// The return flag comes from the function's rule, the validity from the
						// latest movement.
						result.put(EXIGEDEVOLUCAO, epi.get(EXIGEDEVOLUCAO));
						result.put(DTVALIDADE, dtValidade);
					}
				}
				
				else {
					System.out.println("produto é um epi mas não existe nenhuma ocorrência para este funcionário");
					result.put(EXIGEDEVOLUCAO, "A"); // Sem movimento anterior para o funcionário: sem validade a informar
					result.put(DTVALIDADE, null);
				}
    		} else {
    			// O produto não é EPI
    			result.put("NAOEEPI", null);
    		}
        }
    	finally {
			if (jdbcWrapperMEPI != null) jdbcWrapperMEPI.closeSession();
    	}
		return result;
    }

	/**
	 * Resolves the employee's function code from TFPFUN, then reads the TGFEPI rule for that
	 * function and product. The map is empty when no rule row matches; otherwise it holds both
	 * EXIGEDEVOLUCAO and DIAS_VALIDADE.
	 */
	private Map buscaEPIbyFuncao(BigDecimal codFunc, BigDecimal codProd) throws Exception {
		Map result = new HashMap();
		JdbcWrapper jdbcWrapperFunc = null;
   		JdbcWrapper jdbcWrapperEPI = null;
   		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapperFunc = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapperFunc.openSession();
			StringBuffer bufFuncao = new StringBuffer("SELECT CODFUNCAO FROM TFPFUN WHERE CODFUNC = ? ");
			PreparedStatement psFuncao = jdbcWrapperFunc.getPreparedStatement(bufFuncao.toString());
			psFuncao.setBigDecimal(1, codFunc);
			
			BigDecimal codFuncao = null;
			ResultSet rsFuncao = psFuncao.executeQuery();
			if (rsFuncao.next()) {
				codFuncao = rsFuncao.getBigDecimal("CODFUNCAO");
			}

			StringBuffer bufEPI = new StringBuffer("SELECT EXIGEDEVOLUCAO, DIASVALIDADE FROM TGFEPI WHERE CODFUNCAO = ? AND CODPROD = ?");
			jdbcWrapperEPI = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapperEPI.openSession();
			PreparedStatement psEPI = jdbcWrapperEPI.getPreparedStatement(bufEPI.toString());
			psEPI.setBigDecimal(1, codFuncao);
			psEPI.setBigDecimal(2, codProd);
			
			ResultSet rsEPI = psEPI.executeQuery();
			if (rsEPI.next()) {
				String exigeDev = rsEPI.getString("EXIGEDEVOLUCAO");
				result.put(EXIGEDEVOLUCAO, exigeDev);
				
				BigDecimal diasValidade = rsEPI.getBigDecimal("DIASVALIDADE");
				// Storing zero lets InsereMovimentoEPI call intValue without a null check.
				diasValidade = diasValidade == null ? BigDecimalUtil.ZERO_VALUE : diasValidade;
				result.put(DIAS_VALIDADE, diasValidade);
			}
		}
		finally {
			if (jdbcWrapperFunc != null) jdbcWrapperFunc.closeSession();
    		if (jdbcWrapperEPI != null) jdbcWrapperEPI.closeSession();
		}
		return result;
	}

    /**
     * True when the product has at least one TGFEPI row for any function; the employee plays no
     * part.
     */
    public static boolean protudoEhEPI(BigDecimal codProd) throws Exception {
    	JdbcWrapper jdbcWrapper = null;
        try {
        	EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        	jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
        	jdbcWrapper.openSession();
        	PreparedStatement ps = jdbcWrapper.getPreparedStatement("SELECT DISTINCT EPI.CODPROD FROM TGFEPI EPI WHERE EPI.CODPROD = ? ");
        	ps.setBigDecimal(1, codProd);
        	ResultSet epi = ps.executeQuery();
        	
        	return epi.next();    			
    	}
        finally{
    		if(jdbcWrapper != null) jdbcWrapper.closeSession();
    	}
        
	}

	
	
}
