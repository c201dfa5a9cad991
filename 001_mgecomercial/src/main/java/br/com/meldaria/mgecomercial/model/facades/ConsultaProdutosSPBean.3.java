package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.ProcedureCaller;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.AsyncAction;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import org.jdom.Element;

public class ConsultaProdutosSPBean implements SessionBean {

    private static class MontaValoresProdutoParam {
        private ResultSet rs;
        private Map<String, Object> configConsulta;
        private Element produto;
        private BigDecimal parceiroUsuarioLogado;
        private BigDecimal nuNota;
        private BigDecimal qtdNeg;
        private BigDecimal codParc;
        private BigDecimal codEmp;
        private BigDecimal ultValorHistConsumo;
        private Boolean isPromocao;
        private Boolean isLiquidacao;
        private Boolean checkImagem = false;
        private Map<String, InfoEstoque> colunasDoEstoque;
    }

    private static SimpleDateFormat DDMMYY_HHMMSS = new SimpleDateFormat("ddMMyyHHmmss");

    private SessionContext sessionContext;

    private void filtrarProdutosPromocaoeLiquidacao(NativeSql natsql, MontaValoresProdutoParam param, BigDecimal codProd,
            boolean liquidacao,
            boolean promocao) throws Exception {

        // The promotion/liquidation condition is joined with AND, so the caller must already have
        // opened a WHERE clause on natsql.
        natsql.appendSql(" AND ").appendSql(
                StringUtils.loadStringFromResource(ComercialUtils.class, "queTGFDESPROMOLIQ.sql"));


        Map<String, Object> configConsulta = param.configConsulta;
        // The "__cache" map must already be in the configuration. A missing map fails here with a
        // NullPointerException before any SQL is built.
        Map cache = (Map)configConsulta.get("__cache");
        String finalidade = "C";
        Timestamp hoje = TimeUtils.getNow();
        DynamicVO notaVO = (DynamicVO)cache.get("_notaVO");
        DynamicVO tgfTpvVO = (DynamicVO)cache.get("_tgfTpv");
        DynamicVO topVO = (DynamicVO)cache.get("_topVO");
        BigDecimal codEmpUsu = null;
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        ComercialUtils.ParametrosPercentualPromocao paramsPromo = getParamsPromocao(configConsulta, notaVO, null, "", tgfTpvVO,
                param.nuNota, hoje, null);
        // The user's company takes part only when someone is authenticated and the promotion
        // parameters allow it. Otherwise zero is bound in both user-company slots.
        if ((AuthenticationInfo.getCurrentOrNull() != null) && paramsPromo.permiteEmpresaDoUsuario) {
            codEmpUsu =
                    BigDecimalUtil.getValueOrZero(AuthenticationInfo.getCurrent().getUsuVO().getCODEMP());
        } else {
            codEmpUsu = BigDecimal.ZERO;
        }

        DynamicVO parcVO = null;

        // The partner and seller are loaded only for nonzero codes. If either is absent, its
        // discount group is bound as an empty string, so the placeholder still receives a value.
        if (BigDecimalUtil.getValueOrZero(paramsPromo.getCodParc()).intValue() != 0) {
            parcVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro",
                    new Object[]{paramsPromo.getCodParc()});
        }

        DynamicVO vendedorVO = null;

        if (BigDecimalUtil.getValueOrZero(paramsPromo.getCodVend()).intValue() != 0) {
            vendedorVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("Vendedor", paramsPromo.getCodVend());
        }

        // These positional parameters must stay in the exact order of the placeholders in
        // queTGFDESPROMOLIQ.sql. The date and the user's company are bound twice because the query
        // compares each of them twice, so adding, removing or swapping a line shifts every later
        // binding.
        natsql.addParameter(paramsPromo.getData());
        natsql.addParameter(paramsPromo.getData());
        natsql.addParameter(finalidade);
        natsql.addParameter(paramsPromo.getCodEmp());
        natsql.addParameter(codEmpUsu);
        natsql.addParameter(codEmpUsu);
        natsql.addParameter(paramsPromo.getCodEmp());

        natsql.addParameter(finalidade);

        natsql.addParameter(BigDecimal.ZERO);
        natsql.addParameter(paramsPromo.getCodVend());
        natsql.addParameter(paramsPromo.getCodParc());

        natsql.addParameter(parcVO == null ? "" :
                StringUtils.getNullAsEmpty(parcVO.
                        asString("ComplementoParc.GRUPODESCPARC")));
        natsql.addParameter(vendedorVO == null ? "" :
                StringUtils.getNullAsEmpty(vendedorVO.
                        asString("GRUPODESCVEND")));

        natsql.addParameter(BigDecimal.ZERO);

        // The $ISLIQUIDACAO block is uncommented, and one extra parameter is bound, only when
        // exactly one of the two flags is set. With both flags or neither, the block stays
        // commented and no parameter is added, so both kinds are returned.
        if ((liquidacao) && (!promocao)) {
            natsql.removeSQLComment("$ISLIQUIDACAO");
            natsql.addParameter("S");
        } else if ((!liquidacao) && (promocao)) {
            natsql.removeSQLComment("$ISLIQUIDACAO");
            natsql.addParameter("N");
        }

        // The currency-operation block is uncommented only when the cached operation type is
        // flagged "S". A null topVO leaves it commented.
        if ((topVO != null) &&
                ("S".equals(topVO.asString("OPERCOMMOEDA")))) {
            natsql.removeSQLComment("$OPERACAO_MOEDA$");
        }
    }

    private void gravarInformacoesConsultaProdutos(final RegistrosConsultaProduto registroConsultaProd,
            final String nomeProcedure) throws Exception {

        // The caller and its execution id are created on the request thread. Only the parameter
        // binding and execution run later inside the asynchronous task.
        final ProcedureCaller caller = new ProcedureCaller(nomeProcedure);
        caller.setExecutionID(registroConsultaProd.getIdConsulta());

        AsyncAction.AsyncTask task = new AsyncAction.AsyncTask("Registrando termos pesquisados na consulta de produtos", true, true);

        // This body runs in the background through AsyncAction. The exception thrown below is
        // registered as COM_E00172 but does not reach the search request that queued the task.
        task.setTaskBody(new Runnable() {
            @Override
            public void run() {
                JdbcWrapper jdbc = null;
                try {

                    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                    jdbc = dwfEntityFacade.getJdbcWrapper();
                    jdbc.openSession();

                    // Batches of 100 rows are written per round trip when the procedure is fed in
                    // batch.
                    caller.setBatchUpdateSize(100);

                    caller.addDBInputParameter("I", "CODUSU", registroConsultaProd.getCodUsuLogado());
                    caller.addDBInputParameter("S", "INFOCONSULTA", registroConsultaProd.getValorBusca());
                    caller.addDBInputParameter("D", "DHCONSULTA", registroConsultaProd.getDtHoraExec());
                    caller.addDBInputParameter("I", "NUNOTA",
                            BigDecimalUtil.getValueOrZero(registroConsultaProd.getNuNota()));
                    caller.addDBInputParameter("I", "QTDREGISTROS", registroConsultaProd.getQtdRegistros());

                    caller.addInputParameter(registroConsultaProd.getIdConsulta());
                    caller.execute(jdbc.getConnection());

                } catch (Exception ex) {
                    StringBuilder msg = new StringBuilder();
                    msg.append("Falha na procedure: ").append(nomeProcedure);
                    if (ex.getMessage() != null) {
                        msg.append(" Erro: ").append(ex.getMessage());
                    }
                    throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00172",
                            new IllegalStateException(msg.toString()));
                } finally {
                    // The session opened inside the task is closed here on both success and
                    // failure.
                    JdbcWrapper.closeSession(jdbc);
                }
            }
        });

        AsyncAction.addTask(task);

    }

    /**
     * The id is the note number followed by ":" when the number is nonzero, then a generated id,
     * then a 12-character ddMMyyHHmmss timestamp. For example, note 123 gives "123:" + id +
     * "050324143015". The result is cut to its first 50 characters, so a long note number or id
     * drops the tail of the timestamp.
     */
    private String buildIdConsulta(BigDecimal nuNota) {
        StringBuffer sb = new StringBuffer();

        // A null note number is treated as zero, so no prefix is added.
        if (BigDecimalUtil.getValueOrZero(nuNota).compareTo(BigDecimal.ZERO) != 0) {
            sb.append(nuNota).append(":");
        }
        sb.append(UIDGenerator.getNextID());
        sb.append(DDMMYY_HHMMSS.format(TimeUtils.getNow()));

        if (sb.length() > 50) {
            return sb.toString().substring(0, 50);
        } else {
            return sb.toString();
        }
    }

    private class RegistrosConsultaProduto {
        private String idConsulta;
        private BigDecimal codUsuLogado;
        private String valorBusca;
        private Timestamp dtHoraExec;
        private BigDecimal nuNota;
        private Integer qtdRegistros = 0;

        public String getIdConsulta() {
            return idConsulta;
        }

        public void setIdConsulta(String idConsulta) {
            this.idConsulta = idConsulta;
        }

        public BigDecimal getCodUsuLogado() {
            return codUsuLogado;
        }

        public void setCodUsuLogado(BigDecimal codUsuLogado) {
            this.codUsuLogado = codUsuLogado;
        }

        public String getValorBusca() {
            return valorBusca;
        }

        public void setValorBusca(String valorBusca) {
            this.valorBusca = valorBusca;
        }

        public Timestamp getDtHoraExec() {
            return dtHoraExec;
        }

        public void setDtHoraExec(Timestamp dtHoraExec) {
            this.dtHoraExec = dtHoraExec;
        }

        public BigDecimal getNuNota() {
            return nuNota;
        }

        public void setNuNota(BigDecimal nuNota) {
            this.nuNota = nuNota;
        }

        public Integer getQtdRegistros() {
            return qtdRegistros;
        }

        public void setQtdRegistros(Integer qtdRegistros) {
            this.qtdRegistros = qtdRegistros;
        }
    }

    /**
     * With a wrapper, every ${FIELD_EXPRESSION} in it is replaced by the criteria. Without one,
     * the criteria is appended as it is.
     */
    private void appendExpression(StringBuffer sqlBuscaAvancada, String expressionWrapper, String criteria) {
        if (expressionWrapper == null) {
            sqlBuscaAvancada.append(criteria);
        } else {
            sqlBuscaAvancada.append(expressionWrapper.replace("${FIELD_EXPRESSION}", criteria));
        }
    }

    /**
     * Lists the planned production of a product dated from now onward. Positive quantities are
     * included only when they are not tied to a note, or when they are tied to a note item that
     * does not update stock.
     */
    public void buscarProgramacaoProgramada(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            Element configParam = ctx.getRequestBody().getChild("param");
            BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(configParam, "codProd");

            NativeSql querySQL = new NativeSql(jdbc);

            querySQL.appendSql(" SELECT ");
            querySQL.appendSql(" \tPPL.NUNOTA, ");
            querySQL.appendSql(" \tPPL.DTMOV, ");
            querySQL.appendSql(" \tPPL.NUPLAN, ");
            querySQL.appendSql(" \tPPL.CODLOCAL, ");
            querySQL.appendSql(" \tLOC.DESCRLOCAL, ");
            querySQL.appendSql(" \tPPL.CONTROLE,");
            querySQL.appendSql(" \tPPL.VARIACAO,");
            querySQL.appendSql(" \tPPL.QTD ");
            querySQL.appendSql(" FROM ");
            querySQL.appendSql(" \tTGFPPL PPL, ");
            querySQL.appendSql(" \tTGFFCP FCP,");
            querySQL.appendSql(" \tTGFLOC LOC ");
            querySQL.appendSql(" WHERE PPL.CODPROD = :CODPROD ");
            querySQL.appendSql("  \tAND FCP.CODPROD = PPL.CODPROD");
            querySQL.appendSql("  \tAND FCP.VARIACAO = PPL.VARIACAO");
            querySQL.appendSql("  \tAND FCP.CODLOCAL = PPL.CODLOCAL");
            querySQL.appendSql("  \tAND FCP.CONTROLE = PPL.CONTROLE");
            querySQL.appendSql("  \tAND LOC.CODLOCAL = PPL.CODLOCAL");
            querySQL.appendSql("  \tAND PPL.QTD > 0");
            querySQL.appendSql("  \tAND ( PPL.NUNOTA IS NULL OR PPL.NUNOTA = 0 OR ");
            querySQL.appendSql("  \t\tEXISTS (SELECT 1 FROM TGFITE ITE WHERE ITE.NUNOTA = PPL.NUNOTA ");
            querySQL.appendSql("  \t\t \t\t AND ITE.CODPROD = PPL.CODPROD ");
            querySQL.appendSql("  \t\t \t\t AND ITE.CODLOCALORIG = PPL.CODLOCAL ");
            querySQL.appendSql("  \t\t \t\t AND ITE.CONTROLE = PPL.CONTROLE ");
            querySQL.appendSql("  \t\t \t\t AND ITE.ATUALESTOQUE = 0 )) ");
            // Both branches of this OR require DTMOV >= :DTINI, so the cycle columns do not change
            // which rows are returned.
            querySQL.appendSql("  \tAND ( ((FCP.UNIDCICLO IS NULL OR FCP.CICLOPRODUCAO IS NULL) AND PPL.DTMOV >= :DTINI) OR ");
            querySQL.appendSql("  \t\t (PPL.DTMOV >= :DTINI))");
            // Rows are sorted by the first two selected columns, which are the note number and
            // then the movement date.
            querySQL.appendSql(" ORDER BY 1, 2 ");

            querySQL.setNamedParameter("CODPROD", codProd);
            // DTINI is the current instant, not the start of today, so earlier entries from the
            // same day are excluded.
            querySQL.setNamedParameter("DTINI", new Timestamp((new Date()).getTime()));

            ResultSet rset = querySQL.executeQuery();

            Element itens = new Element("itens");
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            while (rset.next()) {
                Element item = new Element("item");
                XMLUtils.setAttibuteValue(item, "DTMOV", sdf.format(rset.getTimestamp("DTMOV")));
                XMLUtils.setAttibuteValue(item, "QTD", rset.getBigDecimal("QTD"));
                XMLUtils.setAttibuteValue(item, "NUPLAN", rset.getBigDecimal("NUPLAN"));
                XMLUtils.setAttibuteValue(item, "CODLOCAL", rset.getBigDecimal("CODLOCAL"));
                XMLUtils.setAttibuteValue(item, "DESCRLOCAL", rset.getString("DESCRLOCAL"));
                XMLUtils.setAttibuteValue(item, "CONTROLE", rset.getString("CONTROLE"));
                XMLUtils.setAttibuteValue(item, "VARIACAO", rset.getBigDecimal("VARIACAO"));
                itens.addContent(item);
            }
            ctx.getBodyElement().addContent(itens);
        } catch (Exception e) {
            // Failures roll back the session context before the exception is rethrown.
            SPBeanUtils.throwExceptionRollingBack(e, sessionContext);
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Same listing as the method above, but the SQL is loaded from queProducoesProgramadas.sql
     * next to this class. The product's TITCONTEST is added to the result.
     */
    public void carregarProducaoProgramada(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Element configParam = ctx.getRequestBody().getChild("param");
            BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(configParam, "codProd");

            NativeSql querySQL = new NativeSql(jdbc);
            querySQL.loadSql(this.getClass(), "queProducoesProgramadas.sql");
            querySQL.setNamedParameter("CODPROD", codProd);
            querySQL.setNamedParameter("DTINI", new Timestamp((new Date()).getTime()));

            ResultSet rset = querySQL.executeQuery();

            Element itens = new Element("itens");
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            while (rset.next()) {
                Element item = new Element("item");
                XMLUtils.setAttibuteValue(item, "DTMOV", sdf.format(rset.getTimestamp("DTMOV")));
                XMLUtils.setAttibuteValue(item, "QTD", rset.getBigDecimal("QTD"));
                XMLUtils.setAttibuteValue(item, "NUPLAN", rset.getBigDecimal("NUPLAN"));
                XMLUtils.setAttibuteValue(item, "CODLOCAL", rset.getBigDecimal("CODLOCAL"));
                XMLUtils.setAttibuteValue(item, "DESCRLOCAL", rset.getString("DESCRLOCAL"));
                XMLUtils.setAttibuteValue(item, "CONTROLE", rset.getString("CONTROLE"));
                XMLUtils.setAttibuteValue(item, "VARIACAO", rset.getBigDecimal("VARIACAO"));
                itens.addContent(item);
            }

            NativeSql queryPro = new NativeSql(jdbc);
            queryPro.appendSql("   SELECT PROD.TITCONTEST FROM TGFPRO PROD WHERE PROD.CODPROD=:CODPROD ");
            queryPro.setNamedParameter("CODPROD", codProd);
            ResultSet rsetPro = queryPro.executeQuery();
            // TITCONTEST is set only when the product exists. A null value is sent as an empty
            // string.
            if (rsetPro.next() && rsetPro.getRow() > 0) {
                itens.setAttribute("TITCONTEST", StringUtils.getNullAsEmpty(rsetPro.getString("TITCONTEST")));
            }

            ctx.getBodyElement().addContent(itens);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            // The JDBC session is closed before the Jape session here, which is the reverse of the
            // order used above.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Returns the last cost of a product as the text of the body. The value is "0" unless the note
     * is an entry ("E") and its operation type allows cost lookup.
     */
    public void consultarCustoProduto(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        BigDecimal custo = BigDecimal.ZERO;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfFacade.getJdbcWrapper();

            Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");
            BigDecimal nunota = XMLUtils.getContentChildAsBigDecimal(parametros, "nunota");
            String tipMov = (String)NativeSql.getColumnValue("TIPMOV", "TGFCAB",
                    "NUNOTA = ?", new Object[]{nunota}, jdbcWrapper);
            if ("E".equals(tipMov)) {
                // somente para as notas de entrada
                BigDecimal codProd = XMLUtils.getContentChildAsBigDecimal(parametros, "codProd");
                BigDecimal codLocalCusto = ComercialUtils.getLocalParaCusto(
                        XMLUtils.getContentChildAsBigDecimal(parametros, "codLocal"));
                BigDecimal codEmp = (BigDecimal)NativeSql.getColumnValue("CODEMP", "TGFCAB",
                        "NUNOTA = ?", new Object[]{nunota}, jdbcWrapper);
                BigDecimal codEmpNegoc = (BigDecimal)NativeSql.getColumnValue("CODEMPNEGOC", "TGFCAB",
                        "NUNOTA = ?", new Object[]{nunota}, jdbcWrapper);
                // Company, location and control are normalized through ComercialUtils before the
                // cost lookup, so the cost is read from the company and location chosen for
                // costing.
                BigDecimal codEmpCusto = ComercialUtils.getEmpresaParaCusto(codEmp, codEmpNegoc, tipMov);
                String controleCusto = ComercialUtils.getControleParaCusto(
                        XMLUtils.getContentChildAsString(parametros, "controle"));
                // The operation type is matched by both code and change timestamp, so the version
                // used is the one recorded on the note header.
                String topUSARPRECOCUSTO = (String)NativeSql.getColumnValue(
                        "USARPRECOCUSTO",
                        "TGFTOP T, TGFCAB C ",
                        "T.CODTIPOPER = C.CODTIPOPER AND T.DHALTER = C.DHTIPOPER AND NUNOTA = ?",
                        new Object[]{nunota},
                        jdbcWrapper);
                // USARPRECOCUSTO is accepted when it appears in "R-E-G-M-V-L-Z-S", that is, when
                // it is one of the letters R, E, G, M, V, L, Z or S. A null value disables the
                // lookup.
                boolean buscarCusto = ((topUSARPRECOCUSTO != null) &&
                        ("R-E-G-M-V-L-Z-S".indexOf(topUSARPRECOCUSTO) > -1));
                if (buscarCusto) {
                    custo =
                            ComercialUtils.getUltimoCusto(codProd, codEmpCusto, codLocalCusto, controleCusto, ComercialUtils.getCampoCustoTipoOperacao(
                                    topUSARPRECOCUSTO));
                }
            }
            ctx.getBodyElement().addContent(custo.toString());
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }
}
