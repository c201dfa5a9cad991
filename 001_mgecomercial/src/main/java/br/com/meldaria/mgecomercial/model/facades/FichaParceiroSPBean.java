/*
 * Serves the partner record screen: each service method reads a criterio or configuracao element
 * from the ServiceContext request, opens a JapeSession and often a JdbcWrapper session, and
 * appends XML to the response body. Per-user panel settings are read through ConfigUtils under
 * keys like "GiroNegociacoes:" plus a resource id; built-in defaults fill in when nothing is
 * stored, and the salvarConfig methods overwrite them. The data methods build native SQL over note
 * headers, items, financial titles and partners, and switch the partner condition to CODPARCMATRIZ
 * when a head-office code arrives. Access rules come in through the ${WHERE_CENTRAL_CERTIFICACAO}
 * placeholder, which adicionaCriterioCentralCertificacao replaces while it adds its values to the
 * same parameter list. Apart from exibeInformacaoParceiro, the service methods wrap failures with
 * MGEModelException.throwMe and close their sessions in finally.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.metadata.ReferenceLink;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.RowSet;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.LimiteCreditoHelpper;
import br.com.meldaria.modelcore.comercial.RentabilidadeHelpper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldOption;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.modelcore.util.PersonalizedFilterUtil;
import br.com.meldaria.modelcore.util.ProdutoUtils;
import br.com.meldaria.modelcore.util.UsuarioUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.ReflectUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;
/**
 * Implements SessionBean. The only instance state is the SessionContext handed in by the
 * container, which the configuration methods use to mark the transaction for rollback. Everything
 * else lives in locals, or in the small private holder classes below that carry rows and options
 * between the query builders.
 */
public class FichaParceiroSPBean implements SessionBean {
	/**
	 * One sale item of the partner, filled by getProdutosNegociados from a joined
	 * header/item/product row. consultarProdutos groups these by product code, sorts each group
	 * newest first and reports from the first element. The value fields are kept as BigDecimal so
	 * they can be used directly in the last-unit-value division.
	 */
	private class Produto {
		BigDecimal codProd;
		BigDecimal nuNota;
		BigDecimal codTipoVenda;
		BigDecimal codEmp;
		/**
		 * Stock found for the product through ComercialUtils.getQtdEstoque with the configured
		 * stock options. It is zero for service products, and also zero when the lookup returns
		 * null.
		 */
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
		/**
		 * True when the PERFIL_PARCEIRO column was S, meaning a TGFGRA row links the product to
		 * the partner type of the sale's partner. It is sent to the client as PERFILPARCEIRO S or
		 * N.
		 */
		boolean temNoPerfilParceiro;		
	}

	/**
	 * Sixty-four digits with HALF_UP. BigDecimal.divide without a MathContext throws on
	 * non-terminating results such as 100/3, so the last-unit-value and per-partner balance
	 * divisions pass this context instead.
	 */
	private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);
	/**
	 * Prefixes of the per-user configuration keys. The methods form each key as the prefix, a
	 * colon and the resource id, e.g. "PendenciasFinanceiras:" + resourceID, and use the same key
	 * both to read and to save.
	 */
	private static final String ID_CONFIG_PENDENCIAS_FINANCEIRAS = "PendenciasFinanceiras";
	private static final String ID_CONFIG_GIRO_NEGOCIACOES = "GiroNegociacoes";
	private static final String ID_CONFIG_INDICADORES_SISTEMA = "IndicadoresSistema";
	private static final String ID_CONFIG_CONSULTA_PRODUTOS = "ConsultaProdutos";
	private static final String ID_CONFIG_DADOS_PARCEIRO = "DadosParceiro";
	private static final String ID_CONFIG_CONSULTA_EQUIFAX = "ConsultaEquifax";
	private static final String ID_CONFIG_BUSCA_MAGICA = "BuscaMagica";
	private static final String ID_CONFIG_PAINEIS = "Paineis";
	/**
	 * Values found in an indicator's IDENTIFICADOR child. getIndicadores compares them to pick the
	 * builder that computes the value, and indicadorEhPermitido checks three of them against the
	 * user's revenue and expense access.
	 */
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
	/**
	 * Placeholder written into SQL text at the point where access-rule conditions belong.
	 * adicionaCriterioCentralCertificacao later swaps it for those conditions, or for nothing when
	 * no rule applies.
	 */
	private static final String CHAVE_WHERE_CERTIFICACAO = "${WHERE_CENTRAL_CERTIFICACAO}";
	/**
	 * Prefix of the key holding the saved financial filter (due range, revenue/expense side,
	 * provision) that getFatiasPendenciasFinanceiras reads with the resource id.
	 */
	private static final String ID_FILTRO_FINANCEIRO = "FiltroFinan:";
	/**
	 * Resource id of the order-entry variant of the screen. getGiroNegociacoes compares the
	 * request's resource id with this same text and, on a match, limits the turnover to TIPMOV P.
	 */
	private static final String FICHAPARCEIROS_PEDIDOWEB_RESOURCE_ID = "br.com.meldaria.FichaDeParceirosW";
	/**
	 * Set by setSessionContext. Several get/save configuration methods call setRollbackOnly on it
	 * when they fail, so a default config saved earlier in the same call is not committed.
	 */
	private SessionContext sessionContext;

	/**
	 * Lists the products the partner, or every branch of a head office, has negotiated. Each
	 * product element holds the last sale, the average quantity, the lowest and highest net unit
	 * price with their notes, the current table price and the stock. getProdutosNegociados
	 * supplies the sale rows grouped per product. A second statement is built once here and rerun
	 * per product with CODPROD rebound, scanning that product's sales for the price extremes.
	 */
	public void consultarProdutos(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			String resourceID = XMLUtils.getRequiredAttributeAsString(criterio, "resourceID");
			BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "CODPARC");
			BigDecimal codParcMatriz = XMLUtils.getAttributeAsBigDecimal(criterio, "CODPARCMATRIZ");
			// TIPO defaults to 0 when absent. getTiposMovimentosByConfig maps 0, 1 and any other
			// value to different TIPMOV sets, so this number decides which movements count as
			// negotiations.
			int tipo = XMLUtils.getAttributeAsBigDecimalOrZero(criterio, "TIPO").intValue();

			hnd = JapeSession.open();
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			jdbcWrapper.setTranslateMacros(true);
			BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			// One map shared with getProdutosNegociados. It holds the compiled header filter, the
			// quoted TIPMOV list, the TOP group list, the null-group flag, the stock options and
			// the considerar window (months or number of sales), so both queries apply the same
			// selection.
			Map<String, Object> configEstoque = getConfigEstoque(codUsuLogado, resourceID, tipo);
			Map<BigDecimal, List<Produto>> produtosNeg = getProdutosNegociados(ctx, configEstoque, jdbcWrapper, resourceID);
			EntityDAO.CompiledCriteria compiledFilterCab = (EntityDAO.CompiledCriteria) configEstoque.get("compiledFilterCab");
			String from = null;
			String where = null;
			Collection<Object> paramsFiltro = null;

			// The compiled header filter may be null when the user has no filter. Then no extra
			// FROM, WHERE or parameters are added to the detail statement.
			if (compiledFilterCab != null) {
				from = compiledFilterCab.getFrom();
				where = compiledFilterCab.getWhere();
				paramsFiltro = compiledFilterCab.getParams();
			}

			String tiposMovimentos = (String) configEstoque.get("tiposMovimentos");
			String gruposTops = (String) configEstoque.get("gruposTops");
			boolean temGrupoTopNulo = (Boolean) configEstoque.get("temGrupoTopNulo");
			SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
			ProdutoUtils produtoUtils = new ProdutoUtils(jdbcWrapper);
			BigDecimal codVendedorUsuLogado = ComercialUtils.getVendedorUsuLogado(codUsuLogado);
			// The window flag is stored as the string "true" or "false" by getConfigEstoque, hence
			// the string comparison here rather than a Boolean cast.
			boolean considerarUltimosMeses = "true".equals(configEstoque.get("considerarUltimosMeses"));
			BigDecimal qtdConsiderar = (BigDecimal) configEstoque.get("qtdConsiderar");

			// In last-N-sales mode the cap is set on the shared wrapper after
			// getProdutosNegociados has already run its query, so it limits the per-product detail
			// scans. Those scans order by DTNEG descending, so a cap of N keeps the N most recent
			// sales of each product.
			if (!considerarUltimosMeses) {
				jdbcWrapper.setMaxRows(qtdConsiderar.intValue());
			}

			// Detail statement returning the unit value, quantity and discount of each sale of one
			// product for this partner. It reuses the compiled header filter, the TIPMOV list and
			// the TOP group conditions of the main product query, so both see the same kind of
			// sales.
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

			// Extra FROM entries of the user's compiled filter are appended exactly as
			// CompiledCriteria.getFrom returns them, right after TGFPAR PAR.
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
			// With a head office code the statement matches every partner whose CODPARCMATRIZ is
			// that code. The named parameter is still called CODPARC in both branches, so the rest
			// of the method does not need to know which one was taken.
			if (codParcMatriz != null) {
				sqlDetalhesProd.appendSql(" \tPAR.CODPARCMATRIZ = :CODPARC");
				sqlDetalhesProd.setNamedParameter("CODPARC", codParcMatriz);
			} else {
				sqlDetalhesProd.appendSql(" \tTGFCAB.CODPARC = :CODPARC");
				sqlDetalhesProd.setNamedParameter("CODPARC", codParc);
			}

			// Placeholder replaced by the date range filter when only the last months are considered
			sqlDetalhesProd.appendSql("/*{TGFCAB.DTNEG}*/");

			// The filter's positional values go into params, which reaches the statement only
			// after the access rule has added its own. That keeps values in the order their '?'
			// markers appear: filter first, access rule last.
			if (where != null) {
				sqlDetalhesProd.appendSql(" AND ").appendSql(where);
			}

			if (paramsFiltro != null) {
				params.addAll(paramsFiltro);
			}

			// tiposMovimentos is a ready quoted list such as 'P','V','D' for tipo 0 with all kinds
			// enabled. An empty string means no TIPMOV restriction is added at all.
			if (tiposMovimentos.length() > 0) {
				sqlDetalhesProd.appendSql( " AND TGFCAB.TIPMOV IN(").appendSql(tiposMovimentos).appendSql(")");
			}

			// When groups are chosen and the no-group entry is also chosen, rows match either the
			// IN list or a null GRUPO. When only the no-group entry is chosen, only a null GRUPO
			// matches; with neither, TOP groups do not filter.
			if (gruposTops.length() > 0) {
				sqlDetalhesProd.appendSql(" AND ( TP.GRUPO IN(").appendSql(gruposTops).appendSql(")");
				if (temGrupoTopNulo) {
					sqlDetalhesProd.appendSql(" OR TP.GRUPO IS NULL");
				}

				sqlDetalhesProd.appendSql(")");
			} else if (temGrupoTopNulo) {
				sqlDetalhesProd.appendSql(" AND TP.GRUPO IS NULL");
			}

			// Only the CENTRO DE RESULTADO rule on TGFCAB.CODCENCUS applies to sales here. The
			// helper rewrites the placeholder inside the statement buffer and appends that rule's
			// values to params.
			sqlDetalhesProd.appendSql(CHAVE_WHERE_CERTIFICACAO);
			Collection<CentralCertificacaoInfo> entidades = new ArrayList<>();
			entidades.add(new CentralCertificacaoInfo("CENTRO DE RESULTADO", "TGFCAB", "CODCENCUS"));
			adicionaCriterioCentralCertificacao(codUsuLogado, entidades, params, sqlDetalhesProd.getSqlBuf());
			sqlDetalhesProd.appendSql(" ORDER BY TGFCAB.DTNEG DESC");

			// Positional values are added only after all SQL text is final, in the order their '?'
			// markers were written: compiled filter values first, then access-rule values.
			for (Object param : params) {
				sqlDetalhesProd.addParameter(param);
			}

			Element produtosElem = new Element("produtos");

			// Products come out of getProdutosNegociados in CODPROD order because the map is a
			// LinkedHashMap filled from a query ordered by ITE.CODPROD, so the produto elements
			// follow that order.
			for (Map.Entry<BigDecimal, List<Produto>> entry : produtosNeg.entrySet()) {
				BigDecimal codProd = entry.getKey();
				List<Produto> produtos = entry.getValue();
				// Sorts the product's sales newest first so index 0 is the last negotiation. A
				// sale without DTNEG is placed after every dated sale.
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
				// Every list in the map holds at least one sale, because getProdutosNegociados
				// creates a list only when it adds a row to it.
				Produto ultimaNegociacao = produtos.get(0);

				// Months mode: the window runs from day 1 of the month qtdConsiderar months before
				// the last sale up to the last day of the last sale's month, keeping the sale's
				// time of day. E.g. 3 months with the last sale in month M covers the start of M-3
				// to the end of M.
				if (considerarUltimosMeses) {
					Calendar calDtFinal = new GregorianCalendar();
					calDtFinal.setTimeInMillis(ultimaNegociacao.dtNeg.getTime());
					calDtFinal.set(Calendar.DAY_OF_MONTH, calDtFinal.getActualMaximum(Calendar.DAY_OF_MONTH));
					Calendar calDtInicial = new GregorianCalendar();
					calDtInicial.setTimeInMillis(ultimaNegociacao.dtNeg.getTime());
					calDtInicial.add(Calendar.MONTH, qtdConsiderar.intValue() * -1);
					calDtInicial.set(Calendar.DAY_OF_MONTH, calDtInicial.getActualMinimum(Calendar.DAY_OF_MONTH));
					// The placeholder is found and replaced only on the first product; later
					// products no longer find it. The named DTNEGINICIO and DTNEGFIN values are
					// set again on every product, so each product still gets its own window.
					StringUtils.replaceString("/*{TGFCAB.DTNEG}*/"," AND TGFCAB.DTNEG >= :DTNEGINICIO AND TGFCAB.DTNEG <= :DTNEGFIN ", sqlDetalhesProd.getSqlBuf(), false);
					sqlDetalhesProd.setNamedParameter("DTNEGINICIO", new Timestamp(calDtInicial.getTimeInMillis()));
					sqlDetalhesProd.setNamedParameter("DTNEGFIN", new Timestamp(calDtFinal.getTimeInMillis()));
				}

				// CODPROD is rebound on each pass, so the same statement text runs once per
				// product in the map.
				sqlDetalhesProd.setNamedParameter("CODPROD", codProd);
				ResultSet rs = sqlDetalhesProd.executeQuery();
				// Extremes are tracked as doubles and converted back with BigDecimalUtil.valueOf
				// for the output.
				BigDecimal nuNotaMenorValor = null;
				double menorValor = 0.0D;
				BigDecimal nuNotaMaiorValor = null;
				double maiorValor = 0.0D;
				double qtdMedia = 0.0D;
				double qtdTotalNeg = 0.0D;
				int qtdLinhas = 0;

				while (rs.next()) {
					BigDecimal nuNota = rs.getBigDecimal("NUNOTA");
					// Net unit price is VLRUNIT minus VLRDESC divided by QTDNEG, with a zero
					// quantity treated as 1. E.g. unit 10.00, discount 6.00 and quantity 3 give 10
					// - 2 = 8.00.
					double vlrLiquidoUnit = rs.getDouble("VLRUNIT") - (rs.getDouble("VLRDESC") / (rs.getDouble("QTDNEG") == 0.0D ? 1.0D : rs.getDouble("QTDNEG")));

					// The first row seeds both extremes and their note numbers. Later rows replace
					// them only with a strictly larger or smaller value, so on ties the newest
					// note is kept, since rows arrive by DTNEG descending.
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

				// Average quantity is the total quantity over the rows read. With no rows it stays
				// 0, both extremes stay 0 and both note numbers stay null.
				if (qtdLinhas > 0) {
					qtdMedia = qtdTotalNeg / qtdLinhas;
				}

				// Today at midnight, used as the validity date for the price lookup.
				Timestamp dataVigor = new Timestamp(TimeUtils.getToday());
				// Current table price, computed with the last sale's payment type and company and
				// the logged user's seller. A null result is sent as zero in VALORATUAL.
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
				// ULTIMOVALOR is (VLRTOT - VLRDESC) / QTDNEG rounded to 2 places, with nulls
				// counted as zero. Any quantity whose integer part is 0, 0.5 included, divides by
				// 1 instead. E.g. total 100, discount 10 and quantity 4 give 22.50.
				XMLUtils.addContentElement(produtoElem, "ULTIMOVALOR", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(ultimaNegociacao.vlrTot).subtract(BigDecimalUtil.getValueOrZero(ultimaNegociacao.vlrDesc)).divide(BigDecimalUtil.getValueOrZero(ultimaNegociacao.qtdNeg).intValue() == 0 ? BigDecimal.ONE : ultimaNegociacao.qtdNeg, MATH_CTX), 2));
				// A missing table price shows as 0 rather than an empty element.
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
			// Closes the Jape session and the wrapper session opened above, whether the method
			// ends normally or through throwMe.
			JapeSession.close(hnd);
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
	}

	/**
	 * One access-rule target: the entity name that CentralCertificacaoUtils.buildRegraCentral
	 * expects, the SQL alias of the table in the caller's statement, and the column on that alias
	 * holding the key the rule filters.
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
	 * Builds the access-rule conditions for each target and puts them in place of the placeholder
	 * in query. Each rule with a where part adds " AND <where>" and its values to params in target
	 * order. E.g. with seven targets of which only two produce rules, two conditions and only
	 * those rules' values are added.
	 */
	private void adicionaCriterioCentralCertificacao(BigDecimal codUsu, Collection<CentralCertificacaoInfo> entidades, Collection params, StringBuffer query) throws Exception {
		StringBuffer whereCentral = new StringBuffer();

		// Targets are processed in the order the caller added them, so the conditions, and the
		// values appended to params, keep that order.
		for (CentralCertificacaoInfo infoEntidade : entidades) {
			CentralCertificacaoUtils.FiltroCentral filtroCentral = CentralCertificacaoUtils.buildRegraCentral(
				codUsu,
				infoEntidade.getNomeInstanciaEstrangeira(),
				infoEntidade.getAlias(),
				infoEntidade.getCampoFK()
			);

			// A rule whose where part is null adds neither text nor parameters for its target.
			if (filtroCentral.getWhere() != null) {
				whereCentral.append(" AND ").append(filtroCentral.getWhere());
				params.addAll(filtroCentral.getParametros());
			}
		}

		// With no rule at all the placeholder becomes an empty string, leaving the statement as it
		// was without the marker.
		StringUtils.replaceString(CHAVE_WHERE_CERTIFICACAO,
								  whereCentral.length() > 0 ? whereCentral.toString() : "",
								  query,
								  false);
	}

	/**
	 * Container lifecycle callbacks. The bean holds nothing beyond its SessionContext, so there is
	 * nothing to restore, release or persist here.
	 */
	@Override
	public void ejbActivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
	}

    /**
     * Returns the user's quick-search configuration for the resource, creating and saving a
     * default when none is stored. getProdutosNegociados later reads the same configuration to
     * decide which product fields the free-text search covers.
     */
    public void getConfigBuscaMagica(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            String resourceID = XMLUtils.getRequiredAttributeAsString(criterio, "resourceID");
            // The key is "BuscaMagica:" plus the resource id; salvarConfigBuscaMagica and
            // getProdutosNegociados use the same key.
            String identificador = "BuscaMagica:" + resourceID;
            boolean restaurarConfig = XMLUtils.getAttributeAsBoolean(criterio, "restaurarConfig");

            BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
            Element configuracao = ConfigUtils.getConfigAsXML(codUsuLogado, identificador, restaurarConfig);

            // Nothing stored: a default field list is built as XML, serialized and saved as text.
            // The response then carries a configuracao element whose content is that XML as a
            // string, not as child elements.
            if (configuracao == null) {
                configuracao = new Element("configuracao");

                Element configuracaoDefault = new Element("configuracao");

                Element camposBuscaMagica = new Element("camposBuscaMagica");

                Element campoDescricao = new Element("DESCRICAO");
                campoDescricao.setAttribute("PESQUISAR", "S");
                camposBuscaMagica.addContent(campoDescricao);

                Element campoCaracteristicas = new Element("CARACTERISTICAS");
                campoCaracteristicas.setAttribute("PESQUISAR", "S");
                camposBuscaMagica.addContent(campoCaracteristicas);

                Element campoComplemento = new Element("COMPLEMENTO");
                campoComplemento.setAttribute("PESQUISAR", "S");
                camposBuscaMagica.addContent(campoComplemento);

                Element campoReferencia = new Element("REFERENCIA");
                campoReferencia.setAttribute("PESQUISAR", "S");
                camposBuscaMagica.addContent(campoReferencia);

                Element campoGrupo = new Element("GRUPO");
                campoGrupo.setAttribute("PESQUISAR", "S");
                camposBuscaMagica.addContent(campoGrupo);

                Element campoLocalizacao = new Element("LOCALIZACAO");
                campoLocalizacao.setAttribute("PESQUISAR", "S");
                camposBuscaMagica.addContent(campoLocalizacao);

                Element campoMarca = new Element("MARCA");
                campoMarca.setAttribute("MARCA", "S");
                camposBuscaMagica.addContent(campoMarca);

                Element campoReferenciaFornecedor = new Element("REFFORN");
                campoReferenciaFornecedor.setAttribute("REFFORN", "S");
                camposBuscaMagica.addContent(campoReferenciaFornecedor);

                Element campoCodigoProduto = new Element("CODPROD");
                campoCodigoProduto.setAttribute("CODPROD", "S");
                camposBuscaMagica.addContent(campoCodigoProduto);

                configuracaoDefault.addContent(camposBuscaMagica);

                // XMLOutputter writes the default tree into memory so it can be stored as text
                // through ConfigUtils.salvarConfig.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                XMLOutputter xmlOutputer = new XMLOutputter();
                xmlOutputer.output(configuracaoDefault, out);
                out.flush();

                String sourceXML = out.toString("ISO-8859-1");

                configuracao.addContent(sourceXML);

                // Saving only on first read means the user's later changes are never replaced by
                // this default.
                ConfigUtils.salvarConfig(codUsuLogado, identificador, sourceXML);
            }

            // The element sent back is the stored config when one exists, or the freshly
            // serialized default otherwise.
            ctx.getBodyElement().addContent(configuracao);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }
        finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Returns the product panel configuration, saving the default when none exists. It always
     * appends the current list of TOP groups from getGruposTops, so the client can offer every
     * group even if the saved config predates one.
     */
    public void getConfigConsultaProdutos(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        try {
            hnd = JapeSession.open();

            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            String resourceID = XMLUtils.getRequiredAttributeAsString(criterio, "resourceID");
            String identificador = "ConsultaProdutos:" + resourceID;
            boolean restaurarConfig = XMLUtils.getAttributeAsBoolean(criterio, "restaurarConfig");

            BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
            Element configuracao = ConfigUtils.getConfigAsXML(codUsuLogado, identificador, restaurarConfig);

            if (configuracao == null) {
                // The default already embeds the current TOP groups, so the saved default has
                // every group selected.
                configuracao = getDefaultConfigConsultaProduto();
                ConfigUtils.salvarConfig(codUsuLogado, identificador, configuracao);
            }

            ctx.getBodyElement().addContent(configuracao);

            // Always non-null when getGruposTops returns, since that method creates the element
            // before reading rows.
            Element gruposTops = getGruposTops();
            if (gruposTops != null) {
                ctx.getBodyElement().addContent(gruposTops);
            }
        } catch (Exception e) {
            // On any failure the container transaction is marked for rollback, which also discards
            // a default configuration saved earlier in this call.
            sessionContext.setRollbackOnly();
            MGEModelException.throwMe(e);
        }
        finally {
            JapeSession.close(hnd);
            if (jdbcWrapper != null)
                jdbcWrapper.closeSession();
        }
    }

    /**
     * Returns the partner-data panel configuration and the list of every field of the Parceiro and
     * ComplementoParc entities, each with name, description and owning entity, so the user can
     * choose which fields the partner card shows.
     */
    public void getConfigDadosParceiro(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            String resourceID = XMLUtils.getRequiredAttributeAsString(criterio, "resourceID");
            String identificador = "DadosParceiro:" + resourceID;
            boolean restaurarConfig = XMLUtils.getAttributeAsBoolean(criterio, "restaurarConfig");

            BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
            Element configuracao = ConfigUtils.getConfigAsXML(codUsuLogado, identificador, restaurarConfig);

            if (configuracao == null) {
                // A default created here is saved at once, unlike getDadosParceiro, which uses the
                // default only for that response.
                configuracao = getDefaultConfigDadosParceiro();
                ConfigUtils.salvarConfig(codUsuLogado, identificador, configuracao);
            }

            ctx.getBodyElement().addContent(configuracao);

            // Fields of both entities go into one list; the ENTITYNAME attribute tells them apart
            // later.
            List<EntityPropertyDescriptor> campos = new ArrayList<EntityPropertyDescriptor>();
            campos.addAll(EntityFacadeFactory.getDWFFacade().getDAOInstance("Parceiro").getSQLProvider().getAllFieldsByName().values());
            campos.addAll(EntityFacadeFactory.getDWFFacade().getDAOInstance("ComplementoParc").getSQLProvider().getAllFieldsByName().values());

            Element camposParceiroElem = new Element("camposParceiro");
            for (EntityPropertyDescriptor epd : campos) {
                EntityField entityField = epd.getField();
                Element campoParceiroElem = new Element("campo");
                campoParceiroElem.setAttribute("NOME", entityField.getName());
                campoParceiroElem.setAttribute("DESCRICAO", entityField.getDescription());
                // Two getParentObject steps reach the entity that owns the field. Its name goes
                // into ENTITYNAME, which getDadosParceiro uses to read the value through the
                // relation of that name.
                campoParceiroElem.setAttribute("ENTITYNAME", entityField.getParentObject().getParentObject().getName());
                int sqlType = entityField.getSqlType();
                // Fields whose SQL type code is 6, 7 or 8 get DECIMAL=true. getDadosParceiro
                // passes that flag on, and FieldValueResolver then formats values of those fields
                // with two decimals.
                if ((sqlType == 6) || (sqlType == 7) || (sqlType == 8))
                    campoParceiroElem.setAttribute("DECIMAL", "true");
                camposParceiroElem.addContent(campoParceiroElem);
            }

            ctx.getBodyElement().addContent(camposParceiroElem);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }
        finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Returns the negotiation-turnover panel configuration, saving the default when none exists,
     * and appends the current TOP groups as the product config getter does.
     */
    public void getConfigGiroNegociacoes(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        try {
            hnd = JapeSession.open();

            // Starts false and is overwritten by the request attribute before use.
            boolean restaurarConfig = false;

            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            String resourceID = XMLUtils.getRequiredAttributeAsString(criterio, "resourceID");
            String identificador = "GiroNegociacoes:" + resourceID;
            restaurarConfig = XMLUtils.getAttributeAsBoolean(criterio, "restaurarConfig");

            BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
            Element configuracao = ConfigUtils.getConfigAsXML(codUsuLogado, identificador, restaurarConfig);
            if (configuracao == null) {
                configuracao = getDefaultConfigGiroNegociacoes();
                ConfigUtils.salvarConfig(codUsuLogado, identificador, configuracao);
            }

            ctx.getBodyElement().addContent(configuracao);

            Element gruposTops = getGruposTops();
            if (gruposTops != null)
                ctx.getBodyElement().addContent(gruposTops);
        } catch (Exception e) {
            // Rolls back the container transaction, including a default saved earlier in this
            // call, before rethrowing.
            sessionContext.setRollbackOnly();
            MGEModelException.throwMe(e);
        }
        finally {
            JapeSession.close(hnd);
            if (jdbcWrapper != null)
                jdbcWrapper.closeSession();
        }
    }

    /**
     * Returns the indicator configuration stored under the key the client sends. When system
     * indicators are asked for, a missing config becomes the default and is saved, and a saved one
     * gains any default indicator it lacks. Indicators the user may not see are then removed.
     */
    public void getConfigIndicadores(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            Element criterioConfig = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            String identificador = XMLUtils.getRequiredAttributeAsString(criterioConfig, "identificador");
            // mostrarIndicadoresSistema decides whether default indicators are created or merged
            // in; without it only the saved indicators are returned, and nothing when none are
            // saved.
            boolean mostrarIndicadoresSistema = XMLUtils.getAttributeAsBoolean(criterioConfig, "mostrarIndicadoresSistema");
            boolean restaurarConfig = false;

            // The same criterio child read above, fetched again without the required check.
            Element criterio = ctx.getRequestBody().getChild("criterio");
            if (criterio != null)
                restaurarConfig = XMLUtils.getAttributeAsBoolean(criterio, "restaurarConfig");

            BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
            Element configuracao = ConfigUtils.getConfigAsXML(codUsuLogado, identificador, restaurarConfig);
            if (mostrarIndicadoresSistema) {
                if (configuracao == null) {
                    configuracao = getDefaultConfigIndicadores();
                    ConfigUtils.salvarConfig(codUsuLogado, identificador, configuracao);
                } else {
                    // Adds the system indicators missing from the saved configuration
                    LinkedHashMap<String, Element> defaultConfig = (LinkedHashMap) ReflectUtils.buildMapFromCollection(getDefaultConfigIndicadores().getChildren(), new ReflectUtils.KeyBuilder()  {
                        public Object build(Object item) {
                            return XMLUtils.getContentAsString(((Element)item).getChild("IDENTIFICADOR"));
                        }
                    }, LinkedHashMap.class);
                    // Default indicators keyed by IDENTIFICADOR in document order. Identifiers
                    // already saved are removed from the map, and the remaining defaults are
                    // appended at the end. E.g. a saved config holding 3 of the 11 defaults gains
                    // the other 8.
                    if (defaultConfig != null) {
                        for (Element indicadorConfig : (List<Element>)configuracao.getChildren()) {
                            String id = XMLUtils.getContentAsString(indicadorConfig.getChild("IDENTIFICADOR"));
                            defaultConfig.remove(id);
                        }

                        // detach is needed because a JDOM element can have only one parent, and
                        // these still belong to the freshly built default tree.
                        for (Element indicadorDefConfig : defaultConfig.values())
                            configuracao.addContent((Element)indicadorDefConfig.detach());
                    }
                }
            }
            // Access filtering runs on both saved and default configurations, so the saved XML
            // never grants more than the current access allows.
            if (configuracao != null) {
                retiraIndicadoresProibidos(configuracao, UsuarioUtil.AcessosCadastroUsuario.loadAcessos(codUsuLogado, EntityFacadeFactory.getDWFFacade()));
                ctx.getBodyElement().addContent(configuracao);
            }
        } catch (Exception e) {
            sessionContext.setRollbackOnly();
            MGEModelException.throwMe(e);
        }
        finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Collects the forbidden indicators first and detaches them afterwards, so the live children
     * list is not modified while the loop iterates over it.
     */
    private void retiraIndicadoresProibidos(Element configIndicadores, UsuarioUtil.AcessosCadastroUsuario acessos) {
        Collection<Element> indicadoresProibidos = new ArrayList<Element>();

        // IDENTIFICADOR is required here; an indicator without it makes the whole call fail.
        for (Element indicador : (List<Element>)configIndicadores.getChildren()) {
            if (!indicadorEhPermitido(acessos, XMLUtils.getRequiredContentChildAsString(indicador, "IDENTIFICADOR"))) {
                indicadoresProibidos.add(indicador);
            }
        }

        for (Element indicadorProibido : indicadoresProibidos)
            indicadorProibido.detach();
    }

    /**
     * TotalAReceber needs revenue access, TotalAPagar needs expense access and Saldo needs both.
     * Any other identifier, custom indicators included, is allowed.
     */
    private boolean indicadorEhPermitido(UsuarioUtil.AcessosCadastroUsuario acessos, String identificador) {
        boolean permitido = true;
        if ("Identificador_TotalAReceber".equals(identificador)) {
            permitido = acessos.exibirReceitas();
        }
        else if ("Identificador_TotalAPagar".equals(identificador)) {
          permitido = acessos.exibirDespesas();
        }
        else if ("Identificador_Saldo".equals(identificador)) {
          permitido = acessos.exibirDespesas() && acessos.exibirReceitas();
        }
        return permitido;
    }

    /**
     * Merges the saved panel layout with the defaults: forbidden panels are removed from the saved
     * layout, then every default panel not already present is cloned in. Unlike the other config
     * getters, the merged result is never saved.
     */
    public void getConfigPaineis(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            String resourceID = XMLUtils.getRequiredAttributeAsString(criterio, "resourceID");
            String identificador = "Paineis:" + resourceID;
            boolean restaurarConfig = XMLUtils.getAttributeAsBoolean(criterio, "restaurarConfig");

            BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();

            // Access flags loaded once and used for all panel checks below.
            UsuarioUtil.AcessosCadastroUsuario acesso = UsuarioUtil.AcessosCadastroUsuario.loadAcessos(codUsuLogado, EntityFacadeFactory.getDWFFacade());

            // Only the keys matter; the map acts as a set of forbidden panel identifiers.
            // Financial pendencies need revenue or expense access, and the turnover panel needs
            // sales permission.
            Map<String, String> paineisProibidos = new HashMap<String, String>();
            if ((!acesso.exibirReceitas()) && (!acesso.exibirDespesas())) {
                paineisProibidos.put("PendenciasFinanceiras", null);
            }
            // Both service flags are false here, so the condition always holds and the
            // consultation panel is always forbidden.
            boolean usaServicoEquifax = false;
            boolean usaServicoBoaVista = false;
            if ((!usaServicoEquifax) && (!usaServicoBoaVista)) {
                paineisProibidos.put("ConsultaEquifax", null);
            }

            if (!acesso.permitirVendas()) {
                paineisProibidos.put("GiroNegociacoes", null);
            }

            // When the application profile check returns true, the service-order panel is
            // forbidden as well.
            if (ApplicationProfileManager.getInstance().isJivaW()) {
                paineisProibidos.put("InformacoesSobreChamadosParceiro", null);
            }
            // With no saved layout an empty configuracao is used, so the result is the full
            // allowed default.
            Element configuracao = ConfigUtils.getConfigAsXML(codUsuLogado, identificador, restaurarConfig);
            if (configuracao == null)
                configuracao = new Element("configuracao");
            // Identifiers of the saved panels that remain, used to avoid adding a default panel
            // twice.
            Set<String> currentConfig = new HashSet<String>();
            Iterator<Element> ite = configuracao.getChildren("painel").iterator();
            while (ite.hasNext()) {
                Element e = (Element)ite.next();
                String ident = XMLUtils.getContentChildAsString(e, "IDENTIFICADOR");

                // A saved panel without IDENTIFICADOR is neither removed nor recorded.
                if (ident != null) {
                    if (paineisProibidos.containsKey(XMLUtils.getContentChildAsString(e, "IDENTIFICADOR"))) {
                        ite.remove();

                        e.detach();
                    } else {
                        currentConfig.add(ident);
                    }
                }
            }
            // getDefaultConfigPaineis already leaves out forbidden panels, so only allowed,
            // missing panels are cloned in; clone gives a copy with no parent, ready to be added.
            Element defaultConfig = getDefaultConfigPaineis(paineisProibidos);
            for (Element e : (List<Element>)defaultConfig.getChildren("painel")) {
                String ident = XMLUtils.getContentChildAsString(e, "IDENTIFICADOR");
                if ((ident != null) && (!currentConfig.contains(ident))) {
                    configuracao.addContent((Element)e.clone());
                }
            }
            ctx.getBodyElement().addContent(configuracao);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }
        finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Returns the financial-pendencies panel configuration (slices and colours), saving the
     * default when none exists.
     */
    public void getConfigPendenciasFinanceiras(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            boolean restaurarConfig = false;

            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            String resourceID = XMLUtils.getRequiredAttributeAsString(criterio, "resourceID");
            if (criterio != null) {
                restaurarConfig = XMLUtils.getAttributeAsBoolean(criterio, "restaurarConfig");
            }
            String identificador = "PendenciasFinanceiras:" + resourceID;

            BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
            // The key "PendenciasFinanceiras:" plus the resource id is the same one
            // getFatiasPendenciasFinanceiras reads.
            Element configuracao = ConfigUtils.getConfigAsXML(codUsuLogado, identificador, restaurarConfig);
            if (configuracao == null) {
                configuracao = getDefaultConfigPendenciasFinanceiras();
                ConfigUtils.salvarConfig(codUsuLogado, identificador, configuracao);
            }

            ctx.getBodyElement().addContent(configuracao);
        } catch (Exception e) {
            sessionContext.setRollbackOnly();
            MGEModelException.throwMe(e);
        }
        finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Builds the partner card: every field listed under camposVisiveis of the saved or default
     * configuration is cloned and given its formatted value, followed by the partner's active
     * contacts. A missing configuration is not saved here.
     */
    public void getDadosParceiro(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            String resourceID = XMLUtils.getRequiredAttributeAsString(criterio, "resourceID");

            BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "CODPARC");

            BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
            // Read with the two-argument getConfigAsXML, without the restore flag the config
            // getters pass.
            Element configuracao = ConfigUtils.getConfigAsXML(codUsuLogado, "DadosParceiro:" + resourceID);

            if (configuracao == null) {
                configuracao = getDefaultConfigDadosParceiro();
            }

            Element parceiroElem = new Element("parceiro");

            // The partner must exist; its value object serves every field of Parceiro and, through
            // relations, of the other entities.
            DynamicVO parceiroVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParc);
            DynamicVO parceiroGruEconomicVO = null;
            // The economic-group partner is loaded only when CODPARCGRUECONOMICO is set, and a
            // failed lookup leaves it null.
            if (parceiroVO.getProperty("CODPARCGRUECONOMICO") != null) {
                try {
                    parceiroGruEconomicVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", (Object)parceiroVO.getProperty("CODPARCGRUECONOMICO"));
                } catch (FinderException e) {
                }
            }
            // camposVisiveis must exist in the configuration; every one of its children becomes
            // one campo in the response.
            List<Element> camposConfigElem = configuracao.getChild("camposVisiveis").getChildren();

            Element camposElem = new Element("campos");

            // One resolver for all fields of this request, so each entity's relation map is built
            // only once.
            FieldValueResolver resolver = new FieldValueResolver();
            for (Element campoConfigElem : camposConfigElem) {
                Element campoElem = (Element)campoConfigElem.clone();

                String nomeCampo = XMLUtils.getRequiredAttributeAsString(campoElem, "NOME");

                String entityName = XMLUtils.getAttributeAsString(campoElem, "ENTITYNAME");

                // Fields saved without ENTITYNAME are read from Parceiro.
                if (entityName == null) {
                    entityName = "Parceiro";
                }

                // Only CODPARCGRUECONOMICO reads from the economic-group partner; every other
                // field reads from the partner itself.
                if ("CODPARCGRUECONOMICO".equals(nomeCampo))
                    campoElem.addContent(resolver.getFieldValue(entityName, nomeCampo, parceiroGruEconomicVO, XMLUtils.getAttributeAsBoolean(campoElem, "DECIMAL")));
                else {
                    campoElem.addContent(resolver.getFieldValue(entityName, nomeCampo, parceiroVO, XMLUtils.getAttributeAsBoolean(campoElem, "DECIMAL")));
                }

                camposElem.addContent(campoElem);
            }

            parceiroElem.addContent(camposElem);

            // Contacts are those with ATIVO S of this exact partner code, not of its head office
            // or branches.
            Collection<DynamicVO> contatosVOs = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Contato", "this.ATIVO = 'S' AND this.CODPARC = ?", new Object[] { codParc }));

            Element contatosElem = new Element("contatos");

            for (DynamicVO contatoVO : contatosVOs) {
                Element contatoElem = new Element("contato");
                XMLUtils.addContentElement(contatoElem, "CODCONTATO", (Object)contatoVO.getProperty("CODCONTATO"));
                XMLUtils.addContentElement(contatoElem, "NOMECONTATO", (Object)contatoVO.getProperty("NOMECONTATO"));
                XMLUtils.addContentElement(contatoElem, "TELEFONE", (Object)contatoVO.getProperty("TELEFONE"));
                XMLUtils.addContentElement(contatoElem, "EMAIL", (Object)contatoVO.getProperty("EMAIL"));
                contatosElem.addContent(contatoElem);
            }

            parceiroElem.addContent(contatosElem);

            ctx.getBodyElement().addContent(parceiroElem);
        }
        catch (Exception e) {
            MGEModelException.throwMe(e);
        }
        finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Detalhes do Limite de Crédito do parceiro
     */
    public void getDetalhesLimiteCredito(ServiceContext ctx) throws MGEModelException {
        // Reports the credit limits (null read as zero) and the open receivables from
        // executeQueryDebitosFinanceiros grouped by due month MM/yyyy, with total and per-month
        // available amounts. When the months-of-negotiation parameter is positive it also returns
        // monthly note totals over that window and the past-months average plus a percentage.
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;

        try {
            BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "CODPARC");

            hnd = JapeSession.open();
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbcWrapper.openSession();

            //pegando o limite de credito atual
            DynamicVO parceiroVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{codParc});

            // LIMCRED is the total limit and LIMCREDMENSAL the monthly one; both feed subtractions
            // below, hence the zero defaults.
            BigDecimal limiteCredTotal = (BigDecimal) parceiroVO.getProperty("LIMCRED");
            BigDecimal limiteCredMensal = (BigDecimal) parceiroVO.getProperty("LIMCREDMENSAL");

            if (limiteCredTotal == null) {
                limiteCredTotal = BigDecimal.ZERO;
            }

            if (limiteCredMensal == null) {
                limiteCredMensal = BigDecimal.ZERO;
            }

            //buscando os debitos do cliente
            ResultSet rs = executeQueryDebitosFinanceiros(codUsuLogado, codParc, null, null, jdbcWrapper);
            SimpleDateFormat dtFormat = new SimpleDateFormat("MM/yyyy");

            // The debt query has no due-date bounds here, so every open receivable counts. Rows
            // come ordered by DTVENC, so months enter the LinkedHashMap in due order.
            BigDecimal debitoTotal = BigDecimal.ZERO;
            Map<String, BigDecimal> debitosFinsPorMes = new LinkedHashMap<String, BigDecimal>();
            while (rs.next()) {
                String mesAno = dtFormat.format(rs.getTimestamp("DTVENC"));
                BigDecimal debitos = debitosFinsPorMes.get(mesAno);

                BigDecimal valorDesdob = rs.getBigDecimal("VLRDESDOB");
                if (debitos != null) {
                    debitos = debitos.add(valorDesdob);
                } else {
                    debitos = valorDesdob;
                }

                debitosFinsPorMes.put(mesAno, debitos);
                // E.g. LIMCRED 10,000 with debts of 2,000 in one month and 1,500 in the next gives
                // DEBITOTOTAL 3,500 and DISPONIVELTOTAL 6,500; each month's DISPONIVEL is
                // LIMCREDMENSAL minus that month's debt.
                debitoTotal = debitoTotal.add(valorDesdob);
            }

            //montando o XML retorno com os detalhes do limite e debitos do cliente
            Element detalhesLimite = new Element("detalhesLimite");
            XMLUtils.addContentElement(detalhesLimite, "LIMITEMENSAL", limiteCredMensal);
            XMLUtils.addContentElement(detalhesLimite, "LIMITETOTAL", limiteCredTotal);
            XMLUtils.addContentElement(detalhesLimite, "DEBITOTOTAL", debitoTotal);
            XMLUtils.addContentElement(detalhesLimite, "DISPONIVELTOTAL", limiteCredTotal.subtract(debitoTotal));

            Element limitesMensais = new Element("limitesMensais");
            for (Map.Entry<String, BigDecimal> entry : debitosFinsPorMes.entrySet()) {
                Element limiteMensal = new Element("limiteMensal");
                // Keys have the form MM/yyyy, so splitting on the slash gives the month first and
                // the year second.
                String[] mesAno = entry.getKey().split("/");
                BigDecimal debito = entry.getValue();

                XMLUtils.addContentElement(limiteMensal, "MES", mesAno[0]);
                XMLUtils.addContentElement(limiteMensal, "ANO", mesAno[1]);
                XMLUtils.addContentElement(limiteMensal, "DEBITO", debito);
                XMLUtils.addContentElement(limiteMensal, "DISPONIVEL", limiteCredMensal.subtract(debito));

                limitesMensais.addContent(limiteMensal);
            }

            detalhesLimite.addContent(limitesMensais);

            BigDecimal qtdMesMedNegoc = (BigDecimal) ParameterUtils.getParameter("com.meses.validacao.negoc");
            // Window from day 1 of the month qtdMesMedNegoc months back to the last day of the
            // current month. The current month is included in the query but kept apart below.
            if (qtdMesMedNegoc != null && qtdMesMedNegoc.intValue() > 0) {
                Timestamp dtAgora = new Timestamp(TimeUtils.getToday());
                String mesAnoAgora = dtFormat.format(dtAgora);

                Calendar calDtInicial = new GregorianCalendar();
                calDtInicial.setTime(dtAgora);
                calDtInicial.set(Calendar.DAY_OF_MONTH, calDtInicial.getActualMinimum(Calendar.DAY_OF_MONTH));
                calDtInicial.add(Calendar.MONTH, qtdMesMedNegoc.intValue() * -1);

                Calendar calDtFinal = new GregorianCalendar();
                calDtFinal.setTime(dtAgora);
                calDtFinal.set(Calendar.DAY_OF_MONTH, calDtFinal.getActualMaximum(Calendar.DAY_OF_MONTH));

                // The note query reuses rs, so the debt result set is no longer read after this
                // point.
                rs = executeQueryDebitosNotas(codParc, new Timestamp(calDtInicial.getTimeInMillis()), new Timestamp(calDtFinal.getTimeInMillis()), jdbcWrapper);

                // Monthly totals of confirmed orders, sales and returns, keyed MM/yyyy in the
                // order the rows arrive (newest first).
                Map<String, BigDecimal> debitosNotasPorMes = new LinkedHashMap<String, BigDecimal>();
                while (rs.next()) {
                    String mesAno = dtFormat.format(rs.getTimestamp("DTNEG"));
                    BigDecimal debitos = debitosNotasPorMes.get(mesAno);

                    String tipoMovimento = rs.getString("TIPMOV");
                    BigDecimal valorNota = rs.getBigDecimal("VLRNOTA");

                    // Returns (TIPMOV D) subtract from their month's total.
                    if ("D".equals(tipoMovimento))
                        valorNota = valorNota.multiply(BigDecimalUtil.valueOf(-1L));

                    if (debitos != null) {
                        debitos = debitos.add(valorNota);
                    } else {
                        debitos = valorNota;
                    }

                    debitosNotasPorMes.put(mesAno, debitos);
                }

                BigDecimal totalMesesAnteriores = BigDecimal.ZERO;
                Element detalhesMediaNegociacoes = new Element("detalhesMediaNegociacoes");
                for (Map.Entry<String, BigDecimal> entry : debitosNotasPorMes.entrySet()) {
                    Element detalhesNegociacoes = new Element("detalhesNegociacoes");
                    // Every month other than the current one becomes a detail row and adds to
                    // totalMesesAnteriores.
                    if (!mesAnoAgora.equals(entry.getKey())) {
                        String[] mesAno = entry.getKey().split("/");
                        BigDecimal debito = entry.getValue();

                        XMLUtils.addContentElement(detalhesNegociacoes, "MES", mesAno[0]);
                        XMLUtils.addContentElement(detalhesNegociacoes, "ANO", mesAno[1]);
                        XMLUtils.addContentElement(detalhesNegociacoes, "TOTALMES", debito);

                        detalhesMediaNegociacoes.addContent(detalhesNegociacoes);

                        totalMesesAnteriores = totalMesesAnteriores.add(debito);
                    }
                }

                // Removing the current month leaves only past months in the map, so its size is
                // the divisor of the average. TOTALDESTEMES is null when the current month had no
                // notes.
                BigDecimal totalDesteMes = debitosNotasPorMes.remove(mesAnoAgora);

                // A missing percentage counts as zero, so the average is then unchanged.
                BigDecimal percAumMedioNegoc = (BigDecimal) ParameterUtils.getParameter("com.perc.aumento.media.negoc");
                if (percAumMedioNegoc == null)
                    percAumMedioNegoc = BigDecimal.ZERO;

                // Average of past months times (1 + perc/100). E.g. past totals of 3,000 over 3
                // months with 10 percent give 1,000 * 1.1 = 1,100. Skipped when there is no past
                // month or the past total is not positive.
                if (totalMesesAnteriores.doubleValue() > 0 && debitosNotasPorMes.size() > 0) {
                    double mediaMaisPerc = (totalMesesAnteriores.doubleValue() / debitosNotasPorMes.size()) * (1 + (percAumMedioNegoc.doubleValue()) / 100);
                    XMLUtils.addContentElement(detalhesMediaNegociacoes, "MEDIAMAISPERC", String.valueOf(mediaMaisPerc));
                }

                XMLUtils.addContentElement(detalhesMediaNegociacoes, "PERCAUMMEDIO", percAumMedioNegoc);
                XMLUtils.addContentElement(detalhesMediaNegociacoes, "QTDMESESMEDIA", qtdMesMedNegoc);
                XMLUtils.addContentElement(detalhesMediaNegociacoes, "QTDMESESUTILIZ", String.valueOf(debitosNotasPorMes.size()));
                XMLUtils.addContentElement(detalhesMediaNegociacoes, "TOTALDESTEMES", totalDesteMes);
                XMLUtils.addContentElement(detalhesMediaNegociacoes, "TOTALMESESANTERIORES", totalMesesAnteriores);

                ctx.getBodyElement().addContent(detalhesMediaNegociacoes);
            }

            // detalhesMediaNegociacoes, when built, is already in the body, so it comes before
            // detalhesLimite.
            ctx.getBodyElement().addContent(detalhesLimite);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
            if (jdbcWrapper != null) {
                jdbcWrapper.closeSession();
            }
        }
    }

    /**
     * Geração de Renegociações por Cliente
     */
    public void getRenegociacoes(ServiceContext ctx) throws MGEModelException {
        // Lists the partner's renegotiations within the last ULTIMOSMESES months up to the end of
        // the current month. The request uses a dados element with CODPARC and ULTIMOSMESES child
        // values, not criterio attributes; a missing or non-numeric value fails in
        // Integer.parseInt.
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;

        try {
            // dados is read with the non-required getChild, so its absence surfaces when the
            // children are read.
            Element dados = XMLUtils.getChild(ctx.getRequestBody(), "dados");
            int codParc = Integer.parseInt(XMLUtils.getChild(dados, "CODPARC").getValue());
            int qtdMeses = Integer.parseInt(XMLUtils.getChild(dados, "ULTIMOSMESES").getValue());

            //calculando as datas de periodo
            Calendar calDtFinal = new GregorianCalendar();
            // The range ends on the last day of the current month and starts qtdMeses months back,
            // moved to that month's first day.
            calDtFinal.setTimeInMillis(TimeUtils.getToday());
            calDtFinal.set(Calendar.DAY_OF_MONTH, calDtFinal.getActualMaximum(Calendar.DAY_OF_MONTH));

            Calendar calDtInicial = new GregorianCalendar();
            calDtInicial.setTimeInMillis(TimeUtils.getToday());
            calDtInicial.add(Calendar.MONTH, qtdMeses * -1);
            calDtInicial.set(Calendar.DAY_OF_MONTH, calDtFinal.getActualMinimum(Calendar.DAY_OF_MONTH));

            Timestamp dtIni = new Timestamp(calDtInicial.getTimeInMillis());
            Timestamp dtFin = new Timestamp(calDtFinal.getTimeInMillis());

            hnd = JapeSession.open();
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbcWrapper.openSession();

            // The query text comes from the SQL file named below, loaded relative to this class.
            NativeSql sql = new NativeSql(jdbcWrapper);
            // The shared SQL file is reduced to the sections named in removeSQLComment: PRINCIPAL
            // and PERIODO here, DETALHES in getDetalhesRenegociacao.
            sql.loadSql(getClass(), "FichaParceiro_queRenegociacoes.sql");
            sql.removeSQLComment("PRINCIPAL");
            sql.removeSQLComment("PERIODO");

            // The partner code is bound as an int because it was parsed with Integer.parseInt
            // above.
            sql.setNamedParameter("CODPARC", codParc);
            sql.setNamedParameter("DTINI", dtIni);
            sql.setNamedParameter("DTFIN", dtFin);

            ResultSet rs = sql.executeQuery();
            SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
            Element renegociacoes = new Element("renegociacoes");
            // Numeric columns are read with getInt, so a NULL numeric column is written as 0.
            while (rs.next()) {
                Element renegociacao = new Element("renegociacao");
                XMLUtils.addContentElement(renegociacao, "RECDESP", rs.getString("RECDESP"));
                XMLUtils.addContentElement(renegociacao, "CODEMP", rs.getInt("CODEMP"));
                XMLUtils.addContentElement(renegociacao, "NURENEG", rs.getInt("NURENEG"));
                XMLUtils.addContentElement(renegociacao, "NURENEGANT", rs.getInt("NURENEGANT"));
                XMLUtils.addContentElement(renegociacao, "NUMNOTA", rs.getInt("NUMNOTA"));
                XMLUtils.addContentElement(renegociacao, "SERIENOTA", rs.getString("SERIENOTA"));
                XMLUtils.addContentElement(renegociacao, "DESDOBRAMENTO", rs.getString("DESDOBRAMENTO"));
                // Null dates are sent as empty strings rather than omitted.
                XMLUtils.addContentElement(renegociacao, "DTNEG", rs.getTimestamp("DTNEG") != null ? dtFormat.format(rs.getTimestamp("DTNEG")) : "");
                XMLUtils.addContentElement(renegociacao, "DTVENC", rs.getTimestamp("DTVENC") != null ? dtFormat.format(rs.getTimestamp("DTVENC")) : "");
                XMLUtils.addContentElement(renegociacao, "NUFIN", rs.getInt("NUFIN"));
                XMLUtils.addContentElement(renegociacao, "VLRDESC", rs.getBigDecimal("VLRDESC"));
                XMLUtils.addContentElement(renegociacao, "VLRDESDOB", rs.getBigDecimal("VLRDESDOB"));
                XMLUtils.addContentElement(renegociacao, "VLRJURO", rs.getBigDecimal("VLRJURO"));
                XMLUtils.addContentElement(renegociacao, "VLRMULTA", rs.getBigDecimal("VLRMULTA"));
                XMLUtils.addContentElement(renegociacao, "HISTORICO", rs.getString("HISTORICO"));
                XMLUtils.addContentElement(renegociacao, "CODUSU", rs.getInt("CODUSU"));
                XMLUtils.addContentElement(renegociacao, "NOMEUSU", rs.getString("NOMEUSU"));
                XMLUtils.addContentElement(renegociacao, "DTALTER", rs.getTimestamp("DHALTER") != null ? dtFormat.format(rs.getTimestamp("DHALTER")) : "");
                renegociacoes.addContent(renegociacao);
            }

            // An empty renegociacoes element is still sent when no row matches.
            ctx.getBodyElement().addContent(renegociacoes);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
            if (jdbcWrapper != null) {
                jdbcWrapper.closeSession();
            }
        }
    }

    /**
     * Detalhes de uma Renegociação
     */
    public void getDetalhesRenegociacao(ServiceContext ctx) throws MGEModelException {
        // Lists the titles of one renegotiation number, using the DETALHES section of the same SQL
        // file.
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;

        try {
            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            // NURENEG is optional in the request; a null is bound as is.
            BigDecimal nuReneg = XMLUtils.getAttributeAsBigDecimal(criterio, "NURENEG");

            hnd = JapeSession.open();
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbcWrapper.openSession();

            NativeSql sql = new NativeSql(jdbcWrapper);
            sql.loadSql(getClass(), "FichaParceiro_queRenegociacoes.sql");
            sql.removeSQLComment("DETALHES");

            // Only NURENEG is bound here; the DETALHES section uses no partner or date values.
            sql.setNamedParameter("NURENEG", nuReneg);

            ResultSet rs = sql.executeQuery();
            SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
            Element renegociacoes = new Element("renegociacoes");
            while (rs.next()) {
                Element renegociacao = new Element("renegociacao");
                XMLUtils.addContentElement(renegociacao, "NURENEG", rs.getInt("NURENEG"));
                XMLUtils.addContentElement(renegociacao, "NURENEGPOST", rs.getInt("NURENEGPOST"));
                XMLUtils.addContentElement(renegociacao, "NUMNOTA", rs.getInt("NUMNOTA"));
                XMLUtils.addContentElement(renegociacao, "SERIENOTA", rs.getString("SERIENOTA"));
                XMLUtils.addContentElement(renegociacao, "DESDOBRAMENTO", rs.getString("DESDOBRAMENTO"));
                XMLUtils.addContentElement(renegociacao, "DTNEG", rs.getTimestamp("DTNEG") != null ? dtFormat.format(rs.getTimestamp("DTNEG")) : "");
                XMLUtils.addContentElement(renegociacao, "DTVENC", rs.getTimestamp("DTVENC") != null ? dtFormat.format(rs.getTimestamp("DTVENC")) : "");
                XMLUtils.addContentElement(renegociacao, "NUFIN", rs.getInt("NUFIN"));
                XMLUtils.addContentElement(renegociacao, "VLRDESC", rs.getBigDecimal("VLRDESC"));
                XMLUtils.addContentElement(renegociacao, "VLRDESDOB", rs.getBigDecimal("VLRDESDOB"));
                XMLUtils.addContentElement(renegociacao, "VLRJURO", rs.getBigDecimal("VLRJURO"));
                XMLUtils.addContentElement(renegociacao, "VLRMULTA", rs.getBigDecimal("VLRMULTA"));
                XMLUtils.addContentElement(renegociacao, "HISTORICO", rs.getString("HISTORICO"));
                XMLUtils.addContentElement(renegociacao, "NOMEUSU", rs.getString("NOMEUSU"));
                XMLUtils.addContentElement(renegociacao, "DHALTER", rs.getTimestamp("DHALTER") != null ? dtFormat.format(rs.getTimestamp("DHALTER")) : "");
                renegociacoes.addContent(renegociacao);
            }

            ctx.getBodyElement().addContent(renegociacoes);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
            if (jdbcWrapper != null) {
                jdbcWrapper.closeSession();
            }
        }
    }

	/* ---------------------- */
	/* ABA PENDÊNCIAS FINANCEIRAS */
	/* ---------------------- */

	private class Fatia implements Comparable<Fatia> {
		String tipo; // H-Hoje, A-A vencer, V-Vencidos

		/**
		 * dias is a signed day offset from today: negative for overdue slices (a configured 15
		 * becomes -15), positive for upcoming ones and zero for the today slice. superiorA is set
		 * only on the catch-all slices and holds the farthest configured limit.
		 */
		BigDecimal cor;
		BigDecimal dias;
		BigDecimal superiorA;

		/**
		 * Orders by dias descending, so in a TreeMap overdue slices run -15, -30, -60, -9999 and
		 * upcoming ones 9999, 60, 30, 15. The TreeMap compares keys only through this method, so
		 * two slices with the same dias are the same key, and a slice with null dias sorts first.
		 */
		@Override
		public int compareTo(Fatia o) {
			if (this.dias != null) {
				if (o.dias != null) {
					return o.dias.compareTo(this.dias);
				} else
					return 1;
			} else {
				return -1;
			}
		}
	}

	/**
	 * One financial title in the pendencies chart.
	 */
	private class Financeiro {
		BigDecimal nuFin;
		/**
		 * Holds VLRBAIXA for settled queries and VLRDESDOB for open ones; the SQL aliases both as
		 * VALOR.
		 */
		BigDecimal vlrDesdob;
		Timestamp dtVenc;
		Timestamp dhBaixa;
	}

	/**
	 * Panel preferences; tituloComBaixaFutura comes from the titulosBaixaFut attribute of
	 * preferencias and stays false when that element is absent.
	 */
	private static class Preferencias {
		boolean tituloComBaixaFutura;
	}

	/**
	 * Builds the financial chart data. Open titles are bucketed by days to their due date into
	 * configured overdue, today and upcoming slices; settled titles (pendenteBaixado B) are
	 * grouped by settlement month, fortnight, week or day, with empty periods filled. It also
	 * returns average term and delay for receivables, payables or both. Nothing is added when
	 * CODPARC is absent.
	 */
	public void getFatiasPendenciasFinanceiras(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;

		try {
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			String resourceID = XMLUtils.getRequiredAttributeAsString(criterio, "resourceID");

			// CODPARC is optional in the request; without it the method opens no session and
			// returns an empty body.
			BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(criterio, "CODPARC");
			BigDecimal codParcMatriz = XMLUtils.getAttributeAsBigDecimal(criterio, "CODPARCMATRIZ");
			// Anything other than B selects open titles.
			boolean ehBaixados = "B".equals(XMLUtils.getAttributeAsString(criterio, "pendenteBaixado"));

			if (codParc != null) {
				hnd = JapeSession.open();

				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
				jdbcWrapper.openSession();

				BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

				// Slices and colours come from the saved panel config, or the default when none is
				// saved; the default is not saved here.
				Element configuracao = ConfigUtils.getConfigAsXML(codUsuLogado, "PendenciasFinanceiras:" + resourceID);

				if (configuracao == null) {
					configuracao = getDefaultConfigPendenciasFinanceiras();
				}

				// Reads the future-settlement preference used by both the slice query and the
				// average term query.
				Preferencias preferencias = getPreferencias(configuracao);

				Timestamp dtVencIni = null;
				Timestamp dtVencFin = null;
				// Side before any filter: null means both, and -1 or 1 a single side. getRecDesp
				// throws when the user may see neither.
				BigDecimal recDesp = getRecDesp(null, codUsuLogado);
				String realProvisao = null;
				String agrupamento = "M"; // Mensal
				boolean setaDataFinal = false;

				// The saved financial filter may narrow the due range, the revenue/expense side
				// and the provision type.
				Element configFiltro = ConfigUtils.getConfigAsXML(codUsuLogado, "FiltroFinan:" + resourceID);

				if (configFiltro != null) {
					Element filtro = configFiltro.getChild("filtro");
					if (filtro != null) {
						dtVencIni = XMLUtils.getAttributeAsTimestamp(filtro, "vencIni");
						// The filter's end date is moved to the end of that day without
						// milliseconds, so titles due during that day are included.
						dtVencFin = XMLUtils.getAttributeAsTimestamp(filtro, "vencFin") != null
								? new Timestamp(
										TimeUtils.getDayEndNotMillisecond(XMLUtils.getAttributeAsTimestamp(filtro, "vencFin").getTime()))
								: null;
						// A requested side is still corrected by getRecDesp to one the user may
						// see.
						recDesp = getRecDesp(XMLUtils.getAttributeAsBigDecimal(filtro, "recDesp"), codUsuLogado);
						realProvisao = XMLUtils.getAttributeAsString(filtro, "realProv");
					}
				}

				// The grouping comes from the baixados config only for settled queries; otherwise
				// it stays monthly and is never read.
				Element configBaixados = configuracao.getChild("baixados");
				if (ehBaixados && configBaixados != null) {
					agrupamento = XMLUtils.getAttributeAsString(configBaixados, "tipoPeriodo");
				}

				// Bars (B) are the default; any other value selects the other slice ordering in
				// builPendentes.
				String tipoGrafico = "B";
				Element tipoGraficoElem = configuracao.getChild("grafico");
				if (tipoGraficoElem != null) {
					tipoGrafico = XMLUtils.getAttributeAsString(tipoGraficoElem, "tipo");
				}
				boolean ehGraficoBarras = "B".equals(tipoGrafico);

				// fatiaHoje is required; its colour is used for the today slice, whose dias is
				// fixed at 0.
				Element fatiaHojeElem = XMLUtils.getRequiredChild(configuracao, "fatiaHoje");
				Fatia fatiaHoje = new Fatia();
				fatiaHoje.tipo = "H";
				fatiaHoje.cor = XMLUtils.getAttributeAsBigDecimal(fatiaHojeElem, "corFatia");
				fatiaHoje.dias = BigDecimal.ZERO;

				// Fatias de Vencidos
				Element fatiaVencidosElem = XMLUtils.getRequiredChild(configuracao, "fatiaVencidos");
				// corFatia of the overdue element colours every overdue slice, including the
				// catch-all.
				BigDecimal corFatiaVencidos = XMLUtils.getAttributeAsBigDecimal(fatiaVencidosElem, "corFatia");
				// Overdue slices sorted with Fatia.compareTo, giving -15, -30, -60 for the default
				// 15/30/60.
				List<Fatia> fatiasVencidos = getFatiasVencidos(fatiaVencidosElem, corFatiaVencidos);
				if (fatiasVencidos.size() > 0) {
					Collections.sort(fatiasVencidos);
				}

				// Fatias de A Vencer
				Element fatiaAVencerElem = XMLUtils.getRequiredChild(configuracao, "fatiaAVencer");
				// corFatia of the upcoming element colours every upcoming slice, including the
				// catch-all.
				BigDecimal corFatiaAVencer = XMLUtils.getAttributeAsBigDecimal(fatiaAVencerElem, "corFatia");
				List<Fatia> fatiasAVencer = getFatiasAVencer(fatiaAVencerElem, corFatiaAVencer);
				// Sorting is skipped for empty lists, where there is nothing to order.
				if (fatiasAVencer.size() > 0) {
					// Upcoming slices sorted ascending (15, 30, 60), so the scan below stops at
					// the first limit a title fits. getFatiasAVencer keeps only slices with a
					// value, so dias is never null here.
					Collections.sort(fatiasAVencer, new Comparator<Fatia>() {
						@Override
						public int compare(Fatia o1, Fatia o2) {
							return o1.dias.compareTo(o2.dias);
						}

					});
				}

				// dtAgora is today at midnight, used for day differences; dtFimDia is the last
				// second of today and serves as the cut-off between past and future settlements.
				Timestamp dtAgora = new Timestamp(TimeUtils.getToday()); // 00:00:00
				Timestamp dtFimDia = new Timestamp(TimeUtils.getDayEndNotMillisecond(dtAgora.getTime()));

				// Main title query; its text and parameters differ between settled and open mode.
				NativeSql sqlFinan = new NativeSql(jdbcWrapper);
				sqlFinan.appendSql(" SELECT ");
				sqlFinan.appendSql(" 	FIN.NUFIN, ");
				sqlFinan.appendSql(" 	FIN.DHBAIXA, ");
				sqlFinan.appendSql(" 	FIN.DTVENC, ");

				// Settled mode charts the settled amount, open mode the amount still due.
				if (ehBaixados) {
					sqlFinan.appendSql(" 	FIN.VLRBAIXA AS VALOR ");
				} else {
					sqlFinan.appendSql(" 	FIN.VLRDESDOB AS VALOR ");
				}

				sqlFinan.appendSql(" FROM TGFFIN FIN ");
				// TGFPAR is joined only when the head office condition needs it.
				if (codParcMatriz != null) {
					sqlFinan.appendSql(" ,TGFPAR PAR ");
				}

				sqlFinan.appendSql(" WHERE ");
				// Rows with PROVISAO S, a settlement date and ORIGEM E are excluded; every other
				// title is a candidate.
				sqlFinan.appendSql(" NOT (FIN.PROVISAO = 'S' AND FIN.DHBAIXA IS NOT NULL AND FIN.ORIGEM='E') ");

				// A head office code replaces the partner condition with one covering all its
				// branches.
				if (codParcMatriz != null) {
					sqlFinan.appendSql(" 	AND FIN.CODPARC = PAR.CODPARC ");
					sqlFinan.appendSql(" 	AND PAR.CODPARCMATRIZ = ? ");
					sqlFinan.addParameter(codParcMatriz);
				} else {
					sqlFinan.appendSql(" 	AND FIN.CODPARC = ? ");
					sqlFinan.addParameter(codParc);
				}

				// Settled mode keeps titles with a settlement date and, with the future-settlement
				// preference, only those settled by the end of today.
				if (ehBaixados) {
					sqlFinan.appendSql(" 	AND (FIN.DHBAIXA IS NOT NULL ");
					if (preferencias.tituloComBaixaFutura) {
						sqlFinan.appendSql(" AND FIN.DHBAIXA <= ? ");
						sqlFinan.addParameter(dtFimDia);
					}

					sqlFinan.appendSql(" ) ");
				} else {
					// Open mode keeps unsettled titles and, with the preference, real titles
					// (PROVISAO N) settled after today, which are then treated as still open.
					sqlFinan.appendSql(" 	AND (FIN.DHBAIXA IS NULL ");
					if (preferencias.tituloComBaixaFutura) {
						// Considera Provisões de baixa futura, para não trazer como normal
						sqlFinan.appendSql(" OR (FIN.DHBAIXA > ? AND FIN.PROVISAO = 'N') ");
						sqlFinan.addParameter(dtFimDia);
					}

					sqlFinan.appendSql(" ) ");
				}

				// RECDESP 1 or -1 selects one side; null keeps both sides and drops rows with
				// RECDESP 0.
				if (recDesp != null) {
					sqlFinan.appendSql(" 	AND FIN.RECDESP = ? ");
					sqlFinan.addParameter(recDesp);
				} else {
					sqlFinan.appendSql(" 	AND FIN.RECDESP <> 0 ");
				}

				// realProvisao comes from the saved filter's realProv attribute and, when set,
				// restricts PROVISAO to that value.
				if (realProvisao != null) {
					sqlFinan.appendSql(" 	AND FIN.PROVISAO = ? ");
					sqlFinan.addParameter(realProvisao);
				}

				// In settled mode the date filter applies to DHBAIXA, otherwise to DTVENC,
				// matching the date each mode groups by.
				if (dtVencIni != null) {
					if (ehBaixados) {
						sqlFinan.appendSql(" 	AND FIN.DHBAIXA >= ? ");
					} else {
						sqlFinan.appendSql(" 	AND FIN.DTVENC >= ? ");
					}

					sqlFinan.addParameter(dtVencIni);
				}

				if (dtVencFin != null) {
					if (ehBaixados) {
						sqlFinan.appendSql(" 	AND FIN.DHBAIXA <= ? ");
					} else {
						sqlFinan.appendSql(" 	AND FIN.DTVENC <= ? ");
					}

					sqlFinan.addParameter(dtVencFin);
				}

				// SQL para o critério da Central de Certificação.
				sqlFinan.appendSql("${WHERE_CENTRAL_CERTIFICACAO}");

				// Ordering by the date each mode groups on lets the first row fix the earliest
				// period and the last row the latest when no range was configured.
				if (ehBaixados) {
					sqlFinan.appendSql(" ORDER BY ");
					sqlFinan.appendSql("	FIN.DHBAIXA");
				} else {
					sqlFinan.appendSql(" ORDER BY ");
					sqlFinan.appendSql("	FIN.DTVENC");
				}

				// Seven access-rule targets on FIN. Their values are collected in params and added
				// after the text is complete, so they follow every '?' written above.
				Collection params = new ArrayList();
				Collection<CentralCertificacaoInfo> entidades = new ArrayList();
				entidades.add(new CentralCertificacaoInfo("EMPRESA", "FIN", "CODEMP"));
				entidades.add(new CentralCertificacaoInfo("CENTRO DE RESULTADO", "FIN", "CODCENCUS"));
				entidades.add(new CentralCertificacaoInfo("NATUREZA", "FIN", "CODNAT"));
				entidades.add(new CentralCertificacaoInfo("PROJETO", "FIN", "CODPROJ"));
				entidades.add(new CentralCertificacaoInfo("CONTA BANCÁRIA", "FIN", "CODCTABCOINT"));
				entidades.add(new CentralCertificacaoInfo("PARCEIRO", "FIN", "CODPARC"));
				entidades.add(new CentralCertificacaoInfo("TOP", "FIN", "CODTIPOPER"));

				// Placeholder replaced in the statement buffer before the collected values are
				// added and the query runs.
				this.adicionaCriterioCentralCertificacao(codUsuLogado, entidades, params, sqlFinan.getSqlBuf());
				sqlFinan.addParameter(params);
				// Rows are read in the loop below, after the average term blocks have been built.
				ResultSet rs = sqlFinan.executeQuery();

				// One parameter object serves both sides; only prazosPag and ehReceita change
				// between the two calls. dtVencIni and dtVencFin hold the filter values here,
				// before the loop below may fill them from the rows.
				PrazoAndAtrasoMedioParam prazoAndAtrasoMedioParam = new PrazoAndAtrasoMedioParam();
				prazoAndAtrasoMedioParam.codParc = codParc;
				prazoAndAtrasoMedioParam.codParcMatriz = codParcMatriz;
				prazoAndAtrasoMedioParam.codUsuLogado = codUsuLogado;
				prazoAndAtrasoMedioParam.dtAtual = dtFimDia;
				prazoAndAtrasoMedioParam.dtVencFin = dtVencFin;
				prazoAndAtrasoMedioParam.dtVencIni = dtVencIni;
				prazoAndAtrasoMedioParam.dwfEntityFacade = dwfEntityFacade;
				prazoAndAtrasoMedioParam.ehBaixados = ehBaixados;
				prazoAndAtrasoMedioParam.jdbc = jdbcWrapper;
				prazoAndAtrasoMedioParam.realProvisao = realProvisao;
				prazoAndAtrasoMedioParam.tituloComBaixaFutura = preferencias.tituloComBaixaFutura;

				// Verifica se quando for nulo seta Receita/Despesa
				if (recDesp == null || recDesp.intValue() == 1) {
					// The receivable block (prazoPagRec) is built when recDesp is null or 1.
					prazoAndAtrasoMedioParam.prazosPag = new Element("prazoPagRec");
					prazoAndAtrasoMedioParam.ehReceita = true;
					buildPrazoAndAtrasoMedio(prazoAndAtrasoMedioParam);
					ctx.getBodyElement().addContent(prazoAndAtrasoMedioParam.prazosPag);
				}
				// The payable block (prazoPagDesp) is built when recDesp is null or -1, so null
				// builds both.
				if (recDesp == null || recDesp.intValue() == -1) {
					prazoAndAtrasoMedioParam.prazosPag = new Element("prazoPagDesp");
					prazoAndAtrasoMedioParam.ehReceita = false;
					buildPrazoAndAtrasoMedio(prazoAndAtrasoMedioParam);
					ctx.getBodyElement().addContent(prazoAndAtrasoMedioParam.prazosPag);
				}

				// Titles due today, or with no due date, which count as due today.
				Collection<Financeiro> financeirosHoje = new ArrayList<Financeiro>();
				// TreeMaps keyed by Fatia use compareTo, so all rows falling into a catch-all
				// slice share one key even though a new Fatia is created for each such row.
				Map<Fatia, Collection<Financeiro>> financeirosVencidosPorFatia = new TreeMap<Fatia, Collection<Financeiro>>();
				Map<Fatia, Collection<Financeiro>> financeirosAVencerPorFatia = new TreeMap<Fatia, Collection<Financeiro>>();
				Map<String, Collection<Financeiro>> financeirosPorPeriodo = new LinkedHashMap<String, Collection<Financeiro>>();

				// Period labels use the JVM default locale for month abbreviations.
				SimpleDateFormat sdfMMMyy = new SimpleDateFormat("MMM/yy");
				SimpleDateFormat sdfyyyy = new SimpleDateFormat("yyyy");

				// Settled-mode totals keyed by period label in first-seen order; each value is a
				// financeiros element whose value attribute is the running total.
				Map<String, Element> resultBaixados = new LinkedHashMap<String, Element>();
				// Calendars start weeks on Sunday so the DAY_OF_WEEK arithmetic below gives
				// Sunday-to-Saturday weeks.
				Calendar dataIni = new GregorianCalendar();
				dataIni.setFirstDayOfWeek(Calendar.SUNDAY);
				Calendar dataFin = new GregorianCalendar();
				dataFin.setFirstDayOfWeek(Calendar.SUNDAY);
				BigDecimal vlrDesdob = BigDecimal.ZERO;
				String strData = null;
				Calendar dtCur = new GregorianCalendar();
				dtCur.setFirstDayOfWeek(Calendar.SUNDAY);

				Calendar dataBD = new GregorianCalendar();
				dataBD.setFirstDayOfWeek(Calendar.SUNDAY);

				// Without a configured end, dtVencFin is overwritten on every row and ends as the
				// latest row's date, since rows are sorted ascending.
				if (dtVencFin == null) {
					setaDataFinal = true;
				}

				// Each row is either grouped into a period (settled) or placed into a slice
				// (open).
				while (rs.next()) {
					Financeiro financeiro = new Financeiro();
					financeiro.nuFin = rs.getBigDecimal("NUFIN");
					financeiro.dtVenc = rs.getTimestamp("DTVENC");
					financeiro.dhBaixa = rs.getTimestamp("DHBAIXA");
					financeiro.vlrDesdob = rs.getBigDecimal("VALOR");

					// Without a start filter the first row's date becomes the start, which is the
					// earliest because of the ORDER BY.
					if (dtVencIni == null) {
						if (ehBaixados) {
							dtVencIni = financeiro.dhBaixa;
						} else {
							dtVencIni = financeiro.dtVenc;
						}
					}

					if (setaDataFinal) {
						if (ehBaixados) {
							dtVencFin = financeiro.dhBaixa;
						} else {
							dtVencFin = financeiro.dtVenc;
						}
					}

					// Settled rows have DHBAIXA by the query's condition, so it is read without a
					// null check.
					if (ehBaixados) {
						dataBD.setTimeInMillis(rs.getTimestamp("DHBAIXA").getTime());

						dataIni.setTimeInMillis(dataBD.getTimeInMillis());
						dataFin.setTimeInMillis(dataBD.getTimeInMillis());

						// A null settled amount counts as zero in the period total.
						vlrDesdob = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VALOR"));

						// Monthly label MMM/yy; the period bounds go from day 1 to the month's
						// last day.
						if ("M".equals(agrupamento)) {
							strData = sdfMMMyy.format(dataBD.getTime());
							dataIni.set(Calendar.DAY_OF_MONTH, 1);
							dataFin.set(Calendar.DAY_OF_MONTH, dataFin.getActualMaximum(Calendar.DAY_OF_MONTH));
						} else if ("Q".equals(agrupamento)) {
							if (dataBD.get(Calendar.DAY_OF_MONTH) <= 15) {
								strData = "1ª Q. " + sdfMMMyy.format(dataBD.getTime());
								dataIni.set(Calendar.DAY_OF_MONTH, 1);
								dataFin.set(Calendar.DAY_OF_MONTH, 15);
							} else {
								strData = "2ª Q. " + sdfMMMyy.format(dataBD.getTime());
								dataIni.set(Calendar.DAY_OF_MONTH, 16);
								dataFin.set(Calendar.DAY_OF_MONTH, dataFin.getActualMaximum(Calendar.DAY_OF_MONTH));
							}
						} else if ("S".equals(agrupamento)) {
							strData = dataBD.get(Calendar.WEEK_OF_YEAR) + "ª Sem " + sdfyyyy.format(dataBD.getTime());
							dataIni.add(Calendar.DAY_OF_MONTH, ((dataIni.get(Calendar.DAY_OF_WEEK) - 1) * -1));
							dataFin.add(Calendar.DAY_OF_MONTH, 7 - dataFin.get(Calendar.DAY_OF_WEEK));
						} else if ("D".equals(agrupamento)) {
							strData = new SimpleDateFormat("dd/MM/yy").format(dataBD.getTime());
						}

						// The element stored for a label carries the running total; a new element
						// with old plus new value replaces it under the same key, keeping its
						// position. E.g. titles of 100 and 50 in the same month give value 150.
						if (resultBaixados.containsKey(strData)) {
							Element lastElement = resultBaixados.get(strData);

							vlrDesdob = vlrDesdob.add(XMLUtils.getAttributeAsBigDecimal(lastElement, "value"));
						}

						Element financElem = new Element("financeiros");
						financElem.setAttribute("value", vlrDesdob.toString());
						financElem.setAttribute("strData", strData);
						resultBaixados.put(strData, financElem);

						// The titles of each period are kept apart so builBaixados can list them
						// under their period element.
						if (financeirosPorPeriodo.containsKey(strData)) {
							financeirosPorPeriodo.get(strData).add(financeiro);
						} else {
							Collection<Financeiro> fins = new ArrayList<Financeiro>();
							fins.add(financeiro);

							financeirosPorPeriodo.put(strData, fins);
						}
					} else {
						// Days between the due date (today when null) and today. The branches
						// below treat a negative result as overdue and a positive one as upcoming.
						int diferencaEmDias = TimeUtils.getDifference(
								financeiro.dtVenc != null ? financeiro.dtVenc : dtAgora, dtAgora, false);

						Fatia fatia = null;

						// VENCIDOS
						if (diferencaEmDias < 0) {
							// Overdue slices are sorted -15, -30, -60; the first whose limit is at
							// or below the difference wins. E.g. -20 skips -15 and lands in -30,
							// -10 lands in -15, and -90 matches none.
							for (Fatia fatiaVencida : fatiasVencidos) {
								if (diferencaEmDias >= fatiaVencida.dias.intValue()) {
									fatia = fatiaVencida;
									break;
								}
							}

							// Titles beyond every limit go to a catch-all slice with dias -9999
							// whose superiorA is the farthest limit, e.g. -60; with no configured
							// slices superiorA is 0.
							if (fatia == null) {
								fatia = new Fatia();
								fatia.tipo = "V";
								fatia.cor = corFatiaVencidos;
								fatia.dias = BigDecimalUtil.valueOf(-9999L);

								if (!fatiasVencidos.isEmpty()) {
									fatia.superiorA = fatiasVencidos.get(fatiasVencidos.size() - 1).dias;
								} else {
									fatia.superiorA = BigDecimal.ZERO;
								}
							}

							// The list for a slice is created the first time a title falls into
							// it.
							if (fatia != null) {
								Collection<Financeiro> financeiros = financeirosVencidosPorFatia.get(fatia);

								if (financeiros == null) {
									financeiros = new ArrayList<Financeiro>();
									financeirosVencidosPorFatia.put(fatia, financeiros);
								}

								financeiros.add(financeiro);
							}
						} else if (diferencaEmDias > 0) {// A vencer
							// Upcoming slices are sorted 15, 30, 60; the first limit at or above
							// the difference wins, so 20 days goes to 30 and 75 days to the 9999
							// catch-all with superiorA 60.
							for (Fatia fatiaAVencer : fatiasAVencer) {
								if (diferencaEmDias <= fatiaAVencer.dias.intValue()) {
									fatia = fatiaAVencer;
									break;
								}
							}

							if (fatia == null) {
								fatia = new Fatia();
								fatia.tipo = "A";
								fatia.cor = corFatiaAVencer;
								fatia.dias = BigDecimalUtil.valueOf(9999L);

								if (!fatiasAVencer.isEmpty()) {
									fatia.superiorA = fatiasAVencer.get(fatiasAVencer.size() - 1).dias;
								} else {
									fatia.superiorA = BigDecimal.ZERO;
								}
							}

							if (fatia != null) {
								Collection<Financeiro> financeiros = financeirosAVencerPorFatia.get(fatia);

								if (financeiros == null) {
									financeiros = new ArrayList<Financeiro>();
									financeirosAVencerPorFatia.put(fatia, financeiros);
								}

								financeiros.add(financeiro);
							}
						} else { // HOJE
							financeirosHoje.add(financeiro);
						}
					}
				}

				if (ehBaixados) {
					// Empty periods between the first and last dates get zero elements so the
					// chart has no gaps; both bounds are always set once any row was read.
					if (dtVencIni != null && dtVencFin != null) {
						Calendar calInicial = new GregorianCalendar();
						calInicial.setTimeInMillis(dtVencIni.getTime());
						Calendar calFinal = new GregorianCalendar();
						calFinal.setTimeInMillis(dtVencFin.getTime());

						// preencheValoresNulos advances calInicial in place while walking the
						// range.
						resultBaixados = preencheValoresNulos(agrupamento, calInicial, calFinal, resultBaixados);
					}
					// Settled output: periods with their titles, late settlements and totals.
					builBaixados(ctx.getBodyElement(), resultBaixados, financeirosPorPeriodo);
				} else {
					// Open output: slices in chart order plus the title lists for upcoming (today
					// included) and overdue.
					builPendentes(ctx.getBodyElement(), fatiasAVencer, financeirosAVencerPorFatia, fatiasVencidos,
							financeirosVencidosPorFatia, financeirosHoje, tipoGrafico, ehGraficoBarras, fatiaHoje,
							corFatiaAVencer, corFatiaVencidos);
				}

				// The chart type is echoed so the client draws the same kind of chart the slice
				// order was built for.
				ctx.getBodyElement().setAttribute("tipoGrafico", tipoGrafico);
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

	/* ---------------------- */
	/* FIM ABA PENDÊNCIAS FINANCEIRAS */
	/* ---------------------- */

	private static class PrazoAndAtrasoMedioParam {
		/**
		 * Arguments of buildPrazoAndAtrasoMedio for one side; the same instance is reused for
		 * receivables and payables.
		 */
		private EntityFacade dwfEntityFacade;
		private JdbcWrapper jdbc;
		/**
		 * Element the builder appends prazoMedio and atrasoMedio to; replaced before each call.
		 */
		private Element prazosPag;
		private BigDecimal codParc;
		private BigDecimal codParcMatriz;
		private boolean ehReceita;
		private BigDecimal codUsuLogado;
		private String realProvisao;
		private boolean ehBaixados;
		/**
		 * End-of-today cut-off used when future settlements are considered.
		 */
		private Timestamp dtAtual;
		private Timestamp dtVencIni;
		private Timestamp dtVencFin;
		private boolean tituloComBaixaFutura;
	}

    /**
     * Restricts the requested side to what the user may see. With no request: both accesses give
     * null, expenses only give -1 and revenue only gives 1. A request of 1 without revenue access
     * becomes -1; any other request without expense access becomes 1; otherwise the request
     * stands.
     */
    private BigDecimal getRecDesp(BigDecimal recDesp, BigDecimal codUsuLogado) throws Exception {
        UsuarioUtil.AcessosCadastroUsuario acesso = UsuarioUtil.AcessosCadastroUsuario.loadAcessos(codUsuLogado, EntityFacadeFactory.getDWFFacade());

        // A user with neither access gets an IllegalStateException, which the caller wraps.
        if (!acesso.exibirDespesas() && !acesso.exibirReceitas()) {
            throw new IllegalStateException("Usuário sem acesso a receitas e despesas.");
        }

        // All three cases of the null branch return, since the check above ensures at least one
        // access.
        if (recDesp == null) {
            if (acesso.exibirDespesas() && acesso.exibirReceitas()) return null;
            else if (acesso.exibirDespesas()) return BigDecimal.ONE.negate();
            else if (acesso.exibirReceitas()) return BigDecimal.ONE;
        } else {
            // Any request value other than 1 is treated as the expense side here.
            if (recDesp.intValue() == 1) {
                if (!acesso.exibirReceitas()) return BigDecimal.ONE.negate();
            } else {
                if (!acesso.exibirDespesas()) return BigDecimal.ONE;
            }
        }
        return recDesp;
    }

    /**
     * Preenche valores nulos de acordo com os períodos e insere os valores baixados
     */
    private Map<String, Element> preencheValoresNulos(String agrupamento, Calendar calCurrent, Calendar calFinal, Map<String, Element> resultBaixados) {
        // Walks calCurrent day by day to calFinal and writes a zero element for each period label
        // met; several days with the same label share one entry at its first position. The real
        // totals then replace the zeros of their labels, so periods stay chronological and only
        // labels absent from the walk are appended at the end.
        String strData = null;
        SimpleDateFormat sdfMMMyy = new SimpleDateFormat("MMM/yy");
        SimpleDateFormat sdfddMMyy = new SimpleDateFormat("dd/MM/yy");
        SimpleDateFormat sdfyyyy = new SimpleDateFormat("yyyy");
        Map<String, Element> result = new LinkedHashMap<String, Element>();

        // Both bounds are inclusive; calCurrent is advanced in place and ends one day past
        // calFinal.
        while (calCurrent.getTime().compareTo(calFinal.getTime()) <= 0) {
            if ("M".equals(agrupamento)) {
                strData = sdfMMMyy.format(calCurrent.getTime());
            } else if ("Q".equals(agrupamento)) {
                if (calCurrent.get(Calendar.DAY_OF_MONTH) <= 15) strData = "1ª Q. " + sdfMMMyy.format(calCurrent.getTime());
                else strData = "2ª Q. " + sdfMMMyy.format(calCurrent.getTime());
            } else if ("S".equals(agrupamento)) {
                strData = calCurrent.get(Calendar.WEEK_OF_YEAR) + "ª Sem " + sdfyyyy.format(calCurrent.getTime());
            } else if ("D".equals(agrupamento)) {
                strData = sdfddMMyy.format(calCurrent.getTime());
            }

            Element financElem = new Element("financeiros");
            financElem.setAttribute("value", BigDecimal.ZERO.toString());
            financElem.setAttribute("strData", strData);

            // Repeated days of the same period overwrite the same key without moving it.
            result.put(strData, financElem);

            // One-day steps cover every grouping; e.g. a three-month span with monthly grouping
            // walks about 90 days and yields 3 labels.
            calCurrent.add(Calendar.DAY_OF_MONTH, 1);
        }

        // put on an existing key keeps that key's first position in the LinkedHashMap, so real
        // totals land in their chronological slot.
        Iterator<Map.Entry<String, Element>> ite = resultBaixados.entrySet().iterator();
        while (ite.hasNext()) {
            Map.Entry<String, Element> entry = ite.next();
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    /**
     * Monta as informações nas tags <fatias></fatias> e <infoFinanceiros></infoFinanceiros>
     */
    private void builPendentes(Element bodyElement, List<Fatia> fatiasAVencer, Map<Fatia, Collection<Financeiro>> financeirosAVencerPorFatia,
                               List<Fatia> fatiasVencidos, Map<Fatia, Collection<Financeiro>> financeirosVencidosPorFatia, Collection<Financeiro> financeirosHoje,
                               String tipoGrafico, boolean ehGraficoBarras, Fatia fatiaHoje, BigDecimal corFatiaAVencer, BigDecimal corFatiaVencidos) throws Exception {
        // Every configured upcoming slice gets an entry, empty when no title fell into it, so the
        // chart shows all slices.
        for (Fatia fatiaAVencer: fatiasAVencer) {
            if (!financeirosAVencerPorFatia.containsKey(fatiaAVencer)) financeirosAVencerPorFatia.put(fatiaAVencer, new ArrayList<Financeiro>());
        }

        // The same for overdue slices, so each configured range appears even with nothing in it.
        for (Fatia fatiaVencidos: fatiasVencidos) {
            if (!financeirosVencidosPorFatia.containsKey(fatiaVencidos)) financeirosVencidosPorFatia.put(fatiaVencidos, new ArrayList<Financeiro>());
        }

        // Titles of every overdue slice, and of every upcoming slice plus today, for the
        // infoFinanceiros lists.
        Collection<Financeiro> financeirosVencidos = new ArrayList<Financeiro>();
        Collection<Financeiro> financeirosAVencer = new ArrayList<Financeiro>();
        Element fatiasElem = new Element("fatias");

        /**
         * Exibe a fatia de hoje quando houver pelo menos um financeiro a vencer hoje
         */
        boolean existeFatiaHoje = (financeirosHoje != null && financeirosHoje.size() > 0);
        // The today slice is written only when at least one title is due today.
        fatiasElem.setAttribute("existeFatiaDeHoje", String.valueOf(existeFatiaHoje));

        // Bars read both maps in reverse (ascending dias), so overdue runs farthest first (-9999,
        // -60, -30, -15) and upcoming nearest first (15, 30, 60, 9999). Otherwise the maps keep
        // descending order and the today slice is written first.
        if (ehGraficoBarras) {
            financeirosVencidosPorFatia = ((TreeMap<Fatia, Collection<Financeiro>>) financeirosVencidosPorFatia).descendingMap();
            financeirosAVencerPorFatia = ((TreeMap<Fatia, Collection<Financeiro>>) financeirosAVencerPorFatia).descendingMap();
        } else {
            /*INICIO FATIA DE HOJE*/
            if (existeFatiaHoje) {
                fatiasElem.addContent(buildFatia(fatiaHoje, financeirosHoje, 1.0));
                financeirosAVencer.addAll(financeirosHoje);
            }
            /*FIM FATIA DE HOJE*/
        }

        /*INICIO FATIAS VENCIDOS*/

        double percentAlphaFatiasVencidos = 1.0 / financeirosVencidosPorFatia.size();
        // Alpha moves in even steps of 1/size; with 4 overdue slices the step is 0.25. Bars start
        // at 0.25 and rise to 1.0 at the slice nearest today; otherwise alpha starts at 1.0 and
        // falls.
        double currentAlphaFatiaVencidos = ehGraficoBarras ? percentAlphaFatiasVencidos : 1.0;

        // Overdue slices are written in the map's order, each with the alpha reached at that
        // point.
        for (Map.Entry<Fatia, Collection<Financeiro>> entry: financeirosVencidosPorFatia.entrySet()) {
            Fatia fatia =  entry.getKey();
            Collection<Financeiro> financeiros = entry.getValue();
            financeirosVencidos.addAll(financeiros);
            fatiasElem.addContent(buildFatia(fatia, financeiros, currentAlphaFatiaVencidos));
            // Bars brighten toward today; the other order fades away from today.
            if (ehGraficoBarras) {
                currentAlphaFatiaVencidos += percentAlphaFatiasVencidos;
            } else {
                currentAlphaFatiaVencidos -= percentAlphaFatiasVencidos;
            }
        }

        /*FIM FATIAS VENCIDOS*/

        /*INICIO FATIA DE HOJE*/
        if (existeFatiaHoje && ehGraficoBarras) {
            // For bars the today slice sits between the overdue and upcoming slices, at full
            // alpha.
            fatiasElem.addContent(buildFatia(fatiaHoje, financeirosHoje, 1.0));
            financeirosAVencer.addAll(financeirosHoje);
        }
        /*FIM FATIA DE HOJE*/

        /*INICIO FATIAS A VENCER*/
        double percentAlphaFatiasAVencer = 1.0 / financeirosAVencerPorFatia.size();
        // Upcoming alpha: bars start at 1.0 next to today and fall, e.g. 1.0, 0.75, 0.5, 0.25 for
        // 4 slices; otherwise alpha starts at one step and rises.
        double currentAlphaFatiaAVencer = ehGraficoBarras ? 1.0 : percentAlphaFatiasAVencer;

        for (Map.Entry<Fatia, Collection<Financeiro>> entry: financeirosAVencerPorFatia.entrySet()) {
            Fatia fatia =  entry.getKey();
            Collection<Financeiro> financeiros = entry.getValue();
            // Every upcoming title, whatever its slice, goes into the combined upcoming list.
            financeirosAVencer.addAll(financeiros);
            fatiasElem.addContent(buildFatia(fatia, financeiros, currentAlphaFatiaAVencer));
            if (ehGraficoBarras) {
                currentAlphaFatiaAVencer -= percentAlphaFatiasAVencer;
            } else {
                currentAlphaFatiaAVencer += percentAlphaFatiasAVencer;
            }
        }
        /*FIM FATIAS A VENCER*/

        bodyElement.addContent(fatiasElem);

        // Titles due today were added to financeirosAVencer above, so the upcoming total includes
        // them.
        Element infoFinanceirosElem = new Element("infoFinanceiros");
        infoFinanceirosElem.addContent(buildInfoFinanceiros(financeirosAVencer, "financeirosAVencer", corFatiaAVencer));
        infoFinanceirosElem.addContent(buildInfoFinanceiros(financeirosVencidos, "financeirosVencidos", corFatiaVencidos));
        bodyElement.addContent(infoFinanceirosElem);
    }

    /**
     * For each period in order, adds its titles under the period element; titles settled on a
     * later date than due also go to financeirosAtrasados. vlrTotal is the sum of every listed
     * title, valorAtraso the sum of the late ones.
     */
    private void builBaixados(Element bodyElement, Map<String, Element> resultBaixados, Map<String, Collection<Financeiro>> financeirosPorPeriodo) {
        Element baixadosElem = new Element("baixados");
        Element financeirosAtrasados = new Element("financeirosAtrasados");
        Element totalFinanceiros = new Element("totalFinanceiros");
        BigDecimal vlrTotal = BigDecimal.ZERO;
        BigDecimal vlrAtrasados = BigDecimal.ZERO;

        // Zero-filled periods have no titles and are written with only their zero value.
        Iterator<Map.Entry<String, Element>> ite = resultBaixados.entrySet().iterator();
        while (ite.hasNext()) {
            Map.Entry<String, Element> entry = ite.next();
            Element baixadoElem = entry.getValue();
            String strPeriodo = entry.getKey();
            // Titles are looked up by the same label used as the period key.
            Collection<Financeiro> financeiros = financeirosPorPeriodo.get(strPeriodo);
            if (financeiros != null && !financeiros.isEmpty()) {
                for (Financeiro fin: financeiros) {
                    Element financeiroElem = new Element("financeiro");
                    financeiroElem.setAttribute("nuFin", fin.nuFin.toString());
                    financeiroElem.setAttribute("vlrDesdob", fin.vlrDesdob.toString());

                    vlrTotal = vlrTotal.add(fin.vlrDesdob);

                    // A positive compareOnlyDates(dhBaixa, dtVenc) marks the title as settled
                    // late.
                    if (TimeUtils.compareOnlyDates(fin.dhBaixa, fin.dtVenc) > 0) {
                        vlrAtrasados = vlrAtrasados.add(fin.vlrDesdob);
                        // Clones are needed because a JDOM element can have only one parent; the
                        // original goes under its period.
                        financeirosAtrasados.addContent((Element) financeiroElem.clone());
                    }
                    totalFinanceiros.addContent((Element) financeiroElem.clone());
                    baixadoElem.addContent(financeiroElem);
                }
            }
            // Each period element is moved into baixados as it is visited, so the output keeps the
            // map's order.
            baixadosElem.addContent(baixadoElem);
        }
        bodyElement.addContent(baixadosElem);
        // Attributes are set after the loop because the totals are known only then.
        financeirosAtrasados.setAttribute("valorAtraso", vlrAtrasados.toString());
        bodyElement.addContent(financeirosAtrasados);
        totalFinanceiros.setAttribute("vlrTotal", vlrTotal.toString());
        bodyElement.addContent(totalFinanceiros);
    }

    /**
     * Returns detail rows for the titles listed as children of criterio, each with a nuFin
     * attribute, sorted by due date with undated titles first. Operation type, company, title type
     * and nature are added when the value object carries those relations.
     */
    public void getFinanceiros(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            // Every child of criterio is taken as a title reference, whatever its name.
            Collection<Element> nuFinsElem = criterio.getChildren();
            // With no children, no financeiros element is added at all.
            if (nuFinsElem.size() > 0) {
                Element financeiros = new Element("financeiros");
                SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
                List finVOs = new ArrayList();
                for (Element nuFinElem: nuFinsElem) {
                    BigDecimal nuFin = XMLUtils.getRequiredAttributeAsBigDecimal(nuFinElem, "nuFin");
                    finVOs.add(dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[]{nuFin}));
                }

                // Null due dates sort before dated ones, and two nulls compare equal.
                Collections.sort(finVOs, new Comparator() {
                    public int compare(Object o1, Object o2) {
                        Timestamp t1 = ((DynamicVO) o1).asTimestamp("DTVENC");
                        Timestamp t2 = ((DynamicVO) o2).asTimestamp("DTVENC");

                        if (t1 == null) {
                            if (t2 == null) {
                                return 0;
                            } else {
                                return -1;
                            }
                        } else {
                            if (t2 == null) {
                                return 1;
                            }
                            return t1.compareTo(t2);
                        }
                    }
                });

                // Titles are written in the sorted order, one financeiro element each.
                Iterator ite = finVOs.iterator();
                while (ite.hasNext()) {
                    Element financeiro = new Element("financeiro");
                    DynamicVO financeiroVO = (DynamicVO) ite.next();
                    XMLUtils.addContentElement(financeiro, "NUFIN", financeiroVO.getProperty("NUFIN"));
                    // DTNEG is formatted directly; DTVENC and DHBAIXA are written only when
                    // present.
                    XMLUtils.addContentElement(financeiro, "DTNEG", dtFormat.format(financeiroVO.getProperty("DTNEG")));
                    Timestamp dtVenc = (Timestamp)financeiroVO.getProperty("DTVENC");
                    if(dtVenc != null) {
                        XMLUtils.addContentElement(financeiro, "DTVENC", dtFormat.format(dtVenc));
                    }
                    Timestamp dhBaixa = (Timestamp)financeiroVO.getProperty("DHBAIXA");
                    if(dhBaixa != null) {
                        XMLUtils.addContentElement(financeiro, "DHBAIXA", dtFormat.format(dhBaixa));
                    }
                    XMLUtils.addContentElement(financeiro, "VLRDESDOB", financeiroVO.getProperty("VLRDESDOB"));

                    // Related records come from the value object's relation properties and are
                    // skipped when absent.
                    DynamicVO tipoOperacaoVO = (DynamicVO) financeiroVO.getProperty("TipoOperacao");
                    if (tipoOperacaoVO != null) {
                        XMLUtils.addContentElement(financeiro, "CODTIPOOPER", tipoOperacaoVO.getProperty("CODTIPOPER"));
                        XMLUtils.addContentElement(financeiro, "DESCROPER", tipoOperacaoVO.getProperty("DESCROPER"));
                    }

                    DynamicVO empresaVO = (DynamicVO) financeiroVO.getProperty("Empresa");
                    if (empresaVO != null) {
                        XMLUtils.addContentElement(financeiro, "CODEMP", empresaVO.getProperty("CODEMP"));
                        XMLUtils.addContentElement(financeiro, "NOMEEMP", empresaVO.getProperty("NOMEFANTASIA"));
                    }

                    DynamicVO tipoTituloVO = (DynamicVO) financeiroVO.getProperty("TipoTitulo");
                    if (tipoTituloVO != null) {
                        XMLUtils.addContentElement(financeiro, "CODTIPTIT", tipoTituloVO.getProperty("CODTIPTIT"));
                        XMLUtils.addContentElement(financeiro, "DESCRTIPTIT", tipoTituloVO.getProperty("DESCRTIPTIT"));
                    }

                    DynamicVO naturezaVO = (DynamicVO) financeiroVO.getProperty("Natureza");
                    if (naturezaVO != null) {
                        XMLUtils.addContentElement(financeiro, "CODNAT", naturezaVO.getProperty("CODNAT"));
                        XMLUtils.addContentElement(financeiro, "DESCRNAT", naturezaVO.getProperty("DESCRNAT"));
                    }

                    financeiros.addContent(financeiro);
                }
                ctx.getBodyElement().addContent(financeiros);
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Groups the given titles by one dimension chosen by nivel: N nature, C result center, T
     * operation type, E company, P partner. Each distinct code becomes one nivel element in
     * first-seen order, whose value attribute is the sum of its titles.
     */
    public void getFinanceirosNivel(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            hnd = JapeSession.open();
            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            String strTipoNivel = XMLUtils.getAttributeAsString(params, "nivel");
            // Settled mode sums VLRBAIXA, open mode VLRDESDOB, with nulls read as zero.
            boolean ehBaixados = "B".equals(XMLUtils.getAttributeAsString(params, "pendenteBaixado"));
            // Only children named financeiro are read, each needing a nuFin attribute.
            Collection<Element> financeiros = params.getChildren("financeiro");
            List<DynamicVO> finVOs = new ArrayList<>();
            for (Element finaceiro: financeiros) {
                BigDecimal nuFin = XMLUtils.getRequiredAttributeAsBigDecimal(finaceiro, "nuFin");
                finVOs.add((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[]{nuFin}));
            }

            // Title elements per code; the nivel element for a code is added only the first time
            // that code is seen.
            Map<BigDecimal, Collection<Element>> mapFinanceiros = new HashMap<BigDecimal, Collection<Element>>();
            Element niveis = new Element("niveis");
            for (DynamicVO finVO: finVOs) {
                Element financeiroElem = new Element("financeiro");
                Element nivel = new Element("nivel");
                financeiroElem.setAttribute("nuFin", finVO.asBigDecimal("NUFIN").toString());
                // The amount is kept as the vlrDesdob attribute in both modes, so the summing
                // below reads one name.
                if (ehBaixados) {
                    financeiroElem.setAttribute("vlrDesdob", finVO.asBigDecimalOrZero("VLRBAIXA").toString());
                } else {
                    financeiroElem.setAttribute("vlrDesdob", finVO.asBigDecimalOrZero("VLRDESDOB").toString());
                }
                BigDecimal codigo = null;
                String label = null;
                // Any nivel value other than the five letters leaves code and label null, grouping
                // every title together.
                if ("N".equals(strTipoNivel)) {
                    codigo = finVO.asBigDecimal("CODNAT");
                    if (codigo != null) label = finVO.asString("Natureza.DESCRNAT");
                } else if ("C".equals(strTipoNivel)) {
                    codigo = finVO.asBigDecimal("CODCENCUS");
                    if (codigo != null) label = finVO.asString("CentroResultado.DESCRCENCUS");
                } else if ("T".equals(strTipoNivel)) {
                    codigo = finVO.asBigDecimal("CODTIPOPER");
                    if (codigo != null) label = finVO.asString("TipoOperacao.DESCROPER");
                } else if ("E".equals(strTipoNivel)) {
                    codigo = finVO.asBigDecimal("CODEMP");
                    if (codigo != null) label = finVO.asString("Empresa.NOMEFANTASIA");
                } else if ("P".equals(strTipoNivel)) {
                    codigo = finVO.asBigDecimal("CODPARC");
                    if (codigo != null) label = finVO.asString("Parceiro.NOMEPARC");
                }

                // A missing code or label is written as an empty string.
                nivel.setAttribute("codigo", codigo == null?"":codigo.toString());
                nivel.setAttribute("label", label == null?"":label);
                // Titles without a code share the null key, and therefore one nivel.
                if (mapFinanceiros.containsKey(codigo)) {
                    Collection<Element> financeirosElem = mapFinanceiros.get(codigo);
                    financeirosElem.add(financeiroElem);
                } else {
                    niveis.addContent(nivel);
                    Collection<Element> financeirosElem = new ArrayList();
                    financeirosElem.add(financeiroElem);
                    mapFinanceiros.put(codigo, financeirosElem);
                }
            }

            // Second pass: attaches each group's titles and sums their amounts on the nivel
            // element.
            Iterator ite = niveis.getChildren().iterator();
            while (ite.hasNext()) {
                Element nivel = (Element) ite.next();
                BigDecimal codigo = XMLUtils.getAttributeAsBigDecimal(nivel, "codigo");
                if (mapFinanceiros.containsKey(codigo)) {
                    for (Element finElement: mapFinanceiros.get(codigo)) {
                        nivel.addContent(finElement);
                        // The first addition starts from zero because the value attribute is
                        // absent; each later one rereads and rewrites it. E.g. titles of 30 and 20
                        // give value 50.
                        nivel.setAttribute("value", BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(nivel, "value"))
                                .add(XMLUtils.getAttributeAsBigDecimal(finElement, "vlrDesdob")).toString());
                    }
                }
            }
            ctx.getBodyElement().addContent(niveis);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }

    }

    /**
     * Moves back to Sunday but stops on the first day of a month, so the week start normally stays
     * in the same month. E.g. from a Wednesday the 2nd it stops on Tuesday the 1st. A non-Sunday
     * 1st as the start still steps back into the previous month, because the check runs only after
     * a step.
     */
    private static Timestamp getFirstDayOfWeek(Timestamp data) {
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(data.getTime());

        while(cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
            cal.add(Calendar.DAY_OF_MONTH, -1);
            // The day-of-month check stops the backward walk at the month boundary.
            if (cal.get(Calendar.DAY_OF_MONTH) == 1) {
                break;
            }
        }
        return new Timestamp(cal.getTimeInMillis());
    }

    /**
     * Moves forward to Saturday but stops on the last day of the month, so a week that crosses
     * months ends at the month end.
     */
    private static Timestamp getLastDayOfWeek(Timestamp data) {
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(data.getTime());

        while(cal.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
            // The stop compares with getActualMaximum, so 28, 29, 30 or 31 is used as the month
            // requires.
            if (cal.get(Calendar.DAY_OF_MONTH) == cal.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                break;
            }
        }
        return new Timestamp(cal.getTimeInMillis());
    }
   /**
    * Note number, value and negotiation date of the latest or the largest note found by
    * getGiroNegociacoes.
    */
   private class Nota {
      BigDecimal nuNota;
      BigDecimal valorNota;
      Timestamp dtNegociacao;
   }

   /**
    * Profitability colour bands from the rentabilidade config: menorIgual with corMenorIgual,
    * maiorIgual with corMaiorIgual, and maior/menor (valor1/valor2) with corForaDosValores. A band
    * is null when its element is missing.
    */
   private class ConfigColunasRentabilidade {
      BigDecimal maiorIgual;
      BigDecimal maior;
      BigDecimal menorIgual;
      BigDecimal menor;
      BigDecimal corForaDosValores;
      BigDecimal corMaiorIgual;
      BigDecimal corMenorIgual;
   }

   /**
    * Splits the last qtdPeriodo periods (years, months, fortnights or weeks) into date ranges,
    * runs the turnover query for each, and reports notes, totals, profitability and a column
    * colour per period, plus the latest and largest note, pending notes and user flags.
    * periodoFechado S aligns periods to calendar bounds ending at the current one; otherwise they
    * are rolling ranges ending today.
    */
   public void getGiroNegociacoes(ServiceContext ctx) throws MGEModelException {
      JapeSession.SessionHandle hnd = null;
      JdbcWrapper jdbcWrapper = null;

      try {
         // A login tied to a contact counts as B2B; such users get the fixed column colour 255.
         boolean isB2bMode = ((AuthenticationInfo)ctx.getAutentication()).getCodContato() != null;
         Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
         String resourceID = XMLUtils.getRequiredAttributeAsString(criterio, "resourceID");
         String identificador = "GiroNegociacoes:" + resourceID;
         // The order-entry resource id limits movements to orders (TIPMOV P) after the config is
         // parsed.
         Boolean isPedidoWeb = resourceID.equals("br.com.meldaria.FichaDeParceirosW");
         BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(criterio, "CODPARC");
         BigDecimal codParcMatriz = XMLUtils.getAttributeAsBigDecimal(criterio, "CODPARCMATRIZ");
         BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
         hnd = JapeSession.open();
         EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
         jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
         jdbcWrapper.openSession();
         // Without CODPARC only the manager and profitability flags at the end are returned.
         if (codParc != null) {
            // The configuration is read without the restore flag; a missing one uses the default,
            // which is not saved.
            Element configuracao = ConfigUtils.getConfigAsXML(codUsuLogado, identificador);
            if (configuracao == null) {
               configuracao = this.getDefaultConfigGiroNegociacoes();
            }

            // Flattens the configuration into the map that the period loop and the SQL builders
            // read.
            Map<String, Object> paransFromView = this.parseConfiguracoesGiroNegociacoes(configuracao, codParc);
            if (isPedidoWeb) {
               paransFromView.put("tiposMovimentos", "'P'");
            }

            String tipoPeriodo = (String)paransFromView.get("tipoPeriodo");
            BigDecimal qtdPeriodo = (BigDecimal)paransFromView.get("qtdPeriodo");
            String periodoFechado = (String)paransFromView.get("periodoFechado");
            // The initial display mode is echoed to the client as modoInicial.
            XMLUtils.addContentElement(ctx.getBodyElement(), "modoInicial", (String)paransFromView.get("modoInicial"));
            // Calendar field used to step through the periods (YEAR, MONTH, WEEK_OF_MONTH or DAY_OF_MONTH)
            int fieldCalc = 0;
            // valorCalc is how far back the first period starts, counted in units of fieldCalc.
            int valorCalc = 0;
            int incrementoData = 1;
            String descrPeriodo = null;
            valorCalc = qtdPeriodo.intValue();
            // Weeks use field 4; fortnights use day-of-month (5) with a 15-day step, and in
            // rolling mode valorCalc becomes days, e.g. 8 fortnights go back 120 days. Months use
            // field 2 and years field 1; any other tipoPeriodo is rejected with a registered
            // error.
            if ("S".equalsIgnoreCase(tipoPeriodo)) {
               fieldCalc = 4;
               descrPeriodo = "ª Semana";
            } else if ("Q".equalsIgnoreCase(tipoPeriodo)) {
               fieldCalc = 5;
               incrementoData = 15;
               if (!"S".equalsIgnoreCase(periodoFechado)) {
                  valorCalc *= incrementoData;
               }

               descrPeriodo = "ª Quinzena";
            } else if ("M".equalsIgnoreCase(tipoPeriodo)) {
               fieldCalc = 2;
               descrPeriodo = "º Mês";
            } else {
               if (!"A".equalsIgnoreCase(tipoPeriodo)) {
                  throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "COM_E00559", new IllegalArgumentException("Tipo de período não definido"));
               }

               fieldCalc = 1;
               descrPeriodo = "º Ano";
            }

            DynamicVO parceiroVO;
            // The head office record, when given, supplies POTENCIALNEG for every period.
            if (codParcMatriz != null) {
               parceiroVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{codParcMatriz});
            } else {
               parceiroVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{codParc});
            }

            Calendar calInicial = new GregorianCalendar();
            Calendar calFinal = null;
            Element periodosEle = new Element("periodos");
            SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yy");
            // The profitability SQL comes from RentabilidadeHelpper with DTNEG, DTINICIAL and
            // DTFINAL as its date fields.
            RentabilidadeHelpper helpper = new RentabilidadeHelpper();
            helpper.setCamposDataImpostos("DTNEG", "DTINICIAL", "DTFINAL", false);
            StringBuffer sqlRentab = helpper.parseQueryRentabilidade(jdbcWrapper);
            // Profitability uses the same note/order filter as the turnover query, with TGFTOP as
            // TOP alias, then one partner, the date range and the access rule.
            sqlRentab.append(" AND ").append(this.buildFiltroNotasPedidos(paransFromView, "TGFTOP"));
            sqlRentab.append(" AND TGFCAB.CODPARC = :CODPARC ");
            sqlRentab.append(" AND TGFCAB.DTNEG >= :DTINICIAL");
            sqlRentab.append(" AND TGFCAB.DTNEG <= :DTFINAL ");
            sqlRentab.append("${WHERE_CENTRAL_CERTIFICACAO}");
            Collection params = new ArrayList();
            Collection<CentralCertificacaoInfo> entidades = new ArrayList();
            entidades.add(new CentralCertificacaoInfo("CENTRO DE RESULTADO", "TGFCAB", "CODCENCUS"));
            // The access rule's values are kept in params and added to the profitability statement
            // below.
            this.adicionaCriterioCentralCertificacao(codUsuLogado, entidades, params, sqlRentab);
            NativeSql queryRentabilidade = new NativeSql(jdbcWrapper);
            queryRentabilidade.appendSql(sqlRentab.toString());
            // Both statements are reused across periods; only named parameters change on each
            // pass.
            queryRentabilidade.setReuseStatements(true);
            // For a head office CODPARC is bound per branch inside the loop instead.
            if (codParcMatriz == null) {
               queryRentabilidade.setNamedParameter("CODPARC", codParc);
            }

            queryRentabilidade.addParameter(params);
            // Colour bands for the per-period colour rule at the end of the loop.
            FichaParceiroSPBean.ConfigColunasRentabilidade configColunas = (FichaParceiroSPBean.ConfigColunasRentabilidade)paransFromView.get("configColunas");
            Element notasPendentes = new Element("notasPendentes");
            FichaParceiroSPBean.Nota ultimaNotaNegociada = null;
            FichaParceiroSPBean.Nota maiorNotaNegociada = null;
            Element totalNotas = new Element("totalNotas");
            // The turnover query also applies the user's saved filter for this config key.
            NativeSql queryGiroNegociacoes = this.buildQueryGiroNegociacoes(jdbcWrapper, paransFromView, codUsuLogado, identificador);
            queryGiroNegociacoes.setReuseStatements(true);
            // For a head office the turnover query's partner condition is rewritten in the loaded
            // SQL text to match every branch; profitability instead runs once per branch.
            if (codParcMatriz != null) {
               StringUtils.replaceString("TGFCAB.CODPARC = :CODPARC", "PAR.CODPARCMATRIZ = :CODPARC", queryGiroNegociacoes.getSqlBuf(), false);
               queryGiroNegociacoes.setNamedParameter("CODPARC", codParcMatriz);
            } else {
               queryGiroNegociacoes.setNamedParameter("CODPARC", codParc);
            }

            // Closed periods count the current one, so one fewer step goes back. E.g. 8 months go
            // back 7 and end with the current month.
            if ("S".equalsIgnoreCase(periodoFechado)) {
               --valorCalc;
            }

            // pt-BR locale for the full month names in the descriptions.
            Locale locale = new Locale("pt", "BR");
            Timestamp now = null;
            // Month of the previous period's end, used to number fortnights and weeks within a
            // month.
            int mesAtual = 0;
            // Running number of the period inside its month for closed fortnights.
            int p = 0;

            // i counts down from qtdPeriodo to 1; calInicial and calFinal carry over, each period
            // starting after the previous one ends.
            for(int i = qtdPeriodo.intValue(); i > 0; --i) {
               if ("S".equalsIgnoreCase(periodoFechado)) {
                  // The first closed period finds its start here; later ones advance from the
                  // previous end.
                  if (calFinal == null) {
                     calFinal = new GregorianCalendar();
                     // Fortnights start at the end of this month and step back valorCalc+1
                     // half-month boundaries (end, 15th, 1st, previous 15th, ...), then move a
                     // 15th to the 16th. E.g. 2 fortnights: 31st to 15th to 1st, giving days 1-15
                     // and 16-end of this month.
                     if (fieldCalc == 5) {
                        calInicial.setTimeInMillis(TimeUtils.getNow().getTime());
                        calInicial.set(5, calInicial.getActualMaximum(5));

                        // Each step moves to the previous fortnight boundary: above 15 goes to 15,
                        // the 1st goes to the previous month's 15th, anything else to the 1st.
                        for(int j = 0; j <= valorCalc; ++j) {
                           if (calInicial.get(5) > 15) {
                              calInicial.set(5, 15);
                           } else if (calInicial.get(5) == 1) {
                              calInicial.add(2, -1);
                              calInicial.set(5, 15);
                           } else {
                              calInicial.set(5, 1);
                           }
                        }

                        // A start on a 15th is moved to the 16th, the first day of a second-half
                        // fortnight.
                        if (calInicial.get(5) == 15) {
                           calInicial.add(5, 1);
                        }

                        calFinal.setTimeInMillis(calInicial.getTimeInMillis());
                     } else if (fieldCalc == 4) {
                        // now is kept because the snapping step mutates it to each week's start.
                        now = getFirstDayOfWeek(TimeUtils.getNow());

                        for(int j = 0; j < valorCalc; ++j) {
                           Calendar cal = new GregorianCalendar();
                           cal.setTimeInMillis(now.getTime());
                           cal.add(4, -1);
                           now = new Timestamp(cal.getTimeInMillis());
                        }

                        calInicial.setTimeInMillis(now.getTime());
                     } else {
                        calInicial.add(fieldCalc, -valorCalc);
                        calFinal.add(fieldCalc, -valorCalc);
                     }
                  } else if (fieldCalc == 5) {
                     calInicial.setTimeInMillis(calFinal.getTimeInMillis());
                     calInicial.add(fieldCalc, 1);
                     calFinal.setTimeInMillis(calInicial.getTimeInMillis());
                  } else if (fieldCalc == 4) {
                     calInicial.setTimeInMillis(calFinal.getTimeInMillis());
                     calInicial.add(5, 1);
                  } else {
                     calFinal.setTimeInMillis(calInicial.getTimeInMillis());
                     calInicial.add(fieldCalc, incrementoData);
                     calFinal.add(fieldCalc, incrementoData);
                  }

                  // Snap to calendar bounds: years to January 1st through December 31st, months to
                  // day 1 through the last day.
                  if (fieldCalc == 1) {
                     calInicial.set(2, 0);
                     calInicial.set(5, 1);
                     calFinal.set(2, 11);
                     calFinal.set(5, calFinal.getActualMaximum(5));
                  } else if (fieldCalc == 2) {
                     calInicial.set(5, 1);
                     calFinal.set(5, calFinal.getActualMaximum(5));
                  } else if (fieldCalc == 5) {
                     // A fortnight that starts after the 15th ends on the month's last day;
                     // otherwise it ends on the 15th.
                     if (calInicial.get(5) > 15) {
                        calFinal.set(5, calFinal.getActualMaximum(5));
                     } else {
                        calFinal.set(5, 15);
                     }
                  } else {
                     // Weeks: now is a Timestamp set by the weekly start branch and mutated here
                     // to the period start; the end is getLastDayOfWeek of it.
                     now.setTime(calInicial.getTimeInMillis());
                     calFinal.setTimeInMillis(getLastDayOfWeek(now).getTime());
                  }
               } else {
                  // Rolling: the first pass moves calInicial back valorCalc units; later passes
                  // start from the previous end.
                  if (calFinal != null) {
                     calInicial.setTimeInMillis(calFinal.getTimeInMillis());
                  } else {
                     calFinal = new GregorianCalendar();
                     calInicial.add(fieldCalc, -valorCalc);
                  }

                  // Each rolling period spans from its start plus one day up to one step later.
                  // E.g. monthly 8 periods begin eight months ago and each covers one month.
                  calFinal.setTimeInMillis(calInicial.getTimeInMillis());
                  calFinal.add(fieldCalc, incrementoData);
                  calInicial.add(5, 1);
                  // The last rolling period always ends now, so it may be shorter than a full
                  // step.
                  if (i == 1) {
                     calFinal.setTimeInMillis(System.currentTimeMillis());
                  }
               }

               Timestamp dtInicial = new Timestamp(calInicial.getTimeInMillis());
               Timestamp dtFinal = new Timestamp(calFinal.getTimeInMillis());
               // Both bounds have their time cleared, so the query compares whole days.
               queryGiroNegociacoes.setNamedParameter("DTINICIAL", TimeUtils.clearTime(dtInicial));
               queryGiroNegociacoes.setNamedParameter("DTFINAL", TimeUtils.clearTime(dtFinal));
               Element notas = new Element("notas");
               ResultSet rs = queryGiroNegociacoes.executeQuery();
               BigDecimal totalNegociado = BigDecimal.ZERO;
               int qtdNotas = 0;

               // Each row is a note of the period, counted and listed in notas and totalNotas.
               while(rs.next()) {
                  String tipoMovimento = rs.getString("TIPMOV");
                  ++qtdNotas;
                  boolean pendente = "S".equals(rs.getString("PENDENTE"));
                  boolean notaConfirmada = "L".equals(rs.getString("STATUSNOTA"));
                  BigDecimal nuNota = rs.getBigDecimal("NUNOTA");
                  BigDecimal valorNota = rs.getBigDecimal("VALORNOTA");
                  Timestamp dtNegociacao = rs.getTimestamp("DTNEG");
                  Element nota = new Element("nota");
                  nota.setAttribute("nuNota", nuNota.toString());
                  notas.addContent(nota);
                  // && binds tighter than ||, so a note is pending when it is an order (P) flagged
                  // PENDENTE S, or when its status is not L.
                  if ("P".equals(tipoMovimento) && pendente || !notaConfirmada) {
                     Element notaPendente = new Element("notaPendente");
                     notaPendente.setAttribute("nuNota", nuNota.toString());
                     notasPendentes.addContent(notaPendente);
                  }

                  // The latest note is the first row seen, replaced by any later DTNEG across all
                  // periods.
                  if (ultimaNotaNegociada == null) {
                     ultimaNotaNegociada = new FichaParceiroSPBean.Nota();
                     ultimaNotaNegociada.nuNota = nuNota;
                     ultimaNotaNegociada.valorNota = valorNota;
                     ultimaNotaNegociada.dtNegociacao = dtNegociacao;
                  } else if (dtNegociacao.after(ultimaNotaNegociada.dtNegociacao)) {
                     ultimaNotaNegociada.nuNota = nuNota;
                     ultimaNotaNegociada.valorNota = valorNota;
                     ultimaNotaNegociada.dtNegociacao = dtNegociacao;
                  }

                  // Returns (D) subtract from the period total; the largest note compares raw
                  // values regardless of movement type.
                  if (valorNota != null) {
                     if ("D".equals(tipoMovimento)) {
                        totalNegociado = totalNegociado.subtract(valorNota);
                     } else {
                        totalNegociado = totalNegociado.add(valorNota);
                     }

                     if (maiorNotaNegociada == null) {
                        maiorNotaNegociada = new FichaParceiroSPBean.Nota();
                        maiorNotaNegociada.nuNota = nuNota;
                        maiorNotaNegociada.valorNota = valorNota;
                        maiorNotaNegociada.dtNegociacao = dtNegociacao;
                     } else if (valorNota.doubleValue() > maiorNotaNegociada.valorNota.doubleValue()) {
                        maiorNotaNegociada.nuNota = nuNota;
                        maiorNotaNegociada.valorNota = valorNota;
                        maiorNotaNegociada.dtNegociacao = dtNegociacao;
                     }
                  }

                  // A clone is needed because nota already sits under this period's notas.
                  totalNotas.addContent((Element)nota.clone());
               }

               // Closed after each period because the statement is reused for the next range.
               JdbcUtils.closeResultSet(rs);
               Element periodo = new Element("periodo");
               periodo.addContent(notas);
               // The potential is the same for every period, from the partner or head office
               // record.
               XMLUtils.addContentElement(periodo, "potencial", parceiroVO.asBigDecimalOrZero("POTENCIALNEG").toString());
               // Closed-mode numbering: p restarts at 1 when the period ends in a month other than
               // the previous period's (2 for a fortnight starting after the 15th) and otherwise
               // increments.
               if ("S".equalsIgnoreCase(periodoFechado)) {
                  if (calFinal.get(2) != mesAtual) {
                     if (fieldCalc == 5) {
                        if (calInicial.get(5) > 15) {
                           p = 2;
                        } else {
                           p = 1;
                        }
                     } else {
                        p = 1;
                     }
                  } else {
                     ++p;
                  }

                  // Years show only the year, months the pt-BR full month name and year,
                  // fortnights p plus month and year, and weeks the WEEK_OF_MONTH of the end date.
                  if (fieldCalc == 1) {
                     XMLUtils.addContentElement(periodo, "descricao", Integer.valueOf(calFinal.get(1)));
                  } else if (fieldCalc == 2) {
                     XMLUtils.addContentElement(periodo, "descricao", calFinal.getDisplayName(2, 2, locale) + "/" + calFinal.get(1));
                  } else if (fieldCalc == 5) {
                     XMLUtils.addContentElement(periodo, "descricao", p + descrPeriodo + " " + calFinal.getDisplayName(2, 2, locale) + "/" + calFinal.get(1));
                  } else {
                     XMLUtils.addContentElement(periodo, "descricao", calFinal.get(4) + descrPeriodo + " " + calFinal.getDisplayName(2, 2, locale) + "/" + calFinal.get(1));
                  }
               } else {
                  // Rolling labels use i, which counts down, so the oldest period has the highest
                  // number, from 8º Mês down to 1º Mês.
                  XMLUtils.addContentElement(periodo, "descricao", i + descrPeriodo);
               }

               // Remembered for the numbering of the next period.
               mesAtual = calFinal.get(2);
               XMLUtils.addContentElement(periodo, "dtInicial", dtFormat.format(dtInicial));
               XMLUtils.addContentElement(periodo, "dtFinal", dtFormat.format(dtFinal));
               XMLUtils.addContentElement(periodo, "totalNegociado", totalNegociado.toString());
               XMLUtils.addContentElement(periodo, "quantidade", String.valueOf(qtdNotas));
               queryRentabilidade.setNamedParameter("DTINICIAL", TimeUtils.clearTime(dtInicial));
               queryRentabilidade.setNamedParameter("DTFINAL", TimeUtils.clearTime(dtFinal));
               // Totals for this period only; reset on each pass.
               Collection<BigDecimal> parceiros = null;
               BigDecimal perRentab = BigDecimal.ZERO;
               BigDecimal vlrRentab = BigDecimal.ZERO;
               BigDecimal vlrVenda = BigDecimal.ZERO;
               // For a head office, profitability sums each branch's VALORVENDA and LUCRO;
               // otherwise only the partner itself is queried.
               if (codParcMatriz != null) {
                  parceiros = this.getParceirosPorParceiroMatriz(dwfEntityFacade, codParcMatriz);
               } else {
                  parceiros = new ArrayList();
                  parceiros.add(codParc);
               }

               // Each branch runs the same statement with its own CODPARC and the period bounds
               // set above.
               for(BigDecimal codParcCorrente : parceiros) {
                  queryRentabilidade.setNamedParameter("CODPARC", codParcCorrente);
                  ResultSet rsRentabilidade = null;

                  try {
                     rsRentabilidade = queryRentabilidade.executeQuery();
                     // Only the first row of the profitability result is read per partner.
                     if (rsRentabilidade.next()) {
                        vlrVenda = vlrVenda.add(BigDecimalUtil.getValueOrZero(rsRentabilidade.getBigDecimal("VALORVENDA")));
                        vlrRentab = vlrRentab.add(BigDecimalUtil.getValueOrZero(rsRentabilidade.getBigDecimal("LUCRO")));
                     }
                  } finally {
                     JdbcUtils.closeResultSet(rsRentabilidade);
                  }
               }

               // Percentage is profit / sales * 100 rounded to 2 places, e.g. 150 on 1,000 gives
               // 15.00; zero sales leave it 0.
               if (vlrVenda.doubleValue() != 0.0) {
                  perRentab = BigDecimalUtil.getRounded(vlrRentab.doubleValue() / vlrVenda.doubleValue() * 100.0, 2);
               }

               XMLUtils.addContentElement(periodo, "vlrRentab", BigDecimalUtil.getValueOrZero(vlrRentab).toString());
               XMLUtils.addContentElement(periodo, "perRentab", perRentab.toString());
               // Colour rules compare integer parts. At or below menorIgual gives corMenorIgual.
               // Otherwise strictly between maior and menor gives corForaDosValores, else at or
               // above maiorIgual gives corMaiorIgual, else 0. With defaults 0, 10/20 and 1: 15
               // gives the middle colour, 25 the maiorIgual colour and -3 the menorIgual colour.
               BigDecimal corColuna = BigDecimal.ZERO;
               if (configColunas.menorIgual == null || configColunas.menorIgual.intValue() < perRentab.intValue()) {
                  if (configColunas.maior != null && configColunas.menor != null && configColunas.maior.intValue() < perRentab.intValue() && configColunas.menor.intValue() > perRentab.intValue()) {
                     corColuna = configColunas.corForaDosValores;
                  } else if (configColunas.maiorIgual != null && configColunas.maiorIgual.intValue() <= perRentab.intValue()) {
                     corColuna = configColunas.corMaiorIgual;
                  }
               } else {
                  corColuna = configColunas.corMenorIgual;
               }

               // B2B users always get 255; others get the colour chosen above.
               XMLUtils.addContentElement(periodo, "cor", isB2bMode ? "255" : corColuna.toString());
               periodosEle.addContent(periodo);
            }

            // Empty ultimaNotaNegociada and maiorNotaNegociada elements are still sent when no
            // note was found.
            Element ultimaNotaNegociadaElem = new Element("ultimaNotaNegociada");
            if (ultimaNotaNegociada != null) {
               ultimaNotaNegociadaElem.setAttribute("nuNota", BigDecimalUtil.getValueOrZero(ultimaNotaNegociada.nuNota).toString());
               ultimaNotaNegociadaElem.setAttribute("dtNeg", dtFormat.format(ultimaNotaNegociada.dtNegociacao));
               ultimaNotaNegociadaElem.setAttribute("vlrNota", BigDecimalUtil.getValueOrZero(ultimaNotaNegociada.valorNota).toString());
            }

            ctx.getBodyElement().addContent(ultimaNotaNegociadaElem);
            Element maiorNotaNegociadaElem = new Element("maiorNotaNegociada");
            if (maiorNotaNegociada != null) {
               maiorNotaNegociadaElem.setAttribute("nuNota", BigDecimalUtil.getValueOrZero(maiorNotaNegociada.nuNota).toString());
               maiorNotaNegociadaElem.setAttribute("dtNeg", dtFormat.format(maiorNotaNegociada.dtNegociacao));
               maiorNotaNegociadaElem.setAttribute("vlrNota", BigDecimalUtil.getValueOrZero(maiorNotaNegociada.valorNota).toString());
            }

            ctx.getBodyElement().addContent(maiorNotaNegociadaElem);
            ctx.getBodyElement().addContent(totalNotas);
            ctx.getBodyElement().addContent(notasPendentes);
            ctx.getBodyElement().addContent(periodosEle);
            ctx.getBodyElement().setAttribute("tipoGrafico", StringUtils.getNullAsEmpty(paransFromView.get("tipoGrafico")));
            BigDecimal corPotencialCompra = (BigDecimal)paransFromView.get("corPotencialCompra");
            if (corPotencialCompra != null) {
               XMLUtils.addContentElement(ctx.getBodyElement(), "corPotencialCompra", corPotencialCompra);
            }
         }

         // These flags are added even when CODPARC is absent.
         XMLUtils.addContentElement(ctx.getBodyElement(), "ehGerenteEstoque", String.valueOf(UsuarioUtil.getTiposDeGerente(codUsuLogado).indexOf("E") > -1));
         DynamicVO usuarioVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", codUsuLogado);
         // Rentabilidade may be shown only when the user's EXIBIRVALANALRENT is S,
         // case-insensitive.
         String podeExibirRentabilidade = StringUtils.getNullAsEmpty(usuarioVO.asString("EXIBIRVALANALRENT"));
         XMLUtils.addContentElement(ctx.getBodyElement(), "podeExibirRentabilidade", Boolean.valueOf("S".equalsIgnoreCase(podeExibirRentabilidade)));
      } catch (Exception e) {
         MGEModelException.throwMe(e);
      } finally {
         JapeSession.close(hnd);
         if (jdbcWrapper != null) {
            jdbcWrapper.closeSession();
         }

      }

   }
	
	/**
	 * Turns one indicador config into an Indicador, or null when EXIBIR is not S. Spreadsheet
	 * indicators (P) take their columns from colunas, keyed and ordered by INDICE, skipping
	 * columns without one; every other type gets a single column 1 of the indicator's own type.
	 */
	private Indicador buildIndicador(Element indicadorConfig) throws Exception {
		Indicador indicador = null;
		String exibir = XMLUtils.getContentAsString(XMLUtils.getRequiredChild(indicadorConfig, "EXIBIR"));
		// EXIBIR is required; any value other than S hides the indicator.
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
			// Only spreadsheet indicators read column definitions; DESCRICAO and TIPO are required
			// for each indexed column.
			if ("P".equals(indicador.tipo)) {
				Element colunasConfig = indicadorConfig.getChild("colunas");
				if (colunasConfig != null) {
					Collection<Element> colunasConfigElem = colunasConfig.getChildren();
					for (Element colunaConfig : colunasConfigElem) {
						ColunaIndicador coluna = new ColunaIndicador();
						coluna.indice = XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(colunaConfig, "INDICE"));
						coluna.indiceSql = XMLUtils.getContentChildAsBigDecimal(colunaConfig, "INDICE_SQL");
						// A column without INDICE is dropped; INDICE_SQL is optional.
						if (coluna.indice != null) {
							coluna.descricao = XMLUtils.getContentAsString(XMLUtils.getRequiredChild(colunaConfig, "DESCRICAO"));
							coluna.tipo = XMLUtils.getContentAsString(XMLUtils.getRequiredChild(colunaConfig, "TIPO"));
							indicador.colunas.put(coluna.indice, coluna);
						}
					}
				}
			} else {
				// Single-value indicators get one column, index 1, typed like the indicator.
				ColunaIndicador coluna = new ColunaIndicador();
				coluna.indice = BigDecimalUtil.valueOf(1L);
				coluna.tipo = indicador.tipo;
				indicador.colunas.put(coluna.indice, coluna);
			}
		}
		return indicador;
	}
	/**
	 * Computes the visible indicators for a partner. Unless PERSONALIZADO, the default set fills a
	 * missing config and is merged into a saved one as in getConfigIndicadores, without saving.
	 * Each known identifier is computed by its builder; any other indicator with CONSULTA runs
	 * that SQL with its ${...} variables bound.
	 */
	public void getIndicadores(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			String identificador = XMLUtils.getRequiredAttributeAsString(criterio, "IDENTIFICADOR");
			// PERSONALIZADO skips both the default fallback and the merge, so only the saved
			// indicators are used.
			boolean personalizado = XMLUtils.getAttributeAsBoolean(criterio, "PERSONALIZADO");
			hnd = JapeSession.open();
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
			// The key is the IDENTIFICADOR attribute exactly as sent.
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
					// Saved identifiers are removed from the default map, leaving only defaults
					// the user lacks, which are appended.
					for (Element indicadorConfig : (List<Element>) configuracao.getChildren()) {
						String id = XMLUtils.getContentAsString(indicadorConfig.getChild("IDENTIFICADOR"));
						defaultConfig.remove(id);
					}
					// Detached from the default tree before being added, since an element can have
					// only one parent.
					for (Element indicadorDefConfig : defaultConfig.values()) {
						configuracao.addContent(indicadorDefConfig.detach());
					}
				}
			}
			// Without any configuration nothing is added to the body.
			if (configuracao != null) {
				retiraIndicadoresProibidos(configuracao, UsuarioUtil.AcessosCadastroUsuario.loadAcessos(codUsuLogado, EntityFacadeFactory.getDWFFacade()));
				// Partner, head office and EXIBIRMATRIZ go both to the built-in builders and to
				// the custom query variables.
				BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(criterio, "CODPARC");
				BigDecimal codParcMatriz = XMLUtils.getAttributeAsBigDecimal(criterio, "CODPARCMATRIZ");
				String exibirMatriz = XMLUtils.getAttributeAsString(criterio, "EXIBIRMATRIZ");
				Collection<Element> indicadoresConfig = configuracao.getChildren();
				List<Indicador> indicadores = new ArrayList<Indicador>();
				// Hidden indicators (EXIBIR not S) are dropped here.
				for (Element indicadorConfig : indicadoresConfig) {
					Indicador ind = buildIndicador(indicadorConfig);
					if (ind != null) {
						indicadores.add(ind);
					}
				}
				// The two-decimal format and the day format are shared by every builder of this
				// request.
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
					// Columns are written in INDICE order because colunas is a TreeMap.
					for (Map.Entry<BigDecimal, ColunaIndicador> entry : indicador.colunas.entrySet()) {
						Element colunaElem = new Element("coluna");
						ColunaIndicador coluna = entry.getValue();
						XMLUtils.addContentElement(colunaElem, "DESCRICAO", coluna.descricao);
						XMLUtils.addContentElement(colunaElem, "INDICE", coluna.indice);
						XMLUtils.addContentElement(colunaElem, "TIPO", coluna.tipo);
						colunasElem.addContent(colunaElem);
					}
					indicadorElem.addContent(colunasElem);
					// The renegotiation indicator also echoes CODPARC and DETALHES when its
					// builder returns data.
					if ("Identificador_PercentualRenegociacoes".equals(indicador.identificador)) {
						Element dados = buildDataIndicadorPercRenegociacoes(codUsuLogado, codParc, codParcMatriz, indicador.detalhes, jdbcWrapper, dfValor);
						if (dados != null) {
							XMLUtils.addContentElement(indicadorElem, "CODPARC", codParc);
							XMLUtils.addContentElement(indicadorElem, "DETALHES", indicador.detalhes);
							indicadorElem.addContent(dados);
						}
					} else if ("Identificador_LimiteCreditoMensal".equals(indicador.identificador)) {
						// Both credit limit builders always return an element, even an empty one,
						// so no null check.
						Element dados = buildDataIndicadorLimCreditoMensal(codUsuLogado, codParc, jdbcWrapper, dfValor);
						indicadorElem.addContent(dados);
					} else if ("Identificador_LimiteCreditoTotal".equals(indicador.identificador)) {
						Element dados = buildDataIndicadorLimCreditoTotal(codUsuLogado, codParc, jdbcWrapper, dfValor);
						indicadorElem.addContent(dados);
					} else if ("Identificador_PercentualPontualidade".equals(indicador.identificador)) {
						// Builders return null without CODPARC; the indicator is then sent with
						// its columns but no data.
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
						// parsearConsulta replaces each ${VAR} in CONSULTA with '?' and fills
						// params in the order the variables appear.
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
	/**
	 * Lists the products in the grid of the partner's partner types (TGFGRA by CODTIPPARC of
	 * TGFPPA), marking whether that partner ever had a note with each product.
	 */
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
			// JA_NEGOCIADO is S when any note of the TGFPPA partner has an item with the product;
			// no note type or status is checked.
			sql.appendSql(" \t\tWHEN EXISTS(");
			sql.appendSql(" \t\t\tSELECT 1");
			sql.appendSql(" \t\t\tFROM");
			sql.appendSql(" \t\t\t\tTGFCAB CAB");
			sql.appendSql(" \t\t\t\tINNER JOIN TGFITE ITE ON(ITE.NUNOTA = CAB.NUNOTA)");
			sql.appendSql(" \t\t\tWHERE");
			// For a head office each branch contributes its own rows, so a product may appear once
			// per branch and partner type.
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
			// The head office condition matches every branch through PAR.CODPARCMATRIZ.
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
	/**
	 * Validates or describes a custom indicator query. Variables are bound and the query runs with
	 * at most one row; unless VALIDAR is set, the column list is returned with INDICE and
	 * INDICE_SQL both 1-based and a type taken from the SQL metadata. A failing query surfaces as
	 * the wrapped exception.
	 */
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
			// A null consulta does nothing and returns an empty body.
			if (consulta != null) {
				hnd = JapeSession.open();
				jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbcWrapper.openSession();
				// One row is enough to check the query and read its column metadata.
				jdbcWrapper.setMaxRows(1);
				Collection<Object> params = new ArrayList<>();
				// The same variable binding as getIndicadores, so a query that passes here binds
				// the same way there.
				consulta = parsearConsulta(consulta, params, codParc, codParcMatriz, codUsuLogado, exibirMatriz);
				PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(consulta);
				int indice = 1;
				for (Object param : params) {
					pstm.setObject(indice++, param);
				}
				// The RowSet copies the result, giving access to the column metadata.
				RowSet rowSet = RowSet.buildFromResultSet(pstm.executeQuery());
				// With VALIDAR only the execution matters; no column list is returned.
				if (!validar) {
					Collection colMd = rowSet.getColumnsMetadata();
					Element colunas = new Element("colunas");
					Iterator<RowSet.ColumnMetadata> iteCol = colMd.iterator();
					while (iteCol.hasNext()) {
						RowSet.ColumnMetadata col = iteCol.next();
						Element coluna = new Element("coluna");
						// RowSet column indexes are 0-based, hence the +1 for both 1-based
						// indexes.
						XMLUtils.addContentElement(coluna,"INDICE", String.valueOf(col.getIndex()+1));
						XMLUtils.addContentElement(coluna,"INDICE_SQL", String.valueOf(col.getIndex()+1));
						XMLUtils.addContentElement(coluna,"DESCRICAO", col.getName());
						String tipo = ColunaIndicador.TIPO_TEXTO;
						// DECIMAL with scale 0 is reported as integer, other DECIMALs as decimal,
						// DATE as date and anything else as text; a TIMESTAMP column is therefore
						// text.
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
	/**
	 * One output column of an indicator. indice is the n of the COLUNAn element written, and
	 * indiceSql, when present, the 1-based query column read instead. The TIPO_* constants are the
	 * type codes stored in TIPO.
	 */
	private class ColunaIndicador implements Comparable<ColunaIndicador>{
		static final String TIPO_DATA = "DT";
		static final String TIPO_DECIMAL = "DE";
		static final String TIPO_MOEDA = "M";
		static final String TIPO_INTEIRO = "I";
		static final String TIPO_SISTEMA = "SI";
		static final String TIPO_TEXTO = "T";
		static final String TIPO_PLANILHA = "P";
		/**
		 * Key of the column in the indicator's TreeMap.
		 */
		BigDecimal indice;
		String descricao;
		String tipo;
		/**
		 * Null means the column reads the query column numbered like indice.
		 */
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
	/**
	 * Parsed indicator configuration. colunas is a TreeMap, so columns are emitted in INDICE
	 * order; consulta is replaced by its parsed text just before it runs.
	 */
	private class Indicador {
		Element detalhes;
		String consulta;
		String descricao;
		String identificador;
		String mostrarDhBaixa;
		String mostrarFinanceiros;
		String possuiConfigDetalhada;
		String tipo;
		/**
		 * Always created by buildIndicador, even when empty.
		 */
		TreeMap<BigDecimal, ColunaIndicador> colunas;
	}

    /**
     * Checks that a stock filter expression compiles and runs: it is compiled against the Estoque
     * entity and executed as SELECT 1 over active stock with at most one row. Nothing is returned;
     * only a failure matters.
     */
    public void resolverConsultaEstoque(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        try {
            hnd = JapeSession.open();
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbcWrapper.openSession();

            BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
            Element consulta = XMLUtils.getRequiredChild(ctx.getRequestBody(), "consulta");
            // The expression is the required expressao child of consulta.
            String expressao = XMLUtils.getContentAsString(XMLUtils.getRequiredChild(consulta, "expressao"));

            // A null expression skips the check and succeeds.
            if (expressao != null) {
                // One row is enough, since the result is never read.
                jdbcWrapper.setMaxRows(1);
                // compilePersonalizedFilter rejects an expression containing '?' and binds
                // ${CODUSULOGADO} to this user.
                EntityDAO.CompiledCriteria filtroEstoque = this.compilePersonalizedFilter(expressao, codUsuLogado, "Estoque", null);

                String from = null;
                String where = null;
                Collection<Object> paramsFiltro = null;

                if (filtroEstoque != null) {
                    from = filtroEstoque.getFrom();
                    where = filtroEstoque.getWhere();
                    paramsFiltro = filtroEstoque.getParams();
                }

                Collection<Object> params = new ArrayList<>();
                StringBuffer sql = new StringBuffer();
                sql.append(" SELECT 1");
                sql.append(" FROM TGFEST TGFEST");
                if (from != null) {
                    sql.append(from);
                }
                // Only active stock rows are checked, with the compiled condition appended after
                // them.
                sql.append(" WHERE TGFEST.ATIVO = 'S'");
                if (where != null) {
                    sql.append(" AND ").append(where);
                }
                if (paramsFiltro != null) {
                    params.addAll(paramsFiltro);
                }

                PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());
                int indice = 1;
                for (Object param : params) {
                    pstm.setObject(indice++, param);
                }

                // Executed only to let an invalid filter raise an error.
                pstm.executeQuery();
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


    /**
     * Stores the text content of configuracao as the user's quick-search config under
     * "BuscaMagica:" plus the resource id.
     */
    public void salvarConfigBuscaMagica(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element configuracao = XMLUtils.getRequiredChild(ctx.getRequestBody(), "configuracao");
            String resourceID = XMLUtils.getRequiredAttributeAsString(configuracao, "resourceID");
            // The configuration travels as the element's text content and is stored as that text.
            String sourceConfig = XMLUtils.getContentAsString(configuracao);

            BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

            ConfigUtils.salvarConfig(codUsuLogado, "BuscaMagica:" + resourceID, sourceConfig);
        } catch (Exception e) {
            sessionContext.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Same pattern for the product panel, under "ConsultaProdutos:" plus the resource id, which
     * getConfigEstoque reads.
     */
    public void salvarConfigConsultaProdutos(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element configuracao = XMLUtils.getRequiredChild(ctx.getRequestBody(), "configuracao");
            String resourceID = XMLUtils.getRequiredAttributeAsString(configuracao, "resourceID");
            String sourceConfig = XMLUtils.getContentAsString(configuracao);

            BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

            ConfigUtils.salvarConfig(codUsuLogado, "ConsultaProdutos:" + resourceID, sourceConfig);
        } catch (Exception e) {
            sessionContext.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Same pattern for the partner card, under "DadosParceiro:" plus the resource id.
     */
    public void salvarConfigDadosParceiro(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element configuracao = XMLUtils.getRequiredChild(ctx.getRequestBody(), "configuracao");
            String resourceID = XMLUtils.getRequiredAttributeAsString(configuracao, "resourceID");
            String sourceConfig = XMLUtils.getContentAsString(configuracao);

            BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

            ConfigUtils.salvarConfig(codUsuLogado, "DadosParceiro:" + resourceID, sourceConfig);
        } catch (Exception e) {
            sessionContext.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Same pattern for the turnover panel, under "GiroNegociacoes:" plus the resource id.
     */
    public void salvarConfigGiroNegociacoes(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element configuracao = XMLUtils.getRequiredChild(ctx.getRequestBody(), "configuracao");
            String resourceID = XMLUtils.getRequiredAttributeAsString(configuracao, "resourceID");
            String sourceConfig = XMLUtils.getContentAsString(configuracao);

            BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

            ConfigUtils.salvarConfig(codUsuLogado, "GiroNegociacoes:" + resourceID, sourceConfig);
        } catch (Exception e) {
            sessionContext.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Stores the indicator config under the identificador attribute exactly as sent, with no
     * resource prefix, matching how getConfigIndicadores and getIndicadores read it.
     */
    public void salvarConfigIndicadores(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element configuracao = XMLUtils.getRequiredChild(ctx.getRequestBody(), "configuracao");
            String identificador = XMLUtils.getRequiredAttributeAsString(configuracao, "identificador");
            String sourceConfig = XMLUtils.getContentAsString(configuracao);

            BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

            ConfigUtils.salvarConfig(codUsuLogado, identificador, sourceConfig);
        } catch (Exception e) {
            sessionContext.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Saves the panel layout from the source child. When removerConfigPainel is given, every
     * ConfiguracaoRecurso row of this user whose CHAVE starts with that text is deleted first;
     * finding none is not an error.
     */
    public void salvarConfigPaineis(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element configuracao = XMLUtils.getRequiredChild(ctx.getRequestBody(), "configuracao");
            String resourceID = XMLUtils.getRequiredAttributeAsString(configuracao, "resourceID");
            // Unlike the other save methods, the layout comes from a required source child, not
            // from the element's own text.
            String sourceConfig = XMLUtils.getContentAsString(XMLUtils.getRequiredChild(configuracao, "source"));
            // Optional; absent means nothing is deleted.
            String idRemoverConfig = XMLUtils.getContentAsString(configuracao.getChild("removerConfigPainel"));

            BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

            // Deletion and save share the container transaction, so a failure rolls back both.
            if (idRemoverConfig != null) {
                try {
                    EntityFacadeFactory.getDWFFacade().removeByCriteria(new FinderWrapper("ConfiguracaoRecurso", "CODUSU = ? AND CHAVE LIKE ?", new Object[]{codUsuLogado, idRemoverConfig + "%"}));
                } catch (ObjectNotFoundException ignored) {
                }
            }

            // The layout is saved even when the removal found nothing.
            ConfigUtils.salvarConfig(codUsuLogado, "Paineis:" + resourceID, sourceConfig);
        } catch (Exception e) {
            sessionContext.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Same pattern for the financial panel, under the key getFatiasPendenciasFinanceiras reads.
     */
    public void salvarConfigPendenciasFinanceiras(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element configuracao = XMLUtils.getRequiredChild(ctx.getRequestBody(), "configuracao");
            String resourceID = XMLUtils.getRequiredAttributeAsString(configuracao, "resourceID");
            String sourceConfig = XMLUtils.getContentAsString(configuracao);

            BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

            ConfigUtils.salvarConfig(codUsuLogado, "PendenciasFinanceiras:" + resourceID, sourceConfig);
        } catch (Exception e) {
            sessionContext.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Stored for the setRollbackOnly calls of the configuration methods.
     */
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        sessionContext = ctx;
    }


    /**
     * Average delay in days of settled receivables whose delay exceeds the partner's tolerance:
     * summed delays divided, as integers, by their count. E.g. delays of 10 and 25 days give 17
     * dias. The window is the last N months or the last N titles, newest due date first, from
     * DETALHES; without DETALHES it is the single latest title.
     */
    private Element buildDataIndicadorAtrasoMedio(BigDecimal codUsuLogado, BigDecimal codParc, BigDecimal codParcMatriz, Element detalhes, JdbcWrapper jdbcWrapper) throws Exception {
        if (codParc != null) {
            Element dados = new Element("dados");
            Element linha = new Element("linha");
            Element coluna = new Element("COLUNA1");
            String strValue = "";

            Timestamp dtInicial = null;
            Timestamp dtFinal = null;

            // maxRows is reset first because the wrapper is shared by every indicator of the
            // request and earlier builders may have set a cap.
            jdbcWrapper.setMaxRows(0);
            boolean considerarUltimosMeses = false;
            // Default window when DETALHES is absent: one title.
            BigDecimal qtdConsiderar = BigDecimalUtil.valueOf(1L);
            // CONSIDERAR is required inside DETALHES; its ULTIMOSMESES attribute chooses months,
            // otherwise ULTIMOSTITULOS gives the title count.
            if (detalhes != null) {
                Element configConsiderar = XMLUtils.getRequiredChild(detalhes, "CONSIDERAR");
                considerarUltimosMeses = XMLUtils.getAttributeAsBoolean(configConsiderar, "ULTIMOSMESES");
                if (considerarUltimosMeses) {
                    qtdConsiderar = XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(configConsiderar, "ULTIMOSMESES"));
                } else {
                    qtdConsiderar = XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(configConsiderar, "ULTIMOSTITULOS"));
                }
            }

            // Months window: from day 1 of the month N months back to the last day of the current
            // month.
            if (considerarUltimosMeses) {
                Calendar calDtFinal = new GregorianCalendar();
                calDtFinal.setTimeInMillis(TimeUtils.getToday());
                calDtFinal.set(Calendar.DATE, calDtFinal.getActualMaximum(Calendar.DATE));

                Calendar calDtInicial = new GregorianCalendar();
                calDtInicial.setTimeInMillis(TimeUtils.getToday());
                calDtInicial.add(Calendar.MONTH, qtdConsiderar.intValue() * -1);
                calDtInicial.set(Calendar.DATE, calDtFinal.getActualMinimum(Calendar.DATE));

                dtInicial = new Timestamp(calDtInicial.getTimeInMillis());
                dtFinal = new Timestamp(calDtFinal.getTimeInMillis());
            } else {
                // Titles mode: the row cap, with the query ordered by DTVENC descending, keeps the
                // N latest titles.
                jdbcWrapper.setMaxRows(qtdConsiderar.intValue());
            }

            // Settled real receivables, without compensation title types, with the optional due
            // range.
            ResultSet rs = this.executeQueryDebitosPagosFinanceiros(codUsuLogado, codParc, codParcMatriz, dtInicial, dtFinal, jdbcWrapper);

            int qtdTitulosAtrasados = 0;
            int totalDiasAtraso = 0;
            Element financeiros = new Element("financeiros");
            while (rs.next()) {
                Timestamp dtVenc = rs.getTimestamp("DTVENC");
                Timestamp dhBaixa = rs.getTimestamp("DHBAIXA");

                // The delay used for comparison is the day difference between settlement and due
                // date.
                int atrasoEmDias = TimeUtils.getDifference(dhBaixa, dtVenc, false);
                // Tolerance is read per row, from the partner or the global parameter.
                int diasInadimp = getDiasTolerantesInadimplencia(codParc);

                // Titles within tolerance are ignored entirely, both in the count and in the sum.
                if (diasInadimp < atrasoEmDias) {
                    qtdTitulosAtrasados++;
                    Calendar calDtVenc = new GregorianCalendar();
                    calDtVenc.setTime(dtVenc);
                    calDtVenc.add(Calendar.DAY_OF_MONTH, diasInadimp);

                    // The summed delay uses the two-argument day difference.
                    totalDiasAtraso += TimeUtils.getDifference(dhBaixa, dtVenc);

                    Element financeiro = new Element("financeiro");
                    financeiro.setAttribute("nuFin", rs.getBigDecimal("NUFIN").toString());
                    financeiros.addContent(financeiro);
                }
            }

            linha.addContent(financeiros);
            // With no late title the value stays an empty string.
            if (qtdTitulosAtrasados > 0) {
                strValue = (totalDiasAtraso / qtdTitulosAtrasados) + " dias";
            }

            coluna.addContent(strValue);
            linha.addContent(coluna);
            dados.addContent(linha);
            return dados;
        } else {
            return null;
        }
    }

    /**
     * Shows "R$ available de R$ limit", where available is the limit minus the open receivable
     * debt. The monthly variant uses LIMCREDMENSAL and only debts due this month. When the
     * head-office-limit parameter is on, the head office's limits are used while the debts still
     * come from this partner. The value is empty when the limit is not positive.
     */
    private Element buildDataIndicadorLimCredito(BigDecimal codUsuLogado, BigDecimal codParc, boolean limMensal, JdbcWrapper jdbcWrapper, DecimalFormat dfValor) throws Exception {
        Element dados = new Element("dados");
        Element linha = new Element("linha");
        Element coluna = new Element("COLUNA1");
        String strValue = "";
        if (codParc != null) {
            DynamicVO parceiroVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{codParc});

            // The parameter replaces the value object with the head office relation, which may be
            // null.
            if ((Boolean) MGECoreParameter.getParameter("com.limite.credito.por.matriz")) {
                parceiroVO = parceiroVO.asDymamicVO("ParceiroMatriz");
            }

            BigDecimal limiteCred = null;
            // A null head office leaves the limit null and the value empty.
            if (parceiroVO != null) {
                limiteCred = limMensal ? parceiroVO.asBigDecimalOrZero("LIMCREDMENSAL") : parceiroVO.asBigDecimalOrZero("LIMCRED");
            }
            // A zero or negative limit shows nothing.
            if (limiteCred != null && limiteCred.doubleValue() > 0) {
                Timestamp dtInicial = null;
                Timestamp dtFinal = null;
                // The monthly window is today's month, from its first to its last day.
                if (limMensal) {
                    Timestamp dtAgora = new Timestamp(TimeUtils.getToday());
                    Calendar calDtInicial = new GregorianCalendar();
                    calDtInicial.setTime(dtAgora);
                    calDtInicial.set(Calendar.DATE, calDtInicial.getActualMinimum(Calendar.DATE));
                    dtInicial = new Timestamp(calDtInicial.getTimeInMillis());

                    Calendar calDtFinal = new GregorianCalendar();
                    calDtFinal.setTime(dtAgora);
                    calDtFinal.set(Calendar.DATE, calDtFinal.getActualMaximum(Calendar.DATE));
                    dtFinal = new Timestamp(calDtFinal.getTimeInMillis());
                }
                // The total variant passes no dates, so every open receivable counts.
                ResultSet rs = this.executeQueryDebitosFinanceiros(codUsuLogado, codParc, dtInicial, dtFinal, jdbcWrapper);
                BigDecimal debito = BigDecimal.ZERO;
                while (rs.next()) {
                    debito = debito.add(rs.getBigDecimal("VLRDESDOB"));
                }
                // E.g. limit 5,000 with debts of 1,234.50 gives available 3,765.50 and limit
                // 5,000.00, each with grouping and two decimals in the JVM default locale.
                strValue = "R$ " + dfValor.format(limiteCred.subtract(debito)) + " de R$ " + dfValor.format(limiteCred);
            }
        }
        coluna.addContent(strValue);
        linha.addContent(coluna);
        dados.addContent(linha);
        return dados;
    }

    /**
     * Monthly credit: the shared builder with limMensal true.
     */
    private Element buildDataIndicadorLimCreditoMensal(BigDecimal codUsuLogado, BigDecimal codParc, JdbcWrapper jdbcWrapper, DecimalFormat dfValor) throws Exception {
        return buildDataIndicadorLimCredito(codUsuLogado, codParc, true, jdbcWrapper, dfValor);
    }

    /**
     * Total credit: the shared builder with limMensal false.
     */
    private Element buildDataIndicadorLimCreditoTotal(BigDecimal codUsuLogado, BigDecimal codParc, JdbcWrapper jdbcWrapper, DecimalFormat dfValor) throws Exception {
        return buildDataIndicadorLimCredito(codUsuLogado, codParc, false, jdbcWrapper, dfValor);
    }

    /**
     * Counts TGFFIN rows with RECDESP 0 and a renegotiation number for the partner whose DTNEG
     * falls in the last N months, plus their largest value, latest DTALTER and the count over all
     * dates. Returns null without CODPARC or DETALHES.
     */
    private Element buildDataIndicadorPercRenegociacoes(BigDecimal codUsuLogado, BigDecimal codParc, BigDecimal codParcMatriz, Element detalhes, JdbcWrapper jdbcWrapper, DecimalFormat dfValor) throws Exception {
        if (codParc != null && detalhes != null) {
            Element dados = new Element("dados");
            Element linha = new Element("linha");
            Element coluna = new Element("COLUNA1");

            // The month count comes from the ULTIMOSMESES child text when the attribute of the
            // same name is true; otherwise one month.
            Element considerar = XMLUtils.getChild(detalhes, "CONSIDERAR");
            boolean considerarUltimosMeses = Boolean.valueOf(considerar.getAttributeValue("ULTIMOSMESES"));
            int qtdMeses = 1;
            if (considerarUltimosMeses) {
                qtdMeses = Integer.parseInt(considerar.getChildText("ULTIMOSMESES"));
            }

            // Window: from day 1 of the month N months back to the end of the current month.
            Calendar calDtFinal = new GregorianCalendar();
            calDtFinal.setTimeInMillis(TimeUtils.getToday());
            calDtFinal.set(Calendar.DATE, calDtFinal.getActualMaximum(Calendar.DATE));

            Calendar calDtInicial = new GregorianCalendar();
            calDtInicial.setTimeInMillis(TimeUtils.getToday());
            calDtInicial.add(Calendar.MONTH, qtdMeses * -1);
            calDtInicial.set(Calendar.DATE, calDtFinal.getActualMinimum(Calendar.DATE));

            Timestamp dtIni = new Timestamp(calDtInicial.getTimeInMillis());
            Timestamp dtFin = new Timestamp(calDtFinal.getTimeInMillis());

            // No row cap: the query returns one aggregate row.
            jdbcWrapper.setMaxRows(0);
            NativeSql sql = new NativeSql(jdbcWrapper);
            sql.appendSql(" SELECT ");
            sql.appendSql(" \tQTDEPERIODO, ");
            sql.appendSql(" \tMAIORVALOR, ");
            sql.appendSql(" \tDTULTIMA, ");
            // The scalar subquery counts renegotiations of the partner over all dates, not just
            // the window.
            sql.appendSql(" \t(\tSELECT ");
            sql.appendSql("     \t\tCOUNT(F.NURENEG) AS QTDETOTAL ");
            sql.appendSql(" \t \tFROM TGFFIN F ");
            sql.appendSql(" \t \tWHERE F.RECDESP = 0 ");
            sql.appendSql(" \t \tAND F.NURENEG <> 0 ");
            sql.appendSql(" \t \tAND F.CODPARC = :CODPARC ");
            sql.appendSql("\t\t) AS QTDETOTAL ");
            // The inner aggregate always yields one row, so rs.next() finds data even with no
            // renegotiations.
            sql.appendSql(" FROM (\tSELECT ");
            sql.appendSql("     \t\tCOUNT(FIN.NURENEG) AS QTDEPERIODO, ");
            sql.appendSql("     \t\tMAX(FIN.VLRDESDOB) AS MAIORVALOR, ");
            sql.appendSql("     \t\tMAX(FIN.DTALTER) AS DTULTIMA ");
            sql.appendSql("     \t FROM TGFFIN FIN ");
            sql.appendSql("     \t WHERE FIN.RECDESP = 0 ");
            sql.appendSql("     \t AND FIN.NURENEG <> 0 ");
            sql.appendSql("     \t AND FIN.CODPARC = :CODPARC ");
            sql.appendSql("     \t AND FIN.DTNEG >= :DTINI ");
            sql.appendSql("     \t AND FIN.DTNEG <= :DTFIN ");
            sql.appendSql("\t\t) X ");

            sql.setNamedParameter("CODPARC", codParc);
            sql.setNamedParameter("DTINI", dtIni);
            sql.setNamedParameter("DTFIN", dtFin);

            ResultSet rs = sql.executeQuery();

            // CODPARC, the month count and QTDRENEG are added to dados itself, next to the linha
            // element.
            if (rs.next()) {
                SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
                XMLUtils.addContentElement(dados, "CODPARC", codParc);
                XMLUtils.addContentElement(dados, "ULTIMOSMESES", Integer.valueOf(qtdMeses));
                XMLUtils.addContentElement(dados, "QTDRENEG", Integer.valueOf(rs.getInt("QTDEPERIODO")));

                // Details are added only when the period count is positive, since the MAX values
                // are null otherwise.
                if (rs.getInt("QTDEPERIODO") > 0) {
                    XMLUtils.addContentElement(dados, "MAIORRENEG", rs.getBigDecimal("MAIORVALOR"));
                    XMLUtils.addContentElement(dados, "ULTIMARENEG", dtFormat.format(rs.getDate("DTULTIMA")));
                    XMLUtils.addContentElement(dados, "TOTALRENEG", Integer.valueOf(rs.getInt("QTDETOTAL")));
                }

                // The displayed value is the count in the window, as text.
                coluna.addContent(rs.getString("QTDEPERIODO"));
                linha.addContent(coluna);
                dados.addContent(linha);
            }
            return dados;
        } else {
            return null;
        }
    }

	/**
	 * Share of settled receivables paid within tolerance, over the last N months or last N titles.
	 * E.g. 2 late out of 8 gives 100 - 25 = 75.00%. The title lists and totals of both groups are
	 * returned with the percentage.
	 */
	private Element buildDataIndicadorPercPontualidade(BigDecimal codUsuLogado, BigDecimal codParc, BigDecimal codParcMatriz, Element detalhes, JdbcWrapper jdbcWrapper, DecimalFormat dfValor) throws Exception {
		if (codParc != null) {
			Element dados = new Element("dados");
			Element linha = new Element("linha");
			Element coluna = new Element("COLUNA1");
			String strValue = "";
			
			Timestamp dtInicial  = null;
			Timestamp dtFinal 	 = null;
			// The cap is reset first, as in the other builders sharing this wrapper.
			jdbcWrapper.setMaxRows(0);
			boolean considerarUltimosMeses = false;
			BigDecimal qtdConsiderar = BigDecimalUtil.valueOf(1L);
			
			if (detalhes != null) {
				Element configConsiderar = XMLUtils.getRequiredChild(detalhes, "CONSIDERAR");
				
				considerarUltimosMeses = XMLUtils.getAttributeAsBoolean(configConsiderar, "ULTIMOSMESES");
				
				if (considerarUltimosMeses) {
					qtdConsiderar = XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(configConsiderar, "ULTIMOSMESES"));
				} else {
					qtdConsiderar = XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(configConsiderar, "ULTIMOSTITULOS"));
				}
			}
			
			if (considerarUltimosMeses) {
				Calendar calDtFinal = new GregorianCalendar();
				calDtFinal.setTimeInMillis(TimeUtils.getToday());
				calDtFinal.set(Calendar.DAY_OF_MONTH, calDtFinal.getActualMaximum(Calendar.DAY_OF_MONTH));
		
				Calendar calDtInicial = new GregorianCalendar();
				calDtInicial.setTimeInMillis(TimeUtils.getToday());
				calDtInicial.add(Calendar.MONTH, qtdConsiderar.intValue() * -1);
				calDtInicial.set(Calendar.DAY_OF_MONTH, calDtFinal.getActualMinimum(Calendar.DAY_OF_MONTH));
				
				dtInicial = new Timestamp(calDtInicial.getTimeInMillis());
				dtFinal = new Timestamp(calDtFinal.getTimeInMillis());
			} else {
				// Titles mode keeps the N latest titles, since the query orders by DTVENC
				// descending.
				jdbcWrapper.setMaxRows(qtdConsiderar.intValue());
			}
		
			// The same settled-receivables query as the average delay indicator.
			ResultSet rs = executeQueryDebitosPagosFinanceiros(codUsuLogado, codParc, codParcMatriz, dtInicial, dtFinal, jdbcWrapper);
			
			int qtdTotalTitulos = 0;
			int qtdTitulosPontuais = 0;
			int qtdTitulosAtrasados = 0;
			BigDecimal vlrTotalTitulosPontuais = BigDecimal.ZERO;
			BigDecimal vlrTotalTitulosAtrasados = BigDecimal.ZERO;
			Element financeirosPontuais = new Element("financeirosPontuais");
			Element financeirosAtrasados = new Element("financeirosAtrasados");
			while (rs.next()) {
				Timestamp dtVenc = rs.getTimestamp("DTVENC");
				Timestamp dhBaixa = rs.getTimestamp("DHBAIXA");
				BigDecimal vrlDesdob = rs.getBigDecimal("VLRDESDOB");
				int atrasoEmDias = 0;
				// Settlement on or before the due date counts as zero delay; otherwise the day
				// difference is compared with the tolerance.
				if (dhBaixa.after(dtVenc)) {
					atrasoEmDias = TimeUtils.getDifference(dtVenc, dhBaixa);
				} 
				Element financeiro = new Element("financeiro");
				financeiro.setAttribute("nuFin", rs.getBigDecimal("NUFIN").toString());
				// Delay equal to the tolerance still counts as punctual.
				if (getDiasTolerantesInadimplencia(codParc) < atrasoEmDias) {
					qtdTitulosAtrasados++;
					vlrTotalTitulosAtrasados = vlrTotalTitulosAtrasados.add(vrlDesdob);
					financeirosAtrasados.addContent(financeiro);
				} else {
					qtdTitulosPontuais++;
					vlrTotalTitulosPontuais = vlrTotalTitulosPontuais.add(vrlDesdob);
					financeirosPontuais.addContent(financeiro);
				}
				qtdTotalTitulos++;
			}
			
			XMLUtils.addContentElement(dados, "QTDTITULOSPONTUAIS", String.valueOf(qtdTitulosPontuais));
			XMLUtils.addContentElement(dados, "QTDTITULOSATRASADOS", String.valueOf(qtdTitulosAtrasados));
			XMLUtils.addContentElement(dados, "VLRTOTALTITULOSPONTUAIS", vlrTotalTitulosPontuais);
			XMLUtils.addContentElement(dados, "VLRTOTALTITULOSATRASADOS", vlrTotalTitulosAtrasados);
			linha.addContent(financeirosPontuais);
			linha.addContent(financeirosAtrasados);
			
			// With no titles the value stays empty instead of dividing by zero.
			if (qtdTotalTitulos > 0) {
				double percInadimplencia = (double) (qtdTitulosAtrasados * 100) / qtdTotalTitulos;
				double percPontualidade = 100 - percInadimplencia;
				strValue = dfValor.format(percPontualidade)+"%";
			}
			coluna.addContent(strValue);
			linha.addContent(coluna);
			dados.addContent(linha);
			
			return dados;
		}

		return null;
	}
	
	/**
	 * Runs the parsed custom query, capped at the dashboard row parameter (500 when not positive)
	 * for spreadsheet indicators and at one row otherwise, and writes one linha per row with a
	 * COLUNAn element per configured column.
	 */
	private Element buildDataIndicadorPersonalizado(Indicador indicador, Collection<Object> params, JdbcWrapper jdbcWrapper, SimpleDateFormat dtFormat) throws Exception {
		// Spreadsheet indicators list many rows; every other type shows one value.
		if (ColunaIndicador.TIPO_PLANILHA.equals(indicador.tipo)) {
			int maxRows = MGECoreParameter.getParameterAsInt("mge.limite.linhas.dashboard");
			if (maxRows > 0)
				jdbcWrapper.setMaxRows(maxRows);
			else
				jdbcWrapper.setMaxRows(500); //número padrão de linhas
		} else { //demais tipos: apenas uma linha
			jdbcWrapper.setMaxRows(1);
		}
		
		// The query text already has '?' in place of its variables.
		PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(indicador.consulta);
		int indice = 1;
		for (Object param : params) {
			pstm.setObject(indice++, param);
		}
		// Rows are copied into a RowSet and read by position below.
		RowSet rowSet = RowSet.buildFromResultSet(pstm.executeQuery());
		
		Element data = new Element("dados");
		Iterator<RowSet.Row> ite = rowSet.iterator();
		while (ite.hasNext()) {
			RowSet.Row row = ite.next();
			Element linha = new Element("linha");
			
			// Columns are visited in INDICE order, giving COLUNA1, COLUNA2 and so on.
			for (ColunaIndicador colInd : indicador.colunas.values()) {
				Element coluna = new Element("COLUNA" + colInd.indice.intValue());
				// indiceSql picks the source column when present, else indice; both are 1-based,
				// hence the -1. E.g. INDICE 2 with INDICE_SQL 5 writes COLUNA2 from the fifth
				// query column.
				indice = colInd.indiceSql != null ? colInd.indiceSql.intValue() : colInd.indice.intValue();
				Object valor = row.getObject(indice - 1);
				if (valor != null) {
					// java.util.Date values, java.sql.Timestamp and java.sql.Date included, are
					// written as dd/MM/yyyy.
					if (Date.class.isAssignableFrom(valor.getClass())) {
						valor = dtFormat.format(valor);
					}
					StringBuffer bufValor = new StringBuffer(valor.toString());
					// Tabs and line breaks are among the characters below 32 replaced by spaces.
					for (int i=0; i<bufValor.length(); i++) {
						int c = bufValor.charAt(i);
						if (c < 32) {
							bufValor.setCharAt(i, ' '); //char de controle não pode ser utilizado
						}
					}
					
					coluna.addContent(bufValor.toString());
				}
				linha.addContent(coluna);
			}
			
			data.addContent(linha);
		}
		
		return data;
	}
	
	/**
	 * Most frequent payment type (CODTIPVENDA) among the partner's confirmed notes (STATUSNOTA L),
	 * over the last N months or the last N notes. It shows "code - description" from the first
	 * TipoNegociacao row with that code, or empty when there is none.
	 */
	private Element buildDataIndicadorTipoNegociacaoMaisUsada(BigDecimal codUsuLogado, BigDecimal codParc, BigDecimal codParcMatriz, Element detalhes, JdbcWrapper jdbcWrapper) throws Exception {
		if (codParc != null) {
			Element dados = new Element("dados");
			Element linha = new Element("linha");
			Element coluna = new Element("COLUNA1");
			String strValue = "";
			
			Timestamp dtInicial  = null;
			Timestamp dtFinal 	 = null;
			jdbcWrapper.setMaxRows(0);
			boolean considerarUltimosMeses = false;
			BigDecimal qtdConsiderar = BigDecimalUtil.valueOf(1L);
			
			if (detalhes != null) {
				Element configConsiderar = XMLUtils.getRequiredChild(detalhes, "CONSIDERAR");
				
				considerarUltimosMeses = XMLUtils.getAttributeAsBoolean(configConsiderar, "ULTIMOSMESES");
				
				if (considerarUltimosMeses) {
					qtdConsiderar = XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(configConsiderar, "ULTIMOSMESES"));
				} else {
					qtdConsiderar = XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(configConsiderar, "ULTIMASNOTAS"));
				}
			}
			
			if (considerarUltimosMeses) {
				Calendar calDtFinal = new GregorianCalendar();
				calDtFinal.setTimeInMillis(TimeUtils.getToday());
				calDtFinal.set(Calendar.DAY_OF_MONTH, calDtFinal.getActualMaximum(Calendar.DAY_OF_MONTH));
		
				Calendar calDtInicial = new GregorianCalendar();
				calDtInicial.setTimeInMillis(TimeUtils.getToday());
				calDtInicial.add(Calendar.MONTH, qtdConsiderar.intValue() * -1);
				calDtInicial.set(Calendar.DAY_OF_MONTH, calDtFinal.getActualMinimum(Calendar.DAY_OF_MONTH));
				
				dtInicial = new Timestamp(calDtInicial.getTimeInMillis());
				dtFinal = new Timestamp(calDtFinal.getTimeInMillis());
			} else {
				// The cap applies to the grouped rows; with ORDER BY COUNT(1) DESC the first row
				// read is the most used type either way.
				jdbcWrapper.setMaxRows(qtdConsiderar.intValue());
			}
			
			// Values in the order of their '?': partner or head office, optional dates, then the
			// access rule's.
			Collection<Object> params = new ArrayList();
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT");
			sql.append(" 	COUNT(1),");
			sql.append(" 	CAB.CODTIPVENDA");
			sql.append(" FROM ");
			sql.append(" 	TGFCAB CAB");
			sql.append("   ,TGFPAR PAR");
			sql.append(" WHERE");
			sql.append(" 	CAB.CODPARC = PAR.CODPARC AND");
			if (codParcMatriz != null) {
				sql.append(" 	PAR.CODPARCMATRIZ = ? AND");
				params.add(codParcMatriz);
			} else {
				sql.append(" 	CAB.CODPARC = ? AND");
				params.add(codParc);
			}
			// Dates are added only in months mode, where both are set.
			if ((dtInicial != null) && (dtFinal != null)) {
				sql.append(" CAB.DTNEG >= ? AND");
				sql.append(" CAB.DTNEG <= ? AND");
				params.add(dtInicial);
				params.add(dtFinal);
			}
			// Each condition above ends with AND, so STATUSNOTA closes the list before the access
			// rule placeholder.
			sql.append(" 	CAB.STATUSNOTA = 'L'");
			sql.append("${WHERE_CENTRAL_CERTIFICACAO}");
			sql.append(" GROUP BY CAB.CODTIPVENDA");
			sql.append(" ORDER BY COUNT(1) DESC");
			
			// Only the result center rule applies to note headers.
			Collection<CentralCertificacaoInfo> entidades = new ArrayList<CentralCertificacaoInfo>();
			entidades.add(new CentralCertificacaoInfo("CENTRO DE RESULTADO", "CAB", "CODCENCUS"));			
			adicionaCriterioCentralCertificacao(codUsuLogado, entidades, params, sql);
			
			PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());
			int indice = 1;
			for (Object param : params) {
				pstm.setObject(indice++, param);
			}
			ResultSet rs =  pstm.executeQuery();
			// Only the top group is read; column 2 is CODTIPVENDA.
			if (rs.next()) {
				BigDecimal codTipVenda = rs.getBigDecimal(2);
				DynamicVO tipNegociacaoVO = null;

				// TipoNegociacao may hold several rows for a code; the first one returned is used.
				Collection<DynamicVO> tipsNegociacoes = (Collection<DynamicVO>) EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(
						new FinderWrapper("TipoNegociacao", "this.CODTIPVENDA = ?", new Object[]{codTipVenda}));
				Iterator<DynamicVO> ite = tipsNegociacoes.iterator();
				if (ite.hasNext()) {
					tipNegociacaoVO = ite.next();
				}
				
				if (tipNegociacaoVO != null) {
					strValue = codTipVenda + " - " + tipNegociacaoVO.getProperty("DESCRTIPVENDA");
				}
			}
			coluna.addContent(strValue);
			linha.addContent(coluna);
			dados.addContent(linha);
			
			return dados;
		}
		
		return null;
	}
	
	/**
	 * Most frequent title type among the partner's real receivables (PROVISAO N, RECDESP 1), over
	 * the last N months or the last N titles. It shows "code - description", or empty when the
	 * type record is not found.
	 */
	private Element buildDataIndicadorTipoTituloMaisUsado(BigDecimal codUsuLogado, BigDecimal codParc, BigDecimal codParcMatriz, Element detalhes, JdbcWrapper jdbcWrapper) throws Exception {
		if (codParc != null) {
			Element dados = new Element("dados");
			Element linha = new Element("linha");
			Element coluna = new Element("COLUNA1");
			String strValue = "";
			
			Timestamp dtInicial  = null;
			Timestamp dtFinal 	 = null;
			jdbcWrapper.setMaxRows(0);
			boolean considerarUltimosMeses = false;
			BigDecimal qtdConsiderar = BigDecimalUtil.valueOf(1L);
			
			if (detalhes != null) {
				Element configConsiderar = XMLUtils.getRequiredChild(detalhes, "CONSIDERAR");
				
				considerarUltimosMeses = XMLUtils.getAttributeAsBoolean(configConsiderar, "ULTIMOSMESES");
				
				if (considerarUltimosMeses) {
					qtdConsiderar = XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(configConsiderar, "ULTIMOSMESES"));
				} else {
					qtdConsiderar = XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(configConsiderar, "ULTIMOSTITULOS"));
				}
			}
			
			if (considerarUltimosMeses) {
				Calendar calDtFinal = new GregorianCalendar();
				calDtFinal.setTimeInMillis(TimeUtils.getToday());
				calDtFinal.set(Calendar.DAY_OF_MONTH, calDtFinal.getActualMaximum(Calendar.DAY_OF_MONTH));
		
				Calendar calDtInicial = new GregorianCalendar();
				calDtInicial.setTimeInMillis(TimeUtils.getToday());
				calDtInicial.add(Calendar.MONTH, qtdConsiderar.intValue() * -1);
				calDtInicial.set(Calendar.DAY_OF_MONTH, calDtFinal.getActualMinimum(Calendar.DAY_OF_MONTH));
				
				dtInicial = new Timestamp(calDtInicial.getTimeInMillis());
				dtFinal = new Timestamp(calDtFinal.getTimeInMillis());
			} else {
				// As in the other builders, the cap limits the grouped rows, and the first row
				// read is still the most used.
				jdbcWrapper.setMaxRows(qtdConsiderar.intValue());
			}
			
			Collection<Object> params = new ArrayList();
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT");
			sql.append(" 	COUNT(1),");
			sql.append(" 	FIN.CODTIPTIT");
			sql.append(" FROM");
			sql.append(" 	TGFFIN FIN");
			sql.append("   ,TGFPAR PAR");
			sql.append(" WHERE");
			sql.append(" 	FIN.CODPARC = PAR.CODPARC AND");
			if (codParcMatriz != null) {
				sql.append(" 	PAR.CODPARCMATRIZ = ? AND");
				params.add(codParcMatriz);
			} else {
				sql.append(" 	FIN.CODPARC = ? AND");
				params.add(codParc);
			}
			sql.append(" 	FIN.PROVISAO = 'N'AND");
			if ((dtInicial != null) && (dtFinal != null)) {
				sql.append(" FIN.DTNEG >= ? AND");
				sql.append(" FIN.DTNEG <= ? AND");
				params.add(dtInicial);
				params.add(dtFinal);
			}
			// RECDESP closes the AND chain before the placeholder.
			sql.append(" 	FIN.RECDESP = 1");
			sql.append("${WHERE_CENTRAL_CERTIFICACAO}");
			sql.append(" GROUP BY FIN.CODTIPTIT");
			sql.append(" ORDER BY COUNT(1) DESC");
			
			// The same seven FIN access targets as the other financial queries.
			Collection<CentralCertificacaoInfo> entidades = new ArrayList<CentralCertificacaoInfo>();
			entidades.add(new CentralCertificacaoInfo("EMPRESA", "FIN", "CODEMP"));
			entidades.add(new CentralCertificacaoInfo("CENTRO DE RESULTADO", "FIN", "CODCENCUS"));
			entidades.add(new CentralCertificacaoInfo("NATUREZA", "FIN", "CODNAT"));
			entidades.add(new CentralCertificacaoInfo("PROJETO", "FIN", "CODPROJ"));
			entidades.add(new CentralCertificacaoInfo("CONTA BANCÁRIA", "FIN", "CODCTABCOINT"));
			entidades.add(new CentralCertificacaoInfo("PARCEIRO", "FIN", "CODPARC"));
			entidades.add(new CentralCertificacaoInfo("TOP", "FIN", "CODTIPOPER"));
			adicionaCriterioCentralCertificacao(codUsuLogado, entidades, params, sql);
			
			PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());
			int indice = 1;
			for (Object param : params) {
				pstm.setObject(indice++, param);
			}
			ResultSet rs =  pstm.executeQuery();
			// Column 2 is CODTIPTIT of the most used type.
			if (rs.next()) {
				BigDecimal codTipTitulo = rs.getBigDecimal(2);
				DynamicVO tipTituloVO = null;
				
				// A missing title type leaves the value empty instead of failing.
				try {
					tipTituloVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("TipoTitulo", new Object[]{codTipTitulo});
				} catch (FinderException ignored) {}
				
				if (tipTituloVO != null) {
					strValue = codTipTitulo + " - " + tipTituloVO.getProperty("DESCRTIPTIT");
				}
			}
			coluna.addContent(strValue);
			linha.addContent(coluna);
			dados.addContent(linha);
			
			return dados;
		}
		
		return null;
	}
	
	/**
	 * Payables only: the shared balance query with RECDESP -1.
	 */
	private Element buildDataIndicadorTotalPagar(BigDecimal codUsuLogado, BigDecimal codParc, BigDecimal codParcMatriz, JdbcWrapper jdbcWrapper, DecimalFormat dfValor) throws Exception {
		return buildDataIndicadorSaldo(codUsuLogado, codParc, codParcMatriz, jdbcWrapper, dfValor, " FIN.RECDESP = -1 ");
	}
	
	/**
	 * Receivables only: the shared balance query with RECDESP 1.
	 */
	private Element buildDataIndicadorTotalReceber(BigDecimal codUsuLogado, BigDecimal codParc, BigDecimal codParcMatriz, JdbcWrapper jdbcWrapper, DecimalFormat dfValor) throws Exception {
		return buildDataIndicadorSaldo(codUsuLogado, codParc, codParcMatriz, jdbcWrapper, dfValor, " FIN.RECDESP = 1 ");
	}
	
	/**
	 * Both sides: RECDESP other than 0, so receivables add and payables subtract.
	 */
	private Element buildDataIndicadorSaldo(BigDecimal codUsuLogado, BigDecimal codParc, BigDecimal codParcMatriz, JdbcWrapper jdbcWrapper, DecimalFormat dfValor) throws Exception {
		return buildDataIndicadorSaldo(codUsuLogado, codParc, codParcMatriz, jdbcWrapper, dfValor, " FIN.RECDESP <> 0 ");
	}

    /**
     * Sums open real titles (DHBAIXA null, PROVISAO N) as VLRDESDOB * RECDESP and divides by the
     * number of distinct partners found. For one partner that is the plain balance; for a head
     * office with 900 receivable over 3 branches it shows R$ 300,00. No rows divide by 1 and show
     * zero.
     */
    private Element buildDataIndicadorSaldo(BigDecimal codUsuLogado, final BigDecimal codParc, final BigDecimal codParcMatriz, final JdbcWrapper jdbcWrapper, final DecimalFormat dfValor, final String whereRecDesp) throws Exception {
        if (codParc != null) {
            Element dados = new Element("dados");
            Element linha = new Element("linha");
            Element coluna = new Element("COLUNA1");
            String strValue = "";
            final StringBuffer sql = new StringBuffer();
            Collection<Object> params = new ArrayList<Object>();

            sql.append(" SELECT ");
            sql.append(" \tFIN.NUFIN, ");
            // Multiplying by RECDESP signs the amount: receivables positive, payables negative.
            sql.append(" \t(FIN.VLRDESDOB * FIN.RECDESP) AS DEBITO, ");
            sql.append(" \tFIN.CODPARC ");
            sql.append(" FROM ");
            sql.append(" \tTGFFIN FIN ");
            sql.append("   ,TGFPAR PAR ");
            sql.append(" WHERE ");
            sql.append(" \tFIN.CODPARC = PAR.CODPARC AND ");
            if (codParcMatriz != null) {
                sql.append(" PAR.CODPARCMATRIZ = ? AND ");
                params.add(codParcMatriz);
            } else {
                sql.append(" FIN.CODPARC = ? AND ");
                params.add(codParc);
            }
            // Only unsettled, real titles count toward the balance.
            sql.append(" \tFIN.DHBAIXA IS NULL AND ");
            sql.append(" \tFIN.PROVISAO = 'N' AND ");
            // The side condition is passed in by the three wrappers above.
            sql.append(whereRecDesp);
            sql.append("${WHERE_CENTRAL_CERTIFICACAO}");

            Collection<CentralCertificacaoInfo> entidades = new ArrayList<CentralCertificacaoInfo>();
            entidades.add(new CentralCertificacaoInfo("EMPRESA", "FIN", "CODEMP"));
            entidades.add(new CentralCertificacaoInfo("CENTRO DE RESULTADO", "FIN", "CODCENCUS"));
            entidades.add(new CentralCertificacaoInfo("NATUREZA", "FIN", "CODNAT"));
            entidades.add(new CentralCertificacaoInfo("PROJETO", "FIN", "CODPROJ"));
            entidades.add(new CentralCertificacaoInfo("CONTA BANC\u00c1RIA", "FIN", "CODCTABCOINT"));
            entidades.add(new CentralCertificacaoInfo("PARCEIRO", "FIN", "CODPARC"));
            entidades.add(new CentralCertificacaoInfo("TOP", "FIN", "CODTIPOPER"));

            adicionaCriterioCentralCertificacao(codUsuLogado, entidades, params, sql);

            // No cap: every open title must be summed.
            jdbcWrapper.setMaxRows(0);
            final PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());
            int indice = 1;
            for (Object param : params) {
                pstm.setObject(indice++, param);
            }

            final ResultSet rs = pstm.executeQuery();

            Element financeiros = new Element("financeiros");
            BigDecimal saldo = BigDecimal.ZERO;
            // Map keys give the distinct partner count used as divisor.
            Map<BigDecimal, String> parceiros = new HashMap<BigDecimal, String>();
            while (rs.next()) {
                saldo = saldo.add(BigDecimalUtil.getValueOrZero(rs.getBigDecimal(2)));
                // Column 3 is the title's partner; duplicates collapse in the map.
                parceiros.put(rs.getBigDecimal(3), null);
                Element financeiro = new Element("financeiro");
                financeiro.setAttribute("nuFin", rs.getBigDecimal(1).toString());
                financeiros.addContent(financeiro);
            }

            linha.addContent(financeiros);

            // MATH_CTX keeps divisions such as 100 over 3 from throwing; an empty result divides
            // by 1.
            strValue = "R$ " + dfValor.format(saldo.divide(BigDecimal.valueOf(parceiros.size() == 0 ? 1l : parceiros.size()), MATH_CTX));
            coluna.addContent(strValue);
            linha.addContent(coluna);
            dados.addContent(linha);
            return dados;
        }

        return null;
    }

    /**
     * Latest contact among the newest service order call, telemarketing call and note of the
     * partner or its branches. Each one found is also listed in detalhesContatos; the value is the
     * latest of the three, formatted dd/MM/yyyy.
     */
    private Element buildDataIndicadorUltimoContato(BigDecimal codUsuLogado, final BigDecimal codParc, final BigDecimal codParcMatriz, final JdbcWrapper jdbcWrapper, final SimpleDateFormat dtFormat) throws Exception {
        if (codParc != null) {
            Element dados = new Element("dados");
            Element linha = new Element("linha");
            Element coluna = new Element("COLUNA1");
            SimpleDateFormat dhFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            // No cap, but only the first row of each ordered query is read.
            jdbcWrapper.setMaxRows(0);
            String strValue = "";

            // Collects up to three dates, one per source, for the final comparison.
            List<Timestamp> ultimosContatos = new ArrayList<Timestamp>();
            // buscar último contato via OS, teleatendimento e notas
            Element detalhesContatos = new Element("detalhesContatos");
            ResultSet rs;
            //OS
            final NativeSql sqlOS = new NativeSql(jdbcWrapper);
            sqlOS.appendSql(" SELECT OSE.NUMOS, OSE.DHCHAMADA ");
            sqlOS.appendSql(" FROM TCSOSE OSE, ");
            sqlOS.appendSql("      TGFPAR PAR ");
            sqlOS.appendSql(" WHERE OSE.CODPARC = PAR.CODPARC");
            if (codParcMatriz != null) {
                sqlOS.appendSql(" AND PAR.CODPARCMATRIZ = ? ");
                sqlOS.addParameter(codParcMatriz);
            } else {
                sqlOS.appendSql(" AND OSE.CODPARC = ? ");
                sqlOS.addParameter(codParc);
            }
            sqlOS.appendSql(" ORDER BY OSE.DHCHAMADA DESC ");

            // Calls with a null date are not counted.
            rs = sqlOS.executeQuery();
            if (rs.next()) {
                Timestamp dhChamada = rs.getTimestamp(2);
                if (dhChamada != null) {
                    ultimosContatos.add(dhChamada);
                    Element contatoOSElem = new Element("contatoOS");
                    XMLUtils.addContentElement(contatoOSElem, "NUMOS", rs.getBigDecimal(1));
                    XMLUtils.addContentElement(contatoOSElem, "DHCONTATO", dhFormat.format(dhChamada));
                    detalhesContatos.addContent(contatoOSElem);
                }
            }

            //TELEATEN
            final NativeSql sqlTel = new NativeSql(jdbcWrapper);
            sqlTel.appendSql(" SELECT TEL.NUREL, TEL.DHCHAMADA ");
            sqlTel.appendSql(" FROM TGFTEL TEL, ");
            sqlTel.appendSql("      TGFPAR PAR ");
            sqlTel.appendSql(" WHERE TEL.CODPARC = PAR.CODPARC ");
            if (codParcMatriz != null) {
                sqlTel.appendSql(" AND PAR.CODPARCMATRIZ = ? ");
                sqlTel.addParameter(codParcMatriz);
            } else {
                sqlTel.appendSql(" AND TEL.CODPARC = ? ");
                sqlTel.addParameter(codParc);
            }
            sqlTel.appendSql(" ORDER BY TEL.DHCHAMADA DESC ");

            // Reuses rs for the telemarketing result, newest call first.
            rs = sqlTel.executeQuery();

            if (rs.next()) {
                Timestamp dhChamada = rs.getTimestamp(2);
                if (dhChamada != null) {
                    ultimosContatos.add(dhChamada);
                    Element contatoTelElem = new Element("contatoTel");
                    XMLUtils.addContentElement(contatoTelElem, "NUREL", rs.getBigDecimal(1));
                    XMLUtils.addContentElement(contatoTelElem, "DHCONTATO", dhFormat.format(dhChamada));
                    detalhesContatos.addContent(contatoTelElem);
                }
            }

            //NOTAS
            final NativeSql sqlNota = new NativeSql(jdbcWrapper);
            // Only the notes query gets the access rule; its values are added after the partner
            // parameter, matching the '?' order.
            Collection<Object> params = new ArrayList<Object>();
            sqlNota.appendSql(" SELECT CAB.NUNOTA, CAB.DTNEG ");
            sqlNota.appendSql(" FROM TGFCAB CAB, ");
            sqlNota.appendSql("      TGFPAR PAR ");
            sqlNota.appendSql(" WHERE CAB.CODPARC = PAR.CODPARC ");
            if (codParcMatriz != null) {
                sqlNota.appendSql(" AND PAR.CODPARCMATRIZ = ? ");
                sqlNota.addParameter(codParcMatriz);
            } else {
                sqlNota.appendSql(" AND CAB.CODPARC = ? ");
                sqlNota.addParameter(codParc);
            }

            // Placeholder for the result center rule on CAB.
            sqlNota.appendSql("${WHERE_CENTRAL_CERTIFICACAO}");

            sqlNota.appendSql(" ORDER BY CAB.DTNEG DESC ");

            Collection<CentralCertificacaoInfo> entidades = new ArrayList<CentralCertificacaoInfo>();
            entidades.add(new CentralCertificacaoInfo("CENTRO DE RESULTADO", "CAB", "CODCENCUS"));

            // The rule is inserted into the statement buffer, then its values follow the partner
            // value.
            adicionaCriterioCentralCertificacao(codUsuLogado, entidades, params, sqlNota.getSqlBuf());
            for (Object parameter : params) {
                sqlNota.addParameter(parameter);
            }

            rs = sqlNota.executeQuery();
            if (rs.next()) {
                final Timestamp dtNeg = rs.getTimestamp(2);
                if (dtNeg != null) {
                    ultimosContatos.add(dtNeg);
                    Element contatoNotaElem = new Element("contatoNota");
                    XMLUtils.addContentElement(contatoNotaElem, "NUNOTA", rs.getBigDecimal(1));
                    XMLUtils.addContentElement(contatoNotaElem, "DHCONTATO", dhFormat.format(dtNeg));
                    detalhesContatos.addContent(contatoNotaElem);
                }
            }

            // Contact details are added to dados even when the value ends up empty.
            dados.addContent(detalhesContatos);

            // Sorted ascending, so the last element is the latest contact.
            if (ultimosContatos.size() > 0) {
                Collections.sort(ultimosContatos);
                if (ultimosContatos.size() > 0) {
                    Timestamp ultimoContato = ultimosContatos.get(ultimosContatos.size() - 1);
                    strValue = dtFormat.format(ultimoContato);
                }
            }

            coluna.addContent(strValue);
            linha.addContent(coluna);
            dados.addContent(linha);

            return dados;
        }

        return null;
    }

    /**
     * One slice element: a financeiro child per title, the sum of their values rounded to 2
     * places, colour, dias, type, alpha, and superiorA when set. An empty slice has valorTotal 0.
     */
    private Element buildFatia(Fatia fatia, Collection<Financeiro> financeiros, double alpha) throws Exception {
        Element fatiaElem = new Element("fatia");
        BigDecimal valorTotal = BigDecimal.ZERO;
        for (Financeiro financeiro : financeiros) {
            Element financeiroElem = new Element("financeiro");
            financeiroElem.setAttribute("nuFin", financeiro.nuFin.toString());
            fatiaElem.addContent(financeiroElem);
            valorTotal = valorTotal.add(financeiro.vlrDesdob);
        }
        // Rounded only for display; the unrounded values are not sent.
        XMLUtils.addContentElement(fatiaElem, "valorTotal", BigDecimalUtil.getRounded(valorTotal, 2));
        XMLUtils.addContentElement(fatiaElem, "cor", fatia.cor.toString());
        XMLUtils.addContentElement(fatiaElem, "dias", fatia.dias);
        XMLUtils.addContentElement(fatiaElem, "tipo", fatia.tipo);
        XMLUtils.addContentElement(fatiaElem, "alpha", String.valueOf(alpha));
        // Only the catch-all slices carry superiorA.
        if (fatia.superiorA != null) {
            XMLUtils.addContentElement(fatiaElem, "superiorA", fatia.superiorA);
        }
        return fatiaElem;
    }

    /**
     * String com a Query filtrando as notas e pedidos de acordo com os parâmetros da view *
     */
    private String buildFiltroNotasPedidos(Map<String, Object> paramsFromView, String aliasTOP) {
        // Orders (P) and sales (V) count only with STATUSNOTA L; other movements always pass. Then
        // the TIPMOV list and the TOP group conditions on aliasTOP follow.
        StringBuffer query = new StringBuffer();
        query.append("\t( CASE ");
        query.append("\t\t\tWHEN TGFCAB.TIPMOV = 'P' OR TGFCAB.TIPMOV = 'V'");
        query.append("\t\t\tTHEN ( CASE");
        query.append("\t\t\t\t\tWHEN TGFCAB.STATUSNOTA = 'L'");
        query.append("\t\t\t\t\tTHEN 1");
        query.append("\t\t\t\t\tELSE 0");
        query.append("\t\t\t\t   END )");
        query.append("\t\t\tELSE 1");
        query.append("\t\tEND ) = 1 ");

        String tiposMovimentos = (String) paramsFromView.get("tiposMovimentos");
        // A null list, meaning no kind enabled in the turnover config, adds no TIPMOV filter at
        // all.
        if (tiposMovimentos != null) {
            query.append(" AND TGFCAB.TIPMOV IN(").append(tiposMovimentos).append(")");
        }

        // Both keys must be in the map; a missing null-group flag fails on unboxing.
        String gruposTops = (String) paramsFromView.get("gruposTops");
        boolean temGrupoTopNulo = (Boolean) paramsFromView.get("temGrupoTopNulo");

        // Groups and the no-group entry combine with OR inside parentheses, as in the product
        // queries.
        if (gruposTops.length() > 0) {
            query.append(" AND ( ").append(aliasTOP).append(".GRUPO IN(").append(gruposTops).append(")");

            if (temGrupoTopNulo) {
                query.append(" OR ").append(aliasTOP).append(".GRUPO IS NULL");
            }
            query.append(")");
        } else if (temGrupoTopNulo) {
            query.append(" AND ").append(aliasTOP).append(".GRUPO IS NULL");
        }

        return query.toString();
    }

    /**
     * List of titles with their total and colour; a null colour is written as 0.
     */
    private Element buildInfoFinanceiros(Collection<Financeiro> financeiros, String tagName, BigDecimal cor) {
        Element financeirosElem = new Element(tagName);
        BigDecimal valorTotal = BigDecimal.ZERO;
        for (Financeiro financeiro : financeiros) {
            Element financeiroElem = new Element("financeiro");
            financeiroElem.setAttribute("nuFin", financeiro.nuFin.toString());
            financeirosElem.addContent(financeiroElem);
            valorTotal = valorTotal.add(financeiro.vlrDesdob);
        }
        financeirosElem.setAttribute("valorTotal", valorTotal.toString());
        // The colour comes from the slice configuration of each side.
        financeirosElem.setAttribute("cor", cor != null ? cor.toString() : "0");
        return financeirosElem;
    }

    /**
     * Loads the expression for idConfig from getExpressionFilters and compiles it.
     */
    private EntityDAO.CompiledCriteria compilePersonalizedFilter(BigDecimal codUsu, String idConfig, String entityName, Map manualsAlias) throws Exception {
        String expressionFilter = getExpressionFilters(codUsu, idConfig);
        return compilePersonalizedFilter(expressionFilter, codUsu, entityName, manualsAlias);
    }

    /**
     * Compiles a filter expression against entityName. Expressions containing '?' are rejected,
     * and each ${CODUSULOGADO} becomes a '?' bound to the user code. E.g. two occurrences add the
     * user code twice.
     */
    private EntityDAO.CompiledCriteria compilePersonalizedFilter(String filterExpression, BigDecimal codUsu, String entityName, Map manualsAlias) throws Exception {
        EntityDAO.CompiledCriteria compiledFilter = null;
        if (filterExpression != null) {
            // '?' is rejected because the positions of user-written parameters could not be bound.
            if (filterExpression.indexOf("?") > -1) {
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00560", new IllegalStateException("Não é possível usar variáveis nos filtros."));
            }
            // Manual aliases, when given, fix the table aliases used for joined entities.
            compiledFilter = EntityFacadeFactory.getDWFFacade().getDAOInstance(entityName).buildCompiledCriteria(filterExpression, manualsAlias);
            if (compiledFilter != null) {
                Collection<Object> params = compiledFilter.getParams();
                StringBuffer where = new StringBuffer(compiledFilter.getWhere());
                // Occurrences are counted before replacing, so exactly one value is added per
                // replaced marker.
                final int count = StringUtils.countOcorrences("${CODUSULOGADO}", where);
                if (count > 0) {
                    StringUtils.replaceString("${CODUSULOGADO}", " ? ", where, true);
                    for (int i = 0; i < count; i++) {
                        params.add(codUsu);
                    }
                }
                compiledFilter.setWhere(where.toString());
                compiledFilter.setParams(params);
            }
        }

        return compiledFilter;
    }

    /**
     * Runs the bundled average term/delay query for one side, with the user's own partner as
     * CODPARCUSU, and writes prazoMedio and atrasoMedio as whole numbers. They are 0 when there is
     * no row, TOTALGERAL is zero or ATRASOMEDIO is zero. The filters mirror the slice query,
     * except that the date range always applies to DTVENC.
     */
    private void buildPrazoAndAtrasoMedio(PrazoAndAtrasoMedioParam param) throws Exception {
        DynamicVO usuarioVO = (DynamicVO) param.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", param.codUsuLogado);

        NativeSql sql = new NativeSql(param.jdbc);
        // The query text is the SQL file named here, loaded relative to this class.
        sql.loadSql(this.getClass(), "FichaParceiro_queFinRecDesp.sql");
        // A user without a partner binds 0.
        sql.setNamedParameter("CODPARCUSU", usuarioVO.asBigDecimalOrZero("CODPARC"));
        // Receivables add RECDESP 1; payables add RECDESP -1 and pass REC to removeSQLComment.
        if (param.ehReceita) {
            sql.appendSql(" AND FIN.RECDESP = 1");
        } else {
            sql.appendSql(" AND FIN.RECDESP = -1");
            sql.removeSQLComment("REC");
        }

        // The same provision filter as the slice query.
        if (param.realProvisao != null) {
            sql.appendSql(" AND FIN.PROVISAO = ? ");
            sql.addParameter(param.realProvisao);
        }

        // Settled and open conditions repeat the slice query's, cut-off included.
        if (param.ehBaixados) {
            sql.appendSql(" AND (FIN.DHBAIXA IS NOT NULL ");
            if (param.tituloComBaixaFutura) {
                sql.appendSql(" AND FIN.DHBAIXA <= ? ");
                sql.addParameter(param.dtAtual);
            }
            sql.appendSql(" ) ");
        } else {
            sql.appendSql(" AND (FIN.DHBAIXA IS NULL ");
            if (param.tituloComBaixaFutura) {
                sql.appendSql(" OR (FIN.DHBAIXA > ? AND FIN.PROVISAO = 'N') ");
                sql.addParameter(param.dtAtual);
            }
            sql.appendSql(" ) ");
        }

        // The range always filters DTVENC, even in settled mode where the slice query uses
        // DHBAIXA.
        if (param.dtVencIni != null) {
            sql.appendSql(" AND FIN.DTVENC >= ? ");
            sql.addParameter(param.dtVencIni);
        }

        if (param.dtVencFin != null) {
            sql.appendSql(" AND FIN.DTVENC <= ? ");
            sql.addParameter(param.dtVencFin);
        }

        // The head office condition refers to the TGFPAR alias of the SQL file.
        if (param.codParcMatriz != null) {
            sql.appendSql(" AND TGFPAR.CODPARCMATRIZ = ? ");
            sql.addParameter(param.codParcMatriz);
        } else {
            sql.appendSql(" AND FIN.CODPARC = ? ");
            sql.addParameter(param.codParc);
        }

        ResultSet rs = sql.executeQuery();

        Element atrasoMedio = new Element("atrasoMedio");
        Element prazoMedio = new Element("prazoMedio");

        // Only the first row is read; the query is expected to aggregate.
        if (rs.next()) {
            // TOTALGERAL zero means no amount to average, so the term is 0.
            if (rs.getDouble("TOTALGERAL") != 0) {
                prazoMedio.setText(BigDecimalUtil.formatCurrency(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("PRAZOMEDIO")), 0));
            } else {
                prazoMedio.setText("0");
            }

            // Delays are formatted with zero decimals.
            if (rs.getDouble("ATRASOMEDIO") != 0) {
                atrasoMedio.setText(BigDecimalUtil.formatCurrency(rs.getBigDecimal("ATRASOMEDIO"), 0));
            } else {
                atrasoMedio.setText("0");
            }
        } else {
            prazoMedio.setText("0");
            atrasoMedio.setText("0");
        }

        // Both values are appended to the side's element, which the caller adds to the body.
        param.prazosPag.addContent(prazoMedio);
        param.prazosPag.addContent(atrasoMedio);
    }

    /**
     * Open receivable debts of one partner for credit checks: RECDESP 1, unsettled or settled
     * after today, excluding the provision kind chosen by LimiteCreditoHelpper, with
     * ComercialUtils adding its own filter, an optional due range and the access rule, ordered by
     * DTVENC.
     */
    private ResultSet executeQueryDebitosFinanceiros(BigDecimal codUsuLogado, BigDecimal codParc, Timestamp dtVencIni, Timestamp dtVencFim, JdbcWrapper jdbcWrapper) throws Exception {

        // The cap is reset because the shared wrapper may still hold one from an earlier builder.
        jdbcWrapper.setMaxRows(0);
        Collection<Object> params = new ArrayList<>();

        StringBuffer sql = new StringBuffer();
        Timestamp dtAgora = new Timestamp(TimeUtils.getToday());

        sql.append(" SELECT");
        sql.append(" \tFIN.NUFIN," );
        sql.append(" \tFIN.DTVENC,");
        sql.append(" \tFIN.VLRDESDOB," );
        sql.append(" \tFIN.DHBAIXA");
        sql.append(" FROM ");
        sql.append(" \tTGFFIN FIN,");
        sql.append(" \tTGFPAR PAR");
        sql.append(" WHERE " );
        // A settlement dated after today still counts as debt.
        sql.append(" \t(FIN.DHBAIXA IS NULL OR FIN.DHBAIXA > ?) ");
        params.add(dtAgora);
        // The excluded PROVISAO value is '*' when the helper's validation type is 4 and S
        // otherwise.
        sql.append(	"\tAND FIN.PROVISAO <> ? ");
        LimiteCreditoHelpper limCred = new LimiteCreditoHelpper();
        String provisao = limCred.tipoValidacaoLimiteCredito == 4?"*":"S";
        params.add(provisao);
        sql.append( " \tAND FIN.RECDESP = 1 " );
        // Settled provisions never count; unsettled ones count unless excluded above.
        sql.append( " \tAND (FIN.PROVISAO = 'N' OR FIN.DHBAIXA IS NULL) ");
        sql.append( " \tAND FIN.CODPARC = PAR.CODPARC " );
        if(dtVencIni != null) {
            sql.append(" \tAND FIN.DTVENC >= ? ");
            params.add(dtVencIni);
        }
        if(dtVencFim != null) {
            sql.append(" \tAND FIN.DTVENC <= ? ");
            params.add(dtVencFim);
        }
        // ComercialUtils appends its own condition on FIN into the same buffer.
        ComercialUtils.criaFiltroLimiteCreditoDebito(sql,"FIN");
        // The partner value is added after the due dates, matching its '?' after theirs and before
        // the access rule's.
        sql.append(" \tAND FIN.CODPARC = ?");

        sql.append("${WHERE_CENTRAL_CERTIFICACAO}");

        sql.append(" ORDER BY FIN.DTVENC");
        // Added here, after the due dates and before the access rule's values.
        params.add(codParc);

        Collection<CentralCertificacaoInfo> entidades = new ArrayList<>();
        entidades.add(new CentralCertificacaoInfo("EMPRESA", "FIN", "CODEMP"));
        entidades.add(new CentralCertificacaoInfo("CENTRO DE RESULTADO", "FIN", "CODCENCUS"));
        entidades.add(new CentralCertificacaoInfo("NATUREZA", "FIN", "CODNAT"));
        entidades.add(new CentralCertificacaoInfo("PROJETO", "FIN", "CODPROJ"));
        entidades.add(new CentralCertificacaoInfo("CONTA BANC\u00c1RIA", "FIN", "CODCTABCOINT"));
        entidades.add(new CentralCertificacaoInfo("PARCEIRO", "FIN", "CODPARC"));
        entidades.add(new CentralCertificacaoInfo("TOP", "FIN", "CODTIPOPER"));


        adicionaCriterioCentralCertificacao(codUsuLogado, entidades, params, sql);

        PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());

        int indice = 1;
        for(Object param : params) {
            pstm.setObject(indice++, param);
        }

        return pstm.executeQuery();
    }

    /**
     * Notes of the partner in the range that count as negotiated: confirmed pending orders,
     * confirmed sales and confirmed returns, newest first.
     */
    private ResultSet executeQueryDebitosNotas(BigDecimal codParc, Timestamp dtInicial, Timestamp dtFinal, JdbcWrapper jdbcWrapper) throws Exception {

        Collection<Object> params = new ArrayList<>();
        StringBuffer sql = new StringBuffer();

        sql.append(" SELECT");
        sql.append(" \tCAB.DTNEG,");
        sql.append(" \tCAB.TIPMOV,");
        sql.append(" \tCAB.VLRNOTA");
        sql.append(" FROM");
        sql.append(" \tTGFCAB CAB,");
        sql.append(" \tTGFPAR PAR");
        sql.append(" WHERE" );
        sql.append(" \tCAB.CODPARC = PAR.CODPARC AND" );
        // Only the partner itself; no head office condition is used here.
        sql.append(" \tPAR.CODPARC = ? AND");
        params.add(codParc);
        sql.append(" \tCAB.DTNEG >= ? AND");
        sql.append(" \tCAB.DTNEG <= ? AND");
        params.add(dtInicial);
        params.add(dtFinal);
        // Returns are included so the caller can subtract them from the monthly totals.
        sql.append(" \t((CAB.TIPMOV = 'P' AND CAB.STATUSNOTA = 'L' AND CAB.PENDENTE = 'S') OR" );
        sql.append(" \t (CAB.TIPMOV = 'V' AND CAB.STATUSNOTA = 'L') OR" );
        sql.append(" \t (CAB.TIPMOV = 'D' AND CAB.STATUSNOTA = 'L'))");
        sql.append( " ORDER BY CAB.DTNEG DESC");

        PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());

        int indice = 1;
        for(Object param : params) {
            pstm.setObject(indice++, param);
        }

        return pstm.executeQuery();
    }

    /**
     * Settled real receivables of the partner or head office, excluding the two compensation title
     * types when their parameters are non-zero and titles of notes whose payment type has subtype
     * 7, optionally within a due range, newest due date first.
     */
    private ResultSet executeQueryDebitosPagosFinanceiros(BigDecimal codUsuLogado, BigDecimal codParc, BigDecimal codParcMatriz, Timestamp dtVencIni, Timestamp dtVencFim, JdbcWrapper jdbcWrapper) throws Exception{
        // A missing parameter becomes zero, which skips its exclusion.
        BigDecimal codTipTitCompDebito = BigDecimalUtil.getValueOrZero((BigDecimal)  MGECoreParameter.getParameter("com.tipo.titulo.comp.debito"));
        BigDecimal codTipTitCompCredito = BigDecimalUtil.getValueOrZero((BigDecimal)  MGECoreParameter.getParameter("com.tipo.titulo.comp.credito"));

        Collection<Object> params = new ArrayList<>();
        StringBuffer sql = new StringBuffer();

        sql.append(" SELECT");
        sql.append(" \tFIN.NUFIN," );
        sql.append(" \tFIN.DTVENC,");
        sql.append(" \tFIN.VLRDESDOB," );
        sql.append(" \tFIN.DHBAIXA");
        sql.append(" FROM ");
        sql.append(" \tTGFFIN FIN,");
        sql.append(" \tTGFPAR PAR");
        sql.append(" WHERE " );
        sql.append(" \tFIN.DHBAIXA IS NOT NULL AND" );
        sql.append(" \tFIN.RECDESP = 1 AND" );
        sql.append(" \tFIN.CODPARC = PAR.CODPARC AND" );
        sql.append(" \tFIN.PROVISAO = 'N' AND" );

        // Each exclusion adds one '?' and its value in the same order.
        if(codTipTitCompCredito.intValue() != 0) {
            sql.append(" FIN.CODTIPTIT <> ? AND");
            params.add(codTipTitCompCredito);

        }
        if(codTipTitCompDebito.intValue() != 0) {
            sql.append(" FIN.CODTIPTIT <> ? AND");
            params.add(codTipTitCompDebito);

        }
        if(dtVencIni != null) {
            sql.append(" FIN.DTVENC >= ? AND");
            params.add(dtVencIni);
        }
        if(dtVencFim != null) {
            sql.append(" FIN.DTVENC <= ? AND");
            params.add(dtVencFim);
        }
        // Titles with no note (NUNOTA without a TGFCAB row) are not excluded by this subquery.
        sql.append(" \tNOT EXISTS (SELECT 1" );
        sql.append(" \t\t\t\tFROM" );
        sql.append(" \t\t\t\t\tTGFCAB CAB,");
        sql.append(" \t\t\t\t\tTGFTPV TPV");
        sql.append(" \t\t\t\tWHERE " );
        sql.append(" \t\t\t\t\tCAB.NUNOTA = FIN.NUNOTA AND");
        sql.append(" \t\t\t\t\tCAB.CODTIPVENDA = TPV.CODTIPVENDA AND" );
        sql.append(" \t\t\t\t\tCAB.DHTIPVENDA = TPV.DHALTER AND ");
        sql.append(" \t\t\t\t\tTPV.SUBTIPOVENDA = 7 ) AND ");

        // The partner condition is last, right before the access rule placeholder.
        if (codParcMatriz != null) {
            sql.append(" \tPAR.CODPARCMATRIZ = ?");
            params.add(codParcMatriz);
        } else {
            sql.append(" \tFIN.CODPARC = ?");
            params.add(codParc);
        }

        sql.append("${WHERE_CENTRAL_CERTIFICACAO}");
        sql.append(" ORDER BY FIN.DTVENC DESC");

        Collection<CentralCertificacaoInfo> entidades = new ArrayList<>();
        entidades.add(new CentralCertificacaoInfo("EMPRESA", "FIN", "CODEMP"));
        entidades.add(new CentralCertificacaoInfo("CENTRO DE RESULTADO", "FIN", "CODCENCUS"));
        entidades.add(new CentralCertificacaoInfo("NATUREZA", "FIN", "CODNAT"));
        entidades.add(new CentralCertificacaoInfo("PROJETO", "FIN", "CODPROJ"));
        entidades.add(new CentralCertificacaoInfo("CONTA BANC\u00c1RIA", "FIN", "CODCTABCOINT"));
        entidades.add(new CentralCertificacaoInfo("PARCEIRO", "FIN", "CODPARC"));
        entidades.add(new CentralCertificacaoInfo("TOP", "FIN", "CODTIPOPER"));

        adicionaCriterioCentralCertificacao(codUsuLogado, entidades, params, sql);

        PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());

        int indice = 1;
        for(Object param : params) {
            pstm.setObject(indice++, param);
        }

        return pstm.executeQuery();
    }

    /**
     * Collects what consultarProdutos needs from the product config (the default when none is
     * saved): the compiled header filter, TOP groups with the null flag, the TIPMOV list for tipo,
     * stock options and the considerar window. The window defaults to the last single negotiation
     * when no considerar element exists.
     */
    private Map<String, Object> getConfigEstoque(BigDecimal codUsuLogado, String resourceID, int tipo) throws Exception {
        Map<String, Object> configEstoque = new HashMap<>();
        Element configConsultaProdutos = ConfigUtils.getConfigAsXML(codUsuLogado, "ConsultaProdutos:" + resourceID);
        boolean considerarUltimosMeses = false;
        BigDecimal qtdConsiderar = BigDecimalUtil.valueOf(1L);
        // The default is used only for this call and not saved.
        if(configConsultaProdutos == null) {
            configConsultaProdutos = getDefaultConfigConsultaProduto();
        }
        
        // Fixed aliases let the user filter reference joined entities by the table aliases used in
        // the product SQL.
        Map manualAliasesCab = new HashMap();
        manualAliasesCab.put("TipoOperacao", "TP");
        manualAliasesCab.put("Produto", "PRO");
        manualAliasesCab.put("GrupoProduto", "GRU");
        manualAliasesCab.put("ItemNota", "ITE");
        // The header filter comes from the user's saved filters for the same config key.
        configEstoque.put("compiledFilterCab", this.compilePersonalizedFilter(codUsuLogado, "ConsultaProdutos:" + resourceID, "CabecalhoNota", manualAliasesCab));
        // Stored as strings, with empty meaning no group restriction.
        configEstoque.put("gruposTops", this.getGruposTopsByConfig(configConsultaProdutos).toString());
        configEstoque.put("temGrupoTopNulo", this.hasGrupoTopAsNull(configConsultaProdutos));
        // tipo picks the TIPMOV letters for each enabled kind.
        configEstoque.put("tiposMovimentos", this.getTiposMovimentosByConfig(configConsultaProdutos, tipo).toString());


        // Stock options apply only when an estoque element exists.
        Element estoque = configConsultaProdutos.getChild("estoque");
        if(estoque != null) {

            // Stored as the string form of the boolean, for ComercialUtils.
            configEstoque.put("subtrairReservas", String.valueOf(XMLUtils.getAttributeAsBoolean(estoque, "subtrairReservas")));

            // filtro is required inside estoque, though its text may be empty.
            String expressaoFiltro = XMLUtils.getContentAsString(XMLUtils.getRequiredChild(estoque, "filtro"));                
            if (expressaoFiltro != null) {
                // ${nl} markers in the saved stock filter become spaces before compiling.
                expressaoFiltro = expressaoFiltro.replaceAll("\\$\\{nl\\}", " ");
                configEstoque.put("compiledFilterEst", this.compilePersonalizedFilter(expressaoFiltro, codUsuLogado, "Estoque", null));
            }



            // empresas and locais children are required; empty lists mean no company or location
            // was chosen.
            Collection<Element> empresasElem = estoque.getChild("empresas").getChildren();
            Collection<Element> locaisElem = estoque.getChild("locais").getChildren();

            Collection<BigDecimal> empresas = new ArrayList<>();
            for(Element empresa : empresasElem) {
                empresas.add(XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(empresa, "CODEMP")));
            }

            Collection<BigDecimal> locais = new ArrayList<>();
            for(Element local : locaisElem) {
                locais.add(XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(local, "CODLOCAL")));
            }

            configEstoque.put("empresas", empresas);
            configEstoque.put("locais", locais);
        }

        // ultimosMeses S selects months; otherwise ultimasNegs gives the number of sales.
        Element configConsiderar = configConsultaProdutos.getChild("considerar");
        if(configConsiderar != null) {
            // Only the exact value S turns on months mode.
            considerarUltimosMeses = "S".equals(XMLUtils.getAttributeAsString(configConsiderar, "ultimosMeses"));

            if(considerarUltimosMeses) {
                qtdConsiderar = XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(configConsiderar, "ultimosMeses"));
            } else {
                qtdConsiderar = XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(configConsiderar, "ultimasNegs"));
            }
        }




        // Stored as the string "true" or "false", which consultarProdutos compares as text.
        configEstoque.put("considerarUltimosMeses", String.valueOf(considerarUltimosMeses));
        configEstoque.put("qtdConsiderar", qtdConsiderar);
        return configEstoque;
    }

    //FUNCOES AUXILIARES

    private Element getDefaultConfigConsultaProduto() throws Exception {
        // Default: notes, orders and returns enabled, the last 3 months, no stock filter, and
        // every current TOP group selected.
        Element config = new Element("configuracao");
        XMLUtils.addContentElement(config, "notas", "S");
        XMLUtils.addContentElement(config, "pedidos", "S");
        XMLUtils.addContentElement(config, "devolucoes", "S");


        // The attribute selects months mode; both counts are kept so switching modes keeps a
        // value.
        Element considerar = new Element("considerar");
        considerar.setAttribute("ultimosMeses", "S");
        XMLUtils.addContentElement(considerar, "ultimasNegs", "1");
        XMLUtils.addContentElement(considerar, "ultimosMeses", "3");
        config.addContent(considerar);

        // Empty filter, locations and companies, so no stock restriction applies.
        Element estoque = new Element("estoque");
        estoque.setAttribute("subtrairReservas", "false");
        XMLUtils.addContentElement(estoque, "filtro", "");
        XMLUtils.addContentElement(estoque, "locais", "");
        XMLUtils.addContentElement(estoque, "empresas", "");

        config.addContent(estoque);

        // The default lists every current group, so nothing is filtered by group until the user
        // changes it.
        Element gruposTops = getGruposTops();
        if (gruposTops != null) {
            config.addContent(gruposTops);
        }

        return config;
    }

    private Element getDefaultConfigDadosParceiro() {
        // Five default visible fields; the first carries font and colour attributes that are
        // copied into the response as they are.
        Element config = new Element("configuracao");
        Element camposVisiveis = new Element("camposVisiveis");
        // NOMEPARC is shown first, with its own font settings.
        Element campo1 = new Element("campo");

        campo1.setAttribute("NOME", "NOMEPARC");
        campo1.setAttribute("DESCRICAO", "Nome");
        campo1.setAttribute("FONTFAMILY", "Arial");
        campo1.setAttribute("FONTSIZE", "15");
        campo1.setAttribute("COR", "13056");
        campo1.setAttribute("FONTWEIGHT", "bold");
        campo1.setAttribute("TEXTDECORATION", "underline");
        camposVisiveis.addContent(campo1);

        Element campo2 = new Element("campo");
        campo2.setAttribute("NOME", "CODEND");
        campo2.setAttribute("DESCRICAO", "Endere\u00E7o principal");
        camposVisiveis.addContent(campo2);

        Element campo3 = new Element("campo");
        campo3.setAttribute("NOME", "CODCID");
        campo3.setAttribute("DESCRICAO", "Cidade");
        camposVisiveis.addContent(campo3);

        Element campo4 = new Element("campo");
        campo4.setAttribute("NOME", "TELEFONE");
        campo4.setAttribute("DESCRICAO", "Telefone");
        camposVisiveis.addContent(campo4);

        Element campo5 = new Element("campo");
        campo5.setAttribute("NOME", "HOMEPAGE");
        campo5.setAttribute("DESCRICAO", "HomePage");
        camposVisiveis.addContent(campo5);

        config.addContent(camposVisiveis);
        return config;

    }

    private Element getDefaultConfigGiroNegociacoes() throws Exception{
        // Defaults: monthly, 8 rolling periods, notes, orders and returns, chart first, purchase
        // potential shown, profitability bands 0, 10-20 and 1, and every TOP group selected.
        Element config = new Element("configuracao");

        XMLUtils.addContentElement(config, "tipoPeriodo", "M");
        XMLUtils.addContentElement(config, "notas", "S");
        XMLUtils.addContentElement(config, "pedidos", "S");
        XMLUtils.addContentElement(config, "devolucoes", "S");
        XMLUtils.addContentElement(config, "qtdPeriodo", "8");
        XMLUtils.addContentElement(config, "periodoFechado", "N");
        XMLUtils.addContentElement(config, "modoInicial", "CHART");        

        // Purchase potential is shown with the colour given here.
        Element potencialCompra = new Element("potencialCompra");
        potencialCompra.setAttribute("exibe", "S");
        potencialCompra.setAttribute("cor", "16763904");

        config.addContent(potencialCompra);

        // The three profitability bands read by parseConfiguracoesGiroNegociacoes.
        Element rentabilidade = new Element("rentabilidade");
        Element menorIgual = new Element("menorIgual");
        menorIgual.setAttribute("valor", "0");
        menorIgual.setAttribute("cor", "16711680");
        rentabilidade.addContent(menorIgual);

        Element foraDosValores = new Element("foraDosValores");
        foraDosValores.setAttribute("valor1", "10");
        foraDosValores.setAttribute("valor2", "20");
        foraDosValores.setAttribute("cor", "0");
        rentabilidade.addContent(foraDosValores);

        Element maiorIgual = new Element("maiorIgual");
        maiorIgual.setAttribute("valor", "1");
        maiorIgual.setAttribute("cor", "39168");
        rentabilidade.addContent(maiorIgual);

        config.addContent(rentabilidade);

        // getGruposTops returns the element once its query runs, so the default always carries
        // groups.
        Element gruposTops = getGruposTops();
        if(gruposTops != null) {
            config.addContent(gruposTops);
        }

        return config;

    }
	
	@SuppressWarnings("unchecked")
	private Element getDefaultConfigIndicadores() throws Exception {
		// The eleven system indicators, all visible and of type SI. Those marked
		// POSSUICONFIGDETALHADA S are exactly the ones whose builders read DETALHES.
		Element config = new Element("configuracao");

		// Each indicador needs EXIBIR, DESCRICAO, TIPO and IDENTIFICADOR, which buildIndicador and
		// the merge read.
		Element indicadorPercRenegociacoes = new Element("indicador");
		XMLUtils.addContentElement(indicadorPercRenegociacoes, "EXIBIR", "S");
		XMLUtils.addContentElement(indicadorPercRenegociacoes, "DESCRICAO", "Quantidade de Renegociações");
		XMLUtils.addContentElement(indicadorPercRenegociacoes, "TIPO", "SI");
		XMLUtils.addContentElement(indicadorPercRenegociacoes, "IDENTIFICADOR", "Identificador_PercentualRenegociacoes");
		// POSSUICONFIGDETALHADA is echoed to the client with the indicator.
		XMLUtils.addContentElement(indicadorPercRenegociacoes, "POSSUICONFIGDETALHADA", "S");
		config.addContent(indicadorPercRenegociacoes);

		Element indicadorLimCredTotal = new Element("indicador");
		XMLUtils.addContentElement(indicadorLimCredTotal, "EXIBIR", "S");
		XMLUtils.addContentElement(indicadorLimCredTotal, "DESCRICAO", "Limite de crédito total");
		XMLUtils.addContentElement(indicadorLimCredTotal, "TIPO", "SI");
		XMLUtils.addContentElement(indicadorLimCredTotal, "IDENTIFICADOR", "Identificador_LimiteCreditoTotal");
		config.addContent(indicadorLimCredTotal);

		Element indicadorLimCredMensal = new Element("indicador");
		XMLUtils.addContentElement(indicadorLimCredMensal, "EXIBIR", "S");
		XMLUtils.addContentElement(indicadorLimCredMensal, "DESCRICAO", "Limite de crédito mensal");
		XMLUtils.addContentElement(indicadorLimCredMensal, "TIPO", "SI");
		XMLUtils.addContentElement(indicadorLimCredMensal, "IDENTIFICADOR", "Identificador_LimiteCreditoMensal");
		config.addContent(indicadorLimCredMensal);

		Element indicadorPercPontualidade = new Element("indicador");
		XMLUtils.addContentElement(indicadorPercPontualidade, "EXIBIR", "S");
		XMLUtils.addContentElement(indicadorPercPontualidade, "DESCRICAO", "Pontualidade");
		XMLUtils.addContentElement(indicadorPercPontualidade, "TIPO", "SI");
		XMLUtils.addContentElement(indicadorPercPontualidade, "IDENTIFICADOR", "Identificador_PercentualPontualidade");
		XMLUtils.addContentElement(indicadorPercPontualidade, "MOSTRARDHBAIXA", "S");
		XMLUtils.addContentElement(indicadorPercPontualidade, "POSSUICONFIGDETALHADA", "S");
		config.addContent(indicadorPercPontualidade);

		Element indicadorAtrasoMedio = new Element("indicador");
		XMLUtils.addContentElement(indicadorAtrasoMedio, "EXIBIR", "S");
		XMLUtils.addContentElement(indicadorAtrasoMedio, "DESCRICAO", "Atraso médio");
		XMLUtils.addContentElement(indicadorAtrasoMedio, "TIPO", "SI");
		XMLUtils.addContentElement(indicadorAtrasoMedio, "IDENTIFICADOR", "Identificador_AtrasoMedio");
		XMLUtils.addContentElement(indicadorAtrasoMedio, "MOSTRARDHBAIXA", "S");
		XMLUtils.addContentElement(indicadorAtrasoMedio, "POSSUICONFIGDETALHADA", "S");
		config.addContent(indicadorAtrasoMedio);

		Element indicadorSaldo = new Element("indicador");
		XMLUtils.addContentElement(indicadorSaldo, "EXIBIR", "S");
		XMLUtils.addContentElement(indicadorSaldo, "DESCRICAO", "Saldo (Receitas - Despesas)");
		XMLUtils.addContentElement(indicadorSaldo, "TIPO", "SI");
		XMLUtils.addContentElement(indicadorSaldo, "IDENTIFICADOR", "Identificador_Saldo");
		config.addContent(indicadorSaldo);

		Element indicadorTotalReceber = new Element("indicador");
		XMLUtils.addContentElement(indicadorTotalReceber, "EXIBIR", "S");
		XMLUtils.addContentElement(indicadorTotalReceber, "DESCRICAO", "Total a receber");
		XMLUtils.addContentElement(indicadorTotalReceber, "TIPO", "SI");
		XMLUtils.addContentElement(indicadorTotalReceber, "IDENTIFICADOR", "Identificador_TotalAReceber");
		config.addContent(indicadorTotalReceber);

		Element indicadorTotalPagar = new Element("indicador");
		XMLUtils.addContentElement(indicadorTotalPagar, "EXIBIR", "S");
		XMLUtils.addContentElement(indicadorTotalPagar, "DESCRICAO", "Total a pagar");
		XMLUtils.addContentElement(indicadorTotalPagar, "TIPO", "SI");
		XMLUtils.addContentElement(indicadorTotalPagar, "IDENTIFICADOR", "Identificador_TotalAPagar");
		config.addContent(indicadorTotalPagar);

		Element indicadorTipoTituloMaisUsado = new Element("indicador");
		XMLUtils.addContentElement(indicadorTipoTituloMaisUsado, "EXIBIR", "S");
		XMLUtils.addContentElement(indicadorTipoTituloMaisUsado, "DESCRICAO", "Tipo de título mais usado");
		XMLUtils.addContentElement(indicadorTipoTituloMaisUsado, "TIPO", "SI");
		XMLUtils.addContentElement(indicadorTipoTituloMaisUsado, "IDENTIFICADOR", "Identificador_TipoTituloMaisUsado");
		XMLUtils.addContentElement(indicadorTipoTituloMaisUsado, "POSSUICONFIGDETALHADA", "S");
		config.addContent(indicadorTipoTituloMaisUsado);

		Element indicadorTipoNegociacaoMaisUsada = new Element("indicador");
		XMLUtils.addContentElement(indicadorTipoNegociacaoMaisUsada, "EXIBIR", "S");
		XMLUtils.addContentElement(indicadorTipoNegociacaoMaisUsada, "DESCRICAO", "Tipo de negociação mais usada");
		XMLUtils.addContentElement(indicadorTipoNegociacaoMaisUsada, "TIPO", "SI");
		XMLUtils.addContentElement(indicadorTipoNegociacaoMaisUsada, "IDENTIFICADOR", "Identificador_TipoNegociacaoMaisUsada");
		XMLUtils.addContentElement(indicadorTipoNegociacaoMaisUsada, "POSSUICONFIGDETALHADA", "S");
		config.addContent(indicadorTipoNegociacaoMaisUsada);

		Element indicadorUltimoContato = new Element("indicador");
		XMLUtils.addContentElement(indicadorUltimoContato, "EXIBIR", "S");
		XMLUtils.addContentElement(indicadorUltimoContato, "DESCRICAO", "Último contato");
		XMLUtils.addContentElement(indicadorUltimoContato, "TIPO", "SI");
		XMLUtils.addContentElement(indicadorUltimoContato, "IDENTIFICADOR", "Identificador_UltimoContato");
		config.addContent(indicadorUltimoContato);

		return config;
	}
	
	@SuppressWarnings("unchecked")
	private Element getDefaultConfigPaineis(Map<String,String> paineisProibidos) throws Exception {
		// Default layout with LINHA/COLUNA grid positions. The consultation panel is hidden
		// (EXIBIR N); indicators, products and partner data are always present, and the
		// conditional panels are left out when forbidden.
		Element config = new Element("configuracao");
		
		// Keys of paineisProibidos decide which optional panels are built.
		if(!paineisProibidos.containsKey("PendenciasFinanceiras")) {
			//Pendencias Financeiras
			Element painelPendenciasFinanceiras = new Element("painel");
			XMLUtils.addContentElement(painelPendenciasFinanceiras, "EXIBIR", "S");
			XMLUtils.addContentElement(painelPendenciasFinanceiras, "IDENTIFICADOR", "PendenciasFinanceiras");
			XMLUtils.addContentElement(painelPendenciasFinanceiras, "TITULO", "Financeiros");
			XMLUtils.addContentElement(painelPendenciasFinanceiras, "TIPO", "S");
			XMLUtils.addContentElement(painelPendenciasFinanceiras, "LINHA", "1");
			XMLUtils.addContentElement(painelPendenciasFinanceiras, "COLUNA", "1");
			config.addContent(painelPendenciasFinanceiras);
		}
		if(!paineisProibidos.containsKey("GiroNegociacoes")) {
			//Giro de Negociacoes
			Element painelGiroNegociacao = new Element("painel");
			XMLUtils.addContentElement(painelGiroNegociacao, "EXIBIR", "S");
			XMLUtils.addContentElement(painelGiroNegociacao, "IDENTIFICADOR", "GiroNegociacoes");
			XMLUtils.addContentElement(painelGiroNegociacao, "TITULO", "Giro Negociações");
			XMLUtils.addContentElement(painelGiroNegociacao, "TIPO", "S");
			XMLUtils.addContentElement(painelGiroNegociacao, "LINHA", "1");
			XMLUtils.addContentElement(painelGiroNegociacao, "COLUNA", "2");
			config.addContent(painelGiroNegociacao);
		}
		if(!paineisProibidos.containsKey("ConsultaEquifax")) {
			//Consulta no Equifax
			Element painelConsultaEquifax = new Element("painel");
			// The consultation panel is present but hidden by default.
			XMLUtils.addContentElement(painelConsultaEquifax, "EXIBIR", "N");
			XMLUtils.addContentElement(painelConsultaEquifax, "IDENTIFICADOR", "ConsultaEquifax");
			XMLUtils.addContentElement(painelConsultaEquifax, "TITULO", "Consulta Equifax");
			XMLUtils.addContentElement(painelConsultaEquifax, "TIPO", "S");
			XMLUtils.addContentElement(painelConsultaEquifax, "LINHA", "3");
			XMLUtils.addContentElement(painelConsultaEquifax, "COLUNA", "1");
			config.addContent(painelConsultaEquifax);
		}
		
		//Indicadores
		Element painelIndicadores = new Element("painel");
		// The indicators, products and partner data panels take no access check.
		XMLUtils.addContentElement(painelIndicadores, "EXIBIR", "S");
		XMLUtils.addContentElement(painelIndicadores, "IDENTIFICADOR", "IndicadoresSistema");
		XMLUtils.addContentElement(painelIndicadores, "TITULO", "Indicadores");
		XMLUtils.addContentElement(painelIndicadores, "TIPO", "S");
		XMLUtils.addContentElement(painelIndicadores, "LINHA", "2");
		XMLUtils.addContentElement(painelIndicadores, "COLUNA", "1");
		config.addContent(painelIndicadores);
		
		//Produtos
		Element painelProdutos = new Element("painel");
		XMLUtils.addContentElement(painelProdutos, "EXIBIR", "S");
		XMLUtils.addContentElement(painelProdutos, "IDENTIFICADOR", "ConsultaProdutos");
		XMLUtils.addContentElement(painelProdutos, "TITULO", "Produtos");
		XMLUtils.addContentElement(painelProdutos, "TIPO", "S");
		XMLUtils.addContentElement(painelProdutos, "LINHA", "2");
		XMLUtils.addContentElement(painelProdutos, "COLUNA", "2");
		config.addContent(painelProdutos);
		
		//DadosParceiro
		Element painelDadosParceiro = new Element("painel");
		XMLUtils.addContentElement(painelDadosParceiro, "EXIBIR", "S");
		XMLUtils.addContentElement(painelDadosParceiro, "IDENTIFICADOR", "DadosParceiro");
		XMLUtils.addContentElement(painelDadosParceiro, "TITULO", "Dados do Parceiro");
		XMLUtils.addContentElement(painelDadosParceiro, "TIPO", "S");
		XMLUtils.addContentElement(painelDadosParceiro, "LINHA", "2");
		XMLUtils.addContentElement(painelDadosParceiro, "COLUNA", "3");
		config.addContent(painelDadosParceiro);
		
		// The service-order panel also carries NUGADGET.
		if(!paineisProibidos.containsKey("InformacoesSobreChamadosParceiro")) {
			//Informacoes sobre chamados
			Element painelChamdosParceiro = new Element("painel");
			XMLUtils.addContentElement(painelChamdosParceiro, "EXIBIR", "S");
			XMLUtils.addContentElement(painelChamdosParceiro, "IDENTIFICADOR", "InformacoesSobreChamadosParceiro");
			XMLUtils.addContentElement(painelChamdosParceiro, "TITULO", "Ordem de Serviço");
			XMLUtils.addContentElement(painelChamdosParceiro, "TIPO", "S");
			XMLUtils.addContentElement(painelChamdosParceiro, "LINHA", "1");
			XMLUtils.addContentElement(painelChamdosParceiro, "COLUNA", "3");
			// NUGADGET is copied as given.
			XMLUtils.addContentElement(painelChamdosParceiro, "NUGADGET", "-40");
			config.addContent(painelChamdosParceiro);
		}

		return config;
	}

	@SuppressWarnings("unchecked")
	private Element getDefaultConfigPendenciasFinanceiras() {
		// Default slices at 15, 30 and 60 days on both sides; getFatiasVencidos negates the
		// overdue values.
		Element config = new Element("configuracao");

		// Vencendo hoje
		Element fatiaHoje = new Element("fatiaHoje");
		// The today colour is the only attribute of fatiaHoje.
		fatiaHoje.setAttribute("corFatia", "26112");
		config.addContent(fatiaHoje);

		// Parceiros inadimplentes (Vencidos)
		Element fatiaVencidos = new Element("fatiaVencidos");
		fatiaVencidos.setAttribute("corFatia", "16711680");

		// Each dias child holds one limit in valor; children without valor are skipped when read.
		Element diaV1 = new Element("dias");
		diaV1.setAttribute("valor", "15");
		fatiaVencidos.addContent(diaV1);

		Element diaV2 = new Element("dias");
		diaV2.setAttribute("valor", "30");
		fatiaVencidos.addContent(diaV2);

		Element diaV3 = new Element("dias");
		diaV3.setAttribute("valor", "60");
		fatiaVencidos.addContent(diaV3);

		config.addContent(fatiaVencidos);

		// Títulos não vencidos (A vencer)
		Element fatiaAVencer = new Element("fatiaAVencer");
		// The upcoming side has its own colour and the same three limits.
		fatiaAVencer.setAttribute("corFatia", "255");

		Element diaAV1 = new Element("dias");
		diaAV1.setAttribute("valor", "15");
		fatiaAVencer.addContent(diaAV1);

		Element diaAV2 = new Element("dias");
		diaAV2.setAttribute("valor", "30");
		fatiaAVencer.addContent(diaAV2);

		Element diaAV3 = new Element("dias");
		diaAV3.setAttribute("valor", "60");
		fatiaAVencer.addContent(diaAV3);

		config.addContent(fatiaAVencer);

		return config;
	}

	/**
	 * Tolerance days: the partner's TOLERINADIMP when the tolerance parameter is on (0 when null),
	 * otherwise the global grace-days parameter (0 when null).
	 */
	private int getDiasTolerantesInadimplencia(BigDecimal codParc) throws Exception {
		// A missing parameter counts as off.
		Boolean usaTolerInadimp = (Boolean) ParameterUtils.getParameter("com.usa.tolerancia.inadimplencia");
		int diasInadimp = 0;

		// Only this branch loads the partner.
		if (usaTolerInadimp != null && usaTolerInadimp) {
			DynamicVO parceiroVO = null;
			try {
				parceiroVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
						.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { codParc });
			} catch (FinderException e) {
				// A missing partner raises a registered IllegalArgumentException naming the code.
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00561",
						new IllegalArgumentException("Parceiro de código '" + codParc + "' não existe!"));
			}

			// A null tolerance means no tolerance.
			BigDecimal tolerInadimp = (BigDecimal) parceiroVO.getProperty("TOLERINADIMP");

			diasInadimp = tolerInadimp != null ? tolerInadimp.intValue() : 0;
		} else {
			// The global grace-days parameter applies to every partner.
			BigDecimal diasCar = (BigDecimal) ParameterUtils.getParameter("com.dias.carencia.atraso");

			diasInadimp = diasCar != null ? diasCar.intValue() : 0;
		}

		return diasInadimp;
	}

	/**
	 * Returns the filter expression for idConfig: the user's active filter from
	 * ConfiguracaoRecurso (type F), preceded by the default filter of idConfig_default when both
	 * exist, e.g. "A AND B" with A the default. An active id of -1 means no user filter; a missing
	 * record is ignored.
	 */
	private String getExpressionFilters(BigDecimal codUsu, String idConfig) throws Exception {
		String result = null;

		// Filtro dos recursos
		try {
			// The parser reads the stored CONFIG text of the user's filters.
			SAXBuilder sax = new SAXBuilder();
			// Entidades externas não são resolvidas ao ler a configuração
			sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			// The record key is idConfig, F and the user code.
			DynamicVO vo = (DynamicVO) EntityFacadeFactory.getDWFFacade()
					.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[] { idConfig, "F", codUsu });

			if (vo != null) {
				char[] charConfig = (char[]) (char[]) vo.getProperty("CONFIG");
				if (charConfig != null) {
					InputSource input = new InputSource(new CharArrayReader(charConfig));
					Element filters = sax.build(input).getRootElement();
					// active is required on the root and names the chosen filter.
					BigDecimal idFiltroAtivo = XMLUtils.getRequiredAttributeAsBigDecimal(filters, "active");

					// -1 leaves result null, so only the default filter can apply.
					if (idFiltroAtivo.intValue() == -1)
						;
					else {
						Collection<Element> childrenFilters = filters.getChildren();

						for (Element filter : childrenFilters) {
							BigDecimal idFiltro = XMLUtils.getRequiredAttributeAsBigDecimal(filter, "id");

							// When several filters share the active id, the last one wins.
							if (idFiltroAtivo.equals(idFiltro))
								result = StringUtils
										.getEmptyAsNull(XMLUtils.getContentAsString(filter.getChild("expression")));
						}
					}
				}
			}
		} catch (FinderException ignored) {
		}

		// Filtro Padrão
		Element filtroElem = PersonalizedFilterUtil.getSelectedFilter(EntityFacadeFactory.getDWFFacade(),
				idConfig + "_default", BigDecimal.ZERO);

		// The default filter comes from the idConfig_default entry.
		if (filtroElem != null) {
			if (result == null) {
				result = StringUtils.getEmptyAsNull(XMLUtils.getContentAsString(filtroElem.getChild("expression")));
			} else {
				String expressaoPadrao = StringUtils.getEmptyAsNull(XMLUtils.getContentAsString(filtroElem.getChild("expression")));
				if (expressaoPadrao != null) {
					// Both filters combine with AND, the default first.
					result = expressaoPadrao + " AND " + result;
				}
			}
		}

		return result;
	}

	@SuppressWarnings("unchecked")
	private List<Fatia> getFatiasAVencer(Element fatiaAVencerElem, BigDecimal corFatiaAVencer) throws Exception {
		// One slice per dias child with a valor attribute; others are skipped.
		List<Fatia> fatiasAVencer = new ArrayList<>();
		Collection<Element> diasFatiaAVencer = fatiaAVencerElem.getChildren();
		for (Element diasElem : diasFatiaAVencer) {
			Fatia fatiaAVencer = new Fatia();
			fatiaAVencer.cor = corFatiaAVencer;
			fatiaAVencer.tipo = "A";

			// Children without valor are ignored, so the list may be shorter than the config.
			BigDecimal dias = XMLUtils.getAttributeAsBigDecimal(diasElem, "valor");
			if (dias != null) {
				fatiaAVencer.dias = dias;
				fatiasAVencer.add(fatiaAVencer);
			}
		}

		return fatiasAVencer;
	}

	@SuppressWarnings("unchecked")
	private List<Fatia> getFatiasVencidos(Element fatiaVencidosElem, BigDecimal corFatiaVencidos) throws Exception {
		// Overdue slices take their limits negated.
		List<Fatia> fatiasVencidas = new ArrayList<>();
		Collection<Element> diasFatiaVencida = fatiaVencidosElem.getChildren();
		for (Element diasElem : diasFatiaVencida) {
			Fatia fatiaVencida = new Fatia();
			fatiaVencida.cor = corFatiaVencidos;
			fatiaVencida.tipo = "V";

			BigDecimal dias = XMLUtils.getAttributeAsBigDecimal(diasElem, "valor");
			if (dias != null) {
				// Limits are stored negated, e.g. 30 becomes -30, to compare directly with
				// negative day differences; only the integer part is kept.
				fatiaVencida.dias = BigDecimalUtil.valueOf(dias.intValue() * -1);
				fatiasVencidas.add(fatiaVencida);
			}
		}

		return fatiasVencidas;
	}

	/**
	 * Opens its own wrapper session and lists every distinct TOP group. A null group appears as
	 * "Sem Grupo" with ${NULL} content, which hasGrupoTopAsNull and getGruposTopsByConfig
	 * recognize.
	 */
	private Element getGruposTops() throws Exception {
		JdbcWrapper jdbcWrapper = null;
		Element gruposTops = null;

		try {
			// A separate session, closed in finally, independent of the caller's.
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			PreparedStatement pstm = jdbcWrapper
					.getPreparedStatementForSearch("SELECT DISTINCT GRUPO FROM TGFTOP ORDER BY GRUPO");
			ResultSet rs = pstm.executeQuery();

			gruposTops = new Element("gruposTops");
			// Groups come ordered by GRUPO from the query.
			while (rs.next()) {
				String grupo = rs.getString(1);
				Element grupoTop = new Element("grupoTop");
				// The ${NULL} marker stands for TOP rows with no group.
				if (grupo == null) {
					grupoTop.setAttribute("label", "Sem Grupo");
					grupoTop.addContent("${NULL}");
				} else {
					grupoTop.setAttribute("label", grupo);
					grupoTop.addContent(grupo);
				}
				gruposTops.addContent(grupoTop);
			}
		} finally {
			// Closes the session even when the query fails.
			JdbcWrapper.closeSession(jdbcWrapper);
		}

		return gruposTops;
	}

	/**
	 * True when any selected group's text contains the ${NULL} marker. The gruposTops child is
	 * required.
	 */
	private Boolean hasGrupoTopAsNull(Element config) throws Exception {
		@SuppressWarnings("unchecked")
		Collection<Element> gruposTopsElement = XMLUtils.getRequiredChild(config, "gruposTops").getChildren();

		for (Element grupoTop : gruposTopsElement) {
			String grupo = XMLUtils.getContentAsString(grupoTop);
			// Found markers return at once; otherwise the loop ends with FALSE.
			if (grupo.indexOf("${NULL}") > -1)
				return Boolean.TRUE;
		}

		return Boolean.FALSE;
	}

	/**
	 * Builds a quoted, comma-separated SQL list from the group texts, skipping empty entries and
	 * the ${NULL} marker. E.g. VENDA, O'X and ${NULL} give 'VENDA','O''X'.
	 */
	private StringBuffer getGruposTopsByConfig(Element config) throws Exception {
		StringBuffer gruposTops = new StringBuffer();
		Collection<Element> gruposTopsElement = XMLUtils.getRequiredChild(config, "gruposTops").getChildren();
		for (Element grupoTop : gruposTopsElement) {
			// Empty entries become null and are skipped.
			String grupo = StringUtils.getEmptyAsNull(XMLUtils.getContentAsString(grupoTop));
			if (grupo != null && grupo.indexOf("${NULL}") == -1) {
				// A comma precedes every entry after the first.
				gruposTops.append(gruposTops.length() > 0 ? "," : "");
				gruposTops.append("'");
				// Aspas simples escapadas para o literal SQL
				gruposTops.append(grupo.replace("'", "''"));
				gruposTops.append("'");
			}
		}
		return gruposTops;
	}

	/**
	 * Runs the main product query for the partner or head office with the config's filters and the
	 * optional quick search, then reads stock per row. COMESTOQUE drops rows of products without
	 * positive stock and SEMESTOQUE drops those with stock; service products (USOPROD S) skip the
	 * check and keep zero. Rows are grouped by product in CODPROD order.
	 */
	private Map<BigDecimal, List<Produto>> getProdutosNegociados(ServiceContext ctx,
			Map<String, Object> configEstoque, JdbcWrapper jdbcWrapper, String resourceID) throws Exception {
		BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
		Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
		boolean comEstoque = XMLUtils.getAttributeAsBoolean(criterio, "COMESTOQUE");
		boolean semEstoque = XMLUtils.getAttributeAsBoolean(criterio, "SEMESTOQUE");
		BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "CODPARC");
		BigDecimal codParcMatriz = XMLUtils.getAttributeAsBigDecimal(criterio, "CODPARCMATRIZ");
		String valorBusca = XMLUtils.getContentAsString(XMLUtils.getRequiredChild(criterio, "valorBusca"));
		// The quick-search config is read here, under the same key getConfigBuscaMagica uses.
		Element configBuscaMagica = ConfigUtils.getConfigAsXML(codUsuLogado, "BuscaMagica:" + resourceID);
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
		boolean temGrupoTopNulo = (Boolean) configEstoque.get("temGrupoTopNulo");

		Collection<Object> params = new ArrayList<Object>();
		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT");
		sql.append(" 	TGFCAB.NUNOTA AS NUNOTA,");
		sql.append(" 	TGFCAB.CODTIPVENDA AS CODTIPVENDA,");
		sql.append(" 	TGFCAB.CODEMP AS CODEMP,");
		sql.append(" 	ITE.CODPROD AS CODPROD,");
		sql.append(" 	PRO.DESCRPROD AS DESCRPROD,");
		sql.append(" 	PRO.MARCA AS MARCA,");
		sql.append(" 	PRO.REFFORN AS REFFORN,");
		sql.append(" 	TGFCAB.DTNEG AS DTNEG,");
		sql.append(" 	ITE.QTDNEG AS QTDNEG,");
		sql.append(" 	ITE.VLRUNIT AS VLRUNIT,");
		// PERFIL_PARCEIRO is S when the product is in the grid of the sale partner's partner type.
		sql.append(" 	(CASE");
		sql.append(" 		WHEN EXISTS (SELECT DISTINCT 1");
		sql.append(" 					 FROM");
		sql.append(" 						TGFGRA GRA");
		sql.append(" 					 WHERE");
		sql.append(" 						GRA.CODPROD = PRO.CODPROD AND");
		sql.append(" 						GRA.CODTIPPARC = PAR.CODTIPPARC)");
		sql.append(" 			THEN 'S'");
		sql.append(" 			ELSE 'N'");
		sql.append(" 	END) AS PERFIL_PARCEIRO,");
		sql.append(" 	PRO.USOPROD AS USOPROD,");
		sql.append(" 	ITE.VLRTOT AS VLRTOT,");
		sql.append(" 	ITE.VLRDESC AS VLRDESC");
		sql.append(" FROM");
		sql.append(" 	TGFCAB TGFCAB,");
		sql.append(" 	TGFITE ITE,");
		sql.append(" 	TGFPRO PRO,");
		sql.append(" 	TGFPAR PAR,");
		sql.append(" 	TGFGRU GRU,");
		sql.append(" 	TGFTOP TP");

		// Extra FROM entries of the compiled header filter follow the fixed table list.
		if (from != null) {
			sql.append(from);
		}
		sql.append(" WHERE");
		sql.append(" 	ITE.NUNOTA = TGFCAB.NUNOTA AND");
		sql.append(" 	PRO.CODPROD = ITE.CODPROD AND");
		sql.append(" 	PAR.CODPARC = TGFCAB.CODPARC AND");
		sql.append(" 	GRU.CODGRUPOPROD = PRO.CODGRUPOPROD AND");
		sql.append(" 	TP.CODTIPOPER = TGFCAB.CODTIPOPER AND");
		sql.append(" 	TP.DHALTER = TGFCAB.DHTIPOPER AND");
		// The head office condition covers every branch.
		if (codParcMatriz != null) {
			sql.append(" PAR.CODPARCMATRIZ = ? ");
			params.add(codParcMatriz);
		} else {
			sql.append(" TGFCAB.CODPARC = ? ");
			params.add(codParc);
		}

		// The filter's values are added right after the partner value, matching the order of their
		// '?'.
		if (where != null) {
			sql.append(" AND ");
			sql.append(where);
		}
		if (paramsFiltro != null) {
			params.addAll(paramsFiltro);
		}

		// The same TIPMOV and TOP group rules as the detail statement in consultarProdutos.
		if (tiposMovimentos.length() > 0) {
			sql.append(" AND TGFCAB.TIPMOV IN(").append(tiposMovimentos).append(")");
		}

		// Groups and the no-group entry combine with OR inside parentheses.
		if (gruposTops.length() > 0) {
			sql.append(" AND ( TP.GRUPO IN(").append(gruposTops).append(")");

			if (temGrupoTopNulo) {
				sql.append(" OR TP.GRUPO IS NULL");
			}
			sql.append(")");
		} else if (temGrupoTopNulo) {
			sql.append(" AND TP.GRUPO IS NULL");
		}

		// Quick search adds an OR group over the fields marked PESQUISAR S, each bound to the
		// upper-cased text wrapped in '%'. E.g. searching cabo on description and group gives AND
		// ( ... DESCRPROD ... OR ... DESCRGRUPOPROD ... ) with two %CABO% values.
		if (configBuscaMagica != null && StringUtils.getEmptyAsNull(valorBusca) != null) {
			StringBuffer sqlBuscaMagica = new StringBuffer();
			// camposBuscaMagica is required, and so are all its fields except MARCA, which is read
			// with the non-required getChild.
			Element camposBuscaMagica = XMLUtils.getRequiredChild(configBuscaMagica, "camposBuscaMagica");
			if ("S".equals(XMLUtils.getAttributeAsString(
					XMLUtils.getRequiredChild(camposBuscaMagica, "DESCRICAO"), "PESQUISAR"))) {
				sqlBuscaMagica.append(sqlBuscaMagica.length() > 0 ? " OR" : " AND (");
				sqlBuscaMagica.append(" ignorecase(PRO.DESCRPROD) LIKE ignorecase(?)");
				params.add("%" + valorBusca.toUpperCase() + "%");
			}
			// MARCA may be absent; then it is not searched.
			Element marca = XMLUtils.getChild(camposBuscaMagica, "MARCA");
			if (marca != null && "S".equals(XMLUtils.getAttributeAsString(marca, "PESQUISAR"))) {
				sqlBuscaMagica.append(sqlBuscaMagica.length() > 0 ? " OR" : " AND (");
				sqlBuscaMagica.append(" ignorecase(PRO.MARCA) LIKE ignorecase(?)");
				params.add("%" + valorBusca.toUpperCase() + "%");
			}
			if ("S".equals(XMLUtils
					.getAttributeAsString(XMLUtils.getRequiredChild(camposBuscaMagica, "CODPROD"), "PESQUISAR"))) {
				sqlBuscaMagica.append(sqlBuscaMagica.length() > 0 ? " OR" : " AND (");
				sqlBuscaMagica.append(" ignorecase(PRO.CODPROD) LIKE ignorecase(?)");
				params.add("%" + valorBusca.toUpperCase() + "%");
			}
			if ("S".equals(XMLUtils
					.getAttributeAsString(XMLUtils.getRequiredChild(camposBuscaMagica, "REFFORN"), "PESQUISAR"))) {
				sqlBuscaMagica.append(sqlBuscaMagica.length() > 0 ? " OR" : " AND (");
				sqlBuscaMagica.append(" ignorecase(PRO.REFFORN) LIKE ignorecase(?)");
				params.add("%" + valorBusca.toUpperCase() + "%");
			}
			if ("S".equals(XMLUtils.getAttributeAsString(
					XMLUtils.getRequiredChild(camposBuscaMagica, "CARACTERISTICAS"), "PESQUISAR"))) {
				sqlBuscaMagica.append(sqlBuscaMagica.length() > 0 ? " OR" : " AND (");
				// For dialect 1 the CARACTERISTICAS column is cast to VARCHAR(4000) before the
				// comparison.
				if (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1) {
					sqlBuscaMagica.append(
							" ignorecase(CAST(PRO.CARACTERISTICAS AS VARCHAR(4000))) LIKE ignorecase(?)");
				} else {
					sqlBuscaMagica.append(" ignorecase(PRO.CARACTERISTICAS) LIKE ignorecase(?)");
				}
				params.add("%" + valorBusca.toUpperCase() + "%");
			}
			if ("S".equals(XMLUtils.getAttributeAsString(
					XMLUtils.getRequiredChild(camposBuscaMagica, "COMPLEMENTO"), "PESQUISAR"))) {
				sqlBuscaMagica.append(sqlBuscaMagica.length() > 0 ? " OR" : " AND (");
				sqlBuscaMagica.append(" ignorecase(PRO.COMPLDESC) LIKE ignorecase(?)");
				params.add("%" + valorBusca.toUpperCase() + "%");
			}
			if ("S".equals(XMLUtils
					.getAttributeAsString(XMLUtils.getRequiredChild(camposBuscaMagica, "REFERENCIA"), "PESQUISAR"))) {
				sqlBuscaMagica.append(sqlBuscaMagica.length() > 0 ? " OR" : " AND (");
				sqlBuscaMagica.append(" ignorecase(PRO.REFERENCIA) LIKE ignorecase(?)");
				params.add("%" + valorBusca.toUpperCase() + "%");
			}
			if ("S".equals(XMLUtils
					.getAttributeAsString(XMLUtils.getRequiredChild(camposBuscaMagica, "LOCALIZACAO"), "PESQUISAR"))) {
				sqlBuscaMagica.append(sqlBuscaMagica.length() > 0 ? " OR" : " AND (");
				sqlBuscaMagica.append(" ignorecase(PRO.LOCALIZACAO) LIKE ignorecase(?)");
				params.add("%" + valorBusca.toUpperCase() + "%");
			}
			if ("S".equals(
					XMLUtils.getAttributeAsString(XMLUtils.getRequiredChild(camposBuscaMagica, "GRUPO"), "PESQUISAR"))) {
				sqlBuscaMagica.append(sqlBuscaMagica.length() > 0 ? " OR" : " AND (");
				sqlBuscaMagica.append(" ignorecase(GRU.DESCRGRUPOPROD) LIKE ignorecase(?)");
				params.add("%" + valorBusca.toUpperCase() + "%");
			}
			// The closing parenthesis is added only when an OR group was opened.
			if (sqlBuscaMagica.length() > 0) {
				sqlBuscaMagica.append(")");
			}
			sql.append(sqlBuscaMagica.toString());
		}

		// Result center rule on the note header, inserted before ORDER BY.
		sql.append("${WHERE_CENTRAL_CERTIFICACAO}");
		Collection<CentralCertificacaoInfo> entidades = new ArrayList<CentralCertificacaoInfo>();
		entidades.add(new CentralCertificacaoInfo("CENTRO DE RESULTADO", "TGFCAB", "CODCENCUS"));
		this.adicionaCriterioCentralCertificacao(codUsuLogado, entidades, params, sql);

		// Ordering by product groups each product's rows together and fixes the map order.
		sql.append(" ORDER BY ITE.CODPROD");
		PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());
		int index = 1;
		for (Object param : params) {
			pstm.setObject(index++, param);
		}
		ResultSet rs = pstm.executeQuery();

		// LinkedHashMap keeps products in the query's CODPROD order.
		LinkedHashMap<BigDecimal, List<Produto>> produtosNeg = new LinkedHashMap<BigDecimal, List<Produto>>();
		// One NativeSql, reused across stock lookups for every row.
		NativeSql nativeSql = new NativeSql(jdbcWrapper);
		nativeSql.setReuseStatements(true);
		while (rs.next()) {
			// USOPROD S marks a service, which has no stock to check.
			boolean ehServico = "S".equals(rs.getString("USOPROD"));
			BigDecimal codProd = rs.getBigDecimal("CODPROD");
			BigDecimal qtdEstoque = BigDecimal.ZERO;
			if (!ehServico) {
				// The lookup runs for every sale row, so a product sold many times is checked many
				// times.
				qtdEstoque = ComercialUtils.getQtdEstoque(codProd, configEstoque, nativeSql);
				if (qtdEstoque == null) {
					qtdEstoque = BigDecimal.ZERO;
				}
				// COMESTOQUE keeps only positive stock, SEMESTOQUE only zero or negative stock;
				// both together drop every non-service product.
				if ((comEstoque && qtdEstoque.doubleValue() <= 0) || (semEstoque && qtdEstoque.doubleValue() > 0)) {
					continue;
				}
			}
			Produto produtoNeg = new Produto();
			produtoNeg.codProd = codProd;
			produtoNeg.descrProd = rs.getString("DESCRPROD");
			produtoNeg.marca = rs.getString("MARCA");
			produtoNeg.refForn = rs.getString("REFFORN");
			produtoNeg.nuNota = rs.getBigDecimal("NUNOTA");
			produtoNeg.codTipoVenda = rs.getBigDecimal("CODTIPVENDA");
			produtoNeg.codEmp = rs.getBigDecimal("CODEMP");
			produtoNeg.dtNeg = rs.getTimestamp("DTNEG");
			produtoNeg.qtdNeg = rs.getBigDecimal("QTDNEG");
			produtoNeg.vlrUnit = rs.getBigDecimal("VLRUNIT");
			produtoNeg.temNoPerfilParceiro = "S".equals(rs.getString("PERFIL_PARCEIRO"));
			produtoNeg.qtdEst = qtdEstoque;
			produtoNeg.usoProd = rs.getString("USOPROD");
			produtoNeg.vlrTot = rs.getBigDecimal("VLRTOT");
			produtoNeg.vlrDesc = rs.getBigDecimal("VLRDESC");

			// Rows of the same product go to the same list, created the first time the product
			// appears.
			List<Produto> produtos = produtosNeg.get(produtoNeg.codProd);
			if (produtos == null) {
				produtos = new ArrayList<Produto>();
				produtosNeg.put(produtoNeg.codProd, produtos);
			}

			produtos.add(produtoNeg);
		}

		return produtosNeg;
	}

	/**
	 * tipo 0 gives P, V and D; tipo 1 gives O, C and E; any other value both sets, for the enabled
	 * kinds (pedidos, notas, devolucoes). E.g. tipo 0 with notes and returns enabled gives
	 * 'V','D'.
	 */
	private StringBuffer getTiposMovimentosByConfig(Element config, int tipo) {
		StringBuffer tiposMovimentos = new StringBuffer();
		if (config != null) {
			if ("S".equals(XMLUtils.getContentAsString(config.getChild("pedidos")))) {
				// Each kind checks tipo in the same way, so the three letters of one tipo go
				// together.
				if (tipo == 0) {
					tiposMovimentos.append("'P'");
				} else if (tipo == 1) {
					tiposMovimentos.append("'O'");
				} else {
					tiposMovimentos.append("'P','O'");
				}
			}
			// A comma is added only when a previous kind wrote something.
			if ("S".equals(XMLUtils.getContentAsString(config.getChild("notas")))) {
				tiposMovimentos.append(tiposMovimentos.length() > 0 ? "," : "");
				if (tipo == 0) {
					tiposMovimentos.append("'V'");
				} else if (tipo == 1) {
					tiposMovimentos.append("'C'");
				} else {
					tiposMovimentos.append("'V','C'");
				}
			}
			if ("S".equals(XMLUtils.getContentAsString(config.getChild("devolucoes")))) {
				tiposMovimentos.append(tiposMovimentos.length() > 0 ? "," : "");
				if (tipo == 0) {
					tiposMovimentos.append("'D'");
				} else if (tipo == 1) {
					tiposMovimentos.append("'E'");
				} else {
					tiposMovimentos.append("'D','E'");
				}
			}

		}
		return tiposMovimentos;
	}

	/**
	 * Flattens the turnover config into the map read by getGiroNegociacoes and
	 * buildFiltroNotasPedidos: the TIPMOV list (absent when no kind is enabled), period type and
	 * count, periodoFechado (N when missing), colour bands, TOP groups, the potential colour when
	 * shown, chart type and initial mode.
	 */
	private Map<String, Object> parseConfiguracoesGiroNegociacoes(Element configuracao, BigDecimal codParc)
			throws Exception {
		Map<String, Object> result = new HashMap<String, Object>();
		StringBuffer tipoMovimento = new StringBuffer();

		// Each kind adds both letters of its pair, e.g. orders add 'P', 'O'.
		if ("S".equals(XMLUtils.getContentAsString(configuracao.getChild("pedidos")))) {
			tipoMovimento.append("'P', 'O'");
		}

		if ("S".equals(XMLUtils.getContentAsString(configuracao.getChild("notas")))) {
			tipoMovimento.append(tipoMovimento.length() > 0 ? "," : "").append("'V', 'C'");
		}

		if ("S".equals(XMLUtils.getContentAsString(configuracao.getChild("devolucoes")))) {
			tipoMovimento.append(tipoMovimento.length() > 0 ? "," : "").append("'D', 'E'");
		}
		// An empty list is left out, so buildFiltroNotasPedidos adds no TIPMOV filter.
		if (tipoMovimento.length() > 0) {
			result.put("tiposMovimentos", tipoMovimento.toString());
		}

		String tipoPeriodo = XMLUtils.getContentAsString(XMLUtils.getRequiredChild(configuracao, "tipoPeriodo"));
		BigDecimal qtdPeriodo = XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(configuracao, "qtdPeriodo"));
		String periodoFechado = null;
		// Configs without periodoFechado behave as rolling periods.
		if (configuracao.getChild("periodoFechado") == null) {
			periodoFechado = "N";
		} else {
			periodoFechado = XMLUtils.getContentAsString(configuracao.getChild("periodoFechado"));
		}

		// rentabilidade is required; each band inside it is optional.
		Element rentabilidade = XMLUtils.getRequiredChild(configuracao, "rentabilidade");
		ConfigColunasRentabilidade configColunas = new ConfigColunasRentabilidade();
		Element menorIgual = rentabilidade.getChild("menorIgual");
		if (menorIgual != null) {
			configColunas.menorIgual = XMLUtils.getRequiredAttributeAsBigDecimal(menorIgual, "valor");
			configColunas.corMenorIgual = XMLUtils.getRequiredAttributeAsBigDecimal(menorIgual, "cor");
		}
		Element maiorIgual = rentabilidade.getChild("maiorIgual");
		if (maiorIgual != null) {
			configColunas.maiorIgual = XMLUtils.getRequiredAttributeAsBigDecimal(maiorIgual, "valor");
			configColunas.corMaiorIgual = XMLUtils.getRequiredAttributeAsBigDecimal(maiorIgual, "cor");
		}
		Element foraDosValores = rentabilidade.getChild("foraDosValores");
		if (foraDosValores != null) {
			configColunas.maior = XMLUtils.getRequiredAttributeAsBigDecimal(foraDosValores, "valor1");
			configColunas.menor = XMLUtils.getRequiredAttributeAsBigDecimal(foraDosValores, "valor2");
			configColunas.corForaDosValores = XMLUtils.getRequiredAttributeAsBigDecimal(foraDosValores, "cor");
		}
		// Colour bands are passed as one object for the per-period colour rule.
		result.put("configColunas", configColunas);

		result.put("gruposTops", getGruposTopsByConfig(configuracao).toString());

		result.put("temGrupoTopNulo", hasGrupoTopAsNull(configuracao));

		Element potencialCompra = XMLUtils.getRequiredChild(configuracao, "potencialCompra");
		// The potential colour is put only when exibe is S; getGiroNegociacoes sends it only then.
		if ("S".equals(XMLUtils.getAttributeAsString(potencialCompra, "exibe"))) {
			result.put("corPotencialCompra", XMLUtils.getRequiredAttributeAsBigDecimal(potencialCompra, "cor"));
		}
		result.put("tipoPeriodo", tipoPeriodo);
		result.put("qtdPeriodo", qtdPeriodo);
		result.put("periodoFechado", periodoFechado);
		result.put("codParc", codParc);
		// Chart type and initial mode may be null and are sent as given.
		result.put("tipoGrafico", configuracao.getChildText("tipoGrafico"));
		result.put("modoInicial", configuracao.getChildText("modoInicial"));

		return result;
	}

	// troca as variáveis ${...} da consulta por parâmetros "?", na ordem em que aparecem
	private String parsearConsulta(String consulta, Collection<Object> params, BigDecimal codParc,
			BigDecimal codParcMatriz, BigDecimal codUsuLogado, String exibirMatriz) {

		// Known variables: user, partner and head office (-1 when absent), EXIBIRMATRIZ and today
		// at midnight. An unknown ${NAME} is still replaced by '?' but bound to null. E.g. CODPARC
		// = ${CODPARC} AND DTNEG <= ${DTSIS} binds the partner and then today.
		Map<String, Object> variaveis = new HashMap<String, Object>();

		// System time, cleared to midnight for ${DTSIS}.
		Timestamp dtSistema = new Timestamp(System.currentTimeMillis());

		variaveis.put("${CODUSULOGADO}", codUsuLogado);
		// -1 stands in for a missing partner so the query still gets a value.
		variaveis.put("${CODPARC}", (codParc != null ? codParc : BigDecimalUtil.valueOf(-1L)));
		variaveis.put("${EXIBIRMATRIZ}", exibirMatriz);
		variaveis.put("${CODPARCMATRIZ}", (codParcMatriz != null ? codParcMatriz : BigDecimalUtil.valueOf(-1L)));
		// clearTime keeps only the date part.
		variaveis.put("${DTSIS}",  new Timestamp(TimeUtils.clearTime(dtSistema.getTime())));

		// Matches the ${NAME} markers, scanned left to right.
		Pattern pattern = Pattern.compile("(\\$\\{(\\w+)\\})+");
		Matcher matcher = pattern.matcher(consulta);

		// Each match adds one value, in order, so the values line up with the '?' written below.
		while (matcher.find()) {
			String nomeVariavel = matcher.group();
			Object param = variaveis.get(nomeVariavel);

			// A name not in the map adds null.
			params.add(param);
		}

		// Every ${word} marker becomes '?'.
		return consulta.replaceAll("\\$\\{\\w+\\}", "?");
	}

	/**
	 * Buscar giro / gira de negociações
	 * 
	 * @param jdbc
	 * @param paransFromView
	 * @param codUsu
	 * @param idConfig
	 */
	private NativeSql buildQueryGiroNegociacoes(JdbcWrapper jdbc, Map<String, Object> paransFromView, BigDecimal codUsu,
			String idConfig) throws Exception {
		// Loads the turnover SQL file and fills its ${FROM_ADICIONAL} and ${WHERE_ADICIONAL}
		// placeholders with the user's saved filter, the note/order filter (TOP alias TP) and the
		// access rule. Filter values are added before the access rule's, following their order in
		// the where text.
		NativeSql nativeSql = new NativeSql(jdbc);
		// The SQL file named here must contain both placeholders.
		nativeSql.loadSql(getClass(), "queGiroNegociacoesFichaParceiro.sql");

		StringBuffer whereAdicional = new StringBuffer();
		StringBuffer fromAdicional = new StringBuffer();

		// The user's saved filter for the same key as the turnover config.
		EntityDAO.CompiledCriteria compiledFilter = compilePersonalizedFilter(codUsu, idConfig, "CabecalhoNota", null);

		if (compiledFilter != null) {
			if (compiledFilter.getFrom() != null) {
				fromAdicional.append(compiledFilter.getFrom());
			}

			if (compiledFilter.getWhere() != null) {
				whereAdicional.append(" AND ").append(compiledFilter.getWhere());
			}

			// Filter values are added before the access rule's.
			nativeSql.addParameter(compiledFilter.getParams());
		}

		// The note/order filter is always present, so WHERE_ADICIONAL is never empty.
		whereAdicional.append(" AND ").append(buildFiltroNotasPedidos(paransFromView, "TP"));

		whereAdicional.append("${WHERE_CENTRAL_CERTIFICACAO}");

		Collection params = new ArrayList();

		Collection<CentralCertificacaoInfo> entidades = new ArrayList<CentralCertificacaoInfo>();
		entidades.add(new CentralCertificacaoInfo("CENTRO DE RESULTADO", "TGFCAB", "CODCENCUS"));

		// The access rule replaces its placeholder inside whereAdicional, before that text is
		// placed into the SQL.
		this.adicionaCriterioCentralCertificacao(codUsu, entidades, params, whereAdicional);
		nativeSql.addParameter(params);

		// An absent extra FROM replaces its placeholder with an empty string.
		StringUtils.replaceString("${FROM_ADICIONAL}", (fromAdicional.length() > 0 ? fromAdicional.toString() : ""),
				nativeSql.getSqlBuf(), false);
		StringUtils.replaceString("${WHERE_ADICIONAL}", (whereAdicional.length() > 0 ? whereAdicional.toString() : ""),
				nativeSql.getSqlBuf(), false);

		return nativeSql;
	}

	/**
	 * Turns a partner card field into display text. It caches, per entity, the to-one relations by
	 * local field name, so repeated fields of the same entity reuse one scan.
	 */
	private static class FieldValueResolver {
		/**
		 * Relations of each entity keyed by local field, filled lazily.
		 */
		Map<String, Map> relationsByEntity = new HashMap<String, Map>();
		/**
		 * Shared by every field resolved in the request.
		 */
		SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
		DecimalFormat dfValor = new DecimalFormat("###,##0.00");

		/**
		 * Resolves the value by field kind: city, address, relation to another entity, or plain
		 * property with optional option description. It then formats it as a date, two-decimal
		 * number, clob text or plain string.
		 */
		private String getFieldValue(String entityName, String fieldName, DynamicVO parceiroVO, boolean ehDecimal)
				throws Exception {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			Object value = null;
			// Fields of other entities are read through the partner's relation of the same name; a
			// missing relation gives null.
			DynamicVO vo = ("Parceiro".equals(entityName) ? parceiroVO : parceiroVO.asDymamicVO(entityName));

			// Field metadata of the entity, used for type checks below.
			EntityDAO entityDAO = dwfFacade.getDAOInstance(entityName);
			Map<String, EntityPropertyDescriptor> fieldsByName = entityDAO.getSQLProvider().getAllFieldsByName();
			EntityPropertyDescriptor field = fieldsByName.get(fieldName);

			// Without a value object the field stays null and only the final formatting runs.
			if (vo != null) { // se houver relacionamento

				// CODCID shows the city name and UF; any field containing CODEND shows a composed
				// address.
				if ("CODCID".equals(fieldName)) {
					value = buildValorCidadeParceiro(vo);
				} else if (fieldName.indexOf("CODEND") > -1) {
					/*
					 * Obtém o endereço com base nos dados complementares do parceiro. Vale ressaltar
					 * que o padrão de nomenclatura para os tipos de endereços: CODEND: Endereço
					 * padrão CODENDENTREGA: Endereço de Entrega CODENDRECEB: Endereço de
					 * Recebimento CODENDTRAB: Endereço de Trabalho.
					 */
					String numEnd, nomeBairro, nomeEnd, tipo;

					// Each address kind reads its own number, district, street and type relations.
					if ("CODENDENTREGA".equals(fieldName)) {
						numEnd = (String) vo.getProperty("NUMENTREGA");
						nomeBairro = (String) vo.getProperty("Bairro.NOMEBAI");
						nomeEnd = (String) vo.getProperty("Endereco.NOMEEND");
						tipo = (String) vo.getProperty("Endereco.TIPO");
					} else if ("CODENDRECEB".equals(fieldName)) {
						numEnd = (String) vo.getProperty("NUMRECEB");
						nomeBairro = (String) vo.getProperty("BairroRecebimento.NOMEBAI");
						nomeEnd = (String) vo.getProperty("EnderecoRecebimento.NOMEEND");
						tipo = (String) vo.getProperty("EnderecoRecebimento.TIPO");
					} else if ("CODENDTRAB".equals(fieldName)) {
						numEnd = (String) vo.getProperty("NUMTRAB");
						nomeBairro = (String) vo.getProperty("BairroTrabalho.NOMEBAI");
						nomeEnd = (String) vo.getProperty("EnderecoTrabalho.NOMEEND");
						tipo = (String) vo.getProperty("EnderecoTrabalho.TIPO");
					} else { // pega o endereço padrão
						numEnd = (String) vo.getProperty("NUMEND");
						nomeBairro = (String) vo.getProperty("Bairro.NOMEBAI");
						nomeEnd = (String) vo.getProperty("Endereco.NOMEEND");
						tipo = (String) vo.getProperty("Endereco.TIPO");
					}

					// The parts are joined by buildValorEndereco.
					value = buildValorEndereco(numEnd, nomeBairro, nomeEnd, tipo, vo);
				} else {
					/*
					 * Mapeia, por entidade, as relações "para um" pelo campo local; se o campo for
					 * uma dessas relações, o valor é o campo de apresentação da entidade destino.
					 */
					Map relationsByField;

					// The relation map is built once per entity and reused.
					if (relationsByEntity.containsKey(entityName)) {
						relationsByField = relationsByEntity.get(entityName);
					} else {
						relationsByField = new HashMap();

						Iterator ite = entityDAO.getEntity().getEntityReferences().entrySet().iterator();
						while (ite.hasNext()) {
							EntityReference ref = (EntityReference) ((Map.Entry) ite.next()).getValue();
							// Only relations of type 0 are recorded, keyed by the local field of
							// their first link.
							if (ref.getRelationType() == 0) {
								relationsByField.put(
										((ReferenceLink) ref.getMembers().iterator().next()).getLocalField(), ref);
							}
						}

						relationsByEntity.put(entityName, relationsByField);
					}

					// A relation field shows the target's presentation field instead of the raw
					// code.
					if (relationsByField.containsKey(fieldName)) {
						EntityReference ref = (EntityReference) relationsByField.get(fieldName);
						String targetEntity = ref.getTargetEntity();

						// The target entity's DAO gives its presentation field name.
						EntityDAO targetDao = DataDictionaryUtils.getDao(targetEntity, dwfFacade);
						String campoApresentacao = targetDao.getEntity().getPresentationFieldName();

						// verifica a possibilidade de esta relação estar relacionadas direto com o
						// mesmo campo da relação Parceiro & entidade
						if (campoApresentacao != null) {
							// When the relation has no name, the target entity name is used
							// instead.
							String relationName = StringUtils.getEmptyAsNull(ref.getName());

							if (relationName == null) {
								relationName = targetEntity;
							}

							// A relation named like the entity itself reads the presentation field
							// directly from the value object.
							if (relationName.equals(entityName)) {
								value = vo.getProperty(campoApresentacao);
							} else {
								value = vo.getProperty(relationName + "." + campoApresentacao);
							}
						} else {
							// A target without a presentation field shows the raw value from the
							// partner.
							value = parceiroVO.getProperty(fieldName);
						}
					} else {
						// SITCADSEFAZ values are turned into strings before the option lookup.
						if (fieldName.indexOf("SITCADSEFAZ") > -1) {
							if (vo.getProperty(fieldName) != null) {
								value = vo.getProperty(fieldName).toString();
							}
						} else {
							value = vo.getProperty(fieldName);
						}

						/*
						 * Popula o campo com a descrição do valor selecionado. Se não existir valor,
						 * recupera o default.
						 */
						if ("Parceiro".equals(entityName) && (fieldName.indexOf("SITCADSEFAZ") > -1
								|| field.getField().getType() != 2)) {

							// For Parceiro fields that are SITCADSEFAZ or not of type 2, a value
							// listed among the TGFPAR field options is replaced by its
							// description.
							Collection<FieldOption> fieldOptions = DataDictionaryUtils.getFieldOptions("TGFPAR",
									fieldName);

							if (!fieldOptions.isEmpty()) {
								String descrOption = null;
								String descrOptionDefault = null;

								// The loop stops at a match; defaults seen before it are
								// remembered.
								for (FieldOption fieldOption : fieldOptions) {
									if (fieldOption.getValue().equals(value)) {
										descrOption = fieldOption.getDescription();
										break;
									} else if (fieldOption.isDefault()) {
										descrOptionDefault = fieldOption.getDescription();
									}
								}

								// An unmatched value takes the last default option's description,
								// or null when there is none.
								value = (descrOption != null ? descrOption : descrOptionDefault);
							}
						}
					}
				}
			}

			// A non-String value leaves strValue empty until the branches below.
			String strValue = "";

			if (value instanceof String) {
				strValue = (String) value;
			}

			// Final formatting: timestamps as dd/MM/yyyy, type-2 fields flagged decimal with two
			// decimals (null as 0), type-4 fields read again through asClob, others via toString.
			if (value instanceof Timestamp) {
				strValue = dtFormat.format(value);
			} else if ((field.getField().getType() == 2) && ehDecimal) {
				if (value == null) {
					value = BigDecimal.ZERO;
				}

				strValue = dfValor.format(value);
			} else if (field.getField().getType() == 4) {
				char[] result = vo.asClob(fieldName);
				strValue = result == null ? null : new String(result);
			} else {
				if (value != null) {
					strValue = value.toString();
				}
			}

			return strValue;
		}

		/**
		 * City followed by " - " and the UF when both exist; with no city the result is empty even
		 * if a UF exists.
		 */
		private String buildValorCidadeParceiro(DynamicVO parceiroVO) {

			StringBuffer valorCampo = new StringBuffer();

			// Both parts come from nested relations of the value object.
			String nomeCid = (String) parceiroVO.getProperty("Cidade.NOMECID");
			String uf = (String) parceiroVO.getProperty("Cidade.UnidadeFederativa.UF");

			if (nomeCid != null) {
				valorCampo.append(parceiroVO.getProperty("Cidade.NOMECID"));

				if (uf != null) {
					valorCampo.append(" - ");
					valorCampo.append(parceiroVO.getProperty("Cidade.UnidadeFederativa.UF"));
				}
			}

			return valorCampo.toString();
		}

		/**
		 * Joins type, street, number and district, skipping nulls. E.g. type RUA, street A, number
		 * 10 and district B give "RUA A, 10 B".
		 */
		private String buildValorEndereco(String numEnd, String nomeBairro, String nomeEnd, String tipo,
				DynamicVO vo) {

			StringBuffer valorCampo = new StringBuffer();

			// Type and street are trimmed; number and district are used as they are.
			if (tipo != null) {
				valorCampo.append(tipo.trim());
				valorCampo.append(" ");
			}

			if (nomeEnd != null) {
				valorCampo.append(nomeEnd.trim());
				valorCampo.append(", ");
			}

			if (numEnd != null) {
				valorCampo.append(numEnd);
				valorCampo.append(" ");
			}

			if (nomeBairro != null) {
				valorCampo.append(nomeBairro);
			}

			return valorCampo.toString();
		}

	}


	/**
	 * Reports in tipoParceiro which kind of partner the user may not open: "clientes e
	 * fornecedores." when the partner is both and the user lacks both accesses, "clientes." for a
	 * customer without customer access, and "fornecedores." for a supplier when customer access
	 * exists but supplier access is missing. Otherwise the text is empty. Failures propagate
	 * unwrapped.
	 */
	public void exibeInformacaoParceiro(ServiceContext ctx) throws Exception {

		Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");

		// codParc is read as a string and used as the primary key as given.
		String codParc = XMLUtils.getAttributeAsString(criterio, "codParc");
		String tipoParc = "";

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JapeSession.SessionHandle hnd = null;

		try {

			// Without codParc no lookup runs and an empty tipoParceiro is sent.
			if (codParc != null) {

				hnd = JapeSession.open();

				BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();

				UsuarioUtil.AcessosCadastroUsuario acessos = UsuarioUtil.AcessosCadastroUsuario.loadAcessos(codUsuLogado,
						dwfEntityFacade);

				// The partner must exist for the checks below.
				DynamicVO voParceiro = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParc);
				// Verifica se o parceiro e cliente e fornecedor
				if ("S".equals(voParceiro.asString("CLIENTE")) && "S".equals(voParceiro.asString("FORNECEDOR"))) {
					// Verifica se o usuario possui acesso as telas de clientes e fornecedores.
					if (!acessos.exibirCliente() && !acessos.exibirFornecedor()) {
						// A partner that is both is flagged only when both accesses are missing.
						tipoParc = "clientes e fornecedores.";
					}
				} else {
					// Clientes
					if (!acessos.exibirCliente()) {
						// Without customer access only customers are flagged.
						if ("S".equals(voParceiro.asString("CLIENTE"))) {
							tipoParc = "clientes.";
						}
					} else {
						// Fornecedores
						if (!acessos.exibirFornecedor() && ("S".equals(voParceiro.asString("FORNECEDOR")))) {
							// Suppliers are flagged only when customer access exists and supplier
							// access does not.
							tipoParc = "fornecedores.";
						}

					}
				}

			}

			// The element is always added, empty when nothing is restricted.
			Element tipoParceiro = new Element("tipoParceiro");
			tipoParceiro.addContent(tipoParc);
			ctx.getBodyElement().addContent(tipoParceiro);

		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Codes of every partner whose CODPARCMATRIZ equals the given code, in the order the finder
	 * returns them.
	 */
	private Collection<BigDecimal> getParceirosPorParceiroMatriz(EntityFacade dwfEntityFacade, BigDecimal codParc)
			throws Exception {
		Collection<BigDecimal> parceiros = new ArrayList<BigDecimal>();

		// Used by getGiroNegociacoes to sum profitability branch by branch.
		Collection<DynamicVO> parceirosVO = dwfEntityFacade
				.findByDynamicFinderAsVO(new FinderWrapper("Parceiro", "this.CODPARCMATRIZ = ?", new Object[] { codParc }));

		for (DynamicVO vo : parceirosVO) {
			parceiros.add(vo.asBigDecimal("CODPARC"));
		}

		return parceiros;
	}

	/**
	 * Reads the preferences element of the panel config; absent or null config leaves the
	 * defaults.
	 */
	private Preferencias getPreferencias(Element configuracao) throws Exception {
		Preferencias pref = new Preferencias();
		// titulosBaixaFut turns on future-settlement handling in both financial queries.
		if (configuracao != null && XMLUtils.getChild(configuracao, "preferencias") != null) {
			Element prefElem = XMLUtils.getChild(configuracao, "preferencias");
			pref.tituloComBaixaFutura = XMLUtils.getAttributeAsBoolean(prefElem, "titulosBaixaFut");
			
			return pref;
		}
		return pref;
	}

	/**
	 * Pair of a key and a contact time.
	 */
	private class Contato {
		BigDecimal chave;
		Timestamp dhContato;

	}
}
