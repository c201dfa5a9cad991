package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.PrecificadorTopHelper;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.rowmetadata.ProdutoRowMetadataProvider;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.ejb.SessionBean;
import org.jdom.Element;
import org.jdom.Text;

public class ConsultaProdutosSPBean implements SessionBean
{
	
	private class Estoque {
		BigDecimal id;
		Collection<BigDecimal> empresas = new ArrayList<BigDecimal>();
		Collection<BigDecimal> locais = new ArrayList<BigDecimal>();
		EntityDAO.CompiledCriteria compiledFilter;
		String descricao;
		boolean subtrairReservas;
		boolean apenasEstEmpNota;
		
		NativeSql sql;
		List paramsSql;
		ResultSet rsEstoques;
		
		public Estoque() {
		}
		
		public void addEmpresa(BigDecimal codEmp) {
			empresas.add(codEmp);
		}
		public void addLocal(BigDecimal codLocal) {
			locais.add(codLocal);
		}
	}
	
	private static class MontaValoresProdutoParam {
		private ResultSet rs;
		private Map<String, Object> configConsulta;
		private Element produto;
		private BigDecimal parceiroUsuarioLogado;
		private BigDecimal nuNota;
		private BigDecimal qtdNeg;
		private BigDecimal codParc;
		private BigDecimal codEmp;
		private BigDecimal ultValorHistConsumo;
		private Boolean isPromocao;
		private Boolean isLiquidacao;
		private Boolean checkImagem = false;
		private Map<String, InfoEstoque> colunasDoEstoque;
	}
	
	private static class InfoEstoque {
		private Estoque estoque;
		private Map<BigDecimal, ColunaEstoque> produtos = new HashMap<BigDecimal, ColunaEstoque>();
	}
	
	private static class ColunaEstoque {
		private BigDecimal casasDecimais;
		private Element el;
	}

	private void addMetadataGradeProduto(Element produto, BigDecimal codProd, BigDecimal nuNota) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		
		String tipContest = XMLUtils.getContentChildAsString(produto, "TIPCONTEST");
		// A null or zero note number skips the header lookup, leaving the product's own TIPCONTEST
		// in force.
		if (BigDecimalUtil.getValueOrZero(nuNota).compareTo(BigDecimal.ZERO) != 0) {
			CabecalhoNotaVO cabecalhoNotaVO = getCabecalhoNotaVO(dwfFacade, nuNota);
			if(cabecalhoNotaVO != null) {
				// Stores the note's movement type and company in the session for code that reads
				// these properties later.
				JapeSession.putProperty("mgecom.central.notas.tipmov", cabecalhoNotaVO.asString("TIPMOV"));
				JapeSession.putProperty("mgecom.central.notas.codEmp", cabecalhoNotaVO.asBigDecimal("CODEMP"));

				// The per-company stock control type from TGFPEM overrides the product's only when
				// the note has a company and the additional per-company control is enabled; a
				// missing TGFPEM row keeps the product's type.
				if (BigDecimalUtil.getValueOrZero(cabecalhoNotaVO.asBigDecimal("CODEMP")).compareTo(BigDecimal.ZERO) != 0
						&& ComercialUtils.usaControleAdicionalEstoquePorEmpresa()) {
					String tipoControleEstoque = getTipoControleEstoquePorEmpresa(dwfFacade, cabecalhoNotaVO.asBigDecimal("CODEMP"), codProd);
					
					if (tipoControleEstoque != null) {
						tipContest = tipoControleEstoque;
					}

				} 
			}
		}
			
			// The grade metadata is added only for the "G" stock control type.
			if("G".equals(tipContest)) {
				ProdutoRowMetadataProvider.Grade grade = ProdutoRowMetadataProvider.getGradeProduto(codProd);
	            if(grade != null) {
	            	produto.addContent(grade.asXML());
	            	
	            }
			} 
	}
	
	/**
	 * The header is cached in the Jape session per note number, so repeated calls for the same
	 * note within a session query TGFCAB once. A note that does not exist is cached as null, which
	 * is not told apart from a missing entry and is queried again.
	 */
	private CabecalhoNotaVO getCabecalhoNotaVO(EntityFacade dwfFacade, BigDecimal nuNota) throws Exception {
		String cacheKey = this.getClass().getName()+":getCabecalhoNotaVO@"+nuNota;
		CabecalhoNotaVO cabecalhoNotaVO = null;
		
		if (JapeSession.hasCurrentSession()) {
			cabecalhoNotaVO = (CabecalhoNotaVO) JapeSession.getProperty(cacheKey);
		}
		
		if(cabecalhoNotaVO == null) {
			NativeSql ns = new NativeSql(dwfFacade.getJdbcWrapper());
			ns.setReuseStatements(true);
			
			ResultSet rs = null;
			try {
				rs = ns.executeQuery(" SELECT TIPMOV, CODEMP, CODPARC, CODTIPOPER, CODTIPVENDA, CODVEND FROM TGFCAB WHERE NUNOTA = ? ", Arrays.asList(nuNota));
				if(rs.next()) {
					cabecalhoNotaVO = (CabecalhoNotaVO) ((DynamicVO) dwfFacade.getDefaultValueObjectInstance("CabecalhoNota"))
							.wrapInterface(CabecalhoNotaVO.class);
					
					cabecalhoNotaVO.setTIPMOV(rs.getString("TIPMOV"));
					cabecalhoNotaVO.setCODEMP(rs.getBigDecimal("CODEMP"));
					cabecalhoNotaVO.setCODPARC(rs.getBigDecimal("CODPARC"));
					cabecalhoNotaVO.setCODTIPOPER(rs.getBigDecimal("CODTIPOPER"));
					cabecalhoNotaVO.setCODTIPVENDA(rs.getBigDecimal("CODTIPVENDA"));
					cabecalhoNotaVO.setCODVEND(rs.getBigDecimal("CODVEND"));
				}
			} finally {
				NativeSql.releaseResources(ns);
				JdbcUtils.closeResultSet(rs);
			}
			
			if (JapeSession.hasCurrentSession()) {
				JapeSession.putProperty(cacheKey, cabecalhoNotaVO);
			}
		}
		
		return cabecalhoNotaVO;
	}
	
	private String getTipoControleEstoquePorEmpresa(EntityFacade dwfFacade, BigDecimal codEmp, BigDecimal codProd) throws Exception {
		String tipoControleEstoque = null;
		
		NativeSql ns = new NativeSql(dwfFacade.getJdbcWrapper());
		ns.setReuseStatements(true);
		
		ResultSet rs = null;
		try {
			rs = ns.executeQuery(" SELECT TIPCONTEST FROM TGFPEM WHERE CODEMP = ? AND CODPROD = ?", Arrays.asList(codEmp, codProd));
			if (rs.next()) {
				tipoControleEstoque = rs.getString("TIPCONTEST");
			}
		} finally {
			NativeSql.releaseResources(ns);
			JdbcUtils.closeResultSet(rs);
		}
		
		return tipoControleEstoque;
	}
	
	/**
	 * Builds per-query values once and keeps them in configConsulta under "__cache", so later
	 * products of the same query reuse the note, its operation type, the price tables and the sale
	 * type.
	 */
	private void criarCacheConfiguracoes(MontaValoresProdutoParam param) throws Exception {
		Map<String, Object> configConsulta = param.configConsulta;
		Map cache = (Map) configConsulta.get("__cache");
		
		if (cache == null) {
			cache = new HashMap();
			configConsulta.put("__cache", cache);
		}
		
		DynamicVO notaVO = (DynamicVO) cache.get("_notaVO");
		if (notaVO == null && param.nuNota != null) {
			notaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", param.nuNota);
			
			DynamicVO topVO = notaVO.asDymamicVO("TipoOperacao");
			
			cache.put("_notaVO", notaVO);
			cache.put("_topVO", topVO);
			
			// The price table entry is stored only when the operation type has price tables, so a
			// later check finds no key and queries again.
			if (!cache.containsKey("_tabelasPrecoPorTop")) {
				if (PrecificadorTopHelper.topTemTabelaDePreco(notaVO.asBigDecimal("CODTIPOPER"))) {
					cache.put("_tabelasPrecoPorTop", PrecificadorTopHelper.getTabelasPrecoPorTipo(notaVO.asBigDecimal("CODTIPOPER"), 
							notaVO.asBigDecimal("CODEMP"), notaVO.asBigDecimal("CODPROJ")));
				}
			}
		}
		
		
		// Without a note or a CODTIPVENDA in the configuration, null is cached as the sale type so
		// the lookup is not repeated.
		if (!cache.containsKey("_tgfTpv")) {
			//Recuperando tipo de venda da cabecalho
			DynamicVO tgfTpvVO = null;
			// The note's sale type takes precedence over the one in the configuration.
			if (notaVO != null || configConsulta.get("CODTIPVENDA") != null) {
				Collection<DynamicVO> tgfTpv = EntityFacadeFactory
						.getDWFFacade()
						.findByDynamicFinderAsVO(
								new FinderWrapper("TipoNegociacao",
										"this.CODTIPVENDA = ?", new Object[] { notaVO != null ? notaVO.asBigDecimal("CODTIPVENDA") : configConsulta.get("CODTIPVENDA")}
										));

				// A sale type code with no matching record aborts the query instead of pricing
				// without a sale type.
				if (tgfTpv.isEmpty()) {
					throw (PersistenceException) SKError
							.registry(
									TSLevel.ERROR,
									"COM_E00183",
									new PersistenceException(
											"Tipo de negociação não existente"));
				}

				tgfTpvVO = (DynamicVO) tgfTpv.iterator().next();
			}
			
			cache.put("_tgfTpv", tgfTpvVO);
		}
	}
	
	private ComercialUtils.ParametrosPercentualPromocao getParamsPromocao(Map<String, Object> configConsulta, DynamicVO notaVO, BigDecimal codProd, String codVol,
			DynamicVO tgfTpvVO,	BigDecimal nuNota, Timestamp hoje, BigDecimal codTab) {
		
		ComercialUtils.ParametrosPercentualPromocao params = new ComercialUtils.ParametrosPercentualPromocao();
		
		
		//Considera finalidade = 2
		params.setFinalidade(2);
		
		//Recuperando data de negociacao da nota ou a data atual
		params.setData(notaVO != null ? notaVO.asTimestamp("DTNEG") : hoje);
		
		params.setCodProd(codProd);
		params.setCodVol(codVol);
		
		//Armazem
		params.setCodLocal(BigDecimal.ZERO);
		params.setTpvVO(tgfTpvVO);
		params.setNuNota(nuNota);
		
		// The user's company is allowed only when there is no note; the CODEMP branch below
		// narrows this further to a company of zero.
		params.setPermiteEmpresaDoUsuario(notaVO == null);
		
		// For partner, company and seller, an explicit configuration value wins; the note's value
		// is used only when the configuration has none, and the result is never null.
		if(configConsulta.get("CODPARC") == null && notaVO != null) {
			params.setCodParc(notaVO.asBigDecimalOrZero("CODPARC"));
			
		} else {
			params.setCodParc(BigDecimalUtil.getValueOrZero((BigDecimal) configConsulta.get("CODPARC")));
		}
		
		if(configConsulta.get("CODEMP") == null && notaVO != null) {
			params.setCodEmp(notaVO.asBigDecimalOrZero("CODEMP"));
			
		} else {
			params.setCodEmp(BigDecimalUtil.getValueOrZero((BigDecimal) configConsulta.get("CODEMP")));
			params.setPermiteEmpresaDoUsuario(notaVO == null && params.getCodEmp().intValue() == 0);
			
		}
		
		if(configConsulta.get("CODVEND") == null && notaVO != null) {
			params.setCodVend(notaVO.asBigDecimalOrZero("CODVEND"));
			
		} else {
			params.setCodVend(BigDecimalUtil.getValueOrZero((BigDecimal) configConsulta.get("CODVEND")));
		}
		
		//Tabela de Preco
		params.setCodTab(codTab);
		return params;
	}
	
	private void inicializaConsultaEstoque(Estoque est,
			DynamicVO cabVO, Collection<BigDecimal> codProds, JdbcWrapper jdbc) throws Exception {
		boolean subtrairReservas = est.subtrairReservas;
		EntityDAO.CompiledCriteria compiledFilterEstoque = est.compiledFilter;
		Collection<BigDecimal> empresas = est.empresas;
		Collection<BigDecimal> locais = est.locais;
		
		// A non-null product set selects one grouped query for all products; null prepares a
		// single-product query run later by getQtdEstoque.
		boolean agruparConsulta = codProds != null;
		
		String from = null;
		String where = null;
		Collection<Object> paramsFiltro = null;
		if (compiledFilterEstoque != null) {
			from = compiledFilterEstoque.getFrom();
			where = compiledFilterEstoque.getWhere();
			paramsFiltro = compiledFilterEstoque.getParams();
		}
		
		StringBuffer sqlEstoque = new StringBuffer();
		List<Object> params = new ArrayList<Object>();

		sqlEstoque.append(" SELECT  ");
		
		if (agruparConsulta) {
			sqlEstoque.append("CODPROD, ");
		}
		
		// Stock excludes quantities blocked by WMS; reserves and dock stock are subtracted only
		// when configured.
		sqlEstoque.append("SUM(TGFEST.ESTOQUE - NULLVALUE(TGFEST.WMSBLOQUEADO, 0) ");
		if(subtrairReservas) {
			sqlEstoque.append(" - TGFEST.RESERVADO ");
		}
		if (MGECoreParameter.getParameterAsBoolean("com.desconsiderar.estoque.doca.wms")) {
			sqlEstoque.append("\t- ").append(getSqlEstoqueDocaWMS("TGFEST"));
		}
		sqlEstoque.append(") FROM");
		sqlEstoque.append(" \tTGFEST TGFEST");

		if (from != null) {
			sqlEstoque.append(from);
		}

		sqlEstoque.append(" WHERE");
		sqlEstoque.append(" \tTGFEST.ATIVO = 'S' AND ");
		
		// In grouped mode product codes are written as literals, not bound, so params holds only
		// the company, location and filter values in that order.
		if (agruparConsulta) {
			sqlEstoque.append(createCodProdInClause(codProds)).append(" ");
		} else {
			sqlEstoque.append(" \tTGFEST.CODPROD = ?");
			// Placeholder for CODPROD: getQtdEstoque overwrites index 0 with the product code
			// before each run, so this must stay the first parameter added.
			params.add(null);
		}

		// The note's company is appended as a literal and takes precedence over the company list;
		// in that case no company parameter is added.
		if (est.apenasEstEmpNota && cabVO != null) {
			sqlEstoque.append(" AND TGFEST.CODEMP = ").append(cabVO.asLong("CODEMP"));
		} else if (empresas != null && empresas.size() > 0) {
			sqlEstoque.append(" AND TGFEST.CODEMP IN(");
			int indice = 0;
			for (BigDecimal codEmp : empresas) {
				if(indice == 0) {
					sqlEstoque.append("?");
					
				} else {
					sqlEstoque.append(",?");
				}
				params.add(codEmp);
				indice++;
			}
			sqlEstoque.append(") ");
		}
		
		if(locais != null && locais.size() > 0) {
			sqlEstoque.append(" AND TGFEST.CODLOCAL IN(");
			int indice = 0;
			for (BigDecimal codLocal : locais) {
				if(indice == 0) {
					sqlEstoque.append("?");
					
				} else {
					sqlEstoque.append(",?");
				}
				params.add(codLocal);
				indice++;
			}
			sqlEstoque.append(") ");
		}
		
		if (where != null) {
			sqlEstoque.append(" AND (").append(where).append(")");
		}
		
		// Filter parameters go last because the filter's WHERE text is appended after the company
		// and location placeholders.
		if (paramsFiltro != null) {
			params.addAll(paramsFiltro);
		}
		
		/*
		 * Regra Centralização de Unidade de Negócio
		 */
		
		BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
		CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils
				.buildRegraCentral(codUsuLogado, "Empresa",
						"TGFEST", "CODEMP");
		if (filtro != null && StringUtils.getEmptyAsNull(filtro.getWhere()) != null) {
			sqlEstoque.append(" AND ").append(filtro.getWhere());
		}
		
		CentralCertificacaoUtils.FiltroCentral filtroLocal = CentralCertificacaoUtils
				.buildRegraCentral(codUsuLogado, "Local", "TGFEST", "CODLOCAL");
		if (filtroLocal != null) {
			if (StringUtils.getEmptyAsNull(filtroLocal.getWhere()) != null) {
				sqlEstoque.append(" AND ").append(filtroLocal.getWhere());
			}
		}
		
		if (agruparConsulta) {
			sqlEstoque.append(" GROUP BY TGFEST.CODPROD ");
		}

		est.sql = new NativeSql(jdbc);
		est.sql.appendSql(sqlEstoque.toString());
		est.sql.setReuseStatements(true);
		
		est.paramsSql = params;
		// Only the grouped query runs here; the per-product query is left prepared for
		// getQtdEstoque to execute once per product.
		if (agruparConsulta) {
			est.sql.cleanParameters();
			est.sql.addParameter(params);
			est.rsEstoques = est.sql.executeQuery();
		}
	}
	
	private void preencherEstoque(MontaValoresProdutoParam param) throws Exception {
		Map map = (Map) param.configConsulta.get("__cache");
		
		for (String idColuna : param.colunasDoEstoque.keySet()) {
			InfoEstoque infoEstoque = param.colunasDoEstoque.get(idColuna);
			
			ResultSet rsEstoques = null;
			try {
				inicializaConsultaEstoque(infoEstoque.estoque, (DynamicVO) map.get("_notaVO"), infoEstoque.produtos.keySet(), (JdbcWrapper) param.configConsulta.get("jdbc"));
				rsEstoques = infoEstoque.estoque.rsEstoques;
				
				while(rsEstoques.next()) {
					// Column 1 is CODPROD and column 2 the summed stock, matching the grouped
					// SELECT order; rows for products not in this column's map are ignored.
					ColunaEstoque colunaEstoque = infoEstoque.produtos.get(rsEstoques.getBigDecimal(1));
					
					if (colunaEstoque != null) {
						BigDecimal qtdEstoque = addCasaDecimal(rsEstoques.getBigDecimal(2), colunaEstoque.casasDecimais);
						colunaEstoque.el.setContent(new Text(XMLUtils.getStringOrEmpty(qtdEstoque)));
					}
				}
				
			} catch (Exception e) {
				throw e;
				
			} finally {
				if (rsEstoques != null) {
					rsEstoques.close();
				}
			}
		}
		
		// Cleared so the next batch of products starts with no pending stock columns.
		param.colunasDoEstoque.clear();
	}
	

	/**
	 * Reuses the prepared single-product query; est.paramsSql is changed in place, so this must
	 * run after inicializaConsultaEstoque without grouping. Returns null when no active stock row
	 * matches.
	 */
	private BigDecimal getQtdEstoque(BigDecimal codProd, Estoque est) throws Exception {
		List lstParams = est.paramsSql;
		lstParams.set(0, codProd);
		
		est.sql.cleanParameters();
		est.sql.addParameter(lstParams);
		ResultSet rs = est.sql.executeQuery();
		
		BigDecimal qtdEst = null;
		if (rs.next()) {
			qtdEst = rs.getBigDecimal(1);
		}
		
		rs.close();
		
		return qtdEst;
	}
	
	/**
	 * Rounds to the product's decimal places, defaulting to 2 when none is given; a null value
	 * stays null. Example: 12.3456 with 3 places gives 12.346.
	 */
	private BigDecimal addCasaDecimal(BigDecimal valor, BigDecimal casaDecimal) {
		int precision = 2;
		
		if (casaDecimal != null) {
			precision = casaDecimal.intValue();
		}
		
		if (valor != null) {
			valor = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(valor), precision);
		}
		
		return valor;
	}
	
	/**
	 * Splits the codes into IN lists of at most 100 joined by OR, wrapped in one outer
	 * parenthesis. Example: 250 codes give "( CODPROD IN (100 codes) OR CODPROD IN (100 codes) OR
	 * CODPROD IN (50 codes))". An empty collection yields ")" alone, so callers must pass at least
	 * one code.
	 */
	private String createCodProdInClause(Collection<BigDecimal> codProds) {
		int maxQtdValues = 100;
		
		StringBuilder sb = new StringBuilder();
		int qtd = 0;
		
		Iterator<BigDecimal> it = codProds.iterator();
		while (it.hasNext()) {
			
			if (qtd == 0) {
				if (sb.length() > 0) {
					sb.append(" OR ");
				} else {
					sb.append("(");
				}
				sb.append(" CODPROD IN (");
			}
			
			
			BigDecimal codprod = it.next();
			qtd++;
			sb.append(codprod);
			
			if (it.hasNext()) {
				// When a list reaches 100 values it is closed and the counter reset, so the next
				// value opens a new IN list after " OR ".
				if (qtd == maxQtdValues) {
					sb.append(")");
					qtd = 0;
				} else {
					sb.append(", ");
				}
				
			} else {
				sb.append(")");
			}
		}
		
		// Closes the outer parenthesis opened before the first IN list.
		sb.append(")");
		return sb.toString();
	}

	private String resolverCamposCadastro(Map<String, Object> config, String alias) throws Exception {
		return resolverCamposCadastro(config, alias, null);
	}
		
}
