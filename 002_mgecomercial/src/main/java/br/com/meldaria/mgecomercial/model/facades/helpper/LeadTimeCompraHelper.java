/*
 * Reads purchase lead-time figures from the database and writes chosen values back.
 * getLeadTimeCompra loads a SQL template, switches on optional filter blocks by removing marked
 * comments, splices in a personal filter and returns the rows as XML. In job mode the rows become
 * "item" elements carrying lead-time attributes; otherwise they become a generic entity tree.
 * getLeadTime picks one of an item's lead-time attributes by update type, atualizarLeadTime
 * compares it with the current value by update condition, and updateLeadTimeCompra persists an
 * item's LEADTIME on the company-product record or on the product.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgecomercial.model.facades.LeadTimeCompraParam;
import br.com.meldaria.mgecomercial.model.facades.LeadTimeCompraSPBean;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.FinderException;

import org.jdom.Element;

public class LeadTimeCompraHelper {

    /**
     * Returns an empty "itens" element when ltcParam is null, and then leaves the session open;
     * otherwise the finally block closes the session of the jdbc it was given, so the caller
     * cannot go on using that session afterwards.
     */
    public Element getLeadTimeCompra(JdbcWrapper jdbc, LeadTimeCompraParam ltcParam, boolean isJob) throws Exception {

        Element leadTimeCompraElem = new Element("itens");
        if (ltcParam != null) {
            try {
                NativeSql queLeadTimeCompra = new NativeSql(jdbc);
                queLeadTimeCompra.setReuseStatements(true);
                queLeadTimeCompra.loadSql(LeadTimeCompraSPBean.class, "LeadTimeCompraSPBean_queLeadTimeCompra.sql");
                if (ltcParam.isAgrupaEmpresa()) {
                    // Removing the AGRUPAR_EMPRESA marker enables the company-grouping part of the
                    // template, and the replacement swaps MAX(PRO.LEADTIME) in the SQL buffer for
                    // the per-company lead time from TGFPEM (0 when no row exists) plus
                    // MAX(LEADTIME).
                    queLeadTimeCompra.removeSQLComment("AGRUPAR_EMPRESA");

                    StringUtils.replaceString("MAX(PRO.LEADTIME)",
                            "CASE WHEN (SELECT COUNT (PEM.LEADTIME) FROM TGFPEM PEM WHERE PEM.CODEMP = TGFITE.CODEMP AND PEM.CODPROD = TGFITE.CODPROD) > 0 THEN (SELECT PEMS.LEADTIME FROM TGFPEM PEMS WHERE PEMS.CODEMP = TGFITE.CODEMP AND PEMS.CODPROD = TGFITE.CODPROD) ELSE 0 END  AS LEADTIME,   MAX(LEADTIME)",
                            queLeadTimeCompra.getSqlBuf());

                }
                if (ltcParam.getCodEmp() != null && ltcParam.getCodEmp().compareTo(BigDecimal.ZERO) > 0) {
                    // A company filter also needs the AGRUPAR_EMPRESA block, so its marker is
                    // removed here only when grouping has not already removed it.
                    if (!ltcParam.isAgrupaEmpresa())
                        queLeadTimeCompra.removeSQLComment("AGRUPAR_EMPRESA");
                    queLeadTimeCompra.removeSQLComment("F_EMPRESA");
                    queLeadTimeCompra.setNamedParameter("CODEMP", ltcParam.getCodEmp());
                }
                // Each filter applies only to a positive code; a null, zero or negative value
                // leaves its block commented out and its parameter unset, so a getCodProd() of 0
                // searches all products.
                if (ltcParam.getCodProd() != null && ltcParam.getCodProd().compareTo(BigDecimal.ZERO) > 0) {
                    queLeadTimeCompra.removeSQLComment("F_PRODUTO");
                    queLeadTimeCompra.setNamedParameter("CODPROD", ltcParam.getCodProd());
                }
                if (ltcParam.getCodGrupo() != null && ltcParam.getCodGrupo().compareTo(BigDecimal.ZERO) > 0) {
                    queLeadTimeCompra.removeSQLComment("F_GRUPO");
                    queLeadTimeCompra.setNamedParameter("CODGRUPO", ltcParam.getCodGrupo());
                }
                if (ltcParam.getDtIni() != null) {
                    queLeadTimeCompra.removeSQLComment("F_DTINI");
                    queLeadTimeCompra.setNamedParameter("DTINI", ltcParam.getDtIni());
                }
                if (ltcParam.getDtFin() != null) {
                    queLeadTimeCompra.removeSQLComment("F_DTFIN");
                    queLeadTimeCompra.setNamedParameter("DTFIN", ltcParam.getDtFin());
                }
                // Monta objeto para o criterio
                String personWhere = "";
                String personFrom = "";
                List<Object> personParams = new ArrayList<>();
                // Se um PersonalFilter foi informado
                if (ltcParam.getPersonalFilter() != null) {
                    // The personal filter is compiled against ItemNota, and its WHERE is prefixed
                    // with " AND " and its FROM with ",", so the template's ${where} and ${from}
                    // placeholders must follow an existing condition and table list.
                    EntityDAO.CompiledCriteria criteria = ltcParam.getPersonalFilter().compile("ItemNota");
                    personWhere = " AND " + criteria.getWhere();
                    if (criteria.getFrom() != null) {
                        personFrom = "," + criteria.getFrom();
                    }
                    personParams.addAll(criteria.getParams());
                }
                // Both placeholders are replaced even without a personal filter, with empty
                // strings, so no literal ${...} text reaches the database.
                StringUtils.replaceString("${from}", personFrom.toString(), queLeadTimeCompra.getSqlBuf(), true);
                StringUtils.replaceString("${where}", personWhere.toString(), queLeadTimeCompra.getSqlBuf(), true);
                queLeadTimeCompra.addParameter(personParams);
                ResultSet rs = queLeadTimeCompra.executeQuery();

                if (isJob) {
                    // Each row becomes one item whose attributes are later read by getLeadTime and
                    // updateLeadTimeCompra.
                    while (rs.next()) {
                        Element item = new Element("item");

                        item.setAttribute("CODPROD", rs.getString("CODPROD"));
                        // CODEMP is only reported when a company filter was given or rows are
                        // grouped by company; "0" makes updateLeadTimeCompra write to the product
                        // instead of the company-product record.
                        if (ltcParam.isAgrupaEmpresa() || (ltcParam.getCodEmp() != null && ltcParam.getCodEmp().compareTo(BigDecimal.ZERO) > 0)) {
                            item.setAttribute("CODEMP", rs.getString("CODEMP"));
                        } else {
                            item.setAttribute("CODEMP", "0");
                        }
                        item.setAttribute("MENORPRAZO", rs.getString("MENORPRAZO"));
                        item.setAttribute("PRAZOMEDIO", rs.getString("PRAZOMEDIO"));
                        item.setAttribute("MAIORPRAZO", rs.getString("MAIORPRAZO"));
                        BigDecimal leadTime = rs.getBigDecimal("LEADTIME");
                        // A null LEADTIME is reported as "0"; otherwise toBigInteger drops the
                        // fraction, so 12.7 becomes "12".
                        item.setAttribute("LEADTIME", leadTime == null ? BigDecimal.ZERO.toString() : leadTime.toBigInteger().toString());

                        leadTimeCompraElem.addContent(item);
                    }

                } else {
                    // In non-job mode the "itens" element is replaced by one named "entities"
                    // holding one "entity" per row.
                    leadTimeCompraElem = XMLUtils.buildXMLFromResultSet("entities", "entity", rs);
                }
            } finally {
                JdbcWrapper.closeSession(jdbc);
            }
        }
        return leadTimeCompraElem;
    }

    public void updateLeadTimeCompra(EntityFacade dwfEntityFacade, Element itemElem) throws Exception {
        try {
            BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(itemElem, "CODPROD");
            BigDecimal leadTime = XMLUtils.getAttributeAsBigDecimalOrZero(itemElem, "LEADTIME");
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimalOrZero(itemElem, "CODEMP");
            // A positive CODEMP updates the EmpresaProdutoImpostos row keyed by (codEmp, codProd).
            // A missing or zero CODEMP is read as 0, and the Produto record is updated instead.
            if (codEmp.compareTo(BigDecimal.ZERO) > 0) {
                try {
                    PersistentLocalEntity empresaProdutoEntity = dwfEntityFacade.findEntityByPrimaryKey("EmpresaProdutoImpostos", new Object[] { codEmp, codProd });
                    DynamicVO empresaProdutoVO = (DynamicVO) empresaProdutoEntity.getValueObject();
                    empresaProdutoVO.setProperty("LEADTIME", leadTime);
                    empresaProdutoEntity.setValueObject((EntityVO) empresaProdutoVO);
                } catch (FinderException ignored) {
                    DynamicVO empresaProdutoVO;
                    empresaProdutoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("EmpresaProdutoImpostos");
                    empresaProdutoVO.setProperty("CODEMP", codEmp);
                    empresaProdutoVO.setProperty("CODPROD", codProd);
                    empresaProdutoVO.setProperty("LEADTIME", leadTime);
                    dwfEntityFacade.createEntity("EmpresaProdutoImpostos", (EntityVO) empresaProdutoVO);
                }

            } else {

                // Unlike the company branch, a missing product is not created; the finder's
                // exception propagates to the caller.
                PersistentLocalEntity produtoEntity = dwfEntityFacade.findEntityByPrimaryKey("Produto", new Object[] { codProd });
                DynamicVO produtoVO = (DynamicVO) produtoEntity.getValueObject();
                produtoVO.setProperty("LEADTIME", leadTime);
                produtoEntity.setValueObject((EntityVO) produtoVO);
            }
        } catch (Exception e) {
            // The error is printed and then rethrown, so the caller still sees the failure.
            e.printStackTrace();
            throw e;
        }
    }

    public BigDecimal getLeadTime(Element item, LeadTimeCompraParam param) {

        BigDecimal leadTime = BigDecimal.ZERO;

        // Any update type matching none of the three ids, null included, falls back to the item's
        // LEADTIME attribute; a missing attribute gives zero.
        if (LeadTimeCompraParam.TipoAtualizacao.PRAZO_MENOR.getId().equals(param.getDpTipoAtualizacao())) {
            leadTime = XMLUtils.getAttributeAsBigDecimalOrZero(item, "MENORPRAZO");

        } else if (LeadTimeCompraParam.TipoAtualizacao.PRAZO_MEDIO.getId().equals(param.getDpTipoAtualizacao())) {
            leadTime = XMLUtils.getAttributeAsBigDecimalOrZero(item, "PRAZOMEDIO");

        } else if (LeadTimeCompraParam.TipoAtualizacao.PRAZO_MAIOR.getId().equals(param.getDpTipoAtualizacao())) {
            leadTime = XMLUtils.getAttributeAsBigDecimalOrZero(item, "MAIORPRAZO");

        } else {
            leadTime = XMLUtils.getAttributeAsBigDecimalOrZero(item, "LEADTIME");
        }

        return leadTime;
    }

    public boolean atualizarLeadTime(BigDecimal leadTime, BigDecimal leadTimeAtual, LeadTimeCompraParam param) {

        boolean atualizar = false;

        // CONDICAO_SEMPRE updates without comparing values. The other two conditions need a strict
        // difference, so with leadTime 10 and leadTimeAtual 10 compareTo returns 0 and the result
        // is false. An unrecognized condition also returns false.
        if (LeadTimeCompraParam.CondicaoAtualizacao.CONDICAO_SEMPRE.getId().equals(param.getDpAtualizarQuando())) {
            atualizar = true;

        } else if (LeadTimeCompraParam.CondicaoAtualizacao.CONDICAO_MENOR_QUE_ATUAL.getId().equals(param.getDpAtualizarQuando()) && leadTime.compareTo(leadTimeAtual) < 0) {
            atualizar = true;

        } else if (LeadTimeCompraParam.CondicaoAtualizacao.CONDICAO_MAIOR_QUE_ATUAL.getId().equals(param.getDpAtualizarQuando()) && leadTime.compareTo(leadTimeAtual) > 0) {
            atualizar = true;
        }

        return atualizar;
    }
}
