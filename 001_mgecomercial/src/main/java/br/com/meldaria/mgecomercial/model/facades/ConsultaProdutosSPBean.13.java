package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.ExecParamsCaller;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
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
import java.util.Map;
import javax.ejb.SessionBean;
import org.jdom.Element;

public class ConsultaProdutosSPBean implements SessionBean {

	public void getProdutosAlternativos(final ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		
		try {
			hnd = JapeSession.open();
            hnd.setReuseJDBCConnection(true);
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			// The anonymous Runnable cannot capture jdbcWrapper because that local is assigned
			// more than once, so the wrapper is passed through this holder instead.
			final FinalWrapper jdbcFinal = new FinalWrapper();
			jdbcFinal.setWrapperReference(jdbcWrapper);
			
			final Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(criterio, "nuNota");
			Element dadosContextualizados = XMLUtils.getChild(criterio, "dadosContextualizados");
			// Without a dadosContextualizados element the partner is zero, which counts as "not
			// informed" in the contextualization test below.
			BigDecimal codParc = (dadosContextualizados != null) ? XMLUtils.getContentChildAsBigDecimal(dadosContextualizados, "CODPARC") : BigDecimal.ZERO;	
			
			Runnable executor = new Runnable() {
				
				public void run() {
					try {
						JdbcWrapper jdbcWrapper = (JdbcWrapper) jdbcFinal.getWrapperReference();
						int qtdParams = 1;
						// A parameter value of 0 means one-way links: only rows where the
						// requested product is the TGFPAL parent are listed. Any other value also
						// lists the reverse links through UNION parts.
						boolean unidirecional = MGECoreParameter.getParameterAsInt("tipo.direcao.produto.alternativo") == 0; 
						boolean permiteCadProdSubst = MGECoreParameter.getParameterAsBoolean("com.permite.cadastro.produtos.substitutos");
						
						BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "CODPROD");
						BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(criterio, "CODEMP");
						// This Boolean is unboxed in the conditions below, so while substitute
						// registration is enabled the request must carry PRODSUBSTCENTRAL.
						Boolean consultaEstoqueProdSubstCentral = XMLUtils.getAttributeAsBoolean(criterio, "PRODSUBSTCENTRAL");
						PreparedStatement pstm = null;
						StringBuffer regraCentral = new StringBuffer();
						Collection regraParams = new ArrayList();
						// Fills the extra product filter for alias PRO and its values. The same
						// text is appended to every SELECT of the UNION.
						ConsultaProdutosSPBean.this.getRegraCentral(regraCentral, regraParams, "PRO");
						
						Collection<String> fieldsProduto = Arrays.asList("CODPROD", "DESCRPROD", "REFERENCIA", "CODPROD", "MARCA", "CODVOL", "ATIVO", "CODGRUPOPROD", "DESCMAX", "DECQTD", "DECVLR", "PESOLIQ", "PESOBRUTO", "PROMOCAO", "CODMOEDA", "LOCALIZACAO");
						Collection<String> fieldsVolume = Arrays.asList("DESCRVOL");
						Collection<String> fieldsMoeda = Arrays.asList("NOMEMOEDA");
						Collection<String> fieldsGrupoProduto = Arrays.asList("DESCRGRUPOPROD", "VALEST");
						StringBuffer sql = new StringBuffer();
						sql.append(" SELECT ");
						appendFields(sql, fieldsProduto, "PRO", null);
						sql.append(", ");
						appendFields(sql, fieldsVolume, "VOL", null);
						sql.append(", ");
						appendFields(sql, fieldsMoeda, "MOE", null);
						sql.append(", ");
						appendFields(sql, fieldsGrupoProduto, "GRU", null);
						// PRIORIDADE and QUANTIDADE are added only in one-way mode, where no UNION
						// part follows, so the UNION parts keep equal column lists.
						if(unidirecional) {
							sql.append(", \tPAI.PRIORIDADE");
							sql.append(", \tPAI.QUANTIDADE");
						}
						if (permiteCadProdSubst) {
							sql.append(", \tPAI.SUBSTITUTO");
							sql.append(", \tPAI.DTVIGENCIA");
							sql.append(", \tPAI.CODPRODALT");
							sql.append(", \tPAI.CODPROD AS CODPRODPAI");
						}
						ConsultaProdutosSPBean.this.resolveCamposAdicionaisProdutoAlternativo(dwfFacade, sql, "PAI");
						sql.append(" FROM");
						sql.append("\tTGFPAL PAI,");
						sql.append("\tTGFPRO PRO");
						sql.append("\tLEFT JOIN TSIMOE MOE ON(MOE.CODMOEDA = PRO.CODMOEDA)");
						sql.append("\tLEFT JOIN TGFVOL VOL ON(VOL.CODVOL = PRO.CODVOL)");
						sql.append("\tINNER JOIN TGFGRU GRU ON(GRU.CODGRUPOPROD = PRO.CODGRUPOPROD)");
						sql.append(" WHERE");
						sql.append(" \tPAI.CODPROD = ? AND");
						sql.append("\tPAI.CODPRODALT = PRO.CODPROD");
						// With central stock lookup, only links flagged as substitutes are
						// returned.
						if (permiteCadProdSubst && consultaEstoqueProdSubstCentral) {
							sql.append(" AND PAI.SUBSTITUTO = 'S'");
						}						
						sql.append(regraCentral.toString());
						
						// Two-way mode adds the products that point to the requested one
						// (FILHO.CODPRODALT = ?).
						if(!unidirecional) {
							sql.append(" UNION ");
							sql.append(" SELECT ");
							appendFields(sql, fieldsProduto, "PRO", null);
							sql.append(", ");
							appendFields(sql, fieldsVolume, "VOL", null);
							sql.append(", ");
							appendFields(sql, fieldsMoeda, "MOE", null);
							sql.append(", ");
							appendFields(sql, fieldsGrupoProduto, "GRU", null);
							if (permiteCadProdSubst) {
								sql.append(" \t,FILHO.SUBSTITUTO");
								sql.append(" \t,FILHO.DTVIGENCIA");
								sql.append(" \t,FILHO.CODPRODALT");
								sql.append(" \t,FILHO.CODPROD AS CODPRODPAI");
							}
							ConsultaProdutosSPBean.this.resolveCamposAdicionaisProdutoAlternativo(dwfFacade, sql, "FILHO");
							sql.append(" FROM");
							sql.append(" \tTGFPAL FILHO,");
							sql.append("\tTGFPRO PRO");
							sql.append("\tLEFT JOIN TSIMOE MOE ON(MOE.CODMOEDA = PRO.CODMOEDA)");
							sql.append("\tLEFT JOIN TGFVOL VOL ON(VOL.CODVOL = PRO.CODVOL)");
							sql.append("\tINNER JOIN TGFGRU GRU ON(GRU.CODGRUPOPROD = PRO.CODGRUPOPROD)");
							sql.append(" WHERE");
							sql.append(" \tFILHO.CODPRODALT = ? AND");
							sql.append("\tFILHO.CODPROD = PRO.CODPROD");
							if (permiteCadProdSubst && consultaEstoqueProdSubstCentral) {
								sql.append(" AND FILHO.SUBSTITUTO = 'S'");
							}
							sql.append(regraCentral.toString());

							// Without substitute registration, a third part also lists the
							// siblings: products that share a parent with the requested one,
							// excluding the requested product itself.
							if (!permiteCadProdSubst) {								
								sql.append(" UNION ");
								sql.append(" SELECT ");
								appendFields(sql, fieldsProduto, "PRO", null);
								sql.append(", ");
								appendFields(sql, fieldsVolume, "VOL", null);
								sql.append(", ");
								appendFields(sql, fieldsMoeda, "MOE", null);
								sql.append(", ");
								appendFields(sql, fieldsGrupoProduto, "GRU", null);
								if (permiteCadProdSubst) {
									sql.append(" \t,PAI.SUBSTITUTO");
									sql.append(" \t,PAI.DTVIGENCIA");
									sql.append(" \t,PAI.CODPRODALT");
									sql.append(" \t,PAI.CODPROD AS CODPRODPAI");
								}								
								ConsultaProdutosSPBean.this.resolveCamposAdicionaisProdutoAlternativo(dwfFacade, sql, "PAI");
								sql.append(" FROM");
								sql.append(" \tTGFPAL FILHO,");
								sql.append("\tTGFPAL PAI,");
								sql.append("\tTGFPRO PRO");
								sql.append("\tLEFT JOIN TSIMOE MOE ON(MOE.CODMOEDA = PRO.CODMOEDA)");
								sql.append("\tLEFT JOIN TGFVOL VOL ON(VOL.CODVOL = PRO.CODVOL)");
								sql.append("\tINNER JOIN TGFGRU GRU ON(GRU.CODGRUPOPROD = PRO.CODGRUPOPROD)");
								sql.append(" WHERE");
								sql.append(" \tFILHO.CODPRODALT = ? AND");
								sql.append(" \tPRO.CODPROD <> ? AND");
								sql.append("\tFILHO.CODPROD = PAI.CODPROD AND");
								sql.append("\tPAI.CODPRODALT = PRO.CODPROD");
								if (permiteCadProdSubst && consultaEstoqueProdSubstCentral) {
									sql.append("\tAND PAI.SUBSTITUTO = 'S'");
								}
								sql.append(regraCentral.toString());
								// One placeholder per '?' in the text: 1 in the first part, 1 in
								// the second, and 2 in the third, for 4.
								qtdParams = 4;
							} else {
								sql.append(regraCentral.toString());
								qtdParams = 2;
							}
						}
						
						// ORDER BY goes after the whole UNION and refers to output columns.
						// DTVIGENCIA exists only when substitute fields are selected, and
						// PRIORIDADE only in one-way mode.
						if(!unidirecional) {
							if (permiteCadProdSubst) {
								sql.append(" ORDER BY DTVIGENCIA");
							} else {
								sql.append(" ORDER BY DESCRPROD");
							}
						}else {
							sql.append(" ORDER BY PRIORIDADE");
						}
						pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());
						// Placeholders are bound by position, 1 to qtdParams, all with the
						// requested product code.
						for (int i = 1; i <= qtdParams; i++) {
							pstm.setBigDecimal(i, codProd);
							for (Object param : regraParams) {
								pstm.setBigDecimal(i, (BigDecimal) param);
							}
						}
						ResultSet rs = pstm.executeQuery();
						Element produtos = new Element("produtos");
						SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
						DecimalFormat dFormat = new DecimalFormat("###,##0.00");
						ResultSetMetaData rsM = rs.getMetaData();
						while (rs.next()) {
							Element produto = new Element("produto");
							for (int i = 1; i <= rsM.getColumnCount(); i++) {
								String fieldName = rsM.getColumnName(i);
								boolean incluir = true;
								// These columns are written to the XML only in one-way mode.
								if("PRIORIDADE".equals(fieldName) || "QUANTIDADE".equals(fieldName)) {
									incluir = unidirecional;
								}
								if (incluir) {
									// Columns whose names start with AD_ come from
									// resolveCamposAdicionaisProdutoAlternativo and are written
									// under their own names, without the Produto_ prefix.
									if (fieldName.indexOf("AD_") == 0) {
										Object value = rs.getObject(fieldName);
										XMLUtils.addFormatedContentElement(produto, fieldName, value, false);
									} else if ("SUBSTITUTO".equals(fieldName) && permiteCadProdSubst) {
										if ("S".equals(rs.getString("SUBSTITUTO")) && rs.getInt("CODPRODPAI") == codProd.intValue()) {
											Timestamp dtVigencia = rs.getTimestamp("DTVIGENCIA");
											XMLUtils.addContentElement(produto, "Produto_TIPPRODALT", "Substituto");
											if (dtVigencia != null) {
												XMLUtils.addContentElement(produto, "Produto_DTVIGENCIA", dtFormat.format(dtVigencia));
											}
										}
										if ("S".equals(rs.getString("SUBSTITUTO")) && rs.getInt("CODPRODALT") == codProd.intValue()) {
											XMLUtils.addContentElement(produto, "Produto_TIPPRODALT", "Substituído");
										}
										if (!"S".equals(rs.getString("SUBSTITUTO"))) {
											XMLUtils.addContentElement(produto, "Produto_TIPPRODALT", "Alternativo");
										}
									} else if (fieldsProduto.contains(fieldName)) {
										Object value = rs.getObject(fieldName);
										XMLUtils.addContentElement(produto, "Produto_" + fieldName, value);
										// Stock is read only when substitute registration and
										// central stock lookup are both on. It is computed per row
										// for the company from the request, with location zero and
										// no control.
										if ("CODPROD".equals(fieldName) && permiteCadProdSubst && consultaEstoqueProdSubstCentral) {
											Map<String, Object> config = new HashMap<String, Object>();
											config.put("CODEMP", codEmp);
											config.put("CODPROD", rs.getBigDecimal("CODPROD"));
											config.put("CONTROLE", "");
											config.put("CODLOCAL", BigDecimal.ZERO);
											config.put("VALEST", rs.getString("VALEST"));
											config.put("VALIDAESTLOCAL", Boolean.valueOf(false));
											config.put("VALIDAESTCONTROLE", Boolean.valueOf(false));
											BigDecimal estoque = ComercialUtils.getSaldoProduto(config, jdbcWrapper);
											XMLUtils.addContentElement(produto, "Produto_ESTOQUE", dFormat.format(estoque));
										}
									} else if (fieldsGrupoProduto.contains(fieldName)) {
										Object value = rs.getObject(fieldName);
										XMLUtils.addContentElement(produto, "Produto_GrupoProduto_" + fieldName, value);
									} else if (fieldsVolume.contains(fieldName)) {
										Object value = rs.getObject(fieldName);
										XMLUtils.addContentElement(produto, "Produto_Volume_" + fieldName, value);
									} else if (fieldsMoeda.contains(fieldName)) {
										Object value = rs.getObject(fieldName);
										XMLUtils.addContentElement(produto, "Produto_Moeda_" + fieldName, value);
									}
								}
							}
							produtos.addContent(produto);
						}
						ctx.getBodyElement().addContent(produtos);
					} catch (Exception e) {
						// run() cannot throw checked exceptions, so failures are registered under
						// COM_E00717 and rethrown unchecked. The outer catch then turns them into
						// MGEModelException.
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00717", new IllegalStateException(e));
					} 
				}
			};
	

			// Contextualization applies only when the parameter is on and a note or a partner is
			// informed. Otherwise the query runs directly, without execution parameters.
			if (MGECoreParameter.getParameterAsBoolean("mgecom.busca.contextualizacao.nota.produto") && (!BigDecimalUtil.isEmpty(nuNota) || !BigDecimalUtil.isEmpty(codParc))) {
				if (BigDecimalUtil.isEmpty(nuNota)) {
					// Só informou o parceiro e nota não informada (não tem dados contextualizados)
					ExecParamsCaller caller = new ExecParamsCaller(getExecutionID(jdbcWrapper));
					caller.addDBInputParameter("I", "CODPARC", codParc);
					caller.execute(jdbcWrapper, executor);
				} else {
					// Nota informada
					DynamicVO notaVO = getCabecalhoNotaVO(dwfFacade, nuNota);	
					ExecParamsCaller caller = new ExecParamsCaller(getExecutionID(jdbcWrapper));	
					caller.addDBInputParameter("I", "NUNOTA", nuNota);
					caller.addDBInputParameter("I", "CODPARC", notaVO.asBigDecimalOrZero("CODPARC"));
					caller.addDBInputParameter("I", "CODTIPOPER", notaVO.asBigDecimalOrZero("CODTIPOPER"));
					caller.addDBInputParameter("I", "CODTIPVENDA", notaVO.asBigDecimalOrZero("CODTIPVENDA"));
					caller.addDBInputParameter("I", "CODVEND", notaVO.asBigDecimalOrZero("CODVEND"));
					caller.execute(jdbcWrapper, executor);
				}				
			} else {
				// Contextualização desativada ou sem nota e parceiro informados
				executor.run();
			}				
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// Both are closed on every path, including when opening failed and the handles are
			// still null.
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}
	
	public void getProdutosSugeridos(final ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;		
		
		try {
			hnd = JapeSession.open();
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfFacade.getJdbcWrapper();
			jdbcWrapper.openSession();			

			final FinalWrapper jdbcFinal = new FinalWrapper();
			jdbcFinal.setWrapperReference(jdbcWrapper);
						
			final Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			// CODPROD is optional here. Its value, possibly null, is bound directly into the
			// EXISTS filter.
			BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(criterio, "CODPROD");
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(criterio, "nuNota");
			Element dadosContextualizados = XMLUtils.getChild(criterio, "dadosContextualizados");
			BigDecimal codParc = (dadosContextualizados != null) ? XMLUtils.getContentChildAsBigDecimal(dadosContextualizados, "CODPARC") : BigDecimal.ZERO;

			// Runs through the same contextualization path as getProdutosAlternativos, with the
			// wrapper reached through jdbcFinal.
			Runnable executor = new Runnable() {
				public void run() {
					NativeSql queProdSugerido = null;
					try {					
						JdbcWrapper jdbcWrapper = (JdbcWrapper) jdbcFinal.getWrapperReference();
						queProdSugerido = new NativeSql(jdbcWrapper);
						Collection<String> fieldsProduto = Arrays.asList("DESCRPROD", "DECVLR");
						
						StringBuffer sql = new StringBuffer();
						sql.append("SELECT ");
						sql.append("    TGFVCS.CODORIG, TGFVCS.CODPRODSUG, TGFVCS.MULTQTD, TGFVCS.QTDSUGERIDA, TGFVCS.TIPORIG, ");
						appendFields(sql, fieldsProduto, "TGFPRO", null);
						resolveCamposAdicionaisProdutoSugerido(dwfFacade, sql, "TGFVCS");
						sql.append(" FROM TGFVCS TGFVCS");
						// LEFT JOIN keeps suggestions whose suggested product has no TGFPRO row.
						// Their DESCRPROD and DECVLR come back null.
						sql.append("    LEFT JOIN TGFPRO TGFPRO ON(TGFVCS.CODPRODSUG = TGFPRO.CODPROD)");
						sql.append(" WHERE ((EXISTS ");
						sql.append("          (SELECT 1 FROM TGFPRO PROD WHERE PROD.CODPROD = ? ");
						// TIPORIG 'P' links a suggestion to one product code. 'G' links it to the
						// product's group, so every product of that group gets the suggestion.
						sql.append("\t\t\tAND ((TGFVCS.TIPORIG = 'P' AND PROD.CODPROD = TGFVCS.CODORIG) OR  (TGFVCS.TIPORIG = 'G' AND PROD.CODGRUPOPROD = TGFVCS.CODORIG)))))");

						queProdSugerido.appendSql(sql.toString());
						queProdSugerido.addParameter(codProd);
						
						Element produtos = new Element("produtos");
						ResultSet rs = queProdSugerido.executeQuery();
						ResultSetMetaData rsM = rs.getMetaData();
						while (rs.next()) {
							Element produto = new Element("produto");							
							for (int i = 1; i <= rsM.getColumnCount(); i++) {
								String fieldName = rsM.getColumnName(i);
								
								// Only DESCRPROD and DECVLR get the Produto_ prefix. All other
								// columns keep their raw names.
								if (fieldsProduto.contains(fieldName)) {
									Object value = rs.getObject(fieldName);
									XMLUtils.addContentElement(produto, "Produto_" + fieldName, value);
								} else {								
									// Inclui campos da tabela TGFVCS e campos adicionais
									Object value = rs.getObject(fieldName);
									XMLUtils.addFormatedContentElement(produto, fieldName, value, false);	
								}
							}
							produtos.addContent(produto);
						}
						ctx.getBodyElement().addContent(produtos);
						
					}catch (Exception e) {
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00717", new IllegalStateException(e));
					}
				}
			};

			if (MGECoreParameter.getParameterAsBoolean("mgecom.busca.contextualizacao.nota.produto") && (!BigDecimalUtil.isEmpty(nuNota) || !BigDecimalUtil.isEmpty(codParc))) {
				// A null note and a zero note are both treated as "no note", so only the partner
				// is passed on.
				if (BigDecimalUtil.getValueOrZero(nuNota).compareTo(BigDecimal.ZERO) == 0 ) {
					// Nota = 0
					ExecParamsCaller caller = new ExecParamsCaller(getExecutionID(jdbcWrapper));
					caller.addDBInputParameter("I", "CODPARC", codParc);
					caller.execute(jdbcWrapper, executor);
				} else {
					DynamicVO notaVO = getCabecalhoNotaVO(dwfFacade, nuNota);
					ExecParamsCaller caller = new ExecParamsCaller(getExecutionID(jdbcWrapper));
					caller.addDBInputParameter("I", "NUNOTA", nuNota);
					caller.addDBInputParameter("I", "CODPARC", notaVO.asBigDecimalOrZero("CODPARC"));
					caller.addDBInputParameter("I", "CODTIPOPER", notaVO.asBigDecimalOrZero("CODTIPOPER"));
					caller.addDBInputParameter("I", "CODTIPVENDA", notaVO.asBigDecimalOrZero("CODTIPVENDA"));
					caller.addDBInputParameter("I", "CODVEND", notaVO.asBigDecimalOrZero("CODVEND"));
					caller.execute(jdbcWrapper, executor);
				}
				
			} else {
				executor.run();
			}
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}
}
