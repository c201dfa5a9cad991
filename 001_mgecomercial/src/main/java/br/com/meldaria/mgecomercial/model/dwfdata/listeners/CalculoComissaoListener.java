/*
 * Builds the rows of the "ViewCabecalhoNota" view for commission calculation from a native SQL
 * query instead of the view's standard load. loadCustomData reads session flags to pick exactly
 * one seller-type query file, then appends the certification-center filters, the caller's compiled
 * criteria (with virtual view fields rewritten to real join columns), the movement-type filter and
 * the ordering. It expands the query's placeholders and runs it. buildVOsFromResultSet then turns
 * each row into a value object and fills in the seller and manager commission amounts. The facade,
 * JDBC wrapper and session fields are opened per call and closed in its finally block.
 */
package br.com.meldaria.mgecomercial.model.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * Listener whose loadCustomData supplies the data for "ViewCabecalhoNota". It relies on session
 * properties set before the call to choose the seller type.
 */
public class CalculoComissaoListener extends CRUDServiceListenerAdapter {
	
	/**
	 * Session property keys; each one is compared against the string "true" to turn on one seller
	 * type, except the ".codvend" key, which holds an optional seller code.
	 */
	private static final String VENDEDOR_CENTRO_RESULTADO = "comissao.tipoCalculo.vendedorCentroResultado";
	private static final String VENDEDOR_COMISSAO_MULTIPLA = "comissao.tipoCalculo.vendedorLancComissao";
	private static final String CODIGO_VENDEDOR_COMISSAO_MULTIPLA = VENDEDOR_COMISSAO_MULTIPLA + ".codvend";
	private static final String EXECUTANTE_ITEM = "comissao.tipoCalculo.executanteItem";
	private static final String VENDEDOR_ITEM = "comissao.tipoCalculo.vendedorItem";
	private static final String VENDEDOR_NOTA = "comissao.tipoCalculo.vendedorNota";
	
	private static final Map<String, String> FIELDS_ALIASES;
	
	/**
	 * 64 significant digits with HALF_UP keeps the division by 100 exact enough before the final
	 * rounding to 2 decimals.
	 */
	private static final MathContext MATH_CTX =  new MathContext(64, RoundingMode.HALF_UP);

	// Traduz os campos virtuais da view para as colunas reais das consultas
	static {
		// Reverse ordering matters because VGFCAB2.CODGERVEND is a prefix of the PARC, ITE and LAN
		// keys. Iterated in reverse, VGFCAB2.CODGERVENDPARC is rewritten to VENPARC.CODGER first;
		// otherwise it would become VEN.CODGERPARC.
		FIELDS_ALIASES = new TreeMap<String, String>(Collections.reverseOrder());
		FIELDS_ALIASES.put("VGFCAB2.CODGERVEND", "VEN.CODGER");
		FIELDS_ALIASES.put("VGFCAB2.CODVENDPARC", "PAR.CODVEND");
		FIELDS_ALIASES.put("VGFCAB2.CODGERVENDPARC", "VENPARC.CODGER");
		FIELDS_ALIASES.put("VGFCAB2.CODASSESSOR", "PAR.CODASSESSOR");
		FIELDS_ALIASES.put("VGFCAB2.CODGERASSESSOR", "VENASS.CODGER");

		FIELDS_ALIASES.put("VGFCAB2.CODVENDITE", "ITE.CODVEND");
		FIELDS_ALIASES.put("VGFCAB2.CODGERVENDITE", "VENITE.CODGER");

		FIELDS_ALIASES.put("VGFCAB2.CODEXEC", "ITE.CODEXEC");
		FIELDS_ALIASES.put("VGFCAB2.CODGEREXEC", "EXE.CODGER");

		FIELDS_ALIASES.put("VGFCAB2.CODVENDLAN", "CCM.CODVEND");
		FIELDS_ALIASES.put("VGFCAB2.CODGERVENDLAN", "VLN.CODGER");
	}

	/**
	 * Assigned at the start of each loadCustomData call; dwfFacade is also read by
	 * buildVOsFromResultSet while rows are built.
	 */
	private EntityFacade dwfFacade;
	private JdbcWrapper jdbc;
	private JapeSession.SessionHandle jape;
	
	/**
	 * Appends "AND (nullValue(<alias>.CODVEND,0) = 0 OR <rule>)", so rows without a seller in that
	 * join still pass. The rule's parameters are added in the same order as the fragments, keeping
	 * placeholders and values aligned. Example alias VEN gives "AND (nullValue(VEN.CODVEND,0) = 0
	 * OR ...".
	 */
	private void addFiltroCentral(CentralCertificacaoUtils.FiltroCentral filtroCentral, StringBuffer buf, NativeSql sql, String alias) {
		buf.append("AND (nullValue(${alias}.CODVEND,0) = 0 OR ");
		buf.append(filtroCentral.getWhere());
		StringUtils.replaceString("${alias}", alias, buf, true);
		if (filtroCentral.getParametros() != null) {
			sql.addParameter(filtroCentral.getParametros());
		}
		buf.append(") ");
	}
		
	/**
	 * Adds nothing when commission certification is off, no user is logged in, or the user has no
	 * cost-center rule. Otherwise it adds one filter per seller join used by the active seller
	 * types.
	 */
	private void addCertificacaoRegra(NativeSql sql) throws Exception {
		boolean usaCertificaoComissao = (Boolean) MGECoreParameter.getParameter("mgefin.usa.certificacao.comissao");
		if (!usaCertificaoComissao) {
			return;
		}

		CentralCertificacaoUtils.FiltroCentral filtroCentral;
		StringBuffer buf;

		BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
		if (codUsuarioLogado == null) {
			return;
		}

		// The rule is built once with the literal "${alias}" so addFiltroCentral can reuse the
		// same text for every join alias.
		filtroCentral = existeRegraCentralComissao(codUsuarioLogado, "Centro de Resultado", "${alias}", "CODCENCUSPAD", null);
		if (filtroCentral == null) {
			return;
		}

		buf = new StringBuffer("");

		if ("true".equals((String) JapeSession.getProperty(VENDEDOR_NOTA))) {
			
			buf = new StringBuffer("");
			addFiltroCentral(filtroCentral, buf, sql, "VEN");
			addFiltroCentral(filtroCentral, buf, sql, "VENPARC");
			addFiltroCentral(filtroCentral, buf, sql, "VENASS");			
			sql.appendSql(buf.toString());
			
		}

		if ("true".equals(JapeSession.getProperty(VENDEDOR_ITEM)) || "true".equals(JapeSession.getProperty(EXECUTANTE_ITEM))) {
			if ("true".equals(JapeSession.getProperty(VENDEDOR_ITEM))) {
				buf = new StringBuffer("");
				addFiltroCentral(filtroCentral, buf, sql, "VENITE");
				sql.appendSql(buf.toString());
			}

			if ("true".equals(JapeSession.getProperty(EXECUTANTE_ITEM))) {
				buf = new StringBuffer("");
				addFiltroCentral(filtroCentral, buf, sql, "VENEXEC");
				sql.appendSql(buf.toString());
			}

			if ("true".equals(JapeSession.getProperty(VENDEDOR_ITEM)) && "true".equals(JapeSession.getProperty(EXECUTANTE_ITEM))) {
				buf = new StringBuffer("");
				addFiltroCentral(filtroCentral, buf, sql, "VENITE");
				addFiltroCentral(filtroCentral, buf, sql, "VENEXEC");
				sql.appendSql(buf.toString());
			}
		}
		
		if ("true".equals(JapeSession.getProperty(VENDEDOR_COMISSAO_MULTIPLA))) {
			buf = new StringBuffer("");
			addFiltroCentral(filtroCentral, buf, sql, "VLN");
			sql.appendSql(buf.toString());
		}

		if ("true".equals(JapeSession.getProperty(VENDEDOR_CENTRO_RESULTADO))) {
			buf = new StringBuffer("");
			addFiltroCentral(filtroCentral, buf, sql, "VEN");
			addFiltroCentral(filtroCentral, buf, sql, "VENPARC");
			addFiltroCentral(filtroCentral, buf, sql, "VENASS");			
			addFiltroCentral(filtroCentral, buf, sql, "VENITE");
			addFiltroCentral(filtroCentral, buf, sql, "VENEXEC");
			addFiltroCentral(filtroCentral, buf, sql, "VLN");
			sql.appendSql(buf.toString());
		}
		
	}
	
	/**
	 * Returns null when the built rule has a null or empty WHERE, so callers treat "no rule text"
	 * the same as "no rule".
	 */
	private CentralCertificacaoUtils.FiltroCentral existeRegraCentralComissao(BigDecimal codUsu, String nomeInstanciaEstrangeira, String nomeAlias, String nomeColunaFK,
																CentralCertificacaoUtils.RegraBuilderCallBack callBack) throws Exception {
		CentralCertificacaoUtils.FiltroCentral filtroCentral;

		filtroCentral = CentralCertificacaoUtils.buildRegraCentral(codUsu, nomeInstanciaEstrangeira,
				nomeAlias, nomeColunaFK, callBack);

		if (StringUtils.getEmptyAsNull(filtroCentral.getWhere()) != null) {
			return filtroCentral;
		}

		return null;
	}
	
	/**
	 * Control flow: choose query file, load it, append filters and criteria, splice joins, expand
	 * placeholders, bind parameters, execute, build value objects. The seller types are mutually
	 * exclusive; each invalid combination raises its own registered error.
	 */
	@Override
	public Collection loadCustomData(FinderWrapper finder) throws Exception {
		
		Collection result = null;
		NativeSql sql;
		String queryVendedor = null;
		
		try {
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			jape = JapeSession.open();
			jdbc = dwfFacade.getJdbcWrapper();
			
			sql = new NativeSql(jdbc);
			
			// Ligações que não podem ser usadas no filtro para o tipo de vendedor escolhido
			Collection<String> ligacoesInvalidas = new ArrayList<String>();
			
			// Each seller type also lists the criteria links that cannot appear in the caller's
			// filter, because the chosen query does not join those tables.
			boolean vendedorNota = "true".equals((String) JapeSession.getProperty(VENDEDOR_NOTA));
			if (vendedorNota) {
				queryVendedor = "queVendNota.sql";
				ligacoesInvalidas.add("VendCompItem");
				ligacoesInvalidas.add("ExecutanteItem");
				ligacoesInvalidas.add("VendCompLancamento");
			}
			
			boolean vendedorExecItem = "true".equals((String) JapeSession.getProperty(VENDEDOR_ITEM))
					|| "true".equals((String) JapeSession.getProperty(EXECUTANTE_ITEM));
			if (vendedorExecItem) {
				if (vendedorNota) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00584",
							new IllegalArgumentException("'Vendedor/Executante dos itens' n\u00e3o pode ser combinado com outros vendedores!"));
				}
				ligacoesInvalidas.add("AssessorParceiro");
				ligacoesInvalidas.add("VendCompLancamento");
				
				if ("true".equals((String) JapeSession.getProperty(VENDEDOR_ITEM))) {
					queryVendedor = "queVendItem.sql";
				}
				if ("true".equals((String) JapeSession.getProperty(EXECUTANTE_ITEM))) {
					queryVendedor = "queExecItem.sql";
				}
				// When both item flags are set, the combined query overrides the single ones
				// chosen just above.
				if ("true".equals((String) JapeSession.getProperty(VENDEDOR_ITEM)) && "true".equals((String) JapeSession.getProperty(EXECUTANTE_ITEM))) {
					queryVendedor = "queVendExecItem.sql";
				}
			}
				
			boolean vendedorComissaoMultipla = "true".equals((String) JapeSession.getProperty(VENDEDOR_COMISSAO_MULTIPLA));
			if (vendedorComissaoMultipla) {
				if (vendedorNota || vendedorExecItem) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00585",
							new IllegalArgumentException("'Vend. do lan\u00e7. de comiss\u00e3o' n\u00e3o pode ser combinado com outros vendedores!"));
				}
				queryVendedor = "queVendLancCom.sql";
			}
			
			boolean vendedorCentroResultado = "true".equals((String) JapeSession.getProperty(VENDEDOR_CENTRO_RESULTADO));
			if (vendedorCentroResultado) {
				if (vendedorNota || vendedorExecItem || vendedorComissaoMultipla) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00586",
							new IllegalArgumentException("'Vend. do centro de resultado' n\u00e3o pode ser combinado com outros vendedores!"));
				}
				queryVendedor = "queVendCenRes.sql";
			}
			
			// Reached when no seller flag is "true"; without a query file there is nothing to run.
			if (queryVendedor == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00587",
						new IllegalArgumentException("Erro interno: nenhum tipo de vendedor foi selecionado!"));
			}
			
			sql.loadSql(CalculoComissaoListener.class, queryVendedor);
				
			if (vendedorComissaoMultipla) {
				// The seller-code filter is appended only when a code is present; otherwise every
				// seller of the commission entries is returned.
				final BigDecimal codVendedorComissaoMultipla = JapeSession.getPropertyAsBigDecimal(CODIGO_VENDEDOR_COMISSAO_MULTIPLA);
				if (codVendedorComissaoMultipla != null) {
					sql.appendSql(" AND (CCM.CODVEND = ");
					sql.appendSql(codVendedorComissaoMultipla.toString());
					sql.appendSql(") ");
				}
			}
			
			// Certification filters go in before the caller's criteria, so their parameters are
			// bound ahead of finder.getValues() at the end.
			addCertificacaoRegra(sql);
			
			EntityDAO dao = dwfFacade.getDAOInstance("ViewCabecalhoNota");
			
			EntityDAO.CompiledCriteria criteria = dao.buildCompiledCriteria(finder.getWhere(), finder.getValues());
			
			// The caller's criteria are joined to the conditions already in the loaded query and
			// the certification filters with AND.
			sql.appendSql(" AND ");
			
			// Detection is a plain substring search of the compiled WHERE. Any occurrence of a
			// forbidden link name, for instance "VendCompItem" under the note-seller type, aborts
			// the load.
			for (String ligacao : ligacoesInvalidas) {
				if (criteria.getWhere().indexOf(ligacao) > -1) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00588",
							new IllegalArgumentException("A liga\u00e7\u00e3o " + ligacao
							+ " n\u00e3o pode ser usada para filtrar este tipo de vendedor!"));
				}
			}
			
			StringBuffer compiledCriteriaBuf = new StringBuffer(criteria.getWhere().length() * 2);
			compiledCriteriaBuf.append(criteria.getWhere());
			
			// Virtual view fields are rewritten to their real join columns before the criteria
			// reach the query. FIELDS_ALIASES runs in reverse key order, so a key is replaced before
			// any key that is a prefix of it.
			for (String alias : FIELDS_ALIASES.keySet()) {
				StringUtils.replaceString(alias, FIELDS_ALIASES.get(alias), compiledCriteriaBuf, true);
			}

			sql.appendSql(compiledCriteriaBuf.toString());
			
			// Buyer mode restricts to movement types C, O and E; the default restricts to V, D and
			// P.
			if("true".equals(JapeSession.getProperty("comissao.calculo.calculaComprador"))) {
				sql.appendSql(" AND CAB.TIPMOV IN ('C', 'O', 'E')");
			} else {
				sql.appendSql(" AND CAB.TIPMOV IN ('V', 'D', 'P')");
			}
			 
			sql.appendSql(" ORDER BY CAB.NUNOTA");
			// Joins required by the criteria are spliced in just before the query's first WHERE.
			// This runs before ${tipo.movimento} and ${dados.vendedor} are expanded, so the WHERE
			// keywords of those subqueries are not yet in the buffer.
			String from = criteria.getFrom();
			
			// Insere as junções do critério logo antes do WHERE da consulta
			if (StringUtils.getEmptyAsNull(from) != null) {
				int whereIndex = sql.getSqlBuf().indexOf("WHERE");
				sql.getSqlBuf().insert(whereIndex - 1, from + " ");
			}
			
			// Must run after the alias rewrite. Otherwise VGFCAB2.CODGERVEND would already be
			// CAB.CODGERVEND and never match its alias; the remaining VGFCAB2 references point to
			// the note header table aliased CAB.
			StringUtils.replaceString("VGFCAB2", "CAB", sql.getSqlBuf(), true);
			
			// Replaces the movement type code with the OPCAO text registered for field TIPMOV of
			// TGFCAB whose VALOR equals the row's CAB.TIPMOV.
			String sqlTipoMovimento = "(SELECT OPCAO FROM TDDOPC OPC INNER JOIN TDDCAM CAM ON (OPC.NUCAMPO = CAM.NUCAMPO) WHERE CAM.NOMECAMPO = 'TIPMOV' AND NOMETAB='TGFCAB' AND VALOR=CAB.TIPMOV) AS TIPMOV";
			StringUtils.replaceString("${tipo.movimento}", sqlTipoMovimento, sql.getSqlBuf(), true);
						
			// Each subquery looks up the seller whose default cost center equals the note's cost
			// center and whose partner is the company owning that cost center. The three
			// subqueries return its code, manager and nickname.
			if (vendedorCentroResultado) {
				StringBuilder sqlVendCr = new StringBuilder();
								
				sqlVendCr.append(" (SELECT VEN.CODVEND FROM TGFEMP GE, TSIEMP SE, TGFVEN VEN");
				sqlVendCr.append("		WHERE GE.CODCENCUS = CAB.CODCENCUS");
				sqlVendCr.append("			AND GE.CODEMP = SE.CODEMP");
				sqlVendCr.append("			AND VEN.CODPARC = SE.CODPARC");
				sqlVendCr.append("			AND VEN.CODCENCUSPAD = CAB.CODCENCUS) AS CODVENDCR,");
				sqlVendCr.append("  (SELECT VEN.CODGER FROM TGFEMP GE, TSIEMP SE, TGFVEN VEN");
				sqlVendCr.append("		WHERE GE.CODCENCUS = CAB.CODCENCUS");
				sqlVendCr.append("			AND GE.CODEMP = SE.CODEMP");
				sqlVendCr.append("			AND VEN.CODPARC = SE.CODPARC");
				sqlVendCr.append("			AND VEN.CODCENCUSPAD = CAB.CODCENCUS) AS CODGERVENDCR,");
				sqlVendCr.append(" (SELECT VEN.APELIDO FROM TGFEMP GE, TSIEMP SE, TGFVEN VEN");
				sqlVendCr.append("  	WHERE GE.CODCENCUS = CAB.CODCENCUS");
				sqlVendCr.append("  		AND GE.CODEMP = SE.CODEMP");
				sqlVendCr.append("  		AND VEN.CODPARC = SE.CODPARC");
				sqlVendCr.append("  		AND VEN.CODCENCUSPAD = CAB.CODCENCUS) AS APELIDOVENDCR");
				
				StringUtils.replaceString("${dados.vendedor}", sqlVendCr.toString(), sql.getSqlBuf(), true);
				
			}
			
			// Finder values are bound last because the criteria text containing their placeholders
			// was appended after the certification filters.
			Collection params = Arrays.asList(finder.getValues());
			
			sql.addParameter(params);
			sql.setMaxRows(-1);
		
			ResultSet rset = sql.executeQuery();
		
			result = buildVOsFromResultSet(rset);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// Both the JDBC session and the Jape session are closed whether the query succeeded or
			// failed.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(jape);
		}
		
		return result;
	}

	/**
	 * For each row, creates a default view object keyed by NUNOTA and copies every column under
	 * its result-set name. It then lets the DAO populate the remaining view fields and adds both
	 * commission amounts. The value-object population and the commission steps are repeated for
	 * every row.
	 */
	@SuppressWarnings("unchecked")
	private Collection<DynamicVO> buildVOsFromResultSet(ResultSet rset) throws SQLException, Exception {
		Collection<DynamicVO> result = new ArrayList<DynamicVO>();

		ResultSetMetaData rsetMetadata = rset.getMetaData();
		
		while (rset.next()) {

			DynamicVO cabecalhoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ViewCabecalhoNota");
			
			cabecalhoVO.setPrimaryKey(rset.getBigDecimal("NUNOTA"));
						
			for (int i = 1; i <= rsetMetadata.getColumnCount(); i++) {
				String fieldName = rsetMetadata.getColumnName(i);
				
				// Column types are mapped by class: numbers are read as BigDecimal, dates as
				// Timestamp, and strings as String; anything else is kept as returned by
				// getObject.
				Class fieldClass = Class.forName(rsetMetadata.getColumnClassName(i));

				Object fieldValue = null;
				if (Number.class.isAssignableFrom(fieldClass)) {
					fieldValue = rset.getBigDecimal(fieldName);
				} else if (Date.class.isAssignableFrom(fieldClass)) {
					fieldValue = rset.getTimestamp(fieldName);
				} else if (String.class == fieldClass) {
					fieldValue = rset.getString(fieldName);
				} else {
					fieldValue = rset.getObject(fieldName);
				}

				cabecalhoVO.setProperty(fieldName, fieldValue);
			}
			
			dwfFacade.getDAOInstance("ViewCabecalhoNota").populateDeattachedValueObject(cabecalhoVO, null, true);
			
			calculaValorComissao(cabecalhoVO);

			calculaValorComissaoGerente(cabecalhoVO);
			
			result.add(cabecalhoVO);

		}
		
		return result;
	}

	/**
	 * VLRCOMISSAO = COMISSAO percent of VLRNOTA, rounded to 2 decimals; missing values count as
	 * zero. Example: VLRNOTA 1500 and COMISSAO 2.5 give 2.5 × 1500 = 3750, then / 100 = 37.50.
	 */
	private void calculaValorComissao(DynamicVO cabecalhoVO) {
		BigDecimal valorNota= cabecalhoVO.asBigDecimalOrZero("VLRNOTA");
		BigDecimal percComissao = cabecalhoVO.asBigDecimalOrZero("COMISSAO"); 
		BigDecimal vlrComissao = percComissao.multiply(valorNota).divide(BigDecimalUtil.CEM_VALUE, MATH_CTX);
		cabecalhoVO.setProperty("VLRCOMISSAO", BigDecimalUtil.getRounded(vlrComissao, 2));
	}

	/**
	 * Same rule for the manager: VLRCOMGER = COMGER percent of VLRNOTA. For example, COMGER 1 on a
	 * 1500 note gives 15.00.
	 */
	private void calculaValorComissaoGerente(DynamicVO cabecalhoVO) throws SQLException {
		BigDecimal valorNota= cabecalhoVO.asBigDecimalOrZero("VLRNOTA");
		BigDecimal percComissaoGer = cabecalhoVO.asBigDecimalOrZero("COMGER"); 
		BigDecimal vlrComissaoGer = percComissaoGer.multiply(valorNota).divide(BigDecimalUtil.CEM_VALUE, MATH_CTX);
		cabecalhoVO.setProperty("VLRCOMGER", BigDecimalUtil.getRounded(vlrComissaoGer, 2));
	}

}
