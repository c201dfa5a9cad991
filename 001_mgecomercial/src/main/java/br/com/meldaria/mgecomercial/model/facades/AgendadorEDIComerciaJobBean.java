/*
 * Runs due EDI schedules: it reads active AgendamentoTarefa rows of type EDI whose next run time
 * has arrived, decodes each row's CONFIG into a ConfigAgendamento, and passes layout, date range,
 * e-mail, directory and FTP settings to the EDI platform service inside a transaction. A failing
 * schedule gets a message built from the database, which can also be e-mailed. The next run is
 * booked for every schedule whose try block was entered, whether it failed or not. Failures are
 * gathered in one buffer and raised together after the loop, so one failing schedule does not stop
 * the others.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.PlatformService;
import br.com.meldaria.modelcore.PlatformServiceFactory;
import br.com.meldaria.modelcore.helper.AgendamentoTarefaHelper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.email.FilaMsgUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.Gson;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;

import javax.ejb.SessionBean;

public class AgendadorEDIComerciaJobBean extends BaseSPBean implements SessionBean {

	private static final String TIPO_AGENDAMENTO = "EDI";
	
	public void onSchedule() throws Exception, MGEModelException {
		JapeSession.SessionHandle hnd = null;
		StringBuilder jobErrorMessage = new StringBuilder();
		try {
			hnd = JapeSession.open();
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			hnd.setCanTimeout(false);
			// Marks the session so that code running inside it can tell it was started by this
			// job.
			JapeSession.putProperty("executando.agendador.edi.comercial", Boolean.TRUE);
			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			StringBuffer whereBuf = new StringBuffer();
			whereBuf.append(" nullValue(this.ATIVO,'S') = 'S' AND ");
			whereBuf.append(" this.TIPOAGE = ? AND "); 
			// Both bounds use the same instant: a schedule is due when its next run time has
			// arrived and its end (DHULTEXEC, the last run it allows), if any, has not passed.
			whereBuf.append(" (this.DHULTEXEC IS NULL OR this.DHULTEXEC > ?) AND ");
			whereBuf.append(" (this.DHPROXEXEC <= ? ) ");
			
			Timestamp dtAtual = new Timestamp(System.currentTimeMillis());
			
			Collection<DynamicVO> agendamentosTarefa = dwfFacade.findByDynamicFinderAsVO(
					new FinderWrapper("AgendamentoTarefa", whereBuf.toString(), new Object[] {TIPO_AGENDAMENTO, dtAtual, dtAtual}));
			
			for (DynamicVO agendamentoTarefaVO : agendamentosTarefa) {
				final BigDecimal nuAgendamento = agendamentoTarefaVO.asBigDecimal("NUAGENDAMENTO"); 
						
				// This parse runs outside the per-schedule try, so an exception from it leaves the
				// loop and reaches the outer catch; that row is not rebooked and the rows after it
				// are not processed. An empty CONFIG instead yields null, which is handled inside
				// the transaction.
				final ConfigAgendamento conf = ConfigAgendamento.fromJSON(agendamentoTarefaVO.asString("CONFIG"));
				
				try {
					hnd.execWithTX(new JapeSession.TXBlock() {
						public void doWithTx() throws Exception {
							// A null configuration is raised as a registered error, so the catch
							// below records only its text, without querying details or sending
							// e-mail.
							if (conf == null) {
								throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00382",
										new IllegalStateException("Erro interno: Não foi definida a configuração para o Agendamento " + nuAgendamento));
							}

							PlatformService servicoEDI = PlatformServiceFactory.getInstance().lookupService("@core:edi.comercial.service");
							servicoEDI.set("codLayout", conf.codLayout);
							
							Timestamp ultimaExecucao = agendamentoTarefaVO.asTimestamp("DHEXECUCAO");
							// With no earlier run, epoch zero is used, so base 1 in buildData
							// starts from the day of epoch zero with its time cleared.
							if (ultimaExecucao == null) {
								ultimaExecucao = new Timestamp(0L);
							}

							HashMap<String, Object> params = new HashMap<String, Object>();
							
							// Both ends of the range start from the same last-run time, but each
							// has its own base and day offset from the configuration.
							params.put("DTINICIO", buildData(ultimaExecucao, conf.baseDtInicial, conf.diasSomarDtInicial));
							params.put("DTFIM", buildData(ultimaExecucao, conf.baseDtFinal, conf.diasSomarDtFinal));
							
							servicoEDI.set("parametros", params);
							
							if (conf.emailDestinatarios != null) {
								servicoEDI.set("emails", conf.emailDestinatarios);
								// The SMTP account is passed only when recipients are set; an
								// account given without recipients is ignored.
								if (conf.emailCodContaSMTP != null) {
									servicoEDI.set("contaSMTP", conf.emailCodContaSMTP);
								}
							} 
							
							if (conf.diretorioDestino != null) {
								servicoEDI.set("caminhoRepositorio", conf.diretorioDestino);
							}

							// FTP settings are passed even when absent from CONFIG; the strings
							// are then null and usaSftp is false.
							servicoEDI.set("usaSFTP", conf.usaSftp);
							servicoEDI.set("portaSFTP", conf.portaSFTP);
							servicoEDI.set("enderecoFTP", conf.enderecoFTP);
							servicoEDI.set("usuarioFTP", conf.usuarioFTP);
							servicoEDI.set("senhaFTP", conf.senhaFTP);
							servicoEDI.execute();
						}
					});
				} catch (final Exception e) {
					e.printStackTrace();
					// Without a configuration there is no layout to look up and no error address
					// to mail, so only the exception text is recorded.
					if (conf == null) {
						jobErrorMessage.append("Agendamento " + nuAgendamento+": " + e.getLocalizedMessage());
					} else {
						// Building the message and queuing the e-mail run in their own transaction
						// with their own JDBC session; a failure there is printed and swallowed,
						// so rescheduling and the remaining schedules still go ahead.
						hnd.execWithTX(new JapeSession.TXBlock() {
							public void doWithTx() throws Exception {
								JdbcWrapper jdbc = null;
								try {
									jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
									jdbc.openSession();
									String errorMessage = buildMessage(jdbc, nuAgendamento, conf.codLayout, e);
									jobErrorMessage.append(errorMessage);
									// If the row has no NUAGENDAMENTO, no e-mail is queued, but
									// the message is still recorded.
									if (conf.emailErros != null && nuAgendamento != null) {
										FilaMsgUtil.Email em = new FilaMsgUtil.Email(conf.emailErros, "Agendamento EDI Comercial",
												errorMessage);
										EntityFacade dwf = dwfFacade;
										FilaMsgUtil.enviaEmail(dwf, em);
									}
								} catch (Exception e1) {
									e1.printStackTrace();
								} finally {
									JdbcWrapper.closeSession(jdbc);
								}
							}
						});
					}
					jobErrorMessage.append("\n----------\n");
				} finally {
					// Runs for every schedule that reached the try, on success or failure, so the
					// next-run helper is called for failing schedules too.
					hnd.execWithTX(new JapeSession.TXBlock() {
						public void doWithTx() throws Exception {
							AgendamentoTarefaHelper.agendaProximoDisparo(nuAgendamento, TIPO_AGENDAMENTO);
						}
					});
				}
			}
			// All per-schedule failures surface as one registered exception once the loop ends,
			// with each failure followed by a dashed line.
			if (jobErrorMessage.length() > 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00817", new Exception(jobErrorMessage.toString()));
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Base 1 is the last-run day with its time cleared, 2 is the first and 3 the last day of the
	 * current month, and 0 or any other value keeps the value from TimeUtils.getToday; the offset
	 * is then added in days. Example: base 2 with offset -1 gives the last day of the previous
	 * month, and base 3 in a 30-day month with offset 1 gives the first day of the next month.
	 */
	private Timestamp buildData(Timestamp ultimaExecucao, int base, int offset) {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(TimeUtils.getToday());
		switch (base) {
			case 1:
				cal.setTimeInMillis(TimeUtils.clearTime(ultimaExecucao.getTime()));
				break;
			case 2:
				cal.set(GregorianCalendar.DAY_OF_MONTH, 1);
				break;
			case 3:
				cal.set(GregorianCalendar.DAY_OF_MONTH, cal.getActualMaximum(GregorianCalendar.DAY_OF_MONTH));
				break;
			case 0:
			default:
				break;
		}
		cal.add(GregorianCalendar.DAY_OF_MONTH, offset);
		return new Timestamp(cal.getTimeInMillis());
	}
	
	/**
	 * The header holds the current time; schedule, layout and last successful run come from TSIREM
	 * joined with TGFTAG. If no row matches the layout code and schedule number (module C, type
	 * EDI), only the header is returned and the exception message is left out.
	 */
	private String buildMessage(JdbcWrapper jdbc, BigDecimal nuAgendamento, BigDecimal codLayout, Exception e) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		StringBuffer message = new StringBuffer();
		
		message.append("Falha ao gerar o arquivo Intercâmbio Eletrônico de Dados (EDI) em ")
			   .append(TimeUtils.getNow("dd/MM/yyyy HH:mm"));
		
		sql = new NativeSql(jdbc);
		sql.appendSql("SELECT TAG.NUAGENDAMENTO, ");
		sql.appendSql("		  TAG.DESCRICAO, ");
		sql.appendSql("		  REM.CODIGO, ");
		sql.appendSql("		  REM.TITULO, ");
		sql.appendSql("		  TAG.DHULTEXEC, ");
		sql.appendSql("		  TAG.HORARIO ");
		sql.appendSql("	FROM TSIREM REM, TGFTAG TAG ");
		sql.appendSql("	WHERE REM.CODIGO = :CODIGO ");
		sql.appendSql("	AND TAG.NUAGENDAMENTO = :NUAGENDAMENTO AND REM.MODULO = 'C' ");
		sql.appendSql("	AND TAG.TIPOAGE = 'EDI' ");
		sql.setNamedParameter("CODIGO", codLayout); 
		sql.setNamedParameter("NUAGENDAMENTO", nuAgendamento);
		
		rs = sql.executeQuery();
		if (rs.next()) {
			String nroAgendamento = rs.getString("NUAGENDAMENTO");
			String descAgendamento = rs.getString("DESCRICAO");
			String codlayout = rs.getString("CODIGO");
			String layoutTitulo = rs.getString("TITULO");
			String ultimaExec = rs.getString("DHULTEXEC");
			message.append("\nAgendamento: ").append(nroAgendamento).append(" - ").append(descAgendamento);
			message.append("\nLayout: ").append(codlayout).append(" - ").append(layoutTitulo);
			if (ultimaExec != null) {
				message.append("\nUltima execução com sucesso: ").append(ultimaExec);
			}
			if (e.getMessage() != null) {
				message.append("\nVeja a mensagem: ").append(e.getMessage());
			}
		}
		rs.close();
		NativeSql.releaseResources(sql);
		return message.toString();
	}
	
	/**
	 * Gson fills these fields from CONFIG by name; absent keys keep Java defaults, so an omitted
	 * base is 0 (today), offsets are 0 and usaSftp is false.
	 */
	private static class ConfigAgendamento {
		BigDecimal codLayout;
		BigDecimal emailCodContaSMTP;
		String emailDestinatarios;
		String emailErros;
		String diretorioDestino;
		String enderecoFTP;
		String usuarioFTP;
		String senhaFTP;
		int baseDtInicial;
		int baseDtFinal;
		int diasSomarDtInicial;
		int diasSomarDtFinal;
		boolean usaSftp;
		String portaSFTP;
		
		static ConfigAgendamento fromJSON(String config) {
			String jsonString = StringUtils.getEmptyAsNull(config);
			if (jsonString == null) {
				return null;
			}	
			// decodifica repetidamente enquanto o conteúdo ainda for Base64 válido
			boolean isBase64 = true;
			byte[] decoded = null;
			// The loop ends only when decode throws, so Gson receives the last text decoded
			// without error, or the original string if the first decode fails; new String(decoded)
			// uses the platform default charset.
			while (isBase64) {
				try {
					decoded = Base64Impl.decode(jsonString);
					jsonString = new String(decoded);
				} catch (Exception e) {
					isBase64 = false;
				}
			}
			return new Gson().fromJson(jsonString, ConfigAgendamento.class);
		}
	}

}
