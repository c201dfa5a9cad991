/*
 * Runs the due cost-recalculation tasks of type CUS. onSchedule opens a low-priority session with
 * no timeouts and finds the active tasks whose next run has come. For each task it reads the XML
 * config to get a date range, a company, an optional product filter and which of three steps to
 * run: delete costs, entry cost and average cost. The steps run through PrecoCustoHelper inside an
 * ExecutionBlock, and their outcome text goes into a shared buffer. A second transaction then
 * queues that text as an email when an address is set, and schedules the task's next run.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.PrecoCustoHelper;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDFilaMensagemVO;
import br.com.meldaria.modelcore.helper.AgendamentoTarefaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class AgendadorRecalculoCustosJobBean
  implements SessionBean
{
  private static final String TIPO_AGENDAMENTO = "CUS";
  private static final String RESOURCE_ID_AGENDADOR = "br.com.meldaria.mge.com.avancado.agendadorRecalculodeCustos";
  private SessionContext ctx;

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
   * Each task is handled in its own try, so one failing task is printed and the loop goes on to
   * the next. A task that fails before its next run is scheduled keeps its old DHPROXEXEC, so the
   * next call finds it due again. Errors outside the loop go to MGEModelException.throwMe.
   */
  public void onSchedule()
    throws Exception, MGEModelException
  {
    JapeSession.SessionHandle hnd = null;
    Collection<DynamicVO> agendamentosTarefa = null;
    // The time is taken once, so both finder arguments and the date in the email subject use the
    // same instant.
    Timestamp dtAtual = new Timestamp(System.currentTimeMillis());
    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

    try
    {
      hnd = JapeSession.open();
      hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
      // The session and its queries are set not to time out, so a long recalculation is not cut
      // off partway.
      hnd.setCanTimeout(false);
      JapeSession.putProperty("jape.session.no.query.timeout", Boolean.TRUE);

      StringBuffer whereBuf = new StringBuffer();
      // A task is picked when ATIVO is null or 'S', it has no end (DHULTEXEC, the last run it
      // allows) or its end is after now, and its next run is at or before now.
      whereBuf.append(" nullValue(this.ATIVO,'S') = 'S' AND this.TIPOAGE = 'CUS' AND (this.DHULTEXEC IS NULL OR this.DHULTEXEC > ?) AND ");
      whereBuf.append(" (this.DHPROXEXEC <= ? ) ");

      FinderWrapper finder = new FinderWrapper("AgendamentoTarefa", whereBuf.toString());
      // Both placeholders get the same instant: the first for DHULTEXEC > ? and the second for
      // DHPROXEXEC <= ?.
      finder.setFinderArguments(new Object[] { dtAtual, dtAtual });

      SimpleDateFormat dfm = new SimpleDateFormat("dd/MM/yyyy");
      String strDtAtual = dfm.format(dtAtual);

      agendamentosTarefa = dwfFacade.findByDynamicFinderAsVO(finder);

      for (DynamicVO agendamentoTarefaVO : agendamentosTarefa)
        try {
          Element configAgendamentoElem = AgendamentoTarefaHelper.getConfigAgendamento(agendamentoTarefaVO);
          Element parametrosElem = configAgendamentoElem.getChild("parametros");
          // JDOM getChild returns null for a missing element, so a config without parametros
          // throws NullPointerException here, and the per-task catch takes it.
          Element filtrosElem = parametrosElem.getChild("filtros");

          // An absent attribute becomes 0, which resolveData treats as "not set".
          int dataInicial = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(filtrosElem, "dataInicial")).intValue();
          int diasSomarDtInicial = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(filtrosElem, "diasSomarDtInicial")).intValue();
          int dataFinal = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(filtrosElem, "dataFinal")).intValue();
          int diasSomarDtFinal = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(filtrosElem, "diasSomarDtFinal")).intValue();

          Timestamp dtInicialResolvida = resolveData(dataInicial, diasSomarDtInicial);
          if (dtInicialResolvida == null) {
            // If DHEXECUCAO is also null, the start stays null and the execution block throws
            // COM_E00329 before doing any work.
            dtInicialResolvida = agendamentoTarefaVO.asTimestamp("DHEXECUCAO");
          }
          // When no end rule is set, the end date falls back to the task's end (DHULTEXEC), which
          // is null when it has none.
          Timestamp dtFinalResolvida = resolveData(dataFinal, diasSomarDtFinal);
          if (dtFinalResolvida == null) {
            dtFinalResolvida = agendamentoTarefaVO.asTimestamp("DHULTEXEC");
          }

          BigDecimal codEmp = XMLUtils.getContentAsBigDecimal(parametrosElem.getChild("empresa"));
          final PrecoCustoHelper.DadosCusto dadosCusto = new PrecoCustoHelper.DadosCusto();
          dadosCusto.setCodEmp(codEmp);
          dadosCusto.setDtIni(dtInicialResolvida);
          dadosCusto.setDtFim(dtFinalResolvida);

          // An empty expression is turned into null, so no product filter is applied.
          String personalizedFilterExp = StringUtils.getEmptyAsNull(XMLUtils.getContentChildAsString(filtrosElem.getChild("produto"), "expression"));

          if (personalizedFilterExp != null) {
            EntityDAO dao = dwfFacade.getDAOInstance("Produto");
            EntityDAO.CompiledCriteria compiledCriteria = dao.buildCompiledCriteria(personalizedFilterExp);

            // The condition is correlated on ALIAS.CODPROD, so it only works inside a query where
            // ALIAS names a table that has CODPROD.
            if (compiledCriteria.getWhere() != null) {
              StringBuffer where = new StringBuffer();
              where.append(" EXISTS(SELECT 1 FROM TGFPRO TGFPRO ");
              where.append(StringUtils.getNullAsEmpty(compiledCriteria.getFrom()));
              where.append(" WHERE TGFPRO.CODPROD = ALIAS.CODPROD AND ");
              where.append(compiledCriteria.getWhere());
              where.append(")");
              dadosCusto.setFiltro(where.toString());
            }
          }

          Element recalculoCustosElem = parametrosElem.getChild("recalculoCustos");
          // Each flag is true only for exactly "S". An absent or different value skips that step.
          boolean excluirCustos = "S".equals(XMLUtils.getAttributeAsString(recalculoCustosElem, "excluirCustos"));
          boolean calcularCustosEntrada = "S".equals(XMLUtils.getAttributeAsString(recalculoCustosElem, "calcularCustosEntrada"));
          boolean calcularCustoMedio = "S".equals(XMLUtils.getAttributeAsString(recalculoCustosElem, "calcularCustoMedio"));

          // The exec block fills this buffer and the email transaction reads it. It is final so
          // both anonymous classes can reach it.
          final StringBuffer corpoEmail = new StringBuffer();

          final BigDecimal nuAgendamento = agendamentoTarefaVO.asBigDecimal("NUAGENDAMENTO");

          PrecoCustoHelper.ExecutionBlock execBlock = new PrecoCustoHelper.ExecutionBlock()
          {
            public void run()
              throws Exception
            {
              JdbcWrapper jdbc = null;
              // A skipped step keeps its count at 0 in the email.
              int linhasAfetadasExcluirCus = 0;
              int linhasAfetadasCusEntrada = 0;
              int linhasAfetadasCusMedio = 0;
              try {
                if (dadosCusto.getDtIni() == null) {
                  // The message is built with nuAgendamento, so the log shows which task had no
                  // start date.
                  throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00329", new Exception(
                    "Foi configurado para utilizar a Data inicial como a data da Últ. Execução, porém não foi encontrado nenhuma execução ainda.(Nro. Agendamento:" + nuAgendamento + " )"));
                }

                PrecoCustoHelper.configuraProcessoAtualizacaoCusto("br.com.meldaria.mge.com.avancado.agendadorRecalculodeCustos");

                EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                jdbc = dwfEntityFacade.getJdbcWrapper();
                // The same JDBC session is handed to dadosCusto and to each helper call. The
                // finally block closes it even when a step throws.
                jdbc.openSession();
                dadosCusto.setJdbc(jdbc);

                PrecoCustoHelper precoCustoHelper = new PrecoCustoHelper();

                if (excluirCustos) {
                  precoCustoHelper.excluirCustos(dadosCusto, jdbc);
                  // The count is read right after the call, because the next step reuses the same
                  // dadosCusto. The delete flag is then reset on that shared object before the
                  // later steps receive it.
                  linhasAfetadasExcluirCus = dadosCusto.getQtdLinhas();
                  dadosCusto.setExcluirCustos(false);
                }

                if (calcularCustosEntrada) {
                  precoCustoHelper.calcularCustoEntrada(dadosCusto, jdbc);
                  linhasAfetadasCusEntrada = dadosCusto.getQtdLinhas();
                }

                if (calcularCustoMedio) {
                  // The average-cost count comes from the return value, not from getQtdLinhas.
                  linhasAfetadasCusMedio = precoCustoHelper.calcularCustoMedio(dadosCusto, jdbc);
                }

                corpoEmail.append(AgendadorRecalculoCustosJobBean.this.buildMsgEmail(linhasAfetadasCusEntrada, linhasAfetadasCusMedio, linhasAfetadasExcluirCus));
              } catch (Exception e) { e.printStackTrace();

                // The error is written into the email text and not rethrown. In transactional mode
                // execWithTX therefore sees no failure, and the email and next-run scheduling
                // still happen.
                corpoEmail.append("Ocorreu o seguinte erro: ").append(e.getMessage());
              }
              finally {
                JdbcWrapper.closeSession(jdbc);
              }
            } } ;
          // Synchronous mode runs the recalculation inside a transaction
          if (MGECoreParameter.getParameterAsInt("br.com.meldaria.mgecom.calculo.custo.assincrono") == 0)
            hnd.execWithTX(execBlock);
          else {
            // A nonzero parameter runs the block directly, with no transaction wrapped around it.
            execBlock.run();
          }

          // Queuing the email and scheduling the next run commit in their own transaction, apart
          // from the recalculation.
          hnd.execWithTX(new JapeSession.TXBlock()
          {
            public void doWithTx() throws Exception {
              String email = XMLUtils.getAttributeAsString(filtrosElem, "email");

              // With no address, no email is queued, but the next run is still scheduled below.
              if (StringUtils.getEmptyAsNull(email) != null) {
                StringBuffer assunto = new StringBuffer("GERAÇÃO DE RECÁLCULO DE CUSTOS AUTOMÁTICO EM: ").append(strDtAtual);

                StringBuffer textEmail = new StringBuffer();

                // For company 1, the text begins "GERAÇÃO AUTOMÁTICA DE CUSTOS - Empresa: 1",
                // followed by a blank line and the three count lines.
                textEmail.append("GERAÇÃO AUTOMÁTICA DE CUSTOS - Empresa: ").append(codEmp).append("\n\n");
                textEmail.append(corpoEmail);

                char[] msgBody = textEmail.toString().toCharArray();

                // The message is queued as pending, with TIPOENVIO "E", no linked message code and
                // at most 3 send attempts.
                MSDFilaMensagemVO filaVO = (MSDFilaMensagemVO)dwfFacade.getDefaultValueObjectInstance("MSDFilaMensagem", MSDFilaMensagemVO.class);
                filaVO.setCODCON(BigDecimal.ZERO);
                filaVO.setEMAIL(email);
                filaVO.setCODMSG(null);
                filaVO.setSTATUS("Pendente");
                filaVO.setTIPOENVIO("E");
                filaVO.setMAXTENTENVIO(BigDecimalUtil.valueOf(3L));
                filaVO.setMENSAGEM(msgBody);
                filaVO.setASSUNTO(assunto.toString());

                dwfFacade.createEntity("MSDFilaMensagem", filaVO);
              }

              // This runs whether or not an email was queued.
              AgendamentoTarefaHelper.agendaProximoDisparo(nuAgendamento, "CUS");
            } } );
        }
        catch (Exception e) {
          // Per-task errors are only printed, and the loop continues with the next task.
          e.printStackTrace();
        }
    }
    catch (Exception e) {
      MGEModelException.throwMe(e);
    } finally {
      // The session is closed on both normal and failing exits.
      JapeSession.close(hnd);
    }
  }

  public void setSessionContext(SessionContext ctx)
    throws EJBException, RemoteException
  {
    this.ctx = ctx;
  }

  /**
   * The parameter order differs from the output order. For example, entry 10, average 5 and delete
   * 2 give "Excluir Custos: 2", then "Custo Entrada: 10", then "Custo Médio: 5", one per line.
   */
  private String buildMsgEmail(int linhasAfetadasCusEntrada, int linhasAfetadasCusMedio, int linhasAfetadasExcluirCus) {
    StringBuffer msg = new StringBuffer();
    msg.append("Linhas afetadas (Excluir Custos): ").append(linhasAfetadasExcluirCus).append("\n");
    msg.append("Linhas afetadas (Custo Entrada): ").append(linhasAfetadasCusEntrada).append("\n");
    msg.append("Linhas afetadas (Custo Médio): ").append(linhasAfetadasCusMedio).append("\n");
    return msg.toString();
  }

  // data: 0 = not set, 1 = today, 2 = start of month, 3 = end of month; diasParaSomar days are added
  private Timestamp resolveData(int data, int diasParaSomar) throws Exception {
    long hoje = TimeUtils.getToday();

    if (data == 0) {
      return null;
    }if (data == 1) {
      // For data 1 with diasParaSomar 3, the result is today plus 3 days.
      return new Timestamp(TimeUtils.add(hoje, diasParaSomar, 5));
    }
    if (data == 2)
      return new Timestamp(TimeUtils.add(TimeUtils.getMonthStart(hoje), diasParaSomar, 5));
    if (data == 3) {
      return new Timestamp(TimeUtils.add(TimeUtils.getMonthEnd(hoje), diasParaSomar, 5));
    }

    // Any other code, such as 4, throws and is registered as COM_E00330. The per-task catch in
    // onSchedule then prints it.
    throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "COM_E00330", new IllegalArgumentException("Erro interno, valor da data não suportado."));
  }
}
