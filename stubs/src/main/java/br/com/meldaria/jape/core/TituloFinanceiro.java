// Stand-in support, no platform class of its own: the dictionary's rules of Financeiro (TGFFIN): the calculated net value VLRLIQUIDO, and the title's apportioning removed with it.
package br.com.meldaria.jape.core;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.sql.PreparedStatement;

/**
 * VLRLIQUIDO = VLRDESDOB + VLRJURO + VLRMULTA + DESPCART + VLRVENDOR - VLRDESC, less the IRF, ISS
 * and INSS that the title retains (IRFRETIDO, ISSRETIDO, INSSRETIDO = 'S'), negative for an
 * expense (RECDESP -1): its callers take VLRLIQUIDO * RECDESP, or its absolute value. A new title
 * with its value (VLRDESDOB) gets it; a saved title gets it again when one of those values
 * changes, unless the save sets VLRLIQUIDO itself. A removed title takes its apportioning
 * (RateioRecDesp of ORIGEM 'F') with it.
 */
public class TituloFinanceiro extends PersistenceEventAdapter {
	private static final String[] SOMA = { "VLRDESDOB", "VLRJURO", "VLRMULTA", "DESPCART", "VLRVENDOR" };
	private static final String[][] RETIDOS = { { "VLRIRF", "IRFRETIDO" }, { "VLRISS", "ISSRETIDO" }, { "VLRINSS", "INSSRETIDO" } };

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		if (vo.getProperty("VLRDESDOB") != null) {
			vo.setProperty("VLRLIQUIDO", liquido(vo));
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields campos = event.getModifiedFields();
		if (campos.isModifing("VLRLIQUIDO")) {
			return;
		}
		boolean muda = campos.isModifing("VLRDESC") || campos.isModifing("RECDESP");
		for (String campo : SOMA) {
			muda |= campos.isModifing(campo);
		}
		for (String[] retido : RETIDOS) {
			muda |= campos.isModifing(retido[0]) || campos.isModifing(retido[1]);
		}
		if (muda) {
			DynamicVO vo = (DynamicVO) event.getVo();
			vo.setProperty("VLRLIQUIDO", liquido(vo));
		}
	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		try (PreparedStatement ps = ConnectionProvider.getConnection().prepareStatement("DELETE FROM TGFRAT WHERE ORIGEM = 'F' AND NUFIN = ?")) {
			ps.setObject(1, ((DynamicVO) event.getVo()).getProperty("NUFIN"));
			ps.executeUpdate();
		}
	}

	private static BigDecimal liquido(DynamicVO vo) {
		BigDecimal valor = BigDecimal.ZERO;
		for (String campo : SOMA) {
			valor = valor.add(valorDe(vo, campo));
		}
		valor = valor.subtract(valorDe(vo, "VLRDESC"));
		for (String[] retido : RETIDOS) {
			if ("S".equals(vo.getProperty(retido[1]))) {
				valor = valor.subtract(valorDe(vo, retido[0]));
			}
		}
		return valorDe(vo, "RECDESP").signum() < 0 ? valor.negate() : valor;
	}

	private static BigDecimal valorDe(DynamicVO vo, String campo) {
		Object v = vo.getProperty(campo);
		return v == null ? BigDecimal.ZERO : new BigDecimal(v.toString());
	}
}
