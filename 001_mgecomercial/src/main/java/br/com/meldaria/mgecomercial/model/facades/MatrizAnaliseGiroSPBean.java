/*
 * Serves the stock-turnover matrix screens. Most public methods read an XML request from the
 * ServiceContext, open a JapeSession and often a JDBC session, do their work, append the result to
 * the response body and close everything in finally. Quote creation runs incluirCotacao, then
 * incluirItensCotacao, then incluirItemCotacao for each row, and finally atualizarGiro links the
 * chosen turnover rows to the new quote. Schedule methods create, edit, remove and reschedule
 * AgendamentoTarefa rows of type MAT, while deletarGiro and deletarUltCompraVenda hold
 * MatrizLocker around their cleanup. processarMatriz queues a background ProcessadorMatriz,
 * atualizaEstoque copies matrix minimums into stock records, and the grid and query methods turn
 * result sets into XML.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgecomercial.model.analisegiro.ProcessadorMatriz;
import br.com.meldaria.mgecomercial.model.facades.helpper.MatrizAnaliseGiroHelper;
import br.com.meldaria.mgecomercial.model.utils.MatrizAnaliseGiroConfigUtil;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.analisegiro.ConsolidacaoUltimaCompraVenda;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.util.CotacaoUtils;
import br.com.meldaria.mgecomercial.model.utils.MatrizLocker;
import br.com.meldaria.modelcore.dwfdata.keygen.TgfNumKeyGen;
import br.com.meldaria.modelcore.facades.ManutencaoPreferenciasSPBean;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.DefaultProcessInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ProcessInfo;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TreeSet;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * The only field is the container SessionContext. Every call builds and closes its own sessions
 * and statements, so no request data is kept between calls.
 */
public class MatrizAnaliseGiroSPBean implements SessionBean {

    /**
     * Assigned in setSessionContext. Calling setRollbackOnly on it makes the container discard
     * every write of the current call when a method catches an exception.
     */
    private SessionContext context;

    /**
     * Creates one CabecalhoCotacao for each <cotacao> child of <cotacoes>, fills in its items and
     * links its giro rows. The response is a <cotacoes> list; each entry holds numCotacao, the
     * text "CODEMP - presentation field" and the number of header items. All quotes of one request
     * share the transaction, so a failure on the third quote also undoes the first two through
     * setRollbackOnly.
     */
    public void incluirCotacao(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
            Element cotacoesElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "cotacoes");
            TgfNumKeyGen keyGen = new TgfNumKeyGen("CabecalhoCotacao", "TGFCOT", "NUMCOTACAO");
            keyGen.setUseTxLock(true);
            Element cotsGeradasElem = new Element("cotacoes");
            // The presentation field name is resolved once, outside the loop. It labels the
            // company in every generated quote element.
            String campoApresEmpresa = DataDictionaryUtils.getPresentationField(dwfFacade, "Empresa");
            for (Element cotacaoElem : (java.util.List<Element>) cotacoesElem.getChildren("cotacao")) {
                BigDecimal codemp = XMLUtils.getContentChildAsBigDecimal(cotacaoElem, "CODEMP");
                Element itensElem = XMLUtils.getChild(cotacaoElem, "itens");
                // Conflicting items are checked for the quote's company before anything is
                // created, so a rejected quote leaves no header row behind.
                CotacaoUtils.validaItensCotacaoConflitantes(jdbc, "MATRIZ", itensElem, codemp);
                DynamicVO cotacaoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CabecalhoCotacao");
                // The requester and both timestamps come from the current user and the clock. The
                // other codes are copied from the request and may be null when a child is absent.
                cotacaoVO.setProperty("CODUSUREQ", authInfo.getUserID());
                cotacaoVO.setProperty("DHINIC", TimeUtils.getNow());
                cotacaoVO.setProperty("DTALTER", TimeUtils.getNow());
                cotacaoVO.setProperty("CODUSURESP", XMLUtils.getContentChildAsBigDecimal(cotacaoElem, "CODUSURESP"));
                cotacaoVO.setProperty("CODNAT", XMLUtils.getContentChildAsBigDecimal(cotacaoElem, "CODNAT"));
                cotacaoVO.setProperty("CODCENCUS", XMLUtils.getContentChildAsBigDecimal(cotacaoElem, "CODCENCUS"));
                cotacaoVO.setProperty("CODPROJ", XMLUtils.getContentChildAsBigDecimal(cotacaoElem, "CODPROJ"));
                cotacaoVO.setProperty("CODEMP", codemp);
                cotacaoVO.setProperty("PESOPRECO", BigDecimal.ONE);
                dwfFacade.createEntity("CabecalhoCotacao", (EntityVO) cotacaoVO);
                // NUMCOTACAO is read back after createEntity. The key assigned on creation is
                // therefore the one the items and giro rows receive.
                BigDecimal numCotacao = cotacaoVO.asBigDecimal("NUMCOTACAO");
                // Returns the number of header items. This is smaller than the number of <item>
                // elements when consecutive items share product, local and controle.
                int qtdItensCotados = this.incluirItensCotacao(dwfFacade, jdbc, cotacaoElem, itensElem, cotacaoVO);
                Element girosElem = XMLUtils.getChild(cotacaoElem, "giros");
                this.atualizarGiro(dwfFacade, numCotacao, girosElem);

                // The Empresa reference of the created quote supplies the code and the
                // presentation value shown in the response.
                DynamicVO empresaVO = (DynamicVO) cotacaoVO.asDymamicVO("Empresa");
                Element cotacaoGeradaElem = new Element("cotacao");
                XMLUtils.addAttributeElement(cotacaoGeradaElem, "numCotacao", numCotacao);
                XMLUtils.addAttributeElement(cotacaoGeradaElem, "empresa", empresaVO.asBigDecimal("CODEMP") + " - " + empresaVO.asString(campoApresEmpresa));
                XMLUtils.addAttributeElement(cotacaoGeradaElem, "qtdItensCotados", qtdItensCotados);
                cotsGeradasElem.addContent(cotacaoGeradaElem);
            }
            ctx.getBodyElement().addContent(cotsGeradasElem);
        } catch (Exception e) {
            context.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            // The JDBC session is closed before the JapeSession, which was opened first, so
            // sessions close in reverse order.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Builds one NativeSql that UNIONs up to three supplier sources for a product. The sources
     * are: a profile match through TGFGRA, parties that quoted it since :DATAINICIOCOTAC, and
     * parties on notes with STATUSNOTA 'L' and TIPMOV 'C' since :DATAINICIOFORNEC. It returns null
     * when all three flags are false, and callers use that null to skip the lookup. Each branch
     * requires FORNECEDOR and ATIVO to be 'S' and yields a single CODPARC column, so UNION lines
     * the branches up and drops duplicates.
     */
    private static NativeSql buildQueFornecedores(JdbcWrapper jdbc, boolean usaProdutoGenerico, boolean parcPerfil, boolean parcJaCotou, boolean parcJaForn) {
        NativeSql query = null;
        if ((parcPerfil || parcJaCotou || parcJaForn)) {
            query = new NativeSql(jdbc);
            // Statement reuse lets the same query run once per item, with only CODPROD and the
            // dates bound again.
            query.setReuseStatements(true);
            if (parcPerfil) {
                query.appendSql(" SELECT");
                query.appendSql("     DISTINCT(PAR.CODPARC) AS CODPARC ");
                query.appendSql(" FROM ");
                query.appendSql("     TGFPAR PAR ");
                query.appendSql(" WHERE ");
                query.appendSql("     PAR.FORNECEDOR = 'S' AND ");
                query.appendSql("     PAR.ATIVO = 'S' AND ");
                query.appendSql("     EXISTS( ");
                query.appendSql("         SELECT ");
                query.appendSql("             1 ");
                query.appendSql("         FROM ");
                query.appendSql("             TGFGRA GRA ");
                query.appendSql("         WHERE ");
                // A party matches on its own CODTIPPARC or on any extra type listed for it in
                // TGFPPA.
                query.appendSql("             GRA.CODTIPPARC IN (SELECT PAR.CODTIPPARC FROM DUAL UNION SELECT PPA.CODTIPPARC FROM TGFPPA PPA WHERE PPA.CODPARC = PAR.CODPARC) AND ");
                // With generic products enabled, :CODPROD also matches each specific product
                // linked to it in TGFGXE. Suppliers of a specific variant therefore count for the
                // generic code.
                if (usaProdutoGenerico) {
                    query.appendSql("             GRA.CODPROD IN (SELECT :CODPROD FROM DUAL UNION SELECT CODPRODESP FROM TGFGXE WHERE CODPROD = :CODPROD) ");
                } else {
                    query.appendSql("             GRA.CODPROD = :CODPROD ");
                }
                query.appendSql("     )");
            }
            if (parcJaCotou) {
                // The buffer length shows whether an earlier branch was written. UNION is placed
                // only between branches, never at the start.
                if (query.getSqlBuf().length() > 0) {
                    query.appendSql(" UNION ");
                }
                query.appendSql(" SELECT ");
                query.appendSql("     DISTINCT(ITC.CODPARC) AS CODPARC ");
                query.appendSql(" FROM");
                query.appendSql("     TGFITC ITC INNER JOIN TGFPAR PAR ON ITC.CODPARC=PAR.CODPARC");
                query.appendSql("     INNER JOIN TGFCOT CO ON CO.NUMCOTACAO = ITC.NUMCOTACAO");
                query.appendSql(" WHERE ");
                if (usaProdutoGenerico) {
                    query.appendSql("     ITC.CODPROD IN (SELECT :CODPROD FROM DUAL UNION SELECT CODPRODESP FROM TGFGXE WHERE CODPROD = :CODPROD) AND");
                } else {
                    query.appendSql("     ITC.CODPROD = :CODPROD AND ");
                }
                query.appendSql("     PAR.FORNECEDOR = 'S' AND");
                query.appendSql("     PAR.ATIVO = 'S' AND ");
                // The bound date is always midnight on the first of a month, as returned by
                // getDtInicio.
                query.appendSql("     CO.DHINIC >= :DATAINICIOCOTAC ");
            }
            if (parcJaForn) {
                if (query.getSqlBuf().length() > 0) {
                    query.appendSql(" UNION ");
                }
                query.appendSql(" SELECT ");
                query.appendSql("     DISTINCT(CAB.CODPARC) AS CODPARC ");
                query.appendSql(" FROM");
                query.appendSql("     TGFITE ITE ");
                query.appendSql("     INNER JOIN TGFCAB CAB ON CAB.NUNOTA = ITE.NUNOTA ");
                query.appendSql("     INNER JOIN TGFPAR PAR ON CAB.CODPARC = PAR.CODPARC ");
                query.appendSql(" WHERE ");
                if (usaProdutoGenerico) {
                    query.appendSql("     ITE.CODPROD IN (SELECT :CODPROD FROM DUAL UNION SELECT CODPRODESP FROM TGFGXE WHERE CODPROD = :CODPROD) AND ");
                } else {
                    query.appendSql("     ITE.CODPROD = :CODPROD AND ");
                }
                query.appendSql("     CAB.STATUSNOTA = 'L' AND ");
                query.appendSql("     CAB.TIPMOV = 'C' AND ");
                query.appendSql("     PAR.FORNECEDOR = 'S' AND ");
                query.appendSql("     PAR.ATIVO = 'S' AND ");
                query.appendSql("     CAB.DTNEG >= :DATAINICIOFORNEC ");
            }
        }
        return query;
    }

    /**
     * Returns midnight on the first day of the month that lies meses months back. Example: called
     * on the 20th with meses 3, the time is cleared, the month moves back three and the day
     * becomes 1, giving 00:00 on the 1st of that earlier month. With meses 0 the result is the
     * start of the current month.
     */
    private Timestamp getDtInicio(int meses) {
        GregorianCalendar cal = new GregorianCalendar();
        TimeUtils.clearTime(cal);
        cal.add(GregorianCalendar.MONTH, -meses);
        cal.set(GregorianCalendar.DATE, 1);

        return new Timestamp(cal.getTimeInMillis());
    }

    /**
     * Walks the <item> children in document order. It writes a header row when the
     * product/local/controle key changes and one supplier row for each nonzero supplier found.
     * Returns the header count. Both prepared queries are built once before the loop and released
     * in finally, even when an insert fails.
     */
    private int incluirItensCotacao(EntityFacade dwfFacade, JdbcWrapper jdbc, Element cotacaoElem, Element itensElem, DynamicVO cotacaoVO) throws Exception {
        int qtdItensCotados = 0;
        StringBuffer chaveProdAnterior = new StringBuffer();
        NativeSql queFornProdEspecifico = null;
        NativeSql queFornecedores = null;
        try {
            // Four request flags choose the supplier sources: the preferred supplier, the profile,
            // parties that already quoted and parties that already supplied.
            boolean parcPref = XMLUtils.getContentChildAsBoolean(cotacaoElem, "COTARPREFERENCIAL");
            boolean parcPerfil = XMLUtils.getContentChildAsBoolean(cotacaoElem, "COTARPERFIL");
            boolean parcJaCotou = XMLUtils.getContentChildAsBoolean(cotacaoElem, "COTARQUEMJACOTOU");
            boolean parcJaForn = XMLUtils.getContentChildAsBoolean(cotacaoElem, "COTARQUEMJAFORNECEU");
            boolean usaProdutoGenerico = MGECoreParameter.getParameterAsBoolean("mgecom.usa.produto.generico");
            // A date limit is computed only for its enabled source and stays null otherwise. That
            // null later decides whether the date parameter is bound.
            Timestamp limiteJaCotou = (parcJaCotou ? getDtInicio(MGECoreParameter.getParameterAsInt("mge.com.analisegiro.qtdmeses.quem.ja.cotou")) : null);
            Timestamp limiteJaForneceu = (parcJaForn ? getDtInicio(MGECoreParameter.getParameterAsInt("mge.com.analisegiro.qtdmeses.quem.ja.forneceu")) : null);
            queFornecedores = buildQueFornecedores(jdbc, usaProdutoGenerico, parcPerfil, parcJaCotou, parcJaForn);
            // The preferred-supplier lookup lists the CODPARCFORN of every specific product linked
            // to the item's product in TGFGXE.
            if (parcPref) {
                queFornProdEspecifico = new NativeSql(jdbc);
                queFornProdEspecifico.setReuseStatements(true);
                queFornProdEspecifico.appendSql(" SELECT");
                queFornProdEspecifico.appendSql("    DISTINCT P.CODPARCFORN");
                queFornProdEspecifico.appendSql(" FROM TGFGXE E");
                queFornProdEspecifico.appendSql("    INNER JOIN TGFPRO P ON(E.CODPRODESP = P.CODPROD)");
                queFornProdEspecifico.appendSql(" WHERE");
                queFornProdEspecifico.appendSql("    E.CODPROD = :CODPROD");
            }
            for (Element itemElem : (java.util.List<Element>) itensElem.getChildren("item")) {
                ItemCotacao item = new ItemCotacao();
                item.qtdCotada = XMLUtils.getContentChildAsBigDecimal(itemElem, "QTDNEG");
                item.codProd = XMLUtils.getContentChildAsBigDecimal(itemElem, "CODPROD");
                item.codLocal = XMLUtils.getContentChildAsBigDecimal(itemElem, "CODLOCALORIG");
                item.controle = XMLUtils.getContentChildAsString(itemElem, "CONTROLE");
                item.codVol = XMLUtils.getContentChildAsString(itemElem, "CODVOL");
                item.numCotacao = cotacaoVO.asBigDecimal("NUMCOTACAO");
                // The key is a plain concatenation of codProd, codLocal and controle. A null part
                // is appended as the text null.
                StringBuffer chaveProd = new StringBuffer();
                chaveProd.append(item.codProd);
                chaveProd.append(item.codLocal);
                chaveProd.append(item.controle);
                // O cabecalho do item so e incluido quando a chave muda em relacao ao item anterior
                if (chaveProdAnterior == null || !chaveProdAnterior.toString().equals(chaveProd.toString())) {
                    // A codParc of zero together with cabecalho S makes incluirItemCotacao pick
                    // the ItemCotacao entity. Example: items keyed A, A, B produce headers for the
                    // first and third items only, and the method returns 2.
                    item.codParc = BigDecimal.ZERO;
                    item.cabecalho = "S";
                    incluirItemCotacao(dwfFacade, item);
                    qtdItensCotados++;
                }
                // The TreeSet drops suppliers returned by several sources and yields them in
                // ascending code order.
                TreeSet<BigDecimal> fornecedores = new TreeSet<BigDecimal>();
                if (queFornProdEspecifico != null) {
                    // Without generic products the lookup never runs. The preferred supplier then
                    // always comes from the item's own CODPARCFORN.
                    if (usaProdutoGenerico) {
                        queFornProdEspecifico.setNamedParameter("CODPROD", item.codProd);
                        ResultSet rs = queFornProdEspecifico.executeQuery();
                        while (rs.next()) {
                            fornecedores.add(rs.getBigDecimal("CODPARCFORN"));
                        }
                        JdbcUtils.closeResultSet(rs);
                    }
                    // Fallback: when the lookup finds nothing, the CODPARCFORN child of the item
                    // element is used.
                    if (fornecedores.isEmpty()) {
                        fornecedores.add(XMLUtils.getContentChildAsBigDecimal(itemElem, "CODPARCFORN"));
                    }
                }
                if (queFornecedores != null) {
                    queFornecedores.setNamedParameter("CODPROD", item.codProd);
                    // Each date is bound only when its branch exists in the SQL. The limits are
                    // non-null exactly when the same flags added those branches in
                    // buildQueFornecedores.
                    if (limiteJaCotou != null) {
                        queFornecedores.setNamedParameter("DATAINICIOCOTAC", limiteJaCotou);
                    }
                    if (limiteJaForneceu != null) {
                        queFornecedores.setNamedParameter("DATAINICIOFORNEC", limiteJaForneceu);
                    }
                    ResultSet rs = queFornecedores.executeQuery();
                    while (rs.next()) {
                        fornecedores.add(rs.getBigDecimal("CODPARC"));
                    }
                    JdbcUtils.closeResultSet(rs);
                }
                // Null and zero supplier codes are skipped, so a zero CODPARCFORN yields no row.
                // The same item object is reused, and codParc and cabecalho are overwritten before
                // each supplier insert.
                for (BigDecimal codParcForn : fornecedores) {
                    if (BigDecimalUtil.getValueOrZero(codParcForn).compareTo(BigDecimal.ZERO) != 0) {
                        item.codParc = codParcForn;
                        item.cabecalho = "N";
                        incluirItemCotacao(dwfFacade, item);
                    }
                }
                // The previous key is refreshed after every item, so each item is compared only
                // with the one directly before it. A key that reappears later gets a new header.
                chaveProdAnterior.setLength(0);
                chaveProdAnterior.append(item.codProd);
                chaveProdAnterior.append(item.codLocal);
                chaveProdAnterior.append(item.controle);
            }
        } finally {
            NativeSql.releaseResources(queFornProdEspecifico);
            NativeSql.releaseResources(queFornecedores);
        }
        return qtdItensCotados;
    }

    /**
     * Writes one quote row from the item fields, with CODTIPVENDA 0, DIFERENCIADOR 0 and
     * STATUSPRODCOT 'O'. The entity is ItemCotacao only for a header whose codParc is zero or
     * null. Every supplier row, and a header carrying a supplier, goes to ColetaItemCotacao.
     */
    private void incluirItemCotacao(EntityFacade dwfFacade, ItemCotacao item) throws Exception {
        String entityName = null;
        if (BigDecimalUtil.getValueOrZero(item.codParc).compareTo(BigDecimal.ZERO) == 0 && "S".equals(item.cabecalho)) {
            entityName = "ItemCotacao";
        } else {
            entityName = "ColetaItemCotacao";
        }
        DynamicVO itemCotacaoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance(entityName);
        itemCotacaoVO.setProperty("NUMCOTACAO", item.numCotacao);
        itemCotacaoVO.setProperty("CODTIPVENDA", BigDecimal.ZERO);
        itemCotacaoVO.setProperty("CODPARC", item.codParc);
        itemCotacaoVO.setProperty("CODPROD", item.codProd);
        itemCotacaoVO.setProperty("CODLOCAL", item.codLocal);
        itemCotacaoVO.setProperty("CONTROLE", item.controle);
        itemCotacaoVO.setProperty("CODVOL", item.codVol);
        itemCotacaoVO.setProperty("CABECALHO", item.cabecalho);
        itemCotacaoVO.setProperty("DIFERENCIADOR", BigDecimal.ZERO);
        itemCotacaoVO.setProperty("QTDCOTADA", item.qtdCotada);
        itemCotacaoVO.setProperty("STATUSPRODCOT", "O");
        dwfFacade.createEntity(entityName, (EntityVO) itemCotacaoVO);
    }

    /**
     * Sets NUMCOTACAO on each GiroProduto named by a <giro> child. Each row is loaded by the
     * primary key the DAO reads from that element, then saved back through setValueObject.
     */
    private void atualizarGiro(EntityFacade dwfFacade, BigDecimal numCotacao, Element girosElem) throws Exception {
        EntityDAO daoGiro = dwfFacade.getDAOInstance("GiroProduto");
        for (Element analiseGiro : (java.util.List<Element>) girosElem.getChildren("giro")) {
            PersistentLocalEntity giro = dwfFacade.findEntityByPrimaryKey("GiroProduto", daoGiro.getPrimaryKeyFromXMLElement(analiseGiro));
            DynamicVO giroVO = (DynamicVO) giro.getValueObject();
            giroVO.setProperty("NUMCOTACAO", numCotacao);
            giro.setValueObject((EntityVO) giroVO);
        }
    }

    /**
     * Saves a new matrix configuration built with a null code and the descricao attribute of
     * <matriz>. It then returns the element built from that saved configuration.
     */
    public void criaConfiguracaoMatriz(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            Element source = XMLUtils.getRequiredChild(ctx.getRequestBody(), "matriz");
            MatrizAnaliseGiroConfigUtil.MatrizGiroConf conf = new MatrizAnaliseGiroConfigUtil.MatrizGiroConf(null, XMLUtils.getRequiredAttributeAsString(source, "descricao"));
            MatrizAnaliseGiroConfigUtil.saveConfig(dwfFacade, conf);
            ctx.getBodyElement().addContent(conf.buildElement());
        } catch (Exception e) {
            context.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Creates an AgendamentoTarefa of type MAT with SEQUENCIA 1, all twelve months, active and due
     * now; config is stored as CLOB characters. The response is read from the entity returned by
     * createEntity, so it carries the generated NUAGENDAMENTO. Type MAT and sequence 1 are the
     * same key parts that reagendarProximaExecucao looks up.
     */
    public void criaConfiguracaoAgendamento(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            String descricao = XMLUtils.getRequiredContentChildAsString(XMLUtils.getRequiredChild(ctx.getRequestBody(), "agendamento"), "descricao");
            String strConfig = XMLUtils.getRequiredContentChildAsString(XMLUtils.getRequiredChild(ctx.getRequestBody(), "agendamento"), "config");
            DynamicVO vo = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AgendamentoTarefa");
            vo.setProperty("DESCRICAO", descricao);
            vo.setProperty("TIPOAGE", "MAT");
            vo.setProperty("DHPROXEXEC", new Timestamp(System.currentTimeMillis()));
            vo.setProperty("SEQUENCIA", BigDecimal.ONE);
            vo.setProperty("MES", "1,2,3,4,5,6,7,8,9,10,11,12");
            vo.setProperty("ATIVO", "S");
            if (strConfig != null) {
                vo.setProperty("CONFIG", strConfig.toCharArray());
            }
            vo = (DynamicVO) dwfFacade.createEntity("AgendamentoTarefa", (EntityVO) vo)
                    .getValueObject();
            Element novoAgendamento = new Element("novoAgendamento");
            XMLUtils.addCDATAContentElement(novoAgendamento, "descricao", vo.asString("DESCRICAO"));
            XMLUtils.addCDATAContentElement(novoAgendamento, "config", vo.asString("CONFIG"));
            XMLUtils.setAttibuteValue(novoAgendamento, "nuAgendamento", vo.asBigDecimal("NUAGENDAMENTO"));
            XMLUtils.setAttibuteValue(novoAgendamento, "sequencia", vo.asBigDecimal("SEQUENCIA"));
            XMLUtils.setAttibuteValue(novoAgendamento, "ativo", vo.asString("ATIVO"));
            XMLUtils.setAttibuteValue(novoAgendamento, "tipoAge", vo.asString("TIPOAGE"));
            ctx.getBodyElement().addContent(novoAgendamento);
        } catch (Exception e) {
            context.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Processes three optional sections of <configAgendamento> in order: updates to existing
     * schedules, removals, then system parameter values. A missing section is skipped, and any
     * failure rolls back all three through setRollbackOnly.
     */
    public void salvarConfiguracaoAgendamento(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            Element source = XMLUtils.getRequiredChild(ctx.getRequestBody(), "configAgendamento");
            Element toSaveElement = source.getChild("recordsToSave");
            if (toSaveElement != null) {
                for (Element row : (java.util.List<Element>) toSaveElement.getChildren()) {
                    // A missing MES falls back to all twelve months, the same default used when a
                    // schedule is created.
                    String mes = XMLUtils.getContentChildAsString(row, "MES");
                    if (mes == null) {
                        mes = "1,2,3,4,5,6,7,8,9,10,11,12";
                    }
                    // Only existing schedules are updated. Rows are located by NUAGENDAMENTO,
                    // TIPOAGE and SEQUENCIA and never created here.
                    PersistentLocalEntity entity = getAgendamento(row, dwfFacade);
                    DynamicVO vo = (DynamicVO) entity.getValueObject();
                    // Every field, CONFIG included, is overwritten from the row. An absent child
                    // therefore stores null instead of keeping the previous value.
                    vo.setProperty("ATIVO", XMLUtils.getContentChildAsString(row, "ATIVO"));
                    vo.setProperty("HORARIO", XMLUtils.getContentChildAsString(row, "HORARIO"));
                    vo.setProperty("DIAMES", XMLUtils.getContentChildAsString(row, "DIAMES"));
                    vo.setProperty("DIASEMANA", XMLUtils.getContentChildAsString(row, "DIASEMANA"));
                    vo.setProperty("MES", mes);
                    vo.setProperty("DHPROXEXEC", XMLUtils.getContentChildAsTimeStamp(row, "DHPROXEXEC"));
                    String strConfig = XMLUtils.getContentChildAsString(row, "CONFIG");
                    vo.setProperty("CONFIG", strConfig == null ? null : strConfig.toCharArray());
                    entity.setValueObject((EntityVO) vo);
                }
            }
            Element toRemoveElement = source.getChild("recordsToRemove");
            if (toRemoveElement != null) {
                for (Element row : (java.util.List<Element>) toRemoveElement.getChildren()) {
                    getAgendamento(row, dwfFacade).remove();
                }
            }
            Element parameters = source.getChild("parameters");
            if (parameters != null) {
                // Each <param> names a system parameter. Blank names and names unknown to
                // MGECoreParameter are skipped silently.
                for (Element param : (java.util.List<Element>) parameters.getChildren()) {
                    String paramName = XMLUtils.getAttributeAsString(param, "name");
                    Object value = XMLUtils.getAttributeAsString(param, "value");
                    if (StringUtils.getEmptyAsNull(paramName) != null) {
                        ManutencaoPreferenciasSPBean.Parameter paramInfo = MGECoreParameter.getParameterInfo(paramName);
                        if (paramInfo != null) {
                            String nomeCampo = "TEXTO";
                            if ("L".equals(paramInfo.getType())) {
                                nomeCampo = "LOGICO";
                            } else if ("I".equals(paramInfo.getType()) || "C".equals(paramInfo.getType())) {
                                nomeCampo = "INTEIRO";
                                value = BigDecimalUtil.getBigDecimal(value);
                            } else if ("D".equals(paramInfo.getType())) {
                                nomeCampo = "DATA";
                            } else if ("F".equals(paramInfo.getType())) {
                                nomeCampo = "NUMDEC";
                                value = BigDecimalUtil.getBigDecimal(value);
                            }
                            // Empty values are saved as null.
                            if (StringUtils.getEmptyAsNull(value) == null) {
                                value = null;
                            }
                            MGECoreParameter.saveParameter(paramInfo.getKey(), nomeCampo, value, paramInfo.getType(), paramInfo.getDescription());
                        }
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
     * Finds a schedule by the three required key children of the row. A missing child makes the
     * XMLUtils required getter fail.
     */
    private PersistentLocalEntity getAgendamento(Element rowElem, EntityFacade dwfFacade) throws Exception {
        BigDecimal nuAgendamento = XMLUtils.getRequiredContentChildAsBigDecimal(rowElem, "NUAGENDAMENTO");
        String tipo = XMLUtils.getRequiredContentChildAsString(rowElem, "TIPOAGE");
        BigDecimal sequencia = XMLUtils.getRequiredContentChildAsBigDecimal(rowElem, "SEQUENCIA");
        return dwfFacade.findEntityByPrimaryKey("AgendamentoTarefa", new Object[]{nuAgendamento, tipo, sequencia});
    }

    /**
     * Runs the partner/order summary SQL file, filtered by a criteria expression over GiroProduto
     * sent by the client, and returns every result row as XML.
     */
    public void carregarSinteseParceiroPedido(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql query = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            Element giroElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "giro");
            Element filtroElem = XMLUtils.getRequiredChild(giroElem, "filtro");
            String where = XMLUtils.getRequiredContentChildAsString(filtroElem, "expression");
            Element paramsElem = XMLUtils.getRequiredChild(filtroElem, "params");
            Collection<Object> params = new ArrayList<Object>();
            for (Element param : (java.util.List<Element>) paramsElem.getChildren("param")) {
                String strParm = XMLUtils.getContentAsString(param);
                String type = XMLUtils.getAttributeAsString(param, "type");
                if ("N-I-F".indexOf(type) > -1) {
                    params.add(new BigDecimal(strParm));
                } else if ("D".equals(type)) {
                    params.add(TimeUtils.buildTimestamp(strParm));
                } else {
                    params.add(strParm);
                }
            }
            EntityDAO dao = DataDictionaryUtils.getDao("GiroProduto", dwfFacade);
            // The expression is compiled against the GiroProduto DAO into FROM and WHERE
            // fragments. These are pasted over the marker comments in the SQL file.
            EntityDAO.CompiledCriteria criteria = dao.buildCompiledCriteria(where, params.toArray());
            query = new NativeSql(jdbc, this.getClass(), "MatrizAnaliseGiroSPBean_queSinteseParceiroPedido.sql");
            if (criteria.getFrom() != null) {
                StringUtils.replaceString("/*CRITERIA_FROM*/", criteria.getFrom(), query.getSqlBuf(), false);
            }
            if (criteria.getWhere() != null) {
                // The WHERE fragment is prefixed with AND, so it extends conditions already
                // present in the file.
                StringUtils.replaceString("/*CRITERIA_WHERE*/", " AND " + criteria.getWhere(), query.getSqlBuf(), false);
            }
            for (Object p : params) {
                query.addParameter(p);
            }
            ResultSet rs = query.executeQuery();
            ctx.getBodyElement().addContent(XMLUtils.buildXMLFromResultSet("rows", "row", rs));
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            NativeSql.releaseResources(query);
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Empties TGFGIR1 while MatrizLocker is marked started. If a nuAgendamento is given, it moves
     * that MAT schedule's next run to now in a transaction block and answers with that time.
     */
    public void deletarGiro(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            MatrizLocker.matrizStarted();
            Element paramElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            final BigDecimal nuAgendamento = XMLUtils.getAttributeAsBigDecimal(paramElem, "nuAgendamento");
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            PreparedStatement pstm = jdbc.getPreparedStatement("TRUNCATE TABLE TGFGIR1");
            pstm.executeUpdate();
            // Without nuAgendamento the method returns early and adds no response content. Finally
            // still calls matrizFinished and closes both sessions.
            if (nuAgendamento == null)
                return;
            final Timestamp dhProxExec = TimeUtils.getNow();
            // Rescheduling runs in its own transaction block, after the truncate has already run.
            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    reagendarProximaExecucao(dhProxExec, nuAgendamento);
                }
            });
            Element dhProxExecElem = new Element("dhProxExec");
            // The pattern gives a two-digit day, month and year followed by hours and minutes.
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yy HH:mm");
            dhProxExecElem.addContent(df.format(dhProxExec));
            ctx.getBodyElement().addContent(dhProxExecElem);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            MatrizLocker.matrizFinished();
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Same flow as deletarGiro, except the cleanup step is
     * ConsolidacaoUltimaCompraVenda.limparUltCompraVenda on the open JDBC session.
     */
    public void deletarUltCompraVenda(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            MatrizLocker.matrizStarted();
            Element paramElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            final BigDecimal nuAgendamento = XMLUtils.getAttributeAsBigDecimal(paramElem, "nuAgendamento");
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            ConsolidacaoUltimaCompraVenda.limparUltCompraVenda(jdbc);
            if (nuAgendamento == null)
                return;
            final Timestamp dhProxExec = TimeUtils.getNow();
            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    reagendarProximaExecucao(dhProxExec, nuAgendamento);
                }
            });
            Element dhProxExecElem = new Element("dhProxExec");
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yy HH:mm");
            dhProxExecElem.addContent(df.format(dhProxExec));
            ctx.getBodyElement().addContent(dhProxExecElem);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            MatrizLocker.matrizFinished();
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Sets DHPROXEXEC on the schedule keyed by the number, type MAT and sequence 1, which is the
     * key criaConfiguracaoAgendamento creates.
     */
    private void reagendarProximaExecucao(Timestamp dhProxExec, BigDecimal nuAgendamento) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        PersistentLocalEntity agendamentoEntity = dwfFacade.findEntityByPrimaryKey("AgendamentoTarefa", new Object[]{nuAgendamento, "MAT", BigDecimal.ONE});
        DynamicVO agendamentoVO = (DynamicVO) agendamentoEntity.getValueObject();
        agendamentoVO.setProperty("DHPROXEXEC", dhProxExec);
        agendamentoEntity.setValueObject((EntityVO) agendamentoVO);
    }

    /**
     * Starts the matrix calculation as a background process. If the same user already has one
     * running for the same codRel, it only returns that process id. No exception is caught here,
     * so errors leave the method as thrown and the context is not marked for rollback.
     */
    public void processarMatriz(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            Element matrizElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "matriz");
            final MatrizAnaliseGiroConfigUtil.MatrizGiroConf matrizConf = MatrizAnaliseGiroConfigUtil.MatrizGiroConf.loadFromElement(matrizElem);
            // Periods are built from the loaded settings before the processor or the saved config
            // uses them.
            matrizConf.buildPeriodos();
            BigDecimal userId = AuthenticationInfo.getCurrent().getUserID();
            Map<String, BackgroundProcess.ProcessStatus> currentProcess = BackgroundProcess.getInstance().getRunningInfo();
            for (BackgroundProcess.ProcessStatus ps : currentProcess.values()) {
                ProcessInfo info = ps.info;
                if ("MatrizAnaliseGiro".equals(info.getType()) && userId.compareTo(info.getUserId()) == 0) {
                    String processId = ps.id;
                    // Process ids have the form codRel, "___", then a generated id, so the text
                    // before the first underscore is the report code. Example: a running id
                    // 42___XYZ yields 42, and a request for codRel 42 by the same user returns
                    // that id.
                    if (processId.indexOf("___") > -1) {
                        BigDecimal processingCodRel = new BigDecimal(processId.substring(0, processId.indexOf("_")));
                        if (processingCodRel.compareTo(matrizConf.getCodRel()) == 0) {
                            Element matrizes = new Element("matrizes");
                            XMLUtils.setAttibuteValue(matrizes, "idProc", processId);
                            ctx.getBodyElement().addContent(matrizes);
                            return;
                        }
                    }
                }
            }
            String gid = UIDGenerator.getNextID();
            ProcessadorMatriz processadorMatriz = new ProcessadorMatriz(matrizConf, gid);
            String msg = processadorMatriz.prepararFiltros(dwfFacade);
            // A message from prepararFiltros sets status 2 and the status message. Processing
            // still continues, and the process is queued anyway.
            if (msg != null) {
                ctx.setStatus(2);
                ctx.setStatusMessage(msg);
            }
            DefaultProcessInfo infoProcess = new DefaultProcessInfo();
            infoProcess.setDtInicial(new Timestamp(System.currentTimeMillis()));
            infoProcess.setDtProcessamento(new Timestamp(System.currentTimeMillis()));
            infoProcess.setUserId(((AuthenticationInfo) ctx.getAutentication()).getUserID());
            infoProcess.setNomeUsu(((AuthenticationInfo) ctx.getAutentication()).getName());
            infoProcess.setCodEmpresa(BigDecimal.ZERO);
            infoProcess.setType("MatrizAnaliseGiro");
            infoProcess.setGlobalSessionId(gid);
            // Built in the same format that the duplicate check above parses.
            String idProc = matrizConf.getCodRel() + "___" + UIDGenerator.getNextID().toUpperCase();
            BackgroundProcess.getInstance().addProcess(processadorMatriz, infoProcess, "MatrizAnaliseGiro", idProc);
            // The configuration is saved in its own transaction block after the process has been
            // queued.
            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    MatrizAnaliseGiroConfigUtil.saveConfig(EntityFacadeFactory.getDWFFacade(), matrizConf);
                }
            });
            Element matrizes;
            BigDecimal userLoged = BigDecimalUtil.getValueOrZero(((AuthenticationInfo) ctx.getAutentication()).getUserID());
            // The list is filtered by access only for a positive user id with the access-control
            // parameter on; otherwise every matrix is listed. removeMatriz applies the same rule.
            if (userLoged.compareTo(BigDecimal.ZERO) > 0 && MGECoreParameter.getParameterAsBoolean("br.com.meldaria.mgecom.controla.acesso.matriz.giro")) {
                matrizes = MatrizAnaliseGiroConfigUtil.buildMatrizesPorAcessoElement(dwfFacade);
            } else {
                matrizes = MatrizAnaliseGiroConfigUtil.buildMatrizesElement(dwfFacade);
            }
            // The attributes carry the selected codRel and the id of the process just queued.
            XMLUtils.setAttibuteValue(matrizes, "selecionada", matrizConf.getCodRel());
            XMLUtils.setAttibuteValue(matrizes, "idProc", idProc);
            ctx.getBodyElement().addContent(matrizes);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Copies each matrix's suggested minimum stock into the ESTMIN of Estoque,
     * EmpresaProdutoImpostos or Produto records, depending on how the matrix groups its rows. A
     * dynamic finder selects the records that have a matching TGFGIR row for the matrix.
     * queMatrizGiro then fetches the value for each record, binding the same grouping keys the
     * finder used.
     */
    public void atualizaEstoque(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            Element matrizElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "matriz");
            MatrizAnaliseGiroConfigUtil.MatrizGiroConf matrizConf = MatrizAnaliseGiroConfigUtil.getConfig(dwfFacade, XMLUtils.getRequiredAttributeAsBigDecimal(matrizElem, "codrel"));
            // The purchase-unit column is used when the matrix is set to use it; otherwise the
            // row's own unit column is used.
            String codvol = "S".equals(matrizConf.getUsaUnidadeCompra()) ? "GIR.CODVOLCOMPRA" : "GIR.CODVOL";

            NativeSql queMatrizGiro = new NativeSql(jdbc);
            queMatrizGiro.setReuseStatements(true);
            queMatrizGiro.appendSql(" SELECT ");
            // The absolute value of ESTMINGIR is converted through QTDEVOLPADRAO for the product
            // and the chosen unit column.
            queMatrizGiro.appendSql(" ${user.name}.QTDEVOLPADRAO(GIR.CODPROD, ABS(GIR.ESTMINGIR), " + codvol + ") AS ESTMINGIR FROM TGFGIR GIR");
            queMatrizGiro.appendSql(" WHERE GIR.CODPROD = :CODPROD AND GIR.CODREL = :CODREL");

            StringBuffer criterio = new StringBuffer();
            // In the finder criteria, this is the record being selected and the single ? is bound
            // to codRel. The closing parenthesis is appended only after all conditions are added.
            criterio.append("EXISTS(SELECT 1 FROM TGFGIR GIR WHERE GIR.CODPROD = this.CODPROD AND GIR.CODREL = ? ");
            // When this option is set, matrix rows with a zero suggestion do not qualify a record
            // for update.
            if ("S".equals(matrizConf.getAtualizaEstMinSugestaoZero())) {
                criterio.append(" AND GIR.ESTMINGIR <> 0");
            }

            // The grouping flags pick the target. Example: Empresa S, Local N and Controle N is
            // the EmpresaProdutoImpostos case, all three N is the Produto case, and any other
            // combination is the Estoque case.
            boolean veioDaTGFEST = this.validaEstMinVeioDaTgfest(matrizConf);

            // Estoque updates require grouping by company. They also require grouping by local or
            // by controle whenever the system uses them; otherwise COM_E00113, COM_E00114 or
            // COM_E00115 is raised before any record is touched.
            if (veioDaTGFEST) {
                if ("N".equals(matrizConf.getApresentaEmpresa())) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00113", new Exception("Atualizao do Estoque Mnimo s  permitida quando Apresentar por Empresa estiver escolhido"));
                }
                if ("N".equals(matrizConf.getApresentaLocal()) && MGECoreParameter.getParameterAsBoolean("com.utiliza.local")) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00114", new Exception("Atualizao do Estoque Mnimo s  permitida quando Apresentar por Local estiver escolhido"));
                }
                if ("N".equals(matrizConf.getApresentaControle()) && MGECoreParameter.getParameterAsBoolean("com.utiliza.controle")) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00115", new Exception("Atualizao do Estoque Mnimo s  permitida quando Apresentar por Controle estiver escolhido"));
                }
                // Each enabled flag adds the same key condition to both the finder and the value
                // query, keeping the two statements in step.
                if ("S".equals(matrizConf.getApresentaEmpresa())) {
                    criterio.append(" AND GIR.CODEMP = this.CODEMP");
                    queMatrizGiro.appendSql(" AND GIR.CODEMP = :CODEMP ");
                }
                if ("S".equals(matrizConf.getApresentaLocal())) {
                    criterio.append(" AND GIR.CODLOCAL = this.CODLOCAL");
                    queMatrizGiro.appendSql(" AND GIR.CODLOCAL = :CODLOCAL ");
                }
                if ("S".equals(matrizConf.getApresentaControle())) {
                    criterio.append(" AND GIR.CONTROLE = this.CONTROLE");
                    queMatrizGiro.appendSql(" AND GIR.CONTROLE = :CONTROLE ");
                }
            }

            boolean veioDaTGFPEM = this.validaEstMinVeioDaTgfpem(matrizConf);
            if (veioDaTGFPEM) {
                if ("S".equals(matrizConf.getApresentaEmpresa())) {
                    criterio.append(" AND GIR.CODEMP = this.CODEMP");
                    queMatrizGiro.appendSql(" AND GIR.CODEMP = :CODEMP ");
                }
            }

            String entityName = null;

            if (veioDaTGFEST) {
                entityName = "Estoque";
            } else if (veioDaTGFPEM) {
                entityName = "EmpresaProdutoImpostos";
            } else {
                entityName = "Produto";
                // The product-level update ignores matrix rows with CODPROD 0.
                criterio.append(" AND GIR.CODPROD <> 0 ");
            }

            criterio.append(")");

            FinderWrapper finderRegistros = new FinderWrapper(entityName, criterio.toString(), new Object[]{matrizConf.getCodRel()});
            finderRegistros.setMaxResults(-1);

            Collection<PersistentLocalEntity> registros = dwfFacade.findByDynamicFinder(finderRegistros);
            for (PersistentLocalEntity entity : registros) {
                DynamicVO vo = (DynamicVO) entity.getValueObject();
                // Parameters are cleared before each record. CODEMP, CODLOCAL and CONTROLE are
                // bound under the same flags that added them to the SQL.
                queMatrizGiro.cleanParameters();
                queMatrizGiro.setNamedParameter("CODPROD", vo.asBigDecimal("CODPROD"));
                queMatrizGiro.setNamedParameter("CODREL", matrizConf.getCodRel());
                if (veioDaTGFEST) {
                    if ("S".equals(matrizConf.getApresentaEmpresa())) {
                        queMatrizGiro.setNamedParameter("CODEMP", vo.asBigDecimal("CODEMP"));
                    }
                    if ("S".equals(matrizConf.getApresentaLocal())) {
                        queMatrizGiro.setNamedParameter("CODLOCAL", vo.asBigDecimal("CODLOCAL"));
                    }
                    if ("S".equals(matrizConf.getApresentaControle())) {
                        queMatrizGiro.setNamedParameter("CONTROLE", vo.asString("CONTROLE"));
                    }
                } else if (veioDaTGFPEM) {
                    if ("S".equals(matrizConf.getApresentaEmpresa())) {
                        queMatrizGiro.setNamedParameter("CODEMP", vo.asBigDecimal("CODEMP"));
                    }
                }

                ResultSet rs = queMatrizGiro.executeQuery();
                // Only the first matching row is used. A record with no matching row keeps its
                // ESTMIN unchanged.
                if (rs.next()) {
                    vo.setProperty("ESTMIN", rs.getBigDecimal("ESTMINGIR"));
                    entity.setValueObject((EntityVO) vo);
                }
                rs.close();
            }
        } catch (Exception e) {
            context.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * True only for grouping by company without local and without controle.
     */
    private boolean validaEstMinVeioDaTgfpem(MatrizAnaliseGiroConfigUtil.MatrizGiroConf matrizConf) {
        if ("S".equals(matrizConf.getApresentaEmpresa())
                && "N".equals(matrizConf.getApresentaLocal())
                && "N".equals(matrizConf.getApresentaControle())) {
            return true;
        }
        return false;
    }

    /**
     * True for every grouping except all three N and the company-only case handled by
     * validaEstMinVeioDaTgfpem.
     */
    private boolean validaEstMinVeioDaTgfest(MatrizAnaliseGiroConfigUtil.MatrizGiroConf matrizConf) {
        if ("N".equals(matrizConf.getApresentaEmpresa())
                && "N".equals(matrizConf.getApresentaLocal())
                && "N".equals(matrizConf.getApresentaControle())) {
            return false;
        }
        if (validaEstMinVeioDaTgfpem(matrizConf)) {
            return false;
        }
        return true;
    }

    /**
     * Returns header values of the note with the given NUNOTA as CDATA text. Missing amounts and a
     * missing carrier read as zero, missing dates as empty text, and dates use
     * day/month/four-digit year with seconds.
     */
    public void carregarResumoPedido(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        EntityFacade dwfFacade = null;
        try {
            hnd = JapeSession.open();
            dwfFacade = EntityFacadeFactory.getDWFFacade();
            Element paramElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{XMLUtils.getRequiredAttributeAsBigDecimal(paramElem, "NUNOTA")});
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            Element resumoElement = new Element("resumo");
            XMLUtils.addCDATAContentElement(resumoElement, "CODPARC", cabVO.asBigDecimal("CODPARC").toString());
            XMLUtils.addCDATAContentElement(resumoElement, "VLRNOTA", cabVO.asBigDecimalOrZero("VLRNOTA").toString());
            XMLUtils.addCDATAContentElement(resumoElement, "VLRFRETE", cabVO.asBigDecimalOrZero("VLRFRETE").toString());
            XMLUtils.addCDATAContentElement(resumoElement, "CODTRANSP", cabVO.asBigDecimalOrZero("CODPARCTRANSP").toString());
            Timestamp vencFrete = cabVO.asTimestamp("VENCFRETE");
            Timestamp prevEntrega = cabVO.asTimestamp("DTPREVENT");
            XMLUtils.addCDATAContentElement(resumoElement, "VENCFRETE", vencFrete == null ? "" : sdf.format(vencFrete));
            XMLUtils.addCDATAContentElement(resumoElement, "DTPREVENT", prevEntrega == null ? "" : sdf.format(prevEntrega));
            ctx.getBodyElement().addContent(resumoElement);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Deletes the matrix's GiroProduto rows before its configuration. It then answers with the
     * refreshed matrix list, filtered by the same access rule as processarMatriz.
     */
    public void removeMatriz(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            Element matrizElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "matriz");
            BigDecimal codRel = XMLUtils.getRequiredAttributeAsBigDecimal(matrizElement, "codrel");
            dwfFacade.removeByCriteria(new FinderWrapper("GiroProduto", "this.CODREL = ?", new Object[]{codRel}));
            MatrizAnaliseGiroConfigUtil.removeConfig(dwfFacade, codRel);
            Element matrizes;
            BigDecimal userLoged = BigDecimalUtil.getValueOrZero(((AuthenticationInfo) ctx.getAutentication()).getUserID());
            if (userLoged.compareTo(BigDecimal.ZERO) > 0 && MGECoreParameter.getParameterAsBoolean("br.com.meldaria.mgecom.controla.acesso.matriz.giro")) {
                matrizes = MatrizAnaliseGiroConfigUtil.buildMatrizesPorAcessoElement(dwfFacade);
            } else {
                matrizes = MatrizAnaliseGiroConfigUtil.buildMatrizesElement(dwfFacade);
            }
            ctx.getBodyElement().addContent(matrizes);
        } catch (Exception e) {
            context.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Describes the period grid columns: a visible PERIODO label, hidden PERIODO1 and PERIODO2
     * start and end dates, then one visible field for each PERIOD_FIELDS entry. These names match
     * the elements carregarGradePeriodos writes.
     */
    public void carregarMetadadosGradePeriodos(ServiceContext ctx) throws MGEModelException {
        try {
            Element metadata = new Element("metadata");
            Element field = new Element("field");
            field.setAttribute("name", "PERIODO");
            field.setAttribute("type", "S");
            field.setAttribute("visi", "S");
            field.setAttribute("description", "Períodos");
            metadata.addContent(field);
            field = new Element("field");
            field.setAttribute("name", "PERIODO1");
            field.setAttribute("type", "S");
            field.setAttribute("visi", "N");
            field.setAttribute("description", "Período1");
            metadata.addContent(field);
            field = new Element("field");
            field.setAttribute("name", "PERIODO2");
            field.setAttribute("type", "S");
            field.setAttribute("visi", "N");
            field.setAttribute("description", "Período2");
            metadata.addContent(field);
            for (MatrizAnaliseGiroConfigUtil.FieldMetadata f : MatrizAnaliseGiroConfigUtil.PERIOD_FIELDS) {
                field = new Element("field");
                field.setAttribute("name", f.getKey());
                field.setAttribute("type", f.getType());
                field.setAttribute("visi", "S");
                field.setAttribute("description", f.getLabel());
                metadata.addContent(field);
            }
            ctx.getBodyElement().addContent(metadata);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }
    }

    /**
     * Turns the TGFGIR row matching company, local, product, controle, unit and codRel into one
     * grid row per configured period. If the config has no periods, nothing is added to the
     * response.
     */
    public void carregarGradePeriodos(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            Element paramsElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codRel = XMLUtils.getAttributeAsBigDecimal(paramsElement, "codRel");
            MatrizAnaliseGiroConfigUtil.MatrizGiroConf conf = MatrizAnaliseGiroConfigUtil.getConfig(dwfFacade, codRel);
            Collection<Timestamp[]> periodos = conf.getPeriodos();
            if (periodos != null && periodos.size() > 0) {
                Element rows = new Element("rows");
                // qtdPeriodos tells the client how many grid rows each matching TGFGIR row expands
                // into.
                XMLUtils.setAttibuteValue(rows, "qtdPeriodos", periodos.size());
                NativeSql query = new NativeSql(jdbc);
                query.appendSql(" SELECT ");
                query.appendSql("      * ");
                query.appendSql(" FROM ");
                query.appendSql("      TGFGIR ");
                query.appendSql(" WHERE ");
                query.appendSql("      CODEMP = :CODEMP AND ");
                query.appendSql("      CODLOCAL = :CODLOCAL AND ");
                query.appendSql("      CODPROD = :CODPROD AND ");
                query.appendSql("      CONTROLE = :CONTROLE AND ");
                query.appendSql("      CODVOL = :CODVOL AND ");
                query.appendSql("      CODREL = :CODREL ");
                query.setNamedParameter("CODEMP", XMLUtils.getAttributeAsBigDecimal(paramsElement, "codEmp"));
                query.setNamedParameter("CODLOCAL", XMLUtils.getAttributeAsBigDecimal(paramsElement, "codLocal"));
                query.setNamedParameter("CODPROD", XMLUtils.getAttributeAsBigDecimal(paramsElement, "codProd"));
                query.setNamedParameter("CONTROLE", XMLUtils.getAttributeAsString(paramsElement, "controle", true));
                query.setNamedParameter("CODVOL", XMLUtils.getAttributeAsString(paramsElement, "codvol"));
                query.setNamedParameter("CODREL", codRel);
                ResultSet rs = query.executeQuery();
                while (rs.next()) {
                    // The period index starts at 1 for each result row and selects the columns
                    // suffixed with it. Example: for the third period, field K is read from column
                    // K_3 and the row is labelled Período 3 with that period's start and end.
                    int i = 1;
                    for (Timestamp[] period : conf.getPeriodos()) {
                        Element row = new Element("row");
                        String periodo = String.format("Período %s (%s a %s)", i, TimeUtils.formataDDMMYY(period[0]), TimeUtils.formataDDMMYY(period[1]));
                        XMLUtils.addContentElement(row, "PERIODO", periodo);
                        XMLUtils.addContentElement(row, "PERIODO1", TimeUtils.formataDDMMYYYY(period[0]));
                        XMLUtils.addContentElement(row, "PERIODO2", TimeUtils.formataDDMMYYYY(period[1]));
                        for (MatrizAnaliseGiroConfigUtil.FieldMetadata f : MatrizAnaliseGiroConfigUtil.PERIOD_FIELDS) {
                            String fieldName = String.format("%s_%s", f.getKey(), i);
                            Object value;
                            if ("F-I".indexOf(f.getType()) > -1) {
                                value = rs.getBigDecimal(fieldName);
                            } else if ("D".equals(f.getType())) {
                                value = rs.getTimestamp(fieldName);
                            } else {
                                value = rs.getString(fieldName);
                            }
                            XMLUtils.addContentElement(row, f.getKey(), value);
                        }
                        rows.addContent(row);
                        i++;
                    }
                }
                ctx.getBodyElement().addContent(rows);
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Reads a period from the INFO JSON (initExec and initFimExec) of the first MAT schedule
     * found. It runs the eligible-TOPs or eligible-products SQL file for that period and returns
     * every column of every row as text. With no MAT schedule, next() throws and the error is
     * rethrown through MGEModelException.
     */
    public void getTopsElegiveis(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            FinderWrapper finder = new FinderWrapper("AgendamentoTarefa", "this.TIPOAGE = 'MAT'", new Object[]{});
            Collection<DynamicVO> agendamentosVO = dwfFacade.findByDynamicFinderAsVO(finder);
            DynamicVO agendamentoVO = agendamentosVO.iterator().next();
            char[] campoInfo = agendamentoVO.asClob("INFO");

            JsonParser jsonParser = new JsonParser();
            String json = new String(campoInfo);
            JsonObject elementJson = (JsonObject) jsonParser.parse(json);
            String initExec = elementJson.get("initExec").getAsString();
            String initFimExec = elementJson.get("initFimExec").getAsString();

            Element paramsElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            String tipoQuery = XMLUtils.getAttributeAsString(paramsElement, "param");

            ResultSet rs;
            Element responseElem = null;
            NativeSql queTopProd = null;
            try {
                //Monta a consulta
                queTopProd = new NativeSql(jdbc);
                // A param of TopsElegiveis picks the TOPs query; any other value, including an
                // absent one, picks the products query.
                queTopProd.loadSql(MatrizAnaliseGiroSPBean.class, "TopsElegiveis".equals(tipoQuery) ? "MatrizAnalseGiro_queTopsElegiveis.sql" : "MatrizAnalseGiro_queProdutosElegiveis.sql");
                queTopProd.setNamedParameter("DTINIPERIODO", TimeUtils.buildTimestamp(initExec));
                queTopProd.setNamedParameter("DTFINPERIODO", TimeUtils.buildTimestamp(initFimExec));

                //Executa a consulta
                rs = queTopProd.executeQuery();
                responseElem = this.buildResponseElem(rs);
            } finally {
                // Statement resources are released in the inner finally, after buildResponseElem
                // has read every row and before the response is attached.
                NativeSql.releaseResources(queTopProd);
            }
            ctx.getBodyElement().addContent(responseElem);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Opens the JDBC session and leaves the work to a MatrizAnaliseGiroHelper built from the
     * request context.
     */
    public void consultarProdutosAlt(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfFacade.getJdbcWrapper();
            jdbcWrapper.openSession();
            MatrizAnaliseGiroHelper helper = new MatrizAnaliseGiroHelper(ctx);
            helper.consultarProdutosAlt(jdbcWrapper);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
            JapeSession.close(hnd);
        }
    }

    /**
     * Column metadata is read once before iterating. Each result row becomes a <column> element
     * holding one child per result column, named after it and filled with getValue's text.
     */
    private Element buildResponseElem(ResultSet rsTops) throws Exception {
        Collection<ColumnMetadata> columnsMetadata = this.getColumnsMetadata(rsTops);
        Element infoElem = new Element("info");
        while (rsTops.next()) {
            Element columnElement = new Element("column");
            for (ColumnMetadata columnMetadata : columnsMetadata) {
                XMLUtils.addContentElement(columnElement, columnMetadata.name, getValue(columnMetadata, rsTops));
            }
            infoElem.addContent(columnElement);
        }
        return infoElem;
    }

    /**
     * Maps java.sql.Types codes: NCHAR, NVARCHAR, CHAR and VARCHAR to String; NUMERIC, DECIMAL,
     * INTEGER, SMALLINT, FLOAT, REAL and DOUBLE to BigDecimal; DATE and TIMESTAMP to Timestamp.
     * Any other type raises COM_E00864. Numbers become their toString text, timestamps become
     * day/month/year text, and nulls stay null.
     */
    private Object getValue(ColumnMetadata cm, ResultSet rs) throws Exception {
        Object value = null;
        switch (cm.type) {
            case -15:
            case -9:
            case 1:
            case 12:  //Strings
                value = rs.getString(cm.name);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8: //Numericos
                value = rs.getBigDecimal(cm.name);
                break;
            case 91:
            case 93: //Datas
                value = rs.getTimestamp(cm.name);
                break;
            default:
                throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00864", new Exception("Tipo de dado no suportado."));
        }

        if (value != null) {
            if (value instanceof BigDecimal) {
                value = value.toString();
            } else if (value instanceof Timestamp) {
                value = TimeUtils.formataDDMMYYYY(value);
            }
        }

        return value;
    }

    /**
     * JDBC columns are numbered from 1, so the loop runs from 1 to the column count inclusive.
     */
    private Collection<ColumnMetadata> getColumnsMetadata(ResultSet rs) throws Exception {
        Collection<ColumnMetadata> columnsMetadata = new ArrayList<ColumnMetadata>();
        ResultSetMetaData rsMetaData = rs.getMetaData();
        for (int i = 1; i <= rsMetaData.getColumnCount(); i++) {
            ColumnMetadata cm = new ColumnMetadata();
            cm.name = rsMetaData.getColumnName(i);
            cm.type = rsMetaData.getColumnType(i);
            columnsMetadata.add(cm);
        }
        return columnsMetadata;
    }

    /**
     * Holds the name and java.sql.Types code of one result column, as read by getColumnsMetadata.
     */
    private static class ColumnMetadata {
        private String name;
        private int type;
    }

    /**
     * No lifecycle callback has anything to release, because every method closes its own sessions
     * before returning.
     */
    @Override
    public void ejbActivate() throws EJBException, RemoteException {
    }

    @Override
    public void ejbPassivate() throws EJBException, RemoteException {
    }

    @Override
    public void ejbRemove() throws EJBException, RemoteException {
    }

    /**
     * The container calls this before any business method. The stored context is what the catch
     * blocks use for setRollbackOnly.
     */
    @Override
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.context = ctx;
    }

    /**
     * Mutable carrier for one quote row. incluirItensCotacao creates one per <item> and changes
     * codParc and cabecalho between the header insert and the supplier inserts.
     */
    private static class ItemCotacao {
        BigDecimal numCotacao;
        BigDecimal qtdCotada;
        BigDecimal codParc;
        BigDecimal codProd;
        BigDecimal codLocal;
        String controle;
        String codVol;
        String cabecalho;
    }
}
