/*
 * Recomputes purchase lead times for each due task of type LTC. onSchedule opens a low-priority
 * session that cannot time out and queries active tasks whose next fire time has come. It decodes
 * each task's Base64 JSON config, then in a transaction builds a LeadTimeCompraParam, asks
 * LeadTimeCompraHelper for candidate items and writes back those the helper says should change.
 * Whatever happens to a task, a separate transaction schedules its next fire before the loop moves
 * on.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgecomercial.model.facades.helpper.LeadTimeCompraHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.helper.AgendamentoTarefaHelper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.PersonalFilter;
import br.com.meldaria.modelcore.util.PersonalizedFilterUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.Gson;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;

import javax.ejb.SessionBean;

import org.jdom.Element;

public class AgendadorLeadTimeCompraJobBean extends BaseSPBean implements SessionBean {

	/* Método acionado a partir das programações de tarefa */
	public void onSchedule() throws Exception, MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			hnd.setCanTimeout(false);
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			StringBuffer whereBuf = new StringBuffer();
            whereBuf.append(" nullValue(this.ATIVO,'S') = 'S' AND ");
            whereBuf.append(" this.TIPOAGE = ? AND ");
            // Unlike the junction job, which reads the last run (DHEXECUCAO), this keeps tasks whose
            // end (DHULTEXEC, the last run they allow) is null or later than now.
            whereBuf.append(" (this.DHULTEXEC IS NULL OR this.DHULTEXEC > ?) AND ");
            whereBuf.append(" (this.DHPROXEXEC <= ? ) ");

			// The same instant serves both the DHULTEXEC and the DHPROXEXEC checks.
			Timestamp dtAtual = new Timestamp(System.currentTimeMillis());

			Collection<DynamicVO> agendamentosTarefa = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("AgendamentoTarefa", whereBuf.toString(), new Object[] {"LTC", dtAtual, dtAtual}));

			for (DynamicVO agendamentoTarefaVO : agendamentosTarefa) {
				// Read before the try so the finally block can still schedule this task when its
				// config fails.
				final BigDecimal nuAgendamento = agendamentoTarefaVO.asBigDecimal("NUAGENDAMENTO");
				try {
					final ConfigAgendamento conf = ConfigAgendamento.fromJSON(agendamentoTarefaVO.asString("CONFIG"));

					hnd.execWithTX(new JapeSession.TXBlock() {

						@Override
						public void doWithTx() throws Exception {

							// Checked inside the transaction so a missing config is registered
							// under COM_E00846 and then handled like any other task failure.
							if (conf == null) {
								throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00846",
										new IllegalStateException("Erro interno: Não foi definida a configuração para o Agendamento " + nuAgendamento));
							}

							LeadTimeCompraParam param = new LeadTimeCompraParam();
							param.setCodEmp(conf.pesqEmp);
							param.setCodProd(conf.pesqProd);
							param.setCodGrupo(conf.pesqGrupoProd);
							// preserveCompanyName drives agrupaEmpresa, which later decides
							// whether CODEMP is zeroed.
							param.setAgrupaEmpresa(conf.preserveCompanyName);
							param.setDpAtualizarQuando(conf.dpAtualizarQuando);
							param.setDpTipoAtualizacao(conf.dpTipoAtualizacao);

							Timestamp dtHoje = new Timestamp(TimeUtils.getToday());
							// dtIni is today moved back by conf.periodo in TimeUtils.dataAdd unit
							// 2, and dtFin is today; with periodo 0, both are today.
							param.setDtIni(TimeUtils.dataAdd(dtHoje, -conf.periodo, 2));
							param.setDtFin(dtHoje);

							JdbcWrapper jdbc = null;
							try {
								EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
								jdbc = dwfEntityFacade.getJdbcWrapper();
								LeadTimeCompraHelper leadTimeHelper = new LeadTimeCompraHelper();

								// A personalized filter is applied only when an id is set, the
								// filter is found and its active attribute is true; otherwise the
								// helper runs without one.
								if (!StringUtils.isEmpty(conf.idFilterPersonalized)) {
									Element filtroPersonalizado = PersonalizedFilterUtil.getSelectedFilter(dwfEntityFacade, conf.idFilterPersonalized, BigDecimal.ZERO);
                                    boolean filtroAtivo = false;
                                    if (filtroPersonalizado != null) {
                                        filtroAtivo = XMLUtils.getAttributeAsBoolean(filtroPersonalizado, "active");
                                    }
									if (filtroAtivo) {
										PersonalFilter personalFilter = PersonalFilter.buildFromXml(filtroPersonalizado);
										// Maps each entity named in the filter to a short alias,
										// such as ItemNota to ITE, before the filter is placed in
										// param.
										personalFilter.setAlias("ItemNota", "ITE");
										personalFilter.setAlias("CabecalhoNota", "CAB");
										personalFilter.setAlias("CompraVendavariosPedido", "VAR");
										personalFilter.setAlias("Parceiro", "PAR");
										personalFilter.setAlias("Produto", "PRO");
										personalFilter.setAlias("ParceiroFornecedor", "PFOR");
										personalFilter.setAlias("Empresa", "EMP");
										param.setPersonalFilter(personalFilter);
									}
								}
								boolean isJob = true;
								Element leadTimeCompraElement = leadTimeHelper.getLeadTimeCompra(jdbc, param, isJob);
								if (leadTimeCompraElement != null) {
									// atualizar os itens
									List<Element> itens = leadTimeCompraElement.getChildren();
									BigDecimal leadTime = BigDecimal.ZERO;
									BigDecimal leadTimeAtual = BigDecimal.ZERO;
									for (Element item : itens) {
										leadTime = leadTimeHelper.getLeadTime(item, param);
										leadTimeAtual = XMLUtils.getAttributeAsBigDecimal(item, "LEADTIME");
										// Only items the helper accepts are written; LEADTIME is
										// stored as an integer string, so 12.7 becomes 12, and
										// without company grouping, CODEMP is set to 0 before the
										// update.
										if (leadTimeHelper.atualizarLeadTime(leadTime, leadTimeAtual, param)) {
											item.setAttribute("LEADTIME", leadTime.toBigInteger().toString());
											if (!param.isAgrupaEmpresa()) {
												item.setAttribute("CODEMP", BigDecimal.ZERO.toString());
											}
											leadTimeHelper.updateLeadTimeCompra(dwfEntityFacade, item);
										}
									}
								}
							} finally {
								// Closes the JDBC session even when the helper throws.
								JdbcWrapper.closeSession(jdbc);
							}
						}
					});
				} catch (Exception e) {
					// Task errors are only printed, so the loop continues with the next task.
					e.printStackTrace();
				} finally {
					// Runs after both success and failure, so a task with a bad config moves to
					// its next fire instead of being retried on each pass; an error here goes to
					// the outer catch and skips the remaining tasks.
					hnd.execWithTX(new JapeSession.TXBlock() {

						@Override
						public void doWithTx() throws Exception {
							AgendamentoTarefaHelper.agendaProximoDisparo(nuAgendamento, "LTC");
						}
					});
				}
			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Gson fills these fields by name from the decoded JSON, and absent keys leave null, false or
	 * 0.
	 */
	private static class ConfigAgendamento {
		BigDecimal pesqEmp;
		BigDecimal pesqProd;
		BigDecimal pesqGrupoProd;
		boolean preserveCompanyName;
		String dpTipoAtualizacao;
		String dpAtualizarQuando;
		String idFilterPersonalized;
		int periodo;

		/**
		 * Base64-decodes the stored CONFIG and parses the text with Gson; a null decode result
		 * yields null, which onSchedule reports as a missing config. The bytes become text in the
		 * platform default charset.
		 */
		static ConfigAgendamento fromJSON(String json) {
			Gson gson = new Gson();
			byte[] decoded = Base64Impl.decode(json);
			if (decoded != null) {
				return gson.fromJson(new String(decoded), ConfigAgendamento.class);
			} else {
				return null;
			}
		}
	}
}
