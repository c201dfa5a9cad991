package br.com.meldaria.mgecomercial.model.centrais.cac;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Collection;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import org.jdom.Element;

public class CACSPBean implements SessionBean {
    private SessionContext context;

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


}
