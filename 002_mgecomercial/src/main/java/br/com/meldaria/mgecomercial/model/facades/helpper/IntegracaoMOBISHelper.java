/*
 * Imports fixed-width text files into the commercial module. Order confirmations turn a Purchase
 * Order into a new Confirmed Order. Status reports adjust the Confirmed Order items. Shipping
 * invoices bill the Confirmed Orders into one invoice note. processarArquivos gathers new files
 * from an input folder and recorded files flagged for reprocessing, then sorts them by type so
 * confirmations run first. Each ArquivoMOBIS subclass parses its lines into Linha maps and imports
 * them order by order, each order in its own transaction. The outcomes collected in
 * RegistroImportacao objects are then written to log entities, the file is moved and errors are
 * queued as e-mail.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralFaturamento;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDFilaMensagemVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeMap;

import javax.ejb.FinderException;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Each instance reads its configuration, parameters and operation types once, in the constructor.
 * The inner file classes are non-static, so they share hnd, dwfEntityFacade, these fields and the
 * helper methods of the enclosing instance. A changed parameter therefore only takes effect for a
 * new instance.
 */
public class IntegracaoMOBISHelper {

    /**
     * Outer session handle. Every transaction block is started through its execWithTX. Inside the
     * block, a nested session is opened with JDBC connection reuse and closed again in finally.
     */
    private JapeSession.SessionHandle hnd;

    private EntityFacade dwfEntityFacade;

    /**
     * Root of the decoded configuration XML. It is null when the parameter is empty, and then
     * processarArquivos returns at once. Its attributes give the input folder, the processed
     * folder and the comma-separated list of e-mail addresses for error reports.
     */
    private Element configIntegracaoMOBISElement;

    /**
     * Amend codes that mark an item as not supplied or cancelled. Only the keys matter, since
     * every value is null and lookups use containsKey.
     */
    private Map<Object, Object> mapAmendCodesCancelarProduto;

    /**
     * Operation type records used to find and create notes: the Purchase Order type, the Confirmed
     * Order type and the invoice type. Each is null when its parameter is zero or the lookup
     * fails. The validarTOP* methods turn that null into an error only when an import actually
     * needs the type.
     */
    private DynamicVO topKiaPO;
    private DynamicVO topKiaCO;
    private DynamicVO topKiaInvoice;

    /**
     * Sort rank per file type, used by buildArquivos. Confirmations (1) run before status reports
     * (2) and sea and air invoices (3 and 4). The later types look up the Confirmed Orders and
     * link rows that confirmations create. Unknown files rank last.
     */
    private static Map<String, Integer> ordemArquivos = new HashMap<>();

    /**
     * Currency code written on every new Confirmed Order header. Its quote on the negotiation date
     * becomes VLRMOEDA, the factor by which file prices are multiplied.
     */
    private BigDecimal paramCodMoedaImportacaoKia;

    /**
     * Number of decimal places used to round converted unit prices (VLRUNIT). A missing parameter
     * gives 0 places.
     */
    private int paramDecimaisCusto;

    /**
     * Three-letter codes read from characters 3 to 5 of each file's header line. UNK is never read
     * from a file; it marks the placeholder built before the type is known.
     */
    private interface TipoArquivo {
        String UNKNOWN = "UNK";
        String ORDER_CONFIRMATION = "OFF";
        String ORDER_STATUS_REPORT = "OSR";
        String SHIPPING_INVOICE_AIR_FREIGHT = "IAV";
        String SHIPPING_INVOICE_SEA_FREIGHT = "INV";
    }

    static {
        ordemArquivos.put(TipoArquivo.ORDER_CONFIRMATION, 1);
        ordemArquivos.put(TipoArquivo.ORDER_STATUS_REPORT, 2);
        ordemArquivos.put(TipoArquivo.SHIPPING_INVOICE_SEA_FREIGHT, 3);
        ordemArquivos.put(TipoArquivo.SHIPPING_INVOICE_AIR_FREIGHT, 4);
        ordemArquivos.put(TipoArquivo.UNKNOWN, 5);
    }

    /**
     * Values kept in RegistroImportacao.status. They are written as text to IMPSTATUS of the log
     * item, where isOrderNumberProcessado parses them back.
     */
    private interface StatusImportacao {
        int OK = 1;
        int ERRO = 2;
    }

    public static final String RESOURCE_LOCK_ID = "br.com.meldaria.mgecomercial.model.facades.helpper.IntegracaoMOBISHelper";

    public static final String IGNORAR_VALIDACAO_PERMITE_COMPRA = "ignorar.validacao.permite.compra";

    /**
     * The configuration parameter holds Base64 text of an XML document. Its root is detached so
     * that it can be kept without the Document. Missing numeric parameters become zero, which
     * getTOP turns into a null operation type instead of an error. The cancel code map is built
     * last, and every import method relies on it.
     */
    public IntegracaoMOBISHelper(EntityFacade entityFacade, JapeSession.SessionHandle hnd) throws Exception {
        this.hnd = hnd;
        dwfEntityFacade = entityFacade;

        String configIntegracaoMOBIS = (String) MGECoreParameter.getParameter("config.integracao.mobis");
        if (StringUtils.getEmptyAsNull(configIntegracaoMOBIS) != null) {
            Document docConf = XMLUtils.buildDocumentFromString(new String(Base64Impl.decode(configIntegracaoMOBIS)));
            configIntegracaoMOBISElement = docConf.detachRootElement();
        }

        BigDecimal paramTopKiaPO = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("top.lancamento.pedido.po"));
        BigDecimal paramTopKiaCO = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("top.lancamento.pedido.co"));
        BigDecimal paramTopKiaInvoice = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("top.lancamento.pedido.iv"));
        paramCodMoedaImportacaoKia = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("moeda.importacao.pedido.kia"));

        paramDecimaisCusto = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.decimais.custo")).intValue();

        topKiaPO = getTOP(paramTopKiaPO);
        topKiaCO = getTOP(paramTopKiaCO);
        topKiaInvoice = getTOP(paramTopKiaInvoice);

        buildMapAmendCodesCancelarProduto();
    }

    /**
     * Splits the comma-separated parameter into map keys. Entries are not trimmed, so in "A1, B2"
     * the second key is " B2" with its leading space, and a file code "B2" does not match it. An
     * empty or missing parameter leaves the map empty, so then no amend code marks an item as not
     * supplied.
     */
    private void buildMapAmendCodesCancelarProduto() throws Exception {
        mapAmendCodesCancelarProduto = new HashMap<>();
        String paramListaAmendCodesCancelarProduto = (String) MGECoreParameter.getParameter("lista.amendcodes.cancela.produto");
        if (StringUtils.isNotEmpty(paramListaAmendCodesCancelarProduto)) {
            Object[] listaAmendCodesCancelarProduto = paramListaAmendCodesCancelarProduto.split(",");
            for (Object amendCodeCancelarProduto : listaAmendCodesCancelarProduto) {
                mapAmendCodesCancelarProduto.put(amendCodeCancelarProduto, null);
            }
        }
    }

    /**
     * Entry point. Without configuration it does nothing. A missing or invalid folder makes
     * buildArquivos throw, which ends the whole run before any file is imported. Problems inside
     * one file are stored on that file and do not stop the others.
     */
    public void processarArquivos() throws Exception {
        if (configIntegracaoMOBISElement == null) {
            return;
        }

        List<ArquivoMOBIS> arquivosMOBISList = buildArquivos();

        processar(arquivosMOBISList);
    }

    /**
     * Each file goes through four steps in this order. Parsing fills linhasParseadas, importing
     * turns the lines into RegistroImportacao entries, discarding frees the lines before the next
     * file, and registering writes the logs. Both session flags stay TRUE for the whole run and
     * are reset to FALSE in finally, even if a file throws.
     */
    private void processar(List<ArquivoMOBIS> arquivosMOBISList) throws Exception {
        JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
        JapeSession.putProperty(IGNORAR_VALIDACAO_PERMITE_COMPRA, Boolean.TRUE);
        try {
            for (ArquivoMOBIS arquivoMOBIS : arquivosMOBISList) {
                arquivoMOBIS.parseLines();
                arquivoMOBIS.importar();
                arquivoMOBIS.discardLines();
                registrarProcessamento(arquivoMOBIS);
            }
        } finally {
            JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.FALSE);
            JapeSession.putProperty(IGNORAR_VALIDACAO_PERMITE_COMPRA, Boolean.FALSE);
        }
    }

    /**
     * Writes the log records, moves the file and queues the error e-mail inside one transaction
     * with its own nested session. Any exception is only printed, so a failure while registering
     * one file never stops the following files.
     */
    private void registrarProcessamento(final ArquivoMOBIS arquivoMOBIS) {
        try {

            hnd.execWithTX(new JapeSession.TXBlock() {

                @Override
                public void doWithTx() throws Exception {
                    JapeSession.SessionHandle hnd = null;
                    JdbcWrapper jdbcWrapper = null;
                    try {
                        hnd = JapeSession.open();
                        hnd.setReuseJDBCConnection(true);
                        jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
                        jdbcWrapper.openSession();
                        // The log is written before the move. moverArquivo catches its own errors,
                        // so a failed move does not stop the e-mail, which is queued last.
                        gravarRegistroImportacao(arquivoMOBIS);
                        moverArquivo(arquivoMOBIS);
                        enviarNotificacoesErroPorEmail(arquivoMOBIS);
                    } finally {
                        JdbcWrapper.closeSession(jdbcWrapper);
                        JapeSession.close(hnd);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues an HTML e-mail only when the file has file-level messages or at least one order whose
     * status is ERRO. The body gives the file name, the processing date, the two counters, the
     * file messages and the per-order errors.
     */
    private void enviarNotificacoesErroPorEmail(ArquivoMOBIS arquivoMOBIS) throws Exception {

        String msgsPorOrderNumber = buildMsgsPorOrderNumber(arquivoMOBIS);
        if (arquivoMOBIS.msg.isEmpty() && msgsPorOrderNumber.isEmpty()) {
            return;
        }

        StringBuffer msgsArquivoBuff = new StringBuffer();
        for (String msg : arquivoMOBIS.msg) {
            msgsArquivoBuff.append(msg).append("<br>");
        }

        // Monta a mensagem
        StringBuffer msgBuff = new StringBuffer();
        msgBuff.append("Arquivo ").append(arquivoMOBIS.file.getName()).append("<br>");
        msgBuff.append("Data do processamento: ").append(TimeUtils.formataDDMMYYYY(TimeUtils.getNow())).append("<br>");
        msgBuff.append("--------------------------------------------------------------").append("<br>");
        msgBuff.append("Quantidade total de pedidos no arquivo: ").append(arquivoMOBIS.qtdTotPed).append("<br>");
        msgBuff.append("Quantidade de pedidos importada com sucesso: ").append(arquivoMOBIS.qtdTotPedImp).append("<br>");
        msgBuff.append("--------------------------------------------------------------").append("<br>");
        msgBuff.append("ERROS ENCONTRADOS").append("<br>");
        msgBuff.append(msgsArquivoBuff.toString()).append("<br>");
        msgBuff.append(msgsPorOrderNumber).append("<br>");

        // The configured list is lower-cased and split on commas, without trimming. The first
        // address becomes the recipient of a new MSDFilaMensagem row. codFila is the key assigned
        // when that row is created, and it links each further address as an MSDDestFilaMensagem
        // copy recipient. A list of three addresses gives one queue row and two copy rows.
        String[] listaEmails = XMLUtils.getRequiredAttributeAsString(configIntegracaoMOBISElement, "emailsParaErros").toLowerCase().split(",");
        BigDecimal codFila = null;
        for (Object email : listaEmails) {
            if (codFila == null) {
                MSDFilaMensagemVO filaVO = (MSDFilaMensagemVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem", MSDFilaMensagemVO.class);
                filaVO.setEMAIL(email.toString());
                filaVO.setCODCON(BigDecimal.ZERO);
                filaVO.setCODMSG(null);
                filaVO.setSTATUS("Pendente");
                filaVO.setTIPOENVIO("E");
                filaVO.setMAXTENTENVIO(BigDecimalUtil.valueOf(3L));
                filaVO.setASSUNTO("Relatório de importação MOBIS [" + arquivoMOBIS.file.getName() + "]");
                // Encoding the text to ISO-8859-1 and decoding it back keeps Latin-1 characters
                // unchanged. Characters outside that charset do not survive the round trip.
                filaVO.setMENSAGEM(new String(msgBuff.toString().getBytes("ISO-8859-1"), "ISO-8859-1").toCharArray());
                filaVO.setMIMETYPE("text/html");

                dwfEntityFacade.createEntity("MSDFilaMensagem", filaVO);
                codFila = filaVO.getCODFILA();
            } else {
                // Adicionando um novo e-mail para destinatários em cópia
                DynamicVO destinatariosCopia = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDDestFilaMensagem");
                destinatariosCopia.setProperty("CODFILA", codFila);
                destinatariosCopia.setProperty("EMAIL", email.toString());
                dwfEntityFacade.createEntity("MSDDestFilaMensagem", (EntityVO) destinatariosCopia);
            }
        }
    }

    /**
     * Only orders still in ERRO status are listed. Each gets a separator line, its order number
     * and one line per error message. An order that failed only because of warnings is listed with
     * its number but no message lines, because warnings are kept in avisoList and not in erroList.
     */
    private String buildMsgsPorOrderNumber(ArquivoMOBIS arquivoMOBIS) {
        StringBuffer result = new StringBuffer();
        for (RegistroImportacao registroImportacao : arquivoMOBIS.registrosImportacao) {
            if (registroImportacao.status == StatusImportacao.ERRO) {
                result.append("--------------------------------------------------------------").append("<br>");
                result.append("ORDER NUMBER: ").append(registroImportacao.orderNumber).append("<BR>");
                for (String msg : registroImportacao.erroList) {
                    result.append(msg).append("<br>");
                }
            }
        }

        return result.toString();
    }

    /**
     * Only new files are moved. A reprocessed file (nuImp set) was already read from the processed
     * folder. renameTo returns false when the move fails. That becomes a registered error, which
     * is only printed, so the file stays in the input folder and is read again on the next run.
     */
    private void moverArquivo(ArquivoMOBIS arquivoMOBIS) {
        if (arquivoMOBIS.nuImp != null) {
            return;
        }

        if (arquivoMOBIS.file == null) {
            return;
        }

        try {
            File pastaArquivosProcessados = new File(XMLUtils.getRequiredAttributeAsString(configIntegracaoMOBISElement, "pastaArquivosProcessados"));
            File newFile = new File(pastaArquivosProcessados, arquivoMOBIS.file.getName());
            // When the processed folder is the input folder, the target equals the source and no
            // rename is tried.
            if (!newFile.equals(arquivoMOBIS.file)) {
                boolean success = arquivoMOBIS.file.renameTo(newFile);
                if (!success) {
                    throw SKError.registry(TSLevel.ERROR, "COM_E00286", new Exception("Não foi possivel mover o arquivo " + arquivoMOBIS.file.getCanonicalPath() + " para " + newFile.getCanonicalPath()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the existing log record of a reprocessed file, or creates a new one with its type
     * and file name. QTDPROC counts the runs: null or 0 becomes 1 on the first run and grows by
     * one on each reprocessing. REPROCESSAR goes back to N, so getArquivosParaReProcessar skips
     * the file until the flag is set to S again. NUIMP, assigned on creation, is the key of the
     * per-order items written next.
     */
    private void gravarRegistroImportacao(ArquivoMOBIS arquivoMOBIS) throws Exception {
        PersistentLocalEntity registroImportacaoEntity = null;
        DynamicVO registroImportacaoVO = null;
        if (arquivoMOBIS.nuImp != null) {
            registroImportacaoEntity = dwfEntityFacade.findEntityByPrimaryKey("ImportacaoArquivoMOBIS", new Object[]{arquivoMOBIS.nuImp});
            registroImportacaoVO = ((DynamicVO) registroImportacaoEntity.getValueObject());
        } else {
            registroImportacaoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ImportacaoArquivoMOBIS");
            registroImportacaoVO.setProperty("TIPARQUIVO", arquivoMOBIS.tipo);
            registroImportacaoVO.setProperty("NOMEARQ", arquivoMOBIS.file.getName());
        }

        registroImportacaoVO.setProperty("ARQHEADER", arquivoMOBIS.header);
        registroImportacaoVO.setProperty("QTDPROC", BigDecimal.ONE.add(registroImportacaoVO.asBigDecimalOrZero("QTDPROC")));
        registroImportacaoVO.setProperty("QTDTOTPED", arquivoMOBIS.qtdTotPed);
        registroImportacaoVO.setProperty("QTDPEDIMP", arquivoMOBIS.qtdTotPedImp);
        registroImportacaoVO.setProperty("DHIMP", TimeUtils.getNow());
        registroImportacaoVO.setProperty("REPROCESSAR", "N");

        // MSG is cleared first, so a reprocessing run without messages does not keep the text of
        // the previous run.
        registroImportacaoVO.setProperty("MSG", null);

        String newMsg = buildMsg(arquivoMOBIS.msg);
        if (newMsg.length() > 0) {
            registroImportacaoVO.setProperty("MSG", newMsg.toCharArray());
        }

        if (registroImportacaoEntity != null) {
            registroImportacaoEntity.setValueObject((EntityVO) registroImportacaoVO);
        } else {
            dwfEntityFacade.createEntity("ImportacaoArquivoMOBIS", (EntityVO) registroImportacaoVO);
        }

        gravarItensRegistroImportacao(arquivoMOBIS, registroImportacaoVO.asBigDecimal("NUIMP"));
    }

    /**
     * Writes one ItemImportacaoMOBIS per order, or per order and invoice for shipping files, and
     * updates the row with the same key on reprocessing. The "'0' = ?" clause works as a wildcard.
     * For a confirmation, invoiceNumber is null, so "0" is passed, the clause is true and any
     * stored invoice matches. For a shipping record with invoice "INV1", the clause is false and
     * INVOICENUMBER must equal "INV1".
     */
    private void gravarItensRegistroImportacao(ArquivoMOBIS arquivo, BigDecimal nuImportacao) throws Exception {
        FinderWrapper finder = new FinderWrapper("ItemImportacaoMOBIS", "this.NUIMP = ? and this.ORDERNUMBER = ? and ('0' = ? OR this.INVOICENUMBER = ?)");

        for (RegistroImportacao registroImportacao : arquivo.registrosImportacao) {
            String invoiceNumber = (registroImportacao.invoiceNumber != null) ? registroImportacao.invoiceNumber : "0";
            finder.setFinderArguments(new Object[]{nuImportacao, registroImportacao.orderNumber, invoiceNumber, invoiceNumber});
            PersistentLocalEntity itemRegistroImportacaoEntity = null;
            DynamicVO itemRegistroImportacaoVO = null;
            Collection<PersistentLocalEntity> itemRegistroImportacaoList = dwfEntityFacade.findByDynamicFinder(finder);
            if (!itemRegistroImportacaoList.isEmpty()) {
                itemRegistroImportacaoEntity = itemRegistroImportacaoList.iterator().next();
                itemRegistroImportacaoVO = (DynamicVO) itemRegistroImportacaoEntity.getValueObject();
            } else {
                itemRegistroImportacaoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemImportacaoMOBIS");
                itemRegistroImportacaoVO.setProperty("NUIMP", nuImportacao);
                itemRegistroImportacaoVO.setProperty("ORDERNUMBER", registroImportacao.orderNumber);
                itemRegistroImportacaoVO.setProperty("INVOICENUMBER", registroImportacao.invoiceNumber);
            }

            // A note number stored by an earlier run is kept when this run did not reach one.
            if (registroImportacao.nuNota != null) {
                itemRegistroImportacaoVO.setProperty("NUNOTA", registroImportacao.nuNota);
            }

            // The status is stored as text: "1" for OK and "2" for error.
            itemRegistroImportacaoVO.setProperty("IMPSTATUS", String.valueOf(registroImportacao.status));
            itemRegistroImportacaoVO.setProperty("MSG", null);
            itemRegistroImportacaoVO.setProperty("LOG", null);

            // MSG holds warnings and errors under separate headings. LOG holds the full stack
            // traces that adicionarErro collected, so the short message and its trace stay
            // separate.
            StringBuffer sbMensagens = new StringBuffer();
            if (registroImportacao.temAviso()) {
                sbMensagens.append("-----AVISOS-----").append("\n");
                sbMensagens.append(buildMsg(registroImportacao.avisoList)).append("\n");
            }

            if (registroImportacao.temErro()) {
                sbMensagens.append("-----ERROS-----").append("\n");
                sbMensagens.append(buildMsg(registroImportacao.erroList));
            }

            if (sbMensagens.length() > 0) {
                itemRegistroImportacaoVO.setProperty("MSG", sbMensagens.toString().toCharArray());
            }

            String log = buildMsg(registroImportacao.logList);
            if (log.length() > 0) {
                itemRegistroImportacaoVO.setProperty("LOG", log.toCharArray());
            }

            if (itemRegistroImportacaoEntity != null) {
                itemRegistroImportacaoEntity.setValueObject((EntityVO) itemRegistroImportacaoVO);
            } else {
                dwfEntityFacade.createEntity("ItemImportacaoMOBIS", (EntityVO) itemRegistroImportacaoVO);
            }
        }
    }

    /**
     * Appends an exception message on a new line after any text already present.
     * processarSufixoItem uses it to carry the message of the exception it caught.
     */
    private void addMensagem(StringBuffer sb, Exception ex) {
        if (sb.length() > 0) {
            sb.append("\n");
        }
        sb.append(ex.getMessage());
    }

    /**
     * Joins the messages with a dashed separator between them, with none after the last one. An
     * empty list gives an empty string, which callers treat as no message.
     */
    private String buildMsg(List<String> msgList) throws Exception {
        StringBuffer result = new StringBuffer();
        Iterator<String> ite = msgList.iterator();
        while (ite.hasNext()) {
            result.append(ite.next());
            if (ite.hasNext()) {
                result.append("\n").append("---------------").append("\n");
            }
        }
        return result.toString();
    }

    /**
     * Files flagged for reprocessing are added before new files. Collections.sort is stable, so
     * within one type the reprocessed files still run first. The comparator needs a rank for every
     * tipo, and ordemArquivos has one for each of the five codes the subclasses set.
     */
    private List<ArquivoMOBIS> buildArquivos() throws Exception {
        List<ArquivoMOBIS> result = new ArrayList<>();

        result.addAll(getArquivosParaReProcessar());
        result.addAll(getArquivosParaProcessar());

        Collections.sort(result, new Comparator<ArquivoMOBIS>() {

            @Override
            public int compare(ArquivoMOBIS o1, ArquivoMOBIS o2) {
                return ordemArquivos.get(o1.tipo).compareTo(ordemArquivos.get(o2.tipo));
            }
        });

        return result;
    }

    /**
     * Finds log records flagged REPROCESSAR = 'S' and rebuilds each file from the processed folder
     * by its stored name. NUIMP is kept, so the existing record is updated and orders already
     * imported are skipped. A missing processed folder, or a plain file in its place, throws and
     * aborts the run.
     */
    private List<ArquivoMOBIS> getArquivosParaReProcessar() throws Exception {
        List<ArquivoMOBIS> result = new ArrayList<>();

        File pastaArquivosProcessados = new File(XMLUtils.getRequiredAttributeAsString(configIntegracaoMOBISElement, "pastaArquivosProcessados"));

        // Valida a pasta de Arquivos Processados
        if (!pastaArquivosProcessados.exists()) {
            throw SKError.registry(TSLevel.ERROR, "COM_E00288", new Exception("Pasta para Arquivos Processados " + pastaArquivosProcessados.getCanonicalPath() + " não existe."));
        }
        if (pastaArquivosProcessados.isFile()) {
            throw SKError.registry(TSLevel.ERROR, "COM_E00287", new Exception("Pasta para Arquivos Processados " + pastaArquivosProcessados.getCanonicalPath() + " é um arquivo."));
        }

        Collection<DynamicVO> importacaoArquivoVOList = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ImportacaoArquivoMOBIS", "this.REPROCESSAR = 'S'"));
        for (DynamicVO importacaoArquivoVO : importacaoArquivoVOList) {
            // If the stored file no longer exists, buildArquivo puts the problem in the file's msg
            // instead of throwing, so the record is still written back with that message and its
            // flag cleared.
            File file = new File(pastaArquivosProcessados, importacaoArquivoVO.asString("NOMEARQ"));
            ArquivoMOBIS arquivoMOBIS = buildArquivo(file);
            arquivoMOBIS.nuImp = importacaoArquivoVO.asBigDecimal("NUIMP");
            result.add(arquivoMOBIS);
        }
        return result;
    }

    /**
     * Accepts only files whose name ends in .txt, in any letter case. File.listFiles guarantees no
     * order, so files of the same type run in the order the file system returns them.
     */
    private List<ArquivoMOBIS> getArquivosParaProcessar() throws Exception {
        List<ArquivoMOBIS> result = new ArrayList<>();

        File pastaArquivosParaProcessar = new File(XMLUtils.getRequiredAttributeAsString(configIntegracaoMOBISElement, "pastaArquivosParaProcessar"));

        // Valida a pasta de Arquivos para Processar
        if (!pastaArquivosParaProcessar.exists()) {
            throw SKError.registry(TSLevel.ERROR, "COM_E00290", new Exception("Pasta de Arquivos Para Processar " + pastaArquivosParaProcessar.getName() + " não existe."));
        }
        if (pastaArquivosParaProcessar.isFile()) {
            throw SKError.registry(TSLevel.ERROR, "COM_E00289", new Exception("Pasta de Arquivos Para Processar " + pastaArquivosParaProcessar.getName() + " é um arquivo."));
        }

        FileFilter fileFilter = new FileFilter() {

            @Override
            public boolean accept(File file) {
                return file.getName().toLowerCase().endsWith(".txt");
            }
        };

        File[] files = pastaArquivosParaProcessar.listFiles(fileFilter);
        for (File file : files) {
            ArquivoMOBIS arquivoMOBIS = buildArquivo(file);
            result.add(arquivoMOBIS);
        }

        return result;
    }

    /**
     * Starts with a placeholder Arquivo of type UNK, so any failed check still gives back an
     * object that carries the file and the message. processar then skips parsing and importing,
     * because msg is not empty, but still logs, moves and reports the file. Only the header line
     * is read here; parseLines opens the file again later.
     */
    private ArquivoMOBIS buildArquivo(File file) throws Exception {
        ArquivoMOBIS arquivo = new Arquivo();

        Scanner fileScanner = null;
        try {
            arquivo.file = file;
            if (!file.exists()) {
                throw SKError.registry(TSLevel.ERROR, "COM_E00293", new Exception("Arquivo " + file.getName() + " não existe."));
            }
            if (!file.isFile()) {
                throw SKError.registry(TSLevel.ERROR, "COM_E00292", new Exception("Arquivo " + file.getName() + " é uma pasta."));
            }
            if (!file.canRead()) {
                throw SKError.registry(TSLevel.ERROR, "COM_E00291", new Exception("Arquivo " + file.getName() + " não pode ser lido."));
            }
            if (file.length() <= 0) {
                throw SKError.registry(TSLevel.ERROR, "COM_E00294", new Exception("Arquivo " + file.getName() + " está vazio (sem conteúdo)."));
            }

            fileScanner = new Scanner(file);

            String headerArquivo = fileScanner.nextLine();
            arquivo.header = headerArquivo;

            // The type is the three characters after the first two of the header, so a header that
            // starts with "XXOSR" becomes a status report. A header shorter than five characters
            // throws, and the message ends up on the placeholder.
            String tipoArquivo = headerArquivo.substring(2, 5);

            if (TipoArquivo.ORDER_CONFIRMATION.equals(tipoArquivo)) {
                // The placeholder is replaced by the subclass for this type. file and header are
                // set again because the new object starts empty.
                arquivo = new ArquivoOrderConfirmation();
                arquivo.file = file;
                arquivo.header = headerArquivo;
            } else if (TipoArquivo.ORDER_STATUS_REPORT.equals(tipoArquivo)) {
                arquivo = new ArquivoOrderStatusReport();
                arquivo.file = file;
                arquivo.header = headerArquivo;
            } else if (TipoArquivo.SHIPPING_INVOICE_AIR_FREIGHT.equals(tipoArquivo)) {
                arquivo = new ArquivoShippingInformationAirFreight();
                arquivo.file = file;
                arquivo.header = headerArquivo;
            } else if (TipoArquivo.SHIPPING_INVOICE_SEA_FREIGHT.equals(tipoArquivo)) {
                arquivo = new ArquivoShippingInformationSeaFreight();
                arquivo.file = file;
                arquivo.header = headerArquivo;
            } else {
                throw SKError.registry(TSLevel.ERROR, "COM_E00295", new Exception("Tipo de arquivo " + tipoArquivo + " inválido ou não suportado."));
            }
        } catch (Exception e) {
            arquivo.msg.add(e.getMessage());
            e.printStackTrace();
        } finally {
            if (fileScanner != null) {
                fileScanner.close();
            }
        }
        return arquivo;
    }

    /**
     * Groups lines by the value of one column and keeps each group in file order. The TreeMap
     * orders the groups by that value as text, so orders and invoices are imported in ascending
     * string order: "A10" comes before "A9".
     */
    private Map<String, List<Linha>> agruparLinhas(String coluna, List<Linha> linhas) throws Exception {
        Map<String, List<Linha>> result = new TreeMap<>();
        for (Linha linha : linhas) {
            String valorColuna = linha.columnAsString(coluna);
            if (!result.containsKey(valorColuna)) {
                result.put(valorColuna, new ArrayList<Linha>());
            }
            result.get(valorColuna).add(linha);
        }
        return result;
    }

    /**
     * Outcome of importing one order, or one order of one invoice. status starts as ERRO and
     * becomes OK only at the end of a successful import, so any exception or early exit leaves the
     * order counted as failed.
     */
    private class RegistroImportacao {

        String orderNumber;
        String invoiceNumber;
        BigDecimal nuNota;
        int status;
        List<String> erroList;
        List<String> logList;
        List<String> avisoList;

        public RegistroImportacao(String orderNumber) {
            this.orderNumber = orderNumber;
            erroList = new ArrayList<String>();
            status = StatusImportacao.ERRO;
            logList = new ArrayList<String>();
            avisoList = new ArrayList<String>();
        }

        public RegistroImportacao(String orderNumber, String invoiceNumber) {
            this(orderNumber);
            this.invoiceNumber = invoiceNumber;
        }

        /**
         * Each call adds the short message to erroList and the full stack trace to logList, so
         * both lists grow together.
         */
        public void adicionarErro(Exception ex) {
            erroList.add(ex.getMessage());

            // guarda o stack trace completo no log
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            logList.add(sw.toString());
        }

        public boolean temErro() {
            return !erroList.isEmpty();
        }

        public void adicionarAviso(String aviso) {
            avisoList.add(aviso);
        }

        public boolean temAviso() {
            return !avisoList.isEmpty();
        }
    }

    /**
     * Base of the file kinds. Subclasses give the fixed-width columns in buildLinha, the columns
     * that may be blank in getColumnsNullable, and the database work in importar. This class opens
     * and validates the file, converts the columns and keeps the counters.
     */
    private abstract class ArquivoMOBIS {

        /**
         * Key of the existing log record when reprocessing, null for a new file. When set,
         * importar skips orders already imported and moverArquivo leaves the file where it is.
         */
        BigDecimal nuImp;
        String header;
        /**
         * File-level messages. While this list is not empty, parseLines does nothing, so a file
         * that failed in buildArquivo or during parsing imports no order.
         */
        List<String> msg;
        /**
         * Counters for the e-mail and the log record: all orders seen, and orders imported with OK
         * status. Both start at zero and only grow.
         */
        BigDecimal qtdTotPed;
        BigDecimal qtdTotPedImp;
        /**
         * Parsed lines of the current file. They are filled by parseLines, read by importar and
         * cleared by discardLines.
         */
        List<Linha> linhasParseadas;
        List<RegistroImportacao> registrosImportacao;
        File file;
        String tipo;

        public ArquivoMOBIS() {
            msg = new ArrayList<String>();
            qtdTotPed = BigDecimal.ZERO;
            qtdTotPedImp = BigDecimal.ZERO;
            linhasParseadas = new ArrayList<Linha>();
            registrosImportacao = new ArrayList<RegistroImportacao>();
        }

        /**
         * Columns are 1-based. A start of 19 with a length of 8 reads characters 19 to 26, i.e.
         * substring(18, 26), and the value is trimmed. A line too short for the column gives null
         * instead of an exception. validarLinha then reports that null unless the column may be
         * blank.
         */
        protected String getColumnValueAsString(String linha, int inicio, int quantidade) throws Exception {
            String result = null;

            try {
                inicio--;
                result = linha.substring(inicio, inicio + quantidade).trim();
            } catch (Exception ex) {
            }

            return result;
        }

        protected BigDecimal getColumnValueAsBigDecimal(String linha, int inicio, int quantidade) throws Exception {
            return getColumnValueAsBigDecimal(linha, inicio, quantidade, 0);
        }

        /**
         * Parses the column and, when decimais is positive, shifts the decimal point. With
         * decimais 2, a column read as 1234 is divided by 100 and gives 12.34. Dividing by a power
         * of ten always terminates, so divide needs no rounding mode. Any parse failure gives
         * null.
         */
        protected BigDecimal getColumnValueAsBigDecimal(String linha, int inicio, int quantidade, int decimais) throws Exception {
            BigDecimal result = null;

            try {
                result = BigDecimalUtil.valueOf(getColumnValueAsString(linha, inicio, quantidade));
                if (decimais > 0) {
                    result = result.divide(BigDecimal.valueOf(Math.pow(10, decimais)));
                }
            } catch (Exception ex) {
            }

            return result;
        }

        /**
         * The column holds the date as year, month and day (yyyyMMdd). The three copies rearrange
         * it to ddMMyyyy for parsing, and clearTime drops the time part. A blank or malformed date
         * gives null.
         */
        protected Timestamp getColumnValueAsTimestamp(String linha, int inicio, int quantidade) throws Exception {
            Timestamp result = null;

            try {
                String data = getColumnValueAsString(linha, inicio, quantidade);
                data = StringUtils.copy(data, 7, 2) + StringUtils.copy(data, 5, 2) + StringUtils.copy(data, 1, 4);
                result = TimeUtils.clearTime(TimeUtils.toTimestamp(data, "ddMMyyyy"));
            } catch (Exception ex) {
            }
            return result;
        }

        /**
         * Every record adds one to qtdTotPed, and only OK records add one to qtdTotPedImp. Orders
         * skipped as already imported do not pass through here; they call the two counters
         * directly.
         */
        protected void addRegistroImportacao(RegistroImportacao registroImportacao) throws Exception {
            registrosImportacao.add(registroImportacao);
            addPedido();
            if (registroImportacao.status == StatusImportacao.OK) {
                addPedidoImportado();
            }
        }

        protected void addPedido() throws Exception {
            qtdTotPed = BigDecimal.ONE.add(qtdTotPed);
        }

        protected void addPedidoImportado() throws Exception {
            qtdTotPedImp = BigDecimal.ONE.add(qtdTotPedImp);
        }

        protected void addAllRegistroImportacao(List<RegistroImportacao> registrosImportacao) throws Exception {
            for (RegistroImportacao registroImportacao : registrosImportacao) {
                addRegistroImportacao(registroImportacao);
            }
        }

        /**
         * Rejects a line when any column not listed as optional came out null. A null map from
         * getColumnsNullable turns the check off completely, which is the case for shipping files.
         */
        private void validarLinha(Linha linha) throws Exception {
            // verificando se encontrou valor para todas as colunas.
            Map<String, Object> columnsNullable = getColumnsNullable();
            for (String columnName : linha.columnsName()) {
                if (columnsNullable != null && !columnsNullable.containsKey(columnName) && linha.getColumnValue(columnName) == null) {
                    throw SKError.registry(TSLevel.ERROR, "COM_E00296", new Exception("Não foi possivel obter valor válido para a coluna " + columnName));
                }
            }
        }

        public void discardLines() {
            linhasParseadas.clear();
        }

        /**
         * Does nothing when the file already has messages or has no file. Reading stops at a line
         * that starts with EOF, and later lines are ignored. The first invalid line clears
         * everything parsed so far and records one message, so a file is imported with all its
         * lines or with none.
         */
        public void parseLines() throws Exception {
            Scanner fileScanner = null;

            if ((!msg.isEmpty()) || (file == null)) {
                return;
            }

            try {
                fileScanner = new Scanner(file);

                fileScanner.nextLine(); // lendo Header.

                // A file with only a header counts as a structural error, not as an empty import.
                if (!fileScanner.hasNextLine()) {
                    throw SKError.registry(TSLevel.ERROR, "COM_E00297", new Exception("Estrutura do arquivo inválido. Não contém seção de linhas, apenas o Header."));
                }

                while (fileScanner.hasNextLine()) {
                    String linhaArquivo = fileScanner.nextLine();

                    if ("EOF".equals(linhaArquivo.substring(0, 3))) {
                        break;
                    }

                    Linha linha = buildLinha(linhaArquivo);
                    try {
                        validarLinha(linha);
                    } catch (Exception e) {
                        linhasParseadas.clear();
                        throw SKError.registry(TSLevel.ERROR, "COM_E00298", new Exception("Erro ao processar linha " + linhaArquivo + "\n\n" + e.getMessage()));
                    }
                    linhasParseadas.add(linha);
                }
            } catch (Exception e) {
                msg.add(e.getMessage());
            } finally {
                if (fileScanner != null) {
                    fileScanner.close();
                }
            }
        }

        protected abstract Linha buildLinha(String linhaArquivo) throws Exception;

        protected abstract void importar() throws Exception;

        /**
         * May return null to turn off per-column validation. Otherwise its keys name the columns
         * allowed to be null, and every other column is required.
         */
        protected abstract Map<String, Object> getColumnsNullable() throws Exception;
    }

    /**
     * Placeholder that buildArquivo creates before the type is known. It is kept when the type is
     * unknown or a check fails, and it parses and imports nothing.
     */
    private class Arquivo extends ArquivoMOBIS {

        public Arquivo() {
            super();
            tipo = TipoArquivo.UNKNOWN;
        }

        public Linha buildLinha(String linhaArquivo) throws Exception {
            return null;
        }

        public void importar() throws Exception {

        }

        @Override
        protected Map<String, Object> getColumnsNullable() throws Exception {
            return new HashMap<String, Object>();
        }
    }

    /**
     * Order confirmation. For each order number it creates a Confirmed Order from the matching
     * Purchase Order, makes CO items from the confirmed lines, and writes link rows in
     * ItemLigacaoConfirmedOrder between PO and CO items.
     */
    private class ArquivoOrderConfirmation extends ArquivoMOBIS {

        public ArquivoOrderConfirmation() {
            super();
            tipo = TipoArquivo.ORDER_CONFIRMATION;
        }

        /**
         * ETD is the only column that may be blank.
         */
        @Override
        protected Map<String, Object> getColumnsNullable() throws Exception {
            Map<String, Object> result = new HashMap<String, Object>();
            result.put("ETD", null);
            return result;
        }

        /**
         * unitPrice has two implied decimals, so a price field read as 1250 means 12.50. Quantity
         * and item number are whole numbers, and both dates use the yyyyMMdd layout.
         */
        @Override
        public Linha buildLinha(String linhaArquivo) throws Exception {
            Linha linha = new Linha();
            linha.setColumnValue("orderNumber", getColumnValueAsString(linhaArquivo, 1, 10));
            linha.setColumnValue("confirmedDate", getColumnValueAsTimestamp(linhaArquivo, 19, 8));
            linha.setColumnValue("lineItemNumber", getColumnValueAsBigDecimal(linhaArquivo, 68, 4));
            linha.setColumnValue("lineItemNumberSuffix", getColumnValueAsString(linhaArquivo, 72, 1));
            linha.setColumnValue("confirmedPartNumber", getColumnValueAsString(linhaArquivo, 73, 18));
            linha.setColumnValue("normalQuantity", getColumnValueAsBigDecimal(linhaArquivo, 104, 7));
            linha.setColumnValue("unitPrice", getColumnValueAsBigDecimal(linhaArquivo, 118, 7, 2));
            linha.setColumnValue("amendCode", getColumnValueAsString(linhaArquivo, 125, 2));
            linha.setColumnValue("ETD", getColumnValueAsTimestamp(linhaArquivo, 145, 8));
            return linha;
        }

        /**
         * Each order runs in its own transaction, so a failure in one order does not undo the
         * others. On reprocessing, orders whose log item is already OK are only counted and never
         * created again. That keeps a second run from making a duplicate Confirmed Order.
         */
        @Override
        public void importar() throws Exception {
            Map<String, List<Linha>> linhasGroupByOrderNumber = agruparLinhas("orderNumber", linhasParseadas);

            for (Map.Entry<String, List<Linha>> linhasSet : linhasGroupByOrderNumber.entrySet()) {
                String orderNumber = linhasSet.getKey();
                if ((nuImp != null) && isOrderNumberProcessado(nuImp, orderNumber)) {
                    addPedido();
                    addPedidoImportado();
                    continue;
                }

                final RegistroImportacao registroImportacao = new RegistroImportacao(orderNumber);

                try {
                    hnd.execWithTX(new JapeSession.TXBlock() {

                        @Override
                        public void doWithTx() throws Exception {
                            JapeSession.SessionHandle hnd = null;
                            JdbcWrapper jdbcWrapper = null;
                            try {
                                hnd = JapeSession.open();
                                hnd.setReuseJDBCConnection(true);
                                jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
                                jdbcWrapper.openSession();
                                validarTOPPurchaseOrder();
                                validarTOPConfirmedOrder();

                                PersistentLocalEntity pedidoPurchaseOrderEntity = getPedidoByOrdemNumber(orderNumber, topKiaPO, "Purchase Order");
                                DynamicVO pedidoPurchaseOrderVO = (DynamicVO) pedidoPurchaseOrderEntity.getValueObject();

                                // The Purchase Order must be confirmed (STATUSNOTA L) and still
                                // pending. A successful import sets it to PENDENTE N, so importing
                                // the same confirmation again fails here instead of creating a
                                // second Confirmed Order.
                                if (!"L".equals(pedidoPurchaseOrderVO.asString("STATUSNOTA"))) {
                                    throw SKError.registry(TSLevel.ERROR, "COM_E00299", new Exception("Pedido Purchase Order " + orderNumber + " não confirmado."));
                                }

                                if ("N".equals(pedidoPurchaseOrderVO.asString("PENDENTE"))) {
                                    throw SKError.registry(TSLevel.ERROR, "COM_E00300", new Exception("Pedido Purchase Order " + orderNumber + " deve estar pendente."));
                                }

                                // The header dates of the new order come from the confirmed date
                                // of the first line in the group.
                                Linha linhaOrderNumber = linhasSet.getValue().iterator().next();
                                DynamicVO pedidoConfirmedOrderVO = gerarPedidoConfirmedOrderVO(pedidoPurchaseOrderVO, linhaOrderNumber.columnAsTimestamp("confirmedDate"));
                                // The order of these steps matters. Items need the NUNOTA of the
                                // new header, totals need the items, and the confirmation needs
                                // the totals.
                                gerarItensPedidoConfirmedOrder(registroImportacao, pedidoPurchaseOrderVO, pedidoConfirmedOrderVO, linhasSet.getValue());
                                pedidoPurchaseOrderVO.setProperty("PENDENTE", "N");
                                pedidoPurchaseOrderEntity.setValueObject((EntityVO) pedidoPurchaseOrderVO);
                                totalizarCabecalho(pedidoConfirmedOrderVO, false);
                                confirmarPedidoConfirmedOrderVO(pedidoConfirmedOrderVO.asBigDecimal("NUNOTA"));

                                registroImportacao.nuNota = pedidoConfirmedOrderVO.asBigDecimal("NUNOTA");
                                registroImportacao.status = StatusImportacao.OK;
                            } finally {
                                JdbcWrapper.closeSession(jdbcWrapper);
                                JapeSession.close(hnd);
                            }
                        }
                    });
                } catch (RegistroImportacaoException ignored) {
                } catch (Exception e) {
                    // Item errors were already added inside gerarItensPedidoConfirmedOrder, so the
                    // marker RegistroImportacaoException is caught above without adding anything.
                    // Only other failures are recorded here. In both cases status stays ERRO.
                    registroImportacao.adicionarErro(e);
                }

                addRegistroImportacao(registroImportacao);
            }
        }

        /**
         * Clones the PO header, drops its key and references, and clears the fields tied to that
         * one note: numbers, electronic invoice data, dates and status. The clone thus becomes a
         * new pending note. The negotiation, entry and billing dates use the confirmed date, while
         * movement date and time use the current moment. The CO operation type and the import
         * currency replace those of the PO. createEntity fills NUNOTA, which callers read
         * afterwards.
         */
        private DynamicVO gerarPedidoConfirmedOrderVO(DynamicVO pedidoPurchaseOrderVO, Timestamp dtNeg) throws Exception {
            DynamicVO pedidoConfirmedOrderVO = (DynamicVO) pedidoPurchaseOrderVO.buildClone();

            pedidoConfirmedOrderVO.setPrimaryKey(null);
            pedidoConfirmedOrderVO.clearReferences();

            String[] camposParaAnular = {"STATUSNOTA", "DTNEG", "HRMOV", "DTMOV", "VOLUME", "QTDVOL", "CHAVENFE", "CODMAQ", "DANFE", "DTENTSAI", "DTFATUR", "DHPROTOC", "DHREGDPEC", "NULOTENFE", "NULOTENFSE", "NUMALEATORIO", "NUMCOTACAO", "NUMNFSE", "NUMPROTOC", "NUMREGDPEC", "NUNOTA", "NUNOTAPEDFRET", "TPEMISNFE", "TPEMISNFSE", "STATUSNFE", "STATUSNFSE", "COMGER", "NUREM"};

            for (String nomeCampo : camposParaAnular) {
                pedidoConfirmedOrderVO.setProperty(nomeCampo, null);
            }

            pedidoConfirmedOrderVO.setProperty("DTNEG", dtNeg);
            pedidoConfirmedOrderVO.setProperty("DTENTSAI", dtNeg);
            pedidoConfirmedOrderVO.setProperty("DTFATUR", dtNeg);
            pedidoConfirmedOrderVO.setProperty("DTMOV", new Timestamp(TimeUtils.getToday()));
            pedidoConfirmedOrderVO.setProperty("HRMOV", BigDecimalUtil.valueOf(TimeUtils.getNow("HHmmss")));

            pedidoConfirmedOrderVO.setProperty("STATUSNOTA", "P");
            pedidoConfirmedOrderVO.setProperty("NUMNOTA", BigDecimal.ZERO);
            pedidoConfirmedOrderVO.setProperty("CODTIPOPER", topKiaCO.getProperty("CODTIPOPER"));
            pedidoConfirmedOrderVO.setProperty("DHTIPOPER", topKiaCO.getProperty("DHALTER"));
            pedidoConfirmedOrderVO.setProperty("TIPMOV", topKiaCO.getProperty("TIPMOV"));
            pedidoConfirmedOrderVO.setProperty("CODMOEDA", paramCodMoedaImportacaoKia);
            pedidoConfirmedOrderVO.setProperty("VLRMOEDA", ComercialUtils.getCotacaoMoeda(pedidoConfirmedOrderVO.asBigDecimal("CODMOEDA"), pedidoConfirmedOrderVO.asTimestamp("DTNEG")));

            dwfEntityFacade.createEntity("CabecalhoNota", (EntityVO) pedidoConfirmedOrderVO);

            return pedidoConfirmedOrderVO;
        }

        /**
         * Confirms the new note with the silent confirmation rules. The ignorar.liberacao.alcada
         * session property is TRUE only during this call and is reset in finally, even when
         * confirmation throws.
         */
        private void confirmarPedidoConfirmedOrderVO(BigDecimal nuNotaPedidoConfirmedOrder) throws Exception {
            BarramentoRegra barramento = BarramentoRegra.build(CentralFaturamento.class, "regrasConfirmacaoSilenciosa.xml", AuthenticationInfo.getCurrent());
            try {
                JapeSession.putProperty("ignorar.liberacao.alcada", Boolean.TRUE);
                ConfirmacaoNotaHelper.confirmarNota(nuNotaPedidoConfirmedOrder, barramento, true);
            } finally {
                JapeSession.putProperty("ignorar.liberacao.alcada", Boolean.FALSE);
            }
        }

        /**
         * Walks the order's lines grouped by item number. lineItemNumber is used as the SEQUENCIA
         * of the PO item. Each item that fails adds an error and the loop goes on, so one run
         * reports every bad item. At the end, any error throws the marker exception, which makes
         * the whole order fail.
         */
        public void gerarItensPedidoConfirmedOrder(RegistroImportacao registroImportacao, DynamicVO pedidoPurchaseOrderVO, DynamicVO pedidoConfirmedOrderVO, List<Linha> linhas) throws Exception {
            CentralItemNota centralItemNota = new CentralItemNota();
            Linha linha = null;
            BigDecimal sequenciaItem = null;
            for (Map.Entry<BigDecimal, LinhaSufixo> linhasSet : getLinhasOrdenadasPorSeqItemSufixo(linhas, null).entrySet()) {
                try {
                    LinhaSufixo linhaSufixo = linhasSet.getValue();
                    // linhaPrincipal is the first line after sorting. That is the main line when
                    // its suffix is blank. If an item has only suffix lines, the first of them
                    // serves as the main line and is also in sufixos.
                    linha = linhaSufixo.linhaPrincipal;
                    sequenciaItem = linha.columnAsBigDecimal("lineItemNumber");

                    PersistentLocalEntity itemPedidoPurchaseOrderEntity = null;
                    DynamicVO itemPedidoPurchaseOrderVO = null;
                    try {
                        itemPedidoPurchaseOrderEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[]{pedidoPurchaseOrderVO.asBigDecimal("NUNOTA"), sequenciaItem});
                        itemPedidoPurchaseOrderVO = (DynamicVO) itemPedidoPurchaseOrderEntity.getValueObject();
                    } catch (FinderException e) {
                        throw SKError.registry(TSLevel.ERROR, "COM_E00301", new Exception("Item " + sequenciaItem + " não encontrado no Pedido Purchase Order " + linha.columnAsString("orderNumber") + "."));
                    }

                    // An item counts as not supplied when its amend code is in the cancel list,
                    // its confirmed part number is blank or its quantity is zero. A line with
                    // quantity 0 is not supplied whatever its part number.
                    boolean itemNaoAtendido = (mapAmendCodesCancelarProduto.containsKey(linha.columnAsString("amendCode"))) || (StringUtils.isEmpty(linha.columnAsString("confirmedPartNumber"))) || (linha.columnAsBigDecimal("normalQuantity").compareTo(BigDecimal.ZERO) == 0);

                    // Item with suffix lines. The main line becomes a copy of the PO item: zero
                    // quantity and closed when not supplied, otherwise the file's price and
                    // quantity and still pending. Each suffix then adds a substitute item. The
                    // substitute's part number is looked up first, so it must exist as a product
                    // even when that suffix has quantity 0, which only adds a closed zero-quantity
                    // copy of the PO item.
                    if (!linhaSufixo.sufixos.isEmpty()) {
                        DynamicVO itemPedidoConfirmedOrderVO = null;
                        if (itemNaoAtendido) {
                            itemPedidoConfirmedOrderVO = copiarItemPedidoPOToCO(centralItemNota, itemPedidoPurchaseOrderVO, pedidoConfirmedOrderVO, itemPedidoPurchaseOrderVO.asBigDecimal("VLRUNIT"), BigDecimal.ZERO, false, false);
                        } else {
                            itemPedidoConfirmedOrderVO = copiarItemPedidoPOToCO(centralItemNota, itemPedidoPurchaseOrderVO, pedidoConfirmedOrderVO, linha.columnAsBigDecimal("unitPrice"), linha.columnAsBigDecimal("normalQuantity"), true, true);
                        }

                        gerarTgfIco(linha, itemPedidoPurchaseOrderVO, itemPedidoConfirmedOrderVO);

                        for (Linha linhaProdutoSubstituto : linhaSufixo.sufixos) {
                            BigDecimal codigoProdutoSubstituto = getCodigoProdutoSubstituto(itemPedidoPurchaseOrderVO.asBigDecimal("CODPROD"), itemPedidoPurchaseOrderVO.asString("Produto.REFERENCIA"), linhaProdutoSubstituto.columnAsString("confirmedPartNumber"));

                            if (linhaProdutoSubstituto.columnAsBigDecimal("normalQuantity").compareTo(BigDecimal.ZERO) == 0) {
                                itemPedidoConfirmedOrderVO = copiarItemPedidoPOToCO(centralItemNota, itemPedidoPurchaseOrderVO, pedidoConfirmedOrderVO, itemPedidoPurchaseOrderVO.asBigDecimal("VLRUNIT"), BigDecimal.ZERO, false, false);
                            } else {
                                itemPedidoConfirmedOrderVO = gerarNovoItemPedidoCO(centralItemNota, pedidoConfirmedOrderVO, codigoProdutoSubstituto, linhaProdutoSubstituto.columnAsBigDecimal("unitPrice"), linhaProdutoSubstituto.columnAsBigDecimal("normalQuantity"), itemPedidoPurchaseOrderVO.asBigDecimalOrZero("CODLOCALORIG"));
                            }

                            gerarTgfIco(linhaProdutoSubstituto, itemPedidoPurchaseOrderVO, itemPedidoConfirmedOrderVO);
                        }
                    } else {
                        // Item without suffixes. When not supplied, it keeps the PO price and
                        // quantity but is created already closed. When supplied with the same part
                        // number, it copies the PO item with the file's price and quantity. When
                        // supplied with a different part number, it creates a new item for the
                        // substitute product.
                        DynamicVO itemPedidoConfirmedOrderVO = null;
                        if (itemNaoAtendido) {
                            itemPedidoConfirmedOrderVO = copiarItemPedidoPOToCO(centralItemNota, itemPedidoPurchaseOrderVO, pedidoConfirmedOrderVO, itemPedidoPurchaseOrderVO.asBigDecimal("VLRUNIT"), itemPedidoPurchaseOrderVO.asBigDecimal("QTDNEG"), false, false);

                            gerarTgfIco(linha, itemPedidoPurchaseOrderVO, itemPedidoConfirmedOrderVO);
                        } else {
                            if (linha.columnAsString("confirmedPartNumber").equals(itemPedidoPurchaseOrderVO.asString("Produto.REFERENCIA"))) {
                                itemPedidoConfirmedOrderVO = copiarItemPedidoPOToCO(centralItemNota, itemPedidoPurchaseOrderVO, pedidoConfirmedOrderVO, linha.columnAsBigDecimal("unitPrice"), linha.columnAsBigDecimal("normalQuantity"), true, true);
                            } else {
                                BigDecimal codigoProdutoSubstituto = getCodigoProdutoSubstituto(itemPedidoPurchaseOrderVO.asBigDecimal("CODPROD"), itemPedidoPurchaseOrderVO.asString("Produto.REFERENCIA"), linha.columnAsString("confirmedPartNumber"));
                                itemPedidoConfirmedOrderVO = gerarNovoItemPedidoCO(centralItemNota, pedidoConfirmedOrderVO, codigoProdutoSubstituto, linha.columnAsBigDecimal("unitPrice"), linha.columnAsBigDecimal("normalQuantity"), itemPedidoPurchaseOrderVO.asBigDecimalOrZero("CODLOCALORIG"));
                            }

                            gerarTgfIco(linha, itemPedidoPurchaseOrderVO, itemPedidoConfirmedOrderVO);
                        }
                    }

                    // The PO item is closed only after its CO items and links exist. An exception
                    // before this line leaves it pending.
                    marcarItemNaoPendente(itemPedidoPurchaseOrderEntity, itemPedidoPurchaseOrderVO);
                } catch (Exception ex) {
                    registroImportacao.adicionarErro(ex);
                }
            }

            if (registroImportacao.temErro()) {
                throw SKError.registry(TSLevel.ERROR, "COM_E00302", new RegistroImportacaoException());
            }
        }

        /**
         * Creates a CO item from a clone of a PO item. A null unit price becomes 0. With
         * converterMoeda it is multiplied by the header's VLRMOEDA: 12.50 at a quote of 5.2 gives
         * 65.00, then rounded to paramDecimaisCusto places. The quantity is rounded to the
         * product's DECQTD places. Values are recalculated before creation. The item is always
         * created pending and, when pendente is false, closed at once through its new entity.
         */
        private DynamicVO copiarItemPedidoPOToCO(CentralItemNota centralItemNota, DynamicVO itemPedidoPurchaseOrderVO, DynamicVO pedidoConfirmedOrderVO, BigDecimal vlrUnit, BigDecimal qtdNeg, boolean pendente, boolean converterMoeda) throws Exception {
            DynamicVO itemPedidoConfirmedOrderVO = (DynamicVO) itemPedidoPurchaseOrderVO.buildClone();

            ajustarItemCO(pedidoConfirmedOrderVO, itemPedidoConfirmedOrderVO);

            DynamicVO produtoVO = itemPedidoPurchaseOrderVO.asDymamicVO("Produto");
            itemPedidoConfirmedOrderVO.clearReferences();
            itemPedidoConfirmedOrderVO.setPrimaryKey(null);
            itemPedidoConfirmedOrderVO.setProperty("NUNOTA", pedidoConfirmedOrderVO.asBigDecimal("NUNOTA"));
            // SEQUENCIA is cleared so that creation assigns a new sequence. gerarTgfIco reads it
            // from the returned VO.
            itemPedidoConfirmedOrderVO.setProperty("SEQUENCIA", null);
            vlrUnit = BigDecimalUtil.getValueOrZero(vlrUnit);
            if (converterMoeda) {
                vlrUnit = converterValorMoeda(vlrUnit, pedidoConfirmedOrderVO.asBigDecimal("VLRMOEDA"));
            }
            itemPedidoConfirmedOrderVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(vlrUnit), paramDecimaisCusto));
            itemPedidoConfirmedOrderVO.setProperty("QTDNEG", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(qtdNeg), produtoVO.asBigDecimalOrZero("DECQTD").intValue()));
            itemPedidoConfirmedOrderVO.setProperty("PENDENTE", "S");

            centralItemNota.recalcularValores("QTDNEG", "0", itemPedidoConfirmedOrderVO, itemPedidoConfirmedOrderVO.asBigDecimal("NUNOTA"));

            PersistentLocalEntity itemPedidoConfirmedOrderEntity = dwfEntityFacade.createEntity("ItemNota", (EntityVO) itemPedidoConfirmedOrderVO);

            if (!pendente) {
                itemPedidoConfirmedOrderVO = (DynamicVO) itemPedidoConfirmedOrderEntity.getValueObject();
                marcarItemNaoPendente(itemPedidoConfirmedOrderEntity, itemPedidoConfirmedOrderVO);
            }

            return itemPedidoConfirmedOrderVO;
        }
    }

    /**
     * Status report. For each order it updates the existing Confirmed Order items and their link
     * rows from the latest supply figures: it closes unsupplied items, adds substitute items and
     * switches products.
     */
    private class ArquivoOrderStatusReport extends ArquivoMOBIS {

        public ArquivoOrderStatusReport() {
            super();
            tipo = TipoArquivo.ORDER_STATUS_REPORT;
        }

        /**
         * Last shipping date, last invoice number and flag code may be blank.
         */
        @Override
        protected Map<String, Object> getColumnsNullable() throws Exception {
            Map<String, Object> result = new HashMap<String, Object>();
            result.put("lastShippedDate", null);
            result.put("lastInvoiceNumber", null);
            result.put("flagCode", null);
            return result;
        }

        @Override
        public Linha buildLinha(String linhaArquivo) throws Exception {
            Linha linha = new Linha();
            linha.setColumnValue("orderNumber", getColumnValueAsString(linhaArquivo, 53, 10));
            linha.setColumnValue("shipMode", getColumnValueAsString(linhaArquivo, 63, 1));
            linha.setColumnValue("lineItemNumber", getColumnValueAsBigDecimal(linhaArquivo, 64, 4));
            linha.setColumnValue("lineItemNumberSuffix", getColumnValueAsString(linhaArquivo, 68, 1));
            linha.setColumnValue("suppliedPartNumber", getColumnValueAsString(linhaArquivo, 69, 18));
            linha.setColumnValue("amendCode", getColumnValueAsString(linhaArquivo, 87, 2));
            linha.setColumnValue("confirmedPartNumber", getColumnValueAsString(linhaArquivo, 104, 18));
            linha.setColumnValue("suppliedPlanQuantity", getColumnValueAsBigDecimal(linhaArquivo, 122, 7));
            linha.setColumnValue("backOrderQuantity", getColumnValueAsBigDecimal(linhaArquivo, 137, 7));
            linha.setColumnValue("processingQuantity", getColumnValueAsBigDecimal(linhaArquivo, 144, 7));
            linha.setColumnValue("packedQuantity", getColumnValueAsBigDecimal(linhaArquivo, 151, 7));
            linha.setColumnValue("shippedQuantity", getColumnValueAsBigDecimal(linhaArquivo, 158, 7));
            linha.setColumnValue("lastShippedDate", getColumnValueAsTimestamp(linhaArquivo, 165, 8));
            linha.setColumnValue("lastInvoiceNumber", getColumnValueAsString(linhaArquivo, 173, 8));
            linha.setColumnValue("flagCode", getColumnValueAsString(linhaArquivo, 181, 1));
            return linha;
        }

        /**
         * Each order runs in its own transaction. Both the PO and the CO must exist exactly once
         * for the order number. Every line is matched to its link row by item number and suffix,
         * and through that row to the CO item it names.
         */
        @Override
        public void importar() throws Exception {
            Map<String, List<Linha>> linhasGroupByOrderNumber = agruparLinhas("orderNumber", linhasParseadas);

            CentralItemNota centralItemNota = new CentralItemNota();

            for (Map.Entry<String, List<Linha>> linhasSet : linhasGroupByOrderNumber.entrySet()) {
                String orderNumber = linhasSet.getKey();
                final List<Linha> linhas = linhasSet.getValue();
                if ((nuImp != null) && isOrderNumberProcessado(nuImp, orderNumber)) {
                    addPedido();
                    addPedidoImportado();
                    continue;
                }

                final RegistroImportacao registroImportacao = new RegistroImportacao(orderNumber);

                try {
                    hnd.execWithTX(new JapeSession.TXBlock() {

                        @Override
                        public void doWithTx() throws Exception {
                            JapeSession.SessionHandle hnd = null;
                            JdbcWrapper jdbcWrapper = null;
                            try {
                                hnd = JapeSession.open();
                                hnd.setReuseJDBCConnection(true);
                                jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
                                jdbcWrapper.openSession();
                                validarTOPPurchaseOrder();
                                validarTOPConfirmedOrder();

                                PersistentLocalEntity pedidoPurchaseOrderEntity = getPedidoByOrdemNumber(orderNumber, topKiaPO, "Purchase Order");
                                DynamicVO pedidoPurchaseOrderVO = (DynamicVO) pedidoPurchaseOrderEntity.getValueObject();

                                PersistentLocalEntity pedidoConfirmedOrderEntity = getPedidoByOrdemNumber(orderNumber, topKiaCO, "Confirmed Order");
                                DynamicVO pedidoConfirmedOrderVO = (DynamicVO) pedidoConfirmedOrderEntity.getValueObject();

                                // Sorting the order's lines puts each main line before its
                                // suffixes. getSufixosItem sorts a copy of it inside the loop,
                                // so the list being walked is not changed under the loop.
                                ordenadarLinhasPorSeqItemSufixo(linhas);

                                for (Linha linha : linhas) {
                                    try {
                                        List<Linha> sufixos = Collections.emptyList();
                                        // Only a main line (blank suffix) collects suffix lines. A
                                        // suffix line is handled on its own with an empty list.
                                        if (StringUtils.isEmpty(linha.columnAsString("lineItemNumberSuffix"))) {
                                            sufixos = getSufixosItem(linha.columnAsBigDecimal("lineItemNumber"), linhas);
                                        }
                                        // The last argument makes a missing link row an error for
                                        // this line only; the other lines go on.
                                        PersistentLocalEntity tgfIcoEntity = getTgfIcoEntity(pedidoPurchaseOrderVO.asBigDecimal("NUNOTA"), linha.columnAsBigDecimal("lineItemNumber"), linha.columnAsString("lineItemNumberSuffix"), true);
                                        DynamicVO tgfIcoVO = (DynamicVO) tgfIcoEntity.getValueObject();
                                        PersistentLocalEntity itemPedidoConfirmedOrderEntity = getItemCOEntity(tgfIcoVO.asBigDecimal("NUNOTACO"), tgfIcoVO.asBigDecimal("SEQUENCIACO"));
                                        DynamicVO itemPedidoConfirmedOrderVO = (DynamicVO) itemPedidoConfirmedOrderEntity.getValueObject();

                                        // Same not-supplied rule as for confirmations, but applied
                                        // to the supplied part number and the supplied plan
                                        // quantity.
                                        boolean itemNaoAtendido = (mapAmendCodesCancelarProduto.containsKey(linha.columnAsString("amendCode"))) || (StringUtils.isEmpty(linha.columnAsString("suppliedPartNumber"))) || (linha.columnAsBigDecimal("suppliedPlanQuantity").compareTo(BigDecimal.ZERO) == 0);

                                        // Exactly one action runs per line, in this priority. An
                                        // unsupplied line closes the CO item. Flag X adds
                                        // substitute items only for suffixes whose amend code is
                                        // SI. Otherwise any suffix lines all add substitute items.
                                        // Otherwise the product is switched when the supplied part
                                        // number differs. A supplied line with the same part
                                        // number and no suffixes changes only the link row.
                                        if (itemNaoAtendido) {
                                            marcarItemNaoPendente(itemPedidoConfirmedOrderEntity, itemPedidoConfirmedOrderVO);
                                        } else if ("X".equals(linha.columnAsString("flagCode"))) {
                                            processarSufixoItem(pedidoPurchaseOrderVO, pedidoConfirmedOrderVO, linha.columnAsBigDecimal("lineItemNumber"), "SI", sufixos);
                                            // Totals are computed again right after substitute
                                            // items are added, with the header reloaded from the
                                            // database.
                                            totalizarCabecalho(pedidoConfirmedOrderVO, true);
                                        } else if (!sufixos.isEmpty()) {
                                            processarSufixoItem(pedidoPurchaseOrderVO, pedidoConfirmedOrderVO, linha.columnAsBigDecimal("lineItemNumber"), null, sufixos);
                                            totalizarCabecalho(pedidoConfirmedOrderVO, true);
                                        } else if (!linha.columnAsString("suppliedPartNumber").equals(itemPedidoConfirmedOrderVO.asString("Produto.REFERENCIA"))) {
                                            alterarProdutoItem(centralItemNota, pedidoConfirmedOrderVO, itemPedidoConfirmedOrderVO, linha.columnAsString("suppliedPartNumber"), linha.columnAsBigDecimal("suppliedPlanQuantity"));
                                            // alterarProdutoItem only changes the VO, so the
                                            // entity is written here.
                                            itemPedidoConfirmedOrderEntity.setValueObject((EntityVO) itemPedidoConfirmedOrderVO);
                                        }

                                        // The link row always gets the latest codes and quantities
                                        // from the report, whatever action ran above. Missing
                                        // quantities are stored as zero.
                                        tgfIcoVO.setProperty("AMENDCODE", linha.columnAsString("amendCode"));
                                        tgfIcoVO.setProperty("AMENDCODESR", linha.columnAsString("amendCode"));
                                        tgfIcoVO.setProperty("SHIPMODE", linha.columnAsString("shipMode"));
                                        tgfIcoVO.setProperty("SUPPLANQTY", linha.columnAsBigDecimalOrZero("suppliedPlanQuantity"));
                                        tgfIcoVO.setProperty("BKORDERQTY", linha.columnAsBigDecimalOrZero("backOrderQuantity"));
                                        tgfIcoVO.setProperty("PROCQTY", linha.columnAsBigDecimalOrZero("processingQuantity"));
                                        tgfIcoVO.setProperty("PACKQTY", linha.columnAsBigDecimalOrZero("packedQuantity"));
                                        tgfIcoVO.setProperty("SHIPQTY", linha.columnAsBigDecimalOrZero("shippedQuantity"));
                                        tgfIcoVO.setProperty("LASTSHIP", linha.columnAsTimestamp("lastShippedDate"));
                                        tgfIcoVO.setProperty("LASTINVOICE", linha.columnAsString("lastInvoiceNumber"));
                                        tgfIcoVO.setProperty("FLAGCODE", linha.columnAsString("flagCode"));
                                        tgfIcoEntity.setValueObject((EntityVO) tgfIcoVO);

                                    } catch (Exception ex) {
                                        registroImportacao.adicionarErro(ex);
                                    }
                                }

                                // Line errors are checked only after the loop, so every bad line
                                // is reported before the order fails.
                                if (registroImportacao.temErro()) {
                                    throw SKError.registry(TSLevel.ERROR, "COM_E00303", new RegistroImportacaoException());
                                }

                                registroImportacao.nuNota = pedidoConfirmedOrderVO.asBigDecimal("NUNOTA");
                                registroImportacao.status = StatusImportacao.OK;
                            } finally {
                                JdbcWrapper.closeSession(jdbcWrapper);
                                JapeSession.close(hnd);
                            }
                        }
                    });
                } catch (RegistroImportacaoException ignored) {
                } catch (Exception e) {
                    registroImportacao.adicionarErro(e);
                }

                addRegistroImportacao(registroImportacao);
            }
        }

        /**
         * Collects the suffix lines of one item number. It sorts a copy, because
         * getLinhasOrdenadasPorSeqItemSufixo sorts its argument in place. Item numbers are
         * compared by intValue, so 3 and 3.0 count as the same item.
         */
        private List<Linha> getSufixosItem(BigDecimal sequenciaItem, List<Linha> linhas) throws Exception {
            Map<BigDecimal, LinhaSufixo> linhasSet = getLinhasOrdenadasPorSeqItemSufixo(new ArrayList<Linha>(linhas), sequenciaItem);
            if (linhasSet.isEmpty()) {
                return Collections.emptyList();
            }
            LinhaSufixo linhaSufixo = linhasSet.values().iterator().next();
            return linhaSufixo.sufixos;
        }

        /**
         * For each suffix line, creates a CO item for its substitute product and links it. The
         * price is the current CO item's VLRUNIT and the quantity is suppliedPlanQuantity. The
         * original CO item is closed afterwards. That CO item is looked up with the same sequence
         * number as the PO item. Processing stops at the first failure, whose message is rethrown
         * as one exception and recorded by the caller as a line error.
         */
        private void processarSufixoItem(DynamicVO pedidoPurchaseOrderVO, DynamicVO pedidoConfirmedOrderVO, BigDecimal sequenciaItem, String amendCodeSufixo, List<Linha> sufixos) throws Exception {
            CentralItemNota centralItemNota = new CentralItemNota();
            StringBuffer sbMensagens = new StringBuffer();
            try {
                DynamicVO itemPedidoPurchaseOrderVO = null;
                PersistentLocalEntity itemPedidoConfirmedOrderEntity = null;
                DynamicVO itemPedidoConfirmedOrderVO = null;
                try {
                    itemPedidoPurchaseOrderVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[]{pedidoPurchaseOrderVO.asBigDecimal("NUNOTA"), sequenciaItem});
                } catch (FinderException e) {
                    throw SKError.registry(TSLevel.ERROR, "COM_E00304", new Exception("Item " + sequenciaItem + " não encontrado no Pedido Purchase Order " + pedidoPurchaseOrderVO.asBigDecimal("NUNOTA") + "."));
                }

                try {
                    itemPedidoConfirmedOrderEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[]{pedidoConfirmedOrderVO.asBigDecimal("NUNOTA"), sequenciaItem});
                    itemPedidoConfirmedOrderVO = (DynamicVO) itemPedidoConfirmedOrderEntity.getValueObject();
                } catch (FinderException e) {
                    throw SKError.registry(TSLevel.ERROR, "COM_E00305", new Exception("Item " + sequenciaItem + " não encontrado no Pedido Confirmed Order " + pedidoConfirmedOrderVO.asBigDecimal("NUNOTA") + "."));
                }

                for (Linha linha : sufixos) {
                    // With a filter code such as SI, suffix lines with any other amend code are
                    // skipped. The original item is still closed after the loop.
                    if (amendCodeSufixo != null && !amendCodeSufixo.equals(linha.columnAsString("amendCode"))) {
                        continue;
                    }

                    BigDecimal codigoProdutoSubstituto = getCodigoProdutoSubstituto(itemPedidoPurchaseOrderVO.asBigDecimal("CODPROD"), itemPedidoPurchaseOrderVO.asString("Produto.REFERENCIA"), linha.columnAsString("suppliedPartNumber"));

                    DynamicVO itemPedidoConfirmedOrderVONew = gerarNovoItemPedidoCO(centralItemNota, pedidoConfirmedOrderVO, codigoProdutoSubstituto, itemPedidoConfirmedOrderVO.asBigDecimalOrZero("VLRUNIT"), linha.columnAsBigDecimal("suppliedPlanQuantity"), itemPedidoConfirmedOrderVO.asBigDecimalOrZero("CODLOCALORIG"));
                    gerarTgfIco(linha, itemPedidoPurchaseOrderVO, itemPedidoConfirmedOrderVONew);
                }

                marcarItemNaoPendente(itemPedidoConfirmedOrderEntity, itemPedidoConfirmedOrderVO);
            } catch (Exception ex) {
                addMensagem(sbMensagens, ex);
            }

            if (sbMensagens.length() > 0) {
                throw SKError.registry(TSLevel.ERROR, "COM_E00306", new Exception(sbMensagens.toString()));
            }
        }
    }

    /**
     * Shipping invoice by sea. Lines are grouped by invoice number and then, inside each invoice,
     * by order number. An invoice is all or nothing: every order must be prepared without error
     * before their Confirmed Orders are billed together into one invoice note.
     */
    private class ArquivoShippingInformationSeaFreight extends ArquivoMOBIS {

        ArquivoShippingInformationSeaFreight() {
            super();
            tipo = TipoArquivo.SHIPPING_INVOICE_SEA_FREIGHT;
        }

        /**
         * Returning null turns off column validation, so blank fields reach importar as null.
         */
        @Override
        protected Map<String, Object> getColumnsNullable() throws Exception {
            return null;
        }

        /**
         * invoiceDate uses the yyyyMMdd layout. The shipped and canceled quantities are whole
         * numbers, and the outbox number is kept as text.
         */
        @Override
        public Linha buildLinha(String linhaArquivo) throws Exception {
            Linha linha = new Linha();
            linha.setColumnValue("invoiceNumber", getColumnValueAsString(linhaArquivo, 1, 10));
            linha.setColumnValue("invoiceDate", getColumnValueAsTimestamp(linhaArquivo, 11, 8));
            linha.setColumnValue("outBoxNumber", getColumnValueAsString(linhaArquivo, 151, 11));
            linha.setColumnValue("orderNumber", getColumnValueAsString(linhaArquivo, 173, 10));
            linha.setColumnValue("lineItemNumber", getColumnValueAsBigDecimal(linhaArquivo, 183, 4));
            linha.setColumnValue("lineItemNumberSuffix", getColumnValueAsString(linhaArquivo, 187, 1));
            linha.setColumnValue("shippedQuantity", getColumnValueAsBigDecimal(linhaArquivo, 256, 7));
            linha.setColumnValue("canceledQuantity", getColumnValueAsBigDecimal(linhaArquivo, 270, 7));
            linha.setColumnValue("amendCode", getColumnValueAsString(linhaArquivo, 293, 2));
            return linha;
        }

        /**
         * One pass per invoice number. Records for the invoice's orders are gathered in
         * registrosImportacaoGroupByInvoice and counted in finally, whatever happened.
         */
        @Override
        public void importar() throws Exception {
            Map<String, List<Linha>> linhasGroupByInvoiceNumber = agruparLinhas("invoiceNumber", linhasParseadas);

            for (Map.Entry<String, List<Linha>> linhasGroupByInvoiceNumberSet : linhasGroupByInvoiceNumber.entrySet()) {
                final String invoiceNumber = linhasGroupByInvoiceNumberSet.getKey();
                // The invoice date is taken from the first line of the invoice group.
                final Linha linhaInvoice = linhasGroupByInvoiceNumberSet.getValue().iterator().next();
                final List<RegistroImportacao> registrosImportacaoGroupByInvoice = new ArrayList<RegistroImportacao>();
                try {
                    // If the invoice operation type is missing, the catch below finds no records
                    // yet, so nothing is counted or logged for this invoice.
                    validarTOPInvoice();
                    // A note with this number in NUMPEDIDO2 under the invoice operation type means
                    // the invoice was already billed. Its orders are then only counted as
                    // imported. The continue still passes through finally, which adds an empty
                    // list.
                    Collection<DynamicVO> pedidoInvoiceVOList = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", "this.CODTIPOPER = ? and this.NUMPEDIDO2 = ?", new Object[]{topKiaInvoice.getProperty("CODTIPOPER"), invoiceNumber}));

                    final Map<String, List<Linha>> linhasGroupByOrderNumber = agruparLinhas("orderNumber", linhasGroupByInvoiceNumberSet.getValue());

                    if (!pedidoInvoiceVOList.isEmpty()) {
                        for (Map.Entry<String, List<Linha>> linhasGroupByOrderNumberSet : linhasGroupByOrderNumber.entrySet()) {
                            addPedido();
                            addPedidoImportado();
                        }
                        continue;
                    }

                    // One transaction per invoice. Each order is prepared in its own try, so every
                    // order is checked and recorded even after one fails.
                    hnd.execWithTX(new JapeSession.TXBlock() {

                        @Override
                        public void doWithTx() throws Exception {
                            JapeSession.SessionHandle hnd = null;
                            JdbcWrapper jdbcWrapper = null;
                            try {
                                hnd = JapeSession.open();
                                hnd.setReuseJDBCConnection(true);
                                jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
                                jdbcWrapper.openSession();

                                Collection<BigDecimal> pedidosCOParaFaturar = new ArrayList<>();
                                Collection<BigDecimal> pedidosCOProcessados = new ArrayList<>();
                                List<ItemInvoice> itensInvoiceList = new ArrayList<ItemInvoice>();
                                for (Map.Entry<String, List<Linha>> linhasGroupByOrderNumberSet : linhasGroupByOrderNumber.entrySet()) {
                                    String orderNumber = linhasGroupByOrderNumberSet.getKey();
                                    // The invoice number is kept with the order, so the log item
                                    // is keyed by both.
                                    RegistroImportacao registroImportacao = new RegistroImportacao(orderNumber, invoiceNumber);
                                    try {
                                        validarTOPPurchaseOrder();
                                        validarTOPConfirmedOrder();
                                        PersistentLocalEntity pedidoPurchaseOrderEntity = getPedidoByOrdemNumber(orderNumber, topKiaPO, "Purchase Order");
                                        DynamicVO pedidoPOVO = (DynamicVO) pedidoPurchaseOrderEntity.getValueObject();

                                        PersistentLocalEntity pedidoConfirmedOrderEntity = getPedidoByOrdemNumber(orderNumber, topKiaCO, "Confirmed Order");
                                        DynamicVO pedidoCOVO = (DynamicVO) pedidoConfirmedOrderEntity.getValueObject();

                                        // An order with nothing to bill still counts as processed.
                                        // Only orders with items are totalled and added to the
                                        // billing list.
                                        List<ItemInvoice> itensInvoice = prepararItensCOParaFaturar(registroImportacao, pedidoPOVO, pedidoCOVO, linhasGroupByOrderNumberSet.getValue());
                                        if (!itensInvoice.isEmpty()) {
                                            totalizarCabecalho(pedidoCOVO, true);
                                            pedidosCOParaFaturar.add(pedidoCOVO.asBigDecimal("NUNOTA"));
                                            itensInvoiceList.addAll(itensInvoice);
                                        }
                                        registroImportacao.nuNota = pedidoCOVO.asBigDecimal("NUNOTA");
                                        registroImportacao.status = StatusImportacao.OK;

                                        pedidosCOProcessados.add(pedidoCOVO.asBigDecimal("NUNOTA"));
                                    } catch (RegistroImportacaoException ignored) {
                                    } catch (Exception e) {
                                        registroImportacao.adicionarErro(e);
                                    }

                                    registrosImportacaoGroupByInvoice.add(registroImportacao);
                                }

                                // If any order failed, fewer orders were processed than grouped,
                                // and the invoice is abandoned with IllegalInvoiceStateException.
                                if (linhasGroupByOrderNumber.entrySet().size() != pedidosCOProcessados.size()) {
                                    throw SKError.registry(TSLevel.ERROR, "COM_E00307", new IllegalInvoiceStateException());
                                }
                                // After billing, outbox rows are attached to the invoice items,
                                // and the QTDCONFERIDA values left on still-pending CO items are
                                // reset to zero.
                                if (!pedidosCOParaFaturar.isEmpty()) {
                                    BigDecimal nuNotaInvoice = faturarPedidosCOToInvoice(jdbcWrapper, pedidosCOParaFaturar, linhaInvoice.columnAsTimestamp("invoiceDate"), invoiceNumber);
                                    registrarOutboxes(jdbcWrapper, itensInvoiceList, nuNotaInvoice);
                                    zerarCorteItensPedidoCO(pedidosCOParaFaturar);
                                }

                            } finally {
                                JdbcWrapper.closeSession(jdbcWrapper);
                                JapeSession.close(hnd);
                            }
                        }
                    });
                } catch (IllegalInvoiceStateException e) {
                    // Orders that succeeded get an explanatory message. All of them are set to
                    // ERRO, so no order of the invoice counts as imported.
                    for (RegistroImportacao registroImportacao : registrosImportacaoGroupByInvoice) {
                        if (registroImportacao.status == StatusImportacao.OK) {
                            registroImportacao.erroList.add("Pedido foi processado com sucesso mas a invoice não foi processada porque existem pedidos com problemas. Verifique os Pedidos que compõe essa invoice.");
                        }
                        registroImportacao.status = StatusImportacao.ERRO;
                    }

                } catch (FaturamentoInvoiceException e) {
                    for (RegistroImportacao registroImportacao : registrosImportacaoGroupByInvoice) {
                        // A billing failure marks every order of the invoice with the same error
                        // and its stack trace.
                        registroImportacao.adicionarErro(e);
                        registroImportacao.status = StatusImportacao.ERRO;
                    }
                } catch (Exception e) {
                    for (RegistroImportacao registroImportacao : registrosImportacaoGroupByInvoice) {
                        registroImportacao.adicionarErro(e);
                        registroImportacao.status = StatusImportacao.ERRO;
                    }
                } finally {
                    // Records are counted in finally, so every invoice adds its orders to both
                    // counters.
                    addAllRegistroImportacao(registrosImportacaoGroupByInvoice);
                }
            }
        }

        /**
         * For each billed CO item, finds in TGFVAR the invoice item created from it, by origin
         * note, origin sequence and invoice note. It then writes one ItemNotaOutbox per outbox
         * with that outbox's shipped quantity. The statement is reused and only the origin
         * parameters change per item. Only the first matching row is used, and an item without a
         * match gets no outbox rows.
         */
        private void registrarOutboxes(JdbcWrapper jdbcWrapper, List<ItemInvoice> itensInvoice, BigDecimal nuPedidoInvoice) throws Exception {
            NativeSql queItemSequenciaCOToInvoice = new NativeSql(jdbcWrapper);
            try {
                queItemSequenciaCOToInvoice.appendSql(" SELECT NUNOTA, SEQUENCIA ");
                queItemSequenciaCOToInvoice.appendSql(" FROM TGFVAR ");
                queItemSequenciaCOToInvoice.appendSql(" WHERE NUNOTAORIG = :NUNOTAORIG ");
                queItemSequenciaCOToInvoice.appendSql(" AND SEQUENCIAORIG = :SEQUENCIAORIG ");
                queItemSequenciaCOToInvoice.appendSql(" AND NUNOTA = :NUNOTA ");
                queItemSequenciaCOToInvoice.setNamedParameter("NUNOTA", nuPedidoInvoice);
                queItemSequenciaCOToInvoice.setReuseStatements(true);

                for (ItemInvoice itemInvoice : itensInvoice) {
                    if (itemInvoice.codProd == null) {
                        continue;
                    }

                    queItemSequenciaCOToInvoice.setNamedParameter("NUNOTAORIG", itemInvoice.nuNotaCO);
                    queItemSequenciaCOToInvoice.setNamedParameter("SEQUENCIAORIG", itemInvoice.sequenciaCO);

                    ResultSet rsetItensPedidoInvoice = null;
                    try {
                        rsetItensPedidoInvoice = queItemSequenciaCOToInvoice.executeQuery();
                        if (rsetItensPedidoInvoice.next()) {
                            for (Outbox outbox : itemInvoice.outboxes) {
                                DynamicVO itemNotaOutbox = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNotaOutbox");
                                itemNotaOutbox.setProperty("NUNOTA", rsetItensPedidoInvoice.getBigDecimal("NUNOTA"));
                                itemNotaOutbox.setProperty("SEQUENCIA", rsetItensPedidoInvoice.getBigDecimal("SEQUENCIA"));
                                itemNotaOutbox.setProperty("IDOUTBOX", outbox.id);
                                itemNotaOutbox.setProperty("QTD", outbox.qtdNeg);
                                dwfEntityFacade.createEntity("ItemNotaOutbox", (EntityVO) itemNotaOutbox);
                            }
                        }
                    } finally {
                        JdbcUtils.closeResultSet(rsetItensPedidoInvoice);
                    }
                }
            } finally {
                NativeSql.releaseResources(queItemSequenciaCOToInvoice);
            }
        }

        /**
         * Resets QTDCONFERIDA to zero on every still-pending item of the billed orders that has a
         * positive value, once billing is done.
         */
        private void zerarCorteItensPedidoCO(Collection<BigDecimal> nuPedidosCO) throws Exception {
            FinderWrapper finder = new FinderWrapper("ItemNota", "$IN{this.NUNOTA}IN$ inCollection[0] and this.PENDENTE = 'S' and nullValue(this.QTDCONFERIDA, 0) > 0", new Object[]{nuPedidosCO});

            Collection<PersistentLocalEntity> itensIgnoradosFaturamentoEntityList = dwfEntityFacade.findByDynamicFinder(finder);
            for (PersistentLocalEntity itemIgnoradoFaturamentoEntity : itensIgnoradosFaturamentoEntityList) {
                DynamicVO itemIgnoradoFaturamentoVO = (DynamicVO) itemIgnoradoFaturamentoEntity.getValueObject();
                itemIgnoradoFaturamentoVO.setProperty("QTDCONFERIDA", BigDecimal.ZERO);
                itemIgnoradoFaturamentoEntity.setValueObject((EntityVO) itemIgnoradoFaturamentoVO);
            }
        }

        /**
         * Prepares the CO items of one order for billing. For each invoice item it writes the
         * amend code to the link row and skips items already closed, with a warning. It closes
         * items with a cancel code, restores the original quantity, applies the cut quantity and
         * sets QTDCONFERIDA to the part this invoice does not ship. Any error or warning makes the
         * whole order fail.
         */
        private List<ItemInvoice> prepararItensCOParaFaturar(RegistroImportacao registroImportacao, DynamicVO pedidoPOVO, DynamicVO pedidoCOVO, List<Linha> linhas) throws Exception {
            List<ItemInvoice> result = new ArrayList<ItemInvoice>();
            CentralItemNota centralItemNota = new CentralItemNota();
            List<ItemInvoice> itensInvoice = buildItensInvoice(linhas);
            List<BigDecimal> seqItensCOProcessadosList = new ArrayList<BigDecimal>();
            for (ItemInvoice itemInvoice : itensInvoice) {
                try {
                    PersistentLocalEntity tgfIcoEntity = getTgfIcoEntity(pedidoPOVO.asBigDecimal("NUNOTA"), itemInvoice.sequenciaPO, itemInvoice.sufixoSequenciaPO, true);
                    DynamicVO tgfIcoVO = (DynamicVO) tgfIcoEntity.getValueObject();
                    tgfIcoVO.setProperty("AMENDCODE", itemInvoice.amendCode);
                    tgfIcoVO.setProperty("AMENDCODEIV", itemInvoice.amendCode);
                    tgfIcoEntity.setValueObject((EntityVO) tgfIcoVO);

                    PersistentLocalEntity itemCOEntity = getItemCOEntity(tgfIcoVO.asBigDecimal("NUNOTACO"), tgfIcoVO.asBigDecimal("SEQUENCIACO"));
                    DynamicVO itemCOVO = (DynamicVO) itemCOEntity.getValueObject();
                    // A CO item that is already closed is reported as a warning and skipped.
                    // Warnings also make the order fail, so the invoice is not billed while such
                    // an item remains.
                    if ("N".equals(itemCOVO.asString("PENDENTE"))) {
                        registroImportacao.adicionarAviso("Item da Invoice com sequência " + itemInvoice.sequenciaPO + " e sufixo " + itemInvoice.sufixoSequenciaPO + " não faturou o item do " + "Pedido O.C " + itemCOVO.asBigDecimal("NUNOTA") + " com sequência " + itemCOVO.asBigDecimal("SEQUENCIA") + " e produto " + itemCOVO.asBigDecimal("CODPROD") + " porque ele está NÃO pendente.");
                        continue;
                    }

                    // A cancel amend code closes the CO item and leaves it out of billing.
                    if (mapAmendCodesCancelarProduto.containsKey(itemInvoice.amendCode)) {
                        marcarItemNaoPendente(itemCOEntity, itemCOVO);
                        continue;
                    }

                    // On an item with nothing delivered yet, QTDNEG goes back to the quantity
                    // stored on the link row when the CO item was created. This undoes earlier
                    // changes before the cut is applied.
                    if ((itemCOVO.asBigDecimal("QTDENTREGUE").compareTo(BigDecimal.ZERO) == 0) && (tgfIcoVO.asBigDecimalOrZero("QTDNEGORIGINAL").compareTo(BigDecimal.ZERO) > 0)) {
                        itemCOVO.setProperty("QTDNEG", tgfIcoVO.asBigDecimalOrZero("QTDNEGORIGINAL"));
                        centralItemNota.recalcularValores("QTDNEG", "0", itemCOVO, itemCOVO.asBigDecimal("NUNOTA"));
                    }

                    // Example: QTDNEG 10, nothing delivered and canceledQuantity 2 give QTDNEG 8.
                    // A shipped quantity of 5 then leaves qtdPendente 8 and QTDCONFERIDA 3. When
                    // the invoice ships the whole pending quantity or more, QTDCONFERIDA is left
                    // as it was.
                    if (itemInvoice.qtdCorte.compareTo(BigDecimal.ZERO) > 0) {
                        itemCOVO.setProperty("QTDNEG", itemCOVO.asBigDecimal("QTDNEG").subtract(itemInvoice.qtdCorte));
                        centralItemNota.recalcularValores("QTDNEG", "0", itemCOVO, itemCOVO.asBigDecimal("NUNOTA"));
                    }

                    BigDecimal qtdPendente = itemCOVO.asBigDecimalOrZero("QTDNEG").subtract(itemCOVO.asBigDecimalOrZero("QTDENTREGUE"));

                    if (qtdPendente.compareTo(itemInvoice.qtdNeg) > 0) {
                        itemCOVO.setProperty("QTDCONFERIDA", qtdPendente.subtract(itemInvoice.qtdNeg));
                    }

                    itemCOEntity.setValueObject((EntityVO) itemCOVO);
                    // The processed sequences are collected for the query below, which finds
                    // pending items this invoice did not mention.
                    seqItensCOProcessadosList.add(itemCOVO.asBigDecimal("SEQUENCIA"));

                    // Filling codProd marks the item as prepared. registrarOutboxes skips items
                    // without it.
                    itemInvoice.codProd = itemCOVO.asBigDecimal("CODPROD");
                    itemInvoice.nuNotaCO = itemCOVO.asBigDecimal("NUNOTA");
                    itemInvoice.sequenciaCO = itemCOVO.asBigDecimal("SEQUENCIA");
                    result.add(itemInvoice);
                } catch (Exception ex) {
                    registroImportacao.adicionarErro(ex);
                }
            }

            if (registroImportacao.temErro() || registroImportacao.temAviso()) {
                throw SKError.registry(TSLevel.ERROR, "COM_E00308", new RegistroImportacaoException());
            }

            // Pending items of the same order that this invoice did not mention get QTDCONFERIDA
            // equal to their full pending quantity. Items with nothing pending are left alone.
            if (!seqItensCOProcessadosList.isEmpty()) {
                FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ? and this.PENDENTE = 'S' and NOT $IN{this.SEQUENCIA}IN$ inCollection[1]", new Object[]{pedidoCOVO.asBigDecimal("NUNOTA"), seqItensCOProcessadosList});
                Collection<PersistentLocalEntity> itensIgnoradosFaturamentoEntityList = dwfEntityFacade.findByDynamicFinder(finder);
                for (PersistentLocalEntity itemIgnoradoFaturamentoEntity : itensIgnoradosFaturamentoEntityList) {
                    DynamicVO itemIgnoradoFaturamentoVO = (DynamicVO) itemIgnoradoFaturamentoEntity.getValueObject();
                    BigDecimal qtdPendente = itemIgnoradoFaturamentoVO.asBigDecimalOrZero("QTDNEG").subtract(itemIgnoradoFaturamentoVO.asBigDecimalOrZero("QTDENTREGUE"));
                    if (qtdPendente.compareTo(BigDecimal.ZERO) > 0) {
                        itemIgnoradoFaturamentoVO.setProperty("QTDCONFERIDA", qtdPendente);
                        itemIgnoradoFaturamentoEntity.setValueObject((EntityVO) itemIgnoradoFaturamentoVO);
                    }
                }
            }

            return result;
        }

        /**
         * One PO item line (item number and suffix) of an invoice, with its total shipped
         * quantity. The CO fields and codProd are filled only once prepararItensCOParaFaturar
         * succeeds for it.
         */
        private class ItemInvoice {

            BigDecimal nuNotaCO;
            BigDecimal sequenciaCO;
            BigDecimal sequenciaPO;
            String sufixoSequenciaPO;
            String amendCode;
            BigDecimal qtdCorte;
            BigDecimal qtdNeg;
            BigDecimal codProd;
            List<Outbox> outboxes = new ArrayList<Outbox>();

            public ItemInvoice() {

            }
        }

        /**
         * Outbox identifier from the file and the quantity shipped in that outbox.
         */
        private class Outbox {

            String id;
            BigDecimal qtdNeg;

            Outbox(String id, BigDecimal qtdNeg) {
                this.id = id;
                this.qtdNeg = qtdNeg;
            }
        }

        /**
         * Groups lines by item number and suffix, for example the key "3;A". Two lines with that
         * key shipping 4 and 6 in different outboxes give qtdNeg 10 and two Outbox entries. Amend
         * code and canceled quantity come from the first line of the group only. The result is
         * built from a HashMap, so its order is unspecified.
         */
        private List<ItemInvoice> buildItensInvoice(List<Linha> linhas) throws Exception {
            Map<String, ItemInvoice> mapItens = new HashMap<String, ItemInvoice>();
            for (Linha linha : linhas) {
                String chaveAgrupamento = linha.columnAsBigDecimal("lineItemNumber") + ";" + linha.columnAsString("lineItemNumberSuffix");

                ItemInvoice itemInvoice = mapItens.get(chaveAgrupamento);
                if (itemInvoice == null) {
                    itemInvoice = new ItemInvoice();
                    itemInvoice.sequenciaPO = linha.columnAsBigDecimal("lineItemNumber");
                    itemInvoice.sufixoSequenciaPO = linha.columnAsString("lineItemNumberSuffix");
                    itemInvoice.amendCode = linha.columnAsString("amendCode");
                    itemInvoice.qtdCorte = linha.columnAsBigDecimal("canceledQuantity");
                    mapItens.put(chaveAgrupamento, itemInvoice);
                }

                // getValueOrZero covers the first line of a group, where qtdNeg is still null.
                itemInvoice.qtdNeg = BigDecimalUtil.getValueOrZero(itemInvoice.qtdNeg).add(linha.columnAsBigDecimal("shippedQuantity"));
                Outbox outbox = new Outbox(linha.columnAsString("outBoxNumber"), linha.columnAsBigDecimal("shippedQuantity"));
                itemInvoice.outboxes.add(outbox);
            }

            return new ArrayList<ItemInvoice>(mapItens.values());
        }

        /**
         * Bills all prepared CO orders of the invoice into a single note, with the invoice
         * operation type and date, and confirms it at once. The first returned note number is
         * used, or null when none comes back. Any failure is wrapped in
         * FaturamentoInvoiceException, with the original message added after a fixed prefix.
         */
        private BigDecimal faturarPedidosCOToInvoice(JdbcWrapper jdbcWrapper, Collection<BigDecimal> pedidosCO, Timestamp dtNeg, String invoiceNumber) throws Exception {
            BigDecimal pedidoFaturado = null;
            try {
                CentralFaturamento centralFat = new CentralFaturamento();
                CentralFaturamento.ConfiguracaoFaturamento cfgFat = centralFat.getConfiguracaoFaturamento();
                cfgFat.setCodTipOper(topKiaInvoice.asBigDecimal("CODTIPOPER"));
                cfgFat.setTipMov("O");
                cfgFat.setTipMovDest(topKiaInvoice.asString("TIPMOV"));
                cfgFat.setUsaTopDestino(true);
                cfgFat.setUmaNotaPorPedido(false);
                cfgFat.setDtNeg(dtNeg);
                // NUMPEDIDO2 carries the invoice number, and the already-billed check in importar
                // searches for it.
                cfgFat.setNumPedido2(invoiceNumber);
                cfgFat.setConfirmarNota(true);
                cfgFat.setDtFaturamento(dtNeg);
                centralFat.setConfiguracaoFaturamento(cfgFat);

                Collection<BigDecimal> pedidosFaturados = centralFat.faturar(pedidosCO, jdbcWrapper);
                if (pedidosFaturados != null && pedidosFaturados.size() > 0) {
                    pedidoFaturado = pedidosFaturados.iterator().next();
                }
            } catch (Exception e) {
                FaturamentoInvoiceException faturamentoInvoiceException = SKError.registry(TSLevel.ERROR, "COM_E00309", new FaturamentoInvoiceException("Erro ao faturar invoice. " + e.getMessage(), e));
                throw faturamentoInvoiceException;
            }

            return pedidoFaturado;
        }
    }

    /**
     * Air freight uses the sea freight layout and logic unchanged. Only its type code differs,
     * which ranks it after sea freight files.
     */
    private class ArquivoShippingInformationAirFreight extends ArquivoShippingInformationSeaFreight {

        public ArquivoShippingInformationAirFreight() {
            super();
            tipo = TipoArquivo.SHIPPING_INVOICE_AIR_FREIGHT;
        }
    }

    /**
     * Finds the link row for a PO item and suffix. A blank suffix matches rows whose SUFIXOPO is
     * null, the value gerarTgfIco leaves for main lines. With several matches the first is used.
     * With none it throws when validarRegistroNaoEcontrado is true, and otherwise returns null.
     */
    private PersistentLocalEntity getTgfIcoEntity(BigDecimal nuNotaPO, BigDecimal sequenciaPO, String sufixoPO, boolean validarRegistroNaoEcontrado) throws Exception {
        StringBuffer whereBuf = new StringBuffer();
        whereBuf.append(" this.NUNOTAPO = ? ");
        whereBuf.append(" AND this.SEQUENCIAPO = ? ");

        Collection<Object> finderArguments = new ArrayList<Object>();
        finderArguments.add(nuNotaPO);
        finderArguments.add(sequenciaPO);

        if (StringUtils.isNotEmpty(sufixoPO)) {
            whereBuf.append(" AND this.SUFIXOPO = ? ");
            finderArguments.add(sufixoPO);
        } else {
            whereBuf.append(" AND this.SUFIXOPO IS NULL ");
        }

        FinderWrapper finder = new FinderWrapper("ItemLigacaoConfirmedOrder", whereBuf.toString());
        finder.setFinderArguments(finderArguments.toArray());

        Collection<PersistentLocalEntity> tgfIcoList = dwfEntityFacade.findByDynamicFinder(finder);
        PersistentLocalEntity result = !tgfIcoList.isEmpty() ? tgfIcoList.iterator().next() : null;

        if (result == null && validarRegistroNaoEcontrado) {
            throw SKError.registry(TSLevel.ERROR, "COM_E00310", new Exception("Pedido Purchase Order " + nuNotaPO + " com item " + sequenciaPO + " e sufixo " + StringUtils.getNullAsEmpty(sufixoPO) + " não encontrado na tabela de relacionamento Purchase Order/Confirmed Order."));
        }

        return result;
    }

    /**
     * The order number is stored in NUMPEDIDO2. Exactly one note with it must exist under the
     * given operation type; otherwise the error names the kind of order passed in nome.
     */
    private PersistentLocalEntity getPedidoByOrdemNumber(String orderNumber, DynamicVO topVO, String nome) throws Exception {
        Collection<PersistentLocalEntity> orderList = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("CabecalhoNota", "this.CODTIPOPER = ? and this.NUMPEDIDO2 = ?", new Object[]{topVO.getProperty("CODTIPOPER"), orderNumber}));
        if (orderList.isEmpty()) {
            throw SKError.registry(TSLevel.ERROR, "COM_E00312", new Exception("Pedido '" + nome + "' " + orderNumber + " não encontrado no banco de dados."));
        }
        if (orderList.size() > 1) {
            throw SKError.registry(TSLevel.ERROR, "COM_E00311", new Exception("Pedido '" + nome + "' " + orderNumber + " ambíguo no banco de dados."));
        }

        return orderList.iterator().next();
    }

    /**
     * Looks up a CO item by note and sequence, the key stored on the link row. A FinderException
     * becomes an error that names both values.
     */
    private PersistentLocalEntity getItemCOEntity(BigDecimal nuNotaCO, BigDecimal sequenciaCO) throws Exception {
        PersistentLocalEntity result = null;
        try {
            result = dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[]{nuNotaCO, sequenciaCO});
        } catch (FinderException ex) {
            throw SKError.registry(TSLevel.ERROR, "COM_E00313", new Exception("Item " + sequenciaCO + " não encontrado no Pedido Confirmed Order " + nuNotaCO + "."));
        }
        return result;
    }

    /**
     * A zero or missing code gives null without a lookup. A failed lookup also gives null, which
     * defers the error to the validarTOP* check made when the type is needed.
     */
    private DynamicVO getTOP(BigDecimal codTipOper) throws Exception {
        if (BigDecimalUtil.getValueOrZero(codTipOper).doubleValue() == 0D) {
            return null;
        }

        DynamicVO topVO = null;
        try {
            topVO = ComercialUtils.getTipoOperacao(codTipOper);
        } catch (Exception ignored) {
        }
        return topVO;
    }

    private void validarTOPPurchaseOrder() throws Exception {
        if (topKiaPO == null) {
            throw SKError.registry(TSLevel.ERROR, "COM_E00314", new Exception("TOP para Purchase Order não encontrada ou não configurada. Verifique o parâmetro TOPKIAPO."));
        }
    }

    private void validarTOPConfirmedOrder() throws Exception {
        if (topKiaCO == null) {
            throw SKError.registry(TSLevel.ERROR, "COM_E00315", new Exception("TOP para Confirmed Order não encontrada ou não configurada. Verifique o parâmetro TOPKIACO."));
        }
    }

    private void validarTOPInvoice() throws Exception {
        if (topKiaInvoice == null) {
            throw SKError.registry(TSLevel.ERROR, "COM_E00316", new Exception("TOP para Invoice não encontrada ou não configurada. Verifique o parâmetro TOPKIAINVOICE."));
        }
    }

    /**
     * Reads the first log item of the record for this order and parses its IMPSTATUS; a blank
     * status counts as an error. Only OK means the order was already processed.
     */
    private boolean isOrderNumberProcessado(BigDecimal nuImp, String orderNumber) throws Exception {
        Collection<DynamicVO> itemRegistroImportacaoList = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemImportacaoMOBIS", "this.NUIMP = ? and this.ORDERNUMBER = ?", new Object[]{nuImp, orderNumber}));
        if (!itemRegistroImportacaoList.isEmpty()) {
            DynamicVO itemRegistroImportacaoVO = itemRegistroImportacaoList.iterator().next();
            int impStatus = StringUtils.isNotEmpty(itemRegistroImportacaoVO.asString("IMPSTATUS")) ? Integer.parseInt(itemRegistroImportacaoVO.asString("IMPSTATUS")) : StatusImportacao.ERRO;
            return StatusImportacao.OK == impStatus;
        }
        return false;
    }

    private interface LinhaVO {

        public void setColumnValue(String name, Object value);

        public Object getColumnValue(String name);

        public BigDecimal columnAsBigDecimal(String prop);

        public BigDecimal columnAsBigDecimalOrZero(String prop);

        public String columnAsString(String prop);

        public Timestamp columnAsTimestamp(String prop);

        public Set<String> columnsName();
    }

    /**
     * Parsed line, kept as a map from column name to value. The typed getters only cast, so
     * reading a column as the wrong type throws ClassCastException, and an absent column gives
     * null.
     */
    private class Linha implements LinhaVO {

        private Map<String, Object> dados;

        public Linha() {
            dados = new HashMap<String, Object>();
        }

        public void setColumnValue(String name, Object value) {
            dados.put(name, value);
        }

        public BigDecimal columnAsBigDecimal(String prop) {
            return (BigDecimal) getColumnValue(prop);
        }

        public BigDecimal columnAsBigDecimalOrZero(String prop) {
            return BigDecimalUtil.getValueOrZero(columnAsBigDecimal(prop));
        }

        public String columnAsString(String prop) {
            return (String) getColumnValue(prop);
        }

        public Timestamp columnAsTimestamp(String prop) {
            return (Timestamp) getColumnValue(prop);
        }

        @Override
        public Object getColumnValue(String name) {
            return dados.get(name);
        }

        @Override
        public Set<String> columnsName() {
            return dados.keySet();
        }
    }

    /**
     * Marker thrown after errors were already stored on the record, so the callers that catch it
     * add nothing more.
     */
    private class RegistroImportacaoException extends Exception {

    }

    private class IntegracaoMOBISException extends Exception {

        public IntegracaoMOBISException(String message) {
            super(message);
        }

    }

    /**
     * Marker thrown when some order of an invoice failed. It makes importar mark every order of
     * that invoice as failed.
     */
    private class IllegalInvoiceStateException extends Exception {

    }

    /**
     * Billing failure for a whole invoice. It keeps the original exception as its cause.
     */
    private class FaturamentoInvoiceException extends Exception {

        public FaturamentoInvoiceException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Looks up the product whose REFERENCIA equals the given part number; with several matches the
     * first is taken. The original product's code and reference are used only in the error
     * message.
     */
    private BigDecimal getCodigoProdutoSubstituto(BigDecimal codigoProduto, String partNumberProduto, String partNumberProdutoSubstituto) throws Exception {
        BigDecimal result = null;

        Collection<DynamicVO> produtoSubstitutoList = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Produto", "this.REFERENCIA = ?", new Object[]{partNumberProdutoSubstituto}));
        if (!produtoSubstitutoList.isEmpty()) {
            DynamicVO produtoSubstitutoVO = produtoSubstitutoList.iterator().next();
            result = produtoSubstitutoVO.asBigDecimal("CODPROD");
        } else {
            throw SKError.registry(TSLevel.ERROR, "COM_E00317", new Exception("Produto Similar com referência " + partNumberProdutoSubstituto + " substituindo o Produto com código " + codigoProduto + " e referência " + StringUtils.getNullAsEmpty(partNumberProduto) + " não encontrado."));
        }

        return result;
    }

    /**
     * Builds a CO item from default values for the given product and stock location. SEQUENCIA is
     * null, so creation assigns one, and gerarTgfIco reads it afterwards.
     */
    private DynamicVO gerarNovoItemPedidoCO(CentralItemNota centralItemNota, DynamicVO cabVO, BigDecimal codProd, BigDecimal vlrUnit, BigDecimal qtdNeg, BigDecimal codLocal) throws Exception {
        DynamicVO itemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
        itemVO.setProperty("NUNOTA", cabVO.getProperty("NUNOTA"));
        itemVO.setProperty("SEQUENCIA", null);
        itemVO.setProperty("CODLOCALORIG", codLocal);
        configurarPropriedadesItem(centralItemNota, cabVO, itemVO, codProd, vlrUnit, qtdNeg);
        dwfEntityFacade.createEntity("ItemNota", (EntityVO) itemVO);
        return itemVO;
    }

    /**
     * Passes a null price, so the item keeps its current VLRUNIT. Only the product-related fields
     * and the quantity change, and the caller saves the VO.
     */
    private void alterarProdutoItem(CentralItemNota centralItemNota, DynamicVO cabVO, DynamicVO itemVO, String partNumberProdutoSubstituto, BigDecimal qtdNeg) throws Exception {
        BigDecimal codigoProdutoSubstituto = getCodigoProdutoSubstituto(itemVO.asBigDecimal("CODPROD"), itemVO.asString("Produto.REFERENCIA"), partNumberProdutoSubstituto);
        configurarPropriedadesItem(centralItemNota, cabVO, itemVO, codigoProdutoSubstituto, null, qtdNeg);
    }

    /**
     * Sets the product and takes unit, control, cost and price table data from inicializaProduto.
     * A non-null unit price is multiplied by the header's currency quote and rounded. The quantity
     * is rounded to the product's DECQTD. Values are recalculated last, after status and stock
     * fields are set.
     */
    private void configurarPropriedadesItem(CentralItemNota centralItemNota, DynamicVO cabVO, DynamicVO itemVO, BigDecimal codProd, BigDecimal vlrUnit, BigDecimal qtdNeg) throws Exception {
        itemVO.setProperty("CODPROD", codProd);

        ComercialUtils.PrecoUnitarioInfo pui = centralItemNota.inicializaProduto(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asBigDecimalOrZero("CODLOCALORIG"), itemVO.asString("CONTROLE"), itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"));
        itemVO.setProperty("CONTROLE", pui.getControle());
        itemVO.setProperty("CODVOL", pui.getCodVol());
        itemVO.setProperty("USOPROD", pui.getUsoProd());
        itemVO.setProperty("CUSTO", pui.getCusto());
        itemVO.setProperty("NUTAB", pui.getNuTab());
        itemVO.setProperty("PRECOBASE", pui.getPrecoBase());
        itemVO.setProperty("VLRCUS", pui.getVlrCus());
        itemVO.setProperty("CODEMP", cabVO.asBigDecimal("CODEMP"));

        if (vlrUnit != null) {
            vlrUnit = converterValorMoeda(vlrUnit, cabVO.asBigDecimal("VLRMOEDA"));
            itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(vlrUnit), paramDecimaisCusto));
        }

        itemVO.setProperty("QTDNEG", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(qtdNeg), BigDecimalUtil.getValueOrZero(pui.getDecQtd()).intValue()));
        itemVO.setProperty("PENDENTE", "S");

        ajustarItemCO(cabVO, itemVO);

        centralItemNota.recalcularValores("QTDNEG", "0", itemVO, itemVO.asBigDecimal("NUNOTA"));
    }

    /**
     * A missing or zero quote leaves the value unchanged. Otherwise the value is multiplied: 10 at
     * a quote of 5.25 gives 52.50.
     */
    private BigDecimal converterValorMoeda(BigDecimal vlr, BigDecimal vlrMoeda) throws Exception {
        if (BigDecimalUtil.getValueOrZero(vlrMoeda).doubleValue() != 0D) {
            vlr = vlr.multiply(vlrMoeda);
        }
        return vlr;
    }

    /**
     * Copies the header status to the item and trims its stock control value. ATUALESTOQUE comes
     * from the header's operation type: B gives -1, a value found inside the text "R-E", such as R
     * or E, gives 1, and anything else gives 0.
     */
    private void ajustarItemCO(DynamicVO cabVO, DynamicVO itemVO) throws Exception {
        itemVO.setProperty("CONTROLE", ComercialUtils.trimControleEstoque(itemVO.asString("CONTROLE")));
        itemVO.setProperty("STATUSNOTA", cabVO.asString("STATUSNOTA"));

        //ALTERA ITEM
        BigDecimal atualEst = null;
        String topAtualEst = cabVO.asDymamicVO("TipoOperacao").asString("ATUALEST");
        if ("B".equals(topAtualEst)) {
            atualEst = BigDecimal.valueOf(-1);
        } else {
            atualEst = ("R-E".indexOf(topAtualEst) > -1) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        itemVO.setProperty("ATUALESTOQUE", atualEst);
    }

    /**
     * Sorts the list in place, then builds a map ordered by item number. The first line of each
     * number becomes linhaPrincipal, and every line with a non-blank suffix is added to sufixos. A
     * non-null filter keeps only that item number.
     */
    private Map<BigDecimal, LinhaSufixo> getLinhasOrdenadasPorSeqItemSufixo(List<Linha> linhas, BigDecimal filtroSequenciaItem) throws Exception {
        Map<BigDecimal, LinhaSufixo> result = new TreeMap<BigDecimal, LinhaSufixo>();

        ordenadarLinhasPorSeqItemSufixo(linhas);

        for (Linha linha : linhas) {
            BigDecimal lineItemNumber = linha.columnAsBigDecimal("lineItemNumber");
            if (filtroSequenciaItem != null && filtroSequenciaItem.intValue() != lineItemNumber.intValue()) {
                continue;
            }

            LinhaSufixo ls = result.get(lineItemNumber);
            if (ls == null) {
                ls = new LinhaSufixo(linha);
                result.put(lineItemNumber, ls);
            }

            if (StringUtils.isNotEmpty(linha.columnAsString("lineItemNumberSuffix"))) {
                ls.sufixos.add(linha);
            }
        }

        return result;
    }

    /**
     * One item number's main line together with its suffix lines, each suffix describing a
     * substitute part.
     */
    private class LinhaSufixo {

        Linha linhaPrincipal;
        List<Linha> sufixos;

        public LinhaSufixo(Linha linhaPrincipal) {
            this.linhaPrincipal = linhaPrincipal;
            this.sufixos = new ArrayList<Linha>();
        }
    }

    /**
     * Orders lines by item number and then by suffix text. A blank suffix sorts before any letter,
     * so a main line comes before its suffixes.
     */
    private void ordenadarLinhasPorSeqItemSufixo(List<Linha> linhas) throws Exception {
        Collections.sort(linhas, new Comparator<Linha>() {
            @Override
            public int compare(Linha l1, Linha l2) {
                int c = l1.columnAsBigDecimal("lineItemNumber").compareTo(l2.columnAsBigDecimal("lineItemNumber"));
                if (c != 0) {
                    return c;
                }
                return l1.columnAsString("lineItemNumberSuffix").compareTo(l2.columnAsString("lineItemNumberSuffix"));
            }
        });
    }

    /**
     * Sets PENDENTE to N on the VO and writes it back through the entity, so the caller's VO and
     * the stored row agree.
     */
    private void marcarItemNaoPendente(PersistentLocalEntity itemEntity, DynamicVO itemVO) throws Exception {
        itemVO.setProperty("PENDENTE", "N");
        itemEntity.setValueObject((EntityVO) itemVO);
    }

    /**
     * Creates the link between a PO item and the CO item made from it. The CO quantity at creation
     * is kept as QTDNEGORIGINAL, which invoices later use to restore the quantity. Main lines
     * leave SUFIXOPO null. Status report lines have no ETD or confirmedDate column, so those link
     * dates stay null.
     */
    private void gerarTgfIco(Linha linha, DynamicVO itemPedidoPurchaseOrderVO, DynamicVO itemPedidoConfirmedOrderVO) throws Exception {
        DynamicVO tgfIcoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemLigacaoConfirmedOrder");
        tgfIcoVO.setProperty("NUNOTACO", itemPedidoConfirmedOrderVO.asBigDecimal("NUNOTA"));
        tgfIcoVO.setProperty("SEQUENCIACO", itemPedidoConfirmedOrderVO.asBigDecimal("SEQUENCIA"));
        tgfIcoVO.setProperty("QTDNEGORIGINAL", itemPedidoConfirmedOrderVO.asBigDecimal("QTDNEG"));
        tgfIcoVO.setProperty("NUNOTAPO", itemPedidoPurchaseOrderVO.asBigDecimal("NUNOTA"));
        tgfIcoVO.setProperty("SEQUENCIAPO", itemPedidoPurchaseOrderVO.asBigDecimal("SEQUENCIA"));
        if (StringUtils.isNotEmpty(linha.columnAsString("lineItemNumberSuffix"))) {
            tgfIcoVO.setProperty("SUFIXOPO", linha.columnAsString("lineItemNumberSuffix"));
        }
        tgfIcoVO.setProperty("DTESTDESP", linha.columnAsTimestamp("ETD"));
        tgfIcoVO.setProperty("DTSTATUS", linha.columnAsTimestamp("confirmedDate"));
        tgfIcoVO.setProperty("AMENDCODE", linha.columnAsString("amendCode"));
        tgfIcoVO.setProperty("AMENDCODECO", linha.columnAsString("amendCode"));
        dwfEntityFacade.createEntity("ItemLigacaoConfirmedOrder", (EntityVO) tgfIcoVO);
    }

    /**
     * Totals the note, computes ICMS and saves it. With recalculo, the header is reloaded from the
     * database so that the financial step sees the saved totals. The financial part is rebuilt
     * only for notes whose CODTIPVENDA is not 0.
     */
    private void totalizarCabecalho(DynamicVO cabVO, boolean recalculo) throws Exception {
        ImpostosHelpper impHelpper = new ImpostosHelpper();
        impHelpper.totalizarNota(cabVO.asBigDecimal("NUNOTA"));
        impHelpper.calculaICMS(true);
        impHelpper.salvarNota();

        DynamicVO cabVONew = cabVO;
        if (recalculo) {
            cabVONew = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{cabVO.asBigDecimal("NUNOTA")});
        }

        if (cabVONew.asInt("CODTIPVENDA") != 0) {
            CentralFinanceiro finHelper = new CentralFinanceiro();
            finHelper.inicializaNota(cabVONew, cabVO);
            finHelper.checarFinanceiro();
        }
    }
}
