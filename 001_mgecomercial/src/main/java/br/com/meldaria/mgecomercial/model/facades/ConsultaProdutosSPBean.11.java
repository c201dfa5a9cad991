package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import org.jdom.Element;

public class ConsultaProdutosSPBean implements SessionBean {

    public Timestamp getDtAlteracaoProduto(BigDecimal codProd) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            try {
                DynamicVO produtoVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProd});
                return (Timestamp)produtoVO.getProperty("DTALTER");
            }
            catch (FinderException finderException) {
            }
        }
        catch (Exception e) {
            MGEModelException.throwMe(e);
        }
        finally {
            JapeSession.close(hnd);
        }
        return null;
    }

    public void getEntradasPendentes(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
        try {
            hnd = JapeSession.open();
            hnd.setReuseJDBCConnection(true);
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfFacade.getJdbcWrapper();
            jdbcWrapper.openSession();
            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            Element filtroPersonalizado = criterio.getChild("filtroPersonalizado");
            BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "CODPROD");
            boolean exibeVariacaoCusto = MGECoreParameter.getParameterAsBoolean("mge.com.exibe.variacao.custo.consulta.precos");
            String dataPrevEntPend = ((BigDecimal)MGECoreParameter.getParameter("mge.data.previsao.mostrar.entradas.pendentes")).toString();
            HashMap<String, String> entityNamesToAliases = new HashMap<String, String>();
            entityNamesToAliases.put("CabecalhoNota", "CAB");
            entityNamesToAliases.put("Parceiro", "PAR");
            entityNamesToAliases.put("Empresa", "EMP");
            entityNamesToAliases.put("LocalFinanceiro", "LOC");
            entityNamesToAliases.put("TipoOperacao", "TP");
            StringBuffer filterExpression = new StringBuffer();
            Collection<Object> parameters = null;
            if (filtroPersonalizado != null) {
                String expression = XMLUtils.getContentChildAsString(filtroPersonalizado, "expression");
                if (expression != null) {
                    filterExpression.append(expression);
                    parameters = ParameterUtils.processParameters(filtroPersonalizado.getChild("parameters"));
                }
            }
            String compiledFrom = null;
            String compiledWhere = null;
            Collection compiledParams = null;
            if (filterExpression.length() > 0) {
                EntityDAO.CompiledCriteria compiledCriteria = dwfFacade.getDAOInstance("ItemNota").buildCompiledCriteria(filterExpression.toString(), entityNamesToAliases, parameters != null ? parameters.toArray() : null, false);
                compiledWhere = compiledCriteria.getWhere();
                compiledFrom = compiledCriteria.getFrom();
                compiledParams = compiledCriteria.getParams();
            }
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT");
            sql.append("   TGFITE.CODEMP,");
            sql.append("   EMP.NOMEFANTASIA,");
            sql.append("   TGFITE.CODLOCALORIG,");
            sql.append("   LOC.DESCRLOCAL,");
            sql.append("   TGFITE.CONTROLE,");
            sql.append("   TGFITE.QTDNEG - TGFITE.QTDENTREGUE AS QTD,");
            sql.append("   TGFITE.VLRUNIT,");
            sql.append("   CAB.DTNEG,");
            sql.append("   CAB.DTFATUR,");
            sql.append("   CAB.DTENTSAI,");
            sql.append("   CAB.DTVAL,");
            if (dataPrevEntPend.equals("0")) {
                sql.append("   CAB.DTPREVENT,");
            } else {
                sql.append("   TGFITE.DTINICIO,");
            }
            sql.append("   CAB.NUNOTA,");
            sql.append("   CAB.NUMNOTA,");
            sql.append("   CAB.CODPARC,");
            sql.append("   CAB.TIPMOV,");
            sql.append("   PAR.NOMEPARC,");
            sql.append("   PAR.TELEFONE,");
            sql.append("   PAR.RAMAL,");
            sql.append("   PAR.FAX,");
            sql.append("   PAR.EMAIL,");
            sql.append("   TP.CODTIPOPER,");
            sql.append("   TP.DESCROPER,");
            sql.append("   CAB.NUMPEDIDO2");
            sql.append(" FROM");
            sql.append("   TGFITE TGFITE,");
            sql.append("   TGFCAB CAB,");
            sql.append("   TGFPAR PAR,");
            sql.append("   TSIEMP EMP,");
            sql.append("   TGFLOC LOC,");
            sql.append("   TGFTOP TP");
            if (compiledFrom != null) {
                sql.append(compiledFrom);
            }
            sql.append(" WHERE");
            sql.append("   TGFITE.CODPROD = ? AND ");
            sql.append("   TGFITE.NUNOTA = CAB.NUNOTA AND ");
            sql.append("   TGFITE.PENDENTE = 'S' AND ");
            sql.append("   TGFITE.QTDNEG > TGFITE.QTDENTREGUE AND ");
            sql.append("   TGFITE.CODEMP = EMP.CODEMP AND");
            sql.append("   TGFITE.CODLOCALORIG = LOC.CODLOCAL AND");
            sql.append("   ((CAB.STATUSNOTA = 'L' AND ");
            sql.append("   CAB.TIPMOV = 'O') OR ");
            sql.append("   (CAB.STATUSNOTA <> 'L' AND ");
            sql.append("    CAB.TIPMOV = 'C' AND ");
            sql.append("    TP.ADIARATUALEST = 'S')) AND");
            sql.append("   CAB.PENDENTE = 'S' AND ");
            sql.append("   CAB.CODPARC = PAR.CODPARC AND ");
            sql.append("   CAB.CODTIPOPER = TP.CODTIPOPER AND ");
            sql.append("   CAB.DHTIPOPER = TP.DHALTER ");
            if (compiledWhere != null) {
                sql.append(" AND (").append(compiledWhere).append(") ");
            }
            CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils.buildRegraCentral(codUsuLogado, "Empresa", "CAB", "CODEMP");
            if (filtro != null && StringUtils.getEmptyAsNull(filtro.getWhere()) != null) {
                sql.append(" AND ").append(filtro.getWhere());
            }
            sql.append(" ORDER BY ");
            sql.append("   TGFITE.CODEMP, ");
            sql.append("   TGFITE.CODLOCALORIG, ");
            sql.append("   TGFITE.CONTROLE, ");
            sql.append("   CAB.DTNEG");
            PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());
            pstm.setBigDecimal(1, codProd);
            if (compiledParams != null) {
                int paramIndex = 2;
                for (Object object : compiledParams) {
                    pstm.setObject(paramIndex++, object);
                }
            }
            ResultSet rs = pstm.executeQuery();
            NativeSql sqlUltimaCompra = new NativeSql(jdbcWrapper);
            sqlUltimaCompra.loadSql(this.getClass(), "queUltimaCompra.sql");
            sqlUltimaCompra.setReuseStatements(true);
            Element entradasPendentes = new Element("entradasPendentes");
            SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
            while (rs.next()) {
                Element entradaPendente = new Element("entradaPendente");
                XMLUtils.addContentElement(entradaPendente, "CODEMP", rs);
                XMLUtils.addContentElement(entradaPendente, "NOMEFANTASIA", rs);
                XMLUtils.addContentElement(entradaPendente, "CODLOCALORIG", rs);
                XMLUtils.addContentElement(entradaPendente, "DESCRLOCAL", rs);
                XMLUtils.addContentElement(entradaPendente, "CONTROLE", rs);
                XMLUtils.addContentElement(entradaPendente, "QTD", rs);
                Timestamp dtNeg = rs.getTimestamp("DTNEG");
                if (dtNeg != null) {
                    XMLUtils.addContentElement(entradaPendente, "DTNEG", dtFormat.format(dtNeg));
                }
                Timestamp dtFatur = rs.getTimestamp("DTFATUR");
                if (dtFatur != null) {
                    XMLUtils.addContentElement(entradaPendente, "DTFATUR", dtFormat.format(dtFatur));
                }
                Timestamp dtEntSai = rs.getTimestamp("DTENTSAI");
                if (dtEntSai != null) {
                    XMLUtils.addContentElement(entradaPendente, "DTENTSAI", dtFormat.format(dtEntSai));
                }
                Timestamp dtPrevEnt = null;
                dtPrevEnt = dataPrevEntPend.equals("0") ? rs.getTimestamp("DTPREVENT") : rs.getTimestamp("DTINICIO");
                if (dtPrevEnt != null) {
                    XMLUtils.addContentElement(entradaPendente, "DTPREVENT", dtFormat.format(dtPrevEnt));
                }
                Timestamp dtVal = rs.getTimestamp("DTVAL");
                if (dtVal != null) {
                    XMLUtils.addContentElement(entradaPendente, "DTVAL", dtFormat.format(dtVal));
                }
                XMLUtils.addContentElement(entradaPendente, "NUNOTA", rs);
                XMLUtils.addContentElement(entradaPendente, "NUMNOTA", rs);
                XMLUtils.addContentElement(entradaPendente, "CODPARC", rs);
                XMLUtils.addContentElement(entradaPendente, "NOMEPARC", rs);
                XMLUtils.addContentElement(entradaPendente, "TELEFONE", rs);
                XMLUtils.addContentElement(entradaPendente, "RAMAL", rs);
                XMLUtils.addContentElement(entradaPendente, "FAX", rs);
                XMLUtils.addContentElement(entradaPendente, "EMAIL", rs);
                XMLUtils.addContentElement(entradaPendente, "NUMPEDIDO2", rs);
                if (exibeVariacaoCusto) {
                    sqlUltimaCompra.setNamedParameter("CODEMP", rs.getBigDecimal("CODEMP"));
                    sqlUltimaCompra.setNamedParameter("DTNEG", rs.getTimestamp("DTNEG"));
                    sqlUltimaCompra.setNamedParameter("CODLOCALORIG", rs.getBigDecimal("CODLOCALORIG"));
                    sqlUltimaCompra.setNamedParameter("CONTROLE", rs.getString("CONTROLE"));
                    sqlUltimaCompra.setNamedParameter("CODPROD", codProd);
                    ResultSet rsUltimaCompra = sqlUltimaCompra.executeQuery();
                    if (!rsUltimaCompra.next() || rs.getDouble("VLRUNIT") <= 0.0 || rsUltimaCompra.getDouble("VLRCOMPRA") <= 0.0) {
                        XMLUtils.addContentElement(entradaPendente, "VARIACAO", "0");
                    } else {
                        XMLUtils.addContentElement(entradaPendente, "VARIACAO", BigDecimalUtil.toCurrency(BigDecimal.ONE.subtract(rsUltimaCompra.getBigDecimal("VLRCOMPRA").divide(rs.getBigDecimal("VLRUNIT"), BigDecimalUtil.MATH_CTX)).multiply(BigDecimalUtil.CEM_VALUE)));
                    }
                    rsUltimaCompra.close();
                }
                entradasPendentes.addContent(entradaPendente);
            }
            ctx.getBodyElement().addContent(entradasPendentes);
            ctx.getBodyElement().setAttribute("exibeVariacao", String.valueOf(exibeVariacaoCusto));
        }
        catch (Exception e) {
            MGEModelException.throwMe(e);
        }
        finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    public void getSerieInfo(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        try {
            hnd = JapeSession.open();
            hnd.setReuseJDBCConnection(true);
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();
            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "codProd");
            BigDecimal codEmpIni = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmpIni"));
            BigDecimal codEmpFin = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmpFin");
            String where = XMLUtils.getAttributeAsString(paramsElem, "where");
            Timestamp dataIni = XMLUtils.getAttributeAsTimestamp(paramsElem, "dataIni");
            Timestamp dataNegIni = XMLUtils.getAttributeAsTimestamp(paramsElem, "dataNegIni");
            Timestamp dataNegFin = XMLUtils.getAttributeAsTimestamp(paramsElem, "dataNegFin");
            Timestamp dataEntSaiIni = XMLUtils.getAttributeAsTimestamp(paramsElem, "dataEntSaiIni");
            Timestamp dataEntSaiFin = XMLUtils.getAttributeAsTimestamp(paramsElem, "dataEntSaiFin");
            if (codEmpFin == null) {
                // Without an upper bound, the highest company code is used
                FinderWrapper finder = new FinderWrapper("Empresa", "this.CODEMP = (SELECT MAX(CODEMP) FROM TSIEMP)");
                Collection<DynamicVO> empresa = dwfEntityFacade.findByDynamicFinderAsVO(finder);
                for (DynamicVO empresaVO : empresa) {
                    codEmpFin = empresaVO.asBigDecimal("CODEMP");
                }
            }
            NativeSql sql = new NativeSql(jdbcWrapper);
            sql.appendSql(" SELECT ITE.CODEMP AS CODEMP, ");
            sql.appendSql("   SER.SERIE AS SERIE, ");
            sql.appendSql("   SER.AVARIADO, ");
            sql.appendSql("   SUM(SER.ATUALESTOQUE) AS ATUALESTOQUE ");
            sql.appendSql(" FROM TGFSER SER, TGFITE ITE ");
            sql.appendSql(" WHERE ITE.NUNOTA = SER.NUNOTA ");
            sql.appendSql("   AND ITE.SEQUENCIA = SER.SEQUENCIA ");
            sql.appendSql("   AND SER.CODPROD = :CODPROD ");
            sql.appendSql("   AND ITE.CODPROD = :CODPROD ");
            sql.appendSql("   AND ITE.CODEMP >= :CODEMPINI ");
            sql.appendSql("   AND ITE.CODEMP <= :CODEMPFIN ");
            sql.appendSql(" GROUP BY ITE.CODEMP, SER.SERIE, SER.AVARIADO");
            sql.appendSql(" HAVING SUM(SER.ATUALESTOQUE) >= 1 ");
            sql.setNamedParameter("CODPROD", codProd);
            sql.setNamedParameter("CODEMPINI", codEmpIni);
            sql.setNamedParameter("CODEMPFIN", codEmpFin);
            ResultSet rset = sql.executeQuery();
            Element series = new Element("series");
            NativeSql sqlReserva = new NativeSql(jdbcWrapper);
            sqlReserva.setReuseStatements(true);
            sqlReserva.appendSql("SELECT NUNOTA");
            sqlReserva.appendSql(" FROM TGFITE ");
            sqlReserva.appendSql(" WHERE NRSERIERESERVA = :SERIE");
            while (rset.next()) {
                String nroSerie = StringUtils.getNullAsEmpty(rset.getString("SERIE"));
                String nroNunotaReserva = "";
                Element serie = new Element("serie");
                serie.setAttribute("Empresa", StringUtils.getNullAsEmpty(rset.getBigDecimal("CODEMP")));
                serie.setAttribute("Serie", nroSerie);
                serie.setAttribute("Estoque", StringUtils.getNullAsEmpty(Integer.valueOf(rset.getBigDecimal("ATUALESTOQUE").intValue())));
                serie.setAttribute("avariado", "S".equals(rset.getString("AVARIADO")) ? "Sim" : "N\u00e3o");
                if (StringUtils.getEmptyAsNull(nroSerie) != null) {
                    sqlReserva.setNamedParameter("SERIE", nroSerie);
                    ResultSet rsReserva = sqlReserva.executeQuery();
                    if (rsReserva.next()) {
                        nroNunotaReserva = rsReserva.getString(1);
                    }
                    rsReserva.close();
                }
                serie.setAttribute("nunotaReserva", nroNunotaReserva);
                series.addContent(serie);
            }
            NativeSql.releaseResources(sqlReserva);
            sqlReserva = new NativeSql(jdbcWrapper);
            sqlReserva.loadSql(this.getClass(), "queSerieConsultaProduto.sql");
            StringUtils.replaceString("${FILTRO}", where, sqlReserva.getSqlBuf(), true);
            sqlReserva.setNamedParameter("CODPROD", codProd);
            sqlReserva.setNamedParameter("DATINI", dataIni == null ? new Timestamp(TimeUtils.getZeroDate()) : dataIni);
            sqlReserva.setNamedParameter("EMPINI", codEmpIni);
            sqlReserva.setNamedParameter("EMPFIM", codEmpFin);
            if (dataNegIni != null) {
                sqlReserva.setNamedParameter("DATANEGINI", dataNegIni);
            }
            if (dataNegFin != null) {
                sqlReserva.setNamedParameter("DATANEGFIN", dataNegFin);
            }
            if (dataEntSaiIni != null) {
                sqlReserva.setNamedParameter("DATAENTSAIINI", dataEntSaiIni);
            }
            if (dataEntSaiFin != null) {
                sqlReserva.setNamedParameter("DATAENTSAIFIN", dataEntSaiFin);
            }
            rset = sqlReserva.executeQuery();
            while (rset.next()) {
                Element serie = new Element("serie2");
                serie.setAttribute("Serie", StringUtils.getNullAsEmpty(rset.getString("SERIE")));
                serie.setAttribute("AtualEst", StringUtils.getNullAsEmpty(rset.getString("ATUALESTOQUE")));
                serie.setAttribute("DtNeg", StringUtils.getNullAsEmpty(TimeUtils.formataDDMMYYYY(rset.getTimestamp("DTNEG"))));
                serie.setAttribute("DtEntSai", StringUtils.getNullAsEmpty(TimeUtils.formataDDMMYYYY(rset.getTimestamp("DTENTSAI"))));
                serie.setAttribute("NumNota", StringUtils.getNullAsEmpty(rset.getBigDecimal("NUMNOTA")));
                serie.setAttribute("CodTipOper", StringUtils.getNullAsEmpty(rset.getBigDecimal("CODTIPOPER")));
                serie.setAttribute("DescrTipOper", StringUtils.getNullAsEmpty(rset.getString("DESCROPER")));
                serie.setAttribute("CodTipVenda", StringUtils.getNullAsEmpty(rset.getBigDecimal("CODTIPVENDA")));
                serie.setAttribute("DescrTipVenda", StringUtils.getNullAsEmpty(rset.getString("DESCRTIPVENDA")));
                serie.setAttribute("CodParc", StringUtils.getNullAsEmpty(rset.getBigDecimal("CODPARC")));
                serie.setAttribute("NomeParc", StringUtils.getNullAsEmpty(rset.getString("NOMEPARC")));
                serie.setAttribute("CodLocalOrig", StringUtils.getNullAsEmpty(rset.getBigDecimal("CODLOCALORIG")));
                series.addContent(serie);
            }
            ctx.getBodyElement().addContent(series);
        }
        catch (Exception e) {
            MGEModelException.throwMe(e);
        }
        finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    public byte[] getImagemProduto(BigDecimal codProd) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            try {
                DynamicVO produtoVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProd});
                return (byte[])produtoVO.getProperty("IMAGEM");
            }
            catch (FinderException finderException) {
            }
        }
        catch (Exception e) {
            MGEModelException.throwMe(e);
        }
        finally {
            JapeSession.close(hnd);
        }
        return null;
    }

}
