/*
 * Session bean with two price-table operations: copying a price table into a new version, and
 * inserting per-item exception rows. Each operation opens a JapeSession, reads its parameters from
 * the request XML and creates entities through the DWF entity facade. On any exception it marks
 * the container transaction rollback-only and rethrows through MGEModelException, always closing
 * its sessions in finally. The SessionContext stored by setSessionContext is the only shared
 * state. Because both catch blocks use it, the container must call setSessionContext before either
 * operation runs.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.CallableStatement;
import java.sql.Timestamp;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class TabelaPrecosSPBean implements SessionBean
{
	/**
	 * Null until setSessionContext runs. It is read only in the catch blocks, to mark the
	 * transaction rollback-only.
	 */
	private SessionContext context;

	/**
	 * Creates a new TabelaPreco row for codTabDest, valid from dtVigorDest, copying PERCENTUAL and
	 * CODTABORIG from that code's latest row. It then fills the new table through STP_COPIA_TGFEXC
	 * and returns the new NUTAB as novaTabPreco.
	 */
	public void copiarTabelaPrecos(ServiceContext ctx) throws MGEModelException
	{
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            // A raw JDBC session is needed because the stored procedure is called on the
            // connection directly rather than through the facade.
            jdbc.openSession();
            Element infoCopia = XMLUtils.getRequiredChild(ctx.getRequestBody(), "infoCopia");
            BigDecimal nuTabOrig = XMLUtils.getRequiredAttributeAsBigDecimal(infoCopia, "nuTabOrig");
            BigDecimal codLocalOrig = XMLUtils.getRequiredAttributeAsBigDecimal(infoCopia, "codLocalOrig");
            BigDecimal codTabDest = XMLUtils.getRequiredAttributeAsBigDecimal(infoCopia, "codTabDest");
            // percDest is optional: a missing attribute becomes zero, while the other four
            // attributes are required.
            BigDecimal percDest = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(infoCopia, "percDest"));
            Timestamp dtVigorDest = XMLUtils.getRequiredAttributeAsTimestamp(infoCopia, "dtVigorDest");
            // The subquery keeps only rows whose DTVIGOR equals the largest DTVIGOR for the same
            // CODTAB. For example, if the destination code has two rows with different DTVIGOR,
            // only the later one matches.
            StringBuffer where = new StringBuffer();
            where.append(" this.CODTAB = ? AND");
            where.append(" this.DTVIGOR = (\tSELECT MAX(M.DTVIGOR)");
            where.append(" \t\t\t\t\tFROM TGFTAB M");
            where.append(" \t\t\t\t\tWHERE M.CODTAB = this.CODTAB )");
            Collection<DynamicVO> ultTabelasPrecos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
                    "TabelaPreco", where.toString(), new Object[] { codTabDest }));
            // A destination code with no existing rows is rejected. The error is registered with
            // its code, then the catch below turns it into a rollback.
            if (ultTabelasPrecos.isEmpty()) {
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00548",
                        new IllegalStateException("A tabela de preços \"" + codTabDest + "\" não foi encontrada."));
            }
            // If several rows share the maximum DTVIGOR, whichever the finder returns first is
            // used.
            DynamicVO ultTabelaPrecosVO = ultTabelasPrecos.iterator().next();
            DynamicVO novaTabelaPrecoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TabelaPreco");
            novaTabelaPrecoVO.setProperty("CODTAB", codTabDest);
            novaTabelaPrecoVO.setProperty("DTVIGOR", dtVigorDest);
            novaTabelaPrecoVO.setProperty("DTALTER", new Timestamp(TimeUtils.getToday()));
            novaTabelaPrecoVO.setProperty("PERCENTUAL", ultTabelaPrecosVO.getProperty("PERCENTUAL"));
            novaTabelaPrecoVO.setProperty("CODTABORIG", ultTabelaPrecosVO.getProperty("CODTABORIG"));
            // NUTAB is never set above, so it is read from the value object returned by
            // createEntity.
            novaTabelaPrecoVO = (DynamicVO) dwfEntityFacade.createEntity("TabelaPreco",
                    (EntityVO) novaTabelaPrecoVO).getValueObject();
            BigDecimal novaNuTab = novaTabelaPrecoVO.asBigDecimal("NUTAB");
            // When codTabDest is zero, the procedure is not called and only the header row is
            // created.
            if (codTabDest.compareTo(BigDecimal.ZERO) != 0) {
                // Parameter order: origin NUTAB, percentage, the newly created NUTAB, then origin
                // local.
                CallableStatement cstm = jdbc.getConnection().prepareCall("{call STP_COPIA_TGFEXC(?,?,?,?)}");
                cstm.setBigDecimal(1, nuTabOrig);
                cstm.setBigDecimal(2, percDest);
                cstm.setBigDecimal(3, novaNuTab);
                cstm.setBigDecimal(4, codLocalOrig);
                cstm.execute();
            }
            XMLUtils.addContentElement(ctx.getBodyElement(), "novaTabPreco", novaNuTab);
        } catch (Exception e) {
            // Rolling back here also undoes the TabelaPreco created earlier in the same
            // transaction.
            context.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            // These closes run even when opening failed, so they may receive null. JDBC is closed
            // before the JapeSession.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }

	}

	/**
	 * Creates one Excecao row per grid item with a positive vlrVenda. The row uses the shared
	 * codProd, codLocal, nuTab and tipo, plus the item's own controle and price. Missing numeric
	 * params default to zero.
	 */
	public void inserirProdutosGrade(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codprod = XMLUtils.getAttributeAsBigDecimalOrZero(params, "codProd");
            BigDecimal codLocal = XMLUtils.getAttributeAsBigDecimalOrZero(params, "codLocal");
            BigDecimal nuTab = XMLUtils.getAttributeAsBigDecimalOrZero(params, "nuTab");
            String tipo = XMLUtils.getAttributeAsString(params, "tipo");

            Element itensGrade = XMLUtils.getRequiredChild(params, "itensGrade");

            BigDecimal vlrVenda;

            String controle;
            DynamicVO vo;

            if (itensGrade != null) {
                // Each child element of itensGrade is treated as one grid item, whatever its tag
                // name.
                for (Object item : itensGrade.getChildren()) {
                    vlrVenda = XMLUtils.getAttributeAsBigDecimalOrZero(((Element) item), "vlrVenda");

                    // Items with a zero, negative or absent vlrVenda are skipped. For example, a
                    // vlrVenda of 12.50 creates a row, while 0 or no attribute creates none.
                    if (vlrVenda.compareTo(BigDecimal.ZERO) > 0) {
                        controle = XMLUtils.getAttributeAsString(((Element) item), "controle");
                        vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Excecao");
                        vo.setProperty("CODLOCAL", codLocal);
                        vo.setProperty("CODPROD", codprod);
                        vo.setProperty("CONTROLE", controle);
                        vo.setProperty("NUTAB", nuTab);
                        vo.setProperty("TIPO", tipo);
                        vo.setProperty("VLRVENDA", vlrVenda);
                        // If a later item fails, setRollbackOnly in the catch also rolls back the
                        // rows already created in this loop.
                        dwfEntityFacade.createEntity("Excecao", (EntityVO) vo);
                    }
                }
            }
        } catch (Exception e) {
            context.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

	/**
	 * The activate, passivate and remove callbacks are empty; the bean holds no resources between
	 * calls.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	/**
	 * The context must be stored here, since both operations' error paths depend on it.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}
}
