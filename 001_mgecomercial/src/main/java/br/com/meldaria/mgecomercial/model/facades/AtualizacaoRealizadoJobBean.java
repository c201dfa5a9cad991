/*
 * Recomputes realized goal figures on a schedule. onSchedule first reads, in one short session,
 * the AgendamentoTarefa rows of type MET that are active and due by the run instant. It then
 * handles each row in its own low-priority session and transaction. For each row it reads the
 * schedule's XML configuration to pick a goal code, a personal filter and a date window (built by
 * getDataInicial and getDataFinal). It feeds these to one shared AtualizacaoRealizadoHelper,
 * clears and refills the goal figures, stamps the row's execution time and asks for the next
 * firing.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.mgecomercial.model.facades.helpper.AtualizacaoRealizadoHelper;
import br.com.meldaria.modelcore.helper.AgendamentoTarefaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.PersonalFilter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.TimeUtils.TipoPeriodo;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class AtualizacaoRealizadoJobBean implements SessionBean {
	private SessionContext ctx;
	private SimpleDateFormat horaFormat = new SimpleDateFormat("HH:mm:ss");
	private SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	/**
	 * Schedule type used as part of the AgendamentoTarefa primary key when the row is reloaded,
	 * and when the next firing is requested; the finder repeats the same literal, so both must
	 * change together.
	 */
	private static final String TIPO_AGENDAMENTO = "MET";
	
	public void ejbActivate() throws EJBException, RemoteException {
	}
	
	public void ejbPassivate() throws EJBException, RemoteException {
	}
	
	public void ejbRemove() throws EJBException, RemoteException {
	}
	
	public void onSchedule() throws Exception, MGEModelException {
        JapeSession.SessionHandle hnd = null;
        Collection<DynamicVO> agendamentosTarefa = null;
        // Taken once per run, so the finder, every date window and every DHEXECUCAO stamp in this
        // run share the same instant.
        Timestamp dtAtual = new Timestamp(System.currentTimeMillis());
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        // The due schedules are read in their own session, which is closed before any row is
        // processed; each row later opens a fresh session.
        try {
            hnd = JapeSession.open();

			StringBuffer whereBuf = new StringBuffer(256);
			// nullValue treats a missing ATIVO as 'S', so rows without the flag count as active;
			// rows with TIPOEXEC 'M' are left out.
			whereBuf.append(" nullValue(this.ATIVO,'S') = 'S' AND this.TIPOAGE = 'MET' AND (this.DHULTEXEC IS NULL OR this.DHULTEXEC > ?) AND ");
			whereBuf.append(" (this.DHPROXEXEC <= ? ) AND this.TIPOEXEC <> 'M' ");
            FinderWrapper finder = new FinderWrapper("AgendamentoTarefa", whereBuf.toString());		
			// Both placeholders receive the same run instant.
			finder.setFinderArguments(new Object[] { dtAtual, dtAtual });
			agendamentosTarefa = dwfFacade.findByDynamicFinderAsVO(finder);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }

        

        // One helper serves every row; each iteration sets the goal range, period check, dates and
        // filter again before use, so those settings do not carry from one row to the next.
        AtualizacaoRealizadoHelper helper = new AtualizacaoRealizadoHelper();
        for (final DynamicVO agendamentoTarefaVO : agendamentosTarefa) {
            try {
                hnd = JapeSession.open();
                // Each schedule gets its own low-priority session; an exception in one row is
                // printed in the catch below and the loop goes on with the next row.
                hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);

                final BigDecimal nuAgendamento = agendamentoTarefaVO.asBigDecimal("NUAGENDAMENTO");

                Element configAgendamento = AgendamentoTarefaHelper.getConfigAgendamento(agendamentoTarefaVO);
                BigDecimal meta;
                PersonalFilter filter = null;
                // Scans every child of the configuration; each 'filter' whose current attribute
                // parses to true replaces the previous one, so with several the last wins, and
                // with none the filter stays null.
                if (configAgendamento != null && !configAgendamento.getChildren().isEmpty()) {
					Iterator ite = configAgendamento.getChildren().iterator();
					
					while(ite.hasNext()) {
						Element elemFilter = (Element)ite.next();
						if (elemFilter != null && elemFilter.getName().equals("filter")) {
							String current = StringUtils.getEmptyAsNull(elemFilter.getAttributeValue("current"));
							if (current != null && Boolean.parseBoolean(current)) {
								filter = PersonalFilter.buildFromXml(elemFilter);
							}
						}
					}
                }

				// Final copy so the anonymous transaction block can capture the filter.
				final PersonalFilter filtro = filter;

				BigDecimal inicioData, qdtDiasSomaInicioData, finalData, qdtDiasSomaFinalData;

				// Zero defaults mean that without a configuration the start falls to the default
				// branch (last cycle) and the end to the run instant.
				inicioData = BigDecimal.ZERO;
				qdtDiasSomaInicioData = BigDecimal.ZERO;
				finalData = BigDecimal.ZERO;
				qdtDiasSomaFinalData = BigDecimal.ZERO;

				meta = null;
				if (configAgendamento != null) {
					meta = XMLUtils.getAttributeAsBigDecimal(configAgendamento, "metaConfig");
					inicioData = XMLUtils.getAttributeAsBigDecimal(configAgendamento, "dataInicial");
					qdtDiasSomaInicioData = XMLUtils.getAttributeAsBigDecimal(configAgendamento, "qtdSomaDiasInicial");
					finalData = XMLUtils.getAttributeAsBigDecimal(configAgendamento, "dataFinal");
					qdtDiasSomaFinalData = XMLUtils.getAttributeAsBigDecimal(configAgendamento, "qtdSomaDiasFinal");
				}

				BigDecimal codMeta = meta;

				Timestamp dataInicial = getDataInicial(inicioData, qdtDiasSomaInicioData, dtAtual, agendamentoTarefaVO);
				Timestamp dataFinal = getDataFinal(finalData, qdtDiasSomaFinalData, dtAtual);

                hnd.execWithTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
						// Without metaConfig the helper covers goal codes 0 through 9999 instead
						// of a single code.
						if (codMeta != null) {
							helper.setCodigoMetaInicial(codMeta);
							helper.setCodigoMetaFinal(codMeta);
						} else {
							helper.setCodigoMetaInicial(BigDecimal.ZERO);
							helper.setCodigoMetaFinal(BigDecimal.valueOf(9999));
						}

						helper.setValidaPeriodo(false);

						helper.setDataInicial(helper.buscarPeriodoInicialMeta(dataInicial));
						helper.setDataFinal(dataFinal);
						helper.setFiltro(filtro);
						// Clearing runs before recomputing, and both run in the same transaction
						// block as the execution stamp below.
						helper.limparMetas();
						helper.atualizaRealizadoMetas();

						PersistentLocalEntity tarefaEntity = null;
						DynamicVO tarefaVO = null;

						// Sequence 1 is the third key part; with NUAGENDAMENTO and MET it selects
						// the row whose DHEXECUCAO is set to the run instant.
						BigDecimal sequencia = BigDecimalUtil.valueOf(1);

						tarefaEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("AgendamentoTarefa", new Object[] { nuAgendamento, TIPO_AGENDAMENTO, sequencia });
						tarefaVO = (DynamicVO) tarefaEntity.getValueObject();
						tarefaVO.setProperty("DHEXECUCAO", dtAtual);
						tarefaEntity.setValueObject((EntityVO) tarefaVO);

						// Runs last, once the execution time has been stored on the row.
						AgendamentoTarefaHelper.agendaProximoDisparo(nuAgendamento, TIPO_AGENDAMENTO);
                    }
                });
            } catch (Exception ignored) {
				ignored.printStackTrace();
            } finally {
                JapeSession.close(hnd);
            }
        }
    }

	/**
	 * Maps the configured start option: 1 is the run instant, 2 the start of the current month
	 * period, 3 its end, and any other value the row's DHEXECUCAO, or DHPROXEXEC when that is
	 * null. A positive day count is then added; zero or negative counts are ignored. Example:
	 * option 2 with 5 days, run on the 17th, gives the 1st plus 5 days, the 6th.
	 */
	private Timestamp getDataInicial(BigDecimal inicioData, BigDecimal qdtDiasSomaInicioData, Timestamp dtAtual, DynamicVO agendamentoTarefaVO) {
		Timestamp dataIni = null;
		long data = 0;
		switch (inicioData.intValue()) {
			case 1: // Atual
				dataIni = dtAtual;
				if (qdtDiasSomaInicioData.intValue() > 0) {
					data = TimeUtils.add(dataIni.getTime(), qdtDiasSomaInicioData.intValue(), Calendar.DAY_OF_MONTH);
					dataIni = new Timestamp(data);
				}
				break;
			case 2: // Primeiro Dia do Mês
				dataIni = TimeUtils.getInicioPeriodo(dtAtual, TipoPeriodo.MES);
				if (qdtDiasSomaInicioData.intValue() > 0) {
					data = TimeUtils.add(dataIni.getTime(), qdtDiasSomaInicioData.intValue(), Calendar.DAY_OF_MONTH);
					dataIni = new Timestamp(data);
				}
				break;
			case 3: // Último Dia do Mês
				dataIni = TimeUtils.getFinalPeriodo(dtAtual, TipoPeriodo.MES);
				if (qdtDiasSomaInicioData.intValue() > 0) {
					data = TimeUtils.add(dataIni.getTime(), qdtDiasSomaInicioData.intValue(), Calendar.DAY_OF_MONTH);
					dataIni = new Timestamp(data);
				}
				break;
			default: // Último Ciclo
				dataIni = agendamentoTarefaVO.asTimestamp("DHEXECUCAO");
				if (dataIni == null) {
					dataIni = agendamentoTarefaVO.asTimestamp("DHPROXEXEC");
				}
				if (qdtDiasSomaInicioData.intValue() > 0) {
					data = TimeUtils.add(dataIni.getTime(), qdtDiasSomaInicioData.intValue(), Calendar.DAY_OF_MONTH);
					dataIni = new Timestamp(data);
				}
				break;
		}
		return dataIni;
	}

	/**
	 * Option 1 ends at the end of the current month period; any other value ends at the run
	 * instant. As with the start, only a positive day count is added: option 0 with 2 days gives
	 * the run instant plus two days.
	 */
	private Timestamp getDataFinal(BigDecimal finalData, BigDecimal qdtDiasSomaFinalData, Timestamp dtAtual) {
		Timestamp dataFin = null;
		long data = 0;
		switch (finalData.intValue()) {
			case 1: // Último Dia do Mês
				dataFin = TimeUtils.getFinalPeriodo(dtAtual, TipoPeriodo.MES);
				if (qdtDiasSomaFinalData.intValue() > 0) {
					data = TimeUtils.add(dataFin.getTime(), qdtDiasSomaFinalData.intValue(), Calendar.DAY_OF_MONTH);
					dataFin = new Timestamp(data);
				}
				break;
			default: // Atual
				
				dataFin = dtAtual;
				if (qdtDiasSomaFinalData.intValue() > 0) {
					data = TimeUtils.add(dataFin.getTime(), qdtDiasSomaFinalData.intValue(), Calendar.DAY_OF_MONTH);
					dataFin = new Timestamp(data);
				}
				break;
		}
		return dataFin;
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}
}
