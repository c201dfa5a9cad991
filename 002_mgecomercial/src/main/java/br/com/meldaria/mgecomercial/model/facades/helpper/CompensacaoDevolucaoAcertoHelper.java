/*
 * Settles payable titles against receivable titles in the Financeiro entity under one AcertoFrete
 * number. acertar first uses calcularJurosDescontos to recompute multa, juro and desconto for
 * every title at the settlement date. It then splits the first payable's liquid value across the
 * receivables, either through CompensacaoDevolucaoHelper or proportionally. Each title is then
 * settled whole with baixarFinanceiro, or split with ratearBaixarFinanceiro into a settled clone
 * and a remaining original, after grossing the amount up for other taxes. The NUFINs that were
 * settled, left open or given a new boleto collect in three instance sets that are never cleared,
 * so calling acertar again on the same instance adds to the earlier results.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BoletoHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.ImpostoFinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.LiberacaoLimiteVO;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.util.CalculoJuros;
import br.com.meldaria.modelcore.financeiro.util.CalculoJurosMensais;
import br.com.meldaria.modelcore.financeiro.util.DadosCompensacao;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.financeiro.util.ParametrosJurosMensais;
import br.com.meldaria.modelcore.helper.CaixaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CompensacaoDevolucaoAcertoHelper {
	
	/**
	 * RECDESP values. Only FINANCEIRO_DESPESA is compared against below; receivables are detected
	 * by comparing RECDESP with BigDecimal.ONE directly.
	 */
	private static final int FINANCEIRO_RECEITA = 1;
	private static final int FINANCEIRO_DESPESA = -1;
	
	/**
	 * Written into every AcertoFrete row. criarAcerto's finder matches the literal 'V' in its
	 * criteria, so the two must stay equal or the duplicate check stops finding existing rows.
	 */
	private static final String TIPACERTO = "V";
	
	/**
	 * NUFINs given a baixa in this run, both whole titles and clones created by a split. Filled by
	 * baixarFinanceiro and ratearBaixarFinanceiro.
	 */
	private final HashSet<BigDecimal> baixados = new HashSet<BigDecimal>();
	/**
	 * NUFINs that still carry an open remainder after a partial settlement, either receivables or
	 * the payable, as added by acertar.
	 */
	private final HashSet<BigDecimal> pendentes = new HashSet<BigDecimal>();
	/**
	 * NUFINs whose LINHADIGITAVEL and CODIGOBARRA were recomputed by ajustarBoleto after their
	 * value changed.
	 */
	private final HashSet<BigDecimal> boletosAlterados = new HashSet<BigDecimal>();
	
	/**
	 * Each getter copies its set into a new list, so callers cannot change the sets. The order
	 * follows HashSet iteration, not the order in which titles were settled.
	 */
	public List<BigDecimal> getBaixados() {
		List<BigDecimal> b = new ArrayList<>();
		b.addAll(baixados);
		return b;
	}
	public List<BigDecimal> getPendentes() {
		List<BigDecimal> p = new ArrayList<>();
		p.addAll(pendentes);
		return p;
	}
	public List<BigDecimal> getBoletosAlterados() {
		List<BigDecimal> p = new ArrayList<>();
		p.addAll(boletosAlterados);
		return p;
	}
	

	/**
	 * Recomputes multa, juro and desconto of each title for dtBaixa and writes them back with a
	 * new VLRLIQUIDO. The discount computed here is stored apart so the next run can subtract it
	 * from VLRDESC before adding a new one. That store is VLRDESCCALC with Meldaria Civil and
	 * VLRVARCAMBIAL otherwise. Without it, the discount would pile up on repeated runs.
	 */
	private void calcularJurosDescontos(Collection<BigDecimal> titulos, Timestamp dtBaixa, CalculoJurosMensais calculoJurosMensais, boolean usarDtVencBaixa) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		// Loads every requested title in one query. A NUFIN with no row simply produces no
		// iteration.
		FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUFIN inCollection[0]", titulos);
		Collection<PersistentLocalEntity> financeiros = dwfEntityFacade.findByDynamicFinder(finder);

		DynamicVO finVO;
		ParametrosJurosMensais paramsJuros = calculoJurosMensais.getParametros();
		// The parameters are read once per call, before the loop, so every title in the collection
		// is computed with the same settings.
		boolean paramConsVarCambJurMult = (boolean) MGECoreParameter.getParameter("fin.considera.var.camb.juros.multas");
		boolean paramConsVarCambDesc = (boolean) MGECoreParameter.getParameter("fin.considera.var.camb.descontos");
		boolean usaMeldariaCivil =  (boolean) MGECoreParameter.getParameter("fin.utiliza.sankhyacivil");
		// The exchange variation enters the fine/interest and discount bases only when its own
		// parameter and usaMeldariaCivil are both on.
		boolean adicionarVarCambParaCalcJurMult = paramConsVarCambJurMult && usaMeldariaCivil;
    	boolean adicionarVarCambParaCalcDesc = paramConsVarCambDesc && usaMeldariaCivil;
    	
    	boolean mostraValorMoeda = (boolean) MGECoreParameter.getParameter("fin.mostra.valor.moeda.financeiro");
    	boolean podeIgnorarAtualizacaoMoeda = MGECoreParameter.getParameterAsBoolean("mgefin.pode.ignorar.atualizacao.pela.moeda");
		
		// These four values are overwritten for each title from either the receivable or the
		// payable settings of paramsJuros.
		int diasCarencia = 0;
    	double percMulta = 0d;
    	double percJuro = 0d;
    	double percDesc = 0d;
    	boolean ehReceita = false;
		for (PersistentLocalEntity finLocalEntity : financeiros) {
			finVO = (DynamicVO) finLocalEntity.getValueObject();
			
			// Foreign-currency titles are refused unless Meldaria Civil is in use or the currency
			// display parameter is off.
			if(!usaMeldariaCivil && mostraValorMoeda && !BigDecimal.ZERO.equals(finVO.asBigDecimal("CODMOEDA"))){
				throw (Exception) SKError.registry(TSLevel.ERROR,"COM_E00575", new Exception("Rotina de Compensação não está preparada para compensar títulos em moeda"));
			}
			
			if ((finVO.asTimestamp("DTVENC")) == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR,"COM_E00576", new Exception("Não é possível realizar o cálculo de juros/multas/descontos para o título " + finVO.asBigDecimal("NUFIN") + ", pois ele não possui data de vencimento."));
			}
			
			// A RECDESP of exactly 1 selects the receivable settings. Any other value, including
			// -1, selects the Desp variants throughout this loop.
			ehReceita = (finVO.asBigDecimal("RECDESP").compareTo(BigDecimal.ONE) == 0);
			BigDecimal desc = BigDecimal.ZERO;
			// This is the discount stored by the previous run. For example, VLRDESC 80 with a
			// stored 30 keeps 50 when the subtraction below applies, and a new discount of 25 then
			// gives 75 rather than 105.
			BigDecimal vlrDescCalc = usaMeldariaCivil ? finVO.asBigDecimalOrZero("VLRDESCCALC") : finVO.asBigDecimalOrZero("VLRVARCAMBIAL");
			
			if (ehReceita) {
	    		diasCarencia = paramsJuros.getDiasCarencia();
		    	percMulta = paramsJuros.getPercMulta();
		    	percJuro = paramsJuros.getPercJuro();
		    	percDesc = paramsJuros.getPercDesc();
		    } else {
		    	diasCarencia = paramsJuros.getDiasCarenciaDesp();
		    	percMulta = paramsJuros.getPercMultaDesp();
		    	percJuro = paramsJuros.getPercJuroDesp();
		    	percDesc = paramsJuros.getPercDescDesp();
		    }
			
			// Zera multa/juro/desconto na data de vencimento
			if (usarDtVencBaixa || TimeUtils.compareOnlyDates(finVO.asTimestamp("DTVENC"),dtBaixa) == 0) {
				if (paramsJuros.isZerarMultaNoVenc() && ehReceita || paramsJuros.isZerarMultaNoVencDesp() && !ehReceita) {
					finVO.setProperty("VLRMULTA", BigDecimal.ZERO);
				}
				if (paramsJuros.isZerarJurosNoVenc() && ehReceita || paramsJuros.isZerarJurosNoVencDesp() && !ehReceita) {
					finVO.setProperty("VLRJURO", BigDecimal.ZERO);
				}
				if (paramsJuros.isManterDescNoVenc() && ehReceita || paramsJuros.isManterDescNoVencDesp() && !ehReceita) {
					finVO.setProperty("VLRDESC", finVO.asBigDecimalOrZero("VLRDESC").subtract(vlrDescCalc));
				} else {
					finVO.setProperty("VLRDESC", BigDecimal.ZERO);
				}
			}
			
			boolean ignorarAtualizacaoPelaMoeda = podeIgnorarAtualizacaoMoeda && 
													((paramsJuros.isIgnorarAtualizacaoPelaMoeda() && ehReceita) || 
													(paramsJuros.isIgnorarAtualizacaoPelaMoedaDesp() && !ehReceita));
			// Monthly interest applies to titles in a currency (non-zero CODMOEDA) whose Moeda
			// TIPMOEDA is not "V", unless the currency-update ignore flags are active. This
			// assumes the Moeda relation is present whenever CODMOEDA is non-zero.
			boolean podeCalcJuroMensal = (ignorarAtualizacaoPelaMoeda == false) 
										&& !BigDecimal.ZERO.equals(finVO.asBigDecimalOrZero("CODMOEDA"))
										&& !"V".equals(finVO.asDymamicVO("Moeda").asString("TIPMOEDA"));
			// Tem moeda
			if (podeCalcJuroMensal && TimeUtils.compareOnlyDates(finVO.asTimestamp("DTVENC"),dtBaixa) < 0) {
				double vlr = finVO.asDouble("VLRDESDOB") + finVO.asDouble("VLRVENDOR");
				if (adicionarVarCambParaCalcJurMult) {
					vlr += finVO.asDouble("VLRVARCAMBIAL");
				}
				
				calculoJurosMensais.setVlr(vlr);
				calculoJurosMensais.eliminarNaoCtbz(finVO.asBigDecimal("NUFIN"), dtBaixa);
				calculoJurosMensais.checarDataPosterior(finVO.asBigDecimal("NUFIN"), dtBaixa);
				
				calculoJurosMensais.calcularMensal(finVO, dtBaixa, ehReceita);

				// All three values are zeroed before the monthly results are applied. With
				// usarDtVencBaixa they stay zero.
				finVO.setProperty("VLRMULTA", BigDecimal.ZERO);
				finVO.setProperty("VLRJURO", BigDecimal.ZERO);
				finVO.setProperty("VLRDESC", BigDecimal.ZERO);

				if (!usarDtVencBaixa) {
					finVO.setProperty("VLRMULTA", BigDecimalUtil.valueOf(calculoJurosMensais.getVlrMulta()));	
					finVO.setProperty("VLRJURO", BigDecimalUtil.valueOf(calculoJurosMensais.getVlrJuro()));
				}
			} 
			// Vencido há mais dias do que a carência
			else if (TimeUtils.compareOnlyDates(finVO.asTimestamp("DTVENC"),new Timestamp(TimeUtils.add(dtBaixa.getTime(), -diasCarencia, 5))) <= 0) {
				int dias = TimeUtils.getDifference(dtBaixa, finVO.asTimestamp("DTVENC"));
				
				// Recalcula apenas quando há dias de atraso
				if (dias != 0 && !usarDtVencBaixa) {
					// The base is the current liquid value from somarBaixa, so a flagged existing
					// multa or juro and the current discount affect it. With percMulta 2 and a
					// base of 1000, VLRMULTA becomes 20.00.
					double vlrPadrao = somarBaixa(finVO, adicionarVarCambParaCalcJurMult);

					if (paramsJuros.isRecalcularMultaAposVenc() && ehReceita
							|| paramsJuros.isRecalcularMultaAposVencDesp() && !ehReceita) {
						BigDecimal vlrMulta = BigDecimalUtil.getRounded((percMulta / 100d * vlrPadrao), 2);
						finVO.setProperty("VLRMULTA", vlrMulta);					
					} 
					
					if (paramsJuros.isRecalcularJurosAposVenc() && ehReceita
							|| paramsJuros.isRecalcularJurosAposVencDesp() && !ehReceita) {
						boolean isJuroSimples = ((ParametrosJurosMensais.TipoJuro.SIMPLES == paramsJuros.getTipoJuro() && ehReceita))
								|| ((ParametrosJurosMensais.TipoJuro.SIMPLES == paramsJuros.getTipoJuroDesp() && !ehReceita));
						
						// Interest is delegated to CalculoJuros.calculaJuros, simple or compound
						// according to TipoJuro for the title's side, and rounded to 2 places.
						finVO.setProperty("VLRJURO", BigDecimalUtil.getRounded(CalculoJuros.calculaJuros(vlrPadrao, dias, percJuro, isJuroSimples),2));
					}
					
					if (paramsJuros.isZerarDescAposXDiasVenc() && ehReceita
							|| paramsJuros.isZerarDescAposXDiasVencDesp() && !ehReceita) {
						finVO.setProperty("VLRDESC", BigDecimal.ZERO);
					} else {
						finVO.setProperty("VLRDESC", finVO.asBigDecimalOrZero("VLRDESC").subtract(vlrDescCalc));
					}
				}
			}
			// Vencido, mas ainda dentro da carência
			else if (TimeUtils.compareOnlyDates(finVO.asTimestamp("DTVENC"),dtBaixa) < 0) {
				if (!usarDtVencBaixa) {
					if (paramsJuros.isZerarMultaAteXDiasVenc() && ehReceita
							|| paramsJuros.isZerarMultaAteXDiasVencDesp() && !ehReceita) {
						finVO.setProperty("VLRMULTA", BigDecimal.ZERO);
					}

					if (paramsJuros.isZerarJurosAteXDiasVenc() && ehReceita
							|| paramsJuros.isZerarJurosAteXDiasVencDesp() && !ehReceita) {
						finVO.setProperty("VLRJURO", BigDecimal.ZERO);
					}

					if (paramsJuros.isZerarDescAteXDiasVenc() && ehReceita
							|| paramsJuros.isZerarDescAteXDiasVencDesp() && !ehReceita) {
						finVO.setProperty("VLRDESC", BigDecimal.ZERO);
					} else {
						finVO.setProperty("VLRDESC", finVO.asBigDecimalOrZero("VLRDESC").subtract(vlrDescCalc));
					}
				}
			}
			// Título está adiantado
			else if (TimeUtils.compareOnlyDates(finVO.asTimestamp("DTVENC"),dtBaixa) > 0) {
				// An early title's discount base is VLRDESDOB, not the liquid value, plus the
				// exchange variation when adicionarVarCambParaCalcDesc is on.
				int dias = TimeUtils.getDifference(finVO.asTimestamp("DTVENC"), dtBaixa, false);
				double vlrPadrao = finVO.asDouble("VLRDESDOB");
				if (adicionarVarCambParaCalcDesc) {
					vlrPadrao += finVO.asDouble("VLRVARCAMBIAL");
				}
				
				// This is a per-user parameter, read again for every early title in the loop.
				boolean utilizaIndice = (boolean) MGECoreParameter.getParameter("fin.desconto.utiliza.indice", AuthenticationInfo.getCurrent().getUserID().intValue());
				
				DynamicVO moedaVO = finVO.asDymamicVO("Moeda");

				// The index discount applies only to currency titles whose Moeda has TIPMOEDA "V",
				// at least one day early, with fin.desconto.utiliza.indice on. It does not check
				// usarDtVencBaixa.
				if (utilizaIndice
						&& dias > 0
						&& !BigDecimal.ZERO.equals(finVO.asBigDecimalOrZero("CODMOEDA"))
						&& null != moedaVO
						&& "V".equals(moedaVO.asString("TIPMOEDA"))) {
					finVO.setProperty("VLRMULTA", BigDecimal.ZERO);
					finVO.setProperty("VLRJURO", BigDecimal.ZERO);
					finVO.setProperty("VLRDESC", finVO.asBigDecimalOrZero("VLRDESC").subtract(vlrDescCalc));

					StringBuffer criteria = new StringBuffer();
					criteria.append("this.CODMOEDA = ?");
					// The subquery takes the latest quote of the currency up to dtBaixa. If its
					// INDICEDESC is zero, nothing matches and no index discount is added.
					criteria.append(" AND this.DTMOV = (SELECT MAX(DTMOV) FROM TSICOT WHERE CODMOEDA = ? AND DTMOV <= ?)"); 
					criteria.append(" AND this.DTMOV <= ?");
					criteria.append(" AND this.INDICEDESC <> 0");
					
					FinderWrapper cotacaoFinder = new FinderWrapper("CotacaoMoeda", criteria.toString(), new Object[] {
							finVO.asBigDecimal("CODMOEDA"), finVO.asBigDecimal("CODMOEDA"), dtBaixa, dtBaixa });
					Collection<DynamicVO> cotacoes = dwfEntityFacade.findByDynamicFinderAsVO(cotacaoFinder);
					if (!cotacoes.isEmpty()) {
						DynamicVO cotacaoVO = cotacoes.iterator().next();
						// The discount is INDICEDESC percent per day on the base. With INDICEDESC
						// 0.5, a base of 1000 and 4 days early, 0.005 × 1000 × 4 gives 20.00.
						desc = BigDecimalUtil.getRounded(cotacaoVO.asDouble("INDICEDESC") / 100d * vlrPadrao * dias, 2);
						finVO.setProperty("VLRDESC", finVO.asBigDecimalOrZero("VLRDESC").add(desc));
					}
				} else {
					if (!usarDtVencBaixa) {
						if (paramsJuros.isZerarMultaAntesVenc() && ehReceita
								|| paramsJuros.isZerarMultaAntesVencDesp() && !ehReceita) {
							finVO.setProperty("VLRMULTA", BigDecimal.ZERO);
						}
	
						if (paramsJuros.isZerarJurosAntesVenc() && ehReceita
								|| paramsJuros.isZerarJurosAntesVencDesp() && !ehReceita) {
							finVO.setProperty("VLRJURO", BigDecimal.ZERO);
						}
	
						if (paramsJuros.isManterDescAntesVenc() && ehReceita
								|| paramsJuros.isManterDescAntesVencDesp() && !ehReceita) {
							finVO.setProperty("VLRDESC", finVO.asBigDecimalOrZero("VLRDESC").subtract(vlrDescCalc));
						} else {
							finVO.setProperty("VLRDESC", BigDecimal.ZERO);
						}
	
						// Simple mode is linear: percDesc 1 on a base of 500 for 10 days gives
						// 50.00. Otherwise the discount is the base minus its present value from
						// CalculoJuros.presentValue.
						if ((ParametrosJurosMensais.TipoJuro.SIMPLES == paramsJuros.getTipoJuro() && ehReceita)
								|| (ParametrosJurosMensais.TipoJuro.SIMPLES == paramsJuros.getTipoJuroDesp() && !ehReceita)) {
							desc = BigDecimalUtil.getRounded(percDesc / 100d * vlrPadrao * dias, 2);
							finVO.setProperty("VLRDESC", finVO.asBigDecimalOrZero("VLRDESC").add(desc));
						} else {
							desc = BigDecimalUtil.getRounded(vlrPadrao - CalculoJuros.presentValue(percDesc, dias, vlrPadrao), 2);
							finVO.setProperty("VLRDESC", finVO.asBigDecimalOrZero("VLRDESC").add(desc));
						}
					}
				}
			}
			
			// desc stays zero in every branch that adds no new discount, so the stored value is
			// reset and the next run subtracts nothing.
			if(usaMeldariaCivil){
				finVO.setProperty("VLRDESCCALC",desc);
			} else {
				finVO.setProperty("VLRVARCAMBIAL",desc);
			}
			
			// VLRLIQUIDO is recomputed only after all adjustments, so it always reflects the final
			// multa, juro and desconto written above.
			finVO.setProperty("VLRLIQUIDO", somarBaixa(finVO, adicionarVarCambParaCalcJurMult));

			// Nothing is persisted until this write. Changes made to finVO alone would be lost.
			finLocalEntity.setValueObject((EntityVO) finVO);
		}
	}

	/**
	 * Splits a title that is only partly covered. A clone carrying vlrBaixa as VLRDESDOB is
	 * created, linked and settled; the original keeps the remainder and its scaled amounts. params
	 * must come from setParamsRateioBaixa, because vlrTotal and vlrLiquido form the split index.
	 */
	private void ratearBaixarFinanceiro(FinanceiroParams params, CalculoJurosMensais calcJuroMensal)
			throws Exception {
		JapeSessionContext.putProperty("mov.financeiro.ignoraValidacao", true);

		params.setRateando(true);
		
		DynamicVO finVO = params.getFinVO();
		
		// A title that already has ImpostoFinanceiro rows may be split only when
		// com.retem.outros.impostos is on. Otherwise the split is refused before anything is
		// written.
		if (!finVO.asCollection("ImpostoFinanceiro").isEmpty() && !MGECoreParameter.getParameterAsBoolean("com.retem.outros.impostos")) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR,"COM_E00577", new MGEModelException("Financeiro [" + finVO.asBigDecimal("NUFIN") + "] com impostos não pode ser parcialmente compensado."));
        }

        // Records the original in the acerto without NUFINORIG. criarAcerto adds nothing if the
        // pair is already registered, for example from acertar's loop.
        criarAcerto(params.getNuAcerto(), null, finVO.asBigDecimal("NUFIN"));
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// The clone drops the boleto identifiers, so ehBoleto is false for it and only the
		// original gets a new boleto below. The null NUFIN lets createEntity assign a new key.
		DynamicVO novoFinVO = finVO.buildClone();
		novoFinVO.setProperty("NOSSONUM", null);
		novoFinVO.setProperty("LINHADIGITAVEL", null);
		novoFinVO.setProperty("CODIGOBARRA", null);
		novoFinVO.setProperty("NUMREMESSA", null);
		novoFinVO.setProperty("NUFIN", null);
		novoFinVO.setProperty("TIPMARCCHEQ", "I");
		novoFinVO.setProperty("ABATIMENTO", null);
		novoFinVO.setProperty("ABATIMENTOCAN", null);
		
		if("ZZ".equals(novoFinVO.asString("DESDOBDUPL"))){
			novoFinVO.setProperty("DESDOBDUPL", null);
		}

		// The index scales the clone's ancillary amounts. With vlrTotal 1000 and vlrLiquido 400
		// the index is 0.4, so a VLRJURO of 50 becomes 20.00 on the clone.
		double indice = params.getVlrLiquido() / params.getVlrTotal();
		aplicarIndice(novoFinVO, indice);
		// VLRDESDOB is divided exactly: with 1000 and a vlrBaixa of 421.06, the original keeps
		// 578.94 and the clone gets 421.06.
		finVO.setProperty("VLRDESDOB",BigDecimalUtil.getRounded(finVO.asBigDecimalOrZero("VLRDESDOB").doubleValue() - params.getVlrBaixa(), 2));
		novoFinVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(params.getVlrBaixa(), 2));
		
		PersistentLocalEntity novoFinEntity = dwfEntityFacade.createEntity("Financeiro", (EntityVO) novoFinVO);
		// The clone is re-read from the created entity to obtain its generated NUFIN, which the
		// rateio rows and the acerto link need.
		novoFinVO = (DynamicVO) novoFinEntity.getValueObject();

		// Each RateioRecDesp row of the original is duplicated under the clone's NUFIN, so both
		// titles keep the same apportionment.
		Collection<DynamicVO> rateios = finVO.asCollection("RateioRecDesp");

		for (DynamicVO rateioVO : rateios) {
			DynamicVO novoRateioVO = rateioVO.buildClone();
			novoRateioVO.setProperty("NUFIN", novoFinVO.asBigDecimal("NUFIN"));

			dwfEntityFacade.createEntity("RateioRecDesp", (EntityVO) novoRateioVO);
		}
		// Links the clone to the original through NUFINORIG. Because this row exists, the
		// criarAcerto inside baixarFinanceiro for the clone finds it and adds no second row.
		criarAcerto(params.getNuAcerto(), finVO.asBigDecimal("NUFIN"), novoFinVO.asBigDecimal("NUFIN"));
		
		FinanceiroParams novoFinParams = new FinanceiroParams();
		novoFinParams.setNuAcerto(params.getNuAcerto());
		novoFinParams.setDtBaixa(params.getDtBaixa());
		novoFinParams.setUsarDtVencBaixa(params.isUsarDtVencBaixa());
		// The clone is settled for the absolute value of its own persisted VLRLIQUIDO, not for the
		// requested vlrBaixa.
		novoFinParams.setParamsBaixa(novoFinVO,params.getTopVO(),Math.abs(novoFinVO.asDouble("VLRLIQUIDO")));
		
		// Must run after the clone is persisted, so the clone's final scaled amounts are
		// subtracted from the original. For example, a VLRJURO of 50 on the original minus 20 on
		// the clone leaves 30.00.
		atualizarValoresCampos(novoFinVO,finVO);
		BigDecimal vlrDesdob = finVO.asBigDecimalOrZero("VLRDESDOB");
		BigDecimal novoVlrDesdob = novoFinVO.asBigDecimalOrZero("VLRDESDOB");
		// A payment liberation is divided only for payables whose TOP has a positive VLRMINAP.
		// vlrDesdob is already the reduced remainder of the original.
		if (novoFinVO.asBigDecimal("RECDESP").intValue() == FINANCEIRO_DESPESA
				&& params.getTopVO().asBigDecimalOrZero("VLRMINAP").doubleValue() > 0d) {
			copiarLiberacaoPgto(finVO.asBigDecimal("NUFIN"), novoFinVO.asBigDecimal("NUFIN"), vlrDesdob, novoVlrDesdob);
		}
		// Besides settling the clone, this call fills novoFinParams.vlrOutrosImpostos, which is
		// read below.
		novoFinVO = baixarFinanceiro(novoFinParams);
		// Grava no FIN original os valores já descontados da parte baixada
		PersistentLocalEntity finEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", finVO.asBigDecimal("NUFIN"));
		finEntity.setValueObject((EntityVO) finVO);	
		finVO = (DynamicVO) finEntity.getValueObject();		
		
		// Monthly other taxes included in the clone's VLRBAIXA are added back to the original's
		// VLRDESDOB. A value of 4.65 on a remainder of 578.94 gives 583.59.
		double valorDiferenca = novoFinParams.getVlrOutrosImpostos();
		if(valorDiferenca != 0d) {
			double valorDesdobramento =  finVO.asDouble("VLRDESDOB") + valorDiferenca;
			finVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(valorDesdobramento, 2));
			// ajustar os outros impostos mensais que não são resultado da baixa, pois ele abate parcialmente o valor das notas.
			finEntity.setValueObject((EntityVO) finVO);	
			finVO = (DynamicVO) finEntity.getValueObject();			
		} 

		// ajustar os outros impostos por valor mínimo restantes;
		finVO = recalcularOutrosImpostosValorMinimo(finEntity);
		
		// Ajusta o boleto apenas o titulo de origem
		if(ehBoleto(finVO)) {
			ajustarBoleto(finVO);
			finEntity.setValueObject((EntityVO) finVO);
			finVO = (DynamicVO) finEntity.getValueObject();
		}
		
		// The interest of both parts is summed before being divided between original and clone.
		// Payables are divided only when JuroMensal rows exist for the original NUFIN; receivables
		// always are.
		double vlrJuro = finVO.asDouble("VLRJURO") + novoFinVO.asDouble("VLRJURO");
		if (!BigDecimal.ZERO.equals(novoFinVO.asBigDecimalOrZero("CODMOEDA"))
				&& !"V".equals(novoFinVO.asDymamicVO("Moeda").asString("TIPMOEDA"))) {
			if (novoFinVO.asBigDecimalOrZero("RECDESP").intValue() == FINANCEIRO_DESPESA) {
				FinderWrapper finderJurosMensais = new FinderWrapper("JuroMensal", "this.NUFIN = ?",
						finVO.asBigDecimal("NUFIN"));
				Collection<DynamicVO> juros = dwfEntityFacade.findByDynamicFinderAsVO(finderJurosMensais);
				if (!juros.isEmpty()) {
					calcJuroMensal.dividir(finVO.asBigDecimal("NUFIN"), novoFinVO.asBigDecimal("NUFIN"), vlrJuro,
							finVO.asDouble("VLRJURO"), finVO.asDouble("VLRMULTA"));
				}
			} else {
				calcJuroMensal.dividir(finVO.asBigDecimal("NUFIN"), novoFinVO.asBigDecimal("NUFIN"), vlrJuro,
						finVO.asDouble("VLRJURO"), finVO.asDouble("VLRMULTA"));
			}
		}
		
		// baixarFinanceiro already added the clone; the set ignores the duplicate.
		baixados.add(novoFinVO.asBigDecimal("NUFIN"));
		
		// The refreshed original goes back to the caller through params, and rateando is cleared
		// so that params object no longer reports a split in progress.
		params.setFinVO(finVO);

		params.setRateando(false);
	}
	
	/**
	 * Removes the minimum-value other taxes, recalculates the ImpostoFinanceiro collection through
	 * OutrosImpostosHelpper, saves it and returns the saved state wrapped as FinanceiroVO. A null
	 * entity raises COM_E00578.
	 */
	private FinanceiroVO recalcularOutrosImpostosValorMinimo(PersistentLocalEntity finEntity) throws Exception {
		FinanceiroVO finVO = null;
		if(finEntity != null) {
			finVO = (FinanceiroVO) ((DynamicVO) finEntity.getValueObject()).wrapInterface(FinanceiroVO.class);
			OutrosImpostosHelpper impHelpper = new OutrosImpostosHelpper(finVO);
			impHelpper.removerImpostoValorMinimo();
			finVO.setProperty("ImpostoFinanceiro", impHelpper.calcularOutrosImpostos());
			finEntity.setValueObject(finVO);
			finVO = (FinanceiroVO) ((DynamicVO) finEntity.getValueObject()).wrapInterface(FinanceiroVO.class);
		} else {
			throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00578", new Exception("Houve um problema no recalculo de outros impostos por valor mínimo."));
		}
		return finVO;
	}
	
	/**
	 * Prepares a BaixaHelper for the title and the logged user with baixa data built for dtBaixa.
	 * It returns the monthly other-tax amount that BaixaHelper includes for that title.
	 */
	private double incorporarOutrosImpostosMensais(DynamicVO finVO, BigDecimal usuarioLogado, Timestamp dtBaixa) throws Exception {
		BaixaHelper baixaHelper = new BaixaHelper(finVO.asBigDecimal("NUFIN"), usuarioLogado);
		baixaHelper.setDadosBaixa(baixaHelper.montaDadosBaixa(dtBaixa, false));
		return baixaHelper.incluirOutrosImpostosMensais((FinanceiroVO) finVO.wrapInterface(FinanceiroVO.class));
	}
	
	/**
	 * Writes the baixa fields on params.getFinVO(), saves the title, records it in baixados and
	 * writes a cash movement. It sets params.vlrOutrosImpostos, which ratearBaixarFinanceiro reads
	 * after settling a clone. The refreshed VO is returned.
	 */
	private DynamicVO baixarFinanceiro(FinanceiroParams params) throws Exception {
		JapeSession.putProperty("br.com.meldaria.mgefin.baixando.financeiro.compensacao", true);
		BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();

		DynamicVO finVO = params.getFinVO();
		BigDecimal nuFin = finVO.asBigDecimal("NUFIN");

		// O titulo rateado já tem o registro de acertoFrete criado em ratearBaixarFinanceiro
		if(!params.isRateando()) {
			criarAcerto(params.getNuAcerto(), null, nuFin);
		}
		if (params.isUsarDtVencBaixa()) {
			finVO.setProperty("DHBAIXA", finVO.asTimestamp("DTVENC"));
		} else {
			// When dtBaixa falls on today, the timestamp from TimeUtils.getToday() is stored; any
			// other date keeps dtBaixa as given.
			if (TimeUtils.compareOnlyDates(params.getDtBaixa(), new Timestamp(TimeUtils.getToday())) == 0) {
				finVO.setProperty("DHBAIXA", new Timestamp(TimeUtils.getToday()));
			} else {
				finVO.setProperty("DHBAIXA", params.getDtBaixa());
			}
		}	
		
		// Ajusta ou adiciona os impostos após compensação parcial
		double vlrOutrosImpMensais = incorporarOutrosImpostosMensais(params.getFinVO(), codUsuLogado, finVO.asTimestamp("DHBAIXA"));
		params.setVlrOutrosImpostos(vlrOutrosImpMensais);
		
		// The baixa value includes the monthly other taxes, rounded to 2 places: a vlrBaixa of 300
		// and taxes of 4.65 give 304.65. The cash movement below uses the same total.
		BigDecimal vlrBaixa = BigDecimalUtil.getRounded(BigDecimal.valueOf(params.getVlrBaixa()).add(BigDecimal.valueOf(vlrOutrosImpMensais)), 2);
		finVO.setProperty("VLRBAIXA", vlrBaixa);
		finVO.setProperty("CODTIPOPERBAIXA", params.getTopVO().asBigDecimal("CODTIPOPER"));
		finVO.setProperty("DHTIPOPERBAIXA", params.getTopVO().asTimestamp("DHALTER"));
		finVO.setProperty("CODEMPBAIXA", finVO.asBigDecimalOrZero("CODEMP"));
		finVO.setProperty("CODUSUBAIXA", codUsuLogado);
		// NUCOMPENS ties the settled title to this run's acerto number.
		finVO.setProperty("NUCOMPENS", params.getNuAcerto());
		finVO.setProperty("DTALTER", new Timestamp(TimeUtils.getToday()));
		
		
		PersistentLocalEntity finEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("Financeiro", finVO.asBigDecimal("NUFIN"));
		finEntity.setValueObject((EntityVO) finVO);
		
		baixados.add(nuFin);

		CaixaHelper.gravarMovimentoCaixa(nuFin, finVO.asBigDecimal("RECDESP"), null, "F", vlrBaixa, codUsuLogado);
		
		return (DynamicVO) finEntity.getValueObject();
	}

	/**
	 * Registers a title in an acerto. Without nuFinOrig, it creates a row only if none exists for
	 * the same NUACERTO and NUFIN with TIPACERTO 'V'. With a non-zero nuFinOrig, it always creates
	 * a row and records NUFINORIG.
	 */
	private void criarAcerto(BigDecimal nuAcerto, BigDecimal nuFinOrig, BigDecimal nuFin) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO acertoFreteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AcertoFrete");
		
		FinderWrapper finder = new FinderWrapper("AcertoFrete", "NUACERTO = ? AND NUFIN = ? AND TIPACERTO = 'V'", new Object[] { nuAcerto, nuFin});
		Collection<DynamicVO> acertosVO = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		// A null nuFinOrig counts as zero through getValueOrZero, so a plain registration is
		// deduplicated and a split link never is.
		if (acertosVO.isEmpty() || BigDecimalUtil.getValueOrZero(nuFinOrig).intValue() != 0) {
			if (BigDecimalUtil.getValueOrZero(nuFinOrig).intValue() != 0) {
				acertoFreteVO.setProperty("NUFINORIG", nuFinOrig);
			}
			acertoFreteVO.setProperty("NUACERTO", nuAcerto);
			acertoFreteVO.setProperty("NUFIN", nuFin);
			acertoFreteVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			acertoFreteVO.setProperty("DHALTER", new Timestamp(TimeUtils.getToday()));
			acertoFreteVO.setProperty("TIPACERTO", TIPACERTO);

			dwfEntityFacade.createEntity("AcertoFrete", (EntityVO) acertoFreteVO);
		}
	}

	/**
	 * Divides the first matching approved payment liberation between original and clone. The clone
	 * takes at most its own VLRDESDOB and the original keeps the rest: 1000 liberated with a clone
	 * of 400 leaves 600 and 400, while 300 liberated leaves 0 and 300.
	 */
	private void copiarLiberacaoPgto(BigDecimal nuFin, BigDecimal novoNuFin, BigDecimal vlrDesdob,
			BigDecimal novoVlrDesdob) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		Collection libs = entityFacade.findByDynamicFinder(new FinderWrapper("LiberacaoLimite",
				"this.NUCHAVE = ? AND this.TABELA = 'TGFFIN' AND this.EVENTO = 24 AND this.REPROVADO = 'N' AND this.VLRLIBERADO > 0",
				new Object[] { nuFin }));
		if (!libs.isEmpty()) {
			PersistentLocalEntity libEntity = (PersistentLocalEntity) libs.iterator().next();
			LiberacaoLimiteVO libVO = (LiberacaoLimiteVO) ((DynamicVO) libEntity.getValueObject())
					.wrapInterface(LiberacaoLimiteVO.class);

			BigDecimal novoVlrLiberado = BigDecimal.ZERO;
			BigDecimal vlrLiberado = BigDecimalUtil.getValueOrZero(libVO.getVLRLIBERADO());

			if (vlrLiberado.doubleValue() >= novoVlrDesdob.doubleValue()) {
				novoVlrLiberado = novoVlrDesdob;
				vlrLiberado = vlrLiberado.subtract(novoVlrDesdob);
			} else if (vlrLiberado.doubleValue() < novoVlrDesdob.doubleValue()) {
				novoVlrLiberado = vlrLiberado;
				vlrLiberado = BigDecimal.ZERO;
			}

			// VLRATUAL and VLRTOTAL of the original liberation follow its reduced VLRDESDOB.
			libVO.setVLRATUAL(vlrDesdob);
			libVO.setVLRTOTAL(vlrDesdob);
			libVO.setVLRLIBERADO(vlrLiberado);
			// When nothing liberated remains on the original, DHLIB is cleared.
			if (vlrLiberado.doubleValue() == 0d) {
				libVO.setDHLIB(null);
			}
			libEntity.setValueObject(libVO);

			if (novoVlrLiberado.doubleValue() != 0d) {
				// The clone is created with a null primary key so a new row is inserted. It is
				// created only when the new part received a non-zero amount.
				LiberacaoLimiteVO novaLib = (LiberacaoLimiteVO) ((DynamicVO) libVO).buildClone()
						.wrapInterface(LiberacaoLimiteVO.class);
				((DynamicVO) novaLib).setPrimaryKey(null);
				novaLib.setNUCHAVE(novoNuFin);
				novaLib.setVLRATUAL(novoVlrDesdob);
				novaLib.setVLRTOTAL(novoVlrDesdob);
				novaLib.setVLRLIBERADO(novoVlrLiberado);
				EntityFacadeFactory.getDWFFacade().createEntity("LiberacaoLimite", novaLib);
			}
		}
	}

	/**
	 * Builds fixed interest settings rather than reading them from configuration. It uses simple
	 * interest, zero carência and percentages, keeps existing discounts at and before the due
	 * date, recalculates multa and juro after it, and ignores currency updates.
	 */
	private ParametrosJurosMensais initParametrosJurosMensais() throws Exception {
		ParametrosJurosMensais paramsJuros = new ParametrosJurosMensais();
		paramsJuros.setTipoJuro(ParametrosJurosMensais.TipoJuro.SIMPLES);
		paramsJuros.setTipoJuroDesp(ParametrosJurosMensais.TipoJuro.SIMPLES);
		// Any exception from these setters is discarded, and the object is returned as far as it
		// was filled.
		try {
			paramsJuros.setDiasCarencia(0);
			paramsJuros.setDiasCarenciaDesp(0);
			paramsJuros.setPercMulta(0d);
			paramsJuros.setPercMultaDesp(0d);
			paramsJuros.setPercJuro(0d);
			paramsJuros.setPercJuroDesp(0d);
			paramsJuros.setPercDesc(0d);
			paramsJuros.setPercDescDesp(0d);
			paramsJuros.setZerarJurosAntesVenc(false);
			paramsJuros.setZerarJurosAntesVencDesp(false);
			paramsJuros.setZerarMultaAntesVenc(false);
			paramsJuros.setZerarMultaAntesVencDesp(false);
			paramsJuros.setManterDescAntesVenc(true);
			paramsJuros.setManterDescAntesVencDesp(true);
			paramsJuros.setZerarJurosNoVenc(false);
			paramsJuros.setZerarJurosNoVencDesp(false);
			paramsJuros.setZerarMultaNoVenc(false);
			paramsJuros.setZerarMultaNoVencDesp(false);
			paramsJuros.setManterDescNoVenc(true);
			paramsJuros.setManterDescNoVencDesp(true);
			paramsJuros.setZerarJurosAteXDiasVenc(false);
			paramsJuros.setZerarJurosAteXDiasVencDesp(false);
			paramsJuros.setZerarMultaAteXDiasVenc(false);
			paramsJuros.setZerarMultaAteXDiasVencDesp(false);
			paramsJuros.setZerarDescAteXDiasVenc(false);
			paramsJuros.setZerarDescAteXDiasVencDesp(false);
			paramsJuros.setRecalcularJurosAposVenc(true);
			paramsJuros.setRecalcularJurosAposVencDesp(true);
			paramsJuros.setRecalcularMultaAposVenc(true);
			paramsJuros.setRecalcularMultaAposVencDesp(true);
			paramsJuros.setZerarDescAposXDiasVenc(false);
			paramsJuros.setZerarDescAposXDiasVencDesp(false);
			paramsJuros.setIgnorarAtualizacaoPelaMoeda(true);
			paramsJuros.setIgnorarAtualizacaoPelaMoedaDesp(true);
		} catch (Exception e) {

		}
		return paramsJuros;
	}

	/**
	 * Scales the same 16 fields that atualizarValoresCampos subtracts, each rounded to 2 places.
	 * The two lists must stay in step, or the original and the clone will not add back up to the
	 * original amounts.
	 */
	private void aplicarIndice(DynamicVO finVO, double indice) {
        multiplyNumericField("VLRDESC", finVO, indice);
        multiplyNumericField("VLRJURO", finVO, indice);
        multiplyNumericField("VLRMULTA", finVO, indice);
        multiplyNumericField("VLRVENDOR", finVO, indice);
        multiplyNumericField("VLRIRF", finVO, indice);
        multiplyNumericField("VLRISS", finVO, indice);
        multiplyNumericField("VLRINSS", finVO, indice);
        multiplyNumericField("VLRPROV", finVO, indice);
        multiplyNumericField("BASEICMS", finVO, indice);
        multiplyNumericField("DESPCART", finVO, indice);
        multiplyNumericField("CARTAODESC", finVO, indice);
        multiplyNumericField("VLRMULTANEGOC", finVO, indice);
        multiplyNumericField("VLRJURONEGOC", finVO, indice);
        multiplyNumericField("VLRVARCAMBIAL", finVO, indice);
        multiplyNumericField("VLRMULTAEMBUT", finVO, indice);
        multiplyNumericField("VLRJUROEMBUT", finVO, indice);
	}
	
	/**
	 * A title counts as a boleto only if it is a receivable, has NOSSONUM, LINHADIGITAVEL and
	 * CODIGOBARRA, and its bank account has a non-zero CODCTABCOINT with EMITEBOLETA set.
	 */
	private boolean ehBoleto(DynamicVO finVO) throws Exception {
		DynamicVO contaBancariaVO = finVO.asDymamicVO("ContaBancaria");
		return finVO.asInt("RECDESP") > 0
				&& finVO.getProperty("NOSSONUM") != null 
				&& finVO.getProperty("LINHADIGITAVEL") != null
				&& finVO.getProperty("CODIGOBARRA") != null 
				&& contaBancariaVO != null  
				&& contaBancariaVO.asBigDecimalOrZero("CODCTABCOINT").intValue() != 0
				&& contaBancariaVO.asBoolean("EMITEBOLETA");
	}

	/**
	 * Regenerates the digitable line and barcode from the current VLRLIQUIDO and records the
	 * NUFIN. The caller must save the VO afterwards.
	 */
	private void ajustarBoleto(DynamicVO financeiroVO) throws Exception {
		BoletoHelper.Boleto boleto;
		
		// Monta as informações do boleto
		BoletoHelper.InfoBoleto infoBoleto = new BoletoHelper.InfoBoleto();
		infoBoleto.setContaBancariaVO(financeiroVO.asDymamicVO("ContaBancaria"));
		infoBoleto.setFinVO(financeiroVO);
		infoBoleto.setVlrTotBoleto(financeiroVO.asBigDecimalOrZero("VLRLIQUIDO"));

		boleto = BoletoHelper.calcularLinDigitavelCodBarra(infoBoleto, new BoletoHelper.Boleto());
		
		// Gravar linha digitavel e código de barras
		financeiroVO.setProperty("LINHADIGITAVEL", boleto.getLinhaDigitavel());
		financeiroVO.setProperty("CODIGOBARRA", boleto.getCodBarra());
		boletosAlterados.add(financeiroVO.asBigDecimal("NUFIN"));
	}
	
	/**
	 * Reads the field as a double, so a null field is treated by asDouble before scaling. For
	 * example, 50 × 0.4 is stored as 20.00.
	 */
	private void multiplyNumericField(String field, DynamicVO vo, double value) {
		vo.setProperty(field, BigDecimalUtil.getRounded(vo.asDouble(field) * value, 2));
	}

	/**
	 * Picks the TOP version with the latest DHALTER for the code. If no version exists, it raises
	 * COM_E00579.
	 */
	private DynamicVO findTOP(BigDecimal codTipOper) throws Exception {
		FinderWrapper topFinder = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ? AND this.DHALTER = (SELECT MAX(T.DHALTER) FROM TGFTOP T WHERE T.CODTIPOPER = this.CODTIPOPER)", codTipOper);
		Collection<DynamicVO> result = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(topFinder);

		if (result.isEmpty()) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR,"COM_E00579", new MGEModelException("TOP " + codTipOper + " não encontrada."));
		}

		DynamicVO topVO = result.iterator().next();

		return topVO;
	}
	
	/**
	 * Computes the liquid value. VLRDESDOB 1000, VLRMULTA 20 with TIPMULTA "1", VLRJURO 5 with
	 * TIPJURO "1", VLRDESC 30 and VLRIRF 15 give 1000 + 20 + 5 − 30 − 15 = 980. IRF and INSS are
	 * always subtracted here, while ISS is subtracted only when ISSRETIDO is "S".
	 */
	private double somarBaixa(DynamicVO finVO, boolean considerarVarCamb) throws Exception {
		double varCambial = 0d;
		if (considerarVarCamb) {
			varCambial = finVO.asDouble("VLRVARCAMBIAL");
		}

		return finVO.asDouble("VLRDESDOB") + varCambial
				+ ("1".equals(finVO.asString("TIPMULTA")) ? finVO.asDouble("VLRMULTA") : 0d)
				+ ("1".equals(finVO.asString("TIPJURO")) ? finVO.asDouble("VLRJURO") : 0d)
				+ finVO.asDouble("VLRVENDOR")
				- finVO.asDouble("VLRDESC")
				- finVO.asDouble("VLRIRF")
				- ("S".equals(finVO.asString("ISSRETIDO")) ? finVO.asDouble("VLRISS") : 0d)
				- finVO.asDouble("VLRINSS");
	}

	/**
	 * Entry point. It recomputes charges on all titles, then distributes the first payable's
	 * liquid value over the receivables and settles each share, splitting titles where only part
	 * is covered. It returns a list holding the single acerto number used for the whole run.
	 */
	public ArrayList<BigDecimal> acertar(DadosCompensacao dadosCompensacao) throws Exception {
		ArrayList<BigDecimal> nuAcertos = new ArrayList<>();
		BigDecimal codTipOperBaixaDesp = dadosCompensacao.getTopDesp();
		BigDecimal codTipOperBaixaRec = dadosCompensacao.getTopRec();
		String tipo = dadosCompensacao.getTipo();
		Timestamp dtBaixa = dadosCompensacao.getDtBaixa();
		double saldo = dadosCompensacao.getVlrAcerto().doubleValue();
		boolean usarDtVencBaixa = dadosCompensacao.isUsarDtVencBaixa();
		Collection<BigDecimal> titulosDespesa = dadosCompensacao.getTitulosDesp();
		Collection<BigDecimal> titulosReceita = dadosCompensacao.getTitulosRec();

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		JapeSessionContext.putProperty("mov.financeiro.ignoraValidacao", true);
				
		ParametrosJurosMensais paramsJuros = initParametrosJurosMensais();

		CalculoJurosMensais calculoJurosMensais = new CalculoJurosMensais(paramsJuros);
		// Both collections go through the same calculoJurosMensais. incluirJurosMultasMensais must
		// follow both calls so the monthly values of every title are included.
		calcularJurosDescontos(titulosDespesa, dtBaixa, calculoJurosMensais, usarDtVencBaixa);
		calcularJurosDescontos(titulosReceita, dtBaixa, calculoJurosMensais, usarDtVencBaixa);

		calculoJurosMensais.incluirJurosMultasMensais();

		// Receivables are loaded only after the recalculation, so their VLRLIQUIDO already
		// reflects the new multa, juro and desconto.
		FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUFIN inCollection[0]",
				new Object[] { dadosCompensacao.getTitulosRec() });
		Collection<DynamicVO> pendencias = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		Map<BigDecimal, BigDecimal> valorBaixaPorFinanceiro = null;
		
		Iterator<BigDecimal> iteDesp = titulosDespesa.iterator();
		// Only the first payable in titulosDespesa is settled by this method. An empty collection
		// makes next() throw NoSuchElementException.
		DynamicVO finDespVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", iteDesp.next());
		double vlrLiqDespTotal = Math.abs(BigDecimalUtil.getRoundedDouble(finDespVO.asDouble("VLRLIQUIDO"), 2));
		double vlrJaAcertado = 0;
		
		// Tipo "M" delegates the shares to CompensacaoDevolucaoHelper. Any other value uses
		// calculaProporcional. Both map a receivable NUFIN to the amount of the payable applied to
		// it.
		if ("M".equals(tipo))
			valorBaixaPorFinanceiro = CompensacaoDevolucaoHelper.getValorBaixaPorFinanceiro(pendencias, new BigDecimal(vlrLiqDespTotal), true);
		else {
			valorBaixaPorFinanceiro = calculaProporcional(pendencias, new BigDecimal(vlrLiqDespTotal));
		}
		
		// A single acerto number is shared by every receivable and by the payable in this run.
		BigDecimal nuAcerto = BaixaHelper.getProximoNumeroAcertoFrete(dwfEntityFacade);
		nuAcertos.add(nuAcerto);
		for (BigDecimal nuFinReceita : valorBaixaPorFinanceiro.keySet()) {
			
			criarAcerto(nuAcerto, null, nuFinReceita);

			// Every receivable in titulosReceita is validated again on each pass of this loop. A
			// fresh iterator is passed each time because validarLiberacoes consumes it.
			validarLiberacoes(dwfEntityFacade, titulosReceita.iterator());

			DynamicVO topDespVO = findTOP(codTipOperBaixaDesp);
			DynamicVO topRecVO = findTOP(codTipOperBaixaRec);
			
			// saldo restarts at this receivable's share. The value read from dadosCompensacao
			// above is overwritten before first use.
			saldo = valorBaixaPorFinanceiro.get(nuFinReceita).doubleValue();
			
			while (saldo > 0d) {
				
				DynamicVO finRecVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFinReceita);

				// vlrLiqDesp is this receivable's share of the payable, not the payable's own
				// liquid value. It stays fixed across passes of the while loop.
				double vlrLiqDesp = valorBaixaPorFinanceiro.get(nuFinReceita).doubleValue();
				double vlrLiqRec = Math.abs(BigDecimalUtil.getRoundedDouble(finRecVO.asDouble("VLRLIQUIDO"), 2));

				FinanceiroParams paramsDesp = new FinanceiroParams();
				paramsDesp.setNuAcerto(nuAcerto);
				paramsDesp.setDtBaixa(dtBaixa);
				paramsDesp.setUsarDtVencBaixa(usarDtVencBaixa);

				FinanceiroParams paramsRec = new FinanceiroParams();
				paramsRec.setNuAcerto(nuAcerto);
				paramsRec.setDtBaixa(dtBaixa);
				paramsRec.setUsarDtVencBaixa(usarDtVencBaixa);

				// Recebível maior que o saldo a compensar
				if (vlrLiqRec > saldo) {
					if (vlrLiqDesp > saldo){
						/*
						 * O vlrLiqFinOrig é o vlrLiquido do NUFIN aberto na tela.
						 * O valor passado para a função, é o valor utilizado no processo de acerto.
						 * Verifica se o valor do acerto afeta o valor do desdobramento do NUFIN, caso isso ocorra, é aplicado a retenção de outros impostos para que não fique diferença
						 * entre o valor a baixar e o valor do NUFIN
						 */	
						double vlrAcerto = atualizarAcertoComRetencaoOutrosImpostos(BigDecimal.valueOf(saldo), finDespVO).doubleValue();
						paramsDesp.setParamsRateioBaixa(finDespVO,topDespVO,vlrAcerto,vlrLiqDesp,saldo);
						ratearBaixarFinanceiro(paramsDesp, calculoJurosMensais);
						double vlrAcertoRec = atualizarAcertoComRetencaoOutrosImpostos(BigDecimal.valueOf(saldo), finRecVO).doubleValue();
						paramsRec.setParamsRateioBaixa(finRecVO,topRecVO,vlrAcertoRec,vlrLiqRec,saldo);
						ratearBaixarFinanceiro(paramsRec, calculoJurosMensais);
						saldo = 0d;
						pendentes.add(nuFinReceita);
					} else {
						double vlrAcerto = atualizarAcertoComRetencaoOutrosImpostos(BigDecimal.valueOf(vlrLiqDesp), finRecVO).doubleValue();
						paramsRec.setParamsRateioBaixa(finRecVO,topRecVO,vlrAcerto,vlrLiqRec,vlrLiqDesp);
						ratearBaixarFinanceiro(paramsRec, calculoJurosMensais);
						saldo = BigDecimal.valueOf(saldo).subtract(BigDecimal.valueOf(vlrLiqDesp)).doubleValue();
						vlrJaAcertado = BigDecimalUtil.addDouble(vlrJaAcertado, vlrLiqDesp);
						// The payable is settled only once the shares applied add up to its full
						// liquid value. With a payable of 600 split into shares of 400 and 200,
						// the baixa happens on the second receivable.
						if (vlrJaAcertado == vlrLiqDespTotal) {
							paramsDesp.setParamsBaixa(finDespVO,topDespVO,vlrLiqDespTotal);
							baixarFinanceiro(paramsDesp);
						}
						pendentes.add(nuFinReceita);
					}
				}
				// Compensado exatamente o valor do financeiro
				else if (vlrLiqDesp == vlrLiqRec) {
					
					paramsRec.setParamsBaixa(finRecVO,topRecVO,vlrLiqRec);
					baixarFinanceiro(paramsRec);
					saldo = BigDecimal.valueOf(saldo)
							.subtract(BigDecimal.valueOf(vlrLiqRec))
							.doubleValue();
					vlrJaAcertado = BigDecimalUtil.addDouble(vlrJaAcertado, vlrLiqDesp);
					if (vlrJaAcertado == vlrLiqDespTotal) {
						paramsDesp.setParamsBaixa(finDespVO,topDespVO,vlrLiqDespTotal);
						baixarFinanceiro(paramsDesp);
					}
					
				}
				// Parcialmente compensado: o valor da despesa é maior que o do recebível
				else if (vlrLiqDesp > vlrLiqRec) {
					
					// Jogando todo o desdobramento do recebível para os outros impostos o vlrBaixaDespesa será menor que o valor original do Desdobramento,
					// logo é verificado se o parâmetro #com.retem.outros.impostos está ativo, caso esteja, os outros impostos são proporcionais. Então eles são gerados caso esteja enquadrados no mínimo.
					// Caso não esteja ativado o parâmetro, é lançado uma exception, pois a atualização do new FinVO(que contém os outros impostos), só é realizada após o primeiro save, então
					//não conseguimos realizar essa validação 
					double vlrAcerto = atualizarAcertoComRetencaoOutrosImpostos(BigDecimal.valueOf(vlrLiqRec), finDespVO).doubleValue();
					// The amount already applied is added, so the payable's split covers every
					// share settled so far plus this receivable.
					vlrAcerto = BigDecimalUtil.addDouble(vlrAcerto,vlrJaAcertado);
					paramsDesp.setParamsRateioBaixa(finDespVO,topDespVO,vlrAcerto,vlrLiqDesp,vlrLiqRec);
					ratearBaixarFinanceiro(paramsDesp, calculoJurosMensais);
					vlrJaAcertado = BigDecimalUtil.addDouble(vlrJaAcertado, vlrLiqDesp);
					if (vlrJaAcertado == vlrLiqDespTotal) {
						paramsRec.setParamsBaixa(finRecVO,topRecVO,vlrLiqRec);
						baixarFinanceiro(paramsRec);						
					}
					// vlrJaAcertado already includes this share, so saldo drops to zero or below
					// and the loop ends for this receivable.
					saldo = BigDecimal.valueOf(saldo).subtract(BigDecimal.valueOf(vlrJaAcertado)).doubleValue();
					pendentes.add(finDespVO.asBigDecimal("NUFIN"));
				}
				// Parcialmente compensado: o valor do financeiro é menor que o Recebível
				else if (vlrLiqDesp < vlrLiqRec) {
					
					// Jogando todo o desdobramento do recebível para os outros impostos o vlrBaixaRec será menor que o valor original do Desdobramento,
					// logo é verificado se o parâmetro #com.retem.outros.impostos está ativo, caso esteja, os outros impostos são proporcionais. Então eles são gerados caso esteja enquadrados no mínimo.
					// Caso não esteja ativado o parâmetro, é lançado uma exception, pois a atualização do new FinVO(que contém os outros impostos), só é realizada após o primeiro save, então
					//não conseguimos realizar essa atualização
					double vlrAcerto = atualizarAcertoComRetencaoOutrosImpostos(BigDecimal.valueOf(vlrLiqDesp), finRecVO).doubleValue();
					// The receivable is split for the share, and the payable is settled once the
					// shares applied reach its total.
					paramsRec.setParamsRateioBaixa(finRecVO,topRecVO,vlrAcerto,vlrLiqRec,vlrLiqDesp);
					ratearBaixarFinanceiro(paramsRec, calculoJurosMensais);
					vlrJaAcertado = BigDecimalUtil.addDouble(vlrJaAcertado, vlrLiqDesp);
					if (vlrJaAcertado == vlrLiqDespTotal) {
						paramsDesp.setParamsBaixa(finDespVO, topDespVO, vlrLiqDespTotal);
						baixarFinanceiro(paramsDesp);
					}
					saldo = BigDecimal.valueOf(saldo).subtract(BigDecimal.valueOf(vlrLiqDesp)).doubleValue();
					pendentes.add(nuFinReceita);
				}
			}
		}
		return nuAcertos;
	}

	/*
	 * O vlrLiqFinOrig é o vlrLiquido do NUFIN aberto na tela.
	 * O valor passado para a função, é o valor utilizado no processo de acerto.
	 * Verifica se o valor do acerto afeta o valor do desdobramento do NUFIN, caso isso ocorra, é aplicado a retenção de outros impostos para que não fique diferença
	 * entre o valor a baixar e o valor do NUFIN
	 */	
	private BigDecimal atualizarAcertoComRetencaoOutrosImpostos(BigDecimal vlrAcerto, DynamicVO finDespVO) throws Exception {
		ArrayList<BigDecimal> impNovoFin = new ArrayList<BigDecimal>();
		BigDecimal desdobCompensacao = BigDecimal.ZERO; 
		BigDecimal totalImpNovoFin = BigDecimal.ZERO;
		BigDecimal outrosValoresFinOrig = BigDecimal.ONE.negate();
		BigDecimal vlrDesDobFinOrig = finDespVO.asBigDecimalOrZero("VLRDESDOB");
		BigDecimal vlrLiqFinOrig = finDespVO.asBigDecimalOrZero("VLRLIQUIDO").abs();
		
		BigDecimal indiceVlrLiq = vlrAcerto.divide(vlrLiqFinOrig, BigDecimalUtil.MATH_CTX);
		DynamicVO novoFinVO = finDespVO.buildClone();
		// The clone is scaled by vlrAcerto over the title's liquid value, so its non-desdobramento
		// amounts are proportional to the settled part.
		aplicarIndice(novoFinVO, indiceVlrLiq.doubleValue());
		
		//Recupera os valores não proporcionais a devolução, esses valores são acresentados na formação do desdobramento.
		BigDecimal outrosVlrsPropFinOrig = getDiferencialLiquido(novoFinVO);
		
		// This maps each tax code of the original title to its computed value. Entries are removed
		// below when the smaller amount no longer incurs that tax.
		Map mapVlrsImpFinOrigem = OutrosImpostosHelpper.buscaValoresImpostoFinCalculados(finDespVO);
		boolean recalcular = true;
		
		while(recalcular) {
			recalcular = false;
			BigDecimal totalImpostoFinOrig = BigDecimal.ZERO;
			Iterator mapVlrImpCalc = mapVlrsImpFinOrigem.entrySet().iterator();
			while (mapVlrImpCalc.hasNext()) {
				Map.Entry entry = (Map.Entry) mapVlrImpCalc.next();
				totalImpostoFinOrig = totalImpostoFinOrig.add((BigDecimal) entry.getValue());
			}
			
			//É necessário realizar essa correção, pois nem todas as naturezas fazem impostos baseados no desdobramento;
			if(outrosValoresFinOrig.compareTo(BigDecimal.ONE.negate()) == 0) {
				// Calculado apenas na primeira passagem; nas seguintes o valor já calculado é mantido.
				outrosValoresFinOrig = vlrDesDobFinOrig.subtract(totalImpostoFinOrig).subtract(vlrLiqFinOrig);
			}							
			
			//Recupera o percentual de impostos em relação ao desdobramento
			BigDecimal percParaDesdobCompensacao = totalImpostoFinOrig.divide(vlrDesDobFinOrig.subtract(outrosValoresFinOrig), BigDecimalUtil.MATH_CTX);
			
			//Insere o percentual novo impostoFin ao vlrAcerto e reajusta o desdobramento necessário da diferença.
			desdobCompensacao = BigDecimalUtil.getRounded(vlrAcerto.divide(BigDecimal.ONE.subtract(percParaDesdobCompensacao), BigDecimalUtil.MATH_CTX), 2);
			desdobCompensacao = desdobCompensacao.add(outrosVlrsPropFinOrig);
			
			//Atualiza o desdobramento
			novoFinVO.setProperty("VLRDESDOB", desdobCompensacao);
			
			OutrosImpostosHelpper outrosImp = new OutrosImpostosHelpper((FinanceiroVO)novoFinVO.wrapInterface(FinanceiroVO.class));
			Collection impostos = outrosImp.calcularOutrosImpostos();
			
			//Atualiza Total Imposto do novo financeiro e lista de impostos
			totalImpNovoFin = BigDecimal.ZERO;
			impNovoFin.clear();
			Iterator impostosNovoFin = impostos.iterator();
			while (impostosNovoFin.hasNext()) {
				ImpostoFinanceiroVO impFinVO = (ImpostoFinanceiroVO) impostosNovoFin.next(); 
				impNovoFin.add(impFinVO.getCODIMP());
				totalImpNovoFin = totalImpNovoFin.add(impFinVO.getVALOR());
			}
			
			//Remove os impostos que não constam mais no novo NUFIN
			Iterator itr = mapVlrsImpFinOrigem.entrySet().iterator();
			while(itr.hasNext()) {
				Map.Entry entry = (Map.Entry) itr.next();
				// If a tax of the original is not produced on the new amount, for example because
				// it falls below its minimum, it is removed and the rate is recomputed without it.
				// The loop repeats until the set of taxes is stable.
				if(!impNovoFin.contains(entry.getKey())) {
					itr.remove();
					recalcular = true;
				}
			}			
		}
		
		// A rounding difference is corrected by one cent. If the taxes on 421.05 come to 21.06,
		// the net is 399.99, 0.01 short of 400, so 421.06 is returned.
		if(desdobCompensacao.compareTo(BigDecimal.ZERO) > 0) {
			//Usado para alimentar com a "diferença" que possa ocorrer com o arredondamento do desdobramento.
			BigDecimal vlrResult = desdobCompensacao.subtract(totalImpNovoFin).subtract(outrosVlrsPropFinOrig);
			BigDecimal difComVlrAcerto = vlrAcerto.subtract(vlrResult);
			if(difComVlrAcerto.compareTo(BigDecimal.ZERO) > 0) {
				desdobCompensacao = desdobCompensacao.add(BigDecimal.valueOf(0.01));
			} else if (difComVlrAcerto.compareTo(BigDecimal.ZERO) < 0) {				
				desdobCompensacao = desdobCompensacao.add(BigDecimal.valueOf(0.01).negate());
			}
		}
		
		
		// Caso o valor do Desdobramento ainda seja 0, será utilizado como parâmetro o valor passado na função.
		if(desdobCompensacao.compareTo(BigDecimal.ZERO) > 0) {
			vlrAcerto = desdobCompensacao;
		}
		
		return  vlrAcerto;
	}
	
	
	

	/**
	 * Does nothing unless com.usa.liberacao.limite is on. Otherwise it loads each NUFIN from the
	 * iterator and checks its discount liberation, consuming the iterator.
	 */
	private void validarLiberacoes(EntityFacade dwfEntityFacade, Iterator<BigDecimal> iterator) throws Exception {
		if (!MGECoreParameter.getParameterAsBoolean("com.usa.liberacao.limite")) {
			return;
		}
		BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();		
		DynamicVO finVO;
		
		
		String msg = "Título de número único %s não pode ser compensado, pois depende de liberação de limites.";
		while(iterator.hasNext()) {
			finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", iterator.next());
			validarDesconto(finVO, codUsu, msg);
		}
	}
	
	/**
	 * The compensation is blocked with COM_E00580 only when FinanceiroUtils reports a liberation
	 * that exists and is still pending. A null result, or no requested liberation, passes.
	 */
	private void validarDesconto(DynamicVO finVO, BigDecimal codUsu, String msg) throws Exception {
		FinanceiroUtils.Liberacao descontoLib = FinanceiroUtils.validarDesconto(finVO, codUsu);
		if (descontoLib != null) {
			LiberacaoSolicitada liberacaoSolicitada = descontoLib.getLiberacaoSolicitada();
			if (liberacaoSolicitada != null && liberacaoSolicitada.isPendente()) {
				throw (Exception) SKError.registry(TSLevel.ERROR,"COM_E00580", new Exception(String.format(msg, finVO.asBigDecimal("NUFIN"))));
			}
		}
	}
	
	/**
	 * Sums the liquid components other than VLRDESDOB and returns the absolute value. For example,
	 * a VLRMULTA of 10 with TIPMULTA "1" and a VLRDESC of 30 give −20, returned as 20. IRF, ISS
	 * and INSS count only when their RETIDO flag is "S". A null VO yields zero.
	 */
	private BigDecimal getDiferencialLiquido(DynamicVO finVO) {
		BigDecimal diferencial = BigDecimal.ZERO;
		if (null != finVO) {
			diferencial = ("1".equals(finVO.asString("TIPMULTA")) ? finVO.asBigDecimalOrZero("VLRMULTA") : BigDecimal.ZERO)
					.add("1".equals(finVO.asString("TIPJURO")) ? finVO.asBigDecimalOrZero("VLRJURO") : BigDecimal.ZERO)
					.add(finVO.asBigDecimalOrZero("DESPCART")).add(finVO.asBigDecimalOrZero("VLRVENDOR"))
					.subtract(finVO.asBigDecimalOrZero("VLRDESC"))
					.subtract(("S".equals(finVO.asString("IRFRETIDO")) ? finVO.asBigDecimalOrZero("VLRIRF")
							: BigDecimal.ZERO))
					.subtract(("S".equals(finVO.asString("ISSRETIDO")) ? finVO.asBigDecimalOrZero("VLRISS")
							: BigDecimal.ZERO))
					.subtract(("S".equals(finVO.asString("INSSRETIDO")) ? finVO.asBigDecimalOrZero("VLRINSS")
							: BigDecimal.ZERO)).subtract(finVO.asBigDecimalOrZero("CARTAODESC"))
					.add(finVO.asBigDecimalOrZero("VLRMULTANEGOC")).add(finVO.asBigDecimalOrZero("VLRJURONEGOC"))
					.subtract(finVO.asBigDecimalOrZero("VLRMULTALIB")).subtract(finVO.asBigDecimalOrZero("VLRJUROLIB"))
					.add(finVO.asBigDecimalOrZero("VLRVARCAMBIAL"));
		}
		return diferencial.abs();

	}

	/**
	 * Leaves on the original only what the clone did not take, field by field, rounded to 2
	 * places. The list must match the one in aplicarIndice.
	 */
	private void atualizarValoresCampos(DynamicVO novoFinVO, DynamicVO finOrigemVO) {
		List<String> listaCampos = Arrays.asList("VLRDESC", "VLRJURO", "VLRMULTA", "VLRVENDOR", "VLRIRF", "VLRISS",
				"VLRINSS", "VLRPROV", "BASEICMS", "DESPCART", "CARTAODESC", "VLRMULTANEGOC", "VLRJURONEGOC",
				"VLRVARCAMBIAL", "VLRMULTAEMBUT","VLRJUROEMBUT");

		for (String campo : listaCampos) {
			finOrigemVO.setProperty(campo, BigDecimalUtil
					.getRounded(finOrigemVO.asBigDecimalOrZero(campo).subtract(novoFinVO.asBigDecimalOrZero(campo)), 2));
		}
	}

	/**
	 * Gives each receivable its absolute VLRLIQUIDO times the proportion, capped at 1 so no
	 * receivable gets more than its value. Rounding is absorbed: the running total is trimmed when
	 * it passes totalDevolucao, and the last entry is topped up when it falls short.
	 */
	private Map<BigDecimal, BigDecimal> calculaProporcional(Collection<DynamicVO> pendencias, BigDecimal totalDevolucao) {
		LinkedHashMap<BigDecimal, BigDecimal> valorBaixaPorFinanceiro = new LinkedHashMap<>();

		BigDecimal proporcao = CompensacaoDevolucaoHelper.calcularProporcaoTotalDevolucaoSomaPendencias(pendencias,
				totalDevolucao);
		if (proporcao.doubleValue() > 1.0)
			proporcao = BigDecimal.ONE;

		BigDecimal totalVlrBaixa = BigDecimal.ZERO;
		BigDecimal diffValores = BigDecimal.ZERO;

		int i = 0;
		for (DynamicVO pendenciaVO : pendencias) {

			i++;

			BigDecimal valorPendencia = pendenciaVO.asBigDecimal("VLRLIQUIDO").abs();

			BigDecimal valorBaixa = valorPendencia.multiply(proporcao, BigDecimalUtil.MATH_CTX);
			valorBaixa = BigDecimalUtil.getRounded(valorBaixa, 2);

			totalVlrBaixa = totalVlrBaixa.add(valorBaixa);

			// Example: three receivables of 50 and a proportion of 0.66666 give 33.33 each. The
			// total reaches 99.99 short of 100 at the last one, which becomes 33.34. The
			// LinkedHashMap keeps the pendencias order so acertar meets the adjusted entry last.
			if (totalVlrBaixa.compareTo(totalDevolucao) > 0) {
				diffValores = BigDecimalUtil.getRounded(totalVlrBaixa.subtract(totalDevolucao), 2);
				valorBaixa = valorBaixa.subtract(diffValores);
			}

			else if (totalVlrBaixa.compareTo(totalDevolucao) < 0 && i == pendencias.size()) {
				diffValores = BigDecimalUtil.getRounded(totalDevolucao.subtract(totalVlrBaixa), 2);
				valorBaixa = valorBaixa.add(diffValores);
			}

			BigDecimal nufinPendencia = pendenciaVO.asBigDecimal("NUFIN");
			valorBaixaPorFinanceiro.put(nufinPendencia, valorBaixa);
		}
		return valorBaixaPorFinanceiro;
	}	
	
	/**
	 * Carries the inputs of one settlement or split from acertar to baixarFinanceiro and
	 * ratearBaixarFinanceiro. It also carries vlrOutrosImpostos back out of baixarFinanceiro.
	 */
	private class FinanceiroParams {
		private DynamicVO finVO;
		private DynamicVO topVO;
		private BigDecimal nuAcerto;
		private double vlrBaixa;
		private double vlrTotal;
		/**
		 * Set by ratearBaixarFinanceiro on the params it receives while the split runs.
		 * baixarFinanceiro skips its own criarAcerto when the params it gets have this set.
		 */
		private boolean rateando;
		private boolean usarDtVencBaixa;
		private Timestamp dtBaixa;
		/**
		 * The monthly other-tax amount that baixarFinanceiro included in VLRBAIXA.
		 * ratearBaixarFinanceiro adds it back to the original's VLRDESDOB.
		 */
		private double vlrOutrosImpostos;
		private double vlrLiquido;
		
		/**
		 * vlrTotal and vlrLiquido become the denominator and numerator of the split index in
		 * ratearBaixarFinanceiro, and vlrBaixa becomes the clone's VLRDESDOB.
		 */
		public void setParamsRateioBaixa(DynamicVO finVO,DynamicVO topVO, double vlrBaixa , double vlrTotal, double vlrLiquido) {
			this.finVO = finVO;
			this.topVO =  topVO;
			this.vlrBaixa = vlrBaixa;
			this.vlrTotal = vlrTotal;
			this.vlrLiquido = vlrLiquido;
		}
		
		/**
		 * With vlrLiquido zero, the index in ratearBaixarFinanceiro is zero, and every field
		 * scaled by aplicarIndice becomes 0.00 on the clone.
		 */
		public void setParamsRateioBaixa(DynamicVO finVO,DynamicVO topVO, double vlrBaixa , double vlrTotal) {
			this.setParamsRateioBaixa(finVO, topVO, vlrBaixa, vlrTotal, 0D);
		}		

		/**
		 * Used for a whole-title baixa. vlrTotal and vlrLiquido keep whatever values they had
		 * before.
		 */
		public void setParamsBaixa(DynamicVO finVO,DynamicVO topVO, double vlrBaixa) {
			this.finVO = finVO;
			this.topVO =  topVO;
			this.vlrBaixa = vlrBaixa;
		}

		public BigDecimal getNuAcerto() {
			return nuAcerto;
		}

		public void setNuAcerto(BigDecimal nuAcerto) {
			this.nuAcerto = nuAcerto;
		}

		public DynamicVO getFinVO() {
			return finVO;
		}

		public void setFinVO(DynamicVO finVO) {
			this.finVO = finVO;
		}

		public DynamicVO getTopVO() {
			return topVO;
		}

		public void setTopVO(DynamicVO topVO) {
			this.topVO = topVO;
		}

		public double getVlrBaixa() {
			return vlrBaixa;
		}

		public void setVlrBaixa(double vlrBaixa) {
			this.vlrBaixa = vlrBaixa;
		}

		public double getVlrTotal() {
			return vlrTotal;
		}

		public void setVlrTotal(double vlrTotal) {
			this.vlrTotal = vlrTotal;
		}

		public boolean isRateando() {
			return rateando;
		}

		public void setRateando(boolean rateando) {
			this.rateando = rateando;
		}

		public boolean isUsarDtVencBaixa() {
			return usarDtVencBaixa;
		}

		public void setUsarDtVencBaixa(boolean usarDtVencBaixa) {
			this.usarDtVencBaixa = usarDtVencBaixa;
		}

		public Timestamp getDtBaixa() {
			return dtBaixa;
		}

		public void setDtBaixa(Timestamp dtBaixa) {
			this.dtBaixa = dtBaixa;
		}

		public void setVlrOutrosImpostos(double vlrOutrosImpMensais) {
			this.vlrOutrosImpostos = vlrOutrosImpMensais;
		}
		
		public double getVlrOutrosImpostos() {
			return this.vlrOutrosImpostos;
		}

		public double getVlrLiquido() {
			return this.vlrLiquido;
		}

		public void setVlrLiquido(double vlrLiquido) {
			this.vlrLiquido = vlrLiquido;
		}
	}
}
