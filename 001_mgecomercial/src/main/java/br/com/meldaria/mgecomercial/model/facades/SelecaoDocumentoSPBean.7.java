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
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.nfse.NFSeHelpper;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class SelecaoDocumentoSPBean implements SessionBean {
	private SessionContext sessionContext;
	
	private void throwMGEModelException(Exception e) throws MGEModelException {
        this.sessionContext.setRollbackOnly();
        MGEModelException.throwMe(e);
    }

	private class GrupoTop {
        String nome;
        StringBuffer tipMov;

        public GrupoTop(String nome) {
            this.nome = nome;
            this.tipMov = new StringBuffer();
        }
	}

	/**
	 * Cuts the items of a note by setting QTDCONFERIDA to the undelivered quantity of each
	 * selected item.
	 */
	public void cortarItens(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			Element corteElement = ctx.getRequestBody().getChild("corte");
			Element itensElem = corteElement.getChild("itens");
			Map<BigDecimal, Object> itensACortar = new HashMap<>();
			if (itensElem != null) {
				for (Element item : itensElem.getChildren()) {
					itensACortar.put(XMLUtils.getContentAsBigDecimal(item), null);
				}
			}

			BigDecimal numeroNota = XMLUtils.getRequiredAttributeAsBigDecimal(corteElement, "numeroNota");
			FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ?", numeroNota);

			DynamicVO cabVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {numeroNota});
			DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
			// The WMS check runs only for operation types with TIPATUALWMS "B", and it runs before
			// any item is changed, so a blocked note leaves all items untouched.
			if ("B".equals(topVO.asString("TIPATUALWMS"))) {
				if (WmsHelper.notaUsaWMS(cabVO)) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00784",
							new Exception("Nota enviada ao WMS não pode sofrer corte de produtos.") );
				}
			}

			Collection<PersistentLocalEntity> itensNota = dwfFacade.findByDynamicFinder(finder);

			for (PersistentLocalEntity itemEntity : itensNota) {
				DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

				// An empty or missing "itens" list means every item of the note is processed;
				// otherwise only the listed SEQUENCIA values are touched.
				if ( (!itensACortar.isEmpty() && !itensACortar.containsKey(itemVO.asBigDecimal("SEQUENCIA"))) ) {
					continue;
				}

				DynamicVO produtoVO = itemVO.asDymamicVO("Produto");

				BigDecimal qtdNegociada = itemVO.asBigDecimalOrZero("QTDNEG");
				BigDecimal qtdEntregue = itemVO.asBigDecimalOrZero("QTDENTREGUE");
				// The conferred quantity is what is still undelivered, e.g. QTDNEG 10 and
				// QTDENTREGUE 4 give 6.
				BigDecimal qtdConferida = qtdNegociada.subtract(qtdEntregue);

				// The minimum grouping rule is checked for every selected item, including one
				// whose remaining quantity is zero or negative.
				ComercialUtils.validaAgrupamentoMinimoNoCorte(produtoVO, qtdConferida.doubleValue());

				// QTDCONFERIDA is written only when something remains; a fully delivered or
				// over-delivered item keeps its current value but is still saved below.
				if (qtdConferida.doubleValue() > 0) {
					itemVO.setProperty("QTDCONFERIDA", qtdConferida);
				}

				// Setting the value object back on the entity is what persists the changed VO.
				itemEntity.setValueObject((EntityVO) itemVO);
			}
		} catch (Exception e) {
			// Any failure marks the transaction for rollback, so a partial cut of some items is
			// not kept.
			SPBeanUtils.throwExceptionRollingBack(e, this.sessionContext);
        } finally {
			JapeSession.close(hnd);
        }
    }
	/**
	 * Resets QTDCONFERIDA to zero for each SEQUENCIA child of "corte"; every child element is read
	 * as a sequence, and a sequence missing from the note makes the primary key lookup fail and
	 * the whole call roll back.
	 */
	public void limparCorte(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			Element param = ctx.getRequestBody().getChild("corte");

			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nunota");

			for (Object item : param.getChildren()) {
				Element sequenciaElem = (Element) item;

				BigDecimal sequencia = XMLUtils.getContentAsBigDecimal(sequenciaElem);
				PersistentLocalEntity itemEntity = dwfFacade.findEntityByPrimaryKey("ItemNota", new Object[]{
						nuNota, sequencia});
				DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
				itemVO.setProperty("QTDCONFERIDA", BigDecimal.ZERO);
				itemEntity.setValueObject((EntityVO) itemVO);
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.sessionContext);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Clears PENDENTE on one item; an item that is already not pending or does not exist is
	 * silently ignored.
	 */
	public void marcarItemNotaNaoPendente(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			Element param = ctx.getRequestBody().getChild("params");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nuNota");
			BigDecimal sequencia = XMLUtils.getRequiredAttributeAsBigDecimal(param, "sequencia");
			Collection<PersistentLocalEntity> itemNota = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(
					new FinderWrapper("ItemNota",
					"this.NUNOTA = ? AND this.SEQUENCIA = ? AND this.PENDENTE = 'S'",
					new Object[] { nuNota, sequencia }));

			if(!itemNota.isEmpty()){
				PersistentLocalEntity itemEntity = (PersistentLocalEntity) itemNota.iterator().next();
				DynamicVO iteVO = (DynamicVO) itemEntity.getValueObject();
				iteVO.setProperty("PENDENTE", "N");
				itemEntity.setValueObject((EntityVO) iteVO);
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.sessionContext);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Clears PENDENTE on each item in the comma separated "itens" list, e.g. "1,3,5"; a
	 * non-integer entry throws NumberFormatException and rolls back every item.
	 */
	public void marcarItensNotaNaoPendentes(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			Element pedido = XMLUtils.getRequiredChild(ctx.getRequestBody(), "pedido");
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(pedido, "nuNota");
			String itens = XMLUtils.getAttributeAsString(pedido, "itens");


			if(itens == null){
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00159",
						new Exception("Selecione um ou mais itens na grade!"));
			}
			String[] itensList = itens.split(",");
			String justificativa = XMLUtils.getAttributeAsString(pedido, "justificativa");
			Boolean paramJustificativa = MGECoreParameter.getParameterAsBoolean("com.justifica.status.item.pendente");
			Boolean possuiItensPendentes = true;
			// The justification is placed in the session before the updates so that code reacting
			// to the PENDENTE change in the same session can read it.
			if (paramJustificativa && justificativa != null) {
				JapeSession.putProperty("br.com.meldaria.mgecom.just.item.pendente", justificativa);
			}
			for(int i = 0; i < itensList.length; i++){
				BigDecimal sequencia = BigDecimal.valueOf(Integer.parseInt(itensList[i]));
				Collection<PersistentLocalEntity> itemNota = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(
						new FinderWrapper("ItemNota",
								"this.NUNOTA = ? AND this.SEQUENCIA = ? AND this.PENDENTE = 'S'",
								new Object[] { nuNota, sequencia }));
				if(!itemNota.isEmpty()){
					PersistentLocalEntity itemEntity = (PersistentLocalEntity) itemNota.iterator().next();
					DynamicVO iteVO = (DynamicVO) itemEntity.getValueObject();
					iteVO.setProperty("PENDENTE", "N");
					itemEntity.setValueObject((EntityVO) iteVO);
				} else {
					if (paramJustificativa) {
						possuiItensPendentes = false;
					}
				}
			}
			if (!possuiItensPendentes) {
				ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.msg.nao.possui.itens.pendentes", new Element("campoSelecionadoNaoPendente"));
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.sessionContext);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns to the client the data needed to cancel a note: hours since the protocol date,
	 * accepted motive length, NFS-e cancellation type, city and maximum value.
	 */
	public void getInfoCancelamento(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
		    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			long qtdHorasNeg = 0;

			Element notasCanceladas = XMLUtils.SimpleXPath.selectSingleNode(ctx.getRequestBody(), ".//notasCanceladas");
			Element notas = XMLUtils.SimpleXPath.selectSingleNode(ctx.getRequestBody(), ".//notas");
			Timestamp dhProt = XMLUtils.getAttributeAsTimestamp(notas, "dtProt");
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(notas, "nuNota");

		    if (notasCanceladas != null) {
			    Collection<Element> notasParaCancelar = XMLUtils.SimpleXPath.selectNodes(notasCanceladas, "nunota");

			    // The group cancellation check applies only when more than one note is sent; a
			    // single note skips it.
			    if(notasParaCancelar != null && notasParaCancelar.size() > 1) {
				    ArrayList<BigDecimal> listNunota = new ArrayList<>();

				    for (Element nota : notasParaCancelar) {
					    listNunota.add(XMLUtils.getContentAsBigDecimal(nota));
				    }
					StringBuilder sqlTipoCancelamentoNfse = new StringBuilder();
					sqlTipoCancelamentoNfse.append("SELECT CAB.NUNOTA");
					sqlTipoCancelamentoNfse.append("    , CAB.VLRNOTA");
					sqlTipoCancelamentoNfse.append("    , CID.TIPCANCNFSE");
					sqlTipoCancelamentoNfse.append("    , CID.VLRLIMCANCNFSE");
					sqlTipoCancelamentoNfse.append("     FROM TGFCAB CAB");
					sqlTipoCancelamentoNfse.append("        LEFT JOIN TSIEMP EMP ON  CAB.CODEMP = EMP.CODEMP");
					sqlTipoCancelamentoNfse.append("        LEFT JOIN TSICID CID ON CID.CODCID = EMP.CODCID");
					sqlTipoCancelamentoNfse.append("        WHERE CID.TIPCANCNFSE <> '1'");
					sqlTipoCancelamentoNfse.append("                AND STATUSNFSE = 'A'");
					sqlTipoCancelamentoNfse.append("                AND ");
					sqlTipoCancelamentoNfse.append(SQLUtils.buildINClauseByValues("CAB.NUNOTA", listNunota));
					PreparedStatement queryTipoCancelamentoNFSe = jdbc.getPreparedStatement(sqlTipoCancelamentoNfse.toString());
					ResultSet rsTipoCancelamentoNFSe = queryTipoCancelamentoNFSe.executeQuery();
					while (rsTipoCancelamentoNFSe.next()) {
						String tipoCancelamentoNFSe = rsTipoCancelamentoNFSe.getString("TIPCANCNFSE");
						BigDecimal vlrLimiteCancelmaneto = BigDecimalUtil.getValueOrZero(rsTipoCancelamentoNFSe.getBigDecimal("VLRLIMCANCNFSE"));
						BigDecimal vlrNota = BigDecimalUtil.getValueOrZero(rsTipoCancelamentoNFSe.getBigDecimal("VLRNOTA"));
						// Group cancellation is refused when the city type is not "2", or when it
						// is "2" but the note value exceeds the city limit, e.g. value 1500
						// against limit 1000.
						if (!"2".equals(tipoCancelamentoNFSe)
							|| "2".equals(tipoCancelamentoNFSe) && vlrNota.compareTo(vlrLimiteCancelmaneto) > 0) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00160",
								new Exception("A NFS-e " + rsTipoCancelamentoNFSe.getBigDecimal("NUNOTA").toString()
									+ " não pode ser cancelada em grupo."));
						}
					}
			    }
		    }

		    // Without a protocol date the difference stays 0 hours.
		    if (dhProt != null) {
			    Timestamp tstampAtual = new Timestamp(System.currentTimeMillis());
			    qtdHorasNeg = TimeUtils.getDifferenceInHour(tstampAtual, dhProt);
		    }

		    DynamicVO empVO = null;
		    String tipoCancelamentoNFSe = null;
		    String cidade = null;
		    String valorMaximo = null;
		    boolean ehCancelamentoNFSeManual = false;

		    if (nuNota != null) {
				// The maximum value is sent formatted with two decimals and grouping, e.g. 1234.5
				// becomes "1,234.50" in the default locale pattern.
				DecimalFormat decimalFormat = new DecimalFormat("#,##0.00");
			    DynamicVO cabVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {nuNota});
			    empVO = cabVO.asDymamicVO("Empresa");
			    tipoCancelamentoNFSe = ComercialUtils.getTipoCancelamentoNFSe(cabVO);
			    ehCancelamentoNFSeManual = ComercialUtils.ehCancelamentoNFSeManual(cabVO);
			    cidade = empVO.asString("Cidade.NOMECID");
				valorMaximo = decimalFormat.format(empVO.asBigDecimalOrZero("Cidade.VLRLIMCANCNFSE").doubleValue());
		    }
			// quantidade de caracteres aceita no motivo de cancelamento para a empresa
		    int motCancelamentoSize = NFSeHelpper.getMotCancelamentoSize(empVO);
		    // empresa sem conector de NFS-e: permite 500 caracteres (padrão)
			if("N".equals(empVO.asString("EmpresaFinanceiro.CONECTORNFSE"))) {
				motCancelamentoSize = 500;
			}
			
			ctx.getBodyElement().setAttribute("dhDifDate", String.valueOf(qtdHorasNeg));
			ctx.getBodyElement().setAttribute("motCancelamentoSize", String.valueOf(motCancelamentoSize));
			// A missing cancellation type is reported as "0".
			ctx.getBodyElement().setAttribute("tipoCancelamentoNFSe", (tipoCancelamentoNFSe == null ? "0" : tipoCancelamentoNFSe));
			ctx.getBodyElement().setAttribute("ehCancelamentoNFSeManual", (ehCancelamentoNFSeManual ? "S" : "N"));
			ctx.getBodyElement().setAttribute("cidade", cidade);
			ctx.getBodyElement().setAttribute("valorMaximo", valorMaximo);
		} catch (Exception e) {
			// Unlike the update methods, this read-only method does not mark the transaction for
			// rollback.
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Reports whether any of the given orders uses an operation type whose numbering base is "A".
	 */
	public void verificaPedidoComTopDAV(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
		    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element pedidos = XMLUtils.getRequiredChild(ctx.getRequestBody(), "pedidos");
			boolean possuiPedidoDAV = false;
			NativeSql queCabTop = null;
			try {
				queCabTop = new NativeSql(jdbc);
				// The statement is reused across the loop, only the NUNOTA parameter changing per
				// order.
				queCabTop.setReuseStatements(true);
				queCabTop.appendSql("SELECT 1 FROM TGFCAB C");
				queCabTop.appendSql(" INNER JOIN TGFTOP T ON(C.CODTIPOPER = T.CODTIPOPER AND C.DHTIPOPER = T.DHALTER)");
				queCabTop.appendSql(" WHERE NUNOTA = :NUNOTA AND T.BASENUMERACAO='A'");
				for(Iterator pedidoIterator = pedidos.getChildren("pedido").iterator(); pedidoIterator.hasNext();){
					Element pedido = (Element) pedidoIterator.next();
					BigDecimal nunota = XMLUtils.getContentAsBigDecimal(pedido);
					queCabTop.setNamedParameter("NUNOTA", nunota);
					ResultSet rsTop = queCabTop.executeQuery();
					if(rsTop.next()){
						possuiPedidoDAV = true;
						// The first match is enough; the remaining orders are not queried.
						break;
					}
				}
			} finally {
				NativeSql.releaseResources(queCabTop);
			}
			Element resultado = new Element("resultado");
			resultado.setAttribute("possuiPedidoComTopDAV", String.valueOf(possuiPedidoDAV));
			ctx.getBodyElement().addContent(resultado);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.sessionContext);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}

	/**
	 * Tells the client whether the WMS scheduling fields should be shown, requiring that the
	 * selected notes either all need scheduling or none do.
	 */
	public void preValidacaoEnviaRecebimentoWms(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element notas = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");
			List<BigDecimal> notasExigeAngedamento = new ArrayList<BigDecimal>();
			for (Element nota : notas.getChildren("nota")) {
				BigDecimal nunota = XMLUtils.getContentAsBigDecimal(nota);
				DynamicVO cabVO = null;
				try {
					cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{ nunota });
				} catch (FinderException e) {
					if(XMLUtils.getAttributeAsBoolean(notas, "PORTALIMPORTACAO")) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00161",
								new Exception(I18nServerSideBundle.getString("msgNotaDeveExistirPortalCompras", SelecaoDocumentoSPBean.class)));
					}
				}
				DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
				if(topVO.asBoolean("EXIGEAGENDAWMS")) {
					notasExigeAngedamento.add(nunota);
				}
			}
			// Compares against all children of "notas", not only "nota" elements, so other child
			// elements change the count.
			if(notasExigeAngedamento.size() > 0 && notasExigeAngedamento.size() != notas.getChildren().size()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00162",
						new Exception("Selecione apenas notas que exijam agendamento de WMS ou apenas notas que não exijam agendamentos."));
			}
			boolean exibeCamposAgendamentoWms = (notasExigeAngedamento.size() > 0);
			XMLUtils.addAttributeElement(ctx.getBodyElement(), "exibeCamposAgendamentoWms", String.valueOf(exibeCamposAgendamentoWms));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
}
