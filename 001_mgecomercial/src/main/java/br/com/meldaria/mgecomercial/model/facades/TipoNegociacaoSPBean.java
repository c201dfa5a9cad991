/*
 * Serves negotiation-type requests: each public service reads a "params" element from the request
 * XML, works through the DWF entity facade or native SQL, and writes results into the response
 * body. Every service opens a JapeSession and closes it in finally; the services that write data
 * send failures through throwExceptionRollingBack, which marks the container transaction for
 * rollback using the context kept by setSessionContext. salvaParcelas upserts installment rows and
 * then checks their percentage sums, carregaDadosNegociacao combines partner arrears, credit
 * limits and note data, and both import services share salvaCopiaDeTaxasOuTabelas to copy rows
 * from one negotiation type to another.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.AtrasoHelpper;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.LimiteCreditoHelpper;
import br.com.meldaria.modelcore.comercial.TipoNegociacaoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class TipoNegociacaoSPBean implements SessionBean {

    /**
     * Set by setSessionContext and read only by throwExceptionRollingBack, so it must be set
     * before any failing service call reaches that method.
     */
    private SessionContext context;

    /**
     * Hands the type code, entry term, installment term, installment count and digVenda straight
     * to TipoNegociacaoHelper.calcularParcelas; nothing is added to the response.
     */
    public void calculaEsalvaParcelas( ServiceContext ctx ) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            Element element = (Element) XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codTipVenda = XMLUtils.getAttributeAsBigDecimal(element, "codTipVenda");
            int prazoEntrada = XMLUtils.getAttributeAsBigDecimal(element, "prazoEntrada").intValue();
            int prazoParcelas = XMLUtils.getAttributeAsBigDecimal(element, "prazoParcelas").intValue();
            int qtdParcelas = XMLUtils.getAttributeAsBigDecimal(element, "qtdParcelas").intValue();
            String digVenda = XMLUtils.getAttributeAsString(element, "digVenda");

            TipoNegociacaoHelper.calcularParcelas(codTipVenda, prazoEntrada, prazoParcelas, qtdParcelas, digVenda);
        } catch ( Exception e ) {
            throwExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Works in three stages: it deletes the listed installments, then upserts each "param"
     * element, then checks the percentage sums. Because deletions run first, a key that is both
     * removed and sent as a param in one request ends up recreated.
     */
    public void salvaParcelas( ServiceContext ctx ) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

        try {
            hnd = JapeSession.open();
            Element elem = (Element) XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            // The request must carry a toRemove element, even an empty one, because its children
            // are read without a null check.
            Element toRemove = elem.getChild("toRemove");
            Collection<Element> recordsToRemove = toRemove.getChildren("remove");
            for (Element recordToRemove: recordsToRemove) {
                BigDecimal codtipvendaToRemove = XMLUtils.getRequiredAttributeAsBigDecimal(recordToRemove, "codtipvendaToRemove");
                BigDecimal sequenciaToRemove = XMLUtils.getRequiredAttributeAsBigDecimal(recordToRemove, "sequenciaToRemove");                
                entityFacade.removeEntity("ParcelaPagamento", new Object[] { codtipvendaToRemove, sequenciaToRemove });
            }    

            Collection<Element> par = elem.getChildren("param");
            // Holds the code of the last param processed, so the sum check covers only that type,
            // and it is skipped entirely when no param elements are sent.
            BigDecimal codTipVenda = null;

            for (Element parcela: par) {
                codTipVenda = XMLUtils.getRequiredAttributeAsBigDecimal(parcela, "codtipvenda");

                BigDecimal sequencia = XMLUtils.getRequiredAttributeAsBigDecimal(parcela, "sequencia");
                boolean isInsertion = true;
                DynamicVO parcelaVO = null;
                PersistentLocalEntity persistentParcela = null;

                // Any exception from the lookup, not only a missing row, sends the record down the
                // insert path with its key set.
                try {
                    persistentParcela = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("ParcelaPagamento", new Object[] { codTipVenda, sequencia });
                    isInsertion = false;
                    parcelaVO = (DynamicVO) persistentParcela.getValueObject();
                } catch ( Exception ignored ) {
                    // Parcela not found: start a new one with its key set
                    parcelaVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("ParcelaPagamento");
                    parcelaVO.setProperty("CODTIPVENDA", codTipVenda);
                    parcelaVO.setProperty("SEQUENCIA", sequencia);
                }

                // Every child element of the param becomes a property named by its tag, with the
                // text converted to the field's type by the DAO and empty text turned into null;
                // for example <PERCENTUAL>50</PERCENTUAL> sets PERCENTUAL to the typed value of
                // "50".
                for (Element field: (Collection<Element>) parcela.getChildren()) {
                    EntityDAO dao = entityFacade.getDAOInstance("ParcelaPagamento");
                    parcelaVO.setProperty(field.getName(), dao.getFieldTypedValue(StringUtils.getEmptyAsNull(field.getText()), field.getName()));
                }

                if ( isInsertion ) {
                    entityFacade.createEntity("ParcelaPagamento", (EntityVO) parcelaVO);
                } else {
                    if ( persistentParcela != null ) {
                        persistentParcela.setValueObject((EntityVO) parcelaVO);
                    }
                }
            }

            // A bad sum does not roll anything back: the saved rows stay, and the caller only gets
            // a somaPercentualParcelasInvalido flag in the response.
            if ( (codTipVenda != null) && !verificarSomaPercentualParcelas(entityFacade.getJdbcWrapper(), codTipVenda) ) {
                XMLUtils.addContentElement(ctx.getBodyElement(), "somaPercentualParcelasInvalido", "true");
            }
        } catch ( Exception e ) {
            throwExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Sums PERCENTUAL per group of company type, company, partner type, partner and formula, and
     * returns false as soon as one group does not round to exactly 100. With no rows it returns
     * true. Example: 33.3333333 + 33.3333333 + 33.3333334 passes, while 50 + 40 = 90 fails.
     */
    private boolean verificarSomaPercentualParcelas( JdbcWrapper jdbcWrapper, BigDecimal codTipVenda ) throws Exception {
        NativeSql queChecPar = new NativeSql(jdbcWrapper);
        queChecPar.appendSql(" SELECT TIPOEMP, "); 
        queChecPar.appendSql("   CODEMP,"); 
        queChecPar.appendSql("   TIPOPAR, "); 
        queChecPar.appendSql("   CODPARC, "); 
        queChecPar.appendSql("   SUM(PERCENTUAL) AS SOMA "); 
        queChecPar.appendSql(" FROM TGFPPG ");
        queChecPar.appendSql(" WHERE CODTIPVENDA = :CODTIPVENDA ");
        // Rows that differ in FORMULA, compared as VARCHAR(40), fall into separate groups, and
        // each of those groups must reach 100 on its own.
        queChecPar.appendSql(" GROUP BY TIPOEMP, CODEMP, TIPOPAR, CODPARC, CAST(FORMULA AS VARCHAR(40)) ");
        queChecPar.setNamedParameter("CODTIPVENDA", codTipVenda);
        
        
        ResultSet rs = queChecPar.executeQuery();
        
        while (rs.next()) {
            // Rounding to 7 places absorbs floating-point noise from the double sum before the
            // exact comparison with 100.0.
            if (BigDecimalUtil.getRoundedDouble(rs.getDouble("SOMA"), 7) != 100.0) {
                return false;
            }
        }
        
        return true;
    }

    /**
     * Returns the os.tipo.tabela.preco parameter as tipTabPrecos. Unlike the services that write
     * data, a failure here is rethrown without marking the transaction for rollback.
     */
    public void carregaParametros( ServiceContext ctx ) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            XMLUtils.addContentElement((Element) ctx.getBodyElement(), "tipTabPrecos", MGECoreParameter.getParameter("os.tipo.tabela.preco"));
        } catch ( Exception e ) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * The lifecycle callbacks are empty because the bean holds no state beyond the session
     * context.
     */
    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

    /**
     * Runs queNegociacoes.sql, loaded as a resource beside this class, with the note value bound,
     * and turns each row into a tipoNegociacao element that keeps every column unchanged and adds
     * VLRPARCELAS. vlrEntrada is optional and defaults to zero.
     */
    public void apresentaNegociacoes( ServiceContext ctx ) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        try {

            hnd = JapeSession.open();

            Element element = (Element) XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            // The JDBC session stays open until finally, after the ResultSet has been turned into
            // XML, and is closed before the JapeSession.
            jdbcWrapper.openSession();
            final BigDecimal vlrNota = XMLUtils.getRequiredAttributeAsBigDecimal(element, "vlrNota");
            final BigDecimal vlrEntrada = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(element, "vlrEntrada"));

            NativeSql totalQtdNegociada = new NativeSql(jdbcWrapper);
            totalQtdNegociada.loadSql(getClass(), "queNegociacoes.sql");
            totalQtdNegociada.setReuseStatements(true);
            totalQtdNegociada.setNamedParameter("VALORNOTA", vlrNota);
            ResultSet rs = totalQtdNegociada.executeQuery();

            Element tiposNegociacaoElem = XMLUtils.buildXMLFromResultSet("tiposNegociacao", "tipoNegociacao", rs, new XMLUtils.RowBuilder() {
                public boolean acceptColumn( String columnName ) {
                    return true;
                }

                public void addCalculatedColumns( Element parent, ResultSet rs ) throws Exception {
                    // Applies simple interest once to the financed amount and splits it evenly.
                    // Example: TAXAJURO 2, vlrNota 1000, vlrEntrada 100 and NROPARCELAS 3 give
                    // 1.02 × 900 / 3 = 306.00. A row with NROPARCELAS 0 yields an infinite double,
                    // which BigDecimal.valueOf rejects with NumberFormatException.
                    double dblVlrParcelas = (1 + (rs.getDouble("TAXAJURO") / 100)) * (vlrNota.doubleValue() - vlrEntrada.doubleValue()) / rs.getInt("NROPARCELAS");
                    BigDecimal vlrParcelas = BigDecimalUtil.getRounded(BigDecimal.valueOf(dblVlrParcelas), 2);
                    parent.addContent(new Element("VLRPARCELAS").addContent(vlrParcelas.toString()));
                }

                public Object formatColumn( Object value, String column ) {
                    return value;
                }

                public String[] getSumColumns() {
                    return null;
                }
            });
            ctx.getBodyElement().addContent(tiposNegociacaoElem);
        } catch ( Exception e ) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
            JapeSession.close(hnd);
        }
    }

    /**
     * Builds the note's entry value and, only when one exists, its first installment date as
     * dd/MM/yyyy; with no date, that attribute is omitted.
     */
    private Element getDadosNegociacao( BigDecimal nuNota ) throws Exception {
        Element dadosNegociacaoElem = new Element("dadosNegociacao");
        SimpleDateFormat dtf = new SimpleDateFormat("dd/MM/yyyy");
        XMLUtils.addAttributeElement(dadosNegociacaoElem, "vlrEntrada", CentralFinanceiro.getValorEntrada(nuNota));
        Timestamp dtPrimeiraParcela = CentralFinanceiro.getDtPrimeiraParcela(nuNota);
        if ( dtPrimeiraParcela != null ) {
            XMLUtils.addAttributeElement(dadosNegociacaoElem, "dtPrimeiraParcela", dtf.format(dtPrimeiraParcela));
        }
        return dadosNegociacaoElem;
    }

    /**
     * Reports partner arrears, total and monthly credit limits with their available amounts, and
     * the note's negotiation data.
     */
    public void carregaDadosNegociacao( ServiceContext ctx ) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        try {
            hnd = JapeSession.open();

            Element element = (Element) XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(element, "nuNota");
            BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal(element, "codParc");

            boolean lancaExcecaoLimiteCredito = ( "S".equalsIgnoreCase(XMLUtils.getRequiredAttributeAsString(element, "lancaExcecaoLimiteCredito")) );
            // The flag lives in JapeSessionContext so the helpers called below can read it, and it
            // is removed in finally so it does not outlive this call.
            JapeSessionContext.putProperty("lancaExcecaoLimiteCredito", lancaExcecaoLimiteCredito);

            Element dadosParceiroElem = new Element("dadosParceiro");
            DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParc);
            AtrasoHelpper.DadosAtraso atrasoParc = AtrasoHelpper.getAtrasoParceiro(parceiroVO, null);
            int diasAtraso = 0;
            // Days overdue stays 0 when the partner has no due date; otherwise it is measured from
            // today with the time of day cleared.
            if ( atrasoParc.getDtVenc() != null ) {
                diasAtraso = TimeUtils.getDifference(new Timestamp(TimeUtils.clearTime(System.currentTimeMillis())), atrasoParc.getDtVenc());
            }

            XMLUtils.addAttributeElement(dadosParceiroElem, "diasAtraso", diasAtraso);

            LimiteCreditoHelpper limiteCreditoHelpper = new LimiteCreditoHelpper();
            BigDecimal limiteCredito = limiteCreditoHelpper.getLimiteCredito(parceiroVO, 0);
            // The available amounts are reported as zero whenever the matching limit is null or
            // zero, since the blocks below that recompute them are skipped.
            BigDecimal limiteCreditoDisp = BigDecimal.ZERO;
            BigDecimal limiteCreditoMensal = limiteCreditoHelpper.getLimiteCredito(parceiroVO, 1);
            BigDecimal limiteCreditoMensalDisp = BigDecimal.ZERO;
            XMLUtils.addAttributeElement(dadosParceiroElem, "limiteTotal", limiteCredito);
            XMLUtils.addAttributeElement(dadosParceiroElem, "limiteMensal", limiteCreditoMensal);

            DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

            // The check uses intValue, so a limit below 1, such as 0.50, truncates to 0 and is
            // treated as having no limit.
            if ( limiteCredito != null && limiteCredito.intValue() != 0 ) {
                Timestamp dtNeg = new Timestamp(TimeUtils.getToday());
                // The base date is DTFATUR when the com.data.base.faturamento parameter is
                // non-zero and DTFATUR is set, otherwise DTNEG, otherwise today; the month that
                // contains it sets the window.
                int intDtCalcVenc = ((BigDecimal) MGECoreParameter.getParameter("com.data.base.faturamento")).intValue();
                if ( (intDtCalcVenc != 0) && (cabVO.asTimestamp("DTFATUR") != null) ) {
                    dtNeg = cabVO.asTimestamp("DTFATUR");
                } else if ( cabVO.asTimestamp("DTNEG") != null ) {
                    dtNeg = cabVO.asTimestamp("DTNEG");
                }

                Timestamp dtIni = new Timestamp(TimeUtils.getMonthStart(dtNeg.getTime()));
                Timestamp dtFin = new Timestamp(TimeUtils.getMonthEnd(dtNeg.getTime()));
                // Example: limit 10000, 3000 already negotiated in the month and VLRNOTA 1500 give
                // an available amount of 10000 − 4500 = 5500. The result can go negative.
                BigDecimal total = BigDecimal.valueOf(limiteCreditoHelpper.getLimiteNegociadoMensal(codParc, nuNota, dtIni, dtFin) + cabVO.asDouble("VLRNOTA"));
                limiteCreditoDisp = limiteCredito.subtract(total);
            }

            if ( limiteCreditoMensal != null && limiteCreditoMensal.intValue() != 0 ) {
                // The pt-BR formatter, with dot grouping and comma decimals, is used only as an
                // argument to the monthly validation helper.
                DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(new Locale("pt", "BR"));
                df.applyLocalizedPattern("###.##0,00");

                boolean limiteCredPorMatriz = ((Boolean) MGECoreParameter.getParameter("com.limite.credito.por.matriz")).booleanValue();
                boolean usaLiberacaoLimite = ((Boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite")).booleanValue();
                BigDecimal totalMensal = BigDecimal.valueOf(limiteCreditoHelpper.validarLimiteCreditoMensal(dwfEntityFacade, usaLiberacaoLimite, limiteCredPorMatriz, cabVO, parceiroVO, df));
                limiteCreditoMensalDisp = limiteCreditoMensal.subtract(totalMensal);
            }

            XMLUtils.addAttributeElement(dadosParceiroElem, "limiteTotalDisp", limiteCreditoDisp);
            XMLUtils.addAttributeElement(dadosParceiroElem, "limiteMensalDisp", limiteCreditoMensalDisp);

            ctx.getBodyElement().addContent(dadosParceiroElem);

            // dadosNegociacao is appended after dadosParceiro in the response body.
            ctx.getBodyElement().addContent(getDadosNegociacao(nuNota));
        } catch ( Exception e ) {
            throwExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
            JapeSessionContext.removeProperty("lancaExcecaoLimiteCredito");
        }
    }

    /**
     * Copies the seller price-table rows, keyed by CODVEND, from the source type to the
     * destination type, updating CODTAB where a row already exists, and returns the number of rows
     * handled.
     */
    public void importaTabelaVendedor( ServiceContext ctx ) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;

        try {
            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = entityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();

            Element element = (Element) XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codTipVendaOrigem = XMLUtils.getAttributeAsBigDecimal(element, "codTipVendaOrigem");
            BigDecimal codTipVendaDestino = XMLUtils.getAttributeAsBigDecimal(element, "codTipVendaDestino");

            int numCopias = 0;

            numCopias = salvaCopiaDeTaxasOuTabelas(codTipVendaOrigem, codTipVendaDestino, "VendedorVenda", "CODVEND", "CODTAB");

            XMLUtils.addContentElement(ctx.getBodyElement(), "numCopias", Integer.valueOf(numCopias));
        } catch ( Exception e ) {
            throwExceptionRollingBack(e);
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
            JapeSession.close(hnd);
        }
    }

    /**
     * Copies both the per-product special rates and the per-group interest/discount rates;
     * numCopias is the sum of the two passes. The JDBC session is opened before the JapeSession
     * here, but both are closed in the same order.
     */
    public void importaTaxasEspeciais( ServiceContext ctx ) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;

        try {
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = entityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();

            hnd = JapeSession.open();

            Element element = (Element) XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codTipVendaOrigem = XMLUtils.getAttributeAsBigDecimal(element, "codTipVendaOrigem");
            BigDecimal codTipVendaDestino = XMLUtils.getAttributeAsBigDecimal(element, "codTipVendaDestino");

            int numCopias = 0;

            numCopias = salvaCopiaDeTaxasOuTabelas(codTipVendaOrigem, codTipVendaDestino, "TaxasEspeciais", "CODPROD", "TAXAJURO");
            numCopias += salvaCopiaDeTaxasOuTabelas(codTipVendaOrigem, codTipVendaDestino, "TaxasJurosDescontos", "CODGRUPOPROD", "TAXA");

            XMLUtils.addContentElement(ctx.getBodyElement(), "numCopias", Integer.valueOf(numCopias));
        } catch ( Exception e ) {
            throwExceptionRollingBack(e);
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
            JapeSession.close(hnd);
        }
    }

    public void setSessionContext( SessionContext ctx ) throws EJBException, RemoteException {
        context = ctx;
    }

    /**
     * Reads every row of the entity whose CODTIPVENDA is the source code and looks each one up
     * under the key (destination code, campoChave). An existing row gets only campoDeAtualizacao
     * overwritten; a missing one is cloned in full with CODTIPVENDA replaced. Each source row
     * counts once. Example: the source has products 10 and 20 and the destination has 10, so 10's
     * rate is updated, 20 is cloned, and the method returns 2. Rows that exist only in the
     * destination are left untouched.
     */
    private int salvaCopiaDeTaxasOuTabelas( BigDecimal codTipVendaOrigem, BigDecimal codTipVendaDestino, String entity, String campoChave, String campoDeAtualizacao )
        throws Exception {
        int numCopias = 0;
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        Collection taxasOuTabelasVO = entityFacade.findByDynamicFinderAsVO(new FinderWrapper(entity, "this.CODTIPVENDA = ?", new Object[] { codTipVendaOrigem }));
        Iterator ite = taxasOuTabelasVO.iterator();
        while ( ite.hasNext() ) {
            DynamicVO itemVO = (DynamicVO) ite.next();
            try {
                PersistentLocalEntity percistentLocal = entityFacade.findEntityByPrimaryKey(entity, new Object[] { codTipVendaDestino, itemVO.getProperty(campoChave) });
                DynamicVO vo = (DynamicVO) percistentLocal.getValueObject();
                vo.setProperty(campoDeAtualizacao, itemVO.getProperty(campoDeAtualizacao));
                percistentLocal.setValueObject((EntityVO) vo);
                numCopias++;
            } catch ( FinderException e ) {
                // Not present in the destination yet: copy the whole record
                DynamicVO cloneVO = itemVO.buildClone();
                cloneVO.setProperty("CODTIPVENDA", codTipVendaDestino);
                entityFacade.createEntity(entity, (EntityVO) cloneVO);
                numCopias++;
            }
        }
        return numCopias;
    }

    /**
     * Marks the transaction for rollback first, then rethrows wrapped by
     * MGEModelException.throwMe.
     */
    private void throwExceptionRollingBack( Throwable e ) throws MGEModelException {
        context.setRollbackOnly();
        MGEModelException.throwMe(e);
    }
}
