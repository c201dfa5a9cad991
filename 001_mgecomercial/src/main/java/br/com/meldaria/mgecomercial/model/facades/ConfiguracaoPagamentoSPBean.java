/*
 * Backs a payment-form simulation screen for a sales note (CabecalhoNota). Each public method
 * reads an XML request from the ServiceContext and writes its answer into the response body. Saved
 * installment plans live in SimulacaoFormaPagamento, keyed by NUNOTA and CODTIPVENDA:
 * salvaSimulacao and removeSimulacao write them, buscaSimulacoesFormaPagamento and
 * geraSimulacaoFormaPagamento read them, and selecionaFormaPagamento applies one to the note and
 * then has verificaArredondamento adjust its net values. Every public method opens a JapeSession
 * and closes it in finally. The read-only methods rethrow through MGEModelException, while the
 * writing ones pass failures to SPBeanUtils.throwExceptionRollingBack together with the
 * container's session context.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.financeiro.util.CalculoJuros;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class ConfiguracaoPagamentoSPBean
  implements SessionBean
{
  /**
   * Session context handed in by the container through setSessionContext; only removeSimulacao,
   * salvaSimulacao and selecionaFormaPagamento use it, passing it along with the failure so the
   * work can be rolled back.
   */
  private SessionContext context;

  /**
   * Answers whether an operation type updates the financial side: "N" when ATUALFIN is 0 and "S"
   * for any other value, written as element atualizaFinaceiro under the response body.
   */
  public void verificaTopAtualizaFinanceiro(ServiceContext ctx)
    throws MGEModelException
  {
    JapeSession.SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();

      Element topElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "top");

      BigDecimal codTipOper = XMLUtils.getRequiredAttributeAsBigDecimal(topElem, "codTipOper");
      Timestamp dhTipOper = XMLUtils.getRequiredAttributeAsTimestamp(topElem, "dhTipOper");

      // TipoOperacao has a two-part key, so the code and the timestamp must be passed in this
      // order.
      DynamicVO topVo = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("TipoOperacao", new Object[] { codTipOper, dhTipOper });

      XMLUtils.addContentElement(ctx.getBodyElement(), "atualizaFinaceiro", topVo.asBigDecimal("ATUALFIN").intValue() == 0 ? "N" : "S");
    } catch (Exception e) {
      MGEModelException.throwMe(e);
    } finally {
      JapeSession.close(hnd);
    }
  }

  /**
   * Lists the stored payment-form alternatives for a note, leaving out the note's current form but
   * reporting that form's description as "selecionada".
   */
  public void buscaSimulacoesFormaPagamento(ServiceContext ctx) throws MGEModelException
  {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    try {
      hnd = JapeSession.open();

      Element simulacao = XMLUtils.getRequiredChild(ctx.getRequestBody(), "nota");
      BigDecimal nuNota = XMLUtils.getRequiredContentChildAsBigDecimal(simulacao, "NUNOTA");

      // The formasPagamento element is added before this check, so with the parameter off the
      // response still holds an empty formasPagamento without the usaSimulacaoFormasPagamento
      // attribute.
      boolean usaSimulacaoFormasPagamento = ((Boolean)MGECoreParameter.getParameter("com.usa.simulacao.formas.pagamento")).booleanValue();

      Element formasPagamento = new Element("formasPagamento");
      ctx.getBodyElement().addContent(formasPagamento);

      if (!usaSimulacaoFormasPagamento) {
        return;
      }

      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");

      jdbc = dwfEntityFacade.getJdbcWrapper();

      NativeSql queFormasPagamento = new NativeSql(jdbc);
      // The SQL is loaded from a resource next to this class; each row carries both the note's own
      // form (CODTIPVENDANOTA) and a candidate form (CODTIPVENDA).
      queFormasPagamento.loadSql(getClass(), "queFormasPagamento.sql");
      queFormasPagamento.setNamedParameter("NUNOTA", nuNota);
      ResultSet rset = queFormasPagamento.executeQuery();

      boolean temSimulacoes = false;
      String descricaoSelecionada = null;
      while (rset.next())
      {
        // Rows whose candidate equals the note's current form are not listed; if several such rows
        // come back, the last description read wins.
        if (rset.getBigDecimal("CODTIPVENDANOTA").intValue() == rset.getBigDecimal("CODTIPVENDA").intValue()) {
          descricaoSelecionada = rset.getString("DESCRTIPVENDA");
          continue;
        }

        // The attribute written below reflects whether any alternative row was found, not the
        // parameter value; a note whose only row is its own form answers false.
        temSimulacoes = true;

        Element formaPagamento = new Element("formaPagamento");

        XMLUtils.addContentElement(formaPagamento, "CODTIPVENDA", rset.getObject("CODTIPVENDA"));
        XMLUtils.addContentElement(formaPagamento, "VALOR_TOTAL", rset.getObject("VALOR_TOTAL"));

        // Dates go out as dd/MM/yyyy text, the same format the other responses in this class use.
        XMLUtils.addContentElement(formaPagamento, "DTVENC_PRIMEIRA_PARCELA", df.format(rset.getTimestamp("DTVENC_PRIMEIRA_PARCELA")));
        XMLUtils.addCDATAContentElement(formaPagamento, "DESCRTIPVENDA", rset.getString("DESCRTIPVENDA"));

        formasPagamento.addContent(formaPagamento);
      }

      if (descricaoSelecionada != null) {
        XMLUtils.addCDATAContentElement(formasPagamento, "selecionada", descricaoSelecionada);
      }
      XMLUtils.setAttibuteValue(formasPagamento, "usaSimulacaoFormasPagamento", Boolean.valueOf(temSimulacoes));
    } catch (Exception e) {
      MGEModelException.throwMe(e);
    } finally {
      JdbcWrapper.closeSession(jdbc);
      JapeSession.close(hnd);
    }
  }

  /**
   * Works out the rate implied by two totals. Monthly compound: (com/sem)^(1/prazo) - 1; monthly
   * simple: (com - sem)/(sem * prazo); either result is then multiplied by 3000. Otherwise it is
   * the plain percentage increase. Example with com 110, sem 100, prazo 30: simple gives 10/3000 *
   * 3000 = 10, compound gives about 0.003182 * 3000 ≈ 9.55, and non-monthly gives 10. The
   * arithmetic is double and unguarded, so a zero sem total or a zero prazo gives Infinity or NaN
   * instead of an exception.
   */
  private double calculaTaxaJuros(double totalComJuros, double totalSemJuros, int prazoMedio, boolean mensal, boolean juroComposto)
    throws Exception
  {
    double taxa = 0.0D;
    if (mensal) {
      if (juroComposto) {
        taxa = Math.pow(totalComJuros / totalSemJuros, 1.0D / prazoMedio) - 1.0D;
      } else {
        taxa = (totalComJuros - totalSemJuros) / (totalSemJuros * prazoMedio);
      }
      taxa *= 3000.0D;
    } else {
      taxa = 100.0D * (totalComJuros - totalSemJuros) / totalSemJuros;
    }
    return taxa;
  }

  /**
   * Recomputes the average term for installments edited on screen and, on request, the implied
   * interest rate, returning both as attributes of a "base" element.
   */
  public void recalculaBase(ServiceContext ctx) throws MGEModelException
  {
    JapeSession.SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();

      Element simulacao = XMLUtils.getRequiredChild(ctx.getRequestBody(), "simulacao");

      BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(simulacao, "NUNOTA");

      List listaParcelas = simulacao.getChildren("parcela");

      Collection dadosParcelas = new ArrayList();
      Iterator ite = listaParcelas.iterator();
      while (ite.hasNext()) {
        Element parcela = (Element)ite.next();
        ComercialUtils.DadosParcela dados = new ComercialUtils.DadosParcela();
        dados.valor = XMLUtils.getContentChildAsBigDecimal(parcela, "VALOR");
        dados.dtVenc = XMLUtils.getContentChildAsTimeStamp(parcela, "DTVENC");
        // The date is checked before the value, so an installment missing both reports the
        // due-date error.
        if (dados.dtVenc == null) {
          throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00637", new Exception("A data de vencimento deve ser informada para todas as parcelas."));
        }
        if (dados.valor == null) {
          throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00638", new Exception("O campo \"Valor\" deve ser informado para todas as parcelas."));
        }
        dadosParcelas.add(dados);
      }

      DynamicVO cabVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });

      // The average term depends on the note header as well as on the installments, so the header
      // is loaded even when no rate is requested.
      int prazoMedio = ComercialUtils.prazoMedio(cabVO, dadosParcelas);

      Element baseElem = new Element("base");
      XMLUtils.setAttibuteValue(baseElem, "prazoMedio", prazoMedio);

      // An absent or false calcularTaxaJuros skips the rate, and in that case vlrSemJuros and
      // vlrComJuros are not required.
      if (XMLUtils.getAttributeAsBoolean(simulacao, "calcularTaxaJuros")) {
        BigDecimal vlrSemJuros = XMLUtils.getRequiredAttributeAsBigDecimal(simulacao, "vlrSemJuros");
        BigDecimal vlrComJuros = XMLUtils.getRequiredAttributeAsBigDecimal(simulacao, "vlrComJuros");
        boolean mensal = XMLUtils.getAttributeAsBoolean(simulacao, "juroMensal");
        boolean juroComposto = XMLUtils.getAttributeAsBoolean(simulacao, "juroComposto");

        // Arguments go with-interest total first, matching calculaTaxaJuros's parameter order.
        double taxa = calculaTaxaJuros(vlrComJuros.doubleValue(), vlrSemJuros.doubleValue(), prazoMedio, mensal, juroComposto);

        XMLUtils.setAttibuteValue(baseElem, "taxaJuros", taxa);
      }
      ctx.getBodyElement().addContent(baseElem);
    } catch (Exception e) {
      MGEModelException.throwMe(e);
    } finally {
      JapeSession.close(hnd);
    }
  }

  /**
   * Only the session context is held, so the container lifecycle callbacks below have nothing to
   * do.
   */
  public void ejbActivate()
    throws EJBException, RemoteException
  {
  }

  public void ejbPassivate()
    throws EJBException, RemoteException
  {
  }

  public void ejbRemove()
    throws EJBException, RemoteException
  {
  }

  /**
   * Builds the installment list for one payment form on a note. If rows were saved for that note
   * and form they are returned as they are, with semAlteracoes="true". Otherwise the note's
   * financial calculation runs under the new form inside a transaction that is then canceled, and
   * its installments are returned with net values that include interest.
   */
  public void geraSimulacaoFormaPagamento(ServiceContext ctx) throws MGEModelException
  {
    JapeSession.SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();
      // Context flag set for the whole request and removed in finally, so the header and financial
      // routines run while it is present.
      JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);

      Element notaElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "NOTA");

      BigDecimal nuNota = XMLUtils.getRequiredContentChildAsBigDecimal(notaElement, "NUNOTA");
      BigDecimal codTipVenda = XMLUtils.getRequiredContentChildAsBigDecimal(notaElement, "CODTIPVENDA");

      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");

      Element parcelas = new Element("parcelas");

      DynamicVO tpvVO = ComercialUtils.getTipoNegociacao(codTipVenda);
      XMLUtils.setAttibuteValue(parcelas, "formaPagamento", tpvVO.getProperty("CODTIPVENDA") + " - " + tpvVO.asString("DESCRTIPVENDA"));
      // utilizaTxJurosMensal is true for any non-null TIPOJURSIM; utilizaTxJurosComposto only when
      // it is "C".
      XMLUtils.setAttibuteValue(parcelas, "utilizaTxJurosMensal", Boolean.valueOf(tpvVO.getProperty("TIPOJURSIM") != null));
      XMLUtils.setAttibuteValue(parcelas, "utilizaTxJurosComposto", Boolean.valueOf("C".equals(tpvVO.asString("TIPOJURSIM"))));

      FinderWrapper ppgsFinder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[] { codTipVenda });
      // Ordered by PRAZO so the first plan row has the shortest term; a term of 0 there means the
      // first installment is a down payment.
      ppgsFinder.setOrderBy("this.PRAZO");
      Collection ppgs = dwfEntityFacade.findByDynamicFinder(ppgsFinder);

      boolean digitaData = false;
      boolean digitaValor = false;
      boolean temEntrada = false;
      if (!ppgs.isEmpty()) {
        DynamicVO ppgVO = (DynamicVO)((PersistentLocalEntity)ppgs.iterator().next()).getValueObject();
        if ((ppgVO.getProperty("PRAZO") != null) && (ppgVO.asInt("PRAZO") == 0)) {
          temEntrada = true;
        }

        // DIGVENDA is matched as a substring of these strings: "1" enables both date and value
        // entry, "2" only the date, and "3" or "5" only the value.
        digitaData = "1-2".indexOf(ppgVO.asString("DIGVENDA")) > -1;
        digitaValor = "1-3-5".indexOf(ppgVO.asString("DIGVENDA")) > -1;
      }
      XMLUtils.setAttibuteValue(parcelas, "digitaData", Boolean.valueOf(digitaData));
      XMLUtils.setAttibuteValue(parcelas, "digitaValor", Boolean.valueOf(digitaValor));

      // A match on note plus form means a simulation was saved earlier; that path returns the
      // stored rows unchanged.
      Collection simulacoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("SimulacaoFormaPagamento", "this.NUNOTA = ? AND this.CODTIPVENDA = ?", new Object[] { nuNota, codTipVenda }));

      BigDecimal txJuro = null;

      DynamicVO cabVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });

      Collection dadosParcelas = new ArrayList();
      if (!simulacoes.isEmpty()) {
        Iterator ite = simulacoes.iterator();
        while (ite.hasNext()) {
          DynamicVO simVO = (DynamicVO)ite.next();

          ComercialUtils.DadosParcela dados = new ComercialUtils.DadosParcela();
          dados.valor = simVO.asBigDecimal("VALOR");
          dados.dtVenc = simVO.asTimestamp("DTVENC");
          dadosParcelas.add(dados);

          Element parcela = new Element("parcela");

          BigDecimal numParcela = simVO.asBigDecimal("PARCELA");

          // Only installment number 1 is marked as the down payment, and only when the plan's
          // shortest term is 0.
          XMLUtils.addContentElement(parcela, "ENTRADA", ((temEntrada) && (numParcela.intValue() == 1)) ? "S" : "N");
          XMLUtils.addContentElement(parcela, "NUNOTA", simVO.getProperty("NUNOTA"));
          XMLUtils.addContentElement(parcela, "CODTIPVENDA", simVO.getProperty("CODTIPVENDA"));
          XMLUtils.addContentElement(parcela, "PARCELA", numParcela);
          XMLUtils.addContentElement(parcela, "DTVENC", df.format(simVO.asTimestamp("DTVENC")));
          XMLUtils.addContentElement(parcela, "VALOR", simVO.getProperty("VALOR"));
          XMLUtils.addContentElement(parcela, "VALORLIQUIDO", simVO.getProperty("VALORLIQUIDO"));

          // The rate comes from the first saved row. salvaSimulacao writes the same TAXAJURO on
          // every row, and asBigDecimalOrZero keeps later rows from replacing it.
          if (txJuro == null) {
            txJuro = simVO.asBigDecimalOrZero("TAXAJURO");
          }
          parcelas.addContent(parcela);
        }

        XMLUtils.setAttibuteValue(parcelas, "prazoMedio", ComercialUtils.prazoMedio(cabVO, dadosParcelas));
        XMLUtils.setAttibuteValue(parcelas, "txJuro", BigDecimalUtil.getValueOrZero(txJuro));
        XMLUtils.setAttibuteValue(parcelas, "semAlteracoes", "true");
        ctx.getBodyElement().addContent(parcelas);
        return;
      }

      // No saved simulation: installments are derived from the note's own financial calculation
      // under the requested form.
      PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
      final DynamicVO oldCabVO = (DynamicVO)cabEntity.getValueObject();

      // The starting rate is the form's TAXAJURSIM, zero when absent, and is reported as is.
      txJuro = tpvVO.asBigDecimalOrZero("TAXAJURSIM");
      XMLUtils.setAttibuteValue(parcelas, "txJuro", txJuro);

      final Collection<DynamicVO> financeiros = new ArrayList<DynamicVO>();
      // The header is switched to the new form and the financial side recomputed only to collect
      // the resulting installments. The list is declared outside the block so its contents remain
      // usable after the transaction ends.
      hnd.execWithTX(new JapeSession.TXBlock()
      {
        public void doWithTx() throws Exception {
          DynamicVO newCabVO = (DynamicVO)oldCabVO.buildClone();
          newCabVO.setProperty("TipoNegociacao", tpvVO);
          newCabVO.setProperty("CODTIPVENDA", tpvVO.asBigDecimal("CODTIPVENDA"));
          newCabVO.setProperty("DHTIPVENDA", tpvVO.asTimestamp("DHALTER"));

          cabEntity.setValueObject(newCabVO);

          // Re-read after setValueObject so the central routines work on the entity's state rather
          // than on the clone built above.
          newCabVO = (DynamicVO)cabEntity.getValueObject();

          CentralCabecalhoNota centralCabecalhoNota = new CentralCabecalhoNota();
          centralCabecalhoNota.inicializaNota(newCabVO);
          // The old header is passed alongside the new one so the routine can compare the previous
          // and new negotiation types.
          centralCabecalhoNota.alteraTipoNegociacao(newCabVO, oldCabVO, false, true);
          CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
          centralFinanceiro.inicializaNota(newCabVO, oldCabVO);

          financeiros.addAll(centralFinanceiro.checarFinanceiro(true));

          // Only the simulated installments are needed; cancel so nothing is persisted
          throw ((JapeSession.CanceledTransactionException)SKError.registry(TSLevel.ERROR, "COM_E00639", new JapeSession.CanceledTransactionException()));
        }
      });

      BigDecimal vlrJuros = BigDecimal.ZERO;
      BigDecimal vlrTotal = BigDecimal.ZERO;

      // Interest is summed only for installments due after the negotiation date; all installments
      // count toward the total.
      for (DynamicVO finVO : financeiros)
      {
        if (finVO.asTimestamp("DTVENC").getTime() > oldCabVO.asTimestamp("DTNEG").getTime()) {
          vlrJuros = vlrJuros.add(calculaValorJuros(finVO.asBigDecimal("VLRDESDOB"), txJuro, finVO.asTimestamp("DTVENC"), oldCabVO.asTimestamp("DTNEG"), tpvVO));
        }
        vlrTotal = vlrTotal.add(finVO.asBigDecimalOrZero("VLRDESDOB"));
      }

      // Interest as a fraction of the total, zero when the total is zero so nothing is divided by
      // zero. Example: interest 30 over total 1000 gives 0.03, so an installment of 250 gets a net
      // value of 250 + 7.50 = 257.50.
      BigDecimal txSobreTotal = vlrTotal.doubleValue() == 0.0D ? BigDecimal.ZERO : BigDecimal.valueOf(vlrJuros.doubleValue() / vlrTotal.doubleValue());

      // Numbers are given 1..n in the order checarFinanceiro returned the installments, not read
      // from the financial records.
      int parcela = 1;
      for (DynamicVO finVO : financeiros)
      {
        ComercialUtils.DadosParcela dados = new ComercialUtils.DadosParcela();
        dados.valor = finVO.asBigDecimal("VLRDESDOB");
        dados.dtVenc = finVO.asTimestamp("DTVENC");
        dadosParcelas.add(dados);

        Element parcelaElement = new Element("parcela");
        XMLUtils.addContentElement(parcelaElement, "ENTRADA", ((temEntrada) && (parcela == 1)) ? "S" : "N");
        XMLUtils.addContentElement(parcelaElement, "NUNOTA", finVO.getProperty("NUNOTA"));
        XMLUtils.addContentElement(parcelaElement, "CODTIPVENDA", codTipVenda);
        XMLUtils.addContentElement(parcelaElement, "PARCELA", Integer.valueOf(parcela));
        XMLUtils.addContentElement(parcelaElement, "DTVENC", df.format(finVO.asTimestamp("DTVENC")));
        XMLUtils.addContentElement(parcelaElement, "VALOR", finVO.getProperty("VLRDESDOB"));
        // Each net value is rounded to 2 places on its own, so the sum of net values can differ
        // from the total by cents; verificaArredondamento handles that difference only when a
        // simulation is applied.
        XMLUtils.addContentElement(parcelaElement, "VALORLIQUIDO", BigDecimalUtil.getRounded(finVO.asBigDecimalOrZero("VLRDESDOB").add(finVO.asBigDecimalOrZero("VLRDESDOB").multiply(txSobreTotal)), 2));

        parcelas.addContent(parcelaElement);

        parcela++;
      }
      XMLUtils.setAttibuteValue(parcelas, "prazoMedio", ComercialUtils.prazoMedio(cabVO, dadosParcelas));

      ctx.getBodyElement().addContent(parcelas);
    } catch (Exception e) {
      MGEModelException.throwMe(e);
    } finally {
      JapeSessionContext.removeProperty("br.com.meldaria.com.CentralCompraVenda");
      JapeSession.close(hnd);
    }
  }

  /**
   * Deletes every saved installment of one payment form for one note; a note or form with no rows
   * simply deletes nothing.
   */
  public void removeSimulacao(ServiceContext ctx) throws MGEModelException
  {
    JapeSession.SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();

      Element simulacaoElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "simulacao");
      BigDecimal nuNota = XMLUtils.getRequiredContentChildAsBigDecimal(simulacaoElement, "NUNOTA");
      BigDecimal codTipVenda = XMLUtils.getRequiredContentChildAsBigDecimal(simulacaoElement, "CODTIPVENDA");

      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      dwfEntityFacade.removeByCriteria(new FinderWrapper("SimulacaoFormaPagamento", "this.NUNOTA = ? AND this.CODTIPVENDA = ?", new Object[] { nuNota, codTipVenda }));
    } catch (Exception e) {
      SPBeanUtils.throwExceptionRollingBack(e, this.context);
    } finally {
      JapeSession.close(hnd);
    }
  }

  /**
   * Replaces the saved simulation for a note and form with the posted installments, after checking
   * that they are complete, numbered 1..n and in due-date order.
   */
  public void salvaSimulacao(ServiceContext ctx) throws MGEModelException
  {
    JapeSession.SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();

      Element simulacao = XMLUtils.getRequiredChild(ctx.getRequestBody(), "simulacao");
      BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(simulacao, "NUNOTA");
      BigDecimal codTipVenda = XMLUtils.getRequiredAttributeAsBigDecimal(simulacao, "CODTIPVENDA");
      // Optional rate; it is stored unchanged, possibly null, on every row.
      BigDecimal txJuro = XMLUtils.getAttributeAsBigDecimal(simulacao, "TAXAJURO");

      List listaParcelas = simulacao.getChildren("parcela");

      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

      // The old rows are removed before any installment is validated, so this removal belongs to
      // the same unit of work that the catch block hands to SPBeanUtils.throwExceptionRollingBack.
      dwfEntityFacade.removeByCriteria(new FinderWrapper("SimulacaoFormaPagamento", "this.NUNOTA = ? AND this.CODTIPVENDA = ?", new Object[] { nuNota, codTipVenda }));

      List simulacoes = new ArrayList();
      Iterator ite = listaParcelas.iterator();
      while (ite.hasNext()) {
        Element parcela = (Element)ite.next();

        SimulacaoPagamento simulacaoPagamento = new SimulacaoPagamento();

        // Required fields are checked in this order: number, due date, value. VALORLIQUIDO may be
        // absent.
        simulacaoPagamento.parcela = XMLUtils.getContentChildAsBigDecimal(parcela, "PARCELA");
        if (simulacaoPagamento.parcela == null) {
          throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00640", new Exception("O campo \"Parcela\" deve ser informado."));
        }
        simulacaoPagamento.dtVenc = XMLUtils.getContentChildAsTimeStamp(parcela, "DTVENC");
        if (simulacaoPagamento.dtVenc == null) {
          throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00641", new Exception("A data de vencimento deve ser informada para todas as parcelas."));
        }
        simulacaoPagamento.valor = XMLUtils.getContentChildAsBigDecimal(parcela, "VALOR");
        if (simulacaoPagamento.valor == null) {
          throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00642", new Exception("O campo \"Valor\" deve ser informado para todas as parcelas."));
        }
        simulacaoPagamento.valorLiquido = XMLUtils.getContentChildAsBigDecimal(parcela, "VALORLIQUIDO");
        simulacoes.add(simulacaoPagamento);
      }

      // Sorts by due date through SimulacaoPagamento.compareTo; the sort is stable, so
      // installments sharing a date keep their posted order.
      Collections.sort(simulacoes);

      Collection dadosParcelas = new ArrayList();
      for (int i = 0; i < simulacoes.size(); i++) {
        SimulacaoPagamento simulacaoPagamento = (SimulacaoPagamento)simulacoes.get(i);
        // Numbers outside 1..count are rejected first. Example: two installments numbered 1 and 3
        // fail here on 3.
        if ((simulacaoPagamento.parcela.intValue() <= 0) || (simulacaoPagamento.parcela.intValue() > simulacoes.size())) {
          throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00643", new Exception("A parcela " + simulacaoPagamento.parcela + " não é válida. As parcelas devem começar com 1 e seguir em ordem crescente e sem intervalos."));
        }

        // After sorting, the number must equal the position. Example: installment 2 due 10/01 and
        // installment 1 due 10/02 sort with 2 first, so 2 != 1 fails here; duplicate numbers such
        // as 1,1 fail on the second.
        if (simulacaoPagamento.parcela.intValue() != i + 1) {
          throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00644", new Exception("A ordem crescente das parcelas deve ser de acordo com a ordem crescente da data de vencimento."));
        }

        ComercialUtils.DadosParcela dadosParcela = new ComercialUtils.DadosParcela();
        dadosParcela.dtVenc = simulacaoPagamento.dtVenc;
        dadosParcela.valor = simulacaoPagamento.valor;
        dadosParcelas.add(dadosParcela);
      }

      DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
      // The term check runs against the note header, the current user and the negotiation type
      // before any row is created.
      ComercialUtils.validarPrazo(cabVO, false, null, null, AuthenticationInfo.getCurrent().getUserID(), dadosParcelas, codTipVenda);

      ite = simulacoes.iterator();
      while (ite.hasNext()) {
        SimulacaoPagamento simulacaoPagamento = (SimulacaoPagamento)ite.next();

        DynamicVO parcelaVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("SimulacaoFormaPagamento");

        parcelaVO.setProperty("NUNOTA", nuNota);
        parcelaVO.setProperty("CODTIPVENDA", codTipVenda);
        parcelaVO.setProperty("PARCELA", simulacaoPagamento.parcela);
        parcelaVO.setProperty("DTVENC", simulacaoPagamento.dtVenc);
        parcelaVO.setProperty("VALOR", simulacaoPagamento.valor);
        parcelaVO.setProperty("VALORLIQUIDO", simulacaoPagamento.valorLiquido);
        parcelaVO.setProperty("TAXAJURO", txJuro);

        dwfEntityFacade.createEntity("SimulacaoFormaPagamento", parcelaVO);
      }
    } catch (Exception e) {
      SPBeanUtils.throwExceptionRollingBack(e, this.context);
    }
    finally {
      JapeSession.close(hnd);
    }
  }

  /**
   * Makes a saved simulation the note's payment form. The total interest rate is derived from the
   * saved rows, the header is switched to the form, the financial records are regenerated, and net
   * values are then adjusted so they add up to the note total.
   */
  public void selecionaFormaPagamento(ServiceContext ctx) throws MGEModelException
  {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    try {
      hnd = JapeSession.open();

      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

      jdbc = dwfEntityFacade.getJdbcWrapper();
      // The JDBC session is opened here because verificaArredondamento runs native SQL on it at
      // the end.
      jdbc.openSession();
      JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
      // Session flag for the header logic that runs below.
      JapeSession.putProperty("Cabecalho.selecionando.simulacao.forma.pgto", Boolean.TRUE);

      Element notaElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "formaPagamento");

      BigDecimal codTipVenda = XMLUtils.getRequiredContentChildAsBigDecimal(notaElement, "CODTIPVENDA");
      BigDecimal nuNota = XMLUtils.getRequiredContentChildAsBigDecimal(notaElement, "NUNOTA");

      DynamicVO tpvVO = ComercialUtils.getTipoNegociacao(codTipVenda);

      Collection simulacoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("SimulacaoFormaPagamento", "this.NUNOTA = ? and this.CODTIPVENDA = ?", new Object[] { nuNota, codTipVenda }));

      // Selecting requires a saved simulation; generated but unsaved installments are not enough.
      if (simulacoes.isEmpty()) {
        throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00645", new Exception("Não há parcelas de simulações salvas para esta nota. As parcelas devem ser salvas antes de usá-las."));
      }

      BigDecimal totalSemJuros = BigDecimal.ZERO;
      BigDecimal totalComJuros = BigDecimal.ZERO;

      PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
      final DynamicVO oldCabVO = (DynamicVO)cabEntity.getValueObject();

      Iterator ite = simulacoes.iterator();
      while (ite.hasNext()) {
        DynamicVO simVO = (DynamicVO)ite.next();
        Timestamp dtVenc = simVO.asTimestamp("DTVENC");
        // Dates are compared without time of day: an installment due on the negotiation date is
        // accepted, one due a day earlier is rejected.
        if (TimeUtils.compareOnlyDates(dtVenc, oldCabVO.asTimestamp("DTNEG")) < 0) {
          throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00646", new Exception("Não foi possível utilizar a forma de pagamento " + codTipVenda + " pois a data de vencimento da parcela " + simVO.asBigDecimal("PARCELA") + " é menor que a data de negociação da nota."));
        }

        totalSemJuros = totalSemJuros.add(simVO.asBigDecimal("VALOR"));
        totalComJuros = totalComJuros.add(simVO.asBigDecimal("VALORLIQUIDO"));
      }

      // Rate in percent from the totals. Example: without interest 1000, with interest 1050 gives
      // (1.05 - 1) * 100 = 5. A zero total without interest makes BigDecimal.divide throw
      // ArithmeticException, which goes to the catch block.
      BigDecimal txJuro = totalComJuros.divide(totalSemJuros, new MathContext(64, RoundingMode.HALF_UP)).subtract(BigDecimal.ONE).multiply(BigDecimal.valueOf(100L));

      JapeSession.putProperty("Taxa.juro.varios.tipos.negociacao", txJuro);
      // A zero rate is withdrawn for forms with TIPTAXA "U" and TIPJURO "I", so in that case the
      // property is left null rather than zero.
      if ((BigDecimalUtil.getValueOrZero(txJuro).compareTo(BigDecimal.ZERO) == 0) && ("U".equals(tpvVO.asString("TIPTAXA"))) && ("I".equals(tpvVO.asString("TIPJURO")))) {
        JapeSession.putProperty("Taxa.juro.varios.tipos.negociacao", null);
      }

      DynamicVO newCabVO = (DynamicVO)oldCabVO.buildClone();

      // Confirmed notes (STATUSNOTA "L") are changed only when
      // ComercialUtils.permiteAlteracaoNotaConfirmada allows it; the check runs before the header
      // is touched.
      if (("L".equals(oldCabVO.asString("STATUSNOTA"))) && 
        (!ComercialUtils.permiteAlteracaoNotaConfirmada(oldCabVO))) {
        throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00647", new Exception("A TOP não permite a alteração da nota/pedido após a confirmação."));
      }

      newCabVO.setProperty("TipoNegociacao", tpvVO);
      newCabVO.setProperty("CODTIPVENDA", tpvVO.asBigDecimal("CODTIPVENDA"));
      newCabVO.setProperty("DHTIPVENDA", tpvVO.asTimestamp("DHALTER"));

      cabEntity.setValueObject(newCabVO);

      // Re-read so the central routines see the entity's state after the form change.
      newCabVO = (DynamicVO)cabEntity.getValueObject();

      CentralCabecalhoNota centralCabecalhoNota = new CentralCabecalhoNota();
      centralCabecalhoNota.inicializaNota(newCabVO);
      centralCabecalhoNota.alteraTipoNegociacao(newCabVO, oldCabVO, false, true);
      CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
      centralFinanceiro.inicializaNota(newCabVO, oldCabVO);
      centralFinanceiro.checarFinanceiro();

      // Stored again so the header values recomputed by the central routines are kept.
      cabEntity.setValueObject(newCabVO);

      // Runs last so VLRNOTA reflects the recalculated header.
      verificaArredondamento(newCabVO, jdbc, dwfEntityFacade);
    } catch (Exception e) {
      SPBeanUtils.throwExceptionRollingBack(e, this.context);
    } finally {
      JapeSessionContext.removeProperty("br.com.meldaria.com.CentralCompraVenda");
      JdbcWrapper.closeSession(jdbc);
      JapeSession.close(hnd);
    }
  }

  // Spreads the rounding difference between the note total and the summed net values over the installments
  private void verificaArredondamento(DynamicVO cabVO, JdbcWrapper jdbc, EntityFacade dwfFacade) throws Exception {
    // Sums the saved net values of the note's current payment form in table TGFSFP.
    NativeSql sql = new NativeSql(jdbc);
    sql.appendSql("SELECT SUM(VALORLIQUIDO) AS LIQ FROM TGFSFP WHERE NUNOTA = :NUNOTA AND CODTIPVENDA = :TPV ");
    sql.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
    sql.setNamedParameter("TPV", cabVO.asBigDecimal("CODTIPVENDA"));
    ResultSet rset = sql.executeQuery();
    BigDecimal totLiquido = BigDecimal.ZERO;
    if (rset.next()) {
      totLiquido = rset.getBigDecimal("LIQ");
    }
    rset.close();
    // The difference is rounded to 2 places; nothing changes when the sum is not positive or when
    // the difference rounds to zero.
    if (totLiquido.doubleValue() > 0.0D) {
      BigDecimal diferenca = BigDecimalUtil.getRounded(cabVO.asBigDecimal("VLRNOTA").subtract(totLiquido), 2);
      if (diferenca.doubleValue() != 0.0D) {
        FinderWrapper finderSim = new FinderWrapper("SimulacaoFormaPagamento", "this.NUNOTA = ? AND this.CODTIPVENDA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA"), cabVO.asBigDecimal("CODTIPVENDA") });

        // Ordered by installment number so the last installment, which takes the remainder, is
        // always the same one.
        finderSim.setOrderBy("this.PARCELA");

        MathContext roundPolicy = new MathContext(128, RoundingMode.HALF_UP);

        BigDecimal totalRateado = BigDecimal.ZERO;
        Iterator ite = dwfFacade.findByDynamicFinder(finderSim).iterator();
        while (ite.hasNext()) {
          PersistentLocalEntity parcela = (PersistentLocalEntity)ite.next();
          DynamicVO vo = (DynamicVO)parcela.getValueObject();
          BigDecimal vLiq = vo.asBigDecimal("VALORLIQUIDO");
          BigDecimal rateio;
          // Every installment but the last gets a share in proportion to its net value; the last
          // takes what is left, so the shares add up to the whole difference. Example: note
          // 100.00, nets 33.33 each, difference 0.01: the first two shares round to 0.00 and the
          // last gets 0.01, making it 33.34.
          if (ite.hasNext()) {
            BigDecimal peso = vLiq.divide(totLiquido, roundPolicy);
            rateio = diferenca.multiply(peso, roundPolicy);
          } else {
            rateio = diferenca.subtract(totalRateado);
          }
          // Each share is rounded before it is added to the running total, so the remainder
          // absorbs the rounding of the earlier shares.
          rateio = BigDecimalUtil.getRounded(rateio, 2);
          vo.setProperty("VALORLIQUIDO", vLiq.add(rateio));
          parcela.setValueObject(vo);
          totalRateado = totalRateado.add(rateio);
        }
      }
    }
  }

  /**
   * Called by the container; the stored context is what the writing methods pass on when they
   * fail.
   */
  public void setSessionContext(SessionContext context) throws EJBException, RemoteException
  {
    this.context = context;
  }

  /**
   * Interest for one installment, with null value and rate treated as zero. When the form has
   * TIPOJURSIM, CalculoJuros is given the day difference between due date and negotiation date,
   * the monthly rate divided by 30, and true only when TIPOJURSIM is "S". Without TIPOJURSIM it is
   * a flat percentage: value 200 at rate 5 gives 10.
   */
  private BigDecimal calculaValorJuros(BigDecimal valor, BigDecimal txJuro, Timestamp dtVenc, Timestamp dtNeg, DynamicVO tpvVO) throws Exception
  {
    valor = BigDecimalUtil.getValueOrZero(valor);
    txJuro = BigDecimalUtil.getValueOrZero(txJuro);

    double valorLiquido = 0.0D;

    if (tpvVO.getProperty("TIPOJURSIM") != null) {
      int diasDeAtraso = TimeUtils.getDifference(dtVenc, dtNeg);

      valorLiquido = CalculoJuros.calculaJuros(valor.doubleValue(), diasDeAtraso, txJuro.doubleValue() / 30.0D, "S".equals(tpvVO.asString("TIPOJURSIM")));
    }
    else {
      valorLiquido = valor.doubleValue() * (txJuro.doubleValue() / 100.0D);
    }

    return BigDecimal.valueOf(valorLiquido);
  }



  /**
   * One posted installment in salvaSimulacao. Instances sort by due date only, and salvaSimulacao
   * rejects a null due date before sorting.
   */
  private class SimulacaoPagamento
    implements Comparable<ConfiguracaoPagamentoSPBean.SimulacaoPagamento>
  {
    public BigDecimal parcela;
    public BigDecimal valor;
    public BigDecimal valorLiquido;
    public Timestamp dtVenc;

    private SimulacaoPagamento()
    {
    }

    /**
     * Ordering by due date alone lets salvaSimulacao check that installment numbers follow that
     * order.
     */
    public int compareTo(ConfiguracaoPagamentoSPBean.SimulacaoPagamento o)
    {
      return this.dtVenc.compareTo(o.dtVenc);
    }
  }
}
