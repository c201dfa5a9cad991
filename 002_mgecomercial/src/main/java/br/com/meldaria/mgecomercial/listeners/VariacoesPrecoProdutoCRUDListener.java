/*
 * Computes, for each price exception row handed to the listener, the change of its sale value
 * against an earlier value read from the database, and writes the result back into the same row
 * objects. afterResult opens one JDBC session, loads a single named SQL query once, and runs it
 * for every row with parameters taken from that row. Each row always gets VARIACAO and VLRANT set:
 * zero when no earlier value is found or it rounds to zero, otherwise the percentage change and
 * the earlier value. The session is closed in a finally block.
 */
package br.com.meldaria.mgecomercial.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.crudlisteners.ParallelableDataSetLoader;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Also marked ParallelableDataSetLoader, a marker the platform's CRUD framework can use when
 * loading data sets.
 */
public class VariacoesPrecoProdutoCRUDListener extends CRUDServiceListenerAdapter implements ParallelableDataSetLoader {

	/**
	 * Called with the result rows; it changes them in place, so callers see VARIACAO and VLRANT on
	 * the same objects they passed in.
	 */
	@Override
	public void afterResult(@SuppressWarnings("rawtypes") Collection excecoesVOsCol) throws Exception {

		JdbcWrapper jdbcWrapper = null;

		List<DynamicVO> excecoesVOs = new ArrayList<DynamicVO>();

		try {

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = entityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			NativeSql buscaVariacaoNativeSql = new NativeSql(jdbcWrapper);
			buscaVariacaoNativeSql.loadSql(this.getClass(), "queVariacao.sql");
			// The same statement runs once per row, so reusing it avoids preparing the query again
			// for every iteration.
			buscaVariacaoNativeSql.setReuseStatements(true);

			DynamicVO excecaoVO;
			for (@SuppressWarnings("unchecked")
			Iterator<DynamicVO> iterator = excecoesVOsCol.iterator(); iterator.hasNext();) {
				excecaoVO = iterator.next();

				// The earlier value is searched relative to the vigor date of the row's price
				// table.
				buscaVariacaoNativeSql.setNamedParameter("DTANT",
						excecaoVO.asTimestamp("TabelaPreco." + "DTVIGOR"));
				buscaVariacaoNativeSql.setNamedParameter("CODPROD", excecaoVO.asBigDecimal("CODPROD"));
				buscaVariacaoNativeSql.setNamedParameter("CODTAB", excecaoVO.asBigDecimal("TabelaPreco.CODTAB"));
				ResultSet buscaVariacaoResultSet = buscaVariacaoNativeSql.executeQuery();

				// Defaults are set before the query result is read, so a row with no match still
				// carries zero in both fields.
				excecaoVO.setProperty("VARIACAO", BigDecimal.ZERO);
				excecaoVO.setProperty("VLRANT", BigDecimal.ZERO);
				// Only the first row of the result is used; any further rows are ignored.
				if (buscaVariacaoResultSet.next()) {
					BigDecimal valorVenda = excecaoVO.asBigDecimalOrZero("VLRVENDA");
					BigDecimal valorAnterior = BigDecimalUtil
							.getRounded(BigDecimalUtil.getValueOrZero(buscaVariacaoResultSet.getBigDecimal("VLRANT")),
									3);
					// Guards the division below; a zero earlier value would otherwise throw
					// ArithmeticException.
					if (valorAnterior.compareTo(BigDecimal.ZERO) == 0) {
						excecaoVO.setProperty("VARIACAO", BigDecimal.ZERO);
						excecaoVO.setProperty("VLRANT", BigDecimal.ZERO);
					} else {
						// Percentage change from VLRANT to VLRVENDA, e.g. sale 12.5 and earlier 10
						// gives 12.5 / 10 = 1.25, minus 1 = 0.25, times 100 = 25, then getRounded
						// to 2.
						excecaoVO.setProperty("VARIACAO", BigDecimalUtil.getRounded(
								BigDecimalUtil
										.getRounded(valorVenda, 3).divide(valorAnterior,
												new MathContext(64,
														RoundingMode.HALF_UP))
										.subtract(BigDecimal.ONE,
												new MathContext(64,
														RoundingMode.HALF_UP))
										.multiply(BigDecimalUtil.valueOf("100")),
								2));
						excecaoVO.setProperty("VLRANT", valorAnterior);
					}
				}
				excecoesVOs.add(excecaoVO);
			}

		} catch (Exception e) {
			// Any failure, including SQL errors, is passed to MGEModelException.throwMe instead of
			// propagating unchanged.
			MGEModelException.throwMe(e);
		} finally {
			jdbcWrapper.closeSession();
		}
	}
}
