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
import br.com.meldaria.modelcore.comercial.ControleSerieHelper;
import br.com.meldaria.modelcore.helper.ConferenciaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Implementa os call backs da tela de conferência
 */
public class ConferenciaSPBean implements SessionBean {
    private SessionContext context;

    /**
     * Obtem o próximo número de agrupamento (maior agrupamento + 1) dos identificadores da conferência
     */
    private Integer getMaxAgrupamento(BigDecimal nuConf, BigDecimal seqConf) throws Exception {
        JdbcWrapper jdbc = null;
        // This stays 1 only if the query returns no row at all; an aggregate query normally
        // returns one row, so the value comes from the query.
        Integer result = 1;
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql("SELECT MAX(AGRUPAMENTO) FROM TGFIDPC WHERE NUCONF = ? AND SEQCONF = ?");
            sql.addParameter(nuConf);
            sql.addParameter(seqConf);
            ResultSet rs = sql.executeQuery();
            if (rs.next()) {
                // MAX over no rows gives SQL NULL, which getInt reads as 0, so an empty group set
                // yields 1. With groups 1..3 present the result is 4.
                result = rs.getInt(1) + 1;
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
        return result;
    }

    /**
     * Excluir conferencia
     */
    public void excluirConferencia(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");
            List notas = param.getChildren("nota");
            int qtdConferenciasExcluidas = 0;
            Iterator ite = notas.iterator();
            while (ite.hasNext()) {
                Element nota = (Element) ite.next();
                BigDecimal nuNota = XMLUtils.getContentAsBigDecimal(nota);

                JdbcWrapper jdbc = null;
                NativeSql sql = null;
                ResultSet rset = null;
                try {
                    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                    jdbc = dwfEntityFacade.getJdbcWrapper();
                    jdbc.openSession();
                    sql = new NativeSql(jdbc);

                    sql.appendSql(" SELECT SEP.SITUACAO as SEPSITUAC, TAR.SITUACAO as TARSITUAC ");
                    sql.appendSql(" FROM TGWSEP SEP ");
                    sql.appendSql(" INNER JOIN TGWSXN SXN ON SEP.NUSEPARACAO = SXN.NUSEPARACAO ");
                    sql.appendSql(" INNER JOIN TGWTAR TAR ON SEP.NUTAREFA = TAR.NUTAREFA ");
                    sql.appendSql(" WHERE SXN.NUNOTA = :NUNOTA ");

                    sql.setNamedParameter("NUNOTA", nuNota);

                    rset = sql.executeQuery();

                    if (rset.next()) {
                        int sepSituac = rset.getInt("SEPSITUAC");
                        String tarSituac = rset.getString("TARSITUAC");

                        // Status 6 on the separation, or "F" on the task, blocks deletion of the
                        // whole request. Only the first joined row is checked, so a note linked to
                        // several separations is judged by whichever row the query returns first.
                        if (sepSituac == 6 || "F".equals(tarSituac)) {
                            //Conferência concluida - 6 //CONCLUIDA
                            throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00806", new Exception("Não é possível excluir a conferência após expedição concluída"));
                        }
                    }
                } catch (Exception e) {
                    // This also catches the COM_E00806 error thrown just above and registers it
                    // again as COM_E00805 around the original, so callers see both codes.
                    throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00805", new Exception(e));
                } finally {
                    JdbcUtils.closeResultSet(rset);
                    NativeSql.releaseResources(sql);
                    JdbcWrapper.closeSession(jdbc);
                }

                // The blocking check's JDBC session is already closed here. Deletion runs through
                // the helper inside the Jape session opened for the request, so a failure on a
                // later note rolls back deletions made for earlier ones.
                ConferenciaHelper confHelper = new ConferenciaHelper(nuNota);
                // Notes without a conference configuration are skipped silently and do not count
                // toward qtdConferenciasExcluidas.
                if (confHelper.getConfiguracaoConferencia() != null) {
                    if (confHelper.excluirConferencia()) {
                        qtdConferenciasExcluidas++;
                    }
                }
            }
            XMLUtils.addAttributeElement(ctx.getBodyElement(), "qtdConferenciasExcluidas", String.valueOf(qtdConferenciasExcluidas));
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, context);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Salva volume (Simplificado)
     */
    public void salvarVolumeSimplificado(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal numConf = XMLUtils.getRequiredAttributeAsBigDecimal(param, "numConf");
            BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nuNota");
            // Volume is optional; when it is absent the attribute value is written as is to both
            // the note and the conference header.
            BigDecimal qtdVol = XMLUtils.getAttributeAsBigDecimal(param, "volume");

            PersistentLocalEntity notaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] {nuNota});
            DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();

            notaVO.setProperty("QTDVOL", qtdVol);
            // This is set before the entity is saved so the note update leaves the last-change
            // user and timestamp untouched. It is a session property, so it still applies to later
            // CabecalhoNota updates in the same Jape session.
            JapeSession.putProperty("CabecalhoNota.ignorar.atualizacao.codusu.dhalter", Boolean.TRUE);
            notaEntity.setValueObject((EntityVO) notaVO);

            PersistentLocalEntity conferenciaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoConferencia", new Object[] {numConf});
            DynamicVO conferenciaVO = (DynamicVO) conferenciaEntity.getValueObject();

            conferenciaVO.setProperty("QTDVOL", qtdVol);
            conferenciaEntity.setValueObject((EntityVO) conferenciaVO);
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, context);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Busca o(s) identificadores de um conferência
     */
    public void buscaIdentificador(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "conf");
            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql("SELECT AGRUPAMENTO, IDENTIFICADOR ");
            sql.appendSql(" FROM TGFIDPC");
            sql.appendSql(" WHERE NUCONF = ?");
            sql.appendSql(" AND SEQCONF = ?");
            sql.appendSql(" ORDER BY AGRUPAMENTO");
            sql.addParameter(XMLUtils.getRequiredAttributeAsBigDecimal(param, "nuConf"));
            sql.addParameter(XMLUtils.getRequiredAttributeAsBigDecimal(param, "seqConf"));
            Element identElem = new Element("identificadores");
            Map<Integer, Element> identificadores = new LinkedHashMap<>();
            ResultSet rs = sql.executeQuery();
            Element grupo;
            int agrupamento;
            while (rs.next()) {
                agrupamento = rs.getInt("AGRUPAMENTO");
                // Rows arrive ordered by AGRUPAMENTO, and the LinkedHashMap keeps the first-seen
                // order, so groups appear in the output in ascending order. Each group lists its
                // identifiers in row order.
                grupo = identificadores.get(agrupamento);
                if (grupo == null) {
                    grupo = new Element("grupo");
                    identElem.addContent(grupo);
                    identificadores.put(agrupamento, grupo);
                }
                XMLUtils.addContentElement(grupo, "identificador", rs.getString("IDENTIFICADOR"));
            }
            DynamicVO confCabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoConferencia", new Object[] {XMLUtils.getRequiredAttributeAsBigDecimal(param, "nuConf")});
            BigDecimal nuNota = confCabVO.asBigDecimal("NUNOTAORIG");
            ConferenciaHelper helper = new ConferenciaHelper(nuNota);
            DynamicVO configConfVO = helper.getConfiguracaoConferencia();
            // This assumes the note has a conference configuration; a null configuration fails
            // here and is rethrown as a model exception.
            XMLUtils.addAttributeElement(identElem, "umObrigatorio", configConfVO.asString("EXIGEIDENTIFPROD"));

            // This is true when any product on this conference item has a non-null TIPOIDENTIF,
            // and only the first value found matters.
            boolean usaIdentificador = NativeSql.getColumnValue("TIPOIDENTIF", "TGFPRO P,TGFCOI2 C", "C.NUCONF = ? AND C.SEQCONF = ? AND P.CODPROD = C.CODPROD", new Object[] {XMLUtils.getRequiredAttributeAsBigDecimal(param, "nuConf"), XMLUtils.getRequiredAttributeAsBigDecimal(param, "seqConf")}, jdbc) != null;
            XMLUtils.addAttributeElement(identElem, "usaIdentificador", usaIdentificador);

            ctx.getBodyElement().addContent(identElem);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            // The wrapper session is closed without being opened explicitly in this method. The
            // statement and result set are left for the session close to release.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Salva o(s) identificador(es)
     */
    public void salvarIdentificadores(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            // This uses getChild, not the required form, so a missing params element surfaces as a
            // failure in the next call, not as a required-field message.
            Element param = ctx.getRequestBody().getChild("params");
            BigDecimal numConferencia = XMLUtils.getRequiredAttributeAsBigDecimal(param, "numConf");
            BigDecimal seqConferencia = XMLUtils.getRequiredAttributeAsBigDecimal(param, "seqConf");
            String idName = XMLUtils.getAttributeAsString(param, "idName");
            // All identifiers of the item are deleted first and then recreated from the request,
            // so the request must carry the full set. An empty request clears every identifier.
            FinderWrapper filterRemove = new FinderWrapper("IdentificadorProduto", "this.NUCONF = ? AND this.SEQCONF = ?", new Object[] {numConferencia, seqConferencia});
            dwfEntityFacade.removeByCriteria(filterRemove);
            int group = 1;
            Collection cGroups = param.getChildren("group");
            Iterator iteGroup = cGroups.iterator();
            while (iteGroup.hasNext()) {
                Element groupElem = (Element) iteGroup.next();
                Collection cIdentificadores = groupElem.getChildren("id");
                Iterator iteIdentificador = cIdentificadores.iterator();
                while (iteIdentificador.hasNext()) {
                    Element idElem = (Element) iteIdentificador.next();
                    // Each group element becomes one numbered group, starting at 1 in document
                    // order. Every id inside it gets that same group number.
                    this.incluirIdProduto(dwfEntityFacade, numConferencia, seqConferencia, idName, new BigDecimal(group), XMLUtils.getContentAsString(idElem));
                }
                group++;
            }

            PersistentLocalEntity ple = dwfEntityFacade.findEntityByPrimaryKey("DetalhesConferencia", new Object[] {numConferencia, seqConferencia});
            DynamicVO vo = (DynamicVO) ple.getValueObject();
            // The checked quantity equals the number of groups received, including empty ones. For
            // example, three group elements give QTDCONF 3, and none gives 0.
            BigDecimal qtdConferido = new BigDecimal(group - 1);
            vo.setProperty("QTDCONF", qtdConferido);
            ple.setValueObject((EntityVO) vo);
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, context);
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void imprimirEtiquetaPeso(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            DynamicVO pesoConfVO = null;
            Element param = ctx.getRequestBody().getChild("params");
            BigDecimal codPesoConf = XMLUtils.getRequiredAttributeAsBigDecimal(param, "codPesoConf");
            BigDecimal numConferencia = XMLUtils.getRequiredAttributeAsBigDecimal(param, "numConf");
            BigDecimal seqConferencia = XMLUtils.getRequiredAttributeAsBigDecimal(param, "seqConf");
            DynamicVO confCabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoConferencia", new Object[] {numConferencia});
            // An unknown conference number ends the call without printing and without an error.
            if (confCabVO != null) {
                ConferenciaHelper conferenHelper = new ConferenciaHelper(confCabVO.asBigDecimal("NUNOTAORIG"));
                DynamicVO configConferenciaVO = conferenHelper.getConfiguracaoConferencia();
                Collection pesosConfVo = null;
                FinderWrapper finderPesoConf = new FinderWrapper("PesoConferencia", "this.NUCONF = ? AND this.SEQCONF = ?", new Object[] {numConferencia, seqConferencia});
                pesosConfVo = dwfEntityFacade.findByDynamicFinderAsVO(finderPesoConf);
                // With no weight records nothing is printed. With one record it is printed
                // directly. With several, the client must pick which one to print.
                if (!pesosConfVo.isEmpty()) {
                    if (pesosConfVo.size() > 1) {
                        // A zero or absent code means no choice has been made yet. The client gets
                        // the list of CODPCON values through the event, and the service is
                        // cancelled so it can be called again with the chosen code.
                        if (BigDecimalUtil.getValueOrZero(codPesoConf).compareTo(BigDecimal.ZERO) == 0) {
                            Element pesoConfElement;
                            Element pesosConfElement = new Element("pesoConferencia");

                            Iterator ite = pesosConfVo.iterator();
                            while (ite.hasNext()) {
                                pesoConfVO = (DynamicVO) ite.next();
                                pesoConfElement = new Element("codPesoConf");
                                XMLUtils.addAttributeElement(pesoConfElement, "CODPCON", pesoConfVO.asBigDecimal("CODPCON"));
                                pesosConfElement.addContent(pesoConfElement);
                            }

                            ServiceContext.getCurrent().addClientEvent("client.event.escolha.etiqueta.peso", pesosConfElement);
                            throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "COM_E00669", new ServiceCanceledException());
                        }
                        // The primary key order is code, conference, sequence. A code that does
                        // not belong to this conference item gives no VO.
                        pesoConfVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("PesoConferencia", new Object[] {codPesoConf, numConferencia, seqConferencia});
                        conferenHelper.imprimeEtiqueta(configConferenciaVO.asBigDecimal("NUETIQPESO"), pesoConfVO.asBigDecimal("CODPCON"), numConferencia, seqConferencia);
                    } else {
                        Iterator ite = pesosConfVo.iterator();
                        while (ite.hasNext()) {
                            pesoConfVO = (DynamicVO) ite.next();
                            conferenHelper.imprimeEtiqueta(configConferenciaVO.asBigDecimal("NUETIQPESO"), pesoConfVO.asBigDecimal("CODPCON"), numConferencia, seqConferencia);
                        }
                    }
                }
            }
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, context);
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void incluirAlterarSeries(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            // -1 lifts the finder row limit so that every series of the item is handled.
            hnd.setFindersMaxRows(-1);

            Element params = ctx.getRequestBody().getChild("params");
            BigDecimal nuConf = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUCONF");
            BigDecimal seqConf = XMLUtils.getAttributeAsBigDecimalOrZero(params, "SEQCONF");
            Element seriesElem = params.getChild("series");

            // Zero or missing NUCONF/SEQCONF, or no series element, makes the call do nothing.
            // This is not treated as an error.
            if (!BigDecimalUtil.isEmpty(nuConf) && !BigDecimalUtil.isEmpty(seqConf) && seriesElem != null) {
                // Alterar series
                ControleSerieHelper.removeSerieConferencia(nuConf, seqConf, null);
                Element records = seriesElem.getChild("records");
                XMLUtils.iterateOnChildren("row", records, new XMLUtils.ChildIterator() {
                    @Override
                    public void nextChild(Element elem) throws Exception {
                        // Every row is inserted as sent. A duplicate or empty series is passed on
                        // to the helper unchanged.
                        String serie = XMLUtils.getContentChildAsString(elem, "SERIE");

                        ControleSerieHelper.ParamsSerieConferencia params = new ControleSerieHelper.ParamsSerieConferencia();
                        params.setNuConf(nuConf);
                        params.setSeqConf(seqConf);
                        params.setSerie(serie);

                        ControleSerieHelper.incluirSerieConferencia(params);
                    }
                });
            }
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, context);
        } finally {
            JapeSession.close(hnd);
        }
    }

}
