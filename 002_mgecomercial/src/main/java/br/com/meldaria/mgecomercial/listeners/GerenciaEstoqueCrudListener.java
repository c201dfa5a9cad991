/*
 * Before stock (TGFEST) finds run, lets CentralCertificacaoUtils apply its rules to the finder for
 * the logged-in user. This is skipped when the user ID is null or zero.
 */
package br.com.meldaria.mgecomercial.listeners;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;

import java.math.BigDecimal;

public class GerenciaEstoqueCrudListener extends CRUDServiceListenerAdapter {
    @Override
    public void beforeFind(FinderWrapper finder) throws Exception {
        BigDecimal codUsuarioLogado = AuthenticationInfo.getCurrent().getUserID();
        if (codUsuarioLogado != null && !codUsuarioLogado.equals(java.math.BigDecimal.ZERO)) {
            CentralCertificacaoUtils.aplicaRegrasCentral("TGFEST", finder, codUsuarioLogado);
        }
    }
}
