package br.com.meldaria.mgecomercial.model.facades;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;

import javax.ejb.EJBException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Session bean whose service methods each open their own JapeSession and close it in finally, so a
 * handle is never carried between calls.
 */
public class FichaParceiroSPBean implements SessionBean {
    private SessionContext sessionContext;

    /**
     * Runs the user's personalised stock filter against active TGFEST rows, fetching at most one
     * row. It is only used to make an invalid expression fail here; the result is discarded.
     */
    public void resolverConsultaEstoque(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        try {
            hnd = JapeSession.open();
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbcWrapper.openSession();

            BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
            Element consulta = XMLUtils.getRequiredChild(ctx.getRequestBody(), "consulta");
            String expressao = XMLUtils.getContentAsString(XMLUtils.getRequiredChild(consulta, "expressao"));

            if (expressao != null) {
                jdbcWrapper.setMaxRows(1);
                // The compiled criteria may add FROM and WHERE fragments; its parameters are bound
                // in order after the fixed SQL, which has no placeholders of its own.
                EntityDAO.CompiledCriteria filtroEstoque = this.compilePersonalizedFilter(expressao, codUsuLogado, "Estoque", null);

                String from = null;
                String where = null;
                Collection<Object> paramsFiltro = null;

                if (filtroEstoque != null) {
                    from = filtroEstoque.getFrom();
                    where = filtroEstoque.getWhere();
                    paramsFiltro = filtroEstoque.getParams();
                }

                Collection<Object> params = new ArrayList<>();
                StringBuffer sql = new StringBuffer();
                sql.append(" SELECT 1");
                sql.append(" FROM TGFEST TGFEST");
                if (from != null) {
                    // The FROM fragment is appended as it stands, so it must carry its own leading
                    // separator.
                    sql.append(from);
                }
                sql.append(" WHERE TGFEST.ATIVO = 'S'");
                if (where != null) {
                    sql.append(" AND ").append(where);
                }
                if (paramsFiltro != null) {
                    params.addAll(paramsFiltro);
                }

                PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());
                int indice = 1;
                for (Object param : params) {
                    pstm.setObject(indice++, param);
                }

                pstm.executeQuery();
            }
        } catch (Exception e) {
            // Every failure, including a bad filter expression, reaches the client as an
            // MGEModelException.
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
            if (jdbcWrapper != null) {
                jdbcWrapper.closeSession();
            }
        }
    }


    public void salvarConfigBuscaMagica(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element configuracao = XMLUtils.getRequiredChild(ctx.getRequestBody(), "configuracao");
            String resourceID = XMLUtils.getRequiredAttributeAsString(configuracao, "resourceID");
            String sourceConfig = XMLUtils.getContentAsString(configuracao);

            BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

            ConfigUtils.salvarConfig(codUsuLogado, "BuscaMagica:" + resourceID, sourceConfig);
        } catch (Exception e) {
            // Marks the container transaction for rollback so a partly saved configuration is not
            // committed.
            sessionContext.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void salvarConfigConsultaProdutos(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element configuracao = XMLUtils.getRequiredChild(ctx.getRequestBody(), "configuracao");
            String resourceID = XMLUtils.getRequiredAttributeAsString(configuracao, "resourceID");
            String sourceConfig = XMLUtils.getContentAsString(configuracao);

            BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

            ConfigUtils.salvarConfig(codUsuLogado, "ConsultaProdutos:" + resourceID, sourceConfig);
        } catch (Exception e) {
            sessionContext.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void salvarConfigDadosParceiro(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element configuracao = XMLUtils.getRequiredChild(ctx.getRequestBody(), "configuracao");
            String resourceID = XMLUtils.getRequiredAttributeAsString(configuracao, "resourceID");
            String sourceConfig = XMLUtils.getContentAsString(configuracao);

            BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

            ConfigUtils.salvarConfig(codUsuLogado, "DadosParceiro:" + resourceID, sourceConfig);
        } catch (Exception e) {
            sessionContext.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void salvarConfigGiroNegociacoes(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element configuracao = XMLUtils.getRequiredChild(ctx.getRequestBody(), "configuracao");
            String resourceID = XMLUtils.getRequiredAttributeAsString(configuracao, "resourceID");
            String sourceConfig = XMLUtils.getContentAsString(configuracao);

            BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

            ConfigUtils.salvarConfig(codUsuLogado, "GiroNegociacoes:" + resourceID, sourceConfig);
        } catch (Exception e) {
            sessionContext.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void salvarConfigIndicadores(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element configuracao = XMLUtils.getRequiredChild(ctx.getRequestBody(), "configuracao");
            // Unlike the other savers, the key here is the client's identificador with no prefix.
            String identificador = XMLUtils.getRequiredAttributeAsString(configuracao, "identificador");
            String sourceConfig = XMLUtils.getContentAsString(configuracao);

            BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

            ConfigUtils.salvarConfig(codUsuLogado, identificador, sourceConfig);
        } catch (Exception e) {
            sessionContext.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void salvarConfigPaineis(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element configuracao = XMLUtils.getRequiredChild(ctx.getRequestBody(), "configuracao");
            String resourceID = XMLUtils.getRequiredAttributeAsString(configuracao, "resourceID");
            // Only the source child is stored; the removal id travels alongside it in the same
            // element.
            String sourceConfig = XMLUtils.getContentAsString(XMLUtils.getRequiredChild(configuracao, "source"));
            String idRemoverConfig = XMLUtils.getContentAsString(configuracao.getChild("removerConfigPainel"));

            BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

            if (idRemoverConfig != null) {
                try {
                    // Deletes every configuration of this user whose key begins with the given id,
                    // before the new panel configuration is saved.
                    EntityFacadeFactory.getDWFFacade().removeByCriteria(new FinderWrapper("ConfiguracaoRecurso", "CODUSU = ? AND CHAVE LIKE ?", new Object[]{codUsuLogado, idRemoverConfig + "%"}));
                } catch (ObjectNotFoundException ignored) {
                }
            }

            ConfigUtils.salvarConfig(codUsuLogado, "Paineis:" + resourceID, sourceConfig);
        } catch (Exception e) {
            sessionContext.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void salvarConfigPendenciasFinanceiras(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element configuracao = XMLUtils.getRequiredChild(ctx.getRequestBody(), "configuracao");
            String resourceID = XMLUtils.getRequiredAttributeAsString(configuracao, "resourceID");
            String sourceConfig = XMLUtils.getContentAsString(configuracao);

            BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

            ConfigUtils.salvarConfig(codUsuLogado, "PendenciasFinanceiras:" + resourceID, sourceConfig);
        } catch (Exception e) {
            sessionContext.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        sessionContext = ctx;
    }


    /**
     * Builds the average-delay indicator for paid titles, returning null when no partner is given;
     * codParcMatriz is only passed on to the query.
     */
    private Element buildDataIndicadorAtrasoMedio(BigDecimal codUsuLogado, BigDecimal codParc, BigDecimal codParcMatriz, Element detalhes, JdbcWrapper jdbcWrapper) throws Exception {
        if (codParc != null) {
            Element dados = new Element("dados");
            Element linha = new Element("linha");
            Element coluna = new Element("COLUNA1");
            String strValue = "";

            Timestamp dtInicial = null;
            Timestamp dtFinal = null;

            // Resets any row cap left on the shared wrapper by an earlier query; the "last titles"
            // branch below sets its own cap.
            jdbcWrapper.setMaxRows(0);
            boolean considerarUltimosMeses = false;
            BigDecimal qtdConsiderar = BigDecimalUtil.valueOf(1L);
            // Without details the defaults give a one-title window and no date range.
            if (detalhes != null) {
                Element configConsiderar = XMLUtils.getRequiredChild(detalhes, "CONSIDERAR");
                considerarUltimosMeses = XMLUtils.getAttributeAsBoolean(configConsiderar, "ULTIMOSMESES");
                if (considerarUltimosMeses) {
                    qtdConsiderar = XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(configConsiderar, "ULTIMOSMESES"));
                } else {
                    qtdConsiderar = XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(configConsiderar, "ULTIMOSTITULOS"));
                }
            }

            if (considerarUltimosMeses) {
                Calendar calDtFinal = new GregorianCalendar();
                calDtFinal.setTimeInMillis(TimeUtils.getToday());
                // The window runs to the last day of the current month and starts on day one of
                // the month N months back; with N = 3 in May that is 1 February to 31 May.
                calDtFinal.set(Calendar.DATE, calDtFinal.getActualMaximum(Calendar.DATE));

                Calendar calDtInicial = new GregorianCalendar();
                calDtInicial.setTimeInMillis(TimeUtils.getToday());
                calDtInicial.add(Calendar.MONTH, qtdConsiderar.intValue() * -1);
                // Day one is read from the final calendar, but the actual minimum of DATE is 1 in
                // every month, so the month used does not matter.
                calDtInicial.set(Calendar.DATE, calDtFinal.getActualMinimum(Calendar.DATE));

                dtInicial = new Timestamp(calDtInicial.getTimeInMillis());
                dtFinal = new Timestamp(calDtFinal.getTimeInMillis());
            } else {
                // In "last titles" mode the row cap is the count, so the query's ordering decides
                // which titles are taken; both dates stay null.
                jdbcWrapper.setMaxRows(qtdConsiderar.intValue());
            }

            ResultSet rs = this.executeQueryDebitosPagosFinanceiros(codUsuLogado, codParc, codParcMatriz, dtInicial, dtFinal, jdbcWrapper);

            int qtdTitulosAtrasados = 0;
            int totalDiasAtraso = 0;
            Element financeiros = new Element("financeiros");
            while (rs.next()) {
                Timestamp dtVenc = rs.getTimestamp("DTVENC");
                Timestamp dhBaixa = rs.getTimestamp("DHBAIXA");

                // Delay in days from due date to settlement; only titles whose delay exceeds the
                // partner's tolerance are counted as late.
                int atrasoEmDias = TimeUtils.getDifference(dhBaixa, dtVenc, false);
                // Tolerance is looked up again for every row even though the partner stays the
                // same.
                int diasInadimp = getDiasTolerantesInadimplencia(codParc);

                if (diasInadimp < atrasoEmDias) {
                    qtdTitulosAtrasados++;
                    Calendar calDtVenc = new GregorianCalendar();
                    calDtVenc.setTime(dtVenc);
                    calDtVenc.add(Calendar.DAY_OF_MONTH, diasInadimp);

                    // The average adds the full delay since the due date, not the delay beyond
                    // tolerance; the shifted calendar above does not feed this sum.
                    totalDiasAtraso += TimeUtils.getDifference(dhBaixa, dtVenc);

                    Element financeiro = new Element("financeiro");
                    financeiro.setAttribute("nuFin", rs.getBigDecimal("NUFIN").toString());
                    financeiros.addContent(financeiro);
                }
            }

            linha.addContent(financeiros);
            if (qtdTitulosAtrasados > 0) {
                // Integer division truncates: 3 late titles totalling 20 days give "6 dias". With
                // no late titles the column stays empty.
                strValue = (totalDiasAtraso / qtdTitulosAtrasados) + " dias";
            }

            coluna.addContent(strValue);
            linha.addContent(coluna);
            dados.addContent(linha);
            return dados;
        } else {
            return null;
        }
    }

    /**
     * Builds the credit-limit indicator as "available of limit". The text stays empty when there
     * is no partner or the limit is zero or negative.
     */
    private Element buildDataIndicadorLimCredito(BigDecimal codUsuLogado, BigDecimal codParc, boolean limMensal, JdbcWrapper jdbcWrapper, DecimalFormat dfValor) throws Exception {
        Element dados = new Element("dados");
        Element linha = new Element("linha");
        Element coluna = new Element("COLUNA1");
        String strValue = "";
        if (codParc != null) {
            DynamicVO parceiroVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{codParc});

            // With the per-matrix credit parameter on, the limit is taken from the partner's
            // matrix record, while the debt query still uses codParc.
            if ((Boolean) MGECoreParameter.getParameter("com.limite.credito.por.matriz")) {
                parceiroVO = parceiroVO.asDymamicVO("ParceiroMatriz");
            }

            BigDecimal limiteCred = null;
            if (parceiroVO != null) {
                limiteCred = limMensal ? parceiroVO.asBigDecimalOrZero("LIMCREDMENSAL") : parceiroVO.asBigDecimalOrZero("LIMCRED");
            }
            // asBigDecimalOrZero makes a missing limit zero, which this test treats as "no limit"
            // and so shows nothing.
            if (limiteCred != null && limiteCred.doubleValue() > 0) {
                Timestamp dtInicial = null;
                Timestamp dtFinal = null;
                // The monthly limit only counts debts inside the current calendar month; the total
                // limit passes null dates to the query, so no range applies.
                if (limMensal) {
                    Timestamp dtAgora = new Timestamp(TimeUtils.getToday());
                    Calendar calDtInicial = new GregorianCalendar();
                    calDtInicial.setTime(dtAgora);
                    calDtInicial.set(Calendar.DATE, calDtInicial.getActualMinimum(Calendar.DATE));
                    dtInicial = new Timestamp(calDtInicial.getTimeInMillis());

                    Calendar calDtFinal = new GregorianCalendar();
                    calDtFinal.setTime(dtAgora);
                    calDtFinal.set(Calendar.DATE, calDtFinal.getActualMaximum(Calendar.DATE));
                    dtFinal = new Timestamp(calDtFinal.getTimeInMillis());
                }
                ResultSet rs = this.executeQueryDebitosFinanceiros(codUsuLogado, codParc, dtInicial, dtFinal, jdbcWrapper);
                BigDecimal debito = BigDecimal.ZERO;
                while (rs.next()) {
                    debito = debito.add(rs.getBigDecimal("VLRDESDOB"));
                }
                // The available amount can go negative when open debts are larger than the limit.
                strValue = "R$ " + dfValor.format(limiteCred.subtract(debito)) + " de R$ " + dfValor.format(limiteCred);
            }
        }
        coluna.addContent(strValue);
        linha.addContent(coluna);
        dados.addContent(linha);
        return dados;
    }

    private Element buildDataIndicadorLimCreditoMensal(BigDecimal codUsuLogado, BigDecimal codParc, JdbcWrapper jdbcWrapper, DecimalFormat dfValor) throws Exception {
        return buildDataIndicadorLimCredito(codUsuLogado, codParc, true, jdbcWrapper, dfValor);
    }

    private Element buildDataIndicadorLimCreditoTotal(BigDecimal codUsuLogado, BigDecimal codParc, JdbcWrapper jdbcWrapper, DecimalFormat dfValor) throws Exception {
        return buildDataIndicadorLimCredito(codUsuLogado, codParc, false, jdbcWrapper, dfValor);
    }

    /**
     * Builds the renegotiation indicator from TGFFIN rows with RECDESP = 0 and a non-zero NURENEG.
     * It needs both a partner and details, otherwise it returns null.
     */
    private Element buildDataIndicadorPercRenegociacoes(BigDecimal codUsuLogado, BigDecimal codParc, BigDecimal codParcMatriz, Element detalhes, JdbcWrapper jdbcWrapper, DecimalFormat dfValor) throws Exception {
        if (codParc != null && detalhes != null) {
            Element dados = new Element("dados");
            Element linha = new Element("linha");
            Element coluna = new Element("COLUNA1");

            Element considerar = XMLUtils.getChild(detalhes, "CONSIDERAR");
            // A missing ULTIMOSMESES attribute reads as false, which leaves a one-month window.
            boolean considerarUltimosMeses = Boolean.valueOf(considerar.getAttributeValue("ULTIMOSMESES"));
            int qtdMeses = 1;
            if (considerarUltimosMeses) {
                // A non-numeric month count throws NumberFormatException, and the catch in the
                // caller handles it.
                qtdMeses = Integer.parseInt(considerar.getChildText("ULTIMOSMESES"));
            }

            Calendar calDtFinal = new GregorianCalendar();
            calDtFinal.setTimeInMillis(TimeUtils.getToday());
            calDtFinal.set(Calendar.DATE, calDtFinal.getActualMaximum(Calendar.DATE));

            Calendar calDtInicial = new GregorianCalendar();
            calDtInicial.setTimeInMillis(TimeUtils.getToday());
            calDtInicial.add(Calendar.MONTH, qtdMeses * -1);
            // The start date uses the same month arithmetic as the average-delay indicator: day
            // one of the month N months back.
            calDtInicial.set(Calendar.DATE, calDtFinal.getActualMinimum(Calendar.DATE));

            Timestamp dtIni = new Timestamp(calDtInicial.getTimeInMillis());
            Timestamp dtFin = new Timestamp(calDtFinal.getTimeInMillis());

            jdbcWrapper.setMaxRows(0);
            NativeSql sql = new NativeSql(jdbcWrapper);
            sql.appendSql(" SELECT ");
            sql.appendSql(" \tQTDEPERIODO, ");
            sql.appendSql(" \tMAIORVALOR, ");
            sql.appendSql(" \tDTULTIMA, ");
            sql.appendSql(" \t(\tSELECT ");
            // QTDETOTAL counts renegotiations for the partner with no date limit, while
            // QTDEPERIODO only counts those with DTNEG in the window.
            sql.appendSql("     \t\tCOUNT(F.NURENEG) AS QTDETOTAL ");
            sql.appendSql(" \t \tFROM TGFFIN F ");
            sql.appendSql(" \t \tWHERE F.RECDESP = 0 ");
            sql.appendSql(" \t \tAND F.NURENEG <> 0 ");
            sql.appendSql(" \t \tAND F.CODPARC = :CODPARC ");
            sql.appendSql("\t\t) AS QTDETOTAL ");
            sql.appendSql(" FROM (\tSELECT ");
            sql.appendSql("     \t\tCOUNT(FIN.NURENEG) AS QTDEPERIODO, ");
            sql.appendSql("     \t\tMAX(FIN.VLRDESDOB) AS MAIORVALOR, ");
            sql.appendSql("     \t\tMAX(FIN.DTALTER) AS DTULTIMA ");
            sql.appendSql("     \t FROM TGFFIN FIN ");
            sql.appendSql("     \t WHERE FIN.RECDESP = 0 ");
            sql.appendSql("     \t AND FIN.NURENEG <> 0 ");
            sql.appendSql("     \t AND FIN.CODPARC = :CODPARC ");
            sql.appendSql("     \t AND FIN.DTNEG >= :DTINI ");
            sql.appendSql("     \t AND FIN.DTNEG <= :DTFIN ");
            sql.appendSql("\t\t) X ");

            sql.setNamedParameter("CODPARC", codParc);
            sql.setNamedParameter("DTINI", dtIni);
            sql.setNamedParameter("DTFIN", dtFin);

            ResultSet rs = sql.executeQuery();

            // The outer query always returns one aggregate row; when the window has no
            // renegotiations, MAIORVALOR and DTULTIMA are null, so those details are skipped.
            if (rs.next()) {
                SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
                XMLUtils.addContentElement(dados, "CODPARC", codParc);
                XMLUtils.addContentElement(dados, "ULTIMOSMESES", Integer.valueOf(qtdMeses));
                XMLUtils.addContentElement(dados, "QTDRENEG", Integer.valueOf(rs.getInt("QTDEPERIODO")));

                if (rs.getInt("QTDEPERIODO") > 0) {
                    XMLUtils.addContentElement(dados, "MAIORRENEG", rs.getBigDecimal("MAIORVALOR"));
                    XMLUtils.addContentElement(dados, "ULTIMARENEG", dtFormat.format(rs.getDate("DTULTIMA")));
                    XMLUtils.addContentElement(dados, "TOTALRENEG", Integer.valueOf(rs.getInt("QTDETOTAL")));
                }

                coluna.addContent(rs.getString("QTDEPERIODO"));
                linha.addContent(coluna);
                dados.addContent(linha);
            }
            return dados;
        } else {
            return null;
        }
    }


}
