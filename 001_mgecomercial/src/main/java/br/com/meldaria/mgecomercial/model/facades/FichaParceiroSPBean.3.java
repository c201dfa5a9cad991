package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.ejb.SessionBean;

import org.jdom.Element;

public class FichaParceiroSPBean implements SessionBean {

    /**
     * Detalhes do Limite de Crédito do parceiro
     */
    public void getDetalhesLimiteCredito(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;

        try {
            BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "CODPARC");

            hnd = JapeSession.open();
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbcWrapper.openSession();

            //pegando o limite de credito atual
            DynamicVO parceiroVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{codParc});

            BigDecimal limiteCredTotal = (BigDecimal) parceiroVO.getProperty("LIMCRED");
            BigDecimal limiteCredMensal = (BigDecimal) parceiroVO.getProperty("LIMCREDMENSAL");

            if (limiteCredTotal == null) {
                limiteCredTotal = BigDecimal.ZERO;
            }

            if (limiteCredMensal == null) {
                limiteCredMensal = BigDecimal.ZERO;
            }

            //buscando os debitos do cliente
            ResultSet rs = executeQueryDebitosFinanceiros(codUsuLogado, codParc, null, null, jdbcWrapper);
            SimpleDateFormat dtFormat = new SimpleDateFormat("MM/yyyy");

            BigDecimal debitoTotal = BigDecimal.ZERO;
            Map<String, BigDecimal> debitosFinsPorMes = new LinkedHashMap<String, BigDecimal>();
            while (rs.next()) {
                // Due dates are grouped by "MM/yyyy". The LinkedHashMap keeps months in the order
                // they first appear in the result set, so the output follows the query's ordering.
                String mesAno = dtFormat.format(rs.getTimestamp("DTVENC"));
                BigDecimal debitos = debitosFinsPorMes.get(mesAno);

                BigDecimal valorDesdob = rs.getBigDecimal("VLRDESDOB");
                if (debitos != null) {
                    debitos = debitos.add(valorDesdob);
                } else {
                    debitos = valorDesdob;
                }

                debitosFinsPorMes.put(mesAno, debitos);
                debitoTotal = debitoTotal.add(valorDesdob);
            }

            //montando o XML retorno com os detalhes do limite e debitos do cliente
            Element detalhesLimite = new Element("detalhesLimite");
            XMLUtils.addContentElement(detalhesLimite, "LIMITEMENSAL", limiteCredMensal);
            XMLUtils.addContentElement(detalhesLimite, "LIMITETOTAL", limiteCredTotal);
            XMLUtils.addContentElement(detalhesLimite, "DEBITOTOTAL", debitoTotal);
            // A null LIMCRED or LIMCREDMENSAL was replaced with zero above, so the subtraction
            // here and per month never meets a null. With no debits, the available amount equals
            // the limit.
            XMLUtils.addContentElement(detalhesLimite, "DISPONIVELTOTAL", limiteCredTotal.subtract(debitoTotal));

            Element limitesMensais = new Element("limitesMensais");
            for (Map.Entry<String, BigDecimal> entry : debitosFinsPorMes.entrySet()) {
                Element limiteMensal = new Element("limiteMensal");
                // The key always has the form "MM/yyyy", so the split gives exactly the month and
                // the year.
                String[] mesAno = entry.getKey().split("/");
                BigDecimal debito = entry.getValue();

                XMLUtils.addContentElement(limiteMensal, "MES", mesAno[0]);
                XMLUtils.addContentElement(limiteMensal, "ANO", mesAno[1]);
                XMLUtils.addContentElement(limiteMensal, "DEBITO", debito);
                // Each month's available amount is the monthly limit minus only that month's
                // debits. It can be negative when a month goes over the limit.
                XMLUtils.addContentElement(limiteMensal, "DISPONIVEL", limiteCredMensal.subtract(debito));

                limitesMensais.addContent(limiteMensal);
            }

            detalhesLimite.addContent(limitesMensais);

            BigDecimal qtdMesMedNegoc = (BigDecimal) ParameterUtils.getParameter("com.meses.validacao.negoc");
            // The negotiation average block is only built when the parameter is set and positive;
            // otherwise the response has only detalhesLimite.
            if (qtdMesMedNegoc != null && qtdMesMedNegoc.intValue() > 0) {
                Timestamp dtAgora = new Timestamp(TimeUtils.getToday());
                String mesAnoAgora = dtFormat.format(dtAgora);

                Calendar calDtInicial = new GregorianCalendar();
                calDtInicial.setTime(dtAgora);
                calDtInicial.set(Calendar.DAY_OF_MONTH, calDtInicial.getActualMinimum(Calendar.DAY_OF_MONTH));
                // The window starts on the first day of the month qtdMesMedNegoc months back and
                // ends on the last day of the current month. With a setting of 3 and a date in
                // May, it runs from 1 February to 31 May.
                calDtInicial.add(Calendar.MONTH, qtdMesMedNegoc.intValue() * -1);

                Calendar calDtFinal = new GregorianCalendar();
                calDtFinal.setTime(dtAgora);
                calDtFinal.set(Calendar.DAY_OF_MONTH, calDtFinal.getActualMaximum(Calendar.DAY_OF_MONTH));

                rs = executeQueryDebitosNotas(codParc, new Timestamp(calDtInicial.getTimeInMillis()), new Timestamp(calDtFinal.getTimeInMillis()), jdbcWrapper);

                Map<String, BigDecimal> debitosNotasPorMes = new LinkedHashMap<String, BigDecimal>();
                while (rs.next()) {
                    String mesAno = dtFormat.format(rs.getTimestamp("DTNEG"));
                    BigDecimal debitos = debitosNotasPorMes.get(mesAno);

                    String tipoMovimento = rs.getString("TIPMOV");
                    BigDecimal valorNota = rs.getBigDecimal("VLRNOTA");

                    // Notes with TIPMOV "D" are subtracted from the month total, so a month can
                    // end with a zero or negative total.
                    if ("D".equals(tipoMovimento))
                        valorNota = valorNota.multiply(BigDecimalUtil.valueOf(-1L));

                    if (debitos != null) {
                        debitos = debitos.add(valorNota);
                    } else {
                        debitos = valorNota;
                    }

                    debitosNotasPorMes.put(mesAno, debitos);
                }

                BigDecimal totalMesesAnteriores = BigDecimal.ZERO;
                Element detalhesMediaNegociacoes = new Element("detalhesMediaNegociacoes");
                for (Map.Entry<String, BigDecimal> entry : debitosNotasPorMes.entrySet()) {
                    Element detalhesNegociacoes = new Element("detalhesNegociacoes");
                    // The current month is left out of the listing and of totalMesesAnteriores, so
                    // the average only uses closed months.
                    if (!mesAnoAgora.equals(entry.getKey())) {
                        String[] mesAno = entry.getKey().split("/");
                        BigDecimal debito = entry.getValue();

                        XMLUtils.addContentElement(detalhesNegociacoes, "MES", mesAno[0]);
                        XMLUtils.addContentElement(detalhesNegociacoes, "ANO", mesAno[1]);
                        XMLUtils.addContentElement(detalhesNegociacoes, "TOTALMES", debito);

                        detalhesMediaNegociacoes.addContent(detalhesNegociacoes);

                        totalMesesAnteriores = totalMesesAnteriores.add(debito);
                    }
                }

                // Removing the current month here changes debitosNotasPorMes.size() for the
                // average and for QTDMESESUTILIZ below; this must stay after the loop that builds
                // the per-month elements. totalDesteMes is null when the current month had no
                // notes.
                BigDecimal totalDesteMes = debitosNotasPorMes.remove(mesAnoAgora);

                BigDecimal percAumMedioNegoc = (BigDecimal) ParameterUtils.getParameter("com.perc.aumento.media.negoc");
                if (percAumMedioNegoc == null)
                    percAumMedioNegoc = BigDecimal.ZERO;

                // Skips the average when there are no earlier months or their net total is not
                // positive, which also avoids dividing by zero.
                if (totalMesesAnteriores.doubleValue() > 0 && debitosNotasPorMes.size() > 0) {
                    // Average of the earlier months only: the current month was removed from the
                    // map above, so size() counts just past months with notes. Example: totals
                    // 1000 and 2000 over 2 months with 10% gives 1500 * 1.1 = 1650. Computed in
                    // double, so the result is not an exact decimal.
                    double mediaMaisPerc = (totalMesesAnteriores.doubleValue() / debitosNotasPorMes.size()) * (1 + (percAumMedioNegoc.doubleValue()) / 100);
                    XMLUtils.addContentElement(detalhesMediaNegociacoes, "MEDIAMAISPERC", String.valueOf(mediaMaisPerc));
                }

                XMLUtils.addContentElement(detalhesMediaNegociacoes, "PERCAUMMEDIO", percAumMedioNegoc);
                XMLUtils.addContentElement(detalhesMediaNegociacoes, "QTDMESESMEDIA", qtdMesMedNegoc);
                XMLUtils.addContentElement(detalhesMediaNegociacoes, "QTDMESESUTILIZ", String.valueOf(debitosNotasPorMes.size()));
                XMLUtils.addContentElement(detalhesMediaNegociacoes, "TOTALDESTEMES", totalDesteMes);
                XMLUtils.addContentElement(detalhesMediaNegociacoes, "TOTALMESESANTERIORES", totalMesesAnteriores);

                // detalhesMediaNegociacoes is added to the body before detalhesLimite, so when
                // both are present they appear in this order.
                ctx.getBodyElement().addContent(detalhesMediaNegociacoes);
            }

            ctx.getBodyElement().addContent(detalhesLimite);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            // The session and the JDBC wrapper are closed even when an error occurs. The wrapper
            // is only closed when it was obtained.
            JapeSession.close(hnd);
            if (jdbcWrapper != null) {
                jdbcWrapper.closeSession();
            }
        }
    }

    /**
     * Geração de Renegociações por Cliente
     */
    public void getRenegociacoes(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;

        try {
            Element dados = XMLUtils.getChild(ctx.getRequestBody(), "dados");
            // CODPARC and ULTIMOSMESES are required in practice: a missing child or a non-numeric
            // value throws, and the error is rethrown as MGEModelException.
            int codParc = Integer.parseInt(XMLUtils.getChild(dados, "CODPARC").getValue());
            int qtdMeses = Integer.parseInt(XMLUtils.getChild(dados, "ULTIMOSMESES").getValue());

            //calculando as datas de periodo
            Calendar calDtFinal = new GregorianCalendar();
            calDtFinal.setTimeInMillis(TimeUtils.getToday());
            calDtFinal.set(Calendar.DAY_OF_MONTH, calDtFinal.getActualMaximum(Calendar.DAY_OF_MONTH));

            Calendar calDtInicial = new GregorianCalendar();
            calDtInicial.setTimeInMillis(TimeUtils.getToday());
            // The month is moved back before the day is set to 1, so the window starts on the
            // first day of the month qtdMeses back. With 6 in August, that is 1 February.
            calDtInicial.add(Calendar.MONTH, qtdMeses * -1);
            // The minimum day of the month is always 1, so it does not matter which calendar
            // supplies it.
            calDtInicial.set(Calendar.DAY_OF_MONTH, calDtFinal.getActualMinimum(Calendar.DAY_OF_MONTH));

            Timestamp dtIni = new Timestamp(calDtInicial.getTimeInMillis());
            Timestamp dtFin = new Timestamp(calDtFinal.getTimeInMillis());

            hnd = JapeSession.open();
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbcWrapper.openSession();

            NativeSql sql = new NativeSql(jdbcWrapper);
            sql.loadSql(getClass(), "FichaParceiro_queRenegociacoes.sql");
            // Uncommenting the PRINCIPAL and PERIODO blocks turns on the partner and date filters
            // in the shared SQL file. That is why CODPARC, DTINI and DTFIN are bound.
            sql.removeSQLComment("PRINCIPAL");
            sql.removeSQLComment("PERIODO");

            sql.setNamedParameter("CODPARC", codParc);
            sql.setNamedParameter("DTINI", dtIni);
            sql.setNamedParameter("DTFIN", dtFin);

            ResultSet rs = sql.executeQuery();
            SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
            Element renegociacoes = new Element("renegociacoes");
            while (rs.next()) {
                Element renegociacao = new Element("renegociacao");
                XMLUtils.addContentElement(renegociacao, "RECDESP", rs.getString("RECDESP"));
                // getInt returns 0 for a null column, so a missing number comes out as 0, not as
                // an empty element.
                XMLUtils.addContentElement(renegociacao, "CODEMP", rs.getInt("CODEMP"));
                XMLUtils.addContentElement(renegociacao, "NURENEG", rs.getInt("NURENEG"));
                XMLUtils.addContentElement(renegociacao, "NURENEGANT", rs.getInt("NURENEGANT"));
                XMLUtils.addContentElement(renegociacao, "NUMNOTA", rs.getInt("NUMNOTA"));
                XMLUtils.addContentElement(renegociacao, "SERIENOTA", rs.getString("SERIENOTA"));
                XMLUtils.addContentElement(renegociacao, "DESDOBRAMENTO", rs.getString("DESDOBRAMENTO"));
                // Null dates are sent as an empty string instead of being formatted.
                XMLUtils.addContentElement(renegociacao, "DTNEG", rs.getTimestamp("DTNEG") != null ? dtFormat.format(rs.getTimestamp("DTNEG")) : "");
                XMLUtils.addContentElement(renegociacao, "DTVENC", rs.getTimestamp("DTVENC") != null ? dtFormat.format(rs.getTimestamp("DTVENC")) : "");
                XMLUtils.addContentElement(renegociacao, "NUFIN", rs.getInt("NUFIN"));
                XMLUtils.addContentElement(renegociacao, "VLRDESC", rs.getBigDecimal("VLRDESC"));
                XMLUtils.addContentElement(renegociacao, "VLRDESDOB", rs.getBigDecimal("VLRDESDOB"));
                XMLUtils.addContentElement(renegociacao, "VLRJURO", rs.getBigDecimal("VLRJURO"));
                XMLUtils.addContentElement(renegociacao, "VLRMULTA", rs.getBigDecimal("VLRMULTA"));
                XMLUtils.addContentElement(renegociacao, "HISTORICO", rs.getString("HISTORICO"));
                XMLUtils.addContentElement(renegociacao, "CODUSU", rs.getInt("CODUSU"));
                XMLUtils.addContentElement(renegociacao, "NOMEUSU", rs.getString("NOMEUSU"));
                XMLUtils.addContentElement(renegociacao, "DTALTER", rs.getTimestamp("DHALTER") != null ? dtFormat.format(rs.getTimestamp("DHALTER")) : "");
                renegociacoes.addContent(renegociacao);
            }

            ctx.getBodyElement().addContent(renegociacoes);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
            if (jdbcWrapper != null) {
                jdbcWrapper.closeSession();
            }
        }
    }

    /**
     * Detalhes de uma Renegociação
     */
    public void getDetalhesRenegociacao(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;

        try {
            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            // NURENEG is read as an optional attribute, so it may be null when bound.
            BigDecimal nuReneg = XMLUtils.getAttributeAsBigDecimal(criterio, "NURENEG");

            hnd = JapeSession.open();
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbcWrapper.openSession();

            NativeSql sql = new NativeSql(jdbcWrapper);
            sql.loadSql(getClass(), "FichaParceiro_queRenegociacoes.sql");
            // Only the DETALHES block of the shared SQL file is turned on, filtered by NURENEG.
            sql.removeSQLComment("DETALHES");

            sql.setNamedParameter("NURENEG", nuReneg);

            ResultSet rs = sql.executeQuery();
            SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
            Element renegociacoes = new Element("renegociacoes");
            while (rs.next()) {
                Element renegociacao = new Element("renegociacao");
                XMLUtils.addContentElement(renegociacao, "NURENEG", rs.getInt("NURENEG"));
                XMLUtils.addContentElement(renegociacao, "NURENEGPOST", rs.getInt("NURENEGPOST"));
                XMLUtils.addContentElement(renegociacao, "NUMNOTA", rs.getInt("NUMNOTA"));
                XMLUtils.addContentElement(renegociacao, "SERIENOTA", rs.getString("SERIENOTA"));
                XMLUtils.addContentElement(renegociacao, "DESDOBRAMENTO", rs.getString("DESDOBRAMENTO"));
                XMLUtils.addContentElement(renegociacao, "DTNEG", rs.getTimestamp("DTNEG") != null ? dtFormat.format(rs.getTimestamp("DTNEG")) : "");
                XMLUtils.addContentElement(renegociacao, "DTVENC", rs.getTimestamp("DTVENC") != null ? dtFormat.format(rs.getTimestamp("DTVENC")) : "");
                XMLUtils.addContentElement(renegociacao, "NUFIN", rs.getInt("NUFIN"));
                XMLUtils.addContentElement(renegociacao, "VLRDESC", rs.getBigDecimal("VLRDESC"));
                XMLUtils.addContentElement(renegociacao, "VLRDESDOB", rs.getBigDecimal("VLRDESDOB"));
                XMLUtils.addContentElement(renegociacao, "VLRJURO", rs.getBigDecimal("VLRJURO"));
                XMLUtils.addContentElement(renegociacao, "VLRMULTA", rs.getBigDecimal("VLRMULTA"));
                XMLUtils.addContentElement(renegociacao, "HISTORICO", rs.getString("HISTORICO"));
                XMLUtils.addContentElement(renegociacao, "NOMEUSU", rs.getString("NOMEUSU"));
                XMLUtils.addContentElement(renegociacao, "DHALTER", rs.getTimestamp("DHALTER") != null ? dtFormat.format(rs.getTimestamp("DHALTER")) : "");
                renegociacoes.addContent(renegociacao);
            }

            ctx.getBodyElement().addContent(renegociacoes);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
            if (jdbcWrapper != null) {
                jdbcWrapper.closeSession();
            }
        }
    }


}
