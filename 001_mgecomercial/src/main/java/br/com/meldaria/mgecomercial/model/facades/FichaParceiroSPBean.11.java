package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.LimiteCreditoHelpper;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import javax.ejb.SessionBean;

import org.jdom.Element;

public class FichaParceiroSPBean implements SessionBean {


    private class CentralCertificacaoInfo {

        private String nomeInstanciaEstrangeira;
        private String alias;
        private String campoFK;

        public CentralCertificacaoInfo(String instanciaEstrangeira, String alias, String campoFK) {

            nomeInstanciaEstrangeira = instanciaEstrangeira;
            this.alias = alias;
            this.campoFK = campoFK;


        }

        public String getNomeInstanciaEstrangeira() {
            return nomeInstanciaEstrangeira;
        }

        public void setNomeInstanciaEstrangeira(String nomeInstanciaEstrangeira) {
            this.nomeInstanciaEstrangeira = nomeInstanciaEstrangeira;
        }

        public String getAlias() {
            return alias;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public String getCampoFK() {
            return campoFK;
        }

        public void setCampoFK(String campoFK) {
            this.campoFK = campoFK;
        }
    }

    private ResultSet executeQueryDebitosFinanceiros(BigDecimal codUsuLogado, BigDecimal codParc, Timestamp dtVencIni, Timestamp dtVencFim, JdbcWrapper jdbcWrapper) throws Exception {

        // A max rows value of 0 is set on the wrapper before the query, so its result count is not
        // capped.
        jdbcWrapper.setMaxRows(0);
        Collection<Object> params = new ArrayList<>();

        StringBuffer sql = new StringBuffer();
        Timestamp dtAgora = new Timestamp(TimeUtils.getToday());

        sql.append(" SELECT");
        sql.append(" \tFIN.NUFIN," );
        sql.append(" \tFIN.DTVENC,");
        sql.append(" \tFIN.VLRDESDOB," );
        sql.append(" \tFIN.DHBAIXA");
        sql.append(" FROM ");
        sql.append(" \tTGFFIN FIN,");
        sql.append(" \tTGFPAR PAR");
        sql.append(" WHERE " );
        // A title counts as open if it was never paid or its DHBAIXA lies after the start of
        // today, so later-dated payments still show as debt. This first "?" takes dtAgora, added
        // to params right below.
        sql.append(" \t(FIN.DHBAIXA IS NULL OR FIN.DHBAIXA > ?) ");
        params.add(dtAgora);
        sql.append(	"\tAND FIN.PROVISAO <> ? ");
        LimiteCreditoHelpper limCred = new LimiteCreditoHelpper();
        // Provisional titles are excluded with PROVISAO <> 'S', except when
        // tipoValidacaoLimiteCredito is 4. Then the value "*" is compared instead, so provisional
        // titles are not excluded by this condition.
        String provisao = limCred.tipoValidacaoLimiteCredito == 4?"*":"S";
        params.add(provisao);
        sql.append( " \tAND FIN.RECDESP = 1 " );
        // Provisional titles are still kept only while unpaid; a provisional title that already
        // has a DHBAIXA is dropped here whatever the previous condition allowed.
        sql.append( " \tAND (FIN.PROVISAO = 'N' OR FIN.DHBAIXA IS NULL) ");
        sql.append( " \tAND FIN.CODPARC = PAR.CODPARC " );
        if(dtVencIni != null) {
            sql.append(" \tAND FIN.DTVENC >= ? ");
            params.add(dtVencIni);
        }
        if(dtVencFim != null) {
            sql.append(" \tAND FIN.DTVENC <= ? ");
            params.add(dtVencFim);
        }
        // The helper appends extra credit-limit conditions against alias FIN. It adds no entry to
        // params here, so it must not introduce "?" placeholders without also changing the binding
        // order.
        ComercialUtils.criaFiltroLimiteCreditoDebito(sql,"FIN");
        sql.append(" \tAND FIN.CODPARC = ?");

        // Placeholder token left in the SQL text; adicionaCriterioCentralCertificacao receives sql
        // and params and is expected to resolve it. It sits after the CODPARC filter and before
        // ORDER BY, so any filter it adds lands inside the WHERE clause.
        sql.append("${WHERE_CENTRAL_CERTIFICACAO}");

        sql.append(" ORDER BY FIN.DTVENC");
        // The CODPARC value is added after the optional DTVENC dates because its "?" is appended
        // after them. Parameters bind by position in the order added to params, so this add must
        // follow every earlier placeholder.
        params.add(codParc);

        // Each entry maps an entity name to the alias and column on FIN used for the certification
        // criteria. The same list is repeated in executeQueryDebitosPagosFinanceiros and should be
        // kept in step with it.
        Collection<CentralCertificacaoInfo> entidades = new ArrayList<>();
        entidades.add(new CentralCertificacaoInfo("EMPRESA", "FIN", "CODEMP"));
        entidades.add(new CentralCertificacaoInfo("CENTRO DE RESULTADO", "FIN", "CODCENCUS"));
        entidades.add(new CentralCertificacaoInfo("NATUREZA", "FIN", "CODNAT"));
        entidades.add(new CentralCertificacaoInfo("PROJETO", "FIN", "CODPROJ"));
        entidades.add(new CentralCertificacaoInfo("CONTA BANC\u00c1RIA", "FIN", "CODCTABCOINT"));
        entidades.add(new CentralCertificacaoInfo("PARCEIRO", "FIN", "CODPARC"));
        entidades.add(new CentralCertificacaoInfo("TOP", "FIN", "CODTIPOPER"));


        adicionaCriterioCentralCertificacao(codUsuLogado, entidades, params, sql);

        PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());

        // JDBC parameter indexes start at 1. Binding walks params in insertion order, so params
        // must mirror the "?" order in the final SQL text.
        int indice = 1;
        for(Object param : params) {
            pstm.setObject(indice++, param);
        }

        return pstm.executeQuery();
    }

    /**
     * Lists confirmed notes of the partner dated between dtInicial and dtFinal, newest first.
     * Orders (P) count only while still pending, while sales (V) and returns (D) count once
     * confirmed. Both dates are bound directly with no null check.
     */
    private ResultSet executeQueryDebitosNotas(BigDecimal codParc, Timestamp dtInicial, Timestamp dtFinal, JdbcWrapper jdbcWrapper) throws Exception {

        Collection<Object> params = new ArrayList<>();
        StringBuffer sql = new StringBuffer();

        sql.append(" SELECT");
        sql.append(" \tCAB.DTNEG,");
        sql.append(" \tCAB.TIPMOV,");
        sql.append(" \tCAB.VLRNOTA");
        sql.append(" FROM");
        sql.append(" \tTGFCAB CAB,");
        sql.append(" \tTGFPAR PAR");
        sql.append(" WHERE" );
        sql.append(" \tCAB.CODPARC = PAR.CODPARC AND" );
        sql.append(" \tPAR.CODPARC = ? AND");
        params.add(codParc);
        sql.append(" \tCAB.DTNEG >= ? AND");
        sql.append(" \tCAB.DTNEG <= ? AND");
        // The two dates are added together after both placeholders are appended. This still
        // matches because they are the second and third "?" in the text.
        params.add(dtInicial);
        params.add(dtFinal);
        sql.append(" \t((CAB.TIPMOV = 'P' AND CAB.STATUSNOTA = 'L' AND CAB.PENDENTE = 'S') OR" );
        sql.append(" \t (CAB.TIPMOV = 'V' AND CAB.STATUSNOTA = 'L') OR" );
        sql.append(" \t (CAB.TIPMOV = 'D' AND CAB.STATUSNOTA = 'L'))");
        sql.append( " ORDER BY CAB.DTNEG DESC");

        PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());

        int indice = 1;
        for(Object param : params) {
            pstm.setObject(indice++, param);
        }

        return pstm.executeQuery();
    }

    /**
     * Lists paid, non-provisional receivable titles for the partner, newest due date first. When
     * codParcMatriz is given, it lists them for every partner with that CODPARCMATRIZ instead of
     * the single codParc.
     */
    private ResultSet executeQueryDebitosPagosFinanceiros(BigDecimal codUsuLogado, BigDecimal codParc, BigDecimal codParcMatriz, Timestamp dtVencIni, Timestamp dtVencFim, JdbcWrapper jdbcWrapper) throws Exception{
        // A missing parameter becomes zero, and zero disables the corresponding CODTIPTIT
        // exclusion below.
        BigDecimal codTipTitCompDebito = BigDecimalUtil.getValueOrZero((BigDecimal)  MGECoreParameter.getParameter("com.tipo.titulo.comp.debito"));
        BigDecimal codTipTitCompCredito = BigDecimalUtil.getValueOrZero((BigDecimal)  MGECoreParameter.getParameter("com.tipo.titulo.comp.credito"));

        Collection<Object> params = new ArrayList<>();
        StringBuffer sql = new StringBuffer();

        sql.append(" SELECT");
        sql.append(" \tFIN.NUFIN," );
        sql.append(" \tFIN.DTVENC,");
        sql.append(" \tFIN.VLRDESDOB," );
        sql.append(" \tFIN.DHBAIXA");
        sql.append(" FROM ");
        sql.append(" \tTGFFIN FIN,");
        sql.append(" \tTGFPAR PAR");
        sql.append(" WHERE " );
        // Every optional condition below ends in "AND", so the clause must always end with the
        // mandatory partner condition to stay valid SQL.
        sql.append(" \tFIN.DHBAIXA IS NOT NULL AND" );
        sql.append(" \tFIN.RECDESP = 1 AND" );
        sql.append(" \tFIN.CODPARC = PAR.CODPARC AND" );
        sql.append(" \tFIN.PROVISAO = 'N' AND" );

        if(codTipTitCompCredito.intValue() != 0) {
            sql.append(" FIN.CODTIPTIT <> ? AND");
            params.add(codTipTitCompCredito);

        }
        if(codTipTitCompDebito.intValue() != 0) {
            sql.append(" FIN.CODTIPTIT <> ? AND");
            params.add(codTipTitCompDebito);

        }
        if(dtVencIni != null) {
            sql.append(" FIN.DTVENC >= ? AND");
            params.add(dtVencIni);
        }
        if(dtVencFim != null) {
            sql.append(" FIN.DTVENC <= ? AND");
            params.add(dtVencFim);
        }
        // Titles whose note uses a sale type with SUBTIPOVENDA 7 are excluded. The type is matched
        // by both code and DHALTER, because TGFTPV keeps one row per change.
        sql.append(" \tNOT EXISTS (SELECT 1" );
        sql.append(" \t\t\t\tFROM" );
        sql.append(" \t\t\t\t\tTGFCAB CAB,");
        sql.append(" \t\t\t\t\tTGFTPV TPV");
        sql.append(" \t\t\t\tWHERE " );
        sql.append(" \t\t\t\t\tCAB.NUNOTA = FIN.NUNOTA AND");
        sql.append(" \t\t\t\t\tCAB.CODTIPVENDA = TPV.CODTIPVENDA AND" );
        sql.append(" \t\t\t\t\tCAB.DHTIPVENDA = TPV.DHALTER AND ");
        sql.append(" \t\t\t\t\tTPV.SUBTIPOVENDA = 7 ) AND ");

        if (codParcMatriz != null) {
            sql.append(" \tPAR.CODPARCMATRIZ = ?");
            params.add(codParcMatriz);
        } else {
            sql.append(" \tFIN.CODPARC = ?");
            params.add(codParc);
        }

        sql.append("${WHERE_CENTRAL_CERTIFICACAO}");
        sql.append(" ORDER BY FIN.DTVENC DESC");

        Collection<CentralCertificacaoInfo> entidades = new ArrayList<>();
        entidades.add(new CentralCertificacaoInfo("EMPRESA", "FIN", "CODEMP"));
        entidades.add(new CentralCertificacaoInfo("CENTRO DE RESULTADO", "FIN", "CODCENCUS"));
        entidades.add(new CentralCertificacaoInfo("NATUREZA", "FIN", "CODNAT"));
        entidades.add(new CentralCertificacaoInfo("PROJETO", "FIN", "CODPROJ"));
        entidades.add(new CentralCertificacaoInfo("CONTA BANC\u00c1RIA", "FIN", "CODCTABCOINT"));
        entidades.add(new CentralCertificacaoInfo("PARCEIRO", "FIN", "CODPARC"));
        entidades.add(new CentralCertificacaoInfo("TOP", "FIN", "CODTIPOPER"));

        adicionaCriterioCentralCertificacao(codUsuLogado, entidades, params, sql);

        PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());

        int indice = 1;
        for(Object param : params) {
            pstm.setObject(indice++, param);
        }

        return pstm.executeQuery();
    }

    /**
     * Builds the stock settings from the user's "ConsultaProdutos:" configuration, falling back to
     * a built-in default when none is stored. qtdConsiderar defaults to 1 when no "considerar"
     * element exists.
     */
    private Map<String, Object> getConfigEstoque(BigDecimal codUsuLogado, String resourceID, int tipo) throws Exception {
        Map<String, Object> configEstoque = new HashMap<>();
        Element configConsultaProdutos = ConfigUtils.getConfigAsXML(codUsuLogado, "ConsultaProdutos:" + resourceID);
        boolean considerarUltimosMeses = false;
        BigDecimal qtdConsiderar = BigDecimalUtil.valueOf(1L);
        if(configConsultaProdutos == null) {
            configConsultaProdutos = getDefaultConfigConsultaProduto();
        }
        
        Map manualAliasesCab = new HashMap();
        manualAliasesCab.put("TipoOperacao", "TP");
        manualAliasesCab.put("Produto", "PRO");
        manualAliasesCab.put("GrupoProduto", "GRU");
        manualAliasesCab.put("ItemNota", "ITE");
        configEstoque.put("compiledFilterCab", this.compilePersonalizedFilter(codUsuLogado, "ConsultaProdutos:" + resourceID, "CabecalhoNota", manualAliasesCab));
        configEstoque.put("gruposTops", this.getGruposTopsByConfig(configConsultaProdutos).toString());
        configEstoque.put("temGrupoTopNulo", this.hasGrupoTopAsNull(configConsultaProdutos));
        configEstoque.put("tiposMovimentos", this.getTiposMovimentosByConfig(configConsultaProdutos, tipo).toString());


        Element estoque = configConsultaProdutos.getChild("estoque");
        if(estoque != null) {

            configEstoque.put("subtrairReservas", String.valueOf(XMLUtils.getAttributeAsBoolean(estoque, "subtrairReservas")));

            // getRequiredChild is used, so a stored "estoque" element without "filtro" fails here
            // rather than being skipped.
            String expressaoFiltro = XMLUtils.getContentAsString(XMLUtils.getRequiredChild(estoque, "filtro"));                
            if (expressaoFiltro != null) {
                // Saved filters store line breaks as the literal "${nl}". Each one becomes a space
                // so the expression stays on one SQL line.
                expressaoFiltro = expressaoFiltro.replaceAll("\\$\\{nl\\}", " ");
                configEstoque.put("compiledFilterEst", this.compilePersonalizedFilter(expressaoFiltro, codUsuLogado, "Estoque", null));
            }



            // "empresas" and "locais" are read without a null check, so an "estoque" element
            // lacking either one ends in a NullPointerException. The default config creates both,
            // empty.
            Collection<Element> empresasElem = estoque.getChild("empresas").getChildren();
            Collection<Element> locaisElem = estoque.getChild("locais").getChildren();

            Collection<BigDecimal> empresas = new ArrayList<>();
            for(Element empresa : empresasElem) {
                empresas.add(XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(empresa, "CODEMP")));
            }

            Collection<BigDecimal> locais = new ArrayList<>();
            for(Element local : locaisElem) {
                locais.add(XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(local, "CODLOCAL")));
            }

            configEstoque.put("empresas", empresas);
            configEstoque.put("locais", locais);
        }

        Element configConsiderar = configConsultaProdutos.getChild("considerar");
        if(configConsiderar != null) {
            // Only "S" selects month mode; any other value or a missing attribute falls back to
            // the "ultimasNegs" count. Both children must exist in whichever mode is chosen.
            considerarUltimosMeses = "S".equals(XMLUtils.getAttributeAsString(configConsiderar, "ultimosMeses"));

            if(considerarUltimosMeses) {
                qtdConsiderar = XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(configConsiderar, "ultimosMeses"));
            } else {
                qtdConsiderar = XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(configConsiderar, "ultimasNegs"));
            }
        }




        configEstoque.put("considerarUltimosMeses", String.valueOf(considerarUltimosMeses));
        configEstoque.put("qtdConsiderar", qtdConsiderar);
        return configEstoque;
    }

    //FUNCOES AUXILIARES

    private Element getDefaultConfigConsultaProduto() throws Exception {
        Element config = new Element("configuracao");
        XMLUtils.addContentElement(config, "notas", "S");
        XMLUtils.addContentElement(config, "pedidos", "S");
        XMLUtils.addContentElement(config, "devolucoes", "S");


        Element considerar = new Element("considerar");
        // "ultimosMeses" is both an attribute (the mode flag) and a child element (the count).
        // getConfigEstoque reads both under the same name.
        considerar.setAttribute("ultimosMeses", "S");
        XMLUtils.addContentElement(considerar, "ultimasNegs", "1");
        XMLUtils.addContentElement(considerar, "ultimosMeses", "3");
        config.addContent(considerar);

        Element estoque = new Element("estoque");
        estoque.setAttribute("subtrairReservas", "false");
        XMLUtils.addContentElement(estoque, "filtro", "");
        XMLUtils.addContentElement(estoque, "locais", "");
        XMLUtils.addContentElement(estoque, "empresas", "");

        config.addContent(estoque);

        Element gruposTops = getGruposTops();
        if (gruposTops != null) {
            config.addContent(gruposTops);
        }

        return config;
    }

    /**
     * Default partner card: five visible fields, with only the name given font and color styling.
     */
    private Element getDefaultConfigDadosParceiro() {
        Element config = new Element("configuracao");
        Element camposVisiveis = new Element("camposVisiveis");
        Element campo1 = new Element("campo");

        campo1.setAttribute("NOME", "NOMEPARC");
        campo1.setAttribute("DESCRICAO", "Nome");
        campo1.setAttribute("FONTFAMILY", "Arial");
        campo1.setAttribute("FONTSIZE", "15");
        // Colors here are decimal RGB integers. For example, 13056 is 0x003300 and 16711680 is
        // 0xFF0000.
        campo1.setAttribute("COR", "13056");
        campo1.setAttribute("FONTWEIGHT", "bold");
        campo1.setAttribute("TEXTDECORATION", "underline");
        camposVisiveis.addContent(campo1);

        Element campo2 = new Element("campo");
        campo2.setAttribute("NOME", "CODEND");
        campo2.setAttribute("DESCRICAO", "Endere\u00E7o principal");
        camposVisiveis.addContent(campo2);

        Element campo3 = new Element("campo");
        campo3.setAttribute("NOME", "CODCID");
        campo3.setAttribute("DESCRICAO", "Cidade");
        camposVisiveis.addContent(campo3);

        Element campo4 = new Element("campo");
        campo4.setAttribute("NOME", "TELEFONE");
        campo4.setAttribute("DESCRICAO", "Telefone");
        camposVisiveis.addContent(campo4);

        Element campo5 = new Element("campo");
        campo5.setAttribute("NOME", "HOMEPAGE");
        campo5.setAttribute("DESCRICAO", "HomePage");
        camposVisiveis.addContent(campo5);

        config.addContent(camposVisiveis);
        return config;

    }

    /**
     * Default negotiation-turnover view: the last 8 monthly periods, shown first as a chart. It
     * uses color bands for profitability and adds the TOP groups when available.
     */
    private Element getDefaultConfigGiroNegociacoes() throws Exception{
        Element config = new Element("configuracao");

        XMLUtils.addContentElement(config, "tipoPeriodo", "M");
        XMLUtils.addContentElement(config, "notas", "S");
        XMLUtils.addContentElement(config, "pedidos", "S");
        XMLUtils.addContentElement(config, "devolucoes", "S");
        XMLUtils.addContentElement(config, "qtdPeriodo", "8");
        XMLUtils.addContentElement(config, "periodoFechado", "N");
        XMLUtils.addContentElement(config, "modoInicial", "CHART");        

        Element potencialCompra = new Element("potencialCompra");
        potencialCompra.setAttribute("exibe", "S");
        potencialCompra.setAttribute("cor", "16763904");

        config.addContent(potencialCompra);

        Element rentabilidade = new Element("rentabilidade");
        Element menorIgual = new Element("menorIgual");
        menorIgual.setAttribute("valor", "0");
        menorIgual.setAttribute("cor", "16711680");
        rentabilidade.addContent(menorIgual);

        Element foraDosValores = new Element("foraDosValores");
        foraDosValores.setAttribute("valor1", "10");
        foraDosValores.setAttribute("valor2", "20");
        foraDosValores.setAttribute("cor", "0");
        rentabilidade.addContent(foraDosValores);

        Element maiorIgual = new Element("maiorIgual");
        maiorIgual.setAttribute("valor", "1");
        maiorIgual.setAttribute("cor", "39168");
        rentabilidade.addContent(maiorIgual);

        config.addContent(rentabilidade);

        Element gruposTops = getGruposTops();
        if(gruposTops != null) {
            config.addContent(gruposTops);
        }

        return config;

    }


}
