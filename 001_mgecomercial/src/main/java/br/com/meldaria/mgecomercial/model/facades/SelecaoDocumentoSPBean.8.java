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
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class SelecaoDocumentoSPBean implements SessionBean {

	private SessionContext sessionContext;

	/**
	 * Envia o recebimento das notas informadas para o WMS. <br>
	 * RequestBody (XML) Ex: <notas> <nota>1</nota> <recebimento data="..."
	 * doca="1" veiculo="0" transportadora="0"/> </notas> <br>
	 * Saida (XML): o resultado do processamento do envio.
	 *
	 * @param ctx
	 *            - XML
	 */
	public void enviaRecebimentoWms(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element notas = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");

			CACHelper.setupTxProperties(notas.getChild("txProperties"));

			List<BigDecimal> listNuNota = new ArrayList<BigDecimal>();
			for (Element nota : notas.getChildren("nota")) {
				listNuNota.add(XMLUtils.getContentAsBigDecimal(nota));
			}

			Element recebimentoElem = notas.getChild("recebimento");
			Date dataRecebimento = XMLUtils.getAttributeAsTimestamp(recebimentoElem, "data");
			BigDecimal docaRecebimento = XMLUtils.getRequiredAttributeAsBigDecimal(recebimentoElem, "doca");
			BigDecimal veiculoRecebimento = XMLUtils.getAttributeAsBigDecimalOrZero(recebimentoElem, "veiculo");
			BigDecimal transportadoraRecebimento = XMLUtils.getAttributeAsBigDecimalOrZero(recebimentoElem,
					"transportadora");
			Element result = WmsHelper.processaEnvioRecebimentoWms(jdbc, dwfEntityFacade, listNuNota, dataRecebimento,
					docaRecebimento, veiculoRecebimento, transportadoraRecebimento);

			JapeSession.putProperty("br.mgewms.enviando.recebimento.wms", Boolean.TRUE);

			ctx.getBodyElement().addContent(result);

		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, sessionContext);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Exclui toda a liberação negociação orçamentaria de uma nota. <br>
	 * RequestBody (XML) <br>
	 * Saida (XML) Ex: <qtdExcluidas>1</qtdExcluidas>
	 * 
	 * @param ctx
	 *            - XML
	 */
	public void excluirLibNegOrc(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			Element cabecalho = XMLUtils.getRequiredChild(ctx.getRequestBody(), "CABECALHO");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(cabecalho, "NUNOTA");

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			DynamicVO cabecalhoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

			// Não é possível excluir o vínculo de nota já confirmada (exceto TIPMOV 'C')
			if ("L".equals(cabecalhoVO.asString("STATUSNOTA")) && (!"C".equals(cabecalhoVO.asString("TIPMOV")))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00163",
						new Exception(
								I18nServerSideBundle.getString("msgNotaConfirmadaLibNegOrc",
										SelecaoDocumentoSPBean.class)));
			}
			
			ResultSet rsVarValExcLib = null;
			try {
				// Verifica se o pedido já foi faturado (variação com origem nesta nota)
				NativeSql queVarValExcLib = new NativeSql(jdbc);

				queVarValExcLib.appendSql("SELECT DISTINCT NUNOTA");
				queVarValExcLib.appendSql(" FROM TGFVAR");
				queVarValExcLib.appendSql(" WHERE NUNOTAORIG = :NUNOTA AND NUNOTA <> NUNOTAORIG");

				queVarValExcLib.setNamedParameter("NUNOTA", nuNota);

				rsVarValExcLib = queVarValExcLib.executeQuery();

				if (rsVarValExcLib.next()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00164",
							new Exception(
									I18nServerSideBundle.getString("msgPedidoJaFaturadoLibNegOrc",
											SelecaoDocumentoSPBean.class)));
				}
			} finally {
				JdbcUtils.closeResultSet(rsVarValExcLib);
			}

			int qtdExcluidas = dwfEntityFacade
					.removeByCriteria(new FinderWrapper("Transferencia", "this.NUNOTA = ?", nuNota));

			XMLUtils.addContentElement(ctx.getBodyElement(), "qtdExcluidas", qtdExcluidas);

		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, sessionContext);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Aprova o faturamento com base no parametro passado CABECALHO.NUNOTA,
	 * registrando uma conferência quando ainda não existir. <br>
	 * RequestBody (XML) Ex: <CABECALHO NUNOTA="14"/>
	 *
	 * @param ctx
	 *            - XML
	 */
	public void aprovarFaturamentoSemConferencia(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			Element cabecalho = XMLUtils.getRequiredChild(ctx.getRequestBody(), "CABECALHO");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(cabecalho, "NUNOTA");

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();

			PersistentLocalEntity cabecalhoEntity = (PersistentLocalEntity) dwfEntityFacade
					.findEntityByPrimaryKey("CabecalhoNota", nuNota);

			DynamicVO cabecalhoVO = (DynamicVO) cabecalhoEntity.getValueObject();

			if (!"L".equals(cabecalhoVO.asString("STATUSNOTA"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00165",
						new Exception(
								I18nServerSideBundle.getString("msgNotaSelConfPrimeiro",
										SelecaoDocumentoSPBean.class)));
			}
			if ("S".equals(cabecalhoVO.asString("APROVADO"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00166",
						new Exception(
								I18nServerSideBundle.getString("msgNotaJaAprovConferencia",
										SelecaoDocumentoSPBean.class)));
			}
			cabecalhoVO.setProperty("APROVADO", "S");

			if (!"T".equals(cabecalhoVO.asString("TIPMOV"))) {
				BigDecimal jaConferido = (BigDecimal) NativeSql.getBigDecimal("1", "TGFCON", "NUCONF = ? ",
						new Object[] { nuNota.negate() });

				if (BigDecimal.ZERO.equals(BigDecimalUtil.getValueOrZero(jaConferido))) {
					// Cria a conferência quando ainda não existe
					DynamicVO conferenciaPedidoVO = (DynamicVO) dwfEntityFacade
							.getDefaultValueObjectInstance("ConferenciaPedido");

					conferenciaPedidoVO.setProperty("NUCONF", nuNota.negate());
					conferenciaPedidoVO.setProperty("SEQUENCIA", BigDecimal.ONE);
					conferenciaPedidoVO.setProperty("CODBARRA", String.valueOf(nuNota));
					conferenciaPedidoVO.setProperty("CODUSU", ((AuthenticationInfo) ctx.getAutentication()).getUserID());
					conferenciaPedidoVO.setProperty("DHCONF", new Timestamp(System.currentTimeMillis()));
					conferenciaPedidoVO.setProperty("TIPOCONF", "B");

					dwfEntityFacade.createEntity("ConferenciaPedido", (EntityVO) conferenciaPedidoVO);
				}
			}
			// Atualiza a entidade com os dados modificados

			cabecalhoEntity.setValueObject((EntityVO) cabecalhoVO);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, sessionContext);
		} finally {
			JapeSession.close(hnd);
		}
	}

	private void validaPedidoPlanejamentoEntrega(JdbcWrapper jdbc, List<?> notas) throws Exception {
		NativeSql sqlNotasPlanejamento = null;
		ResultSet rset = null;

		try {
			sqlNotasPlanejamento = new NativeSql(jdbc);
			sqlNotasPlanejamento.appendSql(" SELECT CAB.NUNOTA, CAB.MODENTREGA, CAB.TIPMOV ");
			sqlNotasPlanejamento.appendSql(" \tFROM TGFCAB CAB ");
			sqlNotasPlanejamento.appendSql(" \tWHERE CAB.NUNOTA IN ( ");

			Iterator<?> ite = notas.iterator();

			while (ite.hasNext()) {
				Element notaElement = (Element) ite.next();
				BigDecimal nunota = XMLUtils.getRequiredContentAsBigDecimal(notaElement);
				sqlNotasPlanejamento.appendSql(nunota.toString());

				if (ite.hasNext()) {
					sqlNotasPlanejamento.appendSql(", ");
				}
			}
			sqlNotasPlanejamento.appendSql(")");
			sqlNotasPlanejamento.appendSql(" \t  AND CAB.TIPMOV = 'P'");
			sqlNotasPlanejamento.appendSql(" \t  AND NULLVALUE(CAB.MODENTREGA, ' ') IN ('F', 'M', 'P')");
			sqlNotasPlanejamento.appendSql(" \t  AND NOT EXISTS (SELECT 1");
			sqlNotasPlanejamento.appendSql(" \t   \t\t\t\t  FROM TGFTOP T ");
			sqlNotasPlanejamento.appendSql(" \t   \t\t\t\t  WHERE T.CODTIPOPER = CAB.CODTIPOPER ");
			sqlNotasPlanejamento.appendSql(" \t   \t\t\t\t  \t\tAND T.DHALTER = CAB.DHTIPOPER");
			sqlNotasPlanejamento.appendSql(" \t   \t\t\t\t  \t\tAND T.FATFORAPLANENT = 'S') ");

			rset = sqlNotasPlanejamento.executeQuery();

			if (rset.next()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00167", new Exception("Não é possível faturar pedidos que possuam Modalidade de Entrega igual a 'porta-a-porta', 'multientrega' ou 'multientrega faturar para' e não possuam marcação 'Permitir faturamento fora do planejamento de entrega' na top. Os mesmos devem ser planejados antes de faturados através da rotina 'Planejamento de Entrega'."));
			}

		} finally {
			NativeSql.releaseResources(sqlNotasPlanejamento);
			JdbcUtils.closeResultSet(rset);
		}

	}

	/**
	 * Exibe uma mensagem com o motivo de bloqueio, se o parceiro estiver bloqueado.
	 * 
	 * <br>
	 * Entrada <br>
	 * <width="200"><b>Campo</b></td> <width="500"><b>Descricao</b></td>
	 * </tr>
	 * <tr>
	 * <td>notas</td>
	 * <td>A lista de todas as notas a serem processadas.</td>. *
	 * 
	 * <br>
	 * Saida <br>
	 * <width="200"><b>Campo</b></td> <width="500"><b>Descricao</b></td>
	 * </tr>
	 * <tr>
	 * <td>mensagens</td>
	 * <td>Lista de mensagens com os motivos de bloqueios, se houver, dos
	 * parceiros.</td>.
	 * 
	 * @param ctx
	 * @throws Exception
	 */

	public void exibirMsgBloqueio(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element notasElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");
			List<?> notasList = notasElem.getChildren("nota");

			Element msgs = new Element("mensagens");
			Iterator<?> ite = notasList.iterator();
			while (ite.hasNext()) {
				Element msg = new Element("mensagem");
				Element notaElement = (Element) ite.next();
				BigDecimal nunota = XMLUtils.getRequiredContentAsBigDecimal(notaElement);
				DynamicVO notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nunota);

				DynamicVO parcVO = notaVO.asDymamicVO("Parceiro");

				if (StringUtils.getEmptyAsNull(parcVO.asString("MOTBLOQ")) != null) {
					msg.setAttribute("nuNota", String.valueOf(notaVO.asBigDecimal("NUNOTA")));
					msg.setAttribute("parceiro", parcVO.asString("NOMEPARC"));
					msg.setText(parcVO.asString("MOTBLOQ"));
					msgs.addContent(msg);
				}
			}
			ctx.getBodyElement().addContent(msgs);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Verifica quais notas estão dentro do período de tolerância para
	 * cancelamento, comparando os prazos de cancelamento da empresa (TGFEMP).
	 * 
	 * Entrada: <notasCanceladas> com elementos <nunota> - números únicos das notas TGFCAB.NUNOTA
	 * 
	 * Saida: <notasComTolerancia>355, 2087.</notasComTolerancia> e <existeNotasComTolerancia>
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	public void verificaNotasComTolerancia(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element notasCanceladas = (Element) XMLUtils.getRequiredChild(ctx.getRequestBody(), "notasCanceladas").detach();
			Collection<BigDecimal> notas = XMLUtils.getChildrenContentAsBigDecimalCollection(notasCanceladas, "nunota");
			
			String notasComTolerancia = getNotasComTolerancia(jdbc, notas);
			
			XMLUtils.addContentElement(ctx.getBodyElement(), "notasComTolerancia", notasComTolerancia);
			XMLUtils.addContentElement(ctx.getBodyElement(), "existeNotasComTolerancia", Boolean.valueOf(!StringUtils.isEmpty(notasComTolerancia)));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	private String getNotasComTolerancia(JdbcWrapper jdbc, Collection<BigDecimal> notas) throws Exception {
		StringBuffer notasForaPrazo = new StringBuffer();
		String result = "";
		NativeSql sql = null;
		ResultSet rset = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CAB.NUNOTA ");
			sql.appendSql("\tFROM TGFCAB CAB ");
			sql.appendSql("\t\tINNER JOIN TGFEMP EMP ON CAB.CODEMP = EMP.CODEMP ");
			sql.appendSql("\tWHERE ");
			sql.appendSql(SQLUtils.buildINClauseByValues("NUNOTA", notas));
			sql.appendSql("\t\tAND (CAST(DBDATE() - NULLVALUE(CAB.DHPROTOC, CAB.DTNEG) AS FLOAT) * 24)  > NULLVALUE(EMP.PRZREGCANNOTA, 0) ");
			sql.appendSql("\t\tAND (CAST(DBDATE() - NULLVALUE(CAB.DHPROTOC, CAB.DTNEG) AS FLOAT) * 24) <= NULLVALUE(EMP.PRZTOLCANNOTA, 0) ");

			rset = sql.executeQuery();

			while (rset.next()) {
				notasForaPrazo.append(rset.getBigDecimal("NUNOTA").toString() + ", ");
			}
			
			if (!StringUtils.isEmpty(notasForaPrazo)) {
				result = notasForaPrazo.substring(0, notasForaPrazo.length() - 2) + ".";
			}
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
		}

		return result;
	}

    public void getDataForTopPopup(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Element paramsElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "params");

            String criteria = paramsElem.getAttributeValue("criteria");
            String context = paramsElem.getAttributeValue("context");
            boolean loadLayouts = "true".equals(paramsElem.getAttributeValue("loadLayouts"));

            // Carrega Tops recentes
            Timestamp diaInicial = new Timestamp(TimeUtils.getToday());
            int qtdDias = MGECoreParameter.getParameterAsInt("mgecom.dias.para.tops.recentes");

            if (qtdDias > 0) {
                diaInicial = new Timestamp(TimeUtils.add(diaInicial.getTime(), -qtdDias, Calendar.DAY_OF_MONTH));
            }

            NativeSql sql = new NativeSql(jdbc);
            sql.loadSql(SelecaoDocumentoSPBean.class, "queTopsMaisUtilizadas.sql");
            sql.setNamedParameter("LOCALE", AuthenticationInfo.getCurrent().getLocale().toUpperCase());
            sql.setNamedParameter("CONTEXT", context);
            sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
            sql.setNamedParameter("DATEINI", diaInicial);
            
            BigDecimal codUsuLogado = ((AuthenticationInfo) serviceCtx.getAutentication()).getUserID();
            BigDecimal codParcUsuLogado = ((AuthenticationInfo) serviceCtx.getAutentication()).getCodParc();
            
            Collection<Object> params = new ArrayList<Object>();
            
            appendRegrasCentralNew(codUsuLogado, params, sql.getSqlBuf());
            
            appendRestricaoTopNew(codUsuLogado, params, sql.getSqlBuf(), "U");


            if (codParcUsuLogado != null) {
            	appendRestricaoTopNew(codParcUsuLogado, params, sql.getSqlBuf(), "A");
            }
            
            sql.addParameter(params);

            if (StringUtils.isNotEmpty(criteria)) {
                criteria = " AND " + criteria;
                sql.replaceSQLComment("${ADITIONAL_CRITERIA}", criteria);
            }

            ResultSet rset = null;
            rset = sql.executeQuery();

            Element response = new Element("response");
            Element tops = new Element("tops");

            while (rset.next()) {
                Element top = new Element("top");
                top.setAttribute("CODTIPOPER", rset.getString("CODTIPOPER"));
                top.setAttribute("DESCROPER", rset.getString("DESCROPER") != null ? rset.getString("DESCROPER")
                        : "");
                top.setAttribute("GRUPO", rset.getString("GRUPO") != null ? rset.getString("GRUPO") : "");
                top.setAttribute("TIPOMOVIMENTO",
                        rset.getString("TIPOMOVIMENTO") != null ? rset.getString("TIPOMOVIMENTO") : "");
                tops.addContent(top);
            }

            response.addContent(tops);

            // Carrega layouts de acordo com o tipMov e modulo
            if(loadLayouts) {
                String tipMov = paramsElem.getAttributeValue("tipMov");
                String modulo = paramsElem.getAttributeValue("modulo");
    
                sql = new NativeSql(jdbc);
                sql.appendSql("SELECT * FROM TGFLAY WHERE TIPMOV = :TIPMOV AND MODULO = :MODULO ORDER BY DESCRICAO");
                sql.setNamedParameter("TIPMOV", tipMov);
                sql.setNamedParameter("MODULO", modulo);
               
                rset = sql.executeQuery();
    
                Element layouts = new Element("layouts");
    
                while (rset.next()) {
                    Element layout = new Element("layout");
                    layout.setAttribute("NULAYOUT", rset.getString("NULAYOUT"));
                    layout.setAttribute("DESCRICAO", rset.getString("DESCRICAO") != null ? rset.getString("DESCRICAO")
                            : "");
                    layouts.addContent(layout);
                }
    
                response.addContent(layouts);
            }
            serviceCtx.getBodyElement().addContent(response);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

}
