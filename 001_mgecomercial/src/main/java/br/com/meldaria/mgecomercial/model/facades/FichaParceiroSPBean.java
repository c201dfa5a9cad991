package br.com.meldaria.mgecomercial.model.facades;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ProdutoUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class FichaParceiroSPBean implements SessionBean {
	/**
	 * Holds one negotiated item row. Lists of these are grouped by product code.
	 */
	private class Produto {
		BigDecimal codProd;
		BigDecimal nuNota;
		BigDecimal codTipoVenda;
		BigDecimal codEmp;
		BigDecimal qtdEst;
		BigDecimal qtdNeg;
		BigDecimal vlrUnit;
		BigDecimal vlrTot;
		BigDecimal vlrDesc;
		String descrProd;
		String marca;
		String refForn;
		String usoProd;
		Timestamp dtNeg;
		boolean temNoPerfilParceiro;		
	}

	private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);
	private static final String ID_CONFIG_PENDENCIAS_FINANCEIRAS = "PendenciasFinanceiras";
	private static final String ID_CONFIG_GIRO_NEGOCIACOES = "GiroNegociacoes";
	private static final String ID_CONFIG_INDICADORES_SISTEMA = "IndicadoresSistema";
	private static final String ID_CONFIG_CONSULTA_PRODUTOS = "ConsultaProdutos";
	private static final String ID_CONFIG_DADOS_PARCEIRO = "DadosParceiro";
	private static final String ID_CONFIG_CONSULTA_EQUIFAX = "ConsultaEquifax";
	private static final String ID_CONFIG_BUSCA_MAGICA = "BuscaMagica";
	private static final String ID_CONFIG_PAINEIS = "Paineis";
	private static final String ID_INDICADOR_LIM_CREDITO_TOTAL = "Identificador_LimiteCreditoTotal";
	private static final String ID_INDICADOR_LIM_CREDITO_MENSAL = "Identificador_LimiteCreditoMensal";
	private static final String ID_INDICADOR_PERCENTUAL_RENEGOCIACOES = "Identificador_PercentualRenegociacoes";
	private static final String ID_INDICADOR_PERCENTUAL_PONTUALIDADE = "Identificador_PercentualPontualidade";
	private static final String ID_INDICADOR_ATRASO_MEDIO = "Identificador_AtrasoMedio";
	private static final String ID_INDICADOR_SALDO = "Identificador_Saldo";
	private static final String ID_INDICADOR_TOTAL_RECEBER = "Identificador_TotalAReceber";
	private static final String ID_INDICADOR_TOTAL_PAGAR = "Identificador_TotalAPagar";
	private static final String ID_INDICADOR_TIPO_TITULO_MAIS_USADO = "Identificador_TipoTituloMaisUsado";
	private static final String ID_INDICADOR_TIPO_NEGOCIACAO_MAIS_USADA = "Identificador_TipoNegociacaoMaisUsada";
	private static final String ID_INDICADOR_ULTIMO_CONTATO = "Identificador_UltimoContato";
	private static final String ID_CONFIG_INFORMACOES_CHAMADOS = "InformacoesSobreChamadosParceiro";
	private static final String CHAVE_WHERE_CERTIFICACAO = "${WHERE_CENTRAL_CERTIFICACAO}";
	private static final String ID_FILTRO_FINANCEIRO = "FiltroFinan:";
	private static final String FICHAPARCEIROS_PEDIDOWEB_RESOURCE_ID = "br.com.meldaria.FichaDeParceirosW";
	private SessionContext sessionContext;

	/**
	 * Writes one produto element per negotiated product. Each element holds the latest
	 * negotiation, plus the average quantity and the lowest and highest net unit prices from the
	 * detail query.
	 */
	public void consultarProdutos(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			String resourceID = XMLUtils.getRequiredAttributeAsString(criterio, "resourceID");
			BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "CODPARC");
			BigDecimal codParcMatriz = XMLUtils.getAttributeAsBigDecimal(criterio, "CODPARCMATRIZ");
			int tipo = XMLUtils.getAttributeAsBigDecimalOrZero(criterio, "TIPO").intValue();

			hnd = JapeSession.open();
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			jdbcWrapper.setTranslateMacros(true);
			BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			Map<String, Object> configEstoque = getConfigEstoque(codUsuLogado, resourceID, tipo);
			Map<BigDecimal, List<Produto>> produtosNeg = getProdutosNegociados(ctx, configEstoque, jdbcWrapper, resourceID);
			EntityDAO.CompiledCriteria compiledFilterCab = (EntityDAO.CompiledCriteria) configEstoque.get("compiledFilterCab");
			String from = null;
			String where = null;
			Collection<Object> paramsFiltro = null;

			if (compiledFilterCab != null) {
				from = compiledFilterCab.getFrom();
				where = compiledFilterCab.getWhere();
				paramsFiltro = compiledFilterCab.getParams();
			}

			String tiposMovimentos = (String) configEstoque.get("tiposMovimentos");
			String gruposTops = (String) configEstoque.get("gruposTops");
			// Unboxing fails with a NullPointerException if the configuration has no
			// temGrupoTopNulo entry.
			boolean temGrupoTopNulo = (Boolean) configEstoque.get("temGrupoTopNulo");
			SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
			ProdutoUtils produtoUtils = new ProdutoUtils(jdbcWrapper);
			BigDecimal codVendedorUsuLogado = ComercialUtils.getVendedorUsuLogado(codUsuLogado);
			boolean considerarUltimosMeses = "true".equals(configEstoque.get("considerarUltimosMeses"));
			BigDecimal qtdConsiderar = (BigDecimal) configEstoque.get("qtdConsiderar");

			if (!considerarUltimosMeses) {
				// With a fixed count instead of a month window, qtdConsiderar caps the rows read
				// for each product. Because of ORDER BY DTNEG DESC, these are the most recent
				// rows.
				jdbcWrapper.setMaxRows(qtdConsiderar.intValue());
			}

			NativeSql sqlDetalhesProd = new NativeSql(jdbcWrapper);
			Collection<Object> params = new ArrayList<>();
			sqlDetalhesProd.appendSql(" SELECT");
			sqlDetalhesProd.appendSql(" \tTGFCAB.NUNOTA AS NUNOTA,");
			sqlDetalhesProd.appendSql(" \tITE.VLRUNIT AS VLRUNIT,");
			sqlDetalhesProd.appendSql(" \tITE.QTDNEG AS QTDNEG,");
			sqlDetalhesProd.appendSql(" \tITE.VLRDESC AS VLRDESC");
			sqlDetalhesProd.appendSql(" FROM");
			sqlDetalhesProd.appendSql(" \tTGFCAB TGFCAB, ");
			sqlDetalhesProd.appendSql(" \tTGFITE ITE, ");
			sqlDetalhesProd.appendSql(" \tTGFPRO PRO, ");
			sqlDetalhesProd.appendSql(" \tTGFTOP TP, ");
			sqlDetalhesProd.appendSql(" \tTGFPAR PAR ");

			if (from != null) {
				sqlDetalhesProd.appendSql(from);
			}

			sqlDetalhesProd.appendSql(" WHERE");
			sqlDetalhesProd.appendSql(" \tTGFCAB.CODPARC = PAR.CODPARC AND");
			sqlDetalhesProd.appendSql(" \tITE.NUNOTA = TGFCAB.NUNOTA AND");
			sqlDetalhesProd.appendSql(" \tPRO.CODPROD = ITE.CODPROD AND");
			sqlDetalhesProd.appendSql(" \tTP.CODTIPOPER = TGFCAB.CODTIPOPER AND");
			sqlDetalhesProd.appendSql(" \tTP.DHALTER = TGFCAB.DHTIPOPER AND");
			sqlDetalhesProd.appendSql(" \tITE.CODPROD = :CODPROD AND");
			// When a matrix partner is given, notes from every partner under that matrix are
			// included. The price lookup below still uses codParc.
			if (codParcMatriz != null) {
				sqlDetalhesProd.appendSql(" \tPAR.CODPARCMATRIZ = :CODPARC");
				sqlDetalhesProd.setNamedParameter("CODPARC", codParcMatriz);
			} else {
				sqlDetalhesProd.appendSql(" \tTGFCAB.CODPARC = :CODPARC");
				sqlDetalhesProd.setNamedParameter("CODPARC", codParc);
			}

			// Placeholder replaced by the date range filter when only the last months are considered
			sqlDetalhesProd.appendSql("/*{TGFCAB.DTNEG}*/");

			if (where != null) {
				sqlDetalhesProd.appendSql(" AND ").appendSql(where);
			}

			if (paramsFiltro != null) {
				params.addAll(paramsFiltro);
			}

			// tiposMovimentos and gruposTops are inserted into the SQL as text, not bound as
			// parameters. An empty string skips the filter.
			if (tiposMovimentos.length() > 0) {
				sqlDetalhesProd.appendSql( " AND TGFCAB.TIPMOV IN(").appendSql(tiposMovimentos).appendSql(")");
			}

			// Null TOP groups are matched only through the explicit IS NULL branch. The
			// parentheses keep the OR from escaping the preceding AND conditions.
			if (gruposTops.length() > 0) {
				sqlDetalhesProd.appendSql(" AND ( TP.GRUPO IN(").appendSql(gruposTops).appendSql(")");
				if (temGrupoTopNulo) {
					sqlDetalhesProd.appendSql(" OR TP.GRUPO IS NULL");
				}

				sqlDetalhesProd.appendSql(")");
			} else if (temGrupoTopNulo) {
				sqlDetalhesProd.appendSql(" AND TP.GRUPO IS NULL");
			}

			sqlDetalhesProd.appendSql(CHAVE_WHERE_CERTIFICACAO);
			Collection<CentralCertificacaoInfo> entidades = new ArrayList<>();
			entidades.add(new CentralCertificacaoInfo("CENTRO DE RESULTADO", "TGFCAB", "CODCENCUS"));
			// Must run after the placeholder is appended and before the parameters are bound. It
			// replaces the placeholder and appends its own positional parameters to params, after
			// the filter parameters.
			adicionaCriterioCentralCertificacao(codUsuLogado, entidades, params, sqlDetalhesProd.getSqlBuf());
			sqlDetalhesProd.appendSql(" ORDER BY TGFCAB.DTNEG DESC");

			// Positional parameters are added in the order they were collected: filter parameters
			// first, then certification parameters. This must match the order of their
			// placeholders in the SQL.
			for (Object param : params) {
				sqlDetalhesProd.addParameter(param);
			}

			Element produtosElem = new Element("produtos");

			for (Map.Entry<BigDecimal, List<Produto>> entry : produtosNeg.entrySet()) {
				BigDecimal codProd = entry.getKey();
				List<Produto> produtos = entry.getValue();
				// Sorts newest first. Entries with no date go to the end so that index 0 holds the
				// most recent dated negotiation. The comparator returns -1 when both dates are
				// null, which is not symmetric.
				Collections.sort(produtos, new Comparator<Produto>() {
					public int compare(Produto prod1, Produto prod2) {
						if (prod2.dtNeg != null) {
							if (prod1.dtNeg != null) {
								return prod2.dtNeg.compareTo(prod1.dtNeg);
							} else {
								return 1;
							}
						} else {
							return -1;
						}
					}
				});
				// Assumes every product list has at least one entry. The date code below also
				// assumes this entry has a non-null dtNeg.
				Produto ultimaNegociacao = produtos.get(0);

				if (considerarUltimosMeses) {
					Calendar calDtFinal = new GregorianCalendar();
					calDtFinal.setTimeInMillis(ultimaNegociacao.dtNeg.getTime());
					calDtFinal.set(Calendar.DAY_OF_MONTH, calDtFinal.getActualMaximum(Calendar.DAY_OF_MONTH));
					Calendar calDtInicial = new GregorianCalendar();
					calDtInicial.setTimeInMillis(ultimaNegociacao.dtNeg.getTime());
					// Start date is the first day of the month that lies qtdConsiderar months
					// before the last negotiation. Example: last negotiation 15/06 with 3 months
					// gives a start of 01/03 and an end of 30/06.
					calDtInicial.add(Calendar.MONTH, qtdConsiderar.intValue() * -1);
					calDtInicial.set(Calendar.DAY_OF_MONTH, calDtInicial.getActualMinimum(Calendar.DAY_OF_MONTH));
					// The placeholder text is replaced in the shared SQL buffer, so this only
					// changes the query on the first product. Later products keep that range text
					// and get new values only through the rebound named parameters.
					StringUtils.replaceString("/*{TGFCAB.DTNEG}*/"," AND TGFCAB.DTNEG >= :DTNEGINICIO AND TGFCAB.DTNEG <= :DTNEGFIN ", sqlDetalhesProd.getSqlBuf(), false);
					sqlDetalhesProd.setNamedParameter("DTNEGINICIO", new Timestamp(calDtInicial.getTimeInMillis()));
					sqlDetalhesProd.setNamedParameter("DTNEGFIN", new Timestamp(calDtFinal.getTimeInMillis()));
				}

				sqlDetalhesProd.setNamedParameter("CODPROD", codProd);
				ResultSet rs = sqlDetalhesProd.executeQuery();
				BigDecimal nuNotaMenorValor = null;
				double menorValor = 0.0D;
				BigDecimal nuNotaMaiorValor = null;
				double maiorValor = 0.0D;
				double qtdMedia = 0.0D;
				double qtdTotalNeg = 0.0D;
				int qtdLinhas = 0;

				while (rs.next()) {
					BigDecimal nuNota = rs.getBigDecimal("NUNOTA");
					// Net unit price per row: unit price minus the discount spread over the
					// quantity. A zero quantity divides by 1, so the full discount is subtracted.
					// Example: VLRUNIT 10, VLRDESC 6, QTDNEG 3 gives 10 - 6/3 = 8.
					double vlrLiquidoUnit = rs.getDouble("VLRUNIT") - (rs.getDouble("VLRDESC") / (rs.getDouble("QTDNEG") == 0.0D ? 1.0D : rs.getDouble("QTDNEG")));

					// The first row seeds both the minimum and the maximum. On a tie, the earlier
					// row, which is the newer one, keeps its note number.
					if (qtdLinhas == 0) {
						nuNotaMenorValor = nuNota;
						menorValor = vlrLiquidoUnit;
						nuNotaMaiorValor = nuNota;
						maiorValor = vlrLiquidoUnit;
					} else {
						if (vlrLiquidoUnit > maiorValor) {
							maiorValor = vlrLiquidoUnit;
							nuNotaMaiorValor = nuNota;
						}

						if (vlrLiquidoUnit < menorValor) {
							menorValor = vlrLiquidoUnit;
							nuNotaMenorValor = nuNota;
						}
					}

					qtdTotalNeg += rs.getDouble("QTDNEG");
					qtdLinhas++;
				}

				// With no rows, the average quantity, minimum and maximum all stay 0 and the note
				// numbers stay null.
				if (qtdLinhas > 0) {
					qtdMedia = qtdTotalNeg / qtdLinhas;
				}

				// The current table price is looked up for today, using the sale type and company
				// from the latest negotiation. A null price is written as zero.
				Timestamp dataVigor = new Timestamp(TimeUtils.getToday());
				BigDecimal valorAtual = produtoUtils.getPrecoTabela(codProd, codParc, codVendedorUsuLogado, ultimaNegociacao.codTipoVenda, null, null, dataVigor, ultimaNegociacao.codEmp);
				Element produtoElem = new Element("produto");
				XMLUtils.addContentElement(produtoElem, "NUNOTA", ultimaNegociacao.nuNota);
				XMLUtils.addContentElement(produtoElem, "CODPROD", ultimaNegociacao.codProd);
				XMLUtils.addContentElement(produtoElem, "DESCRPROD", ultimaNegociacao.descrProd);
				XMLUtils.addContentElement(produtoElem, "MARCA", ultimaNegociacao.marca);
				XMLUtils.addContentElement(produtoElem, "REFFORN", ultimaNegociacao.refForn);
				XMLUtils.addContentElement(produtoElem, "DTULTNEGOCIACAO", dtFormat.format(ultimaNegociacao.dtNeg));
				XMLUtils.addContentElement(produtoElem, "QTDMEDIANEG", BigDecimalUtil.valueOf(qtdMedia));
				XMLUtils.addContentElement(produtoElem, "NUNOTAMENORVALOR", nuNotaMenorValor);
				XMLUtils.addContentElement(produtoElem, "MENORVALOR", BigDecimalUtil.valueOf(menorValor));
				XMLUtils.addContentElement(produtoElem, "NUNOTAMAIORVALOR", nuNotaMaiorValor);
				XMLUtils.addContentElement(produtoElem, "MAIORVALOR", BigDecimalUtil.valueOf(maiorValor));
				XMLUtils.addContentElement(produtoElem, "ULTIMANOTA", ultimaNegociacao.nuNota);
				// Last value is (total - discount) / quantity, rounded to 2 places. A quantity
				// whose integer part is 0 (including 0.5) is replaced by 1. Example: VLRTOT 100,
				// VLRDESC 10, QTDNEG 4 gives 22.50.
				XMLUtils.addContentElement(produtoElem, "ULTIMOVALOR", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(ultimaNegociacao.vlrTot).subtract(BigDecimalUtil.getValueOrZero(ultimaNegociacao.vlrDesc)).divide(BigDecimalUtil.getValueOrZero(ultimaNegociacao.qtdNeg).intValue() == 0 ? BigDecimal.ONE : ultimaNegociacao.qtdNeg, MATH_CTX), 2));
				XMLUtils.addContentElement(produtoElem, "VALORATUAL", valorAtual != null ? valorAtual : BigDecimal.ZERO);
				XMLUtils.addContentElement(produtoElem, "ESTOQUE", ultimaNegociacao.qtdEst);
				XMLUtils.addContentElement(produtoElem, "PERFILPARCEIRO", ultimaNegociacao.temNoPerfilParceiro ? "S" : "N");
				XMLUtils.addContentElement(produtoElem, "USOPROD", ultimaNegociacao.usoProd);
				produtosElem.addContent(produtoElem);
			}

			ctx.getBodyElement().addContent(produtosElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// Both sessions are closed even on failure. The wrapper is checked for null because an
			// early exception may happen before it is assigned.
			JapeSession.close(hnd);
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
	}

	/**
	 * Describes an entity, given by alias and foreign-key column, for which a certification filter
	 * is built.
	 */
	private class CentralCertificacaoInfo {
		private String nomeInstanciaEstrangeira;
		private String alias;
		private String campoFK;
	
		public CentralCertificacaoInfo(String instanciaEstrangeira, String alias, String campoFK) {
			this.nomeInstanciaEstrangeira = instanciaEstrangeira;
			this.alias = alias;
			this.campoFK = campoFK;
		}
	
		public String getNomeInstanciaEstrangeira() {
			return nomeInstanciaEstrangeira;
		}
	
		public void setNomeInstanciaEstrangeira(String nomeInstanciaEstrangeira) {
			this.nomeInstanciaEstrangeira = nomeInstanciaEstrangeira;
		}
	
		public String getAlias() {
			return alias;
		}
	
		public void setAlias(String alias) {
			this.alias = alias;
		}
	
		public String getCampoFK() {
			return campoFK;
		}
	
		public void setCampoFK(String campoFK) {
			this.campoFK = campoFK;
		}
	}

	/**
	 * Builds one AND condition for each entity that has a certification rule and puts the result
	 * in place of CHAVE_WHERE_CERTIFICACAO in query. Entities without a rule add nothing, and with
	 * no rules at all the placeholder is removed. Parameters are appended to params in entity
	 * order.
	 */
	private void adicionaCriterioCentralCertificacao(BigDecimal codUsu, Collection<CentralCertificacaoInfo> entidades, Collection params, StringBuffer query) throws Exception {
		StringBuffer whereCentral = new StringBuffer();

		for (CentralCertificacaoInfo infoEntidade : entidades) {
			CentralCertificacaoUtils.FiltroCentral filtroCentral = CentralCertificacaoUtils.buildRegraCentral(
				codUsu,
				infoEntidade.getNomeInstanciaEstrangeira(),
				infoEntidade.getAlias(),
				infoEntidade.getCampoFK()
			);

			if (filtroCentral.getWhere() != null) {
				whereCentral.append(" AND ").append(filtroCentral.getWhere());
				params.addAll(filtroCentral.getParametros());
			}
		}

		StringUtils.replaceString(CHAVE_WHERE_CERTIFICACAO,
								  whereCentral.length() > 0 ? whereCentral.toString() : "",
								  query,
								  false);
	}

	@Override
	public void ejbActivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
	}
}
