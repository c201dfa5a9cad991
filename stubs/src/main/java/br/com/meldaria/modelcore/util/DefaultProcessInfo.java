// Stands in for the platform's br.com.meldaria.modelcore.util.DefaultProcessInfo: what a background process shows of itself (plain stand-in).
package br.com.meldaria.modelcore.util;

import java.io.Serializable;

public class DefaultProcessInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String progressMsg;
	private String msgResult;

	public void setProgressMsg(String progressMsg) {
		this.progressMsg = progressMsg;
	}

	public void setMsgResult(String msgResult) {
		this.msgResult = msgResult;
	}
}
