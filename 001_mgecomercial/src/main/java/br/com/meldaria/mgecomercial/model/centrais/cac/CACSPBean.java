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
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.comercial.EdicaoSerieHelper;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.util.AuthorizationHelper;
import com.meldaria.util.StringUtils;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import br.com.meldaria.modelcore.comercial.ControleEstoqueHelper;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.comercial.ConversorUnidadeProduto;
import com.meldaria.util.TimeUtils;
import br.com.meldaria.mgecomercial.model.facades.helpper.JuncaoVendaTrocaHelper;
import br.com.meldaria.modelcore.comercial.ControleLoteHelper;
import br.com.meldaria.modelcore.comercial.centrais.ImobilizadoHelper;
import br.com.meldaria.modelcore.comercial.util.LoteInfoUtil;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import java.util.Arrays;
import java.util.HashMap;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.SolicitacaoCompraHelper;
import br.com.meldaria.modelcore.comercial.TipoCancelamentoNFSe;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.helper.WmsHelper;
import java.util.TreeSet;
import br.com.meldaria.modelcore.util.LockTableUtils;
import br.com.meldaria.parameter.client.ListBuilder;
import br.com.meldaria.ws.ServiceCanceledException;
import java.util.Set;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.mgecomercial.model.facades.helpper.DuplicacaoNotaHelper;
import br.com.meldaria.modelcore.comercial.EnvioEmailNotaHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import java.rmi.RemoteException;
import javax.ejb.EJBException;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.comercial.util.LoteAutomaticoHelper;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.GregorianCalendar;
import br.com.meldaria.modelcore.comercial.centrais.CheckoutHelper;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.mgecomercial.model.utils.SatUtils;
import br.com.meldaria.modelcore.comercial.nfe.GeradorXmlCFe;
import br.com.meldaria.modelcore.util.CentralNotasUtil;
import com.google.gson.JsonObject;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.CollectionUtils;
import br.com.meldaria.modelcore.comercial.PrecoCustoHelper;
import br.com.meldaria.modelcore.comercial.Regra;
import br.com.meldaria.modelcore.comercial.util.ProdutoGenericoListener;
import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.FinalWrapper;
import br.com.meldaria.modelcore.comercial.SimulacaoFrete;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeMap;
import br.com.meldaria.modelcore.comercial.CalculoFrete;
import br.com.meldaria.modelcore.comercial.regras.ValidacoesFinanceiro;
import java.math.MathContext;
import br.com.meldaria.modelcore.comercial.CamposCalculadosItemNota;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;
import br.com.meldaria.modelcore.comercial.centrais.NotaRemessaHelper;
import br.com.meldaria.modelcore.comercial.centrais.SuporteKitHelper;
import br.com.meldaria.modelcore.comercial.ImportadorXmlNotaCompraHelper;
import br.com.meldaria.modulemgr.MGESession;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import javax.servlet.http.HttpSession;
import org.apache.commons.fileupload.FileItem;
import br.com.meldaria.modelcore.comercial.CentralFaturamento;
import com.meldaria.util.SQLUtils;
import java.util.LinkedHashMap;
import br.com.meldaria.modelcore.comercial.LancadorItensCodigoBarrasHelper;
import br.com.meldaria.modelcore.comercial.PrecificadorTopHelper;
import br.com.meldaria.modelcore.comercial.centrais.ItemFaturadoHelper;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper;
import br.com.meldaria.modelcore.comercial.ect.ServicosECT;
import br.com.meldaria.modelcore.comercial.ect.ServicosECT.RastreamentoParam;
import br.com.meldaria.modelcore.comercial.ect.ServicosECT.RastreamentoResponse;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.mgecomercial.model.facades.helpper.centralvendarapida.CentralVendaRapidaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.nfe.CTeUtils;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import java.util.LinkedHashSet;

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
	/**
	 * This field is static, so every instance shares it. Each entry point resets it to zero before
	 * use.
	 */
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

	public void getControleProduto(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element notaElement = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "param");

			BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(notaElement, "codProd");
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(notaElement, "nuNota");
			boolean fillQtd = XMLUtils.getAttributeAsBoolean(notaElement, "fillQtd");

			// Busca produto
			DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
					new Object[] { codProd });
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
					new Object[] { nuNota });

			String tipoControleEstoque = ComercialUtils.getTipoControleEstoque(cabVO.asBigDecimal("CODEMP"), codProd);
			// Only products whose stock control type is "S" get a controles element, so the titulo
			// set below is always "S".
			if ("S".equals(tipoControleEstoque)) {
				// Carriage returns are stripped before splitting so that CRLF and LF lists both
				// give one name per line, e.g. "A\r\nB\n" gives ["A", "B"]; String.split drops the
				// trailing empty entry.
				String[] listaOpcoes = prodVO.asString("LISCONTEST").replaceAll("\r", "").split("\n");

				Element controlesProduto = new Element("controles");
				controlesProduto.setAttribute("titulo", StringUtils.getNullAsEmpty(tipoControleEstoque));
				controlesProduto.setAttribute("numCasasDec", prodVO.asBigDecimalOrZero("DECQTD").toString());

				for (String controle : listaOpcoes) {
					Element controleElem = new Element("controle");
					controleElem.setAttribute("nome", controle);
					// The qtd attribute appears only when a note number is given. It is "0" unless
					// fillQtd is set and an item matches. When several items match, the first
					// one's QTDNEG is used.
					if (nuNota != null) {
						Collection itens = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota",
								"this.NUNOTA = ? AND this.CODPROD = ? AND this.CONTROLE = ?",
								new Object[] { nuNota, codProd, controle }));
						if ((!itens.isEmpty()) && fillQtd) {
							DynamicVO itemVO = (DynamicVO) itens.iterator().next();
							controleElem.setAttribute("qtd", itemVO.asBigDecimalOrZero("QTDNEG").toString());
						} else {
							controleElem.setAttribute("qtd", "0");
						}
					}
					controlesProduto.addContent(controleElem);
				}
				serviceCtx.getBodyElement().addContent(controlesProduto);
			}

			boolean usaLancPorReferenciaIncFacil = MGECoreParameter
					.getParameterAsBoolean("mgecom.usa.lancamento.por.referencia.inclusao.facilitada");
			// The minimum-grouping check runs only when the parameter is on, a note number was
			// sent, and the product's AGRUPMIN is above zero.
			if (usaLancPorReferenciaIncFacil && (!BigDecimalUtil.isEmpty(nuNota)) && (prodVO.asDouble("AGRUPMIN") > 0)) {
				NativeSql queValAgrupMin = null;
				try {
					queValAgrupMin = new NativeSql(jdbc);
					queValAgrupMin.appendSql("SELECT 1 FROM TGFCAB C");
					queValAgrupMin.appendSql(
							"   INNER JOIN TGFTOP T ON(C.CODTIPOPER = T.CODTIPOPER AND C.DHTIPOPER = T.DHALTER)");
					queValAgrupMin.appendSql(" WHERE");
					queValAgrupMin.appendSql("    C.NUNOTA = :NUNOTA");
					queValAgrupMin.appendSql("    AND T.VALIDAAGRUPMIN = 'S'");

					queValAgrupMin.setNamedParameter("NUNOTA", nuNota);
					ResultSet rs = null;
					try {
						rs = queValAgrupMin.executeQuery();
						// The agrupMinProduto element is added only when that operation version
						// has VALIDAAGRUPMIN = 'S'. Otherwise the response carries no grouping
						// data.
						if (rs.next()) {
							Element produto = new Element("produto");
							XMLUtils.addAttributeElement(produto, "CODPROD", prodVO.asBigDecimal("CODPROD"));
							XMLUtils.addAttributeElement(produto, "AGRUPMIN", prodVO.asDouble("AGRUPMIN"));

							Element agrupMinProduto = new Element("agrupMinProduto");
							agrupMinProduto.addContent(produto);

							serviceCtx.getBodyElement().addContent(agrupMinProduto);
						}
					} finally {
						JdbcUtils.closeResultSet(rs);
					}
				} finally {
					NativeSql.releaseResources(queValAgrupMin);
				}
			}
		} catch (Exception e) {
			// Any failure, including a missing required element or attribute, is rethrown as an
			// MGEModelException.
			MGEModelException.throwMe(e);
		} finally {
			// The JDBC session is closed before the Jape session, the reverse of the order they
			// were opened in.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void calculaPrazoVencimento(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			CACHelper.setupContext(serviceCtx);

			Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "NOTA");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "NUNOTA");
			Element prazoElem = notaElem.getChild("PRAZO");
			// DTVENC is optional and is passed as null when absent. PRAZO is read the same way
			// through getChild.
			Timestamp dtVenc = (notaElem.getChild("DTVENC") != null)
					? XMLUtils.getContentAsTimeStamp(notaElem.getChild("DTVENC"))
					: null;

			FinanceiroUtils.PrazoVencimento prazoVenc = FinanceiroUtils.getPrazoVencimento(nuNota,
					XMLUtils.getContentAsBigDecimal(prazoElem), dtVenc);

			// The due date is returned as day/month/year with a 24-hour time.
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			Element respElem = new Element("NOTA");
			XMLUtils.addContentElement(respElem, "DTVENC", df.format(prazoVenc.getDtVenc()));
			XMLUtils.addContentElement(respElem, "PRAZO", prazoVenc.getPrazo());

			serviceCtx.getBodyElement().addContent(respElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void buscarVendedor(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			String nomeUsuario = XMLUtils.getAttributeAsString(params, "nomeUsu");
			String senhaUsuario = XMLUtils.getAttributeAsString(params, "senhaUsu");

			BigDecimal codUsu = null;
			// With this parameter on, the seller is resolved for the credentials sent in the
			// request rather than for the logged-in user.
			if (MGECoreParameter.getParameterAsBoolean("mgecom.autentica.consulta.flex")) {
				UsuarioVO usuarioVO = AuthorizationHelper.getUserAuthenticate(nomeUsuario, senhaUsuario);
				codUsu = usuarioVO.getCODUSU();
			} else {
				codUsu = AuthenticationInfo.getCurrent().getUserID();
			}

			DynamicVO usuVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario",
					new Object[] { codUsu });

			BigDecimal codVend = usuVO.asBigDecimalOrZero("CODVEND");

			// A user without a direct CODVEND falls back to the seller linked through the user's
			// employee code. If no row matches, codVend stays zero.
			if (codVend.compareTo(BigDecimal.ZERO) == 0) {
				StringBuffer sql = new StringBuffer();
				sql.append(" SELECT");
				sql.append(" 	VEN.CODVEND");
				sql.append(" FROM");
				sql.append(" 	TSIUSU USU");
				sql.append(" 	INNER JOIN TGFVEN VEN ON (VEN.CODFUNC = USU.CODFUNC)");
				sql.append(" WHERE");
				sql.append(" 	USU.CODUSU = ? AND");
				// Users whose CODFUNC is zero or negative are excluded from the fallback lookup.
				sql.append(" 	USU.CODFUNC > 0");

				PreparedStatement pstm = jdbc.getPreparedStatementForSearch(sql.toString());
				pstm.setBigDecimal(1, usuVO.asBigDecimalOrZero("CODUSU"));

				ResultSet rs = pstm.executeQuery();
				if (rs.next()) {
					codVend = rs.getBigDecimal(1);
				}
			}

			XMLUtils.addAttributeElement(ctx.getBodyElement(), "codVend", codVend);
		} catch (Exception error) {
			MGEModelException.throwMe(error);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}

	/**
	 * The series operations delegate entirely to EdicaoSerieHelper, which reads the request and
	 * writes the response itself.
	 */
	public void incluirSerie(ServiceContext serviceCtx) throws MGEModelException {
		serviceCtx = EdicaoSerieHelper.incluirSerie(serviceCtx);
	}

	public void excluirSerie(ServiceContext serviceCtx) throws MGEModelException {
		serviceCtx = EdicaoSerieHelper.excluirSerie(serviceCtx);
	}

	public void gerarSequenciaSeries(ServiceContext serviceCtx) throws MGEModelException {
		serviceCtx = EdicaoSerieHelper.gerarSequenciaSeries(serviceCtx);
	}

	public void buscarSmartCard(ServiceContext serviceCtx) throws MGEModelException {
		serviceCtx = EdicaoSerieHelper.buscarSmartCard(serviceCtx);
	}

	public void podeEditarSerie(ServiceContext serviceCtx) throws MGEModelException {
		serviceCtx = EdicaoSerieHelper.podeEditarSerie(serviceCtx);
	}

	public void atenderPorDataValidadeLote(ServiceContext serviceCtx) throws MGEModelException {
		throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00191",
				new MGEModelException("Funcionalidade ainda não implementada."));
	}

	/*
 * Session bean for the order-entry centre. desmembrarItem splits one invoice item into one item
 * per lot given in the request.
 */
    /**
     * Desmembra um item da nota em um item por lote, repartindo impostos, dados de importacao,
     * estoque e vinculos com pedidos entre os novos itens.
     */
    public void desmembrarItem(ServiceContext serviceCtx) throws MGEModelException
    {
        JapeSession.SessionHandle hnd = null;

        try
        {
            hnd = JapeSession.open();
            // -1 removes the row cap for finders in this session, so every order link and import
            // record of the item is read.
            hnd.setFindersMaxRows(-1);
            CACHelper.setupContext(serviceCtx);

            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

            Element itemElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "ITEM");
            BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(itemElem, "NUNOTA");
            BigDecimal sequencia = XMLUtils.getRequiredAttributeAsBigDecimal(itemElem, "SEQUENCIA");

            @SuppressWarnings("unchecked")
            Collection<Element> lotes = XMLUtils.getRequiredChild(itemElem, "LOTES").getChildren("LOTE");

            // pre-carrega registro de valores
            PersistentLocalEntity itemOriginal = entityFacade.findEntityByPrimaryKey("ItemNota", new Object[] { nuNota, sequencia });
            // A clone is kept as the source for every proportion, because the original entity is
            // overwritten when the first lot is saved.
            DynamicVO itemOriginalVO = ((DynamicVO) itemOriginal.getValueObject()).buildClone();
            DynamicVO produtoOriginalVO = itemOriginalVO.asDymamicVO("Produto");
            DynamicVO topVO = itemOriginalVO.asDymamicVO("CabecalhoNota.TipoOperacao");

            validaAlteracao(itemOriginalVO);

            // verifica se tem calculo de PIS
            PersistentLocalEntity pisOriginal = null;
            DynamicVO pisOriginalVO = null;
            try
            {
                // A missing record raises FinderException and leaves both variables null, which
                // means the item has no PIS.
                pisOriginal = entityFacade.findEntityByPrimaryKey("ImpostoItemNota", new Object[] { nuNota, sequencia, BigDecimal.valueOf(6), BigDecimal.valueOf(0) });

                pisOriginalVO = ((DynamicVO) pisOriginal.getValueObject()).buildClone();
            }
            catch (FinderException e)
            {
                // item sem PIS
            }

            // verifica se tem calculo de Confins
            PersistentLocalEntity cofinsOriginal = null;
            DynamicVO cofinsOriginalVO = null;
            try
            {
                cofinsOriginal = entityFacade.findEntityByPrimaryKey("ImpostoItemNota", new Object[] { nuNota, sequencia, BigDecimal.valueOf(7), BigDecimal.valueOf(0) });
                cofinsOriginalVO = ((DynamicVO) cofinsOriginal.getValueObject()).buildClone();
            }
            catch (FinderException e)
            {
                // item sem COFINS
            }

            boolean temPisDigitado;
            boolean temCofinsDigitado;

            // Only typed PIS and COFINS records are split. Otherwise the VOs stay null and are
            // never touched.
            temPisDigitado = (pisOriginalVO != null && "S".equals(pisOriginalVO.asString("DIGITADO")));
            temCofinsDigitado = (cofinsOriginalVO != null && "S".equals(cofinsOriginalVO.asString("DIGITADO")));

            boolean ehEntrada = "E".equals(topVO.asString("ATUALEST"));
            BigDecimal qtdOriginal = itemOriginalVO.asBigDecimalOrZero("QTDNEG");
            double vlrDesconto = itemOriginalVO.asBigDecimalOrZero("VLRDESC").doubleValue();
            // Verifica se a somatória das QTDNEG é igual a quantidade
            BigDecimal subtotal = BigDecimal.ZERO;
            /*
             * imposto de importacao
             */
            BigDecimal baseImpostoTGFIII = BigDecimal.ZERO;
            BigDecimal vlrDesPaduaTGFIII = BigDecimal.ZERO;
            BigDecimal vlrImpostoTGFIII = BigDecimal.ZERO;
            BigDecimal vlrIOFTGFIII = BigDecimal.ZERO;

            // Every lot quantity is checked before anything is written, so a mismatch fails
            // without changing data. compareTo ignores scale, so 10 and 10.00 count as equal.
            for (Element loteElem : lotes)
            {
                BigDecimal qtdNeg = BigDecimalUtil.getValueOrZero(XMLUtils.getRequiredAttributeAsBigDecimal(loteElem, "QTDNEG"));

                // Lot quantities are converted from the item's volume unit to the product's main
                // unit before they are summed.
                qtdNeg = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(produtoOriginalVO, qtdNeg, itemOriginalVO.asString("CONTROLE"), itemOriginalVO.asString("CODVOL"), produtoOriginalVO.asString("CODVOL"));

                subtotal = subtotal.add(qtdNeg, BigDecimalUtil.MATH_CTX);
            }
            if (subtotal.compareTo(qtdOriginal) != 0)
            {
                throw SKError.registry(TSLevel.ERROR, "COM_E00192", new MGEModelException("A somatória da quantidade dos novos items deve ser igual à quantidade do item original. Qtd. original: " + qtdOriginal + ", Somatória: " + subtotal));
            }

            // preparando relacionamento, se houver
            Collection<DynamicVO> entradasVar = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("CompraVendavariosPedido",
                    "this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[] { nuNota, sequencia }));

            CompraVendavariosPedidoInMemory cvpInMemory = null;

            boolean primeiroItem = true;

            BigDecimal saldoBaseIcmsOriginal = itemOriginalVO.asBigDecimalOrZero("BASEICMS");
            BigDecimal saldoBaseStOriginal = itemOriginalVO.asBigDecimalOrZero("BASESUBSTIT");
            BigDecimal saldoBaseIpiOriginal = itemOriginalVO.asBigDecimalOrZero("BASEIPI");
            BigDecimal saldoVlrIcmsOriginal = itemOriginalVO.asBigDecimalOrZero("VLRICMS");
            BigDecimal saldoVlrSubstitOriginal = itemOriginalVO.asBigDecimalOrZero("VLRSUBST");
            BigDecimal saldoVlrIpiOriginal = itemOriginalVO.asBigDecimalOrZero("VLRIPI");
            BigDecimal saldoVlrRepRedOriginal = itemOriginalVO.asBigDecimalOrZero("VLRREPRED");
            BigDecimal saldoBaseStSemRedOriginal = itemOriginalVO.asBigDecimalOrZero("BASESUBSTSEMRED");

            // These two may be null. A null marks that the original has no value to split.
            BigDecimal saldoBaseStAnt = itemOriginalVO.asBigDecimal("BASESUBSTITANT");
            BigDecimal saldoVlrStAnt = itemOriginalVO.asBigDecimal("VLRSUBSTANT");

            BigDecimal saldoVlrTotOriginal = itemOriginalVO.asBigDecimal("VLRTOT");
            BigDecimal saldoVlrDescOriginal = itemOriginalVO.asBigDecimal("VLRDESC");

            // Base de Calculo do ICMS Original Digitada
            BigDecimal saldoBaseIcmsSemRedOriginal = null;
            BigDecimal baseIcmsSemRedOriginal = null;

            // PIS - saldos dos impostos digitados
            BigDecimal saldoBasePisOriginal = temPisDigitado ? pisOriginalVO.asBigDecimal("BASE") : BigDecimal.ZERO;
            BigDecimal saldoValorPisOriginal = temPisDigitado ? pisOriginalVO.asBigDecimal("VALOR") : BigDecimal.ZERO;
            BigDecimal saldoCredPisOriginal = temPisDigitado ? pisOriginalVO.asBigDecimal("VLRCRED") : BigDecimal.ZERO;

            // CONFINS - saldos dos impostos digitados
            BigDecimal saldoBaseCofinsOriginal = temCofinsDigitado ? cofinsOriginalVO.asBigDecimal("BASE") : BigDecimal.ZERO;
            BigDecimal saldoValorCofinsOriginal = temCofinsDigitado ? cofinsOriginalVO.asBigDecimal("VALOR") : BigDecimal.ZERO;
            BigDecimal saldoCredCofinsOriginal = temCofinsDigitado ? cofinsOriginalVO.asBigDecimal("VLRCRED") : BigDecimal.ZERO;

            // reducao de base do ICMS e da ST
            boolean temReducaoBaseIcms = false;
            boolean temReducaoBaseSt = false;

            boolean temDeclaracaoImportacao = this.temDeclaracaoImportacao(entityFacade, itemOriginalVO);

            // A compra digitada is a purchase whose operation type has CALCICMS "D" or "B". Only
            // these get their taxes apportioned by lot.
            boolean notaCompraDigitada = (ComercialUtils.ehCompra(itemOriginalVO.asString("CabecalhoNota.TIPMOV")) && ("D".equals(topVO.asString("CALCICMS")) || "B".equals(topVO.asString("CALCICMS"))));

            if (notaCompraDigitada)
            {
                baseIcmsSemRedOriginal = this.getBaseIcmsSemReducao(itemOriginalVO, entityFacade);
                saldoBaseIcmsSemRedOriginal = baseIcmsSemRedOriginal;

                // A typed full base that is positive and differs from BASEICMS marks a reduced
                // ICMS base. The comparison is done in double.
                if (baseIcmsSemRedOriginal != null && baseIcmsSemRedOriginal.doubleValue() > 0 && baseIcmsSemRedOriginal.doubleValue() != saldoBaseIcmsOriginal.doubleValue())
                {
                    temReducaoBaseIcms = true;
                }

                if (itemOriginalVO.asDouble("BASESUBSTSEMRED") > 0 && itemOriginalVO.asDouble("BASESUBSTSEMRED") != itemOriginalVO.asDouble("BASESUBSTIT"))
                {
                    temReducaoBaseSt = true;
                }
            }
        
        
            DynamicVO notaVO = itemOriginalVO.asDymamicVO("CabecalhoNota");

            ControleEstoqueHelper.ControleEstoqueInfo controleEstoqueInfo = ControleEstoqueHelper.getControleInfo(notaVO.asBigDecimal("CODEMP"), produtoOriginalVO.asBigDecimal("CODPROD"));

            /*
             * Imposto de importacao
             */
            if (temDeclaracaoImportacao)
            {
                DynamicVO impostosImportacaoOrigItemVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ImpostosImportacao", new Object[] { itemOriginalVO.getProperty("NUNOTA"), itemOriginalVO.getProperty("SEQUENCIA") });

                baseImpostoTGFIII = impostosImportacaoOrigItemVO.asBigDecimalOrZero("BASEIMPOSTO");
                vlrDesPaduaTGFIII = impostosImportacaoOrigItemVO.asBigDecimalOrZero("VLRDESPADUA");
                vlrImpostoTGFIII = impostosImportacaoOrigItemVO.asBigDecimalOrZero("VLRIMPOSTO");
                vlrIOFTGFIII = impostosImportacaoOrigItemVO.asBigDecimalOrZero("VLRIOF");
            }

            Collection<DynamicVO> declaracoesTGFIDI = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("DeclaracaoImportacao", //
                    "this.NUNOTA = ? AND this.SEQUENCIA = ? AND this.SEQDI > 0", //
                    new Object[] { itemOriginalVO.getProperty("NUNOTA"), itemOriginalVO.getProperty("SEQUENCIA") }));

            Collection<DynamicVO> adicoesTGFIAD = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("AdicoesImportacao", //
                    "this.NUNOTA = ? AND this.SEQUENCIA = ? AND this.SEQDI > 0  AND this.SEQAD > 0", //
                    new Object[] { itemOriginalVO.getProperty("NUNOTA"), itemOriginalVO.getProperty("SEQUENCIA") }));

            Iterator<Element> ite = lotes.iterator();
            while (ite.hasNext())
            {
                Element loteElem = ite.next();

                DynamicVO iteVO;
                DynamicVO pisVO = null;
                DynamicVO cofinsVO = null;

                BigDecimal qtdNeg = XMLUtils.getRequiredAttributeAsBigDecimal(loteElem, "QTDNEG");

                // Converter a qtd para a unidade principal do produto pois o estoque é controlado nela
                qtdNeg = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(produtoOriginalVO, qtdNeg, itemOriginalVO.asString("CONTROLE"), itemOriginalVO.asString("CODVOL"), produtoOriginalVO.asString("CODVOL"));

                // Share of the original item that this lot carries. Example: original QTDNEG 10
                // and a lot of 4 give 0.4. If the original quantity is zero, the check above only
                // passes with zero lots, and dividing by zero then throws and ends in the rollback
                // below.
                BigDecimal proporcaoItem = qtdNeg.divide(qtdOriginal, BigDecimalUtil.MATH_CTX);

                // Both dates are optional attributes. The lot code is the text of the element.
                Timestamp dtValidade = (Timestamp) XMLUtils.getAttributeAsTimestamp(loteElem, "DTVAL");
                Timestamp dtFabricacao = (Timestamp) XMLUtils.getAttributeAsTimestamp(loteElem, "DTFAB");
                String lote = loteElem.getText();

                iteVO = itemOriginalVO.buildClone();

                // preparando VO de impostos
                if (temPisDigitado)
                {
                    pisVO = pisOriginalVO.buildClone();
                }
                if (temCofinsDigitado)
                {
                    cofinsVO = cofinsOriginalVO.buildClone();
                }

                // The first lot keeps the original record, its key and its references. Every later
                // lot drops key, SEQUENCIA and references so it can be created as a new row, and
                // the code reads its SEQUENCIA back after creation.
                if (!primeiroItem)
                {
                    iteVO.clearReferences();
                    iteVO.setPrimaryKey(null);
                    iteVO.setProperty("SEQUENCIA", null);
                   
                    // não deveria ser copiado
                    iteVO.setProperty("NUPROMOCAO",null);
                    // Later lots start with these quantities and the promotion cleared. The first
                    // lot keeps the values of the original.
                    iteVO.setProperty("QTDCONFERIDA",null);
					iteVO.setProperty("QTDENTREGUE",null);
					iteVO.setProperty("QTDFIXADA",null);
					iteVO.setProperty("QTDWMS",null);

                    if (temPisDigitado)
                    {
                        pisVO.clearReferences();
                        pisVO.setPrimaryKey(null);
                        pisVO.setProperty("SEQUENCIA", null);
                    }
                    if (temCofinsDigitado)
                    {
                        cofinsVO.clearReferences();
                        cofinsVO.setPrimaryKey(null);
                        cofinsVO.setProperty("SEQUENCIA", null);
                    }
                }

                iteVO.setAceptTransientProperties(true);

                iteVO.setProperty("CONTROLE", lote);
                iteVO.setProperty("QTDNEG", qtdNeg);

                if (notaCompraDigitada)
                {
                    if (primeiroItem)
                    {
                        // Removendo impostos do item original, apenas para compras digitadas
                        entityFacade.removeByCriteria(new FinderWrapper("ImpostoItemNota", "this.NUNOTA = ? and this.SEQUENCIA = ? AND this.CODINC = 1", new Object[] { nuNota, sequencia }));
                    }
                    // Every lot except the last gets its rounded proportional share, and the last
                    // lot takes whatever is left in the saldo variables, so the split values
                    // always add up exactly to the original. Example: VLRICMS 100.00 over three
                    // equal lots gives 33.33, 33.33 and 33.34.
                    if (ite.hasNext())
                    {
                        // 1º base de calculo do ICMS
                        iteVO.setProperty("BASEICMS", BigDecimalUtil.getRounded(itemOriginalVO.asBigDecimalOrZero("BASEICMS").multiply(proporcaoItem), 2));

                        if (temReducaoBaseIcms)
                        {
                            iteVO.setProperty("BASECHEIAICMS", BigDecimalUtil.getRounded(baseIcmsSemRedOriginal.multiply(proporcaoItem), 2));

                            // The reduced base must equal the proportional BASEICMS, so it has to
                            // be set after BASEICMS.
                            iteVO.setProperty("BASEREDICMS", iteVO.asBigDecimalOrZero("BASEICMS"));

                            // saldoBaseIcmsSemRedOriginal is never null here, because
                            // temReducaoBaseIcms is only true when the typed full base is
                            // non-null.
                            saldoBaseIcmsSemRedOriginal = saldoBaseIcmsSemRedOriginal.subtract(iteVO.asBigDecimal("BASECHEIAICMS"));
                        }

                        // 1º base de calculo de substituicao
                        iteVO.setProperty("BASESUBSTIT", BigDecimalUtil.getRounded(itemOriginalVO.asBigDecimalOrZero("BASESUBSTIT").multiply(proporcaoItem), 2));

                        if (temReducaoBaseSt)
                        {
                            iteVO.setProperty("BASESUBSTSEMRED", BigDecimalUtil.getRounded(itemOriginalVO.asBigDecimalOrZero("BASESUBSTSEMRED").multiply(proporcaoItem), 2));

                            iteVO.setProperty("BASECHEIAST", iteVO.asBigDecimalOrZero("BASESUBSTSEMRED"));
                            iteVO.setProperty("BASEREDST", iteVO.asBigDecimalOrZero("BASESUBSTIT"));

                            saldoBaseStSemRedOriginal = saldoBaseStSemRedOriginal.subtract(iteVO.asBigDecimalOrZero("BASESUBSTSEMRED"));
                        }

                        // A null saldo means the original had no value, so the field is left as
                        // copied from the original.
                        if (saldoBaseStAnt != null)
                        {
                            iteVO.setProperty("BASESUBSTITANT", BigDecimalUtil.getRounded(itemOriginalVO.asBigDecimalOrZero("BASESUBSTITANT").multiply(proporcaoItem), 2));

                            saldoBaseStAnt = saldoBaseStAnt.subtract(iteVO.asBigDecimalOrZero("BASESUBSTITANT"));
                        }

                        if (saldoVlrStAnt != null)
                        {
                            iteVO.setProperty("VLRSUBSTANT", BigDecimalUtil.getRounded(itemOriginalVO.asBigDecimalOrZero("VLRSUBSTANT").multiply(proporcaoItem), 2));

                            saldoVlrStAnt = saldoVlrStAnt.subtract(iteVO.asBigDecimalOrZero("VLRSUBSTANT"));
                        }

                        // base calculo IPI
                        iteVO.setProperty("BASEIPI", BigDecimalUtil.getRounded(itemOriginalVO.asBigDecimalOrZero("BASEIPI").multiply(proporcaoItem), 2));

                        // Impostos
                        iteVO.setProperty("VLRICMS", BigDecimalUtil.getRounded(itemOriginalVO.asBigDecimalOrZero("VLRICMS").multiply(proporcaoItem), 2));
                        iteVO.setProperty("VLRSUBST", BigDecimalUtil.getRounded(itemOriginalVO.asBigDecimalOrZero("VLRSUBST").multiply(proporcaoItem), 2));
                        iteVO.setProperty("VLRIPI", BigDecimalUtil.getRounded(itemOriginalVO.asBigDecimalOrZero("VLRIPI").multiply(proporcaoItem), 2));
                        iteVO.setProperty("VLRREPRED", BigDecimalUtil.getRounded(itemOriginalVO.asBigDecimalOrZero("VLRREPRED").multiply(proporcaoItem), 2));
                        iteVO.setProperty("VLRTOT", qtdNeg.multiply((itemOriginalVO.asBigDecimal("VLRUNIT"))));

                        // atualizar saldo para quando tiver mais de um lote
                        saldoBaseIcmsOriginal = saldoBaseIcmsOriginal.subtract(iteVO.asBigDecimalOrZero("BASEICMS"));
                        saldoBaseStOriginal = saldoBaseStOriginal.subtract(iteVO.asBigDecimalOrZero("BASESUBSTIT"));
                        saldoBaseIpiOriginal = saldoBaseIpiOriginal.subtract(iteVO.asBigDecimalOrZero("BASEIPI"));
                        saldoVlrIcmsOriginal = saldoVlrIcmsOriginal.subtract(iteVO.asBigDecimalOrZero("VLRICMS"));
                        saldoVlrSubstitOriginal = saldoVlrSubstitOriginal.subtract(iteVO.asBigDecimalOrZero("VLRSUBST"));
                        saldoVlrIpiOriginal = saldoVlrIpiOriginal.subtract(iteVO.asBigDecimalOrZero("VLRIPI"));
                        saldoVlrRepRedOriginal = saldoVlrRepRedOriginal.subtract(iteVO.asBigDecimalOrZero("VLRREPRED"));
                        saldoVlrTotOriginal = saldoVlrTotOriginal.subtract(iteVO.asBigDecimalOrZero("VLRTOT"));

                        /**
                         * Ajuste dos impostos digitados do PIS. Nesse caso, redefine os valores dos impostos do item a partir do proporcaoItem. Atualiza o objeto JAPE em memória e por
                         * consequência no banco
                         */

                        if (temPisDigitado)
                        {
                            pisVO.setProperty("BASE", BigDecimalUtil.getRounded(pisOriginalVO.asBigDecimalOrZero("BASE").multiply(proporcaoItem), 2));

                            pisVO.setProperty("VALOR", BigDecimalUtil.getRounded(pisOriginalVO.asBigDecimalOrZero("VALOR").multiply(proporcaoItem), 2));

                            pisVO.setProperty("VLRCRED", BigDecimalUtil.getRounded(pisOriginalVO.asBigDecimalOrZero("VLRCRED").multiply(proporcaoItem), 2));
                            // seta base reduzida igual a base
                            pisVO.setProperty("BASERED", pisVO.asBigDecimalOrZero("BASE"));

                            // atualizar saldo para quando tiver mais de um lote
                            saldoBasePisOriginal = saldoBasePisOriginal.subtract(pisVO.asBigDecimalOrZero("BASE"));
                            saldoValorPisOriginal = saldoValorPisOriginal.subtract(pisVO.asBigDecimalOrZero("VALOR"));
                            saldoCredPisOriginal = saldoCredPisOriginal.subtract(pisVO.asBigDecimalOrZero("VLRCRED"));
                        }

                        /**
                         * Ajuste dos impostos digitados da COFINS. Nesse caso, redefine os valores dos impostos do item a partir do proporcaoItem. Atualiza o objeto JAPE em memória e por
                         * consequência no banco
                         */

                        if (temCofinsDigitado)
                        {
                            cofinsVO.setProperty("BASE", BigDecimalUtil.getRounded(cofinsOriginalVO.asBigDecimalOrZero("BASE").multiply(proporcaoItem), 2));

                            cofinsVO.setProperty("VALOR", BigDecimalUtil.getRounded(cofinsOriginalVO.asBigDecimalOrZero("VALOR").multiply(proporcaoItem), 2));

                            cofinsVO.setProperty("VLRCRED", BigDecimalUtil.getRounded(cofinsOriginalVO.asBigDecimalOrZero("VLRCRED").multiply(proporcaoItem), 2));
                            // seta base reduzida igual a base
                            cofinsVO.setProperty("BASERED", cofinsVO.asBigDecimalOrZero("BASE"));

                            // atualizar saldo para quando tiver mais de um lote
                            saldoBaseCofinsOriginal = saldoBaseCofinsOriginal.subtract(cofinsVO.asBigDecimalOrZero("BASE"));
                            saldoValorCofinsOriginal = saldoValorCofinsOriginal.subtract(cofinsVO.asBigDecimalOrZero("VALOR"));
                            saldoCredCofinsOriginal = saldoCredCofinsOriginal.subtract(cofinsVO.asBigDecimalOrZero("VLRCRED"));
                        }
                    }
                    else
                    {
                        // 2º base de calculo do ICMS
                        iteVO.setProperty("BASEICMS", saldoBaseIcmsOriginal);

                        // 2º base de calculo de substituicao
                        iteVO.setProperty("BASESUBSTIT", saldoBaseStOriginal);

                        // base calculo IPI
                        iteVO.setProperty("BASEIPI", saldoBaseIpiOriginal);

                        // Impostos
                        iteVO.setProperty("VLRSUBST", saldoVlrSubstitOriginal);
                        iteVO.setProperty("VLRICMS", saldoVlrIcmsOriginal);
                        iteVO.setProperty("VLRIPI", saldoVlrIpiOriginal);
                        iteVO.setProperty("VLRREPRED", saldoVlrRepRedOriginal);
                        iteVO.setProperty("VLRTOT", saldoVlrTotOriginal);

                        if (temReducaoBaseIcms)
                        {
                            iteVO.setProperty("BASECHEIAICMS", saldoBaseIcmsSemRedOriginal);

                            iteVO.setProperty("BASEREDICMS", saldoBaseIcmsOriginal);
                        }

                        if (temReducaoBaseSt)
                        {
                            iteVO.setProperty("BASESUBSTSEMRED", saldoBaseStSemRedOriginal);

                            iteVO.setProperty("BASECHEIAST", saldoBaseStSemRedOriginal);

                            iteVO.setProperty("BASEREDST", saldoBaseStOriginal);
                        }

                        if (saldoBaseStAnt != null)
                        {
                            iteVO.setProperty("BASESUBSTITANT", saldoBaseStAnt);
                        }

                        if (saldoVlrStAnt != null)
                        {
                            iteVO.setProperty("VLRSUBSTANT", saldoVlrStAnt);
                        }

                        if (temPisDigitado)
                        {
                            pisVO.setProperty("BASE", saldoBasePisOriginal);
                            pisVO.setProperty("VALOR", saldoValorPisOriginal);
                            pisVO.setProperty("VLRCRED", saldoCredPisOriginal);
                            pisVO.setProperty("BASERED", pisVO.asBigDecimalOrZero("BASE")); // seta base reduzida igual a base
                        }

                        if (temCofinsDigitado)
                        {
                            cofinsVO.setProperty("BASE", saldoBaseCofinsOriginal);
                            cofinsVO.setProperty("VALOR", saldoValorCofinsOriginal);
                            cofinsVO.setProperty("VLRCRED", saldoCredCofinsOriginal);
                            cofinsVO.setProperty("BASERED", cofinsVO.asBigDecimalOrZero("BASE")); // seta base reduzida igual a base
                        }
                    }
                }
                else
                {
                    // desmembrado não tem base ICMS e IPI principal
                    iteVO.setProperty("BASEIPI", null);
                    iteVO.setProperty("BASEICMS", null);
                    if (!ite.hasNext())
                    {
                        iteVO.setProperty("VLRTOT", saldoVlrTotOriginal);
                    }
                    else
                    {
                        iteVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(qtdNeg.multiply((itemOriginalVO.asBigDecimal("VLRUNIT"))), 2));
                    }
                    saldoVlrTotOriginal = saldoVlrTotOriginal.subtract(iteVO.asBigDecimalOrZero("VLRTOT"));
                }

                if (vlrDesconto > 0)
                {
                    if (notaCompraDigitada)
                    {
                        // For compras digitadas the discount is a plain proportional share
                        // computed in double, with no rounding and no remainder kept for the last
                        // lot. Example: VLRDESC 10 with a lot of 3 out of 10 gives 3.0.
                        iteVO.setProperty("VLRDESC", BigDecimalUtil.valueOf(qtdNeg.doubleValue() * vlrDesconto / qtdOriginal.doubleValue()));
                    }
                    else
                    {
                        // Outside compras digitadas the last lot takes the discount left after the
                        // earlier rounded shares.
                        if (!ite.hasNext())
                        {
                            iteVO.setProperty("VLRDESC", saldoVlrDescOriginal);
                        }
                        else
                        {
                            iteVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(BigDecimalUtil.valueOf(qtdNeg.doubleValue() * vlrDesconto / qtdOriginal.doubleValue()), 2));
                        }

                        saldoVlrDescOriginal = saldoVlrDescOriginal.subtract(iteVO.asBigDecimalOrZero("VLRDESC"));
                    }
                }

                /*
                 * Cria um item para o novo lote. E move referência de itemOriginal para o novo, de modo a aproveitar as referências a itemOriginal como referências ao primeiro lote.
                 */
                PersistentLocalEntity novoItem = null;
                PersistentLocalEntity novoPis = null;
                PersistentLocalEntity novoCofins = null;
                // New rows are created before the tax calculation and saved again further down
                // after it. PIS and COFINS are linked to the new item through the SEQUENCIA it was
                // given on creation.
                if (!primeiroItem)
                {
                    novoItem = entityFacade.createEntity("ItemNota", (EntityVO) iteVO);
                    iteVO = (DynamicVO) novoItem.getValueObject();
                    if (temPisDigitado)
                    {
                        pisVO.setProperty("SEQUENCIA", iteVO.asBigDecimal("SEQUENCIA"));
                        novoPis = entityFacade.createEntity("ImpostoItemNota", (EntityVO) pisVO);
                        pisVO = (DynamicVO) novoPis.getValueObject();
                    }
                    if (temCofinsDigitado)
                    {
                        cofinsVO.setProperty("SEQUENCIA", iteVO.asBigDecimal("SEQUENCIA"));
                        novoCofins = entityFacade.createEntity("ImpostoItemNota", (EntityVO) cofinsVO);
                        cofinsVO = (DynamicVO) novoCofins.getValueObject();
                    }
                }

                // habilita calculo
                iteVO.setAceptTransientProperties(true);
                iteVO.setProperty("CALCULARIDALIQ", "S");

                // calcular impostos
                ImpostosHelpper impostoHelper = new ImpostosHelpper();
                // Full recalculation is turned off exactly when the bases and values above were
                // split from the typed figures of the original.
                impostoHelper.setCalcularTudo(!notaCompraDigitada);
                impostoHelper.calcularImpostosItem((ItemNotaVO) iteVO.wrapInterface(ItemNotaVO.class), iteVO.asBigDecimalOrZero("CODPROD"));

                // Salva o item "principal", com referencia a itemOriginal, ou o item indicado
                if (primeiroItem)
                {
                    // The first lot overwrites the original entity in place, so anything that
                    // pointed at the original item now points at the first lot.
                    itemOriginal.setValueObject((EntityVO) iteVO);
                    if (temPisDigitado)
                    {
                        pisOriginal.setValueObject((EntityVO) pisVO);
                    }
                    if (temCofinsDigitado)
                    {
                        cofinsOriginal.setValueObject((EntityVO) cofinsVO);
                    }
                }
                else
                {
                    novoItem.setValueObject((EntityVO) iteVO);
                    if (temPisDigitado)
                    {
                        novoPis.setValueObject((EntityVO) pisVO);
                    }
                    if (temCofinsDigitado)
                    {
                        novoCofins.setValueObject((EntityVO) cofinsVO);
                    }
                }

                // Import data is split using the sequence of the row saved for this lot. The
                // original totals are passed on every lot together with the lot's share.
                if (temDeclaracaoImportacao)
                {
                    this.desmembrarDadosImportacao(primeiroItem, proporcaoItem, nuNota, iteVO.asBigDecimalOrZero("SEQUENCIA"), baseImpostoTGFIII, vlrDesPaduaTGFIII, vlrImpostoTGFIII, vlrIOFTGFIII);

                    this.desmembrarDadosDeclaracao(primeiroItem, proporcaoItem, nuNota, iteVO.asBigDecimalOrZero("SEQUENCIA"), declaracoesTGFIDI, adicoesTGFIAD);
                }

                // Looks for the own-stock row of this lot with CODPARC zero and TIPO "P", and only
                // the first row found is used.
                FinderWrapper finder = new FinderWrapper("Estoque", //
                        "this.CODEMP = ? AND this.CODLOCAL = ? AND this.CODPROD  = ? AND this.CONTROLE = ? AND this.CODPARC  = ? AND this.TIPO = ?");
                finder.setMaxResults(-1);
                finder.setFinderArguments(new Object[] { iteVO.getProperty("CODEMP"), iteVO.getProperty("CODLOCALORIG"), iteVO.getProperty("CODPROD"), iteVO.getProperty("CONTROLE"), BigDecimal.ZERO, "P" });
                Collection<PersistentLocalEntity> estoquesEntity = entityFacade.findByDynamicFinder(finder);

                if (!estoquesEntity.isEmpty())
                {
                    PersistentLocalEntity estoqueEntity = estoquesEntity.iterator().next();
                    DynamicVO estoqueVO = (DynamicVO) estoqueEntity.getValueObject();
                    boolean salvar = false;
                    // Dates on an existing stock row are updated only for entry operations, and
                    // the row is saved only if at least one date was given.
                    if (dtValidade != null && ehEntrada)
                    {
                        estoqueVO.setProperty("DTVAL", dtValidade);

                        // Informando status para o novo lote
                        if (iteVO.getProperty("STATUSLOTE") != null && iteVO.asString("STATUSLOTE") != null)
                        {
                            estoqueVO.setProperty("STATUSLOTE", iteVO.getProperty("STATUSLOTE"));
                        }

                        salvar = true;
                    }
                    if (dtFabricacao != null && ehEntrada)
                    {
                        estoqueVO.setProperty("DTFABRICACAO", dtFabricacao);
                        salvar = true;
                    }

                    if (salvar)
                    {
                        estoqueEntity.setValueObject((EntityVO) estoqueVO);
                    }
                }
                else
                {
                    // verifica se e obrigatorio informa data de validade do produto
                    if (dtValidade == null && "L".equals(controleEstoqueInfo.tipContEst) && controleEstoqueInfo.usaDataVal)
                    {
                        throw SKError.registry(TSLevel.ERROR, "COM_E00666", new MGEModelException("Preencher o campo 'Data de Validade', pois produto marcado com 'Usa Data de Validade'."));
                    }

                    // verifica se e obrigatorio informa data de fabricacao do produto
                    if (dtFabricacao == null && "L".equals(controleEstoqueInfo.tipContEst) && controleEstoqueInfo.usaDataFab)
                    {
                        throw SKError.registry(TSLevel.ERROR, "COM_E00667", new MGEModelException("Preencher o campo 'Data de Fabricação', pois produto marcado com 'Usa Data de Fabricação'."));
                    }

                    DynamicVO estoqueVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("Estoque");
                    estoqueVO.setProperty("CODEMP", iteVO.getProperty("CODEMP"));
                    estoqueVO.setProperty("CODPROD", iteVO.getProperty("CODPROD"));
                    estoqueVO.setProperty("CODLOCAL", iteVO.getProperty("CODLOCALORIG"));
                    estoqueVO.setProperty("CONTROLE", iteVO.getProperty("CONTROLE"));

                    // Informando status para o novo lote
                    if (iteVO.getProperty("STATUSLOTE") != null && iteVO.asString("STATUSLOTE") != null)
                    {
                        estoqueVO.setProperty("STATUSLOTE", iteVO.getProperty("STATUSLOTE"));
                    }

                    if (dtValidade != null)
                    {
                        estoqueVO.setProperty("DTVAL", dtValidade);
                    }
                    if (dtFabricacao != null)
                    {
                        estoqueVO.setProperty("DTFABRICACAO", dtFabricacao);
                    }
                    entityFacade.createEntity("Estoque", (EntityVO) estoqueVO);
                }

                // Relacionar com os pedidos, se houver

                Iterator<DynamicVO> varIterator = entradasVar.iterator();
                DynamicVO varVO = varIterator.hasNext() ? varIterator.next() : null;
                while (varVO != null && qtdNeg.doubleValue() > 0)
                {
                    // The helper is built only when there is a link to distribute, and line 661
                    // processes its rows once after all lots.
                    if (cvpInMemory == null)
                    {
                        cvpInMemory = new CompraVendavariosPedidoInMemory(entityFacade, entradasVar);
                    }

                    // Links whose origin is this same invoice are rejected, and the whole split is
                    // rolled back.
                    if (varVO.asBigDecimalOrZero("NUNOTA").compareTo(varVO.asBigDecimalOrZero("NUNOTAORIG")) == 0)
                    {
                        throw SKError.registry(TSLevel.ERROR, "COM_E00195", new Exception("Não preparado para itens referenciados pela própria nota (exemplo: Produto Acabado e suas Mat.Primas)"));
                    }

                    // Links already at zero are skipped.
                    if ((varVO.asBigDecimalOrZero("QTDATENDIDA").compareTo(BigDecimal.ZERO)) > 0)
                    {
                        if (varVO.asBigDecimalOrZero("QTDATENDIDA").compareTo(qtdNeg) <= 0)
                        {
                            // ficou com menos que a qtdOrig
                            cvpInMemory.createTGFVARInMemory(iteVO, varVO, varVO.asBigDecimalOrZero("QTDATENDIDA"));
                            qtdNeg = qtdNeg.subtract(varVO.asBigDecimalOrZero("QTDATENDIDA"));
                            varVO.setProperty("QTDATENDIDA", BigDecimal.ZERO);
                        }
                        else
                        {
                            // ficou com mais que a qtdOrig
                            cvpInMemory.createTGFVARInMemory(iteVO, varVO, qtdNeg);
                            varVO.setProperty("QTDATENDIDA", varVO.asBigDecimalOrZero("QTDATENDIDA").subtract(qtdNeg));
                            qtdNeg = BigDecimal.ZERO;
                        }
                    }

                    varVO = varIterator.hasNext() ? varIterator.next() : null;
                }

                primeiroItem = false;
            }

            if (cvpInMemory != null)
            {
                cvpInMemory.processTGFVAR();
            }
        }
        catch (Exception e)
        {
            // Any failure, including the validation errors above, goes through this rollback
            // helper.
            this.throwsMGEExceptionRollingBack(e);
        }
        finally
        {
            // The session is closed on every path.
            JapeSession.close(hnd);
        }
    }

	/*
 * Session bean that splits an item's import data by proportion and manages its delivery forecasts.
 * The four value fields are overwritten on each declaration or addition processed, so after a call
 * they hold the last values read, not totals.
 */

	/**
	 * Reports whether the item has any TGFIII row. The result set and session are closed even on
	 * an early return.
	 */
	private Boolean temDeclaracaoImportacao(EntityFacade entityFacade, DynamicVO itemOriginalVO) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = entityFacade.getJdbcWrapper();

			NativeSql queTemDeclaracaoImportacao = new NativeSql(jdbc);
			queTemDeclaracaoImportacao.appendSql(
					"SELECT 1 FROM TGFIII III WHERE III.NUNOTA = :NUNOTA AND III.SEQUENCIA = :SEQUENCIA");
			queTemDeclaracaoImportacao.setNamedParameter("NUNOTA", itemOriginalVO.getProperty("NUNOTA"));
			queTemDeclaracaoImportacao.setNamedParameter("SEQUENCIA", itemOriginalVO.getProperty("SEQUENCIA"));

			ResultSet rset = null;
			try {
				rset = queTemDeclaracaoImportacao.executeQuery();
				if (rset.next()) {
					return true;
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		return false;
	}

	public void desmembrarDadosImportacao(boolean primeiroItem, BigDecimal proporcaoItem, BigDecimal nuNota, BigDecimal sequencia, BigDecimal baseImpostoTGFIII, BigDecimal vlrDesPaduaTGFIII, BigDecimal vlrImpostoTGFIII, BigDecimal vlrIOFTGFIII) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();

		PersistentLocalEntity impostosImportacao = null;
		DynamicVO impostosImportacaoTGFIIIVO = null;
		// The first item updates the existing row for (nuNota, sequencia). Every other item gets a
		// new row carrying the scaled totals.
		if (primeiroItem) {
			impostosImportacao = entityFacade.findEntityByPrimaryKey("ImpostosImportacao", new Object[]{nuNota, sequencia});
			impostosImportacaoTGFIIIVO = (DynamicVO) impostosImportacao.getValueObject();
		} else {
			impostosImportacaoTGFIIIVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("ImpostosImportacao");
		}

		// Each part is rounded to 2 places on its own, so the parts can differ from the total by
		// cents. For example, 10.00 × 0.3333 = 3.333 becomes 3.33.
		impostosImportacaoTGFIIIVO.setProperty("BASEIMPOSTO", BigDecimalUtil.getRounded(baseImpostoTGFIII.multiply(proporcaoItem), 2));
		impostosImportacaoTGFIIIVO.setProperty("VLRDESPADUA", BigDecimalUtil.getRounded(vlrDesPaduaTGFIII.multiply(proporcaoItem), 2));
		impostosImportacaoTGFIIIVO.setProperty("VLRIMPOSTO", BigDecimalUtil.getRounded(vlrImpostoTGFIII.multiply(proporcaoItem), 2));
		impostosImportacaoTGFIIIVO.setProperty("VLRIOF", BigDecimalUtil.getRounded(vlrIOFTGFIII.multiply(proporcaoItem), 2));

		if (primeiroItem){
			impostosImportacao.setValueObject((EntityVO) impostosImportacaoTGFIIIVO);
		} else {
			impostosImportacaoTGFIIIVO.setProperty("NUNOTA", nuNota);
			impostosImportacaoTGFIIIVO.setProperty("SEQUENCIA", sequencia);
			impostosImportacaoTGFIIIVO.setProperty("CODUSU", codUsuLogado);
			impostosImportacaoTGFIIIVO.setProperty("DHALTER", TimeUtils.getNow());

			entityFacade.createEntity("ImpostosImportacao", (EntityVO) impostosImportacaoTGFIIIVO);
		}
	}

	@SuppressWarnings("rawtypes")
	private void desmembrarDadosDeclaracao(boolean primeiroItem, BigDecimal proporcaoItem, BigDecimal nuNota, BigDecimal sequencia, Collection<DynamicVO> declaracoesTGFIDI, Collection<DynamicVO> adicoesTGFIAD) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO declaracaoImportacaoOriginal = null;
		DynamicVO declaracaoTGFIDIVO = null;
		Iterator iteratorDeclaracoes = declaracoesTGFIDI.iterator();
		while (iteratorDeclaracoes.hasNext()){
			DynamicVO declaracaoTGFIDIVOItem = (DynamicVO) iteratorDeclaracoes.next();
			declaracaoTGFIDIVOItem.setAceptTransientProperties(true);

			// Records the unsplit value once, in a transient property, the first time this VO is
			// seen. Later calls scale that stored value instead of the already-scaled one. With
			// VLRPISIMP 100 and proportions 0.6 then 0.4, this gives 60.00 and 40.00 rather than
			// 0.4 × 60 = 24.00.
			if (!declaracaoTGFIDIVOItem.containsProperty("VLRPISIMPORIG"))
				declaracaoTGFIDIVOItem.setProperty("VLRPISIMPORIG", declaracaoTGFIDIVOItem.asBigDecimalOrZero("VLRPISIMP"));

			if (!declaracaoTGFIDIVOItem.containsProperty("VLRCOFINSIMPORIG"))
				declaracaoTGFIDIVOItem.setProperty("VLRCOFINSIMPORIG", declaracaoTGFIDIVOItem.asBigDecimalOrZero("VLRCOFINSIMP"));

			if (!declaracaoTGFIDIVOItem.containsProperty("VLRAFRMMORIG"))
				declaracaoTGFIDIVOItem.setProperty("VLRAFRMMORIG", declaracaoTGFIDIVOItem.asBigDecimalOrZero("VLRAFRMM"));

			vlrPISIMP = declaracaoTGFIDIVOItem.asBigDecimalOrZero("VLRPISIMPORIG");
			vlrCOFINSIMP = declaracaoTGFIDIVOItem.asBigDecimalOrZero("VLRCOFINSIMPORIG");
			vlrAFRMM = declaracaoTGFIDIVOItem.asBigDecimalOrZero("VLRAFRMMORIG");

			if (primeiroItem) {
				declaracaoImportacaoOriginal = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("DeclaracaoImportacao", new Object[]{nuNota, sequencia, declaracaoTGFIDIVOItem.getProperty("SEQDI")});
				declaracaoTGFIDIVO = declaracaoImportacaoOriginal.buildClone();
			} else {
				// For non-first items the caller's VO itself is rewritten and inserted. That is
				// why the ORIG values above must survive between calls.
				declaracaoTGFIDIVO = declaracaoTGFIDIVOItem;
			}

			declaracaoTGFIDIVO.setProperty("VLRPISIMP", BigDecimalUtil.getRounded(vlrPISIMP.multiply(proporcaoItem), 2));
			declaracaoTGFIDIVO.setProperty("VLRCOFINSIMP", BigDecimalUtil.getRounded(vlrCOFINSIMP.multiply(proporcaoItem), 2));
			declaracaoTGFIDIVO.setProperty("VLRAFRMM", BigDecimalUtil.getRounded(vlrAFRMM.multiply(proporcaoItem), 2));

			if (primeiroItem){
				entityFacade.saveEntity("DeclaracaoImportacao", (EntityVO) declaracaoTGFIDIVO);
			} else {
				// Only SEQUENCIA is replaced, so the new row keeps NUNOTA and SEQDI from the
				// source declaration.
				declaracaoTGFIDIVO.setProperty("SEQUENCIA", sequencia);
				entityFacade.createEntity("DeclaracaoImportacao", (EntityVO) declaracaoTGFIDIVO);
			}

			// Passes the source item, not the clone, so additions are matched on the source
			// declaration's SEQDI.
			desmembrarDadosAdicao(primeiroItem, proporcaoItem, nuNota, sequencia, declaracaoTGFIDIVOItem, adicoesTGFIAD);
		}
	}

	@SuppressWarnings("rawtypes")
	private void desmembrarDadosAdicao(boolean primeiroItem, BigDecimal proporcaoItem, BigDecimal nuNota, BigDecimal sequencia, DynamicVO declaracaoTGFIDIVOItem, Collection<DynamicVO> adicoesTGFIAD) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO adicoesImportacaoOriginal = null;
		DynamicVO adicaoTGFIADVO = null;
		Iterator iteratorAdicoes = adicoesTGFIAD.iterator();
		while (iteratorAdicoes.hasNext()){
			DynamicVO adicaoTGFIADVOItem = (DynamicVO) iteratorAdicoes.next();
			adicaoTGFIADVOItem.setAceptTransientProperties(true);

			// VLRDESCORIG is captured for every addition, even ones not matched to this
			// declaration. This keeps later passes on the unscaled value.
			if (!adicaoTGFIADVOItem.containsProperty("VLRDESCORIG"))
				adicaoTGFIADVOItem.setProperty("VLRDESCORIG", adicaoTGFIADVOItem.asBigDecimalOrZero("VLRDESC"));

			// All additions are walked for each declaration; only those with the same SEQDI are
			// split under it.
			if (adicaoTGFIADVOItem.getProperty("SEQDI").equals(declaracaoTGFIDIVOItem.getProperty("SEQDI"))) {
				vlrDESC = adicaoTGFIADVOItem.asBigDecimalOrZero("VLRDESCORIG");

				if (primeiroItem) {
					adicoesImportacaoOriginal = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("AdicoesImportacao",
							new Object[]{
									adicaoTGFIADVOItem.getProperty("NUNOTA"),
									adicaoTGFIADVOItem.getProperty("SEQUENCIA"),
									adicaoTGFIADVOItem.getProperty("SEQDI"),
									adicaoTGFIADVOItem.getProperty("SEQAD")
							});
					adicaoTGFIADVO = adicoesImportacaoOriginal.buildClone();
				} else {
					adicaoTGFIADVO = adicaoTGFIADVOItem;
				}

				adicaoTGFIADVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(vlrDESC.multiply(proporcaoItem), 2));

				if (primeiroItem) {
					entityFacade.saveEntity("AdicoesImportacao", (EntityVO) adicaoTGFIADVO);
				} else {
					adicaoTGFIADVO.setProperty("SEQUENCIA", sequencia);
					entityFacade.createEntity("AdicoesImportacao", (EntityVO) adicaoTGFIADVO);
				}
			}
		}
	}

	/**
	 * Returns the summed ICMS base (CODIMP 1) of the item. It returns null, not zero, when there
	 * are no rows or the sum is zero or negative.
	 */
	private BigDecimal getBaseIcmsSemReducao(DynamicVO itemOriginalVO, EntityFacade entityFacade) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = entityFacade.getJdbcWrapper();

			NativeSql queIcmsDin = new NativeSql(jdbc);
			queIcmsDin.appendSql("SELECT SUM(BASE) FROM TGFDIN WHERE NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA AND CODIMP = 1");
			queIcmsDin.setNamedParameter("NUNOTA", itemOriginalVO.asBigDecimal("NUNOTA"));
			queIcmsDin.setNamedParameter("SEQUENCIA", itemOriginalVO.asBigDecimal("SEQUENCIA"));

			ResultSet rset = null;
			try {
				rset = queIcmsDin.executeQuery();
				if (rset.next()) {
					BigDecimal baseIcmsSemRed = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1));
					if (baseIcmsSemRed.doubleValue() > 0){
						return baseIcmsSemRed;
					}
				}
			}	finally {
				JdbcUtils.closeResultSet(rset);
			}
		}	finally {
			JdbcWrapper.closeSession(jdbc);
		}
		return null;
	}

	/**
	 * Impede a alteração do item de nota confirmada quando a TOP não permite.
	 */
	private void validaAlteracao(DynamicVO itemOriginalVO) {
		DynamicVO notaVO = itemOriginalVO.asDymamicVO("CabecalhoNota");
		if ("L".equals(notaVO.asString("STATUSNOTA"))) {
			DynamicVO topVO = notaVO.asDymamicVO("TipoOperacao");
			if (!topVO.asBoolean("ALTNFCONF")) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00196", new IllegalStateException(
						"Opera\u00e7\u00e3o n\u00e3o permitida pela TOP! A nota j\u00e1 est\u00e1 confirmada."));
			}
		}

	}

	/**
	 * Verifica se pode editar previsao de entrega.
	 */
	public void podeEditarProvisaoEntrega(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			Element itemNota = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "itemNota");

			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(itemNota, "NUNOTA");
			BigDecimal sequencia = XMLUtils.getRequiredAttributeAsBigDecimal(itemNota, "SEQUENCIA");

			boolean podeEditar = true;

			DynamicVO notaVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
			if ("L".equals(notaVO.asString("STATUSNOTA"))) {
				DynamicVO topVO = notaVO.asDymamicVO("TipoOperacao");
				podeEditar = "S".equals(topVO.asString("ALTNFCONF"));
			}

			if (podeEditar) {
				Collection<DynamicVO> previsoes = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("PrevisaoEntrega", "this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[]{nuNota, sequencia}));
				for (DynamicVO previsaoVO : previsoes) {
					if (previsaoVO.asBigDecimalOrZero("QTDENTREGUE").doubleValue() > 0) {
						podeEditar = false;
						break;
					}
				}
			}

			XMLUtils.addContentElement(serviceCtx.getBodyElement(), "podeEditar", podeEditar ? "S" : "N");

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Replaces all forecasts of the item with those in the request. The existing rows are removed
	 * before validation, so any rejection must roll back to keep them.
	 */
	public void salvarProvisaoEntrega(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			Element params = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "params");

			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(params, "NUNOTA");
			BigDecimal seq = XMLUtils.getRequiredAttributeAsBigDecimal(params, "SEQUENCIA");

			DynamicVO itemVo = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[]{nuNota, seq});
			DynamicVO cabVo = itemVo.asDymamicVO("CabecalhoNota");

			BigDecimal acumulado = BigDecimal.ZERO;

			// Converts each QTD using the item's own unit setup before it is stored or summed.
			ConversorUnidadeProduto coversorUnidade = new ConversorUnidadeProduto();
			coversorUnidade.configurarPeloItemVO(itemVo);

			entityFacade.removeByCriteria(new FinderWrapper("PrevisaoEntrega", "this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[]{nuNota, seq}));
			for (Element previsaoElem : (List<Element>) params.getChildren("previsao")) {

				BigDecimal qtd = coversorUnidade.converte(XMLUtils.getRequiredContentChildAsBigDecimal(previsaoElem, "QTD"), true);
				// Only exactly zero is rejected here.
				if (qtd.doubleValue() == 0) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00197", new IllegalStateException(
							"Não é possível incluir uma previsão com valor zero."));
				}

				Timestamp previsao = XMLUtils.getRequiredContentChildAsTimeStamp(previsaoElem, "DTPREV");
				acumulado = acumulado.add(qtd);

				// A forecast dated the same as DTNEG is accepted; only earlier dates fail.
				if (previsao.getTime() < cabVo.asTimestamp("DTNEG").getTime()) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00198", new IllegalStateException(
							"A data de previsão deve ser posterior à data de negociação."));
				}

				DynamicVO previsaoVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("PrevisaoEntrega");
				previsaoVO.setProperty("NUNOTA", nuNota);
				previsaoVO.setProperty("SEQUENCIA", seq);
				previsaoVO.setProperty("QTD", qtd);
				previsaoVO.setProperty("DTPREV", previsao);

				entityFacade.createEntity("PrevisaoEntrega", (EntityVO) previsaoVO);

			}

			// Compared as doubles, so scale differences such as 10 and 10.000 still match. An
			// empty forecast list only passes when QTDNEG is zero.
			if (acumulado.doubleValue() != itemVo.asBigDecimal("QTDNEG").doubleValue()) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00199", new IllegalStateException(
						"O total negociado não bate com o total provisionado."));
			}

		} catch (Exception e) {
			// Rolls back so the removal and any inserts already made are undone with the failure.
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	// Método que salva informações adicionais do lote...
	@SuppressWarnings ( "unchecked" )
	public void salvarInformacoesLote ( ServiceContext sctx ) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open ();
			hnd.setFindersMaxRows ( -1 );
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade ();
			// Accepts either several INFOLOTE under ITENSLOTE or a single INFOLOTE directly in the
			// body; the single one is wrapped in a list so the loop below treats both alike.
			Element itensLoteElem = XMLUtils.getChild ( sctx.getRequestBody (), "ITENSLOTE" );
			List<Element> lst = null;
			if ( itensLoteElem != null )
			{
				lst = itensLoteElem.getChildren ( "INFOLOTE" );
			}
			else
			{
				Element infoLote = XMLUtils.getRequiredChild ( sctx.getRequestBody (), "INFOLOTE" );
				if ( infoLote != null )
				{
					lst = new ArrayList <> ();
					lst.add ( infoLote );
				}
			}

			for ( Element infoLoteElem : lst )
			{
				Timestamp dataFabricacao = XMLUtils.getAttributeAsTimestamp ( infoLoteElem, "DTFABRICACAO" );
				Timestamp dataValidade = XMLUtils.getAttributeAsTimestamp ( infoLoteElem, "DTVALID" );
				BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal ( infoLoteElem, "NUNOTA" );
				BigDecimal sequencia = XMLUtils.getRequiredAttributeAsBigDecimal ( infoLoteElem, "SEQUENCIA" );
				DynamicVO itemVO = ( DynamicVO ) dwfFacade.findEntityByPrimaryKeyAsVO ( "ItemNota", new Object[]{nuNota, sequencia} );
				// Codemp + codprod + local + controle
				LoteInfoUtil.EstoqueLoteInfo loteInfo = new LoteInfoUtil.EstoqueLoteInfo ( itemVO.asBigDecimal ( "CODEMP" ), itemVO.asBigDecimal ( "CODPROD" ), itemVO.asBigDecimal ( "CODLOCALORIG" ), itemVO.asString ( "CONTROLE" ) );
				// The batch status comes from the note item, not from the request.
				loteInfo.setStatusLote ( itemVO.asString ( "STATUSLOTE" ) );
				Element camposElem = XMLUtils.getChild ( infoLoteElem, "CAMPOS" );
				// Informações adicionais do lote
				for (Element campoElem : (List<Element>) camposElem.getChildren ())
				{
					String nomeCampo = XMLUtils.getRequiredContentChildAsString ( campoElem, "NOME" );
					String valorCampo = XMLUtils.getRequiredContentChildAsString ( campoElem, "VALOR" );
					loteInfo.putInformacaoAdicional ( nomeCampo, valorCampo );
				}

				// Checa se data de validade é menor do que data sistema.
				if ( ( dataValidade != null ) && ( dataValidade.getTime () < System.currentTimeMillis () ) )
				{
					DynamicVO cabVO = itemVO.asDymamicVO ( "CabecalhoNota" );
					// Only a TIPMOV of "E" may carry an expired date without the parameter; every
					// other movement needs com.permite.produto.vencido to be true.
					if ( ( !"E".equals ( cabVO.asString ( "TIPMOV" ) ) ) && ( !( Boolean ) MGECoreParameter.getParameter ( "com.permite.produto.vencido" ) ) )
					{
						throw ( MGEModelException ) SKError.registry ( TSLevel.ERROR, "COM_E00200", new MGEModelException ( "Data de Validade não pode ser menor que data do sistema." ) );
					}
				}

				// Compared against the current instant, so a manufacturing date later today is
				// rejected even if the calendar day is today.
				if ( ( dataFabricacao != null ) && ( dataFabricacao.getTime () > System.currentTimeMillis () ) )
				{
					throw ( MGEModelException ) SKError.registry ( TSLevel.ERROR, "COM_E00201", new MGEModelException ( "Data de Fabricação não pode ser maior que data do sistema." ) );
				}

				// Sem data de validade, bloqueia quando a TOP da nota adia a atualização de estoque.
				if ( dataValidade == null && MGECoreParameter.getParameterAsBoolean ( "com.utiliza.validade.lote" ) )
				{
					// The join on DHALTER = DHTIPOPER picks the TOP row whose DHALTER matches the
					// note's DHTIPOPER, not simply any row for the same CODTIPOPER.
					Boolean adiarAtualEst = "S".equals ( NativeSql.getColumnValue ( "ADIARATUALEST", "TGFTOP T, TGFCAB C", "T.CODTIPOPER=C.CODTIPOPER AND T.DHALTER=C.DHTIPOPER AND NUNOTA=?", new Object[]{nuNota}, dwfFacade.getJdbcWrapper () ) );
					if ( adiarAtualEst )
					{
						throw ( MGEModelException ) SKError.registry ( TSLevel.ERROR, "COM_E00202", new MGEModelException ( "Não é possível salvar informações de controle adicional sem informar Data de Validade quando a TOP adia atualização de estoque para confirmação." ) );
					}
				}

				ControleLoteHelper controleLote = new ControleLoteHelper ( loteInfo );
				controleLote.salvarValidadeEstoque ( dataValidade, dwfFacade );
				controleLote.salvarFabricacaoEstoque ( dataFabricacao, dwfFacade );

				// Trata estoque de terceiro se na nota tiver parceiro
				if ( ( "T".equals ( itemVO.asString ( "ATUALESTTERC" ) ) ) && ( BigDecimalUtil.getValueOrZero ( itemVO.asBigDecimal ( "CabecalhoNota.CODPARC" ) ).doubleValue () != 0.0D ) )
				{
					// loteInfo is switched in place to the partner and type "T" before the second
					// pair of saves, so the same dates are written again under the third-party
					// stock key.
					loteInfo.setCodParc ( itemVO.asBigDecimal ( "CabecalhoNota.CODPARC" ) );
					loteInfo.setTipoEstoque ( "T" );
					controleLote.salvarValidadeEstoque ( dataValidade, dwfFacade );
					controleLote.salvarFabricacaoEstoque ( dataFabricacao, dwfFacade );
				}

				// Runs once per item, after both stock saves, so for third-party items loteInfo
				// already carries the partner and type "T" here.
				LoteInfoUtil.salvarLoteInfo ( loteInfo, dwfFacade );
			}
		}
		catch ( Exception th )
		{
			throwsMGEExceptionRollingBack ( th );
		}
		finally
		{
			JapeSession.close ( hnd );
		}
	}

	// Método que traz informações adicionais do lote.
	public void carregarInformacoesLote ( ServiceContext sctx ) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open ();
			hnd.setFindersMaxRows ( -1 );
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade ();
			Element itemElem = XMLUtils.getRequiredChild ( sctx.getRequestBody (), "ITEM" );
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal ( itemElem, "NUNOTA" );
			BigDecimal sequencia = XMLUtils.getRequiredAttributeAsBigDecimal ( itemElem, "SEQUENCIA" );
			DynamicVO itemVO = ( DynamicVO ) dwfFacade.findEntityByPrimaryKeyAsVO ( "ItemNota", new Object[]{nuNota, sequencia} );
			BigDecimal codProd = itemVO.asBigDecimal ( "CODPROD" );
			BigDecimal codEmp = itemVO.asBigDecimal ( "CODEMP" );
			BigDecimal codLocal = itemVO.asBigDecimal ( "CODLOCALORIG" );
			String controle = itemVO.asString ( "CONTROLE" );
			// The first lookup always tries own stock: partner zero and type "P".
			BigDecimal codParc = BigDecimal.ZERO;
			String tipo = "P";
			Element infoElem = new Element ( "INFOLOTE" );
			Timestamp dtVal = null;
			Timestamp dtFab = null;
			DynamicVO estoqueVO = null;

			try
			{
				estoqueVO = ( DynamicVO ) dwfFacade.findEntityByPrimaryKeyAsVO ( "Estoque", new Object[]{codEmp, codProd, codLocal, controle, codParc, tipo} );
			}
			catch ( FinderException notFound )
			{
				if ( ( "T".equals ( itemVO.asString ( "ATUALESTTERC" ) ) ) && ( BigDecimalUtil.getValueOrZero ( itemVO.asBigDecimal ( "CabecalhoNota.CODPARC" ) ).doubleValue () != 0.0D ) )
				{
					codParc = itemVO.asBigDecimal ( "CabecalhoNota.CODPARC" );
					tipo = "T";
					try
					{
						estoqueVO = ( DynamicVO ) dwfFacade.findEntityByPrimaryKeyAsVO ( "Estoque", new Object[]{codEmp, codProd, codLocal, controle, codParc, tipo} );
					}
					catch ( FinderException ignored )
					{
					}
				}
			}

			if ( estoqueVO != null )
			{
				dtVal = estoqueVO.asTimestamp ( "DTVAL" );
				dtFab = estoqueVO.asTimestamp ( "DTFABRICACAO" );
				if ( ( dtVal != null ) || ( dtFab != null ) )
				{
					// Dates go out as day/month/year with the time dropped.
					SimpleDateFormat df = new SimpleDateFormat ( "dd/MM/yyyy" );
					if ( dtVal != null )
					{
						XMLUtils.setAttibuteValue ( infoElem, "DTVAL", df.format ( dtVal ) );
					}
					if ( dtFab != null )
					{
						XMLUtils.setAttibuteValue ( infoElem, "DTFAB", df.format ( dtFab ) );
					}
				}
			}

			// Obtem caracterísitica adicional do produto.
			if ( ( Boolean ) MGECoreParameter.getParameter ( "com.info.adicional.lote" ) )
			{
				// Additional info is always read with the own-stock key, even when the dates came
				// from a third-party row.
				LoteInfoUtil.EstoqueLoteInfo info = new LoteInfoUtil.EstoqueLoteInfo ( codEmp, codProd, codLocal, controle );
				infoElem.addContent ( LoteInfoUtil.getEstruturaInfo ( info, true, dwfFacade ) );
			}

			// INFOLOTE is always appended, empty when no stock row, dates or additional info were
			// found.
			sctx.getBodyElement ().addContent ( infoElem );
		}
		catch ( Exception e )
		{
			MGEModelException.throwMe ( e );
		}
		finally
		{
			JapeSession.close ( hnd );
		}
	}

	// Método que monta estrutura de características adicionais (CAMPOS).
	public void montarEstruturaCampos ( ServiceContext sctx ) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open ();
			hnd.setFindersMaxRows ( -1 );
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade ();
			Element produto = XMLUtils.getRequiredChild ( sctx.getRequestBody (), "PRODUTO" );
			// codProd is optional; without it an empty PRODUTOEST is returned.
			BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal ( produto, "codProd" );

			Element produtoEstElem = new Element ( "PRODUTOEST" );
			if ( codProd != null )
			{
				produtoEstElem.addContent ( LoteInfoUtil.buildXMLEstruturaCampos ( codProd, dwfFacade, null ) );
			}
			sctx.getBodyElement ().addContent ( produtoEstElem );

		}
		catch ( Exception e )
		{
			MGEModelException.throwMe ( e );
		}
		finally
		{
			JapeSession.close ( hnd );
		}
	}

	public void juntarPedidosVendaTroca ( ServiceContext sctx ) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open ();
			hnd.setFindersMaxRows ( -1 );

			Element agendamento = XMLUtils.getRequiredChild ( sctx.getRequestBody (), "agendamento" );

			// The value is truncated by intValue, so 7.9 days becomes 7.
			int diasBuscarPedidos = BigDecimalUtil.getValueOrZero ( XMLUtils.getRequiredAttributeAsBigDecimal ( agendamento, "DIASBUSCARPEDIDOS" ) ).intValue ();
			BigDecimal percDescTroca = XMLUtils.getRequiredAttributeAsBigDecimal ( agendamento, "PERCMAXDESCTROCA" );
			BigDecimal topPedVenda = XMLUtils.getRequiredAttributeAsBigDecimal ( agendamento, "TOPPEDVENDA" );
			BigDecimal topPedTroca = XMLUtils.getRequiredAttributeAsBigDecimal ( agendamento, "TOPPEDTROCA" );

			JuncaoVendaTrocaHelper juncaoHelper = new JuncaoVendaTrocaHelper ();
			juncaoHelper.setDiasBuscarPedidos ( diasBuscarPedidos );
			juncaoHelper.setPercMaxDescTroca ( percDescTroca );
			juncaoHelper.setTopPedVenda ( topPedVenda );
			juncaoHelper.setTopPedTroca ( topPedTroca );

			juncaoHelper.juntarPedidosTrocaVenda ();

			String log = juncaoHelper.getLog ();

			// The log element is added only when the helper produced non-empty text.
			if ( StringUtils.getEmptyAsNull ( log ) != null )
			{
				sctx.getBodyElement ().addContent ( new Element ( "log" ).setText ( log ) );
			}

		}
		catch ( Exception throwable )
		{
			throwsMGEExceptionRollingBack ( throwable );
		}
		finally
		{
			JapeSession.close ( hnd );
		}
	}

	/**
	 * Método que usado pela interface para enviar as informações dos bens ao backend, para que seja realizado o insert
	 * do bem e a atualização dos quantitativos.
	 */
	@SuppressWarnings ( "unchecked" )
	public void salvarInformacoesImobilizado ( final ServiceContext sctx ) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open ();
			hnd.setFindersMaxRows ( -1 );

			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade ();

			final Element imobilizadoElem = XMLUtils.getRequiredChild ( sctx.getRequestBody (), "IMOBILIZADO" );

			final Element bensElem = imobilizadoElem.getChild ( "RECORDS" );

			final Element bensDeletadosElem = imobilizadoElem.getChild ( "BENSDELETADOS" );

			final BigDecimal codUsuLogado = ( ( AuthenticationInfo ) sctx.getAutentication () ).getUserID ();

			final String atualBem = XMLUtils.getAttributeAsString ( bensElem, "ATUALBEM" );

			// HashSet drops entries that Bem considers equal, so repeated assets in the request
			// are stored once.
			final Collection<ImobilizadoHelper.Bem> bens = new HashSet<> ();

			final Collection<ImobilizadoHelper.Bem> bensDeletados = new HashSet<> ();

			// Nothing is saved or deleted unless ATUALBEM is present and non-empty.
			if ( StringUtils.getEmptyAsNull ( atualBem ) != null )
			{
				final BigDecimal nunota = XMLUtils.getRequiredAttributeAsBigDecimal ( bensElem, "NUNOTA" );
				final DynamicVO cabecalhoNota = ( DynamicVO ) dwfFacade.findEntityByPrimaryKeyAsVO ( "CabecalhoNota", new Object[]{nunota} );
				final Timestamp dtEntSai = cabecalhoNota.asTimestamp ( "DTENTSAI" );
				final Timestamp dtInicDep = XMLUtils.getAttributeAsTimestamp ( bensElem, "DTINIC" );
				final Timestamp dtFimDep = XMLUtils.getAttributeAsTimestamp ( bensElem, "DTFIM" );

				final BigDecimal codEmp = cabecalhoNota.asBigDecimal ( "CODEMP" );
				final BigDecimal codEmpNegoc = cabecalhoNota.asBigDecimal ( "CODEMPNEGOC" );

				final BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal ( bensElem, "CODPROD" );
				final BigDecimal sequencia = XMLUtils.getAttributeAsBigDecimal ( bensElem, "SEQUENCIA" );
				ImobilizadoHelper.Bem bem = null;

				for ( final Iterator ite = bensElem.getContent ().iterator (); ite.hasNext (); )
				{
					final Element bemElemen = ( Element ) ite.next ();
					bem = new ImobilizadoHelper.Bem ();
					bem.setCodBem ( XMLUtils.getAttributeAsString ( bemElemen, "CODBEM" ) );
					bem.setDescrBem ( XMLUtils.getAttributeAsString ( bemElemen, "DESCRBEM" ) );
					bem.setDescrAbrev ( XMLUtils.getAttributeAsString ( bemElemen, "DESCRABREV" ) );
					bem.setCodDepto ( XMLUtils.getAttributeAsBigDecimal ( bemElemen, "CODEPTO" ) );
					bem.setOrdemBem ( XMLUtils.getAttributeAsBigDecimal ( bemElemen, "ORDEM" ) );
					bem.setBemEhNovo ( XMLUtils.getAttributeAsBoolean ( bemElemen, "BEMNOVO" ) );
					// Depreciation start falls back to the note's DTENTSAI when DTINIC is not
					// sent; the end date is set only when DTFIM is sent.
					if ( dtInicDep != null )
					{
						bem.setDtInicioDep ( dtInicDep );
					}
					else
					{
						bem.setDtInicioDep ( dtEntSai );
					}
					if ( dtFimDep != null )
					{
						bem.setDtFimDep ( dtFimDep );
					}
					bens.add ( bem );
				}

				final ImobilizadoHelper.ParamImobilizado param = new ImobilizadoHelper.ParamImobilizado ();
				param.setAtualBem ( atualBem );
				param.setNunota ( nunota );
				param.setCodProd ( codProd );
				param.setSequencia ( sequencia );
				param.setCodEmp ( codEmp );
				param.setCodEmpNegoc ( codEmpNegoc );
				param.setCodUsuLogado ( codUsuLogado );

				// bens is handed over only when at least one asset was read.
				if ( !bens.isEmpty () )
				{
					param.setBens ( bens );
				}

				// Checked after parsing and before any update, so a blocked NFe leaves the assets
				// unchanged.
				this.validaAlteracaoBens ( cabecalhoNota );

				if ( bensDeletadosElem != null )
				{
					ImobilizadoHelper.Bem bemDeletado = null;
					for ( final Iterator ite = bensDeletadosElem.getChildren ().iterator (); ite.hasNext (); )
					{
						final Element bemDeletadoElem = ( Element ) ite.next ();
						bemDeletado = new ImobilizadoHelper.Bem ();
						bemDeletado.setCodBem ( XMLUtils.getRequiredAttributeAsString ( bemDeletadoElem, "CODBEM" ) );
						// Deleted assets take DTINIC exactly as sent, without the DTENTSAI
						// fallback used for saved assets, so it may be null.
						bemDeletado.setDtInicioDep ( dtInicDep );
						bensDeletados.add ( bemDeletado );
					}

					param.setBensDeletados ( bensDeletados );
				}

				// The helper runs only when there is something to insert, update or delete.
				if ( ( !bensDeletados.isEmpty () ) || ( !bens.isEmpty () ) )
				{
					final ImobilizadoHelper imobilizadoHelper = new ImobilizadoHelper ();
					imobilizadoHelper.atualizaImobilizado ( param );
				}
			}

		}
		catch ( final Exception e )
		{
			SPBeanUtils.throwExceptionRollingBack ( e, this.context );
		}
		finally
		{
			JapeSession.close ( hnd );
		}

	}

	/**
	 * Verifica se a nota está em situação que permite alteração de dados do bem.
	 */
	private void validaAlteracaoBens ( final DynamicVO cabecalhoNota ) throws Exception
	{
		// Only NFe notes are checked; any other note always passes.
		if ( ComercialUtils.ehNFE ( cabecalhoNota ) && ( !ComercialUtils.podeAlterarNFe ( cabecalhoNota ) ) )
		{
			throw ( Exception ) SKError.registry ( TSLevel.ERROR, "COM_E00788", new Exception ( "O status desta NFe, não permite alteração de seus bens." ) );
		}

	}

	private String buscaContAcesso () throws Exception
	{
		final DynamicVO usuVO = ( DynamicVO ) EntityFacadeFactory.getDWFFacade ().findEntityByPrimaryKeyAsVO ( "Usuario", new Object[]{AuthenticationInfo.getCurrent ().getUserID ()} );

		// A null CONTACESSO is returned as an empty string.
		return StringUtils.getNullAsEmpty ( usuVO.asString ( "CONTACESSO" ) );
	}

	// Método que traz informações de desconto progressivo da nota.
	public void carregaDescontoProgressivo ( ServiceContext sctx ) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open ();
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade ();

			Element notaElem = XMLUtils.getRequiredChild ( sctx.getRequestBody (), "nota" );
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal ( notaElem, "NUNOTA" );
			BigDecimal sequencia = XMLUtils.getRequiredAttributeAsBigDecimal ( notaElem, "SEQUENCIA" );

			// One PERCENTUAL per DescontoProgressivo row of the item, in the order the finder
			// returns them; with no rows an empty porcentElem is returned.
			final Collection<?> porcDescontos = dwfFacade.findByDynamicFinderAsVO ( new FinderWrapper ( "DescontoProgressivo", "this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[]{nuNota, sequencia} ) );

			Element porcentElem = new Element ( "porcentElem" );
			Iterator <?> iterator = porcDescontos.iterator ();
			while ( iterator.hasNext () )
			{
				Element porcDesc = new Element ( "porcDesc" );
				DynamicVO porcDescVO = ( DynamicVO ) iterator.next ();
				XMLUtils.setAttibuteValue ( porcDesc, "porcentual", porcDescVO.asBigDecimal ( "PERCENTUAL" ) );
				porcentElem.addContent ( porcDesc );
			}

			sctx.getBodyElement ().addContent ( porcentElem );

		}
		catch ( Exception e )
		{
			MGEModelException.throwMe ( e );
		}
		finally
		{
			JapeSession.close ( hnd );
		}
	}

	/*
 * Session bean for the CAC screen services. It recalculates note header and item values from
 * request XML and returns the results as XML.
 */

    /**
     * Calcula valores do cabeçalho utilizados pela tela CAC
     */
    public void calculaValoresCabecalhoNota(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.setFindersMaxRows(-1);
            CACHelper.setupContext(serviceCtx);
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element cabElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "NOTA");
            ValoresCabecalhoNota valores = new ValoresCabecalhoNota();
            // Missing monetary attributes become zero, so calcularValores never sees null amounts.
            // TIPMOV and NUNOTA below are not defaulted and may be null.
            valores.vlrNota = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(cabElem, "VLRNOTA"));
            valores.vlrSeg = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(cabElem, "VLRSEG"));
            valores.vlrDestaque = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(cabElem, "VLRDESTAQUE"));
            valores.vlrIRF = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(cabElem, "VLRIRF"));
            valores.vlrDescServ = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(cabElem, "VLRDESCSERV"));
            valores.vlrJuro = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(cabElem, "VLRJURO"));
            valores.vlrDescTot = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(cabElem, "VLRDESCTOT"));
            valores.percDesc = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(cabElem, "PERCDESC"));
            valores.vlrAnteriorCampo = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(cabElem, "VLRANTERIORCAMPO"));
            valores.vlrEntrada = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(cabElem, "VLRENTRADA"));
            valores.vlrFrete = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(cabElem, "VLRFRETE"));

            valores.tipMov = XMLUtils.getAttributeAsString(cabElem, "TIPMOV");
            valores.nuNota = XMLUtils.getAttributeAsBigDecimal(cabElem, "NUNOTA");

            // CAMPO is required; without it the request fails and goes through the catch below.
            String campoAlterado = XMLUtils.getRequiredAttributeAsString(cabElem, "CAMPO");
            // Updates the fields of valores in place. The response is read from those fields
            // afterwards, including the tax bases and values that never came in the request.
            valores.calcularValores(campoAlterado, dwfEntityFacade);

            Element result = new Element("NOTA");
            XMLUtils.setAttibuteValue(result, "VLRNOTA", valores.vlrNota);
            XMLUtils.setAttibuteValue(result, "VLRSEG", valores.vlrSeg);
            XMLUtils.setAttibuteValue(result, "VLRDESTAQUE", valores.vlrDestaque);
            XMLUtils.setAttibuteValue(result, "VLRDESCSERV", valores.vlrDescServ);
            XMLUtils.setAttibuteValue(result, "VLRJURO", valores.vlrJuro);
            XMLUtils.setAttibuteValue(result, "VLRDESCTOT", valores.vlrDescTot);
            XMLUtils.setAttibuteValue(result, "PERCDESC", valores.percDesc);
            XMLUtils.setAttibuteValue(result, "VLRICMS", valores.vlrICMS);
            XMLUtils.setAttibuteValue(result, "BASEICMS", valores.baseICMS);
            XMLUtils.setAttibuteValue(result, "VLRIPI", valores.vlrIPI);
            XMLUtils.setAttibuteValue(result, "BASEIPI", valores.baseIPI);
            XMLUtils.setAttibuteValue(result, "VLRISS", valores.vlrISS);
            XMLUtils.setAttibuteValue(result, "BASEISS", valores.baseISS);
            XMLUtils.setAttibuteValue(result, "VLRFRETE", valores.vlrFrete);
            XMLUtils.setAttibuteValue(result, "BASEICMSFRETE", valores.baseICMSFrete);
            XMLUtils.setAttibuteValue(result, "ICMSFRETE", valores.iCMSFrete);
            XMLUtils.setAttibuteValue(result, "VLRIRF", valores.vlrIRF);
            XMLUtils.setAttibuteValue(result, "BASEIRF", valores.baseIRF);

            // The result is appended to the response body, not returned.
            serviceCtx.getBodyElement().addContent(result);
        } catch (Exception e) {
            // The exception is rethrown as MGEModelException. The finally block still closes the
            // session and marks the rollback.
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
            // Runs on every exit, success or failure, so the container transaction is always
            // marked for rollback. This service only computes values for the screen, and anything
            // written while calculating is discarded.
            context.setRollbackOnly();
        }
    }

    /**
     * Calcula Valores Item Nota
     */
    private Element calculaValoresItemNota(ServiceContext serviceCtx, Element itemElem) throws Exception {
        BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(itemElem, "NUNOTA");
        BigDecimal sequencia = XMLUtils.getAttributeAsBigDecimal(itemElem, "SEQUENCIA");
        DynamicVO itemVO = null;
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        // A missing SEQUENCIA starts from the entity defaults. USOPROD is copied from the request
        // only here; an existing item keeps its stored value.
        if (sequencia == null) { // Incluindo novo Item
            itemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
            itemVO.setProperty("USOPROD", itemElem.getAttributeValue("USOPROD"));
        } else { // Alterando item existente
            itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { nuNota, sequencia });
        }

        // Must be enabled before the setProperty calls below, which may set names that are not
        // entity columns.
        itemVO.setAceptTransientProperties(true);
        itemVO.setProperty("NUNOTA", nuNota);
        itemVO.setProperty("CALCULAVALORESCENTRAL", XMLUtils.getAttributeAsString(itemElem, "CALCULAVALORESCENTRAL"));
        itemVO.setProperty("CODPROD", XMLUtils.getRequiredAttributeAsBigDecimal(itemElem, "CODPROD"));
        itemVO.setProperty("CODVOL", XMLUtils.getRequiredAttributeAsString(itemElem, "CODVOL"));
        itemVO.setProperty("CONTROLE", itemElem.getAttributeValue("CONTROLE"));
        calculaValoresItemNotaSetCampos(itemVO, itemElem);

        String campoAlterado = XMLUtils.getRequiredAttributeAsString(itemElem, "CAMPO");
        String valorAnterior = itemElem.getAttributeValue("VLRANTERIORCAMPO");
        BigDecimal codProdPaiMP = XMLUtils.getAttributeAsBigDecimal(itemElem, "CODPRODPAIMP");
        // A missing VLRMOEDA becomes zero rather than null before it reaches the currency
        // calculation.
        BigDecimal vlrCotacaoMoeda =XMLUtils.getAttributeAsBigDecimalOrZero(itemElem, "VLRMOEDA");

        // Uses the NUNOTA just set from the request, so the header and the item always refer to
        // the same note.
        DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { itemVO.asBigDecimalOrZero("NUNOTA") });
        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

        // Stays null unless OPERCOMMOEDA is "S". It is only used inside blocks guarded by that
        // same test, so both tests must stay in step.
        CACHelper.DecimaisGerais dec = null;
        if ("S".equals(topVO.asString("OPERCOMMOEDA"))) {
        	dec = CACHelper.DecimaisGerais.build(cabVO, itemVO);
            CACHelper.recalcularValoresMoeda(cabVO, itemVO, campoAlterado, vlrCotacaoMoeda, dec);

        	HashMap<String, BigDecimal>  valoresMoeda = new HashMap<String, BigDecimal>();
        	valoresMoeda.put("VLRCOTACAOMOEDA", vlrCotacaoMoeda);
        	valoresMoeda.put("DECIMAISVLRUNITARIO", new BigDecimal(dec.decimaisVlrUnitario));
        	// Only put into the session for currency operations, and before recalcularValores
        	// runs. The map carries the quote and the unit-price decimals under fixed key names.
        	JapeSession.putProperty("RECALCULARVALORESMOEDA",valoresMoeda);
        }

        // Read before recalcularValores changes the item. Each one is passed as the previous value
        // next to its recalculated counterpart when deriving the matching currency column.
        BigDecimal vlrDescontoAnterior = itemVO.asBigDecimalOrZero("VLRDESC");
        BigDecimal vlrUnitarioAnterior = itemVO.asBigDecimalOrZero("VLRUNIT");
        BigDecimal vlrTotalAnterior = itemVO.asBigDecimalOrZero("VLRTOT");
        BigDecimal vlrUnitLiqAnterior = itemVO.asBigDecimalOrZero("VLRUNITLIQ");
        BigDecimal vlrTotalLiqAnterior = itemVO.asBigDecimalOrZero("VLRTOTLIQ");

        CentralItemNota centralItemNota = new CentralItemNota();
        centralItemNota.setCodProdutoPaiMP(codProdPaiMP);
        centralItemNota.setValidarQtdEntrege(true);
        centralItemNota.recalcularValores(campoAlterado, valorAnterior, itemVO, nuNota);

        if ("S".equals(topVO.asString("OPERCOMMOEDA")))
        {
        	//Recalcular campos base moeda somente quando o campo alterado não for coluna moeda.
            Collection<String> camposVlrMoeda = Arrays.asList("VLRDESCMOE", "VLRUNITMOE", "VLRTOTMOE", "VLRUNITLIQMOE", "VLRTOTLIQMOE");
            // getNullAsEmpty keeps contains from receiving null. CAMPO is already required, so a
            // missing field name fails earlier.
            if (!camposVlrMoeda.contains(StringUtils.getNullAsEmpty(campoAlterado))) {

            	CACHelper.calculaNovoValorMoeda(itemVO,"VLRDESCMOE",
            			itemVO.asBigDecimalOrZero("VLRDESC"), vlrDescontoAnterior, itemVO.asBigDecimalOrZero("VLRDESCMOE"), dec);
            	CACHelper.calculaNovoValorMoeda(itemVO,"VLRUNITMOE",
            			itemVO.asBigDecimalOrZero("VLRUNIT"), vlrUnitarioAnterior, itemVO.asBigDecimalOrZero("VLRUNITMOE"), dec);
            	CACHelper.calculaNovoValorMoeda(itemVO,"VLRTOTMOE",
            			itemVO.asBigDecimalOrZero("VLRTOT"), vlrTotalAnterior, itemVO.asBigDecimalOrZero("VLRTOTMOE"), dec);

            	CACHelper.calculaNovoValorMoeda(itemVO,"VLRUNITLIQMOE",
            			itemVO.asBigDecimalOrZero("VLRUNITLIQ"), vlrUnitLiqAnterior, itemVO.asBigDecimalOrZero("VLRUNITLIQMOE"), dec);
            	CACHelper.calculaNovoValorMoeda(itemVO,"VLRTOTLIQMOE",
            			itemVO.asBigDecimalOrZero("VLRTOTLIQ"), vlrTotalLiqAnterior, itemVO.asBigDecimalOrZero("VLRTOTLIQMOE"), dec);
		    }
        }


        Element result = new Element("ITEM");
        XMLUtils.setAttibuteValue(result, "QTDNEG", itemVO.asBigDecimal("QTDNEG"));
        XMLUtils.setAttibuteValue(result, "VLRUNIT", itemVO.asBigDecimal("VLRUNIT"));
        XMLUtils.setAttibuteValue(result, "VLRUNITLIQ", itemVO.asBigDecimal("VLRUNITLIQ"));
        XMLUtils.setAttibuteValue(result, "VLRTOT", itemVO.asBigDecimal("VLRTOT"));
        XMLUtils.setAttibuteValue(result, "VLRTOTLIQ", itemVO.asBigDecimal("VLRTOTLIQ"));
        XMLUtils.setAttibuteValue(result, "PERCDESC", itemVO.asBigDecimal("PERCDESC"));
        XMLUtils.setAttibuteValue(result, "VLRDESC", itemVO.asBigDecimal("VLRDESC"));
        XMLUtils.setAttibuteValue(result, "PERCDESC", itemVO.asBigDecimal("PERCDESC"));
        XMLUtils.setAttibuteValue(result, "BASEICMS", itemVO.asBigDecimal("BASEICMS"));
        XMLUtils.setAttibuteValue(result, "VLRCUS", itemVO.asBigDecimal("VLRCUS"));
        XMLUtils.setAttibuteValue(result, "M3", itemVO.asBigDecimal("M3"));
        XMLUtils.setAttibuteValue(result, "QTDENTREGUE", itemVO.asBigDecimal("QTDENTREGUE"));
        XMLUtils.setAttibuteValue(result, "QTDUNIDPAD", itemVO.asBigDecimal("QTDUNIDPAD"));
        XMLUtils.setAttibuteValue(result, "VLRUNIDPAD", itemVO.asBigDecimal("VLRUNIDPAD"));
        XMLUtils.setAttibuteValue(result, "CODEMP", itemVO.asBigDecimal("CODEMP"));
        XMLUtils.setAttibuteValue(result, "CODLOCALORIG", itemVO.asBigDecimal("CODLOCALORIG"));
        XMLUtils.setAttibuteValue(result, "CUSTO", itemVO.asBigDecimal("CUSTO"));
        XMLUtils.setAttibuteValue(result, "USOPROD", itemVO.asString("USOPROD"));
        XMLUtils.setAttibuteValue(result, "PERCDESCBONIF", itemVO.asBigDecimal("PERCDESCBONIF"));
        XMLUtils.setAttibuteValue(result, "VLRDESCBONIF", itemVO.asBigDecimal("VLRDESCBONIF"));
        XMLUtils.setAttibuteValue(result, "VLRDESCDIGITADO", itemVO.asBigDecimal("VLRDESCDIGITADO"));
        XMLUtils.setAttibuteValue(result, "PERCDESCDIGITADO", itemVO.asBigDecimal("PERCDESCDIGITADO"));
        XMLUtils.setAttibuteValue(result, "PERCDESCTGFDES", itemVO.asBigDecimal("PERCDESCTGFDES"));
        XMLUtils.setAttibuteValue(result, "PERCDESCBASE", itemVO.asBigDecimal("PERCDESCBASE"));
        XMLUtils.setAttibuteValue(result, "PRECOBASE", itemVO.asBigDecimal("PRECOBASE"));
        XMLUtils.setAttibuteValue(result, "NUPROMOCAO", itemVO.asBigDecimal("NUPROMOCAO"));
        XMLUtils.setAttibuteValue(result, "VLRVENDAPROMO", itemVO.asBigDecimal("VLRVENDAPROMO"));
        // AD_PRECO is written only when the item has that property.
        if (itemVO.containsProperty("AD_PRECO"))
            XMLUtils.setAttibuteValue(result, "AD_PRECO", itemVO.asBigDecimal("AD_PRECO"));
        XMLUtils.setAttibuteValue(result, "BASEICMS", itemVO.asBigDecimal("BASEICMS"));
        XMLUtils.setAttibuteValue(result, "ALIQICMS", itemVO.asBigDecimal("ALIQICMS"));
        XMLUtils.setAttibuteValue(result, "VLRICMS", itemVO.asBigDecimal("VLRICMS"));
        XMLUtils.setAttibuteValue(result, "BASESUBSTIT", itemVO.asBigDecimal("BASESUBSTIT"));
        XMLUtils.setAttibuteValue(result, "VLRSUBST", itemVO.asBigDecimal("VLRSUBST"));
        XMLUtils.setAttibuteValue(result, "VLRREPRED", itemVO.asBigDecimal("VLRREPRED"));
        XMLUtils.setAttibuteValue(result, "BASESTUFDEST", itemVO.asBigDecimal("BASESTUFDEST"));
        XMLUtils.setAttibuteValue(result, "VLRICMSUFDEST", itemVO.asBigDecimal("VLRICMSUFDEST"));
        XMLUtils.setAttibuteValue(result, "BASESTANT", itemVO.asBigDecimal("BASESTANT"));
        XMLUtils.setAttibuteValue(result, "CODTRIB", itemVO.asBigDecimal("CODTRIB"));
        XMLUtils.setAttibuteValue(result, "BASEIPI", itemVO.asBigDecimal("BASEIPI"));
        XMLUtils.setAttibuteValue(result, "ALIQIPI", itemVO.asBigDecimal("ALIQIPI"));
        XMLUtils.setAttibuteValue(result, "VLRIPI", itemVO.asBigDecimal("VLRIPI"));
        // The currency columns use the OrZero form, so they are sent as zero even for operations
        // without currency. The other fields may be null.
        XMLUtils.setAttibuteValue(result, "VLRDESCMOE", itemVO.asBigDecimalOrZero("VLRDESCMOE"));
        XMLUtils.setAttibuteValue(result, "VLRUNITMOE", itemVO.asBigDecimalOrZero("VLRUNITMOE"));
        XMLUtils.setAttibuteValue(result, "VLRTOTMOE", itemVO.asBigDecimalOrZero("VLRTOTMOE"));
        XMLUtils.setAttibuteValue(result, "VLRTOTLIQMOE", itemVO.asBigDecimalOrZero("VLRTOTLIQMOE"));
        XMLUtils.setAttibuteValue(result, "VLRUNITLIQMOE", itemVO.asBigDecimalOrZero("VLRUNITLIQMOE"));
        
        XMLUtils.setAttibuteValue(result, "BASEISS", itemVO.asBigDecimal("BASEISS"));
        XMLUtils.setAttibuteValue(result, "ALIQISS", itemVO.asBigDecimal("ALIQISS"));
        XMLUtils.setAttibuteValue(result, "VLRISS", itemVO.asBigDecimal("VLRISS"));

        return result;
    }

	/**
	 * Copies the item's price, discount, tax and quantity attributes from the request element onto
	 * the VO, one property per attribute of the same name.
	 */
	private void calculaValoresItemNotaSetCampos(DynamicVO itemVO, Element itemElem) {
		itemVO.setProperty("QTDNEG", XMLUtils.getAttributeAsBigDecimal(itemElem, "QTDNEG"));
		itemVO.setProperty("VLRTOT", XMLUtils.getAttributeAsBigDecimal(itemElem, "VLRTOT"));
		itemVO.setProperty("VLRUNIT", XMLUtils.getAttributeAsBigDecimal(itemElem, "VLRUNIT"));
		itemVO.setProperty("VLRUNIDPAD", XMLUtils.getAttributeAsBigDecimal(itemElem, "VLRUNIDPAD"));
		itemVO.setProperty("QTDUNIDPAD", XMLUtils.getAttributeAsBigDecimal(itemElem, "QTDUNIDPAD"));
		itemVO.setProperty("VLRUNITLIQ", XMLUtils.getAttributeAsBigDecimal(itemElem, "VLRUNITLIQ"));
		itemVO.setProperty("VLRDESC", XMLUtils.getAttributeAsBigDecimal(itemElem, "VLRDESC"));
		itemVO.setProperty("PERCDESC", XMLUtils.getAttributeAsBigDecimal(itemElem, "PERCDESC"));
		itemVO.setProperty("VLRCUS", XMLUtils.getAttributeAsBigDecimal(itemElem, "VLRCUS"));
		itemVO.setProperty("PERCDESCBONIF", XMLUtils.getAttributeAsBigDecimal(itemElem, "PERCDESCBONIF"));
		itemVO.setProperty("VLRDESCBONIF", XMLUtils.getAttributeAsBigDecimal(itemElem, "VLRDESCBONIF"));
		itemVO.setProperty("QTDENTREGUE", XMLUtils.getAttributeAsBigDecimal(itemElem, "QTDENTREGUE"));
		itemVO.setProperty("PERCDESCDIGITADO", XMLUtils.getAttributeAsBigDecimal(itemElem, "PERCDESCDIGITADO"));
		itemVO.setProperty("PERCDESCTGFDES", XMLUtils.getAttributeAsBigDecimal(itemElem, "PERCDESCTGFDES"));
		itemVO.setProperty("VLRDESCDIGITADO", XMLUtils.getAttributeAsBigDecimal(itemElem, "VLRDESCDIGITADO"));
		itemVO.setProperty("CODEMP", XMLUtils.getAttributeAsBigDecimal(itemElem, "CODEMP"));
		itemVO.setProperty("CODLOCALORIG", XMLUtils.getAttributeAsBigDecimal(itemElem, "CODLOCALORIG"));
		itemVO.setProperty("PERCDESCBASE", XMLUtils.getAttributeAsBigDecimal(itemElem, "PERCDESCBASE"));
		itemVO.setProperty("PRECOBASE", XMLUtils.getAttributeAsBigDecimal(itemElem, "PRECOBASE"));
		itemVO.setProperty("NUTAB", XMLUtils.getAttributeAsBigDecimal(itemElem, "NUTAB"));
		itemVO.setProperty("NUPROMOCAO", XMLUtils.getAttributeAsBigDecimal(itemElem, "NUPROMOCAO"));
		itemVO.setProperty("VLRVENDAPROMO", XMLUtils.getAttributeAsBigDecimal(itemElem, "VLRVENDAPROMO"));
		itemVO.setProperty("CUSTO", XMLUtils.getAttributeAsBigDecimal(itemElem, "CUSTO"));
		itemVO.setProperty("TIPOSEPARACAO", XMLUtils.getAttributeAsString(itemElem, "TIPOSEPARACAO"));
		// AD_PRECO is set only when the VO already has that property, so VOs without the field are
		// left untouched.
		if (itemVO.containsProperty("AD_PRECO")) {
			itemVO.setProperty("AD_PRECO", XMLUtils.getAttributeAsBigDecimal(itemElem, "AD_PRECO"));
		}
		itemVO.setProperty("BASEICMS", XMLUtils.getAttributeAsBigDecimal(itemElem, "BASEICMS"));
		itemVO.setProperty("ALIQICMS", XMLUtils.getAttributeAsBigDecimal(itemElem, "ALIQICMS"));
		itemVO.setProperty("VLRICMS", XMLUtils.getAttributeAsBigDecimal(itemElem, "VLRICMS"));
		itemVO.setProperty("BASESUBSTIT", XMLUtils.getAttributeAsBigDecimal(itemElem, "BASESUBSTIT"));
		itemVO.setProperty("VLRSUBST", XMLUtils.getAttributeAsBigDecimal(itemElem, "VLRSUBST"));
		itemVO.setProperty("VLRREPRED", XMLUtils.getAttributeAsBigDecimal(itemElem, "VLRREPRED"));
		itemVO.setProperty("BASESTUFDEST", XMLUtils.getAttributeAsBigDecimal(itemElem, "BASESTUFDEST"));
		itemVO.setProperty("VLRICMSUFDEST", XMLUtils.getAttributeAsBigDecimal(itemElem, "VLRICMSUFDEST"));
		itemVO.setProperty("BASESTANT", XMLUtils.getAttributeAsBigDecimal(itemElem, "BASESTANT"));
		itemVO.setProperty("CODTRIB", XMLUtils.getAttributeAsBigDecimal(itemElem, "CODTRIB"));
		itemVO.setProperty("BASEIPI", XMLUtils.getAttributeAsBigDecimal(itemElem, "BASEIPI"));
		itemVO.setProperty("ALIQIPI", XMLUtils.getAttributeAsBigDecimal(itemElem, "ALIQIPI"));
		itemVO.setProperty("VLRIPI", XMLUtils.getAttributeAsBigDecimal(itemElem, "VLRIPI"));
		// The four foreign-currency values use the OrZero variant, unlike the other fields read
		// here.
		itemVO.setProperty("VLRDESCMOE", XMLUtils.getAttributeAsBigDecimalOrZero(itemElem, "VLRDESCMOE"));
		itemVO.setProperty("VLRUNITMOE", XMLUtils.getAttributeAsBigDecimalOrZero(itemElem, "VLRUNITMOE"));
		itemVO.setProperty("VLRTOTMOE", XMLUtils.getAttributeAsBigDecimalOrZero(itemElem, "VLRTOTMOE"));
		itemVO.setProperty("VLRUNITLIQMOE", XMLUtils.getAttributeAsBigDecimalOrZero(itemElem, "VLRUNITLIQMOE"));
		itemVO.setProperty("BASEISS", XMLUtils.getAttributeAsBigDecimal(itemElem, "BASEISS"));
		itemVO.setProperty("ALIQISS", XMLUtils.getAttributeAsBigDecimal(itemElem, "ALIQISS"));
		itemVO.setProperty("VLRISS", XMLUtils.getAttributeAsBigDecimal(itemElem, "VLRISS"));
		itemVO.setProperty("M3", XMLUtils.getAttributeAsBigDecimal(itemElem, "M3"));
		itemVO.setProperty("VLRTOTLIQREF", XMLUtils.getAttributeAsBigDecimal(itemElem, "VLRTOTLIQREF"));
	}

	/**
	 * Service entry point. The request must contain an ITEM child, and the response gets the
	 * element built by the two-argument overload. Any failure is rethrown through
	 * MGEModelException, and the session is closed either way.
	 */
	public void calculaValoresItemNota(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			CACHelper.setupContext(serviceCtx);
			Element itemElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "ITEM");
			serviceCtx.getBodyElement().addContent(calculaValoresItemNota(serviceCtx, itemElem));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the service, raw-material and other-product totals plus the weights for the note
	 * given by the nunota attribute. Currency totals are added only when the note's operation type
	 * calls for them.
	 */
	public void getTotaisItensNota(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			CACHelper.setupContext(serviceCtx);
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "nunota");
			// This base query is shared by the three money totals. Its WHERE ends with the NUNOTA
			// condition, so every clause appended later must start with AND.
			StringBuffer queTotSql = new StringBuffer();
			queTotSql.append(" SELECT");
			// Each item counts net of discount, e.g. VLRTOT 100 and VLRDESC 15 add 85. If either
			// column is NULL, that item's difference is NULL and SUM skips it.
			queTotSql.append("\tSUM(ITE.VLRTOT - ITE.VLRDESC)");
			queTotSql.append(" FROM ");
			queTotSql.append("\tTGFITE ITE");
			queTotSql.append(" WHERE");
			queTotSql.append("\tITE.NUNOTA = :NUNOTA");
			NativeSql queTotServSql = new NativeSql(jdbc);
			queTotServSql.appendSql(queTotSql.toString());
			// Services are summed without the SEQUENCIA >= 0 filter that the other totals apply.
			queTotServSql.appendSql(" AND ITE.USOPROD = 'S' ");
			queTotServSql.setNamedParameter("NUNOTA", nuNota);
			ResultSet rsQueTotServ = queTotServSql.executeQuery();
			Element totaisElem = new Element("totais");
			// SUM with no matching rows still returns one row, holding NULL. So "servico",
			// "materiaprima" and "produto" carry whatever that NULL maps to, not zero.
			if (rsQueTotServ.next()) {
				XMLUtils.addAttributeElement(totaisElem, "servico", rsQueTotServ.getBigDecimal(1));
			}
			NativeSql queTotMpSql = new NativeSql(jdbc);
			queTotMpSql.appendSql(queTotSql.toString());
			queTotMpSql.appendSql(" AND ITE.USOPROD IN('D','M') ");
			queTotMpSql.appendSql(" AND ITE.SEQUENCIA >= 0 ");
			queTotMpSql.setNamedParameter("NUNOTA", nuNota);
			ResultSet rsQueTotMp = queTotMpSql.executeQuery();
			if (rsQueTotMp.next()) {
				XMLUtils.addAttributeElement(totaisElem, "materiaprima", rsQueTotMp.getBigDecimal(1));
			}
			NativeSql queTotOutroProdSql = new NativeSql(jdbc);
			queTotOutroProdSql.appendSql(queTotSql.toString());
			// An item with USOPROD 'M' and no TGFVAR row whose origin is this note and sequence is
			// counted here too, so it appears in both "materiaprima" and "produto". An item with a
			// matching TGFVAR row is left out of this total.
			queTotOutroProdSql.appendSql(" AND ITE.USOPROD NOT IN('S','D') ");
			queTotOutroProdSql.appendSql(" AND (ITE.USOPROD <> 'M' ");
			queTotOutroProdSql.appendSql(" OR ITE.USOPROD = 'M' AND NOT EXISTS( SELECT 1 FROM ");
			queTotOutroProdSql.appendSql(" TGFVAR VAR ");
			queTotOutroProdSql.appendSql(" WHERE VAR.NUNOTA = :NUNOTA ");
			// All three :NUNOTA occurrences are bound by the single setNamedParameter call.
			queTotOutroProdSql.appendSql(" AND VAR.NUNOTAORIG = :NUNOTA ");
			queTotOutroProdSql.appendSql(" AND VAR.SEQUENCIAORIG = ITE.SEQUENCIA ))");
			queTotOutroProdSql.appendSql(" AND ITE.SEQUENCIA >= 0 ");
			queTotOutroProdSql.setNamedParameter("NUNOTA", nuNota);
			ResultSet rsQueTotOutroProd = queTotOutroProdSql.executeQuery();
			if (rsQueTotOutroProd.next()) {
				XMLUtils.addAttributeElement(totaisElem, "produto", rsQueTotOutroProd.getBigDecimal(1));
			}
			NativeSql quePbOutroProdSql = new NativeSql(jdbc);
			quePbOutroProdSql.appendSql(" SELECT");
			// Weight is the product's per-unit weight times the negotiated quantity, e.g.
			// PESOBRUTO 2.5 and QTDNEG 4 give 10. Items are filtered exactly as for the "produto"
			// total, so keep both filters in step.
			quePbOutroProdSql.appendSql("\tSUM(PRO.PESOBRUTO*ITE.QTDNEG), SUM(PRO.PESOLIQ*ITE.QTDNEG)");
			quePbOutroProdSql.appendSql(" FROM ");
			quePbOutroProdSql.appendSql("\tTGFITE ITE, TGFPRO PRO");
			quePbOutroProdSql.appendSql(" WHERE");
			quePbOutroProdSql.appendSql("\tITE.NUNOTA = :NUNOTA");
			quePbOutroProdSql.appendSql(" AND ITE.USOPROD NOT IN('S','D') ");
			quePbOutroProdSql.appendSql(" AND (ITE.USOPROD <> 'M' ");
			quePbOutroProdSql.appendSql(" OR ITE.USOPROD = 'M' AND NOT EXISTS( SELECT 1 FROM ");
			quePbOutroProdSql.appendSql(" TGFVAR VAR ");
			quePbOutroProdSql.appendSql(" WHERE VAR.NUNOTA = :NUNOTA ");
			quePbOutroProdSql.appendSql(" AND VAR.NUNOTAORIG = :NUNOTA ");
			quePbOutroProdSql.appendSql(" AND VAR.SEQUENCIAORIG = ITE.SEQUENCIA ))");
			quePbOutroProdSql.appendSql(" AND PRO.CODPROD = ITE.CODPROD");
			quePbOutroProdSql.appendSql(" AND ITE.SEQUENCIA >= 0 ");
			quePbOutroProdSql.setNamedParameter("NUNOTA", nuNota);
			ResultSet rsQuePbOutroProdSql = quePbOutroProdSql.executeQuery();
			if (rsQuePbOutroProdSql.next()) {
				BigDecimal peso_bruto = rsQuePbOutroProdSql.getBigDecimal(1);
				BigDecimal peso_liq = rsQuePbOutroProdSql.getBigDecimal(2);
				// Unlike the money totals, the weights fall back to zero when no item matches.
				if (peso_bruto == null) {
					peso_bruto = BigDecimal.ZERO;
				}
				if (peso_liq == null) {
					peso_liq = BigDecimal.ZERO;
				}

				XMLUtils.addAttributeElement(totaisElem, "pesobruto", peso_bruto);
				XMLUtils.addAttributeElement(totaisElem, "pesoliquido", peso_liq);
			}
			// Totals in foreign currency only when the note's operation type uses currency
			NativeSql queCabTop = null;
			try {
				queCabTop = new NativeSql(jdbc);
				queCabTop.appendSql("SELECT 1 FROM TGFCAB C");
				// Matching DHTIPOPER to DHALTER picks the operation-type version stamped on the
				// note, not just any version with that code.
				queCabTop.appendSql(" INNER JOIN TGFTOP T ON(C.CODTIPOPER = T.CODTIPOPER AND C.DHTIPOPER = T.DHALTER)");
				queCabTop.appendSql(" WHERE NUNOTA = :NUNOTA AND T.OPERCOMMOEDA='S'");
				queCabTop.setNamedParameter("NUNOTA", nuNota);
				// Any returned row is enough. The foreign-currency totals are added to the same
				// "totais" element before it is sent.
				if(queCabTop.executeQuery().next()) {
					CACHelper.cancularProdutoServicoMoeda(jdbc,totaisElem,nuNota);
				}
			} finally {
				// Runs even when the currency query or calculation throws.
				NativeSql.releaseResources(queCabTop);
			}
			serviceCtx.getBodyElement().addContent(totaisElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// The session and the JDBC wrapper are closed on both success and failure.
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Cancelar um documento
	 *	 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void cancelarNota(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			
			// Flags the session as cancelling a note before any other step runs, so code reached
			// later in this session can tell a cancellation is in progress.
			JapeSession.putProperty("br.com.meldaria.mgecom.centralnotas.NotaSendoCancelada", "S");
			
			CACHelper.setupContext(ctx);
			BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			// detach() takes the element out of the request body, because a JDOM element with a
			// parent cannot be added elsewhere, and this one is later sent back as the WMS client
			// event.
			Element notasCanceladas = (Element) XMLUtils.getRequiredChild(ctx.getRequestBody(), "notasCanceladas").detach();
			boolean ignorarValidacoesWMS = XMLUtils.getAttributeAsBoolean(notasCanceladas, "ignorarValidacoesWMS");
			Boolean validacaoSubstituicaoNfse = XMLUtils.getAttributeAsBoolean(notasCanceladas, "validacaoSubstituicaoNfse"); 
			JapeSession.putProperty("br.com.meldaria.mgecom.centralnotas.validacaoSubstituicaoNfse", validacaoSubstituicaoNfse); 
			
			CentralCabecalhoNota centralCabNota = new CentralCabecalhoNota();

			boolean validarProcessosWmsEmAndamento = XMLUtils.getAttributeAsBoolean(notasCanceladas, "validarProcessosWmsEmAndamento");

			String justificativa = ComercialNFEUtils.trocaCaracterPorEspaco(XMLUtils.getRequiredAttributeAsString(notasCanceladas, "justificativa"));
			CentralCabecalhoNota.CancelamentoNotaCtx cancelNotaCtx = new CentralCabecalhoNota.CancelamentoNotaCtx(codUsuLogado, justificativa);

			TipoCancelamentoNFSe tipoCancelamentoNFSe = TipoCancelamentoNFSe.getTipoCancelamentoNFSe(XMLUtils.getAttributeAsString(notasCanceladas, "tipoCancelamentoNFSe"));
			// The type counts as a manual cancellation only when it is present and is not
			// VIA_WEB_SERVICE. Only then are the protocol and the city-hall cancellation date
			// read; a missing type skips both.
			boolean ehCancelamentoManualNFSe = tipoCancelamentoNFSe != null && tipoCancelamentoNFSe != TipoCancelamentoNFSe.VIA_WEB_SERVICE;
			if (ehCancelamentoManualNFSe) {
				cancelNotaCtx.setTipoCancelamentoNFSe(tipoCancelamentoNFSe);
				cancelNotaCtx.setProtocoloPrefeitura(XMLUtils.getAttributeAsString(notasCanceladas, "protocolo"));

				Timestamp dtCancelamentoPrefeitura = XMLUtils.getAttributeAsTimestamp(notasCanceladas, "dtCancelamento");
				cancelNotaCtx.setDtCancelamentoPrefeitura(dtCancelamentoPrefeitura);
			}

			Element cancelamentoAcimaPrazo = notasCanceladas.getChild("cancelamentoAcimaPrazo");
			// Any cancelamentoAcimaPrazo element, even an empty one, turns this on below, which
			// skips the remittance-package check.
			boolean podeCancelarRemessas = JapeSession.getPropertyAsBoolean("pode.cancelar.notas.remessa", false);
			if (cancelamentoAcimaPrazo != null) {
				@SuppressWarnings("unchecked")
				Iterator<Element> ite = cancelamentoAcimaPrazo.getChildren().iterator();
				while (ite.hasNext()) {
					Element nota = ite.next();

					BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(nota, "nuNota");
					String numero = XMLUtils.getAttributeAsString(nota, "numero");
					Timestamp dataHora = XMLUtils.getAttributeAsTimestamp(nota, "dataHora");

					CentralCabecalhoNota.ProtocoloCancelamentoNfeAcimaTolerancia protocoloCancelamento = new CentralCabecalhoNota.ProtocoloCancelamentoNfeAcimaTolerancia();
					protocoloCancelamento.setNumeroProtocolo(numero);
					protocoloCancelamento.setDataHoraProtocolo(dataHora);

					cancelNotaCtx.addProtocoloCancelamento(nuNota, protocoloCancelamento);
				}

				podeCancelarRemessas = true;
			}

			Collection<BigDecimal> listaNumerosNotas = XMLUtils.getChildrenContentAsBigDecimalCollection(notasCanceladas, "nunota");

			// TreeSet keeps each remittance note once and in ascending order, even when several
			// selected packages lead to the same note.
			Collection<BigDecimal> notasRemessaCancelar = new TreeSet<BigDecimal>();
			for (BigDecimal nuNota : listaNumerosNotas) {
				/*Tratando possíveis retornos do WMS*/
				if (Boolean.getBoolean("wms.habilita.retorno.cancelamento")) {
					WmsHelper wmsHelper = new WmsHelper(codUsuLogado);
					if (!ignorarValidacoesWMS) {
						if (!wmsHelper.validaCancelamentoWMS(nuNota, validarProcessosWmsEmAndamento)) {
							ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.cancelamento.processo.wms.andamento", notasCanceladas);
							// Returns before anything is cancelled, even for notes that already
							// passed, and the client receives the whole request element. The
							// finally block still closes the session.
							return;
						}
					}
				}

				if (!podeCancelarRemessas && CentralCabecalhoNota.ehPacoteRemessa(nuNota)) {
					notasRemessaCancelar.addAll(centralCabNota.getNotasRemessa(nuNota));
				}
			}

			// If any selected package has remittance notes, no note is cancelled; the client gets
			// the list to decide and resend the request.
			if (!podeCancelarRemessas && !notasRemessaCancelar.isEmpty()) {
				Element notasRemessa = new Element("remessa");
				for (BigDecimal nuNota : notasRemessaCancelar) {
					Element nota = new Element("nuNota");
					nota.addContent(nuNota.toString());
					notasRemessa.addContent(nota);
				}

				ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.cancelamento.notas.remessa", notasRemessa);
				return;
			}
			
			// These multi-selection checks run before the batch, so a rejected selection cancels
			// nothing.
			if (centralCabNota.validacaoMultiplasNotasDevolucaoWMS(listaNumerosNotas)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00203", new Exception("Foram selecionadas mais de uma nota de Devolução de Compra gerada pelo WMS. Por favor cancele uma nota por vez!"));
			}
			
			/*Tratando possíveis retornos do WMS*/
			Element recebimentoElem = notasCanceladas.getChild("recebimento");
			if (recebimentoElem != null) {
				cancelNotaCtx.setGeraRecebimentoWMS(true);
				cancelNotaCtx.setDocaRecebimentoWMS(XMLUtils.getAttributeAsBigDecimal(recebimentoElem, "doca"));
				cancelNotaCtx.setDtRecebimentoWMS(XMLUtils.getAttributeAsTimestamp(recebimentoElem, "data"));
			}
			
			if (centralCabNota.validacaoMultiplasNfcesComBaixaCaixaFechado(listaNumerosNotas)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00204", new Exception("Foram selecionadas mais de uma NFC-e com financeiro baixado em caixa fechado. Por favor cancele uma por vez!"));
			}

			Element dadosCancNfceCxFechadoElem = notasCanceladas.getChild("dadosCancNfceCxFechado");
			if (dadosCancNfceCxFechadoElem != null) {
				CentralCabecalhoNota.DadosNfceBaixaCaixaFechado dados = new CentralCabecalhoNota.DadosNfceBaixaCaixaFechado();
				dados.setNunota(XMLUtils.getContentChildAsBigDecimal(dadosCancNfceCxFechadoElem, "NUNOTA"));
				dados.setVlrFin(XMLUtils.getContentChildAsBigDecimal(dadosCancNfceCxFechadoElem, "VLRFINAN"));
				dados.setCodigoEmpresa(XMLUtils.getContentChildAsBigDecimal(dadosCancNfceCxFechadoElem, "CODEMP"));
				dados.setNatureza(XMLUtils.getContentChildAsBigDecimal(dadosCancNfceCxFechadoElem, "CODNAT"));
				dados.setCentroResultado(XMLUtils.getContentChildAsBigDecimal(dadosCancNfceCxFechadoElem, "CODCENCUS"));
				dados.setProjeto(XMLUtils.getContentChildAsBigDecimal(dadosCancNfceCxFechadoElem, "CODPROJ"));
				dados.setParceiro(XMLUtils.getContentChildAsBigDecimal(dadosCancNfceCxFechadoElem, "CODPARC"));
				dados.setTipoTitulo(XMLUtils.getContentChildAsBigDecimal(dadosCancNfceCxFechadoElem, "CODTIPTIT"));
				dados.setObservacao(XMLUtils.getContentChildAsString(dadosCancNfceCxFechadoElem, "OBSERVACAO"));
				dados.setTopDespesa(XMLUtils.getContentChildAsBigDecimal(dadosCancNfceCxFechadoElem, "CODTIPOPER"));
				dados.setCodLanc(XMLUtils.getContentChildAsBigDecimal(dadosCancNfceCxFechadoElem, "CODLANC"));
				dados.setGerarFinanceiroPendente(XMLUtils.getContentChildAsBoolean(dadosCancNfceCxFechadoElem, "FINANPENDENTE"));

				cancelNotaCtx.setDadosNfceBaixaCaixaFechado(dados);
			}

			// Every note goes through one batch call. The NF-e result is only filled in on
			// cancelNotaCtx after this returns.
			Element resultado = centralCabNota.cancelarNotasBatch(listaNumerosNotas, cancelNotaCtx);
			
			if (cancelNotaCtx.getResultadoCancelamentoNFe() != null) {
				ComercialNFEUtils.montaResultado(ctx, cancelNotaCtx.getResultadoCancelamentoNFe().getRelatorioServNFe());
			}

			ctx.getBodyElement().addContent(resultado);
		} catch(Exception e) {
			// Every failure, including the validation errors above, reaches the caller as
			// MGEModelException.
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Confirma uma nota
	 * @param serviceCtx Objeto contendo o elemento nota (NUNOTA), XMLRequest, XMLResponse
	 */
	public void confirmarNota(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			
			CACHelper cacHelper = new CACHelper();
			Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
			CACHelper.setupTxProperties(notaElem.getChild("txProperties"));

			Element nuNotaElem = XMLUtils.getRequiredChild(notaElem, "NUNOTA");
			
			// Stored in the session before confirming so that processarConfirmacao can read it.
			JapeSession.putProperty("br.com.meldaria.mgecomercial.confirma.nota.central", XMLUtils.getAttributeAsBoolean(notaElem, "confirmacaoCentralNota"));
			BigDecimal nuNota = XMLUtils.getRequiredContentAsBigDecimal(nuNotaElem);

			boolean ehPedidoWeb = XMLUtils.getAttributeAsBoolean(notaElem, "ehPedidoWeb");
			cacHelper.setPedidoWeb(ehPedidoWeb);

			cacHelper.processarConfirmacao(nuNota, XMLUtils.getAttributeAsBoolean(notaElem, "atualizaPrecoItemPedCompra"));
		} catch(Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}		
	}
	
	public void transmiteDocumento(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
			CACHelper.setupTxProperties(notaElem.getChild("txProperties"));

			Element nuNotaElem = XMLUtils.getRequiredChild(notaElem, "NUNOTA");
			
			BigDecimal nuNota = XMLUtils.getRequiredContentAsBigDecimal(nuNotaElem);

			DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
			
			// processarConfirmacao does not use this object. transmiteDocumento fills it, and then
			// it is passed to montaResultado along with the NF-e report.
			BarramentoRegra.DadosBarramento dadosBarramento = new BarramentoRegra.DadosBarramento();
			CACHelper cacHelper = new CACHelper();
			ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe = cacHelper.transmiteDocumento(cabVO, dadosBarramento);

			ComercialNFEUtils.montaResultado(serviceCtx, relatorioServicosNfe, dadosBarramento);
		} catch(Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Seta faturamento na confirmação do Pedido/Nota de origem
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void faturaNaConfirmacao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			
			CACHelper.setupContext(ctx);
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			// The JDBC session is closed in finally before the Jape session handle.
			jdbc.openSession();
			
			Element notaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(notaElem, "nuNota");
			BigDecimal codTipOperDestino = XMLUtils.getAttributeAsBigDecimal(notaElem, "codTipOperDest");
			String serie = XMLUtils.getAttributeAsString(notaElem, "serie");
			String tipMov = XMLUtils.getAttributeAsString(notaElem, "tipMov");
			String tipMovDest = XMLUtils.getAttributeAsString(notaElem, "tipMovDest");
			boolean usaTopDest = XMLUtils.getAttributeAsBoolean(notaElem, "usaTopDest");
			Timestamp dtEntSai = XMLUtils.getAttributeAsTimestamp(notaElem, "dtEntSai");
			String hrEntSai = XMLUtils.getAttributeAsString(notaElem, "hrEntSai");
			Timestamp today = new Timestamp(TimeUtils.getToday());			
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			Timestamp dtHrEntSai = null;
			boolean ehWizardFaturamento = XMLUtils.getAttributeAsBoolean(notaElem, "ehWizardFaturamento");
			String geraSolicitacaoCompra = XMLUtils.getAttributeAsString(notaElem, "geraSolicitacaoCompra");
						
			// An entry/exit date earlier than today is rejected. A null date is allowed.
			if (dtEntSai != null && dtEntSai.compareTo(today) < 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00205", new Exception(
						String.format("Data deve ser maior ou igual a '%s' ou vazia.", TimeUtils.formataDDMMYYYY(today))));
			}
			
			if ("CF".equals(serie)) {
				Collection top = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", 
						"this.CODTIPOPER = ? ", new Object[]{codTipOperDestino}));
				// If no TOP matches codTipOperDestino, next() throws and the whole request fails.
				DynamicVO topDestinoVO = (DynamicVO)top.iterator().next();
				// With series CF, a TOP whose TIPMOV is P must have BASENUMERACAO A. TOPs of other
				// TIPMOV are not checked.
				if ("P".equals(topDestinoVO.asString("TIPMOV")) && !"A".equals(topDestinoVO.asString("BASENUMERACAO"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00206", new Exception("Série \"CF\" só é permitida para TOP com base de numeração \"DAV\""));
				}				
			}
			
			// A date alone does not set dtHrEntSai; only a non-empty hour does. If the hour comes
			// without a date, the date becomes today, and that default is also passed on as
			// dtEntSai.
			if (StringUtils.getEmptyAsNull(hrEntSai) != null) {
				if (dtEntSai == null) {
					dtEntSai = today;
				}
				// Builds "dd/MM/yyyy HH:mm": hrEntSai "14:30" is appended after the formatted date
				// and parsed to the minute. An hour in another format makes parse throw.
				dtHrEntSai = new Timestamp(sdf.parse(TimeUtils.formataDDMMYYYY(dtEntSai) + " " + hrEntSai).getTime());
			}
			
			BigDecimal nuNotaFaturada	= CACHelper.faturarPedido(jdbc, nuNota, codTipOperDestino, serie, tipMov, tipMovDest, usaTopDest,dtEntSai,dtHrEntSai,true,ehWizardFaturamento);
			// When no invoice number comes back, the attribute is sent as an empty string rather
			// than left out.
			ctx.getBodyElement().setAttribute("nuNota", nuNotaFaturada == null ? "" : nuNotaFaturada.toString());
			
			/*
				Se foi pedido ('S'), gera a solicitação de compras a partir da nota de origem
				quando a TOP dessa nota estiver com "Gerar solicitação de compras" marcado.
			*/
			if ((geraSolicitacaoCompra != null) && "S".equals(geraSolicitacaoCompra)) {
				NativeSql sqlTop = null;
				
				try {
					sqlTop = new NativeSql(jdbc);
					sqlTop.appendSql(" SELECT SOLCOMPRA ");
					sqlTop.appendSql(" FROM TGFCAB CAB INNER JOIN TGFTOP T ON CAB.CODTIPOPER = T.CODTIPOPER ");
					sqlTop.appendSql(" WHERE CAB.NUNOTA = :NUNOTA AND ");
					// TGFTOP keeps several versions per CODTIPOPER; only the one with the latest
					// DHALTER is read.
					sqlTop.appendSql(" T.DHALTER = (SELECT MAX(TGFTOP.DHALTER) FROM TGFTOP WHERE TGFTOP.CODTIPOPER = T.CODTIPOPER) ");						
					sqlTop.setNamedParameter("NUNOTA", nuNota);
									
					ResultSet rset = sqlTop.executeQuery();
					
					// Only the first row is read. With no row, or SOLCOMPRA other than "S", no
					// request is generated.
					if (rset.next() && "S".equals(rset.getString("SOLCOMPRA"))) {
						BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
					    BigDecimal numCotacao = SolicitacaoCompraHelper.incluirSolicitacao(nuNota, codUsuLogado, true, true);
					    
					    if (numCotacao != null) {
					    	ctx.getBodyElement().setAttribute("msgCotacao", "Foi gerada a Solicitação de Compra número: " + numCotacao);
					    } else {
					    	// With no request number, the message falls back to the summary the
					    	// helper may have left in the session; if none is there, no message is
					    	// sent.
					    	if (JapeSession.getProperty("resumo.incluir.solicitacao.compra", null) != null) {
					    		ctx.getBodyElement().setAttribute("msgCotacao", JapeSession.getPropertyAsString("resumo.incluir.solicitacao.compra"));
					    	}
					    }
					}
				} finally {
					// Releases the query even when the lookup or the request generation throws.
					NativeSql.releaseResources(sqlTop);	
				}								
			}
		} catch(Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Gera solicitação de compra de acordo com os parâmetros
	 *
	 * @param serviceCtx Objeto contendo nuNota
	 * @throws MGEModelException
	 */
	public void gerarSolicitacaoCompra(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			
			CACHelper.setupContext(serviceCtx);
			
			Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
			
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "nuNota");
			BigDecimal codComprador = XMLUtils.getAttributeAsBigDecimal(notaElem, "codComprador");
			boolean confirmando = XMLUtils.getAttributeAsBoolean(notaElem, "confirmando");
			boolean validarEstoque = XMLUtils.getAttributeAsBoolean(notaElem, "validarEstoque");
			BigDecimal codUsuLogado = ((AuthenticationInfo) serviceCtx.getAutentication()).getUserID();
			
		    // Unlike the call in faturaNaConfirmacao, this overload also passes the buyer code,
		    // which may be null.
		    BigDecimal numCotacao = SolicitacaoCompraHelper.incluirSolicitacao(nuNota, codUsuLogado, codComprador, confirmando, validarEstoque);
			
		    if (numCotacao != null) {
		    	XMLUtils.addContentElement(serviceCtx.getBodyElement(), "msg", "Foi gerada a Solicitação de Compra número: " + numCotacao);
		    }
		} catch(Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	/**
	 * Gera a solicitação de compra de cada nota recebida, cada uma na sua própria transação, e devolve um resumo no corpo da resposta
	 * 
	 * @param serviceCtx com o XML do cliente encapsulado
	 * @throws MGEModelException caso algo de errado em tempo de execucao 'escape'
	 */
	public void gerarSolicitacaoCompraEmLote(final ServiceContext serviceCtx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element notasElem = XMLUtils.getChild(serviceCtx.getRequestBody(), "notas");
			BigDecimal codComprador = XMLUtils.getAttributeAsBigDecimal(notasElem, "codComprador");
			boolean confirmando = XMLUtils.getAttributeAsBoolean(notasElem, "confirmando");
			boolean validarEstoque = XMLUtils.getAttributeAsBoolean(notasElem, "validarEstoque");
			final BigDecimal codUsuLogado = ((AuthenticationInfo) serviceCtx.getAutentication()).getUserID();

			Collection<BigDecimal> notas = XMLUtils.getChildrenContentAsBigDecimalCollection(notasElem, "nuNota");
			final ResumoSolicitacaoCompra resumo = new ResumoSolicitacaoCompra();
			final String msgPadrao = "Não foi possível gerar a solicitação de compra.";
			final String finalMsg = "\n--------------------------------------------------------------------------------------------------------\n\n";
			// An empty nuNota list still produces a summary, with all three counts equal to zero.
			for (final BigDecimal nuNota : notas) {
				// Each nota runs in its own transaction, so a failure cancels only that nota's
				// work, not the notas already processed.
				hnd.execWithTX(new JapeSession.TXBlock() {
					@SuppressWarnings("synthetic-access")
					public void doWithTx() throws Exception {
						StringBuffer msgBuffer = new StringBuffer();

						msgBuffer.append(nuNota).append(" - ");

						try {
							BigDecimal numCotacao = SolicitacaoCompraHelper.incluirSolicitacao(nuNota, codUsuLogado, codComprador, confirmando, validarEstoque);
							if (numCotacao == null) {
								resumo.notasNaoSolicitadasCotacao.add(nuNota);
								resumo.msgPorNota.put(nuNota, msgBuffer.append(msgPadrao).append(finalMsg).toString());
							} else {
								resumo.notasSolicitadasCotacao.add(nuNota);
								resumo.msgPorNota.put(nuNota, msgBuffer.append("Foi gerada a Solicitação de Compra número: ").append(numCotacao).append(finalMsg).toString());
							}
						} catch (ServiceCanceledException e) {
							ServiceContext ctx = ServiceContext.getCurrent();
							if (ctx != null) {
								// Clears client events raised during the cancelled attempt so they
								// do not reach the response sent for the whole batch.
								ctx.removeAllClientEvent();
							}

							// An empty or null exception message falls back to the default text,
							// so every failed nota gets a readable reason.
							String msg = StringUtils.getEmptyAsNull(e.getMessage()) != null ? e.getMessage() : msgPadrao;
							resumo.notasNaoSolicitadasCotacao.add(nuNota);
							resumo.msgPorNota.put(nuNota, msgBuffer.append(msg).append(finalMsg).toString());
							// The summary entry is written before this throw, so the per-nota
							// message survives even though this nota's transaction is cancelled.
							throw (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR, "COM_E00207", new JapeSession.CanceledTransactionException());
						} catch (Exception e) {
							String msg = StringUtils.getEmptyAsNull(e.getMessage()) != null ? e.getMessage() : msgPadrao;
							resumo.notasNaoSolicitadasCotacao.add(nuNota);
							resumo.msgPorNota.put(nuNota, msgBuffer.append(msg).append(finalMsg).toString());
							throw (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR, "COM_E00207", new JapeSession.CanceledTransactionException());
						}
					}
				});

			}

			Element resumoElement = new Element("resumoSolicitacoes");
			Element notaElement = new Element("nota");
			// Both sets are hash-based, so the order of the notas in the response does not follow
			// the request order.
			int totalNotasSol = resumo.notasSolicitadasCotacao.size();
			int totalNotasNaoSol = resumo.notasNaoSolicitadasCotacao.size();
			int totalNotas = totalNotasSol + totalNotasNaoSol;
			XMLUtils.addAttributeElement(resumoElement, "qtdNotasSolicitadas", totalNotasSol);
			XMLUtils.addAttributeElement(resumoElement, "qtdNotasNaoSolicitadas", totalNotasNaoSol);
			XMLUtils.addAttributeElement(resumoElement, "qtdNotas", totalNotas);

			if (totalNotasSol > 0) {
				Element solicitadas = new Element("solicitadas");
				for (BigDecimal nuNotaSolit : resumo.notasSolicitadasCotacao) {
					String msg = resumo.msgPorNota.get(nuNotaSolit);
					notaElement = XMLUtils.buildCDATAElement("nota", msg);
					XMLUtils.addAttributeElement(notaElement, "nuNota", nuNotaSolit);
					solicitadas.addContent(notaElement);
				}
				resumoElement.addContent(solicitadas);
			}

			if (totalNotasNaoSol > 0) {
				Element naoSolicitadas = new Element("naoSolicitadas");
				for (BigDecimal nuNotaNaoSoli : resumo.notasNaoSolicitadasCotacao) {
					String msg = resumo.msgPorNota.get(nuNotaNaoSoli);
					notaElement = XMLUtils.buildCDATAElement("nota", msg);
					XMLUtils.addAttributeElement(notaElement, "nuNota", nuNotaNaoSoli);
					naoSolicitadas.addContent(notaElement);
				}
				resumoElement.addContent(naoSolicitadas);
			}

			serviceCtx.getBodyElement().addContent(resumoElement);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Per-request tally. Because these are sets, a nuNota repeated in the request is counted once
	 * per set, and its message is overwritten by its last attempt.
	 */
	private static class ResumoSolicitacaoCompra
	{
		private Set<BigDecimal> notasSolicitadasCotacao = new HashSet<BigDecimal>();
		private Set<BigDecimal> notasNaoSolicitadasCotacao = new HashSet<BigDecimal>();
		private Map<BigDecimal, String> msgPorNota = new HashMap<BigDecimal, String>();
	}

	/**
	 * Marca os pedidos como Não Pendentes quando possível, ou seja na TGFCAB eh gravada PENDENTE='N'. Na TGFITE gravamos PENDENTE = 'N' apenas para os itens pendentes das notas
	 * que foram marcadas na TGFCAB
	 * 
	 * @param serviceCtx com o XML do cliente encapsulado
	 * @throws MGEModelException caso algo de errado em tempo de execucao 'escape'
	 */
	public void marcarPedidosComoNaoPendentes(final ServiceContext serviceCtx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			// Pode-se passar varias notas, que deverão estar com status=CONFIRMADA
			hnd.setFindersMaxRows(-1);
			// Unlike the batch request above, this request fails when the nuNotas element is
			// absent, and each child must carry numeric content.
			Element params = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nuNotas");
			Collection<Element> nuNotasElemList = params.getContent();

			// Aqui recebe o elemento nuNota
			Collection<BigDecimal> notas = new ArrayList<BigDecimal>();
			for (Element nuNotaElem : nuNotasElemList) {
				notas.add(XMLUtils.getRequiredContentAsBigDecimal(nuNotaElem));
			}

			marcarPedidosComoNaoPendentes(hnd, serviceCtx, notas);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	@SuppressWarnings("unchecked")
	private void marcarPedidosComoNaoPendentes(final JapeSession.SessionHandle hnd, final ServiceContext serviceCtx, final Collection<BigDecimal> notas) throws Exception
	{
		hnd.execWithTX(new JapeSession.TXBlockRedoable() {
			public void doWithTx() throws Exception {
				// The block may be re-run; resetting the context first keeps output from a failed
				// attempt out of the retry's response.
				hnd.setTxBeforeRedoAction(new Runnable() {
					public void run() {
						serviceCtx.reset();
					}
				});

				// The notas are locked before their headers are read, so concurrent changes to
				// them wait until this transaction ends.
				LockTableUtils.lockNotasBD(notas);
				JdbcWrapper jdbc = null;
				NativeSql queSelLIBERACAO = null;
				try {
					CACHelper.setupContext(serviceCtx);
					EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();
					jdbc = dwfEntity.getJdbcWrapper();
					jdbc.openSession();
					// Financial provisioning is switched to batch mode here and processed once in
					// the finally block, even if an exception escapes.
					ComercialUtils.ligaProvisaoFinBatch(jdbc);
					BigDecimal nuNota;
					PersistentLocalEntity cabEntity;
					PersistentLocalEntity iteEntity;
					DynamicVO cabVO;
					DynamicVO iteVO;

					// The list comes from the parameter, so the set of protected TOPs can change
					// without code changes.
					List topsNaoAutorizadas = ListBuilder.buildNumericListFromParameter((String) MGECoreParameter.getParameter("tops.que.nao.podem.alterar.campo.pendente"));
					Collection<BigDecimal> listaNuNotasComTopsNaoAutorizadas = new ArrayList<BigDecimal>();
					queSelLIBERACAO = new NativeSql(jdbc);
					queSelLIBERACAO.setReuseStatements(true);
					queSelLIBERACAO.appendSql(" SELECT ");
					// The CASE branches are tested in order: nothing pending gives SEM PENDÊNCIA,
					// any reproved entry gives REPROVADO, any open one gives PENDENTE, otherwise
					// APROVADO. Only REPROVADO is checked below.
					queSelLIBERACAO.appendSql(" (CASE WHEN ((SELECT COUNT(LIB.NUCHAVE) FROM TSILIB LIB WHERE LIB.NUCHAVE = CAB.NUNOTA ");
					queSelLIBERACAO.appendSql("  AND LIB.TABELA IN ('TGFCAB', 'TGFITE')) = 0) AND ");
					queSelLIBERACAO.appendSql(" ((SELECT COUNT(TRA.NUMTRANSF) FROM TGMTRA TRA WHERE TRA.TIPO <> 'C' AND TRA.SINAL = 1 ");
					queSelLIBERACAO.appendSql("  AND TRA.NUNOTA = CAB.NUNOTA) = 0) THEN 'SEM PENDÊNCIA' ");
					queSelLIBERACAO.appendSql("      WHEN ((SELECT COUNT(LIB.NUCHAVE) FROM TSILIB LIB WHERE LIB.NUCHAVE = CAB.NUNOTA ");
					queSelLIBERACAO.appendSql("  AND LIB.TABELA IN ('TGFCAB', 'TGFITE') AND LIB.REPROVADO = 'S') > 0) OR  ");
					queSelLIBERACAO.appendSql(" ((SELECT COUNT(TRA.NUMTRANSF) FROM TGMTRA TRA WHERE TRA.TIPO <> 'C' AND TRA.SINAL = 1 ");
					queSelLIBERACAO.appendSql("  AND TRA.NUNOTA = CAB.NUNOTA AND TRA.STATUS = 'R') > 0) THEN 'REPROVADO' ");
					queSelLIBERACAO.appendSql("     WHEN ((SELECT COUNT(LIB.NUCHAVE) FROM TSILIB LIB WHERE LIB.NUCHAVE = CAB.NUNOTA ");
					queSelLIBERACAO.appendSql("  AND LIB.TABELA IN ('TGFCAB', 'TGFITE') ");
					queSelLIBERACAO.appendSql("  AND (LIB.DHLIB IS NULL OR LIB.VLRATUAL > LIB.VLRLIBERADO)) > 0) OR  ");
					queSelLIBERACAO.appendSql(" ((SELECT COUNT(TRA.NUMTRANSF) FROM TGMTRA TRA WHERE TRA.TIPO <> 'C' AND TRA.SINAL = 1 ");
					queSelLIBERACAO.appendSql("  AND TRA.NUNOTA = CAB.NUNOTA AND TRA.STATUS IN ('P', '1', '2', '3')) > 0) THEN 'PENDENTE' ");
					queSelLIBERACAO.appendSql("      ELSE 'APROVADO' END) AS LIBERACAO ");
					queSelLIBERACAO.appendSql(" FROM TGFCAB CAB WHERE NUNOTA = :NUNOTA ");

					Iterator<BigDecimal> ite = notas.iterator();
					while (ite.hasNext()) {
						// The statement is reused on every pass, so the previous nota's parameter
						// is cleared first.
						queSelLIBERACAO.cleanParameters();
						nuNota = (BigDecimal) ite.next();
						cabEntity = dwfEntity.findEntityByPrimaryKey("CabecalhoNota", nuNota);
						cabVO = (DynamicVO) cabEntity.getValueObject();
						// A header already marked PENDENTE='N' is skipped without running the
						// liberation query.
						if ("N".equals(cabVO.asString("PENDENTE"))) {
							continue;
						}
						queSelLIBERACAO.setNamedParameter("NUNOTA", nuNota);
						ResultSet rs = queSelLIBERACAO.executeQuery();
						rs.next();
						// With a single nota the request fails unless it is confirmed (STATUSNOTA
						// 'L') or its liberation is REPROVADO.
						if ((notas.size() == 1) && (!"L".equals(cabVO.asString("STATUSNOTA"))) && (!"REPROVADO".equals(rs.getString("LIBERACAO")))){
							throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00208", new IllegalStateException("A nota deve estar confirmada ou com liberação reprovada."));
						}
						// With several notas, unconfirmed ones are skipped silently instead of
						// failing. For example, with 3 notas a nota whose STATUSNOTA is 'A' stays
						// pending and no error is raised.
						if (!((notas.size() > 1) && (!"L".equals(cabVO.asString("STATUSNOTA"))))) {
							// Notas whose TOP is listed in the parameter are left unchanged and
							// are reported in the response body instead.
							if (topsNaoAutorizadas.contains(cabVO.asBigDecimal("CODTIPOPER"))) {
								listaNuNotasComTopsNaoAutorizadas.add(nuNota);
							} else {
								cabVO.setProperty("PENDENTE", "N");
								cabEntity.setValueObject((EntityVO) cabVO);
								// Only items still marked PENDENTE='S' are loaded, so items that
								// are already closed are not written again.
								Collection<PersistentLocalEntity> iteEntities = dwfEntity.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.PENDENTE = 'S'", nuNota));
								for (Iterator iterator = iteEntities.iterator(); iterator.hasNext();) {
									iteEntity = (PersistentLocalEntity) iterator.next();
									iteVO = (DynamicVO) iteEntity.getValueObject();
									// In batch mode each item must also be confirmed; items that
									// are not confirmed keep PENDENTE='S'.
									if ((notas.size() > 1) && (!"L".equals(iteVO.asString("STATUSNOTA")))) {
										continue;
									}
									iteVO.setProperty("PENDENTE", "N");
									iteEntity.setValueObject((EntityVO) iteVO);
								}
								rs.close();
							}

						}
					}
					// The message is added only when at least one nota was held back by its TOP.
					if (!listaNuNotasComTopsNaoAutorizadas.isEmpty()) {
						XMLUtils.addContentElement(serviceCtx.getBodyElement(), "msgListaNunotasComTopsNaoAutorizadas", montaMsgTopsNaoAutorizadas(listaNuNotasComTopsNaoAutorizadas));
					}
				} finally {
					ComercialUtils.processaProvisaoFinBatch(jdbc);
					NativeSql.releaseResources(queSelLIBERACAO);
					JdbcWrapper.closeSession(jdbc);
				}
			}
		});
	}
	/**
	 * Builds the singular or plural text depending on the count. For example, notas 10 and 11 give
	 * "Os movimentos de números [ 10 - 11 ] tem Cód.TOP não permitido pelo parâmetro
	 * TOPALTPENDEN".
	 */
	private String montaMsgTopsNaoAutorizadas(Collection<BigDecimal> listaNuNotasComTopsNaoAutorizadas) {
		StringBuffer mensagem = new StringBuffer();
		if (listaNuNotasComTopsNaoAutorizadas.size() == 1) {
			mensagem.append("Movimento de número [ ");
		} else {
			mensagem.append("Os movimentos de números [ ");
		}
		Iterator iterator = listaNuNotasComTopsNaoAutorizadas.iterator();
		while (iterator.hasNext()) {
			mensagem.append(iterator.next());
			if (iterator.hasNext()) {
				mensagem.append(" - ");
			}
		}
		mensagem.append(" ] tem Cód.TOP não permitido pelo parâmetro TOPALTPENDEN");
		return mensagem.toString();
	}

	/**
	 * Remove todos as configurações de impressora sub. do usuário logado atualmente
	 */
	public void desvincularImpressorasSubstitutas(ServiceContext serviceCtx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			CACHelper.setupContext(serviceCtx);
			BigDecimal codusu = AuthenticationInfo.getCurrent().getUserID();
			// Only resource settings whose key starts with "printer:" are removed, and only those
			// of the logged-in user.
			EntityFacadeFactory.getDWFFacade().removeByCriteria(new FinderWrapper("ConfiguracaoRecurso", "this.CHAVE like 'printer:%' and this.CODUSU = ?", new Object[] { codusu }));
			EntityFacadeFactory.getDWFFacade().removeByCriteria(new FinderWrapper("ImpressoraSubstituta", "this.CODUSU = ?", new Object[] { codusu }));
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Faz a distribuicao do desconto maximo do usuario no cabecalho entre os itens
	 * 
	 * @param serviceCtx contem o envelope do XML do Cliente
	 * @throws MGEModelException caso algo de errado em tempo de execucao 'escape'
	 */
	public void distribuiDescontoMaximo(ServiceContext serviceCtx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			CACHelper.setupContext(serviceCtx);

			Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "NUNOTA");
			boolean promocao = XMLUtils.getAttributeAsBoolean(notaElem, "promocao");

			PersistentLocalEntity cabEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
			DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();

			CentralCabecalhoNota centralCabecalhoNota = new CentralCabecalhoNota();
			centralCabecalhoNota.inicializaNota(cabVO);
			centralCabecalhoNota.distribuirDescontoMaximo(promocao);

			// CentralCabecalhoNota works on this VO, so writing it back is what persists the
			// redistributed values.
			cabEntity.setValueObject((EntityVO) cabVO);
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Faz a distribuição do juros e do desconto entre os produtos
	 * 
	 * @param serviceCtx contem o envelope do XML do Cliente
	 * @throws MGEModelException caso algo de errado em tempo de execucao 'escape'
	 */
	public void distribuiJuroDescontoEntreOsProdutos(ServiceContext serviceCtx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			CACHelper.setupContext(serviceCtx);

			Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "NUNOTA");

			PersistentLocalEntity cabEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
			DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();

			CentralCabecalhoNota centralCabecalhoNota = new CentralCabecalhoNota();

			centralCabecalhoNota.inicializaNota(cabVO);
			centralCabecalhoNota.distribuiJuroDescontoEntreOsProdutos();
			// As above, the header VO changed by the distribution must be written back, or the
			// change is lost.
			cabEntity.setValueObject((EntityVO) cabVO);
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}	
	}

	/*
 * Session bean for the CAC service calls. Each public method reads its XML request from the
 * ServiceContext and appends its answer to the response body. The JAPE session opened in try is
 * always closed in finally.
 */

	public void duplicarNota(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open(); // ao abrir uma sessão deve-se usar try-catch caso para que a sessão seja finalizada dentro de um finally
			hnd.setFindersMaxRows(-1); // ao abrir uma sessão de tem-se que definir para qualquer pesquisa que for realizada não haverá um número máximo de linhas de resultado
			
			CACHelper.setupContext(serviceCtx);
			Element notasElement = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "notas");
			DuplicacaoNotaHelper.DuplicacaoParams params = parseParams(notasElement);
			// duplicarTodosItens decides whether each nota's "itens" element is read at all.
			Map<BigDecimal, Set<BigDecimal>> itensPorNotaOrigem = parseItensPorNota(notasElement, params.duplicarTodosItens);
			
			// Only notas that made it into the map are locked. Locking happens before the helper
			// is built so no other request changes them mid-duplication.
			LockTableUtils.lockNotasBD(itensPorNotaOrigem.keySet());
			
			DuplicacaoNotaHelper helper = DuplicacaoNotaHelper.buildHelper(params, itensPorNotaOrigem);
			// This property is set on the open session before duplicarNotas runs, so it is in
			// effect for the whole duplication.
			JapeSession.putProperty("br.com.meldaria.mgefin.mostrar.sugestao.venda", Boolean.FALSE);
			List<DuplicacaoNotaHelper.Duplicacao> duplicacoes = helper.duplicarNotas();
			addDuplicacoesToResponse(serviceCtx, duplicacoes);
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd); // finalizando a sessão do JAPE.
		}
	}
	
	private void addDuplicacoesToResponse(ServiceContext serviceCtx, List<DuplicacaoNotaHelper.Duplicacao> duplicacoes) {
		Element notasDuplicadasElem = new Element("notas");
		for (DuplicacaoNotaHelper.Duplicacao duplicacao : duplicacoes) {
			Element duplicacaoElem = duplicacaoToXml(duplicacao);
			notasDuplicadasElem.addContent(duplicacaoElem);
		}
		
		serviceCtx.getBodyElement().addContent(notasDuplicadasElem);
	}
	
	private DuplicacaoNotaHelper.DuplicacaoParams parseParams(Element notasElement) throws Exception {
		DuplicacaoNotaHelper.DuplicacaoParams params = new DuplicacaoNotaHelper.DuplicacaoParams();
		params.codigoTopDestino = XMLUtils.getRequiredAttributeAsBigDecimal(notasElement, "top");
		params.dataSaida = XMLUtils.getAttributeAsTimestamp(notasElement, "dataSaida");
		params.atualizaPreco = XMLUtils.getAttributeAsBoolean(notasElement, "atualizaPreco");
		params.serie = XMLUtils.getAttributeAsString(notasElement, "serie");
		params.duplicarTodosItens = XMLUtils.getAttributeAsBoolean(notasElement, "duplicarTodosItens");
		return params;
	}
	
	private Map<BigDecimal, Set<BigDecimal>> parseItensPorNota(Element notasElement, boolean duplicarTodos) throws Exception {
		List<Element> notasElementList = notasElement.getChildren("nota");
		Map<BigDecimal, Set<BigDecimal>> itensPorNota = new HashMap<BigDecimal, Set<BigDecimal>>();
		for (Element notaElement : notasElementList) {
			BigDecimal numeroNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElement, "NUNOTA");
			if (duplicarTodos) {
				// A null item set means every item of the nota is duplicated.
				itensPorNota.put(numeroNota, null);
			} else {
				Set<BigDecimal> itens = getSequenciaItensParaDuplicar(notaElement);
				// A nota with no selected items is left out of the map entirely. It is then
				// neither locked nor duplicated.
				if (itens != null && itens.size() > 0) {
					itensPorNota.put(numeroNota, itens);
				}
			}
		}
		return itensPorNota;
	}
	
	private Set<BigDecimal> getSequenciaItensParaDuplicar(Element notaElement) throws Exception {
		Set<BigDecimal> itensParaDuplicar = new HashSet<BigDecimal>();

		// When items are chosen individually, every nota must carry an "itens" child or parsing
		// fails.
		Element itensElement = XMLUtils.getRequiredChild(notaElement, "itens");
		List<Element> listaItens = itensElement.getChildren("item");
		for (Element element : listaItens) {
			// Repeated item sequences collapse into one because the set holds each value once.
			itensParaDuplicar.add(XMLUtils.getContentAsBigDecimal(element));
		}

		return itensParaDuplicar;
	}
	
	private Element duplicacaoToXml(DuplicacaoNotaHelper.Duplicacao duplicacao) {
		Element duplicacaoElem = new Element("nota");
		// The response pairs each new nota with its origin and the destination movement type, one
		// "nota" element per duplication.
		XMLUtils.addAttributeElement(duplicacaoElem, "nuNota", duplicacao.numeroNotaDestino);
		XMLUtils.addAttributeElement(duplicacaoElem, "nuNotaOrig", duplicacao.numeroNotaOrigem);
		XMLUtils.addAttributeElement(duplicacaoElem, "tipMovDestino", duplicacao.tipMovDestino);
		return duplicacaoElem;
	}
	
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void enviarEmails(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open(); // ao abrir uma sessão deve-se usar try-catch caso para que a sessão seja finalizada dentro de um finally
			hnd.setFindersMaxRows(-1); // ao abrir uma sessão de tem-se que definir para qualquer pesquisa que for realizada não haverá um número máximo de linhas de resultado
			
			Element modeloPorDestinatarios = XMLUtils.getChild(ctx.getRequestBody(), "modelo");
			EnvioEmailNotaHelper envioEmail = new EnvioEmailNotaHelper();
			
			boolean hasAnySent = true;
			
			if (modeloPorDestinatarios != null) {
				BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(modeloPorDestinatarios, "nuNota");
				Map emailsToSendByResource = EnvioEmailNotaHelper.buildEmailsToSendByResource(modeloPorDestinatarios);	
	    		envioEmail.inicializaNota(nuNota);
	    		
	    		boolean resultSent = envioEmail.enviarEmails(emailsToSendByResource);
	    		// hasAnySent ends true only when every send returned true. With no nota elements
	    		// it stays true.
	    		hasAnySent = hasAnySent && resultSent;
			} else {
				List notas = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas").getChildren("nota");
				for (Iterator ite = notas.iterator(); ite.hasNext();) {
					envioEmail.inicializaNota(XMLUtils.getRequiredContentAsBigDecimal((Element) ite.next()));
					
					boolean resultSent = envioEmail.enviarEmails();
		    		hasAnySent = hasAnySent && resultSent;
				}
			}
			
			Element info = new Element("info");
			XMLUtils.addAttributeElement(info, "hasAnySent", String.valueOf(hasAnySent));
			
			// hasMsg is always written, either "true" or "false", so the client can rely on it
			// being present.
			if (!envioEmail.getMensagens().isEmpty()) {
				XMLUtils.addAttributeElement(info, "hasMsg", String.valueOf(true));
				Element messagesElem = new Element("messages");
				
				for (String message : envioEmail.getMensagens()) {
					Element messageElem = new Element("message");
					XMLUtils.addAttributeElement(messageElem, "value", message);
					messagesElem.addContent(messageElem);
				}
				
				info.addContent(messagesElem);
			} else {
				XMLUtils.addAttributeElement(info, "hasMsg", String.valueOf(false));
			}
			
			ctx.getBodyElement().addContent(info);
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd); // finalizando a sessão do JAPE.
		}
	}

	@SuppressWarnings("unchecked")
	public void montarListaParaEnvioEmails(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open(); // ao abrir uma sessão deve-se usar try-catch caso para que a sessão seja finalizada dentro de um finally
			hnd.setFindersMaxRows(-1); // ao abrir uma sessão de tem-se que definir para qualquer pesquisa que for realizada não haverá um número máximo de linhas de resultado
			
			Element notasElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");
			Collection<BigDecimal> nuNotaCollection = XMLUtils.getChildrenContentAsBigDecimalCollection(notasElem, "nota");
			// Only the first nota of the request is used to build the recipient model. An empty
			// "notas" list makes next() throw NoSuchElementException, which throwMe wraps.
			Element modeloElem = EnvioEmailNotaHelper.buildEmailsToElement(nuNotaCollection.iterator().next());
			ctx.getBodyElement().addContent(modeloElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd); // finalizando a sessão do JAPE.
		}
	}

	public void excluirFinanceiro(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open(); // abrindo a sessão do JAPE
			hnd.setFindersMaxRows(-1); // não vamos limitar o número de linhas de retorno
			
			Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
			// Only the first "item" under "itens" is used as the financial primary key.
			Element financeiroElem = XMLUtils.getRequiredChild(
					XMLUtils.getRequiredChild(notaElem, "itens"), "item");
			
			EntityDAO itemDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance("Financeiro");
			EntityPrimaryKey key = itemDAO.getPrimaryKeyFromXMLElement(financeiroElem);
			CACHelper.excluirFinanceiro(serviceCtx, key);
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd); // fechando a seção do JAPE
		}
	}

	public void excluirItemNota(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			
			// This check runs outside the deletion transaction and reads the same NUNOTA that is
			// locked later.
			verificaSeTemOPCriadaParaItemNotaEvent(getNota(serviceCtx), serviceCtx);
			
			excluirItemNota(hnd, serviceCtx);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	private void excluirItemNota(final JapeSession.SessionHandle hnd, final ServiceContext serviceCtx) throws Exception {
		hnd.execWithTX(new JapeSession.TXBlockRedoable() {
		    public void doWithTx() throws Exception {
		    	// This block is redoable. The context is reset before each redo so a retry starts
		    	// from the request instead of whatever the failed attempt left in serviceCtx.
		    	hnd.setTxBeforeRedoAction(new Runnable() {
		    		public void run() {
		    			serviceCtx.reset();
		    		}
		    	});
		    	
		    	// The lock is taken inside the transaction and before deletion, so every redo
		    	// locks again.
		    	LockTableUtils.lockNotaBD(getNota(serviceCtx));
		    	
				CACHelper cacHelper = new CACHelper();
				cacHelper.excluirItemNota(serviceCtx);
		    }
		});
	}
	
	private BigDecimal getNota(ServiceContext ctx) throws Exception {
		Element notaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "nota");
		Element itemElem = XMLUtils.getRequiredChild(
				XMLUtils.getRequiredChild(notaElem, "itens"), "item");
		
		// Here NUNOTA is the content of a child of the first item. getNotas instead reads it as an
		// attribute of each nota.
		return XMLUtils.getContentChildAsBigDecimal(itemElem, "NUNOTA");
	}

	public void excluirNotas(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			
			excluirNotas(hnd, serviceCtx);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	private void excluirNotas(final JapeSession.SessionHandle hnd, final ServiceContext serviceCtx) throws Exception {
		hnd.execWithTX(new JapeSession.TXBlockRedoable() {
		    public void doWithTx() throws Exception {
		    	// Same redo rule as excluirItemNota: reset the context before each retry.
		    	hnd.setTxBeforeRedoAction(new Runnable() {
		    		public void run() {
		    			serviceCtx.reset();
		    		}
		    	});
		    	
		    	LockTableUtils.lockNotasBD(getNotas(serviceCtx));
		    	
				CACHelper cacHelper = new CACHelper();
				cacHelper.excluirNotas(serviceCtx);
		    }
		});
	}

	private Collection<BigDecimal> getNotas(ServiceContext ctx) throws Exception {
		Collection<BigDecimal> nuNotaCollection = new ArrayList<BigDecimal>();
		
		Element notasElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");
		for (Element notaElem : (List<Element>) notasElem.getChildren("nota")) {
			// NUNOTA is required on every nota. One missing attribute fails the whole deletion
			// before any lock is taken.
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "NUNOTA");
			nuNotaCollection.add(nuNota);
		}
		
		return nuNotaCollection;
	}

	public void getCamposFinanceiroSomenteLeitura(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
		
			CACHelper.setupContext(serviceCtx);
			
			Element financeiroElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "FINANCEIRO");
			
			BigDecimal nuNota = XMLUtils.getRequiredContentChildAsBigDecimal(financeiroElem, "NOTA");
			BigDecimal sequencia = XMLUtils.getRequiredContentChildAsBigDecimal(financeiroElem, "SEQUENCIA");
			BigDecimal codTipTit = XMLUtils.getRequiredContentChildAsBigDecimal(financeiroElem, "CODTIPTIT");
			DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});

			CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
			// The header VO is loaded by NUNOTA before CentralFinanceiro is initialized, because
			// getCamposSomenteLeitura works on that nota.
			centralFinanceiro.inicializaNota(cabVO, null);

			CentralFinanceiro.FinanceiroInfo fi = centralFinanceiro.getCamposSomenteLeitura(sequencia, codTipTit);
			
			serviceCtx.getBodyElement().addContent(XMLUtils.buildXMLElementFromObject(fi, "FIN"));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	public void getInfoCamposItemNota(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			
			Element itemElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "ITEM");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(itemElem, "NUNOTA");
			
			CACHelper cacHelper = new CACHelper();
			// The lock uses the resource name built for incluirAlterarItemNota, not one named
			// after this method.
			cacHelper.lockResource(nuNota, "br.com.meldaria.mgecomercial.model.centrais.cac.CACSPBean.incluirAlterarItemNota.nunota");
			cacHelper.getInfoCamposItemNota(serviceCtx);
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void getInfoFinanceiroFrete(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open(); // abrindo a sessão do JAPE
			hnd.setFindersMaxRows(-1); // não vamos limitar o número de linhas de retorno
			
			CACHelper.setupContext(serviceCtx);
			
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper(); // sempre que utilizar o jdbcWrapper tem que abrir sessão e fechar sessão finalmente
			jdbc.openSession();
			
			Element nota = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
			
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(nota, "nuNota");
			BigDecimal codParcTrans = XMLUtils.getAttributeAsBigDecimal(nota, "codParcTransp");
			Timestamp dtNeg = XMLUtils.getAttributeAsTimestamp(nota, "dtNeg");
			
			boolean possuiOrigSimulacaoFreteAut = possuiOrigemComSimulacaoAutomaticaFrete(jdbc, nuNota);
			
			Element infoElem = new Element("info");
			// When the origin uses automatic freight simulation, only this flag is returned. None
			// of the other freight attributes are written.
			if (possuiOrigSimulacaoFreteAut) {
				XMLUtils.addAttributeElement(infoElem, "possuiOrigSimulacaoFreteAut", "S");
			} else {
				ImpostosHelpper impostosHelper = new ImpostosHelpper();
				impostosHelper.carregarNota(nuNota);
				DynamicVO cabVO = impostosHelper.getNotaVO();
				DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
				
				BigDecimal aliquotaFrete = BigDecimal.ZERO;
				ValoresCabecalhoNota valores = new ValoresCabecalhoNota();
				// The freight rate stays zero unless ICMS applies to this nota and operation type.
				if (valores.seCalcICMS(cabVO, topVO, impostosHelper)) {
					aliquotaFrete = BigDecimalUtil.getValueOrZero(impostosHelper.getInfoAliquota().aliquotaFrete);
				}
				BigDecimal vlrIrfFrete = impostosHelper.getVlrIRFFrete(codParcTrans);
				
				// Any FreteNotaFinanceiro row whose NUFIN is linked to this nota through TGFFNF
				// counts as an existing freight financial.
				Collection<?> fretesNotaFin = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("FreteNotaFinanceiro", "NUFIN IN (SELECT DISTINCT NUFIN FROM TGFFNF F1 WHERE F1.NUNOTA = ?)", new Object[]{nuNota}));
				boolean temFreteNotaFin = fretesNotaFin.size() > 0;
				
				// data mínima de negociação: 30 dias antes da data informada
				Timestamp dtNegMinima = null;
				// Without dtNeg, dtNegMinima stays null and is still passed to the formatter for
				// the response.
				if (dtNeg != null) {
					dtNegMinima = new Timestamp(TimeUtils.add(dtNeg.getTime(), -30, 5));
				}
				
				boolean paramUsaSTEmbutidoPreco = (Boolean) MGECoreParameter.getParameter("com.usa.st.embutido.no.preco");
				
				String tipoMov = cabVO.asString("TIPMOV");
				boolean showPopUpFinanceiroFrete = !temFreteNotaFin;
				// The popup is shown only when TIPMOV occurs in the string "V-C-D-T" and no
				// freight financial exists yet. When the ST-embedded-in-price parameter is on,
				// purchases ("C") are always excluded.
				if ((paramUsaSTEmbutidoPreco && "C".equals(tipoMov)) || "V-C-D-T".indexOf(tipoMov) <=  -1) {
					showPopUpFinanceiroFrete = false;
				}

				//Busca descrições das entidades Empresa e Parceiro Transportadora
				String campoDescricaoEntidadeEmpresa = DataDictionaryUtils.getPresentationField(dwfEntityFacade, "Empresa");
				String campoDescricaoEntidadeParcTransp = DataDictionaryUtils.getPresentationField(dwfEntityFacade, "Transportadora");
				
				XMLUtils.addAttributeElement(infoElem, "aliquotaFrete", aliquotaFrete);
				XMLUtils.addAttributeElement(infoElem, "vlrIrfFrete", vlrIrfFrete);
				XMLUtils.addAttributeElement(infoElem, "temFreteFinNota", String.valueOf(temFreteNotaFin));
				XMLUtils.addAttributeElement(infoElem, "dtNegMinima", TimeUtils.formataDDMMYYYY(dtNegMinima));
				XMLUtils.addAttributeElement(infoElem, "campodescemp", campoDescricaoEntidadeEmpresa);
				XMLUtils.addAttributeElement(infoElem, "campodescparc", campoDescricaoEntidadeParcTransp);
				XMLUtils.addAttributeElement(infoElem, "showMovFinanceiroFrete", showPopUpFinanceiroFrete);
			}
			
			serviceCtx.getBodyElement().addContent(infoElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// The JDBC session is closed before the JAPE session it depends on. jdbc is still null
			// if the failure happened before getJdbcWrapper.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd); // fechando a seção do JAPE
		}
	}
	
    public void incluirAlterarCabecalhoNota(ServiceContext serviceCtx) throws MGEModelException {
    	try {
    		CACHelper cacHelper = new CACHelper();
			cacHelper.incluirAlterarCabecalhoNota(serviceCtx);
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		}
    }
    /**
     * Realiza a confirmação de recebimento de um título existente (Financeiro)
     * @param serviceCtx o contexto que invocou o serviço contendo os parâmetros e globais
     * @exception MGEModelException
     */
    public void confirmarRecebimento(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            JapeSession.putProperty("mgecom.cac.origem.pdv.web", Boolean.valueOf(true));
            Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
            BigDecimal nuFin = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "nufin");
            BigDecimal troco = XMLUtils.getAttributeAsBigDecimal(notaElem, "troco");
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            PersistentLocalEntity financeiroPersistentEntity = dwfFacade.findEntityByPrimaryKey("Financeiro", new Object[] { nuFin });
            DynamicVO financeiroVO = (DynamicVO) financeiroPersistentEntity.getValueObject();
            financeiroVO.setProperty("RECEBIDO", "S");
            if ((troco != null) && (troco.compareTo(BigDecimal.ZERO) > 0)) {
                // Only a positive change amount is recorded. A zero or missing troco leaves
                // TROCOPDV and the header untouched. Example: troco 2.345 is stored as 2.34,
                // because HALF_EVEN keeps the even digit 4.
                financeiroVO.setProperty("TROCOPDV", troco.setScale(2, RoundingMode.HALF_EVEN));
                DynamicVO cabVO = financeiroVO.asDymamicVO("CabecalhoNota");
                // Change accumulates on the note header across confirmations. Example: header
                // TROCO 1.50 plus troco 2.345 gives 3.845, which is saved as 3.84.
                BigDecimal trocoFinalNota = cabVO.asBigDecimal("TROCO") != null ? cabVO.asBigDecimal("TROCO").add(troco) : troco;
                cabVO.setProperty("TROCO", trocoFinalNota.setScale(2, RoundingMode.HALF_EVEN));
                PersistentLocalEntity cabPersistentEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { cabVO.asBigDecimal("NUNOTA") });
                cabPersistentEntity.setValueObject((EntityVO) cabVO);
            }
            // The title is saved after the header, with RECEBIDO set to "S" whether or not there
            // is change.
            financeiroPersistentEntity.setValueObject((EntityVO) financeiroVO);

        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);

        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Realiza a inclusão, exclusão e/ou alteração de títulos (Financeiro)
     * @param serviceCtx o contexto que invocou o serviço contendo os parâmetros e globais
     * @exception MGEModelException
     */
    public void incluirAlterarFinanceiro(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.setFindersMaxRows(-1);
            CACHelper.setupContext(serviceCtx);
            Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
            boolean isParcelamentoVariosTipTit = XMLUtils.getAttributeAsBoolean(notaElem, "isParcelamentoVariosTipTit");
            JapeSession.putProperty("mgecom.cac.parcelamento.varios.tiptit", Boolean.valueOf(isParcelamentoVariosTipTit));
            boolean isFromPDVWeb = XMLUtils.getAttributeAsBoolean(notaElem, "isFromPDVWeb");
            JapeSession.putProperty("mgecom.cac.origem.pdv.web", Boolean.valueOf(isFromPDVWeb));
            boolean alterarDadosParcelas = XMLUtils.getAttributeAsBoolean(notaElem, "isAlterarDadosParcelas");
            List<?> itens = XMLUtils.getRequiredChild(notaElem, "itens").getChildren("item");
            if (XMLUtils.getAttributeAsBoolean(notaElem, "confirmandoAlteracoes")) {
                // The exclusion runs before the empty-items check, so an empty item list still
                // fails the call after the exclusion has run.
                processaExclusaoFinanceiroNotaConfirmada(XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "NUNOTA"), itens);
            }
            if (itens.isEmpty()) {
                throw (PersistenceException) SKError.registry(TSLevel.ERROR, "COM_E00209", new PersistenceException("Erro interno: Não foram informados itens na inclusão/alteração da entidade Financeiro."));
            }

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            DynamicVO finVOParcelamento = null;
            if (isParcelamentoVariosTipTit) {
                BigDecimal nuFin = XMLUtils.getAttributeAsBigDecimal(notaElem, "nufin");
                finVOParcelamento = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKey("Financeiro", nuFin).getValueObject();
                // Resolve apenas os proxies de campos do título usado como modelo das novas parcelas
                finVOParcelamento.setProperty("_$resolve_only_fieldproxies_", Boolean.valueOf(true));
                finVOParcelamento.resolveProxies();
                // Every title of the note is removed before being rebuilt, except those with
                // DESDOBDUPL 'F'. A null DESDOBDUPL counts as ' ', so those titles are removed
                // too.
                dwfEntityFacade.removeByCriteria(new FinderWrapper("Financeiro", "this.NUNOTA = ? AND nullValue(this.DESDOBDUPL, ' ') <> 'F'", finVOParcelamento.asBigDecimal("NUNOTA")));

            }

            BigDecimal nuNota = null;
            BarramentoRegra.DadosBarramento dadosBarramento = new BarramentoRegra.DadosBarramento();
            BarramentoRegra bRegras = BarramentoRegra.build(CACHelper.class, "regrasCAC.xml", (AuthenticationInfo) serviceCtx.getAutentication());
            for (Iterator<?> ite = itens.iterator(); ite.hasNext();) {
                Element itemElem = (Element) ite.next();
                List<PrePersistEntityState> finStates = new ArrayList<PrePersistEntityState>();
                if (isParcelamentoVariosTipTit) {
                    finStates.addAll(buildFinanceirosVariosTipTit(itemElem, finVOParcelamento, dwfEntityFacade));
                } else {

                    if (alterarDadosParcelas) {
                        Timestamp dtVenc = XMLUtils.getContentChildAsTimeStamp(itemElem, "DTVENC");
                        if (dtVenc != null) {
                            FinanceiroUtils.PrazoVencimento prazoVencimento = FinanceiroUtils.getPrazoVencimento(XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "NUNOTA"), null, dtVenc);
                            XMLUtils.addContentElement(itemElem, "PRAZO", prazoVencimento.getPrazo());
                        }
                    }
                    Timestamp dtPrazo = XMLUtils.getContentChildAsTimeStamp(itemElem, "DTPRAZO");
                    BigDecimal nufin = XMLUtils.getContentChildAsBigDecimal(itemElem, "NUFIN");
                    if ((nufin == null) && (dtPrazo != null)) {
                        // New titles (no NUFIN) never keep an incoming DTPRAZO. Only existing
                        // titles send it on.
                        XMLUtils.getChild(itemElem, "DTPRAZO").setText("");
                    }
                    PrePersistEntityState finState = CACHelper.buildPrePersistState(itemElem, "Financeiro");
                    finStates.add(finState);
                }
                for (PrePersistEntityState finState : finStates) {
                    bRegras.executeBefore(finState);
                    if (finState.isNew()) {
                        PersistentLocalEntity entity = dwfEntityFacade.createEntity(finState.getDao().getEntityName(), (EntityVO) finState.getNewVO());
                        finState.setEntity(entity);
                    } else {
                        finState.getEntity().setValueObject((EntityVO) finState.getNewVO());
                    }
                    bRegras.executeAfter(finState);
                    bRegras.getDadosBarramento().addPKEnvolvida((EntityPrimaryKey) finState.getEntity().getPrimaryKey());
                    // Only the NUNOTA of the first persisted title is kept. It is the one later
                    // passed to validaValoresFinanceiro.
                    if (nuNota == null) {
                        DynamicVO vo = (DynamicVO) finState.getEntity().getValueObject();
                        nuNota = vo.asBigDecimal("NUNOTA");
                    }
                    // Bus data is merged and then reset for each state, so each primary key is
                    // gathered exactly once into the combined result.
                    dadosBarramento.addDadosBarramento(bRegras.getDadosBarramento());
                    bRegras.reset();

                    // CMC7 do título
                    Element requestBodyElement = serviceCtx.getRequestBody();
                    // A missing CODBCO_CMC7 reads as zero, which skips the CMC7 step.
                    BigDecimal banco = XMLUtils.getAttributeAsBigDecimalOrZero(requestBodyElement.getChild("nota"), "CODBCO_CMC7");
                    DynamicVO finVO = finState.getNewVO();

                    // Só processa o CMC7 quando há banco informado e o tipo de título tem TPAGNFCE = 02
                    JapeWrapper tituloDAO = JapeFactory.dao("TipoTitulo");
                    DynamicVO titulo = tituloDAO.findByPK(new Object[] { finVO.asBigDecimal("CODTIPTIT") });

                    if (banco.compareTo(BigDecimal.ZERO) > 0 &&
                            finVO.asBigDecimal("NUFIN").compareTo(BigDecimal.ZERO) > 0 &&
                            "02".equals(titulo.asString("TPAGNFCE"))) {
                        cmc7(dwfEntityFacade, requestBodyElement, banco, finVO);
                    }
                }

            }
            validaValoresFinanceiro(nuNota);
            CACHelper.montaResultado(dadosBarramento, dwfEntityFacade.getDAOInstance("Financeiro"), serviceCtx);
        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Expands one item into one or more new titles of type CODTIPTIT, cloned from defaultFinVO.
     * defaultFinVO is changed in place, so values written here carry over to the next item that
     * uses the same template.
     */
    private List<PrePersistEntityState> buildFinanceirosVariosTipTit(Element financeiroElem, DynamicVO defaultFinVO, EntityFacade dwfEntityFacade) throws Exception {

        List<PrePersistEntityState> finStates = new ArrayList<PrePersistEntityState>();

        // dados informados no item
        BigDecimal codTipTit = XMLUtils.getContentChildAsBigDecimal(financeiroElem, "CODTIPTIT");
        BigDecimal qtdParcelas = XMLUtils.getContentChildAsBigDecimal(financeiroElem, "QTDPARCELAS");
        BigDecimal prazoEntreParcelas = XMLUtils.getContentChildAsBigDecimal(financeiroElem, "PRAZOPARCELAS");
        BigDecimal vlrDesdob = XMLUtils.getContentChildAsBigDecimal(financeiroElem, "VLRDESDOB");
        Timestamp dtVenc = XMLUtils.getContentChildAsTimeStamp(financeiroElem, "DTVENC");

        DynamicVO cabVO = defaultFinVO.asDymamicVO("CabecalhoNota");
        DynamicVO tipNegVO = cabVO.asDymamicVO("TipoNegociacao");
        DynamicVO parcVO = cabVO.asDymamicVO("Parceiro");
        DynamicVO tiptitVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKey("TipoTitulo", codTipTit).getValueObject();

        EntityDAO daoFinanceiro = DataDictionaryUtils.getDao("Financeiro", dwfEntityFacade);
        // Copies the item's XML fields onto the template before it is cloned for each parcel.
        ValueObjectManager.getSingleton().updateValueObject(defaultFinVO, financeiroElem, daoFinanceiro);

        dtVenc = ComercialUtils.dataInicialParaCalcularPrazo(tipNegVO, parcVO, dtVenc);
        // prazoEntrada decides whether the first or only parcel is also moved by vctSegunda. Later
        // parcels are always moved.
        boolean prazoEntrada = TimeUtils.getDifference(dtVenc, ComercialUtils.dataBaseVencimento(cabVO), false) > 0;
        if (qtdParcelas.intValue() > 1) {

            BigDecimal vlrParcela;
            if (CentralFinanceiro.isTruncarParcelas(cabVO) || tiptitVO.asBoolean("TRUNCPARCELA")) {
                // Example: 100.00 in 3 parcels gives 33.33 each, truncated or rounded alike.
                // 200.00 in 3 gives 66.66 truncated or 66.67 rounded.
                vlrParcela = BigDecimalUtil.truncate(vlrDesdob.divide(qtdParcelas, BigDecimalUtil.MATH_CTX), 2);
            } else {
                vlrParcela = BigDecimalUtil.getRounded(vlrDesdob.divide(qtdParcelas, BigDecimalUtil.MATH_CTX), 2);
            }

            // This is the remainder the parcels miss. Example: 100.00 - 3 × 33.33 = 0.01, and
            // 200.00 - 3 × 66.67 = -0.01. It can be negative when rounding goes up.
            BigDecimal vlrErro = vlrDesdob.subtract(vlrParcela.multiply(qtdParcelas, BigDecimalUtil.MATH_CTX));

            Calendar cal = new GregorianCalendar();
            // Várias parcelas
            for (int i = 0; i < qtdParcelas.intValue(); i++) {
                // The calendar restarts from dtVenc on every pass, so offsets are measured from
                // the first due date and do not pile up. Example: an interval of 30 and i = 2
                // gives dtVenc + 60 days.
                cal.setTimeInMillis(dtVenc.getTime());
                int prazo = prazoEntreParcelas.intValue() * i;
                if (prazo > 0) {
                    if ((tipNegVO.asBoolean("FIXAVENC")) && (prazoEntreParcelas.intValue() == 30)) {
                        // Calendar field 2 is MONTH. With FIXAVENC and a 30-day interval, parcels
                        // fall on the same day of each following month rather than every 30 days.
                        cal.add(2, i);
                    } else {
                        // Calendar field 5 is DAY_OF_MONTH, so the offset is counted in days.
                        cal.add(5, prazo);
                    }
                }

                // DTPRAZO keeps the raw computed date. Only DTVENC receives the vctSegunda
                // adjustment below.
                defaultFinVO.setProperty("DTPRAZO", new Timestamp(cal.getTimeInMillis()));
                defaultFinVO.setProperty("RECEBIDO", null);

                // The first parcel (prazo 0) is only moved when prazoEntrada is set.
                if (prazo > 0 || (i == 0 && prazoEntrada)) {
                    cal.setTimeInMillis(ComercialUtils.vctSegunda(new Timestamp(cal.getTimeInMillis()), cabVO, parcVO.asBigDecimal("CODPARC")).getTime());
                }

                Timestamp proxVenc = new Timestamp(cal.getTimeInMillis());
                PrePersistEntityState finState = novoFinanceiroParcelamentoVariosTipTit(dwfEntityFacade, defaultFinVO, codTipTit, vlrParcela, proxVenc);
                finStates.add(finState);
            }

            if (vlrErro.doubleValue() != 0.0D) {
                // The remainder goes to the last parcel, unless the note or title type asks for
                // rounding on the first one. Example: 33.33 + 0.01 gives 33.34 on the chosen
                // parcel.
                DynamicVO erroFinVO = ((PrePersistEntityState) finStates.get(!CentralFinanceiro.isArredondarPrimeiraParcela(cabVO) && (!tiptitVO.asBoolean("ARREDPRIMEIRAPARC")) ? finStates.size() - 1 : 0)).getNewVO();
                erroFinVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(erroFinVO.asBigDecimal("VLRDESDOB").add(vlrErro), 2));

            }
        } else {
            // A single parcel carries the full VLRDESDOB with no split and no remainder.
            defaultFinVO.setProperty("DTPRAZO", dtVenc);
            if (prazoEntrada) {
                dtVenc = ComercialUtils.vctSegunda(dtVenc, cabVO, parcVO.asBigDecimal("CODPARC"));
            }
            PrePersistEntityState finState = novoFinanceiroParcelamentoVariosTipTit(dwfEntityFacade, defaultFinVO, codTipTit, vlrDesdob, dtVenc);
            finStates.add(finState);
        }

        return finStates;
    }

    /**
     * Builds a new title from a clone, so each parcel gets its own values even though defaultFinVO
     * keeps changing between calls.
     */
    private PrePersistEntityState novoFinanceiroParcelamentoVariosTipTit(EntityFacade dwfEntityFacade, DynamicVO defaultFinVO, BigDecimal codTipTit, BigDecimal vlrDesdob, Timestamp dtVenc) throws Exception {
        DynamicVO finVO = defaultFinVO.buildClone();
        // Clearing the key, NUFIN and SEQUENCIA makes the clone persist as a new record instead of
        // overwriting the template.
        finVO.setPrimaryKey(null);
        finVO.clearReferences();

        finVO.setProperty("NUFIN", null);
        finVO.setProperty("RECEBIDO", null);

        finVO.setProperty("CODTIPTIT", codTipTit);
        finVO.setProperty("VLRDESDOB", vlrDesdob);
        finVO.setProperty("DTVENC", dtVenc);
        finVO.setProperty("DHBAIXA", null);
        finVO.setProperty("DHTIPOPERBAIXA", null);
        finVO.setProperty("SEQUENCIA", null);

        // These amounts are zeroed so the clone carries none of the template's settled, tax or
        // interest values. Only VLRDESDOB is set.
        String[] camposAResetar = { "VLRALIBERAR", "VLRATUAL", "VLRBAIXA", "VLRCESSAO", "VLRCHEQUE", "VLRDESC", "VLRDESCEMBUT", "VLRFATCARTAO", "VLRICMS", "VLRINSS", "VLRIRF", "VLRISS", "VLRJURO", "VLRJUROCALC", "VLRJUROEMBUT", "VLRJUROLIB", "VLRJURONEGOC", "VLRLIQUIDO", "VLRMOEDA", "VLRMOEDABAIXA", "VLRMULTA", "VLRMULTACALC", "VLRMULTAEMBUT", "VLRMULTALIB", "VLRMULTANEGOC", "VLRPROV", "VLRTOTALCALC", "VLRTROCO", "VLRVARCAMBIAL", "VLRVENDOR" };

        for (String campo : camposAResetar) {
            finVO.setProperty(campo, BigDecimal.ZERO);
        }

        return PrePersistEntityState.build(dwfEntityFacade, "Financeiro", finVO, null);
    }

    /**
     * Realiza inclusão e/ou alteração de itens de uma nota (ItemNota)
     * @param serviceCtx o contexto que invocou o serviço contendo os parâmetros e globais
     * @exception MGEModelException
     */
    public void incluirAlterarItemNota(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.setFindersMaxRows(-1);
            Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
            BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "NUNOTA");
            Boolean isAlteracaoMoedaCabecalho = Boolean.valueOf(XMLUtils.getAttributeAsBoolean(notaElem, "ALTERACAOMOEDA"));
            Boolean isFromPDVWeb = Boolean.valueOf(XMLUtils.getAttributeAsBoolean(notaElem, "isFromPDVWeb"));
            JapeSession.putProperty("mgecom.cac.origem.pdv.web", isFromPDVWeb);
            verificaSeTemOPCriadaParaItemNotaEvent(nuNota, serviceCtx);
            boolean limparCarrinho = XMLUtils.getAttributeAsBoolean(XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota"), "LIMPARCARRINHO");
            boolean consultaProdutos = XMLUtils.getAttributeAsBoolean(XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota"), "consultaProdutos");
            // The cart and extra totals are cleared only for a positive NUNOTA. A zero NUNOTA is
            // skipped even when LIMPARCARRINHO is set.
            if ((limparCarrinho) && (BigDecimalUtil.getValueOrZero(nuNota).compareTo(BigDecimal.ZERO) > 0)) {
                EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                dwfFacade.removeByCriteria(new FinderWrapper("Carrinho", " this.NUNOTA = ? ", nuNota));
                dwfFacade.removeByCriteria(new FinderWrapper("TotalizadorAdicional", " this.NUNOTA = ? ", nuNota));
            }
            CACHelper cacHelper = new CACHelper();
            cacHelper.addIncluirAlterarListener(new LoteAutomaticoHelper());
            JapeSession.putProperty("ItemNota.incluindo.alterando.pela.central", Boolean.TRUE);
            JapeSession.putProperty("verifica.prod.substituto.quando.faltar.estoque.central", Boolean.TRUE);
            JapeSession.putProperty("verifica.prod.alternativo.quando.faltar.estoque.central", Boolean.TRUE);
            JapeSession.putProperty("inclusao.via.consulta.produtos", consultaProdutos);
            // The lock key joins this method with NUNOTA, so item changes to the same note under
            // this key go through the helper one at a time.
            cacHelper.lockResource(nuNota, "br.com.meldaria.mgecomercial.model.centrais.cac.CACSPBean.incluirAlterarItemNota.nunota");

            // Aplica o desconto também às unidades alternativas
            cacHelper.setAplicarDescontoUnidadesAlternativas(true);

            try {
                cacHelper.incluirAlterarItemNota(serviceCtx);
            } catch (Exception e) {
                // During a currency change on the header, the error text goes to the client as an
                // event and the service is cancelled. Any other failure is rethrown unchanged.
                if (isAlteracaoMoedaCabecalho.booleanValue()) {
                    Element elem = new Element("msgAviso");
                    elem.setText(StringUtils.getNullAsEmpty(e.getMessage()));
                    serviceCtx.addClientEvent("br.com.meldaria.central.alteracao.moeda.cabecalho", elem);
                    throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "COM_E00687", new ServiceCanceledException());
                }
                throw e;
            }
        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);

        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Cancels the service with COM_E00688 when the note has InstanciaItemNota rows, after sending
     * the client event. A request with ALERTAITEMTEMOPAPRESENTADO set skips the check entirely.
     */
    private void verificaSeTemOPCriadaParaItemNotaEvent(BigDecimal nuNota, ServiceContext serviceCtx) throws Exception {
        boolean alertaItemComOPCriadaApresentado = XMLUtils.getContentChildAsBoolean(XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota"), "ALERTAITEMTEMOPAPRESENTADO");
        if (!alertaItemComOPCriadaApresentado) {

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Collection<DynamicVO> instanciaItemNotaVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("InstanciaItemNota", "this.NUNOTA = ?", new Object[]{nuNota}));
            if (!instanciaItemNotaVO.isEmpty()) {
                Element itemComOPCriada = new Element("itemComOPCriada");
                itemComOPCriada.addContent(Boolean.TRUE.toString());
                serviceCtx.addClientEvent("br.com.meldaria.mgecom.verifica.existe.op.criada.para.item.nota", itemComOPCriada);
                throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "COM_E00688", new ServiceCanceledException());
            }
        }
    }

    /**
     * Concludes a checkout in stages on one session: inclusion of the note and its financial
     * records, evaluation of the checkout summary, then confirmation and compensation for TIPREC
     * "T" or "G".
     */
    public void concluirCheckout(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            hnd.setFindersMaxRows(-1);

            // Registered in the session before any transaction; the same object is checked with
            // temErro after the inclusion.
            final CACHelper.ResumoCheckoutProduto resumo = new CACHelper.ResumoCheckoutProduto();
            JapeSession.putProperty("br.com.meldaria.modelcore.comercial.centrais.ResumoCheckoutProduto", resumo);

            Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");

            final BigDecimal nuCkc = XMLUtils.getAttributeAsBigDecimalOrZero(notaElem, "NUCKC");
            final BigDecimal troco = XMLUtils.getAttributeAsBigDecimalOrZero(notaElem, "TROCO");
            final String tipRec = XMLUtils.getAttributeAsString(notaElem, "TIPREC");
            String atualizaPrecoItemPedCompra = XMLUtils.getAttributeAsString(notaElem, "atualizaPrecoItemPedCompra");
            boolean compensar = XMLUtils.getAttributeAsBoolean(notaElem, "compensar");

            // The same choice is stored twice, with opposite meaning and different types. The
            // Boolean is true when compensation is off; the String "true"/"false" is true when it
            // is on.
            JapeSession.putProperty("ignorar.compensacao.financeira", !compensar);
            JapeSession.putProperty("central.notas.pode.compensar", String.valueOf(compensar));
            JapeSession.putProperty("br.com.meldaria.mgecore.ignorar.parametro.alterafin", String.valueOf(true));

            // For TIPREC "T" the session is marked as already having financial records; they are
            // carried over from the checkout in the first transaction.
            if ("T".equals(tipRec)) {
                JapeSession.putProperty("financeiros.ja.foram.criados", true);
            }

            // The checkout items are appended to the request's nota element before the
            // transactions, so incluirNotaInterno, which receives the same request, sees them.
            notaElem.addContent(CheckoutHelper.buildItensCheckoutElement(nuCkc));

            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    try {
                        // Runs only for TIPREC "T" with change above zero and a checkout number
                        // present. NUCKC defaults to zero when the attribute is missing, which
                        // skips this step.
                        if ("T".equals(tipRec) && (troco.compareTo(BigDecimal.ZERO) > 0) && (nuCkc.compareTo(BigDecimal.ZERO) != 0)) {
                            alterarValorFinanceiro(nuCkc, troco);
                        }

                        incluirNotaInterno(serviceCtx);

                        if ("T".equals(tipRec)) {
                            // NUNOTA is read only after the inclusion step, not together with the
                            // other attributes above.
                            BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(serviceCtx.getRequestBody().getChild("nota"), "NUNOTA");
                            // Old financial records are deleted before the checkout's records are
                            // carried over, in the same transaction as the note inclusion.
                            CACHelper.excluirFinanceirosAntigos(nuNota);
                            transporFinanceirosParaRecebimentoTipoTitulo(nuNota, nuCkc);
                        }
                    } catch (Exception ex) {
                        throw ex;
                    }
                }
            });

            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    try {
                        BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(serviceCtx.getRequestBody().getChild("nota"), "NUNOTA");
                        // This complements the first transaction, which handled a positive TROCO
                        // with a nonzero NUCKC. Here only a NUCKC of zero is handled, whatever the
                        // sign of TROCO. With NUCKC 0 and TROCO 5, only this call runs.
                        if (("T".equals(tipRec)) && (nuCkc.compareTo(BigDecimal.ZERO) == 0)) {
                            alterarValorFinanceiroTroco(nuNota, troco);
                        }

                        // On error, only the first item whose STATUS is not "L" is returned as a
                        // row, and the block ends there. In that case checkoutConcluido is never
                        // written, so emission is skipped. If every item is "L", the body gets
                        // neither a row nor checkoutConcluido.
                        if (resumo.temErro()) {
                            Collection<DynamicVO> itens = resumo.atualizar();
                            for (DynamicVO vo : itens) {
                                if ("L".equals(vo.asString("STATUS"))) {
                                    continue;
                                }
                                Element prodElem = ValueObjectManager.getSingleton().buildElementFromValueObject(vo, true, "row", "NUCKC,SEQCKI");
                                serviceCtx.getBodyElement().addContent(prodElem);
                                return;
                            }
                        } else {
                            resumo.remover();
                            XMLUtils.addContentElement(serviceCtx.getBodyElement(), "checkoutConcluido", "S");
                        }

                    } catch (Exception ex) {
                        MGEModelException.throwMe(ex);
                    }
                }

            });
            final BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(serviceCtx.getRequestBody().getChild("nota"), "NUNOTA");
            try {
                // Only TIPREC "T" or "G" has an emission step. A null TIPREC takes the "N" branch.
                if (!"T".equals(tipRec) && !"G".equals(tipRec)) {
                    XMLUtils.addContentElement(serviceCtx.getBodyElement(), "temEmissao", "N");
                } else {
                    XMLUtils.addContentElement(serviceCtx.getBodyElement(), "temEmissao", "S");
                    if ((serviceCtx.getBodyElement().getChild("checkoutConcluido") != null) && ("S".equals(serviceCtx.getBodyElement().getChild("checkoutConcluido").getValue()))) {
                        CACHelper cacHelper = new CACHelper();
                        CACHelper.setupTxProperties(notaElem.getChild("txProperties"));
                        JapeSession.putProperty("br.com.meldaria.mgecomercial.confirma.nota.central", Boolean.valueOf(XMLUtils.getAttributeAsBoolean(notaElem, "confirmacaoCentralNota")));
                        boolean ehPedidoWeb = XMLUtils.getAttributeAsBoolean(notaElem, "ehPedidoWeb");
                        cacHelper.setPedidoWeb(ehPedidoWeb);
                        // Confirmation runs outside any execWithTX block; only the compensation
                        // below gets a transaction of its own.
                        final BarramentoRegra barramentoRegra = cacHelper.processarConfirmacao(nuNota, XMLUtils.getAttributeAsBoolean(notaElem, atualizaPrecoItemPedCompra));

                        hnd.execWithTX(new JapeSession.TXBlock() {
                            public void doWithTx() throws Exception {
                                try {
                                    EntityFacade dwFacade = EntityFacadeFactory.getDWFFacade();
                                    DynamicVO notaVO = (DynamicVO) dwFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
                                    // Compensation applies only if the note reached STATUSNOTA "L"
                                    // after confirmation.
                                    if ("L".equals(notaVO.asString("STATUSNOTA"))) {
                                        CompensacaoDevolucaoHelper compensacaoDevolucaoHelper = new CompensacaoDevolucaoHelper();
                                        compensacaoDevolucaoHelper.compensarCreditoDebito(notaVO, barramentoRegra.getDadosBarramento());
                                    }
                                } catch (Exception ex) {
                                    XMLUtils.addContentElement(serviceCtx.getBodyElement(), "msgCompesacao", ex.getMessage());
                                    throw (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR, "COM_E00207", new JapeSession.CanceledTransactionException());
                                }
                            }
                        });

                        XMLUtils.addContentElement(serviceCtx.getBodyElement(), "emissaoConcluida", "S");
                    } else {
                        XMLUtils.addContentElement(serviceCtx.getBodyElement(), "emissaoConcluida", "N");
                        XMLUtils.addContentElement(serviceCtx.getBodyElement(), "nuNota", nuNota);
                    }
                }
            } catch (Exception e) {
                String msg = e.getMessage();
                e.printStackTrace();
                // When the exception has no message, a localized text is looked up inside an open
                // JDBC session. NullPointerException gets msgErroInterno and anything else gets
                // msgSemMessagErro; a failed lookup falls back to a fixed text.
                if (StringUtils.isEmpty(msg)) {
                    JdbcWrapper jdbc = null;
                    try {

                        jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                        jdbc.openSession();

                        if (e instanceof NullPointerException) {
                            msg = I18nServerSideBundle.getString("msgErroInterno", CACSPBean.class);
                        } else {
                            msg = I18nServerSideBundle.getString("msgSemMessagErro", CACSPBean.class);
                        }

                    } catch (Exception error) {
                        msg = "Sem mensagem de erro";
                        error.printStackTrace();
                    } finally {
                        JdbcWrapper.closeSession(jdbc);
                    }
                }

                XMLUtils.addContentElement(serviceCtx.getBodyElement(), "msgRetorno", msg);
                XMLUtils.addContentElement(serviceCtx.getBodyElement(), "emissaoConcluida", "N");
                XMLUtils.addContentElement(serviceCtx.getBodyElement(), "nuNota", nuNota);
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Like concluirCheckout, but no note is included. validaRecebimento runs before confirmation,
     * settlement by title type runs after compensation, and an operation type with CODMODDOC 59
     * triggers an extra send.
     */
    public void finalizarPdv(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            hnd.setFindersMaxRows(-1);

            final CACHelper.ResumoCheckoutProduto resumo = new CACHelper.ResumoCheckoutProduto();
            JapeSession.putProperty("br.com.meldaria.modelcore.comercial.centrais.ResumoCheckoutProduto", resumo);
            JapeSession.putProperty("mgecom.cac.origem.pdv.web", true);

            Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");

            final BigDecimal nuCkc = XMLUtils.getAttributeAsBigDecimalOrZero(notaElem, "NUCKC");
            final BigDecimal troco = XMLUtils.getAttributeAsBigDecimalOrZero(notaElem, "TROCO");
            final String tipRec = XMLUtils.getAttributeAsString(notaElem, "TIPREC");
            String atualizaPrecoItemPedCompra = XMLUtils.getAttributeAsString(notaElem, "atualizaPrecoItemPedCompra");
            // Read before any transaction, so unlike concluirCheckout the note must already be
            // identified in the request.
            final BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(serviceCtx.getRequestBody().getChild("nota"), "NUNOTA");
            boolean compensar = XMLUtils.getAttributeAsBoolean(notaElem, "compensar");

            JapeSession.putProperty("mgecom.cac.origem.pdv.web", true);
            JapeSession.putProperty("ignorar.compensacao.financeira", !compensar);
            JapeSession.putProperty("central.notas.pode.compensar", String.valueOf(compensar));
            JapeSession.putProperty("br.com.meldaria.mgecore.ignorar.parametro.alterafin", String.valueOf(true));

            if ("T".equals(tipRec)) {
                JapeSession.putProperty("financeiros.ja.foram.criados", true);
            }

            notaElem.addContent(CheckoutHelper.buildItensCheckoutElement(nuCkc));

            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    // Here the change is applied for every TIPREC "T", whatever NUCKC holds.
                    if ("T".equals(tipRec)) {
                        alterarValorFinanceiroTroco(nuNota, troco);
                    }
                    if (resumo.temErro()) {
                        Collection<DynamicVO> itens = resumo.atualizar();
                        for (DynamicVO vo : itens) {
                            if ("L".equals(vo.asString("STATUS"))) {
                                continue;
                            }

                            Element prodElem = ValueObjectManager.getSingleton().buildElementFromValueObject(vo, true, "row", "NUCKC,SEQCKI");
                            serviceCtx.getBodyElement().addContent(prodElem);
                            return;
                        }
                    } else {
                        resumo.remover();
                        XMLUtils.addContentElement(serviceCtx.getBodyElement(), "checkoutConcluido", "S");
                    }
                }
            });

            try {
                if (!"T".equals(tipRec) && !"G".equals(tipRec)) {
                    XMLUtils.addContentElement(serviceCtx.getBodyElement(), "temEmissao", "N");
                } else {
                    XMLUtils.addContentElement(serviceCtx.getBodyElement(), "temEmissao", "S");
                    if ((serviceCtx.getBodyElement().getChild("checkoutConcluido") != null) && ("S".equals(serviceCtx.getBodyElement().getChild("checkoutConcluido").getValue()))) {
                        CACHelper cacHelper = new CACHelper();
                        CACHelper.setupTxProperties(notaElem.getChild("txProperties"));
                        JapeSession.putProperty("br.com.meldaria.mgecomercial.confirma.nota.central", Boolean.valueOf(XMLUtils.getAttributeAsBoolean(notaElem, "confirmacaoCentralNota")));
                        boolean ehPedidoWeb = XMLUtils.getAttributeAsBoolean(notaElem, "ehPedidoWeb");
                        cacHelper.setPedidoWeb(ehPedidoWeb);
                        // If this throws, confirmation does not run and the error ends up in
                        // msgRetorno.
                        cacHelper.validaRecebimento(nuNota, serviceCtx);
                        final BarramentoRegra barramentoRegra = cacHelper.processarConfirmacao(nuNota, XMLUtils.getAttributeAsBoolean(notaElem, atualizaPrecoItemPedCompra));

                        hnd.execWithTX(new JapeSession.TXBlock() {
                            public void doWithTx() throws Exception {
                                try {
                                    EntityFacade dwFacade = EntityFacadeFactory.getDWFFacade();
                                    DynamicVO notaVO = (DynamicVO) dwFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
                                    if ("L".equals(notaVO.asString("STATUSNOTA"))) {
                                        CompensacaoDevolucaoHelper compensacaoDevolucaoHelper = new CompensacaoDevolucaoHelper();
                                        compensacaoDevolucaoHelper.compensarCreditoDebito(notaVO, barramentoRegra.getDadosBarramento());
                                    }
                                } catch (Exception ex) {
                                    XMLUtils.addContentElement(serviceCtx.getBodyElement(), "msgCompesacao", ex.getMessage());
                                    throw (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR, "COM_E00207", new JapeSession.CanceledTransactionException());
                                }
                            }
                        });

                        // Runs after the compensation transaction, and only on the path where
                        // confirmation was reached.
                        processarBaixaPorTipoTituloAposConfirmacao(nuNota);

                        XMLUtils.addContentElement(serviceCtx.getBodyElement(), "emissaoConcluida", "S");
                    } else {
                        XMLUtils.addContentElement(serviceCtx.getBodyElement(), "emissaoConcluida", "N");
                    }
                }

                // Unlike concluirCheckout, nuNota is returned on every path that reaches here,
                // including when there is no emission.
                XMLUtils.addContentElement(serviceCtx.getBodyElement(), "nuNota", nuNota);

                final EntityFacade dwFsat = EntityFacadeFactory.getDWFFacade();

                final DynamicVO notaVO = (DynamicVO) dwFsat.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
                DynamicVO topVO = notaVO.asDymamicVO("TipoOperacao");

                // A missing CODMODDOC counts as zero, so only operation types with 59 take this
                // path. STATUSCFE is saved as "N" in its own transaction before the data is sent.
                if (topVO.asBigDecimalOrZero("CODMODDOC").intValue() == 59) {

                    hnd.execWithTX(new JapeSession.TXBlock() {
                        public void doWithTx() throws Exception {
                            notaVO.setProperty("STATUSCFE", "N");
                            dwFsat.saveEntity("CabecalhoNota", (EntityVO) notaVO);
                        }
                    });

                    requisitarEnviarDadosVenda(nuNota, dwFsat);
                }
            } catch (Exception e) {
                String msg = e.getMessage();
                e.printStackTrace();
                if (StringUtils.isEmpty(msg)) {
                    JdbcWrapper jdbc = null;
                    try {
                        jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                        jdbc.openSession();

                        if (e instanceof NullPointerException) {
                            msg = I18nServerSideBundle.getString("msgErroInterno", CACSPBean.class);
                        } else {
                            msg = I18nServerSideBundle.getString("msgSemMessagErro", CACSPBean.class);
                        }

                    } catch (Exception error) {
                        msg = "Sem mensagem de erro";
                        error.printStackTrace();
                    } finally {
                        JdbcWrapper.closeSession(jdbc);
                    }
                }

                XMLUtils.addContentElement(serviceCtx.getBodyElement(), "msgRetorno", msg);
                // Emission may already have written emissaoConcluida as "S" before a later step
                // failed, so the existing element is overwritten with "N" instead of adding a
                // second one.
                Element emissaoConcluida = XMLUtils.getChild(serviceCtx.getBodyElement(), "emissaoConcluida");
                if (emissaoConcluida != null) {
                    XMLUtils.getChild(serviceCtx.getBodyElement(), "emissaoConcluida").setText("N");
                } else {
                    XMLUtils.addContentElement(serviceCtx.getBodyElement(), "emissaoConcluida", "N");
                }
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

	/*
 * This bean drives fiscal equipment sends and checkout financial previews and compensation for
 * notes.
 */
	public static void requisitarEnviarDadosVenda(BigDecimal nuNota, EntityFacade dwFacade) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			
			DynamicVO usuVO = (DynamicVO)dwFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { AuthenticationInfo.getCurrent().getUserID() });
			DynamicVO cabVO = (DynamicVO)dwFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
			
			// A note already marked A is refused before any equipment lookup or XML generation.
			if(cabVO.asString("STATUSCFE") != null && cabVO.asString("STATUSCFE").equals("A")) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, null, new MGEModelException("Nota já Aprovada."));
			}
			DynamicVO aparelhoVO = null;
			DynamicVO equipamentoFiscalVO = usuVO.asDymamicVO("CadastroEquipamentoFiscal");
			if(equipamentoFiscalVO == null && usuVO.asBigDecimalOrZero("CODEQUIP").compareTo(BigDecimal.ZERO) <= 0 ){
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, null, new MGEModelException("Não foi identificado equipamento fiscal vinculado ao cadastro do Usuário!"));
			}
			if(equipamentoFiscalVO.asString("TIPOEQUIP").equals("SAT")) {
				aparelhoVO = (DynamicVO) dwFacade.findByDynamicFinderAsVO(new FinderWrapper("CadastroSat", "this.CODEQUIP = ?", new Object[] {equipamentoFiscalVO.asBigDecimal("CODEQUIP") })).iterator().next();
			} else if (equipamentoFiscalVO.asString("TIPOEQUIP").equals("MFE")) {
				aparelhoVO = (DynamicVO) dwFacade.findByDynamicFinderAsVO(new FinderWrapper("CadastroMfe", "this.CODEQUIP = ?", new Object[] {equipamentoFiscalVO.asBigDecimal("CODEQUIP") })).iterator().next();
			} else if(equipamentoFiscalVO.asString("TIPOEQUIP").equals("ECF")) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, null, new MGEModelException("Tipo de equipamento vinculado não é aceito para essa transação"));
			}
			
			final JsonObject dadosMensagem = new JsonObject();
			final DynamicVO finalTxAparelhoVO = aparelhoVO;
			// The first transaction builds the sale XML from the device record and marks the note
			// as sent.
			hnd.execWithTX(new JapeSession.TXBlock() {
				
				public void doWithTx() throws Exception {
					GeradorXmlCFe geradorCfe = new GeradorXmlCFe(dwFacade, finalTxAparelhoVO);
					dadosMensagem.addProperty("dadosVenda", XMLUtils.elementToString(geradorCfe.gerarXmlNota(nuNota)));
					dadosMensagem.addProperty("codAtivacao", finalTxAparelhoVO.asString("CODATIVACAO"));
					cabVO.setProperty("STATUSCFE", "I");
					dwFacade.saveEntity("CabecalhoNota", (EntityVO)cabVO);
					
				}
			});
			// The equipment request runs between the two transactions, not inside either of them.
			JsonObject respostaEQF = SatUtils.requestEquipFiscalByHttpWebconnection("enviarDadosVenda", dadosMensagem, finalTxAparelhoVO.asString("MODELO"));
			
			
			final StringBuilder sbErro = new StringBuilder();
			hnd.execWithTX(new JapeSession.TXBlock() {
				
				public void doWithTx() throws Exception {
					// A status of 1 stores the returned XML and marks the note A. Any other status
					// stores errorMessage and marks it E.
					if(respostaEQF.get("status").getAsInt() == 1) {
						
						Element notaRetorno = XMLUtils.stringToElement(new String(Base64Impl.decode(respostaEQF.get("retorno").getAsString())));
						
						DynamicVO nfeVO = (DynamicVO) dwFacade.getDefaultValueObjectInstance("ArquivoNFe");
						nfeVO.setProperty("NUNOTA", nuNota);
						nfeVO.setProperty("XML", XMLUtils.elementToString(notaRetorno).toCharArray());
						// The key is the infCFe Id attribute with its first three characters
						// dropped.
						nfeVO.setProperty("CHAVENFE", notaRetorno.getChild("infCFe").getAttribute("Id").getValue().substring(3));
						
						dwFacade.createEntity("ArquivoNFe", (EntityVO) nfeVO);
						
						cabVO.setProperty("STATUSCFE", "A");
						cabVO.setProperty("RETORNOEQUIPFISCAL", "Emitido com sucesso");
						
						dwFacade.saveEntity("CabecalhoNota", (EntityVO)cabVO);
						
					} else {
						String errorMessage = respostaEQF.get("errorMessage").getAsString();
						cabVO.setProperty("STATUSCFE", "E");
						cabVO.setProperty("RETORNOEQUIPFISCAL", errorMessage);
						dwFacade.saveEntity("CabecalhoNota", (EntityVO)cabVO);
						sbErro.append(errorMessage);
					}
					
				}
			});
			
			// This is raised only after the second transaction has committed, so status E and the
			// returned message stay saved even though the caller gets an exception.
			if(sbErro.toString() != null && StringUtils.isNotEmpty(sbErro.toString())) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, null, new MGEModelException(sbErro.toString()));
			}
			
		}	
		catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			
		}
	}
	
	public void criaPreviaFinanceirosTPV(ServiceContext ctx)
			throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		nuNotaPDV = BigDecimal.ZERO;
		
		try {
			CentralNotasUtil.finalizaSessao(null);
			hnd = JapeSession.open();
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			CACHelper.ResumoCheckoutProduto resumo = new CACHelper.ResumoCheckoutProduto();
			JapeSession.putProperty("br.com.meldaria.modelcore.comercial.centrais.ResumoCheckoutProduto", resumo);

			Element notaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "nota");
			final BigDecimal nuCkc = XMLUtils.getAttributeAsBigDecimalOrZero(notaElem, "NUCKC");
			final BigDecimal vlrCompensar = XMLUtils.getAttributeAsBigDecimalOrZero(notaElem, "vlrCompensar");
			final Timestamp dtneg = XMLUtils.getAttributeAsTimestamp(notaElem, "DTNEG");
			final String tipRec = XMLUtils.getAttributeAsString(notaElem, "tipRec");
			final BigDecimal nuNotaCkc = XMLUtils.getAttributeAsBigDecimalOrZero(notaElem, "nuNota");
			
			// Financial compensation stays ignored unless tipRec is G, which turns it back on
			// before the second incluirNotaInterno call.
			JapeSession.putProperty("ignorar.compensacao.financeira", true);

			// The checkout items are added to the request nota element, which later note creation
			// reads through ctx.
			notaElem.addContent(CheckoutHelper.buildItensCheckoutElement(nuCkc));
            final Collection<DynamicVO> financeiros = new ArrayList<DynamicVO>();
 
			final BigDecimal codTipTitCompCredito = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.comp.credito"));

			hnd.execWithTX(new JapeSession.TXBlock() {
	
				public void doWithTx() throws Exception {
					// Gera Nota
					if(nuNotaCkc.compareTo(BigDecimal.ZERO) <= 0) {
						incluirNotaInterno(ctx);
						nuNotaPDV = XMLUtils.getAttributeAsBigDecimal(ctx.getRequestBody().getChild("nota"), "NUNOTA");
					} else {
						nuNotaPDV = nuNotaCkc;
					}
					
					DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNotaPDV });
					
					if(vlrCompensar.compareTo(BigDecimal.ZERO) > 0) {
						JapeSession.putProperty("br.com.meldaria.compensacao.devolucao.credito.debito", true);
						CompensacaoDevolucaoHelper helper = new CompensacaoDevolucaoHelper();
						try {
							JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", true);
							helper.registrarCompensacao(cabVO, vlrCompensar);
						} finally {
							JapeSessionContext.removeProperty("br.com.meldaria.com.CentralCompraVenda");
						}
						
						// Only titles of the compensation credit type are collected here. Line 187
						// collects every other type. When the parameter is unset, both filters
						// compare against zero.
						financeiros.addAll(dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.CODTIPTIT = ?", new Object[] {nuNotaPDV, codTipTitCompCredito})));
					}
					
					if("G".equals(tipRec)){
						JapeSession.putProperty("ignorar.compensacao.financeira", false);
						JapeSession.putProperty("central.notas.pode.compensar", String.valueOf(true));
						
						JapeSession.putProperty("br.com.meldaria.mgecore.ignorar.parametro.alterafin", String.valueOf(true));
						
						JapeSession.putProperty("financeiros.ja.foram.criados", false);
						incluirNotaInterno(ctx);
						
						financeiros.addAll(EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.CODTIPTIT <> ?", new Object[] {nuNotaPDV, codTipTitCompCredito} )));
					}
					
					// Every run of this block ends by throwing CanceledTransactionException, so
					// the note, compensation and financial records written here are not kept. Only
					// the value objects gathered into financeiros survive, and the next block
					// recreates them.
					throw (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR, "COM_E00207", new JapeSession.CanceledTransactionException());
					
				}
			});
			
			if(CollectionUtils.isNotEmpty(financeiros)){
				hnd.execWithTX(new JapeSession.TXBlock() {
	
					
					public void doWithTx() throws Exception {
						ValueObjectManager manager = ValueObjectManager.getSingleton();
						
						// Each copy gets a cleared key, NUFIN and NUNOTA, and is tied to the
						// checkout through NUCKC with ORIGEM E and the request DTNEG. This lets it
						// exist without the note that was rolled back.
						for(DynamicVO financeiro : financeiros){
							DynamicVO destVO = (DynamicVO) dwfFacade
									.getDefaultValueObjectInstance("Financeiro");
	
							manager.copyValueObject(financeiro, destVO);
	
							destVO.setPrimaryKey(null);
							destVO.clearReferences();
							
							destVO.setProperty("ORIGEM","E");
							destVO.setProperty("NUFIN", null);
							destVO.setProperty("NUNOTA", null);
							destVO.setProperty("NUCKC", nuCkc);
							destVO.setProperty("DTNEG", dtneg);
							
							dwfFacade.createEntity("Financeiro", (EntityVO) destVO);
						}
					}
				});
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	public void criaCompensacaoCreditoPdvWeb(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		nuNotaPDV = BigDecimal.ZERO;

		try {
			CentralNotasUtil.finalizaSessao(null);
			hnd = JapeSession.open();
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			CACHelper.ResumoCheckoutProduto resumo = new CACHelper.ResumoCheckoutProduto();
			JapeSession.putProperty("br.com.meldaria.modelcore.comercial.centrais.ResumoCheckoutProduto", resumo);
	
			Element notaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "nota");
			final BigDecimal nuCkc = XMLUtils.getAttributeAsBigDecimalOrZero(notaElem, "NUCKC");
			final BigDecimal vlrCompensar = XMLUtils.getAttributeAsBigDecimalOrZero(notaElem, "vlrCompensar");
			XMLUtils.getAttributeAsTimestamp(notaElem, "DTNEG");
			final String tipRec = XMLUtils.getAttributeAsString(notaElem, "tipRec");
			final BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimalOrZero(notaElem, "nuNota");
			
			JapeSession.putProperty("ignorar.compensacao.financeira", true);
			JapeSession.putProperty("mgecom.cac.origem.pdv.web", true);
	
			notaElem.addContent(CheckoutHelper.buildItensCheckoutElement(nuCkc));
			final BigDecimal codTipTitCompCredito = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.comp.credito"));
	
			hnd.execWithTX(new JapeSession.TXBlock() {
	
				public void doWithTx() throws Exception {
					if (nuNota.compareTo(BigDecimal.ZERO) <= 0) {
						nuNotaPDV = XMLUtils.getAttributeAsBigDecimal(ctx.getRequestBody().getChild("nota"), "NUNOTA");
					} else {
						nuNotaPDV = nuNota;
					}

					DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNotaPDV });
					
					BigDecimal nufinCompensacao = null;
					BigDecimal vlrDesdob = null;
					
					if (vlrCompensar.compareTo(BigDecimal.ZERO) > 0) {
						JapeSession.putProperty("br.com.meldaria.fin.CompensacaoFinanceira", true);
						CompensacaoDevolucaoHelper helper = new CompensacaoDevolucaoHelper();
						// Compensa no máximo o valor da nota
						if(vlrCompensar.compareTo(cabVO.asBigDecimalOrZero("VLRNOTA")) > 0) {
							helper.registrarCompensacao(cabVO, cabVO.asBigDecimalOrZero("VLRNOTA"));
						} else {
							helper.registrarCompensacao(cabVO, vlrCompensar);
						}

						FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.CODTIPTIT = ?", new Object[] { nuNota, codTipTitCompCredito });
						// With SEQUENCIA descending, the first record returned has the highest
						// sequence, and its NUFIN and VLRDESDOB are taken.
						finder.setOrderBy("SEQUENCIA DESC");
						Collection<DynamicVO> financeiros = dwfFacade.findByDynamicFinderAsVO(finder);
						
						DynamicVO financeiroCompensacaoVO = financeiros.size() > 0 ? (DynamicVO) financeiros.iterator().next() : null;
						
						if(financeiroCompensacaoVO != null) {
							nufinCompensacao =  financeiroCompensacaoVO.asBigDecimal("NUFIN");
							vlrDesdob = financeiroCompensacaoVO.asBigDecimal("VLRDESDOB");
						}
					}

					// For T, every financial record of the note that is not a compensation credit
					// is removed.
					if ("T".equals(tipRec)) {
						FinderWrapper finderFinanceiros = new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.CODTIPTIT != ?", new Object[] { nuNota, codTipTitCompCredito });
						Collection<PersistentLocalEntity> financeirosToRemove = dwfFacade.findByDynamicFinder(finderFinanceiros);
						for (PersistentLocalEntity financeiroPersistent : financeirosToRemove) {
							financeiroPersistent.remove();
						}
					}

					if ("G".equals(tipRec)) {
						JapeSession.putProperty("ignorar.compensacao.financeira", false);
						JapeSession.putProperty("central.notas.pode.compensar", String.valueOf(true));
						JapeSession.putProperty("br.com.meldaria.mgecore.ignorar.parametro.alterafin", String.valueOf(true));
						JapeSession.putProperty("financeiros.ja.foram.criados", false);
						JapeSession.putProperty("mgecom.cac.origem.pdv.web", false);
						
						// vlrdesdob goes into the response only when a compensation record was
						// found. vlrCompensar must be positive for that to happen.
						if(nufinCompensacao != null){
							ctx.getBodyElement().addContent(new Element("vlrdesdob").addContent(vlrDesdob.toString()));
						}
					}
				}
			});
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Financial records linked to the checkout are moved to the note. NUCKC is cleared and ORIGEM
	 * is set to E.
	 */
	private void transporFinanceirosParaRecebimentoTipoTitulo(BigDecimal nuNota,
			BigDecimal nuCkc) throws Exception {
		PersistentLocalEntity finEntity = null;
		DynamicVO finVO = null;

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		Collection<?> financeiros = dwfFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUCKC = ?", new Object[]{nuCkc}));
		Iterator<?> ite = financeiros.iterator();
		while(ite.hasNext()){
			finEntity = (PersistentLocalEntity) ite.next();
			finVO = (DynamicVO) finEntity.getValueObject();
			finVO.setProperty("NUCKC", null);
			finVO.setProperty("ORIGEM", "E");
			finVO.setProperty("NUNOTA", nuNota);
			finEntity.setValueObject((EntityVO) finVO);
		}
		// finVO holds the last record iterated, so its CODTIPTIT goes into the context. With no
		// records, nothing is put.
		if(finVO != null){
			JapeSessionContext.putProperty("CHECKOUT_TIPO_TITULO", finVO.asBigDecimal("CODTIPTIT"));
		}
	}
	
	private void alterarValorFinanceiro(BigDecimal nuCkc, BigDecimal troco) throws Exception {
		PersistentLocalEntity finEntity = null;
		DynamicVO finVO = null;

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUCKC = ? AND this.TPAGNFCE IN (01, 02)", new Object[]{nuCkc});
		// Only the record with the highest NUFIN among the matches is adjusted.
		finder.setOrderBy("NUFIN DESC");
		Collection<?> financeiros = dwfFacade.findByDynamicFinder(finder);
		if(financeiros != null && !financeiros.isEmpty()){
			finEntity = (PersistentLocalEntity) financeiros.iterator().next();
			finVO = (DynamicVO) finEntity.getValueObject();
			// The change is subtracted from the two-decimal value. For example, 50.00 minus 7.50
			// gives 42.50.
			BigDecimal novoValor = finVO.asBigDecimal("VLRDESDOB").setScale(2).subtract(troco, BigDecimalUtil.MATH_CTX);
			finVO.setProperty("VLRDESDOB", novoValor);
			finEntity.setValueObject((EntityVO) finVO);
		}
	}

	/*
 * Session bean for the CAC service calls. Each public operation opens its own JapeSession, sets
 * the finder row limit to -1, and closes the session in finally, so no session outlives a call.
 */
	
	/**
	 * Applies the change amount to the note's financial entry with the highest NUFIN among payment
	 * types 01 to 04. Nothing changes when no entry matches or troco is not positive. troco must
	 * not be null, since compareTo is called on it.
	 */
	private void alterarValorFinanceiroTroco(BigDecimal nuNota, BigDecimal troco) throws Exception {
		PersistentLocalEntity finEntity = null;
		DynamicVO finVO=null;
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		 FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.TPAGNFCE IN (01, 02, 03, 04)", new Object[] { nuNota });

	        // Descending NUFIN makes the first element the highest-numbered entry, and only that
	        // entry is adjusted.
	        finder.setOrderBy("NUFIN DESC");
	        BigDecimal vlrTotalFinanceiro = BigDecimal.ZERO;

	        Collection<?> financeiros = dwfFacade.findByDynamicFinder(finder);
	        if ((null != financeiros) && (!financeiros.isEmpty())) {

	        	finEntity= (PersistentLocalEntity)(financeiros.iterator().next());
	        	finVO=(DynamicVO)finEntity.getValueObject();

	        	// Types 01, 02, 03 and 04 all lead to the same call, so adding a type-specific
	        	// rule means changing only its own branch.
	        	if((finVO.asString("TPAGNFCE").equals("01") && troco.compareTo(BigDecimal.ZERO) > 0)) {

	        		descontandoTroco(nuNota, troco, finEntity, finVO, dwfFacade, vlrTotalFinanceiro);
	        	}else if (finVO.asString("TPAGNFCE").equals("02") && troco.compareTo(BigDecimal.ZERO) > 0){

	    			descontandoTroco(nuNota, troco, finEntity, finVO, dwfFacade, vlrTotalFinanceiro);
	    		}else if((finVO.asString("TPAGNFCE").equals("03") || finVO.asString("TPAGNFCE").equals("04")) && troco.compareTo(BigDecimal.ZERO) > 0){

	    			descontandoTroco(nuNota, troco, finEntity, finVO, dwfFacade, vlrTotalFinanceiro);
	    		}


	        }
	}

	/**
	 * Runs only when troco is strictly below VLRDESDOB. An equal or larger troco leaves both the
	 * entry and the header untouched. For example, with VLRDESDOB 100.00 and troco 15.50,
	 * VLRDESDOB becomes 84.50 and the header TROCO grows by 15.50.
	 */
	public void descontandoTroco(BigDecimal nuNota, BigDecimal troco, PersistentLocalEntity finEntity, DynamicVO finVO,
			EntityFacade dwfFacade, BigDecimal vlrTotalFinanceiro) throws Exception, PersistenceException {
		DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
		if(troco.compareTo(finVO.asBigDecimal("VLRDESDOB")) < 0)
		{
		if(troco != null && troco.compareTo(BigDecimal.ZERO) > 0) {
	        // The header's TROCO must already be non-null, because add is called on it.
	        cabVO.setProperty("TROCO", cabVO.asBigDecimal("TROCO").add(troco));
	        // setScale(2) without a rounding mode throws ArithmeticException when rounding would
	        // be needed. So VLRDESDOB and the difference must not carry more than two significant
	        // decimals.
	        BigDecimal novoValor =finVO.asBigDecimal("VLRDESDOB").setScale(2).subtract(troco, BigDecimalUtil.MATH_CTX).setScale(2);

	        finVO.setProperty("VLRDESDOB", novoValor);
	        finEntity.setValueObject((EntityVO) finVO);

	        dwfFacade.saveEntity("CabecalhoNota", cabVO);
	        troco = BigDecimal.ZERO;
	        }
		}
	} 
	

    /**
     * Runs the whole include in one transaction. Any failure is rethrown as MGEModelException, and
     * nothing from the call is kept.
     */
    public void incluirNota(final ServiceContext serviceCtx)
            throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            hnd.setFindersMaxRows(-1);
            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                	incluirNotaInterno(serviceCtx);
                }
            });
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Includes the notes in one transaction. Then, if confirmarPedido is set, it confirms each
     * note after that transaction has finished. A failing confirmation is recorded and does not
     * stop the others.
     */
    public void incluirConfirmarNota(final ServiceContext serviceCtx)
            throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            hnd.setFindersMaxRows(-1);
            final boolean confirmar = XMLUtils.getAttributeAsBoolean(
                    serviceCtx.getRequestBody(), "confirmarPedido");
            //Mensagens de erro do processo de confirmar nota, por nota.
			final Map<BigDecimal, String> mensagemPorNota = new HashMap<BigDecimal, String>();
			// Holds the pending approval XML. It reaches the response only inside notasErro, and
			// only when some note stays unconfirmed.
			final Element avisoElement = new Element("avisos");
            // Carries the note numbers out of the anonymous transaction block, where only final
            // locals can be referenced.
            final FinalWrapper<Collection<BigDecimal>> finalWrapper = new FinalWrapper<Collection<BigDecimal>>();

            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                	final BarramentoRegra.DadosBarramento dadosBarramento = incluirNotaInterno(serviceCtx);
                	if(dadosBarramento != null){
                		final Collection<EntityPrimaryKey> pksEnvolvidas = dadosBarramento.getPksEnvolvidas();
                		Collection<BigDecimal> notas = new ArrayList<BigDecimal>();
                		
                		for(EntityPrimaryKey primaryKey : pksEnvolvidas){
                			// Only header keys are added to the involved keys, so a note sent
                			// without a cabecalho element is never confirmed here. The first key
                			// value is taken as NUNOTA.
                			notas.add((BigDecimal) primaryKey.getValues()[0]);
                		}
                		if (!dadosBarramento.getLiberacoesSolicitadas().isEmpty()) {
                			avisoElement.addContent(LiberacaoAlcadaHelper
                					.buildXMLLiberacoesPendentes(dadosBarramento
                							.getLiberacoesSolicitadas()));
                		}
                		
                		finalWrapper.setWrapperReference(notas);
                	}
                }
            });
            if(confirmar && CollectionUtils.isNotEmpty(finalWrapper.getWrapperReference())){
            	CACHelper cacHelper = new CACHelper();
            	//O elemento filho (nota) é montado para cada nota processada que não foi confirmada, com a mensagem de erro da confirmação.
				Element erroElem = new Element("notasErro");
            	
				for (BigDecimal nunota : finalWrapper.getWrapperReference()) {
					
					try{
                		cacHelper.processarConfirmacao(nunota);
					}catch (Exception e){
						mensagemPorNota.put(nunota, e.getMessage());
					}
					// Confirmation is judged by STATUSNOTA being L in TGFCAB, not by whether
					// processarConfirmacao threw.
					boolean confirmada = "L".equals(NativeSql.getString("STATUSNOTA","TGFCAB","NUNOTA =?",nunota));	
					if(!confirmada){
						if(!mensagemPorNota.isEmpty()){
							Element notaElem = new Element("nota");
							XMLUtils.addCDATAContentElement(notaElem, "mensagemErro", mensagemPorNota.get(nunota));
							XMLUtils.addContentElement(notaElem, "nunota", nunota);
							erroElem.addContent(notaElem);
						}
						// A JDOM element can have only one parent. The getParent check attaches
						// avisos once, even when several notes stay unconfirmed.
						if(avisoElement.getChildren().size() > 0 && avisoElement.getParent() == null){
							erroElem.addContent(avisoElement);
						}
						
					}
                		}
				
				// notasErro is added whenever confirmation ran, even if every note was confirmed
				// and it has no children.
				serviceCtx.getBodyElement().addContent(erroElem);
                
            }
            

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }
        
    /**
     * Accepts either a notas list or a single nota child. For each note it saves the header, then
     * the items, then relinks the giro records. Messages, approvals, prints and header keys are
     * gathered for one result. It runs inside the caller's transaction.
     */
    public BarramentoRegra.DadosBarramento incluirNotaInterno(ServiceContext serviceCtx)
			throws Exception {

		CACHelper.setupContext(serviceCtx);

		Element notasElem = serviceCtx.getRequestBody().getChild("notas");
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		BarramentoRegra.DadosBarramento dadosBarramento = new BarramentoRegra.DadosBarramento();

		if (notasElem != null) {
			Element regrasElement = notasElem.getChild("regras");
			if (regrasElement != null) {
				// Detached so that getChildren on notas below does not treat the regras element as
				// a note.
				regrasElement.detach();
				Map<String, Collection<Regra>> regrasPorEntidade = new HashMap<String, Collection<Regra>>();
				for (Element regra : (List<Element>) regrasElement.getChildren("regra")) {
					String entityName = XMLUtils.getRequiredAttributeAsString(
							regra, "entityName");
					Collection<Regra> regras = regrasPorEntidade.get(entityName);
					if (regras == null) {
						regras = new ArrayList<Regra>();
						regrasPorEntidade.put(entityName, regras);
					}
					String nomeClasseRegra = XMLUtils.getRequiredContentAsString(regra);
					Class<?> classeRegra = ClasspathUtils
							.getClassFromContextClassLoader(nomeClasseRegra);
					if (classeRegra == null || !Regra.class.isAssignableFrom(classeRegra)) {
						throw new MGEModelException("Classe de regra inválida: " + nomeClasseRegra);
					}
					// The rule class needs a public no-argument constructor. An unknown or
					// non-Regra class aborts the whole include.
					regras.add((Regra) classeRegra.newInstance());
				}
				for (String entity : regrasPorEntidade.keySet()) {
					// Rules are kept per entity under REGRA_SESSAO_ plus the entity name, for
					// example REGRA_SESSAO_CabecalhoNota.
					JapeSession.putProperty("REGRA_SESSAO_" + entity,
							regrasPorEntidade.get(entity));
				}
			}
		}

		List<Element> notas;
		if (notasElem == null) {
			notas = new ArrayList<Element>();
			notas.add(XMLUtils.getRequiredChild(serviceCtx.getRequestBody(),
					"nota"));
		} else {
			notas = notasElem.getChildren();
		}

		ProdutoGenericoListener prodGenListener = null;

		if (notasElem != null) {
			// The listener is created only for the exact value S. One instance is shared by the
			// helpers of every note.
			if ("S".equals(XMLUtils.getAttributeAsString(notasElem,
					"usaProdGenListener"))) {
				prodGenListener = new ProdutoGenericoListener();

			}
		}

		for (Element notaElem : notas) {
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(notaElem,
					"NUNOTA");

			Element cabecalhoElem = notaElem.getChild("cabecalho");

			CACHelper cacHelper = new CACHelper();
			cacHelper.setAplicarDescontoUnidadesAlternativas(true);

			if (prodGenListener != null) {
				cacHelper.addIncluirAlterarListener(prodGenListener);
			}

			if (cabecalhoElem != null) {
				BarramentoRegra bRegrasCab = cacHelper.incluirAlterarCabecalho(
						serviceCtx, cabecalhoElem);

				dadosBarramento.addMensagem(bRegrasCab.getMensagens());
				dadosBarramento.addLiberacaoSolicitada(bRegrasCab
						.getLiberacoesSolicitadas());
				dadosBarramento.addImpressaoSolicitada(bRegrasCab
						.getImpressoesSolicitadas());
				dadosBarramento.addPKEnvolvida((EntityPrimaryKey) bRegrasCab.getState()
						.getEntity().getPrimaryKey());

				// The number from the saved header replaces the NUNOTA attribute, so a new note
				// gets its number here.
				nuNota = ((DynamicVO) bRegrasCab.getState().getEntity()
						.getValueObject()).asBigDecimal("NUNOTA");
			}

			// Fails when there is neither a header nor a NUNOTA attribute, because items and giro
			// records need the number.
			if (nuNota == null)
				throw (MGEModelException) SKError
						.registry(TSLevel.ERROR,
								"COM_E00210",
								new MGEModelException(
										"Erro interno: Numero único da nota não informado."));

			// Only affects a nota element directly under the request body. This writes the
			// assigned number back into the request.
			if (serviceCtx.getRequestBody().getChild("nota") != null) {
				serviceCtx.getRequestBody().getChild("nota")
						.setAttribute("NUNOTA", nuNota.toString());
			}

			Element itensElem = notaElem.getChild("itens");
			if (itensElem != null) {

				final BarramentoRegra.DadosBarramento dadosBarramentoItens = cacHelper.incluirAlterarItem(nuNota, serviceCtx, itensElem, true);
				dadosBarramento.addMensagem(dadosBarramentoItens.getMensagens());
				dadosBarramento.addLiberacaoSolicitada(dadosBarramentoItens.getLiberacoesSolicitadas());
				dadosBarramento.addImpressaoSolicitada(dadosBarramentoItens.getImpressoesSolicitadas());


			}

			Element analiseGiroElem = notaElem.getChild("analiseGiro");
			if (analiseGiroElem != null) {

				// Each giro record is located by the key read from its XML element and is pointed
				// at this note.
				for (Element analiseGiro : (List<Element>) analiseGiroElem.getChildren("giro")) {
					EntityDAO daoGiro = dwfEntityFacade
							.getDAOInstance("GiroProduto");
					PersistentLocalEntity giro = dwfEntityFacade
							.findEntityByPrimaryKey("GiroProduto", daoGiro
									.getPrimaryKeyFromXMLElement(analiseGiro));
					EntityVO giroVO = (EntityVO) giro.getValueObject();
					((DynamicVO) giroVO).setProperty("NUNOTA", nuNota);
					giro.setValueObject(giroVO);
				}
			}
		}

		// The result is built once, after all notes have been processed.
		CACHelper.montaResultado(dadosBarramento, dwfEntityFacade
				.getDAOInstance("CabecalhoNota"), serviceCtx);

		return dadosBarramento;
	}
	/**
	 * Opens a JDBC session alongside the Jape session. In finally they are closed in reverse
	 * order.
	 */
	public void inicializaProdutoItemNota(final ServiceContext serviceCtx) throws MGEModelException{
		JdbcWrapper jdbc = null;
        JapeSession.SessionHandle hnd = null;

        try {

        	hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			CACHelper cacHelper = new CACHelper();
            cacHelper.inicializaProdutoItemNota(serviceCtx);
        } catch (Exception e) {
			MGEModelException.throwMe(e);
   		} finally {
	   		JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
	    }
	}

	/**
	 * An item counts as a warranty extension when a CompraVendavariosPedido row with the same
	 * NUNOTA and SEQUENCIA has NUNOTAORIG equal to that same note.
	 */
	public void itemEhExtensaoGarantia(final ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.setFindersMaxRows(-1);
            CACHelper.setupContext(serviceCtx);

            Element params = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "params");
            BigDecimal nunota = XMLUtils.getRequiredAttributeAsBigDecimal(params, "NUNOTA");
            BigDecimal sequenciaServico = XMLUtils.getRequiredAttributeAsBigDecimal(params, "SEQUENCIA");

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            FinderWrapper finder = new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ? AND this.SEQUENCIA = ? AND this.NUNOTAORIG = ?");
            finder.setFinderArguments(new Object[] {nunota, sequenciaServico, nunota});
            Collection entities = dwfEntityFacade.findByDynamicFinderAsVO(finder);

            Element itemExtGarElem = new Element("itemExtGar");
            XMLUtils.addAttributeElement(itemExtGarElem, "ehExtGar", !entities.isEmpty());
            serviceCtx.getBodyElement().addContent(itemExtGarElem);
        } catch (Exception e) {
        	MGEModelException.throwMe(e);
        } finally {
			JapeSession.close(hnd);
	    }
	}

	public void recalcularCustosPrecos(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try{
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			CACHelper.setupContext(ctx);
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(XMLUtils.getRequiredChild(ctx.getRequestBody(),	"nota"), "nuNota");
			DynamicVO notaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota",nuNota);
			DynamicVO topVO = notaVO.asDymamicVO("TipoOperacao");
			
			Collection<String> msgAvisos = null;
			
			// With PRECIFICA set to A, the cost is not recalculated and only a warning is
			// returned.
			if ("A".equals(topVO.asString("PRECIFICA"))){
				msgAvisos = new ArrayList<String>();
				msgAvisos.add("TOP com o campo precifica marcado como 'Atualiza custo pelo agendador', custo não recalculado");
			}else{	
				PrecoCustoHelper precoCusto = new PrecoCustoHelper();
				msgAvisos = precoCusto.calcularCustoEntradaNota(nuNota, jdbc);
			}
				
			// calcularCustoEntradaNota must return a non-null collection, since isEmpty is called
			// on it.
			if(!msgAvisos.isEmpty()){
				Element avisosElem = new Element("avisos");
				for (String msg : msgAvisos) {
					Element msgElem = new Element("aviso");
					msgElem.addContent(msg);
					avisosElem.addContent(msgElem);
				}
				
				ctx.getBodyElement().addContent(avisosElem);
			}
			
		}catch(Exception e){
			throwsMGEExceptionRollingBack(e);
		}finally{
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	public void refazerFinanceiro(ServiceContext serviceCtx) throws MGEModelException {
	    JapeSession.SessionHandle hnd = null;

	    try {
	        hnd = JapeSession.open();
	        hnd.setFindersMaxRows(-1);
	        CACHelper.setupContext(serviceCtx);

	        Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
	        BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "NUNOTA");

	        Boolean isFromPDVWeb = XMLUtils.getAttributeAsBoolean(notaElem, "isFromPDVWeb");	        
	        if (isFromPDVWeb) {
	            JapeSession.putProperty("mgecom.cac.origem.pdv.web", true);
	        }

	        CentralFinanceiro financeiro = new CentralFinanceiro();
	        financeiro.inicializaNota(nuNota);
			// Set only after inicializaNota, so initialization runs without it. It is removed in
			// finally so the flag does not remain in the context after this call.
			JapeSessionContext.putProperty("calcular.outros.impostos","false");
			financeiro.refazerFinanceiro();
	    } catch (Exception e) {
	    	throwsMGEExceptionRollingBack(e);
	    } finally {
			JapeSessionContext.removeProperty("calcular.outros.impostos");
	        JapeSession.close(hnd);
	    }
	}
	
	public void restringirParceiros(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            hnd.setFindersMaxRows(-1);
            CACHelper.setupContext(serviceCtx);

            BigDecimal codUsuLogado = ((AuthenticationInfo) serviceCtx.getAutentication()).getUserID();
            Collection<BigDecimal> vendedores = ComercialUtils.getVendedoresRestricaoParceiro(codUsuLogado);
            // When the user has no restricting vendors, no restricao element is added.
            if (!vendedores.isEmpty()) {
            	Element restricao = new Element("restricao");
            	for (BigDecimal vendedor : vendedores) {
            		XMLUtils.addContentElement(restricao, "vendedor", vendedor);
            	}
            	serviceCtx.getBodyElement().addContent(restricao);
            }
        } catch (Exception e) {
        	MGEModelException.throwMe(e);
        } finally {
			JapeSession.close(hnd);
	    }
	}

	/*
 * Session bean whose service methods read an XML request body. Each method opens a JapeSession and
 * closes it in finally, including on failure.
 */
	
	public void salvarAdicionaisEObservacao(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			Element dadosNota = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "dadosnota");
			// The cabecalho and item elements must exist. Only their row may be absent, which
			// skips that part of the save.
			Element cabXmlRow = dadosNota.getChild("cabecalho").getChild("row");
			Element itemXmlRow = dadosNota.getChild("item").getChild("row");
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			if (cabXmlRow != null) {
				BigDecimal nuNota = XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(cabXmlRow, "NUNOTA"));
				EntityDAO cabDAO = dwfEntityFacade.getDAOInstance("CabecalhoNota");
				PersistentLocalEntity cabecalhoEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
				DynamicVO cabecalhoVO = (DynamicVO) cabecalhoEntity.getValueObject();
				@SuppressWarnings("unchecked")
				Collection<CampoVO> campos = EntityFacadeFactory.getCoreFacade().findByDynamicFinderAsVO(
						new FinderWrapper("dd.Campo", "this.nomeTabela = 'TGFCAB' AND this.adicional = 'S' AND this.calculado = 'N'"));
				Iterator<CampoVO> ite = campos.iterator();
				while (ite.hasNext()) {
					CampoVO campoVO = ite.next();
					String nomeCampo = campoVO.getNome();
					String strValor = XMLUtils.getContentChildAsString(cabXmlRow, nomeCampo);
					cabecalhoVO.setProperty(nomeCampo, cabDAO.getFieldTypedValue(strValor, nomeCampo));
				}
				// OBSERVACAO is always assigned from the row, absent or not.
				cabecalhoVO.setProperty("OBSERVACAO", XMLUtils.getContentChildAsString(cabXmlRow, "OBSERVACAO"));
				// The header changes reach the entity only through this call.
				cabecalhoEntity.setValueObject((EntityVO) cabecalhoVO);
			}
			if (itemXmlRow != null) {
				BigDecimal nuNota = XMLUtils.getRequiredContentAsBigDecimal(itemXmlRow.getChild("NUNOTA"));
				BigDecimal sequenciaItem = XMLUtils.getRequiredContentAsBigDecimal(itemXmlRow.getChild("SEQUENCIA"));

				// An item is keyed by the pair (NUNOTA, SEQUENCIA). Both must be present in the
				// row.
				PersistentLocalEntity itemNotaEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[] { nuNota, sequenciaItem });
				EntityDAO itemDAO = dwfEntityFacade.getDAOInstance("ItemNota");
				DynamicVO itemVO = (DynamicVO) itemNotaEntity.getValueObject();
				@SuppressWarnings("unchecked")
				Collection<CampoVO> campos = EntityFacadeFactory.getCoreFacade().findByDynamicFinderAsVO(
						new FinderWrapper("dd.Campo", "this.nomeTabela = 'TGFITE' AND this.adicional = 'S' AND this.calculado = 'N'"));
				Iterator<CampoVO> ite = campos.iterator();
				while (ite.hasNext()) {
					CampoVO campoVO = ite.next();
					String nomeCampo = campoVO.getNome();
					String strValor = XMLUtils.getContentChildAsString(itemXmlRow, nomeCampo);
					itemVO.setProperty(nomeCampo, itemDAO.getFieldTypedValue(strValor, nomeCampo));
				}
				itemVO.setProperty("OBSERVACAO", XMLUtils.getContentChildAsString(itemXmlRow, "OBSERVACAO"));
				itemNotaEntity.setValueObject((EntityVO) itemVO);
			}
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	public void salvarFreteExtraNota(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			Element dadosNota = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "dadosnota");
			Element cabXmlRow = dadosNota.getChild("cabecalho").getChild("row");

			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			if (cabXmlRow != null) {
				BigDecimal nuNota = XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(cabXmlRow, "NUNOTA"));

				PersistentLocalEntity cabecalhoEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
				DynamicVO cabecalhoVO = (DynamicVO) cabecalhoEntity.getValueObject();

				// Only notes whose TIPFRETE is exactly "N" may take an extra-note freight. A null
				// TIPFRETE is rejected as well.
				if (!"N".equals(cabecalhoVO.getProperty("TIPFRETE"))) {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00211", new MGEModelException(
							I18nServerSideBundle.getString("msgFreteIncluso", CACSPBean.class)));
				}

				FinderWrapper finder = new FinderWrapper("FreteNotaFinanceiro", "NUNOTA = ? ");
				finder.setFinderArguments(new Object[] { nuNota });

				Collection<?> freteMultiplaNota = dwfEntityFacade.findByDynamicFinder(finder);
				// Any FreteNotaFinanceiro row for this note blocks the change, whatever its
				// content.
				if (!freteMultiplaNota.isEmpty()) {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00212", new MGEModelException(
							I18nServerSideBundle.getString("msgFreteMultiplasNotas", CACSPBean.class)));
				}

				FinderWrapper finderFinanceiro = new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.DESDOBDUPL = 'F'",
						new Object[] { nuNota });
				Collection<PersistentLocalEntity> financeiros = dwfEntityFacade.findByDynamicFinder(finderFinanceiro);

				// Zero or one financial row with DESDOBDUPL 'F' is allowed. A single existing row
				// must not have DHBAIXA set. These checks run before any field is touched, so a
				// rejection leaves the header unchanged.
				if (financeiros.size() > 1) {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00213", new MGEModelException(
							I18nServerSideBundle.getString("msgMultiplosFinanceiroExtraNota", CACSPBean.class)));
				} else {
					for (PersistentLocalEntity financeiro : financeiros) {
						DynamicVO financeiroVO = (DynamicVO) financeiro.getValueObject();
						if (financeiroVO.getProperty("DHBAIXA") != null) {
							throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00214", new MGEModelException(
									I18nServerSideBundle.getString("msgFinanceiroFreteExtraNotaBaixado", CACSPBean.class)));
						}
					}
				}

				// Missing freight amounts are stored as zero. VENCFRETE below has no default and
				// can be stored as null.
				cabecalhoVO.setProperty("VLRFRETE", BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(cabXmlRow.getChild("VLRFRETE"))));
				cabecalhoVO.setProperty("BASEICMSFRETE", BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(cabXmlRow.getChild("BASEICMSFRETE"))));
				cabecalhoVO.setProperty("VENCFRETE", XMLUtils.getContentAsTimeStamp(cabXmlRow.getChild("VENCFRETE")));
				cabecalhoVO.setProperty("ICMSFRETE", BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(cabXmlRow.getChild("ICMSFRETE"))));

				cabecalhoEntity.setValueObject((EntityVO) cabecalhoVO);
			}
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}
	
	/**
	 * Writes a TABELA_FRETE element listing every freight table returned for the note, with its
	 * transporters and events.
	 */
	public void simularFreteNota(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);

			CACHelper.setupContext(serviceCtx);

			Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "NUNOTA");

			SimulacaoFrete simulacaoFrete = new SimulacaoFrete();
			Collection tabelasFrete = simulacaoFrete.calcularMenoresPrecos(nuNota);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// All three maps are keyed by NUCFR. An entry is created in each map at the same
			// moment, so lookups by a key from mapTabelaFrete always find a list.
			Map<BigDecimal, Element> mapTabelaFrete = new HashMap<BigDecimal, Element>();
			Map<BigDecimal, List<Element>> mapTranspFrete = new HashMap<BigDecimal, List<Element>>();
			Map<BigDecimal, List<Element>> mapEventoFrete = new HashMap<BigDecimal, List<Element>>();

			for (Iterator iteTabFrete = tabelasFrete.iterator(); iteTabFrete.hasNext();) {
				SimulacaoFrete.ValorFrete vf = (SimulacaoFrete.ValorFrete) iteTabFrete.next();

				String obs = vf.getTabelaFrete().getOBSERVACAO();

				// Several ValorFrete entries can share one NUCFR. Only the first builds the table
				// element and its events, so that entry's VLRFRETE and OBSERVACAO win. Later
				// entries only add a transporter.
				if (!mapTabelaFrete.containsKey(vf.getTabelaFrete().getNUCFR())) {
					DynamicVO tabFreteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TabelaCalculoFrete", new Object[] { vf.getTabelaFrete().getNUCFR() });

					Element tabPrecoEnt = new Element("entity");
					XMLUtils.addContentElement(tabPrecoEnt, "NUCFR", StringUtils.getNullAsEmpty(tabFreteVO.asBigDecimal("NUCFR")));
					XMLUtils.addCDATAContentElement(tabPrecoEnt, "DESCRCALCFRET", StringUtils.getNullAsEmpty(tabFreteVO.asString("DESCRCALCFRET")));
					// The OBSERVACAO computed on the calculated table takes precedence over the
					// stored one. It falls back to the stored value only when null.
					XMLUtils.addCDATAContentElement(tabPrecoEnt, "OBSERVACAO", obs != null ? obs : StringUtils.getNullAsEmpty(tabFreteVO.asString("OBSERVACAO")));
					XMLUtils.addContentElement(tabPrecoEnt, "VLRFRETE", StringUtils.getNullAsEmpty(vf.getTabelaFrete().getVALORCALCULADO()));

					mapTabelaFrete.put(vf.getTabelaFrete().getNUCFR(), tabPrecoEnt);

					List<Element> transFreteList = new ArrayList<Element>();
					mapTranspFrete.put(vf.getTabelaFrete().getNUCFR(), transFreteList);
					
					List<Element> eventFreteList = new ArrayList<Element>();
					mapEventoFrete.put(vf.getTabelaFrete().getNUCFR(), eventFreteList);

					Iterator iteEvento = vf.getTabelaFrete().getEventos().iterator();
					while (iteEvento.hasNext()) {
						Element eveFreteEnt = new Element("entity");
						SimulacaoFrete.EventoCalculado eventoFrete = (SimulacaoFrete.EventoCalculado) iteEvento.next();
						XMLUtils.addContentElement(eveFreteEnt, "NUCFR", eventoFrete.NUCFR);
						XMLUtils.addContentElement(eveFreteEnt, "CODEVENTO", eventoFrete.CODEVENTO);
						XMLUtils.addCDATAContentElement(eveFreteEnt, "DESCREVENTO", eventoFrete.DESCREVENTO);
						XMLUtils.addContentElement(eveFreteEnt, "VLRCALCFRETE", eventoFrete.VLRCALCULADO);
						XMLUtils.addContentElement(eveFreteEnt, "VLRMIN", eventoFrete.VLRMIN);
						XMLUtils.addContentElement(eveFreteEnt, "VALOR", eventoFrete.VALOR);
						XMLUtils.addContentElement(eveFreteEnt, "PERCENTUAL", eventoFrete.PERCENTUAL);
						XMLUtils.addContentElement(eveFreteEnt, "DISTANCIA", eventoFrete.DISTANCIA);
						XMLUtils.addContentElement(eveFreteEnt, "TEMPO", eventoFrete.TEMPO);
						XMLUtils.addContentElement(eveFreteEnt, "UNIDTEMPO", eventoFrete.UNIDTEMPO);
						XMLUtils.addCDATAContentElement(eveFreteEnt, "FORMULA", eventoFrete.FORMULA);
						XMLUtils.addContentElement(eveFreteEnt, "M3", eventoFrete.M3);

						mapEventoFrete.get(vf.getTabelaFrete().getNUCFR()).add(eveFreteEnt);
					}
				}
				Element transpEnt = new Element("entity");

				// Each ValorFrete's transporter must exist as a Parceiro. A missing one aborts the
				// whole simulation.
				DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { vf.getCodTransp() });

				XMLUtils.addContentElement(transpEnt, "NUCFR", vf.getTabelaFrete().getNUCFR().toString());
				XMLUtils.addContentElement(transpEnt, "CODPARC", vf.getCodTransp().toString());
				XMLUtils.addCDATAContentElement(transpEnt, "NOMEPARC", parcVO.asString("NOMEPARC"));
				mapTranspFrete.get(vf.getTabelaFrete().getNUCFR()).add(transpEnt);
			}

			// Tables are output ordered by NUCFR
			mapTabelaFrete = new TreeMap<BigDecimal, Element>(mapTabelaFrete);

			Element elemTabEntities = new Element("entities");

			// Each table element ends as NUCFR, DESCRCALCFRET, OBSERVACAO, VLRFRETE, then
			// TRANSPORTADORA/entities and EVENTO_FRETE/entities. For example, two offers on NUCFR
			// 3 yield one table with two transporters.
			for (Map.Entry<BigDecimal, Element> elemTabela : mapTabelaFrete.entrySet()) {
				
				// Transporters inside each table are ordered by CODPARC ascending, with a missing
				// or empty code treated as zero.
				Collections.sort(mapTranspFrete.get(elemTabela.getKey()), new Comparator() {
					@Override
					public int compare(Object o1, Object o2) {
						BigDecimal obj1 = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(((Element) o1).getChild("CODPARC")));
						BigDecimal obj2 = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(((Element) o2).getChild("CODPARC")));
						return BigDecimalUtil.getValueOrZero(obj1).compareTo(obj2);
					}
				});
				Element elemTranspEntities = new Element("entities");
				for (Element elemTransportadora : mapTranspFrete.get(elemTabela.getKey())) {
					elemTranspEntities.addContent(elemTransportadora);
				}
				Element elTransp = new Element("TRANSPORTADORA");
				elTransp.addContent(elemTranspEntities);
				elemTabela.getValue().addContent(elTransp);
				
			
				Element elemEventoEntities = new Element("entities");
				// Events keep the order getEventos() returned for the first entry of that table.
				for (Element elemEvento : mapEventoFrete.get(elemTabela.getKey())) {
					elemEventoEntities.addContent(elemEvento);
				}
				Element elEve = new Element("EVENTO_FRETE");
				elEve.addContent(elemEventoEntities);
				elemTabela.getValue().addContent(elEve);
				
				elemTabEntities.addContent(elemTabela.getValue());
			}
			Element tabFreteElement = new Element("TABELA_FRETE");
			tabFreteElement.setContent(elemTabEntities);

			serviceCtx.getBodyElement().addContent(tabFreteElement);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Replies with a configuracoes element holding the company's MODELONFDES and SERIENFDES for
	 * the given CODEMP and TIPMOV.
	 */
	public void sugerirConfiguracoesEmpresa(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);

			CACHelper.setupContext(serviceCtx);

			Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
			
			BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "CODEMP");
			String tipMov = XMLUtils.getRequiredAttributeAsString(notaElem, "TIPMOV");
					
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			Element configuracoes = new Element("configuracoes");
			
			// intValue() truncates, so any CODEMP below 1 in magnitude skips the lookup. The reply
			// then carries an empty configuracoes element.
			if (codEmp.intValue() != 0) {
				DynamicVO empresaVO = null;
				// A missing company becomes an IllegalArgumentException registered as COM_E00215.
				// The outer catch then hands it to MGEModelException.throwMe.
				try{
					empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] { codEmp });
				}catch (FinderException e) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00215", new IllegalArgumentException("Empresa não encontrada: " + codEmp));
				}
				
				// Substring test on the literal, not a list lookup. A single-letter TIPMOV of P, V
				// or D passes, and so does any other text found inside "P-V-D". Only passing moves
				// get the two attributes.
				if (("P-V-D").indexOf(tipMov) > -1) {
					// A null column becomes "", so both attributes are always present for a
					// passing TIPMOV.
					configuracoes.setAttribute("MODELONFDES", (empresaVO.asString("MODELONFDES")==null ? "" : empresaVO.asString("MODELONFDES")));
					configuracoes.setAttribute("SERIENFDES", (empresaVO.asString("SERIENFDES")==null ? "" : empresaVO.asString("SERIENFDES")));
				}
			}

			serviceCtx.getBodyElement().addContent(configuracoes);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/*
 * Session Bean para o CAC.
 */

    /**
     * Seta as configurações de parceiro no body do XML de retorno do método
     *
     * @throws MGEModelException
     */
    public void sugerirConfiguracoesParceiro(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.setFindersMaxRows(-1);
            CACHelper.setupContext(serviceCtx);
            Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
            BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "CODPARC");
            String tipMov = XMLUtils.getRequiredAttributeAsString(notaElem, "TIPMOV");
            String iSSRetido = XMLUtils.getAttributeAsString(notaElem, "ISSRETIDO");

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Element configuracoes = new Element("configuracoes");

            // A CODPARC of zero means no partner, so only the request's ISSRETIDO can reach the
            // response. The test uses intValue, so a fractional code below one also counts as
            // zero.
            if (codParc.intValue() != 0) {
                DynamicVO parceiroVO = null;
                try {
                    // A partner code that is not found becomes an error registered as COM_E00216.
                    // The outer catch then rethrows it as MGEModelException.
                    parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{codParc});
                } catch (FinderException e) {
                    throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00216", new IllegalArgumentException("Parceiro não encontrado: " + codParc));
                }
                // When a partner is given, the partner's RETEMISS always replaces the ISSRETIDO
                // sent in the request. If RETEMISS is null, ISSRETIDO becomes null and the
                // attribute is left out below.
                if (iSSRetido == null || !iSSRetido.equals(parceiroVO.asString("RETEMISS"))) {
                    iSSRetido = parceiroVO.asString("RETEMISS");
                }

                BigDecimal codTipVenda = BigDecimal.ZERO;

                DynamicVO cplParcVO = parceiroVO.asDymamicVO("ComplementoParc");
                if (cplParcVO != null) {
                    if (cplParcVO.asInt("CODPARCTRANSP") != 0) {
                        XMLUtils.setAttibuteValue(configuracoes, "CODPARCTRANSP", cplParcVO.getProperty("CODPARCTRANSP"));
                    }

                    // A purchase takes the suggested negotiation type for entries, and any other
                    // movement takes the one for exits. A zero suggestion keeps CODTIPVENDA at
                    // zero.
                    if (ComercialUtils.ehCompra(tipMov)) {
                        if (cplParcVO.asInt("SUGTIPNEGENTR") != 0) {
                            codTipVenda = cplParcVO.asBigDecimalOrZero("SUGTIPNEGENTR");
                        }
                    } else {
                        if (cplParcVO.asInt("SUGTIPNEGSAID") != 0) {
                            codTipVenda = cplParcVO.asBigDecimalOrZero("SUGTIPNEGSAID");
                        }
                    }
                }

                // A new formatter is built on each call because SimpleDateFormat is not
                // thread-safe.
                SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

                // DHALTER is empty when no negotiation type is suggested. Otherwise it holds that
                // type's change time in the same dd/MM/yyyy HH:mm:ss format used elsewhere in this
                // bean.
                String dhalter = codTipVenda.intValue() == 0 ? "" : df.format(ComercialUtils.getTipoNegociacao(codTipVenda).asTimestamp("DHALTER"));
                configuracoes.setAttribute("CODTIPVENDA", codTipVenda.toString());
                configuracoes.setAttribute("DHALTER", dhalter);

                // The seller is read only when CODVEND is non-zero, thanks to short-circuit
                // evaluation. A seller with TIPVEND "C" is reported as zero, just like having no
                // seller.
                if ((parceiroVO.asInt("CODVEND") == 0) || "C".equals(parceiroVO.asDymamicVO("Vendedor").asString("TIPVEND"))) {
                    configuracoes.setAttribute("CODVEND", String.valueOf(BigDecimal.ZERO));
                } else {
                    configuracoes.setAttribute("CODVEND", String.valueOf(parceiroVO.asInt("CODVEND")));
                }

                configuracoes.setAttribute("CODEXEC", String.valueOf(parceiroVO.asInt("CODASSESSOR")));

                // This is a substring test on "O-C-E", so TIPMOV values O, C and E all match here.
                if ("O-C-E".indexOf(tipMov) > -1) {
                    // Null partner fields are sent as empty strings, so these five attributes are
                    // always present for O, C and E.
                    configuracoes.setAttribute("MODELONFDES", parceiroVO.asString("MODELONFDES") == null ? "" : parceiroVO.asString("MODELONFDES"));
                    configuracoes.setAttribute("SERIENFDES", parceiroVO.asString("SERIENFDES") == null ? "" : parceiroVO.asString("SERIENFDES"));
                    configuracoes.setAttribute("NATUREZAOPERDES", parceiroVO.asString("NATUREZAOPERDES") == null ? "" : parceiroVO.asString("NATUREZAOPERDES"));
                    configuracoes.setAttribute("SITESPECIALRESP", parceiroVO.asString("SITESPECIALRESP") == null ? "" : parceiroVO.asString("SITESPECIALRESP"));
                    configuracoes.setAttribute("MOTNAORETERISSQN", parceiroVO.asString("MOTNAORETERISSQN") == null ? "" : parceiroVO.asString("MOTNAORETERISSQN"));
                }
            }

            if (iSSRetido != null) {
                configuracoes.setAttribute("ISSRETIDO", iSSRetido);
            }

            // The configuracoes element is always appended, even when it carries no attributes.
            serviceCtx.getBodyElement().addContent(configuracoes);

        } catch (Exception e) {
            // Every failure, including the registered errors above, reaches the caller as
            // MGEModelException, and the session is closed in finally.
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Retorna se o parceiro possui pedidos pendentes negociados nos últimos dias informados.
     *
     * @throws MGEModelException
     */
    public void verificarPedidosPendentesParceiro(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.setFindersMaxRows(-1);
            CACHelper.setupContext(serviceCtx);
            Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "params");
            BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "codParc");
            int diasPdiasParaExibirPedParc = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "diasParaExibirPedParc").intValue();

            // The window spans from today minus N days up to today, and both ends are inclusive in
            // the finder. For N = 30 the start is 30 days before dtFim. A negative N puts the
            // start after the end, so nothing matches.
            Timestamp dtFim = new Timestamp(TimeUtils.getToday());
            // 5 = Calendar.DATE (unidade em dias)
            Timestamp dtInicio = new Timestamp(TimeUtils.add(dtFim.getTime(), -diasPdiasParaExibirPedParc, 5));

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            // Only pending orders (TIPMOV 'P', PENDENTE 'S') of the partner, negotiated within the
            // window, are counted.
            FinderWrapper finder = new FinderWrapper("CabecalhoNota",
                    "this.TIPMOV = 'P' AND this.PENDENTE = 'S' AND this.CODPARC = ? " +
                            " AND this.DTNEG >= ? AND this.DTNEG <= ?",
                    new Object[]{codParc,dtInicio,dtFim});

            Collection<DynamicVO> cabVOs = dwfEntityFacade.findByDynamicFinderAsVO(finder);

            Element pedidosPendentesElem = new Element("pedidosPendentes");
            // Only the existence of a row matters, but every matching header is still loaded,
            // because the finder row limit was set to -1.
            if (!cabVOs.isEmpty()) {
                pedidosPendentesElem.setAttribute("possuiPedidosPendentes", "S");
            } else {
                pedidosPendentesElem.setAttribute("possuiPedidosPendentes", "N");
            }

            serviceCtx.getBodyElement().addContent(pedidosPendentesElem);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Método que retorna a empresa preferencial do parceiro
     */
    public void sugerirEmpresaUsandoPreferenciaParceiro(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.setFindersMaxRows(-1);
            CACHelper.setupContext(serviceCtx);
            Element paramsElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "params");
            BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "codParc");

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            FinderWrapper finder = new FinderWrapper("Parceiro", "this.CODPARC = ?", new Object[]{codParc});
            dwfEntityFacade.findByDynamicFinderAsVO(finder);
            DynamicVO parceiro = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParc);

            Element empresaPreferencialElem = new Element("empresaPreferencial");

            // When the partner has no preferred company, the element is still appended without
            // attributes.
            if (parceiro != null && parceiro.asBigDecimal("CODEMPPREF") != null) {
                empresaPreferencialElem.setAttribute("CODEMPPREF", parceiro.asBigDecimal("CODEMPPREF").toString());
            }

            serviceCtx.getBodyElement().addContent(empresaPreferencialElem);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Método que retorna o parceiro amarrado ao veículo para preenchimento automatico do cabeçalho.
     *
     * @throws MGEModelException
     */

    public void sugerirParceiroDoVeiculo(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.setFindersMaxRows(-1);

            CACHelper.setupContext(serviceCtx);
            Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
            BigDecimal codVeiculo = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "codVeiculo");

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", codVeiculo);

            // The parceiro element is added only when the vehicle has a partner, so its absence
            // means there is nothing to suggest.
            if (veiculoVO.asBigDecimal("CODPARC") != null) {
                Element parceiroElem = new Element("parceiro");
                XMLUtils.addAttributeElement(parceiroElem, "codParc", veiculoVO.asBigDecimal("CODPARC"));
                serviceCtx.getBodyElement().addContent(parceiroElem);
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Serviço que retorna as configurações das telas da central de financeiro
     * para uma determinada NUNOTA.
     * <p>
     * XML de entrada:
     * <RequestBody>
     * <NOTA NUNOTA=""/>
     * </RequestBody>
     * <p>
     * XML de saída:
     * <telas>
     * <fixaVcto fixaVcto="" abrir="" dataBaseVcto=""/>
     * </telas>
     *
     * @throws MGEModelException
     */
    public void telasParcelasFinanceiro(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.setFindersMaxRows(-1);
            CACHelper.setupContext(serviceCtx);
            Element nota = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "NOTA");
            BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(nota, "NUNOTA");
            CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
            centralFinanceiro.inicializaNota(nuNota);
            Element retorno = new Element("telas");
            Element fixaVcto = new Element("fixaVcto");
            fixaVcto.setAttribute("fixaVcto", String.valueOf(centralFinanceiro.fixarPrimeiroVcto()));
            fixaVcto.setAttribute("abrir", String.valueOf(centralFinanceiro.abrirPopupTiposNegociacao()));

            Timestamp dataBaseVcto = centralFinanceiro.dataBaseVencimento();
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            XMLUtils.setAttibuteValue(fixaVcto, "dataBaseVcto", df.format(dataBaseVcto));
            retorno.addContent(fixaVcto);
            serviceCtx.getBodyElement().addContent(retorno);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Serviço que efetua o rateio do frete nos itens da nota
     */
    public void calcularFreteNota(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            hnd.setFindersMaxRows(-1);

            Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
            final BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "NUNOTA");
            String tipoCalculoStr = XMLUtils.getRequiredAttributeAsString(notaElem, "TIPOCALCULO");

            final CalculoFrete.TipoCalculo tipoCalculo;
            // TIPOCALCULO is matched ignoring case, with F for formula and M for manual. Any other
            // value is registered as COM_E00217.
            if ("F".equalsIgnoreCase(tipoCalculoStr)) {
                tipoCalculo = CalculoFrete.TipoCalculo.FORMULA;
            } else if ("M".equalsIgnoreCase(tipoCalculoStr)) {
                tipoCalculo = CalculoFrete.TipoCalculo.MANUAL;
            } else {
                throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00217", new Exception("Tipo de cálculo inválido: " + tipoCalculoStr));
            }

            final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            // The manual mode checks run before the transaction opens, so a missing load order or
            // a load order not set to MANUAL_PESO fails before anything is written.
            if (tipoCalculo == CalculoFrete.TipoCalculo.MANUAL) {
                DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
                if (cabVO.asBigDecimalOrZero("ORDEMCARGA").intValue() == 0) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00218", new Exception("A Ordem de Carga deve ser informada para o cálculo de frete com valor manual."));
                }
                DynamicVO ordemCargaVO = cabVO.asDymamicVO("OrdemCarga");
                if (ordemCargaVO.asBigDecimalOrZero("TIPCALCFRETE").intValue() != CalculoFrete.TipoCalculoFrete.MANUAL_PESO.intValue()) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00219", new Exception("A Ordem de Carga não está configurada com o " +
                            "tipo de cálculo: Valor Manual / Rateio por Peso."));
                }
            }

            // These values are copied into final locals because the anonymous transaction block
            // can only capture effectively final variables.
            final BigDecimal codUsuLogado = ((AuthenticationInfo) serviceCtx.getAutentication()).getUserID();
            final ServiceContext ctx = serviceCtx;

            hnd.execWithTX(new JapeSession.TXBlock() {

                @Override
                public void doWithTx() throws Exception {
                    JdbcWrapper jdbc = null;
                    try {
                        jdbc = dwfEntityFacade.getJdbcWrapper();
                        CalculoFrete calcFrete = new CalculoFrete(jdbc, codUsuLogado);
                        // The freight is always apportioned by weight, and only the calculation
                        // type varies.
                        calcFrete.calcularFrete(nuNota, CalculoFrete.TipoRateio.PESO, tipoCalculo);
                    } catch (CalculoFrete.DistanciaNaoCadastradaException e) {
                        Element eventElement = new Element("event");
                        if (e.codParcOrig != null && e.codParcDest != null) {
                            XMLUtils.setAttibuteValue(eventElement, "CODORIG", e.codParcOrig);
                            XMLUtils.setAttibuteValue(eventElement, "CODDEST", e.codParcDest);

                            setDescriptionAttibute(eventElement, "DESCORIG", "Parceiro", e.codParcOrig, "NOMEPARC");
                            setDescriptionAttibute(eventElement, "DESCDEST", "Parceiro", e.codParcDest, "NOMEPARC");
                        } else if (e.codCidOrig != null && e.codCidDest != null) {
                            XMLUtils.setAttibuteValue(eventElement, "CODORIG", e.codCidOrig);
                            XMLUtils.setAttibuteValue(eventElement, "CODDEST", e.codCidDest);

                            setDescriptionAttibute(eventElement, "DESCORIG", "Cidade", e.codCidOrig, "NOMECID");
                            setDescriptionAttibute(eventElement, "DESCDEST", "Cidade", e.codCidDest, "NOMECID");
                        } else {
                            MGEModelException.throwMe(e);
                        }
                        ctx.addClientEvent("br.com.meldaria.mgecomercial.event.cadastrarDistancia", eventElement);
                        // Throwing after the client event is queued ends the transaction block
                        // with an error, so the event still reaches the client while the outer
                        // catch reports the cancellation as an MGEModelException.
                        throw (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR, "COM_E00207", new JapeSession.CanceledTransactionException());
                    } finally {
                        // The JDBC session is closed on every path, including the cancellation
                        // thrown above.
                        JdbcWrapper.closeSession(jdbc);
                    }
                }
            });
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Keeps the financial rows whose NUFIN appears in the received list and removes every other
     * row of the note. Rows with DESDOBDUPL 'F' are never touched. An empty list is rejected, and
     * an NUFIN element with no content is ignored, though a missing NUFIN child raises an error.
     */
    private void processaExclusaoFinanceiroNotaConfirmada(BigDecimal nuNota, Collection<?> financeiroElements) throws Exception {
        if (financeiroElements.isEmpty()) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00220", new Exception("Número inválido de parcelas do financeiro."));
        }

        Collection<BigDecimal> financeirosDisponiveis = new HashSet<BigDecimal>();

        Iterator<?> ite = financeiroElements.iterator();
        while (ite.hasNext()) {
            Element finElement = (Element) ite.next();
            BigDecimal nuFin = XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(finElement, "NUFIN"));

            if (nuFin != null) {
                financeirosDisponiveis.add(nuFin);
            }
        }

        ValidacoesFinanceiro validacoesFinanceiro = new ValidacoesFinanceiro();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
        Collection<?> financeiros = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "this.NUNOTA = ? AND (this.DESDOBDUPL IS NULL OR this.DESDOBDUPL <> 'F')", new Object[]{nuNota}));
        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
        DynamicVO usuVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{AuthenticationInfo.getCurrent().getUserID()});

        Iterator<?> ite1 = financeiros.iterator();
        while (ite1.hasNext()) {
            DynamicVO finVO = (DynamicVO) ite1.next();
            // Remove apenas os financeiros que não constam na lista recebida

            if (financeirosDisponiveis.contains(finVO.asBigDecimal("NUFIN"))) {
                continue;
            }

            // Validation runs for each row just before its removal. If one fails midway, removals
            // already made stay unless the surrounding transaction rolls back.
            validacoesFinanceiro.validarExclusaoFinanceiro(finVO, cabVO, topVO, usuVO);

            dwfEntityFacade.removeEntity("Financeiro", new Object[]{finVO.asBigDecimal("NUFIN")});
        }
    }

    /**
     * The container transaction is marked rollback-only before the exception is raised, so no work
     * done in the bean call is committed.
     */
    private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
        context.setRollbackOnly();
        MGEModelException.throwMe(e);
    }

    private void validaValoresFinanceiro(BigDecimal nuNota) throws Exception {
        CACHelper.validaValoresFinanceiro(nuNota);
    }


    /**
     * Mirror of the header fields edited on screen. When nuNota is null the note is built from the
     * entity's default values rather than loaded, so nothing about it can be totalled or saved.
     */
    private class ValoresCabecalhoNota {
        BigDecimal baseICMS;
        BigDecimal baseICMSFrete;
        BigDecimal baseIPI;
        BigDecimal baseIRF;
        BigDecimal baseISS;
        BigDecimal iCMSFrete;
        BigDecimal nuNota;
        BigDecimal percDesc;
        BigDecimal vlrAnteriorCampo;
        BigDecimal vlrDescServ;
        BigDecimal vlrDescTot;
        BigDecimal vlrDestaque;
        BigDecimal vlrEntrada;
        BigDecimal vlrFrete;
        BigDecimal vlrICMS;
        BigDecimal vlrIPI;
        BigDecimal vlrIRF;
        BigDecimal vlrISS;
        BigDecimal vlrJuro;
        BigDecimal vlrNota;
        BigDecimal vlrSeg;
        String tipMov;

        /**
         * campoAlterado picks exactly one recalculation. An unsupported name throws before any
         * field is copied back, so the fields keep their input values.
         */
        public void calcularValores(String campoAlterado, EntityFacade dwfEntityFacade) throws Exception {
            boolean booEditMPSomaApenasKit = false;
            DynamicVO cabVO = null;
            // Gives the BigDecimal divisions a fixed precision. A quotient like 1/3 would
            // otherwise have no exact result and the division would throw.
            MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

            boolean distDescConfNota = ((Boolean) MGECoreParameter.getParameter("com.dist.desconto.confirmacao.nota"));

            ImpostosHelpper impHelper = null;

            if (nuNota != null) {
                impHelper = new ImpostosHelpper();
                impHelper.setAtualizaImpostos(false);
                impHelper.carregarNota(nuNota);
                cabVO = impHelper.getNotaVO();
            } else {
                cabVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CabecalhoNota");
            }

            // Values sent by the caller overwrite the loaded ones first, so every branch below
            // reads the edited numbers from cabVO.
            cabVO.setProperty("VLRNOTA", vlrNota);
            cabVO.setProperty("VLRSEG", vlrSeg);
            cabVO.setProperty("VLRDESTAQUE", vlrDestaque);
            cabVO.setProperty("VLRIRF", vlrIRF);
            cabVO.setProperty("VLRDESCSERV", vlrDescServ);
            cabVO.setProperty("VLRDESCTOT", vlrDescTot);
            cabVO.setProperty("VLRJURO", vlrJuro);
            cabVO.setProperty("VLRFRETE", vlrFrete);
            cabVO.setProperty("PERCDESC", percDesc);

            if ("VLRNOTA".equals(campoAlterado)) {
                if (nuNota == null || cabVO.asDouble("TipoNegociacao.TAXAJURO") == 0d) {
                    cabVO.setProperty("VLRDESCTOT", BigDecimal.ZERO);
                    cabVO.setProperty("VLRJURO", BigDecimal.ZERO);
                    cabVO.setProperty("PERCDESC", BigDecimal.ZERO);
                }

                BigDecimal totalNotaCalculado = BigDecimal.ZERO;
                if (nuNota != null) {
                    // VLRNOTA was just overwritten with the typed value, so it is totalled again
                    // to read back the calculated total. Without a saved note the calculated total
                    // stays zero.
                    impHelper.totalizarNota(nuNota);
                    totalNotaCalculado = cabVO.asBigDecimal("VLRNOTA");
                }

                if (booEditMPSomaApenasKit && !totalNotaCalculado.equals(vlrNota) && ComercialUtils.ehVenda(tipMov))
                    throw SKError.registry(TSLevel.ERROR, "COM_E00228", new Exception("booEditMPSomaApenasKit ainda não suportado"));

                // The typed total is below the calculated one, so the gap becomes extra discount.
                // Example: calculated 1000.00, typed 950.00 and no prior discount give VLRDESCTOT
                // 50.00 and PERCDESC 5.00.
                if (totalNotaCalculado.doubleValue() > vlrNota.doubleValue()) {
                    cabVO.setProperty("VLRDESCTOT", BigDecimalUtil.getRounded(cabVO.asBigDecimalOrZero("VLRDESCTOT")
                            .add(totalNotaCalculado).subtract(vlrNota), 2));
                    // Guards the division. A zero calculated total yields a zero percentage
                    // instead of an exception.
                    if (totalNotaCalculado.doubleValue() != 0d)
                        cabVO.setProperty("PERCDESC", BigDecimalUtil.getRounded(cabVO.asBigDecimal("VLRDESCTOT")
                                .divide(totalNotaCalculado, mathCtx).multiply(BigDecimal.valueOf(100)), 2));
                    else
                        cabVO.setProperty("PERCDESC", BigDecimal.ZERO);
                } else if (totalNotaCalculado.doubleValue() < vlrNota.doubleValue()) {
                    DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
                    // The typed total is above the calculated one. For pre-sale and fiscal
                    // receipts the gap goes into VLRDESCTOT as a negative discount, with interest
                    // cleared. Example: interest 0, typed 1050.00 and calculated 1000.00 give
                    // VLRDESCTOT -50.00. In every other case the same gap is added to VLRJURO
                    // instead.
                    if (ComercialUtils.ehDavPreVenda(topVO) || ComercialUtils.ehCupomFiscal(cabVO, topVO)) {
                        BigDecimal vlrDescTot = cabVO.asBigDecimalOrZero("VLRJURO").add(vlrNota).subtract(totalNotaCalculado);
                        cabVO.setProperty("VLRDESCTOT", BigDecimalUtil.getRounded(vlrDescTot.negate(), 2));
                        cabVO.setProperty("VLRJURO", BigDecimal.ZERO);
                    } else
                        cabVO.setProperty("VLRJURO", BigDecimalUtil.getRounded(cabVO.asBigDecimalOrZero("VLRJURO")
                                .add(vlrNota).subtract(totalNotaCalculado), 2));
                }
                // Totals once more with the adjusted discount or interest, so taxes and VLRNOTA
                // follow the new split.
                if (nuNota != null)
                    impHelper.totalizarNota(nuNota, true);
            } else if ("VLRSEG".equals(campoAlterado)) {
                DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
                if (impHelper == null) {
                    impHelper = new ImpostosHelpper();
                    impHelper.carregarNota(cabVO);
                }
                if (cabVO.asDouble("VLRSEG") == 0d) {
                    cabVO.setProperty("VLRICMSSEG", BigDecimal.ZERO);
                } else if ("N".equals(topVO.asString("ICMSPROPSEG"))) {
                    boolean paramSegIcms = ((Boolean) MGECoreParameter.getParameter("com.seguro.incide.icms"));
                    if (paramSegIcms && seCalcICMS(cabVO, topVO, impHelper)) {
                        cabVO.setProperty("VLRICMSSEG", BigDecimalUtil.getRounded(cabVO.asDouble("VLRSEG")
                                * BigDecimalUtil.getValueOrZero(impHelper.getInfoAliquota().aliquota).doubleValue()
                                / 100d, 2));
                    } else
                        cabVO.setProperty("VLRICMSSEG", BigDecimal.ZERO);
                }
                if (nuNota != null)
                    impHelper.totalizarNota(nuNota);
            } else if ("VLRFRETE".equals(campoAlterado) || "ICMSFRETE".equals(campoAlterado) || "BASEICMSFRETE".equals(campoAlterado) || "CODPARCTRANSP".equals(campoAlterado)) {
                DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
                if (cabVO.asDouble("VLRFRETE") != 0 && (topVO != null)) {
                    // With ICMSPROPFRETE "S" and TIPFRETE "S", the freight ICMS fields are left
                    // exactly as they were.
                    if ("S".equals(topVO.asString("ICMSPROPFRETE")) && "S".equals(cabVO.asString("TIPFRETE"))) {
                        //Nao calcula icms no frete e ele sera proprio.
                    } else {
                        if (impHelper == null) {
                            impHelper = new ImpostosHelpper();
                            impHelper.carregarNota(cabVO);
                        }

                        // Freight ICMS is computed only for purchases. Every other movement type
                        // gets a zero base and a zero value.
                        if (ComercialUtils.ehCompra(cabVO.asString("TIPMOV"))) {
                            if (seCalcICMS(cabVO, topVO, impHelper, false)) {
                                // A zero freight rate leaves BASEICMSFRETE and ICMSFRETE untouched
                                // rather than zeroing them.
                                if (BigDecimalUtil.getValueOrZero(impHelper.getInfoAliquota().aliquotaFrete).doubleValue() != 0d) {
                                    double aliquotaFrete = BigDecimalUtil.getValueOrZero(impHelper.getInfoAliquota().aliquotaFrete).doubleValue();
                                    // Converts the base-reduction percentage into a factor.
                                    // Example: a 20% reduction gives 0.8, so freight 100.00 has
                                    // base 80.00, and at 12% the ICMS is 9.60.
                                    double redBase = (100d - BigDecimalUtil.getValueOrZero(impHelper.getInfoAliquota().reducaoBaseFrete).doubleValue()) / 100d;

                                    cabVO.setProperty("BASEICMSFRETE", BigDecimalUtil.getRounded(cabVO.asDouble("VLRFRETE") * redBase, 2));
                                    cabVO.setProperty("ICMSFRETE", BigDecimalUtil.getRounded(cabVO.asDouble("BASEICMSFRETE")
                                            * aliquotaFrete / 100d, 2));
                                }
                            } else {
                                cabVO.setProperty("BASEICMSFRETE", BigDecimal.ZERO);
                                cabVO.setProperty("ICMSFRETE", BigDecimal.ZERO);
                            }
                        } else {
                            cabVO.setProperty("BASEICMSFRETE", BigDecimal.ZERO);
                            cabVO.setProperty("ICMSFRETE", BigDecimal.ZERO);
                        }

                        //Parceiro retem INSS
                        if ("S".equals(cabVO.asString("TIPFRETE")) && "S".equals(cabVO.asString("Parceiro.RETEMINSS"))) {
                            // Only for TIPFRETE "S" when the partner retains INSS. In that case
                            // VLRIRF is replaced with the helper's freight value.
                            cabVO.setProperty("VLRIRF", impHelper.getVlrIRFFrete());
                        }

                        if (nuNota != null)
                            impHelper.totalizarNota(nuNota);
                    }
                } else {
                    // No freight value, or no operation type, always means no freight ICMS.
                    cabVO.setProperty("BASEICMSFRETE", BigDecimal.valueOf(0));
                    cabVO.setProperty("ICMSFRETE", BigDecimal.valueOf(0));
                }
            } else if ("VLRDESTAQUE".equals(campoAlterado)) {
                if (impHelper == null) {
                    impHelper = new ImpostosHelpper();
                    impHelper.carregarNota(cabVO);
                }

                if (nuNota != null)
                    impHelper.totalizarNota(nuNota);
            } else if ("VLRIRF".equals(campoAlterado)) {
                // Derives the rate from value and base. Example: VLRIRF 15.00 on BASEIRF 1000.00
                // gives ALIQIRF 1.50. A zero base gives a zero rate.
                if (cabVO.asDouble("BASEIRF") != 0d) {
                    cabVO.setProperty("ALIQIRF", BigDecimalUtil.getRounded(cabVO.asDouble("VLRIRF") / cabVO.asDouble("BASEIRF") * 100d, 2));
                } else {
                    cabVO.setProperty("ALIQIRF", BigDecimal.ZERO);
                }

                if (impHelper == null) {
                    impHelper = new ImpostosHelpper();
                    impHelper.carregarNota(cabVO);
                }

                if (nuNota != null)
                    impHelper.totalizarNota(nuNota);
            } else if ("VLRDESCSERV".equals(campoAlterado)) {
                if (cabVO.asDouble("VLRDESCSERV") > 0d && booEditMPSomaApenasKit) {
                    if (ComercialUtils.ehVenda(tipMov))
                        throw SKError.registry(TSLevel.ERROR, "COM_E00226", new Exception("Serviços não permitem desconto."));
                }

                ComercialUtils.ResumoItensNota resumoItensNota = ComercialUtils.getResumoItensNota(nuNota);
                // A service discount is rejected when the note has no service items.
                if (cabVO.asDouble("VLRDESCSERV") > 0d && resumoItensNota.getQtdServicos() == 0d) {
                    throw SKError.registry(TSLevel.ERROR, "COM_E00227", new Exception("Não existem serviços nos itens desta nota, desconto não permitido."));
                }

                if (nuNota != null) {
                    // The ISS base is rebuilt so it reflects the new service discount.
                    impHelper.forcaRecalculoBaseISS(true);
                    impHelper.totalizarNota(nuNota);
                }
            } else if ("VLRJURO".equals(campoAlterado)) {
                if (booEditMPSomaApenasKit)
                    throw SKError.registry(TSLevel.ERROR, "COM_E00224", new Exception("booEditMPSomaApenasKit ainda não suportado."));

                if (nuNota != null) {
                    DynamicVO tpvVO = cabVO.asDymamicVO("TipoNegociacao");
                    // Interest cannot be edited when the negotiation type combines TIPJURO "O", a
                    // positive TAXAJURO and TIPTAXA "U".
                    if ("O".equals(tpvVO.asString("TIPJURO")) && tpvVO.asDouble("TAXAJURO") > 0.00
                            && "U".equals(tpvVO.asString("TIPTAXA"))) {
                        throw SKError.registry(TSLevel.ERROR, "COM_E00225", new Exception("Tipo de negociação não permite edição do valor de juro."));
                    }

                    impHelper.totalizarNota(nuNota);
                }
            } else if ("VLRDESCTOT".equals(campoAlterado)) {
                ComercialUtils.validarAlteracaoVlrDescTot(cabVO, vlrAnteriorCampo);
                if (nuNota != null) {
                    impHelper.totalizarNota(nuNota, true, true);
                }
            } else if ("PERCDESC".equals(campoAlterado)) {
                // Valida o percentual contra o limite de desconto do pe da nota
                BigDecimal descMaxPeNota = (BigDecimal) MGECoreParameter.getParameter("com.desconto.base.pe.nota");
                boolean paramCalculaDescPeDeNotaPelosItens = (Boolean) MGECoreParameter.getParameter("com.calcular.desconto.no.total.pelos.itens");

                // A limit of zero or less disables the percentage check.
                if ((descMaxPeNota.doubleValue() > 0) && (cabVO.asDouble("PERCDESC") > descMaxPeNota.doubleValue())) {
                    throw SKError.registry(TSLevel.ERROR, "COM_E00222", new Exception("% Desconto excedeu o limite permitido: " + descMaxPeNota.toString()));
                }

                if (booEditMPSomaApenasKit)
                    throw SKError.registry(TSLevel.ERROR, "COM_E00224", new Exception("booEditMPSomaApenasKit ainda não suportado."));

                if (distDescConfNota && ComercialUtils.ehVenda(tipMov) && paramCalculaDescPeDeNotaPelosItens) {
                    BigDecimal total = BigDecimal.ZERO;
                    final Collection<?> itens = cabVO.asCollection("ItemNota");

                    // With a limit configured, the discount base is TOTDISPDESC. With none, the
                    // base is the table total of the products, and only when the note has items.
                    if (descMaxPeNota.doubleValue() != 0d) {
                        total = cabVO.asBigDecimalOrZero("TOTDISPDESC");

                        // When no base is available, the percentage is reset to zero. With no
                        // items this yields a zero discount instead of the error below.
                        if (total.doubleValue() <= 0 && cabVO.asDouble("PERCDESC") != 0)
                            cabVO.setProperty("PERCDESC", BigDecimal.ZERO);
                    } else if (!itens.isEmpty()) {
                        CentralItemNota centralItemNota = new CentralItemNota();
                        centralItemNota.inicializaNota(cabVO.asBigDecimal("NUNOTA"));
                        CentralItemNota.CalculoDescontoInfo calculoDescontoInfo = centralItemNota.calculaDescontoProdutos(false, false);
                        total = calculoDescontoInfo.curTotTab;
                    }

                    if (total.doubleValue() == 0d && !itens.isEmpty())
                        throw SKError.registry(TSLevel.ERROR, "COM_E00223", new IllegalStateException("Os produtos desta nota não permitem desconto."));

                    // Example: a base of 500.00 at PERCDESC 10 gives VLRDESCTOT 50.00.
                    cabVO.setProperty("VLRDESCTOT", BigDecimalUtil.getRounded(total
                            .multiply(cabVO.asBigDecimal("PERCDESC")).divide(BigDecimal.valueOf(100), mathCtx), 2));
                } else {
                    // Existing discounts are added back so the percentage applies to the gross
                    // value. Example: VLRNOTA 900.00 plus VLRDESCTOT 100.00 gives 1000.00, and 5%
                    // of that sets VLRDESCTOT to 50.00.
                    BigDecimal totalBruto = cabVO.asBigDecimalOrZero("VLRNOTA")
                            .add(cabVO.asBigDecimalOrZero("VLRDESCTOT")).add(cabVO.asBigDecimalOrZero("VLRDESCSERV"));
                    cabVO.setProperty("VLRDESCTOT", BigDecimalUtil.getRounded(totalBruto
                            .multiply(cabVO.asBigDecimalOrZero("PERCDESC")).divide(BigDecimal.valueOf(100)), 2));
                }

                if (nuNota != null) {
                    impHelper.totalizarNota(nuNota, "VLRDESCTOT".equals(campoAlterado) || "PERCDESC".equals(campoAlterado), true);
                }
            } else {
                throw SKError.registry(TSLevel.ERROR, "COM_E00221", new IllegalArgumentException("Campo alterado não suportado: "
                        + campoAlterado));
            }


            // Copies the recalculated header back into the fields, which are what the caller reads
            // after this method. Only VLRISS may come back null, since it is read without a zero
            // default.
            vlrNota = cabVO.asBigDecimalOrZero("VLRNOTA");
            vlrSeg = cabVO.asBigDecimalOrZero("VLRSEG");
            vlrDestaque = cabVO.asBigDecimalOrZero("VLRDESTAQUE");
            vlrDescServ = cabVO.asBigDecimalOrZero("VLRDESCSERV");
            vlrDescTot = cabVO.asBigDecimalOrZero("VLRDESCTOT");
            vlrJuro = cabVO.asBigDecimalOrZero("VLRJURO");
            percDesc = cabVO.asBigDecimalOrZero("PERCDESC");
            baseICMS = cabVO.asBigDecimalOrZero("BASEICMS");
            vlrICMS = cabVO.asBigDecimalOrZero("VLRICMS");
            baseIPI = cabVO.asBigDecimalOrZero("BASEIPI");
            vlrIPI = cabVO.asBigDecimalOrZero("VLRIPI");
            baseISS = cabVO.asBigDecimalOrZero("BASEISS");
            vlrISS = cabVO.asBigDecimal("VLRISS");
            baseICMSFrete = cabVO.asBigDecimalOrZero("BASEICMSFRETE");
            vlrFrete = cabVO.asBigDecimalOrZero("VLRFRETE");
            baseIRF = cabVO.asBigDecimalOrZero("BASEIRF");
            vlrIRF = cabVO.asBigDecimalOrZero("VLRIRF");
            iCMSFrete = cabVO.asBigDecimalOrZero("ICMSFRETE");
        }

        private boolean seCalcICMS(DynamicVO cabVO, DynamicVO topVO, ImpostosHelpper impHelpper) throws Exception {
            return seCalcICMS(cabVO, topVO, impHelpper, true);
        }

        private boolean seCalcICMS(DynamicVO cabVO, DynamicVO topVO, ImpostosHelpper impHelpper, boolean buscaInfoProdutoEmpresa) throws Exception {
            // Operation types with CALCICMS "A" or "B" never compute ICMS here. Product and group
            // are zero, so the rate is looked up at header level, not per item.
            if (!"A".equals(topVO.asString("CALCICMS")) && !"B".equals(topVO.asString("CALCICMS"))) {
                ImpostosHelpper.ContextoAliquotaICMS ctxAliq = new ImpostosHelpper.ContextoAliquotaICMS();

                ctxAliq.setCodEmp(cabVO.asBigDecimal("CODEMP"));
                ctxAliq.setCodEmpNeg(cabVO.asBigDecimal("CODEMPNEGOC"));
                ctxAliq.setCodParc(cabVO.asBigDecimal("CODPARC"));
                ctxAliq.setCodParcDestino(cabVO.asBigDecimal("CODPARCDEST"));
                ctxAliq.setCodParcRemetente(cabVO.asBigDecimal("CODPARCREMETENTE"));
                ctxAliq.setCodProd(BigDecimal.ZERO);
                ctxAliq.setCodGrupoProd(BigDecimal.ZERO);
                ctxAliq.setCodContatoEntrega(cabVO.asBigDecimal("CODCONTATOENTREGA"));
                ctxAliq.setBuscaInfoProdutoEmpresa(buscaInfoProdutoEmpresa);
                ctxAliq.setCodCidIniCTe(cabVO.asBigDecimal("CODCIDINICTE"));
                ctxAliq.setCodCidFimCTe(cabVO.asBigDecimal("CODCIDFIMCTE"));

                return impHelpper.abreAliquota(ctxAliq);
            } else
                return false;
        }
    }

	/**
	 * Requires nota/numeroNota; refazFinanceiro is optional. Totals and saves the note inside one
	 * session. Any failure is rethrown with a rollback through the session context, and the
	 * session is closed in every case.
	 */
	public void recalcularTotalNota(ServiceContext ctx) throws MGEModelException{
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            hnd.setFindersMaxRows(-1);
            Element notaElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "nota");
            BigDecimal numeroNota = XMLUtils.getRequiredContentChildAsBigDecimal(notaElement, "numeroNota");

            Boolean refazFinanceiro = XMLUtils.getContentChildAsBoolean(notaElement, "refazFinanceiro");
        	boolean refazFinAposEdicaoOutrosImp = ((Boolean) MGECoreParameter.getParameter("com.refazer.finan.apos.edicao.outros.imp"));

            ImpostosHelpper impostosHelper = new ImpostosHelpper();
            impostosHelper.totalizarNota(numeroNota, true);
            impostosHelper.salvarNota();

            // The financial part is redone only when both the system parameter and the request
            // flag are set.
            if(refazFinAposEdicaoOutrosImp && refazFinanceiro)
            	refazerFinanceiro(ctx);

        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, context);
        } finally {
            JapeSession.close(hnd);
        }
	}

	/*
 * This session bean exposes service methods that read parameters from the request XML and write
 * results into the response body. Each method opens a JapeSession, plus a JDBC session where
 * native SQL is used, and closes them in finally. Most failures go through
 * SPBeanUtils.throwExceptionRollingBack with the bean's context.
 */

	public void atualizarEstoqueItens(ServiceContext ctx)
		throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(),
					"params");

			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(
					params, "NUNOTA");

			Connection conn = jdbc.getConnection();
			// The call is prepared once and reused for every qualifying item. Parameters 7 and 8
			// are outputs read after each execute.
			CallableStatement callable = conn.prepareCall(
					"{call Stp_Valida_Estoque40(?, ?, ?, ?, ?, ?, ?, ?)}");

			// SEQUENCIA > 0 restricts the search to this note's item rows.
			Collection itens = dwfEntityFacade.findByDynamicFinder(
					new FinderWrapper("ItemNota",
							"this.NUNOTA = ? AND this.SEQUENCIA > 0",
							new Object[] { nuNota }));

			boolean alterou = false;
			List<DynamicVO> itensToUpdate = new ArrayList<DynamicVO>();
			CentralItemNota centralItemNota = new CentralItemNota();
			for (Iterator ite = itens.iterator(); ite.hasNext();) {
				PersistentLocalEntity persistentItem = (PersistentLocalEntity) ite.next();
				DynamicVO itemVO = (DynamicVO)persistentItem.getValueObject();
				DynamicVO topVO = itemVO.asDymamicVO("CabecalhoNota.TipoOperacao");

				// Only items whose stock is not yet flagged (ATUALESTOQUE 0) and whose USOPROD is
				// not "S" are checked.
				if ((itemVO.asInt("ATUALESTOQUE") == 0)
						&& !"S".equals(itemVO.asString("USOPROD"))) {

					// && binds tighter than ||. The procedure therefore runs either when the TOP's
					// ATUALEST is "B" and USOPROD does not occur in "M-D", or when ATUALESTMP is
					// -1 regardless of ATUALEST.
					if ((((("B".equals(topVO.asString("ATUALEST"))) && ("M-D"
							.indexOf(itemVO.asString("USOPROD")) == -1)) || (topVO
							.asInt("ATUALESTMP") == -1)))) {
						alterou = true;
						callable.setBigDecimal(1, itemVO.asBigDecimal("CODEMP"));
						callable.setBigDecimal(2,
								itemVO.asBigDecimal("CODLOCALORIG"));
						callable.setString(3, itemVO.asString("CONTROLE"));
						callable.setBigDecimal(4,
								itemVO.asBigDecimal("CODPROD"));
						// A blank STATUSLOTE is sent as "N".
						callable.setString(5, StringUtils.getEmptyAsNull(itemVO
								.asString("STATUSLOTE")) == null ? "N" : itemVO
								.asString("STATUSLOTE"));
						// SOESTOQUE comes from the current transaction and defaults to "N" when
						// absent.
						Object txProperty = JapeSession.getCurrentSession()
								.getTxProperty("SOESTOQUE");
						String soEstoque = txProperty == null ? "N" : (String)txProperty;
						callable.setString(6, soEstoque);

						// Saídas: quantidade disponível em estoque e situação da validação
						callable.registerOutParameter(7, Types.DOUBLE);
						callable.registerOutParameter(8, Types.VARCHAR);

						callable.execute();

						BigDecimal qtdEst = BigDecimalUtil
								.getValueOrZero(callable.getBigDecimal(7));
						String valEst = callable.getString(8);
						
						// Here the item is dropped from the note when the procedure returns "I" or
						// no positive available quantity. Otherwise ATUALESTOQUE is set to -1. If
						// availability is below QTDNEG, the quantity is cut to it. For example,
						// QTDNEG 10 with 4 available becomes 4.
						if ("I".equals(valEst) || qtdEst.doubleValue() <= 0.0) {
							persistentItem.remove();
						} else {
							itemVO.setProperty("ATUALESTOQUE", BigDecimal.ONE.negate());
							
							if (qtdEst.doubleValue() < itemVO.asDouble("QTDNEG")) {
								BigDecimal qtdNegAnterior = itemVO.asBigDecimalOrZero("QTDNEG");
								itemVO.setProperty("QTDNEG", qtdEst);

								// The previous QTDNEG is passed as a string so the recalculation
								// works from the old quantity to the new one. Only items whose
								// quantity was cut go to itensToUpdate.
								centralItemNota.recalcularValores("QTDNEG", qtdNegAnterior.toString(), itemVO, nuNota);
								itensToUpdate.add(itemVO);
							}
						}
					}
				}
			}

			// When quantities were cut, the items go through CACHelper. When items were only
			// removed or flagged, the note is simply retotalized and saved. Nothing happens if no
			// item reached the procedure.
			if (alterou) {
				if (!itensToUpdate.isEmpty()){
					CACHelper cacHelper = new CACHelper();
					cacHelper.incluirAlterarItem(nuNota, ServiceContext.getCurrent(), null, false, itensToUpdate);
				} else {
					ImpostosHelpper impostosHelper = new ImpostosHelpper();
					impostosHelper.totalizarNota(nuNota);
					impostosHelper.salvarNota();
				}
			}

		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void calcularICMSOutrosImpostosNota(ServiceContext ctx)
		throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);

			Element notaElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "nota");
			BigDecimal numeroNota = XMLUtils.getRequiredContentChildAsBigDecimal(notaElement, "numeroNota");
			// sequencia is optional, so it may be null here.
			BigDecimal sequencia = XMLUtils.getContentChildAsBigDecimal(notaElement, "sequencia");

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			DynamicVO cabecalhoNotaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroNota);

			ImpostosHelpper impostosHelper = new ImpostosHelpper();

			if (isRecalcularICMS(cabecalhoNotaVO)) {
				impostosHelper.calculaICMSOutrosImpostosNota(numeroNota, sequencia);
			}

			impostosHelper.totalizarNota(numeroNota);
			impostosHelper.salvarNota();

			// The financials are rebuilt only when this parameter is on. The note is totalized and
			// saved first in every case.
			if (MGECoreParameter.getParameterAsBoolean("com.refazer.finan.apos.edicao.outros.imp.itens")) {
				CentralFinanceiro financeiro = new CentralFinanceiro();
				financeiro.inicializaNota(numeroNota);
				// These session properties are set before refazerFinanceiro so it rebuilds the
				// financials without recalculating other taxes again.
				JapeSessionContext.putProperty("calcular.outros.impostos",
						Boolean.FALSE.toString());
				JapeSessionContext.putProperty(
						"br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
				financeiro.refazerFinanceiro();
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	private boolean isRecalcularICMS(DynamicVO cabecalhoNotaVO) {
		String calculoICMS = cabecalhoNotaVO.asString("TipoOperacao.CALCICMS");
		String statusNota = cabecalhoNotaVO.asString("STATUSNOTA");
		// && binds tighter than ||, so any CALCICMS other than "G" recalculates. With "G", it
		// recalculates only when STATUSNOTA is "L". For example, "G" with "L" gives true, and "G"
		// with "A" gives false.
		return !"G".equals(calculoICMS) || "L".equals(statusNota)
				&& !"A".equals(calculoICMS);
	}

	public void buscaProdutoPorReferencia(ServiceContext ctx)
		throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);

			Element itemElement = XMLUtils.getRequiredChild(ctx
					.getRequestBody(), "item");
			String referencia = XMLUtils.getRequiredAttributeAsString(
					itemElement, "referencia");
			boolean buscaNoEstOuUnidAlt = XMLUtils.getAttributeAsBoolean(
					itemElement, "buscaNoEstOuUnidAlt");
			boolean useCodVolCompra = XMLUtils.getAttributeAsBoolean(
					itemElement, "useCodVolCompra");
			// codEmp is optional and may be null.
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(itemElement,
					"codEmp");

			Map infoProduto = CamposCalculadosItemNota
					.buscaInfoProdutoPelaReferencia(referencia,
							buscaNoEstOuUnidAlt, useCodVolCompra, codEmp);

			Element respElem = new Element("item");

			XMLUtils.addContentElement(respElem, "CODPROD", infoProduto
					.get("CODPROD"));

			XMLUtils.addContentElement(respElem, "DESCRICAO", infoProduto
					.get("DESCRICAO"));

			// Missing CODLOCAL, CONTROLE and CODVOL are sent as empty elements. CODPROD and
			// DESCRICAO are passed as returned.
			XMLUtils.addContentElement(respElem, "CODLOCAL",
					infoProduto.get("CODLOCAL") == null ? "" : infoProduto
							.get("CODLOCAL"));

			XMLUtils.addContentElement(respElem, "CONTROLE", infoProduto
					.get("CONTROLE") == null ? "" : infoProduto.get("CONTROLE"));

			XMLUtils.addContentElement(respElem, "CODVOL",
					infoProduto.get("CODVOL") == null ? "" : infoProduto
							.get("CODVOL"));

			ctx.getBodyElement().addContent(respElem);

		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void buscaProdutoPorRefFornecedor(ServiceContext ctx)
		throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);

			Element itemElement = XMLUtils.getRequiredChild(ctx
					.getRequestBody(), "item");
			String referencia = XMLUtils.getRequiredAttributeAsString(
					itemElement, "referencia");
			Map infoProduto = CamposCalculadosItemNota
					.buscaInfoProdutoPelaRefFornecedor(referencia);

			Element respElem = new Element("item");

			XMLUtils.addContentElement(respElem, "CODPROD", infoProduto
					.get("CODPROD"));

			XMLUtils.addContentElement(respElem, "DESCRICAO", infoProduto
					.get("DESCRICAO"));

			ctx.getBodyElement().addContent(respElem);

		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void ligarPedidoNota(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(),
					"params");

			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(
					params, "nuNota");
			String tipMov = XMLUtils.getRequiredAttributeAsString(params,
					"tipMov");
			BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal(
					params, "codParc");
			String strTOPConsignacaoVenda = (String) MGECoreParameter
					.getParameter("tops.consignacao.venda");
			String strTOPConsignacaoCompra = (String) MGECoreParameter
					.getParameter("tops.consignacao.compra");
			String tipMovItePedidos = null;

			NativeSql sqlItePedidos = new NativeSql(jdbc);
			sqlItePedidos.loadSql(this.getClass(), "queItePedidos.sql");

			// This maps the note's TIPMOV to the TIPMOV of the orders it may be linked to. Any
			// other value returns without writing a response.
			if ("V".equals(tipMov)) {
				tipMovItePedidos = "P";
			} else if ("C".equals(tipMov)) {
				tipMovItePedidos = "O";
			} else if ("Q".equals(tipMov)) {
				tipMovItePedidos = "J";
			} else if ("D".equals(tipMov)) {
				tipMovItePedidos = "V";
				if (StringUtils.getEmptyAsNull(strTOPConsignacaoVenda) != null) {
					StringUtils.replaceString("/* TOP */", "AND C.CODTIPOPER IN (" + strTOPConsignacaoVenda + ")", sqlItePedidos.getSqlBuf(), false);
				} else {
					StringUtils.replaceString("/* ORDENA */", "DESC", sqlItePedidos.getSqlBuf(), false);
				}
			} else if ("E".equals(tipMov)) {
				tipMovItePedidos = "C";
				if (StringUtils.getEmptyAsNull(strTOPConsignacaoCompra) != null) {
					StringUtils.replaceString("/* TOP */", "AND C.CODTIPOPER IN (" + strTOPConsignacaoCompra + ")", sqlItePedidos.getSqlBuf(), false);
				} else {
					StringUtils.replaceString("/* ORDENA */", "DESC", sqlItePedidos.getSqlBuf(), false);
				}
			} else if ("L".equals(tipMov)) {
				tipMovItePedidos = "Q";
			} else {
				return;
			}

			sqlItePedidos.setNamedParameter("TIPMOV", tipMovItePedidos);
			sqlItePedidos.setNamedParameter("CODPARC", codParc);
			// sqlItePedidos is executed once per unlinked note line with new parameters.
			sqlItePedidos.setReuseStatements(true);

			NativeSql sqlIteNotas = new NativeSql(jdbc);
			sqlIteNotas.loadSql(this.getClass(), "queIteNotas.sql");
			sqlIteNotas.setNamedParameter("NUNOTA", nuNota);
			sqlIteNotas.setNamedParameter("SEQUENCIA", BigDecimal.ZERO);
			sqlIteNotas.setNamedParameter("TIPMOV", tipMovItePedidos);

			ResultSet rsNotas = sqlIteNotas.executeQuery();

			double diferencaQtd = 0;

			while (rsNotas.next()) {
				// Only note lines with quantity still unlinked are processed: QTDNEG minus SOMA.
				// For example, QTDNEG 10 and SOMA 4 leave 6. Order rows with QTD 5 and then 3 link
				// 5 and then 1.
				if (rsNotas.getDouble("QTDNEG") > rsNotas.getDouble("SOMA")) {
					diferencaQtd = rsNotas.getDouble("QTDNEG") - rsNotas.getDouble("SOMA");

					sqlItePedidos.setNamedParameter("CODEMP", rsNotas.getBigDecimal("CODEMP"));
					sqlItePedidos.setNamedParameter("CODPROD", rsNotas.getBigDecimal("CODPROD"));
					sqlItePedidos.setNamedParameter("LOCAL", rsNotas.getBigDecimal("CODLOCALORIG"));

					if (StringUtils.getEmptyAsNull(rsNotas.getString("CONTROLE")) == null) {
						// A blank CONTROLE is sent as a single space rather than empty.
						sqlItePedidos.setNamedParameter("CONTROLE", " ");
					} else {
						sqlItePedidos.setNamedParameter("CONTROLE", rsNotas.getString("CONTROLE"));
					}

					ResultSet rsItePedidos = sqlItePedidos.executeQuery();

					BigDecimal qtdAtendida = BigDecimal.ZERO;

					// Each order row consumes the remaining difference. The loop stops when it
					// reaches 0 or the rows run out, and one CompraVendavariosPedido row is
					// created per order row used.
					while (rsItePedidos.next() && diferencaQtd != 0) {
						if (diferencaQtd > rsItePedidos.getDouble("QTD")) {
							qtdAtendida = BigDecimalUtil
									.getValueOrZero(rsItePedidos
											.getBigDecimal("QTD"));
							diferencaQtd = diferencaQtd
									- qtdAtendida.doubleValue();
						} else {
							qtdAtendida = BigDecimal.valueOf(diferencaQtd);
							diferencaQtd = 0;
						}

						DynamicVO compraVendaVO = (DynamicVO) dwfEntityFacade
								.getDefaultValueObjectInstance("CompraVendavariosPedido");

						compraVendaVO.setProperty("NUNOTA", rsNotas
								.getBigDecimal("NUNOTA"));

						compraVendaVO.setProperty("SEQUENCIA", rsNotas
								.getBigDecimal("SEQUENCIA"));

						compraVendaVO.setProperty("NUNOTAORIG", rsItePedidos
								.getBigDecimal("NUNOTA"));

						compraVendaVO.setProperty("SEQUENCIAORIG", rsItePedidos
								.getBigDecimal("SEQUENCIA"));

						compraVendaVO.setProperty("QTDATENDIDA", qtdAtendida);

						compraVendaVO.setProperty("CUSATEND", null);
						compraVendaVO.setProperty("ORDEMPROD", null);
						compraVendaVO.setProperty("STATUSNOTA", rsNotas
								.getString("STATUSNOTA"));

						dwfEntityFacade.createEntity("CompraVendavariosPedido",
								(EntityVO) compraVendaVO);

					}
				}
			}

			// The query runs again after the inserts, so the messages reflect only what remains
			// unlinked.
			rsNotas = sqlIteNotas.executeQuery();
			Element mensagens = new Element("mensagens");

			while (rsNotas.next()) {

				if (rsNotas.getDouble("QTDNEG") == rsNotas.getDouble("SOMA")) {
					continue;
				}
				
				// At most 20 product messages are listed. A 21st child with "..." marks that more
				// exist.
				if (mensagens.getChildren().size() == 20) {
					Element msg = new Element("msg");
					msg.setText("...");
					mensagens.addContent(msg);
					break;
				}

				BigDecimal codProd = rsNotas.getBigDecimal("CODPROD");
				DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",	
						new Object[] { codProd });
				Element msg = new Element("msg");
				StringBuffer strMsg = new StringBuffer();
				strMsg.append("Produto: \"");
				strMsg.append(codProd);
				strMsg.append(" - ");
				strMsg.append(prodVO.asString("DESCRPROD"));
				strMsg.append("\" falta ligar ");
				strMsg.append(rsNotas.getDouble("QTDNEG")
						- rsNotas.getDouble("SOMA"));
				strMsg.append(" ");
				strMsg.append(prodVO.asString("CODVOL"));
				strMsg.append(".");
				msg.setText(strMsg.toString());
				mensagens.addContent(msg);
			}

			if (mensagens.getChildren().size() > 0) {
				ctx.getBodyElement().addContent(mensagens);
			}

		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	public void getPedidosLigados(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(params, "nuNota");

			NativeSql sql = new NativeSql(jdbc);
			sql.loadSql(this.getClass(), "queNotasPedidosLigados.sql");
			sql.setNamedParameter("NUNOTA", nuNota);

			ResultSet rs = sql.executeQuery();

			final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			XMLUtils.RowBuilder rowBuilder = new XMLUtils.RowBuilder() {

				public boolean acceptColumn(String columnName) {
					return true;
				}

				public void addCalculatedColumns(Element parent, ResultSet rs) throws Exception {
				}

				public Object formatColumn(Object value, String column) {
					// DTNEG is rendered as dd/MM/yyyy. A TIPMOV with a known TipoMovimento is
					// replaced by its description, while unknown codes pass through.
					if ("DTNEG".equals(column) && value != null) {
						return sdf.format(value);
					}
					if ("TIPMOV".equals(column) && value != null) {
						ComercialUtils.TipoMovimento tipMov = ComercialUtils
								.getTipoMovimento((String) value);
						return tipMov == null ? value : tipMov.getDescricao();
					}
					return value;
				}

				public String[] getSumColumns() {
					return null;
				}

			};

			Element notas = XMLUtils.buildXMLFromResultSet("notas", "nota", rs, rowBuilder);
			ctx.getBodyElement().addContent(notas);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void desligarNota(ServiceContext serviceContext) throws MGEModelException
	{

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try
		{
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			Element params = XMLUtils.getRequiredChild(serviceContext.getRequestBody(), "params");

			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(params, "nuNota");

			dwfEntityFacade.removeByCriteria(new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ?", new Object[] { nuNota }));

		}
		catch (Exception e)
		{
			// Any failure while removing marks the transaction for rollback.
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		}
		finally
		{
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}

	}

	public void alterarQtdMateriasPrimas(ServiceContext serviceCtx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			CACHelper.setupContext(serviceCtx);

			Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");

			// Obtém o nunota que foi passado como parâmetro
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "NUNOTA");

			// Obtém o elemento com os itens da nota que serão alterados
			Element itensElem = XMLUtils.getRequiredChild(notaElem, "itens");

			DynamicVO itemVO = null;

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// nomes de todos os campos de ItemNota, em maiúsculas
			Map<?,?> fieldsByName = dwfEntityFacade.getDAOInstance("ItemNota").getSQLProvider().getAllFieldsByName();
			// Upper-cased ItemNota field names, joined by commas, set which fields go into the
			// item element.
			Collection camposItens = new ArrayList();
			
			Iterator<?> ite = fieldsByName.entrySet().iterator();
			while(ite.hasNext())
			{
				Map.Entry<?, ?> entry = (Map.Entry) ite.next();
				String fieldName = (String) entry.getKey();
				camposItens.add(fieldName.toUpperCase());
			}			
			
			Map <BigDecimal, BigDecimal> sequenciasPai = new HashMap<BigDecimal, BigDecimal>();
			
			for (Element itemElem : (List<Element>) itensElem.getChildren("ITEM"))
			{
				calculaValoresItemNota(serviceCtx, itemElem);
				BigDecimal sequencia = XMLUtils.getAttributeAsBigDecimal(itemElem, "SEQUENCIA");

				// Carrega o item e aplica a QTDNEG informada
				itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { nuNota, sequencia });
				itemVO.setAceptTransientProperties(true);
				itemVO.setProperty("NUNOTA", nuNota);
				itemVO.setProperty("QTDNEG", XMLUtils.getAttributeAsBigDecimal(itemElem, "QTDNEG"));
				Element itemElement = ValueObjectManager.getSingleton().buildElementFromValueObject(itemVO, true, "item", StringUtils.getCollectionCommaSeparated(camposItens));
				
				Element itensEl = new Element("itens");
				String seqProdPai = XMLUtils.getAttributeAsString(itemElem, "SEQPRODPAI");
				itensEl.setAttribute("SEQPRODPAI", seqProdPai);
				itensEl.addContent(itemElement);

				// SEQPRODPAI is required on every ITEM; a missing one aborts the whole request and
				// rolls back every item already changed.
				if(seqProdPai == null)
				{
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00229", new Exception("Erro interno: Sequencia do produto acabado não informada!"));
				}
				// Key and value are the same, so the map works as a set of distinct parent
				// sequences; a kit with several changed items is rated only once.
				sequenciasPai.put(new BigDecimal(seqProdPai), new BigDecimal(seqProdPai));

				// Both flags come from the itens element, not from the ITEM, so every item gets
				// the same values.
				boolean inicializaProdutos = XMLUtils.getAttributeAsBoolean(itensElem, "iniProdutos");

				JapeSession.putProperty("ItemNota.forcar.insercao.mp", XMLUtils.getAttributeAsBoolean(itensElem, "forcarInsercaoMp"));

				CACHelper cacHelper = new CACHelper();
				cacHelper.incluirAlterarItem(nuNota, serviceCtx, itensEl, inicializaProdutos);
			}
			
			
			// Kits are rated only after every item of the request has been changed, so each split
			// uses the final quantities of all its raw materials.
			ite = sequenciasPai.entrySet().iterator();
			while(ite.hasNext())
			{
				BigDecimal sequenciaPai = (BigDecimal)((Map.Entry) ite.next()).getValue();

				DynamicVO itemVOPai = SuporteKitHelper.posicionaProdutoPai(nuNota, sequenciaPai);
				SuporteKitHelper suporteKit = new SuporteKitHelper(itemVOPai);
				suporteKit.ratearKit();
			}
			
			// ICMS is recalculated only when the parameter is on, and only after the kit rating
			// above has finished.
			if(((Boolean) MGECoreParameter.getParameter("com.calc.impostos.mp")).booleanValue())
			{
				ImpostosHelpper impostosHelper = new ImpostosHelpper();
				impostosHelper.carregarNota(nuNota);
				impostosHelper.calculaICMS(true);
			}

		}
		catch (Exception e)
		{
			// Rolls back every item change, kit rating and tax calculation of this request
			// together.
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}
	
	public void usuarioAcessaFormulaRel(ServiceContext serviceCtx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			Element usuarioElem = new Element("usuario");
			XMLUtils.setAttibuteValue(usuarioElem, "acessaFormulaRel", this.usuarioAcessaFormulaRel(dwfEntityFacade) ? "S" : "N");
			serviceCtx.getBodyElement().addContent(usuarioElem);
			
		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	private boolean usuarioAcessaFormulaRel(EntityFacade dwfEntityFacade) throws Exception
	{
		AuthenticationInfo aut = (AuthenticationInfo) ServiceContext.getCurrent().getAutentication();
		BigDecimal codUsu = aut.getUserID();

		// User 0 always has access, without reading Usuario.
		if(codUsu.intValue() == 0)
		{
			return true;
		}

		DynamicVO usuarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { codUsu });

		return usuarioVO.asBoolean("ACESSAFORMULAREL");
	}


	public void montaGradeMpPopUpVariacao(ServiceContext serviceCtx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet rs;
		NativeSql query;
		DynamicVO formulaVO;
		BigDecimal estoque;
		BigDecimal empenho;
		BigDecimal disponivel;
		// Keeps 16 significant digits and rounds half up, for both the available amount and the
		// requirement.
		MathContext mathCtx = new MathContext(16, RoundingMode.HALF_UP);
		
		try
		{
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			
			Element params = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "params");
			
			BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(params, "CODPROD");
			// The attribute is read under the name "VARICAO", so callers must send it under that
			// exact name.
			BigDecimal variacao = XMLUtils.getRequiredAttributeAsBigDecimal(params, "VARICAO");
			BigDecimal codLocal = XMLUtils.getRequiredAttributeAsBigDecimal(params, "CODLOCAL");
			BigDecimal qtd = XMLUtils.getRequiredAttributeAsBigDecimal(params, "QTD");
			String controle = XMLUtils.getAttributeAsString(params, "CONTROLE", true);
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(params, "CODEMP");
			
			// Only users with access have the variation replaced by VARIACAOREL, and the replaced
			// value is then used by both the composition finder and the empenho query.
			if(this.usuarioAcessaFormulaRel(dwfEntityFacade))
			{
				formulaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("FormulaComposicaoProduto", new Object[] { codProd, variacao, codLocal, controle });
				
				if(formulaVO.getProperty("VARIACAOREL") != null)
				{
					variacao = formulaVO.asBigDecimal("VARIACAOREL");
				}
				
			}

			Boolean utilizaLocal = (Boolean) MGECoreParameter.getParameter("com.utiliza.local");
			Boolean utilizaControle = (Boolean) MGECoreParameter.getParameter("com.utiliza.controle");
			
			Element mpsElement = new Element("MatriasPrimas");
			FinderWrapper finder = new FinderWrapper("ItemComposicaoProduto", "this.CODPROD = ? AND this.VARIACAO = ? AND this.CODLOCAL = ? AND this.CONTROLE = ?", new Object[] { codProd, variacao, codLocal, controle });
			Collection<DynamicVO> materiasPrimasVO = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			Map<BigDecimal, DynamicVO> materiaPrimaPorCodigo = new HashMap<BigDecimal, DynamicVO>();
			
			for(DynamicVO vo : materiasPrimasVO)
			{
				materiaPrimaPorCodigo.put(vo.asBigDecimal("CODMATPRIMA"), vo);
			}
			
			query = new NativeSql(jdbc, this.getClass(), "queEmpenho.sql");
			query.setNamedParameter("CODEMP", codEmp);
			query.setNamedParameter("COD_PA", codProd);
			query.setNamedParameter("CONTROLE_PA", controle);
			query.setNamedParameter("CODLOCAL_PA", codLocal);
			query.setNamedParameter("VARIACAO_PA", variacao);
			
			rs = query.executeQuery();
			while(rs.next())
			{
				// Empenho rows for raw materials outside this composition are ignored. Raw
				// materials with no empenho row get no ESTOQUE, EMPENHO or DISPONIVEL and are
				// later written as zero.
				DynamicVO materiaPrimaVO = materiaPrimaPorCodigo.get(rs.getBigDecimal("CODMATPRIMA"));

				if(materiaPrimaVO == null)
				{
					continue;
				}
				
				DynamicVO prodVo = materiaPrimaVO.asDymamicVO("ProdutoMateriaPrima");

				if(!prodVo.asBoolean("APRESFORM"))
				{
					continue;
				}

				// Needed so that ESTOQUE, EMPENHO and DISPONIVEL, which are not
				// ItemComposicaoProduto fields, can be set on the VO.
				materiaPrimaVO.setAceptTransientProperties(true);
				
				// Stock is split by location only when the product uses locations and the global
				// parameter is on. It is split by control only when TIPCONTEST is not "N" and the
				// control parameter is on.
				estoque = this.getEstoqueMp(jdbc, dwfEntityFacade, codEmp, controle, codLocal, materiaPrimaVO.asBigDecimal("CODMATPRIMA"), (prodVo.asBoolean("USALOCAL") && utilizaLocal), (!"N".equals(prodVo.asString("TIPCONTEST")) && utilizaControle));
				empenho = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("EMPENHO"));
				// This can be negative: with stock 10 and empenho 12 the available amount is -2.
				disponivel = estoque.subtract(empenho, mathCtx);
				
				materiaPrimaVO.setProperty("ESTOQUE", estoque);
				materiaPrimaVO.setProperty("EMPENHO", empenho);
				materiaPrimaVO.setProperty("DISPONIVEL", disponivel);
				
			}
				
			for(DynamicVO materiaPrimaVO : materiasPrimasVO)
			{
				
				DynamicVO prodVo = materiaPrimaVO.asDymamicVO("ProdutoMateriaPrima");

				// Repeats the APRESFORM filter so the output holds exactly the raw materials that
				// received stock values above.
				if(!prodVo.asBoolean("APRESFORM"))
				{
					continue;
				}

				Element mpElem = new Element("MP");
				
				mpElem.setAttribute("codMatPrima", StringUtils.getNullAsEmpty(prodVo.asBigDecimalOrZero("CODPROD")));
				mpElem.setAttribute("desctMatPrima", StringUtils.getNullAsEmpty(prodVo.asString("DESCRPROD")));
				mpElem.setAttribute("codVol", StringUtils.getNullAsEmpty(prodVo.asString("CODVOL")));
				mpElem.setAttribute("qtdMistura", StringUtils.getNullAsEmpty(materiaPrimaVO.asBigDecimalOrZero("QTDMISTURA")));
				mpElem.setAttribute("decQtd", StringUtils.getNullAsEmpty(prodVo.asBigDecimalOrZero("DECQTD")));
				// Requirement is mix quantity times the requested quantity, e.g. 0.25 × 40 =
				// 10.00.
				mpElem.setAttribute("necessidade", StringUtils.getNullAsEmpty(materiaPrimaVO.asBigDecimalOrZero("QTDMISTURA").multiply(qtd, mathCtx)));
				mpElem.setAttribute("estoque", materiaPrimaVO.asBigDecimalOrZero("ESTOQUE").toString());
				mpElem.setAttribute("empenho", materiaPrimaVO.asBigDecimalOrZero("EMPENHO").toString());
				mpElem.setAttribute("disponivel", materiaPrimaVO.asBigDecimalOrZero("DISPONIVEL").toString());
				mpElem.setAttribute("codLocalMP", materiaPrimaVO.asBigDecimal("CODLOCALMP").toString());
				mpElem.setAttribute("descrLocalMP",  materiaPrimaVO.asDymamicVO("LocalMateriaPrima").asString("DESCRLOCAL"));
				
				mpsElement.addContent(mpElem);
				
			}
			
			serviceCtx.getBodyElement().addContent(mpsElement);
			
		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			JapeSession.close(hnd);
		}
		
	}
	
	private BigDecimal getEstoqueMp(JdbcWrapper jdbc, EntityFacade dwfEntityFacade, BigDecimal codEmp, String controle, BigDecimal local, BigDecimal mp, boolean usaLocal, boolean usaControle) throws Exception
	{
		
		// The company must exist in EmpresaFinanceiro, because EMPSOMA is read from it.
		DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
		BigDecimal codEmpSoma = empVO.asBigDecimal("EMPSOMA");
		
        NativeSql estoqueMPSql = new NativeSql(jdbc);
        estoqueMPSql.appendSql(" SELECT SUM(ESTOQUE) ESTOQUE");
		estoqueMPSql.appendSql(" FROM TGFEST EST ");
		estoqueMPSql.appendSql(" WHERE CODPROD = :CODPROD ");
		// Company 0 drops the company filter and sums stock over every company; otherwise the rows
		// of CODEMP and of CODEMP2 are added together.
		estoqueMPSql.appendSql(" AND (:CODEMP = 0 OR CODEMP in (:CODEMP, :CODEMP2)) ");
		estoqueMPSql.appendSql(" AND CODPARC = 0 ");
		estoqueMPSql.setNamedParameter("CODEMP", codEmp);
		
		// With no EMPSOMA the company is bound twice, so the IN list always gets two bound values
		// and reduces to that single company.
		if(codEmpSoma == null)
		{
			estoqueMPSql.setNamedParameter("CODEMP2", codEmp);
		}
		else
		{
			estoqueMPSql.setNamedParameter("CODEMP2", codEmpSoma);
		}		
		
	        estoqueMPSql.setNamedParameter("CODPROD", mp);
	        
	        // GROUP BY is kept apart and appended last, because the optional CODLOCAL and CONTROLE
	        // filters must come before it in the SQL.
	        StringBuffer buf = new StringBuffer(" GROUP BY CODPROD ");
		if(usaLocal)
		{
	            estoqueMPSql.appendSql(" AND CODLOCAL = :CODLOCAL");
	            estoqueMPSql.setNamedParameter("CODLOCAL", local);
	            buf.append(", CODLOCAL ");
	        	}
		if(usaControle)
		{
			estoqueMPSql.appendSql(" AND CONTROLE = :CONTROLE ");
			estoqueMPSql.setNamedParameter("CONTROLE", controle);
			buf.append(", CONTROLE ");
		}
		estoqueMPSql.appendSql(buf.toString());
		
		ResultSet rset = estoqueMPSql.executeQuery();
		
		// No matching stock rows, or a null SUM, both give zero.
		if(rset.next())
		{
			return BigDecimalUtil.getValueOrZero(rset.getBigDecimal("ESTOQUE")); 
		}
		
		return BigDecimal.ZERO;
		
	}

	/**
	 * Any lookup failure is swallowed and the attribute is then left unset.
	 */
	private void setDescriptionAttibute(Element element, String attributeName, String entityName, Object keyValue, String descFieldName)
	{
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		try
		{
			DynamicVO vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(entityName, keyValue);
			XMLUtils.setAttibuteValue(element, attributeName, vo.asString(descFieldName));
		}
		catch(Exception ignored)
		{
		}
	}

	public void gerarNotaRemessa(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;

		try
		{

			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);

			Element notasElement = ctx.getRequestBody().getChild("notas");
			Collection<BigDecimal> notas = XMLUtils.getChildrenContentAsBigDecimalCollection(notasElement, "numeroNota");

			BarramentoRegra barramento = BarramentoRegra.build(CACHelper.class, "regrasCAC.xml", AuthenticationInfo.getCurrent());

			// The rule bus is stored under this key before generation, and its messages are read
			// back after generation has finished.
			ctx.setAttribute("barramento.regras.confirmacao", barramento);

			NotaRemessaHelper remessaHelper = new NotaRemessaHelper();
			remessaHelper.gerarNotasRemessa(notas, false);

			int notasGeradas = remessaHelper.getNotasGeradas();
			int totalNotasRemessa = 0;

			// A negative count is reported as zero.
			if(notasGeradas > 0)
			{
				totalNotasRemessa = notasGeradas;
			}

			Element responseElem = ctx.getBodyElement();

			XMLUtils.addContentElement(responseElem, "totalNotasRemessa", Integer.valueOf(totalNotasRemessa));

			BarramentoRegra.DadosBarramento dadosBarramento = barramento.getDadosBarramento();

			Collection<String> mensagens = dadosBarramento.getMensagens();

			// The avisos element is added only when at least one message exists.
			if(!mensagens.isEmpty())
			{
				Element avisosElem = new Element("avisos");

				for(String mensagem : mensagens)
				{
					Element msgElem = new Element("aviso");

					msgElem.addContent(mensagem);

					avisosElem.addContent(msgElem);
				}

				if(!avisosElem.getChildren().isEmpty())
				{
					responseElem.addContent(avisosElem);
				}
			}

		}
		catch(Exception e)
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	public void importarXmlNotaCompra(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		InputStream xmlNota = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);

			Element notaElement = ctx.getRequestBody().getChild("params");

			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElement, "nuNota");
			boolean produtosJaCadastrados = XMLUtils.getAttributeAsBoolean(notaElement, "produtosJaCadastrados");
			boolean runningTest = XMLUtils.getAttributeAsBoolean(notaElement, "runningTest");
			String chaveSessao = XMLUtils.getAttributeAsString(notaElement, "chaveSessao");
			BigDecimal nuNotaOrig = XMLUtils.getAttributeAsBigDecimal(notaElement, "nuNotaOrig");

			ImportadorXmlNotaCompraHelper importadorXml = new ImportadorXmlNotaCompraHelper();
			importadorXml.setProdsCadastrados(produtosJaCadastrados);
			if (nuNotaOrig != null) {
				importadorXml.setNuNotaOrig(nuNotaOrig);
			}

			importadorXml.setXmlProdFciRespondidos(XMLUtils.getChild(notaElement, "records"));
			importadorXml.setXmlProdsComLote(XMLUtils.getChild(notaElement, "registrosLote"));

			importadorXml.setCodUsuLogado(AuthenticationInfo.getCurrent().getUserID());

			if (!runningTest) {
				HttpSession session = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
				FileItem file = (FileItem) session.getAttribute(chaveSessao);
				if (file == null) {
					throw SKError.registry(TSLevel.ERROR, "COM_E00230", new Exception("Arquivo não encontrado"));
				}
				if (!(file instanceof FileItem)) {
					throw SKError.registry(TSLevel.ERROR, "COM_E00231", new Exception("Erro interno: Arquivo na sessão não é um FileItem."));
				}
				xmlNota = file.getInputStream();
			} else {
				String xmlNotaTest = XMLUtils.getAttributeAsString(notaElement, "notaTest");

				xmlNota = new FileInputStream(new File(xmlNotaTest));
			}

			boolean importarComAcompanhamento = XMLUtils.getAttributeAsBoolean(notaElement, "importarComAcompanhamento");
			boolean removerItensExistentes = XMLUtils.getAttributeAsBoolean(notaElement, "removerItensExistentes");

			Element validacoesElement = importadorXml.importaXml(nuNota, xmlNota, importarComAcompanhamento,
					removerItensExistentes);

			if (validacoesElement != null) {
				ctx.getBodyElement().addContent(validacoesElement);
			}
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			if (xmlNota != null) {
				try {
					xmlNota.close();
				} catch (Exception e) {
				}
			}

			JapeSession.close(hnd);
		}
	}

	public void salvarRelacionamentoProdutoParceiro(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			boolean paramValidarDivContSempre = MGECoreParameter
					.getParameterAsBoolean("com.validar.divergencia.de.controle.importacao.sempre");
			Element params = ctx.getRequestBody().getChild("params");

			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(params, "codEmp");
			Element registrosElem = XMLUtils.getChild(params, "registros");

			List<Element> registros = new ArrayList<Element>();
			if (registrosElem != null) {
				registros = registrosElem.getChildren("registro");
			}

			for (Element registro : registros) {
				boolean incluirRelacionamento = true;
				BigDecimal codProd = XMLUtils.getRequiredContentChildAsBigDecimal(registro, "CODPROD");
				BigDecimal codParc = XMLUtils.getRequiredContentChildAsBigDecimal(registro, "CODPARC");
				String codProParc = XMLUtils.getContentChildAsString(registro, "CODPROPARC");
				String controle = ComercialUtils
						.trimControleEstoque(XMLUtils.getContentChildAsString(registro, "CONTROLE"));
				String unidadeParc = XMLUtils.getContentChildAsString(registro, "UNIDADEPARC");
				String unidade = XMLUtils.getContentChildAsString(registro, "UNIDADE");
				String codbarraparc = XMLUtils.getContentChildAsString(registro, "CODBARRAPARC");
				String descrProdParc = XMLUtils.getContentChildAsString(registro, "DESCRPROPARC");

				if (!StringUtils.isEmpty(descrProdParc)) {
					int fieldSize = DataDictionaryUtils.getFieldMetadata("RelacionamentoParceiroProduto", "DESCRPROPARC").getSize();
					if (descrProdParc.length() > fieldSize) {
						descrProdParc = descrProdParc.substring(0, fieldSize);
					}
				}

				BigDecimal sequencia = BigDecimalUtil.getValueOrZero(resolveSequenciaNullOrZero(codParc, codProd));

				JapeSession.putProperty("configuracoes.cadastro.parceiro.produto.equivalente", Boolean.TRUE);

				String tipContEst = null;
				if (codEmp != null) {
					tipContEst = ComercialUtils.getTipoControleEstoque(codEmp, codProd);
				} else {
					DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codProd);
					tipContEst = produtoVO.asString("TIPCONTEST");
				}

				Collection<Object> paramsProdutoParceiro = new ArrayList<Object>();
				StringBuffer whereProdutoParceiro = new StringBuffer();
				whereProdutoParceiro
						.append("this.CODPROD = ? AND this.CODPARC = ? AND this.CODPROPARC = ? AND this.UNIDADE = ? ");

				if ((codProd == null) || (codParc == null) || (codProParc == null)) {
					throw SKError.registry(TSLevel.ERROR, "COM_E00789", new IllegalArgumentException(
							"Erro interno: Código do produto, Código do Parceiro ou Código do Produto do Parceiro não foi informado no XML!"));
				}

				paramsProdutoParceiro.add(codProd);
				paramsProdutoParceiro.add(codParc);
				paramsProdutoParceiro.add(codProParc);
				paramsProdutoParceiro.add(StringUtils.getNullAsEmpty(unidade));

				boolean considerarCodBarrasParceiro = MGECoreParameter
						.getParameterAsBoolean("com.considera.codbarras.parceiro.importacao.xml");

				if (considerarCodBarrasParceiro) {
					if (StringUtils.isEmpty(codbarraparc)) {
						whereProdutoParceiro.append(" AND this.CODBARRAPARC IS NULL ");
					} else {
						whereProdutoParceiro.append(" AND this.CODBARRAPARC = ? ");
						paramsProdutoParceiro.add(StringUtils.getNullAsEmpty(codbarraparc));
					}
				}

				FinderWrapper finder = new FinderWrapper("RelacionamentoParceiroProduto",
						whereProdutoParceiro.toString(), paramsProdutoParceiro.toArray());
				finder.setOrderBy("this.SEQUENCIA DESC");
				Collection<?> relacionamentos = dwfEntityFacade.findByDynamicFinder(finder);

				// O código do produto no parceiro já está cadastrado
				if (!relacionamentos.isEmpty()) {
					incluirRelacionamento = false;
					PersistentLocalEntity papEntity = (PersistentLocalEntity) relacionamentos.iterator().next();
					DynamicVO papVO = (DynamicVO) papEntity.getValueObject();

					// Somente atualiza o relacionamento se o mesmo não possuir UnidadeParc
					if (StringUtils.isEmpty(papVO.asString("UNIDADEPARC"))) {
						papVO.setProperty("UNIDADEPARC", unidadeParc);

						papEntity.setValueObject((EntityVO) papVO);
					}

				}

				if ((tipContEst != null) && ("N".indexOf(tipContEst) == -1)) {
					if ("L".equals(tipContEst)) {
						// Sem relacionamento cadastrado, o controle fica vazio
						if (relacionamentos.isEmpty()) {
							controle = "";
						}
					} else if (!relacionamentos.isEmpty()) {
						PersistentLocalEntity persistentRelacionamento = (PersistentLocalEntity) relacionamentos
								.iterator().next();
						DynamicVO relacionmentoVO = (DynamicVO) persistentRelacionamento.getValueObject();
						if (!StringUtils.getNullAsEmpty(codbarraparc)
								.equals(StringUtils.getNullAsEmpty(relacionmentoVO.asString("CODBARRAPARC")))) {
							incluirRelacionamentoProdParc(dwfEntityFacade, codProd, codParc, descrProdParc, controle,
									unidadeParc, codProParc, unidade, codbarraparc, sequencia);
						} else if (paramValidarDivContSempre) {
							relacionmentoVO.setProperty("CONTROLE", controle);
							persistentRelacionamento.setValueObject((EntityVO) relacionmentoVO);
						} else if (!controle.equals(
								ComercialUtils.trimControleEstoque(relacionmentoVO.asString("CONTROLE")))) {
							incluirRelacionamentoProdParc(dwfEntityFacade, codProd, codParc, descrProdParc, controle,
									unidadeParc, codProParc, unidade, codbarraparc, sequencia);
						}
					}
				}

				if (incluirRelacionamento) {
					incluirRelacionamentoProdParc(dwfEntityFacade, codProd, codParc, descrProdParc, controle,
							unidadeParc, codProParc, unidade, codbarraparc, sequencia);
				}
			}
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Metodo para buscar produto com controle de estoque pela grade.
	 */
	public void findProdutoContEstGrade(ServiceContext ctx) throws Exception {
		Element entityElement = ctx.getRequestBody().getChild("entity");
		String idGrade = entityElement.getChild("criterio").getAttributeValue("valor");

		String lisConTest = getLisContEst(idGrade);
		Element result = new Element("resultado");
		result.addContent(new Element("LISCONTEST").setText(lisConTest));
		ctx.getBodyElement().addContent(result);

	}

	private String getLisContEst(String idGrade) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		String result = "";
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			FinderWrapper finderGrade = new FinderWrapper("VariacaoDimensaoGrade", "this.IDGRADE = ?", new Object[] {idGrade});
			finderGrade.setOrderBy("IDATB, IDVCL");
			Collection<DynamicVO> colLista = dwfEntityFacade.findByDynamicFinderAsVO(finderGrade);

			Collection<String> lisColuna = new ArrayList<>();
			StringBuffer lisContEst = new StringBuffer();
			int idAtb = -9999;

			for (Iterator iterator = colLista.iterator(); iterator.hasNext();) {
				DynamicVO listaVO = (DynamicVO) iterator.next();

				if (idAtb == -9999) {
					idAtb = listaVO.asInt("IDATB");
				}

				if (listaVO.asInt("IDATB") == idAtb) {
					lisColuna.add(listaVO.asString("DimensaoGrade.ABVATB") + ":" + listaVO.asString("ABVVAR"));
				} else {
					for (String ite : lisColuna) {

						if (lisContEst.length() > 0) {
							lisContEst.append("${nl}");
						}
						lisContEst.append(ite).append("/").append(
								listaVO.asString("DimensaoGrade.ABVATB") + ":" + listaVO.asString("ABVVAR"));
					}
				}

			}
			result = lisContEst.toString();
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
		return result;
	}

	private void incluirRelacionamentoProdParc(EntityFacade dwfEntityFacade, BigDecimal codProd, BigDecimal codParc,
			String descrProdParc, String controle, String unidadeParc, String codProParc, String unidade,
			String codbarraparc, BigDecimal sequencia) throws Exception {
		DynamicVO relacionamentoVO = (DynamicVO) dwfEntityFacade
				.getDefaultValueObjectInstance("RelacionamentoParceiroProduto");
		relacionamentoVO.setProperty("CODPROD", codProd);
		relacionamentoVO.setProperty("CODPARC", codParc);
		relacionamentoVO.setProperty("CONTROLE", controle);
		relacionamentoVO.setProperty("UNIDADEPARC", unidadeParc);
		relacionamentoVO.setProperty("CODPROPARC", codProParc);
		relacionamentoVO.setProperty("UNIDADE", unidade);
		relacionamentoVO.setProperty("CODBARRAPARC", codbarraparc);
		relacionamentoVO.setProperty("SEQUENCIA", sequencia);

		// Se na tag "DESCRPROPARC" vier um valor nulo, grava-se o valor virgem da tabela para esse campo
		if (StringUtils.getEmptyAsNull(descrProdParc) != null) {
			relacionamentoVO.setProperty("DESCRPROPARC", descrProdParc);
		}

		dwfEntityFacade.createEntity("RelacionamentoParceiroProduto", (EntityVO) relacionamentoVO);
	}

	private BigDecimal resolveSequenciaNullOrZero(BigDecimal codParc, BigDecimal codProd) throws Exception {
		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			NativeSql natSql = new NativeSql(jdbc);
			natSql.appendSql("SELECT nullValue(MAX(SEQUENCIA)+1,0) FROM TGFPAP WHERE CODPARC = ? AND CODPROD = ?");

			natSql.addParameter(codParc);
			natSql.addParameter(codProd);

			rs = natSql.executeQuery();

			BigDecimal maxSeq = BigDecimal.ZERO;

			if (rs.next()) {
				maxSeq = rs.getBigDecimal(1);
			}

			return maxSeq;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			if (rs != null) {
				rs.close();
			}
		}
	}

	public void reajustaRateio(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element notasElement = ctx.getRequestBody().getChild("notas");

			Collection<BigDecimal> notas = XMLUtils.getChildrenContentAsBigDecimalCollection(notasElement,
					"numeroNota");
			Collection<DynamicVO> notasVO = dwfEntityFacade
					.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", "$IN{this.NUNOTA}IN$ inCollection[0]", notas));

			for (Iterator<DynamicVO> iterator = notasVO.iterator(); iterator.hasNext();) {
				DynamicVO notaVO = iterator.next();
				CentralCabecalhoNota ccn = new CentralCabecalhoNota();
				ccn.inicializaNota(notaVO);
				if (!ccn.processaRateio()) {
					// removendo o antigo rateio
					dwfEntityFacade.removeByCriteria(new FinderWrapper("RateioRecDesp",
							"this.NUFIN = ? AND this.ORIGEM = 'E'", notaVO.asBigDecimal("NUNOTA")));
					ccn.criarRateioParaNota();
				}
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void getDataPrimeiroVencto(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			CACHelper.setupContext(serviceCtx);

			Element notaEl = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
			BigDecimal nunota = XMLUtils.getRequiredAttributeAsBigDecimal(notaEl, "NUNOTA");
			BigDecimal tipNeg = XMLUtils.getAttributeAsBigDecimal(notaEl, "TIPNEG");
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {nunota});
			if (tipNeg == null) {
				tipNeg = cabVO.asBigDecimal("CODTIPVENDA");
			}

			DynamicVO tpvVO = null;
			if (tipNeg.intValue() != cabVO.asInt("CODTIPVENDA")) {
				tpvVO = ComercialUtils.getTipoNegociacao(tipNeg);
			} else {
				tpvVO = cabVO.asDymamicVO("TipoNegociacao");
			}

			Timestamp dtBaseVct = ComercialUtils.dataBaseVencimento(cabVO.asTimestamp("DTENTSAI"),
					cabVO.asTimestamp("DTFATUR"), cabVO.asTimestamp("DTNEG"), cabVO.asString("TIPMOV"));

			Calendar cal = ComercialUtils.getDataBasePorPeriodo(dwfEntityFacade, tpvVO.asBigDecimal("CODTIPVENDA"),
					dtBaseVct);

			Element respElem = new Element("NOTA");
			if (cal != null) {
				XMLUtils.addAttributeElement(respElem, "USABASEVCTO", "S");
			} else {
				Timestamp primeiroVencimento = CACHelper.getDataPrimeiroVencto(tpvVO, cabVO, dwfEntityFacade);

				SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
				XMLUtils.addContentElement(respElem, "DATAMINFIXAVENC",
						df.format(new Timestamp(TimeUtils.clearTime(primeiroVencimento.getTime()))));

			}
			serviceCtx.getBodyElement().addContent(respElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/*
 * Session bean whose services read note numbers from the request XML and add their result elements
 * to the response body.
 */

	/**
	 * Valida as notas selecionadas para geracao da nota de acompanhamento de cupom fiscal.
	 */
	public void validarNotaAcompanhamentoParaCupomFiscal(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element notasElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");
			Collection<BigDecimal> notas = XMLUtils.getChildrenContentAsBigDecimalCollection(notasElem, "numeroNota");

			BigDecimal antCodParc = BigDecimal.ZERO;
			BigDecimal antCodTopDest = BigDecimal.ZERO;
			BigDecimal antCodEmp = BigDecimal.ZERO;
			DynamicVO notaVo;
			StringBuffer nuCupons = new StringBuffer();
			NativeSql queVarOrig = new NativeSql(jdbc);
			queVarOrig.appendSql(" SELECT DISTINCT CAB.NUNOTA, CAB.NUMNOTA, CAB.DTNEG ");
			queVarOrig.appendSql(" FROM TGFVAR VAR, TGFCAB CAB ");
			queVarOrig.appendSql(" WHERE VAR.NUNOTAORIG = :NUNOTA ");
			queVarOrig.appendSql(" AND VAR.NUNOTAORIG <> VAR.NUNOTA ");
			queVarOrig.appendSql(" AND VAR.NUNOTA = CAB.NUNOTA ");
			queVarOrig.appendSql(" AND CAB.CODTIPOPER = :CODTIPOPER ");
			queVarOrig.appendSql(" AND CAB.TIPMOV IN ('V') ");

			queVarOrig.setReuseStatements(true);

			Iterator<BigDecimal> notasIterator = notas.iterator();
			do {
				if (!notasIterator.hasNext()) {
					break;
				}
				BigDecimal nuNota = notasIterator.next();
				notaVo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

				if ((!notaVo.asDymamicVO("TipoOperacao").asBoolean("CUPOMFISCAL")) && (!"CF".equals(notaVo.asString("SERIENOTA"))) && (!ComercialUtils.ehModeloDocumentoFiscalNFCE(notaVo))
						&& (!ComercialUtils.ehModeloDocumentoFiscalCF_SAT(notaVo))) {
					// Each note must qualify as a fiscal coupon in at least one way: its TOP
					// flagged CUPOMFISCAL, series "CF", NFC-e model or SAT CF-e model. Otherwise
					// the whole batch is rejected.
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00232", new Exception("Nota não tem série \"CF\" e não tem TOP marcada como Cupom Fiscal e não é uma NFCe ou SAT CF-e."));
				}

				if (!"L".equals(notaVo.asString("STATUSNOTA"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00233", new Exception("Nota não confirmada."));
				}

				// A zero value counts as not yet set. A note whose CODPARC is zero does not fix
				// the reference, and the next note's value becomes it. The same applies to the
				// destination TOP and the company checks below.
				if (antCodParc.equals(BigDecimal.ZERO)) {
					antCodParc = notaVo.asBigDecimalOrZero("CODPARC");
				} else if (!antCodParc.equals(notaVo.asBigDecimalOrZero("CODPARC"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00234", new Exception("Não pode agrupar Cupom Fiscal de Parceiros diferentes."));
				}

				if (antCodTopDest.equals(BigDecimal.ZERO)) {
					antCodTopDest = notaVo.asDymamicVO("TipoOperacao").asBigDecimalOrZero("CODTIPOPERDESTINO");
				} else if (!antCodTopDest.equals(notaVo.asDymamicVO("TipoOperacao").asBigDecimalOrZero("CODTIPOPERDESTINO"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00235", new Exception("Não pode agrupar Cupom Fiscal de TOP Destino diferentes."));
				}

				if (antCodEmp.equals(BigDecimal.ZERO)) {
					antCodEmp = notaVo.asBigDecimalOrZero("CODEMP");
				} else if (!antCodEmp.equals(notaVo.asBigDecimalOrZero("CODEMP"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00236", new Exception("Não pode agrupar Cupom Fiscal de Empresas diferentes."));
				}

				if (ComercialUtils.ehModeloDocumentoFiscalNFCE(notaVo)) {
					boolean blockNFAcompNFCePend = notaVo.asBoolean("Empresa.EmpresaFinanceiro.BLQNFACOMPNFCPEND");
					// With the company flag on, an NFC-e passes only if STATUSNFE is "A" or
					// TPEMISNFE is 9.
					if (blockNFAcompNFCePend && (!"A".equalsIgnoreCase(notaVo.asString("STATUSNFE"))) && ((9 != notaVo.asInt("TPEMISNFE")))) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00790",
								new Exception("Não é permitido gerar Acompanhamento de NFC-e não \"Aprovada\" ou que não esteja em \"Contingência Off-Line!\"\nNota de Nro. Único: " + nuNota + "."));
					}
				}

				// The statement is reused, so both parameters are set again for every note.
				// CODTIPOPER comes from the fiscal-import TOP of the note's company.
				queVarOrig.setNamedParameter("NUNOTA", nuNota);
				queVarOrig.setNamedParameter("CODTIPOPER", ComercialUtils.getTopImpFiscal(notaVo.asBigDecimal("CODEMP")).asBigDecimal("CODTIPOPER"));
				ResultSet rsetQueVarOrig = queVarOrig.executeQuery();

				// Any other sale note of that TOP linked to this coupon through TGFVAR means an
				// accompanying note already exists.
				if (rsetQueVarOrig.next()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00237", new Exception("Cupom já tem Nota de Acompanhamento. Número: " + rsetQueVarOrig.getInt("NUMNOTA") + " de " + TimeUtils.formataDDMMYYYY(rsetQueVarOrig.getTimestamp("DTNEG")) + " Número único: " + rsetQueVarOrig.getInt("NUNOTA")));
				}
				// Closed before the next iteration because the prepared statement is shared across
				// notes.
				rsetQueVarOrig.close();

				// Builds a comma list of NUMNOTA in request order, e.g. 101, then "101,102", then
				// "101,102,105".
				if (StringUtils.getEmptyAsNull(nuCupons.toString()) == null) {
					nuCupons.append(notaVo.asBigDecimalOrZero("NUMNOTA").intValue());
				} else {
					nuCupons.append(",").append(notaVo.asBigDecimalOrZero("NUMNOTA").intValue());
				}
			} while (true);

			Element cuponsElement = new Element("cupons");
			XMLUtils.addContentElement(cuponsElement, "nuCupons", nuCupons.toString());
			ctx.getBodyElement().addContent(cuponsElement);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Gera nota de acompanhamento para cupom fiscal.
	 */
	public void geraAcompanhamentoParaCupomFiscal(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element notasElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");
			Collection<BigDecimal> notas = XMLUtils.getChildrenContentAsBigDecimalCollection(notasElem, "numeroNota");
			String nuCupons = XMLUtils.getAttributeAsString(notasElem, "nuCupons");
			CentralFaturamento.ConfiguracaoFaturamento cfgFat = new CentralFaturamento.ConfiguracaoFaturamento();
			CentralFaturamento centralFaturamento = new CentralFaturamento();

			cfgFat.setTipMovDest(" ");
			centralFaturamento.setConfiguracaoFaturamento(cfgFat);
			BigDecimal nunota = centralFaturamento.gerarNotaComplementoCupomFiscal(notas, nuCupons, jdbc);

			Element notaElement = new Element("notaAcompCupomFiscal");
			XMLUtils.addAttributeElement(notaElement, "nuNota", nunota.toString());
			ctx.getBodyElement().addContent(notaElement);
		} catch (Exception e) {
			// Unlike the validation service, failure here rolls back the bean's transaction,
			// because notes may already have been generated.
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}

	/**
	 * Valida multiplas notas com financeiro em nota e verifica a possibilidade de rateio de frete. Caso passe por todas as validacoes deve retornar financeiro base para rateio e outras
	 * informacoes. Caso existam mais de um financeiro para rateio, envia o menor codigo.(nufin base da nota)
	 */
	public void getInfoFreteMultiplasNotas(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			Element notasElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "notas");
			Collection<BigDecimal> notas = new ArrayList<BigDecimal>();
			for (Element notaElem : (List<Element>) notasElem.getChildren("nota")) {
				BigDecimal nunota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "NUNOTA");
				notas.add(nunota);
			}

			// Sorted by NUNOTA, so the note taken at 271 for the returned company and carrier data
			// is the lowest NUNOTA.
			FinderWrapper finder = new FinderWrapper("CabecalhoNota", "$IN{this.NUNOTA}IN$ inCollection[]", new Object[] { notas });
			finder.setOrderBy("this.NUNOTA");
			Collection<DynamicVO> colNotas = dwfEntityFacade.findByDynamicFinderAsVO(finder);

			NativeSql sqlQtdFinFrete = new NativeSql(jdbc);
			sqlQtdFinFrete.setReuseStatements(true);
			sqlQtdFinFrete.appendSql(" SELECT COUNT(NUFIN) AS QTD ");
			sqlQtdFinFrete.appendSql(" FROM TGFFIN ");
			sqlQtdFinFrete.appendSql(" WHERE NUNOTA = :NUNOTA ");
			sqlQtdFinFrete.appendSql("  AND DESDOBDUPL IN ('F', 'K')");

			NativeSql sqlQtdRatFreteNota = new NativeSql(jdbc);
			sqlQtdRatFreteNota.setReuseStatements(true);
			sqlQtdRatFreteNota.appendSql(" SELECT NUFIN ");
			sqlQtdRatFreteNota.appendSql(" FROM TGFFNF ");
			sqlQtdRatFreteNota.appendSql(" WHERE NUNOTA = :NUNOTA ");

			BigDecimal firstCodTransp = null;
			String firstTipFrete = null;
			Map nufinsFreteNotas = new HashMap<BigDecimal, BigDecimal>();
			// Used as an ordered set of distinct NUMCF. The first one in NUNOTA order is returned
			// as numnota, and more than one turns on mostraAvisoVariosConhecFrete.
			Map<BigDecimal, Object> nroConhecimentosFreteMap = new LinkedHashMap<BigDecimal, Object>();
			boolean permiteRateioExtraNota = MGECoreParameter.getParameterAsBoolean("mgecom.permite.rateio.frete.extra.nota.frete.incluso");
			for (DynamicVO notaVO : colNotas) {
				if (notaVO.asBigDecimal("NUMCF") != null) {
					nroConhecimentosFreteMap.put(notaVO.asBigDecimal("NUMCF"), null);
				}
				// With the parameter off, every note must have freight type "N". With it on, this
				// check and validacaoTipoFrete let any type through.
				if (!"N".equals(notaVO.asString("TIPFRETE")) && !permiteRateioExtraNota) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00238", new Exception(
							String.format("Nota %s com tipo de frete diferente! Verifique todas as notas selecionadas devem ter o mesmo tipo de frete igual a 'extra nota'!", notaVO.asBigDecimal("NUNOTA"))));
				}
				if (firstTipFrete == null) {
					firstTipFrete = notaVO.asString("TIPFRETE");
				}

				validacaoTipoFrete(firstTipFrete, notaVO, permiteRateioExtraNota);

				// The reference carrier comes from the first note: CODPARCTRANSPFINAL when the
				// parameter is on and its freight is not "N", otherwise CODPARCTRANSP.
				if (firstCodTransp == null) {
					firstCodTransp = notaVO.asBigDecimalOrZero("CODPARCTRANSP");
					if (permiteRateioExtraNota && !"N".equals(notaVO.asString("TIPFRETE"))) {
						firstCodTransp = notaVO.asBigDecimalOrZero("CODPARCTRANSPFINAL");
					}
				}
				validacaoTransportadora(firstCodTransp, notaVO, permiteRateioExtraNota);

				sqlQtdFinFrete.setNamedParameter("NUNOTA", notaVO.asBigDecimal("NUNOTA"));
				ResultSet rsQtdFinFrete = sqlQtdFinFrete.executeQuery();
				// An existing TGFFIN row with DESDOBDUPL 'F' or 'K' for the note blocks a new
				// freight financial.
				if (rsQtdFinFrete.next() && rsQtdFinFrete.getInt("QTD") > 0) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00239", new Exception(String.format("Já existe financeiro de frete para nota de nro único: %s", notaVO.asBigDecimal("NUNOTA"))));
				}
				rsQtdFinFrete.close();

				sqlQtdRatFreteNota.setNamedParameter("NUNOTA", notaVO.asBigDecimal("NUNOTA"));
				ResultSet rsQtdRatFreteNota = sqlQtdRatFreteNota.executeQuery();
				// Only the first TGFFNF row per note is used. Notes sharing a NUFIN collapse into
				// one entry, and all notes without one share the null key. So {500=11} passes for
				// notes 10 and 11 both in NUFIN 500, but {500=10, null=11} is rejected.
				if (rsQtdRatFreteNota.next()) {
					nufinsFreteNotas.put(rsQtdRatFreteNota.getBigDecimal("NUFIN"), notaVO.asBigDecimal("NUNOTA"));
				} else {
					nufinsFreteNotas.put(null, notaVO.asBigDecimal("NUNOTA"));
				}
				rsQtdRatFreteNota.close();
			}

			// Verificando se ja algumas notas ratearam frete com algum outro financeiro.
			if (nufinsFreteNotas.size() > 1) {
				for (Iterator iter = nufinsFreteNotas.entrySet().iterator(); iter.hasNext();) {
					Map.Entry entry = (Map.Entry) iter.next();
					BigDecimal nufin = (BigDecimal) entry.getKey();
					BigDecimal nunota = (BigDecimal) entry.getValue();
					if (nufin != null) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00240", new Exception(String.format("Nota %s já participa em rateio de frete com o financeiro: %s", nunota, nufin)));
					}
				}
			}

			DynamicVO notaVO = colNotas.iterator().next();

			// Buscando o financeiro de rateio de menor nro unico.
			NativeSql sqlMinNufin = new NativeSql(jdbc);
			sqlMinNufin.appendSql("SELECT MIN(NUFIN) AS NUFIN ");
			sqlMinNufin.appendSql(" FROM TGFFNF ");
			sqlMinNufin.appendSql(" WHERE ");
			sqlMinNufin.appendSql(SQLUtils.buildINClauseByValues("NUNOTA", notas));

			Element infoElem = new Element("info");
			ResultSet rs = sqlMinNufin.executeQuery();
			if (rs.next()) {
				XMLUtils.addAttributeElement(infoElem, "nufinFrete", rs.getBigDecimal("NUFIN"));
			} else {
				XMLUtils.addAttributeElement(infoElem, "nufinFrete", BigDecimal.ZERO);
			}
			rs.close();

			String campoDescricaoEntidadeEmpresa = DataDictionaryUtils.getPresentationField(dwfEntityFacade, "Empresa");
			String campoDescricaoEntidadeParcTransp = DataDictionaryUtils.getPresentationField(dwfEntityFacade, "Transportadora");

			XMLUtils.addAttributeElement(infoElem, "numnota", nroConhecimentosFreteMap.isEmpty() ? BigDecimal.ZERO : nroConhecimentosFreteMap.keySet().iterator().next());
			XMLUtils.addAttributeElement(infoElem, "codemp", notaVO.asBigDecimalOrZero("CODEMP"));
			XMLUtils.addAttributeElement(infoElem, "nomeemp", notaVO.asDymamicVO("Empresa").asString(campoDescricaoEntidadeEmpresa));
			XMLUtils.addAttributeElement(infoElem, "campodescemp", campoDescricaoEntidadeEmpresa);
			XMLUtils.addAttributeElement(infoElem, "codparc", getCodTransportadora(notaVO, permiteRateioExtraNota));
			XMLUtils.addAttributeElement(infoElem, "nomeparc", getDescTransportadora(notaVO, campoDescricaoEntidadeParcTransp, permiteRateioExtraNota));
			XMLUtils.addAttributeElement(infoElem, "campodescparc", campoDescricaoEntidadeParcTransp);
			XMLUtils.addAttributeElement(infoElem, "numcf", notaVO.asBigDecimalOrZero("NUMCF"));
			XMLUtils.addAttributeElement(infoElem, "mostraAvisoVariosConhecFrete", nroConhecimentosFreteMap.size() > 1 ? "S" : "N");

			serviceCtx.getBodyElement().addContent(infoElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Uses the final carrier's description only when the parameter is on and the freight is
	 * included. Otherwise it uses the regular carrier.
	 */
	protected String getDescTransportadora(DynamicVO notaVO, String campoDescricaoEntidadeParcTransp, boolean permiteRateioExtraNota) {
		if (permiteRateioExtraNota && isFreteIncluso(notaVO)) {
			return notaVO.asDymamicVO("TransportadoraFinal").asString(campoDescricaoEntidadeParcTransp);
		}
		return notaVO.asDymamicVO("Transportadora").asString(campoDescricaoEntidadeParcTransp);
	}

	/**
	 * Same carrier choice as getDescTransportadora, returning the code.
	 */
	protected BigDecimal getCodTransportadora(DynamicVO notaVO, boolean permiteRateioExtraNota) {
		if (permiteRateioExtraNota && isFreteIncluso(notaVO)) {
			return notaVO.asBigDecimal("CODPARCTRANSPFINAL");
		}
		return notaVO.asBigDecimal("CODPARCTRANSP");
	}

	/**
	 * Checks only when the parameter is off. The first test requires the reference type to be "N".
	 * The second then requires the current note to match it.
	 */
	protected void validacaoTipoFrete(String tipFreteAnt, DynamicVO notaVO, Boolean permiteRateioExtraNota) throws Exception {
		// Somente para tratar essa situação se opção estiver desligada.
		if (!permiteRateioExtraNota) {
			if (!"N".equals(tipFreteAnt)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00241", new Exception(String.format("A nota %s deve ter o tipo do frete igual a extra nota.", notaVO.asBigDecimal("NUNOTA"))));
			}

			if ("N".equals(tipFreteAnt) && !tipFreteAnt.equals(notaVO.asString("TIPFRETE"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00242", new Exception(
						String.format("Nota %s com tipo de frete diferente! Verifique todas as notas selecionadas devem ter o mesmo tipo de frete igual a 'extra nota'!", notaVO.asBigDecimal("NUNOTA"))));
			}
		}
	}

	@SuppressWarnings("rawtypes")

	/**
	 * Checks one note against the carrier already used by earlier notes. An empty codTransp skips
	 * the cross-note comparison.
	 */
	protected void validacaoTransportadora(BigDecimal codTransp, DynamicVO notaVO, Boolean permiteRateioExtraNota) throws Exception {
		BigDecimal codParcTranspUsado = notaVO.asBigDecimal("CODPARCTRANSP");

		if (BigDecimalUtil.isEmpty(notaVO.asBigDecimal("CODPARCTRANSP")))
			throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00243", new Exception(
					String.format("Nota %s não possui Transportadora cadastrada! " +
							"Para todas as notas selecionadas é necessário informar a Transportadora!", notaVO.asBigDecimal("NUNOTA"))));

		// A final carrier is accepted only when TIPFRETE is "S".
		if (!BigDecimalUtil.isEmpty(notaVO.asBigDecimal("CODPARCTRANSPFINAL")) && !isFreteIncluso(notaVO))
			throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00244", new Exception(
					String.format("Nota %s possui frete 'Extra Nota' e possui Transportadora Final cadastrada! " +
							"Para notas com tipo de frete 'Extra Nota' a Transportadora Final não pode ser informada!", notaVO.asBigDecimal("NUNOTA"))));

		// With rateio allowed and freight included, the final carrier is the one compared.
		// Otherwise CODPARCTRANSP is compared.
		if (permiteRateioExtraNota && isFreteIncluso(notaVO)) {
			if (BigDecimalUtil.isEmpty(notaVO.asBigDecimal("CODPARCTRANSPFINAL")))
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00245", new Exception(
						String.format("Nota %s possui frete incluso e não possui Transportadora Final cadastrada! " +
								"Para notas com tipo de frete 'Incluso' é necessário informar a Transportadora Final!", notaVO.asBigDecimal("NUNOTA"))));

			codParcTranspUsado = notaVO.asBigDecimal("CODPARCTRANSPFINAL");
		}

		if (!BigDecimalUtil.isEmpty(codTransp) && codTransp.compareTo(codParcTranspUsado) != 0)
			throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00246", new Exception(
					String.format("Nota %s com transportadora diferente! É necessário que a transportadora utilizada para o Frete Extra Nota seja igual em todas as notas selecionadas.",
							notaVO.asBigDecimal("NUNOTA"))));

	}

	/**
	 * Only "S" counts as included; null or any other value is extra-note freight.
	 */
	protected boolean isFreteIncluso(DynamicVO notaVO) {
		return "S".equals(notaVO.asString("TIPFRETE"));
	}

	public void incluirAlterarConhecimentoFrete(ServiceContext serviceCtx) throws MGEModelException {
		try {
			boolean isRatICMSFretCTE = MGECoreParameter.getParameterAsBoolean("mge.comercial.cte.ratear.icms.frete");

			Element paramsElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "params");
			Element freteElem = XMLUtils.getRequiredChild(paramsElem, "frete");
			Element notasElem = XMLUtils.getRequiredChild(paramsElem, "notas");

			// Missing bill attributes become zero, so an absent VLRFRETE must be matched by notes
			// totalling zero.
			BigDecimal nufinFrete = XMLUtils.getAttributeAsBigDecimalOrZero(freteElem, "NUFIN");
			BigDecimal vlrFrete = XMLUtils.getAttributeAsBigDecimalOrZero(freteElem, "VLRFRETE");
			BigDecimal nroConhecFrete = XMLUtils.getAttributeAsBigDecimalOrZero(freteElem, "NUMCF");

			Collection<CACHelper.NotasConhecimentoFrete> notas = new ArrayList();
			BigDecimal totFreteRateado = BigDecimal.ZERO;
			for (Element notaElem : (List<Element>) notasElem.getChildren("nota")) {
				CACHelper.NotasConhecimentoFrete nota = new CACHelper.NotasConhecimentoFrete();
				nota.nunota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "NUNOTA");
				nota.vlrfrete = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "VLRFRETE");
				// The ICMS base and value per note are required only when this parameter is on;
				// otherwise they stay unset.
				if (isRatICMSFretCTE) {
					nota.baseIcmsFrete = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "BASEICMSFRETE");
					nota.icmsFrete = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "ICMSFRETE");
				}
				totFreteRateado = totFreteRateado.add(nota.vlrfrete);
				notas.add(nota);
			}

			// Compares as double so scale is ignored: 150.0 and 150.00 match. The note values must
			// add up to the bill total; with no notes this passes only when VLRFRETE is zero or
			// absent.
			if (totFreteRateado.doubleValue() != vlrFrete.doubleValue())
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00247", new Exception("Total de frete das notas não corresponde ao total do Conhecimento de Frete."));

			CACHelper cacHelper = new CACHelper();
			cacHelper.incluirAlterarConhecimentoFrete(notas, nufinFrete, vlrFrete, nroConhecFrete);
		} catch (Exception e) {
			// Every failure, validation errors included, goes through rollback before reaching the
			// caller.
			throwsMGEExceptionRollingBack(e);
		}
	}

	public void incluirAlterarDesenhoChapas(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			CACHelper.setupContext(serviceCtx);
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			PersistentLocalEntity persistent = null;
			DynamicVO desenhoVO = null;

			Element paramsElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "params");

			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(paramsElem, "NUNOTA");
			BigDecimal sequencia = XMLUtils.getAttributeAsBigDecimal(paramsElem, "SEQUENCIA");
			BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(paramsElem, "CODPROD");
			String unidadeMedida = XMLUtils.getAttributeAsString(paramsElem, "UNIDADE");
			// Any unit other than "CM", including a missing one, is treated as millimetres.
			BigDecimal diametroExt = this.convertToMeter(XMLUtils.getAttributeAsBigDecimalOrZero(paramsElem, "DIAMETROEXT"), unidadeMedida);
			BigDecimal diametroInt = this.convertToMeter(XMLUtils.getAttributeAsBigDecimalOrZero(paramsElem, "DIAMETROINT"), unidadeMedida);
			BigDecimal comprimento = this.convertToMeter(XMLUtils.getAttributeAsBigDecimalOrZero(paramsElem, "COMPRIMENTO"), unidadeMedida);
			BigDecimal comprimentoOrelha1 = this.convertToMeter(XMLUtils.getAttributeAsBigDecimalOrZero(paramsElem, "COMPRIMENTOORELHA1"), unidadeMedida);
			BigDecimal comprimentoOrelha2 = this.convertToMeter(XMLUtils.getAttributeAsBigDecimalOrZero(paramsElem, "COMPRIMENTOORELHA2"), unidadeMedida);
			BigDecimal diametroCinta = this.convertToMeter(XMLUtils.getAttributeAsBigDecimalOrZero(paramsElem, "DIAMETROCINTA"), unidadeMedida);
			String strTipo = XMLUtils.getAttributeAsString(paramsElem, "TIPO");
			BigDecimal qtdPecas = XMLUtils.getAttributeAsBigDecimal(paramsElem, "QTD");
			BigDecimal qtdMaterial = BigDecimal.ZERO;

			Element faces = null;

			// Calcula a quantidade necessária, dependendo do desenho
			if ("D".equals(strTipo)) {
				// Disc area πd²/4 in m². Example: 100 mm → 0.1 m → 0.007854 m².
				qtdMaterial = BigDecimal.valueOf(Math.PI).multiply(BigDecimal.valueOf(Math.pow(diametroExt.doubleValue(), 2))).divide(BigDecimal.valueOf(4),
						BigDecimalUtil.MATH_CTX);
			} else if ("A".equals(strTipo)) {
				// Ring area needs the outer diameter to be strictly larger, or the area would be
				// zero or negative.
				if (diametroExt.doubleValue() <= diametroInt.doubleValue())
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00249", new Exception(
							"Diâmetro externo precisa ser maior do que o diâmetro interno.\nNão é possível fazer o cálculo da área do desenho."));

				qtdMaterial = BigDecimal.valueOf(Math.PI).multiply(BigDecimal.valueOf(Math.pow(diametroExt.doubleValue(), 2) - Math.pow(diametroInt.doubleValue(), 2)))
						.divide(BigDecimal.valueOf(4), BigDecimalUtil.MATH_CTX);
			} else if ("B".equals(strTipo) || "C".equals(strTipo)) {
				// Types B and C need the faces element. Type C gives an area (length × total
				// width); type B uses the total width alone.
				faces = paramsElem.getChild("facesChapas");
				if (faces == null)
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00248",
							new Exception("Para o cálculo da área da chapa ou comprimento de vergalhão dobrado é necessário informar pelo menos uma face com a lagura válida."));

				// Soma a largura das faces
				BigDecimal largura = BigDecimal.ZERO;
				for (Element face : (List<Element>) faces.getChildren("face")) {
					largura = largura.add(XMLUtils.getAttributeAsBigDecimalOrZero(face, "LARGURA"));
				}
				// Widths are summed in the request unit and converted once.
				largura = this.convertToMeter(largura, unidadeMedida);

				if ("C".equals(strTipo)) {
					qtdMaterial = comprimento.multiply(largura);
				} else {
					qtdMaterial = largura;
				}
			} else if ("V".equals(strTipo)) {
				// Fórmula = 2 * PI * (DiametroCinta / 2) + ComprimentoOrelha1 + ComprimentoOrelha2
				qtdMaterial = BigDecimal.valueOf(2).multiply(BigDecimal.valueOf(Math.PI))
						.multiply(diametroCinta.divide(BigDecimal.valueOf(2), BigDecimalUtil.MATH_CTX));
				// Circumference plus both ear lengths. Example: 0.2 m strap → 0.6283 m + ears.
				qtdMaterial = qtdMaterial.add(comprimentoOrelha1).add(comprimentoOrelha2);
			}

			// Pega o decimal da quantidade e o peso líquido do produto
			DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codProd);
			int decimais = produtoVO.asInt("DECQTD");

			String nomeCampo = "Peso liq.";
			BigDecimal pesoLiq = null;
			// The custom weight-per-area field wins whenever the entity has it, even if it is
			// zero. The error below then shows that field's description instead of "Peso liq.".
			if (produtoVO.containsProperty("AD_PESOPORMQ")) {
				pesoLiq = produtoVO.asBigDecimalOrZero("AD_PESOPORMQ");
				nomeCampo = DataDictionaryUtils.getFieldMetadata("Produto", "AD_PESOPORMQ").getDescription();
			} else {
				pesoLiq = produtoVO.asBigDecimalOrZero("PESOLIQ");
			}

			if (pesoLiq.doubleValue() <= 0)
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00250", new Exception("O peso líquido do produto está com valor incorreto. Verifique o cadastro do produto.\n"
						+ nomeCampo + " = " + pesoLiq));

			// Rounds to the product's DECQTD before multiplying by pieces. Example: 0.0314 m² ×
			// 7.85 = 0.24649, rounded to 2 decimals = 0.25, × 3 pieces = 0.75 rather than 0.73947.
			qtdMaterial = BigDecimalUtil.getRounded(qtdMaterial.multiply(pesoLiq), decimais);

			// Multiplica pela quantidade de peças
			qtdMaterial = qtdMaterial.multiply(qtdPecas);

			// Also fails for an unknown TIPO, which leaves the quantity at zero, and for a zero or
			// negative QTD.
			if (qtdMaterial.doubleValue() <= 0)
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00251",
						new Exception("A quantidade negociada não está com um valor válido, verifique as informações do desenho.\nQuantidade = " + qtdMaterial));

			// Insere/Altera o ItemNota com a quantidade calculada
			Element itensElem = new Element("itens");
			Element itemElem = new Element("item");
			itemElem.addContent(new Element("NUNOTA").setText(nuNota.toString()));
			itemElem.addContent(new Element("SEQUENCIA").setText(sequencia == null ? null : sequencia.toString()));
			itemElem.addContent(new Element("CODPROD").setText(codProd.toString()));
			itemElem.addContent(new Element("QTDNEG").setText(qtdMaterial.toString()));
			itensElem.addContent(itemElem);

			CACHelper cacHelper = new CACHelper();
			BarramentoRegra.DadosBarramento dadosBarramento = cacHelper.incluirAlterarItem(nuNota, serviceCtx, itensElem, true);

			// SEQUENCIA is read back from the first key the item operation touched, because it may
			// have been sent empty and then only exists after insertion. Everything below is keyed
			// by this value.
			DynamicVO itemNotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", (EntityPrimaryKey) dadosBarramento.getPksEnvolvidas().iterator().next());
			sequencia = itemNotaVO.asBigDecimal("SEQUENCIA");

			// Insere/Altera um DetalheDesenhoChapas
			try {
				// Updates the existing drawing detail for the note and sequence, or creates one
				// keyed by them when none exists.
				persistent = dwfEntityFacade.findEntityByPrimaryKey("DetalheDesenhoChapas", new Object[] { nuNota, sequencia });
				desenhoVO = (DynamicVO) persistent.getValueObject();
				this.preencheCamposDesenhoChapas(desenhoVO, paramsElem);
				persistent.setValueObject((EntityVO) desenhoVO);
			} catch (FinderException fe) {
				desenhoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("DetalheDesenhoChapas");
				desenhoVO.setProperty("NUNOTA", nuNota);
				desenhoVO.setProperty("SEQUENCIA", sequencia);
				this.preencheCamposDesenhoChapas(desenhoVO, paramsElem);
				dwfEntityFacade.createEntity("DetalheDesenhoChapas", (EntityVO) desenhoVO);
			}

			// Remove e insere novamente as faces
			if (faces != null) {
				// All faces of this item are deleted first so the stored set matches the request;
				// faces left out of the request do not survive.
				dwfEntityFacade.removeByCriteria(new FinderWrapper("FacesChapa", "this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[] { nuNota, sequencia }));
				for (Element face : (List<Element>) faces.getChildren("face")) {
					try {
						persistent = dwfEntityFacade.findEntityByPrimaryKey("FacesChapa", new Object[] { nuNota, sequencia, XMLUtils.getAttributeAsBigDecimal(face, "CODFACE") });
						DynamicVO faceChapaVO = (DynamicVO) persistent.getValueObject();
						faceChapaVO.setProperty("LARGURA", XMLUtils.getAttributeAsBigDecimal(face, "LARGURA"));
						faceChapaVO.setProperty("ANGULO", XMLUtils.getAttributeAsBigDecimal(face, "ANGULO"));
						persistent.setValueObject((EntityVO) faceChapaVO);
					} catch (FinderException fe) {
						DynamicVO faceChapaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("FacesChapa");
						faceChapaVO.setProperty("NUNOTA", nuNota);
						faceChapaVO.setProperty("SEQUENCIA", sequencia);
						faceChapaVO.setProperty("CODFACE", XMLUtils.getAttributeAsBigDecimal(face, "CODFACE"));
						faceChapaVO.setProperty("LARGURA", XMLUtils.getAttributeAsBigDecimal(face, "LARGURA"));
						faceChapaVO.setProperty("ANGULO", XMLUtils.getAttributeAsBigDecimal(face, "ANGULO"));
						dwfEntityFacade.createEntity("FacesChapa", (EntityVO) faceChapaVO);
					}
				}
			}

			// Returns the effective sequence so the caller learns the one assigned to a new item.
			XMLUtils.addContentElement(serviceCtx.getBodyElement(), "sequencia", sequencia);
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			// Closing in finally releases the session on both success and failure.
			JapeSession.close(hnd);
		}
	}

	/**
	 * Retorna o valor em metros, de acordo com a unidade de medida fornecida (milímetro ou centímetro)
	 * @param number é o número a ser convertido
	 * @param unidadeMedida é a unidade de medida do número
	 * @return número em metros
	 */
	private BigDecimal convertToMeter(BigDecimal number, String unidadeMedida) {
		// Only the exact "CM" selects centimetres; see the millimetre default below.
		if ("CM".equals(unidadeMedida))
			return this.convertCentimeterToMeter(number);

		return this.convertMillimeterToMeter(number);
	}

	/**
	 * Método auxiliar para padronizar a conversão de milímetros em metros
	 * @param number valor em mm a ser convertido em m
	 * @return valor em m
	 */
	private BigDecimal convertMillimeterToMeter(BigDecimal number) {
		// Example: 250 mm × 0.001 = 0.250 m.
		return number.multiply(BigDecimal.valueOf(0.001));
	}

	/**
	 * Método auxiliar para padronizar a conversão de centímetros em metros
	 * @param number valor em cm a ser convertido em m
	 * @return valor em m
	 */
	private BigDecimal convertCentimeterToMeter(BigDecimal number) {
		// Example: 25 cm × 0.01 = 0.25 m.
		return number.multiply(BigDecimal.valueOf(0.01));
	}

	/**
	 * Preenche os campos do VO de DetalheDesenhoChapas a partir dos parâmetros recebidos
	 */
	private void preencheCamposDesenhoChapas(DynamicVO desenhoVO, Element paramsElem) throws Exception {
		// The drawing bytes are stored only when decoding yields a value, so an update without
		// drawing content keeps the previous one.
		byte[] desenho = Base64Impl.decode(XMLUtils.getContentChildAsString(paramsElem, "desenho"));

		desenhoVO.setProperty("NOME", XMLUtils.getAttributeAsString(paramsElem, "NOME"));
		desenhoVO.setProperty("NOMEELEMENTO", XMLUtils.getAttributeAsString(paramsElem, "NOMEELEMENTO"));
		desenhoVO.setProperty("CODPROD", XMLUtils.getAttributeAsBigDecimal(paramsElem, "CODPROD"));
		desenhoVO.setProperty("QTD", XMLUtils.getAttributeAsBigDecimal(paramsElem, "QTD"));
		desenhoVO.setProperty("TIPO", XMLUtils.getAttributeAsString(paramsElem, "TIPO"));
		desenhoVO.setProperty("CODPECA", XMLUtils.getAttributeAsBigDecimal(paramsElem, "CODPECA"));
		desenhoVO.setProperty("UNIDADE", XMLUtils.getAttributeAsString(paramsElem, "UNIDADE"));

		if (desenho != null)
			desenhoVO.setProperty("DESENHO", desenho);

		// Measurements are stored as received, in the unit saved in UNIDADE, not in metres. Absent
		// ones are left untouched, so an update keeps the earlier values.
		if (XMLUtils.getAttributeAsBigDecimal(paramsElem, "DIAMETROEXT") != null)
			desenhoVO.setProperty("DIAMETROEXT", XMLUtils.getAttributeAsBigDecimal(paramsElem, "DIAMETROEXT"));

		if (XMLUtils.getAttributeAsBigDecimal(paramsElem, "DIAMETROINT") != null)
			desenhoVO.setProperty("DIAMETROINT", XMLUtils.getAttributeAsBigDecimal(paramsElem, "DIAMETROINT"));

		if (XMLUtils.getAttributeAsBigDecimal(paramsElem, "COMPRIMENTOORELHA1") != null)
			desenhoVO.setProperty("COMPRIMENTOORELHA1", XMLUtils.getAttributeAsBigDecimal(paramsElem, "COMPRIMENTOORELHA1"));

		if (XMLUtils.getAttributeAsBigDecimal(paramsElem, "COMPRIMENTOORELHA2") != null)
			desenhoVO.setProperty("COMPRIMENTOORELHA2", XMLUtils.getAttributeAsBigDecimal(paramsElem, "COMPRIMENTOORELHA2"));

		if (XMLUtils.getAttributeAsBigDecimal(paramsElem, "COMPRIMENTO") != null)
			desenhoVO.setProperty("COMPRIMENTO", XMLUtils.getAttributeAsBigDecimal(paramsElem, "COMPRIMENTO"));

		if (XMLUtils.getAttributeAsBigDecimal(paramsElem, "DIAMETROCINTA") != null)
			desenhoVO.setProperty("DIAMETROCINTA", XMLUtils.getAttributeAsBigDecimal(paramsElem, "DIAMETROCINTA"));
	}

	/*
 * Service entry points. Each one opens a JapeSession and closes it in finally. Errors reach the
 * caller as MGEModelException.
 */

    /**
     * Replaces the taxes of a note, or of one item, with copies of the taxes on the linked origin
     * items. It answers with the number of rows copied.
     */
    public void copiarImpostosNFOrigem(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            CACHelper.setupContext(serviceCtx);
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Element paramsElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "params");
            BigDecimal nuNota    = XMLUtils.getAttributeAsBigDecimal(paramsElem, "NUNOTA");
            BigDecimal sequencia = XMLUtils.getAttributeAsBigDecimal(paramsElem, "SEQUENCIA");

            DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
            // The note must pass this modification check before any tax row is deleted.
            ComercialUtils.podeModificarNota(cabVO, "CabecalhoNota", false, true);

            // Existing taxes of the target are deleted before copying. A SEQUENCIA of 0 clears
            // every item of the note, and any other value clears only that item. Together with the
            // NOT EXISTS below, this means the first origin copied for an item wins for each
            // CODIMP/CODINC pair.
            dwfEntityFacade.removeByCriteria(new FinderWrapper("ImpostoItemNota", "this.NUNOTA = ? AND (? = 0 OR this.SEQUENCIA = ?)", new Object[]{
                    nuNota, sequencia, sequencia }));

            // Links where NUNOTAORIG equals NUNOTA are skipped, so a note never copies taxes from
            // itself.
            FinderWrapper finderVar = new FinderWrapper("CompraVendavariosPedido",
                    "this.NUNOTA = ? AND (? = 0 OR this.SEQUENCIA = ?) AND this.NUNOTA <> this.NUNOTAORIG", new Object[]{ nuNota,
                            sequencia, sequencia }
            );
            Collection<?> buscaTgfVar = dwfEntityFacade.findByDynamicFinderAsVO(finderVar);

            StringBuffer whereDinOrig = new StringBuffer();
            whereDinOrig.append("this.NUNOTA = ? ");
            whereDinOrig.append("AND this.SEQUENCIA = ? ");
            // Placeholder order matters: origin note and item come first, destination note and
            // item last. The params array below is built in that order.
            whereDinOrig.append("AND NOT EXISTS (SELECT D2.NUNOTA FROM TGFDIN D2 WHERE D2.NUNOTA = ? ");
            whereDinOrig.append("                AND D2.SEQUENCIA = ? ");
            // Rows created by an earlier link in this same loop count as existing. If two origins
            // feed one destination item, a tax already copied is not copied again.
            whereDinOrig.append("                AND D2.CODIMP = this.CODIMP ");
            whereDinOrig.append("                AND D2.CODINC = this.CODINC) ");

            BigDecimal usuarioLogado = AuthenticationInfo.getCurrent().getUserID();

            FinderWrapper finderDinOrigem = new FinderWrapper("ImpostoItemNota", whereDinOrig.toString());
            // -1 removes the row limit, so every origin tax of the item is read.
            finderDinOrigem.setMaxResults(-1);

            int qtdDinGeradas = 0;

            Iterator<?> iteVar = buscaTgfVar.iterator();

            while (iteVar.hasNext()) {

                DynamicVO variosPedidosVO = (DynamicVO) iteVar.next();

                // Origin keys fill the first two placeholders and destination keys the last two,
                // matching whereDinOrig.
                Object[] params = new Object[] { variosPedidosVO.asBigDecimal("NUNOTAORIG"),
                        variosPedidosVO.asBigDecimal("SEQUENCIAORIG"), variosPedidosVO.asBigDecimal("NUNOTA"),
                        variosPedidosVO.asBigDecimal("SEQUENCIA") };

                finderDinOrigem.setFinderArguments(params);

                Collection<?> impostosItemNota = dwfEntityFacade.findByDynamicFinderAsVO(finderDinOrigem);

                Iterator<?> iteratorDin = impostosItemNota.iterator();

                while (iteratorDin.hasNext()) {
                    DynamicVO dinOrigVO = (DynamicVO) iteratorDin.next();
                    DynamicVO dinDestVO = dinOrigVO.buildClone();

                    // The key and references are cleared so createEntity inserts a new row.
                    // Keeping them would point back at the origin tax row.
                    dinDestVO.setPrimaryKey(null);
                    dinDestVO.clearReferences();

                    dinDestVO.setProperty("NUNOTA",    variosPedidosVO.asBigDecimal("NUNOTA"));
                    dinDestVO.setProperty("SEQUENCIA", variosPedidosVO.asBigDecimal("SEQUENCIA"));
                    dinDestVO.setProperty("CODUSU",    usuarioLogado);
                    dinDestVO.setProperty("DHALTER",   new Timestamp(System.currentTimeMillis()));

                    dwfEntityFacade.createEntity("ImpostoItemNota", (EntityVO) dinDestVO);

                    qtdDinGeradas++;
                }
            }

            // When nothing was copied, this raises an error after the delete has run. The error
            // goes through throwsMGEExceptionRollingBack instead of returning a count of zero.
            if (qtdDinGeradas > 0) {
                XMLUtils.addContentElement(serviceCtx.getBodyElement(), "qtdLinhas", qtdDinGeradas);
            } else {
                throw SKError.registry(TSLevel.ERROR, "COM_E00252", new Exception("Nota de Origem não foi encontrada para copiar os" +
                        " impostos ou não há impostos na nota de origem."));
            }

        }
        catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        }
        finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Only codBarras is required. The other filters may be absent and are passed on as read.
     */
    public void getProdutoPorCodigoBarras(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            Element paramsElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "params");
            String codBarras  = XMLUtils.getRequiredAttributeAsString(paramsElem, "codBarras");
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
            Timestamp dtNeg   = XMLUtils.getAttributeAsTimestamp(paramsElem, "dtNeg");
            String controle   = XMLUtils.getAttributeAsString(paramsElem, "controle");
            BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(paramsElem, "nuNota");

            LancadorItensCodigoBarrasHelper helper = new LancadorItensCodigoBarrasHelper(serviceCtx);
            serviceCtx.getBodyElement().addContent(helper.getProdutoPorCodigoBarras(codBarras, codEmp, dtNeg, controle, nuNota));
        }
        catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        }
        finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Adds scanned items to a note, either by raising the quantity on a matching line or by
     * creating a new one, then sends all of them through CACHelper in one call.
     */
    public void salvarProdutoPorCodigoBarras(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element paramsElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "params");
            CACHelper.setupTxProperties(paramsElem.getChild("txProperties"));

            BigDecimal nuNota         = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "nuNota");
            BigDecimal codLocalDestino = XMLUtils.getAttributeAsBigDecimal(paramsElem, "localDestino");

            DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
            DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
            boolean paramAceitaProdutoRepetido = MGECoreParameter.getParameterAsBoolean("com.aceita.produto.repetido");
            // PRODREP on the TOP overrides the global parameter only when it is set, and only "S"
            // counts as yes. A null PRODREP falls back to com.aceita.produto.repetido.
            boolean topAceitaProdutoRepetido = (topVO.getProperty("PRODREP") == null) ? paramAceitaProdutoRepetido :
                    "S".equals(topVO.asString("PRODREP"));

            Element itensElem = XMLUtils.getRequiredChild(paramsElem, "itens");
            @SuppressWarnings("unchecked")
            Collection<Element> itens = itensElem.getChildren();

            Collection<PrePersistEntityState> itensNotaProcessados = new ArrayList<PrePersistEntityState>();

            for (Element itemElem : itens) {
                // Missing CODPROD, CODLOCAL or QUANTIDADE become zero, so the finder above
                // searches with 0 and not null.
                BigDecimal codProd            = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(itemElem, "CODPROD"));
                BigDecimal codLocal           = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(itemElem, "CODLOCAL"));
                String controle               = ComercialUtils.trimControleEstoque(XMLUtils.getContentChildAsString(itemElem, "CONTROLE"));
                String codVol                 = XMLUtils.getContentChildAsString(itemElem, "CODVOL");
                BigDecimal qtd                = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(itemElem, "QUANTIDADE"));
                String usaLocal               = XMLUtils.getContentChildAsString(itemElem, "USALOCAL");

                DynamicVO itemNotaOldVO = null;
                DynamicVO itemNotaVO = null;
                PersistentLocalEntity itemNota = null;

                Collection<PersistentLocalEntity> itensNota = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota",
                        "this.NUNOTA = ? and this.CODPROD = ? and this.CODLOCALORIG = ? and this.CONTROLE = ?", new Object[] { nuNota,
                        codProd, codLocal, controle }));
                // When repeats are accepted, every scan creates a new line, even if a matching
                // line already exists.
                if (itensNota.isEmpty() || topAceitaProdutoRepetido) {
                    itemNotaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
                    itemNotaVO.setProperty("CODPROD", codProd);
                    itemNotaVO.setProperty("CODLOCALORIG", codLocal);
                    itemNotaVO.setProperty("CONTROLE", controle);
                }
                else {
                    // If several lines match, only the first one returned gets the added quantity.
                    itemNota = itensNota.iterator().next();
                    itemNotaOldVO = (DynamicVO) itemNota.getValueObject();
                    itemNotaVO = itemNotaOldVO.buildClone();
                }
                // CODLOCALDEST is set only when USALOCAL is "S" and a non-zero destination was
                // sent. A missing destination is treated as zero.
                if (("S".equals(usaLocal)) && (BigDecimalUtil.getValueOrZero(codLocalDestino).longValue() != 0)) {
                    itemNotaVO.setProperty("CODLOCALDEST", codLocalDestino);
                }
                // Enabled before the setProperty calls below, so those properties are accepted on
                // this VO.
                itemNotaVO.setAceptTransientProperties(true);
                itemNotaVO.setProperty("NUNOTA",     nuNota);
                // An empty CODVOL is stored as null.
                itemNotaVO.setProperty("CODVOL",     StringUtils.getEmptyAsNull(codVol));
                // The scanned quantity is added to the current QTDNEG. For example, an existing
                // line with 3 and a scan of 2 ends at 5. A new line starts from its default plus
                // qtd.
                itemNotaVO.setProperty("QTDNEG",     itemNotaVO.asBigDecimalOrZero("QTDNEG").add(qtd));
                itemNotaVO.setProperty("INCLUIDOPORCODBARRA", "true");

                itensNotaProcessados.add(PrePersistEntityState.build(dwfEntityFacade, "ItemNota", itemNotaVO, itemNotaOldVO,
                        itemNota));
            }

            // With no itens children, nothing is saved and no result is added to the body.
            if (!itensNotaProcessados.isEmpty()) {
                CACHelper cacHelper = new CACHelper();
                cacHelper.addIncluirAlterarListener(new LoteAutomaticoHelper());
                cacHelper.setAplicarDescontoUnidadesAlternativas(true);
                // Set before incluirAlterarItem so the call runs with this property in the session
                // context.
                JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);

                BarramentoRegra.DadosBarramento dadosBarramento = cacHelper.incluirAlterarItem(nuNota, ServiceContext.getCurrent(),
                        itensNotaProcessados, true);
                EntityDAO itemDAO = dwfEntityFacade.getDAOInstance("ItemNota");
                CACHelper.montaResultado(dadosBarramento, itemDAO, serviceCtx);
            }

        }
        catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        }
        finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Builds the EDI file for the note numbers listed under notas.
     */
    public void gerarEDI(ServiceContext serviceCtx) throws Exception {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            // -1 lifts the finder row limit for this session, so large selections are not cut
            // short.
            hnd.setFindersMaxRows(-1);

            Element notasElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "notas");
            Collection<BigDecimal> notasSelecionadas = new ArrayList<BigDecimal>();
            // Only children named "nota" are read. Other children of notas are ignored.
            for (Element notaElem : (Collection<Element>) notasElem.getChildren("nota")) {
                notasSelecionadas.add(XMLUtils.getContentAsBigDecimal(notaElem));
            }

            CACHelper cacHelper = new CACHelper();
            cacHelper.gerarArquivoEDI(notasSelecionadas, serviceCtx, true);
        }
        catch (Exception e) {
            MGEModelException.throwMe(e);
        }
        finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Returns the price table that the note's TOP resolves for its company and project.
     */
    public void getPrecificacaoPelaTop(ServiceContext serviceCtx) throws Exception {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            BigDecimal nuNota = XMLUtils.getRequiredContentChildAsBigDecimal(serviceCtx.getRequestBody(), "nuNota");
            DynamicVO cabVo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

            // A TOP without a price table returns an empty body, with no precificacaoPelaTop
            // element.
            if (!PrecificadorTopHelper.topTemTabelaDePreco(cabVo.asBigDecimal("CODTIPOPER"))) {
                return;
            }

            PrecificadorTopHelper precificador = new PrecificadorTopHelper(cabVo.asBigDecimal("CODTIPOPER"));
            precificador.setCodEmp(cabVo.asBigDecimal("CODEMP"));
            precificador.setCodProj(cabVo.asBigDecimal("CODPROJ"));

            BigDecimal codTab = precificador.getTabelaPrecoPelaTop();
            Element pptElem = new Element("precificacaoPelaTop");
            XMLUtils.addContentElement(pptElem, "codTab", codTab);

            serviceCtx.getBodyElement().addContent(pptElem);
        }
        catch (Exception e) {
            MGEModelException.throwMe(e);
        }
        finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Raises an error when this installment mode cannot be used. The payment type must allow typed
     * parcels, and settled installments must be changeable.
     */
    public void podeParcelarVariosTipTit(ServiceContext serviceCtx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd  = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            Element paramElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "param");
            BigDecimal codTipVenda = XMLUtils.getRequiredAttributeAsBigDecimal(paramElem, "codTipVenda");
            BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(paramElem, "nuNota");

            NativeSql query = new NativeSql(jdbc);
            // Any payment parcel with DIGVENDA other than 1 blocks this mode. In SQL a null
            // DIGVENDA does not match <> 1, so it does not block.
            query.appendSql("SELECT DISTINCT 1 FROM TGFPPG WHERE CODTIPVENDA = ? AND DIGVENDA <> 1");
            query.addParameter(codTipVenda);

            if (query.executeQuery().next()) {
                throw SKError.registry(TSLevel.ERROR, "COM_E00253", new IllegalStateException("Todas as parcelas do tipo de negociação devem permitir digitar data e valor" +
                        " para que este parcelamento possa ser utilizado. Campo 'Opção de Digitação' da aba Parcelas do Tipo de " +
                        "Negociação"));
            }

            query.resetSqlBuf();
            query.cleanParameters();
            query.appendSql("SELECT COUNT(1) FROM TGFFIN WHERE NUNOTA = ? AND DHBAIXA IS NOT NULL");
            query.addParameter(nuNota);

            ResultSet rs = query.executeQuery();

            // Settled installments block the change only when podeAlterarPedidoProvisionado
            // refuses the note.
            if (rs.next() && (rs.getInt(1) > 0)) {
                if (!ItemFaturadoHelper.podeAlterarPedidoProvisionado(nuNota)) {
                    throw SKError.registry(TSLevel.ERROR, "COM_E00254", new MGEModelException("Existem lançamentos baixados que não podem ser excluídos."));
                }
            }
        }
        catch (Exception e) {
            MGEModelException.throwMe(e);
        }
        finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Lists rate, name, code, reduced base and value of each tax row returned by the bundled query
     * for the note.
     */
    public void getResumoImpostosNota(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;

        try {
            // Parameters are read before the session opens. A missing parametros element fails
            // without opening one.
            Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");
            BigDecimal nuNota  = XMLUtils.getAttributeAsBigDecimal(parametros, "NUNOTA");

            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfFacade.getJdbcWrapper();
            jdbcWrapper.openSession();

            NativeSql nativeSql = new NativeSql(jdbcWrapper);
            nativeSql.loadSql(this.getClass(), "CACSPBean_queResumoImpostos.sql");
            nativeSql.setNamedParameter("NUNOTA", nuNota);

            ResultSet rs = nativeSql.executeQuery();

            Element impostos = new Element("impostos");
            while (rs.next()) {
                Element imposto = new Element("imposto");
                XMLUtils.addContentElement(imposto, "ALIQUOTA", rs.getBigDecimal("ALIQUOTA"));
                XMLUtils.addContentElement(imposto, "IMPOSTO",  rs.getString("IMPOSTO"));
                // getInt returns 0 for a null CODIMP, so such rows are sent with CODIMP 0.
                XMLUtils.addContentElement(imposto, "CODIMP",   rs.getInt("CODIMP"));
                XMLUtils.addContentElement(imposto, "BASERED",  rs.getBigDecimal("BASERED"));
                XMLUtils.addContentElement(imposto, "VALOR",    rs.getBigDecimal("VALOR"));

                impostos.addContent(imposto);
            }

            ctx.getBodyElement().addContent(impostos);
        }
        catch (Exception e) {
            MGEModelException.throwMe(e);
        }
        finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    /**
     * Imports serial numbers from a file uploaded earlier into the session.
     */
    public void importarNumeroSerieNotaEntrada(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

            BigDecimal nuNota  = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "nuNota");
            BigDecimal numNota = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "numNota");
            String chaveSessao = XMLUtils.getRequiredAttributeAsString(paramsElem, "chaveSessao");

            // The uploaded file is looked up in the parent HTTP session under chaveSessao. If
            // nothing is stored there, the user has to upload it again.
            FileItem arquivo = (FileItem) MGESession.getSessaoPai(ctx.getHttpRequest().getSession()).getAttribute(chaveSessao);

            if (arquivo == null) {
                throw SKError.registry(TSLevel.ERROR, "COM_E00255", new Exception("O arquivo que está sendo importado não foi encontrado na " +
                        "sessão, portanto, deve ser importado novamente."));
            }

            ctx.getBodyElement().addContent(CACHelper.processaImportacaoNumeroSerie(arquivo, nuNota, numNota, chaveSessao));
        }
        catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        }
        finally {
            JapeSession.close(hnd);
        }
    }

	public void substituirKit(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			CACHelper cacHelper = new CACHelper();
			cacHelper.incluirAlterarKitComponentes(ctx);
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void baixarParcelasSilenciosamente(ServiceContext serviceCtx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			CACHelper cacHelper = new CACHelper();
			cacHelper.baixarParcelasSilenciosamente(serviceCtx);
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void obterRatSemRav(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sqlRatSemRav = null;
		try {
			hnd = JapeSession.open();

			SPBeanUtils.setupContext(ctx);
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nuNota");

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			sqlRatSemRav = new NativeSql(jdbc);
			sqlRatSemRav.appendSql(" SELECT ");
			sqlRatSemRav.appendSql(" COUNT(RAT.NUFIN) NUMRAT ");
			sqlRatSemRav.appendSql(" ,COUNT(RAV.NUFIN) NUMRAV ");
			sqlRatSemRav.appendSql(" FROM TGFRAT RAT ");
			// The join is tied to the same ORIGEM and NUFIN parameters rather than to each RAT
			// row. So NUMRAV is the number of RAT rows times the number of RAV rows, and only a
			// zero against a non-zero matters. For example, 2 RAT and 3 RAV give 6 and 6, which
			// answers "N"; 2 RAT and 0 RAV give 2 and 0, which answers "S".
			sqlRatSemRav.appendSql(" LEFT JOIN TGFRAV RAV ON RAV.ORIGEM = :ORIGEM AND RAV.NUFIN = :NUFIN ");
			sqlRatSemRav.appendSql(" WHERE RAT.ORIGEM = :ORIGEM ");
			sqlRatSemRav.appendSql(" AND RAT.NUFIN = :NUFIN");
			// The nuNota received is bound as NUFIN, with origin fixed to "E".
			sqlRatSemRav.setNamedParameter("NUFIN", nuNota);
			sqlRatSemRav.setNamedParameter("ORIGEM", "E");
			ResultSet rsetRatSemRav = sqlRatSemRav.executeQuery();
			Element temRatSemRavElem = new Element("temRatSemRavElem");

			// An aggregate without GROUP BY returns exactly one row. With no RAT rows both counts
			// are 0, so the answer is "N".
			if (rsetRatSemRav.next()) {
				if (rsetRatSemRav.getInt(1) > 0 && rsetRatSemRav.getInt(2) == 0) {
					temRatSemRavElem.setAttribute("temRatSemRav", "S");
				} else {
					temRatSemRavElem.setAttribute("temRatSemRav", "N");
				}
			}

			rsetRatSemRav.close();
			ctx.getBodyElement().addContent(temRatSemRavElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			NativeSql.releaseResources(sqlRatSemRav);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public void rastrearObjetoECT(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			Element paramElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(paramElem, "nuNota");
			String codRastreamentoECT = XMLUtils.getAttributeAsString(paramElem, "codRastreamento");

			// Empty and null codes are rejected before any lookup, so the code is never null
			// below.
			if (StringUtils.getEmptyAsNull(codRastreamentoECT) == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00256",
						new Exception("Código de rastreamento inválido."));
			}

			PersistentLocalEntity cabEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] {nuNota});
			DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
			DynamicVO empFinVO = cabVO.asDymamicVO("Empresa.EmpresaFinanceiro");
			String usuarioECT = null, senhaECT = null;
			if (empFinVO != null) {
				usuarioECT = StringUtils.getEmptyAsNull(empFinVO.asString("IDENTECTRASTREIO"));
				senhaECT = StringUtils.getEmptyAsNull(empFinVO.asString("SENHAECTRASTREIO"));

				// The fallback happens only when the tracking-specific identification is empty. If
				// the identification is set but its password is blank, the general pair is not
				// used and the check below fails.
				if (usuarioECT == null) { // caso não tenha sido preenchida usa a configuração padrão.
					usuarioECT = StringUtils.getEmptyAsNull(empFinVO.asString("IDENTECT"));
					senhaECT = StringUtils.getEmptyAsNull(empFinVO.asString("SENHAECT"));
				}
			}

			// This also fails when the company has no financial preferences at all, since both
			// values stay null.
			if (usuarioECT == null || senhaECT == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00257",
						new Exception(
								"A senha e/ou identificação para consulta de serviços ECT não foi definida. Verifique as informações nas preferências de Empresa."));
			}

			RastreamentoParam param = new RastreamentoParam();
			param.setUsuarioECT(usuarioECT);
			param.setSenhaECT(senhaECT);
			param.addIndentificador(codRastreamentoECT);

			ServicosECT servicosECT = new ServicosECT();
			RastreamentoResponse rastreamentoResponse = servicosECT.getRastreamento(param);

			// The tracking code is saved on the note only when the query succeeded and the code
			// differs from the stored one. The response is added to the body either way, including
			// its errors.
			if (!rastreamentoResponse.temErro()) {
				if (!codRastreamentoECT.equals(cabVO.asString("CODRASTREAMENTOECT"))) {
					cabVO.setProperty("CODRASTREAMENTOECT", codRastreamentoECT);
					cabEntity.setValueObject(cabVO);
				}
			}

			ctx.getBodyElement().addContent(rastreamentoResponse.buildElement());
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * True when at least one origin note linked through TGFVAR to nuNota used an operation type
	 * with SIMULACAUTOFRETE = 'S'.
	 */
	private boolean possuiOrigemComSimulacaoAutomaticaFrete(JdbcWrapper jdbc, BigDecimal nuNota) throws Exception {
		boolean possuiSimulacaoFreteAutomatico = false;
		NativeSql queSimulacaoFreteAutomatico = null;
		try {
			queSimulacaoFreteAutomatico = new NativeSql(jdbc);
			queSimulacaoFreteAutomatico.appendSql("SELECT 1 FROM TGFVAR VAR ");
			// The TOP is matched on both code and DHALTER, so the flag is read from the version of
			// the operation type that was in effect on each origin note.
			queSimulacaoFreteAutomatico.appendSql("INNER JOIN TGFCAB CABORIG ON (CABORIG.NUNOTA = VAR.NUNOTAORIG) ");
			queSimulacaoFreteAutomatico
					.appendSql("INNER JOIN TGFTOP TPOORIG ON (CABORIG.CODTIPOPER = TPOORIG.CODTIPOPER AND CABORIG.DHTIPOPER = TPOORIG.DHALTER) ");
			queSimulacaoFreteAutomatico.appendSql("WHERE ");
			queSimulacaoFreteAutomatico.appendSql("VAR.NUNOTA = :NUNOTA ");
			queSimulacaoFreteAutomatico.appendSql("AND TPOORIG.SIMULACAUTOFRETE = 'S'");
			queSimulacaoFreteAutomatico.setNamedParameter("NUNOTA", nuNota);

			ResultSet rs = null;
			try {
				rs = queSimulacaoFreteAutomatico.executeQuery();
				possuiSimulacaoFreteAutomatico = rs.next();
			} finally {
				JdbcUtils.closeResultSet(rs);
			}
		} finally {
			NativeSql.releaseResources(queSimulacaoFreteAutomatico);
		}

		return possuiSimulacaoFreteAutomatico;
	}

	/** Auxiliar da compraVendavariosPedido. */
	private static class CompraVendavariosPedidoInMemory {
		Collection<DynamicVO> varListInMemory = new ArrayList<DynamicVO>();
		Collection<DynamicVO> varListOriginal;
		EntityFacade entityFacade;

		public CompraVendavariosPedidoInMemory(EntityFacade entityFacade,
				Collection<DynamicVO> varListOriginal) {
			this.varListOriginal = varListOriginal;
			this.entityFacade = entityFacade;
		}

		/**
		 * The new row takes its four key fields from iteVO and varVO, so it can carry the same key
		 * as one of the original rows.
		 */
		public void createTGFVARInMemory(DynamicVO iteVO, DynamicVO varVO, BigDecimal qtd) throws Exception {
			DynamicVO varItemCorrenteVO = (DynamicVO) entityFacade
					.getDefaultValueObjectInstance("CompraVendavariosPedido");
			varItemCorrenteVO.setProperty("NUNOTA", iteVO.getProperty("NUNOTA"));
			varItemCorrenteVO.setProperty("SEQUENCIA", iteVO.getProperty("SEQUENCIA"));
			varItemCorrenteVO.setProperty("QTDATENDIDA", qtd);
			varItemCorrenteVO.setProperty("NUNOTAORIG", varVO.getProperty("NUNOTAORIG"));
			varItemCorrenteVO.setProperty("SEQUENCIAORIG", varVO.getProperty("SEQUENCIAORIG"));
			varItemCorrenteVO.setProperty("CUSATEND", varVO.getProperty("CUSATEND"));
			varItemCorrenteVO.setProperty("ORDEMPROD", varVO.getProperty("ORDEMPROD"));
			varItemCorrenteVO.setProperty("STATUSNOTA", varVO.getProperty("STATUSNOTA"));
			varListInMemory.add(varItemCorrenteVO);
		}

		/**
		 * With an empty buffer the original rows are kept as they are. Deletion runs before
		 * creation so that a buffered row whose key matches an original does not collide with it.
		 */
		public void processTGFVAR() throws Exception {
			if (!varListInMemory.isEmpty()) {
				deleteTGFVAROriginal();
				createTGFVAR();
			}
		}

		private void createTGFVAR() throws Exception {
			for (DynamicVO vo : varListInMemory) {
				entityFacade.createEntity("CompraVendavariosPedido", (EntityVO) vo);
			}
		}

		private void deleteTGFVAROriginal() throws Exception {
			DynamicVO varVO;
			Iterator<DynamicVO> varIterator = varListOriginal.iterator();
			while (varIterator.hasNext()) {
				varVO = (DynamicVO) varIterator.next();
				entityFacade.removeEntity("CompraVendavariosPedido",
						new Object[] { varVO.asBigDecimal("NUNOTA"), varVO.asBigDecimal("SEQUENCIA"),
								varVO.asBigDecimal("NUNOTAORIG"), varVO.asBigDecimal("SEQUENCIAORIG") });
			}
		}

	}

	public void calcularDescQtdeGrupoProd(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			// Finder results for this session are not limited by a row count, so every item of the
			// note is read.
			hnd.setFindersMaxRows(-1);

			CACHelper.setupContext(ctx);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuNota = XMLUtils.getContentChildAsBigDecimal(params, "NUNOTA");
			PrePersistEntityState cabState = ConfirmacaoNotaHelper.buildPrePersistState(nuNota);
			DynamicVO cabVO = cabState.getNewVO();
			DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
			DynamicVO oldCabVO = cabState.getOldVO();
			// The pre-persist old header is published in the session before the calculation, so
			// code run by CentralItemNota can compare against the previous state.
			JapeSession.putProperty("CabecalhoNota.confirmacao.vo.ant", oldCabVO);
			if (!"S".equals(topVO.asString("DESCQTDGRUDESCPRO"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00258",
						new Exception("TOP não configurada para Aplica Desc. Promocional por Qtd/Grupo de Desc. Prod!"));
			}

			// Only items with SEQUENCIA above zero count, both for the emptiness check and as
			// input to the calculation.
			Collection itens = dwfEntityFacade
					.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA > 0", new Object[] {nuNota}));

			if (itens.isEmpty()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00259",
						new Exception("Para executar esta rotina é necessário incluir no mínimo um item."));
			}

			CentralItemNota cci = new CentralItemNota();
			cci.inicializaNota(nuNota);
			cci.calcularDescQtdeGrupoProd(cabVO);

			Element avisosElem = new Element("avisos");

			for (Iterator ite = cci.getMensagens().iterator(); ite.hasNext();) {
				Element msgElem = new Element("aviso");
				msgElem.addContent((String) ite.next());
				avisosElem.addContent(msgElem);
			}

			// The element is only attached when there is at least one message, so an empty
			// "avisos" is never sent.
			if (!cci.getMensagens().isEmpty()) {
				ctx.getBodyElement().addContent(avisosElem);
			}

			// Approval requests raised during the calculation are returned as pending releases and
			// are not treated as an error.
			if (!cci.getLiberacoesSolicitadas().isEmpty()) {
				ctx.getBodyElement().addContent(
						LiberacaoAlcadaHelper.buildXMLLiberacoesPendentes(cci.getLiberacoesSolicitadas()));
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void estornarFinanceiroFaturamentoMisto(ServiceContext serviceCtx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			Element params = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "params");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(params, "NUNOTA");

			DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {nuNota});
			boolean estornou = FinanceiroUtils.estornarFinanceiroFaturamentoMisto(jdbc, cabVO);

			// Reversing nothing counts as a failure, so the caller always learns whether a
			// grouping existed.
			if (!estornou) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00260",
						new Exception("Nenhum agrupamento financeiro foi encontrado."));
			}
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void agruparFinanceiroFaturamentoMisto(ServiceContext serviceCtx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			Element params = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "params");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(params, "NUNOTA");

			DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {nuNota});

			// AGRUPFINNOTA must be a substring of "S-E-M", which means values such as "S", "E" or
			// "M" pass. Null is rejected before indexOf is reached.
			if ((cabVO.asString("AGRUPFINNOTA") == null)
					|| ("S-E-M".indexOf(cabVO.asString("AGRUPFINNOTA")) <= -1)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00261",
						new Exception("O documento selecionado não participou de um faturamento misto."));
			}

			// A false result means no suitable financial records were found. It is raised as an
			// error so that the work is rolled back.
			boolean agrupou = FinanceiroUtils.agruparFinanceiroFaturamentoMisto(cabVO, true);

			if (!agrupou) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00262",
						new Exception("Não existem financeiros adequados para efetuar o agrupamento."));
			}
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the product's grade configuration as a "configuracaoGrade" element holding its name
	 * and one "dimensaoGrade" per dimension, each with its variations.
	 */
	public void getGradeProduto(ServiceContext serviceCtx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			Element paramElement = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "param");
			BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(paramElement, "codProd");
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] {codProd});
			DynamicVO configGradeProdVO = prodVO.asDymamicVO("ConfiguracaoGradeProduto");
			Element gradeElement = new Element("configuracaoGrade");
            Element nomeElment = new Element("NOME");
            XMLUtils.setText(nomeElment,configGradeProdVO.asString("NOMGRD"));
            gradeElement.addContent(nomeElment);
            
			Element dimensoesElement = new Element("dimensoes");
			gradeElement.addContent(dimensoesElement);

			Collection<DynamicVO> dimensoes = configGradeProdVO.asCollection("DimensaoGrade");

			for (DynamicVO dimensaoGradeVO : dimensoes) {
				Element dimensaoElement = new Element("dimensaoGrade");
				Element nomeElement = new Element("NOME");
				XMLUtils.setText(nomeElement, dimensaoGradeVO.asString("NOMEATB"));
				XMLUtils.setText(nomeElement, dimensaoGradeVO.asString("ABVATB"));
				XMLUtils.setText(nomeElement, dimensaoGradeVO.asString("TIPO"));
				XMLUtils.setText(nomeElement, dimensaoGradeVO.asString("ORDCAMP"));
				dimensaoElement.addContent(nomeElement);

				Element variacoesElement = new Element("vaiacaoDimensao");
				Collection<DynamicVO> variacoes = dimensaoGradeVO.asCollection("VariacaoDimensaoGrade");
				for (DynamicVO variacaoDimensaoGradeVO : variacoes) {
					Element variacaoElement = new Element("variacoes");
					XMLUtils.setText(nomeElement, variacaoDimensaoGradeVO.asString("NOMVAR"));
					XMLUtils.setText(nomeElement, variacaoDimensaoGradeVO.asString("ABVVAR"));
					XMLUtils.setText(nomeElement, variacaoDimensaoGradeVO.asString("PRMCPR"));
					XMLUtils.setText(nomeElement, variacaoDimensaoGradeVO.asString("PRMVND"));
					XMLUtils.setText(nomeElement, variacaoDimensaoGradeVO.asString("TIPO"));
					XMLUtils.setText(nomeElement, variacaoDimensaoGradeVO.asString("ORDCAMP"));
					variacoesElement.addContent(variacaoElement);
				}
				dimensaoElement.addContent(variacoesElement);
				dimensoesElement.addContent(dimensaoElement);
			}
			serviceCtx.getBodyElement().addContent(gradeElement);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

    /**
     * Verifica se uma nota eh um ct-e pela tipo de operacao.
     * 
     * @throws MGEModelException
     */
    public void getIsCte(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwf = EntityFacadeFactory.getDWFFacade();

            Element notaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "nota");
            BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(notaElem, "nuNota");

            Boolean isCte = Boolean.FALSE;
            
            // Without nuNota in the request no lookup is made and the answer is "N".
            if (nuNota != null) {
                BigDecimal codTipOper = NativeSql.getBigDecimal("CODTIPOPER", "TGFCAB", "NUNOTA = ?", 
                        new Object[] { nuNota });
    
                FinderWrapper finder = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?",
                        new Object[] {
                        codTipOper });
                Collection c = dwf.findByDynamicFinderAsVO(finder);
                // This assumes the note's operation type exists. If the finder returns nothing,
                // next() throws and the error is reported through MGEModelException.
                DynamicVO topVO = (DynamicVO) c.iterator().next();

                isCte = CTeUtils.ehCTeNaTop(topVO);
            }
            
            Element resultElem = new Element("nota");
            resultElem.setAttribute("isCte", isCte ? "S" : "N");
            
            ctx.getBodyElement().addContent(resultElem);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Informa se a nota eh de venda ou de compra.
     * 
     * @throws MGEModelException
     */
    public void getTipoMovimento(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element paramElement = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "param");
            BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(paramElement, "nuNota");

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            DynamicVO cabVo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota
                    });

            String tipMov = cabVo.asString("TIPMOV");
            // Any movement type that ehVenda rejects is reported as a purchase. Exactly one of the
            // two children is emitted.
            boolean ehVenda = ComercialUtils.ehVenda(tipMov);

            Element tipMovElement = new Element("tipMov");
            if (ehVenda) {
                Element vendaElement = new Element("ehVenda");
                XMLUtils.setText(vendaElement, "S");
                tipMovElement.addContent(vendaElement);
            } else {
                Element compraElement = new Element("ehCompra");
                XMLUtils.setText(compraElement, "S");
                tipMovElement.addContent(compraElement);
            }

            serviceCtx.getBodyElement().addContent(tipMovElement);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    public Element buildItens(BigDecimal nuNota) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] {
                nuNota
        });
        finder.setOrderBy("this.SEQUENCIA");
        Collection<DynamicVO> checkoutItem = dwfFacade.findByDynamicFinderAsVO(finder);

        Map<String, DynamicVO> itensAgrupados = new LinkedHashMap<String, DynamicVO>();

        ValueObjectManager manager = ValueObjectManager.getSingleton();
        ConversorUnidadeProduto conversor = new ConversorUnidadeProduto();
        // Units are converted before the key is built, so VLRUNIT in the key and QTDNEG in the sum
        // are the converted values.
        for (DynamicVO vo : checkoutItem) {

            conversor.configurarPeloItemVO(vo);
            conversor.converteCamposVo(vo, new String[] {
                    "QTDNEG"
            }, new String[] {
                    "VLRUNIT"
            }, false);

            // Items that share product, origin location, CONTROLE, volume and unit price are
            // merged into one line. For example, "10:1:null:UN:5.00" stands for product 10 at
            // location 1 with no CONTROLE. A null CONTROLE or CODVOL appends "null", so lines
            // where both are missing fall into the same group.
            StringBuffer chave = new StringBuffer();
            chave.append(vo.asBigDecimalOrZero("CODPROD")).append(":");
            chave.append(vo.asBigDecimalOrZero("CODLOCALORIG")).append(":");
            chave.append(vo.asString("CONTROLE")).append(":");
            chave.append(vo.asString("CODVOL")).append(":");
            chave.append(vo.asBigDecimalOrZero("VLRUNIT"));

            DynamicVO voAgrupado = itensAgrupados.get(chave.toString());
            if (voAgrupado == null) {
                voAgrupado = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ItemNota");
                // Transient properties must be accepted before CKC_NUCKC and CKC_SEQCKI are set,
                // because they are not fields of ItemNota.
                voAgrupado.setAceptTransientProperties(true);

                manager.copyValueObject(vo, voAgrupado);
                // The LinkedHashMap keeps the groups in order of first occurrence, and the finder
                // sorts by SEQUENCIA, so the output follows the lowest sequence of each group.
                itensAgrupados.put(chave.toString(), voAgrupado);

                voAgrupado.setProperty("CKC_NUCKC", vo.asBigDecimal("NUNOTA"));
                // CKC_SEQCKI is a mutable StringBuffer, so later items can append to it in place.
                // Sequences 1, 3 and 4 in one group give "1,3,4".
                voAgrupado.setProperty("CKC_SEQCKI", new StringBuffer(String.valueOf(vo.asBigDecimal("SEQUENCIA"))));
            } else {
                // Only QTDNEG is summed. Every other field keeps the value of the first item in
                // the group.
                voAgrupado.setProperty("QTDNEG", voAgrupado.asBigDecimalOrZero("QTDNEG").add(vo.asBigDecimalOrZero("QTDNEG"),
                        BigDecimalUtil.MATH_CTX));

                ((StringBuffer) voAgrupado.getProperty("CKC_SEQCKI")).append(",").append(vo.asBigDecimal("SEQUENCIA"));
            }
        }

        Element itensElem = new Element("itens");

        XMLUtils.addAttributeElement(itensElem, "INFORMARPRECO", "true");

        for (DynamicVO vo : itensAgrupados.values()) {

            Element itemElem = new Element("item");

            // NUNOTA and SEQUENCIA are sent empty. The source note and its sequences travel only
            // in CKC_NUCKC and CKC_SEQCKI.
            XMLUtils.addContentElement(itemElem, "NUNOTA", "");
            XMLUtils.addContentElement(itemElem, "SEQUENCIA", "");
            XMLUtils.addContentElement(itemElem, "CALCULARDESCONTO", "N");
            XMLUtils.addContentElement(itemElem, "CKC_NUCKC", vo.asBigDecimalOrZero("CKC_NUCKC"));
            XMLUtils.addContentElement(itemElem, "CKC_SEQCKI", ((StringBuffer) vo.getProperty("CKC_SEQCKI")).toString());
            XMLUtils.addContentElement(itemElem, "CODPROD", vo.asBigDecimalOrZero("CODPROD"));
            XMLUtils.addContentElement(itemElem, "QTDNEG", vo.asBigDecimalOrZero("QTDNEG"));
            XMLUtils.addContentElement(itemElem, "CODLOCALORIG", vo.asBigDecimalOrZero("CODLOCALORIG"));
            XMLUtils.addContentElement(itemElem, "CONTROLE", vo.asString("CONTROLE"));
            XMLUtils.addContentElement(itemElem, "CODVOL", vo.asString("CODVOL"));
            XMLUtils.addContentElement(itemElem, "VLRUNIT", vo.asBigDecimalOrZero("VLRUNIT"));
            XMLUtils.addContentElement(itemElem, "PERCDESC", vo.asBigDecimalOrZero("PERCDESC"));
            XMLUtils.addContentElement(itemElem, "INCLUIDOPORCODBARRA", "S");

            itensElem.addContent(itemElem);
        }
        return itensElem;
    }

    /**
     * Conclui um pedido da Central de Vendas Rapidas: converte a venda rapida no
     * formato de nota, inclui e confirma o pedido e processa as liberacoes
     * solicitadas. Quando houver solicitacoes, devolve as liberacoes pendentes no
     * corpo da resposta.
     * 
     * @param ctx
     * @throws MGEModelException
     */
    public void concluirVendaRapida(ServiceContext ctx) throws MGEModelException {
        // The outer session lasts the whole flow: doConcluirPedidoVR opens its own session and
        // transaction, and the approvals found there are processed afterwards in a separate
        // transaction of this session.
        JapeSession.SessionHandle hnd = null;
        final Collection<LiberacaoSolicitada> solicitacoesEncontradas = new ArrayList<LiberacaoSolicitada>();
        try {
            hnd = JapeSession.open();
            hnd.setFindersMaxRows(-1);// Sem limite de linhas.

            CentralVendaRapidaHelper centralHelper = new CentralVendaRapidaHelper(ctx);
            // Transforma os dados de Venda Rápida no formato padrão de Nota
            Element notaElem = centralHelper.convertVRToNota();
            // Colocando a nota convertida no corpo da requisição para que a inclusão da nota realize o processamento.
            ctx.getRequestBody().addContent(notaElem);
            // The returned list holds the approval requests that kept the order from being
            // confirmed. An empty list means the order was confirmed or was left unconfirmed by
            // the TOP.
            solicitacoesEncontradas.addAll(doConcluirPedidoVR(ctx, centralHelper));

            // Remove as liberações da resposta; quando houver solicitações elas são reconsultadas abaixo.
            ctx.getBodyElement().removeChild("liberacoes");

            // Approvals are processed and re-queried only when requests were found. Otherwise the
            // response carries no "liberacoes" element at all.
            if (!solicitacoesEncontradas.isEmpty()) {
                hnd.execWithTX(new JapeSession.TXBlock() {
                    public void doWithTx() throws java.lang.Exception {

                        for (LiberacaoSolicitada lib : solicitacoesEncontradas) {
                            LiberacaoAlcadaHelper.processarLiberacao(lib);
                        }
                    }
                });

                // Informação atualizada pois novas liberações foram geradas
                Collection solicitacoesPendentes = CentralVendaRapidaHelper.getLiberacoesPendentes(XMLUtils.getAttributeAsBigDecimal(
                        ctx.getRequestBody().getChild("nota"), "nuCVR"));
                ctx.getBodyElement().addContent(LiberacaoAlcadaHelper.buildXMLLiberacoesPendentes(solicitacoesPendentes));
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * @param ctx
     * @param centralHelper
     * @return
     * @throws MGEModelException
     */
    private Collection doConcluirPedidoVR(final ServiceContext ctx, final CentralVendaRapidaHelper centralHelper) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        Collection solicitacoesEncontradas = new ArrayList();
        try {
            hnd = JapeSession.open();
            // These session properties must be set before execWithTX so that note inclusion and
            // confirmation inside the block run under them.
            hnd.setFindersMaxRows(-1);
            // Ignora a compensação financeira
            JapeSession.putProperty("ignorar.compensacao.financeira", true);
            // Não permite compensação pela central de notas
            JapeSession.putProperty("central.notas.pode.compensar", String.valueOf(false));
            // Ignora o parâmetro AlteraFin
            JapeSession.putProperty("br.com.meldaria.mgecore.ignorar.parametro.alterafin", String.valueOf(true));
            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws java.lang.Exception {
                    Element notaElem = ctx.getRequestBody().getChild("nota");

                    // Inclusion is expected to fill the NUNOTA attribute and the VLRNOTA content
                    // of the note element, which are read right after it.
                    incluirNotaInterno(ctx);

                    BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(notaElem, "NUNOTA");
                    BigDecimal vlrNota = XMLUtils.getContentAsBigDecimal(notaElem.getChild("cabecalho").getChild("VLRNOTA"));

                    // This runs before confirmation and uses the NUNOTA that inclusion has just
                    // produced.
                    CentralVendaRapidaHelper.validarSolicitacoesVR(centralHelper.getNuCVR(), nuNota);

                    XMLUtils.addContentElement(ctx.getBodyElement(), "nuNota", nuNota);
                    XMLUtils.addContentElement(ctx.getBodyElement(), "tipMov", XMLUtils.getAttributeAsString(notaElem, "tipMov"));
                    XMLUtils.addContentElement(ctx.getBodyElement(), "vlrNota", vlrNota);
                    boolean nuncaIncluirConfirmada = "S".equals(XMLUtils.getAttributeAsString(notaElem, "nuncaIncluirConfirmada"));

                    // With nuncaIncluirConfirmada = "S" the note stays unconfirmed but the VR is
                    // still finalized. Approval requests are collected only on the confirming
                    // path.
                    if (nuncaIncluirConfirmada) {
                        XMLUtils.addContentElement(ctx.getBodyElement(), "notaConfirmada", "N");
                        XMLUtils.addContentElement(ctx.getBodyElement(), "msg", "O pedido não foi confirmado, de acordo com a definição da TOP.");
                        centralHelper.finalizarVR();
                    } else {
                        solicitacoesEncontradas.addAll(CentralVendaRapidaHelper.confirmarPedidoVR(notaElem, centralHelper));

                        // Ainda existem solicitacoes pendentes
                        if (!solicitacoesEncontradas.isEmpty()) {
                            XMLUtils.addContentElement(ctx.getBodyElement(), "notaConfirmada", "N");
                            // Throwing here aborts the transaction, so the VR is not finalized.
                            // The requests were already added to solicitacoesEncontradas and
                            // notaConfirmada = "N" was written before the throw.
                            throw (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR, "COM_E00207", new JapeSession.CanceledTransactionException());
                        }

                        XMLUtils.addContentElement(ctx.getBodyElement(), "notaConfirmada", "S");
                        centralHelper.finalizarVR();
                    }
                }
            });
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
        return solicitacoesEncontradas;
    }

    /**
     * Verifica se a nota possui vinculo com uma importacao XMLS.
     * 
     * @throws MGEModelException
     */
    public void validaNotaImportadaXMLS(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.setFindersMaxRows(-1);

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element notaElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "nota");
            BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElement, "nuNota");
            // The result of this finder is not read. The answer comes only from the count below.
            dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ImportacaoXMLS", "this.NUNOTA = ?", new Object[] {
                    nuNota }));

            StringBuffer query = new StringBuffer();
            query.append(" SELECT");
            query.append("\tCOUNT(*)");
            query.append(" FROM ");
            query.append("\tTGWXMLS XMLS");
            query.append(" WHERE");
            query.append("\tXMLS.NUNOTA = :NUNOTA");

            NativeSql queTotServSql = new NativeSql(dwfEntityFacade.getJdbcWrapper());
            queTotServSql.appendSql(query.toString());
            queTotServSql.setNamedParameter("NUNOTA", nuNota);

            ResultSet rs = queTotServSql.executeQuery();
            boolean notaTemVinculoXMLS = false;

            // COUNT(*) always returns one row. Any value above zero means at least one XMLS import
            // references the note.
            if (rs.next()) {
                notaTemVinculoXMLS = rs.getBigDecimal(1).doubleValue() > 0;
            }
            XMLUtils.addAttributeElement(ctx.getBodyElement(), "notaImportada", String.valueOf(notaTemVinculoXMLS));
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }
    
    public void validaItensRastreadosPorSerie(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.setFindersMaxRows(-1);

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element notaElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "nota");
            BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElement, "nuNota");

            StringBuffer query = new StringBuffer();
            query.append(" SELECT");
            query.append("\tCOUNT(*)");
            query.append(" FROM ");
            query.append("\tTGFITE ITE");
            query.append(" INNER JOIN");
            query.append("  TGFPRO PRO");
            query.append(" ON ITE.CODPROD = PRO.CODPROD");
            query.append(" WHERE");
            query.append("\tITE.NUNOTA = :NUNOTA");
            // Only items whose product is flagged WMSPRODRASTSERMED = 'S' are counted. A note with
            // no items yields false.
            query.append(" AND PRO.WMSPRODRASTSERMED = 'S'");

            NativeSql queTotServSql = new NativeSql(dwfEntityFacade.getJdbcWrapper());
            queTotServSql.appendSql(query.toString());
            queTotServSql.setNamedParameter("NUNOTA", nuNota);

            ResultSet rs = queTotServSql.executeQuery();
            boolean temItensRastreados = false;

            if (rs.next()) {
                temItensRastreados = rs.getBigDecimal(1).doubleValue() > 0;
            }
            XMLUtils.addAttributeElement(ctx.getBodyElement(), "itensRastreados", String.valueOf(temItensRastreados));
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void processarBaixaPorTipoTituloAposConfirmacao(final BigDecimal nunota) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws java.lang.Exception {
                    // One settlement date and one user are used for every title of the note.
                    Timestamp dtBaixa = new Timestamp(TimeUtils.getToday());
                    BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
                    JapeWrapper financeiroDAO = JapeFactory.dao("Financeiro");
                    Collection<DynamicVO> financeiroVOs = financeiroDAO.find("NUNOTA = ?", new Object[] {
                            nunota });
                    for (DynamicVO financeiro : financeiroVOs) {
                        JapeWrapper tipoTituloDAO = JapeFactory.dao("TipoTitulo");

                        DynamicVO tipTituloVO = tipoTituloDAO.findByPK(new Object[] { financeiro.asBigDecimal("CODTIPTIT") });

                        Boolean fastBaixa = tipTituloVO.asBoolean("FASTBAIXA");

                        // Only titles whose type has FASTBAIXA are settled. The rest are left
                        // untouched.
                        if (fastBaixa) {
                            JapeWrapper contaUsuarioDAO = JapeFactory.dao("ContaUsuario");
                            Collection<DynamicVO> contaVO = contaUsuarioDAO.find("this.CODUSU = ? AND this.CODEMP = ? ", new Object[] {
                                    codUsuLogado, financeiro.asBigDecimal("CODEMP") });
                            // The first bank account registered for the logged user in the title's
                            // company is used.
                            if (contaVO != null && contaVO.size() > 0) {
                                ((FluidUpdateVO) ((FluidUpdateVO) financeiroDAO.prepareToUpdateByPK(new Object[] {
                                        financeiro.asBigDecimal("NUFIN") }).set("PROVISAO", "N")).set("CODCTABCOINT",
                                        ((DynamicVO) contaVO.iterator().next()).asBigDecimal("CODCTABCOINT"))).update();

                                BaixaHelper baixaHelper = new BaixaHelper(financeiro.asBigDecimal("NUFIN"), codUsuLogado);

                                DadosBaixa dadosBaixa = baixaHelper.montaDadosBaixa(dtBaixa, false);
                                DadosBaixa.DadosBancarios dadosBancarios = dadosBaixa.getDadosBancarios();
                                // A title without nosso número takes the rightmost 9 characters of
                                // the bank document number. For example, "0001234567890" becomes
                                // "234567890". Otherwise the title's own value is kept, even if it
                                // is empty.
                                if (StringUtils.getEmptyAsNull(financeiro.asString("NOSSONUM")) == null
                                        && dadosBancarios.getNumDocumento() != null) {
                                    dadosBaixa.setNossoNum(StringUtils.right(dadosBancarios.getNumDocumento(), 9));
                                } else {
                                    dadosBaixa.setNossoNum(financeiro.asString("NOSSONUM"));
                                }

                                baixaHelper.setDadosBaixa(dadosBaixa);
                                baixaHelper.baixar(dadosBaixa);
                            } else {
                                // A missing account stops the loop and leaves the transaction
                                // block with an error, so no further titles of the note are
                                // settled in this call.
                                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01361", new Exception("Usuario logado sem conta cadastrada, nota nao foi baixada automaticamente."));
                            }
                        }
                    }
                }
            });

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

	/*
 * Session bean for three flows: checks before sending a note to WMS receiving under SNCM serial
 * tracking of medicines, storing CMC7 cheque data, and recalculating PIS/COFINS for a batch of
 * notes.
 */

	/**
	 * Returns without checking anything unless both the global parameter and the company's
	 * WMSRASTSERMED flag are on. Product settings are checked before the confirmation step, so a
	 * misconfigured product fails with COM_E00792 before the user is asked to confirm.
	 */
	public void validarEnvioNotaParaRecebimento( ServiceContext ctx ) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			// -1 lifts the finder row limit so every item of the note is read.
			hnd.setFindersMaxRows( -1 );
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element paramsElement = XMLUtils.getChild( ctx.getRequestBody(), "params" );
			BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal( paramsElement, "codEmpresaDoca" );
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal( paramsElement, "nuNota" );

			boolean wmsRastMedSer = MGECoreParameter.getParameterAsBoolean( "mgewms.rastreabilidade.medicamentos.por.serie" );

			if( !wmsRastMedSer )
				return;

			// Any value other than "S", including null, skips the validation for this company.
			boolean isEnabledWmsRastSerMed = "S".equals( NativeSql.getString( "WMSRASTSERMED", "TGFEMP", " CODEMP = " + codEmp ) );
			if( !isEnabledWmsRastSerMed )
				return;

			validaItensProdutosRastreadosSeTemLoteMaisDtValidade( dwfEntityFacade, nuNota );

			validaConfirmacaoEnvioRecebimento( dwfEntityFacade, nuNota, ctx.getRequestBody() );

		}

		catch( Exception e )
		{
			MGEModelException.throwMe( e );
		}
		finally
		{
			JapeSession.close( hnd );

		}
	}

	/**
	 * Notes with a row in ImportacaoXMLS pass. Otherwise, if even one item's product is
	 * serial-tracked, the client is asked to confirm and the service is cancelled.
	 */
	private void validaConfirmacaoEnvioRecebimento( EntityFacade dwfEntityFacade, BigDecimal nuNota, Element requestBody ) throws Exception
	{
		// caso seja cabeçalho gerado por XML não valida itens rastreados
		Collection<DynamicVO> registrosImportadosXMLS = dwfEntityFacade.findByDynamicFinderAsVO( new FinderWrapper( "ImportacaoXMLS", "this.NUNOTA = ?", new Object[] { nuNota } ) );
		boolean notaImportadaEmRegistroTGWXMLS = !registrosImportadosXMLS.isEmpty();
		if( !notaImportadaEmRegistroTGWXMLS )
		{
			// necessário validar a nota se possui medicamento vinculado
			BigDecimal qtdeItensRastreadosPorSerieDeMedicamentos = getCountItensRastreadosPorSerieMedicamentosNaNota( dwfEntityFacade, nuNota );
			if( qtdeItensRastreadosPorSerieDeMedicamentos.doubleValue() > 0 )
			{
				// The event carries the original request body so the client can repeat the same
				// call once the user confirms.
				ServiceContext.getCurrent().addClientEvent( "br.com.meldaria.mgecom.enviar.recebimento.wms.sncm", requestBody );

				throw SKError.registry( TSLevel.ERROR, "COM_E00791", new ServiceCanceledException() );
			}
		}

	}

	/**
	 * A tracked product must use lot control (TIPCONTEST "L"), a positive SHELFLIFE and a
	 * TIPCONTESTWMS other than "N". The LinkedHashSet keeps each code once, in first-seen order,
	 * so items of products 10, 20, 10 all failing list 10 and 20.
	 */
	private void validaItensProdutosRastreadosSeTemLoteMaisDtValidade( EntityFacade dwfEntityFacade, BigDecimal nuNota ) throws Exception
	{

		Collection<DynamicVO> itensNota = dwfEntityFacade.findByDynamicFinderAsVO( new FinderWrapper( "ItemNota", "this.NUNOTA = ?", new Object[] { nuNota } ) );

		Set<BigDecimal> codProds = new LinkedHashSet<BigDecimal>();

		DynamicVO produtoVO;
		for( DynamicVO itemNota : itensNota )
		{
			produtoVO = (DynamicVO) itemNota.asDymamicVO( "Produto" );
			if( produtoVO.asBoolean( "WMSPRODRASTSERMED" ) )
			{
				// produto rastreado exige controle por lote, shelflife positivo e controle no WMS
				if( !"L".equals( produtoVO.asString( "TIPCONTEST" ) ) || produtoVO.asInt( "SHELFLIFE" ) <= 0 || "N".equals( produtoVO.asString( "TIPCONTESTWMS" ) ) )
					codProds.add( produtoVO.asBigDecimal( "CODPROD" ) );
			}
		}

		if( !codProds.isEmpty() )
			throw SKError.registry( TSLevel.ERROR, "COM_E00792", new Exception(
					new StringBuilder().append( "Envio para o WMS não pode ser realizado. Os itens abaixo, possuem configuração para controle por SNCM, rever configurações de controle adicional e shelflife: \n\n" ).append( "Cód. Produto(s): " )
							.append( StringUtils.getCollectionCommaSeparated( codProds ) ).toString() ) );

	}

	/**
	 * Counts the note's items whose product has WMSPRODRASTSERMED = 'S'. Returns zero when the
	 * query yields no row.
	 */
	private BigDecimal getCountItensRastreadosPorSerieMedicamentosNaNota( EntityFacade dwfEntityFacade, BigDecimal nuNota ) throws Exception
	{
		StringBuffer query = new StringBuffer();

		query.append( " SELECT" );
		query.append( "	COUNT(*)" );
		query.append( " FROM " );
		query.append( "	TGFITE ITE" );
		query.append( " INNER JOIN" );
		query.append( "  TGFPRO PRO" );
		query.append( " ON ITE.CODPROD = PRO.CODPROD" );
		query.append( " WHERE" );
		query.append( "	ITE.NUNOTA = :NUNOTA" );
		query.append( " AND PRO.WMSPRODRASTSERMED = 'S'" );

		NativeSql queTotServSql = new NativeSql( dwfEntityFacade.getJdbcWrapper() );
		queTotServSql.appendSql( query.toString() );
		queTotServSql.setNamedParameter( "NUNOTA", nuNota );

		ResultSet rs = queTotServSql.executeQuery();
		if( rs.next() )
		{
			return rs.getBigDecimal( 1 );
		}

		return BigDecimal.ZERO;
	}

	/**
	 * Upserts ContaCliente by bank, agency and account, then copies the same cheque data onto the
	 * Financeiro row of finVO.
	 */
	private void cmc7( EntityFacade dwf, Element requestBodyElement, BigDecimal banco, DynamicVO finVO ) throws Exception, PersistenceException, MGEModelException
	{
		String agencia = XMLUtils.getAttributeAsString( requestBodyElement.getChild( "nota" ), "AGENCIA_CMC7" );
		// The account is normalised with the bank's CMC7 position before the lookup, so the lookup
		// key and the stored value match.
		String conta = FinanceiroUtils.getStrConta( XMLUtils.getAttributeAsString( requestBodyElement.getChild( "nota" ), "CONTA_CMC7" ), FinanceiroUtils.getPosCtaCmc7( banco ) );
		String nomeEmitente = XMLUtils.getAttributeAsString( requestBodyElement.getChild( "nota" ), "NOMEEMITENTE_CMC7" );
		String cgc_cpf = XMLUtils.getAttributeAsString( requestBodyElement.getChild( "nota" ), "CGC_CPF_CMC7" );
		BigDecimal vlrCheque = XMLUtils.getAttributeAsBigDecimal( requestBodyElement.getChild( "nota" ), "VLRCHEQUE" );
		try
		{
			PersistentLocalEntity persistenteLocalEntity = dwf.findEntityByPrimaryKey( "ContaCliente", new Object[] { banco, agencia, conta } );
			DynamicVO vo = (DynamicVO) persistenteLocalEntity.getValueObject();

			vo.setProperty( "CGC_CPF", cgc_cpf );
			vo.setProperty( "NOMEEMITENTE", nomeEmitente );
			persistenteLocalEntity.setValueObject( (EntityVO) vo );
		}
		catch( FinderException f )
		{
			DynamicVO vo = (DynamicVO) dwf.getDefaultValueObjectInstance( "ContaCliente" );
			vo.setProperty( "CODBCO", banco );
			vo.setProperty( "AGENCIA", agencia );
			vo.setProperty( "CONTA", conta );
			vo.setProperty( "CGC_CPF", cgc_cpf );
			vo.setProperty( "NOMEEMITENTE", nomeEmitente );

			dwf.createEntity( "ContaCliente", (EntityVO) vo );
		}
		try
		{
			JapeWrapper financeiroDAO = JapeFactory.dao( "Financeiro" );

			financeiroDAO.prepareToUpdateByPK( new Object[] { finVO.asBigDecimal( "NUFIN" ) } ).set( "CODBCO_CMC7", banco ).set( "AGENCIA_CMC7", agencia ).set( "CONTA_CMC7", conta ).set( "CGC_CPF_CMC7", cgc_cpf ).set( "NOMEEMITENTE_CMC7", nomeEmitente ).set( "VLRCHEQUE", vlrCheque ).update();

		}
		catch( Exception e )
		{
			MGEModelException.throwMe( e );
		}
	}

	/**
	 * Recalculates PIS/COFINS for the listed notes and returns a summary of which notes were
	 * recalculated and which were not.
	 */
	public void recalcularPisCofins( ServiceContext ctx ) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		NativeSql queNotas = null;
		NativeSql queNotasConfirmacao = null;
		ResultSet rs = null;
		String RECALCULA_PIS_COFINS = "br.com.meldaria.comercial.recalcula.pis.cofins";

		final ResumoRecalcPisCofins resumo = new ResumoRecalcPisCofins();
		resumo.iniciar();

		try
		{
			hnd = JapeSession.open();
			hnd.setFindersMaxRows( -1 );

			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			jdbcWrapper = dwfFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			Element notasElem = (Element) XMLUtils.getRequiredChild( ctx.getRequestBody(), "notasRecalcular" ).detach();
			Collection<BigDecimal> notas = XMLUtils.getChildrenContentAsBigDecimalCollection( notasElem, "notas" );
			Boolean isRecalculaPisCofins = XMLUtils.getContentChildAsBoolean( notasElem, "isRecalculaPisCofins" );
			String telaRequisicao = XMLUtils.getContentChildAsString( notasElem, "telaRequisicao" );

			// False means the user has not confirmed yet. If the confirmation query finds any row,
			// the client gets the event and the call is cancelled.
			if( !isRecalculaPisCofins )
			{
				if( validaConfirmacaoPisCofins( notas, jdbcWrapper ) )
				{
					ServiceContext.getCurrent().addClientEvent( RECALCULA_PIS_COFINS, null );
					throw SKError.registry( TSLevel.ERROR, "COM_E00879", new ServiceCanceledException() );
				}
			}

			queNotas = new NativeSql( jdbcWrapper );
			queNotas.loadSql( getClass(), "queNotasRecalcPisCofins.sql" );
			// Fills the placeholder with " AND C.NUNOTA IN (...)" so only the requested notes are
			// read.
			StringUtils.replaceString( "/*${NOTAS}*/", "" + String.format( " AND %s", SQLUtils.buildINClauseByValues( "C.NUNOTA", notas ) ), queNotas.getSqlBuf(), true );

			try
			{
				rs = queNotas.executeQuery();
				resumo.setTelaRequisicao( telaRequisicao );
				while( rs.next() )
				{

					final BigDecimal nuNota = rs.getBigDecimal( "NUNOTA" );
					final boolean contabilizado = "S".equals( rs.getString( "CONTABILIZADO" ) );
					Timestamp dtInicial = XMLUtils.getAttributeAsTimestamp( notasElem, "DTNEG" );

					// Each note runs in its own transaction. On failure, the note and its message
					// are recorded in the summary before the transaction is cancelled.
					hnd.execWithTX( new JapeSession.TXBlock()
					{
						@Override
						public void doWithTx() throws Exception
						{
							try
							{
								PersistentLocalEntity cabEntity = dwfFacade.findEntityByPrimaryKey( "CabecalhoNota", new Object[] { nuNota } );
								DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();

								if( contabilizado )
								{
									// Notes already posted to accounting are rejected before any
									// tax is touched.
									throw SKError.registry( TSLevel.ERROR, "COM_E00882", new Exception( String.format( "Reclculo no efetuado. O documento de nmero nico %s j foi contabilizado, no pode ser alterado.", nuNota ) ) );
								}

								if( cabVO.asString( "STATUSNFE" ) != null )
								{
									// Applies only to NF-e notes with a status. The status must
									// appear in the listed string.
									if( ComercialUtils.ehNFE( cabVO ) && "M-R-V-A-E-I-S".indexOf( cabVO.asString( "STATUSNFE" ) ) == -1 )
									{
										throw SKError.registry( TSLevel.ERROR, "COM_E00881", new Exception( String.format( "Reclculo no efetuado. O Status NF-e do documento de nmero nico %s no permite reclculo.", nuNota ) ) );
									}
								}

								if( cabVO.asString( "STATUSNFSE" ) != null )
								{
									if( ComercialUtils.ehNFSE( cabVO ) && "N-R-V-A-E-I".indexOf( cabVO.asString( "STATUSNFSE" ) ) == -1 )
									{
										throw SKError.registry( TSLevel.ERROR, "COM_E00880", new Exception( String.format( "Reclculo no efetuado. O Status NFS-e do documento de nmero nico %s no permite reclculo.", nuNota ) ) );
									}
								}

								// PIS and COFINS are calculated before the proportional step.
								ImpostosHelpper helper = new ImpostosHelpper();
								helper.referenciarNota( cabVO, cabEntity );
								helper.calcularPIS();
								helper.calcularCOFINS();
								helper.calcularImpostosProporcional();
								resumo.addDocRecalculado( nuNota );
							}
							catch( Exception e )
							{
								// A null message is replaced so every failed note has text in the
								// summary.
								String msg = e.getMessage();
								if( msg == null )
								{
									msg = "Reclculo no efetuado.";
								}
								resumo.addDocNaoRecalculado( nuNota, msg );
								throw SKError.registry( TSLevel.ERROR, "COM_E00207", new JapeSession.CanceledTransactionException() );
							}
						}
					} );

				}
				// finaliza gerando o resumo do processamento!
				resumo.finalizar();
				ctx.getBodyElement().addContent( resumo.buildResumoElement() );

			}
			finally
			{
				JdbcUtils.closeResultSet( rs );
			}

		}
		catch( Exception e )
		{
			// A cancellation is recognised by its text and raised again as COM_E00879. This keeps
			// the client's confirmation flow instead of treating it as a failure and rolling back.
			if( e.toString().contains( "ServiceCanceledException" ) )
			{
				throw SKError.registry( TSLevel.ERROR, "COM_E00879", new ServiceCanceledException() );
			}
			throwsMGEExceptionRollingBack( e );

		}

		finally
		{
			NativeSql.releaseResources( queNotas );
			JdbcWrapper.closeSession( jdbcWrapper );
			JapeSession.close( hnd );
		}
	}

	/**
	 * Outcome of one recalculation run. Sets make a repeated note appear once, and their output
	 * order is not defined.
	 */
	private static class ResumoRecalcPisCofins
	{
		Set<BigDecimal> docsRecalculados = new HashSet<BigDecimal>();
		Set<BigDecimal> docsNaoRecalculados = new HashSet<BigDecimal>();
		Map<BigDecimal, String> erroPorDoc = new HashMap<BigDecimal, String>();
		String telaRequisicao;

		private java.sql.Timestamp inicio;
		private java.sql.Timestamp fim;

		void addDocRecalculado( BigDecimal nuNota )
		{
			docsRecalculados.add( nuNota );
		}

		void cleanDocs()
		{
			docsRecalculados.clear();
			docsNaoRecalculados.clear();
			erroPorDoc.clear();
		}

		void addDocNaoRecalculado( BigDecimal nuNota, String msgErro )
		{
			docsNaoRecalculados.add( nuNota );
			erroPorDoc.put( nuNota, msgErro );
		}

		void setTelaRequisicao( String telaRequisicao )
		{
			this.telaRequisicao = telaRequisicao;
		}

		Element buildResumoElement()
		{
			Element resumoElem = new Element( "resumo" );

			Element docRecalculadoElem = new Element( "docRecalculadoElem" );
			for( BigDecimal docRecalculado : docsRecalculados )
			{
				Element nota = new Element( "nota" );
				XMLUtils.addAttributeElement( nota, "nuNota", docRecalculado );
				docRecalculadoElem.addContent( nota );
			}
			resumoElem.addContent( docRecalculadoElem );

			Element docNaoRecalculadosElem = new Element( "docNaoRecalculadoElem" );
			for( BigDecimal docNaoRecalculado : docsNaoRecalculados )
			{
				Element nota = new Element( "nota" );
				XMLUtils.addAttributeElement( nota, "nuNota", docNaoRecalculado );
				docNaoRecalculadosElem.addContent( nota );
			}
			resumoElem.addContent( docNaoRecalculadosElem );

			Element erroDoc = new Element( "erroPorDoc" );
			for( BigDecimal nuNota : erroPorDoc.keySet() )
			{
				Element erro = new Element( "erro" );
				XMLUtils.addAttributeElement( erro, "nuNota", nuNota );
				XMLUtils.addAttributeElement( erro, "msgErro", erroPorDoc.get( nuNota ) );
				erroDoc.addContent( erro );
			}
			resumoElem.addContent( erroDoc );

			// The cast applies to the milliseconds before dividing. For example, 2500 ms gives "2
			// (seg)", and 800 ms gives 0 seconds, so it reports "800 (ms)".
			int tempoTotalProc = (int) getTempoTotalMilis() / 1000;
			XMLUtils.addAttributeElement( resumoElem, "tempoProc", tempoTotalProc > 0 ? tempoTotalProc + " (seg)" : getTempoTotalMilis() + " (ms)" );
			resumoElem.addContent( telaRequisicao );

			return resumoElem;
		}

		void iniciar()
		{
			inicio = TimeUtils.getNow();
		}

		void finalizar()
		{
			fim = TimeUtils.getNow();
		}

		long getTempoTotalMilis()
		{
			// Zero until both iniciar and finalizar have run.
			if( inicio != null && fim != null )
				return fim.getTime() - inicio.getTime();
			return 0;
		}
	}

	/**
	 * Returns true when the query finds at least one row for the given notes. Query errors are
	 * only printed and give false, so the recalculation then proceeds without asking.
	 */
	private Boolean validaConfirmacaoPisCofins( Collection<BigDecimal> notas, JdbcWrapper jdbcWrapper )
	{
		NativeSql queNotasConfirmacao = null;
		ResultSet rs = null;

		try
		{
			queNotasConfirmacao = new NativeSql( jdbcWrapper );
			queNotasConfirmacao.loadSql( getClass(), "queNotasConfirmaRecalcPisCofins.sql" );
			StringUtils.replaceString( "/*${NOTAS}*/", String.format( SQLUtils.buildINClauseByValues( "AND NUNOTA", notas ) ), queNotasConfirmacao.getSqlBuf(), true );

			rs = queNotasConfirmacao.executeQuery();
			if( rs.next() )
				return true;

		}

		catch( Exception e )
		{
			e.getMessage();
			e.printStackTrace();
		}

		finally
		{
			JdbcUtils.closeResultSet( rs );
		}

		return false;
	}

	public interface StatusNota
	{
		public static final String ATENDIMENTO = "A";
		public static final String PENDENTE = "P";
		public static final String LIBERADA = "L";
	}
}
