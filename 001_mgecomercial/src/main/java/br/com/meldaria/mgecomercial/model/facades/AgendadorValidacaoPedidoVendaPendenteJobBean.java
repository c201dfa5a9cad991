/*
 * Confirms pending sales orders for each due "PED" task schedule and reports the outcome. Each
 * schedule's XML filters narrow the list of open orders, and each order goes through
 * CACHelper.processarConfirmacao. A native query then checks whether the order now has STATUSNOTA
 * 'L'. Orders that are still open and have requested approvals are grouped by approver user, and
 * an async task sends them notifications. A summary e-mail is queued for the configured addresses
 * and the next run is booked. Each phase opens and closes its own JapeSession. One JDBC session
 * stays open across all schedules so the status-check statement can be reused.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDFilaMensagemVO;
import br.com.meldaria.modelcore.helper.AgendamentoTarefaHelper;
import br.com.meldaria.modelcore.util.AsyncAction;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.ejb.SessionBean;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.jdom.Element;

public class AgendadorValidacaoPedidoVendaPendenteJobBean extends BaseSPBean implements SessionBean
{
	/**
	 * TIPOAGE value that selects the schedules, also passed to agendaProximoDisparo when the next
	 * run is booked.
	 */
	private static final String TIPO_AGENDAMENTO = "PED";

	public void onSchedule() throws Exception, MGEModelException{
		JapeSession.SessionHandle hnd = null;
		Collection<DynamicVO> agendamentosTarefa = null;
		// The single "now" used for both finder bounds and for the date in the e-mail subject.
		Timestamp dtAtual = new Timestamp( System.currentTimeMillis() );

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		// Default pause in milliseconds after each order. A PAUSACONFAUTO parameter with INTEIRO
		// 2000, for example, makes the job wait two seconds per order.
		long sleepBetweenOrders = 500;

		try {
			hnd = JapeSession.open();

			StringBuffer whereBuf = new StringBuffer();
			// A null ATIVO counts as active.
			whereBuf.append( " nullValue(this.ATIVO,'S') = 'S' AND " );
			whereBuf.append( " this.TIPOAGE = ? AND " );
			// Only schedules with no end (DHULTEXEC, the last run they allow) or an end later than
			// now are picked, together with a next run at or before now.
			whereBuf.append( " (this.DHULTEXEC IS NULL OR this.DHULTEXEC > ?) AND " );
			// In SQL a null DHPROXEXEC fails this comparison, so a schedule with no next run set
			// is not picked.
			whereBuf.append( " (this.DHPROXEXEC <= ? ) ");

			FinderWrapper finder = new FinderWrapper( "AgendamentoTarefa", whereBuf.toString() );
			finder.setFinderArguments(new Object[] { TIPO_AGENDAMENTO, dtAtual, dtAtual });
			agendamentosTarefa = dwfFacade.findByDynamicFinderAsVO(finder);

			// The INTEIRO > 0 filter keeps a zero or negative value from replacing the default,
			// and only the first matching row is read.
			FinderWrapper finderParam = new FinderWrapper("ParametroSistema", "this.CHAVE = 'PAUSACONFAUTO' AND this.INTEIRO > 0");
			Collection cParam = dwfFacade.findByDynamicFinderAsVO(finderParam);

			if (!cParam.isEmpty()){
				DynamicVO paramPausaVO = (DynamicVO) cParam.iterator().next();
				sleepBetweenOrders = paramPausaVO.asLong("INTEIRO");
			}
		}
		catch ( Exception e ) {
			MGEModelException.throwMe( e );
		}
		finally {
			// The session is closed before the order loop, so each later phase works in a fresh
			// session.
			JapeSession.close( hnd );
			hnd = null;
		}

		// Opened once and closed only in the outer finally. It serves both the order listing and
		// every confirmation check for all schedules.
		JdbcWrapper jdbc = null;
		try{
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			final NativeSql sqlChkConf = new NativeSql(jdbc);
			// Returns a row only when the order is already released. Statement reuse lets one
			// prepared statement serve every nuNota.
			sqlChkConf.appendSql("SELECT NUNOTA FROM TGFCAB WHERE NUNOTA = :NUNOTA AND STATUSNOTA = 'L'");
			sqlChkConf.setReuseStatements(true);

			for ( final DynamicVO agendamentoTarefaVO : agendamentosTarefa ) {
				logInfo(agendamentoTarefaVO, "Inicio");
				// A failure for one schedule is logged and the loop moves on. If the order listing
				// fails, the rest of this block is skipped, including booking the next run.
				try {
					// Holders that let the anonymous TXBlock classes below read values set inside
					// this block.
					final FinalWrapper<BigDecimal> nuAgendamento = new FinalWrapper<BigDecimal>();
					final FinalWrapper<Element> configAgendamentoElem = new FinalWrapper<Element>();
					ResultSet rs = null;
					Collection<BigDecimal> notasPendentesConfirmacao = new ArrayList<BigDecimal>();
					int qtdPedidos = 0;

					try {
						hnd = JapeSession.open();

						nuAgendamento.setWrapperReference( agendamentoTarefaVO.asBigDecimal( "NUAGENDAMENTO" ) );
						configAgendamentoElem.setWrapperReference( AgendamentoTarefaHelper.getConfigAgendamento( agendamentoTarefaVO ) );

						// The schedule config is expected to contain a filtersource element,
						// because getChildren is called on it directly.
						Element filterSourceElem = configAgendamentoElem.getWrapperReference().getChild( "filtersource" );
						List filterSourceList = filterSourceElem.getChildren();
						Iterator iterator = filterSourceList.iterator();
						List<String> personalizedFilterExpList = new ArrayList<String>();
						while ( iterator.hasNext() ) {
							Element e = (Element) iterator.next();
							// Only filter entries flagged as current contribute an expression.
							if ( XMLUtils.getAttributeAsBoolean( e, "current" ) ) {
								personalizedFilterExpList.add( StringUtils.getEmptyAsNull( XMLUtils.getContentChildAsString( e, "expression" ) ) );
							}
						}

						StringBuffer criterioPedidoVenda = new StringBuffer();
						criterioPedidoVenda.append( "(this.PENDENTE = 'S' AND this.TIPMOV = 'P' AND this.STATUSNOTA <> 'L')" );
						if ( personalizedFilterExpList != null && !personalizedFilterExpList.isEmpty() ) {
							for ( String personalizedFilterExp : personalizedFilterExpList ) {
								// Each expression is ANDed in its own parentheses. Filters
								// "this.CODEMP = 1" and "this.CODVEND = 5" give "(base) AND
								// (this.CODEMP = 1) AND (this.CODVEND = 5)".
								criterioPedidoVenda.append( " AND (" ).append( personalizedFilterExp ).append( ")" );
							}
						}

						String ordenacao = XMLUtils.getAttributeAsString( configAgendamentoElem.getWrapperReference(), "ordenacao" );
						// A missing attribute or "N" lists the newest orders first. Any other
						// value lists the oldest first.
						if ( ordenacao == null || "N".equals( ordenacao ) ) {
							ordenacao = "DTNEG DESC";
						} else {
							ordenacao = "DTNEG";
						}

						FinderWrapper finder = new FinderWrapper( "CabecalhoNota", criterioPedidoVenda.toString() );
						finder.setOrderBy( ordenacao );
						finder.setBuildExecutableSql( true );
						finder.setCustomColumns( "NUNOTA" );
						finder.setMaxResults( -1 );
						// The finder is run only to build the executable SQL and its returned
						// collection is discarded. The command is then run on the shared JDBC
						// session and reads only NUNOTA.
						dwfFacade.findByDynamicFinderAsVO( finder );

						EntityDAO.ExecutableSQLCommand command = finder.getExecutableSqlCommand();
						long start = System.currentTimeMillis();
						rs = command.exec( jdbc );
						while ( rs.next() ) {
							notasPendentesConfirmacao.add( rs.getBigDecimal( "NUNOTA" ) );
						}

						// Kept for the average time per order in the final log line.
						qtdPedidos = notasPendentesConfirmacao.size();
						logInfo(agendamentoTarefaVO, qtdPedidos + " pedidos serão processados [" + (System.currentTimeMillis() - start) + "ms]");
					}
					finally {
						// Closes the session and the result set even when the listing throws.
						JapeSession.close( hnd );
						JdbcUtils.closeResultSet( rs );

						hnd = null;
					}

					try {
						final StringBuffer pedidosErro = new StringBuffer();
						final StringBuffer pedidosConfirmados = new StringBuffer();
						final StringBuffer pedidosLiberacao = new StringBuffer();
						final HashMap<BigDecimal, ArrayList<DynamicVO>> liberacaoPorUsuario = new HashMap<BigDecimal, ArrayList<DynamicVO>>();
						// With no orders, no authentication context or notification task is
						// created. The e-mail is still queued with placeholder text and the next
						// run is still booked.
						if ( !notasPendentesConfirmacao.isEmpty() ) {
							// confirmação de notas
							AuthenticationInfo auth = new AuthenticationInfo( "SUP", BigDecimal.ZERO, BigDecimal.ZERO, 0 );
							auth.makeCurrent();

							ServiceContext sctx = new ServiceContext( null );
							sctx.setAutentication( auth );
							sctx.makeCurrent();

							CACHelper cacHelper = new CACHelper();
							long start = System.currentTimeMillis();
							int pedidosOK = 0;
							int pedidosNOK = 0;
							int pedidosERR = 0;
							int pedidosLib = 0;
							for ( BigDecimal nuNota : notasPendentesConfirmacao ) {
								try {
									hnd = JapeSession.open();
									// Each order gets its own low-priority session, so a failure
									// touches only that order.
									hnd.setPriorityLevel( JapeSession.LOW_PRIORITY );
									BarramentoRegra bRegras = cacHelper.processarConfirmacao( nuNota );
									// Success is judged by re-reading the order status, not by the
									// rule bus returned above.
									if ( pedidoConfirmado( nuNota, sqlChkConf ) ) {
										pedidosOK++;
										if ( pedidosConfirmados.length() > 0 ) {
											pedidosConfirmados.append( " - " );
										}
										pedidosConfirmados.append( nuNota );
									} else {
										pedidosNOK++;
										Collection<LiberacaoSolicitada> lib = bRegras.getLiberacoesSolicitadas();
										if ( !lib.isEmpty() ) {
											pedidosLib++;
											if ( pedidosLiberacao.length() > 0 ) {
												pedidosLiberacao.append( " - " );
											}
											pedidosLiberacao.append( nuNota );

											// Adds this order's approvals to the per-approver map
											// that the notification task reads.
											AgendadorValidacaoPedidoVendaPendenteJobBean.this.montaLiberacoesPorUsuario( liberacaoPorUsuario, lib );
										}
									}
								}
								catch ( Exception e ) {
									String msg = e.getMessage();
									// When there is no message, the text is built from the class
									// name, the localized message and the stack trace.
									if ( msg == null ) {
										msg = e.getClass().toString();
										msg += ( e.getLocalizedMessage() == null ? "" : ": " + e.getLocalizedMessage() );
										msg += "\n" + ExceptionUtils.getStackTrace( e );
										e.printStackTrace();
									}
									// Errors are separated by newlines. Confirmed and approval
									// lists are separated by " - ", so orders 101 and 102 give
									// "101 - 102".
									if ( pedidosErro.length() > 0 ) {
										pedidosErro.append( "\n" );
									}
									pedidosErro.append( nuNota ).append( " - Mensagem erro: " ).append( msg );
									logInfo(agendamentoTarefaVO, "Erro ao confirmar pedido " + nuNota + " : '" + msg + "'");
									pedidosERR++;
								}
								finally {
									JapeSession.close( hnd );

									hnd = null;
								}

								// The pause also follows failed orders and the last order.
								if ( sleepBetweenOrders > 0 ){
									Thread.sleep( sleepBetweenOrders );
								}
							}

							long time = System.currentTimeMillis() - start;
							// qtdPedidos is above zero here because the list is not empty. For
							// example, 3000 ms over 4 orders logs avg=750.00ms.
							logInfo(agendamentoTarefaVO, String.format( "Final. Tempo [total= %dms, avg=%.2fms] Pedidos OK: %d, Pedidos Erro: %d, Pedidos pend.lib: %d", time, (double)time / (double)qtdPedidos, pedidosOK, pedidosERR, pedidosLib ));
							// The task runs later in its own session and transaction, reading the
							// map only after this loop has filled it. Its failures are logged and
							// not passed back to the job.
							AsyncAction.AsyncTask task = new AsyncAction.AsyncTask( "enviarNotificacoesAgendadorValidacaoPedidoVendaPendenteJob", false, false );

							task.setTaskBody( new Runnable() {
								public void run() {
									JapeSession.SessionHandle hnd = null;

									try {
										hnd = JapeSession.open();
										hnd.execWithTX( new JapeSession.TXBlock() {
											public void doWithTx() throws Exception {
												JdbcWrapper jdbc = null;

												try {
													EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
													jdbc = dwfEntityFacade.getJdbcWrapper();

													LiberacaoAlcadaHelper.enviarNotificacoes( liberacaoPorUsuario, jdbc );
												}
												catch ( Exception e ) {
													// Registered as COM_E00272 and rethrown, so
													// execWithTX and the catch below see the failure.
													throw (Exception)SKError.registry( TSLevel.ERROR, "COM_E00272", new Exception( e ) );
												}
												finally {
													JdbcWrapper.closeSession( jdbc );
												}
											}
										} );
									}
									catch ( Exception e ) {
										logInfo(agendamentoTarefaVO, "Erro ao executar envio de Notificações de Liberação da confirmação de pedidos: "+ e.getMessage( ));
										e.printStackTrace();
									}
									finally {
										JapeSession.close( hnd );
										hnd = null;
									}
								}
							} );
							AsyncAction.addTask( task );

							sctx.unregistry();
							AuthenticationInfo.unregistry();
						}

						// Placeholders make sure every section of the e-mail body has text.
						if ( pedidosConfirmados.length( ) == 0 ) {
							pedidosConfirmados.append( "NENHUM PEDIDO CONFIRMADO" );
						}
						if ( pedidosLiberacao.length( ) == 0 ) {
							pedidosLiberacao.append( "NENHUMA LIBERAÇÃO SOLICITADA" );
						}
						if ( pedidosErro.length( ) == 0 ) {
							pedidosErro.append( "SEM MENSAGEM DE ERRO" );
						}

						StringBuffer corpoEmail = new StringBuffer();

						corpoEmail.append( "PEDIDOS CONFIRMADOS:\n " ).append( pedidosConfirmados );
						corpoEmail.append( "\n\n" ).append( "PEDIDOS COM SOLICITAÇÃO DE LIBERAÇÃO:\n " ).append( pedidosLiberacao );
						corpoEmail.append( "\n\n" ).append( "PEDIDOS COM ERRO:\n " ).append( pedidosErro );

						try {
							hnd = JapeSession.open();
							hnd.execWithTX( new JapeSession.TXBlock() {
								public void doWithTx() throws Exception {
									String email = XMLUtils.getAttributeAsString(configAgendamentoElem.getWrapperReference(), "email");
									// With no address configured, nothing is queued.
									if (StringUtils.getEmptyAsNull(email) != null) {
										StringBuffer assunto = new StringBuffer("PEDIDOS CONFIRMADOS AUTOMATICAMENTE EM: ").append(new SimpleDateFormat("dd/MM/yyyy").format(dtAtual));
										StringBuffer textEmail = new StringBuffer();
										textEmail.append(corpoEmail);
										char[] msgBody = textEmail.toString().toCharArray();

										// Addresses may be separated by commas or semicolons. A
										// value holding two addresses joined by ";" queues two
										// rows.
										String[] emailArr = email.split("[,;]");

										for (String em : emailArr) {
											// Each recipient gets a default-valued queue row of
											// send type "E", status Pendente, with at most 3
											// tries.
											MSDFilaMensagemVO filaVO = (MSDFilaMensagemVO) dwfFacade.getDefaultValueObjectInstance("MSDFilaMensagem", MSDFilaMensagemVO.class);

											filaVO.setCODCON(BigDecimal.ZERO);
											filaVO.setCODMSG(null);
											filaVO.setEMAIL(em);
											filaVO.setSTATUS("Pendente");
											filaVO.setTIPOENVIO("E");
											filaVO.setMAXTENTENVIO(BigDecimalUtil.valueOf(3L));
											filaVO.setMENSAGEM(msgBody);
											filaVO.setASSUNTO(assunto.toString());

											dwfFacade.createEntity("MSDFilaMensagem", filaVO);
										}
									}
								}
							} );
						}
						catch ( Exception e ) {
							// A failure in queuing e-mail is only logged, and booking the next run
							// still happens.
							logInfo(agendamentoTarefaVO, "Erro ao executar envio de e-mails do resultado da confirmação de pedidos: "+ e.getMessage( ));
							e.printStackTrace();
						}
						finally {
							JapeSession.close( hnd );
							hnd = null;
						}

						try {
							hnd = JapeSession.open();
							hnd.execWithTX( new JapeSession.TXBlock() {
								public void doWithTx() throws Exception {
									// The next run is booked in its own transaction, after the
									// orders and the e-mail.
									AgendamentoTarefaHelper.agendaProximoDisparo( nuAgendamento.getWrapperReference( ), TIPO_AGENDAMENTO );
								}
							} );
						}
						catch ( Exception e ) {
							logInfo(agendamentoTarefaVO, "Erro ao agendar próximo disparo da confirmação de pedidos: "+ e.getMessage( ));
							e.printStackTrace();
						}
						finally {
							JapeSession.close( hnd );
							hnd = null;
						}
					}
					catch ( Exception e ) {
						// Errors here are printed but not written through logInfo.
						e.printStackTrace();
					}
				}
				catch ( Exception e ) {
					logInfo(agendamentoTarefaVO, "Erro ao executar confirmação de pedidos: "+ e.getMessage( ));
					e.printStackTrace();
				}
			}
		}
		catch ( Exception e ) {
			MGEModelException.throwMe( e );
		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Prints to standard output, prefixed with the schedule's DESCRICAO so lines from different
	 * schedules can be told apart.
	 */
	private void logInfo(DynamicVO agVO, String msg)
	{
		System.out.println( "[Conf.pedidos '" + agVO.asString("DESCRICAO") + "'] " + msg );
	}

	/**
	 * Reports whether the shared statement finds the order with status 'L'. Only the result set is
	 * closed, so the statement stays available for the next order.
	 */
	private boolean pedidoConfirmado(BigDecimal nuNota, NativeSql sqlChkConf) throws Exception
	{
		ResultSet rset = null;
		try {
			sqlChkConf.setNamedParameter("NUNOTA", nuNota);
			rset = sqlChkConf.executeQuery();
			return rset.next();
		}
		finally {
			JdbcUtils.closeResultSet( rset );
		}
	}

	/**
	 * Groups requested approvals by approver user code and skips those without an approver. Each
	 * entry is the TSILIB record found by key, table, event and sequence. Two approvals for user 7
	 * and one for user 9 give {7: [a, b], 9: [c]}.
	 */
	private void montaLiberacoesPorUsuario( HashMap<BigDecimal, ArrayList<DynamicVO>> liberacaoPorUsuario, Collection<LiberacaoSolicitada> libs ) throws Exception {
		for ( LiberacaoSolicitada lib : libs ) {
			BigDecimal codUsuLib = lib.getLiberador( );

			if ( codUsuLib == null ) {
				continue;
			}
			DynamicVO liberacaoVO = (DynamicVO) LiberacaoAlcadaHelper.buscaTSILIB( lib.getChave( ), lib.getTabela( ), lib.getEvento( ), lib.getSequencia( ) ).getValueObject( );
			ArrayList<DynamicVO> grupoLibs = liberacaoPorUsuario.get( codUsuLib );
			if ( grupoLibs == null ) {
				grupoLibs = new ArrayList<DynamicVO>( );
				liberacaoPorUsuario.put( codUsuLib, grupoLibs );
			}

			grupoLibs.add( liberacaoVO );
		}
	}
}
