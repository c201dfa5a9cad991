package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralFaturamento;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.eventos.liberacao.EventosLiberacao;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.UsuarioUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.JasperReportsUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.jdom.Element;

@SuppressWarnings("unchecked" )
public class SelecaoDocumentoSPBean implements SessionBean {

	private SessionContext sessionContext;

	// Guarda o TipoOperacao usado no Faturamento
	public void salvarTipOperFaturamento(ServiceContext ctx) throws MGEModelException {

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			final Element config = XMLUtils.getRequiredChild(ctx.getRequestBody(), "config");
			final String id = XMLUtils.getRequiredAttributeAsString(config, "resourceID");
			final Element tipoOperacao = XMLUtils.getRequiredChild(config, "codTipOper");
			// The config is stored per user and per screen under the key "TipOperFat:" plus
			// resourceID.
			ConfigUtils.salvarConfig(((AuthenticationInfo) ctx.getAutentication()).getUserID(), "TipOperFat:" + id, tipoOperacao);

			// If the operation type cannot be read or found, the two extra response fields are
			// left out. The config saved above stays saved.
			try {
				BigDecimal codTipOper = XMLUtils.getRequiredContentAsBigDecimal(tipoOperacao);
				DynamicVO topVO = ComercialUtils.getTipoOperacao(codTipOper);
				XMLUtils.addContentElement(ctx.getBodyElement(), "alteraContaFaturamento", topVO.asInt("ATUALFIN") != 0);
				XMLUtils.addContentElement(ctx.getBodyElement(), "tipMov", topVO.asString("TIPMOV"));
			} catch (Exception ignored) {
			}
		} catch (Exception e) {
			throwMGEModelException(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		sessionContext = ctx;
	}

	// Valida os pedidos e gera um relatório PDF com os avisos e erros

	public void validarPedidos(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element notasElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "notas");
			List notasElemList = notasElem.getChildren("nota");
			Collection rowsPrincipal = new ArrayList();
			Collection rowsMensagens = new ArrayList();
			Collection rowsErros = new ArrayList();
			Collection<BigDecimal> notasComMensagens = new HashSet<BigDecimal>();
			Collection<BigDecimal> notasComErros = new HashSet<BigDecimal>();
			Collection<BigDecimal> pedidosConfirmadas = new ArrayList();
			boolean bloqueiaMatriz = MGECoreParameter.getParameterAsBoolean("com.bloqueia.venda.prazo.parc.matriz");

			Iterator ite = notasElemList.iterator();

			while (ite.hasNext()) {
				Element notaElement = (Element) ite.next();
				final BigDecimal nuNota = XMLUtils.getRequiredContentAsBigDecimal(notaElement);
				final DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

				// Notes already in status "L" are skipped entirely. They add nothing to the report
				// or to the confirmed count.
				if ("L".equals(cabVO.asString("STATUSNOTA"))) {
					continue;  // Confirmando uma nota já confirmada não gera nenhuma mensagem
				}

				// When a partner is not blocked but still has a block reason, that reason is shown
				// only as a warning.
				if (!"S".equals(cabVO.asString("Parceiro.BLOQUEAR")) && cabVO.asString("Parceiro.MOTBLOQ") != null) {
					Map columns = new HashMap();
					columns.put("NUNOTA", nuNota);
					columns.put("MENSAGEM", cabVO.asString("Parceiro.MOTBLOQ"));
					rowsMensagens.add(columns);
					notasComMensagens.add(nuNota);
				}


				// For consumer or cash sales, a blocked partner's reason becomes an error. Credit
				// sales are handled below, with their own message.
				if (ComercialUtils.consumidorOuAVista(cabVO) && "S".equals(cabVO.asString("Parceiro.BLOQUEAR")) && cabVO.asString("Parceiro.MOTBLOQ") != null) {
					Map columns = new HashMap();
					columns.put("NUNOTA", nuNota);
					columns.put("MENSAGEM", cabVO.asString("Parceiro.MOTBLOQ"));
					rowsErros.add(columns);
					notasComErros.add(nuNota);
				}

				// The partner's payment term is checked only when the negotiation type validates
				// client terms. A null PRAZOPAG is skipped, and only zero blocks the sale.
				if ("S".equals(cabVO.asString("TipoNegociacao.VALPRAZOCLIENTE")) && cabVO.getProperty("Parceiro.PRAZOPAG") != null && cabVO.asInt("Parceiro.PRAZOPAG") == 0) {
					Map columns = new HashMap();
					columns.put("NUNOTA", nuNota);
					columns.put("MENSAGEM", "Prazo bloqueado no cadastro de Parceiros.");
					rowsErros.add(columns);
					notasComErros.add(nuNota);
				}


				if (!ComercialUtils.consumidorOuAVista(cabVO)) {
					if ("S".equals(cabVO.asString("Parceiro.BLOQUEAR"))) {
						Map columns = new HashMap();
						columns.put("NUNOTA", nuNota);
						columns.put("MENSAGEM", "Venda à prazo bloqueada. Motivo: " + cabVO.asString("Parceiro.MOTBLOQ"));
						rowsErros.add(columns);
						notasComErros.add(nuNota);
					} else if (bloqueiaMatriz && (cabVO.asInt("Parceiro.CODPARCMATRIZ") != 0 && cabVO.asInt("Parceiro.CODPARCMATRIZ") != cabVO.asInt("CODPARC"))) {

						DynamicVO matrizVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{cabVO.asBigDecimal("Parceiro.CODPARCMATRIZ")});

						if ("S".equals(matrizVO.asString("BLOQUEAR"))) {

							Map columns = new HashMap();
							columns.put("NUNOTA", nuNota);
							columns.put("MENSAGEM", "Venda à prazo bloqueada pela Matriz. Motivo: " + matrizVO.asString("MOTBLOQ"));
							rowsErros.add(columns);
							notasComErros.add(nuNota);
						}
					}
				}

				// A fresh bus is built for every note, so messages and errors never carry over
				// from one note to the next. It is set to silent validation and loaded with the
				// silent confirmation rules.
				final BarramentoRegra barramento = BarramentoRegra.build(CentralFaturamento.class, "regrasConfirmacaoSilenciosa.xml", AuthenticationInfo.getCurrent());
				barramento.setValidarSilencioso(true);

				//Garante que a confirmação não tente confirmar notas já com erro de validações
				if (!notasComErros.contains(nuNota)) {
					final JdbcWrapper finalJdbcReference = jdbc;
					// Each note is confirmed in its own transaction. When the rule bus collects
					// any error, the block throws CanceledTransactionException, so that note's
					// confirmation is rolled back and the remaining notes still go ahead.
					hnd.execWithTX(new JapeSession.TXBlock() {
						public void doWithTx() throws Exception {
							// An exception from confirmarNota is caught and added to the bus
							// errors rather than passed up, which means it reaches the error rows
							// of the report and the rollback below.
							try {
								JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
								PrePersistEntityState pre = ConfirmacaoNotaHelper.confirmarNota(cabVO.asBigDecimal("NUNOTA"), barramento, true);

								// A note counts as confirmed only when its new status is "L" and
								// the bus holds no errors. A note that reaches "L" with errors is
								// rolled back anyway, so counting it would inflate
								// pedidosConfirmados.
								if ("L".equals(pre.getNewVO().asString("STATUSNOTA")) && barramento.getErros().isEmpty()) {
									pedidosConfirmadas.add(cabVO.asBigDecimal("NUNOTA"));
								}

							} catch (Exception e) {
								barramento.getErros().add(e);
							}

							if (!barramento.getErros().isEmpty()) {
								throw (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR, "COM_E00158", new JapeSession.CanceledTransactionException());
							}

							if (!barramento.getLiberacoesSolicitadas().isEmpty()) {
								for (LiberacaoSolicitada liberacao : barramento.getLiberacoesSolicitadas()) {
									barramento.addMensagem("Solicitada liberação de limites para o evento: " + liberacao.getEvento() + " - " + EventosLiberacao.getDescricao(liberacao.getEvento(), finalJdbcReference));
								}
							}
						}
					});
				}


				// A note with no bus messages and no bus errors is left out of the report, even
				// when it already has rows from the partner checks above. Those rows then have no
				// main row to attach to.
				if (barramento.getMensagens().isEmpty() && barramento.getErros().isEmpty()) {
					continue;
				}

				// The main row is the report's data source. The warning and error rows are passed
				// as the DS_AVISOS and DS_ERROS parameters and are linked to it through NUNOTA.
				Map columns = new HashMap();
				columns.put("NUNOTA", nuNota);
				columns.put("NUMNOTA", cabVO.asBigDecimal("NUMNOTA"));
				columns.put("CODPARC", cabVO.asBigDecimal("CODPARC"));
				columns.put("NOMEPARC", cabVO.asString("Parceiro.NOMEPARC"));
				rowsPrincipal.add(columns);

				if (!barramento.getMensagens().isEmpty()) {
					for (Object mensagem : barramento.getMensagens()) {
						// CRLF is replaced before LF, so a Windows line break becomes one space
						// instead of two.
						String msg = StringUtils.replaceString((String) mensagem, "\r\n", " ");
						msg = StringUtils.replaceString(msg, "\n", " ");
						columns = new HashMap();
						columns.put("NUNOTA", nuNota);
						columns.put("MENSAGEM", msg);
						rowsMensagens.add(columns);
						notasComMensagens.add(nuNota);
					}
				} else if (!notasComMensagens.contains(nuNota)) {
					columns = new HashMap();
					columns.put("NUNOTA", nuNota);
					columns.put("MENSAGEM", "Não há mensagens de aviso.");
					rowsMensagens.add(columns);
				}
				if (!barramento.getErros().isEmpty()) {
					Iterator errosIte = barramento.getErros().iterator();

					while (errosIte.hasNext()) {
						Exception e = (Exception) errosIte.next();
						e.printStackTrace();
						// An exception with no message is reported by its simple class name, for
						// example "Erro em: NullPointerException.".
						String mensagem = e.getMessage() == null ? "Erro em: " + e.getClass().getSimpleName() + "." : e.getMessage();
						columns = new HashMap();
						columns.put("NUNOTA", nuNota);
						columns.put("MENSAGEM", mensagem);
						rowsErros.add(columns);
						notasComErros.add(nuNota);
					}
				} else if (!notasComErros.contains(nuNota)) {
					columns = new HashMap();
					columns.put("NUNOTA", nuNota);
					columns.put("MENSAGEM", "Não há mensagens de erro.");
					rowsErros.add(columns);
				}
			}

			// The confirmed count is always returned, even when there is nothing to report. In
			// that case the method returns early and sends no PDF.
			serviceCtx.getBodyElement().setAttribute("pedidosConfirmados", String.valueOf(pedidosConfirmadas.size()));
			// No main rows means no note produced a bus message or error, so the reports are not
			// compiled and the response carries no data.
			if (rowsPrincipal.isEmpty()) {
				return;
			}

			JasperReport report = JasperReportsUtils.compileReport(JRXmlLoader.load(serviceCtx.getServletContext().getResourceAsStream("WEB-INF/resources/reports/validacoesPedidos.jrxml")));
			JasperReport subReportAvisos = JasperReportsUtils.compileReport(JRXmlLoader.load(serviceCtx.getServletContext().getResourceAsStream("WEB-INF/resources/reports/validacoesPedidos_sub_avisos.jrxml")));
			JasperReport subReportErros = JasperReportsUtils.compileReport(JRXmlLoader.load(serviceCtx.getServletContext().getResourceAsStream("WEB-INF/resources/reports/validacoesPedidos_sub_erros.jrxml")));

			Map parametrosRelatorio = new HashMap();
			JRMapCollectionDataSource jrDs = new JRMapCollectionDataSource(rowsPrincipal);
			parametrosRelatorio.put("DS_AVISOS", rowsMensagens);
			parametrosRelatorio.put("DS_ERROS", rowsErros);
			parametrosRelatorio.put("SUBREPORT_AVISOS", subReportAvisos);
			parametrosRelatorio.put("SUBREPORT_ERROS", subReportErros);
			parametrosRelatorio.put("PDIR_MODELO", MGECoreParameter.getParameter("os.diretorio.modelos"));
			JasperPrint jasperPrint = JasperFillManager.fillReport(report, parametrosRelatorio, jrDs);
			byte[] pdf = JasperExportManager.exportReportToPdf(jasperPrint);
			serviceCtx.setResponseData(pdf);
		} catch (JRException e) {
			// Report loading and filling errors are turned into a single model exception that
			// includes the Jasper message.
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00157", new MGEModelException("Ocorreu um erro ao gerar o relatório de avisos e erros da validação de pedidos:\n\n" + e.getMessage()));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	// Validações realizadas para validar a data de um faturamento retroativo

	public void validaDtFaturamentoRetroativa(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();

			Element faturamento = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "faturamento");
			Timestamp dtFaturamento = XMLUtils.getRequiredAttributeAsTimestamp(faturamento, "dtFat");
			String tipMovDest = XMLUtils.getRequiredAttributeAsString(faturamento, "tipMovDest");
			// The time of day is cleared, so the comparison with today is by calendar day only.
			dtFaturamento = new Timestamp(TimeUtils.clearTime(dtFaturamento.getTime()));

			boolean isDtRetro = dtFaturamento.getTime() < TimeUtils.getToday();

			boolean validado = true;
			boolean pedirGerente = false;
			String mensagem = null;

			if (isDtRetro) {

				boolean fatRetro = (Boolean) MGECoreParameter.getParameter("com.permite.fat.data.retroativa");

				// When retroactive billing is allowed, the user also needs manager type "E".
				// Without it, the date is not validated and the client is told to ask a manager.
				if (fatRetro) {
					DynamicVO usuVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", AuthenticationInfo.getCurrent().getUserID());
					String tiposDeGerente = UsuarioUtil.getTiposDeGerente(usuVO.asBigDecimal("CODUSU"));
					if (tiposDeGerente.indexOf("E") < 0) {
						validado = false;
						pedirGerente = true;
					}
				} else {
					// When retroactive billing is not allowed, only sales ("V") may use a past
					// date, and only if no sale or return ("V"/"D") was billed after the end of
					// the chosen day.
					if ("V".equals(tipMovDest)) {

						jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

						NativeSql queDtMax = new NativeSql(jdbc);
						queDtMax.appendSql("SELECT MAX(DTFATUR) ");
						queDtMax.appendSql("FROM TGFCAB CAB ");
						queDtMax.appendSql("WHERE CAB.DTFATUR > :DTFAT ");
						queDtMax.appendSql("AND CAB.TIPMOV IN ('V','D') ");
						// The day end is used so that bills later on the same day do not count as
						// "after".
						queDtMax.setNamedParameter("DTFAT", new Timestamp(TimeUtils.getDayEnd(dtFaturamento.getTime())));

						Timestamp maiorDtfat = null;
						ResultSet rset = queDtMax.executeQuery();

						if (rset.next()) {
							maiorDtfat = rset.getTimestamp(1);
						}

						if (maiorDtfat != null) {
							if (maiorDtfat.getTime() > dtFaturamento.getTime()) {
								mensagem = "Existe faturamento posterior a esta data!";
								validado = false;
							}
						}
					} else {
						mensagem = "Data anterior a data do servidor!";
						validado = false;
					}
				}
			}

			Element dtFat = new Element("dtFat");
			XMLUtils.setAttibuteValue(dtFat, "validada", validado);
			XMLUtils.setAttibuteValue(dtFat, "pedirGerente", pedirGerente);

			// The message attribute is written only when a message was set. Both validated and
			// pedirGerente are always written.
			if (StringUtils.getEmptyAsNull(mensagem) != null) {
				XMLUtils.setAttibuteValue(dtFat, "mensagem", mensagem);
			}

			serviceCtx.getBodyElement().addContent(dtFat);


		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}

	// Obtem permissões da tela
	public void getPermissoesSeguranca(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element params = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "params");

			final Collection<Element> siglasList = params.getChildren();
			final Element acessos = new Element("acessos");

			for (final Element sig : siglasList) {
				String strSigla = XMLUtils.getContentAsString(sig);
				// The user ID is read on every pass, but it does not change within the loop.
				final BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
				final String hasAccess = UsuarioUtil.AcessosCadastroUsuario.permitirSigla(strSigla, codUsuLogado, dwfEntityFacade) ? "S" : "N";
				Element sigla = new Element("sigla");
				XMLUtils.addAttributeElement(sigla, "id", strSigla);
				XMLUtils.addAttributeElement(sigla, "hasAccess", hasAccess);
				acessos.addContent(sigla);
			}

			serviceCtx.getBodyElement().addContent(acessos);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * The default form uses alias "TP" and leaves out the user-group branches.
	 */
	private String criterioRestricaoTOP() {
		return criterioRestricaoTOP("TP", false);
	}

	/**
	 * The result contains "?" placeholders in this order: user, restriction type, restriction
	 * type, user, restriction type. When addGrupoUsuario is true, the group branches add a user
	 * placeholder inside the first and third subqueries. The group branches refer to the "TPO"
	 * alias directly.
	 */
	private String criterioRestricaoTOP(String alias, boolean addGrupoUsuario) {
		StringBuffer sql = new StringBuffer();
		sql.append(" AND NOT EXISTS (SELECT 1 FROM TGFREP R WHERE R.CODTIPOPER = TP.CODTIPOPER AND R.CODCOLREST = ? AND R.RESTRICAO = 'N' AND R.TIPREST = ? ");
		if (addGrupoUsuario) {
			sql.append(" UNION ALL SELECT 1 FROM TGFREP R INNER JOIN TSIUSU USU ON USU.CODGRUPO = R.CODCOLREST WHERE R.CODTIPOPER = TPO.CODTIPOPER AND USU.CODUSU = ? AND R.RESTRICAO = 'N' AND R.TIPREST = 'O'");
		}
		sql.append(" ) AND ( ");
		sql.append("   NOT EXISTS (SELECT 1 FROM TGFREP E WHERE E.CODTIPOPER = TP.CODTIPOPER AND E.RESTRICAO = 'S' AND E.TIPREST = ?");
		if (addGrupoUsuario) {
			sql.append("   UNION ALL SELECT 1 FROM TGFREP E WHERE E.CODTIPOPER = TPO.CODTIPOPER AND E.RESTRICAO = 'S' AND E.TIPREST = 'O'");
		}
		sql.append(" ) ");
		sql.append("   OR EXISTS (SELECT 1 FROM TGFREP EA WHERE EA.CODTIPOPER = TP.CODTIPOPER AND EA.CODCOLREST = ? AND EA.RESTRICAO = 'S' AND EA.TIPREST = ?");
		if (addGrupoUsuario) {
			sql.append("   UNION ALL SELECT 1 FROM TGFREP R INNER JOIN TSIUSU USU ON USU.CODGRUPO = R.CODCOLREST WHERE R.CODTIPOPER = TPO.CODTIPOPER  AND USU.CODUSU = ? AND R.RESTRICAO = 'S' AND R.TIPREST = 'O'");
		}
		sql.append("  )) ");
		// Every "TP." in the built text is replaced by the given alias.
		StringUtils.replaceString("TP.", alias + ".", sql, true);
		return sql.toString();
	}

}
