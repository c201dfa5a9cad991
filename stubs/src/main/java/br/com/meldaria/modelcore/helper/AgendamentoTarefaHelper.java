// Stands in for the platform's br.com.meldaria.modelcore.helper.AgendamentoTarefaHelper: a scheduled task's settings and triggers (plain stand-in).
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.XMLUtils;

import java.sql.Timestamp;

import org.jdom.Element;

public final class AgendamentoTarefaHelper {
	private AgendamentoTarefaHelper() {
	}

	/** The task's XML settings, as its CONFIG field holds them, or null. */
	public static Element getConfigAgendamento(DynamicVO agendamentoVO) throws Exception {
		String config = agendamentoVO.asString("CONFIG");
		return config == null || config.trim().isEmpty() ? null : XMLUtils.stringToElement(config);
	}

	/** The scheduler's next trigger is not computed here. */
	public static Timestamp getProximoDisparo(DynamicVO agendamentoVO, Timestamp ultimaExecucao) throws Exception {
		return null;
	}

	/** The scheduler's next trigger of the task is not set here. */
	public static void agendaProximoDisparo(java.math.BigDecimal nuAgendamento, String tipoAgendamento) throws Exception {
	}
}
