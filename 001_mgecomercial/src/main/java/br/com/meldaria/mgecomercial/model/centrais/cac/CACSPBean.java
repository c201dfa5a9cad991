package br.com.meldaria.mgecomercial.model.centrais.cac;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.CompensacaoDevolucaoHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.Map;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import org.jdom.Element;

/**
 * Session bean for the CAC service actions. Each public method opens its own JapeSession and
 * closes it in finally, even when the action fails.
 */
public class CACSPBean
		implements SessionBean {

	public static final String MSG_NOTA_SEM_TRANSPORTADORA = "Nota %s não possui Transportadora cadastrada! Para todas as notas selecionadas é necessário informar a Transportadora!";

	public static final String MSG_NOTA_FRETE_INCLUSO_SEM_TRANSPORTADORA_FINAL = "Nota %s possui frete incluso e não possui Transportadora Final cadastrada! Para notas com tipo de frete 'Incluso' é necessário informar a Transportadora Final!";

	public static final String MSG_NOTA_TRANSPORTADORA_DIFERENTE = "Nota %s com transportadora diferente! É necessário que a transportadora utilizada para o Frete Extra Nota seja igual em todas as notas selecionadas.";

	public static final String MSG_NOTA_FRETE_EXTRA_COM_TRANSPORTADORA_FINAL = "Nota %s possui frete 'Extra Nota' e possui Transportadora Final cadastrada! Para notas com tipo de frete 'Extra Nota' a Transportadora Final não pode ser informada!";

	private static final long serialVersionUID = -7536237836223965862L;

	private static final String TIPO_LISTA = "S";

	private SessionContext context;

	private static final String ANEIS = "A";
	private static final String VERGALHAO_DOBRADO = "B";
	private static final String CHAPA = "C";
	private static final String DISCO = "D";
	private static final String VERGALHAO_CINTA = "V";
	private static final String INCLUIR_ALTERAR_ITEM_NOTA = "br.com.meldaria.mgecomercial.model.centrais.cac.CACSPBean.incluirAlterarItemNota.nunota";
	private static final String CONTROLE_POR_LOTE = "L";
	private static final String CKC_RECEB_TIPO_TITULO = "T";
	private static final String CKC_RECEB_TIPO_NEGOCIACAO = "G";
	private static final String CKC_CODMODDOC_NFE = "55";
	private static final String CKC_CODMODDOC_NFCE = "65";
	private static final String VERIFICA_EXISTE_OP_CRIADA_PARA_ITEM_NOTA_EVENT = "br.com.meldaria.mgecom.verifica.existe.op.criada.para.item.nota";
	private static BigDecimal nuNotaPDV = BigDecimal.ZERO;
	private BigDecimal vlrPISIMP = BigDecimal.ZERO;
	private BigDecimal vlrCOFINSIMP = BigDecimal.ZERO;
	private BigDecimal vlrAFRMM = BigDecimal.ZERO;
	private BigDecimal vlrDESC = BigDecimal.ZERO;

	public void aprovarNota(ServiceContext serviceCtx)
			throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			Element notaElement = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
			final BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElement, "nuNota");
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO newVO = null;
			DynamicVO oldVO = (DynamicVO) null;
			PersistentLocalEntity entity = null;
			EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
			try {
				entity = dwfEntityFacade.findEntityByPrimaryKey(dao.getEntityName(), new Object[] { nuNota });
				oldVO = (DynamicVO) entity.getValueObject();
				newVO = oldVO.buildClone();
			} catch (FinderException e) {
				// A missing header becomes an IllegalArgumentException registered under
				// COM_E00190, so the caller gets a clear "save before approving" message instead
				// of a raw finder error.
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00190",
						new IllegalArgumentException(
								"A nota " + nuNota + " não foi encontrada. Ela deve ser salva antes de ser aprovada."));
			}

			// Only headers with APROVADO = "N" are processed. Any other value, including null,
			// leaves the note untouched and returns nothing.
			if ("N".equals(oldVO.asString("APROVADO"))) {
				PrePersistEntityState cabPrePersistState = PrePersistEntityState.build(dwfEntityFacade,
						dao.getEntityName(), newVO, oldVO, entity);

				DynamicVO topVO = oldVO.asDymamicVO("TipoOperacao");

				BarramentoRegra barramento = BarramentoRegra.build(CACHelper.class, "regrasAprovarCAC.xml",
						AuthenticationInfo.getCurrent());

				// These properties must be set before executeBefore so the approval rules and
				// listeners can see the previous VO and the confirming/approving state. They stay
				// set for the rest of the session.
				JapeSession.putProperty("CabecalhoNota.confirmacao.vo.ant", cabPrePersistState.getOldVO());
				JapeSession.putProperty("CabecalhoNota.confirmando.nota", Boolean.TRUE);
				JapeSession.putProperty("CabecalhoNota.nota.complemento", Boolean.valueOf("S".equals(topVO.asString("COMPLEMENTO"))));

				JapeSession.putProperty("CabecalhoNota.aprovando.nota", Boolean.TRUE);
				JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);

				// The rules may change the new VO and may request releases. Both results are read
				// only after this call.
				barramento.executeBefore(cabPrePersistState);
				DynamicVO cabVO = (DynamicVO) cabPrePersistState.getNewVO();

				// Complement operations skip field reprocessing and the financial rebuild
				// entirely.
				if (!"S".equals(topVO.asString("COMPLEMENTO"))) {
					cabPrePersistState.reprocessModifiedFields();

					// On a fiscal coupon, a change to any custom (AD_) field skips the financial rebuild
					boolean refazerFinanceiro = true;
					if (ComercialUtils.ehCupomFiscal(cabVO, topVO) && !cabPrePersistState.getModifingFields().isEmpty()) {
						Iterator itCab = cabPrePersistState.getModifingFields().entrySet().iterator();
						while (itCab.hasNext()) {
							Map.Entry entry = (Map.Entry) itCab.next();
							String campo = (String) entry.getKey();
							if (campo.startsWith("AD_")) {
								refazerFinanceiro = false;
								break;
							}
						}
					}

					// The financial rebuild runs only when the rules changed at least one field.
					// On a fiscal coupon it also requires that none of the changed fields start
					// with AD_.
					if ((!cabPrePersistState.getModifingFields().isEmpty()) && (refazerFinanceiro)) {
						CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
						centralFinanceiro.inicializaNota((DynamicVO) cabPrePersistState.getNewVO(),
								(DynamicVO) cabPrePersistState.getOldVO());

						try {
							// The flag suppresses the other-taxes calculation only during this
							// rebuild. The finally block removes it so later steps in the session
							// still calculate those taxes.
							JapeSessionContext.putProperty("calcular.outros.impostos", "false");
							centralFinanceiro.refazerFinanceiro();
						} finally {
							JapeSessionContext.removeProperty("calcular.outros.impostos");
						}

						// The header is reloaded so the approval below works on the stored state
						// after the rebuild, not on the VO captured before it.
						entity = dwfEntityFacade.findEntityByPrimaryKey(dao.getEntityName(), new Object[] { nuNota });
						cabVO = (DynamicVO) entity.getValueObject();
					}
				}

				// If any release is pending, the note is not approved. The pending releases are
				// returned as XML and APROVADO stays "N".
				if (!barramento.getLiberacoesSolicitadas().isEmpty()) {
					serviceCtx.getBodyElement()
							.addContent(LiberacaoAlcadaHelper
									.buildXMLLiberacoesPendentes(barramento.getLiberacoesSolicitadas()));
				} else {
					CentralCabecalhoNota centralCabecalhoNota = new CentralCabecalhoNota();
					centralCabecalhoNota.inicializaNota(cabVO);
					centralCabecalhoNota.distribuirJuroDescAutomatico();

					cabVO.setProperty("APROVADO", "S");
					entity.setValueObject((EntityVO) cabVO);
				}
			}
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void recalculaQtdVolume(ServiceContext serviceCtx)
			throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element params = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "params");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(params, "nuNota");

			PersistentLocalEntity cabecalhoPLE = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota",
					new Object[] { nuNota });

			DynamicVO cabecalhoVO = (DynamicVO) cabecalhoPLE.getValueObject();
			// Requires an open JDBC session, which is opened above and closed in finally.
			cabecalhoVO.setProperty("QTDVOL", ComercialUtils.getQtdVol(nuNota, dwfEntityFacade, jdbc));

			cabecalhoPLE.setValueObject((EntityVO) cabecalhoVO);
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void getAvisoCreditoDebito(ServiceContext serviceCtx)
			throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			Element notaElement = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "param");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElement, "nuNota");
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
					new Object[] { nuNota });

			StringBuilder msg = new StringBuilder();
			// The warning is added only when three things hold: the parameter is on, the vendor is
			// zero or null, and the status is not "L". The leading newline is removed by trim when
			// no credit/debit notice follows.
			if ((MGECoreParameter.getParameterAsBoolean("mge.core.ignorar.vendedor.duplicar.faturar.doc.portais")) &&
					(BigDecimal.ZERO.equals(cabVO.asBigDecimalOrZero("CODVEND"))) && (!"L".equals(cabVO.asString("STATUSNOTA")))) {
				msg.append("\n");
				msg.append("O parâmetro: \"IGNORAVENDCOMP - Ignorar vendedor ao duplicar/faturar documentos nos portais\" está ligado, ");
				msg.append("e o campo vendedor/comprador foi zerado ao duplicar ou faturar.\n");
				msg.append("Lembre-se de preencher o campo vendedor ou comprador caso seja necessário.");
			}

			String strAviso = CompensacaoDevolucaoHelper.getAvisoCreditoDebito(cabVO);

			if (strAviso != null) {
				msg.append(strAviso);
			}

			// When there is no text, the response body gets no avisos element at all.
			if (!msg.toString().trim().isEmpty()) {
				Element avisos = new Element("avisos");

				Element msgElem = new Element("aviso");
				msgElem.addContent(msg.toString().trim());

				avisos.addContent(msgElem);

				serviceCtx.getBodyElement().addContent(avisos);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void verificaCupomFiscal(ServiceContext serviceCtx)
			throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql quePedidoDAV = null;
		ResultSet rs = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			Element notaElement = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
			boolean temPedidoBaseNumDAV = false;
			boolean ehNFCe = false;
			// The attribute is optional. A null, zero or negative number skips the note lookup, so
			// only temTopCupomFiscal decides the answer.
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(notaElement, "nuNota");

			if (BigDecimalUtil.getValueOrZero(nuNota).compareTo(BigDecimal.ZERO) > 0) {
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
						new Object[] { nuNota });
				// A note counts as NFC-e only when its TOP has model 65 and NAOINCCONF = "S".
				ehNFCe = (cabVO.asInt("TipoOperacao.CODMODDOC") == 65)
						&& ("S".equals(cabVO.asString("TipoOperacao.NAOINCCONF")));

				// This query checks whether the note has an origin note (other than itself) in
				// TGFVAR whose TOP version, matched on CODTIPOPER and DHTIPOPER = DHALTER, has
				// BASENUMERACAO 'A'. One row is enough.
				quePedidoDAV = new NativeSql(jdbc);
				quePedidoDAV.appendSql("SELECT 1 ");
				quePedidoDAV.appendSql("  FROM TGFTOP TPO ");
				quePedidoDAV.appendSql("       WHERE EXISTS(SELECT CODTIPOPER, DHTIPOPER ");
				quePedidoDAV.appendSql("                      FROM TGFVAR VAR ");
				quePedidoDAV.appendSql("                           INNER JOIN TGFCAB CAB ON CAB.NUNOTA = VAR.NUNOTAORIG ");
				quePedidoDAV.appendSql("                      WHERE VAR.NUNOTAORIG <> :NUNOTA ");
				quePedidoDAV.appendSql("                        AND VAR.NUNOTA = :NUNOTA ");
				quePedidoDAV.appendSql("                        AND TPO.CODTIPOPER = CAB.CODTIPOPER ");
				quePedidoDAV.appendSql("                        AND TPO.DHALTER = CAB.DHTIPOPER) ");
				quePedidoDAV.appendSql("         AND TPO.BASENUMERACAO = 'A'");
				quePedidoDAV.setNamedParameter("NUNOTA", nuNota);
				rs = quePedidoDAV.executeQuery();

				if (rs.next()) {
					temPedidoBaseNumDAV = true;
				}

			}

			Element cupomFiscal = new Element("cupomFiscal");
			// The condition is read as (ehNFCe && temPedidoBaseNumDAV) || temTopCupomFiscal(). The
			// extra query runs only when the first part is false.
			cupomFiscal.setAttribute("aprovarCupomFiscal",
					(ehNFCe) && (temPedidoBaseNumDAV) || temTopCupomFiscal() ? "S" : "N");
			serviceCtx.getBodyElement().addContent(cupomFiscal);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(quePedidoDAV);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns true when at least one TOP has CUPOMFISCAL = 'S'. The jdbc session it gets is closed
	 * in finally.
	 */
	private boolean temTopCupomFiscal() throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql queTemTopCF = null;
		ResultSet rs = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			queTemTopCF = new NativeSql(jdbc);
			queTemTopCF
					.appendSql("SELECT COUNT(1) AS CONT FROM TGFTOP WHERE CUPOMFISCAL = 'S' HAVING COUNT(1) > 0");
			rs = queTemTopCF.executeQuery();

			if ((rs.next()) && (rs.getInt(1) > 0)) {
				return true;
			}

			return false;
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(queTemTopCF);
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
