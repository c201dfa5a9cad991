/*
 * Serves the note-selection and invoicing screens: most public methods read an XML or JSON request
 * from the ServiceContext, open a JapeSession and often a JDBC session, run lookups or updates,
 * write an XML, JSON or PDF answer and close what they opened in finally. In the invoicing flow,
 * buscarInformacoesFaturamento prepares the screen data and proposes a destination TOP, partly
 * from the per-user key that salvarTipOperFaturamento writes. faturar then builds a
 * CentralFaturamento.ConfiguracaoFaturamento and hands it to FaturamentoHelper under a
 * mutual-exclusion lock. Private helpers build SQL fragments whose positional parameters must be
 * added in placeholder order. The only instance state is the container's SessionContext, used to
 * mark the transaction rollback-only when updating methods fail.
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
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.mgecomercial.model.facades.helpper.FaturamentoHelper;
import br.com.meldaria.mgecomercial.model.utils.ImportacaoXmlUtils;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralFaturamento;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper;
import br.com.meldaria.modelcore.comercial.FaturamentoGrandesVolumes;
import br.com.meldaria.modelcore.comercial.ImportacaoNfParaCteHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.ServicosNFeHelper;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.nfe.ServicosCTeHelper;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.comercial.nfse.NFSeHelpper;
import br.com.meldaria.modelcore.custommodule.CustomCallBackUtils;
import br.com.meldaria.modelcore.eventos.liberacao.EventosLiberacao;
import br.com.meldaria.modelcore.helper.ConferenciaHelper;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.AsyncAction;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.modelcore.util.SASUtil;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.modelcore.util.UsuarioUtil;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.BusinessException;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JasperReportsUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.MutualExclusion;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import org.jdom.Element;

/**
 * Session bean whose only instance field is sessionContext; service methods open their own
 * JapeSession, so calls share no data through fields. Methods that update data pass sessionContext
 * to SPBeanUtils or call throwMGEModelException on failure, while the read-only ones call
 * MGEModelException.throwMe directly.
 */
@SuppressWarnings("unchecked" )
public class SelecaoDocumentoSPBean implements SessionBean {

	/**
	 * Resolves the automatic operation type for a note through a stored procedure.
	 */
	private BigDecimal getTopAutomatica(Connection connection, BigDecimal nuNota, BigDecimal codUsu) throws Exception {
		// Calls the stored procedure with the note number and user code as inputs and reads the
		// numeric output in position 3. A null output becomes zero through getValueOrZero, so a
		// caller sees 0 when nothing is resolved, which buscarInformacoesFaturamento treats as no
		// automatic TOP through its > 0 test.
		BigDecimal top = null;
		
		CallableStatement cstmt = connection.prepareCall("{call STP_RESOLVE_TOP_FAT(?, ?, ?)}"); //$NON-NLS-1$
		cstmt.setBigDecimal(1, nuNota);
		cstmt.setBigDecimal(2, codUsu);
		cstmt.registerOutParameter(3, Types.NUMERIC);
		cstmt.execute();

		top = BigDecimalUtil.getValueOrZero(cstmt.getBigDecimal(3));
		cstmt.close();
		
		return top;
	}


	/**
	 * Prefix of the per-user configuration key that holds the last TOP chosen for invoicing; the
	 * full key is the prefix plus resourceID. salvarTipOperFaturamento writes it and
	 * buscarInformacoesFaturamento reads it, both building the key from the same literal text.
	 */
	private static final String PREFIX_CONF_TIPOPER = "TipOperFat:";
	/**
	 * Values of the tipoFaturamento request attribute; faturar compares the request value against
	 * the same literal strings to set the normal, confirm, stock and leave-pending flags of the
	 * configuration.
	 */
	private static final String TIPO_FATURAMENTO_NORMAL = "FaturamentoNormal";
	private static final String TIPO_FATURAMENTO_DIRETO = "FaturamentoDireto";
	private static final String TIPO_FATURAMENTO_ESTOQUE = "FaturamentoEstoque";
	private static final String TIPO_FATURAMENTO_ESTOQUE_DEIXANDO_PENDENTE = "FaturamentoEstoqueDeixandoPendente";

	/**
	 * Holds "2", the same value getInfoCancelamento compares TIPCANCNFSE against when it checks a
	 * group cancellation against the city's maximum value.
	 */
	private static final String CANCELAMENTO_COM_VLR_MAXIMO = "2";


	/**
	 * Set by the container through setSessionContext; throwMGEModelException and the SPBeanUtils
	 * error path use it to mark the transaction rollback-only.
	 */
	private SessionContext sessionContext;

	/**
	 * Hold the same "N" and "C" values that enviarEmailXMLNotaNFSE compares the tipo attribute
	 * against to choose between sending the note and sending its cancellation.
	 */
	private static final String NFSE = "N";
	private static final String NFSE_CANCELADA = "C";

    /**
     * Builds the <notas> answer the invoicing screen needs before invoicing. For each note it
     * resolves the automatic TOP, collects the origin TOP, checks that the currencies agree and
     * works out the separation and destination TOPs; in transfer mode it also validates the note.
     * Afterwards it adds the restriction lists, the chosen or last-used destination TOP, the fixed
     * due-date orders and the conference hint. Any exception is rethrown as MGEModelException, and
     * both sessions are closed in finally.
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

            // The request must contain <notas resourceID=...>; transfVendaCompra and pedidoWeb are
            // optional, and each child <nota> carries a note number as its text content.
            Element notasElem = (Element) XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");
            String resourceID = XMLUtils.getRequiredAttributeAsString(notasElem, "resourceID");
            String transVendaCompra = XMLUtils.getAttributeAsString(notasElem, "transfVendaCompra");
            boolean ehPedidoWeb = XMLUtils.getAttributeAsBoolean(notasElem, "pedidoWeb");
            List<?> notasList = notasElem.getChildren("nota");
            // With the delivery-planning parameter on, validaPedidoPlanejamentoEntrega runs before
            // any per-note work and throws if a listed order still needs planning, so nothing is
            // added to the answer in that case.
            boolean utilizaPlanejamento = MGECoreParameter.getParameterAsBoolean("com.utiliza.planej.entrega.cestas.skw");
            if (utilizaPlanejamento) {
                validaPedidoPlanejamentoEntrega(jdbc, notasList);
            }

            // Inicializa variáveis da TOP de destino da separação.
            BigDecimal codTipOperSeparacaoPrincipal = null;
            String serieSeparacaoPrincipal = null;

            // Inicializa variáveis da TOP de destino do faturamento.
            BigDecimal codTipOperDestino = null;
            // Both start true and can only turn false: notasPossuemTopDestino drops when any
            // note's TOP has CODTIPOPERDESTINO 0, and topsDestinoIguais drops when a later note's
            // destination differs from the first one found.
            boolean notasPossuemTopDestino = true, topsDestinoIguais = true;

            // Inicializa a variável que vai conter a descrição da TOP de destino
            // (separaçao/faturamento) que será apresentada na tela de faturamento.
            String descrOperDestino = null, tipMovDestino = null;

            // Origin TOP codes of all notes, used after the loop as the inCollection[0] argument
            // of the two RestricaoTop finders.
            Collection<BigDecimal> codTopsOrigem = new ArrayList<BigDecimal>();
            Element notas = new Element("notas"), notasComMoeda = new Element("notasComMoeda"), nota = null;
            Integer codMoedaAnterior = null;
            boolean usaSerieSeparacao = false;
            // Starts from the parameter and is switched off inside the loop as soon as two notes
            // resolve different automatic TOPs; topSeletorAutomatico keeps the resolved code.
            boolean usaTopAutomatica = MGECoreParameter.getParameterAsBoolean("mge.com.seleciona.top.automatica.faturamento");
            BigDecimal topSeletorAutomatico = null;
            boolean paramMostraVariacaoPrecoFaturar = MGECoreParameter.getParameterAsBoolean("com.mostra.variacao.preco.faturar");
            Collection<DynamicVO> notasVerificaAltPreco = new ArrayList<DynamicVO>();

            // One reusable statement that returns the lowest CODLOCALORIG among a note's items; it
            // is rebound for each note inside the loop and released once after it.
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
            // Single pass over the requested notes. The order matters because the first note that
            // supplies a currency, separation TOP or destination TOP fixes the value that later
            // notes are compared against.
            for (Iterator<?> ite = notasList.iterator(); ite.hasNext();) {
                Element notaElement = (Element) ite.next();
                BigDecimal nunota = XMLUtils.getRequiredContentAsBigDecimal(notaElement);
                nuNotas.add(nunota);

                /*
                 * Se opção automática de seleção de TOP estiver selecionada, deve se verificar se todas as nota usam a mesma TOP. Caso nenhuma das notas trabalhe
                 * com TOP automática, então não é necessário fazer a pré análise.
                 */
                if (usaTopAutomatica) {
                    // Evaluated only while usaTopAutomatica is still true, so after the first
                    // mismatch the procedure is no longer called for the remaining notes.
                    top = getTopAutomatica(jdbc.getConnection(), nunota, ((AuthenticationInfo) ctx.getAutentication()).getUserID());
                    // First note: the selector is null, so usaTopAutomatica stays true and the
                    // selector takes this TOP. A later note with the same code changes nothing. A
                    // later note with another code, e.g. 1101 then 1200, sets usaTopAutomatica to
                    // false and overwrites the selector with 1200; that value is then ignored
                    // because the later check needs usaTopAutomatica.
                    if (topSeletorAutomatico == null || topSeletorAutomatico.intValue() != top.intValue()) {
                        usaTopAutomatica = topSeletorAutomatico == null;
                        topSeletorAutomatico = top.setScale(0);
                    }
                }

                // Loads the note header; its TipoOperacao is reached through the VO relation
                // rather than through a separate query.
                notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nunota);
                topOrigemVO = ((DynamicVO) notaVO.asDymamicVO("TipoOperacao"));

                // Becomes true once any origin TOP has a non-zero CODTIPOPERSEPARACAO. After the
                // loop this sets usaSerieSeparacao="S" on <notas> only when no single separation
                // TOP was agreed, that is when the principal is still null or was forced to zero.
                if (!usaSerieSeparacao)
                    usaSerieSeparacao = topOrigemVO.asBigDecimalOrZero("CODTIPOPERSEPARACAO").intValue() != 0;

                codTopsOrigem.add(topOrigemVO.asBigDecimal("CODTIPOPER"));

                // Currency handling applies when the origin TOP has OBTERVLRMOEDAFAT "S", the
                // note's TIPMOV is found inside "P-O" (for example "P" or "O") and the note has a
                // non-zero CODMOEDA. Notes that fail this test are left out of <notasComMoeda>.
                if ("S".equals(topOrigemVO.asString("OBTERVLRMOEDAFAT")) && "P-O".indexOf(notaVO.asString("TIPMOV")) > -1
                        && notaVO.asBigDecimalOrZero("CODMOEDA").intValue() != 0) {

                    DynamicVO moedaVO = ((DynamicVO) notaVO.asDymamicVO("Moeda"));
                    if (moedaVO != null) {
                        // The first qualifying note fixes the currency and fills the moeda,
                        // codMoeda and ultimaCotacao attributes. Every later qualifying note must
                        // carry the same CODMOEDA, or the whole request fails with COM_E00149.
                        if (codMoedaAnterior == null) {
                            codMoedaAnterior = notaVO.asInt("CODMOEDA");

                            notasComMoeda.setAttribute("moeda", moedaVO.asString("NOMEMOEDA"));
                            notasComMoeda.setAttribute("codMoeda", String.valueOf(moedaVO.asBigDecimalOrZero("CODMOEDA")));

                            // Fetches the quotations of that currency dated up to now, newest
                            // first, so the first element is the latest quotation. With none
                            // found, or with a null VO, ultimaCotacao is "0".
                            FinderWrapper finder = new FinderWrapper("CotacaoMoeda", "this.CODMOEDA = ? AND this.DTMOV <= ?", new Object[] {
                                    moedaVO.asBigDecimalOrZero("CODMOEDA"), new Timestamp(new Date().getTime()) });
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

                        // Each qualifying note is listed by number inside <notasComMoeda>; faturar
                        // later reads these <nota nunota> children and maps each listed note to
                        // the currency value that was entered.
                        nota = new Element("nota");
                        nota.setAttribute("nunota", nunota.toString());
                        notasComMoeda.addContent(nota);
                    }
                }

                // Separation is evaluated only while no conflict has been found: once the
                // principal separation TOP is forced to ZERO, the != 0 test skips this block for
                // all later notes.
                if (ComercialUtils.temSeparacao(topOrigemVO, notaVO)
                        && (codTipOperSeparacaoPrincipal == null || codTipOperSeparacaoPrincipal.intValue() != 0)) {
                    DynamicVO usoSeparacaoVO = ComercialUtils.getUsoSeparacaoVO(notaVO.asBigDecimalOrZero("CODTIPOPER"), notaVO.asBigDecimalOrZero("CODEMP"));
                    // There are two ways to find the separation TOP: by product use, when a usage
                    // configuration exists and the TOP separates by product use, or otherwise by
                    // item criteria when that mode is active. In both, the first note sets the
                    // principal TOP, series, description and TIPMOV. A later note with a different
                    // TOP sets the principal to ZERO, and then no separation data is sent.
                    if (usoSeparacaoVO != null && ComercialUtils.isSeparacaoPorUsoProd(topOrigemVO)) {
                        Map<String, Object> topSerie = ComercialUtils.getTOPSeriePorSeparacaoProdutos(usoSeparacaoVO, notaVO.asBigDecimal("NUNOTA"));
                        BigDecimal codTipOperSep = (BigDecimal) topSerie.get("CODTIPOPER");
                        if (codTipOperSeparacaoPrincipal == null) {
                            codTipOperSeparacaoPrincipal = codTipOperSep;
                            serieSeparacaoPrincipal = (String) topSerie.get("SERIE");
                            DynamicVO topPrincipalVO = ComercialUtils.getTipoOperacao(codTipOperSeparacaoPrincipal, TimeUtils.getNow());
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
                        // Only the first rule of the returned map is used; an empty map leaves the
                        // principal separation TOP unchanged for this note.
                        if (!separacoes.isEmpty()) {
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
                    // A single note without a destination TOP is enough to mark the whole
                    // selection as lacking one; when there is more than one note, this later
                    // clears codTipOperDestino.
                    notasPossuemTopDestino = false;
                } else {
                    // The first note with a destination TOP fixes codTipOperDestino and fills
                    // descrOperDestino and tipMovDestino from the TipoOperacao lookup, replacing
                    // any description set earlier in the loop by the separation branch.
                    if (codTipOperDestino == null) {
                        codTipOperDestino = topOrigemVO.asBigDecimal("CODTIPOPERDESTINO");

                        Collection<?> topsDestino = dwfEntityFacade.findByDynamicFinderAsVO(
                                new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?",
                                        new Object[] { topOrigemVO.asBigDecimal("CODTIPOPERDESTINO") }));

                        if (!topsDestino.isEmpty()) {
                            DynamicVO topDestinoVO = (DynamicVO) topsDestino.iterator().next();
                            descrOperDestino = topDestinoVO.asString("DESCROPER");
                            tipMovDestino = topDestinoVO.asString("TIPMOV");
                            // For web orders the destination TOP must have TIPMOV "P"; any other
                            // destination aborts the request with COM_E00150 and a message naming
                            // the note and both TOP descriptions.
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
                        // Later notes are only compared, not looked up; a differing destination
                        // code only clears topsDestinoIguais.
                        topsDestinoIguais = false;
                    }
                }

                // Notes with TIPMOV "P" are gathered for the price-change check when the
                // com.mostra.variacao.preco.faturar parameter is on.
                if ("P".indexOf(notaVO.asString("TIPMOV")) > -1 && paramMostraVariacaoPrecoFaturar) {
                    notasVerificaAltPreco.add(notaVO);
                }

                // Transfer mode runs four checks per note, each throwing with its own error code:
                // the destination TIPMOV must be "C", CODEMPNEGOC must be set and differ from
                // CODEMP, STATUSNOTA must be "L", and electronic notes must also pass the NF-e
                // status checks.
                if ("S".equals(transVendaCompra)) {

                    // Se a tela de seleção de documento está sendo utilizada
                    // para transferência venda/compra, então devemos validar
                    // as informações das notas.

                    // PRIMEIRA: o tipo de movimento destino dessa nota deve ser
                    // 'C' (compra). Se não for, devemos lançar um problema.

                    if (!"C".equals(tipMovDestino)) {
                        // tipMovDestino holds the value resolved so far in the loop by the
                        // separation or destination lookups; it is not read again for this note.
                        throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00151", new Exception(
                                "A nota " + nunota + " não pode gerar nota de compra. "
                                + "Para usar essa funcionalidade a TOP da nota deve ter uma TOP de compra como destino."));
                    }

                    // SEGUNDA: o CODEMP e CODEMPNEGOC devem ser
                    // diferentes. Se forem iguais, devemos lançar um problema.

                    if (notaVO.asBigDecimal("CODEMP").equals(notaVO.asBigDecimal("CODEMPNEGOC"))
                            || StringUtils.isEmpty(notaVO.asBigDecimal("CODEMPNEGOC"))) {
                        // Equal company codes, or an empty CODEMPNEGOC, block the transfer with
                        // COM_E00152.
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

                        // An electronic note passes when STATUSNFE is "A", when NUMREGDPEC is
                        // filled or when TPEMISNFE is 2; a "D" status has already been rejected
                        // above.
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
                // Reuses the statement prepared before the loop. MIN returns one row per call, so
                // each note adds one <local codLocalOrigem> element, and transVendaCompra is set
                // again on <notas> each time with the same "S" or "N" value.
                rset = query.executeQuery();

                if (rset.next()) {
                    Element local = new Element("local");
                    local.setAttribute("codLocalOrigem", String.valueOf(rset.getBigDecimal("CODLOCALORIG")));

                    notas.setAttribute("transVendaCompra", "S".equals(transVendaCompra) ? "S" : "N");

                    notas.addContent(local);
                }

                // The result set is closed on every iteration, while the statement stays open for
                // reuse until releaseResources below.
                rset.close();
            }

            NativeSql.releaseResources(query);

            // Busca alterações nos preços dos produtos.
            if (!notasVerificaAltPreco.isEmpty()) {
                // FaturamentoHelper returns warning texts for the gathered orders. When there are
                // any, they are sent as <aviso> children of a client event rather than added to
                // the answer body.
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
                // Multi-note summary: when all notes have a destination, notasPossuemTopDestino is
                // "S" if the codes match and "N" if they differ; if any note lacked one,
                // codTipOperDestino is cleared so no destination is proposed. With a single note
                // none of this runs, and that note's destination stays.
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
                    // Clearing the code here also opens the last-used-TOP fallback further down.
                    codTipOperDestino = null;
                }
            }

            Element topDestinoElement = new Element("topDestino");
            // A single agreed separation TOP takes precedence over the destination TOP: it forces
            // notasPossuemTopDestino to "S" and sends the code, description and series with
            // usaSeparacaoPorEmpresa "S". Otherwise the destination TOP's code and description are
            // sent when one is still set.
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

            // TOPs named by restriction rows of any origin TOP with RESTRICAO 'N' and TIPREST 'D'
            // are collected into a set, so duplicates across notes collapse, and are sent as the
            // comma-separated topsProibidas list.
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

            // Rows with RESTRICAO 'S' for the origin TOPs are candidates for the mandatory list;
            // each candidate is checked against the current version of its TOP before it is kept.
            Collection<DynamicVO> topsObrigatoriasVOs = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RestricaoTop",
                    "this.CODTIPOPER inCollection[0] and this.RESTRICAO = 'S' and this.TIPREST = 'D'", codTopsOrigem));
            Collection<BigDecimal> topsObrigatorias = new HashSet<BigDecimal>();
            BigDecimal codTipOper;

            NativeSql queryTop = new NativeSql(jdbc);
            queryTop.setReuseStatements(true);
            // Picks the TIPMOV of the TOP version with the greatest DHALTER, which is the latest
            // version of that TOP code.
            queryTop.appendSql(
                    " SELECT TIPMOV FROM TGFTOP T1 WHERE T1.CODTIPOPER = :CODTIPOPER AND T1.DHALTER = (SELECT MAX(T2.DHALTER) FROM TGFTOP T2 WHERE T2.CODTIPOPER = T1.CODTIPOPER) ");

            ResultSet rsetTop;

            for (DynamicVO topObrigatoriaVO : topsObrigatoriasVOs) {
                codTipOper = topObrigatoriaVO.asBigDecimal("CODCOLREST");
                queryTop.setNamedParameter("CODTIPOPER", codTipOper);
                rsetTop = queryTop.executeQuery();
                if (rsetTop != null && rsetTop.next()) {
                    // A mandatory TOP whose current TIPMOV is found in "G-I-B-R" is dropped. A
                    // code with no TGFTOP row is dropped as well, because the result set has no
                    // row.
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

            // An empty set means no restriction, which is why the checks below test for emptiness
            // before testing membership.
            boolean temTopsObrigatorias = !topsObrigatorias.isEmpty();
            boolean temTopsProibidas = !topsProibidas.isEmpty();

            // The automatic TOP is offered only when every evaluated note resolved the same
            // positive code and that code passes both lists. Example: mandatory {1100, 1200}, no
            // prohibited TOPs and automatic 1200 give topSeletorAutomatico=1200; automatic 1300
            // with the same mandatory set sends nothing.
            if (usaTopAutomatica && BigDecimalUtil.getValueOrZero(topSeletorAutomatico).intValue() > 0) {

                if ((!temTopsObrigatorias || (temTopsObrigatorias && topsObrigatorias.contains(topSeletorAutomatico)))
                        && (!temTopsProibidas || (!topsProibidas.contains(topSeletorAutomatico)))) {

                    /*
                     * Só será considerado a TOP determinada pelo seletor automático se esta não forr obrigatória ou então se o for, ela está entre as TOPs
                     * permitidas.
                     */

                    XMLUtils.setAttibuteValue(topDestinoElement, "topSeletorAutomatico", topSeletorAutomatico.intValue());
                }
            }

            // With codTipOperDestino null the getValueOrZero test is also true, so the block runs
            // whenever no destination was proposed above. It then falls back to the user's
            // last-used TOP stored under "TipOperFat:" + resourceID.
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

                            // tipMovDest is required only on this path, so a request without it
                            // fails here and not earlier.
                            String tipMovDest = XMLUtils.getRequiredAttributeAsString(notasElem, "tipMovDest");

                            // The saved TOP is reused when its TIPMOV equals tipMovDest or it is
                            // in the mandatory list, and also only when both lists allow it.
                            // Example: saved 1200 with TIPMOV "V", tipMovDest "V" and no
                            // restrictions make codTipOperDestino 1200 and send lastTipOperUsed
                            // and lastDescrOperUsed.
                            if (tipMovDest.equals(topVO.asString("TIPMOV"))
                                    || (temTopsObrigatorias && topsObrigatorias.contains(codTipOperFat))) {

                                if ((!temTopsObrigatorias || (temTopsObrigatorias && topsObrigatorias.contains(codTipOperFat)))
                                        && (!temTopsProibidas || (temTopsProibidas && !topsProibidas.contains(codTipOperFat)))) {

                                    // Setting codTipOperDestino here also feeds the ATUALFIN check
                                    // below, so the remembered TOP decides alteraContaFaturamento
                                    // as well.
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

            // alteraContaFaturamento defaults to true and becomes false only when the proposed
            // destination TOP has ATUALFIN 0; a failed TOP lookup is caught and leaves it true.
            if (BigDecimalUtil.getValueOrZero(codTipOperDestino).intValue() != 0) {
                try {
                    DynamicVO topVO = ComercialUtils.getTipoOperacao(codTipOperDestino);
                    if (topVO.asInt("ATUALFIN") == 0)
                        topPermiteAlterarContaFaturamento = false;
                } catch (Exception e) {
                }
            }

            // Atualiza o atributo de alterarContaFaturamento para o elemento de topdestino
            XMLUtils.setAttibuteValue(topDestinoElement, "alteraContaFaturamento", topPermiteAlterarContaFaturamento);

            // Adds <pedidosDtVencFixa>, which lists the notes returned by the fixed due-date
            // template and gives their count.
            analisarPedidosComCalculoVencimentoFixo(nuNotas, notas, jdbc);

            // <notasComMoeda> and <topDestino> are appended after the <local> and
            // <pedidosDtVencFixa> children, so the answer keeps that child order.
            notas.addContent(notasComMoeda);
            notas.addContent(topDestinoElement);

            // For a single note the header is reloaded. If its TOP's conference configuration has
            // MOMENTOCONFERENCIA "F" and ABRIRCONFERENCIA "S", abrirConferencia="S" is set unless
            // the current conference status is already "F".
            if (nuNotas.size() == 1) {
                notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNotas.iterator().next());
                DynamicVO configConferenciaVO = (DynamicVO) notaVO.asDymamicVO("TipoOperacao").asDymamicVO("ConfiguracaoConferencia");

                if (configConferenciaVO != null && "F".equals(configConferenciaVO.asString("MOMENTOCONFERENCIA"))
                        && "S".equals(configConferenciaVO.asString("ABRIRCONFERENCIA"))) {
                    ConferenciaHelper confHelper = new ConferenciaHelper(notaVO);
                    String status = confHelper.getStatusConferenciaAtual();
                    if (!"F".equals(status)) {
                        notas.setAttribute("abrirConferencia", "S");
                    }
                }
            }

            ctx.getBodyElement().addContent(notas);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            // The JDBC session is closed first, then the JapeSession.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Calcula a data para o primeiro vencimento Fixo de cada nota, e retorna
     * a mais próxima.
     *
     * @param serviceCtx
     *            ServiceContext
     * @throws MGEModelException
     */
    public void buscarInformacoesDataPrimeiroVencimento(final ServiceContext serviceCtx) throws MGEModelException {
        // Request: <notas dtEntSai dtFatur topDestino> with <nota> number children. The answer is
        // <vencimento><dtFixaVenc>, holding the earliest first due date among the rows of the
        // fixed due-date query, or null passed to addContentElement when no row comes back.
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Element notasElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "notas");
            List<?> notasList = notasElem.getChildren("nota");
            Collection<BigDecimal> nuNotas = new ArrayList<BigDecimal>();

            Iterator<?> ite = notasList.iterator();
            while (ite.hasNext()) {
                Element notaElement = (Element) ite.next();

                BigDecimal nunota = XMLUtils.getRequiredContentAsBigDecimal(notaElement);
                nuNotas.add(nunota);
            }

            // dtEntSai may be null and is passed on unchanged; dtFatur falls back to today below,
            // and dtNeg is always today.
            Timestamp dtEntSai = XMLUtils.getAttributeAsTimestamp(notasElem, "dtEntSai");
            Timestamp dtFatur = XMLUtils.getAttributeAsTimestamp(notasElem, "dtFatur");
            BigDecimal codTopDestino = XMLUtils.getAttributeAsBigDecimal(notasElem, "topDestino");
            // The destination TOP's TIPMOV is passed to CACHelper for every row.
            DynamicVO topDestinoVO = ComercialUtils.getTipoOperacao(codTopDestino);

            Timestamp dtNeg = new Timestamp(TimeUtils.getToday());

            if (dtFatur == null) {
                dtFatur = new Timestamp(TimeUtils.getToday());
            }

            Timestamp dtFixaVenc = null;

            NativeSql queCalcularVencFixo = null;
            ResultSet rs = null;
            try {
                queCalcularVencFixo = new NativeSql(jdbc);
                queCalcularVencFixo.loadSql(SelecaoDocumentoSPBean.class, "queCalcularDtVencFixa.sql");
                // Unlike analisarPedidosComCalculoVencimentoFixo, this call removes the
                // $ANALISAR_TOP$ comment marker and binds CODTIPOPER before running the shared
                // template.
                queCalcularVencFixo.removeSQLComment("$ANALISAR_TOP$");
                queCalcularVencFixo.setNamedParameter("CODTIPOPER", codTopDestino);

                // The ${pedidos} placeholder in the SQL buffer is replaced with an IN clause on
                // CAB.NUNOTA built from the requested notes.
                StringUtils.replaceString("${pedidos}", SQLUtils.buildINClauseByValues("CAB.NUNOTA", nuNotas), queCalcularVencFixo.getSqlBuf(), true);

                rs = queCalcularVencFixo.executeQuery();
                while (rs.next()) {
                    BigDecimal codParc = rs.getBigDecimal("CODPARC");
                    BigDecimal codTipVenda = rs.getBigDecimal("CODTIPVENDA");

                    DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParc);
                    DynamicVO tpvVO = ComercialUtils.getTipoNegociacao(codTipVenda);

                    // Each row's partner and negotiation type are passed to
                    // CACHelper.getDataPrimeiroVencto together with the entry/exit, invoicing and
                    // negotiation dates.
                    Timestamp dtVenc = CACHelper.getDataPrimeiroVencto(tpvVO, parcVO, dtEntSai, dtFatur, dtNeg, topDestinoVO.asString("TIPMOV"), dwfEntityFacade);

                    // Keeps the minimum: rows giving the 10th and then the 5th of a month leave
                    // the 5th, and a later row for the 20th does not replace it.
                    if (dtFixaVenc == null || (dtVenc.getTime() < dtFixaVenc.getTime())) {
                        dtFixaVenc = dtVenc;
                    }
                }
            } finally {
                JdbcUtils.closeResultSet(rs);
                NativeSql.releaseResources(queCalcularVencFixo);
            }

            Element vencimentoElement = new Element("vencimento");
            XMLUtils.addContentElement(vencimentoElement, "dtFixaVenc", dtFixaVenc);

            serviceCtx.getBodyElement().addContent(vencimentoElement);

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Runs the same template as buscarInformacoesDataPrimeiroVencimento without binding a TOP. It
     * lists each returned NUNOTA as <nuNota> and sets numPedidosCalcular to the row count, which
     * is 0 when nothing comes back.
     */
    private void analisarPedidosComCalculoVencimentoFixo(Collection<BigDecimal> notasList, Element notas, JdbcWrapper jdbc) throws Exception {
        Element pedidosDtVencFixa = new Element("pedidosDtVencFixa");

        NativeSql queCalcularVencFixo = null;
        ResultSet rs = null;

        int numPedidosCalcular = 0;

        try {
            queCalcularVencFixo = new NativeSql(jdbc);
            queCalcularVencFixo.loadSql(SelecaoDocumentoSPBean.class, "queCalcularDtVencFixa.sql");
            StringUtils.replaceString("${pedidos}", SQLUtils.buildINClauseByValues("CAB.NUNOTA", notasList), queCalcularVencFixo.getSqlBuf(), true);

            rs = queCalcularVencFixo.executeQuery();
            while (rs.next()) {

                XMLUtils.addContentElement(pedidosDtVencFixa, "nuNota", rs.getBigDecimal("NUNOTA"));
                numPedidosCalcular++;
            }
        } finally {
            // The result set and statement are freed in finally even when the query fails; the
            // caller's JDBC session stays open.
            JdbcUtils.closeResultSet(rs);
            NativeSql.releaseResources(queCalcularVencFixo);
        }

        XMLUtils.setAttibuteValue(pedidosDtVencFixa, "numPedidosCalcular", numPedidosCalcular);

        notas.addContent(pedidosDtVencFixa);
    }

    /**
     * Container lifecycle callbacks; no fields hold resources between calls, so there is nothing
     * to acquire or release here.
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
     * Sends the XML of the selected NF-e notes by e-mail. It uses the newer helper when
     * resolveVersoesNFe reports version 2 or more and the older one otherwise; either helper's
     * report is written into the answer by ComercialNFEUtils.montaResultado.
     */
    public void enviarEmailXMLNota(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();
            // Stores the caller's user code in the session context before the helpers run; several
            // methods here do the same.
            JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());

            Collection<BigDecimal> lisNotasSelecionadas = new ArrayList<BigDecimal>();
            Collection<Element> notasElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas").getChildren("nota");

            for (Element notaElem : notasElem) {
                BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "nuNota");
                // Each nuNota attribute is rebuilt from its intValue, so any fractional part is
                // dropped before the list is handed on.
                lisNotasSelecionadas.add(BigDecimalUtil.valueOf(nuNota.intValue()));
            }
            ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe = null;
            int versaoNFe = ServicosNFeHelper2.resolveVersoesNFe(lisNotasSelecionadas);
            if (versaoNFe >= 2) {
                ServicosNFeHelper2 servicosNfeHelper2 = ServicosNFeHelper2.build();
                relatorioServicosNfe = servicosNfeHelper2.getRelatorioServicos();
                servicosNfeHelper2.enviarEmailXMLNota(lisNotasSelecionadas);
            } else {
                final ServicosNFeHelper servicosNfeHelper = new ServicosNFeHelper();
                servicosNfeHelper.getInformacoesLoteNfe().setLisNotasSelecionadas(lisNotasSelecionadas);
                servicosNfeHelper.enviarEmailXMLNota();
                relatorioServicosNfe = servicosNfeHelper.getRelatorioServicosNfe();
            }
            ComercialNFEUtils.montaResultado(ctx, relatorioServicosNfe);

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Sends the cancellation XMLs note by note with one helper instance. Any per-note warning
     * found in the report is appended as "Nota: n - text" followed by "\r", and the whole text is
     * returned in a CDATA <erros> element only when it is not empty.
     */
    public void enviarEmailXMLNotaCanceladas(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();
            JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());

            Collection<Element> notasElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas").getChildren("nota");

            ServicosNFeHelper2 servicosNfeHelper2 = ServicosNFeHelper2.build();
            StringBuffer errosBuff = new StringBuffer();

            for (Element notaElem : notasElem) {
                BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "nuNota");
                ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe = servicosNfeHelper2.getRelatorioServicos();
                servicosNfeHelper2.enviarXmlCancelamentoPorEmail(hnd, nuNota, relatorioServicosNfe, true);

                if (relatorioServicosNfe.getAvisos().containsKey(nuNota)) {
                    errosBuff.append("Nota: ").append(nuNota).append(" - ").append(relatorioServicosNfe.getAvisos().get(nuNota)).append("\r");
                }
            }

            if (errosBuff.length() > 0) {
                XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "erros", errosBuff.toString());
            }

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * For NFS-e, the tipo attribute decides the action for every note: "N" sends the note e-mail,
     * "C" sends the cancelled-note e-mail, and any other value sends nothing. Failures go through
     * SPBeanUtils with the session context.
     */
    public void enviarEmailXMLNotaNFSE(final ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            SPBeanUtils.setupContext(ctx);

            final Element notasElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");
            final String tipo = XMLUtils.getAttributeAsString(notasElem, "tipo");
            final Collection<Element> notaCollectionElem = notasElem.getChildren("nota");
            final NFSeHelpper nfSeHelpper = new NFSeHelpper();

            for (final Element notaElem : notaCollectionElem) {
                final BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "nuNota");
                if ("N".equals(tipo)) {
                    nfSeHelpper.enviarEmailNota(nuNota);
                }
                if ("C".equals(tipo)) {
                    nfSeHelpper.enviarEmailNotaCancelada(nuNota);
                }

            }
        } catch (final Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, sessionContext);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Same flow as enviarEmailXMLNotaCanceladas but with ServicosCTeHelper; a warning stored under
     * the note number becomes one line of the CDATA <erros> text.
     */
    public void enviarEmailXMLCTeCancelados(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();
            JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());

            Collection<Element> notasElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas").getChildren("nota");

            ServicosCTeHelper servicosCTeHelper = new ServicosCTeHelper();
            StringBuffer errosBuff = new StringBuffer();

            for (Element notaElem : notasElem) {
                BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "nuNota");
                ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosCte = servicosCTeHelper.getRelatorioServicos();
                servicosCTeHelper.enviarXmlCancelamentoPorEmail(hnd, nuNota, relatorioServicosCte, true);

                if (relatorioServicosCte.getAvisos().containsKey(nuNota)) {
                    errosBuff.append("Nota: ").append(nuNota).append(" - ").append(relatorioServicosCte.getAvisos().get(nuNota)).append("\r");
                }
            }

            if (errosBuff.length() > 0) {
                XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "erros", errosBuff.toString());
            }

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * CT-e counterpart of enviarEmailXMLNota with no version switch: all notes go to
     * ServicosCTeHelper in one call, and its report fills the answer.
     */
    public void enviarEmailXMLCTE(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();
            JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());

            Collection<BigDecimal> lisNotasSelecionadas = new ArrayList<BigDecimal>();
            Collection<Element> notasElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas").getChildren("nota");

            for (Element notaElem : notasElem) {
                BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "nuNota");
                lisNotasSelecionadas.add(BigDecimalUtil.valueOf(nuNota.intValue()));
            }
            ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe = null;
            ServicosCTeHelper servicosCteHelper = new ServicosCTeHelper();
            servicosCteHelper.enviarEmailXMLNota(lisNotasSelecionadas);
            relatorioServicosNfe = servicosCteHelper.getRelatorioServicos();

            ComercialNFEUtils.montaResultado(ctx, relatorioServicosNfe);

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

	/**
	 * Invoices the selected notes. It reads all options from <notas>, serialises concurrent runs
	 * through a mutual-exclusion handle, builds a CentralFaturamento.ConfiguracaoFaturamento and
	 * passes it, with the note list and currency map, to FaturamentoHelper.faturar. The lock, the
	 * CentralCompraVenda session property and the JapeSession are released in finally whatever the
	 * outcome.
	 */
	public void faturar(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		MutualExclusion.Handle hndME = null;
		
		try {
			hnd = JapeSession.open();
			// Finders return all rows (-1 as the limit), and finder listeners are ignored for the
			// whole session opened here.
			hnd.setFindersMaxRows(-1);
			hnd.ignoreAllFinderListeners();
			JapeSessionContext.putProperty("usuario_logado", (((AuthenticationInfo) serviceCtx.getAutentication()).getUserID()));
			
			// The CentralCompraVenda flag is set for the duration of the call and removed in
			// finally.
			JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
			CACHelper.setupTxProperties(serviceCtx);
			
			Element notasElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "notas");
			Element notasComMoedaElem = XMLUtils.getRequiredChild(notasElem, "notasComMoeda");
			
			BigDecimal codTipOper = XMLUtils.getAttributeAsBigDecimal(notasElem, "codTipOper");
			String serie = XMLUtils.getAttributeAsString(notasElem, "serie");
			String serieSeparacao = XMLUtils.getAttributeAsString(notasElem, "serieSeparacao");
			Timestamp dtFaturamento = XMLUtils.getAttributeAsTimestamp(notasElem, "dtFaturamento");
			Timestamp dtEntradaSaida = XMLUtils.getAttributeAsTimestamp(notasElem, "dtSaida");
			boolean dataValidada = XMLUtils.getAttributeAsBoolean(notasElem, "dataValidada");
			BigDecimal conta1 = XMLUtils.getAttributeAsBigDecimal(notasElem, "conta1");
			BigDecimal conta2 = XMLUtils.getAttributeAsBigDecimal(notasElem, "conta2");
			BigDecimal codParcDest = XMLUtils.getAttributeAsBigDecimal(notasElem, "CODPARCDEST");
			BigDecimal codLocalDestino = XMLUtils.getAttributeAsBigDecimal(notasElem, "codLocalDestino");
			Timestamp hrEntradaSaida = null;
			boolean ehWizardFaturamento = XMLUtils.getAttributeAsBoolean(notasElem, "ehWizardFaturamento");
			boolean nfeDevolucaoViaRecusa = XMLUtils.getAttributeAsBoolean(notasElem, "nfeDevolucaoViaRecusa");
			boolean isFaturamentoDanfeSeguranca = XMLUtils.getAttributeAsBoolean(notasElem, "isFaturamentoDanfeSeguranca");

			// dtFixaVenc is passed on as text through a JapeSession property, and only when
			// present.
			String dtFixaVenc = XMLUtils.getAttributeAsString(notasElem, "dtFixaVenc");
			if (dtFixaVenc != null) {
				JapeSession.putProperty("br.com.meldaria.mgefin.fixa.vencimento", dtFixaVenc);
			}

			JapeSession.putProperty("CabecalhoNota.confirmacao.ehPedido.Web",
					XMLUtils.getAttributeAsBoolean(notasElem, "ehPedidoWeb"));
	
			// Waits on both the invoicing and ICMS-update locks after the request has been parsed
			// and before anything is invoiced; MutualExclusion.close in finally releases them.
			hndME = MutualExclusion.registryAndWait("mutual.exclusion.faturamento", "mutual.exclusion.atualizacao.icms");
			
			// When both dtSaida and hrSaida are sent, hrEntradaSaida becomes the dtSaida day with
			// the hour and minute of hrSaida: hrSaida 14:35:50 gives that day at 14:35, with
			// seconds and milliseconds zero. Without dtSaida the time is ignored and stays null.
			if (dtEntradaSaida != null) {
				hrEntradaSaida = XMLUtils.getAttributeAsTimestamp(notasElem,"hrSaida");
				if (hrEntradaSaida != null) {
					Calendar horas = new GregorianCalendar();
					horas.setTime(hrEntradaSaida);
					Calendar cal = new GregorianCalendar();
					cal.setTimeInMillis(TimeUtils.clearTime(dtEntradaSaida.getTime()));
					cal.set(Calendar.HOUR_OF_DAY, horas.get(Calendar.HOUR_OF_DAY));
					cal.set(Calendar.MINUTE, horas.get(Calendar.MINUTE));
					hrEntradaSaida = new Timestamp(cal.getTimeInMillis());
				}
			}
			
			boolean umaNotaParaCada = XMLUtils.getAttributeAsBoolean(notasElem, "umaNotaParaCada");
			String tipoFaturamento = XMLUtils.getAttributeAsString(notasElem, "tipoFaturamento");			
			// faturarTodosItens defaults to true when the attribute is absent; only an explicit
			// value switches to per-item quantities.
			boolean faturarTodosItens = true;
			if(XMLUtils.getAttributeAsString(notasElem, "faturarTodosItens") != null) {
				faturarTodosItens = XMLUtils.getAttributeAsBoolean(notasElem, "faturarTodosItens");
			}			
			
			List<?> notasElemList = notasElem.getChildren("nota");
			List<?> moedasElemList = notasComMoedaElem.getChildren("nota");
			
			BigDecimal valorMoeda = BigDecimal.ZERO;
			// valorMoeda is read only when <notasComMoeda> has <nota> children, and every listed
			// note is mapped to that same value.
			if(!moedasElemList.isEmpty()) {
				valorMoeda = XMLUtils.getAttributeAsBigDecimal(notasComMoedaElem, "valorMoeda");
			}
			
			Collection<BigDecimal> notasSelecao = new ArrayList<>();
			Map<BigDecimal, BigDecimal> notaMoedaMap = new HashMap<>();
			Iterator<?> ite = moedasElemList.iterator();
			while (ite.hasNext()) {
				Element moeda = (Element) ite.next();
				notaMoedaMap.put(XMLUtils.getAttributeAsBigDecimal(moeda, "nunota"), valorMoeda);
			}			
			
			Map<String, BigDecimal> itensEditados = new HashMap<>();
			Iterator<?> ite1 = notasElemList.iterator();
			
			// <nota> comes in two request shapes. With all items, the note number is the element
			// text. Otherwise it is the NUNOTA attribute, and each <item> child (sequence as text,
			// QTDFAT attribute) goes into itensEditados under "nunota-sequence"; e.g. note 150,
			// item 3 with QTDFAT 2 gives "150-3" mapped to 2.
			while (ite1.hasNext()) {
				Element notaElement = (Element) ite1.next();
				BigDecimal nuNota = null;
				
				if (faturarTodosItens) {
					nuNota = XMLUtils.getRequiredContentAsBigDecimal(notaElement);
					notasSelecao.add(nuNota);
				} else {
					nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElement, "NUNOTA");
					notasSelecao.add(nuNota);
					Element itensElement = XMLUtils.getRequiredChild(notaElement, "itens");
					List<Element> listaItens = itensElement.getChildren("item");
					
					for (Element element : listaItens) {
						itensEditados.put(nuNota + "-" + XMLUtils.getContentAsBigDecimal(element),
								XMLUtils.getAttributeAsBigDecimal(element, "QTDFAT"));
					} 
				}
			}
			
			// Custom callbacks receive the selected notes and edited quantities before any
			// configuration is built.
			CustomCallBackUtils.fire("portal.processarFaturamento.before", new Object[] { "notasSelecao",notasSelecao, "itensEditados", itensEditados });

			// The parameter is cast to Boolean and unboxed; it decides whether the stock mode that
			// leaves items pending also confirms the note.
			boolean paramFatEstPendConf = (Boolean) MGECoreParameter.getParameter("com.confirma.fat.est.deixando.pendente");
			
			CentralFaturamento.ConfiguracaoFaturamento cfg = new CentralFaturamento.ConfiguracaoFaturamento();
			cfg.setCodParcDestino(codParcDest);
			cfg.setTipoFaturamento(tipoFaturamento);
			cfg.setCodTipOper(codTipOper);
			cfg.setCodLocalDestino(codLocalDestino);
			cfg.setUsaTopDestino(true);
			// Without dtFaturamento the current time is used.
			cfg.setDtFaturamento(dtFaturamento == null ? new Timestamp(System.currentTimeMillis()) : dtFaturamento);
			cfg.setUmaNotaPorPedido(umaNotaParaCada);
			cfg.setSerie(serie);
			cfg.setSerieSeparacao(serieSeparacao);
			cfg.setDtEntSai(dtEntradaSaida);
			cfg.setHrEntSai(hrEntradaSaida);
			// Flag mapping by tipoFaturamento: FaturamentoNormal sets normal; FaturamentoDireto
			// and FaturamentoEstoque set confirm; FaturamentoEstoqueDeixandoPendente sets stock
			// and leave-pending, and confirm only with the parameter on; both stock types set
			// faturaEmEstoque. An unknown type leaves all of these flags false.
			cfg.setFaturamentoNormal("FaturamentoNormal".equals(tipoFaturamento));
			cfg.setConfirmarNota(("FaturamentoDireto".equals(tipoFaturamento)) || ("FaturamentoEstoque".equals(tipoFaturamento)) 
					|| ((paramFatEstPendConf) && ("FaturamentoEstoqueDeixandoPendente".equals(tipoFaturamento))));
			cfg.setFaturaEmEstoque(("FaturamentoEstoque".equals(tipoFaturamento)) || ("FaturamentoEstoqueDeixandoPendente".equals(tipoFaturamento)));
			cfg.setDeixarItemPendente("FaturamentoEstoqueDeixandoPendente".equals(tipoFaturamento));
			// Date validation is requested unless the request says dataValidada.
			cfg.setValidarData(!dataValidada);
			cfg.setEhWizardFaturamento(ehWizardFaturamento);
			cfg.setNfeDevolucaoViaRecusa(nfeDevolucaoViaRecusa);
			cfg.setFatDanfeSeguranca(isFaturamentoDanfeSeguranca);

			// The accounts are set only as a pair; one of them alone is ignored.
			if ((conta1 != null) && (conta2 != null)) {
				cfg.setConta1(conta1);
				cfg.setConta2(conta2);
			}

			// Per-item quantities are set only for partial invoicing; with all items the map stays
			// empty and is not passed.
			if (!faturarTodosItens) {
				cfg.setQtdItensFaturamento(itensEditados);
			}

	    	EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// Payment-form simulation sync applies only to a single note with the parameter on,
			// and is enabled when SimulacaoFormaPagamento rows exist for that note and its current
			// CODTIPVENDA. The size test comes first, so the parameter is not read for multi-note
			// requests.
			boolean paramUsaSimFormasPgto = notasSelecao.size() == 1 && (Boolean) MGECoreParameter.getParameter("com.usa.simulacao.formas.pagamento");
			
			if (paramUsaSimFormasPgto) {
				BigDecimal nuNota = notasSelecao.iterator().next();
				DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {nuNota});
				Collection<?> simulacoes = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("SimulacaoFormaPagamento", "this.NUNOTA = ? AND this.CODTIPVENDA = ?", new Object[] {nuNota, cabVO.asBigDecimal("CODTIPVENDA")}));
				cfg.setSincronizarSimulacaoFormaPagamento(!simulacoes.isEmpty());
			} 

			// The helper receives the open session handle, the configuration, the note list and
			// the map from note to currency value; the invoicing itself happens there, not in this
			// bean.
			FaturamentoHelper.faturar(serviceCtx, hnd, cfg, notasSelecao, notaMoedaMap);
		} catch (Exception e) {
				MGEModelException.throwMe(e); 
		} finally {
				MutualExclusion.close(hndME);
				JapeSessionContext.removeProperty("br.com.meldaria.com.CentralCompraVenda");
				JapeSession.close(hnd);
		}
	}

	/**
	 * Queues a lot for bulk invoicing from a JSON body. A missing or zero numLote only returns a
	 * message; otherwise the resumoFaturamento object carries numLote and a msg saying whether the
	 * lot was queued.
	 */
	public void faturarLote(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal numLote = JsonUtils.getBigDecimalOrZero(requestBody, "numLote");
			Collection<BigDecimal> documentos = JsonUtils.getChildrenAsBigDecimalCollection(requestBody, "documentos");
			JsonObject resumoFaturamento = new JsonObject();
			
			if (BigDecimal.ZERO.compareTo(numLote) == 0) {
				resumoFaturamento.addProperty("msg", "Informe o número do lote.");
			} else {
				// incluirFilaFaturamento returns false when nothing was queued, and the message
				// then explains that all documents were already invoiced or none is registered for
				// the lot.
				boolean incluiu = FaturamentoGrandesVolumes.incluirFilaFaturamento(numLote, documentos);
				resumoFaturamento.addProperty("numLote", numLote);
				
				if (incluiu) {
					resumoFaturamento.addProperty("msg", "Lote registrado para processamento.");
				} else {
					StringBuilder msg = new StringBuilder();
					msg.append("Lote NÃO registrado para processamento.");
					msg.append(" Todos os documentos do lote ").append(numLote).append(" já foram faturados");
					msg.append(" ou não existem documentos registrados para esse lote.");
					resumoFaturamento.addProperty("msg", msg.toString());
				}
			}
			
			JsonObject response = new JsonObject();
			response.add("resumoFaturamento", resumoFaturamento);
			ctx.setJsonResponse(response);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Returns the bulk-invoicing summary for a lot, a document list or both. Only when both are
	 * missing does it answer with an erro property instead of calling FaturamentoGrandesVolumes.
	 */
	public void getResumoLoteFaturamento(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal numLote = JsonUtils.getBigDecimalOrZero(requestBody, "numLote");
			Collection<BigDecimal> notas = JsonUtils.getChildrenAsBigDecimalCollection(requestBody, "documentos");
			JsonObject resumoFaturamento = new JsonObject();
			
			if (BigDecimal.ZERO.compareTo(numLote) == 0 && notas.isEmpty()) {
				resumoFaturamento.addProperty("erro", "Informe o número do lote ou uma lista de documentos para realizar a consulta.");
			} else {
				resumoFaturamento = FaturamentoGrandesVolumes.getResumoFaturamento(numLote, notas);
			}

			JsonObject response = new JsonObject();
			response.add("resumoFaturamento", resumoFaturamento);
			ctx.setJsonResponse(response);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	/**
	 * Accumulator for one TOP group in getCategoriasDeNota: nome keeps the group text as read, and
	 * tipMov collects that group's TIPMOV codes separated by commas.
	 */
	private class GrupoTop {
		String nome;
		StringBuffer tipMov;

		public GrupoTop(String nome) {
			this.nome = nome;
			this.tipMov = new StringBuffer();
		}
	}

	/**
	 * Builds the category tree of the note-selection filter. For each movement type the user may
	 * access, it emits access flags, a <tipoMov> entry and a quoted code for SQL. It then lists
	 * the active TOPs and the TOP groups of those types, both filtered by user and partner
	 * restrictions. Sections with no children are not added.
	 */
	public void getCategoriasDeNota(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			jdbcWrapper.setTranslateMacros(true);

			BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			BigDecimal codParcUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getCodParc();

			Element criterio = ctx.getRequestBody().getChild("criterio");

			String tipMovsFiltro = null;
			boolean ehPedidoWeb = false;
			if (criterio != null) {
				// getEmptyAsNull makes an empty tipMovs mean no filter. A non-empty value is
				// matched with indexOf, so "VP" lets both V and P through.
				tipMovsFiltro = StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(criterio, "tipMovs"));
				ehPedidoWeb = XMLUtils.getAttributeAsBoolean(criterio, "pedidoWeb");
			}

			Collection<ComercialUtils.TipoMovimentoAccess> tipsMovAcess = null;
			// Web orders use their own list of movement types the user can access.
			if (ehPedidoWeb) {
				tipsMovAcess = ComercialUtils.getTiposMovimentoWebWithAcess(codUsuLogado);
			} else {
				tipsMovAcess = ComercialUtils.getTiposMovimentoWithAcess(codUsuLogado);
			}

			Element acessos = new Element("acessos");
			Element categorias = new Element("todasCategorias");
			categorias.setAttribute("DESCRICAO", "Todas");
			Element tiposMovimento = new Element("tiposMov");
			tiposMovimento.setAttribute("DESCRICAO", "Tipo de movimento");
			StringBuffer tipsMovToSql = new StringBuffer();

			Map licenses = SASComm.getLicensedProducts();
			for (ComercialUtils.TipoMovimentoAccess tipMovAcess : tipsMovAcess) {
				ComercialUtils.TipoMovimento tipMov = tipMovAcess.getTipoMovimento();

				if (tipMovsFiltro != null && tipMovsFiltro.indexOf(tipMov.getCodigo()) == -1) {
					continue;
				}

				MGEAuthorizationManager.MGEResourceAuthorization auth = tipMovAcess.getAuthorization();
				// A type whose authorization object grants nothing is skipped entirely; a null
				// authorization lets the type through without access details.
				if (auth != null && !auth.hasAnyAuthorization()) {
					continue;
				}

				// Access details are written for every access key, with autorizado "S" or "N".
				// This happens before the license check below, so a type skipped there can still
				// appear under <acessos>.
				if ((auth != null) && (auth.itensAcesso.size() > 0)) {
					Element acessoTipMov = new Element("tipMov");
					acessoTipMov.setAttribute("codigo", tipMov.getCodigo());

					Iterator ite = auth.itensAcesso.entrySet().iterator();
					while (ite.hasNext()) {
						Map.Entry entry = (Map.Entry) ite.next();
						String siglaAcesso = (String) entry.getKey();

						Element acesso = new Element("acesso");
						acesso.setAttribute("acao", siglaAcesso);
						acesso.setAttribute("autorizado", auth.hasAuthorization(siglaAcesso) ? "S" : "N");

						acessoTipMov.addContent(acesso);
					}
					acessos.addContent(acessoTipMov);
				}

				// Type "A" is hidden when license checking is present and neither of the two
				// license keys tested here is licensed.
				if (("A".equals(tipMov.getCodigo())) && (MGEUtils.isSasPresent())
						&& (!licenses.containsKey(SASUtil.JIVA_CTE_W))
						&& (!licenses.containsKey(SASUtil.CONHECIMENTO_DE_TRANSPORTE_ELETRONICO_W))) {
					continue;
				}

				Element tipMovElem = new Element("tipoMov");
				tipMovElem.setAttribute("CHAVE", tipMov.getCodigo());
				tipMovElem.setAttribute("DESCRICAO", tipMov.getDescricao());
				tiposMovimento.addContent(tipMovElem);

				// Builds a quoted, comma-separated list such as 'V','P' that is inlined into both
				// queries below; when no type is left, both queries are skipped.
				if (tipsMovToSql.length() > 0) {
					tipsMovToSql.append(",");
				}
				tipsMovToSql.append("'").append(tipMov.getCodigo()).append("'");
			}

			if (tiposMovimento.getChildren().size() > 0) {
				categorias.addContent(tiposMovimento);
			}

			ctx.getBodyElement().addContent(acessos);

			Element tops = new Element("tops");
			tops.setAttribute("DESCRICAO", "TOP");

			if (tipsMovToSql.length() > 0) {
				Collection<Object> params = new ArrayList();

				StringBuffer sql = new StringBuffer();
				sql.append(" SELECT ");
				sql.append("    TP.CODTIPOPER, ");
				sql.append("    TP.DESCROPER, ");
				sql.append("    TP.TIPMOV ");
				sql.append(" FROM ");
				sql.append("    TGFTOP TP");
				sql.append(" WHERE");
				sql.append(" \tTP.CODTIPOPER <> 0 AND");
				sql.append(" \tTP.TIPMOV IN (").append(tipsMovToSql).append(") AND");
				// The row kept for each TOP is the one whose DHALTER equals the latest DHALTER
				// among its active versions; code 0 is excluded.
				sql.append(" \tTP.DHALTER = (SELECT MAX(TP2.DHALTER) ");
				sql.append(" \t\t\t   \t  FROM TGFTOP TP2 ");
				sql.append(" \t\t\t   \t  WHERE ");
				sql.append(" \t\t\t      \tTP2.CODTIPOPER = TP.CODTIPOPER AND ");
				sql.append("      \t\t\t  \tTP2.ATIVO = 'S')");

				// Parameters are added in the same order as the SQL fragments are appended: the
				// user restriction, the partner restriction when the user has a partner code, then
				// the certification-centre rules. Changing the order of these calls would misalign
				// the positional parameters.
				appendRestricaoTop(codUsuLogado, params, sql, "U");
				if (codParcUsuLogado != null) {
					appendRestricaoTop(codParcUsuLogado, params, sql, "A");
				}

				appendRegrasCentral(codUsuLogado, params, sql);

				sql.append(" ORDER BY TP.DESCROPER");

				// Positional parameters are bound from params in insertion order, starting at
				// index 1.
				PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());

				int index = 1;
				for (Object param : params) {
					pstm.setObject(index, param);
					index++;
				}

				ResultSet rs = pstm.executeQuery();
				while (rs.next()) {
					Element top = new Element("top");
					top.setAttribute("CODTIPOPER", rs.getBigDecimal(1).toString());
					top.setAttribute("DESCRICAO", rs.getString(2));
					top.setAttribute("TIPMOV", rs.getString(3));
					tops.addContent(top);
				}

			}

			if (tops.getChildren().size() > 0) {
				categorias.addContent(tops);
			}

			// TreeMap keyed by the trimmed group text, so groups come out sorted by that key, and
			// rows whose group text differs only in surrounding spaces merge.
			Map<String, GrupoTop> grupos = new TreeMap();
			if (tipsMovToSql.length() > 0) {
				Collection<Object> params = new ArrayList();

				StringBuffer sql = new StringBuffer();
				sql.append(" SELECT");
				sql.append(" \tTP.GRUPO,");
				sql.append(" \tTP.TIPMOV");
				sql.append(" FROM ");
				sql.append(" \tTGFTOP TP");
				sql.append(" WHERE");
				sql.append(" \tTP.TIPMOV IN (").append(tipsMovToSql).append(") AND");
				sql.append(" \tTP.CODTIPOPER <> 0 AND");
				sql.append(" \tTP.DHALTER = (SELECT MAX(TP2.DHALTER)");
				sql.append(" \t\t\t   \t  FROM TGFTOP TP2");
				sql.append(" \t\t\t   \t  WHERE");
				sql.append(" \t\t\t      \tTP2.CODTIPOPER = TP.CODTIPOPER AND");
				// Here the version kept for each TOP is the latest one not later than the database
				// date, with no ATIVO filter, unlike the TOP list above.
				sql.append("      \t\t\t  \tTP2.DHALTER <= dbDate())");

				// The restriction fragments are appended inline, and their five parameters per
				// fragment are pushed in the order appendRestricaoTop uses; this query has no
				// certification-centre filter.
				sql.append(criterioRestricaoTOP());

				params.add(codUsuLogado);
				params.add("U");
				params.add("U");
				params.add(codUsuLogado);
				params.add("U");

				if (codParcUsuLogado != null) {
					sql.append(criterioRestricaoTOP());
					params.add(codParcUsuLogado);
					params.add("A");
					params.add("A");
					params.add(codParcUsuLogado);
					params.add("A");
				}

				sql.append(" GROUP BY");
				sql.append(" \tTP.GRUPO,");
				sql.append(" \tTP.TIPMOV");

				PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());

				int index = 1;
				for (Object param : params) {
					pstm.setObject(index, param);
					index++;
				}

				ResultSet rs = pstm.executeQuery();
				while (rs.next()) {
					String descrGrupo = rs.getString(1);
					// A null or empty group is reported as "Sem grupo".
					if (StringUtils.getEmptyAsNull(descrGrupo) == null) {
						descrGrupo = "Sem grupo";
					}

					String chaveGrupo = descrGrupo.trim();
					GrupoTop grupoTop = (GrupoTop) grupos.get(chaveGrupo);
					// The first row of a group starts its TIPMOV list and later rows append
					// ",code". Grouping by GRUPO and TIPMOV gives one row per pair, e.g. rows
					// (Vendas, V) and (Vendas, D) give TIPSMOV "V,D".
					if (grupoTop == null) {
						grupoTop = new GrupoTop(descrGrupo);
						grupoTop.tipMov.append(rs.getString(2));
						grupos.put(chaveGrupo, grupoTop);
					} else {
						grupoTop.tipMov.append(",");
						grupoTop.tipMov.append(rs.getString(2));
					}
				}
			}
			Element gruposElem = new Element("grupos");
			gruposElem.setAttribute("DESCRICAO", "Grupo");
			for (Map.Entry<String, GrupoTop> entry : grupos.entrySet()) {
				GrupoTop grupoTop = entry.getValue();
				Element grupo = new Element("grupo");
				grupo.setAttribute("DESCRICAO", grupoTop.nome);
				grupo.setAttribute("TIPSMOV", grupoTop.tipMov.toString());
				gruposElem.addContent(grupo);
			}

			if (gruposElem.getChildren().size() > 0) {
				categorias.addContent(gruposElem);
			}

			if (categorias.getChildren().size() > 0) {
				ctx.getBodyElement().addContent(categorias);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);

			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
	}

	/**
	 * Appends the certification-centre filter for TOPs aliased TP as " AND (where)" and adds its
	 * parameters to the end of params; a null filter or a null where clause adds nothing.
	 */
	private void appendRegrasCentral(BigDecimal codUsuLogado, Collection<Object> params, StringBuffer sql)
			throws Exception {
		CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils.buildRegraCentral(codUsuLogado, "TOP", "TP", "CODTIPOPER");
		if ((filtro != null) && (filtro.getWhere() != null)) {
			sql.append(" AND (").append(filtro.getWhere()).append(")");

			if (filtro.getParametros() != null) {
				params.addAll(filtro.getParametros());
			}
		}
	}

	// Replaces the certification-center placeholder in the SQL template with the built filter
	private void appendRegrasCentralNew(BigDecimal codUsuLogado, Collection<Object> params, StringBuffer sql)
			throws Exception {
		// Same filter built for alias TPO. The template must contain the literal
		// "--${CENTRAL_CERTIFICACAO}" marker for the clause to be inserted, while the parameters
		// are added to params whether or not a marker was found.
		CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils.buildRegraCentral(codUsuLogado, "TOP", "TPO", "CODTIPOPER");
		if ((filtro != null) && (filtro.getWhere() != null)) {
			StringUtils.replaceString("--${CENTRAL_CERTIFICACAO}", " AND ( " + filtro.getWhere() + ")", sql);

			if (filtro.getParametros() != null) {
				params.addAll(filtro.getParametros());
			}
		}
	}

	// Replaces the TOP restriction placeholder for user ("U") or partner ("A") and adds its parameters
	private void appendRestricaoTopNew(BigDecimal codUsuLogado, Collection<Object> params, StringBuffer sql,
			String tipo) {
		// Chooses the marker by tipo: user fragments with group checks go to
		// "--${RESTRICAO_TOP_USUARIO}", and partner fragments without them go to
		// "--${RESTRICAO_TOP_PARC}".
		if ("U".endsWith(tipo)) {
			StringUtils.replaceString("--${RESTRICAO_TOP_USUARIO}", criterioRestricaoTOP("TPO", true), sql);
		} else if ("A".endsWith(tipo)) {
			StringUtils.replaceString("--${RESTRICAO_TOP_PARC}", criterioRestricaoTOP("TPO", false), sql);
		}

		// The parameter list follows the placeholders of criterioRestricaoTOP. "U" (index 1 in
		// "-U-A") pushes code, U, code, U, code, U, code: seven values for the seven placeholders
		// of the group variant. "A" (index 3) pushes code, A, A, code, A: five values.
		if ("-U-A".indexOf(tipo) > 0) {
			params.add(codUsuLogado);
			params.add(tipo);
			if ("U".equals(tipo)) {
				params.add(codUsuLogado);
			}
			params.add(tipo);
			params.add(codUsuLogado);
			params.add(tipo);
			if ("U".equals(tipo)) {
				params.add(codUsuLogado);
			}
		}
	}

	/**
	 * Appends the plain TP restriction fragment and its five parameters in placeholder order:
	 * code, tipo, tipo, code, tipo.
	 */
	private void appendRestricaoTop(BigDecimal codUsuLogado, Collection<Object> params, StringBuffer sql,
			String tipo) {
		sql.append(criterioRestricaoTOP());
		params.add(codUsuLogado);
		params.add(tipo);
		params.add(tipo);
		params.add(codUsuLogado);
		params.add(tipo);
	}

	/**
	 * Lists the items of the requested notes with their pending quantity and stock balance. With
	 * agrupar, quantities of all listed notes are summed for each product/local/control
	 * combination. Without it, only the first note is read, item by item in sequence order.
	 */
	public void getProdutosDaNota(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {

			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			boolean agrupar = XMLUtils.getAttributeAsBoolean(criterio, "agrupar");
			// Every child of <notas> is read as a note number, whatever its element name.
			Collection<Element> listNotasElem = XMLUtils.getRequiredChild(criterio, "notas").getChildren();

			Collection<BigDecimal> notas = new ArrayList();
			for (Element notaElem : listNotasElem) {
				notas.add(XMLUtils.getRequiredContentAsBigDecimal(notaElem));
			}

			Collection<Object> params = new ArrayList();

			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT");
			sql.append("\tITE.CODEMP,");
			sql.append("\tPRO.REFERENCIA,");
			sql.append("\tITE.CODPROD,");
			sql.append("\tITE.CODLOCALORIG,");
			sql.append("\tLOC.DESCRLOCAL,");
			sql.append("\tITE.CONTROLE,");
			sql.append("\tPRO.DESCRPROD,");
			sql.append("\tITE.CODVOL,");
			sql.append("\tGRU.VALEST,");
			sql.append("\tITE.RESERVA,");
			sql.append("\tITE.PENDENTE,");
			sql.append("\tPRO.CODGRUPOPROD,");
			sql.append("\tGRU.DESCRGRUPOPROD,");
			if (agrupar) {
				sql.append("\tSUM(ITE.QTDNEG) AS QTDNEG,");
				sql.append("\tSUM(ITE.QTDENTREGUE) AS QTDENTREGUE,");
				sql.append("\tSUM(ITE.QTDNEG - ITE.QTDENTREGUE) AS QTDPENDENTE");
			} else {
				sql.append("\tITE.SEQUENCIA,");
				sql.append("\tITE.QTDNEG,");
				sql.append("\tITE.QTDENTREGUE,");
				sql.append("\tITE.QTDNEG - ITE.QTDENTREGUE AS QTDPENDENTE");
			}
			sql.append(" FROM");
			sql.append("\tTGFITE ITE,");
			sql.append(" \tTGFPRO PRO,");
			sql.append(" \tTGFGRU GRU,");
			sql.append(" \tTGFLOC LOC");
			sql.append(" WHERE");
			sql.append("\tITE.CODPROD = PRO.CODPROD AND");
			sql.append("\tITE.CODLOCALORIG = LOC.CODLOCAL AND");
			if (agrupar) {
				sql.append(" ITE.NUNOTA ");
				StringBuffer exprNotas = new StringBuffer();
				for (BigDecimal nota : notas) {
					// Builds one placeholder per note, so two notes give " ITE.NUNOTA  IN( ?, ? )
					// AND ", and params receives the numbers in the same order.
					exprNotas.append((exprNotas.length() == 0) ? " IN( ?" : ", ?");
					params.add(nota);
				}
				sql.append(exprNotas).append(" ) AND ");
			} else {
				sql.append(" ITE.NUNOTA = ? AND");
				params.add(notas.iterator().next());
			}
			sql.append("\tPRO.CODGRUPOPROD = GRU.CODGRUPOPROD ");

			if (agrupar) {
				sql.append(" GROUP BY");
				sql.append(" \tITE.CODEMP,");
				sql.append(" \tPRO.REFERENCIA,");
				sql.append(" \tITE.CODPROD,");
				sql.append(" \tITE.CODLOCALORIG,");
				sql.append(" \tLOC.DESCRLOCAL,");
				sql.append(" \tITE.CONTROLE,");
				sql.append(" \tPRO.DESCRPROD,");
				sql.append("\tITE.CODVOL,");
				sql.append(" \tGRU.VALEST,");
				sql.append(" \tITE.RESERVA,");
				sql.append(" \tITE.PENDENTE,");
				sql.append(" \tPRO.CODGRUPOPROD,");
				sql.append(" \tGRU.DESCRGRUPOPROD");
			} else {
				// Item rows with SEQUENCIA 0 or below are left out only in the ungrouped listing.
				sql.append("\tAND ITE.SEQUENCIA > 0");
			}

			if (agrupar) {
				sql.append(" ORDER BY PRO.DESCRPROD");
			} else {
				sql.append(" ORDER BY ITE.SEQUENCIA, PRO.DESCRPROD");
			}

			NativeSql nativeSql = new NativeSql(jdbcWrapper);
			nativeSql.addParameter(params);
			ResultSet rs = nativeSql.executeQuery(sql.toString());

			Element produtos = new Element("produtos");
			while (rs.next()) {
				Element produto = new Element("produto");

				// A null pending quantity is shown as zero.
				BigDecimal qtd = rs.getBigDecimal("QTDPENDENTE");
				if (qtd == null) {
					qtd = BigDecimal.ZERO;
				}

				String codVol = rs.getString("CODVOL");
				String controle = rs.getString("CONTROLE");
				BigDecimal codProd = rs.getBigDecimal("CODPROD");
				BigDecimal qtdNeg = rs.getBigDecimal("QTDNEG");

				// A positive negotiated quantity is multiplied by the product/volume/control
				// multiplier, when one exists, and rounded to 0 decimals; QTDNEG 3 with multiplier
				// 12 shows 36.
				if (qtdNeg.intValue() > 0) {
					BigDecimal multQtd = ComercialUtils.getMultiplicadorQuantidade(codProd, codVol, controle);
					if (multQtd != null) {
						qtdNeg = BigDecimalUtil.getRounded(multQtd.multiply(qtdNeg), 0);
					}
				}

				// Elements passed with rs are filled from the current row, while CODPROD,
				// CONTROLE, QTDNEG and QTDPENDENTE use the values read or computed above.
				XMLUtils.addContentElement(produto, "REFERENCIA", rs);
				XMLUtils.addContentElement(produto, "CODPROD", codProd);
				XMLUtils.addContentElement(produto, "CODLOCALORIG", rs);
				XMLUtils.addContentElement(produto, "DESCRLOCAL", rs);
				XMLUtils.addContentElement(produto, "CONTROLE", controle);
				XMLUtils.addContentElement(produto, "DESCRPROD", rs);
				XMLUtils.addContentElement(produto, "QTDNEG", qtdNeg);
				XMLUtils.addContentElement(produto, "QTDENTREGUE", rs);
				XMLUtils.addContentElement(produto, "QTDPENDENTE", qtd);
				XMLUtils.addContentElement(produto, "CODGRUPOPROD", rs);
				XMLUtils.addContentElement(produto, "DESCRGRUPOPROD", rs);
				XMLUtils.addContentElement(produto, "RESERVA", rs);
				XMLUtils.addContentElement(produto, "PENDENTE", rs);

				// Looks up the balance for the row's company, product, control and origin local,
				// with both local and control validation on.
				Map<String, Object> config = new HashMap();
				config.put("CODEMP", rs.getBigDecimal("CODEMP"));
				config.put("CODPROD", rs.getBigDecimal("CODPROD"));
				config.put("CONTROLE", rs.getString("CONTROLE"));
				config.put("CODLOCAL", rs.getString("CODLOCALORIG"));
				config.put("VALEST", rs.getString("VALEST"));
				config.put("VALIDAESTLOCAL", Boolean.valueOf(true));
				config.put("VALIDAESTCONTROLE", Boolean.valueOf(true));

				BigDecimal saldoProduto = ComercialUtils.getSaldoProduto(config, jdbcWrapper);
				String reserva = rs.getString("RESERVA");
				String pendente = rs.getString("PENDENTE");

				// Items that reserve stock, or that are not pending, show the raw balance; the
				// others subtract their pending quantity, so a balance of 100 and a pending
				// quantity of 30 show 70.
				if (("S".equals(reserva)) || ("N".equals(pendente))) {
					XMLUtils.addContentElement(produto, "SALDO", saldoProduto);
				} else {
					XMLUtils.addContentElement(produto, "SALDO", saldoProduto.subtract(qtd));
				}

				produtos.addContent(produto);
			}

			ctx.getBodyElement().addContent(produtos);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);

			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
	}

	// Guarda o TipoOperacao usado no Faturamento
	public void salvarTipOperFaturamento(ServiceContext ctx) throws MGEModelException {

		// Stores the chosen <codTipOper> element for the current user under "TipOperFat:" +
		// resourceID, the key buscarInformacoesFaturamento reads to propose the last TOP. It then
		// answers with alteraContaFaturamento (ATUALFIN non-zero) and the tipMov of that TOP.
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			final Element config = XMLUtils.getRequiredChild(ctx.getRequestBody(), "config");
			final String id = XMLUtils.getRequiredAttributeAsString(config, "resourceID");
			final Element tipoOperacao = XMLUtils.getRequiredChild(config, "codTipOper");
			ConfigUtils.salvarConfig(((AuthenticationInfo) ctx.getAutentication()).getUserID(), "TipOperFat:" + id, tipoOperacao);

			// Reading the TOP back is best effort: a bad code or a failed lookup leaves the saved
			// configuration in place and only omits the two answer elements.
			try {
				BigDecimal codTipOper = XMLUtils.getRequiredContentAsBigDecimal(tipoOperacao);
				DynamicVO topVO = ComercialUtils.getTipoOperacao(codTipOper);
				XMLUtils.addContentElement(ctx.getBodyElement(), "alteraContaFaturamento", topVO.asInt("ATUALFIN") != 0);
				XMLUtils.addContentElement(ctx.getBodyElement(), "tipMov", topVO.asString("TIPMOV"));
			} catch (Exception ignored) {
			}
		} catch (Exception e) {
			// Failures before that point mark the transaction rollback-only through
			// throwMGEModelException.
			throwMGEModelException(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Keeps the container context for later rollback marking.
	 */
	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		sessionContext = ctx;
	}

	// Valida os pedidos e gera um relatório PDF com os avisos e erros

	public void validarPedidos(ServiceContext serviceCtx) throws MGEModelException {
		// Silently confirms each listed note and produces a PDF of warnings and errors. Partner
		// and term checks add rows first, notes without errors are confirmed inside their own
		// transaction block, and notes with something to report get a header row plus message and
		// error rows. The count of confirmed notes is set on the answer body even when no PDF is
		// built.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element notasElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "notas");
			List notasElemList = notasElem.getChildren("nota");
			Collection rowsPrincipal = new ArrayList();
			Collection rowsMensagens = new ArrayList();
			Collection rowsErros = new ArrayList();
			Collection<BigDecimal> notasComMensagens = new HashSet<BigDecimal>();
			Collection<BigDecimal> notasComErros = new HashSet<BigDecimal>();
			Collection<BigDecimal> pedidosConfirmadas = new ArrayList();
			// When com.bloqueia.venda.prazo.parc.matriz is on, a blocked head-office partner also
			// blocks credit sales of its branches.
			boolean bloqueiaMatriz = MGECoreParameter.getParameterAsBoolean("com.bloqueia.venda.prazo.parc.matriz");

			Iterator ite = notasElemList.iterator();

			while (ite.hasNext()) {
				Element notaElement = (Element) ite.next();
				final BigDecimal nuNota = XMLUtils.getRequiredContentAsBigDecimal(notaElement);
				final DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

				// Notes already in status "L" are skipped before any check, so they get no rows
				// and are not counted as confirmed.
				if ("L".equals(cabVO.asString("STATUSNOTA"))) {
					continue;  // Confirmando uma nota já confirmada não gera nenhuma mensagem
				}

				// A partner with a block reason but BLOQUEAR not "S" produces only a warning row.
				if (!"S".equals(cabVO.asString("Parceiro.BLOQUEAR")) && cabVO.asString("Parceiro.MOTBLOQ") != null) {
					Map columns = new HashMap();
					columns.put("NUNOTA", nuNota);
					columns.put("MENSAGEM", cabVO.asString("Parceiro.MOTBLOQ"));
					rowsMensagens.add(columns);
					notasComMensagens.add(nuNota);
				}


				// For consumer or cash sales, a blocked partner with a reason is an error; for
				// other sales, the block is handled by the term checks below.
				if (ComercialUtils.consumidorOuAVista(cabVO) && "S".equals(cabVO.asString("Parceiro.BLOQUEAR")) && cabVO.asString("Parceiro.MOTBLOQ") != null) {
					Map columns = new HashMap();
					columns.put("NUNOTA", nuNota);
					columns.put("MENSAGEM", cabVO.asString("Parceiro.MOTBLOQ"));
					rowsErros.add(columns);
					notasComErros.add(nuNota);
				}

				// A negotiation type that validates the client term fails when the partner's
				// PRAZOPAG is explicitly 0; a null PRAZOPAG passes.
				if ("S".equals(cabVO.asString("TipoNegociacao.VALPRAZOCLIENTE")) && cabVO.getProperty("Parceiro.PRAZOPAG") != null && cabVO.asInt("Parceiro.PRAZOPAG") == 0) {
					Map columns = new HashMap();
					columns.put("NUNOTA", nuNota);
					columns.put("MENSAGEM", "Prazo bloqueado no cadastro de Parceiros.");
					rowsErros.add(columns);
					notasComErros.add(nuNota);
				}


				// Credit sales: a blocked partner is an error with its reason. Otherwise, with the
				// head-office parameter on and a head office different from the note's partner, a
				// blocked head office gives an error with the head office's reason.
				if (!ComercialUtils.consumidorOuAVista(cabVO)) {
					if ("S".equals(cabVO.asString("Parceiro.BLOQUEAR"))) {
						Map columns = new HashMap();
						columns.put("NUNOTA", nuNota);
						columns.put("MENSAGEM", "Venda à prazo bloqueada. Motivo: " + cabVO.asString("Parceiro.MOTBLOQ"));
						rowsErros.add(columns);
						notasComErros.add(nuNota);
					} else if (bloqueiaMatriz && (cabVO.asInt("Parceiro.CODPARCMATRIZ") != 0 && cabVO.asInt("Parceiro.CODPARCMATRIZ") != cabVO.asInt("CODPARC"))) {

						// The head-office partner is loaded by its primary key from the
						// CODPARCMATRIZ value of the note's partner.
						DynamicVO matrizVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{cabVO.asBigDecimal("Parceiro.CODPARCMATRIZ")});

						if ("S".equals(matrizVO.asString("BLOQUEAR"))) {

							Map columns = new HashMap();
							columns.put("NUNOTA", nuNota);
							columns.put("MENSAGEM", "Venda à prazo bloqueada pela Matriz. Motivo: " + matrizVO.asString("MOTBLOQ"));
							rowsErros.add(columns);
							notasComErros.add(nuNota);
						}
					}
				}

				// A new rule bus for each note, loaded from regrasConfirmacaoSilenciosa.xml and
				// set to validate silently, collects that note's messages, errors and requested
				// releases.
				final BarramentoRegra barramento = BarramentoRegra.build(CentralFaturamento.class, "regrasConfirmacaoSilenciosa.xml", AuthenticationInfo.getCurrent());
				barramento.setValidarSilencioso(true);

				//Garante que a confirmação não tente confirmar notas já com erro de validações
				if (!notasComErros.contains(nuNota)) {
					// Confirmation is skipped for notes that already have partner or term errors;
					// the jdbc reference is copied to a final local so the anonymous block can use
					// it.
					final JdbcWrapper finalJdbcReference = jdbc;
					hnd.execWithTX(new JapeSession.TXBlock() {
						public void doWithTx() throws Exception {
							try {
								JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
								// Exceptions from confirmation are stored as bus errors instead of
								// escaping; the note counts as confirmed only if the new status is
								// "L" and the bus has no errors.
								PrePersistEntityState pre = ConfirmacaoNotaHelper.confirmarNota(cabVO.asBigDecimal("NUNOTA"), barramento, true);

								if ("L".equals(pre.getNewVO().asString("STATUSNOTA")) && barramento.getErros().isEmpty()) {
									pedidosConfirmadas.add(cabVO.asBigDecimal("NUNOTA"));
								}

							} catch (Exception e) {
								barramento.getErros().add(e);
							}

							// Any bus error raises CanceledTransactionException inside the block,
							// so the transaction block ends by cancelling; release requests become
							// messages only when no error was raised.
							if (!barramento.getErros().isEmpty()) {
								throw (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR, "COM_E00158", new JapeSession.CanceledTransactionException());
							}

							if (!barramento.getLiberacoesSolicitadas().isEmpty()) {
								for (LiberacaoSolicitada liberacao : barramento.getLiberacoesSolicitadas()) {
									barramento.addMensagem("Solicitada liberação de limites para o evento: " + liberacao.getEvento() + " - " + EventosLiberacao.getDescricao(liberacao.getEvento(), finalJdbcReference));
								}
							}
						}
					});
				}


				// A note with no bus messages, no bus errors and no partner errors is left out of
				// the report.
				if (barramento.getMensagens().isEmpty() && barramento.getErros().isEmpty() && !notasComErros.contains(nuNota)) {
					continue;
				}

				// The header row of each reported note carries the note number, invoice number,
				// partner code and partner name.
				Map columns = new HashMap();
				columns.put("NUNOTA", nuNota);
				columns.put("NUMNOTA", cabVO.asBigDecimal("NUMNOTA"));
				columns.put("CODPARC", cabVO.asBigDecimal("CODPARC"));
				columns.put("NOMEPARC", cabVO.asString("Parceiro.NOMEPARC"));
				rowsPrincipal.add(columns);

				// Bus messages have CR/LF and LF replaced by spaces before they become rows. A
				// note without bus messages gets a "Não há mensagens de aviso." row unless an
				// earlier partner warning already exists.
				if (!barramento.getMensagens().isEmpty()) {
					for (Object mensagem : barramento.getMensagens()) {
						String msg = StringUtils.replaceString((String) mensagem, "\r\n", " ");
						msg = StringUtils.replaceString(msg, "\n", " ");
						columns = new HashMap();
						columns.put("NUNOTA", nuNota);
						columns.put("MENSAGEM", msg);
						rowsMensagens.add(columns);
						notasComMensagens.add(nuNota);
					}
				} else if (!notasComMensagens.contains(nuNota)) {
					columns = new HashMap();
					columns.put("NUNOTA", nuNota);
					columns.put("MENSAGEM", "Não há mensagens de aviso.");
					rowsMensagens.add(columns);
				}
				// Each bus error becomes a row with its message, or "Erro em: ClassName." when the
				// message is null. Without bus errors and without earlier errors, a "Não há
				// mensagens de erro." row is added.
				if (!barramento.getErros().isEmpty()) {
					Iterator errosIte = barramento.getErros().iterator();

					while (errosIte.hasNext()) {
						Exception e = (Exception) errosIte.next();
						e.printStackTrace();
						String mensagem = e.getMessage() == null ? "Erro em: " + e.getClass().getSimpleName() + "." : e.getMessage();
						columns = new HashMap();
						columns.put("NUNOTA", nuNota);
						columns.put("MENSAGEM", mensagem);
						rowsErros.add(columns);
						notasComErros.add(nuNota);
					}
				} else if (!notasComErros.contains(nuNota)) {
					columns = new HashMap();
					columns.put("NUNOTA", nuNota);
					columns.put("MENSAGEM", "Não há mensagens de erro.");
					rowsErros.add(columns);
				}
			}

			serviceCtx.getBodyElement().setAttribute("pedidosConfirmados", String.valueOf(pedidosConfirmadas.size()));
			// Without header rows the method returns after setting the count, with no PDF.
			if (rowsPrincipal.isEmpty()) {
				return;
			}

			// The main report and its two subreports are loaded from the web application's report
			// resources and compiled on every call.
			JasperReport report = JasperReportsUtils.compileReport(JRXmlLoader.load(serviceCtx.getServletContext().getResourceAsStream("WEB-INF/resources/reports/validacoesPedidos.jrxml")));
			JasperReport subReportAvisos = JasperReportsUtils.compileReport(JRXmlLoader.load(serviceCtx.getServletContext().getResourceAsStream("WEB-INF/resources/reports/validacoesPedidos_sub_avisos.jrxml")));
			JasperReport subReportErros = JasperReportsUtils.compileReport(JRXmlLoader.load(serviceCtx.getServletContext().getResourceAsStream("WEB-INF/resources/reports/validacoesPedidos_sub_erros.jrxml")));

			// The header rows are the main data source; the message rows, error rows and compiled
			// subreports are passed as report parameters.
			Map parametrosRelatorio = new HashMap();
			JRMapCollectionDataSource jrDs = new JRMapCollectionDataSource(rowsPrincipal);
			parametrosRelatorio.put("DS_AVISOS", rowsMensagens);
			parametrosRelatorio.put("DS_ERROS", rowsErros);
			parametrosRelatorio.put("SUBREPORT_AVISOS", subReportAvisos);
			parametrosRelatorio.put("SUBREPORT_ERROS", subReportErros);
			parametrosRelatorio.put("PDIR_MODELO", MGECoreParameter.getParameter("os.diretorio.modelos"));
			JasperPrint jasperPrint = JasperFillManager.fillReport(report, parametrosRelatorio, jrDs);
			// The PDF bytes become the raw answer data.
			byte[] pdf = JasperExportManager.exportReportToPdf(jasperPrint);
			serviceCtx.setResponseData(pdf);
		} catch (JRException e) {
			// Report failures get their own COM_E00157 message; other exceptions go through
			// MGEModelException.throwMe.
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00157", new MGEModelException("Ocorreu um erro ao gerar o relatório de avisos e erros da validação de pedidos:\n\n" + e.getMessage()));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	// Validações realizadas para validar a data de um faturamento retroativo

	public void validaDtFaturamentoRetroativa(ServiceContext serviceCtx) throws MGEModelException {
		// Checks an invoicing date against today and answers <dtFat validada pedirGerente
		// mensagem>. Today or later is valid. An earlier date, with retroactive invoicing allowed,
		// needs a user whose manager types include "E", otherwise pedirGerente is set. Without
		// that permission, only TIPMOV "V" can pass, and only when no "V" or "D" note was invoiced
		// after that day.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();

			Element faturamento = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "faturamento");
			Timestamp dtFaturamento = XMLUtils.getRequiredAttributeAsTimestamp(faturamento, "dtFat");
			String tipMovDest = XMLUtils.getRequiredAttributeAsString(faturamento, "tipMovDest");
			// The time of day is cleared, so a date on today with any time counts as today and not
			// as retroactive.
			dtFaturamento = new Timestamp(TimeUtils.clearTime(dtFaturamento.getTime()));

			boolean isDtRetro = dtFaturamento.getTime() < TimeUtils.getToday();

			boolean validado = true;
			boolean pedirGerente = false;
			String mensagem = null;

			if (isDtRetro) {

				boolean fatRetro = (Boolean) MGECoreParameter.getParameter("com.permite.fat.data.retroativa");

				if (fatRetro) {
					DynamicVO usuVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", AuthenticationInfo.getCurrent().getUserID());
					String tiposDeGerente = UsuarioUtil.getTiposDeGerente(usuVO.asBigDecimal("CODUSU"));
					if (tiposDeGerente.indexOf("E") < 0) {
						validado = false;
						pedirGerente = true;
					}
				} else {
					if ("V".equals(tipMovDest)) {

						jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

						NativeSql queDtMax = new NativeSql(jdbc);
						queDtMax.appendSql("SELECT MAX(DTFATUR) ");
						queDtMax.appendSql("FROM TGFCAB CAB ");
						queDtMax.appendSql("WHERE CAB.DTFATUR > :DTFAT ");
						queDtMax.appendSql("AND CAB.TIPMOV IN ('V','D') ");
						// The bound limit is the end of the chosen day, so notes invoiced later on
						// that same day do not count as later invoicing.
						queDtMax.setNamedParameter("DTFAT", new Timestamp(TimeUtils.getDayEnd(dtFaturamento.getTime())));

						Timestamp maiorDtfat = null;
						ResultSet rset = queDtMax.executeQuery();

						if (rset.next()) {
							maiorDtfat = rset.getTimestamp(1);
						}

						if (maiorDtfat != null) {
							if (maiorDtfat.getTime() > dtFaturamento.getTime()) {
								mensagem = "Existe faturamento posterior a esta data!";
								validado = false;
							}
						}
					} else {
						// Retroactive dates for any destination TIPMOV other than "V" are refused
						// outright when the permission is off.
						mensagem = "Data anterior a data do servidor!";
						validado = false;
					}
				}
			}

			Element dtFat = new Element("dtFat");
			XMLUtils.setAttibuteValue(dtFat, "validada", validado);
			XMLUtils.setAttibuteValue(dtFat, "pedirGerente", pedirGerente);

			if (StringUtils.getEmptyAsNull(mensagem) != null) {
				XMLUtils.setAttibuteValue(dtFat, "mensagem", mensagem);
			}

			serviceCtx.getBodyElement().addContent(dtFat);


		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}

	// Obtem permissões da tela
	public void getPermissoesSeguranca(ServiceContext serviceCtx) throws MGEModelException {
		// Each child of <params> carries an access code as text; the answer lists each code with
		// hasAccess "S" or "N" for the logged user.
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element params = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "params");

			final Collection<Element> siglasList = params.getChildren();
			final Element acessos = new Element("acessos");

			for (final Element sig : siglasList) {
				String strSigla = XMLUtils.getContentAsString(sig);
				final BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
				final String hasAccess = UsuarioUtil.AcessosCadastroUsuario.permitirSigla(strSigla, codUsuLogado, dwfEntityFacade) ? "S" : "N";
				Element sigla = new Element("sigla");
				XMLUtils.addAttributeElement(sigla, "id", strSigla);
				XMLUtils.addAttributeElement(sigla, "hasAccess", hasAccess);
				acessos.addContent(sigla);
			}

			serviceCtx.getBodyElement().addContent(acessos);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Shortcut for the TP alias without the user-group branches: five placeholders.
	 */
	private String criterioRestricaoTOP() {
		return criterioRestricaoTOP("TP", false);
	}

	/**
	 * Builds the restriction fragment. A TOP is kept when no 'N' restriction names the given code
	 * for the given type, and either the TOP has no 'S' restriction of that type or one of them
	 * names the code. With addGrupoUsuario, each part also considers type 'O' restrictions on the
	 * user's group, written with TPO directly and adding two placeholders. Finally every "TP." is
	 * rewritten to the requested alias.
	 */
	private String criterioRestricaoTOP(String alias, boolean addGrupoUsuario) {
		StringBuffer sql = new StringBuffer();
		sql.append(" AND NOT EXISTS (SELECT 1 FROM TGFREP R WHERE R.CODTIPOPER = TP.CODTIPOPER AND R.CODCOLREST = ? AND R.RESTRICAO = 'N' AND R.TIPREST = ? ");
		if (addGrupoUsuario) {
			sql.append(" UNION ALL SELECT 1 FROM TGFREP R INNER JOIN TSIUSU USU ON USU.CODGRUPO = R.CODCOLREST WHERE R.CODTIPOPER = TPO.CODTIPOPER AND USU.CODUSU = ? AND R.RESTRICAO = 'N' AND R.TIPREST = 'O'");
		}
		sql.append(" ) AND ( ");
		sql.append("   NOT EXISTS (SELECT 1 FROM TGFREP E WHERE E.CODTIPOPER = TP.CODTIPOPER AND E.RESTRICAO = 'S' AND E.TIPREST = ?");
		if (addGrupoUsuario) {
			sql.append("   UNION ALL SELECT 1 FROM TGFREP E WHERE E.CODTIPOPER = TPO.CODTIPOPER AND E.RESTRICAO = 'S' AND E.TIPREST = 'O'");
		}
		sql.append(" ) ");
		sql.append("   OR EXISTS (SELECT 1 FROM TGFREP EA WHERE EA.CODTIPOPER = TP.CODTIPOPER AND EA.CODCOLREST = ? AND EA.RESTRICAO = 'S' AND EA.TIPREST = ?");
		if (addGrupoUsuario) {
			sql.append("   UNION ALL SELECT 1 FROM TGFREP R INNER JOIN TSIUSU USU ON USU.CODGRUPO = R.CODCOLREST WHERE R.CODTIPOPER = TPO.CODTIPOPER  AND USU.CODUSU = ? AND R.RESTRICAO = 'S' AND R.TIPREST = 'O'");
		}
		sql.append("  )) ");
		StringUtils.replaceString("TP.", alias + ".", sql, true);
		return sql.toString();
	}
	
	/**
	 * Marks the container transaction rollback-only before rethrowing, so the work of the failing
	 * call is not committed.
	 */
	private void throwMGEModelException(Exception e) throws MGEModelException {
        this.sessionContext.setRollbackOnly();
        MGEModelException.throwMe(e);
    }

	/**
	 * Marks items of a note as cut by setting QTDCONFERIDA to what remains to be delivered. An
	 * empty or missing <itens> list means every item of the note; otherwise only the listed
	 * sequences are cut. Notes whose TOP has TIPATUALWMS "B" and that use WMS are refused with
	 * COM_E00784.
	 */
	public void cortarItens(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			Element corteElement = ctx.getRequestBody().getChild("corte");
			Element itensElem = corteElement.getChild("itens");
			Map<BigDecimal, Object> itensACortar = new HashMap<>();
			if (itensElem != null) {
				for (Element item : (List<Element>) itensElem.getChildren()) {
					// Only the keys matter; sequences are checked with containsKey.
					itensACortar.put(XMLUtils.getContentAsBigDecimal(item), null);
				}
			}

			BigDecimal numeroNota = XMLUtils.getRequiredAttributeAsBigDecimal(corteElement, "numeroNota");
			FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ?", numeroNota);

			DynamicVO cabVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {numeroNota});
			DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
			if ("B".equals(topVO.asString("TIPATUALWMS"))) {
				if (WmsHelper.notaUsaWMS(cabVO)) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00784",
							new Exception("Nota enviada ao WMS não pode sofrer corte de produtos.") );
				}
			}

			Collection<PersistentLocalEntity> itensNota = dwfFacade.findByDynamicFinder(finder);

			for (PersistentLocalEntity itemEntity : itensNota) {
				DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

				if ( (!itensACortar.isEmpty() && !itensACortar.containsKey(itemVO.asBigDecimal("SEQUENCIA"))) ) {
					continue;
				}

				DynamicVO produtoVO = itemVO.asDymamicVO("Produto");

				BigDecimal qtdNegociada = itemVO.asBigDecimalOrZero("QTDNEG");
				BigDecimal qtdEntregue = itemVO.asBigDecimalOrZero("QTDENTREGUE");
				// The remaining quantity is QTDNEG minus QTDENTREGUE, so 10 negotiated and 4
				// delivered give 6; the minimum grouping rule is checked against it before
				// anything is written.
				BigDecimal qtdConferida = qtdNegociada.subtract(qtdEntregue);

				ComercialUtils.validaAgrupamentoMinimoNoCorte(produtoVO, qtdConferida.doubleValue());

				// Only a positive remainder is written; with zero or a negative remainder the VO
				// is saved unchanged.
				if (qtdConferida.doubleValue() > 0) {
					itemVO.setProperty("QTDCONFERIDA", qtdConferida);
				}

				itemEntity.setValueObject((EntityVO) itemVO);
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.sessionContext);
        } finally {
			JapeSession.close(hnd);
        }
    }
	/**
	 * Undoes a cut by setting QTDCONFERIDA to zero for each sequence listed as a child of <corte
	 * nunota>. Each item is found by its (nunota, sequence) key, and a lookup failure rolls back
	 * the whole call.
	 */
	public void limparCorte(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			Element param = ctx.getRequestBody().getChild("corte");

			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nunota");

			for (Object item : param.getChildren()) {
				Element sequenciaElem = (Element) item;

				BigDecimal sequencia = XMLUtils.getContentAsBigDecimal(sequenciaElem);
				PersistentLocalEntity itemEntity = dwfFacade.findEntityByPrimaryKey("ItemNota", new Object[]{
						nuNota, sequencia});
				DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
				itemVO.setProperty("QTDCONFERIDA", BigDecimal.ZERO);
				itemEntity.setValueObject((EntityVO) itemVO);
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.sessionContext);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Clears the pending flag of one item only when it is still pending; an item that is not
	 * pending or does not exist is left alone without error.
	 */
	public void marcarItemNotaNaoPendente(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			Element param = ctx.getRequestBody().getChild("params");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nuNota");
			BigDecimal sequencia = XMLUtils.getRequiredAttributeAsBigDecimal(param, "sequencia");
			Collection<PersistentLocalEntity> itemNota = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(
					new FinderWrapper("ItemNota",
					"this.NUNOTA = ? AND this.SEQUENCIA = ? AND this.PENDENTE = 'S'",
					new Object[] { nuNota, sequencia }));

			if(!itemNota.isEmpty()){
				PersistentLocalEntity itemEntity = (PersistentLocalEntity) itemNota.iterator().next();
				DynamicVO iteVO = (DynamicVO) itemEntity.getValueObject();
				iteVO.setProperty("PENDENTE", "N");
				itemEntity.setValueObject((EntityVO) iteVO);
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.sessionContext);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Clears the pending flag for a comma-separated list of sequences of one order; a missing
	 * itens attribute is rejected with COM_E00159.
	 */
	public void marcarItensNotaNaoPendentes(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			Element pedido = XMLUtils.getRequiredChild(ctx.getRequestBody(), "pedido");
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(pedido, "nuNota");
			String itens = XMLUtils.getAttributeAsString(pedido, "itens");


			if(itens == null){
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00159",
						new Exception("Selecione um ou mais itens na grade!"));
			}
			String[] itensList = itens.split(",");
			String justificativa = XMLUtils.getAttributeAsString(pedido, "justificativa");
			Boolean paramJustificativa = MGECoreParameter.getParameterAsBoolean("com.justifica.status.item.pendente");
			Boolean possuiItensPendentes = true;
			// When the parameter requires a justification, the text is put in a session property
			// before the item updates.
			if (paramJustificativa && justificativa != null) {
				JapeSession.putProperty("br.com.meldaria.mgecom.just.item.pendente", justificativa);
			}
			for(int i = 0; i < itensList.length; i++){
				// Entries are parsed with Integer.parseInt, so "1,2,5" works and a non-integer
				// entry throws, which rolls back the whole call.
				BigDecimal sequencia = BigDecimal.valueOf(Integer.parseInt(itensList[i]));
				Collection<PersistentLocalEntity> itemNota = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(
						new FinderWrapper("ItemNota",
								"this.NUNOTA = ? AND this.SEQUENCIA = ? AND this.PENDENTE = 'S'",
								new Object[] { nuNota, sequencia }));
				if(!itemNota.isEmpty()){
					PersistentLocalEntity itemEntity = (PersistentLocalEntity) itemNota.iterator().next();
					DynamicVO iteVO = (DynamicVO) itemEntity.getValueObject();
					iteVO.setProperty("PENDENTE", "N");
					itemEntity.setValueObject((EntityVO) iteVO);
				} else {
					// With justification on, any listed item that is not pending leads to a client
					// event at the end; items not pending are otherwise skipped silently.
					if (paramJustificativa) {
						possuiItensPendentes = false;
					}
				}
			}
			if (!possuiItensPendentes) {
				ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.msg.nao.possui.itens.pendentes", new Element("campoSelecionadoNaoPendente"));
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.sessionContext);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Supplies cancellation data. With more than one cancelled note, it refuses a group
	 * cancellation of authorised NFS-e that the city rules do not allow. It then returns the hours
	 * since the protocol date, the allowed reason length and the note company's city cancellation
	 * settings.
	 */
	public void getInfoCancelamento(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
		    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			long qtdHorasNeg = 0;

			Element notasCanceladas = XMLUtils.SimpleXPath.selectSingleNode(ctx.getRequestBody(), ".//notasCanceladas");
			Element notas = XMLUtils.SimpleXPath.selectSingleNode(ctx.getRequestBody(), ".//notas");
			Timestamp dhProt = XMLUtils.getAttributeAsTimestamp(notas, "dtProt");
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(notas, "nuNota");

		    if (notasCanceladas != null) {
			    Collection<Element> notasParaCancelar = XMLUtils.SimpleXPath.selectNodes(notasCanceladas, "nunota");

			    // The group checks apply only with two or more <nunota> entries; a single note
			    // skips them.
			    if(notasParaCancelar != null && notasParaCancelar.size() > 1) {
				    ArrayList<BigDecimal> listNunota = new ArrayList<>();

				    for (Element nota : notasParaCancelar) {
					    listNunota.add(XMLUtils.getContentAsBigDecimal(nota));
				    }
					StringBuilder sqlTipoCancelamentoNfse = new StringBuilder();
					sqlTipoCancelamentoNfse.append("SELECT CAB.NUNOTA");
					sqlTipoCancelamentoNfse.append("    , CAB.VLRNOTA");
					sqlTipoCancelamentoNfse.append("    , CID.TIPCANCNFSE");
					sqlTipoCancelamentoNfse.append("    , CID.VLRLIMCANCNFSE");
					sqlTipoCancelamentoNfse.append("     FROM TGFCAB CAB");
					sqlTipoCancelamentoNfse.append("        LEFT JOIN TSIEMP EMP ON  CAB.CODEMP = EMP.CODEMP");
					sqlTipoCancelamentoNfse.append("        LEFT JOIN TSICID CID ON CID.CODCID = EMP.CODCID");
					// Rows whose city type is '1' are excluded by the SQL, so the loop sees only
					// other types. Type "2" fails when the note value exceeds the city limit, e.g.
					// limit 1000 and value 1500; any other type fails outright with COM_E00160.
					sqlTipoCancelamentoNfse.append("        WHERE CID.TIPCANCNFSE <> '1'");
					sqlTipoCancelamentoNfse.append("                AND STATUSNFSE = 'A'");
					sqlTipoCancelamentoNfse.append("                AND ");
					sqlTipoCancelamentoNfse.append(SQLUtils.buildINClauseByValues("CAB.NUNOTA", listNunota));
					PreparedStatement queryTipoCancelamentoNFSe = jdbc.getPreparedStatement(sqlTipoCancelamentoNfse.toString());
					ResultSet rsTipoCancelamentoNFSe = queryTipoCancelamentoNFSe.executeQuery();
					while (rsTipoCancelamentoNFSe.next()) {
						String tipoCancelamentoNFSe = rsTipoCancelamentoNFSe.getString("TIPCANCNFSE");
						BigDecimal vlrLimiteCancelmaneto = BigDecimalUtil.getValueOrZero(rsTipoCancelamentoNFSe.getBigDecimal("VLRLIMCANCNFSE"));
						BigDecimal vlrNota = BigDecimalUtil.getValueOrZero(rsTipoCancelamentoNFSe.getBigDecimal("VLRNOTA"));
						if (!"2".equals(tipoCancelamentoNFSe)
							|| "2".equals(tipoCancelamentoNFSe) && vlrNota.compareTo(vlrLimiteCancelmaneto) > 0) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00160",
								new Exception("A NFS-e " + rsTipoCancelamentoNFSe.getBigDecimal("NUNOTA").toString()
									+ " não pode ser cancelada em grupo."));
						}
					}
			    }
		    }

		    // dhDifDate is the hour difference between now and dtProt, or 0 when dtProt is absent.
		    if (dhProt != null) {
			    Timestamp tstampAtual = new Timestamp(System.currentTimeMillis());
			    qtdHorasNeg = TimeUtils.getDifferenceInHour(tstampAtual, dhProt);
		    }

		    DynamicVO empVO = null;
		    String tipoCancelamentoNFSe = null;
		    String cidade = null;
		    String valorMaximo = null;
		    boolean ehCancelamentoNFSeManual = false;

		    if (nuNota != null) {
				DecimalFormat decimalFormat = new DecimalFormat("#,##0.00");
			    DynamicVO cabVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {nuNota});
			    empVO = cabVO.asDymamicVO("Empresa");
			    tipoCancelamentoNFSe = ComercialUtils.getTipoCancelamentoNFSe(cabVO);
			    ehCancelamentoNFSeManual = ComercialUtils.ehCancelamentoNFSeManual(cabVO);
			    cidade = empVO.asString("Cidade.NOMECID");
				// The city limit is formatted with pattern "#,##0.00" using the default locale's
				// symbols; 1234.5 becomes 1,234.50 under a locale that uses a period as decimal
				// separator.
				valorMaximo = decimalFormat.format(empVO.asBigDecimalOrZero("Cidade.VLRLIMCANCNFSE").doubleValue());
		    }
			// quantidade de caracteres aceita no motivo de cancelamento para a empresa
		    int motCancelamentoSize = NFSeHelpper.getMotCancelamentoSize(empVO);
		    // empresa sem conector de NFS-e: permite 500 caracteres (padrão)
			if(empVO != null && "N".equals(empVO.asString("EmpresaFinanceiro.CONECTORNFSE"))) {
				// Companies with CONECTORNFSE "N" get 500 characters, replacing what NFSeHelpper
				// returned; without nuNota, empVO is null and only the helper's value is used.
				motCancelamentoSize = 500;
			}
			
			ctx.getBodyElement().setAttribute("dhDifDate", String.valueOf(qtdHorasNeg));
			ctx.getBodyElement().setAttribute("motCancelamentoSize", String.valueOf(motCancelamentoSize));
			// A null type is sent as "0"; cidade and valorMaximo are sent as empty text when no
			// note was given.
			ctx.getBodyElement().setAttribute("tipoCancelamentoNFSe", (tipoCancelamentoNFSe == null ? "0" : tipoCancelamentoNFSe));
			ctx.getBodyElement().setAttribute("ehCancelamentoNFSeManual", (ehCancelamentoNFSeManual ? "S" : "N"));
			ctx.getBodyElement().setAttribute("cidade", StringUtils.getNullAsEmpty(cidade));
			ctx.getBodyElement().setAttribute("valorMaximo", StringUtils.getNullAsEmpty(valorMaximo));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Answers possuiPedidoComTopDAV true as soon as one listed order uses a TOP version with
	 * BASENUMERACAO 'A'; the join on DHTIPOPER picks the TOP version recorded in the order header.
	 */
	public void verificaPedidoComTopDAV(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
		    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element pedidos = XMLUtils.getRequiredChild(ctx.getRequestBody(), "pedidos");
			boolean possuiPedidoDAV = false;
			NativeSql queCabTop = null;
			try {
				queCabTop = new NativeSql(jdbc);
				queCabTop.setReuseStatements(true);
				queCabTop.appendSql("SELECT 1 FROM TGFCAB C");
				queCabTop.appendSql(" INNER JOIN TGFTOP T ON(C.CODTIPOPER = T.CODTIPOPER AND C.DHTIPOPER = T.DHALTER)");
				queCabTop.appendSql(" WHERE NUNOTA = :NUNOTA AND T.BASENUMERACAO='A'");
				for(Iterator pedidoIterator = pedidos.getChildren("pedido").iterator(); pedidoIterator.hasNext();){
					Element pedido = (Element) pedidoIterator.next();
					BigDecimal nunota = XMLUtils.getContentAsBigDecimal(pedido);
					queCabTop.setNamedParameter("NUNOTA", nunota);
					ResultSet rsTop = queCabTop.executeQuery();
					if(rsTop.next()){
						possuiPedidoDAV = true;
						break;
					}
				}
			} finally {
				NativeSql.releaseResources(queCabTop);
			}
			Element resultado = new Element("resultado");
			resultado.setAttribute("possuiPedidoComTopDAV", String.valueOf(possuiPedidoDAV));
			ctx.getBodyElement().addContent(resultado);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.sessionContext);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}

	/**
	 * Checks that the selected notes either all require WMS scheduling or none do, and returns
	 * exibeCamposAgendamentoWms accordingly; with PORTALIMPORTACAO, a missing note fails with a
	 * localized message.
	 */
	public void preValidacaoEnviaRecebimentoWms(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element notas = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");
			List<BigDecimal> notasExigeAngedamento = new ArrayList<BigDecimal>();
			for (Element nota : (List<Element>) notas.getChildren("nota")) {
				BigDecimal nunota = XMLUtils.getContentAsBigDecimal(nota);
				DynamicVO cabVO = null;
				try {
					cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{ nunota });
				} catch (FinderException e) {
					if(XMLUtils.getAttributeAsBoolean(notas, "PORTALIMPORTACAO")) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00161",
								new Exception(I18nServerSideBundle.getString("msgNotaDeveExistirPortalCompras", SelecaoDocumentoSPBean.class)));
					}
				}
				DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
				if(topVO.asBoolean("EXIGEAGENDAWMS")) {
					notasExigeAngedamento.add(nunota);
				}
			}
			// Mixed selections fail: three notes of which one requires scheduling give a count of
			// 1, which is neither 0 nor 3.
			if(notasExigeAngedamento.size() > 0 && notasExigeAngedamento.size() != notas.getChildren().size()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00162",
						new Exception("Selecione apenas notas que exijam agendamento de WMS ou apenas notas que não exijam agendamentos."));
			}
			boolean exibeCamposAgendamentoWms = (notasExigeAngedamento.size() > 0);
			XMLUtils.addAttributeElement(ctx.getBodyElement(), "exibeCamposAgendamentoWms", String.valueOf(exibeCamposAgendamentoWms));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Envia o recebimento das notas informadas para o WMS. <br>
	 * RequestBody (XML) Ex: <notas> <nota>1</nota> <recebimento data="..."
	 * doca="1" veiculo="0" transportadora="0"/> </notas> <br>
	 * Saida (XML): o resultado do processamento do envio.
	 *
	 * @param ctx
	 *            - XML
	 */
	public void enviaRecebimentoWms(ServiceContext ctx) throws MGEModelException {
		// Transaction properties from the optional <txProperties> child are applied before
		// WmsHelper processes the receipt. doca is required, veiculo and transportadora default to
		// zero, and the helper's result element becomes the answer.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element notas = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");

			CACHelper.setupTxProperties(notas.getChild("txProperties"));

			List<BigDecimal> listNuNota = new ArrayList<BigDecimal>();
			for (Element nota : (List<Element>) notas.getChildren("nota")) {
				listNuNota.add(XMLUtils.getContentAsBigDecimal(nota));
			}

			Element recebimentoElem = notas.getChild("recebimento");
			Date dataRecebimento = XMLUtils.getAttributeAsTimestamp(recebimentoElem, "data");
			BigDecimal docaRecebimento = XMLUtils.getRequiredAttributeAsBigDecimal(recebimentoElem, "doca");
			BigDecimal veiculoRecebimento = XMLUtils.getAttributeAsBigDecimalOrZero(recebimentoElem, "veiculo");
			BigDecimal transportadoraRecebimento = XMLUtils.getAttributeAsBigDecimalOrZero(recebimentoElem,
					"transportadora");
			Element result = WmsHelper.processaEnvioRecebimentoWms(jdbc, dwfEntityFacade, listNuNota, dataRecebimento,
					docaRecebimento, veiculoRecebimento, transportadoraRecebimento);

			// The flag is set in the session after the helper returns.
			JapeSession.putProperty("br.mgewms.enviando.recebimento.wms", Boolean.TRUE);

			ctx.getBodyElement().addContent(result);

		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, sessionContext);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Exclui toda a liberação negociação orçamentaria de uma nota. <br>
	 * RequestBody (XML) <br>
	 * Saida (XML) Ex: <qtdExcluidas>1</qtdExcluidas>
	 * 
	 * @param ctx
	 *            - XML
	 */
	public void excluirLibNegOrc(ServiceContext ctx) throws MGEModelException {
		// Removes the Transferencia rows of a note after two guards: a confirmed note (status "L")
		// is refused unless its TIPMOV is "C", and a note that appears in TGFVAR as NUNOTAORIG of
		// a different note is refused as already invoiced. The answer gives the number of removed
		// rows.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			Element cabecalho = XMLUtils.getRequiredChild(ctx.getRequestBody(), "CABECALHO");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(cabecalho, "NUNOTA");

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			DynamicVO cabecalhoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

			// Não é possível excluir o vínculo de nota já confirmada (exceto TIPMOV 'C')
			if ("L".equals(cabecalhoVO.asString("STATUSNOTA")) && (!"C".equals(cabecalhoVO.asString("TIPMOV")))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00163",
						new Exception(
								I18nServerSideBundle.getString("msgNotaConfirmadaLibNegOrc",
										SelecaoDocumentoSPBean.class)));
			}
			
			ResultSet rsVarValExcLib = null;
			try {
				// Verifica se o pedido já foi faturado (variação com origem nesta nota)
				NativeSql queVarValExcLib = new NativeSql(jdbc);

				queVarValExcLib.appendSql("SELECT DISTINCT NUNOTA");
				queVarValExcLib.appendSql(" FROM TGFVAR");
				queVarValExcLib.appendSql(" WHERE NUNOTAORIG = :NUNOTA AND NUNOTA <> NUNOTAORIG");

				queVarValExcLib.setNamedParameter("NUNOTA", nuNota);

				rsVarValExcLib = queVarValExcLib.executeQuery();

				if (rsVarValExcLib.next()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00164",
							new Exception(
									I18nServerSideBundle.getString("msgPedidoJaFaturadoLibNegOrc",
											SelecaoDocumentoSPBean.class)));
				}
			} finally {
				JdbcUtils.closeResultSet(rsVarValExcLib);
			}

			// removeByCriteria returns the number of removed rows, which may be 0.
			int qtdExcluidas = dwfEntityFacade
					.removeByCriteria(new FinderWrapper("Transferencia", "this.NUNOTA = ?", nuNota));

			XMLUtils.addContentElement(ctx.getBodyElement(), "qtdExcluidas", qtdExcluidas);

		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, sessionContext);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Aprova o faturamento com base no parametro passado CABECALHO.NUNOTA,
	 * registrando uma conferência quando ainda não existir. <br>
	 * RequestBody (XML) Ex: <CABECALHO NUNOTA="14"/>
	 *
	 * @param ctx
	 *            - XML
	 */
	public void aprovarFaturamentoSemConferencia(ServiceContext ctx) throws MGEModelException {
		// Sets APROVADO "S" on a confirmed note that is not yet approved. For TIPMOV other than
		// "T", it also creates a barcode conference record when none exists, keyed by the negated
		// note number.
		JapeSession.SessionHandle hnd = null;

		try {
			Element cabecalho = XMLUtils.getRequiredChild(ctx.getRequestBody(), "CABECALHO");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(cabecalho, "NUNOTA");

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();

			PersistentLocalEntity cabecalhoEntity = (PersistentLocalEntity) dwfEntityFacade
					.findEntityByPrimaryKey("CabecalhoNota", nuNota);

			DynamicVO cabecalhoVO = (DynamicVO) cabecalhoEntity.getValueObject();

			if (!"L".equals(cabecalhoVO.asString("STATUSNOTA"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00165",
						new Exception(
								I18nServerSideBundle.getString("msgNotaSelConfPrimeiro",
										SelecaoDocumentoSPBean.class)));
			}
			if ("S".equals(cabecalhoVO.asString("APROVADO"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00166",
						new Exception(
								I18nServerSideBundle.getString("msgNotaJaAprovConferencia",
										SelecaoDocumentoSPBean.class)));
			}
			// The change stays in the VO until setValueObject at the end, after the optional
			// conference has been created.
			cabecalhoVO.setProperty("APROVADO", "S");

			if (!"T".equals(cabecalhoVO.asString("TIPMOV"))) {
				// Conferences of this kind use -NUNOTA as NUCONF, so note 14 looks for NUCONF -14;
				// a null result counts as not yet conferred.
				BigDecimal jaConferido = (BigDecimal) NativeSql.getBigDecimal("1", "TGFCON", "NUCONF = ? ",
						new Object[] { nuNota.negate() });

				if (BigDecimal.ZERO.equals(BigDecimalUtil.getValueOrZero(jaConferido))) {
					// Cria a conferência quando ainda não existe
					DynamicVO conferenciaPedidoVO = (DynamicVO) dwfEntityFacade
							.getDefaultValueObjectInstance("ConferenciaPedido");

					// The new record has sequence 1, the note number as barcode text, the current
					// user and time, and TIPOCONF "B".
					conferenciaPedidoVO.setProperty("NUCONF", nuNota.negate());
					conferenciaPedidoVO.setProperty("SEQUENCIA", BigDecimal.ONE);
					conferenciaPedidoVO.setProperty("CODBARRA", String.valueOf(nuNota));
					conferenciaPedidoVO.setProperty("CODUSU", ((AuthenticationInfo) ctx.getAutentication()).getUserID());
					conferenciaPedidoVO.setProperty("DHCONF", new Timestamp(System.currentTimeMillis()));
					conferenciaPedidoVO.setProperty("TIPOCONF", "B");

					dwfEntityFacade.createEntity("ConferenciaPedido", (EntityVO) conferenciaPedidoVO);
				}
			}
			// Atualiza a entidade com os dados modificados

			cabecalhoEntity.setValueObject((EntityVO) cabecalhoVO);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, sessionContext);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Throws COM_E00167 if any listed note is an order (TIPMOV 'P') with MODENTREGA 'F', 'M' or
	 * 'P' whose TOP version lacks FATFORAPLANENT 'S'; otherwise it returns without effect.
	 */
	private void validaPedidoPlanejamentoEntrega(JdbcWrapper jdbc, List<?> notas) throws Exception {
		NativeSql sqlNotasPlanejamento = null;
		ResultSet rset = null;

		try {
			sqlNotasPlanejamento = new NativeSql(jdbc);
			sqlNotasPlanejamento.appendSql(" SELECT CAB.NUNOTA, CAB.MODENTREGA, CAB.TIPMOV ");
			sqlNotasPlanejamento.appendSql(" \tFROM TGFCAB CAB ");
			sqlNotasPlanejamento.appendSql(" \tWHERE CAB.NUNOTA IN ( ");

			Iterator<?> ite = notas.iterator();

			while (ite.hasNext()) {
				Element notaElement = (Element) ite.next();
				BigDecimal nunota = XMLUtils.getRequiredContentAsBigDecimal(notaElement);
				// Note numbers are written into the IN list as text separated by ", ", so notes 10
				// and 11 give "IN ( 10, 11)".
				sqlNotasPlanejamento.appendSql(nunota.toString());

				if (ite.hasNext()) {
					sqlNotasPlanejamento.appendSql(", ");
				}
			}
			sqlNotasPlanejamento.appendSql(")");
			sqlNotasPlanejamento.appendSql(" \t  AND CAB.TIPMOV = 'P'");
			// NULLVALUE maps a missing MODENTREGA to a blank, which is not in the list, so notes
			// without a delivery mode pass.
			sqlNotasPlanejamento.appendSql(" \t  AND NULLVALUE(CAB.MODENTREGA, ' ') IN ('F', 'M', 'P')");
			sqlNotasPlanejamento.appendSql(" \t  AND NOT EXISTS (SELECT 1");
			sqlNotasPlanejamento.appendSql(" \t   \t\t\t\t  FROM TGFTOP T ");
			sqlNotasPlanejamento.appendSql(" \t   \t\t\t\t  WHERE T.CODTIPOPER = CAB.CODTIPOPER ");
			sqlNotasPlanejamento.appendSql(" \t   \t\t\t\t  \t\tAND T.DHALTER = CAB.DHTIPOPER");
			sqlNotasPlanejamento.appendSql(" \t   \t\t\t\t  \t\tAND T.FATFORAPLANENT = 'S') ");

			rset = sqlNotasPlanejamento.executeQuery();

			if (rset.next()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00167", new Exception("Não é possível faturar pedidos que possuam Modalidade de Entrega igual a 'porta-a-porta', 'multientrega' ou 'multientrega faturar para' e não possuam marcação 'Permitir faturamento fora do planejamento de entrega' na top. Os mesmos devem ser planejados antes de faturados através da rotina 'Planejamento de Entrega'."));
			}

		} finally {
			NativeSql.releaseResources(sqlNotasPlanejamento);
			JdbcUtils.closeResultSet(rset);
		}

	}

	/**
	 * Exibe uma mensagem com o motivo de bloqueio, se o parceiro estiver bloqueado.
	 * 
	 * <br>
	 * Entrada <br>
	 * <width="200"><b>Campo</b></td> <width="500"><b>Descricao</b></td>
	 * </tr>
	 * <tr>
	 * <td>notas</td>
	 * <td>A lista de todas as notas a serem processadas.</td>. *
	 * 
	 * <br>
	 * Saida <br>
	 * <width="200"><b>Campo</b></td> <width="500"><b>Descricao</b></td>
	 * </tr>
	 * <tr>
	 * <td>mensagens</td>
	 * <td>Lista de mensagens com os motivos de bloqueios, se houver, dos
	 * parceiros.</td>.
	 * 
	 * @param ctx
	 * @throws Exception
	 */

	public void exibirMsgBloqueio(ServiceContext ctx) throws Exception {
		// Returns <mensagens> with one <mensagem nuNota parceiro> for each note whose partner has
		// a non-empty block reason, the text being that reason. Notes with unblocked partners add
		// nothing, and the element is returned even when empty.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element notasElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");
			List<?> notasList = notasElem.getChildren("nota");

			Element msgs = new Element("mensagens");
			Iterator<?> ite = notasList.iterator();
			while (ite.hasNext()) {
				Element msg = new Element("mensagem");
				Element notaElement = (Element) ite.next();
				BigDecimal nunota = XMLUtils.getRequiredContentAsBigDecimal(notaElement);
				DynamicVO notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nunota);

				DynamicVO parcVO = notaVO.asDymamicVO("Parceiro");

				if (StringUtils.getEmptyAsNull(parcVO.asString("MOTBLOQ")) != null) {
					msg.setAttribute("nuNota", String.valueOf(notaVO.asBigDecimal("NUNOTA")));
					msg.setAttribute("parceiro", parcVO.asString("NOMEPARC"));
					msg.setText(parcVO.asString("MOTBLOQ"));
					msgs.addContent(msg);
				}
			}
			ctx.getBodyElement().addContent(msgs);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Verifica quais notas estão dentro do período de tolerância para
	 * cancelamento, comparando os prazos de cancelamento da empresa (TGFEMP).
	 * 
	 * Entrada: <notasCanceladas> com elementos <nunota> - números únicos das notas TGFCAB.NUNOTA
	 * 
	 * Saida: <notasComTolerancia>355, 2087.</notasComTolerancia> e <existeNotasComTolerancia>
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	public void verificaNotasComTolerancia(ServiceContext ctx) throws Exception {
		// Detaches <notasCanceladas> from the request, reads its <nunota> values and answers with
		// the tolerance list text and a flag that is true when that text is not empty.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element notasCanceladas = (Element) XMLUtils.getRequiredChild(ctx.getRequestBody(), "notasCanceladas").detach();
			Collection<BigDecimal> notas = XMLUtils.getChildrenContentAsBigDecimalCollection(notasCanceladas, "nunota");
			
			String notasComTolerancia = getNotasComTolerancia(jdbc, notas);
			
			XMLUtils.addContentElement(ctx.getBodyElement(), "notasComTolerancia", notasComTolerancia);
			XMLUtils.addContentElement(ctx.getBodyElement(), "existeNotasComTolerancia", Boolean.valueOf(!StringUtils.isEmpty(notasComTolerancia)));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Selects notes whose age in hours, counted from DHPROTOC or else DTNEG, is past the company's
	 * regular cancellation limit but still within its tolerance limit, and returns their numbers
	 * as "355, 2087." or an empty string.
	 */
	private String getNotasComTolerancia(JdbcWrapper jdbc, Collection<BigDecimal> notas) throws Exception {
		StringBuffer notasForaPrazo = new StringBuffer();
		String result = "";
		NativeSql sql = null;
		ResultSet rset = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CAB.NUNOTA ");
			sql.appendSql("\tFROM TGFCAB CAB ");
			sql.appendSql("\t\tINNER JOIN TGFEMP EMP ON CAB.CODEMP = EMP.CODEMP ");
			sql.appendSql("\tWHERE ");
			sql.appendSql(SQLUtils.buildINClauseByValues("NUNOTA", notas));
			// Example: with PRZREGCANNOTA 24 and PRZTOLCANNOTA 48, a note protocolled 30 hours ago
			// is listed, while one at 20 or 50 hours is not. Missing limits count as 0, which
			// lists nothing.
			sql.appendSql("\t\tAND (CAST(DBDATE() - NULLVALUE(CAB.DHPROTOC, CAB.DTNEG) AS FLOAT) * 24)  > NULLVALUE(EMP.PRZREGCANNOTA, 0) ");
			sql.appendSql("\t\tAND (CAST(DBDATE() - NULLVALUE(CAB.DHPROTOC, CAB.DTNEG) AS FLOAT) * 24) <= NULLVALUE(EMP.PRZTOLCANNOTA, 0) ");

			rset = sql.executeQuery();

			while (rset.next()) {
				notasForaPrazo.append(rset.getBigDecimal("NUNOTA").toString() + ", ");
			}
			
			if (!StringUtils.isEmpty(notasForaPrazo)) {
				// Drops the trailing ", " and adds a period.
				result = notasForaPrazo.substring(0, notasForaPrazo.length() - 2) + ".";
			}
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
		}

		return result;
	}

    /**
     * Lists TOPs for the selection popup from queTopsMaisUtilizadas.sql, bound to the user's
     * locale, the screen context, the user and a start date for recent use. Certification-centre
     * and restriction fragments are inserted at their markers. It can also list the TGFLAY layouts
     * for a TIPMOV and module.
     */
    public void getDataForTopPopup(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Element paramsElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "params");

            String criteria = paramsElem.getAttributeValue("criteria");
            String context = paramsElem.getAttributeValue("context");
            boolean loadLayouts = "true".equals(paramsElem.getAttributeValue("loadLayouts"));

            // Carrega Tops recentes
            Timestamp diaInicial = new Timestamp(TimeUtils.getToday());
            int qtdDias = MGECoreParameter.getParameterAsInt("mgecom.dias.para.tops.recentes");

            // With mgecom.dias.para.tops.recentes set to 7, the start date is today minus seven
            // days; 0 or less keeps today.
            if (qtdDias > 0) {
                diaInicial = new Timestamp(TimeUtils.add(diaInicial.getTime(), -qtdDias, Calendar.DAY_OF_MONTH));
            }

            NativeSql sql = new NativeSql(jdbc);
            sql.loadSql(SelecaoDocumentoSPBean.class, "queTopsMaisUtilizadas.sql");
            sql.setNamedParameter("LOCALE", AuthenticationInfo.getCurrent().getLocale().toUpperCase());
            sql.setNamedParameter("CONTEXT", context);
            sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
            sql.setNamedParameter("DATEINI", diaInicial);
            
            BigDecimal codUsuLogado = ((AuthenticationInfo) serviceCtx.getAutentication()).getUserID();
            BigDecimal codParcUsuLogado = ((AuthenticationInfo) serviceCtx.getAutentication()).getCodParc();
            
            // The extra positional parameters are collected in the order of these calls: centre
            // rules, then user restriction, then partner restriction.
            Collection<Object> params = new ArrayList<Object>();
            
            appendRegrasCentralNew(codUsuLogado, params, sql.getSqlBuf());
            
            appendRestricaoTopNew(codUsuLogado, params, sql.getSqlBuf(), "U");


            if (codParcUsuLogado != null) {
            	appendRestricaoTopNew(codParcUsuLogado, params, sql.getSqlBuf(), "A");
            }
            
            sql.addParameter(params);

            // A non-empty criteria is wrapped as " AND (criteria)" and placed at the
            // ${ADITIONAL_CRITERIA} comment; an empty one leaves the marker as it is.
            if (StringUtils.isNotEmpty(criteria)) {
                criteria = " AND (" + criteria + ")";
                sql.replaceSQLComment("${ADITIONAL_CRITERIA}", criteria);
            }

            ResultSet rset = null;
            rset = sql.executeQuery();

            Element response = new Element("response");
            Element tops = new Element("tops");

            while (rset.next()) {
                Element top = new Element("top");
                top.setAttribute("CODTIPOPER", rset.getString("CODTIPOPER"));
                top.setAttribute("DESCROPER", rset.getString("DESCROPER") != null ? rset.getString("DESCROPER")
                        : "");
                top.setAttribute("GRUPO", rset.getString("GRUPO") != null ? rset.getString("GRUPO") : "");
                top.setAttribute("TIPOMOVIMENTO",
                        rset.getString("TIPOMOVIMENTO") != null ? rset.getString("TIPOMOVIMENTO") : "");
                tops.addContent(top);
            }

            response.addContent(tops);

            // Carrega layouts de acordo com o tipMov e modulo
            if(loadLayouts) {
                // Layouts are read only when loadLayouts is exactly "true", and are ordered by
                // description.
                String tipMov = paramsElem.getAttributeValue("tipMov");
                String modulo = paramsElem.getAttributeValue("modulo");
    
                sql = new NativeSql(jdbc);
                sql.appendSql("SELECT * FROM TGFLAY WHERE TIPMOV = :TIPMOV AND MODULO = :MODULO ORDER BY DESCRICAO");
                sql.setNamedParameter("TIPMOV", tipMov);
                sql.setNamedParameter("MODULO", modulo);
               
                rset = sql.executeQuery();
    
                Element layouts = new Element("layouts");
    
                while (rset.next()) {
                    Element layout = new Element("layout");
                    layout.setAttribute("NULAYOUT", rset.getString("NULAYOUT"));
                    layout.setAttribute("DESCRICAO", rset.getString("DESCRICAO") != null ? rset.getString("DESCRICAO")
                            : "");
                    layouts.addContent(layout);
                }
    
                response.addContent(layouts);
            }
            serviceCtx.getBodyElement().addContent(response);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

	/**
	 * Reads the filter attributes of <parametro> into a DadosConsultaInutilizacao and returns the
	 * matching rows as <numeracoes>; all filters are optional, and errors mark the transaction
	 * rollback-only.
	 */
	public void consultaInutilizacaoNumeracao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametro");

			DadosConsultaInutilizacao dadosInutilizacao = new DadosConsultaInutilizacao();
			dadosInutilizacao.tipoAmbiente = XMLUtils.getAttributeAsBigDecimal(parametros, "tipoAmbiente");
			dadosInutilizacao.dtInicio = XMLUtils.getAttributeAsTimestamp(parametros, "dtInicio");
			dadosInutilizacao.dtFim = XMLUtils.getAttributeAsTimestamp(parametros, "dtFim");
			dadosInutilizacao.tipoLivro = XMLUtils.getAttributeAsString(parametros, "tipoLivro");
			dadosInutilizacao.codEmpresa = XMLUtils.getAttributeAsBigDecimal(parametros, "empresa");
			dadosInutilizacao.codModDoc = XMLUtils.getAttributeAsBigDecimal(parametros, "codModDoc");
			dadosInutilizacao.serie = XMLUtils.getAttributeAsBigDecimal(parametros, "serie");
			dadosInutilizacao.notaInicial = XMLUtils.getAttributeAsBigDecimal(parametros, "notaInicial");
			dadosInutilizacao.notaFinal = XMLUtils.getAttributeAsBigDecimal(parametros, "notaFinal");

			hnd = JapeSession.open();

			Element numeracoes = buscarNumeracoes(dadosInutilizacao);

			ctx.getBodyElement().addContent(numeracoes);

		} catch (Exception e) {
			throwMGEModelException(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the ARMTIPAPU value of the given TOP inside <tipApurArm><tipApurArm>.
	 */
	public void getBuscarTipoApuracaoArm(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		Element tipApur = new Element("tipApurArm");
		try {
			hnd = JapeSession.open();

			EntityFacade entity = EntityFacadeFactory.getDWFFacade();
			jdbc = entity.getJdbcWrapper();
			jdbc.openSession();

			// recupera parâmetros do cabeçalho da tela
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");

			// recupera parâmetros passados do formulário
			BigDecimal codTipOper = XMLUtils.getAttributeAsBigDecimal(param, "codTipOper");
			// consulta o campo ARMTIPAPU da tabela TGFTOP de acordo com a TOP selecionada
			String tipMovArm = NativeSql.getString("TGFTOP.ARMTIPAPU ", "TGFTOP", " TGFTOP.CODTIPOPER = ?", codTipOper);

			XMLUtils.addContentElement(tipApur, "tipApurArm", tipMovArm);
			ctx.getBodyElement().addContent(tipApur);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Builds the TGFINU query one filter at a time, joining the company and user names, and maps
	 * each row to a <numeracao> element with formatted dates and readable environment and
	 * entry/exit labels. The JDBC session is closed in finally.
	 */
	private Element buscarNumeracoes(DadosConsultaInutilizacao dadosInutilizacao) throws Exception {

		JdbcWrapper jdbc = null;
		try {

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			Element numeracoesElement = new Element("numeracoes");

			NativeSql query = new NativeSql(jdbc);

			query.appendSql(
					"SELECT INU.*, EMP.RAZAOSOCIAL, USU.NOMEUSU FROM TGFINU INU, TSIEMP EMP, TSIUSU USU WHERE EMP.CODEMP = INU.CODEMP AND USU.CODUSU = INU.CODUSU");

			// Environment filter: null or 1 accepts rows with TPAMBNFE 1 or null, 2 accepts only
			// 2, and any other value, such as TipoAmbiente.AMBOS, adds no environment filter.
			if (dadosInutilizacao.tipoAmbiente == null || dadosInutilizacao.tipoAmbiente.intValue() == TipoAmbiente.PRODUCAO) {
				query.appendSql(" AND (INU.TPAMBNFE IS NULL OR INU.TPAMBNFE = :TPAMBNFE)");
				query.setNamedParameter("TPAMBNFE", BigDecimal.valueOf(TipoAmbiente.PRODUCAO));
			} else if (dadosInutilizacao.tipoAmbiente.intValue() == TipoAmbiente.HOMOLOGACAO) {
				query.appendSql(" AND INU.TPAMBNFE = :TPAMBNFE");
				query.setNamedParameter("TPAMBNFE", BigDecimal.valueOf(TipoAmbiente.HOMOLOGACAO));
			}

			if (dadosInutilizacao.dtInicio != null) {
				query.appendSql(" AND INU.DTMOV >= :DATINI");
				query.setNamedParameter("DATINI", dadosInutilizacao.dtInicio);
			}

			if (dadosInutilizacao.dtFim != null) {
				query.appendSql(" AND INU.DTMOV <= :DATFIM");
				query.setNamedParameter("DATFIM", dadosInutilizacao.dtFim);
			}

			if (dadosInutilizacao.codEmpresa != null) {
				query.appendSql(" AND INU.CODEMP = :CODEMP");
				query.setNamedParameter("CODEMP", dadosInutilizacao.codEmpresa);
			}

			if (dadosInutilizacao.codModDoc != null) {
				query.appendSql(" AND INU.CODMODDOC = :CODMODDOC");
				query.setNamedParameter("CODMODDOC", dadosInutilizacao.codModDoc);
			}

			if (dadosInutilizacao.serie != null) {
				query.appendSql(" AND INU.SERIENOTA = :SERIENOTA");
				query.setNamedParameter("SERIENOTA", dadosInutilizacao.serie);
			}

			// Number bounds apply only when greater than zero, so 0 leaves that end open.
			if (dadosInutilizacao.notaInicial != null && BigDecimal.ZERO.compareTo(dadosInutilizacao.notaInicial) < 0) {
				query.appendSql(" AND INU.NUMNOTA >= :NUMNOTAINI");
				query.setNamedParameter("NUMNOTAINI", dadosInutilizacao.notaInicial);
			}

			if (dadosInutilizacao.notaFinal != null && BigDecimal.ZERO.compareTo(dadosInutilizacao.notaFinal) < 0) {
				query.appendSql(" AND INU.NUMNOTA <= :NUMNOTAFIM");
				query.setNamedParameter("NUMNOTAFIM", dadosInutilizacao.notaFinal);
			}

			// tipoLivro filters ENTSAI only for "S" or "E"; other values list both.
			if ("S".equals(dadosInutilizacao.tipoLivro) || "E".equals(dadosInutilizacao.tipoLivro)) {
				query.appendSql(" AND INU.ENTSAI = :ENTSAI");
				query.setNamedParameter("ENTSAI", dadosInutilizacao.tipoLivro);
			}

			query.appendSql(" ORDER BY INU.DTMOV, INU.NUMNOTA, INU.SERIENOTA, INU.CODMODDOC");

			// DTMOV is shown as day/month/year and DHPROTOC with a time using the hh pattern; null
			// timestamps become empty text.
			DateFormat ddMMyyyyhhmmss = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
			DateFormat ddMMyyyy = new SimpleDateFormat("dd/MM/yyyy");

			ResultSet result = null;

			try {
				result = query.executeQuery();

				while(result.next()) {
					Element numeracaoElement = new Element("numeracao");

					BigDecimal numNota = result.getBigDecimal("NUMNOTA");
					BigDecimal codEmp = result.getBigDecimal("CODEMP");
					String razaoSocial = result.getString("RAZAOSOCIAL");
					String serieNota = result.getString("SERIENOTA");
					BigDecimal codModDoc = result.getBigDecimal("CODMODDOC");
					String dtMov = (result.getTimestamp("DTMOV") != null) ? ddMMyyyy.format(result.getTimestamp("DTMOV")) : "";
					String motivo = result.getString("MOTIVO");
					String numProtoc = result.getString("NUMPROTOC");
					String dhProtoc = (result.getTimestamp("DHPROTOC") != null) ? ddMMyyyyhhmmss.format(result.getTimestamp("DHPROTOC")) : "";
					BigDecimal codUsu = result.getBigDecimal("CODUSU");
					String nomeUsu = result.getString("NOMEUSU");
					String tpAmbNFe = result.getString("TPAMBNFE");
					String entSai = result.getString("ENTSAI");

					XMLUtils.setAttibuteValue(numeracaoElement, "numNota", numNota);
					XMLUtils.setAttibuteValue(numeracaoElement, "codEmp", codEmp);
					XMLUtils.setAttibuteValue(numeracaoElement, "razaoSocial", razaoSocial);
					XMLUtils.setAttibuteValue(numeracaoElement, "serieNota", serieNota);
					XMLUtils.setAttibuteValue(numeracaoElement, "codModDoc", codModDoc);
					XMLUtils.setAttibuteValue(numeracaoElement, "dtMov", dtMov);
					XMLUtils.setAttibuteValue(numeracaoElement, "motivo", motivo);
					XMLUtils.setAttibuteValue(numeracaoElement, "numProtoc", numProtoc);
					XMLUtils.setAttibuteValue(numeracaoElement, "dhProtoc", dhProtoc);
					XMLUtils.setAttibuteValue(numeracaoElement, "codUsu", codUsu);
					XMLUtils.setAttibuteValue(numeracaoElement, "nomeUsu", nomeUsu);

					// TPAMBNFE "1" and "2" and ENTSAI "S" and "E" get readable labels; other or
					// null values leave the attribute unset.
					if (tpAmbNFe != null) {
						if (tpAmbNFe.equals("1")) {
							XMLUtils.setAttibuteValue(numeracaoElement, "tpAmbNFe", "Produção");
						} else if (tpAmbNFe.equals("2")) {
							XMLUtils.setAttibuteValue(numeracaoElement, "tpAmbNFe", "Homologação");
						}
					}

					if (entSai != null) {
						if (entSai.equals("S")) {
							XMLUtils.setAttibuteValue(numeracaoElement, "entSai", "Saída");
						} else if (entSai.equals("E")) {
							XMLUtils.setAttibuteValue(numeracaoElement, "entSai", "Entrada");
						}
					}

					numeracoesElement.addContent(numeracaoElement);
				}

			} finally {
				JdbcUtils.closeResultSet(result);
			}
			return numeracoesElement;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

	}

	/**
	 * Reads a note for CT-e generation from one source, chosen in this order: an existing nunota,
	 * an uploaded file key, a captcha-backed query through
	 * ImportacaoNfParaCteHelper.getDadosSefaz, or an access key received by e-mail. The helper's
	 * result element is added to the answer when one was produced.
	 */
	public void processarNotaFiscalParaCte(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element source = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			// paramsTela is detached from the request before it is handed to the helper.
			Element paramsTela = (Element) XMLUtils.getChild(source, "paramsTela").detach();
			Element confPreferencias = XMLUtils.getChild(source, "config");
			boolean isCaptcha = XMLUtils.getAttributeAsBoolean(source, "isCaptcha");
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(source, "nunota");
			String fileKey = XMLUtils.getAttributeAsString(source, "fileKey");
			boolean isEmail = XMLUtils.getAttributeAsBoolean(source, "isEmail");

			ImportacaoNfParaCteHelper importarNfParaCte = new ImportacaoNfParaCteHelper(paramsTela, confPreferencias, dwfEntityFacade);

			Element retorno = null;

			if (nuNota != null) {
				retorno = importarNfParaCte.processaDadosComInfoSistema(nuNota);
			} else if (!StringUtils.isEmpty(fileKey)) {
				Collection<Element> xmlList = ImportacaoXmlUtils.importarArquivo(fileKey, ctx);

				retorno = importarNfParaCte.processaDadosComXml(xmlList);
			} else if (isCaptcha) {
				JsonObject dadosSefaz = ImportacaoNfParaCteHelper.getDadosSefaz(source);

				if (dadosSefaz != null) {
					retorno = new Element("retorno");

					String statusConsulta = JsonUtils.getString(dadosSefaz, "statusConsulta");

					if (statusConsulta != null) {
						// With statusConsulta "S" and no captcha reload requested, the data is
						// processed. A cancellation is rethrown as COM_E00168, and any other
						// failure is reported in exceptionCaptcha instead of failing the call;
						// other statuses are only echoed back.
						if ("S".equals(statusConsulta) && !XMLUtils.getAttributeAsBoolean(source, "loadCaptcha")) {
							try {
								retorno = importarNfParaCte.processaDadosSefaz(dadosSefaz, retorno);
							} catch (ServiceCanceledException sce) {
								throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "COM_E00168", new ServiceCanceledException());
							} catch (Exception e) {
								retorno.setAttribute("exceptionCaptcha", e.getMessage());
							}
						} else {
							retorno.setAttribute("statusConsulta", statusConsulta);
						}
					}

					// The query's variable data and the loadCaptcha attribute are copied to the
					// result even when statusConsulta is null.
					ImportacaoNfParaCteHelper.setDadosVariaveisNoRetorno(retorno, dadosSefaz);

					retorno.setAttribute("loadCaptcha", XMLUtils.getAttributeAsString(source, "loadCaptcha"));
				}
			} else if (isEmail) {
				retorno = importarNfParaCte.processaDadosRecebidosPorEmail(XMLUtils.getAttributeAsString(source, "chaveAcesso"));
			}

			if (retorno != null) {
				ctx.getBodyElement().addContent(retorno);
			}

		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, sessionContext);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Generates a CT-e from the screen parameters and returns its NUNOTA. A null number from the
	 * helper is reported as COM_E00169 with rollback, and CENTRALNOTAS is echoed back when it was
	 * sent.
	 */
	public void gerarCTe(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element paramsTela = XMLUtils.getRequiredChild(ctx.getRequestBody(), "paramsTela");

			ImportacaoNfParaCteHelper importarXmlParaCte = new ImportacaoNfParaCteHelper(paramsTela, dwfEntityFacade);

			BigDecimal nuNota = importarXmlParaCte.gerarCte();

			if (nuNota == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00169", new Exception("Não foi possível concluir o processo."));
			}

			ctx.getBodyElement().setAttribute("NUNOTA", nuNota.toString());

			if (!StringUtils.isEmpty(paramsTela.getChildText("CENTRALNOTAS"))) {
				ctx.getBodyElement().setAttribute("CENTRALNOTAS", paramsTela.getChildText("CENTRALNOTAS"));
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, sessionContext);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Counts how often each user filters by each TOP. The work runs in an AsyncAction task with
	 * its own JapeSession, so the request returns once the task is queued. Only a failure to queue
	 * reaches the caller; failures inside the task are wrapped in IllegalStateException with
	 * COM_E00170.
	 */
	public void salvarTopsFiltradas(ServiceContext ctx) throws Exception {
		Element topsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "tops");

		AsyncAction.AsyncTask t = new AsyncAction.AsyncTask(String.format("Incluindo TOPs mais filtradas"), true, true);
		t.setTaskBody(new Runnable() {

			@Override
			public void run() {
				JapeSession.SessionHandle hnd = null;
				JdbcWrapper jdbc = null;
				try {
					hnd = JapeSession.open();
					EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
					jdbc = dwfEntityFacade.getJdbcWrapper();
					jdbc.openSession();

					if (topsElem != null) {
						List<Element> tops = topsElem.getChildren();

						for (Element top : tops) {
							BigDecimal codTipOper = XMLUtils.getAttributeAsBigDecimal(top, "CODTIPOPER");
							BigDecimal codusu = XMLUtils.getAttributeAsBigDecimal(top, "CODUSU");

							PersistentLocalEntity entity = null;
							try {
								// An existing (CODTIPOPER, CODUSU) row has QTDFILT increased by
								// one, so 4 becomes 5. A FinderException means there is no row
								// yet, and a new one is created with default values plus both
								// keys.
								entity = dwfEntityFacade.findEntityByPrimaryKey("TopsMaisFiltradas", new Object[] { codTipOper, codusu });

								DynamicVO vo = (DynamicVO) entity.getValueObject();
								BigDecimal qtdFilt = vo.asBigDecimal("QTDFILT");

								qtdFilt = qtdFilt.add(BigDecimal.ONE);

								vo.setProperty("QTDFILT", qtdFilt);
								entity.setValueObject((EntityVO) vo);

							} catch (FinderException f) {
								// registro ainda não existe: cria com os valores padrão
								DynamicVO vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TopsMaisFiltradas");
								vo.setProperty("CODTIPOPER", codTipOper);
								vo.setProperty("CODUSU", codusu);
								dwfEntityFacade.createEntity("TopsMaisFiltradas", (EntityVO) vo);
							}
						}
					}
				} catch (Exception e) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00170", new IllegalStateException(e));
				} finally {
					JdbcWrapper.closeSession(jdbc);
					JapeSession.close(hnd);
				}
			}
		});
		try {
			AsyncAction.addTask(t);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	/**
	 * Plain holder of the optional filters read by consultaInutilizacaoNumeracao and used by
	 * buscarNumeracoes; a null field means that filter is not applied.
	 */
	class DadosConsultaInutilizacao {

		BigDecimal tipoAmbiente;
		Timestamp dtInicio;
		Timestamp dtFim;
		String tipoLivro;

		BigDecimal codEmpresa;
		BigDecimal codModDoc;
		BigDecimal serie;
		BigDecimal notaInicial;
		BigDecimal notaFinal;
	}

	/**
	 * Environment codes compared with tipoAmbiente in buscarNumeracoes; AMBOS is not tested there,
	 * so it falls into the no-filter case.
	 */
	private interface TipoAmbiente {
		int PRODUCAO = 1;
		int HOMOLOGACAO = 2;
		int AMBOS = 3;
	}
}
