package br.com.meldaria.mgecomercial.model.facades;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.RowSet;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.UsuarioUtil;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ReflectUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.ejb.SessionBean;

import org.jdom.Element;

public class FichaParceiroSPBean implements SessionBean {
	
	private Indicador buildIndicador(Element indicadorConfig) throws Exception {
		Indicador indicador = null;
		String exibir = XMLUtils.getContentAsString(XMLUtils.getRequiredChild(indicadorConfig, "EXIBIR"));
		if ("S".equals(exibir)) {
			indicador = new Indicador();
			indicador.descricao = XMLUtils.getContentAsString(XMLUtils.getRequiredChild(indicadorConfig, "DESCRICAO"));
			indicador.consulta = XMLUtils.getContentAsString(indicadorConfig.getChild("CONSULTA"));
			indicador.identificador = XMLUtils.getContentAsString(indicadorConfig.getChild("IDENTIFICADOR"));
			indicador.colunas = new TreeMap<BigDecimal, ColunaIndicador>();
			indicador.tipo = XMLUtils.getContentAsString(XMLUtils.getRequiredChild(indicadorConfig, "TIPO"));
			indicador.detalhes = indicadorConfig.getChild("DETALHES");
			indicador.mostrarFinanceiros = XMLUtils.getContentAsString(indicadorConfig.getChild("MOSTRARFINANCEIROS"));
			indicador.mostrarDhBaixa = XMLUtils.getContentAsString(indicadorConfig.getChild("MOSTRARDHBAIXA"));
			indicador.possuiConfigDetalhada = XMLUtils.getContentAsString(indicadorConfig.getChild("POSSUICONFIGDETALHADA"));
			if ("P".equals(indicador.tipo)) {
				Element colunasConfig = indicadorConfig.getChild("colunas");
				if (colunasConfig != null) {
					Collection<Element> colunasConfigElem = colunasConfig.getChildren();
					for (Element colunaConfig : colunasConfigElem) {
						ColunaIndicador coluna = new ColunaIndicador();
						coluna.indice = XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(colunaConfig, "INDICE"));
						coluna.indiceSql = XMLUtils.getContentChildAsBigDecimal(colunaConfig, "INDICE_SQL");
						if (coluna.indice != null) {
							coluna.descricao = XMLUtils.getContentAsString(XMLUtils.getRequiredChild(colunaConfig, "DESCRICAO"));
							coluna.tipo = XMLUtils.getContentAsString(XMLUtils.getRequiredChild(colunaConfig, "TIPO"));
							indicador.colunas.put(coluna.indice, coluna);
						}
					}
				}
			} else {
				ColunaIndicador coluna = new ColunaIndicador();
				coluna.indice = BigDecimalUtil.valueOf(1L);
				coluna.tipo = indicador.tipo;
				indicador.colunas.put(coluna.indice, coluna);
			}
		}
		return indicador;
	}
	public void getIndicadores(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			String identificador = XMLUtils.getRequiredAttributeAsString(criterio, "IDENTIFICADOR");
			boolean personalizado = XMLUtils.getAttributeAsBoolean(criterio, "PERSONALIZADO");
			hnd = JapeSession.open();
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
			Element configuracao = ConfigUtils.getConfigAsXML(codUsuLogado, identificador);
			if (!personalizado) {
				if (configuracao == null) {
					configuracao = getDefaultConfigIndicadores();
				} else {
					// Adds the default indicators that the user's configuration lacks
					LinkedHashMap<String, Element> defaultConfig = (LinkedHashMap) ReflectUtils.buildMapFromCollection(getDefaultConfigIndicadores().getChildren(), new ReflectUtils.KeyBuilder() {
						@Override
						public Object build(Object item) {
							return XMLUtils.getContentAsString(((Element)item).getChild("IDENTIFICADOR"));
						}
					},
					LinkedHashMap.class
					);
					for (Element indicadorConfig : configuracao.getChildren()) {
						String id = XMLUtils.getContentAsString(indicadorConfig.getChild("IDENTIFICADOR"));
						defaultConfig.remove(id);
					}
					for (Element indicadorDefConfig : defaultConfig.values()) {
						configuracao.addContent(indicadorDefConfig.detach());
					}
				}
			}
			if (configuracao != null) {
				retiraIndicadoresProibidos(configuracao, UsuarioUtil.AcessosCadastroUsuario.loadAcessos(codUsuLogado, EntityFacadeFactory.getDWFFacade()));
				BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(criterio, "CODPARC");
				BigDecimal codParcMatriz = XMLUtils.getAttributeAsBigDecimal(criterio, "CODPARCMATRIZ");
				String exibirMatriz = XMLUtils.getAttributeAsString(criterio, "EXIBIRMATRIZ");
				Collection<Element> indicadoresConfig = configuracao.getChildren();
				List<Indicador> indicadores = new ArrayList<Indicador>();
				for (Element indicadorConfig : indicadoresConfig) {
					Indicador ind = buildIndicador(indicadorConfig);
					if (ind != null) {
						indicadores.add(ind);
					}
				}
				DecimalFormat dfValor = new DecimalFormat("###,##0.00");
				SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
				Element indicadoresElem = new Element("indicadores");
				for (Indicador indicador : indicadores) {
					Element indicadorElem = new Element("indicador");
					XMLUtils.addContentElement(indicadorElem, "DESCRICAO", indicador.descricao);
					XMLUtils.addContentElement(indicadorElem, "TIPO", indicador.tipo);
					XMLUtils.addContentElement(indicadorElem, "IDENTIFICADOR", indicador.identificador);
					XMLUtils.addContentElement(indicadorElem, "MOSTRARFINANCEIROS", indicador.mostrarFinanceiros);
					XMLUtils.addContentElement(indicadorElem, "MOSTRARDHBAIXA", indicador.mostrarDhBaixa);
					XMLUtils.addContentElement(indicadorElem, "POSSUICONFIGDETALHADA", indicador.possuiConfigDetalhada);
					Element colunasElem = new Element("colunas");
					for (Map.Entry<BigDecimal, ColunaIndicador> entry : indicador.colunas.entrySet()) {
						Element colunaElem = new Element("coluna");
						ColunaIndicador coluna = entry.getValue();
						XMLUtils.addContentElement(colunaElem, "DESCRICAO", coluna.descricao);
						XMLUtils.addContentElement(colunaElem, "INDICE", coluna.indice);
						XMLUtils.addContentElement(colunaElem, "TIPO", coluna.tipo);
						colunasElem.addContent(colunaElem);
					}
					indicadorElem.addContent(colunasElem);
					if ("Identificador_PercentualRenegociacoes".equals(indicador.identificador)) {
						Element dados = buildDataIndicadorPercRenegociacoes(codUsuLogado, codParc, codParcMatriz, indicador.detalhes, jdbcWrapper, dfValor);
						if (dados != null) {
							XMLUtils.addContentElement(indicadorElem, "CODPARC", codParc);
							XMLUtils.addContentElement(indicadorElem, "DETALHES", indicador.detalhes);
							indicadorElem.addContent(dados);
						}
					} else if ("Identificador_LimiteCreditoMensal".equals(indicador.identificador)) {
						Element dados = buildDataIndicadorLimCreditoMensal(codUsuLogado, codParc, jdbcWrapper, dfValor);
						indicadorElem.addContent(dados);
					} else if ("Identificador_LimiteCreditoTotal".equals(indicador.identificador)) {
						Element dados = buildDataIndicadorLimCreditoTotal(codUsuLogado, codParc, jdbcWrapper, dfValor);
						indicadorElem.addContent(dados);
					} else if ("Identificador_PercentualPontualidade".equals(indicador.identificador)) {
						Element dados = buildDataIndicadorPercPontualidade(codUsuLogado, codParc, codParcMatriz, indicador.detalhes, jdbcWrapper, dfValor);
						if (dados != null) {
							indicadorElem.addContent(dados);
						}
					} else if ("Identificador_AtrasoMedio".equals(indicador.identificador)) {
						Element dados = buildDataIndicadorAtrasoMedio(codUsuLogado, codParc, codParcMatriz, indicador.detalhes, jdbcWrapper);
						if (dados != null) {
							indicadorElem.addContent(dados);
						}
					}  else if ("Identificador_Saldo".equals(indicador.identificador)) {
						Element dados = buildDataIndicadorSaldo(codUsuLogado, codParc, codParcMatriz, jdbcWrapper, dfValor);
						if (dados != null) {
							indicadorElem.addContent(dados);
						}
					}  else if ("Identificador_TotalAReceber".equals(indicador.identificador)) {
						Element dados = buildDataIndicadorTotalReceber(codUsuLogado, codParc, codParcMatriz, jdbcWrapper, dfValor);
						if (dados != null) {
							indicadorElem.addContent(dados);
						}
					}  else if ("Identificador_TotalAPagar".equals(indicador.identificador)) {
						Element dados = buildDataIndicadorTotalPagar(codUsuLogado, codParc, codParcMatriz, jdbcWrapper, dfValor);
						if (dados != null) {
							indicadorElem.addContent(dados);
						}
					}  else if ("Identificador_TipoTituloMaisUsado".equals(indicador.identificador)) {
						Element dados = buildDataIndicadorTipoTituloMaisUsado(codUsuLogado, codParc, codParcMatriz, indicador.detalhes, jdbcWrapper);
						if (dados != null) {
							indicadorElem.addContent(dados);
						}
					}  else if ("Identificador_TipoNegociacaoMaisUsada".equals(indicador.identificador)) {
						Element dados = buildDataIndicadorTipoNegociacaoMaisUsada(codUsuLogado, codParc, codParcMatriz, indicador.detalhes, jdbcWrapper);
						if (dados != null) {
							indicadorElem.addContent(dados);
						}
					}  else if ("Identificador_UltimoContato".equals(indicador.identificador)) {
						Element dados = buildDataIndicadorUltimoContato(codUsuLogado, codParc, codParcMatriz, jdbcWrapper, dtFormat);
						if (dados != null) {
							indicadorElem.addContent(dados);
						}
					}  else if (StringUtils.getEmptyAsNull(indicador.consulta) != null) {
						Collection<Object> params = new ArrayList<>();
						indicador.consulta = parsearConsulta(indicador.consulta, params, codParc, codParcMatriz, codUsuLogado, exibirMatriz);
						Element dados = buildDataIndicadorPersonalizado(indicador, params, jdbcWrapper, dtFormat);
						indicadorElem.addContent(dados);
					}
					indicadoresElem.addContent(indicadorElem);
				}
				ctx.getBodyElement().addContent(indicadoresElem);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
	}
	public void getProdutosTipicos(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "CODPARC");
			BigDecimal codParcMatriz = XMLUtils.getAttributeAsBigDecimal(criterio, "CODPARCMATRIZ");
			hnd = JapeSession.open();
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.appendSql(" SELECT");
			sql.appendSql(" \tPRO.CODPROD AS CODPROD,");
			sql.appendSql(" \tPRO.DESCRPROD AS DESCRPROD,");
			sql.appendSql(" \t(CASE");
			sql.appendSql(" \t\tWHEN EXISTS(");
			sql.appendSql(" \t\t\tSELECT 1");
			sql.appendSql(" \t\t\tFROM");
			sql.appendSql(" \t\t\t\tTGFCAB CAB");
			sql.appendSql(" \t\t\t\tINNER JOIN TGFITE ITE ON(ITE.NUNOTA = CAB.NUNOTA)");
			sql.appendSql(" \t\t\tWHERE");
			sql.appendSql(" \t\t\t\tCAB.CODPARC = PPA.CODPARC AND");
			sql.appendSql(" \t\t\t\tITE.CODPROD = PRO.CODPROD)");
			sql.appendSql(" \t\t\tTHEN 'S'");
			sql.appendSql(" \t\t\tELSE 'N'");
			sql.appendSql(" \tEND) AS JA_NEGOCIADO,");
			sql.appendSql(" \tPRO.USOPROD AS USOPROD");
			sql.appendSql("  FROM");
			sql.appendSql(" \tTGFPPA PPA");
			sql.appendSql(" \tINNER JOIN TGFPAR PAR ON(PAR.CODPARC = PPA.CODPARC)");
			sql.appendSql(" \tINNER JOIN TGFGRA GRA ON(GRA.CODTIPPARC = PPA.CODTIPPARC)");
			sql.appendSql(" \tINNER JOIN TGFPRO PRO ON(PRO.CODPROD = GRA.CODPROD)");
			sql.appendSql(" WHERE");
			if (codParcMatriz != null) {
				sql.appendSql(" \tPAR.CODPARCMATRIZ = ?");
				sql.addParameter(codParcMatriz);
			} else {
				sql.appendSql(" \tPPA.CODPARC = ?");
				sql.addParameter(codParc);
			}
			ResultSet rs = sql.executeQuery();
			Element produtosElem = new Element("produtos");
			while (rs.next()) {
				Element produtoElem = new Element("produto");
				XMLUtils.addContentElement(produtoElem, "CODPROD", rs.getBigDecimal("CODPROD"));
				XMLUtils.addContentElement(produtoElem, "DESCRPROD", rs.getString("DESCRPROD"));
				XMLUtils.addContentElement(produtoElem, "JANEGOCIADO", rs.getString("JA_NEGOCIADO"));
				XMLUtils.addContentElement(produtoElem, "USOPROD", rs.getString("USOPROD"));
				produtosElem.addContent(produtoElem);
			}
			ctx.getBodyElement().addContent(produtosElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}	
	}
	public void resolverConsulta(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			Element consultaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "consulta");
			BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
			BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(consultaElem, "CODPARC");
			BigDecimal codParcMatriz = XMLUtils.getAttributeAsBigDecimal(consultaElem, "CODPARCMATRIZ");
			String exibirMatriz = XMLUtils.getAttributeAsString(consultaElem, "EXIBIRMATRIZ");
			boolean validar = XMLUtils.getAttributeAsBoolean(consultaElem, "VALIDAR");
			String consulta = XMLUtils.getContentAsString(consultaElem);
			if (consulta != null) {
				hnd = JapeSession.open();
				jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbcWrapper.openSession();
				jdbcWrapper.setMaxRows(1);
				Collection<Object> params = new ArrayList<>();
				consulta = parsearConsulta(consulta, params, codParc, codParcMatriz, codUsuLogado, exibirMatriz);
				PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(consulta);
				int indice = 1;
				for (Object param : params) {
					pstm.setObject(indice++, param);
				}
				RowSet rowSet = RowSet.buildFromResultSet(pstm.executeQuery());
				if (!validar) {
					Collection colMd = rowSet.getColumnsMetadata();
					Element colunas = new Element("colunas");
					Iterator<RowSet.ColumnMetadata> iteCol = colMd.iterator();
					while (iteCol.hasNext()) {
						RowSet.ColumnMetadata col = iteCol.next();
						Element coluna = new Element("coluna");
						XMLUtils.addContentElement(coluna,"INDICE", String.valueOf(col.getIndex()+1));
						XMLUtils.addContentElement(coluna,"INDICE_SQL", String.valueOf(col.getIndex()+1));
						XMLUtils.addContentElement(coluna,"DESCRICAO", col.getName());
						String tipo = ColunaIndicador.TIPO_TEXTO;
						if (col.getSqlType() == Types.DECIMAL) {
							if (col.getScale() == 0) {
								tipo = ColunaIndicador.TIPO_INTEIRO;
							} else {
								tipo = ColunaIndicador.TIPO_DECIMAL;
							}
						} else if(col.getSqlType() == Types.DATE) {
							tipo = ColunaIndicador.TIPO_DATA;
						}
						XMLUtils.addContentElement(coluna,"TIPO", tipo);
						colunas.addContent(coluna);
					}
					ctx.getBodyElement().addContent(colunas);
				}
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
	}
	private class ColunaIndicador implements Comparable<ColunaIndicador>{
		static final String TIPO_DATA = "DT";
		static final String TIPO_DECIMAL = "DE";
		static final String TIPO_MOEDA = "M";
		static final String TIPO_INTEIRO = "I";
		static final String TIPO_SISTEMA = "SI";
		static final String TIPO_TEXTO = "T";
		static final String TIPO_PLANILHA = "P";
		BigDecimal indice;
		String descricao;
		String tipo;
		BigDecimal indiceSql;
		@Override
		public int compareTo(ColunaIndicador arg0) {
			if (indice != null) {
				if (arg0.indice != null) {
					return indice.compareTo(arg0.indice);
				}
				return -1;
			}
			return 1;
		}
	}
	private class Indicador {
		Element detalhes;
		String consulta;
		String descricao;
		String identificador;
		String mostrarDhBaixa;
		String mostrarFinanceiros;
		String possuiConfigDetalhada;
		String tipo;
		TreeMap<BigDecimal, ColunaIndicador> colunas;
	}
}
