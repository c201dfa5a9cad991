/*
 * Serves production-plan (PlanejamentoProducao) requests whose input is the XML body of a
 * ServiceContext. Each service operation opens a JapeSession, works through the DWF entity facade
 * and closes the session in finally. The operations that write also mark the container transaction
 * for rollback on any exception before rethrowing it as MGEModelException. Saving plans copies or
 * updates entities, then checks that the plan quantities for each order item add up to the
 * negotiated quantity. The two release operations share one private routine that stamps a user and
 * a time on each plan, and one fixed scheduling record is saved and loaded with its CONFIG in
 * Base64.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.util.AgrupadorProgramacaoCarga;
import br.com.meldaria.modelcore.comercial.util.PlanejamentoProducaoUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Holds only the container-supplied SessionContext; everything else lives in locals for the length
 * of one call.
 */
public class PlanejamentoProducaoSPBean implements SessionBean {

    /**
     * Set by the container through setSessionContext and used only to call setRollbackOnly when a
     * writing operation fails.
     */
    private SessionContext context;

    /**
     * Runs AgrupadorProgramacaoCarga.agruparProgramacao over the PlanejamentoProducao rows
     * selected by the numPedido attribute of the params element, passing a config that holds that
     * filter and today's movement date.
     */
    public void agruparPlanejamentos(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

            AgrupadorProgramacaoCarga.AgrupadorPPLConfig config = new AgrupadorProgramacaoCarga.AgrupadorPPLConfig();

            EntityDAO entityDao = dwfEntityFacade.getDAOInstance("PlanejamentoProducao");
            // Passed empty to buildCompiledCriteria; the expression uses the NotaOrigem reference
            // path and this. directly.
            Map<String, String> aliases = new HashMap<>();
            StringBuffer expression = new StringBuffer();

            // Matches a plan when its origin note has the requested NUMNOTA, or when its
            // NUNOTAORIG is the NUNOTA of a TGFVAR row whose NUNOTAORIG is a TGFCAB note with that
            // NUMNOTA; each branch has one placeholder.
            expression.append(" ( ");
            expression.append("     NotaOrigem->NUMNOTA = ? OR ");
            expression.append("     this.NUNOTAORIG IN (");
            expression.append("          SELECT ");
            expression.append("               VAR.NUNOTA ");
            expression.append("          FROM ");
            expression.append("               TGFVAR VAR, ");
            expression.append("               TGFCAB CABORIG ");
            expression.append("          WHERE ");
            expression.append("               CABORIG.NUNOTA = VAR.NUNOTAORIG AND ");
            expression.append("               CABORIG.NUMNOTA = ? ");
            expression.append("      ) ");
            expression.append(" ) ");

            BigDecimal numPedido = XMLUtils.getRequiredAttributeAsBigDecimal(params, "numPedido");

            // The same numPedido is bound twice, in placeholder order, once for each ? in the
            // expression, so adding a placeholder means adding a value to this array.
            config.setFilterCriteria(
                entityDao.buildCompiledCriteria(expression.toString(), aliases,
                    new Object[]{numPedido, numPedido})
            );
            // The movement date is the current timestamp with its time part cleared by
            // TimeUtils.clearTime.
            config.setDtMov(TimeUtils.clearTime(new Timestamp(System.currentTimeMillis())));

            AgrupadorProgramacaoCarga.agruparProgramacao(dwfEntityFacade, config);
        } catch (Exception e) {
            // A failure anywhere, including inside the grouping helper, rolls back the whole
            // container transaction.
            this.context.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Saves each plan listed under PLANOS, either as a new copy of an existing plan or as an
     * update, sets its formula variation and editable fields, adjusts its composition items, and
     * finally checks quantity totals per order item; any error undoes the whole batch.
     */
    public void salvarPlanejamento(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            Element planosElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "PLANOS");

            // Used as a set: only keys matter and values stay null. It collects the NUPLAN of
            // every saved plan so the check below looks at exactly those plans, and a NUPLAN sent
            // twice is checked once.
            Map<BigDecimal, BigDecimal> planejamentos = new HashMap<BigDecimal, BigDecimal>();

            for (Element planoElement : (List<Element>) planosElement.getChildren()) {
                PersistentLocalEntity planejamentoEntity;
                BigDecimal nuPlan = XMLUtils.getAttributeAsBigDecimal(planoElement, "NUPLAN");
                // Without NUPLAN the element describes a new split of plan NUPLANORIG. The source
                // is loaded, its VO is stripped of key, references, DTPLA and NUNOTA, QTD is
                // zeroed and NUPLANORIG points at the source, and the result is created as a new
                // entity.
                if(nuPlan == null) {
                    BigDecimal nuPlanOrig = XMLUtils.getRequiredAttributeAsBigDecimal(planoElement, "NUPLANORIG");
                    planejamentoEntity = dwfEntityFacade.findEntityByPrimaryKey("PlanejamentoProducao", new Object[]{nuPlanOrig});
                    DynamicVO planejamentoVO = (DynamicVO) planejamentoEntity.getValueObject();
                    planejamentoVO.setPrimaryKey(null);
                    planejamentoVO.clearReferences();
                    planejamentoVO.setProperty("DTPLA", null);
                    planejamentoVO.setProperty("NUNOTA", null);
                    planejamentoVO.setProperty("QTD", BigDecimal.ZERO);
                    planejamentoVO.setProperty("NUPLANORIG", nuPlanOrig);
                    planejamentoVO.setProperty("NUPLAN", null);
                    planejamentoEntity = dwfEntityFacade.createEntity("PlanejamentoProducao", (EntityVO) planejamentoVO);
                } else {
                    planejamentoEntity = dwfEntityFacade.findEntityByPrimaryKey("PlanejamentoProducao", new Object[]{nuPlan});
                }
                // For a new copy this VO comes from the created entity, so the NUPLAN recorded is
                // that of the new row.
                DynamicVO planejamentoVO = (DynamicVO) planejamentoEntity.getValueObject();
                planejamentos.put(planejamentoVO.asBigDecimal("NUPLAN"), null);

                // VARIACAOMAPA is mandatory for every plan; without it COM_E00325 aborts the batch
                // and the catch rolls back copies already created.
                BigDecimal variacaoMapa = XMLUtils.getContentChildAsBigDecimal(planoElement, "VARIACAOMAPA");
                if (variacaoMapa == null) {
                    throw SKError.registry(TSLevel.ERROR, "COM_E00325",
                            new IllegalStateException(I18nServerSideBundle.getString("variacaoDaFormulaDeveSerInformada", PlanejamentoProducaoSPBean.class)));
                }

                planejamentoVO.setProperty("VARIACAOMAPA", variacaoMapa);

                // The formula is looked up by the plan's CODPROD, the chosen variation, CODLOCAL
                // and CONTROLE. When its VARIACAOREL is set it replaces the plan's VARIACAO;
                // otherwise VARIACAO keeps its current value.
                DynamicVO formulaMAPA = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("FormulaComposicaoProduto",
                        new Object[]{planejamentoVO.getProperty("CODPROD"), variacaoMapa, planejamentoVO.getProperty("CODLOCAL"),
                        planejamentoVO.getProperty("CONTROLE")});

                if (formulaMAPA.asBigDecimal("VARIACAOREL") != null) {
                    planejamentoVO.setProperty("VARIACAO", formulaMAPA.asBigDecimal("VARIACAOREL"));
                }

                // These five fields are overwritten from the element's child contents on every
                // save, for copies and existing plans alike.
                planejamentoVO.setProperty("OBS", XMLUtils.getContentChildAsString(planoElement, "OBS"));
                planejamentoVO.setProperty("DTPLA", XMLUtils.getContentChildAsTimeStamp(planoElement, "DTPLA"));
                planejamentoVO.setProperty("QTD", XMLUtils.getContentChildAsBigDecimal(planoElement, "QTD"));
                planejamentoVO.setProperty("CODPARCTRANSP", XMLUtils.getContentChildAsBigDecimal(planoElement, "CODPARCTRANSP"));
                planejamentoVO.setProperty("ORDEM", XMLUtils.getContentChildAsBigDecimal(planoElement, "ORDEM"));

                // Persist first, then re-read the VO so ajustaItensComposicaoPlanejamento works
                // from the stored state of the plan.
                planejamentoEntity.setValueObject((EntityVO) planejamentoVO);

                planejamentoVO = (DynamicVO) planejamentoEntity.getValueObject();

                PlanejamentoProducaoUtil.ajustaItensComposicaoPlanejamento(dwfEntityFacade, planejamentoVO);
            }

            // Runs after all plans are saved. One row comes back per saved plan, with its order
            // item's QTDNEG and QTDPPL, the sum of QTD over every plan sharing that NUNOTAORIG and
            // SEQUENCIAORIG, including plans not sent in this request.
            NativeSql queryQtdDtp = new NativeSql(jdbc);

            queryQtdDtp.appendSql(" SELECT ");
            queryQtdDtp.appendSql("       NUPLAN, ");
            queryQtdDtp.appendSql("       NUNOTAORIG, ");
            queryQtdDtp.appendSql("       SEQUENCIAORIG, ");
            queryQtdDtp.appendSql("       ITE.QTDNEG, ");
            queryQtdDtp.appendSql("       (SELECT SUM(PPL2.QTD) FROM TGFPPL PPL2 WHERE PPL2.NUNOTAORIG = PPL.NUNOTAORIG AND PPL2.SEQUENCIAORIG = PPL.SEQUENCIAORIG) AS QTDPPL ");
            queryQtdDtp.appendSql(" FROM ");
            queryQtdDtp.appendSql("       TGFPPL PPL ");
            queryQtdDtp.appendSql("       INNER JOIN TGFITE ITE ON ITE.NUNOTA = PPL.NUNOTAORIG AND ITE.SEQUENCIA = PPL.SEQUENCIAORIG ");
            queryQtdDtp.appendSql(" WHERE ");
            // The IN clause is sized to the number of collected NUPLAN keys, and the whole key set
            // is bound in one addParameter call.
            queryQtdDtp.appendSql(SQLUtils.buildINClause("PPL.NUPLAN", planejamentos.size()));

            queryQtdDtp.addParameter(planejamentos.keySet());

            ResultSet rs = queryQtdDtp.executeQuery();

            while (rs.next()) {
                BigDecimal qtdNeg = rs.getBigDecimal("QTDNEG");
                BigDecimal qtdPpl = rs.getBigDecimal("QTDPPL");
                // Example: an item with QTDNEG 100 split into plans of 60 and 40 sums to 100 and
                // passes. Plans of 60 and 30 give QTDPPL 90, so COM_E00326 is raised naming the
                // plan, the order, the sequence and both totals. The comparison uses double
                // values, so 100 and 100.00 count as equal.
                if(qtdNeg.doubleValue() != qtdPpl.doubleValue()) {
                    StringBuffer buf = new StringBuffer();

                    buf.append("O planejamento \"").append(rs.getBigDecimal("NUPLAN")).append("\" está inconsistente. ");
                    buf.append("A soma dos planejamentos é diferente da quantidade do pedido.");
                    buf.append("\n   Nro Planejamento: ").append(rs.getBigDecimal("NUPLAN"));
                    buf.append("\n   Nro único do pedido: ").append(rs.getBigDecimal("NUNOTAORIG"));
                    buf.append("\n   Sequencia do pedido: ").append(rs.getBigDecimal("SEQUENCIAORIG"));
                    buf.append("\n   Total dos planejamentos: ").append(qtdPpl);
                    buf.append("\n   Quantidade negociada: ").append(qtdNeg);

                    throw SKError.registry(TSLevel.ERROR, "COM_E00326", new IllegalStateException(buf.toString()));
                }
            }

        } catch (Exception e) {
            // Rollback here also discards copies created and updates made before a failed check.
            this.context.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            // The JDBC wrapper is closed before the Jape session in which it was obtained.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Creates or updates the single AgendamentoTarefa row keyed (1, "PRC", 1) from the children of
     * the agendamento element. Each child's name is taken as a field name, and its text is
     * converted by the DAO to that field's type.
     */
    public void salvarAgendamento(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element agendamentoElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "agendamento");

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            EntityDAO dao = dwfEntityFacade.getDAOInstance("AgendamentoTarefa");

            DynamicVO vo = null;
            PersistentLocalEntity entity = null;

            try {
                // A FinderException means the row does not exist yet. A default VO is then
                // prepared with the fixed key and a description, and entity stays null, which
                // later selects create over update.
                entity = dwfEntityFacade.findEntityByPrimaryKey("AgendamentoTarefa", new Object[]{BigDecimal.ONE, "PRC", BigDecimal.ONE});
                vo = (DynamicVO) entity.getValueObject();
            } catch (FinderException e){
                vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AgendamentoTarefa");
                vo.setProperty("NUAGENDAMENTO", BigDecimal.ONE);
                vo.setProperty("TIPOAGE", "PRC");
                vo.setProperty("SEQUENCIA", BigDecimal.ONE);
                vo.setProperty("DESCRICAO", "Agendamento agrupador programação de carga");
            }

            for (Element campo : (List<Element>) agendamentoElement.getChildren()) {
                String nomeCampo = campo.getName();
                String strValue = campo.getText();

                // CONFIG arrives Base64 encoded, in the same form carregarAgendamento sends it
                // out, and is decoded to text before type conversion.
                if ("CONFIG".equals(nomeCampo)) {
                    strValue = new String(Base64Impl.decode(strValue));
                }

                vo.setProperty(nomeCampo, dao.getFieldTypedValue(strValue, nomeCampo));
            }

            if (entity == null) {
                dwfEntityFacade.createEntity("AgendamentoTarefa", (EntityVO) vo);
            } else {
                entity.setValueObject((EntityVO) vo);
            }
        } catch (Exception e) {
            this.context.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Returns the fixed AgendamentoTarefa row as an agendamento element in the response body; when
     * the row is missing the element is still added, but empty.
     */
    public void carregarAgendamento(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            DynamicVO vo = null;

            try {
                vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("AgendamentoTarefa", new Object[]{BigDecimal.ONE, "PRC", BigDecimal.ONE});
            } catch (FinderException ignored) {
            }

            Element agendamento = new Element("agendamento");

            if(vo != null) {
                // CONFIG is read as a clob, turned into bytes and Base64 encoded, which is the
                // form salvarAgendamento decodes on the way back in.
                String strConf = Base64Impl.encode(new String(vo.asClob("CONFIG")).getBytes());

                XMLUtils.addCDATAContentElement(agendamento, "CONFIG", strConf);
                XMLUtils.addCDATAContentElement(agendamento, "DHPROXEXEC", vo.getProperty("DHPROXEXEC"));
                XMLUtils.addCDATAContentElement(agendamento, "DHEXECUCAO", vo.getProperty("DHEXECUCAO"));
                XMLUtils.addCDATAContentElement(agendamento, "HORARIO", vo.getProperty("HORARIO"));
                XMLUtils.addCDATAContentElement(agendamento, "DIASEMANA", vo.getProperty("DIASEMANA"));
                XMLUtils.addCDATAContentElement(agendamento, "DIAMES", vo.getProperty("DIAMES"));
                XMLUtils.addCDATAContentElement(agendamento, "MES", vo.getProperty("MES"));
                XMLUtils.addCDATAContentElement(agendamento, "ATIVO", vo.getProperty("ATIVO"));
            }
            ctx.getBodyElement().addContent(agendamento);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Stamps CODUSULIBLOG and DHLIBLOG on each plan under PLANOS and refuses any plan whose
     * CODPARCTRANSP is empty.
     */
    public void liberacaoLogistica(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Collection<String> requiredFields = new ArrayList<>();
            requiredFields.add("CODPARCTRANSP");

            liberarPlanejamento(dwfEntityFacade, "CODUSULIBLOG", "DHLIBLOG",
                    XMLUtils.getRequiredChild(ctx.getRequestBody(), "PLANOS"),
                    requiredFields);
        } catch (Exception e) {
            this.context.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * The same release as liberacaoLogistica, but on CODUSULIBPROD and DHLIBPROD and with no
     * required fields, so only the DTPLA rule applies.
     */
    public void liberacaoProducao(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            liberarPlanejamento(dwfEntityFacade, "CODUSULIBPROD", "DHLIBPROD",
                    XMLUtils.getRequiredChild(ctx.getRequestBody(), "PLANOS"),
                    null);
        } catch (Exception e) {
            this.context.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Stamps the caller's user ID into campoUsuario and one shared timestamp into campoDataHora on
     * each plan named by a NUPLAN attribute under source. Each plan is saved before the next is
     * read, so an exception stops the loop and the caller's rollback undoes the plans already
     * saved.
     */
    private void liberarPlanejamento(EntityFacade entityFacade, String campoUsuario, String campoDataHora, Element source, Collection<String> requiredFields) throws Exception {
        BigDecimal codUsu = ((AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getUserID();
        // Taken once, so every plan released in the same call gets an identical time.
        Timestamp dhLiberacao = new Timestamp(System.currentTimeMillis());

        // With ignoraNaoPlanejados="S", plans lacking DTPLA are skipped. Any other value, or no
        // attribute, makes such a plan raise COM_E00327.
        boolean ignoraNaoPlanejado = "S".equals(XMLUtils.getAttributeAsString(source, "ignoraNaoPlanejados"));

        for (Element planElement : (List<Element>) source.getChildren()) {
            PersistentLocalEntity plan = entityFacade.findEntityByPrimaryKey("PlanejamentoProducao",
                    new Object[]{XMLUtils.getRequiredAttributeAsBigDecimal(planElement, "NUPLAN")});

            DynamicVO vo = (DynamicVO) plan.getValueObject();
            if (vo.getProperty("DTPLA") == null) {
                if (ignoraNaoPlanejado) continue;

                throw SKError.registry(TSLevel.ERROR, "COM_E00327",
                        new IllegalStateException(I18nServerSideBundle.getString("antesLiberarInformarDataPlanejamento", PlanejamentoProducaoSPBean.class)));
            }

            vo.setProperty(campoUsuario, codUsu);
            vo.setProperty(campoDataHora, dhLiberacao);

            // Checked after stamping but before setValueObject, so a failing plan is never saved.
            // For example, a plan with a null CODPARCTRANSP in a liberacaoLogistica call raises
            // COM_E00328 naming that field. Null requiredFields skips the check.
            if (requiredFields != null) {
                for (String requiredField : requiredFields) {
                    if (vo.getProperty(requiredField) == null) {
                        throw SKError.registry(TSLevel.ERROR, "COM_E00328",
                                new IllegalStateException(String.format("Não é possível liberar o planejamento, pois o campo \"%s\" não foi informado.", requiredField)));
                    }
                }
            }

            plan.setValueObject((EntityVO) vo);
        }
    }

    /**
     * The lifecycle callbacks do nothing; the bean keeps no state besides context.
     */
    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.context = ctx;
    }
}
