package br.com.meldaria.mgecomercial.listeners;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.UsuarioUtil;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

@SuppressWarnings("serial")
public class ParceirosPotencialCrudListener extends CRUDServiceListenerAdapter {

    @SuppressWarnings("unchecked")
    @Override
    public void beforeFind(FinderWrapper finder) throws Exception {
        boolean addFiltroVend = MGECoreParameter.getParameterAsBoolean("br.com.adicionar.filtro.vendedor.gerencia.produto");

        String where = StringUtils.getEmptyAsNull(finder.getWhere());
        if (where != null) {
        	StringBuffer whereNovo = new StringBuffer(where);
            List params = new ArrayList<>();
            // This list is never extended, so the finder ends up with its original arguments; the
            // added filters bring no bind values of their own.
            params.addAll(Arrays.asList(finder.getValues()));
            
            //**Adiciona o vendedor do usuário logado mais os subordinados em caso de existirem
            BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
            BigDecimal vendedorUsuLogado = ComercialUtils.getVendedorUsuLogado(codUsuLogado);
            
            //**Filtro pelo vendedor informado na tela
            BigDecimal vendedorFiltroTela = JapeSession.getPropertyAsBigDecimal("codvend.gerencia.vendedor");
            if (vendedorFiltroTela != null && whereNovo.indexOf("/*FILTROVENDEDOR*/") > -1) {
                if (addFiltroVend) {
                	// The seller is added to their own subordinate collection, so the IN list
                	// covers both. For example, seller 5 with subordinates 7 and 9 yields codes 5,
                	// 7 and 9.
                	Collection<BigDecimal> vendedorESubordinados = ComercialUtils.getVendedoresSubordinados(vendedorFiltroTela);
					vendedorESubordinados.add(vendedorFiltroTela);

					StringBuffer filtroCab = new StringBuffer();
					filtroCab.append(" this.CODVEND IN (");
					filtroCab.append(UsuarioUtil.buildJDBCParamListValues(vendedorESubordinados));
					filtroCab.append(") ");
                    if (filtroCab != null) {
                        StringUtils.replaceString("/*FILTROVENDEDOR*/", filtroCab.toString(), whereNovo);
                    }
                } else {
                    // A plain equality with the code concatenated, so subordinates are not
                    // included in this case.
                    StringUtils.replaceString("/*FILTROVENDEDOR*/", "this.CODVEND = " + vendedorFiltroTela, whereNovo);
                }
            }

            // User ID 0 and users without a linked seller get no restriction of their own.
            if (codUsuLogado.intValue() != 0 && addFiltroVend && vendedorUsuLogado != null) {
            	Collection<BigDecimal> vendedorESubordinados = ComercialUtils.getVendedoresSubordinados(vendedorUsuLogado);
            	vendedorESubordinados.add(vendedorUsuLogado);

            	StringBuffer filtroCab = new StringBuffer();
            	filtroCab.append(" this.CODVEND IN (");
            	filtroCab.append(UsuarioUtil.buildJDBCParamListValues(vendedorESubordinados));
            	filtroCab.append(") ");
                // AND is safe without a check because the where text here is known to be
                // non-empty.
                whereNovo.append(" AND ");
                whereNovo.append(filtroCab);
            }
            
            finder.setWhere(whereNovo.toString());
            finder.setFinderArguments(params.toArray());
            
        }
    }
}
