// Stands in for the platform's br.com.meldaria.jape.event.PersistenceEvent: the row being saved, what it was, and the connection.
package br.com.meldaria.jape.event;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

public class PersistenceEvent {
	private final DynamicVO vo;
	private final DynamicVO oldVO;

	public PersistenceEvent(DynamicVO vo, DynamicVO oldVO) {
		this.vo = vo;
		this.oldVO = oldVO;
	}

	public Object getVo() {
		return vo;
	}

	public Object getOldVO() {
		return oldVO;
	}

	public JdbcWrapper getJdbcWrapper() {
		return new JdbcWrapper();
	}

	public ModifingFields getModifiedFields() {
		return new ModifingFields(vo, oldVO);
	}
}
