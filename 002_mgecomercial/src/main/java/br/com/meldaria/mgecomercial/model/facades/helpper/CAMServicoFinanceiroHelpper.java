/*
 * Loads a note header by NUNOTA as a CabecalhoNotaVO. When no entity is found, it raises a
 * registered error. processaFinanceiro takes the note number from the NUNOTA key of the given map
 * and loads that header.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ValidationMessages;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Map;

import javax.ejb.FinderException;

public class CAMServicoFinanceiroHelpper {

    private ValidationMessages mensagens = null;

    public CAMServicoFinanceiroHelpper() throws Exception {
        this.mensagens = new ValidationMessages();
    }

    /**
     * A FinderException is swallowed, so both a finder failure and a null result end in the same
     * registered IllegalArgumentException with code COM_E00105.
     */
    private static CabecalhoNotaVO loadNotaVO(final BigDecimal nuNota) throws Exception {
        PersistentLocalEntity entity = null;
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            entity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", nuNota);
        } catch (FinderException ignore) {
        }

        if (entity == null) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00105", new IllegalArgumentException("Nota não encontrada."));
        }

        return (CabecalhoNotaVO) ((DynamicVO) entity.getValueObject()).wrapInterface(CabecalhoNotaVO.class);
    }

    public void processaFinanceiro(Map dados, AuthenticationInfo authInfo) throws Exception {
        BigDecimal nuNota = (BigDecimal) dados.get("NUNOTA");
        // NUNOTA must be a BigDecimal in the map, or the cast above throws ClassCastException.
        CabecalhoNotaVO notaVO = loadNotaVO(nuNota);

        FinanceiroHelpper fHelpper = new FinanceiroHelpper();
        Timestamp dtNeg = notaVO.getDTNEG();
        dtNeg = notaVO.getDTNEG();
        dtNeg = notaVO.getDTNEG();
        double ValorEntrada = 0;

    }

}
