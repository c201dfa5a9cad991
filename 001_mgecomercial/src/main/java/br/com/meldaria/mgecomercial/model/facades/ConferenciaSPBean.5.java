package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.util.ProcedureCaller;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgecomercial.model.facades.helpper.DuplicacaoNotaHelper;
import br.com.meldaria.mgecomercial.model.facades.helpper.FaturamentoHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CentralFaturamento;
import br.com.meldaria.modelcore.helper.ConferenciaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class ConferenciaSPBean implements SessionBean {
	private SessionContext context;

	@SuppressWarnings("unchecked")
	private void faturar(ServiceContext ctx, JapeSession.SessionHandle hnd, BigDecimal nuNota,
			BigDecimal nuConf, DynamicVO configConfVO) throws Exception {
		DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
				"CabecalhoNota", new Object[] { nuNota });
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		try {
			JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda",
					Boolean.TRUE);
			// Verifica se ha uma TOP de faturamento configurada.
			BigDecimal codTipoPer = topVO.asBigDecimal("CODTIPOPERDESTINO");
			// Zero is treated the same as null, meaning no invoicing TOP is configured.
			if ((codTipoPer == null) || (codTipoPer.intValue() == 0)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00012", new Exception(
						String.format("Não foi configurada uma TOP de Faturamento na TOP %s.",
								topVO.asBigDecimal("CODTIPOPER"))));
			}

			// Verifica se ha uma serie padrão configurada.
			String serie = (String) MGECoreParameter
					.getParameter("com.serie.padrao.para.faturamento.venda");
			if (StringUtils.getEmptyAsNull(serie) == null) {
				throw (Exception) SKError.registry(
						TSLevel.ERROR,
						"COM_E00013",
						new Exception(
								"Não foi configurada uma Série padrão p/ faturamento no parâmetro \"SERIEVNDPADRAO\" para realizar o faturamento."));
			}

			// Assumes the destination TOP exists; if it does not, next() throws
			// NoSuchElementException, which becomes erroFaturamento.
			DynamicVO topFaturamentoVO = (DynamicVO) EntityFacadeFactory
					.getDWFFacade()
					.findByDynamicFinderAsVO(
							new FinderWrapper("TipoOperacao",
									"this.CODTIPOPER = ?", codTipoPer)).iterator().next();

			Collection<BigDecimal> notasFaturar = new ArrayList<BigDecimal>();
			notasFaturar.add(nuNota);
			CentralFaturamento.ConfiguracaoFaturamento cfg = new CentralFaturamento.ConfiguracaoFaturamento();
			cfg.setCodTipOper(codTipoPer);
			cfg.setTipMovDest(topVO.asString("TIPMOV"));
			cfg.setDtFaturamento(TimeUtils.getNow());
			cfg.setSerie(serie);
			// Transfer movements need a destination company or location, taken from the request, a
			// configured procedure or the client.
			if (("T").equals(topFaturamentoVO.asString("TIPMOV"))) {
				Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
				BigDecimal codLocalDest = XMLUtils.getAttributeAsBigDecimal(param, "codLocalDest");
				BigDecimal codEmpDestTransf = XMLUtils.getAttributeAsBigDecimal(param, "codEmpDest");
				// Values sent in the request take priority. The parameterised procedure is
				// consulted only when both are absent.
				if (codLocalDest != null || codEmpDestTransf != null) {
					cfg.setCodLocalDestTransf(codLocalDest);
					cfg.setCodEmpDestTransf(codEmpDestTransf);
				} else {
					String nomeProcedure = StringUtils.getEmptyAsNull(MGECoreParameter.getParameterAsString("mgecom.nome.proc.define.emp.local.destino"));
					if (nomeProcedure != null) {
						JdbcWrapper jdbc = null;
						EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
						ProcedureCaller procCaller = new ProcedureCaller(nomeProcedure);
						procCaller.addInputParameter(nuNota);
						procCaller.addInputParameter(nuConf);
						procCaller.addOutputParameter(Types.NUMERIC, "CODEMP");
						procCaller.addOutputParameter(Types.NUMERIC, "CODLOCAL");
						try {
							jdbc = dwfEntityFacade.getJdbcWrapper();
							jdbc.openSession();
							procCaller.execute(jdbc.getConnection());
							// The procedure's result is used when either output is non-empty, so a
							// company may be set with a null location or the other way round.
							if (!BigDecimalUtil.isEmpty(procCaller.resultAsBigDecimal("CODLOCAL"))
									|| !BigDecimalUtil.isEmpty(procCaller.resultAsBigDecimal("CODEMP"))) {
								cfg.setCodLocalDestTransf(procCaller.resultAsBigDecimal("CODLOCAL"));
								cfg.setCodEmpDestTransf(procCaller.resultAsBigDecimal("CODEMP"));
							}
						} catch (Exception e) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00014",
									new Exception("Verifique a Procedure " + nomeProcedure + "."));
						}
					}
					// Reached when the request gave neither destination and the procedure was
					// absent or returned empty values. If the client registered the choice event,
					// it is asked to pick one and the service is cancelled; otherwise invoicing
					// goes on with no destination.
					if (cfg.getCodLocalDestTransf() == null && cfg.getCodEmpDestTransf() == null) {
						if (ctx
								.clientEventIsRegistered("client.event.escolha.empresa.local.destino")) {
							ServiceContext.getCurrent()
									.addClientEvent("client.event.escolha.empresa.local.destino",
											null);
							throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR,
									"COM_E00015", new ServiceCanceledException());
						}
					}
				}
			}
			// Verifica se deve confirmar ou não a nota gerada.
			boolean ehTopPreVenda = (codTipoPer.intValue() == MGECoreParameter
					.getParameterAsInt("mge.cod.top.pre.venda"));
			boolean nuncaIncluirConfirmada = (topFaturamentoVO != null)
					&& "S".equals(topFaturamentoVO.asString("NAOINCCONF"));
			// Verifica se tem configuração para confirmar os dados da nota, se nao
			// confirmar a nota vai ser faturada sem a confirmacao
			if ((!ehTopPreVenda) && (!nuncaIncluirConfirmada)) {
				cfg.setConfirmarNota(true);
			} else {
				cfg.setConfirmarNota(false);
			}
			// Stock validation is skipped and pending notes are included, so invoicing from the
			// check is not blocked by stock at this point.
			cfg.setIgnorarValidacaoEstoque(true);
			cfg.setIncluirNotaPendente(true);

			FaturamentoHelper.faturar(ctx, hnd, cfg, notasFaturar, null);
		} catch (ServiceCanceledException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			ctx.getBodyElement().setAttribute("erroFaturamento", ExceptionIterator.getFirstMessage(e));
			return;
		} finally {
			// Always cleared, even after an error or a cancellation, so the flag set above does
			// not leak into later work in the same session context.
			JapeSessionContext.removeProperty("br.com.meldaria.com.CentralCompraVenda");
		}

		// Retorna se a nota foi ou nao confirmada.
		String strNuNotaFatura = ctx.getBodyElement().getChild("notas").getChild("nota")
				.getTextTrim();
		BigDecimal nuNotaFatura = new BigDecimal(strNuNotaFatura);
		// A returned number of 0 means no note was generated, so the confirmation status and label
		// printing are skipped.
		if (nuNotaFatura.intValue() != 0) {
			DynamicVO cabFaturaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
					"CabecalhoNota", new Object[] { nuNotaFatura });
			// isConfirmada is "true" only when the generated note's STATUSNOTA is "L".
			ctx.getBodyElement().setAttribute("isConfirmada",
					String.valueOf("L".equals(cabFaturaVO.asString("STATUSNOTA"))));

			// Imprime etiquetas, se parametrizado.
			if ("S".equals(configConfVO.asString("IMPREETIQUETAS"))) {
				setImpressoesEtiqueta(ctx, hnd, nuConf);
			}
		}
	}

	@SuppressWarnings("unused")
	private void cancelarLiberacaoConferencia(BigDecimal nuNota) throws Exception {
		PersistentLocalEntity cabEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey(
				"CabecalhoNota", new Object[] { nuNota });
		DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();

		cabVO.setProperty("LIBCONF", "N");
		// Indica ao sistema para ignorar a atualização automática
		// de CODUSU e DHALTER.
		JapeSession.putProperty("CabecalhoNota.ignorar.atualizacao.codusu.dhalter",
				Boolean.TRUE);
		cabEntity.setValueObject((EntityVO) cabVO);
	}

	@SuppressWarnings("unchecked")
	private void setPermissoesCorteRecontagem(ServiceContext ctx, ConferenciaHelper confHelper)
			throws Exception {
		DynamicVO configuracaoVO = confHelper.getConfiguracaoConferencia();
		boolean existeConferenciaHaMaior = false;
		boolean existeConferenciaHaMenor = false;
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			Collection<ConferenciaHelper.InfoProdutoConferencia> lista = confHelper
					.getListaProdutosDivergentes(jdbc, false);
			for (Iterator<ConferenciaHelper.InfoProdutoConferencia> ite = lista.iterator(); ite.hasNext();) {
				ConferenciaHelper.InfoProdutoConferencia info = ite.next();
				// Ordered above checked means items are short; ordered below checked means an
				// excess. Equal quantities mark neither.
				if (info.qtdPedido.compareTo(info.qtdConf) > 0) {
					existeConferenciaHaMenor = true;
				} else if (info.qtdPedido.compareTo(info.qtdConf) < 0) {
					existeConferenciaHaMaior = true;
				}

			}

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

		boolean podeCortar = true;
		if (!existeConferenciaHaMaior && !existeConferenciaHaMenor) {
			podeCortar = false;
		} else {
			podeCortar = "S".equals(configuracaoVO.asString("CORTECONF"));
		}

		boolean podeRecontar = "A".equals(configuracaoVO.asString("TIPORECONTAGEM"));

		// Verifica habilitacao de recontagem.
		if ((podeCortar) && (configuracaoVO.asInt("QTDMINRECONT") > 0)) {
			// Caso esteja marcado para recontar até a quantidade mínima de
			// recontagens configurada,
			// verifica a quantidade atual de recontagens.
			podeCortar = confHelper.getQtdRecontagens() > configuracaoVO.asInt("QTDMINRECONT");
		}

		XMLUtils.addAttributeElement(ctx.getBodyElement(), "podeCortar", String.valueOf(podeCortar));
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "podeRecontar",
				String.valueOf(podeRecontar));
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "existeConferenciaHaMenor",
				existeConferenciaHaMenor);
	}

	/**
	 * Adjusts demand after a cut. If a complementary order or a return note was created, their
	 * numbers are sent back as notas/nota; otherwise the adjustment message is returned. Any error
	 * rolls back the transaction.
	 */
	public void cortar(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nuNota");

			ConferenciaHelper helper = new ConferenciaHelper(nuNota);

			String msg = helper.ajustarDemanda();
			Element mensagem = new Element("mensagem");

			// A value of zero from the helper means no such note exists.
			boolean existePedidoComplementar = helper.getPedidoComplementar().compareTo(
					BigDecimal.ZERO) != 0;
			boolean existeNotaDevolucao = helper.getNotaDevolucao().compareTo(BigDecimal.ZERO) != 0;
			if (existeNotaDevolucao || existePedidoComplementar) {

				List<DuplicacaoNotaHelper.Duplicacao> duplicacoes = new ArrayList<>();
				DuplicacaoNotaHelper.Duplicacao duplicacao = new DuplicacaoNotaHelper.Duplicacao();

				if (existePedidoComplementar) {
					duplicacao.numeroNotaOrigem = nuNota;
					duplicacao.numeroNotaDestino = helper.getPedidoComplementar();
					duplicacoes.add(duplicacao);
				}

				if (existeNotaDevolucao) {
					duplicacao = new DuplicacaoNotaHelper.Duplicacao();
					duplicacao.numeroNotaOrigem = nuNota;
					duplicacao.numeroNotaDestino = helper.getNotaDevolucao();
					duplicacoes.add(duplicacao);
				}

				addDuplicacoesToResponse(ctx, duplicacoes);
			} else {
				mensagem.addContent(StringUtils.getNullAsEmpty(msg));
				ctx.getBodyElement().addContent(mensagem);
			}

			// atualiza o peso e a quantidade de volumes da nota
			BigDecimal peso = XMLUtils.getAttributeAsBigDecimal(param, "peso");
			BigDecimal qtdVol = XMLUtils.getAttributeAsBigDecimal(param, "qtdVol");

			// Weight and volume count are optional in the request and may be null here. They are
			// stored on the note's current check, NUCONFATUAL.
			helper.atualizaPesoVolNota(nuNota,
					helper.getCabecalhoNotaVO().asBigDecimal("NUCONFATUAL"), peso, qtdVol);

		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	private void addDuplicacoesToResponse(ServiceContext serviceCtx,
			List<DuplicacaoNotaHelper.Duplicacao> duplicacoes) {
		Element notasDuplicadasElem = new Element("notas");
		for (DuplicacaoNotaHelper.Duplicacao duplicacao : duplicacoes) {
			Element duplicacaoElem = duplicacaoToXml(duplicacao);
			notasDuplicadasElem.addContent(duplicacaoElem);
		}
		serviceCtx.getBodyElement().addContent(notasDuplicadasElem);
	}

	private Element duplicacaoToXml(DuplicacaoNotaHelper.Duplicacao duplicacao) {
		Element duplicacaoElem = new Element("nota");

		XMLUtils.addAttributeElement(duplicacaoElem, "nuNota", duplicacao.numeroNotaDestino);
		XMLUtils.addAttributeElement(duplicacaoElem, "nuNotaOrig", duplicacao.numeroNotaOrigem);

		return duplicacaoElem;
	}

	/**
	 * Answers true when the note's current check has at least one cut history row in TGFHCOR. A
	 * note with no current check gives false.
	 */
	public void possuiHistoricoCorte(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nuNota");

			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT 1 ");
			sql.appendSql(" FROM TGFCAB CAB, ");
			sql.appendSql("   TGFHCOR HCOR ");
			sql.appendSql(" WHERE CAB.NUCONFATUAL = HCOR.NUCONF ");
			sql.appendSql("   AND CAB.NUNOTA = ? ");
			sql.addParameter(nuNota);
			ResultSet rs = sql.executeQuery();

			XMLUtils.addAttributeElement(ctx.getBodyElement(), "possuiHistoricoCorte",
					String.valueOf(rs.next()));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * When only excluded products remain in the check, a new check is started and its number, the
	 * movement type and the configuration are returned so the client can show it again.
	 */
	public void getApenasExcluidosConferencia(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nuNota");
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			ConferenciaHelper confHelper = new ConferenciaHelper(nuNota);
			boolean apenasExcluidos = confHelper.possuiApenasProdutosExcluidosConf();
			if (apenasExcluidos) {
				// Cria uma nova conferencia
				BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication())
						.getUserID();
				PersistentLocalEntity notaEntity = dwfEntityFacade.findEntityByPrimaryKey(
						"CabecalhoNota", new Object[] { nuNota });
				DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
				BigDecimal numConferencia = createNewConferencia(nuNota, codUsuLogado, notaEntity,
						notaVO);
				ctx.getBodyElement().setAttribute("nuConf", numConferencia.toString());
				// Devem ser reapresentados os dados da conferencia em relaçao ao cabecalho e ao
				// itens
				XMLUtils.addAttributeElement(ctx.getBodyElement(), "tipMov",
						notaVO.asString("TIPMOV"));
				setConfiguracaoConferencia(ctx, confHelper.getConfiguracaoConferencia());
			}

			ctx.getBodyElement().setAttribute("possuiApenasProdutosExcluidos",
					String.valueOf(apenasExcluidos));

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void getProdutosDivergentes(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nuNota");

			ConferenciaHelper helper = new ConferenciaHelper(nuNota);
			DynamicVO cabVO = helper.getCabecalhoNotaVO();

			ctx.getBodyElement().addContent(helper.getProdutosDivergentes(cabVO));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Removes one divergent item that was not in the order, identified by check and sequence, then
	 * returns the updated divergence list.
	 */
	public void removerProdutosDivergentesForaPedido(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nuNota");
			BigDecimal nuConf = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nuConf");
			BigDecimal sequencia = XMLUtils.getRequiredAttributeAsBigDecimal(param, "sequencia");

			ConferenciaHelper helper = new ConferenciaHelper(nuNota);
			DynamicVO cabVO = helper.getCabecalhoNotaVO();

			helper.removerProdutoDivergenteForaPedido(nuConf, sequencia);
			ctx.getBodyElement().addContent(helper.getProdutosDivergentes(cabVO));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
}
