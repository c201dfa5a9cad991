/*
 * Service facade for purchase planning. Each public method opens a JapeSession, reads its
 * parameters from an XML request element, and does its work through the DWF EntityFacade or a
 * PlanejamentoCompraKIAHelper. It then writes any result into the response body and closes the
 * session in finally. Removal, creation and order generation mark the container transaction
 * rollback-only on any exception, so partial writes are undone. The projection load and background
 * processing only rethrow. Plannings are keyed by NUPCA, which links the dependent entities and
 * the purchase headers. The session context set by the container is the only instance state shared
 * between calls.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.planejamentocompra.PlanejamentoCompraKIAHelper;
import br.com.meldaria.modelcore.comercial.planejamentocompra.job.PlanejamentoCompraProcess;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.DefaultProcessInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class PlanejamentoCompraKIASPBean
        implements SessionBean{
    /**
     * Set by the container through setSessionContext and null until then; the write methods use it
     * to mark the transaction rollback-only when they fail.
     */
    private SessionContext context;
    /**
     * Holds the same text as the literal passed as process type and key in processarPlanejamento.
     */
    public static final String PLANEJAMENTO_COMPRA = "PLANEJAMENTO_COMPRA";

    /**
     * Remove o planejamento e todos os registros ligados a ele, se nenhum pedido tiver sido lançado
     */

    public void removerPlanejamento(final ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            Element source = XMLUtils.getRequiredChild(ctx.getRequestBody(), "PlanejamentoCompra");
            BigDecimal nuPlan = XMLUtils.getRequiredAttributeAsBigDecimal(source, "nuPlanejamento");
            // Any CabecalhoNota whose NUPCA points at this planning blocks the removal; the check
            // runs before any delete, so a refusal leaves every row untouched.
            Collection<DynamicVO> pedidosLigadosVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", "this.NUPCA = ?", nuPlan));
            if (!pedidosLigadosVO.isEmpty()) {
                // The exception is registered under error code COM_E00331 before being thrown, and
                // the catch below marks rollback and turns it into an MGEModelException.
                throw (PersistenceException) SKError.registry(TSLevel.ERROR, "COM_E00331", new PersistenceException("Existe pedidos de compra lan\u00e7ados para este planejamento"));
            }
            // The four dependent entities are removed by NUPCA first; the PlanejamentoCompra row
            // itself is removed by primary key only after them.
            dwfFacade.removeByCriteria(new FinderWrapper("InformacoesPeriodosAnteriores", "this.NUPCA = ?", new Object[]{nuPlan}));
            dwfFacade.removeByCriteria(new FinderWrapper("PedidosComplementares", "this.NUPCA = ?", new Object[]{nuPlan}));
            dwfFacade.removeByCriteria(new FinderWrapper("ProjecaoDeCompra", "this.NUPCA = ?", new Object[]{nuPlan}));
            dwfFacade.removeByCriteria(new FinderWrapper("ItensPlanejamentoCompra", "this.NUPCA = ?", new Object[]{nuPlan}));
            dwfFacade.removeEntity("PlanejamentoCompra", new Object[]{nuPlan});
        } catch (Exception e) {
            // Marking rollback-only undoes deletes already done when a later step fails, e.g. if
            // removing ItensPlanejamentoCompra throws after the first three entities were cleared.
            context.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void criaPlanejamento(final ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            Element source = XMLUtils.getRequiredChild(ctx.getRequestBody(), "planejamento");

            String descricao = XMLUtils.getRequiredAttributeAsString(source, "descricao");
            BigDecimal nuModelo = XMLUtils.getRequiredAttributeAsBigDecimal(source, "nuModelo");
            BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(source, "codEmp");

            // Starts from the entity's default values; NUPCA is not set here and is read back from
            // this same VO after createEntity.
            DynamicVO planejamentoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("PlanejamentoCompra");
            planejamentoVO.setProperty("DESCRPCA", descricao);
            planejamentoVO.setProperty("CODEMP", codEmp);

            if (nuModelo != null) {
                try {
                    // A failed model lookup or CONFIG copy is swallowed, so the planning is still
                    // created without CONFIG and NUMODELO; because NUMODELO is set after CONFIG, a
                    // failure on CONFIG also leaves NUMODELO unset.
                    DynamicVO modeloPlanejamentoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ModeloPlanejamentoCompra", nuModelo);
                    planejamentoVO.setProperty("CONFIG", modeloPlanejamentoVO.asClob("CONFIG"));
                    planejamentoVO.setProperty("NUMODELO", nuModelo);
                } catch (Exception e) {
                    /**
                     *do nothing
                     */
                }
            }

            dwfFacade.createEntity("PlanejamentoCompra", (EntityVO) planejamentoVO);
            // The new key goes back to the caller as the NUPCA attribute of a novoPlanejamento
            // element.
            Element novoPlanejamento = new Element("novoPlanejamento");
            XMLUtils.setAttibuteValue(novoPlanejamento, "NUPCA", planejamentoVO.asBigDecimal("NUPCA"));
            ctx.getBodyElement().addContent(novoPlanejamento);
        } catch (Exception e) {
            context.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void gerarPedidos(final ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            // The CentralCompraVenda flag is placed in the Jape session context before the helper
            // runs, so code reached during order generation in this session finds it set to TRUE.
            JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
            Element source = XMLUtils.getRequiredChild(ctx.getRequestBody(), "PlanejamentoCompra");
            BigDecimal nuPca = XMLUtils.getRequiredAttributeAsBigDecimal(source, "nuPlanejamento");

            PlanejamentoCompraKIAHelper helper = new PlanejamentoCompraKIAHelper(dwfFacade, jdbc);
            // Order generation is delegated entirely to the helper, which receives the full
            // service context along with the planning number.
            helper.gerarPedidosPlanejamento(nuPca, ctx);
        } catch (Exception e) {
            context.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void carregarGradeProjecaoEstoque(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();

            Element source = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            BigDecimal nuPca = XMLUtils.getRequiredAttributeAsBigDecimal(source, "nuPca");
            BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(source, "codProd");
            PlanejamentoCompraKIAHelper helper = new PlanejamentoCompraKIAHelper(dwfFacade, jdbc);
            // The helper builds the projection data for one product of one planning, and its
            // element is appended to the response unchanged.
            Element infoElement = helper.carregarDadosProjecao(nuPca, codProd);
            ctx.getBodyElement().addContent(infoElement);
        } catch (Exception e) {
            // No rollback is marked here, unlike the methods that write.
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void processarPlanejamento(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            // The JDBC session opened here is closed in finally together with the Jape session.
            jdbc.openSession();

            Element source = XMLUtils.getRequiredChild(ctx.getRequestBody(), "PlanejamentoCompra");
            BigDecimal nuPlanejamento = XMLUtils.getRequiredAttributeAsBigDecimal(source, "nuPlanejamento");
            // codEmp is read with the non-required getter, unlike nuPlanejamento, and is passed on
            // to the process info as read.
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(source, "codEmp");

            DefaultProcessInfo infoProcess = new DefaultProcessInfo();
            // Start and processing times come from two separate clock reads, so they can differ by
            // a few milliseconds.
            infoProcess.setDtInicial(new Timestamp(System.currentTimeMillis()));
            infoProcess.setDtProcessamento(new Timestamp(System.currentTimeMillis()));
            infoProcess.setUserId(((AuthenticationInfo) ctx.getAutentication()).getUserID());
            infoProcess.setNomeUsu(((AuthenticationInfo) ctx.getAutentication()).getName());
            infoProcess.setCodEmpresa(codEmp);
            infoProcess.setType("PLANEJAMENTO_COMPRA");
            // The uppercased UID is the key under which the process is registered in
            // BackgroundProcess, and it is the only content returned to the caller, as text in the
            // response body.
            String idProc = UIDGenerator.getNextID().toUpperCase();
            // PlanejamentoCompraProcess gets the planning number and a null second argument; this
            // method only builds it and registers it with the process info.
            BackgroundProcess.getInstance().addProcess(new PlanejamentoCompraProcess(nuPlanejamento, null), infoProcess, "PLANEJAMENTO_COMPRA", idProc);

            ctx.getBodyElement().addContent(idProc);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * The lifecycle callbacks do nothing, since the bean keeps no per-instance resources beyond
     * the session context.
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
