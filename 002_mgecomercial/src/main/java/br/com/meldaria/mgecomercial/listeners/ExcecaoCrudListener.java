/*
 * Loads Excecao data through ParallelDatasetLoader and blocks inserting a record whose key already
 * exists. Before an insert it looks up an Excecao by NUTAB, CODPROD, CODLOCAL and CONTROLE.
 * Finding one raises a registered error with a translated message. A FinderException means no
 * duplicate, and the insert proceeds.
 */
package br.com.meldaria.mgecomercial.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.crudlisteners.ParallelDatasetLoader;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.Collection;

import javax.ejb.FinderException;

public class ExcecaoCrudListener extends CRUDServiceListenerAdapter {


    @Override
    public Collection loadCustomData(FinderWrapper finder) throws Exception {
        return new ParallelDatasetLoader().loadData(finder);
    }

    @Override
    public void beforeInsert(DynamicVO vo) throws Exception {
        BigDecimal nuTab = vo.asBigDecimal("NUTAB");
        BigDecimal codProd = vo.asBigDecimal("CODPROD");
        // A missing location becomes zero and a null CONTROLE becomes a single space, so the
        // lookup always uses a full four-part key.
        BigDecimal codLocal = vo.asBigDecimalOrZero("CODLOCAL");
        String controle = vo.asString("CONTROLE");
        JdbcWrapper jdbc = null;
        if (controle == null) {
            controle = " ";
        }
        try {
            // Reaching the next line means a record with this key exists; the JDBC session is
            // opened only so the message text can be read, with the given Portuguese text as
            // fallback.
            EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("Excecao", new Object[]{nuTab, codProd, codLocal, controle});
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            I18nManager i18n = I18nManager.getInstance();
            jdbc = entityFacade.getJdbcWrapper();
            jdbc.openSession();
            throw SKError.registry(TSLevel.ERROR, "COM_E00049", new IllegalStateException(i18n.getDescricao(jdbc, "messageExisteOcorrenciaPraProduto", "Já existe uma ocorrência para este produto!")));

        } catch (FinderException finderException) {
            return;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }
}
