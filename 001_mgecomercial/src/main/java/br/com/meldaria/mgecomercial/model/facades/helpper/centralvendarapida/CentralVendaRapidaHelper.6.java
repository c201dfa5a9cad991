package br.com.meldaria.mgecomercial.model.facades.helpper.centralvendarapida;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.jdom.Element;

public class CentralVendaRapidaHelper {
	private static final Collection<String> fieldsGrupoProduto = Arrays.asList(new String[]{"DESCRGRUPOPROD","VALEST"});
	private static final Collection<String> fieldsVolume = Arrays.asList(new String[]{"DESCRVOL"});
	private static final Collection<String> fieldsMoeda = Arrays.asList(new String[]{"NOMEMOEDA"});
	private EntityFacade dwfFacade;
	private Element criterio;
	private static final DecimalFormat dFormat;

	private static class ParamsPreco {
		private BigDecimal codProd;
		private BigDecimal codLocal;
		private Timestamp data = TimeUtils.getNow();
		private String controle = " ";
		private BigDecimal codEmp;
		private BigDecimal codParc;
		private BigDecimal codVend;
		private BigDecimal codTipVenda;
		private String tipMov = "P";
		private String cifFob = "S";
		private BigDecimal qtdNeg = BigDecimal.ONE;
		private String codVol;
		private int decVlr = 2;
	}
	
	/**
	 * Builds the alternative-product search for the product code in the criterio VALOR. With
	 * unidirecional, only rows where that product is the parent are listed, ordered by PRIORIDADE.
	 * Otherwise the child direction is combined by UNION, and without substitutes also the
	 * siblings that share a parent. All UNION branches must select the same columns in the same
	 * order.
	 */
	private PreparedStatement buildQueryProdutosAlternativos(JdbcWrapper jdbcWrapper, boolean unidirecional, boolean permiteCadProdSubst) throws Exception {
		int qtdParams = 1;
		BigDecimal codProd = XMLUtils.getContentChildAsBigDecimal(this.criterio, "VALOR");
		StringBuilder regraCentral = new StringBuilder();
		Collection regraParams = new ArrayList();
		this.getRegraCentral(regraCentral, regraParams, "PRO");
		StringBuilder queryPrincipal = buildSelectProdutoAlt("PAI");
		
		// PRIORIDADE and QUANTIDADE are added only to the single-direction select. The other UNION
		// branches do not have them, and the ORDER BY PRIORIDADE needs them.
		if (unidirecional) {
			queryPrincipal.append(", PAI.PRIORIDADE");
			queryPrincipal.append(", PAI.QUANTIDADE");
		}
		
		if (permiteCadProdSubst) {
			queryPrincipal.append(" , PAI.DTVIGENCIA");
			queryPrincipal.append(" , PAI.CODPRODALT");
			queryPrincipal.append(" , PAI.CODPROD AS CODPRODPAI");
		}
		
		StringBuilder camposAdicionaisProdutosAlt = resolveCamposAdicionaisProdutoAlternativo(this.dwfFacade, "PAI");
		if (StringUtils.isNotEmpty(camposAdicionaisProdutosAlt.toString())) {
			queryPrincipal.append(camposAdicionaisProdutosAlt.toString());
		}
		
		queryPrincipal.append(buildFromProdutoAlt(" TGFPAL PAI "));
		boolean wherePaiFilho = false;
		queryPrincipal.append(buildWhereProdutoAlt(wherePaiFilho, "PAI.CODPROD", "PAI.CODPRODALT"));
		queryPrincipal.append(regraCentral.toString());
		
		if (!unidirecional) {
			StringBuilder queryFilho = buildSelectProdutoAlt("FILHO");
			 
			if (permiteCadProdSubst) {
				queryFilho.append(" , FILHO.DTVIGENCIA");
				queryFilho.append(" , FILHO.CODPRODALT");
				queryFilho.append(" , FILHO.CODPROD AS CODPRODPAI");
			}
			
			camposAdicionaisProdutosAlt = resolveCamposAdicionaisProdutoAlternativo(this.dwfFacade, "FILHO");
			if (StringUtils.isNotEmpty(camposAdicionaisProdutosAlt.toString())) {
				queryFilho.append(camposAdicionaisProdutosAlt.toString());
			}
			 
			queryFilho.append(buildFromProdutoAlt(" TGFPAL FILHO "));
			queryFilho.append(buildWhereProdutoAlt(wherePaiFilho, "FILHO.CODPRODALT", "FILHO.CODPROD"));
			queryFilho.append(regraCentral.toString());
			queryPrincipal.append(" UNION ");
			queryPrincipal.append(queryFilho.toString());
			
			if (!permiteCadProdSubst) {
				StringBuilder queryAmbos = buildSelectProdutoAlt("PAI");
				
				// This test can never be true: the enclosing branch runs only when
				// permiteCadProdSubst is false. The join branch therefore never selects
				// DTVIGENCIA, CODPRODALT or CODPRODPAI.
				if (permiteCadProdSubst) {
					queryAmbos.append(" , PAI.DTVIGENCIA");
					queryAmbos.append(" , PAI.CODPRODALT");
					queryAmbos.append(" , PAI.CODPROD AS CODPRODPAI");
				}
				
				camposAdicionaisProdutosAlt = resolveCamposAdicionaisProdutoAlternativo(this.dwfFacade, "PAI");
				if (StringUtils.isNotEmpty(camposAdicionaisProdutosAlt.toString())) {
					queryAmbos.append(camposAdicionaisProdutosAlt.toString());
				}
				
				queryAmbos.append(buildFromProdutoAlt(" TGFPAL FILHO, TGFPAL PAI "));
				wherePaiFilho = true;
				queryAmbos.append(buildWhereProdutoAlt(wherePaiFilho, "", ""));
				queryAmbos.append(regraCentral.toString());
				queryPrincipal.append(" UNION ");
				queryPrincipal.append(queryAmbos.toString());
				qtdParams = 4;
			} else {
				// The central-rule clause is appended a second time here, after the child branch.
				// Its placeholders then add to the ones qtdParams counts.
				queryPrincipal.append(regraCentral.toString());
				qtdParams = 2;
			}
		}
		
		// The ORDER BY names bare column names, which works after a UNION because every branch
		// gives them the same names.
		queryPrincipal.append(buildOrderByProdutoAlt(unidirecional, permiteCadProdSubst));
		PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(queryPrincipal.toString());
		
		// Binds the product code once per query branch: 1 for a single direction, 2 when the child
		// branch is added, 4 when the parent-child join branch is added too. The join branch alone
		// takes two markers (the alternative code and the excluded product), so the count must
		// change with buildWhereProdutoAlt.
		for(int i = 1; i <= qtdParams; ++i) {
			pstm.setBigDecimal(i, codProd);
			Iterator paramIterator = regraParams.iterator();
			
			// Every central-rule parameter is bound to the same index i as the product code, so
			// the last one overwrites it. Placeholders coming from the rule filter are never bound
			// at their own positions.
			while(paramIterator.hasNext()) {
				Object param = paramIterator.next();
				pstm.setBigDecimal(i, (BigDecimal)param);
			}
		}
		
		return pstm;
	}
	
	/**
	 * Maps one result row to a produto element. Product, group, volume and currency columns are
	 * prefixed by entity path. AD_ columns are added as formatted content, and PRIORIDADE and
	 * QUANTIDADE only in single-direction mode.
	 */
	private Element buildProdutoElem(JdbcWrapper jdbcWrapper, ResultSet rs, ResultSetMetaData rsM, SimpleDateFormat dtFormat, boolean unidirecional, boolean permiteCadProdSubst) throws Exception {
		BigDecimal codProd = XMLUtils.getContentChildAsBigDecimal(this.criterio, "VALOR");
		BigDecimal codEmp = XMLUtils.getContentChildAsBigDecimal(this.criterio, "CODEMP");
		Element produto = new Element("produto");
		
		for(int i = 1; i <= rsM.getColumnCount(); ++i) {
			String fieldName = rsM.getColumnName(i);
			boolean incluir = true;
			if ("PRIORIDADE".equals(fieldName) || "QUANTIDADE".equals(fieldName)) {
				incluir = unidirecional;
			}

			if (incluir) {
				Object value;
				if (fieldName.indexOf("AD_") == 0) {
					value = rs.getObject(fieldName);
					XMLUtils.addFormatedContentElement(produto, fieldName, value, false);
				} else if ("SUBSTITUTO".equals(fieldName) && permiteCadProdSubst) {
					// Compares with intValue, so codes beyond int range would be compared
					// truncated. A null CODPRODPAI reads as 0 and never matches a real code.
					if ("S".equals(rs.getString("SUBSTITUTO")) && rs.getInt("CODPRODPAI") == codProd.intValue()) {
						Timestamp dtVigencia = rs.getTimestamp("DTVIGENCIA");
						XMLUtils.addContentElement(produto, "Produto.TIPPRODALT", "Substituto");
						if (dtVigencia != null) {
							XMLUtils.addContentElement(produto, "Produto.DTVIGENCIA", dtFormat.format(dtVigencia));
						}
					}

					// The same row can get both substitute labels only if CODPRODPAI and
					// CODPRODALT both equal the searched code.
					if ("S".equals(rs.getString("SUBSTITUTO")) && rs.getInt("CODPRODALT") == codProd.intValue()) {
						XMLUtils.addContentElement(produto, "Produto.TIPPRODALT", "Substitu\u00eddo");
					}

					if (!"S".equals(rs.getString("SUBSTITUTO"))) {
						XMLUtils.addContentElement(produto, "Produto.TIPPRODALT", "Alternativo");
					}
				} else if (fieldsProduto.contains(fieldName)) {
					value = rs.getObject(fieldName);
					XMLUtils.addContentElement(produto, "Produto." + fieldName, value);
					// Stock is read per row for the whole company (CODLOCAL 0, no control, with no
					// local or control validation), and only when substitutes are allowed.
					if ("CODPROD".equals(fieldName) && permiteCadProdSubst){
						Map<String, Object> config = new HashMap<String, Object>();
						config.put("CODEMP", codEmp);
						config.put("CODPROD", rs.getBigDecimal("CODPROD"));
						config.put("CONTROLE", "");
						config.put("CODLOCAL", BigDecimal.ZERO);
						config.put("VALIDAESTLOCAL", false);
						config.put("VALIDAESTCONTROLE", false);
						BigDecimal estoque = ComercialUtils.getSaldoProduto(config, jdbcWrapper);
						XMLUtils.addContentElement(produto, "Produto.ESTOQUE", dFormat.format(estoque));
					}
				} else if (fieldsGrupoProduto.contains(fieldName)) {
					value = rs.getObject(fieldName);
					XMLUtils.addContentElement(produto, "Produto.GrupoProduto." + fieldName, value);
				} else if (fieldsVolume.contains(fieldName)) {
					value = rs.getObject(fieldName);
					XMLUtils.addContentElement(produto, "Produto.Volume." + fieldName, value);
				} else if (fieldsMoeda.contains(fieldName)) {
					value = rs.getObject(fieldName);
					XMLUtils.addContentElement(produto, "Produto.Moeda." + fieldName, value);
				} else {
					value = rs.getObject(fieldName);
					XMLUtils.addContentElement(produto, fieldName, value);
				}
			}
		}

		return produto;
	}

	/**
	 * Adds the base price, the promotional price and the clearance flag for the row's product.
	 * With no criterio, codEmp stays null in the price parameters.
	 */
	private void fillProdutoOthersFields(ResultSet rs, Element produto) throws Exception {
		ComercialUtils.ParametrosPercentualPromocao params = this.getParamsPromocao(rs);
		ComercialUtils.DescontoPromocao descPromo = ComercialUtils.getPercentualPromocao(params);
		BigDecimal codEmp = null;

		if (this.criterio != null) {
			codEmp = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(this.criterio, "CODEMP"));
		}

		ParamsPreco paramsPreco = new ParamsPreco();
		paramsPreco.codProd = rs.getBigDecimal("CODPROD");
		paramsPreco.codEmp = codEmp;
		BigDecimal precoBase = this.getPrecoProduto(paramsPreco);
		BigDecimal precoPromo = this.getPrecoPromoProduto(rs, precoBase, descPromo);
		String isLiquidacao = descPromo.isLiquidacao() ? "S" : "N";

		XMLUtils.addContentElement(produto, "CODPROD", rs.getBigDecimal("CODPROD"));
		XMLUtils.addContentElement(produto, "PRECOBASE", precoBase);
		XMLUtils.addContentElement(produto, "PRECOPROMO", precoPromo);
		XMLUtils.addContentElement(produto, "ISLIQUIDACAO", isLiquidacao);
		// The local of the promotion is shown only when the discount applies per local and that
		// local still has a description in TGFLOC.
		if (descPromo.isAplicaDescontoPorLocal() && !BigDecimalUtil.isEmpty(descPromo.getCodLocal())) {
			String localPromo = this.getLocalPromocao(descPromo.getCodLocal());
			if (localPromo != null) {
				XMLUtils.addContentElement(produto, "CODLOCALPROMOCAO", descPromo.getCodLocal());
				XMLUtils.addContentElement(produto, "DESCRLOCALPROMOCAO", localPromo);
			}
		}

	}

	// The description is cached in the current Jape session, when there is one
	private String getLocalPromocao(BigDecimal codLocal) throws Exception {
		// Key example: class name + "getLocalPromocao_cache@" + 5. A null description is stored
		// too, but the test above treats it as a miss, so the query runs again.
		String cacheKey = this.getClass().getName() + "getLocalPromocao_cache@" + codLocal;
		if (JapeSession.hasCurrentSession() && JapeSession.getProperty(cacheKey) != null) {
			return (String)JapeSession.getProperty(cacheKey);
		} else {
			String localPromocao = null;
			JdbcWrapper jdbc = null;
			NativeSql queLocal = null;

			try {
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbc.openSession();
				queLocal = new NativeSql(jdbc);
				queLocal.appendSql("SELECT DESCRLOCAL FROM TGFLOC WHERE CODLOCAL = ?");
				queLocal.addParameter(codLocal);
				ResultSet rs = null;

				try {
					rs = queLocal.executeQuery();
					if (rs.next()) {
						localPromocao = rs.getString("DESCRLOCAL");
					}
				} finally {
					JdbcUtils.closeResultSet(rs);
				}
			} finally {
				NativeSql.releaseResources(queLocal);
				JdbcWrapper.closeSession(jdbc);
			}

			if (JapeSession.hasCurrentSession()) {
				JapeSession.putProperty(cacheKey, localPromocao);
			}

			return localPromocao;
		}
	}

	/**
	 * Appends the user's central certification filters, for product and for product group, as AND
	 * clauses on the given alias, and collects their parameters in order. It adds nothing when no
	 * user is logged in or a filter is empty.
	 */
	private void getRegraCentral(StringBuilder regraCentral, Collection regraParams, String alias) throws Exception {
		BigDecimal codUsuarioLogado = AuthenticationInfo.getCurrent().getUserID();
		if (codUsuarioLogado != null) {
			CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils.buildRegraCentral(codUsuarioLogado, "Produto", alias, "CODPROD");
			if (StringUtils.getEmptyAsNull(filtro.getWhere()) != null) {
				regraCentral.append(" AND ");
				regraCentral.append("( ").append(filtro.getWhere()).append(" )");
				regraParams.addAll(filtro.getParametros());
			}

			filtro = CentralCertificacaoUtils.buildRegraCentral(codUsuarioLogado, "Grupo de Produto", alias, "CODGRUPOPROD");
			if (StringUtils.getEmptyAsNull(filtro.getWhere()) != null) {
				regraCentral.append(" AND ");
				regraCentral.append("( ").append(filtro.getWhere()).append(" )");
				regraParams.addAll(filtro.getParametros());
			}

		}
	}

	private StringBuilder buildSelectProdutoAlt(String alias) {
		StringBuilder select = new StringBuilder();
		select.append(" SELECT ");
		select.append(" " + alias + ".SUBSTITUTO ");
		select.append(" , PRO.CODPROD ");
		select.append(" , PRO.DESCRPROD ");
		select.append(" , PRO.USOPROD ");
		select.append(" , PRO.ATIVO ");
		select.append(" , PRO.CODGRUPOPROD ");
		select.append(" , PRO.CODVOL ");
		select.append(" , PRO.REFERENCIA ");
		select.append(" , PRO.LOCALIZACAO ");
		select.append(" , PRO.PESOBRUTO ");
		select.append(" , PRO.PESOLIQ ");
		select.append(" , PRO.DESCMAX ");
		select.append(" , PRO.CODMOEDA ");
		select.append(" , PRO.DECVLR ");
		select.append(" , PRO.DECQTD ");
		select.append(" , PRO.USALOCAL ");
		select.append(" , PRO.CODLOCALPADRAO ");
		select.append(" , PRO.TIPCONTEST ");
		select.append(" , GRU.DESCRGRUPOPROD ");
		select.append(" , VOL.DESCRVOL ");
		select.append(" , MOE.NOMEMOEDA ");
		return select;
	}
	 
	/**
	 * The group join is INNER, so products without a valid group drop out. Volume and currency are
	 * optional.
	 */
	private StringBuilder buildFromProdutoAlt(String secondaryTables) {
		StringBuilder from = new StringBuilder();
		from.append(" FROM ");
		from.append(secondaryTables);
		from.append(" , TGFPRO PRO ");
		from.append(" LEFT JOIN TGFVOL VOL ON(VOL.CODVOL = PRO.CODVOL) ");
		from.append(" LEFT JOIN TSIMOE MOE ON(MOE.CODMOEDA = PRO.CODMOEDA) ");
		// The comma list and the ANSI joins are mixed. The joins bind to PRO, so the given tables
		// must come before it.
		from.append(" INNER JOIN TGFGRU GRU ON(GRU.CODGRUPOPROD = PRO.CODGRUPOPROD) ");
		return from;
	}

	private StringBuilder buildOrderByProdutoAlt(boolean unidirecional, boolean permiteCadProdSubst) {
		StringBuilder orderBy = new StringBuilder();
		if (!unidirecional) {
			if (permiteCadProdSubst) {
				orderBy.append(" ORDER BY DTVIGENCIA"); 
			} else { 
				orderBy.append(" ORDER BY DESCRPROD"); 
			}
		} else {
			orderBy.append(" ORDER BY PRIORIDADE");
		}
		return orderBy;
	}
	
	/**
	 * Adds every user field (adicional = S) of ProdutoAlternativo to the select. Expression fields
	 * have TGFPAL replaced by the alias, so each UNION branch resolves against its own table. An
	 * expression field with an empty expression is skipped.
	 */
	private StringBuilder resolveCamposAdicionaisProdutoAlternativo(EntityFacade dwfFacade, String alias) throws Exception {
		StringBuilder sql = new StringBuilder();
		EntityDAO dao = dwfFacade.getDAOInstance("ProdutoAlternativo");
		Map<String, EntityPropertyDescriptor> fields = dao.getSQLProvider().getAllFieldsByName();
		Iterator<Map.Entry<String, EntityPropertyDescriptor>> fieldIterator = fields.entrySet().iterator();
		
		while (fieldIterator.hasNext()) {
			Map.Entry<String, EntityPropertyDescriptor> entry = fieldIterator.next();
			String fieldName = entry.getKey();
			EntityPropertyDescriptor epd = entry.getValue();
			Map fieldInfo = (Map) epd.getField().getUserObject();
			if ("S".equals(fieldInfo.get("adicional"))) {
				String sqlExpression;
				if (epd.isSqlExpression()) {
					if (StringUtils.getEmptyAsNull(epd.getField().getExpression()) != null) {
						sqlExpression = StringUtils.replaceString(epd.getField().getExpression(), "#type.sql#", "").replace("TGFPAL", alias);
						sql.append(", ").append("(").append(sqlExpression).append(") AS ").append(fieldName);
					}
				} else {
					sql.append(", ").append(alias).append(".").append(fieldName);
				}
			}
		}

		return sql;
	}
 
	/**
	 * The simple form uses one marker, for the searched code. The join form uses two, both for the
	 * searched code: siblings of the product under the same parent, without the product itself.
	 */
	private StringBuilder buildWhereProdutoAlt(boolean wherePaiFilho, String campoBuscaPrimario, String campoBuscaSecund) {
		StringBuilder where = new StringBuilder();
		where.append(" WHERE ");
		if (wherePaiFilho) {
			where.append(" FILHO.CODPRODALT = ? AND ");
			where.append(" PRO.CODPROD <> ? AND ");
			where.append(" FILHO.CODPROD = PAI.CODPROD AND ");
			where.append(" PAI.CODPRODALT = PRO.CODPROD ");
		} else {
			where.append(" " + campoBuscaPrimario + " = ? AND ");
			where.append(" " + campoBuscaSecund + " = PRO.CODPROD ");
		}
		return where;
	}
	
}
