package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.helper.ConferenciaHelper;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class ConferenciaSPBean implements SessionBean {
	private static String FORMACAO_VOLUMES_DETALHADA = "D";
	private static String RECONTAR_SELETIVAMENTE = "S"; 
	private SessionContext context;

	public void salvarCabecalhoConferencia(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			// Marks the session while the header is saved, so code run from entity listeners
			// during this call can tell it is inside this save.
			JapeSession.putProperty("mgecom.salvando.cabecalho.conferencia", true);
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(param, "nuNota");
			boolean iniciarRecontagem = XMLUtils.getAttributeAsBoolean(param, "iniciarRecontagem");
			BigDecimal numConferencia = null;

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			PersistentLocalEntity notaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
			DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
			DynamicVO topVO = notaVO.asDymamicVO("TipoOperacao");
			DynamicVO configuracaoVO = topVO.asDymamicVO("ConfiguracaoConferencia");
			DynamicVO conferenciaVO = notaVO.asDymamicVO("CabecalhoConferencia");
			BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			// A missing configuration is an error and rolls back; every later step reads options
			// from this VO.
			if (configuracaoVO == null)
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00794", new Exception("Não foi encontrado a configuração de conferência para o documento selecionado."));

			// Only separations whose note status is 'N' are considered, and only the first one
			// found is used when there are several.
			Collection<PersistentLocalEntity> separacoesNota = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("NotaSeparacao", "this.NUNOTA = ? AND this.STATUSNOTA = 'N'", new Object[] { nuNota }));

			if (separacoesNota.size() > 0) {
				DynamicVO notaSeparacaoVO = (DynamicVO) ((PersistentLocalEntity) separacoesNota.iterator().next()).getValueObject();

				PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("Separacao", notaSeparacaoVO.asBigDecimal("NUSEPARACAO"));

				DynamicVO separacaoVO = (DynamicVO) persistent.getValueObject();

				// The separation must be in situation 2 or 3 to be conferred; otherwise a message
				// goes back in "mensagemWms" and nothing is created. This return is inside the
				// try, so the session is still closed and no rollback happens.
				if ((separacaoVO.asInt("SITUACAO") != 2) && (separacaoVO.asInt("SITUACAO") != 3)) {
					XMLUtils.addAttributeElement(ctx.getBodyElement(), "mensagemWms", "A separação " + (notaSeparacaoVO.asBigDecimal("NUSEPARACAO") + " não possui status de conferência. Verifique a nota sendo conferida."));

					return;
				}

				WmsHelper wmsHelper = new WmsHelper(codUsuLogado);

				WmsHelper.CacheCenter.registryInstance(dwfEntityFacade);
				WmsHelper.CacheCenter.getInstance().putJdbcOnCache(dwfEntityFacade.getJdbcWrapper());
				// A cancelled separation also stops the flow with a message; the cache
				// registration just above must come first because the helper works through it.
				if (wmsHelper.processarRetornoSeparacaoCancelada(notaSeparacaoVO.asBigDecimal("NUSEPARACAO"))) {
					XMLUtils.addAttributeElement(ctx.getBodyElement(), "mensagemWms", "A separação " + (notaSeparacaoVO.asBigDecimal("NUSEPARACAO") + " foi cancelada. Leve os produtos para o endereço de retorno."));

					return;
				}

				// Marks the separation as situation 3 and records the current user before any
				// conferência header is created or reused.
				separacaoVO.setProperty("SITUACAO", BigDecimal.valueOf(3L));
				separacaoVO.setProperty("CODUSU", codUsuLogado);
				persistent.setValueObject((EntityVO) separacaoVO);
			}

			// No conferência yet: start the first one. Otherwise an existing one is reused unless
			// it has status "R" or the caller asked to start a recount, in which case the else
			// branch below opens a recount linked to the old one.
			if (conferenciaVO == null) {
				numConferencia = createNewConferencia(nuNota, codUsuLogado, notaEntity, notaVO);
			} else if (!"R".equals(conferenciaVO.asString("STATUS")) && !iniciarRecontagem) {
				// With a final-moment configuration that allows multiple deliveries and a note
				// already released for conferência, each call opens a new conferência instead of
				// reusing the current one; any other combination returns the existing NUCONF.
				if ("F".equals(configuracaoVO.asString("MOMENTOCONFERENCIA")) && "S".equals(configuracaoVO.asString("MULTENTREGAS")) && "S".equals(notaVO.asString("LIBCONF"))) {

					DynamicVO novaConferenciaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CabecalhoConferencia");
					novaConferenciaVO.setProperty("NUNOTAORIG", nuNota);
					novaConferenciaVO.setProperty("STATUS", "A");
					novaConferenciaVO.setProperty("DHINICONF", TimeUtils.getNow());
					novaConferenciaVO.setProperty("CODUSUCONF", codUsuLogado);
					PersistentLocalEntity conferencia = dwfEntityFacade.createEntity("CabecalhoConferencia", (EntityVO) novaConferenciaVO);
					novaConferenciaVO = (DynamicVO) conferencia.getValueObject();
					numConferencia = novaConferenciaVO.asBigDecimal("NUCONF");
					notaVO.setProperty("NUCONFATUAL", numConferencia);
					// Set before saving the note so that changing NUCONFATUAL does not overwrite
					// the note's last-changed user and timestamp.
					JapeSession.putProperty("CabecalhoNota.ignorar.atualizacao.codusu.dhalter", Boolean.TRUE);
					notaEntity.setValueObject((EntityVO) notaVO);
				} else {
					numConferencia = conferenciaVO.asBigDecimal("NUCONF");
				}
			} else {
				// Recount: the new header keeps the previous NUCONF in NUCONFORIG, and the note's
				// NUCONFATUAL is moved to the new number so later reads follow the recount.
				DynamicVO conferenciaRecontagemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CabecalhoConferencia");
				conferenciaRecontagemVO.setProperty("NUNOTAORIG", nuNota);
				conferenciaRecontagemVO.setProperty("STATUS", "A");
				conferenciaRecontagemVO.setProperty("DHINICONF", TimeUtils.getNow());
				conferenciaRecontagemVO.setProperty("CODUSUCONF", codUsuLogado);
				conferenciaRecontagemVO.setProperty("NUCONFORIG", conferenciaVO.asBigDecimal("NUCONF"));
				PersistentLocalEntity conferencia = dwfEntityFacade.createEntity("CabecalhoConferencia", (EntityVO) conferenciaRecontagemVO);
				conferenciaRecontagemVO = (DynamicVO) conferencia.getValueObject();
				numConferencia = conferenciaRecontagemVO.asBigDecimal("NUCONF");
				notaVO.setProperty("NUCONFATUAL", numConferencia);
				JapeSession.putProperty("CabecalhoNota.ignorar.atualizacao.codusu.dhalter", Boolean.TRUE);
				notaEntity.setValueObject((EntityVO) notaVO);
				// Selective recount copies the previous items, volumes and volume items under the
				// new NUCONF; items are flagged COPIA = "S". Without this setting the recount
				// starts empty.
				if(RECONTAR_SELETIVAMENTE.equals(configuracaoVO.asString("ABRANGRECONTAGEM"))) {
					Collection itens = conferenciaVO.asCollection("DetalhesConferencia");
					Iterator ite = itens.iterator();
		

					while (ite.hasNext()) {
						DynamicVO itemConferenciaVO = (DynamicVO) ite.next();
						itemConferenciaVO.setProperty("NUCONF", numConferencia);
						itemConferenciaVO.setProperty("COPIA", "S");

						dwfEntityFacade.createEntity("DetalhesConferencia", (EntityVO) itemConferenciaVO);
					}

					Collection volumes = conferenciaVO.asCollection("VolumeConferencia");
					Iterator ite1 = volumes.iterator();

					while (ite1.hasNext()) {
						DynamicVO volumesConfVO = (DynamicVO) ite1.next();
						// Read the volume's items before the volume VO is renumbered and
						// re-created, since they are reached through this VO.
						Collection itensVolume = volumesConfVO.asCollection("ItemVolumeConferencia");
						volumesConfVO.setProperty("NUCONF", numConferencia);

						dwfEntityFacade.createEntity("VolumeConferencia", (EntityVO) volumesConfVO);

						Iterator ite2 = itensVolume.iterator();

						while (ite2.hasNext()) {
							DynamicVO itemVolumeVO = (DynamicVO) ite2.next();
							itemVolumeVO.setProperty("NUCONF", numConferencia);
							dwfEntityFacade.createEntity("ItemVolumeConferencia", (EntityVO) itemVolumeVO);
						}
					}
				}

				// Always runs on recount, selective or not, so approved limit releases from the
				// previous conferência carry over to the new one.
				copiarLiberacoes(dwfEntityFacade, conferenciaVO.asBigDecimal("NUCONF"), numConferencia);
			}

			ConferenciaHelper confHelper = new ConferenciaHelper(notaVO);
			XMLUtils.addAttributeElement(ctx.getBodyElement(), "isRecontagem", String.valueOf(confHelper.isRecontagem()));
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "vendedor", getInfoVendedor(notaVO));
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "parceiro", getInfoParceiro(notaVO));
			XMLUtils.addAttributeElement(ctx.getBodyElement(), "numNota", StringUtils.getNullAsEmpty(notaVO.asBigDecimal("NUMNOTA")));
			XMLUtils.addAttributeElement(ctx.getBodyElement(), "tipMov", notaVO.asString("TIPMOV"));
			// numConferencia is set on every path that reaches here, because both early returns
			// happen before this point.
			XMLUtils.addAttributeElement(ctx.getBodyElement(), "numConf", numConferencia.toString());
			setConfiguracaoConferencia(ctx, configuracaoVO);

			// Volume numbering is only returned for the detailed volume formation mode "D".
			if (FORMACAO_VOLUMES_DETALHADA.equals(configuracaoVO.asString("FORMACAOVOLUMES")))
				setNroVolumes(ctx.getBodyElement(), numConferencia);
		} catch (Exception e) {
			// Any failure, including the registered configuration error, rolls back the whole
			// session context, so the separation update and the new headers are undone together.
			SPBeanUtils.throwExceptionRollingBack(e, context);
			return;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Adds a "volumes" element with one "volume" child per volume, ordered by ORDEM.
	 * "totalVolumes" is set only when there is at least one volume; the element is added even when
	 * it is empty.
	 */
	private void setNroVolumes(Element responseBody, BigDecimal nuConferencia) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Element volumes = new Element("volumes");
		FinderWrapper finderVolumes = new FinderWrapper("VolumeConferencia", "this.NUCONF = ?", new Object[] { nuConferencia });
		finderVolumes.setOrderBy("this.ORDEM");
		// -1 lifts the finder's row limit so every volume is listed.
		finderVolumes.setMaxResults(-1);
		Collection volumesConferencia = dwfEntityFacade.findByDynamicFinderAsVO(finderVolumes);

		if (!volumesConferencia.isEmpty()) {
			Iterator ite = volumesConferencia.iterator();

			while (ite.hasNext()) {
				DynamicVO volumeVO = (DynamicVO) ite.next();
				Element volume = new Element("volume");
				// A volume with no ORDEM is reported as number 0.
				volume.setAttribute("nro", volumeVO.asBigDecimalOrZero("ORDEM").toString());
				volume.setAttribute("qtdItens", getQtdItensVolume(nuConferencia, volumeVO.asBigDecimal("SEQVOL")).toString());
				volumes.addContent(volume);
			}

			responseBody.setAttribute("totalVolumes", String.valueOf(volumesConferencia.size()));
		}

		responseBody.addContent(volumes);
	}

	/**
	 * Counts the item rows of one volume in a conferência; returns zero when no row comes back.
	 * The JDBC session is closed even if the query fails.
	 */
	private BigDecimal getQtdItensVolume(BigDecimal nuConf, BigDecimal seqVol) throws Exception {
		JdbcWrapper jdbc = null;
		BigDecimal result = BigDecimal.ZERO;

		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT COUNT(1) FROM TGFIVC WHERE NUCONF = ? AND SEQVOL = ?");
			sql.addParameter(nuConf);
			sql.addParameter(seqVol);
			ResultSet rs = sql.executeQuery();

			if (rs.next())
				result = rs.getBigDecimal(1);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

		return result;
	}

	private void copiarLiberacoes(EntityFacade dwfEntityFacade, BigDecimal numConfAnterior, BigDecimal numConfAtual) throws Exception {
		// Copies only approved releases: event 64 on the conferência header and item tables, with
		// a release date set and not rejected. Each copy is a new row keyed by the new NUCONF.
		FinderWrapper finder = new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ? AND this.TABELA IN ('TGFCON2','TGFCOI2') and this.EVENTO = 64 AND this.DHLIB IS NOT NULL AND this.REPROVADO = 'N'", new Object[] { numConfAnterior });
		Collection liberacoes = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		Iterator ite = liberacoes.iterator();

		while (ite.hasNext()) {
			DynamicVO liberacaoVO = (DynamicVO) ite.next();
			liberacaoVO.setProperty("NUCHAVE", numConfAtual);
			dwfEntityFacade.createEntity("LiberacaoLimite", (EntityVO) liberacaoVO);
		}
	}

	/**
	 * Returns "CODVEND - APELIDO", for example "12 - JOAO", or an empty string when the note has
	 * no seller.
	 */
	private String getInfoVendedor(DynamicVO notaVO) {
		DynamicVO vendedorVO = notaVO.asDymamicVO("Vendedor");
		String result = "";

		if (vendedorVO != null)
			result = vendedorVO.asBigDecimal("CODVEND") + " - " + vendedorVO.asString("APELIDO");

		return result;
	}

	/**
	 * Returns "CODPARC - NOMEPARC", or an empty string when the note has no partner.
	 */
	private String getInfoParceiro(DynamicVO notaVO) {
		DynamicVO parceiroVO = notaVO.asDymamicVO("Parceiro");
		String result = "";

		if (parceiroVO != null)
			result = parceiroVO.asBigDecimal("CODPARC") + " - " + parceiroVO.asString("NOMEPARC");

		return result;
	}

	private void setConfiguracaoConferencia(ServiceContext ctx, DynamicVO configuracaoVO) throws Exception {
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "tipoContagem", configuracaoVO.asString("TIPOCONTAGEM"));
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "mostrarProdPed", configuracaoVO.asString("EXIBIRPROD"));
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "autoFeedback", configuracaoVO.asString("FEEDBACKAUTOMATICO"));
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "mostrarProdConf", configuracaoVO.asString("EXIBIRPRODCONF"));
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "mostrarQtdPed", configuracaoVO.asString("EXIBIRQTD"));
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "mostrarQtdConf", configuracaoVO.asString("EXIBIRQTDCONF"));
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "mostrarProdDiver", configuracaoVO.asString("EXIBIRPRODDIVER"));
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "mostrarAlertaSonoroDivergencia", configuracaoVO.asString("EXIBIRALERTASONORO"));
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "formacaoVolumes", configuracaoVO.asString("FORMACAOVOLUMES"));
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "ignorarComponenteKit", configuracaoVO.asString("IGNORACOMPONENTKIT"));
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "fatAoConcluir", configuracaoVO.asString("FATAOCONCLUIR"));
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "mostrarCodBarrasPed", configuracaoVO.asString("EXIBIRCODBARRAS"));
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "registrarPeso", configuracaoVO.asString("REGPESOTOTAL"));
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "exigeIdentif", configuracaoVO.asString("EXIGEIDENTIFPROD"));
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "inibeMsgConf", configuracaoVO.asString("IGNORAMSGCONF"));
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "exibirImagemProduto", configuracaoVO.asString("EXIBIRIMGPROD"));
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "explodirLote", configuracaoVO.asString("EXPLODIRLOTE"));
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "abrirNotaAoConcluir", configuracaoVO.asString("ABRIRNOTAFAT"));
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "obtemConferenciaPeso", configuracaoVO.asString("OBTERQTDBALANCA"));
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "produtosForaPedido", configuracaoVO.asString("PRODUTOSFORAPED"));
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "abrirFilaConferencia", configuracaoVO.asString("ABRIRCONFERENCIA"));
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "multiplasEntregas", configuracaoVO.asString("MULTENTREGAS"));
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "apresFilaSempre", configuracaoVO.asString("APRESFILASEMPRE"));
		// This flag comes from a global parameter, not from the conferência configuration, and is
		// sent as "S" or "N".
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "podeAltQtdConfContagemComulativa", MGECoreParameter.getParameterAsBoolean("conferencia.permite.digitar.qtdconferida") ? "S" : "N");
		XMLUtils.addAttributeElement(ctx.getBodyElement(), "conferenciaPorSerie", configuracaoVO.asString("CONFPORSERIE"));
	}

	/**
	 * Removes the volume with the given ORDEM and its item rows; an unknown volume number does
	 * nothing. Items are removed first, matched by the volume's SEQVOL, so none are left pointing
	 * at a removed volume.
	 */
	public void removerVolume(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuConf = XMLUtils.getAttributeAsBigDecimal(param, "nuConf");
			BigDecimal nroVolume = XMLUtils.getAttributeAsBigDecimal(param, "volume");

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Collection volumes = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("VolumeConferencia", "this.NUCONF = ? AND this.ORDEM = ?", new Object[] { nuConf, nroVolume }));

			if (!volumes.isEmpty()) {
				// Only the first matching volume is removed if more than one shares the same
				// ORDEM.
				PersistentLocalEntity persistentVolume = (PersistentLocalEntity) volumes.iterator().next();
				DynamicVO volumeVO = (DynamicVO) persistentVolume.getValueObject();
				dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemVolumeConferencia", "this.NUCONF = ? AND this.SEQVOL = ?", new Object[] { nuConf, volumeVO.asBigDecimal("SEQVOL") }));
				persistentVolume.remove();
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
			return; 
		} finally {
			JapeSession.close(hnd);
		}
	}
}
