/*
 * Fills in a NOMETAB property on each quick-sale header returned by a CRUD query, naming the price
 * table that applies to it. The table code is worked out from the header's company, partner, sale
 * type and negotiation date plus the logged user. Its display name is looked up once and then
 * cached in the current session's properties.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper.centralvendarapida;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.FinderException;

public class CabecalhoVendaRapidaCrudListener extends CRUDServiceListenerAdapter {

	/**
	 * Declares CODTAB and NOMETAB as stand-alone columns for the adapter.
	 */
	public CabecalhoVendaRapidaCrudListener() {
		this.standAloneColumns = new ArrayList<String>();
		this.standAloneColumns.add("CODTAB");
		this.standAloneColumns.add("NOMETAB");
	}

	@Override
	public void afterResult(Collection result) throws Exception {

		BigDecimal codTab = null;

		DynamicVO cabecalhoVendaRV = null;

		for (Object object : result) {

			cabecalhoVendaRV = (DynamicVO) object;
			// Enabled so that NOMETAB, a value computed here rather than read, can be set on the
			// value object.
			cabecalhoVendaRV.setAceptTransientProperties(true);
			// calcula e seta a tabela de preço
			codTab = BigDecimalUtil.getValueOrZero(this.getNutab(cabecalhoVendaRV));
			cabecalhoVendaRV.setProperty("NOMETAB", this.getNomeTabPreco(codTab));
		}
	}

	private BigDecimal getNutab(DynamicVO vo) throws Exception {

		Timestamp dtNeg = vo.asTimestamp("DTNEG");
		BigDecimal codEmp = vo.asBigDecimalOrZero("CODEMP");
		BigDecimal codParc = vo.asBigDecimalOrZero("CODPARC");
		BigDecimal codTipVenda = vo.asBigDecimalOrZero("CODTIPVENDA");
		BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
		int paramTipoTabela = 0;

		paramTipoTabela = MGECoreParameter.getParameterAsInt("os.tipo.tabela.preco");

		// Without a negotiation date, the table is resolved for the current moment.
		if (dtNeg == null) {
			dtNeg = TimeUtils.getNow();
		}

		return ComercialUtils.getCodTabelaPreco(codEmp, codParc, codUsu, codTipVenda, null, dtNeg, paramTipoTabela);
	}

	private String getNomeTabPreco(BigDecimal codTab) throws Exception {
		// One key per table code: code 5 gives a key ending in '@5', so each code is resolved only
		// once per session.
		String cacheKey = this.getClass().getName() + ":getNomeTabPreco_cache@" + codTab;

		if (JapeSession.hasCurrentSession() && JapeSession.getProperties().containsKey(cacheKey)) {
			return JapeSession.getPropertyAsString(cacheKey);
		}

		// Fallback text kept when no NomeTabelasPreco row exists for the code; it is cached just
		// like a found name. Without a current session nothing is cached.
		String nomeTab = codTab + " - <TABELA PADRAO>";

		try {
			DynamicVO vo = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("NomeTabelasPreco",
					new Object[] { codTab });
			nomeTab = codTab + " - " + vo.asString("NOMETAB");
		} catch (FinderException ignored) {
		}

		if (JapeSession.hasCurrentSession()) {
			JapeSession.putProperty(cacheKey, nomeTab);
		}

		return nomeTab;
	}
}
