/*
 * Loads a simplified goal grid: one row per seller, product group or product, each with twelve
 * monthly percentage, value and quantity fields. A session property holding V, G or P selects both
 * the SQL resource and the entity that compiles the finder's filter. The compiled from and where
 * text is spliced into marker comments in the SQL. Parameters are then bound in a fixed order:
 * year start, year end, then the filter values, and the resource's placeholders must follow that
 * order. The query rows, one per code and month, are folded into one VO per CODIGO, sorted by
 * code.
 */
package br.com.meldaria.mgecomercial.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityDAO.CompiledCriteria;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

@SuppressWarnings("serial")
public class MetaSimplificadaCrudListener extends CRUDServiceListenerAdapter { 

	/**
	 * Index 0 is January, matching Calendar.MONTH, so a month number can index these arrays
	 * directly.
	 */
	private static final String[] camposValor        = { "JAN_VLR", "FEV_VLR", "MAR_VLR", "ABR_VLR", "MAI_VLR", "JUN_VLR", "JUL_VLR", "AGO_VLR", "SET_VLR", "OUT_VLR", "NOV_VLR", "DEZ_VLR" };
	private static final String[] camposQuantidade   = { "JAN_QTD", "FEV_QTD", "MAR_QTD", "ABR_QTD", "MAI_QTD", "JUN_QTD", "JUL_QTD", "AGO_QTD", "SET_QTD", "OUT_QTD", "NOV_QTD", "DEZ_QTD" };
	private static final String[] camposPercentual   = { "JAN_PERC", "FEV_PERC", "MAR_PERC", "ABR_PERC", "MAI_PERC", "JUN_PERC", "JUL_PERC", "AGO_PERC", "SET_PERC", "OUT_PERC", "NOV_PERC", "DEZ_PERC" };
	/**
	 * These literal markers inside the loaded SQL are replaced by appendCriteria.
	 */
	private static final String   FROM_CRITERIA      = "/*${from.criteria}*/";
	private static final String   WHERE_CRITERIA     = "/*${where.criteria}*/";
	private static final String   TIPO_META_PROPERTY = "br.com.meldaria.mgecom.meta.simplificada.tipo"; 
	private static final String   ANO_META_PROPERTY  = "br.com.meldaria.mgecom.meta.simplificada.ano";
	private static final String EXIBE_COMPLEMENTO_PROPERTY = "br.com.meldaria.produto.exibe.complemento";
	
	/**
	 * Both maps share the keys V, G and P; a type added to one must also be added to the other.
	 */
	private static final Map<String, String> queriesTipoMeta;
	static {
		queriesTipoMeta = new HashMap<String, String>();
		queriesTipoMeta.put("V", "queVendedores.sql");
		queriesTipoMeta.put("G", "queGrupoProduto.sql");
		queriesTipoMeta.put("P", "queProdutos.sql");
	}
	
	/**
	 * Gives the entity whose fields the finder's where text refers to for each type.
	 */
	private static final Map<String, String> entitiesTipoMeta;
	static {
		entitiesTipoMeta = new HashMap<String, String>();
		entitiesTipoMeta.put("V", "Vendedor");
		entitiesTipoMeta.put("G", "GrupoProduto");
		entitiesTipoMeta.put("P", "Produto");
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Collection loadCustomData(FinderWrapper finder) throws Exception {
		
		String tipoMeta = JapeSession.getPropertyAsString(TIPO_META_PROPERTY);
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();

		// Compilation runs before the SQL loads, because the compiled text and parameters feed
		// both the splicing and the binding.
		CompiledCriteria criteria = getCompiledCriteria(finder,	tipoMeta);

		NativeSql nativeSql = new NativeSql(jdbc);
		nativeSql.loadSql(getClass(), queriesTipoMeta.get(tipoMeta));
		
		// The order of these calls is the bind order: the dates must come before the filter
		// values.
		appendCriteria(criteria, nativeSql);
		addDatasLimite(criteria, nativeSql);
		addParameters(criteria, nativeSql);

		ResultSet rset = null;
		Collection<DynamicVO> result = null;
		// The result set is closed in finally even when building the collection throws.
		try {
			rset = nativeSql.executeQuery();
			result = buildMetaSimplificadaCollection(rset);
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
		return result;
	}

	/**
	 * Cria um {@link CompiledCriteria} com base nas informações do {@link FinderWrapper}.
	 * 
	 * @param finder
	 * @param tipoMeta
	 * @return
	 * @throws Exception
	 */
	private CompiledCriteria getCompiledCriteria(FinderWrapper finder, String tipoMeta) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		EntityDAO entityDao = dwfFacade.getDAOInstance(entitiesTipoMeta.get(tipoMeta));
		// The compiled result carries the from, the where and the bind values that addParameters
		// appends later.
		return entityDao.buildCompiledCriteria(finder.getWhere(), finder.getValues());
	}
	
	/**
	 * Adiciona a cláusula "from" e "where" resultantes da compilação dos parâmetros do {@link FinderWrapper}.
	 * 
	 * @param criteria
	 * @param nativeSql
	 */
	private void appendCriteria(CompiledCriteria criteria, NativeSql nativeSql) {
		StringBuffer sqlBuf = nativeSql.getSqlBuf();
		
		// A null from becomes empty, so the marker simply disappears.
		String from = StringUtils.getNullAsEmpty(criteria.getFrom());
		StringUtils.replaceString(FROM_CRITERIA, from, sqlBuf, true);
		
		String where = StringUtils.getNullAsEmpty(criteria.getWhere());
		where = where.replace("TGFVEN", "VEN");
		where = where.replace("TGFGRU", "GRU");
		where = where.replace("TGFPRO", "PRO");
		
		StringUtils.replaceString(WHERE_CRITERIA, where, sqlBuf, true);
	}

	/**
	 * Adiciona os parâmetros referentes às datas iniciais e finais do ano da propriedade ANO_META_PROPERTY.
	 * 
	 * @param criteria
	 * @param nativeSql
	 */
	private void addDatasLimite(CompiledCriteria criteria, NativeSql nativeSql) {
		// The year property must be set; a null year would fail at intValue below.
		BigDecimal ano = JapeSession.getPropertyAsBigDecimal(ANO_META_PROPERTY);
		Calendar calendar = new GregorianCalendar();
		TimeUtils.clearTime(calendar);
		
		// Calendar months are zero-based, so 0 is January and 11 is December. The range runs from
		// 1 January to 31 December of the chosen year.
		calendar.set(Calendar.MONTH, 0);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.YEAR, ano.intValue());
		Timestamp dtInicio = new Timestamp(calendar.getTimeInMillis());
		
		calendar.set(Calendar.MONTH, 11);
		calendar.set(Calendar.DAY_OF_MONTH, 31);
		calendar.set(Calendar.YEAR, ano.intValue());
		Timestamp dtFim = new Timestamp(calendar.getTimeInMillis());
		
		nativeSql.addParameter(dtInicio);
		nativeSql.addParameter(dtFim);
	}
	
	/**
	 * Adiciona os parâmetros da query de acordo com os parâmetros do finder adicionados nos objetos compilados no {@link #appendCriteria(CompiledCriteria, NativeSql)}.
	 * 
	 * @param criteria
	 * @param nativeSql
	 */
	private void addParameters(CompiledCriteria criteria, NativeSql nativeSql) {
		// Appended after the two dates, following the order of the placeholders.
		for (Object arg: criteria.getParams()) {
			nativeSql.addParameter(arg);
		}
	}

	/**
	 * Constrói a collection de ViewMetaSimplificadaVO a partir do {@link ResultSet} resultado da query.
	 * @param rset
	 * @return
	 * @throws Exception
	 * @throws SQLException
	 */
	@SuppressWarnings("unchecked")
	private Collection<DynamicVO> buildMetaSimplificadaCollection(ResultSet rset) throws Exception, SQLException {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		// Defaults to false when the session has no such property.
		Boolean exibirComplemento = JapeSession.getPropertyAsBoolean(EXIBE_COMPLEMENTO_PROPERTY, false);
		// TreeMap groups the month rows of each code and makes the output ascending by code.
		Map<BigDecimal, DynamicVO> mapCodigoMetaVO = new TreeMap<BigDecimal, DynamicVO>();
		Calendar calendar = new GregorianCalendar();
		
		while (rset.next()) {
			BigDecimal codigo = rset.getBigDecimal("CODIGO");
			DynamicVO metaVO = mapCodigoMetaVO.get(codigo);
			// Only the first row for a code creates the VO, zeroes its 36 month fields and takes
			// the descriptive columns. Later rows for the same code fill months only.
			if (metaVO == null) {
				metaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ViewMetaSimplificada");
				setZeros(metaVO);
				metaVO.setProperty("CODIGO", codigo);
				
				String complemento = StringUtils.getEmptyAsNull(rset.getString("COMPLEMENTO"));
				// For example, DESCRICAO "Pen " with COMPLEMENTO "Azul" gives "Pen [Azul]". The
				// trim happens only in this branch.
				if (complemento != null && exibirComplemento) {
					metaVO.setProperty("DESCRICAO", StringUtils.getNullAsEmpty(rset.getString("DESCRICAO")).trim() + " [" + complemento + "]");
				} else {
					metaVO.setProperty("DESCRICAO", rset.getString("DESCRICAO"));
				}
				metaVO.setProperty("REFERENCIA", rset.getString("REFERENCIA"));
				mapCodigoMetaVO.put(codigo, metaVO);
			}
			
			Timestamp dtReferencia = rset.getTimestamp("DTREF");
			// A row with null DTREF adds the code but fills no month, so its months stay zero.
			if (dtReferencia != null) {
				calendar.setTimeInMillis(dtReferencia.getTime());
				TimeUtils.clearTime(calendar);
				// A DTREF in March yields 2, which fills MAR_PERC, MAR_VLR and MAR_QTD. A later
				// row for the same code and month overwrites earlier values.
				int mesReferencia = calendar.get(Calendar.MONTH);
				metaVO.setProperty(camposPercentual[mesReferencia], rset.getBigDecimal("PERCENTUAL"));
				metaVO.setProperty(camposValor[mesReferencia],      rset.getBigDecimal("PREVREC"));
				metaVO.setProperty(camposQuantidade[mesReferencia], rset.getBigDecimal("QTDPREV"));
			}
		}
		
		Collection<DynamicVO> result = new ArrayList<DynamicVO>();
		// The keys hold codes of whichever type was chosen, in ascending order.
		for (BigDecimal codigoVendedor: mapCodigoMetaVO.keySet()) {
			result.add(mapCodigoMetaVO.get(codigoVendedor));
		}
		
		return result;
	}
	
	/**
	 * Inicia as propriedades dos campos de meta no VO.
	 * 
	 * @param metaSimplificadaVO
	 */
	private void setZeros(DynamicVO metaSimplificadaVO) {
		// Zeroing makes months without a row show 0 instead of null.
		for (String nomeCampo: camposPercentual) {
			metaSimplificadaVO.setProperty(nomeCampo, BigDecimal.ZERO);
		}

		for (String nomeCampo: camposValor) {
			metaSimplificadaVO.setProperty(nomeCampo, BigDecimal.ZERO);
		}

		for (String nomeCampo: camposQuantidade) {
			metaSimplificadaVO.setProperty(nomeCampo, BigDecimal.ZERO);
		}
	}
}
