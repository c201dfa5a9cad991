/*
 * Builds load manifests (romaneios) for production plans and invoices the sales orders those plans
 * came from. gerarRomaneio takes plan numbers and quantities from the request XML, loads or
 * creates a load order, and creates one RomaneioCarga row per plan. processaPlanejamento adds up
 * each plan's quantity in two shared maps: one keyed by origin order, which faturarPedidos turns
 * into invoices, and one keyed by order plus item, which incluirProducoes turns into production
 * notes with their raw materials. After that, the invoices get the load order data, each romaneio
 * is linked to its notes, and volume counts are written. refaturarRomaneios runs the same
 * invoicing again for romaneios of a load order that have no invoice. Both service methods work
 * inside one JapeSession and pass any failure to SPBeanUtils with the stored session context.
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
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralFaturamento;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.util.PlanejamentoProducaoUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.NumeracaoNotaHelper;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class MontagemRomaneioSPBean implements SessionBean {

    /**
     * Stored by the container through setSessionContext; each service method hands it to
     * SPBeanUtils when an exception is caught.
     */
    private SessionContext sessionContext;
    
    /**
     * Compared with the production TOP's ATUALESTMP. When they match and the TOP does not defer
     * stock updates, raw-material lines are flagged as reservations (RESERVA "S") and get
     * ATUALESTOQUE 1.
     */
    private int ATUALIZA_ESTOQUE_MP_RESERVA = 2;

    /**
     * Invoices again the romaneios of one load order (codOrdemCarga, empresaOC) whose NUNOTA is
     * still empty. It rebuilds the order quantities from QTDPROD of each such romaneio. No
     * production notes are created here, so only the invoice link on each romaneio is updated.
     */
    public void refaturarRomaneios(ServiceContext ctx) throws MGEModelException {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();

            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

            BigDecimal codOrdemCarga = XMLUtils.getAttributeAsBigDecimal(params, "codOrdemCarga");
            BigDecimal empresaOC = XMLUtils.getAttributeAsBigDecimal(params, "empresaOC");
            BigDecimal topFaturamento = XMLUtils.getAttributeAsBigDecimal(params, "topFatur");
            boolean agruparSePossivel = XMLUtils.getAttributeAsBoolean(params, "agruparPedidos");
            String serie = XMLUtils.getAttributeAsString(params, "serie");

            // Copies any txProperties from the request into the JapeSession before entities are
            // read or invoiced.
            setupTxProperties(ctx);

            // Uses the first TOP returned for topFatur. If none exists, iterator().next() throws
            // NoSuchElementException, which reaches the catch and aborts the call.
            Collection topFat = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[]{topFaturamento}));
            DynamicVO topFaturamentoVO = (DynamicVO) topFat.iterator().next();

            // Keyed by origin order NUNOTA; the inner map holds the quantity summed for each
            // grouping key.
            Map<BigDecimal, Map<AgruparItensNota, BigDecimal>> mapPedidos = new HashMap<>();
            Map<AgruparItensProducao, BigDecimal> mapItensProducao = new HashMap<>();
            Collection<PersistentLocalEntity> romaneios = new ArrayList<>();

            // Romaneios of this load order and company that have no invoice yet (NUNOTA IS NULL).
            NativeSql query = new NativeSql(jdbc);
            query.appendSql(" SELECT ");
            query.appendSql("       * ");
            query.appendSql(" FROM ");
            query.appendSql("       TGFROM ");
            query.appendSql(" WHERE ");
            query.appendSql("       ORDEMCARGA = :OC AND ");
            query.appendSql("       CODEMPOC = :EMPRESAOC AND ");
            query.appendSql("       NUNOTA IS NULL ");

            query.setNamedParameter("OC", codOrdemCarga);
            query.setNamedParameter("EMPRESAOC", empresaOC);

            ResultSet rs = query.executeQuery();

            while (rs.next()) {
                BigDecimal nuPlan = rs.getBigDecimal("NUPLAN");
                BigDecimal qtdAgerar = rs.getBigDecimal("QTDPROD");

                //Refatura o plano de producao com a quantidade registrada no romaneio sem nota
                processaPlanejamento(dwfEntityFacade, nuPlan, qtdAgerar, mapPedidos, mapItensProducao);

                // Keeps the romaneio entity, found by its composite key (CODEMPOC, ORDEMCARGA,
                // NUPLAN), so atualizarRomaneio can write the new invoice number into it.
                romaneios.add(dwfEntityFacade.findEntityByPrimaryKey("RomaneioCarga", new Object[]{rs.getBigDecimal("CODEMPOC"), rs.getBigDecimal("ORDEMCARGA"), nuPlan}));
            }

            // With no pending romaneio, error COM_E00265 is raised before any invoicing.
            if (romaneios.isEmpty()) {
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00265", new IllegalStateException(String.format("N\u00e3o h\u00e1 romaneios com notas canceladas para a Ordem de carga \"%s\"", codOrdemCarga)));
            }

            // The returned note numbers drive every later step: load order data, romaneio links
            // and volumes.
            Collection<BigDecimal> notasFaturadas = faturarPedidos(dwfEntityFacade, topFaturamentoVO, mapPedidos, agruparSePossivel, serie);

            DynamicVO oc = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[]{empresaOC, codOrdemCarga});

            //atualiza faturas com os dados do oc
            atualizarFaturasOC(dwfEntityFacade, oc, notasFaturadas);

            // Null production notes make atualizarRomaneio leave the plan's NUNOTA and the
            // romaneio's NUNOTAOP as they are.
            atualizarRomaneio(dwfEntityFacade, romaneios, notasFaturadas, null);

            atualizarVolumes(dwfEntityFacade, jdbc, notasFaturadas);
        } catch (Exception e) {
            // Every exception, including the registered SKError ones, goes through SPBeanUtils
            // with the session context.
            SPBeanUtils.throwExceptionRollingBack(e, sessionContext);
        } finally {
            // Runs on success and on failure; hnd or jdbc can still be null if opening failed.
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Metodo responsavel por ler os planejamentos de produção e separar em dois Maps definidos diferentes: Pedidos e produção
     */
    private void processaPlanejamento(EntityFacade dwfEntityFacade, BigDecimal nuPlan, BigDecimal qtdAgerar,
            Map mapPedidos, Map mapItensProducao) throws Exception {
        // Loads the plan, then the origin order item given by NUNOTAORIG/SEQUENCIAORIG. CODVOL
        // comes from that item; product, control, location, variation and OBS come from the plan.
        PersistentLocalEntity persistentPlanej = dwfEntityFacade.findEntityByPrimaryKey("PlanejamentoProducao", new Object[]{nuPlan});
        DynamicVO planejamentoVO = (DynamicVO) persistentPlanej.getValueObject();
        BigDecimal codProd = planejamentoVO.asBigDecimal("CODPROD");
        BigDecimal nuNotaOrig = planejamentoVO.asBigDecimal("NUNOTAORIG");
        BigDecimal sequenciaOrig = planejamentoVO.asBigDecimal("SEQUENCIAORIG");

        DynamicVO itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[]{nuNotaOrig, sequenciaOrig});

        /**
         * Faz o agrupamento dos itens do pedido e da produção, pois um item pode estar em mais de uma plano de produção e precisa
         * ser faturado por pedido para produção com o total do item
         */
        AgruparItensNota agrupamento = new AgruparItensNota(codProd, itemVO.asString("CODVOL"), planejamentoVO.asString("CONTROLE"), planejamentoVO.asBigDecimal("CODLOCAL"), planejamentoVO.asBigDecimal("VARIACAO"), sequenciaOrig);
        // Adds the origin order to the item key, so one production entry is kept per order and
        // item.
        AgruparItensProducao agrupamentoProducao = new AgruparItensProducao(agrupamento, nuNotaOrig);
        // OBS is stored on the new key object. When an equal key already exists, HashMap.put keeps
        // the old key object, so the observation of the first plan with that key is the one kept.
        agrupamentoProducao.observacao = planejamentoVO.asString("OBS");
        // Sums quantities per key. Example: plans with 5 and 3 for the same order 100, sequence 2
        // and same product attributes give one production entry of 8.
        mapItensProducao.put(agrupamentoProducao, BigDecimalUtil.getValueOrZero((BigDecimal) mapItensProducao.get(agrupamentoProducao)).add(qtdAgerar));
        // The same sum for invoicing, per order and then per grouping key. The plans above give
        // {100: {key: 8}}.
        if (mapPedidos.containsKey(nuNotaOrig)) {
            Map<AgruparItensNota, BigDecimal> itens = (Map) mapPedidos.get(nuNotaOrig);
            if (itens.containsKey(agrupamento)) {
                BigDecimal qtdGerar = (BigDecimal) itens.get(agrupamento);
                itens.put(agrupamento, qtdGerar.add(qtdAgerar));
            } else {
                itens.put(agrupamento, qtdAgerar);
            }
        } else {
            Map<AgruparItensNota, BigDecimal> itens = new HashMap<>();
            itens.put(agrupamento, qtdAgerar);
            mapPedidos.put(nuNotaOrig, itens);
        }
    }

    /**
     * O objetivo desse método é gerar os romaneios para cada plano de producao
     */
    public void gerarRomaneio(ServiceContext ctx) throws MGEModelException {
        // Creates romaneios for the plans in the request. It reads empresa, topFatur,
        // transportadora, agruparPedidos, serie and one "planejamento" child per plan with nuPlan
        // and qtdAgerar. It also creates production notes and invoices, and returns the load order
        // number in the response.
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal empresa = XMLUtils.getAttributeAsBigDecimal(params, "empresa");
            BigDecimal topFaturamento = XMLUtils.getAttributeAsBigDecimal(params, "topFatur");
            BigDecimal transportadora = XMLUtils.getAttributeAsBigDecimal(params, "transportadora");
            boolean agruparSePossivel = XMLUtils.getAttributeAsBoolean(params, "agruparPedidos");
            String serie = XMLUtils.getAttributeAsString(params, "serie");
            Collection<Element> planejamentos = params.getChildren("planejamento");

            setupTxProperties(ctx);
            BigDecimal codOrdemCarga = XMLUtils.getAttributeAsBigDecimal(params, "ordemCarga");
            DynamicVO ordemCargaVO = null;
            // With an ordemCarga parameter the existing load order is used. Without it, a new one
            // is created for today with the vehicle, carrier and driver from the request, and its
            // generated ORDEMCARGA is used from here on.
            if (codOrdemCarga != null) {
                ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[]{empresa, codOrdemCarga});
            } else {
                Timestamp today = new Timestamp(TimeUtils.getToday());

                ordemCargaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("OrdemCarga");
                ordemCargaVO.setProperty("CODEMP", empresa);
                ordemCargaVO.setProperty("DTINIC", today);
                ordemCargaVO.setProperty("DTPREVSAIDA", today);
                ordemCargaVO.setProperty("CODVEICULO", XMLUtils.getAttributeAsBigDecimal(params, "veiculo"));
                ordemCargaVO.setProperty("CODPARCTRANSP", transportadora);
                ordemCargaVO.setProperty("CODPARCMOTORISTA", XMLUtils.getAttributeAsBigDecimal(params, "motorista"));
                ordemCargaVO = (DynamicVO) dwfEntityFacade.createEntity("OrdemCarga", (EntityVO) ordemCargaVO).getValueObject();
                codOrdemCarga = ordemCargaVO.asBigDecimal("ORDEMCARGA");
            }

            Collection topFat = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[]{topFaturamento}));
            DynamicVO topFaturamentoVO = (DynamicVO) topFat.iterator().next();

            Map<BigDecimal, Map<AgruparItensNota, BigDecimal>> mapPedidos = new HashMap<>();
            Map<AgruparItensProducao, BigDecimal> mapItensProducao = new HashMap<>();
            Collection<PersistentLocalEntity> romaneios = new ArrayList<>();

            NativeSql q = new NativeSql(jdbc);
            // The statement is reused for each plan in the loop below, with only NUPLAN changing.
            q.setReuseStatements(true);
            // A romaneio with a production note but no invoice means its invoice was cancelled.
            // Such plans must go through refaturarRomaneios first.
            q.appendSql(" SELECT ORDEMCARGA, CODEMPOC FROM TGFROM WHERE NUPLAN = :NUPLAN AND NUNOTAOP IS NOT NULL AND NUNOTA IS NULL ");
            for (Element planejamento : planejamentos) {
                BigDecimal nuPlan = XMLUtils.getAttributeAsBigDecimal(planejamento, "nuPlan");

                //Verificando se já existe algum que esteja com nota cancelada
                q.setNamedParameter("NUPLAN", nuPlan);
                ResultSet rs = q.executeQuery();
                // The first match aborts the whole request with COM_E00266, naming its load order
                // and company.
                if (rs.next()) {
                    throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00266", 
                            new IllegalStateException(String.format("Existe um ou mais romaneios pendentes de faturamento na Ordem de carga \"%s\" empresa \"%s\". Antes de continuar, use a op\u00e7\u00e3o \"Refaturar notas canceladas\" da tela de \"Pr\u00e9-faturamento\".", rs.getBigDecimal(1), rs.getBigDecimal(2))));
                }
                rs.close();

                BigDecimal qtdAgerar = XMLUtils.getAttributeAsBigDecimal(planejamento, "qtdAgerar");

                //processa os itens do planejamento para criar os pedidos e ordem de produção
                processaPlanejamento(dwfEntityFacade, nuPlan, qtdAgerar, mapPedidos, mapItensProducao);

                /**
                 * Cria o romaneio do planejamento; as notas de venda e produção são preenchidas
                 * depois do faturamento
                 */
                DynamicVO romaneioVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("RomaneioCarga");
                romaneioVO.setProperty("CODEMPOC", empresa);
                romaneioVO.setProperty("NUPLAN", nuPlan);
                romaneioVO.setProperty("ORDEMCARGA", codOrdemCarga);
                romaneioVO.setProperty("QTDPROD", qtdAgerar);

                romaneios.add(dwfEntityFacade.createEntity("RomaneioCarga", (EntityVO) romaneioVO));
            }

            // One production note per entry of mapItensProducao; their numbers are needed later to
            // link plans and romaneios.
            Collection<BigDecimal> notasOP = incluirProducoes(dwfEntityFacade, mapItensProducao, empresa, ordemCargaVO);            

            Collection<BigDecimal> notasFaturadas = faturarPedidos(dwfEntityFacade, topFaturamentoVO, mapPedidos, agruparSePossivel, serie);

            atualizarFaturasOC(dwfEntityFacade, ordemCargaVO, notasFaturadas);

            // Both collections are passed, so each romaneio gets its invoice in NUNOTA and its
            // production note in NUNOTAOP.
            atualizarRomaneio(dwfEntityFacade, romaneios, notasFaturadas, notasOP);

            atualizarVolumes(dwfEntityFacade, jdbc, notasFaturadas);

            // Set both when the load order was given and when it was created above.
            ctx.getBodyElement().setAttribute("ordemCarga", codOrdemCarga.toString());
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, sessionContext);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * For each invoice, writes QTDVOL and VOLUME. QTDVOL is the packaging quantity from the SQL
     * resource. VOLUME is the CONTROLE of the distinct CODPROD/CONTROLE rows of the note.
     */
    private void atualizarVolumes(EntityFacade dwfEntityFacade, JdbcWrapper jdbc, Collection<BigDecimal> notasFaturadas) throws Exception {

        //Preenche a quantidade de volumes na fatura
        NativeSql sqlVolume = new NativeSql(jdbc);
        sqlVolume.loadSql(getClass(), "MontagemRomaneioSPBean_queQtdEmbalagens.sql");
        sqlVolume.setReuseStatements(true);

        // Replaces the ${embalagens} placeholder in the loaded SQL with an IN clause on IM.CODPROD
        // over the configured packaging products. This is done once, before the loop.
        StringUtils.replaceString("${embalagens}", SQLUtils.buildINClauseByValues("IM.CODPROD", getProdEmbalagens()), sqlVolume.getSqlBuf(), false);

        BigDecimal qtdEmbalagens = BigDecimal.ZERO;
        String embalagem = null;
        NativeSql sqlEmbalagem = new NativeSql(jdbc);
        sqlEmbalagem.appendSql("SELECT DISTINCT CODPROD, CONTROLE FROM TGFITE WHERE NUNOTA = :NUNOTAFAT ");
        sqlEmbalagem.setReuseStatements(true);
        for (BigDecimal nuNota : notasFaturadas) {
            sqlVolume.setNamedParameter("NUNOTAFAT", nuNota);
            ResultSet rs = sqlVolume.executeQuery();
            // No row means no packaging, and QTDVOL becomes 0.
            if (rs.next()) {
                qtdEmbalagens = rs.getBigDecimal(1);
            } else {
                qtdEmbalagens = BigDecimal.ZERO;
            }

            sqlEmbalagem.setNamedParameter("NUNOTAFAT", nuNota);
            ResultSet rsEmbalagem = sqlEmbalagem.executeQuery();
            // The first distinct product/control row gives the VOLUME text.
            if (rsEmbalagem.next()) {
                embalagem = rsEmbalagem.getString("CONTROLE");
            }

            // A second distinct row means the note has more than one, so VOLUME becomes
            // "Diversos".
            if (rsEmbalagem.next()) {
                embalagem = "Diversos";
            }

            //Altera a quantidade
            PersistentLocalEntity persistentNota = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
            DynamicVO cabVO = (DynamicVO) persistentNota.getValueObject();
            // Rounded up to a whole number of volumes: 2.3 becomes 3, and 2.0 stays 2.
            cabVO.setProperty("QTDVOL", BigDecimalUtil.getValueOrZero(qtdEmbalagens).setScale(0, RoundingMode.CEILING));
            cabVO.setProperty("VOLUME", embalagem);
            persistentNota.setValueObject((EntityVO) cabVO);
        }
    }

    /**
     * Reads the packaging product list from a parameter and splits it at each comma. A null or
     * empty value raises COM_E00267, which stops atualizarVolumes before any note is changed.
     */
    private Collection<String> getProdEmbalagens() throws Exception {
        String paramEmbalagem = (String) MGECoreParameter.getParameter("mge.prod.produtos.embalagem");
        if (StringUtils.getEmptyAsNull(paramEmbalagem) == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00267", new Exception("Informe os produtos de embalagem no par\u00e2metro \"PRODEMBALAGEM\" (separados por virgula)"));
        }
        String prodsEmbalagem[] = paramEmbalagem.split(",");
        Collection<String> prods = new ArrayList<>();
        for (int i = 0; i < prodsEmbalagem.length; i++) {
            prods.add(prodsEmbalagem[i]);
        }
        return prods;
    }

    /**
     * Checks that qtdGerar fits the plan. Available means plan QTD minus the QTDPROD of romaneios
     * that already have an invoice. Example: QTD 10 and 6 invoiced give 4 available; asking for 5
     * raises COM_E00268.
     */
    private void validaQtdAgerar(JdbcWrapper jdbc, DynamicVO planejamentoVO, BigDecimal qtdGerar) throws Exception {
        BigDecimal qtdPlanejada = planejamentoVO.asBigDecimalOrZero("QTD");
        BigDecimal nuPlan = planejamentoVO.asBigDecimal("NUPLAN");

        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT SUM(QTDPROD) FROM TGFROM WHERE NUPLAN = ? AND NUNOTA IS NOT NULL");
            sql.addParameter(nuPlan);
            ResultSet rs = sql.executeQuery();
            if (rs.next()) {
                BigDecimal qtdDisponivel = qtdPlanejada.subtract(BigDecimalUtil.getValueOrZero(rs.getBigDecimal(1)));
                // Compares as doubles, so different scales such as 4 and 4.00 count as equal.
                if (qtdGerar.doubleValue() > qtdDisponivel.doubleValue()) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00268", new Exception("Imposs\u00edvel gerar o romaneio.\n\"Qtd. a gerar:\" " +qtdGerar + ", superior ao dispon\u00edvel: " + qtdDisponivel + ", para o Planejamento: " + nuPlan));
                }
            }
        } finally {
            // Frees the statement even when the check throws.
            NativeSql.releaseResources(sql);
        }
    }

    /**
     * Turns the order map into quantities per order and per item sequence, sets up
     * CentralFaturamento with the TOP, series and grouping choice, and returns the note numbers
     * that faturar gives back.
     */
    private Collection<BigDecimal> faturarPedidos(EntityFacade dwfEntityFacade, DynamicVO topFaturamentoVO, Map<BigDecimal, Map<AgruparItensNota, BigDecimal>> mapPedidos, boolean agruparSePossivel, String serie) throws Exception {

        CentralFaturamento faturamento = new CentralFaturamento();
        faturamento.addValorMandatorioFaturamento("Item.VARIACAOFCP", null);
        CentralFaturamento.ConfiguracaoFaturamento configFat = faturamento.getConfiguracaoFaturamento();

        Map<BigDecimal, Map<BigDecimal, BigDecimal>> itensAfaturar = new HashMap<>();
        Collection<BigDecimal> notasFaturamento = new ArrayList<>();

        JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);

        // mapPedidos keys are unique, so each origin order is added to notasFaturamento once.
        for (Iterator<Map.Entry<BigDecimal, Map<AgruparItensNota, BigDecimal>>> ite = mapPedidos.entrySet().iterator(); ite.hasNext();) {
            Map.Entry<BigDecimal, Map<AgruparItensNota, BigDecimal>> entry = ite.next();

            BigDecimal nuNotaOrig = (BigDecimal) entry.getKey();
            Map<AgruparItensNota, BigDecimal> mapItens = (Map) entry.getValue();
            notasFaturamento.add(nuNotaOrig);
            for (Iterator<Map.Entry<AgruparItensNota, BigDecimal>> ite2 = mapItens.entrySet().iterator(); ite2.hasNext();) {
                Map.Entry<AgruparItensNota, BigDecimal> entry2 = ite2.next();
                AgruparItensNota agrupadorItem = (AgruparItensNota) entry2.getKey();
                BigDecimal qtdAgerar = (BigDecimal) entry2.getValue();

                // Different grouping keys with the same item sequence are summed here. Example:
                // order 100, sequence 2, keys A (5) and B (3) give {100: {2: 8}}.
                if (itensAfaturar.containsKey(nuNotaOrig)) {
                    Map<BigDecimal, BigDecimal> mapItem = (Map) itensAfaturar.get(nuNotaOrig);
                    mapItem.put(agrupadorItem.sequencia, BigDecimalUtil.getValueOrZero((BigDecimal) mapItem.get(agrupadorItem.sequencia)).add(qtdAgerar));
                    continue;
                }
                Map<BigDecimal, BigDecimal> mapItem = new HashMap<>();
                mapItem.put(agrupadorItem.sequencia, qtdAgerar);
                itensAfaturar.put(nuNotaOrig, mapItem);
            }
        }

        configFat.setItensQtdFaturar(itensAfaturar);
        configFat.setCodTipOper(topFaturamentoVO.asBigDecimal("CODTIPOPER"));
        // agruparPedidos true lets orders share one invoice; false asks for one invoice per order.
        configFat.setUmaNotaPorPedido(!agruparSePossivel);
        configFat.setTipMovDest(topFaturamentoVO.asString("TIPMOV"));
        configFat.setSerie(serie);
        // The generated notes are left unconfirmed.
        configFat.setConfirmarNota(false);
        //seta a property que permite fatura plano de produção

        JapeSession.putProperty("permite.faturar.plano.producao", Boolean.TRUE);

        return faturamento.faturar(notasFaturamento, dwfEntityFacade.getJdbcWrapper());
    }

    /**
     * Faz o atualiza o romaneio com a nota gerada pela produção e pelo pedido de venda
     */
    private void atualizarRomaneio(EntityFacade dwfEntityFacade, Collection<PersistentLocalEntity> romaneios, Collection<BigDecimal> notasFaturadas, Collection<BigDecimal> notasProducao) throws Exception {
        // For each romaneio, finds the invoice linked through CompraVendavariosPedido to the
        // plan's origin order and sequence, and stores it in NUNOTA. When production notes are
        // given, it also stores the production link in the plan's NUNOTA and the romaneio's
        // NUNOTAOP.
        for (PersistentLocalEntity romaneioPerc : romaneios) {
            DynamicVO romaneioVO = (DynamicVO) romaneioPerc.getValueObject();

            //atualiza romaneio com as respectivas notas
            BigDecimal nuPlan = romaneioVO.asBigDecimal("NUPLAN");
            PersistentLocalEntity persistentPlanejamento = dwfEntityFacade.findEntityByPrimaryKey("PlanejamentoProducao", new Object[]{nuPlan});
            DynamicVO planejamentoVO = (DynamicVO) persistentPlanejamento.getValueObject();

            // Only links whose NUNOTA is one of the notes invoiced in this call are searched; the
            // first match is used.
            Collection varsPedido = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CompraVendavariosPedido", " this.NUNOTA inCollection[0] AND this.NUNOTAORIG = ? AND this.SEQUENCIAORIG = ? ", new Object[]{notasFaturadas, planejamentoVO.asBigDecimal("NUNOTAORIG"), planejamentoVO.asBigDecimal("SEQUENCIAORIG")}));
            // If no link matches, next() throws and the whole request is rolled back.
            DynamicVO varPedidoVO = (DynamicVO) varsPedido.iterator().next();

            if (notasProducao != null) {
                //Atualizar planejamento
                Collection varsProducao = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CompraVendavariosPedido", " this.NUNOTA inCollection[0] AND this.NUNOTAORIG = ? AND this.SEQUENCIAORIG = ? ", new Object[]{notasProducao, planejamentoVO.asBigDecimal("NUNOTAORIG"), planejamentoVO.asBigDecimal("SEQUENCIAORIG")}));
                DynamicVO varProducaoVO = (DynamicVO) varsProducao.iterator().next();

                planejamentoVO.setProperty("NUNOTA", varProducaoVO.asBigDecimal("NUNOTA"));
                romaneioVO.setProperty("NUNOTAOP", varProducaoVO.asBigDecimal("NUNOTA"));
            }
            // Saved on every pass, even when notasProducao is null and nothing was changed.
            persistentPlanejamento.setValueObject((EntityVO) planejamentoVO);

            romaneioVO.setProperty("NUNOTA", varPedidoVO.asBigDecimal("NUNOTA"));

            romaneioPerc.setValueObject((EntityVO) romaneioVO);
        }
    }

    /**
     * Copies ORDEMCARGA, carrier and vehicle from the load order onto each invoice header.
     */
    private void atualizarFaturasOC(EntityFacade dwfEntityFacade, DynamicVO ordemCargaVO, Collection<BigDecimal> notasFaturadas) throws Exception {
        //atualiza faturas com os dados do oc
        for (BigDecimal nota : notasFaturadas) {
            PersistentLocalEntity persistentNota = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nota});
            DynamicVO cabVO = (DynamicVO) persistentNota.getValueObject();
            cabVO.setProperty("ORDEMCARGA", ordemCargaVO.asBigDecimal("ORDEMCARGA"));
            cabVO.setProperty("CODPARCTRANSP", ordemCargaVO.asBigDecimal("CODPARCTRANSP"));
            cabVO.setProperty("CODVEICULO", ordemCargaVO.asBigDecimal("CODVEICULO"));
            persistentNota.setValueObject((EntityVO) cabVO);
        }
    }

    /**
     * Creates one production note per production entry. TOPPRODUCAO must be set, must exist and
     * must have TIPMOV "F", otherwise COM_E00269, COM_E00270 or COM_E00271 is raised. Each note
     * gets the finished product at sequence 1, followed by its raw materials. The note numbers are
     * returned.
     */
    private Collection<BigDecimal> incluirProducoes(EntityFacade dwfEntityFacade, Map<AgruparItensProducao, BigDecimal> mapAgrupamento, BigDecimal codEmp, DynamicVO ordemCargaVO) throws Exception {
        BigDecimal codTipOperProducao = (BigDecimal) MGECoreParameter.getParameter("mge.prod.tipo.operacao.para.producao");
        Collection<BigDecimal> notasOperacao = new ArrayList<>();
        if (codTipOperProducao == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00269", new Exception("A TOP de produ\u00e7\u00e3o deve ser configurada no par\u00e2metro: \"TOPPRODUCAO\""));
        }

        Collection topProducao = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ? ", new Object[]{codTipOperProducao}));
        if (topProducao.isEmpty()) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00270", new Exception("A TOP de Produ\u00e7\u00e3o definida no par\u00e2metro \"TOPPRODUCAO\" n\u00e3o existe. \nTOP: " + codTipOperProducao));
        }

        DynamicVO topProducaoVO = (DynamicVO) topProducao.iterator().next();
        if (!"F".equals(topProducaoVO.asString("TIPMOV"))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00271", new Exception("A TOP: " + codTipOperProducao + ", definida no par\u00e2metro \"TOPPRODUCAO\" deve ser do tipo \"F - Produ\u00e7\u00e3o\"."));
        }
        CACHelper cacHelper = new CACHelper();
        String hoje = TimeUtils.formataDDMMYYYY(new Timestamp(TimeUtils.getToday()));
        SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        NumeracaoNotaHelper numeracaoNota = new NumeracaoNotaHelper();

        // The first negotiation type with CODTIPVENDA 0 is used; its DHALTER fills DHTIPVENDA in
        // each header.
        Collection tipNegociacao = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoNegociacao", "this.CODTIPVENDA = 0"));
        DynamicVO negociacaoVO = (DynamicVO) tipNegociacao.iterator().next();

        for (Iterator<Map.Entry<AgruparItensProducao, BigDecimal>> ite = mapAgrupamento.entrySet().iterator(); ite.hasNext();) {
            // The header is built from fixed values and the load order data. It is saved through
            // CACHelper, and its generated NUNOTA is read from the rule state.
            Element cabecalhoElem = new Element("cabecalho");
            cabecalhoElem.addContent(new Element("NUNOTA").setText(null));
            cabecalhoElem.addContent(new Element("CODTIPOPER").setText(topProducaoVO.asBigDecimal("CODTIPOPER").toString()));
            cabecalhoElem.addContent(new Element("TIPMOV").setText("F"));
            cabecalhoElem.addContent(new Element("DTFATUR").setText(hoje));
            cabecalhoElem.addContent(new Element("CODEMPNEGOC").setText(codEmp.toString()));
            cabecalhoElem.addContent(new Element("CODEMP").setText(codEmp.toString()));
            cabecalhoElem.addContent(new Element("ORDEMCARGA").setText(ordemCargaVO.asBigDecimal("ORDEMCARGA").toString()));
            cabecalhoElem.addContent(new Element("CODPARCTRANSP").setText(ordemCargaVO.asBigDecimal("CODPARCTRANSP").toString()));
            cabecalhoElem.addContent(new Element("CODVEICULO").setText(ordemCargaVO.asBigDecimal("CODVEICULO").toString()));
            cabecalhoElem.addContent(new Element("APROVADO").setText("S"));
            cabecalhoElem.addContent(new Element("STATUSNOTA").setText("A"));
            cabecalhoElem.addContent(new Element("QTDVOL").setText("1"));
            cabecalhoElem.addContent(new Element("PENDENTE").setText("N"));
            cabecalhoElem.addContent(new Element("CODNAT").setText("0"));
            cabecalhoElem.addContent(new Element("CODCENCUS").setText("0"));
            cabecalhoElem.addContent(new Element("CODPROJ").setText("0"));
            cabecalhoElem.addContent(new Element("CODPARC").setText("0"));
            cabecalhoElem.addContent(new Element("DTNEG").setText(hoje));
            cabecalhoElem.addContent(new Element("CODTIPVENDA").setText("0"));
            cabecalhoElem.addContent(new Element("DHTIPVENDA").setText(dtFormat.format((Timestamp) negociacaoVO.asTimestamp("DHALTER"))));

            BarramentoRegra barramento = cacHelper.incluirAlterarCabecalho(ServiceContext.getCurrent(), cabecalhoElem);
            DynamicVO cabecalhoNotaVO = (DynamicVO) barramento.getState().getNewVO();
            BigDecimal nuNotaOP = cabecalhoNotaVO.asBigDecimal("NUNOTA");
            // Gives the new header its note number before any item is added.
            preencherNumNota(dwfEntityFacade, numeracaoNota, nuNotaOP);

            Element itensElem = new Element("itens");
            int sequencia = 1;
            // ATUALESTOQUE for the product line: 0 when the TOP defers stock updates, -1 for
            // ATUALEST "B", 1 for "E", and 0 for any other value.
            int atualizaEstoque = 0;
            if (!topProducaoVO.asBoolean("ADIARATUALEST")) {
                if ("B".equals(topProducaoVO.asString("ATUALEST"))) {
                    atualizaEstoque = -1;
                } else if ("E".equals(topProducaoVO.asString("ATUALEST"))) {
                    atualizaEstoque = 1;
                }
            }

            // The map entry is taken only after the header exists, so each note gets exactly one
            // entry.
            Map.Entry<AgruparItensProducao, BigDecimal> entry = ite.next();
            BigDecimal qtdAgerar = (BigDecimal) entry.getValue();
            AgruparItensProducao agrupamentoProd = (AgruparItensProducao) entry.getKey();
            AgruparItensNota agrupamentoItens = agrupamentoProd.agrupamento;

            Element itemElem = new Element("item");
            itemElem.addContent(new Element("NUNOTA").setText(null));
            itemElem.addContent(new Element("SEQUENCIA").setText(String.valueOf(sequencia)));
            itemElem.addContent(new Element("CODPROD").setText(agrupamentoItens.codProd.toString()));
            itemElem.addContent(new Element("CODVOL").setText(agrupamentoItens.codVol.toString()));
            itemElem.addContent(new Element("CONTROLE").setText(agrupamentoItens.controle));
            itemElem.addContent(new Element("CODLOCALORIG").setText(agrupamentoItens.codLocal.toString()));
            itemElem.addContent(new Element("VARIACAOFCP").setText(agrupamentoItens.variacao.toString()));
            itemElem.addContent(new Element("VLRIPI").setText(agrupamentoItens.variacao.toString()));
            itemElem.addContent(new Element("QTDNEG").setText(qtdAgerar.toString()));
            itemElem.addContent(new Element("OBSERVACAO").setText(StringUtils.getNullAsEmpty(agrupamentoProd.observacao)));
            itemElem.addContent(new Element("ATUALESTOQUE").setText(String.valueOf(atualizaEstoque)));
            itemElem.addContent(new Element("PENDENTE").setText(topProducaoVO.asString("PENDENTE")));
            itemElem.addContent(new Element("CODEMP").setText(codEmp.toString()));
            itemElem.addContent(new Element("STATUSNOTA").setText("A"));
            itemElem.addContent(new Element("RESERVA").setText("N"));
            itemElem.addContent(new Element("ATUALESTTERC").setText("N"));
            itemElem.addContent(new Element("TERCEIROS").setText("N"));
            itemElem.addContent(new Element("DESVIOPADRAO").setText("0"));
            itemElem.addContent(new Element("DESVIOPADRAOINF").setText("0"));
            itemElem.addContent(new Element("PERCDESC").setText("0"));
            itemElem.addContent(new Element("VLRDESC").setText("0"));
            itensElem.addContent(itemElem);

            incruirVAR(dwfEntityFacade, nuNotaOP, agrupamentoProd.nuNota, agrupamentoItens.sequencia.intValue(), sequencia);

            // Raw materials are added to the same items element, from sequence 2 on.
            sequencia = expandirMPs(dwfEntityFacade, itensElem, agrupamentoItens, codEmp, topProducaoVO, qtdAgerar, sequencia, nuNotaOP);

            // The product line and all raw-material lines are sent together in one call.
            cacHelper.incluirAlterarItem(nuNotaOP, ServiceContext.getCurrent(), itensElem, true);
            notasOperacao.add(nuNotaOP);
        }
        return notasOperacao;
    }

    /**
     * Loads the header, has NumeracaoNotaHelper number it, and saves it back.
     */
    private void preencherNumNota(EntityFacade dwfEntityFacade, NumeracaoNotaHelper numHelper, BigDecimal nuNota) throws Exception {
        PersistentLocalEntity persistentCab = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
        DynamicVO cabVO = (DynamicVO) persistentCab.getValueObject();
        numHelper.numerarNota(cabVO);
        persistentCab.setValueObject((EntityVO) cabVO);
    }

    /**
     * Creates a CompraVendavariosPedido row that links line "sequencia" of note nuNota to line
     * sequenciaOrig of note nuNotaOrig. The row has status "A" and zero attended quantity, cost
     * and production order.
     */
    private void incruirVAR(EntityFacade dwfEntityFacade, BigDecimal nuNota, BigDecimal nuNotaOrig, int sequenciaOrig, int sequencia) throws Exception {

        DynamicVO variosPedidosVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
        variosPedidosVO.setProperty("NUNOTA", nuNota);
        variosPedidosVO.setProperty("NUNOTAORIG", nuNotaOrig);
        variosPedidosVO.setProperty("SEQUENCIA", BigDecimal.valueOf(sequencia));
        variosPedidosVO.setProperty("SEQUENCIAORIG", BigDecimal.valueOf(sequenciaOrig));
        variosPedidosVO.setProperty("STATUSNOTA", "A");
        variosPedidosVO.setProperty("QTDATENDIDA", BigDecimal.ZERO);
        variosPedidosVO.setProperty("CUSATEND", BigDecimal.ZERO);
        variosPedidosVO.setProperty("ORDEMPROD", BigDecimal.ZERO);

        dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO) variosPedidosVO);
    }

    /**
     * Adds one item per composition row of the product, found by product, variation, location and
     * control. Numbering starts right after the product line. The next free sequence is returned:
     * a product at 1 with three raw materials gives 5, and with none it gives 2.
     */
    private int expandirMPs(EntityFacade dwfEntityFacade, Element itensElem, AgruparItensNota agrupamento, BigDecimal codEmp, DynamicVO topProducaoVO, BigDecimal qtdNeg, int sequenciaProduto, BigDecimal nuNotaOP) throws Exception {
        // pegando os itens das matéria-primas
        int sequenciaMatPrima = sequenciaProduto + 1;
        Collection<DynamicVO> itemComposicaoProd = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemComposicaoProduto", "this.CODPROD = ? AND this.VARIACAO = ? AND this.CODLOCAL = ? AND this.CONTROLE = ?", new Object[]{agrupamento.codProd, agrupamento.variacao, agrupamento.codLocal, agrupamento.controle}));
        boolean isAdiarAtualizacaoEstoque = topProducaoVO.asBoolean("ADIARATUALEST");
        for (DynamicVO itemComposicaoVO : itemComposicaoProd) {

            Element itemElem = new Element("item");
            itemElem.addContent(new Element("NUNOTA").setText(null));
            itemElem.addContent(new Element("SEQUENCIA").setText(String.valueOf(sequenciaMatPrima)));
            itemElem.addContent(new Element("CODPROD").setText(itemComposicaoVO.asBigDecimal("CODMATPRIMA").toString()));
            itemElem.addContent(new Element("CODEMP").setText(codEmp.toString()));
            itemElem.addContent(new Element("PENDENTE").setText(topProducaoVO.asString("PENDENTE")));
            itemElem.addContent(new Element("STATUSNOTA").setText("A"));
            itemElem.addContent(new Element("VLRSUBST").setText("0"));
            itemElem.addContent(new Element("CODETAPA").setText(itemComposicaoVO.asBigDecimalOrZero("CODETAPA").toString()));
            itemElem.addContent(new Element("USOPROD").setText("M"));
            itemElem.addContent(new Element("TERCEIROS").setText(itemComposicaoVO.asString("TERCEIROS")));
            itemElem.addContent(new Element("ATUALESTTERC").setText("N".equals(itemComposicaoVO.asString("TERCEIROS")) ? "N" : topProducaoVO.asString("ATUALESTTERC")));
            itemElem.addContent(new Element("QTDENTREGUE").setText(itemComposicaoVO.asBigDecimalOrZero("DESVIOPADRAO").toString()));
            itemElem.addContent(new Element("PERCDESC").setText("0"));
            itemElem.addContent(new Element("VLRDESC").setText("0"));
            itemElem.addContent(new Element("CODVOL").setText(itemComposicaoVO.asString("CODVOL")));
            itemElem.addContent(new Element("CONTROLE").setText(itemComposicaoVO.asString("CONTROLEMP")));
            itemElem.addContent(new Element("VARIACAOFCP").setText(itemComposicaoVO.asBigDecimal("VARIACAO") == null ? "" : itemComposicaoVO.asBigDecimal("VARIACAO").toString()));
            BigDecimal qtdNegMP = BigDecimal.ZERO;
            // Fixed components (FIXO "S") use QTDMISTURA as is. Others scale it by the produced
            // quantity and then adjust it with getQtdIdeal; QTDMISTURA 0.5 for 8 units gives 4
            // before the adjustment.
            if ("S".equals(itemComposicaoVO.asString("FIXO"))) {
                qtdNegMP = itemComposicaoVO.asBigDecimalOrZero("QTDMISTURA");
            } else {
                qtdNegMP = itemComposicaoVO.asBigDecimalOrZero("QTDMISTURA").multiply(qtdNeg);
                qtdNegMP = PlanejamentoProducaoUtil.getQtdIdeal(dwfEntityFacade, qtdNegMP, itemComposicaoVO.asBigDecimal("CODMATPRIMA"));
            }
            itemElem.addContent(new Element("QTDNEG").setText(qtdNegMP.toString()));
            itemElem.addContent(new Element("QTDCONFERIDA").setText(qtdNegMP.toString()));
            itemElem.addContent(new Element("QTDFORMULA").setText(qtdNegMP.toString()));
            // A reservation line only when ATUALESTMP is 2 and updates are not deferred.
            itemElem.addContent(new Element("RESERVA").setText(topProducaoVO.asInt("ATUALESTMP") == ATUALIZA_ESTOQUE_MP_RESERVA && !isAdiarAtualizacaoEstoque ? "S" : "N"));
            // "1" when the composition keeps its quantity (MANTEMQTD "S"), otherwise "2".
            itemElem.addContent(new Element("VLRSUBST").setText("S".equals(itemComposicaoVO.asString("MANTEMQTD")) ? "1" : "2"));
            itemElem.addContent(new Element("BASESUBSTIT").setText(itemComposicaoVO.asBigDecimalOrZero("QTDMISTURA").toString()));
            /**
             * Se o produto utiliza local, usa o local da composição; caso contrário, informa o local 0
             */
            
            DynamicVO matPrimaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{itemComposicaoVO.asBigDecimal("CODMATPRIMA")});
            
            // The raw-material product's USALOCAL flag, not the finished product's, decides the
            // location.
            if ("S".equals(matPrimaVO.asString("USALOCAL"))) {
                itemElem.addContent(new Element("CODLOCALORIG").setText(itemComposicaoVO.asBigDecimal("CODLOCALMP").toString()));
            } else {
                itemElem.addContent(new Element("CODLOCALORIG").setText("0"));
            }
            
            // For a component with ATUALESTOQUE "S", VLRDESCBONIF is 1. ATUALESTOQUE is 0 when
            // deferred, 1 for reservation mode, otherwise the TOP's ATUALESTMP value. A component
            // without that flag gets 0 for both.
            if ("S".equals(itemComposicaoVO.asString("ATUALESTOQUE"))) {
                itemElem.addContent(new Element("VLRDESCBONIF").setText("1"));
                if (isAdiarAtualizacaoEstoque) {
                    itemElem.addContent(new Element("ATUALESTOQUE").setText("0"));
                } else if (topProducaoVO.asInt("ATUALESTMP") == ATUALIZA_ESTOQUE_MP_RESERVA) {
                    itemElem.addContent(new Element("ATUALESTOQUE").setText("1"));
                } else {
                    itemElem.addContent(new Element("ATUALESTOQUE").setText(String.valueOf(topProducaoVO.asInt("ATUALESTMP"))));
                }
            } else {
                itemElem.addContent(new Element("VLRDESCBONIF").setText("0"));
                itemElem.addContent(new Element("ATUALESTOQUE").setText("0"));
            }
            itensElem.addContent(itemElem);

            // Links the raw-material line to the product line of the same production note, not to
            // the sales order.
            incruirVAR(dwfEntityFacade, nuNotaOP, nuNotaOP, sequenciaProduto, sequenciaMatPrima);

            sequenciaMatPrima++;
        }
        return sequenciaMatPrima;
    }

    @Override
    public void ejbActivate() throws EJBException, RemoteException {
    }

    @Override
    public void ejbPassivate() throws EJBException, RemoteException {
    }

    @Override
    public void ejbRemove() throws EJBException, RemoteException {
    }

    @Override
    public void setSessionContext(final SessionContext ctx) throws EJBException, RemoteException {
        // Kept for the rollback in the service methods' catch blocks.
        this.sessionContext = ctx;
    }

    //Coloca os parâmetro recebidos no objeto como propriedades da transação.
    private void setupTxProperties(ServiceContext ctx) throws Exception {
        // Finds txProperties at any depth under params. Each "prop" child needs both name and
        // value attributes, otherwise reading it throws; each pair becomes a JapeSession property.
        Element txPropertiesElem = (Element) XMLUtils.SimpleXPath.selectSingleNode(ctx.getRequestBody(), "params//txProperties");
        if (txPropertiesElem != null) {
            List prop = txPropertiesElem.getChildren("prop");
            if (prop != null) {
                for (Iterator ite = prop.iterator(); ite.hasNext();) {
                    Element propElem = (Element) ite.next();
                    JapeSession.putProperty(XMLUtils.getRequiredAttributeAsString(propElem, "name"), XMLUtils.getRequiredAttributeAsString(propElem, "value"));
                }
            }
        }
    }

    /**
     * Map key for production entries: an item grouping plus its origin order. observacao travels
     * with the key but is not part of equality.
     */
    private class AgruparItensProducao {
        private BigDecimal nuNota;
        AgruparItensNota agrupamento;
        private int hashCode;
        private String observacao;

        public AgruparItensProducao(AgruparItensNota agruparItens, BigDecimal nuNota) {
            this.nuNota = nuNota;
            this.agrupamento = agruparItens;
            // The hash is fixed at construction from the grouping's hash and the order number's
            // text; nuNota must not be null.
            this.hashCode = (agruparItens.hashCode() + ":" + nuNota.toString().hashCode()).hashCode();
        }

        @Override
        public int hashCode() {
            return hashCode;
        }

        @Override
        public boolean equals(Object obj) {
            AgruparItensProducao agrup = (AgruparItensProducao) obj;
            // Equal only when both the origin order and the whole item grouping are equal.
            return agrup.nuNota.equals(nuNota) && agrup.agrupamento.equals(agrupamento);
        }
    }

    /**
     * Grouping key for order items: product, unit, control, location, variation and origin item
     * sequence. Null and empty unit or control count as the same. Location and variation values
     * that BigDecimalUtil.isEmpty reports as empty also count as the same.
     */
    private class AgruparItensNota {
        private BigDecimal codProd;
        private String codVol;
        private String controle;
        private BigDecimal codLocal;
        private BigDecimal variacao;
        private BigDecimal sequencia;
        private int hashCode;

        public AgruparItensNota(BigDecimal codProd, String codVol, String controle, BigDecimal codLocal, BigDecimal variacao, BigDecimal sequencia) {
            this.codProd = codProd;
            this.codVol = codVol;
            this.controle = controle;
            this.codLocal = codLocal;
            this.variacao = variacao;
            this.sequencia = sequencia;
            // The hash is computed once from the concatenated fields, with empty values replaced
            // by "". sequencia must not be null because of toString().
            this.hashCode = (codProd + StringUtils.getNullAsEmpty(codVol) + StringUtils.getNullAsEmpty(controle) + (BigDecimalUtil.isEmpty(codLocal) ? "" : codLocal) + (BigDecimalUtil.isEmpty(variacao) ? "" : variacao) + sequencia.toString()).hashCode();
        }

        @Override
        public int hashCode() {
            return hashCode;
        }

        @Override
        public boolean equals(Object obj) {
            AgruparItensNota agrup = (AgruparItensNota) obj;
            // Hashes are compared first, before the fields.
            return agrup.hashCode() == hashCode && Objects.equals(agrup.codProd, codProd)
                    && StringUtils.getNullAsEmpty(agrup.codVol).equals(StringUtils.getNullAsEmpty(codVol))
                    && StringUtils.getNullAsEmpty(agrup.controle).equals(StringUtils.getNullAsEmpty(controle))
                    && mesmoValor(agrup.codLocal, codLocal) && mesmoValor(agrup.variacao, variacao)
                    && Objects.equals(agrup.sequencia, sequencia);
        }

        /**
         * Two empty values are equal. Otherwise BigDecimal.equals is used, which also checks
         * scale: 1.0 and 1.00 differ, just as they do in the text used for the hash.
         */
        private boolean mesmoValor(BigDecimal a, BigDecimal b) {
            return BigDecimalUtil.isEmpty(a) ? BigDecimalUtil.isEmpty(b) : a.equals(b);
        }
    }
}
