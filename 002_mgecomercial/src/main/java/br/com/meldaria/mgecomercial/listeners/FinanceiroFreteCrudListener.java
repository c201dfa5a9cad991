/*
 * When a freight financial record is inserted or updated, splits its VLRDESDOB across the notes
 * listed in a session property. The shares are handed to CACHelper to create or change the freight
 * bill. The before-hooks put the CentralCompraVenda flag into the session context, and the
 * after-hooks do the split once the record is saved. The split follows note value ("V", the
 * default), weight ("P"), or M3 for any other setting. The ICMS base and ICMS are split the same
 * way only when the parameter mge.comercial.cte.ratear.icms.frete is on.
 */
package br.com.meldaria.mgecomercial.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EstoqueBusinessException;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.parameter.client.ListBuilder;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class FinanceiroFreteCrudListener extends CRUDServiceListenerAdapter {

    @Override
    public void beforeInsert(DynamicVO vo) throws Exception {
        this.putPropertyCentrais();
    }

    @Override
    public void beforeUpdate(DynamicVO vo) throws Exception {
        this.putPropertyCentrais();
    }

    @Override
    public void afterUpdate(DynamicVO vo) throws Exception {
        this.incluirAlterarConhecimentoFrete(vo);
    }

    @Override
    public void afterInsert(DynamicVO vo) throws Exception {
        this.incluirAlterarConhecimentoFrete(vo);
    }

    private void putPropertyCentrais() {
        JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
    }

    private void incluirAlterarConhecimentoFrete(DynamicVO vo) throws Exception {

        String listaNuNotas = (String) JapeSession.getProperty("lista.nunotas.frete.multiplas.notas");
        String ratearPor = (String) JapeSession.getProperty("ratear.por.frete.multiplas.notas", "V");
        boolean isRatICMSFretCTE = MGECoreParameter.getParameterAsBoolean("mge.comercial.cte.ratear.icms.frete");

        // Without the note list nothing can be split, so this is raised as an internal error
        // before any session is opened.
        if (listaNuNotas == null) {
            throw SKError.registry(TSLevel.ERROR, "COM_E00117", new Exception("Erro interno: 'lista.nunotas.frete.multiplas.notas' está vazio!"));
        }

        JdbcWrapper jdbc = null;
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            // An empty list leaves notas empty, and notas.iterator().next() below then throws
            // NoSuchElementException.
            Collection<BigDecimal> colNuNotas = ListBuilder.buildNumericListFromParameter(listaNuNotas);
            CACHelper cacHelper = new CACHelper();

            Collection<CACHelper.NotasConhecimentoFrete> notas = new ArrayList();

            BigDecimal nufinFrete = vo.asBigDecimal("NUFIN");
            BigDecimal vlrFrete = vo.asBigDecimal("VLRDESDOB");
            BigDecimal baseIcmsFrete = vo.asBigDecimalOrZero("BASEICMS");
            BigDecimal icmsFrete = vo.asBigDecimalOrZero("VLRICMS");
            DynamicVO notaVO;
            // These hold the current note's shares and are reused across iterations; the ICMS ones
            // are only reassigned when the ICMS parameter is on.
            double baseIcmsFreteRateado = 0;
            double icmsFreteRateado = 0;
            double vlrFreteRateado = 0;
            double totFreteRateado = 0;
            double totalNota = 0;
            double totalPeso = 0;
            double totalM3 = 0;

            // The first pass only sums value, weight and M3 over all notes to get the
            // denominators, so each note is loaded twice, once per pass.
            Iterator iterator = colNuNotas.iterator();

            while (iterator.hasNext()) {
                BigDecimal nunota = (BigDecimal) iterator.next();
                notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nunota});
                totalNota += notaVO.asBigDecimalOrZero("VLRNOTA").doubleValue();
                totalPeso += notaVO.asBigDecimalOrZero("PESO").doubleValue();
                totalM3 += notaVO.asBigDecimalOrZero("M3").doubleValue();
            }

            // Weight and M3 splits are refused up front when their total is zero, which would
            // otherwise divide by zero below.
            if ("P".equals(ratearPor) && totalPeso == 0) {
                throw SKError.registry(TSLevel.ERROR, "COM_E00118", new EstoqueBusinessException("Não é possível ratear o frete por peso, pois nenhuma nota selecionada possui peso informado.", "WEST000037"));
            }

            if ("M".equals(ratearPor) && totalM3 == 0) {
                throw SKError.registry(TSLevel.ERROR, "COM_E00119", new EstoqueBusinessException("Não é possível ratear o frete por M³, pois nenhuma nota selecionada possui M³ informado.", "WEST000038"));
            }

            iterator = colNuNotas.iterator();

            while (iterator.hasNext()) {
                BigDecimal nunota = (BigDecimal) iterator.next();
                notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nunota});

                // Each share is total × (note part ÷ sum), rounded to 2 places; e.g. 100.00 over
                // three notes of equal value gives 33.33 each, 99.99 in all.
                if ("V".equals(ratearPor)) {
                    vlrFreteRateado = BigDecimalUtil.getRoundedDouble((vlrFrete.doubleValue() * (notaVO.asBigDecimalOrZero("VLRNOTA").doubleValue() / totalNota)), 2);
                    if (isRatICMSFretCTE) {
                        baseIcmsFreteRateado = BigDecimalUtil.getRoundedDouble((baseIcmsFrete.doubleValue() * (notaVO.asBigDecimalOrZero("VLRNOTA").doubleValue() / totalNota)), 2);
                        icmsFreteRateado = BigDecimalUtil.getRoundedDouble((icmsFrete.doubleValue() * (notaVO.asBigDecimalOrZero("VLRNOTA").doubleValue() / totalNota)), 2);
                    }
                } else if ("P".equals(ratearPor)) {
                    vlrFreteRateado = BigDecimalUtil.getRoundedDouble((vlrFrete.doubleValue() * (notaVO.asBigDecimalOrZero("PESO").doubleValue() / totalPeso)), 2);
                    if (isRatICMSFretCTE) {
                        baseIcmsFreteRateado = BigDecimalUtil.getRoundedDouble((baseIcmsFrete.doubleValue() * (notaVO.asBigDecimalOrZero("PESO").doubleValue() / totalPeso)), 2);
                        icmsFreteRateado = BigDecimalUtil.getRoundedDouble((icmsFrete.doubleValue() * (notaVO.asBigDecimalOrZero("PESO").doubleValue() / totalPeso)), 2);
                    }
                } else {
                    vlrFreteRateado = BigDecimalUtil.getRoundedDouble((vlrFrete.doubleValue() * (notaVO.asBigDecimalOrZero("M3").doubleValue() / totalM3)), 2);
                    if (isRatICMSFretCTE) {
                        baseIcmsFreteRateado = BigDecimalUtil.getRoundedDouble((baseIcmsFrete.doubleValue() * (notaVO.asBigDecimalOrZero("M3").doubleValue() / totalM3)), 2);
                        icmsFreteRateado = BigDecimalUtil.getRoundedDouble((icmsFrete.doubleValue() * (notaVO.asBigDecimalOrZero("M3").doubleValue() / totalM3)), 2);
                    }
                }

                // Only the freight value is totalled; the ICMS shares get no rounding correction.
                totFreteRateado += vlrFreteRateado;

                CACHelper.NotasConhecimentoFrete nota = new CACHelper.NotasConhecimentoFrete();
                nota.nunota = nunota;
                nota.vlrfrete = BigDecimal.valueOf(vlrFreteRateado);

                // When the ICMS parameter is off these fields are left unset on each note.
                if (isRatICMSFretCTE) {
                    nota.baseIcmsFrete = BigDecimal.valueOf(baseIcmsFreteRateado);
                    nota.icmsFrete = BigDecimal.valueOf(icmsFreteRateado);
                }

                notas.add(nota);
            }

            // The object taken here is the one stored in notas, so changing it changes what is
            // passed to CACHelper.
            CACHelper.NotasConhecimentoFrete nota = notas.iterator().next();

            // Rounding remainder of the split goes to the first note
            if (totFreteRateado != vlrFrete.doubleValue()) {
                // The rounded difference is added to the first note; in the three-note example
                // 0.01 is added, making it 33.34 so the shares sum to 100.00.
                nota.vlrfrete = BigDecimal.valueOf(nota.vlrfrete.doubleValue() + BigDecimalUtil.getRoundedDouble((vlrFrete.doubleValue() - totFreteRateado), 2));
            }

            // Receives the per-note shares together with the record's NUFIN and the full, unsplit
            // freight value.
            cacHelper.incluirAlterarConhecimentoFrete(notas, nufinFrete, vlrFrete);
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }
}
