/*
 * Builds one sales order (a CabecalhoNota header plus ItemNota lines) from the orders attached to
 * a company's load order, links each new line back to its source order lines, recalculates totals
 * and ICMS, and can close the load order. gerarPedido opens a JapeSession, reads the request's
 * "vlrs" attributes into a ParametrosTela, and loads the operation type, negotiation type, company
 * and load order. It then calls gerarCab, gerarItens and gerarVar in that order: items need the
 * header's NUNOTA, and the link rows need the stored items' SEQUENCIA values. Any exception goes
 * to throwExceptionRollingBack, and the session is closed in every case.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.NumeracaoNotaHelper;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class PedidoTransferenciaFiliaisSPBean implements SessionBean {

    /**
     * Set by setSessionContext; throwExceptionRollingBack passes it on so the failed call can be
     * rolled back.
     */
    protected SessionContext context;

    /**
     * Service entry point: it reads the required "vlrs" child of the request body and, on success,
     * adds a CDATA "mensagem" element holding the new NUNOTA to the response body.
     */
    public void gerarPedido(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            // Both flags are set before any entity is created, so they are in place for every
            // create and update made in this session.
            JapeSession.putProperty("pedido.transferencia.filiais.libera.cr.nat", Boolean.TRUE);
            JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);

            // This parameter chooses which commented SQL blocks are switched on, in both the item
            // query and the link query.
            boolean somentePedidosPendentes = MGECoreParameter.getParameterAsBoolean("somente.pendentes.transferencia.filiais");

            BigDecimal userID = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
            Element valores = XMLUtils.getRequiredChild(ctx.getRequestBody(), "vlrs");

            ParametrosTela parametrosTela = buildParametrosTela(valores);

            DynamicVO topVO = ComercialUtils.getTipoOperacao(parametrosTela.top);
            DynamicVO tipoNegociacaoVO = ComercialUtils.getTipoNegociacao(parametrosTela.tipVenda);
            // The company given as empNeg supplies CODPARC, which becomes the order's partner and
            // is also used for the price-table lookup.
            DynamicVO empOCNeg = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[]{ parametrosTela.empOCNeg });

            // The load order key is the pair (company, load order number). The entity is kept, not
            // just its value object, so it can be written back if fechaOrdem is set.
            PersistentLocalEntity ordCarga = dwfFacade.findEntityByPrimaryKey("OrdemCarga", new Object[]{ parametrosTela.empOCNeg, parametrosTela.ordCarga });
            DynamicVO ordCargaVO = (DynamicVO)ordCarga.getValueObject();

            // The header must be persisted first: its NUNOTA, PENDENTE, STATUSNOTA and TIPMOV are
            // copied into every item.
            DynamicVO cabVO = gerarCab(userID, dwfFacade, parametrosTela, empOCNeg.asBigDecimal("CODPARC"), topVO, ordCargaVO, tipoNegociacaoVO);
            gerarItens(dwfFacade, parametrosTela, somentePedidosPendentes, cabVO, topVO, empOCNeg.asBigDecimal("CODPARC"));
            // This runs after gerarItens because it reads the stored items back by NUNOTA.
            gerarVar(dwfFacade, parametrosTela, somentePedidosPendentes, cabVO.asBigDecimal("NUNOTA"));

            // Totals and ICMS are calculated only once all items and link rows exist, then saved
            // in a single call.
            ImpostosHelpper impHelpper = new ImpostosHelpper();
            impHelpper.totalizarNota(cabVO.asBigDecimal("NUNOTA"));
            impHelpper.calculaICMS(true);
            impHelpper.salvarNota();

            String msg = "Foi gerado o pedido de venda número único: " + cabVO.asBigDecimal("NUNOTA");

            // Only when requested, the load order gets SITUACAO "F" and the current user, and is
            // written back through its entity.
            if (parametrosTela.fechaOrdem) {
                ordCargaVO.setProperty("SITUACAO", "F");
                ordCargaVO.setProperty("CODUSU", userID);
                ordCarga.setValueObject(ordCargaVO);
            }

            ctx.getBodyElement().addContent(XMLUtils.buildCDATAElement("mensagem", msg));
        } catch (Exception e) {
            // Every failure, including the SKError-registered ones thrown below, is routed here so
            // the whole order is rolled back.
            throwExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Creates one ItemNota for each row of the summary query over the load order's source orders.
     * Lines are numbered 1, 2, 3… in row order, and the method fails with COM_E00285 if the query
     * returns no rows.
     */
    private void gerarItens(EntityFacade dwfFacade, ParametrosTela parametrosTela, boolean somentePedidosPendentes, DynamicVO cabVO, DynamicVO topVO, BigDecimal codParc) throws Exception {
        ResultSet rsetSumPedidosOrig = null;
        JdbcWrapper jdbc = null;

        try {
            jdbc = dwfFacade.getJdbcWrapper();
            NativeSql queSumPedidosOrig = new NativeSql(jdbc, this.getClass(), "queSumPedidosOrig.sql");

            // The QTDCONFERIDA block is switched on only when consCorte is true.
            if (parametrosTela.consCorte) {
                queSumPedidosOrig.removeSQLComment("QTDCONFERIDA");
            }

            // Exactly one of the two pending blocks is switched on: CAB_PENDENTE when only pending
            // orders are wanted, V_PENDENTE otherwise.
            if (somentePedidosPendentes) {
                queSumPedidosOrig.removeSQLComment("CAB_PENDENTE");
            } else {
                queSumPedidosOrig.removeSQLComment("V_PENDENTE");
            }

            queSumPedidosOrig.setNamedParameter("CODEMP", parametrosTela.empOCNeg);
            queSumPedidosOrig.setNamedParameter("ORDEMCARGA", parametrosTela.ordCarga);
            queSumPedidosOrig.setNamedParameter("CODTIPOPER", parametrosTela.top);

            rsetSumPedidosOrig = queSumPedidosOrig.executeQuery();

            boolean temPedidos = false;
            BigDecimal seqItem = BigDecimal.ZERO;
            while (rsetSumPedidosOrig.next()) {
                DynamicVO itemVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("ItemNota");

                // The counter starts at zero and is incremented before use, so the first row gets
                // SEQUENCIA 1 and the third gets 3.
                seqItem = seqItem.add(BigDecimal.ONE);

                itemVO.setProperty("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
                itemVO.setProperty("SEQUENCIA", seqItem);
                // The item belongs to the origin company (empOrig), while the query filters source
                // orders by the negotiation company (empOCNeg).
                itemVO.setProperty("CODEMP", parametrosTela.empOrig);
                itemVO.setProperty("CODPROD", rsetSumPedidosOrig.getBigDecimal("CODPROD"));
                itemVO.setProperty("CODLOCALORIG", rsetSumPedidosOrig.getBigDecimal("CODLOCALORIG"));
                itemVO.setProperty("CONTROLE", rsetSumPedidosOrig.getString("CONTROLE"));
                itemVO.setProperty("QTDNEG", rsetSumPedidosOrig.getBigDecimal("QTDNEG"));
                itemVO.setProperty("QTDENTREGUE", BigDecimal.ZERO);

                DynamicVO prodVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{ rsetSumPedidosOrig.getBigDecimal("CODPROD") });
                itemVO.setProperty("USOPROD", prodVO.asString("USOPROD"));
                itemVO.setProperty("CODVOL", prodVO.asString("CODVOL"));

                // If the operation type's USARPRECOCUSTO value is found in this string, the price
                // is the cost for that control, company, location and product. A null or zero cost
                // fails with COM_E00284. Otherwise the price comes from the price table, and an
                // empty sale price fails with COM_E00283.
                if ("R-E-G-M-V-L-Z-S".indexOf(topVO.asString("USARPRECOCUSTO")) > -1) {
                    BigDecimal curPreco = ComercialUtils.obtemPrecoCusto(topVO.asString("USARPRECOCUSTO"), itemVO.asString("CONTROLE"), parametrosTela.empOCNeg, itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asBigDecimal("CODPROD"));
                    if ((curPreco == null) || (curPreco.compareTo(BigDecimal.ZERO) == 0)) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00284", new Exception("Produto " + itemVO.asBigDecimal("CODPROD") + " sem Custo."));
                    }

                    // In the cost branch, both the unit value and VLRCUS hold the cost.
                    itemVO.setProperty("VLRUNIT", curPreco);
                    itemVO.setProperty("VLRCUS", curPreco);
                } else {
                    ComercialUtils.PrecoTabela precoTab = ComercialUtils.obtemPreco(parametrosTela.empOrig, codParc, BigDecimal.ZERO, parametrosTela.tipVenda, itemVO
                            .asBigDecimal("CODPROD"), itemVO.asBigDecimal("CODLOCALORIG"), TimeUtils.getNow(), itemVO.asString("CONTROLE"), cabVO.asString("TIPMOV"), "V");

                    if (BigDecimalUtil.isEmpty(precoTab.getValorVenda())) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00283", new Exception("Produto " + itemVO.asBigDecimal("CODPROD") + " sem Preço."));
                    }

                    // In the table branch, both VLRUNIT and VLRCUS take the table's sale price,
                    // and NUTAB records which table supplied it.
                    itemVO.setProperty("NUTAB", precoTab.getNuTab());
                    itemVO.setProperty("VLRUNIT", precoTab.getValorVenda());
                    itemVO.setProperty("VLRCUS", precoTab.getValorVenda());
                }

                // A new CentralItemNota is created for each product and supplies CUSTO and
                // PRECOBASE for the item, on top of the price chosen above.
                CentralItemNota centralItemNota = new CentralItemNota();
                ComercialUtils.PrecoUnitarioInfo pui = centralItemNota.inicializaProduto(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asString("CONTROLE"), cabVO.asBigDecimal("NUNOTA"));

                itemVO.setProperty("CUSTO", pui.getCusto());
                itemVO.setProperty("PRECOBASE", pui.getPrecoBase());
                // The total is unit value × quantity rounded to 2 decimals, with a missing value
                // counted as zero. For example, 2.125 × 4 = 8.500 is stored as 8.50. No discount
                // is applied.
                itemVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRUNIT").multiply(itemVO.asBigDecimalOrZero("QTDNEG")), 2));
                itemVO.setProperty("VLRDESC", BigDecimal.ZERO);

                // The pending and status values are copied from the header so every item matches
                // it.
                itemVO.setProperty("PENDENTE", cabVO.asString("PENDENTE"));
                itemVO.setProperty("STATUSNOTA", cabVO.asString("STATUSNOTA"));

                // Stock is updated from the item and header before the item entity is created.
                ComercialUtils.atualizarAtualEstoque(itemVO, cabVO);
                dwfFacade.createEntity("ItemNota", itemVO);

                temPedidos = true;
            }

            if (!temPedidos) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00285", new Exception("Nenhum pedido foi encontrado para a empresa e ordem de carga informada."));
            }
        } finally {
            // Both are closed even when a missing price or cost aborts the loop.
            JdbcUtils.closeResultSet(rsetSumPedidosOrig);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * For each stored item of the new order, finds the matching source order lines by company,
     * load order, product, origin location and control. For each match it creates a
     * CompraVendavariosPedido row that links the new NUNOTA/SEQUENCIA to the source
     * NUNOTA/SEQUENCIA, starting with QTDATENDIDA at zero.
     */
    private void gerarVar(EntityFacade dwfFacade, ParametrosTela parametrosTela, boolean somentePedidosPendentes, BigDecimal nuNota) throws Exception {
        JdbcWrapper jdbc = null;
        ResultSet rsetIteVar = null;

        try {
            jdbc = dwfFacade.getJdbcWrapper();

            // The items are read back from the database, so their SEQUENCIA values are the ones
            // gerarItens stored.
            Collection<DynamicVO> itensVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[]{ nuNota }));

            NativeSql queIteVar = new NativeSql(jdbc, this.getClass(), "queIteVar.sql");
            // One statement serves every item; only the named parameters change on each pass.
            queIteVar.setReuseStatements(true);

            // When only pending orders are wanted, the CAB_PENDENTE and ITE_PENDENTE blocks are
            // switched on; otherwise the VAR_PENDENTE and V_PENDENTE blocks are.
            if (somentePedidosPendentes) {
                queIteVar.removeSQLComment("CAB_PENDENTE");
                queIteVar.removeSQLComment("ITE_PENDENTE");
            } else {
                queIteVar.removeSQLComment("VAR_PENDENTE");
                queIteVar.removeSQLComment("V_PENDENTE");
            }

            for (DynamicVO itemVO : itensVO) {
                queIteVar.setNamedParameter("CODEMP", parametrosTela.empOCNeg);
                queIteVar.setNamedParameter("ORDEMCARGA", parametrosTela.ordCarga);
                queIteVar.setNamedParameter("CODPROD", itemVO.asBigDecimal("CODPROD"));
                queIteVar.setNamedParameter("CODLOCALORIG", itemVO.asBigDecimal("CODLOCALORIG"));
                queIteVar.setNamedParameter("CONTROLE", itemVO.asString("CONTROLE"));
                // CODTIPOPER is bound only in the branch that switches on the
                // VAR_PENDENTE/V_PENDENTE blocks.
                if (!somentePedidosPendentes)
                    queIteVar.setNamedParameter("CODTIPOPER", parametrosTela.top);

                rsetIteVar = queIteVar.executeQuery();

                while (rsetIteVar.next()) {
                    DynamicVO varVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");

                    varVO.setProperty("NUNOTA", nuNota);
                    varVO.setProperty("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));
                    varVO.setProperty("NUNOTAORIG", rsetIteVar.getBigDecimal("NUNOTA"));
                    varVO.setProperty("SEQUENCIAORIG", rsetIteVar.getBigDecimal("SEQUENCIA"));
                    varVO.setProperty("QTDATENDIDA", BigDecimal.ZERO);

                    dwfFacade.createEntity("CompraVendavariosPedido", varVO);
                }
            }
        } finally {
            JdbcUtils.closeResultSet(rsetIteVar);
            JdbcWrapper.closeSession(jdbc);
        }

    }

    /**
     * Fills a default CabecalhoNota from the screen parameters, operation type, negotiation type
     * and load order (vehicle, plate and UF). It sets STATUSNOTA to "L" and today's date with no
     * time, numbers the note, persists it and returns the stored value object.
     */
    private DynamicVO gerarCab(BigDecimal userID, EntityFacade dwfFacade, ParametrosTela parametrosTela, BigDecimal codParc, DynamicVO topVO, DynamicVO ordCargaVO, DynamicVO tipoNegociacaoVO) throws Exception {
        DynamicVO cabVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("CabecalhoNota");

        cabVO.setProperty("CODEMP", parametrosTela.empOrig);
        cabVO.setProperty("SERIENOTA", parametrosTela.serie);
        cabVO.setProperty("CODEMPNEGOC", parametrosTela.empOCNeg);
        cabVO.setProperty("TIPMOV", topVO.asString("TIPMOV"));
        cabVO.setProperty("DTNEG", TimeUtils.clearTime(TimeUtils.getNow()));
        cabVO.setProperty("HRENTSAI", TimeUtils.clearTime(TimeUtils.getNow()));
        cabVO.setProperty("CODTIPOPER", parametrosTela.top);
        // The DHALTER timestamps of the operation type and negotiation type are stored alongside
        // their codes.
        cabVO.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));
        cabVO.setProperty("PENDENTE", topVO.asString("PENDENTE"));
        cabVO.setProperty("CODPARC", codParc);
        cabVO.setProperty("CODTIPVENDA", tipoNegociacaoVO.asBigDecimal("CODTIPVENDA"));
        cabVO.setProperty("DHTIPVENDA", tipoNegociacaoVO.asTimestamp("DHALTER"));
        // Records the source load order number in the note's text, e.g. "ORDEM CARGA DE ORIGEM:
        // 15".
        cabVO.setProperty("OBSERVACAO", "ORDEM CARGA DE ORIGEM: " + parametrosTela.ordCarga.toString());
        cabVO.setProperty("STATUSNOTA", "L");
        cabVO.setProperty("CODVEICULO", ordCargaVO.asBigDecimal("CODVEICULO"));
        cabVO.setProperty("PLACA", ordCargaVO.asString("Veiculo.PLACA"));
        cabVO.setProperty("UFVEICULO", ordCargaVO.asBigDecimal("Veiculo.Cidade.UF"));

        // Numbering is done before createEntity, so the note is persisted with its number already
        // set.
        NumeracaoNotaHelper numeracaoHelper = new NumeracaoNotaHelper();
        numeracaoHelper.numerarNota(cabVO, topVO);

        PersistentLocalEntity cabEntity = dwfFacade.createEntity("CabecalhoNota", cabVO);

        // The value object is returned from the created entity, not the one built above, so the
        // caller sees values such as NUNOTA that are set during creation.
        return (DynamicVO) cabEntity.getValueObject();
    }

    /**
     * Copies the request attributes into a ParametrosTela. The attribute "empNeg" fills the
     * empOCNeg field.
     */
    private ParametrosTela buildParametrosTela(Element params) throws Exception {
        ParametrosTela parametrosTela = new ParametrosTela();

        parametrosTela.empOrig = XMLUtils.getAttributeAsBigDecimal(params, "empOrig");
        parametrosTela.serie = XMLUtils.getAttributeAsString(params, "serie");
        parametrosTela.top = XMLUtils.getAttributeAsBigDecimal(params, "top");
        parametrosTela.tipVenda = XMLUtils.getAttributeAsBigDecimal(params, "tipVenda");
        parametrosTela.empOCNeg = XMLUtils.getAttributeAsBigDecimal(params, "empNeg");
        parametrosTela.ordCarga = XMLUtils.getAttributeAsBigDecimal(params, "ordCarga");
        parametrosTela.fechaOrdem = XMLUtils.getAttributeAsBoolean(params, "fechaOrdem");
        parametrosTela.consCorte = XMLUtils.getAttributeAsBoolean(params, "consCorte");

        return parametrosTela;
    }

    /**
     * Holds the request attributes for a single gerarPedido call. The same instance is passed to
     * each generation step.
     */
    private static class ParametrosTela {

        BigDecimal empOrig;
        String serie;
        BigDecimal top;
        BigDecimal tipVenda;
        BigDecimal empOCNeg;
        BigDecimal ordCarga;
        boolean fechaOrdem;
        boolean consCorte;

        public ParametrosTela() {
            super();
        }
    }

    protected void setupContext(ServiceContext ctx) throws Exception {
        SPBeanUtils.setupContext(ctx);
    }

    /**
     * Delegates to SPBeanUtils with the context saved by setSessionContext.
     */
    protected void throwExceptionRollingBack(Throwable e) throws MGEModelException {
        SPBeanUtils.throwExceptionRollingBack(e, context);
    }

    @Override
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.context = ctx;
    }

    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }
}
