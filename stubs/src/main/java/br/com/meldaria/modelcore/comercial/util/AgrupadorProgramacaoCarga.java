// Stands in for the platform's br.com.meldaria.modelcore.comercial.util.AgrupadorProgramacaoCarga: the core's grouping of production plans into load schedules (plain stand-in).
package br.com.meldaria.modelcore.comercial.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;

import java.sql.Timestamp;

public final class AgrupadorProgramacaoCarga {
	private AgrupadorProgramacaoCarga() {
	}

	/** Which plans to group and the movement date. */
	public static class AgrupadorPPLConfig {
		private EntityDAO.CompiledCriteria filterCriteria;
		private Timestamp dtMov;

		public void setFilterCriteria(EntityDAO.CompiledCriteria filterCriteria) {
			this.filterCriteria = filterCriteria;
		}

		public void setDtMov(Timestamp dtMov) {
			this.dtMov = dtMov;
		}

		/** The plans left out after a failed grouping: none are left out here. */
		public int getBlackListSize() {
			return 0;
		}

		/** The schedule's own settings are the core's to read: nothing is read here. */
		public void parseConfigFromVO(br.com.meldaria.jape.vo.DynamicVO agendamentoVO) throws Exception {
		}
	}

	/** The core would group the plans into load schedules: nothing is grouped here. */
	public static void agruparProgramacao(EntityFacade dwfFacade, AgrupadorPPLConfig config) throws Exception {
	}
}
