package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.ejb.SessionBean;

import org.jdom.Element;

public class FichaParceiroSPBean implements SessionBean {

	/**
	 * Entity checked by the Central de Certificação criterion: the foreign
	 * instance name, the query alias and the foreign-key column.
	 */
	private class CentralCertificacaoInfo {
		private String nomeInstanciaEstrangeira;
		private String alias;
		private String campoFK;

		public CentralCertificacaoInfo(String instanciaEstrangeira, String alias, String campoFK) {
			nomeInstanciaEstrangeira = instanciaEstrangeira;
			this.alias = alias;
			this.campoFK = campoFK;
		}

		public String getNomeInstanciaEstrangeira() {
			return nomeInstanciaEstrangeira;
		}

		public void setNomeInstanciaEstrangeira(String nomeInstanciaEstrangeira) {
			this.nomeInstanciaEstrangeira = nomeInstanciaEstrangeira;
		}

		public String getAlias() {
			return alias;
		}

		public void setAlias(String alias) {
			this.alias = alias;
		}

		public String getCampoFK() {
			return campoFK;
		}

		public void setCampoFK(String campoFK) {
			this.campoFK = campoFK;
		}
	}

	/* ---------------------- */
	/* ABA PENDÊNCIAS FINANCEIRAS */
	/* ---------------------- */

	private class Fatia implements Comparable<Fatia> {
		/**
		 * Slice type: H for today, A for coming due, V for overdue.
		 */
		String tipo; // H-Hoje, A-A vencer, V-Vencidos

		BigDecimal cor;
		BigDecimal dias;
		BigDecimal superiorA;

		@Override
		public int compareTo(Fatia o) {
			// Orders by dias descending, with a null dias sorting before every non-null one. Both
			// TreeMaps below are keyed by Fatia through this order, so two slices with equal dias
			// share one map entry.
			if (this.dias != null) {
				if (o.dias != null) {
					return o.dias.compareTo(this.dias);
				} else
					return 1;
			} else {
				return -1;
			}
		}
	}

	private class Financeiro {
		BigDecimal nuFin;
		BigDecimal vlrDesdob;
		Timestamp dtVenc;
		Timestamp dhBaixa;
	}

	private static class Preferencias {
		boolean tituloComBaixaFutura;
	}

	public void getFatiasPendenciasFinanceiras(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;

		try {
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			String resourceID = XMLUtils.getRequiredAttributeAsString(criterio, "resourceID");

			BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(criterio, "CODPARC");
			BigDecimal codParcMatriz = XMLUtils.getAttributeAsBigDecimal(criterio, "CODPARCMATRIZ");
			boolean ehBaixados = "B".equals(XMLUtils.getAttributeAsString(criterio, "pendenteBaixado"));

			// When no CODPARC is given, nothing is opened and the response body is left unchanged.
			if (codParc != null) {
				hnd = JapeSession.open();

				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
				jdbcWrapper.openSession();

				BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

				Element configuracao = ConfigUtils.getConfigAsXML(codUsuLogado, "PendenciasFinanceiras:" + resourceID);

				if (configuracao == null) {
					configuracao = getDefaultConfigPendenciasFinanceiras();
				}

				Preferencias preferencias = getPreferencias(configuracao);

				Timestamp dtVencIni = null;
				Timestamp dtVencFin = null;
				BigDecimal recDesp = null;
				String realProvisao = null;
				String agrupamento = "M"; // Mensal
				boolean setaDataFinal = false;

				Element configFiltro = ConfigUtils.getConfigAsXML(codUsuLogado, "FiltroFinan:" + resourceID);

				if (configFiltro != null) {
					Element filtro = configFiltro.getChild("filtro");
					if (filtro != null) {
						dtVencIni = XMLUtils.getAttributeAsTimestamp(filtro, "vencIni");
						// The end of the due-date range is pushed to the end of that day, so
						// titles due on the last day are still included.
						dtVencFin = XMLUtils.getAttributeAsTimestamp(filtro, "vencFin") != null
								? new Timestamp(
										TimeUtils.getDayEndNotMillisecond(XMLUtils.getAttributeAsTimestamp(filtro, "vencFin").getTime()))
								: null;
						recDesp = getRecDesp(XMLUtils.getAttributeAsBigDecimal(filtro, "recDesp"), codUsuLogado);
						realProvisao = XMLUtils.getAttributeAsString(filtro, "realProv");
					}
				}

				Element configBaixados = configuracao.getChild("baixados");
				if (ehBaixados && configBaixados != null) {
					// Without a "baixados" config, or when pending is chosen, the grouping stays
					// "M" (monthly).
					agrupamento = XMLUtils.getAttributeAsString(configBaixados, "tipoPeriodo");
				}

				String tipoGrafico = "B";
				Element tipoGraficoElem = configuracao.getChild("grafico");
				if (tipoGraficoElem != null) {
					tipoGrafico = XMLUtils.getAttributeAsString(tipoGraficoElem, "tipo");
				}
				boolean ehGraficoBarras = "B".equals(tipoGrafico);

				// fatiaHoje, fatiaVencidos and fatiaAVencer are required in the configuration. The
				// default configuration is used only when the user has none saved.
				Element fatiaHojeElem = XMLUtils.getRequiredChild(configuracao, "fatiaHoje");
				Fatia fatiaHoje = new Fatia();
				fatiaHoje.tipo = "H";
				fatiaHoje.cor = XMLUtils.getAttributeAsBigDecimal(fatiaHojeElem, "corFatia");
				fatiaHoje.dias = BigDecimal.ZERO;

				// Fatias de Vencidos
				Element fatiaVencidosElem = XMLUtils.getRequiredChild(configuracao, "fatiaVencidos");
				BigDecimal corFatiaVencidos = XMLUtils.getAttributeAsBigDecimal(fatiaVencidosElem, "corFatia");
				List<Fatia> fatiasVencidos = getFatiasVencidos(fatiaVencidosElem, corFatiaVencidos);
				if (fatiasVencidos.size() > 0) {
					// Sorted with dias descending by Fatia.compareTo, which the first-match lookup
					// in the loop relies on.
					Collections.sort(fatiasVencidos);
				}

				// Fatias de A Vencer
				Element fatiaAVencerElem = XMLUtils.getRequiredChild(configuracao, "fatiaAVencer");
				BigDecimal corFatiaAVencer = XMLUtils.getAttributeAsBigDecimal(fatiaAVencerElem, "corFatia");
				List<Fatia> fatiasAVencer = getFatiasAVencer(fatiaAVencerElem, corFatiaAVencer);
				if (fatiasAVencer.size() > 0) {
					Collections.sort(fatiasAVencer, new Comparator<Fatia>() {
						@Override
						public int compare(Fatia o1, Fatia o2) {
							return o1.dias.compareTo(o2.dias);
						}

					});
				}

				// TimeUtils.getToday gives midnight. dtFimDia is the end of today, used to compare
				// with settlement timestamps.
				Timestamp dtAgora = new Timestamp(TimeUtils.getToday()); // 00:00:00
				Timestamp dtFimDia = new Timestamp(TimeUtils.getDayEndNotMillisecond(dtAgora.getTime()));

				NativeSql sqlFinan = new NativeSql(jdbcWrapper);
				sqlFinan.appendSql(" SELECT ");
				sqlFinan.appendSql(" 	FIN.NUFIN, ");
				sqlFinan.appendSql(" 	FIN.DHBAIXA, ");
				sqlFinan.appendSql(" 	FIN.DTVENC, ");

				if (ehBaixados) {
					sqlFinan.appendSql(" 	FIN.VLRBAIXA AS VALOR ");
				} else {
					sqlFinan.appendSql(" 	FIN.VLRDESDOB AS VALOR ");
				}

				sqlFinan.appendSql(" FROM TGFFIN FIN ");
				if (codParcMatriz != null) {
					sqlFinan.appendSql(" ,TGFPAR PAR ");
				}

				sqlFinan.appendSql(" WHERE ");
				// Leaves out titles with PROVISAO 'S' that have DHBAIXA set and ORIGEM 'E'.
				sqlFinan.appendSql(" NOT (FIN.PROVISAO = 'S' AND FIN.DHBAIXA IS NOT NULL AND FIN.ORIGEM='E') ");

				if (codParcMatriz != null) {
					sqlFinan.appendSql(" 	AND FIN.CODPARC = PAR.CODPARC ");
					sqlFinan.appendSql(" 	AND PAR.CODPARCMATRIZ = ? ");
					sqlFinan.addParameter(codParcMatriz);
				} else {
					sqlFinan.appendSql(" 	AND FIN.CODPARC = ? ");
					sqlFinan.addParameter(codParc);
				}

				if (ehBaixados) {
					sqlFinan.appendSql(" 	AND (FIN.DHBAIXA IS NOT NULL ");
					if (preferencias.tituloComBaixaFutura) {
						sqlFinan.appendSql(" AND FIN.DHBAIXA <= ? ");
						sqlFinan.addParameter(dtFimDia);
					}

					sqlFinan.appendSql(" ) ");
				} else {
					// When tituloComBaixaFutura is set, pending also includes non-provisional
					// titles settled after today, and settled is limited to settlements up to the
					// end of today. This keeps a future settlement out of the settled totals.
					sqlFinan.appendSql(" 	AND (FIN.DHBAIXA IS NULL ");
					if (preferencias.tituloComBaixaFutura) {
						// Considera Provisões de baixa futura, para não trazer como normal
						sqlFinan.appendSql(" OR (FIN.DHBAIXA > ? AND FIN.PROVISAO = 'N') ");
						sqlFinan.addParameter(dtFimDia);
					}

					sqlFinan.appendSql(" ) ");
				}

				if (recDesp != null) {
					sqlFinan.appendSql(" 	AND FIN.RECDESP = ? ");
					sqlFinan.addParameter(recDesp);
				} else {
					// With no type filter, both receivables (1) and payables (-1) are read, and
					// rows with RECDESP 0 are dropped.
					sqlFinan.appendSql(" 	AND FIN.RECDESP <> 0 ");
				}

				if (realProvisao != null) {
					sqlFinan.appendSql(" 	AND FIN.PROVISAO = ? ");
					sqlFinan.addParameter(realProvisao);
				}

				if (dtVencIni != null) {
					if (ehBaixados) {
						sqlFinan.appendSql(" 	AND FIN.DHBAIXA >= ? ");
					} else {
						sqlFinan.appendSql(" 	AND FIN.DTVENC >= ? ");
					}

					sqlFinan.addParameter(dtVencIni);
				}

				if (dtVencFin != null) {
					if (ehBaixados) {
						sqlFinan.appendSql(" 	AND FIN.DHBAIXA <= ? ");
					} else {
						sqlFinan.appendSql(" 	AND FIN.DTVENC <= ? ");
					}

					sqlFinan.addParameter(dtVencFin);
				}

				// SQL para o critério da Central de Certificação.
				sqlFinan.appendSql("${WHERE_CENTRAL_CERTIFICACAO}");

				if (ehBaixados) {
					sqlFinan.appendSql(" ORDER BY ");
					sqlFinan.appendSql("	FIN.DHBAIXA");
				} else {
					sqlFinan.appendSql(" ORDER BY ");
					sqlFinan.appendSql("	FIN.DTVENC");
				}

				Collection params = new ArrayList();
				Collection<CentralCertificacaoInfo> entidades = new ArrayList();
				entidades.add(new CentralCertificacaoInfo("EMPRESA", "FIN", "CODEMP"));
				entidades.add(new CentralCertificacaoInfo("CENTRO DE RESULTADO", "FIN", "CODCENCUS"));
				entidades.add(new CentralCertificacaoInfo("NATUREZA", "FIN", "CODNAT"));
				entidades.add(new CentralCertificacaoInfo("PROJETO", "FIN", "CODPROJ"));
				entidades.add(new CentralCertificacaoInfo("CONTA BANCÁRIA", "FIN", "CODCTABCOINT"));
				entidades.add(new CentralCertificacaoInfo("PARCEIRO", "FIN", "CODPARC"));
				entidades.add(new CentralCertificacaoInfo("TOP", "FIN", "CODTIPOPER"));

				this.adicionaCriterioCentralCertificacao(codUsuLogado, entidades, params, sqlFinan.getSqlBuf());
				sqlFinan.addParameter(params);
				ResultSet rs = sqlFinan.executeQuery();

				PrazoAndAtrasoMedioParam prazoAndAtrasoMedioParam = new PrazoAndAtrasoMedioParam();
				prazoAndAtrasoMedioParam.codParc = codParc;
				prazoAndAtrasoMedioParam.codParcMatriz = codParcMatriz;
				prazoAndAtrasoMedioParam.codUsuLogado = codUsuLogado;
				prazoAndAtrasoMedioParam.dtAtual = dtFimDia;
				prazoAndAtrasoMedioParam.dtVencFin = dtVencFin;
				prazoAndAtrasoMedioParam.dtVencIni = dtVencIni;
				prazoAndAtrasoMedioParam.dwfEntityFacade = dwfEntityFacade;
				prazoAndAtrasoMedioParam.ehBaixados = ehBaixados;
				prazoAndAtrasoMedioParam.jdbc = jdbcWrapper;
				prazoAndAtrasoMedioParam.realProvisao = realProvisao;
				prazoAndAtrasoMedioParam.tituloComBaixaFutura = preferencias.tituloComBaixaFutura;

				// Verifica se quando for nulo seta Receita/Despesa
				if (recDesp == null || recDesp.intValue() == 1) {
					prazoAndAtrasoMedioParam.prazosPag = new Element("prazoPagRec");
					prazoAndAtrasoMedioParam.ehReceita = true;
					buildPrazoAndAtrasoMedio(prazoAndAtrasoMedioParam);
					ctx.getBodyElement().addContent(prazoAndAtrasoMedioParam.prazosPag);
				}
				if (recDesp == null || recDesp.intValue() == -1) {
					prazoAndAtrasoMedioParam.prazosPag = new Element("prazoPagDesp");
					prazoAndAtrasoMedioParam.ehReceita = false;
					buildPrazoAndAtrasoMedio(prazoAndAtrasoMedioParam);
					ctx.getBodyElement().addContent(prazoAndAtrasoMedioParam.prazosPag);
				}

				Collection<Financeiro> financeirosHoje = new ArrayList<Financeiro>();
				Map<Fatia, Collection<Financeiro>> financeirosVencidosPorFatia = new TreeMap<Fatia, Collection<Financeiro>>();
				Map<Fatia, Collection<Financeiro>> financeirosAVencerPorFatia = new TreeMap<Fatia, Collection<Financeiro>>();
				Map<String, Collection<Financeiro>> financeirosPorPeriodo = new LinkedHashMap<String, Collection<Financeiro>>();

				SimpleDateFormat sdfMMMyy = new SimpleDateFormat("MMM/yy");
				SimpleDateFormat sdfyyyy = new SimpleDateFormat("yyyy");

				Map<String, Element> resultBaixados = new LinkedHashMap<String, Element>();
				Calendar dataIni = new GregorianCalendar();
				dataIni.setFirstDayOfWeek(Calendar.SUNDAY);
				Calendar dataFin = new GregorianCalendar();
				dataFin.setFirstDayOfWeek(Calendar.SUNDAY);
				BigDecimal vlrDesdob = BigDecimal.ZERO;
				String strData = null;
				Calendar dtCur = new GregorianCalendar();
				dtCur.setFirstDayOfWeek(Calendar.SUNDAY);

				Calendar dataBD = new GregorianCalendar();
				dataBD.setFirstDayOfWeek(Calendar.SUNDAY);

				if (dtVencFin == null) {
					setaDataFinal = true;
				}

				while (rs.next()) {
					Financeiro financeiro = new Financeiro();
					financeiro.nuFin = rs.getBigDecimal("NUFIN");
					financeiro.dtVenc = rs.getTimestamp("DTVENC");
					financeiro.dhBaixa = rs.getTimestamp("DHBAIXA");
					financeiro.vlrDesdob = rs.getBigDecimal("VALOR");

					// Without a start filter, the start of the period is the first row's date.
					// This depends on ORDER BY DHBAIXA or DTVENC, which makes the first row the
					// earliest.
					if (dtVencIni == null) {
						if (ehBaixados) {
							dtVencIni = financeiro.dhBaixa;
						} else {
							dtVencIni = financeiro.dtVenc;
						}
					}

					// Without an end filter, each row overwrites the end, so after the loop it
					// holds the last, latest date in the ordered result.
					if (setaDataFinal) {
						if (ehBaixados) {
							dtVencFin = financeiro.dhBaixa;
						} else {
							dtVencFin = financeiro.dtVenc;
						}
					}

					if (ehBaixados) {
						// In settled mode the query keeps only rows with DHBAIXA IS NOT NULL, so
						// this timestamp is never null here.
						dataBD.setTimeInMillis(rs.getTimestamp("DHBAIXA").getTime());

						dataIni.setTimeInMillis(dataBD.getTimeInMillis());
						dataFin.setTimeInMillis(dataBD.getTimeInMillis());

						vlrDesdob = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VALOR"));

						if ("M".equals(agrupamento)) {
							strData = sdfMMMyy.format(dataBD.getTime());
							dataIni.set(Calendar.DAY_OF_MONTH, 1);
							dataFin.set(Calendar.DAY_OF_MONTH, dataFin.getActualMaximum(Calendar.DAY_OF_MONTH));
						} else if ("Q".equals(agrupamento)) {
							// Half-month grouping: days 1 to 15 form the first half and day 16 to
							// the month's last day form the second.
							if (dataBD.get(Calendar.DAY_OF_MONTH) <= 15) {
								strData = "1ª Q. " + sdfMMMyy.format(dataBD.getTime());
								dataIni.set(Calendar.DAY_OF_MONTH, 1);
								dataFin.set(Calendar.DAY_OF_MONTH, 15);
							} else {
								strData = "2ª Q. " + sdfMMMyy.format(dataBD.getTime());
								dataIni.set(Calendar.DAY_OF_MONTH, 16);
								dataFin.set(Calendar.DAY_OF_MONTH, dataFin.getActualMaximum(Calendar.DAY_OF_MONTH));
							}
						} else if ("S".equals(agrupamento)) {
							strData = dataBD.get(Calendar.WEEK_OF_YEAR) + "ª Sem " + sdfyyyy.format(dataBD.getTime());
							// Moves back to the Sunday that starts the week: DAY_OF_WEEK is 1 for
							// Sunday, so a Wednesday (4) goes back 3 days. The next line moves
							// forward 7 - DAY_OF_WEEK days to Saturday.
							dataIni.add(Calendar.DAY_OF_MONTH, ((dataIni.get(Calendar.DAY_OF_WEEK) - 1) * -1));
							dataFin.add(Calendar.DAY_OF_MONTH, 7 - dataFin.get(Calendar.DAY_OF_WEEK));
						}

						// Adds this value to the total already stored under the same period label.
						// The element is replaced on every row, and LinkedHashMap keeps the
						// periods in first-seen date order.
						if (resultBaixados.containsKey(strData)) {
							Element lastElement = resultBaixados.get(strData);

							vlrDesdob = vlrDesdob.add(XMLUtils.getAttributeAsBigDecimal(lastElement, "value"));
						}

						Element financElem = new Element("financeiros");
						financElem.setAttribute("value", vlrDesdob.toString());
						financElem.setAttribute("strData", strData);
						resultBaixados.put(strData, financElem);

						if (financeirosPorPeriodo.containsKey(strData)) {
							financeirosPorPeriodo.get(strData).add(financeiro);
						} else {
							Collection<Financeiro> fins = new ArrayList<Financeiro>();
							fins.add(financeiro);

							financeirosPorPeriodo.put(strData, fins);
						}
					} else {
						// The difference is the due date minus today in whole days: negative means
						// overdue and zero means today. A null due date is treated as today, so
						// that title lands in financeirosHoje.
						int diferencaEmDias = TimeUtils.getDifference(
								financeiro.dtVenc != null ? financeiro.dtVenc : dtAgora, dtAgora, false);

						Fatia fatia = null;

						// VENCIDOS
						if (diferencaEmDias < 0) {
							for (Fatia fatiaVencida : fatiasVencidos) {
								// fatiasVencidos is sorted with dias descending, toward more
								// negative values. The first slice whose dias is at or below the
								// difference wins. With slices -5, -15 and -30, a title 10 days
								// overdue (-10) falls in -15.
								if (diferencaEmDias >= fatiaVencida.dias.intValue()) {
									fatia = fatiaVencida;
									break;
								}
							}

							if (fatia == null) {
								fatia = new Fatia();
								fatia.tipo = "V";
								fatia.cor = corFatiaVencidos;
								// Catch-all slice for titles older than every configured slice.
								// The sentinel -9999 makes it the last key in the TreeMap order.
								// superiorA holds the last, most negative configured limit, or
								// zero when none is configured.
								fatia.dias = BigDecimalUtil.valueOf(-9999L);

								if (!fatiasVencidos.isEmpty()) {
									fatia.superiorA = fatiasVencidos.get(fatiasVencidos.size() - 1).dias;
								} else {
									fatia.superiorA = BigDecimal.ZERO;
								}
							}

							if (fatia != null) {
								Collection<Financeiro> financeiros = financeirosVencidosPorFatia.get(fatia);

								if (financeiros == null) {
									financeiros = new ArrayList<Financeiro>();
									financeirosVencidosPorFatia.put(fatia, financeiros);
								}

								financeiros.add(financeiro);
							}
						} else if (diferencaEmDias > 0) {// A vencer
							for (Fatia fatiaAVencer : fatiasAVencer) {
								// fatiasAVencer is sorted with dias ascending, so the first slice
								// whose dias is at or above the difference is the tightest one.
								// With slices 7 and 30, a title due in 10 days falls in 30.
								if (diferencaEmDias <= fatiaAVencer.dias.intValue()) {
									fatia = fatiaAVencer;
									break;
								}
							}

							if (fatia == null) {
								fatia = new Fatia();
								fatia.tipo = "A";
								fatia.cor = corFatiaAVencer;
								// Catch-all slice for titles beyond every configured slice. It
								// uses the sentinel 9999, and superiorA holds the largest
								// configured limit, or zero.
								fatia.dias = BigDecimalUtil.valueOf(9999L);

								if (!fatiasAVencer.isEmpty()) {
									fatia.superiorA = fatiasAVencer.get(fatiasAVencer.size() - 1).dias;
								} else {
									fatia.superiorA = BigDecimal.ZERO;
								}
							}

							if (fatia != null) {
								Collection<Financeiro> financeiros = financeirosAVencerPorFatia.get(fatia);

								if (financeiros == null) {
									financeiros = new ArrayList<Financeiro>();
									financeirosAVencerPorFatia.put(fatia, financeiros);
								}

								financeiros.add(financeiro);
							}
						} else { // HOJE
							financeirosHoje.add(financeiro);
						}
					}
				}

				if (ehBaixados) {
					if (dtVencIni != null && dtVencFin != null) {
						Calendar calInicial = new GregorianCalendar();
						calInicial.setTimeInMillis(dtVencIni.getTime());
						Calendar calFinal = new GregorianCalendar();
						calFinal.setTimeInMillis(dtVencFin.getTime());

						resultBaixados = preencheValoresNulos(agrupamento, calInicial, calFinal, resultBaixados);
					}
					builBaixados(ctx.getBodyElement(), resultBaixados, financeirosPorPeriodo);
				} else {
					builPendentes(ctx.getBodyElement(), fatiasAVencer, financeirosAVencerPorFatia, fatiasVencidos,
							financeirosVencidosPorFatia, financeirosHoje, tipoGrafico, ehGraficoBarras, fatiaHoje,
							corFatiaAVencer, corFatiaVencidos);
				}

				ctx.getBodyElement().setAttribute("tipoGrafico", tipoGrafico);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// Both sessions are closed even on failure. hnd stays null when CODPARC is absent.
			JapeSession.close(hnd);

			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
	}

	/* ---------------------- */
	/* FIM ABA PENDÊNCIAS FINANCEIRAS */
	/* ---------------------- */

	private static class PrazoAndAtrasoMedioParam {
		private EntityFacade dwfEntityFacade;
		private JdbcWrapper jdbc;
		private Element prazosPag;
		private BigDecimal codParc;
		private BigDecimal codParcMatriz;
		private boolean ehReceita;
		private BigDecimal codUsuLogado;
		private String realProvisao;
		private boolean ehBaixados;
		private Timestamp dtAtual;
		private Timestamp dtVencIni;
		private Timestamp dtVencFin;
		private boolean tituloComBaixaFutura;
	}

}
