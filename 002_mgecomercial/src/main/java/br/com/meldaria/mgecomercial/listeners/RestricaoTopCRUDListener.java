/*
 * Fills the DESCRICAO of operation-type restriction rows (TGFREP) with the name of the restricted
 * record. It runs after one row is updated and for every row of a query result. Both entry points
 * get a JDBC wrapper from the DWF facade, pass it to loadDescription and close the session in
 * finally. loadDescription itself neither opens nor closes it.
 */
package br.com.meldaria.mgecomercial.listeners;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.sql.ResultSet;
import java.util.Collection;

public class RestricaoTopCRUDListener extends CRUDServiceListenerAdapter {

	@Override
	public void afterUpdate(DynamicVO vo) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		
		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			loadDescription(jdbcWrapper, vo);
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}
	
	private void loadDescription(JdbcWrapper jdbc, DynamicVO vo)
			throws Exception {
		
		if ("S".equals(vo.asString("TIPREST"))) {
			vo.setProperty("DESCRICAO", vo.asString("SERIE"));
			return;
		}

		// CODCOLREST holds a code whose meaning depends on TIPREST. It can be a company, product
		// group, partner, product, sale type, user, seller, partner type, operation type (for both
		// D and I), local, region, nature, cost center or user group. The CASE picks the matching
		// name column, and a type with no branch yields NULL.
		NativeSql query = new NativeSql(jdbc);
		query.appendSql(" SELECT ");
		query.appendSql("    CASE ");
		query.appendSql("       WHEN REP.TIPREST = 'E' THEN ");
		query.appendSql("          (SELECT NOMEFANTASIA FROM TSIEMP EMP WHERE EMP.CODEMP = REP.CODCOLREST) ");
		query.appendSql("       WHEN REP.TIPREST = 'G' THEN ");
		query.appendSql("          (SELECT DESCRGRUPOPROD FROM TGFGRU GRU WHERE GRU.CODGRUPOPROD = REP.CODCOLREST) ");
		query.appendSql("       WHEN REP.TIPREST = 'A' THEN ");
		query.appendSql("          (SELECT NOMEPARC FROM TGFPAR PARC WHERE PARC.CODPARC = REP.CODCOLREST) ");
		query.appendSql("       WHEN REP.TIPREST = 'P' THEN ");
		query.appendSql("          (SELECT DESCRPROD FROM TGFPRO PRO WHERE PRO.CODPROD = REP.CODCOLREST) ");
		// Sale types and operation types have several rows per code by DHALTER, so only the row
		// with the latest DHALTER gives the description.
		query.appendSql("       WHEN REP.TIPREST = 'T' THEN ");
		query.appendSql("          (SELECT DESCRTIPVENDA FROM TGFTPV TPV WHERE TPV.CODTIPVENDA = REP.CODCOLREST AND TPV.DHALTER = (SELECT MAX(DHALTER) FROM TGFTPV TPV2 WHERE TPV2.CODTIPVENDA = TPV.CODTIPVENDA)) ");
		query.appendSql("       WHEN REP.TIPREST = 'U' THEN ");
		query.appendSql("          (SELECT NOMEUSU FROM TSIUSU USU WHERE USU.CODUSU = REP.CODCOLREST) ");
		query.appendSql("       WHEN REP.TIPREST = 'V' THEN ");
		query.appendSql("          (SELECT APELIDO FROM TGFVEN VEND WHERE VEND.CODVEND = REP.CODCOLREST) ");
		query.appendSql("       WHEN REP.TIPREST = 'L' THEN ");
		query.appendSql("          (SELECT DESCRTIPPARC FROM TGFTPP TIPPARC WHERE TIPPARC.CODTIPPARC = REP.CODCOLREST) ");
		query.appendSql("       WHEN REP.TIPREST = 'D' THEN ");
		query.appendSql("          (SELECT DESCROPER FROM TGFTOP TPO WHERE TPO.CODTIPOPER = REP.CODCOLREST AND TPO.DHALTER = (SELECT MAX(DHALTER) FROM TGFTOP TPO2 WHERE TPO2.CODTIPOPER = TPO.CODTIPOPER)) ");
		query.appendSql("       WHEN REP.TIPREST = 'I' THEN ");
		query.appendSql("          (SELECT DESCROPER FROM TGFTOP TPO WHERE TPO.CODTIPOPER = REP.CODCOLREST AND TPO.DHALTER = (SELECT MAX(DHALTER) FROM TGFTOP TPO2 WHERE TPO2.CODTIPOPER = TPO.CODTIPOPER)) ");
		query.appendSql("       WHEN REP.TIPREST = 'B' THEN ");
		query.appendSql("          (SELECT DESCRLOCAL FROM TGFLOC LOC WHERE LOC.CODLOCAL = REP.CODCOLREST) ");
		query.appendSql("       WHEN REP.TIPREST = 'R' THEN ");
		query.appendSql("          (SELECT NOMEREG FROM TSIREG REG WHERE REG.CODREG = REP.CODCOLREST) ");
		query.appendSql("       WHEN REP.TIPREST = 'N' THEN ");
		query.appendSql("          (SELECT DESCRNAT FROM TGFNAT NAT WHERE NAT.CODNAT = REP.CODCOLREST) ");
		query.appendSql("       WHEN REP.TIPREST = 'C' THEN ");
		query.appendSql("          (SELECT DESCRCENCUS FROM TSICUS CUS WHERE CUS.CODCENCUS = REP.CODCOLREST) ");
		query.appendSql("       WHEN REP.TIPREST = 'O' THEN ");
		query.appendSql("          (SELECT NOMEGRUPO FROM TSIGRU GRU WHERE GRU.CODGRUPO = REP.CODCOLREST) ");
		query.appendSql("    END AS DESCRICAO ");
		query.appendSql(" FROM ");
		query.appendSql("    TGFREP REP ");
		query.appendSql(" WHERE ");
		query.appendSql("    REP.CODTIPOPER = :CODTIPOPER AND ");
		query.appendSql("    REP.TIPREST = :TIPREST AND ");
		query.appendSql("    REP.CODCOLREST = :CODCOLREST AND ");
		query.appendSql("    REP.SERIE = :SERIE");
		query.setReuseStatements(true);
		
		// The row is located by its full key of operation type, restriction type, code and series,
		// bound as named parameters.
		query.setNamedParameter("CODTIPOPER", vo.getProperty("CODTIPOPER"));
		query.setNamedParameter("TIPREST", vo.getProperty("TIPREST"));
		query.setNamedParameter("CODCOLREST", vo.getProperty("CODCOLREST"));
		query.setNamedParameter("SERIE", vo.getProperty("SERIE"));
		
		ResultSet rs = query.executeQuery();
		
		// When no TGFREP row matches, DESCRICAO keeps the value it already had.
		if (rs.next()) {
			vo.setProperty("DESCRICAO", rs.getString("DESCRICAO"));
		}
		NativeSql.releaseResources(query);
	}

	@Override
	public void afterResult(Collection result) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		
		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			
			// Every row reuses the same connection within a single session.
			for (Object o : result) {
				DynamicVO vo = (DynamicVO) o;
				loadDescription(jdbcWrapper, vo);
			}
		} finally {
			jdbcWrapper.closeSession();
		}
	}

}
