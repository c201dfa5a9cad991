/*
 * Builds the SQL pieces and yes/no flags used to compute realized values for goals, working from
 * one goal configuration record. Commercial goals read from note and item data (TGFCAB, ITE, PRO,
 * VCA, TGFVEN) and financial goals from title data (FIN); every fragment names these fixed
 * aliases, so the surrounding query must define them. buildPeriodo picks the date column with
 * getDataComercial or getDataFinanceiro, then wraps it in SQL for the database dialect that cuts
 * the date back to the start of its period. ConfiguradorCampos turns the position of each
 * configured field into a select column, a group-by column and a bare column name, then overrides
 * them with substitute fields stored for the goal. Several methods query the database through the
 * DWF facade.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.gerenteonline.MargemContribuicaoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.PersonalFilter;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.sql.Case;
import com.meldaria.util.sql.Expression;
import com.meldaria.util.sql.Query;
import com.meldaria.util.sql.QueryBuilder;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class AtualizacaoRealizadoUtil
{

	/**
	 * The private constructor keeps this class from being instantiated, since every helper here is
	 * static.
	 */
	private AtualizacaoRealizadoUtil()
	{
	}

	/**
	 * Verifica se a meta possui um período único.
	 * 
	 * @param configuracaoMetaVO
	 * @return
	 */
	public static boolean ehPeriodoUnico(final DynamicVO configuracaoMetaVO)
	{
		// PERIODO holds an ordinal of TipoPeriodo, so this comparison and buildPeriodo both depend
		// on the enum keeping its current order.
		return configuracaoMetaVO.asInt("PERIODO") == TimeUtils.TipoPeriodo.PERIODO_UNICO.ordinal();
	}

	/**
	 * Indica se a meta possui uma TOP Financeira (TIPMOV = 'I').
	 * 
	 * @param configuracaoMetaVO
	 * @return
	 * @throws Exception
	 */
	public static boolean temTopFinanceira(final DynamicVO configuracaoMetaVO) throws Exception
	{
		// Stops at the first goal type whose operation has TIPMOV 'I'; an empty collection gives
		// false.
		final Collection<DynamicVO> tiposMetas = configuracaoMetaVO.asCollection("TipoMeta");
		for (final DynamicVO tipoMetaVO : tiposMetas)
		{
			if ("I".equals(tipoMetaVO.asString("TipoOperacao.TIPMOV")))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Verifica se a meta é por produtos
	 * 
	 * @param configuracaoMetaVO
	 * @return
	 */
	public static boolean ehMetaPorProduto(final DynamicVO configuracaoMetaVO)
	{
		// A group or brand at a position above zero, gross weight as the quantity, or profit or
		// margin as the value each needs product or item columns, so any one of them makes the
		// goal product-based.
		if (configuracaoMetaVO.asInt("GRUPO") > 0)
		{
			return true;
		}
		if (configuracaoMetaVO.asInt("MARCA") > 0)
		{
			return true;
		}
		if (TipoQuantidade.PESO_BRUTO.equals(configuracaoMetaVO.asString("TIPQTD")))
		{
			return true;
		}
		if (TipoValor.LUCRO.equals(configuracaoMetaVO.asString("TIPVLR")))
		{
			return true;
		}
		if (TipoValor.MARGEM_CONTRIBUICAO.equals(configuracaoMetaVO.asString("TIPVLR")))
		{
			return true;
		}
		return false;
	}

	/**
	 * Indica se a instalação possui níveis de permissão de aprovação de suplementação/antecipação/transferência
	 * 
	 * @return
	 * @throws Exception
	 */
	public static boolean temNivelAprovacao() throws Exception
	{
		// The three parameters are read in order and the first non-zero one returns true; all
		// three at zero means no approval levels.
		if (MGECoreParameter.getParameterAsInt("com.aprov.suplementacao.orcamento") != 0)
		{
			return true;
		}

		if (MGECoreParameter.getParameterAsInt("com.aprov.antecipacao.orcamento") != 0)
		{
			return true;
		}

		if (MGECoreParameter.getParameterAsInt("com.aprov.transferencia.orcamento") != 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * A null filter or a blank expression leaves the query untouched.
	 */
	public static void appendPersonalFilter(final Query query, final String tabelaBase, final DynamicVO configuracaoMetaVO,
			final PersonalFilter filtro)
	{
		if (filtro == null || StringUtils.isEmpty(filtro.expression))
		{
			return;
		}

		final StringBuffer expression = new StringBuffer();
		expression.append(filtro.expression);
		// The placeholder MetaAtual is replaced before the CODGER step so that the second
		// replacement also catches references the first one produced; for example
		// "MetaAtual.CODGER = ?" with tabelaBase "FIN" becomes "FIN.CODGER = ?" and then
		// "TGFVEN.CODGER = ?".
		StringUtils.replaceString("MetaAtual", tabelaBase, expression, true);
		StringUtils.replaceString(tabelaBase + ".CODGER", "TGFVEN.CODGER", expression, true);
		// ConfiguradorCampos adds TGFVEN.CODGER to the columns only when CODGER has a non-zero
		// position, so a filter on the seller's manager is rejected when that field is not
		// configured.
		if ((configuracaoMetaVO.asInt("CODGER") == 0) && (expression.toString().indexOf("TGFVEN.CODGER") > -1))
		{
			throw new IllegalStateException("Para utilizar o filtro 'Gerente de Vendedor', a meta deve ser configurada para usar 'Gerente de Vendedor' como campo significativo.");
		}

		// The filter is ANDed onto the existing where clause, and its parameters are appended
		// after the ones already in the query, so the placeholders in the expression must come in
		// that order.
		query.where().and(expression.toString());
		query.addParametros(filtro.params);
	}

	public static boolean podeTerRateio(final DynamicVO configuracaoMetaVO)
	{
		// Apportionment is possible when result center, project or nature is configured, or when
		// product is configured and the goal has a single period.
		if (configuracaoMetaVO.asInt("CENTRORESULTADO") > 0)
		{
			return true;
		}

		if (configuracaoMetaVO.asInt("PROJETO") > 0)
		{
			return true;
		}

		if (configuracaoMetaVO.asInt("NATUREZA") > 0)
		{
			return true;
		}

		if (configuracaoMetaVO.asInt("PRODUTO") > 0 && ehPeriodoUnico(configuracaoMetaVO))
		{
			return true;
		}

		return false;
	}

	public static boolean temCriterioRateio() throws Exception
	{
		final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		final FinderWrapper finder = new FinderWrapper("CriterioRateio", "this.AUTOMATICO = 'S'");
		// The automatic-criterion lookup runs before the approval check, so the database is
		// queried even when approval levels exist.
		Collection<PersistentLocalEntity> criterioRateio = dwfFacade.findByDynamicFinder(finder);
		// True only when the installation has no approval levels and at least one automatic
		// apportionment criterion exists.
		return !temNivelAprovacao() && !criterioRateio.isEmpty();
	}

	public static boolean considerarProvisaoBaixada()
	{
		return false;
	}

	public static Case receitaDespesaComercial()
	{
		// Gives the sign of an item: the operation's RECDESP when it is 1 or -1, otherwise 1 for
		// reserved items, otherwise ATUALESTOQUE negated; for example RECDESP 0, RESERVA 'N' and
		// ATUALESTOQUE -1 give 1.
		final Case sqlCase = QueryBuilder._case();
		sqlCase.when("TME.RECDESP = 1 OR TME.RECDESP = -1").then("TME.RECDESP");
		sqlCase.when("ITE.RESERVA = 'S'").then("1");
		sqlCase._else("(ITE.ATUALESTOQUE * -1)");
		return sqlCase;
	}

	public static Expression buildPeriodo(final DynamicVO configuracaoMetaVO) throws Exception
	{
		// PERIODO is used as an index into the enum values; a value outside the range throws
		// ArrayIndexOutOfBoundsException.
		final TimeUtils.TipoPeriodo tipoPeriodo = TimeUtils.TipoPeriodo.values()[configuracaoMetaVO.asInt("PERIODO")];
		final String tipoMeta = configuracaoMetaVO.asString("TIPMETA");

		String campoData = null;

		// Commercial goals take their date from TGFCAB and financial goals from FIN, following the
		// configured TIPODATA.
		if (TipoMeta.COMERCIAL.equals(tipoMeta))
		{
			campoData = getDataComercial(configuracaoMetaVO);
		} else if (TipoMeta.FINANCEIRA.equals(tipoMeta))
		{
			campoData = getDataFinanceiro(configuracaoMetaVO);
		}

		// Any dialect other than the two handled below throws IllegalStateException.
		final int tipoBanco = EntityFacadeFactory.getDWFFacade().getJdbcWrapper().getDialect();

		// 0 = Oracle, 1 = SQL Server
		if (tipoBanco == 0)
		{
			return new Expression(buildPeriodoForOracle(tipoPeriodo, campoData));
		} else if (tipoBanco == 1)
		{
			return new Expression(buildPeriodoForSqlServer(tipoPeriodo, campoData));
		} else
		{
			throw new IllegalStateException("Tipo de Banco de Dados Desconhecido");
		}
	}

	/**
	 * Gera a expressão SQL (Oracle) que obtém o início do período com base na data.
	 * 
	 * @param tipoPeriodo
	 * @param campoData
	 * @return
	 */
	private static String buildPeriodoForOracle(final TimeUtils.TipoPeriodo tipoPeriodo, final String campoData)
	{
		// Each case gives the first date of the period that holds campoData; SEMANA uses Oracle's
		// 'D' format, whose first weekday follows the session's territory setting. PERIODO_UNICO
		// truncates to the day, the same as DIA.
		switch (tipoPeriodo)
		{
		case DIA:
			return String.format("TRUNC(%s)", campoData);
		case SEMANA:
			return String.format("TRUNC(%s, 'D')", campoData);
		case DEZENA:
			// For day 25, (25-1)/10 truncates to 2, DECODE falls to its default 20, and month
			// start plus 20 is day 21; days 1 to 10 add 0 and days 11 to 20 add 10.
			return String.format("TRUNC(%s, 'MM') + DECODE(TRUNC((TO_CHAR(%s,'DD')-1)/10),0,0,1,10,20)", campoData, campoData);
		case QUINZENA:
			// Day 16 gives (16-1)/15 truncated to 1, which DECODE maps to 15, so the result is day
			// 16; days 1 to 15 stay on day 1.
			return String.format("TRUNC(%s, 'MM') + DECODE(TRUNC((TO_CHAR(%s,'DD')-1)/15),0,0,15)", campoData, campoData);
		case MES:
			return String.format("TRUNC(%s, 'MM')", campoData);
		case BIMESTRE:
			// Month 5 gives (5-1)/2 = 2, times 2 is 4, and adding 4 months to 1 January gives 1
			// May; the quadrimester and semester cases use 4 and 6 the same way.
			return String.format("ADD_MONTHS(TRUNC(%s, 'YYYY'), TRUNC((TO_CHAR(%s, 'MM')-1) / 2) * 2)", campoData, campoData);
		case TRIMESTRE:
			return String.format("TRUNC(%s, 'Q')", campoData);
		case QUADRIMESTRE:
			return String.format("ADD_MONTHS(TRUNC(%s, 'YYYY'), TRUNC((TO_CHAR(%s, 'MM')-1) / 4) * 4)", campoData, campoData);
		case SEMESTRE:
			return String.format("ADD_MONTHS(TRUNC(%s, 'YYYY'), TRUNC((TO_CHAR(%s, 'MM')-1) / 6) * 6)", campoData, campoData);
		case ANO:
			return String.format("TRUNC(%s, 'YYYY')", campoData);
		case PERIODO_UNICO:
			return String.format("TRUNC(%s)", campoData);
		default:
			throw new IllegalArgumentException("Tipo de Data Inválido!");
		}
	}

	/**
	 * Casting a datetime to float and flooring it drops the time of day, which is the base for the
	 * day, week, ten-day, fortnight and month cases.
	 */
	private static String buildPeriodoForSqlServer(final TimeUtils.TipoPeriodo tipoPeriodo, final String campoData)
	{
		switch (tipoPeriodo)
		{
		case DIA:
			return String.format("cast(floor(CAST(%s AS float)) as datetime)", campoData);
		case SEMANA:
			// With SQL Server's default DATEFIRST, a Wednesday has dw 4, so subtracting 4 and
			// adding 2 lands on the Monday; another DATEFIRST setting moves the result.
			return String.format("cast(floor(CAST(%s AS float)) as datetime) - DatePart(dw,%s) + 2 ", campoData, campoData);
		case DEZENA:
			// Subtracting the day number gives the last day of the previous month, and the CASE
			// adds 1, 11 or 21; day 25 minus 25 plus 21 is day 21.
			return String.format("cast(floor(CAST(%s AS float)) as datetime) - day(%s) + case when day(%s) <= 10 then 1 when day(%s) <= 20 then 11 else 21 end",
					campoData, campoData, campoData, campoData);
		case QUINZENA:
			return String.format("cast(floor(CAST(%s AS float)) as datetime) - day(%s) + case when day(%s) <= 15 then 1 else 16 end", campoData, campoData, campoData);
		case MES:
			return String.format("cast(floor(CAST(%s AS float)) as datetime) - day(%s) + 1", campoData, campoData);
		case BIMESTRE:
			// dateadd from 0 counts months from 1 January 1900; for 10 May 2020 that is 120*12 +
			// ((5-1)/2)*2 = 1444 months, which is 1 May 2020.
			return String.format("dateadd(month,((year(%s)-1900)*12)+( floor((month(%s)-1) / 2) * 2 ),0)", campoData, campoData);
		case TRIMESTRE:
			return String.format("dateadd(month,((year(%s)-1900)*12)+( floor((month(%s)-1) / 3) * 3 ),0)", campoData, campoData);
		case QUADRIMESTRE:
			return String.format("dateadd(month,((year(%s)-1900)*12)+( floor((month(%s)-1) / 4) * 4 ),0)", campoData, campoData);
		case SEMESTRE:
			return String.format("dateadd(month,((year(%s)-1900)*12)+( floor((month(%s)-1) / 6) * 6 ),0)", campoData, campoData);
		case ANO:
			// Adds only the whole years to 1900, giving 1 January of the date's year.
			return String.format("dateadd(month,((year(%s)-1900)*12),0)", campoData);
		case PERIODO_UNICO:
			return String.format("cast(floor(CAST(%s AS float)) as datetime)", campoData);
		default:
			throw new IllegalArgumentException("Tipo de Data Inválido!");
		}
	}

	public static String buildQtdComercial(final DynamicVO configuracaoMetaVO)
	{
		Expression qtdComercial = null;
		// Gross weight is checked first, so a single-period goal that uses gross weight still sums
		// QTDNEG times PESOBRUTO and not the remaining quantity.
		if (TipoQuantidade.PESO_BRUTO.equals(configuracaoMetaVO.asString("TIPQTD")))
		{
			qtdComercial = QueryBuilder.sum("ITE.QTDNEG * PRO.PESOBRUTO").as("QTD");
		} else if (ehPeriodoUnico(configuracaoMetaVO)) // A qtddade/valor deve ser proporcional, com base na qtd/valor a entregar.
		{
			// In a single period only the undelivered quantity counts, with a negative sign for
			// TIPMOV 'E'; QTDNEG 10 and QTDENTREGUE 4 on an 'E' note add -6.
			final Case tipMov = QueryBuilder._case().when("TGFCAB.TIPMOV = 'E'").then("-1")._else("1");
			final Expression qtd = QueryBuilder.exp("(ITE.QTDNEG - ITE.QTDENTREGUE)");
			qtdComercial = QueryBuilder.sum(qtd.multiply(tipMov)).as("QTD");
		} else
		{
			qtdComercial = QueryBuilder.sum("ITE.QTDNEG").as("QTD");
		}

		return qtdComercial.toString();
	}

	public static String buildValorComercial(final DynamicVO configuracaoMetaVO) throws Exception
	{
		Expression valorComercial = null;
		if (TipoValor.VALOR.equals(configuracaoMetaVO.asString("TIPVLR")))
		{
			if (ehPeriodoUnico(configuracaoMetaVO)) // A qtddade/valor deve ser proporcional, com base na qtd/valor a entregar.
			{
				// The item total is prorated by the undelivered share; a total of 100 with QTDNEG
				// 10 and 4 delivered adds 100/10*6 = 60.
				valorComercial = QueryBuilder.sum(totalItem().divided("ITE.QTDNEG").multiply("(ITE.QTDNEG - ITE.QTDENTREGUE)")).as("VALOR");
			} else
			{
				valorComercial = QueryBuilder.sum(totalItem()).as("VALOR");
			}
		} else
		{
			// The session is opened before MargemContribuicaoHelper receives the wrapper and
			// closed after both build calls, so the profit and margin SQL is produced inside it.
			final JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			final MargemContribuicaoHelper mcHelper = new MargemContribuicaoHelper(jdbc);

			if (TipoValor.LUCRO.equals(configuracaoMetaVO.asString("TIPVLR")))
			{
				// The helper's SQL refers to TGFPRO, renamed here to the PRO alias that the other
				// item fragments use, such as PRO.PESOBRUTO.
				valorComercial = new Expression(mcHelper.buildLucro().replace("TGFPRO", "PRO"));
			} else if (TipoValor.MARGEM_CONTRIBUICAO.equals(configuracaoMetaVO.asString("TIPVLR")))
			{
				valorComercial = new Expression(mcHelper.buildMargem().replace("TGFPRO", "PRO"));
			}

			JdbcWrapper.closeSession(jdbc);
		}
		return valorComercial.toString();
	}

	public static Expression totalItemBruto()
	{
		// Net item amount: total minus discount and VLRREPRED, plus VLRSUBST and VLRIPI.
		return new Expression("(ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)");
	}

	public static Expression totalItem()
	{
		// Scaled by VCA.INDITENS, so any query using totalItem or buildValorComercial with a VALOR
		// type must join a VCA alias.
		return totalItemBruto().multiply("VCA.INDITENS");
	}

	/**
	 * Codes compared with the TIPODATA field of the configuration.
	 */
	public interface TipoData
	{
		String NEGOCIACAO = "N";
		String VENCIMENTO = "V";
		String BAIXA = "B";
		String LANCAMENTO = "L";
	}

	public interface TipoValor
	{
		String VALOR = "V";
		String LUCRO = "L";
		String MARGEM_CONTRIBUICAO = "M";
	}

	public interface TipoQuantidade
	{
		String PESO_BRUTO = "P";
	}

	public interface TipoMeta
	{
		String COMERCIAL = "C";
		String FINANCEIRA = "F";
	}

	public static Query rateioComercial()
	{
		// A correlated subquery over apportionment rows of origin 'E' that match the outer
		// TGFCAB.NUNOTA; it is only valid inside a query with TGFCAB in scope.
		return QueryBuilder.select("R2.NUFIN").//
				from("TGFRAT R2").//
				where("R2.ORIGEM = 'E'").//
				and("R2.NUFIN = TGFCAB.NUNOTA").//
				end();
	}

	public static Query rateioFinanceiro()
	{
		// Same shape for origin 'F' rows, correlated to the outer FIN.NUFIN.
		return QueryBuilder.select("R1.NUFIN").//
				from("TGFRAT R1").//
				where("R1.ORIGEM = 'F'").//
				and("R1.NUFIN = FIN.NUFIN").//
				end();
	}

	public static Query rateioFinanceiroNotas()
	{
		// Matches origin 'E' apportionments against FIN.NUNOTA, linking a title to the
		// apportionment of the note it came from.
		return QueryBuilder.select("R2.NUFIN").//
				from("TGFRAT R2").//
				where("R2.ORIGEM = 'E'").//
				and("R2.NUFIN = FIN.NUNOTA").//
				end();
	}

	public static Query criterioRateioComercial()
	{
		// Returns a row only when an automatic criterion matches the note's nature, cost center
		// and project all at once.
		final Query criterioRateio = QueryBuilder.select("1").from("TGFCRI C1").where("C1.AUTOMATICO = 'S'").end();
		criterioRateio.where().and("C1.CODNAT = TGFCAB.CODNAT");
		criterioRateio.where().and("C1.CODCENCUS = TGFCAB.CODCENCUS");
		criterioRateio.where().and("C1.CODPROJ = TGFCAB.CODPROJ");
		return criterioRateio;
	}

	public static Query criterioRateioFinanceiro()
	{
		final Query criterioRateio = QueryBuilder.select("1").from("TGFCRI C1").where("C1.AUTOMATICO = 'S'").end();
		criterioRateio.where().and("C1.CODNAT = FIN.CODNAT");
		criterioRateio.where().and("C1.CODCENCUS = FIN.CODCENCUS");
		criterioRateio.where().and("C1.CODPROJ = FIN.CODPROJ");
		return criterioRateio;
	}

	/**
	 * SIGN gives -1, 0 or 1 from NURENEG for provisions; every other title uses its own RECDESP as
	 * the sign.
	 */
	public static Expression receitaDespesaFinanceiro()
	{
		// Provisões (RECDESP = 0) usam o sinal de NURENEG.
		return QueryBuilder._case().when("FIN.RECDESP = 0").then("SIGN(FIN.NURENEG)")._else("FIN.RECDESP");
	}

	public static Query somaImpostoFinanceiro()
	{
		// A scalar subquery summing TIPIMP -1 taxes of the outer title; with no matching rows SQL
		// SUM yields NULL.
		return QueryBuilder.select(QueryBuilder.sum("VALOR")).//
				from("TGFIMF I").//
				where("I.NUFIN = FIN.NUFIN").//
				and("I.TIPIMP = -1").//
				end();
	}

	/**
	 * Identifica o campo de data que será filtrada para buscar a meta, de acordo com a configuração.
	 * 
	 * @param configuracaoMetaVO
	 * @return
	 */
	public static String getDataFinanceiro(final DynamicVO configuracaoMetaVO)
	{
		// A null or unknown TIPODATA returns null.
		final String tipoData = configuracaoMetaVO.asString("TIPODATA");
		if (TipoData.NEGOCIACAO.equals(tipoData))
		{
			return "FIN.DTNEG";
		} else if (TipoData.VENCIMENTO.equals(tipoData))
		{
			return "FIN.DTVENC";
		} else if (TipoData.BAIXA.equals(tipoData))
		{
			return "FIN.DHBAIXA";
		} else if (TipoData.LANCAMENTO.equals(tipoData))
		{
			return "FIN.DHMOV";
		}
		return null;
	}

	public static String getDataComercial(final DynamicVO configuracaoMetaVO)
	{
		// Only 'L' selects DTMOV; any other value, null included, falls back to DTNEG.
		if (TipoData.LANCAMENTO.equals(configuracaoMetaVO.asString("TIPODATA")))
		{
			return "TGFCAB.DTMOV";
		}
		return "TGFCAB.DTNEG";
	}

	public static ConfiguradorCampos carregaConfiguracoesCampos(final DynamicVO configuracaoMetaVO) throws Exception
	{
		// The constructor and loader are private, so this is the only way to get a loaded
		// configurator.
		final ConfiguradorCampos configurador = new ConfiguradorCampos();
		configurador.carregaConfiguracao(configuracaoMetaVO);
		return configurador;
	}

	/**
	 * Each map is a TreeMap keyed by the position of a field in the configuration, so the getters
	 * iterate in ascending position order and the three maps share the same keys.
	 */
	public static class ConfiguradorCampos
	{
		private Map<Integer, String> camposSelectPorOrdem;
		private Map<Integer, String> camposGroupByPorOrdem;
		private Map<Integer, String> camposNaoQualificadosPorOrdem;

		private ConfiguradorCampos()
		{
			camposSelectPorOrdem = new TreeMap<>();
			camposGroupByPorOrdem = new TreeMap<>();
			camposNaoQualificadosPorOrdem = new TreeMap<>();
		}

		/**
		 * Mapeia as configurações de qual campo deve ser lançado em cada atributo de campo.
		 */
		private void carregaConfiguracao(final DynamicVO configuracaoMetaVO) throws Exception
		{
			final String tipoMeta = configuracaoMetaVO.asString("TIPMETA");

			// Every configuration field holds a position, with 0 meaning not used; two fields with
			// the same position share one key and the later put wins, so REGIAO and CIDADE both at
			// 1 leave PAR.CODCID.
			camposSelectPorOrdem.put(configuracaoMetaVO.asInt("REGIAO"), "PAR.CODREG");
			camposSelectPorOrdem.put(configuracaoMetaVO.asInt("CIDADE"), "PAR.CODCID");
			camposSelectPorOrdem.put(configuracaoMetaVO.asInt("UF"), "CID.UF");
			camposSelectPorOrdem.put(configuracaoMetaVO.asInt("PAIS"), "UFS.CODPAIS");
			camposSelectPorOrdem.put(configuracaoMetaVO.asInt("PERFIL"), "PAR.CODTIPPARC");

			if (TipoMeta.COMERCIAL.equals(tipoMeta))
			{
				camposSelectPorOrdem.put(configuracaoMetaVO.asInt("CENTRORESULTADO"), "TGFCAB.CODCENCUS");
				camposSelectPorOrdem.put(configuracaoMetaVO.asInt("NATUREZA"), "TGFCAB.CODNAT");
				camposSelectPorOrdem.put(configuracaoMetaVO.asInt("PROJETO"), "TGFCAB.CODPROJ");
				camposSelectPorOrdem.put(configuracaoMetaVO.asInt("VENDEDOR"), "TGFCAB.CODVEND");
				camposSelectPorOrdem.put(configuracaoMetaVO.asInt("CODPARC"), "TGFCAB.CODPARC");
				camposSelectPorOrdem.put(configuracaoMetaVO.asInt("EMPRESA"), "ITE.CODEMP");
				camposSelectPorOrdem.put(configuracaoMetaVO.asInt("CONTROLE"), "ITE.CONTROLE");
				camposSelectPorOrdem.put(configuracaoMetaVO.asInt("LOCAL"), "ITE.CODLOCALORIG");
				camposSelectPorOrdem.put(configuracaoMetaVO.asInt("PRODUTO"), "ITE.CODPROD");
				camposSelectPorOrdem.put(configuracaoMetaVO.asInt("GRUPO"), "PRO.CODGRUPOPROD");
				camposSelectPorOrdem.put(configuracaoMetaVO.asInt("MARCA"), "PRO.MARCA");
				camposSelectPorOrdem.put(configuracaoMetaVO.asInt("VENDITEM"), "ITE.CODVEND");

				final int codVend = configuracaoMetaVO.asInt("VENDITEM");
				final int codExec = configuracaoMetaVO.asInt("EXECUTANTE");
				// When either item seller or executor is 0, the executor column is aliased CODVEND
				// to fill the seller's slot; if EXECUTANTE itself is 0 the entry lands on key 0
				// and is removed below.
				if (codVend != 0 && codExec != 0) // Coluna diferente.
				{
					camposSelectPorOrdem.put(configuracaoMetaVO.asInt("EXECUTANTE"), "ITE.CODEXEC");
				} else
				{
					// Caso contrário, o executante ocupa a coluna de vendedor.
					camposSelectPorOrdem.put(configuracaoMetaVO.asInt("EXECUTANTE"), "ITE.CODEXEC AS CODVEND");
				}

				final int codGer = configuracaoMetaVO.asInt("CODGER");
				if (codGer != 0)
				{
					// With both configured, two manager columns are emitted, the executor's
					// through a VEX alias the caller must join; with neither, no manager column is
					// added even if CODGER has a position.
					if (codVend != 0 && codExec != 0) // Colunas distintas: gerente do vendedor e do executante.
					{
						camposSelectPorOrdem.put(codGer, "TGFVEN.CODGER, VEX.CODGER AS GEREXEC");
					} else if (codVend != 0 || codExec != 0)
					{
						// Apenas um vendedor configurado.
						camposSelectPorOrdem.put(codGer, "TGFVEN.CODGER");
					}
				}
			} else // Metas Financeiras.
			{
				// Financial goals map the same fields to FIN columns and add GRUPONAT through
				// TGFNAT.
				camposSelectPorOrdem.put(configuracaoMetaVO.asInt("EMPRESA"), "FIN.CODEMP");
				camposSelectPorOrdem.put(configuracaoMetaVO.asInt("CENTRORESULTADO"), "FIN.CODCENCUS");
				camposSelectPorOrdem.put(configuracaoMetaVO.asInt("NATUREZA"), "FIN.CODNAT");
				camposSelectPorOrdem.put(configuracaoMetaVO.asInt("GRUPONAT"), "TGFNAT.CODGRUPONAT");
				camposSelectPorOrdem.put(configuracaoMetaVO.asInt("PROJETO"), "FIN.CODPROJ");
				camposSelectPorOrdem.put(configuracaoMetaVO.asInt("VENDEDOR"), "FIN.CODVEND");
				camposSelectPorOrdem.put(configuracaoMetaVO.asInt("CODPARC"), "FIN.CODPARC");
				camposSelectPorOrdem.put(configuracaoMetaVO.asInt("CODGER"), "TGFVEN.CODGER");
			}

			// Remove os campos não configurados (ordem 0).
			camposSelectPorOrdem.remove(0);

			// Configura o group by, tirando as aliases.
			for (final Map.Entry<Integer, String> entry : camposSelectPorOrdem.entrySet())
			{
				final String campo = entry.getValue();

				// The group-by cannot carry aliases, so the text is cut at the first uppercase
				// "AS" found anywhere past index 0; "ITE.CODEXEC AS CODVEND" becomes
				// "ITE.CODEXEC".
				final int indiceAs = campo.indexOf("AS");
				if (indiceAs > 0)
				{
					camposGroupByPorOrdem.put(entry.getKey(), campo.substring(0, indiceAs).trim());
				} else
				{
					camposGroupByPorOrdem.put(entry.getKey(), campo);
				}
			}

			// Nomes dos campos sem o prefixo da tabela.
			for (final Map.Entry<Integer, String> entry : camposGroupByPorOrdem.entrySet())
			{
				final String campo = entry.getValue();
				// Only the prefix before the first dot is dropped, so "ITE.CODEXEC" becomes
				// "CODEXEC"; text with no dot is kept whole.
				final int indicePonto = campo.indexOf(".");
				if (indicePonto > 0)
				{
					camposNaoQualificadosPorOrdem.put(entry.getKey(), campo.substring(indicePonto + 1).trim());
				} else
				{
					camposNaoQualificadosPorOrdem.put(entry.getKey(), campo.trim());
				}
			}

			// Este método deve ficar aqui, pois depende do resto.
			aplicaCamposSubstitutos(configuracaoMetaVO);
		}

		/**
		 * Metas de tgfcab que possuem um campo substituto, substitui pelo especificado (SOMENTE se tiver algo).
		 * 
		 * @param configuracaoMetaVO
		 * @throws Exception
		 */
		private void aplicaCamposSubstitutos(final DynamicVO configuracaoMetaVO) throws Exception
		{
			// Reads the bare names built above, which is why it must run after both loops.
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			final String where = "this.CODMETA = ? AND trim(this.CODCAMPO) IS NOT NULL AND trim(this.CAMPOSUBSTITUTO) IS NOT NULL";
			final FinderWrapper finder = new FinderWrapper("CampoSubstituto", where, new Object[] { configuracaoMetaVO.asBigDecimal("CODMETA") });
			final Collection<DynamicVO> camposSubstitutos = dwfFacade.findByDynamicFinderAsVO(finder);

			for (final DynamicVO campoSubstitutoVO : camposSubstitutos)
			{
				final String campoOriginal = campoSubstitutoVO.asString("CODCAMPO");
				// CODCAMPO names a configuration field whose value is its position; substitutes
				// for unused fields, at position 0, are skipped.
				final int indiceCampo = configuracaoMetaVO.asInt(campoOriginal);
				if (indiceCampo > 0)
				{
					final String campoSubstituto = campoSubstitutoVO.asString("CAMPOSUBSTITUTO");
					camposGroupByPorOrdem.put(indiceCampo, campoSubstituto);
					// The substitute is aliased to the original bare name so the result column
					// keeps its name; with REGIAO at position 2, key 2 of the select map becomes
					// the substitute followed by "AS CODREG", while the bare-name map is left as
					// it was.
					camposSelectPorOrdem.put(indiceCampo, campoSubstituto + " AS " + camposNaoQualificadosPorOrdem.get(indiceCampo));
				}
			}
		}

		/**
		 * Indica se depois que todas as substituições forem aplicadas, o TSIREG ainda continuará participando, ou seja, se o campo substituto configurado
		 * for do TSIREG.
		 * 
		 * @param configuracaoMetaVO
		 * @return
		 * @throws Exception
		 */
		public static boolean isRegiaoCampoSubstituto(final DynamicVO configuracaoMetaVO) throws Exception
		{
			// Static and independent of any instance: true when a substitute for this goal starts
			// with "TSIREG." and its original field has a position above zero.
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			final String where = "(this.CODMETA = ?) AND (trim(this.CODCAMPO) IS NOT NULL) AND (trim(this.CAMPOSUBSTITUTO) LIKE 'TSIREG.%')";
			final FinderWrapper finder = new FinderWrapper("CampoSubstituto", where, new Object[] { configuracaoMetaVO.asBigDecimal("CODMETA") });
			final Collection<DynamicVO> camposSubstitutos = dwfFacade.findByDynamicFinderAsVO(finder);

			for (final DynamicVO campoSubstitutoVO : camposSubstitutos)
			{
				if (configuracaoMetaVO.asInt(campoSubstitutoVO.asString("CODCAMPO")) > 0)
				{
					return true;
				}
			}

			return false;
		}

		public Map<Integer, String> getCamposNaoQualificados()
		{
			// Each getter returns a read-only view of the live map rather than a copy, in
			// ascending position order.
			return Collections.unmodifiableMap(camposNaoQualificadosPorOrdem);
		}

		public Map<Integer, String> getCamposSelect()
		{
			return Collections.unmodifiableMap(camposSelectPorOrdem);
		}

		public Map<Integer, String> getCamposGroupBy()
		{
			return Collections.unmodifiableMap(camposGroupByPorOrdem);
		}
	}
}
