package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ServicosNFeHelper;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.nfe.ServicosCTeHelper;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.comercial.nfse.NFSeHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class SelecaoDocumentoSPBean implements SessionBean {
    private SessionContext sessionContext;

    /**
     * Calcula a data para o primeiro vencimento Fixo de cada nota, e retorna
     * a mais próxima.
     *
     * @param serviceCtx
     *            ServiceContext
     * @throws MGEModelException
     */
    public void buscarInformacoesDataPrimeiroVencimento(final ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Element notasElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "notas");
            List<?> notasList = notasElem.getChildren("nota");
            Collection<BigDecimal> nuNotas = new ArrayList<BigDecimal>();

            Iterator<?> ite = notasList.iterator();
            while (ite.hasNext()) {
                Element notaElement = (Element) ite.next();

                BigDecimal nunota = XMLUtils.getRequiredContentAsBigDecimal(notaElement);
                nuNotas.add(nunota);
            }

            Timestamp dtEntSai = XMLUtils.getAttributeAsTimestamp(notasElem, "dtEntSai");
            Timestamp dtFatur = XMLUtils.getAttributeAsTimestamp(notasElem, "dtFatur");
            BigDecimal codTopDestino = XMLUtils.getAttributeAsBigDecimal(notasElem, "topDestino");
            // The destination operation type is loaded once before the loop; its TIPMOV is passed
            // to every due date calculation, so all notes are evaluated against the same movement
            // type.
            DynamicVO topDestinoVO = ComercialUtils.getTipoOperacao(codTopDestino);

            Timestamp dtNeg = new Timestamp(TimeUtils.getToday());

            // A missing billing date falls back to today, the same value used as the negotiation
            // date, so both dates match when the request omits dtFatur.
            if (dtFatur == null) {
                dtFatur = new Timestamp(TimeUtils.getToday());
            }

            Timestamp dtFixaVenc = null;

            NativeSql queCalcularVencFixo = null;
            ResultSet rs = null;
            try {
                queCalcularVencFixo = new NativeSql(jdbc);
                queCalcularVencFixo.loadSql(SelecaoDocumentoSPBean.class, "queCalcularDtVencFixa.sql");
                // The "$ANALISAR_TOP$" comment marker is removed here so the part of the SQL tied
                // to the destination operation type takes effect; the CODTIPOPER parameter set
                // next feeds that part. The private analysis method leaves the marker in place and
                // sets no such parameter.
                queCalcularVencFixo.removeSQLComment("$ANALISAR_TOP$");
                queCalcularVencFixo.setNamedParameter("CODTIPOPER", codTopDestino);

                // The "${pedidos}" placeholder in the loaded SQL is replaced in place with an IN
                // clause over CAB.NUNOTA built from the collected note numbers, so the query only
                // sees the notes sent in the request.
                StringUtils.replaceString("${pedidos}", SQLUtils.buildINClauseByValues("CAB.NUNOTA", nuNotas), queCalcularVencFixo.getSqlBuf(), true);

                rs = queCalcularVencFixo.executeQuery();
                while (rs.next()) {
                    BigDecimal codParc = rs.getBigDecimal("CODPARC");
                    BigDecimal codTipVenda = rs.getBigDecimal("CODTIPVENDA");

                    // The partner and negotiation type are looked up again for every result row,
                    // even when rows repeat them.
                    DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParc);
                    DynamicVO tpvVO = ComercialUtils.getTipoNegociacao(codTipVenda);

                    Timestamp dtVenc = CACHelper.getDataPrimeiroVencto(tpvVO, parcVO, dtEntSai, dtFatur, dtNeg, topDestinoVO.asString("TIPMOV"), dwfEntityFacade);

                    // Keeps the earliest due date across all rows: with rows giving the 10th and
                    // the 5th, the 5th is returned. The first row always sets the value; if the
                    // query yields no rows, dtFixaVenc stays null and an empty or null dtFixaVenc
                    // element is written.
                    if (dtFixaVenc == null || (dtVenc.getTime() < dtFixaVenc.getTime())) {
                        dtFixaVenc = dtVenc;
                    }
                }
            } finally {
                // The result set and the query are released in this inner finally before the outer
                // finally closes the JDBC session, so they are freed even when the due date
                // calculation throws.
                JdbcUtils.closeResultSet(rs);
                NativeSql.releaseResources(queCalcularVencFixo);
            }

            Element vencimentoElement = new Element("vencimento");
            XMLUtils.addContentElement(vencimentoElement, "dtFixaVenc", dtFixaVenc);

            serviceCtx.getBodyElement().addContent(vencimentoElement);

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            // The JDBC session is closed before the Jape session that was opened first, the
            // reverse of the opening order.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Lists in a "pedidosDtVencFixa" element the orders returned by the fixed due date query, and
     * records their count in the "numPedidosCalcular" attribute. The element is added to notas
     * even when the count is zero.
     */
    private void analisarPedidosComCalculoVencimentoFixo(Collection<BigDecimal> notasList, Element notas, JdbcWrapper jdbc) throws Exception {
        Element pedidosDtVencFixa = new Element("pedidosDtVencFixa");

        NativeSql queCalcularVencFixo = null;
        ResultSet rs = null;

        int numPedidosCalcular = 0;

        try {
            queCalcularVencFixo = new NativeSql(jdbc);
            queCalcularVencFixo.loadSql(SelecaoDocumentoSPBean.class, "queCalcularDtVencFixa.sql");
            StringUtils.replaceString("${pedidos}", SQLUtils.buildINClauseByValues("CAB.NUNOTA", notasList), queCalcularVencFixo.getSqlBuf(), true);

            rs = queCalcularVencFixo.executeQuery();
            while (rs.next()) {

                XMLUtils.addContentElement(pedidosDtVencFixa, "nuNota", rs.getBigDecimal("NUNOTA"));
                numPedidosCalcular++;
            }
        } finally {
            JdbcUtils.closeResultSet(rs);
            NativeSql.releaseResources(queCalcularVencFixo);
        }

        XMLUtils.setAttibuteValue(pedidosDtVencFixa, "numPedidosCalcular", numPedidosCalcular);

        notas.addContent(pedidosDtVencFixa);
    }

    @Override
    public void ejbActivate() throws EJBException, RemoteException {
    }

    @Override
    public void ejbPassivate() throws EJBException, RemoteException {
    }

    @Override
    public void ejbRemove() throws EJBException, RemoteException {
    }

    public void enviarEmailXMLNota(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();
            // Puts the caller's user ID into the Jape session context before the helpers run, so
            // they can read the logged user from there.
            JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());

            Collection<BigDecimal> lisNotasSelecionadas = new ArrayList<BigDecimal>();
            Collection<Element> notasElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas").getChildren("nota");

            for (Element notaElem : notasElem) {
                BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "nuNota");
                // The note number is narrowed to int before it is stored. A fractional part is
                // dropped, and a value outside int range is not kept as it was sent.
                lisNotasSelecionadas.add(BigDecimalUtil.valueOf(nuNota.intValue()));
            }
            ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe = null;
            int versaoNFe = ServicosNFeHelper2.resolveVersoesNFe(lisNotasSelecionadas);
            // Version 2 or higher of the notes goes through ServicosNFeHelper2; any lower value
            // uses the older helper. The report is taken from each helper so that montaResultado
            // receives the report of the path that ran.
            if (versaoNFe >= 2) {
                ServicosNFeHelper2 servicosNfeHelper2 = ServicosNFeHelper2.build();
                relatorioServicosNfe = servicosNfeHelper2.getRelatorioServicos();
                servicosNfeHelper2.enviarEmailXMLNota(lisNotasSelecionadas);
            } else {
                final ServicosNFeHelper servicosNfeHelper = new ServicosNFeHelper();
                servicosNfeHelper.getInformacoesLoteNfe().setLisNotasSelecionadas(lisNotasSelecionadas);
                servicosNfeHelper.enviarEmailXMLNota();
                relatorioServicosNfe = servicosNfeHelper.getRelatorioServicosNfe();
            }
            ComercialNFEUtils.montaResultado(ctx, relatorioServicosNfe);

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void enviarEmailXMLNotaCanceladas(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();
            JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());

            Collection<Element> notasElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas").getChildren("nota");

            ServicosNFeHelper2 servicosNfeHelper2 = ServicosNFeHelper2.build();
            StringBuffer errosBuff = new StringBuffer();

            for (Element notaElem : notasElem) {
                BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "nuNota");
                // The report is fetched from the shared helper on every pass. Warnings are looked
                // up by this note number, so each note contributes at most one line to the error
                // text.
                ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe = servicosNfeHelper2.getRelatorioServicos();
                servicosNfeHelper2.enviarXmlCancelamentoPorEmail(hnd, nuNota, relatorioServicosNfe, true);

                if (relatorioServicosNfe.getAvisos().containsKey(nuNota)) {
                    // Each warning becomes "Nota: <number> - <message>" ended by a carriage
                    // return. The erros element is only added when at least one note produced a
                    // warning.
                    errosBuff.append("Nota: ").append(nuNota).append(" - ").append(relatorioServicosNfe.getAvisos().get(nuNota)).append("\r");
                }
            }

            if (errosBuff.length() > 0) {
                XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "erros", errosBuff.toString());
            }

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void enviarEmailXMLNotaNFSE(final ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            SPBeanUtils.setupContext(ctx);

            final Element notasElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");
            final String tipo = XMLUtils.getAttributeAsString(notasElem, "tipo");
            final Collection<Element> notaCollectionElem = notasElem.getChildren("nota");
            final NFSeHelpper nfSeHelpper = new NFSeHelpper();

            for (final Element notaElem : notaCollectionElem) {
                final BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "nuNota");
                // The type attribute chooses the mail: "N" sends the note and "C" sends its
                // cancellation. Any other value, or a missing one, sends nothing and raises no
                // error.
                if ("N".equals(tipo)) {
                    nfSeHelpper.enviarEmailNota(nuNota);
                }
                if ("C".equals(tipo)) {
                    nfSeHelpper.enviarEmailNotaCancelada(nuNota);
                }

            }
        } catch (final Exception e) {
            // Unlike the other handlers, this one goes through SPBeanUtils with the session
            // context, so the failure is reported with a rollback.
            SPBeanUtils.throwExceptionRollingBack(e, sessionContext);
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void enviarEmailXMLCTeCancelados(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();
            JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());

            Collection<Element> notasElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas").getChildren("nota");

            ServicosCTeHelper servicosCTeHelper = new ServicosCTeHelper();
            StringBuffer errosBuff = new StringBuffer();

            for (Element notaElem : notasElem) {
                BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "nuNota");
                ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCte = servicosCTeHelper.getRelatorioServicos();
                servicosCTeHelper.enviarXmlCancelamentoPorEmail(hnd, nuNota, relatorioServicosCte, true);

                if (relatorioServicosCte.getAvisos().containsKey(nuNota)) {
                    errosBuff.append("Nota: ").append(nuNota).append(" - ").append(relatorioServicosCte.getAvisos().get(nuNota)).append("\r");
                }
            }

            if (errosBuff.length() > 0) {
                XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "erros", errosBuff.toString());
            }

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void enviarEmailXMLCTE(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();
            JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());

            Collection<BigDecimal> lisNotasSelecionadas = new ArrayList<BigDecimal>();
            Collection<Element> notasElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas").getChildren("nota");

            for (Element notaElem : notasElem) {
                BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "nuNota");
                // As with the NF-e mail, the note number is narrowed to int before it is stored.
                lisNotasSelecionadas.add(BigDecimalUtil.valueOf(nuNota.intValue()));
            }
            ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe = null;
            ServicosCTeHelper servicosCteHelper = new ServicosCTeHelper();
            servicosCteHelper.enviarEmailXMLNota(lisNotasSelecionadas);
            relatorioServicosNfe = servicosCteHelper.getRelatorioServicos();

            ComercialNFEUtils.montaResultado(ctx, relatorioServicosNfe);

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

}
