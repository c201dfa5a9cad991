package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.ejb.SessionBean;

import org.jdom.Element;

public class FichaParceiroSPBean implements SessionBean {

    private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);

    private Element buildDataIndicadorSaldo(BigDecimal codUsuLogado, final BigDecimal codParc, final BigDecimal codParcMatriz, final JdbcWrapper jdbcWrapper, final DecimalFormat dfValor, final String whereRecDesp) throws Exception {
        if (codParc != null) {
            Element dados = new Element("dados");
            Element linha = new Element("linha");
            Element coluna = new Element("COLUNA1");
            String strValue = "";
            final StringBuffer sql = new StringBuffer();
            Collection<Object> params = new ArrayList<Object>();

            sql.append(" SELECT ");
            sql.append(" \tFIN.NUFIN, ");
            sql.append(" \t(FIN.VLRDESDOB * FIN.RECDESP) AS DEBITO, ");
            sql.append(" \tFIN.CODPARC ");
            sql.append(" FROM ");
            sql.append(" \tTGFFIN FIN ");
            sql.append("   ,TGFPAR PAR ");
            sql.append(" WHERE ");
            sql.append(" \tFIN.CODPARC = PAR.CODPARC AND ");
            if (codParcMatriz != null) {
                sql.append(" PAR.CODPARCMATRIZ = ? AND ");
                params.add(codParcMatriz);
            } else {
                sql.append(" FIN.CODPARC = ? AND ");
                params.add(codParc);
            }
            sql.append(" \tFIN.DHBAIXA IS NULL AND ");
            sql.append(" \tFIN.PROVISAO = 'N' AND ");
            sql.append(whereRecDesp);
            sql.append("${WHERE_CENTRAL_CERTIFICACAO}");

            Collection<CentralCertificacaoInfo> entidades = new ArrayList<CentralCertificacaoInfo>();
            entidades.add(new CentralCertificacaoInfo("EMPRESA", "FIN", "CODEMP"));
            entidades.add(new CentralCertificacaoInfo("CENTRO DE RESULTADO", "FIN", "CODCENCUS"));
            entidades.add(new CentralCertificacaoInfo("NATUREZA", "FIN", "CODNAT"));
            entidades.add(new CentralCertificacaoInfo("PROJETO", "FIN", "CODPROJ"));
            entidades.add(new CentralCertificacaoInfo("CONTA BANC\u00c1RIA", "FIN", "CODCTABCOINT"));
            entidades.add(new CentralCertificacaoInfo("PARCEIRO", "FIN", "CODPARC"));
            entidades.add(new CentralCertificacaoInfo("TOP", "FIN", "CODTIPOPER"));

            adicionaCriterioCentralCertificacao(codUsuLogado, entidades, params, sql);

            jdbcWrapper.setMaxRows(0);
            final PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());
            int indice = 1;
            for (Object param : params) {
                pstm.setObject(indice++, param);
            }

            final ResultSet rs = pstm.executeQuery();

            Element financeiros = new Element("financeiros");
            BigDecimal saldo = BigDecimal.ZERO;
            Map<BigDecimal, String> parceiros = new HashMap<BigDecimal, String>();
            while (rs.next()) {
                saldo = saldo.add(BigDecimalUtil.getValueOrZero(rs.getBigDecimal(2)));
                parceiros.put(rs.getBigDecimal(3), null);
                Element financeiro = new Element("financeiro");
                financeiro.setAttribute("nuFin", rs.getBigDecimal(1).toString());
                financeiros.addContent(financeiro);
            }

            linha.addContent(financeiros);

            strValue = "R$ " + dfValor.format(saldo.divide(BigDecimal.valueOf(parceiros.size() == 0 ? 1l : parceiros.size()), MATH_CTX));
            coluna.addContent(strValue);
            linha.addContent(coluna);
            dados.addContent(linha);
            return dados;
        }

        return null;
    }

    private Element buildDataIndicadorUltimoContato(BigDecimal codUsuLogado, final BigDecimal codParc, final BigDecimal codParcMatriz, final JdbcWrapper jdbcWrapper, final SimpleDateFormat dtFormat) throws Exception {
        if (codParc != null) {
            Element dados = new Element("dados");
            Element linha = new Element("linha");
            Element coluna = new Element("COLUNA1");
            SimpleDateFormat dhFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            jdbcWrapper.setMaxRows(0);
            String strValue = "";

            List<Timestamp> ultimosContatos = new ArrayList<Timestamp>();
            // buscar último contato via OS, teleatendimento e notas
            Element detalhesContatos = new Element("detalhesContatos");
            ResultSet rs;
            //OS
            final NativeSql sqlOS = new NativeSql(jdbcWrapper);
            sqlOS.appendSql(" SELECT OSE.NUMOS, OSE.DHCHAMADA ");
            sqlOS.appendSql(" FROM TCSOSE OSE, ");
            sqlOS.appendSql("      TGFPAR PAR ");
            sqlOS.appendSql(" WHERE OSE.CODPARC = PAR.CODPARC");
            if (codParcMatriz != null) {
                sqlOS.appendSql(" AND PAR.CODPARCMATRIZ = ? ");
                sqlOS.addParameter(codParcMatriz);
            } else {
                sqlOS.appendSql(" AND OSE.CODPARC = ? ");
                sqlOS.addParameter(codParc);
            }
            sqlOS.appendSql(" ORDER BY OSE.DHCHAMADA DESC ");

            rs = sqlOS.executeQuery();
            if (rs.next()) {
                Timestamp dhChamada = rs.getTimestamp(2);
                if (dhChamada != null) {
                    ultimosContatos.add(dhChamada);
                    Element contatoOSElem = new Element("contatoOS");
                    XMLUtils.addContentElement(contatoOSElem, "NUMOS", rs.getBigDecimal(1));
                    XMLUtils.addContentElement(contatoOSElem, "DHCONTATO", dhFormat.format(dhChamada));
                    detalhesContatos.addContent(contatoOSElem);
                }
            }

            //TELEATEN
            final NativeSql sqlTel = new NativeSql(jdbcWrapper);
            sqlTel.appendSql(" SELECT TEL.NUREL, TEL.DHCHAMADA ");
            sqlTel.appendSql(" FROM TGFTEL TEL, ");
            sqlTel.appendSql("      TGFPAR PAR ");
            sqlTel.appendSql(" WHERE TEL.CODPARC = PAR.CODPARC ");
            if (codParcMatriz != null) {
                sqlTel.appendSql(" AND PAR.CODPARCMATRIZ = ? ");
                sqlTel.addParameter(codParcMatriz);
            } else {
                sqlTel.appendSql(" AND TEL.CODPARC = ? ");
                sqlTel.addParameter(codParc);
            }
            sqlTel.appendSql(" ORDER BY TEL.DHCHAMADA DESC ");

            rs = sqlTel.executeQuery();

            if (rs.next()) {
                Timestamp dhChamada = rs.getTimestamp(2);
                if (dhChamada != null) {
                    ultimosContatos.add(dhChamada);
                    Element contatoTelElem = new Element("contatoTel");
                    XMLUtils.addContentElement(contatoTelElem, "NUREL", rs.getBigDecimal(1));
                    XMLUtils.addContentElement(contatoTelElem, "DHCONTATO", dhFormat.format(dhChamada));
                    detalhesContatos.addContent(contatoTelElem);
                }
            }

            //NOTAS
            final NativeSql sqlNota = new NativeSql(jdbcWrapper);
            Collection<Object> params = new ArrayList<Object>();
            sqlNota.appendSql(" SELECT CAB.NUNOTA, CAB.DTNEG ");
            sqlNota.appendSql(" FROM TGFCAB CAB, ");
            sqlNota.appendSql("      TGFPAR PAR ");
            sqlNota.appendSql(" WHERE CAB.CODPARC = PAR.CODPARC ");
            if (codParcMatriz != null) {
                sqlNota.appendSql(" AND PAR.CODPARCMATRIZ = ? ");
                sqlNota.addParameter(codParcMatriz);
            } else {
                sqlNota.appendSql(" AND CAB.CODPARC = ? ");
                sqlNota.addParameter(codParc);
            }

            sqlNota.appendSql("${WHERE_CENTRAL_CERTIFICACAO}");

            sqlNota.appendSql(" ORDER BY CAB.DTNEG DESC ");

            Collection<CentralCertificacaoInfo> entidades = new ArrayList<CentralCertificacaoInfo>();
            entidades.add(new CentralCertificacaoInfo("CENTRO DE RESULTADO", "CAB", "CODCENCUS"));

            adicionaCriterioCentralCertificacao(codUsuLogado, entidades, params, sqlNota.getSqlBuf());
            for (Object parameter : params) {
                sqlNota.addParameter(parameter);
            }

            rs = sqlNota.executeQuery();
            if (rs.next()) {
                final Timestamp dtNeg = rs.getTimestamp(2);
                if (dtNeg != null) {
                    ultimosContatos.add(dtNeg);
                    Element contatoNotaElem = new Element("contatoNota");
                    XMLUtils.addContentElement(contatoNotaElem, "NUNOTA", rs.getBigDecimal(1));
                    XMLUtils.addContentElement(contatoNotaElem, "DHCONTATO", dhFormat.format(dtNeg));
                    detalhesContatos.addContent(contatoNotaElem);
                }
            }

            dados.addContent(detalhesContatos);

            if (ultimosContatos.size() > 0) {
                Collections.sort(ultimosContatos);
                if (ultimosContatos.size() > 0) {
                    Timestamp ultimoContato = ultimosContatos.get(ultimosContatos.size() - 1);
                    strValue = dtFormat.format(ultimoContato);
                }
            }

            coluna.addContent(strValue);
            linha.addContent(coluna);
            dados.addContent(linha);

            return dados;
        }

        return null;
    }

    private Element buildFatia(Fatia fatia, Collection<Financeiro> financeiros, double alpha) throws Exception {
        Element fatiaElem = new Element("fatia");
        BigDecimal valorTotal = BigDecimal.ZERO;
        for (Financeiro financeiro : financeiros) {
            Element financeiroElem = new Element("financeiro");
            financeiroElem.setAttribute("nuFin", financeiro.nuFin.toString());
            fatiaElem.addContent(financeiroElem);
            valorTotal = valorTotal.add(financeiro.vlrDesdob);
        }
        XMLUtils.addContentElement(fatiaElem, "valorTotal", BigDecimalUtil.getRounded(valorTotal, 2));
        XMLUtils.addContentElement(fatiaElem, "cor", fatia.cor.toString());
        XMLUtils.addContentElement(fatiaElem, "dias", fatia.dias);
        XMLUtils.addContentElement(fatiaElem, "tipo", fatia.tipo);
        XMLUtils.addContentElement(fatiaElem, "alpha", String.valueOf(alpha));
        if (fatia.superiorA != null) {
            XMLUtils.addContentElement(fatiaElem, "superiorA", fatia.superiorA);
        }
        return fatiaElem;
    }

    private class Fatia implements Comparable<Fatia> {

        BigDecimal cor;
        BigDecimal dias;
        BigDecimal superiorA;
        String tipo;

        @Override
        public int compareTo(Fatia o) {
            if (dias != null) {
                if (o.dias != null) {
                    return o.dias.compareTo(dias);
                } else {
                    return 1;
                }
            } else {
                return -1;
            }
        }
    }

    private class Financeiro {

        BigDecimal nuFin;
        BigDecimal vlrDesdob;
        Timestamp dtVenc;
        Timestamp dhBaixa;
    }

    /**
     * String com a Query filtrando as notas e pedidos de acordo com os parâmetros da view *
     */
    private String buildFiltroNotasPedidos(Map<String, Object> paramsFromView, String aliasTOP) {
        StringBuffer query = new StringBuffer();
        query.append("\t( CASE ");
        query.append("\t\t\tWHEN TGFCAB.TIPMOV = 'P' OR TGFCAB.TIPMOV = 'V'");
        query.append("\t\t\tTHEN ( CASE");
        query.append("\t\t\t\t\tWHEN TGFCAB.STATUSNOTA = 'L'");
        query.append("\t\t\t\t\tTHEN 1");
        query.append("\t\t\t\t\tELSE 0");
        query.append("\t\t\t\t   END )");
        query.append("\t\t\tELSE 1");
        query.append("\t\tEND ) = 1 ");

        String tiposMovimentos = (String) paramsFromView.get("tiposMovimentos");
        if (tiposMovimentos != null) {
            query.append(" AND TGFCAB.TIPMOV IN(").append(tiposMovimentos).append(")");
        }

        String gruposTops = (String) paramsFromView.get("gruposTops");
        boolean temGrupoTopNulo = (Boolean) paramsFromView.get("temGrupoTopNulo");

        if (gruposTops.length() > 0) {
            query.append(" AND ( ").append(aliasTOP).append(".GRUPO IN(").append(gruposTops).append(")");

            if (temGrupoTopNulo) {
                query.append(" OR ").append(aliasTOP).append(".GRUPO IS NULL");
            }
            query.append(")");
        } else if (temGrupoTopNulo) {
            query.append(" AND ").append(aliasTOP).append(".GRUPO IS NULL");
        }

        return query.toString();
    }

    private Element buildInfoFinanceiros(Collection<Financeiro> financeiros, String tagName, BigDecimal cor) {
        Element financeirosElem = new Element(tagName);
        BigDecimal valorTotal = BigDecimal.ZERO;
        for (Financeiro financeiro : financeiros) {
            Element financeiroElem = new Element("financeiro");
            financeiroElem.setAttribute("nuFin", financeiro.nuFin.toString());
            financeirosElem.addContent(financeiroElem);
            valorTotal = valorTotal.add(financeiro.vlrDesdob);
        }
        financeirosElem.setAttribute("valorTotal", valorTotal.toString());
        financeirosElem.setAttribute("cor", cor != null ? cor.toString() : "0");
        return financeirosElem;
    }

    private EntityDAO.CompiledCriteria compilePersonalizedFilter(BigDecimal codUsu, String idConfig, String entityName, Map manualsAlias) throws Exception {
        String expressionFilter = getExpressionFilters(codUsu, idConfig);
        return compilePersonalizedFilter(expressionFilter, codUsu, entityName, manualsAlias);
    }

    private EntityDAO.CompiledCriteria compilePersonalizedFilter(String filterExpression, BigDecimal codUsu, String entityName, Map manualsAlias) throws Exception {
        EntityDAO.CompiledCriteria compiledFilter = null;
        if (filterExpression != null) {
            if (filterExpression.indexOf("?") > -1) {
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00560", new IllegalStateException("Não é possível usar variáveis nos filtros."));
            }
            compiledFilter = EntityFacadeFactory.getDWFFacade().getDAOInstance(entityName).buildCompiledCriteria(filterExpression, manualsAlias);
            if (compiledFilter != null) {
                Collection<Object> params = compiledFilter.getParams();
                StringBuffer where = new StringBuffer(compiledFilter.getWhere());
                final int count = StringUtils.countOcorrences("${CODUSULOGADO}", where);
                if (count > 0) {
                    StringUtils.replaceString("${CODUSULOGADO}", " ? ", where, true);
                    for (int i = 0; i < count; i++) {
                        params.add(codUsu);
                    }
                }
                compiledFilter.setWhere(where.toString());
                compiledFilter.setParams(params);
            }
        }

        return compiledFilter;
    }

    private void buildPrazoAndAtrasoMedio(PrazoAndAtrasoMedioParam param) throws Exception {
        DynamicVO usuarioVO = (DynamicVO) param.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", param.codUsuLogado);

        NativeSql sql = new NativeSql(param.jdbc);
        sql.loadSql(this.getClass(), "FichaParceiro_queFinRecDesp.sql");
        sql.setNamedParameter("CODPARCUSU", usuarioVO.asBigDecimalOrZero("CODPARC"));
        if (param.ehReceita) {
            sql.appendSql(" AND FIN.RECDESP = 1");
        } else {
            sql.appendSql(" AND FIN.RECDESP = -1");
            sql.removeSQLComment("REC");
        }

        if (param.realProvisao != null) {
            sql.appendSql(" AND FIN.PROVISAO = ? ");
            sql.addParameter(param.realProvisao);
        }

        if (param.ehBaixados) {
            sql.appendSql(" AND (FIN.DHBAIXA IS NOT NULL ");
            if (param.tituloComBaixaFutura) {
                sql.appendSql(" AND FIN.DHBAIXA <= ? ");
                sql.addParameter(param.dtAtual);
            }
            sql.appendSql(" ) ");
        } else {
            sql.appendSql(" AND (FIN.DHBAIXA IS NULL ");
            if (param.tituloComBaixaFutura) {
                sql.appendSql(" OR (FIN.DHBAIXA > ? AND FIN.PROVISAO = 'N') ");
                sql.addParameter(param.dtAtual);
            }
            sql.appendSql(" ) ");
        }

        if (param.dtVencIni != null) {
            sql.appendSql(" AND FIN.DTVENC >= ? ");
            sql.addParameter(param.dtVencIni);
        }

        if (param.dtVencFin != null) {
            sql.appendSql(" AND FIN.DTVENC <= ? ");
            sql.addParameter(param.dtVencFin);
        }

        if (param.codParcMatriz != null) {
            sql.appendSql(" AND TGFPAR.CODPARCMATRIZ = ? ");
            sql.addParameter(param.codParcMatriz);
        } else {
            sql.appendSql(" AND FIN.CODPARC = ? ");
            sql.addParameter(param.codParc);
        }

        ResultSet rs = sql.executeQuery();

        Element atrasoMedio = new Element("atrasoMedio");
        Element prazoMedio = new Element("prazoMedio");

        if (rs.next()) {
            if (rs.getDouble("TOTALGERAL") != 0) {
                prazoMedio.setText(BigDecimalUtil.formatCurrency(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("PRAZOMEDIO")), 0));
            } else {
                prazoMedio.setText("0");
            }

            if (rs.getDouble("ATRASOMEDIO") != 0) {
                atrasoMedio.setText(BigDecimalUtil.formatCurrency(rs.getBigDecimal("ATRASOMEDIO"), 0));
            } else {
                atrasoMedio.setText("0");
            }
        } else {
            prazoMedio.setText("0");
            atrasoMedio.setText("0");
        }

        param.prazosPag.addContent(prazoMedio);
        param.prazosPag.addContent(atrasoMedio);
    }

    private static class PrazoAndAtrasoMedioParam {

        private EntityFacade dwfEntityFacade;
        private JdbcWrapper jdbc;
        private Element prazosPag;
        private BigDecimal codParc;
        private BigDecimal codParcMatriz;
        private boolean ehReceita;
        private BigDecimal codUsuLogado;
        private String realProvisao;
        private boolean ehBaixados;
        private Timestamp dtAtual;
        private Timestamp dtVencIni;
        private Timestamp dtVencFin;
        private boolean tituloComBaixaFutura;
    }

    private class CentralCertificacaoInfo {

        private String nomeInstanciaEstrangeira;
        private String alias;
        private String campoFK;

        public CentralCertificacaoInfo(String instanciaEstrangeira, String alias, String campoFK) {
            this.nomeInstanciaEstrangeira = instanciaEstrangeira;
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
}
