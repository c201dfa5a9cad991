// Stands in for the platform's br.com.meldaria.modelcore.util.DefaultProcessInfo: what a background process shows of itself (plain stand-in).
package br.com.meldaria.modelcore.util;

import java.io.Serializable;

public class DefaultProcessInfo implements Serializable, ProcessInfo {
	private static final long serialVersionUID = 1L;

	private String progressMsg;
	private String msgResult;

	public void setProgressMsg(String progressMsg) {
		this.progressMsg = progressMsg;
	}

	public void setMsgResult(String msgResult) {
		this.msgResult = msgResult;
	}

	private java.sql.Timestamp dtInicial;
	private java.sql.Timestamp dtProcessamento;
	private java.math.BigDecimal userId;
	private String nomeUsu;
	private java.math.BigDecimal codEmpresa;
	private String type;

	public void setDtInicial(java.sql.Timestamp dtInicial) {
		this.dtInicial = dtInicial;
	}

	public void setDtProcessamento(java.sql.Timestamp dtProcessamento) {
		this.dtProcessamento = dtProcessamento;
	}

	public void setUserId(java.math.BigDecimal userId) {
		this.userId = userId;
	}

	public void setNomeUsu(String nomeUsu) {
		this.nomeUsu = nomeUsu;
	}

	public void setCodEmpresa(java.math.BigDecimal codEmpresa) {
		this.codEmpresa = codEmpresa;
	}

	public void setType(String type) {
		this.type = type;
	}

	private String globalSessionId;

	public void setGlobalSessionId(String globalSessionId) {
		this.globalSessionId = globalSessionId;
	}

	public String getType() {
		return type;
	}

	public java.math.BigDecimal getUserId() {
		return userId;
	}
}
