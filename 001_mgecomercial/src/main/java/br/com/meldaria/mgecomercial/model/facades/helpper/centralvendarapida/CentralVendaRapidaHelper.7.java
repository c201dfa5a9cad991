package br.com.meldaria.mgecomercial.model.facades.helpper.centralvendarapida;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import org.jdom.Element;

public class CentralVendaRapidaHelper {
	
	private EntityFacade dwfFacade;
	private Element criterio;
	private ServiceContext ctx;
	
	public void consultarDetalhesEstoque(JdbcWrapper jdbcWrapper) throws Exception {
		if (criterio != null) {
			Element produto = new Element("produto");
			DetalhesEstoqueParam detEstParam = new DetalhesEstoqueParam(criterio);
			
			detEstParam.setJdbcWrapper(jdbcWrapper);
			detEstParam.setCodUsuLogado(AuthenticationInfo.getCurrent().getUserID());
			
			@SuppressWarnings("unchecked")
			DynamicVO prodVO = ((DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{detEstParam.getCodProd()}));
			
			detEstParam.setProdVO(prodVO);
			
			
			if (detEstParam.isMandarVolumes()) {
				ConsultaDetalhesPrecoHelper.mandarVolumes(detEstParam.getCodProd(), produto, jdbcWrapper);
			}
			
			Element estoques = new Element("estoques");
			
			estoques.setAttribute("MOSTESTEMP", String.valueOf(detEstParam.isMostrarEstPorEmp()));
			estoques.setAttribute("MOSTESTPARC", String.valueOf(detEstParam.isMostrarEstPorParc()));
			estoques.setAttribute("CONSGRUSOMA", String.valueOf(detEstParam.isConsGrupoSoma()));
			estoques.setAttribute("MOSTLOCAL", String.valueOf(detEstParam.isMostrarLocal()));
			estoques.setAttribute("MOSTCONTROLE", String.valueOf(detEstParam.isMostrarControle()));
			estoques.setAttribute("USADECCADPROD", String.valueOf(detEstParam.isUsaDecCadProd()));
			estoques.setAttribute("LEVARQTDCARRINHO", String.valueOf(detEstParam.isLevarQtdCarrinho()));
			// The grid dimensions are only built for a positive company code and when that company
			// controls this product's stock by grid type "G".
			if (detEstParam.isMostrarControle() && BigDecimalUtil.getValueOrZero(detEstParam.getCodEmp()).compareTo(BigDecimal.ZERO) > 0 && "G".equals(ComercialUtils.getTipoControleEstoque(detEstParam.getCodEmp(), detEstParam.getCodProd()))) {
				detEstParam.buildDimensoesGrade(detEstParam);				
				if (CollectionUtils.isNotEmpty(detEstParam.getDimensoesGrade())) {
					estoques.setAttribute("DIMENSOESGRADE", String.valueOf(detEstParam.getDimensoesGrade().toString()));
		        }
			}
			
			TotalizadoresEstoque totalizadores = new TotalizadoresEstoque();
			PreparedStatement pstm = null;
			NativeSql queWmsEstDisponivel = null;
			Element estoque = null;
			
			try {
				pstm = buildStatementEstoques(detEstParam);
				queWmsEstDisponivel = buildQueryWMSEstDisponivel(detEstParam);				
				ResultSet rs = pstm.executeQuery();
				
				// The WMS query parameters are reset to neutral values before each row, so values
				// set for one row while building its element do not carry over to the next.
				while(rs.next()) {
					// Preenche os parametros fixos da query WMS
					queWmsEstDisponivel.setNamedParameter("CODPROD", detEstParam.getCodProd());
					queWmsEstDisponivel.setNamedParameter("CONTROLE", " ");
					queWmsEstDisponivel.setNamedParameter("CODEMP", BigDecimal.ZERO);
					queWmsEstDisponivel.setNamedParameter("CODLOCAL", BigDecimal.ZERO);
					
					estoque = buildEstoqueElem(rs, queWmsEstDisponivel, detEstParam, totalizadores);
					
					if (estoque != null) {
						estoques.addContent(estoque);						
					}
				}
				
			} finally {
				//encerra o PreparedStatement e libera os recursos
				JdbcUtils.closeStatement(pstm);
				
				// Runs even when the query fails, so the reused WMS statement is released along
				// with the stock statement.
				NativeSql.releaseResources(queWmsEstDisponivel);
			}
			// With this parameter on, totals are sent with full precision; otherwise they are
			// rounded to the product's DECQTD decimal places.
			if(MGECoreParameter.getParameterAsBoolean("ignorar.decimais.quantidade.destalhes.consulta.produtos")){
				estoques.setAttribute("QTDTOTALEST", totalizadores.getQtdTotalEst().toString());
				estoques.setAttribute("QTDTOTALRES", totalizadores.getQtdTotalRes().toString());
			
			}else{
				estoques.setAttribute("QTDTOTALEST", BigDecimalUtil.getRounded(totalizadores.getQtdTotalEst(), prodVO.asInt("DECQTD")).toString());
				estoques.setAttribute("QTDTOTALRES", BigDecimalUtil.getRounded(totalizadores.getQtdTotalRes(), prodVO.asInt("DECQTD")).toString());
			}
			estoques.setAttribute("QTDTOTALREC", totalizadores.getQtdTotalEstDocaWms().toString());
			// Available quantity = stock - reserved - WMS dock quantity - WMS blocked; for example
			// 100 - 10 - 5 - 3 = 82. It uses the unrounded totals, so it may show more decimals
			// than QTDTOTALEST.
			estoques.setAttribute("QTDTOTALESTMENOSRES", totalizadores.getQtdTotalEst().subtract(totalizadores.getQtdTotalRes()).subtract(totalizadores.getQtdTotalEstDocaWms()).subtract(totalizadores.getQtdTotalWmsBloqueado()).toString());
			estoques.setAttribute("QTDTOTALWMSBLOQUEADO", totalizadores.getQtdTotalWmsBloqueado().toString());
			
			produto.addContent(estoques);
			
			this.ctx.getBodyElement().addContent(produto);
		}
	}
	
	private static PreparedStatement buildStatementEstoques(DetalhesEstoqueParam detEstParam) throws Exception {
		DynamicVO empFiltrarVO = null;
		DynamicVO cabVO = null;
		// The filter by the sale's company only applies when a sale number is given and its header
		// has a company; otherwise stock for every company the user may see is returned.
		if (detEstParam.isApenasEmpresaDaNota() && !BigDecimalUtil.isEmpty(detEstParam.getNuCVR())) {
			cabVO = (DynamicVO) detEstParam.getDwfFacade().findEntityByPrimaryKeyAsVO("CabecalhoVendaRapida", detEstParam.getNuCVR());
			if (cabVO != null && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("CODEMP"))) {
				empFiltrarVO = (DynamicVO) detEstParam.getDwfFacade().findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[]{cabVO.getProperty("CODEMP")});
			}
		}
		
		StringBuffer sqlEstoques = new StringBuffer();
		
		sqlEstoques.append(" SELECT ");
		sqlEstoques.append("\tSUM(X.ESTOQUE) AS ESTOQUE,");
		sqlEstoques.append("\tSUM(X.RESERVADO) AS RESERVADO,");
		sqlEstoques.append("\tSUM(X.WMSBLOQUEADO) AS WMSBLOQUEADO,");
		
		//Adiciona os campos (padrão e adicional) do subselect
		detEstParam.setCamposAdicionaisEstoque(DataDictionaryUtils.getFieldsMetadata("Estoque", null, true));
		// The same field list is emitted three times: with the "X." alias for the outer select,
		// without alias inside the subselect, and again with "X." for the GROUP BY. All three must
		// list the same columns in the same order or the grouping will not match the selected
		// columns.
		detEstParam.setAlias("X.");
		adicionarCamposEstoque(sqlEstoques, detEstParam);
		
		sqlEstoques.append(" FROM ( ");
		detEstParam.setAlias(null);
		detEstParam.setSubSelect(true);

		sqlEstoques.append(" SELECT");
		
		//Adiciona os campos (padrao e adicionais) do complemento do subselect
		adicionarCamposEstoque(sqlEstoques, detEstParam);

		sqlEstoques.append(" FROM");
		sqlEstoques.append(" \tTGFEST TGFEST");
		
		// The group-sum option takes priority over per-company display, and the two join different
		// company tables under the same EMP alias.
		if (detEstParam.isConsGrupoSoma()) {			
			sqlEstoques.append(" INNER JOIN TGFEMP EMP ON (EMP.CODEMP = TGFEST.CODEMP)");
		} else if (detEstParam.isMostrarEstPorEmp()) {
			sqlEstoques.append(" INNER JOIN TSIEMP EMP ON (EMP.CODEMP = TGFEST.CODEMP)");
		}
		
		if (detEstParam.isMostrarLocal()) {
			sqlEstoques.append(" INNER JOIN TGFLOC LOC ON (LOC.CODLOCAL = TGFEST.CODLOCAL)");
		}

		if (detEstParam.isMostrarEstPorParc()) {
			sqlEstoques.append(" INNER JOIN TGFPAR PAR ON (PAR.CODPARC = TGFEST.CODPARC)");
		}
		
		// A product/volume row with a blank CONTROLE applies to every stock control of the
		// product.
		if (detEstParam.getCodVol() != null) {			
			sqlEstoques.append(" INNER JOIN TGFVOA VOA ON(TGFEST.CODPROD  = VOA.CODPROD AND (VOA.CONTROLE = ' ' OR TGFEST.CONTROLE = VOA.CONTROLE))");
		}
		
		sqlEstoques.append(" WHERE");
		sqlEstoques.append(" \tTGFEST.ATIVO = 'S' AND");
		sqlEstoques.append(" \tTGFEST.CODPROD = ?");
		
		if (empFiltrarVO != null) {
			if (detEstParam.isConsGrupoSoma() && empFiltrarVO.asInt("EMPSOMA") > 0) {
				// The {XEMP} token appears twice and is replaced after appending, so both the
				// CODEMP match and the EMPSOMA subquery use the same group company; a company with
				// EMPSOMA zero or less falls back to an exact CODEMP match.
				sqlEstoques.append(" AND (TGFEST.CODEMP = {XEMP} OR EXISTS(SELECT 1 FROM TGFEMP EMP2 WHERE EMP2.CODEMP = TGFEST.CODEMP AND EMP2.EMPSOMA = {XEMP}))");
				StringUtils.replaceString("{XEMP}", String.valueOf(empFiltrarVO.asInt("EMPSOMA")), sqlEstoques);
			} else {
				sqlEstoques.append(" AND TGFEST.CODEMP = ").append(empFiltrarVO.asInt("CODEMP"));
			}
		}
		
		
		if (detEstParam.getCodVol() != null) {
			sqlEstoques.append(" \tAND VOA.CODVOL = ?");
		}
		
		CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils.buildRegraCentral(detEstParam.getCodUsuLogado(), "Empresa", "TGFEST", "CODEMP");
		
		if (filtro != null && StringUtils.getEmptyAsNull(filtro.getWhere()) != null) {
			sqlEstoques.append(" AND ").append(filtro.getWhere());
		}
		
		CentralCertificacaoUtils.FiltroCentral filtroLocal = CentralCertificacaoUtils.buildRegraCentral(detEstParam.getCodUsuLogado(), "Local", detEstParam.isMostrarLocal()?"LOC":"TGFEST", "CODLOCAL");
		if (filtroLocal != null && StringUtils.getEmptyAsNull(filtroLocal.getWhere()) != null) {
			sqlEstoques.append(" AND ").append(filtroLocal.getWhere());
		}
		
		sqlEstoques.append(" ) X ");
		
		sqlEstoques.append(" GROUP BY ");

		detEstParam.setAlias("X.");
		detEstParam.setSubSelect(false);

		adicionarCamposEstoque(sqlEstoques, detEstParam);
		
		sqlEstoques.append(" ORDER BY ");
		sqlEstoques.append(" \tESTOQUE,");
		sqlEstoques.append("\tRESERVADO");
		
		// Parameter order must follow the placeholders in the SQL text: CODPROD first, then CODVOL
		// only when a volume was given, then the access filter parameters. The local filter's
		// parameters are not bound here, so its WHERE text is appended as is.
		PreparedStatement pstm = detEstParam.getJdbcWrapper().getPreparedStatementForSearch(sqlEstoques.toString());
		int paramIndex = 1;
		pstm.setBigDecimal(paramIndex++, detEstParam.getCodProd());		
		
		if (detEstParam.getCodVol() != null) {
			pstm.setString(paramIndex++, detEstParam.getCodVol());
		}
		
		if (filtro != null && filtro.getParametros() != null) {
			for (Object object : filtro.getParametros()) {
				pstm.setObject(paramIndex++, object);
			}
		}
		
		return pstm;
	}
	
	/***
	 * Adiciona ao select os campos de estoque (padrao e adicionais), conforme as opcoes de exibicao
	 * e se a montagem e do subselect ou da consulta externa (com alias).
	 * @throws Exception 
	 */
	private static void adicionarCamposEstoque(StringBuffer sqlEstoques, DetalhesEstoqueParam param) throws Exception {
		StringBuffer sqlCampos = new StringBuffer();

		if (param.isSubSelect()) {
			sqlCampos.append("\tTGFEST.ESTOQUE,");
			sqlCampos.append("\tTGFEST.RESERVADO,");
			// The subselect turns the raw TIPO and CODPARC codes into display labels; the outer
			// query then groups by those labels, so rows with different codes but the same label
			// are summed together.
			sqlCampos.append("\tnullValue(TGFEST.WMSBLOQUEADO,0) AS WMSBLOQUEADO,");
			
			sqlCampos.append("\tTGFEST.CODBARRA,");
			sqlCampos.append("\tTGFEST.DTVAL,");
			sqlCampos.append("\tTGFEST.DTFABRICACAO,");
			sqlCampos.append("\tCASE WHEN TGFEST.TIPO = 'P' THEN 'Pr\u00f3prio' ELSE 'Terceiros' END AS TIPO,");
			sqlCampos.append("\tCASE WHEN TGFEST.CODPARC <> 0 AND TGFEST.TIPO = 'P' THEN 'Terceiros' ELSE 'Pr\u00f3prio' END AS PODER");
		} else {
			sqlCampos.append("\tTGFEST.CODBARRA,");
			sqlCampos.append("\tTGFEST.DTVAL,");
			sqlCampos.append("\tTGFEST.DTFABRICACAO,");
			sqlCampos.append("\tTGFEST.TIPO,");
			sqlCampos.append("\tTGFEST.PODER");
		}

		if (param.isConsGrupoSoma()) {
			sqlCampos.append(" ,EMP.EMPSOMA");
		} else if (param.isMostrarEstPorEmp()) {
			sqlCampos.append(" ,EMP.CODEMP");
			sqlCampos.append(" ,EMP.NOMEFANTASIA");
		}
		
		if (param.isMostrarLocal()) {
			sqlCampos.append(" ,LOC.CODLOCAL");
			sqlCampos.append(" ,LOC.DESCRLOCAL");
		}

		if (param.isMostrarControle()) {
			sqlCampos.append(" ,TGFEST.CONTROLE");
		}

		if (param.isMostrarEstPorParc()) {
			sqlCampos.append(" ,PAR.CODPARC");
			sqlCampos.append(" ,PAR.NOMEPARC");
		}

		if (param.getCodVol() != null) {
			sqlCampos.append(" ,VOA.DIVIDEMULTIPLICA");
			sqlCampos.append(" ,VOA.QUANTIDADE");

			// Inside the subselect the alternative unit is exposed as CODVOLALT and the product's
			// default unit as CODVOLPADRAO; the outer query refers to those aliases, so the names
			// must stay paired.
			if (param.isSubSelect()) {
				sqlCampos.append(" ,VOA.CODVOL AS CODVOLALT");
				sqlCampos.append(" ,(SELECT CODVOL FROM TGFPRO WHERE CODPROD = VOA.CODPROD) AS CODVOLPADRAO");
			} else {
				sqlCampos.append(" ,VOA.CODVOLALT");
				sqlCampos.append(" ,VOA.CODVOLPADRAO");
			}
		}
		
		sqlCampos.append(" ,TGFEST.STATUSLOTE");
		
		StringBuffer sqlCamposAdicionais = new StringBuffer();
		
		// Adiciona os campos adicionais
		for (FieldMetadata campo : param.getCamposAdicionaisEstoque()) {
			// Fields of user type "B" are left out of both the select and the GROUP BY.
			if (!"B".equals(campo.getUserType())) {
				if(campo.isCalculado()) {
					resolveCampoCalculadoEstoque(param.getDwfFacade(), sqlCamposAdicionais, campo.getName(), param.getAlias(), param.isSubSelect());	
				} else {
					sqlCamposAdicionais.append(" ,TGFEST." + campo.getName());
				}
			}
		}
		
		// Outside the subselect every table prefix is rewritten to the alias, because the outer
		// query only sees the derived table X, so "LOC.CODLOCAL" becomes "X.CODLOCAL". Inside the
		// subselect the real table prefixes are kept.
		if (param.getAlias() != null && param.isSubSelect() == false) {
			String alias = param.getAlias();
			StringUtils.replaceString("EMP.", alias, sqlCampos, true);
			StringUtils.replaceString("LOC.", alias, sqlCampos, true);
			StringUtils.replaceString("TGFEST.", alias, sqlCampos, true);
			StringUtils.replaceString("PAR.", alias, sqlCampos, true);
			StringUtils.replaceString("VOA.", alias, sqlCampos, true);
			StringUtils.replaceString("TGFEST.", alias, sqlCamposAdicionais, true);
		}
		
		sqlEstoques.append(sqlCampos.toString());
		sqlEstoques.append(sqlCamposAdicionais.toString());
	}
	
	/**
	 * Appends nothing when the Estoque entity has no transient field with this name. Inside the
	 * subselect a calculated field becomes its SQL expression, or NULL when it has no usable
	 * expression, always aliased with the field name so the outer query can refer to it as alias
	 * plus name.
	 */
	private static void resolveCampoCalculadoEstoque(EntityFacade dwfFacade, StringBuffer sqlEstoques, String nomeCampo, String alias, boolean ehSubSelect) throws Exception {
		EntityDAO estoqueDao = dwfFacade.getDAOInstance("Estoque");
		Map<String, EntityPropertyDescriptor> transientFields = estoqueDao.getSQLProvider().getTransientFieldsByName();
		if(transientFields != null && !transientFields.isEmpty()) {
			EntityPropertyDescriptor entityDescriptor = transientFields.get(nomeCampo);
			if(entityDescriptor != null) {
				if (entityDescriptor.isSqlExpression()) {
					// The "#type.sql#" marker is stripped before checking for emptiness, so an
					// expression made only of that marker is treated as empty and becomes NULL.
					String sqlExpression = StringUtils.replaceString(entityDescriptor.getField().getExpression(), "#type.sql#", "");
					if(!sqlExpression.isEmpty()) {
						if(ehSubSelect)
							sqlEstoques.append(", ").append("(").append(sqlExpression).append(")").append(" AS ").append(nomeCampo);
						else
							sqlEstoques.append(", ").append(alias != null ? alias : "").append(nomeCampo);
					} else {
						if(ehSubSelect)
							sqlEstoques.append(", ").append("(").append(" NULL ").append(") AS ").append(nomeCampo);
						else
							sqlEstoques.append(", ").append(alias != null ? alias : "").append(nomeCampo);				
					}
				} else {
					if(ehSubSelect)
						sqlEstoques.append(", ").append("(").append(" NULL ").append(") AS ").append(nomeCampo);
					else
						sqlEstoques.append(", ").append(alias != null ? alias : "").append(nomeCampo);				
				}
			}
			
		}
	}
	
	/**
	 * Built once and run again for each stock row, with statement reuse turned on. The named
	 * parameters CONTROLE, CODLOCAL and CODEMP are only in the SQL when the matching display
	 * option is on.
	 */
	private static NativeSql buildQueryWMSEstDisponivel(DetalhesEstoqueParam detEstParam) {
		NativeSql queWmsEstDisponivel = new NativeSql(detEstParam.getJdbcWrapper());
		queWmsEstDisponivel.setReuseStatements(true);
		queWmsEstDisponivel.appendSql("SELECT SUM(nullValue(ESTW.ESTOQUEVOLPAD - ESTW.SAIDPENDVOLPAD,0)) AS WMSESTDISPONIVEL");

		queWmsEstDisponivel.appendSql(" FROM TGWEST ESTW");
		
		queWmsEstDisponivel.appendSql(" INNER JOIN TGWEND WEND ON (WEND.CODEND = ESTW.CODEND)");
		queWmsEstDisponivel.appendSql(" INNER JOIN TGFEMP EMP ON (EMP.CODEMP = WEND.CODEMP)");
		
		queWmsEstDisponivel.appendSql(" WHERE ESTW.CODPROD = :CODPROD");
		queWmsEstDisponivel.appendSql(" AND EMP.UTILIZAWMS =  'S' ");
		queWmsEstDisponivel.appendSql(" AND WEND.BLOQUEADO = 'N'");
		// Stock at addresses that are shipping docks (TIPDOCA 'S') and stock under the control
		// '#EXPLOTESEP' is not counted as available.
		queWmsEstDisponivel.appendSql(" AND NOT EXISTS (SELECT 1 FROM TGWDCA DCA WHERE DCA.TIPDOCA = 'S' AND DCA.CODEND = WEND.CODEND)");
		queWmsEstDisponivel.appendSql(" AND ESTW.CONTROLE <> '#EXPLOTESEP' ");
		
		if (detEstParam.isMostrarControle()) {
			queWmsEstDisponivel.appendSql(" AND ESTW.CONTROLE = :CONTROLE");
		}
		
		if (detEstParam.isMostrarLocal()) {
			queWmsEstDisponivel.appendSql(" AND nullValue(EMP.WMSLOCALAJEST, (SELECT INTEIRO FROM TSIPAR WHERE CHAVE = 'WMSLOCALAJEST')) =  :CODLOCAL");
		}

		if (detEstParam.isConsGrupoSoma() || detEstParam.isMostrarEstPorEmp()) {
			queWmsEstDisponivel.appendSql(" AND EMP.CODEMP =  :CODEMP");
		}
		
		queWmsEstDisponivel.appendSql(" GROUP BY CODPROD");
		
		return queWmsEstDisponivel;
	}
	

}
