/*
 * Turns a partner query into a check that the partner has at least one matching invoice item. It
 * takes the incoming where text, which is read in the context of the "ItemNota" entity, and adds
 * seller filters. It then compiles that text and wraps it in an EXISTS subquery over TGFITE that
 * is tied to the outer partner row. All work happens in beforeFind, and a finder without where
 * text passes through untouched.
 */
package br.com.meldaria.mgecomercial.listeners;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.UsuarioUtil;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings("serial")
public class GerenciaParceirosCrudListener extends CRUDServiceListenerAdapter {

    @SuppressWarnings("unchecked")
    @Override
    public void beforeFind(FinderWrapper finder) throws Exception {
        // The same parameter decides two things: whether the screen seller is expanded through the
        // user's note/order rule or compared by plain equality, and whether the logged user's own
        // rule is appended.
        boolean addFiltroVend = MGECoreParameter.getParameterAsBoolean("br.com.adicionar.filtro.vendedor.gerencia.produto");

        // Empty where text is treated as null, so an unfiltered search skips everything below.
        String where = StringUtils.getEmptyAsNull(finder.getWhere());
        if (where != null) {
            StringBuffer whereOriginal = new StringBuffer(where);
            List params = new ArrayList<>();
            // The original bind values are handed to the compiler below so they stay aligned with
            // their placeholders in the where text.
            params.addAll(Arrays.asList(finder.getValues()));

            BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
            BigDecimal vendedorUsuLogado = ComercialUtils.getVendedorUsuLogado(codUsuLogado);

            BigDecimal vendedorFiltroTela = JapeSession.getPropertyAsBigDecimal("codvend.gerencia.vendedor");
            // The marker is replaced only when a seller was chosen on screen and the where text
            // contains it; otherwise it stays behind as a plain SQL comment.
            if (vendedorFiltroTela != null && whereOriginal.indexOf("/*FILTROVENDEDOR*/") > -1) {
                if (addFiltroVend) {
                    String filtroCab = UsuarioUtil.buildRegraNotasPedidos(codUsuLogado, "CabecalhoNota->", true, vendedorFiltroTela, true);
                    // When the rule builder returns null, the marker is left in place and no
                    // seller restriction applies.
                    if (filtroCab != null) {
                        StringUtils.replaceString("/*FILTROVENDEDOR*/", filtroCab, whereOriginal);
                    }
                } else {
                    // The seller code is concatenated into the text, e.g. seller 12 gives
                    // "CabecalhoNota->CODVEND = 12".
                    StringUtils.replaceString("/*FILTROVENDEDOR*/", "CabecalhoNota->CODVEND = " + vendedorFiltroTela, whereOriginal);
                }
            }

            // User ID 0 never gets the extra rule, and neither does a user with no linked seller.
            if (codUsuLogado.intValue() != 0 && addFiltroVend && vendedorUsuLogado != null) {
                String filtroCab = UsuarioUtil.buildRegraNotasPedidos(codUsuLogado, "CabecalhoNota->", true);
                if (filtroCab != null) {
                    whereOriginal.append(" AND ");
                    whereOriginal.append(filtroCab);
                }
            }

            // Compiling against ItemNota resolves the CabecalhoNota-> paths; any joins this needs
            // come back in getFrom and are placed after TGFITE.
            EntityDAO entity = EntityFacadeFactory.getDWFFacade().getDAOInstance("ItemNota");
            EntityDAO.CompiledCriteria compCriteria = entity.buildCompiledCriteria(whereOriginal.toString(),
                    params.toArray());

            StringBuffer compWhere = new StringBuffer();
            compWhere.append("EXISTS(");
            compWhere.append("  SELECT 1 FROM TGFITE ");
            if (compCriteria.getFrom() != null)
                compWhere.append(compCriteria.getFrom());
            compWhere.append(" WHERE ").append(compCriteria.getWhere());
            // Replacing ${CODPARC} with this.CODPARC ties the subquery to the outer partner row,
            // and "_Parceiro" references are renamed to "_TGFPAR".
            StringUtils.replaceString("${CODPARC}", "this.CODPARC", compWhere, true);
            StringUtils.replaceString("_Parceiro", "_TGFPAR", compWhere, true);
            compWhere.append(")");

            finder.setWhere(compWhere.toString());
            // The finder now takes the compiled parameters, which match the compiled where,
            // instead of its original values.
            finder.setFinderArguments(compCriteria.getParams().toArray());
        }
    }
}
