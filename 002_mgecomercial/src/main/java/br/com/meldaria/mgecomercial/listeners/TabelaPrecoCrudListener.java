/*
 * Before a price table row is inserted, makes sure its header exists in NomeTabelasPreco. When the
 * primary-key lookup fails, the header is created from JapeSession properties under
 * PREFIXO_TAB_PRECO.
 */
package br.com.meldaria.mgecomercial.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

import javax.ejb.FinderException;

public class TabelaPrecoCrudListener extends CRUDServiceListenerAdapter {

	private static final String PREFIXO_TAB_PRECO = "br.com.meldaria.mgecom.cadastros.tabeladepreco.";
	
	@Override
	public void beforeInsert(DynamicVO vo) throws Exception {
		BigDecimal codTab = vo.asBigDecimal("CODTAB");
		
		// A null CODTAB aborts the insert with the registered error COM_E00650.
		if (codTab == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00650", new Exception("Código da tabela não informado!"));
		}
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		try {
			dwfEntityFacade.findEntityByPrimaryKey("NomeTabelasPreco", new Object[] { codTab });
		} catch (FinderException e) {
			DynamicVO tabVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("NomeTabelasPreco");
			
			tabVO.setProperty("CODTAB", codTab);
			tabVO.setProperty("NOMETAB", getStringProperty("NOMETAB"));
			tabVO.setProperty("CODREG", getNumberProperty("CODREG"));
			tabVO.setProperty("OBS", getStringProperty("OBS"));
			tabVO.setProperty("DECVENDA", getNumberProperty("DECVENDA"));
			tabVO.setProperty("CODTIPPARC", getNumberProperty("CODTIPPARC"));
			tabVO.setProperty("CODTABFLEX", getNumberProperty("CODTABFLEX"));

			dwfEntityFacade.createEntity("NomeTabelasPreco", (EntityVO) tabVO);
		}
	}

	private BigDecimal getNumberProperty(String property) {
		// Missing, empty or unparsable values all become null, so a bad number leaves the field
		// empty rather than failing the insert.
		String numberStr = getStringProperty(property);
		if (numberStr == null) {
			return null;
		}
		
		BigDecimal number = null;
		try {
			number = BigDecimalUtil.valueOf(numberStr);
		} catch (NumberFormatException e) {
		}
		return number;
	}

	private String getStringProperty(String property) {
		// Reads the session property under the price-table prefix and turns an empty string into
		// null.
		return StringUtils.getEmptyAsNull((String) JapeSession.getProperty(PREFIXO_TAB_PRECO + property));
	}
}
