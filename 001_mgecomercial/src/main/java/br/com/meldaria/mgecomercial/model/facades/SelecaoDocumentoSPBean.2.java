package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgecomercial.model.facades.helpper.FaturamentoHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.helper.ConferenciaHelper;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.BusinessException;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.ejb.SessionBean;

import org.jdom.Element;

public class SelecaoDocumentoSPBean implements SessionBean {

    /**
     * Builds the "notas" response for billing the selected notes. It collects the common
     * separation or destination TOP, currency quote, origin locations, forbidden and mandatory
     * TOPs, automatic or last-used TOP and conference flag, and rejects mixed currencies and
     * invalid sale/purchase transfers.
     */
    public void buscarInformacoesFaturamento(ServiceContext ctx) throws MGEModelException {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        EntityFacade dwfEntityFacade = null;
        NativeSql query = null;
        ResultSet rset = null;

        try {

            // Inicia a sessão com JAPE e pega uma conexão com o banco.
            hnd = JapeSession.open();
            dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Element notasElem = (Element) XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");
            String resourceID = XMLUtils.getRequiredAttributeAsString(notasElem, "resourceID");
            String transVendaCompra = XMLUtils.getAttributeAsString(notasElem, "transfVendaCompra");
            boolean ehPedidoWeb = XMLUtils.getAttributeAsBoolean(notasElem, "pedidoWeb");
            List<?> notasList = notasElem.getChildren("nota");
            boolean utilizaPlanejamento = MGECoreParameter.getParameterAsBoolean("com.utiliza.planej.entrega.cestas.skw");
            if (utilizaPlanejamento) {
                // Runs before any output is built, so a delivery-planning rejection stops the
                // whole request.
                validaPedidoPlanejamentoEntrega(jdbc, notasList);
            }

            // Inicializa variáveis da TOP de destino da separação.
            BigDecimal codTipOperSeparacaoPrincipal = null;
            String serieSeparacaoPrincipal = null;

            // Inicializa variáveis da TOP de destino do faturamento.
            BigDecimal codTipOperDestino = null;
            boolean notasPossuemTopDestino = true, topsDestinoIguais = true;

            // Inicializa a variável que vai conter a descrição da TOP de destino
            // (separaçao/faturamento) que será apresentada na tela de faturamento.
            String descrOperDestino = null, tipMovDestino = null;

            Collection<BigDecimal> codTopsOrigem = new ArrayList<BigDecimal>();
            Element notas = new Element("notas"), notasComMoeda = new Element("notasComMoeda"), nota = null;
            Integer codMoedaAnterior = null;
            boolean usaSerieSeparacao = false;
            boolean usaTopAutomatica = MGECoreParameter.getParameterAsBoolean("mge.com.seleciona.top.automatica.faturamento");
            BigDecimal topSeletorAutomatico = null;
            boolean paramMostraVariacaoPrecoFaturar = MGECoreParameter.getParameterAsBoolean("com.mostra.variacao.preco.faturar");
            Collection<DynamicVO> notasVerificaAltPreco = new ArrayList<DynamicVO>();

            query = new NativeSql(jdbc);
            query.setReuseStatements(true);
            query.appendSql("SELECT MIN(CODLOCALORIG) AS CODLOCALORIG");
            query.appendSql("  FROM TGFITE");
            query.appendSql(" WHERE NUNOTA = :NUNOTA");
            Collection<BigDecimal> nuNotas = new ArrayList<BigDecimal>();

            // descobre o tipo de operação e a cotação da moeda das
            // notas de origem do faturamento.

            BigDecimal top = null;
            DynamicVO notaVO = null, topOrigemVO = null;
            for (Iterator<?> ite = notasList.iterator(); ite.hasNext();) {
                Element notaElement = (Element) ite.next();
                BigDecimal nunota = XMLUtils.getRequiredContentAsBigDecimal(notaElement);
                nuNotas.add(nunota);

                /*
                 * Se opção automática de seleção de TOP estiver selecionada, deve se verificar se todas as nota usam a mesma TOP. Caso nenhuma das notas trabalhe
                 * com TOP automática, então não é necessário fazer a pré análise.
                 */
                if (usaTopAutomatica) {
                    top = getTopAutomatica(jdbc.getConnection(), nunota, ((AuthenticationInfo) ctx.getAutentication()).getUserID());
                    // Compares with intValue() so that scale differences such as 1100 and 1100.00
                    // count as the same TOP; setScale(0) below keeps the stored value in that form
                    // for the later contains() checks.
                    if (topSeletorAutomatico == null || topSeletorAutomatico.intValue() != top.intValue()) {
                        // The first note seeds the selector's TOP; any later note whose automatic
                        // TOP differs sets the flag false, because topSeletorAutomatico is already
                        // non-null. Example: notes giving 1100, 1100, 1200 leave usaTopAutomatica
                        // false and topSeletorAutomatico 1200, so the automatic TOP is offered
                        // only when every note agrees.
                        usaTopAutomatica = topSeletorAutomatico == null;
                        topSeletorAutomatico = top.setScale(0);
                    }
                }

                notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nunota);
                topOrigemVO = ((DynamicVO) notaVO.asDymamicVO("TipoOperacao"));

                if (!usaSerieSeparacao)
                    usaSerieSeparacao = topOrigemVO.asBigDecimalOrZero("CODTIPOPERSEPARACAO").intValue() != 0;

                codTopsOrigem.add(topOrigemVO.asBigDecimal("CODTIPOPER"));

                // "P-O".indexOf matches the movement types P and O, but also the separator "-"
                // and, if TIPMOV were empty, the empty string. A null TIPMOV here would throw.
                if ("S".equals(topOrigemVO.asString("OBTERVLRMOEDAFAT")) && "P-O".indexOf(notaVO.asString("TIPMOV")) > -1
                        && notaVO.asBigDecimalOrZero("CODMOEDA").intValue() != 0) {

                    DynamicVO moedaVO = ((DynamicVO) notaVO.asDymamicVO("Moeda"));
                    if (moedaVO != null) {
                        if (codMoedaAnterior == null) {
                            codMoedaAnterior = notaVO.asInt("CODMOEDA");

                            notasComMoeda.setAttribute("moeda", moedaVO.asString("NOMEMOEDA"));
                            notasComMoeda.setAttribute("codMoeda", String.valueOf(moedaVO.asBigDecimalOrZero("CODMOEDA")));

                            FinderWrapper finder = new FinderWrapper("CotacaoMoeda", "this.CODMOEDA = ? AND this.DTMOV <= ?", new Object[] {
                                    moedaVO.asBigDecimalOrZero("CODMOEDA"), new Timestamp(new Date().getTime()) });
                            // Ordering by DTMOV descending makes the first row the latest quote on
                            // or before now; when there is no quote, "ultimaCotacao" is reported
                            // as 0.
                            finder.setOrderBy("this.DTMOV desc");

                            Collection<PersistentLocalEntity> cotacoesEntity = dwfEntityFacade.findByDynamicFinder(finder);
                            if (cotacoesEntity == null || cotacoesEntity.isEmpty()) {
                                notasComMoeda.setAttribute("ultimaCotacao", String.valueOf(BigDecimal.ZERO));
                            } else {
                                DynamicVO ultimaCotacaoVO = (DynamicVO) ((PersistentLocalEntity) cotacoesEntity.iterator().next()).getValueObject();

                                if (ultimaCotacaoVO != null)
                                    notasComMoeda.setAttribute("ultimaCotacao", String.valueOf(ultimaCotacaoVO.asBigDecimalOrZero("COTACAO")));
                                else
                                    notasComMoeda.setAttribute("ultimaCotacao", String.valueOf(BigDecimal.ZERO));
                            }
                        } else if (codMoedaAnterior.intValue() != notaVO.asInt("CODMOEDA"))
                            throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00149", new Exception("Não é possível faturar mais de uma nota, com moedas diferentes."));

                        nota = new Element("nota");
                        nota.setAttribute("nunota", nunota.toString());
                        notasComMoeda.addContent(nota);
                    }
                }

                if (ComercialUtils.temSeparacao(topOrigemVO, notaVO)
                        && (codTipOperSeparacaoPrincipal == null || codTipOperSeparacaoPrincipal.intValue() != 0)) {
                    DynamicVO usoSeparacaoVO = ComercialUtils.getUsoSeparacaoVO(notaVO.asBigDecimalOrZero("CODTIPOPER"), notaVO.asBigDecimalOrZero("CODEMP"));
                    if (usoSeparacaoVO != null && ComercialUtils.isSeparacaoPorUsoProd(topOrigemVO)) {
                        Map<String, Object> topSerie = ComercialUtils.getTOPSeriePorSeparacaoProdutos(usoSeparacaoVO, notaVO.asBigDecimal("NUNOTA"));
                        BigDecimal codTipOperSep = (BigDecimal) topSerie.get("CODTIPOPER");
                        if (codTipOperSeparacaoPrincipal == null) {
                            codTipOperSeparacaoPrincipal = codTipOperSep;
                            serieSeparacaoPrincipal = (String) topSerie.get("SERIE");
                            DynamicVO topPrincipalVO = ComercialUtils.getTipoOperacao(codTipOperSeparacaoPrincipal, TimeUtils.getNow());
                            // These assignments overwrite descrOperDestino and tipMovDestino,
                            // which the destination-TOP block below also writes; whichever block
                            // runs last for a note decides what is shown.
                            descrOperDestino = topPrincipalVO.asString("DESCROPER");
                            tipMovDestino = topPrincipalVO.asString("TIPMOV");
                        } else if (codTipOperSeparacaoPrincipal.intValue() != codTipOperSep.intValue())
                            /*
                             * Se houver TOPs de separação diferentes, então é porque nem todas as notas utilizam separação pela mesma TOP, então
                             * não devemos passar os dados para a folha.
                             */
                            codTipOperSeparacaoPrincipal = BigDecimal.ZERO;
                    } else if (ComercialUtils.isSeparacaoPorCriterioItens()) {
                        // Ao avaliar as TOPs separação, deve-se obter apenas as regras desejadas.
                        Map<String, DynamicVO> separacoes = ComercialUtils.getSeparacaoFaturamentoVO(notaVO.asBigDecimalOrZero("CODTIPOPER"),
                                notaVO.asBigDecimalOrZero("CODEMP"));
                        if (!separacoes.isEmpty()) {
                            // Only the first rule returned by getSeparacaoFaturamentoVO is used;
                            // which one is first depends on the map's iteration order.
                            DynamicVO vo = (DynamicVO) separacoes.values().iterator().next();
                            BigDecimal codTipOperSep = vo.asBigDecimalOrZero("CODTIPOPERDEST");
                            if (codTipOperSeparacaoPrincipal == null) {
                                codTipOperSeparacaoPrincipal = codTipOperSep;
                                serieSeparacaoPrincipal = vo.asString("SERIEDEST");
                                DynamicVO topPrincipalVO = ComercialUtils.getTipoOperacao(codTipOperSeparacaoPrincipal, TimeUtils.getNow());
                                descrOperDestino = topPrincipalVO.asString("DESCROPER");
                                tipMovDestino = topPrincipalVO.asString("TIPMOV");
                            } else if (codTipOperSeparacaoPrincipal.intValue() != codTipOperSep.intValue())
                                /*
                                 * Se houver TOPs de separação diferentes, então é porque nem todas as notas utilizam separação pela mesma TOP,
                                 * então não devemos passar os dados para a folha.
                                 */
                                codTipOperSeparacaoPrincipal = BigDecimal.ZERO;
                        }
                    }
                }

                // verifica se a nota possui TOP de destino e também se é a mesma.

                if (topOrigemVO.asInt("CODTIPOPERDESTINO") == 0) {
                    notasPossuemTopDestino = false;
                } else {
                    if (codTipOperDestino == null) {
                        // The destination TOP's description and movement type come only from the
                        // first note that has a destination TOP. Later notes only clear
                        // topsDestinoIguais, so they never reach the pedidoWeb check below.
                        codTipOperDestino = topOrigemVO.asBigDecimal("CODTIPOPERDESTINO");

                        Collection<?> topsDestino = dwfEntityFacade.findByDynamicFinderAsVO(
                                new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?",
                                        new Object[] { topOrigemVO.asBigDecimal("CODTIPOPERDESTINO") }));

                        if (!topsDestino.isEmpty()) {
                            DynamicVO topDestinoVO = (DynamicVO) topsDestino.iterator().next();
                            descrOperDestino = topDestinoVO.asString("DESCROPER");
                            tipMovDestino = topDestinoVO.asString("TIPMOV");
                            if (ehPedidoWeb && !"P".equals(tipMovDestino)) {
                                StringBuffer msg = new StringBuffer();
                                msg.append("Configuração incorreta. Não foi possível faturar o pedido ");
                                msg.append(nunota);
                                msg.append(".\n Só é permitido faturar para outro pedido, mas a TOP ");
                                msg.append(topOrigemVO.getProperty("DESCROPER"));
                                msg.append(" tem a TOP ");
                                msg.append(topDestinoVO.getProperty("DESCROPER"));
                                msg.append(" como destino.");
                                throw (BusinessException) SKError.registry(TSLevel.ERROR, "COM_E00150", new BusinessException(msg.toString()));
                            }
                        }
                    } else if (codTipOperDestino.intValue() != topOrigemVO.asInt("CODTIPOPERDESTINO")) {
                        topsDestinoIguais = false;
                    }
                }

                if ("P".indexOf(notaVO.asString("TIPMOV")) > -1 && paramMostraVariacaoPrecoFaturar) {
                    notasVerificaAltPreco.add(notaVO);
                }

                if ("S".equals(transVendaCompra)) {

                    // Se a tela de seleção de documento está sendo utilizada
                    // para transferência venda/compra, então devemos validar
                    // as informações das notas.

                    // PRIMEIRA: o tipo de movimento destino dessa nota deve ser
                    // 'C' (compra). Se não for, devemos lançar um problema.

                    if (!"C".equals(tipMovDestino)) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00151", new Exception(
                                "A nota " + nunota + " não pode gerar nota de compra. "
                                + "Para usar essa funcionalidade a TOP da nota deve ter uma TOP de compra como destino."));
                    }

                    // SEGUNDA: o CODEMP e CODEMPNEGOC devem ser
                    // diferentes. Se forem iguais, devemos lançar um problema.

                    if (notaVO.asBigDecimal("CODEMP").equals(notaVO.asBigDecimal("CODEMPNEGOC"))
                            || StringUtils.isEmpty(notaVO.asBigDecimal("CODEMPNEGOC"))) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00152", new Exception(
                                "A nota " + nunota + " não pode gerar nota de compra. "
                                + "Para usar essa funcionalidade a \"Empresa\" deve ser diferente da \"Empresa de Negociação\"."));
                    }

                    // TERCEIRA: o status da nota deve ser Liberado (L).

                    if (!"L".equals(notaVO.asString("STATUSNOTA"))) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00153", new Exception("A nota " + nunota + " não está confirmada."));
                    }

                    // QUARTA: Se for NFE, validar o status da mesma.

                    if (ComercialUtils.ehNFE(notaVO)) {

                        if (!"L".equals(notaVO.asString("STATUSNOTA"))) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00154",
                                    new Exception("Número Único: " + nunota + ". Nota NF-e para dar origem a outra nota, tem que estar confirmada."));
                        }

                        if ("D".equals(notaVO.asString("STATUSNFE"))) {

                            throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00155",
                                    new Exception("Número Único: " + nunota + ". Nota NF-e \"DENEGADA\" não pode dar origem a outra nota."));
                        }

                        // An NF-e may only give rise to another note when it is approved, has an
                        // EPEC registration number, or was issued with TPEMISNFE 2.
                        if (!("A".equals(notaVO.asString("STATUSNFE"))
                                || StringUtils.isNotEmpty(notaVO.asString("NUMREGDPEC"))
                                || notaVO.asInt("TPEMISNFE") == 2)) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00156",
                                    new Exception("Número Único: " + nunota + ". Nota NF-e para dar origem a outra nota, "
                                            + "tem que estar \"APROVADA\" ou \"Enviada EPEC\" ou ser um \"Danfe de Segurança\"."));
                        }
                    }
                }

                // pega o local de estoque de origem para poder mostrar
                // na tela de faturamento

                query.setNamedParameter("NUNOTA", nunota);
                // The statement is reused across iterations with setReuseStatements, so each
                // result set is closed before the next note rebinds NUNOTA.
                rset = query.executeQuery();

                if (rset.next()) {
                    Element local = new Element("local");
                    // MIN over the items gives one origin location per note. With no items the row
                    // still exists and holds null, which String.valueOf writes as "null".
                    local.setAttribute("codLocalOrigem", String.valueOf(rset.getBigDecimal("CODLOCALORIG")));

                    // One "local" element is added per note, all to the same "notas" element; the
                    // transVendaCompra attribute is simply rewritten each time.
                    notas.setAttribute("transVendaCompra", "S".equals(transVendaCompra) ? "S" : "N");

                    notas.addContent(local);
                }

                rset.close();
            }

            NativeSql.releaseResources(query);

            // Busca alterações nos preços dos produtos.
            if (!notasVerificaAltPreco.isEmpty()) {
                List<String> avisos = FaturamentoHelper.verificaAltPreco(notasVerificaAltPreco);
                if (!avisos.isEmpty()) {
                    Element avisosElem = new Element("avisos");
                    for (String aviso : avisos) {
                        Element msgElem = new Element("aviso");
                        msgElem.addContent(aviso);
                        avisosElem.addContent(msgElem);
                    }
                    ctx.addClientEvent("br.com.meldaria.mgecom.fat.preco.produtos.alterado", avisosElem);
                }
            }

            // pode ser utilizada uma série específica se a TOP assim o definir.

            if (usaSerieSeparacao && BigDecimalUtil.getValueOrZero(codTipOperSeparacaoPrincipal).intValue() == 0)
                XMLUtils.setAttibuteValue(notas, "usaSerieSeparacao", "S");

            // se for mais de uma nota.

            if (notasList.size() > 1) {
                if (notasPossuemTopDestino) {
                    if (topsDestinoIguais) {
                        notas.setAttribute("notasPossuemTopDestino", "S");
                    } else {
                        // ele altera aqui o atributo notasPossuemTopDestino
                        // para que fique claro que todas as notas possuem
                        // TOP de destino, porém não necessariamente são
                        // iguais.
                        notas.setAttribute("notasPossuemTopDestino", "N");
                    }
                } else {
                    // With several notes and at least one note lacking a destination TOP, no
                    // destination TOP is proposed, which lets the last-used TOP fallback below
                    // run.
                    codTipOperDestino = null;
                }
            }

            Element topDestinoElement = new Element("topDestino");
            // A common separation TOP takes precedence over the billing destination TOP and forces
            // notasPossuemTopDestino to "S".
            if (BigDecimalUtil.getValueOrZero(codTipOperSeparacaoPrincipal).intValue() != 0) {

                // Utiliza separação por empresa.

                notas.setAttribute("notasPossuemTopDestino", "S");

                topDestinoElement.setAttribute("usaSeparacaoPorEmpresa", "S");
                topDestinoElement.setAttribute("codTipOper", codTipOperSeparacaoPrincipal.toString());
                topDestinoElement.setAttribute("descrOper", descrOperDestino == null ? "" : descrOperDestino);
                topDestinoElement.setAttribute("serieNota", serieSeparacaoPrincipal == null ? "" : serieSeparacaoPrincipal);
            } else if (codTipOperDestino != null) {
                topDestinoElement.setAttribute("codTipOper", codTipOperDestino.toString());
                topDestinoElement.setAttribute("descrOper", descrOperDestino == null ? "" : descrOperDestino);
            }

            Collection<DynamicVO> topsProibidasVOs = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RestricaoTop",
                    "this.CODTIPOPER inCollection[0] and this.RESTRICAO = 'N' and this.TIPREST = 'D'", codTopsOrigem));

            Collection<BigDecimal> topsProibidas = new HashSet<BigDecimal>();
            for (DynamicVO topProibidaVO : topsProibidasVOs) {
                BigDecimal codTipOper = topProibidaVO.asBigDecimal("CODCOLREST");
                topsProibidas.add(codTipOper);
            }

            if (!topsProibidas.isEmpty()) {
                topDestinoElement.setAttribute("topsProibidas", StringUtils.getCollectionCommaSeparated(topsProibidas));
            }

            Collection<DynamicVO> topsObrigatoriasVOs = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RestricaoTop",
                    "this.CODTIPOPER inCollection[0] and this.RESTRICAO = 'S' and this.TIPREST = 'D'", codTopsOrigem));
            Collection<BigDecimal> topsObrigatorias = new HashSet<BigDecimal>();
            BigDecimal codTipOper;

            NativeSql queryTop = new NativeSql(jdbc);
            queryTop.setReuseStatements(true);
            queryTop.appendSql(
                    " SELECT TIPMOV FROM TGFTOP T1 WHERE T1.CODTIPOPER = :CODTIPOPER AND T1.DHALTER = (SELECT MAX(T2.DHALTER) FROM TGFTOP T2 WHERE T2.CODTIPOPER = T1.CODTIPOPER) ");

            ResultSet rsetTop;

            for (DynamicVO topObrigatoriaVO : topsObrigatoriasVOs) {
                codTipOper = topObrigatoriaVO.asBigDecimal("CODCOLREST");
                queryTop.setNamedParameter("CODTIPOPER", codTipOper);
                rsetTop = queryTop.executeQuery();
                if (rsetTop != null && rsetTop.next()) {
                    // Mandatory TOPs whose movement type is G, I, B or R are left out; the "-"
                    // separators would also match a TIPMOV of "-" or an empty string.
                    if ("G-I-B-R".indexOf(rsetTop.getString("TIPMOV")) == -1) {
                        // Apenas TOPs obrigatórias de Movimentos operacionais devem ser consideradas como tal.
                        topsObrigatorias.add(codTipOper);
                    }
                }
            }

            NativeSql.releaseResources(queryTop);

            if (!topsObrigatorias.isEmpty()) {
                topDestinoElement.setAttribute("topsObrigatorias", StringUtils.getCollectionCommaSeparated(topsObrigatorias));
            }

            boolean temTopsObrigatorias = !topsObrigatorias.isEmpty();
            boolean temTopsProibidas = !topsProibidas.isEmpty();

            if (usaTopAutomatica && BigDecimalUtil.getValueOrZero(topSeletorAutomatico).intValue() > 0) {

                // The automatic TOP is proposed only when it is allowed by the mandatory list, if
                // there is one, and is absent from the forbidden list.
                if ((!temTopsObrigatorias || (temTopsObrigatorias && topsObrigatorias.contains(topSeletorAutomatico)))
                        && (!temTopsProibidas || (!topsProibidas.contains(topSeletorAutomatico)))) {

                    /*
                     * Só será considerado a TOP determinada pelo seletor automático se esta não forr obrigatória ou então se o for, ela está entre as TOPs
                     * permitidas.
                     */

                    XMLUtils.setAttibuteValue(topDestinoElement, "topSeletorAutomatico", topSeletorAutomatico.intValue());
                }
            }

            // The second test is implied by the first; the fallback runs only when there is no
            // destination TOP.
            if (codTipOperDestino == null && BigDecimalUtil.getValueOrZero(codTipOperDestino).intValue() == 0) {

                // Pega do resource a última TOP utilizada e verifica se
                // a mesma é está na lista de todas as TOPs que estão disponíveis,
                // de acordo com as regras de faturamento. Se houver a mesma
                // como TOP de origem, então a mesma é selecionada por defaut.

                Element lastTipOperFaturamentoUsed = ConfigUtils.getConfigAsXML(((AuthenticationInfo) ctx.getAutentication()).getUserID(),
                        "TipOperFat:" + resourceID);

                if (lastTipOperFaturamentoUsed != null) {

                    BigDecimal codTipOperFat = XMLUtils.getContentAsBigDecimal(lastTipOperFaturamentoUsed);

                    if (!topsProibidas.contains(codTipOperFat)) {

                        Collection<?> tops = dwfEntityFacade.findByDynamicFinderAsVO(
                                new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[] { codTipOperFat }));

                        if (!tops.isEmpty()) {
                            DynamicVO topVO = (DynamicVO) tops.iterator().next();

                            // tipMovDest is a required attribute, but it is read only when this
                            // fallback path is reached, so a request without it fails only in that
                            // case.
                            String tipMovDest = XMLUtils.getRequiredAttributeAsString(notasElem, "tipMovDest");

                            // A last-used TOP is accepted when its movement type matches the
                            // requested destination type, or when it is explicitly mandatory; in
                            // both cases it must also pass the mandatory and forbidden rules.
                            if (tipMovDest.equals(topVO.asString("TIPMOV"))
                                    || (temTopsObrigatorias && topsObrigatorias.contains(codTipOperFat))) {

                                if ((!temTopsObrigatorias || (temTopsObrigatorias && topsObrigatorias.contains(codTipOperFat)))
                                        && (!temTopsProibidas || (temTopsProibidas && !topsProibidas.contains(codTipOperFat)))) {

                                    codTipOperDestino = codTipOperFat;
                                    topDestinoElement.setAttribute("lastTipOperUsed", codTipOperFat.toString());
                                    topDestinoElement.setAttribute("lastDescrOperUsed", topVO.asString("DESCROPER"));
                                }
                            }
                        }
                    }
                }
            }

            // Descobrir se a TOP de destino tem atualizar financeiro
            boolean topPermiteAlterarContaFaturamento = true;

            if (BigDecimalUtil.getValueOrZero(codTipOperDestino).intValue() != 0) {
                try {
                    DynamicVO topVO = ComercialUtils.getTipoOperacao(codTipOperDestino);
                    // A destination TOP with ATUALFIN 0 does not update finance, so the billing
                    // account cannot be changed.
                    if (topVO.asInt("ATUALFIN") == 0)
                        topPermiteAlterarContaFaturamento = false;
                } catch (Exception e) {
                }
            }

            // Atualiza o atributo de alterarContaFaturamento para o elemento de topdestino
            XMLUtils.setAttibuteValue(topDestinoElement, "alteraContaFaturamento", topPermiteAlterarContaFaturamento);

            analisarPedidosComCalculoVencimentoFixo(nuNotas, notas, jdbc);

            notas.addContent(notasComMoeda);
            notas.addContent(topDestinoElement);

            if (nuNotas.size() == 1) {
                // Reloads the single note because notaVO from the loop is only known to be the
                // last note; with exactly one note it is the same record.
                notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNotas.iterator().next());
                DynamicVO configConferenciaVO = (DynamicVO) notaVO.asDymamicVO("TipoOperacao").asDymamicVO("ConfiguracaoConferencia");

                if (configConferenciaVO != null && "F".equals(configConferenciaVO.asString("MOMENTOCONFERENCIA"))
                        && "S".equals(configConferenciaVO.asString("ABRIRCONFERENCIA"))) {
                    ConferenciaHelper confHelper = new ConferenciaHelper(notaVO);
                    String status = confHelper.getStatusConferenciaAtual();
                    // Conference is opened automatically only when the TOP requires it at billing
                    // time ("F") and the current conference is not already finished.
                    if (!"F".equals(status)) {
                        notas.setAttribute("abrirConferencia", "S");
                    }
                }
            }

            ctx.getBodyElement().addContent(notas);
        } catch (Exception e) {
            // Every exception, including the registered business errors above, is rethrown as
            // MGEModelException; the finally block always releases the JDBC and JAPE sessions.
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

}
