/*
 * Recalculates late interest and fines for listed financial records, and makes the TGFFIN field
 * DTVENCINIC visible in the Financeiro entity's metadata. After a query, each overdue receivable
 * row with no write-off gets VLRJUROSMAISMULTA and a new VLRLIQUIDO. This happens only when the
 * partner-card interest and fine parameter is on. Rates come from the row's title type, with
 * global parameters as fallback.
 */
package br.com.meldaria.mgecomercial.listeners;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.financeiro.util.MGEFinParameter;
import br.com.meldaria.modelcore.financeiro.util.ParcelamentoRenegociacaoHelper;
import br.com.meldaria.modelcore.util.AtributoCampo;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.DataSet;
import br.com.meldaria.modelcore.util.DataSetEntity;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

public class PendenciasFinanceirasCrudListener extends CRUDServiceListenerAdapter {

	@Override
	public DataSet interceptMetadata(DataSet dataSetMetadata, Element rootElement) throws Exception {
		Object[] params = {"TGFFIN", "DTVENCINIC"};
		Collection campos = EntityFacadeFactory.getCoreFacade().findByDynamicFinderAsVO(new FinderWrapper("dd.Campo", "this.nomeTabela = ? AND this.nome = ?",params));
		Iterator ite = campos.iterator();
		while(ite.hasNext()) {
			CampoVO campoVO = (CampoVO) ite.next();
			Map attributesByField = ((DataSetEntity) dataSetMetadata.getEntities().get("Financeiro")).getAttributesByField();
			Map referenciaAttributes = (Map) attributesByField.get(campoVO.getNumero());
			if (referenciaAttributes != null) {
				AtributoCampo ac = (AtributoCampo) referenciaAttributes.get("visivel");
				if (ac != null) ac.setValor("S");
			}
		}
		return dataSetMetadata;
	}
	
	public void afterResult(Collection result) throws Exception {
		// Parameters are read once before the loop. Absent rate parameters become 0 through
		// getValueOrZero, so a title type without its own rates then gets zero interest or fine.
		if (MGECoreParameter.getParameterAsBoolean("br.com.meldaria.calcula.juro.multa.ficha.parceiro")) {
			boolean booRENEGTIPTIT = MGECoreParameter.getParameterAsBoolean("fin.calcula.multa.juros.tipo.titulo");
			boolean ehJuroSimples = (Boolean) MGEFinParameter.getParameter("calculo.juros.simples");
			double taxaDiariaJurosPorAtraso = BigDecimalUtil.getValueOrZero((BigDecimal) MGEFinParameter.getParameter("taxa.diaria.juros.atraso")).doubleValue();
			double percMulta = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("fin.percentual.multa")).doubleValue();
			Iterator it = result.iterator();
			while (it.hasNext()) {
				DynamicVO finVO = (DynamicVO) it.next();
				Timestamp dtVencBase = new Timestamp(TimeUtils.getToday());
				Timestamp dtVenc = finVO.asTimestamp("DTVENC");
				// The delay is the number of days between today and DTVENC, as computed by
				// TimeUtils.getDifference. A null due date counts as no delay. Only a positive
				// delay on a receivable (RECDESP 1) with no DHBAIXA is recalculated.
				int diasAtraso = (dtVenc != null ? TimeUtils.getDifference(dtVencBase, dtVenc, false) : 0);
				
				if (diasAtraso > 0 && finVO.asInt("RECDESP") == 1 && finVO.asTimestamp("DHBAIXA") == null) {
					BigDecimal vlrJuro = BigDecimal.ZERO;
					BigDecimal vlrMulta = BigDecimal.ZERO;
					
					double taxaJuros = 0.0;
					double baseJuros;
					double baseMulta;
					double vlrIGPM;

					// monthly rate of the title type converted to a daily rate
					if (finVO.asDouble("TipoTitulo.PERCJUROS") == 0.0) {
						taxaJuros = taxaDiariaJurosPorAtraso;
					} else {
						taxaJuros = finVO.asDouble("TipoTitulo.PERCJUROS") / 30.0;
					}
					
					double taxaMulta = 0.0;
					if (finVO.asDouble("TipoTitulo.PERCMULTA") == 0.0) {
						taxaMulta = percMulta;
					} else {
						taxaMulta = finVO.asDouble("TipoTitulo.PERCMULTA");
					}

					// Example without the title-type parameter: VLRDESDOB 1000, PERCJUROS 3 (0.1
					// per day), PERCMULTA 2 and 10 days late give a fine of 20.00. Simple interest
					// is 10*0.1*1000/100 = 10.00. Compound interest is 1000*1.001^10-1000, about
					// 10.045 before rounding.
					if (!booRENEGTIPTIT) {
						vlrMulta = BigDecimalUtil.getRounded(((taxaMulta / 100.0) * finVO.asDouble("VLRDESDOB")), 2);
						baseJuros = finVO.asDouble("VLRDESDOB");
						if (ehJuroSimples) {
							vlrJuro = BigDecimalUtil.getRounded((diasAtraso * taxaJuros * baseJuros) / 100.0, 2);
						} else {
							vlrJuro = BigDecimalUtil.getRounded(((Math.pow(1.0 + (taxaJuros / 100.0), diasAtraso) * baseJuros) - baseJuros) * 100.0 / 100.0, 2);
						}
					} else {
						
						int codigoIGPM = 0;
						double foraEstadoUF = 1.0;
						int iMoeda = finVO.asInt("TipoTitulo.CODMOEDA");
						// A title type whose currency is not 0 inflates the interest base by the
						// IGPM factor between today and the due date. For example, factor 1.02 on
						// 1000 gives vlrIGPM 20 and a base of 1020. That correction is later added
						// to the interest, while the fine still uses the original VLRDESDOB.
						if (iMoeda != codigoIGPM) {
							foraEstadoUF = ParcelamentoRenegociacaoHelper.calcularFatorCorrecaoIGPM(finVO.asBigDecimal("TipoTitulo.CODMOEDA"), dtVencBase, dtVenc);
							vlrIGPM = ((foraEstadoUF - 1.0) * finVO.asDouble("VLRDESDOB"));
							baseJuros = (finVO.asDouble("VLRDESDOB") + vlrIGPM);
						} else {
							vlrIGPM = 0.0;  
							baseJuros = finVO.asDouble("VLRDESDOB");
						}
						
						if (ehJuroSimples) {
							vlrJuro = BigDecimalUtil.getRounded((diasAtraso * taxaJuros * baseJuros) / 100.0, 2);
						} else {
							vlrJuro = BigDecimalUtil.getRounded(((Math.pow(1.0 + (taxaJuros / 100.0), diasAtraso) * baseJuros) - baseJuros) * 100.0 / 100.0, 2);
						}

						vlrJuro = vlrJuro.add(BigDecimal.valueOf(vlrIGPM), BigDecimalUtil.MATH_CTX);
						baseMulta = finVO.asDouble("VLRDESDOB");
						vlrMulta = BigDecimalUtil.getRounded(((taxaMulta / 100.0) * baseMulta), 2);
					}
					
					finVO.setProperty("VLRJUROSMAISMULTA", vlrJuro.add(vlrMulta, BigDecimalUtil.MATH_CTX));
										
					// Negotiated fine and interest are added and released ones deducted, each
					// missing value counting as zero.
					finVO.setProperty("VLRJUROSMAISMULTA", add(finVO, "VLRJUROSMAISMULTA", "VLRMULTANEGOC", "VLRJURONEGOC"));
					finVO.setProperty("VLRJUROSMAISMULTA", subtract(finVO, "VLRJUROSMAISMULTA", "VLRMULTALIB", "VLRJUROLIB"));

					if (finVO.asTimestamp("DHBAIXA") == null) {
						// The net value drops the stored interest and fine whose TIPJURO or
						// TIPMULTA is "1" and adds the recalculated total. It is then multiplied
						// by RECDESP, which is 1 here, so the result stays positive.
						BigDecimal vlrLiquido = finVO.asBigDecimalOrZero("VLRLIQUIDO").abs();
						if ("1".equals(finVO.asString("TIPJURO")))  {
							vlrLiquido = vlrLiquido.subtract(finVO.asBigDecimalOrZero("VLRJURO"), BigDecimalUtil.MATH_CTX);
						}
						if ("1".equals(finVO.asString("TIPMULTA"))) {
							vlrLiquido = vlrLiquido.subtract(finVO.asBigDecimalOrZero("VLRMULTA"), BigDecimalUtil.MATH_CTX);
						}
						vlrLiquido = vlrLiquido.add(finVO.asBigDecimalOrZero("VLRJUROSMAISMULTA"), BigDecimalUtil.MATH_CTX);
						vlrLiquido = vlrLiquido.multiply(finVO.asBigDecimalOrZero("RECDESP"), BigDecimalUtil.MATH_CTX);
						finVO.setProperty("VLRLIQUIDO", vlrLiquido);
					}
				}
			}
		}
	}
	
	/**
	 * Returns baseField plus each listed field, all read with asBigDecimalOrZero so nulls count as
	 * zero.
	 */
	private BigDecimal add(DynamicVO vo, String baseField, String... fields) throws Exception {
		BigDecimal value = vo.asBigDecimalOrZero(baseField);
		for (String field : fields) {
			value = value.add(vo.asBigDecimalOrZero(field), BigDecimalUtil.MATH_CTX);
		}
		return value;
	}
	
	/**
	 * Same as add but deducts each listed field from baseField.
	 */
	private BigDecimal subtract(DynamicVO vo, String baseField, String... fields) throws Exception {
		BigDecimal value = vo.asBigDecimalOrZero(baseField);
		for (String field : fields) {
			value = value.subtract(vo.asBigDecimalOrZero(field), BigDecimalUtil.MATH_CTX);
		}
		return value;
	}
}
