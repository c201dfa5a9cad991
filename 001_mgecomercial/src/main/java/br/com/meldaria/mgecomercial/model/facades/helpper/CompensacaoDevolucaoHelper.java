/*
 * Offsets a return title against a set of pending financial titles and settles each one.
 * compensarDevolucao builds the helper, then init loads the user, a new return number and the
 * operation types to use. Then compensar loads the titles and rejects any in a foreign currency.
 * It works out a settlement amount for each title, by manual fill or by proportion, and adds the
 * return title with the sum. Each positive amount is settled through BaixaHelper, and the title
 * numbers are sorted into the three result lists read by the getters.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgecomercial.model.facades.CompensacaoDevolucaoSPBean;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.BusinessException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CompensacaoDevolucaoHelper {
	
	/**
	 * 64 significant digits with HALF_UP rounding keep ratios and products exact enough before the
	 * final rounding to 2 places.
	 */
	private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);

	/**
	 * These are the RECDESP values that select the expense or revenue operation type in
	 * baixaFinanceiro.
	 */
	private static final int DESPESA = -1;
	private static final int RECEITA = 1;
	
	/**
	 * Titles settled without pending releases, titles whose settlement left releases pending, and
	 * the numbers of new pending titles that the settlements created.
	 */
	private final List<BigDecimal> baixados;
	private final List<BigDecimal> naoBaixadosLibPendente;
	private final List<BigDecimal> pendentes;
	
	/**
	 * Maps each title number (NUFIN) to its settlement amount. After calculaTotalCompensado it
	 * also holds the return title with the summed total.
	 */
	private final Map<BigDecimal, BigDecimal> valorBaixaPorFinanceiro;
	private final CompensacaoDevolucaoSPBean.TipoCompensacao tipoCompensacao;
	
	/**
	 * A single number from init, stamped on every settlement of this run.
	 */
	private BigDecimal numeroDevolucao;
	private BigDecimal topBaixaReceita;
	private BigDecimal topBaixaDespesa;
	private BigDecimal codigoUsuario;

	public static CompensacaoDevolucaoHelper compensarDevolucao(BigDecimal nufinDevolucao,
			Collection<BigDecimal> numerosPendencias, CompensacaoDevolucaoSPBean.TipoCompensacao tipoCompensacao)
			throws Exception {
		
		CompensacaoDevolucaoHelper helper = new CompensacaoDevolucaoHelper(tipoCompensacao);
		// init must run before compensar, because baixaFinanceiro reads codigoUsuario,
		// numeroDevolucao and both operation types.
		helper.init();
		helper.compensar(nufinDevolucao, numerosPendencias);
		return helper;
	}

	private CompensacaoDevolucaoHelper(CompensacaoDevolucaoSPBean.TipoCompensacao tipoCompensacao) {
		this.tipoCompensacao = tipoCompensacao;
		this.baixados = new ArrayList<BigDecimal>();
		this.naoBaixadosLibPendente = new ArrayList<BigDecimal>();
		this.pendentes = new ArrayList<BigDecimal>();
		this.valorBaixaPorFinanceiro = new HashMap<BigDecimal, BigDecimal>();
	}

	private void init() throws Exception {
		codigoUsuario = ((AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getUserID();
		numeroDevolucao = ComercialUtils.pegaCodigoTGFNUM("NUDEV", "Financeiro", "TGFFIN");
		topBaixaReceita = (BigDecimal) MGECoreParameter.getParameter("com.compensacao.devolucao.baixa.top.receita");
		topBaixaDespesa = (BigDecimal) MGECoreParameter.getParameter("com.compensacao.devolucao.baixa.top.despesa");
	}

	private void compensar(BigDecimal nufinDevolucao, Collection<BigDecimal> numerosPendencia) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		
		// VLRLIQUIDO is read from this entity without a null check, so nufinDevolucao must exist.
		DynamicVO devolucaoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro", nufinDevolucao);
		// Manual mode uses up the total in the order this finder returns the pendencies.
		FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUFIN inCollection[0]",
				new Object[] { numerosPendencia });
		Collection<DynamicVO> pendencias = dwfFacade.findByDynamicFinderAsVO(finder);
		Iterator<DynamicVO> iterator2 = pendencias.iterator();
		
		while (iterator2.hasNext()) {
			DynamicVO finVo = (DynamicVO) iterator2.next();
			
			// Every pendency is checked before anything is settled. A null CODMOEDA also fails the
			// equals check and aborts.
			if (!BigDecimal.ZERO.equals(finVo.asBigDecimal("CODMOEDA"))) {
				StringBuffer buf = new StringBuffer();
				buf.append(
						"Rotina de Compensação de devolução, não está preparada para compensar títulos em moeda!");
				buf.append("\n").append("NUFIN: ").append(finVo.asLong("NUFIN"));
				throw (BusinessException) SKError.registry(TSLevel.ERROR, "COM_E00659",
						new BusinessException(buf.toString()));
			}
		}
		
		// abs makes the total positive whatever sign the stored liquid value has.
		BigDecimal totalDevolucao = devolucaoVO.asBigDecimal("VLRLIQUIDO").abs();
		if (tipoCompensacao == CompensacaoDevolucaoSPBean.TipoCompensacao.MANUAL) {
			calculaManual(pendencias, totalDevolucao);
		} else {
			calculaProporcional(pendencias, totalDevolucao);
		}
		
		// This must come after the per-pendency amounts, because it sums every entry present at
		// that point.
		calculaTotalCompensado(nufinDevolucao);
		
		baixarCompensacoes();
	}

	private void calculaManual(Collection<DynamicVO> pendencias, BigDecimal totalDevolucao) {
		// Passing false means no shortfall is pushed onto the last pendency.
		valorBaixaPorFinanceiro.putAll(getValorBaixaPorFinanceiro(pendencias, totalDevolucao, false));
	}

	/**
	 * Gives each pendency the smaller of its absolute value and what is left of the total. For
	 * example, a total of 100 with pendencies of 60 and 70 yields 60 and 40. With compDevAcerto
	 * true, any shortfall goes to the last item: a total of 100 with pendencies of 30 and 50
	 * yields 30 and 70. compDevAcerto is unboxed, so it must not be null.
	 */
	public static Map<BigDecimal, BigDecimal> getValorBaixaPorFinanceiro(Collection<DynamicVO> pendencias,
			BigDecimal totalDevolucao, Boolean compDevAcerto) {
		
		LinkedHashMap<BigDecimal, BigDecimal> valorBaixaPorFinanceiro = new LinkedHashMap<BigDecimal, BigDecimal>();
		
		Iterator<DynamicVO> iterator = pendencias.iterator();
		// Rounding to 2 places first keeps the subtraction in the loop at cent precision.
		BigDecimal valorRestante = BigDecimalUtil.getRounded(totalDevolucao, 2);
		
		BigDecimal totalVlrBaixa = BigDecimal.ZERO;
		
		// Once the total is used up, the remaining pendencies get no map entry at all.
		while (iterator.hasNext() && valorRestante.doubleValue() > 0) {
			
			DynamicVO pendenciaVO = iterator.next();
			BigDecimal nufinPendencia = pendenciaVO.asBigDecimal("NUFIN");
			BigDecimal valorBaixa = calculaValorBaixaManual(pendenciaVO, valorRestante);

			totalVlrBaixa = totalVlrBaixa.add(valorBaixa);
			
			// The test uses the running sum before the adjustment, and it only fires on the final
			// pendency.
			if (compDevAcerto && (totalVlrBaixa.compareTo(totalDevolucao) < 0 && !iterator.hasNext())) {
				BigDecimal diffValores = BigDecimalUtil.getRounded(totalDevolucao.subtract(totalVlrBaixa), 2);
				valorBaixa = valorBaixa.add(diffValores);
			}
			
			valorBaixaPorFinanceiro.put(nufinPendencia, valorBaixa);
						
			valorRestante = valorRestante.subtract(valorBaixa);
		}
		
		return valorBaixaPorFinanceiro;
	}
	
	private void calculaTotalCompensado(BigDecimal nufinDevolucao) {
		BigDecimal totalCompensado = BigDecimal.ZERO;
		// The return title's own key is not present yet, so only pendency amounts are summed.
		for (BigDecimal valorBaixa : valorBaixaPorFinanceiro.values()) {
			totalCompensado = totalCompensado.add(valorBaixa);
		}
		
		valorBaixaPorFinanceiro.put(nufinDevolucao, totalCompensado);
	}

	/**
	 * Caps the amount at the remaining total, then rounds to 2 places. For example, a value of 70
	 * with 40 remaining gives 40.00.
	 */
	private static BigDecimal calculaValorBaixaManual(DynamicVO pendenciaVO, BigDecimal valorRestante) {
		BigDecimal valorBaixa = pendenciaVO.asBigDecimal("VLRLIQUIDO").abs();
		if (valorBaixa.compareTo(valorRestante) > 0) {
			valorBaixa = valorRestante;
		}

		valorBaixa = BigDecimalUtil.getRounded(valorBaixa, 2);
		return valorBaixa;
	}

	/**
	 * Each pendency gets its absolute value times total/sum, and the existing comment explains the
	 * cap at 1. For example, a total of 50 with pendencies of 60 and 40 gives a ratio of 0.5, so
	 * 30 and 20. Rounding overshoot is taken off the current item: a total of 0.05 with three
	 * pendencies of 0.03 rounds each to 0.02. The running sum then reaches 0.06, so the third
	 * becomes 0.01.
	 */
	private void calculaProporcional(Collection<DynamicVO> pendencias, BigDecimal totalDevolucao) {
		BigDecimal proporcao = calcularProporcaoTotalDevolucaoSomaPendencias(pendencias, totalDevolucao);
		/*
		 * Se a proporção calculada for maior que 1 significa que o total de devolução pode ser maior que a soma das pendencias.
		 * Neste caso a proporção será considerada 1.
		 */
		if (proporcao.doubleValue() > 1) {
			proporcao = BigDecimal.ONE;
		}
		
		BigDecimal totalVlrBaixa = BigDecimal.ZERO;
		
		BigDecimal diffValores = BigDecimal.ZERO;
		
		for (DynamicVO pendenciaVO : pendencias) {
			BigDecimal valorPendencia = pendenciaVO.asBigDecimal("VLRLIQUIDO").abs();
			BigDecimal valorBaixa = valorPendencia.multiply(proporcao, MATH_CTX);
			valorBaixa = BigDecimalUtil.getRounded(valorBaixa, 2);

			totalVlrBaixa = totalVlrBaixa.add(valorBaixa);

			// totalVlrBaixa is not reduced after the subtraction.
			if (totalVlrBaixa.compareTo(totalDevolucao) > 0) {
				diffValores = totalVlrBaixa.subtract(totalDevolucao);
				valorBaixa = valorBaixa.subtract(diffValores);
			}
			
			BigDecimal nufinPendencia = pendenciaVO.asBigDecimal("NUFIN");
			valorBaixaPorFinanceiro.put(nufinPendencia, valorBaixa);
		}
	}

	/**
	 * Sums absolute liquid values. An empty collection or an all-zero sum makes the division
	 * throw, and that error is re-registered as COM_E00658.
	 */
	public static BigDecimal calcularProporcaoTotalDevolucaoSomaPendencias(Collection<DynamicVO> pendencias, BigDecimal totalDevolucao) {
		BigDecimal somaPendencias = BigDecimal.ZERO;
		for (DynamicVO pendenciaVO : pendencias) {
			BigDecimal valorPendencia = pendenciaVO.asBigDecimal("VLRLIQUIDO").abs();
			somaPendencias = somaPendencias.add(valorPendencia);
		}

		BigDecimal proporcao = null;
		
		try {
			proporcao = totalDevolucao.divide(somaPendencias, MATH_CTX);
		} catch (ArithmeticException ex) {
			throw (ArithmeticException) SKError.registry(TSLevel.ERROR, "COM_E00658", new ArithmeticException("Não é possível continuar com a Compensação de Devolução. O valor total (Valor Líquido) do(s) financeiro(s) não pode ser zero."));
		}
		return proporcao;
	}

	private void baixarCompensacoes() throws Exception {
		// This flag is placed on the Jape session before any settlement and is not cleared here.
		JapeSession.putProperty("com.compensacao.devolucao", Boolean.TRUE);
		// valorBaixaPorFinanceiro is a HashMap, so the return title may be settled before or after
		// any pendency.
		for (Map.Entry<BigDecimal, BigDecimal> entry : valorBaixaPorFinanceiro.entrySet()) {
			BigDecimal nufin = entry.getKey();
			BigDecimal valorBaixa = entry.getValue();
			// Null, zero and negative amounts are skipped, so a total of zero settles nothing.
			if (valorBaixa != null && valorBaixa.doubleValue() > 0) {
				baixaFinanceiro(nufin, valorBaixa);
			}
		}
	}

	/**
	 * Dado um financeiro e um valor, o método realiza uma baixa.
	 * 
	 * @param numeroFinanceiro
	 * @param valorBaixa
	 * @throws Exception
	 * @throws MGEModelException
	 */
	private void baixaFinanceiro(BigDecimal numeroFinanceiro, BigDecimal valorBaixa) throws Exception, MGEModelException {
	
		BaixaHelper baixaHelper = new BaixaHelper(numeroFinanceiro, codigoUsuario);
		baixaHelper.setIncluiAcertoFrete(false);
		baixaHelper.setIncluirMovimentoBancario(false);
		
		// The settlement starts from what BaixaHelper assembles for the current time, and it is
		// then overridden below.
		DadosBaixa dadosBaixa = baixaHelper.montaDadosBaixa(TimeUtils.getNow(), false, false);
		dadosBaixa.getDadosAdicionais().setNumeroDevolucao(numeroDevolucao);
		
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO financeiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro", numeroFinanceiro);

		// RECDESP values other than 1 and -1 keep the operation type set by montaDadosBaixa.
		int recDesp = financeiroVO.asInt("RECDESP");
		if (recDesp == RECEITA) {
			dadosBaixa.getDadosAdicionais().setCodTipoOperacao(topBaixaReceita);
		} else if (recDesp == DESPESA) {
			dadosBaixa.getDadosAdicionais().setCodTipoOperacao(topBaixaDespesa);
		}
		
		DadosBaixa.ValoresBaixa valoresBaixa = dadosBaixa.getValoresBaixa();
		// Amounts pass to DadosBaixa as double from here on.
		valoresBaixa.setVlrBaixa(valorBaixa.doubleValue());
		valoresBaixa.setVlrTotal(valorBaixa.doubleValue());
		
		// These are the full discount, interest and fine. They stay that way on a full settlement
		// and are replaced by proportional shares on a partial one.
		valoresBaixa.setVlrDesconto(financeiroVO.asBigDecimal("VLRDESC").doubleValue());
		valoresBaixa.setVlrJuros(financeiroVO.asBigDecimal("VLRJURO").doubleValue());
		valoresBaixa.setVlrMulta(financeiroVO.asBigDecimal("VLRMULTA").doubleValue());
		
		BigDecimal valorLiquido = financeiroVO.asBigDecimal("VLRLIQUIDO").abs();
		
		/*
		 * Dados da Pendencia
		 */
		BigDecimal valorPendencia = valorLiquido.subtract(valorBaixa);
		dadosBaixa.getDadosPendencia().setVlrTotal(valorPendencia.doubleValue());

		dadosBaixa.getDescisaoBaixa().setDescisao(4);

		// Only a partial settlement splits taxes and charges. The ratio is settled/liquid: with
		// 100 and 40 it is 1 − 0.6 = 0.4. Then a VLRINSS of 10 gives 4.00 to the settlement and 6
		// to the pendency, which makes its total 66 when INSS is withheld.
		if (valorPendencia.doubleValue() > 0) {
			BigDecimal proporcao, valor;

			proporcao = BigDecimal.ONE
					.subtract(valorPendencia.divide(valorLiquido, BigDecimalUtil.MATH_CTX));

			valor = BigDecimalUtil.getRounded(
					financeiroVO.asBigDecimal("VLRINSS").multiply(proporcao, BigDecimalUtil.MATH_CTX),
					2);

			dadosBaixa.getImpostos().setVlrInss(valor.doubleValue());
			dadosBaixa.getImpostos().setInssRetido(financeiroVO.asBoolean("INSSRETIDO"));
			dadosBaixa.getDadosPendencia()
					.setVlrInss(financeiroVO.asBigDecimal("VLRINSS").subtract(valor).doubleValue());

			if (financeiroVO.asBoolean("INSSRETIDO")) {
				dadosBaixa.getDadosPendencia().setVlrTotal(dadosBaixa.getDadosPendencia().getVlrTotal()
						+ financeiroVO.asBigDecimal("VLRINSS").subtract(valor).doubleValue());
			}

			valor = BigDecimal.ZERO;
			valor = BigDecimalUtil.getRounded(
					financeiroVO.asBigDecimal("VLRIRF").multiply(proporcao, BigDecimalUtil.MATH_CTX),
					2);
			dadosBaixa.getImpostos().setVlrIrrf(valor.doubleValue());
			dadosBaixa.getImpostos().setIrrfRetido(financeiroVO.asBoolean("IRFRETIDO"));
			dadosBaixa.getDadosPendencia()
					.setVlrIrf(financeiroVO.asBigDecimal("VLRIRF").subtract(valor).doubleValue());

			if (financeiroVO.asBoolean("IRFRETIDO")) {
				dadosBaixa.getDadosPendencia().setVlrTotal(dadosBaixa.getDadosPendencia().getVlrTotal()
						+ financeiroVO.asBigDecimal("VLRIRF").subtract(valor).doubleValue());
			}

			valor = BigDecimal.ZERO;
			valor = BigDecimalUtil.getRounded(
					financeiroVO.asBigDecimal("VLRISS").multiply(proporcao, BigDecimalUtil.MATH_CTX),
					2);

			dadosBaixa.getImpostos().setVlrIss(valor.doubleValue());
			dadosBaixa.getImpostos().setIssRetido(financeiroVO.asBoolean("ISSRETIDO"));
			dadosBaixa.getDadosPendencia()
					.setVlrIss(financeiroVO.asBigDecimal("VLRISS").subtract(valor).doubleValue());

			if (financeiroVO.asBoolean("ISSRETIDO")) {
				dadosBaixa.getDadosPendencia().setVlrTotal(dadosBaixa.getDadosPendencia().getVlrTotal()
						+ financeiroVO.asBigDecimal("VLRISS").subtract(valor).doubleValue());
			}

			valor = BigDecimal.ZERO;

			valor = BigDecimalUtil.getRounded(
					financeiroVO.asBigDecimal("VLRVENDOR").multiply(proporcao, BigDecimalUtil.MATH_CTX),
					2);
			// Unlike INSS, IRRF and ISS, the remaining vendor amount is always added to the
			// pendency total.
			dadosBaixa.getImpostos().setVlrVendor(valor.doubleValue()); // Valor Vendor
			dadosBaixa.getDadosPendencia()
					.setVlrVendor(financeiroVO.asBigDecimal("VLRVENDOR").subtract(valor).doubleValue());
			dadosBaixa.getDadosPendencia()
					.setVlrTotal(dadosBaixa.getDadosPendencia().getVlrTotal() + // Total
							financeiroVO.asBigDecimal("VLRVENDOR").subtract(valor)
									.doubleValue());

			valor = BigDecimal.ZERO;
			valor = BigDecimalUtil.getRounded(
					financeiroVO.asBigDecimal("VLRDESC").multiply(proporcao, BigDecimalUtil.MATH_CTX),
					2);
			// The discount share replaces the full discount set earlier, and its remainder always
			// increases the pendency total.
			valoresBaixa.setVlrDesconto(valor.doubleValue());
			dadosBaixa.getDadosPendencia()
					.setVlrDesconto(financeiroVO.asBigDecimal("VLRDESC").subtract(valor).doubleValue());
			dadosBaixa.getDadosPendencia().setVlrTotal(
					dadosBaixa.getDadosPendencia().getVlrTotal() + // Total
							financeiroVO.asBigDecimal("VLRDESC").subtract(valor).doubleValue());

			valor = BigDecimal.ZERO;
			valor = BigDecimalUtil.getRounded(
					financeiroVO.asBigDecimal("VLRJURO").multiply(proporcao, BigDecimalUtil.MATH_CTX),
					2);
			valoresBaixa.setVlrJuros(valor.doubleValue());

			dadosBaixa.getDadosPendencia().setVlrJuroIncluso(
					financeiroVO.asBigDecimal("VLRJURO").subtract(valor).doubleValue());

			// The remaining interest is taken off the pendency total only when TIPJURO is "1".
			if ("1".equals(financeiroVO.asString("TIPJURO"))) {

				dadosBaixa.getDadosPendencia().setVlrTotal(
						dadosBaixa.getDadosPendencia().getVlrTotal() - // Total
								financeiroVO.asBigDecimal("VLRJURO").subtract(valor)
										.doubleValue());
			}

			valor = BigDecimal.ZERO;
			valor = BigDecimalUtil.getRounded(
					financeiroVO.asBigDecimal("VLRMULTA").multiply(proporcao, BigDecimalUtil.MATH_CTX),
					2);
			valoresBaixa.setVlrMulta(valor.doubleValue());

			dadosBaixa.getDadosPendencia().setVlrMultaInclusa(
					financeiroVO.asBigDecimal("VLRMULTA").subtract(valor).doubleValue());

			// The remaining fine follows the same rule, keyed on TIPMULTA.
			if ("1".equals(financeiroVO.asString("TIPMULTA"))) {
				dadosBaixa.getDadosPendencia().setVlrTotal(
						dadosBaixa.getDadosPendencia().getVlrTotal() - // Total
								financeiroVO.asBigDecimal("VLRMULTA").subtract(valor)
										.doubleValue());
			}

			// Outros impostos
			valor = BigDecimal.ZERO;

			// The other-taxes value is taken from the DadosBaixa built above, not from the title.
			// Its unsettled share is subtracted from the pendency total.
			BigDecimal vlrOutrosImpostosTotal = BigDecimalUtil.getValueOrZero(BigDecimalUtil.getBigDecimal(dadosBaixa.getImpostos().getOutrosImpostos()));
			BigDecimal vlrOutrosImpostosBaixa =  BigDecimalUtil.getValueOrZero(BigDecimalUtil.getBigDecimal(dadosBaixa.getImpostos().getOutrosImpostos()).multiply(proporcao, BigDecimalUtil.MATH_CTX));
			
			valor = BigDecimalUtil.getRounded(vlrOutrosImpostosTotal.subtract(vlrOutrosImpostosBaixa), 2);
			dadosBaixa.getDadosPendencia().setVlrTotal(dadosBaixa.getDadosPendencia().getVlrTotal() - valor.doubleValue());

		}

		// Classification happens after baixar, because pending releases and the new pendency
		// number are only known once the settlement has run.
		baixaHelper.baixar(dadosBaixa);

		if (baixaHelper.hasLiberacoesPendentes()) {
			naoBaixadosLibPendente.add(numeroFinanceiro);
		} else {
			baixados.add(numeroFinanceiro);
		}

		BigDecimal numeroPendencia = baixaHelper.getNumeroPendencia();
		// A new pendency number is collected only when the settlement created one.
		if (numeroPendencia != null) {
			pendentes.add(numeroPendencia);
		}
	}

	/**
	 * The getters return the internal lists themselves, so callers see and can change the helper's
	 * state.
	 */
	public List<BigDecimal> getBaixados() {
		return baixados;
	}

	public List<BigDecimal> getNaoBaixadosLibPendente() {
		return naoBaixadosLibPendente;
	}

	public List<BigDecimal> getPendentes() {
		return pendentes;
	}

}
