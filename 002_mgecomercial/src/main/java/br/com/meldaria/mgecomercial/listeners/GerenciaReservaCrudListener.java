/*
 * Restricts reservation item queries. When the seller parameter is on and the logged user is
 * linked to a seller, the user's note/order rule is joined onto the where text with AND. Then, for
 * any nonzero user, the central rules for TGFITE are applied to the finder. Unlike the partner
 * listener, this runs even when the finder has no where text.
 */
package br.com.meldaria.mgecomercial.listeners;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.UsuarioUtil;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

@SuppressWarnings("serial")
public class GerenciaReservaCrudListener extends CRUDServiceListenerAdapter {

	@SuppressWarnings("unchecked")
	@Override
	public void beforeFind(FinderWrapper finder) throws Exception {
		boolean addFiltroVend = MGECoreParameter.getParameterAsBoolean("br.com.adicionar.filtro.vendedor.gerencia.produto");
		BigDecimal codUsuLogado =  AuthenticationInfo.getCurrent().getUserID();
		if(addFiltroVend) {
    		String where = StringUtils.getEmptyAsNull(finder.getWhere());
    		// A missing where becomes an empty buffer, so the rule can become the entire clause.
    		StringBuffer whereBuf = new StringBuffer(where == null ? "" : where);
    		
    		BigDecimal vendedorUsuLogado = ComercialUtils.getVendedorUsuLogado(codUsuLogado);
    		if(codUsuLogado.intValue() != 0 && vendedorUsuLogado != null) {
    			String filtroCab = StringUtils.getEmptyAsNull(UsuarioUtil.buildRegraNotasPedidos(codUsuLogado, "CabecalhoNota->", true));
    			if(filtroCab != null) {
    				// " AND " is added only when earlier text exists, which avoids a clause that
    				// starts with AND.
    				if(whereBuf.length() > 0) {
    					whereBuf.append(" AND ");
    				}
    				whereBuf.append(filtroCab);
    			}
    		}
    		
    		// The finder's where is replaced only when there is text, so an empty result leaves it
    		// as it was.
    		if(whereBuf.length() > 0) {
    			finder.setWhere(whereBuf.toString());
    		}
		}
		
		// This step runs whatever the parameter says. BigDecimal.equals also compares scale, so
		// only a zero with scale 0 skips it here.
		if(codUsuLogado != null && !codUsuLogado.equals(BigDecimal.ZERO)) {
			CentralCertificacaoUtils.aplicaRegrasCentral("TGFITE", finder, codUsuLogado);
		}
	}
	
}
